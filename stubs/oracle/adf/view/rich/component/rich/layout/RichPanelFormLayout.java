/* Stand-in of the application framework (ADF): the form layout panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelFormLayout extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelFormLayout";
  }
}
