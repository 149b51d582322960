/* Stand-in of the application server's group principal: a principal of a name. */
package weblogic.security.principal;

import java.security.Principal;

public class WLSGroupImpl implements Principal
{
  private final String name;

  public WLSGroupImpl(String name)
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }
}
