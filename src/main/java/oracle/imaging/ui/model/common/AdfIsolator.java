/*
 * Puts the JSF, ADF Faces and servlet calls the imaging UI needs behind one object: a per-session
 * object cache, session attributes, client scripts and dialogs, logout, checks on the request URL,
 * and managed-bean lookup through EL. Most methods read the current FacesContext, so they work
 * only while a Faces request is being handled; the static getObjectCache overloads that take a
 * request or session also work outside one. Session helpers use getSession(false) and never create
 * a session. Beans found through EL are resolved once and kept in fields for the life of this
 * instance. getContextValue is the shared way to read a named input.
 */
package oracle.imaging.ui.model.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.controller.ControllerException;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.backing.ImagingSession;
import oracle.imaging.ui.backing.SystemSecurity;
import oracle.imaging.ui.model.activation.SessionKeys;
import oracle.imaging.ui.model.cache.ExpiringCacheMap;
import oracle.imaging.ui.model.preferences.applCore.IpmApplCorePreferences;
import oracle.imaging.ui.search.SearchStatisticsBean;

import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

public class AdfIsolator 
{
    
  /**
   * Created on first use by getSearchStatisticsBean and kept for this instance.
   */
  private SearchStatisticsBean searchStatisticsBean;
  /**
   * ImagingSession bean, resolved on the first getImagingSessionManagedBean call and then reused.
   */
  ImagingSession il;

  
    private IpmApplCorePreferences iacprf;
    
    private SystemSecurity sysSecurity;
    
    /**
     * Session attribute name under which the shared ExpiringCacheMap is stored.
     */
    private static final String IPMUI_TRANSIENT_DOCUMENT_CACHE="IPMUI_TRANSIENT_DOCUMENT_CACHE";   

    /**
     * The request must already have a session, because getSession(false) does not create one.
     */
    public static ExpiringCacheMap getObjectCache(HttpServletRequest request)
    {
        HttpSession session = request.getSession(false); 
        
        ExpiringCacheMap c = getObjectCache(session);
        
        return c;
    } // getObjectCache(HttpServletRequest)

    /**
     * Works like the request overload, but reads the session from the current FacesContext.
     */
    public static ExpiringCacheMap getObjectCache()
    {
        FacesContext context = FacesContext.getCurrentInstance();
        ExternalContext ec = context.getExternalContext();
        HttpSession session = (HttpSession)ec.getSession(false); 
        
        ExpiringCacheMap c = getObjectCache(session);
        
        return c;
    } // getObjectCache()
    
    /**
     * Creates and stores an empty ExpiringCacheMap the first time it is asked for, so every later
     * call on the same session gets back that one map.
     */
    public static synchronized ExpiringCacheMap getObjectCache(HttpSession session)
    {
        ExpiringCacheMap ndc = null;
        
        Object dc = session.getAttribute(IPMUI_TRANSIENT_DOCUMENT_CACHE);
        
        if (dc == null)
        {
            ExpiringCacheMap ndco = new ExpiringCacheMap();
            session.setAttribute(IPMUI_TRANSIENT_DOCUMENT_CACHE, ndco);
            dc = ndco;
        } // if
        
        ndc = (ExpiringCacheMap)dc;
        
        return ndc;
        
    } // getObjectCache
    
    
    /**
     * Queues the script with the Trinidad render kit service, so it runs in the browser once the
     * current response is rendered.
     */
    public void executeClientScript(String script) {
        FacesContext ctxt = FacesContext.getCurrentInstance();
        ExtendedRenderKitService service = Service.getRenderKitService(ctxt, ExtendedRenderKitService.class);
        service.addScript(ctxt, script);
    }

    /**
     * Calls a static method declared on c by reflection, with paramTypes giving its signature in
     * order and args passed on as they are; getDeclaredMethod does not find inherited methods. A
     * null class does nothing. A missing method, or a failure while invoking, is logged and
     * swallowed, so the caller gets no sign of it.
     */
    public void invokeNamedStaticMethod(Class c, String methodName, List<Class> paramTypes, Object...args) {
        
        if (c == null)
        {
            // we will not throw, but there will be no side effect
            return;
        }
        
        Method mLogout;
               
        try
        {

            // Copies the list into the array getDeclaredMethod needs; for example, [String.class]
            // becomes Class[]{String.class}.
            Class[] parmType = new Class[paramTypes.size()];      
            Integer i = 0;
            for (Class o : paramTypes)
                parmType[i++] = o;            
        
            mLogout = c.getDeclaredMethod(methodName, parmType);
            
        } 
        catch (NoSuchMethodException e) 
        {
            mLogout = null;
            ExceptionHandler.logException(e);
        } // catch
        
        if (mLogout !=null)
        {
            try
            {            
                // The receiver is null, so the target must be static; only access and
                // invocation-target failures are caught below.
                mLogout.invoke(null, args);                
            } // try
            catch (IllegalAccessException e) 
            {
                ExceptionHandler.logException(e);                
            } // catch
            catch (InvocationTargetException e) 
            {
                ExceptionHandler.logException(e);                
            } // catch
        }
    }
    
/**
 * Invalidates the session, then sends the browser to a logout target. A non-empty custom logout
 * URL from IpmSystemConfig wins. Otherwise, a request carrying the Osso-User-Guid header gets a
 * 470 status with an Osso-Return-Url header, and any other request is redirected to the ADF
 * authentication logout. Any exception, including the one thrown when there is no session, is
 * logged and swallowed.
 */
public void killWLSSession()
    {
    
        try
        {
            ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
            HttpServletResponse response = (HttpServletResponse)externalContext.getResponse();
            HttpServletRequest request = (HttpServletRequest)externalContext.getRequest();
            String contextPath = request.getContextPath();
            
            HttpSession session = (HttpSession)externalContext.getSession(false); 

            // The session is gone from here on, so nothing below may read or write session
            // attributes.
            session.invalidate();
            
            // check for customized logout URL
            // if present use customized URL, this is for web tier customization scenarios
            // if not present, perform default behavior
            IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
            String ipmCustomLogoutURL = ipmSystemConfig.getIpmCustomLogoutURL();
            
            if ((ipmCustomLogoutURL != null) && (!ipmCustomLogoutURL.equals("") ))
            {
               externalContext.redirect(ipmCustomLogoutURL);  
            }
            else
            {
                // check for an Osso request
                String ossoHeader = request.getHeader("Osso-User-Guid");
                
                // Without the header the redirect goes to adfAuthentication with end_url set to
                // the context root; for example, context /imaging gives
                // /imaging/adfAuthentication?logout=true&end_url=/imaging.
                if (ossoHeader == null)
                {
                    // Non-osso logout:
                    externalContext.redirect(contextPath + "/adfAuthentication?logout=true&end_url=" + contextPath);
                }
                else
                {                    
                    String encodedStartURI;
                    encodedStartURI = URLEncoder.encode(request.getScheme() + "://" + request.getServerName()+":"
                                                        +request.getServerPort() + contextPath, "UTF-8");
                    response.setHeader("Osso-Return-Url", encodedStartURI);
                    response.sendError(470, "Oracle SSO");
                }    
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        } // catch
                
    } // killWLSSession()    
    
    public SystemSecurity getSystemSecurity() {
      // Resolved once from the systemSecurity EL bean and then reused; elEvaluator is set when the
      // instance is constructed, so it is ready before any call.
      if ( sysSecurity == null) sysSecurity=(SystemSecurity) elEvaluator.evaluateExpressionToObject("#{systemSecurity}", SystemSecurity.class);
      return sysSecurity;
    }
    
    protected ExpressionLanguageEvaluator elEvaluator = new ExpressionLanguageEvaluator();
 
    /**
     * Builds a view root for dialogContentsUrl and opens it as a dialog launched from target,
     * passing parameters and properties through to AdfFacesContext; the true flag asks for a
     * separate window.
     */
    public void launchDialog(UIComponent target, String dialogContentsUrl, Map parameters, Map properties )    
    {
        AdfFacesContext adfCtxt = AdfFacesContext.getCurrentInstance();
        
        FacesContext ctxt = FacesContext.getCurrentInstance();
                  
        ViewHandler viewHandler = ctxt.getApplication().getViewHandler();
       
          // Create a new UiViewRoot object with given view id
        UIViewRoot dlg = viewHandler.createView(ctxt, dialogContentsUrl);        
        
        adfCtxt.launchDialog(dlg, parameters, target, true, properties);
                
    } // launchDialog
    
    /**
     * A plain substring test on the request URL (scheme, host, port and path, without the query
     * string), so a short name can match any part of it; for example, Search matches
     * .../Pages/AdvancedSearch.jspx.
     */
    public Boolean testPageName(String pageName)
    {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpServletRequest hsr = (HttpServletRequest) ec.getRequest();
      String url = new String(hsr.getRequestURL());
      return url.contains(pageName);
    }

  /**
   * Removes the first /imaging/faces/Pages/ prefix and checks whether what remains starts with
   * pageName; for example, URI /imaging/faces/Pages/Search.jspx with pageName Search gives true. A
   * URI without that prefix keeps its leading slash, so it does not match a bare page name.
   */
  public Boolean isCurrentPage(String pageName) {

    if (pageName == null) return false;

    FacesContext context = FacesContext.getCurrentInstance();
    ExternalContext ec = context.getExternalContext();
    HttpServletRequest hsr = (HttpServletRequest) ec.getRequest();

    final String blankString = "";
    String ruri = hsr.getRequestURI();

    ruri = ruri.replaceFirst("/imaging/faces/Pages/", blankString);
    
    if ( ruri.startsWith(pageName) ) return true;
    
    return false;
  }
  
public String getApplicationUrl()
{
  FacesContext context = FacesContext.getCurrentInstance();
  ExternalContext ec = context.getExternalContext();
  HttpServletRequest hsr = (HttpServletRequest) ec.getRequest();

  String cp = hsr.getContextPath();
  String ruri = hsr.getRequestURI();
  String url = new String(hsr.getRequestURL());

  String minusContextPath = ruri.startsWith(cp) ? ruri.substring(cp.length()) : ruri;
  String justSever = url.endsWith(minusContextPath) ? url.substring(0, url.length() - minusContextPath.length()) : url;

  return justSever;
}  
    
public void showClientSidePopup(String popupId)
    {
        // popupId is placed inside double quotes without escaping, so it must not contain a double
        // quote.
        String clientCode = "imagingAdf_showClientSidePopup(\"" + popupId + "\");";
        executeClientScript(clientCode);
    }

  /**
   * Stores the keys under the HTTPSessionKeys name; isSessionInitialized checks that same
   * attribute.
   */
  public void setSessionKeysInHttpSession( SessionKeys newKeys )
  {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpSession session = (HttpSession)ec.getSession(false); 
      session.setAttribute( ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString(), newKeys );
  }
  
  public SessionKeys getSessionKeysInHttpSession( )
  {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpSession session = (HttpSession)ec.getSession(false); 
      return (SessionKeys)session.getAttribute( ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString() );
  } 
  
/**
 * True once setSessionKeysInHttpSession has stored keys in the current session; there must already
 * be a session.
 */
public boolean isSessionInitialized() {

    FacesContext context = FacesContext.getCurrentInstance();
    ExternalContext ec = context.getExternalContext();
    HttpSession session = (HttpSession)ec.getSession(false);

    return session.getAttribute( ImagingSession.ImagingSessionKeys.HTTPSessionKeys.toString() )!=null;
  }
  
  /**
   * Returns null when the request has no authenticated user.
   */
  public String getUserPrincipalName() {

      String userName = null;

      FacesContext context = FacesContext.getCurrentInstance();
      Principal userPrincipal = context.getExternalContext().getUserPrincipal();

      if (null != userPrincipal) {
         userName = userPrincipal.getName();
      }

      return userName;
  }
  
  public void setSessionContextHelpTopicId( String newHelpTopicId )
  {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpSession session = (HttpSession)ec.getSession(false);
      session.setAttribute( ImagingSession.ImagingSessionKeys.HelpTopicId.toString(), newHelpTopicId );
  }


  /**
   * Falls back to the IPMHELP_HOME_PAGE topic when no topic has been set in this session.
   */
  public String getSessionContextHelpTopicId()
  {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpSession session = (HttpSession)ec.getSession(false);

      String topicId = (String) session.getAttribute(ImagingSession.ImagingSessionKeys.HelpTopicId.toString());

      if (topicId == null)
      {
         topicId = "IPMHELP_HOME_PAGE";
      }

      return topicId;
  }
  
  /**
   * Takes the value before the key, the reverse of HttpSession.setAttribute.
   */
  public void setHttpSessionAttribute( Object value, String key )
  {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpSession session = (HttpSession)ec.getSession(false); 
      session.setAttribute(key, value );
  }
  
  public Object getHttpSessionAttribute(String key )
  {
      FacesContext context = FacesContext.getCurrentInstance();
      ExternalContext ec = context.getExternalContext();
      HttpSession session = (HttpSession)ec.getSession(false); 
      
      return session.getAttribute(key);
  }  
  
  /**
   * Looks the name up in three places and stops at the first hit: ADF page flow scope, then the
   * request parameters, then the packed _img.invocation parameter. Returns null when none of them
   * has it. A name that appears in the invocation without a value gives an empty string.
   */
  public String getContextValue(String name) {
      
      String sRet = null;      
      AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();    

      if (ctxt != null)
      {
        Map pfsMap = null;
          
        try
        {
            pfsMap = ctxt.getPageFlowScope();
        } // try
        catch (ControllerException e)
        {
            // A page flow scope that cannot be obtained is treated as empty, and the lookup goes
            // on to the request parameters.
            ExceptionHandler.logAndIgnoreException(e);
            pfsMap = null;
        } // catch
        
        if (pfsMap != null)
            sRet = (String)pfsMap.get(name);
      } // if
           
      if (null == sRet) {
         FacesContext context = FacesContext.getCurrentInstance();      
         Map<String, String> parameters = context.getExternalContext().getRequestParameterMap();
         sRet = parameters.get(name);
         if (null == sRet) {
        	 /* 
        	  * Not among the request parameters, so look in the _img.invocation parameter, which has the form
        	  * 
        	  *   toolName*-p*name1*-e*value1*-a*name2*-e*value2...
        	  */
        		  
        	 String invocation = parameters.get("_img.invocation");
        	 if (invocation != null){      	   
            // Splits only at the first *-p* marker; for example, scan*-p*DocId*-e*42*-a*Mode gives
            // scan and DocId*-e*42*-a*Mode.
            String[] parts = invocation.split("\\*-p\\*", 2);
             
         	if (parts.length != 2) {
         		// With no *-p* marker the whole value is taken as the tool name, and it is
         		// returned only when toolname is asked for (case does not matter).
         		if (parts.length == 1 && name.compareToIgnoreCase("toolname") == 0) {
         			sRet = parts[0];
         		}
         		
         		// Otherwise, punt.
         	} else {

         		if (name.compareToIgnoreCase("toolname") == 0) {
         			
             		sRet = parts[0];
         		} else {            			
         			
         			// Each *-a* segment holds one name/value pair. The loop stops at the first
         			// name that matches ignoring case, so a repeated name returns its first value.
         			// In the example above, docid gives 42, and Mode, which has no *-e*, gives an
         			// empty string.
         			String[] partsParams = parts[1].split("\\*-a\\*");

         			int paramCount = partsParams.length;
         			
         			for (int i=0; i<paramCount && sRet == null; i++) {
         				
         				String[] paramSegments = partsParams[i].split("\\*-e\\*", 2);

         				if (paramSegments[0].compareToIgnoreCase(name) == 0) {
         					
         					if (paramSegments.length == 2) {
         						sRet = paramSegments[1];
         					} else {
         						sRet = ""; // parameter given without a value
         					}
         				}
         			}    
         		}
           } // parts != 2
         } // invocation != null          
           
         }
      }
            
      return sRet;
  } // getContextValue(String)
  
  // returns all parameters of the URL request
  public Map<String, String> getExternalContextRequestParameters()
  {
      Map<String, String> sRet = null;      
      
      FacesContext context = FacesContext.getCurrentInstance();
      // This is the Faces parameter map, which holds only the first value of a repeated parameter.
      sRet = context.getExternalContext().getRequestParameterMap();
      
      return sRet;
  } // getExternalContextRequestParameters
  
    /**
     * Gets the ADF managed bean with the given name 
     * @param <T>
     */
    public <T> T getAdfManagedBean (final String managedBeanName, final Class<T> expectedType){

        // Names starting with imagingAppScope. are resolved by the ImagingSession bean; any other
        // name is evaluated as EL, so foo becomes #{foo}.
        if ( managedBeanName.startsWith("imagingAppScope."))
        {
          return getImagingSessionManagedBean().<T>getImagingManagedBean(managedBeanName, expectedType);
        }
        ExpressionLanguageEvaluator ele = new ExpressionLanguageEvaluator();
        return (T) ele.evaluateExpressionToObject("#{" +managedBeanName + "}", expectedType);

    } // end getAdfManagedBean
    
    /**
     * Gets the ADF managed bean with the given name for a managed bean that is
     * in the pageFlowScope
     * @param <T>
     */
    public <T> T getAdfPageFlowBean (final String managedBeanName, final Class<T> expectedType){
        ExpressionLanguageEvaluator ele = new ExpressionLanguageEvaluator();
        // The name is prefixed with pageFlowScope, so bar is evaluated as #{pageFlowScope.bar}.
        return (T) ele.evaluateExpressionToObject("#{pageFlowScope." +managedBeanName + "}", expectedType);

    } // end getAdfPageFlowBean

    /**
     * Resolved once through #{ImagingSession} and kept in il for later calls.
     */
    public ImagingSession getImagingSessionManagedBean() {
      if ( this.il == null) 
      {
        ExpressionLanguageEvaluator ele = new ExpressionLanguageEvaluator();
        this.il = (ImagingSession) ele.evaluateExpressionToObject("#{ImagingSession}", ImagingSession.class);
      }
      return this.il;
    }    

    /**
     * Resolved once through #{IpmApplCorePreferences} and kept in iacprf for later calls.
     */
    public IpmApplCorePreferences getIpmApplCorePreferencesManagedBean() {
        if ( this.iacprf == null)
        {
          ExpressionLanguageEvaluator ele = new ExpressionLanguageEvaluator();
            this.iacprf = (IpmApplCorePreferences) ele.evaluateExpressionToObject("#{IpmApplCorePreferences}", IpmApplCorePreferences.class);
        }
        return this.iacprf;
    }

    /**
     * True if getContextValue finds _img.invocation, _img.ticket or ToolName. A tool name packed
     * inside _img.invocation would already have returned true at the first check.
     */
    public Boolean getIsUrlToolkitCall() {
        String _img_invocation = getContextValue("_img.invocation");
        if ( _img_invocation != null) return true;
        String _img_ticket = getContextValue("_img.ticket");
        if ( _img_ticket != null) return true;
        String toolName = getContextValue("ToolName");
        if ( toolName != null ) return true;
        return false;
    }
    
    public void refreshCurrentPage() {
        FacesContext context = FacesContext.getCurrentInstance();
        ViewHandler viewHandler = context.getApplication().getViewHandler();
        // Creates a fresh view for the current view id and skips to rendering, so the page is
        // rebuilt with no earlier component state.
        UIViewRoot viewRoot = viewHandler.createView(context, context.getViewRoot().getViewId());
        context.setViewRoot(viewRoot);
        context.renderResponse();
    }

    /**
     * Created on first call and reused by this instance after that.
     */
    public SearchStatisticsBean getSearchStatisticsBean() {
        if( searchStatisticsBean == null)
        {
        searchStatisticsBean = new SearchStatisticsBean();
        }
        return searchStatisticsBean;
    }
}
