/* Stand-in of the identity directory API: a name and value of an identity's attribute. */
package oracle.igf.ids;

public class Attribute
{
}
