/* Stand-in of the host server core's desktop toolkit: what fills a view: the rows of its filters, and the answer to a changed selection. */
package zendatra.shared.gui;

import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

public interface RefreshView
{
  /** The binder whose result set rsetName holds the rows that the filters (the view's where clauses) keep. */
  DataBinder refresh(String rsetName, Vector filterData, DataResultSet defSet) throws ServiceException;

  void checkSelection();
}
