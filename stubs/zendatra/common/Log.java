/*
 * Stand-in of the host server core: the server logs. Each named log is a file in its directory;
 * an entry is one line: the time, the level and the message as it reads.
 */
package zendatra.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Log implements IdcComparator
{
  protected static Map<String, String> m_logFiles = new HashMap<>();
  protected static String m_defaultLog;

  public static void setDefaultLogInfo(String dir, String file, String name, String header)
  {
    setLogInfo(name, dir, file, name, header);
    m_defaultLog = name;
  }

  public static void setLogInfo(String name, String dir, String file, String section, String header)
  {
    synchronized (m_logFiles)
    {
      m_logFiles.put(name, new File(dir, file).getPath());
    }
  }

  public static void info(String msg)
  {
    write(m_defaultLog, "Info", msg, null);
  }

  public static void warn(String msg)
  {
    write(m_defaultLog, "Warning", msg, null);
  }

  public static void error(String msg)
  {
    write(m_defaultLog, "Error", msg, null);
  }

  public static void errorEx(String msg, String logName)
  {
    write(logName, "Error", msg, null);
  }

  public static void errorEx2(String msg, String logName, Throwable t)
  {
    write(logName, "Error", msg, t);
  }

  static void write(String logName, String level, String msg, Throwable t)
  {
    String text = LocaleResources.localizeMessage(msg, null);
    if (t != null)
    {
      text = (text == null ? "" : text + " ") + LocaleResources.localizeMessage(ServiceException.getFullErrorMessage(t), null);
    }
    Report.write(level.toLowerCase(), "log", text, null);
    String path;
    synchronized (m_logFiles)
    {
      path = m_logFiles.get(logName == null ? m_defaultLog : logName);
      if (path == null)
      {
        return;
      }
      try (FileWriter w = new FileWriter(path, true))
      {
        w.write(LocaleUtils.formatODBC(new Date()) + " " + level + " " + text + "\n");
      }
      catch (IOException e)
      {
        Report.trace("system", "unable to write the log " + path, e);
      }
    }
  }

  public static void warnEx(String msg, String logName)
  {
    write(logName, "Warning", msg, null);
  }

  /** Orders log files (LogFileInfo) by their time, then by their log number. */
  public int compare(Object obj1, Object obj2)
  {
    LogFileInfo a = (LogFileInfo) obj1;
    LogFileInfo b = (LogFileInfo) obj2;
    int c = a.m_timeStamp.compareTo(b.m_timeStamp);
    return (c != 0) ? c : Integer.compare(a.m_logNum, b.m_logNum);
  }
}
