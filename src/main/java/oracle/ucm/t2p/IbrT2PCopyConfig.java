/*
 * Prepares the copy side of a move for the Inbound Refinery instance. The constructor fills the
 * identity fields the base class reads. Validation checks whether a Content Server is deployed
 * alongside and records in m_attachmentsEnabled whether its additional enabled components include
 * FusionAppsAttachments. copyConfig archives two optional refinery config files and then hands off
 * to the base copy. The property hooks add move-plan properties, and m_attachmentsEnabled picks
 * the move-type value, so it only reflects the Content Server if validation has run before
 * addMoveProperties.
 */
package oracle.ucm.t2p;

import java.io.File;
import java.util.List;
import java.util.Map;

import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.DataType;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ItemMetadata;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ObjectFactory;

public class IbrT2PCopyConfig extends BaseT2PCopyConfig
{

  /**
   * Stays false unless validation finds FusionAppsAttachments in the Content Server's settings.
   */
  protected boolean m_attachmentsEnabled = false;
  /**
   * Deployment names handed to isDeployed to detect a Content Server next to this refinery.
   */
  protected String[] m_csDeployedName = new String[] { "Oracle WebCenter Content - Content Server", "Oracle Universal Content Management - Content Server" };

  /**
   * Sets the base fields naming the plugin, the refinery's deployed names, instance "ibr", the
   * archive subdirectory and the movable component type.
   */
  public IbrT2PCopyConfig()
  {
    m_pluginName = "Inbound Refinery";
    m_appDeployedName = new String[] { "Oracle WebCenter Content - Inbound Refinery", "Oracle Universal Content Management - Inbound Refinery" };
    m_ucmInstance = "ibr";
    m_archiveDir = "UcmArchive/IBR";
    m_movableComponentType = "Inbound Refinery";
  }

  @Override
  protected void copyConfigValidation(FMWT2PCopyBean fmwT2PCopyBean) throws Exception {
    // The base check runs first, and the Content Server lookup happens only if m_isConfigured is
    // true afterwards.
    super.copyConfigValidation(fmwT2PCopyBean);

    if (m_isConfigured) {
      CopyArgumentBean copyArgs = fmwT2PCopyBean.getCopyArgumentBean();

      //check if CS is deployed
      boolean cs_isConfigured = isDeployed(copyArgs, m_csDeployedName);
      if (cs_isConfigured) {
        Map<String, String> cs_initMap = getInitMap("cs");
        String additionalEnabledComponents = cs_initMap.get(BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS);
        // This is a substring match, so a value such as "Foo,FusionAppsAttachments" sets the flag.
        if (additionalEnabledComponents.indexOf("FusionAppsAttachments") >= 0)
          m_attachmentsEnabled = true;
      }
    }
  }

  /**
   * The two files are added to m_archiveDir before the base copy runs. For example, ZendatraDir
   * /u01/ibr gives /u01/ibr/data/configuration/oiFilter-options.cfg. A missing file is skipped.
   */
  protected List<MovableComponent> copyConfig(FMWT2PCopyBean fmwT2PCopyBean) throws Exception {
    String ibrDirPath = m_initMap.get("ZendatraDir");
    File ibrDir = new File(ibrDirPath);

    File oiFilterCfgFile = new File(ibrDir, "data" + File.separator + "configuration" + File.separator + "oiFilter-options.cfg");
    if (oiFilterCfgFile.exists()) {
      addFileToRepository(oiFilterCfgFile.getAbsolutePath(), m_archiveDir);
    }

    File webViewableCfgFile = new File(ibrDir, "data" + File.separator + "configuration" + File.separator + "web-viewable-options.cfg");
    if (webViewableCfgFile.exists()) {
      addFileToRepository(webViewableCfgFile.getAbsolutePath(), m_archiveDir);
    }

    return super.copyConfig(fmwT2PCopyBean);
  }

  /**
   * Adds a single MOVE_TYPE property without calling the base version. initMap is not read here.
   */
  protected void addMoveProperties(ObjectFactory jaxbFactory, List<ConfigProperty> properties, Map<String, String> initMap)
  {
    ConfigProperty property = jaxbFactory.createConfigProperty();
    properties.add(property);
    property.setName(BaseT2PPlugin.MOVE_TYPE);
    property.setDescription(BaseT2PPlugin.MOVE_TYPE_DESC);

    // MOVE_TYPE_INIT when attachments are enabled, MOVE_TYPE_COPY otherwise.
    property.setValue(this.m_attachmentsEnabled ? BaseT2PPlugin.MOVE_TYPE_INIT : BaseT2PPlugin.MOVE_TYPE_COPY);
    ItemMetadata metadata = jaxbFactory.createItemMetadata();
    property.setItemMetadata(metadata);
    metadata.setDataType(DataType.STRING);
  }

  /**
   * The base copy properties come first, then the socket host filter. Its value is null if initMap
   * has no such key.
   */
  protected void addCopyProperties(ObjectFactory jaxbFactory, List<ConfigProperty> properties, Map<String, String> initMap) {
    super.addCopyProperties(jaxbFactory, properties, initMap);

    ConfigProperty property = jaxbFactory.createConfigProperty();
    properties.add(property);
    property.setName(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER);
    property.setDescription(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER_DESC);
    property.setValue(initMap.get(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER));
    ItemMetadata metadata = jaxbFactory.createItemMetadata();
    property.setItemMetadata(metadata);
    metadata.setDataType(DataType.STRING);
  }

  /**
   * The init properties carry the same socket host filter entry as the copy properties, with the
   * value read from initMap.
   */
  protected void addInitProperties(ObjectFactory jaxbFactory, List<ConfigProperty> properties, Map<String, String> initMap)
  {
    super.addInitProperties(jaxbFactory, properties, initMap);

    ConfigProperty property = jaxbFactory.createConfigProperty();
    properties.add(property);
    property.setName(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER);
    property.setDescription(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER_DESC);
    property.setValue(initMap.get(BaseT2PPlugin.SOCKET_HOST_ADDRESS_SECURITY_FILTER));
    ItemMetadata metadata = jaxbFactory.createItemMetadata();
    property.setItemMetadata(metadata);
    metadata.setDataType(DataType.STRING);
  }

  /**
   * Returns a fixed string and ignores arg.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120084 $";
  }
}
