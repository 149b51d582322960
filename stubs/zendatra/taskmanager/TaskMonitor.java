/*
 * Stand-in of the host server core: runs queued tasks, each in a thread of its own. When a task
 * ends its output is set and waiters on the TaskInfo are notified.
 */
package zendatra.taskmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import zendatra.common.Report;

public class TaskMonitor
{
  protected static Map<String, Process> m_running = new ConcurrentHashMap<>();

  public static void addToQueue(TaskInfo task)
  {
    Thread t = new Thread(() -> run(task), "Task[" + task.m_id + "]");
    t.setDaemon(true);
    t.start();
  }

  static void run(TaskInfo task)
  {
    String output = "";
    TaskInfo.STATUS status = TaskInfo.STATUS.FAILURE;
    int exitValue = -1;
    try
    {
      List<String> cmd = new ArrayList<>();
      for (Object o : task.m_cmdLine)
      {
        cmd.add(String.valueOf(o));
      }
      if (!cmd.isEmpty() && new File(cmd.get(0)).isFile())
      {
        // a program named relative to the server's directory, not to the task's working directory
        cmd.set(0, new File(cmd.get(0)).getAbsolutePath());
      }
      ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
      // the stand-ins of outside programs (stubs/bin) run on the server's class path and Java
      pb.environment().put("CLASSPATH", zendatra.refinery.convert.ConverterLaunch.classPath());
      pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
      if (task.m_workingDir != null)
      {
        pb.directory(new File(task.m_workingDir));
      }
      if (task.m_environment != null)
      {
        for (String entry : task.m_environment)
        {
          int eq = (entry == null) ? -1 : entry.indexOf('=');
          if (eq > 0)
          {
            pb.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
          }
        }
      }
      Process p = pb.start();
      m_running.put(task.m_id, p);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      Thread reader = new Thread(() -> {
        try
        {
          p.getInputStream().transferTo(out);
        }
        catch (java.io.IOException ignore)
        {
        }
      });
      reader.start();
      if (!p.waitFor(task.m_timeout, TimeUnit.MILLISECONDS))
      {
        p.destroyForcibly();
        status = TaskInfo.STATUS.TIMEOUT;
      }
      else
      {
        exitValue = p.exitValue();
        status = (exitValue == 0) ? TaskInfo.STATUS.SUCCESS : TaskInfo.STATUS.FAILURE;
      }
      reader.join();
      output = out.toString();
    }
    catch (Exception e)
    {
      Report.trace(task.m_traceSubject, "task " + task.m_id + " failed", e);
    }
    finally
    {
      m_running.remove(task.m_id);
    }
    synchronized (task)
    {
      task.m_output = output;
      task.m_status = status;
      task.m_exitValue = exitValue;
      task.m_isFinished = true;
      task.notifyAll();
    }
  }

  /** Ends the running tasks whose id starts with the name. */
  public static void stop(String name)
  {
    for (Map.Entry<String, Process> e : m_running.entrySet())
    {
      if (e.getKey().startsWith(name))
      {
        e.getValue().destroyForcibly();
      }
    }
  }
}
