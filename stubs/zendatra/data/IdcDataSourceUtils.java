/* Stand-in of the host server core: writes through the data sources; DocMetaData is the DocMeta row of a revision. */
package zendatra.data;

import zendatra.common.ExecutionContext;

public class IdcDataSourceUtils
{
  public static void deleteData(Workspace ws, String dataSource, DataBinder binder, ExecutionContext cxt)
    throws DataException
  {
    if (!dataSource.equals("DocMetaData"))
    {
      throw new DataException("!csDataSourceUnknown," + dataSource);
    }
    ws.execute("DdocMeta", binder);
  }

  /** The registered data sources: name to tables, select lists, relations, filters. */
  static java.util.Map<String, String[][]> m_dataSources = new java.util.HashMap<>();
  /** The query names registered on each data source, with their kind (1 select, 2 insert, 4 update, 8 delete). */
  static java.util.Map<String, Integer> m_ddNames = new java.util.LinkedHashMap<>();
  static java.util.Map<String, String> m_ddSources = new java.util.HashMap<>();
  /** The dependent queries of each data source (tables, select lists, relations, filters) and their conditions. */
  static java.util.Map<String, java.util.List<String[][]>> m_dependents = new java.util.HashMap<>();
  static java.util.Map<String, java.util.Properties> m_conditions = new java.util.HashMap<>();

  /** Registers the data source over the tables (the first one driving, the others joined by their relations). */
  public static void registerOrRefresh(Workspace ws, String name, String[] tables, String[] selects,
    String[] relations, String[] filters, String[] fieldMap)
  {
    m_dataSources.put(name, new String[][] {tables, selects, relations, filters, fieldMap});
  }

  /**
   * Registers the named query of the data source: a select of its joined tables with its filters,
   * or an insert, update or delete (by dID) of its driving table.
   */
  public static void registerQueryWithDDName(Workspace ws, String queryName, String dataSource, int type)
    throws DataException
  {
    String[][] ds = m_dataSources.get(dataSource);
    if (ds == null)
    {
      throw new DataException("!csDataSourceUnknown," + dataSource);
    }
    m_ddNames.put(queryName, type);
    m_ddSources.put(queryName, dataSource);
    String table = ds[0][0];
    StringBuilder sql = new StringBuilder();
    StringBuilder params = new StringBuilder();
    if (type == 1)
    {
      sql.append("SELECT ").append(ds[1] == null ? table + ".*" : String.join(", ", ds[1])).append(" FROM ").append(table);
      for (int i = 1; i < ds[0].length; i++)
      {
        sql.append(" LEFT JOIN ").append(ds[0][i]).append(" ON ").append(ds[2][i]);
      }
      for (int i = 0; ds[3] != null && i < ds[3].length; i++)
      {
        sql.append(i == 0 ? " WHERE " : " AND ").append(ds[3][i]);
        String column = ds[3][i].replaceAll(".*?([A-Za-z0-9_]+)\\s*=\\s*\\?.*", "$1");
        params.append(params.length() > 0 ? "\n" : "").append(column).append(column.equals("dID") ? " int" : "");
      }
    }
    else
    {
      java.util.List<String> columns = new java.util.ArrayList<>();
      for (FieldInfo fi : ws.getColumnList(table))
      {
        if (!fi.m_name.equalsIgnoreCase("dID"))
        {
          columns.add(fi.m_name);
        }
      }
      if (type == 2)
      {
        sql.append("INSERT INTO ").append(table).append(" (dID");
        params.append("dID int");
        for (String c : columns)
        {
          sql.append(", ").append(c);
          params.append("\n").append(c);
        }
        sql.append(") VALUES (?").append(", ?".repeat(columns.size())).append(")");
      }
      else if (type == 4)
      {
        sql.append("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.size(); i++)
        {
          sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
          params.append(columns.get(i)).append("\n");
        }
        sql.append(" WHERE dID = ?");
        params.append("dID int");
      }
      else
      {
        sql.append("DELETE FROM ").append(table).append(" WHERE dID = ?");
        params.append("dID int");
      }
    }
    DataResultSet defs = new DataResultSet(new String[] {"name", "queryStr", "parameters"});
    java.util.Vector row = new java.util.Vector(java.util.List.of(queryName, sql.toString(), params.toString()));
    defs.addRow(row);
    ws.addQueryDefs(defs);
  }

  /** The request values that decide which dependent queries of the data source run. */
  public static void addDependentQueryConditions(String dataSource, java.util.Properties conditions)
  {
    m_conditions.put(dataSource, (java.util.Properties) conditions.clone());
  }

  /** Adds dependent queries to the data source: one a table, with its select list, relation and filter. */
  public static void addDependentQueries(String dataSource, String[] names, Workspace ws, String[] tables,
    String[] selects, String[] relations, String[] filters, String[] fieldMap, int type)
  {
    m_dependents.computeIfAbsent(dataSource, k -> new java.util.ArrayList<>())
      .add(new String[][] {tables, selects, relations, filters, fieldMap, {String.valueOf(type)}});
  }

  /** Registers every query named on a data source again, e.g. once the tables changed. */
  public static void refreshQueries(Workspace ws) throws DataException
  {
    for (java.util.Map.Entry<String, Integer> e : new java.util.ArrayList<>(m_ddNames.entrySet()))
    {
      registerQueryWithDDName(ws, e.getKey(), m_ddSources.get(e.getKey()), e.getValue());
    }
  }
}
