/*
 * Maintains the advanced query-text security configuration. It reads per-section settings from the
 * workspace through the QascAdvancedSecurityConfig query, turns them into sets of allowed
 * upper-case field names, and checks query text against those sets. The two loaders publish each
 * section's enabled flag to SharedObjects and rebuild the static caches s_coreFieldNames and
 * s_ffFieldNames from table column lists plus custom field lists. Validation takes field names
 * found by getFieldNamesFromQueryText and compares them with a cache, reloading that cache once on
 * a miss before rejecting. Edits go back as batched UascAdvancedSecurityConfig calls, only for the
 * names a section allows.
 */
package zendatra.advsecurityconfig;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to handle actions to perform when advanced security config
 * component is enabled.
 */
public class AdvancedSecurityConfigUtils
{
  /**
   * Section names and config names used as dSection and dName keys in the config rows; the two
   * *_QT_SEC_ENABLED names also serve as SharedObjects environment keys for the loaded enabled
   * state.
   */
  public static final String CORE_QT_SEC_CONFIG = "CORE_QUERYTEXT_SEC_CONFIG";
  public static final String FF_QT_SEC_CONFIG = "FF_QUERYTEXT_SEC_CONFIG";
  public static final String CORE_QT_SEC_ENABLED = "CORE_QUERYTEXT_SECURITY_ENABLED";
  public static final String METADATA_DEFAULT_TABLES = "METADATA_DEFAULT_TABLES";
  public static final String FULLTEXT_DEFAULT_TABLES = "FULLTEXT_DEFAULT_TABLES";
  public static final String OTS_DEFAULT_TABLES = "OTS_DEFAULT_TABLES";
  public static final String CORE_CUSTOM_TABLES = "CORE_CUSTOM_TABLES";
  public static final String CORE_CUSTOM_FIELDS = "CORE_CUSTOM_FIELDS";
  public static final String FF_QT_SEC_ENABLED = "FF_QUERYTEXT_SECURITY_ENABLED";
  public static final String FF_DEFAULT_TABLES = "FF_DEFAULT_TABLES";
  public static final String FF_CUSTOM_TABLES = "FF_CUSTOM_TABLES";
  public static final String FF_CUSTOM_FIELDS = "FF_CUSTOM_FIELDS";
  /**
   * Upper-case core field names, null until loadCoreQueryTextFieldsToMemory first runs; each load
   * assigns a newly built set instead of editing the old one.
   */
  public static Set<String> s_coreFieldNames = null;
  /**
   * Upper-case Framework Folders field names; assigned only by loadFfQueryTextFieldsToMemory when
   * that component is enabled, so otherwise it stays null or keeps its last set.
   */
  public static volatile Set<String> s_ffFieldNames = null;

  /**
   * Returns a fixed release description string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 173768 $";
  }
  
  /**
   * Add service page template if advanced security UI option is enabled
   * 
   * @param service service
   */
  public static void addServicePageTemplate(Service service)
  {
    // if isAdvanceSecurityConfigUIEnabled option is enabled then add service template page
    boolean isUIOptionEnabled = SharedObjects.getEnvValueAsBoolean("IsAdvanceSecurityConfigUIEnabled", false);
    // When the flag is off, the service keeps whatever page it already had.
    if (isUIOptionEnabled)
    {
      service.getServiceData().m_htmlPage = "ASC_SECURITY_CONFIGURATIONS_TEMPLATE";
    }

  }

  /**
   * Get Core and FF Security configuration's config names
   * 
   * @param sectionName name of the section
   * @return array of confignames for provided section name
   */
  public static String[] getSecurityConfigNames(String sectionName)
  {
    // Only the enabled flag and the two custom lists are returned, so default table lists are
    // never written by updateAdvanceSecurityConfigData.
    if(CORE_QT_SEC_CONFIG.equals(sectionName))
    {
      String[] secConfigNames = {CORE_QT_SEC_ENABLED, CORE_CUSTOM_TABLES, CORE_CUSTOM_FIELDS};
      return secConfigNames;
    } else if(FF_QT_SEC_CONFIG.equals(sectionName))
    {
      String[] secConfigNames = {FF_QT_SEC_ENABLED, FF_CUSTOM_TABLES, FF_CUSTOM_FIELDS};
      return secConfigNames;
    }
    // Any other section name yields null.
    return null;
  }

  /**
   * Load Core Querytext enabled state and field names from DB in memory (SharedObjects).
   * 
   * @param ws workspace object
   * @throws DataException for dataexception
   * @throws ServiceException for serviceexception
   */
  public static synchronized void loadCoreQueryTextFieldsToMemory(
      Workspace ws) throws DataException,
      ServiceException
  {
    // update querytext enabled state in SharedObjects
    String coreQTEnabledStrVal = getSecurityConfigState(ws,
        CORE_QT_SEC_CONFIG, CORE_QT_SEC_ENABLED);
    // Stored as the raw dValue string, or "0" when no row exists, so readers of this environment
    // key see the stored value as is.
    SharedObjects.putEnvironmentValue(CORE_QT_SEC_ENABLED,
        coreQTEnabledStrVal);

    // update core querytext field list in memory
    String engineName = SharedObjects
        .getEnvironmentValue("SearchIndexerEngineName");
    // The whole set is rebuilt and then swapped in; this method and the FF loader are both static
    // synchronized on the class, so they never run at the same time.
    s_coreFieldNames = getCoreQueryTextFieldsForSearchEngine(ws,
        engineName);
  }

  /**
   * Get configured list of fields for sepcified search engine
   * 
   * @param ws workspace object
   * @param engineName search engine name
   * @return metadat list as set
   * @throws DataException for dataexception
   * @throws ServiceException for serviceexception
   */
  public static Set<String> getCoreQueryTextFieldsForSearchEngine(Workspace ws, String engineName)
      throws DataException, ServiceException
  {
    // use default table list configured for the search engine
    Set<String> coreTableList = getCoreTableListFromSearchEngine(ws, engineName);
    // Custom tables are merged into the engine's default set; table names keep their stored case,
    // unlike field names.
    Set<String> customTableList = getCustomList(ws,
        CORE_QT_SEC_CONFIG, CORE_CUSTOM_TABLES, false);

    // add custom table names to core table list
    if (customTableList != null && !customTableList.isEmpty())
    {
      coreTableList.addAll(customTableList);
    }

    // get all field names from core tables
    Set<String> coreFieldNames = getFieldNamesFromTableList(ws, coreTableList);

    // add custom fields to core fields list
    Set<String> customFieldList = getCustomList(ws,
        CORE_QT_SEC_CONFIG, CORE_CUSTOM_FIELDS, true);
    // Custom field names come back upper-cased, matching the case of the column names gathered
    // from the tables.
    if (customFieldList != null && !customFieldList.isEmpty())
    {
      coreFieldNames.addAll(customFieldList);
    }

    // add parent folders field name if field names list is not empty
    if (coreFieldNames != null && !coreFieldNames.isEmpty())
    {
      // XPARENTFOLDERS is added only when some field was found, so an empty configuration stays
      // empty.
      coreFieldNames.add("XPARENTFOLDERS");
    }
    
    // If Taxonomies Component is enabled then add the following fields by default
    if (isTaxonomiesComponentEnabled())
    {
      // These four are added whenever Taxonomies is enabled, even if the set was otherwise empty.
      coreFieldNames.add("XTAXONOMYCATEGORIES");
      coreFieldNames.add("DCATEGORYNAME");
      coreFieldNames.add("DPARENTGUID");
      coreFieldNames.add("DAPINAME");
    }

    return coreFieldNames;
  }

  /**
   * Load FF Querytext enabled state and field names from DB in memory (SharedObjects).
   * 
   * @param ws workspace object
   * @throws DataException for dataexception
   * @throws ServiceException for serviceexception
   */
  public static synchronized void loadFfQueryTextFieldsToMemory(
      Workspace ws) throws DataException,
      ServiceException
  {
    // update ff querytext enabled state in SharedObjects
    String ffQTEnabledStrVal = getSecurityConfigState(ws,
        FF_QT_SEC_CONFIG, FF_QT_SEC_ENABLED);
    SharedObjects.putEnvironmentValue(FF_QT_SEC_ENABLED,
        ffQTEnabledStrVal);

    // if FF component is enabled then add field names from
    // FF tables and custom fields
    ComponentListEditor cle = new ComponentListEditor();
    cle.init(false);
    // When Framework Folders is disabled, only the enabled flag is published;
    // isFrameworkFolderEnabled and s_ffFieldNames are left untouched.
    if (cle.isComponentEnabled("FrameworkFolders"))
    {
      SharedObjects.putEnvironmentValue("isFrameworkFolderEnabled", "1");

      // Unlike the core path, the FF default tables come from the fixed FF_DEFAULT_TABLES row
      // rather than from the search engine name.
      Set<String> ffTableList = getCustomList(ws,
          FF_QT_SEC_CONFIG, FF_DEFAULT_TABLES, false);
      Set<String> customTableList = getCustomList(ws,
          FF_QT_SEC_CONFIG, FF_CUSTOM_TABLES, false);
      if (customTableList != null && !customTableList.isEmpty())
      {
        ffTableList.addAll(customTableList);
      }
      // FF fields come only from the listed tables and custom fields; no Taxonomies fields are
      // added on this path.
      Set<String> ffFieldNames = getFieldNamesFromTableList(ws, ffTableList);

      Set<String> customFieldList = getCustomList(ws,
          FF_QT_SEC_CONFIG, FF_CUSTOM_FIELDS, true);
      if (customFieldList != null && !customFieldList.isEmpty())
      {
        ffFieldNames.addAll(customFieldList);
      }
      if (ffFieldNames != null && !ffFieldNames.isEmpty())
      {
        ffFieldNames.add("XPARENTFOLDERS");
      }
      s_ffFieldNames = ffFieldNames;

      
    }
  }

  /**
   * get custom list of table names or field names provided
   * 
   * @param ws workspace object
   * @param sectionName secionname
   * @param configName config name of the custom list
   * @param isField determines to return field names list or table names list
   * @return set of field names or table names
   * @throws DataException for sql exception
   */
  public static Set<String> getCustomList(Workspace ws,
      String sectionName, String configName, boolean isField)
      throws DataException
  {
    // Stays empty when no row matches.
    Set<String> valuesList = new HashSet<>();
    DataBinder binder = new DataBinder();
    binder.putLocal("dSection", sectionName);
    binder.putLocal("dName", configName);
    // Both this lookup and getSecurityConfigState key the row by dSection and dName, and only the
    // first row is read.
    ResultSet rs = ws.createResultSet("QascAdvancedSecurityConfig", binder);
    if (rs.first())
    {
      String Names = rs.getStringValueByName("dValue");
      if (isField) // make it as uppercase field name
      {
        // Only field lists are upper-cased; table names keep their stored case.
        Names = Names.toUpperCase();
      }
      // tokenize the string to get the names
      List<String> valList = new ArrayList<>(Arrays.asList(Names
          .split(";")));
      // The value is split on ';' into a set, so duplicates collapse; e.g. "a;b;a" with isField
      // true gives {A, B}. No trimming is done, so spaces around a name stay part of that entry.
      valuesList = new HashSet<>(valList);

    }
    return valuesList;
  }

  /**
   * Get enabled state of querytext for core and FF
   * 
   * @param ws workspace object
   * @param sectionName section name
   * @param configName config name
   * @return state value as string
   * @throws DataException for dataexception
   */
  public static String getSecurityConfigState(Workspace ws,
      String sectionName, String configName) throws DataException
  {
    // A missing row means disabled.
    String state = "0"; // default is disabled - disabled = "0" and enabled =
    // "1"
    DataBinder binder = new DataBinder();
    binder.putLocal("dSection", sectionName);
    binder.putLocal("dName", configName);
    ResultSet rs = ws.createResultSet("QascAdvancedSecurityConfig", binder);
    if (rs.first())
    {
      state = rs.getStringValueByName("dValue");
    }
    return state;
  }

  /**
   * Get Core table list of specified search engine/indexer
   * 
   * @param ws
   * @param searchEngineName
   * @return set of table names
   * @throws DataException
   */
  public static Set<String> getCoreTableListFromSearchEngine(Workspace ws,
      String searchEngineName) throws DataException
  {
    // Engine choice is by substring: a name containing FULLTEXT picks FULLTEXT_DEFAULT_TABLES, one
    // containing ORACLETEXTSEARCH picks OTS_DEFAULT_TABLES, and anything else, including null,
    // falls back to METADATA_DEFAULT_TABLES. FULLTEXT is tested first, so it wins if both appear.
    String engineDefaultConfig = METADATA_DEFAULT_TABLES;
    if (searchEngineName != null
        && searchEngineName.contains("FULLTEXT"))
    {
      engineDefaultConfig = FULLTEXT_DEFAULT_TABLES;
    }
    else if (searchEngineName != null
        && searchEngineName.contains("ORACLETEXTSEARCH"))
    {
      engineDefaultConfig = OTS_DEFAULT_TABLES;
    }
    // Returns an empty set when the chosen row does not exist.
    return getCustomList(ws, CORE_QT_SEC_CONFIG, engineDefaultConfig,
        false);
  }

  /**
   * Get list of field names by using provided table list. It checks for field
   * list in local table if available, otherwise it looks for form external
   * datasource (especially for OCS search)
   * 
   * @param ws
   * @param tableList
   * @return set of upper case field names
   */
  public static Set<String> getFieldNamesFromTableList(Workspace ws,
      Set<String> tableList)
  {
    // Collects upper-case column names across all tables; it is a set, so a column shared by
    // several tables appears once.
    Set<String> fieldNames = new HashSet<>();
    for (String tableName : tableList)
    {
      // Each table is handled in its own try block, so a DataException drops only that table's
      // columns and the loop moves on to the next name.
      try
      {
        // first check if table name is valid in local database
        if (WorkspaceUtils.doesTableExist(ws, tableName, null))
        {
          FieldInfo[] fieldInfos = ws.getColumnList(tableName.trim());
          for (FieldInfo field : fieldInfos)
          {
            // Column names are upper-cased so they compare directly with the upper-cased custom
            // fields and the names taken from query text.
            fieldNames.add(field.m_name.toUpperCase());
          }
        }
        else
        // only the Oracle text search indexer case is handled here
        {
          String engineName = SharedObjects
              .getEnvironmentValue("SearchIndexerEngineName");
          // A table not in the local workspace is looked up only when the indexer engine name
          // contains ORACLETEXTSEARCH and IndexerDatabaseProviderName is non-empty; otherwise it
          // contributes nothing.
          if (engineName != null 
              && engineName.contains("ORACLETEXTSEARCH"))
          {
            String providerName = SharedObjects
                .getEnvironmentValue("IndexerDatabaseProviderName");
            if (providerName != null && !providerName.isEmpty())
            {
              Provider prov = Providers
                  .getProvider(providerName);
              // The provider's object is used as a Workspace so the indexer database's column list
              // can be read.
              Workspace wsOcsSearch = (Workspace) prov.getProvider();
              FieldInfo[] fieldInfos = wsOcsSearch.getColumnList(tableName.trim());
              for (FieldInfo field : fieldInfos)
              {
                fieldNames.add(field.m_name.toUpperCase());
              }
            }
          }
        }
      }
      catch (DataException de)
      {
        // ignore this error and continue
      }

    }
    return fieldNames;
  }

  /**
   * Update or Insert config values in db
   * 
   * @param binder
   * @param ws
   * @param sectionName
   * @throws DataException
   */
  public static void updateAdvanceSecurityConfigData(DataBinder binder,
      Workspace ws, String sectionName) throws DataException
  {
    // The section decides which binder values are written; only names returned for it are looked
    // at.
    String[] secConfigNames = getSecurityConfigNames(sectionName);
    for (String secConfigName : secConfigNames)
    {
      String secConfigValue = binder.getLocal(secConfigName);
      // Names absent from the binder are skipped, so a partial submission leaves the other stored
      // values as they are.
      if (secConfigValue != null)
      {

        DataBinder configBinder = new DataBinder();
        configBinder.putLocal("dSection", sectionName);
        configBinder.putLocal("dName", secConfigName);
        configBinder.putLocal("dValue", secConfigValue);

        ws.addBatch("UascAdvancedSecurityConfig", configBinder);
      }
    }
    // All queued rows are sent in a single executeBatch call after the loop.
    ws.executeBatch();
  }

  /**
   * Validate provided list of table names exist in local database of Content Server.
   * 
   * @param binder
   * @param ws
   * @param key
   * @return true if table names exist, otherwise false.
   * @throws DataException
   */
  public static boolean validateCustomTableNames(DataBinder binder,
      Workspace ws, String key) throws DataException
  {
    String tableNames = binder.getLocal(key);
    // A missing or empty value counts as valid.
    if (tableNames != null && !tableNames.isEmpty())
    {
      // table names list
      String[] tableNameList = tableNames.split(";");

      // get table names from Database
      String[] tableList = ws.getTableList();

      // verify all supplied table names exist in database
      for (String name : tableNameList)
      {
        // Each ';'-separated name is looked up in the workspace table list, and the first one not
        // found returns false; e.g. "Revisions;NoSuchTable" fails on its second entry.
        int index = StringUtils.findStringIndexEx(tableList, name, true);
        if (index < 0) // table name is not available in database
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Validate if field names list provided by user is valid or not. Validation is done against supported metadata list.
   * 
   * @param supportedFieldList supported metadata list 
   * @param fieldList field name list 
   * @param ws workspace object
   * @param isCoreCacheReload boolean flag
   * @throws ServiceException for service exception
   */
  public static void validateQueryTextFieldNames(Set<String> supportedFieldList, Set<String> fieldList, Workspace ws, boolean isCoreCacheReload)
      throws ServiceException, DataException
  {
    // The cached set may be stale after a config change, so a miss triggers one reload of the
    // matching cache before the names are rejected.
    if (!supportedFieldList.containsAll(fieldList))
    {
      // reload cache and check again
      if(isCoreCacheReload)
      {
        // The reload replaces the static field and republishes the enabled flag; the local
        // variable is then pointed at the new set for the second check.
        loadCoreQueryTextFieldsToMemory(ws);
        supportedFieldList = AdvancedSecurityConfigUtils.s_coreFieldNames;
      } else 
      {
      loadFfQueryTextFieldsToMemory(ws);
      supportedFieldList = AdvancedSecurityConfigUtils.s_ffFieldNames;
      }
      
      if (!supportedFieldList.containsAll(fieldList))
      {
        // Both lists are traced only when SecureDataAllowedIntoStatusMessage is true; the thrown
        // message carries no field names.
        if(SharedObjects.getEnvValueAsBoolean("SecureDataAllowedIntoStatusMessage", false))
        {
          Report.trace("oracleadvancedsecurityconfig", "Supported metadata list: "+ supportedFieldList.toString(), null);
          Report.trace("oracleadvancedsecurityconfig", "QueryText metadata list: "+ fieldList.toString(), null);
        }
        String message = LocaleUtils
            .encodeMessage("!csASCInvalidFieldName",
                null);
        throw new ServiceException(message);
      }
    }
  }



  /**
   * Finds the field names used in the provided query text.
   *
   * @param queryText - precondition : query text must be well formed. Values
   * enclosed in backquotes and operator tags are not picked up as field names.
   *
   * @return HashSet of upper case field names used in query string
   */
  public static Set<String> getFieldNamesFromQueryText(String queryText)
  {
    Set<String> fieldList = new HashSet<>();
    // Null or blank text yields an empty set, never null.
    if (queryText == null || queryText.trim().isEmpty())
    {
      return fieldList; // empty
    }

    // convert query into char array for further use
    char qryTextArr [] = queryText.toCharArray();

    // flag to give indication that an operator tag was found at current position
    boolean isOpFound = false;

    // when its greater than 0 it holds the number of chars to be skipped
    // from the current position
    int skipCharCount = 0;

    // it holds the field index value, used as a startindex of field and used to read field name
    // with the given length (fieldLen)
    int fieldStartIndex = -1;
    // fieldLen is non-zero only between a name being measured in the default case and being added
    // at the bottom of the same iteration.
    int fieldLen = 0;

    // char iterator 
    for(int i=0; i<qryTextArr.length; i++)
    {
      // Characters are classed one at a time; each branch sets skipCharCount to how many
      // characters its token used, and the bottom of the loop advances i by that amount.
      switch(qryTextArr[i])
      {
        case '(':
        case ')':
          // Parentheses are consumed one character at a time.
          skipCharCount = 1;
          break;

        // Tags are tested longest first, and each match sets the skip count to the full tag length
        // including both angle brackets; e.g. "<substring>" is 11 characters. Most letters are
        // matched in either case.
        case '<':
        {
          // check for operator tags such as <and>, <contains>, <substring>,
          // longest tag names first
          if(i+10 < qryTextArr.length && qryTextArr[i+10] == '>'
              && (qryTextArr[i+1] == 's' || qryTextArr[i+1] == 'S')
              && (qryTextArr[i+2] == 'u' || qryTextArr[i+2] == 'U')
              && (qryTextArr[i+3] == 'b' || qryTextArr[i+3] == 'B')
              && (qryTextArr[i+4] == 's' || qryTextArr[i+4] == 'S')
              && (qryTextArr[i+5] == 't' || qryTextArr[i+5] == 'T')
              && (qryTextArr[i+6] == 'r' || qryTextArr[i+6] == 'R')
              && (qryTextArr[i+7] == 'i' || qryTextArr[i+7] == 'I')
              && (qryTextArr[i+8] == 'n' || qryTextArr[i+8] == 'N')
              && (qryTextArr[i+9] == 'g' || qryTextArr[i+9] == 'G'))
          {
            skipCharCount = 11;
            isOpFound = true;
          }
          else if(i+9 < qryTextArr.length && qryTextArr[i+9] == '>'
              && (qryTextArr[i+1] == 'c' || qryTextArr[i+1] == 'C')
              && (qryTextArr[i+2] == 'o' || qryTextArr[i+2] == 'O')
              && (qryTextArr[i+3] == 'n' || qryTextArr[i+3] == 'N')
              && (qryTextArr[i+4] == 't' || qryTextArr[i+4] == 'T')
              && (qryTextArr[i+5] == 'a' || qryTextArr[i+5] == 'A')
              && (qryTextArr[i+6] == 'i' || qryTextArr[i+6] == 'I')
              && (qryTextArr[i+7] == 'n' || qryTextArr[i+7] == 'N')
              && (qryTextArr[i+8] == 's' || qryTextArr[i+8] == 'S'))
          {
            skipCharCount = 10;
            isOpFound = true;
          }
          else if(i+8 < qryTextArr.length && qryTextArr[i+8] == '>'
              && (qryTextArr[i+1] == 'm' || qryTextArr[i+1] == 'M')
              && (qryTextArr[i+2] == 'a' || qryTextArr[i+2] == 'A')
              && (qryTextArr[i+3] == 't' || qryTextArr[i+3] == 'T')
              && (qryTextArr[i+4] == 'c' || qryTextArr[i+4] == 'C')
              && (qryTextArr[i+5] == 'h' || qryTextArr[i+5] == 'H')
              && (qryTextArr[i+6] == 'e' || qryTextArr[i+6] == 'E')
              && (qryTextArr[i+7] == 's' || qryTextArr[i+7] == 'S'))
          {
            skipCharCount = 9;
            isOpFound = true;
          }
          else if(i+7 < qryTextArr.length && qryTextArr[i+7] == '>'
              && (qryTextArr[i+1] == 's' || qryTextArr[i+1] == 'S')
              && (qryTextArr[i+2] == 't' || qryTextArr[i+2] == 'T')
              && (qryTextArr[i+3] == 'a' || qryTextArr[i+3] == 'A')
              && (qryTextArr[i+4] == 'r' || qryTextArr[i+4] == 'R')
              && (qryTextArr[i+5] == 't' || qryTextArr[i+5] == 'T')
              && (qryTextArr[i+6] == 's' || qryTextArr[i+6] == 'S'))
          {
            skipCharCount = 8;
            isOpFound = true;
          }
          else if(i+5 < qryTextArr.length && qryTextArr[i+5] == '>'
              && (qryTextArr[i+1] == 'e' || qryTextArr[i+1] == 'E')
              && (qryTextArr[i+2] == 'n' || qryTextArr[i+2] == 'N')
              && (qryTextArr[i+3] == 'd' || qryTextArr[i+3] == 'D')
              && (qryTextArr[i+4] == 's' || qryTextArr[i+4] == 'S'))
          {
            skipCharCount = 6;
            isOpFound = true;
          }
          else if(i+5 < qryTextArr.length && qryTextArr[i+5] == '>'
              && (qryTextArr[i+1] == 'q' || qryTextArr[i+1] == 'Q' || qryTextArr[i+1] == 'u'
                || qryTextArr[i+1] == 'U' || qryTextArr[i+1] == 'i' || qryTextArr[i+1] == 'I')
              && (qryTextArr[i+2] == 's' || qryTextArr[i+2] == 'S')
              && (qryTextArr[i+3] == 'c' || qryTextArr[i+3] == 'C')
              && (qryTextArr[i+4] == 'h' || qryTextArr[i+4] == 'H'))
          {
            // skip everything up to and including the matching closing tag
            for(int k=i+6; k+6 < qryTextArr.length; k++)
            {
              // Scans past the opening tag for "</", the same four letters and '>', then skips
              // through that closing tag so nothing inside is read for field names. If none is
              // found, isOpFound stays false and the '<' falls through to comparison handling.
              if(qryTextArr[k] == '<' && qryTextArr[k+1] == '/'
                && qryTextArr[k+2] == qryTextArr[i+1]
                && qryTextArr[k+3] == qryTextArr[i+2]
                && qryTextArr[k+4] == qryTextArr[i+3]
                && qryTextArr[k+5] == qryTextArr[i+4]
                && qryTextArr[k+6] == '>')
              {
                // e.g. "<qsch>x</qsch>" at i=0 finds the closing tag at k=7, so skipCharCount =
                // 7-0+7 = 14, the whole string.
                skipCharCount = k-i+7;
                isOpFound = true;
                break;
              }
            }
          }
          else if(i+4 < qryTextArr.length && qryTextArr[i+4] == '>'
              && (qryTextArr[i+1] == 'a' || qryTextArr[i+1] == 'A')
              && (qryTextArr[i+2] == 'n' || qryTextArr[i+2] == 'N')
              && (qryTextArr[i+3] == 'd' || qryTextArr[i+3] == 'D'))
          {
            skipCharCount = 5;
            isOpFound = true;
          }
          else if(i+4 < qryTextArr.length && qryTextArr[i+4] == '>'
              && (qryTextArr[i+1] == 'n' || qryTextArr[i+1] == 'N')
              && (qryTextArr[i+2] == 'o' || qryTextArr[i+2] == 'O')
              && (qryTextArr[i+3] == 't' || qryTextArr[i+3] == 'T'))
          {
            skipCharCount = 5;
            isOpFound = true;
          }
          else if(i+4 < qryTextArr.length && qryTextArr[i+4] == '>'
              && (qryTextArr[i+1] == 'f' || qryTextArr[i+1] == 'F')
              && (qryTextArr[i+2] == 't' || qryTextArr[i+2] == 'T')
              && (qryTextArr[i+3] == 'x' || qryTextArr[i+3] == 'X'))
          {
            // skip everything up to and including the matching closing tag
            for(int k=i+3; k+5 < qryTextArr.length; k++)
            {
              if(qryTextArr[k] == '<' && qryTextArr[k+1] == '/'
                && qryTextArr[k+2] == qryTextArr[i+1]
                && qryTextArr[k+3] == qryTextArr[i+2]
                && qryTextArr[k+4] == qryTextArr[i+3]
                && qryTextArr[k+5] == '>')
              {
                // e.g. "<ftx>abc</ftx>" at i=0 finds the closing tag at k=8, so skipCharCount =
                // 8-0+6 = 14, the whole string.
                skipCharCount = k-i+6;
                isOpFound = true;
                break;
              }
            }
          }
          else if(i+3 < qryTextArr.length && qryTextArr[i+3] == '>'
              && (qryTextArr[i+1] == 'o' || qryTextArr[i+1] == 'O')
              && (qryTextArr[i+2] == 'r' || qryTextArr[i+2] == 'R'))
          {
            skipCharCount = 4;
            isOpFound = true;
          }
          else if(i+3 < qryTextArr.length && qryTextArr[i+3] == '>'
              && (qryTextArr[i+1] == 'i' || qryTextArr[i+1] == 'I')
              && (qryTextArr[i+2] == 'n' || qryTextArr[i+2] == 'N'))
          {
            skipCharCount = 4;
            isOpFound = true;
          }

          // On a match the case ends here; otherwise control falls through into the '=' and '>'
          // cases, where the inner switch still sees '<'.
          if(isOpFound)
          {
            isOpFound = false;
            break;
          }
        }
        // not an operator tag, fall thru and handle it as comparison operator

        case '=':
        case '>':
          switch(qryTextArr[i])
          {
            case '=':
              skipCharCount = 1;
              break;
            case '>':
              // ">=" and "<=" consume two characters, a lone '>' or '<' one; the length check
              // keeps a trailing operator from reading past the end.
              skipCharCount = (i+1 < qryTextArr.length && qryTextArr[i+1] == '=') ? 2 : 1;
              break;
            case '<':
              skipCharCount = (i+1 < qryTextArr.length && qryTextArr[i+1] == '=') ? 2 : 1;
              break;
          }
          break;

        // A backquoted value is skipped whole, so words inside it are never taken as field names.
        case '`':
          int j = 0;
          for(j=i+1; j<qryTextArr.length; j++)
          {
            char tmpChar = qryTextArr[j];
            // With AllowBackSlashSearch on, a backslash, backslash, backquote sequence is stepped
            // over, so that backquote does not end the value.
            if(tmpChar == '\\' && 
                SharedObjects.getEnvValueAsBoolean("AllowBackSlashSearch", false) && 
                qryTextArr.length > (j +2) && qryTextArr[j+1] == '\\' && qryTextArr[j+2] == '`' )
            {
              j +=2 ;
            }
            if(tmpChar == '`')
            {
              j++;
              break;
            }
          }
          // j ends one past the closing backquote, or at the array end when there is none; e.g.
          // "`ab`" at i=0 gives j=4 and skipCharCount=4, so scanning resumes after the value. An
          // unclosed quote consumes the rest of the text.
          skipCharCount = j-i;
          break;

        default:
          // could be literal, field-name or value
          if(!Character.isLetterOrDigit(qryTextArr[i]) && qryTextArr[i] != '_')
          {
            // Spaces and other punctuation are skipped singly.
            skipCharCount = 1; // skip that char
          }
          else
          { 
            // Any run of letters, digits and '_' outside backquotes and tags counts as a field
            // name, so unquoted values are collected too; e.g. "dID > 5" yields {DID, 5}.
            if(fieldLen == 0)
            {
              fieldStartIndex = i; // start of field name.
            }
            // look ahead so as to find the length of intended field name
            int endIndex = qryTextArr.length;
            for(int k=i; k < qryTextArr.length; k++)
            {
              if(!Character.isLetterOrDigit(qryTextArr[k]) && qryTextArr[k] != '_')
              {
                endIndex = k;
                break;
              }
            }
            // endIndex is the first character outside the run, or the text length, so the name
            // spans from i up to it.
            fieldLen = endIndex-i;
            skipCharCount = fieldLen;
          }
          break;
      }

      // The name measured in this iteration is upper-cased and added, and fieldLen is reset so the
      // next name starts fresh.
      if(fieldLen != 0)
      {
        String fieldName = new String(qryTextArr, fieldStartIndex, fieldLen);
        // adding to a set will drop the duplicates
        fieldList.add(fieldName.toUpperCase());
        fieldLen = 0;
      }
      if(skipCharCount != 0)
      {
        // Subtracting one leaves room for the loop's own i++, so the net step is exactly
        // skipCharCount.
        i = i+skipCharCount-1;
        skipCharCount = 0;
      }
    }

    // e.g. "dDocName <matches> `abc`" yields {DDOCNAME}: the name is taken, the tag skips 9
    // characters and the backquoted value is skipped whole.
    return fieldList;
  }
  
  /**
   * Checks whether Taxonomies component is enabled in the componentlist.hda file.
   * It returns true if component is enabled otherwise returns false
   * @return true if Taxonomies component is enabled
   * @throws ServiceException 
   * @throws DataException 
   */
  private static boolean isTaxonomiesComponentEnabled() throws DataException, ServiceException
  {
    ComponentListEditor cle = new ComponentListEditor();
    cle.init(false);
    // A new ComponentListEditor is created and initialised on every call, so each core reload
    // checks the component state again.
    if (cle.isComponentEnabled("Taxonomies"))
    {
      return true;
    }
    return false;
  }
}
