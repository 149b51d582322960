/* Stand-in of the WSIL reader API: a description reference of a service. */
package oracle.j2ee.ws.wsil;

public class Description
{
}
