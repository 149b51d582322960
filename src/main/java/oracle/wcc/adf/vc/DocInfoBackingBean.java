package oracle.wcc.adf.vc;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The components of the document properties page bound for one request (bean
 * wccDocInfoBackingBean, request scope): the view-scoped beans are serializable and keep no
 * components, so each is kept here under the bean instance that bound it.
 */
public class DocInfoBackingBean
{
  private final Map<Object, UIComponent> m_PglRuiDocTabs = new HashMap<Object, UIComponent>();

  public static DocInfoBackingBean getCurrentInstance()
  {
    return (DocInfoBackingBean) JsfUtils.resolveExpression("#{wccDocInfoBackingBean}");
  }

  public Map<Object, UIComponent> getPglRuiDocTabs()
  {
    return m_PglRuiDocTabs;
  }
}
