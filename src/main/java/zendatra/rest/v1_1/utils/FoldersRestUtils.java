/*
 * Fills a binder with the details needed to edit a folder. It builds a placeholder Service over
 * the binder and the "system" workspace, lets BaseFolders work out the current location, then
 * merges the current folder's row into the binder. It also adds TargetInfo when a target exists,
 * sets the default fSecurityGroup and checks the folder owner. Any exception is only logged as a
 * warning, so callers may get a partly filled binder and no error.
 */
package zendatra.rest.v1_1.utils;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.server.Service;

/**
 * Provides REST methods and utilities to support the Folders components.
 *
 */
public class FoldersRestUtils
{
	public static void prepareEditFolder(DataBinder binder)
	{
		try 
		{
			Service dummyService =
					zendatra.folders.FoldersServiceUtils.createDummyService(binder,
					zendatra.data.WorkspaceUtils.getWorkspace("system"));
			BaseFolders baseFolders =
					zendatra.folders.FoldersServiceUtils.getOrCreateBaseFoldersObject(dummyService);
			// Runs before m_currentItem and m_target are read.
			baseFolders.calculateCurrentLocationInformation();
			FolderItem folder = baseFolders.m_currentItem;
			if (baseFolders.m_target != null)
			{
				binder.addResultSet("TargetInfo", baseFolders.m_target.constructResultSet());
			}
			zendatra.folders.FoldersUtils.mergeResultSetRowIntoDatabinder(folder.constructResultSet(), binder, true);
			baseFolders.setDefaultSecurityGroup("fSecurityGroup", binder);
			zendatra.folders.FoldersServiceUtils.validateFolderOwner(binder, dummyService);
		}
		catch (Exception e)
		{
			Report.warning("idcrest", "Error getting Folder details for edit", e);
		}
	}

	/**
	 * Returns a fixed release info string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174663 $";
	}
}
