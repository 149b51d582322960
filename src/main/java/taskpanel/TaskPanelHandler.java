package taskpanel;

import commonutils.util.CUCommonUtils;

import folios.FolioHandler;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserStorage;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.FileRevisionSelectionUtils;
import zendatra.server.utils.RevisionSelectionParameters;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The TaskPanelHandler class contains service methods related to taskpanels.
 */
public class TaskPanelHandler extends ServiceHandler
{
	/** Default time to wait between checking for availability of resource */
	public static long m_waitForLockIntervalMillis = 3000;
	/**	Default duration to wait until we give up trying to get the resource lock */
	public static long m_waitForLockTotalMillis = 1000 * 60 * 30;	

	public static HashMap m_waitingLockedThreads = new HashMap();

	public void init(Service service) throws ServiceException, DataException 
	{
		super.init(service);
	}

    /**
     * Executes the taskpanel editor service (folios).
     * If the 'FolioService' field is not in the data binder, LOAD_NEW_FOLIO is
     * used when there is no dID and EDIT_FOLIO otherwise.
     *
     * @throws ServiceException
     * @throws DataException
     */
	public void editTaskpanel() throws ServiceException, DataException
	{
		String updateTaskpanelStr = m_binder.getLocal("updateTaskpanel");
		String dUser = m_binder.getLocal("dUser");
		String folioService = m_binder.getLocal("FolioService");
		if (folioService == null) {
			String dID = m_binder.getLocal("dID");
			if (dID == null) {
				folioService = "LOAD_NEW_FOLIO";
			} else {
				folioService = "EDIT_FOLIO";
			}
		}
		CUCommonUtils.executeService(m_workspace, folioService, m_binder, dUser, m_service);
		if (updateTaskpanelStr != null) {
			boolean updateTaskpanel = StringUtils.convertToBool(updateTaskpanelStr, false);
			if (updateTaskpanel) {
				m_binder.putLocal("updateTaskpanel", updateTaskpanelStr);
			}
		}
		// Make sure the cached display string is not used.
		m_binder.putLocal("cache", "0");
	}

	public void saveCustomLinks() throws ServiceException, DataException
	{
		String dUser = m_binder.getLocal("dUser");
		String filename = dUser+".hda";

		String taskpanelCustomLinksDir = DirectoryLocator.getAppDataDirectory()+"taskpanel/config/customlinks";

		FileUtils.checkOrCreateDirectory(taskpanelCustomLinksDir, 5);		
		checkFileInDirectory(taskpanelCustomLinksDir, filename);
		ResourceUtils.serializeDataBinder(taskpanelCustomLinksDir, filename, m_binder, true, false);
	}

	private static void checkFileInDirectory(String dir, String filename) throws ServiceException
	{
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			if (!base.equals(target.getParentFile())) {
				throw new ServiceException("Invalid user file name: " + filename);
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	public void loadCustomLinks() throws ServiceException, DataException
	{
		String dUser = m_binder.getLocal("dUser");
		String filename = dUser+".hda";

		String taskpanelCustomLinks = DirectoryLocator.getAppDataDirectory()+"taskpanel/config/customlinks";

		checkFileInDirectory(taskpanelCustomLinks, filename);
		ResourceUtils.serializeDataBinder(taskpanelCustomLinks, filename, m_binder, false, false);
	}

	/**
	 * Computes the dID for the latest revision present for the dDocName.
	 * @throws DataException
	 */
	public void computeDocIDByName() throws DataException, ServiceException
	{
		DataBinder nBinder = new DataBinder();
		String dDocName = m_binder.getLocal("dDocName");

		if (null != dDocName) {
			nBinder.putLocal("dDocName", dDocName);

			RevisionSelectionParameters rParams = new RevisionSelectionParameters("Latest", null, null);
			rParams.m_computeDocInfo = true;
			try {
				FileRevisionSelectionUtils.computeDocumentRevisionMethod(nBinder, m_service, m_workspace, rParams);
				FileRevisionSelectionUtils.computeDocumentRevisionInfo(nBinder, m_service, m_workspace, rParams);
				m_binder.putLocal("dID", nBinder.getLocal("dID"));
			} catch (Exception e) {
				// Failed to get a dID from the dDocName.  Return dID as-is;
			}
		}
	}

	/**
	 * Checks whether the user may have a taskpanel home page, i.e. the user's
	 * uTaskpanelHomePageRemove flag is not set to "true" or "Yes".
	 * 
	 * @param userName user name
	 *
	 * @throws DataException
	 */

	private boolean checkIfUserHasTaskpanelHomepage(String userName)
			throws DataException {
		DataBinder db = new DataBinder();
		db.putLocal("dName", userName);

		ResultSet rs = m_workspace.createResultSet("Quser", db);

		if (!rs.isEmpty()) {
			rs.first();

			if (rs.isRowPresent()) {
				String isPanelHomePageRemoved = rs
						.getStringValueByName("uTaskpanelHomePageRemove");

				if (isPanelHomePageRemoved == null) {
					return true;
				} else if (isPanelHomePageRemoved.equalsIgnoreCase("true")
						|| isPanelHomePageRemoved.equalsIgnoreCase("Yes")) {
					return false;
				} else {
					return true;
				}
			}
		}

		return true;
	}

	/**
	 * Clear Taskpanel Cache which allow refresh of the taskpanel's resource include for the updated files(e.g. Css file).
	 * for checkin and check out taskpanel includes.
	 *
	 * @throws IOException
	 */
	public void clearTaskpanelCache() throws IOException
	{
		try{
			DataResultSet TaskpanelCacheIncludes = SharedObjects.getTable("TaskpanelCacheIncludes");
			PageMerger pageMerger = m_service.getPageMerger();
			String resourceIncludeKey = m_binder.getLocal("resourceIncludeKey");

			boolean clearall=false;
			String[] resourceIncludeKeyArray = {};
			if (resourceIncludeKey != null && resourceIncludeKey.length() > 0) {
				resourceIncludeKeyArray = resourceIncludeKey.split(",");
				for(int i=0;i<resourceIncludeKeyArray.length;i++)
				{
					if(resourceIncludeKeyArray[i].equalsIgnoreCase("all")){clearall=true;}
				}
			}
			TaskpanelCacheIncludes.first();
			while (TaskpanelCacheIncludes.isRowPresent())
			{
				String script = TaskpanelCacheIncludes.getStringValueByName("cacheIncludeScript");
				if(clearall){
					pageMerger.evaluateScript(script);
				}
				else{
					for(int i=0;i<resourceIncludeKeyArray.length;i++)
					{
						if(!resourceIncludeKeyArray[i].equals("all") && script.indexOf(resourceIncludeKeyArray[i])>=0 )
						{							
							pageMerger.evaluateScript(script);
						}
					}
				}
				TaskpanelCacheIncludes.next();
			}

		}
		catch(Exception e) {}

	}

	public void saveAsNewTaskpanel() throws DataException, ServiceException, IOException
	{
		String newTaskpanelName = m_binder.getLocal("NewPanelName");		
		String newTaskpanelTitle = m_binder.getLocal("NewPanelTitle");
		ResultSet rset = m_binder.getResultSet("DOC_INFO");
		DataBinder db = new DataBinder();
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		db.m_localData.putAll(drset.getCurrentRowMap());
		String vaultFilePath = "";
		IdcFileDescriptor des = m_service.m_fileUtils.createDescriptorForRendition(
				m_binder, "primaryFile");
		m_service.m_fileStore.forceToFilesystemPath(des, null, m_service);
		vaultFilePath = m_service.m_fileStore.getFilesystemPath(des, m_service);

		String tempDir = DataBinder.getTemporaryDirectory();
		String fileName = db.getLocal("dOriginalName");
		FileUtils.copyFile(vaultFilePath,tempDir+ "orig_"+fileName);
		TaskpanelUtils.copyTaskpanelFolioFileAsNewNodes(tempDir+ "orig_"+fileName,tempDir+ fileName,m_service,m_workspace);
		db.putLocal("primaryFile:path",tempDir + fileName);
		db.putLocal("dDocName",newTaskpanelName);
		db.putLocal("dDocTitle",newTaskpanelTitle);
		db.removeLocal("dID");
		db.putLocal("dodSkipCatFolderRequirement", "1");		
		db.putLocal("xCpdIsLocked","0");
		DataResultSet docmetaset = SharedObjects.getTable("DocMetaDefinition");
		int dTypeIndex = docmetaset.getFieldInfoIndex("dType");
		int dNameIndex = docmetaset.getFieldInfoIndex("dName");
		docmetaset.first();

		while (docmetaset.isRowPresent())
		{
			String dType = docmetaset.getStringValue(dTypeIndex);
			if (dType.equalsIgnoreCase("date"))
			{
				String fieldName = docmetaset.getStringValue(dNameIndex);
				db.putLocal(fieldName,"");
			}
			docmetaset.next();
		}
		String currentDate = LocaleUtils.formatODBC(new Date());
		db.putLocal("dInDate",currentDate);
		db.putLocal("xPublicationDate",currentDate);
		db.putLocal("dDocCreateDate",currentDate);
		db.putLocal("dDocLastModifiedDate",currentDate);
		db.putLocal("dCreateDate",currentDate);
		db.putLocal("dLastModifiedDate",currentDate);
		db.putLocal("dReleaseDate",currentDate);

		db.putLocal("dFormat","text/xcsr");		
		db.putLocal("primaryFile:format","text/xcsr");
		CompInstallUtils.executeService(m_workspace, "CHECKIN_NEW", db);
		String newDID = db.getLocal("dID");
		m_binder.putLocal("dID", newDID);
	}

	/**
	 * method to validate the home page link
	 * 
	 * 
	 * @throws DataException
	 */

	public void validateHomePage() throws DataException, ServiceException {
		String dUser = m_binder.getLocal("dUser");
		String folioDocName = m_binder.getLocal("dDocName");
		String docID = m_binder.getLocal("dID");

		if (folioDocName != null && docID != null) {
			if (checkIfUserHasTaskpanelHomepage(dUser)) {
				ResultSet rset = m_workspace.createResultSet("QdocInfo",
						m_binder);

				if (rset.isRowPresent()) {
					DocumentAccessSecurity das = m_service
							.getSecurityImplementor()
							.getDocumentAccessSecurity();
					boolean hasAccess = das.checkAccess(m_service, m_binder,
							rset, 1);

					if (hasAccess) {
						m_binder.putLocal("DefaultHomepageTaskpanel",
								folioDocName);
					}
				}
			}
		}
	}

	/**
	 * Get the User Home Page , if any
	 * @throws DataException 
	 * @throws ServiceException 
	 */
	public void getUserHomePage() throws DataException, ServiceException {
		String dUser = m_binder.getLocal("dUser");
		String filename = dUser+".hda";
		String taskpanelCustomLinks = DirectoryLocator.getAppDataDirectory()+"taskpanel/config/userhomepage";
		DataBinder tempBinder = new DataBinder();

		checkFileInDirectory(taskpanelCustomLinks, filename);
		ResourceUtils.serializeDataBinder(taskpanelCustomLinks, filename, tempBinder, false, false);
		tempBinder.removeLocal("idcToken");
		m_binder.merge(tempBinder);
	}

	/**
	 * Save/Update the User Home Page
	 * @throws DataException 
	 * @throws ServiceException 
	 */
	public void setUserHomePage() throws DataException, ServiceException {
		String dDocName = m_binder.getLocal("dDocName");
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", dDocName);
		String dUser = m_binder.getLocal("dUser");
		String filename = dUser+".hda";

		String taskpanelCustomLinksDir = DirectoryLocator.getAppDataDirectory()+"taskpanel/config/userhomepage";
		FileUtils.checkOrCreateDirectoryEx(taskpanelCustomLinksDir, 3, true);
		checkFileInDirectory(taskpanelCustomLinksDir, filename);
		ResourceUtils.serializeDataBinder(taskpanelCustomLinksDir, filename, binder, true, true);
		m_binder.putLocal("saved", "1");

		if (!checkIfUserHasTaskpanelHomepage(dUser)) {
			m_binder.putLocal("saved", "2");
		}

	}

	/**
	 * Remove the user home page (set it to default home page)
	 * @throws DataException 
	 * @throws ServiceException 
	 */
	public void removeUserHomePage() throws DataException, ServiceException {
		try {
			String dUser = m_binder.getLocal("dUser");
			String filename = dUser+".hda";

			String taskpanelCustomLinksDir = DirectoryLocator.getAppDataDirectory()+"taskpanel/config/userhomepage";
			FileUtils.checkOrCreateDirectoryEx(taskpanelCustomLinksDir, 3, true);
			checkFileInDirectory(taskpanelCustomLinksDir, filename);
			FileUtils.deleteFile(taskpanelCustomLinksDir + "/" + filename);
			m_binder.putLocal("saved", "0");
		} catch (Exception e) {
			Report.error("taskpanel", "", e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Installs the default panels unless another request is already doing so,
	 * then waits until the installation has finished.
	 * 
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	public void checkingDefaultPanels() throws DataException, ServiceException {
		boolean runInstall = false;
		synchronized (TaskPanelHandler.class) {
			if (!SharedObjects.getEnvValueAsBoolean("runningInstallDefaultDashboardItems", false)) {
				SharedObjects.putEnvironmentValue("runningInstallDefaultDashboardItems", "true");
				runInstall = true;
			}
		}
		if (runInstall) {
			try {
				TaskPanelInstallFilter taskpanelInstallFilter =  new TaskPanelInstallFilter();
				taskpanelInstallFilter.configPanelsForComponents(m_workspace, m_binder,m_service);
			} finally {
				SharedObjects.removeEnvironmentValue("runningInstallDefaultDashboardItems");
			}
		}
		int currentWait = 0;
		while (SharedObjects.getEnvValueAsBoolean("runningInstallDefaultDashboardItems", false)) {
			try {
				Thread.sleep(1000);
				if (++currentWait > 1200) {
					break;
				}
			}catch(Exception e){
				break;
			}
		}
	}

	/**
	 * Builds a list of options from a shared object table.
	 * The 'dValue' column is used for the value of an option.
	 * 
	 * Any options from the table placed in the binder with
	 * the name Users_<tableName>.
	 *
	 * The first action parameter is the name of the table to get the options from.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void buildUserOptionsListFromSharedTable(									
	) throws ServiceException, DataException
	{
		String strTable = m_currentAction.getParamAt(0);
		m_binder.addOptionList("Users_" + strTable, buildOptionsListFromSharedTable(strTable));
		m_service.setConditionVar("Users_" + strTable + ":AllowUpdate", true);
		UserStorage.synchronizeOptionLists(m_binder, true, false);
	}

	public Vector buildOptionsListFromSharedTable(String strTable) throws ServiceException {

		ResultSet rs = SharedObjects.getTable(strTable);
		Vector vOptions = new Vector();
		if (rs == null) {
			return vOptions;
		}
		if (!rs.isEmpty()) {
			rs.first();
			do {
				vOptions.addElement(ResultSetUtils.getValue(rs, "dValue"));
			} while (rs.next());
		}
		return vOptions;
	}

	/**
	 * checkAndUpdateFolioLinks
	 * 
	 * @throws ServiceException
	 */
	public void checkAndUpdateFolioLinks() throws ServiceException, DataException {
		if (!isFolioTaskpanel(m_binder)) {
			FolioHandler folioHandler = (FolioHandler) (Object) m_service.getHandler("folios.FolioHandler");
			if (folioHandler != null) {
				folioHandler.checkAndUpdateFolioLinks();
			}
		}
	}

	public boolean isFolioTaskpanel(DataBinder binder) {
		boolean isFolioTaskpanel = false;
		String folioEditor = binder.getLocal("xcst:cpdFolioEditor");
		String checkinType = binder.getLocal("CheckinType");
		if (folioEditor != null
				&& folioEditor.equalsIgnoreCase("taskpanel")) {
			isFolioTaskpanel = true;
		}
		if (checkinType != null
				&& checkinType.equalsIgnoreCase("taskpanel")) {
			isFolioTaskpanel = true;
		}
		return isFolioTaskpanel;
	}

	/**
	 * checkFolioMetadata
	 * 
	 * @throws ServiceException
	 */
	public void checkFolioMetadata() throws ServiceException, DataException {
		FolioHandler folioHandler = (FolioHandler) (Object) m_service.getHandler("folios.FolioHandler");
		if (folioHandler != null) {
			folioHandler.checkFolioMetadata();
		}
		if (isFolioTaskpanel(m_binder)) {
			m_binder.putLocal("xCpdIsLocked","0");
		}
	}

	/**
	 * Check if the current taskpanel request is the oldest request of all the
	 * other requests of the same taskpanel
	 * 
	 * @param lockedThread lock values of the waiting requests
	 * @param threadValue lock value of the current request
	 */
	public boolean isTaskpanelRequestOldest(ArrayList lockedThread, String threadValue) {
		boolean isOldest = true;
		// Check the oldest thread from all the running threads of the same
		// taskpanel
		for (int i = 0; i < lockedThread.size(); i++) {
			String currentValue = (String) lockedThread.get(i);
			if (NumberUtils.parseLong(currentValue,1) < NumberUtils.parseLong(threadValue,1)) {
				isOldest = false;
				break;
			}
		}
		return isOldest;
	}

	/**
	 * Waits until the taskpanel is free, then locks it by creating its lock
	 * file. Throws an exception if the lock could not be obtained in time.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void lockWaitTaskPanel() throws DataException, ServiceException {
		
		String dDocName = m_binder.getLocal("dDocName");
		if (dDocName != null && dDocName.length() > 0) {
			ArrayList lockedThread = null;
			String threadValue = "" + System.currentTimeMillis();
			m_binder.putLocal("CurrentThreadLockValue", threadValue);
			synchronized (m_waitingLockedThreads){
				lockedThread = (ArrayList) m_waitingLockedThreads.get(dDocName);
				if (lockedThread == null) {
					lockedThread = new ArrayList();
				}
				lockedThread.add(threadValue);

				m_waitingLockedThreads.put(dDocName, lockedThread);
			}
			String lockFilePath = TaskpanelUtils.getTaskPanelLockFilePath(dDocName);
			long totalMillis = 0;
			for (;;)
			{
				synchronized (m_waitingLockedThreads) {
					if ((FileUtils.checkFile(lockFilePath, true, true) != 0) && isTaskpanelRequestOldest(lockedThread, threadValue)) 
					{
						FileUtils.checkOrCreateDirectory(FileUtils.getDirectory(lockFilePath), 3);
						FileUtils.touchFile(lockFilePath);
						return;
					}
				}
				try {
					Thread.sleep(TaskPanelHandler.m_waitForLockIntervalMillis);
				} catch (Exception e) {
					throw new ServiceException(e);
				}
				totalMillis += TaskPanelHandler.m_waitForLockIntervalMillis;
				if (totalMillis <= TaskPanelHandler.m_waitForLockTotalMillis) continue;
				break;
			}
			String errStr = LocaleResources.getString("wwDashboardIsBeingUsedCannotBeUpdated", m_service);
			FileUtils.deleteFile(lockFilePath);
			throw new ServiceException(errStr);

		}
	}

	/**
	 * Release the taskpanel lock: removes the request from the waiting
	 * requests and deletes the lock file.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void releaseLockTaskpanel() throws DataException, ServiceException {
		String currentThreadLockValue = m_binder.getLocal("CurrentThreadLockValue");
		String dDocName = m_binder.getLocal("dDocName");
		try {
			// Remove the request locked thread from locked threads storing
			if (currentThreadLockValue != null&& dDocName != null) {
				synchronized (m_waitingLockedThreads) {
					ArrayList lockedThread = (ArrayList) m_waitingLockedThreads.get(dDocName);
					if (lockedThread != null) {
						lockedThread.remove(currentThreadLockValue);
					}
				}
			}
		}
		finally {
			// Remove the lock file so other waiting requests of the same
			// taskpanel can proceed
			if (dDocName != null) {
				String lockFilePath = TaskpanelUtils.getTaskPanelLockFilePath(dDocName);
				FileUtils.deleteFile(lockFilePath);
			}
		}
	}

	/**
	 * Update Service Method for taskpanel
	 * if dDocName is set, the existing taskpanel is updated, otherwise a new one
	 * 
	 * @throws ServiceException
	 */
	public void executeUpdateTaskpanel() throws ServiceException, DataException {
		String dDocName = m_binder.getLocal("dDocName");
		if (dDocName != null && dDocName.length() > 0) {
			try {
				CUCommonUtils.executeService(m_workspace, "UPDATE_FOLIO", m_binder, m_service.getUserData().m_name, m_service);
			} catch (Exception e) {
				Report.error("taskpanel", "UPDATE_FOLIO error : " + dDocName, e);
				throw new ServiceException(e);
			}
		} else {
			CUCommonUtils.executeService(m_workspace, "UPDATE_NEW_FOLIO", m_binder, m_service.getUserData().m_name, m_service);
		}
	}

	/**
	 * Version information of this component.
	 * 
	 * @return releaseInfo string
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
