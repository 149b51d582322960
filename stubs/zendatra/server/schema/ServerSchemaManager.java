/* Stand-in of the host server core: the schema objects of the server, by kind. */
package zendatra.server.schema;

public class ServerSchemaManager
{
  public SchemaStorage getStorageImplementor(String name)
  {
    return new SchemaStorage(name);
  }
}
