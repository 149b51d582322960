/* Stand-in of the application framework (ADF): the image component. */
package oracle.adf.view.rich.component.rich.output;

import javax.faces.component.UIComponentBase;

public class RichImage extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichImage";
  }
}
