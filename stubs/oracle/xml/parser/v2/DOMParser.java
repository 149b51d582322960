/* Stand-in of the XML parser: parses a document with the JDK's parser, namespace aware, no external entities. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser
{
  protected XMLDocument m_document;

  public void parse(Reader reader) throws SAXException, IOException
  {
    Document doc;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Rejects any document carrying a DOCTYPE declaration, whereas the Oracle XML parser accepts
      // documents that declare a DTD.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = factory.newDocumentBuilder().parse(new InputSource(reader));
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
    m_document = (XMLDocument) Proxy.newProxyInstance(XMLDocument.class.getClassLoader(), new Class<?>[] {XMLDocument.class},
      (proxy, method, args) -> {
        if (method.getName().equals("print"))
        {
          try
          {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult((PrintWriter) args[0]));
            return null;
          }
          catch (javax.xml.transform.TransformerException e)
          {
            throw new IOException(e);
          }
        }
        try
        {
          return method.invoke(doc, args);
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      });
  }

  public XMLDocument getDocument()
  {
    return m_document;
  }
}
