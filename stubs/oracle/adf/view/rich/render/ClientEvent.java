/* Stand-in of the application framework (ADF): an event the browser's part of a component sends to the server. */
package oracle.adf.view.rich.render;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public class ClientEvent extends FacesEvent
{
  public ClientEvent(UIComponent source)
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
