/* Stand-in of the host server core: the parts of a parsed search query; the database search keeps none apart. */
package zendatra.search;

public class ParsedQueryElements
{
}
