/* Stand-in of the application framework (ADF): the text input component, its label and value. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichInputText extends UIInput
{
  public String getLabel()
  {
    return (String) getAttributes().get("label");
  }
}
