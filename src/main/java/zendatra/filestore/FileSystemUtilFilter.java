/*
 * Reacts to plugin filter events named by the context's cached "filterParameter". It answers
 * whether a descriptor is handled by an external storage rule. When the IsVaultFileSystemWorm
 * setting is on, it locks newly added or finished vault files as WORM. It also swaps provider data
 * around a provider write. doFilter is the single entry, markFileWORM reads the provider's
 * StorageRulesWormOption table, and the provider-data methods share state through the
 * "FSProviderObject" entries of SharedObjects.
 */
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.provider.Providers;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
* This class is to implement all of the useful actions related to filestore util.
*/
public class FileSystemUtilFilter implements FilterImplementor
{
  /**
  * Dispatches on the "filterParameter" cached in the context: file system checks,
  * WORM marking of vault files and provider data handling.
  *
  * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace, zendatra.data.DataBinder, zendatra.common.ExecutionContext)
  * @param ws
  * @param binder
  * @param cxt
  * @return
  * @throws DataException
  * @throws ServiceException
  */
  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    // The filter name comes only from the context cache; a null context leaves it null, so the
    // method returns 0 and nothing runs.
    String filteName = null;
    if (cxt != null)
    {
      filteName = (String)cxt.getCachedObject("filterParameter");
    }
    if (filteName == null)
    {
      return 0;
    }
    // This test is a separate if, not part of the chain below, so the chain is still checked
    // afterwards and the method ends by returning 1.
    if (filteName.equals("isStoredOnFileSystem"))
    {
      isStoredOnFileSystem(cxt);
    }
    if(filteName.equals("postAddFiles"))
    {
      // WORM marking needs both the environment flag and a Service context, since the file store
      // and the cached descriptors come from the service.
      if(SharedObjects.getEnvValueAsBoolean("IsVaultFileSystemWorm", false) && cxt instanceof Service)
      {
        Service service = (Service)cxt;
        // When this condition var is true, no file is marked in this event.
        boolean isIgnoreWORM = service.isConditionVarTrue("revisionsIsNotFinished");
        if(isIgnoreWORM)
        {
          return 1;
        }
        JaldeTro fileStore = service.m_fileStore;
        // The primary descriptor must be cached here, while the alternate one is marked only when
        // present.
        IdcFileDescriptor descriptorData = (IdcFileDescriptor)cxt.getCachedObject("primaryFile:descriptor");
        markFileWORM(service, fileStore, descriptorData);
        IdcFileDescriptor descriptorDataAltFile = (IdcFileDescriptor)cxt.getCachedObject("alternateFile:descriptor");
        if(descriptorDataAltFile != null)
        {
          markFileWORM(service, fileStore, descriptorDataAltFile);
        }
      }
    }
    else if(filteName.equals("revisionIsFinished"))
    {
      if(SharedObjects.getEnvValueAsBoolean("IsVaultFileSystemWorm", false) && cxt instanceof Service)
      {
        Service service = (Service)cxt;
        JaldeTro fileStore = service.m_fileStore;
        // RenditionId is set in the binder so that createDescriptor builds the descriptor for the
        // primary file.
        binder.putLocal("RenditionId", "primaryFile");
        IdcFileDescriptor descriptor = fileStore.createDescriptor(binder, null, service);
        // markFileWORM always returns 1, so this branch yields the same result as the others.
        return markFileWORM(service, fileStore, descriptor);
      }
    }
    else if(filteName.equals("preWriteProviderData"))
    {
      preWriteProviderData(cxt, binder);
    }
    else if (filteName.equals("postWriteProviderData"))
    {
      postWriteProviderData(cxt);
    }

    return 1;
  }

  /**
  * This function marks the file in WORM vault when the file is on the disk.
  *
  * @param service
  * @param jaldeTro
  * @param descriptorData
  * @return
  */
  public int markFileWORM(Service service, JaldeTro jaldeTro, IdcFileDescriptor descriptorData)
  {
    // A descriptor without a path is logged as an error and skipped; like every path through this
    // method, it still returns 1.
    String vaultFilePath = (String)descriptorData.get("path");
    if(vaultFilePath == null)
    {
      Report.error("jaldetro", "file path is null", null);
      return 1;
    }
    DataBinder providerData = jaldeTro.getProviderData();
    String storageRule = (String)descriptorData.get("StorageRule");
    // Without a StorageRulesWormOption table in the provider data, no storage rule has WORM
    // settings, so nothing is changed.
    DataResultSet storageRuleWormOption = (DataResultSet)providerData.getResultSet("StorageRulesWormOption");
    if(storageRuleWormOption == null)
    {
      return 1;
    }
    Properties wormProp = null;
    int index = storageRuleWormOption.getFieldInfoIndex("StorageRule");
    // The row search and the read of the current row share one lock, so another thread using the
    // same result set cannot move its current row between them.
    synchronized (storageRuleWormOption)
    {
      if(index >= 0 && storageRuleWormOption.findRow(index, storageRule) != null)
      {
        wormProp = storageRuleWormOption.getCurrentRowProps();
      }
    }
    if(wormProp != null)
    {
      String ckStorageArchiverWormEnabled = wormProp.getProperty("StorageArchiverWormEnabled");
      if(StringUtils.convertToBool(ckStorageArchiverWormEnabled, false))
      {
        // Directories created for the primary file are read from the service cache, and each path
        // FileSystemUtils returns for them relative to the vault directory gets the mode change,
        // from the end of the list back to its start.
        String newCreatedDirectoryPath = (String)service.getCachedObject("primaryFile:newCreatedDirectoryPath");
        if(newCreatedDirectoryPath != null)
        {
          List newCreatedPossiblePaths = FileSystemUtils.getRelativeChildDirectoryPaths(LegacyDirectoryLocator.getVaultDirectory(),
              newCreatedDirectoryPath);
          for(int i = newCreatedPossiblePaths.size() - 1; i >= 0; --i)
          {
            String newDirectoryPath = (String)newCreatedPossiblePaths.get(i);
            FileSystemUtils.chmod(newDirectoryPath, 04000);
          }
        }
        String ckStorageRetention = wormProp.getProperty("StorageRetention");
        if(StringUtils.convertToBool(ckStorageRetention, false))
        {
          String storageRetentionPeriodYear = wormProp.getProperty("StorageRetentionPeriodYear");
          String storageRetentionPeriodMonth = wormProp.getProperty("StorageRetentionPeriodMonth");

          Calendar defaultRetentionEnd = Calendar.getInstance();
          defaultRetentionEnd.set(2037, 11, 31, 0, 0, 0);
          long defaultRetentionEndValue = defaultRetentionEnd.getTimeInMillis();
          // Missing or non-numeric period values parse as 0. For example, year "1" and month "6"
          // set the end to now plus one year and six months, while both missing leave it at now.
          int storageYear = NumberUtils.parseInteger(storageRetentionPeriodYear, 0);
          int storageMonth = NumberUtils.parseInteger(storageRetentionPeriodMonth, 0);
          Calendar currentDate = Calendar.getInstance();
          currentDate.add(Calendar.YEAR, storageYear);
          currentDate.add(Calendar.MONTH, storageMonth);
          long retentionEnd = currentDate.getTimeInMillis();
          boolean hasNoTimeLimitOf2038 = SharedObjects.getEnvValueAsBoolean("VaultFileSystemTimeSupportedBeyond2038", false);
          // unless times beyond 2038 are supported, the retention end is capped at the end of 2037

          if(retentionEnd > defaultRetentionEndValue && hasNoTimeLimitOf2038 == false)
          {
            // Only ends past the default are replaced; shorter retention periods are written
            // unchanged.
            retentionEnd = defaultRetentionEndValue;
            Report.trace("jaldetro.accesstime", "setting detault access time " + defaultRetentionEnd.getTime().toString(), null);
          }
          try
          {
            // The retention end is written as the file's access time; a failure is only logged,
            // and the mode change below still runs.
            FileSystemUtils.updateAccessTime(vaultFilePath, retentionEnd);
          }
          catch(Exception e)
          {
            Report.error("jaldetro", "error setting access time", null);
          }
        }
        // The vault file's mode is changed whether or not retention is configured, but only when
        // the rule enables archiver WORM.
        FileSystemUtils.chmod(vaultFilePath, 04440);
      }
    }
    return 1;
  }

  /**
  * This method checks whether a descriptor represents a physical file stored
  * on the file system, or an entry handled by a rule of the "ExternalStorage"
  * provider object. The result is set as the return value of the context.
  *
  * @param cxt ExecutionContext with cached objects.
  * @throws DataException
  */
  public void isStoredOnFileSystem(ExecutionContext cxt) throws DataException
  {
    // The caller must cache an array under "isStoredOnFileSystem:parameters" with the descriptor
    // first and a BaseFileStore second.
    Object[] args = (Object[])cxt.getCachedObject("isStoredOnFileSystem:parameters");
    IdcFileDescriptor descriptor = (IdcFileDescriptor)args[0];
    BaseFileStore fileStore = (BaseFileStore)args[1];
    ExternalStorage eStorage = (ExternalStorage)fileStore.m_provider.getProviderObject("ExternalStorage");
    ExternalStorageImplementor extImp = eStorage.retrieveImplementorForRule(descriptor, null, cxt);
    // A descriptor matched by no external storage rule counts as stored on the file system, and
    // the boolean goes back as the string "true" or "false".
    boolean result = (extImp == null);
    cxt.setReturnValue("" + result);
  }

  /**
  * This filter is used for intializing the newProviderData and restoring
  * the original provider data.
  */
  private void preWriteProviderData(ExecutionContext cxt, DataBinder binder)
    throws DataException
  {
    DataBinder defData = null;
    String pName = null;
    if (binder != null)
    {
      // A missing pName, or a null binder, falls back to DefaultFileStore.
      pName = binder.getAllowMissing("pName");
    }
    if (pName == null)
    {
      pName = "DefaultFileStore";
    }
    if (cxt != null)
    {
      // Provider data cached in the context takes precedence over the data registered for pName;
      // if neither exists, nothing is published or restored.
      defData = (DataBinder)cxt.getCachedObject("ProviderData");
    }
    if (defData == null)
    {
      defData = Providers.getProviderData(pName);
    }
    if (defData == null)
    {
      return;
    }
    // A shallow copy with cloned result sets is published as NewProviderData, so other code can
    // read it through SharedObjects.
    DataBinder newBinder = defData.createShallowCopyCloneResultSets();
    SharedObjects.putObject("FSProviderObject", "NewProviderData", newBinder);

    defData = (DataBinder)SharedObjects.getObject("FSProviderObject", "OriginalProviderData");
    // The provider named pName gets back whatever was stored as OriginalProviderData, replacing
    // the data it held.
    Providers.setProviderData(pName, defData);
  }

  /**
  * Runs the postReadJaldeTroFile filters.
  */
  private void postWriteProviderData(ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // No binder or workspace is passed, so these filters can work only with the context.
    PluginFilters.filter("postReadJaldeTroFile" , null, null, cxt);
  }

/*
* Returns version information.
*
* @return Version information.
*/
  public static Object idcVersionInfo(Object obj)
  {
    // The fixed string is returned whatever the argument is.
    return "releaseInfo=dev,releaseRevision=$Rev: 100221 $";
  }
}
