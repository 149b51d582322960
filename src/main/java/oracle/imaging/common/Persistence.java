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

  /** A deep copy of the (serializable) object of the type. */
  public static Object copyObj(Object object, Class<?> type) throws ImagingException
  {
    try
    {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      new java.io.ObjectOutputStream(bytes).writeObject(object);
      return type.cast(new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
    catch (java.io.IOException | ClassNotFoundException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }

  /** The XML binding of an export of definitions (applications, searches, inputs). */
  public static JAXBContext getJAXBContext() throws ImagingException
  {
    try
    {
      return JAXBContext.newInstance(oracle.imaging.ExportData.class);
    }
    catch (JAXBException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }

  /** The schema an export is checked against: none is kept here, so nothing is refused by it. */
  public static javax.xml.validation.Schema getSchema()
  {
    return null;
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
