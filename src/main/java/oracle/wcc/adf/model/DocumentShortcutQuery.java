/* A search of the shortcuts to a document. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class DocumentShortcutQuery extends FldSearchQuery
{
  private String m_DDocName;

  public String getDDocName()
  {
    return m_DDocName;
  }

  public void setDDocName(String value)
  {
    m_DDocName = value;
  }

  @Override
  public void executeQuery()
  {
    FolderManager.getInstance().query(this);
  }

  @Override
  public Type getType()
  {
    return Type.FILES;
  }

  /** The shortcuts found; the search runs when it has not yet. */
  public UnmodifiableArrayList<Link> getShortcuts()
  {
    if (getFiles() == null)
    {
      executeQuery();
    }
    return getFiles();
  }

  /** Refuses a query without a document; the search is of the shortcuts to it. */
  public void validate()
  {
    if (m_DDocName == null)
    {
      throw new IllegalStateException("No dDocName");
    }
    setQueryTextFilter("fFileType <matches> `soft` <AND> dDocName <matches> `" + m_DDocName + "`");
  }

}
