/*
 * Startup filter that, when called with the parameter extraBeforeCacheLoadInit on a product whose
 * major version is above 6, widens account-related columns to 80 characters and then registers the
 * existing ExtendedConfigProperties table with the user workspace's schema manager. doFilter picks
 * the workspace, extendAccountFieldLengths walks a configured list of tables, and
 * modifyTableFieldLength does the per-column check and alter. Columns are only ever lengthened,
 * never shortened, and every path returns 0.
 */
package ellavo;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

/**
 *
 * Startup filter that extends account column lengths and registers the
 * ExtendedConfigProperties table with the schema.
 *
 */
public class EllaVoInstallFilter implements FilterImplementor
{
  /**
   * The main filter implementor function.
   * @param ws the workspace
   * @param binder the DataBinder
   * @param cxt the ExecutionContext
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // For a major version of 6 or lower, returns 0 without doing any work.
    if (getSignificantVersion() <= 6)
    {
      return 0;
    }

    String param = null;
    // The filter parameter is read from the context cache; a missing or non-string value means
    // nothing is done.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj != null && paramObj instanceof String)
    {
      param = (String)paramObj;

      IdcExtendedLoader loader = null;
      // When the context is the loader and no workspace was passed, the loader's workspace is used
      // instead.
      if (cxt instanceof IdcExtendedLoader)
      {
        loader = (IdcExtendedLoader)cxt;
        if (ws == null)
        {
          ws = loader.getLoaderWorkspace();
        }
      }

      if (param.equals("extraBeforeCacheLoadInit"))
      {
        // Columns are widened before the table is registered with the schema.
        extendAccountFieldLengths(ws, 80);

        // Initialise the ExtendedConfigProperties schema here.
        String accountPropsTable =
          "ExtendedConfigProperties";
        ServerSchemaManager schemaMan =
          SchemaManager.getManager(
          WorkspaceUtils.getWorkspace("user"));
        SchemaStorage storage = schemaMan.getStorageImplementor("table");
        String dir = storage.getStorageDirectory();
        // The schema table storage directory is created if absent before the table is registered.
        FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 1, true);

        // Register the existing table with the schema.
        DataBinder myBinder = new DataBinder();
        myBinder.putLocal("schTableName", accountPropsTable);
        // Registers an existing table with the schema rather than creating a new one.
        schemaMan.addSchemaExistingTable(ws, myBinder);
      }
    }
    return 0;
  }


  /**
   * Extends the dDocAccount column of the tables listed in
   * EllaVo_ModifyAccountLengthTables and the dAttributeName
   * column of UserSecurityAttributes to newSize, where they are shorter.
   */
  public void extendAccountFieldLengths(Workspace ws, int newSize)
    throws ServiceException, DataException
  {
    if (SystemUtils.m_verbose)
    {
      Report.trace("ellavo", null,
        new IdcMessage("csEUAModifyingDocAccount", newSize));
    }

    // Each row's tableName column names a table whose dDocAccount column is widened in the
    // workspace passed in.
    DataResultSet drset = SharedObjects.getTable(
      "EllaVo_ModifyAccountLengthTables");
    // Iterate through metadata table names
    drset.first();
    while(drset.isRowPresent())
    {
      modifyTableFieldLength(ws,
        drset.getStringValueByName("tableName"), "dDocAccount", newSize);
      drset.next();
    }

    // Extend the attribute name column in the user workspace.
    ws = WorkspaceUtils.getWorkspace("user");
    modifyTableFieldLength(ws, "UserSecurityAttributes", "dAttributeName",
      newSize);

    if (SystemUtils.m_verbose)
    {
      Report.trace("ellavo", null,
        new IdcMessage("csEUAFinishedModifyingDocAccount"));
    }
  }

  /**
   * Modify the length of a certain field within a certain table.
   */
  public void modifyTableFieldLength(Workspace ws,
                                     String tableName, String tableCol, int newSize)
    throws DataException, ServiceException
  {
    // If that table does not exist, there is nothing to modify
    if (!WorkspaceUtils.doesTableExist(ws, tableName, null))
    {
      return;
    }

    // Column names match case-insensitively; e.g. a maxLen of 30 below 80 triggers an alter, while
    // 100 is left alone.
    FieldInfo[] fields = ws.getColumnList(tableName);
    /* Does the table have the column, and if so, is it too short? */
    for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++)
    {
      if (fields[fieldIndex].m_name.equalsIgnoreCase(tableCol))
      {
        if (fields[fieldIndex].m_maxLen < newSize)
        {
          fields[fieldIndex].m_maxLen = newSize;
          // Alters only the matched column, passing the table's existing primary keys along.
          FieldInfo[] modCol = {fields[fieldIndex]};
          ws.alterTable(tableName, modCol, null, ws.getPrimaryKeys(tableName));
          Report.trace("ellavo", null,
            new IdcMessage("csEUAExtendedColLength",
                           tableCol, tableName, newSize));
        }
        else if (SystemUtils.m_verbose)
        {
          Report.trace("ellavo", null,
            new IdcMessage("csEUAColAlreadyLongEnough",
                           tableCol, tableName, newSize));
        }
        // Stops at the first matching column.
        break;
      }
    }
  }

  protected int getSignificantVersion()
  {
    // Major product version: the text before the first dot.
    String strVersion = VersionInfo.getProductVersionInfo();
    // Keeps the text before the first dot, e.g. "11.1.1" gives 11; with no dot the whole string is
    // parsed, and non-numeric text makes Integer.valueOf throw NumberFormatException.
    int nIndex = strVersion.indexOf(".");
    if (nIndex != -1)
    {
      strVersion = strVersion.substring(0, nIndex);
    }

    return Integer.valueOf(strVersion);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 98095 $";
  }
}
