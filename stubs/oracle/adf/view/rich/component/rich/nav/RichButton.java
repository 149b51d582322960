/* Stand-in of the application framework (ADF): the button component. Its properties are fields: the
 * component's attributes map hands a property's name to its getter and setter. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UIComponentBase;

public class RichButton extends UIComponentBase
{
  private boolean disabled;
  private String text;

  public String getFamily()
  {
    return "oracle.adf.RichButton";
  }

  public boolean isDisabled()
  {
    return disabled;
  }

  public void setDisabled(boolean disabled)
  {
    this.disabled = disabled;
  }

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }
}
