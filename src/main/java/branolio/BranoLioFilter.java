/*
 * Hooks a rendition storage layer into the content server's filter events: a single dispatcher,
 * doFilter, reads the event name from the "filterParameter" cached object and routes it to a
 * handler. Each handler builds a BranoLioHelper and a BranoLioData for the document,
 * calls findZipRendition to locate the rendition, and usually calls extractManifestFile to load
 * its manifest before acting. The handlers cover moving, deleting and cleaning renditions, merging
 * conversion results, indexing, archive export and import, file store path calculation, downloads
 * and range requests. Shared state passes through cached objects and condition variables on the
 * ExecutionContext, and several handlers hand results back through setReturnValue and their int
 * return code.
 */
package branolio;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.indexer.IndexerInfo;
import zendatra.io.zip.IdcZipFile;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceHttpImplementor;
import zendatra.server.ServiceManager;
import zendatra.server.WebViewableConverterOutput;
import zendatra.server.archive.ArchiveImportStateInformation;
import zendatra.server.jobs.JobState;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.server.jobs.ScheduledJobStorage;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.zip.IdcZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import branolio.storageimplementors.DirectoryStorage;
import branolio.storageimplementors.LegacyZipStorage;

/**
 * Implements FilterImplementor, so the server calls doFilter for every registered event, and the
 * context decides which branch runs.
 */
public class BranoLioFilter implements FilterImplementor {
	/**
	 * Dispatches the filter events handled for renditions, selected by the
	 * "filterParameter" cached object, e.g. service hooks for moving and deleting
	 * renditions, conversion results, indexing, archiving and file store paths.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		// Without a context there is no event name to dispatch on, so nothing runs.
		if (cxt == null) {
			return 0;
		}
		Object param = cxt.getCachedObject("filterParameter");
		if (param != null && (param instanceof String)) {
			if ( ((String) param).equals("extraAfterServicesLoadInit")) {
				// Provisional servers skip the extraction job setup entirely, and the static flag
				// in ZipRenditionUtils keeps whatever value it had.
				boolean isProvisional = SharedObjects.getEnvValueAsBoolean("IsProvisionalServer", false);
				if (isProvisional) {
					//always disabled when in provisional mode
				} else {
					// Extraction jobs stay enabled only when the environment flag is on and the
					// ZRMJobs table exists; in every other case the scheduled job is deleted, and
					// the final value is published for other code through
					// ZipRenditionUtils.m_supportExtractionJobs.
					boolean supportExtractionJobs = SharedObjects.getEnvValueAsBoolean("ZipRenditionSupportExtractionJobs", false);
					if (supportExtractionJobs && ws != null) {
						Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");
						String[] tableList = ws.getTableList();
						// The table lookup is case-insensitive, and it replaces the flag, so a
						// missing table turns support off even when the environment enables it.
						supportExtractionJobs = StringUtils.findStringIndexEx(tableList, "ZRMJobs", true) >= 0;
						if (supportExtractionJobs) {
							scheduleOrDeleteJob(false, ws, cxt);
						}
					}
					//disable the job
					if (supportExtractionJobs == false) {
						scheduleOrDeleteJob(true, ws, cxt);
					}
					Report.trace("renditions", "Support queueing extraction jobs: " + supportExtractionJobs, null);
					ZipRenditionUtils.m_supportExtractionJobs = supportExtractionJobs;
				}
			} else if ( ((String) param).equals("getDocFormats")  ) { //$NON-NLS-1$
				ResultSet docInfo = binder.getResultSet("DOC_INFO"); //$NON-NLS-1$
				if (docInfo == null || docInfo.isEmpty()) {
					Report.trace("renditions", "BranoLioFilter -- Did not find DOC_INFO result set in getDocFormats filter", null);
					return 0;
				}

				//we create our own param binder
				DataBinder paramsBinder = new DataBinder();
				paramsBinder.addResultSet("DOC_INFO", docInfo); //$NON-NLS-1$
				BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);
				BranoLioData zipParams = new BranoLioData(paramsBinder, docInfo);
				// A document without a zip or directory rendition leaves the caller's binder
				// untouched.
				if (zipHelper.findZipRendition(zipParams, false) == false) {
					return 0;
				}

				String renPath = zipHelper.m_renPath;

				String id = null;
				boolean isError = false;

				// dID is required before any manifest is read; without it the event is only traced
				// and the binder is not merged.
				id = binder.getActiveAllowMissing("dID");

				if (id == null) {
					isError = true;
					Report.trace("system", "Parameter dID not present to reference zip file " + renPath, null);
				} else {
					try {
						//we use extract manifest with a DataBinder merge here to avoid rendition metadata collisions
						zipHelper.m_storageModel.extractManifest(false, zipParams);
						// extractManifest can return without an exception and still leave no
						// manifest, so a null manifest is treated the same as an IO failure.
						if (zipHelper.m_extractedManifest == null) {
							isError = true;
						}
					} catch (IOException ioErr) {
						Report.trace("renditions", null, ioErr);
						isError = true;
					}

				}

				//merge the manifest result sets into our binder
				if (isError == false) {
					// The manifest is merged only on success; ZRMStaticPath is cached for later
					// use in the request, and the parse-out-properties include then runs against
					// the merged data.
					binder.merge(zipHelper.m_extractedManifest);
					cxt.setCachedObject("ZRMStaticPath", zipHelper.m_staticRenPathRoot);
					processProperties(binder, cxt);
				}

		} else if ( ((String) param).equals("sendFileResponse")  ) {
			// This branch assumes the context is a Service; the condition variable limits it to
			// rendition downloads.
			Service s = (Service) cxt;
			boolean isRenditionDownload = s.isConditionVarTrue("IsRenditionDownload");
			if (SystemUtils.m_verbose) {
				Report.trace("renditions", "sendFileResponse filter event, IsRenditionDownload=" + isRenditionDownload, null);
			}

			if (!s.isConditionVarTrue("IsRenditionDownload")) {
				return 0;
			}

			ServiceHttpImplementor httpImplementor = (ServiceHttpImplementor) cxt.getCachedObject("HttpImplementor");
			DataStreamWrapper streamWrapper = (DataStreamWrapper) cxt.getCachedObject("DataStreamWrapper");
			// The stream wrapper carries the request binder in m_streamData; that binder, not the
			// filter binder, is used to locate the rendition to stream.
			DataBinder binderParam = (DataBinder) streamWrapper.m_streamData;
			String entryName = binder.getLocal("renditionPath");
			streamWrapper.m_entryName = entryName;
			streamWrapper.m_dataType = binder.getLocal("dFormat");
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binderParam, ws, cxt);
			sendRenditionFileResponse(binderParam, zipHelper, streamWrapper, httpImplementor);
		}
		else if ( ((String) param).equals("docHandlerMoveRenditions")  ) {
			// Another handler, cleanOldAdditionalRendition, sets this flag when the zip rendition
			// is locked, and the move is then skipped for this context.
			String didItKey = "docHandlerMoveRenditions:handledFilter";
			Object didIt = cxt.getCachedObject(didItKey);
			if (didIt == null || !(didIt instanceof Boolean) || !(((Boolean) didIt).booleanValue())) {
				// Element 0 of the cached parameters is the DOC_INFO of the original revision, the
				// source of the move.
				Object[] o = (Object[]) cxt.getCachedObject("docHandlerMoveRenditionsParams");
				DataResultSet orgDocInfo = (DataResultSet) o[0];

				DataBinder orgBinder = new DataBinder(SharedObjects.getSafeEnvironment());
				orgBinder.addResultSet("DOC_INFO", orgDocInfo); //$NON-NLS-1$

				BranoLioHelper orgZipHelper = ZipRenditionUtils.createZipHelper(orgBinder, ws, cxt);
				BranoLioData orgZipParams = new BranoLioData(orgBinder, orgDocInfo);
				if (orgZipHelper.findZipRendition(orgZipParams, false) == false) {
					return 0;
				}

				String renFlag = orgZipHelper.m_storageModel.getRenditionFlag();
				String renPath = orgZipHelper.m_renPath;

				//a directory rendition that is still being processed cannot be moved
				if (renFlag.equalsIgnoreCase("D")) {
					String inProcessFile = renPath + "/" + "inprocess.dat";
					if (FileUtils.checkPathExists(inProcessFile)) {
						throw new ServiceException("!csDirRenditionCannotMoveInProgress");
					}
					else if (orgZipHelper.extractManifestFile(renPath, false, orgZipParams) == false) {
						return 0;
					}
				}

				//we now create the new params in destination binder
				ExecutionContext freshCxt = new ExecutionContextAdaptor();
				DataBinder destBinder = new DataBinder(SharedObjects.getSafeEnvironment());
				Properties propsClone = (Properties) binder.getLocalData().clone();
				destBinder.setLocalData(propsClone);

				BranoLioHelper destZipHelper = ZipRenditionUtils.createZipHelper(destBinder, ws, freshCxt);
				BranoLioData destZipParams = new BranoLioData(destBinder, orgDocInfo);
				if (destZipHelper.findZipRendition(destZipParams, false) == false) {
					return 0;
				}

				//we now know if all the relevant parameters (xStorageRule and path) are the same
				//otherwise we are moving renditions
				String orgxStorageRule = ResultSetUtils.getValue(orgDocInfo, "xStorageRule");
				String destxStorageRule = binder.getActiveAllowMissing("xStorageRule");
				// A storage rule change counts only when both the old and new rules are present;
				// for example "A" against "a" is not a change, but "A" against "B" is.
				boolean didStorageRuleChange = orgxStorageRule != null && destxStorageRule != null && orgxStorageRule.equalsIgnoreCase(destxStorageRule) == false;
				// Paths are compared without case, so a change of case alone does not trigger a
				// move.
				boolean didPathsChange = renPath.equalsIgnoreCase(destZipHelper.m_renPath) == false;
				boolean doMove = didPathsChange || didStorageRuleChange;

				Report.trace("renditions", "doMove: " + doMove + "\n paths changed: " + didPathsChange + "; orginal path: " + renPath + "\n dest path: " + destZipHelper.m_renPath + "\n storage rule changed: " + didStorageRuleChange + "\n original rule: " + orgxStorageRule + "\n dest rule: " + destxStorageRule, null);

				// When nothing moved, the KeepOldAdditionalRenditions condition variable is set so
				// the existing additional renditions are kept.
				if (doMove == false) {
					if (cxt instanceof Service) {
						((Service) cxt).setConditionVar("KeepOldAdditionalRenditions", true);
					}
				} else {

					if (didStorageRuleChange) {
						cxt.setCachedObject("auxRenditionUpdateAcrossStorageRule", Boolean.TRUE);
					}

					// Directory renditions move their own files first; the destination helper and
					// parameters are then cached for the moveAuxRenditions service method, which
					// runs at most once per service.
					if (renFlag.equalsIgnoreCase("D")) {
						((DirectoryStorage) orgZipHelper.m_storageModel).moveRenditions(destZipHelper);
					}

					cxt.setCachedObject("auxRenditionsDestHelper", destZipHelper);
					cxt.setCachedObject("auxRenditionDestParams", destZipParams);
					executeServiceMethod(cxt, binder, "moveAuxRenditions", true, orgDocInfo, false);

					//cleanup the moved directory as well
					String[] contents = FileUtils.getMatchingFileNames(renPath, "*.*");
					if (contents.length == 0) {
						FileUtils.deleteDirectory(new File(renPath), true);
					}
				}
				// Clears the cached helper so that a later event in the same context does not
				// reuse the pre-move helper.
				cxt.setCachedObject("BranoLioHelper", null);


			}
		} else if ( ((String) param).equals("docHandlerDeleteRenditions")  ) {
			return docHandlerDeleteRenditions(ws, binder, cxt);
		} else if ( ((String) param).equals("cleanOldWebViewables")  ) {
			// The flag makes the cleanup run only once per context, even if the event fires again.
			Object eo = cxt.getCachedObject("eventDone:cleanOldWebViewables");
			if (eo != null && (eo instanceof Boolean)) {
				boolean eventDone = ((Boolean) eo).booleanValue();
				if (eventDone) {
					return 0;
				}
			}
			cxt.setCachedObject("eventDone:cleanOldWebViewables", Boolean.TRUE);

			Object o = cxt.getCachedObject("WebViewableOutput");
			if (o != null && (o instanceof WebViewableConverterOutput)) {
				WebViewableConverterOutput webConverter = (WebViewableConverterOutput) o;
				return cleanOldWebviewables(webConverter, ws, binder, cxt);
			}
		} else if ( ((String) param).equals("cleanOldAdditionalRendition")  ) {
			return cleanOldAdditionalRendition(ws,binder,cxt);
		} else if ( ((String) param).equals("processRefineryConversionResults")  ) {
			processRefineryConversionResults(ws, binder, cxt);
		} else if ( ((String) param).equals("prepareDocForBatchFile")  ) {
			// Indexing needs an IndexerInfo in the context, and deletions are skipped because a
			// removed document has no rendition content to index.
			Object indexerInfoO = cxt.getCachedObject("indexerInfo");
			if (indexerInfoO == null || !(indexerInfoO instanceof IndexerInfo)) {
				return 0;
			}
			IndexerInfo ii = (IndexerInfo) indexerInfoO;
			if (ii.m_isDelete == true) {
				return 0;
			}

			//in a filter we must clone the properties out
			DataBinder filterParamsBinder = (DataBinder) cxt.getCachedObject("WebChangeFilterParams");
			if (filterParamsBinder == null) {
				return 0;
			}
			ResultSet rset = filterParamsBinder.getResultSet("DOC_INFO"); //$NON-NLS-1$

			if (rset == null) {
				return 0;
			}
			// Positions the result set on its first row before the helper reads document values
			// from it.
			rset.first();

			DataBinder cloneBinder = new DataBinder(SharedObjects.getSafeEnvironment());
			Properties propsClone = (Properties) binder.getLocalData().clone();
			cloneBinder.setLocalData(propsClone);
			cloneBinder.addResultSet("DOC_INFO", rset);
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(cloneBinder, ws, cxt);
			BranoLioData zipParams = new BranoLioData(cloneBinder, null);
			if (zipHelper.findZipRendition(zipParams, false) == false) {
				return 0;
			}
			if (zipHelper.extractManifestFile(zipHelper.m_renPath, false, zipParams) == false) {
				return 0;
			}

			// Adds the extracted rendition data to the indexer's binder; postIndexList later
			// removes the temporary files this step leaves.
			zipHelper.prepareIndexExtractedRenditionData(binder, true, true, true, true);

		}
		else if ( ((String) param).equals("postIndexList")) {
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);
			zipHelper.cleanupExtractedRenditionIndexFiles(binder);
		} else if ( ((String) param).equals("afterComputeAdditionalRenditions")  ) {
			return archiveExportAfterComputeAdditionalRenditions(ws,binder,cxt);
		} else if ( ((String) param).equals("processArchiverBatch")  ) {
			return processImportArchiveBatch(ws, cxt);
		} else if ( ((String) param).equals("handleAdditionalRendition-D")  ){
			return archiveHandleAdditionalRenditionD(ws, cxt);
		} else if (((String) param).equals("postPathCalculationFilter")) {
			return postPathCalculation(cxt);
		} else if (((String) param).equals("jdbcStoreBuildQueryParams-D")) {
			return jdbcStoreBuildQueryParamsRenditionD(ws, cxt);
		} else if (((String) param).equals("postCreateFileReference")) {
			return postCreateFileReference(ws, cxt);
		} else if (((String) param).equals("getRenditionSizeForRangeRequest")) {
			getRenditionSizeForRangeRequest(ws, binder, cxt);
		}
		}
		return 0;

	}

	//on a resubmit, removes the renditions of the current revision that were not added by the server
	protected int cleanOldWebviewables(WebViewableConverterOutput webConverter, Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException {
		if (webConverter.m_isResubmit == false) {
			return 0;
		}

		String oldState = binder.get("dReleaseState");
		String newState = oldState;
		if ("YUI".indexOf(oldState) >= 0) {
			newState = "U";
		} else if ("ED".indexOf(oldState) >= 0) {
			//E and D states are left unchanged
		} else {
			newState = "N";
		}

		binder.putLocal("dReleaseState", newState);
		DataResultSet drset = (DataResultSet) binder.getResultSet("DOC_INFO");

		// Any renditions whose extRenditionParams are empty or lack serverAdded=true are collected
		// into a comma-separated delete list, for example "thumb,preview".
		BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);
		if (zipHelper == null) {
			return 0;
		}

		BranoLioData zipParams = new BranoLioData(binder, drset);
		if (zipHelper.findZipRendition(zipParams, false) == false) {
			return 0;
		}

		String renPath = zipHelper.m_renPath;
		if (zipHelper.extractManifestFile(renPath, false, zipParams) == false) {
			return 0;
		}

		// A locked rendition is left alone, so nothing is deleted and the manifest is not
		// rewritten.
		if (zipHelper.isRenditionLocked() == true) {
			return 0;
		}

		Report.trace("renditions", "processing resubmit with type: " + zipHelper.m_storageModel.getRenditionFlag(), null);

		int auxType = 0; //0 means only for the current revision
		// Loads only the entries of the current revision into the helper's data before the list is
		// built.
		zipHelper.extractResultSetByType(zipHelper.m_renPath, auxType, true, zipHelper.m_branoLioData);

		DataResultSet[] renListParam = new DataResultSet[1];
		// getResultSetWithInfoMap fills element 0 of the array with the rendition list that the
		// loop below walks.
		zipHelper.getResultSetWithInfoMap(0, renListParam, true);
	    DataResultSet renList = renListParam[0];

	    String renditionDeleteList = null;

	    renList.first();
		while (renList.isRowPresent() == true) {
			Map<String, String> row = renList.getCurrentRowMap();
			boolean delete = false;

			String extRenditionName = row.get("extRenditionName");
			String extRenditionParams = row.get("extRenditionParams");

			if (extRenditionParams == null || extRenditionParams.length() == 0) {
				delete = true;
			} else {
				Properties rendProps = new Properties();
				// Parameters are comma-separated key=value pairs with backslash escapes;
				// "serverAdded=true,filesize=10" keeps its entry, and a missing serverAdded counts
				// as false.
				StringUtils.parsePropertiesEx(rendProps, extRenditionParams, ',', '\\', '=');

				boolean isServerAdded = StringUtils.convertToBool(rendProps.getProperty("serverAdded"), false);
				delete = (isServerAdded == false);
			}

			if (delete == true) {
				if (renditionDeleteList == null) {
					renditionDeleteList = extRenditionName;
				} else {
					renditionDeleteList = renditionDeleteList + "," + extRenditionName;
				}
			}
			renList.next();
		}

		// The aux rendition tables are dropped from the manifest in memory, and deleteRendition
		// runs with ExtractManifest set to "0" so it uses this trimmed manifest instead of
		// reloading it.
		executeServiceMethod(cxt, binder, "deleteAuxRenditions", true, drset, false);

		//remove the aux renditions from the manifest
		zipHelper.m_extractedManifest.removeResultSet("MediaRenditions");
		zipHelper.m_extractedManifest.removeResultSet("KeyFrames");
		zipHelper.m_extractedManifest.removeResultSet("ClosedCaptions");

		Map args = new HashMap();
		args.put("ExtractManifest", "0");
		zipHelper.m_storageModel.deleteRendition(renditionDeleteList,0,args);

		return 0;
	}


	/**
	 * Only runs for a Service context. The keepServerAddedRenditions flag comes from the binder,
	 * or else from the oldLocalData cached before the change; either source turning it on skips
	 * the zip-specific branch.
	 */
	protected int docHandlerDeleteRenditions(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {

		if (cxt instanceof Service == false) {
			return 0;
		}

		Service svc = (Service) cxt;
		DataResultSet revisions = (DataResultSet) binder.getResultSet("REVISIONS");
		DataResultSet curRevSet = new DataResultSet();

		// curRevSet holds only the current row of REVISIONS, so deleteAuxRenditions acts on one
		// revision.
		if (revisions != null) {
			Vector row = revisions.getCurrentRowValues();
			curRevSet.copyFieldInfo(revisions);
			curRevSet.addRow(row);
		}

		boolean keepServerAddedRenditions = DataBinderUtils.getBoolean(binder, "keepServerAddedRenditions", false);
		if (keepServerAddedRenditions == false) {
			Object o = svc.getCachedObject("oldLocalData");
			if (o != null && (o instanceof Properties)) {
				String keepServerAddedRenditionsStr = ((Properties) o).getProperty("keepServerAddedRenditions");
				keepServerAddedRenditions = StringUtils.convertToBool(keepServerAddedRenditionsStr, false);
			}
		}

		if (keepServerAddedRenditions == false) {
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);
			if (zipHelper == null) {
				return 0;
			}

			BranoLioData zipParams = new BranoLioData(binder, null);
			if (zipHelper.findZipRendition(zipParams, false) == false) {
				return 0;
			}

			String renPath = zipHelper.m_renPath;
			if (zipHelper.extractManifestFile(renPath, false, zipParams) == false) {
				return 0;
			}


			// For a zip rendition the zip file itself is queued for deletion in the caller's map
			// under a key such as "1r_42" (rendition count 1, docID 42). The method returns
			// without running deleteAuxRenditions.
			if (zipHelper.m_storageModel.getRenditionFlag().equalsIgnoreCase("Z")) {
				//if the Z rendition still exists, we send the file to clean
				Object[] o = (Object[]) svc.getCachedObject("docHandlerDeleteRenditionsParams");
				String docID = (String) o[2];
				Map filesToDelete = (Map) o[3];

				binder.putLocal("RenditionId", "rendition:Z");
				IdcFileDescriptor source = svc.m_fileStore.createDescriptor(binder, null, svc);
				if (source != null) {
					filesToDelete.put(zipHelper.m_selectedRenCount + "r_" + docID, source);
				}
				return 0;
			}
		}

		binder.putLocal("keepServerAddedRenditions", keepServerAddedRenditions + "");
		// deleteAuxRenditions runs with a protected local data layer, so keepServerAddedRenditions
		// and DeleteAllRenditions are visible to it but are dropped again afterwards;
		// allowRecursive lets it run more than once.
		binder.putLocal("DeleteAllRenditions", "1");
		executeServiceMethod(cxt, binder, "deleteAuxRenditions", true, curRevSet, true);
		return 0;
	}

	/**
	 * The parameters come from the cached "cleanOldAdditionalRendition:params" array: index 1 is a
	 * key, index 2 the rendition flag, and index 4 is set to false for D and Z flags.
	 */
	protected int cleanOldAdditionalRendition(Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException, DataException {
		Object[] params = (Object[]) cxt.getCachedObject("cleanOldAdditionalRendition:params");
		String renFlag = (String) params[2];

		if (renFlag.equalsIgnoreCase("D") || renFlag.equalsIgnoreCase("Z") ) {
			//keep Going
		} else {
			//not a D or Z rendition; just clear the rendition column in the database
			String key = (String) params[1];
			// The query is chosen from the last character of the key; for example a key ending in
			// "2" runs UrenditionsClearRendition2.
			String id = key.substring(key.length()-1);
			String query = "UrenditionsClearRendition" + id;
			ws.execute(query, binder);

			return 0;
		}

		if (renFlag.equalsIgnoreCase("Z")) {
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);

			// A locked zip rendition sets the handled flag that the move-renditions branch of
			// doFilter checks, so it will not move the rendition.
			if ( zipHelper.isRenditionLocked() == true) {
				cxt.setCachedObject("docHandlerMoveRenditions:handledFilter", Boolean.TRUE);
				return 0;
			}
		}
		params[4] = Boolean.FALSE;
		// D and Z renditions end with -1, unlike the 0 of the other paths, after index 4 of the
		// parameters has been set to false.
		return -1;
	}

	protected int processRefineryConversionResults(Workspace ws, DataBinder sanitizedBinder, ExecutionContext cxt) {
		//fail case
		String conversionState = sanitizedBinder.getLocal("dConversionState");
		String dConvJobID = sanitizedBinder.getLocal("dConvJobID");

		// A failed conversion is left as it is, and the current rendition is kept.
		if (conversionState.equalsIgnoreCase("Failed") == true) {
			//do nothing else
			Report.trace("renditions", "The conversion failed. The rendition will not be touched", null);
			return 0;
		}

		// Element 1 of the cached parameters is the job binder; it is edited in place if the merge
		// fails.
		Object[] parameter = (Object[]) cxt.getCachedObject("processRefineryConversionResults:parameters");
		DataBinder jobBinder = (DataBinder) parameter[1];
		try {
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(sanitizedBinder, ws, cxt);
			BranoLioData zipParams = new BranoLioData(sanitizedBinder, null);
			boolean hasRendition = zipHelper.findZipRendition(zipParams, false);
			// When no rendition exists yet, the merge goes ahead only if the job returned
			// BRANOLIO or XML steps. XML is left at the top level when
			// KeepXMLRenditionTopLevel is set.
			if (hasRendition == false) {

				String rendSteps = jobBinder.getLocal("AdditionalRenditions");
				if (rendSteps == null) {
					return 0;
				}
				boolean retdXml = rendSteps.contains("XML");

				boolean keepXMLRenditionTopLevel = SharedObjects.getEnvValueAsBoolean("KeepXMLRenditionTopLevel", false);
				if (retdXml == true && keepXMLRenditionTopLevel == true) {
					//with KeepXMLRenditionTopLevel set, the XML rendition is not moved into the D rendition
					Report.trace("renditions", "IBR job return XML rendition, KeepXMLRenditionTopLevel=true, not moving to D rendition.", null);
					return 0;
				}

				if (rendSteps.contains("BRANOLIO") == false && retdXml == false) {
					//nothing special to process
					return 0;
				}
			}

			if (hasRendition == false) {
				// Calling findZipRendition again with true is used here to set the helper up for a
				// document that has no rendition yet, before its manifest is read.
				zipHelper.findZipRendition(zipParams, true);
			}

			// A locked rendition stops the merge, but only if its manifest loaded; otherwise the
			// merge goes ahead.
			if (zipHelper.extractManifestFile(zipHelper.m_renPath, false, zipParams) == true && zipHelper.isRenditionLocked() == true) {
				Report.trace("renditions", "current rendition is locked for job: " + dConvJobID + "; no further action taken", null);
				return 0;
			}

			Report.trace("renditions", "doing rendition merge for dID: " + sanitizedBinder.getAllowMissing("dID") + "; Conversion Job: " + dConvJobID + "; has current rendition: " + zipHelper.m_storageModel.getRenditionFlag(), null);

			// A legacy zip rendition is first converted to directory storage, built from the
			// binder's local data, before conversion output is merged into it.
			if (zipHelper.m_storageModel instanceof LegacyZipStorage) {
				DataResultSet docInfo = ResultSetUtils.createResultSetFromProperties(sanitizedBinder.getLocalData());
				BranoLioHelper.convertStorageToDirectoryRendition(null, docInfo, ws, cxt);
			}

			cxt.setCachedObject("zipRendFileName", zipHelper.m_renFileName);
			zipHelper.m_storageModel.mergeConversionResultWithCurrentRendition(cxt);
		} catch (Exception e) {
			Report.trace("renditions", "failed to process IBR job", e);
			jobBinder.putLocal("AdditionalRenditions", ""); //$NON-NLS-1$
			jobBinder.putLocal("dRendition1", ""); //$NON-NLS-1$
			jobBinder.putLocal("dRendition2", ""); //$NON-NLS-1$
			jobBinder.putLocal("dConversionState", "Failed"); //$NON-NLS-1$
			jobBinder.putLocal("dConvMessage", "!csDirRenditionCannotProcessIBRJob");
		}
		return 0;
	}

	/**
	 * Returns 1 with a new FileStorePath only for a D rendition whose extRenditionPath or pathTail
	 * is not blank; otherwise it returns 0 and the path is unchanged.
	 */
	protected int postPathCalculation(ExecutionContext cxt) throws DataException {
		Parameters data = (Parameters) cxt.getCachedObject("FileParameters"); //$NON-NLS-1$
		String renditionId = data.getSystem("RenditionId"); //$NON-NLS-1$
		if (renditionId != null && renditionId.startsWith("rendition")) { //$NON-NLS-1$
			String renditionFlag = null;
			// Skips "rendition" and the separator after it: "rendition:D" gives "D".
			renditionFlag = renditionId.substring("rendition".length()+1); //$NON-NLS-1$

			if (renditionFlag.equals("D")) { //$NON-NLS-1$
				String path = (String) cxt.getCachedObject("FileStorePath"); //$NON-NLS-1$
				if (data != null && path != null) {
					String fileName = data.getSystem("extRenditionPath"); //$NON-NLS-1$
					String pathTail = data.getSystem("pathTail"); //$NON-NLS-1$
					boolean changedPath = false;
					// An explicit extRenditionPath wins. For example FileStorePath "/vault/doc"
					// plus "thumb.jpg" becomes "/vault/doc/thumb.jpg".
					if (fileName !=null &&  fileName.trim().length() >0 ) {
						changedPath = true;
						path += "/" + fileName; //$NON-NLS-1$
					} else if (pathTail !=null && pathTail.trim().length() >0 ) {
						changedPath = true;
						path += "/" + pathTail; //$NON-NLS-1$
						// With pathTail instead, only its last name element is stored back as
						// extRenditionPath, and only when the parameters are a MapParameters whose
						// map can be written.
						String extRenditionPath = FileUtils.getName(pathTail);
						if (data instanceof MapParameters) {
							((MapParameters) data).m_map.put("extRenditionPath", extRenditionPath);
						} else {
							Report.debug(null, "Unable to set 'extRenditionPath'; path calculation is wrong: " + path, new StackTrace()); //$NON-NLS-1$
						}
					}
					if (changedPath) {
						if (Report.m_verbose) {
							Report.trace("renditions", "postPathCalculationFilter path calculated: " + path, null);	//$NON-NLS-1$ //$NON-NLS-2$
						}
						cxt.setCachedObject("FileStorePath", path); //$NON-NLS-1$
						return 1;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Returns 1 with a return value such as "D:thumbnail" once a rendition name is known;
	 * otherwise it returns 0 and no value is set.
	 */
	protected int jdbcStoreBuildQueryParamsRenditionD( Workspace ws, ExecutionContext cxt ) throws ServiceException, DataException {
		IdcFileDescriptor descriptor = (IdcFileDescriptor) cxt.getCachedObject("FileDescriptor"); //$NON-NLS-1$
		MapParameters param = (MapParameters) descriptor.get("originalData"); //$NON-NLS-1$
		if (param != null) {
			try {

				//look up the extRenditionName in the manifest when only the extRenditionPath is known
				String extRenditionName = param.getSystem("extRenditionName");
				String extRenditionPath = param.getSystem("extRenditionPath");
				// Only an empty name with a known path triggers the manifest lookup; a name that
				// is already filled in is used as it is.
				if (extRenditionName != null && (extRenditionName.isEmpty()) && (!extRenditionPath.isEmpty())) {
					DataBinder zBndr = new DataBinder();
				    //the document values are held in the m_defaultValues of the parameters,
				    //so they are copied into a new DataBinder one by one
				    MapParameters docInfo = (MapParameters)param.m_defaultValues;
				    Iterator it = docInfo.m_map.entrySet().iterator();
				    while (it.hasNext()) {
				        Map.Entry pairs = (Map.Entry)it.next();
				        String key = (String)pairs.getKey();
				        String val = (String)pairs.getValue();
				        zBndr.putLocal(key, val);
				    }

		    	    BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(zBndr, ws, cxt);
		    	    BranoLioData zipParams = new BranoLioData(zBndr, null);

		    	    // The manifest is loaded with the first flag true here, unlike the other
		    	    // callers, which pass false.
		    	    if ((zipHelper.findZipRendition(zipParams, false) == true) && (zipHelper.extractManifestFile(zipHelper.m_renPath, true, zipParams) == true)) {
					    DataBinder manifestBinder = zipHelper.m_extractedManifest;
					    //we are looking into manifest and SystemRenditions for the D rendition.

					    String [] resultSets = {"manifest", "SystemRenditions"};

					    // Searches manifest first, then SystemRenditions, and stops at the first
					    // row whose path matches; both tables must have the two columns, or
					    // getIndexMustExist throws.
					    for (int i=0; i<resultSets.length; i++) {
					    	DataResultSet set = (DataResultSet)manifestBinder.getResultSet(resultSets[i]);
					    	int extRenditionPathIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionPath");
					    	int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(set, "extRenditionName");
						    Vector<String> row = set.findRow(extRenditionPathIndx, extRenditionPath);
						    if (row != null) {
						    	extRenditionName = row.elementAt(extRenditionNameIndx);
						    	break;
						    }
					    }
		    	    }
				}

				if (extRenditionName != null && extRenditionName.trim().length() > 0) {
					String renditionId = "D:" + extRenditionName;
					cxt.setReturnValue(renditionId);
					return 1;
				}
			} catch (DataException e) {
				Report.trace("filestore", "Unable to get extRenditionName for this Directory rendition", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return 0;
	}

	/**
	 * Only Z and D renditions whose xDamConversionType contains "video" are packed, by running
	 * AUXRENDITIONS_PACK as sysadmin on a copy of the batch data merged with the filter binder.
	 */
	protected int archiveExportAfterComputeAdditionalRenditions(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		Object[] cxtparams = (Object[]) cxt.getCachedObject("afterComputeAdditionalRenditions:parameters");
		DataBinder batchBinder = (DataBinder) cxtparams[1];
		String renflag = (String) cxtparams[4];

		if (renflag.equals("Z") || renflag.equals("D") ) {

			DataBinder workBndr = new DataBinder(SharedObjects.getSafeEnvironment());
			Properties propsClone = (Properties) batchBinder.getLocalData().clone();
			workBndr.setLocalData(propsClone);

			// The helper is created without a context, and the filter context is then assigned to
			// m_cxt directly.
			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(workBndr, ws, null);
			zipHelper.m_cxt = cxt;
			BranoLioData zipParams = new BranoLioData(workBndr, null);
			if (zipHelper.findZipRendition(zipParams, false) == false) {
				return 0;
			}
			if (zipHelper.extractManifestFile(zipHelper.m_renPath, false, zipParams) == false) {
				return 0;
			}

			String damConvType = workBndr.getActiveAllowMissing("xDamConversionType");

			if (null != damConvType && damConvType.contains("video")){
				workBndr.merge(binder);
				//exec AUXRENDITIONS_PACK
				Service service = ServiceManager.getInitializedService("AUXRENDITIONS_PACK", workBndr, ws);
			    service.fillUserData("sysadmin");
			    // The packing service receives the filter's parameter array through its own cache,
			    // not through the binder.
			    service.setCachedObject("auxPackagingParameters", cxtparams);
			    service.executeServiceSimple("AUXRENDITIONS_PACK");
			}
		}
		return 0;
	}

	/**
	 * Mirrors the export path: video items in an import batch are unpacked by
	 * AUXRENDITIONS_UNPACK, which gets the parameters and the import state from the context.
	 */
	protected int processImportArchiveBatch(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException {
		Object[] cxtparams = (Object[]) cxt.getCachedObject("processArchiverBatch:parameters");
		DataBinder batchBinder = (DataBinder) cxtparams[0];

		String damConvType = batchBinder.getAllowMissing("xDamConversionType");
		if (null != damConvType && damConvType.contains("video")){
			//exec AUXRENDITIONS_UNPACK
			DataBinder workBndr = new DataBinder(SharedObjects.getSafeEnvironment());
			Properties propsClone = (Properties) batchBinder.getLocalData().clone();
			workBndr.setLocalData(propsClone);

			BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(workBndr, ws, null);
			zipHelper.m_cxt = cxt;
			BranoLioData zipParams = new BranoLioData(workBndr, null);
			if (zipHelper.findZipRendition(zipParams, false) == false) {
				return 0;
			}

			ArchiveImportStateInformation importState = (ArchiveImportStateInformation) cxt.getCachedObject("importStateInfo");
			Service service = ServiceManager.getInitializedService("AUXRENDITIONS_UNPACK", workBndr, ws);
		    service.fillUserData("sysadmin");
		    service.setCachedObject("auxPackagingParameters", cxtparams);
		    service.setCachedObject("importStateInfo", importState);
		    service.executeServiceSimple("AUXRENDITIONS_UNPACK");
		}
		return 0;
	}

	/**
	 * Rebuilds a directory rendition as a single zip for archive export. It sets the zip's
	 * relative path as the return value, writes the files and a manifest.hda into it, marks the
	 * batch row "Z" and returns 1; it returns -1 if the rendition or manifest is missing.
	 */
	protected int archiveHandleAdditionalRenditionD(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException {
		Object[] cxtparams = (Object[]) cxt.getCachedObject("handleAdditionalRendition-D:parameters");
		DataResultSet batchSet = (DataResultSet) cxtparams[0];
		DataBinder batchBinder = (DataBinder) cxtparams[1];
		String archiveExportDir = (String) cxtparams[2];
		String rendPath = (String) cxtparams[3];
		int curIndex = (Integer) cxtparams[5];

		String zipDestDir = FileUtils.getDirectory(archiveExportDir+rendPath);
		String filename = FileUtils.getName(rendPath);
		int dotindx = filename.lastIndexOf('.');
		int atindx = filename.lastIndexOf('@');
		String zipprefix = filename.substring(0, atindx);
		String zipSuffix = filename.substring(atindx+2, dotindx);

		String zipName = zipprefix + "@" + "Z".toLowerCase() + zipSuffix + ".zip";
		String destZip = zipDestDir+ "/" + zipName;

		String rendSubPath = FileUtils.getDirectory(rendPath);
		String zipRendPath = rendSubPath + "/" + zipName;
		// The return value is set before any check, so it is set even when the method later
		// returns -1.
		cxt.setReturnValue(zipRendPath);

		BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(batchBinder, ws, null);
		zipHelper.m_cxt = cxt;
		BranoLioData zipParams = new BranoLioData(batchBinder, null);
		if (zipHelper.findZipRendition(zipParams, false) == false) {
			Report.trace("renditions", "cannot Archive item; rendition not found", null);
			return -1;
		}
		int auxType = 0; // 0 means only for the current revision
		zipHelper.extractManifestFile(zipHelper.m_renPath, false, zipParams);
		if (zipHelper.m_extractedManifest == null)
		{
			Report.trace("renditions", "cannot Archive item; manifest not loaded", null);
			return -1;
		}

		//binder for the manifest written into the archived zip
		DataBinder archivedBinder = new DataBinder();

		// The fields come back as an array: the code reads the rendition name from element 0 and
		// the path from element 1.
		FieldInfo[] infoFi = zipHelper.getResultSetWithInfoMap(0, null, true);
		// Rendition files are copied through the file store into this temp directory before they
		// are zipped; the finally block deletes it on every exit.
		String tmpDir = archiveExportDir + "temp-" + zipName + "/";
		FileUtils.checkOrCreateDirectory(tmpDir, 3);

		DataBinder fspBindr = zipHelper.createFSPBinder(zipParams);

		IdcZipFile zip = null;
		boolean zipDone = false;
		try {
			zip = IdcZipFunctions.newIdcZipFile(destZip);

			DataBinder curManifestBndr = zipHelper.m_extractedManifest;
			Enumeration en = curManifestBndr.getResultSetList();
			while (en.hasMoreElements())
			{
				String curSetName = (String) en.nextElement();
				DataResultSet curSet = (DataResultSet) zipHelper.m_extractedManifest.getResultSet(curSetName);

				// Each manifest entry that has a path is copied out of the file store and added to
				// the zip under that path.
				if (curSetName.equals("manifest")) { //copy the rendition files into the zip
					curSet.first();
					while(curSet.isRowPresent())
					{
						List<String> row = curSet.getCurrentRowAsList();
						String extRenditionPath = row.get(infoFi[1].m_index);
						if (extRenditionPath.length() > 0)
						{
							String extRenditionName = row.get(infoFi[0].m_index);
							File renditionFile = new File(tmpDir+extRenditionPath);
							fspBindr.putLocal("extRenditionPath", extRenditionPath);
							fspBindr.putLocal("extRenditionName", extRenditionName);
							IdcFileDescriptor rendDesc = zipHelper.m_fsObj.createDescriptor(fspBindr, null, cxt);
							zipHelper.m_fsObj.copyToLocalFile(rendDesc, renditionFile, null);
							IdcZipFunctions.addEntryFromFile(zip, extRenditionPath, renditionFile.getCanonicalPath(), null);
						}
						curSet.next();
					}
					archivedBinder.addResultSet(curSetName, curSet);
				}
				else if (curSetName.equals("SystemRenditions"))
				{ //copy the system rendition files into the zip
					DataResultSet zipSystemRend = new DataResultSet();
					zipSystemRend.copyFieldInfo(curSet);

					curSet.first();
					while (curSet.isRowPresent())
					{
						// SystemRenditions is read by fixed column positions (2 for path, 5 for
						// type) rather than by name. Cache-data rows are dropped from both the zip
						// and the archived manifest.
						int pathIndx = 2;
						int typeIndx = 5;
						List<String> row = curSet.getCurrentRowAsList();
						String extRenditionType = row.get(typeIndx);
						if (extRenditionType.equalsIgnoreCase("cacheData") == false) //bypass the cache info
						{
							String extRenditionPath = row.get(pathIndx);
							File renditionFile = new File(tmpDir+extRenditionPath);
							zipSystemRend.addRowWithList(row);

							String path = FileUtils.directorySlashes(zipHelper.m_renPath) + extRenditionPath;
							// System rendition files are zipped straight from the rendition
							// directory, without the temp copy used for manifest entries.
							IdcZipFunctions.addEntryFromFile(zip, extRenditionPath, path, null);
						}
						curSet.next();
					}
					archivedBinder.addResultSet("SystemRenditions", zipSystemRend);
				}
				else {
					archivedBinder.addResultSet(curSetName, curSet);
				}
			}

			// The manifest is written only after all entries have been added, and the batch row
			// changes to "Z" only after the zip finishes without an exception.
			IdcZipFunctions.addEntryFromDataBinder(zip, "manifest.hda", archivedBinder, null);
			zip.finish(-1);
			zipDone = true;

			batchSet.setCurrentValue(curIndex, "Z");
		}
		catch (Exception exp)
		{
			// Any failure is logged and rethrown as a ServiceException, so the export stops for
			// this item.
			Report.debug(null, null, exp);
			throw new ServiceException(exp);
		}
		finally
		{ //clean up temp dir.
			if (zip != null && !zipDone) {
				try {
					zip.finish(-1);
				} catch (Exception ignore) {
				}
				new File(destZip).delete();
			}
			FileUtils.deleteDirectory(new File(tmpDir), true);
		}

		return 1;
	}

	/**
	 * For a D rendition reference, the document's storage is converted to a directory rendition
	 * using the cached DOC_INFO; other renditions pass through unchanged.
	 */
	protected int postCreateFileReference(Workspace ws, ExecutionContext cxt)
			throws ServiceException, DataException {
		IdcFileDescriptor descriptor = (IdcFileDescriptor)cxt.getCachedObject("ComputedDescriptorRef");
		String renditionId = (String)descriptor.get("RenditionId");
		if ((renditionId != null) && (renditionId.startsWith("rendition")))
		{
			String renditionFlag = renditionId.substring("rendition".length() + 1);

			if (renditionFlag.equals("D"))
			{
				DataResultSet docInfo = (DataResultSet)cxt.getCachedObject("DOC_INFO");


				BranoLioHelper.convertStorageToDirectoryRendition(null, docInfo, ws, cxt);
			}
		}
		return (0);
	}


	/**
	 * Core renditions return 0 without a lookup. For aux renditions the filesize from the first
	 * manifest row whose name matches without case becomes the return value; a missing size
	 * returns -1.
	 */
	public int getRenditionSizeForRangeRequest(Workspace ws, DataBinder binder,
			ExecutionContext cxt) throws ServiceException, DataException {
			String rendition = binder.getAllowMissing("Rendition");
			String auxRendType = binder.getAllowMissing("AuxRenditionType");
			boolean isCoreRendition = BranoLioHelper.isCoreRendition(rendition, false);
			if (!isCoreRendition)
			{
				String renditionSize = null;
				ResultSet drset = binder.getResultSet("FILE_DOC_INFO");
				BranoLioData zipParams = new BranoLioData(binder, drset);
				BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(binder, ws, cxt);
				if (zipHelper.findZipRendition(zipParams, false) == true)
				{
					int auxType = 0; //0 means only for the current revision
					zipHelper.extractResultSetByType(zipHelper.m_renPath,auxType, false, zipParams);

					if (zipHelper.m_extractedManifest != null)
				    {
						DataResultSet renList = (DataResultSet) zipHelper.m_extractedManifest.getResultSet("manifest");

					    renList.first();
						while (renList.isRowPresent() == true)
						{
							String renName = renList.getStringValueByName("extRenditionName");
							if (renName.equalsIgnoreCase(rendition))
							{
								String extRenditionParams = renList.getStringValueByName("extRenditionParams");
								if (extRenditionParams != null) {
									Properties rendProps = new Properties();
									// Example: params "filesize=2048,serverAdded=true" give a size
									// of "2048", which is passed on as a string.
									StringUtils.parsePropertiesEx(rendProps, extRenditionParams, ',', '\\', '=');
									renditionSize = rendProps.getProperty("filesize");
								}
								break;
							}

							renList.next();
						}

				    }

				}
				Report.trace("renditions","range request for rendition: " + rendition + "; type: " + auxRendType + "; size for: "+ renditionSize,null);
				if (renditionSize==null || renditionSize.isEmpty()) {
					return -1; //rendition size not found
				}
				cxt.setReturnValue(renditionSize);

			}
			return 0;
	}



	/**
	 * Delegates streaming to the storage model. On an IO error the download name is prefixed with
	 * the entry, as in "(a.pdf) doc.zip", and the error is rethrown as a ServiceException with
	 * that name.
	 */
	public void sendRenditionFileResponse(DataBinder binder, BranoLioHelper zipHelper, DataStreamWrapper streamWrapper, ServiceHttpImplementor httpImplementor) throws DataException, ServiceException {
		String renditionID = binder.get("RenditionId");
		int indx = renditionID.lastIndexOf(":");
		renditionID = renditionID.substring(indx + 1);

		try {
			zipHelper.m_storageModel.sendRenditionFileResponse(binder, streamWrapper);
		} catch (IOException e) {
			String downloadName = streamWrapper.m_clientFileName;
			if ((streamWrapper.m_entryName != null) && (streamWrapper.m_entryName.length() > 0)) {
				downloadName = "(" + streamWrapper.m_entryName + ") " + downloadName;
			}
			String msg = LocaleUtils.encodeMessage("csErrorAccessingForDownload", null, downloadName);

			Report.trace("system", null, e);

			throw new ServiceException(msg, e);
		}
	}

	/**
	 * Evaluates the ziprendition_parse_out_properties resource include through the context's page
	 * merger; an IO error becomes a ServiceException.
	 */
	public void processProperties(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		PageMerger merger = ScriptExtensionUtils.getPageMerger(cxt);
		try {
			ZipRenditionUtils.evaluateResourceInclude(merger, "ziprendition_parse_out_properties", "!csZipRenditionParsePropertiesInclude");
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	//runs the service method once per service unless allowRecursive is set,
	//optionally protecting the local data of the binder
	public static void executeServiceMethod(ExecutionContext cxt, DataBinder binder,
			String function, boolean protectBinder, DataResultSet drset, boolean allowRecursive) throws DataException, ServiceException {
		// The context must be a Service. The "function:isAlreadyDone" condition variable stops
		// repeat runs unless allowRecursive is set, and it is set before doCode so a nested call
		// returns at once.
		Service service = (Service) cxt;
		String isAlreadyDoneStr = function + ":isAlreadyDone";
		if (service.isConditionVarTrue(isAlreadyDoneStr) == true) {
			return;
		}

		Report.trace("renditions", "Executing handler function " + function, null);

		if (allowRecursive == false) {
			service.setConditionVar(isAlreadyDoneStr, true);
		}

		// The result set is exposed to the service method under EXECUTE_SERVICE_DOC_INFO.
		if(drset != null) {
			DataResultSet copySet = drset.shallowClone();
			binder.addResultSet("EXECUTE_SERVICE_DOC_INFO", copySet); //$NON-NLS-1$
		}

		Properties oldProps = null;
		try {
			if (protectBinder == true && binder != null) {
				oldProps = binder.getLocalData();
				// A Properties built with the old data as defaults lets the method read every
				// existing value while its writes go into a new layer, which the finally block
				// discards.
				binder.setLocalData(new Properties(oldProps));
			}

			service.doCode(function);
		} finally {
			//reinstate the old local data
			if (oldProps != null) {
				binder.setLocalData(oldProps);
			}
		}
	}

	/**
	 * Builds the job definition from the key and value rows of the
	 * ZipRenditionStaticAccessScheduledJobDefinition table, then either deletes that job or adds
	 * it if it is absent.
	 */
	protected void scheduleOrDeleteJob(boolean isDeleteJob, Workspace ws, ExecutionContext cxt) throws ServiceException, DataException {
		DataBinder sjbinder = new DataBinder(SharedObjects.getSecureEnvironment());
		DataResultSet sjDef = SharedObjects.getTable("ZipRenditionStaticAccessScheduledJobDefinition");
		sjDef.first();
		while (sjDef.isRowPresent() == true) {
			String key = sjDef.getStringValueByName("sjKey");
			String value = sjDef.getStringValueByName("sjValue");

			sjbinder.putLocal(key, value);
			sjDef.next();
		}

		ScheduledJobStorage jobStorage = ScheduledJobManager.getStorage(ws);
		if (isDeleteJob) {

			JobState jState = new JobState();
			jState.m_data = sjbinder;
			jobStorage.deleteJob(jState, true, ws, cxt);
		} else {
			jobStorage.checkOrAddTask(sjbinder, ws, cxt,  0);
		}
	}

	/**
	 * Clears dRendition1, or dRendition2 when the selected rendition count is above 1, both in
	 * local data and in the current DOC_INFO row, then runs the matching clear query.
	 */
	protected void clearCachedRendition(BranoLioHelper zipHelper, DataBinder binder, Workspace ws) throws DataException {
		//what rendition we will clear?
		String query = "UrenditionsClearRendition1";
		String rend = "dRendition1";
		if (zipHelper.m_selectedRenCount > 1) {
			rend = "dRendition2";
			query = "UrenditionsClearRendition2";
		}

		binder.putLocal(rend, "");
		DataResultSet drset = (DataResultSet) binder.getResultSet("DOC_INFO");
		if (drset != null) {
			FieldInfo fieldInfo = new FieldInfo();
			boolean hasFld = drset.getFieldInfo(rend, fieldInfo);
			if (hasFld) {
				drset.setCurrentValue(fieldInfo.m_index, "");
			}
		}

		ws.execute(query, binder);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return new String("releaseInfo=dev,releaseRevision=" + "$Rev" + ": 174500 $");
	}
}
