/* Stand-in of the host server core: the database the services query, by named query or SQL. */
package zendatra.data;

public interface Workspace
{
  ResultSet createResultSet(String query, Parameters args) throws DataException;

  ResultSet createResultSetSQL(String sql) throws DataException;

  long execute(String query, Parameters args) throws DataException;

  long executeSQL(String sql) throws DataException;

  void beginTran() throws DataException;

  void commitTran() throws DataException;

  void rollbackTran();

  String[] getTableList() throws DataException;

  void createTable(String name, FieldInfo[] fields, String[] primaryKeys) throws DataException;

  void releaseConnection();

  FieldInfo[] getColumnList(String table) throws DataException;

  void addBatch(String query, Parameters args) throws DataException;

  int[] executeBatch() throws DataException;

  void getConnectionState(java.util.Map<String, String> state);

  void beginTranEx(int flags) throws DataException;

  void setThreadTimeout(int seconds);

  /** Opens the connection pool of a database provider's workspace; the embedded database has its one connection. */
  default void initConnectionPoolAndConfiguration(int numConnections, int flags, Object config) throws DataException
  {
  }

  default String[] getQueryParameters(String query)
  {
    return new String[0];
  }

  /** The parameters of the named query. */
  default QueryParameterInfo[] getQueryParameterInfos(String query)
  {
    String[] names = getQueryParameters(query);
    QueryParameterInfo[] infos = new QueryParameterInfo[names.length];
    for (int i = 0; i < names.length; i++)
    {
      infos[i] = new QueryParameterInfo(names[i]);
    }
    return infos;
  }

  /** Refuses a query that is not defined. */
  default void checkQuery(String query, Parameters args) throws DataException
  {
    if (!java.util.Arrays.asList(getQueryList()).contains(query))
    {
      throw new DataException("!csQueryNotFound," + query);
    }
  }

  /** The names of the named queries. */
  default String[] getQueryList()
  {
    return new String[0];
  }

  default Object getManagerObject()
  {
    return null;
  }

  default String getProperty(String key)
  {
    return null;
  }

  /** Adds the columns to the table and drops the named ones. */
  default void alterTable(String table, FieldInfo[] add, String[] drop, String[] primaryKeys) throws DataException
  {
    for (int i = 0; add != null && i < add.length; i++)
    {
      FieldInfo fi = add[i];
      String type = (fi.m_type == FieldInfo.INT) ? "INT" : (fi.m_type == FieldInfo.DATE) ? "TIMESTAMP"
        : (fi.m_type == FieldInfo.MEMO) ? "CLOB" : "VARCHAR(" + (fi.m_maxLen > 0 ? fi.m_maxLen : 255) + ")";
      executeSQL("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + fi.m_name + " " + type);
    }
    for (int i = 0; drop != null && i < drop.length; i++)
    {
      executeSQL("ALTER TABLE " + table + " DROP COLUMN IF EXISTS " + drop[i]);
    }
  }

  default DatabaseIndexInfo[] getIndexList(String table) throws DataException
  {
    ResultSet rset = createResultSet("QcoreIndexList", new MapParameters(java.util.Map.of("tableName", table)));
    java.util.List<DatabaseIndexInfo> list = new java.util.ArrayList<>();
    for (boolean more = rset.first(); more; more = rset.next())
    {
      DatabaseIndexInfo info = new DatabaseIndexInfo();
      info.m_name = rset.getStringValue(0);
      ResultSet columns = createResultSet("QcoreIndexColumns",
        new MapParameters(java.util.Map.of("tableName", table, "indexName", info.m_name)));
      for (boolean col = columns.first(); col; col = columns.next())
      {
        info.m_columns.add(columns.getStringValue(0));
      }
      list.add(info);
    }
    return list.toArray(new DatabaseIndexInfo[0]);
  }

  default String[] getPrimaryKeys(String table) throws DataException
  {
    ResultSet rset = createResultSet("QcorePrimaryKeys", new MapParameters(java.util.Map.of("tableName", table)));
    java.util.List<String> list = new java.util.ArrayList<>();
    for (boolean more = rset.first(); more; more = rset.next())
    {
      list.add(rset.getStringValue(0));
    }
    return list.toArray(new String[0]);
  }

  default void addBatchSQL(String sql) throws DataException
  {
    executeSQL(sql);
  }

  default void clearBatch()
  {
  }

  /** The SQL's rows; the options (cursor kinds) make no difference here. */
  default ResultSet createResultSetSQL(String sql, Parameters options) throws DataException
  {
    return createResultSetSQL(sql);
  }

  CallableResults executeCallable(String query, Parameters args) throws DataException;

  /** Adds the named queries of the table (name, queryStr, parameters). */
  void addQueryDefs(DataResultSet defs);

  /** The column map (column, alias): the embedded database gives each column its own name already. */
  default void loadColumnMap(DataResultSet map)
  {
  }

  default void deleteTable(String table) throws DataException
  {
    executeSQL("DROP TABLE IF EXISTS " + table);
  }

  /** Creates an index of the table's columns, unless one of that name exists. */
  default void addIndex(String table, String[] columns) throws DataException
  {
    executeSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + String.join("_", columns) + " ON " + table
      + " (" + String.join(", ", columns) + ")");
  }
}
