/*
 * Helpers for folder migration: building result sets that use a persistent forward-only cursor,
 * inserting undo rows in batches, and choosing database-specific SQL function names.
 * batchInsertUndoRows builds each INSERT text through getInsertUndoStmt and sends the workspace
 * batch every MigrationBatchSqlSize statements. The two dialect helpers cast the workspace to
 * JdbcWorkspace and branch on its JdbcManager, so they need a JDBC-backed workspace.
 */
package zendatra.folders.migration;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcManager;
import zendatra.jdbc.JdbcWorkspace;

import java.util.List;
import java.util.Properties;

/**
 * Utility Methods Class for FoldersMigration
 *
 */
public class FoldersMigrationUtils
{

  /*
   * The size of the batch of rows to accumulate before calling workspace executeBatch.
   */
  final static int MigrationBatchSqlSize = 500;

  /**
   * Name of the table that holds undo information for the migration.
   */
  final static String MigrateUndoTable = "FolderMigrationUndo";

  /**
   * Creates a result set for the given SQL using a persistent forward only cursor.
   *
   * @param sql The SQL to execute
   * @param ws The Workspace
   */
  public static ResultSet createPersistentForwardOnlyCursorResultSetSQL(
      String sql,
      Workspace ws) throws DataException
  {
    // These two flags ask the workspace for a query object that persists and a cursor that only
    // moves forward, so the caller should read the rows once, in order.
    Properties props = new Properties();
    props.put("IsQueryObjectPersistent", "1");
    props.put("UseForwardOnlyCursor", "1");

    return ws.createResultSetSQL(sql, new PropParameters(props));
  }

  /**
   * @param guidList List of the GUIDs to insert into the FolderMigrationUndo table
   * @param dMigrationRun The value the dMigrationRun field for all GUIDs
   * @param ws The Workspace
   * @throws DataException
   * @throws ServiceException
   */
  public static void batchInsertUndoRows(List<String> guidList, int dMigrationRun, Workspace ws)
      throws DataException, ServiceException
  {

    // Counts the statements added since the last flush. For example, 1,201 GUIDs are sent at 500
    // and 1,000, and the remaining 201 are sent after the loop. An empty list adds nothing and
    // executes nothing.
    int currentBatchSize = 0;
    for (String guid : guidList)
    {
      ws.addBatchSQL(getInsertUndoStmt(guid, dMigrationRun));

      currentBatchSize++;

      // execute the batch if we have enough statements
      if (currentBatchSize >= MigrationBatchSqlSize)
      {
        ws.executeBatch();
        // Clearing after each execute keeps the next batch from running the statements that were
        // already executed.
        ws.clearBatch();
        currentBatchSize = 0;
      }

    }

    // execute any remaining statements
    if (currentBatchSize > 0)
    {
      ws.executeBatch();
      ws.clearBatch();
    }

  }

  /**
   * Returns complete SQL text because addBatchSQL takes each statement as a string. The run number
   * is appended unquoted as an integer, so GUID abc and run 3 give VALUES ('abc',3).
   */
  public static String getInsertUndoStmt(String guid, int dMigrationRun)
  {
    // escape single quotes so the GUID stays a string literal
    String escapedGuid = (guid == null) ? null : guid.replace("'", "''");
    return "INSERT INTO " + FoldersMigrationUtils.MigrateUndoTable + " (fGUID,dMigrationRun) VALUES ('"
        + escapedGuid + "'," + dMigrationRun + ")";
  }

  /**
   * @param ws
   * @return The proper SQL "length" function for the RDBMS
   */
  public static String getSqlLengthFunction(Workspace ws)
  {
    // The ClassCastException is thrown here if the workspace is not a JdbcWorkspace.
    JdbcManager manager = ((JdbcWorkspace) ws).getManager();
    // Only SQL Server and Sybase get LEN. Every other database, including ones that match no
    // check, gets LENGTH.
    if (manager.isSqlServer() || manager.isSybase())
    {
      return "LEN";
    }
    return "LENGTH";
  }

  /**
   * @param ws
   * @return The proper SQL " Now " function for the RDBMS
   */
  public static String getSqlNowFunction(Workspace ws)
  {
    JdbcManager manager = ((JdbcWorkspace) ws).getManager();
    // The checks run in this order and the first match wins. A database that matches none of them
    // falls back to Now().
    if (manager.isOracle())
    {
      return "systimestamp";
    } else if (manager.isSqlServer())
    {
      return "GetDate()";
    } else if (manager.isDB2())
    {
      return "CURRENT_TIMESTAMP";
    } else if (manager.isMySQL())
    {
      return "Now()";
    } else if (manager.isInformix())
    {
      return "CURRENT";
    } else if (manager.isSybase())
    {
      return "current_time()";
    } else if (manager.isPostgreSQL())
    {
      return "Now()";
    } else if (manager.isDerby())
    {
      return "CURRENT_TIMESTAMP";
    }
    return "Now()";
  }

  public static ResultSet createPersistentForwardOnlyCursorResultSet(String sql, Properties props,
      Workspace ws) throws DataException
  {
    // The flags are written into the Properties object the caller passed in, so they stay set in
    // that object after the call.
    props.put("IsQueryObjectPersistent", "1");
    props.put("UseForwardOnlyCursor", "1");
    // create query and get result set
    ResultSet rset = ws.createResultSet(sql, new PropParameters(props));
    return rset;
  }

  /**
   * Returns a fixed release string and ignores its argument.
   */
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 123015 $";
  }

}
