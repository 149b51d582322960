/* Stand-in of the application framework (ADF): the page flow controller's context of the request; its view port
 * (the view shown, its task flow and the exception a task flow raised) is kept in the HTTP session. */
package oracle.adf.controller;

import javax.faces.context.FacesContext;

public class ControllerContext
{
  private static final String VIEW_PORT = "oracle.adf.controller.viewPort";

  public static ControllerContext getInstance()
  {
    return new ControllerContext();
  }

  /** The address of a view of the application's unbounded task flow: the faces servlet's path and the view id. */
  public String getGlobalViewActivityURL(String viewId)
  {
    return FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/faces/" + viewId;
  }

  public ViewPortContext getCurrentViewPort()
  {
    return (ViewPortContext) FacesContext.getCurrentInstance().getExternalContext().getSessionMap()
      .computeIfAbsent(VIEW_PORT, k -> new ViewPortContext());
  }
}
