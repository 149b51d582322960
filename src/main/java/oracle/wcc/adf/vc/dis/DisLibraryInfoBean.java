/*
 * Backs a page that shows and edits a document library's information and reports back through the
 * JavaScript callback named by the disCallback request parameter. The constructor and the URL
 * setters resolve the folder from the request, hand it to the shared LibraryInfoBean in DIS mode,
 * and record its GUID, path and update capability. Every resolution ends by sending an onload
 * script with SUCCESS or ERROR status. The save, cancel and checkUnsavedChanges handlers read the
 * shared bean's dirty flag and answer through generateJavaScript.
 */
package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.util.logging.Level;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.LibraryInfoBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

public class DisLibraryInfoBean implements Serializable
{
     
  /**
   * Minimum width sent with every onload callback this bean emits; the height is always passed as
   * null.
   */
  private final static Integer PAGE_MINIMUM_WIDTH  = 545;
  private final static Integer PAGE_MINIMUM_HEIGHT = null;

   /*-------------------------------------------------------------------------*
    * Static Variables
    *-------------------------------------------------------------------------*/


  private static final WccLogger s_Logger = WccLogger.getLogger();

   /*-------------------------------------------------------------------------*
    * Member Variables
    *-------------------------------------------------------------------------*/

  private String  m_TriggerParameter  = null;

  /**
   * Null if the page had expired at construction; otherwise it is escaped into every script sent
   * back.
   */
  private String m_DisCallback; // saved once in constructor, never changes
  
  /**
   * Last values given by the URL setters after empty-to-null normalization. They are kept apart
   * from the resolved values so the setters can tell when the request now names something
   * different.
   */
  private String m_UrlFFolderGUID;
  private String m_UrlPath;

  /**
   * Set only after the request folder passed the isLibrary check; null means no library, which is
   * what isLibraryDefined reports.
   */
  private String  m_ResolvedFFolderGUID;
  private String  m_ResolvedPath;
  /**
   * Reset by updateLibrarySetup, so a later failed resolution reports false.
   */
  private boolean m_Updatable = false;
  
   /*-------------------------------------------------------------------------*
    * Constructors
    *-------------------------------------------------------------------------*/


  public DisLibraryInfoBean()
  {
    s_Logger.log(Level.FINE, "constructor");
    // An expired page returns with every field null and sends no onload script.
    if (DisHelper.isPageExpired())
      return;
    m_UrlFFolderGUID   = null;
    m_UrlPath = null;
    m_ResolvedFFolderGUID = null;
    m_ResolvedPath = null;
    // Read before updateLibrarySetup because the onload script it sends embeds this callback name.
    m_DisCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");
    DisHelper.processLocalizationPreferences();
    updateLibrarySetup();
  }

   /*-------------------------------------------------------------------------*
    * External Bindings
    *-------------------------------------------------------------------------*/

  public void setTriggerParameter(String triggerParameter)
  {
    // empty
  }
  
  public String getTriggerParameter()
  {
    return m_TriggerParameter;
  }


  public String getDisCallback()
  {
    return m_DisCallback;
  }


  public void setUrlFFolderGUID(String  urlFFolderGUID)
  {
    s_Logger.log(Level.FINE, "ENTER");
    // urlFFolderGUID is expected to be non-null; an empty value means no folder
    assert(urlFFolderGUID != null);
    // For example, "" becomes null, so an empty URL value is treated the same as no folder.
    urlFFolderGUID = StringUtils.normalizeEmptyStringToNull(urlFFolderGUID);
    m_UrlFFolderGUID = urlFFolderGUID;
 
    // Re-resolve only when the GUID changes to a different non-null value, or when it is cleared
    // while a library is resolved. Setting "abc" twice reloads once. updateLibrarySetup reads the
    // folder from the request, not from this argument.
    if ((urlFFolderGUID != null && !urlFFolderGUID.equals(m_ResolvedFFolderGUID)) ||
        (urlFFolderGUID == null && m_ResolvedFFolderGUID != null) )
    {
      updateLibrarySetup();
    }
  }

  public String getUrlFFolderGUID()
  {
    return m_UrlFFolderGUID;
  }


  public void setUrlPath(String  urlPath)
  {
    s_Logger.log(Level.FINE, "ENTER");
    // urlPath is expected to be non-null; an empty value means no path
    assert(urlPath != null);
    urlPath = StringUtils.normalizeEmptyStringToNull(urlPath);
    m_UrlPath = urlPath;
 
    // Same change test as for the folder GUID, compared against the resolved path.
    if ((urlPath != null && !urlPath.equals(m_ResolvedPath)) || (urlPath == null && m_ResolvedPath != null) )
    {
      updateLibrarySetup();
    }
  }

  public String getUrlPath()
  {
    return m_UrlPath;
  }


  public boolean isLibraryDefined()
  {
    return m_ResolvedFFolderGUID != null;
  }


  public boolean isUpdatable()
  {
    return m_Updatable;
  }

   /*-------------------------------------------------------------------------*
    * Action methods
    *-------------------------------------------------------------------------*/


  /**
   * Action event handler to save the document library information.
   * @param actionEvent
   */
   public void save(ActionEvent actionEvent)
   {
     Profiler.captureEventHandler();
     try {
      UIComponent component = actionEvent.getComponent();
      LibraryInfoBean  libraryInfoBean = LibraryInfoBean.getCurrentInstance();
    
      // Short-circuit: a clean library counts as success with no commit. Only a dirty one is
      // committed, and a failed commit sends no script, so the page stays open.
      boolean success = !libraryInfoBean.isDirty() || libraryInfoBean.commitLibraryChanges(component);
     
      if (success) 
      {
        String script = generateJavaScript("dismissHostControl", false);
        JsfUtils.invokeJavaScript(script);
      }
      }
      catch (Exception  exp) 
      {
        WccExceptionHandler.handleException(exp);
      }   
    }


   /**
    * Action event handler to cancel document library edits
    * @param actionEvent
    */
  public void cancel(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try 
    {
      boolean isDirty = LibraryInfoBean.getCurrentInstance().isDirty();
      
      // The dirty flag is passed, but generateJavaScript emits it only for checkChangeComplete, so
      // this dismiss script is the same either way.
      String script = generateJavaScript("dismissHostControl", isDirty);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception  exp) 
    {
      WccExceptionHandler.handleException(exp);
    }   
  }
   
   /**
    * Action event handler to check if edits have been made
    * @param actionEvent
    */
  public void checkUnsavedChanges(ActionEvent actionEvent)
  {
    Profiler.captureEventHandler();
    try 
    {
      // With no resolved library this reports clean without touching the shared LibraryInfoBean.
      boolean isDirty = isLibraryDefined() ? LibraryInfoBean.getCurrentInstance().isDirty() : false;
      
      s_Logger.log(Level.FINEST, "@@@ library is ", (isDirty ? "dirty" : "clean"));
      
      String script = generateJavaScript("checkChangeComplete", isDirty);
      JsfUtils.invokeJavaScript(script);
    }
    catch (Exception  exp) 
    {
      WccExceptionHandler.handleException(exp);
    }   
  }
  
   /*-------------------------------------------------------------------------*
    * Private Methods
    *-------------------------------------------------------------------------*/

  /**
   * Update the library info bean and hence all the bound UI elements
   */  
  private void updateLibrarySetup()
  {
    // Cleared first so that a failed or non-library lookup leaves no stale GUID or path behind.
    m_ResolvedFFolderGUID = null;
    m_ResolvedPath = null;
    m_Updatable = false;

    Folder  folder = UrlUtils.getFolderFromRequest(true);
    if (folder != null)
    {
      // A folder that is not a library adds an error message and leaves the resolved fields null,
      // which yields ERROR status below.
      if (!folder.isLibrary())
        MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_FFOLDERGUID_NOT_A_LIBRARY", new Object[] {});
      else
      {
        m_ResolvedFFolderGUID = folder.getFFolderGUID();
        m_ResolvedPath = folder.getPath();
        // The shared bean gets the folder before DIS mode is set, and its capabilities are read
        // only after both steps.
        LibraryInfoBean libInfoBean = LibraryInfoBean.getCurrentInstance();
        libInfoBean.setDocLibrary(folder);
        libInfoBean.setDisMode(true);
        // A missing key or a null value in the capabilities map counts as false, because only
        // Boolean.TRUE passes equals.
        m_Updatable = Boolean.TRUE.equals(libInfoBean.getCapabilities().get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()));
      }
    }      
    DisHelper.RenderStatus status = isLibraryDefined() ? DisHelper.RenderStatus.SUCCESS : DisHelper.RenderStatus.ERROR;
    String script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH, PAGE_MINIMUM_HEIGHT, getDisCallback());
    JsfUtils.invokeJavaScript(script);
  }

  /**
   * Builds a script that fills returnObj and passes it to _invokeDisCallback with the escaped
   * callback name. For example, ("checkChangeComplete", true) yields returnObj.operation =
   * 'checkChangeComplete';returnObj.unsavedChanges = true; followed by the call.
   */
  private String generateJavaScript(String operation, boolean unsavedChanges) {
    
    assert (operation != null);
    
    StringBuilder sb = new StringBuilder();
    
    sb.append("var returnObj = new Object();");
    // The operation is inserted as is inside single quotes; every caller here passes a fixed
    // literal.
    sb.append("returnObj.operation = '"+operation+"';");
    
    // Only checkChangeComplete carries the unsavedChanges flag; dismissHostControl ignores the
    // boolean argument.
    if (operation.equals("checkChangeComplete")) {
      sb.append("returnObj.unsavedChanges = ");
      sb.append(unsavedChanges ? "true;" : "false;");
    }
  
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");
   
    return sb.toString();
  }
}
