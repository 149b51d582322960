/* Stand-in of the identity directory API: a user of the directory. */
package oracle.igf.ids;

public class User
{
}
