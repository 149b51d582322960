/*
 * Periodically logs the pool size, active count, completed count and total task count of a
 * ThreadPoolExecutor until another thread calls shutdown(). The owner builds it with the executor,
 * an interval in seconds and a logger, then runs it on a thread of its own. run() repeats a cycle
 * of logging and then sleeping, and the stop flag is read only at the top of each cycle.
 */
package oracle.ucm.dbconfig.bulk;

import java.util.concurrent.ThreadPoolExecutor;

import oracle.ucm.dbconfig.utils.LogUtils;

/**
 * Generic class for monitoring a thread pool executor.
 */
public class ExecutorMonitor implements Runnable {

	private ThreadPoolExecutor 				m_executor; // The thread pool executor to monitor
	private int 							m_sleepSeconds; // The number of seconds to sleep in between checking the executor
	/**
	 * Set by shutdown() and read only at the top of the loop in run(), so after shutdown() the
	 * monitor can keep sleeping for up to one full interval before its thread ends.
	 */
	private volatile boolean 				m_shutdown = false; // Flag that is used to shut down the monitor thread
	private LogUtils                        m_logger; // The Logger used to log important events
	
	/**
	 * Monitor a thread pool executor at given interval
	 * @param executor
	 * @param sleepSeconds
	 * @param ridcLogger
	 */
	public ExecutorMonitor (ThreadPoolExecutor executor, int sleepSeconds, LogUtils ridcLogger) {
		this.m_executor = executor;
		this.m_sleepSeconds = sleepSeconds;
		this.m_logger = ridcLogger;
	}
	
	/**
	 * Shutdown thread
	 */
	public void shutdown() {
		m_shutdown = true;	
	}
	
	/**
	 * Determine if thread is shutdown
	 */
	public boolean isShutdown() {
		return m_shutdown;	
	}
	
	/**
	 * Run (reporter thread) logic
	 */
	@Override
	public void run() {
		ThreadPoolExecutor executor = getExecutor();
		// An interrupt does not end this loop; only the flag does, so stopping the monitor always
		// needs shutdown().
		while (! isShutdown()) {
			// Display executor statistics just before the sleep
			log(String.format("Pool Size:%d,  Active Tasks:%d,  Completed Tasks:%d,  Tasks Seen:%d", 
						executor.getPoolSize(), 
						executor.getActiveCount(), 
						executor.getCompletedTaskCount(), 
						executor.getTaskCount()) ) ;
			
			try { 
				// The interval is turned into milliseconds with int arithmetic, so 5 gives 5000
				// ms; 0 gives no pause at all and the statistics are logged again straight away on
				// every pass.
				Thread.sleep(m_sleepSeconds*1000); 
			} catch(InterruptedException ignore) {
				// Display executor statistics if the sleep gets interrupted
				log(String.format("Pool Size:%d,  Active Tasks:%d,  Completed Tasks:%d,  Tasks Seen:%d", 
						executor.getPoolSize(), 
						executor.getActiveCount(), 
						executor.getCompletedTaskCount(), 
						executor.getTaskCount()) ) ;
			}
		} // End while not shutdown
	}
	
	
	// Helper method to get the executor
	protected ThreadPoolExecutor getExecutor() {
		return m_executor;
	}
	
	// Helper method to get the Logger to use for this class
	protected LogUtils getLogger() {
		return m_logger;	
	}

	// Helper method to log
	protected void log(String message) {
		// Every line gets a fixed prefix so the monitor's output can be told apart from task
		// output in the shared log.
		getLogger().log("[ExecutorMonitor] " + message);
	}
		
	// Helper method to log an exception
	protected void logException(Exception e) {
	    getLogger().log("[ExecutorMonitor] - Exception: " + e.getMessage());
	    // The message goes out first as its own line, followed by the logger's full handling of
	    // the exception.
	    getLogger().logException(e);
	}
	
	// IDC Version Information
	public static Object idcVersionInfo(Object isReleaseInfoMode) {
		return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";
	}
	
}
