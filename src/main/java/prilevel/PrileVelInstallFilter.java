/*
 * Runs startup and install-time work for the PrileVel component, driven by the event name the
 * filter framework caches in the execution context. doFilter reads that name and sends each event
 * to its own work: install, uninstall, or a reload of the script lists. On services load it makes
 * sure two custom metadata fields exist, publishes two script option tables to SharedObjects, then
 * runs doInstall. doInstall uses ComponentInstall and ComponentUpdate Config rows as markers, so
 * each seeding step runs once across restarts. initPaths and doArchiveImport form a separate path
 * that imports the bundled archive zip; initPaths must run first so m_importArchive is set.
 */
package prilevel;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiverMonitor;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

import norrano.NorraNoTables;
import norrano.RecordsProcessingUtils;

import garroria.GarroRiaInstallFilter;

/**
 * Holds no state shared between events apart from the import paths that initPaths fills in; every
 * handled event returns 0 from doFilter.
 */
public class  	PrileVelInstallFilter
	       	implements FilterImplementor
{
		/**
		 * Passed with every ComponentUpdate read and write in doInstall, so the update-stage
		 * counter is stored and looked up together with this value.
		 */
		String m_strInstallVersion = "11.1.1.3.0";
		String m_updateVersion = "1";
		/**
		 * Used as the dName of the Config marker rows and to locate the component directory in
		 * initPaths.
		 */
		String m_compName = "PrileVel";

		/**
		* The full path to the import directory.
		*/
		private String m_importDir;

		/**
		* The full path to the archives directory.
		*/
		private String m_archivesDir = FileUtils.directorySlashes(DirectoryLocator.
				getZendatraDir() +
				"archives");

		/**
		* The name of the import archive.
		*/
		private String m_importArchiveName = "DoD_Archive";

		/**
		* The full path to the import archive zip file.
		*/
		private String m_importArchive;

		/**
		 * Gets the event name, skips products at major version 6 or lower, resolves a workspace
		 * and loader from the context, then picks the work by event name; events it does not
		 * recognise fall through to return 0.
		 */
		public int
		doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
		{
				String param = null;
				// A missing or non-String parameter returns before startTrace, so no trace pair is
				// written for it.
				Object paramObj = cxt.getCachedObject("filterParameter");
				if ((paramObj == null) || (!(paramObj instanceof String)))
				{
						return 0;
				}

				param = (String)paramObj;
				long lStartTime = System.currentTimeMillis();
				GarroRiaInstallFilter.startTrace(param, getClass(), "doFilter()");
				try
				{
						// For example, a product version of 11.x gives 11 and continues, while 6.2
						// gives 6 and returns immediately.
						if (getSignificantVersion() <= 6)
						{
								return 0;
						}
						Service s = null;
						IdcExtendedLoader loader = null;
						// When the context is itself the loader, its workspace stands in for a
						// null ws; the Service branch below keeps the ws that was passed in.
						if (cxt instanceof IdcExtendedLoader)
						{
								loader = (IdcExtendedLoader)cxt;
								if (ws == null)
								{
										ws = loader.getLoaderWorkspace();
								}
						}
						else
						{
								if (cxt instanceof Service)
								{
										s = (Service)cxt;
										// A Service context has no loader of its own, so a loader
										// instance is built through the class factory for
										// doInstall and doUninstall to use.
										loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
								}
						}

						// extraAfterConfigInit, extraBeforeCacheLoadInit and initSubjects are
						// recognised, but nothing is done for them.
						if ((!param.equals("extraAfterConfigInit")) && (!param.equals("extraBeforeCacheLoadInit")))
						{
								if (param.equals("extraAfterServicesLoadInit"))
								{
										if (ws != null)
										{
												// The order matters: fields are added first
												// (isUpdate false only adds missing ones), then the
												// option tables are published, and only then do the
												// staged install steps run.
												addUpdateCustomDocMetaFields(ws, cxt, false);
												addSecurityScriptsListOptions(ws, cxt);
												addNotificationScriptsListOptions(ws, cxt);
												doInstall(loader, ws, binder, cxt);
										}
								}
								else
										if (!param.equals("initSubjects"))
										{
												if (param.equals("PrileVelComponentUninstallFilter"))
												{
														if (ws != null)
														{
																doUninstall(loader, ws, binder, cxt);
														}
												}
												else
														if (param.equals("createSchemaObjects"))
														{
																if (ws != null)
																{
																		// set up a service to run the handler against
																		Service service = new Service();
																		// createSchemaObjects arrives without a usable
																		// request, so a throwaway Service, binder and
																		// handler are wired together just so
																		// PrileVelHandler has a service to init against.
																		DataBinder dataBinder = new DataBinder();
																		service.setBinder(dataBinder);
																		ServiceHandler serviceHandler = new ServiceHandler();
																		ServiceData serviceData = new ServiceData();
																		DataOutputStream output = new DataOutputStream(null);
																		service.init(ws, output, dataBinder, serviceData);
																		serviceHandler.init(service);
																		// reload the notification and security script lists
																		PrileVelHandler prileVelHandler = new PrileVelHandler();
																		// The handler must be initialised with the service
																		// before its reload methods are called.
																		prileVelHandler.init(service);
																		prileVelHandler.reloadNotificationScriptList();
																		prileVelHandler.reloadSecurityScriptList();
																}
														}
										}
						}
						return 0;
				}
				finally
				{
						// Placed in finally so every path after startTrace is closed with an end
						// trace carrying the elapsed time, including the early version return.
						GarroRiaInstallFilter.endTrace(param, getClass(), "doFilter()", lStartTime);
				}
		}
		
		
		/**
		 * Parses the text before the first dot of the product version as an int: "11.1.1.3.0"
		 * gives 11. A version with no dot is parsed whole, and a non-numeric prefix makes
		 * Integer.valueOf throw NumberFormatException.
		 */
		protected int getSignificantVersion()
		{
				String strVersion = VersionInfo.getProductVersionInfo();
				int nIndex = strVersion.indexOf(".");
				if (nIndex != -1)
				{
						strVersion = strVersion.substring(0, nIndex);
				}
				return Integer.valueOf(strVersion).intValue();
		}
		
		/**
		 * Deletes this component's ComponentInstall marker row so that a later doInstall sees it
		 * as missing and seeds the environment defaults again. Errors are logged and the method
		 * still returns 0.
		 */
		protected int doUninstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
		{
				try
				{
						ws.executeSQL("DELETE FROM Config WHERE (dSection = 'ComponentInstall') AND (dName = '" + m_compName + "')");
				}
				catch (Exception e)
				{
						SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToUninstallComponent", m_compName));
				}

				return 0;
		}
		
		/**
		 * Runs staged, one-time seeding. Each stage writes its Config marker only after its work
		 * succeeds, so an exception leaves the marker unchanged and the stage runs again on the
		 * next start.
		 */
		protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
		{
				if (binder == null)
				{
						binder = new DataBinder();
				}
				// When the DoInitialPostInstallConfiguration environment flag is true, every stage
				// is skipped.
				if(SharedObjects.getEnvValueAsBoolean("DoInitialPostInstallConfiguration",false))
						return 0;
				
				try
				{
						// The marker is looked up first with "" and then with "0"; defaults are
						// seeded only when both lookups return null, and the row is then written
						// with "0".
						String dccInstall = loader.getDBConfigValue("ComponentInstall", m_compName, "");
						if (dccInstall == null)
						{
								dccInstall = loader.getDBConfigValue("ComponentInstall", m_compName, "0");
						}
						if (dccInstall == null)
						{
								String fileName = "custom_environment.hda";
								String appDir = "norraNo/config";
								String tableName = "RMA_ENVIRONMENT";
								// Two tables of key/value defaults are applied in turn to the same
								// RMA_ENVIRONMENT table, so for a key present in both, the second
								// table's value is the one written last.
								DataResultSet PrileVel = SharedObjects.getTable("PrileVel_RmaDefaultConfigurationValues");
								addRmaDefaultConfigurationValues(fileName,appDir,tableName,PrileVel,cxt);
								DataResultSet DoDc   = SharedObjects.getTable("DoDc_RmaDefaultConfigurationValues");
								addRmaDefaultConfigurationValues(fileName,appDir,tableName,DoDc,cxt);
								loader.setDBConfigValue("ComponentInstall", m_compName, "0", "0");
						}

						// A small state machine: null adds sample scripts and stores "1", "1"
						// forces a metadata update and stores "2", and "2" or any other value does
						// nothing. Each start advances at most one stage; a fresh install reaches
						// "2" on its second start.
						String dccUpdate = loader.getDBConfigValue("ComponentUpdate", m_compName, m_strInstallVersion);
						if (dccUpdate == null)
						{
								addCustomScriptSamples(ws, cxt);
								dccUpdate = "1";
								loader.setDBConfigValue("ComponentUpdate", m_compName, m_strInstallVersion, dccUpdate);
						}
						else
								if (dccUpdate.equals("1"))
								{
										addUpdateCustomDocMetaFields(ws, cxt, true);
										dccUpdate = "2";
										loader.setDBConfigValue("ComponentUpdate", m_compName, m_strInstallVersion, dccUpdate);
								}

				}
				catch (Exception e)
				{
						e.printStackTrace();
						SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", m_compName));
				}
				return 0;
		}

		
		/**
		 * Holds the directory lock while it reads the custom hda file, overwrites each key from
		 * fieldChanges (column 0 key, column 1 value) and writes the table back. If the file does
		 * not exist, nothing is changed. fieldChanges must not be null.
		 */
		protected void addRmaDefaultConfigurationValues(String fileName,String appDir,String tableName,DataResultSet fieldChanges,ExecutionContext cxt)
				throws ServiceException, DataException
		{
				String fileDir = DirectoryLocator.getAppDataDirectory() + appDir;
				FileUtils.checkOrCreateDirectoryPrepareForLocks(fileDir, 1, true);
				FileUtils.reserveDirectory(fileDir);
				try
				{
						File file = new File(fileDir + "/" + fileName);
						if (file.exists())
						{
								DataBinder binder = ResourceUtils.
										readDataBinder(fileDir, fileName);
								DataResultSet drset = (DataResultSet)binder.
										getResultSet(tableName);
								// iterate thru fields in fieldChanges and put values into drset
								for (fieldChanges.first(); fieldChanges.isRowPresent(); fieldChanges.next())
								{
										String key = fieldChanges.getStringValue(0);
										String value = fieldChanges.getStringValue(1);
										RecordsProcessingUtils.setCurrentValueForDataResultSet(drset,key,value);
								}
								NorraNoTables.writeTable(drset,fileName,tableName,appDir,cxt);
						}
				}
				finally
				{
						// Releasing in finally keeps the directory lock from being left held when
						// reading or writing throws.
						FileUtils.releaseDirectory(fileDir);
				}
		}
		
		
/**
 * For each of the two BigText option-list fields, adds the field when it is absent; when it
 * already exists, it is updated only if isUpdate is true. With isUpdate false, calling it again is
 * harmless.
 */
private void addUpdateCustomDocMetaFields(Workspace ws, ExecutionContext cxt, boolean isUpdate)
			throws DataException, ServiceException
	{
		// add custom fields xSecurityScripts
		String name;
		String caption;
		String type;
		String isRequired;
		String isEnabled;
		String isSearchable;
		String isOptionList;
		String defaultValue;
		String optionListKey;
		String optionListType;
		String order;
		// Existence is checked before the shared locals are reassigned, because the same variables
		// are reused for the second field.
		boolean isFieldExist = MetaFieldUtils.hasDocMetaDef("xSecurityScripts");
		name = "xSecurityScripts";
		caption = "wwxSecurityScripts";
		type = "BigText";
		isRequired = "0";
		isEnabled = "1";
		isSearchable = "1";
		isOptionList = "1";
		defaultValue = "";
		// The view name matches the table name published by addSecurityScriptsListOptions.
		optionListKey = "view://SecurityScriptsList";
		optionListType = "multi";
		order = "1099";
		if (!isFieldExist)
		{
			MetaFieldUtils.addMetaData(ws, cxt, name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue, optionListKey, optionListType, order);
		} else if (isUpdate)
		{
			MetaFieldUtils.updateMetaData(ws, cxt, name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue, optionListKey, optionListType, "", order, false);
		}
		
		//add custom field xNotificationScripts
		isFieldExist = MetaFieldUtils.hasDocMetaDef("xNotificationScripts");
		name = "xNotificationScripts";
		caption = "wwxNotificationScripts";
		type = "BigText";
		isRequired = "0";
		isEnabled = "1";
		isSearchable = "1";
		isOptionList = "1";
		defaultValue = "";
		// The view name matches the table name published by addNotificationScriptsListOptions.
		optionListKey = "view://NotificationScriptsList";
		optionListType = "multi";
		order = "1099";
		if (!isFieldExist)
		{
			MetaFieldUtils.addMetaData(ws, cxt, name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue, optionListKey, optionListType, order);
		} 
		else if (isUpdate)
		{
			MetaFieldUtils.updateMetaData(ws, cxt, name, caption, type, isRequired, isEnabled, isSearchable, isOptionList, defaultValue, optionListKey, optionListType, "", order, false);
		}
	}
	
	private void addSecurityScriptsListOptions(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
	{
		String[] fieldNames = { "dValue", "dOption", "dScript", "dKey" };
		// The table always has these four columns and is published even when the query returns no
		// rows, so later lookups of SecurityScriptsList find an empty table rather than none.
		DataResultSet SecurityScriptsList = new DataResultSet(fieldNames);
		ResultSet temp = ws.createResultSet("QsecurityScriptsOptionsList", null);
		if ((temp != null) && (temp.first()))
		{
			SecurityScriptsList.merge(null, temp, false);
		}
		SharedObjects.putTable("SecurityScriptsList", SecurityScriptsList);
	}
	
	private void addNotificationScriptsListOptions(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
	{
		String[] fieldNames = { "dValue", "dOption", "dScript", "dKey" };
		// Works the same way as the security list: an empty query result still publishes an empty
		// four-column NotificationScriptsList table.
		DataResultSet NotificationScriptsList = new DataResultSet(fieldNames);
		ResultSet temp = ws.createResultSet("QnotificationScriptsOptionsList", null);
		if ((temp != null) && (temp.first()))
		{
			NotificationScriptsList.merge(null, temp, false);
		}
		SharedObjects.putTable("NotificationScriptsList", NotificationScriptsList);
	}
	
	private void addCustomScriptSamples(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
	{
			// Setting PrileVelDoNotInstallSampleScripts to true skips every sample; a missing
			// PrileVelCustomScriptSamples table also inserts nothing.
			boolean doNotInsertSampleScripts = SharedObjects.getEnvValueAsBoolean("PrileVelDoNotInstallSampleScripts", false);
			if (!doNotInsertSampleScripts)
			{
					DataResultSet drs = SharedObjects.getTable("PrileVelCustomScriptSamples");
					if (drs != null)
					{
							for (drs.first(); drs.isRowPresent(); drs.next())
							{
									String scriptID = ResultSetUtils.getValue(drs, "dScriptID");
									String scriptType = ResultSetUtils.getValue(drs, "dScriptType");
									String scriptDescription = ResultSetUtils.getValue(drs, "dScriptDescription");
									String scriptEval = ResultSetUtils.getValue(drs, "dScriptEval");
									// Each row gets its own binder, which serves both as the
									// lookup parameters and as the insert values, and marks the
									// script as built in.
									DataBinder db = new DataBinder();
									db.putLocal("dScriptID", scriptID);
									db.putLocal("dScriptType", scriptType);
									db.putLocal("dScriptDescription", scriptDescription);
									db.putLocal("dScriptEval", scriptEval);
									db.putLocal("dIsBuiltIn", "1");
									boolean insertScript = false;
									String insertQuery = null;
									ResultSet rs;
									// Type "S" (case-insensitive) uses the security script queries
									// and "N" the notification ones; any other type leaves
									// insertScript false, so the row is skipped.
									if (scriptType.equalsIgnoreCase("S"))
									{
											insertQuery = "IsecurityScript";
											rs = ws.createResultSet("QsecurityScript", db);
											// Insert only when the lookup returns no rows, so
											// rerunning this does not add the same sample twice.
											if (rs.isEmpty())
											{
													insertScript = true;
											}
									}
									else if (scriptType.equalsIgnoreCase("N"))
									{
											insertQuery = "InotificationScript";
											rs = ws.createResultSet("QnotificationScript", db);
											if (rs.isEmpty())
											{
													insertScript = true;
											}
									}

									if (insertScript)
									{
											ws.execute(insertQuery, db);
									}							
							}
					}
			}
	}
	
	/**
	 * Resolves the component's data/import directory and the full path of DoD_Archive.zip inside
	 * it; doArchiveImport needs these before it extracts the archive.
	 */
	protected void initPaths()
			throws DataException, ServiceException
	{
			String directory = ComponentLocationUtils.computeAbsoluteComponentDirectory(m_compName);

			m_importDir = FileUtils.directorySlashes(directory + "/data/import");

			// m_importDir is joined directly to the archive name, so this relies on
			// directorySlashes having ended it with a separator.
			this.m_importArchive = FileUtils.fileSlashes(m_importDir +
					this.m_importArchiveName + ".zip");
	}
	
		/**
		* Imports the archive bundled with the component.
		*
		* @param ws the workspace
		* @throws DataException
		* @throws ServiceException
		* @returns the integer value 0 (successful) or -1 (failure)
		*/
		protected int doArchiveImport(Workspace ws)
				throws ServiceException, DataException
		{
				// One binder is reused for every service call, so keys added early (user,
				// encoding, archive name) carry over, and IdcService is overwritten before each
				// call.
				DataBinder db = new DataBinder();
				db.putLocal("ClientEncoding", "UTF-8");
				db.putLocal("GetCurrentArchiverStatus", "1");
				db.putLocal("IDC_ID", "0");
				db.putLocal("IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name"));
				db.putLocal("IsJava", "1");
				db.putLocal("blDateFormat",
						"M/d/yy {h:mm[:ss] {aa}[zzz]}!mAM,PM!tAmerica/Chicago");
				db.putLocal("dUser", "sysadmin");
				db.putLocal("forceLogin", "1");

				CompInstallUtils.executeService(ws, "GET_ARCHIVES", db);

				DataResultSet archiveSet = new DataResultSet();
				archiveSet.copy(db.getResultSet("Archives"));

				// Column 0 of the Archives result holds the archive name; an existing archive with
				// this name is deleted first so that the add starts from an empty archive.
				Vector v = archiveSet.findRow(0, m_importArchiveName);
				if (v != null)
				{
						db.putLocal("IdcService", "DELETE_ARCHIVE");
						db.putLocal("aArchiveName", m_importArchiveName);
						db.putLocal("aArchiveDescription", m_importArchiveName);
						CompInstallUtils.executeService(ws, "DELETE_ARCHIVE", db);
				}

				db.putLocal("IdcService", "ADD_ARCHIVE");
				db.putLocal("aArchiveName", m_importArchiveName);
				db.putLocal("aArchiveDescription", m_importArchiveName);
				try
				{
						CompInstallUtils.executeService(ws, "ADD_ARCHIVE", db);
				}
				catch (Exception e)
				{
						Report.trace("rma", "Unable to add dod archive, dod archive import stopping", e);
						return -1;
				}

				// The zip contents are unpacked under the archives directory, where the newly
				// added archive is stored, before the import reads them.
				ZipFunctions.extractZipFiles(m_importArchive, m_archivesDir);

				db.putLocal("IdcService", "IMPORT_ARCHIVE");
				db.putLocal("aCopyWebDocuments", "1");
				db.putLocal("aExportDocConfig", "1");
				db.putLocal("aExportUserConfig", "1");
				db.putLocal("aImportDocuments", "1");
				db.putLocal("aImportTables", "1");
				db.putLocal("aImportValidOnly", "0");
				db.putLocal("dodSkipCatFolderRequirement", "1");
				// check archive status and insure archiver is not busy
				int tryCount = 0;
				// Waits 1, 2, ... minutes, growing each pass; the check for more than 10 comes
				// after the sleep, so it gives up only after the eleventh wait, about 66 minutes
				// in total, and returns -1.
				while (ArchiverMonitor.isStarting() || ArchiverMonitor.isActive())
				{
						tryCount ++;
						SystemUtils.sleep(60 * 1000 * tryCount);
						if (tryCount > 10)
						{
								Report.trace("rma", "Archiver is busy, dod archive import  stopping", null);
								return -1;
						}
						else
						{
								Report.trace("rma", "Archiver is busy, dod import waiting in retry count " + tryCount, null);
						}
				}
				// end of archiver status check
				CompInstallUtils.executeService(ws, "IMPORT_ARCHIVE", db);
				return 0;
		}
		
		/**
		 * Returns a fixed release string and ignores the binder.
		 */
		public static Object idcVersionInfo(Object binder)
		{
				return "releaseInfo=dev,releaseRevision=$Rev$";
		}
}
