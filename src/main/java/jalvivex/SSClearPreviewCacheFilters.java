/*
 * Filter that deletes preview cache folders for rows the QssPreviewCacheByDate query returns for a
 * cutoff one day before now, then clears expired preview metadata using that same cutoff.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.util.Date;

public class SSClearPreviewCacheFilters implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder cxt, ExecutionContext ecxt)
    throws DataException, ServiceException
  {
    // remove preview cache entries older than one day
    long cutoffTime = System.currentTimeMillis() - 86400000L;
    Date cutoffDate = new Date(cutoffTime);
    // The cutoff goes to the query as ODBC-formatted text in the dCreateDate local.
    String cutoffString = LocaleUtils.formatODBC(cutoffDate);

    DataBinder queryBinder = new DataBinder();
    queryBinder.putLocal("dCreateDate", cutoffString);

    ResultSet rset = ws.createResultSet("QssPreviewCacheByDate", queryBinder);

    if ((rset != null) && (rset.isRowPresent())) {
      SSCommon.removePreviewCacheFolder(rset, ws);
    }
    // Metadata cleanup runs even when the query finds no rows.
    SSCommon.removeExpiredPreviewMetadata(cutoffTime);

    return 0;
  }
}
