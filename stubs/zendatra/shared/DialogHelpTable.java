/* Stand-in of the host server core: the help page of each dialog, rows (dialog, page) of the shared table DialogHelpTable; the host ships none. */
package zendatra.shared;

import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;

public class DialogHelpTable
{
  public static String getHelpPage(String dialogName) throws ServiceException
  {
    DataResultSet table = SharedObjects.getTable("DialogHelpTable");
    java.util.Vector row = (table == null) ? null : table.findRow(0, dialogName);
    if (row == null)
    {
      throw new ServiceException("!csHelpPageNotFound," + dialogName);
    }
    return (String) row.get(1);
  }
}
