/* Stand-in of the host server core: tracing and error reporting of the running server. */
package zendatra.common;

public class SystemUtils
{
  public static void trace(String section, String msg)
  {
    Report.trace(section, msg, null);
  }

  public static void traceDumpException(String section, String msg, Throwable t)
  {
    Report.trace(section, msg, t);
  }

  public static void err(Throwable t, String msg)
  {
    Report.error(null, msg, t);
  }

  public static void error(Throwable t, String msg)
  {
    Report.error(null, msg, t);
  }

  public static void warn(Throwable t, String msg)
  {
    Report.warning(null, msg, t);
  }

  public static boolean isActiveTrace(String section)
  {
    return Report.m_verbose;
  }

  public static boolean m_verbose = Report.m_verbose;
  /** Set when the server stops. */
  public static volatile boolean m_isServerStopped = false;

  /** Traces every section. */
  public static void addAsActiveTrace(String section)
  {
    Report.m_verbose = true;
    m_verbose = true;
  }

  public static void dumpException(String section, Throwable t)
  {
    Report.trace(section, null, t);
  }

  public static void reportDeprecatedUsage(String msg)
  {
    Report.deprecatedUsage(msg);
  }

  /** The server's own settings file (bin/zendatra.cfg). */
  public static String getCfgFilePath()
  {
    return getBinDir() + "zendatra.cfg";
  }

  protected static String m_binDir;

  public static String getBinDir()
  {
    return (m_binDir != null) ? m_binDir : zendatra.shared.SharedObjects.getEnvironmentValue("IntradocDir") + "bin/";
  }

  /** The bin directory, as the server's settings file's folder names it. */
  public static void setBinDir(String dir)
  {
    m_binDir = FileUtils.directorySlashes(dir);
  }

  public static int getThreadCount()
  {
    return zendatra.shared.SharedObjects.getEnvironmentInt("MaxConversionThreads", 5);
  }

  /** Whether the dotted version v1 is older than v2. */
  public static boolean isOlderVersion(String v1, String v2)
  {
    String[] a = v1.split("\\.");
    String[] b = v2.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      long x = (i < a.length) ? NumberUtils.parseLong(a[i].replaceAll("\\D", ""), 0) : 0;
      long y = (i < b.length) ? NumberUtils.parseLong(b[i].replaceAll("\\D", ""), 0) : 0;
      if (x != y)
      {
        return x < y;
      }
    }
    return false;
  }

  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ignore)
    {
    }
  }

  /** Waits on the object until notified or the time is up. */
  public static void wait(Object obj, long millis)
  {
    synchronized (obj)
    {
      try
      {
        obj.wait(millis);
      }
      catch (InterruptedException ignore)
      {
      }
    }
  }

  static final java.util.List<Object> m_stopObjects = new java.util.ArrayList<>();

  /** The object is notified (a thread also interrupted) when the server stops. */
  public static void registerSynchronizationObjectToNotifyOnStop(Object obj)
  {
    synchronized (m_stopObjects)
    {
      m_stopObjects.add(obj);
    }
  }

  /**
   * Stops the running server's threads: sets the stopped flag, wakes each registered object and
   * waits for the registered threads to end, then clears the flag for the next start.
   */
  public static void stopServer()
  {
    synchronized (m_stopObjects)
    {
      if (m_stopObjects.isEmpty())
      {
        return;
      }
      m_isServerStopped = true;
      for (Object obj : m_stopObjects)
      {
        synchronized (obj)
        {
          obj.notifyAll();
        }
        if (obj instanceof Thread)
        {
          ((Thread) obj).interrupt();
        }
      }
      // a thread waiting on a registered object checks the flag once it wakes
      sleep(50);
      for (Object obj : m_stopObjects)
      {
        try
        {
          if (obj instanceof Thread)
          {
            ((Thread) obj).join(2000);
          }
        }
        catch (InterruptedException ignore)
        {
        }
      }
      m_stopObjects.clear();
      m_isServerStopped = false;
    }
  }

  public static void info(String msg)
  {
    Report.trace("system", msg, null);
  }

  /** The numbers of a version, "7.1.3" as {7, 1, 3}; a part that is no number counts 0. */
  public static int[] parseVersion(String version)
  {
    String[] parts = version.split("[.\\s]+");
    int[] nums = new int[Math.max(parts.length, 2)];
    for (int i = 0; i < parts.length; i++)
    {
      nums[i] = NumberUtils.parseInteger(parts[i].replaceAll("[^0-9].*", ""), 0);
    }
    return nums;
  }

  public static void reportError(int type, String msg)
  {
    Report.error(null, LocaleResources.localizeMessage(msg, null), null);
  }

  public static void setExceptionCause(Throwable t, Throwable cause)
  {
    if (t.getCause() == null)
    {
      t.initCause(cause);
    }
  }

  /** Whether this is a development build of the server (-Didc.developmentBuild=true). */
  public static boolean isDevelopmentBuild()
  {
    return Boolean.getBoolean("idc.developmentBuild");
  }

  /** Logs an error of an application (its name given) with the exception that caused it. */
  public static void errorEx(Throwable t, String msg, String app)
  {
    Report.error(app, msg, t);
  }

  public static void warning(Throwable t, String msg)
  {
    Report.warning(null, msg, t);
  }

  public static void warningEx(Throwable t, String msg, String app)
  {
    Report.warning(app, msg, t);
  }

  public static void infoEx(String msg, String app)
  {
    Report.trace(app, msg, null);
  }

  /** The server's version (VersionInfo), e.g. 11.1.1.9.0. */
  public static String getProductVersionInfo()
  {
    return VersionInfo.getProductVersionInfo();
  }

  /** The release of the server version: its first three numbers. */
  public static String getProductVersion()
  {
    String[] parts = getProductVersionInfo().split("\\.");
    return String.join(".", java.util.Arrays.copyOf(parts, Math.min(3, parts.length)));
  }

  /** The product's copyright notice (setting ProductCopyright). */
  public static String getProductCopyright()
  {
    return zendatra.shared.SharedObjects.getEnvironmentValue("ProductCopyright");
  }

  /** The product's third-party notice (setting ProductThirdParty). */
  public static String getProductThirdParty()
  {
    return zendatra.shared.SharedObjects.getEnvironmentValue("ProductThirdParty");
  }

  public static void err(String msg)
  {
    Report.error(null, msg, null);
  }

  /** Compares dotted versions number by number: negative, zero or positive as v1 is lower, equal or higher. */
  public static int compareVersions(String v1, String v2)
  {
    String[] a = v1.split("[^0-9]+");
    String[] b = v2.split("[^0-9]+");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      long x = (i < a.length && !a[i].isEmpty()) ? Long.parseLong(a[i]) : 0;
      long y = (i < b.length && !b[i].isEmpty()) ? Long.parseLong(b[i]) : 0;
      if (x != y)
      {
        return (x < y) ? -1 : 1;
      }
    }
    return 0;
  }

  /** Whether the server runs as a development environment (never here). */
  public static boolean m_isDevelopmentEnvironment;
}
