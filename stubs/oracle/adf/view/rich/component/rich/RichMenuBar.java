/* Stand-in of the application framework (ADF): the menu bar component. */
package oracle.adf.view.rich.component.rich;

import javax.faces.component.UIComponentBase;

public class RichMenuBar extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichMenuBar";
  }
}
