/*
 * Unmarshals XML that comes from outside: no document type declarations and no external entities
 * are read.
 */
package oracle.imaging.common;

import java.io.InputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class SecureXmlUnmarshaller
{
  public static Object unmarshal(Unmarshaller unmarshaller, InputStream xml) throws JAXBException
  {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try
    {
      return unmarshaller.unmarshal(factory.createXMLStreamReader(xml));
    }
    catch (XMLStreamException e)
    {
      throw new JAXBException(e);
    }
  }
}
