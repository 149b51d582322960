/* Stand-in of the application framework (ADF): the tab (show detail item) component. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichShowDetailItem extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichShowDetailItem";
  }

  public boolean isDisclosed()
  {
    return Boolean.TRUE.equals(getAttributes().get("disclosed"));
  }

  public void setDisclosed(boolean disclosed)
  {
    getAttributes().put("disclosed", disclosed);
  }
}
