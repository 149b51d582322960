/* Stand-in of the application framework (ADF): the poll component, firing an event at an interval. */
package oracle.adf.view.rich.component.rich;

import javax.faces.component.UIComponentBase;

public class RichPoll extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPoll";
  }

  public void setInterval(int interval)
  {
    getAttributes().put("interval", interval);
  }
}
