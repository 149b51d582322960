/* Stand-in of the platform security API: an application role, itself a principal of grants. */
package oracle.security.jps.service.policystore.info;

public class AppRoleEntry extends PrincipalEntry
{
  public static final String TYPE = "oracle.security.jps.service.policystore.ApplicationRole";

  public AppRoleEntry(String name)
  {
    super(TYPE, name);
  }
}
