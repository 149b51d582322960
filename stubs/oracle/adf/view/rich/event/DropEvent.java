/* Stand-in of the application framework (ADF): the event of data dropped on a component: the drag's data, the action asked for and the place dropped on. */
package oracle.adf.view.rich.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

import oracle.adf.view.rich.datatransfer.Transferable;
import oracle.adf.view.rich.dnd.DnDAction;

public class DropEvent extends FacesEvent
{
  private final Transferable transferable;
  private final DnDAction proposedAction;
  private final Object dropSite;

  public DropEvent(UIComponent source, Transferable transferable, DnDAction proposedAction, Object dropSite)
  {
    super(source);
    this.transferable = transferable;
    this.proposedAction = proposedAction;
    this.dropSite = dropSite;
  }

  public Transferable getTransferable()
  {
    return transferable;
  }

  public DnDAction getProposedAction()
  {
    return proposedAction;
  }

  public Object getDropSite()
  {
    return dropSite;
  }

  public boolean isAppropriateListener(FacesListener listener)
  {
    return false;
  }

  public void processListener(FacesListener listener)
  {
  }
}
