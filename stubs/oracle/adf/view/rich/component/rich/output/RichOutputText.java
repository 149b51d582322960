/* Stand-in of the application framework (ADF): the text output component. */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.UIOutput;

public class RichOutputText extends UIOutput
{
  public String getFamily()
  {
    return "oracle.adf.RichOutputText";
  }
}
