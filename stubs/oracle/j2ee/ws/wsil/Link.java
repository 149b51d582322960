/* Stand-in of the WSIL reader API: a link to another inspection document. */
package oracle.j2ee.ws.wsil;

public class Link
{
}
