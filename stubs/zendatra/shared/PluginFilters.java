/*
 * Stand-in of the host server core: the filters the components register, by event, fired in their
 * load order. Each filter sees its registered parameter as the cached object "filterParameter".
 */
package zendatra.shared;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class PluginFilters
{
  public static final int CONTINUE = FilterImplementor.CONTINUE;
  public static final int FINISH = FilterImplementor.FINISH;
  public static final int ABORT = FilterImplementor.ABORT;

  public static class Entry
  {
    public String m_event;
    public String m_className;
    public String m_parameter;
    public int m_order;
  }

  protected static Map<String, List<Entry>> m_filters = new LinkedHashMap<>();

  public static void clear()
  {
    m_filters.clear();
  }

  public static void register(String event, String className, String parameter, int order)
  {
    Entry e = new Entry();
    e.m_event = event;
    e.m_className = className;
    e.m_parameter = parameter;
    e.m_order = order;
    List<Entry> list = m_filters.computeIfAbsent(event, k -> new ArrayList<>());
    list.add(e);
    list.sort(Comparator.comparingInt(x -> x.m_order));
  }

  public static List<Entry> getFilters(String event)
  {
    return m_filters.getOrDefault(event, new ArrayList<>());
  }

  public static boolean hasFilter(String event)
  {
    return m_filters.containsKey(event);
  }

  /** Runs the event's filters in order until one returns FINISH or ABORT, and returns that code. */
  public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    for (Entry e : getFilters(event))
    {
      FilterImplementor filter = (FilterImplementor) ComponentClassFactory.createClassInstance(
        e.m_className, e.m_className, "!csFilterLoadError," + e.m_className);
      if (filter instanceof ConditionalFilterImplementor
        && !((ConditionalFilterImplementor) filter).isActionMonitored(binder.getLocal("IdcService")))
      {
        continue;
      }
      Object prior = cxt.getCachedObject("filterParameter");
      cxt.setCachedObject("filterParameter", e.m_parameter);
      int ret;
      try
      {
        ret = filter.doFilter(ws, binder, cxt);
      }
      finally
      {
        cxt.setCachedObject("filterParameter", prior);
      }
      if (ret != CONTINUE)
      {
        return ret;
      }
    }
    return CONTINUE;
  }

  /** Registers each filter of the list (PluginFilterData) on its event. */
  public static void registerFilters(java.util.Vector list)
  {
    for (Object o : list)
    {
      PluginFilterData data = (PluginFilterData) o;
      register(data.m_filterType, data.m_location, data.m_parameter, data.m_order);
    }
  }
}
