/* Stand-in of the WSIL reader API: the inspection document, its services and its links. */
package oracle.j2ee.ws.wsil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Inspection
{
  private final List<Object> services = new ArrayList<Object>();
  private final List<Object> links = new ArrayList<Object>();

  Inspection(Element root)
  {
    for (Element e : children(root))
    {
      if ("service".equals(e.getLocalName()))
      {
        services.add(new Service(e));
      }
      else if ("link".equals(e.getLocalName()))
      {
        links.add(new Link(e));
      }
    }
  }

  static List<Element> children(Element parent)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        list.add((Element) n);
      }
    }
    return list;
  }

  public List getServices()
  {
    return services;
  }

  public List getLinks()
  {
    return links;
  }
}
