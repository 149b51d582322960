/* Stand-in of the application framework (ADF): the list-of-values input component. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichInputListOfValues extends UIInput
{
  public boolean isDisabled()
  {
    return Boolean.TRUE.equals(getAttributes().get("disabled"));
  }
}
