/* A query of the revisions, folders or libraries whose names begin with the search text, as the user types it. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Holds the switches and results of a search that InstantSearchResultManager runs; the search text
 * and item window come from AbstractQuery.
 */
public class InstantSearchResultQuery extends AbstractQuery
{
  /**
   * Three switches choose which kinds of item are searched for; all start false, and each kind has
   * its own result list below.
   */
  private boolean m_RevisionSearch;
  private boolean m_FolderSearch;
  private boolean m_LibrarySearch;
  /**
   * Two extra options for the folder search, listing libraries among the folders and keeping
   * folder shortcuts; both start false.
   */
  private boolean m_IncludeLibrariesInFolderSearchList;
  private boolean m_IncludeFolderShortcuts;
  /**
   * GUID of a folder for the search; null by default.
   */
  private String m_FolderConstraintGUID;
  /**
   * One result list per kind, each null until its setter is called, so revisions, folders and
   * libraries are kept apart rather than merged into one list.
   */
  private UnmodifiableArrayList<Revision> m_Revisions;
  private UnmodifiableArrayList<Folder> m_Folders;
  private UnmodifiableArrayList<Library> m_Libraries;

  public boolean isRevisionSearch()
  {
    return m_RevisionSearch;
  }

  public void setRevisionSearch(boolean value)
  {
    m_RevisionSearch = value;
  }

  public boolean isFolderSearch()
  {
    return m_FolderSearch;
  }

  public void setFolderSearch(boolean value)
  {
    m_FolderSearch = value;
  }

  public boolean isLibrarySearch()
  {
    return m_LibrarySearch;
  }

  public void setLibrarySearch(boolean value)
  {
    m_LibrarySearch = value;
  }

  public boolean isIncludeLibrariesInFolderSearchList()
  {
    return m_IncludeLibrariesInFolderSearchList;
  }

  public void setIncludeLibrariesInFolderSearchList(boolean value)
  {
    m_IncludeLibrariesInFolderSearchList = value;
  }

  public boolean isIncludeFolderShortcuts()
  {
    return m_IncludeFolderShortcuts;
  }

  public void setIncludeFolderShortcuts(boolean value)
  {
    m_IncludeFolderShortcuts = value;
  }

  public String getFolderConstraintGUID()
  {
    return m_FolderConstraintGUID;
  }

  public void setFolderConstraintGUID(String value)
  {
    m_FolderConstraintGUID = value;
  }

  public UnmodifiableArrayList<Revision> getRevisions()
  {
    return m_Revisions;
  }

  public void setRevisions(UnmodifiableArrayList<Revision> value)
  {
    m_Revisions = value;
  }

  public UnmodifiableArrayList<Folder> getFolders()
  {
    return m_Folders;
  }

  public void setFolders(UnmodifiableArrayList<Folder> value)
  {
    m_Folders = value;
  }

  public UnmodifiableArrayList<Library> getLibraries()
  {
    return m_Libraries;
  }

  public void setLibraries(UnmodifiableArrayList<Library> value)
  {
    m_Libraries = value;
  }

  /**
   * Both sort hooks answer null, so this query names no sort field or direction.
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
    // Delegates to the InstantSearchResultManager singleton; the switches, the folder GUID and
    // AbstractQuery's settings all travel on this object.
    InstantSearchResultManager.getInstance().query(this);
  }


}
