/*
 * Stand-in of the host server core: the workspace over an embedded H2 database. Named queries
 * come from the components' registrations, each with the binder fields that fill its "?"
 * parameters in order ("name" or "name type"; an empty int or date value is sent as NULL).
 */
package zendatra.host;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

public class H2Workspace implements zendatra.jdbc.JdbcWorkspace
{
  protected Connection m_connection;
  /** Each further thread's own connection (a background task's transaction leaves the others' writes alone). */
  protected ThreadLocal<Connection> m_threadConnection = new ThreadLocal<>();
  protected List<Connection> m_threadConnections = new ArrayList<>();
  protected Thread m_owner = Thread.currentThread();
  protected String[] m_login;
  protected Map<String, String[]> m_queries = new HashMap<>();

  public H2Workspace(String url) throws DataException
  {
    this(url, "sa", "");
  }

  public H2Workspace(String url, String user, String password) throws DataException
  {
    try
    {
      m_connection = DriverManager.getConnection(url, user, password);
      m_login = new String[] {url, user, password};
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbConnectionError," + url);
    }
  }

  /** The connection of the calling thread: the workspace's own for the thread that opened it. */
  protected synchronized Connection connection() throws SQLException
  {
    if (Thread.currentThread() == m_owner)
    {
      return m_connection;
    }
    if (m_threadConnection.get() == null || m_threadConnection.get().isClosed())
    {
      m_threadConnection.set(DriverManager.getConnection(m_login[0], m_login[1], m_login[2]));
      m_threadConnections.add(m_threadConnection.get());
    }
    return m_threadConnection.get();
  }

  public void addQuery(String name, String sql, String parameters)
  {
    m_queries.put(name, new String[] {sql, parameters == null ? "" : parameters});
  }

  /** Adds the named queries of the table (name, queryStr, parameters). */
  public void addQueryDefs(DataResultSet defs)
  {
    for (boolean more = defs.first(); more; more = defs.next())
    {
      addQuery(defs.getStringValueByName("name"), defs.getStringValueByName("queryStr"),
        defs.getStringValueByName("parameters"));
    }
  }

  public zendatra.jdbc.JdbcConnection getJdbcConnection()
  {
    return new zendatra.jdbc.JdbcConnection(m_queries);
  }

  protected PreparedStatement prepare(String name, Parameters args) throws DataException, SQLException
  {
    String[] query = m_queries.get(name);
    if (query == null)
    {
      throw new DataException("!csQueryNotFound," + name);
    }
    // a query's <$name$> is the SQL text of the request's value (a condition it adds)
    String sql = query[0];
    for (int start = sql.indexOf("<$"), end; start >= 0 && (end = sql.indexOf("$>", start)) > 0; start = sql.indexOf("<$"))
    {
      String text = args.get(sql.substring(start + 2, end));
      sql = sql.substring(0, start) + (text == null ? "" : text) + sql.substring(end + 2);
    }
    PreparedStatement stmt = connection().prepareStatement(sql);
    stmt.setQueryTimeout(m_timeout);
    int index = 1;
    for (String param : query[1].split(","))
    {
      String[] spec = param.trim().split("\\s+");
      if (spec[0].isEmpty())
      {
        continue;
      }
      String type = (spec.length > 1) ? spec[1].toLowerCase() : "varchar";
      Object packet = (args instanceof zendatra.data.ParameterObjects)
        ? ((zendatra.data.ParameterObjects) args).getObject(spec[0]) : null;
      if (type.equals("blob") && packet instanceof zendatra.data.ParameterPacket)
      {
        // a stream parameter: its bytes are the value
        stmt.setBinaryStream(index++, (java.io.InputStream) ((zendatra.data.ParameterPacket) packet).m_primaryObject);
        continue;
      }
      String value = args.get(spec[0]);
      if (value == null)
      {
        stmt.setNull(index++, Types.VARCHAR);
        continue;
      }
      if (value.startsWith("{ts '") && value.endsWith("'}"))
      {
        value = value.substring(5, value.length() - 2);
      }
      // a number or date given as empty or as the text null is SQL NULL, as in inlined SQL
      if ((value.isEmpty() || value.equals("null")) && !type.startsWith("varchar") && !type.equals("memo"))
      {
        stmt.setNull(index++, Types.VARCHAR);
      }
      else
      {
        stmt.setString(index++, value);
      }
    }
    return stmt;
  }

  public ResultSet createResultSet(String name, Parameters args) throws DataException
  {
    try (PreparedStatement stmt = prepare(name, args))
    {
      return toResultSet(stmt.executeQuery());
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbQueryError," + name + "," + e.getMessage());
    }
  }

  public ResultSet createResultSetSQL(String sql) throws DataException
  {
    try (Statement stmt = connection().createStatement())
    {
      sql = sql.startsWith("sp_help_fulltext") ? fullText(sql, stmt) : sql;
      return toResultSet(stmt.executeQuery(sql));
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbQueryError," + sql + "," + e.getMessage());
    }
  }

  protected DataResultSet toResultSet(java.sql.ResultSet rs) throws SQLException
  {
    ResultSetMetaData meta = rs.getMetaData();
    String[] names = new String[meta.getColumnCount()];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = meta.getColumnLabel(i + 1);
    }
    boolean hasBlob = false;
    for (int i = 0; i < names.length; i++)
    {
      int type = meta.getColumnType(i + 1);
      hasBlob |= type == Types.BLOB || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BINARY;
    }
    DataResultSet drset = hasBlob ? new BlobResultSet(names) : new DataResultSet(names);
    for (int i = 0; i < names.length; i++)
    {
      // the column's type and length, as the database gives them
      int type = meta.getColumnType(i + 1);
      int fieldType = (type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT
        || type == Types.TINYINT) ? FieldInfo.INT : (type == Types.TIMESTAMP || type == Types.DATE
        || type == Types.TIME || type == Types.TIMESTAMP_WITH_TIMEZONE) ? FieldInfo.DATE
        : (type == Types.CLOB) ? FieldInfo.MEMO : FieldInfo.STRING;
      drset.setFieldType(i, fieldType, (fieldType == FieldInfo.STRING) ? meta.getPrecision(i + 1) : 0);
    }
    while (rs.next())
    {
      Vector row = new Vector();
      for (int i = 0; i < names.length; i++)
      {
        int type = meta.getColumnType(i + 1);
        if (hasBlob && (type == Types.BLOB || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BINARY))
        {
          ((BlobResultSet) drset).m_bytes.put(drset.getNumRows() + ":" + names[i], rs.getBytes(i + 1));
          row.add("");
          continue;
        }
        String value = rs.getString(i + 1);
        row.add(value == null ? "" : value);
      }
      drset.addRow(row);
    }
    rs.close();
    drset.first();
    return drset;
  }

  public long execute(String name, Parameters args) throws DataException
  {
    try (PreparedStatement stmt = prepare(name, args))
    {
      return stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbQueryError," + name + "," + e.getMessage());
    }
  }

  public long executeSQL(String sql) throws DataException
  {
    try (Statement stmt = connection().createStatement())
    {
      sql = sql.matches("(EXEC )?sp_\\w*fulltext.*") ? fullText(sql, stmt) : sql;
      return (sql == null) ? 0 : stmt.executeUpdate(sql);
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbQueryError," + sql + "," + e.getMessage());
    }
  }

  /**
   * A full-text procedure of the database search (sp_fulltext_..., sp_help_fulltext_...) on H2's own
   * full-text search: a table's indexed columns are one FT index, made anew as a column is added or
   * dropped; the catalog is H2's FT schema, and every table takes part once it is made. Gives the
   * SQL left to run (the lookups' queries), or null.
   */
  protected String fullText(String sql, Statement stmt) throws SQLException
  {
    String[] args = sql.replaceAll("^(EXEC )?\\w+ *", "").replace("'", "").split(", *");
    if (sql.contains("sp_fulltext_database"))
    {
      stmt.execute("CREATE ALIAS IF NOT EXISTS FT_INIT FOR 'org.h2.fulltext.FullText.init'");
      stmt.execute("CALL FT_INIT()");
    }
    else if (sql.startsWith("sp_help_fulltext"))
    {
      // the catalog, or a table in it: one row (its fifth column the table's active state) once made
      return "SELECT SCHEMA_NAME, 0, 0, 0, 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'FT'";
    }
    else if (sql.startsWith("sp_fulltext_column"))
    {
      java.util.Set<String> columns = new java.util.LinkedHashSet<>(fullTextColumns(args[0]));
      if (!columns.isEmpty())
      {
        stmt.execute("CALL FT_DROP_INDEX('PUBLIC', '" + args[0] + "')");
      }
      if (args[2].equals("add"))
      {
        columns.add(args[1]);
      }
      else
      {
        columns.remove(args[1]);
      }
      if (!columns.isEmpty())
      {
        stmt.execute("CALL FT_CREATE_INDEX('PUBLIC', '" + args[0] + "', '" + String.join(",", columns) + "')");
      }
    }
    return null;
  }

  /** The table's columns in H2's full-text index; none before the full-text search is made. */
  protected List<String> fullTextColumns(String table) throws SQLException
  {
    List<String> columns = new ArrayList<>();
    try (PreparedStatement stmt = connection().prepareStatement("SELECT COLUMNS FROM FT.INDEXES WHERE \"TABLE\" = ?"))
    {
      stmt.setString(1, table);
      java.sql.ResultSet rs = stmt.executeQuery();
      while (rs.next() && rs.getString(1) != null)
      {
        columns.addAll(java.util.Arrays.asList(rs.getString(1).split(",")));
      }
    }
    catch (SQLException e)
    {
      // no FT schema: nothing is full-text indexed
    }
    return columns;
  }

  /** The table's indexes, its full-text index's columns as one of type 3. */
  public zendatra.data.DatabaseIndexInfo[] getIndexList(String table) throws DataException
  {
    List<zendatra.data.DatabaseIndexInfo> list = new ArrayList<>(java.util.Arrays.asList(
      zendatra.jdbc.JdbcWorkspace.super.getIndexList(table)));
    try
    {
      zendatra.data.DatabaseIndexInfo info = new zendatra.data.DatabaseIndexInfo();
      info.m_name = "FT_" + table;
      info.m_type = 3;
      info.m_columns.addAll(fullTextColumns(table));
      if (!info.m_columns.isEmpty())
      {
        list.add(info);
      }
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbQueryError," + table + "," + e.getMessage());
    }
    return list.toArray(new zendatra.data.DatabaseIndexInfo[0]);
  }

  public void beginTran() throws DataException
  {
    try
    {
      connection().setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbTransactionError");
    }
  }

  public void commitTran() throws DataException
  {
    try
    {
      connection().commit();
      connection().setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbTransactionError");
    }
  }

  public void rollbackTran()
  {
    try
    {
      connection().rollback();
      connection().setAutoCommit(true);
    }
    catch (SQLException e)
    {
      // the connection stays as it is
    }
  }

  public String[] getTableList() throws DataException
  {
    List<String> names = new ArrayList<>();
    try (java.sql.ResultSet rs = connection().getMetaData().getTables(null, "PUBLIC", null,
      new String[] {"TABLE"}))
    {
      while (rs.next())
      {
        names.add(rs.getString("TABLE_NAME"));
      }
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbTableListError");
    }
    return names.toArray(new String[0]);
  }

  public void createTable(String name, FieldInfo[] fields, String[] primaryKeys) throws DataException
  {
    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
    for (int i = 0; i < fields.length; i++)
    {
      FieldInfo fi = fields[i];
      String type = (fi.m_type == FieldInfo.INT) ? "INT" : (fi.m_type == FieldInfo.DATE) ? "TIMESTAMP"
        : (fi.m_type == FieldInfo.MEMO) ? "CLOB" : "VARCHAR(" + (fi.m_maxLen > 0 ? fi.m_maxLen : 255) + ")";
      sql.append(i > 0 ? ", " : "").append(fi.m_name).append(' ').append(type);
    }
    if (primaryKeys != null && primaryKeys.length > 0)
    {
      sql.append(", PRIMARY KEY (").append(String.join(", ", primaryKeys)).append(')');
    }
    executeSQL(sql.append(')').toString());
  }

  public boolean hasTable(String name) throws DataException
  {
    for (String table : getTableList())
    {
      if (table.equalsIgnoreCase(name))
      {
        return true;
      }
    }
    return false;
  }

  public void releaseConnection()
  {
  }

  public void close()
  {
    try
    {
      for (Connection c : m_threadConnections)
      {
        c.close();
      }
      m_connection.close();
    }
    catch (SQLException e)
    {
      // already closed
    }
  }

  public FieldInfo[] getColumnList(String table) throws DataException
  {
    List<FieldInfo> list = new ArrayList<>();
    for (String name : getTableList())
    {
      table = name.equalsIgnoreCase(table) ? name : table;
    }
    try (java.sql.ResultSet rs = connection().getMetaData().getColumns(null, "PUBLIC", table, null))
    {
      while (rs.next())
      {
        FieldInfo fi = new FieldInfo(rs.getString("COLUMN_NAME"));
        fi.m_index = list.size();
        int type = rs.getInt("DATA_TYPE");
        fi.m_type = (type == Types.INTEGER || type == Types.BIGINT) ? FieldInfo.INT
          : (type == Types.TIMESTAMP) ? FieldInfo.DATE : (type == Types.CLOB) ? FieldInfo.MEMO : FieldInfo.STRING;
        fi.m_maxLen = rs.getInt("COLUMN_SIZE");
        list.add(fi);
      }
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbColumnListError," + table);
    }
    return list.toArray(new FieldInfo[0]);
  }

  protected List<Object[]> m_batch = new ArrayList<>();

  /** Queues the named query with the values it takes from the parameters now. */
  public void addBatch(String query, Parameters args) throws DataException
  {
    String[] def = m_queries.get(query);
    if (def == null)
    {
      throw new DataException("!csQueryNotFound," + query);
    }
    // a value the arguments lack stays null, as it does in execute
    zendatra.data.MapParameters values = new zendatra.data.MapParameters(new java.util.HashMap<>());
    for (String param : def[1].split(","))
    {
      String name = param.trim().split("\\s+")[0];
      if (!name.isEmpty())
      {
        values.setObject(name, args.get(name));
      }
    }
    m_batch.add(new Object[] {query, values});
  }

  /** Runs the queued queries in order and empties the queue. */
  public int[] executeBatch() throws DataException
  {
    List<Object[]> batch = m_batch;
    m_batch = new ArrayList<>();
    int[] counts = new int[batch.size()];
    for (int i = 0; i < counts.length; i++)
    {
      counts[i] = (int) execute((String) batch.get(i)[0], (Parameters) batch.get(i)[1]);
    }
    return counts;
  }

  public void getConnectionState(Map<String, String> state)
  {
    try
    {
      state.put("isInTransaction", String.valueOf(!connection().getAutoCommit()));
    }
    catch (SQLException e)
    {
      state.put("isInTransaction", "false");
    }
  }

  public void beginTranEx(int flags) throws DataException
  {
    beginTran();
  }

  protected int m_timeout;

  public void setThreadTimeout(int seconds)
  {
    m_timeout = seconds;
  }

  public String[] getQueryList()
  {
    return m_queries.keySet().toArray(new String[0]);
  }

  public String[] getQueryParameters(String query)
  {
    String[] def = m_queries.get(query);
    if (def == null || def[1].trim().isEmpty())
    {
      return new String[0];
    }
    String[] params = def[1].split(",");
    for (int i = 0; i < params.length; i++)
    {
      params[i] = params[i].trim().split("\\s+")[0];
    }
    return params;
  }

  protected zendatra.jdbc.JdbcManager m_manager = new zendatra.jdbc.JdbcManager();

  public zendatra.jdbc.JdbcManager getManager()
  {
    return m_manager;
  }

  public Object getManagerObject()
  {
    return m_manager;
  }

  public String getProperty(String key)
  {
    return key.equals("DatabaseType") ? "h2" : null;
  }

  /** Queues plain SQL; it runs with the queued queries at executeBatch. */
  public void addBatchSQL(String sql)
  {
    String name = "batchSQL:" + m_batch.size() + ":" + System.identityHashCode(sql);
    m_queries.put(name, new String[] {sql, ""});
    m_batch.add(new Object[] {name, new DataBinder()});
  }

  public void clearBatch()
  {
    m_batch.clear();
  }

  /** Runs the named query; the values of its first row are the results (none for a statement without rows). */
  public zendatra.data.CallableResults executeCallable(String query, Parameters args) throws DataException
  {
    zendatra.data.CallableResults results = new zendatra.data.CallableResults();
    ResultSet rset;
    try (PreparedStatement stmt = prepare(query, args))
    {
      if (!stmt.execute())
      {
        return results;
      }
      rset = toResultSet(stmt.getResultSet());
    }
    catch (SQLException e)
    {
      throw new DataException(e, "!csDbQueryError," + query + "," + e.getMessage());
    }
    for (int i = 0; rset.first() && i < rset.getNumFields(); i++)
    {
      results.put(rset.getFieldName(i), rset.getStringValue(i));
    }
    return results;
  }

  /** A result set with binary columns: their values are read as streams. */
  public static class BlobResultSet extends DataResultSet implements zendatra.data.DataStreamValue
  {
    protected Map<String, byte[]> m_bytes = new HashMap<>();

    public BlobResultSet(String[] names)
    {
      super(names);
    }

    public java.io.InputStream getDataStream(String field) throws DataException
    {
      int col = getFieldIndex(field);
      byte[] bytes = (col < 0) ? null : m_bytes.get(m_currentRow + ":" + getFieldName(col));
      return (bytes == null) ? null : new java.io.ByteArrayInputStream(bytes);
    }

    /** The database's binary value is written by the update query, not through the result set. */
    public void updateBlob(String field, java.io.InputStream in) throws DataException
    {
      throw new DataException("!csBlobUpdateThroughResultSetNotSupported," + field);
    }
  }
}
