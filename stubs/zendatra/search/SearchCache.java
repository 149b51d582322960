/* Stand-in of the host server core: the search cache's flags (the host keeps no cache of search results). */
package zendatra.search;

public class SearchCache
{
  public static final int F_FLUSH_CACHE = 1;
}
