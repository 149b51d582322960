/*
 * Sends REST calls to the configured DCS server through one shared static HTTPClient and turns the
 * replies into Maps. Every call follows the same path: check that DCS is configured or
 * configuring, build headers with Basic auth plus the caller's extras, then open either a JSON
 * request or a multipart upload. The reply is read with getDCSRestResponseEx for JSON bodies or
 * getDCSFileFromResponse for file downloads. If the reply says the app-link access token has
 * expired and a refresh token was given, a new token is fetched by PUT, written into the caller's
 * header map, and the call is repeated once. Error replies with codes 400, 403, 404 or 500 come
 * back as parsed JSON maps, while other error codes are traced and thrown; init must run before
 * any call so the shared client exists.
 */
package zendatra.documents.client;

import zendatra.client.HTTPClient;
import zendatra.client.HTTPClientState;
import zendatra.common.EncodingUtils;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.documents.DCSJsonUtils;
import zendatra.documents.DCSManager;
import zendatra.documents.DCSUtils;
import zendatra.io.IdcByteHandlerUtils;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds only static members and per-call locals, apart from the shared client and its init flag,
 * so an instance created through the public constructor carries no state of its own.
 */
public class DCSHttpClient {
	public DCSHttpClient() {
	}
	
	/**
	 * Used for every connection, status read and stream read below. It stays null until
	 * initHttpClient runs, so init must be called before any request is made.
	 */
	public static HTTPClient m_DCSHttpClient;
	
	/**
	 * Set only after initHttpClient returns without throwing. A failed build therefore leaves it
	 * false, and the next init call tries again.
	 */
	protected static boolean m_isInitialized = false;

	/**
	 * Repeat calls do nothing once the client exists, so the timeouts are read only at the first
	 * successful call.
	 */
	public static void init() throws ServiceException, DataException {
		if (m_isInitialized == false) {
			initHttpClient();
			m_isInitialized = true;
		}
	}

	/**
	 * Both timeouts come from the environment and default to 10000 when unset. Calling this
	 * directly replaces the shared client even after init has run.
	 */
	public static void initHttpClient() throws ServiceException, DataException {
		int timeout = SharedObjects.getEnvironmentInt("DCSConnectionTimeout", 10000);
		int readTimeout = SharedObjects.getEnvironmentInt("DCSReadTimeout", 10000);
		m_DCSHttpClient = new HTTPClient(timeout, readTimeout);
	}

	/**
	 * Returns true while configuration is still in progress as well as once it is done. This lets
	 * calls made during configuration reach the server.
	 */
	public static boolean isReadyToConnect() {
		if (DCSManager.isDCSConfigured() == false && DCSManager.isDCSConfiguring() == false) {
			return false;
		}
		return true;
	}

	/**
	 * Applies the same test as isReadyToConnect, but throws a combined csDCSNotConfigured /
	 * csDCSUnableToPerformAction message instead of returning false.
	 */
	public static void checkIfReadyToConnect() throws ServiceException {
		if (DCSManager.isDCSConfigured() == false && DCSManager.isDCSConfiguring() == false) {
			String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSNotConfigured", null), LocaleUtils.encodeMessage("csDCSUnableToPerformAction", null));
			throw new ServiceException(msg);
		}
	}

	/**
	 * GET call in DCS
	 * 
	 * @param urlSuffix
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiGETCall(String urlSuffix, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		// All the verb wrappers delegate to restApiCallEx. A token retry can only happen through
		// the forms that take extraHeaders and refreshToken.
		return (restApiCallEx(urlSuffix, "GET", extraHeaders, refreshToken));
	}

	/**
	 * POST call in DCS
	 * 
	 * @param urlSuffix
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiPOSTCall(String urlSuffix, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		return (restApiCallEx(urlSuffix, "POST", extraHeaders, refreshToken));
	}

	/**
	 * PUT call in DCS
	 * 
	 * @param urlSuffix
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiPUTCall(String urlSuffix, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		return (restApiCallEx(urlSuffix, "PUT", extraHeaders, refreshToken));
	}

	/**
	 * DELETE call in DCS
	 * 
	 * @param urlSuffix
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiDELETECall(String urlSuffix, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		return (restApiCallEx(urlSuffix, "DELETE", extraHeaders, refreshToken));
	}

	/**
	 * GET call in DCS
	 * 
	 * @param urlSuffix
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiGETCall(String urlSuffix) throws ServiceException {
		// Passes null headers and a null refresh token, so isRetryCallWithRefreshedToken always
		// returns false and an expired token is never retried.
		return (restApiCallEx(urlSuffix, "GET", null, null));
	}

	/**
	 * POST call in DCS
	 * 
	 * @param urlSuffix
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiPOSTCall(String urlSuffix) throws ServiceException {
		return (restApiCallEx(urlSuffix, "POST", null, null));
	}

	/**
	 * PUT call in DCS
	 * 
	 * @param urlSuffix
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiPUTCall(String urlSuffix) throws ServiceException {
		return (restApiCallEx(urlSuffix, "PUT", null, null));
	}

	/**
	 * DELETE call in DCS
	 * 
	 * @param urlSuffix
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiDELETECall(String urlSuffix) throws ServiceException {
		return (restApiCallEx(urlSuffix, "DELETE", null, null));
	}

	/**
	 * The method string reaches setRequestMethod unchanged. A verb that HttpURLConnection rejects
	 * fails inside createRestRequest and is rethrown as csDCSClientError with code -5.
	 */
	public static Map restApiCall(String urlSuffix, String method) throws ServiceException {
		return (restApiCallEx(urlSuffix, method, null, null));
	}

	/**
	 * REST API Call in DCS
	 * 
	 * @param urlSuffix
	 * @param method
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiCallEx(String urlSuffix, String method, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		// Step 1: Check if DCS is ready to call before initiating a new connection
		checkIfReadyToConnect();

		// Step 2: Creating a new HTTP connection
		HTTPClientState state = null;
		// Plain concatenation with no separator added, so urlSuffix must fit however the
		// configured server URL ends.
		String url = DCSManager.getDCSServerURL() + urlSuffix;
		try {
			// Traces the full URL. Headers are traced separately in getFinalRequestHeader, with
			// the credentials masked.
			Report.trace("hybridecm.client", "REST: " + method + " - URL: " + url, null);

			// Getting headers for request
			Map<String, String> headers = getFinalRequestHeader(extraHeaders, true);

			// Request creation
			state = createRestRequest(m_DCSHttpClient, url, method, headers);
		} catch (Exception e) {
			// Catches any failure from header building or connection setup, including the
			// csDCSInvalidServerConfig thrown when credentials are missing. Each one is rethrown
			// with code -5, and only the original message is kept.
			String msg = LocaleUtils.encodeMessage("csDCSClientError", e.getMessage());
			throw new ServiceException(-5, msg);
		}

		// Step 3: Getting response
		Map responseMap = getDCSRestResponse(state);

		// Step 4: Retry call if access token has expired
		if (isRetryCallWithRefreshedToken(responseMap, extraHeaders, refreshToken)) {
			// The new token is already stored in extraHeaders by the check above. The null refresh
			// token makes the second pass skip the retry test, so there is at most one retry.
			return restApiCallEx(urlSuffix, method, extraHeaders, null);
		}

		// Can be null when the server gave no response stream. Error replies with codes
		// 400/403/404/500 also come back here as maps rather than exceptions.
		return responseMap;
	}

	/**
	 * Identify whether retry call with refreshed access token needs to be
	 * performed
	 * 
	 * @param Map
	 *            response map
	 * @param Map
	 *            extra headers
	 * @param String
	 *            refresh token
	 * 
	 * @return boolean
	 */
	public static boolean isRetryCallWithRefreshedToken(Map responseMap, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {

		// A retry needs all four of these: a refresh token, an AppLinkID header and an AccessToken
		// header. extraHeaders must also be mutable, because the new token is written into it.
		if (DCSUtils.isNullOrEmpty(refreshToken) || extraHeaders == null || DCSUtils.isNullOrEmpty(extraHeaders.get("AppLinkID"))
				|| DCSUtils.isNullOrEmpty(extraHeaders.get("AccessToken"))) {
			return false;
		}

		// Retry call with refreshed token if the response is 'AccessTokenExpired'
		String errorMsg = DCSJsonUtils.getEntryValueAsString(responseMap, "errorMessage", "");
		// A plain substring test on the server's error text. Because the default is an empty
		// string, a reply with no errorMessage entry never triggers a retry.
		if (errorMsg.contains("Access token for app link has expired")) {
			// A failed refresh throws out of the original call. On success the caller's map keeps
			// the new token, so later calls that reuse the same map send it.
			String newAccessToken = restApiRefreshAccessToken(extraHeaders, refreshToken);
			extraHeaders.put("AccessToken", newAccessToken);
			Report.trace("hybridecm.client", "REST: APPLINK - RETRY With Refreshed Access Token.", null);
			return true;
		}
		return false;
	}

	/**
	 * Refreshes Access Token using provided Refresh Token
	 * 
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return String
	 * @throws ServiceException
	 */
	public static String restApiRefreshAccessToken(Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		Map responseMap = null;
		// Works on a copy so RefreshToken is never added to the caller's map. The copy still
		// carries the old AccessToken and the AppLinkID.
		HashMap<String, String> headers = new HashMap<String, String>();
		if (extraHeaders != null) {
			headers.putAll(extraHeaders);
		}
		headers.put("RefreshToken", refreshToken);
		String tokenSuffix = DCSUtils.createRestApiUriSuffix("applinks/token");
		// The refresh request passes a null refresh token, so it can never trigger another refresh
		// and recurse.
		responseMap = restApiPUTCall(tokenSuffix, headers, null);

		DCSUtils.checkDCSRestErrorMessage(responseMap, true);

		String accessToken = DCSJsonUtils.getEntryValueAsString(responseMap, "accessToken", null);
		// A missing or empty accessToken entry is treated as a failure, even when the reply
		// carried no error message.
		if (DCSUtils.isNullOrEmpty(accessToken)) {
			String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSNoAccessInfo", null), LocaleUtils.encodeMessage("csDCSUnableToPerformAction", null));
			throw new ServiceException(msg);
		}
		return accessToken;
	}

	/**
	 * create request with the given method to given URL with given headers and
	 * a JSON content type
	 * 
	 * @param HTTPClient
	 *            httpClient
	 * @param String
	 *            urlString
	 * @param String
	 *            method
	 * @param Map
	 *            <String, String> headers
	 * 
	 * @return HTTPClientState - opened connection
	 */
	public static HTTPClientState createRestRequest(HTTPClient httpClient, String urlString, String method, Map<String, String> headers) throws IOException {
		HTTPClientState state = httpClient.createConnection(urlString, headers);
		HttpURLConnection conn = state.m_connection;
		// Output is enabled even for GET and DELETE. No body is ever written here, so the method
		// set just below is the one that is sent.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod(method);
		// Every request made through this method is labelled as JSON, including the ones without a
		// body.
		conn.setRequestProperty("Content-Type", "application/json");
		IdcStringBuilder msg = new IdcStringBuilder();
		if (SystemUtils.m_verbose) {
			msg.append(" Request method = " + conn.getRequestMethod());
			msg.append("\n Do input = " + conn.getDoInput());
			msg.append("\n Do output = " + conn.getDoOutput());
			Report.trace("httpclient", msg.toString(), null);
		}
		// The method and all request properties must be set before this line, because
		// HttpURLConnection refuses changes to them once it is connected.
		conn.connect();

		// Check headers/ response codes/ encoding
		httpClient.processHeader(state);

		return state;
	}

	/**
	 * Only forwards to restApiUploadCallEx, and keeps its retry behaviour.
	 */
	public static Map restApiUpload(String urlSuffix, String parentGuid, String filename, InputStream inputStream, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		return (restApiUploadCallEx(urlSuffix, parentGuid, filename, inputStream, extraHeaders, refreshToken));
	}

	/**
	 * POST call in DCS (Upload)
	 * 
	 * @param urlSuffix
	 * @param parentGuid
	 * @param filename
	 * @param inputStream
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiUploadCallEx(String urlSuffix, String parentGuid, String filename, InputStream inputStream, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {

		// Step 1: Check if DCS is ready to call before initiating a new connection
		checkIfReadyToConnect();

		// Getting headers for request
		Map<String, String> headers = getFinalRequestHeader(extraHeaders, true);

		// Step 2: Creating a new HTTP connection
		HTTPClientState state = null;
		// Unlike restApiCallEx, the headers were built before this try block. A
		// csDCSInvalidServerConfig from missing credentials therefore reaches the caller unchanged
		// instead of being rewrapped with code -5.
		String url = DCSManager.getDCSServerURL() + urlSuffix;
		// Sending the file reads the caller's stream to its end and closes it, so an upload that
		// may be repeated with a refreshed token sends the file's bytes, which the repeat sends again.
		byte[] content = null;
		try {
			if (!DCSUtils.isNullOrEmpty(refreshToken)) {
				try (InputStream in = inputStream) {
					content = in.readAllBytes();
				}
				inputStream = new ByteArrayInputStream(content);
			}
			Report.trace("hybridecm.client", "REST: POST - URL: " + url, null);
			state = createRestUploadFileRequest(m_DCSHttpClient, url, parentGuid, filename, inputStream, headers);
		} catch (Exception e) {
			String msg = LocaleUtils.encodeMessage("csDCSClientPostError", e.getMessage());
			throw new ServiceException(-5, msg);
		}

		// Step 3: Getting response
		Map responseMap = getDCSRestResponse(state);

		// Step 4: Retry call if access token has expired
		if (isRetryCallWithRefreshedToken(responseMap, extraHeaders, refreshToken)) {
			// Repeats the whole upload once with the refreshed token taken from extraHeaders and
			// the file's bytes kept from the first attempt.
			return restApiUploadCallEx(urlSuffix, parentGuid, filename, new ByteArrayInputStream(content), extraHeaders, null);
		}

		return responseMap;
	}

	/**
	 * GET call in DCS (Download)
	 * 
	 * @param urlSuffix
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiDownload(String urlSuffix, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {
		// Only forwards to restApiDownloadCallEx.
		return (restApiDownloadCallEx(urlSuffix, extraHeaders, refreshToken));
	}

	/**
	 * GET call in DCS (Download)
	 * 
	 * @param urlSuffix
	 * @param extraHeaders
	 * @param refreshToken
	 * 
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map restApiDownloadCallEx(String urlSuffix, Map<String, String> extraHeaders, String refreshToken) throws ServiceException {

		// Step 1: Check if DCS is ready to call before initiating a new connection
		checkIfReadyToConnect();

		// Getting headers for request
		Map<String, String> headers = getFinalRequestHeader(extraHeaders, true);

		// Step 2: Creating a new HTTP connection
		HTTPClientState state = null;
		String url = DCSManager.getDCSServerURL() + urlSuffix;
		try {
			Report.trace("hybridecm.client", "REST: GET - URL: " + url, null);
			// Always uses GET. The reply is treated as a file body, not JSON, and is saved to a
			// temp file by getDCSFileFromResponse.
			state = createRestRequest(m_DCSHttpClient, url, "GET", headers);

		} catch (Exception e) {
			String msg = LocaleUtils.encodeMessage("csDCSClientGetError", e.getMessage());
			throw new ServiceException(-5, msg);
		}

		// Step 3: Getting response
		Map responseMap = getDCSFileFromResponse(state);

		// Step 4: Retry call if access token has expired
		if (isRetryCallWithRefreshedToken(responseMap, extraHeaders, refreshToken)) {
			// Repeats the download once with the refreshed token. As in the other calls, the null
			// refresh token stops any further retry.
			return restApiDownloadCallEx(urlSuffix, extraHeaders, null);
		}

		// On success the map holds primaryFile (the name from the server) and primaryFile:path
		// (the local temp path), plus the status code.
		return responseMap;
	}

	/**
	 * create POST request to given URL with given headers and the file sent as
	 * multipart form data
	 * 
	 * @param HTTPClient
	 *            httpClient
	 * @param String
	 *            urlString
	 * @param String
	 *            parentGuid
	 * @param String
	 *            filename
	 * @param InputStream
	 *            inputStream
	 * @param Map
	 *            <String, String> headers
	 * 
	 * @return HTTPClientState - opened connection
	 */
	public static HTTPClientState createRestUploadFileRequest(HTTPClient httpClient, String urlString, String parentGuid, String filename, InputStream inputStream, Map<String, String> headers)
			throws IOException {

		HTTPClientState state = httpClient.createConnection(urlString, headers);
		HttpURLConnection conn = state.m_connection;
		conn.setDoOutput(true);
		conn.setDoInput(true);
		// There is no explicit connect here. getOutputStream inside addFileAsStream opens the
		// connection, so the method and properties must already be set at that point.
		conn.setRequestMethod("POST");

		// Add file
		addFileAsStream(state, parentGuid, filename, inputStream);

		// Setting the POST request
		IdcStringBuilder msg = new IdcStringBuilder();
		// This trace runs after the body is sent, so the Content-Type it shows is the multipart
		// value added by addFileAsStream.
		if (SystemUtils.m_verbose) {
			msg.append(" Request method = " + conn.getRequestMethod());
			msg.append(" Request Content-Type = " + conn.getRequestProperty("Content-Type"));
			msg.append("\n Do input = " + conn.getDoInput());
			msg.append("\n Do output = " + conn.getDoOutput());
			Report.trace("hybridecm.client", msg.toString(), null);
		}

		// Check headers/ response codes/ encoding
		httpClient.processHeader(state);
		// The response headers are only processed after addFileAsStream has closed the output
		// stream and so finished the request body.
		return state;
	}

	/**
	 * write the multipart/form-data body (JSON parameters and the file) to the
	 * opened connection
	 * 
	 * @param state
	 *            HTTPClientState opened connection
	 * @param parentGuid
	 *            String parentGuid
	 * @param filename
	 *            String filename
	 * @param inputStream
	 *            InputStream file inputStream
	 */
	public static void addFileAsStream(HTTPClientState state, String parentGuid, String filename, InputStream inputStream) throws IOException {
		// The boundary changes with each millisecond because it ends in the current time as hex.
		// For example, a clock reading of 255 gives HybridECMBoundaryff.
		String boundaryText = "HybridECMBoundary" + Long.toHexString(System.currentTimeMillis());
		String CRLF = "\r\n";
		HttpURLConnection conn = state.m_connection;
		String requestContentType = "multipart/form-data; boundary=" + boundaryText;
		// The header carries the bare boundary so the server can split the parts. The body lines
		// below add the leading dashes.
		conn.addRequestProperty("Content-Type", requestContentType);
		Report.trace("hybridecm.client", "Request Content-Type = " + requestContentType, null);

		// Each part starts with "--" plus the boundary. The final delimiter also ends with "--".
		String boundary = "--" + boundaryText;
		OutputStream out = conn.getOutputStream();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(boundary).append(CRLF);
		strBuilder.append("Content-Disposition: form-data; name=\"jsonInputParameters\"").append(CRLF);
		strBuilder.append(CRLF);
		// With a null parentGuid the jsonInputParameters part keeps its headers and blank line,
		// but has no body line before the next boundary.
		if (parentGuid != null) {
			strBuilder.append("{\"parentID\":\"");
			strBuilder.append(parentGuid);
			strBuilder.append("\"}");
			strBuilder.append(CRLF);
		}
		strBuilder.append(boundary).append(CRLF);
		strBuilder.append("Content-Disposition: form-data; name=\"primaryFile\"; filename=\"");
		strBuilder.append(filename);
		strBuilder.append("\"").append(CRLF);
		strBuilder.append("Content-Type: application/octet-stream").append(CRLF);
		strBuilder.append(CRLF);
		Report.trace("hybridecm.client", "multipart/form-data - Form Data" + strBuilder.toString(), null);
		// The part headers, including the filename, are sent as UTF-8 bytes. They are flushed
		// before any file data is copied.
		byte[] b = StringUtils.getBytes(strBuilder.toString(), "UTF-8");
		out.write(b);
		out.flush();

		// Reading file and sending
		Report.trace("hybridecm.client", "multipart/form-data - Sending File...", null);
		// Allocates a new 1 MiB copy buffer on each upload.
		byte[] m_buffer = new byte[1048576];
		// copy the file.
		long start = System.currentTimeMillis();
		long totalBytesRead = 0;
		try {
			totalBytesRead = IdcByteHandlerUtils.copyStreamWithListenerAndBuffer(inputStream, out, -1, null, state, m_buffer);
		} catch (IOException e) {
			FileUtils.closeObject(out);
			conn.disconnect();
			throw e;
		} finally {
			// Always closes the caller's stream, whether or not the copy succeeds. The trace
			// converts bytes per second to thousands: 2,000,000 bytes in 1000 ms gives 2,000,000 /
			// 1 / 1000 = 2000.
			inputStream.close();
			long duration = System.currentTimeMillis() - start;
			Report.trace("hybridecm.client", "stored " + totalBytesRead + " in " + duration + "ms.  " + ((double) totalBytesRead) / (((double) duration) / 1000) / 1000 + " KBps", null);
		}

		// Flush and build end boundry
		out.flush();

		// Writing the end of the multipart
		strBuilder = new StringBuilder();
		// The leading CRLF ends the file data, and "--boundary--" closes the form. No CRLF is
		// written after it.
		strBuilder.append(CRLF);
		strBuilder.append(boundary).append("--");
		Report.trace("hybridecm.client", "multipart/form-data - End Form " + strBuilder.toString(), null);
		b = StringUtils.getBytes(strBuilder.toString(), "UTF-8");
		out.write(b);
		out.flush();
		// Closing the stream completes the request, which must happen before processHeader reads
		// the reply.
		out.close();
	}

	public static Map getDCSRestResponse(HTTPClientState state) throws ServiceException {
		// Passes false, so an HTTP error message thrown from here leaves out the IOException text.
		return getDCSRestResponseEx(state, false);
	}

	/**
	 * @param HTTPClientState
	 *            state
	 * 
	 * @return Map
	 */
	public static Map getDCSRestResponseEx(HTTPClientState state, boolean isAddError) throws ServiceException {
		// A null state means no connection was made, and that is reported as
		// csDCSFailedToReceiveResponse with code -5.
		if (state == null) {
			String msg = LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", null);
			throw new ServiceException(-5, msg);
		}
		Map responseMap = null;
		InputStream is = null;
		// The status is read before the body. A timeout here becomes a -5 ServiceException before
		// any stream is opened.
		int responseCode = getResponseCode(state);

		try {
			is = m_DCSHttpClient.getResponseInputStream(state, false);
			// A null stream leaves responseMap null. The method then returns null and no status
			// entry is added.
			if (is != null) {
				responseMap = parseRestJsonReponse(is);
			}
		} catch (IOException inputError) {
			// Read the error response
			responseMap = handleRestErrorResponse(state, inputError, responseCode);
			// handleRestErrorResponse returns null only when the server sent no error stream. In
			// that case the bare HTTP code is thrown with code -1.
			if (responseMap == null) {
				Report.trace("hybridecm.client", "Error while parsing response - Reponse Code: " + responseCode + " error message: " + inputError.getMessage(), null);
				String msg = LocaleUtils.encodeMessage("csDCSClientHttpErrorCode", null, Integer.valueOf(responseCode));
				// Only when isAddError is true does the message gain the IOException text.
				if (isAddError)
					msg = LocaleUtils.appendMessage(msg, inputError.getMessage());
				throw new ServiceException(-1, msg);
			}
		} finally {
			// On the error path the stream variable stays null, so only the disconnect runs.
			if (is != null) {
				FileUtils.closeObject(is);
			}
			state.m_connection.disconnect();
		}

		// Record the HTTP status code in the response
		if (responseMap != null) {
			// Stored as a string, so 404 becomes "404". This is how callers can tell a parsed
			// error map from a success map, and the parsed map must accept new entries.
			responseMap.put("DCS_HTTP_STATUS_CODE", Integer.toString(responseCode));
		}
		return responseMap;
	}

	/**
	 * This method checks the given {@code HTTPClientState} state. If it is null
	 * it throws ServiceException, otherwise the response file is stored in
	 * DataBinder.m_tempDir and its path and name are returned in the map.
	 * 
	 * @param state {@code HTTPClientState}
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map getDCSFileFromResponse(HTTPClientState state) throws ServiceException {
		if (state == null) {
			String msg = LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", null);
			throw new ServiceException(-5, msg);
		}
		Map responseMap = null;
		InputStream is = null;
		int responseCode = getResponseCode(state);

		try {
			is = m_DCSHttpClient.getResponseInputStream(state, false);
			if (is != null) {
				// The map is created here and filled by getFileFromStream, so the file keys and
				// the status code end up in the same map.
				responseMap = new HashMap();
				getFileFromStream(state, is, responseMap);
			}
		} catch (IOException inputError) {
			// Read the error response
			responseMap = handleRestErrorResponse(state, inputError, responseCode);
			if (responseMap == null) {
				Report.trace("hybridecm.client", "Error while parsing response - Reponse Code: " + responseCode + " error message: " + inputError.getMessage(), null);
				String msg = LocaleUtils.encodeMessage("csDCSClientHttpErrorCode", null, Integer.valueOf(responseCode));
				// Unlike getDCSRestResponseEx, this has no option to add the IOException text to
				// the thrown message.
				throw new ServiceException(-1, msg);
			}
		} finally {
			if (is != null) {
				FileUtils.closeObject(is);
			}
			state.m_connection.disconnect();
		}

		// Record the HTTP status code in the response
		if (responseMap != null) {
			responseMap.put("DCS_HTTP_STATUS_CODE", Integer.toString(responseCode));
		}

		return responseMap;
	}

	/**
	 * this method to handle file response
	 * 
	 * @param HTTPClientState
	 *            state
	 * @param InputStream
	 *            inputStream
	 * @param Map
	 *            responseMap
	 * @return void
	 * @throws ServiceException
	 */
	public static void getFileFromStream(HTTPClientState state, InputStream inputStream, Map responseMap) throws ServiceException {

		// Without this header there is no way to learn the file name, so the download fails before
		// any data is read.
		String cDisp = state.m_connection.getHeaderField("Content-Disposition");
		if (DCSUtils.isNullOrEmpty(cDisp)) {
			String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSContentDispositionMissing", null), LocaleUtils.encodeMessage("csDCSUnableDownloadDocFile", null));
			throw new ServiceException(-1, msg);
		}

		String fileName = "";
		// Each piece between ';' separators is checked for a filename parameter. Extra parameters
		// such as a size or date simply fail both tests.
		Vector<String> cDistParams = StringUtils.parseArray(cDisp, ';', '^');

		for (int p = 0; p < cDistParams.size(); ++p) {
			String param = cDistParams.elementAt(p);
			// The prefix is 17 characters long. For " filename*=UTF-8''a%20b.pdf", everything
			// after it, "a%20b.pdf", goes to decodeUrlEncodedString.
			int index = param.indexOf("filename*=UTF-8''");
			// Header may filename may also contain string after ; such as;
			// filename*=UTF-8''world_s_wonders_pdf.pdf; modification-date="Thu, 27 Aug
			// 2015 12:45:10 GMT"; size=188871, and primaryFile can have filename*= UTF-8
			// format so consider for it.
			if (index > -1) {
				String encodedFileName = param.substring(index + (17));
				try {
					fileName = StringUtils.decodeUrlEncodedString(encodedFileName, "UTF8");
				} catch (CharConversionException e) {
					Report.trace("hybridecm.client", "Unable to decode file name:  " + encodedFileName + " error: " + e.getMessage(), null);
					String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSErrorDecodingFileName", null, encodedFileName), LocaleUtils.encodeMessage("csDCSUnableDownloadDocFile", null));
					throw new ServiceException(-1, msg);
				}
				// Once the extended form is found the loop stops. It therefore overrides any
				// earlier plain filename, and later ones are never read.
				break;
			}
			index = param.indexOf("filename=");
			if (index > -1) {
				param = param.substring(index + 9);
				int len = param.length();
				// Filename can saves with space and it should be enclosed in quotes so quote it
				// for fetch file name.
				if ((len > 2) && (param.charAt(0) == '\"') && (param.charAt(len - 1) == '\"')) {
					fileName = param.substring(1, len - 1);
				}
			}
		}
		// Also reached when only an unquoted plain filename was present, since that form is never
		// accepted.
		if (DCSUtils.isNullOrEmpty(fileName)) {
			String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSFileNameMissing", null), LocaleUtils.encodeMessage("csDCSUnableDownloadDocFile", null));
			throw new ServiceException(-1, msg);
		}

		// Random file name to keep original extension.
		String tempFileName = "" + DataBinder.getNextFileCounter();
		// The temp name is the next file counter plus the original extension. For example, counter
		// 42 and report.pdf give 42.pdf, so the server's name never becomes part of the local
		// path.
		String ext = FileUtils.getExtension(fileName);
		if (!DCSUtils.isNullOrEmpty(ext)) {
			tempFileName += "." + ext;
		}

		// Create required output stream.
		String tempFilePath = DataBinder.m_tempDir + tempFileName;
		OutputStream out = null;
		byte[] m_buffer = new byte[1048576];

		// copy the file.
		long start = System.currentTimeMillis();
		long totalBytesRead = 0;
		try {
			out = FileUtilsCfgBuilder.getCfgOutputStream(tempFilePath, null);
			totalBytesRead = IdcByteHandlerUtils.copyStreamWithListenerAndBuffer(inputStream, out, -1, null, state, m_buffer);
			out.flush();
		} catch (IOException e) {
			Report.trace("hybridecm.client", "Unable to copy output stream to file:  " + tempFilePath + " error: " + e.getMessage(), null);
			String msg = LocaleUtils.encodeMessage("csDCSUnableDownloadDocFile", null);
			// Any read or write error is traced with the temp path and then reported only as the
			// generic csDCSUnableDownloadDocFile.
			throw new ServiceException(-1, msg);
		} finally {
			// Closes both the response stream and the file on every path. The caller's own finally
			// closes the response stream again.
			FileUtils.closeObjects(inputStream, out);
			long duration = System.currentTimeMillis() - start;
			Report.trace("hybridecm.client", "stored " + totalBytesRead + " in " + duration + "ms.  " + ((double) totalBytesRead) / (((double) duration) / 1000) / 1000 + " KBps", null);
		}
		// The path is stored under primaryFile:path and the server's decoded or unquoted name
		// under primaryFile.
		responseMap.put("primaryFile:path", tempFilePath);
		responseMap.put("primaryFile", fileName);
	}

	public static DataBinder parseIsJavaReponse(InputStream is) throws ServiceException {
		DataBinder responseBinder = null;
		{
			responseBinder = new DataBinder(true);
			// now deserialize response
			try {
				// No charset is given, so the reader uses the platform default. A read error
				// becomes csDCSFailedToReceiveResponse with code -5.
				responseBinder.receive(new BufferedReader(new InputStreamReader(is)));
			} catch (IOException e) {
				String msg = LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", e.getMessage());
				throw new ServiceException(-5, msg);
			}
		}
		return responseBinder;
	}

	public static DataBinder parseIsIDCJsonReponse(InputStream is) throws ServiceException {
		// The binder is created here and filled in place by DCSJsonUtils.
		DataBinder responseBinder = new DataBinder();
		DCSJsonUtils.parseIsIdcJsonReponse(is, responseBinder);
		return responseBinder;
	}

	/**
	 * @param InputStream
	 *            is
	 * @return Map
	 */
	public static Map parseRestJsonReponse(InputStream is) throws ServiceException, IOException {
		// Used both for success bodies and for JSON error bodies on codes 400/403/404/500.
		return DCSJsonUtils.parseRestJsonReponse(is);
	}

	/**
	 * Checks whether response code is an REST error code
	 * 
	 * @param responseCode
	 * 
	 * @return boolean
	 */
	protected static boolean isRestResponseCode(int responseCode) {
		// REST error codes that carry a JSON error body
		if (responseCode != HttpURLConnection.HTTP_BAD_REQUEST // 400
				&& responseCode != HttpURLConnection.HTTP_FORBIDDEN // 403
				&& responseCode != HttpURLConnection.HTTP_NOT_FOUND // 404
				&& responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR) { // 500
			return false;
		} else {
			return true;
		}
	}

	protected static int getResponseCode(HTTPClientState state) throws ServiceException {

		// The start value is never returned: the call either overwrites it or one of the catches
		// throws.
		int responseCode = -98765;
		try {
			responseCode = m_DCSHttpClient.getResponseCode(state);
		} catch (SocketTimeoutException ste) {
			// A timeout passes its message into the thrown text. Other IOExceptions are only
			// traced and thrown without detail.
			String msg = LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", ste.getMessage());
			throw new ServiceException(-5, msg);
		} catch (IOException e1) {
			Report.trace("hybridecm.client", "Unable to retrieve response code. Action failed with error: " + e1.getMessage(), null);
			String msg = LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", null);
			throw new ServiceException(-5, msg);
		}

		return responseCode;
	}

	/**
	 * Determine error type and get error response
	 * 
	 * @param state
	 * @param inputError
	 * @param responseCode
	 * @return Map
	 * @throws ServiceException
	 */
	public static Map handleRestErrorResponse(HTTPClientState state, IOException inputError, int responseCode) throws ServiceException {
		Map errorResponseMap = null;
		InputStream errorStream = null;
		try {
			// A null error stream skips both branches, so null is returned and the caller throws
			// the bare HTTP code.
			errorStream = m_DCSHttpClient.getResponseErrorStream(state);
			if (errorStream != null) {
				if (!isRestResponseCode(responseCode)) { // Check if it is REST response code
					// The generic path always throws after tracing the body. Any map returned from
					// here therefore comes from a parsed JSON error.
					handleGenericErrorResponse(errorStream, responseCode);
					Report.trace("hybridecm.client", "Error while parsing error response stream: " + inputError.getMessage(), null);
					String msg = LocaleUtils.encodeMessage("csDCSClientHttpErrorCode", null, Integer.valueOf(responseCode));
					throw new ServiceException(-1, msg);
				} else {
					errorResponseMap = handleRestJsonErrorResponse(errorStream, responseCode);
				}
			}
		} catch (IOException error) {
			// Covers IOExceptions from fetching the error stream. The ServiceException thrown
			// above is not an IOException, so it passes through unchanged.
			throw new ServiceException(-1, generateErrorString(error, responseCode));
		} finally {
			if (errorStream != null) {
				FileUtils.closeObject(errorStream);
			}
		}
		return errorResponseMap;
	}

	/**
	 * Method to Handle REST (JSON) error messages
	 * 
	 * @param errorStream
	 * @param responseCode
	 * 
	 * @return Map
	 * 
	 * @throws ServiceException
	 */
	protected static Map handleRestJsonErrorResponse(InputStream errorStream, int responseCode) throws ServiceException {
		Map errorResponseMap = null;

		try {
			// Parse failures become a ServiceException through generateErrorString. A successful
			// parse is returned to the caller even when errorMessage and errorCode are absent,
			// which are traced as null.
			errorResponseMap = parseRestJsonReponse(errorStream);
			String errorMsg = DCSJsonUtils.getEntryValueAsString(errorResponseMap, "errorMessage", null);
			String errorCode = DCSJsonUtils.getEntryValueAsString(errorResponseMap, "errorCode", null);
			Report.trace("hybridecm.client", "Request failed with HTTP Code: " + responseCode + " Error Code: " + errorCode + " Error Message: " + errorMsg, null);
		} catch (IOException e) {
			throw new ServiceException(-1, generateErrorString(e, responseCode));
		}

		return errorResponseMap;
	}

	/**
	 * Method to handle a non-REST Error (i.e None JSON error messages)
	 * 
	 * @param errorStream
	 * @param responseCode
	 * 
	 * @throws ServiceException
	 */
	protected static void handleGenericErrorResponse(InputStream errorStream, int responseCode) throws ServiceException {
		try {
			// Get the error message returned from the server
			InputStreamReader esr = new InputStreamReader(errorStream);
			char[] charArray = new char[1024];
			IdcStringBuilder errStringBuilder = new IdcStringBuilder();
			int numCharsRead;
			String responseStr = "";

			if (esr != null) {
				while ((numCharsRead = esr.read(charArray)) > 0) {
					errStringBuilder.append(charArray, 0, numCharsRead);
				}
				esr.close();
			}
			errorStream.close();

			if (errStringBuilder.length() > 0) {
				responseStr = errStringBuilder.toString();
			}
			// An empty body is traced as an empty message. The body text is only traced and never
			// placed in the exception.
			Report.trace("hybridecm.client", "Request failed with HTTP code: " + responseCode + " and error message: " + responseStr, null);
		} catch (IOException e) {
			throw new ServiceException(-1, generateErrorString(e, responseCode));
		}
	}

	/**
	 * a method to generate error message and create trace
	 * 
	 * @param IOException error
	 * @param responseCode
	 * @return String
	 */
	public static String generateErrorString(IOException error, int responseCode) {
		// Traced under hybridecm rather than hybridecm.client, so it is only visible when that
		// category is enabled.
		Report.trace("hybridecm", "Error while parsing error response stream: " + error.getMessage(), null);
		return LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSClientHttpErrorCode", null, Integer.toString(responseCode)), LocaleUtils.encodeMessage("csDCSFailedToParseErrorResponse", null));
	}

	/**
	 * @param Map
	 *            extraHeaders
	 * @param boolean
	 *            isAddDCSAuth
	 * @return Map
	 * @throws ServiceException
	 */
	protected static Map<String, String> getFinalRequestHeader(Map<String, String> extraHeaders, boolean isAddDCSAuth) throws ServiceException {

		// A fresh map is built on every call, so the caller's extraHeaders is never changed here.
		Map<String, String> headers = new HashMap<String, String>();
		if (isAddDCSAuth) {

			// get Basic authentication headers
			String authHeaderParam = getDCSBasicAuthHeaderValue();
			// The Basic value is added first, so an extra header with the exact key Authorization
			// replaces it. HashMap keys are case-sensitive, so "authorization" would become a
			// second entry.
			headers.put("Authorization", "Basic " + authHeaderParam);
		}

		// add extra parameters if there are, case-sensitive
		if (extraHeaders != null) {
			headers.putAll(extraHeaders);
		}

		// Trace the request headers, masking credentials and tokens
		if (headers != null) {
			IdcStringBuilder msg = new IdcStringBuilder();
			msg.append("Request headers:");
			for (String key : headers.keySet()) {
				String value = headers.get(key);
				// Masks by case-insensitive key match, so credentials and tokens never reach the
				// trace whatever their case.
				if ("Authorization".equalsIgnoreCase(key) || "AccessToken".equalsIgnoreCase(key) || "RefreshToken".equalsIgnoreCase(key)) {
					value = "*****";
				}
				msg.append("\n" + key + " = " + value);
			}
			Report.trace("hybridecm.client", msg.toString(), null);
		}

		return headers;
	}

	/**
	 * Creates a base64 encoded string of login credentials of DCS instance.
	 * 
	 * @return String encoded login credential string
	 * @throws ServiceException
	 */
	protected static String getDCSBasicAuthHeaderValue() throws ServiceException {
		String userName = DCSManager.getDCSUserName();
		byte[] authStringBytes = DCSManager.getDCSAuthByteArray();
		// The user name must be non-empty, but only the bytes from getDCSAuthByteArray are
		// encoded. Base64 turns every 3 bytes into 4 characters.
		if (userName != null && !userName.isEmpty() && authStringBytes != null && authStringBytes.length > 0) {
			char[] chars = EncodingUtils.encodeBase64(authStringBytes, 0, authStringBytes.length, null, 0, 0);
			return new String(chars);
		} else {
			// Thrown without an error code. restApiCallEx rewraps it with code -5, while the
			// upload and download calls let it through unchanged.
			String msg = LocaleUtils.encodeMessage("csDCSInvalidServerConfig", null);
			throw new ServiceException(msg);
		}
	}

	/**
	 * Returns a fixed descriptor string and ignores arg.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 134422 $";
	}
}
