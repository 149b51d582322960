/* Stand-in of the host server core: the loader context install filters run in. */
package zendatra.server;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class IdcExtendedLoader extends ExecutionContextAdaptor
{
  /** The system workspace, opened by the host at start. */
  public static Workspace m_systemWorkspace;

  public Workspace getLoaderWorkspace()
  {
    return m_systemWorkspace;
  }

  public FieldInfo[] createFieldInfo(String[] names, int length)
  {
    FieldInfo[] infos = new FieldInfo[names.length];
    for (int i = 0; i < names.length; i++)
    {
      infos[i] = new FieldInfo(names[i]);
      infos[i].m_index = i;
      infos[i].m_maxLen = length;
    }
    return infos;
  }

  static zendatra.data.Parameters params(String section, String name, String version, String value)
  {
    java.util.Map<String, String> map = new java.util.HashMap<>();
    map.put("dSection", section);
    map.put("dName", name);
    map.put("dVersion", version);
    map.put("dValue", value);
    return new zendatra.data.MapParameters(map);
  }

  /** The value of the Config row of that section and name, and of that version unless null. */
  public String getDBConfigValue(String section, String name, String version) throws DataException
  {
    ResultSet rset = getLoaderWorkspace().createResultSet(version == null ? "QcoreConfig" : "QcoreConfigVersion",
      params(section, name, version, null));
    return rset.first() ? rset.getStringValue(0) : null;
  }

  public void setDBConfigValue(String section, String name, String version, String value)
    throws DataException
  {
    Workspace ws = getLoaderWorkspace();
    ws.execute("DcoreConfig", params(section, name, version, value));
    if (value != null)
    {
      ws.execute("IcoreConfig", params(section, name, version, value));
    }
  }

  public boolean doesDBTableExist(String table) throws DataException
  {
    return zendatra.data.WorkspaceUtils.doesTableExist(getLoaderWorkspace(), table, null);
  }

  /** Creates the table; each column is {name, type (int, date, blob, varchar...), length}. */
  public void createTable(String table, String[][] columns, String[] keys) throws DataException
  {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
    for (int i = 0; i < columns.length; i++)
    {
      String type = columns[i][1].toLowerCase();
      String len = columns[i][2].isEmpty() ? "255" : columns[i][2];
      sql.append(i > 0 ? ", " : "").append(columns[i][0]).append(' ').append(type.equals("int") ? "BIGINT"
        : type.equals("date") ? "TIMESTAMP" : type.equals("blob") ? "BLOB" : type.equals("memo") ? "CLOB"
        : "VARCHAR(" + len + ")");
    }
    if (keys != null && keys.length > 0)
    {
      sql.append(", PRIMARY KEY (").append(String.join(", ", keys)).append(')');
    }
    getLoaderWorkspace().executeSQL(sql.append(')').toString());
  }

  /** The loader works on the server's workspace. */
  public void setLoaderWorkspace(Workspace ws)
  {
    m_systemWorkspace = ws;
  }
}
