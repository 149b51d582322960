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

  /**
   * Adds a view of the shared table: its values the rows of the table (internal and label column),
   * its columns the table's, with the options ("key=value") and the sort column.
   */
  public void addSharedObjectsTableView(String table, String view, String internalColumn, String labelColumn,
    String[] options, String sortColumn) throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("schViewName", view);
    binder.putLocal("schTableName", table);
    binder.putLocal("schViewType", "table");
    binder.putLocal("schInternalColumn", internalColumn);
    binder.putLocal("schLabelColumn", labelColumn);
    zendatra.data.DataResultSet rows = zendatra.shared.SharedObjects.getTable(table);
    StringBuilder columns = new StringBuilder();
    for (int i = 0; rows != null && i < rows.getNumFields(); i++)
    {
      columns.append(i == 0 ? "" : ",").append(rows.getFieldName(i));
    }
    binder.putLocal("schViewColumns", columns.toString());
    for (String option : options)
    {
      int eq = option.indexOf('=');
      binder.putLocal(option.substring(0, eq), option.substring(eq + 1));
    }
    if (sortColumn != null)
    {
      binder.putLocal("schSortField", sortColumn);
    }
    addGenericObject("View", view, binder, false);
  }
}
