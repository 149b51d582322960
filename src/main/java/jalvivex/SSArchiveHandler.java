/*
 * Wraps the standard archive export and import with JalviVex hooks. doExport fires the
 * beforeArchiveExport filter, runs the normal export, then fires afterArchiveExport. doExportQuery
 * caches the exported batch master result set in the execution context under batchMasterSet, then
 * fires afterExecuteExportQuery so filters running during the export can read it. executeCommand
 * copies the collection name, the archive name and every ss-prefixed value of the archive's data
 * into the command binder's environment before handing off to the base implementation.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.archive.ArchiveHandler;
import zendatra.shared.PluginFilters;

import java.io.IOException;
import java.util.Enumeration;

public class SSArchiveHandler extends ArchiveHandler
{
	/**
	 * Raise a filter event before performing the export, allowing JalviVex to check the
	 * desired export collection information and record useful info into the service binder.
	 */
	@Override
	public void doExport() throws DataException, ServiceException
	{
		// Fire filter event that act as a callback immediately before the super class' export is called.
		PluginFilters.filter("beforeArchiveExport", m_workspace, m_binder, m_cxt);

		// Execute archive export as normal.
		try
		{
			// An IOException from the base export is wrapped, so this method throws only
			// DataException or ServiceException; when it is thrown, afterArchiveExport is never
			// fired.
			super.doExport();
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
		
		// Fire filter event after the super class' export is complete.
		PluginFilters.filter("afterArchiveExport", m_workspace, m_binder, m_cxt);
	}

	@Override
	protected DataResultSet doExportQuery() throws ServiceException, DataException
	{
		// A null result set is not cached, but afterExecuteExportQuery is fired either way.
		DataResultSet masterSet = super.doExportQuery();
		if (masterSet != null)
		{
			// Cache the batchMaster result set for later retrieval in JalviVex.
			m_cxt.setCachedObject("batchMasterSet", masterSet);
		}
		
		PluginFilters.filter("afterExecuteExportQuery", m_workspace, m_binder, m_cxt);
		return masterSet;
	}

	/**
	 * Override the ArchiveHandler executeCommand method to perform environment-specific tasks.
	 */
	@Override
	public void executeCommand( String dir, DataBinder binder ) 	throws DataException, ServiceException
	{
		//	Signal the environment that this is an archive operation.
		binder.setEnvironmentValue("ssIsArchiveOperation", "1");
	
		//	Get collection name and archive name from the original binder.
		String collectionName = m_binder.getLocal("IDC_Name");
		// Archive name and archive data are examined only when the original binder names a
		// collection; with no collection, only ssIsArchiveOperation is set.
		if (collectionName != null)
		{
			//	Set collection name environment value for components to access the collection
			//	object, which is not available globally.
			binder.setEnvironmentValue("ssCollectionName", collectionName);

			String archiveName = m_binder.getLocal("aArchiveName");
			if (archiveName != null)
			{
				//	Set archive name environment value for components to determine the name
				//	of the archive for which they are processing information.
				binder.setEnvironmentValue("ssArchiveName", archiveName);
	
				binder.getLocal("Action");

				//
				//	Get archive data from read archive and place into environment value
				//	to make this data available to import components..
				//
				DataBinder archiveData = getArchiveData();
				if (archiveData != null)
				{
					Enumeration archiveDataKeys = archiveData.m_localData.keys();
					while (archiveDataKeys.hasMoreElements())
					{
						String key = (String)archiveDataKeys.nextElement();
						// Only non-empty keys starting with ss, such as ssArchiveType, are copied;
						// other archive settings stay out of the environment, and keys with null
						// values are skipped.
						if (key != null && key.length() > 0 && key.startsWith("ss"))
						{
							String value = archiveData.getLocal(key);
							if (value != null)
								binder.setEnvironmentValue(key, value);
						}
					}
				}
			}
		}

		// Called last so that everything the base command runs can already see the environment
		// values set above.
		super.executeCommand(dir, binder);
	}
}
