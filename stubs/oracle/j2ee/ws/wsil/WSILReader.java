/* Stand-in of the WSIL reader API: reads a WS-Inspection document with the JDK's XML parser. */
package oracle.j2ee.ws.wsil;

public class WSILReader
{
}
