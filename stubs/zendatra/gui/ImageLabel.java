/* Stand-in of the host server core's desktop toolkit: a label of a fixed size that shows an image. */
package zendatra.gui;

import java.awt.Dimension;
import java.awt.Image;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageLabel extends JLabel
{
  public ImageLabel(int width, int height, boolean centered)
  {
    setPreferredSize(new Dimension(width, height));
    setHorizontalAlignment(centered ? CENTER : LEADING);
  }

  /** Shows the image; none leaves the label empty. */
  public void setImage(Image image)
  {
    setIcon(image == null ? null : new ImageIcon(image));
  }
}
