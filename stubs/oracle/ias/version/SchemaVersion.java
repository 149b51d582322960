/*
 * Stand-in of the upgrade framework: the schema version registry, the table
 * SCHEMA_VERSION_REGISTRY (COMP_ID, COMP_NAME, MRC_NAME, MR_NAME, MR_TYPE, OWNER, VERSION, STATUS,
 * UPGRADED) reached through the given connection. An entry is a component's schema: its owner, the
 * namespace (MRC_NAME) of the schemas it was created with, its version and status (VALID, INVALID,
 * UPGRADING, LOADED); the entries looked up are those of the namespace set, when one is.
 */
package oracle.ias.version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchemaVersion
{
  public static final String ORACLE_DATABASE_TYPE = "Oracle";
  public static final String ORACLE_DRIVER_CLASS = "oracle.jdbc.OracleDriver";
  public static final String ORACLE_DRIVER_URL = "jdbc:oracle:thin:";
  public static final String MICROSOFT_DATABASE_TYPE = "Microsoft SQL Server";
  public static final String MICROSOFT_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  public static final String MICROSOFT_DRIVER_URL = "jdbc:sqlserver:";
  public static final String IBM_DATABASE_TYPE = "DB2";
  public static final String IBM_DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";
  public static final String IBM_DRIVER_URL = "jdbc:db2:";

  static final String TABLE = "SCHEMA_VERSION_REGISTRY";

  protected final Connection m_connection;
  protected String m_mrcNamespace;
  protected String m_mrName;
  protected String m_mrType;

  public SchemaVersion(Connection connection)
  {
    m_connection = connection;
  }

  public void setMRCNamespace(String mrcNamespace)
  {
    m_mrcNamespace = mrcNamespace;
  }

  public void setMRNamespace(String mrName, String mrType)
  {
    m_mrName = mrName;
    m_mrType = mrType;
  }

  /** The namespace of the schema's entries; SQLException when the registry has none for it. */
  public String getMRCNamespaceForSchema(String schema) throws SQLException
  {
    List<String> values = select("MRC_NAME", "UPPER(OWNER) = UPPER(?)", schema);
    if (values.isEmpty())
    {
      throw new SQLException("No registry entry for the schema " + schema);
    }
    return values.get(0);
  }

  public boolean registryTableExists() throws SQLException
  {
    try (ResultSet rs = m_connection.getMetaData().getTables(null, null, TABLE, null))
    {
      return rs.next();
    }
  }

  public void createRegistryTable() throws SQLException
  {
    update("CREATE TABLE " + TABLE + " (COMP_ID VARCHAR(100), COMP_NAME VARCHAR(255), MRC_NAME VARCHAR(100),"
      + " MR_NAME VARCHAR(100), MR_TYPE VARCHAR(100), OWNER VARCHAR(100), VERSION VARCHAR(30), STATUS VARCHAR(20),"
      + " UPGRADED VARCHAR(1))");
  }

  public boolean hasRegistryEntry(String compId) throws SQLException
  {
    return !entry("COMP_ID", compId).isEmpty();
  }

  public String getVersionFromRegistry(String compId) throws SQLException
  {
    return first(entry("VERSION", compId));
  }

  public String getStatusFromRegistry(String compId) throws SQLException
  {
    return first(entry("STATUS", compId));
  }

  public String getOwnerFromRegistry(String compId) throws SQLException
  {
    return first(entry("OWNER", compId));
  }

  /** The version of the schema's entry, or null. */
  public String getSchemaVersionFromRegistry(String schema) throws SQLException
  {
    return first(select("VERSION", "UPPER(OWNER) = UPPER(?)" + namespaceClause(), withNamespace(schema)));
  }

  public boolean schemaHasBeenUpgraded(String compId, String schema) throws SQLException
  {
    return "Y".equals(first(select("UPGRADED", "COMP_ID = ? AND UPPER(OWNER) = UPPER(?)" + namespaceClause(),
      withNamespace(compId, schema))));
  }

  public void createRegistryEntry(String compId, String compName, String mrcName, String mrName, String mrType,
    String owner, String version, String status) throws SQLException
  {
    createRegistryEntry(compId, compName, mrcName, mrName, mrType, owner, version, status, false);
  }

  /** Adds the entry; with overwrite an entry of the component in that namespace is replaced. */
  public void createRegistryEntry(String compId, String compName, String mrcName, String mrName, String mrType,
    String owner, String version, String status, boolean overwrite) throws SQLException
  {
    if (overwrite)
    {
      dropRegistryEntry(compId, mrcName, null);
    }
    update("INSERT INTO " + TABLE + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'N')", compId, compName, mrcName, mrName, mrType,
      owner, version, status);
  }

  /** Removes the component's entry of the namespace (and of that MR_NAME, when one is given). */
  public void dropRegistryEntry(String compId, String mrcName, String mrName) throws SQLException
  {
    if (mrName == null)
    {
      update("DELETE FROM " + TABLE + " WHERE COMP_ID = ? AND MRC_NAME IS NOT DISTINCT FROM ?", compId, mrcName);
    }
    else
    {
      update("DELETE FROM " + TABLE + " WHERE COMP_ID = ? AND MRC_NAME IS NOT DISTINCT FROM ? AND MR_NAME = ?", compId,
        mrcName, mrName);
    }
  }

  public void setComponentValid(String compId) throws SQLException
  {
    setEntry("STATUS = 'VALID'", compId);
  }

  public void setComponentValid(String compId, String version) throws SQLException
  {
    setEntry("STATUS = 'VALID', VERSION = ?", compId, version);
  }

  public void setComponentInvalid(String compId) throws SQLException
  {
    setEntry("STATUS = 'INVALID'", compId);
  }

  public void setComponentUpgrading(String compId, String schema) throws SQLException
  {
    setEntry("STATUS = 'UPGRADING', OWNER = ?", compId, schema);
  }

  public void setComponentUpgraded(String compId, String version) throws SQLException
  {
    setEntry("UPGRADED = 'Y', VERSION = ?", compId, version);
  }

  /** Lets the schema's user read the registry. */
  public void grantRegistryAccess(String schema) throws SQLException
  {
    update("GRANT SELECT ON " + TABLE + " TO " + schema);
  }

  protected String namespaceClause()
  {
    return (m_mrcNamespace == null) ? "" : " AND MRC_NAME = ?";
  }

  protected Object[] withNamespace(Object... args)
  {
    if (m_mrcNamespace == null)
    {
      return args;
    }
    Object[] all = Arrays.copyOf(args, args.length + 1);
    all[args.length] = m_mrcNamespace;
    return all;
  }

  protected List<String> entry(String column, String compId) throws SQLException
  {
    return select(column, "COMP_ID = ?" + namespaceClause(), withNamespace(compId));
  }

  protected void setEntry(String set, String compId, Object... values) throws SQLException
  {
    Object[] args = Arrays.copyOf(values, values.length + 1);
    args[values.length] = compId;
    update("UPDATE " + TABLE + " SET " + set + " WHERE COMP_ID = ?" + namespaceClause(), withNamespace(args));
  }

  protected static String first(List<String> values)
  {
    return values.isEmpty() ? null : values.get(0);
  }

  protected List<String> select(String column, String where, Object... args) throws SQLException
  {
    List<String> values = new ArrayList<>();
    try (PreparedStatement stmt = prepare("SELECT " + column + " FROM " + TABLE + " WHERE " + where, args);
      ResultSet rs = stmt.executeQuery())
    {
      while (rs.next())
      {
        values.add(rs.getString(1));
      }
    }
    return values;
  }

  protected void update(String sql, Object... args) throws SQLException
  {
    try (PreparedStatement stmt = prepare(sql, args))
    {
      stmt.executeUpdate();
    }
  }

  protected PreparedStatement prepare(String sql, Object... args) throws SQLException
  {
    PreparedStatement stmt = m_connection.prepareStatement(sql);
    for (int i = 0; i < args.length; i++)
    {
      stmt.setObject(i + 1, args[i]);
    }
    return stmt;
  }
}
