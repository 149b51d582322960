/* Stand-in of the application framework (ADF): the single-choice list component. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichSelectOneChoice extends UIInput
{
  public String getFamily()
  {
    return "oracle.adf.RichSelectOneChoice";
  }
}
