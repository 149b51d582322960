/*
 * Service handler methods that read and replace the URL map rules table. Reading delegates to
 * GalriMexUtils.loadGalriMex, which fills the request binder. Saving rebuilds the table from
 * numbered prefixN/mapN request fields and hands it to GalriMexUtils.saveGalriMex, which writes
 * it to disk and republishes it as the shared table.
 */
package galrimex;

import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;

import java.util.Vector;

/**
 * GalriMexHandler handles the editing of web-based URLs that will map to the
 * content item data file in configuration.
 */
public class GalriMexHandler extends ServiceHandler
{
  /**
   * Column order of the rows built by saveGalriMex: key, type, URL pattern; every added row must
   * supply its values in this order.
   */
  protected final String[] GALRIMEX_COLS =
  {
    "wumrKey",
    "wumrType",
    "wumrUrlPattern"
  };

  /**
   * Reads the current web-based URL map rules.
   */
  public void readGalriMex()
    throws DataException, ServiceException
  {
    GalriMexUtils.loadGalriMex(m_binder);
  }

  /**
   * Saves the current web-based URL map rules.
   */
  public void saveGalriMex()
    throws ServiceException
  {
    // The table is rebuilt from scratch, so any rule not posted in this request is dropped from
    // the saved file.
    DataResultSet urlMap = new DataResultSet(GALRIMEX_COLS);
    String value = m_binder.getAllowMissing("numRows");
    // A missing or unparsable numRows falls back to 0, so the loop adds nothing and an empty table
    // is saved.
    int numRows = NumberUtils.parseInteger(value, 0);
    // Fields are numbered from 1; with numRows=3 the loop reads prefix1..prefix3 and map1..map3,
    // and a pair where either value is missing or empty is skipped.
    for (int i = 1; i <= numRows; i++)
    {
      String prefix = m_binder.getLocal("prefix"+i);
      if (prefix != null && prefix.length() > 0)
      {
        String map = m_binder.getLocal("map"+i);
        if (map != null && map.length() > 0)
        {
          Vector v = new Vector();
          v.addElement(prefix);
          // Every saved rule gets the type suffix, the same type that loadGalriMex strips from
          // the in-memory table before merging the saved file back in.
          v.addElement("suffix");
          v.addElement(map);
          urlMap.addRow(v);
        }
      }
    }

    DataBinder binder = new DataBinder();
    binder.addResultSet("GalriMexRules", urlMap);
    GalriMexUtils.saveGalriMex(binder);
  }

  /**
   * Special data that identifies the version information for this service
   * handler.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 71489 $";
  }

}
