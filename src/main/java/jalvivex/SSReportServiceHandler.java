/*
 * Builds site reports by walking a site's node hierarchy and adding named result sets to a binder,
 * usually the request binder so they go back with the response. Each service entry point reserves
 * a SiteInfo, caches it on the service under "siteInfo" so nested helpers such as getNode can find
 * it, runs a fixed chain of generate steps, and releases the site in a finally block. The chain
 * depends on its order: SiteHierarchy feeds NodeInfo, NodeInfo feeds NodeLayouts and UrlDataFiles,
 * NodeLayouts feeds LayoutFragments, and LayoutFragments feeds FragmentAssets. Each step looks up
 * the earlier set by name in the shared binder, so missing input gives an empty output set rather
 * than an error. Errors while parsing a layout, data file or fragment library are caught, so one
 * bad document only drops its own rows.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.w3c.dom.Node;

/**
 * Inherits site reservation, node lookup, node property access and security checks from
 * SSUpgradeServiceHandler and calls them as its own members; the report methods below only combine
 * them into result sets.
 */
public class SSReportServiceHandler extends SSUpgradeServiceHandler
{
	/**
	 * Every later generator finds the hierarchy by this exact name in the binder, so renaming it
	 * silently empties NodeInfo and every set derived from it.
	 */
	static final String REPORT_SITE_HIERARCHY_RESULT_SET = "SiteHierarchy";
	static final String REPORT_NODE_ID_FIELD = "nodeId";
	static final String REPORT_NODE_LEVEL_FIELD = "level";
	static final String REPORT_NODE_NAME_PATH_FIELD = "namePath";
	/**
	 * The hierarchy callback finds each column's index with getFieldInfo, so the order here can
	 * change, but the names must stay as the downstream readers spell them.
	 */
	static final String []REPORT_HIERARCHY_DEFN_FIELD_NAMES = {REPORT_NODE_ID_FIELD, REPORT_NODE_LEVEL_FIELD, REPORT_NODE_NAME_PATH_FIELD};

	static final String REPORT_LAYOUTS_RESULT_SET = "NodeLayouts";
	static final String REPORT_DOC_NAME_FIELD = "dDocName";
	/**
	 * generateUrlLayoutsAndDataFilesReport writes NodeLayouts rows by position (0 nodeId, 1
	 * dDocName, 2 primary flag "1" or "0"), so reordering these names mislabels the stored values.
	 */
	static final String []REPORT_LAYOUTS_DEFN_FIELD_NAMES = {REPORT_NODE_ID_FIELD, REPORT_DOC_NAME_FIELD, "isPrimaryUrl"};
	/**
	 * UrlDataFiles, TemplateFiles and PlaceholderDefinitionFiles all use the three-column layout
	 * below, because one routine, addQueryParamValuesToReport, fills all of them by position.
	 */
	static final String REPORT_DATA_FILES_RESULT_SET = "UrlDataFiles";
	static final String REPORT_TEMPLATES_RESULT_SET = "TemplateFiles";
	static final String REPORT_PLACEHOLDER_DEFINITIONS_RESULT_SET = "PlaceholderDefinitionFiles";
	/**
	 * Kept identical to the layouts layout: position 0 is nodeId (empty for site-level entries), 1
	 * the referenced doc name, 2 the primary flag.
	 */
	static final String []REPORT_DATA_FILES_DEFN_FIELD_NAMES = {REPORT_NODE_ID_FIELD, REPORT_DOC_NAME_FIELD, "isPrimaryUrl"};
	/**
	 * The prefix plus a node id names one node's document set; for example node "12" gives
	 * "NodeDocuments_12".
	 */
	static final String REPORT_NODE_DOCS_RESULT_SET_PREFIX = "NodeDocuments_";
	static final String []REPORT_NODE_DOCS_DEFN_FIELD_NAMES = {REPORT_DOC_NAME_FIELD, "dDocTitle", "xWebsiteObjectType"};
	/**
	 * Index set mapping each node id to the name of its per-node documents set;
	 * generateDataFileAssetReport reads column 1 to find those sets.
	 */
	static final String REPORT_NODE_DOCS_RESULT_SET = "NodeDocumentsResultSets";
	static final String []REPORT_NODE_DOCS_RS_DEFN_FIELD_NAMES = {REPORT_NODE_ID_FIELD, "resultSetName"};
	static final String REPORT_LAYOUT_FRAGMENTS_RESULT_SET = "LayoutFragments";
	/**
	 * Compared against the lower-cased library attribute, so this prefix must stay lower case for
	 * any library to match.
	 */
	static final String FRAGMENTS_LIBRARY_PREFIX = "server:";
	/**
	 * addLayoutFragment writes these columns by position; generateFragmentAssetReport reads
	 * entries 1 and 2 of this array by name to find the library and fragment id.
	 */
	static final String []REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES = {"layoutDocName", "fragmentLibraryDocName", "fragmentId"};
	static final String REPORT_FRAGMENT_ASSETS_RESULT_SET = "FragmentAssets";
	/**
	 * Filled by the four-argument generateFragmentInstanceReport: the zip entry name as stored,
	 * then the library doc name and the fragment id.
	 */
	static final String []REPORT_FRAGMENT_ASSETS_DEFN_FIELD_NAMES = {"assetFileName", "fragmentLibraryDocName", "fragmentId"};
	static final String REPORT_LAYOUT_REFS_RESULT_SET = "LayoutAssets";
	/**
	 * The "type" column holds the tag name and "value" holds the attribute value that tag refers
	 * to, as found by addLayoutReference.
	 */
	static final String []REPORT_LAYOUT_REFS_DEFN_FIELD_NAMES = {"layoutDocName", "type", "value"};
	static final String REPORT_DATA_FILE_REFS_RESULT_SET = "DataFileAssets";
	static final String []REPORT_DATA_FILE_REFS_DEFN_FIELD_NAMES = {"dDocName", "type", "value"};

	// informational constants
	static final String STR_LINK_FORMAT_PREFIX = "javascript:link('";
	static final String STR_LINK_FORMAT_SUFFIX = "')";

	static final String REPORT_PUBLISH_RESULT_SET = "PublishInfo";
	/**
	 * Filled by generateNodeUrlReport with one row per node that has both a primary URL and a
	 * non-empty friendly URL.
	 */
	static final String []REPORT_PUBLISH_DEFN_FIELD_NAMES = {REPORT_NODE_ID_FIELD, "url"};
	static final String REPORT_PUBLISH_REPORT_RESULT_SET = "PublishReport";
	/**
	 * addEntryToPublishReport writes the page URL at position 0 and the layout doc name at
	 * position 1; position 2 stays empty.
	 */
	static final String []REPORT_PUBLISH_REPORT_DEFN_FIELD_NAMES = {"url", "outputFolder", "fileName"};

	static final String REPORT_DECLARED_ASSETS_RESULT_SET = "DeclaredAssets";
	/**
	 * updateDeclaredAssetsReport later appends the "url" column below as a fourth column to this
	 * set.
	 */
	static final String []REPORT_DECLARED_ASSETS_FIELD_DEFN = {"ssSourceNodeId", "dDocName", "ssTargetNodeId"};

	/**
	 * Column name appended to DeclaredAssets and also the second SiteAssets column.
	 */
	static final String REPORT_DECLARED_ASSETS_URL = "url";

	static final String REPORT_NODE_INFO_RESULT_SET = "NodeInfo";

	/**
	 * Entries after the first are looked up by exact name as node attributes in
	 * generateNodeInfoReport, so each must match an attribute name; nodeId must stay first because
	 * that loop starts at index 1.
	 */
	static final String []REPORT_NODE_INFO_DEFN_FIELD_NAMES = {REPORT_NODE_ID_FIELD, "primaryUrl", "secondaryUrl", "active", "label", "primaryPlaceholderDefinitionUrl", "secondaryPlaceholderDefinitionUrl", "primaryTemplateUrl", "secondaryTemplateUrl"};

	static final String REPORT_SITE_ASSETS_RESULT_SET = "SiteAssets";
	/**
	 * One row per asset document found by the publish asset queries, with the URL the search
	 * returned for it.
	 */
	static final String []REPORT_SITE_ASSETS_FIELD_DEFN = {REPORT_DOC_NAME_FIELD, REPORT_DECLARED_ASSETS_URL};

	// script file extensions left out of the publish report
	static final String[] FILTERED_SCRIPT_EXTENSIONS = new String[] 
	{   
		".asp",
		".jsp",
	};

	/**
	 * Get the site report information.
	 */
	public void getSiteReport(  ) 
		throws ServiceException
	{
		// The site id comes from the request binder; every report below is for this one site.
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		SSHierarchyServiceHandler.SiteInfo siteInfo = null;
		// Reserved before the try so that the finally block only releases a site that was
		// reserved; the same false flag is passed to releaseSiteInfo.
		siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			// put the site information into page context for subsequent interaction with
			// (possibly nested) services
			m_service.setCachedObject("siteInfo", siteInfo);

			// get site root
			Node siteRootNode = getHierarchyRootNode(siteInfo);
			// The report runs only if the check on the root node passes for level 2; the publish
			// and fragment asset reports check level 1 instead.
			verifyNodeSecurity( siteRootNode, 2 );

			// Generate full site report:
			// The page binder is the 'master' binder used throughout this report
			DataBinder binder = new DataBinder();
			// All report sets go into the request binder so they are returned with the response.
			DataBinder binderMain = m_binder;

			binderMain.putLocal("siteId", siteInfo.m_siteId);
			// add site type to report
			String [][] metaDefs = {{"siteType", "siteType"} };
			// A site without a siteType attribute just gets no siteType local; the later steps
			// don't depend on it.
			String valueSiteType = getNodePropertyAllowMissing( siteRootNode,
				"siteType");
			if(valueSiteType != null){
				binderMain.putLocal(metaDefs[0][1], valueSiteType);
			}

			// generate hierarchy report
			generateSiteHierarchyReport(binderMain, siteRootNode, false); 

			// generate node info report
			generateNodeInfoReport( binderMain);

			// generate layouts and data files report
			generateUrlLayoutsAndDataFilesReport(binderMain);

			// generate layouts fragment instance report
			generateFragmentInstanceReport( binderMain);

			// generate the declared assets report
			generateDeclaredSiteAssetsReport(binderMain);

			// generate a list of placeholder definitions
			DataResultSet drsetPlacehold = (DataResultSet) binderMain.getResultSet(REPORT_PLACEHOLDER_DEFINITIONS_RESULT_SET);
			// This set exists only because generateUrlLayoutsAndDataFilesReport attached it; it
			// already holds the per-node rows, and the site-level rows added here have an empty
			// nodeId.
			if(drsetPlacehold != null)
			{
				Map mapPhDefs = new HashMap();
				String urlPrimaryPlaceholderDefs = getSiteProperty(siteId, "primaryPlaceholderDefinitionUrl");
				// The map is cleared before each parse because addQueryParamValuesToReport emits
				// every value in the map; without clearing, the primary values would be reported
				// again under the secondary flag "0".
				mapPhDefs.clear();
				SSCommon.parseNodeUrl(urlPrimaryPlaceholderDefs, mapPhDefs);
				// Site-level primary definitions get flag "1", secondary ones "0", and the default
				// definition an empty flag, so a reader can tell the three sources apart.
				addQueryParamValuesToReport("", mapPhDefs, drsetPlacehold, "1");

				String urlSecondaryPlaceholderDefs = getSiteProperty(siteId, "secondaryPlaceholderDefinitionUrl");
				mapPhDefs.clear();
				SSCommon.parseNodeUrl(urlSecondaryPlaceholderDefs, mapPhDefs);
				addQueryParamValuesToReport("", mapPhDefs, drsetPlacehold, "0");

				String defaultPhDef = getSiteProperty(siteId, "defaultPlaceholderDefinition");
				if(defaultPhDef != null && defaultPhDef.length() != 0)
				{
					// Wrapping the bare default as a name=value pair sends it through the same
					// parseNodeUrl path as the URL-valued properties, so it ends up as a map value
					// and gets reported.
					String paramstr = "unused=" + defaultPhDef;
					mapPhDefs.clear();
					SSCommon.parseNodeUrl(paramstr, mapPhDefs);
					addQueryParamValuesToReport("", mapPhDefs, drsetPlacehold, "");
				}
			}
		}
		finally
		{
			// Runs even when a report step throws, so the reservation taken at the top is always
			// released.
			releaseSiteInfo(siteInfo, false );
		}

		return;
	}

	protected void generateSiteHierarchyReport(DataBinder dataBinder, Node nodeRoot, boolean respectContribOnlyFlag ) throws ServiceException
	{
		// With respectContribOnlyFlag true the callback prunes contributor-only subtrees, so none
		// of their nodes appear in SiteHierarchy or in any set built from it.
		SiteReportHierarchyCallback callback = this.new SiteReportHierarchyCallback(dataBinder, respectContribOnlyFlag);
		// The hierarchy set reaches the binder only through the callback's finish method, not at
		// construction.
		SSHierarchyServiceHandler.StandardHierarchyWalker walker = new SSHierarchyServiceHandler.StandardHierarchyWalker( callback, true ); // true === primary nodes only
		walker.walk( nodeRoot );
	}

	protected void generateNodeInfoReport( DataBinder dataBinder ) throws ServiceException
	{
		// Create a new result set for the node info report and attach to binder
		String siteId = dataBinder.getLocal("siteId");
		// Gets one row per SiteHierarchy row with a non-empty node id, in hierarchy order; the set
		// is attached even when it stays empty.
		DataResultSet drsetNodeInfo = new DataResultSet(REPORT_NODE_INFO_DEFN_FIELD_NAMES);
		if (drsetNodeInfo != null)
		{
			dataBinder.addResultSet(REPORT_NODE_INFO_RESULT_SET, drsetNodeInfo);
			ResultSet rsetHierarchy = dataBinder.getResultSet(REPORT_SITE_HIERARCHY_RESULT_SET);
			FieldInfo fiNodeId = new FieldInfo();
			// If the hierarchy set is missing, empty or lacks a nodeId column, NodeInfo stays
			// attached but empty, and every later step that reads it produces nothing.
			if (rsetHierarchy != null && !rsetHierarchy.isEmpty() && rsetHierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fiNodeId) )
			{
				rsetHierarchy.first();
				while (rsetHierarchy.isRowPresent())
				{
					// get node id
					String nodeId = rsetHierarchy.getStringValue(fiNodeId.m_index);
					Vector tuple = drsetNodeInfo.createEmptyRow();

					// only rows with a node id are reported
					if (nodeId != null && nodeId.length() > 0)
					{
						// insert node id as first entry
						tuple.setElementAt(nodeId, 0);

						// store node attribute values in report

						SiteInfo siteInfo = (SiteInfo)m_service.getCachedObject("siteInfo");
						// getNode relies on the SiteInfo that the calling entry point cached under
						// "siteInfo"; calling this step without that cache entry breaks the
						// lookup.
						Node node = getNode(siteInfo, nodeId);
						Properties props = getNodeAttributesAsProperties(node);

						if( props != null)
						{
							// Starts at 1 because column 0 already holds the node id; for example
							// the node attribute "primaryUrl" lands in column 1. Attributes the
							// node lacks leave that column as createEmptyRow made it.
							for(int i=1; i < REPORT_NODE_INFO_DEFN_FIELD_NAMES.length; i++)
							{
								String val = props.getProperty(REPORT_NODE_INFO_DEFN_FIELD_NAMES[i]);
								if(val != null)
								{
									tuple.setElementAt(val, i);
								}
							}
						}

						// Added inside the node id check, so rows without an id never reach
						// NodeInfo.
						drsetNodeInfo.addRow(tuple);
					}

					rsetHierarchy.next();
				}
			}
		}
	}

	protected void generateNodeDocsReport(DataBinder dataBinder) throws ServiceException
	{
		// Create a new result set for the node docs report and attach to binder
		String siteId = dataBinder.getLocal("siteId");
		// Index of the per-node document sets; a node with no documents gets neither a per-node
		// set nor an index row.
		DataResultSet drsetDocs = new DataResultSet(REPORT_NODE_DOCS_RS_DEFN_FIELD_NAMES);
		if (drsetDocs != null)
		{
			dataBinder.addResultSet(REPORT_NODE_DOCS_RESULT_SET, drsetDocs);
			ResultSet rsetHierarchy = dataBinder.getResultSet(REPORT_SITE_HIERARCHY_RESULT_SET);
			FieldInfo fiNodeId = new FieldInfo();
			if (rsetHierarchy != null && !rsetHierarchy.isEmpty() && rsetHierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fiNodeId) )
			{
				rsetHierarchy.first();
				while (rsetHierarchy.isRowPresent())
				{
					// get nodeId value from hierarchy resultset
					String nodeId = rsetHierarchy.getStringValue(fiNodeId.m_index);
					// get docs from QssLatestReleasedWebsiteSection by node id
					ResultSet rsetNodeDocs = getObjectsFiledInNode(siteId, nodeId);
					if (rsetNodeDocs != null && !rsetNodeDocs.isEmpty())
					{
						// add doc results set and nodeid prefix
						String rsetName = REPORT_NODE_DOCS_RESULT_SET_PREFIX + nodeId;
						dataBinder.addResultSet(rsetName, rsetNodeDocs);

						// write result set name value pair:
						Vector tuple = drsetDocs.createEmptyRow();
						if(tuple != null)
						{
							tuple.setElementAt(nodeId, 0);
							tuple.setElementAt(rsetName, 1);
							drsetDocs.addRow(tuple);
						}
					}

					rsetHierarchy.next();
				}
			}
		}
	}

	protected void generateUrlLayoutsAndDataFilesReport(DataBinder dataBinder) throws ServiceException
	{
		// Create new result sets for the node layouts and data files report and attach to binder
		DataResultSet drsetLayouts = new DataResultSet(REPORT_LAYOUTS_DEFN_FIELD_NAMES);
		DataResultSet drsetDataFiles = new DataResultSet(REPORT_DATA_FILES_DEFN_FIELD_NAMES);
		DataResultSet drsetTemplates = new DataResultSet(REPORT_DATA_FILES_DEFN_FIELD_NAMES);
		DataResultSet drsetPlaceholderDefs = new DataResultSet(REPORT_DATA_FILES_DEFN_FIELD_NAMES);
		// All four sets are attached before the NodeInfo check, so the binder always holds them,
		// even when they stay empty.
		if (drsetLayouts != null && drsetDataFiles != null)
		{
			dataBinder.addResultSet(REPORT_LAYOUTS_RESULT_SET, drsetLayouts);
			dataBinder.addResultSet(REPORT_DATA_FILES_RESULT_SET, drsetDataFiles);
			dataBinder.addResultSet(REPORT_TEMPLATES_RESULT_SET, drsetTemplates);
			dataBinder.addResultSet(REPORT_PLACEHOLDER_DEFINITIONS_RESULT_SET, drsetPlaceholderDefs);

			// The input is the NodeInfo set, not the hierarchy, so generateNodeInfoReport must
			// already have run on this binder.
			ResultSet rsetHierarchy = dataBinder.getResultSet(REPORT_NODE_INFO_RESULT_SET);

			// lookup field indices
			FieldInfo fiNodeId = new FieldInfo();
			FieldInfo fiPrimaryNodeUrl = new FieldInfo();
			FieldInfo fiSecondaryNodeUrl = new FieldInfo();
			FieldInfo fiPrimaryNodeTemplateUrl = new FieldInfo();
			FieldInfo fiSecondaryNodeTemplateUrl = new FieldInfo();
			FieldInfo fiPrimaryNodePlHoldUrl = new FieldInfo();
			FieldInfo fiSecondaryNodePlHoldUrl = new FieldInfo();

			// check information
			if (rsetHierarchy != null && !rsetHierarchy.isEmpty() &&
				rsetHierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fiNodeId) &&
				rsetHierarchy.getFieldInfo("primaryUrl", fiPrimaryNodeUrl) &&
				rsetHierarchy.getFieldInfo("secondaryUrl", fiSecondaryNodeUrl) &&
				rsetHierarchy.getFieldInfo("primaryTemplateUrl", fiPrimaryNodeTemplateUrl) &&
				rsetHierarchy.getFieldInfo("secondaryTemplateUrl", fiSecondaryNodeTemplateUrl) &&
				rsetHierarchy.getFieldInfo("primaryPlaceholderDefinitionUrl", fiPrimaryNodePlHoldUrl) &&
				rsetHierarchy.getFieldInfo("secondaryPlaceholderDefinitionUrl", fiSecondaryNodePlHoldUrl) )
			{
				rsetHierarchy.first();
				while (rsetHierarchy.isRowPresent())
				{
					// get urls from result set
					String nodeId = rsetHierarchy.getStringValue(fiNodeId.m_index);

					String urlPrimaryNodeUrl = rsetHierarchy.getStringValue(fiPrimaryNodeUrl.m_index);
					String urlSecondaryNodeUrl = rsetHierarchy.getStringValue(fiSecondaryNodeUrl.m_index);

					String urlPrimaryTemplateUrl = rsetHierarchy.getStringValue(fiPrimaryNodeTemplateUrl.m_index);
					String urlSecondaryTemplateUrl = rsetHierarchy.getStringValue(fiSecondaryNodeTemplateUrl.m_index);

					String urlPrimaryNodePlHoldUrl = rsetHierarchy.getStringValue(fiPrimaryNodePlHoldUrl.m_index);
					String urlSecondaryNodePlHoldUrl = rsetHierarchy.getStringValue(fiSecondaryNodePlHoldUrl.m_index);

					// For primary, secondary layouts and data files:
					// parse the url string and build the layout and data file result sets:
					for (int urlType = 1; urlType >= 0; urlType--)
					{
						String urlNodeUrl = (urlType == 1) ? urlPrimaryNodeUrl : urlSecondaryNodeUrl;
						if (urlNodeUrl != null && urlNodeUrl.length() > 0)
						{
							// Parse URL and add layout name [and dependant file keys] to report.
							Properties parsedFileDependencies = new Properties();
							// parseNodeUrl returns the URL's layout part and fills the properties
							// with its query parameter values, which are the files the layout
							// depends on.
							String urlLayoutName = SSCommon.parseNodeUrl(urlNodeUrl, parsedFileDependencies);
							if (urlLayoutName != null)
							{
								// skip external urls
								if (urlLayoutName.indexOf("://") < 0)
								{
									// write out an entry to layouts result set
									Vector tuple = drsetLayouts.createEmptyRow();
									if(tuple != null)
									{
										tuple.setElementAt(nodeId, 0);
										tuple.setElementAt(urlLayoutName, 1);
										// Converts the loop value to "1" or "0"; getLayoutDocName
										// later reads it back with convertToBool.
										tuple.setElementAt((urlType+""), 2);
										drsetLayouts.addRow(tuple);
									}

									// For each parsed resource dependency, write out a name value entry to data files result set
									addQueryParamValuesToReport(nodeId, parsedFileDependencies, drsetDataFiles,
										(( urlType == 1 )? "1" : "0"));
								}
							}
						}
					}

					// For each url, get the associated templates
					Map mapTemplateResources = new HashMap();

					// For primary and secondary templates:
					// parse the url string and build the template report result set:
					SSCommon.parseNodeUrl(urlPrimaryTemplateUrl, mapTemplateResources);
					addQueryParamValuesToReport(nodeId, mapTemplateResources, drsetTemplates, "1");
					mapTemplateResources.clear();

					SSCommon.parseNodeUrl(urlSecondaryTemplateUrl, mapTemplateResources);
					addQueryParamValuesToReport(nodeId, mapTemplateResources, drsetTemplates, "0");
					mapTemplateResources.clear();

					// For primary and secondary placeholder definitions:
					// parse the url string and build the placeholder definition report result set:
					SSCommon.parseNodeUrl(urlPrimaryNodePlHoldUrl, mapTemplateResources);
					addQueryParamValuesToReport(nodeId, mapTemplateResources, drsetPlaceholderDefs, "1");
					mapTemplateResources.clear();

					SSCommon.parseNodeUrl(urlSecondaryNodePlHoldUrl, mapTemplateResources);
					addQueryParamValuesToReport(nodeId, mapTemplateResources, drsetPlaceholderDefs, "0");

					// Iterate
					rsetHierarchy.next();
				}
			}
		}
		return;
	}

	// DataResultSet versions.
	public void addQueryParamValuesToReport(String nodeId, Map parsedFileDependencies, DataResultSet drset,
		String isPrimary)
	{
		// Only the map's values are reported and its keys are ignored; rows follow the map's
		// iteration order, which HashMap and Properties leave unspecified.
		Iterator iterFileVals = parsedFileDependencies.values().iterator();
		while( iterFileVals != null &&  iterFileVals.hasNext() )
		{
			String urlFile = (String)iterFileVals.next();
			// Empty values produce no row; each value is cast to String, so the map must hold only
			// strings.
			if(urlFile.length() > 0)
			{
				Vector tuple = drset.createEmptyRow();
				if(tuple != null)
				{
					tuple.setElementAt(nodeId,0);
					tuple.setElementAt(urlFile,1);
					// A null flag is stored as an empty string, which is how the site-level
					// default placeholder definition is marked.
					tuple.setElementAt(isPrimary != null ? isPrimary : "",2);
					drset.addRow(tuple);
				}
			}
		}
		return;
	}

	/**
	 * Get the docs filed in the node.
	 */
	public ResultSet getObjectsFiledInNode(String siteId, String node) 
		throws ServiceException
	{
		try
		{
			DataResultSet drset = null;
			// The composite of site id and node id is the value the query matches against
			// xWebsiteSection.
			String section =  SSCommon.createCompositeId( siteId, node );
			DataBinder binder = new DataBinder();
			binder.putLocal("xWebsiteSection", section);
			// Runs the named query QssLatestReleasedWebsiteSection with the section as its only
			// local parameter.
			ResultSet rs = m_workspace.createResultSet("QssLatestReleasedWebsiteSection", binder);
			if(rs!=null && !rs.isEmpty())
			{
				if( rs.first() )
				{
					DataResultSet drset2 = new DataResultSet();
					// Copies the rows into a DataResultSet, giving the caller an in-memory set it
					// can add to a binder and walk later.
					drset2.copy(rs);
					drset = drset2;
				}
			}

			// Returns null when the query gives no rows; generateNodeDocsReport treats null and
			// empty alike.
			return drset;
		}
		catch( Exception e )
		{
			// Any failure, including a query error, is rethrown as a ServiceException, so one bad
			// node aborts the caller's report.
			throw new ServiceException ( e );
		}
	}

	/**
	 * Generate the layout fragment instance report for the specified site.
	 *
	 * @param binder
	 */
	protected void generateFragmentInstanceReport( DataBinder binder ) throws ServiceException
	{
		// hashtable and marker to ensure that a given layout is processed only once
		Hashtable layoutTable = new Hashtable();
		// Only the key presence matters; the shared marker object is a placeholder value for the
		// hashtable.
		Object layoutMarker = new Object();

		// create fragment and layout resource defn result sets
		DataResultSet drsetLayoutFragments = new DataResultSet(REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES);
		DataResultSet drsetLayoutRefs = new DataResultSet(REPORT_LAYOUT_REFS_DEFN_FIELD_NAMES);
		DataResultSet drsetDataFileRefs = new DataResultSet(REPORT_DATA_FILE_REFS_DEFN_FIELD_NAMES);
		// The three sets are attached before LayoutFragments is read, because addLayoutFragment,
		// addLayoutReference and addDataFileReference look them up by name in this binder.
		if( drsetLayoutFragments != null && drsetLayoutRefs != null && drsetDataFileRefs != null )
		{
			// attach fragment and layout resource defn result sets to binder
			binder.addResultSet(REPORT_LAYOUT_FRAGMENTS_RESULT_SET, drsetLayoutFragments);
			binder.addResultSet(REPORT_LAYOUT_REFS_RESULT_SET, drsetLayoutRefs);
			binder.addResultSet(REPORT_DATA_FILE_REFS_RESULT_SET, drsetDataFileRefs);

			// iterate thru layouts report, process each layout once
			ResultSet rsetLayouts = binder.getResultSet(REPORT_LAYOUTS_RESULT_SET);
			FieldInfo fiLayoutDocName = new FieldInfo();
			// Reads NodeLayouts, so generateUrlLayoutsAndDataFilesReport must have run first; if
			// it is missing or empty, the three sets stay empty.
			if( rsetLayouts != null &&
				!rsetLayouts.isEmpty() &&
				rsetLayouts.getFieldInfo( REPORT_DOC_NAME_FIELD, fiLayoutDocName ))
			{
				rsetLayouts.first();
				while (rsetLayouts.isRowPresent())
				{
					// get node's layout
					String layoutDocName = rsetLayouts.getStringValue( fiLayoutDocName.m_index );
					if( layoutDocName != null && layoutDocName.length() > 0 )
					{
						// The key is upper-cased so "Layout1" and "LAYOUT1" are parsed once, while
						// the original case is what gets reported.
						String layoutTableKey = layoutDocName.toUpperCase();
						// if it's not been processed yet, queue it up for processing
						if( !layoutTable.containsKey( layoutTableKey ))
						{
							layoutTable.put( layoutTableKey, layoutMarker );
							// generate a fragment instance report for this layout
							generateLayoutFragmentReport( binder, layoutDocName );
						}
					}
					rsetLayouts.next();
				}
			}
		}

		return;
	}

	/**
	 * Generate the references for the given layout. Adds fragment instances and other resources to the
	 * fragment instance resource report.
	 *
	 * @param binder
	 * @param layoutDocName
	 * @throws ServiceException
	 */
	protected void generateLayoutFragmentReport( DataBinder binder, String layoutDocName ) throws ServiceException
	{
		// Stays null when the doc lookup fails or gives no file path, and then the layout is
		// skipped.
		String layoutPath = null;

		// get DocInfo associated to the current document
		try
		{
			DataBinder docDataBinder = new DataBinder();
			// getDocInfo is asked to put the layout's file path under the local "layoutFilePath";
			// that value is read only when the call returns true.
			if( SSCommon.getDocInfo( layoutDocName, m_service, docDataBinder, false, "layoutFilePath" ))
			{
				layoutPath = docDataBinder.getLocal( "layoutFilePath" );
			}
		}
		catch( DataException de )
		{
			// do nothing, the layout is then skipped
		}

		try
		{

			// Everything from opening the file to adding rows is inside the catch-all, so any
			// parse or I/O error drops this layout's remaining rows without stopping the report.
			if( layoutPath != null && layoutPath.length() > 0 )
			{
				SSWebsiteObjectContainer objContainer = new SSWebsiteObjectContainer();
				// open a BufferedReader for the file
				File fPath = new File( layoutPath );
				// The file path is split into directory and name because FileUtils.openDataReader
				// takes them separately.
				BufferedReader objStream = FileUtils.openDataReader( fPath.getParent(), fPath.getName() );
				// fill out the layout SSWebsiteObjectContainer with info on this layout
				try
				{
					objContainer.parseForLinks(objStream, layoutPath);
				}
				finally
				{
					// Closed right after parsing; the loop below only works on the nodes the container
					// kept.
					objStream.close();
				}
				// Handles every node the parser collected, in document order.
				for (int i = 0; i < objContainer.getXmlNodes().size(); i++)
				{
					// Generate a tuple for a fragment instance or asset resource
					PropertiesTreeNode objectNode = (PropertiesTreeNode)objContainer.getXmlNodes().get( i );
					if (objectNode != null && objectNode.m_name != null)
					{
						String nodeName = objectNode.m_name;
						// if the node is an SS fragmentinstance or element metadata value, handle it separately
						if( 0 == nodeName.compareToIgnoreCase( SSWebsiteObjectContainer.SS_TAG_FRAGMENTINSTANCE ) ||
							0 == nodeName.compareToIgnoreCase( SSWebsiteObjectContainer.SS_TAG_ELEMENT ))
						{
							addLayoutFragment(binder, layoutDocName, objectNode.m_properties);
						}
						else
						{
							addLayoutReference(binder, layoutDocName, objectNode);
						}

					}
				}
			}
		}
		catch( Exception e )
		{
			// problem parsing, do nothing
        }
	}

	protected void addLayoutReference(DataBinder binder, String layoutDocName, PropertiesTreeNode refNode )
		throws ServiceException
	{
		String refFileValue = null;

		// The map gives, for a tag name, the attribute that holds the referenced file; a tag not
		// in the map, or mapped to a non-String, yields no row.
		Object oMapEntry = SSWebsiteObjectContainer.m_HTMLReferringTags.get(refNode.m_name);
		if( oMapEntry != null && oMapEntry instanceof String)
		{
			String referringTagKey = (String) oMapEntry;
			refFileValue = refNode.m_properties.getProperty(referringTagKey);
		}
		// An absent or empty attribute yields no row, so a tag with no reference adds nothing.
		if( refFileValue != null && refFileValue.length() > 0 )
		{
			DataResultSet drsetRefs = (DataResultSet) binder.getResultSet(REPORT_LAYOUT_REFS_RESULT_SET);

			// Unlike addDataFileReference, a missing LayoutAssets set is an error here;
			// generateFragmentInstanceReport attaches it before any layout is parsed.
			if(drsetRefs == null)
			{
				throw new ServiceException("Invalid Parameter.");
			}

			Vector tuple = drsetRefs.createEmptyRow();
			tuple.setElementAt(layoutDocName, 0);
			tuple.setElementAt(refNode.m_name, 1);
			tuple.setElementAt(refFileValue, 2);
			drsetRefs.addRow(tuple);
		}
	}

	protected void addLayoutFragment(DataBinder binder, String layoutDocName, Properties fragmentInfo)
		throws ServiceException
	{
		// Write out fragment name and id to ss fragment instance resultset
		DataResultSet drsetFragmentInstances = (DataResultSet) binder.getResultSet(REPORT_LAYOUT_FRAGMENTS_RESULT_SET);

		// Throws when LayoutFragments is missing; callers must attach it first, as
		// generateFragmentInstanceReport does.
		if( drsetFragmentInstances == null )
		{
			throw new ServiceException("Invalid Parameter.");
		}

		// The attribute keys are lower case, so the parsed properties must hold them in that form.
		String fragmentIdValue = fragmentInfo.getProperty( "fragmentid" );
		String libraryPathValue = fragmentInfo.getProperty( "library" );

		// We only want to include the fragment if it's library path starts with the
		// "server:" protocol.
		if( fragmentIdValue != null && fragmentIdValue.length() > 0 &&
			libraryPathValue != null && libraryPathValue.length() > 0 )
		{
			// Only a "server:" prefix at position 0 counts, matched ignoring case; for example
			// "Server:FragLib1" gives index 0, while "local:x" gives -1 and is skipped.
			int startFragmentName = libraryPathValue.toLowerCase().indexOf(FRAGMENTS_LIBRARY_PREFIX);
			if( startFragmentName == 0 && startFragmentName+1 < libraryPathValue.length() )
			{
				// Takes the substring from the original string, so case is kept: "Server:FragLib1"
				// gives "FragLib1"; plain "server:" gives "", which the next check drops.
				String docName = libraryPathValue.substring(startFragmentName + FRAGMENTS_LIBRARY_PREFIX.length());
				if ( docName != null && docName.length() > 0 )
				{
					Vector tuple = drsetFragmentInstances.createEmptyRow();
					tuple.setElementAt(layoutDocName, 0);
					tuple.setElementAt(docName, 1);
					tuple.setElementAt(fragmentIdValue, 2);
					drsetFragmentInstances.addRow(tuple);
				}
			}
		}
	}

	/**
	 * Generate the fragment assets report for a given site. 
	 * @param binder
	 * @param isPublishRequest
	 */
	protected void generateFragmentAssetReport( DataBinder binder, boolean isPublishRequest )
	{
		//  create fragment assets defn resultset
		DataResultSet drsetFragmentAssets = new DataResultSet(REPORT_FRAGMENT_ASSETS_DEFN_FIELD_NAMES);

		// attach fragment assets defn result sets to binder
		binder.addResultSet(REPORT_FRAGMENT_ASSETS_RESULT_SET, drsetFragmentAssets);

		// Keys combine upper-cased library and fragment id, so ("lib1", "fragA") and ("LIB1",
		// "FRAGA") both become "LIB1|FRAGA" and are scanned once.
		Hashtable layoutTable = new Hashtable();
		Object layoutMarker = new Object();

		// iterated thru fragment instance references report, process each unique reference once
		ResultSet rsetFragmentRefs = binder.getResultSet(REPORT_LAYOUT_FRAGMENTS_RESULT_SET);

		// Reads LayoutFragments, so generateFragmentInstanceReport(binder) must have run on this
		// binder first; without it FragmentAssets stays empty but attached.
		if(    rsetFragmentRefs != null 
			&& !rsetFragmentRefs.isEmpty() 
			)
		{
			// instantiate resultset field defns for fragment report
			FieldInfo fiFragmentLibraryRef = new FieldInfo();
			FieldInfo fiFragmentRef = new FieldInfo();
			
			// The columns are located by the names at positions 1 and 2 of the layout-fragment
			// definition, so renaming those entries changes what is read here.
			if ( rsetFragmentRefs.getFieldInfo( REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES[1], fiFragmentLibraryRef )
				&& rsetFragmentRefs.getFieldInfo( REPORT_LAYOUT_FRAGMENTS_DEFN_FIELD_NAMES[2], fiFragmentRef ) )
			{
				rsetFragmentRefs.first();
				while (rsetFragmentRefs.isRowPresent())
				{
					// get the fragment library and fragment id
					String fragmentLibraryRef = rsetFragmentRefs.getStringValue( fiFragmentLibraryRef.m_index );
					String fragmentRef = rsetFragmentRefs.getStringValue( fiFragmentRef.m_index );
					if( fragmentLibraryRef != null && fragmentLibraryRef.length() > 0 &&
						fragmentRef != null && fragmentRef.length() > 0)
					{
						String fragmentTableKey = fragmentLibraryRef.toUpperCase() + "|" + fragmentRef.toUpperCase();
						// if it's not been processed yet, queue it up for processing
						if( !layoutTable.containsKey( fragmentTableKey ))
						{
							layoutTable.put( fragmentTableKey, layoutMarker );
							// generate an asset report for this fragment
							generateFragmentInstanceReport( binder, fragmentLibraryRef, fragmentRef, isPublishRequest );
						}
					}
					rsetFragmentRefs.next();
				}
			}
		}
	}

	/**
	 * Add the files of the given fragment in its fragment library to the fragment assets report.
	 *
	 * @param binder
	 * @param fragmentLibraryName
	 * @param fragmentName
	 * @param isPublishRequest
	 */
	protected void generateFragmentInstanceReport( DataBinder binder, String fragmentLibraryName, String fragmentName, boolean isPublishRequest )
	{
		String fragmentLibraryPath = null;

		// get DocInfo associated to the current document
		if ( fragmentLibraryName != null && fragmentLibraryName.length() > 0 &&
			fragmentName != null && fragmentName.length() > 0 )
		{
			try
			{
				DataBinder docDataBinder = new DataBinder();
				// getDocInfo is asked to put the library's file path under the local
				// "fragmentLibFilePath".
				if( SSCommon.getDocInfo( fragmentLibraryName, m_service, docDataBinder, true, "fragmentLibFilePath" ))
				{
					fragmentLibraryPath = docDataBinder.getLocal( "fragmentLibFilePath" );
				}

				if( fragmentLibraryPath != null && fragmentLibraryPath.length() > 0 )
				{
					// check to see if the fragment exists in this file
					String fragNameLower = fragmentName.toLowerCase() + "/";
					String fragNameLowerAlt = fragmentName.toLowerCase() + "\\";
					// The library is read as a zip archive; each hashtable value is treated as a
					// ZipEntry.
					Hashtable ht = ZipFunctions.readZipFile( fragmentLibraryPath );

					Enumeration enumEntries = ht.elements();
					ZipEntry zEntry = null;
					while (enumEntries != null && enumEntries.hasMoreElements())
					{
						zEntry = (ZipEntry) enumEntries.nextElement();
						String zEntryName = zEntry.getName();
						// Directory entries are skipped, so only files become asset rows.
						if( zEntryName != null && !zEntry.isDirectory() )
						{
							String entryName = zEntryName.toLowerCase();
							if ( 0 == entryName.indexOf( fragNameLower ) ||
								0 == entryName.indexOf( fragNameLowerAlt ) )
							{
								boolean reportAsset = true;
								// Only publish requests filter scripts; the name is already lower
								// case, so ".JSP" is filtered as well.
								if( isPublishRequest )
								{
									// do not include ASP or JSP's in the publish report
									for( int i=0; i < FILTERED_SCRIPT_EXTENSIONS.length; i++ )
									{
										if( entryName.endsWith( FILTERED_SCRIPT_EXTENSIONS[i] ))
										{
											reportAsset = false;
											break;
										}
									}
								}
								if( reportAsset )
								{
									// Fetched by name for each entry; if FragmentAssets is missing
									// the entry is dropped without error.
									DataResultSet drsetFragAssetReport = (DataResultSet) binder.getResultSet(REPORT_FRAGMENT_ASSETS_RESULT_SET);
									if( drsetFragAssetReport != null )
									{
										Vector tuple = drsetFragAssetReport.createEmptyRow();
										// Stores the entry name in its original case, since that
										// is the path inside the archive.
										tuple.setElementAt(zEntryName, 0);
										tuple.setElementAt(fragmentLibraryName, 1);
										tuple.setElementAt(fragmentName, 2);
										drsetFragAssetReport.addRow(tuple);
									}
								}
							}
						}
					}
				}
			}
			// continue processing nodes, do not stop!
			catch( DataException e) {}
			catch( IOException e) {}
			catch( ServiceException e) {}
		}
	}

	/**
	 * Two passes share one dedupe table, so a data file found through node documents and through a
	 * URL parameter is parsed only once.
	 */
	protected void generateDataFileAssetReport(DataBinder dataBinder) throws ServiceException
	{
		FieldInfo fiSectionDocName = new FieldInfo();
		ResultSet rsetContent = null;
		DataResultSet drsetWebsiteContents = null;

		FieldInfo fiNodeContentDocName = new FieldInfo();

		// Create a hash of unique files so we avoid procesing the same
		// doc twice.
		Hashtable dataFileDocTable = new Hashtable();
		Object dataFileDocMarker = new Object();

		// first pass: process node documents result sets and their contents
		ResultSet rsetNodeDocs = dataBinder.getResultSet(REPORT_NODE_DOCS_RESULT_SET);
		// NodeDocumentsResultSets exists only if generateNodeDocsReport ran on this binder;
		// without it the first pass does nothing.
		if (rsetNodeDocs != null && rsetNodeDocs.getFieldInfo( REPORT_NODE_DOCS_RS_DEFN_FIELD_NAMES[1], fiSectionDocName ))
		{
			// The name of the website object type field comes from SSCommon, so it may differ
			// between installations.
			String websiteFieldName = SSCommon.getWebsiteObjectTypeName();

			rsetNodeDocs.first();
			while (rsetNodeDocs.isRowPresent())
			{

				// get Node Docs result set by Name, then iterate thru the rset
				String sectionDocName = rsetNodeDocs.getStringValue( fiSectionDocName.m_index );
				// Column 1 of the index holds the name of a per-node set in the same binder, such
				// as "NodeDocuments_7".
				rsetContent = dataBinder.getResultSet( sectionDocName  );

				FieldInfo fiContentWebsiteObjectType = new FieldInfo();

				// if valid results set found, iterate
				if (rsetContent != null && rsetContent.getFieldInfo( websiteFieldName, fiContentWebsiteObjectType )  )
				{
					String websiteObjectType = null;
					rsetContent.first();
					while (rsetContent.isRowPresent())
					{
						// if website object is a data file, process dependencies
						websiteObjectType = rsetContent.getStringValue( fiContentWebsiteObjectType.m_index );
						// The type must equal "Data File" exactly, including case, before the
						// document's references are parsed.
						if(websiteObjectType != null && websiteObjectType.equals( "Data File" ))
						{
							String dataFileDocName = ResultSetUtils.getValue(rsetContent, "dDocName");
							if (dataFileDocName != null && dataFileDocName.length() > 0)
							{
								// Upper-cased so the same doc name in different case is parsed
								// once.
								String dataFileDocKey = dataFileDocName.toUpperCase();
								// if the data file doc hasn't been processed yet, it will be now.
								if( !dataFileDocTable.containsKey( dataFileDocKey ))
								{
									dataFileDocTable.put( dataFileDocKey, dataFileDocMarker );
									// Generate a report for current data file url
									generateDataFileRefsReport( dataBinder, dataFileDocName );
								}
							}
						}
						rsetContent.next();
					}
				}

				rsetNodeDocs.next();
			}

		}

		// second pass: process data files listed in the url data files result set
		rsetContent = dataBinder.getResultSet(REPORT_DATA_FILES_RESULT_SET);
		fiNodeContentDocName = new FieldInfo();

		if (rsetContent != null && rsetContent.getFieldInfo( REPORT_DOC_NAME_FIELD, fiNodeContentDocName )  )
		{
			// iterate over the result set urls
			String nodeDefnWebsiteObjectType = null;

			rsetContent.first();
			while (rsetContent.isRowPresent())
			{
				// get the doc name from result set and look up its doc info
				String urlWebsiteObjectInfo = rsetContent.getStringValue( fiNodeContentDocName.m_index );
				try
				{
					// get DocInfo associated to the current document, determine if it's a data file
					DataBinder docDataBinder = new DataBinder();
					// Passes null for the path key because only the DOC_INFO set is needed here,
					// to check the object type.
					if( SSCommon.getDocInfo( urlWebsiteObjectInfo, m_service, docDataBinder, true, null ))
					{
						// use the docinfo to lookup web object type and associated dDocName
						ResultSet rsetDocInfo = docDataBinder.getResultSet("DOC_INFO");
						if( rsetDocInfo != null )
						{
							// The type is checked again through the doc info, because UrlDataFiles
							// holds any URL parameter value, not only data files.
							nodeDefnWebsiteObjectType = ResultSetUtils.getValue(rsetDocInfo, SSCommon.getWebsiteObjectTypeName());
							// Generate data file report results
							if (nodeDefnWebsiteObjectType != null && nodeDefnWebsiteObjectType.equals( "Data File" ))
							{
								String dataFileDocName = ResultSetUtils.getValue(rsetDocInfo, "dDocName");
								if (dataFileDocName != null && dataFileDocName.length() > 0)
								{
									String dataFileDocKey = dataFileDocName.toUpperCase();
									// if the data file doc hasn't been processed yet, it will be now
									if( !dataFileDocTable.containsKey( dataFileDocKey ))
									{
										dataFileDocTable.put( dataFileDocKey, dataFileDocMarker );
										// Generate a report for current data file url
										generateDataFileRefsReport( dataBinder, dataFileDocName );
									}
								}
							}

						}
					}
				}
				// continue processing nodes, do not stop!
				catch( Exception e) {}

				// iterate
				rsetContent.next();
			}
		}

	}

	protected void generateDataFileRefsReport( DataBinder dataBinder, String dataFileDocName )
	{
		String dataFilePath = null;

		// get DocInfo associated to the current document
		try
		{
			DataBinder docDataBinder = new DataBinder();
			// getDocInfo is asked to put the data file's path under the local "dataFileFilePath";
			// a failed lookup leaves the path null and the file is skipped.
			if( SSCommon.getDocInfo( dataFileDocName, m_service, docDataBinder, false, "dataFileFilePath" ))
			{
				dataFilePath = docDataBinder.getLocal( "dataFileFilePath" );
			}
		}
		// continue processing nodes, do not stop!
		catch( ServiceException e ) {}
		catch( DataException e ) {}

		try
		{
			if( dataFilePath != null && dataFilePath.length() > 0 )
			{
				SSWebsiteObjectContainer objContainer = new SSWebsiteObjectContainer();
				// open a BufferedReader for the file
				File fPath = new File( dataFilePath );
				// The path is split into directory and name because FileUtils.openDataReader takes
				// them separately.
				BufferedReader objStream = FileUtils.openDataReader( fPath.getParent(), fPath.getName() );
				// fill out the SSWebsiteObjectContainer with info on this data file
				try
				{
					objContainer.parseForLinks(objStream, dataFilePath);
				}
				finally
				{
					objStream.close();
				}

				for (int i = 0; i < objContainer.getXmlNodes().size(); i++)
				{
					// Generate a tuple for an asset reference
					PropertiesTreeNode objectNode = (PropertiesTreeNode)objContainer.getXmlNodes().get( i );
					if (objectNode != null && objectNode.m_name != null)
					{
						// Every named node is passed on; addDataFileReference decides whether it
						// carries a file reference.
						addDataFileReference(dataBinder, dataFileDocName, objectNode);
					}
				}
			}
		}
		// continue processing nodes, do not stop!
		catch( Exception e ) {}
	}

	protected void addDataFileReference(DataBinder binder, String dataFileDocName, PropertiesTreeNode refNode )
	{
		DataResultSet drsetRefs = null;
		String refFileValue = null;

		// Uses the same tag-to-attribute map as addLayoutReference, so both reports recognise the
		// same reference tags.
		Object oMapEntry = SSWebsiteObjectContainer.m_HTMLReferringTags.get(refNode.m_name);
		if( oMapEntry != null && oMapEntry instanceof String)
		{
			String referringTagKey = (String) oMapEntry;
			refFileValue = refNode.m_properties.getProperty(referringTagKey);
		}
		if( refFileValue != null && refFileValue.length() > 0 )
		{
			// DataFileAssets is created by generateFragmentInstanceReport(binder); if that did not
			// run, this reference is silently dropped.
			drsetRefs = (DataResultSet)binder.getResultSet(REPORT_DATA_FILE_REFS_RESULT_SET);

			if(drsetRefs != null)
			{
				Vector tuple = drsetRefs.createEmptyRow();
				tuple.setElementAt(dataFileDocName, 0);
				tuple.setElementAt(refNode.m_name, 1);
				tuple.setElementAt(refFileValue, 2);

				drsetRefs.addRow(tuple);
			}
		}
	}

	/**
	 * Generate the declared assets report for the site.
	 * @param dataBinder
	 * @throws ServiceException
	 */

	protected void generateDeclaredSiteAssetsReport(DataBinder dataBinder) throws ServiceException
	{
		// Create a new result sets for the node declared assets report and attach to binder
		String siteId = dataBinder.getLocal("siteId");
		// Attached before the hierarchy check, so DeclaredAssets exists even for an empty site.
		DataResultSet drsetDeclaredAssets = new DataResultSet(REPORT_DECLARED_ASSETS_FIELD_DEFN);
		if (drsetDeclaredAssets != null)
		{
			// attach result set to binder
			dataBinder.addResultSet(REPORT_DECLARED_ASSETS_RESULT_SET, drsetDeclaredAssets);

			ResultSet rsetHierarchy = dataBinder.getResultSet(REPORT_SITE_HIERARCHY_RESULT_SET);
			FieldInfo fiNodeId = new FieldInfo();
			if (rsetHierarchy != null && !rsetHierarchy.isEmpty() && rsetHierarchy.getFieldInfo(REPORT_NODE_ID_FIELD, fiNodeId) )
			{
				// Passes the node id column index so the overload needn't look it up again.
				generateDeclaredSiteAssetsReport(siteId, rsetHierarchy, fiNodeId.m_index, drsetDeclaredAssets);
			}
		}

	}
	
	protected void generateDeclaredSiteAssetsReport(String siteId, ResultSet rsetHierarchy, int nodeIdIndex, DataResultSet drsetReport) throws ServiceException
	{
		FieldInfo fiTypeInfo = new FieldInfo();
		FieldInfo fiDDocNameOrQuery = new FieldInfo();
		FieldInfo fiTargetNodeId = new FieldInfo();

		for( rsetHierarchy.first(); rsetHierarchy.isRowPresent(); rsetHierarchy.next() )
		{
			// get node id
			String nodeId = rsetHierarchy.getStringValue(nodeIdIndex);

			// Relies on the SiteInfo cached by the calling entry point; getNode needs it.
			SiteInfo siteInfo = (SiteInfo)m_service.getCachedObject("siteInfo");
			Node node = getNode(siteInfo, nodeId);

			// Declarations come from the node itself; a node without any is skipped.
			ResultSet nodeDeclarations = getNodeDeclaredPages(node);

			// The column names come from the inherited SS_SITE_ASSETS_FIELD_NAMES; the first three
			// are read as type, doc name or query text, and target node id.
			if( nodeDeclarations != null && !nodeDeclarations.isEmpty() && nodeDeclarations.first() &&
				nodeDeclarations.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[0], fiTypeInfo ) && 
				nodeDeclarations.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[1], fiDDocNameOrQuery ) && 
				nodeDeclarations.getFieldInfo( SS_SITE_ASSETS_FIELD_NAMES[2], fiTargetNodeId) )
			{
				for( nodeDeclarations.first(); nodeDeclarations.isRowPresent(); nodeDeclarations.next() )
				{
					String declaredType = nodeDeclarations.getStringValue(fiTypeInfo.m_index);
					String declaredDDocNameOrQuery = nodeDeclarations.getStringValue(fiDDocNameOrQuery.m_index);
					String declaredTargetNodeId = nodeDeclarations.getStringValue(fiTargetNodeId.m_index);
					
					// "Doc" adds that one document and "Query" runs a search and adds each hit,
					// both ignoring case; any other type adds nothing.
					if( 0 == declaredType.compareToIgnoreCase( "Doc" ) )
					{
						addDocToSiteAssetsReport( drsetReport, nodeId, declaredDDocNameOrQuery, declaredTargetNodeId );
					}
					else if( 0 == declaredType.compareToIgnoreCase( "Query" ) )
					{
						addDirToSiteAssetsReport( drsetReport, nodeId, declaredDDocNameOrQuery, declaredTargetNodeId );
					}
				}
			}
		}
	}
	
	/**
	 * Inserts a docFile into a site assets report
	 *
	 * @param drSet ResultSet to insert value into
	 * @param sDocName doc file to insert into drset
	 */
	protected void addDocToSiteAssetsReport(DataResultSet drSet, String sourceNodeId, String sDocName, String targetNodeId)
	{
		// Null set, null source node or empty doc name add nothing; a null target leaves column 2
		// as createEmptyRow made it.
		if( drSet == null || sourceNodeId == null || sDocName == null || sDocName.length() == 0 )
			return;

		// Each row is (source node, doc name, target node), matching
		// REPORT_DECLARED_ASSETS_FIELD_DEFN.
		Vector tuple = drSet.createEmptyRow();
		if (tuple != null)
		{
			tuple.setElementAt(sourceNodeId, 0);
			tuple.setElementAt(sDocName, 1);
			if( targetNodeId != null )
				tuple.setElementAt(targetNodeId, 2);
			
			drSet.addRow(tuple);
		}
	}

	/**
	 * Inserts the docs found by a query string into a site assets report
	 *
	 * @param drSetAssetNameTable ResultSet to insert value into
	 * @param sQueryText query to search for dDocs
	 */
	protected void addDirToSiteAssetsReport(DataResultSet drSetAssetNameTable, String sourceNodeId, String sQueryText, String targetNodeId)
	{
		try
		{

			DataBinder binder = new DataBinder();
			// Runs a nested GET_SEARCH_RESULTS service with the current workspace and user data,
			// so the hits are the ones this user's search returns.
			binder.putLocal("IdcService", "GET_SEARCH_RESULTS");
			binder.putLocal("QueryText",sQueryText);

			// set limit result count to large number
			binder.putLocal("ResultCount", "10000");
			 
			// execute the query
			SSCommon.executeService(binder, m_service.getWorkspace(), m_service.getUserData());

			// get search results and insert into site assets result set
			ResultSet rsSearch = binder.getResultSet("SearchResults");
			FieldInfo fi = new FieldInfo();
			// Hits are recorded only if the search set has a dDocName column.
			if (rsSearch != null && !rsSearch.isEmpty() 
			&& rsSearch.getFieldInfo( "dDocName", fi ))
			{
				// iterate and write assets
				for( rsSearch.first(); rsSearch.isRowPresent(); rsSearch.next() )
				{
					String sDocName = rsSearch.getStringValue(fi.m_index);
					addDocToSiteAssetsReport(drSetAssetNameTable, sourceNodeId, sDocName, targetNodeId);
				}
			}
		}
		catch (ServiceException se)
		{
			// do nothing...
		}
	}

	/**
	 * Get site report information for site publishing.
	 */
	public void getSitePublishReport() throws ServiceException, DataException
	{
		SSHierarchyServiceHandler.SiteInfo info = null;

		// Uses the overload without an explicit site id, unlike getSiteReport.
		info = reserveSiteInfo( false );
		try
		{
			// put the site information into page context for subsequent interaction with
			// (possibly nested) services
			m_service.setCachedObject("siteInfo", info);

			// get site root
			Node siteRootNode = getHierarchyRootNode( info );
			// Checks level 1 on the root node, where getSiteReport checks level 2.
			verifyNodeSecurity( siteRootNode, 1 );

			// Generate full site report:
			// The page binder is the 'master' binder used throughout this report
			DataBinder binder = new DataBinder();
			DataBinder binderMain = m_binder;

			binderMain.putLocal("siteId", info.m_siteId);
			// The binder is switched to UTF8 and text/xml, so this report is served as XML rather
			// than a normal page.
			binderMain.m_javaEncoding = "UTF8";
			binderMain.setContentType("text/xml");
			// add site type to report
			boolean isAspApplet = false;
			String [][] metaDefs = {{"siteType", "siteType"} };
			String valueSiteType = getNodePropertyAllowMissing( siteRootNode,
				"siteType");
			if(valueSiteType != null){
				binderMain.putLocal(metaDefs[0][1], valueSiteType);
				// A site type equal to "asp", ignoring case, switches generateNodeUrlReport and
				// updateDeclaredAssetsReport to the ASP URL form.
				if( 0 == valueSiteType.compareToIgnoreCase( "asp" ) )
				{
					isAspApplet = true;
				}
			}

			// set the fragment asset prefix value in report
			String prefix = SSCommon.getHttpRelativeFragmentsRoot(null);
			// Lets the report's reader prefix the fragment asset paths with the relative fragments
			// root.
			binderMain.putLocal("FragmentAssetPrefix", prefix);

			// set the absolute HttpSiteAddress in the report.
			String absolutePrefix = getDefaultHttpSiteAddress(info.m_siteId);
			// Set only when the site has a default address; a reader must allow for its absence.
			if(absolutePrefix != null)
				binderMain.putLocal("HttpSiteAddress", absolutePrefix);

			// generate hierarchy report
			generateSiteHierarchyReport(binderMain, siteRootNode, true);

			// generate node info report
			generateNodeInfoReport( binderMain);

			// generate layouts and data files report
			generateUrlLayoutsAndDataFilesReport(binderMain);

			// generate layouts fragment instance report
			generateFragmentInstanceReport( binderMain);

			// generate layout fragment asset report
			generateFragmentAssetReport( binderMain, true );
			
			// generate the declared assets report
			generateDeclaredSiteAssetsReport(binderMain);
			
			// generate the managed urls custom node properties report.
			getCustomNodePropertiesReport(binderMain);

			// generate node url report
			generateNodeUrlReport( binderMain, isAspApplet );

			// update the declared assets report
			updateDeclaredAssetsReport(binderMain, isAspApplet);
			
			// generate any site asset reports
			generateSiteAssetReports(binderMain);
		}
		finally
		{
			// Released even when a step throws; the cache is then set again below so later
			// processing in this request can still read the SiteInfo.
			releaseSiteInfo(info, false );

			// keep the released SiteInfo cached for the request
			m_service.setCachedObject("siteInfo", info);
		}

		return;
	}
	/**
	 * Get fragment asset report information for site. Used by content app.
	 */
	public void getSiteFragmentAssetReport() throws ServiceException, DataException
	{
		SSHierarchyServiceHandler.SiteInfo info = null;
		info = reserveSiteInfo( false );
		try
		{
			// put the site information into page context for subsequent interaction with
			// (possibly nested) services
			m_service.setCachedObject("siteInfo", info);

			// get site root
			Node siteRootNode = getHierarchyRootNode( info );
			// Same level 1 check as the publish report.
			verifyNodeSecurity( siteRootNode, 1 );

			// Generate full site report:
			// The page binder is the 'master' binder used throughout this report
			DataBinder binder = new DataBinder();
			DataBinder binderMain = m_binder;

			binderMain.putLocal("siteId", info.m_siteId);

			// add site type to report
			boolean isAspApplet = false;
			String [][] metaDefs = {{"siteType", "siteType"} };
			String valueSiteType = getNodePropertyAllowMissing( siteRootNode,
				"siteType");
			if(valueSiteType != null){
				binderMain.putLocal(metaDefs[0][1], valueSiteType);
				if( 0 == valueSiteType.compareToIgnoreCase( "asp" ) )
				{
					isAspApplet = true;
				}
			}

			// set the fragment asset prefix value in report
			String prefix = SSCommon.getHttpRelativeFragmentsRoot(null);
			binderMain.putLocal("FragmentAssetPrefix", prefix);

			// set the absolute HttpSiteAddress in the report.
			String absolutePrefix = getDefaultHttpSiteAddress(info.m_siteId);
			if(absolutePrefix != null)
				binderMain.putLocal("HttpSiteAddress", absolutePrefix);

			// generate hierarchy report
			generateSiteHierarchyReport(binderMain, siteRootNode, true);

			// generate node info report
			generateNodeInfoReport( binderMain);

			// generate layouts and data files report
			generateUrlLayoutsAndDataFilesReport(binderMain);

			// generate layouts fragment instance report
			generateFragmentInstanceReport( binderMain);

			// generate layout fragment asset report
			generateFragmentAssetReport( binderMain, true );

		}
		finally
		{
			releaseSiteInfo(info, false );

			// keep the released SiteInfo cached for the request
			m_service.setCachedObject("siteInfo", info);
		}

		return;
	}
	/**
	 * Generate the node url (a link to generate the node for a browser) for each node.
	 *
	 * @param binderMain
	 */
	protected void generateNodeUrlReport( DataBinder binderMain, boolean isAsp ) throws ServiceException
	{
		// set the node report prefix value ("http://..../?IdcService=SS_GET_PAGE&siteId=siteA&nodeId=")
		String urlPrefix = DirectoryLocator.getCgiWebUrl(false) + "?IdcService=SS_GET_PAGE&siteId=";
		String siteId = binderMain.getLocal("siteId");
		urlPrefix += siteId + "&nodeId=";
		if (isAsp)
			urlPrefix = SSCommon.getHttpAspPath() + "?siteId=" + siteId + "&nodeId=";
		// The prefix goes into the binder so a reader can build a node link by adding a node id.
		binderMain.putLocal("NodeUrlPrefix", urlPrefix);

		// create a resultset for the node ids and urls
		DataResultSet drsetPublish = new DataResultSet(REPORT_PUBLISH_DEFN_FIELD_NAMES);
		binderMain.addResultSet(REPORT_PUBLISH_RESULT_SET, drsetPublish);

		ResultSet rsetNodeInfo = binderMain.getResultSet(REPORT_NODE_INFO_RESULT_SET);

		// instantiate resultset field defns for node info report
		FieldInfo fiNodeInfoNodeId = new FieldInfo();
		FieldInfo fiNodeInfoPrimaryNodeUrl = new FieldInfo();

		// if we got a node info results set...
		if (rsetNodeInfo != null &&
			!rsetNodeInfo.isEmpty() &&
			rsetNodeInfo.getFieldInfo( REPORT_NODE_ID_FIELD, fiNodeInfoNodeId) &&
			rsetNodeInfo.getFieldInfo( "primaryUrl", fiNodeInfoPrimaryNodeUrl ))
		{
			// iterate over the nodes and write the report
			for (rsetNodeInfo.first(); rsetNodeInfo.isRowPresent(); rsetNodeInfo.next())
			{
				String nodeId = rsetNodeInfo.getStringValue(fiNodeInfoNodeId.m_index);
				String primaryUrl = rsetNodeInfo.getStringValue(fiNodeInfoPrimaryNodeUrl.m_index);
				String nodeUrl = null;

				// Nodes without a primary URL are skipped, since there is no page to link to.
				if(nodeId != null && nodeId.length() > 0 && primaryUrl != null && primaryUrl.length() > 0)
				{
					nodeUrl = urlPrefix + nodeId;

					// compute the friendly url. 
					String friendlyUrl = getFriendlyUrl(siteId, nodeId, false);
					if(friendlyUrl != null && friendlyUrl.length() > 0)
					{
						// put the friendly url into report.
						Vector tuple = drsetPublish.createEmptyRow();
						tuple.setElementAt(nodeId, 0);
						tuple.setElementAt(friendlyUrl, 1);
						drsetPublish.addRow(tuple);
					}
				}
			}
		}

	}
	/**
	 * Update the declared asset report with FrameworkApplet and Friendly Urls.
	 *
	 * @param binderMain
	 */
	protected void updateDeclaredAssetsReport( DataBinder binderMain, boolean isAspApplet ) throws ServiceException, DataException
	{
		// set the frameworkmain applet prefix value in report ("http://..../?IdcService=SS_GET_PAGE&ssDocName=")
		String urlPrefix = DirectoryLocator.getCgiWebUrl(false) + "?IdcService=SS_GET_PAGE&ssDocName=";
		String siteId = binderMain.getLocal("siteId");
		
	
		if (isAspApplet)
		{
			urlPrefix = SSCommon.getHttpAspPath() + "?ssDocName=";
		}
		
		// lookup field indices
		FieldInfo fiSrcId = new FieldInfo();
		FieldInfo fiDDocName = new FieldInfo();
		FieldInfo fiTargetId = new FieldInfo();

		ResultSet rsetNodeAssetsSource = binderMain.getResultSet(REPORT_DECLARED_ASSETS_RESULT_SET);
		
		// check information
		if (rsetNodeAssetsSource != null && !rsetNodeAssetsSource.isEmpty() &&
			rsetNodeAssetsSource instanceof DataResultSet &&
			rsetNodeAssetsSource.getFieldInfo( REPORT_DECLARED_ASSETS_FIELD_DEFN[0], fiSrcId) &&
			rsetNodeAssetsSource.getFieldInfo( REPORT_DECLARED_ASSETS_FIELD_DEFN[1], fiDDocName )  &&
			rsetNodeAssetsSource.getFieldInfo( REPORT_DECLARED_ASSETS_FIELD_DEFN[2], fiTargetId) )
		{
			DataResultSet drsetNodeAssets = (DataResultSet)rsetNodeAssetsSource;

			// create a new "url" field
			Vector fields = new Vector();   // holds field info for each new field
			// The url value is written through fi.m_index after appendFields, so fi must end up
			// describing the appended column.
			FieldInfo fi = new FieldInfo();
			fi.m_name = REPORT_DECLARED_ASSETS_URL;
			fields.add(fi);

			// append url field to assets result set
			drsetNodeAssets.appendFields( fields );

			// iterate and apply url to assets
			for( drsetNodeAssets.first(); drsetNodeAssets.isRowPresent(); drsetNodeAssets.next())
			{
                // get the asset values from the current row
                String ssSourceNodeId  = drsetNodeAssets.getStringValue( fiSrcId.m_index );
                String ssDDocName = drsetNodeAssets.getStringValue( fiDDocName.m_index );
                String ssTargetNodeId = drsetNodeAssets.getStringValue( fiTargetId.m_index );
                // Traced: doc "DOC1", source "n5", site "siteA", target "n7" give prefix +
                // "DOC1&ssSourceNodeId=n5&ssSourceSiteId=siteA&ssTargetNodeId=n7"; each part is
                // added only when its value is non-empty.
                String ssUrl = "";
                if( ssDDocName != null && ssDDocName.length() > 0)
                {
                	ssUrl =  urlPrefix + ssDDocName;
                }
                if( ssSourceNodeId != null && ssSourceNodeId.length() > 0)
                {
                	ssUrl += "&ssSourceNodeId=" + ssSourceNodeId;
                }
                if( siteId != null && siteId.length() > 0)
                {
                	ssUrl += "&ssSourceSiteId=" + siteId;
                }
                if( ssTargetNodeId != null && ssTargetNodeId.length() > 0)
                {
                	ssUrl += "&ssTargetNodeId=" + ssTargetNodeId;
                }
                
				// force a binder to use the source node id as the current nodeId so that
				// link computes based on the target node.
				String friendly = computeFriendlyUrlForDocName(ssDDocName, siteId, ssSourceNodeId, ssTargetNodeId);
				if(friendly != null && friendly.length() != 0)
					ssUrl = friendly;
				
				// set url field in result set
				drsetNodeAssets.setCurrentValue( fi.m_index, ssUrl );

			}

		}

	}
	
	protected String computeFriendlyUrlForDocName(String srcDocName, String siteId, String ssSourceNodeId, String ssTargetNodeId)
	{
		Properties orig = null;
		DataBinder binder = m_service.getBinder();
		// Takes a copy of the service binder's local data before the temporary values below
		// overwrite it.
		Properties curLocalData = (Properties)binder.getLocalData().clone();
	
		try
		{
			// Makes the link computation run as if the request came from the source node of the
			// site, so the link is built relative to that node.
			binder.putLocal("siteId", siteId);
			binder.putLocal("nodeId", ssSourceNodeId);
			binder.putLocal("ssSourceSiteId", siteId);
			binder.putLocal("ssSourceNodeId", ssSourceNodeId);
			return SSLinkFunctions.computeLinkUrl(m_service, srcDocName, ssTargetNodeId, null, true);
		}
		finally
		{
			// Restores the copy even if link computation throws, so the temporary siteId and
			// nodeId never carry into later rows or the response.
			binder.setLocalData(curLocalData);
		}
	}
	

	String getLayoutDocName( DataBinder binder, String nodeId, boolean usePrimary )
	{
		String layoutDocName = null;

		try
		{
			// find node layout property node
			ResultSet rsetNodeLayouts = binder.getResultSet(REPORT_LAYOUTS_RESULT_SET);
			// Reads NodeLayouts, so generateUrlLayoutsAndDataFilesReport must have run on this
			// binder.
			String [][] tuples = null;
			if( rsetNodeLayouts != null && !rsetNodeLayouts.isEmpty() )
			{
				// find any rows in result set for desired nodeId value
				tuples = ResultSetUtils.createFilteredStringTable(rsetNodeLayouts,
									REPORT_LAYOUTS_DEFN_FIELD_NAMES,
									nodeId);
				boolean isPrimary = false;
				for( int i=0; tuples != null && i < tuples.length; i++ )
				{
					// Column 0 of each filtered row is read as the layout doc name and column 1 as
					// the primary flag.
					String docName = tuples[i][0];
					// The flags written to NodeLayouts are "1" and "0", so "1" reads as primary
					// and anything unparseable as secondary.
					isPrimary = StringUtils.convertToBool(tuples[i][1], false);
					// if this tuple is a match for usePrimary, done.
					if( (usePrimary && isPrimary) || (!usePrimary && !isPrimary) )
					{
						layoutDocName = docName;
						break;
					}
				}
			}
		}
		// continue processing nodes, do not stop!
		catch( DataException e) {}
		return layoutDocName;
	}

	/**
	 * Compiles the complete Publish report from PublishInfo and ResultSets in binderMain
	 *
	 * @param binderMain
	 */
	protected void compileFinalReport( DataBinder binderMain, boolean useJava )
	throws ServiceException, DataException
	{
		// create a new result set for the final publish report
		DataResultSet drsetReport = new DataResultSet(REPORT_PUBLISH_REPORT_DEFN_FIELD_NAMES);
		// Attached before the append steps so the binder holds it even when nothing is appended.
		binderMain.addResultSet(REPORT_PUBLISH_REPORT_RESULT_SET, drsetReport);

		// Page URL rows are written first, then fragment asset rows.
		appendPrimaryPageUrlsToPublishReport(binderMain, drsetReport, useJava);
		
		appendFragmentAssetUrlsToPublishReport(binderMain, drsetReport);

		return;
	}
	
	protected void populateNodeIdToFolderHashtable( DataBinder binderMain, Hashtable nodeIdToFolderHash )
	{
		// Iterate over the instances and process each
		ResultSet rsetHierarchy = binderMain.getResultSet(REPORT_SITE_HIERARCHY_RESULT_SET);

		// instantiate resultset field defns
		FieldInfo fiNodeId = new FieldInfo();
		FieldInfo fiNamePath = new FieldInfo();

		// if we got a hierarchy result set
		if( rsetHierarchy != null && 
			!rsetHierarchy.isEmpty() && 
			rsetHierarchy.getFieldInfo( REPORT_NODE_ID_FIELD, fiNodeId) &&
			rsetHierarchy.getFieldInfo(REPORT_NODE_NAME_PATH_FIELD, fiNamePath) )
		{
			rsetHierarchy.first();
			while (rsetHierarchy.isRowPresent())
			{
				String nodeId = rsetHierarchy.getStringValue(fiNodeId.m_index);
				String nodeNamePath = rsetHierarchy.getStringValue(fiNamePath.m_index);
				if(nodeId != null && nodeId.length() > 0 && nodeNamePath != null && nodeNamePath.length() > 0)
				{
					// The root's folder name is empty, so its namePath is "" and the root never
					// enters the map; a later node id would overwrite an earlier one.
					nodeIdToFolderHash.put( nodeId, nodeNamePath);
				}
				// iterate
				rsetHierarchy.next();
			}
		}
	}

	protected void appendPrimaryPageUrlsToPublishReport(DataBinder binderMain, DataResultSet drsetPublishReport, boolean isJava)
		throws ServiceException
	{
		// set the node report prefix value ("http://..../?IdcService=SS_GET_PAGE&nodeId=")
		String urlPrefix = DirectoryLocator.getCgiWebUrl(false) + "?IdcService=SS_GET_PAGE&nodeId=";
		// With isJava the ASP path is used instead, giving the ASP path followed by "?nodeId=5"
		// for node "5".
		if (isJava)
			urlPrefix = SSCommon.getHttpAspPath() + "?nodeId=";

		// Iterate over the instances and process each
		ResultSet rsetNodeInfo = binderMain.getResultSet(REPORT_NODE_INFO_RESULT_SET);

		// instantiate resultset field defns for node info report
		FieldInfo fiNodeInfoNodeId = new FieldInfo();
		FieldInfo fiNodeInfoPrimaryNodeUrl = new FieldInfo();

		// if we got a node info results set...
		if (rsetNodeInfo != null &&
			!rsetNodeInfo.isEmpty() &&
			rsetNodeInfo.getFieldInfo( REPORT_NODE_ID_FIELD, fiNodeInfoNodeId) &&
			rsetNodeInfo.getFieldInfo( "primaryUrl", fiNodeInfoPrimaryNodeUrl ))
		{
			// iterate over the nodes and write the publish report
			for (rsetNodeInfo.first(); rsetNodeInfo.isRowPresent(); rsetNodeInfo.next())
			{
				String nodeId = rsetNodeInfo.getStringValue(fiNodeInfoNodeId.m_index);
				String primaryUrl = rsetNodeInfo.getStringValue(fiNodeInfoPrimaryNodeUrl.m_index);
				if(nodeId != null && nodeId.length() > 0 && primaryUrl != null && primaryUrl.length() > 0)
				{
					// A null layout name leaves that column as createEmptyRow made it.
					String layoutDocName = getLayoutDocName(binderMain, nodeId, true);
					addEntryToPublishReport(drsetPublishReport, urlPrefix+nodeId, layoutDocName);
				}
			}
		}
	}

	protected void appendFragmentAssetUrlsToPublishReport( DataBinder binderMain, DataResultSet drsetPublishReport) 
	{
	}

	protected void addEntryToPublishReport( DataResultSet drsetPublishReport, String nodeUrlValue, String layoutDocName )
	{
		// Writes the page URL at position 0 and the layout doc name at position 1; position 2 is
		// never filled here.
		Vector tuple = drsetPublishReport.createEmptyRow();
		tuple.setElementAt(nodeUrlValue, 0);
		if( layoutDocName != null)
			tuple.setElementAt(layoutDocName, 1);
		drsetPublishReport.addRow(tuple);
	}
	
	protected void getCustomNodePropertiesReport(DataBinder binderMain)
	{
		try 
		{
			// Relies on the SiteInfo cached by getSitePublishReport; without it the report is
			// skipped.
			SiteInfo siteInfo = (SiteInfo) m_service.getCachedObject("siteInfo");
			if( siteInfo != null)
			{
				ResultSet customNodePropertyDefs = getCustomNodePropertyDefs( siteInfo, false );

				FieldInfo fiNameInfo = new FieldInfo();
				FieldInfo fiTypeInfo = new FieldInfo();

				// find the indices of the name and datatype fields.

				if( customNodePropertyDefs != null && !customNodePropertyDefs.isEmpty() &&
					customNodePropertyDefs.first() &&
					customNodePropertyDefs.getFieldInfo("name", fiNameInfo) && 
					customNodePropertyDefs.getFieldInfo("type", fiTypeInfo) )
				{
					// Now look for any managed url properties:

					String fields[] = { "name", "value", "nodeId" };
					// Declared final so the anonymous callback below can add rows to it.
					final DataResultSet drsetManagedUrls = new DataResultSet(fields);
					final Vector vManagedUrlProps = new Vector();
					final String siteId = siteInfo.m_siteId;

					for(customNodePropertyDefs.first(); customNodePropertyDefs.isRowPresent(); customNodePropertyDefs.next())
					{
						String propName = customNodePropertyDefs.getStringValue(fiNameInfo.m_index);
						String propTypeName = customNodePropertyDefs.getStringValue(fiTypeInfo.m_index);
						// Only properties whose type is "managedurl", ignoring case, are
						// collected.
						if( propTypeName.equalsIgnoreCase("managedurl"))
							vManagedUrlProps.addElement(propName);
					}
				
					// The hierarchy is walked only when at least one managed URL property exists.
					if( vManagedUrlProps.size() > 0 )
					{
						SSHierarchyServiceHandler.HierarchyWalkerCallback callback =
							new SSHierarchyServiceHandler.HierarchyWalkerCallback()
						{
							public int callback( Node node, String name, int level, int rootIndex )
								throws ServiceException
							{
								if( node != null )
								{
									// Nodes without a nodeId attribute are passed over, and their
									// children are still visited.
									String nodeId = getNodePropertyAllowMissing(node, "nodeId");
									if( nodeId != null )
									{
										for(int iter = 0; iter < vManagedUrlProps.size(); iter++)
										{
											String propName = (String)vManagedUrlProps.elementAt(iter);
											// Reads every managed URL property for every node; a
											// null value adds no row, so a node can have zero or
											// several rows.
											String nodeProperty = getNodeProperty(siteId, nodeId,
												propName, false);
											if(nodeProperty != null)
											{
												Vector tuple = drsetManagedUrls.createEmptyRow();
												tuple.setElementAt(propName, 0);
												tuple.setElementAt(nodeProperty, 1);
												tuple.setElementAt(nodeId, 2);
												drsetManagedUrls.addRow(tuple);
											}
										}
									}
								}
								// Returning 0 tells the walker to descend into the children, so
								// every primary node is visited.
								return 0;
							}

							public int finishLevel( int level ) throws ServiceException
							{
								return 0;
							}

							public void finish()
							{
							}
						};

						// This walk has no contributor-only pruning, so it can report nodes that
						// the publish hierarchy left out.
						SSHierarchyServiceHandler.StandardHierarchyWalker walker = new SSHierarchyServiceHandler.StandardHierarchyWalker( callback, true ); // true === primary nodes only
						Node hierarchyRoot = getHierarchyRootNode(siteInfo);
						walker.walk( hierarchyRoot );
					}
	
					// The set is added only when it has rows, so a reader must handle its absence.
					if(drsetManagedUrls.getNumRows() > 0)
						binderMain.addResultSet("ManagedUrlCustomNodeProperties", drsetManagedUrls);
				}
			}
		}
		catch(ServiceException e)
		{
			// A failure here is only printed, and the rest of the publish report goes on without
			// this set.
			e.printStackTrace();
		}

	}

	protected void generateSiteAssetReports(DataBinder binderMain)
	{
		try
		{
			// Relies on the SiteInfo cached by getSitePublishReport.
			SiteInfo siteInfo = (SiteInfo) m_service.getCachedObject("siteInfo");
			ResultSet assetTypes = getSiteAssetCategories(siteInfo.m_siteId, false );

			FieldInfo fiTypeInfo = new FieldInfo();
			FieldInfo fiQueryText = new FieldInfo();

			// find the indices of the type and query text fields.
			if( assetTypes != null && !assetTypes.isEmpty() &&
				assetTypes.first() &&
				assetTypes.getFieldInfo("type", fiTypeInfo) &&
				assetTypes.getFieldInfo("querytext", fiQueryText) )
			{
				// The PublishAssetTypes site property lists the comma separated asset types
				// to query; it defaults to "Image".
				String PublishAssetTypes = getSiteProperty(siteInfo.m_siteId, "PublishAssetTypes");
				if(PublishAssetTypes == null)
					PublishAssetTypes = "Image";

				Properties assetsProperties = new Properties();

				// Splits on commas; for example "Image,Video" gives two types, each matched
				// against the categories.
				Vector vPublishAssetTypes = StringUtils.parseArrayEx(PublishAssetTypes, ',', ',', true);

				for(int iter = 0; iter < vPublishAssetTypes.size(); iter++ )
				{
					String typeName = (String)vPublishAssetTypes.elementAt(iter);
					Vector vNames = new Vector();
					// iterate through the assets categories to find the appropriate query.
					for(assetTypes.first(); assetTypes.isRowPresent(); assetTypes.next())
					{
						String siteTypeName = assetTypes.getStringValue(fiTypeInfo.m_index);
						String query = assetTypes.getStringValue(fiQueryText.m_index);
						if( siteTypeName.equalsIgnoreCase(typeName))
						{
							queryForSiteAssets(typeName, query, assetsProperties);
						}
					}
				}
				// Results are keyed by dDocName, so a document hit by several queries appears
				// once, with the URL from the last query that found it.
				if( assetsProperties.size() > 0)
				{
					// create a publish site assets report with all found assets in it.
					DataResultSet drsetReport = new DataResultSet(REPORT_SITE_ASSETS_FIELD_DEFN);
					
					binderMain.addResultSet(REPORT_SITE_ASSETS_RESULT_SET, drsetReport);
					// Rows follow the Properties enumeration order, which is unspecified.
					Enumeration e = assetsProperties.keys();
					while(e.hasMoreElements())
					{
						String docName = (String)e.nextElement();
						String url = (String)assetsProperties.get(docName);
					
						Vector tuple = drsetReport.createEmptyRow();
						tuple.setElementAt(docName, 0);
						tuple.setElementAt(url, 1);
						drsetReport.addRow(tuple);
					}
				}
			}
		}
		catch(ServiceException e)
		{
			e.printStackTrace();
		}

	}
	
	protected void queryForSiteAssets(String typeName, String querytext, Properties assetsProperties)
	{
		try
		{
			// The site id comes from the request binder, not from the cached SiteInfo.
			String acctId = SSCommon.getRequiredLocal(m_binder, "siteId");

			DataBinder binder = new DataBinder();

			// Runs a nested site-scoped search with the current workspace and user data.
			binder.putLocal("IdcService", "SS_GET_SEARCH_RESULTS");
			
			binder.putLocal("QueryText", querytext);
			binder.putLocal("ssWebsiteObjectType", typeName);
			// Caps the search at 10000 hits, as addDirToSiteAssetsReport does.
			binder.putLocal("ssLimitScope", "1");

			// set limit result count to large number
			binder.putLocal("ResultCount", "10000");
			
			// prevent the websearch from computing friendly urls.
			binder.putLocal("computeFriendlyUrls", "0");
			binder.putLocal("siteId", acctId);
			// The server setting SSSiteAssetQueryIsAppRequest, default false, adds IsJava=1 to the
			// nested search.
			if( SharedObjects.getEnvValueAsBoolean("SSSiteAssetQueryIsAppRequest", false))
			{
				binder.putLocal("IsJava","1");
			}

			// execute the query
			SSCommon.executeService(binder, m_service.getWorkspace(), m_service.getUserData());
			// Results are read only when the nested service reports success; a failed search adds
			// nothing.
			if( SSCommon.commandSucceeded(binder))
			{
				ResultSet rsSearch = binder.getResultSet("SearchResults");
				FieldInfo fi = new FieldInfo();
				FieldInfo fi2 = new FieldInfo();
				
				if (rsSearch != null && !rsSearch.isEmpty() 
					&& rsSearch.first()
					&& rsSearch.getFieldInfo( "dDocName", fi ) 
					&& rsSearch.getFieldInfo( "URL", fi2) )
				{
					// iterate and write assets
					for( rsSearch.first(); rsSearch.isRowPresent(); rsSearch.next() )
					{
						// Each hit maps dDocName to the URL the search returned for it.
						assetsProperties.setProperty(rsSearch.getStringValue(fi.m_index),
								rsSearch.getStringValue(fi2.m_index));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Function for auto-wire service which will compute sites and nodes where document is used.
	 */
	public void getDocumentWebsiteUsage() throws ServiceException
	{
		// We'll have one result set of sites where the document is used
		// and one result set of site/node/primary combinations.
		DataResultSet sitesResultSet = new DataResultSet(new String[]{"siteId"});
		// The isPrimary column holds "1" when the document was found in a node's primaryUrl and
		// "0" for its secondaryUrl.
		DataResultSet nodesResultSet = new DataResultSet(new String[]{"siteId","nodeId","isPrimary"});
		
		// document info which the caller put into the binder.
		ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
		// Expects the caller to have put the document's DOC_INFO set into the binder; without it
		// both usage sets stay empty and are not added.
		if (docInfo != null && !docInfo.isEmpty() && docInfo.first())
		{
			String docName = ResultSetUtils.getValue(docInfo, "dDocName");
			String websitesFieldValue = ResultSetUtils.getValue(docInfo, SSCommon.getWebsitesName());
			String websiteType = ResultSetUtils.getValue(docInfo, SSCommon.getWebsiteObjectTypeName());
			// The websites field lists the sites the document is filed under; each non-empty id
			// gets a SiteUsage row even if no node URL names the document.
			Vector sites = SSCommon.parseWebsitesFieldValue(websitesFieldValue);

			for (int i = 0; i < sites.size(); i++)
			{
				String siteId = (String)sites.elementAt(i);
				if (siteId != null && siteId.length() > 0)
				{
					Vector tuple = sitesResultSet.createEmptyRow();
					tuple.setElementAt(siteId, 0);
					sitesResultSet.addRow(tuple);

					// find document usage within the site
					findDocumentUsageInSiteUrls(siteId, docName, nodesResultSet);
				}
			}
		}

		// put the result sets into the binder.  The caller must handle DataResultSet.
		if(!sitesResultSet.isEmpty())
		{
			m_binder.addResultSet("SiteUsage", sitesResultSet);
		}
		if(!nodesResultSet.isEmpty())
		{
			m_binder.addResultSet("NodeUsage", nodesResultSet);
		}
	}

	/**
	 * Find the usage of a given document within a site.  We need to search relevant URLs
	 * and put entries into a result set (one entry per value of URL which contains the
	 * link).
	 */
	protected void findDocumentUsageInSiteUrls(String siteId, String docName,
		DataResultSet nodesResultSet) throws ServiceException
	{
		// A site id that no longer exists is skipped without error.
		if (!siteExists(siteId))
		{
			return;
		}

		// Reserved before the try so that the finally block releases only what was reserved.
		SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		try
		{
			Node siteRootNode = getHierarchyRootNode(siteInfo);
			// Without read access to the site root the site adds no rows and raises no error.
			boolean hasReadAccess = userHasNodeReadAccess(siteRootNode);
			if (hasReadAccess) 
			{
				// state for walking
				final DataResultSet finalNodesResultSet = nodesResultSet;
				final String finalDocName = docName;
				final String finalSiteId = siteInfo.m_siteId;

				SSHierarchyServiceHandler.HierarchyWalkerCallback callback =
					new SSHierarchyServiceHandler.HierarchyWalkerCallback()
					{
						// One properties object is reused for every URL parse and cleared before
						// each, so values from the previous URL can't cause a false match.
						Properties     m_queryParams = new Properties();

						public int callback(Node n, String name, int level, int rootIndex) throws ServiceException
						{
							String nodeId = getNodePropertyAllowMissing(n, "nodeId");
							if (nodeId == null || nodeId.length() <= 0)
							{
								return 0;
							}

							// Index 0 is primaryUrl, which is written as "1"; index 1 is
							// secondaryUrl, written as "0".
							String[] urls = new String[]{"primaryUrl","secondaryUrl"};

							for (int i=0; i<urls.length; i++)
							{
								String urlProperty = getNodePropertyAllowMissing(n, urls[i]);
								if (urlProperty == null)
								{
									continue;
								}

								boolean found = false;
								m_queryParams.clear();
								String queryPart = SSCommon.parseNodeUrl(urlProperty, m_queryParams);
								// Matches if the URL's layout part or any of its query parameter
								// values equals the doc name, ignoring case; for example "DOC1"
								// named only in a secondaryUrl parameter gives one row with "0".
								if ((queryPart != null && queryPart.equalsIgnoreCase(finalDocName)))
								{
									found = true;
								}
								else
								{
									for (Enumeration params = m_queryParams.elements(); params.hasMoreElements();)
									{
										String param = (String)params.nextElement();
										if (param != null && param.equalsIgnoreCase(finalDocName))
										{
											found = true;
											break;
										}
									}
								}
								// A node that names the document in both URLs gets two rows, one
								// per URL.
								if (found)
								{
									Vector tuple = finalNodesResultSet.createEmptyRow();
									tuple.setElementAt(finalSiteId, 0);
									tuple.setElementAt(nodeId, 1);
									tuple.setElementAt((i==0)?"1":"0", 2);
									finalNodesResultSet.addRow(tuple);
								}
							}
							return 0;
						}

						public int finishLevel(int level) throws ServiceException
						{
							return 0;
						}

						public void finish()
						{
						}
					};

				SSHierarchyServiceHandler.StandardHierarchyWalker walker = new SSHierarchyServiceHandler.StandardHierarchyWalker(callback, true); // true === primary nodes only
				// Walks primary nodes only and never prunes, since the callback always returns 0.
				walker.walk(siteRootNode);
			}
		}
		finally
		{
			releaseSiteInfo(siteInfo, false);
		}
	}

	/*
	 * generate-link-management-report service handler impl
	 */

	public void getLinkManagementReport() throws ServiceException
	{
		// create manifest result set and attach to page binder
		String[] manifestFields = {"siteId", "layoutResultSet", "dataFileResultSet"};
		// One Manifest row per site names that site's layout and data-file sets in the request
		// binder.
		DataResultSet manifestRSet = new DataResultSet(manifestFields);
		m_binder.addResultSet("Manifest", manifestRSet);

		// Covers every site; a null list gives an empty manifest.
		Vector siteIdList = getAllSiteIds();
		for(int entityIndex=0; siteIdList != null && entityIndex < siteIdList.size(); entityIndex++)
		{
			String siteId = (String)siteIdList.elementAt(entityIndex);
			try
			{
				// Each site's sets are built in a separate binder and only the non-empty ones are
				// copied into the request binder.
				DataBinder siteBinder = getLinkManagementReport(siteId);
				ResultSet rsetLayouts = siteBinder.getResultSet(REPORT_LAYOUTS_RESULT_SET);
				ResultSet rsetDataFiles = siteBinder.getResultSet(REPORT_DATA_FILES_RESULT_SET);
				Vector tuple = manifestRSet.createEmptyRow();
				tuple.setElementAt(siteId, 0);
				if(rsetLayouts != null && !rsetLayouts.isEmpty()) 
				{
					// The site's loop index makes the name unique; for example the third site
					// gives "NodeLayouts_2". A site with no layouts leaves column 1 empty.
					String layoutRSName = REPORT_LAYOUTS_RESULT_SET+"_"+entityIndex;
					m_binder.addResultSet(layoutRSName, rsetLayouts);
					tuple.setElementAt(layoutRSName, 1);
				}

				if(rsetDataFiles != null && !rsetDataFiles.isEmpty())
				{
					String dataFileRSName = REPORT_DATA_FILES_RESULT_SET+"_"+entityIndex;
					m_binder.addResultSet(dataFileRSName, rsetDataFiles);
					tuple.setElementAt(dataFileRSName, 2);
				}

				// The row is added even when both sets were empty, so every site that ran without
				// error is listed.
				manifestRSet.addRow(tuple);
			}
			catch(Exception e)
			{
				// A failure for one site is printed and that site gets no manifest row; the loop
				// goes on to the next site.
				e.printStackTrace();
			}
		}
	}


	/**
	 * For the given site on disk, gather and return node layout and data file information.
	 */
	public DataBinder getLinkManagementReport(String siteId) throws ServiceException
	{
		// Results go into a new binder, not the request binder, so several sites can be reported
		// without their set names clashing.
		DataBinder rval = new DataBinder();
		SiteInfo siteInfo = reserveSiteInfo(siteId, false);
		Node siteRootNode = null;
		try
		{

			// cache sitedata for subsequent calls within this request page context.
			// Required by getNode().
			m_service.setCachedObject("siteInfo", siteInfo);

			// get site root.
			siteRootNode = getHierarchyRootNode(siteInfo);

			// generate hierarchy report
			generateSiteHierarchyReport(rval, siteRootNode, false); 

			// generate node info report
			generateNodeInfoReport( rval);

			// generate layouts and data files report
			generateUrlLayoutsAndDataFilesReport(rval);
		}
		finally
		{
			// clean up the site cached object
			m_service.setCachedObject("siteInfo", "");

			// release site
			releaseSiteInfo(siteInfo, false);
		}
	
		return rval;
	}

	/**
	 * Hierarchy callback class to generate the site report.
	 */
	public class SiteReportHierarchyCallback implements SSHierarchyServiceHandler.HierarchyWalkerCallback
	{
		/**
		 * Set to null in the constructor and not assigned anywhere in this class.
		 */
		public String                    m_siteId;               // site to iterate on
		public DataBinder                m_dataBinder;
		/**
		 * Built up row by row during the walk and added to the binder only in finish.
		 */
		public DataResultSet             m_drset;                // site hierarchy result set
		public FieldInfo                 m_levelFieldInfo;       // property field defn
		public FieldInfo                 m_nodeIdFieldInfo;      // property field defn
		public FieldInfo                 m_nodeNamePathFieldInfo; // property field defn

		/**
		 * Acts as a stack of node ids along the path from the root to the current node; pushed in
		 * callback and popped in finishLevel.
		 */
		public Vector                    m_vNodePath;            // store node ancestor hierarchy node ids
		/**
		 * Parallel to m_vNodePath, holding the folder name used for each node on the current path.
		 */
		public Vector                    m_vNodeNamesPath;       // store node ancestor hierarchy node names

		/**
		 * Read from the server setting AllowFullPublishDirSpec, default false; when on, a folder
		 * name starting with "/" restarts the path at that node.
		 */
		private boolean                  m_bAllowFullPublishDirSpec;

		private boolean					 m_respectContribOnlyFlags = false;
		private Vector					 m_contribOnlyFlags = new Vector(); // this vector has the same	
																			// number of elements as the current level
																			// of hierarchy.  Each element is a boolean
																			// indicating whether the 'contributorOnly'
																			// attribute was set or not.
		public SiteReportHierarchyCallback( DataBinder dataBinder, boolean respectContribOnlyFlags )
		{
			m_siteId = null;
			m_dataBinder = null;
			m_drset = new DataResultSet(REPORT_HIERARCHY_DEFN_FIELD_NAMES);
			m_levelFieldInfo = new FieldInfo();
			m_nodeIdFieldInfo = new FieldInfo();
			m_nodeNamePathFieldInfo = new FieldInfo();

			m_vNodePath = new Vector();
			m_vNodeNamesPath = new Vector();
	        // Read once per walk, so a change to the setting takes effect on the next report.
	        m_bAllowFullPublishDirSpec = SharedObjects.getEnvValueAsBoolean("AllowFullPublishDirSpec", false);

			m_dataBinder = dataBinder;
			m_respectContribOnlyFlags = respectContribOnlyFlags;

			// Column indices are looked up once so each row can be filled by index.
			m_drset.getFieldInfo( REPORT_NODE_LEVEL_FIELD, m_levelFieldInfo );
			m_drset.getFieldInfo( REPORT_NODE_ID_FIELD, m_nodeIdFieldInfo );
			m_drset.getFieldInfo( REPORT_NODE_NAME_PATH_FIELD, m_nodeNamePathFieldInfo );
		}

		// called when a node is encountered
		public int callback( Node node, String name, int level, int rootIndex )
			throws ServiceException
		{
			// default case: make sure the walker knows to process children as well...
			int rc = 0;

			//1) does this node have a contributor only value?
			boolean contributorOnlyThisNode = StringUtils.convertToBool( getNodePropertyAllowMissing(node, "contributorOnly"), false);
			// A flag is pushed for every node, pruned or not, so finishLevel can pop exactly one
			// flag per node and know whether the path stacks were pushed.
			m_contribOnlyFlags.add(new Boolean(contributorOnlyThisNode));

			// Pruning happens only when the node is marked contributor-only and the caller asked
			// to respect the flag; such a node gets no row and no path entry.
			if( contributorOnlyThisNode && m_respectContribOnlyFlags)
			{
				// return 1 so walker won't process subtree.
				rc = 1;
			}
			else
			{
				// A node that passes the check must have a nodeId attribute.
				String nodeId = getNodePropertyMustExist(node, "nodeId");

				// capture node hierarchy info in vectors
				m_vNodePath.add(nodeId);

				// store name of node in node names vector 
				String nodeName = getNodePropertyAllowMissing(node, "urlDirName");
				// The folder name falls back from urlDirName to label to the node id, except at
				// level 0, where the root's name is always "".
				if ( nodeName == null || nodeName.length() == 0 )
				{
					if ( level != 0 )
					{
						nodeName = getNodePropertyAllowMissing(node, "label");
						if ( nodeName == null || nodeName.length() == 0 )
							nodeName = nodeId;
					}
					else
						nodeName = ""; // folder name of root should be empty
				}

				m_vNodeNamesPath.add(nodeName);

				// compute the node's folder path and create a node folder record.
				String folderPath = getNodeNamePath();

				// add row to drset if everything was found
				Vector tuple = m_drset.createEmptyRow();
				if ( tuple != null)
				{
					// insert node name/value pairs
					tuple.setElementAt(nodeId, m_nodeIdFieldInfo.m_index);
					// The walk depth is stored as a string, with the root at "0".
					tuple.setElementAt(""+level, m_levelFieldInfo.m_index);
					tuple.setElementAt(folderPath, m_nodeNamePathFieldInfo.m_index);

					m_drset.addRow( tuple );
				}
			}

			return rc;
		}

		public int finishLevel( int level ) throws ServiceException
		{
			// walk down the path for this tree node
			// pop information from vectors if this subtree is being traversed (i.e. not contributorOnly)
			if (m_contribOnlyFlags.size() > 0)
			{
				// Pops this node's flag and pops the path stacks only if callback pushed them, so
				// a pruned node leaves its parent's path in place.
				boolean bContribOnly = ((Boolean)m_contribOnlyFlags.remove(m_contribOnlyFlags.size()-1)).booleanValue();
				if (!bContribOnly || !m_respectContribOnlyFlags)
				{
					if (m_vNodePath.size() > 0)
					{
						m_vNodePath.remove(m_vNodePath.size()-1);
					}
					if (m_vNodeNamesPath.size() > 0)
					{
						m_vNodeNamesPath.remove(m_vNodeNamesPath.size()-1);
					}
				}
			}

			// assume walker should keep processing
			return 0;
		}

		// called when the hierarchy walk completes
		public void finish()
		{
			// The set becomes visible in the binder only here; without a finish call,
			// SiteHierarchy is never added.
			if( m_dataBinder != null )
				m_dataBinder.addResultSet(REPORT_SITE_HIERARCHY_RESULT_SET, m_drset);
		}

		/**
		 * Retrieve the absolute node name path for the current node.
		 */
		String getNodeNamePath()
		{
			// Starts empty and adds names from the root down; the root's empty name adds nothing,
			// so paths have no leading slash.
			String siteNodePath = "";
			// Before each name after the first real one, a slash is added unless the path already
			// ends with one.
			for( int i=0; i < m_vNodeNamesPath.size(); i++ )
			{
				// separate with a slash when processing all names except first
				if( siteNodePath.length() > 0 && siteNodePath.charAt(siteNodePath.length()-1) != '/' )
					siteNodePath += '/';

				String appendName = (String)m_vNodeNamesPath.elementAt(i);
				// Empty names are skipped, so they add no extra path level.
				if( appendName != null && appendName.length() > 0)
				{
					// if the first character of the node name is a slash (i.e. child nodes that want to create
					// full directory hierarchies) then erase everything thus far and start from scratch.
					if ( m_bAllowFullPublishDirSpec && appendName.charAt(0) == '/' )
					{
						// With the setting on, a name like "/static/x" under "products" drops the
						// ancestors and gives "static/x"; with it off, the leading slash stays
						// part of the name.
						siteNodePath = "";
						appendName = appendName.substring(1);
					}
					siteNodePath += appendName;
				}
			}

			return siteNodePath;
		}
	}
}
