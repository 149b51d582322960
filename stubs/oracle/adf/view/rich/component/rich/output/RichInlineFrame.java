/* Stand-in of the application framework (ADF): the inline frame component. */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.UIComponentBase;

public class RichInlineFrame extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichInlineFrame";
  }
}
