/* Stand-in of the application framework (ADF): the group layout panel. Its visible property is a
 * field: the component's attributes map hands a property's name to its getter and setter. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelGroupLayout extends UIComponentBase
{
  private boolean visible = true;

  public String getFamily()
  {
    return "oracle.adf.RichPanelGroupLayout";
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }
}
