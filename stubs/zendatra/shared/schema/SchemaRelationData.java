/* Stand-in of the host server core: a schema relation and its values. */
package zendatra.shared.schema;

public class SchemaRelationData extends SchemaData
{
}
