/*
 * Gives JSF and ADF managed beans helpers for the current faces request: queueing client-side
 * script through the Trinidad ExtendedRenderKitService, opening a view as an ADF dialog, finding
 * the user's locale from session preferences, logging out, and reporting build, version and
 * preferences-page values. Every action method reads FacesContext.getCurrentInstance(), so it must
 * run on a thread that is serving a faces request. Most methods wrap their work in an
 * AxfTimingLogPoint that is created on entry and closed with exit() at the end. Logout runs in a
 * fixed order: executeLogout clears the conversations, then killWLSSession invalidates the session
 * and sends the client to a logout target, then navigateToFinalMessage runs.
 */
package oracle.imaging.axf.model.util;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.axf.config.AxfConfigurationUtil;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.management.AxfConversationContainer;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.ProductDetails;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.applCore.IpmApplCorePreferences;

import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

/** 
 * A helper class for ADF-specific usage and other utility methods.
 * <p>
 * Provides a common location where all ADF-specific utility methods
 * can reside, ensuring compatibility between the managed bean tier
 * and the ADF API classes.
 *
 */
public class AdfUtil extends AxfFacesUtil
{

  /**
   * Construct the AdfUtil object.
   *
   */
  public AdfUtil()
  {
  }

/**
 * Execute specified javascript on client. 
 * A utility method to execute an arbitrary client side script 
 *
 * @param script client-side script snippet to be executed
 */
 public void executeClientScript(String script)
 {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
  
    FacesContext ctxt = FacesContext.getCurrentInstance();
    // The script is not run here; addScript queues it with the render kit, which writes it into
    // the response rendered for this request.
    ExtendedRenderKitService service =
          Service.getRenderKitService(ctxt,
                                      ExtendedRenderKitService.class);
    service.addScript(ctxt, script);
    logPoint.exit();
 }

   /** Launch JSF Dialog
    * Launch a JSF dialog from the navigation cases defined on the source
    * @param target      component to be modeled
    * @param dialogContentsUrl JSF document (currently JSP, PAGES, JSPX) url, 
    * for ex "/faces/dialogs/ImagingAddTupleDialog"
    * @param parameters Map of parameters to be passed to the dialog
    * @param properties Map of properties such as minimum dialog height/width
    */
   public void launchDialog(UIComponent target, String dialogContentsUrl, Map parameters, Map properties)
   {
      AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);   
      
      AdfFacesContext adfCtxt = AdfFacesContext.getCurrentInstance();
      FacesContext ctxt = FacesContext.getCurrentInstance();
      ViewHandler viewHandler = ctxt.getApplication().getViewHandler();
      // The URL is turned into a new view root by the application's ViewHandler, so it must name a
      // view that this handler can build.
      UIViewRoot dlg = viewHandler.createView(ctxt, dialogContentsUrl);
      
      // The true argument asks ADF to open the dialog in a separate window. Properties go to that
      // window, parameters go to the dialog, and target is the component that launches it.
      adfCtxt.launchDialog(dlg, parameters, target, true, properties);
      logPoint.exit();
   }

   /** showClientSidePopup 
    * A utility method to launch a JSF popup component
    *
    * @param popupId javascript id of the target component
    */
   public void showClientSidePopup(String popupId)
   {
      AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
      FacesContext context = FacesContext.getCurrentInstance();
      ExtendedRenderKitService service =
                                Service.getRenderKitService(context,
                                ExtendedRenderKitService.class);
      // For popupId p1 the queued script is imagingAdf_showClientSidePopup("p1"); the id is placed
      // between double quotes exactly as given, so it must be the client id that the page's script
      // function expects.
      String clientCode = "";
      /* build client script */
      clientCode += "imagingAdf_showClientSidePopup(\"" + popupId + "\");";
      
      service.addScript(context, clientCode);
      logPoint.exit();      
   }
  
  /**
   * Uses preferences to get the locale selected by the user. If not selected,
   * use the browsers locale.
   *
   * @param request - the servlet request object
   * @return the locale to use based on the user's preferences for the portal.
   */
  public Locale getBrowserLocale(HttpServletRequest request)
  {
    // Determine the locale to use based on the user's preferences.
    IpmApplCorePreferences preferences = IpmApplCorePreferences.getSessionBean();
    // Without the preferences session bean the request is never consulted, and the JVM default
    // locale is returned instead of the browser's.
    if (preferences == null)
    {
      _logger.log(Level.FINER, "Preference object is null in ADFUtil");
      return Locale.getDefault();
    }
    return preferences.getLocale(request);
  }

  /**
   * Handles clean up on logout. Removes all conversation and session related state.
   *
   * @param event - the action event
   */
  public void executeLogout(ActionEvent event)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    
    AxfSessionUtil util = new AxfSessionUtil();
    // Only the parent container of the active conversation is cleared. With no active conversation
    // or no parent, the method goes straight to ending the session. This step runs first, while
    // the session still exists, because killWLSSession invalidates it.
    AxfWebConversation wc = util.getActiveWebConversation();
    if (wc != null)
    {
      AxfConversationContainer con = wc.getParent();
      if (con != null)
      {
        con.removeAll(null);
      }
    }
    killWLSSession();

    navigateToFinalMessage();
    
    logPoint.exit();
  }
  
  /**
   * Invalidates the HTTP session and redirects to the logout target
   * (custom logout URL, ADF authentication logout, or Oracle SSO).
   */
  public void killWLSSession() {
      AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
      
      try {
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        HttpServletResponse response = (HttpServletResponse)externalContext.getResponse();
        HttpServletRequest request = (HttpServletRequest)externalContext.getRequest();
        String contextPath = request.getContextPath();
        String ossoHeader;
        
        // getSession(false) never creates a session. Any exception thrown in this block, including
        // one from the session, redirect or send calls, is only logged by the catch below.
        HttpSession session = (HttpSession)externalContext.getSession(false);
      
        session.invalidate();
        
        IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
        // A non-empty custom logout URL from the imaging system configuration gets a redirect
        // and the header check is skipped.
        String ipmCustomLogoutURL = ipmSystemConfig.getIpmCustomLogoutURL();
        
        if (ipmCustomLogoutURL != null && !(ipmCustomLogoutURL.equals("")))
        {
            externalContext.redirect(ipmCustomLogoutURL);
            return;
        }
        
        // The Osso-User-Guid request header picks the remaining branch. Without it, the client
        // goes to the ADF authentication logout. With it, the response carries a return URL and an
        // error status for the SSO layer.
        ossoHeader = request.getHeader("Osso-User-Guid");      
        
        if (ossoHeader == null)
        {
            // For context path /imaging the target is
            // /imaging/adfAuthentication?logout=true&end_url=/imaging.
            externalContext.redirect(contextPath + "/adfAuthentication?logout=true&end_url=" + contextPath);
        }
        else
        {          
            String encodedStartURI = URLEncoder.encode(request.getScheme() + "://" + request.getServerName() + ":" +
                                  request.getServerPort() + contextPath, "UTF-8");
            response.setHeader("Osso-Return-Url", encodedStartURI);
            response.sendError(470, "Oracle SSO");            
        }
      }
      catch (Exception e) {
          ExceptionHandler.logException(e);
      }      
      finally
      {
        // The finally block closes the timing point even when a session, redirect or send call
        // throws.
        logPoint.exit();
      }   
  }  
  
  /** Returns the IPM Product build number.
    *
    * @return ipm product console build number
    * @see oracle.imaging.axf.view.management.AxfSessionUtil.getBuildNumber
    **/
  public String getBuildNumber()
  {
    return AxfSessionUtil.getBuildNumber();
  }

  /** Returns the IPM Product version number.
   *
   * @return version number of the IPM product.
   * @see oracle.imaging.common.ProductDetails.getIpmVersion
   **/
   public String getVersionNumber()
   {
    return ProductDetails.getInstance().getIpmVersion();
   }
   
   public String getImagingPreferencesUrl(){
     String url;
    try{
       // On AxfException the failure is only logged and a fixed local base is used, so this method
       // always returns a URL.
       url = AxfConfigurationUtil.getWebRoot();
    }
    catch(AxfException ee){
      ExceptionHandler.logAndIgnoreException(ee);
      url="http://localhost:7101";
    }
     // The UserPreferences tool page path and query are appended to the base taken from either
     // branch.
     url=url+"/imaging/faces/Pages/UrlTools.jspx?ToolName=UserPreferences";
     return url;

   }  
  
  /**
   * Instance logger named oracle.imaging.axf; only getBrowserLocale writes to it, at FINER.
   */
  private final Logger _logger = Logger.getLogger("oracle.imaging.axf");
  
}
