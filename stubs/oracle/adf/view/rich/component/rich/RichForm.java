/* Stand-in of the application framework (ADF): the form component. */
package oracle.adf.view.rich.component.rich;

import javax.faces.component.UIComponentBase;

public class RichForm extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichForm";
  }
}
