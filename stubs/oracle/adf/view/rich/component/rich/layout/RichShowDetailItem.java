/* Stand-in of the application framework (ADF): the tab (show detail item) component. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichShowDetailItem extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichShowDetailItem";
  }
}
