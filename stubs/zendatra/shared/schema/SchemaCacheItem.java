/*
 * Stand-in of the host server core: the values of a schema view loaded for one key (its parent
 * value), with the view's definition they were loaded under.
 */
package zendatra.shared.schema;

import java.util.Properties;
import zendatra.data.ResultSet;

public class SchemaCacheItem
{
  public static final String RELATION_KEY_STRING = "relation";
  public static final String PRIMARY_KEY_STRING = "primaryKey";

  protected String m_viewName;
  protected boolean m_isMarkedDirty;
  public Properties m_viewDefinition;
  public ResultSet m_values;

  public SchemaCacheItem(String viewName)
  {
    m_viewName = viewName;
  }

  public String getViewName()
  {
    return m_viewName;
  }

  public boolean isMarkedDirty()
  {
    return m_isMarkedDirty;
  }

  /** Whether the view's definition changed since the values were loaded (none loaded yet: changed). */
  public boolean objectVersionsDirty(SchemaData view, Object arg1, Object arg2)
  {
    return m_viewDefinition == null || !m_viewDefinition.equals(view.m_data);
  }
}
