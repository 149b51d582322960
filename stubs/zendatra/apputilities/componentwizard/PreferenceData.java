/* Stand-in of the host server core: a component's stored preferences, its settings files (*.cfg in its registration folder). */
package zendatra.apputilities.componentwizard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PreferenceData
{
  /** The settings of the component's *.cfg files; none for a component not loaded. */
  public static Properties getComponentData(String component, Object cxt, int flags)
  {
    Properties props = new Properties();
    String dir = zendatra.server.ComponentLoader.getComponentDir(component);
    File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".cfg"));
    for (int i = 0; files != null && i < files.length; i++)
    {
      try (InputStream in = new FileInputStream(files[i]))
      {
        props.load(in);
      }
      catch (IOException e)
      {
        zendatra.common.Report.trace("system", "unable to read " + files[i], e);
      }
    }
    return props;
  }
}
