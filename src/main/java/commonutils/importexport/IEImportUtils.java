/*
 * Imports records from an archive stored as a stream-based hda binder. getImportBinder opens the
 * archive and getManifestSet reads its manifest. importManifestItem runs once per manifest row: it
 * passes each named result set through callImportService, which runs the listed services for every
 * row and collects the failed rows, with messages, into a temporary error hda file.
 * writeErrorArchive copies that file into the archives directory and checks it in. Metadata
 * defaults found by determineIfMetaDefaults reach callImportService as cached objects on the
 * calling Service, so that method must run first. Progress text goes to a per-import status file
 * under m_directory.
 */
package commonutils.importexport;

import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetSerializer;
import commonutils.util.CUCommonUtils;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class IEImportUtils {
	/**
	 * Holds the import status files and their ".lock" companions; every read and write goes
	 * through serializeStatusFile.
	 */
	protected static final String m_directory = DirectoryLocator.getAppDataDirectory()
			+ "commonutils/importexport/importStatus";

	/* Reads in manifest from binary hda file in import archive */
	public static String getImportBinder(StreamDataBinder importBinder, DataBinder binder)
			throws ServiceException, IOException {
		// The archive path is taken from the first of three local keys that is set, most qualified
		// first; if none is set the import is refused.
		String filePath = binder.getLocal("archiveFile:path:path");
		if (filePath == null) {
			filePath = binder.getLocal("archiveFile:path");
			if (filePath == null) {
				filePath = binder.getLocal("archiveFile");
				if (filePath == null) {
					String errorMsg = LocaleUtils.encodeMessage("csUieCannotLoadArchive", null);
					throw new ServiceException(errorMsg);
				}
			}
		}
		File file = new File(filePath);
		// An empty archive file is rejected the same way as a missing one.
		if (!file.exists() || (file.length() == 0L)) {
			String errorMsg = LocaleUtils.encodeMessage("csUieCannotLoadArchive", null);
			throw new ServiceException(errorMsg);
		}
		// importBinder stays open for reading; this method never closes it.
		importBinder.openFileToRead(filePath, true);
		return filePath;
	}

	/* Determine if there exists defaults binary hda file in the import archive */
	public static void determineIfMetaDefaults(DataBinder binder, Service service)
			throws IOException, ServiceException {
		// With no defaults file named, nothing is cached, and the later checks in
		// callImportService find no "Exists" flag.
		String archiveMetadataSetDefaultsPath = binder.getLocal("archiveMetadataSetDefaultsFile:path:path");
		if (archiveMetadataSetDefaultsPath == null) {
			archiveMetadataSetDefaultsPath = binder.getLocal("archiveMetadataSetDefaultsFile:path");
		}
		if (archiveMetadataSetDefaultsPath != null) {
			StreamDataBinder defaultsBinder = new StreamDataBinder();
			defaultsBinder.openFileToRead(archiveMetadataSetDefaultsPath, true);
			StreamResultSet checkRs = defaultsBinder.getResultSet("RetentionCategoriesMetadataSetDefaults");
			if (checkRs != null) {
				// The "1" flag is what callImportService tests with convertToBool before it
				// applies these defaults to CATEGORIES rows.
				service.setCachedObject("RetentionCategoriesMetadataSetDefaultsExists", "1");
				service.setCachedObject("RetentionCategoriesMetadataSetDefaults",
						IECommonUtils.copyStreamToDataResultSet(checkRs));
			}
			checkRs = defaultsBinder.getResultSet("RecordsFoldersMetadataSetDefaults");
			if (checkRs != null) {
				service.setCachedObject("RecordsFoldersMetadataSetDefaultsExists", "1");
				service.setCachedObject("RecordsFoldersMetadataSetDefaults",
						IECommonUtils.copyStreamToDataResultSet(checkRs));
			}
			// The defaults are copied into DataResultSets before this close, so they stay usable
			// after the stream is shut.
			defaultsBinder.closeFile();
		}
	}

	/* Reads in manifest */
	public static DataResultSet getManifestSet(StreamDataBinder importBinder) throws DataException, ServiceException {
		DataResultSet drset = new DataResultSet();
		StreamResultSet srset = importBinder.getResultSet("ImportExportManifest");
		// An archive without its own manifest set falls back to the shared ImportExportManifest
		// table, and fails only if that table is also absent.
		if (srset == null) {
			drset = SharedObjects.getTable("ImportExportManifest");
			if (drset == null) {
				String errorMsg = LocaleUtils.encodeMessage("csTableDoesNotExist", null,
						new Object[] { "ImportExportManifest" });
				throw new ServiceException(errorMsg);
			}
		} else {
			drset = IECommonUtils.copyStreamToDataResultSet(srset);
		}
		return drset;
	}

	/* Imports a manifest item from archive */
	public static String importManifestItem(StreamDataBinder importBinder, String importFilePath,
			DataResultSet manifestSet, boolean isAllowDeletes, boolean isUpdate, DataBinder binder, Service service,
			Workspace workspace) throws DataException, ServiceException {
		// The Update* or Import* columns are read from the manifest's current row, so the caller
		// must position manifestSet on the item first.
		String classStr = IECommonUtils.getResultSetValue(manifestSet, isUpdate ? "UpdateClass" : "ImportClass");
		String actions = IECommonUtils.getResultSetValue(manifestSet, isUpdate ? "UpdateAction" : "ImportAction");
		String passName = IECommonUtils.getResultSetValue(manifestSet, isUpdate ? "UpdatePassName" : "ImportPassName");
		String parameters = IECommonUtils.getResultSetValue(manifestSet,
				isUpdate ? "UpdateParameters" : "ImportParameters");

		boolean isUserUpdate = StringUtils.convertToBool(binder.getLocal("Update"), false);
		boolean isForceUpdate = StringUtils.convertToBool(binder.getLocal("UpdateForced"), false);
		final boolean isServiceClass = (classStr.equalsIgnoreCase("service"));
		// An update pass runs only when the request asks for Update or UpdateForced. Otherwise it
		// only flags errors and returns the archive path instead of an error file path.
		if (isUpdate && (!isUserUpdate) && (!isForceUpdate)) {
			binder.putLocal("ImportErrorsExist", "1");
			return importFilePath;
		}
		// Actions are comma-separated, one entry per result set name below and matched by index,
		// with '^' as the escape character.
		final Vector actionList = StringUtils.parseArrayEx(actions, ',', '^', true);
		final int numActions = actionList.size();

		String rsetNames = IECommonUtils.getResultSetValue(manifestSet, "ResultSetName");
		final Vector rsetNameList = StringUtils.parseArrayEx(rsetNames, ',', '^', true);
		final int numResultSets = rsetNameList.size();
		StreamDataBinder errorManifestBinder = new StreamDataBinder();
		// The error file copies the archive's date format and local data, so it can be read back
		// in the same way as an archive.
		errorManifestBinder.m_blDateFormat = importBinder.m_blDateFormat;
		errorManifestBinder.setLocalData(importBinder.getLocalData());

		// The import itself runs inside this serializer, which writeToFile calls below. Each
		// failed set is written into the error file as soon as it is produced.
		StreamResultSetSerializer serializer = new StreamResultSetSerializer() {
			@Override
			public void sendResultSets(StreamDataBinder sdb, Writer writer, String javaEncoding) throws Exception {
				boolean hasFailedCategoryIDRS = false;
				try {
				for (int i = 0; i < numResultSets; i++) {
					String rsetName = (String) rsetNameList.elementAt(i);
					// A name such as "CATEGORIES/RetentionCategories" reads the archive set
					// "RetentionCategories" and imports it as "CATEGORIES". A name without '/'
					// uses the same name for both.
					int nIndex = rsetName.indexOf("/");
					String rsetNameSrc;
					String rsetNameDst;
					if (nIndex != -1) {
						rsetNameSrc = rsetName.substring(nIndex + 1);
						rsetNameDst = rsetName.substring(0, nIndex);
					} else {
						rsetNameDst = rsetNameSrc = rsetName;
					}

					StreamResultSet importSet = importBinder.getResultSet(rsetNameSrc);
					if (importSet != null) {
						DataResultSet errorSet = null;
						// Result sets that have no matching action entry, or a non-service class,
						// are never sent to a service.
						if (isServiceClass && i < numActions) {
							String curActions = (String) actionList.elementAt(i);
							errorSet = IEImportUtils.callImportService(importBinder, importSet, rsetNameDst,
									curActions, passName, parameters, isUpdate, isUserUpdate, service, workspace);
						} else if (isUserUpdate) {
							errorSet = IECommonUtils.copyStreamToDataResultSet(importSet);
						}

						if (errorSet != null) {
							binder.putLocal("ImportErrorsExist", "1");
							// The set is stored under its source name, so a re-import of the error
							// file finds it where the archive had it.
							sdb.writeResultSet(rsetNameSrc, errorSet, writer);
							if ((rsetNameDst.equals("CATEGORIES")) && (!isUpdate)) {
								// FAILED_CATEGORIES is shared only while the remaining sets of
								// this item are processed; it is removed once the loop ends.
								SharedObjects.putTable("FAILED_CATEGORIES", errorSet);
								hasFailedCategoryIDRS = true;
							}
						}

					}

				}
				} finally {
				if (hasFailedCategoryIDRS)
					SharedObjects.removeTable("FAILED_CATEGORIES");
				}
			}
		};

		errorManifestBinder.setResultSetSerializer(serializer);

		// The temp file is registered with the binder so it is tracked as a temporary file of the
		// request.
		String errorFilePath = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".hda";
		binder.addTempFile(errorFilePath);
		try {
			errorManifestBinder.writeToFile(errorFilePath, false);
		} finally {
			errorManifestBinder.closeFile();
		}

		// Deletions run only after every set has been imported and the error file is closed.
		if (isAllowDeletes)
			IEDeleteUtils.deleteRmObjects(importBinder, manifestSet, rsetNameList, service, workspace);
		return errorFilePath;
	}

	/**
	 * Calls the services listed in actions for each row of the import set and
	 * returns the rows that failed, with their error messages.
	 */
	public static DataResultSet callImportService(StreamDataBinder importBinder, StreamResultSet drset,
			String importSetName, String actions, String passName, String parameters, boolean isUpdate,
			boolean isUserUpdate, Service svc, Workspace workspace) throws DataException, ServiceException {

		// actions holds colon-separated service names, all run in turn for each row. For example,
		// "A:B" calls A and then B.
		List actionList = StringUtils.parseArrayEx(actions, ':', ':', true);
		List parameterList = null;
		if (parameters != null) {
			parameterList = StringUtils.parseArrayEx(parameters, ':', ':', true);
		}
		int numActions = actionList.size();
		Vector serviceDataList = new Vector();
		for (int i = 0; i < numActions; ++i) {
			String serviceName = (String) actionList.get(i);
			Map mParameters = new HashMap();
			// Parameters for action i are comma-separated name,value pairs. For example,
			// "dSecurityGroup,Public" puts dSecurityGroup=Public into every binder of that
			// service.
			if ((parameterList != null) && (parameterList.size() > i)) {
				List paramsList = StringUtils.parseArrayEx((String) parameterList.get(i), ',', '^', true);
				for (int j = 0; j < paramsList.size(); j += 2) {
					mParameters.put(paramsList.get(j), paramsList.get(j + 1));
				}
			}
			// Every service is resolved before any row is read, so an unknown name stops the whole
			// set before anything is imported.
			ServiceData serviceData = ServiceManager.getService(serviceName);
			if (serviceData == null) {
				throw new ServiceException("The service '" + serviceName + "' does not exist.");
			}
			serviceDataList.addElement(new Object[] { serviceData, mParameters });
		}
		UserData userData = svc.getUserData();

		// The archive's local data is cloned so these removals leave importBinder untouched.
		// IdcService, blDateFormat and dUser are dropped so the sub-services do not inherit them.
		Properties importProps = (Properties) importBinder.getLocalData().clone();
		importProps.remove("IdcService");
		importProps.remove("blDateFormat");
		importProps.remove("dUser");
		// Keys with empty values are collected first and removed afterwards, because the
		// enumeration is still in use.
		ArrayList removeList = new ArrayList();
		for (Enumeration importKeys = importProps.keys(); importKeys.hasMoreElements();) {
			String key = (String) importKeys.nextElement();
			String value = importProps.getProperty(key);
			if (value.equals(""))
				removeList.add(key);
		}
		int numRemove = removeList.size();
		for (int i = 0; i < numRemove; ++i) {
			String key = (String) removeList.get(i);
			importProps.remove(key);
		}

		// ColumnTranslation maps upper-case column names to alias keys; it must have both a column
		// and an alias field.
		DataResultSet mapSet = SharedObjects.getTable("ColumnTranslation");
		int colIndex = ResultSetUtils.getIndexMustExist(mapSet, "column");
		int aliasIndex = ResultSetUtils.getIndexMustExist(mapSet, "alias");

		DataResultSet errorSet = null;
		int itemCount = 0;
		// Rows whose properties cannot be read are skipped without being recorded as errors.
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			Properties rowProps;
			try {
				rowProps = drset.getCurrentRowProps();
			} catch (Exception e) {
				continue;
			}
			// SERIES rows without a dParentSeriesID, and the built-in ClassifiedBuiltIn and System
			// categories, are never imported.
			if (importSetName.equals("SERIES")) {
				String strParentID = ResultSetUtils.getValue(drset, "dParentSeriesID");
				if ((strParentID == null) || (strParentID.length() == 0)) {
					continue;
				}
			}
			if (importSetName.equals("CATEGORIES")) {
				String strCategoryID = ResultSetUtils.getValue(drset, "dCategoryID");
				if ((strCategoryID.equals("ClassifiedBuiltIn")) || (strCategoryID.equalsIgnoreCase("System"))) {
					continue;
				}
			}
			// Kept outside the action loop so the finally block can clear the last service created
			// for this row.
			Service service = null;
			try {
				for (int i = 0; i < numActions; ++i) {
					Object[] obj = (Object[]) serviceDataList.elementAt(i);
					ServiceData serviceData = (ServiceData) obj[0];
					Map mParameters = (Map) obj[1];
					// importProps serves as defaults: row values and action parameters written
					// into serviceLocalData override archive-level values, but lookups still fall
					// back to them.
					Properties serviceLocalData = new Properties(importProps);
					DataBinder serviceBinder = new DataBinder();
					serviceBinder.setLocalData(serviceLocalData);
					if (mParameters != null) {
						serviceBinder.getLocalData().putAll(mParameters);
					}

					// An empty passName means row mode: each row's fields go into the service
					// binder. Otherwise the whole pass set is handed over once, and the loop
					// breaks after the first row.
					if (passName.equals("")) {
						rowProps = drset.getCurrentRowProps();
						Enumeration rowKeys = rowProps.keys();
						while (rowKeys.hasMoreElements()) {
							String key = (String) rowKeys.nextElement();
							String value = serviceLocalData.getProperty(key);
							String rowPropsValue = rowProps.getProperty(key);
							FieldInfo fi = new FieldInfo();
							drset.getFieldInfo(key, fi);
							// Non-empty fields of type code 5 are parsed with the archive's date
							// format and rewritten in ODBC format before they are merged.
							if ((fi.m_type == 5) && ((rowPropsValue != null) && (rowPropsValue.length() > 0))) {
								ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
								cxt.setCachedObject("UserDateFormat", importBinder.m_blDateFormat);
								Date date = LocaleResources.parseDate(rowPropsValue, cxt);
								value = LocaleResources.m_odbcFormat.format(date);
								rowProps.setProperty(key, value);
							}

							if (key.toUpperCase().equals(key)) {

								Vector row = mapSet.findRow(colIndex, key);
								if (row != null) {
									String aliasKey = mapSet.getStringValue(aliasIndex);
									serviceBinder.putLocal(aliasKey, value);
								}
							}
						}

						// The row's values, including reformatted dates, go into the service's
						// local data after the alias pass above.
						DataBinder.mergeHashTables(serviceLocalData, rowProps);
					} else {
						StreamResultSet passSet = importBinder.getResultSet(passName);
						if (passSet != null) {
							serviceBinder.addResultSet(passName, passSet);
						}
					}
					// Properties.keys() lists only entries set directly, not the importProps
					// defaults, so only row and parameter keys receive aliases here.
					for (Enumeration serviceKeys = serviceLocalData.keys(); serviceKeys.hasMoreElements();) {
						String key = (String) serviceKeys.nextElement();
						String value = serviceLocalData.getProperty(key);

						if (key.toUpperCase().equals(key)) {
							Vector row = mapSet.findRow(colIndex, key);
							if (row != null) {
								String aliasKey = mapSet.getStringValue(aliasIndex);
								serviceBinder.putLocal(aliasKey, value);
							}
						}

					}

					// The defaults fill only fields that are still empty after the row is merged;
					// see setMetaDefaultsLocalValuesfromResultSet.
					if (importSetName.equals("CATEGORIES")) {
						if (StringUtils.convertToBool(
								(String) svc.getCachedObject("RetentionCategoriesMetadataSetDefaultsExists"), false)) {
							setCategoriesMetadataSetDefaults(serviceBinder, svc);
						}
					}
					if (importSetName.equals("FOLDERS")) {
						if (StringUtils
								.convertToBool(
										(String) svc.getCachedObject("RecordsFoldersMetadataSetDefaultsExists"),
										false)) {
							setFoldersMetadataSetDefaults(serviceBinder, svc);
						}
					}

					// A new service and binder are made for every action of every row, so no state
					// carries over between calls.
					if (service != null) {
						service.clear();
						service = null;
					}
					service = ServiceManager.createService(serviceData.m_classID, workspace, null, serviceBinder,
							serviceData);

					// The sub-service runs as the calling user, and dUser is set on its binder
					// after creation because it was removed from importProps.
					service.setUserData(userData);
					service.initDelegatedObjects();
					service.setConditionVar("DoNotAddRmaSecurityToCachedResultSets", true);
					service.getBinder().putLocal("dUser", userData.m_name);

					CUCommonUtils.setServiceConditionVars(svc, service);

					if (isUpdate) {
						service.setConditionVar("isRmaUpdating", true);
					} else {
						service.setConditionVar("isRmaImporting", true);
					}
					if (svc.isConditionVarTrue("PrinoRenAllowServiceCall")) {
						service.setConditionVar("PrinoRenAllowServiceCall", true);
					}

					// itemCount grows once per service call, not once per row. For example, 3 rows
					// with 2 actions report steps 1 to 6.
					Properties statusProps = new Properties();
					String msg = "wwCuImportDetailedStepCreateInformation";
					if (isUpdate) {
						msg = "wwCuImportDetailedStepUpdateInformation";
					}
					statusProps.put("DetailedStep",
							LocaleResources.getString(msg, svc, new Object[] { "" + (++itemCount), importSetName }));
					String fileName = (String) svc.getCachedObject("StatusFileName");
					if ((fileName != null) && (fileName.length() > 0)) {
						setStatusData(fileName, statusProps);
					}

					IECommonUtils.executeSubServiceCode(service);
					Workspace ws = service.getWorkspace();
					// The sub-service's connection is released after each call, before the next
					// action runs.
					ws.releaseConnection();
				}
				if (!passName.equals(""))
					break;
			} catch (ServiceException e) {
				if (errorSet == null) {
					errorSet = new DataResultSet();
					// errorSet is created on the first failure with the import set's fields, so a
					// null return means no row failed.
					errorSet.copyFieldInfo(drset);
				}
				Vector currentRow = drset.getCurrentRowValues();
				if (currentRow != null) {
					Vector errorRow = (Vector) currentRow.clone();

					String errorMessage = e.getMessage();
					if (errorMessage != null) {
						try {
							// If building the localized, prefixed message throws, the raw
							// exception message is kept.
							errorMessage = CUCommonUtils.getAllExceptionLocalizedMessages(e, 3, svc);
							String errorPrefix = "";
							if (isUpdate) {
								errorPrefix = LocaleResources.getString("csRmaUpdateError", service);
							} else {
								errorPrefix = LocaleResources.getString("csRmaCreateError", service);
							}
							errorMessage = errorPrefix + " : " + errorMessage;
						} catch (Exception em) {
							em.printStackTrace();
						}
						// Example: with 4 fields, the first failure adds errorCreate and pads the
						// cloned row to 5 values, so setElementAt fills index 4. Later rows still
						// have 4 values, so the message is appended.
						FieldInfo fi = addErrorField(errorSet, errorRow, isUpdate);
						if (fi.m_index < errorRow.size()) {
							errorRow.setElementAt(errorMessage, fi.m_index);
						} else {
							errorRow.addElement(errorMessage);
						}
						errorSet.addRow(errorRow);
					}
				}
			} finally {
				if (service != null) {
					service.clear();
				}
			}
		}
		// The whole import set is returned in place of the failures only for a non-update pass-set
		// import that the user asked to update.
		if ((passName.equals("")) || (!isUserUpdate) || (isUpdate))
			return errorSet;
		errorSet = IECommonUtils.copyStreamToDataResultSet(drset);
		return errorSet;
	}

	/**
	 * For each defaults row with a dName column, dDefaultValue is written only where the binder's
	 * value is missing or empty, so imported values always win. Empty defaults are ignored.
	 */
	public static void setMetaDefaultsLocalValuesfromResultSet(DataBinder serviceBinder, DataResultSet drs) {

		for (drs.first(); drs.isRowPresent(); drs.next()) {
			int dNameIndex = drs.getFieldInfoIndex("dName");
			int dDefaultValueIndex = drs.getFieldInfoIndex("dDefaultValue");
			if (dNameIndex >= 0) {
				String dName = drs.getStringValue(dNameIndex);
				String currentValue = serviceBinder.getLocal(dName);
				if ((currentValue == null) || (currentValue.length() == 0)) {
					String overrideValue = drs.getStringValue(dDefaultValueIndex);
					if ((overrideValue != null) && (overrideValue.length() > 0)) {
						serviceBinder.putLocal(dName, overrideValue);
					}
				}
			}
		}
	}

	/**
	 * Works on a new DataResultSet copied from the cached set, not on the cached object itself.
	 */
	public static void setCategoriesMetadataSetDefaults(DataBinder serviceBinder, Service service) {
		DataResultSet catDefaultsRs = (DataResultSet) service.getCachedObject("RetentionCategoriesMetadataSetDefaults");
		if (catDefaultsRs != null) {
			DataResultSet catDefaultsDrs = new DataResultSet();
			catDefaultsDrs.copy(catDefaultsRs);
			setMetaDefaultsLocalValuesfromResultSet(serviceBinder, catDefaultsDrs);
		}
	}

	/**
	 * Same as the categories case, but reads the cached folder defaults.
	 */
	public static void setFoldersMetadataSetDefaults(DataBinder serviceBinder, Service service) {
		DataResultSet folderDefaultsRs = (DataResultSet) service.getCachedObject("RecordsFoldersMetadataSetDefaults");
		if (folderDefaultsRs != null) {
			DataResultSet folderDefaultsDrs = new DataResultSet();
			folderDefaultsDrs.copy(folderDefaultsRs);
			setMetaDefaultsLocalValuesfromResultSet(serviceBinder, folderDefaultsDrs);
		}
	}

	/** adds error field to result set */
	public static FieldInfo addErrorField(DataResultSet drset, Vector errorVec, boolean isUpdate) {
		String errorFieldName = null;
		if (isUpdate) {
			errorFieldName = "errorUpdate";
		} else {
			errorFieldName = "errorCreate";
		}
		FieldInfo fi = new FieldInfo();
		if (!drset.getFieldInfo(errorFieldName, fi)) {
			fi.m_name = errorFieldName;
			fi.m_type = 6;
			Vector fieldList = new Vector();
			fieldList.addElement(fi);
			drset.mergeFieldsWithFlags(fieldList, 3);

			errorVec.setSize(errorVec.size() + 1);
		}
		return fi;
	}

	/**
	 * Removes every field whose name starts with "error", including errorCreate and errorUpdate; a
	 * set without them is left unchanged.
	 */
	public static void removeErrorFields(DataResultSet drset) {
		Vector errorFieldList = new Vector();
		int numFields = drset.getNumFields();
		for (int i = 0; i < numFields; ++i) {
			String fieldName = drset.getFieldName(i);
			if (!fieldName.startsWith("error"))
				continue;
			errorFieldList.addElement(fieldName);
		}
		int numErrorFields = errorFieldList.size();
		if (numErrorFields <= 0)
			return;
		String[] errorFields = new String[numErrorFields];
		for (int i = 0; i < numErrorFields; ++i) {
			errorFields[i] = ((String) errorFieldList.elementAt(i));
		}
		drset.removeFields(errorFields);
	}

	public static void writeErrorArchive(String errorFilePath, int numErrors, DataBinder binder, Service service,
			Workspace workspace) throws ServiceException, DataException {
		// The directory is created if needed before the copy. The file name comes from
		// errorManifestFileName.
		String archiveDir = DirectoryLocator.getAppDataDirectory() + "commonutils/importexport/archives/";
		FileUtils.checkOrCreateDirectory(archiveDir, 4);
		String archiveFileName = binder.getLocal("errorManifestFileName");
		String archiveFile = FileUtils.fileSlashes(archiveDir + archiveFileName);
		// The name is checked on its canonical path, so a name such as "../x.hda" that resolves
		// outside archiveDir is refused before anything is copied.
		if (!isInsideDirectory(archiveDir, archiveFile)) {
			throw new ServiceException("The archive file name '" + archiveFileName + "' is not valid.");
		}

		FileUtils.copyFile(errorFilePath, archiveFile);

		// errorManifest keeps the joined path without fileSlashes; it is the path that
		// checkinErrorFile checks in.
		String archiveFilePath = archiveDir + archiveFileName;

		binder.putLocal("errorManifest", archiveFilePath);
		binder.putLocal("errorCount", "" + numErrors);
		// dDocName is read here only for the log message written after the check-in.
		String dDocName = binder.getLocal("errorFileDDocName");
		checkinErrorFile(service, binder, workspace);

		String errorMessage = LocaleUtils.encodeMessage("wwImportFailure2", null,
				new Object[] { String.valueOf(numErrors), dDocName });
		SystemUtils.info(errorMessage);
	}

	static boolean isInsideDirectory(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// A separator is appended to the base path, so a sibling such as "archivesX" does not
			// match "archives". A path that cannot be resolved counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Adds one single-value row to importErrors for each error row, preferring errorCreate over
	 * errorUpdate when both hold text. A missing column leaves its index at -1, and with neither
	 * column present importErrors is returned unchanged.
	 */
	public static DataResultSet addErrorsToResultSet(DataResultSet importErrors, StreamResultSet errorSet) {
		int errorCreateIndex = -1;
		int errorUpdateIndex = -1;
		try {
			errorCreateIndex = ResultSetUtils.getIndexMustExist(errorSet, "errorCreate");
		} catch (DataException e) {
		}
		try {
			errorUpdateIndex = ResultSetUtils.getIndexMustExist(errorSet, "errorUpdate");
		} catch (DataException e) {
		}
		if ((errorCreateIndex >= 0) || (errorUpdateIndex >= 0)) {
			for (errorSet.first(); errorSet.isRowPresent(); errorSet.next()) {
				String createError = null;
				String updateError = null;
				if (errorCreateIndex >= 0) {
					createError = errorSet.getStringValue(errorCreateIndex);
				}
				if (errorUpdateIndex >= 0) {
					updateError = errorSet.getStringValue(errorUpdateIndex);
				}
				if ((createError != null) && (createError.trim().length() > 0)) {
					Vector errorRow = new Vector();
					errorRow.addElement(createError);
					importErrors.addRow(errorRow);
				} else if ((updateError != null) && (updateError.trim().length() > 0)) {
					Vector errorRow = new Vector();
					errorRow.addElement(updateError);
					importErrors.addRow(errorRow);
				}
			}
		}
		return importErrors;
	}

	/**
	 * Checks in the errorManifest file
	 */
	public static void checkinErrorFile(Service service, DataBinder binder, Workspace workspace)
			throws ServiceException, DataException {
		// With SuppressCheckInErrorFile set, no check-in happens and errorFileDID stays unset.
		if (service.isConditionVarTrue("SuppressCheckInErrorFile")) {
			return;
		}
		DataBinder db = new DataBinder();
		// These flags are set on the caller's binder before rmaLoadAuditDefaults runs and before
		// the clone below, so the check-in sees them along with any defaults loaded.
		binder.putLocal("isCheckLocalDataForDefaults", "1");
		binder.putLocal("isReportDefaults", "1");
		binder.putLocal("isDefaultRequired", "1");
		try {
			if (SharedObjects.getEnvValueAsBoolean("IsNorraNoInstalled", false)) {
				service.doCode("rmaLoadAuditDefaults");
			}
		} catch (Exception e) {
			// If loading the defaults fails, a fixed security group and document type are set so
			// the check-in can still proceed.
			Report.trace("commonutilities.importexport", "Audit Defaults and report Defaults are not saved.", e);

			binder.putLocal("dSecurityGroup", "RecordsGroup");
			binder.putLocal("dDocType", "SYSTEM");
		}
		// The clone is taken only after the defaults are in binder; the fields set on db
		// afterwards override any cloned values of the same name.
		db.copyLocalDataStateClone(binder);
		String filepath = binder.getLocal("errorManifest");
		String dDocName = binder.getLocal("errorFileDDocName");
		db.putLocal("dDocName", dDocName);
		db.putLocal("dDocAuthor", service.getUserData().m_name);
		db.putLocal("dDocTitle", "errorManifestImport");
		db.putLocal("primaryFile:path", filepath);
		db.putLocal("dExtension", "hda");
		db.putLocal("dFormat", "application/text");
		db.putLocal("primaryFile:format", "application/text");
		db.putLocal("dodSkipCatFolderRequirement", "1");

		// The dID that CHECKIN_NEW leaves in db is copied back to the caller as errorFileDID.
		CUCommonUtils.executeService(workspace, "CHECKIN_NEW", db);
		String dID = db.getLocal("dID");
		binder.putLocal("errorFileDID", dID);
	}

	/**
	 * Reads the current status, overlays props with empty keys skipped and null values stored as
	 * "", and writes it back. With no existing file, props becomes the local data as is.
	 */
	public static void setStatusData(String fileName, Properties props) throws ServiceException {
		if ((fileName == null) || (fileName.length() == 0)) {
			return;
		}
		DataBinder dBinder = new DataBinder();
		boolean fileExists = serializeStatusFile(fileName, dBinder, false);
		if (fileExists) {
			Enumeration en = props.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				if ((key == null) || (key.length() == 0)) {
					continue;
				}
				String value = props.getProperty(key);
				if (value == null) {
					value = "";
				}
				dBinder.putLocal(key, value);
			}
		} else {
			dBinder.setLocalData(props);
		}
		serializeStatusFile(fileName, dBinder, true);
	}

	/**
	 * Returns empty Properties when no file name is given or no status file exists.
	 */
	public static Properties getStatusData(String fileName) throws ServiceException {
		Properties props = new Properties();
		DataBinder dBinder;
		if ((fileName == null) || (fileName.length() == 0)) {
			return props;
		}

		dBinder = new DataBinder();
		boolean fileExists = serializeStatusFile(fileName, dBinder, false);
		if (fileExists) {
			props = dBinder.getLocalData();
		}

		return props;
	}

	public static void deleteStatusData(String fileName) {
		if ((fileName == null) || (fileName.length() == 0)) {
			return;
		}

		// The ".lock" companion is removed along with the status file.
		FileUtils.deleteFile(FileUtils.fileSlashes(m_directory + "/" + fileName));
		FileUtils.deleteFile(FileUtils.fileSlashes(m_directory + "/" + fileName + ".lock"));
	}

	/**
	 * Synchronized on the class so reads and writes of status files do not overlap within this
	 * JVM. The directory is always released in finally. A ServiceException is swallowed, and the
	 * result is then false.
	 */
	protected static synchronized boolean serializeStatusFile(String fileName, DataBinder binder, boolean isWrite)
			throws ServiceException {
		boolean fileExists = false;
		try {
			FileUtils.checkOrCreateDirectoryPrepareForLocks(m_directory, 3, true);
			fileExists = ResourceUtils.serializeDataBinder(m_directory, fileName, binder, isWrite, false);
		} catch (ServiceException e) {
		} finally {
			FileUtils.releaseDirectory(m_directory);
		}
		return fileExists;
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=" + "dev"
				+ "," + "releaseRevision=" + "$Rev: 143990 $";
	}
}
