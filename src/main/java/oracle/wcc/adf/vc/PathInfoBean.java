package oracle.wcc.adf.vc;

import java.io.Serializable;

import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.vc.util.JsfUtils;

/** The item whose folder path the path popup shows (bean wccPathInfoBean); null hides it. */
public class PathInfoBean implements Serializable
{
  private AbstractItem m_AbstractItem;

  public static PathInfoBean getCurrentInstance()
  {
    return (PathInfoBean) JsfUtils.resolveExpression("#{wccPathInfoBean}");
  }

  public AbstractItem getAbstractItem()
  {
    return m_AbstractItem;
  }

  public void setAbstractItem(AbstractItem abstractItem)
  {
    m_AbstractItem = abstractItem;
  }
}
