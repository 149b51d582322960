/* Stand-in of the remote client library of the content server: the data of a request or response: local values, result sets and files. */
package oracle.stellent.ridc.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataBinder
{
  protected DataObject m_localData = new DataObject();
  protected Map<String, DataResultSet> m_resultSets = new LinkedHashMap<>();
  protected Map<String, TransferFile> m_files = new LinkedHashMap<>();

  public String getLocal(String name)
  {
    return m_localData.get(name);
  }

  public void putLocal(String name, String value)
  {
    m_localData.put(name, value);
  }

  public DataObject getLocalData()
  {
    return m_localData;
  }

  public DataResultSet getResultSet(String name)
  {
    return m_resultSets.get(name);
  }

  public void addResultSet(String name, DataResultSet rset)
  {
    m_resultSets.put(name, rset);
  }

  public Set<String> getResultSetNames()
  {
    return m_resultSets.keySet();
  }

  public void addFile(String name, TransferFile file)
  {
    m_files.put(name, file);
  }

  public void addFile(String name, java.io.File file) throws java.io.IOException
  {
    addFile(name, new TransferFile(file));
  }

  public Map<String, TransferFile> getFiles()
  {
    return m_files;
  }

  /** The binder in the server's text form. */
  public String toString()
  {
    StringBuilder out = new StringBuilder("@Properties LocalData\n");
    for (Map.Entry<String, String> e : m_localData.entrySet())
    {
      out.append(e.getKey()).append('=').append(escape(e.getValue())).append('\n');
    }
    out.append("@end\n");
    for (Map.Entry<String, DataResultSet> e : m_resultSets.entrySet())
    {
      DataResultSet rset = e.getValue();
      out.append("@ResultSet ").append(e.getKey()).append('\n').append(rset.getFieldNames().size()).append('\n');
      for (String field : rset.getFieldNames())
      {
        out.append(field).append('\n');
      }
      for (DataObject row : rset.getRows())
      {
        for (String field : rset.getFieldNames())
        {
          out.append(escape(row.get(field))).append('\n');
        }
      }
      out.append("@end\n");
    }
    return out.toString();
  }

  static String escape(String value)
  {
    return (value == null) ? "" : value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
  }
}
