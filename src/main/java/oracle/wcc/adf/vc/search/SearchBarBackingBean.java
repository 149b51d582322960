package oracle.wcc.adf.vc.search;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The components of the search bar bound for one request (bean wccSearchBarBackingBean, request scope): the
 * view-scoped beans are serializable and keep no components, so each is kept here under the bean
 * instance that bound it.
 */
public class SearchBarBackingBean
{
  private final Map<Object, UIComponent> m_ItSearchTexts = new HashMap<Object, UIComponent>();

  public static SearchBarBackingBean getCurrentInstance()
  {
    return (SearchBarBackingBean) JsfUtils.resolveExpression("#{wccSearchBarBackingBean}");
  }

  public Map<Object, UIComponent> getItSearchTexts()
  {
    return m_ItSearchTexts;
  }
}
