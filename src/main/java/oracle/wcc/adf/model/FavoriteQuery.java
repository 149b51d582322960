/* A query of the user's favorite folders and documents whose names hold a text. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class FavoriteQuery extends AbstractQuery
{
  private String m_NameSubstringFilter;
  private UnmodifiableArrayList<AbstractItem> m_Favorites;

  public String getNameSubstringFilter()
  {
    return m_NameSubstringFilter;
  }

  public void setNameSubstringFilter(String value)
  {
    m_NameSubstringFilter = value;
  }

  /** The favorites found; the search runs when it has not yet. */
  public UnmodifiableArrayList<AbstractItem> getFavorites()
  {
    if (m_Favorites == null)
    {
      executeQuery();
    }
    return m_Favorites;
  }

  public void setFavorites(UnmodifiableArrayList<AbstractItem> value)
  {
    m_Favorites = value;
  }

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
    FavoriteManager.getInstance().query(this);
  }

  /** The query's settings, without its results, as a pin keeps them in JSON. */
  public JsonFavoriteQuery copyToJson()
  {
    JsonFavoriteQuery jsonQuery = new JsonFavoriteQuery();
    jsonQuery.nameSubstringFilter = m_NameSubstringFilter;
    return jsonQuery;
  }

  /** Takes the settings a pin kept and clears the results. */
  public void copyFromJson(JsonFavoriteQuery jsonQuery)
  {
    if (jsonQuery == null)
    {
      throw new IllegalArgumentException("jsonQuery");
    }
    m_NameSubstringFilter = jsonQuery.nameSubstringFilter;
    m_Favorites = null;
  }

  /** The settings of a favorites query as JSON keeps them. */
  public static class JsonFavoriteQuery implements java.io.Serializable
  {
    private String nameSubstringFilter;
  }
}
