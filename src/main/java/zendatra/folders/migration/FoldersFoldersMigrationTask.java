/*
 * Runs as a background thread that moves legacy collection folders into the FolderFolders table in
 * three stages: folder rows, then their metadata, then shortcut links. Before any SQL is built it
 * inspects the ColMeta columns, and the resulting flags and column names decide whether each
 * folder select reads a real column or a constant. Folder rows are read from Collections and
 * ColMeta, joined through the FolderMigrationLegacyMappings rows of the current run, and inserted
 * in batches of 500. Each batched GUID is appended to a list that the caller supplies. The
 * metadata and shortcut stages read back the FolderFolders rows, so they must follow the folder
 * stage, and every stage reports progress through FolderMigrationStatus.
 */
package zendatra.folders.migration;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.FieldInfoUtils;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.folders.FoldersMetadataUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * All configuration comes from the constructor. When run finishes, the results are left in
 * folderCount, linkCount and folderMigrationDone.
 */
public class FoldersFoldersMigrationTask extends Thread
{
  //Flag for folder migration complete
  boolean folderMigrationDone = false;
  
  // Migration run index
  int migrationRunIndex;
  
  //Expected shortcut count
  long expectedShortCutCount;
    
  //Folder count
  long folderCount = 0;
  
  //Link count
  long linkCount = 0;
  
  /**
   * These are copied verbatim from the constructor. migrateToRootGUID, userName and
   * defaultSecurityGroup are quoted through escapeSqlLiteral wherever they are inlined into SQL.
   */
  String defaultSecurityGroup;
  /**
   * Used as the fApplicationGUID select expression in the first select case only. The other two
   * cases select NULL there.
   */
  String fApplGUIDVal;
  String migrateToRootGUID;
  String migrationFormat;
  String userName;
  Service service;
  Workspace ws;
  /**
   * Shared with the caller. executeInsertLibFldQry appends every folder GUID it adds to a batch,
   * whether or not that insert later reports a created row.
   */
  ArrayList<String> migratedFolderGUIDList;

  /**
   * Set by setFoldersSchemaVariantFlags from the live ColMeta column list. Each flag decides
   * whether the folder select references that column or substitutes a constant.
   */
  boolean m_hasColMetaClbraUserList;
  boolean m_hasColMetaClbraAliasList;
  boolean m_hasColMetaClbraRoleList;
  boolean m_hasColMetaReadOnly;
  boolean m_hasColMetaForceFolderSecurity;
  boolean m_hasColMetaInhibitUpdate;
  /**
   * These hold the resolved column names, either from environment settings or from the x-prefixed
   * defaults. They are concatenated directly into CASE expressions.
   */
  String m_ColMetaReadOnly;
  String m_ColMetaForceFolderSecurity;
  String m_ColMetaInhibitUpdate;

  /**
   * Only stores its arguments. No database work happens until the thread is started and run
   * executes.
   */
  public FoldersFoldersMigrationTask(int p_migrationRunIndex, String p_migrateToRootGUID, String p_fApplGUIDVal, String p_migrationFormat, String p_userName, String p_defaultSecurityGroup,	long p_expectedShortCutCount, Service p_service, Workspace p_ws, ArrayList<String> p_migratedFolderGUIDList)
  {
    migrationRunIndex = p_migrationRunIndex;
    migrateToRootGUID = p_migrateToRootGUID;
    fApplGUIDVal = p_fApplGUIDVal;
    migrationFormat = p_migrationFormat;
    userName = p_userName;
    defaultSecurityGroup = p_defaultSecurityGroup;
    expectedShortCutCount = p_expectedShortCutCount;
    service = p_service;
    ws = p_ws;
    migratedFolderGUIDList = p_migratedFolderGUIDList;
  }
  
  @Override
  public void run()
  {
    try
    {
      // Must come first, because doFoldersMigration reads the flags and column names set here
      // while it builds its SQL.
      setFoldersSchemaVariantFlags();
      
      // The stage order is required. The metadata stage reads FolderFolders rows, and the shortcut
      // stage joins against both FolderFolders and the mapping rows, so both depend on the folder
      // inserts made first.
      Report.trace("frameworkfolders", "Starting migration of folders", null);
      // Migrate folders from legacy folders
      folderCount = doFoldersMigration(migrateToRootGUID, fApplGUIDVal, migrationRunIndex,
          migrationFormat, userName, defaultSecurityGroup);
      Report.trace("frameworkfolders", "Migration of folders is completed", null);
      
      // Migrate folder metadata values
      migrateDefaultFolderMetadata();
      Report.trace("frameworkfolders", "Migration of folders metadata is completed", null);
      
      // Migrate folder shortcuts 
      linkCount = migrateFolderShortCuts(migrationRunIndex, expectedShortCutCount);
      Report.trace("frameworkfolders", "Migration of folders shortcuts is completed", null);

      // setting folderMigrationDone flag to true
      folderMigrationDone = true;

      // Setting FolderMigrationStatus to 100
      FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratedFoldersAndFolderShortcuts", "100");
    } catch (Exception e)
    {
      // A failure in any stage ends up here. folderMigrationDone then stays false, the status
      // never reaches 100, and the counts keep whatever was assigned before the failure.
      Report.error(null, "Exception occured while migrating folders", e);
    }
  }
  
  /**
   * Method responsible for migrating folders from legacy folders components to the new folder component
   * @param migrateToRootGUID
   * @param fApplGUIDVal
   * @param migrationRunIndex
   * @param migrationFormat
   * @param userName
   * @param defaultSecurityGroup
   * @return count
   * @throws ServiceException
   * @throws DataException
   */
  long doFoldersMigration(String migrateToRootGUID, String fApplGUIDVal, int migrationRunIndex, String migrationFormat, String userName, String defaultSecurityGroup) 
      throws ServiceException, DataException
  {
    Report.trace("frameworkfolders", "Starting with folders migration", null);

    // Each case has four fragments: [0] the fParentGUID expression, [1] the fApplicationGUID
    // expression, [2] the FROM list and [3] extra WHERE conditions. Case 0 takes children of
    // legacy root collections and places them under migrateToRootGUID. Case 1 takes collections
    // whose parent has a mapping row in this run, using that parent's new fFolderGUID. Case 2
    // takes root collections (parent -1) and places them under migrateToRootGUID.
    String[][] selectPhraseCases = new String[][]{
    // Folders case
    {"'"+escapeSqlLiteral(migrateToRootGUID)+"' AS fParentGUID, ", fApplGUIDVal,
    "Collections LEFT OUTER JOIN Links ON dLinkCollectionID = Collections.dParentCollectionID " +
        "AND dLinkItemID = Collections.dCollectionID,ColMeta, Collections PFC, FolderMigrationLegacyMappings F, FolderMigrationLegacyMappings P ",
    " AND PFC.dCollectionID = P.dCollectionID " + "AND PFC.dParentCollectionID = '-1' AND Collections.dParentCollectionID = " +
    		"P.dCollectionID AND P.dMigrationRun = "+migrationRunIndex},
    // parentFolder
    {"P.fFolderGUID AS fParentGUID, ", null,
      "Collections, ColMeta, FolderMigrationLegacyMappings F, FolderMigrationLegacyMappings P ",
      " AND Collections.dParentCollectionID = P.dCollectionID AND P.dMigrationRun = "+migrationRunIndex},
        // rootFolder
        {"'"+escapeSqlLiteral(migrateToRootGUID)+"' AS fParentGUID, ", null,
          "Collections, ColMeta, FolderMigrationLegacyMappings F ",
          " AND Collections.dParentCollectionID = -1"}
        };

    // With no read-only column in ColMeta, every folder gets the constant 1.
    String fIsContributionClause = "1";
    if (m_hasColMetaReadOnly)
    {
      // A NULL column makes "<> 'TRUE'" evaluate to unknown rather than true, so the IS NULL
      // branch is what maps NULL to 1. Only the exact value 'TRUE' yields 0; for example, 'FALSE'
      // gives 1.
      fIsContributionClause = "case WHEN " + m_ColMetaReadOnly + " <> 'TRUE' THEN 1 WHEN "
          + m_ColMetaReadOnly + " IS NULL THEN 1 ELSE 0 END";
    }
    
    // These numeric codes go into the SQL as text. If the force-security column is absent, the
    // default inhibitAll is kept even when the inhibit-update column exists.
    String inhibitAll = Integer.toString(17);
    String inhibitSecurity = Integer.toString(16);
    String inhibitNone = Integer.toString(0);
    String fInhibitPropagationClause = inhibitAll;
    if (m_hasColMetaForceFolderSecurity && !m_hasColMetaInhibitUpdate)
    {
      // Worked cases: force = 'TRUE' gives 0, while 'FALSE' gives 16. A NULL value matches no WHEN
      // in a simple CASE, so it also falls to ELSE and gives 16.
      fInhibitPropagationClause = "case " + m_ColMetaForceFolderSecurity + " WHEN 'TRUE' THEN "
            + inhibitNone+" ELSE " + inhibitSecurity + " END";
    } else if (m_hasColMetaForceFolderSecurity && m_hasColMetaInhibitUpdate)
    {
      // Outcomes of the nested CASE: force TRUE with inhibit TRUE gives 17, and force TRUE with
      // any other inhibit value gives 0. Force not TRUE with inhibit TRUE gives 17, and force not
      // TRUE with any other inhibit value gives 16.
      fInhibitPropagationClause = "case " + m_ColMetaForceFolderSecurity
          + " WHEN 'TRUE' THEN (case " + m_ColMetaInhibitUpdate
          + " WHEN 'TRUE' THEN " + inhibitAll + " ELSE " + inhibitNone
          + " END) ELSE (case " + m_ColMetaInhibitUpdate + " WHEN 'TRUE' THEN "
          + inhibitAll + " ELSE " + inhibitSecurity +
          " END) END";
    }

    // When a collaboration column is missing from ColMeta, an empty string literal is selected in
    // its place.
    String fClbraUserListClause = m_hasColMetaClbraUserList ? "xClbraUserList" : "''";
    String fClbraAliasListClause = m_hasColMetaClbraAliasList ? "xClbraAliasList" : "''";
    String fClbraRoleListClause = m_hasColMetaClbraRoleList ? "xClbraRoleList" : "''";
    // This scalar subquery always looks up the root folder. Every migrated row therefore gets
    // migrateToRootGUID's library type, including case 1 rows whose actual parent is a different
    // folder.
    String fLibraryType = "(SELECT fLibraryType FROM FolderFolders WHERE fFolderGUID = '"
        + escapeSqlLiteral(migrateToRootGUID) + "')";
    // The length function depends on the database behind ws. It is used below so that a
    // zero-length security group is treated like NULL.
    String lengthFunc = FoldersMigrationUtils.getSqlLengthFunction(ws);

    // Each insert call adds 12 percent. Exactly four calls run in either mode (cases 0 and 1 with
    // a format, cases 1 and 2 without), so this stage reports 12, 24, 36 and finally 48.
    long progressCnt = 0; 
    long progressIncrement = 12;
    long folderMigratedCount = 0;
    // Migrate the folders selected by each select case
    for (int index = 0; index < selectPhraseCases.length; index++)
    {
      // the first case only applies when a migration format is given
      if (migrationFormat == null && index == 0)
        continue;
      
      // The select aliases every column so that executeInsertLibFldQry can read them by name. The
      // COALESCE chains prefer owner, creator or modifier in a different order for each target
      // column, falling back to userName. Missing dates fall back to the database's current time.
      String[] selectPhrases = selectPhraseCases[index];
      
      // columns select statement
      String selectFoldersToMigrate =
      "SELECT F.fFolderGUID AS fFolderGUID, " + selectPhrases[0] + "Collections.dCollectionName AS fFolderName, " +
          fInhibitPropagationClause  + " AS fInhibitPropagation, Collections.dPromptForMetadata AS fPromptForMetadata, " +
          fIsContributionClause + " AS fIsContribution, NULL AS fTargetGUID, 'framework' AS fApplication, " +
          "COALESCE (Collections.dCollectionOwner, Collections.dCollectionCreator, Collections.dCollectionModifier, '"+escapeSqlLiteral(userName)+"') AS fOwner, " +
          "COALESCE (Collections.dCollectionCreator, Collections.dCollectionOwner, Collections.dCollectionModifier, '"+escapeSqlLiteral(userName)+"') AS fCreator, " + 
          "COALESCE (Collections.dCollectionModifier, Collections.dCollectionCreator, Collections.dCollectionOwner, '"+escapeSqlLiteral(userName)+"') AS fLastModifier, " +
          "COALESCE (Collections.dCreateDate, " + FoldersMigrationUtils.getSqlNowFunction(ws) + ") AS fCreateDate, " +
          "COALESCE (Collections.dLastModifiedDate, " + FoldersMigrationUtils.getSqlNowFunction(ws) + ") AS fLastModifiedDate, " +
          "Collections.dSecurityGroup AS fSecurityGroup, Collections.dDocAccount AS fDocAccount, "+
          fClbraUserListClause + " AS fClbraUserList, " + fClbraAliasListClause +
          " AS fClbraAliasList, " + fClbraRoleListClause + " AS fClbraRoleList, 'owner' AS fFolderType, " +
          selectPhrases[1] + " AS fApplicationGUID, " + fLibraryType + " AS fLibraryType FROM " + selectPhrases[2] +
          "WHERE Collections.dCollectionID = F.dCollectionID AND ColMeta.dCollectionID = F.dCollectionID AND " +
          "F.dMigrationRun = " + migrationRunIndex + selectPhrases[3];
      
      // query to select folders with security group and who are migrated as folders
      String selectFldsWithSecurityGrpToMigrate = selectFoldersToMigrate +
          " AND Collections.dSecurityGroup IS NOT NULL AND " + lengthFunc + "(Collections.dSecurityGroup) > 0";

      // query to select folders with no security group and who are migrated as folders
      String selectFldsWithoutSecurityGrpToMigrate = StringUtils.replaceString(selectFoldersToMigrate,
          "Collections.dSecurityGroup", "'" + escapeSqlLiteral(defaultSecurityGroup) + "'", 0);
      // The replacement above runs before this filter is appended, so the appended conditions
      // still test the real column while the selected fSecurityGroup becomes the default group.
      // For example, a row whose dSecurityGroup is '' appears only here, with fSecurityGroup set
      // to defaultSecurityGroup. A row with 'Public' appears only in the first query.
      selectFldsWithoutSecurityGrpToMigrate += " AND (Collections.dSecurityGroup IS NULL OR " +
          lengthFunc + "(Collections.dSecurityGroup) = 0)";

      // Passing migrateToRootGUID makes executeInsertLibFldQry force every row's parent to the
      // root, whatever fParentGUID the select produced.
      if (migrationFormat != null && index == 0)
      {
        // migrate as folders -- insert into folder folders query
        folderMigratedCount += executeInsertLibFldQry(selectFldsWithSecurityGrpToMigrate, migrateToRootGUID);
        // Progress is published after each insert call, not after each row.
        progressCnt ++;
        FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingFolders",  
            String.valueOf(progressCnt * progressIncrement));
        
        folderMigratedCount += executeInsertLibFldQry(selectFldsWithoutSecurityGrpToMigrate, migrateToRootGUID);
        progressCnt ++;
        FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingFolders",  
            String.valueOf(progressCnt * progressIncrement));
        
  
        // The subquery selects collections whose parent is '-1'. Deleting their mapping rows means
        // case 1's join on P no longer matches the children of those roots, so folders already
        // inserted under migrateToRootGUID in case 0 are not inserted a second time.
        String rootFldColIdQry = "SELECT C.dCollectionID " 
            + "FROM Collections C "
            + "WHERE dCollectionID = C.dCollectionID " 
            + "AND dMigrationRun = " + migrationRunIndex 
            + " AND C.dParentCollectionID = '-1'" ;
        
        String qryToDelSpacesRootFld = "DELETE FROM FolderMigrationLegacyMappings WHERE dCollectionID IN ("+ rootFldColIdQry + ")";
        ws.executeSQL(qryToDelSpacesRootFld);
      } else
      {
        // With a null root argument, each row keeps the fParentGUID computed by its select case.
        folderMigratedCount += executeInsertLibFldQry(selectFldsWithSecurityGrpToMigrate, null);
        progressCnt ++;
        FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingFolders",  
            String.valueOf(progressCnt * progressIncrement));
        
        folderMigratedCount += executeInsertLibFldQry(selectFldsWithoutSecurityGrpToMigrate, null);
        progressCnt ++;
        FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingFolders",  
            String.valueOf(progressCnt * progressIncrement));
        
      }
      
      // processed firstfolder and parent folders, return now
      if (migrationFormat != null && index == 1)
      {
        // With a format given, case 2 (the root collections themselves) is never run, because
        // their contents were already placed under migrateToRootGUID by case 0.
        return folderMigratedCount;
      }
    }
    // Reached only without a format, after cases 1 and 2. The total counts only rows the batches
    // reported as created.
    return folderMigratedCount;
  }
  
  /**
   * Update the class variables indicating the current state of the folders tables.
   *
   * @throws DataException
   */
  void setFoldersSchemaVariantFlags() throws DataException
  {
    FieldInfo [] colMetaColumns;
    // The flags are reset first so that they reflect only the column list read below, even if this
    // method runs again.
    m_hasColMetaClbraUserList = false;
    m_hasColMetaClbraAliasList = false;
    m_hasColMetaClbraRoleList = false;
    m_hasColMetaReadOnly = false;
    m_hasColMetaForceFolderSecurity = false;
    m_hasColMetaInhibitUpdate = false;
    
    Report.trace("frameworkfolders",
        "setFoldersSchemaVariantFlags operation called", null);
  
    FieldInfo[] columnList = ws.getColumnList("ColMeta");
    colMetaColumns = columnList;
  
    // An environment setting overrides the default column name. The default applies only when the
    // setting is absent (null).
    m_ColMetaReadOnly = SharedObjects.getEnvironmentValue("CollectionReadOnlyMeta");
    if (m_ColMetaReadOnly == null)
    {
      m_ColMetaReadOnly = "xReadOnly";
    }
  
    m_ColMetaForceFolderSecurity = SharedObjects.getEnvironmentValue("CollectionForceFolderSecurityMeta");
    if (m_ColMetaForceFolderSecurity == null)
    {
      m_ColMetaForceFolderSecurity = "xForceFolderSecurity";
    }
  
    m_ColMetaInhibitUpdate = SharedObjects.getEnvironmentValue("CollectionInhibitUpdateMeta");
    if (m_ColMetaInhibitUpdate == null)
    {
      m_ColMetaInhibitUpdate = "xInhibitUpdate";
    }
  
    // Names are matched case-insensitively. Because of the else-if chain, each column can set at
    // most one flag.
    for (FieldInfo colMetaCol : colMetaColumns)
    {
      if (m_ColMetaReadOnly.equalsIgnoreCase(colMetaCol.m_name))
      {
        m_hasColMetaReadOnly = true;
      } else if (m_ColMetaForceFolderSecurity.equalsIgnoreCase(colMetaCol.m_name))
      {
        m_hasColMetaForceFolderSecurity = true;
      } else if (m_ColMetaInhibitUpdate.equalsIgnoreCase(colMetaCol.m_name))
      {
        m_hasColMetaInhibitUpdate = true;
      } else if ("xClbraUserList".equalsIgnoreCase(colMetaCol.m_name))
      {
        m_hasColMetaClbraUserList = true;
      } else if ("xClbraAliasList".equalsIgnoreCase(colMetaCol.m_name))
      {
        m_hasColMetaClbraAliasList = true;
      } else if ("xClbraRoleList".equalsIgnoreCase(colMetaCol.m_name))
      {
        m_hasColMetaClbraRoleList = true;
      }
    }
  }
  
  /**
   * Migrates the default folder metadata i.e. only the values of those metadata fields that were
   * part of folders and not added as custom metadata.
   *
   * @throws ServiceException
   * @throws DataException
   */
  void migrateDefaultFolderMetadata() throws ServiceException, DataException
  {
    Report.trace("frameworkfolders", "Starting the " + 
        "calculation of default folder metadata", null);

    // This code tries to fetch folder migration queries for folders metadata specific to FolderFolders table
    List<FieldInfo> fromFolderFoldersColumns = new ArrayList<FieldInfo>();
    // The sourceField option maps the metadata field to its FolderFolders column, for example
    // dSecurityGroup to fSecurityGroup. migrateFolderMeta reads that option because isLookupSource
    // is true for this pass.
    FieldInfo dSecurityGroupInfo = new FieldInfo();
    dSecurityGroupInfo.m_name = "dSecurityGroup";
    FieldInfoUtils.setFieldOption(dSecurityGroupInfo, "sourceField", "fSecurityGroup");
    FieldInfo dDocAccountInfo = new FieldInfo();
    dDocAccountInfo.m_name = "dDocAccount";
    FieldInfoUtils.setFieldOption(dDocAccountInfo, "sourceField", "fDocAccount");
    fromFolderFoldersColumns.add(dSecurityGroupInfo);
    fromFolderFoldersColumns.add(dDocAccountInfo);
    Report.trace("frameworkfolders", "Calling " +
        "migrateFolderMeta method for FolderFolders", null);
    // This pass reads FolderFolders, so it only finds folders that doFoldersMigration has already
    // inserted.
    migrateFolderMeta(fromFolderFoldersColumns, "FolderFolders", "QfldFolderMetaUsingSourceTable", true);

    // This code tries to fetch folder migration queries for folders metadata specific to Collections table
    // i.e. 'dDocAuthor', 'dDocType', 'dDocTitle', 'dInDate' and 'dOutDate'
    List<FieldInfo> fromCollectionsColumns = new ArrayList<FieldInfo>();
    // These Collections fields have no sourceField option. With isLookupSource false,
    // migrateFolderMeta uses each field's own name as the source column.
    FieldInfo dDocAuthorInfo = new FieldInfo();
    dDocAuthorInfo.m_name = "dDocAuthor";
    FieldInfo dInDateInfo = new FieldInfo();
    dInDateInfo.m_name = "dInDate";
    // Only the two date-named entries get m_type 5. The other entries keep the FieldInfo default.
    dInDateInfo.m_type = 5;
    FieldInfo dDocTypeInfo = new FieldInfo();
    dDocTypeInfo.m_name = "dDocType";
    FieldInfo dDocTitleInfo = new FieldInfo();
    dDocTitleInfo.m_name = "dDocTitle";
    FieldInfo dOutDateInfo = new FieldInfo();
    dOutDateInfo.m_name = "dOutDate";
    dOutDateInfo.m_type = 5;
    fromCollectionsColumns.add(dDocAuthorInfo);
    fromCollectionsColumns.add(dInDateInfo);
    fromCollectionsColumns.add(dDocTypeInfo);
    fromCollectionsColumns.add(dDocTitleInfo);
    fromCollectionsColumns.add(dOutDateInfo);
    Report.trace("frameworkfolders", "Calling " +
        "migrateFolderMeta method for Collections", null);
    migrateFolderMeta(fromCollectionsColumns, "Collections", "QfldFolderMetaUsingSourceLegacyMapping", false);
  
    // This code tries to fetch folder migration queries for folders metadata specific to ColMeta table
    FieldInfo[] fromColMetaColumns = ws.getColumnList("ColMeta");
    List<FieldInfo> fromColMetaColumnsList = Arrays.asList(fromColMetaColumns);
    migrateFolderMeta(fromColMetaColumnsList, "ColMeta", "QfldFolderMetaUsingSourceLegacyMapping", false);
  }
  
  /**
   * Folder shortcut migration step
   * Migrate folder shortcuts from Link table 

   * @param migrationRunIndex
   * @param expectedShortCutCount 
   * @return no. of folder shortcuts migrated
   * @throws DataException 
   * @throws ServiceException 
   */
  int migrateFolderShortCuts(int migrationRunIndex, long expectedShortCutCount) throws DataException, ServiceException
  {
    Report.trace("frameworkfolders",
        "Starting migration of folder shortcuts", null);
    // Selects links with dLinkType 1 whose source and target collections both have mapping rows in
    // this run. Security, collaboration and contribution values are copied from the target's
    // migrated FolderFolders row F, so this stage depends on the folder stage having run. The
    // column order matches getStringValue indexes 0 to 13 below.
    String selectFolderLinksToMigrate =
        "SELECT P.fFolderGUID AS fParentGUID,dLinkName AS fFolderName,T.fFolderGUID AS fTargetGUID,dCollectionOwner AS fOwner,dCollectionCreator AS fCreator,dCollectionModifier AS fLastModifier,dCreateDate AS fCreateDate," +
            "dLastModifiedDate AS fLastModifiedDate,F.fSecurityGroup AS fSecurityGroup,F.fDocAccount AS fDocAccount,F.fClbraUserList AS fClbraUserList," +
            "F.fClbraAliasList AS fClbraAliasList, F.fClbraRoleList AS fClbraRoleList, F.fIsContribution AS fIsContribution " +
            "FROM Links, Collections, ColMeta, " +
            "FolderMigrationLegacyMappings P, FolderMigrationLegacyMappings  T, FolderFolders F " +
            "WHERE dLinkType=1 AND P.dCollectionID=dLinkCollectionID AND T.dCollectionID=dLinkItemID " +
            "AND Collections.dCollectionID=T.dCollectionID AND ColMeta.dCollectionID=T.dCollectionID " +
            "AND P.dMigrationRun=" + migrationRunIndex + " AND T.dMigrationRun=" + migrationRunIndex +
            " AND T.fFolderGUID=F.fFolderGUID";

    // This stage's share of the overall progress, passed to calculateStageAndPercent.
    long statusUpdateIncrement = 5; // Folder shortcut 5%
    ResultSet folderShortCutsRs = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL(selectFolderLinksToMigrate, ws);
    // The status is set to 1 before any row is processed, so pollers see the stage begin even when
    // there are no shortcuts.
    FolderMigrationStatus.setStageAndPercent("wwFldMigrPollingStatusMigratingFolderShortcuts", "1");
    // columns order must be like our specified select phrase since we access them by index (not name)

    if ( (folderShortCutsRs != null) && (!folderShortCutsRs.isEmpty()) && (folderShortCutsRs.first()) )
    {
      int shortCutsMigrated = 0;
      int currentBatchSize = 0;
      do
      {
        MapParameters params = new MapParameters(new HashMap<>());
        // Each shortcut gets a fresh GUID and type 'soft'. It points at the migrated target folder
        // through fTargetGUID rather than reusing a mapping GUID.
        params.setObject("fFolderGUID", StringUtils.createGUIDEx(32, 0, ""));
        params.setObject("fFolderType", "soft");
        params.setObject("fParentGUID",folderShortCutsRs.getStringValue(0));
        params.setObject("fFolderName",folderShortCutsRs.getStringValue(1));
        // These values are fixed for every shortcut (inhibitAll code, prompt off, application
        // 'framework') regardless of the source link.
        params.setObject("fInhibitPropagation", Integer.toString(17));
        params.setObject("fPromptForMetadata", "0");
        params.setObject("fTargetGUID", folderShortCutsRs.getStringValue(2));
        params.setObject("fApplication", "framework");
        params.setObject("fOwner", folderShortCutsRs.getStringValue(3));
        params.setObject("fCreator", folderShortCutsRs.getStringValue(4));             
        params.setObject("fLastModifier", folderShortCutsRs.getStringValue(5));
        params.setObject("fCreateDate", folderShortCutsRs.getStringValue(6));
        params.setObject("fLastModifiedDate", folderShortCutsRs.getStringValue(7));
        params.setObject("fSecurityGroup", folderShortCutsRs.getStringValue(8));
        params.setObject("fDocAccount", folderShortCutsRs.getStringValue(9));
        params.setObject("fClbraUserList", folderShortCutsRs.getStringValue(10));
        params.setObject("fClbraAliasList", folderShortCutsRs.getStringValue(11));
        params.setObject("fClbraRoleList", folderShortCutsRs.getStringValue(12));
        params.setObject("fIsContribution", folderShortCutsRs.getStringValue(13));
  
        ws.addBatch("IfldFolder", params);
        currentBatchSize += 1;
        if (Report.m_verbose)
          Report.trace("frameworkfolders",
          "folder shortcut" + params.getObject("fFolderGUID") + "added to batch of folder shortcuts to be migrated", null);
        // A batch is sent after every 500 rows. For example, 1203 rows execute at 500 and 1000,
        // and the last 203 go in the final flush. Only entries with a positive result are counted.
        if (currentBatchSize >= 500)
        {
          int [] batchResults = ws.executeBatch();
          for (int result : batchResults) {
            if(result > 0) {
              //Increment only if row is created
              shortCutsMigrated++;
            } 
          }
          ws.clearBatch();
          if (Report.m_verbose)
            Report.trace("frameworkfolders", "folder shortcut migration batch cleared", null);

          currentBatchSize=0;
          // Progress is computed from the running created count against expectedShortCutCount,
          // using the 5 percent share.
          FolderMigrationStatus.calculateStageAndPercent(shortCutsMigrated, shortCutsMigrated, statusUpdateIncrement,
              expectedShortCutCount, "wwFldMigrPollingStatusMigratingFolderShortcuts");
        }
      } while (folderShortCutsRs.next());
      // Sends the partial batch left when the row count is not a multiple of 500.
      if (currentBatchSize > 0)
      {
        int [] batchResults = ws.executeBatch();
        for (int result : batchResults) {
          if(result > 0) {
            //Increment only if row is created
            shortCutsMigrated++;
          } 
        }
        ws.clearBatch();
        if (Report.m_verbose)
          Report.trace("frameworkfolders", "folder shortcut migration batch cleared", null);

        FolderMigrationStatus.calculateStageAndPercent(shortCutsMigrated, shortCutsMigrated, statusUpdateIncrement,
            expectedShortCutCount, "wwFldMigrPollingStatusMigratingFolderShortcuts");

      }
      // Returned as an int; run stores it in the long linkCount.
      return shortCutsMigrated;
    }
    else
    {
      Report.trace("frameworkfolders", "no folder shortcuts to migrate, returning", null);
      return 0;
    }
  }
  
  /**
   * Executes the insert lib fld sql
   * @param sqlToExecute - SQL that selects the data for folder migration
   * @param migrateToRootGUID
   * @return updateCount count of folder folders migrated
   * @throws ServiceException
   * @throws DataException
   */
  int executeInsertLibFldQry(String sqlToExecute, String migrateToRootGUID)
      throws ServiceException, DataException
  {
    Report.trace("frameworkfolders", "Starting to execute the SQL statements required for folder migration", null);
    int updateCount = 0;
    // The cursor is forward-only and columns are read by name, so the select's aliases must match
    // the names read below.
    ResultSet libfldsToInsertResSet = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSetSQL(sqlToExecute, ws);
    if ( (libfldsToInsertResSet != null) && (!libfldsToInsertResSet.isEmpty()) && (libfldsToInsertResSet.first()) )
    {
      int currentBatchSize = 0;
      // Parent and name pairs added to the batch that has not been executed yet
      HashSet<String> pendingNames = new HashSet<String>();
      do
      {
        String fldName = libfldsToInsertResSet.getStringValueByName("fFolderName");
        String fParentGUID = libfldsToInsertResSet.getStringValueByName("fParentGUID");
        // A non-null root argument overrides the selected parent, and that overridden value is
        // also used for the name check.
        if (migrateToRootGUID != null)
        {
          fParentGUID = migrateToRootGUID;
        }
        
        // Check if a folder with the same fFolderName exists in destination
        // If it does, a different folder name is resolved

        // Batches are sent every 500 rows, and only positive result entries add to updateCount.
        // A same-named sibling still waiting in the batch is not visible to the query below, so
        // the batch is also sent first then.
        if (currentBatchSize >= 500 || pendingNames.contains((fParentGUID + "/" + fldName).toLowerCase()))
        {
          int [] batchResults = ws.executeBatch();
          for (int result : batchResults) {
            if(result > 0) {
              //Increment only if row is created
              updateCount++;
            } 
          }
          
          ws.clearBatch();
          if (Report.m_verbose)
            Report.trace("frameworkfolders", "folder migration batch cleared", null);
          currentBatchSize = 0;
          pendingNames.clear();
        }

        DataBinder localBinder = new DataBinder();
        // QfldChildFolderByName is queried with this parent and name to detect a name clash with
        // existing child folders.
        localBinder.putLocal("fParentGUID", fParentGUID);
        localBinder.putLocal("fFolderName", fldName);
        ResultSet existsFldNameResSet = ws.createResultSet("QfldChildFolderByName", localBinder);
        
        // if a ChildFolder with same name exists in destination
        if ( (existsFldNameResSet != null) && (!existsFldNameResSet.isEmpty()) )
        {
          // On a clash, resolveFolderName supplies a different name under the same parent.
          fldName = FoldersUtils.resolveFolderName(fParentGUID, fldName, ws, service);
        }

        MapParameters params = new MapParameters(new HashMap<>());
        String folderGUID = libfldsToInsertResSet.getStringValueByName("fFolderGUID");
        params.setObject("fFolderGUID", folderGUID);
        params.setObject("fParentGUID", fParentGUID);
        params.setObject("fFolderName", fldName);
        params.setObject("fFolderType", libfldsToInsertResSet.getStringValueByName("fFolderType"));
        params.setObject("fInhibitPropagation", libfldsToInsertResSet.getStringValueByName("fInhibitPropagation"));
        params.setObject("fPromptForMetadata", libfldsToInsertResSet.getStringValueByName("fPromptForMetadata"));
        params.setObject("fIsContribution", libfldsToInsertResSet.getStringValueByName("fIsContribution"));
        params.setObject("fTargetGUID", libfldsToInsertResSet.getStringValueByName("fTargetGUID"));
        params.setObject("fApplication", libfldsToInsertResSet.getStringValueByName("fApplication"));
        params.setObject("fOwner", libfldsToInsertResSet.getStringValueByName("fOwner"));
        params.setObject("fCreator", libfldsToInsertResSet.getStringValueByName("fCreator"));
        params.setObject("fLastModifier", libfldsToInsertResSet.getStringValueByName("fLastModifier"));
        params.setObject("fCreateDate", libfldsToInsertResSet.getStringValueByName("fCreateDate"));
        params.setObject("fLastModifiedDate", libfldsToInsertResSet.getStringValueByName("fLastModifiedDate"));
        params.setObject("fSecurityGroup", libfldsToInsertResSet.getStringValueByName("fSecurityGroup"));
        params.setObject("fDocAccount", libfldsToInsertResSet.getStringValueByName("fDocAccount"));
        params.setObject("fClbraUserList", libfldsToInsertResSet.getStringValueByName("fClbraUserList"));
        params.setObject("fClbraAliasList", libfldsToInsertResSet.getStringValueByName("fClbraAliasList"));
        params.setObject("fClbraRoleList", libfldsToInsertResSet.getStringValueByName("fClbraRoleList"));
        params.setObject("fApplicationGUID", libfldsToInsertResSet.getStringValueByName("fApplicationGUID"));
        params.setObject("fLibraryType", libfldsToInsertResSet.getStringValueByName("fLibraryType"));

        // Rows whose parent is FLD_ENTERPRISE_LIBRARY (compared case-insensitively) are marked as
        // libraries. For all other rows fIsLibrary is left unset.
        if("FLD_ENTERPRISE_LIBRARY".equalsIgnoreCase(fParentGUID))
        {
          params.setObject("fIsLibrary", "1");
        }
        ws.addBatch("IfldFolder", params);
        // The GUID is recorded as soon as it is batched, before the batch executes.
        migratedFolderGUIDList.add(folderGUID);
        pendingNames.add((fParentGUID + "/" + fldName).toLowerCase());
        
        currentBatchSize++;
        if (Report.m_verbose)
          Report.trace("frameworkfolders", "folder" + folderGUID + "added to batch of folders to be migrated", null);
      } while (libfldsToInsertResSet.next());

      // Sends the rows still in the batch.
      if (currentBatchSize > 0)
      {
        int [] batchResults = ws.executeBatch();
        for (int result : batchResults) {
          if(result > 0) {
            //Increment only if row is created
            updateCount++;
          } 
        }

        ws.clearBatch();
        if (Report.m_verbose)
          Report.trace("frameworkfolders", "folder migration batch cleared", null);
      }
    }
    Report.trace("frameworkfolders", "Completed executing the SQL statements required for folder migration", null);
    // Counts rows reported as created, which can be fewer than the rows read from the select.
    return updateCount;
  }
  
  /**
   * Executes the insert folder metadata sql
   * @param fieldColumns
   * @param sourceTable
   * @param query
   * @param isLookupSource
   * @throws ServiceException
   * @throws DataException
   */
  void migrateFolderMeta(List<FieldInfo> fieldColumns, String sourceTable, String query,
      boolean isLookupSource) throws ServiceException, DataException
  {
    Report.trace("frameworkfolders", "Starting to migrate folder metadata", null);
    // The batch counter spans all fields, so a single batch may mix rows from several fields. It
    // is flushed once more after the loop.
    int currentBatchSize = 0;
    for (int fieldNo = 0; fieldNo < fieldColumns.size(); fieldNo++)
    {
      // The source column is the sourceField option when isLookupSource is true, and otherwise the
      // field's own name.
      FieldInfo fieldInfo = fieldColumns.get(fieldNo);
      // result columns: 0fFolderGUID, 1fFieldName, 2fFieldType, 3fTableName, 4fFieldValue
      DataBinder fieldBinder = FoldersMetadataUtils.constructFolderMetaQueryBinderUsingSource(ws, fieldInfo,
          sourceTable, isLookupSource ? FieldInfoUtils.getFieldOption(fieldInfo, "sourceField")
              : fieldInfo.m_name);
      
      // The caller supplies the query name, and the binder's local data supplies its parameters.
      ResultSet fldMetaRset = FoldersMigrationUtils.createPersistentForwardOnlyCursorResultSet(query,
          fieldBinder.getLocalData(), ws);

      if (!(fldMetaRset == null) && !(fldMetaRset.isEmpty()) && fldMetaRset.first())
      {
        do
        {
          DataBinder data = new DataBinder();
          data.putLocal("fFolderGUID", fldMetaRset.getStringValue(0));
          data.putLocal("fFieldName", fldMetaRset.getStringValue(1));
          data.putLocal("fFieldType", fldMetaRset.getStringValue(2));
          data.putLocal("fTableName", fldMetaRset.getStringValue(3));
          data.putLocal("fFieldValue", fldMetaRset.getStringValue(4));

          // Each result row becomes one IfldFolderMeta insert carrying the five values above.
          ws.addBatch("IfldFolderMeta", data);
          currentBatchSize += 1;
          if (currentBatchSize >= 500)
          {
            // Unlike the folder and shortcut stages, the batch results here are not inspected or
            // counted.
            ws.executeBatch();
            ws.clearBatch();
            if (Report.m_verbose)
              Report.trace("frameworkfolders", "folder metadata migration batch cleared", null);
            currentBatchSize = 0;
          }
        } while (fldMetaRset.next());
      }
    }
    // Sends whatever is still batched after the last field.
    if (currentBatchSize > 0)
    {
      ws.executeBatch();
      ws.clearBatch();
      if (Report.m_verbose)
        Report.trace("frameworkfolders", "folder metadata migration batch cleared", null);

    }
  }

  // Doubles single quotes so the value can be placed inside a SQL string literal
  private static String escapeSqlLiteral(String value)
  {
    // Example: a'b becomes a''b. A null value passes through as null.
    return value == null ? null : value.replace("'", "''");
  }
  
  /**
   * Returns a fixed descriptor string and ignores its argument.
   */
  public static Object idcVersionInfo(final Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 161376 $";
  }
}
