/* Stand-in of the platform security API: principals of users, groups and application roles. */
package oracle.security.jps.internal.api.util;

public class JpsPrincipalUtil
{
}
