/* Stand-in of the platform security API: gives the security context. */
package oracle.security.jps;

public class JpsContextFactory
{
}
