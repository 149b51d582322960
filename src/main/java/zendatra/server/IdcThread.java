/*
 * Runs a subclass action in a loop on its own thread until the action or the exception handler
 * returns EXIT, or prepareInstance refuses another round, then releases provider connections held
 * by this thread.
 */
package zendatra.server;

import zendatra.common.Report;
import zendatra.data.DataResultSet;
import zendatra.provider.Providers;

/**
 * Represents a thread.
 */
public abstract class IdcThread extends Thread
{

  public static final int CONTINUE = 1;
  public static final int EXIT     = 2;

  private static String m_lockObject = "lock";
  protected String m_currentServiceInstanceId = null;
  protected String m_currentSchemaName = null;
  protected DataResultSet m_changedServiceInstances = null;
  protected Long m_executionTime = null;

  public IdcThread()
  {
    super();
  }

  public IdcThread(String name)
  {
    super(name);
  }

  public abstract int doAction();

  public void postAction()
  {
  }

  public int handleException()
  {
    return EXIT;
  }

  @Override
  public void run()
  {
    // Set once per run, before the first round.
    m_executionTime = System.currentTimeMillis();
    int returnVal = CONTINUE;
    // prepareInstance is checked before every round, including the first; its default of true
    // means only EXIT ends the loop.
    while (returnVal == CONTINUE && prepareInstance() == true)
    {
      try
      {
        returnVal = doAction();
        // Runs only when doAction returned without throwing.
        postAction();
      }
      catch (Throwable t)
      {
        Report.trace(null, "IdcThread run()", t);
        // Any Throwable, errors included, is traced; the default EXIT stops the loop after the
        // first failure.
        returnVal = handleException();
      }
    }

    // Ensures that all connections are released
    Providers.releaseConnections();
  }

  public boolean prepareInstance()
  {
    return true;
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172821 $";
  }
}
