/* Stand-in of the host server core: decides which rows of a schema view a user may see; here all of them. */
package zendatra.shared.schema;

public class SchemaSecurityFilter
{
  public boolean isRowVisible(java.util.Map<String, String> row)
  {
    return true;
  }
}
