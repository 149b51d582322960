/* Stand-in of the application framework (ADF): the image link component. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UIComponentBase;

public class RichCommandImageLink extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichCommandImageLink";
  }

  public void setDisabled(boolean disabled)
  {
    getAttributes().put("disabled", disabled);
  }
}
