/*
 * Base bean for document pages that adds lock checks on a Document and gives access to the
 * DocumentBeanStateChangeTracker managed bean through the inherited ADF isolator.
 */
package oracle.imaging.ui.document;

import oracle.imaging.Document;
import oracle.imaging.ui.model.ImagingADFBean;

public class DocumentADFBean extends ImagingADFBean {

  /**
   * Default Constructor
   */
  public DocumentADFBean() {
    super();
  }
  
  protected DocumentBeanStateChangeTracker getStateChangeTracker() {
    return getAdfIsolator().getAdfManagedBean("DocumentBeanStateChangeTracker",DocumentBeanStateChangeTracker.class);
  }
  
  /**
   * True only when the document is locked and the lock holder differs from the logged-in user by
   * exact, case-sensitive comparison; an unlocked document, or one this user holds, gives false.
   */
  protected Boolean isDocumentLockedToOther(Document doc) throws Exception {
    
    String currentUser = super.getLoggedInUserName();
      if (isDocLocked(doc) && !doc.getProperties().getLockedBy().equals(currentUser)) {
        return true;
      }
    return false;
  }
  
  /**
   * Null-safe: a null document, missing properties, or a null or empty lockedBy all count as
   * unlocked.
   */
  public boolean isDocLocked(Document doc) {
    return (null != doc && null != doc.getProperties() && null != doc.getProperties().getLockedBy() &&
            0 < doc.getProperties().getLockedBy().length());
  }

}
