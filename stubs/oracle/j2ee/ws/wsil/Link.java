/* Stand-in of the WSIL reader API: a link to another inspection document. */
package oracle.j2ee.ws.wsil;

import org.w3c.dom.Element;

public class Link
{
  private final String referencedNamespace;
  private final String location;

  Link(Element e)
  {
    referencedNamespace = e.getAttribute("referencedNamespace");
    location = e.getAttribute("location");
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
