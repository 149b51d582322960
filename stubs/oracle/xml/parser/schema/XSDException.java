/* Stand-in of the XML parser's schema package: a schema that could not be read. */
package oracle.xml.parser.schema;

public class XSDException extends Exception
{
  public XSDException(Throwable cause)
  {
    super(cause);
  }
}
