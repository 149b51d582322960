/* Stand-in of the host server core: the font path of the document export engine. */
package zendatra.refinery.configure;

import java.io.File;
import java.util.Properties;
import zendatra.shared.SharedObjects;

public class OitFontUtilsHelper
{
  /** The system's font directory: FontDirectory, else the first usual one that exists. */
  public static String buildSystemDefaultFontPath()
  {
    String dir = SharedObjects.getEnvironmentValue("FontDirectory");
    if (dir != null)
    {
      return dir;
    }
    for (String d : new String[] {"/usr/share/fonts", "C:/Windows/Fonts", "/Library/Fonts"})
    {
      if (new File(d).isDirectory())
      {
        return d;
      }
    }
    return "";
  }

  /** Traces when no font path is set. */
  public static void initOitFontPathAlertIfMissing()
  {
    if (buildSystemDefaultFontPath().isEmpty())
    {
      zendatra.common.Report.warning("refinery", "!csOitFontPathNotSet", null);
    }
  }

  /** Puts the font directory into the configuration data when it lacks one. */
  public static void loadConfigureFontAndRenderingOption(Properties configData)
  {
    if (configData.getProperty("fontdirectory") == null)
    {
      configData.put("fontdirectory", buildSystemDefaultFontPath());
    }
  }
}
