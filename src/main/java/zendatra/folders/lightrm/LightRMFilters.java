/*
 * Connects Light Records Management to folder services. doFilter reads the filter parameter name
 * cached on the execution context and routes it to a handler for scheduled-job setup, search
 * engine choice, or the insert, update, delete or lookup of retention rows. Folder retention
 * settings are read and written through the named queries QqflRetention, IqflRetention,
 * UqflRetention and DqflRetention, using fFolderGUID as the key. Before an insert or update,
 * validateRetentionValues checks for the admin role and then runs the revision, age, category and
 * checksum checks in that order. These checks normalise values in the same binder that the write
 * query is then run with.
 */
package zendatra.folders.lightrm;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.folders.FolderItem;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.util.Map;

/**
 * Filters to support Light Records Management in Folders_g.
 *
 */
public class LightRMFilters implements FilterImplementor
{
    public LightRMFilters()
    {
    }


    /**
     * Handle the various filter hooks provided by LightRM.
     * 
     * @param workspace the workspace
     * @param binder the data binder
     * @param context the current execution context for this thread
     * @return 0 on success
     * @exception DataException
     */
    public int doFilter( Workspace workspace, DataBinder binder, ExecutionContext context )
        throws DataException, ServiceException
    {
        // Without a context there is no cached filter parameter to route on, so the filter does
        // nothing and reports success.
        if( context == null )
        {
            return 0;
        }

        Object paramObj = context.getCachedObject( "filterParameter" );
        if ( paramObj != null && paramObj instanceof String )
        {
            String param = ( String )paramObj;
            
            // Scheduled jobs are added on this hook before the feature check, so they are set up
            // even when the feature is disabled.
            if ( param.equals( "extraAfterServicesLoadInit" ) && workspace != null )
            {
                LightRMUtils.addScheduledJobs( workspace, binder, context );
                
                // Don't return.  There is other work to do if LRM is enabled.
            }
            // Every other hook is ignored while the feature is off; doFilter returns 0 in all
            // cases.
            if ( !LightRMUtils.isFeatureEnabled() )
            {
                return 0;
            }
            if ( param.equals( "qflPreRetrieveChildFiles" ) )
            {
                modifySearchEngineName( context );
            }
            else if ( param.equals( "qflPostCreateItem" ) )
            {
                insertFolderRetentionRow( workspace, binder, context );
            }
            else if ( param.equals( "fldValidateEditFolderMeta" ) )
            {
                updateFolderRetention( workspace, binder, context );
            }
            else if ( param.equals( "fldPreDeleteItem" ) )
            {
                deleteFolderRetention( workspace, binder, context );
            }
            else if ( param.equals( "retrieveItemFromIdentifier" ) )
            {
                addFolderRetentionInfo( workspace, binder, context );
            }
        }
        else
        {
            // A missing or non-string parameter is only reported on standard output, and the
            // filter still returns 0.
            System.out.println( "LightRM:  Filter called without parameter." );
        }

        return 0;
    }


    // Change the search engine name if the search is for a retention folder.
    public void modifySearchEngineName( ExecutionContext context )
    {
        // This handler takes its binder from the context cache rather than from doFilter's
        // arguments.
        DataBinder binder = ( DataBinder )( context.getCachedObject( "DataBinder" ) );
        if ( binder == null )
        {
            return;
        }

        DataResultSet folderInfo = ( DataResultSet )( binder.getResultSet( "FolderInfo" ) );
        if ( folderInfo == null || !folderInfo.isRowPresent() )
        {
            return;
        }

        // Only folders whose fApplication is query.retention, in any letter case, get a different
        // engine. isShowAllRevisions then chooses between the ALLDOCS variant and the plain
        // metadata engine.
        String application = folderInfo.getStringValueByName( "fApplication" );
        if ( application == null || !application.equalsIgnoreCase( "query.retention" ) )
        {
            return;
        }

        boolean isShowAllRevisions = DataBinderUtils.getLocalBoolean( binder, "isShowAllRevisions", false );
        if ( isShowAllRevisions )
        {
            binder.putLocal( "SearchEngineName", "DATABASE.METADATA.ALLDOCS" );
        }
        else
        {
            binder.putLocal( "SearchEngineName", "DATABASE.METADATA" );
        }
    }


    // Add information about the folder retention level into data binder.
    public void addFolderRetentionInfo( Workspace ws, DataBinder binder, ExecutionContext context )
        throws DataException, ServiceException
    {
        String action = binder.getLocal( "action" );
        if ( action == null )
        {
            return;
        }
        // Retention info is added only for the edit and info actions.
        if ( !action.equals( "edit" ) && !action.equals( "info" ) )
        {
            return;
        }

        String folderGUID = binder.getLocal( "fFolderGUID" );
        // When the binder has no fFolderGUID, the GUID is taken from the folderItem in the cached
        // filterParams map.
        if ( folderGUID == null )
        {
            Map filterParams = ( Map )( context.getCachedObject( "filterParams" ) );
            if ( filterParams == null )
            {
                return;
            }

            FolderItem folderItem = ( FolderItem )( filterParams.get( "folderItem" ) );
            if ( folderItem == null )
            {
                return;
            }
            folderGUID = folderItem.m_id;
        }
        if ( folderGUID == null )
        {
            return;
        }

        // The retention query runs against a fresh binder that holds only the GUID, not against
        // the request binder.
        DataBinder queryBinder = new DataBinder();
        queryBinder.putLocal( "fFolderGUID", folderGUID );
        ResultSet rset = ws.createResultSet( "QqflRetention", queryBinder );
        // When a retention row exists, the metadata search engine is chosen and the row is copied
        // into a DataResultSet, which is added as RetentionInfo.
        if ( rset.isRowPresent() )
        {
            binder.putLocal( "SearchEngineName", "DATABASE.METADATA" );

            DataResultSet retentionSet = new DataResultSet();
            retentionSet.copy( rset );
            binder.addResultSet( "RetentionInfo", retentionSet );
        }
    }


    // Insert folder retention information in the database table.
    public void insertFolderRetentionRow( Workspace ws, DataBinder binder, ExecutionContext context )
        throws DataException, ServiceException
    {
        // Nothing is stored unless the request marks the folder with isLRMRetentionFolder.
        boolean isRetention = DataBinderUtils.getLocalBoolean( binder, "isLRMRetentionFolder", false );
        if ( !isRetention )
        {
            return;
        }

        // Validation rewrites binder values before IqflRetention is run with that same binder.
        validateRetentionValues( ws, binder, context );

        ws.execute( "IqflRetention", binder );
    }


    // Update the folder retention information in the database table.
    public void updateFolderRetention( Workspace ws, DataBinder binder, ExecutionContext context )
        throws DataException, ServiceException
    {
        boolean isRetention = DataBinderUtils.getLocalBoolean( binder, "isLRMRetentionFolder", false );
        if ( !isRetention )
        {
            return;
        }

        // The same validation runs before UqflRetention, so edits follow the same rules as
        // creation.
        validateRetentionValues( ws, binder, context );

        ws.execute( "UqflRetention", binder );
    }


    // Check the input values to make sure they are correct.
    public void validateRetentionValues( Workspace ws, DataBinder binder, ExecutionContext context )
        throws DataException, ServiceException
    {
        // The checks apply only when the context is a Service; any other context skips all of
        // them, including the admin role check.
        if ( !( context instanceof Service ) )
        {
            return;
        }

        Service service = ( Service )context;
        UserData userData = service.getUserData();

        if ( !SecurityUtils.isUserOfRole( userData, "admin" ) )
        {
            IdcMessage message = new IdcMessage( "csSystemInsufficientRights" );
            service.createServiceException( message );
        }

        // The category check comes after the revision and age checks because it reads
        // fNumRevisions and fAgeInterval; by then the age check has cleared a blank interval to an
        // empty string.
        validateRetentionByRevisions( binder, service );

        validateRetentionByAge( ws, binder, service );

        validateRetentionByCategory( ws, binder, service );

        validateRetentionByChecksum( ws, binder, service );
    }


    // Check input for retaining by number revisions.
    public void validateRetentionByRevisions( DataBinder binder, Service service )
        throws DataException, ServiceException
    {
        // A blank value leaves the field untouched. " 5 " is trimmed, parsed to 5 and stored as
        // "5". "0" or "abc" parse to a value of 0 or less, which gives csLRMNumRevisionsInvalid.
        String numRevisionsStr = binder.getLocal( "fNumRevisions" );
        if ( numRevisionsStr == null || numRevisionsStr.trim().length() == 0 )
        {
            return;
        }
        numRevisionsStr = numRevisionsStr.trim();

        int numRevisions = NumberUtils.parseInteger( numRevisionsStr, -1 );
        if ( numRevisions <= 0 )
        {
            IdcMessage message = new IdcMessage( "csLRMNumRevisionsInvalid",
                                                 new Object[] { numRevisionsStr } );
            service.createServiceException( message );
        }

        binder.putLocal( "fNumRevisions", "" + numRevisions );
    }


    // Check input values for retaining by age of the content.
    public void validateRetentionByAge( Workspace ws, DataBinder binder, Service service )
        throws DataException, ServiceException
    {
        // A blank interval means no age retention. In that case both the interval and its units
        // are cleared and the unit checks are skipped.
        boolean isNoAgeRetention = false;
        String intervalStr = binder.getLocal( "fAgeInterval" );
        if ( intervalStr == null || intervalStr.trim().length() == 0 )
        {
            isNoAgeRetention = true;
        }
        else
        {
            intervalStr = intervalStr.trim();

            int interval = NumberUtils.parseInteger( intervalStr, -1 );
            if ( interval <= 0 )
            {
                IdcMessage message = new IdcMessage( "csLRMAgeIntervalInvalid",
                                                     new Object[] { intervalStr } );
                service.createServiceException( message );
            }
            else
            {
                binder.putLocal( "fAgeInterval", "" + interval );
            }
        }
        if ( isNoAgeRetention )
        {
            binder.putLocal( "fAgeInterval", "" );
            binder.putLocal( "fAgePeriodUnits", "" );
            return;
        }

        // Units must be present and must match a dPeriodUnits value in the periods result set that
        // LightRMUtils.getPeriods returns.
        String periodUnits = binder.getLocal( "fAgePeriodUnits" );
        if ( periodUnits == null || periodUnits.length() == 0 )
        {
            IdcMessage message = new IdcMessage( "csLRMAgePeriodUnitsFieldMissing" );
            service.createServiceException( message );
        }
        DataResultSet periodSet = LightRMUtils.getPeriods( ws );
        int periodUnitsIndex = ResultSetUtils.getIndexMustExist( periodSet, "dPeriodUnits" );
        if ( periodSet.findRow( periodUnitsIndex, periodUnits ) == null )
        {
            IdcMessage message = new IdcMessage( "csLRMAgePeriodUnitsInvalid",
                                                 new Object[] { periodUnits } );
            service.createServiceException( message );
        }
        String intervalType = null;
        // When RM is installed the interval type comes from LightRMUtils.getIntervalType;
        // otherwise it is read from the periods result set. It is stored as fAgeIntervalType.
        if ( LightRMUtils.isRMInstalled() )
        {
            intervalType = LightRMUtils.getIntervalType( ws, periodUnits );
        }
        else
        {
            intervalType = ResultSetUtils.getValue( periodSet, "dPeriodIntervalType" );
        }

        binder.putLocal( "fAgeIntervalType", intervalType );
    }


    // Check input for retaining by retention category.
    public void validateRetentionByCategory( Workspace ws, DataBinder binder, Service service )
        throws DataException, ServiceException
    {
        // Without RM installed, any category ID is cleared.
        if ( !LightRMUtils.isRMInstalled() )
        {
            binder.putLocal( "fCategoryID", "" );
            return;
        }

        String categoryID = binder.getLocal( "fCategoryID" );
        if ( categoryID == null || categoryID.trim().length() == 0 )
        {
            binder.putLocal( "fCategoryID", "" );
            return;
        }
        // The ID is also put under dCategoryID before Qcategory is run with this binder, and an ID
        // that returns no row is reported as not existing.
        binder.putLocal( "dCategoryID", categoryID );
        ResultSet rset = ws.createResultSet( "Qcategory", binder );
        if ( !rset.isRowPresent() )
        {
            IdcMessage message = new IdcMessage( "csLRMCategoryIDNotExists",
                                                 new Object[] { categoryID } );
            service.createServiceException( message );
        }

        // The approval flag is stored as "1" or "0".
        boolean isApproval = DataBinderUtils.getLocalBoolean( binder, "fIsCategoryApproval", false );
        String isApprovalStr = isApproval ? "1" : "0";
        if ( categoryID.length() == 0 )
        {
            isApprovalStr = "0";
        }
        binder.putLocal( "fIsCategoryApproval", isApprovalStr );

        // A category cannot be combined with other retention types. A non-empty revision count or
        // age interval left in the binder at this point is rejected.
        String numRevisionsStr = binder.getLocal( "fNumRevisions" );
        String ageIntervalStr = binder.getLocal( "fAgeInterval" );
        if ( ( numRevisionsStr != null && numRevisionsStr.length() > 0 )
             || ( ageIntervalStr != null && ageIntervalStr.length() > 0 ) )
        {
            IdcMessage message = new IdcMessage( "csLRMCategoryAndOtherRetentionError" );
            service.createServiceException( message );
        }
    }


    // Check input values for checksum validation of content in the folder.
    public void validateRetentionByChecksum( Workspace ws, DataBinder binder, Service service )
        throws DataException, ServiceException
    {
        // This follows the age check. For example, " 30 " with valid units is stored as "30" and
        // gets fChecksumIntervalType, while a blank interval clears both fields.
        boolean isNoChecksumValidation = false;
        String intervalStr = binder.getLocal( "fChecksumInterval" );
        if ( intervalStr == null || intervalStr.trim().length() == 0 )
        {
            isNoChecksumValidation = true;
        }
        else
        {
            intervalStr = intervalStr.trim();

            int interval = NumberUtils.parseInteger( intervalStr, -1 );
            if ( interval <= 0 )
            {
                IdcMessage message = new IdcMessage( "csLRMChecksumIntervalInvalid",
                                                     new Object[] { intervalStr } );
                service.createServiceException( message );
            }
            else
            {
                binder.putLocal( "fChecksumInterval", "" + interval );
            }
        }
        if ( isNoChecksumValidation )
        {
            binder.putLocal( "fChecksumInterval", "" );
            binder.putLocal( "fChecksumPeriodUnits", "" );
            return;
        }

        String periodUnits = binder.getLocal( "fChecksumPeriodUnits" );
        if ( periodUnits == null || periodUnits.length() == 0 )
        {
            IdcMessage message = new IdcMessage( "csLRMChecksumPeriodUnitsFieldMissing" );
            service.createServiceException( message );
        }
        DataResultSet periodSet = LightRMUtils.getPeriods( ws );
        int periodUnitsIndex = ResultSetUtils.getIndexMustExist( periodSet, "dPeriodUnits" );
        if ( periodSet.findRow( periodUnitsIndex, periodUnits ) == null )
        {
            IdcMessage message = new IdcMessage( "csLRMChecksumPeriodUnitsInvalid",
                                                 new Object[] { periodUnits } );
            service.createServiceException( message );
        }
        String intervalType = null;
        if ( LightRMUtils.isRMInstalled() )
        {
            intervalType = LightRMUtils.getIntervalType( ws, periodUnits );
        }
        else
        {
            intervalType = ResultSetUtils.getValue( periodSet, "dPeriodIntervalType" );
        }

        binder.putLocal( "fChecksumIntervalType", intervalType );
    }


    // Delete Folder Retention settings.
    public void deleteFolderRetention( Workspace ws, DataBinder binder, ExecutionContext context )
        throws DataException, ServiceException
    {
        // Unlike the lookup hook, delete reads the folderItem straight from the context cache.
        FolderItem folderItem = ( FolderItem )( context.getCachedObject( "folderItem" ) );
        if ( folderItem == null )
        {
            return;
        }
        String folderGUID = folderItem.m_id;
        if ( folderGUID == null )
        {
            return;
        }

        // The GUID is written into the request binder, and DqflRetention is run with that binder.
        binder.putLocal( "fFolderGUID", folderGUID );
        ws.execute( "DqflRetention", binder );
    }

    /**
     * Returns a fixed release string built from the revision keyword.
     */
    public static Object idcVersionInfo( Object o )
    {
        String rev = "$Rev: 127871 $";
        return "releaseInfo=dev,releaseRevision=" + rev;
    }

}
