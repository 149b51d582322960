/* Stand-in of the application framework (ADF): the button component. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UIComponentBase;

public class RichButton extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichButton";
  }

  public void setDisabled(boolean disabled)
  {
    getAttributes().put("disabled", disabled);
  }

  public void setText(String text)
  {
    getAttributes().put("text", text);
  }
}
