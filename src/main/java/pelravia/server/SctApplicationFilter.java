/*
 * Looks up the extra values to attach to a collected event, keyed by filter event name. On first
 * use it reads SctApplicationFilter.hda from the pelravia config directory and checks its
 * ApplicationExtraInfo result set for five required columns, recording their positions. It then
 * copies that set into a static list and copies every field map result set the rows name into a
 * static table keyed by map name. getApplicationInfo finds the row for an event name and builds an
 * SctApplicationExtraInfo from that row and its cached field map. The load happens only while the
 * list is still null.
 */
package pelravia.server;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.util.Hashtable;
import java.util.Vector;

/**
* Methods of this class are used by the DataCollector
* to strip out additional field values for a collected
* data event.  These values are appended to the
* domain-level event object.
*/
public class SctApplicationFilter
{

	static private final String APPLICATION_LIST_FILENAME = "SctApplicationFilter.hda";

    static private final String APPLICATION_LIST_RESULTSET = "ApplicationExtraInfo";

    /**
     * Stays null until the first getApplicationInfo call; a null here is what triggers
     * loadApplicationList.
     */
    protected static DataResultSet m_drsApplicationList = null;

    /**
     * Field map copies keyed by the name in the sctFieldMap column, filled in the same load as the
     * list.
     */
    protected static Hashtable<String, DataResultSet> m_fieldMaps = null;

    // Ordinal column position constants
    protected static int m_coFilterEventName = 0;
    /**
     * These defaults assume the column order 0 to 4. loadApplicationList replaces each with the
     * index found in the file, so the file's real column order is what counts.
     */
    protected static int m_coCallingProduct = 1;
    protected static int m_coEventType = 2;
    protected static int m_coReference = 3;
    protected static int m_coFieldMap = 4;


    /**
    * The getApplicationInfo( ) method is called by the DataCollector
    * to check for any additional field values that are to be appended
    * to the domain-level event object.  If there are no additional
    * values, the method returns null.
    */
    protected static SctApplicationExtraInfo getApplicationInfo(String name) throws ServiceException
    {
      trace(false, "getApplicationInfo", "Called to get info for filter event " + name);
      // Null or blank names return null at once, before any file is read.
      if (name == null || name.trim( ).length( ) == 0)
      {
        trace(false, "getApplicationInfo", "Null filter event name - bail");
        return null;
      }
      // Make sure that the property list has been loaded.
      if (m_drsApplicationList == null)
      {
        trace(false, "getApplicationInfo", "Calling loadApplicationlist( )");
        loadApplicationList( );
      }
      // Try to locate the named filter event
      Vector vals = m_drsApplicationList.findRow(m_coFilterEventName, name);
      // An event name with no matching row yields null, meaning no extra values.
      if (vals == null)
      {
        // The named filter event is not on the list.
        trace(false, "getApplicationInfo", "Filter Event " + name + " not on filter list");
        return null;
      }
      // The filter event is on the list.  If there is a field map for
      // this filter event, then get it from the loaded field maps.
      DataResultSet drsFieldMap = null;
      String rsFieldMapName = (String) vals.elementAt(m_coFieldMap);
      if (rsFieldMapName != null && rsFieldMapName.trim( ).length( ) > 0)
      {
        trace(false, "getApplicationInfo", "Looking for FieldMap ResultSet " + rsFieldMapName);
        // Every non-blank map name was copied into m_fieldMaps during the load, or the load would
        // have thrown, so this lookup finds the map the row names.
        drsFieldMap = m_fieldMaps.get(rsFieldMapName);
      }
      // And return the extra values.
      trace(false, "getApplicationInfo", "Returning values ...");
      // A row with a blank sctFieldMap gives an info object whose field map is null; the other
      // three values are taken straight from the row.
      return new SctApplicationExtraInfo(
          (String) vals.elementAt(m_coCallingProduct),
          (String) vals.elementAt(m_coEventType),
          (String) vals.elementAt(m_coReference),
          drsFieldMap);
    }



    /**
    * Read the contents of the SctApplicationFilter hda file into
    * a binder and then populate the hash table of other field
    * mappings (if any).  The result of this operation will be a
    * result set with all of the possible elements for extraction
    * from the raw event.
    */
    private static void loadApplicationList( ) throws ServiceException
    {
      // Get the path of the pelravia/config directory
      String compConfigDir = getComponentConfigDir( );

      // Read the SctApplicationFilter hda file into a binder.
      DataBinder binder = ResourceUtils.readDataBinder(compConfigDir, APPLICATION_LIST_FILENAME);
      // If the returned binder is null, bail.
      if (binder == null)
      {
        trace(false, "loadApplicationList", "ResourceUtils.readDataBinder( ) returned null for path " +
            compConfigDir + APPLICATION_LIST_FILENAME);
          // compConfigDir already ends in a slash, so adding the file name gives the full file
          // path for the message.
          String errMsg = LocaleUtils.encodeMessage( "csSctErrUnableApplicationsList", null,
            compConfigDir + APPLICATION_LIST_FILENAME);
          throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      // And get the ResultSet with all of the possible elements from
      // the hda file.
      ResultSet rs = binder.getResultSet(APPLICATION_LIST_RESULTSET);
      if (rs == null)
      {
        trace(false, "loadApplicationList", "Didn't find ResultSet " + APPLICATION_LIST_RESULTSET);
          String errMsg = LocaleUtils.encodeMessage( "csSctErrUnableApplicationsResultSet", null,
            compConfigDir + APPLICATION_LIST_FILENAME);
          throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      // Check for the required columns
      trace(false, "loadApplicationList", "Checking column offsets");
      // One FieldInfo is reused for every column check, so each index is saved right after its
      // check, before the next call fills fi again.
      FieldInfo fi = new FieldInfo( );
      // Each required column missing from the file stops the load with a localized error naming
      // that column.
      if (!rs.getFieldInfo("sctFilterEventName", fi))
      {
        trace(false, "loadApplicationList", "Missing FieldInfo for sctFilterEventName");
        String errMsg = LocaleUtils.encodeMessage( "csSctErrMissingResultsetColumn", null, "sctFilterEventName");
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      m_coFilterEventName = fi.m_index;
      if (!rs.getFieldInfo("sctCallingProduct", fi))
      {
        trace(false, "loadApplicationList", "Missing FieldInfo for sctCallingProduct");
        String errMsg = LocaleUtils.encodeMessage( "csSctErrMissingResultsetColumn", null, "sctCallingProduct");
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      m_coCallingProduct = fi.m_index;
      if (!rs.getFieldInfo("sctEventType", fi))
      {
        trace(false, "loadApplicationList", "Missing FieldInfo for sctEventType");
        String errMsg = LocaleUtils.encodeMessage( "csSctErrMissingResultsetColumn", null, "sctEventType");
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      m_coEventType = fi.m_index;
      if (!rs.getFieldInfo("sctReference", fi))
      {
        trace(false, "loadApplicationList", "Missing FieldInfo for sctReference");
        String errMsg = LocaleUtils.encodeMessage( "csSctErrMissingResultsetColumn", null, "sctReference");
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      m_coReference = fi.m_index;
      if (!rs.getFieldInfo("sctFieldMap", fi))
      {
        trace(false, "loadApplicationList", "Missing FieldInfo for sctFieldMap");
        String errMsg = LocaleUtils.encodeMessage( "csSctErrMissingResultsetColumn", null, "sctFieldMap");
        throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
      }
      m_coFieldMap = fi.m_index;

      // Setup an empty result set
      m_drsApplicationList = new DataResultSet( );
      // Copy the result set to a DataResultSet.
      m_drsApplicationList.copy(rs);

      // Create an empty hash table for field maps
      m_fieldMaps = new Hashtable<String, DataResultSet>( );
      // Then loop thru the result set looking for field map
      // names and capture any field maps mentioned.
      m_drsApplicationList.first( );
      // Walks every row of the copied list. A row naming a field map with no result set of that
      // name in the same binder stops the whole load with an error.
      while (m_drsApplicationList.isRowPresent( ))
      {
        trace(false, "loadApplicationList", "Looking for FieldMap ResultSet for Filter Event " +
            m_drsApplicationList.getStringValue(m_coFilterEventName));
        String rsFieldMapName = m_drsApplicationList.getStringValue(m_coFieldMap);
        // Rows with a blank sctFieldMap are skipped and get no entry in m_fieldMaps.
        if (rsFieldMapName != null && rsFieldMapName.trim( ).length( ) > 0)
        {
          trace(false, "loadApplicationList", "Looking for FieldMap ResultSet " + rsFieldMapName);
          ResultSet rsMap = binder.getResultSet(rsFieldMapName);
          if (rsMap == null)
          {
        	trace(false, "loadApplicationList", "Missing FieldMap ResultSet " + rsFieldMapName);
            m_drsApplicationList = null;
            String errMsg = LocaleUtils.encodeMessage( "csSctErrMissingServiceFieldMap", null, rsFieldMapName );
            throw new ServiceException( LocaleResources.localizeMessage( errMsg, null ) );
          }
          trace(false, "loadApplicationList", "Copying FieldMap ResultSet " + rsFieldMapName);
          DataResultSet drsFieldMap = new DataResultSet( );
          drsFieldMap.copy(rsMap);
          // And add it to the hashtable.
          trace(false, "loadApplicationList", "Saving FieldMap ResultSet " + rsFieldMapName);
          // If two rows name the same map, the second put replaces the first with another copy of
          // the same binder result set.
          m_fieldMaps.put(rsFieldMapName, drsFieldMap);
          trace(false, "loadApplicationList", "Done Saving FieldMap ResultSet " + rsFieldMapName);
        }
        m_drsApplicationList.next( );
      }

      // And return.
      trace(false, "loadApplicationList", "Normal function exit");
    }

    /**
    * Constructs the path to the pelravia/config
    * directory.  This is used to find files read and
    * written by the pelravia domain package.
    */
    private static String getComponentConfigDir( ) throws ServiceException
    {
      String idcDataDir = DirectoryLocator.getAppDataDirectory( );
      // The path is built by plain concatenation, adding "pelravia/config/" directly to the
      // app data directory with no separator of its own in front.
      String sctConfigDir = idcDataDir + "pelravia" + "/config/";

      return sctConfigDir;
    }

    // idcVersionInfo( ) method to identify runtime class.
    public static Object idcVersionInfo(Object cinfo)
    {
        // Returns a fixed release string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
    }

   /**
    * Writes the message to the pelravia trace.
    *
    * @param force If true, also prints message to standard out.
    * @param caller Name of the caller method
    * @param msg Message to write to the log
    */
   protected static void trace( boolean force, String caller, String msg )
   {
       // The method is static, so the origin is fixed to this class name rather than taken from
       // the runtime class.
       String origin = "SctApplicationFilter." + caller + "( )";
       String fullMsg = origin + " - " + msg;
       Report.trace( "pelravia", fullMsg, null );

       if (force == true)
       {
           System.out.println( fullMsg );
       }
   }

   protected static void trace( String caller, String msg )
   {
       // Shorthand for a trace that is not echoed to standard out.
       SctApplicationFilter.trace(false, caller, msg);
   }

} // End class SctApplicationFilter
