/* Stand-in of the host server core: adds schema objects (tables, views) through the schema manager's storage of their kind. */
package zendatra.server.schema;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class SchemaInitUtils
{
  protected ServerSchemaManager m_manager;

  public void init(ServerSchemaManager manager)
  {
    m_manager = manager;
  }

  /** Adds the object of the kind ("View", "Table", "Field") from the binder's schema values. */
  public void addGenericObject(String type, String name, DataBinder binder, boolean isUpdate)
    throws DataException, ServiceException
  {
    m_manager.getStorageImplementor("Schema" + type + "Config").createOrUpdate(name, binder, isUpdate);
  }
}
