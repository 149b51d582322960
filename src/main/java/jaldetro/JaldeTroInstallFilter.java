/*
 * Runs as a component install filter. doFilter reads the filter parameter cached in the execution
 * context and, depending on the load phase, either registers three extra document metadata fields
 * or does two things: it publishes a StorageRules table copied from StorageRulesDefaults, and it
 * creates the database tables used for JDBC file storage. The workspace comes from the argument,
 * or from the loader when the context is an IdcExtendedLoader and no workspace was passed. A
 * component-update config value guards the table creation, so it completes only once per database.
 */
package jaldetro;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * Install filter for the JaldeTro component. Adds metadata fields,
 * sets up the storage rules table and creates the JDBC storage tables.
 */
public class JaldeTroInstallFilter implements FilterImplementor
{
  /**
   * Dispatches on the filter parameter cached in the context.
   * @see zendatra.shared.FilterImplementor#doFilter(
   * zendatra.data.Workspace, zendatra.data.DataBinder,
   * zendatra.common.ExecutionContext)
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // A parameter that is absent or is not a String matches no phase, and the filter still returns
    // 0.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if((paramObj != null) && (paramObj instanceof String))
    {
      String param = (String)paramObj;
      IdcExtendedLoader loader = null;
      if(cxt instanceof IdcExtendedLoader)
      {
        loader = (IdcExtendedLoader)cxt;
        if(ws == null)
        {
          ws = loader.getLoaderWorkspace();
        }
      }
      // Metadata is only added when a workspace is available; without one this phase does nothing.
      if(param.equals("extraAfterServicesLoadInit") && (ws != null))
      {
        addMetadata(ws);
      }
      else 
        if(param.equals("extraBeforeCacheLoadInit"))
      {
        DataResultSet drset 
          = SharedObjects.getTable("StorageRulesDefaults");
        if(drset != null)
        {
          DataResultSet ruleSet = new DataResultSet();
          // Copying keeps the idcComponentName column in the shared defaults table, while the
          // published StorageRules table drops it.
          ruleSet.copy(drset);
          ruleSet.removeFields(new String[] {"idcComponentName"});
          SharedObjects.putTable("StorageRules", ruleSet);
        }
        // Runs on every extraBeforeCacheLoadInit pass, even when no defaults table exists;
        // upgradeForJdbcStorage returns early once the update is recorded.
        upgradeForJdbcStorage(loader, ws);
      }
      else if (param.equals("JaldeTroComponentUninstallFilter"))
      {
        // nothing to do on uninstall
      }
    }
    return 0;
  }

  /**
   * Add extra metadata after the other services have finished loading.
   */
  public void addMetadata(Workspace ws)
  {
    // FsAddExtraMetaFields defaults to true, so the fields are added unless the setting is
    // explicitly false.
    boolean isAddMeta = SharedObjects.getEnvValueAsBoolean("FsAddExtraMetaFields", true);
    if(isAddMeta == false)
    {
      return;
    }
    // Each metaInfo row lists its values in the order of keys, so metaInfo[i][count] pairs with
    // keys[count]. For example, xStorageRule gets dIsOptionList 1 and dOptionListType choice.
    String[] keys = {"dName", "dCaption", "dType", "dIsRequired", 
        "dIsEnabled", "dIsSearchable", "dIsOptionList", "dDefaultValue",
        "dOptionListKey", "dOptionListType", "dOrder"};
    String[][] metaInfo = {
        {"xPartitionId", "apFsPartitionId", "Text", "0", "0", "1", 
          "0", "", "", "", "10600"},
        {"xWebFlag", "apFsWebFlag", "Text","0", "0", "1",
          "0", "", "", "", "10601"},
        {"xStorageRule", "apFsStorageRule", "Text", "0", "0", "1",
          "1", "DispByContentId", "view://StorageRuleView", "choice", "10602"}
      };
    boolean hasChanged = false;
    for(int i = 0; i < metaInfo.length; ++i)
    {
      String name = metaInfo[i][0];
      // Skip fields that are already defined
      if(MetaFieldUtils.hasDocMetaDef(name))
      {
        continue;
      }
      try
      {
        Properties props = new Properties();
        for(int count = 0; count < keys.length; ++count)
        {
          props.put(keys[count], metaInfo[i][count]);
        }
        props.put("dComponentName", "JaldeTro");
        MetaFieldUtils.updateMetaDataFromProps(ws, null, props, name, true);
        hasChanged = true;
      }
      catch(Exception e)
      {
        // A failure on one field is logged and the loop moves on to the next field.
        SystemUtils.err(e, "csFsFieldInstallError");
      }
    }
    // UPDATE_META_TABLE runs once after the loop, and only if at least one field was written.
    if(hasChanged)
    {
      try
      {
        DataBinder binder = new DataBinder();
        CompInstallUtils.executeService(ws, "UPDATE_META_TABLE", binder);
      }
      catch (ServiceException e)
      {
        SystemUtils.err(e, "csFsFieldsInstallError");
      }
    }
  }
  
  
  /**
   * Creates the FileStorage and FileCache tables if they are missing and
   * records that the update has been done.
   * 
   * @param loader
   */
  public void upgradeForJdbcStorage(IdcExtendedLoader loader, Workspace ws)
    throws DataException
  {
    //Check if the update has already been done
    String updateState = loader.getDBConfigValue(
      "ComponentUpdate", "JaldeTro", "8.0");
    // Any recorded value, not only 1, counts as already done.
    if((updateState != null))
    {
      return;
    }
    
    if(loader.doesDBTableExist("FileStorage") == false)
    {
      // Each entry is a column name, type and length, with an empty length for types that take
      // none. Both tables use the composite key dID plus dRenditionId.
      String[][] columns = {
          {"dID", "int", ""}, {"dRenditionId", "varchar", "30"},
          {"dLastModified", "date", ""}, {"dFileSize", "int", ""},
          {"dIsDeleted", "varchar", "1"}, {"bFileData", "blob", "50"}
      };
      String[] keys = {"dID", "dRenditionId"};
      loader.createTable("FileStorage", columns, keys);
    }

    // Checked separately, so a database that already has one table still gets the other.
    if(loader.doesDBTableExist("FileCache") == false)
    {
      String[][] cacheColumns = {
        {"dID", "int", ""}, {"dRenditionId", "varchar", "30"},
        {"dFileSize", "int", ""}, {"dFilesystemKey", "varchar", "30"},
        {"dLastAccessed", "date", ""}};
      String[] keys = {"dID", "dRenditionId"};
      loader.createTable("FileCache", cacheColumns, keys);
    }

    // Written only after both tables exist. An exception from createTable leaves the value
    // unrecorded, so a later start repeats the check.
    loader.setDBConfigValue("ComponentUpdate",
      "JaldeTro", "8.0", "1");
  }
   /**
     * @param obj
     * @return version information
     */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 91426 $";
  }
}
