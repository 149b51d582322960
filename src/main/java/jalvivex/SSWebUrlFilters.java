/*
 * Rewrites incoming servlet requests for site pages into content server requests with
 * IdcService=SS_GET_PAGE, and lets every other request pass through. doFilter is the entry point:
 * it checks that the context holds a String "filterParameter" and then calls onPreProcessRequest.
 * That method reads the decoded URI from the request's active local data. It cleans the query of
 * CGI-URL SS_GET_PAGE calls and passes through web-root static folders and the login root. Any
 * other URL is mapped to a site id by the Host header domain, or else by its first path folder. On
 * a match it overwrites activeData.m_query and flags the request as updated and delegated. All
 * settings are read once into static fields when the class loads.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.CalvoNorRequestUtils;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.server.DirectoryLocator;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
* Plugin Filters
* <p>
* Rewrites Site Studio URLs into SS_GET_PAGE requests.
* </p>
*/

public class SSWebUrlFilters implements FilterImplementor
{
	/**
	 * Read once at class load; when true, each rewritten request also gets an "ssoriginalurl"
	 * header holding the original URI.
	 */
	public static boolean m_bEnableExtranetLookCompatibility = SharedObjects.getEnvValueAsBoolean("SSEnableExtranetLookCompatibility", false);

	/**
	 * Used as a prefix test on the lowercased decoded URI; the context-root branch below assumes
	 * it ends with a slash.
	 */
	public static String  m_strRelativeWebRoot  = DocumentPathBuilder.getRelativeWebRoot();
	/**
	 * A URI starting with this prefix is never mapped to a site; only its query may be cleaned.
	 */
	public static String  m_strCgiWebUrl        = DirectoryLocator.getCgiWebUrl(false);

	static final String SS_WLS_TRACE_SECTION_NAME = "jalvivex-wls";

	// A site relative URL equal to the welcome file is replaced by the
	// welcome file replacement.
	public static final boolean m_bAccommodateWelcomeFile 
		= SharedObjects.getEnvValueAsBoolean("SSAccommodateWelcomeFile", true);
	/**
	 * Compared with exact, case-sensitive equality against the site-relative URL that domain
	 * matching returns.
	 */
	public static final String WELCOME_FILE_SEARCH = SSCommon.getEnvironmentValue("SSWelcomeFile", "/portal.htm");
	public static final String WELCOME_FILE_REPLACE = SSCommon.getEnvironmentValue("SSWelcomeFileReplacement", "/");

	// when enabled, requests below the context root are handled as well
	public static final boolean m_bAccommodateContextRoot 
		= SharedObjects.getEnvValueAsBoolean("SSAccommodateContextRoot", false);
	/**
	 * With context-root handling on and no SSContextRoot set, this defaults to the relative web
	 * root minus its first character; otherwise it defaults to empty.
	 */
	public static final String CONTEXT_ROOT_PATH_SEGMENT= SSCommon.getEnvironmentValue("SSContextRoot", (m_bAccommodateContextRoot ? DocumentPathBuilder.getRelativeWebRoot().substring(1) : ""));

	// requests below the login root are passed through untouched.

	// Note - LOGIN_ROOT_PATH_SEGMENT should always start and end with "/"
	public static final String LOGIN_ROOT_PATH_SEGMENT = SSCommon.getEnvironmentValue("SSLoginRoot", "/login/");

	public SSWebUrlFilters()
	{
	}

	/**
	* Servlet-specific filter interface.
	* Delegates to onPreProcessRequest.
	*/
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// Without a context there is no request to read, so nothing is done; every path of this
		// method returns 0.
		if (cxt == null)
		{
			System.out.println("JalviVex: Plugin filter called without a context.");
			return 0;
		}

        Object oLocationValue = cxt.getCachedObject("filterParameter");
		// The parameter must be a non-null String; its value is not used further.
		if (null == oLocationValue || (!(oLocationValue instanceof String)))
		{
			System.out.println("JalviVex: Plugin filter called without filter parameter.");
			return 0;
		}
		String locationValue = (String)oLocationValue;
		onPreProcessRequest(cxt);
		return 0;
	}

	protected void onPreProcessRequest(ExecutionContext cxt) throws ServiceException
	{
		if (null != cxt)
		{
			if (m_bAccommodateContextRoot)
			{
				// make the context root value available to later processing
				cxt.setCachedObject("SSContextRootValue", CONTEXT_ROOT_PATH_SEGMENT);
			}
			// Absent when the request did not come through the servlet layer, in which case
			// nothing is changed.
			CalvoNorRequestContext	reqContext = (CalvoNorRequestContext)cxt.getCachedObject("CalvoNorRequestContext");
			if (null != reqContext)
			{
				ServletActiveLocalData	activeData = reqContext.getActiveData();
				if (null != activeData)
				{
					// The decoded URIs must be filled before m_lowerCaseDecodedUri and m_uri are
					// read below; an IOException is only dumped to the trace and processing goes
					// on.
					if (!activeData.m_haveDecodedUris)
					{
						try
						{
							CalvoNorRequestUtils.fixupLowerCaseUri(reqContext, activeData);
						}
						catch (IOException e)
						{
							SystemUtils.dumpException("jalvivex-wls", e);
						}
					}

					// strFile is lowercased and used for all prefix and folder tests;
					// strDecodedFile keeps the original case and is what becomes the site-relative
					// URL.
					String	strFile = activeData.m_lowerCaseDecodedUri;
					String strDecodedFile = activeData.m_uri;

					// a redirect to home is treated as a request for the root URL
					boolean	bWasIsJavaServer = false;
					if (CalvoNorRequestUtils.searchForBooleanValue(reqContext, "servletredirecttohome", false))
					{
						strFile = "/";
						strDecodedFile = "/";
						// Remembered so that the redirect flag can be reset to "0" if a site
						// matches by domain.
						bWasIsJavaServer = CalvoNorRequestUtils.searchForBooleanValue(reqContext, "servletdoredirect", false);
					}
					
					// check for CGIWebUrl passthrough - ensuring this is SS_GET_PAGE
	
					if (strFile.startsWith(m_strCgiWebUrl))
					{
						// A URI with the CGI prefix but no "=SS_GET_PAGE" is left completely
						// alone.
						if (strFile.indexOf("=ss_get_page") <= 0)
						{
							// not an SS_GET_PAGE request, pass through
							return; 
						}

						SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "incoming SS_GET_PAGE: "+activeData.m_query);

						// validate the query
						String newQuery = parseAndValidateQuery(activeData.m_query, false);

						// A null result (no query, or nothing kept) leaves the query untouched, as
						// does an unchanged one.
						if ((null != newQuery) && (newQuery.compareTo(activeData.m_query) != 0))
						{
							activeData.m_query = newQuery;
							activeData.m_queryUpdated = true;
						}

						SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "allowed SS_GET_PAGE");

						return;
					}
	
					// check for RelativeWebRoot passthrough, determine
					// if it is a request that should be delegated to IDC

					if (strFile.startsWith(m_strRelativeWebRoot))
					{
						// Without context-root handling every request under the web root passes
						// through.
						if (!m_bAccommodateContextRoot)
						{ // passthrough for all files
							return; 
						}

						// m_strRelativeWebRoot has trailing slash on it
						int off = m_strRelativeWebRoot.length() -1;
						strFile = strFile.substring(off);

						// static directories pass through
						if (strFile.startsWith("/groups/") ||
							strFile.startsWith("/resources/") ||
							strFile.startsWith("/images/") ||
							strFile.startsWith("/websites/") ||
							strFile.startsWith("/fragments/") ||
							strFile.startsWith("/common/"))
						{
							return;
						}

						// for files outside site hierarchy, strip off first folder
						if (off > 0)
						{
							// The same web-root folder is removed from the case-preserving path,
							// keeping its leading slash, so both paths start at the same folder.
							strDecodedFile = stripFirstFolder(strDecodedFile, true);
						}
					}

					// check for LOGIN_ROOT_PATH_SEGMENT pass through. Everything
					// that comes in that dir should be passed through.
					if ((strFile.startsWith(LOGIN_ROOT_PATH_SEGMENT)) && (LOGIN_ROOT_PATH_SEGMENT.length() != 0))
					{ // passthrough for all files
						return;
					}

					String siteID = null;
					String siteRelativeURL = null;
					String domainNum = null;
					String ssUrlType = "0";
					
					int idx = 0;
					int nameStart = 0;
					
					// Takes the first path segment, skipping one leading slash: "/mysite/a/b.htm"
					// gives "mysite", "/" gives "", and "mysite" with no slash gives "mysite".
					if (strFile.length() > 0)
					{
						if (strFile.charAt(0) == '/')
						{
							nameStart = 1;
						}
						idx = strFile.indexOf('/', nameStart);
						if (idx <= 0)
						{
							idx = strFile.length();
						}
					}
					String firstUrlFolder = strFile.substring(nameStart, idx);
					SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "firstUrlFolder: "+firstUrlFolder);

					// check for domain match
					// host headers might not be capitalized right, so fall back
					// to a case-insensitive search
					Map<String,String> headers = reqContext.getCopyRequestHeaders();
					// The header map is first searched with the canonical name, then
					// case-insensitively.
					String domain = headers.get("Host");
					// could not find with canonical case, check others
					if (null == domain)
					{
						Iterator<String> headerIterator = headers.keySet().iterator();
						while (headerIterator.hasNext())
						{
							String header = headerIterator.next();
							if ("Host".equalsIgnoreCase(header))
							{
								domain = headers.get(header);
								break;
							}
						}

					}
					if (null != domain)
					{
						SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "domain: "+domain);
						// Drops a port so only the host name is matched, e.g. "host:8080" becomes
						// "host".
						idx = domain.indexOf(':');
						if (idx > 0)
						{
							domain = domain.substring(0, idx);
						}
						// One-element arrays act as out-parameters that matchDomain fills with
						// site id, site-relative URL and domain number.
						String[] siteIDHolder = new String[] { null };
						String[] siteRelativeURLHolder = new String[] { null };
						String[] domainNumHolder = new String[] { null };
						if (SSUrlMap.matchDomain(domain, strDecodedFile, false, siteIDHolder, siteRelativeURLHolder, domainNumHolder, true))
						{
							siteID = siteIDHolder[0];
							siteRelativeURL = siteRelativeURLHolder[0];
							domainNum = domainNumHolder[0];

							if (m_bAccommodateWelcomeFile)
							{
								// With the defaults, a site-relative URL of "/portal.htm" becomes
								// "/".
								if ((null != siteRelativeURL) && (siteRelativeURL.equals(WELCOME_FILE_SEARCH)))
								{
									siteRelativeURL = WELCOME_FILE_REPLACE;
								}
							}
						}

						// only check for IgnoreList if it matched
						if (null != siteID)
						{
							// Read on every domain match. Commas are added at both ends so only
							// whole entries match: "a,b" becomes ",a,b,", and folder "b" is found
							// as ",b," while "bb" is not.
							String ignoreList = SharedObjects.getEnvironmentValue("SSWebFilterIgnoreList");
							if (ignoreList != null && (ignoreList.length() > 0))
							{
								// ensure commas at beginning and end of ignoreList
								if (ignoreList.charAt(0) != ',')
								{
									ignoreList = ",".concat(ignoreList);
								}
								if (ignoreList.charAt(ignoreList.length() -1) != ',')
								{
									ignoreList = ignoreList.concat(",");
								}

								if (ignoreList.indexOf("," + firstUrlFolder + ",") < 0)
								{
									// not in list, take next case
								}
								else  // in list, we are done
								{
									SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "IGNORED - siteId: "+siteID);
									return;
								}
							}

							// reset the servletdoredirect flag to 0.
							if (bWasIsJavaServer)
							{
								reqContext.setLocalParameter("servletdoredirect", "0");
							}

							SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "MATCH_DOMAIN - siteId: "+siteID);
							// ssUrlType records how the site was found: "0" none, "1" by domain,
							// "2" by first folder.
							ssUrlType = "1";
						}
					}
	
					// check for JalviVex path prefix
					if (null == siteID)
					{
						// Used when no domain matched, including when there is no Host header;
						// with false the slash after the folder is dropped, so "/mysite/a/b.htm"
						// gives "a/b.htm".
						siteID = SSUrlMap.getSiteIdFromFolder(firstUrlFolder);
						if (null != siteID)
						{
							siteRelativeURL = stripFirstFolder(strDecodedFile, false);
							SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "MATCH_FOLDER - siteId: "+siteID+" - "+siteRelativeURL);
							ssUrlType = "2";
						}
					}
	
					// try rewriting it
					if (null != siteID)
					{
						// Computed from the original query before it is overwritten; siteId and
						// nodeId are removed so only the values set below appear.
						String newQuery = parseAndValidateQuery(activeData.m_query, true);

						// rewrite the query
						activeData.m_query = "IdcService=SS_GET_PAGE"
							+ "&siteId="+siteID
							+ "&ssUrlType="+ssUrlType
							+ "&siteRelativeUrl="+encodeQueryValue(siteRelativeURL);
						// ssDomainNum is added only when domain matching supplied a non-empty
						// value.
						if (null != domainNum)
						{
							if (domainNum.length() > 0)
							{
								activeData.m_query += "&ssDomainNum="+domainNum;
							}
						}

                        // The remaining original parameters are appended after the Site Studio
                        // ones.
                        if (newQuery != null && newQuery.length() > 0)
                        {
							activeData.m_query += "&"+newQuery;
                        }

						activeData.m_queryUpdated = true;

						activeData.m_delegateToContentServer = true;

						SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "REWRITTEN: "+activeData.m_query);

						if (m_bEnableExtranetLookCompatibility)
						{
							String[]	newHeader = new String[2];
							newHeader[0] = "ssoriginalurl";
							newHeader[1] = activeData.m_uri;

							// append an additional header with the original request URL
							if (null == activeData.m_additionalHeaders)
							{
								// The header list is created only when the first extra header is
								// needed; each entry is a name/value pair.
								activeData.m_additionalHeaders = new ArrayList<String[]>();
							}
							activeData.m_additionalHeaders.add(newHeader);
							SystemUtils.trace(SS_WLS_TRACE_SECTION_NAME, "ssoriginalurl: "+activeData.m_uri);
						}
					}
				}
			}
		}
	}

	/**
	 * Validate the query parameters
	 *
	 * We filter out ssurlprefix and suffix.
	 * We also might filter out SiteID and NodeID.
	 */
	private String parseAndValidateQuery(String query, boolean filterSiteIdAndNodeId)
	{
		// Splits on '&' and keeps the raw text of each kept pair, rejoined with '&':
		// "a=1&suffix=x&b" gives "a=1". Pairs with no '=' or an empty name are dropped, and null
		// is returned when nothing is kept.
		if (null == query)
		{
			return null;
		}
		
		String returnQuery = null;
		int ptr = 0;
		int limit = query.length();
		while (ptr < limit)
		{
			int ampIdx = query.indexOf('&', ptr);
			if (ampIdx < 0)
			{
				ampIdx = limit;
			}
			String expr = query.substring(ptr, ampIdx);

			// Moving past the '&' makes an empty segment from "&&" appear with no '=', so it is
			// skipped.
			ptr = ampIdx + 1;
			
			int eqIdx = expr.indexOf('=');
			if (eqIdx > 0)
			{
				String name = expr.substring(0, eqIdx);
				String val = expr.substring(eqIdx+1);

				String decodedName = "";
				try
				{
					// Names are decoded only for comparison; if decoding throws, decodedName stays
					// "" and the pair is kept.
					decodedName = StringUtils.decodeUrlEncodedString(name, null);
				}
				catch (Exception ex)
				{
					;
				}

				if (decodedName.compareToIgnoreCase("ssUrlPrefix") == 0)
                {
					continue;
                }
				if (decodedName.compareToIgnoreCase("suffix") == 0)
                {
					continue;
                }
				if (filterSiteIdAndNodeId)
				{
					if (decodedName.compareToIgnoreCase("siteId") == 0)
					{
						continue;
					}
					if (decodedName.compareToIgnoreCase("nodeId") == 0)
					{
						continue;
					}
				}

				if ((null == returnQuery) || (returnQuery.length() <= 0))
				{
					returnQuery = expr;
				}
				else
				{
					returnQuery += "&" + expr;
				}
			}
		}

        return returnQuery;
	}
	
	/**
	 * Escape characters that would end or split a query parameter value.
	 */
	private static String encodeQueryValue(String value)
	{
		if (null == value)
		{
			return null;
		}
		return value.replace("%", "%25").replace("&", "%26").replace("=", "%3D");
	}

	/**
	 * Return the string without the first folder.
	 */
	public static String stripFirstFolder(String uri, boolean bStripLeadingSlash)
	{
		// With a leading slash the first folder ends at the second slash. "/idc/x" gives "/x" when
		// true and "x" when false. A path with no further slash gives "", and null or empty input
		// is returned as is.
		String returnValue = uri;

		if ((null != returnValue) && (returnValue.length() != 0))
		{
			int idx = returnValue.indexOf('/');
			if (idx == 0)
			{
				idx = returnValue.indexOf('/', 1);
			}
			if (idx != -1)
			{
				returnValue = returnValue.substring(idx + (bStripLeadingSlash ? 0 : 1));
			}
			else
			{
				returnValue = "";
			}
		}
		
		return returnValue;
	}
}
