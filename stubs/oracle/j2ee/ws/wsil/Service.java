/* Stand-in of the WSIL reader API: a service entry with its names, abstracts and descriptions. */
package oracle.j2ee.ws.wsil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Service
{
  private final List<Object> names = new ArrayList<Object>();
  private final List<Object> abstracts = new ArrayList<Object>();
  private final List<Object> descriptions = new ArrayList<Object>();

  Service(Element e)
  {
    for (Element c : Inspection.children(e))
    {
      if ("name".equals(c.getLocalName()))
      {
        names.add(new Name(c.getTextContent().trim()));
      }
      else if ("abstract".equals(c.getLocalName()))
      {
        abstracts.add(new Abstract(c.getTextContent().trim()));
      }
      else if ("description".equals(c.getLocalName()))
      {
        descriptions.add(new Description(c.getAttribute("referencedNamespace"), c.getAttribute("location")));
      }
    }
  }

  public List getNames()
  {
    return names;
  }

  public List getAbstracts()
  {
    return abstracts;
  }

  public List getDescriptions()
  {
    return descriptions;
  }
}
