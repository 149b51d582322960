/*
 * Stand-in of the host server core: launches a command-line converter and waits for it. The
 * command is the executable and its parameters (split on blanks, quotes keep a part whole); the
 * time allowed is the step's min plus factor milliseconds a kilobyte of the input, at most max.
 * Standard output and error are kept as text. A monitored file that stops changing for the given
 * number of cycles ends the process.
 */
package zendatra.refinery.convert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.util.IdcMessage;

public class ConverterLaunch
{
  protected ExecutionContext m_cxt;
  protected String m_jobId;
  protected String m_exePath;
  protected String m_params;
  protected String[] m_env;
  protected String m_workingDir;
  protected long m_timeout = 600000;
  protected String m_defaultMsg;
  protected String m_msgFile;
  protected boolean m_useCompanion;
  protected String m_fileToMonitor;
  protected int m_monitorCycles;
  protected boolean m_timedOut;
  protected int m_exitValue = -1;
  protected String m_stdOut = "";
  protected String m_stdErr = "";

  public ConverterLaunch(ExecutionContext cxt)
  {
    m_cxt = cxt;
    m_jobId = (cxt == null) ? null : (String) cxt.getCachedObject("jobId");
  }

  /** The cached string under the key, else the default; traced. */
  public static String loadAndReportVarFromContext(ExecutionContext cxt, String key, String dflt)
  {
    Object value = (cxt == null) ? null : cxt.getCachedObject(key);
    String str = (value instanceof String) ? (String) value : dflt;
    Report.trace("system", key + "=" + str, null);
    return str;
  }

  /** A UNC path (//host/share) in the form the OS takes; other paths are left as they are. */
  public static String fixUncPath(String path)
  {
    if (path != null && File.separatorChar == '\\' && path.startsWith("//"))
    {
      return path.replace('/', '\\');
    }
    return path;
  }

  /** A launch of the engine the helper describes. */
  public ConverterLaunch(ExecutionContext cxt, ExsimpleHelper helper)
  {
    this(cxt);
    m_exePath = helper.m_exePath;
    m_helperParams = helper.m_exeParams;
  }

  protected String m_helperParams;

  /** The engine's parameters, after those of the helper's command. */
  public void setParameterInfo(String params)
  {
    m_params = (m_helperParams == null) ? params : m_helperParams + " " + params;
  }

  public void setExeInfo(String exePath)
  {
    m_exePath = exePath;
  }

  public void setExeInfo(String exePath, String params)
  {
    m_params = params;
    setExeInfo(exePath);
  }

  public void setEnvironment(String[] env, String workingDir)
  {
    m_env = env;
    m_workingDir = workingDir;
  }

  public void setTimeOuts(long timeout)
  {
    m_timeout = timeout;
  }

  /** min plus factor ms a kilobyte of the input file, at most max (when max is set). */
  public void setTimeOuts(long min, long max, long factor, String inFile)
  {
    long kb = (inFile == null) ? 0 : new File(inFile).length() / 1024;
    long timeout = min + factor * kb;
    m_timeout = (max > 0) ? Math.min(timeout, max) : timeout;
  }

  public void setDefaultMsg(String msg, String msgFile)
  {
    m_defaultMsg = msg;
    m_msgFile = msgFile;
  }

  public void setDefaultMsg(IdcMessage msg, String msgFile)
  {
    setDefaultMsg(LocaleUtils.encodeMessage(msg), msgFile);
  }

  public void setUseCompanion(boolean useCompanion)
  {
    m_useCompanion = useCompanion;
  }

  public void setFileToMonitor(String file, int cycles)
  {
    m_fileToMonitor = file;
    m_monitorCycles = cycles;
  }

  static List<String> split(String params)
  {
    List<String> list = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (char c : (params == null ? "" : params).toCharArray())
    {
      if (c == '"')
      {
        quoted = !quoted;
        any = true;
      }
      else if (Character.isWhitespace(c) && !quoted)
      {
        if (any)
        {
          list.add(cur.toString());
        }
        cur.setLength(0);
        any = false;
      }
      else
      {
        cur.append(c);
        any = true;
      }
    }
    if (any)
    {
      list.add(cur.toString());
    }
    return list;
  }

  /**
   * Runs the command and waits for it. Returns true when a monitored file stopped changing and the
   * process was ended for it. A process that can't start is an error.
   */
  public boolean execute() throws ServiceException
  {
    List<String> cmd = new ArrayList<>();
    // a program named relative to the server's directory, not to the launch's working directory
    cmd.add(new File(m_exePath).isFile() ? new File(m_exePath).getAbsolutePath() : m_exePath);
    cmd.addAll(split(m_params));
    Report.trace("system", "launching " + cmd + " timeout " + m_timeout + "ms", null);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    // the stand-ins of outside programs (stubs/bin) run on the server's class path and Java
    pb.environment().put("CLASSPATH", classPath());
    pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
    if (m_workingDir != null)
    {
      pb.directory(new File(m_workingDir));
    }
    for (int i = 0; m_env != null && i < m_env.length; i++)
    {
      int eq = m_env[i].indexOf('=');
      if (eq > 0)
      {
        pb.environment().put(m_env[i].substring(0, eq), m_env[i].substring(eq + 1));
      }
    }
    Process p;
    try
    {
      p = pb.start();
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csConverterLaunchError", m_defaultMsg, m_exePath));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    Thread t1 = pump(p.getInputStream(), out);
    Thread t2 = pump(p.getErrorStream(), err);
    boolean monitorDied = false;
    try
    {
      long end = System.currentTimeMillis() + m_timeout;
      long lastChange = -1;
      int stillCycles = 0;
      while (!p.waitFor(500, TimeUnit.MILLISECONDS))
      {
        if (System.currentTimeMillis() > end)
        {
          m_timedOut = true;
          break;
        }
        if (m_fileToMonitor != null)
        {
          long modified = new File(m_fileToMonitor).lastModified();
          stillCycles = (modified == lastChange) ? stillCycles + 1 : 0;
          lastChange = modified;
          if (stillCycles > m_monitorCycles * 20)
          {
            monitorDied = true;
            break;
          }
        }
      }
      if (p.isAlive())
      {
        p.destroyForcibly().waitFor();
      }
      t1.join();
      t2.join();
    }
    catch (InterruptedException e)
    {
      p.destroyForcibly();
    }
    m_exitValue = p.isAlive() ? -1 : p.exitValue();
    m_stdOut = out.toString();
    m_stdErr = err.toString();
    return monitorDied;
  }

  /** The server's class path, its entries absolute: a launch may work in another directory. */
  public static String classPath()
  {
    java.util.StringJoiner path = new java.util.StringJoiner(File.pathSeparator);
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      path.add(new File(entry).getAbsolutePath());
    }
    return path.toString();
  }

  static Thread pump(InputStream in, ByteArrayOutputStream out)
  {
    Thread t = new Thread(() -> {
      try
      {
        in.transferTo(out);
      }
      catch (IOException ignore)
      {
      }
    });
    t.setDaemon(true);
    t.start();
    return t;
  }

  public boolean didProcessTimeOut()
  {
    return m_timedOut;
  }

  public int getExitValue()
  {
    return m_exitValue;
  }

  public String getStdInText()
  {
    return m_stdOut;
  }

  public String getStdErrText()
  {
    return m_stdErr;
  }
}
