/*
 * Reads and writes a document's annotations file (the XML of the viewer's annotation model,
 * imaging.viewer.model.document).
 */
package oracle.imaging.viewer.factory;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import imaging.viewer.ContentException;
import imaging.viewer.model.document.Document;

import oracle.imaging.common.SecureXmlUnmarshaller;

public class DocumentFactory
{
  private static final DocumentFactory instance = new DocumentFactory();

  /**
   * Built once and then reused. Only marshallers and unmarshallers, which JAXB does not share
   * across threads, are created per call.
   */
  private JAXBContext context;

  public static DocumentFactory getInstance()
  {
    return instance;
  }

  /**
   * Synchronized so that two threads making a first call don't each build a context.
   */
  private synchronized JAXBContext getContext() throws JAXBException
  {
    if (context == null)
    {
      context = JAXBContext.newInstance(Document.class);
    }
    return context;
  }

  public Document retrieve(InputStream annotations) throws ContentException
  {
    try
    {
      // A JAXB failure, such as malformed XML, becomes a ContentException. A root element that
      // isn't a Document fails the cast with ClassCastException instead.
      return (Document) SecureXmlUnmarshaller.unmarshal(getContext().createUnmarshaller(), annotations);
    }
    catch (JAXBException e)
    {
      throw new ContentException(e);
    }
  }

  public void save(Document document, OutputStream out) throws ContentException
  {
    try
    {
      Marshaller marshaller = getContext().createMarshaller();
      // Indented output, so the saved annotations file is readable.
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      marshaller.marshal(document, out);
    }
    catch (JAXBException e)
    {
      throw new ContentException(e);
    }
  }
}
