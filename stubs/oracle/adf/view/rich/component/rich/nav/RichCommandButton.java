/* Stand-in of the application framework (ADF): the command button component. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UICommand;

public class RichCommandButton extends UICommand
{
  public String getFamily()
  {
    return "oracle.adf.RichCommandButton";
  }

  public boolean isDisabled()
  {
    return Boolean.TRUE.equals(getAttributes().get("disabled"));
  }

  public void setDisabled(boolean disabled)
  {
    getAttributes().put("disabled", disabled);
  }
}
