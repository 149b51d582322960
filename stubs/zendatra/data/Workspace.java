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
}
