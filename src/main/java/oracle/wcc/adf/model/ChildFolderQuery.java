/* A query of the child folders of a folder. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Asks FolderManager for the folders under the parent whose GUID is set; the parent must be given,
 * and validate enforces this.
 */
public class ChildFolderQuery extends AbstractQuery
{
  /**
   * The parent folder's GUID; null by default, which validate refuses.
   */
  private String m_FFolderGUID;
  private UnmodifiableArrayList<Folder> m_Folders;

  public String getFFolderGUID()
  {
    return m_FFolderGUID;
  }

  public void setFFolderGUID(String value)
  {
    m_FFolderGUID = value;
  }

  public UnmodifiableArrayList<Folder> getFolders()
  {
    return m_Folders;
  }

  public void setFolders(UnmodifiableArrayList<Folder> value)
  {
    m_Folders = value;
  }

  /**
   * Both sort hooks answer null, so no sort field or direction is named.
   */
  @Override
  protected Object getSortField()
  {
    return null;
  }

  @Override
  protected SortDirection getSortDirection()
  {
    return null;
  }

  @Override
  public void executeQuery()
  {
    // Goes to FolderManager's overload for this type; validate is not called here.
    FolderManager.getInstance().query(this);
  }

  /** Refuses a query without a folder. */
  public void validate()
  {
    // Only null is refused, with an IllegalStateException; an empty string passes.
    if (m_FFolderGUID == null)
    {
      throw new IllegalStateException("No fFolderGUID");
    }
  }

}
