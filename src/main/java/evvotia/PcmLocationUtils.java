/*
 * Static lookups that translate between barcodes, storage locations, containers and users. Each
 * lookup runs a named workspace query and copies the result into a detached DataResultSet.
 * getLocationFromBarcode tries the storage-location query first and falls back to the item query
 * only when that finds no row. getBarcodeFromLocation and getPathFromLocation go the other way and
 * prefer a real container ID over a location ID. Across these methods an empty container, or the
 * value "-1", means the item sits directly in a storage location rather than inside another
 * object.
 */
package evvotia;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.util.Properties;

public class PcmLocationUtils
{
  /**
   * Runs QstorageObject with the ID bound as dID; the binder parameter is not read. Copying into a
   * DataResultSet lets callers test isEmpty and walk rows after the query returns.
   */
  public static DataResultSet getStorageObjectInfo( String objectID,
      Workspace ws, DataBinder binder ) throws DataException
  {
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dID", objectID);
    ResultSet rset = ws.createResultSet("QstorageObject", args);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    return drset;
  }

  /**
   * Same pattern keyed on dBarcode through QextItemsBarcode, with binder again unused.
   * getLocationFromBarcode uses it as the fallback when no storage location carries the barcode.
   */
  public static DataResultSet getStorageObjectInfoFromBarcode(
      String barcode, Workspace ws, DataBinder binder ) throws DataException
  {
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dBarcode", barcode);
    ResultSet rset = ws.createResultSet( "QextItemsBarcode", args );
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    return drset;
  }

  /**
   * Item lookup by dID through PhysicalQexternalItem; checkIfContainerIsAvailable reads
   * dCheckedOutUser from this result.
   */
  public static DataResultSet getObjectInfo( String dID, Workspace ws )
    throws DataException
  {
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "dID", dID );
    ResultSet rset = ws.createResultSet( "PhysicalQexternalItem", args );
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    return drset;
  }

  /**
   * Same dID binding as getObjectInfo, but it runs PhysicalQexternalItemRM.
   */
  public static DataResultSet getObjectRMInfo( String dID, Workspace ws )
    throws DataException
  {
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "dID", dID );
    ResultSet rset = ws.createResultSet( "PhysicalQexternalItemRM", args );
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    return drset;
  }

  /**
   * Goes through PcmProcessingUtils.getCachedQuery with the handler's m_storageQuery pair, so the
   * binder's local data is restored after the lookup.
   */
  public static DataResultSet getStorageInfo( String objectID,
      DataBinder binder, Workspace ws ) throws DataException, ServiceException
  {
    DataResultSet drset = PcmProcessingUtils.getCachedQuery( objectID,
        EvvoTiaHandler.m_storageQuery, ws, binder );
    return drset;
  }

  /**
   * Direct, uncached QstorageByBarcode lookup; getLocationFromBarcode runs the same query inline
   * to test whether a barcode belongs to a storage location.
   */
  public static DataResultSet getStorageInfoFromBarcode( String barcode,
      Workspace ws ) throws DataException
  {
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "dBarcode", barcode );
    ResultSet rset = ws.createResultSet( "QstorageByBarcode", args );
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    return drset;
  }

  /**
   * Returns {location, container, type}, or null when the barcode is blank or matches nothing. A
   * barcode found by QstorageByBarcode with dObjectID 42 gives {"42", "-1", "wwStorageLocation"}.
   * A barcode found only as an item gives that item's dPermLocation or dActualLocation (chosen by
   * isPermLocation), its own dID and its dExtObjectType.
   */
  public static String[] getLocationFromBarcode( String barcode,
      boolean isPermLocation, Workspace ws, DataBinder binder )
      throws DataException, ServiceException
  {
    String location = "";
    String container = "";
    String locationType = "";

    // A null or whitespace-only barcode skips both queries and reaches the final null return.
    if ( barcode != null && !barcode.trim().equals( "" ) )
    {
      Properties queryProps = new Properties();
      PropParameters args = new PropParameters( queryProps );
      queryProps.put( "dBarcode", barcode );

      ResultSet rset = ws.createResultSet( "QstorageByBarcode", args );

      if ( rset != null && rset.isRowPresent() )
      {
        location = ResultSetUtils.getValue( rset, "dObjectID" );
        // "-1" is the no-container value that getBarcodeFromLocation and getPathFromLocation test
        // for.
        container = "-1";
        locationType = "wwStorageLocation";
      }
      else
      {
        DataResultSet drset = getStorageObjectInfoFromBarcode( barcode, ws,
            binder );

        // With no storage match and no item match, null is returned rather than an array of empty
        // strings, so callers must null-check.
        if ( drset == null || !drset.isRowPresent() )
        {
          return null;
        }

        String locationField = isPermLocation ? "dPermLocation"
            : "dActualLocation";

        location = ResultSetUtils.getValue( drset, locationField );
        // The matched item's own dID is returned in the container slot.
        container = ResultSetUtils.getValue( drset, "dID" );
        locationType = ResultSetUtils.getValue( drset, "dExtObjectType" );
      }

      String[] locationValues = new String[ 3 ];
      locationValues[ 0 ] = location;
      locationValues[ 1 ] = container;
      locationValues[ 2 ] = locationType;

      return locationValues;
    }

    return null;
  }

  /**
   * Reverse of getLocationFromBarcode, but its array order is {barcode, type, location}. A
   * container that is not empty and not "-1" wins over location. When neither is given, null is
   * returned.
   */
  public static String[] getBarcodeFromLocation( String location,
      String container, boolean isPermLocation, Workspace ws, DataBinder binder )
      throws DataException, ServiceException
  {
    String barcode = null;
    String locationType = null;

    DataResultSet drset = null;
    if ( container != null && !container.equals( "" ) && !container.equals( "-1" ) )
    {
      drset = getStorageObjectInfo( container, ws, binder );
    }
    else if ( location != null && !location.equals( "" ) )
    {
      // The storage branch uses the cached storage query and fixes the type up front, so the type
      // read below is skipped.
      drset = PcmProcessingUtils.getCachedQuery( location,
          EvvoTiaHandler.m_storageQuery, ws, binder );
      locationType = "wwStorageLocation";
    }
    else
    {
      return null;
    }

    // With no row the array is still returned, holding a null barcode plus whatever location and
    // type were already known.
    if ( !drset.isEmpty() )
    {
      String locationField = isPermLocation ? "dPermLocation" : "dActualLocation";

      barcode = ResultSetUtils.getValue( drset, "dBarcode" );
      // Location is filled from the row only when the caller passed none, which can happen only in
      // the container branch. It then takes the container's permanent or actual location.
      if ( location == null || location.equals( "" ) )
      {
        location = ResultSetUtils.getValue( drset, locationField );
      }
      if ( locationType == null )
      {
        locationType = ResultSetUtils.getValue( drset, "dExtObjectType" );
      }
    }

    String[] locationValues = new String[ 3 ];
    locationValues[ 0 ] = barcode;
    locationValues[ 1 ] = locationType;
    locationValues[ 2 ] = location;

    return locationValues;
  }

  /**
   * Uses the same container-over-location precedence as getBarcodeFromLocation. It asks
   * pcmGetPathEx for the hierarchy of the chosen ID, typed as "object" or "storage", and flattens
   * the result with getPathFromSet.
   */
  public static String getPathFromLocation( String location, String container,
      boolean isPermLocation, Workspace ws, DataBinder binder,
      ExecutionContext cxt ) throws DataException, ServiceException
  {
    String objectID = null;
    String pcmType = null;

    if ( container != null && !container.equals( "" ) && !container.equals( "-1" ) )
    {
      objectID = container;
      pcmType = "object";
    }
    else
    {
      objectID = location;
      pcmType = "storage";
    }

    DataResultSet pathSet = EvvoTiaHandler.pcmGetPathEx(
        objectID, pcmType, ws, binder, isPermLocation );
    String path = getPathFromSet( pathSet, cxt );

    return path;
  }

  /**
   * Joins each row's pathname, localized with cxt, in row order with "-->" between entries. Rows
   * A, B, C give "A-->B-->C" and an empty set gives "". The cursor is left past the last row.
   */
  public static String getPathFromSet( DataResultSet drset, ExecutionContext cxt )
  {
    String path = "";
    String pathName;

    for ( drset.first(); drset.isRowPresent(); drset.next() )
    {
      pathName = ResultSetUtils.getValue( drset, "pathname" );
      pathName = LocaleResources.getString( pathName, cxt );
      if ( !path.equals( "" ) )
      {
        path += "-->";
      }
      path += pathName;
    }

    return path;
  }

  // Get number of occurrence for a particular selection
  public static int getStorageItemsCount( String storageID, String itemID,
      Workspace ws ) throws DataException
  {
    // Binds both the storage ID and the item ID for QstorageItemCount and parses its ccount
    // column; no row yields 0.
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "dObjectID", storageID );
    queryProps.put( "dID", itemID );

    int numberOfSpaces = 0;

    ResultSet temp = ws.createResultSet( "QstorageItemCount", args );
    if ( !temp.isEmpty() )
    {
      numberOfSpaces = Integer.parseInt( ResultSetUtils.getValue( temp, "ccount" ) );
    }

    return numberOfSpaces;
  }

  /**
   * Counts every item in the storage through QstorageItemCountAll, returning 0 when the query
   * yields no row.
   */
  public static int getNumberOfStorageSpacesUsed( String storageID,
      Workspace ws ) throws DataException
  {
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "dObjectID", storageID );

    int numberOfSpaces = 0;

    ResultSet temp = ws.createResultSet( "QstorageItemCountAll", args );
    if ( !temp.isEmpty() )
    {
      numberOfSpaces = Integer.parseInt( ResultSetUtils.getValue( temp, "ccount" ) );
    }

    return numberOfSpaces;
  }

  /**
   * Returns true when there is no container to check (null, empty or "-1"). Returns false when the
   * container item is not found. Also returns false when the item has a dCheckedOutUser, unless
   * the service's isRmaImporting condition is true.
   */
  public static boolean checkIfContainerIsAvailable( String dPermContainer,
      Workspace ws, Service service ) throws DataException
  {
    if ( dPermContainer != null && dPermContainer.length() > 0 && !dPermContainer.equals( "-1" ) )
    {
      DataResultSet drset = getObjectInfo( dPermContainer, ws );
      if ( drset == null || drset.isEmpty() )
      {
        return false;
      }

      boolean isImporting = service.isConditionVarTrue( "isRmaImporting" );
      String dCheckedOutUser = ResultSetUtils.getValue( drset,
          "dCheckedOutUser" );
      if ( dCheckedOutUser.length() > 0 && !isImporting )
      {
        return false;
      }
    }

    return true;
  }

  /**
   * A null or empty user returns "" without querying; otherwise the result is the uBarcode of the
   * Quser row, or "" when there is no row.
   */
  public static String getUserBarcode( String user, Workspace ws )
      throws DataException, ServiceException
  {
    String barcode = "";
    if ( user == null || user.length() == 0 )
    {
      return barcode;
    }

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "dName", user );
    ResultSet rset = ws.createResultSet( "Quser", args );
    if ( !rset.isEmpty() )
    {
      barcode = ResultSetUtils.getValue( rset, "uBarcode" );
    }

    return barcode;
  }

  /**
   * Upper-cases the barcode before binding uBarcode for QuserByBarcode, then returns the matching
   * dName or "" when there is no row.
   */
  public static String getUserFromBarcode( String userBarcode, Workspace ws )
      throws DataException, ServiceException
  {
    String dName = "";

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters( queryProps );
    queryProps.put( "uBarcode", userBarcode.toUpperCase() );

    ResultSet rset = ws.createResultSet( "QuserByBarcode", args );
    if ( !rset.isEmpty() )
    {
      dName = ResultSetUtils.getValue( rset, "dName" );
    }

    return dName;
  }

  /**
   * Returns a fixed release-info string; arg is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
