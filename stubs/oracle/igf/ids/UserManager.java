/* Stand-in of the identity directory API: finds the directory's users. */
package oracle.igf.ids;

public class UserManager
{
}
