package oracle.wcc.adf.vc.upload;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The components of the check-in and upload dialog bound for one request (bean wccCheckInUploadBackingBean, request scope): the
 * view-scoped beans are serializable and keep no components, so each is kept here under the bean
 * instance that bound it.
 */
public class CheckInUploadBackingBean
{
  private final Map<Object, UIComponent> m_PglDropZones = new HashMap<Object, UIComponent>();

  public static CheckInUploadBackingBean getCurrentInstance()
  {
    return (CheckInUploadBackingBean) JsfUtils.resolveExpression("#{wccCheckInUploadBackingBean}");
  }

  public Map<Object, UIComponent> getPglDropZones()
  {
    return m_PglDropZones;
  }
}
