/* Stand-in of the WSIL reader API: a description reference of a service. */
package oracle.j2ee.ws.wsil;

public class Description
{
  private final String referencedNamespace;
  private final String location;

  Description(String referencedNamespace, String location)
  {
    this.referencedNamespace = referencedNamespace;
    this.location = location;
  }

  public String getReferencedNamespace()
  {
    return referencedNamespace;
  }

  public String getLocation()
  {
    return location;
  }
}
