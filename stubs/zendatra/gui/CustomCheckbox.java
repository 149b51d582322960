/* Stand-in of the host server core's desktop toolkit: a check box, or one of a group's radio choices. */
package zendatra.gui;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class CustomCheckbox extends JCheckBox
{
  public CustomCheckbox(String label)
  {
    super(label);
  }

  public CustomCheckbox(String label, ButtonGroup group, boolean selected)
  {
    super(label, selected);
    group.add(this);
  }
}
