/*
 * Base class for workers driven by RmaWorkManager. run wraps the subclass's doWork and logs any
 * failure; on every exit it clears the thread handle and calls taskComplete. timeout marks the
 * worker once, calls the subclass hook timedout, and then has the manager park the worker among
 * timed-out threads. isWorking is what handleWork asks of a timed-out worker before it starts
 * another worker under the same name.
 */
package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;

/**
 * Base class for worker threads.
 * <br /><br /> This is an abstract class that must be extended by the worker 
 * class that implements the doWork(), isWorking(), and timedout() methods.
 */
public abstract class RmaWorkThread implements Runnable
{
	/** Timeout indicator for this worker thread. */
	protected boolean m_timedout = false;

	/** Maintain a handle to this worker threads background thread */
	protected Thread m_threadHandle = null;
	
	/**
	 * The method that must be implemented to return the name/id of the Runnable
	 * implementing class.
	 * @return
	 */	
	public abstract String getThreadName();

	/**
	 * Method to implement the function of the worker thread.
	 */
	public abstract void doWork();
	
	/**
	 * Called by RmaWorkManager.handleWork on a timed-out worker with the same name; returning true
	 * blocks new work under that name.
	 */
	public abstract boolean isWorking();

	/**
	 * Hook called at most once, from timeout, before the manager is told.
	 */
	public abstract void timedout();

	
	/**
	 * Set this thread's handle.
	 * @param handle
	 */
	public void setThreadHandle(Thread handle)
	{
		m_threadHandle = handle;
		
		return;
	}
	
	/**
	 * Return this worker thread's background thread handle.
	 * @return 
	 */
	public Thread getThreadHandle()
	{
		return m_threadHandle;
	}

	/**
	 * Change the protected timeout member and inform the manager this work 
	 * thread has timedout.
	 */
	public void timeout()
	{
		// The flag turns repeated calls into no-ops, so the hook and the manager report happen
		// once per instance.
		if (! m_timedout) {
			m_timedout = true;
			
			// service override function
			this.timedout();
			
			// inform thread manager we have timed out.
			RmaWorkManager.taskTimedOut(this);
		}
		
		return;
	}

	/**
	 * Start this worker thread - exposed as a convenience.
	 */
	public void start()
	{
		// set up our background thread to actually do the work
		Thread thread = new Thread(this, this.getThreadName());
		// Unlike handleWork, this path does not record the worker as current, so taskComplete on
		// exit only removes a timed-out entry with this name.
		thread.setPriority(Thread.MIN_PRIORITY);
		this.setThreadHandle(thread);
		thread.setDaemon(true);
		thread.start();
		
		return;
	}

	/**
	 * Override of run() to call doWork().  This method adds a try/catch around 
	 * the usual call to Runnable.run().  The errors and exception are 
	 * delivered to the logs.  On completion - normal or otherwise - this 
	 * method will inform the RmaWorkManager that the worker thread is 
	 * complete.
	 */
	public void run()
	{
		try {
			doWork();
		}
		catch (Exception e) {
			// Ordinary exceptions are logged under the message key alone.
			SystemUtils.err(e, "!csRmaWorkThreadError");
		}
		catch (Throwable t) {
			// Errors and other non-Exception throwables carry their full error text into the
			// message. That message is logged, then localized for the trace.
			String msg = LocaleUtils.encodeMessage( "csRmaWorkThreadError", ServiceException.getFullErrorMessage(t));
			SystemUtils.err(t, msg );
			msg = LocaleResources.localizeMessage(msg,(ExecutionContext)null);
			Report.trace(null,msg, null);
		}
		finally {
			// This runs on every exit path, so the current slot and any timed-out entry for this
			// name are cleared even when doWork throws.
			this.setThreadHandle(null);
			RmaWorkManager.taskComplete(this);
		}

		return;
	}

	public static Object idcVersionInfo(Object localData) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
