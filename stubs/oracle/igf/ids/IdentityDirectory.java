/* Stand-in of the identity directory API: the directory of users and groups, kept in memory. */
package oracle.igf.ids;

public class IdentityDirectory
{
}
