/* The PelmeTia filter's helpers: the date fields among a table of metadata field definitions. */
package pelmetia;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;

public class PelmeTiaFilter
{
  /** The rows of the definitions (dName, dType, ...) whose dType is Date; an empty set of its fields without any. */
  public static DataResultSet createResultSetOfDateFieldsFromResultSet(Workspace ws, DataBinder binder,
    ExecutionContext cxt, DataResultSet defs)
  {
    if (defs == null)
    {
      return new DataResultSet(new String[] { "dName", "dType" });
    }
    DataResultSet dates = new DataResultSet();
    dates.copyFieldInfo(defs);
    int type = defs.getFieldIndex("dType");
    for (int i = 0; i < defs.getNumRows(); i++)
    {
      if ("Date".equalsIgnoreCase((String) defs.getRowValues(i).get(type)))
      {
        dates.addRow((java.util.Vector) defs.getRowValues(i).clone());
      }
    }
    return dates;
  }
}
