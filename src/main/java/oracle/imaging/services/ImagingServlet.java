/*
 * Gives imaging servlets a shared base for reaching the imaging back end, recording DMS metrics,
 * reporting failures and reading request parameters. A ServicesFactory is obtained per HTTP
 * session: it is looked up in a SessionKeys object stored on the HttpSession, and only on a miss
 * is a login performed for the request's principal and the result cached there. Documents are then
 * fetched through that factory. DMS containers, sensors and timers live in static maps keyed by
 * name, so every servlet instance shares them. Parameter readers look first at normal request
 * parameters, then at a map stored under a request attribute, and convert the text to long, int,
 * boolean or Rectangle.
 */
package oracle.imaging.services;

import java.awt.Rectangle;
import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.PrincipalUserToken;
import oracle.imaging.ServicesFactory;
import oracle.imaging.UserToken;
import oracle.imaging.common.DMSContainer;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.backing.ImagingSession;
import oracle.imaging.ui.common.RequestUtils;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.activation.SessionKeys;
import oracle.imaging.ui.model.preferences.applCore.IpmApplCorePreferences;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.myfaces.trinidadinternal.config.upload.FileUploadConfiguratorImpl;

/**
 * Base class for Imaging servlets. Includes utility code for logging, DMS instrumentation and request parameter
 * handling.
 *
 * @see HttpServlet
 */
public class ImagingServlet extends HttpServlet
{
    /**
     * Set by doInit from init and cleared by destroy, so it is only usable between those two
     * calls.
     */
    protected ServletContext servletContext = null;
    /**
     * Filled lazily by getLogger; reportException and reportThrowable go through getLogger, so
     * they work even after destroy has cleared it.
     */
    private IpmLogger logger = null;
    
    /**
     * Request attribute key built from the FileUploadConfiguratorImpl class name plus ".PARAMS";
     * getAttributesParamsMap reads the parameter map stored under it.
     */
    public static final String _PARAMS = FileUploadConfiguratorImpl.class.getName() + ".PARAMS";

    /**
     * Returns the requested document, taken from the session cache if present, otherwise loaded from the server.
     *
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param docId
     *            Unique documentid of the document to get
     * @param version
     *            version of the document to get
     * @return the document or null
     */
    protected Document getUICachedDocument(HttpServletRequest request, HttpServletResponse response, String docId,
                                           Long version) throws ImagingException
    {
        // Can send a 401 and return null when the request has no principal.
        ServicesFactory servicesFactory = getImagingServicesFactory(request, response);
        if (null == servicesFactory)
        {
            return null;
        }

        // check against session cached Doc else attempt load for first time
        Document retVal = ImagingADFBean.getDocument( request, servicesFactory.getDocumentService(),
                                                      docId, version, Document.SectionSet.all() );
        
        return retVal;
    }

    /**
     * Return an ImagingServicesFactory instance from HTTP session cache, if possible. If the instance does not yet exist
     * in the HTTP session, create one for the request user principal.
     *
     * @param request servlet request
     * @param response servlet response
     * @return ServicesFactory instance
     */
    protected ServicesFactory getImagingServicesFactory(HttpServletRequest request, HttpServletResponse response) 
        throws ImagingException
    {
        // Creates the HTTP session and its SessionKeys holder if needed, so this call always has a
        // session to cache the factory in.
        SessionKeys sessionKeys = getSessionKeys(request);

        // The factory is stored once per session, so later requests from the same session reuse
        // the first login instead of logging in again.
        ServicesFactory retVal = (ServicesFactory)sessionKeys.GetItem(ImagingSession.ImagingSessionKeys.ImagingFactory.toString());
        // Only on a cache miss is a login attempted; an anonymous request leaves retVal null.
        if (null == retVal)
        {
            Principal userPrincipal = request.getUserPrincipal();
            if (null != userPrincipal)
            {
                IpmApplCorePreferences preferences = new IpmApplCorePreferences();
                UserToken credentials = new PrincipalUserToken(userPrincipal);
                // The locale for the back-end session comes from the user's preferences for this
                // request, not from the JVM default.
                retVal = ServicesFactory.login(credentials, preferences.getLocale(request));
                sessionKeys.AddItem(ImagingSession.ImagingSessionKeys.ImagingFactory.toString(),
                                    retVal);
            }
        }

        // Covers both a missing principal and a login that returned null: the client gets 401 and
        // the caller receives null, which it must check before use.
        if (null == retVal)
        {
            reportNoAccess(response);
        }

        return retVal;
    }

    /**
    * Returns the SessionKeys object associated with this session.  If one does not first exists a new object is
    * created and associated with this session and returned
    * @param request the user request
    * @return SessionKeys object to save user keys into
    */
    public static SessionKeys getSessionKeys(HttpServletRequest request)
    {
        // getSession() with no argument creates a session when none exists, so the result is never
        // null.
        HttpSession httpSession = request.getSession();
        SessionKeys sessionKeys =
            (SessionKeys)httpSession.getAttribute(ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString());
        // First call for a session stores a fresh holder; every later call returns that same
        // object.
        if (null == sessionKeys)
        {
            sessionKeys = new SessionKeys();
            httpSession.setAttribute(ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString(),
                                     sessionKeys);
        }

        return sessionKeys;
    } // end getSessionKeys

    /**
     * Shared by getOperationSensor and getPhaseTimer under one key space. The first caller for a
     * name decides the container's path: getOperationSensor("x") creates it under
     * "/imaging-activity", and a later getPhaseTimer("x") reuses that container rather than one
     * under "/imaging-server".
     */
    static Map<String, DMSContainer> monitors = new HashMap<String, DMSContainer>(5);
    static Map<String, PhaseEvent> timers = new HashMap<String, PhaseEvent>(5);
    static Map<String, Event> sensors = new HashMap<String, Event>(5);


    /**
     * Called by all IPM sub-systems to record information about specific activities.
     *
     * @param operationName The name of the activity.
     * @param description A description of the activity.
     * @return The DMS sensor to be used to record information.
     */
    protected static synchronized Event getOperationSensor(String operationName, String description)
    {
        // Both the container and the event are created once per operation name; the description is
        // used only on first creation and ignored on later calls.
        DMSContainer namedContainer = monitors.get(operationName);

        if (namedContainer == null)
        {
            // The path, name and type strings fix how this activity is grouped in DMS output.
            namedContainer = new DMSContainer("/imaging-activity", operationName, "IPM Activity");
            monitors.put(operationName, namedContainer);
        }

        // Sensors are cached separately from containers, so a container made earlier by
        // getPhaseTimer still gets its own Operations event added here.
        Event namedSensor = sensors.get(operationName);
        if ( null == namedSensor )
        {
            namedSensor = namedContainer.createEvent("Operations", description);
            sensors.put(operationName, namedSensor);
        }
        
        return namedSensor;
    }

    /**
     * Called by all IPM sub-systems to time of specific images.
     *
     * @param timerName The name of the image.
     * @param description A description of this performance measurement.
     * @return The DMS timer to be used to record information.
     */
    protected static synchronized PhaseEvent getPhaseTimer(String timerName, String description)
    {
        // Same lookup-or-create pattern as getOperationSensor, but it yields a PhaseEvent, which
        // times a phase instead of counting occurrences.
        DMSContainer namedContainer = monitors.get(timerName);
        if (namedContainer == null)
        {
            // Used only when no container exists yet for this name under either method.
            namedContainer = new DMSContainer("/imaging-server", timerName, "IPM Rendering");
            monitors.put(timerName, namedContainer);
        }

        PhaseEvent namedTimer = timers.get(timerName);
        if ( null == namedTimer )
        {
            namedTimer = namedContainer.createPhaseEvent("Operations", description);
            timers.put(timerName, namedTimer);
        }
        
        return namedTimer;
    }
    //  end getPhaseTimer

    /**
     * Initialize servlet.
     */
    public void init(ServletConfig config)
    {
        // Overrides init(ServletConfig) without calling super.init, so subclasses should customise
        // start-up through doInit.
        doInit(config.getServletContext());
    }

    protected void doInit(ServletContext context)
    {
        servletContext = context;
    }

    /**
     * Lazy lookup, so the logger is fetched again on first use after destroy has cleared it.
     */
    protected IpmLogger getLogger()
    {
        if (logger == null)
        {
            logger = IpmLogger.getServiceLogger();
        }
        return logger;
    }

    /**
     * Frees resources when servlet is shut down.
     */
    public void destroy()
    {
        // Releases references only; the static DMS maps are not cleared and survive the servlet
        // instance.
        servletContext = null;
        logger = null;
    }

    /**
     * Log-only variant: with no response, reportException skips sendError and just records the
     * exception.
     */
    protected void reportThrowable(Throwable th, LogPoint lp)
    {
        reportThrowable(th, lp, null);
    }

    /**
     * sendError commits the response; a failure to send is logged and swallowed so callers can
     * carry on.
     */
    protected void reportNoAccess(HttpServletResponse response)
    {
        try
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Access Denied");
        }
        catch (IOException e)
        {
            ExceptionHandler.logAndIgnoreException(e);
        }
    }

    /**
     * Logs ex once the error has been sent. If sendError itself throws, for example because the
     * response is already committed, the catch logs that second exception instead of ex.
     */
    protected void reportException(Exception ex, LogPoint lp, HttpServletResponse response)
    {
        try
        {

            if (null != response && null != ex)
            {
                // Prefers the localized text and falls back to the raw message; with neither, a
                // generic 500 is sent.
                String message = ex.getLocalizedMessage();
                if (null == message)
                {
                    message = ex.getMessage();
                }

                // A null ex also skips this block, and only logging happens.
                if (null == message)
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error");
                }
                else
                {
                    // Matching on the localized timeout text lets a client tell an export timeout
                    // apart from other 500s by the header, without parsing the body.
                    if (message.contains(getBundle().getString("ERROR_EXPORT_TIMEOUT")))
                    {
                        response.setHeader("Imaging-Error-Key", "ERROR_EXPORT_TIMEOUT");
                    }

                    // For an ImagingException, the first fault detail's message replaces the
                    // general message, but the timeout check above has already used the general
                    // one.
                    if (ex instanceof ImagingException)
                    {
                        ImagingException iex = (ImagingException)ex;
                        if (iex.getFaultDetails() != null && iex.getFaultDetails().size() > 0)
                            message = iex.getFaultDetails().get(0).getErrorMessage();
                    }  

                    // Escaping the message for HTML matters because containers commonly echo the
                    // sendError message into an HTML error page.
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, StringEscapeUtils.escapeHtml(message));
                }
            }
            // Logging happens even when no response was given, so log-only calls still record the
            // failure.
            getLogger().logException(lp, ex);
        }
        catch (Exception ex2)
        {
            // Any failure while reporting is logged rather than thrown, so reporting never adds a
            // new exception to the caller's path.
            getLogger().logException(lp, ex2);
        }
    }

    /**
     * Lets callers catch Throwable, including Error, and still go through the Exception-based
     * reporting path.
     */
    protected void reportThrowable(Throwable th, LogPoint lp, HttpServletResponse response)
    {
        try
        {
            // Errors are wrapped and Exceptions are passed through unchanged, so reportException
            // always gets an Exception.
            Exception ex = throwableToException(th);
            reportException(ex, lp, response);
        }
        catch (Exception ex2)
        {
            getLogger().logException(lp, ex2);
        }
    }
    
    /**
     * Both cached per servlet instance on first use and never reset, so every request sees the
     * same bundle language.
     */
    private ResourceBundle bundle;
    private Locale locale;

    /**
     * Loaded once with the JVM default locale, not the request's locale; reportException uses it
     * to find the timeout text.
     */
    private ResourceBundle getBundle()
    {
        if (bundle == null)
        {
            bundle = ResourceBundle.getBundle("oracle.imaging.resources.RenderingStringValues", getLocale());
        }
        return bundle;
    }

    /**
     * On failure it returns English without caching it, so the next call tries the default locale
     * again.
     */
    private Locale getLocale()
    {
        if (locale == null){
            try
            {
                locale = java.util.Locale.getDefault();
            }
            catch (Exception e)
            {
                
                logger.log(Level.FINEST, "Unable to determine locale, using English");
                return Locale.ENGLISH;
     
            }
        }
        return locale; 
    }

    /**
     * The class check accepts every Exception subtype, RuntimeException included, and returns it
     * as-is.
     */
    public static Exception throwableToException(Throwable th)
    {
        if (Exception.class.isAssignableFrom(th.getClass()))
        {
            return (Exception)th;
        }

        // Keeps the original as the cause, so the stack trace of an Error is not lost when it is
        // logged.
        return new Exception(th.getLocalizedMessage(), th);
    }

    /**
     * Utility method to return the path info from the request, falling back to the request URI when the path info
     * is missing or empty.
     *
     * @param request servlet request
     * @return path info
     */
    public static String getRequestPathInfo(HttpServletRequest request)
    {
        // Falls back to the full request URI, which includes the context path, when the servlet
        // mapping leaves no extra path.
        String pathInfo = request.getPathInfo();

        if (null == pathInfo || 0 == pathInfo.length())
        {
            pathInfo = request.getRequestURI();
        }

        return pathInfo;
    }

    /**
     * Utility method to update a boolean value from a string that may be in various formats representing true and
     * false.
     *
     * @param boolUpdate boolean to be updated if the string is not null or empty. It is returned unchanged
     *                   otherwise.
     * @param boolParam boolean value as a string
     * @return the updated boolean value
     */
    public static boolean updateBooleanFromString(boolean boolUpdate, String boolParam)
    {
        // Null or empty input keeps the caller's default; any other text always decides the
        // result.
        if (null != boolParam && 0 < boolParam.length())
        {
            if ("1".equals(boolParam))
            {
                boolUpdate = true;
            }
            else if ("0".equals(boolParam))
            {
                boolUpdate = false;
            }
            else if ("on".equalsIgnoreCase(boolParam))
            {
                boolUpdate = true;
            }
            else if ("off".equalsIgnoreCase(boolParam))
            {
                boolUpdate = false;
            }
            else if ("yes".equalsIgnoreCase(boolParam))
            {
                boolUpdate = true;
            }
            else if ("no".equalsIgnoreCase(boolParam))
            {
                boolUpdate = false;
            }
            else
            {
                // parseBoolean is true only for "true" in any case, so unrecognised text such as
                // "maybe" gives false rather than keeping boolUpdate.
                boolUpdate = Boolean.parseBoolean(boolParam);
            }
        }

        return boolUpdate;
    }

    /**
     * Utility method to format a Rectangle as a request parameter string of the form "yTxLhHwW".
     *
     * @param rect rectangle to format
     * @return formatted string, or an empty string if the rectangle is null
     */
    public static String formatRectangleRequestParam(Rectangle rect)
    {
        // Example: x=20, y=10, width=300, height=40 gives "10T20L40H300W", which
        // updateRectangleFromString reads back to the same rectangle.
        String param = "";

        if (null != rect)
        {
            param = rect.getLocation().y + "T" + rect.getLocation().x + "L" + rect.getSize().height + "H" +
            rect.getSize().width + "W";
        }

        return param;
    }

    /**
     * Utility method to update a Rectangle value from a string of numbers each followed by a T, L, H or W marker,
     * in any order.
     *
     * @param rectUpdate rectangle to be updated; a new one is created if null and the string is not empty
     * @param rectParams rectangle value as a string
     * @return the updated rectangle
     */
    public static Rectangle updateRectangleFromString(Rectangle rectUpdate, String rectParams)
    {
        // Null or empty input returns rectUpdate unchanged, including null; the given rectangle is
        // changed in place, not copied.
        if (null != rectParams && 0 < rectParams.length())
        {
            if (null == rectUpdate)
            {
                // Fields with no marker in the string stay 0 in a newly created rectangle, or keep
                // their old values in a given one.
                rectUpdate = new Rectangle(0, 0, 0, 0);
            }

            // Each pass reads an optional leading '-' and digits, then the non-numeric run that
            // follows; the first letter of that run picks the field.
            int pos = 0;
            while (pos < rectParams.length())
            {
                // Reset on each pass, so a marker with no digits before it sets its field to 0:
                // "T5W" sets y=0 and width=5.
                int accum = 0;
                boolean isPositive = true;

                int currScanStart = pos;
                for ( ; pos < rectParams.length(); pos ++)
                {
                    char ch = rectParams.charAt(pos);
                    // A '-' counts only as the first character of a number; a '-' in the middle
                    // ends the number and starts the next one.
                    if (Character.isDigit(ch) || ((0 == pos - currScanStart) && ('-' == ch)))
                    {
                        if ((0 == pos - currScanStart) && ('-' == ch))
                        {
                            isPositive = false;
                        }

                        if (Character.isDigit(ch))
                        {
                            accum = (accum * 10) + (ch - '0');
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                // Second scan: skip everything up to the next digit or '-', which marks the start
                // of the next number.
                currScanStart = pos;
                // Trace "-5H10W": the first scan sets the sign and reads 5 and stops at 'H'; this
                // scan takes "H"; height becomes -5, and the next pass sets width to 10.
                for ( ; pos < rectParams.length(); pos ++)
                {
                    char ch = rectParams.charAt(pos);
                    if (!Character.isDigit(ch) && '-' != ch)
                    {
                        continue;
                    }

                    break;
                }

                // Digits at the end of the string with no marker after them are read but never
                // applied.
                if (currScanStart < pos)
                {
                    if (!isPositive)
                    {
                        accum = 0 - accum;
                    }

                    // Upper-casing and startsWith make "t", "T" and "Top" all select y; a run
                    // starting with any other letter is ignored.
                    String part = rectParams.substring(currScanStart, pos).toUpperCase();
                    if (part.startsWith("T"))
                    {
                        rectUpdate.setLocation(rectUpdate.getLocation().x, accum);
                    }
                    else if (part.startsWith("L"))
                    {
                        rectUpdate.setLocation(accum, rectUpdate.getLocation().y);
                    }
                    else if (part.startsWith("H"))
                    {
                        rectUpdate.setSize(rectUpdate.getSize().width, accum);
                    }
                    else if (part.startsWith("W"))
                    {
                        rectUpdate.setSize(accum, rectUpdate.getSize().height);
                    }
                }

            } // end while there are characters left to process
        }

        return rectUpdate;
    }

    /**
     * Returns null when the attribute has not been set on the request; the unchecked cast assumes
     * a String to String[] map stored under _PARAMS.
     */
    public static Map<String, String[]> getAttributesParamsMap(ServletRequest request)
    {
        @SuppressWarnings("unchecked")
        Map<String, String[]> params = (Map<String, String[]>)request.getAttribute(_PARAMS);
        return params;
    }

    /**
     * Returns only the first value, and null for a null map, an absent name or an empty array, so
     * callers need only one null check.
     */
    public static String getMappedValueSafe(Map<String, String[]> params, String paramName)
    {
        String value = null;

        if (null == params)
        {
            return value;
        }

        String[] param = params.get(paramName);
        // A parameter sent several times keeps its first value and drops the rest.
        if (null != param && 0 < param.length)
        {
            value = param[0];
        }

        return value;
    }

    /**
     * Returns a string request parameter.
     *
     * @param request servlet request
     * @param paramName parameter name/id
     * @param defaultVal default parameter value to use
     * @param required if true then parameter must exist else throws exception otherwize uses default value
     * @return parameter string
     * @throws Exception required parameter not found in parameter collection
     */
    public static String getStringRequestParam(ServletRequest request, String paramName, String defaultVal, boolean required)
        throws Exception
    {
        // Standard request parameters take precedence; the attribute map is consulted only when
        // the name is absent from them.
        String param = request.getParameter(paramName);

        if (null == param)
        {
            param = getMappedValueSafe(getAttributesParamsMap(request), paramName);
        }

        // A missing optional parameter falls through with the caller's default, which then gets
        // the same line-break treatment as a real value.
        if (null == param)
        {
            if (required)
            {
                throw (new Exception("Parameter not found: " + paramName));
            }
        }
        else
        {
            // An empty string counts as present and replaces the default; the numeric readers
            // below treat empty as absent.
            defaultVal = param;
        }
        
        // sanitize line breaks in the returned value
        defaultVal = RequestUtils.replaceCRLF( defaultVal );

        return defaultVal;
    }

    /**
     * Returns a long request parameter.
     *
     * @param request servlet request
     * @param paramName for parameter name
     * @param defaultVal default to use if not otherwise specified
     * @param required flag indicating if required
     * @return request parameter as a long
     * @throws Exception required parameter not set or invalid parameter format
     */
    public static long getLongRequestParam(ServletRequest request, String paramName, long defaultVal, boolean required)
        throws Exception
    {
        // A null default here means a missing optional parameter comes back as null and leaves
        // defaultVal untouched.
        String strParam = getStringRequestParam(request, paramName, null, required);

        // The literal text "null" counts as absent for longs only; getIntRequestParam would reject
        // it as a format error.
        if (null != strParam && 0 < strParam.length() && !("null".equals(strParam)))
        {
            try
            {
                defaultVal = Long.parseLong(strParam);
            }
            catch (Exception ignore)
            {
                // The parse failure is replaced by a message naming the parameter, and the
                // NumberFormatException is not kept as the cause.
                throw (new Exception("Parameter format error (Long): " + paramName));
            }
        }

        return defaultVal;
    }

    /**
     * Returns an int request parameter.
     *
     * @param request servlet request
     * @param paramName for parameter name
     * @param defaultVal default to use if not otherwise specified
     * @param required flag indicating if required
     * @return request parameter as a int
     * @throws Exception required parameter not set or invalid parameter format
     */
    public static int getIntRequestParam(ServletRequest request, String paramName, int defaultVal, boolean required)
        throws Exception
    {
        // Follows the same path as getLongRequestParam, but values outside the int range such as
        // "3000000000" fail parsing and throw.
        String strParam = getStringRequestParam(request, paramName, null, required);

        // Unlike the long reader, "null" is not skipped here, so it reaches parseInt and throws a
        // format error.
        if (null != strParam && 0 < strParam.length())
        {
            try
            {
                defaultVal = Integer.parseInt(strParam);
            }
            catch (Exception ignore)
            {
                throw (new Exception("Parameter format error (Integer): " + paramName));
            }
        }

        return defaultVal;
    }

    /**
     * Returns a boolean request parameter.
     *
     * @param request servlet request
     * @param paramName for parameter name
     * @param defaultVal default to use if not otherwise specified
     * @param required flag indicating if required
     * @return request parameter as a boolean
     * @throws Exception required parameter not set
     */
    public static boolean getBooleanRequestParam(ServletRequest request, String paramName, boolean defaultVal,
                                                 boolean required)
        throws Exception
    {
        // A missing optional parameter arrives as null, so updateBooleanFromString returns
        // defaultVal unchanged.
        String strParam = getStringRequestParam(request, paramName, null, required);
        return updateBooleanFromString(defaultVal, strParam);
    }

    /**
     * Returns a rectangle request parameter.
     *
     * @param request servlet request
     * @param paramName for parameter name
     * @param defaultVal default to use if not otherwise specified
     * @param required flag indicating if required
     * @return request parameter as a rectangle
     * @throws Exception required parameter not set
     */
    public static Rectangle getRectangleRequestParam(ServletRequest request, String paramName, Rectangle defaultVal,
                                                     boolean required)
        throws Exception
    {
        // When the parameter is present, defaultVal itself is updated in place and returned, so a
        // caller that shares one default Rectangle across requests will see it change.
        String strParam = getStringRequestParam(request, paramName, null, required);
        return updateRectangleFromString(defaultVal, strParam);
    }
}
