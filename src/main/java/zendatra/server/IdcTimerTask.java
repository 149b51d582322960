/*
 * Adapts a periodic timer job so that each tick either runs doTask on the timer thread or starts a
 * fresh IdcThread subclass that runs it once, then waits for it. The constructor reads the flag
 * bits: the interval becomes m_period, and tenant-sensitive tasks with no subject and single-node
 * tasks are registered with IdcTimerTaskUtils under their simple class name. The inner thread
 * shares the outer task's fields.
 */
package zendatra.server;

import zendatra.common.Report;
import zendatra.provider.Providers;

import java.util.TimerTask;

/**
 * The class implements a timer task.
 */
public abstract class IdcTimerTask extends TimerTask
{
  /** Tenant sensitive task */
  public static final int T_TENANT_SENSITIVE_TASK = 1;
  /** single node task */
  public static final int T_SINGLE_NODE_TASK = 2;
  /** all node task */
  public static final int T_ALL_NODE_TASK = 4;

  public static String m_internalThreadSuffix = "-Internal";

  protected long m_period = -1;
  protected SubjectData m_subject = null;
  protected long m_taskExecutionTime = -1;
  protected boolean m_taskExecutionSucceed = true;
  protected int m_taskFlags = 0;

  /**
   * Flags combine as bits, so flag 3 is both tenant-sensitive and single-node and registers twice,
   * first with true, then with false.
   */
  public IdcTimerTask(int flag, Long interval, SubjectData serverData)
  {
    super();
    m_taskFlags = flag;

    if (serverData != null)
    {
      m_subject = serverData;
    }
    if (interval != null)
    {
      m_period = interval.longValue();
    }
    else if ((m_taskFlags & T_ALL_NODE_TASK) == 0)
    {
      Report.error("system", "Failed to initialize timer task '" + this.getClass().getSimpleName() +
                   "' with invalide interval.", null);
      return;
    }
    if ((m_taskFlags & T_TENANT_SENSITIVE_TASK) == T_TENANT_SENSITIVE_TASK && m_subject == null)
    {
      IdcTimerTaskUtils.registerIdcTimerTasks(this.getClass().getSimpleName(), true);
    }
    if ((m_taskFlags & T_SINGLE_NODE_TASK) == T_SINGLE_NODE_TASK)
    {
      IdcTimerTaskUtils.registerIdcTimerTasks(this.getClass().getSimpleName(), false);
    }
  }

  /**
   * Sets the task execution time.
   * @param time date.
   */
  public void setTaskExecutionTime(long time)
  {
    m_taskExecutionTime = time;
  }

  public void markTaskFailed()
  {
    m_taskExecutionSucceed = false;
  }

  /**
   * Thread implementation of the timer task.
   */
  public class IdcTimerTaskThread extends IdcThread
  {
    public String m_parentThread;
    public IdcTimerTaskThread(String parentThread)
    {
      super(parentThread + m_internalThreadSuffix);
      m_parentThread = parentThread;
    }

    // Runs the task once per timer tick
    @Override
    public int doAction()
    {
      // Reset on every tick so that a markTaskFailed call from an earlier tick does not carry
      // over.
      m_taskExecutionSucceed = true;
      doTask();
      // Returning EXIT makes the inherited loop run doTask exactly once per thread.
      return EXIT;
    }

    @Override
    public void postAction()
    {
      if (m_subject != null)
      {
      }
    }
  }

  /**
   * Runs the timer task.
   */
  @Override
  public void run()
  {
    try
    {
      // All-node tasks run directly on the timer thread; the others get a thread named after the
      // class plus the suffix, for example "FooTask-Internal", and the timer thread blocks in join
      // until it ends.
      if ((m_taskFlags & T_ALL_NODE_TASK) == T_ALL_NODE_TASK)
      {
        doTask();
      }
      else
      {
        IdcTimerTaskThread idcThread = new IdcTimerTaskThread(this.getClass().getSimpleName());
        idcThread.start();

        try
        {
          idcThread.join();
        }
        catch (InterruptedException e)
        {
          // The interrupt is logged and not rethrown, so the internal thread may still be running
          // when this method returns.
          Report.error("system", "Interrupted while waiting for thread to join.", e);
        }
      }
    }
    catch (Throwable t)
    {
      Report.trace(null, "IdcTimerTask run()", t);
    }

    // Reached on both paths; the internal thread releases its own connections when its run ends.
    Providers.releaseConnections();
  }

  public abstract void doTask();

  public static Object idcVersionInfo(Object src)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172821 $";
  }
}
