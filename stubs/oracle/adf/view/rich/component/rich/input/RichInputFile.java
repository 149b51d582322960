/* Stand-in of the application framework (ADF): the file upload component. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichInputFile extends UIInput
{
  public String getFamily()
  {
    return "oracle.adf.RichInputFile";
  }
}
