/*
 * Maintains folder-related database tables. It syncs columns between tables, runs batched UPDATE
 * and IN queries, and seeds default folders from dynamic data tables, including per-user personal
 * folders. It also writes FldHistory rows and adjusts child-count columns. The history methods all
 * funnel into one recordHistory overload: the string overloads load rows by GUID, and the
 * result-set overloads turn each row into a FolderItem whose parent is the history target. The
 * personal-folder path runs in a fixed order: the caller caches "userData" on the context before
 * insertFoldersUsingDynamicData, which reads it back for every row.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FoldersSqlUtils
{
  /**
   * Trace section name shared by every trace, info, warning and error message this class writes.
   */
  private static final String FOLDERS_TRACE = "frameworkfolders";

  public FoldersSqlUtils()
  {
  }

  /**
   * Synchronizes columns of one table to another. Any columns that exist in
   * columnMap.fromTable that don't exist in columnMap.toTable will be created.
   * Newly created columns have same data types and length. Existing string
   * columns are resized when the source column is longer or differs in
   * fixed length.
   *
   * @param fromTable table to take column info from
   * @param toTable   table to sync column info to
   * @param columnMap columns in fromTable paired with corresponding column in
   *                  toTable
   * @param ws        workspace used to retrieve fromTable and toTable column
   *                  arrays
   */
  public static void syncTable(String fromTable, String toTable, Map columnMap, Workspace ws)
    throws DataException
  {
    // Collects column definitions for new and resized columns, then applies them all in one
    // alterTable call, so the destination table is altered at most once per sync.
    Report.trace(FOLDERS_TRACE, "Syncing columns from table '" + fromTable + "' to table '" + toTable + "'.", null);
    FieldInfo[] fromColumns = ws.getColumnList(fromTable);
    FieldInfo[] toColumns = ws.getColumnList(toTable);
    ArrayList fields = new ArrayList();

    // Keys are source column names and values are destination names, so a column can be copied
    // under a different name.
    Iterator it = columnMap.keySet().iterator();
    while (it.hasNext())
    {
      String fromColumn = (String)it.next();
      String toColumn = (String)columnMap.get(fromColumn);

      // find column in fromTable
      int fromIndex = 0;
      for (; fromIndex < fromColumns.length && !fromColumns[fromIndex].m_name.equals(fromColumn); fromIndex++) { }
      // A mapped source column missing from fromTable is reported as a warning and skipped, so the
      // remaining columns still sync.
      if (fromIndex == fromColumns.length)
      {
        String msg = LocaleUtils.encodeMessage("csFldUnableToSyncColumnColumnDoesNotExist", null, fromColumn, fromTable, toTable);
        msg = LocaleResources.localizeMessage(msg, LocaleResources.m_defaultContext);
        Report.warning(FOLDERS_TRACE, msg, null);
        continue;
      }

      // find column in toTable
      int toIndex = 0;
      for (; toIndex < toColumns.length && !toColumns[toIndex].m_name.equals(toColumn); toIndex++) { }
      // The new column copies the source definition (type, length, fixed-length flag) under the
      // destination name.
      if (toIndex == toColumns.length)
      {
        Report.trace(FOLDERS_TRACE, "Column '" + toColumn + "' does not exist.  Adding.", null);
        // create column
        FieldInfo fi = new FieldInfo();
        fi.copy(fromColumns[fromIndex]);
        fi.m_name = toColumn;
        fields.add(fi);
        continue;
      }

      FieldInfo fromFi = fromColumns[fromIndex];
      FieldInfo toFi = toColumns[toIndex];
      // type 6 is a string column
      if (fromFi.m_type == 6 && toFi.m_type == 6 &&
          (fromFi.m_isFixedLen != toFi.m_isFixedLen || fromFi.m_maxLen > toFi.m_maxLen))
      {
        Report.trace(FOLDERS_TRACE, "Column '" + toColumn + "' is smaller in the destination table. Attempting to resize it.", null);
        // resize
        FieldInfo fi = new FieldInfo();
        fi.copy(fromFi);
        fi.m_name = toColumn;
        fields.add(fi);
      }
    }

    // If nothing needs adding or resizing, the table is not touched; the existing primary keys are
    // passed along so the alter keeps them.
    if (fields.size() > 0)
    {
      String[] primaryKeys = ws.getPrimaryKeys(toTable);
      FieldInfo[] cols = new FieldInfo[fields.size()];
      fields.toArray(cols);
      ws.alterTable(toTable, cols, null, primaryKeys);
    }
  }

  /**
   * Executes a set of UPDATE queries in batches with the same set and where
   * clause for the given item identifiers. Identifiers are sent 25 per query.
   *
   * Example:
   *   String tableName = "TblName";
   *   String setClause = "ColA = 'updated', ColB = 'updated too'";
   *   String whereClause = "ColC = 'fixedjust'";
   *   String whereColumn = "ColD";
   *   Collection:
   *     1.  "88290361-660d-4114-bb0c-71bc64102bfd"
   *     2.  "55026d66-5edd-46dc-870e-a36124041299"
   *   SQL execution:
   *     UPDATE TblName
   *     SET ColA = 'updated', ColB = 'updated too'
   *     WHERE (ColC = 'fixedjust') AND ColD IN (
   *         '88290361-660d-4114-bb0c-71bc64102bfd', '55026d66-5edd-46dc-870e-a36124041299')
   *
   * @param tableName Table to perform updates on.
   * @param setClause Clause joined by SET and contains the columns to set.
   * @param whereClause Optional clause used to specify conditions.
   * @param whereColumn Column where the values are compared to determine if a
   *   row is updated.
   * @param itemIdentifiers Identifiers mapped to whereColumn values.
   * @param ws Workspace used to execute queries.
   */
  public static void batchUpdateRows(String tableName, String setClause, String whereClause,
      String whereColumn, Collection<String> itemIdentifiers, Workspace ws) throws DataException
  {
    // Builds the fixed prefix ending in "IN ". The batching helper appends each parenthesized
    // identifier list, so one statement runs per batch of up to 25 identifiers.
    IdcStringBuilder sqlBuf = new IdcStringBuilder();
    sqlBuf.append("UPDATE ");
    sqlBuf.append(tableName);
    sqlBuf.append(" SET ");
    sqlBuf.append(setClause);
    sqlBuf.append(" WHERE ");
    // The caller's condition is wrapped in parentheses so an OR inside it cannot escape the AND
    // with the IN list.
    if (whereClause != null && whereClause.length() > 0)
    {
      sqlBuf.append('(');
      sqlBuf.append(whereClause);
      sqlBuf.append(')');
      sqlBuf.append(" AND ");
    }
    sqlBuf.append(whereColumn);
    sqlBuf.append(" IN ");
    batchExecuteQueriesForItemsInCollection(sqlBuf.toString(), itemIdentifiers, ws);
  }

  /**
   * Utility method to batch SQL queries to execute on a set of item
   * identifiers. Identifiers are sent 25 at a time.
   *
   * @param preSql the sql to execute before the item identifiers values.
   *               must contain "IN " at the end.
   * @param itemIdentifiers collection of identifiers to process. Each value
   *                        is wrapped in single quotes; it is up to the
   *                        calling method to escape the values.
   * @param ws workspace used to execute sql
   */
  public static void batchExecuteQueriesForItemsInCollection(String preSql, Collection<String> itemIdentifiers, Workspace ws) throws DataException
  {
    // counter holds how many identifiers are in the pending batch. The batch is flushed when a
    // 26th identifier arrives, before that identifier is appended. For example, 60 identifiers run
    // as three statements of 25, 25 and 10. An empty collection runs no statement.
    int counter = 0;
    IdcStringBuilder midSql = new IdcStringBuilder();
    for (String identifier : itemIdentifiers)
    {
      if (counter == 25)
      {
        // The builder is reused after this flush, so it is reset rather than released.
        String sql = preSql + "(" + midSql.toStringNoRelease() + ')';
        ws.executeSQL(sql);
        midSql.setLength(0);
        counter = 0;
      }
      if (counter > 0)
      {
        midSql.append(", ");
      }
      midSql.append('\'');
      midSql.append(identifier);
      midSql.append('\'');
      counter++;
    }
    // do the final 25 or less
    if (counter > 0)
    {
      // Flushes the remainder; this condition also skips the trailing statement when the count was
      // an exact multiple of 25 with nothing after it.
      String sql = preSql + "(" + midSql.toString() + ')';
      ws.executeSQL(sql);
    }
  }

  /**
   * Returns a result set with the same columns as the table and no rows, built from the
   * workspace's column metadata.
   */
  public static DataResultSet createEmptyResultSetFromTable(String tableName,
                                                            Workspace workspace)
      throws DataException
  {
    FieldInfo[] fis = workspace.getColumnList(tableName);
    List flist = new ArrayList();
    for (FieldInfo fi : fis)
    {
      flist.add(fi);
    }
    DataResultSet drset = new DataResultSet();
    drset.mergeFieldsWithFlags(flist, 0);
    return drset;
  }

  /**
   * Without a service there is no user, so nothing is inserted.
   */
  public static void insertUserPersonalFolders(Workspace ws, DataBinder sourceBinder,
      Service service) throws DataException, ServiceException
  {
      if (service == null)
      {
          return;
      }
      UserData userData = service.getUserData();
      insertUserPersonalFolders(ws, userData, sourceBinder, service);
  }

  public static void insertUserPersonalFolders(Workspace ws, UserData userData,
      DataBinder sourceBinder, ExecutionContext cxt) throws DataException, ServiceException
  {
    // binder is fresh and collects the column values of each folder row. The isTempPageMerger flag
    // is set on it so insertFoldersUsingDynamicData releases a merger created here, but not one
    // borrowed from the service.
    DataBinder binder = new DataBinder();

    // Reuse the Service's PageMerger (if any) so variables can be substituted below;
    // otherwise create a temporary one.
    PageMerger pageMerger = null;
    if (cxt instanceof Service)
    {
      pageMerger = ((Service)cxt).getPageMerger();
    }
    if (pageMerger == null) {
      pageMerger = new PageMerger(binder, cxt);
      binder.putLocal("isTempPageMerger", "1");
    }

    // Update folder binder used in filters with user-specified data
    DataBinder pageMergerBinder = pageMerger.getDataBinder();
    // Puts the user name where scripts evaluated by the merger and the insertUserPersonalFolders
    // filter can read it.
    pageMergerBinder.putLocal("dUser", userData.m_name);

    // Update user data used in filters with user-specific data
    cxt.setCachedObject("userData", userData);
    cxt.setCachedObject("sourceBinder", sourceBinder);
    PluginFilters.filter("insertUserPersonalFolders", ws, pageMergerBinder, cxt);

    // Generate a folder name that should always be unique. If a folder already exists
    // with that same name, generate a folder with this fallback name instead of the normal name.
    binder.putLocal("fallbackFolderName", "<$fFolderName$>_" + userData.m_name);

    insertFoldersUsingDynamicData("UserPersonalFolders.DefaultValues", binder, ws, pageMerger, cxt);
  }

  /**
   * Inserts the folders listed in a dynamic data table that don't exist yet.
   * Trash folders are skipped for sysadmin. For personal folders, the security
   * group of existing folders is updated when it differs.
   * @param dynamicDataTable the table to insert data from
   * @param binder the binder used to build the folder rows
   * @param ws the workspace to use
   * @param pageMerger the merger used to evaluate the values, may be null
   * @param cxt the execution context holding the cached user data
   * @throws DataException
   * @throws ServiceException
   */
  public static void insertFoldersUsingDynamicData(String dynamicDataTable, DataBinder binder,
      Workspace ws, PageMerger pageMerger, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    // Each row of the shared table gives a comma-style "Columns" list and a matching "Values"
    // list. The values are evaluated as script and placed into binder, then the folder is inserted
    // when its GUID is not already stored.
    Report.trace(FOLDERS_TRACE, "Checking to insert folders from table" + dynamicDataTable, null);
    // Only the personal-folder table forces the user's security group on new folders and corrects
    // it on existing ones.
    boolean isUserPersonalFolders = dynamicDataTable.equals("UserPersonalFolders.DefaultValues");
    // Resolved lazily on the first row that is not skipped, then reused for all later rows of this
    // call.
    String userSecurityGroup = null;
    DataResultSet drset = SharedObjects.getTable(dynamicDataTable);
    drset.first();

    while(drset.isRowPresent())
    {
      String columns = ResultSetUtils.getValue(drset, "Columns");
      String values = ResultSetUtils.getValue(drset, "Values");
      try
      {
        if (pageMerger != null)
        {
          values = pageMerger.evaluateScript(values);
        }
      }
      catch (Exception e)
      {
        String warningMsg = LocaleUtils.encodeMessage(
            "csFldFailedEvaluationPersonalFolder", null);
        Report.warning(FOLDERS_TRACE, warningMsg, e);
      }
      List columnList = StringUtils.makeListFromSequenceSimple(columns);
      List valuesList = StringUtils.makeListFromSequenceSimple(values);

      // Each row must supply at least as many values as columns. Extra values are ignored. binder
      // is shared across rows, so a field set by an earlier row stays set unless a later row
      // overwrites it.
      for (int colNo = 0; colNo < columnList.size(); ++colNo)
      {
        String column = (String)columnList.get(colNo);
        String value = (String)valuesList.get(colNo);
        binder.putLocal(column, value);
      }
      UserData userData = (UserData)cxt.getCachedObject("userData");
      String user = userData.m_name;
      String fFolderGUID = binder.getLocal("fFolderGUID");
      // fFolderGUID must be present in every row. Trash folders are never created for the sysadmin
      // user, case-insensitively.
      if (user.equalsIgnoreCase("sysadmin") && fFolderGUID.startsWith("FLD_TRASH:"))
      {
        Report.info(FOLDERS_TRACE, "Skipping creation of [" +
            binder.getLocal("fFolderName") +"] folder.", null);
      }
      else
      {
        if (userSecurityGroup == null && isUserPersonalFolders)
        {
          userSecurityGroup = SharedObjects.getEnvironmentValue("DefaultUserFoldersSecurityGroup");
          // An empty or blank setting counts as unset. The group is then derived from the user's
          // data, which a throwaway service loads through its security implementor.
          if (null == userSecurityGroup || userSecurityGroup.trim().isEmpty())
          {
            Service dummyService = FoldersServiceUtils.createDummyService(null, ws);
            dummyService.setUserData(userData);

            dummyService.getSecurityImplementor().loadUserData(user,
                dummyService, binder);

            userSecurityGroup = FoldersSecurityUtils.determinePersonalFolderSecurityGroup(dummyService.getUserData());
          }
        }

        // No row for this GUID means the folder is new. Otherwise the existing row is only checked
        // for a stale security group.
        ResultSet rset = ws.createResultSet("QfldFolderById", binder);
        if(rset.first() == false)
        {
          // A clash means another folder already uses this folder's name under the same lookup, so
          // the evaluated fallback name replaces fFolderName.
          ResultSet existRset = ws.createResultSet("QfldChildFolderByName", binder);
          if(existRset.first())
          {
            // A folder with the same name exists; without a fallback name
            // the folder is not created.
            String fallbackName = binder.getLocal("fallbackFolderName");
            if (fallbackName == null)
            {
              Report.trace(FOLDERS_TRACE, "Skipping creation of folder " +
                  binder.getLocal("fFolderGUID") + "[" + binder.getLocal("fFolderName") +
                  "] as folder with same name already exists.", null);
              // Ends the whole method, so rows after this one in the table are not processed.
              return;
            }
            if (pageMerger != null)
            {
              // The fallback names this row's folder, so it is evaluated on the row's binder.
              DataBinder mergerBinder = pageMerger.getDataBinder();
              pageMerger.setActiveBinder(binder);
              try
              {
                fallbackName = pageMerger.evaluateScript(fallbackName);
              }
              catch (Exception e)
              {
                String warningMsg = LocaleUtils.encodeMessage(
                    "csFldFailedEvaluationPersonalFolder", null);
                Report.warning(FOLDERS_TRACE, warningMsg, e);
              }
              finally
              {
                pageMerger.setActiveBinder(mergerBinder);
              }
            }
            binder.putLocal("fFolderName", fallbackName);
          }

          Report.trace(FOLDERS_TRACE, "Inserting folder " + binder.getLocal("fFolderGUID") + "[" +
              binder.getLocal("fFolderName") + "] from " + dynamicDataTable, null);
          // Creation and last-modified dates get the same ODBC-formatted timestamp.
          Date date = new Date();
          String strDate = LocaleUtils.formatODBC(date);
          binder.putLocal("fCreateDate", strDate);
          binder.putLocal("fLastModifiedDate", strDate);

          if (isUserPersonalFolders)
          {
              binder.putLocal("fSecurityGroup", userSecurityGroup);
          }
          // Only default the value if fSecurityGroup isn't set
          else if (binder.getLocal("fSecurityGroup") == null)
          {
              binder.putLocal("fSecurityGroup","Public");
          }

          ws.execute("IfldFolder", binder);
          try
          {
            PluginFilters.filter("extraAfterLibraryCreation", ws, binder, cxt);
          }
          catch (ServiceException e)
          {
            Report.error(FOLDERS_TRACE, e, "csFldCloudFilterError", new Object[0]);
          }
        }
        else 
        {
	  String curSecurityGrp = rset.getStringValueByName("fSecurityGroup");
	  if (isUserPersonalFolders)
	  {
	     // Existing personal folders whose group differs, ignoring case, are updated to the user's
	     // current group.
	     if (!curSecurityGrp.equalsIgnoreCase(userSecurityGroup))
	     {
	        // the folder keeps its own values: only its group and its modification date change (in a
	        // binder of its own, so the row's values don't stay set for the next rows)
	        DataBinder update = new DataBinder();
	        DataBinder.mergeHashTables(update.getLocalData(), binder.getLocalData());
	        DataBinder.mergeHashTables(update.getLocalData(), ResultSetUtils.getCurrentRowProps(rset));
	        update.putLocal("fLastModifiedDate", LocaleUtils.formatODBC(new Date()));
	        update.putLocal("fSecurityGroup", userSecurityGroup);
                ws.execute("UfldFolder", update);
	     }
	  }
        }
     
      }
      drset.next();
    }

    // Releases only a merger that insertUserPersonalFolders created itself, marked by the
    // isTempPageMerger flag in binder.
    if (pageMerger != null && DataBinderUtils.getBoolean(binder, "isTempPageMerger", false))
    {
      pageMerger.releaseAllTemporary();
    }
  }


  /**
   *  For each Folder GUID passed in, insert a FldHistory record for them
   *
   * @param framework FrameworkFolders object
   * @param folderGUIDs  list of Folders GUID, separated by ","
   * @param action the action that just happened
   */
  static public void recordFoldersHistory(BaseFolders framework,
                                          String folderGUIDs, String action)
    throws DataException, ServiceException {
    Report.trace(FOLDERS_TRACE, "Record Folders History Start - " + folderGUIDs, null);

    // Loads the folders for a list of GUIDs in one query. The rows are copied into a DataResultSet
    // that the overload below walks with first/next.
    Workspace workspace = framework.m_ws;

    DataBinder binder = new DataBinder();
    binder.putLocal("fFolderGUIDs", folderGUIDs);

    ResultSet foldersRset = workspace.createResultSet("QfldFoldersByIds", binder);

    DataResultSet foldersDataRset = new DataResultSet();
    foldersDataRset.copy(foldersRset);
    recordFoldersHistory(framework, foldersDataRset, action);

    Report.trace(FOLDERS_TRACE, "Record Files History End - " + folderGUIDs, null);
  }

  static public void recordFoldersHistory(BaseFolders framework,
                                          DataResultSet foldersDataRset,
                                          String action)

      throws DataException, ServiceException
    {
    // Each row becomes a folder item marked as existing. Its first parent is passed as the target,
    // and current values are used rather than backup values.
    FolderItem item;
    foldersDataRset.first();
    while (foldersDataRset.isRowPresent()) {
      item = FolderItemFactoryUtils.constructFolderItemFromFolderInfo(framework,
      foldersDataRset);
      item.m_doesExist = true;
      recordHistory(framework, item, item.getParent(0), action, false);
      foldersDataRset.next();
    }
  }

  /**
   * For each file GUID passed in, insert a FldHistory record for them.
   *
   * @param framework FrameworkFolders object
   * @param fileGUIDs  list of files GUID, separated by ","
   * @param action the action that just happened
   * @param size the size increment recorded for each file
   */
  static public void recordFilesHistory(BaseFolders framework, String fileGUIDs, String action, long size)
      throws DataException, ServiceException {
    // Loads the files for a list of GUIDs in one query and copies the rows so the overload below
    // can iterate them.
    Report.trace(FOLDERS_TRACE, "Record Files History Start - " + fileGUIDs, null);

    Workspace workspace = framework.m_ws;

    DataBinder binder = new DataBinder();
    binder.putLocal("fFileGUIDs", fileGUIDs);

    ResultSet filesRset = workspace.createResultSet("QfldFilesByIds", binder);

    DataResultSet filesDataRset = new DataResultSet();
    filesDataRset.copy(filesRset);
    recordFilesHistory(framework, filesDataRset, action, size);

    Report.trace(FOLDERS_TRACE, "Record Files History End - " + fileGUIDs, null);
  }


  static public void recordFilesHistory(BaseFolders framework, DataResultSet filesDataRset, String action, long sizeIncrement)
      throws DataException, ServiceException {
    // The same size increment is recorded on every file row before each history row is written
    // with current, non-backup values.
    FolderItem item;
    filesDataRset.first();
    while (filesDataRset.isRowPresent())
    {
        item = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, filesDataRset);
        item.m_doesExist = true;  // items loaded from the database exist
        item.setSizeIncrement(sizeIncrement);
        recordHistory(framework, item, item.getParent(0), action, false);
        filesDataRset.next();
    }
  }

  /**
   * recording history without explicit target folder
   */
  static public void recordHistory(BaseFolders framework, FolderItem item, String action)
      throws DataException, ServiceException {
    // A null target records an empty fTargetParentGUID.
    recordHistory(framework, item, (FolderItem) null, action);
  }

  /**
   * @param framework
   * @param item
   * @param target
   * @param action
   * @throws DataException
   * @throws ServiceException
   */
  static public void recordHistory(BaseFolders framework,
                                   FolderItem item,
                                   FolderItem target,
                                   String action)
      throws DataException, ServiceException
  {
    // Uses backup values for source parent, name and path, which suits actions where the item's
    // current fields may have already changed.
    recordHistory(framework, item, target, action, true);
  }

  /**
   * @param framework
   * @param item
   * @param target
   * @param action
   * @param doUseBackupData true if values from backupProperties should be used e.g. in delete action
   * @throws DataException
   * @throws ServiceException
   */
  static public void recordHistory(BaseFolders framework,
                                   FolderItem item,
                                   FolderItem target,
                                   String action,
                                   boolean doUseBackupData)
    throws DataException, ServiceException {

    // Writes one IfldHistory row, then keeps the last-trash history rows in step for trash and
    // restore actions.
    DataBinder binder = new DataBinder();
    Service service = framework.m_service;
    Workspace workspace = framework.m_ws;

    Date date = new Date();
    String currentDate = LocaleUtils.formatODBC(date);

    // default source and extra info properties
    String userName = service.getUserData().m_name;
    String extraInfo = null;

    // attempt to get source and extra info properties using the fldPreRecordHistory filter
    if (PluginFilters.filter("fldPreRecordHistory", workspace, framework.m_binder, service) != 0)
    {

      if (service.getCachedObject("FrameworkFoldersHistory.dUser") instanceof String)
      {
        userName = (String)service.getCachedObject("FrameworkFoldersHistory.dUser");
      }

      if (service.getCachedObject("FrameworkFoldersHistory.fExtraInfo") instanceof String)
      {
        extraInfo = (String)service.getCachedObject("FrameworkFoldersHistory.fExtraInfo");
      }
    }

    binder.putLocal("dActionDate", currentDate);
    binder.putLocal("dAction", action);
    binder.putLocal("dUser", userName);
    binder.putLocal("fTargetParentGUID",
        (target == null) ? "" : target.m_id);

    // quote extraInfo for use in SQL
    binder.putLocal("fExtraInfo", (extraInfo == null) ? "''" :
      "'" + StringUtils.createQuotableString(extraInfo)  + "'");

    if (null != item)
    {
      // Missing or empty item fields are stored as the text "null".
      if (item.m_id != null && item.m_id.length() > 0)
      {
        binder.putLocal("fItemGUID", item.m_id);
      }
      else
      {
        binder.putLocal("fItemGUID", "null");
      }
      // With doUseBackupData the source parent comes from the item's backup properties; otherwise
      // it comes from its current parent id.
      String sourceParentGUID = doUseBackupData ?
          item.getBackupFieldValue("fParentGUID") :
          item.m_parentId;
      if (sourceParentGUID != null && sourceParentGUID.length() > 0)
      {
        binder.putLocal("fSourceParentGUID", sourceParentGUID);
      }
      else
      {
        binder.putLocal("fSourceParentGUID", "null");
      }
      binder.putLocal("fItemName", doUseBackupData ?
          item.getBackupFieldValue("fDisplayName") :
          item.m_displayName);

      item.m_doesExist = true;
      binder.putLocal("fItemPath", doUseBackupData ? item.getBackupFieldValue("path") :
                                                             item.getPath());
      binder.putLocal("fItemType", item.getType());
      String subType = item.getSubType();
      binder.putLocal("fItemSubType", (subType == null) ? "" : subType);
      String sizeIncrement = Long.toString(item.getSizeIncrement());
      binder.putLocal("fSizeIncrement", sizeIncrement);
    }
    else
    {
      binder.putLocal("fItemGUID", "null");
      binder.putLocal("fSourceParentGUID", "null");
      binder.putLocal("fItemName", "null");
      binder.putLocal("fItemPath", "null");
      binder.putLocal("fItemType", "null");
      binder.putLocal("fItemSubType", "null");
      binder.putLocal("fSizeIncrement", "null");
    }

    workspace.execute("IfldHistory", binder);

    // maintain the last trash history records for trash and restore actions

    // (1) during moveRevisionToTrash, record the last trash history when this is the only trashed revision
    if ("moveRevisionToTrash".equals(action))
    {
      // The trashed-revision count is queried with the item itself as the parameter source. An
      // unparsable value counts as 0. A count of exactly 1 means this revision is the first one
      // trashed, so the last-trash row is inserted once; a count of 2 inserts nothing.
      ResultSet trashedRevisionsCountRset = workspace.createResultSet("QTrashedRevisionsCount", item);
      int trashedRevisionsCount = NumberUtils.parseInteger(trashedRevisionsCountRset.getStringValue(0), 0);

      if (trashedRevisionsCount == 1)
      {
        workspace.execute("IfldLastTrashHistory", binder);
      }
    }

    // (1.1) during restoreRevision, remove the last trash history when there are no trash revisions left
    if ("restoreRevision".equals(action))
    {
      ResultSet trashedRevisionsCountRset = workspace.createResultSet("QTrashedRevisionsCount", item);
      int trashedRevisionsCount = NumberUtils.parseInteger(trashedRevisionsCountRset.getStringValue(0), 0);
      if (trashedRevisionsCount < 1)
      {
        workspace.execute("DfldLastTrashHistoryById", binder);
      }
    }

    // (2) when an item is moved into trash, record the last trash history if there is none yet
    if ("moveToTrash".equals(action) || "delete".equals(action))
    {
      ResultSet previousFileHistory = workspace.createResultSet("QfldLastTrashHistoryById", binder);
      if (previousFileHistory.isEmpty())
      {
        workspace.execute("IfldLastTrashHistory", binder);
      }
    }

    // (3) during restore, remove the last trash history; for files only when
    //     there are no trash revisions
    if ("restore".equals(action))
    {
      // type 2 is a file
      if (item.m_type == 2)
      {
        ResultSet trashedRevisionsCountRset = workspace.createResultSet("QTrashedRevisionsCount", item);
        int trashedRevisionsCount = NumberUtils.parseInteger(trashedRevisionsCountRset.getStringValue(0), 0);
        if (trashedRevisionsCount < 1)
        {
          workspace.execute("DfldLastTrashHistoryById", binder);
        }
      }
      else
      {
        workspace.execute("DfldLastTrashHistoryById", binder);
      }
    }
}

  static public void recordChildCountsChange(BaseFolders framework, FolderItem item)
      throws DataException {
    // Leaf items carry no child counts, so nothing is written for them.
    if (!item.m_isLeaf)
    {
      recordChildCountsChange(framework,
                              item.m_id,
                              item.m_childFoldersCountChange,
                              item.m_childFilesCountChange);              
    }
  }

  static public void recordChildCountsChange(BaseFolders framework,
                                             String fFolderGUID,
                                             int childFoldersCountChange,
                                             int childFilesCountChange)
      throws DataException {

    // Passes signed deltas as strings to UfldChildCountsChange. For example, -1 and 0 records one
    // fewer child folder and no change to child files.
    Workspace workspace = framework.m_ws;

    DataBinder binder = new DataBinder();
    binder.putLocal("fFolderGUID", fFolderGUID);
    binder.putLocal("fChildFoldersCountChange", Integer.toString(childFoldersCountChange));
    binder.putLocal("fChildFilesCountChange", Integer.toString(childFilesCountChange));

    workspace.execute("UfldChildCountsChange", binder);
  }

  static public void recordChildFoldersCountsDecrement(BaseFolders framework,
                                                       DataResultSet childFolders)
      throws DataException {
    // Issues one update per row, so a parent that appears on three rows is decremented three times
    // by separate statements.
    int parentGUIDIndex = childFolders.getFieldInfoIndex("fParentGUID");

    childFolders.first();
    while(childFolders.isRowPresent()) {
      String fParentGUID = childFolders.getStringValue(parentGUIDIndex);
      recordChildCountsChange(framework, fParentGUID, -1, 0);
      childFolders.next();
    }
  }

  static public void recordChildFilesCountsDecrement(BaseFolders framework,
                                                       DataResultSet childFiles)
      throws DataException {
    // Decrements the child-file count of each row's parent by one, one update per row.
    int parentGUIDIndex = childFiles.getFieldInfoIndex("fParentGUID");

    childFiles.first();
    while(childFiles.isRowPresent()) {
      String fParentGUID = childFiles.getStringValue(parentGUIDIndex);
      recordChildCountsChange(framework, fParentGUID, 0, -1);
      childFiles.next();
    }
  }

  static public void recordChildFoldersCountsIncrement(BaseFolders framework,
                                                       DataResultSet childFolders)
      throws DataException {
    // Increments the child-folder count of each row's parent by one, one update per row.
    int parentGUIDIndex = childFolders.getFieldInfoIndex("fParentGUID");

    childFolders.first();
    while(childFolders.isRowPresent()) {
      String fParentGUID = childFolders.getStringValue(parentGUIDIndex);
      recordChildCountsChange(framework, fParentGUID, 1, 0);
      childFolders.next();
    }
  }

  static public void recordChildFilesCountsIncrement(BaseFolders framework,
                                                     DataResultSet childFiles)
      throws DataException {
    // Increments the child-file count of each row's parent by one, one update per row.
    int parentGUIDIndex = childFiles.getFieldInfoIndex("fParentGUID");

    childFiles.first();
    while(childFiles.isRowPresent()) {
      String fParentGUID = childFiles.getStringValue(parentGUIDIndex);
      recordChildCountsChange(framework, fParentGUID, 0, 1);
      childFiles.next();
    }
  }

  /**
   * Retrieve build version information when system is instructed to list all
   * components with version information.
   */
  public static Object idcVersionInfo(Object arg)
  {
      // Returns a fixed key=value list for the component version listing.
      return "releaseInfo=dev,releaseRevision=$Rev: 173020 $";
  }

}
