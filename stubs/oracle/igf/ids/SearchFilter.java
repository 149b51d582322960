/* Stand-in of the identity directory API: an attribute condition of a search. */
package oracle.igf.ids;

public class SearchFilter
{
}
