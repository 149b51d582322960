/* Stand-in of the application framework (ADF): the region component. */
package oracle.adf.view.rich.component.rich.fragment;

import javax.faces.component.UIComponentBase;

public class RichRegion extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichRegion";
  }
}
