/*
 * Serves site-hierarchy requests by reading and writing attributes on nodes of a site's hierarchy
 * DOM, which is held in a SiteInfo. Each entry point follows the same shape: take the site id from
 * the binder, reserve the SiteInfo, look up the node, verify node security, read or write
 * attributes, then release the reservation in a finally block with the same flag it was reserved
 * with. Writers mark the project out of date and, when a property affects navigation, set the JS
 * out-of-date flag after the release. Results go back as m_binder locals or as result sets such as
 * JalviVexNavNodes, whose parsed form is cached on the SiteInfo separately for contributor and
 * normal mode.
 */
package jalvivex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.w3c.dom.Node;

/**
 * JalviVex hierarchy service handler class
 */
public class SSHierarchyServiceHandler extends ServiceHandler
{
	/** Names of the node properties reported as security values. */
	protected static final String[] securityResultSetFields;

	/**
	 * Used to set properties on the nodes of the site hierarchy XML. Allows a number of
	 * properties to be "atomically" set.
	 * <code>nodeId</code>n - specifies the node on which to set the property.
	 * <code>property</code>n - name of the property (for n from 0 to the max number of
	 * properties) <code>value</code>n - value of the property (for n from 0 to the max number of
	 * properties) <code>rowsProcessed</code> - (OUT var) number of properties set
	 * 
	 */
	public void setNodesPropertiesAtomic() throws ServiceException
	{
		// Counts the rows applied. It is visible in both finally blocks, so rowsProcessed and the
		// follow-up checks see how far the loop got even when a later row fails.
		int iRow = 0;
		// Set inside the reservation but acted on only after releaseSiteInfo, so the JS flag is
		// never raised while the site is held.
		boolean isOutOfDateDirty = false;

		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
		// Reserved with true and released with true in the outer finally; every row in the batch
		// is applied under this single reservation.
		SiteInfo siteInfo = reserveSiteInfo( siteId, true);
		try
		{
			String nodeId;
			String property;

			String value;
			Node node;
			// Records node ids already security-checked, so a node named by several rows is
			// verified only once; the stored value is only a marker.
			Map<String, Object> nodesChecked = new HashMap<String, Object>();

			try
			{
				// Rows are read as nodeId0/property0/value0, nodeId1/..., and the loop stops at
				// the first index missing either nodeId or property, so a gap ends the batch. For
				// example, with rows 0 and 1 present and row 2 missing its nodeId, the loop stops
				// with iRow = 2 even if row 3 exists.
				while( ( nodeId = m_binder.getLocal( "nodeId" + iRow ) ) != null
						&& ( property = m_binder.getLocal( "property" + iRow ) ) != null)
				{
					// value is null when valueN is absent, and it is passed to setNodeProperty as
					// is.
					value = m_binder.getLocal( "value" + iRow );
					node = getNode( siteInfo, nodeId );

					// Ensure that we don't set any property named "id" or with an illegal name
					if( property == null || property.equals( "" ) || property.equals( "id" )
							|| !SSCommon.isLegalCustomPropertyName( property ) )
					{
						String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null,
								property );
						m_service.createServiceException( null, action );
					}

					// verify security on the node if that hasn't been done yet
					if( !nodesChecked.containsKey( nodeId ) )
					{
						// Checked before the first write to this node. A failure here leaves
						// earlier rows already applied, and the finally still processes those iRow
						// rows.
						verifyNodeSecurity( node, 2 );
						nodesChecked.put( nodeId, Boolean.TRUE );
					}

					setNodeProperty( siteInfo, node, property, value );
					// Incremented only after setNodeProperty returns, so iRow counts the rows
					// actually applied.
					iRow++;
				}
			}
			finally
			{
				// This (success or error case) may have changed the hierarchy.
				if( iRow > 0 )
				{
					// Runs only when at least one row was applied, so a batch that fails on its
					// first row leaves the project state untouched.
					setProjectOutOfDate( siteInfo );

					// check for key entries which could change address mapping
					for( int i = 0; i < iRow; i++ )
					{
						// Re-reads the same binder keys as the main loop; these null checks mirror
						// its stop condition.
						nodeId = m_binder.getLocal( "nodeId" + i );
						if( nodeId == null )
						{
							break;
						}
						property = m_binder.getLocal( "property" + i );
						if( property == null )
						{
							break;
						}

						// determine if site folder name changed
						if( property.equals( "urlDirName" ) )
						{
							// Called once per urlDirName row, so two such rows in one batch check
							// the folder twice.
							SSUrlMap.checkSiteFolder( m_service, siteInfo.m_siteId );
						}

						if( property.equals( "primaryUrl" ) || property.equals( "secondaryUrl" )
								|| property.equals( "primaryPlaceholderDefinitionUrl" )
								|| property.equals( "secondaryPlaceholderDefinitionUrl" )
								|| property.equals( "primaryTemplateUrl" )
								|| property.equals( "secondaryTemplateUrl" ) )
						{
							// A change to any URL-type property clears the region association
							// entries kept for that node and property.
							siteInfo.m_regionAssociationInfo.clearEntries( nodeId, property );
						}

						if( SSCustomProperties.dirtiesNavJS( property ) )
						{
							// Only records the need here; the flag itself is set after the
							// reservation is released.
							isOutOfDateDirty = true;
						}
					}
				}
			}
		}
		finally
		{
			// Written on every outcome, so when an exception escapes a caller can still see how
			// many leading rows took effect.
			m_binder.putLocal( "rowsProcessed", iRow + "" );

			// Clean-up.
			releaseSiteInfo( siteInfo, true);

			// Done outside of the SiteInfo reservation.
			if( isOutOfDateDirty )
			{
				// Uses the plain siteId because the SiteInfo has already been released at this
				// point.
				setJSOutOfDateFlag( siteId, true );
			}
		}
	}

	/**
	 * Returns one row per node, from nodeId up to the top of the hierarchy, each row holding the
	 * requested properties in the order of the properties array; the site is reserved with false.
	 */
	public String[][] getNodeHierarchyProperties( String siteId, String nodeId, String[] properties)
			throws ServiceException
	{
		String[][] retVal = null;

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			Node node = getNode( siteInfo, nodeId );
			// Starts the recursion at depth 0, so the requested node lands in row 0.
			retVal = getNodeHierarchyProperties(node, properties, 0);
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}

		return retVal;
	}

	/*
	 * Obtains a String matrix holding the requested properties of the given node and each of its
	 * ancestors, in the order "node, parent, parent of parent...". The length of the first
	 * dimension equals the number of nodes walked.
	 */
	protected String[][] getNodeHierarchyProperties(Node node, String[] properties,
			int nodeHierarchyDepth) throws ServiceException
	{
		String[][] nodeHierarchyArr = null;

		if( node != null )
		{
			// get the parent's chain first, then fill in this node's properties
			Node parentNode = getRelativeNode( node, "parent", false, false );
			// The recursion climbs first, and the array is allocated only when getRelativeNode
			// yields a null parent, with length equal to the depth reached, which is the number of
			// nodes walked. For example, node C under B under A (A with no parent): depths 0, 1
			// and 2 recurse, allocation happens at depth 3 giving length 3, and C is stored at
			// index 0 while A is stored at index 2.
			nodeHierarchyArr = getNodeHierarchyProperties( parentNode, properties, ( nodeHierarchyDepth + 1) );
			// Filled on the way back down, once the array exists.
			nodeHierarchyArr[nodeHierarchyDepth] = getNodeProperties( node, properties );
		}
		else
		{
			// end of recursion: allocate one slot per node walked
			nodeHierarchyArr = new String[nodeHierarchyDepth][];
		}

		// A null starting node yields an empty array of length 0.
		return nodeHierarchyArr;
	}

	/*
	 * Returns an array of the string property values of the indicated properties from the given
	 * node (assumed to be non null)
	 */
	public String[] getNodeProperties(Node node, String[] properties)
	{
		// The result is parallel to properties: index i holds the value for properties[i], or
		// whatever getNodePropertyAllowMissing returns when that property is absent.
		int propertiesLength = properties.length;
		String[] propertiesArr = new String[propertiesLength];
		for( int i = 0; i < propertiesLength; i++ )
		{
			propertiesArr[i] = getNodePropertyAllowMissing( node, properties[i] );
		}

		return propertiesArr;
	}

	/*
	 * This action is used to lookup the current security values for the site.
	 * <code>siteId</code> - id of the site
	 */
	public void getSiteSecurityValues() throws ServiceException
	{
		// Security values for the site are read from the project root node rather than from a
		// hierarchy node.
		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			getSecurityValues( projNode, m_binder );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}
	}

	/*
	 * This action is used to lookup the current security values for a node
	 */
	public void getNodeSecurityValues() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );
		String nodeId = SSCommon.getRequiredLocal( m_binder, "nodeId" );

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			Node node = getNode( siteInfo, nodeId );
			// Writes the same output keys as getSiteSecurityValues, so a client can read either
			// response the same way.
			getSecurityValues( node, m_binder );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}
	}

	/*
	 * This action helper function fetches security values off a specified XML node and stores
	 * them into the specified DataBinder
	 */
	protected void getSecurityValues(Node node, DataBinder binder) throws ServiceException
	{
		// verify node security
		verifyNodeSecurity( node, 1 );

		// Only the names in securityResultSetFields are copied; other attributes on the node are
		// not exposed by this call.
		for( int i = 0; i < securityResultSetFields.length; i++ )
		{
			String attr = securityResultSetFields[i];

			// get the property value but allow missing values
			String value = getNodePropertyAllowMissing( node, attr );
			// Absent properties are skipped rather than written as empty, so any request local
			// with the same name is left in the binder unchanged.
			if( value != null )
			{
				binder.putLocal( attr, value );
			}
		}
	}

	/*
	 * This method is used to modify/edit properties at the project root of a site hierarchy.
	 * <code>siteId</code> - id of the site
	 * <code>property</code>n - name of the property to set
	 * <code>value</code>n - value to set on the property
	 * <code>rowsProcessed</code> - (OUT var) number of properties set
	 * 
	 */
	public void setSiteProperties() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal( m_binder, "siteId" );

		// Declared outside the try so the finally can report how many rows finished even if one
		// row throws.
		int iRow = 0;
		try
		{
			String property;
			String value;

			// Rows are read as property0/value0, property1/..., and the loop ends at the first
			// missing propertyN. Unlike setNodesPropertiesAtomic, each row reserves and releases
			// the site on its own, so rows before a failing row stay applied.
			while( ( property = m_binder.getLocal( "property" + iRow ) ) != null)
			{
				value = m_binder.getLocal( "value" + iRow );
				// We are layering on top of setSiteProperty(), so construct
				// separate DataBinder.
				DataBinder propertyBinder = new DataBinder();
				propertyBinder.putLocal( "siteId", siteId );
				propertyBinder.putLocal( "property", property );
				// Leaving value unset lets setSitePropertyEx read null for it.
				if( value != null ) // don't set missing values
					propertyBinder.putLocal( "value", value );

				// Use Layered Setter.
				setSitePropertyEx( propertyBinder );

				iRow++;
			}
		}
		finally
		{
			// Clean-up.
			m_binder.putLocal( "rowsProcessed", iRow + "" );
		}
	}

	/*
	 * This method is used to modify/edit properties at the project root of a site hierarchy.
	 * Simplified version of setSiteProperties(): one property per request.
	 * <code>siteId</code> - id of the site
	 * <code>property</code> - name of the property to set
	 * <code>value</code> - value to set on the property
	 * 
	 */
	public void setSiteProperty() throws ServiceException
	{
		// Works directly on m_binder, so siteId, property and value come from the request locals.
		setSitePropertyEx( m_binder );
	}

	/** Layered site property setter. */
	protected void setSitePropertyEx(DataBinder propertyBinder) throws ServiceException
	{
		// siteId is not validated here; it is passed to reserveSiteInfo as read.
		String siteId = propertyBinder.getLocal( "siteId" );

		String property = propertyBinder.getLocal( "property" );
		String value = propertyBinder.getLocal( "value" );

		// Ensure that we don't set any property named "siteId"
		if( property == null || property.equals( "" ) || property.equals( "siteId" ) )
		{
			String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null, property );
			m_service.createServiceException( null, action );
		}

		// Reserved with true, matched by releaseSiteInfo(siteInfo, true) in the finally.
		SiteInfo siteInfo = reserveSiteInfo( siteId, true);
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			// Site properties live on the project root node, so the permission check is made
			// there.
			verifyNodeSecurity( projNode, 2 );
			setNodeProperty( siteInfo, projNode, property, value );

			// The site is considered dirty after a site level property change.
			setProjectOutOfDate( siteInfo );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, true );
		}

		// Dirty the .js?
		if( SSCustomProperties.dirtiesNavJS( property ) )
		{
			// Done after the release, as in setNodesPropertiesAtomic, and only for properties that
			// SSCustomProperties reports as affecting the navigation JS.
			setJSOutOfDateFlag( siteId, true );
		}

		// Since the "external" site property also affects various
		// url->filename mappings, we need to check the site folder
		if( property.equals( "external" ) )
		{
			SSUrlMap.checkSiteFolder( m_service, siteId );
		}
	}

	/**
	 * Used to report the site property value at a site level. <code>siteId</code> - id of the site
	 * <code>property</code> - name of the property to get <code>value</code> - (OUT var) value of
	 * <code>property</code> for the site or removed if property not set
	 */
	public void getSiteProperty() throws ServiceException
	{
		// Both values are read without a required check; a null or empty property is rejected by
		// the four-argument getSiteProperty.
		String property = m_binder.getLocal( "property" );
		String siteId = m_binder.getLocal( "siteId" );
		String result = getSiteProperty( siteId, property );
		if( result != null )
		{
			m_binder.putLocal( "value", result );
		}
		else
		{
			// Removing the local, rather than leaving what the request sent, lets a caller tell
			// that the property is unset.
			m_binder.removeLocal( "value" );
		}
	}

	/** Simpler API. */
	public String getSiteProperty(String siteId, String property) throws ServiceException
	{
		// Defaults to checking permission on the project root.
		return getSiteProperty( siteId, property, true );
	}

	/**
	 * Simpler API.
	 * 
	 * @param assertSharePermission whether to verify security on the site's project root node
	 */
	public String getSiteProperty(String siteId, String property, boolean assertSharePermission)
			throws ServiceException
	{
		// Passes true as convertToBool's default for the evaluateProperties local.
		return getSiteProperty( siteId, property, assertSharePermission, StringUtils.convertToBool( m_binder.getLocal( "evaluateProperties" ), true) );
	}

	public String getSiteProperty(String siteId, String property, boolean assertSharePermission, boolean evalProperties) throws ServiceException
	{
		// Check that property isn't null or empty.
		if( property == null || property.equals( "" ) )
		{
			String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null, property );
			m_service.createServiceException( null, action );
		}

		String result = null;

		// Determine whether the Workspace will be needed for lazy eval of "onDemand" props.
		boolean needsWorkspace = isOnDemandSiteProperty( property );
		// This reserve overload also receives m_workspace and whether the property is an on-demand
		// one.
		SiteInfo siteInfo = reserveSiteInfo( siteId, false, m_workspace, needsWorkspace );
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			if( assertSharePermission )
			{
				// With assertSharePermission false, no node check is made at all.
				verifyNodeSecurity( projNode, 1 );
			}
			result = getNodePropertyAllowMissing( projNode, property );
			if( evalProperties )
			{
				// Evaluation only rewrites managed URLs; other values pass through unchanged.
				result = evaluateCustomPropertyValue( siteInfo, property, result );
			}
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false );
		}
		return result;
	}

	/**
	 * Simple helper (typically for logging) to obtain the simple site label of the indicated site.
	 * <code>siteId</code> - id of the site
	 */
	public String getSiteLabel(String siteId) throws ServiceException
	{
		String siteLabel = null;

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			// Failures while reading the label become null inside getSiteLabelAllowMissing, but
			// failures from reserveSiteInfo still propagate.
			siteLabel = getSiteLabelAllowMissing( siteInfo );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}

		return siteLabel;
	}

	/** Returns the site label, or null if it cannot be obtained. */
	public String getSiteLabelAllowMissing(SiteInfo siteInfo) throws ServiceException
	{
		String result = null;
		// A null siteInfo yields null.
		if( siteInfo != null )
		{
			try
			{
				// requirement is that at least the site node exists.
				Node projNode = getProjectRootNode( siteInfo );
				if( projNode != null )
				{
					result = getNodePropertyMustExist( projNode, "siteLabel" );
				}
			}
			catch( ServiceException e )
			{
				// Only a ServiceException is caught here; it is logged as a warning and the method
				// returns null.
				SystemUtils.warning( e, "!csSSFailedToObtainSiteLabel" );
			}
		}
		return result;
	}

	/**
	 * Simple helper to fetch all properties for the site. <code>siteId</code> - id of the site
	 */
	public void getAllSiteProperties() throws ServiceException
	{
		// siteId is taken as is, without a required check.
		String siteId = m_binder.getLocal( "siteId" );
		SiteInfo siteInfo = reserveSiteInfo( siteId, false );
		try
		{
			Node projNode = getProjectRootNode( siteInfo );
			verifyNodeSecurity( projNode, 1 );
			// Every attribute of the project root is copied into Properties, which are then
			// optionally evaluated and added to the binder.
			Properties props = getNodeAttributesAsProperties( projNode );
			boolean evalProperties = StringUtils.convertToBool( m_binder.getLocal( "evaluateProperties" ), true );
			if( evalProperties )
			{
				evaluateCustomPropertyValues( siteInfo, props );
			}
			addAllPropertiesToBinder( null, props, m_binder );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false );
		}
	}

	/**
	 * Simple helper to read the change monitor token for the site. <code>siteId</code> - id of the
	 * site
	 */
	public void getSiteChangeMonitorToken() throws ServiceException
	{
		String siteId = m_binder.getLocal( "siteId" );

		SiteInfo siteInfo = reserveSiteInfo( siteId, false );
		try
		{
			// Validate access.
			Node projNode = getProjectRootNode( siteInfo );
			// The token is returned only to callers that pass the read check on the project root.
			verifyNodeSecurity( projNode, 1 );

			addSiteChangeTokenToBinder( siteInfo );
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false );
		}

	}

	/**
	 * Simple helper to add marker for Site Change Monitor to binder, if available.
	 */
	protected void addSiteChangeTokenToBinder(SiteInfo siteInfo)
	{
		// Nothing is written when no token is held, so ssChangeMonitorToken is absent rather than
		// empty.
		if( siteInfo != null && siteInfo.m_changeMonitorToken != null )
		{
			m_binder.putLocal( "ssChangeMonitorToken", siteInfo.m_changeMonitorToken );
		}
	}

	/** Translates custom property values, like managed URLs. */
	protected String evaluateCustomPropertyValue(SiteInfo siteInfo, String property, String value)
	{
		// The input is returned unchanged unless every condition below holds.
		String newValue = value;

		// Map Managed URLs that begin with "groups/" onto the relative web root.
		if( siteInfo != null && property != null &&
				value != null && value.length() > 0 )
		{
			// The type comes from m_customPropertiesTypeMap, which setCustomNodePropertyDefs
			// rebuilds through populateCustomPropertyTypeMap.
			String propertyType = ( siteInfo.m_customPropertiesTypeMap.getProperty( property ));
			if( ( propertyType != null ) && ( propertyType.equals( "managedurl" )) && // managed URL?
					value.startsWith( "groups/" ) )
			{
				String relativeWebRoot = FileUtils.directorySlashes( DocumentPathBuilder.getRelativeWebRoot() );
				// Example: the value groups/public/x.gif with a relative web root of /web/ becomes
				// /web/groups/public/x.gif.
				newValue = relativeWebRoot + value;
			}
		}

		return newValue;
	}

	/** Translates all custom property values, like managed URLs. */
	protected void evaluateCustomPropertyValues(SiteInfo siteInfo, Properties props)
	{
		// Only values are replaced; the set of keys stays the same.
		for( Enumeration keys = props.keys(); keys.hasMoreElements(); )
		{
			// The cast assumes every key is a String.
			String key = (String)keys.nextElement();
			String value = props.getProperty( key );
			String newValue = evaluateCustomPropertyValue( siteInfo, key, value );
			props.setProperty( key, newValue );
		}
	}

	/**
	 * Determine whether in contributor mode, from the request parameter or, failing that, from a
	 * cookie.
	 */
	protected boolean isContributorMode()
	{
		// Defaults to false when neither the request local nor the cookie supplies a value.
		boolean result = false;
		String isContribOnly = m_binder.getLocal( "SSContributor" );

		// Fall back to the cookie unless session info is carried in the URL.
		if( (isContribOnly == null || isContribOnly.length() == 0) && !SSCommon.USE_URL_SEGMENT_SESSION_INFO)
		{
			// The raw Cookie header is searched for an SSContributor entry.
			String cookie = m_binder.getEnvironmentValue( "HTTP_COOKIE" );
			if( cookie != null )
			{
				isContribOnly = DataSerializeUtils.parseCookie( cookie, "SSContributor" );
			}
		}

		if( isContribOnly != null && isContribOnly.length() > 0 )
		{
			// Text that is not a boolean falls back to false, the default passed to convertToBool.
			result = StringUtils.convertToBool( isContribOnly, false);
		}
		return result;
	}

	/**
	 * Obtains the nav information in a ResultSet. Rewrites URLs to include ssUrlPrefix.
	 */
	public void loadSiteNavResultSet() throws ServiceException
	{
		String siteId = m_binder.getLocal( "siteId" );
		// The mode selects which cached set and which HDA file are used: sitenavigation_co.hda in
		// contributor mode, sitenavigation.hda otherwise.
		boolean isContribOnly = isContributorMode();

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			String ssUrlPrefix = m_binder.getLocal( "ssUrlPrefix" );
			DataResultSet drset = null;
			// siteFileTimestamp receives the time the file was last checked, and
			// siteFileNewTimestamp receives the file's modification time when it was loaded.
			long siteFileTimestamp = 0;
			long siteFileNewTimestamp = -2;
			String cachedSiteFileUrlPrefix = null;

			// Pick up the cached values for the current mode.
			if( isContribOnly )
			{
				drset = siteInfo.m_drsetSiteNavContribOnly;
				cachedSiteFileUrlPrefix = siteInfo.m_cachedSiteNavContribOnlyUrlPrefix;
				siteFileTimestamp = siteInfo.m_siteNavContribOnlyTimestampCheckTime;
				siteFileNewTimestamp = siteInfo.m_siteNavContribOnlyFileTimestamp;
			}
			else
			{
				drset = siteInfo.m_drsetSiteNav;
				cachedSiteFileUrlPrefix = siteInfo.m_cachedSiteNavUrlPrefix;
				siteFileTimestamp = siteInfo.m_siteNavTimestampCheckTime;
				siteFileNewTimestamp = siteInfo.m_siteNavFileTimestamp;
			}

			// The cache is dropped when no prefix was cached or none was requested, or when the
			// requested prefix differs ignoring case, because the cached hrefs already contain the
			// prefix added by fixupLinkPaths.
			if( cachedSiteFileUrlPrefix == null || ssUrlPrefix == null
					|| ( drset != null && !cachedSiteFileUrlPrefix.equalsIgnoreCase( ssUrlPrefix ) ) )
			{
				drset = null;
			}

			// Check if the timestamp needs to be updated.
			if( drset != null )
			{
				long curTime = System.currentTimeMillis();
				// The file is checked at most once every 5000 ms per mode, and within that window
				// the cached set is used. For example, with the last check at t=10000, a request
				// at t=14000 skips the check, while one at t=16000 compares lastModified.
				if( curTime - siteFileTimestamp > 5000 )
				{
					// Check if the file has changed.
					String dirName = SSCommon.getSiteWeblayoutDir( siteInfo.m_siteId );
					String hdaName = isContribOnly ? "sitenavigation_co.hda" : "sitenavigation.hda";
					File file = new File( dirName + hdaName );
					// Any difference, newer or older, forces a reload.
					if( file.lastModified() != siteFileNewTimestamp )
					{
						drset = null;
					}

					// Set the update time.
					if( isContribOnly )
					{
						// The check time advances whether or not the file changed.
						siteInfo.m_siteNavContribOnlyTimestampCheckTime = curTime;
					}
					else
					{
						siteInfo.m_siteNavTimestampCheckTime = curTime;
					}
				}
			}

			// Load the Site Nav resultset
			if( drset == null )
			{
				DataBinder localBinder = new DataBinder();
				String dirName = SSCommon.getSiteWeblayoutDir( siteInfo.m_siteId );
				String hdaName = isContribOnly ? "sitenavigation_co.hda" : "sitenavigation.hda";
				File file = new File( dirName + hdaName );
				// The timestamp is taken before the read, so a write during the read leaves an
				// older stamp and the next check reloads.
				long timestamp = file.lastModified();
				// If the file cannot be read or has no JalviVexNavNodes set, the cache fields
				// are not updated.
				if( ResourceUtils.serializeDataBinder( dirName, hdaName, localBinder, false, false ) )
				{
					ResultSet rset = localBinder.getResultSet( "JalviVexNavNodes" );
					if( rset != null )
					{
						drset = new DataResultSet();
						// Copied into a new DataResultSet so that prefixing the hrefs changes the
						// cached copy, not localBinder's set.
						drset.copy( rset );
						if( ssUrlPrefix != null && ssUrlPrefix.length() > 0 )
						{
							fixupLinkPaths( drset, ssUrlPrefix );
						}

						// Assign the site nav result set to the current cached info object.
						if( isContribOnly )
						{
							siteInfo.m_drsetSiteNavContribOnly = drset;
							siteInfo.m_cachedSiteNavContribOnlyUrlPrefix = ssUrlPrefix;
							siteInfo.m_siteNavContribOnlyFileTimestamp = timestamp;
						}
						else
						{
							siteInfo.m_drsetSiteNav = drset;
							siteInfo.m_cachedSiteNavUrlPrefix = ssUrlPrefix;
							siteInfo.m_siteNavFileTimestamp = timestamp;
						}
					}
				}
			}

			// Check the Site Nav resultset
			if( isContribOnly )
			{
				// Reads back from siteInfo rather than using the local drset, so the set cached
				// for this mode is what gets returned.
				drset = siteInfo.m_drsetSiteNavContribOnly;
			}
			else
			{
				drset = siteInfo.m_drsetSiteNav;
			}
			if( drset != null )
			{
				// Add the resultset to the outgoing binder. The cached set is shared, so
				// shallow-clone before output.
				DataResultSet outDrset = drset.shallowClone();
				m_binder.addResultSet( "JalviVexNavNodes", outDrset );
			}
		}
		finally
		{
			releaseSiteInfo( siteInfo, false );
		}
	}

	/**
	 * Prefixes the "href" value of every row with the given URL prefix.
	 */
	protected void fixupLinkPaths(DataResultSet drset, String ssUrlPrefix)
	{
		if( drset == null )
		{
			return;
		}

		FieldInfo finfo = new FieldInfo();
		// Looks up the href column index once and uses it for every row.
		drset.getFieldInfo( "href", finfo );
		drset.first();
		while( drset.isRowPresent() )
		{
			String href = drset.getStringValue( finfo.m_index );
			// Plain concatenation: the prefix /site/ and the href page.htm give /site/page.htm,
			// with no slash added or removed.
			String newHref = ssUrlPrefix + href;
			try
			{
				drset.setCurrentValue( finfo.m_index, newHref );
			}
			catch( DataException e )
			{
				e.printStackTrace();
			}
			drset.next();
		}
	}

	/** Returns the site's custom node properties definitions. */
	public void getCustomNodePropertyDefs() throws ServiceException
	{
		String siteId = m_binder.getLocal( "siteId" );

		// Goes through the overload that runs with safeMode true, so the configurable permission
		// check applies.
		ResultSet propDefs = getCustomNodePropertyDefs( siteId );
		if( propDefs != null )
		{
			m_binder.addResultSet( "CustomNodePropDefs", propDefs );
		}
	}

	/** Fetches custom property definitions, verifying security on the hierarchy root. */
	public ResultSet getCustomNodePropertyDefs(String siteId) throws ServiceException
	{
		ResultSet nodePropDefs = null; // result

		SiteInfo siteInfo = reserveSiteInfo( siteId, false);
		try
		{
			// Passing true turns on the security check in the overload below.
			nodePropDefs = getCustomNodePropertyDefs( siteInfo, true);
		}
		finally
		{
			// Clean-up.
			releaseSiteInfo( siteInfo, false);
		}
		return nodePropDefs;
	}

	/** Defines the properties list data structure. */
	static final String[] CUSTOM_PROPS_DEFN_FIELD_NAMES = new String[] { "name", "type", "description" };

	// Utility method to abstract data transfer from DOM => ResultSet.
	/** Fetches custom property definitions. */
	protected ResultSet getCustomNodePropertyDefs(SiteInfo siteInfo, boolean safeMode)
			throws ServiceException
	{
		ResultSet propDefs = null; // result

		// Check access on the hierarchy root, with configurable permissions.
		Node hierarchyRootNode = getHierarchyRootNode( siteInfo );
		if( safeMode )
		{
			// The required permission level is read from the SSCustomNodePropertyDefsPermissions
			// environment setting and is 2 when that setting is unset.
			verifyNodeSecurity( hierarchyRootNode, SharedObjects
					.getEnvironmentInt( "SSCustomNodePropertyDefsPermissions", 2 ) );
		}

		// Fetch the definitions section from the DOM's project root node.
		Node projNode = getProjectRootNode( siteInfo );
		// Definitions are read from the project root, while the permission check is made on the
		// hierarchy root.
		Node customDefsNode = getFirstChildElementWithName( projNode, "customPropertyDefinitions" );

		// Empty resultset, to be filled.
		DataResultSet drset = new DataResultSet( CUSTOM_PROPS_DEFN_FIELD_NAMES );

		// Copy all values from DOM.
		if( customDefsNode != null )
		{
			// Without a customPropertyDefinitions section, an empty set with the three columns is
			// returned, never null.
			populateResultSetFromChildElements( drset, customDefsNode );
		}

		propDefs = drset;

		return propDefs;
	}

	/**
	 * Sets the site's custom node properties definitions. Input HDA must have a result set named
	 * "CustomNodePropDefs".
	 */
	public void setCustomNodePropertyDefs() throws ServiceException
	{
		// Validation covers the whole set before the site is reserved or anything is written.
		ResultSet propDefs = m_binder.getResultSet( "CustomNodePropDefs" );

		if( propDefs != null )
		{
			// Check field structure to ensure compatibility. Only check for presence.
			for( int i = 0; i < CUSTOM_PROPS_DEFN_FIELD_NAMES.length; i++ )
			{
				// Only the presence of name, type and description is checked; extra columns are
				// accepted.
				FieldInfo finfo = new FieldInfo();
				if( !propDefs.getFieldInfo( CUSTOM_PROPS_DEFN_FIELD_NAMES[i], finfo ))
				{
					String action = LocaleUtils.encodeMessage( "csSSInvalidResultSetColumns", null );
					m_service.createServiceException( null, action );
				}
			}

			// Look up the "name" field.
			FieldInfo finfo = new FieldInfo();
			// Column 0 is name, the only column checked row by row.
			propDefs.getFieldInfo( CUSTOM_PROPS_DEFN_FIELD_NAMES[0], finfo );

			// Scroll through list and check each. Fail on first if found.
			propDefs.first();
			while( propDefs.isRowPresent() )
			{
				String customPropName = propDefs.getStringValue( finfo.m_index);
				// The reserved-name test runs before the legality test, so a name failing both
				// reports the reserved-name message.
				if( SSCustomProperties.isReservedProperty( customPropName ))
				{
					String action = LocaleUtils.encodeMessage( "csSSReservedPropertyName", null,
							customPropName );
					m_service.createServiceException( null, action );
				}
				if( !SSCommon.isLegalCustomPropertyName( customPropName ))
				{
					String action = LocaleUtils.encodeMessage( "csSSInvalidPropertyName", null,
							customPropName );
					m_service.createServiceException( null, action );
				}
				propDefs.next();
			}

			// still here ==> success, so do the real work.
			String siteId = m_binder.getLocal( "siteId" );
			// Reserved with true only after every row has passed the checks.
			SiteInfo siteInfo = reserveSiteInfo( siteId, true);
			try
			{
				// check permission prior to altering property
				Node hierarchyNode = getHierarchyRootNode( siteInfo );
				// Writing uses a fixed permission level on the hierarchy root, unlike the
				// configurable level used for reading.
				verifyNodeSecurity( hierarchyNode, 2 );

				// Set the properties definitions section.
				Node projNode = getProjectRootNode( siteInfo );

				// custom property definitions have changed for this site.
				setCustomNodePropertyDefs( projNode, propDefs );
				setProjectOutOfDate( siteInfo );

				// Rebuild the custom properties type map.
				populateCustomPropertyTypeMap( siteInfo );
			}
			finally
			{
				releaseSiteInfo( siteInfo, true);
			}
			// Set after every successful change, once the reservation has been released.
			setJSOutOfDateFlag( siteId, true);
		}
		else
		{
			String action = LocaleUtils.encodeMessage( "csSSRequiredResultSetMissing", null,
					"CustomNodePropDefs" );
			m_service.createServiceException( null, action );
		}
	}

	// Utility method to abstract control from ResultSet => DOM...
	/**
	 * Controls assignment of values into DOM. Should call setProjectOutOfDate() when done.
	 */
	void setCustomNodePropertyDefs(Node node, ResultSet propDefs)
	{
		String newParentTag = "customPropertyDefinitions"; // name of section property tags are stored in
		String newChildTag = "customProp"; // name of tag used for each custom property definition.

		// Here node is the project root. The rows become customProp elements under a
		// customPropertyDefinitions section, the same names that getCustomNodePropertyDefs reads
		// back.
		populateElementFromResultSet( node, propDefs, newParentTag, newChildTag );
	}

}
