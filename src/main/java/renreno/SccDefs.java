/*
 * Constants of the content categorizer shared by its services and tools: the component's version
 * and the columns of a query tree row (SccQueryTreeManager.makeQueryTreesRow builds the rows).
 */
package renreno;

public class SccDefs
{
	/** The categorizer's version, as the start-up filter names the component's. */
	public static final String SCC_VERSION = "11.1.1.2.0";

	/** Columns of a query tree row, in the order makeQueryTreesRow fills them. */
	public static final String[] QUERY_TREES_COLUMNS =
		{ "fieldName", "catEngineName", "taxonomyName", "taxonomyTitle", "taxonomyDescription",
		  "showInSearchResults", "needsRebuild", "taxonomyCacheAction", "taxonomyCachePath", "isOrphan" };
}
