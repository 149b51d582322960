/*
 * Reserves the doc conversion directory for this server with a long-term file lock, and init
 * throws when the lock cannot be taken. init fills in the lock name, directory and agent identity,
 * then takes the lock. Outside an application server a JVM shutdown hook releases the lock. Inside
 * one, init starts a daemon thread that waits until the server is flagged as stopped and then
 * releases it.
 */
package cymevik.server;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.OsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

public class ReserveFileSystemThread implements Runnable
{
	protected String m_dir;
	protected String m_lockName;
	protected String m_idcName;
	protected String m_compName;
	protected String m_agentName;
	/**
	 * Used only as a wait/notify monitor; run registers it with SystemUtils so that a server stop
	 * can wake the waiting thread.
	 */
	protected Object m_sleepObject = new boolean[0];
	protected boolean m_isVerbose;
	protected boolean m_isHosted;

	public ReserveFileSystemThread()
	{
		m_isVerbose = SystemUtils.m_verbose;
		m_isHosted = EnvUtils.isHostedInAppServer();
	}

	public void init()
		throws ServiceException
	{
		m_dir = DirectoryLocator.getDocConversionDirectory();
		m_lockName = "reserveFileSystemForServer";
		m_idcName = SharedObjects.getEnvironmentValue("IDC_Name");
		NativeOsUtils utils = new NativeOsUtils();
		m_compName = utils.getComputerName();
		// This identity is recorded in the lock, and releaseFileSystem passes the same value. For
		// example, IDC_Name "ibr1" on computer "HOST" gives "ibr1 on HOST".
		m_agentName = m_idcName + " on " + m_compName;

		//When hosted in an application server, a daemon thread keeps the reservation
		//and releases the filesystem once the server stops.
		boolean isReserved = reserveDirectoriesForThisServer();
		// The thread starts only when the server is hosted and the directory was actually
		// reserved. A bypassed or disabled check returns false and starts nothing.
		if (m_isHosted && isReserved)
		{
			Thread t = new Thread(this, "ReserveFileSystem");
			t.setDaemon(true);
			t.start();
		}
	}

	protected boolean reserveDirectoriesForThisServer()
		throws ServiceException
	{
		boolean isReserved = false;

		// Check to see if we are running in supported environment or not

		if (!m_isHosted)
		{
			// Outside an application server on Windows the check is skipped unless
			// SkipReserveDirectoryCheckOnWin32 is set to false, because it defaults to true.
			boolean skipReserveDirectoryCheckOnWin32 = SharedObjects.getEnvValueAsBoolean(
				"SkipReserveDirectoryCheckOnWin32", true);

			if(OsUtils.isFamily("windows") && skipReserveDirectoryCheckOnWin32)
			{
				if (m_isVerbose)
				{
					Report.trace(null, "bypassing file system reserve check, check not done on this OS", null);
				}
				return false;
			}
		}

		//The filesystem reserve can be turned off, which is potentially dangerous
		boolean enableReserveDirectoryCheck = SharedObjects.getEnvValueAsBoolean("EnableReserveDirectoryCheck", true);
		if (enableReserveDirectoryCheck)
		{
			FileUtils.checkOrCreateDirectory(m_dir, 99);
			// The lock timeout is four FileUtils touch-monitor intervals.
			isReserved = FileUtils.reserveLongTermLock(m_dir, m_lockName, m_agentName, 4 * FileUtils.m_touchMonitorInterval, false);
			if (m_isVerbose)
			{
				Report.trace(null, "Reserved filesystem for IBR " + m_agentName + ": " + isReserved, null);
			}

			// A failed reservation aborts startup, and the message includes the lock file path.
			if (isReserved == false)
			{
				String ecdMsg = LocaleUtils.encodeMessage(
				 IdcMessageFactory.lc("csRefineryFileSystemLocked", new Object[]{m_idcName, m_compName, m_dir + "reservefilesystemforserver.flck"}));
				throw new ServiceException(ecdMsg);
			}
			else if (m_isHosted == false)
			{
				//In application server mode no shutdown hook is used; the
				//ReserveFileSystem thread releases the filesystem when the server stops.
				Runtime rt = Runtime.getRuntime();
				// Only the standalone case uses a shutdown hook; the hosted case releases the lock
				// in run.
				rt.addShutdownHook(new Thread()
				{
					public void run()
					{
						releaseFileSystem();
					}
				});
			}
		}
		else
		{
			Report.trace(null, "EnableReserveDirectoryCheck=false - bypassing file system reserve check, this is potentially dangerous.", null);
		}

		return isReserved;
	}

	protected void releaseFileSystem()
	{
		FileUtils.releaseLongTermLock(m_dir, m_lockName, m_agentName);
	}

	public void run()
	{
		SystemUtils.registerSynchronizationObjectToNotifyOnStop(m_sleepObject);
		// Wakes at least every 300000 ms (five minutes) to recheck the stop flag. Exceptions are
		// traced and the loop continues, so only a server stop ends it.
		while (SystemUtils.m_isServerStopped == false)
		{
			synchronized(m_sleepObject)
			{
				try
				{
					SystemUtils.wait(m_sleepObject, 300000);
				}
				catch(Throwable t)
				{
					Report.trace(null, null, t);
				}
			}
		}

		//Once the server stops, release the filesystem.
		releaseFileSystem();
	}

	/**
	 * @return version info about this class
	 * @param arg - not used
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 94555 $";
	}
}
