/* Stand-in of the host server core: a result set whose rows can be counted and changed. */
package zendatra.data;

public interface MutableResultSet extends ResultSet
{
  int getNumRows();

  void addRow(java.util.Vector row);

  void appendFields(java.util.Vector fields);

  void copy(ResultSet rset);

  /** Copies at most maxRows rows. */
  default void copy(ResultSet rset, int maxRows)
  {
    copy(rset);
    while (getNumRows() > maxRows)
    {
      setCurrentRow(getNumRows() - 1);
      deleteCurrentRow();
    }
  }

  /** Whether the last copy stopped at its maximum number of rows. */
  default boolean isCopyAborted()
  {
    return false;
  }

  /** Goes to the last row; false when there is none. */
  default boolean last()
  {
    setCurrentRow(getNumRows() - 1);
    return getNumRows() > 0;
  }

  boolean deleteCurrentRow();

  java.util.Vector findRow(int colIndex, String value);

  int getCurrentRow();

  void setCurrentRow(int index);

  java.util.Properties getCurrentRowProps();

  java.util.Vector getCurrentRowValues();

  java.util.Vector getRowValues(int index);

  void setCurrentValue(int index, String value) throws DataException;

  void merge(String key, ResultSet rset, boolean replaceOnly) throws DataException;

  void mergeFields(DataResultSet rset);

  void removeFields(String[] names);
}
