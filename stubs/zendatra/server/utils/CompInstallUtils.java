/* Stand-in of the host server core: running services on behalf of a component. */
package zendatra.server.utils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.ServiceManager;
import zendatra.shared.UserData;

public class CompInstallUtils
{
  /** Runs the service as the system user, with admin rights. */
  public static void executeService(Workspace ws, String name, DataBinder binder)
    throws ServiceException
  {
    UserData sysadmin = new UserData("sysadmin");
    sysadmin.addAttribute("role", "admin", 15);
    try
    {
      ServiceManager.executeService(ws, name, binder, sysadmin);
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "!csServiceDataException," + name);
    }
  }

  public static String computeAbsoluteComponentLocation(String name)
  {
    return ComponentLocationUtils.computeAbsoluteComponentLocation(name);
  }

  static java.io.File configFile()
  {
    return new java.io.File(zendatra.shared.SharedObjects.getEnvironmentValue("IntradocDir"), "config/config.cfg");
  }

  static java.util.Properties readConfig() throws ServiceException
  {
    java.util.Properties props = new java.util.Properties();
    if (configFile().isFile())
    {
      try (java.io.InputStream in = new java.io.FileInputStream(configFile()))
      {
        props.load(in);
      }
      catch (java.io.IOException e)
      {
        throw new ServiceException(e, "!csUnableToReadFile," + configFile());
      }
    }
    return props;
  }

  static void writeConfig(java.util.Properties props) throws ServiceException
  {
    configFile().getParentFile().mkdirs();
    try (java.io.OutputStream out = new java.io.FileOutputStream(configFile()))
    {
      props.store(out, null);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csUnableToWriteFile," + configFile());
    }
  }

  /** Writes the settings into the server's config.cfg. */
  public static void setConfigProperty(java.util.Properties values, String component) throws ServiceException
  {
    java.util.Properties props = readConfig();
    props.putAll(values);
    writeConfig(props);
  }

  /** Removes the settings from the server's config.cfg. */
  public static void removeConfigProperties(String[] keys) throws ServiceException
  {
    java.util.Properties props = readConfig();
    for (String key : keys)
    {
      props.remove(key);
    }
    writeConfig(props);
  }
}
