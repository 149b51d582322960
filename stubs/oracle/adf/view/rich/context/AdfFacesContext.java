/* Stand-in of the application framework (ADF): the faces context of the request; its page flow and view scopes are
 * kept in the HTTP session. The response is rendered whole, so components to update need no note. */
package oracle.adf.view.rich.context;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class AdfFacesContext
{
  private final Map<String, Object> pageFlowScope;

  private AdfFacesContext(Map<String, Object> pageFlowScope)
  {
    this.pageFlowScope = pageFlowScope;
  }

  /** The context of the thread's faces request, null outside one. */
  @SuppressWarnings("unchecked")
  public static AdfFacesContext getCurrentInstance()
  {
    FacesContext faces = FacesContext.getCurrentInstance();
    if (faces == null)
    {
      return null;
    }
    return new AdfFacesContext((Map<String, Object>) faces.getExternalContext().getSessionMap()
      .computeIfAbsent("pageFlowScope", k -> new HashMap<String, Object>()));
  }

  public Map<String, Object> getPageFlowScope()
  {
    return pageFlowScope;
  }

  /** The values kept for the page the session shows. */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getViewScope()
  {
    return (Map<String, Object>) FacesContext.getCurrentInstance().getExternalContext().getSessionMap()
      .computeIfAbsent("viewScope", k -> new HashMap<String, Object>());
  }

  /** Opens a dialog's view in a window of its own, which is the browser's part. */
  public void launchDialog(javax.faces.component.UIViewRoot dialog, Map parameters, UIComponent source, boolean useWindow,
                           Map windowProperties)
  {
  }

  /** The page's first request, not one of its commands (a request naming a command is a postback). */
  public boolean isInitialRender()
  {
    return FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("command") == null;
  }

  /** The response is rendered whole, never in part. */
  public boolean isPartialRequest(FacesContext context)
  {
    return false;
  }

  public void addPartialTarget(UIComponent component)
  {
  }

  public void partialUpdateNotify(UIComponent component)
  {
  }
}
