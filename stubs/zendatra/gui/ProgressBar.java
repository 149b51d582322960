/* Stand-in of the host server core's desktop toolkit: a progress bar of the given size, 0 to 100. */
package zendatra.gui;

import java.awt.Dimension;
import javax.swing.JProgressBar;

public class ProgressBar extends JProgressBar
{
  public ProgressBar(int width, int height)
  {
    super(0, 100);
    setPreferredSize(new Dimension(width, height));
  }

  /** The percentage done; -1 (only a sign of life) leaves the bar as it is. */
  public void updateProgressBar(int percent)
  {
    if (percent >= 0)
    {
      setValue(percent);
    }
  }
}
