/* Stand-in of the application framework (ADF): the link component, going to an address. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UIComponentBase;

public class RichGoLink extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichGoLink";
  }
}
