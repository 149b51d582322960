/*
 * Content Server specifics for the paste side, built on BaseT2PPasteConfig, using the same names
 * and archive directory as CsT2PCopyConfig. After the base copyInstance, it removes the content
 * tracker's sct.cfg from the target instance. After the base initInstance, it extracts the
 * archived attachments-config0.hda into the temp directory. If that file is there, it writes it
 * into the new instance with a provisioning flag added and then deletes the temp copy.
 */
package oracle.ucm.t2p;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Map;

public class CsT2PPasteConfig extends BaseT2PPasteConfig {

  /**
   * These names are handed to the base class through m_autoInstallProperties in the constructor.
   */
  public static String[] AUTO_INSTALL_PROPERTIES = {
    BaseT2PPlugin.IDC_NAME,
    BaseT2PPlugin.IDC_ID,
    BaseT2PPlugin.INSTANCE_MENU_LABEL,
    BaseT2PPlugin.INSTANCE_DESCRIPTION,
    BaseT2PPlugin.ZENDATRA_SERVER_PORT,
    BaseT2PPlugin.IDC_COMMAND_SERVER_HOST,
    BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER,
    BaseT2PPlugin.HTTP_SERVER_ADDRESS,
    BaseT2PPlugin.HTTP_RELATIVE_WEB_ROOT,
    BaseT2PPlugin.USE_SSL,
    BaseT2PPlugin.MAIL_SERVER,
    BaseT2PPlugin.SYS_ADMIN_ADDRESS,
    BaseT2PPlugin.IS_AUTO_NUMBER,
    BaseT2PPlugin.AUTO_NUMBER_PREFIX,
    BaseT2PPlugin.ADDITIONAL_REGISTERED_COMPONENTS,
    BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS};
  
  public CsT2PPasteConfig() {
    m_pluginName = "Content Server";
    m_appDeployedName = new String[] {
      "Oracle WebCenter Content - Content Server",
      "Oracle Universal Content Management - Content Server"};
    m_ucmInstance = "cs";
    m_archiveDir = "UcmArchive/CS";
    m_movableComponentType = "Content Server";
    m_autoInstallProperties = AUTO_INSTALL_PROPERTIES;
  }

  protected void copyInstance(Map<String,String> initMap) 
    throws Exception {
    
    super.copyInstance(initMap);
    
    // delete content trackers cfg file
    String zendatraPath = initMap.get(BaseT2PPlugin.ZENDATRA_DIR);
    File zendatraDir = new File(zendatraPath);
    File sctCfg = 
      new File(zendatraDir,
               "data" + File.separator + "pelravia" + File.separator + 
               "config" + File.separator + "sct.cfg");
    // The delete is attempted only when the file exists, and its result is not checked.
    if (sctCfg.exists()) {
      sctCfg.delete();
    }
  }

  protected void initInstance(Map<String,String> initMap)
    throws Exception {
    
    super.initInstance(initMap);

    // The target directory is built as <domainHome>/ucm/ plus m_ucmInstance, that is ucm/cs,
    // rather than read from initMap.
    File zendatraDir = 
      new File(m_domainHome, "ucm" + File.separator + m_ucmInstance);
    File template = 
      new File(System.getProperty("java.io.tmpdir"), 
               "attachments-config0.hda");
    extractFileFromRepository(m_archivePath,
                              m_archiveDir, 
                              "attachments-config0.hda",
                              template.getParent());
    // Only a template present after extraction is used, and the temporary copy is removed once it
    // has been rewritten into the instance.
    if (template.exists()) {
      createAttachmentsConfigFile(zendatraDir, template);
      template.delete();
    }
  }

  protected File createAttachmentsConfigFile(File zendatraDir, File configTemplate) 
    throws Exception {

    File attachmentsDir = 
      new File(zendatraDir, "data" + File.separator + "attachments");
    attachmentsDir.mkdirs();
    File attachmentsConfig = new File(attachmentsDir, "attachments-config0.hda");
    FileWriter writer = new FileWriter(attachmentsConfig);
    InputStreamReader input = 
      new InputStreamReader(new FileInputStream(configTemplate));
    BufferedReader reader = new BufferedReader(input);
    String line = reader.readLine();
    while (line != null) {
      writer.write(line + "\n");
      if (line.startsWith("@Properties")) {
        writer.write("ProvisionRequested=1\n");
      }
      line = reader.readLine();
    }
    reader.close();
    writer.close();
    return attachmentsConfig;
  }

  public static Object idcVersionInfo(Object arg) {StringBuffer buf = new StringBuffer();  buf.append("releaseInfo");  buf.append("=");  buf.append("dev");  buf.append(",");  buf.append("releaseRevision");  buf.append("=");  buf.append("$Rev: 95992 $");  return buf.toString();}//idcVersionInfo
  
}
