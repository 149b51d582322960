/*
 * Reuses CsT2PCopyConfig's copy step for the records instance and changes only the instance name
 * "urm", the archive dir, the deployment names and the component type.
 */
package oracle.ucm.t2p;

public class UrmT2PCopyConfig extends CsT2PCopyConfig {
    public UrmT2PCopyConfig() {
        super();
        m_pluginName = "Webcenter Content - Records";
        m_appDeployedName = new String[]{"Oracle WebCenter Content - Records",
                                         "Oracle Universal Records Management"};
        m_ucmInstance = "urm";
        m_archiveDir = "UcmArchive/URM";
        m_movableComponentType = "Webcenter Content - Records";
    }
    public static Object idcVersionInfo(Object arg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 95992 $";
    }
}
