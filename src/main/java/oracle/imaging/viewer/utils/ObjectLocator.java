package oracle.imaging.viewer.utils;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.faces.context.FacesContext;

import oracle.imaging.viewer.bean.ViewerBean;

/** Finds the viewer's beans of the current faces request by their names. */
public final class ObjectLocator
{
  private ObjectLocator()
  {
  }

  public static ViewerBean getViewerBean()
  {
    final ELContext el = FacesContext.getCurrentInstance().getELContext();
    return (ViewerBean) ExpressionFactory.newInstance().createValueExpression(el, "#{viewerBean}", ViewerBean.class).getValue(el);
  }
}
