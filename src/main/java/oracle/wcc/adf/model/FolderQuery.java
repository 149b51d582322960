/* A search of the folders whose names hold a text, the user's favorites or followed ones. */
package oracle.wcc.adf.model;

public class FolderQuery extends FldSearchQuery
{
  private String m_NameSubstringFilter;
  private boolean m_FavoritedFilter;
  private boolean m_FollowedFilter;

  public String getNameSubstringFilter()
  {
    return m_NameSubstringFilter;
  }

  public void setNameSubstringFilter(String value)
  {
    m_NameSubstringFilter = value;
  }

  public boolean isFavoritedFilter()
  {
    return m_FavoritedFilter;
  }

  public void setFavoritedFilter(boolean value)
  {
    m_FavoritedFilter = value;
  }

  public boolean isFollowedFilter()
  {
    return m_FollowedFilter;
  }

  public void setFollowedFilter(boolean value)
  {
    m_FollowedFilter = value;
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

}
