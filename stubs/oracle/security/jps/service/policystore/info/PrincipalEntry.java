/* Stand-in of the platform security API: a principal of a grant, by its class name and name. */
package oracle.security.jps.service.policystore.info;

public class PrincipalEntry implements java.io.Serializable
{
  private final String type;
  private final String name;

  public PrincipalEntry(String type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public String getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public String getPrincipalName()
  {
    return name;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PrincipalEntry && ((PrincipalEntry) o).type.equals(type) && ((PrincipalEntry) o).name.equals(name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }
}
