/* Stand-in of the host server core's desktop toolkit: a label of the given style. */
package zendatra.gui;

import javax.swing.JLabel;

public class CustomLabel extends JLabel
{
  public CustomLabel(String text, int style)
  {
    super(text);
    GuiStyles.setCustomStyle(this, style);
  }
}
