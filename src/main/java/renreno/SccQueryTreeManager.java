/*
 * Maintains on-disk taxonomy caches and the Query links in the library index.hda that point at
 * them, and reports how both line up with the configured category rules. getQueryTrees reads the
 * cache directories through getTaxonomyCaches and the index links through getRootLinks. It then
 * walks the CATEGORY field rules, producing one row per field and taxonomy that says whether a
 * rebuild is needed, and appends orphaned links and caches. buildQueryTree writes a fresh cache of
 * one .hda file per category node plus an _scc_index.hda timestamp file, keeping the old cache as
 * a timestamped backup until the new one is complete, and then inserts or refreshes the root link.
 * deleteQueryTree removes a cache and then its links. All state lives in files under the app data
 * taxonomies directory and in DataDir pages/index.hda, and results are "SCC_OK" or a message
 * prefixed with the failing method.
 */
package renreno;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;

/**
 * All members are static and hold no state of their own; failures are reported by returned status
 * strings rather than exceptions, and staleness checks rely on SccTimestamp values written both
 * into each cache's info file and into each link's query string.
 */
public class SccQueryTreeManager
{
	// --------------------------------------------------------------------------------
	// constants
	// --------------------------------------------------------------------------------

	/** class name for tracing purposes */
	protected static final String m_className = "SccQueryTreeManager";
	
	/** column names for TaxonomyCaches result set returned by getTaxonomyCaches() */
	protected static final String[] TAXONOMY_CACHES_COLUMNS
		= { "catEngineName", "taxonomyName", "taxonomyCachePath", "numNodes", "lastModified" };

	/** index of catEngineName col in TAXONOMY_CACHES_COLUMNS */
	protected static final int TC_CAT_ENGINE_NAME = 0;
	/** index of taxonomyName col in TAXONOMY_CACHES_COLUMNS */
	protected static final int TC_TAXONOMY_NAME = 1;
	/** index of taxonomyCachePath col in TAXONOMY_CACHES_COLUMNS */
	protected static final int TC_TAXONOMY_CACHE_PATH = 2;
	/** index of numNodes col in TAXONOMY_CACHES_COLUMNS */
	protected static final int TC_NUM_NODES = 3;
	/** index of lastModified col in TAXONOMY_CACHES_COLUMNS */
	protected static final int TC_LAST_MODIFIED = 4;

	/** column names for RootLinks result set returned by getRootLinks() */
	protected static final String[] ROOT_LINKS_COLUMNS
		= { "fieldName", "catEngineName", "taxonomyName", "taxonomyTitle", "taxonomyDescription", "lastModified" };

	/** index of fieldName col in ROOT_LINKS_COLUMNS */
	protected static final int RL_FIELD_NAME = 0;
	/** index of catEngineName col in ROOT_LINKS_COLUMNS */
	protected static final int RL_CAT_ENGINE_NAME = 1;
	/** index of taxonomyName col in ROOT_LINKS_COLUMNS */
	protected static final int RL_TAXONOMY_NAME = 2;
	/** index of taxonomyTitle col in ROOT_LINKS_COLUMNS */
	protected static final int RL_TAXONOMY_TITLE = 3;
	/** index of taxonomyDescription col in ROOT_LINKS_COLUMNS */
	protected static final int RL_TAXONOMY_DESCRIPTION = 4;
	/** index of lastModified col in ROOT_LINKS_COLUMNS */
	protected static final int RL_LAST_MODIFIED = 5;
	
	/** index of linkType col in LinkList result set of index.hda */
	protected static final int LL_LINK_TYPE = 0;
	/** index of linkData col in LinkList result set of index.hda */
	protected static final int LL_LINK_DATA = 1;
	/** index of linkTitle col in LinkList result set of index.hda */
	protected static final int LL_LINK_TITLE = 2;
	/** index of linkDescription col in LinkList result set of index.hda */
	protected static final int LL_LINK_DESCRIPTION = 3;

	/** column names for AncestorList result set in a category data file */
	protected static String[] ANCESTOR_LIST_COLUMNS = { "AncestorPath", "AncestorName" };
	/** column names for SubCategories result set in a category data file */
	protected static String[] SUB_CATEGORIES_COLUMNS = { "SubCategoryPath", "SubCategoryName" };

	/** name of file, without the .hda suffix, containing taxonomy creation/update timestamp */
	protected static final String SCC_TAXONOMY_INFO_FILENAME = "_scc_index";
	/** LocalData key of taxonomy creation/update timestamp inside the SCC_TAXONOMY_INFO_FILENAME */
	protected static final String SCC_TI_KEY_LAST_MODIFIED = "sccLastModifed";


	// --------------------------------------------------------------------------------
	// public functions
	// --------------------------------------------------------------------------------

	/**
	 * Enumerate all visible search filter fields that have query tree rules.
	 * For each one, get list of taxonomies, one taxonomy for each query tree rule.
	 *
	 * @param rsFieldRuleList ResultSet of search filter field rules
	 * @param rsCategoryRules ResultSet of category rules
	 * @param rsCategorizerEngine ResultSet of categorizer engine configuration
	 * @param drsCurrentFieldList ResultSet of current search filter fields
	 * 
	 * @return DataResultSet with one row per taxonomy per search filter field
	 */
	public static DataResultSet getQueryTrees(ResultSet rsFieldRuleList, ResultSet rsCategoryRules,
			ResultSet rsCategorizerEngine, DataResultSet drsCurrentFieldList)
	{
		trace(false,"getQueryTrees","Function entry ...");
		
		String methodName = "SccQueryTreeManager.getQueryTrees";

		// Both lookup tables are built once up front from disk, so every rule in the loop below is
		// checked against the same snapshot of caches and links.
		DataResultSet drsTaxonomyCaches = getTaxonomyCaches();

		// Get a list of the links to taxonomy cache tree root nodes from the library index.hda
		DataResultSet drsRootLinks = getRootLinks();
		if ( drsRootLinks == null ) drsRootLinks = new DataResultSet( ROOT_LINKS_COLUMNS );
		
		// Initialize query trees result set returned by this function
		DataResultSet drsQueryTrees = new DataResultSet( SccDefs.QUERY_TREES_COLUMNS );

		// Walk search field rules. For each one that is type CATEGORY, get list of taxonomies.
		rsFieldRuleList.first();
		// The cursor is advanced by hand on every path, including the two early skips, so each
		// continue must be preceded by next() or the loop would spin on the same row forever.
		while ( rsFieldRuleList.isRowPresent() )
		{
			// Field rule rows are read by position: column 0 is the field name, column 2 the rule
			// type and column 3 the taxonomy key.
			String rule = rsFieldRuleList.getStringValue(2);
			
			// Skip non-category rules
			if ( !rule.equals("CATEGORY") )
			{
				rsFieldRuleList.next();
				continue;
			}
			
			// Skip search filter field if not present in custom field list
			String fieldName = rsFieldRuleList.getStringValue(0);
			// A rule whose field is absent from column 0 of the current field list produces no row
			// here, though its cache and link can still surface later as orphans.
			Vector f = drsCurrentFieldList.findRow(0,fieldName);
			if ( f == null )
			{
				rsFieldRuleList.next();
				continue;
			}
			
			String key = rsFieldRuleList.getStringValue(3);
			
			// Find row in CategoryRules ResultSet that matches this search filter field
			// and extract last-modified timestamp from it.
			DataResultSet drsCategoryRules = (DataResultSet) rsCategoryRules;
			int[] crOffsets = { 0, 1, };
			String[] crKeys = { fieldName, key, };
			// The category rule is matched on field name and key in its columns 0 and 1; its
			// column 2 supplies showInSearchResults and column 3 the rule timestamp that caches
			// and links are compared against. The cast above requires rsCategoryRules to be a
			// DataResultSet.
			int crRowIndex = SccUtils.findMatchingRow(drsCategoryRules, crOffsets, crKeys);
			String showInSearchResults = "";
			String crLastModified = "";
			if ( crRowIndex == -1 )
			{
				String statusMsg = "Cannot find row in CategoryRules result set for fieldName="
					+ fieldName + ", key=" + key;
				trace(false,"getQueryTrees",statusMsg);
				// Without a matching rule the row is still produced, and TIMESTAMP_UNKNOWN is
				// passed to SccTimestamp.compare and isValid like any other timestamp.
				showInSearchResults = "UNKNOWN";
				crLastModified = "TIMESTAMP_UNKNOWN";
			}
			else
			{
				Vector crRow = drsCategoryRules.getRowValues( crRowIndex );
				showInSearchResults = (String) crRow.elementAt( 2 );
				crLastModified = (String) crRow.elementAt( 3 );
			}

			// Get catEngineName and taxonomyName
			String catEngineName, taxonomyName;
			// Keys have the form engine/taxonomy, split at the first slash: "engA/News/Local"
			// gives engine "engA" and taxonomy "News/Local". A key with no slash names a taxonomy
			// only, and the engine comes from column 0 of the first categorizer engine row, or is
			// UNKNOWN when that set is empty.
			int separatorIndex = key.indexOf('/');
			if ( separatorIndex == -1 )
			{
				// The engine result set is rewound for each such rule, so its cursor position on
				// entry does not matter.
				rsCategorizerEngine.first();
				if ( rsCategorizerEngine.isRowPresent() )
				{
					catEngineName = rsCategorizerEngine.getStringValue( 0 );
				}
				else
				{
					catEngineName = "UNKNOWN";
				}
				taxonomyName = key;
			}
			else
			{
				catEngineName = key.substring(0,separatorIndex);
				taxonomyName = key.substring(separatorIndex+1);
			}

			// Create empty strings for logical fields that will be filled in by the search
			// among existing taxonomy caches and the root links.
			
			String taxonomyTitle = "";
			String taxonomyDescription = "";
			String needsRebuild = "";
			String taxonomyCachePath = "";
			
			// If no taxonomy cache, mark for rebuild
			int[] tcOffsets = { TC_CAT_ENGINE_NAME, TC_TAXONOMY_NAME, };
			String[] tcKeys = { catEngineName, taxonomyName, };
			// Caches are keyed by engine and taxonomy only, not by field, so two fields using the
			// same taxonomy are both checked against one cache row.
			int tcRowIndex = SccUtils.findMatchingRow(drsTaxonomyCaches, tcOffsets, tcKeys);
			if ( tcRowIndex == -1 )
			{
				// needsRebuild collects space-terminated reason tokens; any token at all later
				// turns the row into a build action.
				needsRebuild += "no_cache ";
			}
			else
			{
				Vector tcRow = drsTaxonomyCaches.getRowValues( tcRowIndex );
				// The cache path goes into column 8 of the row so a matched rule shows where its
				// cache lives.
				taxonomyCachePath = (String) tcRow.elementAt( TC_TAXONOMY_CACHE_PATH );

				// Get taxonomy cache timestamp and number of nodes in the cache
				String tcLastModified = (String) tcRow.elementAt( TC_LAST_MODIFIED );
				// numNodes was produced by getTaxonomyCaches from an Integer, so it parses; it
				// counts every .hda file, including the _scc_index.hda info file.
				int numNodes = Integer.parseInt( (String) tcRow.elementAt( TC_NUM_NODES ) );
				
				// If cache is empty, mark for rebuild
				if ( numNodes == 0 )
				{
					// Zero means the directory holds no .hda file at all, not even the info file.
					needsRebuild += "empty_cache ";
				}
				// Compare cache timestamp to rule timestamp
				// to determine whether the cache is up to date.
				else
				{
				    // A cache older than the rule is flagged old_cache; otherwise invalid
				    // timestamps on either side are flagged separately, so one cache can collect
				    // both undated_cache and undated_rule.
				    String result = SccTimestamp.compare(tcLastModified,crLastModified);
					if ( result == "TIMESTAMP_OLDER" )
					{
						needsRebuild += "old_cache ";
					}
					else
					{
						if ( !SccTimestamp.isValid(tcLastModified) ) needsRebuild += "undated_cache ";
						if ( !SccTimestamp.isValid(crLastModified) ) needsRebuild += "undated_rule ";
					}
				}
			}
			
			// If no root link, mark for rebuild
			int[] rlOffsets = { RL_FIELD_NAME, RL_CAT_ENGINE_NAME, RL_TAXONOMY_NAME, };
			String[] rlKeys = { fieldName, catEngineName, taxonomyName, };
			// Links are matched on field, engine and taxonomy together, so a link made for one
			// field does not satisfy another field that uses the same taxonomy.
			int rlRowIndex = SccUtils.findMatchingRow(drsRootLinks, rlOffsets, rlKeys);
			if ( rlRowIndex == -1 )
			{
				needsRebuild += "no_link ";
			}
			else
			{
				Vector rlRow = drsRootLinks.getRowValues( rlRowIndex );
				taxonomyTitle = (String) rlRow.elementAt( RL_TAXONOMY_TITLE );
				taxonomyDescription = (String) rlRow.elementAt( RL_TAXONOMY_DESCRIPTION );
				
				// Compare link timestamp to rule timestamp
				// to determine whether the link is up to date.
				String rlLastModified = (String) rlRow.elementAt( RL_LAST_MODIFIED );
			    // Same age test as for the cache, now against the timestamp parsed from the link's
			    // query string; undated_rule can therefore appear twice in needsRebuild when both
			    // the cache and the link checks reach it.
			    String result = SccTimestamp.compare(rlLastModified,crLastModified);
				if ( result == "TIMESTAMP_OLDER" )
				{
					needsRebuild += "old_link ";
				}
				else
				{
					if ( !SccTimestamp.isValid(rlLastModified) ) needsRebuild += "undated_link ";
					if ( !SccTimestamp.isValid(crLastModified) ) needsRebuild += "undated_rule ";
				}
			}
			
			// Determine action based on needsRebuild
			String taxonomyCacheAction = "";
			// Worked example: a rule with neither cache nor link yields needsRebuild "YES:
			// no_cache no_link " with its trailing space, and action "build"; a rule whose cache
			// and link are both current yields "No" and an empty action.
			if ( needsRebuild.length() > 0 )
			{
				needsRebuild = "YES: " + needsRebuild;
				taxonomyCacheAction = "build";
			}
			else
			{
				needsRebuild = "No";
			}
			
			// Rows from this loop always carry "No" in the last column; the orphan rows appended
			// below put "YES: ..." values in that same column.
			Vector newRow = makeQueryTreesRow(
				fieldName,
				catEngineName,
				taxonomyName,
				taxonomyTitle,
				taxonomyDescription,
				showInSearchResults,
				needsRebuild,
				taxonomyCacheAction,
				taxonomyCachePath,
				"No");
			drsQueryTrees.addRow(newRow);

			rsFieldRuleList.next();
		}
		
		// For each root link, check for orphaned links
		drsRootLinks.first();
		// Second pass: a link with no query tree row for its exact field, engine and taxonomy
		// becomes an orphan row that carries only the link's title and description. Rows added
		// here are themselves searched by the cache pass that follows.
		while ( drsRootLinks.isRowPresent() )
		{
			// Extract root link parts
			String rlFieldName = drsRootLinks.getStringValue(RL_FIELD_NAME);
			String rlCatEngineName = drsRootLinks.getStringValue(RL_CAT_ENGINE_NAME);
			String rlTaxonomyName = drsRootLinks.getStringValue(RL_TAXONOMY_NAME);
			String rlTaxonomyTitle = drsRootLinks.getStringValue(RL_TAXONOMY_TITLE);
			String rlTaxonomyDescription = drsRootLinks.getStringValue(RL_TAXONOMY_DESCRIPTION);
						
			// Look for a query trees row with matching fieldName, catEngineName, taxonomyName
			int[] offsets = { 0,
							  1,
							  2,
							};		
			String[] keys = { rlFieldName, rlCatEngineName, rlTaxonomyName, };
			// Columns 0, 1 and 2 of a query tree row are field, engine and taxonomy, as laid out
			// by makeQueryTreesRow.
			int rlRowIndex = SccUtils.findMatchingRow(drsQueryTrees, offsets, keys);
			if ( rlRowIndex == -1 )
			{
				// If no corresponding query tree:
				// Add to query trees, marked as orphan
				Vector newRow = makeQueryTreesRow(
					rlFieldName,
					rlCatEngineName,
					rlTaxonomyName,
					rlTaxonomyTitle,
					rlTaxonomyDescription,
					"",
					"",
					"",
					"",
					"YES: orphan_link");
				drsQueryTrees.addRow(newRow);
			}
			
			drsRootLinks.next();
		}
		
		// For each cache, check for orphaned caches
		drsTaxonomyCaches.first();
		// Third pass: caches are matched to query tree rows by engine and taxonomy only, in
		// columns 1 and 2, ignoring the field, and the first matching row wins.
		while ( drsTaxonomyCaches.isRowPresent() )
		{
			// Extract cache parts
			String tcCatEngineName = drsTaxonomyCaches.getStringValue(TC_CAT_ENGINE_NAME);
			String tcTaxonomyName = drsTaxonomyCaches.getStringValue(TC_TAXONOMY_NAME);
			String tcTaxonomyCachePath = drsTaxonomyCaches.getStringValue(TC_TAXONOMY_CACHE_PATH);
			
			// Look for a query trees row with matching catEngineName, taxonomyName
			int[] qtOffsets = { 1,
							    2,
							};		
			String[] qtKeys = { tcCatEngineName, tcTaxonomyName, };
			int qtRowIndex = SccUtils.findMatchingRow(drsQueryTrees, qtOffsets, qtKeys);
			// An unmatched cache, such as a backup directory left behind by a failed
			// buildQueryTree, becomes an orphan row with field UNKNOWN and its path in column 8.
			if ( qtRowIndex == -1 )
			{
				// If no corresponding query tree: add to query trees, marked as orphan
				Vector newRow = makeQueryTreesRow(
					"UNKNOWN",
					tcCatEngineName,
					tcTaxonomyName,
					"",
					"",
					"",
					"",
					"",
					tcTaxonomyCachePath,
					"YES: orphan_cache");
				drsQueryTrees.addRow(newRow);
			}
			else
			{
				// If corresponding query tree is marked orphan: add cache path
				Vector<String> qtRow = SccUtils.forceVectorToString(drsQueryTrees.getRowValues(qtRowIndex));
				String isOrphan = qtRow.elementAt(9);
				if ( isOrphan.length() > 0 && isOrphan.startsWith("YES") )
				{
					isOrphan += " orphan_cache";
					qtRow.setElementAt( isOrphan, 9 );
					qtRow.setElementAt( tcTaxonomyCachePath, 8 );
					drsQueryTrees.setRowValues( qtRow, qtRowIndex );
				}
			}

			drsTaxonomyCaches.next();
		}

		trace(false,"getQueryTrees","Normal exit ...");

		return drsQueryTrees;
	}


	/**
	 * Builds a query tree row in the fixed column order the rest of the class indexes by number: 0
	 * field, 1 engine, 2 taxonomy, 3 title, 4 description, 5 showInSearchResults, 6 needsRebuild,
	 * 7 action, 8 cache path, 9 isOrphan. The orphan passes in getQueryTrees read and write
	 * columns 8 and 9 directly, so this order must stay as it is.
	 */
	public static Vector makeQueryTreesRow( String fieldName, String catEngineName,
		String taxonomyName, String taxonomyTitle, String taxonomyDescription,
		String showInSearchResults, String needsRebuild, String taxonomyCacheAction,
		String taxonomyCachePath, String isOrphan )
	{
		Vector<String> newRow = new Vector<String>();

		newRow.addElement( fieldName );
		newRow.addElement( catEngineName );
		newRow.addElement( taxonomyName );
		newRow.addElement( taxonomyTitle );
		newRow.addElement( taxonomyDescription );
		newRow.addElement( showInSearchResults );
		newRow.addElement( needsRebuild );
		newRow.addElement( taxonomyCacheAction );
		newRow.addElement( taxonomyCachePath );
		newRow.addElement( isOrphan );
		
		return newRow;
	}

	
	/**
	 * Create a category data file (.hda) for each node in the vector of nodes
	 * that are children to the pseudo-root node; and then also an
	 * _scc_index.hda file containing the creation date/time of the taxonomy.
	 *
	 * @param fieldName Search filter field name.
	 * @param catEngineName Categorizer engine name.
	 * @param taxonomyName Taxonomy name.
	 * @param taxonomyTitle Taxonomy title.
	 * @param taxonomyDescription Taxonomy description.
	 * @param topLevelCategories Children of the pseudo-root node.
	 *
	 * @return "SCC_OK" if successful or error message.
	 */
	public static String buildQueryTree( String fieldName, String catEngineName,
		 String taxonomyName, String taxonomyTitle, String taxonomyDescription,
		 Vector<SccTaxonomyNode> topLevelCategories )
	{
		String methodName = "SccQueryTreeManager.buildQueryTree";

		// Trivial rejection
		if ( topLevelCategories == null ||
			 topLevelCategories.size() == 0 )
		{
			// A null or empty category list is refused before any directory is touched, so an
			// existing cache and its link survive unchanged.
			String statusMsg = "Taxonomy '" + taxonomyName + "' has no topLevelCategories.";
			trace(false,"buildQueryTree",statusMsg);
			return methodName + ": " + statusMsg;
		}

		// Locate taxonomies directory, creating it if necessary
		File taxonomiesDir = locateTaxonomiesDirectory();
		// locateTaxonomiesDirectory creates the directory tree on demand and returns null only
		// when that check or creation throws.
		if ( taxonomiesDir == null )
		{
			String statusMsg = "Cannot find taxonomies directory.";
			trace(false,"buildQueryTree",statusMsg);
			return methodName + ": " + statusMsg;
		}

		// Create catEngineName directory if necessary
		File catEngineDir = new File( taxonomiesDir, catEngineName );
		// The engine directory is created on demand; if mkdirs fails, the later file writes fail
		// and saveBinder reports it as a status message.
		if ( !catEngineDir.isDirectory() )
		{
			catEngineDir.mkdirs();
		}
		
		// If old taxonomy cache exists, rename it so that it is preserved
		// in case of update failure.
		File taxonomyDir = new File( catEngineDir, taxonomyName );
		File taxonomyBackupDir = null;
		if ( taxonomyDir.isDirectory() )
		{
			// The backup sits beside the live cache as taxonomyName_timestamp, so until it is
			// deleted getTaxonomyCaches lists it as a separate taxonomy, which getQueryTrees shows
			// as an orphan cache.
			taxonomyBackupDir = new File( catEngineDir, taxonomyName + "_" + SccTimestamp.makeTimestamp() );
			taxonomyDir.renameTo( taxonomyBackupDir );
		}

		// Create new taxonomy cache; on failure the backup, if any, is left in place.
		String statusMsg;
		try
		{
			// buildTaxonomyCache returns a status string for ordinary write failures, while
			// anything it throws is caught here and reported the same way.
			taxonomyDir.mkdirs();
			statusMsg = buildTaxonomyCache( taxonomyName, taxonomyDir, topLevelCategories );
		}
		catch ( Throwable th )
		{
			statusMsg = "Caught throwable while building a taxonomy cache: " + th;
			if ( taxonomyBackupDir != null )
			{
				statusMsg += "  Preserved old taxonomy cache in " + taxonomyBackupDir.getPath();
			}
			trace(false,"buildQueryTree",statusMsg);
			return methodName + ": " + statusMsg;
		}
		// On any failure the partial new cache stays in taxonomyDir, no root link is touched, and
		// the message names the backup directory when there is one.
		if ( !statusMsg.equals("SCC_OK") )
		{
			if ( taxonomyBackupDir != null )
			{
				statusMsg += "  Preserved old taxonomy cache in " + taxonomyBackupDir.getPath();
			}
			trace(false,"buildQueryTree",statusMsg);
			return methodName + ": " + statusMsg;
		}
		
		// Delete old taxonomy cache
		if ( taxonomyBackupDir != null )
		{
			// The backup is removed only after the new cache is fully written; the status of this
			// delete is ignored, and the result depends only on the root link update.
			deleteTaxonomyCache( taxonomyBackupDir );
		}
		
		// Insert or replace query tree root link
		return updateRootLink(
			fieldName,
			catEngineName,
			taxonomyName,
			taxonomyTitle,
			taxonomyDescription );

	}

	
	/**
	 * Delete a query tree root link and its taxonomy cache files,
	 * using the supplied fieldName, catEngineName, and taxonomyName.
	 *
	 * @return "SCC_OK" for success or error message with name of calling function.
	 */
	public static String deleteQueryTree( String fieldName, String catEngineName,
		 String taxonomyName )
	{
		// Delete the taxonomy cache
		File taxonomyDir = locateTaxonomyCache( catEngineName, taxonomyName );
		// locateTaxonomyCache returns null when the cache is missing, and deleteTaxonomyCache
		// treats null as success, so a tree whose cache is already gone still has its link
		// removed.
		String statusMsg = deleteTaxonomyCache( taxonomyDir );
		// A cache deletion error is returned before index.hda is opened, leaving the link in
		// place.
		if ( statusMsg != "SCC_OK" ) return statusMsg;

		// Delete the query tree root link
		return deleteRootLink( fieldName, catEngineName, taxonomyName );
	}
	
	
	// --------------------------------------------------------------------------------
	// protected details
	// --------------------------------------------------------------------------------

	/**
	 * Get a list of the taxonomy caches under the renreno/taxonomies
	 * directory of the application data directory.
	 *
	 * @return DataResultSet with the following columns:
	 *   catEngineName:
	 *   taxonomyName:
	 *   taxonomyCachePath:
	 *   numNodes:
	 *   lastModified: modification time in Content Server timestamp format
	 */
	protected static DataResultSet getTaxonomyCaches()
	{
		// The scanned layout is taxonomies/engine/taxonomy/ with .hda files inside; only
		// directories count at the first two levels, so stray files there are ignored.
		DataResultSet drsTaxonomyCaches = new DataResultSet(TAXONOMY_CACHES_COLUMNS);
		
		// Locate and extract list of categorizer engine names from the taxonomies directory.
		File taxonomiesDir = locateTaxonomiesDirectory();
		if ( taxonomiesDir == null )
		{
			// With no taxonomies directory an empty result set is returned rather than null, so
			// callers can always iterate it.
			return drsTaxonomyCaches;
		}
		String[] catEngineNames = taxonomiesDir.list ( new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return (new File(dir,name)).isDirectory();
			}	}
		);
		
		// For each categorizer engine name, iterate through the taxonomy caches under it
		for ( int i=0; i<catEngineNames.length; i++ )
		{
			String catEngineName = catEngineNames[i];
			File catEngineDir = new File( taxonomiesDir, catEngineName );
			
			// Get a list of the taxonomy cache directories beneath taxonomiesDir/catEngineName
			String[] taxonomyNames = catEngineDir.list ( new FilenameFilter() {
				public boolean accept(File dir, String name)
				{
					return (new File(dir,name)).isDirectory();
				}	}
			);
			
			// For each taxonomy cache, pull caches directory and node count
			for ( int j=0; j<taxonomyNames.length; j++ )
			{
				String taxonomyName = taxonomyNames[j];
				
				File taxonomyDir = new File( catEngineDir, taxonomyName );
				// The absolute path is passed through FileUtils.directorySlashes before being
				// stored as taxonomyCachePath.
				String tcPath = FileUtils.directorySlashes( taxonomyDir.getAbsolutePath() );
				
				// Get a list of the .hda files in the taxonomy cache directory
				String[] taxonomyNodes = taxonomyDir.list ( new FilenameFilter() {
					public boolean accept(File dir, String name)
					{
						File node = new File(dir,name);
						return node.isFile() && name.endsWith( ".hda" );
					}	}
				);
				
				// The count includes the pseudo-root file and _scc_index.hda: a pseudo-root with
				// two leaf children writes three category files plus the info file, giving "4".
				String tcNumNodes = new Integer ( taxonomyNodes.length ).toString();
				
				// Load DataBinder at _scc_index.hda in taxonomy cache directory
				DataBinder binder = loadTaxonomyInfoFile(taxonomyDir);
				
				// Extract last-modified timestamp from local data
				String tcLastModified;
				// A missing or unreadable info file gives TIMESTAMP_UNKNOWN, which getQueryTrees
				// then hands to SccTimestamp like any other timestamp.
				if ( binder == null )
				{
					tcLastModified = "TIMESTAMP_UNKNOWN";
				}
				else
				{
					tcLastModified = binder.getLocal(SCC_TI_KEY_LAST_MODIFIED);
				}
				
				// Add all five columns to result set for display
				Vector<String> newRow = new Vector<String>();
				// Values follow TAXONOMY_CACHES_COLUMNS order, which the TC_ indices used in
				// getQueryTrees rely on.
				newRow.addElement( catEngineName );
				newRow.addElement( taxonomyName );
				newRow.addElement( tcPath );
				newRow.addElement( tcNumNodes );
				newRow.addElement( tcLastModified );
				drsTaxonomyCaches.addRow( newRow );	
				
			}
		}
		return drsTaxonomyCaches;
	}


	/**
	 * Build a taxonomy cache by creating one category data file for each node.
	 * Also create the taxonomy creation/update timestamp.
	 *
	 * @param taxonomyName Name of taxonomy that is about to be cached.
	 * @param taxonomyDir Taxonomy cache main directory.
	 * @param topLevelCategories Vector of top-level category nodes.
	 *
	 * @return status: SCC_OK or error message.
	 */
	protected static String buildTaxonomyCache( String taxonomyName,
		 File taxonomyDir, Vector<SccTaxonomyNode> topLevelCategories )
	{
		// Create pseudo-root node with all top-level categories as children
		SccTaxonomyNode taxonomyRoot = new SccTaxonomyNode();
		// The pseudo-root uses the taxonomy name as both name and path; buildCategoryNode relies
		// on m_catName being this very taxonomyName object when it decides not to prepend the
		// taxonomy name to the root's ancestors.
		taxonomyRoot.m_catName = taxonomyName;
		taxonomyRoot.m_catPath = taxonomyName;
		// The caller's vector becomes the root's child list and each top-level node's m_parent is
		// overwritten, so the nodes passed in are modified in place.
		taxonomyRoot.m_children = topLevelCategories;

		// Point each top-level category to the pseudo-root node as its parent
		for ( int i=0; i<topLevelCategories.size(); i++ )
		{
			SccTaxonomyNode tlc = topLevelCategories.elementAt(i);
			tlc.m_parent = taxonomyRoot;
		}

		// Save a data file for pseudo-root and each category node
		String statusMsg = buildCategoryNode( taxonomyName, taxonomyDir, taxonomyRoot );
		// Category files are written first and the info file last, so a cache with a timestamp in
		// _scc_index.hda has had all its category files written.
		if ( !statusMsg.equals("SCC_OK") )
		{
			return statusMsg;
		}

		// Create taxonomy info file with timestamp
		DataBinder binder = new DataBinder();
		// This timestamp is what getTaxonomyCaches reads back under the same key and getQueryTrees
		// compares with the rule timestamp.
		binder.putLocal( SCC_TI_KEY_LAST_MODIFIED, SccTimestamp.makeTimestamp() );
		File infoFile = new File( taxonomyDir, SCC_TAXONOMY_INFO_FILENAME + ".hda" );
		statusMsg = saveBinder( binder, infoFile );
		return statusMsg;
	}


	/** Recursively build all category data files for a taxonomy cache. */
	protected static String buildCategoryNode( String taxonomyName,
		 File taxonomyDir, SccTaxonomyNode node )
	{
		// Create AncestorList result set
		DataResultSet drsAncestorList = new DataResultSet( ANCESTOR_LIST_COLUMNS );
		// The node path is split on '/' into ancestor names ending with the node's own name.
		// Worked example for taxonomy "Tax": node path "Sports/Golf" gives [Sports, Golf], which
		// gets "Tax" prepended, while the pseudo-root's path "Tax" gives [Tax] with no prepend.
		Vector<String> ancestors = SccUtils.forceVectorToString(StringUtils.parseArray(node.m_catPath, '/', '/'));
		if ( ancestors.size() != 1 || node.m_catName != taxonomyName )
		{
			// Prepend the taxonomy name as the pseudo-root ancestor
			ancestors.insertElementAt( taxonomyName, 0);
		}

		// Trade elements in the ancestors vector for rows in the ancestor result set.
		// Need to add a progressively lengthening AncestorPath to each row.
		StringBuffer ancestorPath = new StringBuffer();
		// The last element is the node itself and is skipped, so the example yields rows (Tax,
		// Tax) and (Tax/Sports, Sports), and the pseudo-root gets an empty AncestorList.
		for ( int i=0; i<ancestors.size()-1; i++ )
		{			
			String ancestorName = ancestors.elementAt(i);

			if ( i > 0 ) ancestorPath.append("/");
			ancestorPath.append( ancestorName );

			Vector<String> newRow = new Vector<String>();
			newRow.addElement( ancestorPath.toString() );
			newRow.addElement( ancestorName );
			drsAncestorList.addRow(newRow);
			
		}

		// Create SubCategories result set
		DataResultSet drsSubCategories = new DataResultSet( SUB_CATEGORIES_COLUMNS );
		// Children are written before their parent, and the first failing child aborts the walk so
		// the parent's file is never written; recursion goes one call deeper per tree level.
		int numKids = node.m_children.size();
		for ( int i=0; i<numKids; i++ )
		{
			SccTaxonomyNode kidNode = node.m_children.elementAt(i);
			
			// First pause to recursively build all child nodes
			String statusMsg = buildCategoryNode( taxonomyName, taxonomyDir, kidNode );
			if ( !statusMsg.equals("SCC_OK") )
			{
				return statusMsg;
			}
			
			// Add this direct child to SubCategories
			Vector<String> vec = new Vector<String>();
			// Each SubCategories row holds a direct child's path and name, in the order of
			// m_children.
			vec.addElement( kidNode.m_catPath );
			vec.addElement( kidNode.m_catName );
			drsSubCategories.addRow( vec );
		}

		// Create binder holding both result sets
		DataBinder binder = new DataBinder();
		binder.addResultSet( "AncestorList", drsAncestorList );
		binder.addResultSet( "SubCategories", drsSubCategories );

		// Write category node data file
		String catDataFilename = replace( node.m_catPath, '/', "_" ) + ".hda";
		File catDataFile = new File( taxonomyDir, catDataFilename );
		return saveBinder( binder, catDataFile );
	}

	
	/**
	 * Delete files in taxonomy cache for a particular catEngineName and taxonomyName.
	 * Delete all files (.hda) in taxonomy cache and then the directory.
	 *   
	 * @param taxonomyDir File object with path to taxonomy cache main directory.
	 *
	 * @return "SCC_OK" for success or if passed a null taxonomyDir,
	 *   error message including function name for failure
	 */
	protected static String deleteTaxonomyCache( File taxonomyDir )
	{
		String statusMsg = "SCC_OK";
		// A null directory counts as success so that deleting an absent cache is not an error; the
		// message set here is only traced.
		if ( taxonomyDir == null )
		{
			statusMsg = "NULL taxonomyDir";
			trace(false,"deleteTaxonomyCache",statusMsg);
			return "SCC_OK";
		}
		
		// Delete all taxonomy category files (.hda) in taxonomy cache
		String[] catFileNames = taxonomyDir.list ( new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				File catFile = new File(dir,name);
				return catFile.isFile() && name.endsWith( ".hda" );
			}	}
		);
		for ( int i=0; i<catFileNames.length; i++ )
		{
			File catFile = new File( taxonomyDir, catFileNames[i] );
			// Deletion stops at the first file that cannot be removed, leaving the rest of the
			// cache in place.
			if ( !catFile.delete() )
			{
				statusMsg = "Cannot delete category file: " + catFile.getAbsolutePath(); 
				trace(false,"deleteTaxonomyCache",statusMsg);
				return m_className + ".deleteTaxonomyCache: " + statusMsg;
			}
		}
		
		// Delete taxonomy cache directory
		if ( !taxonomyDir.delete() )
		{
			statusMsg = "Cannot delete taxonomy cache: " + taxonomyDir.getAbsolutePath(); 
			trace(false,"deleteTaxonomyCache",statusMsg);
			return m_className + ".deleteTaxonomyCache: " + statusMsg;
		}
		
		return statusMsg;
	}


	/**
	 * Lookup taxonomy cache directory.
	 *
	 * @param catEngineName Categorizer engine name that owns the taxonomy.
	 * @param taxonomyName Name of taxonomy to look up.
	 *
	 * @return File object for taxonomy cache directory or null for error.
	 */
	public static File locateTaxonomyCache( String catEngineName, String taxonomyName )
	{
		// Locate taxonomies directory, rejecting if it cannot be found
		File taxonomiesDir = locateTaxonomiesDirectory();
		// Each missing level is traced and reported as null, which deleteQueryTree then treats as
		// nothing to delete.
		if ( taxonomiesDir == null )
		{
			String statusMsg = "Cannot find taxonomies directory.";
			trace(false,"locateTaxonomyCache",statusMsg);
			return null;
		}

		// Locate catEngineName subdirectory of taxonomies directory
		File catEngineDir = new File( taxonomiesDir, catEngineName );
		if ( !catEngineDir.isDirectory() )
		{
			String statusMsg = "Cannot find directory "
				+ taxonomiesDir.getPath() + '/' + catEngineName;
			trace(false,"locateTaxonomyCache",statusMsg);
			return null;
		}

		// Locate taxonomyName subdirectory of catEngineDir
		File taxonomyDir = new File( catEngineDir, taxonomyName );
		if ( !taxonomyDir.isDirectory() )
		{
			String statusMsg = "Cannot find taxonomy cache for "
				+ catEngineName + '/' + taxonomyName;
			trace(false,"locateTaxonomyCache",statusMsg);
			return null;
		}
		return taxonomyDir;
	}

	
	/**
	 * Load the taxonomy creation timestamp file in a taxonomy cache directory
	 * into a DataBinder and return it for local data extraction.
	 *
	 * @param taxonomyDir Taxonomy cache directory.
	 *
	 * @return DataBinder or null for failure.
	 */
	public static DataBinder loadTaxonomyInfoFile( File taxonomyDir )
	{
		String methodName = "SccQueryTreeManager.loadTaxonomyInfoFile";
		
		// Load the timestamp file into a DataBinder
		File infoFile = new File( taxonomyDir, SCC_TAXONOMY_INFO_FILENAME + ".hda" );
		// A missing info file returns null without an attempt to parse, and any throwable while
		// loading is also turned into null.
		if ( !infoFile.isFile() )
		{
			trace(false,"loadTaxonomyInfoFile","Cannot find _scc_index.hda in " + taxonomyDir.getPath() );
			return null;
		}
		try
		{
			return loadBinder( infoFile );
		}
		catch ( Throwable th )
		{
			trace(false,"loadTaxonomyInfoFile","Cannot load " + infoFile.getPath() );
			return null;
		}
	}
	
	
	/**
	 * Get a list of links to taxonomy tree root nodes. Each such link points in turn
	 * to a taxonomy cache directory and associates with it the search filter field
	 * that it fills in.
	 * 
	 * @return DataResultSet from <dataDir>/pages/index.hda, one row for Query links,
	 *   with the following columns:
	 *     fieldName:
	 *     catEngineName:
	 *     taxonomyName:
	 *     taxonomyTitle:
	 *     taxonomyDescription:
	 *     lastModified:
	 *   or null if the index file cannot be found or loaded.
	 */ 
	protected static DataResultSet getRootLinks()
	{
		DataResultSet drsRootLinks = new DataResultSet(ROOT_LINKS_COLUMNS);
		
		// Locate the library index.hda if it exists
		File indexFile = locateLibraryIndexFile();
		// Unlike getTaxonomyCaches, a missing or unloadable index yields null here instead of an
		// empty result set.
		if ( indexFile == null || !indexFile.isFile() )
		{
			trace(false,"getRootLinks","Cannot find " + indexFile.getPath() );
			return null;
		}
		// Load library index into DataBinder
		DataBinder binder;
		try
		{
			binder = loadBinder( indexFile );
		}
		catch ( Throwable th )
		{
			trace(false,"getRootLinks","Cannot load " + indexFile.getPath() );
			return null;
		}

		// Search LinkList for Query links (others are harmless but can be ignored).
		// Assume several, but copy only those with proper SCC query strings.
		DataResultSet drsLinkList = (DataResultSet) binder.getResultSet("LinkList");
		// LinkList columns are read by position: 0 link type, 1 link data, 2 title, 3 description.
		String fieldName, catEngineName, taxonomyName, taxonomyTitle, taxonomyDescription, lastModified;
		drsLinkList.first();
		while ( drsLinkList.isRowPresent() )
		{
			// If linkType is not 'Query', skip
			if ( drsLinkList.getStringValue(LL_LINK_TYPE).equals("Query") )
			{
				// If linkData is not SCC query string, skip
				String linkData = drsLinkList.getStringValue(LL_LINK_DATA);
				// Only Query links whose data SccQueryStringManager accepts are kept; field,
				// engine, taxonomy and timestamp all come from parsing that string, while title
				// and description come from the link row itself.
				if ( SccQueryStringManager.isQueryString(linkData) )
				{
					// Copy link-specific data to new row in root links result set
					fieldName = SccQueryStringManager.getFieldName(linkData);
					catEngineName = SccQueryStringManager.getCatEngineName(linkData);
					taxonomyName = SccQueryStringManager.getTaxonomyName(linkData);
					taxonomyTitle = drsLinkList.getStringValue(LL_LINK_TITLE);
					taxonomyDescription = drsLinkList.getStringValue(LL_LINK_DESCRIPTION);
					lastModified = SccQueryStringManager.getLastModified(linkData);

					Vector<String> newRow = new Vector<String>();
					// Values follow ROOT_LINKS_COLUMNS order, which the RL_ indices used in
					// getQueryTrees rely on.
					newRow.addElement( fieldName );
					newRow.addElement( catEngineName );
					newRow.addElement( taxonomyName );
					newRow.addElement( taxonomyTitle );
					newRow.addElement( taxonomyDescription );
					newRow.addElement( lastModified );
					drsRootLinks.addRow( newRow );
				}			
			}
				
			drsLinkList.next();
		}

		return drsRootLinks;
	}


	/**
	 * Insert one row in the LinkList of the <dataDir>/pages/index.hda file,
	 * or update an existing one with the current timestamp. Such rows point to a root node of one
	 * of the taxonomy trees used for category searching.
	 *
	 * @param fieldName Search filter field name of the link.
	 * @param catEngineName The name of the CategorizerEngine that owns the taxonomy being linked.
	 * @param taxonomyName The name of the taxonomy that is built and stored as this link.
	 * @param taxonomyTitle The taxonomy link title.
	 * @param taxonomyDescription The taxonomy link description.
	 *
	 * @return "SCC_OK" for success, else starts with calling function name, colon, and error message.
	 */
	public static String updateRootLink( String fieldName, String catEngineName,
		 String taxonomyName, String taxonomyTitle, String taxonomyDescription )
	{
		// Locate the library index.hda if it exists
		File indexFile = locateLibraryIndexFile();
		if ( indexFile == null || !indexFile.isFile() )
		{
			String statusMsg = "Cannot find " + indexFile.getPath();
			trace(false,"updateRootLink",statusMsg);
			return "SccQueryTreeManager.updateRootLink: " + statusMsg;
		}

		// Load library index into DataBinder
		DataBinder binder;
		try
		{
			binder = loadBinder( indexFile );
		}
		catch ( Throwable th )
		{
			String statusMsg = "Cannot load " + indexFile.getPath();
			trace(false,"updateRootLink",statusMsg);
			return "SccQueryTreeManager.updateRootLink: " + statusMsg;
		}

		// Initialize row to add or replace
		String qstr = SccQueryStringManager.makeQueryString( fieldName, catEngineName,
			taxonomyName, taxonomyName, SccTimestamp.makeTimestamp() );
		// The new row carries a fresh timestamp inside its query string, which getQueryTrees later
		// compares with the rule timestamp; its column order matches the LL_ indices.
		Vector<String> newRow = new Vector<String>();
		newRow.addElement( "Query" );
		newRow.addElement( qstr );
		newRow.addElement( taxonomyTitle );
		newRow.addElement( taxonomyDescription );
		
		// Find an existing row in the LinkList that matches the query string
		DataResultSet drsLinkList = (DataResultSet) binder.getResultSet("LinkList");
		Vector rowValues = null;
		drsLinkList.first();
		// Matching uses the parsed field, engine and taxonomy and ignores the old timestamp, so a
		// rebuild replaces the existing link rather than adding a second one.
		while ( drsLinkList.isRowPresent() )
		{
			// Next link if not same linkType, or cannot compare query string, or not same fieldName
			if ( drsLinkList.getStringValue(LL_LINK_TYPE).equals("Query") )
			{				
				String linkData = drsLinkList.getStringValue(LL_LINK_DATA);
				if ( SccQueryStringManager.isQueryString(linkData) &&
					 SccQueryStringManager.getFieldName(linkData).equals(fieldName) &&
					 SccQueryStringManager.getCatEngineName(linkData).equals(catEngineName) &&
					 SccQueryStringManager.getTaxonomyName(linkData).equals(taxonomyName) )
				{
					// Save the matching row and break out of enumeration loop
					rowValues = drsLinkList.getRowValues( drsLinkList.getCurrentRow() );
					// The break leaves the cursor on the matching row, which the update below
					// reaches through getCurrentRow; only the first matching row is replaced.
					break;
				}
			}
			drsLinkList.next();
		}

		if ( rowValues != null )
		{
			// Update existing matching row with current timestamp
			drsLinkList.setRowValues( newRow, drsLinkList.getCurrentRow() );
		}
		else
		{
			// Add a new row with the current timestamp
			drsLinkList.addRow( newRow );
		}

		// Rewrite library index.hda
		return saveBinder( binder, indexFile );
	}

	
	/**
	 * Delete all rows in the LinkList of the <dataDir>/pages/index.hda file
	 * that match the input fieldName, catEngineName, and taxonomyName.
	 *
	 * @return "SCC_OK" for success or if no row matched, else starts with calling
	 *   function name, colon, and error message.
	 */
	public static String deleteRootLink( String fieldName, String catEngineName,
		 String taxonomyName )
	{
		// Stays SCC_OK unless a step fails, so finding no matching link is reported as success.
		String statusMsg = "SCC_OK";
		
		// Locate the library index.hda if it exists
		File indexFile = locateLibraryIndexFile();
		if ( indexFile == null || !indexFile.isFile() )
		{
			statusMsg = "Cannot find " + indexFile.getPath();
			trace(false,"deleteRootLink",statusMsg);
			return "SccQueryTreeManager.deleteRootLink: " + statusMsg;
		}

		// Load library index into DataBinder
		DataBinder binder;
		try
		{
			binder = loadBinder( indexFile );
		}
		catch ( Throwable th )
		{
			statusMsg = "Cannot load " + indexFile.getPath();
			trace(false,"deleteRootLink",statusMsg);
			return "SccQueryTreeManager.deleteRootLink: " + statusMsg;
		}

		// Delete rows corresponding to specified fieldName, catEngineName, and taxonomyName
		// from LinkList.
		DataResultSet drsLinkList = (DataResultSet) binder.getResultSet("LinkList");
		int nRowsDeleted = 0;
		boolean found;
		// Each pass rescans from the first row and deletes one match, because deleting shifts the
		// rows after it; passes repeat until a scan finds nothing, so three matching links take
		// four scans.
		do
		{
			found = false;
			drsLinkList.first();
			while ( drsLinkList.isRowPresent() )
			{
				// Next link if not same linkType, or cannot compare query string, or not same fieldName
				if ( drsLinkList.getStringValue(LL_LINK_TYPE).equals("Query") )
				{				
					String linkData = drsLinkList.getStringValue(LL_LINK_DATA);
					if ( SccQueryStringManager.isQueryString(linkData) &&
						 SccQueryStringManager.getFieldName(linkData).equals(fieldName) &&
						 SccQueryStringManager.getCatEngineName(linkData).equals(catEngineName) &&
						 SccQueryStringManager.getTaxonomyName(linkData).equals(taxonomyName) )
					{
						found = true;
						// Break out of row enumeration loop when matching row found
						break;
					}
				}
				drsLinkList.next();
			}
			
			// If found a matching row, delete it, or return error message if that fails
			if ( found )
			{
				// A failed row delete returns at once without saving, so index.hda on disk keeps
				// all its links, including those removed in earlier passes.
				if ( !drsLinkList.deleteCurrentRow() )
				{
					statusMsg = "Cannot delete root link for fieldName=" + fieldName
						+ ", catEngineName=" + catEngineName
						+ ", taxonomyName=" + taxonomyName + " in file " + indexFile.getPath();
					trace(false,"deleteRootLink",statusMsg);
					return "SccQueryTreeManager.deleteRootLink: " + statusMsg;
				}
				nRowsDeleted++;
			}
			
		}
		// Repeat until deletion of all matching rows
		while ( found );
		
		// The index is rewritten only when at least one row was removed.
		if ( nRowsDeleted > 0 )
		{
			// Rewrite library index.hda
			return saveBinder( binder, indexFile );
		}

		// Reaching this point means nothing matched; the event is traced and success is returned.
		trace(false,"deleteRootLink","No root link found in " + indexFile.getPath()
			+ " for fieldName=" + fieldName
			+ ", catEngineName=" + catEngineName
			+ ", taxonomyName=" + taxonomyName);
		return statusMsg;
	}

	
	// --------------------------------------------------------------------------------
	// low-level details
	// --------------------------------------------------------------------------------

	/**
	 * Locate the taxonomies directory, creating it if necessary.
	 *
	 * @return File corresponding to <appDataDir>/renreno/taxonomies,
	 *   or null if it cannot be checked or created.
	 *
	 * @see zendatra.server.DirectoryLocator
	 */
	protected static File locateTaxonomiesDirectory()
	{
		// The app data path is joined without adding a separator, so it must already end with one;
		// the resulting path also ends with a slash.
		String path = DirectoryLocator.getAppDataDirectory()
			+ "renreno/"
			+ "taxonomies/";
		try
		{
			// checkOrCreateDirectory signals failure by throwing, which is turned into a null
			// return here.
			FileUtils.checkOrCreateDirectory( path, 2 ); 
		}
		catch ( Exception ex )
		{
			String statusMsg = "Caught exception from FileUtils.checkOrCreateDirectory()"
				+ " for path=" + path + ": " + ex;
			trace(false,"locateTaxonomiesDirectory",statusMsg);
			return null;
		}
		return new File( path );
	}


	/** Locate library index.hda file. */
	protected static File locateLibraryIndexFile()
	{
		// DataDir is joined directly with pages/index.hda, so it must end in a separator; the
		// returned File need not exist, and callers check isFile.
		String dataDir = SharedObjects.getEnvironmentValue( "DataDir" );
		return new File( dataDir + "pages/index.hda" );
	}


	/** Load hda file into binder. */
	protected static DataBinder loadBinder( File hdaFile )
	 throws FileNotFoundException, IOException
	{
		// DataBinder.receive parses the hda text; read or parse failures propagate as exceptions,
		// which callers turn into status messages or null.
		DataBinder binder = new DataBinder();
		FileReader fr = new FileReader( hdaFile );
		try
		{
			binder.receive( new BufferedReader(fr) );
		}
		finally
		{
			fr.close();
		}
		return binder;
	}


	/** Save hda file from binder. */
	protected static String saveBinder( DataBinder binder, File outFile )
	{
		String methodName = "SccQueryTreeManager.saveBinder";
		
		trace(false,"saveBinder","Writing " + outFile.getPath() + " ..." );
		try
		{
			// FileWriter replaces the whole file; any throwable, including one from send, is
			// printed and returned as a message beginning with SccQueryTreeManager.saveBinder.
			FileWriter fw =  new FileWriter(outFile);
			try
			{
				binder.send(fw);
			}
			finally
			{
				fw.close();
			}
			return "SCC_OK";
		}
		catch ( Throwable th )
		{
			th.printStackTrace();
			String statusMsg = "Caught throwable: " + th;
			trace(false,"saveBinder",statusMsg);
			return methodName + ": " + statusMsg;
		}
	}


	/** Replace each occurrence of a character in a string with a replacement string. */
	protected static String replace( String str, char replacee, String replacement )
	{
		// Null passes through unchanged; replace("a/b/c", '/', "_") returns "a_b_c", and an empty
		// replacement simply drops each occurrence.
		if ( str == null ) return null;

		StringBuffer buf = new StringBuffer();
		for ( int i=0; i<str.length(); i++ )
		{
			char ch = str.charAt(i);
			if ( ch == replacee )
			{
				buf.append( replacement );
			}
			else
			{
				buf.append(ch);
			}
		}
		return buf.toString();
	}


	/** Return release info and revision for this class. */
	public static Object idcVersionInfo( Object arg )
	{
		// Returns the same fixed string whatever arg is.
		return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
	}


	// --------------------------------------------------------------------------------
	// debug and tracing details
	// --------------------------------------------------------------------------------

	/**
	 * Write to Report.trace under the "renreno" section. If 'force' is true,
	 * the message is also written to stdout.
	 *
	 * @param force True also writes message to stdout.
	 * @param caller name of calling function.
	 * @param msg text of message to trace.
	 */
	protected static void trace( boolean force, String caller, String msg )
	{
		// Messages read "SccQueryTreeManager.caller( ) - msg" and go to the renreno
		// trace section; every call in this class passes false for force, so nothing reaches
		// stdout.
		String origin = m_className + '.' + caller + "( )"; 
		String fullMsg = origin + " - " + msg;
		Report.trace("renreno", fullMsg, null);
		if ( force )
		{
			System.out.println( fullMsg );
		}
	}

	
}
