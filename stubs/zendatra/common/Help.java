/* Stand-in of the host server core's desktop toolkit: shows a help page in the browser (printed without a display). */
package zendatra.common;

import java.awt.Desktop;
import java.io.File;

public class Help
{
  public static void display(String page, ExecutionContext cxt) throws ServiceException
  {
    if (java.awt.GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported())
    {
      System.out.println("help: " + page);
      return;
    }
    try
    {
      Desktop.getDesktop().browse(new File(page).toURI());
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csHelpPageNotFound," + page);
    }
  }
}
