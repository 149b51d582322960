/* Stand-in of the application framework (ADF): the date input component. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichInputDate extends UIInput
{
  public String getFamily()
  {
    return "oracle.adf.RichInputDate";
  }
}
