/* Stand-in of the host server core: the shared table of schema views, a row each. */
package zendatra.shared.schema;

public class SchemaViewConfig extends SchemaResultSet
{
  protected SchemaData newData()
  {
    return new SchemaViewData();
  }
}
