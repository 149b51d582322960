/*
 * Which history a repository's audit search reads: the content item's name, its application and
 * the document's title.
 */
package oracle.imaging.repository;

public class AuditSearchOptions
{
  private String documentName;
  private long appId;
  private String title;

  public String getDocumentName()
  {
    return documentName;
  }

  public void setDocumentName(String documentName)
  {
    this.documentName = documentName;
  }

  public long getAppId()
  {
    return appId;
  }

  public void setAppId(long appId)
  {
    this.appId = appId;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }
}
