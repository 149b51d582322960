/*
 * Keeps a process-wide cache of the service filter list and its named field maps, loaded from
 * SctServiceFilter.hda in the content tracker config directory. Every entry point loads the cache
 * on first use through loadServiceList, which also records where each needed column sits.
 * getServiceInfo, getServiceList and getFieldMap only read the cache. updateService and
 * deleteService change it, then rewriteServiceList writes the whole list plus every cached field
 * map back to the same file. All state is static, so every caller in the process shares the same
 * list, column indexes and maps.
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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SctServiceFilter
{
  private static final String SERVICE_LIST_FILENAME = "SctServiceFilter.hda";
  /**
   * Name of the result set in the file that holds one row per filtered service; the other result
   * sets written to the file are field maps named by those rows.
   */
  private static final String SERVICE_LIST_RESULTSET ="ServiceExtraInfo";
  
  /**
   * Null until the first load; every entry point tests it to decide whether the file must be read.
   */
  protected static DataResultSet m_drsServiceList = null;
  /**
   * Field map result sets keyed by the name in a row's sctFieldMap column; one map can be shared
   * by several rows, so it is removed only when no row names it.
   */
  protected static Hashtable<String, DataResultSet> m_fieldMaps = null;
  
  /**
   * Column positions in the service list; these defaults hold until loadServiceList replaces them
   * with the indexes found in the file.
   */
  protected static int m_coServiceName = 0;
  protected static int m_coCallingProduct = 1;
  protected static int m_coEventType = 2;
  protected static int m_coReference = 3;
  protected static int m_coFieldMap = 4;

  /******************************************************************************************************
   * This method returns extra info for a service called via the Service Management Filter
   * 
   * Parameters:
   * service: the service name
   * 
   * Return values: SctServiceExtraInfo
   * 
   * Throws: ServiceException
   *****************************************************************************************************/
  protected static SctServiceExtraInfo getServiceInfo (String service) throws ServiceException
  {
    trace (false, "getServiceInfo", "Called to get info for " + service);
    
    //  We have to do something
    if ((null == service) || (0 == service.trim( ).length( ))) 
    {
      // A null or whitespace-only name returns null at once, without loading the list.
      trace (false, "getServiceInfo", "Null service name - bail");
      return null;
    } // if ((null == service) || (0 == service.trim( ).length( ))) 
    
    //  Make sure we have the current service list in memory
    if (null == m_drsServiceList)
    {
      trace (false, "getServiceInfo", "Calling loadServicelist( )");
      loadServiceList( );
    } // if (null == m_drsServiceList)

    //  Check for this service
    Vector vals = m_drsServiceList.findRow (0, service);
    // findRow gives null when no row carries this name in column 0, and the caller then gets null
    // rather than an exception.
    if (null == vals)
    {
      trace (false, "getServiceInfo", "Service " + service + " not on filter list");
      return null;
    } // if (null == vals)
      
    //  found one - get the extra values and return them
    //  But first, look up the field map
    DataResultSet drsFieldMap = null;
    // A blank field map name leaves drsFieldMap null, and so does a name that is not present in
    // m_fieldMaps.
    String rsFieldMapName = (String) vals.elementAt (m_coFieldMap);
    if ((null != rsFieldMapName) && (rsFieldMapName.trim().length( ) > 0))
    {
      trace (false, "getServiceInfo", "Looking for FieldMap ResultSet " + rsFieldMapName);
      drsFieldMap = m_fieldMaps.get (rsFieldMapName);
    } // if ((null != rsFieldMapName) && (rsFieldMapName.trim().length( ) > 0))

    //  Build the response object
    trace (false, "getServiceInfo", "Returning values ...");
    // The returned object holds the cached field map object itself, so changing it changes the
    // shared cache.
    return new SctServiceExtraInfo ((String) vals.elementAt(m_coCallingProduct), (String) vals.elementAt(m_coEventType),
      (String) vals.elementAt(m_coReference), drsFieldMap);
    
  } // end of getServiceInfo() method   
  
  /******************************************************************************************************
   * This method returns the whole service list result set (without field maps)
   * 
   * Return values: DataResultSet
   *****************************************************************************************************/
  protected static DataResultSet getServiceList ()  throws ServiceException
  {
    //  The resultset is cached in memory - load it if null
    if (null == m_drsServiceList)
    {
      trace (false, "getServiceList", "Calling loadServicelist( )");
      loadServiceList( );
    } // if (null == m_drsServiceList)

    //  ok, we have it - copy it for caller and exit
    DataResultSet drs = new DataResultSet( );
    // A new result set is filled from the cache through copy, so the caller does not get
    // m_drsServiceList itself.
    drs.copy (m_drsServiceList);
    return drs;
  } // end of getServiceList() method

  /******************************************************************************************************
   * This method returns a single service field map resultset
   * 
   * Parameter:
   * fieldMapName: The resultset name
   * 
   * Return values: DataResultSet
   *****************************************************************************************************/
  protected static DataResultSet getFieldMap (String fieldMapName) throws ServiceException
  {
    if (null == m_drsServiceList)
    {
      trace (false, "getFieldMap", "Calling loadServicelist( )");
      loadServiceList( );
    } // if (null == m_drsServiceList)

    //  find this one
    trace (false, "getFieldMap", "Fetching field map " + fieldMapName);
    // Returns the cached map object itself, or null when no map has this name.
    DataResultSet drsFieldMap = m_fieldMaps.get (fieldMapName);
    
    //  all done - return it
    return drsFieldMap;
  } // end of getFieldMap() method

  /******************************************************************************************************
   * This method rewrites the Service Filter file
   * 
   * Parameters:
   * props: the service properties
   * drsFieldMap: the fieldmap resultset
   * 
   * Return values: Int. 0 = success
   * 
   * Throws: ServiceException
   *****************************************************************************************************/
  protected static int updateService (Properties props, DataResultSet drsFieldMap) throws ServiceException
  {
    //  Make sure we have the service field resultset
    String svcName = (String) props.get ("sctServiceName");
    // svcName chooses the row to replace, while fieldMap decides whether drsFieldMap is stored in
    // the cache.
    String fieldMap = (String) props.get ("sctFieldMap");
    trace (false, "updateService", "Called with service name " + svcName);
    if (null == m_drsServiceList)
    {
      trace (false, "deleteService", "Calling loadServicelist( )");
      loadServiceList( );
    } // if (null == m_drsServiceList)

    //  If this is an update of an existing servce, remove it
    Vector vOld = m_drsServiceList.findRow (SctServiceFilter.m_coServiceName, svcName);
    // vOld is null for a service not yet on the list, in which case nothing is removed and a new
    // row is simply added.
    if (null != vOld)
    {
      String oldFieldMap = (String) vOld.elementAt (SctServiceFilter.m_coFieldMap);
      // deleteCurrentRow relies on the findRow call above having made the matched row current.
      m_drsServiceList.deleteCurrentRow();
      //  Now, if the map is defined, see if we can drop it
      if ((null != oldFieldMap) && (oldFieldMap.length( ) > 0))
      {
        // The old map is dropped only when no remaining row names it; if services A and B share
        // map M and A is updated, M stays because B still uses it.
        Vector v = m_drsServiceList.findRow (SctServiceFilter.m_coFieldMap, oldFieldMap);
        if (null == v) // no other row using the old fieldmap? -delete it form the hashtable
        {
          m_fieldMaps.remove (oldFieldMap);
        } // if (null == v)
      } // if ((null != oldFieldMap) && (oldFieldMap.length( ) > 0))
    } // if (null != vOld)
    
    //  Build and insert the row
    Vector<String> vNew = new Vector<String>( );
    // Each insertElementAt needs its index not to exceed the vector's size at that moment, so the
    // row is built correctly when the columns sit at 0 to 4 in the order these inserts run.
    vNew.insertElementAt ((String) props.get ("sctServiceName"), SctServiceFilter.m_coServiceName);
    vNew.insertElementAt ((String) props.get ("sctCallingProduct"), SctServiceFilter.m_coCallingProduct);
    vNew.insertElementAt ((String) props.get ("sctEventType"), SctServiceFilter.m_coEventType);
    vNew.insertElementAt ((String) props.get ("sctReference"), SctServiceFilter.m_coReference);
    vNew.insertElementAt ((String) props.get ("sctFieldMap"), SctServiceFilter.m_coFieldMap);
    // The row is always appended at the end, so an updated service moves to the end of the list.
    m_drsServiceList.addRow (vNew);

    //  If we have a field map name, save the new data
    if ((null != fieldMap) && (fieldMap.trim().length() > 0))
    {
      // The map replaces any map of the same name, including one shared with other rows; Hashtable
      // rejects null values, so drsFieldMap must be supplied whenever sctFieldMap is not blank.
      m_fieldMaps.put (fieldMap, drsFieldMap);
    } // if ((null != fieldMap) && (fieldMap.trim().length() > 0))
    
    //  Ok, write it out and exit
    return rewriteServiceList( );
  } // end of updateService() method
  
  /******************************************************************************************************
   * This method deletes a single service from the Service Filter file
   * 
   * Parameters:
   * svcName: The name of the service to be deleted
   * fieldMap: The name of the service's field map
   * 
   * Return values: Int. 0 = success
   * 
   * Throws: ServiceException
   *****************************************************************************************************/
  protected static int deleteService (String svcName, String fieldMap) throws ServiceException
  {
    trace (false, "deleteService", "Called with service name " + svcName + " and field map " + fieldMap);
    
    //  Make sure we have the service field resultset
    if (null == m_drsServiceList)
    {
      trace (false, "deleteService", "Calling loadServicelist( )");
      loadServiceList( );
    } // if (null == m_drsServiceList)

    //  Now, find the service, delete it, then rewrite everything to disk
    Vector vDel = m_drsServiceList.findRow (SctServiceFilter.m_coServiceName, svcName);
    // As in updateService, deleteCurrentRow relies on findRow having made this service's row
    // current.
    if (null != vDel)
    {
      m_drsServiceList.deleteCurrentRow();
    } // if (null != vDel)
    
    //  Now, we check to see if we have to delete the field map from the hashtable
    if ((null != fieldMap) && (fieldMap.length( ) > 0))
    {
      // The field map name comes from the caller rather than from the deleted row, and it is
      // dropped from the cache only when no remaining row still names it.
      Vector v = m_drsServiceList.findRow (SctServiceFilter.m_coFieldMap, fieldMap);
      if (null == v)
      {
        m_fieldMaps.remove (fieldMap);
      } // if (null == v)
    } // if ((null != fieldMap) && (fieldMap.length( ) > 0))
    
    //  Ok, write it out and exit
    return rewriteServiceList( );
  } // end of deleteService( ) method
  
  /******************************************************************************************************
   * This method loads up the service inclusion file from disk.
   * It contains a resultset of the service name and its calling product event type and reference
   * 
   * Throws: ServiceException
   *****************************************************************************************************/
  private static void loadServiceList ( ) throws ServiceException
  {
    //  Get the path of the HDA file
    String compConfigDir = getComponentConfigDir( );

    //  Next, read the hda
    DataBinder binder = ResourceUtils.readDataBinder (compConfigDir, SERVICE_LIST_FILENAME);
    // A file that cannot be read stops the load with a ServiceException instead of leaving an
    // empty list.
    if (null == binder)
    {
      trace (false, "loadServiceList", "ResourceUtils.readDataBinder( ) returned null for path " + compConfigDir + SERVICE_LIST_FILENAME);
      String errMsg = LocaleUtils.encodeMessage("csSctErrUnableServicesList", null, compConfigDir + SERVICE_LIST_FILENAME);
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (null == binder)
    
    //  get the service list resultset
    ResultSet rs = binder.getResultSet (SERVICE_LIST_RESULTSET);
    if (null == rs)
    {
      trace (false, "loadServiceList", "Didn't find ResultSet " + SERVICE_LIST_RESULTSET);
      String errMsg = LocaleUtils.encodeMessage("csSctErrUnableServicesResultSet", null, compConfigDir + SERVICE_LIST_FILENAME);
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (null == rs)

    //  Get the offsets of the columns we need to use
    //  Check for all the columns we need
    trace (false, "loadServiceList", "Checking column offsets");
    // One FieldInfo is reused for all five checks; each index is stored right after its check,
    // before the next call refills the object.
    FieldInfo fi = new FieldInfo( );
    if (!rs.getFieldInfo( "sctServiceName", fi ))
    {
      trace (false, "loadServiceList", "Missing FieldInfo for sctServiceName");
      String errMsg = LocaleUtils.encodeMessage("csSctErrMissingResultsetColumn", null, "sctServiceName");
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (!rs.getFieldInfo( "sctServiceName", fi ))
    m_coServiceName = fi.m_index;
    
    if (!rs.getFieldInfo( "sctCallingProduct", fi ))
    {
      trace (false, "loadServiceList", "Missing FieldInfo for sctCallingProduct");
      String errMsg = LocaleUtils.encodeMessage("csSctErrMissingResultsetColumn", null, "sctCallingProduct");
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (!rs.getFieldInfo( "sctCallingProduct", fi ))
    m_coCallingProduct = fi.m_index;    

    if (!rs.getFieldInfo( "sctEventType", fi ))
    {
      trace (false, "loadServiceList", "Missing FieldInfo for sctEventType");
      String errMsg = LocaleUtils.encodeMessage("csSctErrMissingResultsetColumn", null, "sctEventType");
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (!rs.getFieldInfo( "sctEventType", fi ))
    m_coEventType = fi.m_index;    

    if (!rs.getFieldInfo( "sctReference", fi ))
    {
      trace (false, "loadServiceList", "Missing FieldInfo for sctReference");
      String errMsg = LocaleUtils.encodeMessage("csSctErrMissingResultsetColumn", null, "sctReference");
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (!rs.getFieldInfo( "sctReference", fi ))
    m_coReference = fi.m_index;    

    if (!rs.getFieldInfo( "sctFieldMap", fi ))
    {
      trace (false, "loadServiceList", "Missing FieldInfo for sctFieldMap");
      String errMsg = LocaleUtils.encodeMessage("csSctErrMissingResultsetColumn", null, "sctFieldMap");
      throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
    } // if (!rs.getFieldInfo( "sctFieldMap", fi ))
    m_coFieldMap = fi.m_index;    

    //  Now, copy the resultset for local use
    m_drsServiceList = new DataResultSet( );
    m_drsServiceList.copy (rs);

    //  Loop through the rows and get all the field maps
    m_fieldMaps = new Hashtable<String, DataResultSet> ( );
    // Every row's field map is taken from the same binder, and a named map that is missing fails
    // the whole load. A map named by several rows is copied and stored again each time, ending as
    // one entry. first and next move the cached list's own cursor.
    m_drsServiceList.first( );
    while (m_drsServiceList.isRowPresent( ))
    {
      trace (false, "loadServiceList", "Looking for FieldMap ResultSet for Service " + m_drsServiceList.getStringValue (m_coServiceName));
      String rsFieldMapName = m_drsServiceList.getStringValue (m_coFieldMap);
      if ((null != rsFieldMapName) && (rsFieldMapName.trim().length( ) > 0))
      {
        trace (false, "loadServiceList", "Looking for FieldMap ResultSet " + rsFieldMapName);
        ResultSet rsMap = binder.getResultSet (rsFieldMapName);
        if (null == rsMap)
        {
          trace (false, "loadServiceList", "Missing FieldMap ResultSet " + rsFieldMapName);
          m_drsServiceList = null;
          String errMsg = LocaleUtils.encodeMessage("csSctErrMissingServiceFieldMap", null, rsFieldMapName);
          throw new ServiceException (LocaleResources.localizeMessage(errMsg, null));
        } // if (null == rsMap)

        //  Found one - copy it locally and save it
        trace (false, "loadServiceList", "Copying FieldMap ResultSet " + rsFieldMapName);
        DataResultSet drsFieldMap = new DataResultSet( );
        drsFieldMap.copy (rsMap);
        trace (false, "loadServiceList", "Saving FieldMap ResultSet " + rsFieldMapName);
        m_fieldMaps.put (rsFieldMapName, drsFieldMap);
        trace (false, "loadServiceList", "Done Saving FieldMap ResultSet " + rsFieldMapName);
      } // if ((null != rsFieldMapName) && (rsFieldMapName.trim().length( ) > 0))
      
      //  Next
      m_drsServiceList.next( );
    } // while (m_drsServiceList.isRowPresent( ))
    
    //  All done - return successful
    trace (false, "loadServiceList", "Normal function exit");
  } // end of loadServiceList() method
  
  /******************************************************************************************************
   * This method writes out the current version of the service filter file
   * 
   * Return values: Int. 0 = success
   *****************************************************************************************************/
  private static int rewriteServiceList( ) throws ServiceException
  {
    //  Get the path to the list file
    String compConfigDir = getComponentConfigDir( );

    //  Write the resultset to disk
    DataBinder db = new DataBinder( );
    // The binder starts empty, so the file ends up holding only the service list and the maps
    // still cached; a map removed from m_fieldMaps disappears from the file.
    db.addResultSet (SERVICE_LIST_RESULTSET, m_drsServiceList);
    
    //  now add the field maps
    Enumeration keys = m_fieldMaps.keys( );
    while (keys.hasMoreElements( ))
    {
      String k = (String) keys.nextElement( );
      DataResultSet drs = m_fieldMaps.get(k);
      trace (false, "rewriteServiceList", "Preserving Field Map " + k);
      db.addResultSet (k, drs);
    } // while (keys.hasMoreElements( ))

    //  Now, write out the hda
    ResourceUtils.serializeDataBinder (compConfigDir, "SctServiceFilter.hda", db, true, false);   
    trace (false, "rewriteServiceList", "Binder rewrite successful");
    // Always returns 0 once the write call has returned.
    return 0;
  } // end of rewriteServiceList() method

  /******************************************************************************************************
   * This method returns the Component config directory
   * 
   * Return values: Component config directory string
   *****************************************************************************************************/
  private static String getComponentConfigDir( ) throws ServiceException
  {
    //  Get the path to the Configuration directory
    String idcDataDir = DirectoryLocator.getAppDataDirectory( );
    // The app data directory is joined with no separator added, so it must end with one; a
    // directory D/ gives D/pelravia/config/.
    String sctConfigDir = idcDataDir + "pelravia" + "/config/";
    
    //  And return it
    return sctConfigDir;
  } // end of getComonentConfigDir() method

 /******************************************************************************************************
  * This method returns the Version Info for this function
  *****************************************************************************************************/
  static public Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
  } // end of idcVersionInfo( ) static method
  
    
  /******************************************************************************************************
   * This method writes a log record when the trace option is set
   * 
   * Parameters:
   * Boolean: True = also write to System.out
   * String: the routine name
   * String: the log text
   *****************************************************************************************************/
  protected static void trace (boolean force, String caller, String msg)
  {
    // The origin uses fixed class text because a static method has no object on which to call
    // getClass.
    String origin = "SctServiceFilter." + caller + "( )";
    String fullMsg = origin + " - " + msg;
    Report.trace ("pelravia", fullMsg, null);
    if (force)
    {
      System.out.println (fullMsg);
    } // if (force)
  } // end of trace( ) (with 'force' parm
  
  /******************************************************************************************************
   * This method calls the base method with the default of 'force' = false
   * 
   * Parameters:
   * String: the routine name
   * String: the log text
   *****************************************************************************************************/
  protected static void trace (String caller, String msg)
  {
    trace (false, caller, msg);
  } // end of trace( ) (with 'force' parm

} // end of class SctServiceFilter
