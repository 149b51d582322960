/* Stand-in of the application framework (ADF): the command link component. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UICommand;

public class RichCommandLink extends UICommand
{
  public String getFamily()
  {
    return "oracle.adf.RichCommandLink";
  }
}
