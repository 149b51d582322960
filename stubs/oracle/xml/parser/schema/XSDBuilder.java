/* Stand-in of the XML parser's schema package: reads a schema (Apache XmlSchema), its relative imports against a base URL. */
package oracle.xml.parser.schema;

import java.io.Reader;
import java.net.URL;
import org.apache.ws.commons.schema.XmlSchemaCollection;

public class XSDBuilder
{
  public XMLSchema build(Reader reader, URL base) throws XSDException
  {
    try
    {
      XmlSchemaCollection collection = new XmlSchemaCollection();
      collection.setBaseUri(base.toString());
      return new XMLSchema(collection, collection.read(reader));
    }
    catch (RuntimeException e)
    {
      throw new XSDException(e);
    }
  }
}
