/* Stand-in of the host server core: a schema object of its kind. */
package zendatra.shared.schema;

public class SchemaTableData extends SchemaData
{
}
