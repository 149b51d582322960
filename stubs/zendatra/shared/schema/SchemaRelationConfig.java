/* Stand-in of the host server core: the shared table of schema relations, a row each. */
package zendatra.shared.schema;

public class SchemaRelationConfig extends SchemaResultSet
{
  protected SchemaData newData()
  {
    return new SchemaRelationData();
  }

  /** A table of the same rows with its own row position. */
  public SchemaRelationConfig shallowClone()
  {
    SchemaRelationConfig clone = new SchemaRelationConfig();
    clone.copy(this);
    return clone;
  }
}
