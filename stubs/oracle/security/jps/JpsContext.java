/* Stand-in of the platform security API: the security context and its services. */
package oracle.security.jps;

public class JpsContext
{
}
