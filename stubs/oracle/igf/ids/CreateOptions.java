/* Stand-in of the identity directory API: options of a create call. */
package oracle.igf.ids;

public class CreateOptions
{
}
