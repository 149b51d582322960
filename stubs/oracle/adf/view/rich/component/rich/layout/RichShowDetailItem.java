/* Stand-in of the application framework (ADF): the tab (show detail item) component. Its disclosed
 * property is a field: the component's attributes map hands the name to its getter and setter. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichShowDetailItem extends UIComponentBase
{
  private boolean disclosed;

  public String getFamily()
  {
    return "oracle.adf.RichShowDetailItem";
  }

  public boolean isDisclosed()
  {
    return disclosed;
  }

  public void setDisclosed(boolean disclosed)
  {
    this.disclosed = disclosed;
  }
}
