/* Stand-in of the host server core: the columns of a field's search design. */
package zendatra.shared;

public class SearchFieldInfo
{
  public static final String[] DESIGN_COLUMNS = {"fieldName", "advOptions"};
}
