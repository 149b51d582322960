/*
 * Mutable description of one page edit: the kind of change, an upload token, and a current and a
 * new page number. No field is validated, so the page numbers may hold any int value and the token
 * may be any string or null.
 */
package oracle.imaging;

public class PageChange  {

  public enum ChangeType  {
    AppendPage,
    InsertPage,
    DeletePage,
    MovePage,
  }

  protected ChangeType changeType;
  protected String uploadToken;
  protected int currentPageNumber;
  protected int newPageNumber;

  public PageChange(ChangeType changeType) {
    this.changeType = changeType;
  }

  /**
   * Leaves changeType and uploadToken null and both page numbers at 0 until the setters are
   * called.
   */
  public PageChange() {
  }

  public void setChangeType(ChangeType changeType) {
    this.changeType = changeType;
  }

  public ChangeType getChangeType() {
    return changeType;
  }

  public void setUploadToken(String uploadToken) {
    this.uploadToken = uploadToken;
  }

  public String getUploadToken() {
    return uploadToken;
  }

  public void setCurrentPageNumber(int currentPageNumber) {
    this.currentPageNumber = currentPageNumber;
  }

  public int getCurrentPageNumber() {
    return currentPageNumber;
  }

  public void setNewPageNumber(int newPageNumber) {
    this.newPageNumber = newPageNumber;
  }

  public int getNewPageNumber() {
    return newPageNumber;
  }
  
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }

}
