/*
 * Runs the folders component's database setup at install, upgrade, startup and archive-import
 * time, driven by the "filterParameter" value cached in the execution context. doFilter stores the
 * workspace, binder and context in fields and then branches to one of four steps; every helper
 * reads those fields rather than taking arguments, so doFilter must run before any of them. Before
 * component tables are configured, outdated indexes on the folder tables are dropped. After
 * services load, metadata is synchronized between the revision tables and the folder tables, and
 * one-time upgrades are guarded by "ComponentUpdate" DB config values. Around table imports, the
 * FolderFiles and FolderMetaDefaults data is prepared for import and then folded into the current
 * folder metadata.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.Table;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.DatabaseTypes;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.folders.migration.FoldersMigrationServiceHandler;
import zendatra.jdbc.JdbcManager;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.SearchLoader;
import zendatra.server.datastoredesign.DataDesignInstallUtils;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FoldersInstallFilter implements FilterImplementor
{
  /**
   * Returns a fixed release-information string that describes this class; it reads nothing from
   * its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174825 $";
  }

  /**
   * Set on every doFilter call and used by all the helper methods; it is null until the first
   * call, and several steps return early when it is null.
   */
  public Workspace m_ws;
  public DataBinder m_binder;
  public ExecutionContext m_cxt;

  /**
   * Filter that does setup work during install/update time
   *
   * @param ws
   * @param binder
   * @param cxt
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt  = cxt;

    // The filter parameter picks the hook being run; when it is missing, or matches none of the
    // branches below, the filter does nothing and returns 0.
    String parameter = (String)cxt.getCachedObject("filterParameter");
    if (parameter == null)
    {
      return 0;
    }

    int returnCode = 0;

    if (parameter.equals("extraAfterServicesLoadInit"))
    {
      returnCode = extraAfterServicesLoadInit();
    }
    else if (parameter.equals("preConfigComponentTables"))
    {
      // drop obsolete indexes so that they can be rebuilt
      returnCode = preConfigComponentTables();
    }
    else if (parameter.equals("importTable"))
    {
      // The import hooks act on only two tables, FolderFiles and FolderMetaDefaults; every other
      // table name passes through untouched.
      String tableName = binder.getLocal("tableName");
      if (tableName != null)
      {
        if (tableName.equalsIgnoreCase("FolderFiles"))
        {
          // check if the fLinkRank column exists in the FolderFiles export archive
          boolean fLinkRankExistsInRS = false;
          // The column is found by looking up the field index in the ExportResults result set; an
          // empty or missing result set counts as having no fLinkRank column.
          DataResultSet rset = (DataResultSet)m_binder.getResultSet("ExportResults");
          if (null != rset
              && !rset.isEmpty())
          {
            int fLinkRankIndex = rset.getFieldInfoIndex("fLinkRank");
            if (fLinkRankIndex != -1)
            {
              fLinkRankExistsInRS = true;
            }
          }

          // get all column information for FolderFiles table
          FieldInfo[] folderFilesColumns = m_ws.getColumnList("FolderFiles");
          boolean fLinkRankExistsInTable = false;

          // check if fLinkRank exists in FolderFiles table
          for (int columnNo = 0; columnNo < folderFilesColumns.length; columnNo++)
          {
            if (folderFilesColumns[columnNo].m_name.equalsIgnoreCase("fLinkRank"))
            {
              fLinkRankExistsInTable = true;
              break;
            }
          }

          /**
           * if fLinkRank exists in the export archive,
           * 1) add fLinkRank to the FolderFiles table if it is not there
           * 2) clear the 'NOT NULL' constraint on the dFileType table column
           */
          if (fLinkRankExistsInRS)
          {
            // add fLinkRank column to FolderFiles if it does not already exist
            if (!fLinkRankExistsInTable)
            {
              FieldInfo fLinkRankInfo = new FieldInfo();
              fLinkRankInfo.m_name = "fLinkRank";
              // The column is added only so the legacy archive rows can be loaded;
              // upgradeLegacyTablesEx later reads it and drops it in the FolderMetaDefaults
              // post-import step.
              fLinkRankInfo.m_type = 3;
              fLinkRankInfo.m_maxLen = 38;

              // fFileGUID is passed in the final array argument here, and the same argument is
              // used when the column is dropped later.
              ws.alterTable("FolderFiles",
                            new FieldInfo[]{fLinkRankInfo},
                            null,
                            new String[]{"fFileGUID"});
              if (Report.m_verbose)
              {
                Report.trace("frameworkfolders", "Added FolderFiles.fLinkRank column temporarily for importing archive.", null);
              }
            }

            // clear 'NOT NULL' constraint on dFileType column
            try
            {
              // This NOT NULL change is undone only in the postImportTable step for
              // FolderMetaDefaults, so dFileType stays nullable until that step runs.
              ws.execute("UfldFileTypeNullable", null);
            }
            // If the query does not exist then nothing to do
            catch (Exception ignore)
            {
            }
          }
        }

        else if (tableName.equalsIgnoreCase("FolderMetaDefaults"))
        {
          // Asks the import to sync the table design. Existing folder metadata rows are then
          // deleted so that the legacy defaults being imported can be rebuilt from scratch after
          // import.
          binder.putLocal("isSyncTableDesign", "1");
          // remove all folder metadata entries
          try
          {
            ws.execute("DfldFolderMetaAll", null);
          }
          // If the query does not exist then nothing to do
          catch (Exception ignore)
          {
          }
        }
      }
    }
    else  if (parameter.equals("postImportTable"))
    {
      String tableName = binder.getLocal("tableName");
      if ( tableName != null )
      {
        // The FolderMetaDefaults post-import step is where the legacy upgrade runs directly,
        // whatever the ComponentUpdate state is; the restore steps in finally run even if that
        // upgrade throws.
        if (tableName.equalsIgnoreCase("FolderMetaDefaults"))
        {
          boolean upgraded = false;
          try
          {
            // most of upgrade logic is put in the upgradeLegacyTablesEx()
            // we use FolderMetaDefaults post import table init
            upgradeLegacyTablesEx();
            upgraded = true;
          } finally
          {
            // restore 'NOT NULL' constraint on dFileType column
            try
            {
              // Each cleanup query sits in its own try block, so a missing query or failure in one
              // does not stop the other or hide an exception from the upgrade.
              ws.execute("UfldFileTypeNotNullable", null);
            }
            // If the query does not exist then nothing to do
            catch (Exception ignore)
            {
            }
            try
            {
              // remove partially migrated folder metadata entries when the upgrade did not complete
              if (!upgraded)
              {
                ws.execute("DfldFolderMetaAll", null);
              }
            }
            // If the query does not exist then nothing to do
            catch (Exception ignore)
            {
            }
          }
        }
      }
    }

    // Every branch leaves the return code at 0, because both step methods always return 0.
    return returnCode;
  }

  /**
   * Step called between loading tables and running the general post config step.
   *
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  protected int extraAfterServicesLoadInit()
    throws DataException, ServiceException
  {
    // With no workspace there is nothing to sync. The order below matters: tables and legacy
    // upgrades come first, then metadata fields, then the search design is reloaded and the folder
    // cache is built from the updated tables.
    if (m_ws == null)
    {
      return 0;
    }

    syncTables();

    createUpdateParentFoldersField();

    createUpdateExtraFields();

    SearchLoader.retrieveSearchDesign("DATABASE.METADATA");

    FolderCacheUtils.initFolderCache();

    // Unique-index creation is opt-in through this environment flag and defaults to off.
    if (SharedObjects.getEnvValueAsBoolean("CreateUniqueIndexOnChildFoldersAndFiles", false))
    {
      createUniqueItemNameIndices();
    }
    return 0;
  }

  /**
   * Builds the unique name indexes on child folders and files only when the database is Oracle and
   * the JDBC feature level is enabled; in every other case it leaves a trace entry and returns.
   */
  private void createUniqueItemNameIndices() throws DataException
  {
    // create unique indices to prevent duplicate data entry in case of Oracle

    //get the DB type
    JdbcManager manager = (JdbcManager) m_ws.getManagerObject();

    //If server is not Oracle exit
    if(!manager.isOracle())
    {
      Report.trace("system", "The database is not Oracle, skipping the index creation.",  null);
      return;
    }

    //If the server is not JDBC enabled then we should prevent index creation
    if(!Features.checkLevel("JDBC", null))
    {
      Report.trace("system", "The JDBC is not enabled, skipping the index creation.",  null);
      return;
    }

    //Create unique index on child folders
    createIndex("UUniqueChildFolderFoldersIndex", "QFindUniqueChildFolderFoldersIndex");
    //Create unique index on child files
    createIndex("UUniqueChildFolderFilesIndex", "QFindUniqueChildFolderFilesIndex");
  }


  /**
   * Step called before loading more tables
   *
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  protected int preConfigComponentTables()
    throws DataException, ServiceException
  {
    // Index drops happen before the component tables are configured, so the dropped indexes can be
    // rebuilt against the current column definitions.
    if (m_ws == null)
    {
      return 0;
    }

    dropFolderFilesIndexes();
    dropFolderFoldersIndexes();

    return 0;
  }

  /**
   * Copies Revisions and DocMeta values into matching folder columns and then runs the one-time
   * upgrades. The map is reused, so it builds up across calls: the single dDocAuthor key is
   * overwritten from fOwner to fCreator to fLastModifier, and the last FolderFiles sync therefore
   * carries dDocAuthor→fLastModifier, dSecurityGroup→fSecurityGroup, dDocAccount→fDocAccount and
   * dDocName→dDocName together.
   */
  protected void syncTables()
    throws ServiceException, DataException
  {
    Map map = new HashMap();
    map.put("dDocAuthor", "fOwner");
    FoldersSqlUtils.syncTable("Revisions", "FolderFolders", map, m_ws);
    FoldersSqlUtils.syncTable("Revisions", "FolderFiles", map, m_ws);

    map.put("dDocAuthor", "fCreator");
    FoldersSqlUtils.syncTable("Revisions", "FolderFolders", map, m_ws);
    FoldersSqlUtils.syncTable("Revisions", "FolderFiles", map, m_ws);

    map.put("dDocAuthor", "fLastModifier");
    map.put("dSecurityGroup", "fSecurityGroup");
    map.put("dDocAccount", "fDocAccount");
    FoldersSqlUtils.syncTable("Revisions", "FolderFolders", map, m_ws);

    map.put("dDocName", "dDocName");
    FoldersSqlUtils.syncTable("Revisions", "FolderFiles", map, m_ws);

    // The collaboration list columns are synced only when entity security is enabled, and they use
    // a fresh map so the earlier Revisions mappings do not leak into the DocMeta sync.
    if (SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false))
    {
      map = new HashMap();
      map.put("xClbraUserList", "fClbraUserList");
      map.put("xClbraAliasList", "fClbraAliasList");
      map.put("xClbraRoleList", "fClbraRoleList");
      FoldersSqlUtils.syncTable("DocMeta", "FolderFolders", map, m_ws);
      FoldersSqlUtils.syncTable("DocMeta", "FolderFiles", map, m_ws);
    }

    upgradeCaseInsensitiveTableColumn("FolderFolders", "fFolderName");
    upgradeCaseInsensitiveTableColumn("FolderFiles", "fFileName");
    // upgradeLegacyTables must run before setIsLibraryExisting: the first moves the
    // ComponentUpdate state from unset to "1", and the second acts only on "1", moving it to "2".
    upgradeLegacyTables();
    backupFavoriteFolders();
    setIsLibraryExisting();
  }


  /**
   * On DB2 it records the upper-case shadow column name (for example fFolderName_Upper) in a
   * shared static list kept by the migration handler. Any other database returns without a change.
   */
  protected void upgradeCaseInsensitiveTableColumn(String tableName, String columnName)
    throws DataException
  {
    // make sure the WS is db2
    boolean isDB2 = WorkspaceUtils.isDatabaseType(m_ws, DatabaseTypes.DB2);
    if (!isDB2)
    {
      return;
    }

    String upperColumnName = columnName + "_Upper";
    if (tableName.equalsIgnoreCase("FolderFolders"))
    {
      // The shared list is created on first use; a name is appended on every call, so repeated
      // calls add it again.
      if (FoldersMigrationServiceHandler.virtualColumnsInFolderFolders == null)
      {
        FoldersMigrationServiceHandler.virtualColumnsInFolderFolders = new ArrayList();
      }
        FoldersMigrationServiceHandler.virtualColumnsInFolderFolders.add(upperColumnName);
    }
  }


  /**
   * Upgrade using state DB config variables.
   * @throws ServiceException
   * @throws DataException
   */
  protected void upgradeLegacyTables()
    throws ServiceException, DataException
  {
    // The DB config state is read and written only through an IdcExtendedLoader context; any other
    // context skips the upgrade.
    if (!(m_cxt instanceof IdcExtendedLoader))
    {
      return;
    }

    IdcExtendedLoader loader = (IdcExtendedLoader) m_cxt;
    String updateState = loader.getDBConfigValue("ComponentUpdate",
        "FrameworkFolders", "12.1.2.0.0");
    // Any existing state value, "1" or "2", means the upgrade already ran.
    if (updateState != null)
    {
      return;
    }

    // The state is written only after the upgrade returns normally, so if it throws, the upgrade
    // is tried again on the next run.
    upgradeLegacyTablesEx();

    // use db config variable to make sure that the following update steps are
    // called only once.
    loader.setDBConfigValue("ComponentUpdate",
        "FrameworkFolders", "12.1.2.0.0", "1");
  }

  /**
   * Upgrade tasks after all the meta data is imported.
   *
   * @throws ServiceException
   * @throws DataException
   */
  protected void upgradeLegacyTablesEx()
    throws ServiceException, DataException
  {
    // set soft and owner types using the targets
    m_ws.execute("UfldSoftTypeUsingTarget", null);
    // The soft and owner types are derived from the targets first, so the rank-based FolderFiles
    // updates below can refine them.
    m_ws.execute("UfldOwnerTypeUsingTarget", null);

    // check the fLinkRank column exists or not in FolderFiles table
    FieldInfo[] folderFilesColumns = m_ws.getColumnList("FolderFiles");
    boolean fLinkRankExists = false;

    for (int columnNo = 0; columnNo < folderFilesColumns.length; columnNo++)
    {
      // check if fLinkRank column exists
      if (folderFilesColumns[columnNo].m_name.equalsIgnoreCase("fLinkRank"))
      {
        fLinkRankExists = true;
        break;
      }
    }

    // if the FolderFiles table has the fLinkRank column, we need to do the upgrade for table FolderFiles
    if (fLinkRankExists)
    {
      // These rank-based updates depend on fLinkRank, so they must run before the column is
      // dropped just below.
      m_ws.execute("UfldFileOwnerTypeUsingRank", null);
      m_ws.execute("UfldFileSoftTypeUsingRank", null);
      m_ws.execute("UfldFileTargetUsingDocName", null);
      // drop fLinkRank column from FolderFiles
      m_ws.alterTable("FolderFiles", null, new String[] {"fLinkRank"}, new String[]{"fFileGUID"});
      if (Report.m_verbose)
      {
        Report.trace("frameworkfolders", "Dropped FolderFiles.fLinkRank column after upgrading the legacy tables.", null);
      }
    }

    // check if the legacy table FolderMetaDefaults exists
    boolean legacyFolderMetaDefaultsExists = false;
    String[] existingTables = m_ws.getTableList();
    for (int tableNo = 0; tableNo < existingTables.length; tableNo++)
    {
      if (existingTables[tableNo].equalsIgnoreCase("FolderMetaDefaults"))
      {
        legacyFolderMetaDefaultsExists = true;
        break;
      }
    }

    // A column is skipped when its lowercased name occurs anywhere inside this lowercased comma
    // list, as contains is a substring test.
    String fieldsToSkip = "fFolderGUID,dInDate";
    // field names are compared in lowercase
      fieldsToSkip =  fieldsToSkip.toLowerCase();

    // if the FolderMetaDefaults table exists in the database, we need to migrate its data to the folder metadata
    if (legacyFolderMetaDefaultsExists)
    {
      if (Report.m_verbose)
      {
        Report.trace("frameworkfolders", "Starting upgrading FolderMetaDefaults legacy table.", null);
      }
      // get all column information for FolderMetaDefaults table
      FieldInfo[] folderMetaDefaultsColumns = m_ws.getColumnList("FolderMetaDefaults");

      for (int fieldNo = 0; fieldNo < folderMetaDefaultsColumns.length; fieldNo++)
      {
        FieldInfo fieldInfo = folderMetaDefaultsColumns[fieldNo];
        if (!fieldsToSkip.contains(fieldInfo.m_name.toLowerCase()))
        {
          // Each remaining legacy column is queued as a batch of folder metadata entries taken
          // from FolderMetaDefaults; one executeBatch after the loop sends them all.
          FoldersMetadataUtils.addBatchFolderMetaUsingSource(m_ws, fieldInfo,
              "FolderMetaDefaults", fieldInfo.m_name);
        }
      }
      m_ws.executeBatch();
      if (Report.m_verbose)
      {
        Report.trace("frameworkfolders", "Completed upgrading FolderMetaDefaults legacy table.", null);
      }
    }

    // set the child folders and files counts
    m_ws.execute("UfldSetChildFoldersCount", null);
    m_ws.execute("UfldSetChildFilesCount", null);
  }

  /**
   * Upgrade using state DB config variables.
   * @throws DataException
   */
  protected void setIsLibraryExisting()
    throws DataException
  {
    // Acts only when the 12.1.2.0.0 ComponentUpdate state is exactly "1", which is what
    // upgradeLegacyTables leaves behind; an unset state returns early and "2" leaves the method
    // doing nothing.
    if (!(m_cxt instanceof IdcExtendedLoader))
    {
      return;
    }

    IdcExtendedLoader loader = (IdcExtendedLoader) m_cxt;
    String updateState = loader.getDBConfigValue("ComponentUpdate",
        "FrameworkFolders", "12.1.2.0.0");
    if (updateState == null)
    {
      return;
    }

    int batchCount = 0;

    if (updateState.equals("1"))
    {
      // First marks folders as not being libraries, then walks the folders returned by the
      // valid-type query and sets fIsLibrary again for each of them.
      m_ws.execute("UfldLibraryTypeNotLibrary", null);

      Properties connectionProps = new Properties();
      // A persistent query object with a forward-only cursor lets the loop stream rows in one
      // pass.
      connectionProps.put("IsQueryObjectPersistent", "1");
      connectionProps.put("UseForwardOnlyCursor", "1");
      ResultSet folders = m_ws.createResultSet("QfldLibraryTypeValidType",
        new PropParameters(connectionProps));
      if(folders != null && folders.first())
      {
        //Use batch for update.
        // Add every 200 rows to the batch and execute the batch after every 200th row update
        folders.first();
        while(folders.isRowPresent())
        {
          DataBinder binder = new DataBinder();
          String parentGUID = folders.getStringValueByName("fParentGUID");
          binder.putLocal("fFolderGUID", folders.getStringValueByName("fFolderGUID"));
          binder.putLocal("fIsLibrary", "0");
          // A folder counts as a library only when its parent is one of the three top-level
          // library GUIDs; every other row is written with "0".
          if(parentGUID.equalsIgnoreCase("FLD_ENTERPRISE_LIBRARY") ||
            parentGUID.equalsIgnoreCase("FLD_SYSTEM_LIBRARY") ||
            parentGUID.equalsIgnoreCase("FLD_APPLICATION_LIBRARY"))
          {
            binder.putLocal("fIsLibrary", "1");
          }

          //add the row to batch
          m_ws.addBatch("UfldLibraryTypeIsLibrary", binder);
          batchCount++;
          // Batches are flushed every 200 rows. For 450 rows, executeBatch runs after rows 200 and
          // 400, and the last 50 are sent by the call after the loop.
          if (batchCount >= 200)
          {
            m_ws.executeBatch();
            batchCount = 0;
          }
          folders.next();
        }
        if(batchCount > 0)
        {
          m_ws.executeBatch();
        }
      }
      // use db config variable to make sure that the following update steps are
      // called only once.
      loader.setDBConfigValue("ComponentUpdate",
          "FrameworkFolders", "12.1.2.0.0", "2");
    }
  }


    /**
     * Drops any indexes on FOLDERFILES that should not be there.
     *
     * @throws DataException
     */
   protected void dropFolderFilesIndexes () throws DataException
   {
     // The existence check below is an exact, case-sensitive match against this upper-case name.
     String folderFilesTable = "FOLDERFILES";

     String []tablesArray = m_ws.getTableList();
     if (null == tablesArray || tablesArray.length == 0)
     {
       return;
     }

      // make sure the FOLDERFILES table exists
     ArrayList<String> tablesList = new ArrayList<String>(Arrays.asList(tablesArray));
     if (!tablesList.contains(folderFilesTable))
     {
       return;
     }

     // look at the fFileName field length, if < 255 then drop
     // the indexes that rely on it
     FieldInfo fi[] = m_ws.getColumnList(folderFilesTable);
     // The DatabaseType property is used both to build the generated index names and, later, to
     // choose the DROP INDEX syntax.
     String dbType = m_ws.getProperty("DatabaseType");
     ArrayList<String> indexesToDrop = new ArrayList<String> ();
     if (null == fi || fi.length == 0)
     {
       return;
     }
     for (int i = 0; i < fi.length; i++)
     {
       // fFileName or fPublishedFileName
       // with a field length of < 255
       if ((fi[i].m_name.equalsIgnoreCase("fFileName") ||
            fi[i].m_name.equalsIgnoreCase("fPublishedFileName")) &&
           fi[i].m_maxLen < 255)
       {
         // build generated index names
         indexesToDrop.add(DataDesignInstallUtils.generateShortIndexName(
                                 m_ws, dbType, "UniqueFileName_FolderFiles").toLowerCase());
         indexesToDrop.add(DataDesignInstallUtils.generateShortIndexName(
                                 m_ws, dbType, "CaseInsensitiveFileName_FolderFiles").toLowerCase());
         indexesToDrop.add(DataDesignInstallUtils.generateShortIndexName(
                                 m_ws, dbType, "FolderFiles_fFileName").toLowerCase());
         break;
       }
     }
     DatabaseIndexInfo dbii[] = m_ws.getIndexList(folderFilesTable);
     if (null == dbii || dbii.length == 0)
     {
         return;
     }

     // drop the old unique index if it is present
     for (int i = 0; i < dbii.length; i++)
     {
       // The legacy unique index is matched by its plain name but queued under its generated short
       // name, so it can be added twice; contains in dropIndexes is not affected by duplicates.
       if (dbii[i].m_name.equalsIgnoreCase("UniqueFileName_FolderFiles"))
       {
         indexesToDrop.add(DataDesignInstallUtils.generateShortIndexName(
                                 m_ws, dbType, "UniqueFileName_FolderFiles").toLowerCase());
         break;
       }
     }

     if (indexesToDrop.size() > 0)
     {
       dropIndexes( dbType, indexesToDrop, dbii, folderFilesTable);
     }

     return;
   } // dropFolderFilesIndexes


   /**
    * Drops the old unique folder name index on FOLDERFOLDERS if it is present.
    *
    * @throws DataException
    */
   protected void dropFolderFoldersIndexes() throws DataException
   {
     // The FolderFolders check is the same as the final FolderFiles step, with no table-existence
     // or column-length checks; an empty index list ends the method.
     Report.trace("frameworkfolders", "dropFolderFoldersIndexes() drop indexes at server restart time", null);

     String folderFoldersTable = "FOLDERFOLDERS";
     String dbType = m_ws.getProperty("DatabaseType");
     ArrayList<String> indexesToDrop = new ArrayList<String> ();

     DatabaseIndexInfo dbii[] = m_ws.getIndexList(folderFoldersTable);
     if (null == dbii || dbii.length == 0)
     {
         return;
     }

     // drop the old unique index if it is present
     for (int i = 0; i < dbii.length; i++)
     {
       if (dbii[i].m_name.equalsIgnoreCase("UniqueFoldername_FolderFolders"))
       {
         indexesToDrop.add(DataDesignInstallUtils.generateShortIndexName(
                                 m_ws, dbType, "UniqueFoldername_FolderFolders").toLowerCase());
         break;
       }
     }

     if (indexesToDrop.size() > 0)
     {
       dropIndexes( dbType, indexesToDrop, dbii, folderFoldersTable);
     }

     return;
   } // end of dropFolderFoldersIndexes

   /**
    * Drops every index on the table whose lowercased name is in indexesToDrop. It loops over the
    * existing index list, not the wanted names, so names that do not exist are simply ignored.
    */
   protected void dropIndexes( String dbType, ArrayList<String> indexesToDrop, DatabaseIndexInfo dbii[], String tableName)
   throws DataException
   {
     Report.trace("frameworkfolders", "dropIndexes() drop indexes at server restart", null);
     for (int i = 0; i < dbii.length; i++)
     {
       String name = dbii[i].m_name;
       if (indexesToDrop.contains(name.toLowerCase()))
       {
         // need different SQL to drop indexes on MySQL and on MS SQL server
         String sql = "";
         // SQL Server takes the table-qualified name, MySQL needs ALTER TABLE, and every other
         // database uses a bare DROP INDEX.
         if (dbType.startsWith("mssql"))
         {
           sql = "DROP INDEX " + tableName + "." + name;
         }
         else if (dbType.startsWith("mysql"))
         {
           sql = "ALTER TABLE " + tableName + " DROP INDEX " + name;
         }
         else
         {
           sql = "DROP INDEX " + name;
         }

         // executes the SQL Command, also try / catch here as well in case the SQL Command fails
         try
         {
           m_ws.executeSQL(sql);
         }
         catch (DataException de)
         {
          // A failed drop is only traced and the loop continues, so one index that cannot be
          // dropped does not block the others or the startup.
          Report.trace("frameworkfolders", "Unable to drop index '" + name +
                       "' from database table '" + tableName + "'." +
                       "You should manually drop this index and " +
                       "restart the server", null);
         }
       }
     }
   }

   /**
    * For a given Index Creation SQL string and index find query
    * create index on the related table.
    *
    * @param createIndexQuery
    * @param findIndexQuery
    * @throws DataException
    */
   protected void createIndex(String createIndexQuery, String findIndexQuery) throws DataException
   {
     try
     {
       //if no index count is returned, that means the index was not found
       //in that case we create the index
       int count = 0;
       ResultSet rset = m_ws.createResultSet(findIndexQuery, null);
       if ( null != rset && rset.isRowPresent() )
       {
         // The first column of the find query is read as a count, with 0 when it cannot be parsed;
         // a missing or empty result set also leaves 0, so the index is created.
         count = NumberUtils.parseInteger(rset.getStringValue(0), 0);
       }
       if (count > 0)
       {
         Report.trace("system", "Index Query'" + findIndexQuery + "' returned " +
                      "indexes. Index already exists. Skipping creation.",  null);
         return;
       }
       m_ws.execute(createIndexQuery, null);
       Report.trace("system", "Index created successfully.",  null);

     }
     catch (DataException ex)
     {
       // Data errors from the find or create query are reported and not rethrown, so index
       // creation never stops the load step.
       Report.error("system", "Unable to create index on database table '", ex);
     }
   }

  /**
  * Create the parent folders metadata field if it does not exist.
  *
  * @exception DataException
  * @exception ServiceException
  */
  protected void createUpdateParentFoldersField()
     throws DataException, ServiceException
  {
     // Runs only when the FoldersIndexParentFolderValues flag is set, and only creates the field;
     // an existing field is left as it is.
     if (!SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false))
     {
       return;
    }

    Table t = ResourceContainerUtils.getDynamicTableResource("FldParentFoldersFieldArgs");

    DataBinder binder = new DataBinder();

    // Each row of the resource table supplies one key/value pair, taken from column 0 and column
    // 1, that describes the metadata field; Qmetadef uses the same binder to check whether the
    // field already exists.
    for (int i=0; i<t.m_rows.size(); ++i)
    {
      String key = t.getString(i,0);
      String val = t.getString(i,1);
      binder.putLocal(key, val);
    }

    ResultSet rset = m_ws.createResultSet("Qmetadef", binder);
    if (rset.isEmpty())
    {
      // Add the field and update some properties
      binder.putLocal("isNewMetaDataField","1");
      MetaFieldUtils. updateMetaDataFromBinder(m_ws, binder, m_cxt);
    }
  }


  /**
  * Create or update the 'extra' fields in the database.
  *
  * @exception DataException
  * @exception ServiceException
  */
  protected void createUpdateExtraFields()
    throws DataException, ServiceException
  {

    // Unlike the parent-folders field, this field definition is always applied: it is created when
    // Qmetadef returns no row and updated with the resource values otherwise.
    Table t = ResourceContainerUtils.getDynamicTableResource("FldAdditionalDocMetaFieldArgs");
    DataBinder binder = new DataBinder();
    for (int i=0; i<t.m_rows.size(); ++i)
    {
      String key = t.getString(i,0);
      String val = t.getString(i,1);
      binder.putLocal(key, val);
    }

    ResultSet rset = m_ws.createResultSet("Qmetadef", binder);
    if (rset.isEmpty())
    {
      // Add the field and update some properties
      binder.putLocal("isNewMetaDataField","1");
    }
    MetaFieldUtils.updateMetaDataFromBinder(m_ws, binder, m_cxt);
  }


  /**
   * For 11.1.1.8 Upgrades, backup user Favorites by renaming
   * user folders named Favorites that are not the user's Favorites folder.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void backupFavoriteFolders()
    throws DataException, ServiceException
  {
    // Guarded by its own 11.1.1.8.0 ComponentUpdate state, separate from the 12.1.2.0.0 one, so it
    // runs once and is marked "1" afterward.
    if (!(m_cxt instanceof IdcExtendedLoader)) {
      return;
    }

    IdcExtendedLoader loader = (IdcExtendedLoader) m_cxt;
    String updateState = loader.getDBConfigValue("ComponentUpdate",
        "FrameworkFolders", "11.1.1.8.0");
    if (updateState != null)
    {
      return;
    }

    // get all existing Favorites folder
    DataBinder queryBinder = new DataBinder();
    queryBinder.putLocal("fFolderName", "Favorites");
    // The binder reused for the rename queries still holds fFolderName="Favorites" from this
    // query, but it is overwritten for each renamed row.
    ResultSet rset = m_ws.createResultSet("QfldFolderByName", queryBinder);

    // copy the result set so that the rename queries do not
    // disturb the current record
    DataResultSet drset = new DataResultSet();
    // Copying into a DataResultSet detaches the rows from the live query, so the UfldFolderName
    // updates inside the loop cannot move or invalidate the rows being walked.
    drset.copy(rset);    

    drset.first();
    while (drset.isRowPresent())
    {
      String folderGUID = ResultSetUtils.getValue(drset, "fFolderGUID");
      String folderName = ResultSetUtils.getValue(drset, "fFolderName");
      String parentGUID = ResultSetUtils.getValue(drset, "fParentGUID");
      // Only folders directly under a user folder whose GUID does not end in FAVORITES are
      // renamed. For example, a "Favorites" folder under FLD_USER:… with some other GUID becomes
      // "Favorites[2]", while the user's real favorites folder is left alone.
      if (parentGUID.startsWith("FLD_USER:") &&
              !folderGUID.endsWith("FAVORITES"))
      {
        folderName = folderName + "[2]";
  
        queryBinder.putLocal("fFolderGUID", folderGUID);
        queryBinder.putLocal("fFolderName", folderName);
        m_ws.execute("UfldFolderName", queryBinder);
      }
      
      drset.next();
    }

    // use db config variable to make sure that the following update steps are
    // called only once.
    loader.setDBConfigValue("ComponentUpdate",
        "FrameworkFolders", "11.1.1.8.0", "1");
  }




}
