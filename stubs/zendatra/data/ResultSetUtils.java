/* Stand-in of the host server core: helpers over result sets. */
package zendatra.data;

public class ResultSetUtils
{
  public static int getIndexMustExist(ResultSet rset, String name) throws DataException
  {
    FieldInfo fi = new FieldInfo();
    if (!rset.getFieldInfo(name, fi))
    {
      throw new DataException("!csRsetMissingField," + name);
    }
    return fi.m_index;
  }

  public static String getValue(ResultSet rset, String name)
  {
    return (rset == null) ? null : rset.getStringValueByName(name);
  }

  /** Field infos of the names (all of the result set's fields when null). */
  public static FieldInfo[] createInfoList(ResultSet rset, String[] names, boolean mustExist)
    throws DataException
  {
    if (names == null)
    {
      names = getFieldListAsStringArray(rset);
    }
    FieldInfo[] infos = new FieldInfo[names.length];
    for (int i = 0; i < names.length; i++)
    {
      infos[i] = new FieldInfo();
      if (!rset.getFieldInfo(names[i], infos[i]) && mustExist)
      {
        throw new DataException("!csRsetMissingField," + names[i]);
      }
    }
    return infos;
  }

  /** Field infos of the names, of the type. */
  public static java.util.Vector createFieldInfo(String[] names, int type)
  {
    java.util.Vector list = new java.util.Vector();
    for (String name : names)
    {
      list.add(new FieldInfo(name));
    }
    return list;
  }

  /** Appends the columns, each row holding their default values. */
  public static void addColumnsWithDefaultValues(DataResultSet rset, Object options, String[] values, String[] names)
  {
    DataResultSet added = new DataResultSet(names);
    rset.mergeFields(added);
    for (int i = 0; i < names.length; i++)
    {
      rset.fillField(rset.getFieldIndex(names[i]), values[i]);
    }
  }

  /** The values of the columns, row by row. */
  public static String[][] createStringTable(ResultSet rset, String[] columns) throws DataException
  {
    DataResultSet rows = new DataResultSet();
    rows.copy(rset);
    return createStringTable(rows, columns);
  }

  /** The values of the columns, row by row. */
  public static String[][] createStringTable(DataResultSet rset, String[] columns) throws DataException
  {
    String[][] table = new String[rset.getNumRows()][columns.length];
    int[] indexes = new int[columns.length];
    for (int j = 0; j < columns.length; j++)
    {
      indexes[j] = getIndexMustExist(rset, columns[j]);
    }
    for (int i = 0; i < table.length; i++)
    {
      java.util.Vector row = rset.getRowValues(i);
      for (int j = 0; j < columns.length; j++)
      {
        table[i][j] = (String) row.get(indexes[j]);
      }
    }
    return table;
  }

  /** Sorts the rows by the columns, as text, ascending. */
  public static void sortResultSet(DataResultSet rset, String[] columns) throws DataException
  {
    int[] indexes = new int[columns.length];
    for (int j = 0; j < columns.length; j++)
    {
      indexes[j] = rset.getFieldIndex(columns[j]);
    }
    rset.sortRows((a, b) -> {
      for (int index : indexes)
      {
        int c = (index < 0) ? 0 : String.valueOf(a.get(index)).compareTo(String.valueOf(b.get(index)));
        if (c != 0)
        {
          return c;
        }
      }
      return 0;
    });
  }

  public static void sortResultSet(DataResultSet rset, zendatra.common.IdcComparator cmp)
  {
    rset.sortRows(cmp::compare);
  }

  /** The value of the result column in the first row whose key column holds the key; null if none. */
  public static String findValue(ResultSet rset, String keyColumn, String key, String resultColumn) throws DataException
  {
    if (rset == null)
    {
      return null;
    }
    int keyIndex = rset.getFieldInfoIndex(keyColumn);
    int resultIndex = rset.getFieldInfoIndex(resultColumn);
    if (keyIndex < 0 || resultIndex < 0)
    {
      return null;
    }
    for (boolean more = rset.first(); more; more = rset.next())
    {
      if (key.equals(rset.getStringValue(keyIndex)))
      {
        return rset.getStringValue(resultIndex);
      }
    }
    return null;
  }

  /** The binder's result set of the name when it can be changed in place; else null. */
  public static DataResultSet getMutableResultSet(DataBinder binder, String name, boolean mustExist, boolean copy)
  {
    ResultSet rset = binder.getResultSet(name);
    return (rset instanceof DataResultSet) ? (DataResultSet) rset : null;
  }

  /** Adds (or fills) the column with the map's value for each row's key. */
  public static void addColumnWithMappedValues(DataResultSet drset, String table, String keyColumn, String column,
    java.util.Map map)
  {
    drset.mergeFieldsWithFlags(new java.util.Vector(java.util.Arrays.asList(new FieldInfo(column))), 0);
    int keyIndex = drset.getFieldIndex(keyColumn);
    int index = drset.getFieldIndex(column);
    for (boolean more = drset.first(); more && keyIndex >= 0; more = drset.next())
    {
      Object value = map.get(drset.getStringValue(keyIndex));
      try
      {
        drset.setCurrentValue(index, value == null ? "" : value.toString());
      }
      catch (DataException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

  public static java.util.Map getCurrentRowMap(ResultSet rset)
  {
    java.util.Map map = new java.util.HashMap();
    for (int i = 0; rset.isRowPresent() && i < rset.getNumFields(); i++)
    {
      String value = rset.getStringValue(i);
      map.put(rset.getFieldName(i), value == null ? "" : value);
    }
    return map;
  }

  public static java.util.Properties getCurrentRowProps(ResultSet rset)
  {
    java.util.Properties props = new java.util.Properties();
    props.putAll(getCurrentRowMap(rset));
    return props;
  }

  /** One row holding the properties, a column for each key. */
  public static DataResultSet createResultSetFromProperties(java.util.Properties props)
  {
    return createResultSetFromProperties(props, props.keySet().toArray(new String[0]));
  }

  public static DataResultSet createResultSetFromProperties(java.util.Properties props, String[] fields)
  {
    DataResultSet drset = new DataResultSet(fields);
    java.util.Vector row = new java.util.Vector();
    for (String field : fields)
    {
      row.add(props.getProperty(field, ""));
    }
    drset.addRow(row);
    drset.first();
    return drset;
  }

  /** A result set of one column holding each value of the list. */
  public static DataResultSet createResultSetFromList(String name, java.util.List<String> list, String column)
  {
    DataResultSet drset = new DataResultSet(new String[] {column == null ? "value" : column});
    for (String value : list)
    {
      drset.addRowWithList(java.util.Arrays.asList(value));
    }
    return drset;
  }

  /** The values of the column (the first when null) in the rows whose filter column holds the value. */
  public static String[] createFilteredStringArrayForColumn(ResultSet rset, String column, String filterColumn,
    String filterValue, boolean ignoreCase, boolean unique)
  {
    int index = (column == null) ? 0 : rset.getFieldInfoIndex(column);
    int filterIndex = (filterColumn == null) ? -1 : rset.getFieldInfoIndex(filterColumn);
    java.util.List<String> values = new java.util.ArrayList<>();
    for (boolean more = rset.first(); more && index >= 0; more = rset.next())
    {
      String f = (filterIndex < 0) ? null : rset.getStringValue(filterIndex);
      if (filterIndex < 0 || (ignoreCase ? filterValue.equalsIgnoreCase(f) : filterValue.equals(f)))
      {
        String value = rset.getStringValue(index);
        if (!unique || !values.contains(value))
        {
          values.add(value);
        }
      }
    }
    return values.toArray(new String[0]);
  }

  public static java.util.Date getDateValue(ResultSet rset, String column)
  {
    return rset.getDateValueByName(column);
  }

  /** The value of the column in the current row; null when there is no such column or row. */
  public static String getStringValueIfExists(ResultSet rset, int index)
  {
    if (index < 0 || index >= rset.getNumFields() || !rset.isRowPresent())
    {
      return null;
    }
    return rset.getStringValue(index);
  }

  public static String findValueIgnoreCase(DataResultSet rset, String keyColumn, String key, String resultColumn)
  {
    int keyIndex = rset.getFieldIndex(keyColumn);
    int resultIndex = rset.getFieldIndex(resultColumn);
    for (int i = 0; keyIndex >= 0 && resultIndex >= 0 && i < rset.getNumRows(); i++)
    {
      java.util.Vector row = rset.getRowValues(i);
      if (key != null && key.equalsIgnoreCase((String) row.get(keyIndex)))
      {
        return (String) row.get(resultIndex);
      }
    }
    return null;
  }

  public static String[] getFieldListAsStringArray(ResultSet rset)
  {
    String[] names = new String[rset.getNumFields()];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = rset.getFieldName(i);
    }
    return names;
  }

  /** The rows whose first column holds the value, as strings of the other columns. */
  public static String[][] createFilteredStringTable(ResultSet rset, String[] columns, String value)
    throws DataException
  {
    int[] index = new int[columns.length];
    for (int i = 0; i < columns.length; i++)
    {
      index[i] = rset.getFieldInfoIndex(columns[i]);
    }
    java.util.List<String[]> rows = new java.util.ArrayList<>();
    for (boolean more = rset.first(); more && index[0] >= 0; more = rset.next())
    {
      if (value.equals(rset.getStringValue(index[0])))
      {
        String[] row = new String[columns.length - 1];
        for (int i = 1; i < columns.length; i++)
        {
          row[i - 1] = (index[i] < 0) ? null : rset.getStringValue(index[i]);
        }
        rows.add(row);
      }
    }
    return rows.toArray(new String[0][]);
  }
}
