/* Stand-in of the application framework (ADF): the event of an item (a tab) being closed or removed. */
package oracle.adf.view.rich.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public class ItemEvent extends FacesEvent
{
  public ItemEvent(UIComponent source)
  {
    super(source);
  }

  public boolean isAppropriateListener(FacesListener listener)
  {
    return false;
  }

  public void processListener(FacesListener listener)
  {
  }
}
