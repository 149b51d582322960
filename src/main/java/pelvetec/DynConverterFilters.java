package pelvetec;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.filterdata.HtmlFilterUtils;
import zendatra.indexer.IndexerWorkObject;
import zendatra.indexer.WebChange;
import zendatra.server.ComponentLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.server.WebViewableConverterOutput;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import branolio.ZipRenditionUtils;
import branolio.BranoLioData;
import branolio.BranoLioHelper;
import branolio.storageimplementors.DirectoryStorage;

/**
* Java filters for supporting HTML conversion.
*/
public class DynConverterFilters implements FilterImplementor
{
	public boolean m_isDebug = true;

	private Workspace m_workspace = null;

	private String m_dbVersion = null;

	/**
	 * Version of the conversion tables recorded in the Config table.
	 */
	private static String m_version = "6.2";
	/**
	 * Value of the conversion tables recorded in the Config table.
	 */
	private static String m_value = "1";

	public static final int CLIENTID_FIELD_LENGTH = 20;



	/**
	 * Filter implementation.
	 *
	 * @param ws workspace object
	 * @param binder binder object
	 * @param cxt execution context object, if specified
	 * @return filter status
	 * @throws DataException, ServiceException
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
	throws DataException, ServiceException
	{
		m_workspace = ws;

		// Get filter parameter
		String param = null;
		if (cxt == null)
		{
			// Without an execution context the filter parameter defaults to
			// deleteExpiredConversions
			param = "deleteExpiredConversions";
		}
		else
		{
			Object paramObj = cxt.getCachedObject("filterParameter");
			if (paramObj == null || !(paramObj instanceof String))
			{
				// Nothing to do without a filter parameter
				DynConverterUtils.TRACE("Conversion install filter called without filter parameter.");
				return 0;
			}
			param = (String) paramObj;
		}

		// dcUrlFilter: For link types 1001 to 1017 with conversion by page
		// number, convert the URL to one carrying the page number
		if (param.equals("dcUrlFilter"))
		{
			int urlLinkType = Integer.parseInt(binder.getLocal("dcUrlLinkType"));
			if (urlLinkType <  1001 || urlLinkType > 1017 ||
				false == DynTemplateConversions.getConversionByPageNumber())
			{
				return 0;
			}
			String url = binder.getLocal("dcUrl");

			// Make sure it is a conversion URL
			if (url.indexOf("/~export/") == -1)
			{
				return 0;
			}

			// Strip off an anchor so it can be appended again at the end
			String anchor = "";
			int hashPos = url.indexOf("#");
			if (hashPos > 0)
			{
				anchor = url.substring(hashPos);
				url = url.substring(0, hashPos);
			}

			// Get the page number from the file name, stored as
			// <name>-<num>.<ext>
			String fname = FileUtils.getName(url);
			String pageNum = "0";
			int dotPos = fname.indexOf(".");
			if (dotPos > 0)
			{
				String filename = fname.substring(0, dotPos);
				int dashPos = filename.indexOf("-");
				if (dashPos > 0)
				{
					pageNum = filename.substring(dashPos + 1);
				}
			}

			String newUrl = "";
			String queryString = binder.m_environment.getProperty("QUERY_STRING");
			if (queryString != null && queryString.length() > 0)
			{
				// Replace an existing dcPageNum value, otherwise add
				// dcPageNum to the end of the query string.
				if (queryString.indexOf("dcPageNum") >= 0)
				{
					// Break the query string into an array of names and values
					Vector paramList = StringUtils.parseArray(queryString, '&', '&');
					for (int n = 0; n < paramList.size(); n++)
					{
						String nameValue = (String) paramList.elementAt(n);
						int equalsPos = nameValue.indexOf("=");
						if (equalsPos >= 0 && equalsPos < nameValue.length())
						{
							String name = nameValue.substring(0, equalsPos);
							if (name.equalsIgnoreCase("dcPageNum"))
							{
								// Revise the dcPageNum parameter to match the page
								paramList.setElementAt("dcPageNum=" + pageNum, n);
								break;
							}
						}
					}
					newUrl += "?";
					for (int n = 0; n < paramList.size(); n++)
					{
						if (n > 0)
						{
							newUrl += "&";
						}
						newUrl += (String) paramList.elementAt(n);
					}
				}
				else
				{
					// Add the page number parameter to the end of the query string
					newUrl += "?" + queryString + "&dcPageNum=" + pageNum;
				}
			}
			else
			{
				// Add the query string containing only the page number
				newUrl += "?dcPageNum=" + pageNum;
			}
			newUrl += anchor;

			// Encode for HTML only
			IdcStringBuilder sb = new IdcStringBuilder(1);
			if (HtmlFilterUtils.encodeForHtmlView(newUrl, 1, null, sb, cxt)
				&& sb.compareTo(0, sb.length(), newUrl, 0, newUrl.length(), false) != 0)
			{
				boolean isActiveTrace = SystemUtils.m_verbose && SystemUtils.isActiveTrace("encoding");
				if (isActiveTrace)
				{
					Report.trace("encoding", "Unexpected need to encode dcUrl original: " +
						newUrl + " to: " + sb.toStringNoRelease(), null);
				}
				newUrl = sb.toStringNoRelease();
			}
			sb.release();  sb = null;

			// Convert back to an externally usable web URL
			newUrl = DirectoryLocator.getCgiWebUrl(false) + newUrl;
			binder.putLocal("dcUrl", newUrl);
		}

		// Create/upgrade tables
		else if (param.equals("createConversionTables"))
		{
			// Ensure the table schema matches
			String tableName = "HtmlConversions";
			if ( !WorkspaceUtils.doesTableExist(ws, tableName, null) )
			{
				FieldInfo[] fieldInfo = new FieldInfo[8];
				fieldInfo[0] = createFieldInfo("dConversionKey", 0, 6, 150);
				fieldInfo[1] = createFieldInfo("dOutputFile", 1, 6, 150);
				fieldInfo[2] = createFieldInfo("dConversionDate", 2, 5, 0);
				fieldInfo[3] = createFieldInfo("dVaultTimeStamp", 3, 6, 50);
				fieldInfo[4] = createFieldInfo("dDependencyKey", 4, 6, 100);
				fieldInfo[5] = createFieldInfo("dDependencyKeyLayout", 5, 6, 50);
				fieldInfo[6] = createFieldInfo("dDependencyKeySCD", 6, 6, 50);
				fieldInfo[7] = createFieldInfo("dOutputFileSize", 7, 6, 25);
				ws.createTable(tableName, fieldInfo, new String[] {"dConversionKey"});
			}
			else if ( !tableFormatOK(tableName) )
			{
				try
				{
					// Identify the fields in need of adding
					FieldInfo[] addFields = new FieldInfo[4];
					addFields[0] = createFieldInfo("dDependencyKeyLayout", 5, 6, 50);
					addFields[1] = createFieldInfo("dDependencyKeySCD", 6, 6, 50);
					addFields[2] = createFieldInfo("dConversionKey", 0, 6, 150);
					String[] pk = new String[] {"dConversionKey"};
					addFields[3] = createFieldInfo("dOutputFileSize", 7, 6, 25);

					// Determine if they are already present as this may be a
					// manual upgrade.
					List<FieldInfo> updatedFields = new ArrayList<FieldInfo>();
					FieldInfo existingFields[] = ws.getColumnList(tableName);
					for (int i = 0; i < addFields.length; i++)
					{
						// Check if it is already there
						boolean isPresent = false;
						for (int j = 0; j < existingFields.length; j++)
						{
							if ( addFields[i].equals(existingFields[j]) )
							{
								isPresent = true;
								break;
							}
						}
						// Needs to be added
						if (isPresent == false)
						{
							updatedFields.add(addFields[i]);
						}
					}

					// Alter table using final set (may not be all in list)
					FieldInfo[] updatedFieldsArray = updatedFields.toArray(new FieldInfo[updatedFields.size()]);
					if (updatedFields.contains(addFields[2]))
					{
						ws.alterTable(tableName, updatedFieldsArray, null, pk);
					}
					else
					{
						ws.alterTable(tableName, updatedFieldsArray, null, null);
					}

				}
				catch (DataException e)
				{
					String msg = LocaleUtils.encodeMessage("csFailedToUpgradeHtmlConversionTable", e.getMessage());
					throw new DataException(msg);
				}
			}
			updateConfigTable(tableName);

			// Ensure the table schema matches
			tableName = new String("HtmlConversionSums");
			if ( !WorkspaceUtils.doesTableExist(ws, tableName, null) )
			{
				FieldInfo[] fieldInfo = new FieldInfo[4];
				fieldInfo[0] = createFieldInfo("dTotalCached", 0, 6, 25);
				fieldInfo[1] = createFieldInfo("dTotalFiles", 1, 6, 25);
				fieldInfo[2] = createFieldInfo("dLastAccessed", 2, 5, 0);
				fieldInfo[3] = createFieldInfo("dLastKey", 3, 6, 150);
				ws.createTable(tableName, fieldInfo, new String[] {"dLastKey"});
			}
			else if ( !tableFormatOK(tableName) )
			{
				try
				{
					// Identify the fields in need of adding
					FieldInfo[] addFields = new FieldInfo[1];
					String[] pk = new String[] {"dLastKey"};
					addFields[0] = createFieldInfo("dLastKey", 3, 6, 150);

					// Alter table using final set
					ws.alterTable(tableName, addFields, null, pk);
				}
				catch (DataException e)
				{
					String msg = LocaleUtils.encodeMessage("csFailedToUpgradeHtmlSumsTable", e.getMessage());
					throw new DataException(msg);
				}
			}
			updateConfigTable(tableName);

			// Ensure the table schema matches
			tableName = new String("HtmlConversionPreviews");
			if ( !WorkspaceUtils.doesTableExist(ws, tableName, null) )
			{
				FieldInfo[] fieldInfo = new FieldInfo[4];
				fieldInfo[0] = createFieldInfo("dClientId", 0, 6, CLIENTID_FIELD_LENGTH);
				fieldInfo[1] = createFieldInfo("dConversionKey", 1, 6, 150);
				fieldInfo[2] = createFieldInfo("dOutputFile", 2, 6, 250);
				fieldInfo[3] = createFieldInfo("dConversionDate", 3, 5, 0);
				String[] pk = new String[]{"dClientId"};
				ws.createTable(tableName, fieldInfo, pk);
			}
			updateConfigTable(tableName);
		}//if createconversiontables

		// initConversionSubjects: Register Subject Callbacks for subjects that
		// clear converter values and caches
		else if (param.equals("initConversionSubjects"))
		{
			SubjectCallbackAdapter formatsCallback = new SubjectCallbackAdapter() {
				public void refresh(String subject) throws DataException, ServiceException
				{
					// Refreshes the converter template conversions
					DynTemplateConversions.refresh();
				}
			};
			String[] subjectList = new String[]{"DocFormats", "ExtensionFormatMap", "DocumentConversions"};
			formatsCallback.setLists(subjectList, null);
			SubjectManager.registerCallback("docformats", formatsCallback);
		}//if initconversionsubjects

		// getEnterpriseSearchResults
		else if (param.equals("getEnterpriseSearchResults"))
		{
			if (cxt instanceof Service)
			{
				// Put the conversionFormat environment value into the service
				// binder as <IDC_Name>:conversionFormat
				String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
				Service service = (Service)cxt;
				DataBinder serviceBinder = service.getBinder();
				String conversionFormat = SharedObjects.getEnvironmentValue("conversionFormat");
				if (conversionFormat == null)
				{
					conversionFormat = "";
				}
				boolean isProxiedServer = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("IsProxiedServer"), false);
				if (isProxiedServer)
				{
					// Also record the name and value as the last conversion format
					serviceBinder.putLocal(idcName + ":conversionFormat", conversionFormat);
					serviceBinder.putLocal("lastConversionFormatName", idcName + ":conversionFormat");
					serviceBinder.putLocal("lastConversionFormatValue", conversionFormat);
				}
				else
				{
					serviceBinder.putLocal(idcName + ":conversionFormat", conversionFormat);
					// Pass on the last conversion format name and value
					// from the request binder
					String lastConversionFormatName = binder.getLocal("lastConversionFormatName");
					String lastConversionFormatValue = binder.getLocal("lastConversionFormatValue");
					if (lastConversionFormatName != null && lastConversionFormatValue != null)
					{
						serviceBinder.putLocal(lastConversionFormatName, lastConversionFormatValue);
					}
				}
			}
		}//if getEnterpriseSearchResults

		// deleteExpiredConversions: Delete conversion previews that are past their
		// expiration.
		else if (param.equals("deleteExpiredConversions"))
		{
			// Delete preview entries out of date
			DynConverterUtils.deleteExpiredConversionPreviews(ws, null);
		}//if deleteExpiredConversions

		// validateStandardCheckinParams: Use the default template as the
		// primary file when checking in a new conversion template
		else if (param.equals("validateStandardCheckinParams"))
		{
			Service service = (Service)cxt;
			DataBinder serviceBinder = service.getBinder();
			String caller = serviceBinder.getLocal("IdcService");
			if (caller != null && caller.equalsIgnoreCase("DC_CHECKIN_NEW"))
			{
				// Get location of component installation files
				DataBinder cmpBinder = (DataBinder)ComponentLoader.m_components.get("PelveTec");
				String customComDir = cmpBinder.getLocal("ComponentDir");

				// Build a complete path to the generic template
				String defaultTemplate = "default";
				String type = serviceBinder.getLocal("templateFormat");
				String templateType = null;

				if (type != null)
				{
					String lowerType = type.toLowerCase();
					defaultTemplate = defaultTemplate + "_" + lowerType;
					// If the format is hc, HCEXPORT version 8.5.3 or later
					// uses its own default template.
					if (lowerType.matches("hc"))
					{
						String version = DynConverterUtils.getHCExportVersion();
						Report.trace("pelvetec", "hcexport version-" + version, null);
						if (version.compareTo("unknown") != 0)
						{
							int result = SystemUtils.compareVersions(version, "8.5.3");
							if (result >= 0)
							{
								defaultTemplate = defaultTemplate + "-8_5_3";
							}
						}
						else
						{
							Report.trace("pelvetec", "no version was found in the output. this is likely an error", null);
						}
						defaultTemplate = defaultTemplate + ".xml";
						Report.trace("pelvetec", "Default Template-" + defaultTemplate , null);
						templateType = "HC Template";
					}
					else
					{
						defaultTemplate = defaultTemplate + ".ttp";
						templateType = "GUI Template";
					}
				}
				String defaultTemplatePath = FileUtils.directorySlashes(customComDir) + defaultTemplate;
				String tempDir = DataBinder.getTemporaryDirectory();
				String tempPath = tempDir + defaultTemplate;

				// Copy the template to a temporary location for use as the primary
				File fromFile = new File(defaultTemplatePath);
				if (!fromFile.exists())
				{
					String msg = LocaleUtils.encodeMessage("csNoDefaultConversionTemplate", null);
					throw new ServiceException(msg);
				}
				File toFile = new File(tempPath);
				FileUtils.copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());

				// Set the primary file values for the checkin
				String extension = FileUtils.getExtension(tempPath);
				String primaryfilename = binder.getLocal("dDocName");
				if (primaryfilename == null || primaryfilename.length() == 0)
				{
					primaryfilename = String.valueOf(System.currentTimeMillis());
				}
				if (type != null)
				{
					primaryfilename = primaryfilename + "_" + type.toLowerCase();
				}
				primaryfilename = primaryfilename + "." + extension;
				serviceBinder.putLocal("primaryFile", primaryfilename);
				serviceBinder.putLocal("primaryFile:path", tempPath);
				serviceBinder.putLocal("dExtension", extension);
				String dcTemplateTypeFieldName = null;
				String fieldName = SharedObjects.getEnvironmentValue("DCTemplateTypeFieldName");
				if (fieldName != null && fieldName.length() != 0)
				{
					dcTemplateTypeFieldName = "x" + fieldName;
				}
				else
				{
					dcTemplateTypeFieldName = "xTemplateType";
				}
				serviceBinder.putLocal(dcTemplateTypeFieldName, templateType);
				// Register the temporary file for cleanup
				serviceBinder.addTempFile(tempPath);
			}
		}//if validateStandardCheckinParams

		// updateFileTimestamps: Touch the timestamps of the file paths
		// collected in the PathsToTimestampTouch cached object vector
		else if (param.equals("updateFileTimestamps"))
		{
			Object o = cxt.getCachedObject("PathsToTimestampTouch");
			if (o != null && o instanceof Vector)
			{
				Vector v = (Vector)o;
				for (int i = 0; i < v.size(); i++)
				{
					String path = (String) v.elementAt(i);
					// Touch the timestamp on the file.
					timestampTouch(path);
				}
				// Clear the vector for the next use
				v.removeAllElements();
			}
		}//if updateFileTimestamps

		// checkForDefaultDocConversion: Checks if a newly added document with
		// a primary file needs a forced conversion
		else if (param.equals("checkForDefaultDocConversion"))
		{
			if (cxt instanceof IndexerWorkObject)
			{
				IndexerWorkObject indexerData = (IndexerWorkObject)cxt;
				// default is allow conversions
				boolean doConversions = !SharedObjects.getEnvValueAsBoolean("DisableForcedConversions", false);

				if (doConversions)
				{
					DataResultSet drset = (DataResultSet)binder.getResultSet("DOC_INFO");
					boolean foundIt = false;
					while ((drset != null) && (drset.isRowPresent()))
					{
						if (StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dIsPrimary"), false))
						{
							foundIt = true;
							break;
						}
						else
						{
							drset.next();
						}
					}
					if (foundIt)
					{
						// Only newly added documents are considered for a
						// forced conversion

						WebChange webChange = (WebChange) indexerData.getCachedObject("WebChange");

						if((webChange != null)&&(webChange.m_change == '+'))
						{
							boolean doConversion = true;
							boolean bEnableRebuildForcesReconversion = false;
						 	boolean AllowForcedConversionsToBeReplaced;
							// For release state Y convert only if reconversion
							// on rebuild is enabled.

							if(webChange.m_dReleaseState == 'Y')
							{
								bEnableRebuildForcesReconversion = SharedObjects.getEnvValueAsBoolean("EnableRebuildForcesReconversion", false);
								doConversion = bEnableRebuildForcesReconversion;
							}

							if(doConversion && (webChange.m_dReleaseState != 'R'))
							{
								// If reconversion on rebuild is enabled and
								// DisableKeepingForcedConversions is not defined,
								// always convert; otherwise convert only if
								// DisableKeepingForcedConversions is true.

		       						boolean bDisableKeepingForcedConversionsDefined = null != SharedObjects.getEnvironmentValue("DisableKeepingForcedConversions");

								if(bEnableRebuildForcesReconversion && ! bDisableKeepingForcedConversionsDefined)
								{
									// admin has enabled reconversion and has not defined the legacy behavior
									doConversion = true;
		        					}
		        					else
		        					{
		        						AllowForcedConversionsToBeReplaced = SharedObjects.getEnvValueAsBoolean("DisableKeepingForcedConversions", false);
				        					doConversion = AllowForcedConversionsToBeReplaced;
		        					}
							}

							if (doConversion)
							{
								try {
									doConditionalDocConversion(binder, indexerData);
								}
								catch (Exception e)
								{
									String docName = binder.getAllowMissing("dDocName");
									String template = binder.getLocal("conversionTemplate");
									String layout = binder.getLocal("conversionLayout");
									IdcMessage msg = IdcMessageFactory.lc("csFailedForcedConversion",
											new Object[] { docName, template, layout });
									Report.error(null, e, msg);
								}
							}
						}
					}
				}
			}
		}

		else if (param.equals("deleteCachedConversion"))
		{
			//check if DirToDelete ends with '.dir'

			String dir = binder.getLocal("DirToDelete");

			if (dir.endsWith(".dir") || dir.equalsIgnoreCase("---")) {

				String dConversionKey = binder.getLocal("dConversionKey");
				StringTokenizer st = new StringTokenizer(dConversionKey,"~");
				st.nextToken();
				String dID = st.nextToken();
				binder.putLocal("dID", dID);

				ResultSet info = ws.createResultSet("QdocInfo", binder);
				if (info != null && !info.isEmpty())
				{
					//create a DataResultSet from the workspace Resultset
					DataResultSet docInfo = new DataResultSet();
					docInfo.copy(info);
					//using all these params...get the full zip rendition
					BranoLioData zipParams = new BranoLioData(binder, docInfo);
		
					BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, m_workspace, cxt);
					boolean found = zipHelper.findZipRendition(zipParams, false);
					if (!found)
					{
						return 0;
					}

					try
					{
						//turning on the flag to skip updating this in the table HtmlConversionSums
						binder.putLocal("SkipHtmlConversionSums", "1");

						//a directory storage model removes its cached content
						Object storageModelObj = zipHelper.m_storageModel;
							if(storageModelObj instanceof DirectoryStorage)
							{
								DirectoryStorage dirStorage = (DirectoryStorage)storageModelObj;
								dirStorage.deleteCachedContent();
								((BaseFileStore)zipHelper.m_fsObj).closeTransactionListener(0, cxt); //volume number is 0
							}
						else
						{
							Report.trace("pelvetec", "Unable to cleanup cached content from dID: " + dID + "; storageModel of type: " + storageModelObj.toString(), null);
						}
					}
					catch (IOException e)
					{
						Report.trace("pelvetec", "error removing cache images", e);
						throw new ServiceException(e);
					}
		
					//"---" means there is no directory to clean up
					if (!dir.equalsIgnoreCase("---"))  {

						dir = FileUtils.directorySlashes(dir);
						FileUtils.deleteFile(dir + "forcedconversion.hda");

						String filterManifestCache = "cache-manifest.*";

						String[] cachefiles = FileUtils.getMatchingFileNames(dir, filterManifestCache);
	
						for(int i = 0; i < cachefiles.length; i++)
						{
							FileUtils.deleteFile(dir + cachefiles[i]);
						}
					}
					return 1;
				}
			}
		}

		//handling post webfile creation with this filter
		else if(param.equals("postWebfileCreation"))
		{
			//queue the cache export job once the web viewable output exists
			boolean allowQueuedBackgroundExport = SharedObjects.getEnvValueAsBoolean("DCAllowQueuedBackgroundExport", false);

			if(allowQueuedBackgroundExport)
			{
				WebViewableConverterOutput webOutput = (WebViewableConverterOutput)cxt.getCachedObject("WebViewableOutput");
				if(webOutput != null)
				{
					boolean createJob = shouldCreateJob(ws, binder, cxt);
					if( createJob )
					{
						queueDCPageExport(binder, ws);
					}
				}
			}
		}
		return 0;

	}

	/**
	 * Check if should create a async cache export job for a doc conversion
	 */
	protected boolean shouldCreateJob(Workspace ws, DataBinder binder, ExecutionContext cxt)
	{
		String dDocName = binder.getAllowMissing("dDocName");
		String dID = binder.getAllowMissing("dID");
		String dFormat = binder.getAllowMissing("dFormat");

		//check for higher priority - we do not want to add cache-export job for idcmeta/html files
		if(dFormat != null && dFormat.equalsIgnoreCase("idcmeta/html"))
		{
			//dont want to export jobs for idcmeta/html files...
			DynConverterUtils.TRACE("DC not queueing item: " + dDocName + " dID: " + dID + "; document is meta/html file.");
			return false;
		}

		boolean enableExportCache = SharedObjects.getEnvValueAsBoolean("EnableServerPageExportCache", true);
		boolean docIsSealed = DataBinderUtils.getBoolean(binder, "DocIsSealed", false);

		if(SystemUtils.m_verbose)
		{
			IdcStringBuilder msg = new IdcStringBuilder("docimagegenerator item: " + dDocName + " dID: " + dID + "; booleans:");
			msg.append("\nEnableServerPageExportCache: " + enableExportCache);
			msg.append("\ndocIsSealed: " + docIsSealed);
			DynConverterUtils.TRACE(msg.toString());
		}

		boolean createJob = true;
		if (!enableExportCache)
		{
			createJob = false;
		}

		if (docIsSealed)
		{
			DynConverterUtils.TRACE("docimagegenerator skipping item: " + dDocName + " dID: " + dID + "; document is sealed.");
			createJob = false;
		}

		// Fetch the format from the binder locals
		String format = null;
		if (createJob)
		{
			format = binder.getLocal("AlternateFormat");

			if (format == null || format.length() == 0)
			{
				format = binder.getLocal("dFormat");
			}
		}
		Report.trace("docimagegenerator", "docimagegenerator format: " + format + "; create job: " + createJob, null);

		return createJob;
	}

	/**
	 * Insert the cache export refinery job
	 *
	 * @param binder
	 * @param ws
	 * @throws DataException
	 */
	public static void queueDCPageExport(DataBinder binder, Workspace ws)
	throws DataException
	{
		String convState = "DC-cacheexport";

		// Get the next Refinery Job ID
		BigInteger nextID = IdcCounterUtils.nextBigIntValue(ws, "RefineryJobID");
		binder.putLocal("dConversion", convState);
		binder.putLocal("dConvJobID", "" + nextID);
		Date now = new Date();
		binder.putLocalDate("dConvStartDate", now);
		binder.putLocalDate("dConvActionDate", now);
		binder.putLocal("dConversionState", convState);
		ws.execute("IrefineryJobs", binder);

	}

	/**
	 * Check if the table format version matches this version of the filters.
	 *
	 * @param tableName
	 * @return
	 * @throws DataException
	 */
	protected boolean tableFormatOK(String tableName) throws DataException
	{
		String sql = "SELECT dVersion, dValue FROM Config WHERE dName='" + tableName + "'";
		ResultSet rset = m_workspace.createResultSetSQL(sql);
		if (rset == null || rset.isEmpty())
		{
			System.out.println("Problem with " + tableName + " table in NewConverterFilters.");
			return false;
		}
		rset.first();

		m_dbVersion = ResultSetUtils.getValue(rset, "dVersion");
		String dbValue = ResultSetUtils.getValue(rset, "dValue");

		if (m_dbVersion != null && m_dbVersion.equals(m_version))
		{
			// Dev updates add columns so use a greater or equal check.
			int result = dbValue.compareTo(m_value);
			if (result >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return false;
	}

	/**
	 * Replace the Config table entry for the table with the current version
	 * and value.
	 *
	 * @param tableName
	 * @throws DataException
	 */
	protected void updateConfigTable(String tableName) throws DataException
	{
		boolean isInTran = false;

		try
		{
			// Remove an existing entry before adding the new one
			m_workspace.beginTran();
			isInTran = true;
			if (m_dbVersion != null)
			{
				String deleteSql = "DELETE from Config WHERE dName='" + tableName + "'";
				m_workspace.executeSQL(deleteSql);
			}

			// Always add an entry for the table
			String insertSql = "INSERT INTO Config (dSection, dName, dVersion, dValue) values ('DevUpdate', '" +
				tableName + "', '" + m_version + "', '" + m_value + "')";
			m_workspace.executeSQL(insertSql);

			m_workspace.commitTran();
			isInTran = false;
		}
		finally
		{
			if (isInTran)
			{
				m_workspace.rollbackTran();
			}
		}
	}

	/**
	 * Construct a FieldInfo object with the provided values.
	 *
	 * @param name
	 * @param index
	 * @param type
	 * @param maxLength
	 * @return FieldInfo object
	 */
	public FieldInfo createFieldInfo(String name, int index, int type, int maxLength)
	{
		FieldInfo info = new FieldInfo();
		info.m_name = name;
		info.m_index = index;
		info.m_type = type;
		info.m_maxLen = maxLength;
		if (info.m_maxLen > 0)
		{
			info.m_isFixedLen = true;
		}
		else
		{
			info.m_isFixedLen = false;
		}
		return info;
	}

	/**
	 * Move the timestamp on the provided file forward so it is seen as
	 * changed.
	 *
	 * @param path of the file
	 * @throws ServiceException
	 */
	public void timestampTouch(String path) throws ServiceException
	{
		File f = new File(path);
		long lastmod = f.lastModified();

		// File does not exist
		if (lastmod <= 0)
		{
			return;
		}

		// Move forward at least two seconds
		lastmod += 2001;

		// Set the lastModified time to the new value
		f.setLastModified(lastmod);
		if (Report.m_verbose)
		{
			DynConverterUtils.TRACE("Updated timestamp on: " + f.getAbsolutePath() + "; to: " + lastmod);
		}
	}

	/**
	 * Determine the rules based templates for the document and run the
	 * forced conversions for them.
	 */
	public void doConditionalDocConversion(DataBinder params, IndexerWorkObject indexerData) throws DataException,
		ServiceException
	{
		// Make sure format is known to support conversion
		String format = params.getAllowMissing("dFormat");
		if (!DynConverterUtils.isConversionFormat(format, null))
		{
			return;
		}
		if (format != null)
		{
			params.putLocal("FileFormat", format);
		}

		// Use a fresh environment for the services
		Properties oldEnv = params.getEnvironment();
		Properties newEnv = new Properties(SharedObjects.getSafeEnvironment());
		params.setEnvironment(newEnv);
		try
		{
			// Set internet user to the sysadmin for function security
			// determinations
			params.setEnvironmentValue("HTTP_INTERNETUSER", "sysadmin");

			// Get the service to call
			String serviceStr = "DETERMINE_RULES_BASED_TEMPLATE";
			ServiceData serviceData = ServiceManager.getFullService(serviceStr);
			if (serviceData == null)
			{
				throw new DataException(LocaleUtils.encodeMessage(
					"csNoServiceDefined", null, serviceStr));
			}

			// Check for forced conversion with optional specific conversion rule
			String extraRules = SharedObjects.getEnvironmentValue("ForcedConversionRules");
			Vector rulesList = null;
			if (extraRules != null)
			{
				rulesList = StringUtils.parseArray(extraRules, ',', ',');
			}

			// ALWAYS execute at least once for the default
			int nconv = 1;
			if (rulesList != null)
			{
				nconv += rulesList.size();
			}

			params.putLocal("isForcedConversion", "1");
			// Run for each conversion defined by a rule
			for (int i = 0; i < nconv; i++)
			{
				params.putLocal("conversionTemplate", "");
				params.putLocal("conversionLayout", "");

				if (i > 0)
				{
					String conversionRule = (String) rulesList.elementAt(i - 1);
					params.putLocal("conversionRule", conversionRule);
				}

				// Create the service and run the actions. This calls security
				// and executes the actions, peforming the rule evaluation by
				// setting computedTemplateName and computedLayoutName if
				// matched.
				Service service = ServiceManager.createService(serviceData.m_classID, m_workspace, null,
					params, serviceData);
				service.setSendFlags(true, true);
				service.initDelegatedObjects();
				service.globalSecurityCheck();
				service.doActions();
				String template = params.getLocal("computedTemplateName");
				if (template != null && template.length() != 0)
				{
					String layout = params.getLocal("computedLayoutName");
					String msg = LocaleUtils.encodeMessage("csConvertingDocumentStatus", null, params
						.get("dDocName"));
					if (indexerData != null)
					{
						indexerData.reportProgress(0, msg, BigDecimal.ZERO, BigDecimal.ZERO);
					}
					params.putLocal("conversionTemplate", template);
					params.putLocal("conversionLayout", layout);
					service.executeService("GET_DYNAMIC_CONVERSION_SUB");
				}
			}
		}
		finally
		{
			// Restore the original binder environment
			params.setEnvironment(oldEnv);
		}
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 172472 $";
	}
}
