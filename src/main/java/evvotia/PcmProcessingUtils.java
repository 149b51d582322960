/*
 * Static PCM helpers: a cached query runner that temporarily binds a lookup key into the caller's
 * binder, and a date shifter. getCachedQuery only delegates to getCachedQueryEx. The query array
 * holds the query name in slot 0 and, in slot 1, the binder key under which the lookup value is
 * placed.
 */
package evvotia;

import commonutils.cache.CacheHandler;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * PcmProcessingUtils is a utility class used by PCM for processing.
 */

public class PcmProcessingUtils extends ServiceHandler
{
   /**
   * Get and cache ResultSet -
   * This method is used to cache a resultset.
   * @param key Value of the query parameter
   * @param strQueryArray QueryString and name of extra parameter used in the query.
   * @param ws Workspace used to run the query
   * @param binder Current Binder object
   * @return DataResultSet Return the filled out DataResultSet.
   * @throws ServiceException if anything goes wrong.
   * @throws DataException if anything goes wrong.
   */
  public static DataResultSet getCachedQuery(String key, String []strQueryArray,
      Workspace ws, DataBinder binder) throws ServiceException, DataException
  {
    return getCachedQueryEx(key, strQueryArray, ws, binder);
  }
  
  /**
   * Get and cache ResultSet -
   * This method is used to cache a resultset. The binder's local data is
   * restored after the query.
   * @param key Value of the query parameter
   * @param strQueryArray QueryString and name of extra parameter used in the query.
   * @param ws Workspace used to run the query
   * @param binder Current Binder object
   * @return DataResultSet Return the filled out DataResultSet.
   * @throws ServiceException if anything goes wrong.
   * @throws DataException if anything goes wrong.
   */
  public static DataResultSet getCachedQueryEx(String key, String []strQueryArray,
      Workspace ws, DataBinder binder) throws ServiceException, DataException
  {
    DataResultSet rset = null;
    // strQueryArray needs at least two entries. A null or empty slot 1 leaves key unbound, and the
    // query runs with whatever the binder already holds.
    String strQuery = strQueryArray[ 0 ];
    String strParameter = strQueryArray[ 1 ];
    
    // The clone is taken before the key is written so the finally can restore the caller's local
    // values even when the lookup throws; without it the key would stay in the caller's binder.
    Properties oldLocalData = (Properties)( binder.getLocalData() ).clone();

    try
    {    
      if ( strParameter != null && strParameter.length() > 0 )
      {
        binder.putLocal( strParameter, key );
      }
      
      rset = CacheHandler.getCachedQueryResultSetEx( strQuery, binder, ws );
    }
    finally
    {
      binder.setLocalData( oldLocalData );
    }

    return rset;
  }

  /**
   * Utility method to add month and day to a date.
   * @param dDate the Date to be added
   * @param Days the number of days to be added
   * @param Months the Number of months to be added
   */
  public static Date addDaysAndMonthsToDate( Date dDate, int Days, int Months )
  {

    // A null date returns null instead of a shifted date.
    if ( dDate == null )
    {
      return null;
    }

    Calendar offsetCalendar = GregorianCalendar.getInstance();
    offsetCalendar.setTime( dDate );
    // Months are added before days, which matters near month ends. For 30 Jan with one month and
    // one day in a non-leap year, this gives 28 Feb then 1 Mar, whereas adding days first would
    // end on 28 Feb. Negative counts subtract.
    offsetCalendar.add( Calendar.MONTH, Months );
    offsetCalendar.add( Calendar.DAY_OF_MONTH, Days );
  
    return offsetCalendar.getTime();
  }

  /**
   * Returns a fixed release-info string; arg is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
