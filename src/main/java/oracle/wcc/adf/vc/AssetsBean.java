package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.wcc.adf.model.AssetBasketItem;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The rendition clipboard's listing (bean wccAssetsBean, view scope): the assets the search bar's
 * asset query found.
 */
public class AssetsBean implements Serializable
{
  private final List<AssetBasketItem> m_Assets = new ArrayList<AssetBasketItem>();

  public static AssetsBean getCurrentInstance()
  {
    return (AssetsBean) JsfUtils.resolveExpression("#{wccAssetsBean}");
  }

  /** Lists the assets of the asset query last run. */
  public void updatePageBean()
  {
    m_Assets.clear();
    final List<AssetBasketItem> assets = SearchBean.getCurrentInstance().getSearchBarBean().getAssetQuery().getAssets();
    if (assets != null)
    {
      m_Assets.addAll(assets);
    }
  }

  public List<AssetBasketItem> getAssets()
  {
    return m_Assets;
  }
}
