/* Stand-in of the host server core: looks up path variables as script values of the binder. */
package zendatra.shared;

import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;

public class PathVariableLookupForScript
{
  protected DataBinder m_binder;
  protected ExecutionContext m_cxt;
  protected DynamicHtmlMerger m_merger;

  public PathVariableLookupForScript(DataBinder binder, ExecutionContext cxt, DynamicHtmlMerger merger)
  {
    m_binder = binder;
    m_cxt = cxt;
    m_merger = merger;
  }

  /** The binder's value of the name; null when it has none. */
  public String lookup(String name)
  {
    return (m_binder == null) ? null : m_binder.getAllowMissing(name);
  }
}
