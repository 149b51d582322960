/*
 * Stand-in of the host server core: the options the configuration pages save, as files in the
 * configuration directory (DATA/configuration/): *.cfg (key=value lines, in the given order) and
 * *.hda (binders, whose values and tables the server takes on when they are saved).
 */
package zendatra.configpage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

public class ConfigPageUtils
{
  public static String getConfigDir()
  {
    return DirectoryLocator.getAppDataDirectory() + "configuration/";
  }

  /** Writes the options as key=value lines: the keys of the order first, then the rest. */
  public static void saveConfigOptions(String file, Properties props, List order) throws ServiceException
  {
    Set<String> keys = new LinkedHashSet<>();
    if (order != null)
    {
      for (Object key : order)
      {
        keys.add(String.valueOf(key));
      }
    }
    keys.addAll(new java.util.TreeSet<>(props.stringPropertyNames()));
    new File(getConfigDir()).mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(getConfigDir() + file), StandardCharsets.UTF_8))
    {
      for (String key : keys)
      {
        if (props.getProperty(key) != null)
        {
          w.write(key + "=" + props.getProperty(key).replace("\n", "\\n") + "\n");
        }
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csConfigPageSaveError", null, file));
    }
  }

  /** Writes the binder, then applies it: its values to the environment, its result sets as shared tables. */
  public static void saveConfigOptions(String file, DataBinder binder, List order) throws ServiceException
  {
    new File(getConfigDir()).mkdirs();
    ResourceUtils.serializeDataBinder(getConfigDir(), file, binder, true, false);
    SharedObjects.getEnvironment().putAll(binder.getLocalData());
    for (Object name : binder.getResultSets().keySet())
    {
      zendatra.data.DataResultSet table = new zendatra.data.DataResultSet();
      table.copy(binder.getResultSet((String) name));
      SharedObjects.putTable((String) name, table);
    }
  }

  /** The options of the file; an error when it can't be read. */
  public static Properties loadConfigOptions(String file) throws ServiceException
  {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(getConfigDir() + file))
    {
      props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csConfigPageLoadError", null, file));
    }
    return props;
  }

  /** The options of every .cfg file of the configuration directory, merged. */
  public static Properties loadConfigurationOptions() throws ServiceException
  {
    Properties props = new Properties();
    String[] files = new File(getConfigDir()).list((d, n) -> n.endsWith(".cfg"));
    for (int i = 0; files != null && i < files.length; i++)
    {
      props.putAll(loadConfigOptions(files[i]));
    }
    return props;
  }

  /** The server's own value of the setting, apart from the pages' options. */
  public static String getBaseSetting(String key)
  {
    return SharedObjects.getEnvironmentValue(key);
  }
}
