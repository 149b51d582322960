/*
 * Handles any section that is described by a row of CmuSectionActionTable. The row's infoAction
 * lists the section's items, its exportAction fetches one item's data into a binder, and its
 * import services add or replace an item. doExport stores that binder in the task under
 * section_encodedItem. doImport reads it back, checks whether the item exists through getItemData,
 * and then runs importDupService and/or importAddService. Before each service,
 * preSectionItemAction runs the cmuPreSectionItemActionFilter plugin filter and some
 * section-specific steps, either of which can skip the service. calculateDependencies runs the
 * row's dependencyScript over the same binder to record which items of other sections this item
 * needs.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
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
import zendatra.server.PageMerger;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class DefaultCmuSection implements CmuSectionInterface
{
  // name of the result set that stores the items to be imported or exported for a given section
  public static final String CMU_DEFAULT_SET_NAME = "defaultSet";

  public DefaultCmuSection()
  {
  }

  @Override
  public void calculateDependencies(String section, String item, Workspace workspace,
                                    CmuTaskActionData data, ExecutionContext ctx)
    throws ServiceException
  {
    boolean isImport = false;
    try
    {
      // If the option lookup fails, the error is recorded and isImport stays false, so the live
      // item data is used below.
      isImport = data.checkActionOption("isImport");
    }
    catch(DataException d)
    {
      data.error(d, "csCmuErrorExecutingAction");
    }

    Properties actionProps = getSectionActionDef(section);
    if(actionProps == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuSectionActionsNotDefined",
                                                           null, section));
    }
    // A section whose definition has no dependencyScript has no dependencies and returns at once.
    String depScript = (String)actionProps.get("dependencyScript");
    if(depScript == null || depScript.length() == 0)
      return;

    // we need the section object to get information about the section
    CmuSection cmuSection = CmuManager.getCmuSection(section);

    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    
    // The item is encoded the same way as in doExport so that the stored binder is found.
    String safeKey = data.cmuEncodeUrlStyle(item, '#', false);
    safeKey = data.cmuMakeSafeDirectoryForNtfs(safeKey);
    String dataKey = section + "_" + safeKey;

    DataBinder binder = null;
    try
    {
      // On import, the binder comes from the task data stored earlier. Otherwise the item is
      // fetched live through the export action.
      if(isImport)
      {
        binder = data.getResultBinder(dataKey);
      }
      else
      {
        binder = getItemData(sectionKey, item, data, actionProps, workspace);
      }
    }
    catch(DataException d)
    {
      throw new ServiceException(d);
    }

    // create the new context and add the binder
    ExecutionContextAdaptor newctx = new ExecutionContextAdaptor();
    newctx.setParentContext(ctx);
    // The script is evaluated against the item's binder in a child context, so it can read the
    // item's fields while using the caller's context as parent.
    PageMerger pm = new PageMerger(binder, newctx);

    // compute dependencies 
    try
    {
      // result == section1,key1;section2,key2; etc...
      String result = pm.evaluateScriptReportError(depScript);
      // The result is split on ';', with '^' as the escape character.
      Vector vlist = StringUtils.parseArray(result, ';', '^');

      for(int i=0; i < vlist.size(); i++)
      {
        String itemStr = (String)vlist.elementAt(i);
        int index = itemStr.indexOf(',');
        // An entry with no comma, or with a comma first, is rejected. For example, "roles, admin"
        // gives section roles and item admin once whitespace is removed.
        if(index <= 0)
          throw new ServiceException("csCmuErrorResolvingDependencies");

        String targetSection = itemStr.substring(0, index);
        targetSection = StringUtils.removeWhitespace(targetSection);
        
        String targetSectionItem = itemStr.substring(index+1);
        targetSectionItem = StringUtils.removeWhitespace(targetSectionItem);

        data.addDependency(item, targetSection, targetSectionItem);
      }
    }
    catch(Exception e)
    {
      // Any failure, including the rejection above, reaches the caller wrapped in a new
      // ServiceException.
      throw new ServiceException(e);
    }
  }

  @Override
  public boolean doPreAction(String action, String section, DataResultSet successSet,
                             Workspace workspace, CmuTaskActionData data, ExecutionContext ctx)
  {
    return true;
  }

  @Override
  public boolean doPostAction(String action, String section, DataResultSet successSet,
                              Workspace workspace, CmuTaskActionData data, ExecutionContext ctx)
  {
    return true;
  }

  @Override
  public DataResultSet retrieveSectionItems(String section, Workspace workspace, ExecutionContext ctx)
    throws ServiceException
  {
    Properties actionProps = getSectionActionDef(section);
    // A section missing from CmuSectionActionTable cannot list its items.
    if(actionProps == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csCmuSectionActionsNotDefined",
                                                           null, section));
    }

    DataResultSet results = null;

    try
    {
      String infoActionType = (String)actionProps.get("infoAction");
      String infoActionName = (String)actionProps.get("infoActionName");
      String infoActionTable = (String)actionProps.get("infoActionTable");
      // The infoAction value picks the source. A query's rows are copied into a new DataResultSet,
      // while a table returns the shared table object itself.
      if(infoActionType.equals("query"))
      {
        ResultSet rset = workspace.createResultSet(infoActionName, null);
        results = new DataResultSet();
        results.copy(rset);
      }
      else if(infoActionType.equals("table"))
      {
        results = SharedObjects.getTable(infoActionName);
      }
      else if(infoActionType.equals("service"))
      {
        // create a data binder from the info action name
        // separate different parameters based off of &
        // A service cannot have simply a name and no parameters
        // unless the service name itself is the first element
        DataBinder binder = new DataBinder();
        // infoActionName is parsed like a query string. For example, "GET_X&a=1" sets
        // IdcService=GET_X and a=1.
        Vector v = StringUtils.parseArray(infoActionName, '&', '^');
        for(int i=0; i < v.size(); i++)
        {
          String param = (String)v.elementAt(i);
          Vector v1 = StringUtils.parseArray(param, '=', '^');
          int size = v1.size();
          // Only the first element may lack '='; a later bare element is rejected as a poorly
          // defined action.
          if(size < 2 && i != 0)
          {
            throw new ServiceException(LocaleUtils.encodeMessage(
              "csCmuSectionActionPoorlyDefined", null, section, infoActionName));
          }
          for(int j=0; j < size; j++)
          {
            String key = (String)v1.elementAt(0);
            String value = null;
            // A bare first element is taken as the service name.
            if(size == 1)
            {
              value = key;
              key = "IdcService";
            }
            else
            {
              value = (String)v1.elementAt(1);
            }
            binder.putLocal(key, value);
          }
        }
        
        // execute the service and return the results
        String service = binder.getLocal("IdcService");
        CmuTaskActionData.executeService(service, binder, workspace, ctx);
        // The result set named by infoActionTable is returned; it is null if the service did not
        // produce one.
        results = (DataResultSet)binder.getResultSet(infoActionTable);         
      }
      return results;
    }
    catch(Exception d)
    {
      // Every failure above, including unknown set names and service errors, is reported with one
      // message.
      throw new ServiceException("csCmuErrorRetrievingSectionItems", d);
    }
  }

  // most of the time, the import and export actions will be some variant of the other
  // we provide a default method as well that can be overridden if the default
  // behavior is different from what's provided here
  @Override
  public boolean doImport(String section, String item, Workspace workspace,
                          CmuTaskActionData data, ExecutionContext ctx)
  {
    Properties actionProps = getSectionActionDef(section);
    if(actionProps == null)
    {
      data.error(null, LocaleUtils.encodeMessage("csCmuSectionActionsNotDefined",
                                                 null, section));
      return false;
    }

    // importDupAction decides how an existing item is handled: "update" edits it through
    // importDupService, and any other value runs importDupService first and then re-adds the item.
    String importDupAction = (String)actionProps.get("importDupAction");
    String importDupService = (String)actionProps.get("importDupService");
    String importAddService = (String)actionProps.get("importAddService");

    // we need the section object to get information about the section
    CmuSection cmuSection = CmuManager.getCmuSection(section);

    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    
    // The item is encoded the same way as in doExport so that the binder stored at export is
    // found.
    String safeKey = data.cmuEncodeUrlStyle(item, '#', false);
    safeKey = data.cmuMakeSafeDirectoryForNtfs(safeKey);
    String dataKey = section + "_" + safeKey;
    
    boolean isSuccess = true;
    boolean isOverwrite = false;
    try
    {
      isOverwrite = data.checkActionOption("isOverwrite");
    }
    catch(DataException d)
    {
      data.error(d, "csCmuActionOptionNotFound");
      return false;
    }

    // at this point, we don't know how much of the data is being sent to the service.
    // we use all of it in the hopes that the service will pick what it needs
    DataBinder serviceBinder = data.getResultBinder(dataKey);
    // Tasks of version "1" stored a result set rather than a binder, so a new binder is built that
    // holds only that set under the default name.
    if(data.m_task.getVersion().equals("1"))
    {
      // old versions of Tasks store their data as ResultSet instead of Binder
      serviceBinder = new DataBinder();
      
      // get the export results from the data binder and store in the targetresultset
      String exportActionTable = (String)actionProps.get("exportActionTable");
      // The binder copy is tried first, then the result set kept directly in the task data. If
      // neither is found, the error is recorded but the import still proceeds.
      DataResultSet taskItemSet = data.getResultSetFromBinder(exportActionTable + "_" + item);
      if(taskItemSet == null)
      {
        // fall back to the result set stored directly in the task data
        taskItemSet = data.getResultSet(exportActionTable + "_" + item);
        
        if(taskItemSet == null)
        {
          data.error(null, LocaleUtils.encodeMessage("csTaskVersionPossiblyIncorrect",
                                                     LocaleUtils.encodeMessage("csCmuErrorSourceItemMissing", item)));
        }
      }
      serviceBinder.addResultSet(CMU_DEFAULT_SET_NAME, taskItemSet);
    }

    try
    {
      boolean doUpdate = false;

      // first, determine if the item exists
      DataBinder curBinder = getItemData(sectionKey, item, data, actionProps, workspace);
      // The item counts as existing when getItemData left the primary key in the binder's local
      // data.
      boolean itemExists = (curBinder.getAllowMissing(sectionKey) != null);

      if(itemExists)
      {
        if(!isOverwrite)
        {
          data.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
          return false;
        }
        
        // should we update or delete/add
        String actionMsg = "csCmuSectionDeletingItem";
        // For example, importDupAction "delete" leaves doUpdate false, so importDupService runs
        // here and importAddService runs below.
        if(importDupAction.equals("update"))
        {
          doUpdate = true;
          actionMsg = "csCmuSectionUpdatingItem";
        }
        
        data.info(LocaleUtils.encodeMessage(actionMsg, null, item));
        // The pre-action can do its own service calls and return false to skip the configured
        // service.
        boolean doService = preSectionItemAction(importDupAction, actionProps, section, item, 
                                                 data, serviceBinder, workspace, ctx);
        
        if(doService)
          data.executeService(importDupService, serviceBinder, workspace);
      }

      // either the item didn't exist, or we chose to delete the item first and readd
      if(!doUpdate)
      {
        // if the item didn't exist, we still want to do pre-item actions, but with "add" status
        data.info(LocaleUtils.encodeMessage("csCmuSectionAddingItem", null, item));
        // This runs both for a new item and for an item just removed by the duplicate service.
        boolean doService = preSectionItemAction("add", actionProps, section, item, 
                                                 data, serviceBinder, workspace, ctx);
        if(doService)
          data.executeService(importAddService, serviceBinder, workspace);
      }
    }
    catch(Exception e)
    {
      // keep track of the item that failed to import
      data.addFailureForSection(section, item);
      data.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
      isSuccess = false;
    }
    return isSuccess;
  }

  @Override
  public boolean doExport(String section, String item, Workspace workspace,
      CmuTaskActionData data, ExecutionContext ctx)
  {
    Properties actionProps = getSectionActionDef(section);
    if(actionProps == null)
    {
      data.error(null, LocaleUtils.encodeMessage("csCmuSectionActionsNotDefined",
                                                 null, section));
      return false;
    }

    boolean isSuccess = true;

    // we need the section object to get information about the section
    CmuSection cmuSection = CmuManager.getCmuSection(section);

    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    
    // The item is encoded the same way doImport uses, so the binder stored here is found again at
    // import.
    String safeKey = data.cmuEncodeUrlStyle(item, '#', false);
    safeKey = data.cmuMakeSafeDirectoryForNtfs(safeKey);
    String resultKey = section + "_" + safeKey;

    // grab the item and store in the resultset all at once
    try
    {
      DataBinder binder = getItemData(sectionKey, item, data, actionProps, workspace);
      // A binder without the primary key in its local data means the item was not found.
      if(binder.getAllowMissing(sectionKey) == null)
      {
        data.error(null, LocaleUtils.encodeMessage("csCmuErrorExportItemMissing",
                                                   null, item));
        isSuccess = false;
      }
      else
      {
        data.addResultBinder(resultKey, binder);
      }
    }
    catch(DataException d)
    {
      data.error(d, "csCmuErrorCreatingExport");
      isSuccess = false;
    }

    return isSuccess;
  }
  
  /**
   * getItemData
   * 
   * Returns a binder containing the data related to a section item.  It will either
   * contain just the query/service result, OR the fields and values if a table
   * supplied the information.
   */
  public DataBinder getItemData(String sectionKey, String item, 
                            CmuTaskActionData data, Properties actionProps, 
                            Workspace workspace) throws DataException
  {
    // The export action selects how the item is fetched. Callers test for existence by looking for
    // sectionKey in the returned local data.
    DataBinder result = new DataBinder();

    // get some other data that we'll need
    String exportAction = (String)actionProps.get("exportAction");
    String exportActionName = (String)actionProps.get("exportActionName");
    
    if(exportAction.equals("service"))
    {
      // The item's key is passed as a service parameter.
      result.putLocal(sectionKey, item);
      
      try
      {
        data.executeService(exportActionName, result, workspace);
      }
      catch(Exception e)
      {
        // if the service fails, leave the local data empty
        result.setLocalData(new Properties());
      }
      // The environment and service name are stripped so the binder carries only item data when it
      // is stored in the task.
      result.setEnvironment(new Properties());
      result.removeLocal("IdcService");
    }
    else if(exportAction.equals("query"))
    {
      // perform a query based on the cmu def
      result.putLocal(sectionKey, item);
      // The query takes its parameters from the binder's local data, here sectionKey=item.
      ResultSet rset = workspace.createResultSet(exportActionName, result);

      // copy to result set so that binders merge isn't a problem later
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);

      // if it is empty, clear the local data.  if there is data, store the
      // result set in the data binder for manipulation. 
      if(drset.getNumRows() == 0)
      {
        // No rows means the item is missing, so its key is removed from the local data by clearing
        // it.
        result.setLocalData(new Properties());
      }
      else
      {
        result.addResultSet(CMU_DEFAULT_SET_NAME, drset);
      }
    }
    else if(exportAction.equals("table"))
    {
      // get the information from a static table 
      DataResultSet drset = SharedObjects.getTable(exportActionName);
      
      // The primary key column must exist in the table, or a DataException is thrown.
      int index = ResultSetUtils.getIndexMustExist(drset, sectionKey);
      Vector row = drset.findRow(index, item);
      if(row != null)
      {
        // only add the set when the row was found
        DataResultSet newSet = new DataResultSet();
        newSet.copyFieldInfo(drset);
        newSet.addRow(row);
        result.addResultSet(CMU_DEFAULT_SET_NAME, newSet);
      }
    }
    else
    {
      // An unrecognised export action only produces a warning and returns the binder as it stands.
      data.warning(null, LocaleUtils.encodeMessage(
          "csCmuErrorExportNotDefined", null, item));
    }
    return result;
  }

  
  /**
   * getItemSet
   * 
   * Gets the information related to a section item, and stores it in a 
   * DataResultSet object.  
   */
  public DataResultSet getItemSet(String sectionKey, String item, 
      CmuTaskActionData data, Properties actionProps, 
      Workspace workspace) throws DataException
  {
    // Gives the same lookup as getItemData but as a bare result set. An unknown or missing item
    // yields an empty set rather than an error.
    DataResultSet drset = new DataResultSet();

    // get some other data that we'll need
    String exportAction = (String)actionProps.get("exportAction");
    String exportActionName = (String)actionProps.get("exportActionName");

    Properties props = new Properties();
    props.put(sectionKey, item);

    if(exportAction.equals("query"))
    {
      // perform a query based on the cmu def
      ResultSet rset = workspace.createResultSet(exportActionName, new PropParameters(props));
      // The query rows are copied so the set no longer depends on the workspace result set.
      drset.copy(rset);
    }
    else if(exportAction.equals("table"))
    {
      // get the information from a static table 
      DataResultSet table = SharedObjects.getTable(exportActionName);
      // Copying the table's fields first means a missing row still gives a set with the right
      // columns.
      drset.copyFieldInfo(table);
      
      int index = ResultSetUtils.getIndexMustExist(table, sectionKey);
      Vector row = table.findRow(index, item);
      if(row != null)
      {
        // only add the row when it was found
        drset.addRow(row);
      }
    }
    else
    {
      data.warning(null, LocaleUtils.encodeMessage(
          "csCmuErrorExportNotDefined", null, item));
    }
    return drset;
  }
  
  /**
   * preSectionItemAction
   * 
   * When needed, perform additional processing that must happen for a specific
   * type of section item.
   * 
   * @param action The token representing the action taking place. 
   * Currently "add", "update", or "delete";
   * @param actionProps props related to import, export, info actions for the 
   * section
   * @param section name of the specific section being operated on
   * @param item name of item in the section
   * @param data data containing the information to be processed
   * @param serviceBinder binder object that contains the data needed to 
   * execute a service as well as the original result set from the task
   * @return true if the main service for the item should still be executed
   * @throws ServiceException
   * @throws DataException 
   */
  public boolean preSectionItemAction(String action, Properties actionProps,
                                      String section, String item, 
                                      CmuTaskActionData data, DataBinder serviceBinder,
                                      Workspace workspace, ExecutionContext cxt)
    throws ServiceException, DataException
  {
    // This is null when the binder holds no default set.
    DataResultSet itemSet = (DataResultSet)serviceBinder.getResultSet(CMU_DEFAULT_SET_NAME);

    // parameters passed to the filter
    Object[] params = new Object[6];
    params[0] = action;
    params[1] = section;
    params[2] = item;
    params[3] = data;
    params[4] = serviceBinder;
    params[5] = itemSet;

    // The filter receives its arguments through this cached object. It asks to skip the main
    // service by caching any value under the skipAction key.
    cxt.setCachedObject("cmuPreSectionItemActionFilter:parameters", params);
    PluginFilters.filter("cmuPreSectionItemActionFilter", workspace, 
                         serviceBinder, cxt);

    if(cxt.getCachedObject("cmuPreSectionItemActionFilter:skipAction") != null)
    {
      // skip the main action for the item (e.g.skipping add or update)
      return false;
    }
    boolean continueWithService = true;
    
    // Roles are handled completely here. The add service runs first with dPrivilege 0, then the
    // edit service runs once for each permission row with that row's values merged into the local
    // data. Returning false stops the main service.
    if(section.equals("roles"))
    {
      String addService = (String)actionProps.get("importAddService");
      String editService = (String)actionProps.get("importDupService");

      // if we're adding the role, we should do that first, then add the permissions
      // to effectively make the default set of permissions blank
      if(action.equals("add"))
      {
        CmuManager.trace("cmu", "Calling service: " + addService);
        serviceBinder.putLocal("dPrivilege", "0");
        data.executeService(addService, serviceBinder, workspace);
        serviceBinder.removeLocal("dPrivilege");
      }
      
      // for each row in the rolepermission set, add the permission
      // to the service binder local data using the same key, then
      // execute the edit service.
      itemSet.first();
      while(itemSet.isRowPresent())
      {
        CmuManager.trace("cmu", "Current row props: " + itemSet.getCurrentRowProps());
        // Values accumulate across rows, so a field a later row does not contain keeps the value
        // from an earlier row.
        DataBinder.mergeHashTables(serviceBinder.getLocalData(), itemSet.getCurrentRowProps());
        CmuManager.trace("cmu", "Service data: " + serviceBinder.getLocalData());
        CmuManager.trace("cmu", "Calling service: " + editService);
        data.executeService(editService, serviceBinder, workspace);
        itemSet.next();
      }
      
      continueWithService = false;
    }
    else if(section.equals("aliases"))
    {
      // change result set containing all the user names to
      // a \n-delimited string stored as part of the local data.
      String aliasString = "";
      itemSet.first();
      while(itemSet.isRowPresent())
      {
        String user = ResultSetUtils.getValue(itemSet, "dUserName");
        if(aliasString.length() != 0)
          aliasString = aliasString + "\n";
        
        aliasString = aliasString + user;
        itemSet.next();
      }
      serviceBinder.putLocal("AliasUsersString", aliasString);
    }
    else if(section.equals("securitygroups"))
    {
      // make sure that the group has no access rights.  This ensures that the only time the user 
      // will get access rights is when it is explicitly added in the roles section.
      serviceBinder.putLocal("dPrivilege", "0");
    }
    else if(section.equals("fileextensions") || section.equals("docformats"))
    {
      // check whether the item being read overrides an existing value
      String service = "GET_DOCFORMATS";
      String setName = "DocFormats";
      String primaryKey = "dFormat";
      if(section.equals("fileextensions"))
      {
        service = "GET_DOCEXTENSIONS";
        setName = "ExtensionFormatMap";
        primaryKey = "dExtension";
      }

      // by default only continue when adding; get the existing values and
      // check the override status
      continueWithService = action.equals("add");
      DataBinder binder = new DataBinder();
      binder.putLocal("IdcService", service);
      data.executeService(service, binder, workspace);
      
      // get the result set, the fields from the original, and the fields from the binder
      DataResultSet existingSet = (DataResultSet)binder.getResultSet(setName);
      // itemSet gains the existing set's columns, so the dIsEnabled write below can find a column
      // when the server set has one.
      itemSet.mergeFields(existingSet);
      FieldInfo[] existingFields = ResultSetUtils.createInfoList(existingSet, 
          new String[] { primaryKey, "overrideStatus", "idcComponentName" }, false);
      // A negative index marks a missing column. Without overrideStatus no check is possible, so
      // the service proceeds.
      if(existingFields[1].m_index < 0) // override status doesn't exist in the tables
        return true;
      
      // if there was an existing value, skip the item only when it is system defined
      if(existingSet.findRow(existingFields[0].m_index, item) != null)
      {
        String override = existingSet.getStringValue(existingFields[1].m_index);
        String name = existingSet.getStringValue(existingFields[2].m_index);
        // Items from the Default component or with partial override status are treated as system
        // defined and are not replaced.
        if(name.equals("Default") || override.equals("partial"))
        {
          continueWithService = false;
          data.info(LocaleUtils.encodeMessage("csCmuSkippingSystemDefinedItem", null, item));
        }
        else
        {
          // it's okay for a non system-defined item to be overwritten.
          continueWithService = true;
        }
      }

      if(continueWithService)
      {
        FieldInfo fi = new FieldInfo();
        itemSet.getFieldInfo("dIsEnabled", fi);
        // The item's current row is marked enabled before the service runs.
        itemSet.setCurrentValue(fi.m_index, "1");
      }
    }

    // reset to the beginning of the result set, it may have moved
    // during this method.
    if(itemSet != null)
      itemSet.first();

    return continueWithService;
  }

  /**
   * getSectionActionDef
   *
   * return the props object that holds the section action definition
   *
   * @param section the section name
   * @return props object containing the command action def from the CmuSectionActionTable
   */
  public Properties getSectionActionDef(String section)
  {
    Properties props = null;

    DataResultSet defSet = SharedObjects.getTable("CmuSectionActionTable");
    // Column 0 of CmuSectionActionTable holds the section name. When a row matches, that row's
    // values become the definition.
    if(defSet.findRow(0, section) != null)
    {
      props = defSet.getCurrentRowProps();
    }
    else
    {
      // An unknown section returns null after the available section names are traced.
      CmuManager.trace("cmu", "Section " + section +
                       " not found in the CmuSectionActionTable");
      // dump the contents of the table for debugging
      defSet.first();
      while(defSet.isRowPresent())
      {
        CmuManager.trace("cmu", "Available section action entry: " + defSet.getStringValue(0));
        defSet.next();
      }
    }
    return props;
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 95780 $";
  }
}
