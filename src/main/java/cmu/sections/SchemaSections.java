/*
 * Provides the schema section handler: it lists schema views, schema tables and schema relations
 * from shared configuration tables, exports and imports single items through server services, and
 * records which schema tables each view or relation depends on. Export fetches an item's data into
 * a binder and stores it under the key type + "_" + section. Import and import-time dependency
 * discovery read that same stored binder back. Import first probes whether the item already exists
 * on the target, then adds it, or edits it when overwrite is allowed. System tables are left out
 * of listings and dependencies through the shared lookup in checkIfSystemTable.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ClassHelper;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** Schema views, table definitions and relations */
public class SchemaSections implements CmuSectionInterface
{
  /**
   * {@inheritDoc} -- Storing each table for view and relations. Table definitions
     are treated as an independent section whose dependencies are not discovered but
     are item-item relationships.
   */
  public void calculateDependencies(String type, String section, Workspace workspace,
    CmuTaskActionData taskData, ExecutionContext context) throws ServiceException
  {
      boolean isImport = false;
      String infoService = "";
      String[] tableList = new String[0];

      CmuSection cmuSection = CmuManager.getCmuSection(type);
      String sectionKey = cmuSection.getSectionItemPrimaryKey();

      try
      {
        // A missing isImport option surfaces as a ServiceException, so dependency discovery stops
        // before any service runs.
        isImport = taskData.checkActionOption("isImport");
      }
      catch(DataException dataex)
      {
        throw new ServiceException(dataex);
      }

      // Views depend on one table field and relations on two; schema tables have no discovered
      // dependencies and leave here.
      if (type.equalsIgnoreCase("schemaview"))
      {
        tableList = new String[] { "schTableName" };
        infoService = "GET_SCHEMA_VIEW_INFO";
      }
      else if (type.equalsIgnoreCase("schemarelations"))
      {
        tableList = new String[] { "schTable1Table", "schTable2Table" };
        infoService = "GET_SCHEMA_RELATIONS";
      }
      else
      {
        return; // Do nothing for other types
      }

      DataBinder binder = null;
      if (isImport == true)
      {
        // On import the item is not on this system yet, so its data comes from the binder that
        // doExport stored under type_section.
        binder = taskData.getResultBinder(type + "_" + section);
      }
      else
      {
        // On export the item's current definition is fetched live, keyed by the section's primary
        // key field.
        binder = new DataBinder();
        binder.putLocal(sectionKey, section);
        try
        {
          taskData.executeService(infoService, binder, workspace);
          if (type.equalsIgnoreCase("schemarelations"))
          {
            // The relation's row is located in the shared SchemaRelationConfig table and its
            // columns become the binder's local data, so schTable1Table and schTable2Table are
            // read from there. A missing table or row is reported as csCmuRelationMissing.
            DataResultSet rset = SharedObjects.getTable("SchemaRelationConfig");
            Vector row = null;
            if (rset != null)
            {
              int idx = ResultSetUtils.getIndexMustExist(rset, sectionKey);
              row = rset.findRow(idx, section);
            }
            if (row == null)
            {
              throw new ServiceException("csCmuRelationMissing");
            }
            binder.setLocalData(rset.getCurrentRowProps());
          }
        }
        catch(DataException dataex)
        {
          throw new ServiceException(dataex);
        }
      }

      // Each listed field names one table; an empty or absent field is traced and skipped, so a
      // relation with only one table filled yields one dependency.
      for (int i=0; i<tableList.length; i++)
      {
        String tableName = binder.getAllowMissing(tableList[i]);
        if (tableName == null || tableName.length() == 0)
        {
          cmu.CmuManager.trace("cmu", tableList[i] + " is empty for " + section);
          continue;
        }

        // Check for SharedObjectsTable view type.
        String viewType = binder.getAllowMissing("schViewType");
        // This check reads the same binder value on every pass, so a SharedObjectsTable view skips
        // all of its table fields.
        if ((viewType != null) && viewType.equalsIgnoreCase("SharedObjectsTable"))
        {
          // Dependencies does not exist for this type of views.
          continue;
        }

        // On import a table becomes a dependency only when GET_SCHEMA_TABLE_INFO throws a
        // ServiceException for it, meaning the target lacks it. Any other data error aborts
        // discovery.
        if (isImport == true)
        {
          DataBinder binderTableInfo = new DataBinder();
          binderTableInfo.putLocal("schTableName", tableName);

          try
          {
            // We need to know whether this dependent table exists in this system
            taskData.executeService("GET_SCHEMA_TABLE_INFO", binderTableInfo, workspace);
          }
          catch (ServiceException serviceex)
          {
              // This dependent table needs to be exported
              cmu.CmuManager.trace("cmu", type + ":" + section + " => " + tableList[i] + " = " + tableName);
              taskData.addDependency(section, "schematables", tableName);
          }
          catch (DataException dataex)
          {
            throw new ServiceException("csCmuErrorExecutingService", dataex);
          }
        }
        else  // isExport == true implicitly, so we can use an else
        {
          cmu.CmuManager.trace("cmu", type + ":" + section + " => " + tableList[i] + " = " + tableName);
          // On export every non-system table is added as a schematables dependency of this
          // section.
          if (checkIfSystemTable(tableName) == false)
          {
            taskData.addDependency(section, "schematables", tableName);
          }
        }
      }
  }

  /**
   * {@inheritDoc}.
   */
  public DataResultSet retrieveSectionItems(String type, Workspace workspace, ExecutionContext context) throws ServiceException
  {
    DataResultSet drset;
    String rsetName = null;

    CmuSection cmuSection = CmuManager.getCmuSection(type);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();

    // Maps the section type to the shared configuration table that is listed; any other type
    // leaves rsetName null.
    if (type.equalsIgnoreCase("schemaview"))
    {
      rsetName = "SchemaViewConfig";
    }
    else if (type.equalsIgnoreCase("schemarelations"))
    {
      rsetName = "SchemaRelationConfig";
    }
    else if (type.equalsIgnoreCase("schematables"))
    {
      rsetName = "SchemaTableConfig";
    }

    // The schema classes are reached by reflection because their package depends on the product
    // version. For example, a parsed version with major 7 and minor 0 picks the zendatra.shared
    // names, while major 7 minor 5, or major 6, keeps the zendatra.shared.schema names.
    String viewConfigClass = "zendatra.shared.schema.SchemaResultSet";
    String viewDataClass = "zendatra.shared.schema.SchemaData";
    String version = CmuManager.getProductVersionInfo();
    int[] vInfo = zendatra.common.SystemUtils.parseVersion(version);
    if (vInfo[0] == 7 && vInfo[1] < 1) {
		viewConfigClass = "zendatra.shared.SchemaResultSet";
		viewDataClass = "zendatra.shared.SchemaData";
    }
    ClassHelper viewConfigHelper = new ClassHelper();
    viewConfigHelper.initWithoutInstatiate(viewConfigClass);
    // Wraps the shared table as an instance of the chosen class, so the row-walking calls below go
    // through invoke.
    viewConfigHelper.setObject(SharedObjects.getTable(rsetName));


    drset = new DataResultSet();
    drset = new DataResultSet();
    // copy the field info from the original in case we ever want to extend it.
    drset.copyFieldInfo((DataResultSet)viewConfigHelper.getClassInstance());

    Boolean rowPresent = new Boolean(true);

    // Walks the shared table with first, next and isRowPresent, all called by reflection;
    // rowPresent is refreshed after first and at the end of each pass.
    viewConfigHelper.invoke("first");
    rowPresent = (Boolean)viewConfigHelper.invoke("isRowPresent");
    while(rowPresent)
    {
      boolean skipRow = false;
      // A view is hidden when its data flags schIsSystemObject as true, or when its name matches
      // the first column of a row in CmuSchemaSystemObjects. Hidden views are registered as
      // restricted items of this type.
      if (type.equalsIgnoreCase("schemaview"))
      {
          ClassHelper viewDataHelper = new ClassHelper();
          viewDataHelper.initWithoutInstatiate(viewDataClass);

          viewDataHelper.setObject(viewConfigHelper.invoke("getData"));
          if (viewDataHelper.getClassInstance() != null)
          {
              // if special view
              boolean isSysObject = StringUtils.convertToBool((String)viewDataHelper.invoke("get", new Object[] { "schIsSystemObject" }), false);
              if (isSysObject == true)
              {
                skipRow = true;
              }

            String name = (String)viewDataHelper.invoke("get",new Object[] {"schViewName"});
            DataResultSet cmuSystemObjects = SharedObjects.getTable("CmuSchemaSystemObjects");
            if (cmuSystemObjects.findRow(0, name) != null)
            {
              skipRow = true;
            }

            if (skipRow == true)
            {
              CmuManager.addRestrictedItem(type, name);
            }
         }
      }
      else if (type.equalsIgnoreCase("schematables"))
      {
        ClassHelper viewDataHelper = new ClassHelper();
        viewDataHelper.initWithoutInstatiate(viewDataClass);
        // The current row's data object is wrapped; the value returned by the get of the section
        // key is not used.
        viewDataHelper.setObject(viewConfigHelper.invoke("getData"));
        if (viewDataHelper.getClassInstance() != null)
        {
          viewDataHelper.invoke("get", new Object[] { sectionKey });
        }

        String tableName = (String)viewDataHelper.invoke("get", new Object[] { "schTableName" });
        // Schema tables that appear in the system table lists are hidden and registered as
        // restricted items.
        skipRow = checkIfSystemTable(tableName);

        if (skipRow == true)
        {
          CmuManager.addRestrictedItem(type, tableName);
        }
      }

      Vector v = null;
      if(skipRow == false)
      {
        // Row values are fetched only for rows that are kept; a null result is treated as a
        // skipped row.
        v = (Vector)viewConfigHelper.invoke("getCurrentRowValues");
      }
      if (v == null)
      {
        skipRow = true;
      }
      if(skipRow == false)
      {

        // Null cells are replaced by empty strings before the row is added.
        for(int i=0; i< v.size(); i++)
        {
          if(v.elementAt(i) == null)
          {
            v.setElementAt("",i);
          }
        }

        drset.addRow(v);
      }
      viewConfigHelper.invoke("next");
      rowPresent = (Boolean)viewConfigHelper.invoke("isRowPresent");
    }

    return(drset);
  }

  /**
   * {@inheritDoc}.
   */
  public boolean doPreAction(String action,String type,DataResultSet items, Workspace workspace,CmuTaskActionData taskData, ExecutionContext context)
  {
    //nothing needs to be done at pre-action
    return(true);
  }

  /**
   * {@inheritDoc}.
   */
  public boolean doPostAction(String action,String type,DataResultSet items,Workspace workspace,CmuTaskActionData taskData,ExecutionContext context)
  {
    return(true);
  }

  /**
   * {@inheritDoc}.
   */
  public boolean doImport(String type, String section, Workspace workspace, CmuTaskActionData taskData, ExecutionContext context)
  {
    boolean actionSucceeded = true;
    String infoService = "";
    String editService = "";
    String addService = "";
    boolean isOverwrite = false;

    try
    {
      // Without the isOverwrite option the import fails at once and nothing is changed.
      isOverwrite = taskData.checkActionOption("isOverwrite");
    }
    catch(DataException dataex)
    {
      taskData.error(dataex, "csCmuActionOptionNotFound");
      return(false);
    }

    CmuSection cmuSection = CmuManager.getCmuSection(type);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    String[] tableList = new String[0];
    // Each type gets its own info, edit and add services. tableList names the fields whose
    // existing spelling is kept; relations have none.
    if (type.equalsIgnoreCase("schemaview"))
    {
      infoService = "GET_SCHEMA_VIEW_INFO";
      editService = "EDIT_SCHEMA_VIEW";
      addService = "ADD_SCHEMA_VIEW";
      tableList = new String[] { "schViewName", "schTableName" };
    }
    else if (type.equalsIgnoreCase("schematables"))
    {
      infoService = "GET_SCHEMA_TABLE_INFO";
      editService = "ADDOREDIT_SCHEMA_TABLE";
      addService = "ADDOREDIT_SCHEMA_TABLE";
      tableList = new String[] { "schTableName" };
    }
    else if (type.equalsIgnoreCase("schemarelations"))
    {
      infoService = "GET_SCHEMA_RELATIONS";
      editService = "EDIT_SCHEMA_RELATION";
      addService = "ADD_SCHEMA_RELATION";
    }

    // The source binder is the one stored by doExport under type_section, and its primary key
    // value drives the existence probe.
    DataBinder sourceBinder = taskData.getResultBinder(type + "_" + section);

    // Check if a view exist.
    DataBinder binderViewInfo = new DataBinder();
    binderViewInfo.putLocal(sectionKey, sourceBinder.getLocal(sectionKey));
    boolean viewExists = true;
    try
    {
      // Existence probe: a ServiceException from the info service means the item is absent.
      // Relations also need a row in SchemaRelationConfig. Tables count as present when
      // TableExists is true or the table definition result set was returned.
      taskData.executeService(infoService, binderViewInfo, workspace);
      if (type.equalsIgnoreCase("schemarelations"))
      {
        DataResultSet rset = SharedObjects.getTable("SchemaRelationConfig");
        int idx = ResultSetUtils.getIndexMustExist(rset, sectionKey);
        Vector row = rset.findRow(idx, section);
        if (row == null)
        {
          viewExists = false;
        }
      }
      else if (type.equalsIgnoreCase("schematables"))
      {
         viewExists = DataBinderUtils.getLocalBoolean(binderViewInfo, "TableExists", false);
         if (!viewExists)
         {
           String resultSetName = binderViewInfo.getLocal("schTableResultSetName");
           if (resultSetName == null)
           {
             // When no result set name is given, the definition is looked for under
             // TableDefinition.
             resultSetName = "TableDefinition";
           }
           ResultSet rset = binderViewInfo.getResultSet(resultSetName);
           if (rset != null)
           {
             viewExists = true;
           }
         }
      }
    }
    catch(ServiceException serviceex)
    {
      viewExists = false;
    }
    catch(DataException dataex)
    {
      // A data error is logged and marks the import failed; the add or edit service is then
      // skipped, though the return comes later.
      taskData.error(dataex, "csCmuErrorExecutingService");
      actionSucceeded = false;
    }

    // Keep the existing spelling of names that only differ in case.
    if (viewExists == true)
    {
      // Where the target already holds the item, a name equal apart from case is replaced by the
      // target's spelling. For example, an existing "MyView" and an incoming "myview" send
      // "MyView".
      for (int i=0; i<tableList.length; i++)
      {
        String oldName = binderViewInfo.getAllowMissing(tableList[i]);
        String newName = sourceBinder.getAllowMissing(tableList[i]);
        if (oldName != null && newName != null)
        {
          if (oldName.equalsIgnoreCase(newName))
          {
            sourceBinder.putLocal(tableList[i], oldName);
          }
        }
      }
    }

    DataBinder binderForAddEdit = new DataBinder();
    // The add or edit request works on a merged copy, so the flags and column lists set below go
    // into that copy.
    binderForAddEdit.merge(sourceBinder);

    String actionService = "";
    if (viewExists == true)
    {
      // An existing item without overwrite is reported as csCmuItemAlreadyExists and the import
      // returns false.
      if (isOverwrite == false)
      {
        actionSucceeded = false;
        taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, section));
        return(false);
      }
      else
      {
        actionService = editService;
      }
    }
    else
    {
      actionService = addService;
    }

    if (type.equalsIgnoreCase("schematables"))
    {
      // A system table is registered as an existing table rather than created; a new non-system
      // table is flagged for creation.
      if(checkIfSystemTable(section) == true)
      {
         // The table already exists in the database and needs to be added to Schema Editor.
         binderForAddEdit.putLocal("IsAddExistingTable", "1");
      }
      else if (viewExists == false)
      {
         binderForAddEdit.putLocal("IsCreateTable", "1");
      }

      // Work out which columns were added, deleted or resized.
      if (viewExists == true)
      {
        // Diffs the target's table definition against the incoming one by lower-cased column name.
        // Every old column goes into a map; each new column is either added, or removed from the
        // map and compared by length, where an unparsable length counts as -1. Whatever stays in
        // the map was deleted. For example, old {ID 10, Title 50} and new {id 10, Title 100, Note
        // 30} give added Note, modified Title and nothing deleted.
        infoService = "GET_SCHEMA_TABLE_INFO";
        DataResultSet oldTableDef = (DataResultSet)binderViewInfo.getResultSet("TableDefinition");
        DataResultSet newTableDef = (DataResultSet)binderForAddEdit.getResultSet("TableDefinition");

        Vector newColumns = new Vector();
        Vector oldColumns = new Vector();
        Vector changedColumns = new Vector();
        Hashtable oldColtoInfo = new Hashtable();

        Properties p;
        oldTableDef.first();
        while(oldTableDef.isRowPresent())
        {
          p = oldTableDef.getCurrentRowProps();
          String name = (String)p.get("ColumnName");
          oldColtoInfo.put(name.toLowerCase(), p);

          oldTableDef.next();
        }

        newTableDef.first();
        while(newTableDef.isRowPresent())
        {
          Properties newP = newTableDef.getCurrentRowProps();
          String name = (String)newP.get("ColumnName");
          String key = name.toLowerCase();
          Properties oldP = (Properties)oldColtoInfo.get(key);

          if(oldP == null)
          {
             newColumns.addElement(name);
          }
          else
          {
             oldColtoInfo.remove(key);
             String oldColLengthStr = (String)oldP.get("ColumnLength");
             String newColLengthStr = (String)newP.get("ColumnLength");

             int newColLength = NumberUtils.parseInteger(newColLengthStr, -1);
             int oldColLength = NumberUtils.parseInteger(oldColLengthStr, -1);
             if(newColLength!=oldColLength)
             {
                changedColumns.addElement(name);
             }
          }
          newTableDef.next();
        }

        Enumeration e = oldColtoInfo.keys();
        while(e.hasMoreElements())
        {
          String key = (String)e.nextElement();
          p = (Properties)oldColtoInfo.get(key);
          oldColumns.addElement(p.get("ColumnName"));
        }


        // The three lists are passed to the edit service as comma-separated strings in these local
        // fields.
        binderForAddEdit.putLocal("_AddedColumns",
                                  StringUtils.createString(newColumns,',','^'));
        binderForAddEdit.putLocal("_DeletedColumns",
                                  StringUtils.createString(oldColumns,',','^'));
        binderForAddEdit.putLocal("_ModifiedColumns",
                                  StringUtils.createString(changedColumns,',','^'));
		}
    }

    if (actionSucceeded == true)
    {
      try
      {
        // schTableName is always present in the request, even if empty, since relations carry no
        // such field.
        String tableName = binderForAddEdit.getAllowMissing("schTableName");
        if (tableName == null)
        {
          // Make sure schTableName is present, even if empty
          binderForAddEdit.putLocal("schTableName", "");
        }
        // The progress message says updating or adding, depending on the probe result.
        String infoStr = (viewExists == true) ? "csCmuSectionUpdatingItem" : "csCmuSectionAddingItem";
        taskData.info(LocaleUtils.encodeMessage(infoStr, null, section));
        // A failure from the add or edit service is logged with the section name and turns the
        // result to false.
        taskData.executeService(actionService, binderForAddEdit, workspace);
      }
      catch (ServiceException serviceex)
      {
        taskData.error(serviceex, LocaleUtils.encodeMessage("csCmuCouldNotAddItem", null, section));
        actionSucceeded = false;
      }
      catch (DataException dataex)
      {
        taskData.error(dataex, LocaleUtils.encodeMessage("csCmuCouldNotAddItem", null, section));
        actionSucceeded = false;
      }
    }
    return(actionSucceeded);
  }

  /**
 * {@inheritDoc}.
 */
public boolean doExport(String type,String section,Workspace workspace,CmuTaskActionData taskData,ExecutionContext context)
  {
    String infoService = "";
    String sectionKey = section;
    boolean isSuccess = true;

    CmuSection cmuSection = CmuManager.getCmuSection(type);
    // The binder is keyed by the section type's primary key field, so sectionKey's first value is
    // never used.
    sectionKey = cmuSection.getSectionItemPrimaryKey();

    if (type.equalsIgnoreCase("schemaview"))
    {
      infoService = "GET_SCHEMA_VIEW_INFO";
    }
    else if (type.equalsIgnoreCase("schematables"))
    {
      infoService = "GET_SCHEMA_TABLE_INFO";
    }
    else if (type.equalsIgnoreCase("schemarelations"))
    {
      infoService = "GET_SCHEMA_RELATIONS";
    }

    DataBinder binder = new DataBinder();
    binder.putLocal(sectionKey, section);
    boolean viewExists = true;
    try
    {
      // The info service fills the binder with the item's definition. For relations the data is
      // taken from the shared relation table's entry for this section, through the
      // version-dependent classes.
      taskData.executeService(infoService, binder, workspace);

      if (type.equalsIgnoreCase("schemarelations"))
      {
        String viewConfigClass = "zendatra.shared.schema.SchemaResultSet";
        String viewDataClass = "zendatra.shared.schema.SchemaData";
        String version = CmuManager.getProductVersionInfo();
        int[] vInfo = zendatra.common.SystemUtils.parseVersion(version);
        if (vInfo[0] == 7 && vInfo[1] < 1) {
          viewConfigClass = "zendatra.shared.SchemaResultSet";
          viewDataClass = "zendatra.shared.SchemaData";
        }
        ClassHelper viewConfigHelper = new ClassHelper();
        viewConfigHelper.initWithoutInstatiate(viewConfigClass);
        viewConfigHelper.setObject(SharedObjects.getTable("SchemaRelationConfig"));

        ClassHelper viewDataHelper = new ClassHelper();
        viewDataHelper.initWithoutInstatiate(viewDataClass);
        viewDataHelper.setObject(viewConfigHelper.invoke("getData", new Object[] { section }));
        // A null data object means the relation is unknown, which fails the export.
        if (viewDataHelper.getClassInstance() == null)
        {
          viewExists = false;
        }
        else
        {
          viewDataHelper.invoke("populateBinder", new Object[] { binder });
        }
      }

    }
    catch(ServiceException serviceex)
    {
      // A service failure is logged here and again below as csCmuErrorCreatingExport, since it
      // also marks the item missing.
      taskData.error(serviceex, "csCmuErrorCreatingExport");
      viewExists = false;
    }
    catch(DataException dataex)
    {
      taskData.error(dataex, "csCmuErrorExecutingService");
      isSuccess = false;
    }

    if(viewExists == false)
    {
      taskData.error(null, "csCmuErrorCreatingExport");
      isSuccess = false;
    }
    else
    {
      // Only a successful export stores the binder, under the type_section key that doImport and
      // calculateDependencies read.
      taskData.addResultBinder(type+"_"+section, binder);
    }

    return(isSuccess);
  }

  /**
   * Check if passed in table name is the name of a system table.
   *
   * @param tableName
   * @return boolean
   */
  public boolean checkIfSystemTable(String tableName)
  {
    boolean isSystemTable = false;
    // Both shared lists are searched in order; a table is a system table when any row's first
    // column matches the name, ignoring case. A missing or empty list is skipped.
    String[] sysTableList = { "SystemTables", "CmuSystemTables" };

    for (int j = 0; j < sysTableList.length; j++)
    {
      DataResultSet rseSysTables = SharedObjects.getTable(sysTableList[j]);
      // Stops the outer loop once a match was found in the previous list.
      if (isSystemTable == true)
      {
        break;
      }

      String sysName = null;
      if (rseSysTables != null && !rseSysTables.isEmpty())
      {
        rseSysTables.first();
        while(rseSysTables.isRowPresent())
        {
          sysName = rseSysTables.getStringValue(0);
          // With schema consolidation enabled, a Users entry is replaced with OCS_Users.
		    if (EnvUtils.isSchemaConsolidationEnabled() && sysName.equals("Users"))
		    {
		      sysName = "OCS_Users";
              try
	          {
	            rseSysTables.setCurrentValue(0, sysName);
	          }
	          catch (DataException dataex)
	          {
	            if (Report.m_verbose)
	            {
	              Report.trace("cmu", "Couldn't set OCS_Users instead of Users in SystemTables table.", dataex);
	            }
	          }
		    }//end of getting Users->OCS_Users
          if (sysName.equalsIgnoreCase(tableName))
          {
            isSystemTable = true;
            break;
          }
          rseSysTables.next();
        }//end of matching table name to system tables
      }//end of going through the system table result set
    }
    return(isSystemTable);
  }

  /**
   * Returns a fixed release information string, whatever the argument.
   */
  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
  }
}
