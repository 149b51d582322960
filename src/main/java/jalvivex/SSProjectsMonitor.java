/*
 * Registers subject monitors with SubjectManager, all in the constructor, so creating an instance
 * is what installs them. Each monitor has a checkForChange, which decides whether its subject
 * changed by a file timestamp, elapsed time or a change counter. Its handleChange creates a
 * temporary service, initializes that service's SSServiceHandler, calls the matching reload
 * method, and releases the service in a finally block. The project monitor compares against a
 * static timestamp shared with SSHierarchyServiceHandler, while the others keep their own
 * last-seen value. The auto-checkin and URL-map monitors are registered only when not running as a
 * standalone application.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.server.Service;
import zendatra.server.SubjectEventMonitor;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.io.File;

/**
 * Create the project change monitors for the component.
 */
public class SSProjectsMonitor
{
	/**
	 * Subject names used as the SubjectManager registration keys below.
	 */
	static final String SUBJECT_PROJECT_CHANGE = "ss_projectchange";
	static final String SUBJECT_AUTO_CHECKIN = "ss_autocheckin";
	static final String SUBJECT_STOP_START = "ss_stopstart";
	static final String SUBJECT_URLMAP_CHANGE = "ss_urlmapchange";
	static final String SUBJECT_ON_DEMAND_CHANGE = "ss_ondemand";

	SSProjectsMonitor() throws ServiceException, DataException
	{
		// Set up the monitors
		SubjectEventMonitor projectChange = new SubjectEventMonitor()
		{
			// The change-file path is read once, when the monitor is created, and not on each
			// check.
			String m_changeFilePath = SSHierarchyServiceHandler.getChangeFilePath();

			public boolean checkForChange(String subject, long interval)
			{
				boolean isChanged = false;
				File file = null;

				try
				{
					file = new File(m_changeFilePath);
					long lastModified = file.lastModified(); 
					// File.lastModified returns 0 for a missing file, so a missing file or an
					// unset shared timestamp is traced on every check, even without verbose mode.
					if( SystemUtils.m_verbose || (lastModified <= 0) || (SSHierarchyServiceHandler.m_lastProjectWriteTime <= 0) )
					{
						SystemUtils.trace("jalvivex-timestamps","Comparing " + m_changeFilePath + " Timestamps: " + SSHierarchyServiceHandler.m_lastProjectWriteTime + " to " + lastModified);
					}

					// Any difference counts, not just a newer time. The value is stored in the
					// shared static field, so anything else that updates that field also changes
					// what is detected here.
					if( SSHierarchyServiceHandler.m_lastProjectWriteTime != lastModified )
					{
						// we only want to trace out timestamp if they have changed.
						SystemUtils.trace("jalvivex-timestamps","Detected timestamp change with " + m_changeFilePath + " Timestamps: " + SSHierarchyServiceHandler.m_lastProjectWriteTime + " to " + lastModified);
						SSHierarchyServiceHandler.m_lastProjectWriteTime = lastModified;
						isChanged = true;
					}
				}
				catch (SecurityException e)
				{
					System.out.println("The change.dat file could not be read.  " + e.getMessage());
				}
				finally
				{
					file = null;
				}

				return isChanged;
			}

			public void handleChange(String subject, boolean changeForced, long lastTime, long newTime)
			{
				try
				{
					// A new service is made for each change and released in the finally block,
					// even when the handler is missing or throws.
					Service service = SSCommon.createService(null);
					try
					{
						SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
						if (handler != null)
						{
							// The handler is initialized with this service before the change is
							// handed to it.
							handler.init(service);
							handler.handleProjectReloadMonitorChange(subject, changeForced, lastTime, newTime);
						}
					}
					finally
					{
						SSCommon.releaseService(service);
					}
				}
				catch (Exception e)
				{
					// Failures are logged under a message key and not rethrown, so the monitor
					// stays registered.
					SystemUtils.error(e, "!csSSHandleChangeFailed");
				}
			}
		};

		SubjectEventMonitor autoCheckin = new SubjectEventMonitor()
		{
			// The setting is in seconds and defaults to 600, which gives 600000 ms.
			long m_checkIntervalMillis = SharedObjects.getEnvironmentInt("SSProjectAutoCheckinInterval", 600) * 1000;
			long m_lastCheckTime = 0;

			public boolean checkForChange(String sub, long currentTimeMillis)
			{
				boolean isChanged = false;

				// The second argument is used as the current time. With last check 1000000,
				// current time 1700000 and interval 600000, elapsed is 700000, so the check fires
				// and records 1700000.
				long elapsed = currentTimeMillis - m_lastCheckTime;
				if( elapsed > m_checkIntervalMillis )
				{
					m_lastCheckTime = currentTimeMillis;
					isChanged = true;
				}

				return isChanged;
			}

			public void handleChange(String subject, boolean changeForced, long lastTime, long newTime)
			{
				// Only unforced changes run the auto check-in; a forced change is ignored.
				if( changeForced == false )
				{
					try
					{
						Service service = SSCommon.createService(null);
						try
						{
							SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
							if (handler != null)
							{
								handler.init(service);
								handler.handleAutoCheckinMonitorChange(subject, changeForced, lastTime, newTime);
							}
						}
						finally
						{
							SSCommon.releaseService(service);
						}
					}
					catch (Exception e)
					{
						SystemUtils.error(e, "!csSSHandleChangeFailed");
					}
				}
			}
		};

		SubjectEventMonitor stopStartChange = new SubjectEventMonitor()
		{
			String m_changeFilePath = SSServiceHandler.getTempProjectsPath() + "stopped_sites.hda";
			// -2 differs from the 0 returned for a missing file and from real timestamps, so the
			// first check reports a change.
			long m_changeFileLastModified = -2;

			public boolean checkForChange(String subject, long interval)
			{
				boolean isChanged = false;
				File file = null;

				try
				{
					file = new File(m_changeFilePath);
					long lastModified = file.lastModified(); 
					// Deleting or recreating the file also counts as a change, because the
					// timestamp moves to or from 0.
					if( m_changeFileLastModified != lastModified )
					{
						m_changeFileLastModified = lastModified;
						isChanged = true;
					}
				}
				catch (SecurityException e)
				{
					System.out.println("The stopped sites file could not be read.  " + e.getMessage());
				}
				finally
				{
					file = null;
				}

				return isChanged;
			}

			public void handleChange(String subject, boolean changeForced, long lastTime, long newTime)
			{
				try
				{
					Service service = SSCommon.createService(null);
					try
					{
						SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
						if (handler != null)
						{
							handler.init(service);
							handler.handleStoppedProjectsChange();
						}
					}
					finally
					{
						SSCommon.releaseService(service);
					}
				}
				catch (Exception e)
				{
					SystemUtils.error(e, "!csSSHandlePauseResumeChangeFailed");
				}
			}
		};

		SubjectEventMonitor onDemandChange = new SubjectEventMonitor()
		{
			String m_onDemandFilePath = SSServiceHandler.getTempProjectsPath() + "on_demand_sites.hda";
			// Starts at -2 for the same reason as the stopped-sites monitor, so the first check
			// reports a change.
			long m_onDemandFileLastModified = -2;

			public boolean checkForChange(String subject, long interval)
			{
				boolean isChanged = false;
				File file = null;

				try
				{
					file = new File(m_onDemandFilePath);
					long lastModified = file.lastModified(); 
					if( m_onDemandFileLastModified != lastModified )
					{
						m_onDemandFileLastModified = lastModified;
						isChanged = true;
					}
				}
				catch (SecurityException e)
				{
					System.out.println("The on demand sites file could not be read.  " + e.getMessage());
				}
				finally
				{
					file = null;
				}

				return isChanged;
			}

			public void handleChange(String subject, boolean changeForced, long lastTime, long newTime)
			{
				try
				{
					Service service = SSCommon.createService(null);
					try
					{
						SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
						if (handler != null)
						{
							handler.init(service);
							handler.refreshOnDemandSitesCache();
						}
					}
					finally
					{
						SSCommon.releaseService(service);
					}
				}
				catch (Exception e)
				{
					SystemUtils.error(e, "!csHandlePauseResumeChangeFailed");
				}
			}
		};

		SubjectEventMonitor urlMapChange = new SubjectEventMonitor()
		{
			// -1 makes the first check report a change for any counter value SSUrlMap returns.
			protected int m_lastChangeNumber = -1;

			public boolean checkForChange(String subject, long elapsed)
			{
				int changeNumber = SSUrlMap.getChangeNumber();
				boolean isChanged = false;

				if( m_lastChangeNumber != changeNumber )
				{
					m_lastChangeNumber = changeNumber;
					isChanged = true;				
				}

				return isChanged;
			}

			public void handleChange(String subject, boolean changeForced, long lastTime, long newTime)
			{
				// The caches are rebuilt only for a forced change; an unforced change leaves them
				// as they are.
				if( changeForced == true )
				{
					Service service;
					try
					{
						service = SSCommon.createService(null);
						try {
							// The URL-map caches are rebuilt before the filter info is updated,
							// both from the same service's workspace.
							SSUrlMap.rebuildUrlMapCaches(service.getWorkspace());
							SSUrlMap.updateFilterInfo(service.getWorkspace());
						}
						finally {
							SSCommon.releaseService(service);
						}
					}
					catch( Exception e )
					{
						SystemUtils.error(e, "!csSSHandleUrlMapChangeFailed");
					}
				}
			}
		};

		// Register the monitors
		SubjectManager.addSubjectMonitor(SUBJECT_PROJECT_CHANGE, projectChange);
		SubjectManager.addSubjectMonitor(SUBJECT_STOP_START, stopStartChange);
		SubjectManager.addSubjectMonitor(SUBJECT_ON_DEMAND_CHANGE, onDemandChange);

		// In a standalone application, auto check-in and URL-map changes are never monitored.
		if (!SSCommon.isStandAloneApplication())
		{
			SubjectManager.addSubjectMonitor(SUBJECT_AUTO_CHECKIN, autoCheckin);
			SubjectManager.addSubjectMonitor(SUBJECT_URLMAP_CHANGE, urlMapChange);
		}
	}
}
