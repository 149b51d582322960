/*
 * Holds process-wide static state for conversion jobs. That state is a set of reserved job ids, a
 * map of aborted job ids, running and total job counters used to throttle new starts, and named
 * mutexes that keep conversion steps sharing a name from running together. init must run before
 * any map-based method, because the maps are created there and stay null until then. Mutexes only
 * exist on Win32, so elsewhere the lock and release calls do nothing beyond tracing. Reservations
 * and counters are guarded by two separate lock objects.
 */
package cymevik.queue;

import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * ***************************************************************************
 * Keeps track of reserved, aborted and running conversion jobs and provides
 * named mutex locking (on Win32) so that conversion steps sharing a mutex
 * name do not run at the same time on one machine.
 */
public class ConversionJobsManager
{

    /**
     * ********************************************************************
     * Mutexes for exclusive access are only created when running on Win32.
     */
    protected static NativeOsUtils m_utils;

    /**
     * A handle of zero means no mutex. lockOrWaitForMutex and both release methods skip any handle
     * equal to it.
     */
    protected static final long NULL_HANDLE = 0;

    /** ****************************************************************
     * handle for exclusive access via legacy locking
     */
    protected static final String LEGACY_MUTEX_NAME = "IDC_Refinery";
    /**
     * Set once in init, and only on Win32. Otherwise it stays NULL_HANDLE, which turns the
     * single-argument lock and release methods into trace-only calls.
     */
    protected static long m_legacyMutexHandle = NULL_HANDLE;

    /**
     * ********************************************************************
     * <<HashMap>>
     * Hash from the Mutex name to the mutex handle.
     */
    protected static Map<String, Long> m_currentMutexMap;
    
    /**
     * ********************************************************************
     * <<HashMap>>
     * Keep track of jobs that are aborted. This map uses the
     * conversion job ID of the conversion that was aborted as the key.
     */
    protected static Map<String, String> m_abortedJobMap;
    
    /**
     * Used as a set of reserved job ids: the value is always Boolean.TRUE and only key presence
     * matters. Every access is guarded by m_syncActiveJobsObj.
     */
    protected static Map <String,Boolean> m_curReservedJobsMap;
    
    protected static Object m_syncActiveJobsObj = new Object();

    /**
     * ********************************************************************
     * <<Static Data>>
     * This keeps track of the current job state so conversion jobs
     * can be throttled back.
     *
     */
    public static int[] m_numCurJobs = new int[]{0,0,0};
    /**
     * Counts every job ever added and, unlike m_numCurJobs, is never decremented. Only index 0 of
     * either array is used by the code shown.
     */
    public static int[] m_numTotalJobs = new int[]{0,0,0};
    protected static Object m_syncCountersObj = new Object();



	protected static boolean m_isInited = false;

	/**
	 * Repeat calls return at once without recreating the maps or the legacy mutex, so existing
	 * reservations and abort marks survive a second call.
	 */
	public static void init()
	{
		if ( !m_isInited )
		{
			m_utils = new NativeOsUtils();
			if ( m_utils != null && m_utils.isWin32() )
			{
				// On any other OS the legacy handle keeps NULL_HANDLE.
				m_legacyMutexHandle = m_utils.createMutex(LEGACY_MUTEX_NAME);
			}
			m_currentMutexMap = new HashMap<String, Long>();
			m_abortedJobMap = new HashMap<String, String>();
    		m_curReservedJobsMap = new HashMap<String, Boolean>();
			m_isInited = true;
		}
	}

	public static void reserveJob( String dConvJobID )
	{
		synchronized ( m_syncActiveJobsObj )
		{
			Report.trace("refperformance", "reserving job: " + dConvJobID, null);
			// Reserving the same id twice just overwrites the key, so a single releaseJob clears
			// it.
			m_curReservedJobsMap.put(dConvJobID, Boolean.TRUE);
		}
	}
	
	public static void releaseJob( String dConvJobID )
	{
		synchronized ( m_syncActiveJobsObj )
		{
			Report.trace("refperformance", "releasing job: " + dConvJobID, null);
			m_curReservedJobsMap.remove(dConvJobID);
		}
	}

	public static boolean isReservedJob( String dConvJobID )
	{
		boolean containsKey = false;
		synchronized ( m_syncActiveJobsObj )
		{
			// Reads under the same lock as reserve and release, so it sees the result of whichever
			// of those finished last.
			containsKey = m_curReservedJobsMap.containsKey(dConvJobID);
		}
		return containsKey;
	}

	public static void addJobCount()
	{
		synchronized(m_syncCountersObj)
		{
			m_numCurJobs[0]++;
			m_numTotalJobs[0]++;
		}
	}

	/**
	 * The count is clamped at zero, so a remove at count 0 leaves 0 rather than -1. The total
	 * counter is not touched.
	 */
	public static void removeJobCount( )
	{
		synchronized(m_syncCountersObj)
		{
			m_numCurJobs[0]--;
			if (m_numCurJobs[0] < 0)
			{
				m_numCurJobs[0] = 0;
			}
		}
	}

	public static int getCurrentJobCount(  )
	{
		synchronized(m_syncCountersObj)
		{
			return m_numCurJobs[0];
		}
	}

	public static int getTotalJobCount(  )
	{
		synchronized(m_syncCountersObj)
		{
			return m_numTotalJobs[0];
		}
	}

	/**
	 * Compares the running count with IBR_TaskNumLaunchers. A missing or negative setting becomes
	 * 5 and is written back, so later calls read 5 directly. For example, with 5 launchers, 4
	 * running jobs gives true and 5 gives false.
	 */
	public static boolean canStartJob()
	{
		// default to number of launchers
		int maxConcurrentJobs = SharedObjects.getEnvironmentInt("IBR_TaskNumLaunchers", -1);
		if ( maxConcurrentJobs < 0)
		{
			maxConcurrentJobs = 5;
			SharedObjects.putEnvironmentValue ("IBR_TaskNumLaunchers", "5");
		}

		int curNoJobs = m_numCurJobs[0];
		boolean start = (curNoJobs < maxConcurrentJobs);
		if ( SystemUtils.m_verbose )
		{
			Report.trace("refperformance", "can start new Job: " + start + "; number cur jobs: " + curNoJobs + "; max jobs: " + maxConcurrentJobs, null);
		}
		return start;
	}

	/**
	 * The stored value is a placeholder, because only key presence is checked. The mark stays
	 * until removeJobFromAbortedMap, which ConversionQueueThread.jobAborted calls.
	 */
	public static void abortJob( String jobId )
	{
		synchronized ( m_abortedJobMap )
		{
			m_abortedJobMap.put(jobId, "1");
		}
	}

	public static boolean isJobAborted( String jobId )
	{
		synchronized ( m_abortedJobMap )
		{
			return m_abortedJobMap.containsKey(jobId);
		}
	}
	
	/**
	 * Returns true only when the id was marked, so the caller learns whether this call consumed
	 * the abort mark. A second call for the same id returns false.
	 */
	public static boolean removeJobFromAbortedMap( String jobId )
	{
		synchronized ( m_abortedJobMap )
		{
			String oldId = m_abortedJobMap.remove(jobId);
			return (oldId != null);
		}
	}

    /**
     * ********************************************************************
     * Get the legacy lock. If the legacy mutex handle is not set, do nothing.
     */
	public static void getExclusiveAccess(String stepName)
	{
		// The trace below is written even when the handle is NULL_HANDLE and nothing was locked.
		lockOrWaitForMutex( m_legacyMutexHandle, stepName );
		Report.trace("refconversionlock", "Step: " + stepName + " locked exclusive access", null);
	}
	/**
	 * On first use of a name this creates the mutex and caches its handle, and later calls with
	 * the same name reuse that handle. Off Win32 it returns without locking or caching anything.
	 */
	public static void getExclusiveAccess(String mutexName, String stepName)
	{
		if ( m_utils != null && m_utils.isWin32() )
		{
			long handle = NULL_HANDLE;
			synchronized ( m_currentMutexMap )
			{
				Long handleL=m_currentMutexMap.get(mutexName);
				if ( handleL == null )
				{
					handle = m_utils.createMutex(mutexName);
					// The handle from createMutex is cached even if it equals NULL_HANDLE. In that
					// case lockOrWaitForMutex skips it, and the named release only traces that the
					// handle was null.
					m_currentMutexMap.put(mutexName, handle );
					Report.trace("refconversionlock", "Step: " + stepName + "; Creating new mutex for: " + mutexName + " handle: " + handle, null);
				}
				else
				{
					handle = handleL;
					Report.trace("refconversionlock", "Step: " + stepName + "; Preparing to wait on mutex: " + mutexName + " handle: " + handle, null);
				}
			}
			lockOrWaitForMutex(handle, stepName);
		}

	}

	/**
	 * Blocks until the mutex is taken by retrying 5000 ms waits. A wait that returns WAIT_TIMEOUT
	 * or WAIT_FAILED is retried, so the method returns only after some other wait result. Extra
	 * wait results are traced only in verbose mode.
	 */
	protected static void lockOrWaitForMutex( long handle, String stepName)
	{
		if ( handle != NULL_HANDLE )
		{
			long rc = m_utils.waitMutex(handle, 5000);
			Report.trace("refconversionlock", "Step: " + stepName + "; First mutex lock call on handle " + handle + " returned: " + rc, null);

			boolean isVerbose = SystemUtils.m_verbose;
			while (rc == NativeOsUtils.WAIT_TIMEOUT || rc == NativeOsUtils.WAIT_FAILED)
			{
				rc = m_utils.waitMutex(handle, 5000);
				if ( isVerbose )
				{
					Report.trace("refconversionlock", "Step: " + stepName + "; Mutex wait call on handle " + handle + " returned: " + rc, null);
				}
			}
			Report.trace("refconversionlock", "Mutex " + handle + " locked by job", null);
		}
	}

    /**
     * ********************************************************************
     * Release any lock acquired to ensure correctness of a job.
     */
    public static void releaseExclusiveAccess(String stepName)
    {
		// Pairs with getExclusiveAccess(stepName), and acts only when the legacy mutex was created
		// in init.
		if ( m_legacyMutexHandle != NULL_HANDLE )
		{
			m_utils.releaseMutex(m_legacyMutexHandle);
			Report.trace("refconversionlock", "Step: " + stepName + " released exclusive access", null);
		}
    }
    public static void releaseExclusiveAccess(String mutexName, String stepName)
    {
		// Looks up the handle cached by the two-argument getExclusiveAccess. A name that was never
		// locked, which includes every name off Win32, only produces a trace. The handle stays in
		// the map so the next lock on that name reuses it.
		Long handleL;
		synchronized ( m_currentMutexMap )
		{
			handleL = m_currentMutexMap.get(mutexName);
		}
		if ( handleL != null )
		{
			long handle = handleL;
			if ( handle != NULL_HANDLE )
			{
				m_utils.releaseMutex(handle);
				Report.trace("refconversionlock", "Step: " + stepName + "; Released mutex: " + mutexName + " handle: " + handle, null);
			}
			else
			{
				Report.trace("refconversionlock", "Step: " + stepName + "; Released mutex: " + mutexName + " handle was null", null);
			}
		}
		else
		{
			Report.trace("refconversionlock", "Step: " + stepName + "; Mutex name " + mutexName + " was released, but was never locked", null);
		}
    }

    /**
     * Returns a fixed release string and ignores the argument.
     */
    public static Object idcVersionInfo(Object idcVersion) {
        return "releaseInfo=dev,releaseRevision=$Rev: 116895 $";
    }
}
