/* Stand-in of the XML parser's schema package: a simple type. */
package oracle.xml.parser.schema;

public class XSDSimpleType extends XSDNode
{
  public XSDSimpleType(String name)
  {
    super(name, 6);
  }
}
