/*
 * The credentials of a caller the container has authenticated: its principal.
 */
package oracle.imaging;

import java.security.Principal;

public class PrincipalUserToken implements UserToken
{
  private final Principal principal;

  public PrincipalUserToken(Principal principal)
  {
    this.principal = principal;
  }

  public String getUserName()
  {
    return principal.getName();
  }
}
