/* Stand-in of the application framework (ADF): an event the browser's part of a component sends to the server. */
package oracle.adf.view.rich.render;

import java.util.Collections;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public class ClientEvent extends FacesEvent
{
  private final String type;
  private final Map<String, Object> parameters;

  public ClientEvent(UIComponent source)
  {
    this(source, null, Collections.<String, Object>emptyMap());
  }

  /** The event of the given type with the parameters the browser sent. */
  public ClientEvent(UIComponent source, String type, Map<String, Object> parameters)
  {
    super(source);
    this.type = type;
    this.parameters = parameters;
  }

  public String getType()
  {
    return type;
  }

  public Map<String, Object> getParameters()
  {
    return parameters;
  }

  public boolean isAppropriateListener(FacesListener listener)
  {
    return false;
  }

  public void processListener(FacesListener listener)
  {
  }
}
