/*
 * An action menu as a page shows it: its label and its actions in their display order.
 */
package oracle.imaging.axf.view.menu;

import java.util.List;

import oracle.imaging.axf.data.beans.AxfActionMenu;
import oracle.imaging.axf.data.beans.AxfActions;

public class AxfActionMenuComponent
{
  private final AxfActionMenu menu;

  public AxfActionMenuComponent(AxfActionMenu menu)
  {
    this.menu = menu;
  }

  public String getLabel()
  {
    return menu.getDisplayText();
  }

  public List<AxfActions> getActions()
  {
    return menu.getAxfActionsList();
  }

  public String toString()
  {
    return getLabel() + " " + getActions();
  }
}
