/*
 * Holds request-scoped maps with no logic of their own. Each of nine maps stores, for one kind of
 * page bar or view, the component bound by a view-scoped bean, keyed by that bean instance. The
 * class is not serializable, and the maps start empty with each new instance.
 */
package oracle.wcc.adf.vc;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The components of the main page bound for one request (bean wccMainBackingBean, request scope): the
 * view-scoped beans are serializable and keep no components, so each is kept here under the bean
 * instance that bound it.
 */
public class MainBackingBean
{
  /**
   * Keys are bean instances, so lookups go by their equals and hashCode. Two beans that compare
   * equal would share one entry, and a second put replaces the first component.
   */
  private final Map<Object, UIComponent> m_AccPinningBars = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_BrandingBars = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_PglMainViews = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_PinningBars = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_TabBars = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_UserMenuBars = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_UserToolbars = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_WccListViewRowCsses = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_WccThumbnailViewBorderCsses = new HashMap<Object, UIComponent>();

  /**
   * This resolves the bean by its EL name on every call and keeps no static reference.
   */
  public static MainBackingBean getCurrentInstance()
  {
    return (MainBackingBean) JsfUtils.resolveExpression("#{wccMainBackingBean}");
  }

  /**
   * Each getter hands out the live map, not a copy, so callers put and read components in it
   * directly.
   */
  public Map<Object, UIComponent> getAccPinningBars()
  {
    return m_AccPinningBars;
  }

  public Map<Object, UIComponent> getBrandingBars()
  {
    return m_BrandingBars;
  }

  public Map<Object, UIComponent> getPglMainViews()
  {
    return m_PglMainViews;
  }

  public Map<Object, UIComponent> getPinningBars()
  {
    return m_PinningBars;
  }

  public Map<Object, UIComponent> getTabBars()
  {
    return m_TabBars;
  }

  public Map<Object, UIComponent> getUserMenuBars()
  {
    return m_UserMenuBars;
  }

  public Map<Object, UIComponent> getUserToolbars()
  {
    return m_UserToolbars;
  }

  public Map<Object, UIComponent> getWccListViewRowCsses()
  {
    return m_WccListViewRowCsses;
  }

  public Map<Object, UIComponent> getWccThumbnailViewBorderCsses()
  {
    return m_WccThumbnailViewBorderCsses;
  }
}
