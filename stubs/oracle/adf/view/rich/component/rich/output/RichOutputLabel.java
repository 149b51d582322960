/* Stand-in of the application framework (ADF): the label component. */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.UIOutput;

public class RichOutputLabel extends UIOutput
{
  public String getFamily()
  {
    return "oracle.adf.RichOutputLabel";
  }
}
