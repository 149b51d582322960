/*
 * Converts legacy Site Studio websites, held as a tree of collections under the collection marked
 * "WEBSITES ROOT", into project metadata documents that are checked in as new sites, and then
 * rewrites layout and data file content so it refers to the new sites. A request sets an action
 * that starts, continues, pauses or cancels a daemon thread. That thread builds three named file
 * queues (sites, layouts, data files) in the site config "upgrade/" directory and drains them in
 * that order, deleting each entry once it is handled, so a later continue resumes where it
 * stopped. Between the site phase and the content phase it caches maps from legacy site and node
 * IDs to new site IDs and URLs in the service, along with a FilterContext and content callback
 * that read those maps while an HTML content filter rewrites each file. Progress and cancellation
 * travel through the SSLegacySiteUpgradeState config value and an in-memory running flag, which
 * the worker checks between items.
 */
package jalvivex;

import zendatra.common.DateUtils;
import zendatra.common.FileMessageHeader;
import zendatra.common.FileQueue;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcManager;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import jalvivex.contentanalyzer.ContentCallback;
import jalvivex.contentanalyzer.ContentFilter;
import jalvivex.contentanalyzer.FilterContext;
import jalvivex.contentanalyzer.HtmlContentFilter;
import jalvivex.contentanalyzer.SiteUpgradeContentCallback;

/**
 * Instance fields hold per-site DOM state while one site is being converted, so the methods that
 * build a project document must run one site at a time on a given handler. Static fields hold the
 * shared work queue directory and a lazily built JDBC manager.
 */
public class SSUpgradeServiceHandler extends SSDiffingServiceHandler
{	
	// DOM Document containing the root .ssproject metadata XML document, and related info.
	Document m_projectDom = null;
	/**
	 * Set by upgradeSite before populateRootNode runs: the parsed project template, its "project"
	 * element, and the first section under it, which becomes the legacy site's root section. Each
	 * call overwrites them. fillNodeWithCollectionInfo creates child elements through
	 * m_projectDom, so that field must be set first.
	 */
	Element  m_projectElement = null;
	Element  m_rootSectionElement = null;

	// Constants related to item data directories
	static final String SS_NODE_DATA_DIR   = "~collections/";

	// ResultSet names
	static final String ORDER_INFO_RESULT_SET         = "OrderInfo";
	static final String CUSTOM_PROPS_RESULT_SET       = "JalviVexProperties";
	static final String STANDARD_PROPS_RESULT_SET     = "StandardProperties";

	// Custom properties configured for Site Studio
	static final String CUSTOM_PROP_PREFIX = "ss_";

	// Markers
	static final String WEBSITES_ROOT_COLLECTION_MARK = "WEBSITES ROOT";

	// Collection attributes for legacy compatibility
	public static final String ATTRIBUTE_ORIGINAL_COLLECTION_ID = "originalCollectionId";
	/**
	 * Written on the project element of each converted site and read back through getSiteProperty
	 * to recognise sites already upgraded from this server instance. A site counts as upgraded
	 * here only when both the legacy collection ID and a matching IDC_Name are present.
	 */
	public static final String ATTRIBUTE_ORIGINAL_INSTANCE_NAME = "originalInstance";

	// Site upgrade options.  They are persisted as an HDA file in the site config directory.
	public static final String UPGRADE_OPTIONS_FILE_NAME = "ss_upgrade_options.hda";
	/**
	 * Pairs of option key and default value. Other methods read options by array position (0
	 * sites, 1 projects, 2 layouts, 3 data files, 4 populate website section, 6 update links, 7
	 * link type), so inserting or reordering entries changes which option each step reads.
	 */
	public static final String[][] UPGRADE_OPTIONS = { { "ssUpgradeSites", "1"}, 
	                                                   { "ssUpgradeProjects", "1"}, 
	                                                   { "ssUpgradeLayouts", "1" }, 
	                                                   { "ssUpgradeDataFiles", "1"}, 
	                                                   { "ssPopulateWebsiteSection", "1"} , 
	                                                   { "ssPopulateVia", "SQLReindex"},
	                                                   { "ssUpdateLinks", "1" },   
	                                                   { "ssLinkType", "functions" } };

	// Node fields that correspond to attributes
	static final String[] optionalNodeFields = new String[]{ "dSecurityGroup",
	                                                         "dDocAccount",
	                                                         "xClbraUserList",
	                                                         "xClbraAliasList" };
	
	/**
	 * Characters that checkForUnsafeUrlChars reports in addition to control and non-ASCII
	 * characters. The underscore is absent, so a character replaced with "_" during urlDirName
	 * cleanup is not reported again by this check.
	 */
	public static final String URL_UNSAFE_CHARS = " <>\"#%{}|\\^~[]`;/?:@=&";


	/**
	 * Directories that receive copies of each content file before and after fixup; null means no
	 * copies are made. doUpgradeActivity sets them only when the work queues are rebuilt, and
	 * saveDebugFiles re-reads them from the environment.
	 */
	public String m_debugUpgradeOrigDir = null;
	public String m_debugUpgradeFixedDir = null;
	/**
	 * When set, only layouts and data files whose dDocName matches this value, ignoring case, are
	 * placed on the content queues.
	 */
	public String m_debugUpgradeDocName = null;

	// Names of the maps cached in the service during upgrade fixup
	static final String LEGACY_SITE_ID_TO_SITE_ID_MAP = "LegacySiteIdToSiteIdMap";
	/**
	 * Keys under which the lookup maps are cached in the service. The cache calls below use the
	 * same names as string literals, so a rename here has to be matched there.
	 */
	static final String LEGACY_NODE_ID_TO_SITE_ID_MAP = "LegacyNodeIdToSiteIdMap";
	static final String NODE_ID_TO_SITE_RELATIVE_URL_MAP = "NodeIdToRelativeUrlMap";
	static final String NODE_ID_TO_URL_PAGE_NAME_MAP = "NodeIdToUrlPageNameMap";
	static final String SITE_ID_TO_SITE_RELATIVE_ROOT_MAP = "SiteIdToSiteRelativeRootMap";

	// Upgrade state configuration parameter and its values
	static final String SS_CONFIG_PARAM_UPGRADE_STATE = "SSLegacySiteUpgradeState";
	/**
	 * Values of SSLegacySiteUpgradeState. checkCancel compares them with the integer read from the
	 * environment after turning it into a string, so they must stay plain decimal numbers.
	 */
	static final String SS_SITE_UPGRADE_STATE_NOT_STARTED = "0";
	static final String SS_SITE_UPGRADE_STATE_STARTED = "1";
	static final String SS_SITE_UPGRADE_STATE_CANCELED = "2";
	static final String SS_SITE_UPGRADE_STATE_DONE = "3";
	static final String SS_SITE_UPGRADE_STATE_FAILED = "4";
	static final String SS_SITE_UPGRADE_STATE_PAUSED = "5";

	// Trace section and application name used for upgrade logging
	public static final String UPGRADE_TRACE_SECTION = "jalvivex-upgrade";
	public static final String UPGRADE_APP_NAME = "jalvivex";

	/**
	 * Get the legacy site roots for the current user
	 */
	public void getLegacySites( ) throws ServiceException, DataException
	{
		// The result set name comes from the first action parameter. When no legacy sites are
		// found nothing is added, so templates must cope with a missing result set.
		String resultSetName = m_currentAction.getParamAt( 0 );
		
		ResultSet rset = getLegacySitesEx();
		if ( rset != null )
		{
			m_binder.addResultSet( resultSetName, rset );
		}
	}

	/**
	 * Returns a copy of the COLLECTIONS rows that the collections service gives back for the
	 * "WEBSITES ROOT" mark. It returns null when that service is not registered, the call fails or
	 * throws, or no rows come back. The result feeds both getLegacySites and buildSiteWorkQueues.
	 */
	public ResultSet getLegacySitesEx( ) throws ServiceException, DataException
	{
		DataResultSet rsCollections = null;
		
		try
		{
			// Don't do anything if the Collections feature is disabled
			if ( ServiceManager.getService("COLLECTION_GET_COLLECTIONS") != null )
			{
				// A fresh binder keeps the service call's locals and result sets apart from the
				// request binder.
				DataBinder collectionsBinder = new DataBinder();
				collectionsBinder.putLocal( "IdcService", "COLLECTION_GET_COLLECTIONS" );
	
				// Retrieve the collection IDs from the CollectionDefinition table
				collectionsBinder.putLocal( "hasCollectionMark", "true" );
				collectionsBinder.putLocal( "dCollectionMark", WEBSITES_ROOT_COLLECTION_MARK );
				collectionsBinder.putLocal( "mark", WEBSITES_ROOT_COLLECTION_MARK );

				// Run the service against the initial workspace
				executeService( collectionsBinder, false );
	
				// A failed call is not an error here; it just leaves the result null. A
				// ServiceException is traced and likewise yields null.
				if ( SSCommon.commandSucceeded( collectionsBinder ) )
				{
					ResultSet rset = collectionsBinder.getResultSet("COLLECTIONS");
					if ( rset != null && !rset.isEmpty() )
					{
						if ( rset.first() )
						{
							// The rows are copied into a DataResultSet so they stay usable after
							// collectionsBinder goes out of scope and can be walked again by
							// callers.
							rsCollections = new DataResultSet();
							rsCollections.copy( rset );
						}
					}
				}
			}
		}
		catch( ServiceException e )
		{
			SystemUtils.traceDumpException( UPGRADE_APP_NAME, "Legacy sites could not be located.", e );
		}

		return rsCollections;
	}

	/**
	 * Return the upgrade options for the current site.
	 */
	public void getSiteUpgradeOptions() throws ServiceException
	{
		// Options are read into a separate binder first so that only keys listed in
		// UPGRADE_OPTIONS reach the request binder. Defaults are used only when the file cannot be
		// read. A file that exists but lacks a key leaves that key unset, and later readers treat
		// it as false.
		DataBinder    binder = new DataBinder();

		// Read the upgrade options from the config directory
		if ( !ResourceUtils.serializeDataBinder( getSiteConfigDir(), UPGRADE_OPTIONS_FILE_NAME, binder, false, false ) )
		{
			// If no options, use defaults.
			getDefaultUpgradeOptions( binder );
		}
		
		copySiteUpgradeOptions( m_binder, binder );
	}

	/**
	 * Store the upgrade options for the current site.
	 */
	public void setSiteUpgradeOptions( ) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		// Only the known option keys are copied from the request, so other request parameters
		// never reach the options file. An option missing from the request is also left out of the
		// file.
		copySiteUpgradeOptions( binder, m_binder );
		
		String optionsDir = getSiteConfigDir();
		FileUtils.checkOrCreateDirectory( optionsDir, 1 );
		// The file is written under the site config directory, the same place
		// getSiteUpgradeOptions reads it from.
		ResourceUtils.serializeDataBinder( optionsDir, UPGRADE_OPTIONS_FILE_NAME, binder, true, false );
	}

	/**
	 * Copy the upgrade options from one binder to another.
	 */
	protected void copySiteUpgradeOptions( DataBinder to, DataBinder from )
	{
		// A null source value is skipped, so the target keeps whatever value it already had for
		// that key.
		for ( int i = 0; i < UPGRADE_OPTIONS.length; ++i )
		{
			String key = UPGRADE_OPTIONS[ i ][ 0 ];
			String value = from.getLocal( key );
			if ( value != null )
			{
				to.putLocal( key, value );
			}
		}
	}

	/**
	 * Return the default upgrade options.
	 */
	public void getDefaultUpgradeOptions( DataBinder binder )
	{
		// Overwrites any existing values for the option keys with the defaults. Every default is
		// "1" except the populate method and the link type.
		for ( int i = 0; i < UPGRADE_OPTIONS.length; ++i )
		{
			binder.putLocal( UPGRADE_OPTIONS[ i ][ 0 ], UPGRADE_OPTIONS[ i ][ 1 ] );
		}
	}

	/**
	 * Upgrade a website.  Return the location of the DDT metadata XML file for the site.
	 */
	public String upgradeSite( ) throws ServiceException, DataException
	{
		long startTime = System.currentTimeMillis();
		
		// The legacy site ID is the collection ID of a child of the websites root collection.
		// processUpgradeSitesWorkQueue places it here before each call.
		String siteId = m_binder.getLocal( "siteId" );
		if ( siteId != null && siteId.length() > 0 )
		{
			// Verify that the ID represents a legacy site.  If not, then error out.
			verifySiteId( siteId );

			// Load the DOM document containing the .ssproject metadata.
			m_projectDom = loadDefaultDom();

			// Populate the metadata DOM from the data we have.
			m_projectElement = (Element)getFirstChildElementWithName( m_projectDom, "project" );
			// The template must contain a "project" element with a section child. The lookups run
			// in this order because getFirstChildSection needs the project element.
			m_rootSectionElement = (Element)getFirstChildSection( m_projectElement );
			// Recursively fills the root section and every descendant collection, and writes
			// newSiteId and newSiteLabel into the request binder for the caller.
			populateRootNode( siteId );
			
			// Save the built project xml
			StringBuilder sb = new StringBuilder();
			// The output file name is the binder's temporary directory, then its next file
			// counter, then ".xml". For example, a counter of 17 gives "17.xml" in that directory.
			sb.append(m_binder.getTemporaryDirectory()).append(m_binder.getNextFileCounter()).append(".xml");
			String outputPath = sb.toString();
			try
			{
				saveDomToFile( m_projectDom, outputPath );
			}
			catch ( Exception e )
			{
				// A partly written file is removed before the failure is rethrown, so only
				// complete documents are ever returned.
				FileUtils.deleteFile( outputPath );
				throw new ServiceException( e );
			}
			
			// The caller owns this temporary file; checkinNewSite hands it to the checkin service
			// by path.
			return outputPath;
		}
		else
		{
			// A missing or empty siteId is rejected before any collection lookups are made.
			throw new ServiceException( "Invalid siteId" );
		}
	}

	/**
	 * Load the default project DOM template from resource file and parse it.
	 * 
	 * @return the default project DOM
	 */
	Document loadDefaultDom( ) throws ServiceException
	{
		Document dom = null;
		
		// The template XML comes from the "ss_default_project" resource include, so its content is
		// defined by that resource rather than by this class.
		String projectXml = SSCommon.getResourceInclude( "ss_default_project", m_service );
		
		try
		{
	        // Use JAXP to load the XML DOM document.
			dom = null;
			InputSource inputSource = new InputSource(new StringReader(projectXml));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The factory and the builder are both hardened through SSCommon before parsing, the
			// same way loadXmlIntoDOM does it.
			SSCommon.hardenXmlFactory(factory);
			try
			{
				DocumentBuilder builder = factory.newDocumentBuilder();
				SSCommon.setEmptyXmlEntityResolver(builder);
				dom = builder.parse(inputSource);
			}
			catch ( Throwable t )
			{
				System.out.println("JalviVex problem parsing XML project file.");
				System.out.println( t.getMessage() );
				t.printStackTrace();
				// Any parse failure is printed and wrapped. The outer catch then wraps it again,
				// so callers receive "Unable to upgrade site" with the parse error as its cause.
				throw new ServiceException( t );
			}
		}
	    catch( Exception ioe )	
	    {
			throw new ServiceException( "Unable to upgrade site", ioe );
	    }
	    
	    return dom;
	}

	/**
	 * Populate the root section element with info from the collection and
	 * site-wide custom properties.
	 * 
	 * @param siteId  the legacy site ID (collection ID)
	 */
	void populateRootNode( String siteId ) throws ServiceException, DataException
	{
		// Populate the root element with properties from the collection.
		fillNodeWithCollectionInfo( siteId, m_rootSectionElement );
		
		// Set project properties from Site Studio config values for the root collection.
		DataBinder jalviVexProperties = loadJalviVexProperties( siteId );
		if ( jalviVexProperties != null )
		{		
			// A missing or empty ss_siteType falls back to "idoc", so the project element always
			// gets a siteType attribute when the properties file exists.
			String siteType = jalviVexProperties.getLocal( "ss_siteType" );
			if ( siteType == null || siteType.length() == 0 )
			{
				siteType = "idoc";
			}
			m_projectElement.setAttribute( "siteType", siteType );
			
			// errorNodeId is copied unchanged, even when empty; it is left off only when the
			// property is absent.
			String errorNodeId = jalviVexProperties.getLocal( "ss_errorNodeId" );
			if ( errorNodeId != null )
			{
				m_projectElement.setAttribute( "errorNodeId", errorNodeId );
			}
		}
		
		// Runs after fillNodeWithCollectionInfo, so the root section already holds its security
		// attributes. Each field is set on the project element, or removed from it when the
		// section lacks the field.
		copySecurityAttributes( m_rootSectionElement, m_projectElement );

		// Set custom node property definitions on the root node.
		DataBinder oldHdaBinder = loadSiteConfigBinder( siteId );
		// loadSiteConfigBinder always returns a binder, empty when the file could not be read, so
		// the real test is whether CustomNodePropDefs exists and has rows.
		if ( oldHdaBinder != null )
		{
			ResultSet customNodePropDefs = oldHdaBinder.getResultSet( "CustomNodePropDefs" );
			if ( customNodePropDefs != null && !customNodePropDefs.isEmpty() )
			{
				if ( customNodePropDefs.first() )
				{
					setCustomNodePropertyDefs( m_projectElement, customNodePropDefs );
				}
			}
		}

		// Set the legacy attributes to the collection ID and instance name
		String siteLabel = getNodePropertyAllowMissing( m_rootSectionElement, "label" );
		// The label was set from dCollectionName by fillNodeWithCollectionInfo. A null label
		// becomes the empty string so the attributes below are always written.
		if ( siteLabel == null )
		{
			siteLabel = "";
		}
		// The new site keeps the legacy collection ID as its siteId. This lets generateSiteDocName
		// try to reuse it in the content name and lets buildSiteWorkQueues match upgraded sites
		// back to their legacy IDs.
		m_projectElement.setAttribute( "siteId", siteId );
		m_projectElement.setAttribute( "siteLabel", siteLabel );
		m_projectElement.setAttribute( ATTRIBUTE_ORIGINAL_COLLECTION_ID, siteId );
		// Without an IDC_Name the instance attribute is left off, and later steps then treat the
		// site as not upgraded from this instance.
		String instanceName = SharedObjects.getEnvironmentValue("IDC_Name");
		if ( instanceName != null )
		{
			m_projectElement.setAttribute( ATTRIBUTE_ORIGINAL_INSTANCE_NAME, instanceName );
		}

		// Record the site information in the binder.
		m_binder.putLocal( "newSiteId", siteId );
		// processUpgradeSitesWorkQueue reads these two values right after upgradeSite returns.
		m_binder.putLocal( "newSiteLabel", siteLabel );
	}

	/**
	 * Copy security attributes from the source to the target.
	 */
	protected static void copySecurityAttributes( Node source, Node target )
	{
		// Non-element targets are ignored. The field list is securityResultSetFields. Each field
		// present on the source is copied, and each missing one is removed from the target so
		// stale values do not remain.
		if ( target instanceof Element )
		{
			Element element = (Element)target;
			for ( int i = 0; i < securityResultSetFields.length; ++i )
			{
				String  fieldName = securityResultSetFields[ i ];
					
				String fieldValue = getNodePropertyAllowMissing( source, fieldName );
				if ( fieldValue != null )
				{
					element.setAttribute( fieldName, fieldValue );
				}
				else
				{
					element.removeAttribute( fieldName );
				}
			}
		}
	}

	/**
	 * Load the site configuration binder for the specified site.
	 */
	protected static DataBinder loadSiteConfigBinder( String siteId )
	{
		// Reads "<siteId>.hda" from the site config directory. Errors are swallowed and the binder
		// is returned anyway, so a missing or unreadable file yields an empty binder, never null.
		DataBinder binder = new DataBinder();
		try
		{
			String fileName = siteId + ".hda";
	
			String configDir = getSiteConfigDir();
			String oldHdaFile = configDir + fileName;
			ResourceUtils.serializeDataBinder( configDir, fileName, binder, false, false );
		}
		catch ( Exception e )
		{
			e.getMessage();
		}
		return binder;
	}

	/**
	 * Recursively fill the specified XML element with html metadata for the node, 
	 * and its descendants.
	 * @param collectionId  the collection ID of the node
	 * @param nodeElement  the element to populate
	 */
	void fillNodeWithCollectionInfo( String collectionId, Element nodeElement ) throws ServiceException, DataException 
	{
		// getCollectionInfo throws if the collection lookup fails, which aborts the whole site
		// conversion.
		DataBinder collectionInfoBinder = new DataBinder();
		getCollectionInfo( collectionId, collectionInfoBinder );
		
		// Copy applicable attributes
		for ( int i = 0; i < optionalNodeFields.length; ++i )
		{
			// Only fields that the collection info actually returns are copied; a missing field
			// leaves its attribute absent.
			String field = optionalNodeFields[ i ];
			String value = collectionInfoBinder.getLocal( field );
			if ( value != null )
			{
				nodeElement.setAttribute( field, value );
			}
		}

		ResultSet childrenInfo = null;
		
		// Read the Site Studio properties for the item.		
		DataBinder scProperties = loadJalviVexProperties( collectionId );
		if ( scProperties != null )
		{
			// Every local whose key starts with "ss_" and is longer than the prefix becomes an
			// attribute named by the rest of the key. For example, "ss_publishDirName" becomes
			// "urlDirName" and "ss_foo" becomes "foo". A key of just "ss_" is skipped.
			Properties properties = scProperties.getLocalData();
			for ( Enumeration en = properties.keys(); en.hasMoreElements(); )
			{
				String key = (String)en.nextElement();
				String value = (String)properties.get( key );
				if ( key != null && key.length() > CUSTOM_PROP_PREFIX.length() &&
			         value != null )
				{
					String prefix = key.substring( 0, CUSTOM_PROP_PREFIX.length() );
					if ( prefix.equals( CUSTOM_PROP_PREFIX ) )
					{
						String attributeName = key.substring( CUSTOM_PROP_PREFIX.length() );
						if ( 0 == attributeName.compareTo("publishPageName") )
							attributeName = "urlPageName" ;
						else if ( 0 == attributeName.compareTo("publishSecondaryPageName") )
							attributeName = "urlSecondaryPageName" ;
						else if ( 0 == attributeName.compareTo("publishDirName") )
							attributeName = "urlDirName" ;
						// Property attributes are written before nodeId and label below, so an
						// "ss_nodeId" or "ss_label" property is overwritten by the collection
						// values.
						nodeElement.setAttribute( attributeName, value );
					}
				}
			}
			
			// Declared pages come from the SiteAssets result set, which is passed on only when it
			// has at least one row.
			ResultSet declaredPages = scProperties.getResultSet( "SiteAssets" );
			if ( declaredPages != null && !declaredPages.isEmpty() )
			{
				if ( declaredPages.first() )
				{
					setDeclaredPages( nodeElement, declaredPages );
				}
			}

			// The OrderInfo rows, if any, decide the child order. When the properties file is
			// missing this stays null and the children are ordered by ID.
			childrenInfo = scProperties.getResultSet( ORDER_INFO_RESULT_SET );
		}

		String nodeId = collectionInfoBinder.getLocal( "dCollectionID" );
		String label = collectionInfoBinder.getLocal( "dCollectionName" );
		// nodeId is the collection ID itself, so node IDs in the new site keep their legacy
		// numeric values, which isValidLegacyNodeId later relies on.
		nodeElement.setAttribute( "nodeId", nodeId );
		nodeElement.setAttribute( "label", label );
			
		// Compute a urlDirName from the collection info if none is set
		String urlDirName = getNodePropertyAllowMissing( nodeElement, "urlDirName" );
		// A urlDirName taken from the ss_ properties wins; only an absent or empty one is computed
		// from the collection info.
		if ( urlDirName == null || urlDirName.length() == 0 )
		{
			String newUrlDirName = makeUrlDirNameFromCollectionInfo( collectionInfoBinder );
			if ( newUrlDirName != null && newUrlDirName.length() != 0 )
			{
				nodeElement.setAttribute( "urlDirName", newUrlDirName );
			}
		}

		// Each collection needs one child lookup and one info lookup, so a tree of N collections
		// makes about 2N service calls, and the recursion depth equals the tree depth.
		Vector childIds = getChildCollections( collectionId );
		if ( childIds != null && childIds.size() > 0 )
		{
			childIds = orderChildCollectionIds( childIds, childrenInfo );

			Element child = null;
			Element prevChild = null;
			String childId = null;
			
			if ( childIds != null )
			{
				int count = childIds.size();
				for ( int i = 0; i < count; ++i )
				{
					// Each child section is appended before it is filled, so the document order of
					// sections matches the order computed by orderChildCollectionIds.
					childId = (String)childIds.elementAt( i );
					
					// Create the node for the child
					child = m_projectDom.createElement("section");
					nodeElement.appendChild(child);
					
					// Populate the node, and its children
					fillNodeWithCollectionInfo( childId, child );
				}
			}
		}
	}

	/**
	 * Order the children IDs.  If there is no children info result set, order
	 * the IDs in ascending order.
	 */
	protected Vector orderChildCollectionIds( Vector childIds, ResultSet childrenInfo ) throws ServiceException
	{
		// Returns the child IDs in OrderInfo order first, then any remaining children by ascending
		// numeric ID. For children 12, 5 and 9 with OrderInfo rows 9, 40 and 12, the result is 9,
		// 12, 5; row 40 is not a child and is skipped. Null input is returned as null.
		Vector orderedIds = null;

		try
		{
			if ( childIds != null )
			{
				// Build a table for quick marking of children IDs
				Object mark = new Object();
				// The table marks which children have not yet been placed. Removing an ID once it
				// is placed also stops a repeated OrderInfo row from adding it twice.
				Hashtable childTable = new Hashtable();
				for ( int i = 0; i < childIds.size(); ++i )
				{
					childTable.put( (String)childIds.elementAt( i ),  mark );
				}
				
				// Produce the ordered list based on the ordering info.  Remove
				// children as they are added.
				orderedIds = new Vector();
				if ( childrenInfo != null )
				{
					// OrderInfo must have a dCollectionID column; otherwise getIndexMustExist
					// throws a DataException, which is rethrown as a ServiceException.
					int fidCollectionID = ResultSetUtils.getIndexMustExist( childrenInfo, "dCollectionID" );	
					for ( childrenInfo.first(); childrenInfo.isRowPresent(); childrenInfo.next() ) 
					{ 
						String collectionID = childrenInfo.getStringValue( fidCollectionID );
						if ( childTable.get( collectionID ) != null )
						{
							orderedIds.addElement( collectionID );
							childTable.remove( collectionID );
						}
					}
				}
				
				// Now add any missing children in ascending collectionID order.  Find
				// next smallest ID and add it.
				for ( Enumeration en = childTable.keys();
				  	  en != null && en.hasMoreElements();
				  	  en = childTable.keys() )
				{
					// Each pass rescans the remaining keys for the smallest numeric ID and removes
					// it, a selection sort whose cost grows with the square of the number of
					// unordered children. IDs are compared with Integer.parseInt, so a non-numeric
					// ID raises NumberFormatException here.
					String nextSmallest = (String)en.nextElement();
					while ( en.hasMoreElements() )
					{
						String nextChildId = (String)en.nextElement();
						if ( Integer.parseInt( nextChildId ) < 
						     Integer.parseInt( nextSmallest ) )
						{
							nextSmallest = nextChildId;
						}
					}
					// The loop header fetches a fresh enumeration after every removal and ends
					// when the table is empty.
					orderedIds.addElement( nextSmallest );
					childTable.remove( nextSmallest );
				}
			}
		}
		catch ( DataException ex )
		{
			throw new ServiceException( ex );
		}

		// orderedIds is still null here only when childIds was null.
		if ( orderedIds == null )
		{
			orderedIds = childIds;
		}
		
		return orderedIds;
	}

	/**
	 * Compute the urlDirName value from collection info values.
	 */
	protected String  makeUrlDirNameFromCollectionInfo( DataBinder collectionInfoBinder )
	{
		// Returns null when SSPrefillUrlDirNamesDuringUpgrade disables prefill, when the
		// ssPreWebContentFixup filter returns non-zero, or when an exception occurs.
		String urlDirName = null;

		if ( SharedObjects.getEnvValueAsBoolean( "SSPrefillUrlDirNamesDuringUpgrade", true ) )
		{
			try
			{
				// Allow filters to compute the urlDirName
			    int ret = 
			        PluginFilters.filter( "ssPreWebContentFixup", m_service.getWorkspace(), collectionInfoBinder, m_service );

			    // A filter may put its own urlDirName into the collection info binder; the
			    // name-based fallback runs only when it left none.
			    if ( ret == 0 )
			    {
			    	// Get the value set by the filter
			    	urlDirName = collectionInfoBinder.getLocal( "urlDirName" );

			    	// If the filter didn't compute one
			    	if ( urlDirName == null || urlDirName.length() == 0 )
			    	{
			    		// Get the collection name
			    		String collectionName = collectionInfoBinder.getLocal( "dCollectionName" );
			    		
			    		// Replace any invalid characters found in the collection name
			    		int pos;
			    		// Each pass replaces one reported character with "_", and the loop ends
			    		// only once none of the three checks reports a position. For "My Site?",
			    		// where the space and "?" are the only characters reported, the result is
			    		// "My_Site_".
			    		while ( ((pos = checkSiteIdChars( collectionName )) >= 0) ||
			    		        ((pos = collectionName.indexOf( ' ' )) >= 0 ) ||
			    		        ((pos = checkForUnsafeUrlChars( collectionName )) >= 0) )
			    		{
			    			collectionName = new StringBuffer( collectionName ).replace( pos, pos+1 , "_" ).toString();
			    		}
			    		
			    		// Set this as the url dir name.  Use the collectionID
			    		// if there is no valid name.
			    		urlDirName = collectionName;
			    		// A name that is empty after cleanup is replaced by the collection ID.
			    		if ( urlDirName.length() == 0 )	
			    		{
			    			urlDirName = collectionInfoBinder.getLocal( "dCollectionID" );
			    		}
			    		
			    	}
			    }
			}
			catch ( Exception ex )
			{
				// Errors are logged and swallowed so a bad name never stops the site conversion.
				// The caller then sees null and sets no urlDirName.
				SystemUtils.error( ex, "Handled exception computing urlDirName during upgrade." );
			}
		}
		return urlDirName;
	}
	
	/**
	 * Returns the index of the first character that is a control character (below 32), outside
	 * ASCII (127 and above), or listed in URL_UNSAFE_CHARS. It returns -1 when there is no such
	 * character or the input is null. For "a/b" it returns 1.
	 */
	protected static int  checkForUnsafeUrlChars( String urlSegment )
	{
		int result = -1;
		
		if ( urlSegment != null )
		{
			// The result == -1 test stops the scan at the first hit.
			for ( int i = 0; result == -1 && i < urlSegment.length(); ++i )
			{
				char c = urlSegment.charAt( i );

				if ( (c >= 0 && c < 32) || c >= 127 )
				{
					result = i;
				}
				else if ( URL_UNSAFE_CHARS.indexOf( c ) >= 0 )
				{
					result = i;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Load the legacy Site Studio properties for the specified collection ID.
	 */
	protected static DataBinder loadJalviVexProperties( String collectionId )
	{
		// Reads "<collectionId>.hda" from the "~collections/" folder under the vault directory.
		// Returns null when the file cannot be read or anything throws, and callers treat null as
		// no properties.
		DataBinder binder = null;
		
		try
		{
			DataBinder scPropsBinder = new DataBinder();
		
			// Load the JalviVexProperties DataBinder from <collectionID>.hda
			String folderPath = DirectoryLocator.getVaultDirectory() + SS_NODE_DATA_DIR;
			String fileName = collectionId + ".hda";
			// The binder is handed back only when serializeDataBinder reports that it read the
			// file.
			if ( ResourceUtils.serializeDataBinder( folderPath, fileName, scPropsBinder, false, false ) )
			{
				binder = scPropsBinder;
			}
		}
		catch ( Exception e )
		{
		}
		
		return binder;
	}
	
	/**
	 * Get the Collection info for the collection ID.
	 */
	protected void getCollectionInfo( String collectionId, DataBinder binder ) throws ServiceException
	{
		// The result locals, such as dCollectionName and dParentCollectionID that other methods
		// read, land in the caller's binder.
		binder.putLocal( "IdcService", "COLLECTION_INFO" );
		binder.putLocal( "hasCollectionID", "true" );
		binder.putLocal( "dCollectionID", collectionId );

		// Run the service against the initial workspace
		executeService( binder, true );
	
		// Failure is always fatal here, with the collection ID in the message, unlike
		// getLegacySitesEx, which tolerates it.
		if ( !SSCommon.commandSucceeded( binder ) )
		{
			String msg = LocaleUtils.encodeMessage( "csSSFailedAccessCollectionInfo", null, collectionId );
			throw new ServiceException( msg );
		}
	}

	/**
	 * Get the Collection info for the collection marked as the websites root.
	 */
	protected void getWebsitesRootCollectionInfo( DataBinder binder ) throws ServiceException
	{
		// Same lookup as getCollectionInfo, but keyed by the "WEBSITES ROOT" mark instead of an
		// ID.
		binder.putLocal( "IdcService", "COLLECTION_INFO" );
		binder.putLocal( "hasCollectionMark", "true" );
		binder.putLocal( "dCollectionMark", WEBSITES_ROOT_COLLECTION_MARK );
		binder.putLocal( "mark", WEBSITES_ROOT_COLLECTION_MARK );

		// Run the service against the initial workspace
		executeService( binder, true );
	
		if ( !SSCommon.commandSucceeded( binder ) )
		{
			String msg = LocaleUtils.encodeMessage( "csSSFailedAccessCollectionInfo", null );
			throw new ServiceException( msg );
		}
	}

	/**
	 * Get a vector of child collection IDs.
	 */
	Vector  getChildCollections( String parentId ) throws ServiceException, DataException
	{
		// Returns the dCollectionID of each child of parentId in the order the service gives, or
		// null when there are none. A failed service call throws instead.
		Vector childIds = null;

		DataBinder childrenBinder = new DataBinder();
		childrenBinder.putLocal( "IdcService", "COLLECTION_GET_COLLECTIONS" );
		childrenBinder.putLocal( "hasCollectionID", "true" );
		childrenBinder.putLocal( "dCollectionID", parentId );
		executeService( childrenBinder, true );
		if ( SSCommon.commandSucceeded( childrenBinder ) ) 
		{
			ResultSet collections = childrenBinder.getResultSet( "COLLECTIONS" );
			if ( collections != null && !collections.isEmpty() )
			{
				// Populate the collectionIDs vector from the result set.
				if ( collections.first() )
				{
					// dCollectionID must be a column of COLLECTIONS; otherwise a DataException
					// propagates to the caller.
					int fidCollectionID = ResultSetUtils.getIndexMustExist( collections, "dCollectionID" );	
					childIds = new Vector();
					for ( collections.first(); collections.isRowPresent(); collections.next() ) 
					{ 
						childIds.add( collections.getStringValue( fidCollectionID ) );
					}
				}
			}
		}
		else
		{
			String msg = LocaleUtils.encodeMessage( "csSSFailedAccessCollectionInfo", null, parentId );
			throw new ServiceException( msg );
		}
		
		return childIds;
	}
	
	protected void executeService( DataBinder binder, boolean altWorkspace ) throws ServiceException
	{
		// All collection calls go through SSCommon with the current workspace and the service's
		// user data; altWorkspace is passed on unchanged.
		SSCommon.executeService( binder, m_workspace, m_service.getUserData(), null, altWorkspace );
	}
	
	void verifySiteId( String id ) throws ServiceException
	{
		// A site ID counts as legacy only if its parent collection carries the "WEBSITES ROOT"
		// mark. An unknown ID or parent fails earlier inside getCollectionInfo with its own
		// message. A collection with no parent fails the mark test.
		boolean isLegacySiteId = false;

		// Should match an existing child of the root collection marked as "WEBSITES ROOT".
		DataBinder nodeBinder = new DataBinder();
		getCollectionInfo( id, nodeBinder );
		
		String parentId = nodeBinder.getLocal( "dParentCollectionID" );
		if ( parentId != null )
		{
			nodeBinder = new DataBinder();
			getCollectionInfo( parentId, nodeBinder );
			String parentMark = nodeBinder.getLocal( "dCollectionMark" );
			if ( parentMark != null && parentMark.equals( WEBSITES_ROOT_COLLECTION_MARK ) )
			{
				isLegacySiteId = true;
			}
		}

		if ( !isLegacySiteId )
		{
			String msg = LocaleUtils.encodeMessage( "csSSInvalidLegacySiteId", null, id );
			throw new ServiceException( msg );
		}
	}

	/**
	 * Perform background processing of Site Studio sites.  Examine the processing parameters,
	 * starting or continuing upgrade processing.
	 */
	public void upgradeWebContent() throws ServiceException, DataException, IOException 
	{
		int state = SharedObjects.getEnvironmentInt( SS_CONFIG_PARAM_UPGRADE_STATE, 0 );
	
		// The running flag is set in memory by doUpgradeActivity for the life of the worker, so it
		// reflects this server process only.
		boolean upgrading = SharedObjects.getEnvValueAsBoolean( "SSUpgradeThreadRunning", false );

		// Action selects start (rebuild the queues, then process), continue (process what is left
		// in the existing queues), cancel or pause. Any other value, or none, is an error.
		String action = m_binder.getLocal("Action");
		if ( action != null && action.equals( "start" ) )
		{
			// Start only if not already in progress.
			startUpgradeRun( action, true );
		}
		else if ( action != null && action.equals( "continue" ) )
		{
			// Continue only if not already in progress.
			startUpgradeRun( action, false );
		}
		else if ( action != null && action.equals( "cancel" ) )
		{
			// Cancel only records the state; the worker notices it at its next checkCancel call
			// and stops. When no worker is running, the state stays canceled until the next start
			// or continue overwrites it.
			SSCommon.setComponentConfigValueEx( SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_CANCELED );
		}
		else if ( action != null && action.equals( "pause" ) )
		{
			// Pause can only be set if in progress.
			if ( !upgrading )
			{
				String msg = LocaleUtils.encodeMessage( "csSSInvalidUpgradeCall", null, action );
				throw new ServiceException( msg );
			}

			// Like cancel, pause takes effect at the worker's next checkCancel, which ends the
			// thread. A later continue resumes from the queue entries that remain.
			SSCommon.setComponentConfigValueEx( SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_PAUSED );
		}
		else
		{
			String msg = LocaleUtils.encodeMessage( "csSSInvalidActionParameter", null );
			throw new ServiceException( msg );
		}
	}
	
	private static final Object m_upgradeSync = new Object();

	private void startUpgradeRun( String action, boolean buildWorkQueues ) throws ServiceException, DataException, IOException
	{
		synchronized ( m_upgradeSync )
		{
			if ( SharedObjects.getEnvValueAsBoolean( "SSUpgradeThreadRunning", false ) )
			{
				String msg = LocaleUtils.encodeMessage( "csSSInvalidUpgradeCall", null, action );
				throw new ServiceException( msg );
			}
			SharedObjects.putEnvironmentValue( "SSUpgradeThreadRunning", "1" );
		}

		// The state is set to started before the thread is launched, so the worker's first
		// checkCancel does not see a leftover cancel or pause.
		boolean started = false;
		try
		{
			SSCommon.setComponentConfigValueEx( SS_CONFIG_PARAM_UPGRADE_STATE, "1" );
			startUpgradeProcessing( buildWorkQueues );
			started = true;
		}
		finally
		{
			if ( !started )
			{
				SharedObjects.getEnvironment().remove( "SSUpgradeThreadRunning" );
			}
		}
	}

	void startUpgradeProcessing( boolean buildWorkQueues ) throws ServiceException, DataException 
	{
		// Create the thread with the current user data
		Thread upgradeThread = new SiteUpgradeThread( buildWorkQueues, m_service.getUserData() );
		// The thread is a daemon, and this request returns as soon as it is started; progress is
		// reported through the log and the state value.
		upgradeThread.setDaemon( true );
		upgradeThread.setName( "JalviVexUpgradeThread" );
		upgradeThread.start();
	}
		
	/**
	 * Runs the upgrade in its own service context and turns the outcome into a state value: "0"
	 * after success so the upgrade can be run again, "4" for a site phase failure, "2" for a
	 * cancel, and "5" for anything else, including a pause.
	 */
	class SiteUpgradeThread extends Thread
	{
		/**
		 * Whether the worker rebuilds the queues before processing; m_userData holds the
		 * requesting user's data passed in by startUpgradeProcessing.
		 */
		boolean m_bRebuildWorkQueues = false;
		UserData m_userData = null;

		SiteUpgradeThread( boolean bRebuildWorkQueues, UserData cachedUserData )
		{
			m_bRebuildWorkQueues = bRebuildWorkQueues;
			m_userData = cachedUserData;
		}
		
		public void run() 
		{
			boolean activityRan = false;
			try
			{
				// A new service is created for the worker, and the finally block releases it
				// whatever the outcome.
				Service service = SSCommon.createService( null );
				try
				{
					// The work is done as sysadmin, not as the requesting user, so checkins and
					// metadata updates are made with that account.
					service.setUserData( UserStorage.getUserData( "sysadmin" ) );

					// Run the background processing service from within the new service context
					SSServiceHandler sh = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
					// If the handler cannot be found nothing runs, and the state stays as the
					// request set it.
					if ( sh != null )
					{
						SystemUtils.infoEx( LocaleUtils.encodeMessage( "csSSStartingUpgradeProcessing", null ), UPGRADE_APP_NAME );

						// Initialize the service handler and then execute the upgrade activity
						sh.init( service );
						// The handler is initialised with the new service before any upgrade work,
						// so the upgrade methods, which use the handler's service and binder, run
						// against this service context.
						activityRan = true;
						sh.doUpgradeActivity( m_bRebuildWorkQueues );

						// Set the upgrade state to "not started" to allow for rerunning the upgrade
						SSCommon.setComponentConfigValue( SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_NOT_STARTED );
					}
				}
				finally
				{
					SSCommon.releaseService( service );
				}
			}
			catch ( ProjectUpgradeException ex )
			{
				// Raised by processUpgradeSitesWorkQueue for any error during the site phase.
				SystemUtils.errorEx( ex, "!csSSProjectUpgradeFailed", UPGRADE_APP_NAME );
				SSCommon.setComponentConfigValue( SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_FAILED );
			}
			catch ( UpgradeCancelException ex )
			{
				SystemUtils.errorEx( ex, "!csSSSiteUpgradeCancel", UPGRADE_APP_NAME );
				SSCommon.setComponentConfigValue( SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_CANCELED );
			}
			catch ( Exception e )
			{
				// Set the state to PAUSED.  This is done so that one
				// may rerun the upgrade without scrutinizing the log
				// for pause messages.
				SystemUtils.errorEx( e, "!csSSSiteUpgradePaused", UPGRADE_APP_NAME );
				// A pause from checkCancel arrives here as a plain ServiceException, so it ends in
				// the same state as any other unexpected error.
				SSCommon.setComponentConfigValue( SS_CONFIG_PARAM_UPGRADE_STATE, SS_SITE_UPGRADE_STATE_PAUSED );
			}
			finally
			{
				if ( !activityRan )
				{
					SharedObjects.getEnvironment().remove( "SSUpgradeThreadRunning" );
				}
			}
		}
	}

	/**
	 * Marks a failure in the site phase so the worker records the failed state rather than paused.
	 */
	class ProjectUpgradeException extends ServiceException
	{
		public ProjectUpgradeException( Throwable throwable )
	    {
			super( throwable );
	    }
	}
	
	/**
	 * Thrown by checkCancel when the state is canceled; the worker catches it to record the
	 * canceled state.
	 */
	class UpgradeCancelException extends ServiceException
	{
		public UpgradeCancelException( String message )
	    {
			super( message );
	    }
	}

	/**
	 * Determines whether or not action has been canceled or paused.  If so, throw a cancel/pause exception.
	 * 
	 * During upgrade processing, this method must be called frequently enough to minimize processing delay
	 * after a cancel or pause has been set on the state.
	 */
	void checkCancel( ) throws ServiceException 
	{
		// The state is read afresh from the shared environment on each call, so a change is seen
		// at the next check. State 2 throws UpgradeCancelException, state 5 throws a plain
		// ServiceException, and any other value returns.
		int state = SharedObjects.getEnvironmentInt( SS_CONFIG_PARAM_UPGRADE_STATE, 0 );
		if ( SS_SITE_UPGRADE_STATE_CANCELED.equals( "" + state ) )
		{
			throw new UpgradeCancelException( "Action Cancelled" );
		}
		else if ( SS_SITE_UPGRADE_STATE_PAUSED.equals( "" + state ) )
		{
			throw new ServiceException( "Upgrade Paused" );
		}
	}

	/**
	 * Perform background upgrade processing
	 */
	void doUpgradeActivity( boolean buildWorkQueues ) throws ServiceException, DataException, IOException 
	{
		// The running flag brackets the whole run, including queue building. The finally block
		// removes it even when the run ends with an exception, so a later start is not refused.
		int initState = 0;
		try
		{
			// Set the thread running state to true in memory.
			SharedObjects.putEnvironmentValue( "SSUpgradeThreadRunning", "1" );

			// Retrieve any debug upgrade parameters
			if ( buildWorkQueues )
			{
				// The debug document name is read before buildWorkQueues because that method
				// filters the content queues by it.
				m_debugUpgradeDocName = SharedObjects.getEnvironmentValue( "SSUpgradeDocName" );

				// Build the work queues for the upgrade processing.  Each workqueue
	            // document represents a source document for the upgrade process.
				// Build them all if no document name was specified.
				buildWorkQueues();

				// Process any debug upgrade parameters
				m_debugUpgradeOrigDir = SharedObjects.getEnvironmentValue( "SSUpgradeOrigDir" );
				// The debug directories are set up only when the queues are rebuilt. On continue
				// they stay null, so no debug copies are made.
				if ( m_debugUpgradeOrigDir != null ) 
				{
					FileUtils.checkOrCreateDirectory( m_debugUpgradeOrigDir, 5 );
					FileUtils.deleteDirectory( new File( m_debugUpgradeOrigDir ), false );
				}
				m_debugUpgradeFixedDir = SharedObjects.getEnvironmentValue( "SSUpgradeFixedDir" );
				if ( m_debugUpgradeFixedDir != null ) 
				{
					FileUtils.checkOrCreateDirectory( m_debugUpgradeFixedDir, 5 );
					FileUtils.deleteDirectory( new File( m_debugUpgradeFixedDir ), false );
				}
			}

			// Processing always runs, on either a rebuilt or an existing set of queues.
			processWorkQueues();
		}
		finally
		{
			// Reset the thread running flag in memory.
			SharedObjects.getEnvironment().remove( "SSUpgradeThreadRunning" );
		}
	}

	/**
	 * Returns one row per fragment library in FragmentLibraries. The object type field name comes
	 * from configuration and is placed into the SQL text. Only the highest dID of each dRevClassID
	 * is kept, deleted revisions are excluded, and rows are ordered by dDocName.
	 */
	public void getExistingFragmentLibraries() throws DataException, ServiceException
	{
		String type_field_name = SSCommon.getWebsiteObjectTypeName();

		String query = " SELECT Revisions.dDocName, Revisions.dDocTitle, Revisions.dDocTitle, DocMeta." + type_field_name + " FROM Revisions, DocMeta  " +
					   "WHERE (DocMeta." + type_field_name + " = '" + "Fragment" + "' " +
						  "AND Revisions.dStatus<>\'DELETED\')  AND Revisions.dID = DocMeta.dID  " +
						  "AND Revisions.dID IN (SELECT MAX(dID) FROM Revisions GROUP BY dRevClassID)  " +
					   "ORDER BY Revisions.dDocName ";

		ResultSet docmeta = m_workspace.createResultSetSQL(query);

		// The rows are copied into a DataResultSet before the copy is added to the binder as
		// FragmentLibraries.
		DataResultSet set = new DataResultSet ();
		set.copy(docmeta);
		m_binder.addResultSet("FragmentLibraries", set);
	}

	/**
	 * Build the list of web content fragment library parameter definitions requiring legacy site and node path fixup,
	 * and store it in the upgrade filter context.
	 * 
	 * @param bCheckForCancel  true to check for cancel after each fragment library
	 */
	void buildFragmentParameterFixupList( boolean bCheckForCancel ) throws ServiceException, DataException 
	{
		// Retrieve the list of fragment library definition native documents
		getExistingFragmentLibraries();

		// Construct a result set purposed for containing the library name, fragment ID,
		// parameter name and parameter type for all parameters requiring site/node fixup.
		DataResultSet fragmentParams = 
			new DataResultSet( FilterContext.FRAGMENT_FIXUP_PARAMS );
		
		// Process the fragment libraries
		ResultSet libs = m_binder.getResultSet( "FragmentLibraries" );
		// FragmentLibraries is read from the request binder, where getExistingFragmentLibraries
		// has just placed it.
		if ( libs != null && !libs.isEmpty() )
		{
			for ( libs.first(); libs.isRowPresent(); libs.next() )
			{
				String dDocName = ResultSetUtils.getValue( libs, "dDocName" );
				if ( dDocName != null )
				{
					// Appends a row to fragmentParams for each parameter that needs fixup; a
					// library without doc info adds nothing.
					processFragmentLibraryDefinitionForFixupParameters( dDocName, fragmentParams );

					if ( bCheckForCancel )
					{
						checkCancel();
					}
				}
			}
		}
		
		// Save the fixup parameter information in the cached service
		FilterContext context = (FilterContext)m_service.getCachedObject( "UpgradeFilterContext" );
		// The list reaches the content filter only if setupFixupCallback has already cached the
		// context, so that method must run first, as it does in processWorkQueues and
		// getUpgradeDiff. Otherwise the list is built and then dropped.
		if ( context != null )
		{
			context.setFragmentParams( fragmentParams );
		}
	}

	/**
	 * Load the fragment library definition file and appends info about parameters
	 * that require site or node path fixup to the supplied result set.
	 * 
	 * @param libDDocName  the content name of the fragment library
	 * @param rsetFragmentParams  the result set receiving the parameter info
	 */
	void processFragmentLibraryDefinitionForFixupParameters( String libDDocName, DataResultSet rsetFragmentParams ) throws DataException, ServiceException 
	{
		// Retrieve the WebPathFile and traverse to its root element.
		if ( SSCommon.getDocInfo( libDDocName, m_service, m_binder, false, "webPathKey" ) )
		{
			// getDocInfo places the definition file's path in webPathKey, and the XML is parsed
			// from that path.
			Document dom = loadXmlIntoDOM( m_binder.getLocal( "webPathKey" ) );
			Element root = dom.getDocumentElement();

			// Store the parameter types that require fixup in a hash set
			Object mark = new Object();
			// Only these four parameter types are recorded. The match is exact, so a type that
			// differs only in case is not recorded.
			Hashtable fixupParamTypes = new Hashtable();
			fixupParamTypes.put( "siteid", mark );
			fixupParamTypes.put( "managedurl", mark );
			fixupParamTypes.put( "managedquery", mark );
			fixupParamTypes.put( "url", mark );

			// Record info from parameters that require fixup
			NodeList fragments = root.getElementsByTagName( "fragment" );
			// getElementsByTagName searches the whole tree, so fragments nested at any depth are
			// included.
			for ( int i = 0; fragments != null && i < fragments.getLength(); ++i )
			{
				Element frag = (Element)fragments.item( i );
				
				// Get the fragment ID
				String fragId = frag.getAttribute( "id" );
				
				// Find the parameters section
				Element params = (Element)getFirstChildElementWithName( frag, "parameters" );
				// A fragment without a parameters child element contributes nothing.
				if ( params != null )
				{
					// Iterate the parameters
					NodeList paramElements = params.getElementsByTagName( "parameter" );
					for ( int j = 0; paramElements != null && j < paramElements.getLength(); ++j )
					{
						Element param = (Element)paramElements.item( j );
						
						// Get the parameter name and type
						String paramName = param.getAttribute( "name" );
						// DOM getAttribute returns an empty string for a missing attribute, and an
						// empty type is not in the table, so parameters without a type are
						// skipped.
						String paramType = param.getAttribute( "type" );

						// Add the information for interesting parameter types to the result set.
						if ( paramType != null && fixupParamTypes.containsKey( paramType ) )
						{
							addFragmentParamToFixupList( rsetFragmentParams, libDDocName, fragId, paramName, paramType );
						}
					}
				}
			}
		}
	}

	/**
	 * Load an XML file into the DOM representation.
	 */
	public Document loadXmlIntoDOM( String fileName ) throws ServiceException
	{
		Document dom = null;

		try
		{
			// Uses the same hardening as loadDefaultDom. The try-with-resources block closes the
			// file stream once parsing ends.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true );
			SSCommon.hardenXmlFactory(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			SSCommon.setEmptyXmlEntityResolver(builder);
			try ( InputStream is = new FileInputStream( fileName ) )
			{
				dom = builder.parse(new InputSource( is ));
			}
		}
		catch ( Throwable t )
		{
			// Any failure, including a missing file, becomes a ServiceException naming the file,
			// with the original as its cause.
			String msg = LocaleUtils.encodeMessage( "csSSFailedToLoadFragmentLibIntoDOM", null, fileName );
			System.out.println(t.getMessage());
			throw new ServiceException( msg, t );
		}

		return dom;
	}

	/**
	 * Record the information about a fragment library parameter requiring fixup in the library name, fragment id,
	 * parameter name fragment library parameters result set.
	 */
	protected void addFragmentParamToFixupList( DataResultSet rsetFragmentParams, 
			                               String libDDocName, 
                                           String fragId, 
                                           String paramName, 
                                           String paramType )
	{
		// Positions 0 to 3 must follow the column order of the result set made from
		// FilterContext.FRAGMENT_FIXUP_PARAMS: library name, fragment ID, parameter name,
		// parameter type. A null argument leaves that column as createEmptyRow made it.
		Vector row = rsetFragmentParams.createEmptyRow();
		
		if ( libDDocName != null )
		{
			row.setElementAt( libDDocName, 0 );
		}
		if ( fragId != null )
		{
			row.setElementAt( fragId, 1 );
		}
		if ( paramName != null )
		{
			row.setElementAt( paramName, 2 );
		}
		if ( paramType != null )
		{
			row.setElementAt( paramType, 3 );
		}
		
		rsetFragmentParams.addRow( row );
	}

	/*
	 * Build the map needed for looking up JalviVex site IDs (native collection
	 * IDs) from legacy Site Studio IDs.  It is used for both upgrade fixup and for
	 * upgrading single files.
	 */
	protected void buildLegacySiteIdToSiteIdMap() throws ServiceException 
	{
		// Create the map and store it in the cached service
		Properties siteIdMap = new Properties();
		// The map is cached before it is filled, so the later builders always find it, even when
		// it stays empty.
		m_service.setCachedObject( "LegacySiteIdToSiteIdMap", siteIdMap );

		// Populate the map
		Vector ids = getAllSiteIds();
		if ( ids != null )
		{
			int count = ids.size();
			for ( int i = 0; i < count; ++i )
			{
				String id = (String)ids.get( i );
				
				// Each new site is checked for the legacy collection ID and instance attributes
				// that populateRootNode wrote.
				String legacyId = getSiteProperty( id, ATTRIBUTE_ORIGINAL_COLLECTION_ID );
				
				// If it has a legacy Site Studio ID, and the ID is for a site in this environment's instance find the jalvivex site id from the legacy ID.
				String instance = getSiteProperty( id, ATTRIBUTE_ORIGINAL_INSTANCE_NAME );
				String myInstance = SharedObjects.getEnvironmentValue("IDC_Name");
				
				// Only sites converted on this instance are mapped, and with no IDC_Name the map
				// stays empty. For example, a site with originalCollectionId 123 and an
				// originalInstance equal to IDC_Name, ignoring case, maps "123" to that site's ID.
				if ( myInstance != null && legacyId != null && legacyId.length() > 0 )
					{
					if (instance != null && myInstance.equalsIgnoreCase(instance))
						{
						siteIdMap.setProperty(legacyId, id);
						}
					}
			}
		}
	}

	/*
	 * Build the map needed for looking up JalviVex site IDs (native collection
	 * IDs) from legacy Site Studio node IDs.  It is used for both upgrade fixup and for
	 * upgrading single files.
	 */
	protected void buildLegacyNodeIdToSiteIdMap() throws ServiceException 
	{
		// Get the properties from the cached service
		Properties legacySiteIdMap = (Properties)m_service.getCachedObject( "LegacySiteIdToSiteIdMap" );
		// Needs LegacySiteIdToSiteIdMap to be cached already, so buildLegacySiteIdToSiteIdMap must
		// run first.
		Properties nodeIdToSiteIdMap = new Properties();
		m_service.setCachedObject( "LegacyNodeIdToSiteIdMap", nodeIdToSiteIdMap );

		// Populate the map.  This uses the LegacySiteIdToSiteIdMap to iterate over the relevant site DOM documents.
		Vector nodeIds = new Vector();
		// Iterates the map's values, which are the new site IDs. Node IDs are collected per site
		// into one reused vector that is cleared before each site. A node ID found in two sites
		// ends up mapped to whichever site is enumerated last.
		for ( Enumeration en = legacySiteIdMap.elements();
			  en != null && en.hasMoreElements(); )
		{
			String siteId = (String)en.nextElement();
			nodeIds.clear();
			getAllNodeIdsInSite( siteId, nodeIds, false );
			int count = nodeIds.size();
			for ( int i = 0; i < count; ++i )
			{
				String id = (String)nodeIds.get( i );

				nodeIdToSiteIdMap.setProperty( id, siteId );
			}
		}
	}

	/*
	 * Build the map needed for looking up the URLs for existing Site Studio nodes IDs.
	 * It is used for both upgrade fixup and for upgrading single files.
	 */
	void buildNodeIdToServerRelativeSiteUrlsMap() throws ServiceException 
	{
		// Get the properties from the cached service
		Properties legacySiteIdMap = (Properties)m_service.getCachedObject( "LegacySiteIdToSiteIdMap" );
		// All three maps are cached before being filled, so setupFixupCallback finds them even
		// when no site adds entries.
		Properties nodeIdToServerRelativeSiteUrlsMap = new Properties();
		m_service.setCachedObject( "NodeIdToRelativeUrlMap", nodeIdToServerRelativeSiteUrlsMap );
		Properties siteIdToServerRelativeSiteRootMap = new Properties();
		m_service.setCachedObject( "SiteIdToSiteRelativeRootMap", siteIdToServerRelativeSiteRootMap );
		Properties nodeIdToUrlPageNameMap = new Properties();
		m_service.setCachedObject( "NodeIdToUrlPageNameMap", nodeIdToUrlPageNameMap );
		
		// Populate the maps.  This uses the LegacySiteIdToSiteIdMap to iterate over the relevant site DOM documents.
		Vector nodeIds = new Vector();
		for ( Enumeration en = legacySiteIdMap.elements();
			  en != null && en.hasMoreElements(); )
		{
			String siteId = (String)en.nextElement();
			// Each site adds its root URL to one map, and its node URLs and page names to the
			// other two.
			addServerRelativeSiteRootToMap( siteId, siteIdToServerRelativeSiteRootMap );
			collectNodeUrlInfo( siteId, nodeIdToServerRelativeSiteUrlsMap, nodeIdToUrlPageNameMap );
		}
	}

	/*
	 * Compute the server-relative URL for the site root.
	 */
	protected void addServerRelativeSiteRootToMap( String m_siteId, 
			                                          Properties m_siteIdToServerRelativeSiteRootMap) 
		throws ServiceException 
	{
		// A null site ID adds nothing, and so does a site whose server-relative root is null.
		if ( m_siteId != null )
		{
			String serverRelativeSiteRoot = getServerRelativeSiteRoot( m_siteId );
			if ( serverRelativeSiteRoot != null )
			{
				m_siteIdToServerRelativeSiteRootMap.setProperty( m_siteId, serverRelativeSiteRoot );
			}
		}
	}

	protected void collectNodeUrlInfo( final String m_siteId, 
			                           final Properties m_nodeIdToServerRelativeSiteUrlMap,
			                           final Properties m_nodeIdToUrlPageNameMap)
		throws ServiceException 
	{
		// Final so the anonymous callback below can use it; every node URL under this root is
		// stored relative to it.
		final String m_serverRelativeSiteRoot = getServerRelativeSiteRoot( m_siteId );

		// The site info is reserved for the walk and always released in the finally block.
		SiteInfo siteInfo = reserveSiteInfo( m_siteId, false );
		try
		{
			Node hierarchyRoot = getHierarchyRootNode( siteInfo );
			verifyNodeSecurity( hierarchyRoot, 1 );
	
			HierarchyWalkerCallback callback = new HierarchyWalkerCallback()
			{
				public int callback( Node node, String relPath, int depth, int depthWithinExpiredNode )
					throws ServiceException
				{
					if ( node != null )
					{
						// Nodes without a nodeId contribute nothing to either map.
						String nodeId = getNodePropertyAllowMissing( node, "nodeId" );
						if ( nodeId != null )
						{
							String relativeSiteUrl = getServerRelativeUrl( m_siteId, node );
	
							if ( relativeSiteUrl != null )
							{
								// Strip off the server-relative portion
								if ( m_serverRelativeSiteRoot != null )
								{
									// For a site root of "/site/" and a node URL of
									// "/site/products/", the stored value is "products/". A URL
									// that does not start with the root is stored whole.
									if ( relativeSiteUrl.startsWith( m_serverRelativeSiteRoot ) )
									{
										relativeSiteUrl = relativeSiteUrl.substring( m_serverRelativeSiteRoot.length() );
									}
								}
	
								m_nodeIdToServerRelativeSiteUrlMap.setProperty( nodeId, relativeSiteUrl );
							}
	
							String urlPageName = getUrlPageName( node );
							// Only page names that differ from the default primary URL name are
							// stored, so a missing entry means the default.
							if ( !urlPageName.equals( SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME ) )
							{
								m_nodeIdToUrlPageNameMap.setProperty( nodeId, urlPageName );
							}
						}
					}
	
					return 0;
				}
	
				public int finishLevel( int depth )
				{
					return 0;
				}
	
				public void finish()
				{
				}
			};
	
			// The walker is built without a callback and given one before it walks.
			HierarchyWalker walker = new StandardHierarchyWalker( null, false );
			walker.setCallback( callback );
	
			// Walk the hierarchy
			walker.walk( hierarchyRoot );
		}
		finally
		{
			releaseSiteInfo( siteInfo, false );
		}
	}
	
	// The queue used for tracking the site upgrade progress
	public static final String UPGRADE_SITES_QUEUE_NAME = "UpgradeSitesQueue";

	// The directory representing the queue 
	protected static String m_workQueueDir = null;

	/**
	 * Every queue lives in the same "upgrade/" directory under the site config directory and is
	 * told apart by queue name. The directory path is computed once and kept in a static field.
	 */
	public static FileQueue  createWorkQueue( ) throws ServiceException
	{
		if ( m_workQueueDir == null )
		{
			m_workQueueDir = getSiteConfigDir() + "upgrade/";
			FileUtils.checkOrCreateDirectory( m_workQueueDir, 3 );
		}
		
		return new FileQueue( m_workQueueDir );
	}

	// The queue used for tracking the layout upgrade fixup progress
	public static final String FIXUP_LAYOUTS_QUEUE_NAME = "FixupLayoutsQueue";

	// The queue used for tracking the data file upgrade progress
	public static final String FIXUP_DATA_FILES_QUEUE_NAME = "FixupDataFilesQueue";

	/**
	 * Clear the work queue for the specified action type.
	 * 
	 * @param  workQueueActionType  the name of the queue to clear
	 */
	void clearWorkQueue( String workQueueActionType ) throws ServiceException, IOException 
	{
		SystemUtils.trace( UPGRADE_TRACE_SECTION, "Clearing work queue: " + workQueueActionType );
		
	    // Wrap the work queue directory with a file queue
		FileQueue fileQueue = createWorkQueue();

		// Remove all items for the queue
		if ( fileQueue.getCount( workQueueActionType ) > 0 )
		{
			// The queue is reserved for the whole clear and released in the finally block.
			fileQueue.reserve();
			try
			{
				FileMessageHeader message = new FileMessageHeader();
				String messageBody;
				String lastMessageId = null;
				// Deletes the first message until none remain. If a delete does not take effect,
				// the same ID comes back at index 0, and the lastMessageId test ends the loop
				// instead of letting it repeat forever.
				for ( ; ((messageBody = fileQueue.getMessageByIndex( 0, workQueueActionType, message, false  )) != null &&
						  (lastMessageId == null || !lastMessageId.equals( message.m_id ))); 
				      lastMessageId = message.m_id )
				{
					// Remove the node select queue entry
					fileQueue.deleteMessage( workQueueActionType, message.m_id );
				}
			}
			finally
			{
				fileQueue.release();
			}
		}
	}

	public static final String[] m_websitesFields = 
	{
		"xWebsites",
		"xDontShowInListsForWebsites"
	};

	/**
	 * Build the site work queue and perform database queries to retrieve all relevant Site Studio
	 * content files metadata.  Store the results in the content fixup queues.
	 */
	void buildWorkQueues() throws ServiceException, DataException, IOException 
	{
        DataBinder binder = null;

		// Remove all items for the queues
		clearWorkQueue( UPGRADE_SITES_QUEUE_NAME );
		// All three queues are emptied first, so a rebuild always starts from nothing, even for
		// content types whose option is now off.
		clearWorkQueue( FIXUP_LAYOUTS_QUEUE_NAME );
		clearWorkQueue( FIXUP_DATA_FILES_QUEUE_NAME );
		
		// Retrieve the upgrade options preferences
		try
		{
			getSiteUpgradeOptions();
		}
		catch ( ServiceException e )
		{
			e.printStackTrace();
		}
		// getSiteUpgradeOptions writes the options into the request binder. A missing value,
		// including one left out after a read failure, counts as false.
		boolean upgradeSites = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 0 ][ 0 ] ), false );
		boolean upgradeRootSite = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 1 ][ 0 ] ), false );
		boolean upgradeLayouts = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 2 ][ 0 ] ), false );
		boolean upgradeDataFiles = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 3 ][ 0 ] ), false );
		boolean populateWebsiteSectionFromCollectionID = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 4 ][ 0 ] ), false );
			
		// Build the sites queue
		if ( upgradeSites )
		{
			buildSiteWorkQueues();
		}

		// Build the layout fixup queue
		if ( !upgradeLayouts )
		{
			SystemUtils.infoEx( LocaleUtils.encodeMessage( "csSSLayoutUpgradeSkipped", null ), UPGRADE_APP_NAME );
		}
		else
		{
			FileQueue fileQueue = createWorkQueue();

			binder = new DataBinder();
			binder.putLocal( SSCommon.getWebsiteObjectTypeName(), "Layout File" );
			// QssLatestWebContent is run with the website object type field set to "Layout File",
			// and each row becomes one queue entry.
			ResultSet rset = m_workspace.createResultSet( "QssLatestWebContent", binder );
			
			if ( rset != null && !rset.isEmpty() )
			{
				fileQueue.reserve();
				try
				{
					// Get field indexes
					int docNameIndex = ResultSetUtils.getIndexMustExist( rset, "dDocName" );
					int docIdIndex = ResultSetUtils.getIndexMustExist( rset, "dID" );
						
					// Build the work queue contents for each layout
					for ( rset.first(); rset.isRowPresent(); rset.next() ) 
					{ 
						// Get the docName and docId
						String dDocName = rset.getStringValue( docNameIndex );
						String dID = rset.getStringValue( docIdIndex );
	
						// Each message uses dID as its ID and dDocName as its body;
						// processContentWorkQueue reads them back that way.
						if ( m_debugUpgradeDocName == null || dDocName.equalsIgnoreCase( m_debugUpgradeDocName ) )
						{
							// Append a queue entry
							fileQueue.appendMessage( FIXUP_LAYOUTS_QUEUE_NAME, dID, dDocName );
						}
					}
				}
				finally
				{
					fileQueue.release();
				}
			}
		}

		// Build the data file fixup queue
		if ( !upgradeDataFiles )
		{
			SystemUtils.infoEx( LocaleUtils.encodeMessage( "csSSDataFileUpgradeSkipped", null ), UPGRADE_APP_NAME );
		}
		else
		{
			binder = new DataBinder();
			FileQueue fileQueue = createWorkQueue();

			binder.putLocal( SSCommon.getWebsiteObjectTypeName(), "Data File" );
			// Same query and entry layout as for layouts, with the object type "Data File".
			ResultSet rset = m_workspace.createResultSet( "QssLatestWebContent", binder );
			
			if ( rset != null && !rset.isEmpty() )
			{
				fileQueue.reserve();
				try
				{
					// Get field indexes
					int docNameIndex = ResultSetUtils.getIndexMustExist( rset, "dDocName" );
					int docIdIndex = ResultSetUtils.getIndexMustExist( rset, "dID" );
						
					// Build the work queue contents for each data file
					for ( rset.first(); rset.isRowPresent(); rset.next() ) 
					{ 
						// Get the docName and docId
						String dDocName = rset.getStringValue( docNameIndex );
						String dID = rset.getStringValue( docIdIndex );
	
						if ( m_debugUpgradeDocName == null || dDocName.equalsIgnoreCase( m_debugUpgradeDocName ) )
						{
							// Append a queue entry
							fileQueue.appendMessage( FIXUP_DATA_FILES_QUEUE_NAME, dID, dDocName );
						}
					}
				}
				finally
				{
					fileQueue.release();
				}
			}
		}
	}
	
	/**
	 * Build the work queue of legacy sites that have not yet been upgraded.
	 */
	void buildSiteWorkQueues() throws ServiceException, DataException, IOException 
	{
		// Populate queue.  First populate a hash table with all sites.
		// Then remove sites that have already been upgraded.
		FileQueue fileQueue = createWorkQueue();

		// The queue gets every legacy site except those already converted on this instance, so
		// rebuilding the queues does not upgrade a site twice.
		ResultSet rsetSites = getLegacySitesEx();
		if ( rsetSites != null && !rsetSites.isEmpty() )
		{
			// Populate a hash table with the id,label for each site
			Hashtable siteTable = new Hashtable();
		
			// Keyed by collection ID, with the collection name as the value; a repeated ID keeps
			// its last name.
			for ( rsetSites.first(); rsetSites.isRowPresent(); rsetSites.next() ) 
			{ 
				String id = ResultSetUtils.getValue( rsetSites, "dCollectionID" );
				String label = ResultSetUtils.getValue( rsetSites, "dCollectionName" );
				siteTable.put( id, label );
			}

			// Remove all sites that were upgraded by this instance in the current install.
			// Get the list of site IDs
			Vector ids = getAllSiteIds();
			for ( int i = 0; ids != null && i < ids.size( ); ++i )
			{
				String id = (String)ids.elementAt( i );

				String legacyId = getSiteProperty( id, ATTRIBUTE_ORIGINAL_COLLECTION_ID );
				
				// If it has a corresponding entry in the sites table, check the instance.
				if ( legacyId != null && siteTable.containsKey( legacyId ))
				{
					String serverInstanceName = SharedObjects.getEnvironmentValue( "IDC_Name" );
					
					if ( serverInstanceName != null )
					{
						// If it also matches the site's instance name (don't remove sites from other environments)
						String siteInstanceName = getSiteProperty( id, ATTRIBUTE_ORIGINAL_INSTANCE_NAME );
	
						// Sites converted on another instance keep their entry, so a legacy site
						// with the same ID on this server is still queued.
						if ( siteInstanceName != null && serverInstanceName.equalsIgnoreCase( siteInstanceName ) )
						{
							// Remove the site entry from the site table
							siteTable.remove( legacyId );
						}
					}
				}
			}
			
			// Add all sites remaining in the siteTable to the site queue.
			fileQueue.reserve();
			try
			{
				// Hashtable order is unspecified, so sites are not queued in ID order. Each
				// message uses the site ID as its ID and the label as its body.
				for ( Enumeration en = siteTable.keys(); en.hasMoreElements(); )
				{
					String id = (String)en.nextElement();
					String label = (String)siteTable.get( id );

					// Append a queue entry
					fileQueue.appendMessage( UPGRADE_SITES_QUEUE_NAME, id, label );
				}
			}
			finally
			{
				fileQueue.release();
			}
		}
	}

	/**
	 * Return the number of documents and sites that will be upgraded.
	 */
	public void getUpgradeItemCount() throws ServiceException, IOException 
	{
		// Return the count of items to be processed
		int count = getUpgradeItemCountEx();
		
		// getUpgradeItemCountEx also sets the per-queue counts as separate locals.
		m_binder.putLocal( "upgradeItemCount", "" + count );
	}

	/**
	 * Return the number of documents and sites that will be upgraded.
	 */
	public int getUpgradeItemCountEx() throws ServiceException, IOException 
	{
        // Reads the queue sizes without reserving the queue. For 2 sites, 10 layouts and 3 data
        // files the total is 15.
        int count = 0;
		
		// Open the work queue.
		FileQueue fileQueue = createWorkQueue();

		int sitesCount = fileQueue.getCount( UPGRADE_SITES_QUEUE_NAME );
		m_binder.putLocal( "ssSiteUpgradesCount", "" + sitesCount );
		count += sitesCount;
		
		int layoutsCount = fileQueue.getCount( FIXUP_LAYOUTS_QUEUE_NAME );
		m_binder.putLocal( "ssLayoutFixupsCount", "" + layoutsCount );
		count += layoutsCount;
		
		int dataFilesCount = fileQueue.getCount( FIXUP_DATA_FILES_QUEUE_NAME );
		m_binder.putLocal( "ssDataFileFixupsCount", "" + dataFilesCount );
		count += dataFilesCount;

		return count;
	}

	/**
	 * Perform separate processing for the site, layout, and data file work queues.
	 */
	void processWorkQueues() throws ServiceException, DataException, IOException  
	{
		// Order matters here. Sites are checked in first so that the maps built next from
		// getAllSiteIds include them. The maps are built before setupFixupCallback hands them to
		// the filter context, and the fragment list needs that context.
		issueUpgradeStartingMessage( );

		// Process items in the upgrade sites queue
		processUpgradeSitesWorkQueue( );
		
		// Build the data structures needed for content processing
		buildLegacySiteIdToSiteIdMap();
		buildLegacyNodeIdToSiteIdMap();
		buildNodeIdToServerRelativeSiteUrlsMap();
		setupFixupCallback();
		buildFragmentParameterFixupList( true );

		// Check the options to see if the website section needs to be populated.
		getSiteUpgradeOptions();	
		// When the populate option is on, the website section values are set in the database
		// before the content queues run.
		boolean populateWebsiteSectionFromCollectionID = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 4 ][ 0 ] ), false );

		if ( populateWebsiteSectionFromCollectionID )
		{
			populateWebsiteSectionFromCollectionID();
		}

		// Process items in the layout fixups and data file fixups queues
		processContentWorkQueues( );
		
		// Reached only when every phase finishes without an exception; a cancel or pause leaves
		// earlier through checkCancel.
		SystemUtils.infoEx( LocaleUtils.encodeMessage( "csSSFinishedUpgradeProcessing", null ), UPGRADE_APP_NAME );
	}

	void issueUpgradeStartingMessage() 
	{
		// Include the number of items to be upgraded in the starting message.
		try
		{
		    // The counts are read only for the log message; any error just leaves the message out.
		    FileQueue  fileQueue = createWorkQueue(); 
	
		    // Get the counts of each upgrade type
		    int sitesCount = fileQueue.getCount( UPGRADE_SITES_QUEUE_NAME );
		    int divlaCount = fileQueue.getCount( FIXUP_LAYOUTS_QUEUE_NAME );
		    int datafileCount = fileQueue.getCount( FIXUP_DATA_FILES_QUEUE_NAME ); 

		    // Produce the message using the formatted counts
		    SystemUtils.infoEx( LocaleUtils.encodeMessage( "csSSStartingUpgradeCount", 
				                                           null, 
				                                           new String [] { sitesCount+"", 
				                                        	               divlaCount+"", 
				                                        	               datafileCount+"" } ), 
				    UPGRADE_APP_NAME );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Process items in the upgrade sites queue.
	 */
	void processUpgradeSitesWorkQueue( ) throws ServiceException 
	{
		// The catch below wraps every exception from this phase, including one from checkCancel,
		// in a ProjectUpgradeException.
		try
		{
			// Ensure that Site Studio project metadata fields have been configured before
			// recording info in them.
			SSServiceHandler.verifyProjectDefaultMetadataIsConfigured();

			// Check for cancel
			checkCancel();
	
			// Process items in the site queue
			FileQueue fileQueue = createWorkQueue();
			FileMessageHeader message = new FileMessageHeader();
			String siteId;
			// Each entry is deleted only after its site has been checked in, so a failure leaves
			// it in the queue for a later continue.
			while ( (siteId = fileQueue.getFirstAvailableMessage( UPGRADE_SITES_QUEUE_NAME, true, message ) ) != null )
			{
				// Get the site ID reserved for this message
				siteId = message.m_id;
	
				SystemUtils.infoEx( LocaleUtils.encodeMessage( "csSSUpgradingLegacySite", null, siteId ), UPGRADE_APP_NAME );
				
				// upgradeSite reads the legacy ID from the request binder, so it is set anew for
				// each entry.
				m_binder.putLocal( "siteId", siteId );
	
				// Build the new site's .ssproject DOM metadata
				String siteDdt = upgradeSite();
				String siteName = m_binder.getLocal( "newSiteId" );
				String siteLabel = m_binder.getLocal( "newSiteLabel" );
				
				// Complete the checkin from the site studio sysadmin account
				checkinNewSite( siteName, siteLabel, siteDdt );
	
				String completionMsg = siteName;
	
				// Delete the site work queue entry
				fileQueue.deleteMessage( UPGRADE_SITES_QUEUE_NAME, message.m_id );
				
				// Check for cancel
				checkCancel();
			}
		}
		catch ( Exception e )
		{
			throw new ProjectUpgradeException( e );
		}
	}

	/**
	 * For checkin of upgrade sites, ensure a DocName can be generated.
	 */
	public void  generateSiteDocName() throws ServiceException 
	{
		// Runs only when the checkin supplied no dDocName. It tries "SS_PROJECT_<siteId>" and then
		// the bare site ID. It takes the first name that passes the URL segment check, fits
		// dDocName:maxLength (30 by default) and is not already in use.
		String dDocName = m_binder.getLocal( "dDocName" );
		if ( dDocName == null || dDocName.length() == 0 )
		{
			boolean resolved = false;
			
			// Get the siteID
			String siteId = m_binder.getLocal( "siteId" );

			// If we haven't resolved it yet and if we have a site ID
			if ( !resolved && siteId != null )
			{
				// Use an upgraded site name with or without an SS_PROJECT prefix
				String[] prefixes = new String[]{ "SS_PROJECT_", "" };
				for ( int j = 0; !resolved && j < prefixes.length; ++j )
				{
					// For site 1234 this tries "SS_PROJECT_1234" (15 characters) first. A
					// 20-character ID gives 31 characters with the prefix, too long at the
					// default, so the bare ID is tried instead.
					String projName = prefixes[j] + siteId;
	
					// Check name validity
					if ( Validation.checkUrlFileSegment( projName ) == 0 )
					{
						// Check length.  Must not truncate the body, since
						// it must match the original site ID
						int maxDocNameLength = SharedObjects.getEnvironmentInt( "dDocName:maxLength", 30 );	
						if ( projName.length() <= maxDocNameLength )
						{
							// Check if the name is available
							DataBinder binderCheck = new DataBinder();
							binderCheck.putLocal( "dDocName", projName );
							try
							{
								ResultSet rset = m_workspace.createResultSet( "QdocName", binderCheck );
								
								// No QdocName row means the name is free. A DataException from the
								// query is swallowed and the next candidate is tried.
								if ( rset == null || !rset.isRowPresent() )
								{
									// It is available.
									resolved = true;
									m_binder.putLocal( "dDocName", projName );
								}
							}
							catch ( DataException ex )
							{
							}
						}
					}
				}
			}
			
			// Allow default generation if the upgraded name is not usable.
			if ( !resolved )
			{
				// Site metadata does not map to an upgraded site.
				m_binder.putLocal( "IsAutoNumber", "1" );
			}
		}
	}
		
	/**
	 * After constructing the upgraded site metadata DOM representation, perform a checkin
	 * of the site metadata as sysadmin.
	 * 
	 * @param siteName  the unique name of the site, without an SS_PROJECT or other system prefix
	 * @param siteLabel  the label of the site
	 * @param siteDdt  the (temporary) location of the DDT site metadata
	 */
	void checkinNewSite( String siteName, String siteLabel, String siteDdt ) throws ServiceException 
	{
		// Build the service binder
		DataBinder binder = new DataBinder();
		
		String dstName = siteName;

		// SS_CHECKIN_UPGRADED_SITE receives the legacy ID as both siteId and siteName, with the
		// DDT file's name and full path as the primary file.
		binder.putLocal( "IdcService", "SS_CHECKIN_UPGRADED_SITE" );
		binder.putLocal( "siteId", dstName );
		binder.putLocal( "siteName", dstName );
		if ( siteLabel != null )
		{
			binder.putLocal( "siteLabel", siteLabel );
		}
		binder.putLocal( "primaryFile", FileUtils.getName( siteDdt ) );
		binder.putLocal( "primaryFile:path", siteDdt );
		// dDocAuthor is fixed to sysadmin, matching the account the service runs as.
		binder.putLocal( "dDocAuthor", "sysadmin" );

		// Execute the service as sysadmin
		executeServiceAsSysadmin( binder );

		// A failed checkin throws, which keeps the site's queue entry.
		if ( !SSCommon.commandSucceeded( binder ) )
		{
			String msg = LocaleUtils.encodeMessage( "csSSUpgradeCheckinFailed", null, dstName );
			throw new ServiceException( msg );
		}
	}

	/**
	 * Process content items in the layout fixups and data file fixups queues.
	 */
	void processContentWorkQueues( ) throws ServiceException, DataException, IOException 
	{
		// Layouts are processed before data files; both use the same queue directory.
		FileQueue fileQueue = createWorkQueue();
		
		processContentWorkQueue( fileQueue, FIXUP_LAYOUTS_QUEUE_NAME );
		processContentWorkQueue( fileQueue, FIXUP_DATA_FILES_QUEUE_NAME );
	}
	
	protected void setupFixupCallback()
	{
		// Set up the filter context needed for page fixup functions
		FilterContext context = new FilterContext();
		// The context is cached so buildFragmentParameterFixupList and processContentWorkQueue can
		// fetch it by name.
		m_service.setCachedObject( "UpgradeFilterContext", context );
		
		// Store info from the cached service needed by the filter context
		Properties legacySiteIdMap = 
			 (Properties)m_service.getCachedObject( "LegacySiteIdToSiteIdMap" );
		Properties legacyNodeIdMap = 
			(Properties)m_service.getCachedObject( "LegacyNodeIdToSiteIdMap" );
	    Properties nodeIdToServerRelativeSiteUrlsMap = 
	    	(Properties)m_service.getCachedObject( "NodeIdToRelativeUrlMap" );
	    Properties nodeIdToUrlPageNameMap = 
	    	(Properties)m_service.getCachedObject( "NodeIdToUrlPageNameMap" );
	    Properties siteIdToServerRelativeSiteRootMap = 
	    	(Properties)m_service.getCachedObject( "SiteIdToSiteRelativeRootMap" );
		// The maps are passed by reference from the service cache, so the build methods must have
		// run first; a map not yet built is passed as null.
		context.setLegacySiteIdMap(legacySiteIdMap);
		context.setLegacyNodeIdMap(legacyNodeIdMap );
		context.setNodeIdToSiteRelativeUrlMap(nodeIdToServerRelativeSiteUrlsMap );
		context.setSiteIdToSiteRelativeRootMap(siteIdToServerRelativeSiteRootMap);
		context.setNodeIdToUrlPageNameMap(nodeIdToUrlPageNameMap);
		context.setWorkspace( m_service.getWorkspace() );

		// Get the link options
		try
		{
			// Retrieve the upgrade options preferences
			getSiteUpgradeOptions();
	
			// Apply the link fixup options
			boolean fixupLinks = StringUtils.convertToBool( m_binder.getLocal( UPGRADE_OPTIONS[ 6 ][ 0 ] ), false );
			context.setFixupLinks( fixupLinks );
			
			// "functions", "tokens" and "paths" select link formats 2, 3 and 1, ignoring case. Any
			// other value leaves the context's format unchanged.
			String linkType = m_binder.getLocal( UPGRADE_OPTIONS[ 7 ][ 0 ] );
			if ( linkType != null )
			{
				if (linkType.equalsIgnoreCase( "functions" ) )
				{
					context.setLinkFormat( 2 );
				}
				else if (linkType.equalsIgnoreCase( "tokens" ) )
				{
					context.setLinkFormat( 3 );
				}
				else if (linkType.equalsIgnoreCase( "paths" ) )
				{
					context.setLinkFormat( 1 );
				}
			}
		}
		catch ( ServiceException e )
		{
			// If the options cannot be read, the link settings keep the context's own defaults and
			// setup continues.
			e.printStackTrace();
		}
		
		// Initialize the content callback to be used with these upgrade items
	    SiteUpgradeContentCallback callback = new SiteUpgradeContentCallback();
	    // The callback shares the same context, so both see one set of maps and options.
	    m_service.setCachedObject( "UpgradeContentCallback", callback );
	    callback.setFilterContext(context);
	}

	/**
	 * Process layout and data file docs.
	 */
	void processContentWorkQueue( FileQueue fileQueue, String queueName ) throws ServiceException, DataException, IOException 
	{
		// Check for cancel
		checkCancel();
		
		// Handle each item in the queue
		FilterContext context = (FilterContext)m_service.getCachedObject( "UpgradeFilterContext" ); 
	    // Both objects must already be cached by setupFixupCallback.
	    ContentCallback callback = (ContentCallback)m_service.getCachedObject( "UpgradeContentCallback" );

		// Queue item identifiers
		String dDocName = null;
		String dID = null;
		
		// The finally block notifies the indexer once per queue, whether the loop ends normally,
		// by cancel or pause, or by error.
		try
		{
			FileMessageHeader message = new FileMessageHeader();
			String messageBody;
			// The body is the dDocName and the message ID is the dID, as written by
			// buildWorkQueues.
			while ( (messageBody = fileQueue.getFirstAvailableMessage( queueName, true, message ) ) != null )
			{
				// Get the content ID reserved for this message
				dDocName = messageBody;
				dID = message.m_id;
				
				try
				{
					SystemUtils.trace( UPGRADE_TRACE_SECTION, "Processing " + queueName + " work queue item: " + dDocName );
					
					processContentWorkQueueItem( dDocName, dID, context, callback );
				}
				catch ( Exception ex )
				{
					// A failing item is logged as a warning and still removed from the queue
					// below, so it is not retried on continue.
					SystemUtils.warningEx( ex, LocaleUtils.encodeMessage( "csSSUpgradeContentItem", null, dDocName, dID ), UPGRADE_APP_NAME );
				}
				
				// Remove queue entry
				fileQueue.deleteMessage( queueName, message.m_id );
				
				// Check for cancel
				checkCancel();
			}
		}
		finally
		{
			// Notify the indexer of new content
			notifyIndexer();
		}
	}

	/**
	 * Process a work queue item.
	 */
	void processContentWorkQueueItem( String dDocName, 
			                          String dID, 
			                          FilterContext context,
			                          ContentCallback callback ) throws ServiceException, DataException  
	{
		ResultSet rset = null;
		
		// Get information about the document
		DataBinder binder = new DataBinder();
		binder.putLocal( "dDocName", dDocName );
		binder.putLocal( "dID", dID );
		// QdocInfo is queried by dDocName and dID; if it returns no row, the item is skipped
		// without a message.
		rset = m_workspace.createResultSet( "QdocInfo", binder );
		if ( rset != null && !rset.isEmpty() )
		{
			// The rows are copied into a DataResultSet so fixupJalviVexFields can change values
			// in place. The same copy then serves as DOC_INFO for the checkin or metadata update.
			DataResultSet drset = new DataResultSet();
			drset.copy( rset );
			binder.addResultSet( "DOC_INFO", drset );
			rset = drset;

			// Populate the binder with the primary file path
			String primaryFilePath = DirectoryLocator.computeVaultPath( DirectoryLocator.computeVaultFileName( binder ), binder );
			binder.putLocal( "originalPath", primaryFilePath );

			// This check runs before any change or debug copy, so a checked-out or unreleased item
			// is skipped with an error.
			ensureItemIsReadyForCheckIn( dDocName, dID, drset );

			// Fix up site studio specific fields
			boolean changesMade = fixupJalviVexFields( dDocName, drset );			

			// Copy the original file to the debug directory
			if ( m_debugUpgradeOrigDir != null )
			{
				File destFile = new File( m_debugUpgradeOrigDir + FileUtils.getName( primaryFilePath ) );
				FileUtils.copyFile( new File( primaryFilePath ), destFile, true );
			}

			// Fix up the web content page file.
			int changes = 0;
			try
			{
				// Returns true only if the content filter reports changes; the fixed file path is
				// then in fixedPath.
				boolean fixup = fixupWebContentFile( dDocName, primaryFilePath, binder, context, callback );

				String primaryFilePathFixedup = binder.getLocal( "fixedPath" );
					
				// Copy the fixed up original file 
				if ( m_debugUpgradeFixedDir != null )
				{
					File destFile = new File( m_debugUpgradeFixedDir + FileUtils.getName( primaryFilePath ) );
					FileUtils.copyFile( new File( primaryFilePathFixedup ), destFile, true );
				}

				String trace = null;

				// If the file changed, a full checkin is made, and it also carries any field
				// changes because the edited DOC_INFO is mapped into it. If only fields changed,
				// just the metadata is updated. Otherwise nothing is written.
				if ( fixup && primaryFilePathFixedup != null )
				{				
					trace = LocaleUtils.encodeMessage( "csSSUpgradeCheckin", null, dDocName, dID );
	
					checkinDocument( dDocName, binder, primaryFilePathFixedup );
				}
				else if ( changesMade )
				{
					trace = LocaleUtils.encodeMessage( "csSSUpgradeUpdateMetadata", null, dDocName, dID );
	
					updateMetadata( dDocName, binder );
				}
				else
				{
					trace = LocaleUtils.encodeMessage( "csSSUpgradeNoChange", null, dDocName, dID );
				}

				// Trace the action performed
				if ( trace != null )
				{
					SystemUtils.infoEx( trace, UPGRADE_APP_NAME );
				}
			}
			finally
			{
				// Clean up temp files 
				binder.cleanUpTempFiles();
			}
		}
	}

	/**
	 * Fix up the specified layout or data file, returning true and updating
	 * the binder if changes have been made.
	 * 
	 * @return true if changes have been made to the file; false otherwise
	 */
	boolean fixupWebContentFile( String dDocName, 
	                             String primaryFile, 
	                             DataBinder binder,
			                     FilterContext context,
			                     ContentCallback callback ) throws ServiceException, DataException  
	{
		// Returns false without touching the file when ssPreWebContentFixup returns non-zero, and
		// ssPostWebContentFixup is then not run either.
		boolean changesMade = false;
		
		SystemUtils.trace( UPGRADE_TRACE_SECTION, "Processing file: " + dDocName + " (" + primaryFile + ")" );

		// Allow filters to process the item before the fixup
	    int ret = 
	        PluginFilters.filter( "ssPreWebContentFixup", m_service.getWorkspace(), binder, m_service );

	    if ( ret == 0 )
	    {
			// Load the page file content, and process each tag from the page file.
			String tempPath = FileUtils.directorySlashes( DataBinder.getTemporaryDirectory() );
			
			// Get a fixed-up copy of the file.
			String fixedupPath = tempPath + binder.getNextFileCounter();
			
			// Fix up the content using a standard filter object.
			binder.addTempFile( fixedupPath );
			
			// The output file is registered as a temporary file before it is written, so
			// cleanUpTempFiles removes it even when filtering fails.
			InputStream is = null;
			OutputStream os = null;
			
			try
			{
				is = new FileInputStream( primaryFile );
				os = new FileOutputStream( fixedupPath );
				
				// The context is told which file it is working on before filtering, since one
				// context is shared by every item.
				context.setFileInfo( dDocName, primaryFile, binder );
				
				ContentFilter contentFilter = new HtmlContentFilter();
				contentFilter.setContentCallback( callback );
				contentFilter.setFilterContext(context);	
				
				// filterContent writes the filtered content to the output and returns whether
				// anything changed. fixedPath is set only when it completes.
				changesMade = contentFilter.filterContent( is, os );
				
				// Update the binder to contain the fixed-up file as "fixedPath"
				binder.putLocal( "fixedPath", fixedupPath );
			}
			catch ( Exception ex )
			{
				// Any error leaves changesMade false, so the file itself is not checked in for
				// this item.
				SystemUtils.errorEx( ex, LocaleUtils.encodeMessage( "csSSUpgradeFileError", null, dDocName ), UPGRADE_APP_NAME );
				ex.printStackTrace();
				changesMade = false; 
			}
			finally
			{
				try
				{
					// Each stream is closed in its own try, so a failure closing the input still
					// lets the output close.
					if ( is != null ) is.close();
				}
				catch ( Exception ex )
				{
					SystemUtils.errorEx( ex, "!csSSErrorClosingInputStream", UPGRADE_APP_NAME );
				}
				try
				{
					if ( os != null ) os.close();
				}
				catch ( Exception ex )
				{
					SystemUtils.errorEx( ex, "!csSSErrorClosingOutputStream", UPGRADE_APP_NAME );
				}
			}
			// Runs after every attempted fixup, including a failed one.
			PluginFilters.filter( "ssPostWebContentFixup", m_service.getWorkspace(), binder, m_service );
	    }

		SystemUtils.trace( UPGRADE_TRACE_SECTION, "\tFinished file: " + dDocName + (changesMade ? " - made fixup changes" : " - no changes") );

		return changesMade;
	}

	/**
	 * Verify that the item is not checked out and is in a state that allows a checkin.
	 */
	void ensureItemIsReadyForCheckIn( String dDocName, String dID, ResultSet rset  )  throws ServiceException
	{
		// A checked-out item is rejected with an error log, and the upgrade does not check it in.
		String isCheckedOutStr = ResultSetUtils.getValue( rset, "dIsCheckedOut" );
		boolean isCheckedOut = StringUtils.convertToBool( isCheckedOutStr, false );
		if ( StringUtils.convertToBool( isCheckedOutStr, false ) )
		{
			String msg = LocaleUtils.encodeMessage( "csSSUpgradeAlreadyCheckedOut", null, dDocName );
			SystemUtils.errorEx( null, msg, UPGRADE_APP_NAME );

			throw new ServiceException( msg );
		}
		else
		{
			// Verify that the state is RELEASED
			String releaseState = ResultSetUtils.getValue( rset, "dReleaseState" );
			String docState = ResultSetUtils.getValue( rset, "dStatus" );
			if (( releaseState != null) && (docState != null) ) {
				// Throws only when dStatus is not RELEASED and dReleaseState is neither U nor I.
				// For example, dStatus EDIT with dReleaseState E is rejected, while dStatus EDIT
				// with dReleaseState U passes. If either value is null, no state check is made.
				if  ( (( !docState.equals("RELEASED" )) && (!releaseState.equals( "U" ))) && (!releaseState.equals(  "I" )) )
				{
					// Not RELEASED, Unavailable, or Incomplete state.  Bad.
					String msg = LocaleUtils.encodeMessage( "csSSUpgradeNotReleasedState", null, dDocName );
					throw new ServiceException( msg );
				}
			}
		}
	}
	
	/**
	 * Checkin an updated document to the content server as the jalvivex sysadmin.
	 */
	public void checkinDocument( String dDocName, 
			                      DataBinder binder,
			                      String primaryFilePath ) throws ServiceException, DataException
	{		
		// Get document info
		ResultSet rsetDocInfo = binder.getResultSet( "DOC_INFO" );
		if ( rsetDocInfo != null && !rsetDocInfo.isEmpty() && rsetDocInfo.first() )
		{
			// Get binder of document info
			DataBinder ciBinder = new DataBinder();
			// The DOC_INFO row, including any field changed by fixupJalviVexFields, becomes the
			// checkin's locals.
			SSCommon.mapResultSet( rsetDocInfo, ciBinder, true );		
			// Remove the revision label so that one is not required if metadata
			// has changed since last checkin.
			ciBinder.removeLocal( "dRevLabel" );
			
			// The checkin is sent with Action set to update, the fixed temporary file as
			// primaryFile:path and doFileCopy set. The caller removes that temporary file
			// afterwards with cleanUpTempFiles.
			ciBinder.putLocal( "IdcService", "CHECKIN_ARCHIVE_NO_NOTIFY" );
			ciBinder.putLocal( "Action", "update" );
			ciBinder.putLocal( "primaryFile:path", primaryFilePath );
			// dInDate is set to the current time, since zero days ago is now, formatted as an ODBC
			// date.
			ciBinder.putLocal( "dInDate", LocaleUtils.formatODBC(DateUtils.getDateXDaysAgo(0)) );
			ciBinder.putLocal( "doFileCopy", "1" );
			
			// Execute the service as sysadmin
			executeServiceAsSysadmin( ciBinder );

	        String statusText = ciBinder.getLocal( "StatusMessage" );
	        String status = ciBinder.getLocal( "StatusCode" );

	        boolean success = SSCommon.commandSucceeded( ciBinder );

	        if ( !success )
			{
				// The failure message includes the service's StatusMessage.
				String trace = LocaleUtils.encodeMessage( "csSSUpgradeCheckinFailed", statusText, dDocName );
				throw new ServiceException(trace);
			}
		}
		else
		{
			String msg = LocaleUtils.encodeMessage( "csSSUpgradeMissingDocInfo", null, dDocName );
			throw new ServiceException( msg );
		}
	}

	/**
	 * Update the metadata for a checked-in document
	 */
	public void  updateMetadata( String dDocName, 
			                   DataBinder binder) throws ServiceException, DataException 
	{		
		// Get document info
		ResultSet rsetDocInfo = binder.getResultSet( "DOC_INFO" );
		if ( rsetDocInfo != null && !rsetDocInfo.isEmpty() && rsetDocInfo.first() )
		{
			// Get binder of document info
			DataBinder udBinder = new DataBinder();
			
			// Add the dID and dRevLabel
			String[] fields = new String[]{ "dID", "dRevLabel" };
			// dID and dRevLabel are put first; mapResultSet then copies the whole DOC_INFO row,
			// including the changed website section field.
			for ( int i = 0; i < fields.length; ++i )
			{
				String field = fields[ i ];
				
				String value = ResultSetUtils.getValue( rsetDocInfo, field );
				if ( value != null )
				{
					udBinder.putLocal( field, value );
				}
			}
			
			SSCommon.mapResultSet( rsetDocInfo, udBinder, true );		
			
			udBinder.putLocal( "IdcService", "UPDATE_DOCINFO" );
			
			// Execute the service as sysadmin
			executeServiceAsSysadmin( udBinder );

	        String statusText = udBinder.getLocal( "StatusMessage" );
	        String status = udBinder.getLocal( "StatusCode" );

	        boolean success = SSCommon.commandSucceeded( udBinder );

	        if ( !success )
			{
				// A failed update throws with the service's StatusMessage; processContentWorkQueue
				// logs it and moves on.
				String trace = LocaleUtils.encodeMessage( "csSSUpgradeMetadataFailed", statusText, dDocName );
				throw new ServiceException(trace);
			}
		}
		else
		{
			String msg = LocaleUtils.encodeMessage( "csSSUpgradeMissingDocInfo", null, dDocName );
			throw new ServiceException( msg );
		}
	}

	/**
	 * Sent as sysadmin after each content queue. Any error is ignored, so it never replaces the
	 * queue's own outcome.
	 */
	protected void notifyIndexer()
	{
		try
		{
			// Notify the indexer
			DataBinder finishedBinder = new DataBinder();
			finishedBinder.putLocal( "IdcService", "NOTIFY_INDEXER" );

			// Execute the service as sysadmin
			executeServiceAsSysadmin( finishedBinder );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Obtain database connections
	 */
	public static boolean isJDBC()
	{
			// Reads the IsJdbc environment flag, which is false when absent.
			return SharedObjects.getEnvValueAsBoolean("IsJdbc",false);
	}
	public static JdbcManager getJdbcManager( ) throws DataException
	{
		// The manager is created once from the SystemDatabase provider while holding the
		// m_jdbcSync lock, and every later call reuses it. If init throws, the field stays null
		// and the next call tries again.
		synchronized (m_jdbcSync)
		{
			if(jdbcmanager != null)
				return jdbcmanager;
			Provider dbProvider = Providers.getProvider(
								"SystemDatabase");
			JdbcManager jdbc = new JdbcManager();
			jdbc.init(dbProvider);
			jdbcmanager = jdbc ;
			return jdbc;
		}
	}

	static JdbcManager jdbcmanager = null;
	/**
	 * The lock object for getJdbcManager.
	 */
	protected static int []m_jdbcSync = {0};
	
	/**
	 * Rebuild the document's jalviVex fields with the computed values.  
	 * Compute the xWebsites field in a form appropriate for native search.
	 * 
	 * @return  true if changes have been made; false otherwise
	 */
	protected boolean  fixupJalviVexFields( String dDocName, DataResultSet rset )
	{
		// Returns true only when the website section field is present and empty, the row has a
		// collection ID, and that ID is a key of LegacyNodeIdToSiteIdMap. The field then gets the
		// composite of the mapped site ID and the collection ID. A non-empty field is left alone.
		boolean changesMade = false;
		
		try
		{
			if ( rset != null && !rset.isEmpty() )
			{
				// Get the field name
				if ( rset.first() )
				{
					String websitesFieldName = SSCommon.getWebsiteSectionName();
					
					FieldInfo fi = new FieldInfo();
					if ( rset.getFieldInfo( websitesFieldName, fi ) )
					{
						String curValue = rset.getStringValue( fi.m_index );
						// Only an empty string counts as missing; a null value is also left
						// unchanged.
						if ( curValue != null && curValue.length() == 0 )
						{
							// Convert the site ID/node ID pair into a collection ID.
							String collectionID = ResultSetUtils.getValue( rset, SSCommon.getCustomCollectionIDName() );
							if ( collectionID != null && collectionID.length() > 0 )
							{
								// buildLegacyNodeIdToSiteIdMap builds this map. Before that it is
								// absent and nothing changes.
								Properties nodeToSiteIdMap = (Properties)m_service.getCachedObject( "LegacyNodeIdToSiteIdMap" );
								if ( nodeToSiteIdMap != null )
								{
									String legacySiteId = nodeToSiteIdMap.getProperty( collectionID );
									if ( legacySiteId != null && legacySiteId.length() > 0 )
									{
										String xWebsites = SSCommon.createCompositeId( legacySiteId, collectionID );
										if ( xWebsites != null )
										{
											// The value is set in the copied row only; the
											// database changes later through the checkin or
											// metadata update.
											rset.setCurrentValue( fi.m_index, xWebsites );
			
											changesMade = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch ( DataException ex )
		{
		}
		
		// A DataException, such as one for a missing column, is swallowed and reported as no
		// change.
		return changesMade;
	}

	/**
	 * Loop through all possible Site IDs and their associated websites in JalviVex 
	 * and issue an SQL statement for every NODE ID that has a legacy collection ID
	 * to add the SITE ID value to the xWebsites value
	 */
	protected void populateWebsiteSectionFromCollectionID() throws ServiceException 
	{
		// For every site, collects the node IDs made only of decimal digits and maps each to its
		// site ID. If a node ID appears in more than one site, the last site processed wins.
		Properties nodeIdToSiteIdMap = new Properties();
		
		// Get the collection info
		Properties oldNodeToIdcSiteIdMap = (Properties)m_service.getCachedObject( "LegacySiteIdToSiteIdMap" );
		
		// Populate the nodeID-to-site-ID cache from all sites
		Vector ids = getAllSiteIds();

		// Iterate over all sites, populating the map needed for the custom collectionID update.
		for ( int i = 0; ids != null && i < ids.size( ); ++i )
		{
			String siteId = (String)ids.elementAt( i );

			// Check for cancel
			checkCancel();

			// Each site's info is reserved only for the walk and released in the finally block,
			// even when checkCancel or the walk throws.
			SiteInfo siteInfo = reserveSiteInfo( siteId, false );
			try
			{
				Node hierarchyRoot = getHierarchyRootNode( siteInfo );

				// Walk the hierarchy, recording the valid legacy node IDs.
				HierarchyWalkerCallback nodeInfoCallback = new HierarchyWalkerCallback()
				{
					public int callback( Node currentNode, 
										 String relPath, 
										 int relLevel,
										 int depthWithinExpiredNode ) throws ServiceException 
					{
						if ( currentNode != null )
						{
							String nodeId = getNodePropertyAllowMissing( currentNode, "nodeId" );
							if ( nodeId != null )
							{
								// Non-numeric node IDs are left out of the map, so no SQL is
								// issued for them.
								if ( isValidLegacyNodeId( nodeId ) )
								{
									nodeIdToSiteIdMap.setProperty( nodeId, siteId );
								}
							}
						}
						return 0;
					}					
					public int finishLevel( int level )
					{
						return 0;
					}
					public void finish( )
					{
					}
				};
				
				HierarchyWalker walker = new StandardHierarchyWalker( nodeInfoCallback, false );
		
				// Walk the hierarchy
				walker.walk( hierarchyRoot );
			}
			finally
			{
				releaseSiteInfo( siteInfo, false );
			}
		}

		// Issue update statements using the populated hash table.
		Workspace ws = m_service.getWorkspace();
		long totalItemsUpdated = 0;
		// The request binder's locals are cloned and restored in the finally block because each
		// SQL run puts siteId and nodeId into them.
		Properties oldBinderProperties = (Properties)m_binder.getLocalData().clone();
		try
		{
			for ( Enumeration en = nodeIdToSiteIdMap.keys();
				  en.hasMoreElements(); )
			{
				// Check for cancel
				checkCancel();

				// Run into the db
				String nodeId = (String)en.nextElement();
				String siteId = nodeIdToSiteIdMap.getProperty( nodeId );
				
				try
				{
					// siteId and nodeId are put into the request binder just before the
					// ss_update_website_section_sql include is evaluated, and the resulting SQL is
					// run on the service workspace.
					m_binder.putLocal( "siteId", siteId );
					m_binder.putLocal( "nodeId", nodeId );
					String sql = SSCommon.getResourceInclude( "ss_update_website_section_sql", m_service );
					long itemsUpdated = ws.executeSQL( sql );
					totalItemsUpdated += itemsUpdated;
				}
				catch ( DataException e )
				{
					// A failing statement is printed and the loop goes on with the next node; a
					// cancel or pause ends the loop through checkCancel.
					e.printStackTrace();
				}
			}
		}
		finally
		{
			// Restore the binder's original properties
			m_binder.setLocalData( oldBinderProperties );
		}
	}

	/**
	 * Determine if the node ID has meaning in legacy JalviVex.
	 * 
	 * A valid node ID is a non-empty string of decimal digits.
	 */
	protected boolean isValidLegacyNodeId( String nodeId )
	{
		// For "123" this returns true. For "12a" it stops at the "a" and returns false. null and
		// "" return false.
		boolean isValid = false;

		if ( nodeId != null && nodeId.length() != 0 )
		{
			isValid = true;
			for ( int i = 0; i < nodeId.length(); ++i )
			{
				if ( "0123456789".indexOf( nodeId.charAt( i ) ) < 0 )
				{
					return false;
				}
			}
		}
		
		return isValid;
	}

	/*
	 * <p>Run the upgrade on a single layout file and present a diff with the diffable file.</p>
	 * 
	 * <p>This method takes the following service parameters:</p>
	 * 	   dDocName
	 * 	   DOC_INFO result set
	 */
	public void  getUpgradeDiff( ) throws ServiceException, DataException, IOException 
	{
		// Get the document name
		String dDocName = SSCommon.getRequiredLocal( m_binder, "dDocName" );
		
		// Copy web content document info
		ResultSet rsetDocInfo = m_binder.getResultSet( "DOC_INFO" );
		// Without a DOC_INFO row in the request, nothing is computed and no diff is returned.
		if ( rsetDocInfo != null && rsetDocInfo.first() )
		{
			// Compute the primary file path
			String primaryFilePath = DirectoryLocator.computeVaultPath( DirectoryLocator.computeVaultFileName( m_binder ), m_binder );
	
			DataBinder pageBinder = new DataBinder();
			pageBinder.putLocal( "dDocName", dDocName );
			// pageBinder shares the request's DOC_INFO result set object; the vault path above was
			// computed from the request binder.
			pageBinder.addResultSet( "DOC_INFO", rsetDocInfo );
	
			// Update the page file fixed up version and return the diff.
			buildLegacySiteIdToSiteIdMap();
			// Rebuilds every map and the filter context for this one request, and the fragment
			// list is built without cancel checks.
			buildLegacyNodeIdToSiteIdMap();
			buildNodeIdToServerRelativeSiteUrlsMap();
			setupFixupCallback();
			buildFragmentParameterFixupList( false );

			// Run the upgrade fixup
			FilterContext context = (FilterContext)m_service.getCachedObject( "UpgradeFilterContext" ); 
			// Link fixup is forced on regardless of the saved ssUpdateLinks option, so the diff
			// always includes link changes.
			context.setFixupLinks( true );
		    ContentCallback callback = (ContentCallback)m_service.getCachedObject( "UpgradeContentCallback" );

			try
			{
				// Complete the remediation process.
				boolean changed = 
					fixupWebContentFile( dDocName, primaryFilePath, pageBinder, context, callback );
	
				// When the file is unchanged, no diff is added to the response.
				if ( changed )
				{
					String primaryFileFixed = pageBinder.getLocal( "fixedPath" );
		
					// Copies both files into the debug directories, clearing them first and
					// inserting newlines. The two-argument getUpgradeDiff then compares the
					// original and fixed files.
					saveDebugFiles( primaryFilePath, primaryFileFixed, true, true );
		
					// Return the diff of the original, fixed pair
					getUpgradeDiff( primaryFilePath, primaryFileFixed );
				}
			}
			finally
			{
				// Clean up temp files created
				pageBinder.cleanUpTempFiles();
			}
		}
	}

	/**
	 * Re-reads both debug directories from the environment, overwriting the fields, and skips a
	 * directory that is not configured. bClear empties the directory first, and bMakeDiffable
	 * writes a ".nl" version of each copy. Errors are logged as a warning and never thrown.
	 */
	protected void saveDebugFiles( String primaryFilePath, String primaryFileFixed, boolean bClear, boolean bMakeDiffable )
	{
		try
		{
			m_debugUpgradeOrigDir = SharedObjects.getEnvironmentValue( "SSUpgradeOrigDir" );
			if ( m_debugUpgradeOrigDir != null ) 
			{
				FileUtils.checkOrCreateDirectory( m_debugUpgradeOrigDir, 5 );
	
				if ( bClear )
				{
					FileUtils.deleteDirectory( new File( m_debugUpgradeOrigDir ), false );
				}
	
				// The copy keeps the original file's name, so two files with the same name
				// overwrite each other.
				File destFile = new File( m_debugUpgradeOrigDir + FileUtils.getName( primaryFilePath ) );
				FileUtils.copyFile( new File( primaryFilePath ), destFile, true );
	
				// Convert the file to a diffable format
				if ( bMakeDiffable )
				{
					// The copy is left in place, and the diffable version is written beside it
					// with ".nl" appended to its name.
					addNewlinesToFile( destFile.getPath() );
				}
			}
			m_debugUpgradeFixedDir = SharedObjects.getEnvironmentValue( "SSUpgradeFixedDir" );
			if ( m_debugUpgradeFixedDir != null ) 
			{
				FileUtils.checkOrCreateDirectory( m_debugUpgradeFixedDir, 5 );
	
				if ( bClear )
				{
					FileUtils.deleteDirectory( new File( m_debugUpgradeFixedDir ), false );
				}
	
				File destFile = new File( m_debugUpgradeFixedDir + FileUtils.getName( primaryFilePath ) );
				FileUtils.copyFile( new File( primaryFileFixed ), destFile, true );
	
				// Convert the file to a diffable format
				if ( bMakeDiffable )
				{
					addNewlinesToFile( destFile.getPath() );
				}
			}
		}
		catch ( Exception e )
		{
			SystemUtils.warning( e, "Failed to save debug upgrade files." );
		}
	}
		
	/**
	 * Writes filePath plus ".nl", inserting a newline byte wherever ">" is directly followed by
	 * "<". For "<a><b>" the output is "<a>", a newline, then "<b>". The input file is not changed,
	 * and errors are printed and swallowed.
	 */
	void addNewlinesToFile( String filePath )
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream( filePath );
			os = new FileOutputStream( filePath + ".nl" );
			
			byte[] buf = new byte[500];
			int numRead = 0;
			// prevByte carries over between 500-byte reads, so a "><" pair split across two
			// buffers still gets its newline. Starting at zero means nothing is inserted before
			// the first byte.
			byte prevByte = (byte)0;
			while ( (numRead = is.read( buf )) > 0 )
			{
				for ( int i = 0; i < numRead; ++i )
				{
					byte b = buf[ i ];
					
					// Dump a newline byte before each tag if not already present
					if ( prevByte == (byte)'>' && b == (byte)'<' )
					{
						os.write( (byte)0x0a );
					}
					os.write( b );
					
					prevByte = b;
				}
			}			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Both streams are closed in the finally block whatever happened while copying.
			SSCommon.closeIO( is );
			SSCommon.closeIO( os );
		}
	}
}
