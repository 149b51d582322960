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
        return m_tableName.contains("Field") ? new SchemaFieldData() : new SchemaViewData();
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
}
