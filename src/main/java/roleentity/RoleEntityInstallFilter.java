/*
 * Prepares the role entity security feature when the server starts and when collaborations are
 * initialized. doFilter routes the startup callback to schema creation and the collaboration
 * callback to the zoned field update, and returns 0 in every case. At startup, each table named in
 * a shared list is registered as a schema table if missing. Then each view named in a resource
 * table is created if missing, with settings from an optional per-view arguments table and columns
 * read from the database. Both steps skip existing entries, so repeated startups add only what is
 * missing.
 */
package roleentity;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerConfig;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaTableData;
import zendatra.shared.schema.SchemaViewData;

import java.util.Vector;

public class RoleEntityInstallFilter implements FilterImplementor
{

  /**
   * Filter Implementor entry point.
   * 
   * @param workspace Workspace to use to get extra information
   * @param binder the current data binder
   * @param execContext execution context
   * @return int status of filter
   */
  public int doFilter(Workspace workspace, DataBinder binder,
      ExecutionContext execContext)
      throws DataException, ServiceException
  {
    int result = 0;
    // Without a context there is no filter parameter to read, so nothing runs.
    if (execContext == null)
    {
      return result;
    }

    String parameter = (String) execContext.getCachedObject("filterParameter");
    if (parameter.equals("extraAfterServicesLoadInit"))
    {
      result = extraAfterServicesLoadInit(workspace);
    }
    else if (parameter.equals("initCollaborations"))
    {
      result = initCollaborations(workspace);
    }
    return result;
  }

  /**
   * Handles the initCollaborations filter by updating the zoned security
   * fields.
   *
   * @param workspace
   */
  public int initCollaborations(Workspace workspace)
    throws DataException, ServiceException
  {
    updateZonedSecurityFields(workspace);
    return 0;
  }
  
  /**
   * Updates the ZonedSecurityFields environment variable to include
   * the xClbraRoleList field. This is needed only if the 
   * IsZoneRequiredForEntitySecurity is defined and set to true in the index
   * settings.
   * 
   * @param workspace
   * @throws DataException
   */
  protected void updateZonedSecurityFields(Workspace workspace)
    throws DataException
  {    
    // A null workspace makes the update a no-op.
    if (workspace == null)
    {
      return;
    }
    IndexerConfig config = null;
    try
    {
      config = SearchIndexerUtils.getIndexerConfig(null, "update");
    }
    catch (DataException de)
    {
      // Rethrows with a message that names loading the indexer config as the failure.
      throw new DataException(de, "csIndexerUnableToLoadConfig", new Object[0]);
    }

    boolean requireZone = config.getBoolean("IsZoneRequiredForEntitySecurity", 
      false);
    // The environment list changes only when the update indexer config requires zones for entity
    // security.
    if (requireZone)
    {
      String zonedSecurityFields = SharedObjects.
          getEnvironmentValue("ZonedSecurityFields");
      // Example: "a,b" becomes "a,b,xClbraRoleList"; if the name is already there the same list is
      // written back unchanged.
      Vector fields = StringUtils.parseArray(zonedSecurityFields, ',', ',');
      if (!fields.contains("xClbraRoleList"))
      {
        fields.add("xClbraRoleList");
      }
      zonedSecurityFields = StringUtils.createString(fields, ',', ',');
      SharedObjects.putEnvironmentValue("ZonedSecurityFields", 
          zonedSecurityFields);
    }
  }

  /**
   * Creates the missing schema tables and views once services are loaded.
   * 
   * @param workspace
   */
  public int extraAfterServicesLoadInit(Workspace workspace)
      throws DataException, ServiceException
  {
    // Tables are registered before views are created; whether any view was created is not used
    // here.
    createSchemaTables(workspace);
    createSchemaViews(workspace);
    return 0;
  }

  /**
   * Registers each listed data store table as a schema table if it is not
   * one yet.
   */
  protected void createSchemaTables(Workspace workspace)
      throws DataException, ServiceException
  {
    if (workspace == null)
    {
      return;
    }

    ServerSchemaManager schemaManager = SchemaManager.getManager(workspace);
    SchemaStorage tableStorage = schemaManager.getStorageImplementor(
        "SchemaTableConfig");
    DataResultSet dbTables = SharedObjects.getTable(
      "RoleEntityACL_DataStoreDesignTableList");
    // Throws if the list has no dsdTableName column.
    int index = ResultSetUtils.getIndexMustExist(dbTables, "dsdTableName");
    dbTables.first();
    while (dbTables.isRowPresent())
    {
      String tableName = dbTables.getStringValue(index);
      SchemaTableData tableDef = (SchemaTableData) 
          tableStorage.getSchemaData(tableName);
      if (tableDef == null)
      {
        Report.trace("roleentityacl","The " + tableName + 
            " schema table does not exist. Creating", null);
        DataBinder binder = new DataBinder();
        binder.putLocal("schTableName", tableName);
        // The missing entry is registered from the existing data store table with design source
        // version "1".
        binder.putLocal("schDesignSourceVersion", "1");
        schemaManager.addSchemaExistingTable(workspace, binder);
      }
      // Advances the row; without it the loop would never end.
      dbTables.next();
    }
  }

  /**
   * Creates each listed schema view that does not exist yet.
   *
   * @return true if at least one schema view was created
   */
  protected boolean createSchemaViews(Workspace workspace)
      throws DataException, ServiceException
  {
    if (workspace == null)
    {
      return false;
    }

    boolean createdSchemaView = false;
    ServerSchemaManager schemaManager = SchemaManager.getManager(workspace);
    SchemaStorage viewStorage = schemaManager.getStorageImplementor(
        "SchemaViewConfig");

    Table schemaViews = ResourceContainerUtils.getDynamicTableResource(
      "RoleEntityACLSchemaViews");
    // indices[0] and indices[1] are the column positions of viewName and viewArgumentsTable in the
    // resource table.
    int[] indices = TableUtils.getIndexList(schemaViews, 
      new String[] { "viewName", "viewArgumentsTable" });

    for (int i =0; i<schemaViews.m_rows.size(); ++i)
    {
      String viewName = schemaViews.getString(i, indices[0]);
      SchemaViewData viewDef = (SchemaViewData) 
          viewStorage.getSchemaData(viewName);
      if (viewDef == null)
      {
        Report.trace("roleentityacl","The " + viewName + 
            " schema view does not exist. Creating", null);
        String argsTableName = schemaViews.getString(i, indices[1]);
        DataBinder binder = new DataBinder();
        binder.putLocal("schViewName", viewName);
        // An empty or missing arguments table name leaves only schViewName in the binder.
        if (argsTableName != null && argsTableName.length() > 0)
        {
          Table argsTable = ResourceContainerUtils
              .getDynamicTableResource(argsTableName);
          for (int j =0; j<argsTable.m_rows.size(); ++j)
          {
            // Argument tables are read by position: column 0 is the binder key and column 1 its
            // value, so a later row overwrites an earlier one with the same key.
            String key = argsTable.getString(j, 0);
            String val = argsTable.getString(j, 1);
            binder.putLocal(key, val);
          }
        }
        String tableName = binder.getLocal("schTableName");
        // When the arguments name a table, the view lists all of that table's database columns,
        // e.g. columns A, B, C give "A,B,C"; without schTableName no column list is set.
        if (tableName != null && tableName.length() > 0)
        {
          FieldInfo[] fis = workspace.getColumnList(tableName);
          IdcStringBuilder columns = new IdcStringBuilder();
          for (FieldInfo fi : fis)
          {
            if (columns.length() > 0)
            {
              columns.append(',');
            }
            columns.append(fi.m_name);
          }
          binder.putLocal("schViewColumns", columns.toString());
        }
        // The false flag is passed to the storage unchanged; createdSchemaView records that at
        // least one view was made.
        viewStorage.createOrUpdate(viewName, binder, false);
        createdSchemaView = true;
      }
    }
    return createdSchemaView;
  }

  /*
   * ------------------------------------------------------------------------- *
   */

  /**
   * 
   * @return what version of the code we currently are
   */
  public static Object idcVersionInfo(Object gObj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 100130 $";
  }
}
