/* Stand-in of the application framework (ADF): the splitter panel. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelSplitter extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPanelSplitter";
  }

  public void setVisible(boolean visible)
  {
    getAttributes().put("visible", visible);
  }

  /** A collapsed splitter shows only its first pane (its second, when positioned from the end). */
  public boolean isCollapsed()
  {
    return Boolean.TRUE.equals(getAttributes().get("collapsed"));
  }

  public void setCollapsed(boolean collapsed)
  {
    getAttributes().put("collapsed", collapsed);
  }

  public void setPositionedFromEnd(boolean positionedFromEnd)
  {
    getAttributes().put("positionedFromEnd", positionedFromEnd);
  }
}
