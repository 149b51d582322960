/*
 * Runs this component's one-time install and upgrade steps when the server's startup filter hooks
 * fire, and removes its configuration rows when the uninstall hook fires. doFilter reads the hook
 * name from the execution context and sends it to doInstall or doUninstall. doInstall runs several
 * staged upgrade tracks, each keyed by a ComponentUpdate config entry. Each stage records its new
 * stage value as soon as it finishes, so a later startup resumes from there. The stages share one
 * Workspace and one loader, add columns to every external source's tables through
 * addExternalColumns, and move saved federated searches from disk into database tables.
 */
package lorladex;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoTables;
import norrano.RecordsProcessingUtils;
import norrano.RmaCommonHandler;
import norrano.RmaExternalHandler;

/**
 * Registered as a filter, so the server may call doFilter once per hook; every stage in doInstall
 * is guarded by a stored config value so repeated calls do not redo work that is already recorded.
 */
public class ExternalRetentionManagerInstallFilter
  implements FilterImplementor
{
  /**
   * Version key for the base ComponentUpdate entry; doInstall stores the value "3" under this key
   * after granting roles to sysadmin.
   */
  String m_strInstallVersion = "7.1.3 2/20/06";
  String m_strEcmRightsGroup = "$EcmGroup";
  /**
   * Role names that, when the role already exists, are granted to the sysadmin user during
   * install.
   */
  String m_strAdminRole = "ermadmin";
  String m_strRequestor = "ermrequestor";
  /**
   * Fallback version key for the ExtTablesUpgrade entry, used when the
   * ExternalRetentionManager_TableReleaseVersion table gives no dsdVersion.
   */
  String m_currentReleaseVersion = "11.1.1.4.0";
 
  /**
   * Numeric column type codes as strings, passed as the second element of each row given to
   * NorraNoTables.createFieldInfo; for example dID is declared with m_integer and
   * dVitalReviewer with m_varchar and a length of 30.
   */
  public static String m_varchar = Short.toString((short) 6);
  public static String m_trueFalse = Short.toString((short) 1);
  public static String m_integer = Short.toString((short) 3);
  public static String m_date = Short.toString((short) 5);
  public static String m_memo = Short.toString((short) 8);

  /**
   * Always returns 0 and acts only when the cached "filterParameter" is a String. After services
   * load it runs doInstall and then adds the custom WSDL entry. On the uninstall hook it runs
   * doUninstall. Every other hook is ignored.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // Major product versions of 6 or below skip everything; for example a product version "11.1.1"
    // gives 11, so the filter proceeds.
    if (getSignificantVersion() <= 6)
    {
      return 0;
    }

    // The hook name arrives through the context cache rather than as an argument; a missing or
    // non-String value makes the whole call a no-op that returns 0.
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    if ((paramObj != null) && (paramObj instanceof String))
    {
      param = (String)paramObj;
      IdcExtendedLoader loader = null;
      // During startup the context is the loader itself, and its own workspace fills in a null ws.
      // When a Service calls the filter, a fresh loader is created through the class factory and
      // ws is left as passed.
      if ((cxt instanceof IdcExtendedLoader))
      {
        loader = (IdcExtendedLoader)cxt;
        if (ws == null)
        {
          ws = loader.getLoaderWorkspace();
        }
      }
      else if ((cxt instanceof Service))
      {
        // The third argument is the message key reported if the factory cannot build the class.
        loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
      }

      // Both the initial post-install configuration pass and a provisional server skip all work,
      // so schema changes run only on a fully configured server.
      boolean isInitialPostInstallConfig = SharedObjects.getEnvValueAsBoolean("DoInitialPostInstallConfiguration", false);
      if (isInitialPostInstallConfig)
      {
        return 0;
      }
      boolean isProvisional = SharedObjects.getEnvValueAsBoolean("IsProvisionalServer", false);
      if (isProvisional)
      {
        return 0;
      }

      // These two early hooks run before services are loaded, when the queries that doInstall uses
      // may not be available yet, so they return without acting.
      if ((param.equals("extraAfterConfigInit")) || (param.equals("extraBeforeCacheLoadInit")))
      {
        return 0;
      }
      else if (param.equals("extraAfterServicesLoadInit"))
      {
        // doInstall catches its own exceptions, so the WSDL step below still runs even if an
        // upgrade stage failed.
        doInstall(loader, ws, binder, cxt);
       
    		// The custom WSDL entry is added only when the Components table has a row whose name
    		// matches that component; findValue gives null or empty otherwise.
    		DataResultSet enabledComponents = SharedObjects.getTable("Components");
    		String name = ResultSetUtils.findValue(enabledComponents, "name", "UniversalRecordsManager", "name");
    		// A failure here is printed and logged but not rethrown, so the filter still returns 0
    		// and startup continues.
    		if ((name != null) && (name.length() > 0))
        {
          try
          {
            String fileName = "urm_wsdl_custom.hda";
            RmaExternalHandler.addCustomWsdl("LorlaDex", "urm_Version", fileName, false, null);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            SystemUtils.err(e, LocaleUtils.encodeMessage("csErrorUpdateCustomWSDLFile", null, "LorlaDex"));
          }
        }
      }
      else if (param.equals("initSubjects"))
      {
        // nothing to do for initSubjects
      }
      else if (param.equals("ExternalRetentionManagerComponentUninstallFilter"))
      {
        // Triggered by the hook name that matches the uninstall filter, not by a startup phase.
        doUninstall(loader, ws, binder, cxt);
      }
    }
    return 0;
  }

  /**
   * Takes the text before the first dot of the product version and parses it, for example
   * "11.1.1.4.0" gives 11; with no dot the whole string is parsed, and text that is not a number
   * throws NumberFormatException to the caller.
   */
  protected int getSignificantVersion()
  {
    String strVersion = VersionInfo.getProductVersionInfo();
    // indexOf returns -1 when there is no dot, and the string is then used unchanged.
    int nIndex = strVersion.indexOf(".");
    if (nIndex != -1)
    {
      strVersion = strVersion.substring(0, nIndex);
    }
    return Integer.valueOf(strVersion).intValue();
  }

  /**
   * Runs several independent upgrade tracks in a fixed order, each read from and written to the
   * Config table through the loader. Within a track the checks are plain ifs rather than else-ifs,
   * so one call can advance through every remaining stage. Every stage writes its new value right
   * after its work, so an exception resumes from the failed stage on the next call. Any exception
   * in the first try block stops the remaining steps of that block, but the adapter step in the
   * second try block still runs. Always returns 0.
   */
  protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    String compName = "LorlaDex";
    if (binder == null)
    {
      binder = new DataBinder();
    }

    try
    {
      // A null result means no ComponentInstall row exists; the second lookup with version "0"
      // checks for a row that an earlier install may have written under that version.
      String ermInstall = loader.getDBConfigValue("ComponentInstall", compName, "");
      if (ermInstall == null)
      {
        ermInstall = loader.getDBConfigValue("ComponentInstall", compName, "0");
      }

      // Only a stored value of "3" for the current install version skips the role grant; a missing
      // row, any other value, or a missing install row runs it again.
      String ermUpdate = loader.getDBConfigValue("ComponentUpdate", compName, this.m_strInstallVersion);
      // Roles are granted only when they already exist in the role table, and only if sysadmin
      // does not already hold them, so repeating this block adds no duplicate rows.
      if ((ermUpdate == null) || (!ermUpdate.equals("3")) || (ermInstall == null))
      {
        if (hasRole(this.m_strAdminRole, ws))
          checkAndAddRoleToSysadmin(this.m_strAdminRole, ws);
        if (hasRole(this.m_strRequestor, ws))
          checkAndAddRoleToSysadmin(this.m_strRequestor, ws);
        SubjectManager.notifyChanged("userlist");
        // Marks the role grant as done for this install version, and records the install row with
        // value "0" if none was found.
        loader.setDBConfigValue("ComponentUpdate", compName, this.m_strInstallVersion, "3");
        if (ermInstall == null)
        {
          loader.setDBConfigValue("ComponentInstall", compName, "0", "0");
        }
      }

      // First column-addition track. Stored value flow: null adds dUrl and dDocType and becomes
      // "1", then "1" adds dTransferState to make "2", "2" to "5" add xRMProfileTrigger to the RM
      // tables to make "6", "6" adds the depth columns to make "7", and "7" adds the child counts
      // to make "8". For example a stored "6" runs only the last two stages and ends at "8".
      ermUpdate = loader.getDBConfigValue("ComponentUpdate", "LorlaDex FieldAdditions", "7.1.4");
      if (ermUpdate == null)
      {
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("dUrl");
        externalColumnNames.add("dDocType");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItems", "");
        ermUpdate = "1";
        loader.setDBConfigValue("ComponentUpdate", "LorlaDex FieldAdditions", "7.1.4", ermUpdate);
      }
      // Values "3", "4" and "5" are accepted by the next stage as well, so any of them moves
      // straight to the RM-table column and then to "6".
      if (ermUpdate.equals("1"))
      {
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("dTransferState");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItems", "");
        ermUpdate = "2";
        loader.setDBConfigValue("ComponentUpdate", "LorlaDex FieldAdditions", "7.1.4", ermUpdate);
      }
      // The tableExt "RM" makes the column go to each source's table name with "RM" appended,
      // using the definitions in ExternalRetentionManager.ExtItemsRM.
      if ((ermUpdate.equals("2")) || (ermUpdate.equals("3")) || (ermUpdate.equals("4")) || (ermUpdate.equals("5")))
      {
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("xRMProfileTrigger");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRM", "RM");
        ermUpdate = "6";
        loader.setDBConfigValue("ComponentUpdate", "LorlaDex FieldAdditions", "7.1.4", ermUpdate);
      }
      // The default values line up by position with the column names, so after the columns are
      // added dDepth is set to '1', dRootParentID to '-1' and dChildStatus to '0' on every
      // existing row.
      if (ermUpdate.equals("6"))
      {
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("dDepth");
        externalColumnNames.add("dRootParentID");
        externalColumnNames.add("dChildStatus");
        Vector externalDefaultValues = new Vector();
        externalDefaultValues.add("1");
        externalDefaultValues.add("-1");
        externalDefaultValues.add("0");
        // The defaults are applied only because both vectors have the same size;
        // addExternalColumns ignores defaults when the sizes differ.
        addExternalColumns(ws, externalColumnNames, externalDefaultValues, null, false, "ExternalRetentionManager.ExtItems", "");
        ermUpdate = "7";
        loader.setDBConfigValue("ComponentUpdate", "LorlaDex FieldAdditions", "7.1.4", ermUpdate);
      }
      if (ermUpdate.equals("7"))
      {
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("dActualChildCount");
        externalColumnNames.add("dPermChildCount");
        Vector externalDefaultValues = new Vector();
        externalDefaultValues.add("0");
        externalDefaultValues.add("0");
        addExternalColumns(ws, externalColumnNames, externalDefaultValues, null, false, "ExternalRetentionManager.ExtItems", "");
        ermUpdate = "8";
        loader.setDBConfigValue("ComponentUpdate", "LorlaDex FieldAdditions", "7.1.4", ermUpdate);
      }
      
      // Second track, keyed by version "11.1.2.0.0"; a missing row is first recorded as "1" so the
      // stages below start from the primary-key change.
      ermUpdate = loader.getDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0");
      if (ermUpdate == null)
      {
        ermUpdate = "1";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      // For each external source this rebuilds the primary key of the table named with "RH"
      // appended so that it is dID, dVitalReviewer and dReviewDate. A table whose key already
      // contains dReviewDate, in any letter case, is left alone.
      if (ermUpdate.equals("1"))
      {
        // Add dReviewDate to the primary key of each source's RH table
        DataResultSet drs = SharedObjects.getTable("ExternalSource");
        NorraNoTables rmt = new NorraNoTables();
        drs.first();
        while (drs.isRowPresent())
        {
          String tableName = ResultSetUtils.getValue(drs, "tableName") + "RH";
          // The field definitions describe the three key columns to updateTablePrimaryKey;
          // dVitalReviewer is declared with a length of 30.
          String[] primaryKeys = new String[]{"dID", "dVitalReviewer", "dReviewDate"};
          FieldInfo[] attribsfi = NorraNoTables.createFieldInfo( new String[][] {
        		  { "dID", m_integer, null }, 
        		  { "dVitalReviewer", m_varchar, "30" }, 
        		  { "dReviewDate", m_date, null } });
          
          boolean isdReviewDatePrimary = false;
          // The key check compares names without regard to case, because the database may report
          // column names in a different case.
          String[] keys = ws.getPrimaryKeys(tableName);
          for (int i=0; i<keys.length; i++)
          {
        	  if(keys[i].equalsIgnoreCase("dReviewDate"))
        	  {
        		  isdReviewDatePrimary = true;
        		  break;
        	  }
          }
          
          // Skipping tables that already have the column in their key keeps this stage repeatable
          // if it fails partway through the source list.
          if(!isdReviewDatePrimary)
        	  rmt.updateTablePrimaryKey(ws, tableName, primaryKeys, attribsfi);

          drs.next();
        }

        // Stored values "2" and "3" both lead to the next column addition, which then jumps the
        // value to "4".
        ermUpdate = "2";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      if ((ermUpdate.equals("2")) || (ermUpdate.equals("3")))
      {
        // Add xIsAutoDeclassificationDate field to the RM tables
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("xIsAutoDeclassificationDate");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRM", "RM");
        ermUpdate = "4";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      if (ermUpdate.equals("4"))
      {
        // Add xRelatedContentList field to the RM tables
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("xRelatedContentList");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRM", "RM");
        ermUpdate = "5";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      if (ermUpdate.equals("5"))
      {
        // Add xIsRevisionable, xIsEditable, xIsDeletable fields to the RM tables
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("xIsRevisionable");
        externalColumnNames.add("xIsDeletable");
        externalColumnNames.add("xIsEditable");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRM", "RM");
        ermUpdate = "6";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      // Converts each RM row's derived category into four flag columns. The row's category ID is
      // looked up through the cached QcatMeta query, and the result is written with the source's
      // "UrecordsFlags" query. Rows whose category returns no rows are left unchanged.
      if (ermUpdate.equals("6"))
      {
        // Migrate xDerivedCategoryID to xIsRecord, xIsEditable, xIsRevisionable, xIsDeletable fields
        String[] catMetaQuery = {"QcatMeta", "dCategoryID"};
        DataBinder extdb = ErmHandler.loadExternalDataBinder();
        DataResultSet externalSourceRS = (DataResultSet)extdb.getResultSet("ExternalSource");
        externalSourceRS.first();
        while (externalSourceRS.isRowPresent())
        {
          String sourceName = externalSourceRS.getStringValueByName("sourceName");
          String tableName = externalSourceRS.getStringValueByName("tableName");
          // Reads the current RM table directly, limited to rows that have a derived category; the
          // source list here comes from ErmHandler.loadExternalDataBinder, not the shared
          // ExternalSource table used above.
          String query = "SELECT * FROM " + tableName
        	+ "RM WHERE xDerivedCategoryID <> '' AND xDerivedCategoryID IS NOT NULL";
          ResultSet rs = ws.createResultSetSQL(query);
          DataResultSet drs = new DataResultSet();
          drs.copy(rs);
          drs.first();
          while (drs.isRowPresent())
          {
            String dID = drs.getStringValueByName("dID");
            String catID = drs.getStringValueByName("xDerivedCategoryID");
            
            // The query is keyed by category ID and parameterized on dCategoryID, so repeated IDs
            // across rows can be served from the cache.
            DataResultSet catRS = CacheHandler.getCachedQuery(catID, catMetaQuery, ws, binder);
            if (catRS.first())
            {
              String isRevisionable = "1";
              String isEditable = "1";
              String isDeletable = "1";
              String isRecord = "0";
              String limitRevisions = catRS.getStringValueByName("dIsNoRevisionsCategory");
              String limitEdits = catRS.getStringValueByName("dIsNoEditCategory");
              String limitDels = catRS.getStringValueByName("dIsNoDeleteCategory");

              // Revision, edit and delete each turn off when their category flag is "1". For
              // example flags "1", "1" and "1" give revisionable, editable and deletable all "0",
              // which then sets isRecord to "1".
              if (limitRevisions.equals("1"))
                isRevisionable = "0";
              if (limitEdits.equals("1"))
                isEditable = "0";
              if (limitDels.equals("1"))
                isDeletable = "0";
              // A row is marked as a record only when all three permissions end up "0"; any
              // remaining permission keeps isRecord at "0".
              if (isRevisionable.equals("0") && isEditable.equals("0") && isDeletable.equals("0"))
                isRecord = "1";
              
              DataBinder db = new DataBinder();
              db.putLocal("dID", dID);
              db.putLocal("xIsRecord", isRecord);
              db.putLocal("xIsRevisionable", isRevisionable);
              db.putLocal("xIsEditable", isEditable);
              db.putLocal("xIsDeletable", isDeletable);
              
              // The update query name is built from the source name, so each source must define
              // its own "<sourceName>UrecordsFlags" query.
              ws.execute(sourceName + "UrecordsFlags", db);
            }
            drs.next();
          }
          externalSourceRS.next();
        }
        ermUpdate = "7";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }      
      if (ermUpdate.equals("7"))
      {
        // Add xRelatedContentTriggerDate field to the RM tables
        Vector externalColumnNames = new Vector();
        externalColumnNames.add("xRelatedContentTriggerDate");
        addExternalColumns(ws, externalColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRM", "RM");
        ermUpdate = "8";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      // The federated search move is recorded as done even if parts of it only logged errors,
      // because convertFederatedSearchesToDatabase catches its own DataExceptions and
      // ServiceExceptions.
      if (ermUpdate.equals("8"))
      {
        // Migrate federated searches stored on disk to the database
        convertFederatedSearchesToDatabase(ws, binder);
        ermUpdate = "9";
        loader.setDBConfigValue("ComponentUpdate", compName, "11.1.2.0.0", ermUpdate);
      }
      // Separate one-time step that copies the Checkin form's xClassifiedDerivedFromTopic field
      // definition and its values to the CreateExternalItem form; an empty or missing stored value
      // makes it run.
      String ermUpdateDerivedTopic = loader.getDBConfigValue("ComponentUpdate", "LorlaDex CEC_DerivedTopic", "11.1.2.0.0");
      if (ermUpdateDerivedTopic == null || ermUpdateDerivedTopic.length() == 0 )
      {
    	  Properties props = new Properties();
    	  props.put("dFormName", "Checkin");
    	  props.put("dFormField", "xClassifiedDerivedFromTopic");
        PropParameters args = new PropParameters(props);
        // The same props-based args drive both the field query and the later values query, so both
        // read only Checkin rows for that field.
        ResultSet rset = ws.createResultSet("QuieFormField", args);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
    
        boolean updatedDerivedTopic = false;
        drset.first();
        while (drset.isRowPresent())
        {
          // Copies the row's columns into the shared binder and then switches dFormName, so the
          // existence check and the batched insert both target the CreateExternalItem form with
          // the source row's other values.
          RmaCommonHandler.setLocalValuesFromResultSet(drset, binder);
          binder.putLocal("dFormName", "CreateExternalItem");
          // Rows that already exist for the target form are not batched again, which keeps reruns
          // from inserting duplicates.
          rset = ws.createResultSet("QuieFormField", binder);
          if (rset == null || !rset.isRowPresent())
    	  {
            ws.addBatch("IuieFormField", binder);
    	  }
          // Set for every Checkin row found, even when no insert was needed, so the step is
          // recorded as done once any source row exists.
          updatedDerivedTopic = true;
          drset.next();
        }
    
        // Field values go through the same copy-and-check pattern, using the value-level query and
        // insert.
        rset = ws.createResultSet("QuieFieldsValues", args);
        drset = new DataResultSet();
        drset.copy(rset);
    
        drset.first();
        while (drset.isRowPresent())
        {
          RmaCommonHandler.setLocalValuesFromResultSet(drset, binder);
          binder.putLocal("dFormName", "CreateExternalItem");
          rset = ws.createResultSet("QuieFormFieldValue", binder);
          if (rset == null || !rset.isRowPresent())
          {
            ws.addBatch("IuieFormFieldValue", binder);
          }
          drset.next();
        }

        // All inserts from both loops are sent in one batch after both loops finish.
        ws.executeBatch();
        
        // With no Checkin row, nothing is recorded and the step runs again on the next startup.
        if (updatedDerivedTopic)
        {
          ermUpdateDerivedTopic ="1";
          loader.setDBConfigValue("ComponentUpdate", "LorlaDex CEC_DerivedTopic", "11.1.2.0.0", ermUpdateDerivedTopic);
        }
      }
      
      // One-time WSDL migration, done only when the Components table lists the same component as
      // in doFilter and no URM80Wsdl row exists yet.
      DataResultSet enabledComponents = SharedObjects.getTable("Components");
  		String name = ResultSetUtils.findValue(enabledComponents, "name", "UniversalRecordsManager", "name");
  		if ((name != null) && (name.length() > 0))
      {
        // Recorded under a separate key and version so it runs at most once, independent of the
        // other tracks.
        ermUpdate = loader.getDBConfigValue("ComponentUpdate", "URM80Wsdl", "8.0.0");
        if (ermUpdate == null)
        {
          final String wsdlDir = DirectoryLocator.getAppDataDirectory() + "soap/custom/";
          FileUtils.checkOrCreateDirectory(wsdlDir, 3);
          DataBinder oldWsdlBinder = new DataBinder();
          // The soap/custom directory is created first, so the load below has a directory to read
          // wsdl_custom.hda from.
          ResourceUtils.serializeDataBinder(wsdlDir, "wsdl_custom.hda", oldWsdlBinder, false, false);
          DataBinder wsdlBinder = new DataBinder();
          String fileName = "urm_wsdl_custom.hda";
          // Builds the new WSDL binder from the loaded one with the PrinoRen entry removed, then
          // adds this component's entry to it; the true flag goes together with the prepared
          // binder.
          wsdlBinder = RmaExternalHandler.removeCustomWsdl("PrinoRen", oldWsdlBinder);
          RmaExternalHandler.addCustomWsdl("LorlaDex", "urm_Version", fileName, true, wsdlBinder);
          ermUpdate = "1";
          loader.setDBConfigValue("ComponentUpdate", "URM80Wsdl", "8.0.0", ermUpdate);
        }
      }
  		// The version key for the table-column check comes from the first row's dsdVersion, cut to
  		// at most 50 characters; if that table or value is missing, m_currentReleaseVersion is
  		// used. A new release value therefore triggers a fresh check.
  		String extTableUpdateReleaseVersion = this.m_currentReleaseVersion;
  		DataResultSet extRtmTableList = SharedObjects.getTable("ExternalRetentionManager_TableReleaseVersion");

  		if ((extRtmTableList != null) && (extRtmTableList.getNumRows() > 0))
  		{
  			String dsdVersion = extRtmTableList.getStringValueByName("dsdVersion");
  			if ((dsdVersion != null) && (dsdVersion.length() > 0))
  			{
  				// Truncation keeps the key within 50 characters, for example a 60-character
  				// dsdVersion keeps only its first 50 characters.
  				if (dsdVersion.length() > 50)
  				{
  					dsdVersion = dsdVersion.substring(0, 50);
  				}
  				extTableUpdateReleaseVersion = dsdVersion;
  			}
  		}
  		// A null result means this release has not yet checked the source tables, so the column
  		// comparison below runs.
  		String ermUpdateMetaColumns = loader.getDBConfigValue("ComponentUpdate", "LorlaDex ExtTablesUpgrade", extTableUpdateReleaseVersion);

  		if (ermUpdateMetaColumns == null)
  		{
  			try
  			{
  				Vector externalRMColumnNames = new Vector();
  				Vector externalRevTableColumnNames = new Vector();
  				Vector contentRSTableColumnNames = new Vector();
  				// Each shared definition table is copied while holding its lock, so the loops
  				// below read private copies that other threads cannot change midway.
  				DataResultSet extItemsMainRmFields = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");
  				DataResultSet extItemsRmFields = new DataResultSet();
  				// The lock object is the shared table itself, the same object that
  				// addExternalColumns locks when copying ExternalSource.
  				Object lock = extItemsMainRmFields;
  				synchronized(lock)
  				{
  					extItemsRmFields.copy(extItemsMainRmFields);
  				}

  				DataResultSet extItemsMainRevTableFields = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
  				DataResultSet extItemsRevTableFields = new DataResultSet();
  				lock = extItemsMainRevTableFields;
  				synchronized(lock)
  				{
  					extItemsRevTableFields.copy(extItemsMainRevTableFields);
  				}

  				DataResultSet externalSourceMainRS = SharedObjects.getTable("ExternalSource");
  				DataResultSet externalSourceRS = new DataResultSet();
  				lock = externalSourceMainRS;
  				synchronized(lock)
  				{
  					externalSourceRS.copy(externalSourceMainRS);
  				}
  				
  				DataResultSet extItemsMainContentRSTableFields = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRS");
          DataResultSet extItemsContentRSTableFields = new DataResultSet();
          lock = extItemsMainContentRSTableFields;
          synchronized(lock)
          {
            extItemsContentRSTableFields.copy(extItemsMainContentRSTableFields);
          }

  				// For every source except Physical, compares the RM, base and RS tables with their
  				// definition lists and collects the names of columns missing from each table;
  				// names are collected across all sources before any column is added.
  				externalSourceRS.first();
  				while (externalSourceRS.isRowPresent())
  				{
  					String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
						String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]) + "RM";
						String revTableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
						String contentRSTableName = revTableName + "RS";
  					boolean defaultSource = false;

  					// Physical is skipped entirely when the physical content add-on is not
  					// installed; when it is installed it is marked as the default source and still
  					// skipped by the check below, so it is never compared.
  					if (sourceName.equals("Physical"))
  					{
  						boolean isPcmInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", false);
  						if (!isPcmInstalled)
  						{
  							// skip to the next source
  							externalSourceRS.next();
  							continue;
  						}
  						defaultSource = true;
  					}

  					// Only non-default sources have their tables compared, so a source named
  					// Physical never gets columns added here.
  					if (!defaultSource)
  					{
  						FieldInfo[] fieldInfo = ws.getColumnList(tableName);
  						lock = extItemsRmFields;
  						synchronized(lock)
  						{
  							int columnNameIndex = extItemsRmFields.getFieldInfoIndex("dColumnName");
  							extItemsRmFields.first();
  							while (extItemsRmFields.isRowPresent())
  							{
  								String columnName = extItemsRmFields.getStringValue(columnNameIndex);
  								// isColumnExistsInTable checks the column name against the column
  								// list read once per table, instead of querying the database for
  								// every column.
  								if (!CUCommonUtils.isColumnExistsInTable(ws, columnName, fieldInfo))
  								{
  									externalRMColumnNames.add(columnName);
  								}

  								extItemsRmFields.next();
  							}
  						}

  						FieldInfo[] revfieldInfo = ws.getColumnList(revTableName);
  						lock = extItemsRevTableFields;
  						synchronized(lock)
  						{
  							int columnNameIndex = extItemsRevTableFields.getFieldInfoIndex("dColumnName");
  							extItemsRevTableFields.first();
  							while (extItemsRevTableFields.isRowPresent())
  							{
  								String columnName = extItemsRevTableFields.getStringValue(columnNameIndex);
  								if (!CUCommonUtils.isColumnExistsInTable(ws, columnName, revfieldInfo))
  								{
  									externalRevTableColumnNames.add(columnName);
  								}

  								extItemsRevTableFields.next();
  							}
  						}
  						
  						FieldInfo[] contentRSfieldInfo = ws.getColumnList(contentRSTableName);
  						lock = extItemsContentRSTableFields;
  						synchronized(lock)
  						{
  							int columnNameIndex = extItemsContentRSTableFields.getFieldInfoIndex("dColumnName");
  							extItemsContentRSTableFields.first();
  							while (extItemsContentRSTableFields.isRowPresent())
  							{
  								String columnName = extItemsContentRSTableFields.getStringValue(columnNameIndex);
  								if (!CUCommonUtils.isColumnExistsInTable(ws, columnName, contentRSfieldInfo))
  								{
  									contentRSTableColumnNames.add(columnName);
  								}

  								extItemsContentRSTableFields.next();
  							}
  						}
  					}

            externalSourceRS.next();
  				}

  				// Each kind of table gets one addExternalColumns call with every name that was
  				// missing in any source; addExternalColumns then skips, per table, the columns
  				// that already exist.
  				if (externalRMColumnNames.size() > 0)
  				{
  					addExternalColumns(ws, externalRMColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRM", "RM");
  				}

  				if (externalRevTableColumnNames.size() > 0)
  				{
  					addExternalColumns(ws, externalRevTableColumnNames, null, null, false, "ExternalRetentionManager.ExtItems", "");
  				}
  				
  				if (contentRSTableColumnNames.size() > 0)
  				{
  					addExternalColumns(ws, contentRSTableColumnNames, null, null, false, "ExternalRetentionManager.ExtItemsRS", "RS");
  				}

  				// Recorded only after all three additions succeed; any exception goes to the catch
  				// below, nothing is recorded, and the check runs again on the next startup.
  				loader.setDBConfigValue("ComponentUpdate", "LorlaDex ExtTablesUpgrade", extTableUpdateReleaseVersion, "1");
  			}
  			catch (Exception e)
  			{
  				// Errors in this step are logged and do not reach the outer catch, so the rest of
  				// doInstall continues.
  				Report.error("erm", "ExternalSource RM table column addition error", e);
  			}
  		}

    }
    catch (Exception e)
    {
      // Any exception in the stages above ends the remaining stages of this block; values already
      // recorded make the next startup resume at the failed stage.
      e.printStackTrace();
      SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName));
    }

    // Kept in its own try so the adapter notice is checked even when an earlier stage threw.
    try
    {
    	String ermUpdateAdpater = loader.getDBConfigValue("ComponentUpdate", "LorlaDex AdapterUpdate", "11.1.4.0.0");
    	if(ermUpdateAdpater == null || ermUpdateAdpater.length() == 0 )
    	{
    		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
    		// More than one ExternalSource row means adapters must be updated. Batch services are
    		// disabled in the environment, the DevUpdate flag is stored as "0", and an alert is
    		// raised. With one row or fewer the flag is stored as "1" and no alert is raised.
    		if(externalSourceRS.getNumRows() > 1)
    		{
    			// This sets only the in-memory environment value for the running server.
    			SharedObjects.putEnvironmentValue("DisableRmaBatchServices","1");
    			loader.setDBConfigValue("DevUpdate", "AdapterUpgrade", "1", "0");

    			DataBinder db = new DataBinder();
    			db.putLocal("alertId", "UpdateUCMAdapters");
    			db.putLocal("alertMsg", "wwErmUpdateCSAdapters");
    			db.putLocal("alertUrl", "?IdcService=CONFIG_UCM_ADAPTER_SOURCES_FORM");

    			// The alert trigger set has a single row, so the alert is shown to users who hold
    			// the admin.rm right under rmaRights.
    			DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
    			String[] trigger1 = {"rmaRights","admin.rm"}; 
    			drset.addRowWithList(StringUtils.convertToList(trigger1));
    			db.addResultSet("AlertTriggers", drset);

    			AlertUtils.setAlert(db);
    		}
    		else
    		{
    			loader.setDBConfigValue("DevUpdate", "AdapterUpgrade", "1", "1");
    		}
    		// Recorded after either branch, so the alert is raised at most once per stored adapter
    		// version.
    		ermUpdateAdpater ="1";
    		loader.setDBConfigValue("ComponentUpdate", "LorlaDex AdapterUpdate", "11.1.4.0.0", ermUpdateAdpater);
    	}
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    	SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName));
    }
    
    return 0;
  }

  /**
   * Deletes this component's ComponentInstall and ComponentUpdate rows from Config, so a later
   * install runs the install and update stages again from the start. A failure is logged and 0 is
   * still returned.
   */
  protected int doUninstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    String compName = "LorlaDex";
    try
    {
      // Only rows whose dName equals compName are removed; rows stored under other names stay.
      ws.executeSQL("DELETE FROM Config WHERE (dSection = 'ComponentInstall' OR dSection = 'ComponentUpdate') AND (dName = '" + compName + "')");
    }
    catch (Exception e)
    {
      SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToUninstallComponent", compName));
    }
    return 0;
  }

  protected void addExternalColumns(Workspace ws, Vector columnNames)
  throws DataException, ServiceException
  {
    DataResultSet externalItemsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
    DataResultSet newExternalColumns = new DataResultSet();
    
    newExternalColumns.copyFieldInfo(externalItemsRS);

    Enumeration columnEnum = columnNames.elements();
    while (columnEnum.hasMoreElements())
    {
      String columnName = (String)columnEnum.nextElement();
      Vector newExternalRow = RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRS, "dColumnName", columnName);
      newExternalColumns.addRow(newExternalRow);
    }

    DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");

    externalSourceRS.first();
    while (externalSourceRS.isRowPresent())
    {
      String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
      if (!sourceName.equals("Physical"))
      {
        String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
        RecordsProcessingUtils.addColumnsToTable(ws, tableName, newExternalColumns);
      }
      externalSourceRS.next();
    }
  }

  /**
   * Adds the named columns, defined in the shared table tableInfo and matched by dColumnName, to
   * every source's table whose name ends in tableExt. It skips columns the table already has. When
   * defaultValues has the same size as columnNames, it then fills each column with its matching
   * default, optionally limited by the matching entry of whereStrings.
   */
  protected void addExternalColumns(Workspace ws, Vector columnNames, Vector defaultValues, Vector whereStrings, boolean setValuesOnDefaultSource, String tableInfo, String tableExt)
  throws DataException, ServiceException
  {
    // Column definitions are looked up by dColumnName in tableInfo, so each name passed must have
    // a row there.
    DataResultSet externalItemsRS = SharedObjects.getTable(tableInfo);
    DataResultSet newExternalColumns = new DataResultSet();
    
    newExternalColumns.copyFieldInfo(externalItemsRS);

    Enumeration columnEnum = columnNames.elements();
    while (columnEnum.hasMoreElements())
    {
      String columnName = (String)columnEnum.nextElement();
      Vector newExternalRow = RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRS, "dColumnName", columnName);
      newExternalColumns.addRow(newExternalRow);
    }

    // The ExternalSource table is copied while holding its lock, so the loop walks a stable
    // snapshot.
    DataResultSet externalSourceRS = new DataResultSet();
    DataResultSet tempSet = SharedObjects.getTable("ExternalSource");
    Object lock = tempSet;
    synchronized(lock)
    {
      externalSourceRS.copy(tempSet);
    }

    externalSourceRS.first();
    while (externalSourceRS.isRowPresent())
    {
      String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
	  String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
	  // tableExt picks the table family: "" for the base table, "RM" or "RS" for the tables named
	  // with those suffixes.
	  tableName = tableName + tableExt;
      boolean defaultSource = false;
      // Physical is skipped entirely when the add-on is not installed; when it is installed it
      // only receives default values, and only if setValuesOnDefaultSource is true.
      if (sourceName.equals("Physical"))
      {
        boolean isPcmInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", false);
        if (!isPcmInstalled)
        {
          // skip to the next source
          externalSourceRS.next();
          continue;
        }
        defaultSource = true;
      }
      // For the Physical source this block runs only for the default-value update; columns are
      // never added to its tables.
      if ((!defaultSource) || (setValuesOnDefaultSource))
      {
      
        // Works on a copy of the new column rows per table, so deletions for one table do not
        // affect the next source.
        if (!defaultSource) 
        {
    	  // copy the new columns and drop those that already exist in the table
    	  MutableResultSet tempResultSet = new DataResultSet();
    	  tempResultSet.copy(newExternalColumns);
    	  tempResultSet.first();
    	  while(tempResultSet.isRowPresent())
    	  {
    		String columnName = tempResultSet.getStringValueByName("dColumnName");
    		if(CUCommonUtils.isColumnExistsInTable(ws, tableName, columnName))
    		{
    		   tempResultSet.deleteCurrentRow();
    		}
    		else
    		{
  	      // The cursor moves forward only when a row is kept; after deleteCurrentRow the loop
  	      // tests the row now under the cursor without advancing.
  	      if ( tempResultSet.isRowPresent() )
    		   tempResultSet.next();
    		}
    	  }
    		  
    	  // If every column already exists, no ALTER is attempted for this table.
    	  if(tempResultSet.getNumRows() > 0)
          RecordsProcessingUtils.addColumnsToTable(ws, tableName, (DataResultSet) tempResultSet);
        }

        // The size check pairs defaults with columns by position; a null list or a size mismatch
        // skips all value updates.
        if ((defaultValues != null) && (defaultValues.size() == columnNames.size()))
        {
          int numColumns = columnNames.size();
          for (int columnIndex = 0; columnIndex < numColumns; columnIndex++)
          {
            String columnName = (String)columnNames.get(columnIndex);
            String defaultValue = (String)defaultValues.get(columnIndex);
            // A "column:" prefix copies another column's value, for example "column:dID" gives
            // "set X=dID"; any other value becomes a quoted literal, for example "1" gives "set
            // X='1'".
            if (defaultValue.startsWith("column:"))
            {
              defaultValue = defaultValue.substring(7);
            }
            else
            {
              defaultValue = "'" + defaultValue + "'";
            }
            // Without a matching whereStrings list the UPDATE has no WHERE clause and sets the
            // column on every row of the table; each where string is appended as written, so it
            // must include its own WHERE keyword.
            String sql = "UPDATE " + tableName + " set " + columnName + "=" + defaultValue;
            if ((whereStrings != null) && (whereStrings.size() == numColumns))
            {
              String whereClause = (String)whereStrings.get(columnIndex);
              sql = sql + " " + whereClause;
            }
            ws.executeSQL(sql);
          }
        }
      }
      externalSourceRS.next();
    }
  }

  /**
   * Returns true when the Qrole query finds at least one row for the given role name.
   */
  protected boolean hasRole(String strRole, Workspace ws) throws DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dRoleName", strRole);
    ResultSet rs = ws.createResultSet("Qrole", db);
    if (rs.isEmpty())
    {
      return false;
    }
    return true;
  }

  /**
   * Grants the role to sysadmin by inserting a UserSecurityAttributes row of type role, only when
   * no such row exists yet, so calling it again adds nothing.
   */
  protected void checkAndAddRoleToSysadmin(String strRole, Workspace ws)
    throws ServiceException, DataException
  {
    String query = "SELECT * FROM UserSecurityAttributes WHERE dUserName = 'sysadmin' AND dAttributeType = 'role' AND dAttributeName = '" + strRole + "'";
    ResultSet rset = ws.createResultSetSQL(query);
    if ((rset == null) || (rset.isEmpty()))
    {
      // The privilege value 15 is written as stored in the code.
      ws.executeSQL("insert into UserSecurityAttributes (dUserName, dAttributeName, dAttributeType,dAttributePrivilege) values ('sysadmin', '" + strRole + "', 'role', 15)");
    }
  }
  
 /**
  * Moves saved federated searches from hda files on disk into the FederatedSearch tables. First it
  * reads search requests, their sources and their criteria from the search data, and then it
  * checks in result zips listed in the working directory's index files. Each insert is preceded by
  * an existence query, so a rerun skips rows already present, and DataExceptions are logged per
  * row without stopping the loop.
  */
 protected void convertFederatedSearchesToDatabase(Workspace ws, DataBinder binder)
 {
   DataBinder searchBinder = null;
   try 
   {
   	// Loads the data under the externalretentionmanager/search location; a ServiceException is
   	// only logged.
   	searchBinder = ErmHandler.loadExternalData("externalretentionmanager/search", "search");
   } 
   catch (ServiceException se) 
   {
   	se.printStackTrace();
   	SystemUtils.err(se, LocaleUtils.encodeMessage("csErmUnableToLoadSearchIndex", null));
   }

   // Each searchRequests row is one saved search, whose dSearchTaskID keys every related row in
   // the three tables.
   ResultSet searchRequestsRS = (searchBinder == null) ? null : searchBinder.getResultSet("searchRequests");
   if (searchRequestsRS != null) 
   {
     // Traverse through search requests
     // Save searchQuery to FederatedSearch
     // Save searchStatus to FederatedSearchSource
	 searchRequestsRS.first();
     while (searchRequestsRS.isRowPresent()) 
     {
     	String dSearchTaskID = searchRequestsRS.getStringValueByName("dSearchTaskID");
     	String dDocAuthor = searchRequestsRS.getStringValueByName("dDocAuthor");
     	String searchTaskName = searchRequestsRS.getStringValueByName("searchTaskName");
     	String sourceList = searchRequestsRS.getStringValueByName("sourceList");
     	String searchCompletedList = searchRequestsRS.getStringValueByName("searchCompletedList");
     	String isIncludeContent = searchRequestsRS.getStringValueByName("isIncludeContent");
     	String searchEngine = searchRequestsRS.getStringValueByName("searchEngine");

     	// save searchQuery to FederatedSearch
   		DataBinder db = new DataBinder();
   		db.putLocal("dSearchTaskID",dSearchTaskID);
   		ResultSet rset = null;
      try 
      {
   		  rset = ws.createResultSet("QfederatedSearch", db);
   		} 
      catch (DataException de) 
      {
	      de.printStackTrace();
	      SystemUtils.err(de, LocaleUtils.encodeMessage("csErmTableDoesNotExist", "FederatedSearches"));
		  }
   		// New searches get a result count of 20 and ascending sort on dSource, since the stored
   		// requests carry no such settings.
   		if (rset == null || rset.isEmpty()) 
      {
   			db = new DataBinder();
   			db.putLocal("dSearchTaskID", dSearchTaskID);
   			db.putLocal("searchTaskName", searchTaskName);
   			db.putLocal("dDocAuthor", dDocAuthor);
   			db.putLocal("isIncludeContent", isIncludeContent);
   			db.putLocal("searchEngine", searchEngine);
   			db.putLocal("resultCount", "20");
   			db.putLocal("sortField", "dSource");
   			db.putLocal("sortOrder", "Asc");
   	        try 
            {
   			  ws.execute("IfederatedSearch", db);
   			} 
            catch (DataException de) 
            {
   			  de.printStackTrace();
   			  SystemUtils.err(de, LocaleUtils.encodeMessage("csErmUnableToInsertIntoTable", "FederatedSearches"));
   		    }
   		}
   		
   	// save searchStatus to FederatedSearchSource
    	if (isIncludeContent == null || !isIncludeContent.equals("1")) 
        {
    		  isIncludeContent= "0";
    	  }
    	// With an empty sourceList, no source rows are written for the search.
    	String[] sources = new String[0];
    	
      if (sourceList != null && sourceList.length() > 0) 
      {
    		sources = sourceList.split(",");
    	}
    	List<String> completedSources = new ArrayList<String>();
      if (searchCompletedList != null && searchCompletedList.length() > 0) 
      {
    		// Completed entries are trimmed as they are split, and each source below is trimmed
    		// first. For example sourceList "A, B" with completed "A" stores A as
    		// complete "1" and B as "0".
    		completedSources = Arrays.asList(searchCompletedList.trim().split("\\s*,\\s*"));
    	}
    	for (String source: sources) 
      {
    		source = source.trim();
    		db = new DataBinder();
    		db.putLocal("dSearchTaskID",dSearchTaskID);
    		db.putLocal("dSource",source);
    		rset = null;
        try 
        {
		  		rset = ws.createResultSet("QfederatedSearchSource", db);
    		} 
        catch (DataException de) 
        {
	    		de.printStackTrace();
	    		SystemUtils.err(de, LocaleUtils.encodeMessage("csErmTableDoesNotExist", "FederatedSearchSources"));
    		}
    		if (rset == null || rset.isEmpty()) 
        {
    			String isSearchComplete = "0";
    			// The completion flag is set only when the source's row is first inserted; an
    			// existing row keeps its stored flag.
    			if (completedSources.contains(source)) 
          {
    				isSearchComplete = "1";
    			}
    			db = new DataBinder();
    			db.putLocal("dSearchTaskID",dSearchTaskID);
    			db.putLocal("dSource",source);
    			db.putLocal("isSearchComplete",isSearchComplete);
        		try 
            {
    			  ws.execute("IfederatedSearchSource", db);
    			}
          catch (DataException de) 
          {
    			  de.printStackTrace();
    			  SystemUtils.err(de, LocaleUtils.encodeMessage("csErmUnableToInsertIntoTable", "FederatedSearchSources"));
    			}
    		}
    	}
    	
    	// copy search criteria from search.hda to the FederatedSearchCriteria table
    	ResultSet criteriaRS = searchBinder.getResultSet(dSearchTaskID);
    	// Criteria live in a result set named by the task ID. Rows are numbered from 1, and order
    	// advances for every row, so a criterion that already exists at its order is skipped and
    	// the next row is checked at the next order.
    	int order = 1;
    	if (criteriaRS != null)
    	  criteriaRS.first();
        while (criteriaRS != null && criteriaRS.isRowPresent()) 
        {
        	String conjunction = criteriaRS.getStringValueByName("conjunction");
			// A row with a conjunction is stored as a conjunction step; any other row is stored as
			// a field, operator and value comparison.
			if (conjunction != null && conjunction.length() > 0) 
            {
        		db = new DataBinder();
        		db.putLocal("dSearchTaskID",dSearchTaskID);
        		db.putLocal("critOrder",String.valueOf(order));
        		rset = null;
            try 
            {
        		  rset = ws.createResultSet("QfederatedSearchCriteriaByOrder", db);
        		} 
            catch (DataException de) 
            {
		    		  de.printStackTrace();
		    		  SystemUtils.err(de, LocaleUtils.encodeMessage("csErmTableDoesNotExist", "FederatedSearchCriteria"));
    			}
    			if (rset == null || rset.isEmpty()) 
                {
	        		db = new DataBinder();
	        		db.putLocal("dSearchTaskID",dSearchTaskID);
	        		// Stores the current order; the counter moves on after each criterion row.
	        		db.putLocal("critOrder",String.valueOf(order));
	        		db.putLocal("critConjunction",conjunction);
                try 
                {
	        		 ws.execute("IfederatedSearchCriteriaConjunction", db);
	        	} 
                catch (DataException de) 
                {
			    		  de.printStackTrace();
			    		  SystemUtils.err(de, LocaleUtils.encodeMessage("csErmUnableToInsertIntoTable", "FederatedSearchCriteria"));
	        		}
    			}
        	} 
            else 
            {
	        	String field = criteriaRS.getStringValueByName("field");
	        	String operator = criteriaRS.getStringValueByName("operator");
	        	String value = criteriaRS.getStringValueByName("value");
	        	db = new DataBinder();
	    		db.putLocal("dSearchTaskID",dSearchTaskID);
	    		db.putLocal("critOrder",String.valueOf(order));
	    		rset = null;
                try {
		    		rset = ws.createResultSet("QfederatedSearchCriteriaByOrder", db);
		    	} 
                catch (DataException de) 
                {
				  de.printStackTrace();
				  SystemUtils.err(de, LocaleUtils.encodeMessage("csErmTableDoesNotExist", "FederatedSearchCriteria"));
		    	}
        		  if (rset == null || rset.isEmpty()) 
                {
		    		  db = new DataBinder();
		    		  db.putLocal("dSearchTaskID",dSearchTaskID);
		    		  db.putLocal("critOrder",String.valueOf(order));
		    		  db.putLocal("critField",field);
		    		  db.putLocal("critOperator",operator);
		    		  db.putLocal("critValue",value);
		            try 
                {
		    			  ws.execute("IfederatedSearchCriteriaFieldOpValue", db);
		    		  } 
                catch (DataException de) 
                {
		    			  de.printStackTrace();
		    			  SystemUtils.err(de, LocaleUtils.encodeMessage("csErmUnableToInsertIntoTable", "FederatedSearchCriteria"));
		    		  }
        			}
        	  }
			order++;
			criteriaRS.next();
        }
        
    	searchRequestsRS.next();
    }
   }
   
    // The zip data is read from ExternalSearchWorkingDirectory when it is set, otherwise from the
    // same search folder under the legacy app data directory; fileSlashes normalizes the
    // separators.
    String workingDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
    if(workingDir == null || workingDir.length() == 0)
    {
    	workingDir = LegacyDirectoryLocator.getAppDataDirectory() + "externalretentionmanager/search";
    }
    workingDir = FileUtils.fileSlashes(workingDir);
    DataBinder zipIndexBinder = null;
    try 
    {
    	// The main index file lists each search task and source pair that has result zips on disk.
    	zipIndexBinder = ErmHandler.loadExternalData(workingDir, "index", true);
    } 
    catch (ServiceException se) 
    {
    	se.printStackTrace();
    	SystemUtils.err(se, LocaleUtils.encodeMessage("csErmUnableToLoadMainZipIndex", null));
    }

    // Every task and source pair has its own index under workingDir/<taskID>/<source>, whose
    // searchResultsList rows name the zip files.
    ResultSet searchTasksRS = (zipIndexBinder == null) ? null : zipIndexBinder.getResultSet("searchTasks");
    if (searchTasksRS != null) 
    {
	  // Traverse through zip entries in the index file on disk
	  // Save entry to FederatedSearchZips
    	
  	  // Traverse through search tasks
  	  searchTasksRS.first();
        while (searchTasksRS.isRowPresent()) 
        {
    		String dSource = searchTasksRS.getStringValueByName("dSource");
        	String dSearchTaskID = searchTasksRS.getStringValueByName("dSearchTaskID");    

          // Get searchResultsList ResultSet and traverse
          // Save to FederatedSearchZips table
          String zipBinderPath = workingDir + "/" + dSearchTaskID + "/" + dSource;
          // A ServiceException while loading a pair's index is only logged.
          DataBinder zipBinder = null;
          try 
          {
        	  zipBinder = ErmHandler.loadExternalData(zipBinderPath, "index", true);
          } 
          catch (ServiceException se) 
          {
        	  se.printStackTrace();
        	  SystemUtils.err(se, LocaleUtils.encodeMessage("csErmUnableToLoadZipIndexFor", dSearchTaskID, dSource));
          }

          ResultSet zipsRS = (zipBinder == null) ? null : zipBinder.getResultSet("searchResultsList");
          if (zipsRS != null) 
          {
        	// Starts at 1 for each task and source pair and advances for every listed zip, whether
        	// it is inserted or skipped, so names follow the list position.
        	int zipCount = 1;
		    zipsRS.first();
            while (zipsRS.isRowPresent()) 
            {
              String filename = zipsRS.getStringValueByName("filename");
              String itemCount = zipsRS.getStringValueByName("itemCount");
              String fileCount = zipsRS.getStringValueByName("fileCount");

              // save searchResultsList to FederatedSearchZips
              String dDocName = "FedSrchRes_" + dSearchTaskID + "_" + dSource + "_" + zipCount++;
              // The document name is built as FedSrchRes_<taskID>_<source>_<n>; for example the
              // third zip of task 12 from source S1 is FedSrchRes_12_S1_3.
              DataBinder db = new DataBinder();
              db.putLocal("dDocName",dDocName);
              ResultSet rset = null;
              try 
              {
			  	rset = ws.createResultSet("QfederatedSearchZip", db);
			  } 
              catch (DataException de) 
              {
		    	de.printStackTrace();
		    	SystemUtils.err(de, LocaleUtils.encodeMessage("csErmTableDoesNotExist", "FederatedSearchZips"));
		      }
			  // Zips already present in FederatedSearchZips are skipped, so a rerun neither checks
			  // them in again nor inserts them twice.
			  if (rset == null || rset.isEmpty()) 
              {
				// The caller's binder carries dDocName into both the document query and the
				// check-in below.
				binder.putLocal("dDocName",dDocName);
				ResultSet docNameRS = null;
        		try 
                {
        		  docNameRS = ws.createResultSet("QdocName", binder);
        		} 
                catch (DataException de) 
                {
		    		de.printStackTrace();
		    		SystemUtils.err(de, LocaleUtils.encodeMessage("csErmQueryForZipFailed", dDocName));
		    	}
        		// The zip is checked in only when no document with that name exists. The
        		// FederatedSearchZips row is inserted in either case, so a document left by an
        		// earlier partial run is linked without a second check-in.
        		if (docNameRS == null || docNameRS.isEmpty()) 
                {
        			// Check in the zip file under the generated document name
                	String searchZipFilePath = zipBinderPath + "/" + filename + ".zip";
                	searchZipFilePath = FileUtils.fileSlashes(searchZipFilePath);
                	// The zip is copied to a new temp file first, and the check-in reads from that
                	// copy rather than from the working directory.
                	String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
				try 
                {
					FileUtils.copyFile(searchZipFilePath, tempFilePath);
				} 
                catch (ServiceException se) 
                {
					se.printStackTrace();
		    		SystemUtils.err(se, LocaleUtils.encodeMessage("csErmCopyZipFileFailed", searchZipFilePath, tempFilePath));
				}
        			try 
                    {
					// Check-in failures are logged and the tracking row is still inserted below.
					ErmHandler.checkinFederatedSearchResults(ws, binder, "federatedsearch", dDocName, tempFilePath);
				} 
                catch (Exception e) 
                {
					e.printStackTrace();
		    		SystemUtils.err(e, LocaleUtils.encodeMessage("csErmCheckinZipFileFailed", dDocName));
				}
        		}

         		// Links the checked-in document to its search task and source and keeps the item
         		// and file counts from the index.
         		db = new DataBinder();
        		db.putLocal("dDocName", dDocName);
        		db.putLocal("dSearchTaskID", dSearchTaskID);
        		db.putLocal("dSource", dSource);
        		db.putLocal("itemCount", itemCount);
        		db.putLocal("fileCount", fileCount);
        		try 
                {
        			ws.execute("IfederatedSearchZip", db);
        		} 
                catch (DataException de) 
                {
        			de.printStackTrace();
        			SystemUtils.err(de, LocaleUtils.encodeMessage("csErmUnableToInsertIntoTable", "FederatedSearchZips"));
        		}
              }
              
              zipsRS.next();
            }
          }
          
          searchTasksRS.next();
        }
    }  
}

  /**
   * Returns a fixed release descriptor string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 92752 $";
  }
}
