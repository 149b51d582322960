/*
 * Runs as a background thread that turns the legacy collection content of one migration run into
 * FolderFiles rows through the IfldFile query: first one row per content item, then one soft row
 * per content shortcut. run() first caches which optional DocMeta columns exist, then calls
 * migrateContent and migrateContentShortCuts in that order. Both passes share a map from dDocName
 * to its latest released revision ID and original file name; the first pass fills it and both read
 * it. Rows are queued on the Workspace in batches of up to 500, and progress is posted to
 * FolderMigrationStatus after each executed batch. At the end of each pass the GUIDs of its queued
 * rows go to FoldersMigrationUtils.batchInsertUndoRows, and content already owned elsewhere is
 * reconciled by the configured owner-link option before its new row is queued.
 */
package zendatra.folders.migration;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * As a Thread, the caller starts it and reads the counters and done flag afterwards; all database
 * work goes through the single Workspace given to the constructor.
 */
public class FoldersFilesMigrationTask extends Thread
{
    /**
     * GUIDs generated for content rows in migrateContent, held on the instance and handed to
     * batchInsertUndoRows once the content batches have run; shortcut GUIDs are kept in a separate
     * local list.
     */
    ArrayList<String> fileGuidList;

    /**
     * Becomes true only after both passes return without an exception; any exception leaves it
     * false.
     */
    boolean folderFilesMigrationDone;

    //number of content items migrated
    long contentCount;

    //total number of expected migrations for this run.
    long expectedContentCount;

    //number of links migrated
    long linkCount;

    //total number of expected migrations for content shortcuts
    long expectedShortCutCount;

    //service used to create exceptions for invalid options
    Service service;

    //workspace used for the migration queries and updates
    Workspace ws;

    //index which keeps the track of migration run's sequence
    int migrationRunIndex;

    //controls how folder migration handles content with existing owner links
    String howContentWithExistingOwnerLinkIsHandled;

    //valid options for how folder migrations handle content with existing
    //owner links
    private static final String UpdateOwnerMakeCurrentSoft =
            "UpdateOwnerMakeCurrentSoft";
    private static final String LeaveOwnerMakeNewSoft =
            "LeaveOwnerMakeNewSoft";
    private static final String UpdateOwnerRemoveCurrent =
            "UpdateOwnerRemoveCurrent";
    /**
     * Number of queued IfldFile rows after which a batch is executed and cleared; for example
     * 1,234 content items run as batches of 500, 500 and 234.
     */
    private static final int BATCH_SIZE = 500;

    //  ********** DocMeta schema variant flags **********
    //  * Properties listed below are used to cache DocMeta table variant info so that
    //  * this does not need to be continuously re-read while processing migration
    //  * data.

    //  * Flags indicating presence of privilege columns in DocMeta
    boolean m_hasDocMetaClbraUserList;
    boolean m_hasDocMetaClbraAliasList;
    boolean m_hasDocMetaClbraRoleList;
    // Flag indicating presence of InhibitUpdate in DocMeta
    boolean m_hasDocMetaInhibitUpdate;
    /**
     * Name of the DocMeta column read for the inhibit-propagation value, taken from the
     * CollectionInhibitUpdateMeta environment value or xInhibitUpdate when that is unset.
     */
    String m_DocMetaInhibitUpdate;

    /**
     * Only stores the settings and zeroes the counters; nothing is read from the database until
     * run() executes on the thread.
     */
    public FoldersFilesMigrationTask (int migrationRunIndex, long expectedContentCount,
                                     long expectedShortCutCount,
                                     String howContentWithExistingOwnerLinkIsHandled,
                                     Service service, Workspace ws)
    {
        folderFilesMigrationDone = false;
        contentCount =0;
        linkCount =0;
        fileGuidList= new ArrayList<String>();
        this.migrationRunIndex= migrationRunIndex;
        this.expectedContentCount = expectedContentCount;
        this.expectedShortCutCount= expectedShortCutCount;
        this.howContentWithExistingOwnerLinkIsHandled = howContentWithExistingOwnerLinkIsHandled;
        this.service = service;
        this.ws= ws;

    }


    public void run() {
        try {

            // Must come first, because both passes build their select lists from the column flags
            // set here.
            setContentMigrationSchemaVariantFlags();
            FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingContent","0");
            HashMap<String, String[]> publishedItemMap = new HashMap<String, String[]>();
            Report.trace("frameworkfolders", "Starting migration of files", null);
            // Fills publishedItemMap as a side effect, and the shortcut pass then reads that same
            // map.
            contentCount = migrateContent(migrationRunIndex, howContentWithExistingOwnerLinkIsHandled, publishedItemMap, expectedContentCount);
            Report.trace("frameworkfolders", "Migration of files is completed", null);
            // Runs after the content pass so that the owner rows it executed can be found when
            // each shortcut looks up its owner file by dDocName.
            linkCount  = migrateContentShortCuts(migrationRunIndex, publishedItemMap, expectedShortCutCount);
            Report.trace("frameworkfolders", "Migration of file shortcuts is completed", null);
            folderFilesMigrationDone = true;
            FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratedFilesAndFileShortcuts", "100");
        } catch (Exception e) {
            // Any exception from either pass ends up here and is only reported; the done flag and
            // the final 100 percent status are then never set, and a counter whose pass failed
            // keeps its earlier value.
            Report.error(null, "Exception occured while migrating content", e);
        }
    }

	/**
	     * Migrates core content items.
	     * Collects the data required for the owner and soft links of the
	     * current migration run and adds them in batches to IfldFile.
	     *
	     * @param migrationRunIndex used to query curent migration run items only
	     * @param howContentWithExistingOwnerLinkIsHandled controls how folder migration handles content with existing owner links
	     * @return number of content items migrated.
	     *
	     */
	    int migrateContent(int migrationRunIndex, String howContentWithExistingOwnerLinkIsHandled, HashMap<String, String[]> publishedItemMap, long expectedContentCount) throws DataException, ServiceException {
	        Report.trace("frameworkfolders", "Starting with content migration", null);
	        // Passed unchanged to FolderMigrationStatus.calculateStageAndPercent after each batch;
	        // the shortcut pass passes 1 instead.
	        long statusUpdateIncrement=3;
	        // Maps dDocName to the fFileGUID of an owner link already in FolderFiles; when several
	        // owner rows exist for one name, the last row read wins.
	        HashMap<String, String> docNamesWithOwnerLink = new HashMap<String, String> ();

	        //these are the variant fields from the DocMeta table that need
	        //to be added to the select statement.
	        String xClbraUserList = m_hasDocMetaClbraUserList ? "" : "'' AS ";
	        // Each chosen string is placed directly in front of the column alias in the select
	        // list, so whichever branch applies, the result set has the xClbra columns at
	        // positions 11 to 13.
	        String xClbraAliasList = m_hasDocMetaClbraAliasList ? "" : "'' AS ";
	        String xClbraRoleList = m_hasDocMetaClbraRoleList ? "" : "'' AS ";
	        String inhibitNone = Integer.toString(0);
	        String inhibitAll = Integer.toString(17);
	        // When the inhibit column exists, rows whose value is 'TRUE' get inhibitAll and all
	        // others get inhibitNone; without that column every content row gets inhibitAll. The
	        // value lands at position 14 as fInhibitPropagation.
	        String fInhibitPropagationClause = m_hasDocMetaInhibitUpdate ?
	            ("case " + m_DocMetaInhibitUpdate + " WHEN 'TRUE' THEN " + inhibitAll
	                + " ELSE " + inhibitNone + " END") : inhibitAll;

	        // For each dDocName in this run's mapped collections, picks the highest dID among
	        // revisions with dRevRank > 0 and release state Y, U or I, then reads that revision's
	        // ID and the original name of its primary file.
	        String selectPublishedItemInfo = "SELECT dDocName,Revisions.dRevisionID,dOriginalName " +
	        "FROM Revisions,Documents " +
	        		"WHERE Revisions.dID IN (" +
	        		//subquery to get ID of the latest released revision
	        			  " SELECT MAX(Revisions.dID) " +
	        			  " FROM Revisions,DocMeta,Collections,FolderMigrationLegacyMappings " +
	        			  " WHERE Revisions.dID=DocMeta.dID AND dRevRank > 0 AND " +
	        			  " dReleaseState IN ('Y','U','I') AND xCollectionID=FolderMigrationLegacyMappings.dCollectionID " +
	        			  " AND dMigrationRun=" + migrationRunIndex + " AND xCollectionID=Collections.dCollectionID" +
	        			  "   GROUP BY Revisions.dDocName"  +
	        			  ") AND Documents.dID=Revisions.dID AND dIsPrimary=1" ;


	        ResultSet contentItemsWithPublishedName = ws.createResultSetSQL(selectPublishedItemInfo);
	         // Each row becomes dDocName -> {dRevisionID, dOriginalName}, with index 0 the
	         // revision and index 1 the name, which both passes read back the same way. This runs
	         // before the empty check below, so the shortcut pass still gets the map when no
	         // content rows are found.
	         if(contentItemsWithPublishedName != null && !contentItemsWithPublishedName.isEmpty()) {
	        	 contentItemsWithPublishedName.first();
	        	 while(contentItemsWithPublishedName.isRowPresent()) {
	        		 publishedItemMap.put(contentItemsWithPublishedName.getStringValue(0),new String[]{contentItemsWithPublishedName.getStringValue(1),contentItemsWithPublishedName.getStringValue(2)});
	        		 contentItemsWithPublishedName.next();
	        	 }
	         }
	        //get the core content items that need to be migrated
	        //query cANNOT get published revisions ie revisions that are Release(Y),Expired(X) etc(only For Authoring Views)
	        String fromClause= "FROM Revisions,DocMeta,Documents,RevClasses,FolderMigrationLegacyMappings ";
	        // Shared by the content query and the owner-link query so both see the same items:
	        // latest revision (dRevRank=0), primary file, not expired or deleted, in a collection
	        // mapped for this run.
	        String whereClause= "WHERE " +
	                "Revisions.dID=DocMeta.dID AND Documents.dID=DocMeta.dID AND dIsPrimary=1 AND dRevRank=0 AND " +
	                "dStatus <> 'EXPIRED' AND dStatus <> 'DELETED' AND " +//select only authorviews
	                "Revisions.dRevClassID=RevClasses.dRevClassID AND " +
	                //create folders and files only for this run of legacy folders.
	                "xCollectionID=FolderMigrationLegacyMappings.dCollectionID " +
	                "AND dMigrationRun=" + migrationRunIndex;

	        // Columns are read by position below: 0 parent folder GUID from the mapping table, 1
	        // original file name, 2 dDocName, 3 revision ID, 4 to 10 owner, creator, modifier,
	        // dates, security group and account, 11 to 13 the xClbra lists, 14
	        // fInhibitPropagation; changing the select order means changing every getStringValue
	        // index.
	        ResultSet contentItems = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL("SELECT fFolderGUID,dOriginalName,RevClasses.dDocName AS dDocName, Revisions.dRevisionID," +
	                "dDocOwner,dDocCreator,dDocLastModifier, dDocCreatedDate,dDocLastModifiedDate, dSecurityGroup,dDocAccount," + xClbraUserList + "xClbraUserList," + xClbraAliasList + "xClbraAliasList, " +
	                xClbraRoleList + "xClbraRoleList, " + fInhibitPropagationClause + " AS fInhibitPropagation " + fromClause + whereClause,ws  );

	        // get owner links so we can determine whether content to be migrated
	        // already has an owner link
	        if (contentItems == null || contentItems.isEmpty()) {
	        	// Returning here also skips batchInsertUndoRows, and fileGuidList has received no
	        	// GUIDs from this call yet.
	        	Report.trace("frameworkfolders", "No content items to migrate, returning", null);
	        	return 0;
	        }
	        // Restricts to the same items as the content query and joins FolderFiles rows of type
	        // owner by dDocName, so each item's existing owner fFileGUID is known before any new
	        // rows are queued.
	        ResultSet contentItemsWithOwnerLinks = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL("SELECT RevClasses.dDocName AS dDocName, FolderFiles.fFileGUID " +
	                "FROM Revisions,DocMeta,Documents,RevClasses,FolderMigrationLegacyMappings , FolderFiles "
	                + whereClause+" AND FolderFiles.fFileType='owner' AND RevClasses.dDocName=FolderFiles.dDocName",ws);


	        if (contentItemsWithOwnerLinks != null && !contentItemsWithOwnerLinks.isEmpty()) {
	            contentItemsWithOwnerLinks.first();

	            while(contentItemsWithOwnerLinks.isRowPresent()) {
	                docNamesWithOwnerLink.put(contentItemsWithOwnerLinks.getStringValue(0), contentItemsWithOwnerLinks.getStringValue(1));
	                contentItemsWithOwnerLinks.next();
	            }
	        }
	        // The empty check above guarantees a current row, which the do-while below relies on
	        // because it reads before calling next().
	        contentItems.first();
	        // Counts the names used per parent folder for getUniqueFileName; it only knows about
	        // names assigned during this pass.
	        HashMap<String, Integer> folderFileMap = new HashMap<String, Integer>();

	        int currentBatchSize = 0;
	        // Counts batch results greater than zero rather than rows queued, so a statement that
	        // reports no affected row is not counted.
	        int contentItemsMigrated=0;
	        Report.trace("frameworkfolders", "Starting with database updates required for content migration.", null);
	        do {
	            //add common entries to parameter set
	            MapParameters params = new MapParameters(new HashMap<String,Object>());

	            // duplication of link is not allowed..
	            String docname = contentItems.getStringValue(2);
	            // Only an item with an existing owner link under the LeaveOwnerMakeNewSoft option
	            // gets a soft row; every other case, including a null or empty option, gets an
	            // owner row. For example, an item already owned in folder A gets, under that
	            // option, a soft row in this run's folder that targets A's owner GUID.
	            String fFileType = docNamesWithOwnerLink.containsKey(docname)&& LeaveOwnerMakeNewSoft.equalsIgnoreCase(howContentWithExistingOwnerLinkIsHandled)?"soft":"owner";

	            // The GUID is generated before the owner-link handling because the UPDATE
	            // statements there point existing rows at it; those statements run at once, while
	            // this row is only queued and is inserted when its batch executes.
	            String fileGUID = StringUtils.createGUIDEx(32, 0, "");

	            //handle content that already has an owner link in another folder
	            String targetGUID = handleContentWithExistingOwnerLink(docname, fileGUID, docNamesWithOwnerLink, howContentWithExistingOwnerLinkIsHandled );
	            // Null when the item has no released revision from the earlier query; the
	            // published name and revision then fall back to this revision's own values.
	            String[] publishedIdAndName = publishedItemMap.get(docname);
	            params.setObject("fFileGUID",fileGUID);
	            // Every generated GUID is recorded for undo rows, whether or not its insert later
	            // reports an affected row.
	            fileGuidList.add((String)params.getObject("fFileGUID"));
	            String fParentGUID = contentItems.getStringValue(0);
	            params.setObject("fParentGUID", fParentGUID);
	            //append .dup if file exists with same name
	            String fileName=getUniqueFileName(folderFileMap, fParentGUID, contentItems.getStringValue(1));
	            // For example, three items named report.doc in one folder are stored as
	            // report.doc, report.doc.dup-1 and report.doc.dup-2, while fPublishedFileName
	            // comes from the map when an entry exists.
	            params.setObject("fFileName",fileName);
	            String publishedFileName = publishedIdAndName==null?fileName:publishedIdAndName[1];
	            params.setObject("fPublishedFileName",publishedFileName);
	            params.setObject("fFileType", fFileType);
	            params.setObject("dDocName", docname);
	            params.setObject("fTargetGUID", targetGUID);
	            String dRevisionID = contentItems.getStringValue(3);
	            params.setObject("dRevisionID", dRevisionID);
	            String publishedRevisionId = publishedIdAndName == null?dRevisionID:publishedIdAndName[0];
	            params.setObject("dPublishedRevisionID", publishedRevisionId);
	            params.setObject("fApplication","framework");
	            params.setObject("fOwner", contentItems.getStringValue(4));
	            params.setObject("fCreator", contentItems.getStringValue(5));
	            params.setObject("fLastModifier", contentItems.getStringValue(6));
	            params.setObject("fCreateDate", contentItems.getStringValue(7));
	            params.setObject("fLastModifiedDate", contentItems.getStringValue(8));
	            params.setObject("fSecurityGroup", contentItems.getStringValue(9));
	            params.setObject("fDocAccount", contentItems.getStringValue(10));
	            params.setObject("fClbraUserList",contentItems.getStringValue(11));
	            params.setObject("fClbraAliasList",contentItems.getStringValue(12));
	            params.setObject("fClbraRoleList",contentItems.getStringValue(13));
	            params.setObject("fInhibitPropagation",contentItems.getStringValue(14));
	            // Queues the row under the IfldFile query with every parameter set above; nothing
	            // is written until executeBatch runs.
	            ws.addBatch("IfldFile", params);
                currentBatchSize++;
                if(Report.m_verbose) {
                	 Report.trace("frameworkfolders", "file" +fileName + "added to batch of files to be migrated", null);
                }
                // Once 500 rows are queued, executes them, counts successful results, clears the
                // batch and resets the counter before posting progress, so the next row starts a
                // fresh batch.
                if(currentBatchSize>=BATCH_SIZE) {
                	int[] batchResults = ws.executeBatch();
                	for( int result: batchResults)  {
                		if(result > 0) {
                				contentItemsMigrated ++;

                		}

                    }
                	ws.clearBatch();
                	 if(Report.m_verbose) {
                		 Report.trace("frameworkfolders", "file migration batch cleared", null);
                	 }
                	 currentBatchSize=0;
                	 FolderMigrationStatus.calculateStageAndPercent(contentItemsMigrated,contentItemsMigrated, statusUpdateIncrement, expectedContentCount,"wwFldMigrPollingStatusMigratingContent");

                }

	        } while(contentItems.next());
	        // Executes the rows left after the loop, such as the final 234 of 1,234 items; it is
	        // skipped when the total divides evenly by 500, because the last full batch has
	        // already run.
	        if (currentBatchSize > 0) {
        		int[] batchResults = ws.executeBatch();
        		for( int result: batchResults)  {
                		if(result > 0) {
                				contentItemsMigrated ++;
                		   }

                   }
                ws.clearBatch();
                if(Report.m_verbose) {
                	 Report.trace("frameworkfolders", "file migration batch cleared", null);
                 }
                 FolderMigrationStatus.calculateStageAndPercent(contentItemsMigrated, contentItemsMigrated, statusUpdateIncrement, expectedContentCount, "wwFldMigrPollingStatusMigratingContent");

	        }
	        //insert undo rows
	        FoldersMigrationUtils.batchInsertUndoRows(fileGuidList, migrationRunIndex, ws);
            // Returns the count taken from batch results, which can differ from the rows queued
            // and from expectedContentCount.
            return contentItemsMigrated;
	    }

/**
     * The following methods determine whether a content item to be migrated
     * is already associated with another folder via an owner link.
     * The configuration option howContentWithExistingOwnerLinkIsHandled
     * determines how this situation is handled.
     *
     * Valid values for howContentWithExistingOwnerLinkIsHandled are below:
     * UpdateOwnerMakeCurrentSoft - Updates existing owner link to a soft
     * link and adds a new owner link to current folder.
     * LeaveOwnerMakeNewSoft - Leave existing owner link and
     * add a new soft link for current folder
     * UpdateOwnerRemoveCurrent - delete the existing owner link
     * and add a new owner link for current folder.
     *
     * Note: An empty value for the configuration defaults to UpdateOwnerRemoveCurrent
     */

    /**
     * Determine how existing owner link is handled based on value
     * of configuration option howContentWithExistingOwnerLinkIsHandled.
     * Return value is directly used for setting the value of fTargetGUID.
     */
    String handleContentWithExistingOwnerLink(String docName, String fileGUID, HashMap<String,String> docNamesWithOwnerLink, String howContentWithExistingOwnerLinkIsHandled) throws DataException, ServiceException {
        Report.trace("frameworkfolders", "method handleContentWithExistingOwnerLink called", null);
        // Stays empty unless the LeaveOwnerMakeNewSoft branch applies; the caller stores it
        // unchanged as fTargetGUID.
        String targetGUID = "";
        // Null means the item has no owner link, so no statement runs and an empty target is
        // returned.
        String existingOwnerLinkGUID = docNamesWithOwnerLink.get(docName);
        if(existingOwnerLinkGUID != null) {
            // A null or blank option is treated as UpdateOwnerRemoveCurrent here, and the
            // comparisons below ignore case.
            if(howContentWithExistingOwnerLinkIsHandled==null||howContentWithExistingOwnerLinkIsHandled.trim().isEmpty()) {
                howContentWithExistingOwnerLinkIsHandled = UpdateOwnerRemoveCurrent;
            }
            //quote the content ID for use inside SQL string literals
            String escapedDocName = String.valueOf(docName).replace("'", "''");
            // The update in this branch changes every FolderFiles row for this dDocName, owner and
            // soft alike, to type soft targeting the new GUID, so earlier soft rows also end up
            // pointing at the new owner row.
            if (UpdateOwnerMakeCurrentSoft.equalsIgnoreCase(howContentWithExistingOwnerLinkIsHandled)) {
                //mark the existing owner link fFileType as 'soft'
                //point it to the new fFileGUID corresponding to the owner link
                //in the current folder by setting fTargetGUID
                ws.executeSQL("UPDATE FolderFiles SET fFileType='soft', fTargetGUID='" +fileGUID+"'WHERE dDocName='" + escapedDocName +"'");

            } else if(UpdateOwnerRemoveCurrent.equalsIgnoreCase(howContentWithExistingOwnerLinkIsHandled)) {
                //delete the existing owner link
                //point the existing soft links at the new owner file
                ws.executeSQL("DELETE FROM FolderFiles WHERE dDocName='" + escapedDocName +"' AND fFileType='owner'");
                // The delete runs first, so only soft rows remain for this name when they are
                // pointed at the new GUID.
                ws.executeSQL("UPDATE FolderFiles SET fTargetGUID='" + fileGUID + "'WHERE dDocName='"+escapedDocName+"' AND fFileType='soft'");

            } else if(LeaveOwnerMakeNewSoft.equalsIgnoreCase(howContentWithExistingOwnerLinkIsHandled)) {
                //leave the existing owner link
                targetGUID = existingOwnerLinkGUID;

            } else {
                String errorMessage =  LocaleUtils.encodeMessage("csFldFolderMigrationInvalidContentWithExistingOwnerLinkOption", null);
                service.createServiceException(null,errorMessage);
            }

        }
        return targetGUID;
    }

    /**
     * method to determine a unique content name for files with identical names
     */
    String getUniqueFileName(HashMap<String, Integer> folderFileMap, String fParentGUID, String filename) {

        String uniqueFilename=filename;
        // The key joins parent GUID and name with a dot, so the same name in different folders is
        // counted separately.
        String key = fParentGUID+"."+filename;
        Integer numFileName = folderFileMap.get(key);

            // The first use of a key stores 0 and returns the name unchanged.
            if( numFileName==null) {
                folderFileMap.put(key, new Integer(0));
            }else {
                // Each later use increments the stored count and appends it, so the second use of
                // a name gets .dup-1 and the third gets .dup-2.
                Integer cnt = new Integer(numFileName.intValue()  + 1);
                uniqueFilename= uniqueFilename + ".dup-" + cnt.toString();
                folderFileMap.put(key, cnt);
            }
            return uniqueFilename;
    }

    /**
     * Migrate soft links that refer to core content items.
     */
    int migrateContentShortCuts(int migrationRunIndex, HashMap<String, String[]> publishedItemMap, long expectedShortCutCount) throws DataException, ServiceException {
        Report.trace("frameworkfolders", "starting with migration of content shortcuts", null);
        // Passed to calculateStageAndPercent after each shortcut batch.
        long statusUpdateIncrement=1;
        // Selects the DocMeta column itself when it exists and an empty literal otherwise, so
        // positions 11 to 13 exist either way.
        String xClbraUserList = m_hasDocMetaClbraUserList ? "xClbraUserList" : "''";
        String xClbraAliasList = m_hasDocMetaClbraAliasList ? "xClbraAliasList" : "''";
        String xClbraRoleList = m_hasDocMetaClbraRoleList ? "xClbraRoleList" : "''";

        //get the content shortcuts that need to be migrated
        String selectContentLinksToMigrate = "SELECT P.fFolderGUID AS fParentGUID,dLinkName AS fFileName,RevClasses.dDocName AS dDocName,Revisions.dRevisionID,dDocOwner AS fOwner," +
                "dDocCreator AS fCreator,dDocLastModifier AS fLastModifier,dDocCreatedDate AS fCreateDate,dDocLastModifiedDate AS fLastModifiedDate, " +
                "dSecurityGroup AS fSecurityGroup,dDocAccount AS fDocAccount," + xClbraUserList + " AS fClbraUserList," +
                xClbraAliasList + " AS fClbraAliasList, " + xClbraRoleList + " AS fClbraRoleList " +
                "FROM Links, Revisions, DocMeta, RevClasses, " + "FolderMigrationLegacyMappings" + " P WHERE dLinkType=0 AND P.dCollectionID=dLinkCollectionID AND " +
                "Revisions.dRevClassID=dLinkItemID AND RevClasses.dRevClassID=dLinkItemID AND Revisions.dID=DocMeta.dID AND dRevRank=0 AND " +
                "P.dMigrationRun="+migrationRunIndex;

        // Selects links with dLinkType=0 in collections mapped for this run, joined to the latest
        // revision (dRevRank=0) of the linked revision class; the mapping row supplies the parent
        // folder GUID and dLinkName the file name, read below by positions 0 to 13.
        ResultSet contentShortCutsRs = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL(selectContentLinksToMigrate,ws);


        // first() moves to the first row, so the do-while can read a row before calling next();
        // with no rows the method returns 0 and inserts no undo rows.
        if(contentShortCutsRs!=null && !contentShortCutsRs.isEmpty() && contentShortCutsRs.first()) {
	        int currentBatchSize = 0;
	        int contentShortCutsMigrated=0;
	        // Holds only this pass's GUIDs, so the undo rows inserted below cover just the
	        // shortcut rows.
	        ArrayList<String> guidList = new ArrayList<String> ();
	        do {
	        	MapParameters params = new MapParameters(new HashMap<String,Object>());
	        	params.setObject("fFileGUID",(StringUtils.createGUIDEx(32, 0, "")));
	        	guidList.add((String)params.getObject("fFileGUID"));
	            params.setObject("fParentGUID", contentShortCutsRs.getStringValue(0));
	            // The link name is used as it is, with no .dup suffix applied in this pass.
	            String fileName = contentShortCutsRs.getStringValue(1);
	            params.setObject("fFileName",fileName);
	            params.setObject("fFileType", "soft");
	            // Shortcut rows always get 0 here, whatever the content row for the same item
	            // received.
	            params.setObject("fInhibitPropagation", Integer.toString(0));
	            String docname= contentShortCutsRs.getStringValue(2);
	            params.setObject("dDocName", docname);
	            // Default empty target, replaced below when an owner row is found.
	            params.setObject("fTargetGUID", "");
	            //get the associated fFileGUID of the owner link
	            //this is used by IfldFile to populate fTargetGUID
	            ResultSet ownerLinkRset = ws.createResultSet("QfldOwnerFileByDocName", params);
	            if (ownerLinkRset.first()) {
	                String fOwnerFileGUID = ownerLinkRset.getStringValueByName("fFileGUID");
	                // A missing or empty owner GUID leaves fTargetGUID as the empty default.
	                if (fOwnerFileGUID != null && fOwnerFileGUID.length() > 0) {
	                    params.setObject("fTargetGUID", fOwnerFileGUID);
	                }
	            }

	            // Same fallback as the content pass: without a released revision in the map, the
	            // published name and revision are this link's own name and revision.
	            String[] publishedIdAndName = publishedItemMap.get(docname);
	            String publishedFileName = publishedIdAndName==null?fileName:publishedIdAndName[1];
	            params.setObject("fPublishedFileName",publishedFileName);
	            params.setObject("fApplication","framework");
	            String dRevisionID = contentShortCutsRs.getStringValue(3);
	            params.setObject("dRevisionID", dRevisionID);
	            String publishedRevisionId = publishedIdAndName == null?dRevisionID:publishedIdAndName[0];
	            params.setObject("dPublishedRevisionID", publishedRevisionId);
	            params.setObject("fOwner",contentShortCutsRs.getStringValue(4));
	            params.setObject("fCreator",contentShortCutsRs.getStringValue(5));
	            params.setObject("fLastModifier",contentShortCutsRs.getStringValue(6));
	            params.setObject("fCreateDate",contentShortCutsRs.getStringValue(7));
	            params.setObject("fLastModifiedDate",contentShortCutsRs.getStringValue(8));
	            params.setObject("fSecurityGroup",contentShortCutsRs.getStringValue(9));
	            params.setObject("fDocAccount",contentShortCutsRs.getStringValue(10));
	            params.setObject("fClbraUserList",contentShortCutsRs.getStringValue(11));
	            params.setObject("fClbraAliasList",contentShortCutsRs.getStringValue(12));
	            params.setObject("fClbraRoleList",contentShortCutsRs.getStringValue(13));

	            // Queued, counted, flushed at 500 and followed by a progress update in the same
	            // way as content rows.
	            ws.addBatch("IfldFile", params);
	            currentBatchSize++;
	            if(Report.m_verbose) {
                	 Report.trace("frameworkfolders", "file shortcut" +fileName + "added to batch of file shortcuts to be migrated", null);
	            }
                if(currentBatchSize>=BATCH_SIZE) {
                	int[] batchResults = ws.executeBatch();
                	for( int result: batchResults)  {
                		if(result > 0) {
                			contentShortCutsMigrated++;
                		}

                    }
                	ws.clearBatch();
                	 if(Report.m_verbose) {
                		 Report.trace("frameworkfolders", "file shortcut migration batch cleared", null);
                	 }
                	 currentBatchSize=0;
                	 FolderMigrationStatus.calculateStageAndPercent(contentShortCutsMigrated,contentShortCutsMigrated, statusUpdateIncrement, expectedShortCutCount,"wwFldMigrPollingStatusMigratingContentShortcuts");

                }

	        }while(contentShortCutsRs.next());

	        // Executes the remaining rows below 500 and is skipped when none are left.
	        if (currentBatchSize > 0) {
        		int [] batchResults = ws.executeBatch();
        		for( int result: batchResults)  {
                		if(result > 0) {
        				contentShortCutsMigrated++;
        				}

                   }
                ws.clearBatch();
                if(Report.m_verbose) {
                	 Report.trace("frameworkfolders", "file shortcut migration batch cleared", null);
                 }
                 FolderMigrationStatus.calculateStageAndPercent(contentShortCutsMigrated,contentShortCutsMigrated, statusUpdateIncrement, expectedShortCutCount, "wwFldMigrPollingStatusMigratingContentShortcuts");
	        }
		  //insert undo rows
	        FoldersMigrationUtils.batchInsertUndoRows(guidList, migrationRunIndex ,ws);
	        // Counts batch results greater than zero, as the content pass does.
	        return contentShortCutsMigrated;
        }
        // Reached when the query returns null or no rows, or first() fails.
        return 0;
    }


    //build flags indicating present of legacy columns that might be in variant state
    //if these columns are found, they need to be included in the select statements
    //so their values are not lost during migration to folders
    void setContentMigrationSchemaVariantFlags() throws DataException {
        // Flags are reset on every call, so a repeat call reflects the current DocMeta columns.
        m_hasDocMetaClbraUserList = false;
        m_hasDocMetaClbraAliasList = false;
        m_hasDocMetaClbraRoleList = false;
        m_hasDocMetaInhibitUpdate = false;
        // Read before the column scan because the name it yields is one of the names matched
        // below.
        m_DocMetaInhibitUpdate = SharedObjects.getEnvironmentValue("CollectionInhibitUpdateMeta");
        if (m_DocMetaInhibitUpdate==null)
        {
            m_DocMetaInhibitUpdate = "xInhibitUpdate";
        }

        Report.trace("frameworkfolders", "setContentMigrationSchemaVariantFlags operation called", null);
        // Reads the DocMeta column list once; the names below are matched ignoring case.
        FieldInfo[] docMetaColumns= ws.getColumnList("DocMeta");

        for(FieldInfo docMetaCol:docMetaColumns) {
            if ("xClbraUserList".equalsIgnoreCase(docMetaCol.m_name)) {
                  m_hasDocMetaClbraUserList = true;
              }
              else if ("xClbraAliasList".equalsIgnoreCase(docMetaCol.m_name)) {
                  m_hasDocMetaClbraAliasList = true;
              }
              else if ("xClbraRoleList".equalsIgnoreCase(docMetaCol.m_name)) {
                  m_hasDocMetaClbraRoleList = true;
              } else if(m_DocMetaInhibitUpdate.equalsIgnoreCase(docMetaCol.m_name)) {
            	  // Set only when the configured inhibit column is present, and migrateContent
            	  // then builds its CASE expression on that column.
            	  m_hasDocMetaInhibitUpdate = true;
              }
        }
    }




    /**
     * Returns version info for this class.
     */
    public static Object idcVersionInfo(Object arg)
    {
     // Returns a fixed string and ignores arg.
     return "releaseInfo=dev,releaseRevision=$Rev: 147970 $";
    }
}
