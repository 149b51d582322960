/* Stand-in of the host server core: a command the task monitor runs, with its limits and its output. */
package zendatra.taskmanager;

import java.util.List;

public class TaskInfo
{
  public String m_id;
  public List m_cmdLine;
  public String[] m_env;
  public String m_workingDir;
  public String m_traceSubject;
  /** Seconds without output before the task is ended (not enforced here). */
  public int m_idleTimeout;
  /** Milliseconds the task may run. */
  public long m_timeout = 600000;
  /** The task's standard output and error, once it has ended. */
  public String m_output;
  public boolean m_isFinished;
  /** The environment of the task's process (NAME=value entries), else the server's own. */
  public String[] m_environment;
  public int m_exitValue;
  public STATUS m_status;

  /** How a task ended. */
  public enum STATUS
  {
    SUCCESS, FAILURE, TIMEOUT
  }

  public TaskInfo(String id, List cmdLine, String[] env)
  {
    m_id = id;
    m_cmdLine = cmdLine;
    m_env = env;
  }
}
