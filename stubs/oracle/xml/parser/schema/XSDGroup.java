/* Stand-in of the XML parser's schema package: a complex type's model group (sequence, all, choice) and its particles. */
package oracle.xml.parser.schema;

import java.util.List;
import java.util.Vector;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;

public class XSDGroup extends XSDNode
{
  protected Vector<XSDNode> m_nodes = new Vector<>();

  XSDGroup(XMLSchema schema, XmlSchemaParticle particle)
  {
    super(null, 5);
    List<?> items = (particle instanceof XmlSchemaSequence) ? ((XmlSchemaSequence) particle).getItems()
      : (particle instanceof XmlSchemaAll) ? ((XmlSchemaAll) particle).getItems()
      : ((XmlSchemaChoice) particle).getItems();
    for (Object item : items)
    {
      if (item instanceof XmlSchemaElement)
      {
        m_nodes.add(new XSDElement(schema, (XmlSchemaElement) item));
      }
      else if (item instanceof XmlSchemaSequence || item instanceof XmlSchemaAll || item instanceof XmlSchemaChoice)
      {
        m_nodes.add(new XSDGroup(schema, (XmlSchemaParticle) item));
      }
    }
  }

  public Vector getNodeVector()
  {
    return m_nodes;
  }
}
