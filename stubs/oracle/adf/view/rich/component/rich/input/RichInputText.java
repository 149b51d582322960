/* Stand-in of the application framework (ADF): the text input component, its label and value. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichInputText extends UIInput
{
  public String getLabel()
  {
    return (String) getAttributes().get("label");
  }

  public String getContentStyle()
  {
    return (String) getAttributes().get("contentStyle");
  }

  public void setContentStyle(String contentStyle)
  {
    getAttributes().put("contentStyle", contentStyle);
  }

  public boolean isDisabled()
  {
    return Boolean.TRUE.equals(getAttributes().get("disabled"));
  }

  public void setVisible(boolean visible)
  {
    getAttributes().put("visible", visible);
  }
}
