/*
 * Turns a site-relative friendly URL or a link into site, node and page values in the request's
 * DataBinder locals, or into a "RedirectUrl" local when the browser must go elsewhere.
 * decodeFriendlyUrl is the entry path. It checks for path-segment and parameter mismatches and for
 * tokenized links, walks the directory part to a node with nodeIdFromPath, and then matches the
 * last segment against the node's layout URLs, its child sections' directory names, or a friendly
 * document name. getPageByNodeId, getPageByDocName and getPageByLayoutFile fill the same five
 * "target*" locals, with checkUrlPageName and checkUrlQueryString matching names against node URL
 * patterns. Node and site properties are read through getProperty, which lets a plugin filter
 * override each value and then restores the binder's locals. Methods pass state to each other
 * through binder locals such as ssTargetSiteId, ssSourceNodeId and useSecondary, so those must be
 * written before the lookups that read them.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance works on one request's binder and service. m_decodeOnly is passed to
 * getRedirectPrefix for every redirect built here, and it makes checkNodeUrls write
 * "targetIsSection", "ssTargetSiteId" and "ssTargetNodeId" for callers that only decode.
 */
public class SSPageLocator
{
    /**
     * Request data that is read and written throughout; every result of this class is reported
     * through its locals.
     */
    protected DataBinder m_binder = null;
    /**
     * Supplies the SSServiceHandler, the cached objects that pass state between steps, and the
     * workspace used by the property filter.
     */
    protected Service    m_service = null;
    /**
     * When true, the redirect prefix is asked for in decode-only form, and checkNodeUrls records
     * extra target locals.
     */
    protected boolean    m_decodeOnly = false;
    /**
     * Read once when the class loads, with a default of true. When false, decodeFriendlyUrl sends
     * a URL whose last segment is empty, such as "about/", to the node's publish URL instead of
     * mapping it in place.
     */
    public static final boolean
        m_bAllowEmptyUrlPageName = SharedObjects.getEnvValueAsBoolean( "SSAllowEmptyUrlPageName", true );
        
    // Flag indicating if the direct delivery feature should be enabled
    public static final boolean 
        m_bEnableDirectDelivery = SharedObjects.getEnvValueAsBoolean( "SSEnableDirectDelivery", false );
    // Comma separated list of file extensions that we will deliver directly
    public static final String 
        m_strDirectDeliveryExtensions = SSCommon.getEnvironmentValue( "SSDirectDeliveryExtensions", "pdf" );
    /**
     * Parsed once from the comma-separated setting when the class loads. Entries are compared with
     * contains against the lowercased dExtension, so only lowercase entries can match; the default
     * "pdf" gives the single entry "pdf". When direct delivery is off, this list selects files
     * that getPageByDocName redirects to their web URL; when it is on, it is the default delivery
     * list.
     */
    public static final Vector 
        m_vDirectDeliveryExtensions = StringUtils.parseArrayEx( m_strDirectDeliveryExtensions, ',', '^', true );
    // Property name that can be used to override the set of extensions to use with direct delivery
    public static final String 
        m_strDirectDeliveryOverrideProperty = 
            SSCommon.getEnvironmentValue( "SSDirectDeliveryOverrideProperty", "OverrideDirectDeliveryExtensions" );
    // Property name to get the list of override extensions from
    public static final String 
        m_strDirectDeliveryProperty = 
            SSCommon.getEnvironmentValue( "SSDirectDeliveryProperty", "DirectDeliveryExtensions" );
    // Extensions that are always included if the property is specified.
    public static final String
        m_strDirectDeliveryRequiredExtensions =
            SSCommon.getEnvironmentValue( "SSDirectDeliveryRequiredExtensions", "pdf" );
    

    /**
     * Standard lookup with redirects in normal form.
     */
    SSPageLocator( DataBinder binder, Service service )
    {
        m_binder = binder;
        m_service = service;
        m_decodeOnly = false;
    }

    /**
     * Same as the two-argument form, but lets the caller choose decode-only behaviour.
     */
    SSPageLocator( DataBinder binder, Service service, boolean decodeOnly )
    {
        m_binder = binder;
        m_service = service;
        m_decodeOnly = decodeOnly;
    }

    /* If the url has not already been translated,
       this translates the URL to:

            a) a node id, 
            b) another friendly URL, 
            c) or a friendly name

     in any case, populates the URL data into the internal data binder.
     
     return boolean indicating if a redirect should still be performed.
    */
    protected boolean decodeFriendlyUrl( boolean checkExternalLinks )
        throws ServiceException
    {
        // A missing siteRelativeUrl local marks an old query-string style request. The method does
        // no mapping for it; it only flags "redirectOldUrl" and returns false.
        String strPath = m_binder.getLocal( "siteRelativeUrl" );

        if(strPath == null)
        {
            SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Returning to getPage with old style URL '" + 
                m_binder.m_environment.getProperty( "QUERY_STRING" ) + "'" );
            m_binder.putLocal( "redirectOldUrl", "1" );
            return false;
        }

        // Every later step needs the handler for node, URL and property lookups, so a missing
        // handler is fatal.
        SSServiceHandler HService = (SSServiceHandler)m_service.getHandler( "jalvivex.SSServiceHandler" );
        if( HService == null )
        {
            throw new ServiceException( -1, "Failed to get SSServiceHandler(decodeFriendlyUrl)" );
        }
        // Get site id
        String strSiteId = m_binder.getLocal( "siteId" );
        // Without a site id no node can be resolved, so the request fails with the path in the
        // message.
        if( strSiteId == null || strSiteId.length() == 0 )
        {
            throw new ServiceException( SSFileServiceHandler.ERROR_NO_SITEID, LocaleUtils.encodeMessage( "csSSFailedNoSiteId", null, strPath ) );
        }

        // The root node is the starting node, and it stays the result when the URL has no
        // directory part.
        String strNodeId = HService.getFirstNodeId( strSiteId, false );
        if( strNodeId == null || strNodeId.length() == 0 )
        {
            throw new ServiceException( SSFileServiceHandler.ERROR_NO_ROOT_NODE_FOR_SITE, LocaleUtils.encodeMessage( "csSSFailedNoRootNodeForSite", null, strSiteId ) );
        }
        
        String strPathCopy;
        // One leading '/' is dropped so that the directory split below sees relative segments; for
        // example "/about/bio.htm" becomes "about/bio.htm". An empty path means the home page and
        // is handled by the next branch.
        if( strPath.length() > 0 && strPath.charAt( 0 ) == '/' )
            strPathCopy = strPath.substring( 1, strPath.length() );
        else if( strPath.length() == 0 )
        { // Site relative Url is the home page - redirect to the site's root node
            // Home page: the redirect goes to the root node's publish URL and keeps the original
            // query parameters. For example, with parameters "a=1" the target is prefix +
            // publishUrl + "?a=1".
            strPathCopy = HService.getServerRelativePublishUrl( strSiteId, strNodeId );
            String strRedirectUrl = HService.getRedirectPrefix( m_decodeOnly ) + strPathCopy;
            String strParams = SSFileServiceHandler.getOriginalUrlParameters( m_binder, null );
            if( strParams != null && strParams.length() > 0 )
                strRedirectUrl = strRedirectUrl + "?" + strParams;
            m_binder.putLocal( "RedirectUrl", strRedirectUrl );
            SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Redirecting to home page with relative URL = '" + strRedirectUrl + "'" );
            return true;
        }
        else
            strPathCopy = strPath;
        
        // In extranet compatibility mode, a request without the "ssoriginalurl" environment value
        // is redirected to ssUrlPrefix plus the path with its original parameters, and is not
        // mapped here.
        if(checkExternalLinks && SharedObjects.getEnvValueAsBoolean( "SSEnableExtranetLookCompatibility", false ))
        {
            String strOriginalUrl = m_binder.getEnvironmentValue( "ssoriginalurl" );
            if( strOriginalUrl == null )
            {
                String strRedirectUrl = m_binder.getLocal( "ssUrlPrefix" );
                if( strRedirectUrl == null )
                    strRedirectUrl = "";
                strRedirectUrl = HService.getRedirectPrefix( m_decodeOnly ) + strRedirectUrl + strPathCopy;
                String strParams = SSFileServiceHandler.getOriginalUrlParameters( m_binder, null );
                if( strParams.length() > 0 )
                    strRedirectUrl = strRedirectUrl + "?" + strParams;
                m_binder.putLocal( "RedirectUrl", strRedirectUrl );
                SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Unmapped new SS_GET_PAGE url = '" + strRedirectUrl + "'" );
                return true;
            }
        }
        
        // Must check path segments and parameters to see if we need to synchronize them
        if( checkForUrlSegmentAndParamMismatches( strPathCopy ) )
            return true;
       
        // Check if we have one or more tokens in the site relative url...
        if( checkForLinkTokens( strSiteId, strPathCopy, HService ) )
            return true;

        // The order matters: mismatch and token checks run first because either can finish the
        // request with a redirect before any node lookup.
        if( SystemUtils.m_verbose )
        {
            SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: siteRelativeUrl='" + strPathCopy + "'" );
        }

        String strDirPath = "";
        String strRequestUrl = strPathCopy;
        // The path is split at its last '/'. For example, "about/team/bio.htm" gives strDirPath
        // "about/team" and strRequestUrl "bio.htm", while "bio.htm" leaves strDirPath empty, so
        // the root node is used.
        int i = strRequestUrl.lastIndexOf( '/' );

        if( i > 0 )
        {
            strDirPath = strRequestUrl.substring( 0, i ); //  The " > 0" check means that the "/" in 
                                                          //   "/institute/mandelbrot.html" is effectively ignored, and such 
                                                          //    urls are always treated as having no path segments.
            strRequestUrl = strRequestUrl.substring( i + 1 );
        }
        
        // Only a non-empty directory part moves off the root node. nodeIdFromPath throws if the
        // segments do not name a node, so an unknown directory never falls back to the root.
        if( strDirPath.length() > 0 )
        {
            strNodeId = nodeIdFromPath( strDirPath, strSiteId );
        }
        
        // Check if we are in Preview mode and the url maps to the preview 
        // node - we skip look for the default content item in this case.
        String strPreviewLayoutDocName = m_binder.getLocal( "previewLayoutDocName" );
        // In preview mode only the node is needed; the caller takes the page from
        // previewLayoutDocName, so layout and document matching are skipped.
        if( strPreviewLayoutDocName != null && strPreviewLayoutDocName.length() > 0 )
        {
            // Store nodeId for preview processing.
            m_binder.putLocal( "nodeId", strNodeId );
            return false;      
        }

        // Example: "about/" gives strDirPath "about" and an empty strRequestUrl. When empty page
        // names are not allowed, this branch redirects to that node's publish URL.
        if( strRequestUrl.length() == 0 && !m_bAllowEmptyUrlPageName )
        { // Empty url page names are not allowed, so redirect to the node's publish url.
            strPathCopy = HService.getServerRelativePublishUrl( strSiteId, strNodeId );
            String strRedirectUrl = HService.getRedirectPrefix( m_decodeOnly ) + strPathCopy;
            String strParams = SSFileServiceHandler.getOriginalUrlParameters( m_binder, null );
            if( strParams != null && strParams.length() > 0 )
                strRedirectUrl = strRedirectUrl + "?" + strParams;
            m_binder.putLocal( "RedirectUrl", strRedirectUrl );
            SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Redirecting to '" + strRedirectUrl + "'" );
            return true;
        }

        // When checkNodeUrls maps the URL, the lookup ends here, unless useSecondary is set. In
        // that case the child-section search still runs, and the method returns false afterwards
        // whether or not a child matched.
        boolean bForceSecondary = false;
        if( checkNodeUrls( strSiteId, strNodeId, strRequestUrl, strPathCopy, HService ) )
        {
            if( !DataUtils.getLocalBoolean( m_binder, "useSecondary", false ) )
                return false;
            bForceSecondary = true;
        }

        /*
            - compare last url segment to the urlDirName for all sub-sections.
            - if one matches, redirect to that sub-section
        */
        // Match last url segment to all child sub-section.
        if( SystemUtils.m_verbose )
        {
            SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Last url segment did not match url page name - looking for matching sub section..." );
        }

        // The children are walked by asking for the "child" of the node and then the "next"
        // sibling, until an empty id is returned. Directory names are compared case-insensitively,
        // so "Team" matches a child whose URL directory name is "team".
        String strChildId = HService.getRelativeNodeIdInternal( strSiteId, strNodeId, "child" );
        while( strChildId.length() > 0 )
        {
            String strUrlPageName = HService.getUrlDirName( strSiteId, strChildId, false );
            if( strUrlPageName.equalsIgnoreCase( strRequestUrl ) )
            {
                if( SystemUtils.m_verbose )
                {
                    SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Matched sub section '" + strUrlPageName + "'" );
                }
                break;
            }
            strChildId = HService.getRelativeNodeIdInternal( strSiteId, strChildId, "next" );
        }

        // If we have a sub-sections whose url matches, redirect to it.
        if( strChildId != null && strChildId.length() > 0 )
        {
            strPathCopy = HService.getServerRelativePublishUrl( strSiteId, strChildId );
            String strRedirectUrl = HService.getRedirectPrefix( m_decodeOnly ) + strPathCopy;
            String strParams = SSFileServiceHandler.getOriginalUrlParameters( m_binder, null );
            if( strParams != null && strParams.length() > 0 )
                strRedirectUrl = strRedirectUrl + "?" + strParams;
            m_binder.putLocal( "RedirectUrl", strRedirectUrl );
            SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Redirecting to sub section with URL = '" + strRedirectUrl + "'" );
            return true;
        }
        if( bForceSecondary ) // If we used the secondary but couldn't find a matching sub-section, return false
            return false;
        
        // Use the last url segment to try to find dDocName from friendly name
        String strDocName = strRequestUrl;
        try
        {
            strDocName = SSCommon.getDocNameFromFriendlyName( m_service, m_binder, strRequestUrl );
        }
        catch( DataException de ) 
        {
            de.printStackTrace();
        }
        
        // These locals feed a later getPageByDocName call. It treats ssTargetSiteId and
        // ssTargetNodeId as Rule 1, the explicit target node, for data files, and uses them to
        // pick the site and node first for layout files.
        m_binder.putLocal( "ssDocName", strDocName );
        m_binder.putLocal( "ssTargetNodeId", strNodeId );
        m_binder.putLocal( "ssTargetSiteId", strSiteId );
        SystemUtils.trace( "jalvivex-urls", "decodeFriendlyUrl: Found link to dDocName '" +
                           strDocName + "' (friendly name='" + strRequestUrl + "')" );
        return false;
    }

    /**
     * Decides whether the last URL segment names a layout page at the node. The primary layout is
     * tried first unless "useSecondary" is set, and the secondary layout is tried if the primary
     * did not match. On a match it writes "nodeId", and for the secondary it also sets
     * "useSecondary" to "1", which is what makes getPageByNodeId read the secondaryUrl property
     * later.
     */
    protected boolean checkNodeUrls( String strSiteId, String strNodeId, String strUrlPageName, String strFullUrl, SSServiceHandler HService ) 
        throws ServiceException
    {
        Object objServiceExceptionMsg = null;
        boolean bNodeMatches = false;
        // A forced secondary skips the primary check entirely and, below, accepts the node as soon
        // as it has any secondary URL.
        boolean bForceSecondary = StringUtils.convertToBool( m_binder.getLocal( "useSecondary" ), false );

        // First check primary layout
        if( !bForceSecondary )
        {
            try
            {
                // An empty page name counts as a primary match, so a directory URL such as
                // "about/" maps to the node's primary page.
                if( HService.urlPageNameMatches( strSiteId, strNodeId, strUrlPageName ) || strUrlPageName.length() == 0 )
                {
                    bNodeMatches = true;
                    if( m_decodeOnly )
                    {
                        m_binder.putLocal( "targetIsSection", "1" );
                    }
                }
                else // If we couldn't match the URL, still try to match it directly against the 
                     // primary layout's dDocName.
                {
                    // Also accepts a URL that names the primary layout by dDocName or friendly
                    // name instead of by its URL page name.
                    bNodeMatches = checkLayoutDocName( strSiteId, strNodeId, strUrlPageName, HService, false );
                }

                if( bNodeMatches )
                {
                    m_binder.putLocal( "nodeId", strNodeId );
                    SystemUtils.trace( "jalvivex-urls", "checkNodeUrls: Mapped relative url '" + strFullUrl + 
                                                        "' to node '" + strNodeId + "' on site '" + strSiteId + "' (Primary URL)" );
                }
            }
            catch( ServiceException se )
            {   // Rethrow only if the url page name is an allowed one
                // Lookup failures are swallowed for page names that the handler does not allow, so
                // the caller can still try child sections and friendly names.
                if( HService.isAllowedUrlPageName( strUrlPageName ) )
                    throw se;
            }
        }

        // If we didn't match address by primary url, we can check secondary layout URL.
        if( !bNodeMatches )
        {
            try
            {
                // Non-forced case: the segment is first converted from a friendly name to a
                // dDocName, and then compared case-insensitively with the secondary URL page name.
                String strSecondaryUrl = HService.getUrlPageName( strSiteId, strNodeId, true, false );
                if( bForceSecondary )
                {
                    if( strSecondaryUrl != null && strSecondaryUrl.length() > 0 )
                        bNodeMatches = true;
                }
                else
                {
                    String strLayoutPageName = strUrlPageName;
                    try
                    {
                        strLayoutPageName = SSCommon.getDocNameFromFriendlyName( m_service, m_binder, strLayoutPageName );
                    }
                    catch( DataException de ) 
                    {
                        de.printStackTrace();
                    }
                    if( strSecondaryUrl.equalsIgnoreCase( strLayoutPageName ) )
                        bNodeMatches = true;
                }

                if( bNodeMatches )
                {
                    m_binder.putLocal( "nodeId", strNodeId );
                    // Recorded so that the later page lookup reads secondaryUrl instead of
                    // primaryUrl.
                    m_binder.putLocal( "useSecondary", "1" );
                    SystemUtils.trace( "jalvivex-urls", "checkNodeUrls: Mapped relative url '" + strFullUrl + 
                        "' to node '" + strNodeId + "' on site '" + strSiteId + "' (Secondary URL)" );
                }
            }
            catch( ServiceException se )
            {
                // Failing to read the secondary is an error only when the secondary was demanded;
                // otherwise it simply means no match.
                if( bForceSecondary == true )
                    // We were asked to use the secondary, but couldn't find a secondary on this node
                    throw new ServiceException( -1, "checkNodeUrls: Forced link to secondary layout at node '" + 
                                                strNodeId + "' on site '" + strSiteId + "' with no secondary layout." );
                // else, no match
            }
        }
        // In decode-only mode the site and node are reported even when nothing matched, so callers
        // always learn the node that the directory resolved to.
        if( m_decodeOnly )
        {
            m_binder.putLocal( "ssTargetSiteId", strSiteId );
            m_binder.putLocal( "ssTargetNodeId", strNodeId );
        }
        return bNodeMatches;
     }
    
    /**
     * Converts the requested name to a dDocName, reads the node's primaryUrl or secondaryUrl
     * property, and drops any query string before a case-insensitive comparison. For example,
     * "index.htm?x=1" becomes "index.htm" and "?x=1" becomes "". The trace text always says
     * primary, because the only call here passes bSecondary false.
     */
    protected boolean checkLayoutDocName( String strSiteId, String strNodeId, String strLayoutDocName, SSServiceHandler HService, boolean bSecondary )
        throws ServiceException
    {
        boolean bMatches = false;
        String strRequestUrl = strLayoutDocName;
        try
        {
            strRequestUrl = SSCommon.getDocNameFromFriendlyName( m_service, m_binder, strLayoutDocName );
        }
        catch( DataException de ) 
        {
            de.printStackTrace();
        }

        String strLayoutUrl = HService.getNodeProperty( strSiteId, strNodeId, bSecondary ? "secondaryUrl" : "primaryUrl", false );
        if( strLayoutUrl != null && strLayoutUrl.length() > 0 )
        {
          int iQ = strLayoutUrl.indexOf( "?" );
          if( iQ > 0 )
            strLayoutUrl = strLayoutUrl.substring( 0, iQ );
          else if( iQ == 0 )
            strLayoutUrl = "";
        }
        if( strLayoutUrl != null && strLayoutUrl.equalsIgnoreCase( strRequestUrl ) )
        {
            SystemUtils.trace( "jalvivex-urls", "checkNodeUrls: " +
                               "Mapped URL directly to primary layout by dDocName at node '" + strNodeId + "' on site '" + strSiteId + "'" );
            bMatches = true;
        }
        return bMatches;
    }

    /* 
       checkForLinkTokens()
         - parse the site relative url as a tokenized link
         - if it is not one, return false and continue to process link
         - otherwise resolve the link target, set up m_binder for redirect to the final link URL and return true
     */
    private boolean checkForLinkTokens( String siteId, String siteRelativeUrl, SSServiceHandler HService ) 
        throws ServiceException
    {
        // A URL that does not parse as a token link returns false at once, leaving
        // decodeFriendlyUrl to continue with normal path mapping.
        SSLink link = new SSLink( siteRelativeUrl, siteId, m_service );
        if( !link.parseTokenizedLink() )
            return false;
        
        String redirectBaseAddress = "";
        String redirectAddress = "";
        if( link.m_linkType == SSLink.SS_LINK_TOKEN_LINK ) // Handle token links to documents first
        {
            // Find out if the link doc name is probably a friendly name...
            try
            {
                // The token may carry a friendly name or a dDocName. A failed lookup keeps the
                // token value unchanged.
                link.m_dDocName = SSCommon.getDocNameFromFriendlyName( m_service, m_binder, link.m_docId );
            }
            catch( DataException de ) 
            {
                de.printStackTrace();
                link.m_dDocName = link.m_docId; // Not really worth throwing an exception, so pretend its a dDocName.
            }

            // The node that the link came from is resolved from the link's source path. It is
            // saved as ssSourceNodeId and ssSourceSiteId, which getPageByDocName uses as Rule 3
            // for data files and as a candidate site for layouts.
            String sourceNodeId = nodeIdFromPath( link.m_sourcePath, siteId );

            // Save source site and node in case we need it for target data file fallback mechanism below
            m_binder.putLocal( "ssSourceNodeId", sourceNodeId );
            m_binder.putLocal( "ssSourceSiteId", siteId ); // Site Relative Url => same site!

            // If we have a target node and site from token...
            if( link.m_siteId != null && link.m_siteId.length() > 0 
                && link.m_nodeId != null && link.m_nodeId.length() > 0 )
            {
                // Set up target site and node
                m_binder.putLocal( "ssTargetNodeId", link.m_nodeId );
                m_binder.putLocal( "ssTargetSiteId", link.m_siteId );
            }

            // if found, "targetPage" and "targetSiteId" and "targetNodeId" are set
            if( !getPageByDocName( link.m_dDocName, false ) )
            {
                // Get base url string, per the target page's target site settings 
                String targetSiteId = m_binder.getLocal( "targetSiteId" ), targetNodeId = m_binder.getLocal( "targetNodeId" );
                // Target on another site: that site's default HTTP address plus its site-relative
                // URL. Same site: the redirect prefix plus the server-relative URL. The friendly
                // document name is appended in both cases.
                if( !targetSiteId.equalsIgnoreCase( siteId ) ) {
                    String siteRelativeTargetUrl = HService.getSiteRelativeUrl( targetSiteId, targetNodeId, false );
                    String defaultHttpAddress = HService.getDefaultHttpSiteAddress( targetSiteId );
                    redirectBaseAddress = defaultHttpAddress + siteRelativeTargetUrl;
                }
                else
                    redirectBaseAddress = HService.getRedirectPrefix( m_decodeOnly ) + 
                                            HService.getServerRelativeUrl( targetSiteId, targetNodeId, false );
                
                if( targetSiteId != null ) {
                    // Links to external sites are not supported
                    if( HService.isSiteExternal( targetSiteId ) )
                        throw new ServiceException( -1, 
                            "Token Links (Link): Invalid link to external site '" + targetSiteId + "'" );
                }

                link.m_friendlyDocName = SSCommon.getFriendlyNameFromDocName( m_service, m_binder, link.m_dDocName );
                redirectAddress = redirectBaseAddress + link.m_friendlyDocName;
            }
            else
                redirectAddress = m_binder.getLocal( "targetPage" );
        }
        else // NODE Links.
        {   // Get base url string, per the target page's target site settings 
            // Node links are built the same way but from publish URLs, with no document name
            // appended, so the node's own page is reached.
            if( !link.m_siteId.equalsIgnoreCase( siteId ) ) {
                String siteRelativeTargetUrl = HService.getSiteRelativePublishUrl( link.m_siteId, link.m_nodeId, false, false );
                String defaultHttpAddress = HService.getDefaultHttpSiteAddress( link.m_siteId );
                redirectBaseAddress = defaultHttpAddress + siteRelativeTargetUrl;
            }
            else {
                redirectBaseAddress = HService.getRedirectPrefix( m_decodeOnly ) + 
                                        HService.getServerRelativePublishUrl( link.m_siteId, link.m_nodeId );
            }
            redirectAddress = redirectBaseAddress;
            
            // Links to external sites are not supported
            if( link.m_siteId != null && HService.isSiteExternal( link.m_siteId ) )
                throw new ServiceException( -1, 
                    "Token Links (Node Link): Invalid link to external site '" + link.m_siteId + "'" );
        }

        // Like the removal lists in checkForUrlSegmentAndParamMismatches, the parameter names here
        // are lowercase. This keeps the original siterelativeurl parameter off the redirect, whose
        // path already encodes the target.
        Vector vUnfilteredParams = new Vector();
        vUnfilteredParams.add( "siterelativeurl" );
        String strParams = SSFileServiceHandler.getOriginalUrlParameters( m_binder, vUnfilteredParams );
        if( strParams != null && strParams.length() > 0 )
            redirectAddress = redirectAddress + "?" + strParams;
        m_binder.putLocal( "RedirectUrl", redirectAddress );
        SystemUtils.trace( "jalvivex-urls", "checkForLinkTokens: Redirecting '" + siteRelativeUrl + "' to '" + redirectAddress + "'" );
        return true;
    }

    /**
     * Compares three pairs of cached service objects: a value from the URL parameters and the
     * matching value from the path segments, for contributor mode, preview and design mode. If any
     * pair differs, it redirects to the same path without the parameters that caused it. The
     * function returns true only when it has written "RedirectUrl".
     */
    protected boolean checkForUrlSegmentAndParamMismatches( String siteRelativeUrl )
    {
        boolean bRedirectNeeded = false;

        if( SSCommon.USE_URL_SEGMENT_SESSION_INFO )
        {
            // If the user navigates back in the browser using the BACK button 
            // or uses the URL auto-completion to get back to a previous URL, a
            // variety of problems could occur due to mismatches between URL 
            // parameters and path segments and session state.

            boolean bContOrFileMismatch = false,
                    bPreviewModeMismatch = false,
                    bDesignModeMismatch = false;

            // Contributor options always need to match between path segments and URL/query parameters
            Object oCachedValue = m_service.getCachedObject( "SSContributorUrlParameter" );
            // A pair is compared only when the parameter value is cached with the expected type; a
            // missing path-segment value counts as false. Example: parameter TRUE with no path
            // value is a mismatch, so the contributor parameters are removed.
            if( oCachedValue instanceof Boolean )
            {
                boolean bParameterValue = ((Boolean)oCachedValue).booleanValue();
                boolean bPathSegmentValue = false;
                oCachedValue = m_service.getCachedObject( "SSContributorPathSegment" );
                if( oCachedValue instanceof Boolean )
                {
                    bPathSegmentValue = ((Boolean)oCachedValue).booleanValue();
                }
                if( bParameterValue != bPathSegmentValue )
                {
                    bContOrFileMismatch = true;
                }
            }

            // Preview mode always needs to match between path segments and URL/query parameters
            oCachedValue = m_service.getCachedObject( "SSPreviewUrlParameter" );
            // Preview values are compared as exact strings, and a missing path value counts as "".
            // A previewId parameter on a URL whose path has no preview segment therefore causes a
            // redirect without previewId.
            if( oCachedValue instanceof String )
            {
                String strParameterValue = (String)oCachedValue;
                String strPathSegmentValue = "";
                oCachedValue = m_service.getCachedObject( "SSPreviewPathSegment" );
                if( oCachedValue instanceof String )
                {
                    strPathSegmentValue = (String)oCachedValue;
                }
                if( !strParameterValue.equals( strPathSegmentValue ) )
                {
                    bPreviewModeMismatch = true;
                }
            }

            // Design mode always needs to match between path segments and URL/query parameters (same as Contributor and Preview)
            oCachedValue = m_service.getCachedObject( "SSDesignModeUrlParameter" );
            if( oCachedValue instanceof Boolean )
            {
                boolean bParameterValue = ((Boolean)oCachedValue).booleanValue();
                boolean bPathSegmentValue = false;
                oCachedValue = m_service.getCachedObject( "SSDesignModePathSegment" );
                if( oCachedValue instanceof Boolean )
                {
                    bPathSegmentValue = ((Boolean)oCachedValue).booleanValue();
                }
                if( bParameterValue != bPathSegmentValue )
                {
                    bDesignModeMismatch = true;
                }
            }

            // On a mismatch, redirect to the same url without the mismatching parameters
            if( bContOrFileMismatch || bPreviewModeMismatch || bDesignModeMismatch )
            {
                // The redirect keeps the same site-relative path, which the caller has already
                // stripped of its leading '/', behind the request's URL prefix.
                String strRedirectUrl = m_binder.getLocal( "ssUrlPrefix" );

                if( strRedirectUrl == null )
                {
                    strRedirectUrl = "";
                }
                strRedirectUrl += siteRelativeUrl;

                // Specify complete list of parameters to remove
                Vector vUnfilteredParams = new Vector();
                if( bContOrFileMismatch )
                {
                    // Names are lowercased, matching the form used for the parameter list passed
                    // to getOriginalUrlParameters elsewhere in this class.
                    vUnfilteredParams.addElement( "SSContributor".toLowerCase() );
                    vUnfilteredParams.addElement( "wcm.contributor.mode".toLowerCase() );
                }
                if( bPreviewModeMismatch )
                {
                    vUnfilteredParams.addElement( "previewId".toLowerCase() );
                }
                if( bDesignModeMismatch )
                {
                    vUnfilteredParams.addElement( "SSDesignMode".toLowerCase() );
                }

                String strParams = SSFileServiceHandler.getOriginalUrlParameters( m_binder, vUnfilteredParams );
                if( strParams.length() > 0 )
                    strRedirectUrl = strRedirectUrl + "?" + strParams;

                m_binder.putLocal( "RedirectUrl", strRedirectUrl );
                SystemUtils.trace( "jalvivex-urls", "checkForUrlSegmentAndParamMismatches: " +
                    "Redirecting to synchronize path segments and parameters, url = '" + strRedirectUrl + "'" );
                bRedirectNeeded = true;
            }
        }
        return bRedirectNeeded;
    }

    /**
     * Looks up the site's root node, failing if it has none, and resolves the path from that root.
     */
    public String nodeIdFromPath( String path, String siteId )
        throws ServiceException
    {
        SSServiceHandler HService = (SSServiceHandler)m_service.getHandler( "jalvivex.SSServiceHandler" );
        if( HService == null )
        {
            throw new ServiceException( -1, "Failed to get SSServiceHandler(nodeIdFromPath)" );
        }
        String nodeId = HService.getFirstNodeId( siteId, false );
        if( nodeId == null || nodeId.length() == 0 )
        {
            throw new ServiceException( SSFileServiceHandler.ERROR_NO_ROOT_NODE_FOR_SITE, LocaleUtils.encodeMessage( "csSSFailedNoRootNodeForSite", null, siteId ) );
        }

        return nodeIdFromPathEx( path, siteId, nodeId );
    }

    /**
     * An empty path or "/" returns the root node without consulting the handler. Otherwise one
     * leading and one trailing '/' are removed, and the remainder is split on '/' with '\\' as the
     * escape character. For example, "/about/team/" gives "about/team" and the segments
     * ["about","team"], which the handler walks down from rootNodeId.
     */
    public String nodeIdFromPathEx( String path, String siteId, String rootNodeId )
        throws ServiceException
    {
        if( path.length() == 0 || path.equals( "/" ) )
        {
            String strNodeId = rootNodeId;
            if( SystemUtils.m_verbose )
            {
                SystemUtils.trace( "jalvivex-urls", "nodeIdFromPathEx: Returning root node id='" + strNodeId +
                                   "' for url path='" + path + "'" );
            }
            return strNodeId;
        }

        String origPath = path;
        String nodeId = "";
        SSServiceHandler HService = (SSServiceHandler)m_service.getHandler( "jalvivex.SSServiceHandler" );
        if( HService == null )
        {
            throw new ServiceException( -1, "Failed to get SSServiceHandler(nodeIdFromPathEx)" );
        }

        // strip off single '/' if path is "/child/" rather than just "child"
        if( path.charAt( 0 ) == '/' )
        {
            path = path.substring( 1 );
        }
        if( path.charAt( path.length() - 1) == '/' )
        {
            path = path.substring( 0, path.length() - 1 );
        }

        Vector pathSegments = StringUtils.parseArrayEx( path, '/', '\\', true);
        // An unresolved path is an error that carries the caller's original path, so unknown
        // directories never map to the root silently.
        nodeId = HService.getNodeIdFromPath( pathSegments, siteId, rootNodeId, path );
        if( nodeId == null || nodeId.length() == 0 )
        {
            throw new ServiceException( SSFileServiceHandler.ERROR_PATH_NOT_FOUND, LocaleUtils.encodeMessage( "csFailedUrlPathNotFound", null, origPath, siteId ) );
        }

        if( SystemUtils.m_verbose )
        {
            SystemUtils.trace( "jalvivex-urls", "nodeIdFromPathEx: Returning nodeId='" + nodeId + "' for url path='" + origPath + "'" );
        }

        return nodeId;
    }

    // Given a site and node id, get the node's primary or secondary Url and add it to m_binder.
    // Returns true if the node url is a full URL to redirect to.
    protected boolean getPageByNodeId( String siteId, String nodeId )
        throws ServiceException
    {
        // These defaults are written to the binder when the property gives only a query string or
        // only a page.
        String targetPage = "";
        String targetQueryString = "";
        String targetIsSecondary = "0";
        boolean redirectOldUrl = false;
        
        if( SystemUtils.m_verbose )
        {
            SystemUtils.trace( "jalvivex-urls", "getPageByNodeId: nodeId='" + nodeId + "' siteId='" + siteId + "'" );
        }
        if( siteId == null || siteId.length() == 0 )
            throw new ServiceException( SSFileServiceHandler.ERROR_NODE_NOT_IN_SITE, LocaleUtils.encodeMessage( "csSSFailedSiteIdFromNodeId", 
                null, null, nodeId ) );

        // The "useSecondary" local, set by checkNodeUrls or by the request, switches the lookup to
        // secondaryUrl and marks the target as secondary.
        String propertyName = "primaryUrl";
        if( StringUtils.convertToBool( m_binder.getLocal( "useSecondary" ), false ) == true )
        {
            propertyName = "secondaryUrl";
            targetIsSecondary = "1";
        }
        
        String strPreviewLayoutDocName = m_binder.getLocal( "previewLayoutDocName" );
        if( strPreviewLayoutDocName == null )
            strPreviewLayoutDocName = "";

        String strNodeUrl = getProperty( siteId, nodeId, propertyName );
        
        if( strNodeUrl == null )
        {
          strNodeUrl = "";
        }
        // Only get node label if necessary.
        if( strNodeUrl.length() == 0 && strPreviewLayoutDocName.length() == 0 )
        {
            // The label is fetched only for the error message. An empty URL outside preview mode
            // is always an error, reported against whichever layout was asked for.
            String label = getProperty( siteId, nodeId, "label" );

            if( propertyName.equals( "secondaryUrl" ) )
                throw new ServiceException( SSFileServiceHandler.ERROR_NO_SECONDARY_URL, LocaleUtils.encodeMessage( "csSSFailedNoSecondaryUrlForNodeId", 
                        null, label, nodeId ) );
            throw new ServiceException( SSFileServiceHandler.ERROR_NO_PRIMARY_URL, LocaleUtils.encodeMessage( "csSSFailedNoPrimaryUrlForNodeId", 
                    null, label, nodeId ) );
        }

        // A "://" after the first character marks an absolute URL. Outside preview mode it becomes
        // a redirect target, and this is the only case in which the method returns true.
        if( strNodeUrl.indexOf( "://" ) > 0 )
        {
            // URL is in form "http://host/foo/bar?param=value"
            if( strPreviewLayoutDocName.length() == 0 )
            {
                redirectOldUrl = true;
                targetPage = strNodeUrl;
                m_binder.putLocal( "ssPageNameContext", "1" );
                if( SystemUtils.m_verbose )
                {
                    SystemUtils.trace( "jalvivex-urls", "getPageByNodeId: Redirecting to full URL '" + strNodeUrl + "'" );
                }
            }
        }
        else
        {
            // Relative URLs are split at the first '?'. For example, "/foo/index.htm?a=1" gives
            // page "/foo/index.htm" and query "a=1". "?a=1" is stored whole as the query with an
            // empty page, and "index.htm?" keeps the whole string as the page, because nothing
            // follows the '?'.
            m_binder.putLocal( "ssPageNameContext", "3" );
            // URL is in form "/foo/bar/index.htm?param=value" or "index.htm?param=value".
            int iQ = strNodeUrl.indexOf( "?" );
            if( iQ > 0 && iQ + 1 < strNodeUrl.length() )
            {
                targetQueryString = strNodeUrl.substring( iQ + 1 );
                targetPage = strNodeUrl.substring( 0, iQ );
            }
            else if( iQ == 0 )
            {
                targetQueryString = strNodeUrl;
            }
            else // URL is in form "/foo/bar/index.htm" or "index.htm"
            {
                targetPage = strNodeUrl;
            }
            if( SystemUtils.m_verbose )
            {
                SystemUtils.trace( "jalvivex-urls", "getPageByNodeId: targetPage='" + targetPage + "' targetQueryString='" + targetQueryString + "'" );
            }
        }
        // In preview mode the preview layout replaces whatever page the node URL gave, including
        // an absolute URL.
        if( strPreviewLayoutDocName.length() > 0 )
        {
            targetPage = strPreviewLayoutDocName;
        }

        // The same five target locals are written by getPageByDocName and getPageByLayoutFile, so
        // callers can read them the same way whichever lookup ran.
        m_binder.putLocal( "targetNodeId", nodeId );
        m_binder.putLocal( "targetSiteId", siteId );
        m_binder.putLocal( "targetPage", targetPage );
        m_binder.putLocal( "targetQueryString", targetQueryString );
        m_binder.putLocal( "targetIsSecondary", targetIsSecondary );
        
        return redirectOldUrl;
    }

    // Given a dDocName, find a usable layout page that contains it.
    protected boolean getPageByDocName( String dDocName, boolean bResolveUrls )
        throws ServiceException
    {
        // Stays false. The method returns true only from the direct web-file branch below.
        boolean returnValue = false;

        if( SystemUtils.m_verbose )
        {
            SystemUtils.trace( "jalvivex-urls", "getPageByDocName: dDocName='" + dDocName + "'" );
        }

        try
        {
            // The document lookup works on a copy of the local data, so the DOC_INFO result set
            // and the "webPath" value it produces do not change m_binder. Properties.clone gives a
            // shallow copy, which is enough for string values.
            Properties origProperties = (Properties)m_binder.getLocalData().clone();
            DataBinder tdata = new DataBinder();
            tdata.setLocalData( origProperties );
            
            if( !SSCommon.getDocInfo( dDocName, m_service, tdata, false, "webPath" ) )
                throw new ServiceException( SSFileServiceHandler.ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage( "csSSFailedToGetDocInfo", null, dDocName ) );

            // A missing result set or an empty one means the document is unknown, and the same
            // error as a failed lookup is reported.
            ResultSet rset = tdata.getResultSet( "DOC_INFO" );
            if( rset == null || rset.first() == false )
                throw new ServiceException( SSFileServiceHandler.ERROR_NO_DOC_INFO, LocaleUtils.encodeMessage( "csSSFailedToGetDocInfo", null, dDocName ) );
            
            
            // Check extension and decide on whether to use direct delivery mechanism or not...
            String strExtension = ResultSetUtils.getValue( rset, "dExtension" );
            String strNormalizedExtension = null;
            boolean bIncludeFile = false;
            // The extension is lowercased before the list check, so "PDF" and "pdf" are treated
            // alike. A null extension never qualifies for either file-delivery path.
            if( strExtension != null )
            {
                strNormalizedExtension = strExtension.toLowerCase();
                bIncludeFile = m_vDirectDeliveryExtensions.contains( strNormalizedExtension );
            }
            
            // When URLs are being resolved, direct delivery is off and the extension is listed,
            // the link goes to the file's web URL: prefix + web directory + file name of webPath,
            // for example ".../report.pdf" gives "report.pdf". Site and node are cleared, because
            // the target is not a site page.
            if( bResolveUrls && bIncludeFile && !m_bEnableDirectDelivery )
            {   // Redirect to the file's web url
                boolean bReturn = true;
                SSServiceHandler HService = (SSServiceHandler)m_service.getHandler( "jalvivex.SSServiceHandler" );
                if( HService == null )
                {
                    throw new ServiceException( -1, "Failed to get SSServiceHandler(decodeFriendlyUrl)" );
                }
                String strPath = HService.getRedirectPrefix( m_decodeOnly ) + DocumentPathBuilder.computeWebUrlDir( tdata, false );
                String strName = FileUtils.getName( tdata.getLocal( "webPath" ) );
                String strUrl = strPath + strName;
                
                m_binder.putLocal( "targetSiteId", "" );
                m_binder.putLocal( "targetNodeId", "" );
                m_binder.putLocal( "targetPage", strUrl );  // absolute Url
                m_binder.putLocal( "targetQueryString", "" );
                m_binder.putLocal( "targetIsSecondary", "0" );
                m_binder.putLocal( "ssPageNameContext", "2" );
                SystemUtils.trace( "jalvivex-urls", "getPageByDocName: Redirecting to PDF file with url='" + strUrl + "'" );
                return bReturn;
            }

            // Check for layout file...
            String objectType = ResultSetUtils.getValue( rset, SSCommon.getWebsiteObjectTypeName() );
            // "Layout File" and "Page Template" objects, compared case-insensitively, are located
            // by finding a node whose layout URL uses them. Any other object type is treated as
            // content shown inside a node.
            if( objectType != null && (objectType.equalsIgnoreCase( "Layout File" ) || objectType.equalsIgnoreCase( "Page Template" )) )
            {
                if( SystemUtils.m_verbose )
                {
                    SystemUtils.trace( "jalvivex-urls", "getPageByDocName: Link target is a Layout File" );
                }
                // We pass in the dDocName of the layout - have to find matching url.
                m_binder.putLocal( "ssPageNameContext", "4" );

                // Get all possible sites for this layout file.
                String strLayoutSites = ResultSetUtils.getValue( rset, SSCommon.getWebsitesName() );
                // Candidate sites are tried in this order: the explicit ssTargetSiteId if listed,
                // the site and node of the layout's website section, the source page's site if
                // listed, and then every other listed site. The first site where
                // getPageByLayoutFile finds the layout wins.
                Vector vLayoutSites = SSCommon.parseWebsitesFieldValue( strLayoutSites );

                // First check current target site if in list...
                boolean bFoundNodeInfo = false;
                String strTargetSiteId = m_binder.getLocal( "ssTargetSiteId" );
                if( strTargetSiteId != null && strTargetSiteId.length() > 0 )
                {
                    if( SSCommon.findWebsitesFieldValue( vLayoutSites, strTargetSiteId ) >= 0 )
                    {
                        bFoundNodeInfo = getPageByLayoutFile( dDocName, strTargetSiteId, "" );
                    }
                }

                String strSectionSiteId = null;
                String strSourceSiteId = null;
                if( !bFoundNodeInfo )
                {
                    // Then check the layout's website section...
                    String strWebsiteSection = ResultSetUtils.getValue( rset, SSCommon.getWebsiteSectionName() );
                    strSectionSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId( strWebsiteSection );
                    String strSectionNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId( strWebsiteSection );
                    if( strSectionSiteId != null && strSectionSiteId.length() > 0 )
                    {
                        bFoundNodeInfo = getPageByLayoutFile( dDocName, strSectionSiteId, strSectionNodeId );
                    }

                    if( !bFoundNodeInfo )
                    {
                        // Now check the source page's site, if in list...
                        strSourceSiteId = m_binder.getLocal( "ssSourceSiteId" );
                        String strSourceNodeId = m_binder.getLocal( "ssSourceNodeId" );
                        if( strSourceSiteId != null && strSourceSiteId.length() > 0 && vLayoutSites.contains( strSourceSiteId ) )
                        {
                            bFoundNodeInfo = getPageByLayoutFile( dDocName, strSourceSiteId, strSourceNodeId );
                        }

                        // If not yet found, walk all sites...
                        if( !bFoundNodeInfo )
                        {
                            for( int i = 0; i < vLayoutSites.size(); i++ )
                            {
                                String strSiteId = (String)vLayoutSites.get( i );
                                // Sites that were already tried are skipped. equalsIgnoreCase
                                // returns false for a null argument, so ids that were never set
                                // exclude nothing.
                                if( !strSiteId.equalsIgnoreCase( strTargetSiteId ) &&
                                    !strSiteId.equalsIgnoreCase( strSectionSiteId ) &&
                                    !strSiteId.equalsIgnoreCase( strSourceSiteId ) )
                                {
                                    if( getPageByLayoutFile( dDocName, strSiteId, "" ) )
                                    {
                                        bFoundNodeInfo = true;
                                        SystemUtils.trace( "jalvivex-urls", "getPageByDocName: Found site '" + strSiteId + "' by walking all sites" );
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Raise error if not found.
                if( !bFoundNodeInfo )
                {
                    // An empty website list and a failed search are reported with separate errors.
                    if( vLayoutSites.size() == 0 )
                        throw new ServiceException( SSFileServiceHandler.ERROR_LAYOUT_NOT_FILED_IN_SITE, LocaleUtils.encodeMessage( "csSSFailedNoSiteIdForLayout", null, dDocName ) );
                    throw new ServiceException( SSFileServiceHandler.ERROR_LAYOUT_NOT_USED_IN_SITE, LocaleUtils.encodeMessage( "csSSFailedToLocateLayoutInSite", null, dDocName ) );
                }
            }
            else
            {   // We pass in the dDocName of an arbitrary file,
                // so we have to find an appropriate node in the target site. 
                if( SystemUtils.m_verbose )
                {
                    SystemUtils.trace( "jalvivex-urls", "getPageByDocName: Link target is NOT a Layout File so assume Data File (or native doc)" );
                }
                m_binder.putLocal( "ssPageNameContext", "5" );
                
                String strTargetSiteId = m_binder.getLocal( "ssTargetSiteId" );
                String targetNodeId = m_binder.getLocal( "ssTargetNodeId" );
                
                // RULE 1: Use explicitly set target site and node
                if( targetNodeId != null && targetNodeId.length() != 0 && strTargetSiteId != null && strTargetSiteId.length() != 0 )
                {
                    SystemUtils.trace( "jalvivex-urls", "getPageByDocName: (Rule 1) targetSiteId='" + strTargetSiteId + "' targetNodeId='" + targetNodeId + "'" );
                }
                else // RULE 2: Try to find target content file by looking at file's website section field value...
                {
                    String strTargetWebsiteSection = ResultSetUtils.getValue( rset, SSCommon.getWebsiteSectionName() );
                    strTargetSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId( strTargetWebsiteSection );
                    targetNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId( strTargetWebsiteSection );
                    if( targetNodeId != null && targetNodeId.length() != 0 && strTargetSiteId != null && strTargetSiteId.length() != 0 )
                    {   
                        SystemUtils.trace( "jalvivex-urls", "getPageByDocName: (Rule 2) Target documents website section = '" + strTargetWebsiteSection + "'" );
                    }
                    else    // RULE 3: Use the node the source page is from.
                    {
                        strTargetSiteId = m_binder.getLocal( "ssSourceSiteId" );
                        targetNodeId = m_binder.getLocal( "ssSourceNodeId" );
                    
                        if( targetNodeId != null && targetNodeId.length() != 0 && strTargetSiteId != null && strTargetSiteId.length() != 0 )
                        {
                            SystemUtils.trace( "jalvivex-urls", "getPageByDocName: (Rule 3) sourceSiteId='" + strTargetSiteId + "' sourceNodeId='" + targetNodeId + "'" );
                        }
                        else        // Giving up, we couldn't find a place to put the content file link, so raise exception 
                        {
                            throw new ServiceException( SSFileServiceHandler.ERROR_NO_TARGET_NODE, LocaleUtils.encodeMessage( "csSSFailedToIdentifyTargetFolder", 
                                null, dDocName ) );
                        }
                    }
                }
            
                // Every rule above either sets both ids or throws, so this check catches only
                // values from a rule branch that were not validated.
                if( targetNodeId == null || targetNodeId.length() == 0 || strTargetSiteId == null || strTargetSiteId.length() == 0 )
                {
                    throw new ServiceException( SSFileServiceHandler.ERROR_NO_TARGET_NODE, LocaleUtils.encodeMessage( "csSSFailedToIdentifyTargetFolder", 
                        null, dDocName ) );
                }

                // When bResolveUrls is false, the target is stored with an empty page and query
                // and marked as primary.
                String[] sLinkInfo = { "", "" };
                String targetIsSecondary = "0";
                boolean bMatchedFile = false;
                if( bResolveUrls )
                {
                    // For the primary layout, only a query parameter whose value already equals
                    // the dDocName counts; no replaceable region is filled in.
                    String primaryUrlPattern = getProperty( strTargetSiteId, targetNodeId, "primaryUrl" );
                    String matchingUrlPattern = primaryUrlPattern;
                    if( checkUrlQueryString( matchingUrlPattern, dDocName, sLinkInfo, null, true ) )
                    {
                        bMatchedFile = true;
                        if( SystemUtils.m_verbose )
                        {
                            SystemUtils.trace( "jalvivex-urls", "getPageByDocName: Matched primary URL '" + matchingUrlPattern + "'" );
                        }
                    }
                                        
                    if( !bMatchedFile ) // Now try the secondary url's name/value replaceable region
                    {
                        // For the secondary layout, checkUrlQueryString succeeds whenever the
                        // pattern, the value and the region name are all non-empty, because it
                        // either replaces or appends the region parameter. A miss is therefore
                        // reported as a missing secondary URL or a missing replaceable region.
                        String secondaryUrlPattern = getProperty( strTargetSiteId, targetNodeId, "secondaryUrl" );
                        matchingUrlPattern = secondaryUrlPattern;
                        String replaceableRegion = getProperty( strTargetSiteId, targetNodeId, "secondaryUrlVariableField" );
                        targetIsSecondary = "1";
                        if( checkUrlQueryString( matchingUrlPattern, dDocName, sLinkInfo, replaceableRegion, false ) )
                        {
                            bMatchedFile = true;
                            if( SystemUtils.m_verbose )
                            {
                                SystemUtils.trace( "jalvivex-urls", "getPageByDocName: Matched secondary URL '" + matchingUrlPattern + "'" );
                            }
                        }
                        else // If we didn't find the secondary node, give up
                        {
                            String nodeName = getProperty( strTargetSiteId, targetNodeId, "label" );
                            if( secondaryUrlPattern == null || secondaryUrlPattern.length() == 0 )
                                throw new ServiceException( SSFileServiceHandler.ERROR_NO_SECONDARY_URL, LocaleUtils.encodeMessage( "csSSFailedNoSecondaryUrl", 
                                    null, dDocName, nodeName, targetNodeId ) );
                            else if( replaceableRegion == null || replaceableRegion.length() == 0 )
                                throw new ServiceException( SSFileServiceHandler.ERROR_NO_REPLACEABLE_REGION, LocaleUtils.encodeMessage( "csSSFailedNoReplaceableRegion", 
                                    null, dDocName, nodeName, targetNodeId ) );
                        }
                    }
                }

                m_binder.putLocal( "targetSiteId", strTargetSiteId );
                m_binder.putLocal( "targetNodeId", targetNodeId );
                m_binder.putLocal( "targetPage", sLinkInfo[0] );
                m_binder.putLocal( "targetQueryString", sLinkInfo[1] );
                m_binder.putLocal( "targetIsSecondary", targetIsSecondary );

                // --------------------------------------------
                // Check if file is to be delivered directly...
                // --------------------------------------------
                if( m_bEnableDirectDelivery )
                {
                    if( strExtension != null )
                    {
                        Vector vFinalDirectDeliveryExtensions = m_vDirectDeliveryExtensions;
                        // Check for override of direct delivery set of extensions and get list if present/true
                        if( StringUtils.convertToBool( getProperty( strTargetSiteId, targetNodeId, m_strDirectDeliveryOverrideProperty ), false ) )
                        {
                            String strOverrideExtensions = getProperty( strTargetSiteId, targetNodeId, m_strDirectDeliveryProperty );
                            if( strOverrideExtensions != null )
                                strOverrideExtensions = strOverrideExtensions.toLowerCase();
                            else
                                strOverrideExtensions = "";
                            String strAllExtensions = strOverrideExtensions + (m_strDirectDeliveryRequiredExtensions.length() != 0 ? "," + m_strDirectDeliveryRequiredExtensions : "");
                            vFinalDirectDeliveryExtensions = StringUtils.parseArrayEx( strAllExtensions, ',', '^', true );
                        }
                        // Now check if the original file's extension is in the list...
                        if( vFinalDirectDeliveryExtensions.contains( strNormalizedExtension ) )
                        {   // Deliver the document directly by its dDocName
                            // A direct delivery is signalled through a cached flag on the service,
                            // and "targetPage" is replaced by the dDocName. The web rendition's
                            // extension is cached as well, taken from webPath in the copied
                            // binder.
                            m_service.setCachedObject( "SSIsDirectDelivery", Boolean.TRUE );
                            m_binder.putLocal( "targetPage", dDocName );
                            // Remember the extension of the web rendition
                            String strWebPath = tdata.getLocal( "webPath" );
                            if( strWebPath != null && strWebPath.length() != 0 ) {
                                String strWebExtension = FileUtils.getExtension( strWebPath );
                                if( strWebExtension != null )
                                    m_service.setCachedObject( "SSDirectDeliveryWebExtension", strWebExtension );
                            }
                        }    
                    }
                }
            }
            
        }
        catch( DataException de )
        {
            // Data-layer failures reach the caller as a ServiceException that names the dDocName.
            de.printStackTrace();
            throw new ServiceException( SSFileServiceHandler.ERROR_UNKNOWN, LocaleUtils.encodeMessage( "csSSFailedUnknownErrorLinkByDocName", null, dDocName ) );
        }

        return returnValue;
    }

    // Returns true if we were able to match dDocName to the layout file node properties,
    // false if not. Sets the target values in m_binder in either case.
    protected boolean getPageByLayoutFile( String dDocName, String layoutSiteId, String strNodeId )
        throws ServiceException
    {
        if( SystemUtils.m_verbose )
        {
            SystemUtils.trace( "jalvivex-urls", "getPageByLayoutFile: siteId='" + layoutSiteId + "' dDocName='" + dDocName + "'" );
        }
        // Missing arguments return false before any target local is written.
        if( dDocName == null || dDocName.length() == 0 || layoutSiteId == null || layoutSiteId.length() == 0 )
            return false;

        boolean bNodeFound = false;
        String nodeId = "";
        // The three slots hold the page name, the query string and the secondary flag, as filled
        // by checkUrlPageName.
        String[] linkInfo = { "", "", "" };

        // Check if we have a preview node specified on URL, and if layout matches.
        String strPreviewNodeId = m_binder.getLocal( "previewNodeId" );
        // In preview mode only the preview node is checked; no other node is searched.
        if( strPreviewNodeId != null && strPreviewNodeId.length() > 0 )
        {
            nodeId = strPreviewNodeId;
            bNodeFound = checkUrlPageName( layoutSiteId, nodeId, dDocName, linkInfo );
        }
        else
        {
            // If not in preview mode, then start with explicitly targeted node
            strPreviewNodeId = m_binder.getLocal( "ssTargetNodeId" );
            // An explicit target node must use the layout, and if it does not, the search does not
            // fall back to other nodes but fails with an exception.
            if( strPreviewNodeId != null && strPreviewNodeId.length() > 0 )
            {
                nodeId = strPreviewNodeId;
                bNodeFound = checkUrlPageName( layoutSiteId, nodeId, dDocName, linkInfo );
                if( !bNodeFound )
                    throw new ServiceException( -1, "getPageByLayoutFile: Link to layout by dDocName (" + 
                        dDocName + ") with explicit target node id (" + strPreviewNodeId +
                        ") failed because the layout is not used at this node!" );
            }
            
            // If not available, check the given node, if layout is used...
            if( !bNodeFound && strNodeId != null && strNodeId.length() > 0 )
            {
                nodeId = strNodeId;
                bNodeFound = checkUrlPageName( layoutSiteId, nodeId, dDocName, linkInfo );
            }

            // If still not available, then start with site's root node...
            if( !bNodeFound )
            {
                SSServiceHandler HService = (SSServiceHandler)m_service.getHandler( "jalvivex.SSServiceHandler" );
                if( HService == null )
                {
                    throw new ServiceException( -1, "Failed to get SSServiceHandler (getPageByLayoutFile)" );
                }
                // The root node is tried next, and then every node in the site in the handler's
                // order. The loop stops at the first node whose primary or secondary URL names the
                // layout.
                nodeId = HService.getFirstNodeId( layoutSiteId, false );
                bNodeFound = checkUrlPageName( layoutSiteId, nodeId, dDocName, linkInfo );

                // ...else walk the site's nodes trying for a layout match
                if( !bNodeFound )
                {
                    Vector vNodes = new Vector();
                    HService.getAllNodeIdsInSite( layoutSiteId, vNodes, false );
                    for( int i = 0, size = vNodes.size(); i < size && !bNodeFound; i ++ )
                    {
                        Object oNodeId = vNodes.elementAt( i );
                        if( oNodeId != null && oNodeId instanceof String )
                            nodeId = (String)oNodeId;

                        bNodeFound = checkUrlPageName( layoutSiteId, nodeId, dDocName, linkInfo );
                    }
                }
            }
        }
        
        // On a miss the target locals are cleared, so a failed site does not leave values from an
        // earlier attempt for the next candidate.
        if( bNodeFound == true )
        {
            m_binder.putLocal( "targetSiteId", layoutSiteId );
            m_binder.putLocal( "targetNodeId", nodeId );
            m_binder.putLocal( "targetPage", linkInfo[0] );
            m_binder.putLocal( "targetQueryString", linkInfo[1] );
            m_binder.putLocal( "targetIsSecondary", linkInfo[2] );
            SystemUtils.trace( "jalvivex-urls", "getPageByLayoutFile: Found layout used at node '" + nodeId + "' in site '" + layoutSiteId + "'" );
        }
        else
        {
            m_binder.putLocal( "targetSiteId", "" );
            m_binder.putLocal( "targetNodeId", "" );
            m_binder.putLocal( "targetPage", "" );
            m_binder.putLocal( "targetQueryString", "" );
            m_binder.putLocal( "targetIsSecondary", "0" );
            SystemUtils.trace( "jalvivex-urls", "getPageByLayoutFile: Did not find layout used in site '" + layoutSiteId + "'" );
        }
        return bNodeFound;
    }

    // Checks if the value is present in the url pattern as a query parameter value or,
    // for a secondary layout, can be set as the value of the replaceable region.
    //   returns true on a match and sets info[0] to the page name and info[1] to the query string
    //   returns false otherwise and sets info[0] and info[1] to ""
    private boolean checkUrlQueryString( String urlPattern, String value, String[] info, String replaceableRegionName, boolean bPrimaryLayout )
    {
        boolean matches = false;
        if( urlPattern == null || urlPattern.equals( "" ) || value == null || value.equals( "" ) )
            return false;

        String pageQueryString = "";
        String pageMainName = urlPattern;
        String queryString = "";

        int iQ = urlPattern.indexOf( "?" );
        if( iQ >= 0 && iQ + 1 < urlPattern.length() )
        {
            queryString = urlPattern.substring( iQ + 1 );
            pageMainName = urlPattern.substring( 0, iQ );
        }
        
        Properties queryParams = new Properties();
        // SSCommon.parseNodeUrl fills queryParams from the query string. The element and key loops
        // below treat its values and names as Strings.
        SSCommon.parseNodeUrl( queryString, queryParams );
        for( Enumeration e = queryParams.elements(); !matches && e != null && e.hasMoreElements(); )
        {
            Object objValue = e.nextElement();

            if( objValue != null && objValue instanceof String )
            {   // Find the first query parameter that has a matching query parameter value
                String paramValue = (String)objValue;
                if( paramValue.equalsIgnoreCase( value ) )
                {
                    matches = true;
                    pageQueryString = queryString;
                }
            }
        }
        
        // Secondary layout: the value of the parameter named by the replaceable region, compared
        // ignoring case, is replaced. The query is then rebuilt from the Properties, whose hash
        // order need not match the order in the pattern.
        if( !matches && !bPrimaryLayout && replaceableRegionName != null && replaceableRegionName.length() > 0 )
        { // Find the first query parameter that has the replaceable region name, and 
          // replace its value with the new value provided.
            for( Enumeration e = queryParams.keys(); !matches && e != null && e.hasMoreElements(); )
            {
                Object objName = e.nextElement();
                if( objName != null && objName instanceof String )
                {
                    String paramName = (String)objName;
                    if( paramName.equalsIgnoreCase( replaceableRegionName ) )
                    {
                        matches = true;
                        queryParams.setProperty( paramName, value );
                    }
                }
            }
            if( matches ) // If we replaced a parameter value, rebuild the query string
            {
                StringBuffer sbQuery = new StringBuffer();
                for( Enumeration e = queryParams.keys(); e != null && e.hasMoreElements(); )
                {
                    Object objName = e.nextElement();
                    if( objName != null && objName instanceof String )
                    {
                        if( sbQuery.length() > 0 )
                            sbQuery.append( "&" );
                        sbQuery.append( (String)objName );
                        sbQuery.append( "=" );
                        sbQuery.append( queryParams.getProperty((String)objName) );
                    }
                }
                pageQueryString = sbQuery.toString();
            }
            else // Otherwise append the replaceable region name/value pair
            { 
                // If the region parameter is absent, it is appended after leading '&' characters
                // are stripped and one separator is ensured. For example, "&a=1" with region
                // "ssDocName" and value "X" gives "a=1&ssDocName=X", and an empty query gives
                // "ssDocName=X".
                String strText = queryString;
                while( strText.length() > 0 && strText.charAt( 0 ) == '&' )
                    strText = strText.substring( 1 );
                if( strText.length() > 0 && strText.charAt( strText.length() - 1 ) != '&' )
                    strText += "&";
                pageQueryString = strText + replaceableRegionName + "=" + value;
                matches = true;
            }
            // Remember the replaceable region name and its content
            if( matches && m_service != null )
            {
                m_service.setCachedObject( "SS:ReplaceableRegion", replaceableRegionName );
                m_service.setCachedObject( "SS:ReplacementContent", value );
            }
        }
        
        if( matches )
        {
            info[0] = pageMainName;
            info[1] = pageQueryString;
        }
        else
        {
            info[0] = "";
            info[1] = "";
        }
        return matches;
    }

    // Checks to see if the Primary or Secondary layout in a node use
    // the given url page name.
    // If either use it,
    //   return true
    //   set info[0] to pageMainName e.g. "page_name.htm"
    //   set info[1] to pageQueryString (may be empty)
    //   set info[2] to "0" for primary || "1" for secondary
    // Otherwise return false, set info[0] and info[1] to "" and info[2] to the last checked layout.
    private boolean checkUrlPageName( String siteId, String nodeId, String prettyUrl, String[] info )
    {
        String urlPageName = prettyUrl;
        String pageQueryString = "";
        String pageMainName = "";
        boolean matches = false;
        String secondary = "0";

        for( int i = 0; i < 2; i++ )
        {
            pageQueryString = "";
            pageMainName = "";
            String url = null;
            if( i == 0 )
            {
                url = getProperty( siteId, nodeId, "primaryUrl" );
                secondary = "0";
                if( SystemUtils.m_verbose )
                {
                    SystemUtils.trace( "jalvivex-urls", "checkUrlPageName: Primary Url = '" + url + "'" );
                }
            }
            else
            {
                url = getProperty( siteId, nodeId, "secondaryUrl" );
                secondary = "1";
                if( SystemUtils.m_verbose )
                {
                    SystemUtils.trace( "jalvivex-urls", "checkUrlPageName: Secondary Url = '" + url + "'" );
                }
            }

            if( url != null && url.length() > 0 )
            {
                // The URL is split as in getPageByNodeId: a leading '?' leaves the page empty, and
                // a trailing '?' with nothing after it keeps the whole URL as the page.
                int iQ = url.indexOf( "?" );
                if( iQ > 0 && iQ + 1 < url.length() )
                {
                    pageQueryString = url.substring( iQ + 1 );
                    pageMainName = url.substring( 0, iQ );
                }
                else if( iQ == 0 )
                {
                    pageQueryString = url;
                }
                else
                {
                    pageMainName = url;
                }
            }

            // do a straight check for match
            if( pageMainName.equalsIgnoreCase( urlPageName ) )
            {
                matches = true;
                break;
            }
        }
        if( matches )
        {
            info[0] = pageMainName;
            info[1] = pageQueryString;
            info[2] = secondary;
            if( SystemUtils.m_verbose )
            {
                SystemUtils.trace( "jalvivex-urls", "checkUrlPageName: Found match" );
            }
        }
        else
        {
            info[0] = "";
            info[1] = "";
            info[2] = secondary;
        }
        return matches;
    }

    /**
     * Returns null when the handler is missing or the lookup throws before a value is read. With a
     * null nodeId, a site property is read instead of a node property.
     */
    private String getProperty( String siteId, String nodeId, String propertyName )
    {
        String propertyValue = null;
        SSServiceHandler HService = (SSServiceHandler)m_service.getHandler( "jalvivex.SSServiceHandler" );
        if( HService != null )
        {
            // Saved so the local data can be restored afterwards
            Properties origProperties = (Properties)m_binder.getLocalData().clone();

            try
            {
                m_binder.putLocal( "siteId", siteId );
                if(nodeId != null)
                    m_binder.putLocal( "nodeId", nodeId );

                m_binder.putLocal( "property", propertyName );
                if( nodeId == null )
                {
                    propertyValue = HService.getSiteProperty( siteId, propertyName, false );
                }
                else
                {
                    propertyValue = HService.getNodeProperty( siteId, nodeId, propertyName, false );
                }

                if( propertyValue != null )
                    m_binder.putLocal( "propertyValue", propertyValue );

                // The JalviVexOverrideNodeProperty filter sees the same locals and may replace
                // "propertyValue". The value is read back from the binder, so the filter's result
                // always wins over the handler's value.
                PluginFilters.filter( "JalviVexOverrideNodeProperty", m_service.getWorkspace(), m_binder, m_service );

                propertyValue = m_binder.getLocal( "propertyValue" );
            }
            catch( ServiceException se )
            {
                // If Site Or NODE not found, this exception is thrown. 
                System.out.println( "Failed to get property " + propertyName + " for nodeId " + nodeId );
            }
            catch( Exception ex )
            {
                System.out.println( "Failed to get property." );
            }
            finally
            {
                m_binder.setLocalData( origProperties );
            }
        }
        return propertyValue;
    }
}
