/* Stand-in of the platform security API: tells whether the code runs in an application server. */
package oracle.security.jps.ee;

public class JpsPlatformFactory
{
}
