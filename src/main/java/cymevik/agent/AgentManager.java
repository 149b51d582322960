/*
 * Keeps a process-wide registry of agents, keyed by name in the static m_agentList, and drives
 * their lifecycle. init scans the document conversion directory and registers one agent for each
 * entry that passes the file check, and addAgent builds and loads an agent only when the name is
 * new. startIncomingQueueMonitorEx prepares an agent's queues and, unless DisableQueueMonitoring
 * is set, attaches a pre-converted queue monitor. deleteAgent unregisters the agent, stops its
 * monitor and removes its log, history, queue and temporary job directories.
 */
package cymevik.agent;

import cymevik.queue.PreConvertedRefineryQueueMonitor;
import cymevik.queue.QueueData;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServerConfigurationAnalyzer;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* This class maintains a collection of AgentData objects and assists with
* the management of Agents activity including the creation and deletion
* of Agents from the collection.
*/
public class AgentManager
{

	/**
	 * Maps agent name to AgentData; every lookup here casts the value, so only AgentData objects
	 * may be put in it. getAgentList hands out this same object, not a copy.
	 */
	protected static Properties m_agentList = new Properties();


	/**
	 * Initialize the Agent manager. Read Incoming directory queues to identify
	 * available (previously configured) Agents. Add each identified Agent to
	 * the collection of Agents.
	 */
	public static void init()
		throws ServiceException
	{
		String rootQueueDir = DirectoryLocator.getDocConversionDirectory();

		File qRootDir = new File(rootQueueDir);
		// File.list returns null when the path is not a readable directory, which leaves the
		// registry empty instead of failing.
		String[] qDirs = qRootDir.list();
		if (qDirs != null)
		{
			for (int i = 0; i < qDirs.length; ++i)
			{
        String name = qDirs[i];
        String path = rootQueueDir + name;

				// Only names whose check returns 0 become agents; addAgent ignores names already
				// registered, so running init again adds only new ones.
				if (FileUtils.checkFile(path, false, true) == 0)
        {
					addAgent(name);
				}
			}
		}
	}

	/**
	 * Get the named Agent. If no such agent exists return
	 * a <code>null</code> reference.
	 *
	 * @param agentName the name of the Agent to be obtained
	 */
	public static AgentData getAgent(String agentName)
	{
		return ((AgentData)m_agentList.get(agentName));
	}

	/**
	 * Get the Properties object which is the container of all of the
	 * available Agents.
	 */
	public static Properties getAgentList()
	{
		return(m_agentList);
	}

	/**
	 * Returns a DataResultSet containing all of the Agents that exist.
	 */
	public static DataResultSet getAgentAsResultSet()
	{
		// One AgentName column with one row per registered agent, in the key order of the
		// Hashtable, which is unspecified.
		DataResultSet rs = new DataResultSet(new String[]{"AgentName"});

		for (Enumeration e = m_agentList.keys(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			Vector row = new Vector();
			row.addElement(name);
			rs.addRow(row);
		}

		return(rs);
	}

	/**
	 * Add the named Agent to the collection of Agents and load its options.
	 * If an agent of the same name already exists, it is returned unchanged.
	 *
	 * @param agentName the name of the Agent to be added
	 * @return the new or existing AgentData object
	 */
	public static AgentData addAgent(String agentName)
			throws ServiceException
	{
		AgentData adata = (AgentData)m_agentList.get(agentName);
		if(adata==null)
		{
			// The agent is created and its options loaded before it is put in the list, so a
			// ServiceException from either step leaves no partial entry.
			adata = new AgentData(agentName);
			adata.loadOptions();
			m_agentList.put(agentName, adata);
			adata.m_logger.logMsg(null, "!csAgentActive");
		}
		return(adata);
	}

	/**
	 * Delete the named Agent from the collection of Agents. Shutdown the
	 * queue monitor and remove the Agent specific directories from the file
	 * system including directories for log, history, queues and temporary
	 * job data.
	 *
	 * @param agentName  the name of the agent to remove
	 * @return true if the agent was successfully removed
	 */
	public static boolean deleteAgent(String agentName)
	{
		AgentData adata = (AgentData)m_agentList.get(agentName);
		if (adata != null) // if it exists in the agent list
		{
			// Removal comes first, so the agent is gone from the list even when a later directory
			// deletion fails and false is returned.
			m_agentList.remove(agentName);

			// shutdown the queue monitor
			QueueData qdata = adata.getQueueData();
			qdata.stopMonitor();

			try
			{
				// remove all the directories
        String logDir = adata.getAgentLogger().getLogDir();
				String historyDir = adata.getHistory().getHistoryDir();
				String queueDir = adata.getQueueData().getQueueDir();
				// Temporary job data sits under the binder's temporary directory, in a folder
				// named after the agent.
				String jobRoot = DataBinder.getTemporaryDirectory() +
        																					 agentName + "/";
				FileUtils.deleteDirectory(new File(logDir), true);
				FileUtils.deleteDirectory(new File(historyDir), true);
				FileUtils.deleteDirectory(new File(queueDir), true);
				FileUtils.deleteDirectory(new File(jobRoot), true);
				// Traces the deletion under the monitor section, with the agent name and a DELETE
				// action as arguments.
				Report.trace("monitor", null, "ibrAgentMonitor".intern(),
						        new Object[] {agentName, "DELETE"});
				return(true);
			} catch (ServiceException exp)
			{
				Report.debug(null, null, exp);
				return (false);
			}
		}
		return (false);
	}

	public static QueueData getAgentsQueueData(String agentName)
	{
		QueueData qdata = null;
		AgentData adata = (AgentData)m_agentList.get(agentName);
		if (adata  != null)
		{
			qdata = adata.getQueueData();
		}
		return(qdata);
	}

	public static void startAllIncomingQueueMonitors()
    throws ServiceException, IOException, DataException
	{
		// Enumerates the names and looks each agent up again; an agent whose monitor already runs
		// is skipped inside startIncomingQueueMonitorEx.
		Enumeration e = m_agentList.keys();
		while (e.hasMoreElements())
		{
      String name = (String)e.nextElement();
			AgentData adata = (AgentData)m_agentList.get(name);

			startIncomingQueueMonitor(adata);

		}
	}

	public static void startIncomingQueueMonitor(AgentData adata)
      throws ServiceException, IOException, DataException
	{
		// Same as the Ex form with queue load computation turned on.
		startIncomingQueueMonitorEx(adata, true);
	}

	public static void startIncomingQueueMonitorEx(AgentData adata,
                                                                               boolean computeQueueLoad)
      throws ServiceException, IOException, DataException
	{
		boolean disableQueueMonitor = SharedObjects.getEnvValueAsBoolean("DisableQueueMonitoring", false);

		// Nothing is done when the agent's queues are already monitored, so repeated start calls
		// do not create a second monitor.
		if (adata.isQueueMonitorRunning() == false)
	  {
			QueueData qdata = adata.getQueueData();
			// Queues are initialized even when monitoring is disabled, so the queue data is set up
			// either way.
			qdata.initQueues(computeQueueLoad);

			if (disableQueueMonitor == false)
			{
				PreConvertedRefineryQueueMonitor qMonitor = new PreConvertedRefineryQueueMonitor();
				qMonitor.init();
				qMonitor.startPreConvertedQueueMonitor(adata);

				// The started monitor is kept on the agent's QueueData, the object deleteAgent
				// later calls stopMonitor on.
				qdata.setMonitor(qMonitor);

				adata.m_logger.logMsg(null, "!csAgentLogIsMonitored");
			}
			else
			{
				// With monitoring disabled, the choice is traced and a server configuration alert
				// is raised, and no monitor is started.
				Report.trace(null, "Refinery is *NOT* monitoring queues for conversion -- " +
                     "DisableQueueMonitoring=true", null);
				ServerConfigurationAnalyzer.addAlert("ibrAgentPreQueueDisabled",
						IdcMessageUtils.lc("cswwAgentQueueNotMonitored", new Object[0]), null);
			}
		}
	}


	/**
	 * @return Version information about this class.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return("releaseInfo=dev,releaseRevision=$Rev: 97037 $");
	}

}
