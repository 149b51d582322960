/* A search of the shortcuts to a folder. */
package oracle.wcc.adf.model;

public class FolderShortcutQuery extends FldSearchQuery
{
  private String m_FTargetGUID;

  public String getFTargetGUID()
  {
    return m_FTargetGUID;
  }

  public void setFTargetGUID(String value)
  {
    m_FTargetGUID = value;
  }

  @Override
  public void executeQuery()
  {
    FolderManager.getInstance().query(this);
  }

  @Override
  public Type getType()
  {
    return Type.FOLDERS;
  }

  /** Refuses a query without a target; the search is of the shortcuts to it. */
  public void validate()
  {
    if (m_FTargetGUID == null)
    {
      throw new IllegalStateException("No fTargetGUID");
    }
    setQueryTextFilter("fTargetGUID <matches> `" + m_FTargetGUID + "`");
  }

}
