/*
 * Adjusts the contribute check for cloud folders. During a folder copy (IsFldCopy), bit value 2 of
 * the item's permission set 0 alone decides; otherwise the base check applies unchanged.
 */
package zendatra.documents.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderSecurityImplementor;

/**
 * Provide security for Cloud Folders
 */
public class CloudFolderSecurityImplementor extends FolderSecurityImplementor {

	/**
	 * During a folder copy, checks the contribute privilege in the item's own permissions
	 */
	public boolean hasContributePermissions(FolderItem item, int docCreatemode) throws DataException,
			ServiceException {
		
		boolean hasPermission = false;
		boolean isFldCopy = m_service.isConditionVarTrue("IsFldCopy");
		if(isFldCopy)
		{			
			int permissions = item.getPermissions(0);
			if((permissions & 2) != 0)
			{
				hasPermission = true;
			}
			// Returns here during a copy, so the base check and docCreatemode are not consulted.
			return hasPermission;
		}		
		return super.hasContributePermissions(item, docCreatemode);
	}


	public static Object idcVersionInfo(Object dummy)
	{
		return"releaseInfo=dev,releaseRevision=$Rev: 134422 $";
	}
}
