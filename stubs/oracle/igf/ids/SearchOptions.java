/* Stand-in of the identity directory API: options of a search call. */
package oracle.igf.ids;

public class SearchOptions
{
}
