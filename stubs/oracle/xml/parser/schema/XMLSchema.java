/* Stand-in of the XML parser's schema package: a read schema, handing on to Apache XmlSchema. */
package oracle.xml.parser.schema;

import java.util.Hashtable;
import java.util.Map;
import javax.xml.namespace.QName;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

public class XMLSchema
{
  protected XmlSchemaCollection m_collection;
  protected XmlSchema m_schema;

  XMLSchema(XmlSchemaCollection collection, XmlSchema schema)
  {
    m_collection = collection;
    m_schema = schema;
  }

  /** The global element of the namespace and name, or null. */
  public XSDElement getElement(String ns, String name)
  {
    XmlSchemaElement element = m_collection.getElementByQName(new QName(ns, name));
    return element == null ? null : new XSDElement(this, element);
  }

  /** The schema's global elements by name. */
  public Hashtable getXMLSchemaNodeTable()
  {
    Hashtable<String, XSDNode> nodes = new Hashtable<>();
    for (Map.Entry<QName, XmlSchemaElement> e : m_schema.getElements().entrySet())
    {
      nodes.put(e.getKey().getLocalPart(), new XSDElement(this, e.getValue()));
    }
    return nodes;
  }
}
