/* Stand-in of the host server core: hands out the schema manager. */
package zendatra.server.schema;

import zendatra.data.Workspace;

public class SchemaManager
{
  public static ServerSchemaManager getManager(Workspace ws)
  {
    return new ServerSchemaManager();
  }

  /** The schema needs no set-up here. */
  public static void init(Workspace ws)
  {
  }
}
