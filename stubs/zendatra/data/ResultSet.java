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

  default int getFieldInfoIndex(String name)
  {
    FieldInfo fi = new FieldInfo();
    return getFieldInfo(name, fi) ? fi.m_index : -1;
  }

  default void getIndexFieldInfo(int index, FieldInfo info)
  {
    info.m_name = getFieldName(index);
    info.m_index = index;
  }

  default boolean canRenameFields()
  {
    return false;
  }

  default boolean renameField(String from, String to)
  {
    return false;
  }

  /** Moves the cursor on by at most count rows; the rows skipped. */
  default int skip(int count)
  {
    int skipped = 0;
    while (skipped < count && isRowPresent())
    {
      next();
      skipped++;
    }
    return skipped;
  }

  default java.util.Date getDateValue(int index)
  {
    return zendatra.data.DataResultSet.parseDateValue(getStringValue(index));
  }

  default java.util.Date getDateValueByName(String name)
  {
    int index = getFieldInfoIndex(name);
    return (index < 0) ? null : getDateValue(index);
  }

  /** The format of the date values this result set gives; rows of strings keep theirs. */
  default void setDateFormat(zendatra.common.IdcDateFormat format)
  {
  }

  default zendatra.common.IdcDateFormat getDateFormat()
  {
    return null;
  }
}
