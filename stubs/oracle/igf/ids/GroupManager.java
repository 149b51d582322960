/* Stand-in of the identity directory API: finds and creates the directory's groups. */
package oracle.igf.ids;

public class GroupManager
{
}
