/*
 * Backs the view-scoped popup that shows links to a content revision. The caller first sets the
 * DID and dDocName, then calls setupLinks with the triggering component. setupLinks validates
 * those values, derives the client id that error messages attach to, fetches the specific revision
 * by DID and the latest released revision by dDocName, and decides which one the popup starts
 * with. setLinksPopupValues turns the chosen revision into the native-file URL, the document-info
 * URL and a message, and the page reads them back through the getters. The radio value-change
 * listener later switches between the two revisions, reusing the fields that setupLinks filled.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ValueChangeEvent;

import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

/**
 * View controller backing bean for the document links popup.
 */
@ManagedBean(name = "wccDocumentLinksInfoBean")
@ViewScoped
public class DocumentLinksInfoBean implements Serializable
{
  /**
   * Radio values are compared with String.equals in the listener, so the page must submit exactly
   * "1" or "2". Any other value throws UnsupportedOperationException.
   */
  static final String OPTION_LATEST_RELEASED_REVISION = "1";  
  static final String OPTION_SPECIFIC_REVISION = "2";

  public DocumentLinksInfoBean()
  {
    s_Logger.log(Level.FINE, "constructor");
  }

  /**
   * Resolves the managed bean through EL. If the lookup yields null, this throws
   * NullPointerException instead of returning null.
   */
  public static DocumentLinksInfoBean getCurrentInstance()
  {
    DocumentLinksInfoBean docLinksInfoBean = 
      (DocumentLinksInfoBean)JsfUtils.resolveExpression("#{wccDocumentLinksInfoBean}");
    
    if(docLinksInfoBean == null)
    {
      throw new NullPointerException("Could not find a DocumentLinksInfoBean");
    }
    
    return docLinksInfoBean;
  }

  public void setDID(BigInteger dID)
  {
    m_DID = dID;
  }
  
  public void setDDocName(String dDocName)
  {
    m_DDocName = dDocName;
  }
  
  public String getNativeFileUrlForSelectedRevision()
  {
    return m_RevisionNativeFilePath;
  }
  
  public String getDocInfoPathForSelectedRevision()
  {
    return m_RevisionDocInfoPath;
  }
  
  public String getDocAdditionalLinkUrl()
  {
    return m_RevisionAdditionalUrlPath;
  }
  
  public String getDocAdditionalLinkLabel()
  {
    return m_RevisionAdditionalLinkLabel;
  }
    
  public void setLinksPopupRadioChoice(String radioChoice)
  {
    m_LinksPopupRadioChoice = radioChoice;
  }  
  
  public String getLinksPopupRadioChoice()
  {
    return m_LinksPopupRadioChoice;
  }  

  public String getLinksPopupMessage()
  {
    return m_LinksPopupMessage;
  } 
  
  public Revision getRevision()
  {
    return m_Revision;
  }
  
  public boolean isHavingReleasedRevision()
  {
    return m_HasReleasedRevision;
  }
  
  public boolean isCapableDisplayLinks()
  {
    return m_CanDisplayLinks;
  }
  
  /**
   * Both flags are reset to true on each call, so a failure from an earlier call does not carry
   * over.
   */
  public void setupLinks(UIComponent component)
  {
    m_CanDisplayLinks = true;
    m_HasReleasedRevision = true;
    Revision currRevision;
    
    // The assert only runs when assertions are enabled. The real guard is doValidateParams: if it
    // fails, the links are disabled and the link fields are cleared.
    assert (m_DID != null && m_DDocName != null && component != null);
    
    if(doValidateParams(component))
    {
      // the default radio choice is set to "Latest Revision". 
      m_LinksPopupRadioChoice = OPTION_LATEST_RELEASED_REVISION;
      m_Revision = null;
      
      // Must run before getSpecificRevision, because that method posts its error message to
      // m_ClientId.
      setClientIdForErrorMessage(component);
      
      // Try to get the specific revision
      currRevision = getSpecificRevision();      
      // A null here means the DID lookup failed. getSpecificRevision has already posted an error
      // or logged the failure, and the popup is marked unable to show links.
      if(currRevision != null)
      {    
        // If no error resolving current specific revision, attempt to fetch the latest revision.
        m_Revision = getLatestReleasedRevision();
        
        // Three outcomes follow. If a latest released revision exists, it is shown. If the lookup
        // raised a user error, the code falls back to the specific revision, selects radio "2" and
        // clears m_HasReleasedRevision. Any other failure posts an invalid-revision error and
        // disables the links.
        if(m_Revision != null)
        {
          setLinksPopupValues(m_Revision, UrlUtils.RevisionSelection.LATEST_RELEASED);
        }
        else if (m_FetchLatestRevisionError != null)
        {
          // Error processing the latest revision
          // Select the current specific revision
          m_Revision = currRevision;
          
          // Generate the links
          m_LinksPopupRadioChoice = OPTION_SPECIFIC_REVISION;
          setLinksPopupValues(m_Revision, UrlUtils.RevisionSelection.SPECIFIC_REVISION);

          m_HasReleasedRevision = false;
        }
        else
        {
          JsfUtils.addFacesErrorMessageForComponent(m_ClientId, DocInfoBundle.class, 
              "ERROR_MESSAGE_INVALID_REVISION");
          
          m_CanDisplayLinks = false;
        }
      
      }
      else{
        m_CanDisplayLinks = false;
      }
      // Runs on every validated path, including those where m_Revision is still null, so the
      // additional-link template can receive a null revision.
      setAdditionalLinksPopupValues(m_Revision);
    }
    else
    {
      m_CanDisplayLinks = false;
      m_Revision = null;
      m_RevisionNativeFilePath = null;
      m_RevisionDocInfoPath = null;
      m_LinksPopupMessage = null;
    }

  }
  
  /**
   * m_Revision and the URL and message fields are cleared before the new fetch, so a failed fetch
   * leaves them null.
   */
  public void linkPoupRadioValChangeListener(ValueChangeEvent valueChangeEvent)
  {
    String newValue = (String)valueChangeEvent.getNewValue();
    m_Revision = null;
    m_RevisionNativeFilePath = null;
    m_RevisionDocInfoPath = null;
    m_LinksPopupMessage = null;
    
    if(OPTION_SPECIFIC_REVISION.equals(newValue))
    {
      m_Revision = getSpecificRevision(); 
      
      if(m_Revision != null)
      {
        setLinksPopupValues(m_Revision, UrlUtils.RevisionSelection.SPECIFIC_REVISION);
      }
    }
    else if(OPTION_LATEST_RELEASED_REVISION.equals(newValue))
    {
      m_Revision = getLatestReleasedRevision();
      
      if(m_Revision != null)
      {
        setLinksPopupValues(m_Revision, UrlUtils.RevisionSelection.LATEST_RELEASED);
      }
    }
    else
    {
      // if the value is not accurately set in the link var.
      throw new UnsupportedOperationException("Selected radio option not supported: " + newValue);
    }   
  }
  
  /**
   * When no document page template is configured, the ElFunctions URL for the chosen kind of
   * revision is used. Otherwise the template is expanded with the revision and the selection. Any
   * selection other than the two handled cases throws.
   */
  private void setLinksPopupValues(Revision revision, UrlUtils.RevisionSelection option)
  {
    String urlTemplate = TaskFlowBean.getDocumentPageUrlTemplate();
    
    switch(option)
    {
      case SPECIFIC_REVISION:
        m_RevisionNativeFilePath = ElFunctions.getRevisionNativeFileExternalUrl(revision);
        m_RevisionDocInfoPath = (urlTemplate == null)? ElFunctions.getDocumentPropertiesExternalUrl(revision) 
            : UrlUtils.getDocLinkURLfromTemplate(urlTemplate, revision, option);
        m_LinksPopupMessage = LocalizationUtils.formatMessage(DocInfoBundle.class,
            "GET_LINKS_SPECIFIC_REVISION_MESSAGE");
        break;
        
      case LATEST_RELEASED:
        m_RevisionNativeFilePath = ElFunctions.getLatestReleasedNativeFileExternalUrl(revision);        
        m_RevisionDocInfoPath = (urlTemplate == null)? ElFunctions.getLatestReleasedDocumentPropertiesExternalUrl(revision) 
            : UrlUtils.getDocLinkURLfromTemplate(urlTemplate, revision, option);
        m_LinksPopupMessage = LocalizationUtils.formatMessage(DocInfoBundle.class,
            "GET_LINKS_LATEST_REVISION_MESSAGE");
        break;
        
      default:
        throw new UnsupportedOperationException("Selection method not supported: " + option);
    } 
  }

  /**
   * The additional URL is null when no template is configured. The label falls back to the
   * GET_LINKS_ADDITIONAL_LINK bundle text when TaskFlowBean provides none.
   */
  private void setAdditionalLinksPopupValues(Revision revision)
  {
    String urlTemplate = TaskFlowBean.getAdditionalDocumentUrlTemplate();
    m_RevisionAdditionalUrlPath = (urlTemplate == null)? null : UrlUtils.getDocAdditionalLinkURLfromTemplate(urlTemplate, revision);
    String additionalLinkLabel = TaskFlowBean.getAdditionalDocumentLinkLabel();
    m_RevisionAdditionalLinkLabel = (additionalLinkLabel == null)? LocalizationUtils.formatMessage(DocInfoBundle.class,
        "GET_LINKS_ADDITIONAL_LINK"): additionalLinkLabel;
  }
    
  /**
   * Clears m_FetchLatestRevisionError on every call, so the value setupLinks checks afterwards
   * reflects only this attempt. An exception that maps to a user error is stored. Any other
   * exception is only logged at FINE level, and null is returned in both cases.
   */
  private Revision getLatestReleasedRevision()
  {
    Revision revision = null;
    m_FetchLatestRevisionError = null;
    
    try{
      revision = DocumentManager.getInstance().findByDDocName(null, m_DDocName, true);
    }
    catch(Exception e) {
      // The returned revision is null. Log the exception at fine level, 
      // it could be a legit case that there are no released revisions      
      revision = null;
      WccException userError = WccExceptionHandler.getUserError(e); 
      if(userError == null)
      {
        s_Logger.log(Level.FINE, "Error fetching the latest revision", e);
      }
      else
      {        
        m_FetchLatestRevisionError = userError;
      }
    }
      
    return revision;
  }

  /**
   * Unlike the latest-revision lookup, this method never sets m_FetchLatestRevisionError. A user
   * error becomes a faces message on m_ClientId, while any other exception is only logged at FINE
   * level.
   */
  private Revision getSpecificRevision()
  {
    Revision revision = null;
    
    try{
      // Fetch the specific revision
      revision = DocumentManager.getInstance().findByDID(null, m_DID);
    }    
    catch(Exception e){
      WccException userError = WccExceptionHandler.getUserError(e);
      if(userError != null)
      {
        JsfUtils.addFacesErrorMessageForComponent(m_ClientId, DocInfoBundle.class, 
            "ERROR_MESSAGE_INVALID_REVISION");
      }
      else
      {
        s_Logger.log(Level.FINE, "Error fetching the specific revision with DID = " + m_DID, e);
      }
    }
      
    return revision;
  }  
  
  /**
   * Example: the client id "pt1:r1:btn" has its last colon at the end of "pt1:r1:", which gives
   * "pt1:r1:DLSV:errmsg". The client id "btn" has no colon, which gives "DLSV:errmsg". A null
   * component leaves m_ClientId unchanged.
   */
  private void setClientIdForErrorMessage(UIComponent component)
  {
    if(component != null)
    {
      // if this component is already inside a subview, then the hosting component has a clientId with ":" in it.  
      // We need to add this value in front of the subview id.
      int lastColonIndex = component.getClientId().lastIndexOf(':');

      String callerSubViewPrefix = (lastColonIndex != -1) ? 
          component.getClientId().substring(0, lastColonIndex+1) : "";

      m_ClientId = callerSubViewPrefix + "DLSV:errmsg";
    }
  }
  
  /**
   * Needs a DID whose int value is zero or more and a non-empty dDocName. For example, a DID of 0
   * passes, while -1 or an empty name fails.
   */
  private boolean doValidateParams(UIComponent component)
  {
    return (m_DID != null && m_DID.intValue() >= 0)&& m_DDocName != null && 
        !m_DDocName.isEmpty() && component != null;
  }
  
  private static final WccLogger s_Logger = WccLogger.getLogger();

  private BigInteger m_DID;
  private String m_DDocName;
  private String m_RevisionNativeFilePath;
  private String m_RevisionDocInfoPath;
  private String m_RevisionAdditionalUrlPath;
  private String m_RevisionAdditionalLinkLabel;
  private String m_LinksPopupRadioChoice;
  private String m_LinksPopupMessage;
  private Revision m_Revision;
  private String m_ClientId;
  /**
   * Starts false, but setupLinks sets it to true at the start of every call and clears it only on
   * the fallback to the specific revision.
   */
  private boolean m_HasReleasedRevision 
    = false;
  private boolean m_CanDisplayLinks 
    = true;
  /**
   * Written only by getLatestReleasedRevision and read by setupLinks right after that call, to
   * choose the fallback to the specific revision.
   */
  WccException m_FetchLatestRevisionError = null;

}
