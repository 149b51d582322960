/* Stand-in of the host server core: rows with named columns and a cursor on one row. */
package zendatra.data;

public interface ResultSet
{
  boolean first();

  boolean next();

  boolean isRowPresent();

  boolean isEmpty();

  int getNumFields();

  String getFieldName(int index);

  boolean getFieldInfo(String name, FieldInfo info);

  String getStringValue(int index);

  String getStringValueByName(String name);

  void closeInternals();
}
