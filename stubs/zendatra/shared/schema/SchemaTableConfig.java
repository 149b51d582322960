/* Stand-in of the host server core: the shared table of schema tables, a row each. */
package zendatra.shared.schema;

public class SchemaTableConfig extends SchemaViewConfig
{
  protected SchemaData newData()
  {
    return new SchemaTableData();
  }
}
