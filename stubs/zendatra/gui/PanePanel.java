/* Stand-in of the host server core's desktop toolkit: a plain panel, with an inset border of the given width. */
package zendatra.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PanePanel extends JPanel
{
  public PanePanel()
  {
  }

  public PanePanel(int inset)
  {
    setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
  }
}
