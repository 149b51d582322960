/*
 * Adapts a Runnable so it can be scheduled as a commonj Work item, with run delegating straight to
 * it.
 */
package calvonor;

import commonj.work.Work;

/**
 * Adapts a Runnable to the commonj Work interface.
 */
public class WorkManagerWrapper implements Work
{
      Runnable m_runnable;
      public WorkManagerWrapper(Runnable pRunnable)
      {
           m_runnable = pRunnable;
      }

      public boolean	isDaemon()
      {
           return false;
      }

      public void	release()
      {
          // nothing to do
      }

      public void run()
      {
           // A null runnable given to the constructor only fails here, when the work runs.
           m_runnable.run();
      }

     public static Object idcVersionInfo(Object pObj)
     {
          return "releaseInfo=dev,releaseRevision=$Rev: 93945 $";
     }
}
