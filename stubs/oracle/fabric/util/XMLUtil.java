/* Stand-in of the process server's XML helpers: the root element of an XML text (the JDK's parser, namespace aware). */
package oracle.fabric.util;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLUtil
{
  public static Element elementFromString(String xml)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
