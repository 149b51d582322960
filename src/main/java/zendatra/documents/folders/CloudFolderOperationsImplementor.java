/*
 * Carries out folder operations on cloud folders by extending FolderOperationsImplementor, pairing
 * each local change with a remote DCSActions REST call. Shortcut creation, moves and inserts into
 * a parent are refused. Create and update force three binder values, and update calls the remote
 * service only when the filter has set IsCloudFldEdit. Delete expects the GUIDs that the
 * pre-delete filter loaded onto the item. Copies in both directions go through CloudFolderUtils;
 * copyItemFrom caches the top-level source so that applyConflictResolution can skip it during the
 * same copy.
 */
package zendatra.documents.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.documents.DCSActions;
import zendatra.documents.DCSUtils;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderOperationsImplementor;
import zendatra.server.Service;

import java.util.Map;

public class CloudFolderOperationsImplementor extends FolderOperationsImplementor
{
	public FolderItem createItem(FolderItem parent, int type) throws DataException, ServiceException
	{
		String folderType = m_binder.getLocal("fFolderType");
		
		// A folder type of "soft", matched ignoring case, asks for a shortcut, which cloud folders
		// refuse with csDCSCannotCreateShortcut.
		if(folderType!=null && folderType.equalsIgnoreCase("soft"))
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSCannotCreateShortcut", null);
			m_service.createServiceException(null, errorMsg);	
		}
		// These binder values are set before super.createItem reads the binder and match those
		// that updateCloudItem sets.
		m_binder.putLocal("fPromptForMetadata", "0");
		m_binder.putLocal("fIsContribution", "0");
		m_binder.putLocal("fInhibitPropagation", "17");

		return super.createItem(parent, type);
	}

	
	/**
	 * Inserting an item into a parent folder is not supported
	 */
	public void insertItemIntoParent(FolderItem parent, FolderItem item, int type) throws DataException, ServiceException
	{
		String errorMsg = LocaleUtils.encodeMessage("csDCSActionNotSupported", null);
		m_service.createServiceException(null, errorMsg);
	}

	/**
	 * Updates cloud folder meta data info
	 */	
	public void updateItem(FolderItem item, int mode) throws DataException, ServiceException
	{
		boolean isCloudFldEdit = m_service.isConditionVarTrue("IsCloudFldEdit");
		// Without the flag from the fldValidateEditFolderMeta filter, only the base local update
		// runs and nothing is sent to the cloud.
		if(!isCloudFldEdit)
		{
			super.updateItem(item, mode);
			return;
		}
		Report.trace("frameworkfolders.cloud", "Running update cloud item", null);
		// The remote rename runs before the base local update.
		updateCloudItem(item, mode, m_service, m_binder);
		super.updateItem(item, mode);
		
		
	}

    /**
	 * Updates the name and description of the cloud folder
	 */
	public static void updateCloudItem(FolderItem item, int mode, Service service, DataBinder binder)
			throws DataException, ServiceException {
		/* Check if mandatory attributes are present */
        String dcsFolderGUID = item.getFieldValue("fDCSFolderGUID");
        // Throws directly, before any remote call, when the item has no fDCSFolderGUID.
        if(DCSUtils.isNullOrEmpty(dcsFolderGUID))
        {
        	String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
            throw new ServiceException(errorMsg);
        }

        String dAssignedUser = service.getUserData().m_name;
        String roleName = DCSUtils.mapRoleToServicePrivilege(item.getPermissions(0));
        // The name comes from m_displayName and the description from the fFolderDescription field.
        String desc = item.getFieldValue("fFolderDescription");
        try
        {
        	DCSActions.updateDCSFolderUseApplinksViaRest(dcsFolderGUID, item.m_displayName, desc, dAssignedUser, roleName);
        }
        catch(Exception e)
        {
			// Any exception from the REST call is reported as csDCSUnableUpdateDocFolder carrying
			// the original message.
			String errorMsg = LocaleUtils.encodeMessage("csDCSUnableUpdateDocFolder", e.getMessage());
        	service.createServiceException(null, errorMsg);
        }
	    binder.putLocal("fPromptForMetadata", "0");
	    binder.putLocal("fIsContribution", "0");
	    binder.putLocal("fInhibitPropagation", "17");
	}
	
	public void deleteItem(FolderItem item, int mode) throws DataException, ServiceException
	{
		// Both GUIDs are normally placed on the item by the preFLDDeleteItem filter through
		// addCloudFolderInfoEx.
		String secondLevelFolderGUID = item.getFieldValue("fDCSSecondLevelFolderGUID");
		String dcsFolderGUID = item.getFieldValue("fDCSFolderGUID");
		if(DCSUtils.isNullOrEmpty(secondLevelFolderGUID))
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
			m_service.createServiceException(null, errorMsg);
		}

		if(DCSUtils.isNullOrEmpty(dcsFolderGUID))
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
			m_service.createServiceException(null, errorMsg);
		}
		String dAssignedUser = m_service.getUserData().m_name;
        String roleName = DCSUtils.mapRoleToServicePrivilege(item.getPermissions(0));			
		try
		{
			// The remote delete runs first, and the local DdcsFolder row is removed only if that
			// call returns normally; both share one try block, and the base delete follows.
			DCSActions.deleteDCSFolderUseApplinksViaRest(secondLevelFolderGUID, dcsFolderGUID, item.m_displayName, dAssignedUser
			, roleName);
			m_workspace.execute("DdcsFolder", item);
		}
		catch(Exception e)
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSUnableDeleteDocFolder", e.getMessage());
			m_service.createServiceException(null, errorMsg);
		}
	    super.deleteItem(item, mode);
	}
	
	/**
	 * Moving is not supported
	 */
	public void moveItemInto(FolderItem source, FolderItem target, int mode, int type) throws DataException, ServiceException 
	{
		String errorMsg = LocaleUtils.encodeMessage("csDCSActionNotSupported", null);
		m_service.createServiceException(null, errorMsg);
   	}



	/**
	 * Source is DCS folder and the Target is WCC Folder
	 */
	public void copyItemFrom(FolderItem source, FolderItem target, int createMode, int updateMode)
		throws ServiceException, DataException
	{
        // When bit 0x20 of createMode is set, the method returns without copying anything.
        if ((createMode & 0x20) != 0)
        {
        	return;
        }
		
		String dcsParentGUID = source.get("fDCSFolderGUID");
		/* Save Source Folder */
		m_service.setCachedObject("DCSTopLevelSource",source );
		if(DCSUtils.isNullOrEmpty(dcsParentGUID))
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
			m_service.createServiceException(null, errorMsg);
		}
		long start = System.currentTimeMillis();
		Report.trace("frameworkfolders.cloud.copy", "Start Copy DCS Folder: "+ source.getQualifiedName() + 
		" into WCC folder: "+target.getQualifiedName(), null);		
		CloudFolderUtils.copyTopLevelDCSFolderIntoWCCFolder(source, target, createMode, updateMode, m_service);
		long duration = System.currentTimeMillis()-start;
		Report.trace("frameworkfolders.cloud.copy", "Finished Copy WCC Folder: "+ source.getQualifiedName() + 
		" into DCS folder: "+target.getQualifiedName() + " in "+ duration + " ms.  ", null);		
	}


	/**
	 * Source is WCC folder and the Target is DCS Folder
	 */
	public FolderItem copyItemInto(FolderItem source, FolderItem target, int sourceType, int targetType) throws DataException, ServiceException
	{
		
		String dcsParentGUID = target.get("fDCSFolderGUID");
		if(DCSUtils.isNullOrEmpty(dcsParentGUID))
		{
			String errorMsg = LocaleUtils.encodeMessage("csDCSMustBeCloudFolderNoInfoFound", null);
			m_service.createServiceException(null, errorMsg);
		}
		boolean isLeafSource =  source.m_isLeaf;
		
		/* Shortcuts and query folders cannot be copied */
		String fApplication = source.getFieldValue("fApplication");
		// A shortcut source is refused, with the file message for a leaf and the folder message
		// otherwise.
		if(source.isShortcut() )
		{
			String msg = LocaleUtils.encodeMessage("csDCSCannotCopyShortcutFolder", null);
			if(isLeafSource)
			{
				msg = LocaleUtils.encodeMessage("csDCSCannotCopyShortcutFile", null);
			}
			m_service.createServiceException(null, msg);
		}
		// Any source whose fApplication starts with "query" is refused.
		if(fApplication != null && fApplication.startsWith("query"))
		{
			String msg = LocaleUtils.encodeMessage("csDCSCannotCopyQueryFolder", null);
			m_service.createServiceException(null, msg);
		}
		// Resolves the actual copy destination from the target's fDCSFolderGUID.
		String dcsDestinationGUID = CloudFolderUtils.getDCSDestinationGUID(dcsParentGUID, m_service, m_binder);
		long start = System.currentTimeMillis();
		Report.trace("frameworkfolders.cloud.copy.timer", "Start Copy WCC Folder: "+ source.getQualifiedName() + 
		" into DCS folder: "+target.getQualifiedName(), null);		
		String dAssignedUser = m_service.getUserData().m_name; 
        // The role comes from the fixed permission value 2, not from the item's own permissions.
        String roleName = DCSUtils.mapRoleToServicePrivilege(2);
		Map<String, String> accessHeaders = DCSActions.getAccessTokensViaRest(dcsParentGUID, dAssignedUser, roleName, true, true, null);
		// The refresh token is removed from the map so that only the remaining entries are passed
		// as access headers, and the token is passed on separately.
		String refreshToken = accessHeaders.remove("RefreshToken");
		try
		{
			if(isLeafSource)
			{
				CloudFolderUtils.copyWCCDocumentsIntoDCSFolder(source, dcsDestinationGUID, sourceType, targetType, m_service, accessHeaders, refreshToken);
			}
			else
			{
				CloudFolderUtils.copyWCCFolderIntoDCSFolder(source, dcsDestinationGUID, sourceType, targetType, m_service, accessHeaders, refreshToken);
			}
		}
		finally
		{
			// Task lists are merged even when the copy throws.
			CloudFolderUtils.mergeDCSTaskListWithWCCTaskList(m_service);
		}
		
		long duration = System.currentTimeMillis()-start;
		Report.trace("frameworkfolders.cloud.copy.timer", "Finished Copy WCC Folder: "+ source.getQualifiedName() + 
		" into DCS folder: "+target.getQualifiedName() + " in "+ duration + " ms.  ", null);		
		// Always returns null and never a created item.
		return null;
	}





	/* (non-Javadoc)
	 * @see zendatra.folders.FolderOperationsImplementor#applyConflictResolution(zendatra.folders.FolderItem, int)
	 */
	public int applyConflictResolution(FolderItem item, int resolution)	throws DataException, ServiceException
	{
		boolean isFldCopy = m_service.isConditionVarTrue("IsFldCopy");
		boolean IsFldMove = m_service.isConditionVarTrue("IsFldMove");
		if(isFldCopy)
		{
			FolderItem dcsSourceFolder = (FolderItem) m_service.getCachedObject("DCSTopLevelSource");
			// For example, while a cloud folder is copied into a local folder, a non-leaf item
			// whose m_id matches the cached source (ignoring case) gets code 4 without running the
			// base resolution.
			if(dcsSourceFolder != null && !dcsSourceFolder.m_isLeaf && item.m_id.equalsIgnoreCase(dcsSourceFolder.m_id))
			{
				// skip the top level DCS source folder itself
				return 4;
			}
		}
		int resolutionCode = super.applyConflictResolution(item, resolution);
		/* On a replacing move, update the cloud folder as well */
		if(IsFldMove && resolutionCode == 1)
		{
			updateCloudItem(item, resolution, m_service, m_binder);
		}
		return resolutionCode;
	}






	/**
	 * Returns a fixed release info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object dummy)
	{
		return"releaseInfo=dev,releaseRevision=$Rev: 134422 $";
	}
}
