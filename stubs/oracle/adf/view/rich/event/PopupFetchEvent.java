/* Stand-in of the application framework (ADF): the event of the fetch of a popup's content before it is shown. */
package oracle.adf.view.rich.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public class PopupFetchEvent extends FacesEvent
{
  public PopupFetchEvent(UIComponent source)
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
