/*
 * A row of the configuration table AXF_ACTION_MENU: an action menu of a solution's task flow at a place of its pages (menu type), with its actions.
 */
package oracle.imaging.axf.data.beans;

import java.io.Serializable;
import java.util.List;

public class AxfActionMenu implements Serializable
{
  private Long menuId;
  private String displayText;
  private List<AxfActions> axfActionsList;

  public Long getMenuId()
  {
    return menuId;
  }

  public void setMenuId(Long menuId)
  {
    this.menuId = menuId;
  }

  public String getDisplayText()
  {
    return displayText;
  }

  public void setDisplayText(String displayText)
  {
    this.displayText = displayText;
  }

  public List<AxfActions> getAxfActionsList()
  {
    return axfActionsList;
  }

  public void setAxfActionsList(List<AxfActions> axfActionsList)
  {
    this.axfActionsList = axfActionsList;
  }
}
