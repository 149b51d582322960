/*
 * Runs as a server filter on each servlet request and acts only when the cached filter parameter
 * is "preProcessRequest". It checks whether the lower-cased decoded URI is the webdav path under
 * the CGI root. If it is, it copies the WebDAV request headers, the original URL and the part of
 * the path after the webdav prefix into the active data's additional headers list. The fields hold
 * the arguments of the latest doFilter call for preProcessRequest to read.
 */
package zalleria;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.CalvoNorStaticEnv;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;

// filter that passes WebDAV request headers on to the server
public class WebdavServletFilters implements FilterImplementor {

	public Workspace m_workspace = null;
	public DataBinder m_binder = null;
	public ExecutionContext m_cxt = null;
	
	/**
	 * Looked up in this order; only headers with non-empty values are copied.
	 */
	public static String WEBDAV_HEADERS[] = { "DAV", "DEPTH", "DESTINATION", "IF", "LOCK-TOKEN", "OVERWRITE",
		"STATUS-URI", "TIMEOUT", "IF-NONE-MATCH", "IF-MATCH", "MODIFYAUTH", "CONTENT-LANGUAGE", "URL-ENCODING", "CACHE-CONTROL","IDC-FLDBROWSINGMODE" };
	
  /**
   * Create an instance of this class.
   */
  public WebdavServletFilters() {
  }

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
                throws ServiceException, DataException {
		m_workspace = ws;
		m_binder = binder;
		m_cxt = cxt;
		int returnCode = 0;
		
		Object paramObj = cxt.getCachedObject( "filterParameter" );
		// instanceof is already false for null.
		if( (paramObj != null) && (paramObj instanceof String) ) {
			String param = (String)paramObj;
			if( param.equals( "preProcessRequest" )) {
				returnCode = preProcessRequest();
			}
		}
		return returnCode;
  }

	/**
	 * preProcessRequest - for requests below the webdav path this method adds
	 * the WebDAV request headers, the original URL and the webdav URL to
	 * the $ActiveLocalData.m_additionalHeaders array.
	 * 
	 * If ChunkTransferEnabled is set, it also adds the Transfer-Encoding,
	 * Trailer and X-Expected-Entity-Length headers when present.
   */
	public int preProcessRequest() throws ServiceException, DataException {
		boolean isWebdav = false;
		CalvoNorRequestContext request = (CalvoNorRequestContext) m_cxt.getCachedObject("CalvoNorRequestContext");
		ServletActiveLocalData activeData = request.getActiveData();
		
		String lowerCaseCgiPathRoot = CalvoNorStaticEnv.m_lowerCaseCgiPathRoot;
		// With a root of "/cs/idcplg" (length 10) the prefix is "/cs/idcplg/webdav" and this is
		// 17; the next character must be '/' or the end of the URI, so "/cs/idcplg/webdav/a.doc"
		// matches and "/cs/idcplg/webdavx" does not.
		int beginUrlLength = lowerCaseCgiPathRoot.length() + "/webdav".length();
		if (activeData.m_lowerCaseDecodedUri.startsWith(lowerCaseCgiPathRoot + "/webdav"))
		{
			if (beginUrlLength == activeData.m_lowerCaseDecodedUri.length())
			{
				isWebdav = true;
			}
			else if (activeData.m_lowerCaseDecodedUri.charAt(beginUrlLength) == '/')
			{
				isWebdav = true;
			}
		}
		
		if( isWebdav ) {
			if( activeData.m_additionalHeaders == null ) {
				activeData.m_additionalHeaders = new ArrayList();
			}
			for(String headerKey : WEBDAV_HEADERS) {
				String headerVal = request.getRequestHeader(headerKey);
				if(headerVal != null && headerVal.length() > 0) {
					activeData.m_additionalHeaders.add(new String []{headerKey, headerVal});
				}
			}
			// The original URL is read from a request attribute rather than a header.
			String originalUrl = (String)request.getRequestAttribute("ORIGINALURI");
			// Added even when the attribute is missing, in which case the value is null.
			activeData.m_additionalHeaders.add(new String []{"ORIGINALURL", originalUrl});
			
		    // Cut from m_uri, so the original casing is kept: "/cs/idcplg/webdav/A.doc" gives
		    // "/A.doc", and the bare webdav root gives an empty string.
		    String webdavUrl = activeData.m_uri.substring(beginUrlLength);
			activeData.m_additionalHeaders.add(new String []{"WEBDAVURL", webdavUrl});
			
            // Pass on the chunk transfer encoding headers when enabled
    		Boolean isChunkTransferEnabled = SharedObjects.getEnvValueAsBoolean("ChunkTransferEnabled", false);
    		
    		// These three headers are checked only for null, so, unlike WEBDAV_HEADERS, empty
    		// values are passed on.
    		if (isChunkTransferEnabled) {
    			Report.trace("webdav", "WebdavServletFilters.preProcessRequest():ChunkTransferEnabled is set to true.", null);
    		    Report.trace("webdav", "Reading extra headers related to Transfer-Encoding", null);
    		    // Read Transfer-Encoding header from request
    		    String transferEncoding = request.getRequestHeader("Transfer-Encoding");
    		    Report.trace("webdav", "WebdavServletFilters.preProcessRequest().Transfer-Encoding:" + transferEncoding, null);
    			if (transferEncoding != null) {
    				activeData.m_additionalHeaders.add(new String []{"Transfer-Encoding", transferEncoding});
    			}
    			// Similarly read other headers related to Transfer-Encoding
    			String trailer = request.getRequestHeader("Trailer");
    			Report.trace("webdav", "WebdavServletFilters.preProcessRequest().Trailer:" + trailer, null);
    			if (trailer != null) {
    				activeData.m_additionalHeaders.add(new String []{"Trailer", trailer});
    			}
    			String expectedEntityLength = request.getRequestHeader("X-Expected-Entity-Length");
    			Report.trace("webdav", "WebdavServletFilters.preProcessRequest().X-Expected-Entity-Length:" + expectedEntityLength, null);
    			if (expectedEntityLength != null) {
    				activeData.m_additionalHeaders.add(new String []{"X-Expected-Entity-Length", expectedEntityLength});
    			}
    		}
		}
		// Returns 0 on every path, whether or not the request was a webdav one.
		return 0;
	}
	
	public static Object idcVersionInfo( Object pThis )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 115440 $"; //$NON-NLS-1$
	}

}
