/*
 * Decides what the current user may do with a folder or document, and runs the checks around
 * subscribing to and unsubscribing from folders. Each test returns a string: "1" grants, "0"
 * denies, and "-1" means the document row could not be found. Permission tests use FolderItem
 * permissions, document access through checkAccess with exceptions for authors, entity ACL checks,
 * and workflow checks. The workflow check runs a sub-service against a temporary binder. All
 * methods share m_service, m_binder and m_workspace from ServiceHandler, and the workflow check
 * must always hand the service its original binder back.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.EntityValue;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FoldersServiceHandler extends ServiceHandler
{
	/**
	 * testDocPermissions compares against these values to decide which author exceptions apply
	 * after a plain access check fails.
	 */
	public static enum Capability
	{
		CREATE_CHILD_FOLDER, CREATE_CHILD_DOCUMENT, FILE_DOCUMENT, UNFILE_DOCUMENT, UPDATE_METADATA,
		UPDATE_SECURITY_GROUP, UPDATE_ACCOUNT, UPDATE_ACCESS_CONTROL_LIST, UPDATE_AUTHOR, MOVE, COPY, DELETE,
		PROPAGATE_METADATA, CHECK_OUT, CANCEL_CHECK_OUT, CHECK_IN, DELETE_REVISION, RESTORE_REVISION, LATEST_REVISION,
		FOLLOW, UNFOLLOW, APPROVE, SIGN_AND_APPROVE, REJECT, CREATE_DOCS_SHARE, REMOVE_DOCS_SHARE
	};	

	/**
	 * Returns true if values specified by the FldSecurityFieldMapping 
	 * table from new ResultSet are different than the ones
	 * in the old ResultSet.
	 *
	 * @param oldDocInfo old result set containing folder/doc info
	 * @param newDocInfo new result set containing folder/doc info
	 * @return true if security has changed, false otherwise.
	 */

	protected boolean isSecurityChanged( ResultSet oldDocInfo, ResultSet newDocInfo )
	{
		// A missing row on either side is reported as no change rather than an error.
		if( oldDocInfo == null || newDocInfo == null )
		{
			return false;
		}

		Table securityFieldsMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
		// Only indices[1], the fRealColumn position, is read below; it names the column looked up
		// in both result sets.
		int[] indices = TableUtils.getIndexList(securityFieldsMapTable, new String[] {"fFoldersColumn", "fRealColumn"});

		// iterate over the column mapping names between folders and idoc
		for(int i=0; i<securityFieldsMapTable.getNumRows(); ++i)
		{
			String fieldName = securityFieldsMapTable.getString(i, indices[1]);
			// Account fields count only when accounts are in use, and xClbra fields only when
			// entity security is on. dDocAuthor never counts as a security change.
			if(!SecurityUtils.m_useAccounts && fieldName.equalsIgnoreCase("dDocAccount"))
			{
				continue;
			}
			if(!SecurityUtils.m_useEntitySecurity && fieldName.startsWith("xClbra"))
			{
				continue;
			}
			if (fieldName.equalsIgnoreCase("dDocAuthor")) 
			{
				continue;
			}        
			String oldValue = oldDocInfo.getStringValueByName(fieldName);
			String newValue = newDocInfo.getStringValueByName(fieldName);
			// A field missing from the new row is treated as unchanged. The comparison ignores
			// case, so "Public" against "public" is no change. A null old value against any
			// non-null new value counts as a change.
			if(newValue != null)
			{
				if(!newValue.equalsIgnoreCase(oldValue))
				{
					return true;
				}
			}
		}
		return false;
	}
    
	/**
	 * Compares dDocAuthor with the current user's name, case-sensitively; a missing author never
	 * matches.
	 */
	protected boolean isAuthor(ResultSet rset)
	{
		String dUser = m_service.getUserData().m_name;
		String author = rset.getStringValueByName("dDocAuthor");
		if (author != null && author.equals(dUser)) 
		{
			return true;
		}
		return false;
	}

	protected boolean isAuthor(FolderItem item)
	{
		String dUser = m_service.getUserData().m_name;
		String authorField = "dDocAuthor";
		// Folders keep their owner in fOwner, while documents use dDocAuthor.
		if (!item.m_isLeaf) 
		{
			authorField = "fOwner";
		}
		String author = item.getFieldValue(authorField);
		if (author != null && author.equals(dUser)) 
		{
			return true;
		}
		return false;
	}

	protected boolean hasACL(ResultSet rset) 
	{
		String xClbraUserList =	rset.getStringValueByName("xClbraUserList");
		String xClbraRoleList =	rset.getStringValueByName("xClbraRoleList");
		String xClbraAliasList = rset.getStringValueByName("xClbraAliasList");
		// True when any one of the three entity lists is non-empty; null and "" both count as no
		// entry.
		if ((xClbraUserList != null && xClbraUserList.length() > 0)
				|| (xClbraRoleList != null && xClbraRoleList.length() > 0)
				|| (xClbraAliasList != null && xClbraAliasList.length() > 0)) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The folder-item form of the ACL check reads the f-prefixed copies of the same three lists.
	 */
	protected boolean hasACL(FolderItem item)
	{
		String fClbraUserList = item.getFieldValue("fClbraUserList");
		String fClbraRoleList = item.getFieldValue("fClbraRoleList");
		String fClbraAliasList = item.getFieldValue("fClbraAliasList");
		if ((fClbraUserList != null && fClbraUserList.length() > 0)
				|| (fClbraRoleList != null && fClbraRoleList.length() > 0)
				|| (fClbraAliasList != null && fClbraAliasList.length() > 0)) 
		{
			return true;
		}
		return false;
	}

	protected String testWorkflowPermissions(FolderItem item, String action, boolean isReloadDocInfo ) throws DataException, ServiceException
	{
		String result = "1";
		// Only make this call against actual documents.
		if(item != null && item.m_type != 1)
		{
			String docName = item.getFieldValue("dDocName");
			result = testWorkflowPermissions("dDocName", docName, action, isReloadDocInfo);
		}
		return result;
	}

	protected String testWorkflowPermissions(String type, String id, String action, boolean isReloadDocInfo) throws DataException, ServiceException
	{
		String result = "1";
		String docName = null;

		// Uses the cached SecurityProfileResultset when it is a DataResultSet. Otherwise it starts
		// from an empty set, which the query result below is copied into.
		DataResultSet docInfo = new DataResultSet();
		Object profileObj = m_service.getCachedObject("SecurityProfileResultset");
		if(profileObj instanceof DataResultSet)
		{
			docInfo = (DataResultSet)profileObj;
		}

		if (type.equalsIgnoreCase("dDocName"))
		{
			if (docInfo == null || !docInfo.isRowPresent())
			{
				ResultSet rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QlatestDocInfoByName", 
						"dDocName", id, isReloadDocInfo, m_binder, m_workspace);
				// If the fetched row lacks any of the three workflow state columns, it is fetched
				// again with reload forced to true, so the workflow sub-service sees those states.
				if (rset.getFieldInfoIndex("dWorkflowState") < 0 ||
						rset.getFieldInfoIndex("dPublishState") < 0 ||
						rset.getFieldInfoIndex("dReleaseState") < 0)
				{
					rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QlatestDocInfoByName", 
							"dDocName", id, true, m_binder, m_workspace);
				}
				
				docInfo.copy(rset);
			}
			docName = id;
		}
		else if (type.equalsIgnoreCase("dID"))
		{
			if (docInfo == null || !docInfo.isRowPresent())
			{
				ResultSet rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QdocInfo",
						"dID", id, isReloadDocInfo, m_binder, m_workspace);
				if (rset.getFieldInfoIndex("dWorkflowState") < 0 ||
						rset.getFieldInfoIndex("dPublishState") < 0 ||
						rset.getFieldInfoIndex("dReleaseState") < 0)
				{
					rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QdocInfo", 
							"dID", id, true, m_binder, m_workspace);
				}
				
				docInfo.copy(rset);
			}
			// The dID path needs a row to learn dDocName; with no row the test passes with "1".
			if (docInfo == null || !docInfo.first())
			{
				return result;
			}
			docName = docInfo.getStringValueByName("dDocName");
		}
		else
		{
			// A lookup type other than dDocName or dID skips the workflow check and passes.
			return result;
		}
		// retrieve local data of current binder
		DataBinder oldBinder = m_service.getBinder();
		// Snapshot of the request's local data, put back onto the service's binder in the finally
		// block so the sub-service cannot leave its values behind.
		Properties props = (Properties)m_binder.getLocalData().clone();
		oldBinder.m_localeDateFormat = null;
		DataBinder localBinder = new DataBinder();

		// copy local data
		localBinder.putLocal("dDocName",docName);

		String serviceName = null;
		// Both flags are recorded before the sub-service runs, so the finally block clears only
		// flags that the sub-service turned on.
		boolean isSignAndApprove = m_service.isConditionVarTrue("IsSignAndApprove");
		boolean isIgnoreAccounts = m_service.isConditionVarTrue("IgnoreAccounts");
		if (docInfo != null)
		{
			localBinder.addResultSet("DOC_INFO", docInfo);
		}

		// Actions are matched by substring in this order. "isUpdateRevSecurityGroup" picks the
		// update service here and is later denied if the document is in workflow. The match is
		// case-sensitive, so "signAndApprove" skips the "approve" branch.
		if(action.indexOf("checkout")>=0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_CHECKOUT";
		}
		else if (action.indexOf("isNewRev") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_CHECKIN";
		}
		else if (action.indexOf("isUpdateRev") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_UPDATE";
		}
		else if (action.indexOf("isDeleteRev") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_FOR_DELETE";
		}
		else if (action.indexOf("approve") >= 0)
		{
			// Approve, sign-and-approve and reject need the revision's dID; with no document row
			// the answer is "0" without running a service.
			serviceName = "FLD_CHECK_WORKFLOW_APPROVE";
			if (docInfo == null || !docInfo.first())
			{
				result = "0";
				return result;
			}
			String dID = docInfo.getStringValueByName("dID");
			localBinder.putLocal("dID",dID);
		}
		else if (action.indexOf("signAndApprove") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_SIGN_AND_APPROVE";
			if (docInfo == null || !docInfo.first())
			{
				result = "0";
				return result;
			}
			String dID = docInfo.getStringValueByName("dID");
			localBinder.putLocal("dID",dID);
		}
		else if (action.indexOf("reject") >= 0)
		{
			serviceName = "FLD_CHECK_WORKFLOW_REJECT";
			if (docInfo == null || !docInfo.first())
			{
				result = "0";
				return result;
			}
			String dID = docInfo.getStringValueByName("dID");
			localBinder.putLocal("dID",dID);
		}
		else 
		{
			// error
			String msg = LocaleUtils.encodeMessage("csFldIllegalTestWFAction", null, action);
			m_service.createServiceException(null, msg);
		}

		// execute service using the local data of binder
		try 
		{
			// The sub-service sees only localBinder, holding dDocName, DOC_INFO and possibly dID.
			// Any exception it throws means the workflow forbids the action.
			m_service.setBinder(localBinder);
			m_service.setCachedObject("DataBinder", localBinder);
			m_service.executeServiceSimple(serviceName);
		} 
		catch(Exception e) 
		{
			result = "0";
		}
		finally 
		{
			// restore binder's local data safely
			oldBinder.setLocalData(props);
			// The binder and the cached DataBinder are restored together, so later code in the
			// request sees the same binder through both paths.
			m_service.setBinder(oldBinder);
			m_service.setCachedObject("DataBinder", oldBinder);
			if (!isSignAndApprove && m_service.isConditionVarTrue("IsSignAndApprove"))
			{
				m_service.setConditionVar("IsSignAndApprove",false);
			}
			if (!isIgnoreAccounts && m_service.isConditionVarTrue("IgnoreAccounts"))
			{
				m_service.setConditionVar("IgnoreAccounts",false);
			}
		}

		if (result.equals("1"))
		{
			// IsWorkflow is read from localBinder after the sub-service ran. A document in
			// workflow may pass other checks but may not have its security group changed.
			if (StringUtils.convertToBool(localBinder.getLocal("IsWorkflow"), false))
			{
				if (action.indexOf("isUpdateRevSecurityGroup") >= 0)
				{
					result = "0";
				}
			}
		}
		
		return result;
	}

	/**
	 * Builds the entity list from the row's ACL fields and asks whether the current user holds
	 * desiredPriv on it.
	 */
	protected String testACLPermissions(ResultSet rset, int desiredPriv) throws ServiceException, DataException
	{
		String result = "0";
		DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
		List<EntityValue> entityValues = das.createEntityList(true);
		das.populateEntityList(entityValues, null, rset, false, true);
		if(das.hasEntityPrivilege(m_service.getUserData().m_name, entityValues, desiredPriv))
			result = "1";
		return result;
	}

	protected String testACLPermissions(FolderItem item, int desiredPriv) throws ServiceException, DataException
	{
		String result = "0";
		DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
		// A folder item has no ResultSet, so its field map is wrapped into one for
		// populateEntityList, using the folders-specific entity list.
		List<EntityValue> entityValues = FoldersSecurityUtils.fldCreateEntityList();
		Properties props = new Properties();
		
		props.putAll(item.getAllFieldValuesAsMap());
		ResultSet rset = ResultSetUtils.createResultSetFromProperties(props);
		das.populateEntityList(entityValues, null, rset, false, true);
		if(das.hasEntityPrivilege(m_service.getUserData().m_name, entityValues, desiredPriv))
			result = "1";
		return result;
	}
	
	protected String testFollowUnfollowPermissions(
			FolderItem item,
			String type,
			boolean isTestFollow,
			int flags) throws ServiceException, DataException
	{
		String result = "0";
		String folderApp = item.getFieldValue("fApplication");
		// Query and framework.cloud folders can never be followed or unfollowed; everything else
		// first needs read permission.
		if(folderApp != null && (folderApp.equalsIgnoreCase("query") || folderApp.equalsIgnoreCase("framework.cloud")))
		{
			return result;
		}
		result = testReadPermissions(item, flags);

		if(result.equals("1")) 
		{
			String subscriptionID = item.m_id;
			int subscriptionType = item.m_type;
			// Following by dDocName subscribes to the document as type 3 ("Basic"). Otherwise the
			// item's own id and type are used, and type 1 maps to "Folder". Any other type sets no
			// dSubscriptionType.
			if (type.equals("dDocName")) {
				subscriptionID = item.getFieldValue("dDocName");
				subscriptionType = 3;
			}
			DataBinder db = new DataBinder();
			db.putLocal("dSubscriptionAlias", m_service.getUserData().m_name);
			db.putLocal("dSubscriptionID", subscriptionID);
			if (subscriptionType == 1) {
				db.putLocal("dSubscriptionType", "Folder");
			} else if (subscriptionType == 3) {
				db.putLocal("dSubscriptionType", "Basic");
			}
			ResultSet rset = m_workspace.createResultSet("QisSubscribed", db);
			// Follow is denied when a subscription already exists, and unfollow is denied when
			// none exists. For example, isTestFollow false with an empty QisSubscribed result
			// gives "0".
			if ((isTestFollow && rset != null && !rset.isEmpty()) ||
					(!isTestFollow && (rset == null || rset.isEmpty()))) {
				result = "0";
			}
		}

		return result;
	}

	/**
	 * Tests for Contribute permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Contribute permission for the object
	 */
	protected String testContributePermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// The flags go unchanged to FolderItem; the boolean is turned into "1" or "0" to match the
		// other tests here.
		if(item.hasContributePermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}	
	
	/**
	 * Tests for Edit permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Edit permission for the object
	 */
	protected String testEditPermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Same conversion as the Contribute test, for edit rights.
		if(item.hasEditPermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}
	
	/**
	 * Tests for read permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Read permission for the object
	 */
	protected String testReadPermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// testFollowUnfollowPermissions relies on this read test before looking at subscriptions.
		if(item.hasReadPermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}

	/**
	 * Tests for delete permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Delete permission for the object
	 */
	protected String testDeletePermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Same "1"/"0" conversion for delete rights.
		if(item.hasDeletePermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}
	
	/**
	 * Tests for write permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Write permission for the object
	 */
	protected String testWritePermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Same "1"/"0" conversion for write rights.
		if(item.hasWritePermissions(flags))
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}
	
	/**
	 * Tests for admin permission.
	 * 
	 * @param item the folder or file item to check for
	 * @param flags the flags passed on to the permission check
	 * @return whether the current user has the Admin permission for the object
	 */
	protected String testAdminPermissions(FolderItem item, int flags) throws ServiceException, DataException
	{
		String result = null;
		// Unlike the other tests, this reads the whole permission mask. For example, a mask of 15
		// has bit 8 set and gives "1", while 7 gives "0".
		int permissions = item.getPermissions(flags);
		// admin permission bit
		if((permissions & 8) != 0)
		{
			result = "1";
			}
		else
		{
			result = "0";
		}
		return result;
	}

	protected String testDocPermissions(String dID, int desiredPriv, Capability capability) throws ServiceException, DataException
	{
		// Loads the revision row by dID without forcing a reload, then applies the same checks as
		// the ResultSet form.
		ResultSet rset = FoldersUtils.fldGetDocInfoForCapabilityTest("QdocInfo", "dID", dID, false, m_binder, m_workspace);
		
		return testDocPermissions(rset, desiredPriv, capability);
	}

	protected String testDocPermissions(ResultSet rset, int desiredPriv, Capability capability) throws ServiceException, DataException
	{
		String result = "-1";
		// With no row there is nothing to check, and "-1" tells callers the document was not
		// found.
		if (rset == null || !rset.first())
		{
			// error, something is wrong
			return result;
		}

		if(m_service.checkAccess(m_binder, rset, desiredPriv))
		{
			result = "1";
		}
		else
		{
			result = "0";
		}

		// authors may be granted some rights even if they otherwise lack
		// permission to do so
		if(result.equals("0") && desiredPriv == 4 &&
				m_service.checkAccess(m_binder, rset, 1) &&
				SharedObjects.getEnvValueAsBoolean("AuthorDelete", false) &&
				isAuthor(rset))
		{
			result = "1";
		}
		else if ((capability == Capability.UPDATE_SECURITY_GROUP || capability == Capability.UPDATE_ACCOUNT) && result.equals("0") &&
				desiredPriv == 8 && m_service.checkAccess(m_binder, rset, 2) &&
				isAuthor(rset))
		{
			result = "1";
		}
		else if (capability == Capability.UPDATE_AUTHOR && result.equals("0") &&
				desiredPriv == 8 &&
				SharedObjects.getEnvValueAsBoolean("AllowOwnerToChangeAuthor", false) &&
				isAuthor(rset))
		{
			result = "1";
		}
		else if ((capability == Capability.UPDATE_ACCESS_CONTROL_LIST || capability == Capability.RESTORE_REVISION) && result.equals("0") && desiredPriv == 8 &&
				m_service.checkAccess(m_binder, rset, 2) &&
				isAuthor(rset) && !hasACL(rset))
		{
			result = "1";
		}
		else if ((capability == Capability.UPDATE_ACCESS_CONTROL_LIST || capability == Capability.RESTORE_REVISION) && result.equals("0") && desiredPriv == 8 &&
				m_service.checkAccess(m_binder, rset, 2))
		{
			result = testACLPermissions(rset, 8);
		}
		return result;
	}

	protected String testLatestRevision(String dID) throws ServiceException, DataException
	{
		String result = "-1";
		// A DOC_INFO set already in the binder is trusted over a fresh query.
		ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
		if (docInfo == null)
		{
			MapParameters map = new MapParameters(new HashMap<String,Object>());
			map.setObject("dID",dID);
			ResultSet rset = m_workspace.createResultSet("QlatestdID",map);
			// Compares dID with the first column of QlatestdID. For example, dID "42" with latest
			// "45" gives "0". An empty result leaves "-1".
			if (rset != null && !rset.isEmpty())
			{
				String latestdID = rset.getStringValue(0);
				if (dID.equals(latestdID))
				{
					result = "1";
				}
				else
				{
					result = "0";
				}
			}
		}
		else
		{
			String revRank = null;
			if (!docInfo.isEmpty())
			{
				revRank = docInfo.getStringValueByName("dRevRank");
			}
			// A dRevRank of "0" marks the latest revision; an empty DOC_INFO set has no rank and
			// gives "0".
			if ((revRank != null) && revRank.equals("0"))
			{
				result = "1";
			}
			else
			{
				result = "0";
			}
		}
		return result;
	}

	/**
	 * Returns the revision GUID (fFileGUID) for the file whose name is the specified
	 * docName. For an internal test the GUID is taken from the local data if present;
	 * otherwise, it is obtained from a query.
	 *
	 * @param docName the name of a file
	 * @param isInternalTest whether this a test of internal privilege
	 * @return the revision GUID
	 */
	protected String getFileGUIDByDocName( String docName, boolean isInternalTest )
			throws DataException, ServiceException
	{
		String fileGUID = null;

		if ( isInternalTest )
		{
			fileGUID = m_binder.getAllowMissing("fFileGUID");
		}
		// An absent or blank binder value, or any non-internal test, falls back to the owner file
		// GUID lookup.
		if ( fileGUID == null || fileGUID.isEmpty() )
		{
			fileGUID = FoldersUtils.getOwnerFileGUID(docName, m_workspace);
		}
		return fileGUID;
	}
	
	/**
	 * Returns whether a file item is filed or not.
	 *
	 * @param item the file item to check; folders are rejected
	 * @return true if the item is filed. false is the item is not filed.
	 */
	protected boolean isDocFiled( FolderItem item ) throws DataException, ServiceException
	{
		int itemType = item.m_type;
		// Folders are refused outright rather than answered false, because filing applies only to
		// files.
		if ( itemType == 1 )
		{
			String msg = LocaleUtils.encodeMessage("csFldUnableToCheckFileStatusForFolders", null);
			throw new ServiceException(msg);
		}

		boolean isFiled = false;
		// A file counts as filed when getParent(0) returns a parent folder.
		FolderItem parentFolder = item.getParent(0);
		if ( parentFolder != null )
		{
			isFiled = true;
		}
		return isFiled;
	}


	//----------------- Services -----------------//
	@IdcServiceAction
	public void preSubscribeFolder() throws ServiceException, DataException
	{
		String folderType = m_binder.getLocal("fFolderType");
		String folderApp = m_binder.getLocal("fApplication");
		String fIsInTrash = m_binder.getLocal("fIsInTrash");
		// If the request lacks any of the folder type, application or trash flag, all three are
		// read from the parent folder named by fParentGUID. A missing fParentGUID fails the
		// request.
		if(folderType == null || folderApp == null || fIsInTrash == null) {
			String parentGUID = m_binder.getLocal("fParentGUID");
			if(parentGUID == null) {
				String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2","fParentGUID");
				throw new ServiceException(msg);
			}
			Map args = new HashMap();
			args.put("fFolderGUID", parentGUID);
			ResultSet rset = m_workspace.createResultSet("QfldFolderById", new MapParameters(args));
			if(rset != null && rset.first()) {
				folderType =  rset.getStringValueByName("fFolderType");
				folderApp = rset.getStringValueByName("fApplication");
				fIsInTrash = rset.getStringValueByName("fIsInTrash");
			}
		}
		// Items in the trash cannot be subscribed to.
		if(fIsInTrash.equals("1")) {
			String msg = LocaleUtils.encodeMessage("csFldCantActOnItemInTrash", null);
			m_service.createServiceException(null, msg);
		}
		// Soft folders and query folders are refused, matching the query-folder-or-shortcut
		// message.
		if((folderType != null && folderType.equalsIgnoreCase("soft")) || (folderApp != null && folderApp.equalsIgnoreCase("query"))) {
			String msg = LocaleUtils.encodeMessage("csFldUnableToSubscribeQueryFolderOrShortcut", null);
			throw new ServiceException(msg);
		}
		String userName = m_service.getUserData().m_name;
		String folderGUID =	m_binder.getLocal("fParentGUID");
		// The FLD_USERS root and the current user's own FAVORITES folder are treated as read-only
		// for subscription.
		if(folderGUID != null && ((folderGUID.equals("FLD_USERS"))||(folderGUID.equals("FLD_USER:" + userName + ":FAVORITES"))))
		{
			String msg = LocaleUtils.encodeMessage("csFldReadOnlyFolder",null,folderGUID);
			m_service.createServiceException(null, msg);
		}
	}
	
	@IdcServiceAction
	public void postSubscribeFolder() throws ServiceException, DataException
	{
		// add the fFolderName to the local data
		String folderGUID = m_binder.getLocal("fFolderGUID");
		// Without fFolderGUID no name is added, but the dialog can still be built.
		if ( null != folderGUID )
		{
			MapParameters map = new MapParameters(new HashMap<String,Object>());
			map.setObject("fFolderGUID",folderGUID);
			ResultSet rset = m_workspace.createResultSet("QfldFolderById", map);
			if ( null != rset )
			{
				String folderName = rset.getStringValueByName("fFolderName");
				m_binder.putLocal("fFolderName", folderName);
			}
		}
		boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder,"constructDialog",false);
		// Only when the request asks for constructDialog are the confirmation dialog and folder
		// listing markup built.
		if ( constructDialog )
		{
			FoldersServiceUtils.constructStandardDialog("fld_did_subscribe_folder_dialog", m_binder, m_service);
			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			baseFolders.constructFolderListingMarkup();
		}
	}
	
	@IdcServiceAction
	public void preUnsubscribeFolder() throws ServiceException, DataException
	{
		// default the subscription alias to the current user
		String aliasType = m_binder.getLocal("dSubscriptionAliasType");
		String alias = m_binder.getLocal("dSubscriptionAlias");
		// Empty or absent values are defaulted, so the unsubscribe removes the current user's own
		// user-type subscription.
		if ( aliasType == null || aliasType.length() == 0 )
		{
			aliasType = "user";
			m_binder.putLocal("dSubscriptionAliasType", aliasType);
		}
		if ( alias == null || alias.length() == 0 )
		{
			alias = m_service.getUserData().m_name;
			m_binder.putLocal("dSubscriptionAlias", alias);
		}
	}	
}
