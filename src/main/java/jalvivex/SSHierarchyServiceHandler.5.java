/*
 * Serves site hierarchy queries and node property edits for the sites held in the shared static
 * siteId-to-SiteInfo map. Service entry points read parameters from m_binder local data and write
 * their results back there. Other handlers can call the overloads that take explicit arguments.
 * Each site access is reserved and then released in a finally block, so the reservation is dropped
 * even when a lookup throws; writes pass true and reads pass false. Site listing flows
 * getAllSiteIds → getAllSiteIdsForUser → getAllUserSitesResultSet → getAllUserSitesEx. Property
 * writes flow setNodePropertyEx → setNodeProperty, which runs a pre-set plugin filter, validates
 * the value, edits the element attribute, then refreshes id maps and fires change filters.
 */
package jalvivex;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * Column order is positional: getAllUserSitesResultSet fills row slots 0 to 4 in exactly this
	 * order, and getAllUserSitesEx finds the label and siteId columns by indexes 1 and 0.
	 */
	static final String[] SITE_IDS_FIELD_NAMES =
		{ "siteId", "label", "siteType", "rootNodeId", "external" };

	/**
	 * Static, so every handler instance shares it; getAllSiteIds enumerates its SiteInfo values
	 * only while holding the map reservation.
	 */
	static Hashtable m_htSiteIdToSiteInfo;

	/**
	 * Returns a resultset (named by resultSetName) containing info about all user sites.
	 *
	 * @param resultSetName Create a resultset with this name
	 * @param sortByLabel Sort resultset by label in ascending order
	 * @param filterFlags 1=include internal sites, 2=include external sites, 1|2=include both
	 * @param ssSiteIdPrefix Create local data entries to hold the siteIds.
	 * @param ssSiteIdsCount Create a local data entry to hold the # of siteids in resultset.
	 */
	public void getAllUserSitesEx(String resultSetName, boolean sortByLabel, int filterFlags,
		String ssSiteIdPrefix, String ssSiteIdsCount) throws ServiceException, DataException
	{
		// The result set is added to the binder before sorting; since it is the same object, the
		// sort below is seen through the binder too.
		DataResultSet userSitesResultSet = getAllUserSitesResultSet(filterFlags);
		m_binder.addResultSet(resultSetName, userSitesResultSet);

		if (sortByLabel)
			SSCommon.sortResultSet(userSitesResultSet, new String[] { SITE_IDS_FIELD_NAMES[1] }, true);

		//if there's to be a local data entry for each siteId in the resultset
		if ((ssSiteIdPrefix != null) && (ssSiteIdPrefix.length() > 0))
		{
			FieldInfo siteIdFI = new FieldInfo();
			// getFieldInfo fills siteIdFI with the column index and returns false when there is no
			// such column, in which case no per-site entries are written.
			if (userSitesResultSet.getFieldInfo(SITE_IDS_FIELD_NAMES[0], siteIdFI))
			{
				//put an entry in local data for each siteId in resultset.
				int i = 0;
				// Rewinds the cursor and walks every row; with prefix "ssSiteId" and two rows this
				// writes ssSiteId0 and ssSiteId1 in the sorted order.
				userSitesResultSet.first();
				while (userSitesResultSet.isRowPresent())
				{
					String id = userSitesResultSet.getStringValue(siteIdFI.m_index);
					m_binder.putLocal(ssSiteIdPrefix + i, id);
					i++;
					userSitesResultSet.next();
				}
				// Rewinds again so later readers of the result set start from the first row.
				userSitesResultSet.first();
			}
		}

		// The count is stored as a string, e.g. "2" for two rows, and reflects the filtered and
		// not the total number of sites.
		if ((ssSiteIdsCount != null) && (ssSiteIdsCount.length() > 0))
			m_binder.putLocal(ssSiteIdsCount, "" + userSitesResultSet.getNumRows());
	}

	/**
	 * Returns a result set containing information about all sites with siteIds that can
	 * be retrieved given the caller's privileges.
	 *
	 * @param filterFlags 1=include internal sites, 2=include external sites, 1|2 -> include both
	 */
	protected DataResultSet getAllUserSitesResultSet(int filterFlags) throws ServiceException
	{
		// These ids are already limited to sites whose siteId property could be read.
		Vector ids = getAllSiteIdsForUser();

		DataResultSet drsUserSites = new DataResultSet(SITE_IDS_FIELD_NAMES);
		for (int i = 0; i < ids.size(); ++i)
		{
			String id = (String)ids.elementAt(i);
			// Each site is reserved for the duration of one row and released in the finally block
			// below, so a failure on one site still releases it before the exception propagates.
			SiteInfo siteInfo = reserveSiteInfo(id, false, m_workspace, true);
			try
			{
				// The empty row has one slot per column; slots not set below keep whatever
				// createEmptyRow put there.
				Vector siteData = drsUserSites.createEmptyRow();
				siteData.setElementAt(id, 0);
				String label = getSiteLabelAllowMissing(siteInfo);
				// A missing or empty label falls back to the siteId, so the label column is never
				// empty for a listed site.
				if ((label == null) || (label.length() == 0))
					label = id;
				siteData.setElementAt(label, 1);

				Node projectRootNode = getProjectRootNode(siteInfo);
				String siteType = getNodePropertyAllowMissing(projectRootNode, "siteType");
				if (siteType != null)
					siteData.setElementAt(siteType, 2);

				// On-demand sites get no root node id.
				if (!siteInfo.m_isOnDemand)
				{
					//get the nodeId of the root node
					Node rootNode = getHierarchyRootNode(siteInfo);
					String rootId = getNodePropertyAllowMissing(rootNode, "nodeId");
					if (rootId != null)
						siteData.setElementAt(rootId, 3);
				}

				// A missing or unparsable external property counts as false, so such sites are
				// treated as internal.
				boolean isExternal = StringUtils.convertToBool((getNodePropertyAllowMissing(
					projectRootNode, "external")), false);
				siteData.setElementAt(isExternal ? "true" : "false", 4);

				//Filter sites...
				if ( (isExternal && ((filterFlags & 2) == 2)) ||
					 (!isExternal && ((filterFlags & 1) == 1)))
				{
					// A row is kept only when its kind matches a flag bit: filterFlags 1 keeps
					// internal sites, 2 keeps external ones, 3 keeps both, and 0 keeps none.
					drsUserSites.addRow(siteData);
				}
			}
			finally
			{
				// Released on every iteration, including when building the row throws.
				releaseSiteInfo(siteInfo, false);
			}
		}
		return drsUserSites;
	}

	/**
	 * Holds the map reservation across the whole probe loop; getAllSiteIds takes its own
	 * reservation inside this one.
	 */
	Vector getAllSiteIdsForUser() throws ServiceException
	{
		Vector filteredSiteIds = new Vector();
		reserveSiteInfoMap(false);
		try
		{
			Vector allSiteIds = getAllSiteIds();
			for (int i = 0; i < allSiteIds.size(); ++i)
			{
				String id = (String)allSiteIds.elementAt(i);
				try
				{
					// The site is listed only if its siteId property can be read.
					getSiteProperty(id, "siteId");
					filteredSiteIds.addElement(id);
				}
				catch (ServiceException serviceException)
				{
					// A site whose property cannot be read is traced and left out, so one failing
					// site does not fail the whole listing.
					SystemUtils.trace("jalvivex", serviceException.getMessage());
				}
			}
		}
		finally
		{
			releaseSiteInfoMap(false);
		}

		return filteredSiteIds;
	}

	/**
	 * Order follows Hashtable enumeration, so callers must not rely on it.
	 */
	public static Vector getAllSiteIds() throws ServiceException
	{
		Vector allSiteIds = new Vector();
		reserveSiteInfoMap(false);
		try
		{
			Enumeration siteInfoEnum = m_htSiteIdToSiteInfo.elements();
			while (siteInfoEnum.hasMoreElements())
				allSiteIds.addElement(((SiteInfo)siteInfoEnum.nextElement()).m_siteId);
		}
		catch (Exception e)
		{
			// Any failure is printed and the ids gathered so far are still returned, so the list
			// may be partial.
			System.out.println("Failed to enumerate siteId Hashtable.");
			e.printStackTrace();
		}
		finally
		{
			releaseSiteInfoMap(false);
		}
		return allSiteIds;
	}

	protected void filterOutExternalSites(Vector v)
	{
		if (v != null)
		{
			// Walks backward so removing index i does not shift the indexes still to be visited;
			// for size 3 it checks 2, then 1, then 0.
			for (int i = v.size()-1; i >= 0; i--)
			{
				try
				{
					if (isSiteExternal((String)v.elementAt(i)))
						v.removeElementAt(i);
				}
				catch (Exception e)
				{
					// A site whose lookup throws is logged and left in the vector.
					SystemUtils.dumpException("jalvivex", e);
				}
			}
		}
	}

	/**
	 * Reads the site info via getSiteInfoEx without the reserve/release pair used elsewhere; a
	 * site with no project root node reports false.
	 */
	public boolean isSiteExternalWithoutLocking(String siteId)  throws ServiceException
	{
		boolean isExternal = false;
		SiteInfo siteInfo = getSiteInfoEx(siteId);
		Node projectRootNode = getProjectRootNode(siteInfo);
		if (projectRootNode != null)
			isExternal = StringUtils.convertToBool((getNodePropertyAllowMissing(projectRootNode, "external")), false);
		return isExternal;
	}

	public boolean isSiteExternal (String siteId)  throws ServiceException
	{
		// Reads the property through getSiteProperty, and a missing or unparsable value counts as
		// false.
		boolean val = StringUtils.convertToBool((getSiteProperty(siteId, "external", false)), false);
		return val;
	}

	/**
	 *	Returns the nodeId of the first node in a given site.
	 *   Unlike the other site-indicated services, this one doesn't
	 *   take a parent nodeId as a parameter, since there's really
	 *   nothing to distinguish a root project node associated with a
	 *   site -- it's just the root node of the project.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: ID associated with site whose first node we want.
	 */
	public void getFirstNodeId() throws ServiceException
	{
		// Service entry point: reads siteId, always checks read access on the root node, and
		// writes the result to firstId.
		String firstId = getFirstNodeId(m_binder.getLocal("siteId"), true);
		m_binder.putLocal("firstId", firstId);
	}

	/**
	 *   Refer to documentation for getFirstNodeId(). This method may be
	 *   called from other service handlers.
	 */
	public String getFirstNodeId(String siteId, boolean checkSecurity) throws ServiceException
	{
		//Get pointer to the root node of the site.
		SiteInfo siteInfo = null;
		// A read reservation, released in the finally block even when the return value is produced
		// inside try.
		siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node rootNode = getHierarchyRootNode(siteInfo);

			// Level 1 is the read level used throughout for lookups, and level 2 is used for
			// writes.
			if (checkSecurity)
				verifyNodeSecurity(rootNode, 1);

			// Uses the must-exist lookup rather than the allow-missing one used elsewhere, because
			// the caller expects an actual id here.
			String nodeId = getNodePropertyMustExist(rootNode, "nodeId");
			return nodeId;
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}


	/**
	 *	Returns the nodeId of the nearest relative that the
	 *   user can access -- nodeids of inaccessible relatives are skipped.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: site whose relations are of interest
	 *   <br> nodeId: nodeId of node whose relative's we want.
	 *   <br> relative: tag indicating specific relationship to nodeId.
	 */
	public void getRelativeNodeIdExternal() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		String nodeId = m_binder.getLocal("nodeId");
		String relative = m_binder.getLocal("relative");
		// When ssRespectContribOnlyFlags is absent the flag defaults to true.
		boolean respectContribOnlyFlags = StringUtils.convertToBool((m_binder.getLocal("ssRespectContribOnlyFlags")), true);
		String relativeNodeId = getRelativeNodeId(siteId, nodeId, relative, respectContribOnlyFlags, true);
		m_binder.putLocal("relativeId", relativeNodeId);
	}

	public String getRelativeNodeIdInternal(String siteId, String nodeId, String relative) throws ServiceException
	{
		// Internal callers skip both the contributor-only flags and all access checks.
		return getRelativeNodeId(siteId, nodeId, relative, false, false);
	}

	/**
	 *	Returns the nodeId of the node that has a given relationship
	 *   to the indicated node.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: ID associated with site whose nodes we're interested in,
	 *   <br> nodeId: ID associated with node whose relative nodeId we want.
	 *   <br> relative: defines "relative" concept -- e.g., child, sibling, etc.
	 *       See getRelativeNode for a list of acceptable strings.
	 */
	protected String getRelativeNodeId(String siteId, String nodeId, String relative, boolean respectContribOnlyFlags, boolean checkSecurity) throws ServiceException
	{
		String relativeId = null;
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node node = getNode(siteInfo, nodeId);

			// Access to the starting node itself is checked before any relative is examined.
			if (checkSecurity)
				verifyNodeSecurity(node, 1);

			Node relativeNode = getRelativeNode(node, relative, respectContribOnlyFlags, checkSecurity);
			if (relativeNode != null)
				relativeId = getNodePropertyAllowMissing(relativeNode, "nodeId");
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
		// Returns an empty string when there is no relative or it has no nodeId, so the service
		// always writes a non-null relativeId.
		return (relativeId == null)?"":relativeId;
	}

	/**
	 *	Returns the node that has a given relationship
	 *  to the indicated node.
	 *
	 *   <br> relative: one of "child", "parent", "prior" or "next".
	 */
	protected Node getRelativeNode(Node node, String relative, boolean respectContribOnlyFlags, boolean checkSecurity) throws ServiceException
	{
		// relative must be one of four exact, case-sensitive words; otherwise
		// createServiceException is called with csSSInvalidParam naming the parameter.
		if ((relative == null) || ((!relative.equals("child")) && (!relative.equals("parent")) && (!relative.equals("prior")) && (!relative.equals("next"))))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidParam", null, "relative");
			m_service.createServiceException(null, ssErrorMessage);
		}

		Node relativeNode = null;

		if (relative.equals("child"))
		{
			// The loop has an empty body. It starts at the first child and, only when
			// checkSecurity is set, steps forward through siblings while the user lacks read
			// access. With children A (no access) and B (access) it yields B; if none are
			// accessible it yields null.
			for (relativeNode = getFirstChildSectionEx(node, respectContribOnlyFlags); checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)); relativeNode = getSiblingSectionEx(relativeNode, true, respectContribOnlyFlags));
		}
		else if (relative.equals("parent"))
		{
			// Unlike the sibling cases, an inaccessible parent is not skipped over to a
			// grandparent; the result becomes null.
			relativeNode = getParentSection(node);
			if (checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)))
				relativeNode = null;
		}
		else if (relative.equals("prior"))
		{
			// Same skipping loop as for child, but walking backward through siblings.
			for (relativeNode = getSiblingSectionEx(node, false, respectContribOnlyFlags); checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)); relativeNode = getSiblingSectionEx(relativeNode, false, respectContribOnlyFlags));
		}
		else if (relative.equals("next"))
		{
			// Same skipping loop, walking forward from the node itself.
			for (relativeNode = getSiblingSectionEx(node, true, respectContribOnlyFlags); checkSecurity && (relativeNode != null) && (!userHasNodeAccess(relativeNode, 1)); relativeNode = getSiblingSectionEx(relativeNode, true, respectContribOnlyFlags));
		}
		return relativeNode;
	}

	/**
	 *	Returns the value of a node property; the value is removed
	 *   from local data if the property is missing.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: ID associated with site whose nodes we're interested in,
	 *   <br> nodeId: ID associated with node to which the property is attached,
	 *   <br> property: name of property whose value we want.
	 *   <br> evaluateProperties: flag indicating whether or not to have the value evaluated
	 */
	public void getNodeProperty() throws ServiceException
	{
		// A missing property removes value from local data, so a value left from an earlier step
		// in the same request cannot be mistaken for the result.
		String value = getNodeProperty(m_binder.getLocal("siteId"), m_binder.getLocal("nodeId"), m_binder.getLocal("property"), true);
		if (value != null)
			m_binder.putLocal("value", value);
		else
			m_binder.removeLocal("value");
	}


	/**
	 *   Refer to documentation for getNodeProperty().  May be called by other
	 *   handlers.
	 */
	public String getNodeProperty(String siteId, String nodeId, String property, boolean checkSecurity) throws ServiceException
	{
		// evaluateProperties is read from m_binder even when another handler calls this overload,
		// and it defaults to true when absent.
		boolean evaluateProperties = StringUtils.convertToBool((m_binder.getLocal("evaluateProperties")), true);

		Node theNode = null;

		// null or empty property names are rejected through createServiceException before the site
		// is reserved.
		if ((property == null) || (property.equals("")))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, property);
			m_service.createServiceException(null, ssErrorMessage);
		}

		SiteInfo siteInfo = null;
		siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			theNode = getNode(siteInfo, nodeId);
			// The return happens inside try, and the finally block still releases the reservation.
			return getNodeProperty(siteInfo, theNode, property, checkSecurity, evaluateProperties);
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	/**
	 *   Refer to documentation for getNodeProperty().  May be called by other
	 *   handlers.
	 */
	public String getNodeProperty(SiteInfo siteInfo, Node theNode, String property, boolean checkSecurity, boolean evaluateProperties) throws ServiceException
	{

		//Read access suffices because the node property is merely
		//being read and nothing is changing...
		if (checkSecurity)
			verifyNodeSecurity(theNode, 1);

		// The value may be null when the attribute is absent; evaluateCustomPropertyValue receives
		// it as is.
		String value = getNodePropertyAllowMissing(theNode, property);

		if (evaluateProperties)
			value = evaluateCustomPropertyValue(siteInfo, property, value);

		return value;
	}

	/**
	 *	Sets the value of a property; takes the same arguments
	 *   as getNodeProperty.  Any existing property with the same name
	 *   is overwritten.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> siteId: site whose property we're setting,
	 *   <br> nodeId: nodeId to which the property is attached,
	 *   <br> property: name of property being set,
	 *   <br> value: value to assign to the property.
	 */
	public void setNodeProperty() throws ServiceException
	{
		// Uses the service's own binder; the batch path instead passes one built per item.
		setNodePropertyEx(m_binder);
	}

	void setNodePropertyEx(DataBinder binder) throws ServiceException
	{
		String property = binder.getLocal("property");
		// Null and empty names are rejected as well as id.
		if ((property == null) || (property.equals("")) ||
			/* we don't allow changing IDs this way */
			 (property.equals("id")))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, property);
			m_service.createServiceException(null, ssErrorMessage);
		}

		String siteId = binder.getLocal("siteId");
		// A write reservation, paired with the releaseSiteInfo(siteInfo, true) in the finally
		// block.
		SiteInfo siteInfo = reserveSiteInfo(siteId, true);
		try
		{
			String nodeId = binder.getLocal("nodeId");
			Node theNode = getNode(siteInfo, nodeId);

			//Setting a node property requires write access.
			verifyNodeSecurity(theNode, 2);

			setNodeProperty(siteInfo, theNode, property, binder.getLocal("value"));

			// The project is marked out of date after every successful set, before any URL-folder
			// or region follow-up.
			setProjectOutOfDate(siteInfo);
			// A urlDirName change triggers a folder check for the site through SSUrlMap.
			if (property.equals("urlDirName"))
				SSUrlMap.checkSiteFolder(m_service, siteInfo.m_siteId);

			if (property.equals("primaryUrl") ||
				property.equals("secondaryUrl") ||
				property.equals("primaryPlaceholderDefinitionUrl") ||
				property.equals("secondaryPlaceholderDefinitionUrl") ||
				property.equals("primaryTemplateUrl") ||
				property.equals("secondaryTemplateUrl"))
			{
				// For URL-related properties, the region association entries cached for this
				// nodeId and property are cleared.
				siteInfo.m_regionAssociationInfo.clearEntries(nodeId, property);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, true);
		}

		// Runs after the site is released and only when the set above did not throw; properties
		// that affect the navigation script mark the site's JS out of date.
		if (SSCustomProperties.dirtiesNavJS(property))
			setJSOutOfDateFlag(siteId, true);
	}

	/**
	 *	Sets the indicated property; logic in this method assumes node has
	 *   already been locked, otherwise access control may not behave as intended.
	 *
	 * 	Input DataBinder parameters:
	 *   <br> nodeId: ID associated with node whose property should be set,
	 *   <br> property: name of property to set,
	 *   <br> value: value to be assigned to node's property.
	 */
	protected void setNodeProperty(SiteInfo siteInfo, Node targetNode, String property, String value) throws ServiceException
	{
		if (SystemUtils.m_verbose)
			SystemUtils.trace("jalvivex", "Setting node property: " + property);

		// The name must pass SSCommon's legality check before the node is touched.
		if (!(SSCommon.isLegalCustomPropertyName(property)))
		{
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSInvalidPropertyName", null, property);
			m_service.createServiceException(null, ssErrorMessage);
		}

		// Only Element nodes can carry attributes; for any other node the call does nothing.
		if (targetNode instanceof Element)
		{
			Element targetElement = (Element)targetNode;
			// A nonzero return from the pre-set filter cancels the change entirely: no attribute
			// edit, map refresh or notification.
			if (preSetNodeProperty(siteInfo, targetNode, property, value)!=0)
				return;

			//The pre-method above can rewrite the property change value so that
			//the element manipulation behaves in different ways.
			//If the value is null -- i.e., the absence of a value -- then we
			//remove the property.
			value = m_binder.getLocal("JalviVex_value");

			//Make sure the node property being set is legal!
			validateCustomNodePropertyValue(property, value);

			//Otherwise, simply set the property
			String oldValue = getNodePropertyAllowMissing(targetNode, property);
			// Old values are captured before the change so the id maps can be rekeyed and
			// notifications can report both values.
			String oldNodeId = getNodePropertyAllowMissing(targetElement, "nodeId");

			// preSetNodeProperty removed JalviVex_value when the incoming value was null, so a
			// null value removes the attribute unless a filter supplied one.
			if (value == null)
			{
				targetElement.removeAttribute(property);
			}
			else
			{
				//Ensure nodeId is unique
				if ((property.equals("nodeId")) && (!isNodeIdUnique(value)))
				{
					// Uniqueness is checked only when nodeId itself is being set.
					String msg = LocaleUtils.encodeMessage("csSSNodeIdIsNotUnique", null, value);
					throw new ServiceException(msg);
				}

				targetElement.setAttribute(property, value);
			}

			// Read after the change: renaming nodeId "a" to "b" gives oldNodeId "a" and newNodeId
			// "b".
			String newNodeId = getNodePropertyAllowMissing(targetNode, "nodeId");
			// With no siteInfo the attribute is still changed, but no maps are refreshed and no
			// notifications are sent.
			if (siteInfo != null)
			{
				//If one of the "Id" properties is being modified, we have to update
				//the node id maps.
				if ((property.equals("urlDirName")) || (property.equals("label")) ||
					 (property.equals("nodeId"))     || (property.equals( "siteId")	))
				{
					refreshNodeIdMaps(siteInfo, oldNodeId, newNodeId, targetElement);
				}

				// Notify of changes that affect the node's URL.
				if (property.equalsIgnoreCase("primaryUrl") || property.equalsIgnoreCase("secondaryUrl") ||
					property.equalsIgnoreCase("label") || property.equalsIgnoreCase("nodeId") ||
					property.equalsIgnoreCase("urlDirName") || property.equalsIgnoreCase("urlPageName"))
				{
					// The URL-property test is case-insensitive, whereas the map-refresh test
					// above uses exact matches.
					String relativeNodeId = getSiteRelativeUrl(siteInfo.m_siteId, targetNode);
					notifyUrlPropertyChange(siteInfo.m_siteId, newNodeId, property, value, oldValue, relativeNodeId);
				}

				// When the siteLabel is changed, we need to refresh the site menus
				if (property.equals("siteLabel"))
					SSCommon.refreshContentServerMenus(m_service);

				// The general notification fires for every applied change, after any URL-specific
				// one.
				notifyPropertyChange(siteInfo.m_siteId, newNodeId, property, value, oldValue);
			}
		}
	}

	/**
	 * Verification of node properties that are special. For example, UrlDirName, nodeId,
	 * String with no characters are not allowed
	 */
	void validateCustomNodePropertyValue(String property, String value) throws ServiceException
	{
		boolean isLegal = true;

		// A slash in urlDirName is accepted only when AllowFullUrlDirSpec is true; a null value
		// passes.
		if (property.equals("urlDirName"))
		{
			// If Full UrlDirName is not allowed, and a slash is being set as virtual directory name
			if ((value != null) && (value.indexOf('/') >= 0) &&
				(SharedObjects.getEnvValueAsBoolean("AllowFullUrlDirSpec", false) == false))
				isLegal = false;
		}
		//If setting dSecurityGroup, make sure group is accessible by the current user.
		else if (property.equals("dSecurityGroup"))
		{
			// When no user data is available the group value is accepted without checking.
			UserData userData = m_service.getUserData(); //Always get current user's data.

			//Accept the value if we couldn't get user data.
			if (userData != null)
			{
				Vector usersGroups = new Vector();
				Hashtable usersGroupPrivileges = new Hashtable();
				// Collects the groups the user holds at privilege level 2; the value must be a key
				// of that privilege map, while null passes.
				SecurityUtils.determineGroupsAccessible(userData, 2,
					usersGroups, usersGroupPrivileges);

				//the group must be among those accessible to the caller.
				if ((value != null) && (!usersGroupPrivileges.containsKey(value)))
					isLegal = false;
			}
		}
		else if (property.equals("siteId"))
		{
			// siteId must be non-empty, checkSiteIdChars must return a negative result, and the
			// length must not exceed SSMaxSiteIdLength, which defaults to 30.
			if ((value == null) || (value.length() == 0) ||
				(checkSiteIdChars(value) >= 0) ||
				(value.length() > SharedObjects.getEnvironmentInt("SSMaxSiteIdLength", 30)))
				isLegal = false;
		}
		else if (property.equals("nodeId"))
		{
			// nodeId follows the siteId rules, must also contain no space, and is limited by
			// SSMaxNodeIdLength, which defaults to 30.
			if ((value == null) || (value.length() == 0) || (checkSiteIdChars(value) >= 0) ||
				(value.indexOf(' ') >= 0) || (value.length() > SharedObjects.getEnvironmentInt("SSMaxNodeIdLength", 30)))
				isLegal = false;
		}
		else if (property.equals("errorNodeId"))
		{
			if (value != null)
			{
				// errorNodeId may be null, which clears it, but a non-null value follows the
				// nodeId rules.
				if ((value.length() == 0) || (checkSiteIdChars(value) >= 0) ||
				(value.indexOf(' ') >= 0) || (value.length() > SharedObjects.getEnvironmentInt("SSMaxNodeIdLength", 30)))
				isLegal = false;
			}
		}
		else if ((property.equals("label")) || (property.equals("siteLabel")))
		{
			// Labels cannot be removed: a null value is illegal.
			if (value == null)
				isLegal = false;
		}
		else if (property.equals("maxAge"))
		{
			// Besides "0", only a positive integer without a leading zero passes. At i = 0 the
			// digit must be 1 to 9, and later characters must be digits. So "120" passes, while
			// "012" and "1a" fail.
			if ((value != null) && (!value.equals("0")))
			{
				for (int i = 0; isLegal && (i < value.length()); ++i)
				{
					int strIndex = "0123456789".indexOf(value.charAt(i));
					if (((strIndex < 0) || (i <= 0)) && ((strIndex <= 0) || (i != 0)))
						isLegal = false;
				}
 			}
		}
		else if (property.equals("external"))
		{
			if (value != null)
			{
				// Non-null values must be one of the boolean spellings accepted by
				// isBooleanString.
				isLegal = isBooleanString(value);
			}
		}
		else if (property.equals("readyToReplicate"))
		{
			if (value != null)
			{
				// Same rule as for external.
				isLegal = isBooleanString(value);
			}
		}


		//Don't bother checking for null value because not all
		//custom properties require a value.

		if (!isLegal)
		{
			// The error message carries both the rejected value and the property name.
			String ssErrorMessage = LocaleUtils.encodeMessage("csSSIllegalNodePropertyValue", null, value, property);
			m_service.createServiceException(null, ssErrorMessage);
		}
	}

	/**
	 * Test that a string represents a boolean.
	 */
	static public boolean isBooleanString(String value)
	{
		boolean retVal = false;
		// Accepts "0" and "1" exactly, and T, F, True and False in any case; so "TRUE" passes
		// while "yes" and null fail.
		if ((value != null) && (value.equals("0") || value.equals("1") ||
			value.equalsIgnoreCase("T") ||
			value.equalsIgnoreCase("F") ||
			value.equalsIgnoreCase("True") ||
			value.equalsIgnoreCase("False")))
		{
			retVal = true;
		}
		return retVal;
	}

	/**
	 *	Notify that one of the Url characteristics has changed. They are:
	 *	1) primaryUrl
	 * 	2) secondaryUrl
	 *	3) urlDirName
	 *	4) urlPageName
	 *	5) label
	 *	6) nodeId
	 *  The following are set in the service databinder for the plugin filter:
	 *	a) siteId
	 *  b) nodeId
	 *  c) property
	 *  d) value
	 *  e) oldValue
	 *  f) siteRelativeUrl
	 */
	protected void notifyUrlPropertyChange(String siteId, String nodeId, String property, String value, String oldValue, String siteRelativeUrl)
	{
		// Local data is cloned and then restored in finally, so the keys set here and anything the
		// filter writes do not leak into the caller's binder.
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		try
		{
			m_binder.putLocal("siteId", siteId);
			if (nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			m_binder.putLocal("property", property);
			if (value != null)
				m_binder.putLocal("value", value);
			if (oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			if (siteRelativeUrl != null)
				m_binder.putLocal("siteRelativeUrl", siteRelativeUrl);
			// Filter failures are only printed; the property change has already been applied and
			// is not undone.
			PluginFilters.filter("JalviVexPropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch (ServiceException se)
		{
			se.printStackTrace();
		}
		catch (DataException e)
		{
			e.printStackTrace();
		}
		finally
		{
			//Restore service's original databinder.
			m_binder.setLocalData(originalProperties);
		}
	}

	protected int preSetNodeProperty(SiteInfo siteInfo, Node targetNode, String property, String value)
	{
		int rc = 0;
		try
		{
			// Each key is removed before it is set, so a null input leaves the key absent instead
			// of holding a stale value. Unlike the notify methods, these keys are not restored
			// afterwards; setNodeProperty reads JalviVex_value back from m_binder.
			m_binder.removeLocal("JalviVex_siteId");
			if ((siteInfo != null) && (siteInfo.m_siteId != null))
				m_binder.putLocal("JalviVex_siteId", siteInfo.m_siteId);

			String nodeId = getNodePropertyAllowMissing(targetNode, "nodeId");
			m_binder.removeLocal("JalviVex_nodeId");
			if (nodeId != null)
				m_binder.putLocal("JalviVex_nodeId", nodeId);

			m_binder.removeLocal("JalviVex_property");
			if (property != null)
				m_binder.putLocal("JalviVex_property", property);

			m_binder.removeLocal("JalviVex_value");
			if (value != null)
				m_binder.putLocal("JalviVex_value", value);

			// Any exception is logged and 0 is returned, which lets setNodeProperty proceed with
			// the change.
			rc = PluginFilters.filter("JalviVexPreSetNodeProperty", m_workspace, m_binder, m_service);
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
		return rc;
	}

	/**
	 * This method calls the plugin filter "JalviVexNodePropertyChange".
	 * The following parameters are set in the service databinder so that a plugin filter can access them
	 *  a)siteId
	 *  b)nodeId
	 *  c)property
	 *  d)value
	 *  e)oldValue
	 */
	protected void notifyPropertyChange(String siteId, String nodeId, String property, String value, String oldValue)
	{
		// Same save-and-restore of local data as in notifyUrlPropertyChange; here failures are
		// dumped to the log rather than printed.
		Properties originalProperties = (Properties)m_binder.getLocalData().clone();
		try
		{
			if (siteId != null)
				m_binder.putLocal("siteId", siteId);
			if (nodeId != null)
				m_binder.putLocal("nodeId", nodeId);
			if (property != null)
				m_binder.putLocal("property", property);
			if (value != null)
				m_binder.putLocal("value", value);
			if (oldValue != null)
				m_binder.putLocal("oldValue", oldValue);
			PluginFilters.filter("JalviVexNodePropertyChange", m_service.getWorkspace(), m_binder, m_service);
		}
		catch (ServiceException se)
		{
			SystemUtils.dumpException(null, se);
		}
		catch (DataException e)
		{
			SystemUtils.dumpException(null, e);
		}
		finally
		{
			//Restore service's original databinder.
			m_binder.setLocalData(originalProperties);
		}
	}

	/**
	 *   Sets a large number of properties in different nodes in the
	 *   same site.
	 *
	 * 	Input DataBinder parameters:
	 * 	<br> siteId: ID associated with site on which all properties
	 *            are acting.
	 *   <br> nodeIdn: if this parameter is present,
	 * 	          then 'propertyn' and optionally 'valuen' must
	 *            be present.
	 * 	<br> propertyn: if nodeIdn is present, then this property must
	 *            be present; propertyn indicates the property's name.
	 * 	<br> valuen: if nodeIdn is present and this parameter
	 * 	          is present, this property's value is retrieved
	 *            from 'valuen'.  If this parameter is not present,
	 *            then the value is assumed to be empty.
	 *
	 *   <br> <b>Note:</b> Parameters with embedded n's must start with
	 *             0 and be numbered consecutively.  Thus:
	 *             nodeId0, property2, nodeId3....
	 *             are all illegal!
	 */
	public void setNodesProperties() throws ServiceException
	{
		// Iterative mode is the default; atomic mode is used only when SSUseMultiPropertyWrites is
		// true.
		if (!SharedObjects.getEnvValueAsBoolean("SSUseMultiPropertyWrites", false))
			setNodesPropertiesIteratively();
		else
			setNodesPropertiesAtomic();
	}

	/**
	 * Changes a set of properties on a set of nodes in a site.  All operations
	 * are done iteratively so that the process stops with an error at the first failure.
	 */
	public void setNodesPropertiesIteratively() throws ServiceException
	{
		// Declared outside try so the finally block can report how many items completed.
		int i = 0;
		try
		{
			String nodeId = null, property = null, value = null;

			String siteId = m_binder.getLocal("siteId");

			//The loop below relies on counters to determine if there are more
			//properties to process in the batch.
			while ((siteId != null) &&
				   ((nodeId = m_binder.getLocal("nodeId" + i)) != null) &&
				   ((property = m_binder.getLocal("property" + i)) != null))
			{
				// A missing valueN becomes a null value, which setNodeProperty treats as removing
				// the attribute, or as an error for labels.
				value = m_binder.getLocal("value" + i);
				// A fresh binder per item means setNodePropertyEx sees only this item's siteId,
				// nodeId, property and value.
				DataBinder binder = new DataBinder();
				binder.putLocal("siteId", siteId);
				binder.putLocal("nodeId", nodeId);
				binder.putLocal("property", property);
				if (value != null)
					binder.putLocal("value", value);

				// Set again on every item from SSAllowDelayedProjectWrites, which defaults to
				// false.
				m_service.setConditionVar("JalviVexDelayProjectWrite",
					SharedObjects.getEnvValueAsBoolean("SSAllowDelayedProjectWrites", false));

				setNodePropertyEx(binder);
				// Incremented only after a successful set; if item 2 fails, rowsProcessed becomes
				// "2". Because items are read by consecutive index, a gap such as a missing
				// nodeId1 ends the batch.
				++i;
			}
		}
		finally
		{
			// Runs even when an item throws, so the count and the delayed write are handled on
			// both success and failure.
			m_binder.putLocal("rowsProcessed", "" + i);
			finishDelayedWrite();
		}
	}

}
