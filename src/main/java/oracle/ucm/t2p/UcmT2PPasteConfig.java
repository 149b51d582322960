/*
 * Handles the paste step of a move for the content server instance "cs". pasteConfigValidation
 * decides whether the paste applies at all, and records whether an IBR is in the move plan and
 * which components to disable. prePasteConfig and pasteConfig do nothing. postPasteConfig starts
 * the managed server, disables each listed component with ComponentTool, registers an IBR provider
 * when one is configured, and then runs CRM provisioning. The fields set during validation are
 * read in postPasteConfig, so validation has to run first.
 */
package oracle.ucm.t2p;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.as.t2p.sdk.model.bean.FMWT2PPasteBean;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.util.ServerStartUtility;
import oracle.ucm.t2p.resources.UcmT2PPluginResourceBundle;
import oracle.ucm.t2p.util.UcmT2PPluginLoggerUtil;

public class UcmT2PPasteConfig extends BaseT2PPasteConfig {
  /**
   * Set only when ADDITIONAL_ENABLED_COMPONENTS mentions FusionAppsAttachments, and the paste
   * stays configured only if this is true.
   */
  protected boolean m_attachmentsEnabled = false;

  /**
   * Each name in this array goes to ComponentTool --disable in postPasteConfig. The default is
   * empty, so nothing is disabled. Names are split on commas but not trimmed, so "A, B" passes "
   * B" as it stands.
   */
  protected String[] m_disabledComponents = new String[0];

  /**
   * True when the move plan holds an Inbound Refinery movable component, and it gates provider
   * registration after the paste.
   */
  protected boolean m_isIbrConfigured = false;

  /**
   * Deployment names handed to getServer to find the IBR managed server.
   */
  protected String[] m_ibrDeployedName =
      new String[] { "Oracle WebCenter Content - Inbound Refinery",
                     "Oracle Universal Content Management - Inbound Refinery" };

  protected String m_ibrMovableComponentType = "Inbound Refinery";

  /**
   * Replaces the base-class identity fields so that every inherited lookup targets the "cs"
   * instance and the Content Server component type.
   */
  public UcmT2PPasteConfig() {
    super();
    m_pluginName = "UCM Fusion Apps";
    m_appDeployedName =
        new String[] { "Oracle WebCenter Content - Content Server",
                       "Oracle Universal Content Management - Content Server" };
    m_ucmInstance = "cs";
    m_archiveDir = "UcmArchive/CS";
    m_movableComponentType = "Content Server";
    m_autoInstallProperties = new String[0];
  }

  protected void pasteConfigValidation(FMWT2PPasteBean t2pPasteBean) throws Exception {
    super.pasteConfigValidation(t2pPasteBean);

    // Runs only when base validation left the paste configured.
    if (m_isConfigured) {
      MovableComponent ibrMovableComponent =
        getMovableComponent(t2pPasteBean, m_ibrMovableComponentType);
      m_isIbrConfigured = (ibrMovableComponent != null);
      // This class overrides prePasteConfig with an empty body, so the base pre-paste step is
      // called here directly. m_initMap is read only after this call.
      super.prePasteConfig(t2pPasteBean);
      String moveType =
          m_initMap.get(BaseT2PPlugin.MOVE_TYPE);
      String additionalEnabledComponents =
          m_initMap.get(BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS);
      // This is a substring test, so a value such as "X,FusionAppsAttachments,Y" enables
      // attachments.
      if (additionalEnabledComponents.indexOf
                       ("FusionAppsAttachments") >= 0) {
        m_attachmentsEnabled = true;
      }
      // check move type, which must be "init" in order to do paste config for ATTACHMENTS
      // component.
      if (!BaseT2PPlugin.MOVE_TYPE_INIT.equalsIgnoreCase(moveType) ||
          !m_attachmentsEnabled) {
        m_isConfigured = false;
      }
      String disabledList =
          m_initMap.get(BaseT2PPlugin.ADDITIONAL_DISABLED_COMPONENTS);
      // A null, empty or whitespace-only list leaves the default empty array, and then the disable
      // loop does not run.
      if (disabledList != null && !disabledList.trim().equals("")) {
        m_disabledComponents = disabledList.split(",");
      }
    }
  }

  protected void prePasteConfig(FMWT2PPasteBean t2pPasteBean) throws Exception {
  }

  protected void pasteConfig(FMWT2PPasteBean t2pPasteBean) throws Exception {
  }

  protected void postPasteConfig(FMWT2PPasteBean t2pPasteBean) throws Exception {
    // start up managed server needed to invoke the config changes, such as disabling some
    // components.
    String ucmServer = getServer(t2pPasteBean, m_appDeployedName);
    UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100013_INFO, new Object[] { ucmServer },
                                     m_movableComponentType);
    // The server is started only if it is not already up, because the component changes below need
    // a running server.
    if (!ServerStartUtility.isManagedServerUp(ucmServer)) {
      ServerStartUtility.startManagedServer(ucmServer);
    }
    // Holds the merged zendatra.cfg and config.cfg entries for the cs instance.
    Map<String, String> csConfigMap = loadConfig(m_ucmInstance);

    String zendatraPath =
      csConfigMap.get(BaseT2PPlugin.ZENDATRA_DIR);
    File zendatraDir = new File(zendatraPath);
    String idcHomePath =
      csConfigMap.get(BaseT2PPlugin.IDC_HOME_DIR);
    File ucmHome = new File(idcHomePath);
    // The parent of IDC_HOME_DIR, for example /x/y/idc becomes /x/y, is the root under which
    // provisionCRM looks for the Distribution folder.
    ucmHome = ucmHome.getParentFile();

    // disable additional components after the move
    for (final String component : m_disabledComponents) {
      // The tool path is <domainHome>/ucm/<instance>/bin/ComponentTool.
      File componentTool =
        new File(m_domainHome, "ucm" + File.separator + m_ucmInstance + File.separator + "bin" +
                 File.separator + "ComponentTool");
      ProcessBuilder pb =
        new ProcessBuilder(componentTool.getAbsolutePath(), "--disable", component);
      // Merging stderr into stdout lets the single reader thread below drain both streams.
      pb.redirectErrorStream(true);
      Process p = pb.start();

      final InputStream in = p.getInputStream();

      // drain the tool's output so the process cannot block on a full pipe
      new Thread(new Runnable() {
          public void run() {
            try {
              byte[] data = new byte[4096];
              while (in.read(data) >= 0) {
              }
              in.close();
            } catch (Exception e) {
              System.out.println("Something really bad happened.");
              e.printStackTrace();
            }
          }
        }).start();
      // Waiting for each process makes the disables run one at a time, and the exit code is not
      // inspected.
      p.waitFor();
    }
    if (m_isIbrConfigured) {
      ucmServer = getServer(t2pPasteBean, m_ibrDeployedName);
      if (!ServerStartUtility.isManagedServerUp(ucmServer)) {
        UcmT2PPluginLoggerUtil.logInfoId(
            UcmT2PPluginResourceBundle.UCM_100014_INFO, new Object[] { ucmServer },
            m_movableComponentType);
        ServerStartUtility.startManagedServer(ucmServer);
      }
      // The IBR's own config supplies the name, web root, host and port written into the provider
      // definition.
      Map<String, String> ibrConfigMap = loadConfig("ibr");
      addIBRProvider(zendatraDir, ibrConfigMap);
    }
    // CRM provisioning runs whether or not an IBR is configured.
    provisionCRM(ucmHome, zendatraDir, csConfigMap);
  }

  /**
   * Reads <domainHome>/ucm/<instance>/bin/zendatra.cfg and then loads
   * <ZENDATRA_DIR>/config/config.cfg into the same map. It returns null when zendatra.cfg does not
   * exist.
   */
  protected Map<String, String> loadConfig(String ucmInstance) throws Exception {
    File zendatraCfg =
      new File(m_domainHome,
               "ucm" + File.separator + ucmInstance + File.separator + "bin" + File.separator +
               "zendatra.cfg");
    if (!zendatraCfg.exists()) {
      return null; // component not configured
    }

    Map<String, String> configMap = new HashMap<String, String>();
    BaseT2PPlugin.loadConfig(zendatraCfg, configMap);
    String zendatraPath =
      configMap.get
    (BaseT2PPlugin.ZENDATRA_DIR);
    File zendatraDir = new File(zendatraPath);
    File configCfg =
      new File(zendatraDir, "config" + File.separator + "config.cfg");
    BaseT2PPlugin.loadConfig(configCfg, configMap);

    return configMap;
  }

  /*
   * Registers the IBR provider with the content server by running IdcCommand on a
   * generated hda file.
   */
  protected void addIBRProvider(File zendatraDir, Map<String, String> ibrConfigMap) throws Exception {
    // Generated files and logs go in the tmp folder under the zendatra dir, which is created when
    // missing.
    File tempDir =
      new File(zendatraDir, "tmp");

    tempDir.mkdirs();
    File providerHda =
      new File(tempDir,
               "add_ibr_provider.hda");
    createIBRProviderHda(providerHda, ibrConfigMap);
    File idcCommand =
      new File(m_domainHome,
               "ucm" + File.separator + "cs" + File.separator + "bin" + File.separator +
               "IdcCommand");
    File logFile =
      new File(tempDir,
               "add_ibr_provider.log");
    // Runs the cs instance's IdcCommand as sysadmin against the generated hda and sends its output
    // to add_ibr_provider.log.
    String[] cmd =
      new String[] { idcCommand.getAbsolutePath(), "-c", "server", "-f", providerHda.getAbsolutePath(), "-l",
                     logFile.getAbsolutePath(), "-u", "sysadmin" };
    Process process = Runtime.getRuntime().exec(cmd);
    // The exit code is always logged, and a nonzero code also logs where the log file is.
    int rc = process.waitFor();
    UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100011_INFO, new Object[] { new Integer(rc) },
                                     m_movableComponentType);
    if (rc != 0) {
      UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100012_INFO,
                                       new Object[] { logFile.getAbsolutePath() }, m_movableComponentType);
    }
  }

  /**
   * Writes an ADD_EDIT_PROVIDER request in hda form for an outgoing socket provider named
   * IbrProvider, with connection values taken from the IBR config map.
   */
  protected void createIBRProviderHda(File providerHda, Map<String, String> ibrConfigMap) throws Exception {
    String idcName =
      ibrConfigMap.get(BaseT2PPlugin.IDC_NAME);
    String httpRelativeWebRoot =
      ibrConfigMap.get(BaseT2PPlugin.HTTP_RELATIVE_WEB_ROOT);
    String zendatraServerHostName =
      ibrConfigMap.get(BaseT2PPlugin.IDC_COMMAND_SERVER_HOST);
    String zendatraServerPort =
      ibrConfigMap.get(BaseT2PPlugin.ZENDATRA_SERVER_PORT);

    // A null or blank host falls back to localhost.
    if(zendatraServerHostName == null || zendatraServerHostName.trim().equals("")) {
        zendatraServerHostName = "localhost";
    }
    FileWriter writer = new FileWriter(providerHda);
    writer.write("@Properties LocalData\n");
    writer.write("IdcService=ADD_EDIT_PROVIDER\n");
    writer.write("ProviderClass=zendatra.provider.SocketOutgoingProvider\n");
    writer.write("ProviderConnection=zendatra.provider.SocketOutgoingConnection\n");
    writer.write("Submit=Add\n");
    writer.write("dUser=sysadmin\n");
    writer.write("pType=outgoing\n");
    writer.write("IsRefinery=1\n");
    writer.write("RefineryMaxJobs=1000\n");
    writer.write("pDescription=IBR Provider\n");
    writer.write("pName=IbrProvider\n");
    writer.write("IDC_Name=" + idcName + "\n");
    writer.write("HttpRelativeWebRoot=" + httpRelativeWebRoot + "\n");
    writer.write("ZendatraServerHostName=" + zendatraServerHostName + "\n");
    writer.write("ZendatraServerPort=" + zendatraServerPort + "\n");
    writer.write("@end\n");
    writer.close();
  }

  /**
   * Writes the provisioning definition into tmp and then runs ScriptDriver in a new JVM with that
   * file as its parameter file, logging to crmartifacts.log.
   */
  protected void provisionCRM(File idcHome, File zendatraDir, Map<String, String> csConfigMap) throws Exception {
    File tempDir =
      new File(zendatraDir, "tmp");
    tempDir.mkdirs();
    File crmDef = new File(tempDir, "CRMProvisioning.def");

    createCRMProvisioningDef(crmDef, idcHome, csConfigMap);

    // Uses the java binary of the JVM running this code.
    File javaBin =
      new File(System.getProperty("java.home"), "bin" + File.separator + "java");
    File ucmscriptJar =
      new File(idcHome, "Distribution" + File.separator + "FAProv" + File.separator +
               "ucmscript.jar");
    File ridcJar =
      new File(idcHome, "Distribution" + File.separator + "RIDC" + File.separator +
               "oracle.ucm.ridc-11.1.1.jar");
    // path.separator makes the classpath ":" separated on Unix and ";" separated on Windows.
    String classpath =
      ucmscriptJar.getAbsolutePath() + System.getProperty("path.separator") +
      ridcJar.getAbsolutePath();


    File logFile = new File(tempDir, "crmartifacts.log");
    String[] cmd =
      new String[] { javaBin.getAbsolutePath(), "-cp", classpath, "oracle.ucm.script.ScriptDriver",
                     "parameterfile=" + crmDef.getAbsolutePath(), "logfile=" + logFile.getAbsolutePath() };
    Process process = Runtime.getRuntime().exec(cmd);
    int rc = process.waitFor();
    UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100010_INFO, new Object[] { new Integer(rc) },
                                     m_movableComponentType);
    if (rc != 0) {
      UcmT2PPluginLoggerUtil.logInfoId(UcmT2PPluginResourceBundle.UCM_100012_INFO,
                                       new Object[] { logFile.getAbsolutePath() }, m_movableComponentType);
    }
  }

  protected void createCRMProvisioningDef(File crmDef, File ucmHome, Map<String, String> csConfigMap) throws Exception {
    String zendatraServerPort =
      csConfigMap.get(BaseT2PPlugin.ZENDATRA_SERVER_PORT);
    FileWriter writer = new FileWriter(crmDef);
    FileReader reader = null;
    try {
    writer.write("AllowSubstitutions = true\n");
    writer.write("ExitOnError = true\n");
    writer.write("InteractiveCredentials = false\n");
    writer.write("url = idc://localhost:" + zendatraServerPort + "\n");
    writer.write("user = sysadmin\n");
    writer.write("password = <<>>\n");
    writer.write("ShowDates = true\n");
    writer.write("ShowStackTraces = true\n");
    writer.write("\n");
    File baseDef =
      new File(ucmHome, "Distribution" + File.separator + "FAProv" + File.separator + "scripts" +
               File.separator + "CRMProvisioning.def");
    reader = new FileReader(baseDef);
    char[] cb = new char[1024];
    int n;
    // Copies in chunks of up to 1024 characters until read returns -1 at end of stream.
    while ((n = reader.read(cb)) > 0) {
      writer.write(cb, 0, n);
    }

    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } finally {
        writer.close();
      }
    }
  }
  
  /**
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120086 $";
  }
}
