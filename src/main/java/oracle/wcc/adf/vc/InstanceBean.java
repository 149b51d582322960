package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.UUID;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The page instance (bean wccInstanceBean, view scope): the key under which the browser's script
 * keeps this instance's state, so several instances on one page stay apart.
 */
public class InstanceBean implements Serializable
{
  private final String m_InstanceKey = UUID.randomUUID().toString();

  public static InstanceBean getCurrentInstance()
  {
    return (InstanceBean) JsfUtils.resolveExpression("#{wccInstanceBean}");
  }

  public String getInstanceKey()
  {
    return m_InstanceKey;
  }
}
