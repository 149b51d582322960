/* A query of the user's asset basket. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class AssetQuery extends AbstractQuery
{
  private UnmodifiableArrayList<AssetBasketItem> m_Assets;

  public UnmodifiableArrayList<AssetBasketItem> getAssets()
  {
    return m_Assets;
  }

  public void setAssets(UnmodifiableArrayList<AssetBasketItem> value)
  {
    m_Assets = value;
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
    AssetBasketManager.getInstance().query(this);
  }

  /** The query's settings as a pin keeps them in JSON: the basket query has none of its own. */
  public JsonAssetQuery copyToJson()
  {
    return new JsonAssetQuery();
  }

  /** Clears the results, so the basket is read again. */
  public void copyFromJson(JsonAssetQuery jsonQuery)
  {
    if (jsonQuery == null)
    {
      throw new IllegalArgumentException("jsonQuery");
    }
    m_Assets = null;
  }

  /** The settings of an asset query as JSON keeps them. */
  public static class JsonAssetQuery implements java.io.Serializable
  {
  }
}
