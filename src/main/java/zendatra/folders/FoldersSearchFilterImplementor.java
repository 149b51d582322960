/*
 * Filter hooks for the folders framework, chosen by the cached "filterParameter" name. Indexing
 * hooks attach a document's parent-folder chain to its index data, and query-parser callbacks
 * rewrite xParentFolders search terms to match that indexed form. Search-result hooks add folder
 * path, folder metadata and favorite flags to result rows. doFilter stores the workspace, binder
 * and context in fields that every handler reads, so handlers only work after doFilter has set
 * them. The filtered-search branch keeps paging state in the service's cached objects across
 * repeated getSearchResults runs, and preDoSearchResponse puts back the listed local values from
 * the cached FoldersFilter:OldLocalData.
 */
package zendatra.folders;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.ConditionalFilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FoldersSearchFilterImplementor implements ConditionalFilterImplementor
{
	/**
	 * This field and the two below are overwritten on every doFilter call and read by the handler
	 * methods, so they always reflect the most recent call.
	 */
	Workspace m_ws;
	DataBinder m_binder;
	ExecutionContext m_cxt;

	public FoldersSearchFilterImplementor()
	{
	}

	/**
	 * doFilter method
	 * In this method it gets the filter name to be invoked and calls the
	 * respective method.
	 *
  	*/
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		m_ws = ws;
		m_binder = binder;
		m_cxt = cxt;
		// The cached filterParameter names the hook being run. With no name, or with a name not
		// matched below, the method returns 0 without doing anything.
		String parameter = (String)cxt.getCachedObject("filterParameter");
		if(parameter == null)
		{
			return(0);
		}

		int returnCode = 0;

		if (parameter.equals("getEnterpriseSearchResults"))
		{
			returnCode = getEnterpriseSearchResults();
		}
		else if (parameter.equals("IndexingOtsMetaValueFilter"))
		{
			returnCode = indexingOtsMetaValueFilter();
		}
		else if (parameter.equals("otsQueryParserCallbackFilter"))
		{
			returnCode = otsQueryParserCallbackFilter();
		}
		else if (parameter.equals("IndexingEsMetaValueFilter"))
		{
			returnCode = indexingEsMetaValueFilter();
		}
		else if (parameter.equals("elasticsearchQueryParserCallbackFilter"))
		{
			returnCode = elasticsearchQueryParserCallbackFilter();
		}
		else if (parameter.equals("preDoSearchResponse"))
		{
			returnCode = preDoSearchResponse();
		}
		else if (parameter.equals("getWorkflowInQueueListEx"))
		{
			returnCode = getWorkflowInQueueListEx();
		}

		return returnCode;
	}

	/**
	 * Returns true for any action name.
	 */
	public boolean isActionMonitored(String action)
		throws DataException, ServiceException
	{
		return(true);
	}

	/**
	 * Appends an IdcContent/xParentFolders element to the metadata buffer cached as
	 * OtsMetaValueObjs. Slot 0 holds the buffer and slot 1 holds properties carrying dDocName. The
	 * value is built from the folder that owns the document's file.
	 */
	protected int indexingOtsMetaValueFilter()
			throws ServiceException, DataException
	{
		Object[] objs = (Object [])m_cxt.getCachedObject("OtsMetaValueObjs");
		IdcStringBuilder metaValue = (IdcStringBuilder)objs[0];
		Properties props = (Properties)objs[1];
		String dDocName = props.getProperty("dDocName");
		Map args = new HashMap();
		args.put("dDocName", dDocName);
		ResultSet rset = m_ws.createResultSet("QfldOwnerFileByDocName",
			new MapParameters(args));

		DataResultSet files = new DataResultSet();

		if (rset != null)
		{
			files.copy(rset);
		}

		IdcStringBuilder xParentFoldersForAllFiles = new IdcStringBuilder();

		// Only the first owner row is used. When the document has no owner row, nothing is
		// appended to the metadata.
		if (files.getNumRows() > 0)
		{
			Service service = FoldersServiceUtils.createDummyService(null, m_ws);
			BaseFolders baseFolders =
						FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

			FieldInfo[] fis = ResultSetUtils.createInfoList(files, new String[]{"fParentGUID"}, true);

			baseFolders.m_binder.putLocal("fldBrowsingMode", "contribution");
			int flags = 256;
			String parentGUID = files.getStringValue(fis[0].m_index);

			FolderItem folder = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + parentGUID, flags);

			String xParentFolders = folder.getxParentFolders();
			// The chain is space separated, and its first element is taken as the immediate
			// parent.
			List xParentFoldersElements = StringUtils.makeListFromSequence(xParentFolders, ' ', ' ', 0);
			String immediateParent = (String)xParentFoldersElements.get(0);

			if(xParentFoldersForAllFiles.length() > 0) {
					xParentFoldersForAllFiles.append(" ");
			}
			// The immediate parent is written once more with a 'z' prefix, so an exact-parent
			// match can be searched as a single word; otsQueryParserCallbackFilter turns equals
			// into hasAsWord on 'z'+value to hit it. Example: a chain of "F1 F0" is indexed as
			// "zF1 F1 F0".
			xParentFoldersForAllFiles.append('z');
			xParentFoldersForAllFiles.append(immediateParent);
			xParentFoldersForAllFiles.append(' ');
			xParentFoldersForAllFiles.append(xParentFolders);
		}

		if(xParentFoldersForAllFiles.length() > 0) {
			IdcStringBuilder idcContentBuf = new IdcStringBuilder();
			idcContentBuf.append("<IdcContent><xParentFolders>");
			idcContentBuf.append(xParentFoldersForAllFiles);
			idcContentBuf.append("</xParentFolders></IdcContent>");
			metaValue.append(idcContentBuf);
		}

		return 0;
	}
	
	/**
	 * Reads ZonedSecurityFields as a comma-separated list with '^' escapes and adds xParentFolders
	 * when FoldersIndexParentFolderValues is true. The value is written back only if the field was
	 * not already listed.
	 */
	protected int addZonedSecurityFields()
			throws ServiceException, DataException
	{
		if(SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false))
		{
			String str = SharedObjects.getEnvironmentValue("ZonedSecurityFields");
			List securityFields = StringUtils.makeListFromSequence(str, ',', '^', 0);
			if(securityFields.contains("xParentFolders") == false) 
			{
				securityFields.add("xParentFolders");
				str = StringUtils.createString(securityFields, ',', '^');
				SharedObjects.putEnvironmentValue("ZonedSecurityFields", str);
			}
		}
		return 0;
	}

	/**
	 * Rewrites the query term in place. In params, index 2 is the operator, 3 the field name and 4
	 * the value. An equals on xParentFolders becomes hasAsWord on the z-marked immediate-parent
	 * token, so equals F1 becomes hasAsWord zF1. A hasAsWord value loses a trailing '%' and then a
	 * leading 'z', so "zF1%" becomes "F1" and matches F1 anywhere in the chain.
	 */
	public int otsQueryParserCallbackFilter()
			throws ServiceException, DataException
	{
		Object[] params = (Object [])m_cxt.getCachedObject("queryParserCallbackFilter");
		if(params == null) {
			return 0;
		}
		String fieldName = (String)params[3];
		if(fieldName.equals("xParentFolders")) {
			String operator = (String) params[2];
			String value = (String) params[4];
			if(operator.equals("equals")) {
				params[2] = "hasAsWord";
				params[4] = 'z'+value;
			} else if(operator.equals("hasAsWord")) {
				if(value.endsWith("%")) {
					value = value.substring(0, value.length()-1);
					params[4] = value;
				}
				// This test uses the value after '%' was stripped, so both trims apply together.
				if(value.startsWith("z")) {
					params[4] = value.substring(1);
				}
			}
			Report.trace("frameworkfolders", "QueryParserCallbackFilter xParentFolders hasAsWord search with - "+params[4], null);
		}
		return 0;
	}

    /**
     * Elasticsearch indexing counterpart. Instead of appending markup, it puts the owning folder's
     * plain xParentFolders chain into the binder local xParentFolders, with no 'z' marker. When
     * the document has no owner row, it stores an empty string.
     */
    protected int indexingEsMetaValueFilter()
        throws ServiceException, DataException
    {
        String dDocName = m_binder.getLocal("dDocName");
        Map args = new HashMap();
        args.put("dDocName", dDocName);
        ResultSet rset = m_ws.createResultSet("QfldOwnerFileByDocName",
            new MapParameters(args));

        DataResultSet files = new DataResultSet();

        if (rset != null)
        {
            files.copy(rset);
        }

        if (files.getNumRows() > 0)
        {
            Service service = FoldersServiceUtils.createDummyService(null, m_ws);
            BaseFolders baseFolders =
                FoldersServiceUtils.getOrCreateBaseFoldersObject(service);

            FieldInfo[] fis = ResultSetUtils.createInfoList(files, new String[]{"fParentGUID"}, true);

            baseFolders.m_binder.putLocal("fldBrowsingMode", "contribution");
            int flags = 256;
            String parentGUID = files.getStringValue(fis[0].m_index);

            FolderItem folder = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + parentGUID, flags);

            m_binder.putLocal("xParentFolders", folder.getxParentFolders());
        } else {
            m_binder.putLocal("xParentFolders", "");
        }

        return 0;
    }

    /**
     * Elasticsearch rewrite for any field whose name starts with xParentFolders. An equals becomes
     * beginsWith on the unchanged value, so it matches a stored chain that starts with that value;
     * in the chain, the immediate parent comes first. A hasAsWord value only loses a trailing '%'.
     */
    public int elasticsearchQueryParserCallbackFilter()
            throws ServiceException, DataException
    {
        Object[] params = (Object [])m_cxt.getCachedObject("queryParserCallbackFilter");
        if(params == null) {
            return 0;
        }
        String fieldName = (String)params[3];
        if(fieldName.startsWith("xParentFolders")) {
            String operator = (String) params[2];
            String value = (String) params[4];
            if(operator.equals("equals")) {
                params[2] = "beginsWith";
            } else if(operator.equals("hasAsWord")) {
                if(value.endsWith("%")) {
                    params[4] = value.substring(0, value.length()-1);
                }
            }
            Report.trace("frameworkfolders", "QueryParserCallbackFilter xParentFolders hasAsWord search with - "+params[4], null);
        }
        return 0;
    }

	/**
	 * Runs only when the context is a Service. It first edits each SearchResults row of the
	 * folders binder, adding the folder or WebDAV path, the folder metadata columns and the
	 * favorite flag. For a folders-filtered search, it then skips already-consumed rows and merges
	 * batches into one page-sized result set.
	 */
	protected int getEnterpriseSearchResults()
		throws DataException, ServiceException
	{
		if (!(m_cxt instanceof Service))
		{
			return(0);
		}
		Service service = (Service)m_cxt;
		String user = service.getUserData().m_name;
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject((Service)m_cxt);
		DataBinder binder = framework.m_binder;

		DataResultSet searchResults = (DataResultSet)binder.getResultSet("SearchResults");

		// determine if flags to modify search results have been set
		boolean folderPathInSearchResults = FoldersUtils.isFlagFolderPathInSearchResultsSet(binder, service);
		boolean isWebDav = FoldersUtils.isFlagIsWebdavSet(binder, service);
		boolean doAddFavorites =  FoldersUtils.isFlagMarkFavoritesSet(framework.m_binder, service);
		boolean isAddFolderMetadata = FoldersUtils.isFlagSet(binder, service, "isAddFolderMetadata");

		DataResultSet favorites = new DataResultSet();
		int favoriteDocNameIndex = -1;
		FieldInfo fFavoriteFieldInfo = new FieldInfo();
		FieldInfo pathFieldInfo = new FieldInfo();
		// The WebDAV path takes precedence over the plain folder path; both are written through
		// the same pathFieldInfo column.
		if (isWebDav)
		{
			pathFieldInfo = FoldersUtils.addFieldWebdavPath(searchResults);
		}
		else if (folderPathInSearchResults)
		{
			pathFieldInfo = FoldersUtils.addFieldFolderPath(searchResults);
		}
		if (doAddFavorites)
		{
			// doMarkFavorites is cleared while the favorites are gathered and the rows are marked.
			// It is set back to 1 after the row loop.
			binder.removeLocal("doMarkFavorites");
			favorites = FoldersUtils.getUserFavoriteFiles(framework, user);
			favoriteDocNameIndex = favorites.getFieldInfoIndex("dDocName");
			// Indexing favorites on dDocName lets each result row be checked with findRow.
			favorites.createIndex(null, new int[]{favoriteDocNameIndex});
			fFavoriteFieldInfo = FoldersUtils.addFieldFavorites(searchResults);
		}

		FieldInfo dDocNameField = new FieldInfo();
		FieldInfo dExtensionField = new FieldInfo();
		searchResults.getFieldInfo("dDocName", dDocNameField);
		searchResults.getFieldInfo("dExtension", dExtensionField);
		ArrayList<FieldInfo> folderMetadataFieldList = new ArrayList();
		boolean isGetFolderInfo = false;
		if (isAddFolderMetadata)
		{
			String[] folderMetadataFields = {"fFileGUID", "fParentGUID", "fFileName", "dFileSize"};
			int numFolderMetadataFields = folderMetadataFields.length;
			for (int i = 0; i < numFolderMetadataFields; i++)
			{
				FieldInfo fi = new FieldInfo();
				fi.m_name = folderMetadataFields[i];
				folderMetadataFieldList.add(fi);
			}
			// New columns are merged first and their indexes resolved afterwards. A field that
			// can't be resolved is only traced.
			searchResults.mergeFieldsWithFlags(folderMetadataFieldList, 0);
			for (int i = 0; i < numFolderMetadataFields; i++)
			{
				try
				{
					FieldInfo fi = folderMetadataFieldList.get(i);
					fi.m_index = ResultSetUtils.getIndexMustExist(searchResults, fi.m_name);
				}
				catch (DataException e)
				{
					Report.trace("frameworkfolders", "Failed setting index for folder field in resultset.", e);
				}
			}
		}
		int vaultFileSizeIndex = -1;
		try
		{
			// VaultFileSize supplies the dFileSize column. If it is missing, the index stays -1
			// and dFileSize is never filled.
			vaultFileSizeIndex = ResultSetUtils.getIndexMustExist(searchResults, "VaultFileSize");
		}
		catch (DataException e)
		{
			Report.trace("frameworkfolders", "Failed to get index of VaultFileSize in resultset.", e);
		}

		// The per-row owner-file query runs only when some folder-derived output is requested;
		// favorites alone need no folder lookup.
		isGetFolderInfo = isWebDav || folderPathInSearchResults || isAddFolderMetadata;

		searchResults.first();
		while (searchResults.isRowPresent())
		{
			int dDocNameIndex = dDocNameField.m_index;
			if (dDocNameIndex >= 0)
			{
				String dDocName = searchResults.getStringValue(dDocNameIndex);
				if (dDocName != null && dDocName.length() > 0)
				{
					DataResultSet folderInfoSet = null;
					FolderItem folderItem = null;
					if (isGetFolderInfo)
					{
						DataBinder db = new DataBinder();
						db.putLocal("dDocName", dDocName);
						try
						{
							// Any failure here is traced and leaves folderItem null. The row then
							// gets no path or folder metadata, but it can still be marked as a
							// favorite.
							ResultSet rset = m_ws.createResultSet("QfldOwnerFileByDocName", db);
							folderInfoSet = new DataResultSet();
							folderInfoSet.copy(rset);
							if (folderInfoSet.getNumRows() != 0)
							{
								folderInfoSet.first();
								folderItem = FolderItemFactoryUtils.constructFolderItemFromFileInfo(framework, folderInfoSet);
								folderItem.m_doesExist = true;
							}
						}
						catch (Exception e)
						{
							Report.trace("frameworkfolders", "Unable to get the folder information.", e);
						}
					}
					if (folderItem != null)
					{
						if (isWebDav || folderPathInSearchResults)
						{
							String path = folderItem.getPath();

							// Remove the file name from the folder path
							if(path != null && path.length() > 0)
							{
								// Cuts the path back to its last '/', so "/Root/Sub/file.doc"
								// becomes "/Root/Sub/".
								int lastIndex = path.lastIndexOf("/");
								path = path.substring(0, lastIndex);
								path += "/";
							}

							if (path != null)
							{
								searchResults.setCurrentValue(pathFieldInfo.m_index, path);
							}
						}
						if (isAddFolderMetadata)
						{
							int numFolderMetadataFields = folderMetadataFieldList.size();
							for (int i = 0; i < numFolderMetadataFields; i++)
							{
								FieldInfo fi = folderMetadataFieldList.get(i);
								if (fi.m_index >= 0)
								{
									String value = null;
									if (fi.m_name.equals("dFileSize"))
									{
										if (vaultFileSizeIndex != -1)
										{
											value = searchResults.getStringValue(vaultFileSizeIndex);
										}
									}
									else
									{
										// Other folder fields come from the owner-file row, which
										// first() positioned above.
										value = ResultSetUtils.getValue(folderInfoSet, fi.m_name);
									}
									if (value != null)
									{
										searchResults.setCurrentValue(fi.m_index, value);
									}
								}
							}
						}
					}
					if (doAddFavorites)
					{
						List favoriteRow = favorites.findRow(favoriteDocNameIndex,
							dDocName, 0, 0);
						// A row is marked 1 when its dDocName is among the user's favorite files,
						// and 0 otherwise.
						if(favoriteRow == null)
						{
							searchResults.setCurrentValue(fFavoriteFieldInfo.m_index, "0");
						}
						else
						{
							searchResults.setCurrentValue(fFavoriteFieldInfo.m_index, "1");
						}
					}
				}
			}
			searchResults.next();
		}
		if (doAddFavorites)
		{
			binder.putLocal("doMarkFavorites", "1");
		}

		// See if this is a filtered search.  If so, update FoldersFilters
		Boolean isFilter = (Boolean)service.getCachedObject("FoldersFilter:IsFilter");
		// The filtered-search state is held in cached objects under FoldersFilter keys, so it
		// persists across repeated searches within the same service.
		if(isFilter != null && isFilter.booleanValue() == true)
		{
			Integer tempInt = (Integer)service.getCachedObject("FoldersFilter:NumberRowsToSkip");
			int numRowsToSkip = tempInt.intValue();
			int numSearchResults = searchResults.getNumRows();

			// Check if we need skip all rows in this batch
			if(numSearchResults < numRowsToSkip)
			{
				numRowsToSkip -= numSearchResults;
				searchResults.removeAll();
				numSearchResults = 0;
			}
			else
			{
				searchResults.first();
				searchResults.skip(numRowsToSkip);
				numRowsToSkip = 0;
			}

			service.setCachedObject("FoldersFilter:NumberRowsToSkip",
				new Integer(numRowsToSkip));

			// Get the number results per page
			Properties oldLocalData = (Properties)service.getCachedObject("FoldersFilter:OldLocalData");
			String resultCountStr = oldLocalData.getProperty("ResultCount");
			// The page size comes from the saved ResultCount, or 20 if it is missing or not a
			// number.
			int resultCount = NumberUtils.parseInteger(resultCountStr, 20);

			// Merge the results
			DataResultSet mergedSearchResults = (DataResultSet)service.getCachedObject("FoldersFilter:MergedSearchResults");
			// The merged set is created once and cached, so later batches append to the same rows.
			if(mergedSearchResults == null)
			{
				mergedSearchResults = new DataResultSet();
				mergedSearchResults.setDateFormat(searchResults.getDateFormat());
				service.setCachedObject("FoldersFilter:MergedSearchResults",
					mergedSearchResults);
			}

			if(numSearchResults > 0)
			{
				int numFields = mergedSearchResults.getNumFields();
				if(numFields == 0)
				{
					mergedSearchResults.copyFieldInfo(searchResults);
				}

				int numMergedSearchResults = mergedSearchResults.getNumRows();
				// Example: with a page size of 20 and 15 rows already merged, at most 5 rows are
				// copied from this batch.
				int numToCopy = resultCount - numMergedSearchResults;
				int numCopied = 0;
				while(searchResults.isRowPresent() == true && numCopied < numToCopy)
				{
					Vector row = searchResults.getCurrentRowValues();
					mergedSearchResults.addRow(row);
					++numCopied;
					searchResults.next();
				}
			}

			// See if we need to do another search
			Boolean isFinished = (Boolean)service.getCachedObject("FoldersFilter:IsAllProcessed");

			// When IsAllProcessed isn't true and the page is still short, getSearchResults is run
			// again from here to fetch another batch.
			if(isFinished == null || isFinished.booleanValue() != true)
			{
				int numMergedSearchResults = mergedSearchResults.getNumRows();
				if(numMergedSearchResults < resultCount)
				{
					service.doCode("getSearchResults");
				}
			}

			// Set the merged resultset
			binder.addResultSet("SearchResults", mergedSearchResults);
		}

		return(0);
	}

	/**
	 * Acts only when FoldersFilter:ResetFieldList is cached. Each listed field that has a saved
	 * value in FoldersFilter:OldLocalData is restored into the request binder. TotalDocsProcessed
	 * and TotalRows are then removed from the locals and from the EnterpriseSearchResults columns.
	 */
	public int preDoSearchResponse()
		throws DataException, ServiceException
	{
		String[] resetFieldList = (String[])m_cxt.getCachedObject("FoldersFilter:ResetFieldList");
		if(resetFieldList != null)
		{
			// Restore properties to remove special fields
			Properties oldLocalData = (Properties)m_cxt.getCachedObject("FoldersFilter:OldLocalData");
			if(oldLocalData != null) {
				int numFields = resetFieldList.length;
				for(int i=0; i<numFields; ++i) {
					String field = resetFieldList[i];
					String value = oldLocalData.getProperty(field);
					if(value != null) {
						m_binder.putLocal(field, value);
					}
				}
			}
			// Make sure that there is no totals in the local data after returning
			m_binder.removeLocal("TotalDocsProcessed");
			m_binder.removeLocal("TotalRows");
			DataResultSet enterpriseSet = (DataResultSet)m_binder.getResultSet("EnterpriseSearchResults");
			if(enterpriseSet != null) {
				enterpriseSet.removeFields(new String[] {"TotalDocsProcessed","TotalRows"});
			}
		}
		return 0;
	}

	/**
	 * Adds a favorite flag column to WorkflowInQueue, marking each row 1 or 0 by its dDocName. It
	 * returns early, changing nothing, when favorite marking isn't requested.
	 */
	protected int getWorkflowInQueueListEx()
		throws DataException, ServiceException
	{
		Service service = (Service)m_cxt;

		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
		DataResultSet searchResults = (DataResultSet)m_binder.getResultSet("WorkflowInQueue");
		DataBinder binder = framework.m_binder;

		String user = service.getUserData().m_name;
		boolean doAddFavorites =  FoldersUtils.isFlagMarkFavoritesSet(binder, service);
		if (!doAddFavorites)
		{
			return 0;
		}

		FieldInfo fFavoriteField = new FieldInfo();
		DataResultSet favorites = new DataResultSet();

		if (Report.m_verbose)
		{
			Report.trace("frameworkfolders", "getWorkflowInQueueListEx - Adding fIsFavorite", null);
		}

		// The folders binder's locals are snapshotted before doMarkFavorites is removed and
		// favorites are fetched. The snapshot is restored afterwards, so local changes made during
		// the fetch are discarded before doMarkFavorites is set to 1.
		Properties oldLocalData = (Properties)binder.m_localData.clone();
		framework.m_binder.removeLocal("doMarkFavorites");
		fFavoriteField = FoldersUtils.addFieldFavorites(searchResults);
		favorites = FoldersUtils.getUserFavoriteFiles(framework, user);
		int favoriteDocNameIndex = favorites.getFieldInfoIndex("dDocName");
		favorites.createIndex(null, new int[]{favoriteDocNameIndex});
		binder.setLocalData(oldLocalData);
		binder.putLocal("doMarkFavorites", "1");
		searchResults.first();
		while (searchResults.isRowPresent())
		{
			String docName = searchResults.getStringValueByName("dDocName");
			List favoriteRow = favorites.findRow(favoriteDocNameIndex,
				docName, 0, 0);
			if(favoriteRow == null)
			{
				searchResults.setCurrentValue(fFavoriteField.m_index, "0");
			}
			else
			{
				searchResults.setCurrentValue(fFavoriteField.m_index, "1");
			}
			searchResults.next();
		}
		return 0;
	}

	/**
	 * Returns a fixed release-info string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 171534 $";
	}
}
