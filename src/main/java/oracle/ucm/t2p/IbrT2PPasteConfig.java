/*
 * Restores the Inbound Refinery instance on the paste side. The constructor sets the same identity
 * fields as the copy side, plus the list of auto-install properties. initInstance runs the base
 * setup, creates data/configuration under m_domainHome/ucm/ibr and extracts the two config files
 * from the archive there. postPasteConfig then looks at the Content Server and Records components
 * in the move plan. For each one whose move type is copy, it reads that instance's providers. Each
 * provider marked as a refinery has its host and HTTP address rewritten from this object's
 * m_initMap.
 */
package oracle.ucm.t2p;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.as.t2p.sdk.model.bean.FMWT2PPasteBean;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MoveDescriptor;

public class IbrT2PPasteConfig extends BaseT2PPasteConfig
{

  /**
   * Given to the base through m_autoInstallProperties. It includes
   * SOCKET_HOST_ADDRESS_SECURITY_FILTER, which the copy side emits.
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
    BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS };

  /**
   * Matches IbrT2PCopyConfig's constructor so both sides use the same archive subdirectory and
   * component type.
   */
  public IbrT2PPasteConfig()
  {
    m_pluginName = "Inbound Refinery";
    m_appDeployedName = new String[] { "Oracle WebCenter Content - Inbound Refinery", "Oracle Universal Content Management - Inbound Refinery" };
    m_ucmInstance = "ibr";
    m_archiveDir = "UcmArchive/IBR";
    m_movableComponentType = "Inbound Refinery";
    m_autoInstallProperties = AUTO_INSTALL_PROPERTIES;
  }

  @Override
  protected void initInstance(Map<String, String> initMap)  throws Exception {
    super.initInstance(initMap);

    // The target is always m_domainHome/ucm/ibr, whatever ZendatraDir the copy side read the files
    // from.
    File ibrDir = new File(m_domainHome, "ucm" + File.separator + m_ucmInstance);
    File configurationDir = new File(ibrDir, "data" + File.separator + "configuration");
    // Makes sure the extraction target exists. The result is ignored, so an existing directory is
    // fine.
    configurationDir.mkdirs();
    File oiFilterCfg = new File(configurationDir, "oiFilter-options.cfg");
    // Extraction is tried for both files without checking whether either was archived. That case
    // is left to extractFileFromRepository.
    extractFileFromRepository(m_archivePath, m_archiveDir, oiFilterCfg.getName(), oiFilterCfg.getParent());

    File webViewableCfg = new File(configurationDir, "web-viewable-options.cfg");
    extractFileFromRepository(m_archivePath, m_archiveDir, webViewableCfg.getName(), webViewableCfg.getParent());
  }

  @Override
  protected void postPasteConfig(FMWT2PPasteBean fmwT2PPasteBean)
    throws Exception
  {
    // Each component is handled on its own and skipped if it is not in the move plan.
    updateIbrProvider(fmwT2PPasteBean, "Content Server", "cs");
    updateIbrProvider(fmwT2PPasteBean, "Webcenter Content - Records", "urm");
  }

  protected void updateIbrProvider(FMWT2PPasteBean fmwT2PPasteBean, String movableComponentType, String instance)
    throws Exception
  {
    // Works on another instance's providers, identified by movableComponentType and its directory
    // name such as "cs" or "urm".
    MovableComponent movableComponent = getMovableComponent(fmwT2PPasteBean, movableComponentType);

    if (movableComponent != null) {
      Map<String, String> initMap = new HashMap<String, String>();
      MoveDescriptor moveDescriptor = movableComponent.getMoveDescriptor();
      // Starts from the component's move-descriptor properties. The config loaded below adds to
      // the same map.
      loadProperties(moveDescriptor, initMap);
      String moveType = initMap.get(BaseT2PPlugin.MOVE_TYPE);

      // Any other move type, including null, leaves the providers untouched.
      if (BaseT2PPlugin.MOVE_TYPE_COPY.equalsIgnoreCase(moveType)) {
        //load the instance's zendatra.cfg file, or the bootstrap config file if zendatra.cfg does not exist
        File zendatraCfg = new File(m_domainHome, "ucm" + File.separator + instance + File.separator + "bin" + File.separator + "zendatra.cfg");
        if (zendatraCfg.exists()) {
          BaseT2PPlugin.loadConfig(zendatraCfg, initMap);
        } else {
          File bootstrapCfg = new File(m_domainHome, "config" + File.separator + "fmwconfig" + File.separator + "ucm_" + instance + "_bin_zendatra.bootstrap.cfg");
          BaseT2PPlugin.loadConfig(bootstrapCfg, initMap);
        }

        String zendatraPath = initMap.get(BaseT2PPlugin.ZENDATRA_DIR);
        File providersDir = new File(zendatraPath, "data" + File.separator + "providers");

        // Ends the whole method for this instance when there is no providers directory.
        if ((!providersDir.exists()) || (!providersDir.isDirectory())) {
          return;
        }

        File providersHda = new File(providersDir, "providers.hda");
        // Each row's pName is lowercased to find its subdirectory. For example, "MyRefinery" gives
        // providers/myrefinery/provider.hda, and a provider without that file is skipped.
        List<Map<String,String>> providers = BaseT2PPlugin.readResultSet(providersHda, "Providers");
        for (Map<String, String> provider : providers) {
          String name = provider.get("pName");
          name = name.toLowerCase();
          File providerHda = new File(providersDir, name + File.separator + "provider.hda");
          if (!providerHda.exists()) {
            continue;
          }

          Map<String,String> providerMap = BaseT2PPlugin.readLocalData(providerHda);
          String value = providerMap.get("IsRefinery");

          // Only "1" or "true" in any case counts as a refinery. Other providers are not changed.
          if ((value != null) && ((value.equals("1")) || (value.equalsIgnoreCase("true")))) {
            Map<String,String> map = new HashMap<String,String>();
            // These values come from this paste config's m_initMap, not from the instance's
            // initMap loaded above.
            String idcCommandServerHost = this.m_initMap.get(BaseT2PPlugin.IDC_COMMAND_SERVER_HOST);
            String httpServerAddress = this.m_initMap.get(BaseT2PPlugin.HTTP_SERVER_ADDRESS);
            map.put("ZendatraServerHostName", idcCommandServerHost);
            map.put("HttpServerAddress", httpServerAddress);
            updateLocalData(providerHda, map);
          }
        }
      }
    }
  }

  /**
   * Returns a fixed string and ignores arg.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120084 $";
  }
}
