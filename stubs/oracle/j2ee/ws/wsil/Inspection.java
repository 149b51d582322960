/* Stand-in of the WSIL reader API: the inspection document. */
package oracle.j2ee.ws.wsil;

public class Inspection
{
}
