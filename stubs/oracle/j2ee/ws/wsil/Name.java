/* Stand-in of the WSIL reader API: a name of a service. */
package oracle.j2ee.ws.wsil;

public class Name
{
}
