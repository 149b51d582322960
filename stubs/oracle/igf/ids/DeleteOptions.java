/* Stand-in of the identity directory API: options of a call; none change what it does here. */
package oracle.igf.ids;

public class DeleteOptions
{
}
