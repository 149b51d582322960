/*
 * Writes objects of the imaging model as XML and reads them back (JAXB).
 */
package oracle.imaging.common;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

public class Persistence
{
  public static String objToXml(Object object) throws ImagingException
  {
    try
    {
      StringWriter out = new StringWriter();
      JAXBContext.newInstance(object.getClass()).createMarshaller().marshal(object, out);
      return out.toString();
    }
    catch (JAXBException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }

  public static Object xmlToObj(String xml, Class<?> type) throws ImagingException
  {
    try
    {
      return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml));
    }
    catch (JAXBException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }
}
