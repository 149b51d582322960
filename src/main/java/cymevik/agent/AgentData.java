/*
 * Keeps one refinery agent's runtime state: its logger, queue data, audit info, persisted options
 * and a live table of the jobs it is converting. The constructor builds the parts in dependency
 * order: first the logger, then the QueueData that takes it, then the audit info that takes the
 * queue data. It then migrates a legacy options file and collects the history key columns. Options
 * stay in memory in m_options until saveOptions writes them, and loadOptions replaces them and
 * reapplies verbose logging. Every read or change of the current-job table locks m_curSyncObj, and
 * readers get a copy rather than the shared set.
 */
package cymevik.agent;

import cymevik.data.RefineryHistory;
import cymevik.queue.QueueData;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.refinery.convert.ConverterStatusInterface;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcVector;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
* Holds the per-agent state: name, logger, queue data, options and the set of
* jobs currently being processed.
*/
public class AgentData implements ConverterStatusInterface
{

	protected String m_name;
	protected Logger m_logger;
	/**
	 * Rows follow the m_fields column order, one row per job added by setCurrentJobData and taken
	 * out by removeCurrentJobAndStatusMsg.
	 */
	protected DataResultSet m_currentJobsSet;
	protected Object m_curSyncObj;
	/**
	 * Column positions of dConvJobID and AgentCurStatusMsg in m_currentJobsSet, resolved once in
	 * the constructor so row lookups and status updates need no name search.
	 */
	protected int m_jobIdIndx;
	protected int m_jobMsgIndx;
	final String[] m_fields =
		{"dDocName", "dConvJobID",
		"dDocTitle", "dDocType", "AgentCurStatusMsg"};
	protected QueueData m_queueData;
	public AgentAuditInfo m_auditInfo;
	protected final String DATA_OPTIONS = "agent_options.hda";
	protected Properties m_options;
	/**
	 * Filled from the ibrJobKey column of the shared RequiredJobKeys table and handed to every
	 * RefineryHistory built by getHistory.
	 */
	Vector<String> m_jobHistoryColumns;


  public AgentData(String name) throws ServiceException
  {
		m_jobHistoryColumns = new IdcVector();
		// setup agent name
		m_name = name;

		// setup logging facility
		m_logger = new Logger(this);

    m_queueData = new QueueData(m_name, m_logger);

		//initialize AuditInfo
		m_auditInfo = new AgentAuditInfo(m_queueData);

    // setup options container
    m_options = new Properties();

		//The current job set holds the jobs currently being processed.
		//All modifications to this set should be synchronized with m_curSyncObj
		m_currentJobsSet = new DataResultSet(m_fields);

		// Both columns are listed in m_fields, so this lookup fails only if the field list
		// changes; the DataException is rewrapped so the constructor throws only ServiceException.
		try
		{
			m_jobIdIndx = ResultSetUtils.getIndexMustExist(m_currentJobsSet, "dConvJobID");
			m_jobMsgIndx = ResultSetUtils.getIndexMustExist(m_currentJobsSet, "AgentCurStatusMsg");
		} catch(DataException unlikely)
		{
			throw new ServiceException(unlikely);
		}

		m_curSyncObj = new Object();

		//get rid of obsolete files/directories
		updateAgent();

		//this dir is created for proper file locking/reserving, so each agent should have its own dir
		String dataDir = DirectoryLocator.getAppDataDirectory() + "agents/" + name + "/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dataDir, 3, true);

		DataResultSet jobKeys = SharedObjects.getTable("RequiredJobKeys");
		for(jobKeys.first();jobKeys.isRowPresent();jobKeys.next())
		{
			String key = jobKeys.getStringValueByName("ibrJobKey");
			m_jobHistoryColumns.add(key);
		}
  }

	protected void updateAgent() throws ServiceException
	{

		String queueDir = DirectoryLocator.getDocConversionDirectory() + m_name + "/";
		String legacyPath = queueDir +  DATA_OPTIONS;
		// Runs only when checkFile returns 0 for the old options file in the conversion queue
		// directory; the file is copied into the per-agent app data directory and then deleted, so
		// later calls find nothing to move.
		if(FileUtils.checkFile(legacyPath, 3) == 0)
		{
			//first move any existing options to the new location
			String optionPath = DirectoryLocator.getAppDataDirectory() +
                          "agents/" + m_name + "/" + DATA_OPTIONS;
		  Report.trace(null, "Moving '" + legacyPath + "' to new " +
          "location '" + optionPath + "'", null );
			FileUtils.copyFile(legacyPath, optionPath);
			FileUtils.deleteFile(legacyPath);
		}

	}

  public void loadOptions() throws ServiceException
  {
		String dir = DirectoryLocator.getAppDataDirectory()+ "agents/" + m_name + "/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 3, true);

		// read options from serialized data
		DataBinder tmpbinder = new DataBinder();
		try
		{
			// The agent directory is reserved around the read and released in finally, even when
			// deserializing throws.
			FileUtils.reserveDirectory(dir);
			ResourceUtils.serializeDataBinder(dir, DATA_OPTIONS, tmpbinder, false, false);
		} finally
		{
			FileUtils.releaseDirectory(dir);
		}
		// m_options is replaced wholesale by the loaded values, then verbose mode is reapplied
		// from them so the logger matches what was saved.
		m_options = tmpbinder.getLocalData();
		initVerboseLogging();
  }

  public void saveOptions() throws ServiceException
  {
		String dir = DirectoryLocator.getAppDataDirectory() + "agents/" + m_name + "/";
		// write options to serialized data
		DataBinder tmpbinder = new DataBinder();
		// The binder shares m_options as its local data; the serialize call gets true here to
		// write, while loadOptions passes false to read into its binder.
		tmpbinder.setLocalData(m_options);
		try
		{
			FileUtils.reserveDirectory(dir);
			ResourceUtils.serializeDataBinder(dir, DATA_OPTIONS, tmpbinder, true, false);
		} finally
		{
			FileUtils.releaseDirectory(dir);
		}
  }

  public String getAgentName()
  {
    return(m_name);
  }


  /**
   * @return A copy of the current jobs as a DataResultSet
   */
  public DataResultSet getCurrentJobSet()
  {
		DataResultSet rset;
		// The copy is made under the lock and its cursor moved to the first row, so callers can
		// iterate it while other threads keep adding and removing jobs.
		synchronized (m_curSyncObj)
		{
			rset = new DataResultSet(m_fields);
			rset.copy(m_currentJobsSet);
			rset.first();
		}
    return(rset);
  }

  /**
   * Adds a row for the job to the current job set, using an empty string
   * for any field missing from the job properties.
   */
  public void setCurrentJobData(String id, Properties jobData)
  {
		synchronized (m_curSyncObj)
		{
			// Missing fields become empty strings so every row has exactly m_fields.length values;
			// nothing checks for an existing row with the same dConvJobID, so repeating a call
			// adds a second row.
			List<String> row = new IdcVector(m_fields.length);
			for(String fld : m_fields)
			{
				String val = jobData.getProperty(fld);
				if(val == null)
				{
					val = "";
				}
				row.add(val);
			}
			m_currentJobsSet.addRowWithList(row);
		}
  }

  public void setCurrentStatusMsg(String id, String encodedMsg)
  {
		synchronized (m_curSyncObj)
		{
			// An id with no matching row is ignored.
			Vector row = m_currentJobsSet.findRow(m_jobIdIndx, id);
			if(row != null)
			{
				row.set(m_jobMsgIndx, encodedMsg);
			}
		}
  }

  /**
   * Method used by Agent to set the current status message. This method
   * is synchronized on the current job set.
   */
  public void setCurrentStatusMsg(String id, IdcMessage statusMsg)
  {
		this.setCurrentStatusMsg(id, LocaleUtils.encodeMessage(statusMsg));
  }

  /**
   * Method used by Agent to remove the current status message. This method
   * is synchronized on the current job set.
   */
  public void removeCurrentJobAndStatusMsg(String id)
  {
		synchronized (m_curSyncObj)
		{
			// deleteCurrentRow removes whichever row is current, so this relies on findRow leaving
			// the cursor on the match; an unknown id deletes nothing.
			Vector currRow = m_currentJobsSet.findRow(m_jobIdIndx, id);
			if (currRow != null)
			{
				m_currentJobsSet.deleteCurrentRow();
			}
		}
  }

  public int getCurrentNumStatus()
  {
		int numRows;
		synchronized (m_curSyncObj)
		{
			numRows = m_currentJobsSet.getNumRows();
		}
    return(numRows);
  }

  public Logger getAgentLogger()
  {
    return(m_logger);
  }

	public RefineryHistory getHistory()
	{
		return new RefineryHistory(m_name, m_jobHistoryColumns);
	}

  public boolean getIsVerboseLogging()
  {
    String isVerboseStr =
      m_options.getProperty("VerboseLogging");
    // An absent VerboseLogging option yields the default false, so an agent with no saved options
    // starts in non-verbose mode.
    return( StringUtils.convertToBool(isVerboseStr, false) );
  }

  public void setVerboseLogging(boolean isVerbose) throws ServiceException
  {
    // update the logger
    m_logger.initLog();
    // The log is registered again on every call before the mode flag changes; the option change
    // below stays in memory until saveOptions runs.
    m_logger.setLogMode(isVerbose);
    // update options
    m_options.put("VerboseLogging", "" + isVerbose);
  }

  public QueueData getQueueData()
  {
    return(m_queueData);
  }

	/**
	 * Checks to see if the incoming agent queues are currently being monitored.
	 *
	 * @return true if the agent's queues are monitored, false otherwise
	 */
  public boolean isQueueMonitorRunning()
  {
		if (m_queueData != null)
    {
			return(m_queueData.isMonitored());
		}

		return(false);
  }

  protected void initVerboseLogging() throws ServiceException
  {
    // Reads the flag from the current m_options and pushes it to the logger; loadOptions calls
    // this last.
    boolean isVerbose = getIsVerboseLogging();
    setVerboseLogging(isVerbose);
  }

	/**
	 * @return Version information about this class.
	 */
	public Object idcVersionInfo(Object arg)
	{
		return("releaseInfo=dev,releaseRevision=$Rev: 97037 $");
	}
}
