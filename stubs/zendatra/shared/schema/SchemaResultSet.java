/*
 * Stand-in of the host server core: a shared table of schema objects of one kind, a row each, the
 * first column naming the object.
 */
package zendatra.shared.schema;

import zendatra.data.DataResultSet;

public class SchemaResultSet extends DataResultSet
{
  /** The object of the current row. */
  public SchemaData getData()
  {
    if (!isRowPresent())
    {
      return null;
    }
    SchemaData data = newData();
    data.m_name = getStringValue(0);
    for (int i = 0; i < getNumFields(); i++)
    {
      data.m_data.put(getFieldName(i), getStringValue(i));
    }
    return data;
  }

  /** The named object. */
  public SchemaData getData(String name)
  {
    for (boolean more = first(); more; more = next())
    {
      if (name.equals(getStringValue(0)))
      {
        return getData();
      }
    }
    return null;
  }

  protected SchemaData newData()
  {
    return new SchemaData();
  }
}
