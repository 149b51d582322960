/* Stand-in of the application framework (ADF): the stretch layout panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelStretchLayout extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelStretchLayout";
  }
}
