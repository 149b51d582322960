/*
 * Implements service actions and helpers for a folders service handler. The two capability-testing
 * actions build a TestResults table whose columns are dType, dID and then one per requested
 * capability, with one row per tested item. Both actions pass each item through
 * testItemCapabilities, which loads document or folder data, runs a pre-test filter and records
 * one result per capability. fldInternalTestCapabilities draws its items from result sets already
 * in the binder, capped by count limits and deduplicated, while testCapabilities takes an explicit
 * testedItems list. Other helpers query extra revision fields by SQL, reformat dates and decide
 * whether a check-in prompt is needed by briefly swapping in a fresh binder.
 */
package zendatra.folders;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FoldersServiceHandler extends ServiceHandler
{
  /**
   * Names the operations that can be tested; requested capability strings are turned into these
   * constants with valueOf, so they must match a constant name exactly, including case.
   */
  public enum Capability
  {
    CREATE_CHILD_FOLDER,
    CREATE_CHILD_DOCUMENT,
    FILE_DOCUMENT,
    UNFILE_DOCUMENT,
    UPDATE_METADATA,
    UPDATE_SECURITY_GROUP,
    UPDATE_ACCOUNT,
    UPDATE_ACCESS_CONTROL_LIST,
    UPDATE_AUTHOR,
    MOVE,
    COPY,
    DELETE,
    PROPAGATE_METADATA,
    CHECK_OUT,
    CANCEL_CHECK_OUT,
    CHECK_IN,
    DELETE_REVISION,
    RESTORE_REVISION,
    LATEST_REVISION,
    FOLLOW,
    UNFOLLOW,
    APPROVE,
    SIGN_AND_APPROVE,
    REJECT,
    CREATE_DOCS_SHARE,
    REMOVE_DOCS_SHARE
  }

  /**
   * Builds one SELECT over Revisions, DocMeta, Documents and RevClasses for the content's dDocName
   * and returns the values in the same order as extraInfoFields. It returns null when the list is
   * empty or no row matches. Each name is looked up in lower case among the mapped fields, whose
   * entry holds a column expression at index 0 and an optional date format at index 1; any other
   * name is used as given once isColumnName accepts it.
   */
  Vector getExtraInfoFieldValues(ArrayList<String> extraInfoFields, FolderItem content) throws DataException, ServiceException
  {
    if(extraInfoFields.size()==0)
    {
      return null;
    }
    Map<String, Object[]> mappedFields = getMappedExtraInfoFields();
    String dDocName = content.getFieldValue("dDocName");
    // Escape quotes so the name can be embedded in the SQL literal
    String quotedDocName = dDocName != null ? dDocName.replace("'", "''") : null;
    IdcStringBuilder selectClause = new IdcStringBuilder("SELECT ");
    for (String field : extraInfoFields)
    {
      String selectField;
      if (mappedFields.containsKey(field.toLowerCase()))
      {
        selectField = (String)mappedFields.get(field.toLowerCase())[0];
      }
      else
      {
        if (!isColumnName(field))
        {
          // An unmapped name that fails the identifier check stops the method before any SQL is
          // built, so only plain identifiers reach the select list.
          throw new ServiceException("Invalid field name '" + field + "'");
        }
        selectField = field;
      }
      selectClause.append(selectField).append(',');
    }
    // Drops the trailing comma, so "dDocTitle,xComments," becomes "dDocTitle,xComments"; the early
    // return on an empty list guarantees at least one comma is there.
    selectClause.truncate(selectClause.length() - 1);
    selectClause.append(" FROM Revisions,DocMeta,Documents,RevClasses ");
    IdcStringBuilder whereClause = new IdcStringBuilder("WHERE Revisions.dDocName='" + quotedDocName + "' AND " +
                                                        "Revisions.dID=DocMeta.dID AND " +
                                                        "Revisions.dID=Documents.dID AND " +
                                                        "RevClasses.dRevClassID=Revisions.dRevClassID ");
    //fldBrowsingMode config var determines if we show webFormat or prime file.
    String browsingMode = m_binder.getLocal("fldBrowsingMode");
    // When the request does not carry the mode, the configuration lookup is expected to place it
    // in the binder's local data, which is why the value is read again.
    if (browsingMode == null)
    {
      // Try to get it from config table
      FoldersServiceUtils.getFoldersConfigurationValue("fldBrowsingMode", m_binder, m_service);
      browsingMode = m_binder.getLocal("fldBrowsingMode");
    }
    // A missing mode counts as contribution. Contribution reads the primary file of the rank-0
    // revision; any other mode reads the web-format file of the highest dID that is not deleted
    // and is in one of the listed release states.
    boolean isContribution = (browsingMode == null) || (browsingMode.equals("contribution"));
    if (isContribution)
    {
      whereClause.append("AND dRevRank=0 AND dIsPrimary=1");
    }
    else
    {
      /* If web browsing (not contribution) grab webFormat file */
      /* Try to find latest released or unreleased revision */
      whereClause.append("AND dIsWebFormat=1 " +
                         "AND Revisions.dID IN (SELECT MAX(dID) FROM Revisions WHERE dDocName='"+quotedDocName+
                         "' AND dStatus<>'DELETED' AND dReleaseState IN ('Y', 'U', 'I'))");
    }
    selectClause.append(whereClause);
    ResultSet infoRs = m_workspace.createResultSetSQL(selectClause.toString());
    if (infoRs.isEmpty() || !infoRs.first())
    {
      return null;
    }
    Vector extraInfoFieldValues = new Vector();
    int i=0;
    for (String field : extraInfoFields)
    {
      // Reading by position works because the select list was appended in the same loop order as
      // extraInfoFields.
      String value = infoRs.getStringValue(i);
      if (mappedFields.containsKey(field) && (mappedFields.get(field)[1] != null))
      {
        // A mapped date column comes back as an ODBC timestamp string and is rewritten with that
        // field's format; an empty value stays empty.
        value = reformatDate(value, (SimpleDateFormat)mappedFields.get(field)[1]);
      }
      extraInfoFieldValues.add(value);
      ++i;
    }
    return extraInfoFieldValues;
  }

  /**
   * Accepts only letters, digits, '_', '.', '$' and '#'. For example "DocMeta.xTitle" passes,
   * while "x y" or "a;b" fails; null or empty input returns false.
   */
  private static boolean isColumnName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$' && c != '#')
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Null or empty input returns "" without parsing; anything else is parsed as an ODBC timestamp,
   * shifted by getGMTDate and formatted.
   */
  String reformatDate(String date, SimpleDateFormat df) throws ServiceException
  {
    if((date == null) || (date.length() == 0))
    {
      return "";
    }
    return df.format(getGMTDate(LocaleUtils.parseODBC(date)));
  }

  /**
   * Subtracts the local zone and DST offset: in a UTC+2 zone without DST, offset is -7,200,000 ms,
   * so 12:00 becomes 10:00. The offset is taken for the current moment rather than for the given
   * date, so a date on the other side of a DST change still shifts by today's offset.
   */
  static Date getGMTDate(Date date)
  {
    GregorianCalendar cal = new GregorianCalendar();
    // Check local time zone.
    int offset = -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
    return new Date(date.getTime() + offset);
  }

  /**
   * Lets baseFolders resolve its current location, then returns the current item only when its
   * m_type is 1; otherwise, including when there is no current item, it returns null.
   */
  FolderItem getFolderItemByPath(BaseFolders baseFolders) throws DataException, ServiceException
  {
    baseFolders.calculateCurrentLocationInformation();
    if(baseFolders.m_currentItem!=null && baseFolders.m_currentItem.m_type==1)
    {
      return baseFolders.m_currentItem;
    }
    else
    {
      return null;
    }
  }

  /**
   * This function creates an artificial m_binder and loads the document
   * profile for the given folder. If any required fields are missing
   * values, then return true.
   */
  protected boolean isPromptDialogNeeded(BaseFolders baseFolders,
                                         FolderItem folder, String colDpTrigger) throws ServiceException,DataException
  {
    // Restore the state of the binders before we leave this method
    DataBinder saveBinder = m_binder;
    DataBinder saveServiceBinder = m_service.getBinder();

    // These check-in flags go onto the service's own binder, which is put back at the end, so they
    // stay there after the method returns.
    saveServiceBinder.putLocal("dpAction", "CheckinNew");
    saveServiceBinder.putLocal("isCheckin", "1");
    saveServiceBinder.putLocal("isNew", "1");
    saveServiceBinder.putLocal("dpEvent", "OnRequest");
    // Create a new DataBinder and set it as the DataBinder for the service
    m_binder = new DataBinder();
    m_service.setBinder(m_binder);
    m_binder.putLocal("nearestAncestorFolder", folder.m_id);
    m_binder.putLocal("dpTriggerValue", colDpTrigger);

    Report.trace("foldersdisprompt", "DocumentProfile trigger value ='"
      + colDpTrigger + "'", null);
    Report.trace("foldersdisprompt", "nearestAncestorFolder ='" + folder.m_id
      + "', " + folder.m_path, null);

    DataBinder db = (DataBinder)m_service.getCachedObject("DataBinder");

    // Loading the profile may overwrite the cached binder's local data, so keep a copy
    Properties saveProps = (Properties)db.getLocalData().clone();

    DocProfileManager.loadDocumentProfile(m_binder, m_service, false);

    // restore the cached binder's local data
    db.setLocalData(saveProps);
    // Puts the binder with its restored local data back into the cache.
    m_service.setCachedObject("DataBinder", db);

    // add in the top level folder Metadata
    FolderItemFactoryUtils.populateFolderMetadataDefaults(folder,0);

    //Add folder metadata defaults not already set
    Map<String, FieldInfo> defaults = BaseFolders.m_foldersMetaDefaultsFieldInfosMap;
    // Only fields the profile left unset take the folder's value, so profile values win; folder
    // values that are null are skipped.
    for (String fieldName : defaults.keySet())
    {
      if(!m_binder.getLocalData().containsKey(fieldName))
      {
        //Only folders supplied values
        String fieldValue = folder.get(fieldName);
        if (fieldValue!=null)
        {
          m_binder.putLocal(fieldName,folder.get(fieldName));
        }
      }
    }

    // Doc type and security group first get the framework defaults; setDefaultValue then copies
    // from baseFolders.m_binder only if a value is still missing or empty.
    baseFolders.setDefaultDocType("dDocType", m_binder);
    baseFolders.setDefaultSecurityGroup("dSecurityGroup", m_binder);
    setDefaultValue("dDocType", baseFolders.m_binder);
    setDefaultValue("dSecurityGroup", baseFolders.m_binder);

    //Prompt is needed when any required field lacks a value
    boolean promptNeeded = !allFieldsContainData(getRequiredFields());
    // Swapping both references back returns the caller to its original binder; the temporary
    // binder and the defaults written into it are discarded.
    m_binder = saveBinder;
    m_service.setBinder(saveServiceBinder);
    return promptNeeded;
  }

  /**
   * Replaces only a missing or empty value in m_binder; a non-empty value is kept.
   */
  protected void setDefaultValue(String fieldName, DataBinder defaultValueBinder)
  {
    String fieldValue = m_binder.getLocal(fieldName);
    if(fieldValue == null || fieldValue.length()==0)
    {
      m_binder.putLocal(fieldName, defaultValueBinder.getLocal(fieldName));
    }
  }

  /**
   * Checks every field without stopping at the first gap, so each one is traced; an empty list
   * yields true.
   */
  protected boolean allFieldsContainData(ArrayList requiredFields)
  {
    boolean recomendPromptNotBeDisplayed = true;
    for (Iterator i = requiredFields.iterator(); i.hasNext();)
    {
      String field = (String) i.next();
      String value = m_binder.getLocal(field);
      boolean isMissing = value == null || value.length() < 1;
      Report.trace("foldersdisprompt", "Required field '" + field
              + "' set to value '" + value + "' isMissing=" + isMissing, null);
      if (isMissing)
      {
        recomendPromptNotBeDisplayed = false;
      }
    }
    return recomendPromptNotBeDisplayed;
  }

  /**
   * Collects the names marked required in DocMetaDefinition, always adds dDocType and
   * dSecurityGroup, and adds any field whose "<name>:isRequired" local is "1". As a side effect,
   * an empty required field receives its default, so a field with a non-empty default counts as
   * filled later. Names can appear twice, which does no harm because allFieldsContainData only
   * checks values.
   */
  protected ArrayList getRequiredFields()
  {
    ArrayList requiredFields = new ArrayList();
    MetaFieldData metaSetOriginal = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    MetaFieldData mfd = (MetaFieldData) metaSetOriginal.shallowClone();
    if(mfd.first()){

      do
      {
        if(mfd.getIsRequired())
        {
          String name = mfd.getStringValue(mfd.m_nameIndex);
          requiredFields.add(name);
          if(m_binder.getLocal(name)==null || m_binder.getLocal(name).length()==0){
            m_binder.putLocal(name,mfd.getDefaultValue());
          }
        }
      }
      while (mfd.next());
    }
    requiredFields.add("dDocType");
    requiredFields.add("dSecurityGroup");
    for (Iterator i = m_binder.getLocalData().keySet().iterator(); i
            .hasNext();)
    {
      String datakey = (String) i.next();
      String field = getRequiredField(datakey);
      String requiredValue = field != null ? m_binder.getLocal(datakey) : null;
      if (requiredValue != null && requiredValue.equals("1"))
      {
        requiredFields.add(field);
      }
    }
    return requiredFields;
  }

  /**
   * Strips the suffix at the first colon: "xTitle:isRequired" gives "xTitle" and "a:b:isRequired"
   * gives "a". ":isRequired" gives null because the colon is at index 0, and keys without the
   * suffix also give null.
   */
  protected String getRequiredField(String datakey)
  {
    String field = null;
    if (datakey.endsWith(":isRequired"))
    {
      int endIndex = datakey.indexOf(':');
      if (endIndex > 0)
      {
        field = datakey.substring(0, endIndex);
      }
    }
    return field;
  }

  @IdcServiceAction
  public void fldInternalTestCapabilities() throws ServiceException, DataException
  {
    String capabilities = m_binder.getLocal("testedCapabilities");
    // With no capabilities requested, the action returns without adding a TestResults table.
    if (capabilities == null || capabilities.length() <= 0) 
    {
      return;
    }

    Report.trace("capabilitytesting", "Start testing capability '" + capabilities + "'", null);

    List<String> capabilitiesList = StringUtils.parseArray(capabilities, ',', '^');

    // Check which field to use for checking (dID or dDocName).
    boolean isTestOnDocName = FoldersUtils.fldValidateTestedCapabilities(capabilitiesList, m_service);
    // The list is checked after validation, so if it is empty at that point the action ends with
    // no results; the validation's return value decides whether files are also tested by dDocName.
    if(capabilitiesList.size() <= 0) // Nothing left to test
    {
      return;
    }

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

    DataResultSet testResults = new DataResultSet();
    // Inserting at index 0 twice gives the order dType, dID, then the capabilities; "COPY,MOVE"
    // becomes dType,dID,COPY,MOVE. testItemCapabilities fills rows in that order and skips the
    // first two names.
    capabilitiesList.add(0, "dID");
    capabilitiesList.add(0, "dType");
    String[] capabilitiesArr = (String[]) capabilitiesList.toArray(new String[0]);
    Vector finfo = ResultSetUtils.createFieldInfo(capabilitiesArr, 0);
    testResults.mergeFieldsWithFlags(finfo, 0);

    int fileCount = 0;
    int folderCount = 0;
    // Limits come from the request or the framework defaults, and the two counters are shared
    // across all tables scanned below.
    int maxFileCount = NumberUtils.parseInteger(m_binder.getLocal("testedFileCount"), BaseFolders.m_fldDefaultMaxTestedFilesCount);
    int maxFolderCount = NumberUtils.parseInteger(m_binder.getLocal("testedFolderCount"), BaseFolders.m_fldDefaultMaxTestedFoldersCount);

    // Keyed by "type:id", so an item present in several tables, such as ChildFiles and FileInfo,
    // is tested only once.
    HashMap testedItem = new HashMap();
    String[] tables = new String[] {"ChildFiles", "ChildFolders", "FileInfo", "FolderInfo", "DOC_INFO", "OperatedFolderItem"};
    for(String table : tables)
    {
      boolean isCachedFileInfoSet = false;
      boolean isCachedFolderInfoSet = false;
      ResultSet rset = m_binder.getResultSet(table);
      // If the binder has no usable table, a FolderItem cached under the table name is used
      // instead. Its rows are also registered as CachedFileInfo or CachedFolderInfo according to
      // m_isLeaf, and those flags choose the id column below; a table with neither source is
      // skipped.
      if (rset == null || !rset.first()) {
        FolderItem createdFolderItem = (FolderItem)m_service.getCachedObject(table); //Short-circuit for capability testing

        if (createdFolderItem != null) {
          rset = createdFolderItem.constructResultSet();

          if (createdFolderItem.m_isLeaf) {
            m_binder.addResultSet("CachedFileInfo", rset);
            isCachedFileInfoSet = true;
          } else {
            m_binder.addResultSet("CachedFolderInfo", rset);
            isCachedFolderInfoSet = true;
          }
        } else {
          continue;
        }
      }

      FieldInfo field;
      FieldInfo fieldAlt;
      String type = null;
      String typeAlt = null;
      boolean isFolder = false;
      if(table.equals("ChildFiles") || table.equals("FileInfo") || isCachedFileInfoSet)
      {
        type = "fFileGUID";
        // The choice is made from the row under the cursor and then applies to every row of this
        // table.
        String value = rset.getStringValueByName(type);
        // If fFileGUID column exists but is empty
        if(value == null || value.isEmpty()) { 
          type = "dID";
        }
        if(isTestOnDocName)
        {
          typeAlt = "dDocName";
        }
      }
      else if(table.equals("ChildFolders") || table.equals("FolderInfo") || isCachedFolderInfoSet)
      {
        type = "fFolderGUID";
        isFolder = true;
      }
      else if(table.equals("DOC_INFO"))
      {
        type = "dID";
        if(isTestOnDocName)
        {
          typeAlt = "dDocName";
        }
      }

      field = new FieldInfo();
      if (type != null)
      {
        // Fills field, whose m_index is used to read the id from each row below.
        rset.getFieldInfo(type, field);
      }

      fieldAlt = new FieldInfo();
      if (typeAlt != null)
      {
        rset.getFieldInfo(typeAlt, fieldAlt);
      }

      for(rset.first();rset.isRowPresent();rset.next())
      {
        String id = rset.getStringValue(field.m_index);
        if (id != null)
        {
          // Check max allowed count
          if (isFolder)
          {
            // Pre-increment: with a limit of 2, the third folder raises the count to 3 and breaks.
            // The break leaves only this table's row loop; later tables of the same kind stop at
            // their first row because the counter stays over the limit, while the other kind keeps
            // going.
            if (++folderCount > maxFolderCount)
            {
              Report.trace("capabilitytesting", "Max number of tested folders is reached.", null);
              break;
            }
          }
          else
          {
            if (++fileCount > maxFileCount)
            {
              Report.trace("capabilitytesting", "Max number of tested files is reached.", null);
              break;
            }
          }

          // The current child row is exposed as a one-row ChildFolderInfo or ChildFileInfo table
          // while its item is tested, and removed right afterwards.
          if(table.equals("ChildFolders"))
          {
            ResultSet folderInfo = ResultSetUtils.createResultSetFromProperties(ResultSetUtils.getCurrentRowProps(rset));
            m_binder.addResultSet("ChildFolderInfo", folderInfo);
          }
          else if (table.equals("ChildFiles"))
          {
            ResultSet fileInfo = ResultSetUtils.createResultSetFromProperties(ResultSetUtils.getCurrentRowProps(rset));
            m_binder.addResultSet("ChildFileInfo", fileInfo);
          }

          if ( type != null)
          {
            String item = type + ":" + id;
            String foundItem = (String) testedItem.get(item);
            if (foundItem == null)
            {
              testItemCapabilities(framework, item, capabilitiesList, testResults, true);
              testedItem.put(item, item);
            }
          }

          if (typeAlt != null)
          {
            boolean isFileShortcut = false;
            if (typeAlt.equals("dDocName"))
            {
              String fileType = rset.getStringValueByName("fFileType");
              // Files whose fFileType is "soft" in any case skip the dDocName test; their id-based
              // test above has already run.
              if (fileType != null && fileType.equalsIgnoreCase("soft"))
              {
                isFileShortcut = true;
              }
            }

            if (!isFileShortcut)
            {
              String idAlt = rset.getStringValue(fieldAlt.m_index);
              String item = typeAlt + ":" + idAlt;
              String foundItem = (String) testedItem.get(item);
              if (foundItem == null)
              {
                testItemCapabilities(framework, item, capabilitiesList, testResults, true);
                testedItem.put(item, item);
              }
            }
          }

          if(table.equals("ChildFolders"))
          {
            m_binder.removeResultSet("ChildFolderInfo");
          }
          else if (table.equals("ChildFiles"))
          {
            m_binder.removeResultSet("ChildFileInfo");
          }
        }
      }
      // Rewinds the cursor so later readers of this binder table start at the first row.
      rset.first();
    } // for tables

    // Helper tables that may have been added during testing are handed to the cleanup routine.
    String[] tablesToClean = new String[] {"ChildFolderInfo", "ChildFileInfo", "CachedFolderInfo", "CachedFileInfo"};
    FoldersUtils.fldCleanUpBinderAfterCapabilityTest(m_binder, tablesToClean);

    // TestResults is added only when at least one item was tested, unlike testCapabilities, which
    // always adds it.
    if (!testResults.isEmpty())
    {
      m_binder.addResultSet("TestResults", testResults);
    }

    Report.trace("capabilitytesting", "End testing capability.", null);
  }

  @IdcServiceAction
  public void testCapabilities() throws ServiceException, DataException
  {
    String capabilities = m_binder.getLocal("testedCapabilities");
    if (capabilities == null || capabilities.isEmpty()) {
      String msg = LocaleUtils.encodeMessage("csLocalVariableNotFoundOrEmpty", null, "testedCapabilities");
      m_service.createServiceException(null, msg);
    }

    // testedItems is a comma-separated list of "type:id" entries, such as "dID:42" or
    // "fFolderGUID:ABC".
    String items = m_binder.getLocal("testedItems");
    if (items == null || items.isEmpty()) {
      String msg = LocaleUtils.encodeMessage("csLocalVariableNotFoundOrEmpty", null, "testedItems");
      m_service.createServiceException(null, msg);
    }

    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

    List<String> itemsList = StringUtils.parseArray(items, ',', '^');
    List<String> capabilitiesList = StringUtils.parseArray(capabilities, ',', '^');

    DataResultSet testResults = new DataResultSet();
    capabilitiesList.add(0, "dID");
    capabilitiesList.add(0, "dType");
    String[] capabilitiesArr = (String[])capabilitiesList.toArray(new String[0]);
    Vector finfo = ResultSetUtils.createFieldInfo(capabilitiesArr, 0);
    testResults.mergeFieldsWithFlags(finfo, 0);

    for (String item : itemsList)
    {
      Report.trace("capabilitytesting", "Start testing " + item, null);

      testItemCapabilities(framework, item, capabilitiesList, testResults, false);

      Report.trace("capabilitytesting", "End testing " + item, null);
    }

    // Added even when it has no rows.
    m_binder.addResultSet("TestResults", testResults);
  }

  /**
   * Splits the item at its first colon, so "fFolderGUID:A:B" gives type fFolderGUID and id "A:B".
   * The colon must come after at least one character; an item with no colon or a leading colon
   * goes to the error branch. Each row starts with the type and id, followed by one result per
   * capability.
   */
  protected void testItemCapabilities(BaseFolders framework, String item, List<String> capabilitiesList, DataResultSet testResults, boolean isInternalTest)
    throws ServiceException, DataException
  {
    int index = item.indexOf(':');
    if (index > 0)
    {
      String itemType = item.substring(0, index);
      String itemID   = item.substring(index+1);

      if (itemType == null || itemType.isEmpty() || itemID == null || itemID.isEmpty())
      {
        String msg = LocaleUtils.encodeMessage("csTestedItemTypeIDNotFoundOrEmpty", null);
        m_service.createServiceException(null, msg);
      }

      Vector itemCapabilitiesRow = new Vector();
      itemCapabilitiesRow.addElement(itemType);
      itemCapabilitiesRow.addElement(itemID);
      boolean isDocMetaLoaded = false;
      String docInfoName = "DOC_INFO";
      String docFileGUIDName = "docFileGUID";
      // Only external tests load document metadata into DOC_INFO for dDocName or dID items;
      // internal tests use the rows already in the binder.
      if (!isInternalTest && (itemType.equalsIgnoreCase("dDocName") || itemType.equalsIgnoreCase("dID")))
      {
        isDocMetaLoaded = FoldersUtils.loadDocMeta(docInfoName, itemType, itemID, m_binder, m_workspace);

        if(itemType.equalsIgnoreCase("dDocName")) {
          String itemTypeID = item;
          // When the document has a file GUID, the item is looked up as "fFileGUID:<guid>" instead
          // of by name, and the GUID stays in the docFileGUID local until the row is finished.
          String fileGUID = getFileGUIDByDocName(itemID, isInternalTest);  
          if (fileGUID != null && fileGUID.length() > 0) {
            m_binder.putLocal(docFileGUIDName, fileGUID);
            itemTypeID = "fFileGUID:" + fileGUID;
          }
          FolderItem folderItem = framework.retrieveItemFromIdentifier(itemTypeID, 2049);
          m_service.setCachedObject("testedFolderItem", folderItem);  
        }
      }
      else if(!isInternalTest && itemType.equalsIgnoreCase("fFileGUID")) 
      {
        FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 2049);
        m_service.setCachedObject("testedFolderItem", folderItem);
      }
      else if(!isInternalTest && itemType.equalsIgnoreCase("fFolderGUID")) 
      {
        FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 1024);
        m_service.setCachedObject("testedFolderItem", folderItem);                              
      }
      // The current item, and for external tests the resolved folder item, are cached so the
      // filter below can see what is being tested.
      m_service.setCachedObject("testedItem", item);

      // Allow developers to set capability values through sub filter
      m_service.setCachedObject("FrameworkFolders.UserCapabilities", null);
      PluginFilters.filter("fldPreTestUserCapabilities", m_workspace, m_binder, m_service);
      Map<String, String> userCapabilitiesMap = (m_service.getCachedObject("FrameworkFolders.UserCapabilities") instanceof Map) ? (Map)m_service.getCachedObject("FrameworkFolders.UserCapabilities") : null;

      for (int i = 2; i < capabilitiesList.size(); i++)   // note first two columns are type and ID
      {
        String capability = capabilitiesList.get(i);

        Capability capabilityVal = null;
        try
        {
          // valueOf is case-sensitive, so "copy" is not found and takes the csUndefinedCapability
          // branch, while a null name takes the csCapabilityNotFoundOrEmpty branch.
          capabilityVal = Capability.valueOf(capability);
        }
        catch (IllegalArgumentException iae)
        {
          String msg = LocaleUtils.encodeMessage("csUndefinedCapability",
                                                 null);
          m_service.createServiceException(iae, msg);
        }
        catch (NullPointerException npe)
        {
          String msg = LocaleUtils.encodeMessage("csCapabilityNotFoundOrEmpty",
                                                 null);
          m_service.createServiceException(npe, msg);
        }

        // Allow developers to set capability values from filter
        String testResultFromEvent = null;
        // A filter value replaces the test only when it is "-1" or "0"; any other value, such as
        // "1", still goes to testCapability.
        if (userCapabilitiesMap != null && userCapabilitiesMap.get(capability) != null)
        {
          testResultFromEvent = userCapabilitiesMap.get(capability);
        }
        String testResult = null;
        // If user cap is -1 or 0, the test
        // will be skipped and that value sticks.
        // Otherwise the test will be performed.
        if (("-1".equals(testResultFromEvent)) || ("0".equals(testResultFromEvent)))
        {
          testResult = testResultFromEvent;
        }
        else
        {
          testResult = testCapability(framework, itemType, itemID, capabilityVal, isInternalTest);
        }
        itemCapabilitiesRow.addElement(testResult);
      }
      // DOC_INFO is removed only when this call loaded it, while docFileGUID is always removed so
      // the next item starts without it.
      if (isDocMetaLoaded)
      {
          m_binder.removeResultSet(docInfoName);
      }
      m_binder.removeLocal(docFileGUIDName);
      // Each row has exactly one value per entry of capabilitiesList: the type, the id, then the
      // results in column order.
      testResults.addRow(itemCapabilitiesRow);
    }
    else
    {
      String msg = LocaleUtils.encodeMessage("csErrorParseTestedContentItemInfo", null);
      m_service.createServiceException(null, msg);
    }
  }


}
