/* A search of the folders service for folders or files: the kind, the query text, the sort and what it found. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public abstract class FldSearchQuery extends AbstractQuery
{
  /**
   * Query text in the server's syntax; FolderShortcutQuery and DocumentShortcutQuery build it in
   * validate from their target or document name.
   */
  private String m_QueryTextFilter;
  /**
   * Sorting defaults to newest first, fLastModifiedDate DESCENDING, until the setters change it.
   */
  private String m_SortFieldName = "fLastModifiedDate";
  private SortDirection m_SortDirectionValue = SortDirection.DESCENDING;
  /**
   * Results are kept in two lists; DocumentShortcutQuery, a FILES search, reads its shortcuts from
   * m_Files.
   */
  private UnmodifiableArrayList<Folder> m_Folders;
  private UnmodifiableArrayList<Link> m_Files;

  public String getQueryTextFilter()
  {
    return m_QueryTextFilter;
  }

  public void setQueryTextFilter(String value)
  {
    m_QueryTextFilter = value;
  }

  public String getSortFieldName()
  {
    return m_SortFieldName;
  }

  public void setSortFieldName(String value)
  {
    m_SortFieldName = value;
  }

  public SortDirection getSortDirectionValue()
  {
    return m_SortDirectionValue;
  }

  public void setSortDirectionValue(SortDirection value)
  {
    m_SortDirectionValue = value;
  }

  public UnmodifiableArrayList<Folder> getFolders()
  {
    return m_Folders;
  }

  public void setFolders(UnmodifiableArrayList<Folder> value)
  {
    m_Folders = value;
  }

  public UnmodifiableArrayList<Link> getFiles()
  {
    return m_Files;
  }

  public void setFiles(UnmodifiableArrayList<Link> value)
  {
    m_Files = value;
  }

  /**
   * These fill the abstract sort hooks of AbstractQuery from the two fields, narrowing the field
   * to String; a null set through the setters is returned as is.
   */
  @Override
  protected String getSortField()
  {
    return m_SortFieldName;
  }

  @Override
  protected SortDirection getSortDirection()
  {
    return m_SortDirectionValue;
  }

  /** What the search finds. */
  public enum Type
  {
    FOLDERS,
    FILES
  }

  /**
   * Each subclass fixes its kind: FolderQuery and FolderShortcutQuery answer FOLDERS, and
   * DocumentShortcutQuery answers FILES.
   */
  public abstract Type getType();

}
