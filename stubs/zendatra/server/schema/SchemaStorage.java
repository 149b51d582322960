/* Stand-in of the host server core: loads schema objects of one kind from their shared table. */
package zendatra.server.schema;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaFieldData;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

public class SchemaStorage
{
  protected String m_tableName;

  public SchemaStorage(String tableName)
  {
    m_tableName = tableName;
  }

  public SchemaData load(String name, boolean mustExist) throws DataException
  {
    DataResultSet table = SharedObjects.getTable(m_tableName);
    SchemaViewConfig config = new SchemaViewConfig()
    {
      protected SchemaData newData()
      {
        return m_tableName.contains("Field") ? new SchemaFieldData()
          : m_tableName.contains("Table") ? new zendatra.shared.schema.SchemaTableData()
          : m_tableName.contains("Relation") ? new zendatra.shared.schema.SchemaRelationData() : new SchemaViewData();
      }
    };
    if (table != null)
    {
      config.copy(table);
    }
    SchemaData data = config.getData(name);
    if (data == null && mustExist)
    {
      throw new DataException("!csSchemaObjectDoesNotExist," + name);
    }
    return data;
  }

  /** The directory this kind's objects are kept in (data/schema/<kind>/). */
  public String getStorageDirectory()
  {
    return zendatra.server.DirectoryLocator.getAppDataDirectory() + "schema/" + m_tableName.toLowerCase() + "/";
  }

  public SchemaData getSchemaData(String name) throws DataException
  {
    return load(name, false);
  }

  /** Saves the object through the server's schema service of this kind. */
  public void createOrUpdate(String name, zendatra.data.DataBinder binder, boolean isUpdate)
    throws DataException, zendatra.common.ServiceException
  {
    zendatra.server.ServiceManager.executeService(zendatra.server.IdcExtendedLoader.m_systemWorkspace,
      m_tableName.equals("SchemaViewConfig") ? "ADD_SCHEMA_VIEW" : m_tableName.equals("SchemaFieldConfig")
      ? "ADD_SCHEMA_FIELD" : m_tableName.equals("SchemaRelationConfig") ? "ADD_SCHEMA_RELATION" : "ADDOREDIT_SCHEMA_TABLE",
      binder, zendatra.shared.SecurityUtils.createDefaultAdminUserData());
  }
}
