/* Stand-in of the application framework (ADF): the region component. */
package oracle.adf.view.rich.component.rich.fragment;

import javax.el.MethodExpression;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;

public class RichRegion extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichRegion";
  }

  /** The action runs in the region, the page's requests having one phase here: the action's outcome. */
  public Object queueActionEventInRegion(MethodExpression action, MethodExpression launchListener, MethodExpression returnListener,
    boolean useWindow, int windowWidth, int windowHeight, PhaseId phaseId)
  {
    FacesContext context = FacesContext.getCurrentInstance();
    return action.invoke(context.getELContext(), new Object[0]);
  }
}
