/*
 * Content Server specifics for the copy side, built on BaseT2PCopyConfig. The constructor sets the
 * names and archive directory the base class works with. copyConfigValidation records whether the
 * FusionAppsAttachments component is enabled, and that flag later makes the default MoveType init
 * instead of copy. copyConfig adds the attachments configuration file to the archive before the
 * base class runs, and the copy and init property lists each gain the socket host security filter.
 */
package oracle.ucm.t2p;

import java.io.File;
import java.util.List;
import java.util.Map;

import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.DataType;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ItemMetadata;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ObjectFactory;

public class CsT2PCopyConfig extends BaseT2PCopyConfig {

  /**
   * Set only by copyConfigValidation; until that runs it stays false, and addMoveProperties then
   * writes copy.
   */
  protected boolean m_attachmentsEnabled = false;
  
  public CsT2PCopyConfig() {
    m_pluginName = "Content Server";
    m_appDeployedName = new String[] {
      "Oracle WebCenter Content - Content Server",
      "Oracle Universal Content Management - Content Server"};
    m_ucmInstance = "cs";
    m_archiveDir = "UcmArchive/CS";
    m_movableComponentType = "Content Server";
  }

  protected void copyConfigValidation(FMWT2PCopyBean fmwT2PCopyBean)
    throws Exception {

    super.copyConfigValidation(fmwT2PCopyBean);
    
    if (m_isConfigured) {
      String additionalEnabledComponents = m_initMap.get(BaseT2PPlugin.ADDITIONAL_ENABLED_COMPONENTS);
      // This is a substring test, so any listed component whose name contains
      // FusionAppsAttachments sets the flag.
      if (additionalEnabledComponents.indexOf("FusionAppsAttachments") >= 0) {
        m_attachmentsEnabled = true;
      }
    }
  }

  protected List<MovableComponent> copyConfig(FMWT2PCopyBean fmwT2PCopyBean)
    throws Exception {

    String csDirPath = m_initMap.get(BaseT2PPlugin.ZENDATRA_DIR);
    File csDir = new File(csDirPath);
    
    File attachmentsCfgFile = 
      new File(csDir, 
               "data" + File.separator + "attachments" + File.separator + 
               "attachments-config0.hda");
    // The file is added only when it exists under <ZendatraDir>/data/attachments, and it is stored
    // under m_archiveDir alongside the other archived files.
    if (attachmentsCfgFile.exists()) {
      addFileToRepository(attachmentsCfgFile.getAbsolutePath(), m_archiveDir);
    }
    
    return super.copyConfig(fmwT2PCopyBean);
  }
  
  /**
   * Does not call super and adds a single string property, MoveType. Its value is init when
   * attachments are enabled and copy otherwise.
   */
  protected void addMoveProperties(ObjectFactory jaxbFactory,
                                   List<ConfigProperty> properties,
                                   Map<String,String> initMap) {
    
    ConfigProperty property = jaxbFactory.createConfigProperty();
    properties.add(property);
    property.setName(BaseT2PPlugin.MOVE_TYPE);
    property.setDescription(BaseT2PPlugin.MOVE_TYPE_DESC);
    property.setValue(m_attachmentsEnabled ? 
                      BaseT2PPlugin.MOVE_TYPE_INIT : BaseT2PPlugin.MOVE_TYPE_COPY);
    ItemMetadata metadata = jaxbFactory.createItemMetadata();
    property.setItemMetadata(metadata);
    metadata.setDataType(DataType.STRING);
  }
  
  protected void addCopyProperties(ObjectFactory jaxbFactory,
                                   List<ConfigProperty> properties,
                                   Map<String,String> initMap) {
    
    // The base properties come first, so the filter is appended after them. Its value is taken
    // directly from initMap and is null when the key is absent.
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

  protected void addInitProperties(ObjectFactory jaxbFactory,
                                   List<ConfigProperty> properties,
                                   Map<String,String> initMap) {

    // This is the same filter property as in addCopyProperties, so it appears in the sections for
    // both move types.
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

  public static Object idcVersionInfo(Object arg) {StringBuffer buf = new StringBuffer();  buf.append("releaseInfo");  buf.append("=");  buf.append("dev");  buf.append(",");  buf.append("releaseRevision");  buf.append("=");  buf.append("$Rev: 120086 $");  return buf.toString();}//idcVersionInfo
  
}
