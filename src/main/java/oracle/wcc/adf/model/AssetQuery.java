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


}
