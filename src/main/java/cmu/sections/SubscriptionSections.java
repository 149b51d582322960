/*
 * Migrates user subscriptions, where each item is a ':'-separated key whose tokens line up with
 * the section's primary-key fields. parseKeyIntoProps turns such a key into query parameters for
 * QuserSubscription. doExport runs that query and stores the rows in a binder keyed section_item.
 * doImport reads the stored row back, checks whether the subscription already exists, optionally
 * unsubscribes it, and then calls SUBSCRIBE_EX. calculateDependencies reads the same row to
 * declare the subscription type and, for alias subscriptions, the alias the item needs.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;

import java.util.Properties;
import java.util.Vector;

public class SubscriptionSections implements CmuSectionInterface
{
  public void calculateDependencies(String section, String item, Workspace ws,
		  							CmuTaskActionData taskData,	ExecutionContext cxt) 
  	throws ServiceException
  {
	CmuSection cmuSection = CmuManager.getCmuSection(section);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    boolean isImport = false;
    try {
      // If the option cannot be read, the error is logged and isImport stays false, so the export
      // path is taken.
      isImport = taskData.checkActionOption("isImport");
    }
    catch(DataException d)
    {
      taskData.error(d, "csCmuErrorExecutingAction");
    }
    
    if (CmuManager.isVerboseTracing())
    {
      CmuManager.trace("cmu", "SECTION: \"" + section + "\"");
      CmuManager.trace("cmu", "KEY: \"" + sectionKey + "\"");
      CmuManager.trace("cmu", "ITEM: \"" + item + "\"");
    }
    DataResultSet drset = null;
    if (isImport)
    {
      // On import the row comes from the imported package, first as a binder and then as a plain
      // result set, both under section_item.
      drset = taskData.getResultSetFromBinder(section + "_" + item);
      if (drset == null)
        drset = taskData.getResultSet(section + "_" + item);
    }
    else
    {
      drset = new DataResultSet();
      // On export the row is queried live from the workspace, using the item key decoded into
      // field values.
      Properties queryProps = parseKeyIntoProps(sectionKey, item);
      if (queryProps == null)
      {
        taskData.error(null, "csCmuErrorParsingKeyProps");
        return;
      }
      ResultSet rset = null;
      try
      {
    	rset = ws.createResultSet("QuserSubscription",new PropParameters(queryProps));
    	drset.copy(rset);
      }
      catch(DataException d)
      {
    	throw new ServiceException(d);
      }
    }
    // The values are read from the current row of drset.
    String subType = ResultSetUtils.getValue(drset,"dSubscriptionType");
    taskData.addDependency(item,"subscriptiontypes",subType);
    String aliasType = ResultSetUtils.getValue(drset,"dSubscriptionAliasType");
    // Only subscriptions whose alias type is exactly "alias" add a dependency on the aliases
    // section.
    if (aliasType.equals("alias"))
    {
      String aliasName = ResultSetUtils.getValue(drset,"dSubscriptionAlias");
      taskData.addDependency(item,"aliases",aliasName);
    }
  }

  public DataResultSet retrieveSectionItems(String section,
                                Workspace ws, ExecutionContext cxt)
    throws ServiceException
  {
    DataResultSet drset = new DataResultSet();
    try
    {
  	  // Lists every subscription; a query failure is rethrown as a ServiceException instead of
  	  // returning a partial set.
  	  ResultSet rset = ws.createResultSet("QallSubscriptions",null);
  	  drset.copy(rset);
  	  return drset;
    }catch(DataException d)
    {
  	  throw new ServiceException(d);
    }
  }

  public boolean doPreAction(String action, String section,
                     DataResultSet setItems,
                     Workspace ws, CmuTaskActionData taskData,
                     ExecutionContext cxt)
  {
    return true;
  }

  public boolean doPostAction(String action, String section,
                             DataResultSet successSet, Workspace ws,
                             CmuTaskActionData taskData, ExecutionContext cxt)
  {
    return true;
  }

  public boolean doImport(String section, String item,
                         Workspace ws, CmuTaskActionData taskData,
                        ExecutionContext cxt)
  {
	boolean isOverwrite = false;
    try {
      // Without a readable overwrite option, the import stops rather than guessing.
      isOverwrite = taskData.checkActionOption("isOverwrite");
    }
    catch (DataException d) {
      taskData.error(d, "csCmuActionOptionNotFound");
      return false;
    }

    /* obtain drset and make sure it is present */
    DataResultSet drset = taskData.getResultSetFromBinder(section + "_" + item);
    if (drset == null)
    {
      drset = taskData.getResultSet(section + "_" + item);
      if (drset == null)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuImportSourceMissing", null,
                                                   new Object[] {section, item}));
        return false;
      }
    }
    // Every column of the imported row becomes a query parameter, so the existence check matches
    // on all exported values.
    Properties queryProps = drset.getCurrentRowProps();

    DataResultSet curSet = new DataResultSet();
    try
    {
  	  ResultSet rset = ws.createResultSet("QuserSubscription",new PropParameters(queryProps));
  	  curSet.copy(rset);
    }catch(DataException d)
    {
        taskData.error(d, "csCmuErrorCreatingExportSet");
        return false;
    }
    
    // An existing subscription is an error unless overwrite is set; with overwrite it is
    // unsubscribed first, and control then falls through to the add below.
    if (!curSet.isEmpty())
    {
      if (!isOverwrite)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
        return false;
      }else{
    	  /* remove the existing subscription and re-add it. */
    	  DataBinder serviceBinder = new DataBinder();
          // Each service binder gets its own copy of the row values, because queryProps is reused
          // for the second binder.
          serviceBinder.setLocalData((Properties)queryProps.clone());
          serviceBinder.putLocal("dataSource","Subscriptions");
          serviceBinder.putLocal("MaxQueryRows","500");
          serviceBinder.putLocal("resultName","USER_LIST");
          try
          {
            taskData.info(LocaleUtils.encodeMessage("csCmuSectionDeletingItem", null, item));
  	  	    taskData.executeService("UNSUBSCRIBE_FROM_LIST_EX", serviceBinder,ws);	
          } catch(Exception e)
          {
            taskData.error(e, "csCmuErrorExecutingService");
            return false;
          }	
      }
    }
    /* execute the service to add the subscription */
    DataBinder serviceBinder = new DataBinder();
    // The same fixed parameters as the unsubscribe call are sent to SUBSCRIBE_EX.
    serviceBinder.setLocalData((Properties)queryProps.clone());
    serviceBinder.putLocal("dataSource","Subscriptions");
    serviceBinder.putLocal("MaxQueryRows","500");
    serviceBinder.putLocal("resultName","USER_LIST");
    try
    {
      taskData.info(LocaleUtils.encodeMessage("csCmuSectionAddingItem", null, item));
  	  taskData.executeService("SUBSCRIBE_EX", serviceBinder,ws);
  	  return true;
    }catch(Exception e)
    {
  	  taskData.error(e, "csCmuErrorExecutingService");
  	  return false;
    }
  }

  public boolean doExport(String section,String item,
          Workspace ws, CmuTaskActionData taskData,
          ExecutionContext cxt)
  {
	  
	  CmuSection cmuSection = CmuManager.getCmuSection(section);
      String sectionKey = cmuSection.getSectionItemPrimaryKey();

      /* get the item's result set from the task data (if it exists) */
      DataResultSet drset = taskData.getResultSetFromBinder(section + "_" + item);
      if (drset == null)
      {
        drset = taskData.getResultSet(section + "_" + item);
        if (drset == null)
          drset = new DataResultSet();
      }

      // A null result means the key and item token counts differ or decoding failed.
      Properties queryProps = parseKeyIntoProps(sectionKey, item);
      if (queryProps == null)
      {
        taskData.error(null, "csCmuErrorParsingKeyProps");
        return false;
      }
      
      ResultSet rset = null;
      try
      {
      	// When the set is empty, the query's field info is copied first so that the merge has
      	// columns to fill.
      	rset = ws.createResultSet("QuserSubscription",new PropParameters(queryProps));
        /*copy the fieldinfo and merge the results */
        if (drset.getNumRows() == 0)
      	  drset.copyFieldInfo(rset);
        drset.merge(null, rset, false);
      }
      catch(DataException d)
      {
          taskData.error(d, "csCmuErrorCreatingExportSet");
          return false;
      }
      /* store the result set in the task data */
      DataBinder binder = new DataBinder();
      // The set is stored under the same section_item name that calculateDependencies and doImport
      // use to look it up.
      binder.addResultSet(section + "_" + item, drset);
      taskData.addResultBinder(section + "_" + item, binder);
      return true;
  }
  
  /**
   * parses a sectionKey and an item and returns a properties object with <key, value> pairs
   * from the item.  <key> is from the sectionKey and must match the same position in the item value
   * the item <value> is HttpHeaderStyle decoded so that the properties object contains decoded
   * values for the key-value pairs
   * Note that the key and value must have the same positions in their respective lists.  For example,
   * the 2nd token in the sectionKey must go with the 2nd token in the item value
   * Returns null if the token counts differ or a value cannot be decoded.
   */ 
  public static Properties parseKeyIntoProps(String key, String item)
  {  	
      Vector keys = StringUtils.parseArray(key, ':', '^');    	// parse out the tokens from the section key value
      Vector vals = StringUtils.parseArray(item, ':', '^');    	// parse out the tokens from the item value
      
      // Example: key "a:b" with item "x:y" yields {a=x, b=y}. With item "x", the counts are 2 and
      // 1, so the result is null.
      if( keys.size() != vals.size() ) return null;   			// must match in number of tokens in the item value and the token list from the key
      
      Properties queryProps = new Properties();

      // add the decoded <key, value> pair into the property
      for( int i = 0; i < keys.size(); ++i )
      {
    	  String keyPart = (String)keys.elementAt(i);
    	  String val = (String)vals.elementAt(i);
      	  try
          {
        	  // A single undecodable token makes the whole result null, so callers never receive a
        	  // partial set of key fields.
        	  val = StringUtils.decodeHttpHeaderStyle(val);
          }catch(Exception e)
          {
        	  return null;
          }
          if(CmuManager.isVerboseTracing())
          {
        	  CmuManager.trace("cmu", "Item: "+item);
          }
          queryProps.put(keyPart, val);
      }
      
      return queryProps;
  }

  public static Object idcVersionInfo(Object svc)
  {
    return "releaseInfo=dev,releaseRevision="+"$Rev: 95780 $";
  }
}
