/* Stand-in of the application framework (ADF): the toolbar component. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichToolbar extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichToolbar";
  }
}
