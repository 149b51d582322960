/* Stand-in of the host server core: an execution context that keeps its objects in a map. */
package zendatra.common;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextAdaptor implements ExecutionContext
{
  protected Map<String, Object> m_cachedData = new HashMap<>();
  protected Object m_controllingObject;
  protected Object m_returnValue;
  protected ExecutionContext m_parentContext;

  public Object getCachedObject(String id)
  {
    Object obj = m_cachedData.get(id);
    if (obj == null && m_parentContext != null)
    {
      obj = m_parentContext.getCachedObject(id);
    }
    return obj;
  }

  public void setCachedObject(String id, Object obj)
  {
    if (obj == null)
    {
      m_cachedData.remove(id);
    }
    else
    {
      m_cachedData.put(id, obj);
    }
  }

  public Object getControllingObject()
  {
    return (m_controllingObject == null) ? this : m_controllingObject;
  }

  public void setControllingObject(Object obj)
  {
    m_controllingObject = obj;
  }

  public void setParentContext(ExecutionContext parent)
  {
    m_parentContext = parent;
  }

  public Object getReturnValue()
  {
    return m_returnValue;
  }

  public void setReturnValue(Object value)
  {
    m_returnValue = value;
  }

  /** The date format of this context, when it has its own. */
  public IdcDateFormat m_dateFormat;
}
