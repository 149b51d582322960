/*
 * Turns server-side link references into URLs or link tokens for the current request. computeUrl
 * picks the node-link or document-link resolver by link type. Each resolver asks the service's
 * SSServiceHandler for the target site's relative path and a site root, then joins the two. A
 * target on another site gets that site's default HTTP address and a ssSourceSiteId query
 * parameter. Any ServiceException inside a resolver becomes a null result, so callers must handle
 * null; the document resolver also edits the binder's local data and restores a snapshot of it
 * before returning.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Properties;

/**
 * Has only static helpers and never keeps per-call state; every call reads the current site from
 * the Service's binder.
 */
public class SSLinkFunctions 
{
    /** 
      * Set to true to disable site locking in link resolution.
      */
  
    public static final boolean m_bDisableLinkResolutionSiteLocking =
           SharedObjects.getEnvValueAsBoolean("SSDisableLinkResolutionSiteLocking",false);
    
	// Link type 3 is an ssLINK, link type 4 is an ssNODELINK
	public static String computeUrl(Service service, SSLink ssLink)
	{
		// A link type other than 3 or 4, including an unset one, leaves this null and the method
		// returns null.
		String linkUrl = null;
		
		if (ssLink.m_linkType == SSLink.SS_LINK_FUNCTION_LINK)
			linkUrl = computeLinkUrl(service, ssLink);
		else if (ssLink.m_linkType == SSLink.SS_LINK_FUNCTION_NODELINK)
			linkUrl = computeNodeLinkUrl(service, ssLink);
		
		return linkUrl;
	}

	// This function is used to compute the link token for an ssLink
	public static String computeLinkTokenUrl(Service service, SSLink ssLink)
	{
		// Builds the token text from the link's fields without any lookups; a link type other than
		// 3 or 4 returns null.
		String linkToken = null;
		
		if (ssLink.m_linkType == SSLink.SS_LINK_FUNCTION_LINK)
		{
			linkToken = "ssLINK/";
			// The site id is written only when a node id is present. For siteId "s1", nodeId "10"
			// and docId "doc" the token is "ssLINK/s1/10/doc"; with no node id it is just
			// "ssLINK/doc".
			if ((ssLink.m_nodeId != null) && (ssLink.m_nodeId.length() != 0))
			{
				if ((ssLink.m_siteId != null) && (ssLink.m_siteId.length() != 0))
				{
					linkToken += ssLink.m_siteId + '/';
				}

				linkToken += ssLink.m_nodeId + '/';
			}

			linkToken += ssLink.m_docId;
		}
		else if (ssLink.m_linkType == SSLink.SS_LINK_FUNCTION_NODELINK)
		{
			linkToken = "ssNODELINK/";

			// For nodeId "10" with siteId "s1" the token is "ssNODELINK/s1/10"; with no site id it
			// is "ssNODELINK/10".
			if ((ssLink.m_siteId != null) && (ssLink.m_siteId.length() != 0))
			{
				linkToken += ssLink.m_siteId + '/';
			}

			linkToken += ssLink.m_nodeId;
		}

		return linkToken;
	}

	// Compute node link
	public static String computeNodeLinkUrl(Service service, SSLink ssLink)
	{
		return computeNodeLinkUrl(service, ssLink.m_nodeId, ssLink.m_siteId);
	}

	// Compute link url
	public static String computeLinkUrl(Service service, SSLink ssLink)
	{
		return computeLinkUrl(service, ssLink.m_docId, ssLink.m_nodeId, ssLink.m_siteId);
	}

	/**
	 * Returns a site root followed by the node's publish path, or null if the node id is missing,
	 * the handler is missing, the site can't be found or is external.
	 */
	public static String computeNodeLinkUrl(Service service, String targetNodeId, String targetSiteId)
	{
		final boolean isTraceSSURLs = SystemUtils.isActiveTrace("jalvivex-urls");
		// Verbose tracing needs both the jalvivex-urls trace and the global verbose flag; the
		// failure trace needs only the former.
		boolean isVerbose = isTraceSSURLs && SystemUtils.m_verbose;
		String url = null;
		try {
	
			// Must have a node id
			if (targetNodeId == null || targetNodeId.length() == 0) {
				throw new ServiceException(-1, "Server Side Links (Node Link): No target node id specified");
			}

			SSServiceHandler ssServiceHandler = (SSServiceHandler) service.getHandler("jalvivex.SSServiceHandler");
			if (ssServiceHandler == null) {
				throw new ServiceException(-1, "Server Side Links (Node Link): failed to get SSServiceHandler");
			}
			if (isVerbose)
				SystemUtils.trace("jalvivex-urls","Server Side Links (Node Link): targetNodeId='" + targetNodeId + "' targetSiteId='" + targetSiteId + "'");
			
			// The current site id decides between a same-site link and a cross-site link, and it
			// is the hint used when the target site must be looked up.
			String currentSiteId = service.getBinder().getLocal("siteId");

			// Get site id if it is not provided in tag
			if ((targetSiteId == null) || (targetSiteId.length() == 0)) {
				// With no site in the tag, the handler finds the site id for the node id, given
				// the current site.
				targetSiteId = ssServiceHandler.getUniqueNodeSiteId(targetNodeId, currentSiteId);
			}
			// An empty result after the lookup means the node id could not be tied to a site.
			if ((targetSiteId == null) || (targetSiteId.length() == 0)) {
				throw new ServiceException(-1, "Server Side Links (Node Link): Invalid targetNodeId '" + targetNodeId + "'");
			}

			// Don't allow links to external sites
			boolean isExternalSite = 
				m_bDisableLinkResolutionSiteLocking ?
				ssServiceHandler.isSiteExternalWithoutLocking(targetSiteId) :
				ssServiceHandler.isSiteExternal(targetSiteId);
			if (isExternalSite)	{
				throw new ServiceException(-1, "Server Side Links (Node Link): Invalid link to external site '" + targetSiteId + "'");
			}

			String nodeUrl = null;
			String siteRoot;
			
			// Site ids are compared case-insensitively, so "Site1" and "site1" count as the same
			// site.
			if (!targetSiteId.equalsIgnoreCase(currentSiteId))
			{
				nodeUrl = 
					m_bDisableLinkResolutionSiteLocking ? 
					ssServiceHandler.getSiteRelativePublishUrlWithoutLocking(targetSiteId, targetNodeId) : 
					ssServiceHandler.getSiteRelativePublishUrl(targetSiteId,targetNodeId);
				
				// A cross-site link uses the target site's default HTTP address. For address A,
				// publish path P and current site "cur" the URL becomes A + P +
				// "?ssSourceSiteId=cur".
				siteRoot     = ssServiceHandler.getDefaultHttpSiteAddress(targetSiteId);
				
				// The source parameter is added only when the current site id is known.
				if (currentSiteId != null) {
					nodeUrl += "?ssSourceSiteId=" + currentSiteId;
				}
			}
			else
			{
				nodeUrl = 
					m_bDisableLinkResolutionSiteLocking ? 
					ssServiceHandler.getSiteRelativePublishUrlWithoutLocking(currentSiteId, targetNodeId) :
					ssServiceHandler.getSiteRelativePublishUrl(currentSiteId, targetNodeId);

				// A same-site link uses the server-relative root of the current site and adds no
				// query parameter.
				siteRoot = ssServiceHandler.getServerRelativeSiteRoot(currentSiteId);
			}
			
			// The two parts are joined with no separator added, so the root and path must already
			// meet at a slash.
			url = siteRoot + nodeUrl;

		} catch (ServiceException e) {
			// Every ServiceException thrown above ends here, so the caller sees only null.
			url = null;
			if (isTraceSSURLs)
				SystemUtils.trace("jalvivex-urls","Server Side Links (Node Link): caught exception");
		}
		
		if ((isVerbose) && (url != null))
			SystemUtils.trace("jalvivex-urls","Server Side Links (Node Link): new url='" + url + "'");

		return url;
	}


	// Compute link url
	public static String computeLinkUrl(Service service, String targetDocId, String targetNodeId, String targetSiteId)
	{
		// Passes false, so the result is a full URL with a site root and the external-site check.
		return computeLinkUrl(service, targetDocId, targetNodeId, targetSiteId, false);
	}

	/**
	 * When linkUrl is true, only the site-relative path plus the friendly name is returned: no
	 * root, no source parameter, and the external-site check is skipped.
	 */
	public static String computeLinkUrl(Service service, String targetDocId, String targetNodeId, String targetSiteId, boolean linkUrl)
	{
		final boolean isTraceSSURLs = SystemUtils.isActiveTrace("jalvivex-urls");
		boolean isVerbose = isTraceSSURLs && SystemUtils.m_verbose;
		String url = null;
		try {
	
			// Must have a docid
			if (targetDocId == null || targetDocId.length() == 0) {
				throw new ServiceException(-1, "Server Side Links (Link): No target doc id specified");
			}

			SSServiceHandler ssServiceHandler = (SSServiceHandler) service.getHandler("jalvivex.SSServiceHandler");
			if (ssServiceHandler == null) {
				throw new ServiceException(-1, "Server Side Links (Link): Failed to get SSServiceHandler");
			}
			if (isVerbose)
				SystemUtils.trace("jalvivex-urls","Server Side Links (Link): docId='" + targetDocId + "' targetNodeId='" + targetNodeId + "' targetSiteId='" + targetSiteId + "'");

			DataBinder currentBinder = service.getBinder();

			// Snapshots the local data, because this method and SSPageLocator write and remove
			// binder keys; the finally block puts the snapshot back even when an exception is
			// thrown.
			Properties savedProperties = (Properties)currentBinder.getLocalData().clone();
			try
			{
				String currentNodeId = currentBinder.getLocal("nodeId");
				String currentSiteId = currentBinder.getLocal("siteId");

				// If the friendly-name lookup throws a DataException, the raw doc id is used as
				// the document name.
				String docFriendlyName = targetDocId;
				try {
					docFriendlyName = SSCommon.getDocNameFromFriendlyName(service, currentBinder, targetDocId); 
				} catch (DataException e) {
					e.printStackTrace();
				}
				
				String docRelativePath = null;
				// True when the path belongs to a site other than the current one; it later
				// selects the target's default HTTP address and adds ssSourceSiteId.
				boolean isSiteRelativeUrlRelativeToTarget = false;
				
				// An explicit node id places the document under that node; otherwise SSPageLocator
				// is asked where the document lives.
				if ((targetNodeId != null) && (targetNodeId.length() > 0))
				{
					// Get site id if it is not provided in tag
					if ((targetSiteId == null) || (targetSiteId.length() == 0)) {
						targetSiteId = ssServiceHandler.getUniqueNodeSiteId(targetNodeId, currentSiteId);
					}
					if ((targetSiteId == null) || (targetSiteId.length() == 0)) {
						throw new ServiceException(-1, "Server Side Links (Link): Invalid targetNodeId '" + targetNodeId + "'");
					}

					if (!targetSiteId.equalsIgnoreCase(currentSiteId))
					{
						docRelativePath = 
							m_bDisableLinkResolutionSiteLocking ?
							ssServiceHandler.getSiteRelativeUrlWithoutLocking(targetSiteId,targetNodeId) :
							ssServiceHandler.getSiteRelativeUrl(targetSiteId,targetNodeId,false);

						isSiteRelativeUrlRelativeToTarget = true;
					}
					else
					{
						docRelativePath =
							m_bDisableLinkResolutionSiteLocking ?
							ssServiceHandler.getSiteRelativeUrlWithoutLocking(currentSiteId,targetNodeId) :
							ssServiceHandler.getSiteRelativeUrl(currentSiteId,targetNodeId,false);
					}
				}
				else
				{
					// The source node and site are put in the binder, where the SSPageLocator
					// built below can read them.
					if ((currentNodeId != null) && (currentNodeId.length() > 0)) {
						currentBinder.putLocal("ssSourceNodeId", currentNodeId);
					}
					if ((currentSiteId != null) && (currentSiteId.length() > 0)) {
						currentBinder.putLocal("ssSourceSiteId", currentSiteId);
					}
	
					// Clears the target keys before the page lookup runs, so values already in the
					// binder are not read back as targets.
					currentBinder.removeLocal("ssTargetNodeId");
					currentBinder.removeLocal("ssTargetSiteId");

					SSPageLocator ssPageLocator = new SSPageLocator(currentBinder, service);
					// True means the locator put a finished path in targetPage; false means it put
					// the node and site to use in targetNodeId and targetSiteId.
					boolean geturl = ssPageLocator.getPageByDocName(docFriendlyName,false);
	
					if (geturl)
					{
						docRelativePath = currentBinder.getLocal("targetPage");
					}
					else
					{
						targetNodeId = currentBinder.getLocal("targetNodeId");
	
						targetSiteId = currentBinder.getLocal("targetSiteId");
						// A found site that differs from the current one makes this a cross-site
						// link, just as in the explicit-node branch.
						if ((targetSiteId != null) && (targetSiteId.length() > 0) && 
							!targetSiteId.equalsIgnoreCase(currentSiteId)) 
						{
							isSiteRelativeUrlRelativeToTarget = true;
						}
	
						docRelativePath = 
							m_bDisableLinkResolutionSiteLocking ?
							ssServiceHandler.getSiteRelativeUrlWithoutLocking(targetSiteId,targetNodeId) :
							ssServiceHandler.getSiteRelativeUrl(targetSiteId,targetNodeId,false);
					}
				}
	
				// Adds a trailing slash before the file name, so "/sec" plus "a.htm" becomes
				// "/sec/a.htm"; an empty path stays empty.
				if ((docRelativePath.length() > 0) && (docRelativePath.charAt(docRelativePath.length() - 1) != '/')) {
					docRelativePath = docRelativePath + "/";
				}
	
				// The document name is turned back into its friendly name for the last part of the
				// URL.
				docRelativePath += SSCommon.getFriendlyNameFromDocName(service, currentBinder, docFriendlyName);
				url = docRelativePath;
	
				if ( !linkUrl ) {
					String siteRoot;

					if (isSiteRelativeUrlRelativeToTarget)
					{
						siteRoot = 				   
							ssServiceHandler.getDefaultHttpSiteAddress(targetSiteId);

						// The source parameter is added only when the current site id is known.
						if (currentSiteId != null) {
							url += "?ssSourceSiteId=" + currentSiteId;
						}
					}
					else
					{
						siteRoot = ssServiceHandler.getServerRelativeSiteRoot(currentSiteId);
						
						// A same-site link sets the target to the current site, so the
						// external-site check below tests the current site.
						targetSiteId = currentSiteId;
					}
	
					url = siteRoot + url;
		
					// Don't allow links to external sites
					if( targetSiteId!=null && (m_bDisableLinkResolutionSiteLocking ?
							ssServiceHandler.isSiteExternalWithoutLocking(targetSiteId) :
							ssServiceHandler.isSiteExternal(targetSiteId)) ) {
						// The URL is already built here, but the throw makes the method return
						// null.
						throw new ServiceException(-1, "Server Side Links (Link): Invalid link to external site: " + targetSiteId);
					}
				}

			} finally {

				//restore the data binder
				currentBinder.setLocalData(savedProperties);
			}
		} catch (ServiceException e) {
			// Any ServiceException, including the external-site one, gives a null URL; the binder
			// has already been restored by the finally block.
			url = null;
			if (isTraceSSURLs)
				SystemUtils.trace("jalvivex-urls","Server Side Links (Link): caught exception: " + e.getMessage());
		} 
		
		if ((isVerbose) && (url !=null))
			SystemUtils.trace("jalvivex-urls","Server Side Links (Link): new url='" + url + "'");

		return url;
	}
}
