/* Stand-in of the application framework (ADF): the splitter panel. Its properties are fields: the
 * component's attributes map hands a property's name to its getter and setter. */
package oracle.adf.view.rich.component.rich.layout;

import javax.faces.component.UIComponentBase;

public class RichPanelSplitter extends UIComponentBase
{
  private boolean visible = true;
  private boolean collapsed;
  private boolean positionedFromEnd;

  public String getFamily()
  {
    return "oracle.adf.RichPanelSplitter";
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  /** A collapsed splitter shows only its first pane (its second, when positioned from the end). */
  public boolean isCollapsed()
  {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed)
  {
    this.collapsed = collapsed;
  }

  public boolean isPositionedFromEnd()
  {
    return positionedFromEnd;
  }

  public void setPositionedFromEnd(boolean positionedFromEnd)
  {
    this.positionedFromEnd = positionedFromEnd;
  }
}
