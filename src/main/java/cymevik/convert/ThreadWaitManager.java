/*
 * Coordinates conversion threads with a monitor-guarded counter: starters raise it, finishers
 * lower it and notify, and waitFinished blocks until it reaches zero. An abort flag, or a stopped
 * server, is reported through isAborting.
 */
package cymevik.convert;

import zendatra.common.Report;
import zendatra.common.SystemUtils;

public class ThreadWaitManager
{
    private int m_waitingCnt = 0;
    private boolean m_isAborting = false;

	public ThreadWaitManager()
	{
	}

	public synchronized void setThreadStart()
	{
		prepareWaitFinished();
		notify();
	}

	public synchronized void setAborting()
	{
		m_isAborting = true;
		notify();
	}

	public synchronized boolean isAborting()
	{
		return SystemUtils.m_isServerStopped || m_isAborting;
	}

	public synchronized void notifyFinished()
	{
		finished();
	}

	public synchronized void prepareWaitFinished()
	{
	    m_waitingCnt++;
	}

	public synchronized void waitFinished()
	{
		long curTime = System.currentTimeMillis();
		// Waiting is capped at 30 seconds, so waitFinished returns even if threads are still
		// counted.
		final long endTime = curTime+30000;
		while (m_waitingCnt > 0 && curTime < endTime) {
			try {
				// Waits only for the time left, so wakeups without a zero count do not extend the
				// deadline.
				wait(endTime - curTime);
			} catch (InterruptedException ignore) {
				Report.debug(null, null, ignore);
			}
            curTime = System.currentTimeMillis();
		}
	}

	public synchronized void finished()
	{
	    m_waitingCnt--;
	    notify();
	}

	static public Object idcVersionInfo(final Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 72859 $";
	}
}
