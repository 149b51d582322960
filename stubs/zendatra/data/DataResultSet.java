/* Stand-in of the host server core: a result set held as rows of strings in memory. */
package zendatra.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DataResultSet implements ResultSet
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
    FieldInfo fi = m_fieldList.get(index);
    info.m_name = fi.m_name;
    info.m_index = fi.m_index;
    info.m_type = fi.m_type;
    return true;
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

  public void setCurrentValue(int index, String value)
  {
    m_values.get(m_currentRow).set(index, value);
  }

  /** Moves the cursor to the first row whose column holds the value; null when none does. */
  public Vector findRow(int colIndex, String value)
  {
    for (int i = 0; i < m_values.size(); i++)
    {
      Object v = m_values.get(i).get(colIndex);
      if (value.equals(v))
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
  public void mergeFields(ResultSet rset)
  {
    for (int i = 0; i < rset.getNumFields(); i++)
    {
      String name = rset.getFieldName(i);
      if (getFieldIndex(name) < 0)
      {
        addField(name);
      }
    }
  }

  /** Copies every row of the other result set, column by column name. */
  public void copy(ResultSet rset)
  {
    if (m_fieldList.isEmpty())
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
   * Merges the rows of the other result set: a row whose key column matches a row here replaces
   * the values of the columns both have, other rows are appended unless only replacing.
   */
  public void merge(String key, ResultSet rset, boolean replaceOnly)
  {
    int myKey = (key == null) ? -1 : getFieldIndex(key);
    int theirKey = (key == null) ? -1 : columnOf(rset, key);
    for (boolean more = rset.first(); more; more = rset.next())
    {
      Vector target = null;
      if (myKey >= 0 && theirKey >= 0)
      {
        String k = rset.getStringValue(theirKey);
        for (Vector row : m_values)
        {
          if (k != null && k.equals(row.get(myKey)))
          {
            target = row;
            break;
          }
        }
      }
      if (target == null)
      {
        if (replaceOnly)
        {
          continue;
        }
        target = createEmptyRow();
        m_values.add(target);
      }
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

  public DataResultSet shallowClone()
  {
    DataResultSet clone = new DataResultSet();
    clone.m_fieldList = m_fieldList;
    clone.m_values = m_values;
    return clone;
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

  public java.util.Properties getCurrentRowProps()
  {
    java.util.Properties props = new java.util.Properties();
    for (int i = 0; isRowPresent() && i < m_fieldList.size(); i++)
    {
      props.put(m_fieldList.get(i).m_name, getStringValue(i));
    }
    return props;
  }
}
