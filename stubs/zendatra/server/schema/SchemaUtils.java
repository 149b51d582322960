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
}
