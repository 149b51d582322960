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
      m_SearchBarBean = new SearchBarBean(new DocumentsController(), "#{wccSearchBean.searchBarBean}", false);
    }
    return m_SearchBarBean;
  }

  /**
   * Hands a changed query on to the page's documents listing, found when the query changes: the
   * listing itself makes its query through this search bar as it is made.
   */
  private static class DocumentsController implements SearchBarBean.Controller
  {
    public void handleQueryChanged(SearchBarBean searchBarBean, javax.faces.component.UIComponent searchBarComponent)
    {
      DocumentsBean.getCurrentInstance().handleQueryChanged(searchBarBean, searchBarComponent);
    }
  }
}
