/*
 * Stand-in of the host server core: the component tool, run against a server directory
 * (-Dhost.dir, default ./host-data). It starts the server there and lists its components
 * (-list: name and the path of each definition); building and installing component zips is not
 * done here.
 */
package zendatra.apputilities.componentwizard;

import java.io.File;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

public class ComponentToolLauncher
{
  /** Runs the command of the arguments; 0 when it ran, 1 on a usage or start error. */
  public int launch(String[] argv)
  {
    if (argv.length == 0 || !argv[0].equals("-list"))
    {
      System.err.println("usage: ComponentTool -list");
      return 1;
    }
    try
    {
      Host.start(new File(System.getProperty("host.dir", "host-data")));
      DataResultSet components = SharedObjects.getTable("Components");
      for (components.first(); components.isRowPresent(); components.next())
      {
        System.out.println(components.getStringValue(0) + "\t" + components.getStringValue(1));
      }
      Host.getWorkspace().close();
      return 0;
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      return 1;
    }
  }
}
