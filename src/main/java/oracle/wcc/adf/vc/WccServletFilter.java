/*
 * Guards every request of the webapp. Until a check has succeeded, it uses ConfigurationManager to
 * verify that the configured WCC instance or instances offer the required features, then puts a
 * flag in the ADF request scope that isConfiguredAndRunning later latches into the static
 * s_IsChecked. URL templates are registered at most once per filter lifetime: eagerly in init when
 * an application URL is configured, otherwise lazily in doFilter from the first authenticated
 * request. Around the chain call it checks the session user's identity, hands off to the Profiler,
 * and runs executeExitTasks and Profiler.wccExit even when the chain throws. init and destroy
 * reset both static flags so a new filter instance checks and registers again.
 */
package oracle.wcc.adf.vc;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.share.ADFContext;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.WccConfiguration;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.impl.WccSessionImpl;
import oracle.wcc.adf.vc.util.UrlUtils;

/**
 * Filter that is configured into a webapp's web.xml to check that the WCC instance offers the required features,
 * to register URL templates and to run the WCC tasks around each request.
 */
public class WccServletFilter implements Filter
{
    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Request scope key marking that the checks of this filter have been done.
     */
    private static final String REQUEST_SCOPE_CHECKED_KEY = WccServletFilter.class.getName() + ".Checked";
    /**
     * Latched to true only by isConfiguredAndRunning, once a request scope carries the checked
     * flag; doFilter never sets it itself, so the feature checks repeat on each request until that
     * method has been called. It is volatile so request threads see the latch.
     */
    private static volatile boolean s_IsChecked = false;
    /**
     * Set before or while registering templates; compareAndSet in doFilter lets exactly one thread
     * do the lazy registration.
     */
    private static final AtomicBoolean s_AreUrlTemplatesRegistered = new AtomicBoolean(false);

    /**
     * Returns whether or not this filter has been or is running.
     * @return true if the checks of this filter have been done
     */
    public static boolean isConfiguredAndRunning()
    {
        // Once latched, no ADF lookup happens; before that, only the flag that doFilter put into
        // the current request scope decides, and a missing flag gives false without latching.
        if (!s_IsChecked)
        {
            final ADFContext adfContext = ADFContext.getCurrent();
            final Map requestScope = adfContext.getRequestScope();
            final Object flag = requestScope.get(REQUEST_SCOPE_CHECKED_KEY);
            // Boolean.TRUE.equals treats an absent (null) entry as false.
            s_IsChecked = Boolean.TRUE.equals(flag);
            s_Logger.log(Level.FINE, "Set internal flag to ", s_IsChecked);
        }
        return s_IsChecked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        final long startTime = System.currentTimeMillis();
        // Reset all class scope state to force doFilter to re-check/re-register
        s_IsChecked = false;
        s_AreUrlTemplatesRegistered.set(false);
        // In a RUI context no templates are registered, either here or in doFilter.
        if (!isRuiContext())
        {
            // Register URL templates right away if an application URL is configured
            final String applicationUrl = WccContext.getWccConfiguration().getApplicationUrl();
            // Without an application URL, registration is left to the first authenticated request
            // in doFilter.
            if (applicationUrl != null)
                {
                final WccInstance wccInstance = WccContext.getWccInstance(null);
                UrlUtils.registerUrlTemplates(applicationUrl, null, wccInstance);
                s_AreUrlTemplatesRegistered.set(true);
            }
        }

        s_Logger.log(Level.FINE, this.getClass().getName(), " initialized in ", (System.currentTimeMillis() - startTime), "ms");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Until the checks have been done, verifies that the WCC instance offers the required features and marks
     * the request scope as checked. Registers the URL templates once, then runs the request and the exit tasks.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        final long inStartTime = System.currentTimeMillis();
        Profiler.wccEntry();
        final HttpServletRequest httpReq = (HttpServletRequest)servletRequest;
        // Concurrent first requests may each run these checks, since the flag is only latched
        // later by isConfiguredAndRunning.
        if (!s_IsChecked)
        {
            final ConfigurationManager cm = ConfigurationManager.getInstance();
            if (isRuiContext())
            {
                // The connection name setting is a comma-separated list; with a single entry the
                // default instance (null name) is used, with several each trimmed entry selects
                // its instance, e.g. "a, b" yields instances "a" and "b".
                final String[] connectionNames = WccContext.getWccConfiguration().getWccInstanceConnectionName().split(",");
                for (final String connectionName : connectionNames)
                {
                    WccInstance currWccInstance = null;
                    if (connectionNames.length==1)
                        currWccInstance = WccContext.getWccInstance(null);
                    else
                        currWccInstance = WccContext.getWccInstance(connectionName.trim());
                    try
                    {
                        // Here the boolean result is ignored: only a WccException stops the
                        // request, and it propagates out of doFilter for any instance in the list.
                        cm.areRequiredWccInstanceFeaturesAvailable(currWccInstance, isRuiContext());
                        // Only warn if workflow in queue is not enabled
                        if (!cm.isWorkflowInQueueEnabled(currWccInstance))
                            s_Logger.log("10901", currWccInstance.getName());
                    }
                    catch (WccException wcce)
                    {
                        throw wcce;
                    }
                }
            }
            else
            {   // Outside RUI only one WCC instance is supported
                // Outside RUI, more than one configured name answers the request with 503 and then
                // throws error 10011, so the request flag is never set.
                if (WccContext.getWccConfiguration().getWccInstanceConnectionName().split(",").length>1)
                {
                    ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    throw WccException.getException("10011");
                }
                final WccInstance wccInstance = WccContext.getWccInstance(null);
                boolean featuresOK = false;
                try
                {
                    featuresOK = cm.areRequiredWccInstanceFeaturesAvailable(wccInstance, isRuiContext());
                }
                catch (WccException wcce)
                {
                    // Error number 10900 is handled like a false result; any other WccException
                    // propagates.
                    if (wcce.getErrorNumber()!=10900)
                        throw wcce;
                    featuresOK = false;
                }
                if (!featuresOK)
                {   // Enable the mandatory features and answer this request as unavailable
                    // Enabling the features does not set the request flag, so this request gets
                    // 503 and the next one repeats the check, which can then pass.
                    cm.enableWccInstanceMandatoryFeatures(wccInstance);
                    ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                }
                if (!cm.isWorkflowInQueueEnabled(wccInstance))
                    s_Logger.log("10901", wccInstance.getName());
            }
            // Reached only when every check passed; this flag is what lets isConfiguredAndRunning
            // latch s_IsChecked.
            final ADFContext adfContext = ADFContext.getCurrent();
            final Map requestScope = adfContext.getRequestScope();
            requestScope.put(REQUEST_SCOPE_CHECKED_KEY, Boolean.TRUE);
            s_Logger.log(Level.FINE, "Set request scope flag");
        }
        // Register the URL templates once, if not done yet
        if (!isRuiContext() && !s_AreUrlTemplatesRegistered.get())
        {
            final String applicationUrl = WccContext.getWccConfiguration().getApplicationUrl();
            final WccInstance wccInstance = WccContext.getWccInstance(null);
            // With an application URL, any request may register; without one, the templates come
            // from the request itself and only an authenticated one qualifies.
            boolean shouldRegister = false;
            if (applicationUrl != null)
            {
                shouldRegister = true;
            }
            else
            {
                if (isRequestAuthenticated(httpReq))
                {
                    // Without a configured application URL, the authenticated request is used
                    shouldRegister = true;
                }
                else
                {
                    // The flag stays false here, so a later authenticated request retries the
                    // registration.
                    s_Logger.log(Level.FINE, "Skip URL template registration on unauthenticated request");
                }
            }
            if (shouldRegister)
            {   // Ensure the registration is only done by one thread
                // The flag is set before registering, so other threads skip, and a registration
                // that throws is not attempted again until init or destroy resets the flag.
                if (s_AreUrlTemplatesRegistered.compareAndSet(false, true))
                {
                    if (applicationUrl != null)
                        UrlUtils.registerUrlTemplates(applicationUrl, null, wccInstance);
                    else
                        UrlUtils.registerUrlTemplates((HttpServletRequest)servletRequest, wccInstance);
                }
            }
        }
        final WccSessionImpl wccSessionImpl = WccSessionImpl.getWccSession();
        // Reinitialize the session data if the authenticated user changed
        final HttpSession httpSession = httpReq.getSession(false);
        // getSession(false) creates no session, so requests without one skip the identity check.
        if (httpSession!=null)
        {
            // The attribute name is the managed bean name of WccSessionData, so the session-scoped
            // bean is read straight from the HttpSession.
            final WccSessionData wccSessionData = (WccSessionData)httpSession.getAttribute("wccSessionData");
            if (wccSessionData!=null)
                wccSessionData.verifyIdentity();
        }
        // requestOK becomes true only after the chain returns; if executeExitTasks then throws,
        // the finally block does not run it a second time.
        boolean requestOK = false;
        long outStartTime = 0;
        try
        {
            Profiler.wccFilterHandOff(httpSession, wccSessionImpl);
            try
            {
                s_Logger.log(Level.FINE, "Tasks on the way in took ", (System.currentTimeMillis()-inStartTime), "ms");
                filterChain.doFilter(servletRequest, servletResponse);
                // outStartTime stays 0 when the chain throws, but the closing log line is then
                // never reached.
                outStartTime = System.currentTimeMillis();
            }
            finally
            {
                // Running the hand-back in its own finally pairs every hand-off even when the
                // chain throws.
                Profiler.wccFilterHandBack();
            }
            requestOK = true;
            executeExitTasks();
        }
        finally
        {
            if (!requestOK)
            {
                try
                {   // No failure here should cause subsequent wccExit to be skipped!
                    // After a failed chain, exceptions from the exit tasks are only logged, so the
                    // chain's exception is the one that propagates.
                    executeExitTasks();
                }
                catch (Exception e)
                {
                    s_Logger.log("10000", e);
                }
            }
            // wccExit always runs, pairing the wccEntry made at the start of doFilter.
            Profiler.wccExit();
        }
        s_Logger.log(Level.FINE, "Tasks on the way out took ", (System.currentTimeMillis()-outStartTime), "ms");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // Reset all class scope state to force doFilter to re-check/re-register
        s_IsChecked = false;
        // Clearing the registration flag lets a later init or doFilter register the templates
        // again.
        s_AreUrlTemplatesRegistered.set(false);
        s_Logger.log(Level.FINE, this.getClass().getName(), " destroyed");
    }


    /**
     * Returns whether the filter runs in a RUI context, where several WCC instances may be configured.
     * Subclasses for the RUI override this.
     *
     * @return true in a RUI context, false otherwise
     */
    protected boolean isRuiContext()
    {
        // Always false here, so this class by itself takes the single-instance path with URL
        // template registration.
        return false;
    }


    /**
     * Flushes the WCC session at the end of a request.
     */
    private void executeExitTasks()
    {
        final WccSessionImpl wccSessionImpl = WccSessionImpl.getWccSession();
        final WccConfiguration wccConfiguration = WccContext.getWccConfiguration();
        final boolean clusterCompatible = wccConfiguration.isClusterCompatible();
        // Flushes the WCC session using the cluster compatibility setting read from the
        // configuration on each call.
        wccSessionImpl.flush(clusterCompatible);
    }

    /**
     * Returns whether the request passed here is authenticated or not.
     * If null the false is returned.
     *
     * @param req request to check
     * @return true if user is authenticated
     */
   private static boolean isRequestAuthenticated(HttpServletRequest req) {
      if (req == null) {
         return false;
      }

      // First check UserPrincipal
      if (req.getUserPrincipal() != null) {
         return true;
      }

      // Otherwise fall back to the remote user name
      final String remoteUser = req.getRemoteUser();
      // A remote user name that is blank after trimming, such as "  ", counts as unauthenticated.
      return (remoteUser != null) && !remoteUser.trim().isEmpty();
   }
}
