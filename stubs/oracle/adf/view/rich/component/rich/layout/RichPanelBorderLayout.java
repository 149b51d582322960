/* Stand-in of the application framework (ADF): the border layout panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelBorderLayout extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelBorderLayout";
  }
}
