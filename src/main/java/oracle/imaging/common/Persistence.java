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
      // a model class that is no document's root (an application's workflow settings) is written as an element of its name
      Object element = object.getClass().isAnnotationPresent(javax.xml.bind.annotation.XmlRootElement.class) ? object
        : new javax.xml.bind.JAXBElement(new javax.xml.namespace.QName(object.getClass().getSimpleName()), object.getClass(), object);
      JAXBContext.newInstance(object.getClass()).createMarshaller().marshal(element, out);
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
      javax.xml.bind.Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
      return type.isAnnotationPresent(javax.xml.bind.annotation.XmlRootElement.class) ? unmarshaller.unmarshal(new StringReader(xml))
        : unmarshaller.unmarshal(new javax.xml.transform.stream.StreamSource(new StringReader(xml)), type).getValue();
    }
    catch (JAXBException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
  }
}
