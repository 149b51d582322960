/*
 * Decides whether the current user may perform one of a fixed set of folder and document actions
 * on an item named by a folder GUID, file GUID, dID or dDocName, and answers with the string "1",
 * "0" or "-1". testCapability first maps a dDocName to its file GUID where one exists. A switch on
 * the capability then loads the item through FoldersUtils.fldGetFolderItemForCapabilityTest and
 * chains permission helpers (read, write, edit, delete, admin, ACL, document and workflow tests),
 * each later step running only while the result is still "1". Built-in system folders, read-only
 * folders and items in the shared-with-me or shared-by-me views are refused by id or suffix,
 * either before or after the permission checks. A granted result for anything but a folder goes
 * last to the postTestCapability plugin filter, which reads binder locals and cached service
 * objects that are set just before the filter runs and cleared just after.
 */
package zendatra.folders;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs as a service handler, so m_binder, m_service and m_workspace belong to the request being
 * served. Every check takes the user from m_service and reads binder values such as docFileGUID
 * and fParentGUID that the caller may have put there.
 */
public class FoldersServiceHandler extends ServiceHandler {
	/** Capability Enum represents the capabilities **/
	public enum Capability {
		/**
		This capability determines if a user has the ability to create a new sub-folder inside a folder. 
		*/
		CREATE_CHILD_FOLDER,
		
		/**
		This capability determines if a user has the ability to create a new document inside a folder. 
		*/
		CREATE_CHILD_DOCUMENT,
		
		/**
		This capability determines if a user has the ability to file a document into a folder.
		*/
		FILE_DOCUMENT,
		
		/**
		This capability determines if a user has the ability to remove a shortcut document.
		*/
		UNFILE_DOCUMENT,
		
		/**
		This capability determines if a user has the ability to update the metadata of a folder/shortcut document. 
		*/
		UPDATE_METADATA,
		
		/**
		This capability determines if a user has the ability to update the security group of a folder/document. 
		*/
		UPDATE_SECURITY_GROUP,
		
		/**
		This capability determines if a user has the ability to update the account of a folder/document. 
		*/
		UPDATE_ACCOUNT,
		
		/**
		This capability determines if a user has the ability to update the access control list of a folder/document.
		*/
		UPDATE_ACCESS_CONTROL_LIST,
		
		/**
		This capability determines if a user has the ability to change the author of a folder/document.
		*/
		UPDATE_AUTHOR,
		
		/**
		This capability determines if a user has the ability to move a folder/shortcut document to a different location. 
		*/
		MOVE,
		
		/**
		This capability determines if a user has the ability to copy a folder/shortcut document to a different location. 
		*/
		COPY,
		
		/**
		This capability determines if a user has the ability to delete a folder/shortcut document.
		*/
		DELETE,
		
		/**
		This capability determines if a user has the ability to initiate the metadata propagation on a folder. 
		Note that users cannot initiate metadata propagation on the built-in shared folder (FLD_ENTERPRISE_LIBRARY).
		*/
		PROPAGATE_METADATA,
		
		/**
		This capability determines if a user has the ability to check-out a document. 
		*/
		CHECK_OUT,
		
		/**
		This capability determines if a user has the ability to cancel check-out a document.
		*/
		CANCEL_CHECK_OUT,
		
		/**
		This capability determines if a user has the ability to check-in a document. 
		*/
		CHECK_IN,
		
		/**
		This capability determines if a user has the ability to delete a document revision(s). 
		*/
		DELETE_REVISION,
		
		/**
		This capability determines if a user has the ability to restore a document revision(s). 
		*/
		RESTORE_REVISION,
		
		/**
		This capability determines if the document is the latest revision.
		*/
		LATEST_REVISION,
		
		/**
		This capability determines if a user has the ability to follow a folder/shortcut document. 
		*/
		FOLLOW,
		
		/**
		This capability determines if a user has the ability to unfollow a folder/shortcut document. 
		*/
		UNFOLLOW,
		
		/**
		This capability determines if a user has the ability to approve a document as a reviewer or approver. 
		The workflow state of the document is checked for this capability.
		*/
		APPROVE,
		
		/**
		This capability determines if a user has the ability to sign & approve a document as an approver. 
		The workflow state of the document is checked for this capability.
		*/
		SIGN_AND_APPROVE,
		
		/**
		This capability determines if a user has the ability to reject a document as a reviewer or approver. 
		The workflow state of the document is checked for this capability.
		*/
		REJECT,
		
		/**
		This capability determines if a user has the ability to create a docs share. 
		*/
		CREATE_DOCS_SHARE,
		
		/**
		This capability determines if a user has the ability to remove a docs share. 
		*/
		REMOVE_DOCS_SHARE
	}

	/**
	* Given a capability, info about the item to check against and whether or not the call is internal,
	* testCapability will tell you if you can or cannot perform that action.
	*
	* @param folders - Instance of BaseFolders
	* @param type - The type of input (e.g. fFolderGUID, fFileGUID, dID, dDocName)
	* @param id - Identifier to check against
	* @param capability - Capability that need to be test (e.g. UPDATE_SECURITY_GROUP)
	* @param isInternal - If true, this is called from internal code and not through external service call
	* @return String result. "1" if allowed, "0" if not, "-1" if the capability does not apply to the type.
	* @throws DataException, ServiceException
	*/	
	protected String testCapability(BaseFolders folders, String type, String id
		, Capability capability,boolean isInternal) throws ServiceException, DataException {
		
		// print trace that testing started for type and id.
		Report.trace("capabilitytesting",
					"Start testing " + capability + " for " + type + "=" + id, null);
			
		// -1 is kept when the capability does not apply to the given type. For example, fFileGUID
		// with CHECK_OUT fails every type test and returns -1 unchanged.
		String result = "-1";
		// itemID is the typed key handed to the folder lookup; type fFolderGUID with id FLD_ROOT
		// gives fFolderGUID:FLD_ROOT. Type names are compared ignoring case throughout, while ids
		// are compared exactly.
		String itemID = type + ":" + id;
		if (type.equalsIgnoreCase("dDocName")) {
		// getting fileGUID if possible
			String fileGUID = m_binder.getLocal("docFileGUID");
			// getFileGUIDByDocName is asked only when the binder's docFileGUID is null or empty,
			// so a caller-supplied GUID always wins over the lookup by name.
			if (fileGUID == null || fileGUID.length() == 0) {
				fileGUID = getFileGUIDByDocName(id, isInternal);
			}
			// When a GUID is found, a document DOC1 whose file GUID is G1 is tested as
			// fFileGUID:G1; otherwise itemID stays dDocName:DOC1. The original type and id are
			// still what the type tests and checkout status calls below use.
			if (fileGUID != null && fileGUID.length() > 0) {
				itemID = "fFileGUID:" + fileGUID;
				}
			}
		// getting user name for validations			
		String userName = m_service.getUserData().m_name;
		// Every case ends in a break, including the early breaks inside nested ifs, so no case
		// runs into the next. An early break always follows setting result to 0, so it also skips
		// the post-test filter, which runs only on 1.
		switch (capability) {
		case CREATE_CHILD_FOLDER:
		case CREATE_CHILD_DOCUMENT: {
		// validating permissions
			if (type.equalsIgnoreCase("fFolderGUID")) {
				// Creating children is refused outright in the users folder, the current user's
				// favorites folder (FLD_USER:<user name>:FAVORITES) and any system library,
				// decided from the id before any lookup.
				if (id.equals("FLD_USERS") || id.equals("FLD_USER:" + userName + ":FAVORITES") 
						|| id.equals("FLD_SYSTEM_LIBRARY") 
						|| FoldersUtils.isSystemLibrary(id)) {
					result = "0";
					break;
					} else if (capability.equals(Capability.CREATE_CHILD_DOCUMENT) && id.equals("FLD_ENTERPRISE_LIBRARY")) {
						result = "0";
						break;
						} else if (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME")){
							result = "0";
							break;
							} else {
							// Folder lookups in this method pass the flag value 1024 and file or
							// document lookups pass 2049; the value goes to
							// fldGetFolderItemForCapabilityTest unchanged.
							int flags = 1024;
							FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
							// A missing item or a shortcut leaves result at -1. A read-only folder
							// gives 0 before the contribute test is run.
							if (folderItem != null && !folderItem.isShortcut()) {
								if (FoldersUtils.isReadOnlyFolder(folderItem)) {
									result = "0";
									break;
									}
							// running test Contribute Permission	
								result = testContributePermissions(folderItem,0);
								}
							break;
							}
			} else {
				// Any type other than fFolderGUID leaves result at -1 for both create
				// capabilities.
				break;
				}
			}
		case FILE_DOCUMENT: {
			// Filing is tested only by document name, which is why itemID may already point at the
			// owning file GUID.
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// performing Write Permission
					result = testWritePermissions(folderItem,0);
					// Write permission alone is not enough: a document that is already filed, or
					// whose item lacks its original name, is refused.
					if (result.equals("1") && isDocFiled(folderItem)) {
						result = "0";
						}
					if (result.equals("1") && !FoldersUtils.hasOriginalName(folderItem)) {
						result = "0";
						}
					}
				}
			break;
			}
		case UNFILE_DOCUMENT: {
			if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				// A shortcut reached by file GUID is not tested here, but a dDocName lookup goes
				// ahead whether or not its item is a shortcut.
				if (folderItem != null && (!folderItem.isShortcut() || type.equalsIgnoreCase("dDocName")) ) {
			// performing Delete Permissions
					result = testDeletePermissions(folderItem, 0);
					// With the AuthorDelete setting on (it defaults to false), a user refused
					// delete rights may still proceed if they can read the item and are its
					// author. The author comes from dDocAuthor for document names and from fOwner
					// for file GUIDs.
					if (result.equals("0") && SharedObjects.getEnvValueAsBoolean("AuthorDelete", false)) {
						if (folderItem.hasReadPermissions(0)) {
							String authorField = "dDocAuthor";
							if (!type.equalsIgnoreCase("dDocName")) {
								authorField = "fOwner";
								}
							String author = folderItem.getFieldValue(authorField);
							if (author != null && author.equals(userName)) {
								result = "1";
								}
							}	
						}
					// These checks run after the author override, so they can still turn an
					// author's 1 into 0: the document must be filed and its parent folder must not
					// be read-only.
					if (result.equals("1") && !isDocFiled(folderItem)) {
						result = "0";
						}
					if (result.equals("1") && FoldersUtils.isReadOnlyFolder(folderItem.getParent(0))) {
						result = "0";
						}
					}
				}
			break;
			}
		case UPDATE_METADATA: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID")) {
				// System libraries, and folders that FoldersUtils reports read-only for this user,
				// never allow metadata updates; this is decided by id without loading the folder.
				if (type.equalsIgnoreCase("fFolderGUID")&& (id.equals("FLD_SYSTEM_LIBRARY") 
						|| FoldersUtils.isSystemLibrary(id) 
						|| FoldersUtils.isReadOnlySystemFolder(id, userName))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID")) {
					flags = 2049; 
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// performing Edit permissions
					result = testEditPermissions(folderItem, 0);
					// The enterprise library also needs admin permission, so an editor without
					// admin rights ends with 0 there.
					if (result.equals("1") && type.equalsIgnoreCase("fFolderGUID") && id.equals("FLD_ENTERPRISE_LIBRARY")) {
						result = testAdminPermissions(folderItem, 0);
						}
					if (result.equals("1") && type.equalsIgnoreCase("fFolderGUID") && FoldersUtils.isReadOnlyFolder(folderItem)) {
						result = "0";
						break;
						} 
					// The parent is needed to spot shortcuts that sit directly inside a shared
					// view.
					if (result.equals("1")) {
						String parentGUID = null;
						// Internal callers may pass fParentGUID in the binder, and it takes the
						// place of the loaded parent. External calls always use the item's own
						// parent; a parent that does not exist leaves parentGUID null, which skips
						// the shortcut part of the test.
						if (isInternal) { 						
							parentGUID = m_binder.getAllowMissing("fParentGUID");
							}
						if (parentGUID == null) {							
							FolderItem parent = folderItem.getParent(0);
							if (parent != null && parent.m_doesExist) {
								parentGUID = parent.m_id;
								}
							}
						// Refused when the folder itself is a shared view, or when a shortcut's
						// parent id ends in :SHARED_WITH_ME or :SHARED_BY_ME.
						if ((type.equalsIgnoreCase("fFolderGUID") && 
								(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) ||
								(parentGUID != null && folderItem.isShortcut() && 
									(parentGUID.endsWith(":SHARED_WITH_ME") || parentGUID.endsWith(":SHARED_BY_ME")))) {
							result = "0";
							}
						}
					// The isUpdateRev workflow test comes last, so it is reached only after every
					// folder rule has passed.
					if (result.equals("1")) {
			// performing workFlow Permission	
						result = testWorkflowPermissions(folderItem, "isUpdateRev", false);
						}
					}
				} else if (type.equalsIgnoreCase("dID")) {
					// A revision id is tested with the document permission value 2, and then the
					// revision's workflow state is tested with isUpdateRev.
					result = testDocPermissions(id, 2, capability);
					if (result.equals("1")) {
						result = testWorkflowPermissions(type, id, "isUpdateRev", false);
						}
					}
			// Files and revisions must also have checkout status 0; any other value from
			// docCheckoutStatus turns an allowed update into 0. Folders skip this step.
			if ((type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dID")) && result.equals("1")) {
			// getting CheckoutStatus
				int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
					if (status != 0) {
						result = "0";
						}
					}
			break;
			} 
		case UPDATE_SECURITY_GROUP:
		case UPDATE_ACCOUNT: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				int flags = 1024; 
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
					// The folder's author needs only write permission, while anyone else needs
					// delete permission to change its security group or account.
					if (isAuthor(folderItem)) {
			// performing Write Permission
						result = testWritePermissions(folderItem,0);
						} else {
			// performing Delete Permission
							result = testDeletePermissions(folderItem,0);
							} 
					// Read-only system folders and read-only folders are refused only after the
					// permission check, so they yield 0 rather than -1.
					if (result.equals("1") && type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isReadOnlyFolder(folderItem))) {
						result = "0";
						}
					if (result.equals("1") && (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}				
				} else if (type.equalsIgnoreCase("dID")) {
					// Revision ids are tested with the value 8, must have checkout status 0, and
					// must then pass a workflow test whose action depends on which field is
					// changing.
					result = testDocPermissions(id, 8, capability);
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
			// performing workFlow Permission	
							String action = "isUpdateRev";
							// UPDATE_SECURITY_GROUP asks the workflow about
							// isUpdateRevSecurityGroup, while UPDATE_ACCOUNT keeps isUpdateRev.
							if (capability.equals(Capability.UPDATE_SECURITY_GROUP)) {
								action = "isUpdateRevSecurityGroup";
								} 
							result = testWorkflowPermissions(type, id, action, false);
							}
					}
			break;
			} 
		case UPDATE_ACCESS_CONTROL_LIST: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				int flags = 1024;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
					// An author may change a folder's ACL with write permission only while the
					// folder has no ACL yet. Once one exists, and for anyone who is not the
					// author, admin permission is tried first.
					if (isAuthor(folderItem) && !hasACL(folderItem)) {
			// performing Write Permission
						result = testWritePermissions(folderItem,0);
						} else {
			// performing Admin Permission
							result = testAdminPermissions(folderItem,0);
							// Without admin rights the user can still qualify by holding delete
							// permission and then passing the ACL permission test with the value
							// 8; failing either gives 0.
							if (result.equals("0")) {
								result = testDeletePermissions(folderItem,0);
								if (result.equals("1")) {
			// performing ACL Permission
									result = testACLPermissions(folderItem,8);
									} 
								}
							}
					if (result.equals("1") && (FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isReadOnlyFolder(folderItem))) {
						result = "0";
						}
					if (result.equals("1") && (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}
				} else if (type.equalsIgnoreCase("dID")) {
					// The revision path follows the same order as UPDATE_SECURITY_GROUP: the
					// document test with 8, checkout status 0, then the isUpdateRev workflow test.
					result = testDocPermissions(id, 8, capability);
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
			// performing workflow Permission	
							result = testWorkflowPermissions(type, id, "isUpdateRev", false);
							}
					}
			break;
			} 
		case UPDATE_AUTHOR: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				int flags = 1024;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
			// performing Admin Permission
					result = testAdminPermissions(folderItem,0);
					// An owner without admin rights may change the author only when
					// AllowOwnerToChangeAuthor is enabled, which defaults to false. Read-only and
					// shared-view vetoes still apply afterwards.
					if (result.equals("0") && isAuthor(folderItem) && SharedObjects.getEnvValueAsBoolean("AllowOwnerToChangeAuthor", false)) {
						result = "1";
						}
					if (result.equals("1") && (FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isReadOnlyFolder(folderItem))) {
						result = "0";
						}
					if (result.equals("1") && (itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}
				} else if (type.equalsIgnoreCase("dID")) {
					// Revision ids go through the same three steps as the account and ACL
					// capabilities: document test with 8, checkout status 0, then workflow.
					result = testDocPermissions(id, 8, capability);
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
			// performing Workflow Permission 
							result = testWorkflowPermissions(type, id, "isUpdateRev", false);
							}
					}
			break;
			} 
		case MOVE: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				// The system library, system libraries and folders that are read-only system
				// folders for this user cannot be moved; this is decided from the id before the
				// item is loaded.
				if (type.equalsIgnoreCase("fFolderGUID") && (id.equals("FLD_SYSTEM_LIBRARY") || 
						FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
					flags = 2049;
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					// A folder cannot be moved when it or its parent is read-only, and this is
					// checked before any permission test.
					if (type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlyFolder(folderItem) || FoldersUtils.isReadOnlyFolder(folderItem.getParent(0)))) {
						result = "0";
						break;
						}
					// Moving a shortcut needs only read permission on it, while moving a real
					// folder or file needs write permission.
					if (folderItem.isShortcut()) {
			// performing Read Permissions
						result = testReadPermissions(folderItem, 0);
						} else {
			// performing Write Permissions
							result = testWritePermissions(folderItem,0);
							}
					if (result.equals("1")) {
						FolderItem parent = folderItem.getParent(0);
						// Three vetoes apply once permission is granted: an unfiled document named
						// by dDocName, a folder that is itself a shared view, and a shortcut whose
						// existing parent is a shared view.
						if ((type.equalsIgnoreCase("dDocName") && !isDocFiled(folderItem)) ||
								( type.equalsIgnoreCase("fFolderGUID") && 
										(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) ||
								(parent != null && parent.m_doesExist && folderItem.isShortcut() && 
									(parent.m_id.endsWith(":SHARED_WITH_ME") || parent.m_id.endsWith(":SHARED_BY_ME")))) {
							result = "0";
							}
						}
					// Leaf items whose item lacks its original name cannot be moved; the m_isLeaf
					// test keeps folders out of this rule.
					if (result.equals("1") && folderItem.m_isLeaf && !FoldersUtils.hasOriginalName(folderItem)) {
						result = "0";
						}
					}
				}
			break;
			}
		case COPY: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				// Copy uses the same id-based exclusions as move but checks neither read-only
				// folders nor shared views, only permission, filing and the original-name rule.
				if (type.equalsIgnoreCase("fFolderGUID") && 
						(id.equals("FLD_SYSTEM_LIBRARY") || FoldersUtils.isReadOnlySystemFolder(id, userName) || FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
					flags = 2049;
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					if (folderItem.isShortcut()) {
			// performing Read Permissions
						result = testReadPermissions(folderItem, 0);
						} else {
							result = testWritePermissions(folderItem,0);
							}
					if (result.equals("1") && type.equalsIgnoreCase("dDocName") && !isDocFiled(folderItem)) {
						result = "0";
						}
					if (result.equals("1") && folderItem.m_isLeaf && !FoldersUtils.hasOriginalName(folderItem)) {
						result = "0";
						}
					}
				}
			break;
			}
		case DELETE: {
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
				// Unlike move and copy, delete also refuses the enterprise library by id.
				if (type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlySystemFolder(id, userName) 
						|| id.equals("FLD_ENTERPRISE_LIBRARY") || id.equals("FLD_SYSTEM_LIBRARY") 
						|| FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("fFileGUID") || type.equalsIgnoreCase("dDocName")) {
					flags = 2049; 
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					if (type.equalsIgnoreCase("fFolderGUID") && (FoldersUtils.isReadOnlyFolder(folderItem) || FoldersUtils.isReadOnlyFolder(folderItem.getParent(0)))) {
						result = "0";
						break;
						}
			// performing Delete Permission
					result = testDeletePermissions(folderItem, 0);
					// This is the same author override as UNFILE_DOCUMENT: a refused delete
					// becomes 1 for an author with read access when AuthorDelete is set.
					if (result.equals("0") && SharedObjects.getEnvValueAsBoolean("AuthorDelete", false)) {
						if (folderItem.hasReadPermissions(0)) {
							String authorField = "dDocAuthor";
							if (!type.equalsIgnoreCase("dDocName")) {
								authorField = "fOwner";
								}
							String author = folderItem.getFieldValue(authorField);
							if (author != null && author.equals(userName)) {
								result = "1";
								}
							}
						}
					// The shared-view test reuses the parent resolution from UPDATE_METADATA, so
					// internal callers can steer it through fParentGUID.
					if (result.equals("1")) {
						String parentGUID = null;
						if (isInternal) { 						
							parentGUID = m_binder.getAllowMissing("fParentGUID"); 						
							}
						if (parentGUID == null) {							
							FolderItem parent = folderItem.getParent(0);
							if (parent != null && parent.m_doesExist) {
								parentGUID = parent.m_id;
								}
							}
						if ((type.equalsIgnoreCase("fFolderGUID") && 
								(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) || 
								(parentGUID != null && folderItem.isShortcut() && 
										(parentGUID.endsWith(":SHARED_WITH_ME") || parentGUID.endsWith(":SHARED_BY_ME")))) {
							result = "0";
							}
						}
					// Only files and documents take the isDeleteRev workflow test; folders skip
					// it.
					if (result.equals("1") && !type.equalsIgnoreCase("fFolderGUID")) {
	// performing workflow Permission
						result = testWorkflowPermissions(folderItem, "isDeleteRev", false);
						}
					}
				} 
			break;
			} 
		case PROPAGATE_METADATA: {
			if (type.equalsIgnoreCase("fFolderGUID")) {
				// Propagation is never allowed on the enterprise library, the system library,
				// system libraries or read-only system folders, whatever the user's rights.
				if (id.equals("FLD_ENTERPRISE_LIBRARY") || id.equals("FLD_SYSTEM_LIBRARY") || 
						FoldersUtils.isSystemLibrary(id) || FoldersUtils.isReadOnlySystemFolder(id, userName)) {
					result = "0";
					break;
					}
				int flags = 1024;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null && !folderItem.isShortcut()) {
			// Performing Edit Permission
					result = testEditPermissions(folderItem, 0);
					if (result.equals("1")) {
						// Folders whose fApplication is query.retention or framework.cloud are
						// refused even for editors, while a missing value does not block.
						String application = folderItem.getFieldValue("fApplication");
						if (application != null && (application.equals("query.retention") || application.equals("framework.cloud"))) {
							result = "0";
							}
						} 
					if (result.equals("1") && result.equals("1") && 
							(itemID.endsWith(":SHARED_WITH_ME") || itemID.endsWith(":SHARED_BY_ME"))) {
						result = "0";
						}
					}
				}
			break;
			}
		case CHECK_OUT: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					// An item in workflow needs only read permission to be checked out and other
					// items need edit permission; the workflow test that follows has the last word
					// for both.
					if (FoldersUtils.isItemInWorkflow(folderItem)) {
						result = testReadPermissions(folderItem, 0);
						} else {
			// Performing Edit Permission
						result = testEditPermissions(folderItem, 0);
						}
					if (result.equals("1")) {
			// # get document Checkout Status
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 0) {
							result = "0";
							}
						}
					if (result.equals("1")) {
	// performing Workflow Permission	
						result = testWorkflowPermissions(folderItem, "checkout", false);
						}
					}
				}
			break;
			}
		case CANCEL_CHECK_OUT: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
					if (FoldersUtils.isItemInWorkflow(folderItem)) {
						result = testReadPermissions(folderItem, 0);
						} else {
			// Performing Edit Permission
							result = testEditPermissions(folderItem, 0);
							}
					if (result.equals("1")) {
						boolean isAdmin = false;
						// The user counts as admin when bit 8 is set in the item's permissions;
						// for example, permissions 15 give 15 & 8 = 8, so isAdmin is true.
						int permissions = folderItem.getPermissions(0);
						if ((permissions & 8) != 0) {
							isAdmin = true;
							}
						// Cancelling is allowed at status 1 for anyone who passed the permission
						// test, at status 2 only for admins, and at no other status. Status 2 with
						// permissions 3 gives 3 & 8 = 0, so the result is 0.
						int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
						if (status != 1) {
							if (status != 2 || !isAdmin) {
								result = "0";
								}
							}
						}
					}
				}
			break;
			}
		case CHECK_IN: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
//# to get document Checkout Status
					int status = FoldersUtils.docCheckoutStatus(type, id, false, m_binder, m_service, m_workspace);
					if (status == 1) {
						if (FoldersUtils.isItemInWorkflow(folderItem)) {
			// Performing Read Permission
							result = testReadPermissions(folderItem, 0);
							} else {
								result = testWritePermissions(folderItem, 0);
								}
						if (result.equals("1")) {
	//Performing Workflow Permission	
							result = testWorkflowPermissions(folderItem, "isNewRev", false);
							}
						} else if (status  == 0) {
							if (FoldersUtils.isItemInWorkflow(folderItem)) {
			// Performing Read Permission
								result = testReadPermissions(folderItem, 0);
								} else {
									result = testEditPermissions(folderItem, 0);
									if (result.equals("1")) {
										result = testWritePermissions(folderItem, 0);
										}
									}
							if (result.equals("1")) {
	//Performing Workflow Permission	
								result = testWorkflowPermissions(folderItem, "checkout", false);
								}
							}
				// Any status other than 0 or 1 refuses check-in and replaces the -1 that would
				// otherwise be returned.
				if (status != 1 && status != 0) {
					result = "0";
					}
				}
				}
			break;
			}
		case DELETE_REVISION: {
			if (type.equalsIgnoreCase("dID")) {
			
			// Performing Document Permission	
			result = testDocPermissions(id, 4 , capability);
				if (result.equals("1")) {
					// The revision's workflow state is tested with isDeleteRev only after the
					// document permission test with 4 has passed.
					result = testWorkflowPermissions(type, id, "isDeleteRev", false);
					}
				if (result.equals("1")) {
					// The owning file GUID is taken from docFileGUID, then from fFileGUID for
					// internal callers only, and then from the dDocName in DOC_INFO or in a
					// QdocNameByID query on the dID, mapped through getOwnerFileGUID.
					String fileGUID = m_binder.getLocal("docFileGUID");
					if (fileGUID == null || fileGUID.length() == 0) {
						if (isInternal) {
							fileGUID = m_binder.getAllowMissing("fFileGUID");
							}
						if (fileGUID == null || fileGUID.length() == 0) {
							Map args = new HashMap();
							// A DOC_INFO result set already in the binder is used in place of a
							// query, so it has to describe this dID.
							ResultSet rset = m_binder.getResultSet("DOC_INFO");
							if (rset == null) {
								args.put("dID", id);															
								rset = m_workspace.createResultSet("QdocNameByID", new MapParameters(args));
								}
							if (rset != null && rset.first()) {
								fileGUID = FoldersUtils.getOwnerFileGUID(rset.getStringValueByName("dDocName"), m_workspace);
								}
							}
						}
					// When a file GUID is found, a revision whose parent folder is read-only
					// cannot be deleted. Without one, no folder check is made and the earlier
					// result stands.
					if (fileGUID != null && fileGUID.length() > 0) {
						String identifier = "fFileGUID:" + fileGUID;
						int flags = 2049;
						FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(identifier, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
						if (folderItem != null && FoldersUtils.isReadOnlyFolder(folderItem.getParent(0))) {
							result = "0";
							}						
						}
					}
				}
			break;
			}
		case RESTORE_REVISION: {
			if (type.equalsIgnoreCase("dID")) {
				
			// Performing Edit Permissions		
				result = testDocPermissions(id, 2 , capability);
				
				// After the document test with 2, the revision's row is taken from DOC_INFO or
				// from a QdocNameByID query on the dID.
				if (result.equals("1")) {
					Map args = new HashMap();
					ResultSet rset = m_binder.getResultSet("DOC_INFO");
					if (rset == null) {
						args.put("dID", id);															
						rset = m_workspace.createResultSet("QdocNameByID", new MapParameters(args));
						}
					
					if (rset != null && rset.first()) {
						String workflowState = rset.getStringValueByName("dWorkflowState");						
						// A revision with any non-blank workflow state cannot be restored, and the
						// break leaves the switch at once.
						if (workflowState != null && workflowState.trim().length() > 0) {
							result = "0";	
							break;
							}
						String docName = null;
						boolean isReloadDocInfo = true;
						docName = rset.getStringValueByName("dDocName");
						String revRank = rset.getStringValueByName("dRevRank");
						// A dRevRank of 0 tells docCheckoutStatus not to reload document info; any
						// other rank, or a missing one, makes it reload.
						if (revRank != null && revRank.equals("0")) {
							isReloadDocInfo = false;
							}
						int status = FoldersUtils.docCheckoutStatus("dDocName", docName, isReloadDocInfo, m_binder, m_service, m_workspace);						
						// Status 2 from docCheckoutStatus refuses the restore but does not break,
						// so the later test is simply skipped because result is no longer 1.
						if (status == 2) {
							result = "0";
							}
						
						if (result.equals("1") && docName != null) {
							args.put("dDocName", docName);													
							// The latest revision is read with QlatestDocInfoByName and copied
							// into a DataResultSet for the permission tests. The args map still
							// holds dID whenever the query branch above filled it.
							ResultSet latestDocInfo = m_workspace.createResultSet("QlatestDocInfoByName", new MapParameters(args));
							DataResultSet latestDocInfoRS = new DataResultSet();
							latestDocInfoRS.copy(latestDocInfo);
							
		// Performing Permissions test on Latest Document Revision
							result = testDocPermissions(latestDocInfoRS, 2 , capability);
							// The user must hold 2 on the latest revision. When isSecurityChanged
							// reports a difference between the latest and the restored revision,
							// the user must also hold 8.
							if (result.equals("1") && isSecurityChanged(latestDocInfoRS, rset)) {
								// Performing Permissions test on Latest Document Revision
								result = testDocPermissions(latestDocInfoRS, 8 , capability);
								}							
							}
						}
					}				
				}
			break;
			}
		case LATEST_REVISION: {
			if (type.equalsIgnoreCase("dID")) {
				// testLatestRevision alone decides this capability, with no folder lookup and no
				// workflow test.
				result = testLatestRevision(id);
				}
			break;
			}
		
		case FOLLOW: 
		case UNFOLLOW: {
			boolean isTestFollow = false;
			// FOLLOW and UNFOLLOW share this code and differ only in the isTestFollow flag given
			// to the permission test.
			if (capability.equals(Capability.FOLLOW)) {
				isTestFollow = true;
				}
			if (type.equalsIgnoreCase("fFolderGUID") || type.equalsIgnoreCase("dDocName")) {
				// The root, users, favorites, enterprise library and system library folders can be
				// neither followed nor unfollowed.
				if (type.equalsIgnoreCase("fFolderGUID") && ( id.equals("FLD_USERS") || id.equals("FLD_USER:" + userName + ":FAVORITES") ||
						id.equals("FLD_ENTERPRISE_LIBRARY") || id.equals("FLD_ROOT") || id.equals("FLD_SYSTEM_LIBRARY") || FoldersUtils.isSystemLibrary(id))) {
					result = "0";
					break;
					}
				int flags = 1024;
				if (type.equalsIgnoreCase("dDocName")) {
					flags = 2049;
					}
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				// Folder shortcuts are left at -1, but a document named by dDocName is tested even
				// when its item is a shortcut.
				if (folderItem != null && (!folderItem.isShortcut() || type.equalsIgnoreCase("dDocName"))) {
			// Performing Follow/Unfollow Permissions
					result = testFollowUnfollowPermissions(folderItem, type, isTestFollow, 0);
					}
				}
			break;
			}
		case APPROVE: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// Performing Read Permissions
					result = testReadPermissions(folderItem, 0);
					// APPROVE, SIGN_AND_APPROVE and REJECT each need read permission and then a
					// workflow test with their own action name. Only dDocName applies to them.
					if (result.equals("1")) {
						result = testWorkflowPermissions(folderItem, "approve", false);
						}
					}
				}
			break;
			}
		case SIGN_AND_APPROVE: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// Performing Read Permissions
					result = testReadPermissions(folderItem, 0);
					if (result.equals("1")) {
						result = testWorkflowPermissions(folderItem, "signAndApprove", false);
						}
					}
				}
			break;
			}
		case REJECT: {
			if (type.equalsIgnoreCase("dDocName")) {
				int flags = 2049;
				FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
				if (folderItem != null) {
			// Performing Read Permissions
					result = testReadPermissions(folderItem, 0);
					if (result.equals("1")) {
						result = testWorkflowPermissions(folderItem, "reject", false);
						}
					}
				}
			break;
			}
		case CREATE_DOCS_SHARE:
		case REMOVE_DOCS_SHARE: {
			// Docs share capabilities accept any type and leave the decision to the
			// testDocsShareCapability filter. The item is cached as folderItem and
			// TestCapabilities_Result is preset to 0, and whatever value the filter leaves there
			// becomes the result.
			int flags = 1024;
			FolderItem folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
			m_service.setCachedObject("folderItem", folderItem);
			m_binder.putLocal("TestCapabilities_Capability", capability.toString());
			m_binder.putLocal("TestCapabilities_Result", "0");
			PluginFilters.filter("testDocsShareCapability", m_workspace, m_binder, m_service);
			// The cached item and the result local are cleared afterwards so later tests do not
			// see them; TestCapabilities_Capability stays in the binder.
			m_service.setCachedObject("folderItem", null);
			result = m_binder.getLocal("TestCapabilities_Result");
			m_binder.removeLocal("TestCapabilities_Result");
			break;
			}
		// Every current Capability constant has its own case above, so no current value reaches
		// this default.
		default: String msg = LocaleUtils.encodeMessage("csUndefinedCapability", null); 
				m_service.createServiceException(null, msg);
				break;
			} 
		// A granted result on anything but a folder is passed to the postTestCapability filter,
		// which may keep it or replace it.
		if (result.equals("1")) {
			try {
				if (!type.equalsIgnoreCase("fFolderGUID")) {
					String fileGUID = null;
					int flags = 2049;
					FolderItem folderItem = null;
					// For a revision id the item is found through the same GUID chain as
					// DELETE_REVISION. When the query path finds no owning file GUID, the document
					// is looked up by name as dDocName:<name>.
					if (type.equalsIgnoreCase("dID")) {
						fileGUID = m_binder.getLocal("docFileGUID");
						if (fileGUID == null || fileGUID.length() == 0) {
							if (isInternal) {
								fileGUID = m_binder.getAllowMissing("fFileGUID");
								}
							if (fileGUID == null || fileGUID.length() == 0) {
								Map args = new HashMap();
								ResultSet rset = m_binder.getResultSet("DOC_INFO");
								if (rset == null) {
									args.put("dID", id);															
									rset = m_workspace.createResultSet("QdocNameByID", new MapParameters(args));
									}									
								if (rset != null && rset.first()) {
									String dDocName = rset.getStringValueByName("dDocName");
									fileGUID = FoldersUtils.getOwnerFileGUID(dDocName, m_workspace);
									if (fileGUID != null && fileGUID.length() > 0) {
										fileGUID = "fFileGUID:" + fileGUID;
										} else {
											fileGUID = "dDocName:" + dDocName;
											}
									}
								}
							}
						folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(fileGUID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
						} else {
							// Other types reuse itemID, so a dDocName that was mapped to its file
							// GUID at the start is looked up by GUID.
							folderItem = FoldersUtils.fldGetFolderItemForCapabilityTest(itemID, "testedFolderItem", folders, m_binder, m_service, isInternal, flags);
							}					
					// When no item is found, the filter is skipped and the 1 stands.
					if (folderItem != null) {						
						// The filter sees the item both as an object and as a result set, with
						// TestCapabilities_Result preset to 1. Both cached objects are set back to
						// null once it returns normally.
						m_service.setCachedObject("folderItem", folderItem);
						m_service.setCachedObject("folderItemResultset", folderItem.constructResultSet());
						m_binder.putLocal("TestCapabilities_Capability", capability.toString());
						m_binder.putLocal("TestCapabilities_Result", "1");
						PluginFilters.filter("postTestCapability", m_workspace, m_binder, m_service);
						m_service.setCachedObject("folderItem", null);
						m_service.setCachedObject("folderItemResultset", null);
						// The filter's value replaces the result, and the local is removed so it
						// does not carry over into the next capability test on the same binder.
						result = m_binder.getLocal("TestCapabilities_Result");
						m_binder.removeLocal("TestCapabilities_Result");
						}
					}
			} catch (Exception e) {
				// a failure in the post-test filter denies the capability
				Report.trace("capabilitytesting",
						"Post-test filter failed for " + capability + " on " + type + "=" + id, e);
				result = "0";
				}
		}
		// print trace that testing Ended for type and id.
		Report.trace("capabilitytesting", 
					"End testing " + capability + " for " + type + "=" + id, null);
		
		// The value is 1, 0 or -1 unless a filter stored some other string in
		// TestCapabilities_Result.
		return result;
	}
}
