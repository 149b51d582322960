/* Stand-in of the application framework (ADF): the spacer component. */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.UIComponentBase;

public class RichSpacer extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichSpacer";
  }
}
