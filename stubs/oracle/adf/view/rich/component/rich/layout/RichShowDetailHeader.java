/* Stand-in of the application framework (ADF): the disclosable header component. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichShowDetailHeader extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichShowDetailHeader";
  }

  public void setDisclosed(boolean disclosed)
  {
    getAttributes().put("disclosed", disclosed);
  }

  public void setStyleClass(String styleClass)
  {
    getAttributes().put("styleClass", styleClass);
  }
}
