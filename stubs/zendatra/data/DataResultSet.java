/* Stand-in of the host server core: a result set held as rows of strings in memory. */
package zendatra.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DataResultSet implements MutableResultSet
{
  protected List<FieldInfo> m_fieldList = new ArrayList<>();
  protected Vector<Vector> m_values = new Vector<>();
  protected int m_currentRow = 0;

  public DataResultSet()
  {
  }

  public DataResultSet(String[] fieldNames)
  {
    for (String name : fieldNames)
    {
      addField(name);
    }
  }

  protected FieldInfo addField(String name)
  {
    FieldInfo fi = new FieldInfo(name);
    fi.m_index = m_fieldList.size();
    m_fieldList.add(fi);
    for (Vector row : m_values)
    {
      row.add("");
    }
    return fi;
  }

  public int getFieldIndex(String name)
  {
    for (FieldInfo fi : m_fieldList)
    {
      if (fi.m_name.equals(name))
      {
        return fi.m_index;
      }
    }
    for (FieldInfo fi : m_fieldList)
    {
      if (fi.m_name.equalsIgnoreCase(name))
      {
        return fi.m_index;
      }
    }
    return -1;
  }

  public boolean first()
  {
    m_currentRow = 0;
    return isRowPresent();
  }

  public boolean next()
  {
    if (m_currentRow < m_values.size())
    {
      m_currentRow++;
    }
    return isRowPresent();
  }

  public boolean isRowPresent()
  {
    return m_currentRow >= 0 && m_currentRow < m_values.size();
  }

  public boolean isEmpty()
  {
    return m_values.isEmpty();
  }

  /** Sets the field of every row to the value. */
  public void fillField(int index, String value)
  {
    for (Vector row : m_values)
    {
      row.set(index, value);
    }
  }

  public int getNumFields()
  {
    return m_fieldList.size();
  }

  public int getNumRows()
  {
    return m_values.size();
  }

  public String getFieldName(int index)
  {
    return m_fieldList.get(index).m_name;
  }

  public boolean getFieldInfo(String name, FieldInfo info)
  {
    int index = getFieldIndex(name);
    if (index < 0)
    {
      return false;
    }
    info.copy(m_fieldList.get(index));
    return true;
  }

  /** The column's name, index, type and length. */
  public void getIndexFieldInfo(int index, FieldInfo info)
  {
    info.copy(m_fieldList.get(index));
  }

  /** Sets the type and length of the column at the index (a database column's). */
  public void setFieldType(int index, int type, int maxLen)
  {
    m_fieldList.get(index).m_type = type;
    m_fieldList.get(index).m_maxLen = maxLen;
  }

  public String getStringValue(int index)
  {
    if (!isRowPresent() || index < 0 || index >= m_fieldList.size())
    {
      return null;
    }
    Object value = m_values.get(m_currentRow).get(index);
    return (value == null) ? null : value.toString();
  }

  public String getStringValueByName(String name)
  {
    return getStringValue(getFieldIndex(name));
  }

  public void closeInternals()
  {
  }

  public Vector createEmptyRow()
  {
    Vector row = new Vector();
    for (int i = 0; i < m_fieldList.size(); i++)
    {
      row.add("");
    }
    return row;
  }

  public void addRow(Vector row)
  {
    m_values.add(row);
  }

  public void addRowWithList(List row)
  {
    m_values.add(new Vector(row));
  }

  public Vector getCurrentRowValues()
  {
    return isRowPresent() ? m_values.get(m_currentRow) : null;
  }

  public List getCurrentRowAsList()
  {
    return getCurrentRowValues();
  }

  public Vector getRowValues(int index)
  {
    return m_values.get(index);
  }

  public List getRowAsList(int index)
  {
    return (index >= 0 && index < m_values.size()) ? m_values.get(index) : null;
  }

  public int getCurrentRow()
  {
    return m_currentRow;
  }

  public void setCurrentRow(int index)
  {
    m_currentRow = index;
  }

  public void setCurrentValue(int index, String value) throws DataException
  {
    m_values.get(m_currentRow).set(index, value);
  }

  /** Moves the cursor to the first row whose column holds the value; null when none does. */
  public Vector findRow(int colIndex, String value)
  {
    for (int i = 0; i < m_values.size(); i++)
    {
      Object v = m_values.get(i).get(colIndex);
      if (value != null && value.equals(v))
      {
        m_currentRow = i;
        return m_values.get(i);
      }
    }
    return null;
  }

  /** Removes the row under the cursor; the cursor then stands on the row that followed it. */
  public boolean deleteCurrentRow()
  {
    if (!isRowPresent())
    {
      return false;
    }
    m_values.remove(m_currentRow);
    return true;
  }

  public void removeAll()
  {
    m_values.clear();
    m_currentRow = 0;
  }

  /** Adds the columns of the other result set that this one lacks. */
  /** Adds the other result set's columns that are missing here, with their type and length. */
  public void mergeFields(ResultSet rset)
  {
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      rset.getIndexFieldInfo(i, fi);
      if (getFieldIndex(fi.m_name) < 0)
      {
        FieldInfo added = addField(fi.m_name);
        added.m_type = fi.m_type;
        added.m_maxLen = fi.m_maxLen;
      }
    }
  }

  /** Copies every row of the other result set, column by column name. */
  public void copy(ResultSet rset)
  {
    if (m_fieldList.isEmpty() && rset != null)
    {
      mergeFields(rset);
    }
    m_values.clear();
    appendRows(rset);
    m_currentRow = 0;
  }

  protected void appendRows(ResultSet rset)
  {
    if (rset == null)
    {
      return;
    }
    int[] map = new int[m_fieldList.size()];
    for (int i = 0; i < map.length; i++)
    {
      map[i] = columnOf(rset, m_fieldList.get(i).m_name);
    }
    // a row set read from keeps its current row
    int current = (rset instanceof DataResultSet) ? ((DataResultSet) rset).m_currentRow : -1;
    for (boolean more = rset.first(); more; more = rset.next())
    {
      Vector row = createEmptyRow();
      for (int i = 0; i < map.length; i++)
      {
        if (map[i] >= 0)
        {
          String v = rset.getStringValue(map[i]);
          row.set(i, v == null ? "" : v);
        }
      }
      m_values.add(row);
    }
    if (current >= 0)
    {
      ((DataResultSet) rset).m_currentRow = current;
    }
  }

  static int columnOf(ResultSet rset, String name)
  {
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      if (rset.getFieldName(i).equalsIgnoreCase(name))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Merges the rows of the other result set: each row whose key column matches a row here takes
   * the values of the columns both have, other rows are appended unless only replacing.
   */
  public void merge(String key, ResultSet rset, boolean replaceOnly) throws DataException
  {
    int myKey = (key == null) ? -1 : getFieldIndex(key);
    int theirKey = (key == null) ? -1 : columnOf(rset, key);
    for (boolean more = rset.first(); more; more = rset.next())
    {
      List<Vector> targets = new ArrayList<>();
      if (myKey >= 0 && theirKey >= 0)
      {
        String k = rset.getStringValue(theirKey);
        for (Vector row : m_values)
        {
          if (k != null && k.equals(row.get(myKey)))
          {
            targets.add(row);
          }
        }
      }
      if (targets.isEmpty())
      {
        if (replaceOnly)
        {
          continue;
        }
        targets.add(createEmptyRow());
        m_values.add(targets.get(0));
      }
      for (Vector target : targets)
      {
        for (int i = 0; i < rset.getNumFields(); i++)
        {
          int index = getFieldIndex(rset.getFieldName(i));
          if (index >= 0)
          {
            target.set(index, rset.getStringValue(i));
          }
        }
      }
    }
  }

  public DataResultSet shallowClone()
  {
    DataResultSet clone = new DataResultSet();
    clone.m_fieldList = m_fieldList;
    clone.m_values = m_values;
    return clone;
  }

  public DataResultSet(List<String> fieldNames)
  {
    this(fieldNames.toArray(new String[0]));
  }

  public int getFieldInfoIndex(String name)
  {
    return getFieldIndex(name);
  }

  /** Like findRow, from the start row; flag 2 compares without regard to case. */
  public Vector findRow(int colIndex, String value, int startRow, int flags)
  {
    for (int i = startRow; i < m_values.size(); i++)
    {
      Object v = m_values.get(i).get(colIndex);
      if (value != null && ((flags & 2) != 0 ? value.equalsIgnoreCase((String) v) : value.equals(v)))
      {
        m_currentRow = i;
        return m_values.get(i);
      }
    }
    return null;
  }

  /** Copies at most maxRows rows of the other result set. */
  public void copy(ResultSet rset, int maxRows)
  {
    copy(rset);
    m_copyAborted = m_values.size() > maxRows;
    while (m_values.size() > maxRows)
    {
      m_values.remove(m_values.size() - 1);
    }
  }

  public void deleteRow(int index)
  {
    m_values.remove(index);
  }

  public void setRowValues(Vector row, int index)
  {
    m_values.set(index, row);
  }

  /** Adds the fields (FieldInfo) this result set lacks; each FieldInfo given gets its column's index. */
  public void mergeFieldsWithFlags(Vector fields, int flags)
  {
    for (Object fi : fields)
    {
      if (getFieldIndex(((FieldInfo) fi).m_name) < 0)
      {
        FieldInfo added = addField(((FieldInfo) fi).m_name);
        added.m_type = ((FieldInfo) fi).m_type;
        added.m_maxLen = ((FieldInfo) fi).m_maxLen;
      }
      ((FieldInfo) fi).m_index = getFieldIndex(((FieldInfo) fi).m_name);
    }
  }

  /** Removes the named columns and their values. */
  public void removeFields(String[] names)
  {
    for (String name : names)
    {
      int index = getFieldIndex(name);
      if (index < 0)
      {
        continue;
      }
      m_fieldList.remove(index);
      for (int i = index; i < m_fieldList.size(); i++)
      {
        m_fieldList.get(i).m_index = i;
      }
      for (Vector row : m_values)
      {
        row.remove(index);
      }
    }
  }

  public java.util.Map<String, String> getCurrentRowMap()
  {
    java.util.Map<String, String> map = new java.util.HashMap<>();
    for (FieldInfo fi : m_fieldList)
    {
      map.put(fi.m_name, getStringValue(fi.m_index));
    }
    return map;
  }

  public java.util.Properties getCurrentRowProps()
  {
    java.util.Properties props = new java.util.Properties();
    // a row's null value (a column the row has no value of) is empty, as Properties hold no null
    getCurrentRowMap().forEach((name, value) -> props.put(name, value == null ? "" : value));
    return props;
  }

  /** Sorts the rows (Vector) with the comparator; the cursor goes to the first row. */
  public void sortRows(java.util.Comparator<Vector> cmp)
  {
    m_values.sort(cmp);
    m_currentRow = 0;
  }

  /** The rows from startRow on whose column holds the value. */
  public List[] findRows(int colIndex, String value, int startRow, int flags)
  {
    List<List> rows = new ArrayList<>();
    for (int i = Math.max(startRow, 0); i < m_values.size(); i++)
    {
      if (value.equals(m_values.get(i).get(colIndex)))
      {
        rows.add(m_values.get(i));
      }
    }
    return rows.toArray(new List[0]);
  }

  /** Shares the other result set's fields and rows. */
  public void initShallow(DataResultSet rset)
  {
    m_fieldList = rset.m_fieldList;
    m_values = rset.m_values;
    m_currentRow = 0;
  }

  /** A date as the workspace writes it (ISO or JDBC form); null when empty or not a date. */
  public static java.util.Date parseDateValue(String value)
  {
    if (value == null || value.trim().isEmpty())
    {
      return null;
    }
    String v = value.trim().replace('T', ' ');
    for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"})
    {
      try
      {
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat(pattern);
        fmt.setLenient(false);
        return fmt.parse(v.length() > pattern.length() ? v.substring(0, pattern.length()) : v);
      }
      catch (java.text.ParseException e)
      {
        continue;
      }
    }
    return null;
  }

  public boolean canRenameFields()
  {
    return true;
  }

  public boolean renameField(String from, String to)
  {
    int index = getFieldIndex(from);
    if (index < 0)
    {
      return false;
    }
    m_fieldList.get(index).m_name = to;
    return true;
  }

  public boolean previous()
  {
    m_currentRow--;
    return isRowPresent();
  }

  public void mergeFieldsWithFlags(List fields, int flags)
  {
    mergeFieldsWithFlags(new Vector(fields), flags);
  }

  /** Takes over the columns of the other result set, without its rows. */
  /** Takes the other result set's columns, each of them, a name given twice too (a join's *). */
  public void copyFieldInfo(ResultSet rset)
  {
    m_fieldList.clear();
    m_values.clear();
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      rset.getIndexFieldInfo(i, fi);
      FieldInfo added = addField(fi.m_name);
      added.m_type = fi.m_type;
      added.m_maxLen = fi.m_maxLen;
    }
  }

  public boolean init(zendatra.common.Table table)
  {
    copyFieldInfo(new DataResultSet(table.m_colNames));
    for (String[] row : table.m_rows)
    {
      addRowWithList(java.util.Arrays.asList(row));
    }
    return true;
  }

  public boolean getFieldInfoByIndex(int index, FieldInfo info)
  {
    if (index < 0 || index >= m_fieldList.size())
    {
      return false;
    }
    getIndexFieldInfo(index, info);
    info.m_type = m_fieldList.get(index).m_type;
    return true;
  }

  /** The format of the dates the rows hold: the one set, else the ODBC form. */
  public zendatra.common.IdcDateFormat getDateFormat()
  {
    return (m_idcDateFormat == null) ? zendatra.common.LocaleResources.m_odbcFormat : m_idcDateFormat;
  }

  /** A row of the values the parameters give for each column, empty where they give none. */
  public Vector createRow(Parameters params) throws DataException
  {
    Vector row = new Vector();
    populateListWithValues(row, params, 0);
    return row;
  }

  public List createEmptyRowAsList()
  {
    return createEmptyRow();
  }

  public void insertRowAt(Vector row, int index)
  {
    m_values.add(index, row);
  }

  public void insertRowWithListAt(List row, int index)
  {
    m_values.add(index, new Vector(row));
  }

  /** Appends the rows of the other result set, by column name. */
  public void appendCompatibleRows(DataResultSet rset)
  {
    appendRows(rset);
  }

  /** Copies the rows of the other result set; its columns first when asked. */
  public void copyEx(ResultSet rset, int maxRows, boolean copyFields)
  {
    if (copyFields)
    {
      copyFieldInfo(rset);
    }
    copy(rset);
    m_copyAborted = maxRows > 0 && m_values.size() > maxRows;
    while (maxRows > 0 && m_values.size() > maxRows)
    {
      m_values.remove(m_values.size() - 1);
    }
  }

  /** Copies the rows of the other result set from its current row on, at most the filter's maximum. */
  public void copyFilteredEx(ResultSet rset, String name, SimpleResultSetFilter filter, boolean allowEmpty)
  {
    if (m_fieldList.isEmpty())
    {
      mergeFields(rset);
    }
    m_values.clear();
    m_copyAborted = false;
    for (; rset.isRowPresent(); rset.next())
    {
      if (filter != null && filter.m_isFilterMaxRows && m_values.size() >= filter.m_maxRows)
      {
        m_copyAborted = true;
        break;
      }
      Vector row = createEmptyRow();
      for (FieldInfo fi : m_fieldList)
      {
        int i = columnOf(rset, fi.m_name);
        row.set(fi.m_index, (i < 0 || rset.getStringValue(i) == null) ? "" : rset.getStringValue(i));
      }
      m_values.add(row);
    }
    m_currentRow = 0;
  }

  /** Adds the other result set's columns, then merges its rows on the key. */
  public void mergeWithFlags(String key, ResultSet rset, int flags, int maxRows) throws DataException
  {
    mergeFields(rset);
    merge(key, rset, false);
  }

  public void mergeEx(String key, ResultSet rset, boolean replaceOnly, int maxRows) throws DataException
  {
    merge(key, rset, replaceOnly);
    while (maxRows > 0 && m_values.size() > maxRows)
    {
      m_values.remove(m_values.size() - 1);
    }
  }

  /** Rows are found by a scan here, so an index needs no building. */
  public void createIndex(String name, int[] columns)
  {
  }

  protected List getResultSetValues(ResultSet rset, int numFields)
  {
    Vector row = new Vector();
    for (int i = 0; i < numFields; i++)
    {
      String v = rset.getStringValue(i);
      row.add(v == null ? "" : v);
    }
    return row;
  }

  /** Adds the fields (FieldInfo) at the end, as mergeFieldsWithFlags does. */
  public void appendFields(Vector fields)
  {
    mergeFieldsWithFlags(fields, 0);
  }

  /** Takes the fields of the other set and those of its rows whose column holds the value. */
  public void copySimpleFiltered(DataResultSet rset, String column, String value)
  {
    m_fieldList.clear();
    m_values.clear();
    mergeFields(rset);
    int index = rset.getFieldIndex(column);
    for (int i = 0; index >= 0 && i < rset.getNumRows(); i++)
    {
      Vector row = rset.getRowValues(i);
      if (value != null && value.equals(row.get(index)))
      {
        addRow((Vector) row.clone());
      }
    }
    first();
  }

  /** Fills the list with the parameters' value of each column, empty where they have none. */
  public void populateListWithValues(List list, Parameters params, int flags) throws DataException
  {
    list.clear();
    for (FieldInfo fi : m_fieldList)
    {
      String value;
      try
      {
        value = params.get(fi.m_name);
      }
      catch (DataException e)
      {
        value = null;
      }
      list.add(value == null ? "" : value);
    }
  }

  public void setDateFormat(zendatra.common.IdcDateFormat format)
  {
    m_idcDateFormat = format;
  }

  protected zendatra.common.IdcDateFormat m_idcDateFormat;

  /** Copies the rows whose column value the filter accepts (checkRow answers 1). */
  public void copyFiltered(DataResultSet rset, String column, ResultSetFilter filter)
  {
    m_fieldList = new ArrayList<>();
    m_values = new Vector<>();
    mergeFields(rset);
    int col = rset.getFieldIndex(column);
    for (int i = 0; i < rset.getNumRows(); i++)
    {
      Vector row = rset.getRowValues(i);
      if (filter.checkRow((String) row.get(col), m_values.size(), row) == 1)
      {
        m_values.add(new Vector(row));
      }
    }
    m_currentRow = 0;
  }

  /** A row of the values the parameters give for the columns ("" for a missing one). */
  public List createRowAsList(Parameters params)
  {
    List row = new ArrayList();
    for (FieldInfo fi : m_fieldList)
    {
      String value;
      try
      {
        value = params.get(fi.m_name);
      }
      catch (DataException e)
      {
        value = "";
      }
      row.add(value);
    }
    return row;
  }

  /** Copies the rows whose column holds the value, case ignored when asked. */
  public void copySimpleFiltered(DataResultSet rset, String column, String value, boolean isIgnoreCase)
  {
    copyFiltered(rset, column, (val, n, row) -> (isIgnoreCase ? value.equalsIgnoreCase(val) : value.equals(val)) ? 1 : 0);
  }

  /** Set when the last copy stopped at its maximum number of rows. */
  protected boolean m_copyAborted;

  public boolean isCopyAborted()
  {
    return m_copyAborted;
  }

  public boolean last()
  {
    m_currentRow = m_values.size() - 1;
    return m_currentRow >= 0;
  }

  public void mergeFields(DataResultSet rset)
  {
    mergeFields((ResultSet) rset);
  }

  /** Removes the rows whose key value is in the key column of the other result set (ignoring case when asked). */
  public void mergeDelete(String key, ResultSet rset, boolean ignoreCase)
  {
    int myKey = getFieldIndex(key);
    int theirKey = columnOf(rset, key);
    if (myKey < 0 || theirKey < 0)
    {
      return;
    }
    for (boolean more = rset.first(); more; more = rset.next())
    {
      String k = rset.getStringValue(theirKey);
      m_values.removeIf(row -> k != null && (ignoreCase ? k.equalsIgnoreCase((String) row.get(myKey))
        : k.equals(row.get(myKey))));
    }
    m_currentRow = 0;
  }

  public void copyFiltered(ResultSet rset, String column, ResultSetFilter filter)
  {
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    copyFiltered(drset, column, filter);
  }

  /** Copies the rows the filter accepts; the dates stay as the database wrote them. */
  public void copyFilteredDbFormatEx(ResultSet rset, String column, ResultSetFilter filter, boolean allowEmpty,
    boolean isDbFormat)
  {
    copyFiltered(rset, column, filter);
  }

  /** The number of rows a subclass keeps outside m_values (a segmented result set). */
  protected int m_numRows;
  /** The fields by name, for a subclass that looks them up often. */
  protected java.util.Map m_fieldMapping = new java.util.HashMap();

  /** Empties the rows and puts the cursor before the first. */
  public void reset()
  {
    m_values = new Vector<>();
    m_currentRow = 0;
  }

  /** An empty row for the number of fields. */
  protected List createNewRowList(int size)
  {
    return new Vector(size);
  }

  protected List cloneList(List list)
  {
    return new Vector(list);
  }
}
