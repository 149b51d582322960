/*
 * Keeps a bounded, disk-backed list of job history rows in a DataResultSet, stored in a DataBinder
 * file under m_dataDir. Callers first give the file name, set name and column list through
 * setNames. m_dataDir must already be set and must end in a separator, because it is joined to the
 * file name directly. Every read or write reloads the set from disk under a directory reservation,
 * trims it to m_maxHistory rows by dropping the oldest first, applies the change and writes the
 * whole set back.
 */
package cymevik.data;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.util.IdcVector;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class encapsulates a cache of job information for
 * a given agent.
 */
public class HistoryManager
{
	/**
	 * Directory for storing data files.
	 */
	protected String	m_dataDir;

	/**
	 * Data file.
	 */
	protected String	m_dataFileName;

	/**
	 * A cache for "recent" conversion history entries.
	 */
	protected DataResultSet	m_set;
	/**
	 * Name of the result set stored to disk.
	 */
	protected String	m_setName;
	/**
	 * Columns we keep track of and return.
	 */
	protected List<String>	m_columns;
	/**
	 * Number of records to maintain in the history
	 */
	protected int	m_maxHistory = 100;
	
	/**
	 * Sets the file and result set names for the cache.
	 * @param dataFileName Data file.
	 * @param setName Result set name.
	 * @param columns List of columns used to populate the DataResultSet.
	 */
	public void setNames(String dataFileName, String setName, List columns)
	{
		m_dataFileName = dataFileName;
		m_setName = setName;
		m_columns = columns;
	}

	/**
	 * Get the cache, loading it from disk if necessary.
	 * @return Recent job history entries.
	 */
	public DataResultSet getCached() throws ServiceException
	{
		loadCache();
		return m_set;
	}

	/**
	 * Append data to the cache and save the cache to disk.
	 * @param job Job data to append.
	 * @return Recent job history entries, post-append.
	 */
	public DataResultSet appendCached(Properties job) throws ServiceException
	{
		// Load the cache.
		loadCache();

		// Build the row.
		Vector row = buildRow(job);
		m_set.addRow(row);

		//Make sure size doesn't exceed max
		int numConverted = m_set.getNumRows();
		// loadCache has already trimmed the set to at most m_maxHistory rows, so one added row can
		// go over the limit by one at most. With a limit of 100, the 101st row causes row 0, the
		// oldest, to be deleted.
		if(numConverted > m_maxHistory) {
			m_set.deleteRow(0);
		}
		
		// Save the recently updated cache.
		updateCache();

		return m_set;
	}

	/**
	 * Edit job cache data.  The row matching dConvJobID is rebuilt
	 * entirely from the incoming Properties; columns missing from it
	 * are set to empty values.
	 * @param editProps Job data to change.
	 */
	public void editCache(Properties editProps) throws ServiceException
	{
		// Load the cache.
		loadCache();

		// Check for a pre-existing row.
		//base on dConvJobID
		String dConvJobID = editProps.getProperty("dConvJobID");
		// The match is on column 0 only, so dConvJobID must be the first entry in m_columns. The
		// new values go to getCurrentRow(), which the code relies on findRow to have left at the
		// matched row. When nothing matches, nothing is changed or saved.
		Vector row = m_set.findRow(0, dConvJobID);
		if(row != null)	// Found entry
		{
			// Update the row.
			row = buildRow(editProps);
			m_set.setRowValues(row, m_set.getCurrentRow());

			// Save the recently updated cache.
			updateCache();
		}
	}

	protected void updateCache() throws ServiceException
	{
		// Save the recently updated cache.
		try
		{
			// Get exclusive access to the cache.
			FileUtils.reserveDirectory(m_dataDir);
			// Package up the cache data.
			DataBinder binder = new DataBinder();
			binder.addResultSet(m_setName, m_set);
			// Write the result set to disk.
			ResourceUtils.serializeDataBinder(m_dataDir, m_dataFileName,
                binder, true, false);
		}
		finally
		{
			// Release the cache dir.
			FileUtils.releaseDirectory(m_dataDir);
		}
	}

	protected void loadCache() throws ServiceException
	{
		try
		{
			// Get exclusive access to the cache.
			FileUtils.reserveDirectory(m_dataDir);
			// Only read the history if the data file exists.
			int resultCode = FileUtils.checkFile(m_dataDir + m_dataFileName,
				true, true);
            // When checkFile reports anything but 0, m_set keeps whatever it already held. A
            // missing file therefore leaves the caller's initial set (empty in RefineryHistory) in
            // place.
            if(resultCode == 0)
            {
				// Read the job history.
				DataBinder binder = ResourceUtils.readDataBinder(m_dataDir, m_dataFileName);
				m_set = (DataResultSet)binder.getResultSet(m_setName);
				
				//Make sure size doesn't exceed max
				int numConverted = m_set.getNumRows();
				if(numConverted > m_maxHistory) {
					// Deletes index 0 once per surplus row. For example, 105 rows with a limit of
					// 100 removes the five oldest.
					for(int diff =numConverted-m_maxHistory; diff > 0; diff--) {
						m_set.deleteRow(0);
					}
				}
            }
		}
		finally
		{
			// Release access to the cache dir.
			FileUtils.releaseDirectory(m_dataDir);
		}
	}

	/**
	 * Builds a row for the cache from the given properties, one value
	 * per tracked column.
	 */
	protected Vector buildRow(Properties props)
	{
		// Look in props for one or more matching columns.
		Vector row = new IdcVector();

		// Use property values for those that are present.
		for(int i = 0; i < m_columns.size(); i++)
		{
			// Values are placed in m_columns order, and a column absent from props gets an empty
			// string. With columns dConvJobID and one other, where only the other is present, the
			// row is an empty string followed by that value.
			String key = m_columns.get(i);
			// Copy the property value.
			String data = props.getProperty(key);
			if(data == null)
			{
				// No match, put in an empty field.
				data = "";
			}
			row.addElement(data);
		}
		return row;
	}

	public static Object idcVersionInfo(Object m_classID) {
		return "releaseInfo=dev,releaseRevision=$Rev: 121856 $";
	}

}
