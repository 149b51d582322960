/* Stand-in of the application framework (ADF): the toolbar button component. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UICommand;

/**
 * The icon setters have no getters here, unlike ADF's toolbar button, which reads its icons back.
 */
public class RichCommandToolbarButton extends UICommand
{
  public String getFamily()
  {
    return "oracle.adf.RichCommandToolbarButton";
  }

  public String getText()
  {
    return (String) getAttributes().get("text");
  }

  public boolean isDisabled()
  {
    return Boolean.TRUE.equals(getAttributes().get("disabled"));
  }

  public void setDisabled(boolean disabled)
  {
    getAttributes().put("disabled", disabled);
  }

  public void setIcon(String icon)
  {
    getAttributes().put("icon", icon);
  }

  public void setDepressedIcon(String depressedIcon)
  {
    getAttributes().put("depressedIcon", depressedIcon);
  }

  public void setDisabledIcon(String disabledIcon)
  {
    getAttributes().put("disabledIcon", disabledIcon);
  }

  public void setHoverIcon(String hoverIcon)
  {
    getAttributes().put("hoverIcon", hoverIcon);
  }
}
