/* Stand-in of the application framework (ADF): resets the submitted values of a component and its descendants. */
package oracle.adf.view.rich.util;

import java.util.Iterator;

import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIComponent;

public class ResetUtils
{
  public static void reset(UIComponent component)
  {
    if (component instanceof EditableValueHolder)
    {
      ((EditableValueHolder) component).resetValue();
    }
    for (Iterator<UIComponent> i = component.getFacetsAndChildren(); i.hasNext();)
    {
      reset(i.next());
    }
  }
}
