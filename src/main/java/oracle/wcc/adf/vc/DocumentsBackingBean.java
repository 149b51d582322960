/*
 * Holds eight maps, each from a view-scoped bean to the component of one kind that this bean
 * bound; getCurrentInstance finds the request's instance through the expression language, and
 * callers put and read entries directly in the maps the getters return.
 */
package oracle.wcc.adf.vc;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The components of the documents listing bound for one request (bean wccDocumentsBackingBean, request scope): the
 * view-scoped beans are serializable and keep no components, so each is kept here under the bean
 * instance that bound it.
 */
public class DocumentsBackingBean
{
  /**
   * Keys are matched by the beans' equals and hashCode, so when a bean class keeps Object's
   * versions, each bean instance has its own entry.
   */
  private final Map<Object, UIComponent> m_InlineFrames = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_LhsFolderTrees = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_ListingBreadcrumbs = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_ListingTitles = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_NoDcsMsgBoxes = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_PsFrames = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_RuiFolderTrees = new HashMap<Object, UIComponent>();
  private final Map<Object, UIComponent> m_ToolBars = new HashMap<Object, UIComponent>();

  /**
   * The bean has request scope, so resolving the expression yields one instance per request, and
   * each request starts with all eight maps empty.
   */
  public static DocumentsBackingBean getCurrentInstance()
  {
    return (DocumentsBackingBean) JsfUtils.resolveExpression("#{wccDocumentsBackingBean}");
  }

  /**
   * The map itself is returned, not a copy, so a put through it is seen by every later reader in
   * the same request.
   */
  public Map<Object, UIComponent> getInlineFrames()
  {
    return m_InlineFrames;
  }

  public Map<Object, UIComponent> getLhsFolderTrees()
  {
    return m_LhsFolderTrees;
  }

  public Map<Object, UIComponent> getListingBreadcrumbs()
  {
    return m_ListingBreadcrumbs;
  }

  public Map<Object, UIComponent> getListingTitles()
  {
    return m_ListingTitles;
  }

  public Map<Object, UIComponent> getNoDcsMsgBoxes()
  {
    return m_NoDcsMsgBoxes;
  }

  public Map<Object, UIComponent> getPsFrames()
  {
    return m_PsFrames;
  }

  public Map<Object, UIComponent> getRuiFolderTrees()
  {
    return m_RuiFolderTrees;
  }

  public Map<Object, UIComponent> getToolBars()
  {
    return m_ToolBars;
  }
}
