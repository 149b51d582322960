/* Stand-in of the application framework (ADF): the label and message panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelLabelAndMessage extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelLabelAndMessage";
  }
}
