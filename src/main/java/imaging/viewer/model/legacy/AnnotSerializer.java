/*
 * Converts AnnotationSet objects to and from two encodings: Java object serialization and JAXB
 * XML. The binary pair writes with ObjectOutputStream and reads through an ObjectInputStream whose
 * resolveClass admits only class names that isAnnotationStreamClass accepts. The XML pair marshals
 * into an in-memory string that is returned as a UTF-8 byte stream, and unmarshals through a StAX
 * reader with DTD and external-entity support turned off. Both XML directions share one
 * JAXBContext built lazily by getJaxbContext. Checked failures become ServiceException with a
 * localized message key, while runtime exceptions are rethrown unchanged.
 */
package imaging.viewer.model.legacy;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility to serialize/deserialize annotation objects
 *
 *
 */

public class AnnotSerializer {

    private static JAXBContext annotContext;

    /**
     * Shared by every instance and created on first use by getJaxbContext, then reused by all
     * later marshalling and unmarshalling.
     */
    private static volatile JAXBContext jaxbContext = null;

    /**
     * Serialize AnnotationSet to outputStream as a binary stream
     *
     * @param annotationSet AnnotationSet to serialize
     * @param inputStream OutputStream for output
     */
    public void serializeBinaryAnnotations(AnnotationSet annotationSet, OutputStream inputStream)
            throws ServiceException {
        String methodName = "serializeAnnotations";
        InputStream dataStream = null;
        // Despite its name, the parameter is the destination the serialized bytes are written to.
        saveBinaryToStream(inputStream, annotationSet);
    }

    private void saveBinaryToStream(OutputStream output, AnnotationSet mgr)
            throws ServiceException {
        String methodName = "saveToStream";
        try {
            // The ObjectOutputStream writes its stream header and then the whole object graph; the
            // flush pushes its buffered bytes through, and the caller's stream is left open.
            ObjectOutputStream oos = new ObjectOutputStream(output);
            oos.writeObject(mgr);
            oos.flush();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            String errMsg = LocaleUtils.encodeMessage("csErrorSerializingAnnotation", null);
            throw new ServiceException(errMsg, ex);
        } finally {
        }
    }

    /**
     * Deserializes an Annotation object from an Annotation binary stream which
     * was previously created or stored.
     *
     * @param annotStream A reference to a serialized Annotation formatted file.
     * @return The restored Annotation object
     */
    public AnnotationSet deserializeBinaryAnnotationStream(InputStream annotStream)
            throws ServiceException {
        String methodName = "loadSerializedAnnotationStream";

        if (null == annotStream) {
            String errMsg = LocaleUtils.encodeMessage("csErrorNullAnnotationStream", null);
            throw new ServiceException(errMsg);
        }
        AnnotationSet mgr = null;
        try {
            // Every class descriptor read from the stream, including those of nested fields and
            // array elements, is checked by name before it is loaded. A rejected name raises
            // InvalidClassException, which reaches the generic catch below.
            ObjectInputStream ois = new ObjectInputStream(annotStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!isAnnotationStreamClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "class not permitted in annotation stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A root object that is not an AnnotationSet causes a ClassCastException, which is
            // rethrown unwrapped; the input stream is closed only when reading succeeds.
            mgr = (AnnotationSet) (ois.readObject());
            annotStream.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (StreamCorruptedException e1) {
            String errMsg = LocaleUtils.encodeMessage("csAuthenticationError", null);
            throw new ServiceException(errMsg, e1);
        } catch (Exception e) {
            String errMsg = LocaleUtils
                    .encodeMessage("csErrorRestoringSerializedAnnotation", null);
            throw new ServiceException(errMsg, e);
        }
        return mgr;
    }

    /**
     * Serialize AnnotationSet to an InputStream as an XML stream
     *
     * @param annotationSet AnnotationSet to serialize
     * @return InputStream containing the XML data
     */
    public InputStream serializeAnnotations(AnnotationSet annotationSet)
            throws ServiceException {
        String methodName = "serializeAnnotations";
        InputStream dataStream = null;
        // The whole XML document is built in memory before any bytes are returned to the caller.
        Writer writer = new StringWriter();

        saveToStream(writer, annotationSet);
        try {
            // The characters are encoded as UTF-8 to match the encoding the marshaller declares in
            // the XML header.
            dataStream = new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            throw new ServiceException(ue);
        }
        return dataStream;
    }

    /**
     * Marshals the AnnotationSet as formatted UTF-8 XML to the given writer.
     *
     * @param output where to output the annotation XML
     * @param mgr the annotations to be written
     */
    private void saveToStream(Writer output, AnnotationSet mgr)
            throws ServiceException {
        String methodName = "saveToStream";

        // If both attempts in getJaxbContext fail, this call throws an unchecked exception that
        // carries the cause.
        JAXBContext jaxbContext = getJaxbContext();
        try {
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
                    Boolean.TRUE);
            // Writing to a Writer, the marshaller only declares this encoding; the actual byte
            // encoding happens in serializeAnnotations.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(mgr, output);
            // The flush ensures all output has reached the writer before serializeAnnotations
            // reads it back with toString.
            output.flush();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            String errMsg = LocaleUtils.encodeMessage("csErrorSerializingAnnotation", null);
            throw new ServiceException(errMsg, ex);
        } finally {
        }
    }

    /**
     * Deserializes an Annotation object from an Annotation XML stream which
     * was previously created or stored.
     *
     * @param annotStream A reference to a serialized Annotation formatted file.
     * @return The restored Annotation object
     */
    public AnnotationSet deserializeAnnotationStream(InputStream annotStream)
            throws ServiceException {
        String methodName = "loadSerializedAnnotationStream";

        if (null == annotStream) {
            String errMsg = LocaleUtils.encodeMessage("csErrorNullAnnotationStream", null);
            throw new ServiceException(errMsg);
        }
        JAXBContext jaxbContext = getJaxbContext();
        AnnotationSet mgr = null;
        try {
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(annotStream);
            mgr = (AnnotationSet) unmarshaller.unmarshal(xmlReader);
            // As with the binary reader, the stream is closed only on success, and the caller
            // still owns it if an exception is thrown.
            annotStream.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            String errMsg = LocaleUtils
                    .encodeMessage("csErrorRestoringSerializedAnnotation", null);
            throw new ServiceException(errMsg, e);
        }
        return mgr;
    }

    /**
     * Array class names are unwrapped to their element type before the prefix test. For example,
     * "[[Limaging.viewer.model.legacy.AnnotPoint;" gives 2 dimensions, and the element name is the
     * substring between 'L' and ';'. A primitive array such as "[D" passes because 1 + 1 equals
     * its length of 2, while "[" alone fails because 2 is not 1.
     */
    private static boolean isAnnotationStreamClass(String className) {
        int dims = 0;
        while (dims < className.length() && className.charAt(dims) == '[') {
            dims++;
        }
        String name = className;
        if (dims > 0) {
            if (dims < className.length() && className.charAt(dims) == 'L'
                    && className.endsWith(";")) {
                name = className.substring(dims + 1, className.length() - 1);
            } else {
                return dims + 1 == className.length();
            }
        }
        // Non-array names and array element types are admitted only from this package or the
        // java.* packages.
        return name.startsWith("imaging.viewer.model.legacy.")
                || name.startsWith("java.");
    }

    /**
     * Builds the context once, using double-checked locking on the class. It first tries a context
     * bound to AnnotationSet, and if that fails it traces the message and tries a package-based
     * context using ObjectFactory's class loader. If both fail, the field stays null, so the next
     * call tries again.
     */
    private static JAXBContext getJaxbContext() {
        if (jaxbContext == null) {
            synchronized (AnnotSerializer.class) {
                if (jaxbContext == null) {
                    String methodName = "getJaxbContext";
                    try {
                        jaxbContext = JAXBContext
                                .newInstance(AnnotationSet.class);
                    } catch (Exception e) {
                        Report.trace("imaging", e.getMessage(), null);
                        // fall back to a package-based context
                        try {
                            ClassLoader cl = ObjectFactory.class
                                    .getClassLoader();
                            jaxbContext = JAXBContext.newInstance(
                                    "imaging.viewer.model.legacy", cl);
                        } catch (Exception ex) {
                            Report.trace("imaging", "Unexpected Error..",null);
                            throw new IllegalStateException(ex);
                        }
                    }
                }
            }
        }
        return jaxbContext;
    }
    
    static public Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 125971 $";
    }

}
