/* Stand-in of the platform security API: holds a subject's principal. */
package oracle.security.jps.util;

import java.security.Principal;

public class PrincipalHolder
{
  private final Principal principal;

  public PrincipalHolder(Principal principal)
  {
    this.principal = principal;
  }

  public Principal getPrincipal()
  {
    return principal;
  }
}
