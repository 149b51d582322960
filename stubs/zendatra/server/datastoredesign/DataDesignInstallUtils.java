/* Stand-in of the host server core: names the indexes it creates. */
package zendatra.server.datastoredesign;

import zendatra.data.Workspace;

public class DataDesignInstallUtils
{
  /** The index name, cut to the 30 characters every database takes. */
  public static String generateShortIndexName(Workspace ws, String dbType, String name)
  {
    return (name.length() <= 30) ? name : name.substring(0, 30);
  }

  /** The version of the component recorded in the workspace's ComponentDBInstallComponent rows, else null. */
  public static String getComponentVersion(Workspace ws, String component, DataDesignConfigInfo info)
    throws zendatra.data.DataException
  {
    String[] tables = ws.getTableList();
    if (!java.util.Arrays.asList(tables).stream().anyMatch(t -> t.equalsIgnoreCase(info.m_table)))
    {
      return null;
    }
    zendatra.data.ResultSet rset = ws.createResultSetSQL("SELECT * FROM " + info.m_table);
    for (boolean more = rset.first(); more; more = rset.next())
    {
      if (component.equalsIgnoreCase(rset.getStringValue(0)))
      {
        return rset.getStringValue(1);
      }
    }
    return null;
  }

  /** Whether the field version is newer than the installed one (dotted numbers). */
  public static boolean compareComponentVersion(String installed, String field)
  {
    String[] a = (installed == null ? "0" : installed).split("\\.");
    String[] b = (field == null ? "0" : field).split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      long x = (i < a.length) ? zendatra.common.NumberUtils.parseLong(a[i], 0) : 0;
      long y = (i < b.length) ? zendatra.common.NumberUtils.parseLong(b[i], 0) : 0;
      if (x != y)
      {
        return y > x;
      }
    }
    return false;
  }

  /**
   * Whether the version is newer than the one recorded for the key (none recorded counts as
   * older); a newer one is kept in the config info, for updateConfigTable.
   */
  public static boolean isNewVersion(Workspace ws, String version, String key, DataDesignConfigInfo info)
    throws zendatra.data.DataException
  {
    String installed = getComponentVersion(ws, key, info);
    if (installed != null && !compareComponentVersion(installed, version))
    {
      return false;
    }
    info.m_configTableValues.put(key, key + "=" + version);
    return true;
  }

  /** Records each "key=version" in the ComponentDBInstallComponent table, made when missing. */
  public static void updateConfigTable(Workspace ws, java.util.List<String> values) throws zendatra.data.DataException
  {
    String table = "ComponentDBInstallComponent";
    if (!java.util.Arrays.asList(ws.getTableList()).stream().anyMatch(t -> t.equalsIgnoreCase(table)))
    {
      zendatra.data.FieldInfo name = new zendatra.data.FieldInfo("dComponentName");
      name.m_maxLen = 255;
      zendatra.data.FieldInfo version = new zendatra.data.FieldInfo("dVersion");
      version.m_maxLen = 50;
      ws.createTable(table, new zendatra.data.FieldInfo[] {name, version}, new String[] {"dComponentName"});
    }
    zendatra.data.DataResultSet defs = new zendatra.data.DataResultSet(new String[] {"name", "queryStr", "parameters"});
    defs.addRow(new java.util.Vector(java.util.List.of("DcomponentDBInstallVersion",
      "DELETE FROM " + table + " WHERE dComponentName = ?", "dComponentName")));
    defs.addRow(new java.util.Vector(java.util.List.of("IcomponentDBInstallVersion",
      "INSERT INTO " + table + " (dComponentName, dVersion) VALUES (?, ?)", "dComponentName,dVersion")));
    ws.addQueryDefs(defs);
    for (String value : values)
    {
      int eq = value.lastIndexOf('=');
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      binder.putLocal("dComponentName", value.substring(0, eq));
      binder.putLocal("dVersion", value.substring(eq + 1));
      ws.execute("DcomponentDBInstallVersion", binder);
      ws.execute("IcomponentDBInstallVersion", binder);
    }
  }

  /** An install step's check flag: empty always holds, else the setting of that name ("!" before it negates). */
  public static boolean evaluateCheckFlag(String flag)
  {
    if (flag == null || flag.trim().length() == 0)
    {
      return true;
    }
    flag = flag.trim();
    boolean negate = flag.startsWith("!");
    boolean value = zendatra.shared.SharedObjects.getEnvValueAsBoolean(negate ? flag.substring(1) : flag, false);
    return negate != value;
  }
}
