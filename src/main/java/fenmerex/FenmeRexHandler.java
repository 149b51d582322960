/*
 * Handles service actions for classified records. It validates classification changes and checks
 * that a marking change moves the right way through a comma-separated order string. It fills
 * default dates, users and audit text, merges and copies result sets into local data, and searches
 * the records audit metadata with an access filter. It also runs a background
 * auto-declassification. That run starts in startComputeAutoDeclassificationAndDeclassify, whose
 * thread calls performAutoDeclassification, which calls computeAutoDeclassificationDate repeatedly
 * for the local source and then for each external source. Each call processes one batch and
 * signals the next through the hasMoreRows local value. The action methods read their parameters
 * from m_currentAction and work on m_binder, so they depend on earlier actions having filled the
 * binder. A static flag and a static thread reference, shared by all handler instances, keep more
 * than one auto-declassification run from starting.
 */
package fenmerex;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;

import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DataLoader;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoAudit;
import norrano.NorraNoHandler;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaExternalHandler;

/**
 * Service handler whose public methods are called as actions. Instances share the static
 * auto-declassification flag and thread reference, so only one background run exists per server
 * process.
 */
public class FenmeRexHandler extends ServiceHandler
{
    // System wide flag that indicates if auto declassification of records and compute of auto declassification dates is running.
    public static  boolean m_autoDeclassificationActive = false;

    // Thread to run computing of auto declassification.
    private static Thread m_autodeclassifyThread = null;


  /**
   * Holds no state of its own; the methods work through the inherited m_service, m_binder,
   * m_workspace and m_currentAction.
   */
  public FenmeRexHandler()
  {
  }


    /**
     * This method validates the new field values entered for Review Classified page before it
     * is processed as a transaction. If there is a validation error saying the new field is
     * invalid, then this method throws an exceptions so it can be caught and handled; otherwise,
     * continue.
     *
     * Note: This method does not validate existing field values as it's assumed those have already
     *       been validated.
     * @throws DataException
     * @throws ServiceException
     */

    public void validateReviewClassified() throws ServiceException, DataException
    {
        // The key names the metadefinition table whose fields are checked; the four validate
        // methods differ only in this key.
        String key = "ReviewClassifiedMetadefinition";

        // Validate field values before they are added.
        NorraNoHandler rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
        // Validation is delegated to the records-management handler on the same service, and any
        // validation exception propagates out of this action unchanged.
        rmaHandler.validateMetaDataEx( key, false );
    }

    /**
     * Checks and sets the date and acting user parameters used by the classification change services.
     * @throws ServiceException
     * @throws DataException
     */
    public void rmaClassifiedCheckAndSetParams() throws ServiceException, DataException
    {
        // Parameter 0 names the date field and parameter 1 names the acting-user field; with fewer
        // parameters the matching step is skipped.
        int numParameters = m_currentAction.getNumParams();
        String cecActionByName = null;
        String cecActionByValue = null;
        String dateFieldName = null;
        // The first parameter is the name of the date field.
        if(numParameters > 0)
        {
            dateFieldName = m_currentAction.getParamAt( 0 );
            if(dateFieldName != null && dateFieldName.length() > 0)
            {
                //look for the Classification/Declassification date and if not found populate with the approved date or
                //the current date.
                String currentDateValue = m_binder.getLocal(dateFieldName);
                // A value already in local data is kept. Otherwise dApprovedDate is used, and
                // failing that the current time in ODBC form. For example, an empty date field
                // with dApprovedDate missing receives the formatted time of this call.
                if(currentDateValue == null || currentDateValue.trim().length() == 0)
                {
                    String dApprovedDate = m_binder.getLocal("dApprovedDate");
                    if(dApprovedDate != null && dApprovedDate.trim().length() > 0)
                    {
                        m_binder.putLocal(dateFieldName,dApprovedDate);
                    }
                    else
                    {
                        // Formatting as ODBC matches the form used for the other dates this
                        // handler writes to the database.
                        m_binder
                        .putLocal(dateFieldName, LocaleUtils.formatODBC(new Date()));
                    }
                }
            }
        }
        //the name of field to set the user name on. It is taken from dApprovedBy, dRequestedUser or dUser in that order.
        if(numParameters > 1)
        {
            cecActionByName = m_currentAction.getParamAt( 1 );
            if(cecActionByName != null && cecActionByName.length() > 0)
            {
                // Keep a value that is already present before assigning a default value.
                String isClassifiedActionByAlreadyPresent = m_binder.getLocal(cecActionByName);
                // A non-blank value already in the acting-user field wins over every default.
                if (isClassifiedActionByAlreadyPresent == null || isClassifiedActionByAlreadyPresent.trim().length() == 0)
                {
                    cecActionByValue = m_binder.getLocal("dApprovedBy");
                    String dRequestedUser = m_binder.getLocal("dRequestedUser");
                    String dUser = m_binder.getLocal("dUser");
                    // Fallback order is dApprovedBy, then dRequestedUser, then dUser. dApprovedBy
                    // must be non-blank after trimming, while the other two only need to be
                    // non-empty.
                    if(cecActionByValue != null && cecActionByValue.trim().length() > 0)
                    {
                        m_binder.putLocal(cecActionByName,cecActionByValue);
                    }
                    else
                    {
                        if(dRequestedUser != null && dRequestedUser.length() > 0)
                        {
                            m_binder.putLocal(cecActionByName,dRequestedUser);
                        }
                        else
                        {
                            // When the only candidate is dUser and it equals sysadmin (in any
                            // case), the field is left unset rather than filled.
                            if(dUser != null && dUser.length() > 0 && !dUser.equalsIgnoreCase("sysadmin"))
                            {
                                m_binder.putLocal(cecActionByName,dUser);
                            }
                        }
                    }
                }
            }
        }
        String auditComments = m_binder.getLocal("auditComments");
        // A default comment is built only when auditComments is empty and dDispositionID is
        // present in local data; an empty dDispositionID still yields the label followed by two
        // spaces.
        if (auditComments == null || auditComments.length() == 0)
        {
			String dDispositionID = m_binder.getLocal("dDispositionID");
			if (null != dDispositionID)
			{
				auditComments = LocaleResources.getString("wwRmaDispositionIdentifier",null) + "  " + dDispositionID;
				m_binder.putLocal("auditComments", auditComments);
			}
        }

    }

    /**
     * This method validates the new field values entered for Declassify page before it
     * is processed as a transaction. If there is a validation error saying the new field is
     * invalid, then this method throws an exceptions so it can be caught and handled; otherwise,
     * continue.
     *
     * Note: This method does not validate existing field values as it's assumed those have already
     *       been validated.
     * @throws DataException
     * @throws ServiceException
     */

    public void validateDeclassify() throws ServiceException, DataException
    {
        String key = "DeclassifyMetadefinition";

        // Validate field values before they are added.
        NorraNoHandler rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
        rmaHandler.validateMetaDataEx( key, false );
    }

    /**
     * This method validates the new field values entered for the 'Upgrade Classified' page
     * before it is processed as a transaction. If there is a validation error saying the
     * new field is invalid, then this method throws an exceptions so it can be caught and
     * handled; otherwise, continue.
     *
     * Note: This method does not validate existing field values as it's assumed those have
     *       already been validated.
     * @throws DataException
     * @throws ServiceException
     */

    public void validateUpgradeClassified() throws ServiceException, DataException
    {
        String key = "UpgradeClassifiedMetadefinition";

        // Validate field values before they are added.
        NorraNoHandler rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
        rmaHandler.validateMetaDataEx( key, false );
    }

    /**
     * This method validates the new field values entered for the 'Downgrade Classified' page
     * before it is processed as a transaction. If there is a validation error saying the
     * new field is invalid, then this method throws an exceptions so it can be caught and
     * handled; otherwise, continue.
     *
     * Note: This method does not validate existing field values as it's assumed those have
     *       already been validated.
     * @throws DataException
     * @throws ServiceException
     */

    public void validateDowngradeClassified() throws ServiceException, DataException
    {
        String key = "DowngradeClassifiedMetadefinition";

        // Validate field values before they are added.
        NorraNoHandler rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
        rmaHandler.validateMetaDataEx( key, false );
    }

    /**
     * Checks that a change of the classified marking field is an upgrade.
     */
    public void checkIsUpgradeClassified() throws ServiceException, DataException
    {
        checkIsUpgradeOrDowngradeClassified( true );
    }

    /**
     * Checks that a change of the classified marking field is a downgrade.
     */
    public void checkIsDowngradeClassified() throws ServiceException, DataException
    {
        checkIsUpgradeOrDowngradeClassified( false );
    }

    /*
     * Compare two Classified markings to see if one is an upgrade of the other.
     *
     */
    public static int checkIsUpgrade(String newMarking, String oldMarking, String classifiedMarkingsOrder)
    {
        // Returns 1 when newMarking ranks above oldMarking, -1 when it ranks below, and 0
        // otherwise. Rank is position in the order string, with earlier meaning higher. With order
        // ", A, B, C," new A and old B give indexes 0 and 3, so the result is 1. Without an order
        // string the result is always 0.
        if( classifiedMarkingsOrder != null && classifiedMarkingsOrder.length() > 0 )
        {
            // First quick check to see if they differ
            if ( oldMarking != null && oldMarking.equals( newMarking ) )
            {
                // Equal markings short-circuit to 0. A null oldMarking skips this test and falls
                // through to the index lookup.
                return 0;
            }

            // Wrapping the name in ", " and "," means B cannot match inside BB, because ", B,"
            // does not occur in ", BB,". A marking needs both delimiters around it in the order
            // string to be found.
            int newIndex = classifiedMarkingsOrder.indexOf( ", " + newMarking + "," );
            int oldIndex = classifiedMarkingsOrder.indexOf( ", " + oldMarking + "," );

            // If either marking is missing from the order string, neither branch runs and the
            // method returns 0.
            if( newIndex >= 0 && oldIndex >= 0 )
            {
                if( newIndex < oldIndex )
                {
                    // The classification is greater than the old clearance.
                    return 1;
                }
                else if( newIndex > oldIndex )
                {
                    // The classification is smaller than the old clearance.
                    return -1;
                }
            }
        }
        // Reached for an empty or null order, for an unknown marking and for equal indexes.
        return 0;
    }

    /**
     * Checks that the new value of the given classified marking field is an upgrade (or a downgrade) of the
     * value in the given result set, and throws an exception if it is not. For upgrades, xClassifiedBy and
     * xClassificationReason are also filled in.
     *
     * Parameters: the result set name and the field name.
     */
    public void checkIsUpgradeOrDowngradeClassified(boolean isUpgrade) throws ServiceException, DataException
    {
        // Parameter 0 is the result set holding the current values and parameter 1 the marking
        // field. The new value is read from local data under the same field name.
        Vector params = m_currentAction.getParams();
        int size = params.size();

        // Both parameters are required; the message mentions upgrade even when called for a
        // downgrade.
        if(size < 2 )
        {
            String msg = "checkIsUpgradeClassified(): requires a resultset and field name";
            throw new ServiceException( msg );
        }

        String strResultSet = (String)params.elementAt( 0 );
        String strFieldName = (String)params.elementAt( 1 );

        if(strResultSet == null || strResultSet.length() <= 0 || strFieldName == null || strFieldName.length() <= 0)
        {
            String msg = "checkIsUpgradeClassified(): requires a resultset and field name";
            throw new ServiceException( msg );
        }

        ResultSet rset = m_binder.getResultSet(strResultSet );

        // The old marking is read from the current row, so the set must be positioned on a row
        // when this action runs.
        if (rset == null || !rset.isRowPresent())
        {
            String msg = "checkIsUpgradeClassified(): requires a valid resultset. " + strResultSet + " is not.";
            throw new ServiceException( msg );
        }

        NorraNoHandler rmaHandler = ( NorraNoHandler ) m_service.getHandler( "norrano.NorraNoHandler" );
        // The order comes from a static on NorraNoHandler. When it is empty, both the
        // direction check and the upgrade defaults below are skipped.
        String classifiedMarkingsOrder = NorraNoHandler.m_classifiedMarkingOrder;
        if( classifiedMarkingsOrder != null && classifiedMarkingsOrder.length() > 0 )
        {

            // New value from the request's local data, old value from the stored row.
            String newMarking = m_binder.getLocal(strFieldName);
            String oldMarking = ResultSetUtils.getValue(rset, strFieldName);

            // Populate the xClassifiedBy field with the highest priority value that is set
            if( isUpgrade )
            {
                // 0 is the existing xClassifiedBy, 1 is the new xClassifiedBy, and 2 is xClassifiedUpgradedBy.
                String priorityFields[] = new String[3];
                // These defaults are written before the equality return below, so an upgrade
                // action sets xClassifiedBy and xClassificationReason even when the marking does
                // not change.
                priorityFields[0] = ResultSetUtils.getValue(rset, "xClassifiedBy");
                priorityFields[1] = m_binder.getLocal("xClassifiedBy");
                priorityFields[2] = m_binder.getLocal("xClassifiedUpgradedBy");
                m_binder.putLocal( "xClassifiedBy", CUCommonUtils.getNotNullPriorityBasedValue(priorityFields) );

                // Set the Classification Reason.
                String classificationReasonFields[] = new String[3];
                // Reason candidates are the stored reason, the submitted reason and the audit
                // comments, passed in that order to the same priority helper.
                classificationReasonFields[0] = ResultSetUtils.getValue(rset, "xClassificationReason");
                classificationReasonFields[1] = m_binder.getLocal("xClassificationReason");
                classificationReasonFields[2] = m_binder.getLocal("auditComments");
                m_binder.putLocal( "xClassificationReason", CUCommonUtils.getNotNullPriorityBasedValue(classificationReasonFields) );
            }

            // An unchanged marking passes without error in either direction.
            if ( oldMarking != null && oldMarking.equals( newMarking ) )
            {
                return;
            }

            int newIndex = classifiedMarkingsOrder.indexOf( ", " + newMarking + "," );
            int oldIndex = classifiedMarkingsOrder.indexOf( ", " + oldMarking + "," );

            // A marking not found in the order string passes without error, so only known markings
            // are checked.
            if( newIndex >= 0 && oldIndex >= 0 )
            {
                // An upgrade needs a strictly smaller index and a downgrade a strictly larger one.
                // With ", A, B, C," an upgrade from B to C gives newIndex 6 against oldIndex 3 and
                // fails.
                if( ( isUpgrade && newIndex >= oldIndex ) || ( !isUpgrade && newIndex <= oldIndex ) )
                {
                    String errMsg = null;

                    // The message key depends on the direction and receives the old and new
                    // marking as arguments.
                    errMsg = LocaleUtils.encodeMessage(( isUpgrade )?"csCannotUpgradeClassificationFromTo":"csCannotDowngradeClassificationFromTo" ,
                        null, oldMarking, newMarking);
                    throw new ServiceException( errMsg );
                }
            }
        }
    }

    /*
     * This Method compute the auto declassification dates for the records.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void computeAutoDeclassificationDate(DataBinder binder,
                    Workspace ws,
                    Service service,
                    String selectQueryName,
                    String updateDeclassificationQuery,
                    String uRecordRevisionsLastModfiedQuery,
                    String uRecordProcessState,
                    int maxRecordsUpdate,
                    int offsetYears,
                    int offsetMonths,
                    String source,
                    Date currentDateObj) throws DataException, ServiceException
    {
        // The initiating user is needed later as xDeclassifiedBy and in the audit row. Without
        // dUser nothing is done and the error is reported.
        String dUser = binder.getLocal( "dUser" );
        if( dUser == null )
        {
            Report.error( "fenmerex", "No User information found about the initiating user for auto computation declassification. ",
                    null );
            return;
        }

        int rowCounter = 0;
        // The "no markings" value is the one setLowestClassificationMarkingToShared stores,
        // meaning the last entry of the marking order.
        String noMarkings = SharedObjects.getEnvironmentValue( "RmaNoClassifiedMarkings" );

        // Get the current time for later use.
        String currentDate = LocaleUtils.formatODBC( new Date() );
        // Every record in this batch shares this one timestamp, used both as the last-modified
        // date and as the declassified date.
        ResultSet rs = null;

        // A null query returns before any database work and leaves hasMoreRows as it was.
        if( selectQueryName == null )
        {
            return;
        }

        // An external source maps DocMeta to its configured table plus the suffix RM, and
        // Revisions to its table with no suffix. A local source keeps both default names.
        String docmetaTable = getTableNameEx("DocMeta", source, "RM", service);
        String revisionsTable = getTableNameEx("Revisions", source, null, service);

        // The select and update queries take their table names from these local values, so
        // tableName is switched before each execute below.
        binder.putLocal( "tableName", docmetaTable);
        binder.putLocal( "tableName2", revisionsTable);
        rs = ws.createResultSet( selectQueryName, binder );

        DataResultSet drset = new DataResultSet();
        // At most maxRecordsUpdate rows are copied. The row count then decides whether another
        // batch is needed.
        drset.copy( rs, maxRecordsUpdate );

        // drset holds at most maxRecordsUpdate rows, so fewer rows means there is nothing more to process.
        if( drset.getNumRows() < maxRecordsUpdate )
        {
            // Fewer rows than the limit means this is the last batch; removing hasMoreRows ends
            // the caller's loop.
            binder.removeLocal( "hasMoreRows" );
        }

        // Keep a clone of the local data so it can be reset on every iteration of the loop.
        Properties localData = (Properties) binder.getLocalData().clone();
        // The cursor is advanced only at the bottom of the body, so the break below leaves the
        // current row unprocessed.
        for( drset.first(); drset.isRowPresent(); )
        {
            //set the cloned local data
            binder.setLocalData(localData);

            // Use the same time stamp as the change time for every document.
            binder.putLocal( "dLastModifiedDate", currentDate );

            // Process at most maxRecordsUpdate - 1 rows per call; the last row only signals that more rows remain.
            if( maxRecordsUpdate == ++rowCounter )
            {
                // With a limit of 1000, rows 1 to 999 are processed and the 1000th only sets
                // hasMoreRows. Each call therefore handles at most limit minus one records.
                binder.putLocal( "hasMoreRows", "1" );
                break;
            }

            String dID = ResultSetUtils.getValue( drset, "dID" );
            String currentdeclassificationDate = ResultSetUtils.getValue( drset, "xDeclassifyOnDate" );
            String currentMarkings = ResultSetUtils.getValue( drset, "xClassifiedMarkings" );
            String oldMarkings = currentMarkings;
            String xDeclassifiedDate = ResultSetUtils.getValue( drset, "xDeclassifiedDate" );
            String oldDeclassifiedDate = xDeclassifiedDate;
            // This placeholder is always replaced by the validation chain below before use.
            Date publicationDate = new Date();
            String xPublicationDate = ResultSetUtils.getValue( drset, "xPublicationDate" );
            String dDocName = ResultSetUtils.getValue( drset, "dDocName" );

            // Rows without a dID are skipped but still advance the cursor.
            if( dID != null && dID.length() > 0 )
            {
                binder.putLocal( "dID", dID );

                // The base date is xPublicationDate, then xRecordFilingDate, then the current
                // time, with each unparsable value treated as missing.
                publicationDate = getValidatedDate(xPublicationDate, service);

                if( publicationDate == null )
                {
                    publicationDate = getValidatedDate(ResultSetUtils.getValue( drset, "xRecordFilingDate" ), service);
                }

                if( publicationDate == null )
                {
                    publicationDate = new Date();
                }

                // Adds the configured years and months, then subtracts one second. A publication
                // time of midnight plus nine years becomes 23:59:59 on the previous day, nine
                // years later.
                Date newDeclassificationDate = getNewDeclassificationDate( publicationDate, offsetYears, offsetMonths, 0, 0, 0, -1, 0 );
                // The string form is what gets written and compared; the Date form is used for the
                // cutoff test.
                String newxDeclassificationDate = LocaleUtils.formatODBC( newDeclassificationDate);

                // If the current declassification date and the new declassification date are the same,
                // only the last modified date of the revision is updated.
                boolean processRecordStateChange = true;

                // If the new declassification date has already passed,
                // classify to none and also track the declassification date.
                boolean needToDeclassify = false;

                // Audit fields for a date change only, and for a date change with declassification.
                String[] auditfields = { "dID", "dDocName", "xDeclassifyOn" };
                String[] auditfieldsDowngrade = { "dID", "dDocName", "xDeclassifyOn", "xDeclassifiedOn", "xClassifiedMarkings", "xDeclassifiedBy" };

                // Declassification happens only when the run start is after the new date and the
                // record has a non-empty marking other than the "no markings" value. A record
                // already at that value is never declassified again.
                if( currentDateObj.after( newDeclassificationDate ) && ( currentMarkings != null ) && ( currentMarkings.length() > 0 ) && !currentMarkings.equals( noMarkings ) )
                {
                    currentMarkings = noMarkings;
                    xDeclassifiedDate = currentDate;
                    needToDeclassify = true;
                }

                // When not declassifying, the record update is skipped only if the stored date
                // parses and equals the new date exactly. A parse failure leaves the full update
                // in place.
                if( !needToDeclassify && currentdeclassificationDate != null && currentdeclassificationDate.length() > 0 )
                {
                    try
                    {
                        Date currentdeclassificationDateObj = LocaleUtils.parseODBC( currentdeclassificationDate );
                        if( currentdeclassificationDateObj.equals( newDeclassificationDate ) )
                        {
                            processRecordStateChange = false;
                        }
                    }
                    catch( Exception e )
                    {}
                }

                if( processRecordStateChange )
                {
                    // The update queries read these three local values, so they must be set before
                    // the executes below.
                    binder.putLocal( "xDeclassifyOnDate", newxDeclassificationDate );

                    // Track which content item is classified to no markings.
                    binder.putLocal( "xClassifiedMarkings", currentMarkings );
                    // When no declassification happens, this writes back the stored
                    // xDeclassifiedDate unchanged.
                    binder.putLocal( "xDeclassifiedDate", xDeclassifiedDate );

                    // Execute database operations in a transaction.
                    boolean inTran = false;
        
                    // Both table updates and the audit run inside one transaction, committed after
                    // the audit attempt.
                    ws.beginTranEx( 1 );

                    inTran = true;
                    try
                    {
                    // update the xDeclassification in DocMeta table
                    // and update the Revisions table with new Declassification Data date
                    // so the the changes gets reflected in the event index and meta data
                    // query results

                    binder.putLocal("tableName",docmetaTable);
                    // DocMeta gets the new declassify-on date and, when declassifying, the new
                    // marking and declassified date.
                    ws.execute( updateDeclassificationQuery, binder );

                    binder.putLocal("tableName",revisionsTable);
                    // Updating Revisions as well lets event and metadata queries see the change.
                    ws.execute( uRecordProcessState, binder );
                    // Audit failures are only traced, so a failed audit never prevents the commit
                    // below.
                    try
                    {
                        DataResultSet oldResultSet = null;
                        if( needToDeclassify )
                        {
                            oldResultSet = new DataResultSet( auditfieldsDowngrade );
                        }
                        else
                        {
                            oldResultSet = new DataResultSet( auditfields );
                        }
                        Vector row = new Vector();
        
                        row.add( dID );
                        // The audit reads the object id, name and new values from these binder
                        // entries, while the row vector holds the old values.
                        binder.putLocal( "dID", dID );
        
                        row.add( dDocName );
                        binder.putLocal( "dDocName", dDocName );
        
                        // The old declassify-on date is recorded as it was read, and the new one
                        // goes into the binder as xDeclassifyOn.
                        row.add( currentdeclassificationDate );
                        binder.putLocal( "xDeclassifyOn", newxDeclassificationDate );
        
                        String auditDetails = LocaleResources.getString( "wwxDeclassificationDateChangedForConfigChangeAuto", null );
        
        
                        // Each side takes the form "label : field=value"; declassification appends
                        // further ", field=value" pairs to both sides.
                        String oldValues = LocaleResources.getString( "wwRmaOldValue", null ) + " : " + LocaleResources.getString( "wwxDeclassifyOnDate", null ) + "="
                                        + currentdeclassificationDate;
        
                        String newValues = LocaleResources.getString( "wwRmaNewValue", null ) + " : " + LocaleResources.getString( "wwxDeclassifyOnDate", null ) + "="
                                        + newxDeclassificationDate;
        
                        if( needToDeclassify )
                        {
                            // The details text gets a second localized phrase, comma-separated,
                            // stating that the date has passed.
                            auditDetails += "," + LocaleResources.getString( "wwxDeclassifiedAsPublicationDatePassedDeclassifyOnDateAuto", null );
        
        
                            oldValues += ", " + LocaleResources.getString( "wwRmaDeclassifiedDate", null ) + "=" + oldDeclassifiedDate;
                            row.add( oldDeclassifiedDate );
                            binder.putLocal( "xDeclassifiedOn", xDeclassifiedDate );
        
                            newValues += ", " + LocaleResources.getString( "wwRmaDeclassifiedDate", null ) + "=" + xDeclassifiedDate;
        
                            oldValues += ", " + LocaleResources.getString( "csClassifiedMarkings", null ) + "=" + oldMarkings;
                            row.add( oldMarkings );
                            binder.putLocal( "xClassifiedMarkings", currentMarkings );
        
                            newValues += ", " + LocaleResources.getString( "csClassifiedMarkings", null ) + "=" + currentMarkings;
        
                            // The initiating user is recorded as the declassifier for automatic
                            // runs.
                            row.add( dUser );
                            binder.putLocal( "xDeclassifiedBy", dUser );
                        }
        
                        // Old and new values are joined with " ; " into a single comment string.
                        String auditComments = oldValues + " ; " + newValues;
        
        
                        binder.putLocal( "auditObjectType", "wwRmaRecord" );
                        binder.putLocal( "auditAction", "wwEdit" );
                        binder.putLocal( "auditActionClass", "wwEdit" );
                        // The audit finds the old-values set through the name stored in
                        // auditResultSet.
                        binder.addResultSet( "auditResultSet", oldResultSet );
                        binder.putLocal( "auditResultSet", "auditResultSet" );
        
        
                        // Called with the shared workspace while the transaction is open, so its
                        // writes fall inside the same transaction.
                        NorraNoAudit.traceEventSuccess( ws, service, binder, dID, dDocName, auditDetails, auditComments );
                    }
                    catch( Exception e )
                    {
                        Report.trace( "fenmerex", "Error Auditing", e );
                    }

                    ws.commitTran();
                    inTran = false;
                    }
                    finally
                    {
                        if( inTran )
                        {
                            ws.rollbackTran();
                        }
                    }

                    // Result sets survive the local-data reset at the top of the loop, so the
                    // audit set is removed here explicitly.
                    binder.removeResultSet("auditResultSet");
                }
                else
                {
                    // An unchanged date still gets its last-modified stamp refreshed in Revisions,
                    // so a later batch can tell it apart from records not yet processed.
                    boolean inTran = false;

                    ws.beginTranEx( 1 );

                    inTran = true;
                    try
                    {
                    binder.putLocal("tableName",revisionsTable);
                    ws.execute( uRecordRevisionsLastModfiedQuery, binder );
                    ws.commitTran();
                    inTran = false;
                    }
                    finally
                    {
                        if( inTran )
                        {
                            ws.rollbackTran();
                        }
                    }
                }
            }
            // Reached for every row, including skipped ones, except when the batch limit breaks
            // the loop.
            drset.next();
        }
    }

    /**
     * Calculates the new Declassification date with offset
     * @param publicationDate
     * @param offsetYears
     * @param offsetMonths
     * @param offsetDays
     * @param offsetHour
     * @param offsetMin
     * @param offsetSec
     * @param offsetMillSec
     * @return
     */
    public static Date getNewDeclassificationDate(Date publicationDate, int offsetYears, int offsetMonths, int offsetDays, int offsetHour, int offsetMin, int offsetSec,
                            int offsetMillSec)
    {
        // Uses the default time zone and calendar. Fields are added in order from years to
        // milliseconds, and zero offsets are skipped.
        Calendar cal = Calendar.getInstance();
        cal.setTime( publicationDate );

        if( offsetYears != 0 )
        {
            // Years are added before months, and a day that the target month lacks is clamped by
            // Calendar to that month's last day.
            cal.add( Calendar.YEAR, offsetYears );
        }
        if( offsetMonths != 0 )
        {
            cal.add( Calendar.MONTH, offsetMonths );
        }
        if( offsetDays != 0 )
        {
            cal.add( Calendar.DATE, offsetDays );
        }
        if( offsetHour != 0 )
        {
            cal.add( Calendar.HOUR_OF_DAY, offsetHour );
        }
        if( offsetMin != 0 )
        {
            cal.add( Calendar.MINUTE, offsetMin );
        }
        if( offsetSec != 0 )
        {
            // Negative offsets subtract, which is how the auto-declassification subtracts one
            // second.
            cal.add( Calendar.SECOND, offsetSec );
        }
        if( offsetMillSec != 0 )
        {
            cal.add( Calendar.MILLISECOND, offsetMillSec );
        }

        return cal.getTime();
    }

    /**
     * Gets the maximum Years before Declassify threshold.
     * @param binder
     * @return
     */
    public int getValidatedMaximumYearsBeforeDeclassify(DataBinder binder)
        {
                // A binder value wins. A missing or unparsable value, including an empty string,
                // falls back to the environment setting, defaulting to 9. For example, "abc"
                // causes the environment value to be read.
                String offsetYearsStr = binder.getLocal( "MaximumYearsBeforeDeclassify" );
                int offsetYears = 9;
                if( offsetYearsStr != null )
                {
                        try
                        {
                                offsetYears = Integer.parseInt( offsetYearsStr );
                        }
                        catch( Exception e )
                        {
                                offsetYears = SharedObjects.getEnvironmentInt( "MaximumYearsBeforeDeclassify", 9 );
                        }
                }
                else
                {
                        offsetYears = SharedObjects.getEnvironmentInt( "MaximumYearsBeforeDeclassify", 9 );
                }
                return offsetYears;
        }
    /**
     * Get the maximum number of months threshold configuration value.
     * @param binder
     * @return
     */
    public int getValidatedMaximumMonthsBeforeDeclassify(DataBinder binder)
        {
                // Same rule as the years lookup, with a default of 0 months.
                String offsetMonthsStr = binder.getLocal( "MaximumMonthsBeforeDeclassify" );
                int offsetMonths = 0;
                if( offsetMonthsStr != null )
                {
                        try
                        {
                                offsetMonths = Integer.parseInt( offsetMonthsStr );
                        }
                        catch( Exception e )
                        {
                                offsetMonths = SharedObjects.getEnvironmentInt( "MaximumMonthsBeforeDeclassify", 0 );
                        }
                }
                else
                {
                        offsetMonths = SharedObjects.getEnvironmentInt( "MaximumMonthsBeforeDeclassify", 0 );
                }
                return offsetMonths;
        }

    /*
     * Service to merge Topic settings values with the associated
     * values with the topic
     *
     * @throws DataException @throws
     * ServiceException
     */
    public void rmaMergeTopicSettingsTopicValues() throws ServiceException, DataException
    {
        // Both result set names are required even though the message asks for at least one.
        if( m_currentAction.getNumParams() < 2 )
        {
            String msg = "rmaMergeTopicSettingsTopicValues(): requires at least one resultset name";
            throw new ServiceException( msg );
        }

        String topicValuesRsetName = m_currentAction.getParamAt( 0 );
        String topicSettingsRsetName = m_currentAction.getParamAt( 1 );

        ResultSet topicValuesRset = m_binder.getResultSet( topicValuesRsetName );
        // Both sets are copied into new DataResultSets, and the binder's entry is replaced only at
        // the end.
        DataResultSet topicValuesDrset = new DataResultSet();
        if( topicValuesRset != null )
        {
            topicValuesDrset.copy( topicValuesRset );
        }

        ResultSet topicSettingsRset = m_binder.getResultSet( topicSettingsRsetName );
        DataResultSet topicSettingsDrset = new DataResultSet();
        if( topicSettingsRset != null )
        {
            topicSettingsDrset.copy( topicSettingsRset );
        }

        // The values set gains every column of the settings set, so each settings field has a
        // target column below.
        topicValuesDrset.mergeFields( topicSettingsDrset );
        int dFieldValueIndex = topicSettingsDrset.getFieldInfoIndex( "dFieldValue" );
        int dTopicNameIndex = topicValuesDrset.getFieldInfoIndex( "dTopicName" );
        //insert data associated with topic
        for( topicValuesDrset.first(); topicValuesDrset.isRowPresent(); topicValuesDrset.next() )
        {
            // Rows are joined by the values set's dTopicName matching the settings set's
            // dFieldValue; findRow takes the first matching settings row.
            String fieldValue = topicValuesDrset.getStringValue( dTopicNameIndex );
            Vector row = topicSettingsDrset.findRow( dFieldValueIndex, fieldValue );
            if( row != null )
            {
                // Each settings column is copied into the same-named column of the current values
                // row, overwriting any value there. Rows without a match keep their merged columns
                // as they were.
                for( int i = 0; i < row.size(); i++ )
                {
                    String fieldName = topicSettingsDrset.getFieldName( i );
                    int fieldIndex = topicValuesDrset.getFieldInfoIndex( fieldName );
                    topicValuesDrset.setCurrentValue( fieldIndex, row.get( i ).toString() );
                }
            }
        }
        // The old set is removed before the merged set is added under the same name.
        m_binder.removeResultSet( topicValuesRsetName );
        m_binder.addResultSet( topicValuesRsetName, topicValuesDrset );
    }

    /**
     * This special purpose method executes both create and edit operations.
     *
     * 1st param = create service and the second is edit service
     *
     *
     * @throws DataException @throws ServiceException
     */

    public void rmaCreateAndEditExecuteSub() throws ServiceException, DataException
    {

        // Parameter 0 is the create service and parameter 1 the edit service; both run on this
        // service's binder.
        String createService = m_currentAction.getParamAt( 0 );
        String editService = m_currentAction.getParamAt( 1 );

        //clone local data both for safety and consistency
        Properties originalProperties = (Properties) m_binder.getLocalData().clone();

        //execute create service
        m_service.executeService( createService );

        //reset local data to the one before calling create service
        m_binder.setLocalData( originalProperties );
        //execute edit service
        m_service.executeService( editService );
    }

    /**
     * Loads fields from resultsets and keys into LocalData
     * @throws DataException @throws
     * ServiceException
     */
    public void rmaLoadResultSetValuesToLocalData() throws ServiceException, DataException
    {

        int nParams = m_currentAction.getNumParams();
        // Every parameter is a result set name, and at least one is required.
        if( nParams <= 0 )
        {
            String msg = "rmaLoadResultSetValuesToLocalData(): requires at least one resultset name";
            throw new ServiceException( msg );
        }

        for( int i = 0; i < nParams; i++ )
        {
            String strResultSetName =m_currentAction.getParamAt( i );

            if(strResultSetName != null )
            {
                ResultSet rset = m_binder.getResultSet( strResultSetName );
                if( rset == null )
                {
                    // A name not present in the binder is looked up among the shared tables.
                    rset = SharedObjects.getTable( strResultSetName );
                }
                // Only the current row is copied, and an empty or unpositioned set adds nothing. A
                // later set overwrites same-named fields from an earlier one: with sets X then Y
                // both holding dID, Y's dID remains.
                if( rset != null && rset.isRowPresent() )
                {
                    int nFields = rset.getNumFields();

                    for( int j = 0; j < nFields; j++ )
                    {
                        m_binder.putLocal( rset.getFieldName( j ), rset.getStringValue( j ) );
                    }
                }
            }
        }
    }

    /**
     * Resets dValueSetsValues to one empty value for each field listed in dValueSetsFields.
     */
    public void resetdValueSetsValues()
    {
        // The active lookup checks local data and the binder's other data for dValueSetsFields.
        String dValuesSetsFields = m_binder.getActiveAllowMissing("dValueSetsFields");

        String resetValue = "";
        if(dValuesSetsFields != null)
        {
            // Check number of fields available for value sets.
            int numFields = StringUtils.parseArray(dValuesSetsFields, ',', '^').size();
            for(int i = 0; i < numFields; i++)
            {
                // Resetting the value.
                resetValue = resetValue + ",";
            }
        }
        m_binder.putLocal("dValueSetsValues", resetValue);
    }
    /**
     * This method finds the corresponding value of the criteriaFieldName parameter as indicated in the fieldNames field
     * and sets this local binder var with its corresponding fieldValue.
     *
     * If there is no corresponding value, the local binder var is set to an empty value.
     */
    public void setFieldValueCriteriaValueFromTopicClassifiedMarkings() throws ServiceException, DataException
    {
        int nParams = m_currentAction.getNumParams();
        // Parameter 0 is the local name to set and parameter 1 the field to look up. Parameters 2
        // and 3 name binder values that hold the comma-separated field names and values.
        if( nParams < 4 )
        {
            String msg = "setFieldValueCriteriaValueFromTopicClassifiedMarkings(): the name of the value to set in local data, fieldnames comma delimited string and a fieldvalues comma delimited string";
            throw new ServiceException( msg );
        }
        String criteriaFieldName = m_currentAction.getParamAt( 0 );
        String classificationFieldName = m_currentAction.getParamAt( 1 );
        // These are indirect: the parameter is a key, and its value is searched for across the
        // whole binder.
        String fieldNames = m_binder.getSearchAllAllowMissing(m_currentAction.getParamAt( 2 ));
        String fieldValues = m_binder.getSearchAllAllowMissing(m_currentAction.getParamAt( 3 ));

        // Note: fieldNames and fieldValues may be null and not just empty, so we need to check for both cases.
        if( criteriaFieldName != null && criteriaFieldName.length() > 0 )
        {
            String criteriaValue = "";

            if( fieldNames != null && fieldNames.length() > 0 && fieldValues != null && fieldValues.length() > 0 )
            {
                if( classificationFieldName != null && classificationFieldName.length() > 0 )
                {
                    // Names and values are parsed with the same separator and escape, so position
                    // i in one matches position i in the other.
                    Vector namesVector = StringUtils.parseArrayEx(fieldNames.toString(), ',', '^', true);
                    int size = namesVector.size();
                    for( int i=0;i<size;i++ )
                    {
                        // Find the index of the value corresponding to the classificationFieldName.
                        if( classificationFieldName.equals(namesVector.elementAt( i )) )
                        {
                            // For example, names "A,B,C", values "1,2,3" and field B give "2". A
                            // shorter values list leaves the criteria empty.
                            Vector valuesVector = StringUtils.parseArrayEx(fieldValues.toString(), ',', '^', true);
                            // Ensure we will not go out of bounds for the next array.
                            if( i < valuesVector.size() )
                            {
                                criteriaValue = (String)valuesVector.elementAt( i );
                                if( criteriaValue != null )
                                {
                                    m_binder.putLocal( criteriaFieldName, criteriaValue );
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // No match, missing lists or a blank field name all store an empty value, so the local
            // key is always defined afterwards.
            m_binder.putLocal(criteriaFieldName, criteriaValue);
        }
        else
        {
            // Only a missing or empty target name is an error; a missing match is not.
            String msg = "setFieldValueCriteriaValueFromTopicClassifiedMarkings(): cannot determine the name of the criteria field to set in the local binder";
            throw new ServiceException( msg );
        }
    }

    /**
     * Changes record idoc DisplaySetting (e.g. isHidden) by setting
     * "<field>:<setting>" to "1" in the local data for each field.
     *
     * The 1st parameter is the setting. The others are
     * the fields on which this setting needs to be changed
     *
     * @throws DataException @throws
     * ServiceException
     */

    public void rmaChangeIdocDisplaySetting() throws ServiceException, DataException
    {
        int nParams = m_currentAction.getNumParams();
        // Parameter 0 is the setting and every later parameter a field. For example, isHidden and
        // xFoo set "xFoo:isHidden" to "1".
        if( nParams < 2 )
        {
            String msg = "rmaChangeIdocDisplaySetting(): requires at least an idoc display option (e.g. isHidden) and a variable to set the option on";
            throw new ServiceException( msg );
        }

        String setting = m_currentAction.getParamAt( 0 );

        for( int i = 1; i < nParams; i++ )
        {
            m_binder.putLocal( m_currentAction.getParamAt( i ) + ":" + setting, "1" );
        }
    }


    /**
     * Loads the meta data definitions options list into the result set
     * named by the first parameter.
     *
     * @throws DataException, ServiceException
     */
    public void rmaLoadMetaDefinitions() throws DataException, ServiceException
    {
        // name of the result set to populate the data retrieved from the Metadefinition list
        String rsetName = (String) m_currentAction.m_params.elementAt( 0 );
        // The result set name is parameter 0; loading itself is done by the records-management
        // handler.
        if( rsetName == null )
        {
            throw new ServiceException( "!csActionParamMissing" );
        }
        NorraNoHandler rmaHandler = (NorraNoHandler) m_service.getHandler( "norrano.NorraNoHandler" );
        rmaHandler.rmaLoadOptionsList( rsetName );
    }

    /**
     * Executes a given query, and if the result set is not empty, then
     * set a paramter to "1". This allow one to write a simplified data-
     * display template that does not have to emit all of the <@setdynamic@>
     * .. <@endsetdynamic@> grouping.
     *
     * @throws DataException
     * @throws ServiceException
     */

    public void checkResultSetAndSetParameter() throws DataException, ServiceException
    {
        // Retrieve and check the first parameter.  This should be the query to execute.
        String queryName =  (String)m_currentAction.m_params.elementAt( 0 );
        // Parameter 0 is the query and parameter 1 the local key to set.
        if( queryName == null )
        {
            throw new ServiceException( "!csActionParamMissing" );
        }

        // Retrieve and check the second parameter.  This should be the name of the parameter to set if the result set is not empty.
        String paramName =  (String)m_currentAction.m_params.elementAt( 1 );
        if( paramName == null )
        {
            throw new ServiceException( "!csActionParamMissing" );
        }

        // The query reads its arguments from the current binder.
        ResultSet rset = m_workspace.createResultSet( queryName, m_binder );

        // Only sets the flag and never clears it, so a value left from earlier stays when the
        // query finds no rows.
        if ( ( rset != null ) && ! rset.isEmpty() )
        {
            m_binder.putLocal( paramName, "1" );
        }

    }

    /**
     * For every topic in the dTopicName column returned by the given query, executes
     * the delete query and the given service. If the query returns null, the service
     * returns without performing any action.
     *
     * @throws DataException
     * @throws ServiceException
     */

    public void checkAndDeleteGuideTopics() throws DataException, ServiceException
    {
        int numParams = m_currentAction.m_params.size();

        // Parameter 0 lists topics, parameter 1 deletes one topic and parameter 2 is the service
        // run after each delete.
        if( numParams < 3 )
        {
            throw new ServiceException( "!csActionParamMissing" );
        }
        String query = (String) m_currentAction.m_params.elementAt( 0 );
        String delQuery = (String) m_currentAction.m_params.elementAt( 1 );
        String exeService = (String) m_currentAction.m_params.elementAt( 2 );

        // An empty query name is a silent no-op rather than an error.
        if( query == null || query.length() == 0 )
        {
            return;
        }
        ResultSet rset = m_workspace.createResultSet( query, m_binder );

        if( rset == null  )
        {
            return;
        }

        DataResultSet drset = new DataResultSet();
        // Copying first lets the loop iterate while the delete query and service use the same
        // workspace.
        drset.copy( rset );
        for( drset.first(); drset.isRowPresent(); drset.next() )
        {
            String topicName = ResultSetUtils.getValue( drset, "dTopicName" );
            if( topicName != null && topicName.length() > 0 )
            {
                // The delete query and the service both read this dTopicName, so each topic is
                // deleted before the service runs for it.
                m_binder.putLocal( "dTopicName", topicName );
                m_workspace.execute( delQuery, m_binder );

                m_service.executeService( exeService );
            }
        }
    }

    /**
     * Executes the given service if the given query returns rows.
     *
     * @throws DataException
     * @throws ServiceException
     */

    public void checkAndDeleteTopicSettings() throws DataException, ServiceException
    {
        int numParams = m_currentAction.m_params.size();
        // Parameter 0 is the check query and parameter 1 the service to run when it returns rows.
        if( numParams < 2 )
        {
            throw new ServiceException( "!csActionParamMissing" );
        }
        String query = (String) m_currentAction.m_params.elementAt( 0 );
        String exeService = (String) m_currentAction.m_params.elementAt( 1 );

        if( query == null || query.length() == 0 )
        {
            return;
        }


        ResultSet rset = m_workspace.createResultSet( query, m_binder );

        // No rows means the service is not executed at all.
        if( rset == null || rset.isEmpty() )
        {
            return;
        }

        m_service.executeService( exeService );
    }

    /**
     * Load meta data fields involved in classification changes
     *
     * @throws DataException @throws
     * ServiceException
     */
    public void loadClassificationChangesFields() throws DataException, ServiceException
    {
        loadClassificationChangesFieldsEx();
    }

    /**
     * Load and return meta data fields involved in classification changes
     *
     * @throws DataException @throws
     * ServiceException
     */
    public DataResultSet loadClassificationChangesFieldsEx()
                    throws DataException, ServiceException
    {

        // Each of the four metadefinition tables must exist in shared objects; the result is their
        // union keyed on dName.
        DataResultSet drset1 = new DataResultSet();
        drset1.copy( SharedObjects.getTable( "ReviewClassifiedMetadefinition" ) );
        DataResultSet drset2 = SharedObjects.getTable( "UpgradeClassifiedMetadefinition" );
        DataResultSet drset3 = SharedObjects.getTable( "DowngradeClassifiedMetadefinition" );
        DataResultSet drset4 = SharedObjects.getTable( "DeclassifyMetadefinition" );
        String colId = "dName";

        // Merging is done on a copy of ReviewClassifiedMetadefinition, and that copy is stored as
        // ClasssifiedMetaFieldsList.
        drset1.merge( colId, drset2, false );
        drset1.merge( colId, drset3, false );
        drset1.merge( colId, drset4, false );
        SharedObjects.putTable( "ClasssifiedMetaFieldsList", drset1 );

        return drset1;
    }

    /**
     * method to search the auditing tables and return the audit
     * entries matching the selected meta data field and value
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void loadClassifiedChangesResults() throws DataException, ServiceException
    {
        // Parameter 0 names the result set that receives the matches; the criteria come from
        // dMetaDataField, dOperator and dNewValue.
        String rsetName = (String) m_currentAction.m_params.elementAt( 0 );

        //get the search criteria from the binder
        String dMetaDataField = m_binder.getLocal( "dMetaDataField" );
        String dOperator = m_binder.getLocal( "dOperator" );
        String dNewValue = m_binder.getLocal( "dNewValue" );
        String dateWithoutTime = null;

        //handler date field
        DataResultSet metaFieldsList = SharedObjects.getTable( "ClasssifiedMetaFieldsList" );
        // The merged field list is built on first use and cached in shared objects by
        // loadClassificationChangesFieldsEx.
        if( metaFieldsList == null )
        {
            metaFieldsList = loadClassificationChangesFieldsEx();
        }
        if( metaFieldsList != null )
        {
            metaFieldsList.first();
            FieldInfo[] fi = ResultSetUtils.createInfoList( metaFieldsList, new String[] { "dName", "dType" }, true );
            // Finds the definition row of the searched field, to learn whether it is a date.
            Vector v = metaFieldsList.findRow( fi[0].m_index, dMetaDataField );
            if( v != null )
            {
                String type = (String) v.elementAt( fi[1].m_index );
                // For a date field, the value is truncated to midnight and kept in two forms, the
                // full system format and the date-only format, because the audit may have stored
                // either.
                if( type != null && type.equalsIgnoreCase( "date" ) )
                {
                    try
                    {
                        Date date = LocaleResources.parseDate( dNewValue, m_service );
                        date.setHours( 0 );
                        date.setMinutes( 0 );
                        date.setSeconds( 0 );
                        IdcDateFormat systemDateFormat = LocaleResources.m_systemDateFormat;
                        dNewValue = systemDateFormat.format( date );
                        dateWithoutTime = systemDateFormat.formatDateOnly( date, LocaleResources.m_systemTimeZone );
                    }
                    catch( Exception e )
                    {
                        String msg = LocaleUtils.encodeMessage( "csRmaDateInvalid", null, dMetaDataField );
                        // Unparsable dates are reported through the service with the field name as
                        // argument.
                        m_service.createServiceException( e, msg );
                    }
                }
            }
        }
        // check the metadatafield selected
        boolean fieldSelected = (dMetaDataField != null && dMetaDataField.length() > 0);
        boolean valueSelected = (dNewValue != null && dNewValue.length() > 0);
        if( !valueSelected )
        {
            dNewValue = "";
        }
        if( !fieldSelected )
        {
            m_service.createServiceException( null, "!csRmaSelectFieldToSearch" );
        }
        //craft query
        String query = "SELECT * FROM  RecordsAuditMetadata WHERE dMetaDataField LIKE '" + dMetaDataField.replace( "'", "''" ) + "' AND ";
        CommonSearchConfig searchConfig = (CommonSearchConfig) SharedObjects.getObject( "globalObjects", "CommonSearchConfig" );
        // The search config turns the operator and value into a WHERE fragment on the dNewValue
        // column.
        String whereCondition = searchConfig.parseElement( dOperator, "DATABASE", "dNewValue", dNewValue.trim() );
        if( whereCondition != null && whereCondition.length() > 0 )
        {
            query += "(" + whereCondition.toString();
        }
        // For dates the fragment becomes "(full-form condition OR date-only condition)", and the
        // closing parenthesis is always appended below.
        if( dateWithoutTime != null && dateWithoutTime.length() > 0 )
        {
            query += " OR ";
            whereCondition = searchConfig.parseElement( dOperator, "DATABASE", "dNewValue", dateWithoutTime.trim() );
            if( whereCondition != null && whereCondition.length() > 0 )
            {
                query += whereCondition.toString();
            }
        }
        query += ")";

        DataResultSet drset = new DataResultSet();
        ResultSet rset = m_workspace.createResultSetSQL( query );
        // With no direct match, a dID search falls back to the audit object id. A dDocName search
        // is mapped through Revisions to all of that document's dIDs.
        if( rset == null || !rset.isRowPresent() )
        {
            if( dMetaDataField.equalsIgnoreCase( "dID" ) && valueSelected )
            {
                query = "SELECT * FROM  RecordsAuditMetadata WHERE dObjectID='" + dNewValue.trim().replace( "'", "''" ) + "'";
                rset = m_workspace.createResultSetSQL( query );
            }
            else if( dMetaDataField.equalsIgnoreCase( "dDocName" ) && valueSelected )
            {
                query = "SELECT dID from Revisions where dDocName='" + dNewValue.trim().replace( "'", "''" ) + "'";
                rset = m_workspace.createResultSetSQL( query );
                String dIDList = "";
                for( rset.first(); rset.isRowPresent(); rset.next() )
                {
                    if( dIDList.length() > 0 )
                    {
                        dIDList += ",";
                    }
                    // Builds a quoted list such as '12','13' for the IN clause below.
                    dIDList += "'" + ResultSetUtils.getValue( rset, "dID" ) + "'";
                }
                if( dIDList.length() > 0 )
                {
                    query = "SELECT * FROM  RecordsAuditMetadata WHERE  dObjectID in (" + dIDList + ")";
                    rset = m_workspace.createResultSetSQL( query );
                }
                else
                {
                    // A document name with no revisions gives no results.
                    rset = null;
                }
            }
        }
        if( rset != null && rset.isRowPresent() )
        {
            drset.copy( rset );
            Workspace ws = m_service.getWorkspace();
            RmaAccessSecurityHandler rmaSecurityHandler = (RmaAccessSecurityHandler) m_service.getHandler( "norrano.RmaAccessSecurityHandler" );
            // Check the access privileges on each object with a matching meta data field change. The row is
            // deleted from the list if the access check leaves no object info.
            @SuppressWarnings("unused")
            int totalRows = drset.getNumRows();
            // The cursor moves on only when the row is kept, because deleting removes the current
            // row.
            for( drset.first(); drset.isRowPresent(); )
            {
                String objectType = ResultSetUtils.getValue( drset, "dObjectType" );
                String objectID = ResultSetUtils.getValue( drset, "dObjectID" );
                boolean checkAccess = false;
                boolean deleteRow = false;
                Properties props = new Properties();
                PropParameters args = new PropParameters( props );
                DataResultSet objInfo = new DataResultSet();
                if( objectType != null && objectType.length() > 0 && objectID != null && objectID.length() > 0 )
                {
                    // Records are looked up by dID and folders through the cached folder query;
                    // other object types are kept without a check.
                    if( objectType.equals( "wwRmaRecord" ) )
                    {
                        props.put( "dID", objectID );
                        ResultSet docInfo = ws.createResultSet( "QdocInfo", args );
                        if( docInfo != null )
                        {
                            objInfo.copy( docInfo );
                        }
                        checkAccess = true;
                    }
                    else if( objectType.equals( "wwRmaFolder" ) )
                    {
                        objInfo = CacheHandler.getCachedQuery( objectID, NorraNoHandler.m_folderMetaQuery, m_workspace, m_binder, true );
                        checkAccess = true;
                    }
                    if( objInfo != null && objInfo.isRowPresent() )
                    {
                        // The access check removes entries the user may not see; an object left
                        // with no info drops its audit row.
                        rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx( objInfo, false, false, false );
                        if( objInfo.isEmpty() )
                        {
                            deleteRow = true;
                        }
                    }
                }
                if( deleteRow )
                {
                    drset.deleteCurrentRow();
                }
                else
                {
                    drset.next();
                }
            }
            m_binder.addResultSet( rsetName, drset );
        }
        // drset is never null here; this binds an empty set under rsetName when nothing matched,
        // so templates always find the name.
        if( drset == null || drset.isEmpty() )
        {
            if( drset == null )
            {
                drset = new DataResultSet();
            }
            m_binder.addResultSet( rsetName, drset );
        }
    }


    /**
     * Logs a Auto Declassification audit row representing the binder data for which the audit has succeeded.
     * The expected params are as follows:
     *    1)  name of the object id field, typically dID
     *    2)  name of the object name field, typically dDocName
     *    3)  [OPTIONAL] name of auditObjectType (i.e. wwRmaRecord)
     *    4)  [OPTIONAL] name of auditActionClass
     *    5)  [OPTIONAL] name of auditAction
     *    6)  [OPTIONAL] name of auditResultSet
     *
     * @throws DataException
     * @throws ServiceException
     */

    public void autoDeclassifyOnDateChangeSuccess() throws DataException, ServiceException
    {
        int numParams = m_currentAction.getNumParams();
        // The first two parameters are names of binder values holding the object id and name, not
        // the values themselves.
        if( numParams < 2 )
        {
            String msg = " autoDeclassifyOnDateChangeSuccess(): not enough parameters";
            throw new ServiceException( msg );
        }

        //get and set the object entry and audit details to binder
        String strObjectID = m_currentAction.getParamAt( 0 );
        String strObjectName = m_currentAction.getParamAt( 1 );

        // The active lookup searches local data and the binder's other data for these keys.
        String objectID = m_binder.getActiveAllowMissing( strObjectID );
        String objectName = m_binder.getActiveAllowMissing( strObjectName );
        String details = m_binder.getActiveAllowMissing("auditDetails");
		String comments = m_binder.getActiveAllowMissing( "auditComments" );

        // The optional parameters are literal values written into local data, overriding any
        // existing audit settings.
        if( numParams > 2 )
        {
            m_binder.putLocal( "auditObjectType", m_currentAction.getParamAt( 2 ) );
        }

        if( numParams > 3 )
        {
            m_binder.putLocal( "auditActionClass", m_currentAction.getParamAt( 3 ) );
        }

        if( numParams > 4 )
        {
            m_binder.putLocal( "auditAction", m_currentAction.getParamAt( 4 ) );
        }

        if( numParams > 5 )
        {
            m_binder.putLocal( "auditResultSet", m_currentAction.getParamAt( 5 ) );
        }

        //perform actual transaction from prepared data
        Workspace ws = m_service.getWorkspace();
        // try to log this event
        NorraNoAudit.traceEventSuccess( ws, m_service, m_binder, objectID, objectName, details, comments );

    }

    /**
     * Puts the xClassifiedMarkings field first in the columns of the chosen template before
     * running the base editUserListTemplate code.
     */
    public void editUserListTemplate() throws DataException, ServiceException
    {
        // Columns are reordered before the base code runs, so it reads the adjusted list.
        checkSearchTemplate( m_binder );
        m_service.doCodeEx( "editUserListTemplate", this );
    }

    /**
     * Puts the xClassifiedMarkings field first in the columns of the chosen template before
     * running the base saveUserListTemplate code.
     */
    public void saveUserListTemplate() throws DataException, ServiceException
    {
        checkSearchTemplate( m_binder );
        m_service.doCodeEx( "saveUserListTemplate", this );
    }

    /**
     * Makes xClassifiedMarkings the first column of the headline or classic search result template,
     * adding it if it is missing.
     */
    public void checkSearchTemplate( DataBinder binder )
    {
        String columnKey = null;
        String baseTemplateID = binder.getLocal( "baseTemplateId" );
        // baseTemplateId must be present. Only the headline and classic templates are handled, and
        // each uses its own column key.
        if( baseTemplateID.equalsIgnoreCase( "SearchResultsHeadline" ) )
        {
            columnKey = "columns";
        }
        else if( baseTemplateID.equalsIgnoreCase( "SearchResultsClassic" ) )
        {
            columnKey = "text2Columns";
        }
        if( columnKey == null )
        {
            return;
        }
        boolean isFieldFound = false;
        String columns = m_binder.getLocal( columnKey );
        // A missing column list is left alone, and xClassifiedMarkings is not added to it.
        if( columns != null )
        {
            Vector columnList = StringUtils.parseArrayEx( columns, ',', '^', true );
            int numColumns = columnList.size();
            for( int i = 0; i < numColumns; ++i )
            {
                String curColumn = (String) columnList.elementAt( i );
                //If column contains classified field then it should be put on the first position.
                if( curColumn.equals( "xClassifiedMarkings" ) )
                {
                    isFieldFound = true;
                    // "title,xClassifiedMarkings,author" becomes
                    // "xClassifiedMarkings,title,author"; a column already first needs no rewrite.
                    if( i > 0 )
                    {
                        columnList.removeElementAt( i );
                        columnList.insertElementAt( curColumn, 0 );
                        columns = StringUtils.createString( columnList, ',', '^' );
                        m_binder.putLocal( columnKey, columns );
                        break;
                    }
                }
            }
            if( !isFieldFound )
            {
                // When the column is absent it is prepended: "title,author" becomes
                // "xClassifiedMarkings,title,author".
                columns = "xClassifiedMarkings," + columns;
                m_binder.putLocal( columnKey, columns );
            }
        }
    }

    public void handleTopicSettingFormFieldValueChange() throws DataException, ServiceException
    {
        // The change type from parameter 0 is published in local data for the filter to read.
        String topicChangeType = m_currentAction.getParamAt( 0 );
        m_binder.putLocal( "topicChangeType", topicChangeType );

        // All handling is left to plugins registered on this filter.
        PluginFilters.filter( "handleTopicSettingFormFieldValueChange", m_workspace, m_binder, m_service );
    }

    public void startComputeAutoDeclassificationAndDeclassify() throws DataException, ServiceException
    {
        // First check if the current user has highest security privilege.
        UserData userData = m_service.getUserData();

        // Only a user holding the highest classified markings may start the run; anyone else gets
        // an exception before anything is audited.
        if( !RmaAccessSecurityHandler.isUserHasHighestClassifiedMarkings( userData ))
        {
            String msg = LocaleResources.getString("csRunAutoDeclassifyRequiresHighestSecurity", m_service );
            throw new ServiceException( msg );
        }

        String maxYearsBeforeDeclassification = m_binder.getLocal( "MaximumYearsBeforeDeclassify" );

        // The initiation is audited with a fixed object id and name before the thread starts, even
        // if a run is already active.
        NorraNoAudit.traceEventSuccess( m_workspace, 
        						  m_service, 
        						  m_binder, 
        						  "AUTODECLASSIFICATION", 
        						  "AUTODECLASSIFICATION", 
        						  LocaleResources.getString("wwCeCInitiatedAutoDeclassification", m_service, maxYearsBeforeDeclassification), 
        						  "" );

        DataBinder tempBinder = new DataBinder();
        Service service = m_service;
        // The thread works on a copy of the request's local data, so it does not share the request
        // binder's local values.
        tempBinder.copyLocalDataStateClone( m_binder );

        Thread autoDeClassificationThread = new Thread( "AutoDeclassification" )
        {
            @Override
            public void run()
            {
                // Checked again inside the thread because the start-time check and this one are
                // separate; a run already marked active makes this thread exit at once.
                if( m_autoDeclassificationActive )
                {
                    return;
                }

                m_autoDeclassificationActive = true;

                try
                {
                    // Only call method performing actual declassification here.
                    performAutoDeclassification( tempBinder, null, service );

                }
                catch( Exception ignore )
                {
                    // Errors end the run and are only logged as warnings.
                    Report.warning( "FenmeRex", "Error running auto declassification", ignore );
                }
                finally
                {
                    // Cleared in finally so a failed run does not block later starts.
                    synchronized( FenmeRexHandler.class )
                    {
                        m_autoDeclassificationActive = false;
                        m_autodeclassifyThread = null;
                    }
                }
            }
        };

        // Check if the thread for auto declassification is already running.
        synchronized( FenmeRexHandler.class )
        {
        if( !isAutoDeclassificationActive() && ( m_autodeclassifyThread == null || !m_autodeclassifyThread.isAlive() ) )
        {
            // The reference is stored before start so isAutoDeclassificationActive can see the
            // thread while it runs.
            m_autodeclassifyThread = autoDeClassificationThread;
            autoDeClassificationThread.start();
        }
        else
        {
            // A second request only reports that a run is active; its audit entry has already been
            // written.
            Report.error( "fenmerex", LocaleResources
                            .getString( "csAutoDeclassificationProcessAlreadyRunningPleaseTryLater", m_service, m_binder.getLocal( "dUser" ) ), null );
        }
        }
    }

    /**
     * This method gets the appropriate table name based on whether we are
     * trying to get data from an external source or we are performing
     * searches on the local instance of doc meta.
     *
     * @param defaultTableName name of default table
     * @param sourceName name of the source
     * @param suffix suffix to be added to the table name
     * @param service
     * @return
     * @throws ServiceException
     */
    public String getTableNameEx(String defaultTableName, String sourceName, String suffix, Service service) throws ServiceException, DataException
    {
        // The default table name is returned for an empty source or for the local instance's own
        // IDC_Name.
        String tableName = defaultTableName;
        // Check if the source value is valid.
        if( sourceName == null || sourceName.length()==0 || sourceName.equals(SharedObjects.getEnvironmentValue( "IDC_Name" )))
        {
            return tableName;
        }

        // Look up the table name configured for the external source.
        tableName = RmaExternalHandler.getTableName(sourceName);
        // An external source with no configured table is reported through the service.
        if( tableName == null || tableName.length()==0 )
        {
            service.createServiceException( new IdcMessage("csRmaTableNameforSpecifiedSourceNotDefined",new Object[] {sourceName}) );
        }

        //Add suffix to the Table Name,
        // Example: DocMeta becomes DocMetaRM
        if( suffix != null )
        {
            // The suffix is appended only for external sources, turning DocMeta into its table
            // name plus RM.
            tableName += suffix;
        }

        return tableName;
    }

    /**
     * This method check if the auto declassification process is active or not based on the process running
     * boolean and the thread status.
     *
     * @return
     */
    public boolean isAutoDeclassificationActive()
    {
        // All three must hold. A set flag with a finished or missing thread counts as inactive,
        // which allows a new start.
        if (m_autoDeclassificationActive && m_autodeclassifyThread != null && m_autodeclassifyThread.isAlive())
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Runs the local batches first and then each external source's batches, with the same start
     * time and offsets for all.
     */
    public void performAutoDeclassification(DataBinder binder, Workspace workspace, Service service) throws DataException, ServiceException
    {
        // Get the query names and settings from the binder.
        String selectQueryName = binder.getLocal("selectQuery");
        String uDeclassification = binder.getLocal("uDeclassification");
        String uRecordLastModfied = binder.getLocal("uRecordLastModfied");
        String uRecordProcessState = binder.getLocal("uRecordProcessState");
        // The batch size defaults to 1000 when maxRecordsInCache is missing or unparsable.
        int maxRecordsUpdate = NumberUtils.parseInteger(binder.getLocal("maxRecordsInCache"), 1000);
        int offsetYears = getValidatedMaximumYearsBeforeDeclassify(binder);
        int offsetMonths = getValidatedMaximumMonthsBeforeDeclassify(binder);

        // A null workspace is replaced with the system database workspace, whose connection is
        // released in finally.
        if( workspace == null )
        {
            // Get provider for System Database and use its workspace
            Provider wsProvider = Providers.getProvider("SystemDatabase");
            if (wsProvider != null)
            {
                workspace = (Workspace)wsProvider.getProvider();
            }
        }


        try
        {
            // One start time per run serves as the last-modified stamp, as dStartTime for the
            // queries and as the cutoff for declassification.
            Date autoDeclassificationDateUpdateStartTime = new Date();
            String rowsFoundStr = "1";
            String lastModifiedDate = getDateTimeOfProcessStarted( autoDeclassificationDateUpdateStartTime );
            // Each pass processes one batch, and the loop ends when
            // computeAutoDeclassificationDate removes hasMoreRows.
            while( rowsFoundStr != null )
            {
                // Use the process start time as the last modified date and the start time of this run.
                binder.putLocal( "dLastModifiedDate", lastModifiedDate );
                // These local values are set before every batch, because
                // computeAutoDeclassificationDate resets local data to its saved copy.
                binder.putLocal("xIsAutoDeclassificationDate", "1");
                binder.putLocal("dStartTime", lastModifiedDate);
                computeAutoDeclassificationDate(binder, workspace, service, selectQueryName, uDeclassification,
                								uRecordLastModfied,
                								uRecordProcessState,
                								maxRecordsUpdate, 
                								offsetYears, 
                								offsetMonths, 
                								null, 
                								autoDeclassificationDateUpdateStartTime );
                rowsFoundStr = binder.getLocal( "hasMoreRows" );
                // Listeners on processsteps are notified after each batch.
                SubjectManager.notifyChanged("processsteps");
            }

            // Loop through all the external sources and compute de-classifications
            // for all of them
            DataResultSet externalSources = SharedObjects.getTable("ExternalSource");
            // Re-armed so the first external source runs at least one batch.
            rowsFoundStr = "1";

            if(externalSources != null)
            {
                for(externalSources.first();externalSources.isRowPresent(); externalSources.next())
                {
                    // Check if we have a valid source name
                    String source = externalSources.getStringValueByName("sourceName");
                    // An empty source name ends the whole run here, so later sources and the
                    // processvital notification are skipped; the connection is still released.
                    if( source == null || source.length() == 0)
                    {
                        return;
                    }
                    while( rowsFoundStr != null )
                    {
                        // The queries for this source can read its name from dSource.
                        binder.putLocal( "dSource", source );
                        // Use the process start time as the last modified date and the start time of this run.
                        binder.putLocal( "dLastModifiedDate", lastModifiedDate );
                        binder.putLocal("xIsAutoDeclassificationDate", "1");
                        binder.putLocal("dStartTime", lastModifiedDate);
                        computeAutoDeclassificationDate(binder, workspace, service, selectQueryName, uDeclassification,
										uRecordLastModfied,
										uRecordProcessState,
										maxRecordsUpdate,
										offsetYears, 
										offsetMonths, 
										source, 
										autoDeclassificationDateUpdateStartTime );
                        rowsFoundStr = binder.getLocal( "hasMoreRows" );
                        SubjectManager.notifyChanged("processsteps");
                    }
                    // Re-armed after each source, because the inner loop leaves rowsFoundStr null.
                    rowsFoundStr = "1";
                }
            }
            // Sent once, after every source has finished.
            SubjectManager.notifyChanged("processvital");
        }
        finally
        {
            if( workspace != null )
            {
                // Released whether the run completes, returns early or throws.
                workspace.releaseConnection();
            }

        }
    }

    /**
     * This method returns the time stamp at which the process is being
     * started with specified format for db.
     *
     * @param compareDate
     * @return
     * @throws ServiceException
     */
    public String getDateTimeOfProcessStarted( Date compareDate ) throws ServiceException
    {
        // The Calendar round trip yields the same instant, so the result is the given time in ODBC
        // form.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( compareDate );
        compareDate = calendar.getTime();
        return LocaleUtils.formatODBC( compareDate );
    }

    /**
     * Parses the date value, first without an execution context and,
     * if that fails, with the context of the given service.
     *
     * @param dateStr
     * @param s
     * @return
     */
    public Date getValidatedDate(String dateStr, Service s)
    {
        // Null, empty or unparsable input returns null, which callers treat as "try the next
        // date".
        Date validDate = null;
        if( dateStr != null && dateStr.length() > 0 )
        {
            try
            {
                // Parsing without a context is tried first; the service's context is used only
                // when that fails.
                validDate = LocaleResources.parseDate(dateStr, null);
            }
            catch (Exception e)
            {
                // Try again with the service's context.
                try
                {
                    validDate = LocaleResources.parseDate(dateStr, s);
                }
                catch (Exception e1)
                {
                    //Do Nothing.
                }
            }
        }

        return validDate;
    }

    /**
     * loadDerivedFromView
     * Load the DerivedFrom_View schema view for DerivedFrom options list.
     *
     * @param ws
     * @throws DataException
     */
    public static void loadDerivedFromView(Workspace ws) throws DataException
    {
        // Reloads the DerivedFrom table and its options list, keyed by dDerivedFromID, into the
        // DerivedFrom_View cache.
        DataLoader.cacheTableAndOptList( "DerivedFrom", "QclassificationDerivedFrom",
                        "dDerivedFromID", "DerivedFrom_View", null, ws );

        // Invalidate the cache of the DerivedFrom_View.
        SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable( "SchemaViewConfig" );
        // Marking the view dirty makes the schema view rebuild from the reloaded table.
        if (null != views)
        {
            SchemaViewData svd = (SchemaViewData)views.getData( "DerivedFrom_View" );
            if (null != svd)
            {
                svd.markCacheDirty( svd, null, null  );
            }
        }
    }
    /**
     * loadDerivedFromTopicView
     * Load the DerivedFromTopic_View schema view for DerivedFromTopic options list.
     *
     * @param ws
     * @throws DataException
     */
    public static void loadDerivedFromTopicView(Workspace ws) throws DataException
    {
        // Same as the DerivedFrom load, for topics keyed by dTopicName.
        DataLoader.cacheTableAndOptList( "DerivedFromTopic", "QclassificationDerivedFromTopic",
                        "dTopicName", "DerivedFromTopic_View", null, ws );

        // Invalidate the cache of the DerivedFromTopic_View.
        SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable( "SchemaViewConfig" );
        if (null != views)
        {
            SchemaViewData svd = (SchemaViewData)views.getData( "DerivedFromTopic_View" );
            if (null != svd)
            {
                svd.markCacheDirty( svd, null, null  );
            }
        }
    }

    /**
     * Load the schema views for DerivedFrom and DerivedFromTopic options list.
     *
     * @throws DataException
     * @throws ServiceException
     */
    public void loadGuideTopicOptionList() throws DataException, ServiceException
    {
        // Both views are reloaded before publishing, so the published schema contains the new
        // option lists.
        loadDerivedFromTopicView(m_workspace);
        loadDerivedFromView(m_workspace);
        // Publish the schema so the invalidated views are rebuilt.
        m_service.executeService( "FORCE_PUBLISH_SCHEMA" );
    }

    /**
     * Updates audit tables for a Classified Upgrade or Classified Downgrade.
     * @param db The DataBinder with the data to audit.
     * @param ws The ws workspace for data access.
     * @param s Service to handle the work.
     * @param upgradeOrDowngrade -1 if downgrade, +1 if upgrade
     * @param oldDocInfoSet The previous values to log for upgrade or downgrade audting
     * @throws ServiceException
     * @throws DataException
     */
    public static void auditClassifiedUpgradeDownGrade( DataBinder db, Workspace ws, Service s, int upgradeOrDowngrade, ResultSet oldDocInfoSet )
            throws ServiceException, DataException
    {
        // Only 1 (upgrade) and -1 (downgrade) are audited; any other value returns without writing
        // anything.
        DataResultSet oldResultSet = null;
        String auditfieldsDowngrade[] = new String[] { "dID", "dDocName", "xClassifiedDowngradedOn", "xClassifiedMarkings", "xClassifiedDowngradedBy" };
        String auditfieldsUpgrade[] = new String[] { "dID", "dDocName","xClassifiedUpgradedOn","xClassifiedMarkings", "xClassifiedUpgradedBy" };
        if (upgradeOrDowngrade == 1)
        {
            oldResultSet = new DataResultSet( auditfieldsUpgrade );
        }
        else if (upgradeOrDowngrade == -1)
        {
            oldResultSet = new DataResultSet( auditfieldsDowngrade );
        }
        else
        {
            // Ignored if neither an upgrade nor a downgrade.
            return;
        }

        // A fresh binder holds only the audit values set here, not the caller's other local data.
        DataBinder binder = new DataBinder();
        String dID = db.getLocal( "dID" );
        String dDocName = db.getLocal( "dDocName" );
        // The change time is the current time, localized with no context.
        String xClassifiedUpOrDowngradedOn = LocaleResources.localizeDate(new Date(), null);
        String xClassifiedMarkings = db.getLocal( "xClassifiedMarkings" );
        // The new upgraded-by or downgraded-by value comes from xClassifiedBy in both directions.
        String xClassifiedUpOrDowngradedBy = db.getLocal( "xClassifiedBy" );
        String xClassificationReason = db.getLocal( "xClassificationReason" );
        String xClassifiedUpOrDowngradedOnStr = "";
        String xClassifiedUpOrDowngradedByStr = "";
        String auditAction = "";
        String auditDetails = "";

        binder.putLocal("dID", dID);
        binder.putLocal("dDocName", dDocName);
        if (upgradeOrDowngrade == 1)
        {
            xClassifiedUpOrDowngradedOnStr = "xClassifiedUpgradedOn";
            xClassifiedUpOrDowngradedByStr = "xClassifiedUpgradedBy";
            auditAction = "wwUpgradeRecordClass";
            auditDetails = "wwRmaUpgradedClassification";
        }
        else if (upgradeOrDowngrade == -1)
        {
            xClassifiedUpOrDowngradedOnStr = "xClassifiedDowngradedOn";
            xClassifiedUpOrDowngradedByStr = "xClassifiedDowngradedBy";
            auditAction = "wwDowngradeRecordClass";
            auditDetails = "wwRmaDowngradedClassification";
        }

        // The field names depend on direction, so an upgrade writes xClassifiedUpgradedOn and
        // xClassifiedUpgradedBy.
        binder.putLocal(xClassifiedUpOrDowngradedOnStr, xClassifiedUpOrDowngradedOn);
        binder.putLocal("xClassifiedMarkings", xClassifiedMarkings);
        binder.putLocal(xClassifiedUpOrDowngradedByStr, xClassifiedUpOrDowngradedBy);

        /* adding row for getting auditData */
        Vector<String> row = new Vector<String>();

        row.add( dID );//"dID"
        row.add( dDocName );//"dDocName"

        /* Values before the change. */
        String oldxClassifiedUpOrDowngradedOn = "";
        String oldxClassifiedMarkings = "";
        String oldxClassifiedUpOrDowngradedBy = "";

        // Old values come from the first row of the prior document info; missing fields or no row
        // leave empty strings.
        if (oldDocInfoSet != null && oldDocInfoSet.first())
        {
            if (oldDocInfoSet.isRowPresent())
            {

                oldxClassifiedUpOrDowngradedOn = ResultSetUtils.getValue( oldDocInfoSet, xClassifiedUpOrDowngradedOnStr );
                if (oldxClassifiedUpOrDowngradedOn == null)
                {
                    oldxClassifiedUpOrDowngradedOn = "";
                }

                oldxClassifiedMarkings = ResultSetUtils.getValue( oldDocInfoSet, "xClassifiedMarkings" );
                if (oldxClassifiedMarkings == null)
                {
                    oldxClassifiedMarkings = "";
                }

                oldxClassifiedUpOrDowngradedBy = ResultSetUtils.getValue( oldDocInfoSet, xClassifiedUpOrDowngradedByStr );
                if (oldxClassifiedUpOrDowngradedBy == null)
                {
                    oldxClassifiedUpOrDowngradedBy = "";
                }
            }
        }
        row.add( oldxClassifiedUpOrDowngradedOn );//upgraded or downgraded date before change.
        row.add( oldxClassifiedMarkings );//"xClassifiedMarkings" before change.
        row.add( oldxClassifiedUpOrDowngradedBy );//upgraded or downgraded by before change.

        // The audit set holds one row: the id, the name and the three prior values, in the column
        // order declared above.
        oldResultSet.addRow( row );

        /* This is audit comments for user. */
        String auditComments = "";
        // The classification reason becomes the audit comment, and is empty when there is none.
        if (xClassificationReason != null)
        {
            auditComments = xClassificationReason;
        }

        /* Audits the record  for classified upgrade and downgrade. */
        binder.putLocal( "auditObjectType", "wwRmaRecord" );
        binder.putLocal( "auditAction", auditAction );
        binder.putLocal( "auditActionClass", "wwEdit" );
        binder.addResultSet("auditOldResultSet", oldResultSet );
        binder.putLocal( "auditResultSet", "auditOldResultSet" );
        // IsClassifiedChange is true only for the duration of the trace call and is cleared
        // afterwards.
        s.setConditionVar("IsClassifiedChange", true );

        NorraNoAudit.traceEventSuccess( ws, s, binder, dID, dDocName, LocaleResources.getString( auditDetails, null ), auditComments );
        s.setConditionVar("IsClassifiedChange", false );
    }

    public static void setLowestClassificationMarkingToShared() throws ServiceException, DataException
    {
        // The order lists markings from highest to lowest, so the last entry is the lowest.
        String NorraNoClassifiedMarkingOrder = SharedObjects.getEnvironmentValue( "NorraNoClassifiedMarkingOrder" );
        if( NorraNoClassifiedMarkingOrder == null || NorraNoClassifiedMarkingOrder.length() == 0 )
        {
            return;
        }
        Vector markingsInOrder = StringUtils.parseArray( NorraNoClassifiedMarkingOrder, ',', '^' );

        if( markingsInOrder.lastElement() != null )
        {
            // The last entry, trimmed, becomes the "no markings" value: "A, B, C" gives "C".
            // Auto-declassification writes this value and treats it as already declassified.
            SharedObjects.putEnvironmentValue( "RmaNoClassifiedMarkings", markingsInOrder.lastElement().toString().trim() );
        }
        else
        {
            Report.trace( "fenmerex", "RmaNoClassifiedMarkings valid value could not be identified from NorraNoClassifiedMarkingOrder", null );
        }
    }
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
