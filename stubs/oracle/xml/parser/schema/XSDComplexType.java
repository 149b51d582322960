/* Stand-in of the XML parser's schema package: a complex type. */
package oracle.xml.parser.schema;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;

public class XSDComplexType extends XSDNode
{
  protected XSDGroup m_group;

  XSDComplexType(XMLSchema schema, XmlSchemaComplexType type)
  {
    super(type.getName(), 4);
    XmlSchemaParticle particle = type.getParticle();
    if (particle instanceof XmlSchemaSequence || particle instanceof XmlSchemaAll || particle instanceof XmlSchemaChoice)
    {
      m_group = new XSDGroup(schema, particle);
    }
  }

  /** The type's model group, or null for a type without one. */
  public XSDGroup getTypeGroup()
  {
    return m_group;
  }
}
