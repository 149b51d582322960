/*
 * Discovers what a workflow connection's server offers: its composites and their services (from
 * the server's WSIL inspection document, through WsilParser), a service's operations and an
 * operation's payload (from the service's WSDL and the schema it holds).
 */
package oracle.imaging.bpel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.bpel.utils.WsilParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BpelDiscoveryService
{
  /**
   * Schema elements are matched by this namespace URI, which only works because readWsdl parses
   * namespace-aware.
   */
  private static final String XSD = "http://www.w3.org/2001/XMLSchema";

  private final ConnectionService connectionService;

  public BpelDiscoveryService(ConnectionService connectionService)
  {
    this.connectionService = connectionService;
  }

  public List<BpelComposite> getComposites(NameId connection) throws ImagingException
  {
    // Only the DETAILS section is loaded, since the overload below reads nothing but the front
    // address from the details.
    return getComposites(connectionService.getConnection(connection, Connection.SectionSet.of(Connection.SectionFlag.DETAILS)));
  }

  /** The composites of the connection's server, read from its front address's inspection.wsil. */
  public List<BpelComposite> getComposites(Connection connection) throws ImagingException
  {
    String front = connection.getDetails().get("bpel.front.address");
    // A slash is added only when the address lacks one, so addresses with and without a trailing
    // slash give the same inspection URL.
    return new WsilParser(front + (front.endsWith("/") ? "" : "/") + "inspection.wsil", null, null).getComposites();
  }

  public List<BpelOperation> getOperations(BpelComposite.Service service) throws ImagingException
  {
    List<BpelOperation> operations = new ArrayList<BpelOperation>();
    // Operations of every portType, in document order; only direct children of the definitions
    // element are looked at.
    for (Element portType : children(readWsdl(service).getDocumentElement(), "portType"))
    {
      for (Element operation : children(portType, "operation"))
      {
        operations.add(new BpelOperation(service, operation.getAttribute("name")));
      }
    }
    return operations;
  }

  /** The elements of the operation's input message, as trees of items. */
  public List<BpelPayloadItem> getPayloadDefinition(BpelOperation operation) throws ImagingException
  {
    Element wsdl = readWsdl(operation.getService()).getDocumentElement();
    List<BpelPayloadItem> payload = new ArrayList<BpelPayloadItem>();
    // Stays null when no operation of that name has an input; no message name equals null, so the
    // result is then an empty list.
    String message = null;
    for (Element portType : children(wsdl, "portType"))
    {
      for (Element op : children(portType, "operation"))
      {
        // If several portTypes declare the operation, the last one's input wins.
        if (op.getAttribute("name").equals(operation.getName()) && !children(op, "input").isEmpty())
        {
          // The prefix is stripped, e.g. "tns:RequestMessage" becomes "RequestMessage".
          message = localName(children(op, "input").get(0).getAttribute("message"));
        }
      }
    }
    for (Element msg : children(wsdl, "message"))
    {
      if (msg.getAttribute("name").equals(message))
      {
        for (Element part : children(msg, "part"))
        {
          // The part's element is looked up by local name among top-level schema elements; a part
          // whose element is not found adds nothing.
          Element element = find(wsdl, "element", localName(part.getAttribute("element")));
          if (element != null)
          {
            // Root items get an empty parent id, so their id is "/name" and a child's is
            // "/name/child".
            payload.add(item(wsdl, element, ""));
          }
        }
      }
    }
    return payload;
  }

  private BpelPayloadItem item(Element wsdl, Element element, String parentId)
  {
    String name = element.getAttribute("name");
    String type = element.getAttribute("type");
    // With no type attribute the anonymous complex type inside the element is used; otherwise the
    // named top-level complex type. first searches all descendants, not only direct children.
    Element complex = type.isEmpty() ? first(element, "complexType") : find(wsdl, "complexType", localName(type));
    // The type is null for a complex item; otherwise the named type's local name (e.g. "xsd:int"
    // gives "int"), or "string" when there is no type attribute. The item is required unless
    // minOccurs is exactly "0", so a missing minOccurs means required.
    BpelPayloadItem item = new BpelPayloadItem(parentId + "/" + name, name, complex == null ? (type.isEmpty() ? "string" : localName(type)) : null,
      !"0".equals(element.getAttribute("minOccurs")));
    if (complex != null)
    {
      // This list holds every schema element below the complex type, including those of nested
      // complex types.
      NodeList parts = complex.getElementsByTagNameNS(XSD, "element");
      for (int i = 0; i < parts.getLength(); i++)
      {
        // Keeps only named elements whose nearest enclosing complexType is this one, so deeper
        // elements are added by the recursive call under their own parent instead of twice.
        if (((Element) parts.item(i)).hasAttribute("name") && owner((Element) parts.item(i)) == complex)
        {
          item.getComplexItemParts().add(item(wsdl, (Element) parts.item(i), item.getId()));
        }
      }
    }
    return item;
  }

  /** The schema definition (a top-level element or complex type) of the name given. */
  private static Element find(Element wsdl, String kind, String name)
  {
    // Every schema definition of this kind anywhere in the WSDL, in document order.
    NodeList all = wsdl.getElementsByTagNameNS(XSD, kind);
    for (int i = 0; i < all.getLength(); i++)
    {
      Element e = (Element) all.item(i);
      // A parent named schema marks a top-level definition; the first match wins.
      if (name.equals(e.getAttribute("name")) && "schema".equals(e.getParentNode().getLocalName()))
      {
        return e;
      }
    }
    return null;
  }

  /** The nearest complex type enclosing the element. */
  private static Node owner(Element element)
  {
    Node n = element.getParentNode();
    // Walks up the ancestors; the result is null when no complexType encloses the element.
    while (n != null && !"complexType".equals(n.getLocalName()))
    {
      n = n.getParentNode();
    }
    return n;
  }

  private static Element first(Element parent, String localName)
  {
    NodeList all = parent.getElementsByTagNameNS(XSD, localName);
    // The first matching descendant in document order, or null if there is none.
    return all.getLength() == 0 ? null : (Element) all.item(0);
  }

  private static List<Element> children(Element parent, String localName)
  {
    List<Element> children = new ArrayList<Element>();
    // Direct child elements only, matched by local name whatever their namespace.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && localName.equals(n.getLocalName()))
      {
        children.add((Element) n);
      }
    }
    return children;
  }

  private static String localName(String qname)
  {
    // With no colon indexOf gives -1, so the whole string is returned.
    return qname.substring(qname.indexOf(':') + 1);
  }

  private static Document readWsdl(BpelComposite.Service service) throws ImagingException
  {
    // try-with-resources closes the stream once parsing ends or fails.
    try (InputStream in = WsilParser.getStream(service.getWsdl(), null, null))
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // These three features keep the parser from fetching external entities or an external DTD
      // while it reads the WSDL.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newDocumentBuilder().parse(in);
    }
    catch (ImagingException e)
    {
      // Rethrown unchanged so that it is not wrapped again below.
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, such as an I/O, parser-setup or parse error, is wrapped with code
      // TCM-09030 in the user's locale.
      throw new ImagingException(oracle.imaging.session.SessionContext.getUserLocale(), e, "TCM-09030");
    }
  }
}
