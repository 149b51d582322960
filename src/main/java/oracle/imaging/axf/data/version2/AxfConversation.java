/*
 * A conversation between a calling application's user and the framework: its solution, user, the
 * parameter sets its commands made and any items its pages keep (task context, task id, ...).
 */
package oracle.imaging.axf.data.version2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AxfConversation implements Serializable
{
  private final String cid;
  private final String solutionNamespace;
  private String username;
  private final Map<String, ParameterSet> parameterSets = new ConcurrentHashMap<String, ParameterSet>();
  private final HashMap<String, Object> items = new HashMap<String, Object>();

  public AxfConversation(String cid, String solutionNamespace)
  {
    this.cid = cid;
    this.solutionNamespace = solutionNamespace;
  }

  public String getCid()
  {
    return cid;
  }

  public String getSolutionNamespace()
  {
    return solutionNamespace;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public void setParameterSet(ParameterSet parameterSet)
  {
    parameterSets.put(parameterSet.getParametersetId(), parameterSet);
  }

  public ParameterSet getParameterSet(String pid)
  {
    return parameterSets.get(pid);
  }

  public Object getConversationItem(String key)
  {
    synchronized (items)
    {
      return items.get(key);
    }
  }

  public void setConversationItem(String key, Object value)
  {
    synchronized (items)
    {
      items.put(key, value);
    }
  }
}
