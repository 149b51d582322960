/* Stand-in of the host server core: the schema objects of the server, by kind. */
package zendatra.server.schema;

public class ServerSchemaManager
{
  public SchemaStorage getStorageImplementor(String name)
  {
    return new SchemaStorage(name);
  }

  /** Makes the database table schTableName a schema table through the server's schema service. */
  public void addSchemaExistingTable(zendatra.data.Workspace ws, zendatra.data.DataBinder binder)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    zendatra.server.utils.CompInstallUtils.executeService(ws, "ADDOREDIT_SCHEMA_TABLE", binder);
  }

  /** Publishes the schema through the server's PUBLISH_SCHEMA service. */
  public void publish(long time, boolean isForce, zendatra.data.DataBinder binder)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    zendatra.server.ServiceManager.executeService(zendatra.server.IdcExtendedLoader.m_systemWorkspace,
      "PUBLISH_SCHEMA", binder, zendatra.shared.SecurityUtils.createDefaultAdminUserData());
  }

  /** Removes the schema table schTableName from the server's schema tables. */
  public void deleteSchemaTable(zendatra.data.Workspace ws, zendatra.data.DataBinder binder)
  {
    zendatra.data.DataResultSet tables = zendatra.shared.SharedObjects.getTable("SchemaTableConfig");
    if (tables != null && tables.findRow(0, binder.getLocal("schTableName")) != null)
    {
      tables.deleteCurrentRow();
    }
  }
}
