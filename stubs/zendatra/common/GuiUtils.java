/* Stand-in of the host server core's desktop toolkit: an image of the application, from the class path; none when it is not there. */
package zendatra.common;

import java.awt.Image;
import java.awt.Toolkit;

public class GuiUtils
{
  public static Image getAppImage(String name)
  {
    java.net.URL url = GuiUtils.class.getResource("/images/" + name);
    return (url == null) ? null : Toolkit.getDefaultToolkit().getImage(url);
  }
}
