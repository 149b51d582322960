/*
 * Moves the server's config.cfg entries between the live server and a migration task.
 * retrieveSectionItems lists the file's name/value pairs, leaving out comment keys and keys named
 * in the CmuConfigExceptionList table. doExport copies each item's current environment value into
 * the task data. doImport reads those values back and holds them in m_cfgProps instead of writing
 * them one at a time. The calls must therefore come in order on one instance: doPreAction resets
 * the holder, doImport runs once per item, and doPostAction saves everything for a config import
 * in one write.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ConfigSection implements CmuSectionInterface
{
  /**
   * Holds the values doImport accepted during the current run. doPreAction replaces it and
   * doPostAction merges it into the saved config.
   */
  protected Properties m_cfgProps = new Properties();

  public ConfigSection()
  {
  }

  @Override
  public void calculateDependencies(String section, String item, Workspace workspace,
      CmuTaskActionData data, ExecutionContext ctx)
      throws ServiceException 
  {
    // Config entries never depend on items in other sections, so nothing is added.
    return;
  }
  
  // read the items from the config.cfg file, leaving out the keys listed
  // in the CmuConfigExceptionList table
  @Override
  public DataResultSet retrieveSectionItems(String section, Workspace workspace,
      ExecutionContext ctx) throws ServiceException
  {
    Properties configData = new Properties();
    String configDir = SharedObjects.getEnvironmentValue("ConfigDir");
    // The directory value is joined to the file name with no separator, so ConfigDir must already
    // end with one.
    String filePath = configDir + "config.cfg";
    
    SystemPropertiesEditor.readFile(configData, new Vector(), new Vector(), filePath, null);

    DataResultSet drset = new DataResultSet(new String[]{"name", "value"});
    // The exclusion table is matched on its first column, so a key listed there never appears in
    // the item list.
    DataResultSet exclSet = SharedObjects.getTable("CmuConfigExceptionList");
    
    Enumeration e = configData.keys();
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();

      // skip comments
      if(key.startsWith("#"))
        continue;
      
      // look for exceptions
      if(exclSet.findRow(0, key) != null)
        continue;
      
      // Rows come out in the hash order of the Properties table, not in the order of the file.
      String val = (String)configData.get(key);

      Vector row = new Vector();
      row.addElement(key);
      row.addElement(val);

      drset.addRow(row);
    }

    return drset;
  }

  @Override
  public boolean doPreAction(String action, String section, DataResultSet successSet,
      Workspace workspace, CmuTaskActionData data, ExecutionContext ctx)
  {
    // A fresh holder ensures values from an earlier import on this instance are not written a
    // second time.
    m_cfgProps = new Properties();
    return true;
  }

  @Override
  public boolean doPostAction(String action, String section, DataResultSet successSet,
      Workspace workspace, CmuTaskActionData data, ExecutionContext ctx)
  {
    // Only an import of the section named "config" writes anything; any other action or section
    // returns true untouched.
    if(section.equals("config") && action.equals("import"))
    {
      try
      {
        SystemPropertiesEditor editor = new SystemPropertiesEditor();
        editor.loadProperties();
        Properties props = editor.getConfig();
        Properties currentExtras = new Properties();

        // parse the cfgExtraVariables string into a hashtable
        String extraStr = (String)props.get("cfgExtraVariables");
        // If the config has no cfgExtraVariables entry, currentExtras stays empty and an empty
        // list is stored back.
        if(extraStr != null)
          StringUtils.parseProperties(currentExtras, extraStr);

        // for all the new values added...
        String keys = "";
        // Column 0 of each success row holds an imported key. For rows A and B, keys becomes
        // "A,B", and both keys are dropped from the extras.
        successSet.first();
        while(successSet.isRowPresent())
        {
          String key = successSet.getStringValue(0);
          
          // remove the key from the extra variables
          currentExtras.remove(key);
          
          // add the key to the comma-separated list of new keys
          if(keys.length() > 0)
            keys = keys + ",";
          keys = keys + key;
          
          successSet.next();
        }
        
        // store the remaining extras values
        if(keys != null)
        {
          // The reduced extras go into m_cfgProps, so the merge below overwrites the old
          // cfgExtraVariables value with it.
          extraStr = StringUtils.convertToString(currentExtras);
          m_cfgProps.put("cfgExtraVariables", extraStr);
        }
        
        // The keys are registered, the collected values merged and the file saved in a single
        // pass, after every item has been imported.
        try
        {
          editor.addKeys(null, keys);
          editor.mergePropertyValues(null, m_cfgProps);
          editor.saveConfig();
        }
        finally
        {
          // for these product versions the streams must be closed manually
          String version = CmuManager.getProductVersionInfo();
          int[] vInfo = SystemUtils.parseVersion(version);
          // For example, version 7.0 closes the streams here, while 7.5 does not.
          if(vInfo[0] >= 7 && vInfo[1] < 1)
            editor.closeAllStreams();
        }
      }
      catch(ServiceException s)
      {
        // The failure is recorded against the task, and false marks the post-action as failed.
        data.error(s, "csCmuErrorSavingConfig");
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean doImport(String section, String item, Workspace workspace,
      CmuTaskActionData data, ExecutionContext ctx)
  {
    boolean isSuccess = true;
    boolean isOverwrite = false;
    try
    {
      // If the option is missing, the error is recorded and the item is not imported.
      isOverwrite = data.checkActionOption("isOverwrite");
    }
    catch(DataException d)
    {
      data.error(d, "csCmuActionOptionNotFound");
      return false;
    }
    
    // get the new / current values
    String val = data.getResultString(section + "_" + item);
    // An empty current value counts as absent, so it is replaced even without the overwrite
    // option.
    String oldVal = SharedObjects.getEnvironmentValue(item);
    if(oldVal != null && oldVal.length() > 0 && !isOverwrite)
    {
      data.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
      isSuccess = false;
    }
    else
    {
      // aggregate the values to be written all at once in doPostAction
      m_cfgProps.put(item, val);
    }

    return isSuccess;
  }

  @Override
  public boolean doExport(String section, String item, Workspace workspace,
      CmuTaskActionData data, ExecutionContext ctx)
  {
    // Stores the value under section_item, the same key doImport reads back.
    data.addResultString(section + "_" + item,
        SharedObjects.getEnvironmentValue(item));
    return true;
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 72411 $";
  }
}
