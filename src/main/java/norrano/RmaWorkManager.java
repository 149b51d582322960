/*
 * Runs one RmaWorkThread at a time on a low-priority daemon thread, with all coordination held in
 * static fields. handleWork starts a worker and records it as current. The worker reports back
 * through taskTimedOut, which parks it in a name-keyed map, or taskComplete, which clears that
 * entry and the current slot. A timed-out worker that still reports isWorking true blocks new work
 * under the same name. init must run first because it creates the map that the other methods use.
 */
package norrano;

import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.HashMap;

/**
 * A simple class that "manages" the execution of a worker thread.  This class 
 * is so simple (no queues yet) that all of the methods are static (oh, the 
 * work thread is also static and there is no queue!).
 * TODO: Add a queue.
 * TODO: Replace use of SharedObjects with a component setting.
 */
public class RmaWorkManager 
{	
	/** Primary work thread indicator */
	protected static boolean m_working = false;
	
	/** Timestamp for when a work thread becomes active. */
	protected static long m_lastActiveTimestamp = 0;
		
	/** The background thread */
	protected static Thread m_bgThread = null;
	
	/** Maintain a handle to the current worker thread */
	protected static RmaWorkThread m_workThread = null;
	
	/** Maintain a list of work thread that have taken too long to complete and
	 * may still actually be running.
	 */
	protected static HashMap m_timedOutWorkThreads;
	
	/** The maximum amount of time we will allow a "work" thread to run before
	 * timing it out.
	 */
	protected static long m_primaryTimeout = 0;
	
	/**
	 * Initialization method for the RmaWorkManager.
	 * 
	 * @param ws - LocalWorkspace
	 */
	public static void init(Workspace ws)
	{
		// Created here rather than at declaration, so calling handleWork, taskTimedOut or
		// taskComplete before init fails on a null map.
		m_timedOutWorkThreads = new HashMap();
		
		// Setting used to control the number of seconds a worker thread is 
		// allowed to run before being timed out.
		// Timeout defaults to 10 minutes via SharedObjects call.  
		// TODO: Replace that call with a component setting.
		m_primaryTimeout = SharedObjects.getEnvironmentInt("RmaWorkManagerTimeout", 600) * 1000;

		// reset active time stamp
		m_lastActiveTimestamp = System.currentTimeMillis();	
				
		return;
	}

	/**
	 * This is a helper method to return the current isWorking status.
	 * <br /><br /> It currently always reports false, so a new work thread
	 * is never held back by an active primary work thread.
	 * <br /><br /> If there are multiple work threads that have run too long 
	 * and/or have not exited, take a look at the list of timed out threads 
	 * before requesting any new work!
	 * 
	 * @return false
	 */
	public static boolean isWorking() {
		return false;
	}

	/**
	 * This method will start a worker thread provided one is not already 
	 * running unless there is a timed out worker thread that has exited and
	 * has not been cleared.
	 * <br /><br /> Upon entry, the work thread is not started if any of the 
	 * following are true:
	 * <ol><li>There is an active work thread</li>
	 * <li>There is an entry in the timed out work threads queue and the 
	 * thread is marked as working.</li></ol>
	 * <br /><br /> The exception case here is if there is an entry in the 
	 * timed out work threads queue and the thread is marked as NOT working, 
	 * the new work thread is allowed to start to purge the timed out work 
	 * threads queue. 
	 *  <br /><br /> <b>IMPORTANT:</b> A work thread must call taskComplete()
	 * before exiting to clear the timed out work thread queue entry.
	 * 
	 * @param workThread
	 */
	public static synchronized void handleWork(RmaWorkThread workThread)
	{
		if (isWorking()) {
			return;
		}

		else if (m_timedOutWorkThreads.containsKey(workThread.getThreadName())) {
			try {
				RmaWorkThread oldThread = (RmaWorkThread)m_timedOutWorkThreads.get(workThread.getThreadName());
				// Only a timed-out worker still reporting isWorking true blocks the new one. A
				// null entry, or an exception from the check, falls through to removal and the new
				// worker starts.
				if (oldThread != null && oldThread.isWorking()) {
					return;
				}
			} 
			catch (Exception ignore) {
				;
			}
			// Drops the stale entry so this name no longer gates later calls.
			m_timedOutWorkThreads.remove(workThread.getThreadName());
		}

		// make sure we are set to work
		m_working = true;
		
		// handle/reset timestamps
		m_lastActiveTimestamp = System.currentTimeMillis();

		// assign our current work thread - should be only one !!! 
		m_workThread = workThread;

		// set up our background thread to actually do the work
		m_bgThread = new Thread(workThread, workThread.getThreadName());
		// Minimum priority keeps this background work from competing with other threads.
		m_bgThread.setPriority(Thread.MIN_PRIORITY);
		// The handle is set before start so the worker can read it as soon as run begins.
		workThread.setThreadHandle(m_bgThread);
		// As a daemon, this thread does not keep the JVM running at shutdown.
		m_bgThread.setDaemon(true);
		m_bgThread.start();
		
		return;
	}

	/**
	 * Add the RmaWorkThread argument to the timed out work threads list.
	 * <br /><br /> Also, if the work thread argument is the active work 
	 * thread, that work thread is cleared and the working flag is 
	 * set to false.
	 * 
	 * @param workThread
	 */
	public static synchronized void taskTimedOut(RmaWorkThread workThread)
	{
		// Keyed by name, so a second timeout under the same name replaces the earlier instance.
		m_timedOutWorkThreads.put(workThread.getThreadName(), workThread);

		// The comparison is by reference. A worker that is no longer current, for example one
		// reporting late after a newer worker started, leaves the newer worker's slot and flag
		// untouched.
		if (m_workThread != null && m_workThread == workThread) {
			m_workThread = null;
			m_working = false;
		}

		return;
	}

	/**
	 * This method will clear the work thread argument from the timed out 
	 * work threads list as well as clearing it from the current work thread 
	 * handle.  
	 * <br /><br /> IMPORTANT - The work thread must call this method prior 
	 * to completing processing.  When this is done, it will set the working
	 * flag false so that a new worker thread can be started.
	 * @param workThread
	 */
	public static synchronized void taskComplete(RmaWorkThread workThread)
	{
		// Removing by name clears the entry left by taskTimedOut, so the next handleWork under
		// this name skips the isWorking check entirely.
		m_timedOutWorkThreads.remove(workThread.getThreadName());

		// Same reference check as in taskTimedOut, so only the current worker resets m_working.
		if (m_workThread != null && m_workThread == workThread) {
			m_workThread = null;
			m_working = false;
		}

		return;
	}

	/**
	 * Returns a fixed release descriptor string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object localData) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
