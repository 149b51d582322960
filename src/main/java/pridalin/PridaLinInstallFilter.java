/*
 * Runs one-time installation and upgrade steps for the PridaLin component, called
 * from several server start-up hooks. doFilter reads the hook name from the context's
 * "filterParameter", and does nothing unless the server runs in Fusion Apps mode. Each hook then
 * runs its own step: it adjusts the port setting, writes configuration entries, creates folders,
 * metadata fields and document formats, or sets database statistics preferences. Each
 * database-backed section is tracked by a version stored in the loader's DB config, keyed by
 * section, component and milestone. It is re-checked after taking a long-term directory lock, so
 * only one server applies a given section.
 */
package pridalin;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.IdcProperties;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Set;

/**
 * Instance fields carry state between calls within one doFilter run. The loader cast in the
 * section helpers requires the execution context to be an IdcExtendedLoader.
 */
public class PridaLinInstallFilter implements FilterImplementor
{
  /**
   * Value that applyFADefaultStorageRule compares against the current default and writes as the
   * xStorageRule default.
   */
  public static final String FA_DEFAULT_STORAGE_RULE = "FusionStorageRule";
  public static final String FA_COMPONENT_NAME = "PridaLin";
  
  public static final String FA_CONFIG_SETTINGS_SECTION = "ConfigSettings";
  public static final String FA_DOCFORMAT_SETTINGS_SECTION = "DocFormatSettings";
  public static final String FA_DOCFORMAT_SETTINGS_VERSION = "1.0.0";
  public static final String FA_METADATA_ARTIFACTS_SECTION = "MetadataArtifacts";
  public static final String FA_METADATA_ARTIFACTS_VERSION = "1.0.0";
  public static final String FA_SECURITY_ARTIFACTS_SECTION = "SecurityArtifacts";
  public static final String FA_SECURITY_ARTIFACTS_VERSION = "1.0.0";
  public static final String FA_FOLDER_ARTIFACTS_SECTION = "FolderArtifacts";
  public static final String FA_FOLDER_ARTIFACTS_VERSION = "1.0.0";
  public static final String FA_REVISIONS_HISTOGRAM_SECTION = "RevisionsHistogramPref";
  public static final String FA_REVISIONS_HISTOGRAM_VERSION = "1.0.0";
  
  /**
   * Evaluates to "pridalin/", the subdirectory under the app data directory where
   * per-section lock directories are created.
   */
  public static final String FA_COMPONENT_DIR = FA_COMPONENT_NAME.toLowerCase() + "/";

  /**
   * Set by any addConfigEntry or removeConfigEntry call that changes a value; addConfigEntries
   * writes the config files only when it is true.
   */
  boolean needsSave = false;
  /**
   * Records whether the last lockDirectory call actually obtained its lock, so releaseDirectory
   * releases only a lock that is held. One flag means only one long-term lock is tracked at a
   * time.
   */
  boolean m_isLocked = false;
  /**
   * Built as the component name, an underscore and the IDC_Id environment value, so each server
   * instance holds and releases locks under its own agent name.
   */
  String m_lockAgentName;
  /**
   * Both maps are recreated at the start of every addConfigEntries call and collect the pending
   * additions and removals until they are saved.
   */
  Properties newCfgProps = null;
  Properties removeCfgProps = null;

  private ExecutionContext m_cxt;
  /**
   * Third key for the stored section versions; a different FAConfigMilestone value makes every
   * section look un-upgraded and run again.
   */
  private String m_faMilestone;

  /**
   * Always returns CONTINUE, including on early exits, so other filters on the same hook still
   * run.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    m_cxt = cxt;
    m_faMilestone = SharedObjects.getEnvironmentValue("FAConfigMilestone");
    m_lockAgentName = FA_COMPONENT_NAME + "_" +
        SharedObjects.getEnvironmentValue("IDC_Id");

    // The hook name arrives as a cached String; a missing or non-String value, or a server not in
    // Fusion Apps mode, skips all work.
    Object paramObj = cxt.getCachedObject("filterParameter");
    // do nothing if not a FA instance
    if (paramObj == null || !(paramObj instanceof String) || !EnvUtils.isFusionAppsMode())
    {
      return CONTINUE;
    }
    String param = (String)paramObj;
    IdcExtendedLoader loader = null;
    // When the caller passes no workspace, the loader's workspace is used instead; without a
    // loader, ws stays null and the workspace-dependent hooks do nothing.
    if (cxt instanceof IdcExtendedLoader)
    {
      loader = (IdcExtendedLoader)cxt;
      if (ws == null)
      {
        ws = loader.getLoaderWorkspace();
      }
    }

    if (param.equals("createSystemProviders"))
    {
      // No ZendatraServerPort given as system property: let the SystemServerSocket provider use port 0
      if (null == System.getProperty("oracle.ucm.cs.ZendatraServerPort"))
      {
        // Applied only to the in-memory environment, so it lasts for this run and is not written
        // to config.cfg.
        SharedObjects.putEnvironmentValue("ZendatraServerPort", "0");
        Report.warning("pridalin", "SystemServerSocket provider disabled by " + FA_COMPONENT_NAME + " component.", null);
      };
    }
    else if (param.equals("extraAfterConfigInit"))
    {
      addConfigEntries();
    }
    else if (param.equals("extraAfterServicesLoadInit"))
    {
      // Storage rule first, then folders, metadata fields and document formats. Each of the last
      // three is version-gated on its own, so one can be skipped while another runs.
      if (ws != null) {
        applyFADefaultStorageRule(ws);
        configureFolders(ws);
        configureMetadataFields(ws);
        configureDocFormats(ws);
      }
    }
    else if (param.equals("extraBeforeCacheLoadInit"))
    {
      if (ws != null)
      {
        // Cheap check without a lock; most start-ups leave here once the section version is
        // stored.
        if (!sectionNeedsUpgrade(FA_REVISIONS_HISTOGRAM_SECTION, FA_REVISIONS_HISTOGRAM_VERSION))
        {
          return CONTINUE;
        }

        try 
        {
          lockDirectory(FA_REVISIONS_HISTOGRAM_SECTION);

          // Re-checked under the lock because another server may have finished the section while
          // this one waited.
          if (!sectionNeedsUpgrade(FA_REVISIONS_HISTOGRAM_SECTION, FA_REVISIONS_HISTOGRAM_VERSION))
          {
            return CONTINUE;
          }
          // The same binder feeds all three database calls, so the table, the columns text and the
          // owner found by QtableOwner all reach QsetPref and QstatsGather.
          DataBinder params = new DataBinder();
          params.putLocal("table", "REVISIONS");
          params.putLocal("columns", 
                          ("FOR ALL COLUMNS SIZE AUTO FOR COLUMNS SIZE 1 " +
                           "DDOCNAME DINDATE DDOCTITLE DID DREVCLASSID DRELEASEDATE"));
          ResultSet rset = ws.createResultSet("QtableOwner", params);
          rset.first();
          // Reads OWNER from the first row of the QtableOwner result and adds it to the parameters
          // for the two callables.
          params.putLocal("owner", rset.getStringValueByName("OWNER"));
          ws.executeCallable("QsetPref", params);
          ws.executeCallable("QstatsGather", params);

          // Stored only after both callables succeed; an exception skips it, so the section is
          // retried on the next start.
          saveSectionUpgrade(FA_REVISIONS_HISTOGRAM_SECTION, FA_REVISIONS_HISTOGRAM_VERSION);
        }
        finally
        {
          // Runs on every exit from the try block, including the early return after the second
          // version check.
          releaseDirectory(FA_REVISIONS_HISTOGRAM_SECTION);
        }
      }
    }
    return CONTINUE;
  }

  /**
   * Every failure is logged and never rethrown, so start-up continues even if the configuration
   * cannot be saved.
   */
  private void addConfigEntries()
  {
    try
    {
      needsSave = false;

      newCfgProps = new IdcProperties();
      removeCfgProps = new IdcProperties();
      
      // When the flag is on, the saved config.cfg is afterwards copied to the local file as well.
      boolean isDBConfigApplicable
        = SharedObjects.getEnvValueAsBoolean("isDBConfigApplicable", false);
      if (isDBConfigApplicable)
      {
        // Compared as a boolean: with a missing value the default is the opposite of false, so the
        // entry is written.
        addConfigEntry("SyncDocCacheTimestamp", false);
      }
      
      // enable user groups
      addConfigEntry("UseAccounts", true);

      // set AutoGUID
      addConfigEntry("IsAutoGUID", true);
      addConfigEntry("AutoGUIDNumberWidth", "10");
      
      // increase limit for trace file size
      addConfigEntry("TraceFileSizeLimit", "10000000");

      // disable search cache
      addConfigEntry("UseSearchCache", false);
      addConfigEntry("CacheSearchResults", false);

      // Set the Thumbnail Height and Width settings to 400
      addConfigEntry("ThumbnailHeight", "400");
      addConfigEntry("ThumbnailWidth", "400");
      // The string overload writes the value unless the current value equals it exactly. The
      // comma-separated list must therefore match character for character, or it is rewritten on
      // each start.
      addConfigEntry("RefineryConversionSecurityGroup", "CRM,CRMStage,PRM,SalesLightbox");
      addConfigEntry("RefineryConversionFormat", "text/plain,text/html,application/pdf,image/jpeg,image/png");

      // IPM settings
      addConfigEntry("IpmMaxGroupRoleLimit", "30000");
      addConfigEntry("MaxAccountsInSecurityClause", "200");
      // Set the User Cache Time out setting
      addConfigEntry("UserCacheTimeout", "300000");

      // Set the query timeout
      addConfigEntry("IdcServerThreadQueryTimeout", "200");

      // Keep Refinery queue monitor threads off
      Report.trace("pridalin", "Refinery Background threads are Disabled.", null);

      addConfigEntry("StartRefineryPreConvertedQueueMonitorThread", false);
      addConfigEntry("StartRefineryPostConvertedQueueMonitorThread", false);

      // set IBR over JMS enabled by default
      addConfigEntry("EnableIBROverJMS", true);

      addConfigEntry("IgnoreSystemServerSocketStartupFailure", true);

      // disable JspServer
      addConfigEntry("IsJspServerEnabled", false);

      // clear the list of JSP enabled groups
      addConfigEntry("JspEnabledGroups", "");

      addConfigEntry("BlockVolumeVaultDir", true);

      addConfigEntry("ServerLogFilter", "DOC_INFO_BY_NAME:csUnableToGetRevInfo2");
      
      // When every value already matches, nothing is written and no lock is taken.
      if (!needsSave)
      {
        return;
      }

      // save the config.cfg and idc.cfg if necessary
      try
      {
        SystemPropertiesEditor sysEditor = new SystemPropertiesEditor();

        String idcFile = SystemUtils.getCfgFilePath();
        // Path built from the legacy config directory; the same path is the copy target when the
        // DB config is used.
        String cfgFile = LegacyDirectoryLocator.getConfigDirectory() + "config.cfg";

        if (isDBConfigApplicable)
        {
          Report.warning("pridalin", "Saving properties to DB config.cfg: "+newCfgProps, null);
        }
        else
        {
          Report.warning("pridalin", "Saving properties to "+cfgFile+": "+newCfgProps, null);
        }

        // A short directory reservation serialises config writes between servers. It is released
        // in the finally block even if the save fails.
        lockDirectoryShort(FA_CONFIG_SETTINGS_SECTION);
        sysEditor.setFilepaths(idcFile, cfgFile);
        sysEditor.initConfig();
        Set<String> keys = newCfgProps.stringPropertyNames();
        // Clears any existing entries for the changed keys, and then for the keys marked for
        // removal, before the new values are merged and saved.
        sysEditor.removePropertyValues(null, keys.toArray(new String[keys.size()]));
        keys = removeCfgProps.stringPropertyNames();
        sysEditor.removePropertyValues(null, keys.toArray(new String[keys.size()]));
        sysEditor.mergePropertyValuesEx(null, newCfgProps, true);
        sysEditor.saveConfig();
        
        // copy the DB config.cfg to the local file
        if (isDBConfigApplicable)
        {
          Report.warning("pridalin", "Copying DB config.cfg to: "+cfgFile, null);
          FileUtils.copyFile(cfgFile, "file://"+cfgFile);
        }
      }
      catch (Throwable t)
      {
        Report.error("pridalin", "Failed to save properties", t);
      }
      finally
      {
        releaseDirectoryShort(FA_CONFIG_SETTINGS_SECTION);
      }
    }
    catch (Exception e)
    {
      Report.error(null, "Failed to configure FA config parameters.", e);
    }
  }

  /**
   * Same check, lock and re-check sequence as the other sections, with the lock released in a
   * finally block.
   */
  private void configureFolders(Workspace ws)
    throws ServiceException, DataException
  {
    if (!sectionNeedsUpgrade(FA_FOLDER_ARTIFACTS_SECTION, FA_FOLDER_ARTIFACTS_VERSION))
    {
      return;
    }

    try
    {
    // lock the section directory while applying the changes
    lockDirectory(FA_FOLDER_ARTIFACTS_SECTION);

    // check again in case the section was upgraded meanwhile
    if (!sectionNeedsUpgrade(FA_FOLDER_ARTIFACTS_SECTION, FA_FOLDER_ARTIFACTS_VERSION))
    {
      return;
    }

    // Folders are created only when the Folders_g component is enabled. The section version is
    // stored either way, so enabling that component later does not rerun this step for the same
    // milestone.
    if (PridaLinUtils.isComponentEnabled("Folders_g"))
    {
      PridaLinFolderManager folderManager = 
        new PridaLinFolderManager(ws);
      // Folders are created under tags: the root is found by its mark, and each later call names
      // its parent by the tag given earlier, so this order must hold.
      folderManager.identifyCollectionByMark("contributionFolder", "HIERARCHY ROOT");
      folderManager.addCollectionOrIdentify("crmFolder", "contributionFolder", "CRM");
      folderManager.addCollectionOrIdentify("campaignFolder", "crmFolder", "CampaignRecipientFiles");
      folderManager.addCollectionOrIdentify("treatDocsFolder", "crmFolder", "Treatment Documents");
      folderManager.addCollectionOrIdentify("treatTemplFolder", "crmFolder", "Treatment Templates");
      folderManager.addCollectionOrIdentify("prmFolder", "contributionFolder", "PRM");
    }

    if (PridaLinUtils.isComponentEnabled("FrameworkFolders"))
    {
    }

    // save DB version and section completed flag
    saveSectionUpgrade(FA_FOLDER_ARTIFACTS_SECTION, FA_FOLDER_ARTIFACTS_VERSION);
    }
    finally
    {
      releaseDirectory(FA_FOLDER_ARTIFACTS_SECTION);
    }
  }
  
  /**
   * The field definitions are written only once per stored section version; a rerun with the same
   * milestone and version leaves them untouched.
   */
  private void configureMetadataFields(Workspace ws)
    throws DataException, ServiceException
  {
    // check version and exit if fields were already setup
    if (!sectionNeedsUpgrade(FA_METADATA_ARTIFACTS_SECTION, FA_METADATA_ARTIFACTS_VERSION))
    {
      return;
    }

    try
    {
      lockDirectory(FA_METADATA_ARTIFACTS_SECTION);

      // check again in case the section was upgraded meanwhile
      if (!sectionNeedsUpgrade(FA_METADATA_ARTIFACTS_SECTION, FA_METADATA_ARTIFACTS_VERSION))
      {
        return;
      }

      // Positional keys: each row in tagsMetaInfo must list its 11 values in exactly this order.
      // For example, xPartnerLevel gets dType BigText, dIsSearchable "1" and dOrder "210".
      String[] keys = new String[]{"dName", "dType", "dDefaultValue", "dCaption", "dIsRequired", 
        "dIsEnabled", "dIsSearchable", "dIsOptionList", "dOptionListKey", "dOptionListType", "dOrder"};
      String[][] tagsMetaInfo = new String[][]{
        {"xPartnerProgram", "BigText", "", "Partner Program", "0", "1", "1", "0", "", "", "200"},
        {"xPartnerLevel", "BigText", "", "Partner Level", "0", "1", "1", "0", "", "", "210"},
        {"xPartnerType", "BigText", "", "Partner Type", "0", "1", "1", "0", "", "", "220"}
      };

      // create or update custom metadata fields
      for (int i = 0; i < tagsMetaInfo.length; i++)
      {
        // Each row is paired with the shared key array and passed to addMetaDataField, which
        // creates or updates one field.
        PridaLinUtils.addMetaDataField(ws, keys, tagsMetaInfo[i]);
      }

      // save DB version and section completed flag
      saveSectionUpgrade(FA_METADATA_ARTIFACTS_SECTION, FA_METADATA_ARTIFACTS_VERSION);
    }
    finally
    {
      releaseDirectory(FA_METADATA_ARTIFACTS_SECTION);
    }
  }
  
  /**
   * Sets three document formats through the provider manager, each with a fixed description naming
   * the component, then stores the section version.
   */
  private void configureDocFormats(Workspace ws)
    throws ServiceException, DataException
  {
    if (!sectionNeedsUpgrade(FA_DOCFORMAT_SETTINGS_SECTION, FA_DOCFORMAT_SETTINGS_VERSION))
    {
      return;
    }

    try
    {
      lockDirectory(FA_DOCFORMAT_SETTINGS_SECTION);

      // check again in case the section was upgraded meanwhile
      if (!sectionNeedsUpgrade(FA_DOCFORMAT_SETTINGS_SECTION, FA_DOCFORMAT_SETTINGS_VERSION))
      {
        return;
      }

      PridaLinProviderManager providerManager = 
        new PridaLinProviderManager (ws);
      providerManager.editDocFormat("application/vnd.openxmlformats-"+
                                    "officedocument.presentationml.presentation", 
                                    "NativeThumbnail", "1", 
                                    "Enabled by "+FA_COMPONENT_NAME);
      providerManager.editDocFormat("text/plain", "PassThru", "1", 
                                    "Set by "+FA_COMPONENT_NAME);
      providerManager.editDocFormat("text/html", "PassThru", "1", 
                                    "Set by "+FA_COMPONENT_NAME);
    
      // save DB version and section completed flag
      saveSectionUpgrade(FA_DOCFORMAT_SETTINGS_SECTION, FA_DOCFORMAT_SETTINGS_VERSION);
    }
    finally
    {
      releaseDirectory(FA_DOCFORMAT_SETTINGS_SECTION);
    }
  }
  
  /**
   * Creates the CRM, CRMStage and PRM groups with four roles each, plus one more role, then stores
   * the section version.
   */
  private void configureSecurityGroupsAndRoles(Workspace ws)
    throws ServiceException, DataException
  {
    // check version and exit if fields were already setup
    if (!sectionNeedsUpgrade(FA_SECURITY_ARTIFACTS_SECTION, FA_SECURITY_ARTIFACTS_VERSION))
    {
      return;
    }

    try
    {
      lockDirectory(FA_SECURITY_ARTIFACTS_SECTION);

      // check again in case the section was upgraded meanwhile
      if (!sectionNeedsUpgrade(FA_SECURITY_ARTIFACTS_SECTION, FA_SECURITY_ARTIFACTS_VERSION))
      {
        return;
      }

      PridaLinSecurityManager securityManager = 
        new PridaLinSecurityManager(ws);
      securityManager.addSecurityGroupOrIdentify("crmSecGroup", "CRM", "CRM Security Group");
      securityManager.addRoleOrIdentify("crmRead", "CRMRead");
      // Each role is tied to its group by tags set earlier. Across Read, Write, Delete and Admin
      // the values go 1, 3, 7 and 15, so each value's bits contain the previous one's.
      securityManager.editRoleByTag("crmRead", "crmSecGroup", "1");
      securityManager.addRoleOrIdentify("crmWrite", "CRMWrite");
      securityManager.editRoleByTag("crmWrite", "crmSecGroup", "3");
      securityManager.addRoleOrIdentify("crmDelete", "CRMDelete");
      securityManager.editRoleByTag("crmDelete", "crmSecGroup", "7");
      securityManager.addRoleOrIdentify("crmAdmin", "CRMAdmin");
      securityManager.editRoleByTag("crmAdmin", "crmSecGroup", "15");
      securityManager.addSecurityGroupOrIdentify("crmstageSecGroup", "CRMStage", "CRM Staging Security Group");
      securityManager.addRoleOrIdentify("crmstageRead", "CRMStageRead");
      securityManager.editRoleByTag("crmstageRead", "crmstageSecGroup", "1");
      securityManager.addRoleOrIdentify("crmstageWrite", "CRMStageWrite");
      securityManager.editRoleByTag("crmstageWrite", "crmstageSecGroup", "3");
      securityManager.addRoleOrIdentify("crmstageDelete", "CRMStageDelete");
      securityManager.editRoleByTag("crmstageDelete", "crmstageSecGroup", "7");
      securityManager.addRoleOrIdentify("crmstageAdmin", "CRMStageAdmin");
      securityManager.editRoleByTag("crmstageAdmin", "crmstageSecGroup", "15");
      securityManager.addSecurityGroupOrIdentify("prmSecGroup", "PRM", "PRM Security Group");
      securityManager.addRoleOrIdentify("prmRead", "PRMRead");
      securityManager.editRoleByTag("prmRead", "prmSecGroup", "1");
      securityManager.addRoleOrIdentify("prmWrite", "PRMWrite");
      securityManager.editRoleByTag("prmWrite", "prmSecGroup", "3");
      securityManager.addRoleOrIdentify("prmDelete", "PRMDelete");
      securityManager.editRoleByTag("prmDelete", "prmSecGroup", "7");
      securityManager.addRoleOrIdentify("prmAdmin", "PRMAdmin");
      securityManager.editRoleByTag("prmAdmin", "prmSecGroup", "15");
      securityManager.addRoleOrIdentify("sesCrawlerRole", "sescrawlerrole");

      // save DB version and section completed flag
      saveSectionUpgrade(FA_SECURITY_ARTIFACTS_SECTION, FA_SECURITY_ARTIFACTS_VERSION);
    }
    finally
    {
      releaseDirectory(FA_SECURITY_ARTIFACTS_SECTION);
    }
  }

  /**
   * Not version-gated: it runs on every services load and acts only while the current default
   * storage rule differs from FusionStorageRule.
   */
  private void applyFADefaultStorageRule(Workspace ws)
    throws DataException
  {
    if (!FA_DEFAULT_STORAGE_RULE.equals(PridaLinUtils.getDefaultStorageRule()))
    {
      Report.warning("pridalin", "Default storage rule will be updated to "+FA_DEFAULT_STORAGE_RULE, null);
      try
      {
        // Full field definition for xStorageRule; only dDefaultValue depends on this class, and
        // the rest is rewritten with fixed values.
        Properties props = new Properties();
        props.put("dName", "xStorageRule");
        props.put("dCaption", "apFsStorageRule");
        props.put("dType", "Text");
        props.put("dIsRequired", "0");
        props.put("dIsEnabled", "0");
        props.put("dIsSearchable", "1");
        props.put("dIsOptionList", "1");
        props.put("dDefaultValue", FA_DEFAULT_STORAGE_RULE);
        props.put("dOptionListKey", "view://StorageRuleView");
        props.put("dOptionListType", "choice");
        props.put("dOrder", "10602");
        props.put("dComponentName", "JaldeTro");
        MetaFieldUtils.updateMetaDataFromProps(ws, null, props, "xStorageRule", false); 
      }
      catch (ServiceException se)
      {
        // A ServiceException is only logged, but a DataException propagates to doFilter and stops
        // the later configuration steps of that hook.
        Report.error("pridalin", "Failed to update default storage rule", se);
      }
    }
  }

  // set the property to the required value if it differs
  private boolean addConfigEntry(String propertyName, boolean requiredValue)
  {
    // The default is the opposite of the required value, so a missing property always counts as
    // different. For example, IsAutoGUID being unset reads as false, which is not true, so it is
    // added.
    boolean currentValue = SharedObjects.getEnvValueAsBoolean(propertyName, !requiredValue);
    if (currentValue  != requiredValue)
    {
      Report.warning("pridalin", "Adding (or altering) configuration variable: " + propertyName +
        "=" + Boolean.toString(requiredValue) + ")", null);
      // Writes both the pending save map and the live environment, so later code in this start-up
      // sees the new value before the file is saved.
      newCfgProps.put(propertyName, Boolean.toString(requiredValue));
      SharedObjects.putEnvironmentValue(propertyName, Boolean.toString(requiredValue));
      needsSave = true;
      return true;
    }
    return false;
  }

  // set the property to the required value if it differs
  private boolean addConfigEntry(String propertyName, String requiredValue)
  {
    String currentValue = SharedObjects.getEnvironmentValue(propertyName);
    // A null current value never matches, so an unset property is written even when the required
    // value is "", as with JspEnabledGroups.
    if (currentValue != null && currentValue.equals(requiredValue))
    {
      return false;
    }
    Report.warning("pridalin", "Adding (or altering) configuration variable: " + propertyName +
      "=" + requiredValue + " (old = " + currentValue + ")", null);
    newCfgProps.put(propertyName, requiredValue);
    SharedObjects.putEnvironmentValue(propertyName, requiredValue);
    needsSave = true;
    return true;
  }

  // mark the property for removal
  private boolean removeConfigEntry(String propertyName)
  {
    // Only a property that is present is marked; an absent one leaves needsSave untouched and
    // returns false.
    String currentValue = SharedObjects.getEnvironmentValue(propertyName);
    if (currentValue != null)
    {
      Report.warning("pridalin", "Removing configuration variable: " + propertyName +
        "=" + currentValue + ")", null);
      // Only the key matters here, since addConfigEntries removes just the key names taken from
      // this map.
      removeCfgProps.put(propertyName, "");
      SharedObjects.removeEnvironmentValue(propertyName);
      needsSave = true;
      return true;
    }
    return false;
  }

  /**
   * Returns true when no version is stored or the stored one differs. The stored "1.0.0" against
   * "1.0.0" gives false, while null or "0.9" against "1.0.0" gives true.
   */
  private boolean sectionNeedsUpgrade(String section, String version)
    throws DataException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)m_cxt;
    // Looked up by section, component name and milestone, matching exactly what saveSectionUpgrade
    // writes.
    String configVersion = loader.getDBConfigValue(section, FA_COMPONENT_NAME, m_faMilestone);
    if (configVersion != null && configVersion.equalsIgnoreCase(version))
    {
      return false;
    }
    return true;
  }

  private void saveSectionUpgrade(String section, String version)
    throws DataException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)m_cxt;
    loader.setDBConfigValue(section, FA_COMPONENT_NAME, m_faMilestone, version);
    Report.warning("pridalin", "Artifacts upgraded: "+section+" - "+m_faMilestone+" - "+version, null);
  }

  /**
   * Creates the section's lock directory if needed, then tries for a long-term lock that expires
   * after six touch-monitor intervals. The result goes into m_isLocked, and the work that follows
   * runs whether or not the lock was obtained.
   */
  private void lockDirectory(String subDirectory)
      throws ServiceException
  {
    String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + FA_COMPONENT_DIR + subDirectory;
    FileUtils.checkOrCreateDirectoryPrepareForLocks(lockDirectory,
      3, true);
    m_isLocked = FileUtils.reserveLongTermLock(
      lockDirectory, "pridalin", m_lockAgentName,
      6 * FileUtils.m_touchMonitorInterval, false);
  }

  /**
   * Releases only when the last lock attempt succeeded, then always clears the flag so a later
   * section starts from an unlocked state.
   */
  private void releaseDirectory(String subDirectory)
      throws ServiceException
  {
    String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + FA_COMPONENT_DIR + subDirectory;
    if (m_isLocked)
    {
      FileUtils.releaseLongTermLock(
        lockDirectory, "pridalin", m_lockAgentName);
    }
    m_isLocked = false;
  }

  /**
   * Uses a plain directory reservation instead of a long-term lock and keeps no state, so every
   * call must be paired with releaseDirectoryShort.
   */
  private void lockDirectoryShort(String subDirectory)
      throws ServiceException
  {
    String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + FA_COMPONENT_DIR + subDirectory;
    FileUtils.checkOrCreateDirectoryPrepareForLocks(lockDirectory,
      3, true);
    FileUtils.reserveDirectory(lockDirectory, true);
  }

  private void releaseDirectoryShort(String subDirectory)
      throws ServiceException
  {
    String lockDirectory = LegacyDirectoryLocator.getAppDataDirectory() + FA_COMPONENT_DIR + subDirectory;
    FileUtils.releaseDirectory(lockDirectory, true);
  }

  /**
   * Ignores its argument and always returns the same fixed release description.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return("releaseInfo=dev,"+ 
      "releaseRevision=" + "$Rev: 174774 $");
  }
}
