/* Stand-in of the platform security API: the kinds of login module the factory makes. */
package oracle.security.jps.internal.api.jaas.module;

public enum JpsLoginModuleType
{
  USER_AUTHENTICATION
}
