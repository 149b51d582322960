/* Stand-in of the platform security API: an application role, itself a principal of grants. */
package oracle.security.jps.service.policystore.info;

public class AppRoleEntry extends PrincipalEntry
{
  /** The principal kind's name, as grants and their readers give it. */
  public static final String TYPE = oracle.security.jps.principals.JpsPrincipalType.JPS_APPLICATION_ROLE.toString();

  public AppRoleEntry(String name)
  {
    super(TYPE, name);
  }

  String displayName;
  String description;

  public String getDisplayName()
  {
    return displayName;
  }

  public String getDescription()
  {
    return description;
  }

  /** Sets the names a role is shown with. */
  public void setDisplay(String displayName, String description)
  {
    this.displayName = displayName;
    this.description = description;
  }

  /** The role as a principal. */
  public java.security.Principal getPrincipal()
  {
    return new oracle.security.jps.principals.JpsApplicationRole(getName());
  }
}
