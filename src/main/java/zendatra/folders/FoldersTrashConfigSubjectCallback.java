/*
 * Reloads the EnableFoldersTrash setting from the FrameworkFolders component's environment
 * configuration file whenever the subject is refreshed, so trash can be switched on or off without
 * a restart. The refresh does nothing when the callback has no workspace. Otherwise it builds the
 * file path inside the component directory and reads one key from the file under a directory lock.
 */
package zendatra.folders;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.server.ComponentLoader;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.Properties;
import java.util.Vector;

/*
 * Change Folders trash enablement / disablement configuration on-the-fly
 */
public class FoldersTrashConfigSubjectCallback extends SubjectCallbackAdapter
{
  /**
   * Trace section name used when the refresh is skipped.
   */
  private static final String FOLDERS_TRACE = "frameworkfolders";

  public FoldersTrashConfigSubjectCallback()
  {
  }

  /*
   * Reloads EnableFoldersTrash from the component configuration file into
   * the shared environment.
   */
  @Override
  public void refresh(String subject) throws ServiceException
  {
    // Without a workspace the shared EnableFoldersTrash value is left as it was.
    if (m_workspace == null)
    {
      // there is no database
      Report.trace(FOLDERS_TRACE, "skipping because there is no database available.", null);
      return;
    }

    String componentDir = FileUtils.directorySlashes(ComponentLoader.getComponentDir("FrameworkFolders"));
    String configFileName = "frameworkfolders_environment.cfg";
    String configFileNamePath = componentDir + configFileName;

    SharedObjects.putEnvironmentValue("EnableFoldersTrash",
        readFrameworkFoldersConfig(componentDir, configFileNamePath, "EnableFoldersTrash"));
  }

  /**
   * Read the frameworkfolders_environment.cfg for the latest value of a key
   * @param dirPath the component directory
   * @param filePath the path to the configuration file
   * @param key the configuration key to read
   * @return the value of configuration key
   */
  public String readFrameworkFoldersConfig(String dirPath, String filePath, String key) throws ServiceException
  {
    // Takes the directory lock before reading and releases it afterwards, so the file is not read
    // while another locked writer is changing it. Returns null when the key is absent.
    FileUtils.checkOrCreateDirectoryPrepareForLocks(dirPath, 1, true);
    Properties props = new Properties();
    Vector vector = new IdcVector();
    Vector extra = new IdcVector();
    FileUtils.reserveDirectory(dirPath);
    try
    {
      SystemPropertiesEditor.readFile(props, vector, extra, filePath, null);
    }
    finally
    {
      FileUtils.releaseDirectory(dirPath);
    }
    return props.getProperty(key);
  }

  /**
   * Retrieve build version information when system is instructed to list all
   * components with version information.
   */
  public static Object idcVersionInfo(Object arg)
  {
      // Returns a fixed key=value list for the component version listing.
      return "releaseInfo=dev,releaseRevision=$Rev: 170223 $";
  }

}
