/* Stand-in of the platform security API: the principals a grant is given to. */
package oracle.security.jps.service.policystore.info;

import java.util.List;

public class GranteeEntry implements java.io.Serializable
{
  private final List<PrincipalEntry> principalEntries;

  public GranteeEntry(List<PrincipalEntry> principalEntries)
  {
    this.principalEntries = principalEntries;
  }

  public List<PrincipalEntry> getPrincipalEntries()
  {
    return principalEntries;
  }
}
