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

  /** The query's settings, without its results, as a pin keeps them in JSON. */
  public JsonFolderQuery copyToJson()
  {
    JsonFolderQuery jsonQuery = new JsonFolderQuery();
    jsonQuery.nameSubstringFilter = m_NameSubstringFilter;
    jsonQuery.favoritedFilter = m_FavoritedFilter;
    jsonQuery.followedFilter = m_FollowedFilter;
    jsonQuery.sortFieldName = getSortFieldName();
    jsonQuery.sortDirection = getSortDirectionValue();
    return jsonQuery;
  }

  /** Takes the settings a pin kept and clears the results. */
  public void copyFromJson(JsonFolderQuery jsonQuery)
  {
    if (jsonQuery == null || (jsonQuery.sortFieldName != null && !DocumentQuery.isSafeJsonFieldName(jsonQuery.sortFieldName)))
    {
      throw new IllegalArgumentException("jsonQuery");
    }
    m_NameSubstringFilter = jsonQuery.nameSubstringFilter;
    m_FavoritedFilter = jsonQuery.favoritedFilter;
    m_FollowedFilter = jsonQuery.followedFilter;
    setSortFieldName(jsonQuery.sortFieldName);
    setSortDirectionValue(jsonQuery.sortDirection);
    setFolders(null);
    setFiles(null);
  }

  /** The settings of a folder query as JSON keeps them. */
  public static class JsonFolderQuery implements java.io.Serializable
  {
    private String nameSubstringFilter;
    private boolean favoritedFilter;
    private boolean followedFilter;
    private String sortFieldName;
    private SortDirection sortDirection;
  }
}
