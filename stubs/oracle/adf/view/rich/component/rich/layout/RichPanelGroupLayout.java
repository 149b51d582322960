/* Stand-in of the application framework (ADF): the group layout panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelGroupLayout extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelGroupLayout";
  }

  public void setVisible(boolean visible)
  {
    getAttributes().put("visible", visible);
  }
}
