/* Stand-in of the identity directory API: the results of a search, read one by one. */
package oracle.igf.ids;

public class ResultSet
{
}
