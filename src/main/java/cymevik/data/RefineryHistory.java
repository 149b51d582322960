/*
 * Binds HistoryManager to one agent's conversion history. The history is stored as the
 * ConversionHistory result set in history.hda, under agents/<agentName>/ in the application data
 * directory.
 */
package cymevik.data;

import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.server.DirectoryLocator;

import java.util.Vector;

public class RefineryHistory extends HistoryManager
{
	/**
	 * Data file to cache to disk.
	 */
	protected final String	HISTORY_FILE = "history.hda";
	/**
	 * Name of the conversion history result set.
	 */
	protected final String	HISTORY_SET_NAME = "ConversionHistory";

	public RefineryHistory(String agentName, Vector<String> jobHistoryColumns)
	{
		m_dataDir = DirectoryLocator.getAppDataDirectory() + "agents/"+agentName+"/";
		// Starts with an empty set of the given columns, so getCached returns an empty set, not
		// null, when no history file exists yet.
		m_set = new DataResultSet(jobHistoryColumns);
		setNames(HISTORY_FILE, HISTORY_SET_NAME, jobHistoryColumns);
	}

	/**
	 * Replace the cached history with the given data and save it.
	 */
	public void repairSet(DataResultSet newData) throws ServiceException
	{
		m_set.copy(newData);
		updateCache();
	}
	
	/**
	 * Getter for the history directory
	 */
	public String getHistoryDir()
	{
		return(m_dataDir);
	}
	public static Object idcVersionInfo(Object m_classID)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
	}
}
