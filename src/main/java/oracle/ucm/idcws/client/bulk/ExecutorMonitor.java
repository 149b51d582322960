/*
 * Periodically logs thread pool statistics from a separate thread until told to stop. The owning
 * code runs this Runnable on its own thread, and it logs pool size and active, completed and seen
 * task counts every m_sleepSeconds seconds. The owner calls shutdown once its work is finished.
 * The loop reads the flag only between sleeps, so it can end up to one interval after shutdown is
 * called.
 */
package oracle.ucm.idcws.client.bulk;

import java.util.concurrent.ThreadPoolExecutor;

import oracle.ucm.idcws.client.utils.LogUtils;

/**
 * The Executor Monitor is a separate thread we are going to spin up to show
 * the progress of the Uploads. Every so often we will log the state of the
 * executor that is doing the work.
 *
 */
public class ExecutorMonitor implements Runnable
{
	// assigned at construction
	private ThreadPoolExecutor m_executor;
	/**
	 * Interval between reports in seconds; multiplied by 1000 for Thread.sleep, so 5 gives 5000
	 * ms.
	 */
	private int m_sleepSeconds;
	/**
	 * Set only by shutdown; run reads it once per cycle.
	 */
	private volatile boolean m_shutdown=false;
	private LogUtils m_logger;

	public ExecutorMonitor( ThreadPoolExecutor executor, int sleepSeconds, LogUtils ridcLogger )
	{
		m_executor = executor;
		m_sleepSeconds = sleepSeconds;
		m_logger = ridcLogger;
	}

	/**
	 * clear for the monitor to shut down when the main thread has completed its
	 * work and is ready to shut down the pool.
	 */
	public void shutdown()
		{ m_shutdown = true; }

	public boolean isShutdown()
		{ return m_shutdown; }

	/**
	 * as long as the monitor is not shutdown we will every so often write out to the log the
	 * status of the thread pool that is processing the work.
	 * We will end when something calls the shutdown method.
	 */
	@Override
	public void run()
	{

		// keep one reference to the executor for the whole run
		ThreadPoolExecutor e = getExecutor();

		// This is the only exit; a shutdown during a sleep takes effect after that sleep ends and
		// the check runs again.
		while( !isShutdown() ) 
		{

			// log pool info as of now
			log(
				String.format("Pool Size:%d,  Active Tasks:%d,  Completed Tasks:%d,  Tasks Seen:%d"
							   ,e.getPoolSize()
							   ,e.getActiveCount()
							   ,e.getCompletedTaskCount()
							   ,e.getTaskCount()
				)
			);

			// sleep until the next time; on interruption log the state again
			try { Thread.sleep(m_sleepSeconds*1000); } 
			catch( InterruptedException ignore )
			{ 
				// An interrupt does not stop the monitor: it logs the pool state at that moment
				// and loops again, so only shutdown ends run.
				log(
					String.format("Pool Size:%d,  Active Tasks:%d,  Completed Tasks:%d,  Tasks Seen:%d"
								,e.getPoolSize()
								,e.getActiveCount()
								,e.getCompletedTaskCount(),
									e.getTaskCount() )
							);
			}

		}
	}

	/* ******************************************************************** */

	/**
	 * Return the ThreadPoolExecutor that we are monitoring.
	 * @return ThreadPoolExecutor - the Executor that we are monitoring
	 */
	protected ThreadPoolExecutor getExecutor()
		{ return m_executor; }


	/**
	 * The calling tool will assert their logger into us for
	 * our use downstream.
	 * @return LogUtils - the logger we are using to get stuff done
	 */

	protected LogUtils getLogger()
		{ return m_logger; }

	/** 
	 * Log over to the framework object the text you give.
	 * @param txt - the text you want to log.
	 */
	protected void log( String txt )
		{ this.getLogger().log("[ExecutorMonitor] " + txt);}

	/** 
	 * Log the given exception to the framework object.
	 * @param e - the exception you want us to write to the log
	 */
	protected void logException( Exception e )
	{
		// The message line is written first, then the exception itself goes to the logger for full
		// detail.
		this.getLogger().log("[ExecutorMonitor] - Exception: " + e.getMessage());
		this.getLogger().logException(e);
    }

	/** 
	 * Return the release and revision info of this class.
	 */
	public static Object idcVersionInfo( Object who )
	{
		// Fixed release string; who is ignored.
		String classSource="releaseInfo=dev,releaseRevision=$Rev: 114302 $";
			return classSource;
	}

}
