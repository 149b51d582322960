/*
 * Serves the admin requests behind the Content Tracker applet. Each public no-argument method
 * reads its inputs from the request binder's locals or result sets, hands the work to the shared
 * DataReducer instance, SctConfigInfo, ScsLogFileMgr or SctServiceFilter, and writes its answer
 * back into the same binder as locals or named result sets. Date and cycle inputs may hold several
 * values separated by semicolons. parseTokens splits them, and the methods walk the arrays by
 * index, pairing the i-th date with the i-th cycle. All diagnostics go through trace to the
 * pelravia trace section.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements the server side services to support the
 * Content Tracker admin applet processing.
 */
public class SctAdminService extends Service
{

  /**
   * Implements the initConfig service operation.  Calls
   * ScsLogFileMgr.checkFiles( ) to make sure that the
   * log files are ready.
   *
   * throws ServiceException if ScsLogFileMgr.checkFiles( ) fails.
   */
  public void initConfig( ) throws ServiceException
  {
    // checkFiles runs first, so a failure stops the service before any result set is added to the
    // binder.
    try
    {
      ScsLogFileMgr.checkFiles( );
    }
    catch( Exception ex )
    {
        // Any exception, not only a ServiceException, becomes a localized message built from the
        // csSctErrDataEngineInit key with the original message as its argument; the original
        // exception is not chained.
        String errMsg = LocaleUtils.encodeMessage( "csSctErrDataEngineInit", null, ex.getMessage() );
        throw new ServiceException(LocaleResources.localizeMessage( errMsg, null ) );
    }

    // Grab the AppletHelpPages Result Set from the SharedObjects
    // cache and add it to this binder.
    DataResultSet drsHelpPages = SharedObjects.getTable("AppletHelpPages");
    // The cached table is added under the same name it has in SharedObjects, so the applet reads
    // it as AppletHelpPages.
    m_binder.addResultSet( "AppletHelpPages", drsHelpPages);
  }


  /**
  * Implements the reduceData( ) service operation.  Calls the DataReducer
  * instance to perform the reduction.
  *
  * @throws ServiceException if raised by the DataReducer.
  */
  public void reduceData( ) throws ServiceException
  {

    // The SctLogDate and SctLogCycle can be semicolon-delimited lists
    // of values.
    String[] dates = parseTokens(m_binder.getLocal("SctLogDate"));
    // Both lists are split the same way, so the i-th cycle pairs with the i-th date, and the loop
    // below is bounded by the date count only.
    String[] cycles = parseTokens(m_binder.getLocal("SctLogCycle"));

    // Note that the arrays should be the same length, but
    // there could be blank items in cycles.
    for (int i = 0; i < dates.length; i++)
    {
      // A null or empty cycle entry is replaced in the array with "new", so both the trace line
      // and the reducer see "new" rather than a blank.
      if (cycles[i] == null || cycles[i].equals(""))
      {
        cycles[i] = "new";
      }

      trace(false, "reduceData", "Calling DataReducer for date = " + dates[i] +
            "; cycle = " + cycles[i]);
      // Each date is reduced in turn through the single shared DataReducer instance; a
      // ServiceException for one date ends the loop, and the later dates are not reduced.
      DataReducer.m_dataReducer.reduceData(dates[i], cycles[i]);
    }
  }

  /**
   * Implements the stopReduction( ) service operation.  Calls the DataReducer
   * instance to stop the operation and return the status flag.
   *
   * @throws ServiceException if raised by the DataReducer.
   */
  public void stopReduction( ) throws ServiceException
  {
    // The SctLogDate can be a semicolon-delimited list
    // of values.
    String[] dates = parseTokens(m_binder.getLocal("SctLogDate"));

    // The flag starts false and is only ever raised, so the result is true if at least one date's
    // stop call returned true.
    boolean result = false;
    for (int i = 0; i < dates.length; i++)
    {
      // There is no early exit. For three dates returning false, true, false, all three are asked
      // to stop and the flag ends true.
      if (DataReducer.m_dataReducer.stopReduction(dates[i]) == true)
      {
        result = true;
      }
    }

    // Create the status flag.
    m_binder.putLocal("SctTrackerStopRedResult", result == true ? "true" : "false");
  }

  /**
   * Implements the getAvailDates( ) sevice operation.  Calls the DataReducer
   * getAvailDates( ) method.
   *
   * @throws ServiceException if raised by DataReducer.getAvailDates( ).
   */
  public void getAvailDates( ) throws ServiceException
  {
    trace(false, "getAvailDates", "Called to get available dates.");
    DataResultSet drs = DataReducer.m_dataReducer.getAvailDates( );
    trace(false, "getAvailDates", "Returning " + drs.getNumRows( ) + " dates.");
    m_binder.addResultSet("AvailableDates", drs);
  }

  /**
   * Implements the getTrackerConfigInfo( ) service operation.  Calls
   * SctConfigInfo.getTrackerConfigInfo( ) to get the configuration properties
   * object and then copies the values into the binder as local properties.
   *
   * @throws ServiceException if raised by SctConfigInfo.getTrackerConfigInfo( ).
   */
  public void getTrackerConfigInfo( ) throws ServiceException
  {
    try {
      // The config properties are read first and the content-access-only flag is then written over
      // them, so the environment value wins over anything SctConfigInfo returned for that key.
      Properties props = SctConfigInfo.getTrackerConfigInfo(this);
      // Check for content access only setting
      boolean caoMode;
      // When SctTrackContentAccessOnly is not set in the environment, the default true applies and
      // the binder gets "true".
      caoMode = SharedObjects.getEnvValueAsBoolean("SctTrackContentAccessOnly", true);
      trace(false, "getTrackerConfigInfo", "For caoMode we found " + caoMode);
      if (caoMode) {
        props.put("SctTrackContentAccessOnly", "true");
      }else{
        props.put("SctTrackContentAccessOnly", "false");
      }
      // Every key, including the flag just set, becomes a binder local; a value that is not a
      // String comes back null from getProperty and is stored as the empty string default.
      for( Enumeration enumKeys = props.keys( ); enumKeys.hasMoreElements(); )
      {
        String key = (String) enumKeys.nextElement( );
        m_binder.putLocal(key, props.getProperty(key, ""));
      }
    }
    catch (ScsLogException e)
    {
      trace(false, "getTrackerConfigInfo", "SctConfigInfo.getTrackerConfigInfo( ) threw Exception " + e);
      throw new ServiceException(e.getMessage( ));
    }

  }

  /**
   * Implements the setTrackerInfo( ) service operation.  Calls
   * SctConfigInfo.setTrackerSchedulerInfo( ) with the values
   * from the local binder.
   *
   * @throws ServiceException if raised by SctConfigInfo.setTrackerSchedulerInfo( ).
   */
  public void setTrackerInfo( ) throws ServiceException
  {
    SctConfigInfo.setTrackerSchedulerInfo(m_binder.getLocalData( ));
  }

  /**
   * Implements the setSnapshotState( ) service operation.  Calls
   * SctConfigInfo.setSnapshotState( ) to set the snapshot
   * values.
   *
   * @throws ServiceException if SctConfigInfo.setSnapshotState( ) fails.
   */
  public void setSnapshotState( ) throws ServiceException
  {
    trace(false, "setSnapshotState", "Function entry");
    try
    {
      // A null message from setSnapshotState is treated as success, and only then is the
      // last-access autoload considered.
      String msg = SctConfigInfo.setSnapshotState(m_binder.getLocalData( ));
      trace(false, "setSnapshotState", "ScsLogConfigInfo.setSnapshotState( ) returned message " + msg);
      if (msg == null) {
        trace(false, "setSnapshotState", "Check for Last Access Date Autoload request");
        // The autoload runs only when snapshot, last-access and the SctSnapshot switch are all
        // true in the tracker config; if any is false, msg stays null.
        if (SctConfigInfo.getConfigValBool("SctSnapshotEnable")
              && SctConfigInfo.getConfigValBool("SctSnapshotLastAccessEnable")
              && SctConfigInfo.getConfigValBool("SctSnapshot")) {
          // Autoload the table using the Last Access Date values.
          String laField = SctConfigInfo.getConfigVal("SctSnapshotLastAccessField");
          trace(false, "setSnapshotState", "Calling Last Access Date Autoload for field " + laField);
          // The autoload's return value replaces msg, so its status, if any, is what the caller
          // sees.
          msg = SctTableWriter.doLastAccessAutoload(laField);
        }
      }
      // With no message the status local is removed, so a successful call leaves no
      // SctServiceSnapshotUpdateStatus in the binder at all.
      if (msg != null) {
        m_binder.putLocal("SctServiceSnapshotUpdateStatus", msg);
      }else{
        m_binder.removeLocal("SctServiceSnapshotUpdateStatus");
      }
    }
    catch (Exception ex)
    {
      trace(false, "setSnapshotState", "ScsLogConfigInfo.setSnapshotState( ) threw Exception " + ex);
      // Every exception, even one that is already a ServiceException, is rewrapped with only its
      // message text.
      throw new ServiceException(ex.getMessage( ));
    }
  }

  /**
   * Implements the setCollectorState( ) service operation.  Calls
   * SctConfigInfo.setLogEnabled( ) to enable/disable service data
   * collection.
   *
   * @throws ServiceException if raised by SctConfigInfo.setLogEnabled( ).
   */
  public void setCollectorState( ) throws ServiceException
  {
    Properties props = m_binder.getLocalData( );
    // SctLogEnabled is read as a raw string, is null if the request did not send it, and is passed
    // on unchanged.
    String logEnabled = props.getProperty("SctLogEnabled");
    // Pass them on...
    SctConfigInfo.setLogEnabled(logEnabled);
  }

  /**
   * Implements deleteRawLogs( ) service operation.  Locates the
   * directory containing the raw data event log files and deletes
   * them for the specified date/time.
   */
  public void deleteRawLogs( ) throws ServiceException
  {
    // The SctLogDate and SctLogCycle can be semicolon-delimited lists
    // of values.
    String[] dates = parseTokens(m_binder.getLocal("SctLogDate"));
    String[] cycles = parseTokens(m_binder.getLocal("SctLogCycle"));

    ScsLogFileMgr logFileMgr = new ScsLogFileMgr( );

    // Note that the arrays should be the same length
    for (int i = 0; i < dates.length; i++)
    {
      // Unlike in reduceData, blank cycle entries are passed as they are, with no "new" default.
      logFileMgr.deleteRawLogs(dates[i], cycles[i]);
    }

  }

  /**
   * Implements deleteArchive( ) service operation.  Locates the
   * directory containing the raw data file archives and deletes
   * them.
   */
  public void deleteArchive( ) throws ServiceException
  {
    ScsLogFileMgr logFileMgr = new ScsLogFileMgr( );
    // Reads nothing from the binder; the whole deletion is delegated to ScsLogFileMgr.
    logFileMgr.deleteArchive( );
  }


  /**
  * Implements getServiceList( ) service operation.  Calls the
  * SctServiceFilter.getServiceList( ) method and adds the returned
  * result set to the binder.
  *
  * @throws ServiceException if raised by SctServiceFilter.getServiceList( ).
  */
  public void getServiceList( ) throws ServiceException
  {
    trace(false, "getServiceList", "Calling SctServiceFilter.getServiceList( ) ...");
    DataResultSet drs = SctServiceFilter.getServiceList( );
    trace(false, "getServiceList", "Adding the result set ...");
    m_binder.addResultSet("AvailableServices", drs);
  }

  /**
   * Implements getFieldMap( ) service operation.  Calls the
   * SctServiceFilter.getFieldMap( ) method and adds the resulting
   * result set to the binder.
   *
   * @throws ServiceException if raised by SctServiceFilter.getFieldMap( ).
   */
  public void getFieldMap( ) throws ServiceException
  {
    String fieldMapName = m_binder.getLocal("SctFieldMapName");
    trace(false, "getFieldMap", "Calling SctServiceFilter.getFieldMap( ) for " + fieldMapName);
    // SctFieldMapName is passed as read, with no trimming or blank check.
    DataResultSet drs = SctServiceFilter.getFieldMap(fieldMapName);
    trace(false, "getFieldMap", "Adding the result set ...");
    m_binder.addResultSet("FieldMap", drs);
  }

  /**
  * Implements setServiceDetails( ) operation.  Calls
  * SctServiceFilter.updateService( ) to add or update the passed
  * service and field map specs.
  *
  * @throws ServiceException if raised by SctServiceFilter.updateService( ).
  */
  public void setServiceDetails( ) throws ServiceException
  {
    String svcName = m_binder.getLocal("sctServiceName");
    String fieldMap = m_binder.getLocal("sctFieldMap");
    // All five locals must be present, since Properties, being a Hashtable, rejects null values;
    // the field map rows travel separately as the FieldMap result set.
    Properties props = new Properties( );
    props.put("sctServiceName", m_binder.getLocal("sctServiceName"));
    props.put("sctCallingProduct", m_binder.getLocal("sctCallingProduct"));
    props.put("sctEventType", m_binder.getLocal("sctEventType"));
    props.put("sctReference", m_binder.getLocal("sctReference"));
    props.put("sctFieldMap", m_binder.getLocal("sctFieldMap"));

    DataResultSet drsFieldMap = (DataResultSet) m_binder.getResultSet("FieldMap");
    trace(false, "setServiceDetails", "Called to add/update service " + svcName + " and field map " + fieldMap);
    int sts = SctServiceFilter.updateService(props, drsFieldMap);
    // A non-zero status does not throw; it is reported through locals, so a status of 3 appears as
    // StatusCode "3" with a message naming the service.
    if (sts != 0)
    {
      m_binder.putLocal("StatusCode", "" + sts);
      m_binder.putLocal("StatusMessage", "Unexpected error adding/updating Service Entry " + svcName);
    }
  }

  /**
  * Implements deleteService( ) service operation.
  *
  * @throws ServiceException if raised by SctServiceFilter.deleteService( ).
  */
  public void deleteService( ) throws ServiceException
  {
    String svcName = m_binder.getLocal("sctServiceName");
    String fieldMap = m_binder.getLocal("sctFieldMap");
    trace(false, "deleteService", "Called to delete service " + svcName + " and field map " + fieldMap);
    // Both names are trimmed first, so surrounding spaces in the request are not passed on to the
    // delete.
    int sts = SctServiceFilter.deleteService(svcName.trim(),fieldMap.trim());
    if (sts != 0)
    {
      m_binder.putLocal("StatusCode", "" + sts);
      m_binder.putLocal("StatusMessage", "Unexpected error deleting Service Entry " + svcName);
    }
  }


  /**
   * Decomposes a list of items delimited by semicolons into an
   * array of String values.
   */
  public String[] parseTokens(String list)
  {
    String[] vals = null;
    // A list with no semicolon is returned whole as a one-element array, so "d1" gives ["d1"] and
    // "" gives [""]; the list must not be null, since indexOf is called on it directly.
    if (list.indexOf(';') == -1)
    {
      vals = new String[1];
      vals[0] = list;
      return vals;
    }
    char delim = ';';
    // Lists with a semicolon are split by StringUtils.parseArrayEx, and the resulting Vector is
    // copied into a String array of the same size.
    Vector v = StringUtils.parseArrayEx(list, delim, delim, true);
    vals = new String[v.size( )];
    v.copyInto(vals);
    return vals;
  }

  // idcVersionInfo( ) method to identify runtime class.
  public static Object idcVersionInfo(Object cinfo)
  {
      // Returns a fixed release string; the argument is ignored.
      return "releaseInfo=dev,releaseRevision=$Rev: 83436 $";
  }


  /**
  * Writes the message to the pelravia trace.
  *
  * @param force If true, also prints message to standard out.
  * @param caller Name of the caller method
  * @param msg Message to write to the log
  */
  protected void trace( boolean force, String caller, String msg )
  {
     // The runtime class name is used, so a subclass's trace lines carry its own class name.
     String origin = this.getClass( ).getName( ) + "." + caller + "( )";
     String fullMsg = origin + " - " + msg;
     Report.trace( "pelravia", fullMsg, null );

     // With force set, the same line also goes to standard out.
     if (force == true)
     {
         System.out.println( fullMsg );
     }
  }

  protected void trace( String caller, String msg )
  {
      this.trace(false, caller, msg);
  }

}	// End SctAdminService
