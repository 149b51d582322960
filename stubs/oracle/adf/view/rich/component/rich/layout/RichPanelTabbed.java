/* Stand-in of the application framework (ADF): the tabbed panel component. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelTabbed extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelTabbed";
  }
}
