/* Stand-in of the application server's user principal: a principal of a name. */
package weblogic.security.principal;

import java.security.Principal;

public class WLSUserImpl implements Principal
{
  private final String name;

  public WLSUserImpl(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }
}
