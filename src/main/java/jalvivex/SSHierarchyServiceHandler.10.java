/*
 * Reads attributes from site hierarchy nodes, checks a user's permissions on those nodes and turns
 * node ids into site-relative, server-relative and publish URLs. Attributes come through
 * getNodePropertyAllowMissing. The security check climbs to the nearest ancestor that has a
 * dSecurityGroup and gives that node's security fields to the service's checkAccess. URL methods
 * reserve the site info, resolve the node, optionally check read access, build the path by walking
 * parent sections and release the site info in finally; the WithoutLocking variants skip both
 * reservation and check. The public no-argument methods read ids from the request binder's local
 * data and write their result back there.
 */
package jalvivex;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{

    /**
     * Read once when the class loads, from the environment setting SSAddSecurityIDValues,
     * defaulting to false. It chooses which field list verifyNodeSecurity sends, and when true it
     * forces dID to "0".
     */
    public static final boolean m_bAddSecurityIDValues = SharedObjects.getEnvValueAsBoolean("SSAddSecurityIDValues", false);

    /**
     * Column names of the SecurityInfo result set; each name is also read as an attribute of the
     * node being checked.
     */
    protected static final String securityResultSetFields[];

	protected static final String securityResultSetFieldsWithRMWorkaround[];

    // If true, links are also matched against the host the browser used to reach the site.
    public static final boolean m_bCheckBrowserForSiteRoot;

    /**
     * Puts up to two one-row result sets on the given binder. StandardProperties holds only
     * nodeId, when one is given. JalviVexProperties has one column per property key. Names and
     * values are appended in the same loop, so column i always holds the value of key i. Example:
     * props {label=Home} gives one column "label" with the row [Home].
     */
    protected void addAllPropertiesToBinder(String nodeId, Properties props, DataBinder binder)
	{
        String name;
        String value;
        DataResultSet OurDRSet = null;
        Vector fields = null;
        Vector rows = null;

        // First the node id as a standard property.
        if (nodeId != null) {
            fields = new Vector();
            rows = new Vector();
            fields.addElement("nodeId");
            rows.addElement(nodeId);
            if (fields.size() > 0) {
	            String[] fieldsArray = new String[fields.size()];
	            for (int p = 0; p < fields.size(); p++) {
	                fieldsArray[p] = (String)fields.elementAt(p);
	            }
	            OurDRSet = new DataResultSet(fieldsArray);
                OurDRSet.addRow(rows);
            }
            if (OurDRSet != null)
                binder.addResultSet("StandardProperties", OurDRSet);
        }

        props.getProperty("label");

        fields = new Vector();
        rows = new Vector();
        // Properties enumeration order is not defined, so the column order can change between
        // calls; readers should look columns up by name.
        for (Enumeration en = props.keys(); en.hasMoreElements();) {
            name = (String)en.nextElement();
            value = (String)props.get(name);
            fields.addElement(name);
            rows.addElement(value);
        }

        if (fields.size() > 0) {
            String[] fieldsArray = new String[fields.size()];
            for (int p = 0; p < fields.size(); p++) {
                fieldsArray[p] = (String)fields.elementAt(p);
            }
            OurDRSet = new DataResultSet(fieldsArray);
            OurDRSet.addRow(rows);
        }
        if (OurDRSet != null)
            binder.addResultSet("JalviVexProperties", OurDRSet);

        return;

    }

    /**
     * Copies StandardProperties and JalviVexProperties from a scratch binder into m_binder,
     * appending their rows to any set already there. With reset, the old sets are removed first,
     * so only the new rows remain. A DataException is printed and not rethrown, so callers cannot
     * tell that the merge failed.
     */
    private void addPropsToServiceBinder(DataBinder binder, boolean reset)
        {
        // Add the extra properties to the main binder for the hierarchy service.
        try {
            DataResultSet OurDRSet;
            DataResultSet FromProps;

            if (reset) {
                m_binder.removeResultSet("StandardProperties");
                m_binder.removeResultSet("JalviVexProperties");
            }

            OurDRSet = (DataResultSet) binder.getResultSet("StandardProperties");
            if (OurDRSet != null) {
                FromProps = (DataResultSet) m_binder.getResultSet("StandardProperties");
                if (FromProps == null) {
                    // If m_binder has no such set yet, an empty set receives the merge and takes
                    // its columns from the incoming set.
                    FromProps = new DataResultSet();
                }
                mergeResultSets(FromProps, OurDRSet);
                m_binder.addResultSet("StandardProperties", FromProps);
            }

            OurDRSet = (DataResultSet) binder.getResultSet("JalviVexProperties");
            if (OurDRSet != null) {
                FromProps = (DataResultSet) m_binder.getResultSet("JalviVexProperties");
                if (FromProps == null) {
                    FromProps = new DataResultSet();
                }
                mergeResultSets(FromProps, OurDRSet);
                m_binder.addResultSet("JalviVexProperties", FromProps);
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Appends every row of DRset2 to DRset1 after widening DRset1's fields with mergeFields. Each
     * value is placed by field name rather than by position, so the two sets may order their
     * columns differently. Example: a value in DRset2's column "label" lands at whatever index
     * "label" has in DRset1. A null on either side leaves DRset1 unchanged.
     */
    private void mergeResultSets(DataResultSet DRset1, DataResultSet DRset2)
	throws DataException
    {
        int nFields;
        // One FieldInfo is reused for every lookup; getFieldInfo overwrites its m_index each time.
        FieldInfo fldInfoObj = new FieldInfo();
        String fieldName;
        String fieldValue;
        int indexinResSet;
        Vector OurVector;

        if ((DRset1 == null)||(DRset2 == null)) {
            return;
        }

        DRset1.mergeFields(DRset2);

        if (!DRset2.isEmpty()) {
            nFields = DRset2.getNumFields();
            for (DRset2.first(); DRset2.isRowPresent(); DRset2.next()) {
                // Cells not filled below keep the defaults that createEmptyRow gives them.
                OurVector = DRset1.createEmptyRow();

                for (int fi = 0; fi < nFields; fi++) {
                    fieldName = DRset2.getFieldName(fi);
                    fieldValue = DRset2.getStringValue(fi);
                    // Fields that DRset1 does not know are skipped instead of failing the row.
                    if (DRset1.getFieldInfo(fieldName, fldInfoObj)) {
                        indexinResSet = fldInfoObj.m_index;
                        OurVector.setElementAt(fieldValue, indexinResSet);
                    } else {
                        continue;
                    }
                }

                DRset1.addRow(OurVector);
            }
        }
    }

    /**
     * Returns normally when access is granted and throws ServiceException when it is denied. A
     * node with no dSecurityGroup defers to its parent, recursively. Example: a page under a
     * section under the top element, none of them grouped: the page defers to the section, the
     * section defers to the top element, and the top element is checked with its own attributes.
     */
    protected void verifyNodeSecurity(Node node, int permissions)
			throws ServiceException
		{
		// Find the correct security settings.
		// If the node has its own security group, check access against its security fields.
		// If the node is not the root and has no security group, use the parent node's security.

		Node parentNode;
		DataResultSet SecurityGroups;
		Vector OurVector;
		DataBinder binder;
		boolean result = false;

        boolean bAddSecurityIDValues = m_bAddSecurityIDValues;
    
		try {

			String securityGroup = (String) getNodePropertyAllowMissing(node, "dSecurityGroup");
			parentNode = node.getParentNode();
			// The climb stops at the element whose parent is the document, since that parent has
			// no parent. That top element is checked with whatever security attributes it has,
			// even without a group.
			if ((securityGroup == null) && (parentNode != null) && (parentNode.getParentNode() != null)) {
				if (parentNode != null) {
					verifyNodeSecurity(parentNode, permissions);
					// Reaching here means the ancestor's check did not throw, so its grant stands
					// for this node.
					result = true;
				}
			}
			else {
	            String[] fieldsToUse = (bAddSecurityIDValues) ? securityResultSetFieldsWithRMWorkaround : securityResultSetFields;
                
			    // One row: column i is the node's attribute named fieldsToUse[i]; missing
			    // attributes keep the empty-row default.
			    SecurityGroups = new DataResultSet(fieldsToUse);
				OurVector = SecurityGroups.createEmptyRow();

				for (int i = 0; i < fieldsToUse.length; i++) {
					String key = fieldsToUse[i];
					String value = getNodePropertyAllowMissing(node, key);
			        // With the setting on, dID is always sent as "0", whatever the node holds.
			        if(bAddSecurityIDValues && key.equals("dID")) // workaround for RM bug
					    value = "0";
					if (value != null)
						OurVector.setElementAt(value, i);
				}
				SecurityGroups.addRow(OurVector);

				binder = new DataBinder();
				binder.addResultSet("SecurityInfo", SecurityGroups);
				// checkAccess receives the row both inside a fresh binder under SecurityInfo and
				// as a direct argument; its boolean alone decides the outcome.
				result = m_service.checkAccess(binder, SecurityGroups, permissions);
			}
		}
		catch (ServiceException e) {
			// Rethrown unchanged. A denial from a recursive call was already traced at the
			// ancestor and passes straight through here, so it is not traced twice.
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as one inside checkAccess, is wrapped so callers only handle
			// ServiceException.
			throw new ServiceException(e);
		}

		// Tracing runs only when the jalvivex section is active. In verbose mode the message is
		// replaced by the stack trace of a SecurityException that carries it, which shows the call
		// path. The localized csSSNodeNoAccess error with code -18 is thrown either way.
		if (!result) {
			if (SystemUtils.isActiveTrace("jalvivex")) {
				String message = "Node Access Denied: Desired Permissions = " + permissions;
				String nodeId = getNodePropertyAllowMissing(node, "nodeId");
				if (nodeId != null)
					message += (", nodeId = " + nodeId);
				if (SystemUtils.m_verbose) {
					StringWriter tempWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(tempWriter);
					(new SecurityException(message)).printStackTrace(printWriter);
					message = tempWriter.toString();
				}
				SystemUtils.trace("jalvivex", message);
			}
			String message = LocaleUtils.encodeMessage("csSSNodeNoAccess", null);
			throw new ServiceException(-18, message);

		}
	}

	/**
	 * Turns a denial from verifyNodeSecurity into false. Errors from reserveSiteInfo or getNode
	 * still propagate. A clone of the local data is taken before the check and put back in
	 * finally, so changes made to it during the check do not outlive this call.
	 */
	boolean userHasNodeAccess(String siteId, String nodePath, int permissionType) throws ServiceException {
		boolean bRet = false;
		SiteInfo siteInfo = null;
		Properties env;
		env = (Properties)m_binder.getLocalData().clone();
		try {
			siteInfo = reserveSiteInfo(siteId, false);
			Node node = getNode(siteInfo, nodePath);
			try {
				verifyNodeSecurity(node, permissionType);
				/*
				 * If we get through this, then the user has node access...
				 */
				bRet = true;
			} catch (ServiceException e) {
				bRet = false;
			}
		} finally {
			if (siteInfo != null) {
				// Release only what was reserved; reserveSiteInfo may have thrown before siteInfo
				// was set.
				releaseSiteInfo(siteInfo, false);
			}
			m_binder.setLocalData(env);
		}
		return bRet;
	}

    /**
     * Permission value 1 is the one the URL methods below pass when they verify access.
     */
    protected boolean userHasNodeReadAccess(Node node)
    {
        return userHasNodeAccess(node, 1);
    }
    
	/**
	 * Same result mapping as the site-id variant, but for a node already in hand. A null node
	 * gives false without any check.
	 */
	protected boolean userHasNodeAccess(Node node, int desiredPermissions)
	{
		boolean bRet = false;
		Properties env;
		env = (Properties)m_binder.getLocalData().clone();
		try {
			if (node != null) {
				verifyNodeSecurity(node, desiredPermissions);
				/*
				 * If we get through this, then the user has node access...
				 */
				bRet = true;
			}
		} catch (ServiceException e) {
			bRet = false;
		} finally {
			m_binder.setLocalData(env);
		}
		return bRet;
	}

	/**
	 * Returns null both for a non-Element node and for a missing attribute, so a present but empty
	 * attribute ("") stays distinct from an absent one. getAttributeNode is checked first because
	 * DOM getAttribute returns an empty string for a missing attribute. Any exception is printed
	 * and turned into null.
	 */
	public static String getNodePropertyAllowMissing(Node node, String propertyName)
	{
		String propvalue = null;
		try {
			if (node instanceof Element) {
				Element element = (Element)node;
				if (element.getAttributeNode(propertyName) != null)
					propvalue = element.getAttribute(propertyName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			propvalue = null;
		}
		return propvalue;
	}

	/**
	 * When the attribute is absent, hands a csSSRequiredPropertyMissing message that names the
	 * property to m_service.createServiceException.
	 */
	public String getNodePropertyMustExist(Node node, String propertyName)
		throws ServiceException
	{
		String propvalue = getNodePropertyAllowMissing(node, propertyName);
		if (propvalue == null) {
			String message = LocaleUtils.encodeMessage("csSSRequiredPropertyMissing", null, propertyName);
			m_service.createServiceException(null, message);
		}
		return propvalue;
	}

	/**
	 * Starts at node nodeId and goes down one level per path segment. It scans the current node's
	 * children ("child", then "next") for the first whose URL folder name equals the segment,
	 * ignoring case. Example: ["products","widgets"] finds a child "Products", then its child
	 * "widgets", and returns that node's nodeId. A segment with no match gives null; an empty list
	 * gives the starting node's own nodeId.
	 */
	public String getNodeIdFromPath(List path, String siteId, String nodeId, String pageName)
			throws ServiceException {
		Node rootNode;
		SiteInfo siteInfo = null;
		try {
			siteInfo = reserveSiteInfo(siteId, false);
			rootNode = getNode(siteInfo, nodeId);

			Node node = rootNode;            
			for (int i = 0; i < path.size(); i++) {
				String s = (String) path.get(i);
				if (s.length() == 0) {
                    // An empty segment, such as one from a doubled slash, is rejected with code
                    // -339 and a message naming pageName instead of matching nothing.
                    throw new ServiceException(-339, LocaleUtils
							.encodeMessage("csSSBlankUrlPathSegment", null, pageName));
				}
				if (SystemUtils.m_verbose)
					SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: url segment (" + i + ") = '" + s + "'");

				// Look for a child whose url folder name matches this path segment.
				node = getRelativeNode(node, "child", false, false);
				boolean isMatchingFolder = false;
				while (node != null) {
					String urlDirName = getUrlDirName(siteInfo, node, false);
					if (urlDirName.equalsIgnoreCase(s)) {
						isMatchingFolder = true;
						if (SystemUtils.m_verbose)
							SystemUtils.trace("jalvivex-urls", "nodeIdFromPathEx: matches sub folder '" + urlDirName + "'");
						break;
					}
					node = getRelativeNode(node, "next", false, false);
				}
				// One unmatched level ends the whole walk; deeper segments are not tried.
				if (!isMatchingFolder) {
					node = null;
					break;
				}
			}
			String nodeID2 = null;
			if (node != null) {
				nodeID2 = (String) getNodePropertyAllowMissing(node, "nodeId");
			}
			return nodeID2;
		} finally {
			// Runs on every exit, including the blank-segment exception, so the reservation never
			// leaks.
			if (siteInfo != null)
				releaseSiteInfo(siteInfo, false);
		}
	}

	/**
	 * Reads siteId and nodeId from local data and always checks read access.
	 */
	public void getSiteRelativeUrl()
			throws ServiceException {
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String siteRelativeUrl = getSiteRelativeUrl(siteId, nodeId, true);
		m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
	}
	
	public String getSiteRelativeUrl(String siteId, String nodeId, boolean verifyPermissions)
			throws ServiceException {

		// Reserved outside the try, so if reserveSiteInfo throws there is nothing to release.
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		String siteRelativeUrl = null;
		try {
			Node node = getNode(siteInfo, nodeId);
			if ( verifyPermissions ) {
				verifyNodeSecurity(node, 1);
			}
			siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		} finally {
			releaseSiteInfo(siteInfo, false);
		}

		// Callers never get null; a missing URL becomes "".
		if ( siteRelativeUrl == null ) {
			siteRelativeUrl = "";
		}
		
		return siteRelativeUrl;
	}

	/**
	 * Resolves the site relative url without reserving the site info.
	 *
	 * @param siteId
	 * @param nodeId
	 * @return String
	 * @throws ServiceException
	 */
	public String getSiteRelativeUrlWithoutLocking(String siteId, String nodeId)
			throws ServiceException {

		String siteRelativeUrl = null;
		// getSiteInfoEx replaces the reserve/release pair here, and no permission check is made.
		SiteInfo siteInfo = getSiteInfoEx(siteId);
		Node node = getNode(siteInfo, nodeId);
		siteRelativeUrl = getSiteRelativeUrl(siteId, node);

		if ( siteRelativeUrl == null ) {
			siteRelativeUrl = "";
		}
		return siteRelativeUrl;
	}

	/**
	 * Each node adds a name only if it has a parent section, so the topmost section adds nothing,
	 * and every name is followed by "/". Nodes with neither a urlDirName nor a label are skipped
	 * without error. Example: top > About (urlDirName "about-us") > Team (label "Team", no
	 * urlDirName) yields "about-us/Team/".
	 */
	protected String getSiteRelativeUrl(String siteId, Node node)
	{
		// Go up the tree adding folder names until we hit the root.
		// Folder names are either urlDirName or label.
		// As we walk up, put the entries at the front of the list.
		String relativeUrl = "";
		while (node != null) {
			Node parentSection = getParentSection(node);

			if (parentSection != null) {
				String componentName = getNodePropertyAllowMissing(node, "urlDirName");
				if (componentName == null || componentName.equals("")) {
					componentName = getNodePropertyAllowMissing(node, "label");
				}
				if (componentName != null && (componentName.equals("") == false)) {
					relativeUrl = componentName + "/" + relativeUrl;
				}
			}

			node = parentSection;
		}
		return relativeUrl;
	}

	/**
	 * Uses targetSiteId and targetNodeId, unlike the site-relative service, which reads siteId and
	 * nodeId.
	 */
	public void getServerRelativeUrl()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("targetSiteId");
		String nodeId = m_binder.getLocal("targetNodeId");
		String serverRelativeUrl = getServerRelativeUrl(siteId, nodeId, true);
		m_binder.putLocal("serverRelativeUrl", serverRelativeUrl);
	}
	
	public String getServerRelativeUrl(String siteId, String nodeId, boolean verifyPermissions)
				throws ServiceException
	{
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		String serverRelativeUrl = null;
		try {
			Node node = getNode(siteInfo, nodeId);
			if ( verifyPermissions ) {			
				verifyNodeSecurity(node, 1);
			}
			serverRelativeUrl = getServerRelativeUrl(siteId, node);
		} finally {
			releaseSiteInfo(siteInfo, false);
		}

		if ( serverRelativeUrl == null ) {
			serverRelativeUrl = "";
		}
		
		return serverRelativeUrl;
	}

	/**
	 * Simple concatenation: the site root from getServerRelativeSiteRoot followed by the
	 * site-relative path. If the root lookup throws, "/" is used. Example: root "/x/" and path
	 * "about-us/" give "/x/about-us/".
	 */
	protected String getServerRelativeUrl(String siteId, Node node)
	{
		String siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		String serverRelativeSiteRoot;
		try {
			serverRelativeSiteRoot = getServerRelativeSiteRoot(siteId);
		} catch (ServiceException ex) {
			serverRelativeSiteRoot = "/";
		}
		return serverRelativeSiteRoot + siteRelativeUrl;
	}

	/**
	 * Page name not obligated; read access is checked.
	 */
	public void getSiteRelativePublishUrl()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String siteRelativePublishUrl = getSiteRelativePublishUrl(siteId, nodeId, false, true);
		m_binder.putLocal("siteRelativePublishUrl", siteRelativePublishUrl);
	}
		
	public String getSiteRelativePublishUrl(String siteId, String nodeId)
		throws ServiceException
	{
		return getSiteRelativePublishUrl(siteId, nodeId, false, false);
	}
	
	/**
	 * The page name and the folder path come from two separate calls, each of which reserves and
	 * releases the site info and, when asked, verifies access. A slash is added only if the path
	 * is non-empty and lacks one, so a node with no folder path yields just the page name.
	 */
	public String getSiteRelativePublishUrl(String siteId, String nodeId, boolean bObligateFileName, boolean verifyPermissions)
			throws ServiceException {

		String pageName = getUrlPageName(siteId, nodeId, bObligateFileName, verifyPermissions);
		String siteRelativeUrl = getSiteRelativeUrl(siteId, nodeId, verifyPermissions);
		if (siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/') {
			siteRelativeUrl += "/";
		}
		return siteRelativeUrl + pageName;
	}

	/**
	 * Node variant: no reservation and no permission check, so the caller must already hold a
	 * valid node.
	 */
	public String getSiteRelativePublishUrl(String siteId, Node node)
	{
		String pageName = getUrlPageName(node);
		String siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		if (siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/') {
			siteRelativeUrl += "/";
		}
		return siteRelativeUrl + pageName;
	}

	/**
	 * Resolves the site relative publish url without reserving the site info.
	 *
	 * @param siteId
	 * @param nodeId
	 * @return String
	 */
	public String getSiteRelativePublishUrlWithoutLocking(String siteId, String nodeId)
			throws ServiceException {

		SiteInfo siteInfo = getSiteInfoEx(siteId);
		Node node = getNode(siteInfo, nodeId);

		String primaryUrl = getNodePropertyAllowMissing(node, "primaryUrl");

		// A node without a non-empty primaryUrl is rejected with code -1 and a message naming node
		// and site; the primaryUrl value itself plays no part in the result.
		if ((primaryUrl == null) || (primaryUrl.length() == 0)) {
			throw new ServiceException(-1,
					"No primary URL for nodeId '" + nodeId + "' on site '" + siteId + "'");
		}

		String pageName = getUrlPageName(node);
		String siteRelativeUrl = getSiteRelativeUrl(siteId, node);
		if (siteRelativeUrl.length() > 0 && siteRelativeUrl.charAt(siteRelativeUrl.length() - 1) != '/') {
			siteRelativeUrl += "/";
		}
		return siteRelativeUrl + pageName;
	}

	/**
	 * Like the site-relative publish service, but keyed by targetSiteId and targetNodeId.
	 */
	public void getServerRelativePublishUrl()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("targetSiteId");
		String nodeId = m_binder.getLocal("targetNodeId");
		String serverRelativePublishUrl = getServerRelativePublishUrl(siteId, nodeId, false, true);
		m_binder.putLocal("serverRelativePublishUrl", serverRelativePublishUrl);
	}
		
	public String getServerRelativePublishUrl(String siteId, String nodeId)
		throws ServiceException
	{
		return getServerRelativePublishUrl(siteId, nodeId, false, false);
	}
	
	public String getServerRelativePublishUrl(String siteId, String nodeId, boolean bObligateFileName, boolean verifyPermissions)
			throws ServiceException {
		// Example: page name p with server-relative URL "/x/about-us" becomes "/x/about-us/p"; a
		// URL already ending in "/" is used as it is.
		String pageName = getUrlPageName(siteId, nodeId, bObligateFileName, verifyPermissions);
		String serverRelativeUrl = getServerRelativeUrl(siteId, nodeId, verifyPermissions);
		if (serverRelativeUrl != null && serverRelativeUrl.length() > 0 && serverRelativeUrl.charAt(serverRelativeUrl.length() - 1) != '/') {
			serverRelativeUrl += "/";
		}
		return serverRelativeUrl + pageName;
	}
	
	public String getServerRelativePublishUrl(String siteId, Node node)
	{
		String pageName = getUrlPageName(node);
		String serverRelativeUrl = getServerRelativeUrl(siteId, node);
		if (serverRelativeUrl != null && serverRelativeUrl.length() > 0 && serverRelativeUrl.charAt(serverRelativeUrl.length() - 1) != '/') {
			serverRelativeUrl += "/";
		}
		return serverRelativeUrl + pageName;
	}

	/**
	 * Writes the root for the request's own siteId into serverRelativeSiteRoot.
	 */
	public void getServerRelativeSiteRoot()
		throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String serverRelativeUrl = getServerRelativeSiteRoot(siteId);
		m_binder.putLocal("serverRelativeSiteRoot", serverRelativeUrl);
	}

	/**
	 * For another site, all per-request hints are skipped and only the default address is used.
	 * For the requesting site the checks run in this order: ssUrlPrefix, URL type "2" folder,
	 * browser host match, URL type "1" site domain, folder name for an unmatched host, then the
	 * default address. The first check that yields a value wins.
	 */
	public String getServerRelativeSiteRoot(String siteId)
		throws ServiceException
	{
		// The site the request comes from (the source site when redirecting an old url).
		String master = m_binder.getLocal("siteId");
		// On an old-URL redirect, the requesting site is the source site, not siteId.
		if ("1".equals(m_binder.getLocal("redirectOldUrl"))) {
			master = m_binder.getLocal("ssSourceSiteId");
		}

		boolean otherSite = false;
		// Compared ignoring case; a missing or empty master counts as the same site. Example:
		// master "a" and siteId "B" make otherSite true.
		if (master != null && master.length() > 0 && !master.equalsIgnoreCase(siteId)) {
			otherSite = true;
		}

		if (!otherSite) {
			// An explicit url prefix wins.
			String ssUrlPrefix = m_binder.getLocal("ssUrlPrefix");
			if (ssUrlPrefix != null && ssUrlPrefix.length() > 0) {
				SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned ssUrlPrefix '" + ssUrlPrefix + "' for site '" + siteId + "'.");
				return ssUrlPrefix;
			}

			// Folder style urls use the site folder name.
            String ssUrlType = m_binder.getLocal("ssUrlType");
            SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: generating link to site '" + siteId + "' with url type '" + ssUrlType + "'.");
            if (ssUrlType != null && ssUrlType.equals("2")) {
                // Built as "/" + context root + site folder name + "/".
                String folderPrefix = "/" + SSCommon.getContextRoot(m_service) + SSUrlMap.getSiteFolderName(siteId) + "/";
                SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned folder prefix '" + folderPrefix + "' for site '" + siteId + "'.");
                return folderPrefix;
            }
            
            // Try to match the incoming browser host to the site.
            String hostString = null;
            if(m_bCheckBrowserForSiteRoot) {
                hostString = SSCommon.getBrowserProtocolDomainPort(m_service, null);
		        SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: generating link to site '" + siteId + "' from browser host '" + hostString + "'.");
            }
            if (hostString != null && hostString.length() != 0) {
                // Strip off the protocol, which isn't part of the domain matching
                int ndx = hostString.indexOf("://");
                if (ndx != -1) {
                    hostString = hostString.substring(ndx + "://".length());
                }
                String domainPrefix = SSUrlMap.getDomainWithHostPrefix(siteId, hostString);
                if (domainPrefix != null && domainPrefix.length() != 0) {
	                String useDomainPrefix = getServerRelativeRootFromDomain(domainPrefix);
			        SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned domain suffix '" + useDomainPrefix + "' for site '" + siteId + "'.");
                    return useDomainPrefix;
                }
            }

            SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: checking for domains for '" + siteId + "'.");
		    // If type "1" finds no site domain, the folder fallback below is skipped, because it
		    // is an else branch, and control drops to the default address.
		    if (ssUrlType != null && ssUrlType.equals("1")) {
		        String useDomainPrefix = SSUrlMap.getSiteDomain(siteId);

		        if (useDomainPrefix != null) {
		            String useDomainPrefix2 = getServerRelativeRootFromDomain(useDomainPrefix);
				    SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned domain root '" + useDomainPrefix2 + "'.");
		            return useDomainPrefix2;
		        }
		    } else if(hostString != null  &&  hostString.length() != 0   && SharedObjects.getEnvValueAsBoolean("SSUseFolderNameForUnmatchedDomainPrefixes", true)) {
                // If we don't match the host string, then go with the folder name.
			    String useFolderName = "/" + SSCommon.getContextRoot(m_service) + SSUrlMap.getSiteFolderName(siteId) + "/";
			    SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned folder suffix '" + useFolderName + "' for site '" + siteId + "'.");
			    return useFolderName;
			}
		}

		// Fall back to the site's default address.
		String useDomainPrefix = null;
		String[] value = new String[1];
		// getDefaultSiteAddress fills value[0]. When it returns true, value[0] is a domain, and
		// its root comes from getServerRelativeRootFromDomain. Otherwise value[0] is placed
		// between the context root and slashes, like a folder name.
		if (SSUrlMap.getDefaultSiteAddress(siteId, value)) {
				// The site has a domain address; use its root.
				useDomainPrefix = value[0];
				useDomainPrefix = getServerRelativeRootFromDomain(useDomainPrefix);
		} else {
			useDomainPrefix =  "/" + SSCommon.getContextRoot(m_service) + value[0] + "/";
		}
		SystemUtils.trace("jalvivex-urlproduction", "getServerRelativeSiteRoot: returned default suffix '" + useDomainPrefix + "' for site '" + siteId + "'.");
		return useDomainPrefix;
	}
	
}
