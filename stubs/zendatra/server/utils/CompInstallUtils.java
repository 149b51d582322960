/* Stand-in of the host server core: running services on behalf of a component. */
package zendatra.server.utils;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.ServiceManager;

public class CompInstallUtils
{
  /** Runs the service as the system user, with admin rights. */
  public static void executeService(Workspace ws, String name, DataBinder binder)
    throws ServiceException
  {
    try
    {
      ServiceManager.executeService(ws, name, binder, zendatra.shared.SecurityUtils.createDefaultAdminUserData());
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "!csServiceDataException," + name);
    }
  }

  public static String computeAbsoluteComponentLocation(String name)
  {
    return ComponentLocationUtils.m_locations.get(name);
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

  public static boolean hasDocMetaDef(String name)
  {
    return zendatra.shared.MetaFieldUtils.hasDocMetaDef(name);
  }

  /** Whether the server has the document type. */
  public static boolean hasDocType(String docType) throws DataException
  {
    zendatra.data.ResultSet rset = zendatra.host.Host.getWorkspace().createResultSetSQL("SELECT dDocType FROM DocTypes");
    for (boolean more = rset.first(); more; more = rset.next())
    {
      if (docType.equalsIgnoreCase(rset.getStringValue(0)))
      {
        return true;
      }
    }
    return false;
  }

  /** Sets an option list (its values one a line), kept as a shared table of one column. */
  public static void setOptionList(Workspace ws, String name, String values)
  {
    zendatra.data.DataResultSet table = new zendatra.data.DataResultSet(new String[] {"dOption"});
    for (String value : values.split("\n"))
    {
      if (!value.isEmpty())
      {
        java.util.Vector<String> row = new java.util.Vector<>();
        row.add(value);
        table.addRow(row);
      }
    }
    zendatra.shared.SharedObjects.putTable(name, table);
  }

  /** The installation ID of the component: its name. */
  public static String getInstallID(String component)
  {
    return component;
  }

  /** The directory of the component's installation settings: data/components/NAME/, made as the install makes it. */
  public static String getInstallConfPath(String installID, String component)
  {
    String dir = zendatra.server.DirectoryLocator.getAppDataDirectory() + "components/" + component.toLowerCase() + "/";
    new java.io.File(dir).mkdirs();
    return dir;
  }

  /** The keys of the settings, sorted, the order they are written in. */
  public static java.util.Vector buildVector(java.util.Properties props)
  {
    return new java.util.Vector(new java.util.TreeSet(props.stringPropertyNames()));
  }

  /** Deletes the workflow through the server's DELETE_WORKFLOW service. */
  public static void deleteWorkflow(zendatra.data.Workspace ws, String name) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dWfName", name);
    executeService(ws, "DELETE_WORKFLOW", binder);
  }
}
