/* Stand-in of the host server core: hands out the editor of the component list. */
package zendatra.server.utils;

public class ComponentListManager
{
  public static ComponentListEditor getEditor()
  {
    ComponentListEditor editor = new ComponentListEditor();
    editor.init(false);
    return editor;
  }

  /** The components' list needs no loading here: the host loaded the components. */
  public static void init()
  {
  }

  /** The features the loaded components declare (of the kind given). */
  public static ComponentFeatures getFeatures(int kind)
  {
    return new ComponentFeatures();
  }

  public static class ComponentFeatures
  {
    public ComponentFeatures m_features = this;

    /** The features of the component when it is loaded (its Feature settings), else null. */
    public java.util.List getComponentFeatures(String component)
    {
      if (!ComponentLocationUtils.m_locations.containsKey(component))
      {
        return null;
      }
      java.util.List list = new java.util.ArrayList();
      for (Object key : zendatra.shared.SharedObjects.getEnvironment().keySet())
      {
        if (key.toString().startsWith("Feature."))
        {
          list.add(key.toString().substring("Feature.".length()));
        }
      }
      return list;
    }
  }
}
