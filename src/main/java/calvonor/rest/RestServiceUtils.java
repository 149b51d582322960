/*
 * Holds the shared names, name tables and error-to-status rules used when a REST call is served by
 * an internal service. setHttpErrorCode reads the "restoperation" entry of the request parameters
 * and hands the service result map to one helper per operation. Each helper scans the
 * StatusMessageKey text for known key substrings to pick 403, 400 or a default 500.
 * sanitizeInputParameters copies REST query names onto internal names in the same map;
 * outputParamMapping gives the reverse naming for responses.
 */
package calvonor.rest;

import calvonor.common.ServiceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response.Status;

public class RestServiceUtils {

	// keys used to store the result sets, option lists and streams
	public final static String RESULT_SET_KEY = "__IDC_RESULT_SETS";

	public final static String OPTION_LIST_KEY = "__IDC_OPTION_LISTS";

	public final static String STREAMS_KEY = "__IDC_STREAMS";

	// standard result set names
	public final static String ACTIVE_COMPONENTS_RS = "ACTIVE_COMPONENTS";

	public final static String DOC_INFO_RS = "DOC_INFO";

	public final static String REVISION_HISTORY_RS = "REVISION_HISTORY";

	public final static String SEARCHRESULTS_RS = "SearchResults";

	public final static String ORIGINAL_DOCINFO_RS = "OriginalDocInfo";

	// initial environment data set names
	public final static String IS_FA = "isFAEnv";

	public final static String MANDATORY_FA_COMPONENT_NAME = "PridaLin";

	// key in the input param map indicating the original REST operation from
	// which this service call is being made
	public final static String REST_OP = "restoperation";

	// REST operations that are mapped to internal services
	public final static String UPLOAD = "upload";
	/**
	 * Has the same value "upload" as UPLOAD, so any comparison with either constant matches
	 * exactly the same requests.
	 */
	public final static String UPLOAD_REVISION = "upload";
	public final static String DOCINFO = "docinfo";
	public final static String DOCINFO_VERSIONS = "docinfoversions";
	public final static String SEARCH = "search";
	public final static String QUICK_SEARCH = "quicksearch";
	public final static String DOWNLOAD = "download";
	public final static String DELETE = "delete";
	public final static String OTHERS = "other_services";

	// output parameter to selectively specify what data to return in the REST
	// response
	public final static String CUSTOM_RESPONSE_INCLUDES = "responseIncludes";

	// output parameter to selectively specify what data not to return in the
	// REST response
	public final static String CUSTOM_RESPONSE_EXCLUDES = "responseExcludes";

	/**
	 * The name sets below are fixed at class load from array literals, and each is a HashSet, so a
	 * contains test does not depend on set size.
	 */
	public final static Set<String> GENERIC_EXPECTED_OUTPUT_KEYS = new HashSet<String>(
			Arrays.asList(new String[] { "StatusCode", "StatusMessage",
					"StatusMessageKey", "XFND_RANDOM", "XFND_SIGNATURE",
					"XFND_CERT_FP", "XFND_SCHEME_ID" }));

	public final static Set<String> DOC_INFO_EXPECTED_OUTPUT_KEYS = new HashSet<String>(
			Arrays.asList(new String[] { "dID", "dDocName", "dDocID",
					"dDocTitle", "dOriginalName", "dSecurityGroup",
					"dDocAccount", "dFormat", "dRevLabel", "dRevClassID",
					"dRevisionID", "dRevRank", "dFileSize", "dExtension",
					"dWebExtension", "dStatus", "dReleaseState", "dRendition1",
					"dRendition2", "dIndexerState", "dPublishType",
					"dPublishState", "dWorkflowState", "dDocOwner", "dUser",
					"dDocCreator", "dDocCreatedDate", "dDocLastModifier",
					"dDocLastModifiedDate", "xComments", "xStorageRule" }));

	public final static Set<String> REVISION_HISTORY_EXPECTED_OUTPUT_KEYS = new HashSet<String>(
			Arrays.asList(new String[] { "dID", "dDocName", "dStatus",
					"dRevLabel", "dRevisionID", "dFormat", "dProcessingState",
					"dDocAuthor", "dInDate", "dOutDate" }));

	public final static Set<String> SEARCH_RESULTS_EXPECTED_OUTPUT_KEYS = new HashSet<String>(
			Arrays.asList(new String[] { "OriginalUnencodedQueryText",
					"ResultCount", "TotalRows", "StartRow", "SortField",
					"SortOrder", "NumPages", "xStorageRule" }));

	/**
	 * maps REST query parameters to internal service parameters
	 */
	public final static Map<String, String> inputParamMapping = new HashMap<String, String>();
	static {
		// Each entry is REST name to internal name; sanitizeInputParameters uses the keys to find
		// REST names and the values as the names to copy them to.
		inputParamMapping.put("version", "dRevLabel");
		inputParamMapping.put("rendition", "Rendition");
		inputParamMapping.put("limit", "ResultCount");
		inputParamMapping.put("offset", "StartRow");
		inputParamMapping.put("querytext", "QueryText");
	}

	public final static Map<String, String> outputParamMapping = new HashMap<String, String>();
	static {
		// maps internal service output parameters to REST response names
		outputParamMapping.put("StatusCode", "errorCode");
		outputParamMapping.put("StatusMessage", "errorMessage");
		outputParamMapping.put("StatusMessageKey", "errorKey");
		outputParamMapping.put("TotalRows", "totalCount");
		outputParamMapping.put("ResultCount", "count");
		outputParamMapping.put("OriginalUnencodedQueryText", "querytext");
		outputParamMapping.put("StartRow", "offset");
		outputParamMapping.put("SortField", "orderby");

		// mapping of WCC doc attributes to REST response names
		outputParamMapping.put("dRevLabel", "version");
		outputParamMapping.put("dOriginalName", "name");
		outputParamMapping.put("dFormat", "mimeType");
		outputParamMapping.put("dFileSize", "size");
		outputParamMapping.put("dDocType", "type");
		outputParamMapping.put("dDocTitle", "title");
		outputParamMapping.put("dDocCreatedDate", "createdTime");
		outputParamMapping.put("dDocLastModifiedDate", "modifiedTime");

		outputParamMapping.put("dDocCreator", "createdBy");
		outputParamMapping.put("dDocLastModifier", "modifiedBy");
		outputParamMapping.put("dDocOwner", "ownedBy");
	}

	/**
	 * Picks the HTTP status for a failed service call: REST_OP selects a helper, and an unknown or
	 * absent operation falls to the generic branch; params must be non-null because get is called
	 * on it directly.
	 */
	public static Status setHttpErrorCode(Map serviceResults,
			Map<String, Object> params) {

		Status httpErrorCode;
		String op = ("" + params.get(REST_OP)); // convert to string just in
												// case REST_OP is not there
												// (null)

		if (op.equals(UPLOAD) || op.equals(UPLOAD_REVISION)) {
			httpErrorCode = setUploadHttpErrorCode(serviceResults, params);
		} else if (op.equals(DOCINFO) || op.equals(DOCINFO_VERSIONS)
				|| op.equals(DELETE)) {
			// Delete shares the doc info rules, so a missing latest revision on delete also yields
			// 400.
			httpErrorCode = setGetDocInfoHttpErrorCode(serviceResults);
		} else if (op.equals(SEARCH) || op.equals(QUICK_SEARCH)) {
			httpErrorCode = setSearchHttpErrorCode(serviceResults, params);
		} else if (op.equals(DOWNLOAD)) {
			httpErrorCode = setDownloadDocHttpErrorCode(serviceResults);
		} else {
			// Concatenating with "" turns a missing key into the text "null", which matches no
			// key, so the result stays 500.
			String errorKey = ("" + serviceResults.get("StatusMessageKey"));
			httpErrorCode = Status.INTERNAL_SERVER_ERROR;
			if (errorKey.contains("csUserInsufficientAccess")) {
				httpErrorCode = Status.FORBIDDEN;
			}
		}

		return httpErrorCode;
	}

	/**
	 * Access denial is checked first, so a key that names both an access error and a field error
	 * gives 403, not 400. Any of the listed check-in, account, ID, date or label keys gives 400. A
	 * revision upload that sends no dDocTitle and fails with a csServiceDataException raised in
	 * validateStandard is also treated as the client's error. Every other key gives 500.
	 */
	public static Status setUploadHttpErrorCode(Map serviceResults,
			Map<String, Object> params) {
		Status httpErrorCode;
		String errorKey = ("" + serviceResults.get("StatusMessageKey"));
		httpErrorCode = Status.INTERNAL_SERVER_ERROR;
		if (errorKey.contains("csUserInsufficientAccess")) {
			httpErrorCode = Status.FORBIDDEN;
		} else if (errorKey.contains("csCheckinPrimaryFileRequired")
				|| errorKey.contains("csCheckinPrimaryFileMissing")
				|| errorKey.contains("csCheckinPrimaryFileIsEmpty")
				|| errorKey.contains("csCheckinPrimaryFileIsDir")
				|| errorKey.contains("csCheckinPrimaryFileFailedAcceptableFilename")
				|| errorKey.contains("csCheckinAlternateFileFailedAcceptableFilename")
				|| errorKey.contains("csCheckinPrimaryAlternateExtensions")
				|| errorKey.contains("csCheckinFieldError_")
				|| errorKey.contains("csRequiredFieldMissing")
				|| errorKey.contains("csCheckinFieldErrorMsg")
				|| (errorKey.contains("csCheckinTitleRequired") 
				|| (params != null
					&& params.get(REST_OP).equals(UPLOAD_REVISION)
					&& params.get("dDocTitle") == null
					&& errorKey.contains("csServiceDataException") 
					&& errorKey.contains("validateStandard") ))
				|| errorKey.contains("csSecurityGroupNotDefined")
				|| errorKey.contains("csCheckinAccountTrailingSlash")
				|| errorKey.contains("csCheckinAccountHasSpaces")
				|| errorKey.contains("csCheckinAccountHasInvalidChars")
				|| errorKey.contains("csAccountNotDefined")
				|| errorKey.contains("syValidationMsgMissing")
				|| errorKey.contains("syValidationInvalidChars")
				|| errorKey.contains("syValidationTooManyChars")
				|| errorKey.contains("syValidationMsgHasSpaces")
				|| errorKey.contains("csNumberInvalidCharacters")
				|| errorKey.contains("csCheckinIDNotValid")
				|| errorKey.contains("csCheckinIDNotDefined")
				|| errorKey.contains("csCheckinIDHasSpaces")
				|| errorKey.contains("csCheckinIDHasInvalidChars")
				|| errorKey.contains("csCheckinIDNotUnique2")
				|| errorKey.contains("csCheckinCreateDateInvalid")
				|| errorKey.contains("csCheckinInDateInvalid")
				|| errorKey.contains("csCheckinOutDateInvalid")
				|| errorKey.contains("csCheckinExpirationDateError")
				|| errorKey.contains("csCheckinRevLabelInvalid")) {
			httpErrorCode = Status.BAD_REQUEST;
		}
		return httpErrorCode;
	}

	/**
	 * Used for docinfo, docinfoversions and delete: 403 for access denial, 400 when no latest
	 * revision exists or the revision label lookup fails, otherwise 500.
	 */
	public static Status setGetDocInfoHttpErrorCode(Map serviceResults) {
		Status httpErrorCode;
		String errorKey = ("" + serviceResults.get("StatusMessageKey"));
		httpErrorCode = Status.INTERNAL_SERVER_ERROR;
		if (errorKey.contains("csUserInsufficientAccess")) {
			httpErrorCode = Status.FORBIDDEN;
		} else if (errorKey.contains("csItemHasNoLatestRevision")
				|| errorKey.contains("csGetFileRevMethodLabel_")) {
			httpErrorCode = Status.BAD_REQUEST;
		}

		return httpErrorCode;
	}

	/**
	 * The download list adds rendition and revision-selection failures to the doc info 400 cases,
	 * since those come from what the caller asked for.
	 */
	public static Status setDownloadDocHttpErrorCode(Map serviceResults) {
		Status httpErrorCode;
		String errorKey = ("" + serviceResults.get("StatusMessageKey"));
		httpErrorCode = Status.INTERNAL_SERVER_ERROR;
		if (errorKey.contains("csUserInsufficientAccess")) {
			httpErrorCode = Status.FORBIDDEN;
		} else if (errorKey.contains("csItemHasNoLatestRevision")
				|| errorKey.contains("csGetFileRevisionSelectionMethodError")
				|| errorKey.contains("csGetFileRevMethodLabel_")
				|| errorKey.contains("csGetFileRenditionNotFound")
				|| errorKey.contains("csGetFileRenditionNotAllowed")
				|| errorKey.contains("csGetFileUnableToFindRevision")) {
			httpErrorCode = Status.BAD_REQUEST;
		}

		return httpErrorCode;
	}

	/**
	 * Search also treats csAppGroupsAccessDenied as 403. A full search (not quicksearch) with no
	 * QueryText entry whose data exception comes from getSearchResults gives 400. QueryText is the
	 * internal name, so the check sees the user's text only if sanitizeInputParameters copied it
	 * from "querytext" first.
	 */
	public static Status setSearchHttpErrorCode(Map serviceResults,
			Map<String, Object> params) {
		String errorKey = ("" + serviceResults.get("StatusMessageKey"));
		Status httpErrorCode = Status.INTERNAL_SERVER_ERROR;
		if (errorKey.contains("csUserInsufficientAccess")
				|| errorKey.contains("csAppGroupsAccessDenied"))
		{
			httpErrorCode = Status.FORBIDDEN;
		} else if (errorKey.contains("csSearchInvalidQueryText")
				|| errorKey.contains("csSearchItemNotPositive")
				|| (params != null && params.get(REST_OP).equals(SEARCH)
						&& params.get("QueryText") == null
						&& errorKey.contains("csServiceDataException") 
						&& errorKey.contains("getSearchResults"))
				|| errorKey.contains("csSortOrderInvalidCharacters")
				|| errorKey.contains("csSortFieldInvalidCharacters")
				|| errorKey.contains("csSearchResultCountTooBig")) {
			httpErrorCode = Status.BAD_REQUEST;
		}

		return httpErrorCode;
	}

	/**
	 * Adds an internal-name entry for each mapped REST name present and leaves the original in
	 * place, e.g. {limit=20} becomes {limit=20, ResultCount=20}. Values are copied unchanged,
	 * including null, and overwrite any internal entry already there.
	 */
	public static void sanitizeInputParameters(
			Map<String, Object> paramMap) throws ServiceException {
		for (String origParam : inputParamMapping.keySet()) {
			if (paramMap.containsKey(origParam)) {
				Object sanitizedValue = paramMap.get(origParam);
				paramMap.put(inputParamMapping.get(origParam), sanitizedValue);
			}
		}
	}

	/**
	 * Returns a fixed release string and ignores its argument.
	 */
	static public Object idcVersionInfo(Object ifc) {
		return "releaseInfo=dev,releaseRevision=$Rev: 172420 $";
	}

}
