/* Stand-in of the WSIL reader API: an abstract text of an entry. */
package oracle.j2ee.ws.wsil;

public class Abstract
{
}
