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
}
