/*
 * Runs as a server filter. On the services-load hook it records Report Publisher's install and
 * update level in the Config table through the extended loader, and migrates xReportContentType
 * values in DocMeta one step at a time up to level 4. On the uninstall hook it deletes those
 * Config rows. doFilter reads the hook name from the cached filterParameter, resolves a loader and
 * workspace, and dispatches on that name. configReportsForComponents checks in or revises the
 * default reports listed in the BelteNia_DefaultReports table, then writes the collected
 * component versions to Config.
 */
package beltenia;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.datastoredesign.DataDesignConfigInfo;
import zendatra.server.datastoredesign.DataDesignInstallUtils;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import garroria.GarroRiaInstallFilter;

/*
 Install filter for Report Publisher. It records the install and update state of the component
 in the Config table and migrates report metadata values between update levels.
 **/
public class RPInstallFilter implements FilterImplementor
{
	/**
	 * Passed as the version argument on every ComponentUpdate read and write of the update level,
	 * so all steps of doInstall address the same stored value.
	 */
	String m_strInstallVersion = "8.0 10/24/07";

	/**
	 * The filter method.
	 * 
	 * @param ws
	 * @param binder
	 * @param cxt
	 * @return
	 * @throws DataException
	 * @throws ServiceException
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
			ServiceException
	{
		String param = null;
		// The hook name arrives as a cached object; when it is absent or is not a String, the
		// filter returns 0 without doing any work.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if (paramObj == null || !(paramObj instanceof String))
			return 0;
		param = (String) paramObj;

		// Start time handed to endTrace in the finally block, so the elapsed time is traced even
		// when a step throws or returns early.
		long lStartTime = System.currentTimeMillis();
		GarroRiaInstallFilter.startTrace(param, getClass(), "doFilter()");

		try
		{
			// Products whose major version is 6 or lower skip all install work; a version string
			// "7.5" gives 7 and proceeds.
			if (getSignificantVersion() <= 6)
			{
				return 0;
			}

			IdcExtendedLoader loader = null;
			// During startup the context itself is the loader and supplies the workspace when none
			// was passed. From a service request, a fresh loader is created through the class
			// factory and the passed workspace is kept.
			if (cxt instanceof IdcExtendedLoader)
			{
				loader = (IdcExtendedLoader) cxt;
				if (ws == null)
				{
					ws = loader.getLoaderWorkspace();
				}
			} else if (cxt instanceof Service)
			{
				loader = (IdcExtendedLoader) ComponentClassFactory.createClassInstance(
						"IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
						"!csCustomInitializerConstructionError");
			} else
			{
				// don't actually have an extended loader;
				// fortunately, this is not currently needed for what we are doing
			}

			// Only the services-load hook installs and only the uninstall hook removes; the other
			// listed hook names are accepted but do nothing.
			if (param.equals("extraAfterConfigInit") || param.equals("extraBeforeCacheLoadInit"))
			{
			} else if (param.equals("extraAfterServicesLoadInit"))
			{
				doInstall(loader, ws, binder, cxt);
			} else if (param.equals("initSubjects"))
			{
			} else if (param.equals("NorraNoComponentUninstallFilter"))
			{
				doUninstall(loader, ws, binder, cxt);
			}
		} finally
		{
			GarroRiaInstallFilter.endTrace(param, getClass(), "doFilter()", lStartTime);
		}
		// Always returns 0, whatever hook name was passed and whichever branch ran.
		return 0;
	}

	protected int getSignificantVersion()
	{
		// Takes the text before the first dot, so "11.1.1" yields 11 and a version with no dot is
		// parsed whole; a non-numeric prefix makes Integer.valueOf throw NumberFormatException.
		String strVersion = VersionInfo.getProductVersionInfo();
		int nIndex = strVersion.indexOf(".");
		if (nIndex != -1)
		{
			strVersion = strVersion.substring(0, nIndex);
		}
		return Integer.valueOf(strVersion);
	}

	/**
	 * Brings the stored update level up to 4 one step at a time, saving each level before moving
	 * on. A failure therefore leaves the last completed level recorded. Any exception is printed
	 * and logged, then swallowed, and 0 is returned.
	 */
	protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder,
			ExecutionContext cxt)
	{

		String compName = "BelteNia";
		if (binder == null)
		{
			binder = new DataBinder();
		}

		try
		{
			// initialize install state
			String rpInstall = loader.getDBConfigValue("ComponentInstall",
					compName, "");
			// A null install value is treated as a first install, and the install row is written
			// as "0".
			if (rpInstall == null)
			{
				rpInstall = loader.getDBConfigValue("ComponentInstall",
						compName, "0");
				loader.setDBConfigValue("ComponentInstall", compName, "0", "0");
			}
			String rpUpdate = loader.getDBConfigValue("ComponentUpdate",
					compName, m_strInstallVersion);
			// A missing stored level and levels 0 and 1 are all brought straight to 2, after the
			// HTML CSS directory is checked or created, so a fresh install starts its migrations
			// at 2.
			if (rpUpdate == null || rpInstall == null || rpUpdate.equals("0") || rpUpdate.equals("1"))
			{
				FileUtils.checkOrCreateDirectory(RPServiceHandler.m_htmlCssDirectory, 0);
				rpUpdate = "2";
				loader.setDBConfigValue("ComponentUpdate", compName,
						m_strInstallVersion, rpUpdate);
			}

			// Re-read after the possible write so the next step decides on the saved level rather
			// than on the local variable.
			rpUpdate = loader.getDBConfigValue("ComponentUpdate", compName,
					m_strInstallVersion);
			// The DocMeta migrations run only when the xReportContentType field is defined.
			// Otherwise the level stays unchanged and the step is tried again on a later start.
			if (rpUpdate.equals("2") && MetaFieldUtils.hasDocMetaDef("xReportContentType"))
			{
				// updating from level 2 to level 3
				// set all null or blank xReportContentType values to 'idcnull'
				ws.executeSQL("UPDATE DocMeta SET xReportContentType = 'idcnull' WHERE xReportContentType = '' OR xReportContentType IS NULL");
				// Recorded only after the UPDATE succeeds; if the statement throws, level 2 stays
				// stored and the migration runs again next time.
				rpUpdate = "3";
				loader.setDBConfigValue("ComponentUpdate", compName,
						m_strInstallVersion, rpUpdate);
			}
			rpUpdate = loader.getDBConfigValue("ComponentUpdate", compName,
					m_strInstallVersion);
			// Because this step follows the 2-to-3 step in the same call, a system at level 2
			// reaches level 4 in a single start.
			if (rpUpdate.equals("3") && MetaFieldUtils.hasDocMetaDef("xReportContentType"))
			{
				// updating from level 3 to level 4
				// replace the short xReportContentType codes 'T' and 'R' with full names

				ws.executeSQL("UPDATE DocMeta SET xReportContentType = 'Template' WHERE xReportContentType = 'T'");
				ws.executeSQL("UPDATE DocMeta SET xReportContentType = 'Report' WHERE xReportContentType = 'R'");
				rpUpdate = "4";
				loader.setDBConfigValue("ComponentUpdate", compName,
						m_strInstallVersion, rpUpdate);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName));
		}
		return 0;
	}

	protected int doUninstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder,
			ExecutionContext cxt)
	{
		String compName = "BelteNia";

		try
		{
			// Removes both the install and update rows for this component, so a later install runs
			// every update step again from the beginning. A failure is only logged.
			ws.executeSQL("DELETE FROM Config WHERE (dSection = 'ComponentInstall' OR dSection = 'ComponentUpdate') AND (dName = 'BelteNia')");
		} catch (Exception e)
		{
			SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToUninstallComponent", compName));
		}
		return 0;
	}

	/**
	 * For each default report row, checks in the component's report file, either as a new document
	 * or as a new revision when the component version is newer and the document already exists.
	 * Rows whose document exists are skipped otherwise. Once any row reports a newer version,
	 * replaceReport stays true for every later row.
	 */
	protected void configReportsForComponents(Workspace ws, DataBinder binder, 
		ExecutionContext cxtr) throws DataException, ServiceException
	{
		// Set only after a successful checkin; it decides whether the component versions are
		// written to Config at the end.
		boolean isUpdated = false;

		DataResultSet drset = new DataResultSet();
		drset = SharedObjects.getTable("BelteNia_DefaultReports");
		// Nothing is installed when the table is missing or has no rows.
		if (drset == null || (drset.getNumRows() == 0))
		{
			return;
		}
		boolean replaceReport = false;

		// check to see if this is a new install
		DataDesignConfigInfo configInfo = new DataDesignConfigInfo();

		// configInfo is passed to every isNewVersion call, and its m_configTableValues are the
		// values written to Config at the end of the method.
		configInfo.setQueryInfo("QonlyComponentVersion", "ComponentDBInstallComponent");

		String reportName = null;
		String reportTitle = null;
		String reportPath = null;
		String reportContentType = null;
		String reportType = null;
		String reportCompName = null;
		String reportVersion = null;
		String keys[] = { "dReportName", "dReportTitle", "dReportPath", "dReportType",
				"dReportContentType", "dReportCompName", "dReportVersion" };
		// Column positions are looked up once by name, so fi[0] through fi[6] follow the order of
		// keys, not the table's column order.
		FieldInfo fi[] = ResultSetUtils.createInfoList(drset, keys, true);
		ExecutionContext cxt = new ExecutionContextAdaptor();

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			Vector v = drset.getCurrentRowValues();

			reportName = (String) v.elementAt(fi[0].m_index);
			reportTitle = (String) v.elementAt(fi[1].m_index);
			reportPath = (String) v.elementAt(fi[2].m_index);
			reportType = (String) v.elementAt(fi[3].m_index);
			reportContentType = (String) v.elementAt(fi[4].m_index);
			reportCompName = (String) v.elementAt(fi[5].m_index);
			reportVersion = (String) v.elementAt(fi[6].m_index);

			DataBinder db = new DataBinder();
			String currentDocId = "";
			try
			{
				boolean isNew = true;
				String dID = "";
				ResultSet docInfo = null;

				// The version key is the component name plus ":DefaultReports"; a component named
				// X is checked under "X:DefaultReports".
				if (DataDesignInstallUtils.isNewVersion(ws, reportVersion,
						reportCompName + ":" + "DefaultReports", configInfo))
				{
					replaceReport = true;
				}

				// check to see if report exists by name
				db.putLocal("dDocName", reportName);
				// A non-empty latest dID for the name means the report is already installed. It is
				// then skipped unless a newer version was found, in which case it is revised.
				ResultSet rset = ws.createResultSet("QlatestIDByName", db);
				if (rset != null && !rset.isEmpty())
				{
					dID = ResultSetUtils.getValue(rset, "dID");
					if (dID != null && dID.length() > 0)
					{
						currentDocId = dID;
						if (!replaceReport)
						{
							continue;
						} else
						{
							isNew = false;
						}
					}
				}

				DataResultSet drsetDocInfo = new DataResultSet();

				String revLabel = null;
				boolean cleanup = false;
				boolean dIsCheckedOut = false;
				// For an existing report, its document info is copied into db so the revision
				// keeps the current metadata, and its revision label and checkout state are read.
				// If the info or the label is missing, leftovers are cleaned up and the report is
				// installed as new.
				if (!isNew)
				{
					if (dID != null && dID.length() > 0)
					{
						db.putLocal("dID", dID);
						docInfo = ws.createResultSet("QdocInfo", db);
					} // preset dID
					if (docInfo != null && !docInfo.isEmpty())
					{
						dID = ResultSetUtils.getValue(docInfo, "dID");
						if (dID != null && dID.length() > 0)
						{
							drsetDocInfo.copy(docInfo);
							// The DOC_INFO copy is placed on the caller's binder, not on db.
							binder.addResultSet("DOC_INFO", drsetDocInfo);
							isNew = false;
							String Fields[] = null;

							if (drsetDocInfo != null && drsetDocInfo.isRowPresent())
							{
								FieldInfo[] infoList = ResultSetUtils.createInfoList(drsetDocInfo,
										Fields, true);
								for (int i = 0; i < infoList.length; i++)
								{
									int index = infoList[i].m_index;
									String value = drsetDocInfo.getStringValue(index);
									db.putLocal(infoList[i].m_name, value);
								}
									
								revLabel = db.getLocal("dRevLabel");
								dIsCheckedOut = StringUtils.convertToBool(db
											.getLocal("dIsCheckedOut"), false);
								
							}
						} else
						{
							cleanup = true;
						}
					} else
					{
						cleanup = true;
					}

					if (revLabel == null || cleanup)
					{
						CUCommonUtils.cleanupDeletedDocumentForTemplateInstall(reportName, ws);
						isNew = true;
						Report.trace("beltenia","Now re-installing template " + reportName, null);
					}
				}

				// checkin required files
				String compFilePath = ComponentLocationUtils.computeAbsoluteComponentLocation(reportCompName);
				String compDir = FileUtils.getDirectory(compFilePath);

				// The component file is copied into the temporary directory under its own name,
				// and that copy is what the checkin uploads; reportPath "templates/a.rtf" uploads
				// "a.rtf".
				String fileName = FileUtils.getName(reportPath);
				String tempPrimaryFile = FileUtils
						.directorySlashes(DataBinder.getTemporaryDirectory())
						+ fileName;
				FileUtils.copyFile(FileUtils.directorySlashes(compDir) + reportPath, tempPrimaryFile);

				db.putLocal("dDocTitle", reportTitle);
				db.putLocal("primaryFile", fileName);
				db.putLocal("primaryFile:path", tempPrimaryFile);

				// file format and report metadata for the checkin
				db.putLocal("dExtension", "rtf");
				db.putLocal("dFormat", "application/rtf");
				db.putLocal("primaryFile:format", "application/rtf"); 
				db.putLocal("xReportType",reportType);
				db.putLocal("xReportContentType",reportContentType);

				db.putLocal("xSystemDefault", "1"); // This flags the doc as system default report
				db.putLocal("dDocAuthor", "sysadmin");

				// initialize remaining meta data fields if not yet set
				String docType = db.getLocal("dDocType");
				if (docType == null)
				{
					db.putLocal("dDocType", "SYSTEM");
				}

				String securityGroup = db.getLocal("dSecurityGroup");
				if (securityGroup == null)
				{
					db.putLocal("dSecurityGroup", "RecordsGroup");
				}

				String docAccount = db.getLocal("dDocAccount");
				if (docAccount == null)
				{
					// default reports and templates get a blank account
					db.putLocal("dDocAccount", "");
				}

				String command = "CHECKIN_NEW";
				if (!isNew)
				{
					command = "CHECKIN_SEL";
				}

				// A revision needs the current dID and the next label. When RevisionSpec cannot
				// derive the next label, the invalid label is used instead.
				if (!isNew)
				{
					db.putLocal("CurRevID", dID);
					db.putLocal("latestID", dID);
					String nextRev = RevisionSpec.getNext(revLabel);
					if (nextRev == null) { nextRev = RevisionSpec.getInvalidLabel(); }
					db.putLocal("dRevLabel", nextRev);
					if (dIsCheckedOut == false)
					{
						// The local data is snapshotted because CHECKOUT changes values in db;
						// restoring it afterwards keeps the checkin fields set above.
						Properties originalProperties = (Properties)db.getLocalData().clone();
						try
						{
							// skipRevisionableCheck must be true to check out the latest version of
							// the report
							db.putLocal("skipRevisionableCheck", "1");
							CompInstallUtils.executeService(ws, "CHECKOUT", db);
							dIsCheckedOut = true;
						} catch (Exception e)
						{
							// assume report is not currently checked out
						}
						// this needs to go back to the original values since the checkout action
						// modifies certain variables in db
						db.setLocalData(originalProperties);
					}
				}
				
				db.putLocal("dodSkipCatFolderRequirement", "1");
				db.putLocal("skipClassifiedValidation", "1");

				try
				{
					// clean up leftovers of a deleted document before a new checkin
					if (command.equals("CHECKIN_NEW"))
					{
						CUCommonUtils.cleanupDeletedDocumentForTemplateInstall(reportName, ws);
					}
				} catch (Exception e)
				{
					// assume record does not exist
				}

				// Runs CHECKIN_NEW or CHECKIN_SEL. The run counts as updated only when this line
				// completes without an exception.
				CompInstallUtils.executeService(ws, command, db);
				isUpdated = true;
			} catch (Exception e)
			{
				// check to see if an update left us with a checked out report
				if (currentDocId != null && currentDocId.length() > 0)
				{
					DataBinder docInfoBinder = new DataBinder();
					docInfoBinder.putLocal("dID", currentDocId);
					ResultSet docInfo = ws.createResultSet("QdocInfo", docInfoBinder);
					if (docInfo != null && !docInfo.isEmpty())
					{
						boolean dIsCheckedOut = StringUtils.convertToBool(ResultSetUtils.getValue(
								docInfo, "dIsCheckedOut"), false);
						if (dIsCheckedOut == true)
						{
							// undo checkout

							try
							{
								CompInstallUtils.executeService(ws, "UNDO_CHECKOUT", db);
							} catch (Exception e1)
							{
							}
						}
					}
				}
				String errMsg = LocaleUtils.encodeMessage("csCannotCheckinDefaultReport", null,
						reportName);
				Report.error("beltenia", errMsg, null);
			}
		} // for

		try {
			// Cached template lists are cleared after the loop so new or revised reports appear in
			// later queries; a failure here is only traced.
			CacheHandler.emptyCachedQueryResultSetsEx("QrpReportTemplatesByType"); 
		} 
		catch (Exception e) {
			Report.trace("beltenia", "", e); 
		}

		// update version only if something has been installed
		if (isUpdated)
		{
			List<String> updateComponentList = new ArrayList<String>();
			for (String key : configInfo.m_configTableValues.keySet())
			{
				updateComponentList.add(configInfo.m_configTableValues.get(key));
			}
			DataDesignInstallUtils.updateConfigTable(ws, updateComponentList);
		}
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$"; //$NON-NLS-1$
	}
}
