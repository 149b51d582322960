/* Stand-in of the host server core: a result set whose rows can be counted and changed. */
package zendatra.data;

public interface MutableResultSet extends ResultSet
{
  int getNumRows();

  void addRow(java.util.Vector row);

  void appendFields(java.util.Vector fields);

  void copy(ResultSet rset);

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
