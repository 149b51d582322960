/* Stand-in of the WSIL reader API: a service entry. */
package oracle.j2ee.ws.wsil;

public class Service
{
}
