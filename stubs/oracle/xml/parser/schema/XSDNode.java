/* Stand-in of the XML parser's schema package: a node of a read schema (element, type or group). */
package oracle.xml.parser.schema;

public abstract class XSDNode
{
  /** The node type of an element declaration. */
  public static final int ELEMENT = 3;

  protected String m_name;
  protected int m_nodeType;

  protected XSDNode(String name, int nodeType)
  {
    m_name = name;
    m_nodeType = nodeType;
  }

  public String getName()
  {
    return m_name;
  }

  public int getNodeType()
  {
    return m_nodeType;
  }

  /** The local name of the type the node refers to; none but an element's. */
  public String getRefLocalname()
  {
    return null;
  }
}
