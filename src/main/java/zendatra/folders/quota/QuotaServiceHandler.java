/*
 * Exposes three service actions for folder quotas: setting quotas on folders, recounting every
 * folder size, and applying recorded history to folder sizes. Each action first requires the
 * UpdateFolderSizes setting, then brackets its work between initiateOperation and
 * completeOperation, with completeOperation in a finally block so it runs even when the work
 * fails. The update action falls back to the full recount service when applying history fails.
 */
package zendatra.folders.quota;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersSqlUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcException;

import java.util.List;
import java.util.Map;

public class QuotaServiceHandler extends ServiceHandler 
{

	public QuotaServiceHandler() 
	{
		//Empty constructor
	}
	
	/**
	 * Sets the quota size on the folder items. If only one quota size is
	 * given, it is used for all items
	 */
	@IdcServiceAction
	public void setQuota() throws ServiceException, DataException 
	{
      	BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// Every action here is refused unless UpdateFolderSizes is enabled.
		if( !SharedObjects.getEnvValueAsBoolean("UpdateFolderSizes", false) )
		{
			framework.createServiceException("csFldInvalidOperation");
		}
		try
		{
			Report.trace("frameworkfolders", "Quota - Attempting to set Quota......", null);
			
			FoldersUtils.initiateOperation(m_binder, m_service);

			DataBinder binder = m_binder;
			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
			List<String> quotaIdentifiersList = FoldersUtils.getQuotaIdentifiersList(binder);
			String defaultQuotaSize = null;
			// A single quota value applies to every listed folder; with several values each folder
			// takes the value at its own position.
			if (quotaIdentifiersList.size() == 1) 
			{
				defaultQuotaSize = quotaIdentifiersList.get(0);
			}

			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) 
			{
				String folderItemId = itemIdentifiersList.get(itemNo);
				FolderItem folderItem = framework.retrieveItemFromIdentifier(folderItemId, 65792);
				if( folderItem == null )
				{
					String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, folderItemId);
					m_service.createServiceException(null, msg);
				}
				// Quotas can be set on folders only.
				if( folderItem.m_isLeaf )
				{
					framework.createServiceException("csFldCantSetQuotaToFile");
				}

				String quotaSize = defaultQuotaSize;

				// When fewer quota values than folders are given, for example two values for three
				// folders, the third folder takes no value, unless exactly one value was given.
				if (itemNo < quotaIdentifiersList.size()) 
				{
					quotaSize = quotaIdentifiersList.get(itemNo);
				}

				if (quotaSize != null) 
				{
					// An unparsable value becomes -2 so it fails the check below, while -1 is
					// passed through to remove the quota.
					long quota = NumberUtils.parseLong(quotaSize, -2L);
					if (quota < 0L && quota != -1L) 
					{
						String msg = LocaleUtils.encodeMessage("csFldQuotaSizeDescription", null);
						m_service.createServiceException(null, msg);
					}

					framework.setQuota(folderItem, quota, 0);
				}
				else 
				{
					String msg = LocaleUtils.encodeMessage("csFldPleaseSpecifyQuotaSize", null);
					m_service.createServiceException(null, msg);
				}
			}

			// StatusCode 0 is set only after every folder has been processed.
			m_binder.putLocal("StatusCode", Integer.toString(0));
		}
		finally
		{
			// Runs on success and on failure, so the operation started above is always closed.
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}
	
   /**
    * Recomputes the sizes of all folders.
    */
	@IdcServiceAction
	public void syncFolderSizes() throws DataException, ServiceException 
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if( !SharedObjects.getEnvValueAsBoolean("UpdateFolderSizes", false) )
		{
			framework.createServiceException("csFldInvalidOperation");
		}
		try
		{
			Report.trace("frameworkfolders", "Quota - Sync folder sizes begin......", null);
			FoldersUtils.initiateOperation(m_binder, m_service);
			// Recomputes all folder sizes from the stored document sizes.
			framework.syncFolderSizes(0);
			m_binder.putLocal("StatusCode", Integer.toString(0));
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

   /**
    * Updates folder sizes from the history, falling back to a full sync on failure.
    */
	@IdcServiceAction
	public void updateFolderSizes() throws DataException, ServiceException 
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if( !SharedObjects.getEnvValueAsBoolean("UpdateFolderSizes", false) )
		{
			framework.createServiceException("csFldInvalidOperation");
		}
		try
		{
			Report.trace("frameworkfolders", "Quota - Updating folder sizes......", null);
			FoldersUtils.initiateOperation(m_binder, m_service);

			DataBinder binder = m_binder;
			// These values are placed in the request binder for the rest of this operation.
			binder.putLocal("action", "updateFolderSizes");
			binder.putLocal("computePermissions", "1");

			try
			{
				DataResultSet historySet = QuotaUtils.getHistorySet(m_workspace);
				// History is recorded before applying the rows read above, so later updates start
				// after this point.
				FoldersSqlUtils.recordHistory(framework, null, "updateFolderSizes");
				Map<String, Long> folderSizeMap = framework.processHistorySet(historySet, 0);
				// Only folders named in the returned map are written.
				QuotaUtils.writeUpdatedFolderSizes(folderSizeMap, m_workspace);

			}
			catch( IdcException ie )
			{
				Report.trace("frameworkfolders", "Quota - Do Sync instead of Update because of ", ie); //$NON-NLS-1$
				// On any IdcException the whole recount service runs instead, so sizes are rebuilt
				// even when the history cannot be applied.
				m_service.executeServiceSimple("FLD_SYNC_FOLDER_SIZES"); //$NON-NLS-1$
			}
			m_binder.putLocal("StatusCode", Integer.toString(0));
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

	/*
	 * Description of this class
	 * 
	 * @return Returns the revision of this class
	 */
	public static Object idcVersionInfo(Object argument) 
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174960 $";
	}
}
