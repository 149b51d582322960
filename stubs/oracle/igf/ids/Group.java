/* Stand-in of the identity directory API: a group of the directory. */
package oracle.igf.ids;

public class Group
{
}
