/*
 * Answers site hierarchy requests by reading ids from the request binder, reserving a SiteInfo for
 * the site, resolving nodes, checking read access and writing results back as binder locals or
 * result sets. Label paths come from getNodePathToSite, and each reserved SiteInfo is released in
 * a finally block. Link requests copy optional source ids over nodeId and siteId, then hand off to
 * SSLinkFunctions. Hit-count requests build SQL against SctAccessLog, per node or per URL. Two
 * HierarchyWalkerCallback implementations gather node ids or navigation rows during a walk, and
 * static helpers act on database connections according to flags read at class load.
 */
package jalvivex;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * As a ServiceHandler, m_binder and m_service refer to the current request's binder and service,
 * and every public method reads its inputs from and writes its outputs to that binder.
 */
public class SSHierarchyServiceHandler
    extends ServiceHandler
{
    /**
     * Column order for navigation rows. NavScriptResultSetGeneratorHierarchyCallback.callback
     * fills rows by position, so reordering these names would put values under the wrong columns.
     */
    static final String[]  SS_NAV_RESULT_SET_FIELDS = new String[]
                                                    {
                                                        "nodeId",
                                                        "parentNodeId",
                                                        "label",
                                                        "level",
                                                        "href"
                                                    };

    /**
     * The same columns plus a trailing isActive, used when inactive nodes are emitted so each row
     * carries 1 or 0 for its active state.
     */
    static final String[]  SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE = new String[]
                                                                   {
        "nodeId",
        "parentNodeId",
        "label",
        "level",
        "href",
        "isActive"
                                                                   };

    /**
     * These flags are read from the environment once, when the class loads, so later changes to
     * the environment are not seen by these fields. Both default to false, which makes the
     * connection helpers below do nothing.
     */
    public static final boolean  m_bPreallocateDBConnections        = SharedObjects.getEnvValueAsBoolean("SSPreallocateDBConnections", false);
    public static final boolean  m_bDeallocateDBConnections         = SharedObjects.getEnvValueAsBoolean("SSDeallocateDBConnections", false);
    /**
     * When false, which is the default, getCtHitData passes true as the third argument of
     * getAllNodeIdsInSite. Setting SSUseLegacyCtHitDataSecurity passes false instead.
     */
    public static final boolean  m_bUseLegacyCtHitDataSecurity      = SharedObjects.getEnvValueAsBoolean("SSUseLegacyCtHitDataSecurity", false);

    /**
     * Returns the part of the node's URL property before any '?', or an empty string when the
     * property is missing or empty. Example: page.htm?x=1 gives page.htm.
     */
    private String getDocNameFromSectionUrl( SSLink _Section, String _nodeDocUrlProperty )
        throws ServiceException
    {
        String docName = "";

        String docUrl = getNodeProperty( _Section.m_siteId, _Section.m_nodeId, _nodeDocUrlProperty, false );
        if (docUrl == null || docUrl.length() <= 0)
        {
            return docName;
        }

        // strip any query string from the doc URL

        int q = docUrl.indexOf("?");

        // A '?' at index 0 means the whole value is a query, so nothing is left as a name and ?x=1
        // gives an empty string. With no '?' at all (q is -1), the whole URL is kept.
        if (q == 0)
        {
            docName = "";
        }
        else if (q > 0)
        {
            docName = docUrl.substring(0, q);
        }
        else
        {
            docName = docUrl;
        }
        return docName;
    }

    /**
     * Returns the browser protocol, domain and port only when absolute redirects are configured
     * and this is not an export. In every other case, and when that lookup returns null, the
     * prefix stays empty and redirects stay relative.
     */
    public String getRedirectPrefix(boolean _bExport)
        throws ServiceException
    {
        String webRootPrefix = "";

        if (SSCommon.m_bUseAbsoluteRedirects && !_bExport)
        {
            String protocolDomainWebRoot = SSCommon.getBrowserProtocolDomainPort(m_service, null);
            if (protocolDomainWebRoot != null)
            {
                webRootPrefix = protocolDomainWebRoot;
            }
        }

        return webRootPrefix;
    }

    // this function generates a string of slash separated names from
    // the root of the hierarchy down to the given node
    // the label is used for each node in the string
    public void getNodeLabelPath()
        throws ServiceException
    {
        String  siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
        String  nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");

        String label = "";

        // The site is reserved before the try, so the finally block only releases a SiteInfo that
        // was actually obtained. The same false flag is passed to both the reserve and the
        // release.
        SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(siteId, false);

        try {
            Node node = getNode(siteInfo, nodeId);
            // Read access is checked only on the requested node, not on each ancestor visited
            // below.
            verifyNodeSecurity(node, 1);    // read access

            Vector<String> nodePath = getNodePathToSite( siteInfo, nodeId );

            // The first path element is treated as the root and contributes only '/'. A null or
            // empty path leaves the label empty.
            if (nodePath != null && nodePath.size() >= 1) {
                label = "/";    // the root is really all by itself : "/"
            }

            // append the label of each node below the root, slash-separated
            for (int i = 1; nodePath != null && i < nodePath.size(); ++i) {
                // Starting at index 1 skips the root already written as '/'. A slash is added only
                // when the label does not already end in one, so root, A, B gives /A/B rather than
                // //A/B. Nodes without a label are skipped, so root, A, unlabeled, C gives /A/C.
                node = getNode(siteInfo, nodePath.elementAt(i));

                String nodeLabel = getNodePropertyAllowMissing(node, "label");
                if (nodeLabel != null) {
                    if (label.length() != 0 && label.charAt(label.length()-1) != '/') {
                        label += '/';
                    }

                    label += nodeLabel;
                }
            }
        }
        finally {
            releaseSiteInfo(siteInfo, false);
        }

        // This runs after the finally block, so if node lookup or the security check throws,
        // nodeLabelPath is never set.
        m_binder.putLocal("nodeLabelPath", label);
    }

    // adds a "NodeLabelPath" result set for the siteId/nodeId in the binder, where every row
    // has a nodeId on the path from the root of the site to the node, and a matching label
    public void addNodeLabelPathResultSetToBinder()
        throws ServiceException, DataException
    {
        // Unlike getNodeLabelPath, missing ids are tolerated here: the result set is simply not
        // added. The plugin filter still runs in that case, so a plugin may supply or change
        // NodeLabelPath.
        String  siteId = m_binder.getLocal("siteId");
        String  nodeId = m_binder.getLocal("nodeId");
        if (siteId!=null && siteId.length()!=0 &&
            nodeId!=null && nodeId.length()!=0)
        {
            ResultSet resultSet = getNodeLabelPathResultSet(siteId,nodeId);
            if (resultSet != null)
            {
                m_binder.addResultSet("NodeLabelPath", resultSet);
            }
        }
        // allow plugin to intervene and modify the resultset if needed
        PluginFilters.filter("SSPostAddNodeLabelPathResultSet", m_service.getWorkspace(), m_binder, m_service);
    }

    // this function generates a DataResultSet where every row has a nodeId on the path
    // from the root of the site to the starting node, and a matching label for the node
    public ResultSet getNodeLabelPathResultSet(String siteId, String nodeId)
        throws ServiceException
    {
        // Rows follow the order from getNodePathToSite and include the first element, which
        // getNodeLabelPath treats as the root and leaves out.
        DataResultSet resultSet = new DataResultSet(new String[] {"nodeId", "label"});

        SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(siteId, false);

        try {
            Node node = getNode(siteInfo, nodeId);
            verifyNodeSecurity(node, 1);    // read access

            Vector<String> nodePath = getNodePathToSite(siteInfo, nodeId);

            for (int i = 0; nodePath != null && i < nodePath.size(); ++i) {
                Vector<String> row = resultSet.createEmptyRow();
                String nodeIdString = (String)nodePath.elementAt(i);
                row.setElementAt(nodeIdString, 0);

                node = getNode(siteInfo, nodeIdString);
                String nodeLabel = getNodePropertyAllowMissing(node, "label");
                // A node without a label keeps the empty row's column 1 value, so every element on
                // the path still gets a row.
                if (nodeLabel != null)
                {
                    row.setElementAt(nodeLabel, 1);
                }
                resultSet.addRow(row);
            }
        }
        finally {
            releaseSiteInfo(siteInfo, false);
        }

        return resultSet;
    }

    // function to handle calls on the service
    public void getLink()
        throws ServiceException
    {
        // Only ssDocName is required. targetNodeId and targetSiteId may be null and are passed to
        // computeLinkUrl unchanged.
        String ssDocName = m_binder.getLocal("ssDocName");
        String targetNodeId  = m_binder.getLocal("targetNodeId");
        String targetSiteId  = m_binder.getLocal("targetSiteId");

        if (ssDocName == null || ssDocName.length() == 0)
        {
            throw new ServiceException(-1, "No content ID specified in getLink" );
        }

        // sourceNodeId/siteId are for computing the match across sites if the target and source sites are mirrors
        String sourceNodeId = m_binder.getLocal("sourceNodeId");
        String sourceSiteId = m_binder.getLocal("sourceSiteId");
        // The source ids overwrite nodeId and siteId in the binder, which changes the state that
        // computeLinkUrl and any later step of the same request see. Missing or empty source ids
        // leave the existing values alone.
        if (sourceNodeId!=null && sourceNodeId.length()>0)
        {
            m_binder.putLocal("nodeId", sourceNodeId);
        }
        if (sourceSiteId!=null && sourceSiteId.length()>0)
        {
            m_binder.putLocal("siteId", sourceSiteId);
        }

        String link = SSLinkFunctions.computeLinkUrl(m_service, ssDocName, targetNodeId, targetSiteId);
        // A null or empty link removes ssLink, so a value left by an earlier call on the same
        // binder does not survive.
        if (link!=null && link.length()>0)
        {
            m_binder.putLocal("ssLink", link);
        }
        else
        {
            m_binder.removeLocal("ssLink");
        }
    }

    // computes the node link for the target node. the output is $ssNodeLink
    public void getNodeLink()
        throws ServiceException
    {
        // Here the target node id is required instead of a document name. The source override and
        // the result handling match getLink, with the output in ssNodeLink.
        String targetNodeId  = m_binder.getLocal("targetNodeId");
        String targetSiteId  = m_binder.getLocal("targetSiteId");
        if (targetNodeId == null || targetNodeId.length() == 0)
        {
            throw new ServiceException(-1, "No node ID specified in getNodeLink");
        }

        // sourceNodeId/siteId are for computing the match across sites if the target and source sites are mirrors
        // they will be null the rest of the time
        String sourceNodeId = m_binder.getLocal("sourceNodeId");
        String sourceSiteId = m_binder.getLocal("sourceSiteId");
        if (sourceNodeId!=null && sourceNodeId.length()>0)
        {
            m_binder.putLocal("nodeId", sourceNodeId);
        }
        if (sourceSiteId!=null && sourceSiteId.length()>0)
        {
            m_binder.putLocal("siteId", sourceSiteId);
        }

        String nodeLink = SSLinkFunctions.computeNodeLinkUrl(m_service, targetNodeId, targetSiteId);
        if (nodeLink!=null && nodeLink.length()>0)
        {
            m_binder.putLocal("ssNodeLink", nodeLink);
        }
        else
        {
            m_binder.removeLocal("ssNodeLink");
        }
    }

    // gets the content tracker hit count of every node in the site, as the "trackerData" result set
    public void getCtHitData()
        throws ServiceException
    {
        String siteId = m_binder.getLocal("siteId");

        // flags indicating what to look for: primary, secondary (links), or both
        boolean primary   = StringUtils.convertToBool(m_binder.getLocal("primary"), false);
        // Both flags default to false. Primary alone counts only Web Hierarchy Access events,
        // secondary alone counts only Web Content Access events, and both together drop the event
        // type filter.
        boolean secondary = StringUtils.convertToBool(m_binder.getLocal("secondary"), false);

        // flag for the use of contributor mode
        boolean bContributor = StringUtils.convertToBool(m_binder.getLocal("contributorMode"), false);

        String startDate = m_binder.getLocal("startDate");
        String endDate = m_binder.getLocal("endDate");

        // One Calendar is reused for both bounds. Each date string is parsed to milliseconds and
        // reformatted with LocaleUtils.formatODBC so it can be written straight into the SQL
        // comparisons below.
        Calendar c = Calendar.getInstance();
        if (startDate!=null && startDate.length()>0 )
        {
            c.setTimeInMillis(Date.parse(startDate));
            startDate = LocaleUtils.formatODBC(c.getTime());
        }
        if ( endDate!=null && endDate.length()>0 )
        {
            c.setTimeInMillis(Date.parse(endDate));
            endDate   = LocaleUtils.formatODBC(c.getTime());
        }

        // fragment hits are never counted
        boolean bUniqueHitsOnly = true;

        // Create a result set containing nodeId,hitCount tuples
        // for all nodes in the site
        DataResultSet dataResultSet = new DataResultSet( new String[] {"nodeId", "hitCount"});
        // With neither flag set, no query runs and trackerData is still added, but with no rows.
        if (primary || secondary)
        {
            String dbQuotedSiteId = StringUtils.createQuotableString(siteId);

            // Set up a "like" or "equality" comparison, based on the "SSUseLegacyPelraViaLikeMatching" cfg var
            // we use this below during hit counting between hierarchy nodes and the ContextID/ContextVC
            // the default will be equality (false); the legacy/compatible value is like - the old way
            boolean useCtCompatLike = SharedObjects.getEnvValueAsBoolean("SSUseLegacyPelraViaLikeMatching", false);
            // The operator is spliced between the column and the quoted value, so the same query
            // text serves both modes. With LIKE, any SQL wildcard characters in the ids also take
            // part in matching.
            String ctLikeStr = " = ";
            if (useCtCompatLike)
            {
                ctLikeStr = " LIKE ";
            }

            Vector<String> nodeIdVector = new Vector<String>();
            // Node ids are collected into the vector passed in. The third argument is the inverse
            // of the legacy security flag.
            getAllNodeIdsInSite(siteId, nodeIdVector, !m_bUseLegacyCtHitDataSecurity);

            int numNodes = nodeIdVector.size();
            // One COUNT query runs per node, so the number of database calls grows with the number
            // of nodes in the site.
            for (int i = 0 ; i < numNodes; ++i)
            {
                String nodeId            = nodeIdVector.elementAt(i);
                String dbQuotedNodeId    = StringUtils.createQuotableString(nodeId);

                // Every query starts with the valid-reference filter, and the branches below only
                // append conditions. Example, primary only, site S, node N: ... AND
                // (s.sc_scs_eventType LIKE 'Web Hierarchy Access') AND (s.extField_1 = 'S') AND
                // (s.extField_2 = 'N').
                String dbQuery = "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s WHERE (s.comp_validRef IS NOT NULL)";
                if (primary && !secondary)
                {
                    dbQuery += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";
                    dbQuery += " AND (s.extField_1" +ctLikeStr+ '\'' +dbQuotedSiteId+ "\')";
                    dbQuery += " AND (s.extField_2" +ctLikeStr+ '\'' +dbQuotedNodeId+ "\')";
                } // end if primary
                else if (primary && secondary)
                {
                    // there is no "event" flag to do this in one pass
                    // scct allows an event to only have one type
                    dbQuery += " AND (s.extField_1" +ctLikeStr+ '\'' +dbQuotedSiteId+ "\')";
                    dbQuery += " AND (s.extField_2" +ctLikeStr+ '\'' +dbQuotedNodeId+ "\')";
                } // end if both
                else if (!primary && secondary)
                {
                    dbQuery += " AND (s.sc_scs_eventType LIKE 'Web Content Access')";
                    dbQuery += " AND (s.extField_1" +ctLikeStr+ '\'' +dbQuotedSiteId+ "\')";
                    dbQuery += " AND (s.extField_2" +ctLikeStr+ '\'' +dbQuotedNodeId+ "\')";
                } // end if secondary

                // Contributor mode also requires extField_5 to match 'true'.
                if (bContributor)
                {
                    dbQuery += " AND (s.extField_5 LIKE 'true')";
                }

                // bUniqueHitsOnly is always true, so rows marked Fragment in extField_4 are always
                // excluded.
                if (bUniqueHitsOnly)
                {
                    dbQuery += " AND NOT (s.extField_4 LIKE 'Fragment')";
                }

                // Both bounds are inclusive. They are inserted without quotes, so they rely on the
                // ODBC format produced above.
                if (startDate != null && startDate.length() > 0)
                {
                    dbQuery += " AND (s.SctDateStamp >= " + startDate + ")";
                }
                if (endDate != null && endDate.length() > 0)
                {
                    dbQuery += " AND (s.SctDateStamp <= " + endDate + ")";
                }

                // A value of -1 marks a node whose count was not read, either because the query
                // threw a DataException or because it returned no rows.
                String hitCount = "-1";

                // get hit data for this node
                try
                {
                    ResultSet trackerResults = m_service.getWorkspace().createResultSetSQL(dbQuery);
                    if (trackerResults != null && !trackerResults.isEmpty())
                    {
                        // The hits alias is looked up by name, and only the current row is read,
                        // which for a COUNT query is its single row.
                        int hitColumn = ResultSetUtils.getIndexMustExist(trackerResults, "hits");
                        hitCount = trackerResults.getStringValue(hitColumn);
                    }
                }
                catch (DataException de)
                {
                    // do nothing
                }

                // add the data from this record to the overall result set
                Vector<String> v = new Vector<String>(2);
                // Rows keep the order of nodeIdVector, each pairing a node id with its count or
                // -1.
                v.add(0, nodeId);
                v.add(1, hitCount);
                dataResultSet.addRow(v);
            } // end for all node IDs
        } // end if either primary or secondary requested

        m_binder.addResultSet("trackerData",  dataResultSet);    // add result set to binder
    }

    // gets the content tracker hit count of a site relative URL, as the local "hitCount"
    public void getCtHitCount()
        throws ServiceException
    {
        // Counts Web Hierarchy Access events whose extField_7 matches the URL and whose extField_1
        // matches the site. If either local is missing, no query runs and hitCount stays -1.
        String siteRelativeUrl = m_binder.getLocal("siteRelativeUrl");
        String siteId  = m_binder.getLocal("siteId");
        String hitCount = "-1"; // default value indicates nothing found

        if (siteId != null && siteRelativeUrl != null)
        {
            try
            {
                // A DataException from validation or from the query is printed and leaves hitCount
                // at -1. Only the site id is validated; the URL is only quoted.
                validateSiteId(siteId);

                String dbQuotedSiteId     = StringUtils.createQuotableString(siteId);
                String dbQuotedUrl        = StringUtils.createQuotableString(siteRelativeUrl);

                // Set up a "like" or "equality" comparison, based on the "SSUseLegacyPelraViaLikeMatching" cfg var
                // we use this below during hit counting between hierarchy nodes and the ContextID/ContextVC
                // the default will be equality (false); the legacy/compatible value is like - the old way
                boolean useCtCompatLike = SharedObjects.getEnvValueAsBoolean("SSUseLegacyPelraViaLikeMatching", false);
                String ctLikeStr = " = ";
                if (useCtCompatLike)
                {
                    ctLikeStr = " LIKE ";
                }

                String dbQuery = "";

                dbQuery += "SELECT COUNT(sc_scs_dID) as hits FROM SctAccessLog s";
                dbQuery += " WHERE (s.comp_validRef IS NOT NULL)";
                dbQuery += " AND (s.sc_scs_eventType LIKE 'Web Hierarchy Access')";
                dbQuery += " AND (s.extField_7" + ctLikeStr + '\'' + dbQuotedUrl + "\')";
                dbQuery += " AND (s.extField_1" + ctLikeStr + '\'' + dbQuotedSiteId + "\')";

                // get hit data for this URL
                ResultSet trackerResults = m_service.getWorkspace().createResultSetSQL(dbQuery);
                if (trackerResults != null && !trackerResults.isEmpty())
                {
                    int hitColumn = ResultSetUtils.getIndexMustExist(trackerResults, "hits");
                    hitCount = trackerResults.getStringValue(hitColumn);
                }
            }
            catch (DataException de)
            {
                de.printStackTrace();
            }
        }

        // hitCount is always set, so callers can read it even when nothing was found.
        m_binder.putLocal("hitCount", hitCount);
    }

    /**
     * Runs only when SSPreallocateDBConnections is on and the workspace is not null. The lookup is
     * made just so the workspace obtains a connection before later work. A DataException is dumped
     * and otherwise ignored.
     */
    protected static void allocateDatabaseConnection(Workspace workspace)
    {
        if (workspace != null && m_bPreallocateDBConnections)
        {
            try
            {
                workspace.getQueryParameters("QssLatestAllProjects");  // a cheap call that makes the workspace obtain a connection
            }
            catch (DataException e)
            {
                SystemUtils.dumpException(null, e);
            }
        }
    }

    /**
     * Releases the workspace connection only when SSDeallocateDBConnections is on and the
     * workspace is not null.
     */
    protected static void deAllocateDatabaseConnection(Workspace workspace)
    {
        if (workspace != null && m_bDeallocateDBConnections)
        {
            workspace.releaseConnection();
        }
    }

    /**
     * Touches the file from getChangeFilePath through SSCommon.timestampTouch. A ServiceException
     * is dumped rather than propagated to the caller.
     */
    public static void updateProjectChangeCounter(boolean output)
    {
        try
        {
            SSCommon.timestampTouch(getChangeFilePath(), true);
        }
        catch (ServiceException e)
        {
            SystemUtils.dumpException(null, e);
        }
    }

    // Locking helper functions; they are no-ops here

    public static void pushLockAccess(String lockFile)
    {
        // Do nothing here.
    }

    public static void popLockAccess(String lockFile)
    {
        // Do nothing here.
    }

    public static void assertLock(String lockFile)
    {
        // Do nothing here.
    }

    /**
     * Keeps a counter for each lock file name in the service's cached objects. The first call for
     * a name finds nothing and stores 1, the next stores 2, and so on. Nothing here ever lowers
     * the count, and every call on the same service shares it.
     */
    public int incrementLockCount(String lockFile)
    {
        int lockCount = 0;
        Integer value = (Integer)m_service.getCachedObject(lockFile);
        if (value != null)
        {
            lockCount = value.intValue();
        }
        ++lockCount;
        m_service.setCachedObject(lockFile, new Integer(lockCount));
        return lockCount;
    }

    /**
     * In the implementations shown, callback returns 0 when a node is handled and 1 when it is
     * skipped, and finishLevel always returns 0.
     */
    public interface HierarchyWalkerCallback
    {
        /**
         * Indicates that a given node is visited at a given level.
         * 
         * @param node        the node that is being called back
         * @param nodePath    a path showing how the walk got to the node, from the root node to the node itself. In string format. "/" indicates the root the site.
         * @param level       the level on the tree, starting from root=0.
         * @param nodeIndex   the position of this node at its level. Starts from 0
         * @return return status code for the walker
         * @throws ServiceException
         */
        int callback(Node node, String nodePath, int level, int nodeIndex)
            throws ServiceException;

        /**
         * Indicates that all the nodes at a given level have been visited.
         * 
         * @param level  the level on the tree, starting from root=0.
         * @return return status code for the walker
         * @throws ServiceException
         */
        int finishLevel(int level)
            throws ServiceException;

        /**
         * Gets called once when the entire walk has finished
         */
        void finish();
    }

    /**
     * Adds the nodeId property of every visited node to the caller's vector, in visit order. Null
     * nodes and nodes without a nodeId are skipped, and callback always returns 0.
     */
    public class NodeIdCollectorHierarchyCallback implements HierarchyWalkerCallback
    {
        Vector m_vNodeIds = null;

        NodeIdCollectorHierarchyCallback(Vector nodeIds)
        {
            // The caller's vector is stored by reference, so the caller reads the collected ids
            // from its own reference after the walk.
            m_vNodeIds = nodeIds;
        }

        public int callback(Node node, String nodePath, int level, int nodeIndex)
            throws ServiceException
        {
            if (node != null)
            {
                String nodeId = getNodePropertyAllowMissing(node, "nodeId");
                if (nodeId != null)
                {
                    m_vNodeIds.add(nodeId);
                }
            }
            return 0;
        }

        public int finishLevel(int level)
            throws ServiceException
        {
            return 0;
        }

        public void finish()
        {

        }
    }

    /**
     * Builds one navigation row per emitted node in m_navResultSet. The columns are the fixed nav
     * fields, then an isActive column when inactive nodes are emitted, then any fields listed in
     * SSAdditionalNavResultSetFields.
     */
    public class NavScriptResultSetGeneratorHierarchyCallback implements HierarchyWalkerCallback 
    {
        public DataResultSet m_navResultSet          = null;
        protected SiteInfo     m_siteInfo              = null;
        protected String       m_siteId                = null;
        protected boolean      m_incContribOnlySections = false;
        protected boolean      m_bEmitInactiveNodes     = false;
        protected Vector       m_vAdditionalFields     = null;

        NavScriptResultSetGeneratorHierarchyCallback(SiteInfo siteInfo,
                                                      boolean  incContribOnlySections,
                                                      boolean  emitInactiveNodes)
        {
            // siteInfo must not be null, because its m_siteId is read right away and kept for
            // getSiteRelativePublishUrl.
            m_siteInfo = siteInfo;
            m_siteId   = siteInfo.m_siteId;
            m_incContribOnlySections = incContribOnlySections;
            m_bEmitInactiveNodes     = emitInactiveNodes;

            if (m_bEmitInactiveNodes)
            {
                m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS_WITH_ACTIVE);
            }
            else
            {
                m_navResultSet = new DataResultSet(SS_NAV_RESULT_SET_FIELDS);
            }

            // if there are any additional fields configured, retrieve their names now
            String additionalFieldNamesString = SharedObjects.getEnvironmentValue("SSAdditionalNavResultSetFields");
            // The value is a comma-separated list of property names, with '^' as the escape for
            // names that contain commas. For example, a,b adds the columns a and b.
            if (additionalFieldNamesString != null && additionalFieldNamesString.length() != 0)
            {
                // split them up into a vector, accepting '^' as an escape character for properties with internal commas
                Vector<String> additionalFieldsVector = StringUtils.parseArrayEx(additionalFieldNamesString, ',', '^', true);
                if (additionalFieldsVector != null && additionalFieldsVector.size() > 0)
                {
                    // store this in a class variable for later reference and merge the necessary
                    // fields into the result set
                    m_vAdditionalFields = additionalFieldsVector;
                    String[] fieldsToMergeArray = StringUtils.convertToArray(additionalFieldsVector);
                    DataResultSet additionalFieldsResultSet = new DataResultSet(fieldsToMergeArray);
                    // callback writes these extra columns from the first index after the fixed
                    // ones, so it relies on them coming after the standard fields.
                    m_navResultSet.mergeFields(additionalFieldsResultSet);
                }
            }
        }

        public int callback(Node node, String nodePath, int level, int nodeIndex)
            throws ServiceException
        {
            // if not INCLUDING contributor only links and this is contributor only,
            // skip to the NEXT sibling
            boolean isContribOnly = StringUtils.convertToBool(getNodePropertyAllowMissing(node, "contributorOnly"), false);
            // Contributor-only nodes are skipped unless they were requested, with the same return
            // code 1 that is used below for nodes that are not emitted.
            if (!m_incContribOnlySections && isContribOnly == true)
            {
                return 1;
            }

            // check for an inactive link condition - isActive 1 = active, 0 = inactive
            // an inactive node is only emitted if the emit inactive flag is set
            String activeStatus = getNodePropertyAllowMissing(node, "active");
            boolean activeFlag = StringUtils.convertToBool(activeStatus,false);
            // A node is written when its active property converts to true, or when inactive nodes
            // were requested. A missing active property counts as inactive.
            if (activeFlag || m_bEmitInactiveNodes)
            {
                String sectionLabel = null;
                boolean isRootSectionNode = (level == 0);
                // If root section, look for a "navLabel" property;
                // if none present, use regular "label"
                if (isRootSectionNode)
                {
                    // Only the level 0 node may use navLabel. Deeper nodes always use label, and a
                    // missing label becomes an empty string.
                    sectionLabel = getNodePropertyAllowMissing(node, "navLabel");
                }
                if (sectionLabel == null)
                {
                    sectionLabel = getNodePropertyAllowMissing(node, "label");
                }

                // make sure all string elements are non-null
                String label       = sectionLabel != null ? sectionLabel : "";
                String nodeIdValue = getNodePropertyAllowMissing(node, "nodeId");
                String nodeId      = nodeIdValue != null ? nodeIdValue : "";
 
                // A null publish URL becomes an empty href rather than dropping the row.
                String sectionUrl = getSiteRelativePublishUrl(m_siteId, node);
                String href        = sectionUrl != null   ? sectionUrl  : "";

                // try and find the parent link and its ID
                String parentNodeId = null;
                // A node whose parent section lookup returns null gets an empty parent id. The
                // variable parentLabel holds that id, not a label.
                Node parentSectionNode = getParentSection(node);
                if (parentSectionNode != null)
                {
                    parentNodeId = getNodePropertyAllowMissing(parentSectionNode, "nodeId");
                }
                String parentLabel = parentNodeId != null ? parentNodeId : ""; // ensure non-null
                
                // add ourself to the result set
                int index = 0;
                // Values are set by position in the order of SS_NAV_RESULT_SET_FIELDS, with level
                // turned into a string. For a level 2 node the row is nodeId, parent id, label,
                // "2", href.
                Vector<String> v = m_navResultSet.createEmptyRow();
                v.setElementAt(nodeId,      index++);
                v.setElementAt(parentLabel, index++);
                v.setElementAt(label,       index++);
                v.setElementAt(""+ level,   index++);
                v.setElementAt(href,        index++);
                if (m_bEmitInactiveNodes)
                {
                    v.setElementAt((activeFlag ? "1" : "0"), index++);
                }

                // Add any additional field info
                if (m_vAdditionalFields != null)
                {
                    // Extra field i goes in column index+i. Without isActive, index is 5, so the
                    // first extra field lands in column 5. A property missing on the node leaves
                    // that cell as createEmptyRow made it.
                    for (int i = 0; i < m_vAdditionalFields.size(); ++i)
                    {
                        String fieldNameString = (String)m_vAdditionalFields.elementAt(i);
                        String propertyString = getNodePropertyAllowMissing(node, fieldNameString);

                        if (propertyString != null)
                        {
                            v.setElementAt(propertyString, index+i);
                        }
                    }
                }

                m_navResultSet.addRow(v);   // add to result set

            // end if section is emitted
            } else {
                // node not emitted
                return 1;
            }

            return 0;   // node emitted
        }

        /**
         * Nothing needs doing at the end of a level or of the walk, because callback adds every
         * row as its node is visited.
         */
        public int finishLevel(int level)
            throws ServiceException
        {
            return 0;
        }

        public void finish()
        {

        }

    }
}
