/* Stand-in of the platform security API: an application role as a principal. */
package oracle.security.jps.principals;

import java.security.Principal;

public class JpsApplicationRole implements Principal
{
  private final String name;

  public JpsApplicationRole(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
