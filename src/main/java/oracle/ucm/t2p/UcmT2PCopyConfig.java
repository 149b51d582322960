/*
 * Copy-side settings for the Content Server instance "cs", filled into base fields by the
 * constructor. Validation is overridden so that it always clears m_isConfigured and never throws.
 */
package oracle.ucm.t2p;

import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;

public class UcmT2PCopyConfig extends BaseT2PCopyConfig
{
  public UcmT2PCopyConfig()
  {
    m_pluginName = "UCM Fusion Apps";
    m_appDeployedName = new String[] { "Oracle WebCenter Content - Content Server", "Oracle Universal Content Management - Content Server" };
    m_ucmInstance = "cs";
    m_archiveDir = "UcmArchive/CS";
    m_movableComponentType = "Content Server";
  }

  @Override
  public void doCopyConfigValidation(FMWT2PCopyBean fmwT2PCopyBean)
    throws FMWT2PCopyConfigException
  {
    // Skips the base validation entirely.
    this.m_isConfigured = false;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120086 $";
  }
}
