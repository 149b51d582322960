/* Stand-in of the host server core: the types of the document fields. */
package zendatra.shared;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public class DocFieldUtils
{
  /** Marks the binder's date fields, as the metadata definitions give them, and the revision dates. */
  public static void setFieldTypes(DataBinder binder)
  {
    for (String field : new String[] {"dInDate", "dOutDate", "dCreateDate", "dReleaseDate"})
    {
      binder.setFieldType(field, "date");
    }
    DataResultSet defs = SharedObjects.getTable("DocMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      if ("Date".equalsIgnoreCase(defs.getStringValueByName("dType")))
      {
        binder.setFieldType(defs.getStringValueByName("dName"), "date");
      }
    }
  }
}
