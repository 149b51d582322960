/* Stand-in of the WSIL reader API: reads a WS-Inspection document with the JDK's XML parser. */
package oracle.j2ee.ws.wsil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WSILReader
{
  public Inspection readWSIL(InputStream in) throws IOException, WSILException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return new Inspection(factory.newDocumentBuilder().parse(in).getDocumentElement());
    }
    catch (ParserConfigurationException | SAXException e)
    {
      throw new WSILException(e.getMessage(), e);
    }
  }
}
