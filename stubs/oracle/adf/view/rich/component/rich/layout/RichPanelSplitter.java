/* Stand-in of the application framework (ADF): the splitter panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelSplitter extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelSplitter";
  }

  public void setVisible(boolean visible)
  {
    getAttributes().put("visible", visible);
  }
}
