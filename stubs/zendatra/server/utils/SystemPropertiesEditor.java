/*
 * Stand-in of the host server core: edits the server's settings file, <IntradocDir>/config/config.cfg
 * (key=value lines).
 */
package zendatra.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import zendatra.common.ServiceException;
import zendatra.server.DirectoryLocator;

public class SystemPropertiesEditor
{
  protected Properties m_config = new Properties();
  protected String m_path = DirectoryLocator.getIntradocDir() + "config/config.cfg";

  public SystemPropertiesEditor()
  {
  }

  /** An editor of the key=value file at the path. */
  public SystemPropertiesEditor(String path)
  {
    m_path = path;
  }

  /** The server's own settings file (bin/zendatra.cfg), which saveIdc writes. */
  protected String m_idcPath = zendatra.common.SystemUtils.getCfgFilePath();

  /** The server's own settings file and the config.cfg the editor saves. */
  public void setFilepaths(String idcFile, String cfgFile)
  {
    m_idcPath = idcFile;
    m_path = cfgFile;
  }

  public String getIdcFile()
  {
    return m_idcPath;
  }

  public String getCfgFile()
  {
    return m_path;
  }

  /** Writes the server's own settings as loaded to its settings file's path. */
  public void saveIdc() throws ServiceException
  {
    new File(m_idcPath).getAbsoluteFile().getParentFile().mkdirs();
    try
    {
      writeFile(m_idc, new Vector(), null, new FileOutputStream(m_idcPath), null);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToWriteFile," + m_idcPath);
    }
  }

  public void initConfig() throws ServiceException
  {
    loadProperties();
  }

  protected Properties m_idc = new Properties();

  /** Reads the server's own settings file (bin/zendatra.cfg). */
  public void initIdc() throws ServiceException
  {
    readFile(m_idc, new Vector(), null, zendatra.common.SystemUtils.getCfgFilePath(), null);
  }

  public Properties getIdc()
  {
    return m_idc;
  }

  public void removePropertyValues(String section, String[] keys)
  {
    for (String key : keys)
    {
      m_config.remove(key);
    }
  }

  public void mergePropertyValuesEx(String section, Properties values, boolean isOverwrite)
  {
    for (String key : values.stringPropertyNames())
    {
      if (isOverwrite || !m_config.containsKey(key))
      {
        m_config.put(key, values.getProperty(key));
      }
    }
  }

  /** The file's value of the key, or null. */
  public String searchForValue(String key)
  {
    return m_config.getProperty(key);
  }

  /**
   * Reads the key=value file (the server's copy of a component's file, FileUtilsCfgBuilder) into
   * props; its entries go, as key=value lines in file order, to extra, or, without extra, their keys to keys.
   */
  public static void readFile(Properties props, Vector keys, Vector extra, String path, String encoding)
    throws ServiceException
  {
    File file = zendatra.common.FileUtilsCfgBuilder.getCfgFile(path, null);
    Properties read = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      read.load(in);
      for (String line : java.nio.file.Files.readAllLines(file.toPath()))
      {
        Properties entry = new Properties();
        entry.load(new java.io.StringReader(line));
        for (String key : entry.stringPropertyNames())
        {
          if (extra != null)
          {
            extra.add(key + "=" + read.getProperty(key));
          }
          else
          {
            keys.add(key);
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToReadFile," + path);
    }
    props.putAll(read);
  }

  /** Reads config.cfg, and the server's own settings file when there is one. */
  public void loadProperties() throws ServiceException
  {
    if (new File(m_path).isFile())
    {
      readFile(m_config, new Vector(), new Vector(), m_path, null);
    }
    if (new File(m_idcPath).isFile())
    {
      readFile(m_idc, new Vector(), null, m_idcPath, null);
    }
  }

  public Properties getConfig()
  {
    return m_config;
  }

  /** The settings file keeps every key it is given a value for; nothing to register here. */
  public void addKeys(String section, String keys)
  {
  }

  public void mergePropertyValues(String section, Properties values)
  {
    m_config.putAll(values);
  }

  public void saveConfig() throws ServiceException
  {
    new File(m_path).getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(m_path))
    {
      m_config.store(out, null);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToWriteFile," + m_path);
    }
  }

  public void closeAllStreams()
  {
  }

  /** Writes the properties, the keys in order (then any other), then the extra lines, to the stream, which it closes. */
  public static void writeFile(Properties props, java.util.List keys, java.util.List extra, java.io.OutputStream out, String encoding)
    throws ServiceException
  {
    try (java.io.Writer w = new java.io.OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8))
    {
      java.util.Set<Object> written = new java.util.HashSet<>();
      for (Object line : (extra == null) ? java.util.List.of() : extra)
      {
        written.add(line.toString().split("=", 2)[0]);
      }
      java.util.List<Object> order = new java.util.ArrayList<Object>(keys);
      order.addAll(new java.util.TreeSet<Object>(props.keySet()));
      for (Object key : order)
      {
        if (props.containsKey(key) && written.add(key))
        {
          w.write(key + "=" + props.get(key) + "\n");
        }
      }
      for (Object line : (extra == null) ? java.util.List.of() : extra)
      {
        w.write(line + "\n");
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToWriteFile");
    }
  }
}
