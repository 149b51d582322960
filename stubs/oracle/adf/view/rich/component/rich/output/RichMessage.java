/* Stand-in of the application framework (ADF): the message component. */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.UIComponentBase;

public class RichMessage extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichMessage";
  }
}
