/*
 * Stand-in of the host server core: a shared table of schema objects of one kind, a row each,
 * the first column naming the object.
 */
package zendatra.shared.schema;

import zendatra.data.DataResultSet;

public class SchemaViewConfig extends DataResultSet
{
  public SchemaData getData(String name)
  {
    for (boolean more = first(); more; more = next())
    {
      if (name.equals(getStringValue(0)))
      {
        SchemaData data = newData();
        data.m_name = name;
        for (int i = 0; i < getNumFields(); i++)
        {
          data.m_data.put(getFieldName(i), getStringValue(i));
        }
        return data;
      }
    }
    return null;
  }

  protected SchemaData newData()
  {
    return new SchemaViewData();
  }
}
