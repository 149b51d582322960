/*
 * Turns site-hierarchy data into URL page names, URL directory names, default site addresses and
 * friendly URLs, and checks site ids, document read access and node read access. Service entry
 * points such as getUrlPageName(), mapFriendlyName() and getFriendlyUrl() read their inputs from
 * the binder's local data and write their results back there. The overloads that take parameters
 * read node properties through getNodeProperty. Site info objects live in static tables; they are
 * reserved before use and released in finally blocks. Default site addresses are taken from the
 * browser's address, the url map, the SSBaseServerAddress settings or the server's own domain and
 * port, in that order of preference.
 */
package jalvivex;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import org.w3c.dom.Node;

/**
 * Handler whose public no-argument methods take their arguments from m_binder's local data and
 * store their results there, while the other methods are helpers that take ids, site infos or
 * nodes directly.
 */
public class SSHierarchyServiceHandler extends ServiceHandler
{
	/*=============================================================
	 * Constants and other public stuff
	 *=============================================================*/

	public final static boolean m_bUseLegacyDefaultServerAddressComputation = SharedObjects.getEnvValueAsBoolean("SSUseLegacyDefaultServerAddressComputation", false);
	/**
	 * Read once when the class loads; when true, getFriendlyUrl skips the document read-access
	 * check and passes false instead of true as the last argument of the site-relative URL
	 * lookups.
	 */
	public final static boolean m_bUseLegacyUrlLinkMetadataAccess = SharedObjects.getEnvValueAsBoolean("SSUseLegacyUrlLinkMetadataAccess", false);
	/**
	 * Read once when the class loads; getDefaultHttpSiteAddressEx keeps a port parsed from the
	 * browser CGI path only when that path's protocol disagrees with this setting, and otherwise
	 * uses m_httpServerAddressPort.
	 */
	public static final boolean m_bUseSSL = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
	/**
	 * Domain and port that getDefaultHttpSiteAddressEx uses when neither the url map nor
	 * SSBaseServerAddress supplies an address; the port is appended only when it is non-empty.
	 */
	public static       String  m_httpServerAddressDomain;
	public static       String  m_httpServerAddressPort;

	//++++++++++++++++++++++++++++++++++++++++
	// Static hash tables
	//++++++++++++++++++++++++++++++++++++++++

	/** Hashtable that contains site info objects for which site ids are keys */
	static Hashtable m_htSiteIdToSiteInfo;

	/** Lower-cased url page names that are allowed for any node */
	protected static Hashtable m_htUrlPageNames;


	/**
	 * Delegates to the four-argument overload with false as the last argument; as
	 * verifyNodeReadAccess shows, each reservation is paired with releaseSiteInfo using the same
	 * write flag.
	 */
	protected SiteInfo reserveSiteInfo(String siteId, boolean write, Workspace ws) throws ServiceException
	{
		return reserveSiteInfo(siteId, write, ws, false);
	}

	/**
	  * This function checks for stale data written to the temp_ directory.
	  * If the temp project file was modified since this site info was written,
	  * the project is reloaded.
	  */ 
	protected void checkForStaleSiteInfo(SiteInfo siteInfo) throws ServiceException
	{
		String tempProjectFilePath = getTempProjectFilePath(siteInfo.m_dDocName);
		File   tempProjectFile     = new File(tempProjectFilePath);
		// lastModified returns 0 for a missing file, so a missing temp project file never triggers
		// a reload.
		long   tempProjectFileTime = tempProjectFile.lastModified();
		// An equal timestamp means the site info matches what was last written; any other positive
		// time, older or newer, counts as stale.
		if (tempProjectFileTime <= 0 || siteInfo.m_lastWriteTime == tempProjectFileTime)
			return;

		SystemUtils.trace("jalvivex", "Stale Fault - Project: " + siteInfo.m_dDocName 
								+ " Current: " + siteInfo.m_lastWriteTime 
								+ " Found: " + tempProjectFileTime + ".");
		// Called before reloadStaleProject, so it sees the site info as it was before the reload.
		generateWriteFaultInfo(siteInfo);

		try
		{
			if (SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-projects", "Starting stale site reload: (" + Thread.currentThread().getName() + ")" 
					+ ": " + siteInfo.m_lastWriteTime + " : " + tempProjectFileTime);
			}
			
			SystemUtils.trace("jalvivex-projects", "Reloading stale project during write: " + siteInfo.m_dDocName + " (" + siteInfo.m_siteId + ")");
			reloadStaleProject(siteInfo);
			
			if (SystemUtils.m_verbose)
			{
				SystemUtils.trace("jalvivex-projects", "Finished stale site reload (" + Thread.currentThread().getName() + ")" 
					+ ": " + siteInfo.m_lastWriteTime + " : " + tempProjectFileTime);
			}
		}
		catch (ServiceException e)
		{
			// The failure is logged with the site id and doc name and then rethrown, so the caller
			// also sees the reload failure.
			SystemUtils.dumpException(null, e);
			SystemUtils.error(e, LocaleUtils.encodeMessage("csSSProjectReloadFailure", null, siteInfo.m_siteId, siteInfo.m_dDocName));
			throw e;
		}
	}

	/**
	 * Scans every cached site info under a read reservation of the map and returns the first one
	 * whose dDocName matches without regard to case. It returns null when nothing matches or when
	 * the reservation throws, and the map is released in finally even if the scan fails.
	 */
	SiteInfo getSiteInfoForDocName(String dDocName)
	{
		SiteInfo siteInfo = null;
		try
		{
			reserveSiteInfoMap(false);
			try
			{
				// Hashtable enumeration order is not defined, so if two site infos share a
				// dDocName, which one is returned is not defined either.
				for (Enumeration siteInfos = m_htSiteIdToSiteInfo.elements(); siteInfos != null && siteInfos.hasMoreElements();)
				{
					SiteInfo tmpSiteInfo = (SiteInfo) siteInfos.nextElement();
					if (tmpSiteInfo.m_dDocName.equalsIgnoreCase(dDocName))
					{
						siteInfo = tmpSiteInfo;
						break;
					}
				}
			}
			finally
			{
				releaseSiteInfoMap(false);
			}
		}
		catch (ServiceException e)
		{ }
		return siteInfo;
	}

	/**
	  * Returns the index of the first unsafe character in a site id, -1 if there
	  * is none, or 0 for a null or empty site id.
	  */
	public static int checkSiteIdChars(String siteId)
	{
		// Example: 'my site' gives -1, because a space is neither a control character nor in the
		// list; 'a/b' gives 1, the index of the slash.
		int index = 0;
		if (siteId == null || siteId.length() == 0)
			return 0;

		index = -1;
		// Characters which are either reserved by HTTP or not safe in a site id go here.
		String extraUnsafeChars = ";/\\?:@&=+\"#%<>*~|[]\u0131\u0130'" + ",";

		int length = siteId.length();
		for (int i = 0; i < length; i++)
		{
			char ch = siteId.charAt(i);
			// Only characters that Validation.isAlphaNum rejects are tested further, so letters
			// and digits are never reported.
			if (!Validation.isAlphaNum(ch))
			{
				// check for control chars
				if ((ch >= 0 && ch < 32) || ch == 127)
				{
					index = i;
					break;
				}
				if (extraUnsafeChars.indexOf(ch) >= 0)
				{
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	  * Returns the nonunique primary url page name for the specified node
	  */ 
	public String getUrlPageName(String siteId, String nodeId) throws ServiceException
	{
		return getUrlPageName(siteId, nodeId, false);
	}

	/**
	  * Returns the nonunique url page name for the specified node
	  */ 
	public String getUrlPageName(String siteId, String nodeId, boolean useSecondary) throws ServiceException
	{
		// Passes evaluate as true, so getNodeProperty is asked for evaluated values.
		return getUrlPageName(siteId, nodeId, useSecondary, true);
	}

	/**
	  * Returns the nonunique url page name for the specified node
	  */ 
	public String getUrlPageName(String siteId, String nodeId, boolean useSecondary, boolean evaluate) throws ServiceException
	{
		String urlPageName = null;
		if (useSecondary)
		{
			// Secondary path: the page name is the node's secondaryUrl up to any '?'. For example,
			// 'page.htm?a=1' gives 'page.htm', while an empty URL or one that starts with '?'
			// throws.
			String secondaryUrl = getNodeProperty(siteId, nodeId, "secondaryUrl", evaluate);
			if (secondaryUrl != null && secondaryUrl.length() != 0)
			{
				// Strip off any query portion
				int questionMarkIndex = secondaryUrl.indexOf("?");
				if (questionMarkIndex > 0)
					secondaryUrl = secondaryUrl.substring(0, questionMarkIndex);
				else if (questionMarkIndex == 0)
					throw new ServiceException(-1, "No dDocName in secondary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
				urlPageName = secondaryUrl;
			}
			else
				throw new ServiceException(-1, "No secondary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
		}
		else
		{
			// Primary path: a node without a primaryUrl has no url page, so the method throws,
			// naming the node by its evaluated label.
			String primaryUrl = getNodeProperty(siteId, nodeId, "primaryUrl", evaluate);
			if (primaryUrl == null || primaryUrl.length() == 0)
			{
				String label;
				// Use the node label in the error message being reported.
				label = getNodeProperty(siteId, nodeId, "label", true);
				throw new ServiceException(-259, LocaleUtils.encodeMessage("csSSFailedNoPrimaryUrlForNodeId", null, label, nodeId));
			}
			// Use the default name if there isn't a custom name
			urlPageName = getNodeProperty(siteId, nodeId, "urlPageName", evaluate);
			if (urlPageName == null || urlPageName.length() == 0)
				urlPageName = SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME;
		}
		return urlPageName;
	}
	
	/**
	 * Node-based variant that skips the primaryUrl check and never throws; a missing or empty
	 * urlPageName gives DEFAULT_PRIMARY_URL_NAME.
	 */
	public String getUrlPageName(Node node)
	{
		String urlPageName = getNodePropertyAllowMissing(node, "urlPageName");
		if (urlPageName == null || urlPageName.length() == 0)
			urlPageName = SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME;
		return urlPageName;
	}

	/**
	  * Service method to get the nonunique url page name for the specified node
	  *
	  * Required local data:
	  *    siteId:	Site id of the site containing the node
	  *    nodeId:	Id of the node to get the url page name for
	  *
	  * Optional local data:
	  *		none
	  *
	  * Result local data:
	  *    urlPageName:	Name of the node's url page name
	  */ 
	public void getUrlPageName() throws ServiceException
	{
		// Null ids are passed on unchanged; this always returns the primary page name, and lookup
		// errors propagate as ServiceExceptions.
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		
		String urlPageName = getUrlPageName(siteId, nodeId);
		m_binder.putLocal("urlPageName", urlPageName);
	}
	
	/**
	  * Returns true if the specified url page name matches the url page name of
	  * the specified node or if the url page is allowed for any node (i.e. it's
	  * the default url page).
	  */
	protected boolean urlPageNameMatches(String siteId, String nodeId, String urlPageName) throws ServiceException
	{
		// An empty or null urlPageName returns false without reading the node, so no exception is
		// possible in that case.
		boolean isMatch = false;
		if (urlPageName != null && urlPageName.length() != 0)
		{
			// Properties are read unevaluated here, unlike in getUrlPageName's default, so the
			// comparison uses the raw stored values.
			boolean evaluate = false;
			
			// Evaluate the node first to get the primary url page name
			String primaryUrl = getNodeProperty(siteId, nodeId, "primaryUrl", evaluate);
			if (primaryUrl != null && primaryUrl.length() != 0)
			{
				// Check for an explicitly set url page name on the node.
				String nodeUrlPageName = getNodeProperty(siteId, nodeId, "urlPageName", evaluate);
				if (nodeUrlPageName != null && nodeUrlPageName.length() != 0)
					isMatch = nodeUrlPageName.equalsIgnoreCase(urlPageName);

				// A node whose own name differs, or that has none, still matches when the name is
				// the default or listed in m_htUrlPageNames; with node name 'about', both 'About'
				// and the default name match.
				if (!isMatch)
				{
					// Otherwise check to see if this URL page is allowed to be attached to any node
					isMatch = isAllowedUrlPageName(urlPageName);
				}
			}
			else
			{
				throw new ServiceException(-1, "No primary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
			}
		}
		return isMatch;
	}

	/**
	 * Determine if the specified url page name is allowed for any node (i.e. it's
	 * the default url page).
	 */
	protected boolean isAllowedUrlPageName(String urlPageName)
	{
		boolean isMatch = false;
		if (urlPageName != null && urlPageName.length() != 0)
		{
			// The table's keys are lower-cased, so the name is lower-cased before the lookup; when
			// m_htUrlPageNames is null, only the default name is allowed.
			isMatch = (urlPageName.equalsIgnoreCase(SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME) ||
					   (m_htUrlPageNames != null && m_htUrlPageNames.containsKey(urlPageName.toLowerCase())));
		}
		return isMatch;
	}

	/**
	  * Returns the nonunique url directory name for the specified node
	  */ 
	public String getUrlDirName(String siteId, String nodeId, boolean evaluate) throws ServiceException
	{
		// Falls back from urlDirName to the label and then to the empty string, so the result is
		// never null.
		String urlDirName = getNodeProperty(siteId, nodeId, "urlDirName", evaluate);
		if (urlDirName == null || urlDirName.length() == 0)
		{
			urlDirName = getNodeProperty(siteId, nodeId, "label", evaluate);
		}
		if (urlDirName == null)
			urlDirName = "";
		return urlDirName;
	}

	/**
	  * Returns the nonunique url directory name for the specified node
	  */ 
	public String getUrlDirName(SiteInfo siteInfo, Node node, boolean evaluate) throws ServiceException
	{
		// evaluateProperties comes from local data and defaults to true when absent; it is passed
		// to getNodeProperty separately from evaluate.
		boolean evaluateProperties = StringUtils.convertToBool(m_binder.getLocal("evaluateProperties"), true);
		String urlDirName = getNodeProperty(siteInfo, node, "urlDirName", evaluate, evaluateProperties);
		if (urlDirName == null || urlDirName.length() == 0)
		{
			urlDirName = getNodeProperty(siteInfo, node, "label", evaluate, evaluateProperties);
		}
		if (urlDirName == null)
			urlDirName = "";
		return urlDirName;
	}

	/** 
	  * Get the apparent default http site address for a site.  Where allowed, use the
	  * URL from the user's browser.  Otherwise use a synthesized version.
	  */
	public String getDefaultHttpSiteAddress(String siteId) throws ServiceException
	{
		String httpSiteAddress = null;
		// Should we use the site address specified in the binder?
		boolean disableBrowserBasedDefaultSiteAddress = SharedObjects.getEnvValueAsBoolean("SSDisableBrowserBasedDefaultSiteAddress", false);
		// Browser-based addresses are tried only when SSDisableBrowserBasedDefaultSiteAddress is
		// off and the request does not set preferDefaultSiteAddress; otherwise control goes
		// straight to getDefaultHttpSiteAddressEx.
		if (!disableBrowserBasedDefaultSiteAddress && !DataUtils.getLocalBoolean(m_binder, "preferDefaultSiteAddress", false))
		{
			// getBrowserProtocolDomainPort fills this array; index 0 is used as the protocol and
			// index 3 as the domain.
			String[] returnedDocName  = new String[4];
			String   browserProtocolDomainPort = SSCommon.getBrowserProtocolDomainPort(m_service, returnedDocName);
			String   domain  = returnedDocName[3];
			if (browserProtocolDomainPort != null && browserProtocolDomainPort.length() != 0)
			{
				// This environment variable is used to control whether we use the browser supplied
				// site address or the default site address.
				boolean preferBrowserSiteAddress = SharedObjects.getEnvValueAsBoolean("SSPreferBrowserSiteAddress", true);
				boolean preferRuntimeBrowserSiteAddress = DataUtils.getLocalBoolean(m_binder, "preferBrowserSiteAddress", false);
				String[] leftOver = new String[1];
				// isDefaultSiteAddressDefined only matters in the folder-path branch when there is
				// no base server address and no browser preference; leftOver is not read.
				boolean isDefaultSiteAddressDefined = SSUrlMap.getDefaultSiteAddress(siteId, leftOver);
				// A non-null result for a null site id selects the host-prefix branch; otherwise
				// the folder-path branch below runs.
				String urlHostPrefix = SSUrlMap.getDomainWithHostPrefix(null, domain);
				if (urlHostPrefix != null)
				{
					// Use the domain with host prefix for the site if we prefer either a runtime
					// browser site address or the browser site address in general.
					if (preferRuntimeBrowserSiteAddress || preferBrowserSiteAddress) {
						String domainWithHostPrefix = SSUrlMap.getDomainWithHostPrefix(siteId, domain);
						if (domainWithHostPrefix != null)
						{
							httpSiteAddress = returnedDocName[0] + "://" + domainWithHostPrefix;
							// Make sure the address ends with a slash before we add on 
							if (!httpSiteAddress.endsWith("/"))
								httpSiteAddress += '/';
							httpSiteAddress += SSCommon.getSpecialPathSegments(m_binder);
						}
					}
				}
				else
				{
					// The browser address is used when the request prefers it. It is also used
					// when no base server address is set and either SSPreferBrowserSiteAddress is
					// on or the url map has no default; otherwise the address stays null.
					String baseServerAddressHost = m_binder.getEnvironmentValue("SSBaseServerAddress");
					// For IS_SSPU requests, a non-empty SSBaseServerAddressForSSPU replaces
					// SSBaseServerAddress.
					if (DataUtils.getLocalBoolean(m_binder, "IS_SSPU", false)) {
						String baseServerAddressForSSPU = m_binder.getEnvironmentValue("SSBaseServerAddressForSSPU");
						if (baseServerAddressForSSPU != null && baseServerAddressForSSPU.length() > 0) {
							// Use this value (SSBaseServerAddressForSSPU) instead of SSBaseServerAddress for SSPU
							baseServerAddressHost = baseServerAddressForSSPU;
						}
					}
					boolean useSsBaseServerAddress = (baseServerAddressHost == null || baseServerAddressHost.length() == 0) ? false : true;
					if (preferRuntimeBrowserSiteAddress) {
						// Use the browser supplied site address
						httpSiteAddress = browserProtocolDomainPort + getFolderPathPrefixes(siteId);
					}
					else if (!useSsBaseServerAddress) {
						// No SSBaseServerAddress is set to override the server address we will use
						if (preferBrowserSiteAddress) {
							// Use the browser supplied site address
							httpSiteAddress = browserProtocolDomainPort + getFolderPathPrefixes(siteId);
						}
						// If no default site address is defined, use the browser supplied site address
						else if (!isDefaultSiteAddressDefined) {
							// Use the browser supplied site address
							httpSiteAddress = browserProtocolDomainPort + getFolderPathPrefixes(siteId);
						}
					}
				}
			}
		}
		// If we did not resolve a default yet, then synthesize the domain and port from the environment
		if (httpSiteAddress == null || httpSiteAddress.length() == 0)
		{
			// Every branch that leaves the address null or empty ends here with the synthesized
			// address.
			httpSiteAddress = getDefaultHttpSiteAddressEx(siteId);
		}
		return httpSiteAddress;
	}
	
	/** 
	  * Gets path prefixes for folder based URLs: the context root, the site folder
	  * name and the special path segments.
	  */
	public String getFolderPathPrefixes(String siteId) throws ServiceException
	{
		// Add the context root and the site directory name.
		String site_ip = "";
		// Example: context root 'cs/' and site folder 'mysite' give '/cs/mysite/' plus the special
		// path segments; the context root loses its last character and gains a leading '/'.
		String contextRoot = SSCommon.getContextRoot(m_service);
		if (contextRoot.length() != 0)
			site_ip += "/" + contextRoot.substring(0, contextRoot.length() - 1);
		String siteFolderName = SSUrlMap.getSiteFolderName(siteId);
	 	String extraPathSegments = "/" + siteFolderName + "/";
		site_ip += extraPathSegments;
		site_ip += SSCommon.getSpecialPathSegments(m_binder);
		return site_ip;
	}

	/** 
	  * Synthesize the default http site address for a site from the url map, the
	  * configured base server address or the server's own address and port.
	  */
	public String getDefaultHttpSiteAddressEx(String siteId) throws ServiceException
	{
		String    protocol     = null;
		String    domain       = null;
		// Starts from the configured port; the parse of the browser CGI path below may replace it.
		String    httpServerAddressPort = m_httpServerAddressPort;

		if (!m_bUseLegacyDefaultServerAddressComputation)
		{
			try
			{
				// The evaluated path is cached on the service, with an empty string stored when
				// evaluation returns null; an empty cached value causes the script to be evaluated
				// again on the next call.
				String cgipath = (String)m_service.getCachedObject("HttpBrowserFullCgiPath");
				if (cgipath == null || cgipath.length() == 0)
				{
					cgipath = m_service.getPageMerger().evaluateScript("<$HttpBrowserFullCgiPath$>");
					m_service.setCachedObject("HttpBrowserFullCgiPath", cgipath != null ? cgipath : "");
				}

				if (cgipath != null && cgipath.length() != 0)
				{
					int protoIdx = cgipath.indexOf("://");
					if (protoIdx >= 0)
					{
						protocol = cgipath.substring(0, protoIdx).trim();
						int domNameIdx = protoIdx + "://".length();
						int slashIdx = cgipath.indexOf('/', domNameIdx);
						if (slashIdx >= 0)
						{
							String domainAndPort = cgipath.substring(domNameIdx, slashIdx);
							domain = domainAndPort;
							httpServerAddressPort = null;
							int portIdx = domainAndPort.indexOf(':');
							if (portIdx >= 0)
							{
								domain = domainAndPort.substring(0, portIdx);
								httpServerAddressPort = domainAndPort.substring(portIdx+1);
							}
						}
						if ((protocol.equals("https") && m_bUseSSL)
							|| (protocol.equals("http") && !m_bUseSSL))
						{
							httpServerAddressPort = m_httpServerAddressPort;
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures are only logged; if no protocol was found, the environment-based choice
				// below still decides.
				SystemUtils.dumpException(null, e);
			}
		}

		if (protocol == null || protocol.length() == 0)
		{
			// If present use SERVER_PORT as criteria for deciding which
			// protocol to use (http or https).
			String serverPort = m_binder.getEnvironmentValue("SERVER_PORT");
			// Without a parsed protocol, a SERVER_PORT equal to SSSecurePort (443 when unset)
			// selects https; without SERVER_PORT, the UseSSL setting decides.
			if (serverPort != null && serverPort.length() != 0)
			{
				String securePort = SharedObjects.getEnvironmentValue("SSSecurePort");
				if (securePort == null || securePort.length() == 0)
				{
					securePort = "443";
				}
				protocol = securePort.equals(serverPort) ? "https" : "http";
			}
			else
			{
				protocol = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("UseSSL"), false) ? "https" : "http";
			}
		}

		// Remove case sensitivity from protocol
		protocol = (protocol + "://").toLowerCase();

		// If the SSUrlMap has an entry for the site, use that value as the default server address.
		// Otherwise the SSBaseServerAddress config variable or the server address is used.
		String csvOfPublishURLs[] = new String[1];
		// A url map entry alone forms the host part, with no context root or site folder added. In
		// the other branch csvOfPublishURLs[0] is still appended as the site directory, so its
		// value there also comes from this call.
		boolean isFound = SSUrlMap.getDefaultSiteAddress(siteId, csvOfPublishURLs);
		String default_ip;
		if (isFound) // site address found in the url map
		{
			default_ip = protocol + csvOfPublishURLs[0];
			// Make sure the address ends with a slash before we add on the path segments
			if (!default_ip.endsWith("/"))
				default_ip += '/';
			
		}
		else // use server address
		{
			String baseServerAddress = m_binder.getEnvironmentValue("SSBaseServerAddress");
			// As with the browser path, an IS_SSPU request uses a non-empty
			// SSBaseServerAddressForSSPU, and a base address is used verbatim, including its port.
			if (StringUtils.convertToBool(m_binder.getLocal("IS_SSPU"), false)) {
				String baseServerAddressForSSPU = m_binder.getEnvironmentValue("SSBaseServerAddressForSSPU");
				if (baseServerAddressForSSPU != null && baseServerAddressForSSPU.length() > 0) {
					baseServerAddress = baseServerAddressForSSPU;
				}
			}
			// either use the address defined by the SSBaseServerAddress
			if (baseServerAddress != null && baseServerAddress.length() > 0) {
				// The addresss is expected to include the port, we do not modify this value
				default_ip = protocol + baseServerAddress;
			}
			// or use the server address domain and port
			else {
				default_ip = protocol + m_httpServerAddressDomain;
				if (httpServerAddressPort != null && httpServerAddressPort.length() != 0)
					default_ip += ':'+ httpServerAddressPort;
				String contextRoot = SSCommon.getContextRoot(m_service);
				if (contextRoot.length() != 0)
					default_ip += "/" + contextRoot.substring(0, contextRoot.length() - 1);
			}
	
	
			// Add in the site directory name.
	
			String extraPathSegments = "/" + csvOfPublishURLs[0] + "/";
			default_ip += extraPathSegments;
		}
		
		// Get the special path segments and append to our default_ip.
		default_ip += SSCommon.getSpecialPathSegments(m_binder);
		return default_ip;
	}

	/**
	  * Return a url that will access the specified node, or an empty string
	  * if it can't be determined.
	  * @param siteId - the site that the node is in
	  * @param nodeId - the id of the node in question
	  * @param useSecondary - whether or not the returned URL should use the secondary address of the node
	  */
	public String getFriendlyUrl(String siteId, String nodeId, boolean useSecondary)
	{
		String friendlyUrl = null;
		// Work on the local data and restore a copy of it afterwards.
		Properties clonedData = (Properties)m_binder.getLocalData().clone();
		// The clone is restored in finally, so the ids set here and everything getFriendlyUrl()
		// writes vanish from the caller's local data; ssFriendlyUrl is read before that happens.
		try
		{
			m_binder.putLocal("siteId", siteId);
			m_binder.putLocal("ssTargetSiteId", siteId);
			m_binder.putLocal("ssTargetNodeId", nodeId);
			m_binder.putLocal("useSecondary", Boolean.toString(useSecondary));
			getFriendlyUrl();
			friendlyUrl = m_binder.getLocal("ssFriendlyUrl");
		}
		catch (ServiceException e)
		{ }
		finally
		{
			m_binder.setLocalData(clonedData);
		}
		// A ServiceException from the lookup is swallowed, so both failures and links to external
		// sites give an empty string.
		if (friendlyUrl == null)
			friendlyUrl = "";
		return friendlyUrl;
	}


	/**
	  * Service handler to map a friendly name to a docname or vice versa
	  *
	  * Required local data:
	  *    inputName:	the docname or friendly name to be converted
	  *    direction:   "fromDocName" to convert docname to friendly name, or "toDocName" to convert
	  *                 friendly name to doc name
	  *
	  * Optional local data:
	  *   None
	  *
	  * Return local data:
	  *    outputName:  friendly or doc name
	  */
	public void mapFriendlyName() throws ServiceException
	{
		String inputName = m_binder.getLocal("inputName");
		String direction = m_binder.getLocal("direction");
		String outputName = "";
		// Input is checked before direction, and each check throws when its value is empty; the
		// direction is compared without regard to case.
		if (inputName != null && inputName.length() != 0)
		{
			if (direction != null && direction.length() != 0)
			{
				if (direction.equalsIgnoreCase("fromDocName") || direction.equalsIgnoreCase("toDocName"))
				{
					if (direction.equalsIgnoreCase("fromDocName"))
						outputName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, inputName);
					else
					{
						try
						{
							// If the friendly name cannot be mapped, the DataException is printed
							// and the input itself is returned as outputName.
							outputName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, inputName);
						}
						catch (DataException e)
						{
							e.printStackTrace();
							outputName = inputName;
						}
					}
					m_binder.putLocal("outputName", outputName);
				}
				else
					throw new ServiceException(-1, "mapFriendlyName direction parameter must be fromDocName or toDocName. Value given was '" + direction + "'");
			}
			else
				throw new ServiceException(-1, "No direction parameter specified in mapFriendlyName");
		}
		else	
			throw new ServiceException(-1, "No input name specified in mapFriendlyName");
	}

	/**
	  * Service handler to just return the friendly url corresponding to a specific docName or targetNodeId.
	  *
	  * Required local data:
	  *    ssTargetNodeId:  The node ID of the node we want to link to
	  *             -or-
	  *    ssDocName:	dDocName of the content item to link to
	  *
	  * Optional local data:
	  * 		siteId:	Current site id
	  * 		ssTargetSiteId:	Site id of the site containing the node (looked up from the node id if not specified)
	  * 		useSecondary:	Whether to use the secondary url of the node
	  * 
	  *
	  * Result local data:
	  *		ssFriendlyUrl: A url that will access the specified page
	  *		HttpSiteAddress: The default site address of the site containing the page
	  */
	public void getFriendlyUrl() throws ServiceException
	{
		String friendlyUrl = "";
		// The default site address on which the node containing the page representing the document
		// can be access from the user's web browser.
		String HttpSiteAddress = "";
		String siteId       = m_binder.getLocal("siteId");
		String targetNodeId = m_binder.getLocal("ssTargetNodeId");
		String targetSiteId = m_binder.getLocal("ssTargetSiteId");
		String dDocName     = m_binder.getLocal("ssDocName");
		String friendlyName = "";
		// Each id is validated only when non-empty; ssTargetSiteId may be omitted and is then
		// looked up from the node.
		if (siteId != null && siteId.length() > 0)
		{
			validateSiteId(siteId);
		}
		
		if (targetSiteId != null && targetSiteId.length() > 0)
		{
			validateSiteId(targetSiteId);
		}
		
		// When both are given, dDocName takes precedence; ssTargetNodeId then only drives the site
		// lookup below.
		if ((dDocName != null && dDocName.length() != 0) || (targetNodeId != null && targetNodeId.length() != 0))
		{
			SSServiceHandler serviceHandler = (SSServiceHandler)m_service.getHandler("jalvivex.SSServiceHandler");
			if (serviceHandler !=  null)
			{
				if (targetNodeId != null && targetNodeId.length() > 0)
				{
					if (targetSiteId == null || targetSiteId.length() == 0)
					{
						// The looked-up site id is written back as ssTargetSiteId, so it stays in
						// local data for the rest of the request.
						targetSiteId = serviceHandler.getUniqueNodeSiteId(targetNodeId, siteId);
						m_binder.putLocal("ssTargetSiteId", targetSiteId);
					}
				}
				
				String foundSiteId = null;
				if (dDocName != null && dDocName.length() > 0)
				{
					friendlyName = SSCommon.getFriendlyNameFromDocName(m_service, m_binder, dDocName);
					SSPageLocator pageLocator = new SSPageLocator(m_binder, m_service);
					// The targetPage, targetSiteId and targetNodeId values read below come from
					// local data after this call; validateUrl defaults to true.
					boolean publishLinkExists = pageLocator.getPageByDocName(dDocName, DataUtils.getLocalBoolean(m_binder, "validateUrl", true));
					if (publishLinkExists)
					{
						// A published link is returned as is; HttpSiteAddress stays empty and
						// foundSiteId stays null, so the external-site check is skipped.
						String publishedLinkUrl = m_binder.getLocal("targetPage");
						// Yes a published URL exists, so we can just use it
						friendlyUrl = publishedLinkUrl;
					}
					else
					{
						// Use the data returned by SSPageLocator.getPageByDocName() since we should have the site id
						foundSiteId = m_binder.getLocal("targetSiteId");
						String foundNodeId = m_binder.getLocal("targetNodeId");
	
						// Unless legacy access is configured, make sure that the caller has at least
						// read access to the document 'dDocName'.
						if (!m_bUseLegacyUrlLinkMetadataAccess)
							verifyDocumentReadAccess(dDocName);
	
						// Figure out the site-relative url
						String absoluteFriendlyUrl = getSiteRelativeUrl(foundSiteId, foundNodeId, !m_bUseLegacyUrlLinkMetadataAccess);
						// Example: '/mysite/products' becomes '/mysite/products/' and then has the
						// friendly name appended; an empty URL gets no slash and leaves just the
						// friendly name.
						if (absoluteFriendlyUrl.length() > 0 && absoluteFriendlyUrl.charAt(absoluteFriendlyUrl.length() - 1) != '/')
							absoluteFriendlyUrl += "/";
						friendlyUrl = absoluteFriendlyUrl + friendlyName;
						
						HttpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(foundSiteId);
					}
				}
				else
				{
					// Get the url of the page representing the target node.
					boolean isUseSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"),false);
					// Node path: the node's published URL, primary or secondary, with the site
					// address of the node's site.
					friendlyUrl = getSiteRelativePublishUrl(targetSiteId, targetNodeId, isUseSecondary, !m_bUseLegacyUrlLinkMetadataAccess);
					HttpSiteAddress = serviceHandler.getDefaultHttpSiteAddress(targetSiteId);
					foundSiteId = targetSiteId;
				}
				
				// If the found site is an external one, do not give out a URL for it; generate an exception
				// to be handled by the caller instead.
				if (foundSiteId != null && isSiteExternal(foundSiteId))
				{
					// Thrown after the URL is built but before it is stored, so no ssFriendlyUrl
					// is written for an external site.
					String errMsg = LocaleUtils.encodeMessage("csSSLinkToExternalSite", null, foundSiteId);
					throw new ServiceException(errMsg);
				}
			}
			else
			{
				throw new ServiceException(-1, "Failed to get SSServiceHandler(getFriendlyUrl)");
			}
		}
		else
		{
			throw new ServiceException(-1, "getFriendlyUrl requires a dDocName or a targetNodeId");
		}
		
		// Results are written only on success; every error path above throws before reaching this
		// point.
		m_binder.putLocal("ssFriendlyUrl", friendlyUrl);
		m_binder.putLocal("HttpSiteAddress", HttpSiteAddress);
	}

	protected void verifyDocumentReadAccess(String dDocName) throws ServiceException
	{
        try
        {
			// Document info is fetched before DOC_INFO is read below; a false return or a
			// DataException becomes a ServiceException.
			if (!SSCommon.getDocInfo(dDocName, m_service, m_binder, false, null))
			{
				throw new ServiceException(-1, "Unable to get document information for " + dDocName);
			}
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
		
		// A missing or empty result set is treated the same as denied access.
		ResultSet rset = m_binder.getResultSet("DOC_INFO");
		try
		{
			// 1 is read access
			if (rset == null || !rset.first() || !m_service.checkAccess(m_binder, rset, 1))
			{
				throw new ServiceException(-1, "Unable to access document " + dDocName);
			}
		}
		catch (DataException e)
		{
			throw new ServiceException(e);
		}
	}
	
	protected void verifyNodeReadAccess(String siteId, String nodeId) throws ServiceException
	{
		// Missing ids skip the check silently instead of failing.
		if (siteId == null || siteId.length() == 0 || nodeId == null || nodeId.length() == 0)
			return;
		
		// The read reservation is released in finally, even when getNode or verifyNodeSecurity
		// throws.
		SiteInfo si = reserveSiteInfo(siteId, false);
		try
		{
			Node node = getNode(si, nodeId);
			// 1 is read access
			verifyNodeSecurity(node, 1);
		}
		finally
		{
			releaseSiteInfo(si, false);
		}
	}
}
