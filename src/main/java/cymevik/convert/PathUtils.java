/*
 * Resolves named executable and directory locations for conversions. init publishes SharedDir and
 * OS-derived directories as script variables. computePath tries the PathResourceLocations table
 * first, then evaluates the name itself as a script, then falls back to the per-OS bin directory.
 * Paths from the table are evaluated as scripts, normalized and checked according to the row's
 * flags, and rejected unless the check passes.
 */
package cymevik.convert;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class PathUtils
{
  protected ConversionScriptEvaluator m_scriptEvaluator;

  public PathUtils(ConversionScriptEvaluator scriptEvaluator)
  {
    m_scriptEvaluator = scriptEvaluator;
  }

  public void init()
  {
    DataBinder binder = new DataBinder();
    String componentDir = SharedObjects.getEnvironmentValue("ComponentDir");
    if(componentDir != null)
    {
      binder.putLocal("ComponentDir", componentDir);
    }

    String osName = EnvUtils.getOSName();
    binder.putLocal("PLATFORM", osName);

    String sharedDir = SharedObjects.getEnvironmentValue("SharedDir");
    if(sharedDir != null)
    {
      // SharedDir is used as given, so it needs a trailing slash; with SharedDir /s/ and OS name x
      // this yields /s/os/x, /s/os/x/bin/ and /s/os/x/lib/.
      String systemOsDir = sharedDir + "os/" + osName;
      String engineBinDir = systemOsDir + "/bin/";
      String systemLibDir = systemOsDir + "/lib/";

      binder.putLocal("SharedDir", sharedDir);
      binder.putLocal("SystemOsDir", systemOsDir);
      binder.putLocal("EngineBinDir", engineBinDir);
      binder.putLocal("SystemLibDir", systemLibDir);
    }
    // Published through the shared evaluator's binder, so later scripts can refer to these names.
    m_scriptEvaluator.appendToScriptCmds(binder);
  }

  public String computePath(String prlName)
  {
    // attempt from configuration table
    String path = getPathFromTable(prlName);
    if (path == null)
    {
      // attempt path as script
      path = m_scriptEvaluator.evaluateScript(prlName);
    }

    // assume vestigial executable in the per-OS engine bin directory
    if (null == path)
    {
      // Reached only when script evaluation reported an error and returned null.
      path = computeFallBackExeDir() + prlName;
    }

    return path;
  }

  public String getPathFromTable(String prlName)
  {
    String path = null;
    DataResultSet pathsTbl = SharedObjects.getTable("PathResourceLocations");
    // columns: 0 name, 1 path, 2 flags
    Vector pathRow = pathsTbl.findRow(0, prlName);
    if (null != pathRow)
    {
      String exeDir = (String) pathRow.elementAt(1);
      Report.debug("fileaccess", "path from table: " + exeDir, null);
      path = m_scriptEvaluator.evaluateScript(exeDir);

      Report.debug("fileaccess", "evaluated path from table: " + path, null);
      String flagList = (String) pathRow.elementAt(2);

      Properties flags = buildFlags(flagList);
      // stays invalid unless a directory or file flag is set and the check passes
      int checkPath = -16;

      // ISDIR wins when both flags are set; the path gets directory slashes and is checked as a
      // directory.
      if (isFlagSet("ISDIR", flags))
      {
        path = FileUtils.directorySlashes(path);
        checkPath = FileUtils.checkFile(path, false, false);
      }
      else if (isFlagSet("ISFILE", flags))
      {
        path = FileUtils.fileSlashes(path);
        if (isFlagSet("ISEXE", flags))
        {
          // ISEXE only matters together with ISFILE, and adds the platform's executable suffix
          // before the file check.
          path += EnvUtils.getExecutableFileSuffix();
        }
        checkPath = FileUtils.checkFile(path, true, false);
      }

      // Because the start value is -16, a row with neither ISDIR nor ISFILE is always rejected;
      // checkFile must return 0 for the path to be kept.
      if (0 != checkPath)
      {
        Report.trace(null, "The path resource location '" + prlName + "' returned invalid path: " + path, new StackTrace());
        path = null;
      }
    }

    return path;
  }

  protected boolean isFlagSet(String flag, Properties props)
  {
    // Upper-casing matches the keys that buildFlags stores; an absent flag reads as false.
    String val = props.getProperty(flag.toUpperCase());
    return StringUtils.convertToBool(val, false);
  }

  protected Properties buildFlags(String flagList)
  {
    Vector flags = StringUtils.parseArray(flagList, ',', ',');
    Properties props = new Properties();
    for(int u=0; u<flags.size(); u++)
    {
      // For example, isFile, isExe gives ISFILE=1 and ISEXE=1; repeated names collapse to one key.
      String type = ((String)flags.elementAt(u)).toUpperCase().trim();
      props.put(type, "1");
    }
    return props;
  }

  @Deprecated
  protected String computeFallBackExeDir()
  {
    String sharedDir = SharedObjects.getEnvironmentValue("SharedDir");
    // Builds the same form as EngineBinDir in init.
    return sharedDir + "os/" + EnvUtils.getOSName() + "/bin/";
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Fixed release descriptor; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 102746 $";
  }

}
