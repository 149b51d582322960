/*
 * Runs a standalone test of the file store provider. It boots the server configuration, checks in
 * documents for each storage rule, and can then move them to other rules and delete them. After
 * each service call it checks the stored files on disk, or through the rule's external storage
 * implementor. main calls init and then runTest, which passes the map of rule name to binders from
 * doCheckinTest on to doUpdateTest and doDeleteTest. Every service runs through
 * executeServiceAndValidate, which calls validateInfo; that in turn picks validateMove or
 * validateDescriptor depending on whether m_descMap already holds a descriptor for the same
 * document and rendition. Messages are collected per dDocName by markStateAndReport, a failure
 * marks that name so later stages skip it, and dumpReport traces everything before the process
 * exits.
 */
package jaldetro.test;

import zendatra.apps.shared.StandAloneApp;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.ExternalStorage;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.filestore.StorageRule;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.IdcSystemConfig;
import zendatra.server.IdcSystemLoader;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

public class FsProviderTest
{
	/**
	 * Single instance created by main; nothing else assigns it.
	 */
	protected static FsProviderTest m_test = null;

	protected StandAloneApp m_standAlone = null;
	protected ExecutionContext m_context = null;
	protected BaseFileStore m_fileStore = null;
	protected Workspace m_workspace = null;
	protected String m_storageField = null;
	/**
	 * Storage rules from the provider, keyed by rule name with StorageRule values; the keys drive
	 * check-in and the values are looked up during validation.
	 */
	protected Map m_storeMap = null;
	protected ExternalStorage m_extManager = null;
	/**
	 * dDocNames in check-in order; dumpReport walks this list, so the report follows check-in
	 * order.
	 */
	protected List m_reportList = null;
	/**
	 * dDocName to a growing list of Object[3] entries holding message, binder and throwable, in
	 * the order they were reported.
	 */
	protected Map m_reports = null;
	/**
	 * dDocName to "F" once any report for it carried a throwable; checkState tests only whether
	 * the key is present and nothing ever removes it.
	 */
	protected Map m_states = null;
	/**
	 * Key is dDocName + "_" + rendition, value is the last descriptor validated for it; a hit
	 * tells validateInfo the revision was seen before and should be checked as a move.
	 */
	protected Map m_descMap = null;
	protected boolean m_isUpdate = false;
	protected boolean m_isDelete = false;
	protected String m_prefix = null;
	/**
	 * Service used for check-in: IdcService from the data file, otherwise CHECKIN_BYNAME.
	 */
	protected String m_initialService = null;
	/**
	 * Rule names given on the command line; when set, only these rules are checked in and they are
	 * the update targets.
	 */
	protected List m_rules = null;
	protected String m_dataFile = null;
	/**
	 * Properties from the data file, merged into every check-in binder.
	 */
	protected Properties m_dataProps = null;

	/**
	* main entry function. It initializes the test environment
	* and run the test
	*
	*/
	public static void main(String[] args)
	{
		m_test = new FsProviderTest();
		// init traces its own exception and returns false, so a failed setup ends main without
		// running any test.
		boolean r = m_test.init(args);
		// init failed. do not run the test.
		if(r == false)
		{
			return;
		}
		m_test.runTest();
	}

	/**
	 * Order matters: configuration loads before localization and finishInit, the file store is
	 * fetched only after the system is loaded, and readDataFile runs after parseArgs because it
	 * reads m_dataFile, m_prefix and the update and delete flags.
	 */
	protected boolean init(String[] args)
	{
		boolean r = false;
		try
		{
			IdcSystemConfig.loadInitialConfig();
			IdcSystemConfig.loadAppConfigInfo();

			IdcSystemConfig.initLocalization(IdcSystemConfig.F_STANDARD_SERVER);
			IdcSystemConfig.configLocalization();
			IdcSystemLoader.finishInit(false);

			// keep the subject monitoring thread from being started
			SharedObjects.putEnvironmentValue("DisableSubjectMonitoringThread", "1");

			m_standAlone = new StandAloneApp();
			m_standAlone.finishLoad(false);

			m_standAlone.doStandaloneAppInit("weblayout");
			m_standAlone.doStandaloneAppInit("archiver");
			// All services below also set REMOTE_USER to this same user.
			m_standAlone.setUser("sysadmin");

			initFileStore();

			// Report collections exist before anything can call markStateAndReport.
			m_reportList = new ArrayList();
			m_reports = new HashMap();
			m_states = new HashMap();
			m_descMap = new HashMap();
			parseArgs(args);
			readDataFile();
			r = true;
		}
		catch(Exception e)
		{
			SystemUtils.traceDumpException(null, "Failed to initialize test",e);
		}
		return r;
	}

	/**
	 * Gets the file store, the SystemDatabase workspace and the two provider objects the tests
	 * rely on; a missing ExternalStorage throws, so init returns false.
	 */
	protected void initFileStore() throws DataException, ServiceException
	{
		m_context = new ExecutionContextAdaptor();
		m_fileStore = (BaseFileStore)JaldeTroLoader.initFileStore(m_context);
		Provider provider = Providers.getProvider("SystemDatabase");
		m_workspace = (Workspace)provider.getProvider();
		m_storeMap = (Map)m_fileStore.m_provider.getProviderObject("StorageRules");
		m_extManager = (ExternalStorage)m_fileStore.m_provider.getProviderObject("ExternalStorage");

		if(m_extManager == null)
		{
			throw new DataException("Missing ExternalStorage.");
		}
	}

	/**
	 * Matches by substring of the lowercased argument, so "-Delete" and "deletetest" both count,
	 * and the first matching branch wins. An argument holding both "delete" and "update" sets only
	 * the delete flag.
	 */
	protected void parseArgs(String[] args)
	{
		int size = args.length;
		for(int i = 0; i < size; i++)
		{
			String arg = args[i].toLowerCase();
			if(arg.indexOf("delete") >= 0)
			{
				m_isDelete = true;
			}
			else if(arg.indexOf("update") >= 0)
			{
				m_isUpdate = true;
			}
			else if(arg.indexOf("prefix") >= 0)
			{
				i++;
				// Options that take a value consume the next argument; with no next argument the
				// index runs past the array and init fails.
				m_prefix = args[i];
			}
			else if(arg.indexOf("data") >= 0)
			{
				i++;
				m_dataFile = args[i];
			}
			else if(arg.indexOf("rules") >= 0)
			{
				i++;
				m_rules = StringUtils.makeListFromSequenceSimple(args[i]);
			}
		}
	}

	/**
	 * The file path is resolved against the working directory and must pass checkFile with result
	 * 0. m_prefix is chosen in this order: the command line, then dDocName in the file, then the
	 * current time.
	 */
	protected void readDataFile() throws DataException, IOException
	{
		String workingDir = FileUtils.getWorkingDir();
		if(m_dataFile == null)
		{
			// default file name
			m_dataFile = "fstest.cfg";
		}
		String path = FileUtils.getAbsolutePath(workingDir, m_dataFile);
		int r = FileUtils.checkFile(path, true,false);
		if(r != 0)
		{
			throw new DataException("The file store test configuration file " + path + " is invalid.");
		}

		m_dataProps = new Properties();
		FileUtils.loadProperties(m_dataProps, path);

		// get dDocName from the property file
		if(m_prefix == null)
		{
			m_prefix = m_dataProps.getProperty("dDocName");
		}

		// use date time as name
		if(m_prefix == null)
		{
			String dirDateFormat = "MMM_dd_HH_mm";
			SimpleDateFormat dirFrmt = new SimpleDateFormat(dirDateFormat);
			dirFrmt.setTimeZone(TimeZone.getDefault());
			// The fallback prefix is month abbreviation, day, hour and minute joined by
			// underscores and lowercased, so names stay unique across runs a minute apart.
			m_prefix = dirFrmt.format(new Date()).toLowerCase();
		}

		// A caller-supplied check-in service turns off the update and delete stages regardless of
		// the command line.
		m_initialService = m_dataProps.getProperty("IdcService");
		if(m_initialService != null)
		{
			SystemUtils.trace(null, "A service has been provided. The test will be performed "
					+ " with the provided service " + m_initialService);

			if(m_isUpdate == true)
			{
				SystemUtils.trace(null,"The update test has been turned off.");
			}
			if(m_isDelete == true)
			{
				SystemUtils.trace(null,"The delete test has been turned off.");
			}
			m_isUpdate = false;
			m_isDelete = false;
		}
		else
		{
			m_initialService = "CHECKIN_BYNAME";
		}
	}

	/**
	* Run all tests as defined by the user.
	*
	*/
	public void runTest()
	{
		try
		{
			// Each stage gets the same map, so update and delete act on exactly the revisions the
			// check-in created.
			Map mp = doCheckinTest();
			if(m_isUpdate == true)
			{
				doUpdateTest(mp);
			}
			if(m_isDelete == true)
			{
				doDeleteTest(mp);
			}
		}
		catch(Exception e)
		{
			SystemUtils.traceDumpException(null,"Failed to run tests", e);
		}
		finally
		{
			// Runs in finally so collected messages are traced even when a stage throws; exit
			// status is 0 either way.
			dumpReport();
		}

		// we are done, exit the program. This will stop all worker threads as well
		System.exit(0);
	}

	/**
	* The check in test.  This test will check in data sets
	* for the storage rules. After each check in, this test
	* will check if the file exists on the file system based
	* on the storage rule.
	*
	* @return Map that contains check-in information. The key is
	* the storage rule name, the values are lists of check-in
	* data binders.
	*/
	public Map doCheckinTest()
	{
		// Name of the metadata field that selects the storage rule, defaulting to xStorageRule.
		m_storageField = m_fileStore.getConfigValue("StorageRuleField", null, true);
		if(m_storageField == null)
		{
			m_storageField = "xStorageRule";
		}

		Map mp = new HashMap();

		Set set = m_storeMap.keySet();
		// Documents per rule. It is 1 by default, the number of listed rules when rules are given,
		// or else the number of storage rules when updating. This lets doUpdateTest send a rule's
		// document i to target i; with three rules and update on, each rule gets names _0 to _2.
		int size = 1;
		if(m_rules != null)
		{
			size = m_rules.size();
		}
		else if(m_isUpdate == true)
		{
			size = m_storeMap.size();
		}
		Iterator iter = set.iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			if(m_rules != null && m_rules.contains(key) == false)
			{
				// user did not specify to perform the test.
				continue;
			}

			for(int count = 0; count < size; count++)
			{
				// For example, prefix "t1" and rule "fast" give "t1fast_0".
				String name = m_prefix + key + "_" + count;

				DataBinder binder = new DataBinder();
				binder.putLocal("dUser","sysadmin");
				binder.putLocal("dDocAccount", key);
				binder.putLocal("dSecurityGroup", "Public");
				binder.putLocal("dDocAuthor", "sysadmin");
				binder.putLocal("dDocType", "ADACCT");
				binder.putLocal("dRevLabel", "1");

				DataBinder.mergeHashTables(binder.getLocalData(),m_dataProps);

				// These four puts come after the merge, so the data file cannot change the name,
				// title, storage rule or comment.
				binder.putLocal("dDocName", name);
				binder.putLocal("dDocTitle",name);
				binder.putLocal(m_storageField, key);
				binder.putLocal("xComments","new check in to store " + key);

				// Recorded before the service runs so the document appears in the report even if
				// check-in fails.
				m_reportList.add(name);
				executeServiceAndValidate(m_initialService, binder, null, false);

				List l = (List)mp.get(key);
				if(l == null)
				{
					l = new ArrayList();
					mp.put(key, l);
				}
				// Kept even when check-in failed; later stages ask checkState and skip such
				// binders.
				l.add(binder);
			}
		}
		return mp;
	}

	/**
	* The update test. This test will perform an update on the
	* data binders provided. This test will iterate through
	* all storage rules and assign each data binders one of the
	* rules based on ordering. This test will also check if the
	* file does disappear or remain depends on weather the move
	* is to be performed.
	*
	* @param mp Data binder map,
	*/
	public void doUpdateTest(Map mp)
	{
		// Targets are either the listed rule names or the StorageRule objects, which is why the
		// loop below accepts both types.
		List storeList = null;
		if(m_rules != null)
		{
			storeList = m_rules;
		}
		else
		{
			storeList = new ArrayList();
			storeList.addAll(m_storeMap.values());
		}
		Set s = mp.keySet();
		Iterator iter = s.iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			List docList = (List)mp.get(key);
			int size = docList.size();
			for(int i = 0; i < size; i++)
			{
				DataBinder binder = (DataBinder)docList.get(i);
				String oldStore = binder.getLocal(m_storageField);

				if(checkState(binder) == true)
				{
					// test file check in failed. do not perform update
					markStateAndReport("Update not tested. Revision is in a bad state.", binder, null);
					continue;
				}

				String ruleName = null;
				// Document i of every rule goes to target i, so one rule's documents spread over
				// different targets.
				Object obj = storeList.get(i);
				if(obj instanceof StorageRule)
				{
					StorageRule storeRule = (StorageRule)obj;
					ruleName = storeRule.m_name;
				}
				else
				{
					ruleName = (String)obj;
				}

				// update store info
				DataBinder workBinder = new DataBinder();
				workBinder.copyLocalDataStateClone(binder);

				// begin the action
				markStateAndReport("Updating store from " + oldStore +  " to " + ruleName, binder, null);

				// Only the storage field changes; validateInfo later re-reads the revision and
				// compares descriptors against those stored in m_descMap at check-in.
				workBinder.putLocal(m_storageField, ruleName);
				executeServiceAndValidate("UPDATE_DOCINFO",workBinder, null, false);
			}
		}
	}

	/**
	* Perform delete test. This test will delete each data binder's
	* revision. This test will check if the associated file on the
	* file system exists per the configuration of each system.
	*
	* @param mp input data binder list
	*/
	public void doDeleteTest(Map mp)
	{
		Map args = new HashMap();
		args.put("isDelete","1");

		Set s = mp.keySet();
		Iterator iter = s.iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			List docList = (List)mp.get(key);
			int size = docList.size();
			for(int i = 0; i < size; i++)
			{
				DataBinder binder = (DataBinder)docList.get(i);

				if(checkState(binder) == true)
				{
					// test file check in failed. do not perform delete
					markStateAndReport("Delete not tested. Revision is in a bad state", binder, null);
					continue;
				}

				DataResultSet docSet = null;
				try
				{
					// The binder's local data is replaced by the QdocInfo row so DELETE_REV
					// receives the revision's stored values.
					ResultSet rset = m_workspace.createResultSet("QdocInfo",binder);
					if(rset.isEmpty() != true)
					{
						DataResultSet drset = new DataResultSet();
						drset.copy(rset);
						Properties props = drset.getCurrentRowProps();
						binder.setLocalData(props);

						// store the Qdocuments ResultSet for later verification
						rset = m_workspace.createResultSet("Qdocuments",binder);
						docSet = new DataResultSet();
						docSet.copy(rset);

						// An empty QdocInfo skips the delete silently, with no report entry.
						executeServiceAndValidate("DELETE_REV", binder, docSet, true);
					}
				}
				catch(DataException e)
				{
					// The throwable marks the document failed.
					markStateAndReport("Error during delete test.", binder, e);
				}
			}
		}
	}

	/**
	* Performs commons actions on an IdcService and validate
	* that results are consistent.
	*
	* @param action IdcService action to use
	* @param binder input data binder
	* @param qDocSet input Qdocuments result set
	* @param isDelete true if the action is a delete operation
	*/
	public void executeServiceAndValidate(String action, DataBinder binder, DataResultSet qDocSet, boolean isDelete)
	{
		// begin the action
		markStateAndReport("Perfoming action:" + action,binder, null);
		ServiceManager smg = null;
		// IdcService tells ServiceManager which service to run; the binder's contents after
		// processCommand are what validateInfo reads.
		binder.putLocal("IdcService", action);
		try
		{
			binder.setEnvironmentValue("REMOTE_USER","sysadmin");

			// run the service under test
			smg = new ServiceManager();
			smg.init(binder, m_workspace);
			smg.processCommand();

			// perform checks
			markStateAndReport("Successfully performed action:" + action, binder, null);
			validateInfo(binder, qDocSet, isDelete);
		}
		catch(Exception e)
		{
			// make sure to mark each revision with an error
			markStateAndReport("Error during execute and validate.", binder, e);
		}
		finally
		{
			if(smg != null)
			{
				smg.cleanup();
				smg.clear();
			}
			// Cleanup and connection release run on every call, whether it succeeded or not.
			m_workspace.releaseConnection();
		}
	}

	/**
	* Validate the completion of the action on the file system and
	* make sure that all data is consistent.
	*
	* @param binder input binder
	* @param docSet input Qdocuments resultset
	* @param isDelete true if the operation is a delete operation
	*/
	public void validateInfo(DataBinder binder, DataResultSet docSet, boolean isDelete)
		throws ServiceException, DataException
	{
		// For a delete, this is the binder loaded from QdocInfo in doDeleteTest; otherwise it is
		// replaced by a fresh binder built from the current database row.
		DataBinder workBinder = binder;
		Map args = new HashMap();
		if(isDelete == true)
		{
			args.put("isDelete","1");
			// in delete, docSet holds the Qdocuments info saved before the delete
		}
		else
		{
			// if this was not a delete, re-get QdocInfo and Qdocuments
			// result sets.  These sets will be representative of
			// check in or update.
			ResultSet rset = m_workspace.createResultSet("QdocInfo", binder);
			if(rset.isEmpty() == true)
			{
				throw new DataException("QdocInfo is empty.");
			}

			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			Properties props = drset.getCurrentRowProps();
			workBinder = new DataBinder();
			workBinder.setLocalData(props);

			rset = m_workspace.createResultSet("Qdocuments",workBinder);
			if(rset.isEmpty() == true)
			{
				throw new DataException("Qdocuments is empty");
			}
			docSet = new DataResultSet();
			docSet.copy(rset);
		}
		String storageRule = workBinder.getLocal(m_storageField);
		// The rule is looked up by the revision's current storage-field value, so after an update
		// it is the target rule.
		StorageRule storeObj = (StorageRule)m_storeMap.get(storageRule);
		docSet.first();
		while(docSet.isRowPresent() == true)
		{
			Map docProps = docSet.getCurrentRowMap();
			boolean isWebFormat = StringUtils.convertToBool((String)docProps.get("dIsWebFormat"), false);
			boolean isPrimary = StringUtils.convertToBool((String)docProps.get("dIsPrimary"),false);
			String rendition = null;
			// Web format takes precedence over primary; any other row is treated as an alternate
			// rendition.
			if(isWebFormat == true)
			{
				rendition = "webViewableFile";
			}
			else if(isPrimary == true)
			{
				rendition = "primaryFile";
			}
			else
			{
				rendition = "alternateFile";
			}
			DataBinder binder1 = workBinder;
			// Each row's values and RenditionId are put into workBinder so createDescriptor
			// describes that rendition; values from earlier rows are overwritten where the keys
			// match.
			DataBinder.mergeHashTables(workBinder.getLocalData(), docProps);
			workBinder.putLocal("RenditionId",rendition);

			IdcFileDescriptor descriptor = m_fileStore.createDescriptor(workBinder, null, m_context);
			String docName = descriptor.getProperty("dDocName");
			// For example, "t1fast_0_primaryFile".
			String key = docName + "_" + rendition;
			IdcFileDescriptor oldDesc = (IdcFileDescriptor)m_descMap.get(key);
			if(oldDesc != null && isDelete == false)
			{
				// this is a move or update
				validateMove(rendition, oldDesc, descriptor, storeObj, workBinder);
			}
			else
			{
				validateDescriptor(rendition,descriptor, storeObj, args, workBinder);
			}
			// always add the newest descriptor.
			m_descMap.put(key,descriptor);
			docSet.next();
		}
	}

	/**
	* Validates a move
	*
	* @param rendition rendition id
	* @param oldDesc old IdcFileDescriptor
	* @param desc current IdcFileDescriptor
	* @param storeRule StorageRule
	*/
	public void validateMove(String rendition, IdcFileDescriptor oldDesc, IdcFileDescriptor desc, StorageRule storeRule,
			DataBinder binder)
		throws DataException, ServiceException
	{
		markStateAndReport("validateMove: rendition= " + rendition, binder, null);
		// Descriptors that compare equal count as unchanged, and the current one is checked as
		// present, since a null args means not a delete.
		if(m_fileStore.compareDescriptors(oldDesc, desc, null, m_context) == true)
		{
			// not a move or update
			validateDescriptor(rendition, desc, storeRule, null, binder);
		}
		else
		{
			String oldPath = oldDesc.getProperty("path");
			String path = desc.getProperty("path");
			boolean isChangedPath = oldPath.equals(path) == false;

			String oldRend = oldDesc.getProperty("RenditionId.path");
			String rend = desc.getProperty("RenditionId.path");

			// Both paths and rendition paths are compared as strings; the storage rule is read
			// from the old descriptor's storage-field property.
			boolean isChangedRenditions = oldRend.equals(rend) == false;
			String oldRule = oldDesc.getProperty(m_storageField);
			StorageRule oldStore = (StorageRule)m_storeMap.get(oldRule);
			String oldType = oldStore.m_type;

			markStateAndReport("Old Path=" + oldPath + " rendition=" + oldRend, binder, null);
			markStateAndReport("New Path=" + path + " rendition=" + rend, binder, null);
			markStateAndReport("Old storage rule=" + oldRule + " type=" + oldStore.m_type, binder, null);
			markStateAndReport("New storage rule=" + storeRule, binder, null);

			// Within one storage type, the old file is checked only when the path changed and the
			// rendition path did not; any checkFile result other than -16 throws.
			if(oldType.equals(storeRule.m_type) == true)
			{
				// move within the same storage type
				if(isChangedPath == true && isChangedRenditions == false)
				{
					// if paths are different, verify that the old path does not exist
					int r= FileUtils.checkFile(oldPath, true, false);
					markStateAndReport("old path checked with result=" + r, binder, null);

					if(r != -16)
					{
						throw new DataException("The old file has not been deleted, where old path=" + oldPath
							+ "  and new path= " + path);
					}
				}
				// ww have nothing to verify on the new path or renditions
				markStateAndReport("Successfully moved " + oldPath + " to " + path, binder, null);
			}
			else
			{
				// move to another storage type
				Map args = new HashMap();
				args.put("isDelete", "1");

				// Across types, the old descriptor is checked as deleted under its old rule.
				// isFileDelete is "0" when the rendition path changed, or the path stayed the same
				// and the old copy was not on the file system; otherwise it is "1". Only the
				// implementor's validationCheck receives this flag.
				boolean oldOnFS = isStoredOnFileSystem(oldDesc);
				if((isChangedPath == false && oldOnFS == false) || isChangedRenditions == true)
				{
					args.put("isFileDelete","0");
				}
				else
				{
					args.put("isFileDelete","1");
				}

				// old is gone.
				validateDescriptor(rendition, oldDesc, oldStore, args, binder);
			}
		}
	}
	/**
	* Validate descriptor from move or update or checkin perspective
	*
	* @param rendition rendition id
	* @param desc IdcFileDescriptor
	* @param storeRule StorageRule
	* @param args arguments
	* @param binder input data binder
	*/
	public void validateDescriptor(String rendition, IdcFileDescriptor desc, StorageRule storeRule, Map args, DataBinder binder)
		throws DataException, ServiceException
	{
		// A delete expects checkFile to return -16 and anything else expects 0; a mismatch
		// produces a message.
		markStateAndReport("validateDescriptor: rendition=" + rendition, binder, null);

		boolean isDelete = false;
		if(args != null)
		{
			isDelete = StringUtils.convertToBool((String)args.get("isDelete"), false);
		}

		String path = desc.getProperty("path");
		int r = FileUtils.checkFile(path, true,false);
		String msg = null;
		if(isDelete == true && r != -16)
		{
			markStateAndReport(path +" exists on the file system", binder, null);
			msg = "File has not been deleted.";
		}
		else if(isDelete == false && r != 0)
		{
			markStateAndReport(path +" is not accessible on the file system. Result=" + r, binder, null);
			msg = "File is not accessible. Result= " + r;
		}

		ExternalStorageImplementor extStorage = m_extManager.getImplementorForRule(storeRule);
		// Without an implementor for the rule, a mismatch throws; with one, the mismatch is not
		// thrown and the implementor's verdict is reported instead.
		if(extStorage == null)
		{
			if(msg != null)
			{
				msg = msg +" path=" + path;
				throw new DataException(msg);
			}
		}
		else
		{
			if(args == null)
			{
				args = new HashMap();
			}

			boolean fileExists = r == 0;
			// Stored as the string "true" or "false" for validationCheck.
			args.put("fileExists", "" + fileExists);

			List l = extStorage.validationCheck(desc, args);

			// Each entry is a message and a throwable; a non-null throwable marks the document
			// failed.
			for(int i = 0; i < l.size(); i++)
			{
				Object[] obj = (Object[])l.get(i);
				markStateAndReport((String)obj[0], binder, (Throwable)obj[1]);
			}
		}
		// Added even when the implementor reported problems; failure shows up only through
		// m_states.
		markStateAndReport("validateDescriptor: passed path=" + desc.getProperty("path"), binder, null);
	}

	/**
	* stores report information in memory
	*
	* @param msg report message
	* @param binder data binder
	*/
	public void markStateAndReport(String msg, DataBinder binder, Throwable t)
	{
		// Entries are keyed by the binder's dDocName at call time, so binders built from database
		// rows still report under the same name.
		String docName = binder.getLocal("dDocName");
		List l = (List)m_reports.get(docName);
		if(l == null)
		{
			l = new ArrayList();
			m_reports.put(docName,l);
		}

		Object[] report = new Object[3];
		report[0] = msg;
		report[1] = binder;
		report[2] = t;

		l.add(report);

		// Only a non-null throwable changes the state; messages alone never mark a document
		// failed.
		if(t != null)
		{
			m_states.put(docName,"F");
		}
	}

	/**
	* Dump in memory information to the trace log
	*/
	public void dumpReport()
	{
		SystemUtils.trace(null,"Start dump report");
		// Names in m_reportList with no entries trace a "no information" line instead.
		int size = m_reportList.size();
		for(int i = 0; i < size; i++)
		{
			String key = (String)m_reportList.get(i);
			List l = (List)m_reports.get(key);
			if(l == null)
			{
				SystemUtils.trace(null, "There is no information on " + key);
			}
			else
			{
				int num = l.size();
				SystemUtils.trace(null, "-----Report on " + key + ":");
				boolean isFirstException = true;
				for(int j = 0; j < num; j++)
				{
					Object[] obj = (Object[])l.get(j);
					String msg = (String)obj[0];
					DataBinder binder = (DataBinder)obj[1];
					Throwable t = (Throwable)obj[2];
					if(t != null)
					{
						if(t instanceof ServiceException)
						{
							ServiceException se = (ServiceException)t;
							// A ServiceException with error code -64 traces only its message and,
							// through continue, also skips the verbose binder dump.
							if(se.m_errorCode == -64)
							{
								SystemUtils.trace(null,se.getMessage());
								continue;
							}
						}

						// Only the first throwable per document gets a full stack dump; later ones
						// trace just their message.
						if(isFirstException == true)
						{
							SystemUtils.traceDumpException(null, msg, t);
							isFirstException = false;
						}
						else
						{
							SystemUtils.trace(null,msg);
						}
					}
					else
					{
						SystemUtils.trace(null,msg);
					}
					if(SystemUtils.m_verbose == true)
					{
						// The binder is the stored reference, so this shows its contents at dump
						// time, not at the time of the report.
						SystemUtils.trace(null,"data binder dump:" + binder.getLocalData().toString());
					}
				}
				SystemUtils.trace(null, "-----End Report on " + key );
			}
		}
	}
	/**
	 * A descriptor whose rule has no external storage implementor counts as stored on the file
	 * system.
	 */
	protected boolean isStoredOnFileSystem(IdcFileDescriptor desc) throws DataException
	{
		ExternalStorage eStorage = (ExternalStorage)m_fileStore.m_provider.getProviderObject("ExternalStorage");
		ExternalStorageImplementor extImp = eStorage.retrieveImplementorForRule(desc, null, m_context);

		return extImp == null;
	}
	/**
	 * True once any stage recorded a throwable for this dDocName, so a document that fails update
	 * is also skipped by delete.
	 */
	public boolean checkState(DataBinder binder)
	{
		// check if this revision has failed check in
		String docName = binder.getLocal("dDocName");
		Object obj = m_states.get(docName);
		return obj != null;
	}
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 90867 $";
	}

}
