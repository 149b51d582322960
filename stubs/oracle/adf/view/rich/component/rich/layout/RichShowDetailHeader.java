/* Stand-in of the application framework (ADF): the disclosable header component. Its properties are
 * fields: the component's attributes map hands a property's name to its getter and setter. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichShowDetailHeader extends UIComponentBase
{
  private boolean disclosed;
  private String styleClass;

  public String getFamily()
  {
    return "oracle.adf.RichShowDetailHeader";
  }

  public boolean isDisclosed()
  {
    return disclosed;
  }

  public void setDisclosed(boolean disclosed)
  {
    this.disclosed = disclosed;
  }

  public String getStyleClass()
  {
    return styleClass;
  }

  public void setStyleClass(String styleClass)
  {
    this.styleClass = styleClass;
  }
}
