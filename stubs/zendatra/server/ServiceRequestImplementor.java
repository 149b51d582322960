/*
 * Stand-in of the host server core: a request's saved binders. pushBinder saves a copy of the
 * service's binder; popBinder puts the copy back, keeping the current values and result sets the
 * binder preservation names.
 */
package zendatra.server;

import java.util.LinkedList;
import zendatra.data.DataBinder;

public class ServiceRequestImplementor
{
  protected LinkedList<DataBinder> m_savedBinders = new LinkedList<>();
  protected BinderPreservation m_binderPreservation = new BinderPreservation();

  public BinderPreservation getBinderPreservation()
  {
    return m_binderPreservation;
  }

  public void setBinderPreservation(BinderPreservation preservation)
  {
    m_binderPreservation = preservation;
  }

  public void pushBinder(Service service)
  {
    DataBinder current = service.getBinder();
    DataBinder copy = new DataBinder();
    copy.setLocalData((java.util.Properties) current.getLocalData().clone());
    copy.m_resultSets.putAll(current.m_resultSets);
    m_savedBinders.push(copy);
  }

  /** Restores the saved binder's values (removing the copy when asked), the preserved ones kept from the current binder. */
  public void popBinder(Service service, boolean remove) throws zendatra.common.ServiceException
  {
    if (m_savedBinders.isEmpty())
    {
      throw new zendatra.common.ServiceException("!csNoBinderSaved");
    }
    DataBinder saved = remove ? m_savedBinders.pop() : m_savedBinders.peek();
    DataBinder current = service.getBinder();
    java.util.Properties locals = (java.util.Properties) saved.getLocalData().clone();
    java.util.Map rsets = new java.util.LinkedHashMap(saved.m_resultSets);
    BinderPreservation bp = m_binderPreservation;
    for (String name : current.getLocalData().stringPropertyNames())
    {
      if (bp.getPreserves().contains(name) || bp.getPreserveLocals().contains(name))
      {
        locals.put(name, current.getLocal(name));
      }
    }
    for (Object name : current.m_resultSets.keySet())
    {
      if (bp.getPreserves().contains(name) || (bp.getPreserveResultSets() != null && bp.getPreserveResultSets().contains(name)))
      {
        rsets.put(name, current.m_resultSets.get(name));
      }
    }
    current.setLocalData(locals);
    current.m_resultSets.clear();
    current.m_resultSets.putAll(rsets);
    m_binderPreservation = new BinderPreservation();
  }
}
