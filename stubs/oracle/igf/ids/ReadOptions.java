/* Stand-in of the identity directory API: options of a read call. */
package oracle.igf.ids;

public class ReadOptions
{
}
