/*
 * Helpers for content sources. A missing or blank source is treated as "CS". External sources are
 * checked against the shared ExternalSource table, and external items are read through a query
 * whose name starts with the source name.
 */
package relatedcontent;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class RelatedExternalUtils
{
  public static String normalizeSource(String source)
  {
    if( (source == null) || source.trim().equals("") )
    {
      source = "CS";
    }
    return source;
  }

  /**
   * Throws when no ExternalSource table is loaded at all.
   */
  public static String getTableName(String source)
    throws DataException, ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("ExternalSource");
    if( drset == null )
    {
      String errorMsg = LocaleResources.getString(
            "csRelatedContentNoExternalSources", null);
      throw new ServiceException(errorMsg);
    }

    int sourceIndex = ResultSetUtils.getIndexMustExist(drset, "sourceName");
    Vector row = drset.findRow(sourceIndex, source);

    // When the full string matches no row, the part before the first comma is tried. For example,
    // "Ext,extra" is retried as "Ext". A string that starts with a comma is not cut down.
    if( row == null )
    {
      int indexOfSeparator = source.indexOf(",");
      if( indexOfSeparator > 0 )
      {
        source = source.substring(0, indexOfSeparator);
        row = drset.findRow(sourceIndex, source);
      }
    }


    // "CS" does not need a row in the table, so it passes this check even when the lookup failed.
    if( (row == null) && !source.equals("CS") )
    {
      String errorMsg = LocaleResources.getString(
            "csRelatedContentExternalSourceNotExists", null, source);
      throw new ServiceException(errorMsg);
    }

    return ResultSetUtils.getValue(drset, "tableName");
  }

  public static DataResultSet getDocInfo(Workspace ws, String source, String docID)
    throws DataException, ServiceException
  {
    // Called for its exceptions only, so an unknown source fails before any query is run.
    getTableName(source); // error check for table
    // The query name is the source name followed by a fixed suffix. For example, source "Ext" runs
    // "ExtQexternalDocInfo", so each external source needs its own query of that form.
    String query = source + "QexternalDocInfo";

    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);
    binder.putLocal("dSource", source);
    ResultSet rset = ws.createResultSet(query, binder);
    if( rset.isEmpty() )
    {
      String errorMsg = LocaleResources.getString(
            "csRelatedContentExternalItemNotExists", null, source, docID);
      throw new ServiceException(errorMsg);
    }

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    return drset;
  }


///////////////////////////////////////////////////////////////////////////////
// static versioning method
///////////////////////////////////////////////////////////////////////////////
  /**
   * Retrieves version information.
   *
   * @return version string
   */
  public static Object idcVersionInfo(Object thisClass)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
