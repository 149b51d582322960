/*
 * Stand-in of the host server core: the request and response data of a service, local values
 * and named result sets, with the environment behind them.
 */
package zendatra.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DataBinder implements Parameters
{
  public Properties m_localData = new Properties();
  public Map m_resultSets = new LinkedHashMap();
  protected Map m_optionLists = new LinkedHashMap();
  protected Properties m_environment = new Properties();

  public DataBinder()
  {
  }

  public DataBinder(Properties environment)
  {
    m_environment = environment;
  }

  public String getLocal(String key)
  {
    return m_localData.getProperty(key);
  }

  public void putLocal(String key, String value)
  {
    m_localData.put(key, value);
  }

  public Object removeLocal(String key)
  {
    return m_localData.remove(key);
  }

  public Properties getLocalData()
  {
    return m_localData;
  }

  public void setLocalData(Properties props)
  {
    m_localData = props;
  }

  /** A local value, else the value in the current row of a result set, else the environment. */
  public String getAllowMissing(String key)
  {
    String value = m_localData.getProperty(key);
    if (value != null)
    {
      return value;
    }
    for (Object rs : m_resultSets.values())
    {
      ResultSet rset = (ResultSet) rs;
      FieldInfo fi = new FieldInfo();
      if (rset.isRowPresent() && rset.getFieldInfo(key, fi))
      {
        return rset.getStringValue(fi.m_index);
      }
    }
    return m_environment.getProperty(key);
  }

  public String get(String key) throws DataException
  {
    String value = getAllowMissing(key);
    if (value == null)
    {
      throw new DataException("!csUnableToFindValue," + key);
    }
    return value;
  }

  public String getActiveValue(String key) throws DataException
  {
    return get(key);
  }

  public ResultSet addResultSet(String name, ResultSet rset)
  {
    return (ResultSet) m_resultSets.put(name, rset);
  }

  public ResultSet getResultSet(String name)
  {
    return (ResultSet) m_resultSets.get(name);
  }

  public ResultSet removeResultSet(String name)
  {
    return (ResultSet) m_resultSets.remove(name);
  }

  public Map getResultSets()
  {
    return m_resultSets;
  }

  public void setResultSets(Map resultSets)
  {
    m_resultSets = resultSets;
  }

  public void mergeResultSets(DataBinder binder)
  {
    m_resultSets.putAll(binder.m_resultSets);
  }

  public void merge(DataBinder binder)
  {
    m_localData.putAll(binder.m_localData);
    mergeResultSets(binder);
  }

  public Vector getOptionList(String name)
  {
    return (Vector) m_optionLists.get(name);
  }

  public void addOptionList(String name, Vector list)
  {
    m_optionLists.put(name, list);
  }

  public Properties getEnvironment()
  {
    return m_environment;
  }

  public void setEnvironment(Properties env)
  {
    m_environment = env;
  }

  public String getEnvironmentValue(String key)
  {
    return m_environment.getProperty(key);
  }

  public void setEnvironmentValue(String key, String value)
  {
    m_environment.put(key, value);
  }
}
