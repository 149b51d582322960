/* Stand-in of the host server core: the shared table of schema fields, a row each. */
package zendatra.shared.schema;

import java.util.Vector;
import zendatra.data.DataBinder;

public class SchemaFieldConfig extends SchemaViewConfig
{
  protected SchemaData newData()
  {
    return new SchemaFieldData();
  }

  /** Puts the field that schFieldName names, its values from the binder, in place of its row. */
  public void update(DataBinder binder, long timestamp)
  {
    String name = binder.getLocal("schFieldName");
    if (getNumFields() == 0)
    {
      addField("schFieldName");
    }
    for (Object key : binder.getLocalData().keySet())
    {
      if (getFieldIndex((String) key) < 0)
      {
        addField((String) key);
      }
    }
    Vector row = findRow(0, name);
    if (row == null)
    {
      row = createEmptyRow();
      addRow(row);
    }
    for (int i = 0; i < getNumFields(); i++)
    {
      String value = binder.getLocal(getFieldName(i));
      row.set(i, value == null ? "" : value);
    }
  }
}
