/*
 * Stand-in of the host server core: helpers over workspaces. The server has one database, the
 * system workspace the host opens at start (an embedded H2 database).
 */
package zendatra.data;

import zendatra.server.IdcExtendedLoader;

public class WorkspaceUtils
{
  /**
   * The workspace of that name; every name is the system database here, in the web tier's copy of
   * the core that of its server, which runs as the host's listener.
   */
  public static Workspace getWorkspace(String name)
  {
    return (IdcExtendedLoader.m_systemWorkspace != null) ? IdcExtendedLoader.m_systemWorkspace
      : zendatra.idcwls.IdcIntegrateWrapper.serverWorkspace();
  }

  public static long execute(String query, DataBinder binder) throws DataException
  {
    return getWorkspace("system").execute(query, binder == null ? new DataBinder() : binder);
  }

  public static ResultSet createResultSet(String query, DataBinder binder) throws DataException
  {
    return getWorkspace("system").createResultSet(query, binder == null ? new DataBinder() : binder);
  }

  public static boolean doesTableExist(Workspace ws, String table, String[] columns) throws DataException
  {
    for (String name : ws.getTableList())
    {
      if (name.equalsIgnoreCase(table.trim()))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isDatabaseType(Workspace ws, String type)
  {
    return DatabaseTypes.H2.equals(type);
  }

  public static void addColumn(Workspace ws, String table, FieldInfo[] fields) throws DataException
  {
    ws.alterTable(table, fields, null, null);
  }

  /** The column of the table, or null when the table has none of that name. */
  public static FieldInfo getColumnInfo(String table, String column, Workspace ws) throws DataException
  {
    for (FieldInfo fi : ws.getColumnList(table))
    {
      if (fi.m_name.equalsIgnoreCase(column))
      {
        return fi;
      }
    }
    return null;
  }

  /** The index name cut to the length, its end kept unique by a hash of the whole name. */
  public static String getShortIndexName(String name, int length)
  {
    if (name.length() <= length)
    {
      return name;
    }
    String hash = Integer.toHexString(name.hashCode());
    return name.substring(0, length - hash.length()) + hash;
  }

  /** The names of the table's columns. */
  public static String[] getColumnList(String table, Workspace ws, Object options) throws DataException
  {
    FieldInfo[] fields = ws.getColumnList(table);
    String[] names = new String[fields.length];
    for (int i = 0; i < fields.length; i++)
    {
      names[i] = fields[i].m_name;
    }
    return names;
  }
}
