/*
 * Runs the refinery's startup stages as a plugin filter. The host calls doFilter once per stage,
 * and the stage name is cached in the context under "filterParameter". The stages create the
 * system providers, load cached tables and subject callbacks, set up refinery data and
 * directories, switch Fusion Apps mode to JMS after config, and start agents and queue monitors
 * once providers are up. Stages share state through SharedObjects environment values and the
 * context. The RefServerManager cached in initRefinerySystemData is read back in
 * extraAfterProvidersStartedInit, and flags written in extraAfterConfigInit decide which monitors
 * start later.
 */
package cymevik.server;

import cymevik.agent.AgentData;
import cymevik.agent.AgentManager;
import cymevik.data.CommonData;
import cymevik.data.RefineryHistory;
import cymevik.data.RefineryVersionInfo;
import cymevik.jms.JMSPostConvertedRefineryMonitor;
import cymevik.queue.PostConvertedRefineryQueueProcessor;
import cymevik.server.subjects.RefineryUserMetaDataSubjectCallback;
import cymevik.server.subjects.SchemaSubjectCallback;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.LoggingUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.refinery.configure.OitFontUtilsHelper;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcCacheLoader;
import zendatra.server.IdcSystemLoader;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.ProfileCache;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.server.alert.AlertUtils;
import zendatra.server.schema.SchemaManager;
import zendatra.server.subject.ConfigSubjectCallback;
import zendatra.server.subject.UserMetaOptListsSubjectCallback;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;
import zendatra.shared.LogInfo;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RefSystemLoader implements FilterImplementor
{

  public RefSystemLoader()
  {
  }

  /**
   * Registers a new LogInfo table and makes sure the log directory exists and is prepared for
   * locks. It then sends default logging to IdcRefLog.htm in that directory. If PageCharset is
   * unset, it traces and warns with a message that names the Java system encoding.
   */
  public void initLogInfo()
      throws ServiceException
  {
    LogInfo logs = new LogInfo();
    logs.init();
    SharedObjects.putTable(LogInfo.m_tableName, logs);
    String logDir = DirectoryLocator.getLogDirectory();
    FileUtils.checkOrCreateDirectoryPrepareForLocks(logDir, 5, true);
    Log.setDefaultLogInfo(logDir, "IdcRefLog.htm", "refinery", "Inbound Refinery");
    if (SharedObjects.getEnvironmentValue("PageCharset") == null)
    {
      String msg = LocaleUtils.encodeMessage("csPageCharacterSetIsUndefined", null, FileUtils.m_javaSystemEncoding);
      String outputMsg = LocaleResources.localizeMessage(msg, null);
      Report.trace("system", outputMsg, null);
      SystemUtils.warn(null, msg);
    }
  }

  /**
   * Starts the monitor thread for JMS conversion completed events,
   * if EnableIBROverJMS is set.
   */
  public void startJMSConvertedRenfineryMonitor()
      throws ServiceException
  {
    boolean startJMS = SharedObjects.getEnvValueAsBoolean("EnableIBROverJMS", false);
    if(startJMS)
    {
        JMSPostConvertedRefineryMonitor convertedQueueMonitor = new JMSPostConvertedRefineryMonitor();
        convertedQueueMonitor.startQueueMonitor();
        // doFilter calls this only when DisableJMSConvertedQueueMonitoring is false, so that flag
        // and EnableIBROverJMS must both allow it before the monitor starts.
        Report.trace(null, "*** Postconverter JMS Refinery thread started, jobs will expire -- EnableIBROverJMS=true", null);
    }
    else
    {
      Report.trace(null, "*** Postconverter JMS Refinery thread not started, jobs will NOT expire -- EnableIBROverJMS=false", null);
    }
  }

  /**
   * Called only from the extraAfterProvidersStartedInit stage, after incoming monitors start and
   * when DisablePostConvertedQueueMonitoring is false.
   */
  public void startConvertedQueueMonitor()
      throws ServiceException
  {
    PostConvertedRefineryQueueProcessor convertedQueueMonitor = new PostConvertedRefineryQueueProcessor();
    convertedQueueMonitor.startQueueMonitor();
  }

  /**
   * Each stage name is tested with its own if, so only the matching block runs. An unknown name
   * does nothing. The status is never changed, so 0 is always returned.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext ctx)
      throws DataException, ServiceException
  {
    int status = 0;
    String filterName = "filterParameter";
    String param = (String) ctx.getCachedObject(filterName);
    if (param.equals("createSystemProviders"))
    {
      initLogInfo();
      RefDirectoryLocator.init();
      // The host receives this array through the context under SystemIncomingProviderKeys. Each
      // row holds two key names and a class name for an incoming provider.
      String providerClassKeys[][] = {
        {
          "SystemIncomingProviderClass", "ProviderClass", "cymevik.provider.RefineryIncomingProvider"
        }, {
          "SystemIncomingProviderConnection", "ProviderConnection", "zendatra.provider.SocketIncomingConnection"
        }
      };
      ctx.setCachedObject("SystemIncomingProviderKeys", providerClassKeys);
      // In Fusion Apps mode, ZendatraServerPort is forced to "0" unless the JVM property is
      // present. When the property is set, the configured port is left alone.
      if (EnvUtils.isFusionAppsMode())
      {
        if (null == System.getProperty("oracle.ucm.ibr.ZendatraServerPort"))
        {
          SharedObjects.putEnvironmentValue("ZendatraServerPort", "0");
          Report.trace(null, "SystemServerSocket provider disabled for Fusion Applications", null);
        }else{
          Report.trace(null,"SystemServerSocket provider was not disabled (primary server)",null);
        }
      }
    }
    if (param.equals("loadCachedTables"))
    {
      // The schema callback gets a null workspace and is refreshed once before it is registered,
      // so schema data is already loaded when later "schema" notifications arrive.
      SchemaManager.init(null);
      IdcSystemLoader.loadCachedTables(null);
      ProfileCache.init();
      SubjectCallbackAdapter schemaSubjectCallback = new SchemaSubjectCallback();
      schemaSubjectCallback.setWorkspace(null);
      schemaSubjectCallback.refresh("schema");
      SubjectManager.registerCallback("schema", schemaSubjectCallback);
      SubjectCallbackAdapter metaDataCallback = new RefineryUserMetaDataSubjectCallback();
      metaDataCallback.setWorkspace(null);
      metaDataCallback.refresh("metadata");
      SubjectManager.registerCallback("metadata", metaDataCallback);
      SubjectManager.registerCallback("usermetaoptlists", new UserMetaOptListsSubjectCallback());
      SubjectManager.registerCallback("config", new ConfigSubjectCallback());
      IdcCacheLoader.loadDocumentProfiles();
    }
    if (param.equals("initRefinerySystemData"))
    {
      // Both Skip flags are set to "1" before any other step of this stage runs.
      SharedObjects.putEnvironmentValue("SkipAnalyzeServerConfigDatabase", "1");
      SharedObjects.putEnvironmentValue("SkipAnalyzeServerConfigSearch", "1");
      setAlertIfFontPathNotSet();
      RefUserServiceUtils.initDefaultRoles();
      CommonData.init();
      // ExportPDF is used only when PrimaryWebviewable is missing or empty and the PDFDirectExport
      // feature level check passes. An explicit value is never replaced.
      String primaryWebviewable = SharedObjects.getEnvironmentValue("PrimaryWebviewable");
      if ((primaryWebviewable == null || primaryWebviewable.length() == 0) && Features.checkLevel("PDFDirectExport", null))
        SharedObjects.putEnvironmentValue("PrimaryWebviewable", "ExportPDF");
      // The manager is cached only if its initialization succeeds. An IOException becomes a
      // ServiceException with csUnableToStartProduct, which ends this stage before the directories
      // are prepared.
      RefServerManager mgr = new RefServerManager();
      try
      {
        mgr.initRefinerySystemData();
        ctx.setCachedObject("RefServerManager", mgr);
      }
      catch (IOException e)
      {
        String msg = LocaleUtils.encodeMessage("csUnableToStartProduct", null, "csGeneralName");
        throw new ServiceException(msg, e);
      }
      // The vault directory is created if needed and then validated, which throws if it cannot be
      // accessed.
      String vaultDir = LegacyDirectoryLocator.getVaultDirectory();
      FileUtils.checkOrCreateDirectory(vaultDir, 99);
      FileUtils.validateDirectory(vaultDir, "!csUnableToAccessVault");
      String tempDir = SharedObjects.getEnvironmentValue("VaultTempDir");
      // Without VaultTempDir, the name is appended directly to the vault path: vault "/ibr/vault/"
      // gives "/ibr/vault/~convert/".
      if (tempDir == null)
        tempDir = (new StringBuilder()).append(vaultDir).append("~convert/").toString();
      FileUtils.checkOrCreateDirectory(tempDir, 99);
      // The binder temp directory and file counter are set only after the directory is known to
      // exist.
      DataBinder.setTemporaryDirectory(tempDir);
      DataBinder.setFileCounterStart();
      DataResultSet refineryFeatures = SharedObjects.getTable("Features");
      // Looks for the row whose first column is "Refinery". Its columns 1 and 2 give the version
      // label and level, and if no such row exists the version info is left unset.
      Vector match = refineryFeatures.findRow(0, "Refinery");
      if (match != null)
      {
        String featureVer = (String) match.elementAt(1);
        String featureLvl = (String) match.elementAt(2);
        RefineryVersionInfo.setRefineryVersionLabel(featureVer);
        RefineryVersionInfo.setRefineryVersionLevel(featureLvl);
      }
      // Runs after refinery data and directories are ready, so plugin filters for
      // extraAfterRefineryInit can rely on them.
      executeFilter("extraAfterRefineryInit", binder, ctx);
    }
    // Fusion Apps only. StartRefineryQueueThreads=false makes getStartRefineryQueueMonitorThreads
    // return false, so no incoming or post-converted monitors start.
    // DisableJMSConvertedQueueMonitoring=false together with EnableIBROverJMS=true then starts
    // only the JMS monitor.
    if (param.equals("extraAfterConfigInit") && EnvUtils.isFusionAppsMode())
    {
       Report.trace(null,"Configuring Inbound Refinery for JMS/SMC",null);
       SharedObjects.putEnvironmentValue("EnableReserveDirectoryCheck",Boolean.toString(false));
       //Disable IBR queue monitors
       SharedObjects.putEnvironmentValue("StartRefineryQueueThreads",Boolean.toString(false));
       SharedObjects.putEnvironmentValue("DisablePostConvertedQueueMonitoring",Boolean.toString(true));
       SharedObjects.putEnvironmentValue("DisableQueueMonitoring",Boolean.toString(true));
       SharedObjects.putEnvironmentValue("EnableIBROverJMS",Boolean.toString(true));
       SharedObjects.putEnvironmentValue("DisableJMSConvertedQueueMonitoring",Boolean.toString(false));
    }
    if (param.equals("extraAfterProvidersStartedInit"))
    {
      // Uses the manager cached by the initRefinerySystemData stage, so that stage must run
      // earlier.
      if (!EnvUtils.isHostedInAppServer())
      {
        RefServerManager mgr = (RefServerManager) ctx.getCachedObject("RefServerManager");
        mgr.publishUserDatabase();
      }
      // Agents must be initialized first, because repairHistory walks AgentManager's agent list.
      AgentManager.init();
      repairHistory();
      boolean startRefineryThread = getStartRefineryQueueMonitorThreads();
      boolean disablePostConvertedQueueMonitor = SharedObjects.getEnvValueAsBoolean("DisablePostConvertedQueueMonitoring",false);
      
      if (startRefineryThread)
      {
        try
        {
	  // Incoming monitors for all agents start before the post-converted monitor. An IOException
	  // from either becomes a ServiceException.
	  AgentManager.startAllIncomingQueueMonitors();
          if(!disablePostConvertedQueueMonitor)
          {
            startConvertedQueueMonitor();
          } else {
             Report.trace(null, "*** Postconverter thread not started, jobs will not expire -- DisablePostConvertedQueueMonitoring=true", null);
          }
        }
        catch (IOException e)
        {
          String msg = LocaleUtils.encodeMessage("csUnableToStartProduct", null, "csGeneralName");
          throw new ServiceException(msg, e);
        }
      }
      else
      {
        Report.trace(null, "*** Queue monitoring threads have been DISABLED -- NO CONVERSIONS WILL BE PROCESSED ***", null);
      }

      // The default is true, so the JMS monitor starts only when this flag is explicitly false.
      // This check does not depend on startRefineryThread.
      boolean disableJMSConvertedRefineryMonitor = SharedObjects.getEnvValueAsBoolean("DisableJMSConvertedQueueMonitoring", true);
      if(!disableJMSConvertedRefineryMonitor)
      {
        startJMSConvertedRenfineryMonitor();
      }
      else
      {
        Report.trace(null, "*** Postconverter JMS Refinery thread not started, jobs will not expire -- DisablePostConvertedQueueMonitoring=true", null);
      }      
    }
    return status;
  }


  /**
   * Builds an alert with one trigger row for role "admin", flags "2" and the given id. The message
   * is wrapped in lcMessage script so it is localized when shown. A null url removes any alertUrl.
   * Every exception is swallowed and traced only in verbose mode, so callers never see a failure.
   */
  public static void addAlert(String alertId, IdcMessage m, String url)
  {
    try
    {
      DataBinder binder = new DataBinder();
      DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
      String trigger1[] = {
        "role", "admin"
      };
      drset.addRowWithList(StringUtils.convertToList(trigger1));
      binder.addResultSet("AlertTriggers", drset);
      binder.putLocal("flags", "2");
      binder.putLocal("alertId", alertId);
      binder.putLocal("alertMsg", (new StringBuilder()).append("<$lcMessage('").append(LocaleUtils.encodeMessage(m)).append("')$>").toString());
      if (url != null)
        binder.putLocal("alertUrl", url);
      else
        binder.removeLocal("alertUrl");
      AlertUtils.setAlert(binder);
    }
    catch (Exception exp)
    {
      if (SystemUtils.m_verbose)
        Report.trace(null, null, exp);
    }
  }

  /**
   * Runs early in initRefinerySystemData, before default roles and CommonData are set up.
   */
  protected void setAlertIfFontPathNotSet()
  {
    OitFontUtilsHelper.initOitFontPathAlertIfMissing();
  }

  /**
   * For each agent, rows whose dConvMessage is the literal "Success" are rewritten to the key
   * "!csSuccess". The set is written back with repairSet only if at least one row changed. A
   * missing column means nothing is changed for that agent. An exception is traced and the loop
   * moves on to the next agent. The do/while(true) with break works as a while over
   * hasMoreElements.
   */
  protected void repairHistory()
  {
    Properties agents = AgentManager.getAgentList();
    Enumeration e = agents.keys();
    do
    {
      if (!e.hasMoreElements())
        break;
      String curAgentName = (String) e.nextElement();
      Report.trace(null, (new StringBuilder()).append("Repairing history for agent ").append(curAgentName).toString(), null);
      AgentData adata = AgentManager.getAgent(curAgentName);
      boolean updateHistory = false;
      try
      {
        RefineryHistory historyMgr = adata.getHistory();
        DataResultSet history = historyMgr.getCached();
        FieldInfo dConvMessageFld = new FieldInfo();
        if (history.getFieldInfo("dConvMessage", dConvMessageFld))
        {
          int indx = dConvMessageFld.m_index;
          // The cursor loop visits every row, so all matching rows are updated in the cached set
          // before the single repairSet call.
          for (history.first(); history.isRowPresent(); history.next())
          {
            String dConvMessage = history.getStringValue(indx);
            if (dConvMessage.equals("Success"))
            {
              updateHistory = true;
              history.setCurrentValue(indx, "!csSuccess");
            }
          }

        }
        if (updateHistory)
        {
          Report.trace(null, (new StringBuilder()).append("Updating repaired history for agent ").append(curAgentName).toString(), null);
          historyMgr.repairSet(history);
        }
      }
      catch (Exception historyUpdatExp)
      {
        Report.trace(null, "Cannot update history", historyUpdatExp);
      }
      Report.trace(null, (new StringBuilder()).append("Finished repairing history for agent ").append(curAgentName).toString(), null);
    } while (true);
  }

  public void executeFilter(String filter, DataBinder binder, ExecutionContext ctx)
      throws DataException, ServiceException
  {
    // When IgnoreComponentLoadError is true, DataException and ServiceException from plugin
    // filters are logged and swallowed so startup continues. Otherwise they propagate. Runtime
    // exceptions propagate in both cases.
    if (SharedObjects.getEnvValueAsBoolean("IgnoreComponentLoadError", false))
    {
      Exception exception = null;
      try
      {
        PluginFilters.filter(filter, null, binder, ctx);
      }
      catch (DataException e)
      {
        exception = e;
      }
      catch (ServiceException e)
      {
        exception = e;
      }
      if (exception != null)
        LoggingUtils.error(exception, null, null);
    }
    else
    {
      PluginFilters.filter(filter, null, binder, ctx);
    }
  }

  protected boolean getStartRefineryQueueMonitorThreads()
  {
    // Both flags default to true, and either one set to false disables the threads. For example,
    // StartRefineryQueueMonitorThread=true with StartRefineryQueueThreads=false gives false.
    boolean startRefineryThreads = SharedObjects.getEnvValueAsBoolean("StartRefineryQueueMonitorThread", true);
    if (startRefineryThreads)
      startRefineryThreads = SharedObjects.getEnvValueAsBoolean("StartRefineryQueueThreads", true);
    return startRefineryThreads;
  }

  /**
   * Returns the same fixed string whatever arg is.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 153257 $";
  }
}
