/* Stand-in of the host server core: schema helpers. */
package zendatra.server.schema;

import zendatra.common.ExecutionContext;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

public class SchemaUtils
{
  /** The view's security implementor (schSecurityImplementor), ready for the context; else one that keeps every row. */
  public SchemaSecurityFilter getSecurityImplementor(SchemaViewData view, ExecutionContext cxt)
    throws zendatra.common.ServiceException
  {
    String name = view.get("schSecurityImplementor");
    if (name == null || name.isEmpty())
    {
      return new SchemaSecurityFilter() {};
    }
    SchemaSecurityFilter filter = (SchemaSecurityFilter) zendatra.shared.ComponentClassFactory.createClassInstance(name,
      name, "!csSchemaUnableToLoadSecurityImplementor," + name);
    filter.init(cxt);
    return filter;
  }

  protected java.util.Map m_initData;

  public void init(java.util.Map data)
  {
    m_initData = data;
  }

  /**
   * The schema table of that name (SchemaViewConfig, SchemaTableConfig, SchemaRelationConfig) from
   * the init data, else the server's shared one, as a table of its kind.
   */
  public zendatra.shared.schema.SchemaResultSet getInitResultSet(java.util.Map data, String name)
  {
    Object given = (data == null) ? null : data.get(name);
    if (given instanceof zendatra.shared.schema.SchemaResultSet)
    {
      return (zendatra.shared.schema.SchemaResultSet) given;
    }
    zendatra.shared.schema.SchemaResultSet table = name.equals("SchemaRelationConfig")
      ? new zendatra.shared.schema.SchemaRelationConfig() : name.equals("SchemaTableConfig")
      ? new zendatra.shared.schema.SchemaTableConfig() : new zendatra.shared.schema.SchemaViewConfig();
    zendatra.data.DataResultSet shared = zendatra.shared.SharedObjects.getTable(name);
    if (shared != null)
    {
      table.copy(shared);
    }
    return table;
  }

  /** A context of its own for a loader's work (its scripts), apart from the request's. */
  public ExecutionContext constructExecutionContext(java.util.Map data)
  {
    return new zendatra.common.ExecutionContextAdaptor();
  }

  /** The values as the server hands them on: the host neither sorts nor localizes them. */
  public zendatra.data.ResultSet doServerProcessing(SchemaViewData view, zendatra.data.DataResultSet values,
    java.util.Map data)
  {
    return values;
  }
}
