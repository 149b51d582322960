/*
 * Exposes folder and folder-file operations over REST. Each public method first loads the request
 * into the shared binder m_binder through an initServiceBinder variant, then adjusts or adds
 * binder values and runs one internal service by name through executeService. It then reads the
 * values and result sets that service left in m_binder to build a JSON body or a status-only
 * response. Service failures are logged and turned into error responses by RestResponseUtils;
 * success paths return 200 with JSON, 201 with a location, or 204. The protected helpers turn
 * folder and file result sets into bean lists and prepare search binder keys and location URIs.
 */
package zendatra.rest.v1_1;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.folders.FoldersServiceHandler;
import zendatra.folders.FoldersUtils;
import zendatra.rest.JsonUtils;
import zendatra.rest.RestImplementationUtils;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.beans.FolderFilesBean;
import zendatra.rest.beans.FolderFoldersBean;
import zendatra.rest.beans.GenericBean;
import zendatra.rest.exceptions.RestInvalidParameterException;
import zendatra.rest.utils.FilesRestUtils;
import zendatra.rest.v1_1.utils.FoldersRestUtils;
import zendatra.shared.SharedObjects;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

// This class implements the WCC Folders REST API
public class WCCFoldersRestImplementation extends RestImplementationBase
{
	
	/**
	 * Table that only browse hands to initServiceBinder, mapping each accepted browse parameter
	 * name to a type code; it is filled once in the static block and only read afterwards.
	 * fFolderGUID is not listed, so browse copies it into the binder itself.
	 */
	private static final Map<String, Integer> F_SUPPORTED_BROWSE_PARAMETERS = new HashMap<String, Integer>();
	
	// parameter name -> parameter type code expected by initServiceBinder
	static
	{
		// Entries are grouped as browse mode flags, paging counts and start rows for the folder,
		// file and combined listings, retrieval toggles, sort field and order per listing, and
		// filter parameters for folders and files.
		F_SUPPORTED_BROWSE_PARAMETERS.put("fldapp", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("doCombinedBrowse", 1);
		F_SUPPORTED_BROWSE_PARAMETERS.put("foldersFirst", 1);

		F_SUPPORTED_BROWSE_PARAMETERS.put("folderCount", 3);
		F_SUPPORTED_BROWSE_PARAMETERS.put("folderStartRow", 3);
		F_SUPPORTED_BROWSE_PARAMETERS.put("fileCount", 3);
		F_SUPPORTED_BROWSE_PARAMETERS.put("fileStartRow", 3);
		F_SUPPORTED_BROWSE_PARAMETERS.put("combinedCount", 3);
		F_SUPPORTED_BROWSE_PARAMETERS.put("combinedStartRow", 3);

		F_SUPPORTED_BROWSE_PARAMETERS.put("doRetrieveTargetInfo", 1);
		F_SUPPORTED_BROWSE_PARAMETERS.put("doMarkFavorites", 1);
		F_SUPPORTED_BROWSE_PARAMETERS.put("doMarkSubscribed", 1);
		F_SUPPORTED_BROWSE_PARAMETERS.put("doRetrieveDocumentURL", 1);
		F_SUPPORTED_BROWSE_PARAMETERS.put("doRetrieveUniqueLinks", 1);
		
		F_SUPPORTED_BROWSE_PARAMETERS.put("foldersSortField", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("foldersSortOrder", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("filesSortField", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("filesSortOrder", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("combinedSortField", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("combinedSortOrder", 6);
		
		F_SUPPORTED_BROWSE_PARAMETERS.put("foldersFilterParams", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("foldersFilterQuery", 6);
		
		F_SUPPORTED_BROWSE_PARAMETERS.put("filesFilterParams", 6);
		F_SUPPORTED_BROWSE_PARAMETERS.put("filesFilterQuery", 6);
	}
	
	/**
	 * browse
	 * 
	 * Process
	 * 		Grab the parameters from the URL
	 * 		Process the parameters and put them into the binder
	 * 		Call the FLD_BROWSE service
	 * 		Put the data into the bean and return the response
	 * 
	 * @return: Response
	 */
	public Response browse(Map<String, String> params)
	{
		//grab all the valid parameters from the URL.
		try
		{
			// A RestInvalidParameterException from this check is logged and its own error response
			// is returned, so FLD_BROWSE never runs with a rejected parameter.
			initServiceBinder(params, F_SUPPORTED_BROWSE_PARAMETERS);
		}
		catch (RestInvalidParameterException e)
		{
			Report.error("idcrest", "Parameter error", e);
			return e.getRestErrorResponse();
		}
		
		//put the parameters into the binder
		String fFolderGUID = params.get("fFolderGUID");
		// The folder GUID is taken straight from params because it is not in the table passed
		// above.
		m_binder.putLocal("fFolderGUID", fFolderGUID);
		
		//call the service
		try
		{
			// The counts, flags, folderPath and the FolderInfo, ChildFolders, ChildTargetFolders
			// and ChildFiles result sets read below are whatever FLD_BROWSE left in the binder.
			executeService("FLD_BROWSE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error browsing folder", e);
			// Any ServiceException becomes an error response built from the exception with the
			// label Browse Failed, so no partly filled bean is returned.
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Browse Failed");
		}
		
		//begin constructing the bean for the response.
		GenericBean responseBean = new GenericBean();

		//get the information for the main table.
		int numFolders = DataBinderUtils.getLocalInteger(m_binder, "numFolders", 0);
		// Boolean binder flags are sent as the integers 1 or 0 rather than true or false, e.g.
		// hasMoreChildFolders set true gives 1; the false default gives 0 when the flag is absent.
		int hasMoreChildFolders = DataBinderUtils.getLocalBoolean(m_binder, "hasMoreChildFolders", false) ? 1 : 0;
		int numFiles = DataBinderUtils.getLocalInteger(m_binder, "numFiles", 0);
		// Totals are read from the capitalized keys TotalChildFoldersCount and
		// TotalChildFilesCount but emitted under lower-camel names.
		int totalChildFoldersCount = DataBinderUtils.getLocalInteger(m_binder, "TotalChildFoldersCount", 0);
		int totalChildFilesCount = DataBinderUtils.getLocalInteger(m_binder, "TotalChildFilesCount", 0);
		int hasMoreChildFiles = DataBinderUtils.getLocalBoolean(m_binder, "hasMoreChildFiles", false) ? 1 : 0;
		int hasMoreChildItems = DataBinderUtils.getLocalBoolean(m_binder, "hasMoreChildItems", false) ? 1 : 0;
		String folderPath = m_binder.getLocal("folderPath");
		
		//add the main table into the bean.
		responseBean.set("numFolders", numFolders);
		responseBean.set("hasMoreChildFolders", hasMoreChildFolders);
		responseBean.set("numFiles", numFiles);
		responseBean.set("totalChildFoldersCount", totalChildFoldersCount);
		responseBean.set("totalChildFilesCount", totalChildFilesCount);
		responseBean.set("hasMoreChildFiles", hasMoreChildFiles);
		responseBean.set("hasMoreChildItems", hasMoreChildItems);
		responseBean.set("folderPath", folderPath);
		
		//get and add the FolderInfo table
		DataResultSet folderInfo = (DataResultSet) m_binder.getResultSet("FolderInfo");
		// Only the first row's bean is sent, as a single object rather than a list; the empty
		// check keeps get(0) from failing on a set with no rows.
		if (folderInfo != null && !folderInfo.isEmpty())
		{
			ArrayList<FolderFoldersBean> foldersInfoArray = buildFoldersInfoTable(folderInfo);
			responseBean.set("folderInfo", foldersInfoArray.get(0));
		}
		
		//get and add the ChildFolders table
		DataResultSet childFolders = (DataResultSet) m_binder.getResultSet("ChildFolders");
		// Child tables are sent as whole lists and are left out of the JSON when missing or empty,
		// so an absent key means no rows of that kind.
		if (childFolders != null && !childFolders.isEmpty())
			responseBean.set("childFolders", buildFoldersInfoTable(childFolders));
		
		//get and add the ChildTargetFolders table
		DataResultSet childTargetFolders = (DataResultSet) m_binder.getResultSet("ChildTargetFolders");
		if (childTargetFolders != null && !childTargetFolders.isEmpty())
			responseBean.set("childTargetFolders", buildFoldersInfoTable(childTargetFolders));
		
		//get and add the ChildFiles table
		DataResultSet childFiles = (DataResultSet) m_binder.getResultSet("ChildFiles");
		if (childFiles != null && !childFiles.isEmpty())
			responseBean.set("childFiles", buildFilesInfoTable(childFiles));
		
		//return the response.
		String json = JsonUtils.convertBeanToJSON(responseBean);
		// Success returns 200 with the JSON body even when none of the optional tables were
		// present.
		return Response.status(Response.Status.OK).entity(json).build();
	}
	
	/**
	 * info
	 * 
	 * Process
	 * 		Get the parameters from the URL
	 * 		content them into correct format
	 * 		Call the FLD_INFO service.
	 * 		get and return the information in a bean
	 * 
	 * @return Response
	 */
	public Response info(Map<String, String> params)
	{
		//grab all the valid parameters from the URL.
		initServiceBinder(params);
		
		//put the parameters into the binder.
		String fFolderGUID = params.get("fFolderGUID");
		String fFileGUID = params.get("fFileGUID");
		
		// When both GUIDs are given the folder GUID wins and the file GUID is not put in the
		// binder; with neither, nothing is added here.
		if (fFolderGUID != null)
			m_binder.putLocal("fFolderGUID", fFolderGUID);
		else if (fFileGUID != null)
			m_binder.putLocal("fFileGUID", fFileGUID);
		
		//call the service
		try
		{
			executeService("FLD_INFO");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting folder info", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Metadata Failed");
		}

		//begin constructing the bean for the response.
		GenericBean responseBean = new GenericBean();
		
		//get the information for the main table
		String folderPath = m_binder.getLocal("folderPath");
		// Each path is added to the JSON only when the binder holds it after FLD_INFO.
		String filePath = m_binder.getLocal("filePath");
		String targetPath = m_binder.getLocal("targetPath");
		
		if (folderPath != null)
			responseBean.set("folderPath", folderPath);
		
		if (filePath != null)
			responseBean.set("filePath", filePath);
		
		if (targetPath != null)
			responseBean.set("targetPath", targetPath);
		
		//get and add the FolderInfo table
		DataResultSet folderInfo = (DataResultSet) m_binder.getResultSet("FolderInfo");
		// As in browse, each info table contributes only its first row, sent as one object.
		if (folderInfo != null && !folderInfo.isEmpty())
		{
			ArrayList<FolderFoldersBean> foldersInfoArray = buildFoldersInfoTable(folderInfo);
			responseBean.set("folderInfo", foldersInfoArray.get(0));
		}
		
		//get and add the TargetInfo table
		DataResultSet targetInfo = (DataResultSet) m_binder.getResultSet("TargetInfo");
		if (targetInfo != null && !targetInfo.isEmpty())
		{
			ArrayList<FolderFoldersBean> foldersInfoArray = buildFoldersInfoTable(targetInfo);
			responseBean.set("TargetInfo", foldersInfoArray.get(0));
		}
		
		//get and add the FileInfo table
		DataResultSet fileInfo = (DataResultSet) m_binder.getResultSet("FileInfo");
		if (fileInfo != null && !fileInfo.isEmpty())
		{
			ArrayList<FolderFilesBean> fileInfoArray = buildFilesInfoTable(fileInfo);
			// File details go through the file bean builder rather than the folder one, again
			// keeping only the first row.
			responseBean.set("fileInfo", fileInfoArray.get(0));
		}
		
		//return the response.
		String json = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();
	}
	
	/**
	 * createFolder
	 * 
	 * Process
	 * 		Grab the parameters from the URL 
	 * 		Send the correct parameters and service to the binder
	 * 		Execute service FLD_CREATE_FOLDER
	 * 
	 * @return Response
	 */
	public Response createFolder(Map<String, String> params)
	{
		//grab all the valid parameters from the URL.
		initServiceBinder(params);
		
		try
		{
			// FLD_CREATE_FOLDER works from the request values loaded by initServiceBinder; nothing
			// else is added to the binder for it.
			executeService("FLD_CREATE_FOLDER");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error creating folder", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Create Folder Failed");
		}
		
		//check that the ConflictResolutionMethod was not "SkipDuplicates". If it was and 
		//the fFolderGUID was not set, then a conflict response will be returned.
		String fFolderGUIDCreated = m_binder.getLocal("fFolderGUID");
		// The ConflictResolutionMethod checked here is the one in the binder after the service
		// call, and the comparison is exact and case-sensitive.
		if ("SkipDuplicates".equals(m_binder.getLocal("ConflictResolutionMethod")))
		{
			if (fFolderGUIDCreated == null)
				return RestResponseUtils.construct409ConflictResponse(isAnonymous(), "Create Failed", "Folder Exists");
		}
		
		//return the Response.
		URI location = buildFolderLocationURI(fFolderGUIDCreated);
		// For any other outcome the GUID is passed on as is; buildFolderLocationURI returns null
		// for a null GUID, so the 201 is then built with a null location.
		return RestResponseUtils.construct201CreatedResponse(location);
	}
	
	/**
	 * delete
	 * 
	 * @return Response
	 * 
	 * Process
	 * 		Grab parameters from URL
	 * 		Send them to the correct format
	 * 		Call the FLD_DELETE service
	 */
	public Response delete(Map<String, String> params)
	{
		//grab all the valid parameters from the URL.
		initServiceBinder(params);
		
		//send the parameters to the correct format
		String itemToDelete = "";
		// Both GUIDs and the optional flags are read from params directly rather than from the
		// binder.
		String fFolderGUID = params.get("fFolderGUID");
		String fFileGUID = params.get("fFileGUID");
		String permanentDelete = params.get("permanentDelete");
		String version = params.get("version");
		
		// The service takes one item string of the form key:GUID, e.g. folder GUID abc gives
		// fFolderGUID:abc; the folder wins when both are given, and with neither the item stays
		// the empty string.
		if (fFolderGUID != null)
			itemToDelete = "fFolderGUID:" + fFolderGUID;
		else if (fFileGUID != null)
			itemToDelete = "fFileGUID:" + fFileGUID;
		
		m_binder.putLocal("item", itemToDelete);

		// Optional values are forwarded only when non-empty; the version is stored under the key
		// dRevLabel.
		if (permanentDelete != null && !(permanentDelete.length() == 0))
			m_binder.putLocal("PermanentDelete", permanentDelete);
		
		if (version != null && !(version.length() == 0))
			m_binder.putLocal("dRevLabel", version);
		
		//call the service
		try
		{
			executeService("FLD_DELETE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error deleting item", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Delete Item Failed");
		}
		
		//check the status code
		if (m_binder.getLocal("StatusCode") != null && m_binder.getLocal("StatusCode").equals("-1"))
		{
			// FLD_DELETE can report failure through a StatusCode of -1 without throwing, so that
			// case is turned into a 500 carrying the binder's StatusMessage instead of a 204.
			return RestResponseUtils.construct500ErrorResponse(isAnonymous(), "Delete Item Failed", m_binder.getLocal("StatusMessage"));
		}
		
		//return the Response
		return RestResponseUtils.construct204NoContentResponse(null);
	}
	
	/**
	 * update
	 * 
	 * @return Response
	 * 
	 * Process
	 * 		Grab the parameters from the URL
	 * 		Send them to the correct format
	 * 		Call the FLD_EDIT_FOLDER service
	 */
	public Response update(Map<String, String> params)
	{
		//grab all valid parameter from the URL
		initServiceBinder();
		
		//send parameters to correct format
		String fFolderGUID = params.get("fFolderGUID");
		// update calls initServiceBinder without params, so request values reach the binder only
		// through the forEach below; the item string uses the same key:GUID form as delete.
		String itemToUpdate = "fFolderGUID:" + fFolderGUID;
		m_binder.putLocal("item", itemToUpdate);
		m_binder.putLocal("fFolderGUID", fFolderGUID);
		
		//add any fields
		FoldersRestUtils.prepareEditFolder(m_binder);
		
		//add all params into binder
		params.forEach((key, value) -> m_binder.putLocal(key, value));
		
		// Params are copied after prepareEditFolder, so a request value with the same key replaces
		// whatever prepareEditFolder put in the binder before FLD_EDIT_FOLDER runs.
		try
		{
			executeService("FLD_EDIT_FOLDER");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error updating folder information", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Update Folder Failed");
		}
		
		//return the response
		URI location = buildFolderLocationURI(fFolderGUID);
		// A successful edit answers 204 but still passes the folder's location URI to the response
		// builder.
		return RestResponseUtils.construct204NoContentResponse(location);
	}

	
	/**
	 * searchItems
	 * 
	 * @return Response
	 * 
	 * Process
	 * 		get params via URL
	 * 		send correct parameters via binder
	 * 		call FLD_FOLDER_SEARCH service
	 * 		construct the bean and return the response
	 */
	public Response searchItems(Map<String, String> params)
	{
		//get all valid parameters from the URL
		initServiceBinder(params);
		
		//send correct parameters to the binder
		String fields = params.get("fields");
		// fields is split into a list of column names that later limits which columns
		// convertResultSetToBeanList copies into each item.
		List<String> fieldList = StringUtils.makeListFromSequenceSimple(fields);
		
		String itemType = params.get("itemType");
		// itemType defaults to Folder only when missing or empty; a supplied value is not copied
		// into the binder here.
		if (itemType == null || itemType.length() == 0)
			m_binder.putLocal("itemType", "Folder");
		
		String orderBy = params.get("orderBy");
		// The three helpers read q and limit from the binder rather than from params and write
		// their own keys: SortField and SortOrder, QueryText and q, itemCount and limit.
		prepareSortFields(orderBy);
		prepareQuery();
		prepareItemCount();
		
		
		// offset is read from the binder and copied to startRow, the key later read back for both
		// the offset and startRow fields of the response.
		String offset = m_binder.getLocal("offset");
		if (offset != null && !(offset.length() == 0))
			m_binder.putLocal("startRow", offset);
		
		//call the service
		String idcService = "FLD_FOLDER_SEARCH";
		// IdcService is set in the binder as well as passed to executeService.
		m_binder.putLocal("IdcService", idcService);
		try
		{
			executeService(idcService);
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error getting search results", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Getting Search Results Failed");
		}
		
		//construct the bean and return the response
		DataResultSet searchResults = (DataResultSet) m_binder.getResultSet("SEARCH_RESULTS");
		
		List<GenericBean> items = RestImplementationUtils.convertResultSetToBeanList(searchResults, fieldList, true);
		// A null or empty item list is answered with 204 and no body instead of an empty JSON
		// list.
		if (items == null || items.isEmpty())
			return Response.status(Response.Status.NO_CONTENT).build();
		
		GenericBean responseBean = new GenericBean();
		responseBean.set("itemType", m_binder.getLocal("itemType"));
		// q is reported from QueryText, and nullIfEmpty turns an empty query into null.
		responseBean.set("q", RestImplementationUtils.nullIfEmpty(m_binder.getLocal("QueryText"))); 
		responseBean.set("count", items.size());
		responseBean.set("hasMore", DataBinderUtils.getBoolean(m_binder, "hasMoreResults", false));
		responseBean.set("totalCount", NumberUtils.parseInteger(m_binder.getLocal("TotalCount"), 0));
		
		String querySortField = m_binder.getLocal("QuerySortField");
		String querySortOrder = m_binder.getLocal("QuerySortOrder");
		// orderBy echoes what the binder holds in QuerySortField and QuerySortOrder after the
		// search, not the request value, e.g. dInDate and Desc give dInDate:Desc.
		String orderByBinder = querySortField + ":" + querySortOrder;
		
		responseBean.set("orderBy", orderByBinder);
		// offset and startRow both come from startRow, so they always match; limit reports
		// MaxQueryRows rather than the itemCount set by prepareItemCount.
		responseBean.set("offset", NumberUtils.parseInteger(m_binder.getLocal("startRow"), 0));
		responseBean.set("limit", NumberUtils.parseInteger(m_binder.getLocal("MaxQueryRows"), 0));
		responseBean.set("startRow", NumberUtils.parseInteger(m_binder.getLocal("startRow"), 0));
		responseBean.set("nextRow", NumberUtils.parseInteger(m_binder.getLocal("nextRow"), 0));
		responseBean.set("dataSource", m_binder.getLocal("dataSource"));
		responseBean.set("searchEngineName", m_binder.getLocal("SearchEngineName"));
		
		responseBean.set("items", items);
		
		String jsonResponse = JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(jsonResponse).build();
	}
	
	/**
	 * createFileLink
	 * 
	 * @return Response
	 * 
	 * Process
	 * 		extract parameters from URL
	 * 		get them into correct format in binder
	 * 		call FLD_CREATE_FILE service
	 *		construct return bean into response
	 */
	public Response createFileLink(Map<String, String> params)
	{
		//extract the parameters from the URL
		initServiceBinder(params);
		
		try
		{
			// FLD_CREATE_FILE works from the request values loaded above; the new link's GUID is
			// read back from fFileGUID afterwards.
			executeService("FLD_CREATE_FILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error creating file link", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Create File Link Failed");
		}

		String fFileGUID = m_binder.getLocal("fFileGUID");
		
		//check if the conflict resolution was to just skip the duplicate. And if so,
		//then check if a link was not created. If it was not then return a conflict.
		if ("SkipDuplicates".equals(m_binder.getLocal("ConflictResolutionMethod")))
		{
			DataResultSet taskList = (DataResultSet) m_binder.getResultSet("TaskList");
			
			taskList.first();
			// Only the first TaskList row is inspected, and taskResolutionCode is parsed with 1 as
			// its fallback, so a missing code does not produce the 409.
			int resolutionCode = NumberUtils.parseInteger(taskList.getStringValueByName("taskResolutionCode"), 1);
			// resolution code 2 means the task was skipped
			if (2 == resolutionCode)
				return RestResponseUtils.construct409ConflictResponse(isAnonymous(), "Create File Link Failed", "File Link Exists");
		}
		
		//return the response
		URI location = buildFoldersFileLocationURI(fFileGUID);
		// Otherwise the answer is 201 with the link location, or a null location when fFileGUID is
		// unset.
		return RestResponseUtils.construct201CreatedResponse(location);
	}
	
	/**
	 * capabilities
	 * 
	 * @return Response
	 * 
	 * Process
	 * 		grab URL parameters
	 * 		send correct parameters to service
	 * 		call FLD_TEST_USER_CAPABILITIES service
	 * 		construct the bean and return the response.
	 */
	public Response capabilities(Map<String, String> params)
	{
		//grab all valid parameters from the URL
		initServiceBinder(params);
		
		String capabilities = m_binder.getLocal("testedCapabilities"); 

		// The requested names come from the binder key testedCapabilities and are split on commas
		// by parseArray.
		List<String> capabilitiesList = StringUtils.parseArray(capabilities, ',', '^');
		
		//check if they are valid capabilities
		for (String capability : capabilitiesList)
		{
			// Every name is checked against the Capability enum before any service call; valueOf
			// matches names exactly and throws for an unknown one, which is answered with 400
			// naming the first bad capability, e.g. a,b with only b unknown reports b.
			try
			{
				FoldersServiceHandler.Capability.valueOf(capability);
			}
			catch (Exception invalid)
			{
				Report.warning("idcrest", "error testing capabilities -- bad capabilities", invalid);
				return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Testing Capabilities Failed",  
						String.format("The capability '%s' is not supported.", capability));
			}
				
		}
		
		//call the service
		try
		{
			executeService("FLD_TEST_USER_CAPABILITIES");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error testing capabilities", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Testing Capabilities Failed");
		}
		
		//construct the bean and return the response
		DataResultSet testResults = (DataResultSet) m_binder.getResultSet("TestResults");
		
		// One bean is built per requested name, in request order and with duplicates kept;
		// capabilityValue is read from the TestResults column of the same name and parsed to an
		// Integer.
		ArrayList<GenericBean> items = new ArrayList<GenericBean>();
		
		for (String capability : capabilitiesList)
		{
			GenericBean bean = new GenericBean();
			bean.set("capabilityName", capability);
			String val = testResults.getStringValueByName(capability);
			Integer beanVal = Integer.parseInt(val);
			bean.set("capabilityValue", beanVal);
			items.add(bean);
		}

		GenericBean responseBean = new GenericBean();
		// count is the number of names requested, which equals the number of items.
		responseBean.set("count", capabilitiesList.size());
		responseBean.set("items", items);
		
		String json =  JsonUtils.convertBeanToJSON(responseBean);
		return Response.status(Response.Status.OK).entity(json).build();
	}
	
	/**
	 * Streams a folder file's content: the file GUID is mapped to its dDocName, version, rendition
	 * and caching options are set in the binder, GET_FILE runs, and constructFileResponse builds
	 * the response from the binder state.
	 */
	public Response downloadFile(Map<String, String> params)
	{
		//grab all valid parameters from the URL
		initServiceBinder(params);
		
		String fFileGUID = m_binder.getLocal("fFileGUID"); //this is the id of the file.
		
		// The GUID is resolved to a dDocName through FoldersUtils; a null or empty result is
		// answered with 404 before any service runs.
		String dDocName = FoldersUtils.getdDocNameFromDB(fFileGUID);
		
		if (dDocName == null || dDocName.isEmpty())
		{
			return RestResponseUtils.construct404ErrorResponse(isAnonymous(), "Downloading Document Failed", 
					"This item does not exist.", -16);
		}
		
		m_binder.putLocal("dDocName", dDocName);
		
		//check for version or versionSelectionMethod
		FilesRestUtils.setVersionAndVersionSelectionMethod(m_binder, params);
		
		// The lowercase rendition key is preferred and the capitalized Rendition is the fallback;
		// with neither, no Rendition is set.
		String rendition = params.getOrDefault("rendition", params.get("Rendition"));
		if (rendition != null)
			m_binder.putLocal("Rendition", rendition);
		
		// The same environment flag both asks GET_FILE to stream to a file path and tells
		// constructFileResponse how to build the response, so the two always agree.
		boolean cacheDownloadOverRESTToFileSystem = SharedObjects.getEnvValueAsBoolean("CacheDownloadOverRESTToFileSystem", false);
		if (cacheDownloadOverRESTToFileSystem)
			m_binder.putLocal("ForceDownloadStreamToFilepath", "1");

		//call the service
		try
		{
			executeService("GET_FILE");
		}
		catch (ServiceException e)
		{
			Report.warning("idcrest", "error downloading document", e);
			return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Downloading Document Failed");
		}

		return RestResponseUtils.constructFileResponse(this, cacheDownloadOverRESTToFileSystem);
	}
	

	/****************************************************************************/
	/************************************UTILS***********************************/
	/****************************************************************************/
	/**
	 * Builds an ArrayList including all the Folderbeans in the dataResultSet
	 * 
	 * @param rs - a DataResultSet of information regarding folders
	 * 
	 * @return ArrayList<FolderFoldersBean>
	 */
	protected ArrayList<FolderFoldersBean> buildFoldersInfoTable(DataResultSet rs)
	{
		//create the return ArrayList.
		ArrayList<FolderFoldersBean> items =  new ArrayList<FolderFoldersBean>();
		
		//used for adding additonal fields into bean
		List<FieldInfo> flds = RestImplementationUtils.getAdditionalFieldsInfo(rs, FolderFoldersBean.class);
		
		//begin to iterate through the Result Set rows and add them to the set
		rs.first();
		// rs.first() rewinds the cursor so earlier reads do not shift the start; each row becomes
		// one bean in row order and the cursor is left past the last row. An empty set gives an
		// empty list, which is why callers check isEmpty before get(0).
		while(rs.isRowPresent())
		{
			FolderFoldersBean bean = new FolderFoldersBean();
			// Every known column, counts, sizes and dates included, is copied into the bean as a
			// string.
			bean.setfFolderGUID(rs.getStringValueByName("fFolderGUID"));
			bean.setfParentGUID(rs.getStringValueByName("fParentGUID"));
			bean.setfFolderName(rs.getStringValueByName("fFolderName"));
			bean.setfFolderType(rs.getStringValueByName("fFolderType"));
			bean.setfInhibitPropagation(rs.getStringValueByName("fInhibitPropagation"));
			bean.setfPromptForMetadata(rs.getStringValueByName("fPromptForMetadata"));
			bean.setfIsContribution(rs.getStringValueByName("fIsContribution"));
			bean.setfIsInTrash(rs.getStringValueByName("fIsInTrash"));
			bean.setfRealItemGUID(rs.getStringValueByName("fRealItemGUID"));
			bean.setfLibraryType(rs.getStringValueByName("fLibraryType"));
			bean.setfIsLibrary(rs.getStringValueByName("fIsLibrary"));
			bean.setfDocClasses(rs.getStringValueByName("fDocClasses"));
			bean.setfTargetGUID(rs.getStringValueByName("fTargetGUID"));
			bean.setfApplication(rs.getStringValueByName("fApplication"));
			bean.setfOwner(rs.getStringValueByName("fOwner"));
			bean.setfCreator(rs.getStringValueByName("fCreator"));
			bean.setfLastModifier(rs.getStringValueByName("fLastModifier"));
			bean.setfCreateDate(rs.getStringValueByName("fCreateDate"));
			bean.setfLastModifiedDate(rs.getStringValueByName("fLastModifiedDate"));
			bean.setfSecurityGroup(rs.getStringValueByName("fSecurityGroup"));
			bean.setfDocAccount(rs.getStringValueByName("fDocAccount"));
			bean.setfClbraUserList(rs.getStringValueByName("fClbraUserList"));
			bean.setfClbraAliasList(rs.getStringValueByName("fClbraAliasList"));
			bean.setfClbraRoleList(rs.getStringValueByName("fClbraRoleList"));
			bean.setfFolderDescription(rs.getStringValueByName("fFolderDescription"));
			bean.setfChildFoldersCount(rs.getStringValueByName("fChildFoldersCount"));
			bean.setfChildFilesCount(rs.getStringValueByName("fChildFilesCount"));
			bean.setfFolderSize(rs.getStringValueByName("fFolderSize"));
			bean.setfAllocatedFolderSize(rs.getStringValueByName("fAllocatedFolderSize"));
			bean.setfAllocatorParentFolderGUID(rs.getStringValueByName("fAllocatorParentFolderGUID"));
			bean.setfApplicationGUID(rs.getStringValueByName("fApplicationGUID"));
			bean.setfIsReadOnly(rs.getStringValueByName("fIsReadOnly"));
			bean.setfIsACLReadOnlyOnUI(rs.getStringValueByName("fIsACLReadOnlyOnUI"));
			
			//add any additional attributes.
			for (FieldInfo field : flds)
				bean.set(field.m_name, rs.getStringValueByName(field.m_name), field);
			
			//add the bean to the array and continue
			items.add(bean);
			// Columns listed by getAdditionalFieldsInfo for this bean class were set by name with
			// their FieldInfo above; next() must stay at the end of the loop, or isRowPresent
			// never turns false.
			rs.next();
		}
		
		return items;
	}
	
	/**
	 * Builds an ArrayList including all the Filebeans in the dataResultSet
	 * 
	 * @param rs - a DataResultSet of information regarding file
	 * 
	 * @return ArrayList<FolderFilesBean>
	 */
	protected ArrayList<FolderFilesBean> buildFilesInfoTable(DataResultSet rs)
	{
		//create the return ArrayList.
		ArrayList<FolderFilesBean> items =  new ArrayList<FolderFilesBean>();
		
		//get all the fields for adding any additional fields
		//used for adding additonal fields into bean
		List<FieldInfo> flds = RestImplementationUtils.getAdditionalFieldsInfo(rs, FolderFilesBean.class);

		rs.first();
		// Same loop as buildFoldersInfoTable but with file columns such as dDocName and the
		// revision IDs, and with extra columns looked up for FolderFilesBean.
		while(rs.isRowPresent())
		{
			FolderFilesBean bean = new FolderFilesBean();
			
			//add all the information to the bean
			bean.setfFileGUID(rs.getStringValueByName("fFileGUID"));
			bean.setfParentGUID(rs.getStringValueByName("fParentGUID"));
			bean.setfTargetGUID(rs.getStringValueByName("fTargetGUID"));
			bean.setfFileName(rs.getStringValueByName("fFileName"));
			bean.setfPublishedFileName(rs.getStringValueByName("fPublishedFileName"));
			bean.setfFileType(rs.getStringValueByName("fFileType"));
			bean.setfIsInTrash(rs.getStringValueByName("fIsInTrash"));
			bean.setfRealItemGUID(rs.getStringValueByName("fRealItemGUID"));
			bean.setfDocClass(rs.getStringValueByName("fDocClass"));
			bean.setfInhibitPropagation(rs.getStringValueByName("fInhibitPropagation"));
			bean.setdDocName(rs.getStringValueByName("dDocName"));
			bean.setdRevisionID(rs.getStringValueByName("dRevisionID"));
			bean.setdPublishedRevisionID(rs.getStringValueByName("dPublishedRevisionID"));
			bean.setfApplication(rs.getStringValueByName("fApplication"));
			bean.setfOwner(rs.getStringValueByName("fOwner"));
			bean.setfCreator(rs.getStringValueByName("fCreator"));
			bean.setfLastModifier(rs.getStringValueByName("fLastModifier"));
			bean.setfCreateDate(rs.getStringValueByName("fCreateDate"));
			bean.setfLastModifiedDate(rs.getStringValueByName("fLastModifiedDate"));
			bean.setfSecurityGroup(rs.getStringValueByName("fSecurityGroup"));
			bean.setfDocAccount(rs.getStringValueByName("fDocAccount"));
			bean.setfClbraUserList(rs.getStringValueByName("fClbraUserList"));
			bean.setfClbraAliasList(rs.getStringValueByName("fClbraAliasList"));
			bean.setfClbraRoleList(rs.getStringValueByName("fClbraRoleList"));
			bean.setfIsACLReadOnlyOnUI(rs.getStringValueByName("fIsACLReadOnlyOnUI"));

			//add any additional attributes.
			for (FieldInfo field : flds)
				bean.set(field.m_name, rs.getStringValueByName(field.m_name), field);
			
			//add the bean to the array and continue
			items.add(bean);
			rs.next();
		}
		
		return items;
	}
	
	/**
	 * Build the URI for a Folder's Location
	 * 
	 * @param String fFolderGUID
	 * 
	 * @return URI location
	 */
	protected URI buildFolderLocationURI(String fFolderGUID)
	{
		// A null GUID yields null rather than a URI; otherwise the fixed v1.1 folders path with
		// the GUID appended goes to constructLocationURI.
		if (fFolderGUID != null)
		{
			String foldersFilePath = "/documents/wcc/api/v1.1/folders/" + fFolderGUID;
			return constructLocationURI(foldersFilePath);
		}
		
		return null;
	}
	
	/***
	 * Build the URI for a Folders file Location
	 * 
	 * @param String fFileGUID
	 * 
	 * @return URI
	 */
	protected URI buildFoldersFileLocationURI(String fFileGUID)
	{
		// Same as buildFolderLocationURI, but under the files sub-path of folders.
		if (fFileGUID != null)
		{
			String foldersFilePath = "/documents/wcc/api/v1.1/folders/files/" + fFileGUID;
			return constructLocationURI(foldersFilePath);
		}
		
		return null;
	}
	
	/***
	 * Takes in a string and parses it ot find the sort fields as well as add it to the binder.
	 * 
	 * @param orderBy
	 */
	protected void prepareSortFields(String orderBy)
	{
		// Nothing is written when orderBy is null or empty, leaving the binder's sort keys
		// untouched.
		if (orderBy != null && orderBy.length() > 0)
		{
			String SortField;
			String SortOrder;
			String[] sortParams = null;
			SortField = "dInDate";
			SortOrder = "Desc";

			// The part before the first colon is the field and the part after it the order, both
			// trimmed: ' fFolderName : Asc ' gives fFolderName and Asc, while fFolderName alone
			// keeps the Desc default. The dInDate default is always replaced by sortParams[0], and
			// anything after a second colon is ignored.
			sortParams = orderBy.split(":");
			SortField = sortParams[0].trim();
			if (sortParams.length > 1)
			{
				SortOrder = sortParams[1].trim();
			}
			m_binder.putLocal("SortField", SortField);
			m_binder.putLocal("SortOrder", SortOrder);
		}
	}
	
	/**
	 * Add the itemCount into the binder.
	 */
	protected void prepareItemCount()
	{
		String limit = m_binder.getLocal("limit");
		if (limit != null)
			limit = limit.trim();

		// limit is trimmed, parsed with 20 as the fallback and capped at 100: 250 gives 100, 50
		// gives 50, no limit gives 20. The result is written to both itemCount and limit so later
		// reads see the capped value.
		int itemCount = Math.min(NumberUtils.parseInteger(limit, 20), 100);
		m_binder.putLocal("itemCount", "" + itemCount);
		m_binder.putLocal("limit", "" + itemCount);
	}
	
	/**
	 * prepares the query and adds it to the binder.
	 */
	protected void prepareQuery()
	{
		// The trimmed q is mirrored into QueryText; without q both keys are set to the empty
		// string, so searchItems always has a QueryText to report.
		String q = m_binder.getLocal("q");
		if (q != null)
		{
			q = q.trim();
			
			m_binder.putLocal("QueryText", q);
			m_binder.putLocal("q", q);
		}
		else
		{
			m_binder.putLocal("QueryText", "");
			m_binder.putLocal("q", "");
		}
	}

	/**
	 * Returns a fixed release-information string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 174986 $";
	}
}
