/* Stand-in of the host server core: schema helpers. */
package zendatra.server.schema;

import zendatra.common.ExecutionContext;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;

public class SchemaUtils
{
  public SchemaSecurityFilter getSecurityImplementor(SchemaViewData view, ExecutionContext cxt)
  {
    return new SchemaSecurityFilter() {};
  }
}
