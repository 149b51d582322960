/*
 * Reads the tables, views, columns and indexes of one database schema, the schema of the user the
 * connection was opened for, from the connection's metadata. Each result set has the standard
 * metadata columns (TABLE_NAME, COLUMN_NAME, TYPE_NAME, INDEX_NAME); the caller closes it.
 */
package oracle.ias.update.plugin.ipm.internal;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SchemaDetails {
  private final DatabaseMetaData mMetaData;
  // a user's schema bears the user's name, in the database's upper case
  private final String mSchema;

  public SchemaDetails(Connection conn, String userName) throws SQLException {
    mMetaData = conn.getMetaData();
    mSchema = userName.toUpperCase();
  }

  public ResultSet getAllTablesNames() throws SQLException {
    return mMetaData.getTables(null, mSchema, "%", new String[] {"TABLE", "BASE TABLE"});
  }

  public ResultSet getViews() throws SQLException {
    return mMetaData.getTables(null, mSchema, "%", new String[] {"VIEW"});
  }

  public ResultSet getColumnsForTable(String tableName) throws SQLException {
    return mMetaData.getColumns(null, mSchema, tableName, "%");
  }

  public ResultSet getIndexesForTable(String tableName) throws SQLException {
    return mMetaData.getIndexInfo(null, mSchema, tableName, false, false);
  }
}
