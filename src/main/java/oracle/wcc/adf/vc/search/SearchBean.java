package oracle.wcc.adf.vc.search;

import java.io.Serializable;

import oracle.wcc.adf.vc.DocumentsBean;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The page's search bar (bean wccSearchBean, view scope): made at first use, with the documents
 * listing as the controller its query changes go to.
 */
public class SearchBean implements Serializable
{
  private SearchBarBean m_SearchBarBean;

  public static SearchBean getCurrentInstance()
  {
    return (SearchBean) JsfUtils.resolveExpression("#{wccSearchBean}");
  }

  public SearchBarBean getSearchBarBean()
  {
    if (m_SearchBarBean == null)
    {
      m_SearchBarBean = new SearchBarBean(DocumentsBean.getCurrentInstance(), "#{wccSearchBean.searchBarBean}", false);
    }
    return m_SearchBarBean;
  }
}
