/*
 * Provides service-handler steps for schema data in a content server. One step copies schema
 * resource files from component folders into the data directory, letting only one caller publish
 * at a time. Another checks admin rights. A chain of steps exports schema views and their
 * option-list data as one zip and imports such a zip again. Further steps remove the temporary
 * zip, archive, task and bundle afterwards. The export steps pass state forward through binder
 * locals such as ExportViewNames, optionListTableKeys and the Empty*Bundle flags. The zip's
 * index.hda carries the packaging binder, so the import and cleanup steps can recover the task,
 * bundle and archive names.
 */
package commonutils.install;

import commonutils.util.CUCommonUtils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.ComponentLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiveUtils;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

/**
 * This class provides the implementation for install readiness services.
 */
public class InstallerHandler extends ServiceHandler
{
	/**
	 * Name of the install manifest file.
	 */
	public String m_manifestName = "manifest.hda";

	/**
	 * Used to print out the Id strings of the class.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		// Returns a fixed release string and ignores its argument.
		return "releaseInfo=dev,releaseRevision=$Rev: 1 $";
	}

	/**
	 * Publishes new schema information to RM specific schema folder.
	 *
	 * @throws ServiceException
	 */
	public void publishSchemaToDataDir() throws DataException, ServiceException
	{
		// Schema data resources are published by one thread at a time.
		boolean claimedPublish = false;
		// The lock covers only the check-and-set of the shared environment flag, so exactly one
		// caller in this JVM claims the publish. The flag is cleared in the finally block below,
		// not when this lock is released.
		synchronized (InstallerHandler.class)
		{
			// Callers that find the flag already set skip the copy work and fall through to the
			// wait loop further down.
			if(!SharedObjects.getEnvValueAsBoolean("runningCUInstallDateResources", false))
			{
				SharedObjects.putEnvironmentValue("runningCUInstallDateResources", "true");
				claimedPublish = true;
			}
		}
		if(claimedPublish)
		{
			try
			{
				//Get iterator for URM schema resources from the URM_DataFileResources table
				DataResultSet dataFileResources = SharedObjects
					.getTable("URM_DataFileResources");
				// Both column indexes are looked up once and then reused for every row of the
				// loop.
				int componentIndex = ResultSetUtils.getIndexMustExist(dataFileResources, "component");
				int locationIndex = ResultSetUtils.getIndexMustExist(dataFileResources, "location");
				
				// Get upgrade file exists information from the RM_DonotUpgradeIfFileExist table
				int doNotUpgradeTableLocationIndex = -1;
				DataResultSet doNotUpgradeIfFileExists = SharedObjects
					.getTable("RM_DonotUpgradeIfFileExist");
				// The do-not-upgrade table is optional. When it is absent, its index stays -1, and
				// isUpgradedInstance stays false, so findRow is never called with -1.
				if (doNotUpgradeIfFileExists != null)
				{
					doNotUpgradeTableLocationIndex = ResultSetUtils.getIndexMustExist(doNotUpgradeIfFileExists, "location");
				}
				// Get System MigrateType
				String systemMigrateType = SharedObjects.getEnvironmentValue("SystemMigrateType");
				boolean isUpgradedInstance = false;
				// Upgrade handling applies only when the table exists and SystemMigrateType equals
				// "upgrade" in any case. For example, "UPGRADE" enables it, while "install" or an
				// unset value does not.
				if (doNotUpgradeIfFileExists != null && systemMigrateType != null &&
					systemMigrateType.length() > 0 && systemMigrateType.equalsIgnoreCase("upgrade")) {
					isUpgradedInstance = true;
				}

				//Copy schema files from location to the appropiate data/schema folder for that component.
				for (dataFileResources.first(); dataFileResources.isRowPresent(); dataFileResources
					.next())
				{
					String component = dataFileResources.getStringValue(componentIndex);
					String location = dataFileResources.getStringValue(locationIndex);
					// directorySlashes gives the component directory a trailing separator, so
					// "data/" + location joins cleanly. For example, component dir "/c/Comp" and
					// location "schema/a.hda" give "/c/Comp/data/schema/a.hda".
					String componentlocation = FileUtils.directorySlashes(ComponentLoader.getComponentDir(component));
			
					// The location is appended directly to the data directory, so table locations
					// are relative paths.
					String fullPathToLocation = DirectoryLocator.getAppDataDirectory() + location;
					String locationInComponent = componentlocation + "data/" + location;
			
					// The destination's parent directory is created before copying, because
					// copyFile writes into an existing folder.
					FileUtils.checkOrCreateDirectory(FileUtils.getDirectory(fullPathToLocation), 11);
					
					File copyFromFile = new File(locationInComponent);
					File copyToFile = new File(fullPathToLocation);
					boolean isCopyFile = true;
					if (isUpgradedInstance) {
						// On an upgraded instance, a location listed in the do-not-upgrade table
						// that already exists as a regular file is kept as it is.
						Vector row = doNotUpgradeIfFileExists.findRow(doNotUpgradeTableLocationIndex, location);
						if (row != null && copyToFile.exists() && copyToFile.isFile()) {
							isCopyFile = false;
						}
					}
					// Retry the copy up to 6 times with increasing delays
					boolean retry = true;
					int retryCount = 0;
					// Copying requires the source to exist as a file. When copying was wanted but
					// the source is missing, only the warning below is reported.
					if (isCopyFile && copyFromFile.exists() && copyFromFile.isFile())
					{
						while (retry)
						{
							//copy schema resource files.
							try
							{
								// An existing destination of the same byte length is treated as up
								// to date and left unchanged.
								if (!copyToFile.exists() || (copyToFile.exists() && copyToFile.length() != copyFromFile.length()))
								{
									FileUtils.copyFile(locationInComponent, fullPathToLocation);
								}
								retry = false;
							}
							catch (Exception e)
							{
								// Each failure waits retryCount seconds (1, 2, … 6) before trying
								// again. The seventh failure reports an error and moves on to the
								// next row, so there are at most seven attempts and 21 seconds of
								// waiting per file.
								retryCount++;
								if (retryCount > 6)
								{
									retry = false;
									Report.error("pelmetia", "Schema copy error. Please manually copy " + copyFromFile.getAbsolutePath() + " to " + copyToFile.getAbsolutePath(), e);
								}
								else //wait and retry
								{
									try
									{
										// An interrupt only cuts the current wait short; the retry
										// loop continues.
										Thread.sleep(1000 * retryCount);
									}
									catch (InterruptedException ex)
									{
										//Nothing to do here.
									}
								}
							}
						}
					}
					else if (isCopyFile) 
					{
						Report.warning("PublishToDataDirectory", locationInComponent, new Throwable("!csFileNotFoundCannotCopy"));
					}
				}

				// RM specific code to trigger an intialSetupCheck.
				ComponentListEditor cle = new ComponentListEditor();
				cle.init(false);
				// Only when this component is enabled is the InstallDefaultDataResourceFiles flag
				// written into its initial-setup status file.
				if (cle.isComponentEnabled("NorraNo")) {
					String rmaCat = DirectoryLocator.getAppDataDirectory() + "norraNo/config";
					// The directory is prepared for locking and is always released in the finally
					// block, even when both writes fail.
					FileUtils.checkOrCreateDirectoryPrepareForLocks(rmaCat, 1, true);

					DataBinder binderTemp;
					try
					{
						binderTemp = new DataBinder();
						// Reading the existing status file first means the write below keeps its
						// other values and only adds the new flag.
						ResourceUtils.serializeDataBinder(rmaCat, "RmaInitialSetupStatus.hda", binderTemp,
								false, false);
						binderTemp.putLocal("MetaDefaults_InstallDefaultDataResourceFiles", "on");
						// Write set value out to file
						try
						{
							// The write is made after a 100 ms pause. If it fails, one more write
							// follows another pause, and an exception from that second write
							// propagates.
							Thread.sleep(100);

							ResourceUtils.serializeDataBinder(rmaCat, "RmaInitialSetupStatus.hda",
								binderTemp, true, false);
						}
						catch (Exception e)
						{
							try
							{
								Thread.sleep(100);
							}
							catch (Exception ignore)
							{}

							ResourceUtils.serializeDataBinder(rmaCat, "RmaInitialSetupStatus.hda",
								binderTemp, true, false);
						}
					}
					finally
					{
						FileUtils.releaseDirectory(rmaCat);
					}
				}

				// UserPublishingRequest must be set before the publishSchema script code runs on
				// this binder.
				m_binder.putLocal("UserPublishingRequest", "1");
				m_service.doCode("publishSchema");
				m_binder.putLocal("pageTitle", "wwViewsInstalled");
			}
			finally
			{
				// Clearing the flag in finally releases waiting callers even when copying or
				// publishing throws.
				SharedObjects.removeEnvironmentValue("runningCUInstallDateResources");
			}
		}
		// Callers that did not publish poll once a second until the flag clears. currentWait
		// counts seconds, so the loop stops after 1201 sleeps (just over 20 minutes) or on any
		// exception such as an interrupt.
		int currentWait = 0;
		while(SharedObjects.getEnvValueAsBoolean("runningCUInstallDateResources", false))
		{
			try 
			{
				Thread.sleep(1000);
				currentWait++;
				if(currentWait > (20 * 60))
				{
					break;
				}
			} 
			catch (Exception e)
			{
				break;
			}
		}
		// Every caller ends with the same page title, whether or not it did the publishing itself.
		m_binder.putLocal("pageTitle", "wwViewsInstalled");
	}

	/**
	 * Checks if the user is admin or has admin.rm rights.
	 */
	public void checkAdminRights() throws DataException, ServiceException
	{
		// With the component enabled, admin.rm rights are tried first, and any failure there falls
		// back to the sub-admin check. Otherwise only the sub-admin check applies.
		ComponentListEditor cle = new ComponentListEditor();
		cle.init(false);
		if(cle.isComponentEnabled("NorraNo"))
		{
			// Clear parameters, just to be sure
			m_currentAction.m_params = new Vector();
			// Setup to check for "admin.rm" right
			m_currentAction.m_params.addElement("admin.rm");
			try
			{
				// hasRmaRights reads its single parameter from the action params, which were reset
				// above so that only "admin.rm" is seen.
				m_service.doCode("hasRmaRights"); // user has admin.rm rights
			}
			catch (Exception ex)
			{
				m_service.checkSubAdmin();
			}
		}
		else
		{
			m_service.checkSubAdmin();
		}
	}
	
	/**
	 * Exports Schema View and Option List Data.
	 */
	public void cuExportSchemaViewByFieldName() throws ServiceException, DataException
	{

		//Export Schema View
		cuAddCmuTask(m_binder);
		// The order matters. The view section writes ExportViewNames, which the table section
		// reads. The table section writes optionListTableKeys, which packaging uses to build the
		// option-list archive.
		cuAddCmuViewSection(m_binder);
		cuAddCmuViewTableSection(m_binder);
		cuPackageCmuExportedBundle(m_binder, m_service);
	}

	/**
	 * Creates a new task or uses the existing TaskName if present in the binder.
	 */
	public void cuAddCmuTask(DataBinder binder) throws ServiceException
	{
		// The task section is listed first, so a TaskSession it returns is reused; a random one is
		// generated only when none is present.
		CUCommonUtils.executeService(m_workspace, "CMU_LIST_TASK_SECTION", binder);
		String taskSession = binder.getLocal("TaskSession");
		if (taskSession == null) {
			Random rand = new Random();
			long counter = rand.nextLong();
			// A negative draw is negated, so a draw of -42 becomes session "42".
			if (counter < 0) {
				counter = 0 - counter;
			}
			taskSession = "" + counter;
			binder.putLocal("TaskSession", taskSession);
		}
		
		// TaskName is read from m_binder, while the defaults are written to binder. The two are
		// the same object when called from cuExportSchemaViewByFieldName.
		String taskName = m_binder.getLocal("TaskName");
		// With session "42", "Task_42" becomes the default for TaskName, TaskName2 and
		// TaskDescription, each only if unset.
		String generatedTaskName = "Task_" + taskSession;
		
		if (taskName == null) {
			binder.putLocal("TaskName", generatedTaskName);
		}

		String taskName2 = binder.getLocal("TaskName2");
		if (taskName2==null)
			binder.putLocal("TaskName2", generatedTaskName);
		
		String taskDescription = binder.getLocal("TaskDescription");
		if (taskDescription == null) {
			binder.putLocal("TaskDescription", generatedTaskName);
		}
		
		CUCommonUtils.executeService(m_workspace, "CMU_ADD_NEW_TASK", binder);

	}

	/**
	 * Adds Schema View Export Bundle
	 *
	 * @throws ServiceException
	 */
	public void cuAddCmuViewSection(DataBinder binder) throws ServiceException
	{
		binder.putLocal("schemaview.addDependencies", "1");
		DataResultSet d = SharedObjects.getTable("DocMetaDefinition");
		int i_dName = d.getFieldInfoIndex("dName");
		String exportViewNames = binder.getLocal("ExportViewNames");
		
		// An explicit ExportViewNames list wins. Otherwise view names are derived from the
		// option-list keys of the listed fields.
		if (exportViewNames == null)
		{
			// Get the ExportViewFieldNames
			String viewFieldNames = binder.getLocal("ExportViewFieldNames");
			Vector viewFieldNamesList = StringUtils.parseArrayEx(viewFieldNames,',', '^', true);
			
			//Get View Name for each field in ExportViewFieldNames
			for (int i = 0; i < viewFieldNamesList.size(); i++)
			{
				String fieldName = (String) viewFieldNamesList.get(i);
				// Field names are forced to carry the x prefix, so "Status" becomes "xStatus" and
				// "xStatus" stays as it is.
				if (!fieldName.startsWith("x"))
				{
					fieldName = "x" + fieldName;
				}
				// findRow positions the result set on the matching row, so the
				// getStringValueByName calls below read that field's definition.
				Vector row =  d.findRow(i_dName, fieldName);
				if (row != null)
				{
					// Only option-list fields with a key contribute a view; other fields are
					// ignored.
					boolean isOptionList = StringUtils.convertToBool(d.getStringValueByName("dIsOptionList"), false);
					if (isOptionList)
					{
						String dOptionListKey = d.getStringValueByName("dOptionListKey");
						if (dOptionListKey != null)
						{
							String viewKeyPrefix = "view://";
							if (dOptionListKey.toLowerCase().startsWith(viewKeyPrefix))
							{
								dOptionListKey = dOptionListKey.substring(viewKeyPrefix.length());
							}
							if (exportViewNames == null)
							{
								exportViewNames = dOptionListKey;
							}
							else
							{
								exportViewNames += "," + dOptionListKey;
							}
						}
					}
				}
			}
		}
		
		// When no view is found, EmptyExportViewBundle is set, which makes
		// cuPackageCmuExportedBundle return before building any zip.
		if (exportViewNames != null)
		{
			Report.trace("commonutilities.export.view", "Exporting following views : " + exportViewNames, null);
			binder.putLocal("ExportViewNames", exportViewNames);
			binder.putLocal("sectionItemList", exportViewNames);
			// SectionID and sectionItemList tell SAVE_EXPORT_TASK_SECTION which section and items
			// to save for the task.
			binder.putLocal("SectionID", "schemaview");
			cuSetupCMUImportExportErrorConditions(binder);
			CUCommonUtils.executeService(m_workspace, "SAVE_EXPORT_TASK_SECTION", binder);
		}
		else
		{
			Report.trace("commonutilities.export.view", "Export view  bundle is empty", null);
			binder.putLocal("EmptyExportViewBundle", "1");
		}
	}

	/**
	 * Adds Schema View Table Export Bundle
	 *
	 * @param binder
	 * @throws ServiceException
	 */
	public void cuAddCmuViewTableSection(DataBinder binder) throws ServiceException
	{
		// Get the Names of the views that need to be exported
		String exportViewNames = binder.getLocal("ExportViewNames");
		// Without view names there is nothing to split, so no section is saved and
		// optionListTableKeys is not written.
		if (exportViewNames == null)
		{
			Report.trace("commonutilities.export.view", "ExportViewNames are empty", null);
			return;
		}
		DataResultSet d = SharedObjects.getTable("SchemaViewConfig");
		int schViewNameColIndex = d.getFieldInfoIndex("schViewName");
		
		boolean skipSchemaViewTableExport = StringUtils.convertToBool(binder.getLocal("skipSchemaViewTableExport"), false);
		boolean skipOptionListCustomDataExport = StringUtils.convertToBool(binder.getLocal("skipOptionListCustomDataExport"), false);
		
		// The system-view skip flag is read from the key "SkipSystemViewTableImport".
		boolean skipSystemViewTableImport = StringUtils.convertToBool(binder.getLocal("SkipSystemViewTableImport"), false);
		String optionListTableKeys = null;
		String schTableNames = null;
		
		if (exportViewNames != null)
		{
			Vector exportViewNamesList = StringUtils.parseArrayEx(exportViewNames,',', '^', true);
			for (int i = 0; i < exportViewNamesList.size(); i++)
			{
				String exportViewName = (String) exportViewNamesList.get(i);
				// findRow positions the set on the view's config row, which the reads below use.
				Vector row = d.findRow(schViewNameColIndex, exportViewName);
				if (row != null)
				{
					String schTableName = d.getStringValueByName("schTableName");
					boolean schIsSystemObject = StringUtils.convertToBool(d.getStringValueByName("schIsSystemObject"), false);
					if (schIsSystemObject && skipSystemViewTableImport)
					{
						// System views are skipped when requested
						continue;
					}
					if (schTableName == null)
					{
						continue;
					}
					// Views backed by the OptionsList table are exported as archived data, and all
					// other views go to the schematables section. For example, A on OptionsList
					// and B on MyTab give optionListTableKeys "A" and schTableNames "B". Both
					// lists hold view names, not table names.
					if (schTableName.equalsIgnoreCase("OptionsList"))
					{
						if (optionListTableKeys == null)
						{
							optionListTableKeys = exportViewName;
						}
						else
						{
							optionListTableKeys += "," + exportViewName;
						}
					}
					else
					{
						if (schTableNames == null)
						{
							schTableNames = exportViewName;
						}
						else
						{
							schTableNames += "," + exportViewName;
						}
					}
				}
				else
				{
					Report.trace("commonutilities.export.view", "The view " + exportViewName + " definition is not found in export ", null);
				}
			}
		}
		
		if (schTableNames != null)
		{
			// The skip flag suppresses only the section save, while the "no schema tables" trace
			// appears only when no such view was found.
			if (!skipSchemaViewTableExport)
			{
				binder.putLocal("schematables.addDependencies", "1");
				binder.putLocal("sectionItemList", schTableNames);
				binder.putLocal("SectionID", "schematables");
				cuSetupCMUImportExportErrorConditions(binder);
				Report.trace("commonutilities.export.view", "Exporting schema tables :" + schTableNames, null);
				CUCommonUtils.executeService(m_workspace, "SAVE_EXPORT_TASK_SECTION", binder);
			}
		}
		else
		{
			Report.trace("commonutilities.export.view", "There are no schema tables to export", null);
		}
		
		// When option-list export is skipped, optionListTableKeys is not written here, so a later
		// archive step sees no keys unless they were already in the binder.
		if (optionListTableKeys != null && !skipOptionListCustomDataExport )
		{
			// option list data is exported through an archive definition
			binder.putLocal("optionListTableKeys", optionListTableKeys);
			Report.trace("commonutilities.export.view", "optionListTableKeys are :" + optionListTableKeys, null);
		}
	}

	/**
	 * Creates Archive Definition for OptionList Data to be exported
	 */
	public void cuExportCustomOptionListData(DataBinder binder, Service service) throws ServiceException, DataException
	{
		String optionListTableKeys = binder.getLocal("optionListTableKeys");
		String taskName = binder.getLocal("TaskName");
		// EmptyExportArchiverBundle tells packaging to leave the archive folder out of the zip,
		// and it tells the import side to skip archive import.
		if (optionListTableKeys == null)
		{
			binder.putLocal("EmptyExportArchiverBundle", "1");
			Report.trace("commonutilities.export.view", "Empty Export Archiver Bundle", null);
		}
		else
		{
			DataBinder exportBinder = new DataBinder();
			Vector optionListTableKeysList = StringUtils.parseArrayEx(optionListTableKeys,',', '^', true);
			if (optionListTableKeysList.size() > 0)
			{
				String customQuery = null;
				for (int i = 0; i < optionListTableKeysList.size(); i++)
				{
					String currentKey = (String) optionListTableKeysList.get(i);
					// Each key adds one clause, joined by "OR\n". For example, keys A,B give
					// "OptionsList.dKey%=%'A'%OR\nOptionsList.dKey%=%'B'%".
					if (customQuery == null)
					{
						customQuery = "OptionsList.dKey%=%'" + currentKey + "'%";
					}
					else
					{
						customQuery += "OR\nOptionsList.dKey%=%'" + currentKey + "'%";
					}
				}
				
				//Construct Query String
				String exportQueryString = 
					"Standard Query\taTableName OptionsList\taCreateTimeStamp \taModifiedTimeStamp \taUseSourceID 0\taIsCreateNewField 1\taParentTables \taTableRelations \taIsReplicateDeletedRows 0\taUseParentTS 0\taRemoveExistingChildren 0\taDeleteParentOnlyWhenNoChild 0\taAllowDeleteParentRows 0\tValuePanel \tCurrentIndex 1\tClauses dKey:sqlEq:customField1,dKey:sqlEq:customField1\tCustomQuery " 
					+ customQuery + "\tIsCustom 1";

				// Create the archive by calling ADD_ARCHIVE
				String collectionName = SharedObjects.getEnvironmentValue("IDC_Name");
				// For example, "Task_42" gives the archive "Task_42_OptionListArchive".
				// cuCleanUpArchive rebuilds the same name when aArchiveName is absent.
				String archiveName = taskName + "_OptionListArchive";
				String archiveDesc = "OptionList Table Export";
				
				exportBinder.putLocal("IDC_Name", collectionName);
				exportBinder.putLocal("aArchiveName", archiveName);
				exportBinder.putLocal("aArchiveDescription", archiveDesc);
				// delete the archive if GET_ARCHIVES shows that it already exists
				
				try
				{
					exportBinder.putLocal("ClientEncoding", "UTF-8");
					exportBinder.putLocal("GetCurrentArchiverStatus", "1");
					exportBinder.putLocal("IsJava", "1");
					exportBinder.putLocal("blDateFormat", "M/d/yy {h:mm[:ss] {aa}[zzz]}!mAM,PM!tAmerica/Chicago");
					exportBinder.putLocal("dUser", "sysadmin");
					exportBinder.putLocal("forceLogin", "1");
					
					// Any existing archive of the same name is deleted before ADD_ARCHIVE, so the
					// export starts from a new archive. findRow searches column 0 of the Archives
					// set for the name. Failures in this block are only traced, and the method
					// goes on.
					CompInstallUtils.executeService(m_workspace, "GET_ARCHIVES", exportBinder);
					DataResultSet archiveSet = new DataResultSet();
					archiveSet.copy(exportBinder.getResultSet("Archives"));
					Vector archiveRow =  archiveSet.findRow(0, archiveName);
					if (archiveRow != null)
					{
						exportBinder.putLocal("IdcService", "DELETE_ARCHIVE");
						exportBinder.putLocal("aArchiveName", archiveName);
						exportBinder.putLocal("aArchiveDescription", archiveDesc);
						CompInstallUtils.executeService(m_workspace, "DELETE_ARCHIVE", exportBinder);
					}
					CUCommonUtils.executeService(m_workspace, "ADD_ARCHIVE", exportBinder);
				}
				catch(Exception e)
				{
					Report.trace("commonutilities", "Adding option list table export archive", e);
				}
				
				// The archive folder is resolved from the collection, and its archive file gets
				// the OptionsList table-only export settings before the export runs.
				String archiveDir = ArchiveUtils.getCollection(exportBinder).m_location;
				archiveDir = ArchiveUtils.buildArchiveDirectory(archiveDir, archiveName);
				
				
				DataBinder collectionBinder = ArchiveUtils.readArchiveFileForCollection(collectionName, archiveName, true);
				collectionBinder.putLocal("aExportTableOptionsList", exportQueryString);
				collectionBinder.putLocal("aDoReplace", "0");
				collectionBinder.putLocal("aCopyWebDocuments", "0");
				collectionBinder.putLocal("aExportTableOnly", "1");
				collectionBinder.putLocal("aExportTables", "OptionsList");
				
				ArchiveUtils.writeArchiveFile(archiveDir, collectionBinder, false);
				
				// These locals end up in index.hda and tell packaging which folder to zip.
				binder.putLocal("optionDataArchiveDir", archiveDir);
				binder.putLocal("optionDataArchiveName", archiveName);
				binder.putLocal("optionDataArchiveDesc", archiveDesc);
				
				//Run Exporter
				try
				{
					Report.trace("commonutilities.export.view", "Exporting view table data in archive :" + archiveName, null);
					// Export failures are traced, not thrown, so packaging still runs.
					CUCommonUtils.executeService(m_workspace, "EXPORT_ARCHIVE", exportBinder);
				}
				catch (Exception e)
				{
					Report.trace("commonutilities", "Exporting option list table export archive", e);
				}
				
			}
		}
	}

	/**
	 * Returns file path of the bundeled export
	 */
	public String cuGetCmuBundlePath(String taskName)
	{
		// For task "T", the path is <zendatra dir>/cmu/<IDC_Name>/bundles/T/T.zip.
		String dataDir = DirectoryLocator.getZendatraDir();
		String instance = SharedObjects.getEnvironmentValue("IDC_Name");
		String fullDirName = FileUtils.directorySlashes(dataDir) + "cmu/" + instance + "/";
		fullDirName += "bundles/" + taskName ;
		return fullDirName + "/" +  taskName + ".zip";
	}

	/**
	 * Collect All Exported Schema Views
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void cuPackageCmuExportedBundle(DataBinder binder, Service service) throws ServiceException, DataException
	{
		// if the view bundle is empty then return
		// include the archive only if there is an archive export
		boolean emptyExportViewBundle = StringUtils.convertToBool(binder.getLocal("EmptyExportViewBundle"), false);
		// The traces run first, and then an empty view bundle ends packaging without creating a
		// zip.
		if (emptyExportViewBundle)
		{
			Report.trace("commonutilities.export.view", "No view bundle to export , exiting from creating export package", null);
		}
		boolean emptyExportArchiverBundle = StringUtils.convertToBool(binder.getLocal("EmptyExportArchiverBundle"), false);
		if (emptyExportArchiverBundle)
		{
			Report.trace("commonutilities.export.view", "No Archive bundle to export", null);
		}
		if (emptyExportViewBundle)
		{
			return;
		}
		
		cuExportCustomOptionListData(binder, service);
		// The flag is read again, because the archive step just above may have set it.
		emptyExportArchiverBundle = StringUtils.convertToBool(binder.getLocal("EmptyExportArchiverBundle"), false);
		
		{
			binder.putLocal("addDependencies", "1");
			
			binder.putLocal("isContinueOnError", "1");
			binder.putLocal("schemaview.isContinueOnError", "1");
			binder.putLocal("schematables.isContinueOnError", "1");
			Report.trace("commonutilities.export.view", "Executing cmu export", null);
			// This starts the CMU export. The bundle appears asynchronously and is polled for
			// below.
			CUCommonUtils.executeService(m_workspace, "CMU_UPDATE_AND_CREATE_ACTION", binder);

			boolean doNotSendFile = StringUtils.convertToBool(binder.getLocal("doNotSendFile"), false);
			String taskName = binder.get("TaskName");
			

			// TemplateTaskName lets the cleanup steps find this task later.
			binder.putLocal("TemplateTaskName", taskName);

			// check if the action creation is complete
			boolean bundleFound = false;
			String bundleTaskName = null;
			int iteration = 0;
			// The loop polls every 7 seconds and stops once a bundle's TaskName contains the task
			// name, or after the 51st poll (about 357 seconds), in which case the exception below
			// is thrown.
			while (!bundleFound)
			{
				try
				{
					// dependency processing is an async operation
					Thread.sleep(7000);
				}
				catch (InterruptedException e)
				{

				}
				++iteration;
				CUCommonUtils.executeService(m_workspace, "CMU_GET_ALL_IMPORT_BUNDLES", binder);
				DataResultSet cmuBundles = (DataResultSet) binder.getResultSet("CmuBundles");
				cmuBundles.getFieldInfoIndex("exportOriginalTask");
				for (cmuBundles.first(); cmuBundles.isRowPresent(); cmuBundles.next())
				{
					bundleTaskName = cmuBundles.getStringValueByName("TaskName");
					// This is a substring match, so a bundle named, for example, "Task_42_export"
					// matches task "Task_42". The first match in set order wins.
					if (bundleTaskName.indexOf(taskName) >= 0)
					{
						bundleFound = true;
						break;
					}
				}
				if(iteration > 50) break;
			}
			if (!bundleFound)
			{
				throw new ServiceException("CMU bundled file not found");
			}

			// everything done, file zip
			String cmuSchemaBundleFilePath = cuGetCmuBundlePath(bundleTaskName);
			
			String cmuSchemaBundleFileName = FileUtils.getName(cmuSchemaBundleFilePath);
			
			// create a zip of the file
			String tempDir = FileUtils.directorySlashes(DataBinder.getTemporaryDirectory());
			// The zip goes into the temp directory as "<TaskName>SchemaBundle.zip", for example
			// "Task_42SchemaBundle.zip". cuCleanUpTempSchemaBundle deletes that same name.
			String exportFileName = taskName + "SchemaBundle.zip";
			String zipPath = tempDir + exportFileName;
			
			// Store the names so that the cleanup services can find them
			binder.putLocal("SchemaBundlePath", zipPath);
			binder.putLocal("BundleTaskName", bundleTaskName);
			
			binder.putLocal("CMUBundleFileName", cmuSchemaBundleFileName);
			// The binder is serialized only after the bundle names have been put, so index.hda
			// carries CMUBundleFileName, BundleTaskName, the archive names and the empty flags
			// that the import reads.
			String indexFileName = DataBinder.getNextFileCounter() + ".hda";
			// write the index file to the temp folder
			String indexFilePath = tempDir + indexFileName;
			
			ResourceUtils.serializeDataBinder(tempDir, indexFileName, binder, true, false);

			File zFile = new File(zipPath);

			try
			{
				// The zip holds the archive folder under its archive name (when present), the CMU
				// bundle under its file name and the binder as index.hda, which are the names
				// cuImportSchemaViewBundle expects. The stream is closed in finally, and I/O
				// errors are wrapped as ServiceException.
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zFile));
				try
				{
					if (!emptyExportArchiverBundle) {
						String optionDataArchiveDir = binder.getLocal("optionDataArchiveDir");
						String optionDataArchiveName = binder.getLocal("optionDataArchiveName");
						ZipFunctions.addDirectory(optionDataArchiveName, optionDataArchiveDir, true, zos);
					}
					ZipFunctions.addFile(cmuSchemaBundleFileName, cmuSchemaBundleFilePath, zos);
					ZipFunctions.addFile("index.hda", indexFilePath, zos);
				}
				finally
				{
					zos.close();
				}
			}
			catch (FileNotFoundException fnfe)
			{
				throw new ServiceException(fnfe);
			}
			catch (IOException ioe)
			{
				throw new ServiceException(ioe);
			}
			// The zip is sent as a download only when it exists, doNotSendFile is unset and the
			// service is a FileService.
			if (FileUtils.checkPathExists(zipPath) && !doNotSendFile)
			{
				if (service instanceof FileService) {
					FileService fileService = (FileService) service;
					fileService.setConditionVar("SuppressCacheControlHeader", true);
					fileService.setSendFile(true);
					fileService.setFile(zipPath);
					fileService.setDownloadName(exportFileName);
					fileService.setDownloadFormat("application/zip");
				}
			}

		}
	}

	/**
	 * Imports Schema View Data Bundle
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void cuImportSchemaViewBundle() throws ServiceException, DataException
	{
		Report.trace("commonutilities.import.view", "Starting import of schema view bundle", null);
		//uncompress file
		String archiveFile = m_binder.getLocal("archiveFile");
		String archiveFilePath = m_binder.getLocal("archiveFile:path");
		
		// Both the upload name and its temporary path must be non-empty.
		if (archiveFile == null || archiveFile.length() == 0 || archiveFilePath == null || archiveFilePath.length() == 0)
		{
			throw new ServiceException(LocaleResources.getString("csCUParameterMissing", null, "archiveFile"));
		}

		// A fresh file counter gives each import its own extraction directory.
		String extractedFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();

		ZipFunctions.extractZipFiles(archiveFilePath, extractedFilePath);
		extractedFilePath = FileUtils.directorySlashes(extractedFilePath);

		DataBinder zipInfoBinder = new DataBinder();
		// Here false reads index.hda into the binder, the reverse of the write made during
		// packaging.
		ResourceUtils.serializeDataBinder(extractedFilePath, "index.hda", zipInfoBinder, false, true);

		String cmuBundledFileName = zipInfoBinder.getLocal("CMUBundleFileName");
		// The bundle name from index.hda is rejected if it resolves outside the extraction
		// directory, for example "../x.zip".
		checkPathInDirectory(extractedFilePath, extractedFilePath + cmuBundledFileName);
		zipInfoBinder.getLocal("optionDataArchiveName");
		String bundleTaskName = zipInfoBinder.getLocal("BundleTaskName");
		DataBinder db = new DataBinder();
		//upload the CMU bundle
		
		db.putLocal("IdcService", "CMU_UPLOAD_BUNDLE");
		db.putLocal("bundleName", bundleTaskName); // Get the task name from zip file
		db.putLocal("createExportTemplate", "");
		// forceBundleOverwrite replaces a bundle of the same name that is already present.
		db.putLocal("forceBundleOverwrite", "1");
		db.addTempFile(extractedFilePath + cmuBundledFileName);
		
		Report.trace("commonutilities.import.view", " Executing CMU_UPLOAD_BUNDLE with " + bundleTaskName, null);
		CompInstallUtils.executeService(m_workspace, "CMU_UPLOAD_BUNDLE", db);
		
		//create task with isImport == true
		//enable error conditon
		db.putLocal("IdcService", "CMU_CREATE_ACTION");
		db.putLocal("TaskName", bundleTaskName);
		db.putLocal("TaskSession", "");
		db.putLocal("isImport", "1");
		cuSetupCMUImportExportErrorConditions(db);
		Report.trace("commonutilities.import.view", " Creating CMU task  " + bundleTaskName, null);
		CompInstallUtils.executeService(m_workspace, "CMU_CREATE_ACTION", db);
		
		// import the option list data archive

		boolean emptyExportArchiverBundle = StringUtils.convertToBool(zipInfoBinder.getLocal("EmptyExportArchiverBundle"), false);
		// Archive import runs only when the exporter did not mark the archive bundle as empty.
		if (!emptyExportArchiverBundle) {
			db = new DataBinder();

			db.putLocal("ClientEncoding", "UTF-8");
			db.putLocal("GetCurrentArchiverStatus", "1");
			db.putLocal("IDC_ID", "0");
			db.putLocal("IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name"));
			db.putLocal("IsJava", "1");
			db.putLocal("blDateFormat", "M/d/yy {h:mm[:ss] {aa}[zzz]}!mAM,PM!tAmerica/Chicago");
			db.putLocal("dUser", "sysadmin");
			db.putLocal("forceLogin", "1");
			
			String archiveName = zipInfoBinder.getLocal("optionDataArchiveName");
			String archiveDesc = zipInfoBinder.getLocal("optionDataArchiveDesc");
			// The archive name from index.hda must stay inside the extraction directory before it
			// is used as a folder.
			checkPathInDirectory(extractedFilePath, extractedFilePath + archiveName);
			
			CompInstallUtils.executeService(m_workspace, "GET_ARCHIVES", db);
			DataResultSet archiveSet = new DataResultSet();
			archiveSet.copy(db.getResultSet("Archives"));
			Vector archiveRow =  archiveSet.findRow(0, archiveName);
			// An existing archive of the same name is deleted before ADD_ARCHIVE. An add failure
			// is swallowed, so the import still runs against the copied files.
			if (archiveRow != null)
			{
				db.putLocal("IdcService", "DELETE_ARCHIVE");
				db.putLocal("aArchiveName", archiveName);
				db.putLocal("aArchiveDescription", archiveDesc);
				CompInstallUtils.executeService(m_workspace, "DELETE_ARCHIVE", db);
			}
			db.putLocal("IdcService", "ADD_ARCHIVE");
			db.putLocal("aArchiveName", archiveName);
			db.putLocal("aArchiveDescription", archiveDesc);
			try
			{
				CompInstallUtils.executeService(m_workspace, "ADD_ARCHIVE", db);
			}
			catch (Exception e)
			{
				/*Failures to add the archive are ignored*/
			}
			db.putLocal("IdcService", "IMPORT_ARCHIVE");
			db.putLocal("aCopyWebDocuments", "0");
			db.putLocal("aImportTables", "1");
			db.putLocal("aImportValidOnly", "0");
			db.putLocal("dodSkipCatFolderRequirement", "1");
			// PublishSchemaAfterArchiveImport asks IMPORT_ARCHIVE to publish the schema once the
			// tables are imported.
			db.putLocal("PublishSchemaAfterArchiveImport", "1");
			
			String collectionDir = ArchiveUtils.getCollection(db).m_location;
			String archiveDir = ArchiveUtils.buildArchiveDirectory(collectionDir, archiveName);
			// The target archive folder must lie inside the collection before the extracted files
			// are copied over it.
			checkPathInDirectory(collectionDir, archiveDir);
			
			FileUtils.copyDirectoryWithFlags(new File(extractedFilePath + archiveName), new File(archiveDir),
					5, null, 1);
			Report.trace("commonutilities.import.view", " importing archive   " + archiveName + " in " + archiveDir, null);

			CompInstallUtils.executeService(m_workspace, "IMPORT_ARCHIVE", db);
		}
		else
		{
			Report.trace("commonutilities.import.view", " The imported view does not have associated data. No archive to import", null);
		}
	}

	/**
	 * Removes Temprory Schema Export Bundle
	 */
	public void cuCleanUpTempSchemaBundle()
	{
		// The name falls back from TemplateTaskName to TaskName and rebuilds the
		// "<name>SchemaBundle.zip" path used during packaging. When neither is set, nothing is
		// deleted.
		String tempDir = DataBinder.getTemporaryDirectory();
		String templateTaskName = m_binder.getLocal("TemplateTaskName");
		if (templateTaskName == null) {
			templateTaskName = m_binder.getLocal("TaskName");
		}
		if (templateTaskName != null)
		{
			String tempFileName = templateTaskName + "SchemaBundle.zip";
			String tempFilePath = tempDir + tempFileName;
			FileUtils.deleteFile(tempFilePath);
		}
	}

	/**
	 * Removes Temprory Archive
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void cuCleanUpArchive() throws ServiceException, DataException
	{
		// When aArchiveName is unset, the archive name is derived as "<task>_OptionListArchive",
		// matching the export step. Any failure is only traced.
		try
		{
			String aArchiveName = m_binder.getLocal("aArchiveName");
			if (aArchiveName == null) {
				String templateTaskName = m_binder.getLocal("TemplateTaskName");
				if (templateTaskName == null) {
					templateTaskName = m_binder.getLocal("TaskName");
				}
				if (templateTaskName != null)
				{
					aArchiveName = templateTaskName + "_OptionListArchive";
				}
			}
			if (aArchiveName != null) {
				m_binder.putLocal("aArchiveName", aArchiveName);
				CUCommonUtils.executeService(m_workspace, "DELETE_ARCHIVE", m_binder);
			}
		}
		catch (Exception e)
		{
			Report.trace("commonutilities", "Deleteting option list table export archive", e);
		}
	}

	/**
	 * Removes CMU Task
	 */
	public void cuCleanUpCmuTemplate() throws ServiceException, DataException
	{
		String templateTaskName = m_binder.getLocal("TemplateTaskName");

		// TemplateTaskName overrides TaskName before CMU_DELETE_TASK runs. Without it, whatever
		// TaskName is already in the binder is used.
		if (templateTaskName != null)
		{
			m_binder.putLocal("TaskName", templateTaskName);
		}
		CUCommonUtils.executeService(m_workspace, "CMU_DELETE_TASK", m_binder);
	}

	/**
	 * Removes CMU Bundle
	 */
	public void cuCleanUpCmuBundle() throws ServiceException, DataException
	{
		String bundleTaskName = m_binder.getLocal("BundleTaskName");
		// BundleTaskName, saved during packaging, is placed in TaskName so CMU_DELETE_BUNDLE
		// removes the matched bundle.
		if (bundleTaskName != null)
		{
			m_binder.putLocal("TaskName", bundleTaskName);
		}
		CUCommonUtils.executeService(m_workspace, "CMU_DELETE_BUNDLE", m_binder);
	}
	
	/**
	 * Canonical paths resolve ".." segments before the prefix test. Requiring a trailing separator
	 * means base "/tmp/a" accepts "/tmp/a/x" but rejects "/tmp/ab". Resolution errors become
	 * ServiceException.
	 */
	private static void checkPathInDirectory(String baseDir, String path) throws ServiceException
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.startsWith(prefix))
			{
				throw new ServiceException("Invalid path " + path);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * Sets continue-on-error for the whole task and for both the schemaview and schematables
	 * sections, so one failing item does not stop the CMU run.
	 */
	public void cuSetupCMUImportExportErrorConditions(DataBinder binder) 
	{
		binder.putLocal("isContinueOnError", "1");
		binder.putLocal("schematables.isContinueOnError", "1");
		binder.putLocal("schemaview.isContinueOnError", "1");
	}

}
