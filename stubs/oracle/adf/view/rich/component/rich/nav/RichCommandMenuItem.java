/* Stand-in of the application framework (ADF): the menu item component. */
package oracle.adf.view.rich.component.rich.nav;

import javax.faces.component.UICommand;

/**
 * Offers only text and selected, unlike ADF's much fuller menu item.
 */
public class RichCommandMenuItem extends UICommand
{
  public String getFamily()
  {
    return "oracle.adf.RichCommandMenuItem";
  }

  public String getText()
  {
    return (String) getAttributes().get("text");
  }

  public boolean isSelected()
  {
    return Boolean.TRUE.equals(getAttributes().get("selected"));
  }

  public void setSelected(boolean selected)
  {
    getAttributes().put("selected", selected);
  }
}
