/*
 * Keeps a cached view of storage partitions keyed by PartitionName, and picks where new files go
 * by round-robin over the rows of the live partition result set. Each partition has two Properties
 * maps: its configuration row, and a state map holding CapacityCheckTime, DisablePartition and
 * DisabledMessage. getNextPartition and verifyPartition both go through validatePartition, which
 * combines the IsActive flag with a capacity check that checkPartition runs at most once per
 * interval. Plugin filters can take over partition selection or checking. Locking m_partitionData
 * serializes access to both maps, the result set cursor and the saved row index.
 */
package zendatra.filestore.filesystem;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.StructStatFS;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.filestore.BaseFileStore;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FileSystemPartitioner
{
    /**
     * A filter registered under this name that returns 1 must leave m_partitionSet positioned on
     * the chosen row, because that current row is returned.
     */
    public static final String FILTER_GET_NEXT_PARTITION = "FileSystemFileStore.getNextPartition";

	// Partition data
	protected DataResultSet m_partitionSet = null;
	/**
	 * Round-robin cursor holding the row after the last one examined; it can equal the row count
	 * after the last row, which getNextPartition treats as a wrap to the first row.
	 */
	protected int m_currentPartitionRow = 0;
	protected Map m_partitionData;
	/**
	 * Per-partition state, replaced by an empty Properties whenever that partition's row is
	 * reloaded, which also forces a fresh capacity check.
	 */
	protected Map m_partitionState;

	public FileSystemPartitioner(DataResultSet drset)
	{
	    m_partitionState = new HashMap();
	    m_partitionData = new HashMap();

	    initPartitionInfo(drset);
	}

	/**
	 * Initialize cached partition information for our partitioned configuration.
	 *
	 * @param drset A dataResultSet containing partition data
	 */
	public void initPartitionInfo(DataResultSet drset)
	{
		synchronized(m_partitionData)
		{
			// Both maps are rebuilt from scratch: a repeated PartitionName keeps only its last
			// row, and every state map starts empty. The saved round-robin row is not reset.
			m_partitionData.clear();
			m_partitionState.clear();
			Map dataMap = m_partitionData;
			Map stateMap = m_partitionState;
			drset.first();
			while (drset.isRowPresent())
			{
				Properties props = drset.getCurrentRowProps();
				String partitionName = props.getProperty("PartitionName");
				dataMap.put(partitionName, props);
				stateMap.put(partitionName, new Properties());
				drset.next();
			}
			// The result set is kept live with its cursor left past the last row; getNextPartition
			// repositions it before reading.
			m_partitionSet = drset;
		}
	}

	/**
	 * Gets the live representation of the partition set.
	 *
	 * @return the live representation of the partition set
	 */
	public DataResultSet getPartitionSet()
	{
	    return m_partitionSet;
	}

	/**
	 * Updates partition cached information.
	 *
     * @param partitionName Name of the partition to be updated
	 * @param drset DRSET containing partition information
	 */
	public void updatePartitionInfo(String partitionName, DataResultSet drset)
	{
		synchronized(m_partitionData)
		{
		    FieldInfo info = new FieldInfo();
		    // The column index comes from the current set and is used to search the new one, so
		    // both sets must place PartitionName in the same column.
		    m_partitionSet.getFieldInfo("PartitionName", info);
		    Vector row = drset.findRow(info.m_index, partitionName);
		    if (row != null)
		    {
		        Properties props = drset.getCurrentRowProps();
		        m_partitionData.put(partitionName, props);
		        // Fresh state drops CapacityCheckTime, so the updated partition is checked again
		        // on its next validation.
		        m_partitionState.put(partitionName, new Properties());
		    }
		    else
		    {
		        // A name missing from the new set is dropped from both maps.
		        m_partitionData.remove(partitionName);
		        m_partitionState.remove(partitionName);
		    }
		    // Reset to the row we were on prior to updating the partition set.
		    drset.setCurrentRow(m_currentPartitionRow);
	        m_partitionSet = drset;
		}
	}

	/**
	 * Returns the data properties object for the supplied partition. The underlying properties
	 * object is live.
	 *
     * @param partition Partition name
	 * @param fs referring FileSystemJaldeTro
	 * @return the partition properties or null if the partition is unknown
	 * @throws DataException on error
	 */
	public Properties getPartitionData(String partition, BaseFileStore fs)
	throws DataException
	{
		synchronized(m_partitionData)
		{
        	// Returns the cached object itself, so any change the caller makes is seen by every
        	// later lookup.
        	return (Properties)m_partitionData.get(partition);
		}
	}

	/**
	 * Returns the partition state properties object for the supplied partition.
	 *
     * @param partition Partition name
	 * @param fs referring FileSystemJaldeTro
	 * @return the partition state or null if the partition is unknown
	 */
	public Properties getPartitionState(String partition, BaseFileStore fs)
	{
		synchronized(m_partitionData)
		{
			return (Properties)m_partitionState.get(partition);
		}
	}

	/**
	 * Finds the next active partition. For our round-robin algorithm, it
	 * is simply the next safe partition from our last-used index.
	 *
	 * @param data parameters for partition selection
     * @param fs referring FileSystemJaldeTro
	 * @param cxt execution context for this request
	 * @return partition properties
	 * @throws DataException on error
	 * @throws ServiceException on error
	 */
	public Properties getNextPartition(Parameters data, BaseFileStore fs, ExecutionContext cxt)
	throws DataException, ServiceException
	{
        synchronized(m_partitionData)
        {
            // Check for callback filter to custom select the next partition
            String filter = FILTER_GET_NEXT_PARTITION;
            if (PluginFilters.hasFilter(filter))
            {
                // The filter sees the whole partition list and the request parameters through a
                // temporary context; any status other than 1 falls through to the default
                // round-robin.
                ExecutionContext newCxt = FileSystemUtils.createTemporaryContext(null, fs, 0);
                newCxt.setCachedObject("PartitionList", m_partitionSet);
                newCxt.setCachedObject("Properties", data);
                int filterStatus = PluginFilters.filter(filter, null, null, newCxt);
                if (filterStatus == 1)
                {
                    // Use the current row if our filter returned success
                    Properties partitionData = m_partitionSet.getCurrentRowProps();
                    return partitionData;
                }
            }

	        // Do our default handling
	        int numPartitions = m_partitionSet.getNumRows();
	        if (m_currentPartitionRow >= numPartitions)
	        {
		        m_partitionSet.first();
	        }
	        else
	        {
		        m_partitionSet.setCurrentRow(m_currentPartitionRow);
	        }
	        Properties partitionData = null;
	        // Example with three rows, saved row 2, and row 2 inactive: row 2 fails, next() leaves
	        // no row present, so the index after the last row is saved and the cursor wraps; row 0
	        // passes, next() moves to 1, 1 is saved, and row 0 is returned, so the following call
	        // starts at row 1.
	        while (numPartitions > 0)
	        {
		        partitionData = m_partitionSet.getCurrentRowProps();
		        boolean isPartitionOkay = validatePartition(partitionData, fs);
		        if (!isPartitionOkay)
		        {
			        partitionData = null;
		        }
		        m_partitionSet.next();
		        m_currentPartitionRow = m_partitionSet.getCurrentRow();
		        --numPartitions;
		        if (!m_partitionSet.isRowPresent())
		        {
			        m_partitionSet.first();
		        }
		        if (partitionData != null)
		        {
			        break;
		        }
	        }

	        // An empty set and a full pass with no valid partition both end here.
	        if (partitionData == null)
	        {
	        	String msg = LocaleUtils.encodeMessage("csFsNoActivePartitions", null);
	            throw new ServiceException(msg);
	        }

	        return partitionData;
		}
	}

	/**
	 * Validates that we can write to the partition.  This is invoked directly
	 * from getNextPartition() or indirectly, from verifyPartition().
	 *
	 * @param partitionData partition properties.
     * @param fs referring FileSystemJaldeTro
	 */
	public boolean validatePartition(Properties partitionData, BaseFileStore fs)
	throws DataException, ServiceException
	{
		String partition = partitionData.getProperty("PartitionName");
		Properties partitionState = getPartitionState(partition, fs);
		// IsActive counts as false when missing, and an inactive partition is rejected without a
		// capacity check and without its state being changed.
		boolean isPartitionOkay = StringUtils.convertToBool(partitionData.getProperty("IsActive"), false);
		boolean disablePartition = StringUtils.convertToBool(partitionState.getProperty("DisablePartition"), false);

		// Validate our partition is writable and has enough disk space.
		// The last check time is cached so that we don't slow things down by
		// checking too often.
		if (isPartitionOkay)
		{
			long now = System.currentTimeMillis();
			String lastCheckTimeStr = partitionState.getProperty("CapacityCheckTime");
			// A missing check time is read as 0, so the first validation of each partition always
			// runs checkPartition.
			long lastCheckTime = NumberUtils.parseLong(lastCheckTimeStr, 0L);
			String partitionCheckInterval = partitionData.getProperty("CapacityCheckInterval");

			// Disk capacity is usually a slow changing event so the interval
			// should be configured to be long (e.g. an hour or more).
			long partitionCheckIntervalNum = NumberUtils.parseTypedInteger(partitionCheckInterval, 300, 18, 24);
			// The parsed interval is added to a millisecond timestamp; between checks the cached
			// DisablePartition value decides, so a partition that failed stays disabled until the
			// interval has passed.
			if (lastCheckTime + partitionCheckIntervalNum < now)
			{
				// update our last check time here, so that if
				// called again by another thread, we won't
				// be delayed
				partitionState.put("CapacityCheckTime", "" + now);
				isPartitionOkay = checkPartition(partitionData, partitionState, fs);
				disablePartition = !isPartitionOkay;
			}
			partitionState.put("DisablePartition", "" + disablePartition);
		}
		return (isPartitionOkay && !disablePartition);
	}
	/**
	 * Method checkPartition.
	 *
	 * Checks that the partition configuration is okay and that
	 * there is capacity to add more files.
	 *
	 * This is also called indirectly from getNextPartition.
	 *
	 * @param partitionData partition properties.
	 * @return whether partition is okay to use
     * @param fs referring FileSystemJaldeTro
	 * @throws DataException on error
	 * @throws ServiceException on error
	 */
	public boolean checkPartition(Properties partitionData, Properties partitionState, BaseFileStore fs)
	throws DataException, ServiceException
	{
		// When the native utilities are absent, statfs is never called and any configured capacity
		// check fails.
		NativeOsUtils osUtils = (NativeOsUtils)fs.m_provider.getProviderObject("NativeUtils");
		String partition = partitionData.getProperty("PartitionName");
		String path = partitionData.getProperty("PartitionRoot");

		// Build a default path if none is specified
		String storageDir = SharedObjects.getEnvironmentValue("StorageDir");
		// An explicit non-empty PartitionRoot wins; otherwise the root becomes StorageDir, then
		// the partition name, then a trailing '/'.
		if ((path != null && path.length() != 0) || storageDir == null)
		{
			path = FileUtils.directorySlashes(path);
		}
		else
		{
			// Append a / on ourself in case storageDir is not terminated with one.
			path = FileUtils.directorySlashes(storageDir) + partition + "/";
		}

		if (SystemUtils.m_verbose)
		{
		    Report.trace("filestore", "checking partition '" + partition + "' with root '" + path + "'", null);
		}

		// See if content server wishes to perform the partition checking
		String filter = "FileSystemFileStore.checkPartition";
		// A filter status of -1 or 1 decides the result outright; any other status continues with
		// the PartitionRoot left in the context, which the filter may have replaced.
		if (PluginFilters.hasFilter("FileSystemFileStore.checkPartition"))
		{
			ExecutionContext cxt = FileSystemUtils.createTemporaryContext(null, fs, 0);
			cxt.setCachedObject("FileSystemJaldeTro", fs);
			cxt.setCachedObject("PartitionData", partitionData);
			cxt.setCachedObject("PartitionState", partitionState);
			if (path != null)
			{
				cxt.setCachedObject("PartitionRoot", path);
			}
			int filterStatus = PluginFilters.filter("FileSystemFileStore.checkPartition", null, null, cxt);
			switch (filterStatus)
			{
			case -1:
				return false;

			case 1:
				return true;

			default:
				path = (String)cxt.getCachedObject("PartitionRoot");
			}
		}

		boolean result = true;
		String slackBytes = partitionData.getProperty("SlackBytes");
		String slackInodes = partitionData.getProperty("SlackInodes");
		// Capacity is checked only when SlackBytes or SlackInodes is set; with neither, the
		// partition passes.
		if ((slackBytes != null && slackBytes.length() > 0 ) ||
			(slackInodes != null && slackInodes.length() > 0) )
		{
			// filled in by statfs() below
			StructStatFS fsStat = new StructStatFS();

			// resolve the partition root against the partition data and the secure environment
			DataBinder tmpBinder = new DataBinder(SharedObjects.getSecureEnvironment());
			// The root is evaluated against the partition's own properties, backed by the secure
			// environment, before statfs sees it.
			path = FileSystemUtils.evaluatePath(path, new MapParameters(partitionData, tmpBinder),
				null, fs);

			long osUtilsResult = -1;
			if (osUtils != null)
			{
				osUtilsResult = osUtils.statfs(path, fsStat);
			}
			if (osUtilsResult != 0)
			{
				String errMsg = "!syUnknownError";
				if (osUtils != null)
				{
					errMsg = osUtils.getErrorMessage(osUtilsResult);
				}

				// Only show the error for the first time it happens.
				// This will allow administrators to read through the logs in order.
				String oldMsg = partitionState.getProperty("DisabledMessage");
				String msg = LocaleUtils.encodeMessage("csFsUnableToCheckPartition", errMsg, path);
				// DisabledMessage also acts as a once-only flag: any earlier message, including a
				// low-space one, suppresses this error report.
				if (oldMsg == null)
				{
					Report.error(null, null, msg, new Object[0]);
					partitionState.put("DisabledMessage", msg);
				}
				result = false;
			}

			if (result)
			{
				// Free bytes are f_bsize times f_bavail. For example, SlackBytes 1000000 with
				// 4096-byte blocks and 200 available blocks gives 819200, below the slack, so the
				// partition is disabled. A zero block size skips this test.
				long numBlocks = NumberUtils.parseLong(slackBytes, 100L);
				if (numBlocks > 0 && fsStat.f_bsize > 0)
				{
					if (numBlocks > fsStat.f_bsize * fsStat.f_bavail)
					{
						long freeSpaceGiga = fsStat.f_bsize * fsStat.f_bavail;
						String msg = LocaleUtils.encodeMessage("csFsDisabled_lowSpace", null, "" + freeSpaceGiga, "" + numBlocks);
						partitionState.put("DisabledMessage", msg);
						Report.trace("filestore", "disabling partition '" + partition + "' because free space " + freeSpaceGiga + " is low", null);
						result = false;
					}
				}
			}
			if (result)
			{
				long numFiles = NumberUtils.parseLong(slackInodes, 100L);
				// SlackInodes is compared with the free inodes, f_ffree; a file system that reports
				// no inodes (f_files zero) skips the test. Each failure records its reason in
				// DisabledMessage.
				if (numFiles > 0 && fsStat.f_files > 0)
				{
					if (numFiles > fsStat.f_ffree)
					{
						String msg = LocaleUtils.encodeMessage("csFsDisabled_lowFiles", null, "" + fsStat.f_ffree, "" + numFiles);
						partitionState.put("DisabledMessage", msg);
						Report.trace("filestore", "disabling partition '" + partition + "' because free inodes " + fsStat.f_ffree + " is low", null);
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the live properties of a named partition only if validatePartition accepts it, and
	 * throws csFsPartitionUndefined for an unknown name or csFsPartitionIsInactive otherwise.
	 * Holding the lock keeps its state updates from interleaving with getNextPartition.
	 */
	public Properties verifyPartition(String partition, BaseFileStore fs)
	throws DataException, ServiceException
	{
		synchronized(m_partitionData)
		{
			Properties partitionData = getPartitionData(partition, fs);
			if (partitionData == null)
			{
				String errMsg = LocaleUtils.encodeMessage("csFsPartitionUndefined", null, partition);
				throw new ServiceException(errMsg);
			}
	        boolean isPartitionOkay = validatePartition(partitionData, fs);
	        if (isPartitionOkay)
	        {
		        return partitionData;
	        }
	        String msg = LocaleUtils.encodeMessage("csFsPartitionIsInactive", null, partition);
	        throw new ServiceException(msg);
		}
	}

    public static Object idcVersionInfo(Object parameter)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 73701 $";
    }
}
