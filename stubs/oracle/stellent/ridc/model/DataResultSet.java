/* Stand-in of the remote client library of the content server: a result set: its field names and rows. */
package oracle.stellent.ridc.model;

import java.util.ArrayList;
import java.util.List;

public class DataResultSet
{
  protected List<String> m_fields = new ArrayList<>();
  protected List<DataObject> m_rows = new ArrayList<>();

  public List<String> getFieldNames()
  {
    return m_fields;
  }

  public List<DataObject> getRows()
  {
    return m_rows;
  }

  /** A field of the result set: its name and its type (text unless the server says otherwise). */
  public static class Field
  {
    public enum Type
    {
      STRING, CHAR, DATE, INT, DECIMAL, BINARY
    }

    protected String m_name;
    protected Type m_type = Type.STRING;
    protected int m_decimalScale;

    public Field(String name)
    {
      m_name = name;
    }

    public String getName()
    {
      return m_name;
    }

    public Type getType()
    {
      return m_type;
    }

    public int getDecimalScale()
    {
      return m_decimalScale;
    }
  }

  public List<Field> getFields()
  {
    List<Field> fields = new ArrayList<>();
    for (String name : m_fields)
    {
      fields.add(new Field(name));
    }
    return fields;
  }

  public void setFields(List<Field> fields)
  {
    m_fields.clear();
    for (Field field : fields)
    {
      m_fields.add(field.getName());
    }
  }

  public void addRow(DataObject row)
  {
    m_rows.add(row);
  }

  /** Adds a row of the values in the order of the fields. */
  public void addRow(List<String> values)
  {
    DataObject row = new DataObject();
    for (int i = 0; i < m_fields.size() && i < values.size(); i++)
    {
      row.put(m_fields.get(i), values.get(i));
    }
    m_rows.add(row);
  }
}
