/* Stand-in of the XML parser's schema package: an element declaration, a reference followed to its target. */
package oracle.xml.parser.schema;

import javax.xml.namespace.QName;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;

public class XSDElement extends XSDNode
{
  protected XMLSchema m_schema;
  protected XmlSchemaElement m_element;
  protected XmlSchemaElement m_declaration;

  XSDElement(XMLSchema schema, XmlSchemaElement element)
  {
    super(null, ELEMENT);
    m_schema = schema;
    m_element = element;
    m_declaration = (element.isRef() && element.getRef().getTarget() != null) ? element.getRef().getTarget() : element;
    m_name = m_declaration.getName();
  }

  /** The element's type: complex, else simple (a built-in type by its name). */
  public XSDNode getType()
  {
    XmlSchemaType type = m_declaration.getSchemaType();
    QName typeName = m_declaration.getSchemaTypeName();
    if (type == null && typeName != null)
    {
      type = m_schema.m_collection.getTypeByQName(typeName);
    }
    if (type instanceof XmlSchemaComplexType)
    {
      return new XSDComplexType(m_schema, (XmlSchemaComplexType) type);
    }
    return new XSDSimpleType(type != null && type.getName() != null ? type.getName()
      : typeName != null ? typeName.getLocalPart() : null);
  }

  @Override
  public String getRefLocalname()
  {
    QName typeName = m_declaration.getSchemaTypeName();
    return typeName != null ? typeName.getLocalPart() : null;
  }

  public int getMinOccurs()
  {
    return (int) m_element.getMinOccurs();
  }

  /** The most occurrences; unbounded is the largest int. */
  public int getMaxOccurs()
  {
    return (int) Math.min(m_element.getMaxOccurs(), Integer.MAX_VALUE);
  }

  /** The namespace of a qualified element, else null. */
  public String getTargetNS()
  {
    String ns = m_declaration.getQName() != null ? m_declaration.getQName().getNamespaceURI() : null;
    return (ns == null || ns.isEmpty()) ? null : ns;
  }
}
