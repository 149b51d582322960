/*
 * Converts an AnnotationSet to and from two forms: Java serialization and JAXB XML. Binary reads
 * go through an ObjectInputStream subclass that checks every class it resolves against fixed
 * allowlists, and the first class must be AnnotationSet. XML is written to an in-memory string,
 * and XML reads use a SAX parser configured to refuse DOCTYPE declarations. Both XML paths share
 * one lazily built JAXBContext. Checked failures in every path become RenderingException with a
 * message key, while runtime exceptions pass through unchanged.
 */
package oracle.imaging.rendering.annotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import oracle.imaging.RenderingException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AnnotSerializer {
    
    /**
     * Per-instance logger. The two deserialize methods and getJaxbContext each look up the same
     * named logger locally instead.
     */
    protected Logger localLogger =  Logger.getLogger("oracle.imaging.service");
    /**
     * Built on first use by getJaxbContext and shared by all instances.
     */
    private static volatile JAXBContext annotContext;

    /**
     * Restricts deserialization to one AnnotationSet graph. It validates each class as it is
     * resolved and rejects the whole stream on the first class outside the allowlists.
     */
    private static final class SafeAnnotationObjectInputStream extends ObjectInputStream {
        /**
         * The first class resolved in a stream must be exactly this one.
         */
        private static final String ANNOTATION_SET_CLASS =
                "oracle.imaging.rendering.annotation.AnnotationSet";
        /**
         * Annotation model classes allowed after the root. Nested types use the '$' binary names
         * that Class.getName returns.
         */
        private static final Set<String> ALLOWED_ANNOTATION_CLASSES =
                Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                        ANNOTATION_SET_CLASS,
                        "oracle.external.annots.ImagingBaseAnnot",
                        // the viewer model's bases of the annotation base and point
                        "imaging.viewer.model.legacy.ImagingBaseAnnot",
                        "imaging.viewer.model.legacy.ImagingBaseAnnot$AnnotationType",
                        "imaging.viewer.model.legacy.AnnotPoint",
                        "oracle.external.annots.ImagingBaseAnnot$AnnotationType",
                        "oracle.external.annots.ImagingGuiAnnot",
                        "oracle.external.annots.RectangleBaseAnnot",
                        "oracle.external.annots.PointBaseAnnot",
                        "oracle.external.annots.AnnotColor",
                        "oracle.external.annots.AnnotPoint",
                        "oracle.external.annots.HighlightAnnot",
                        "oracle.external.annots.LineAnnot",
                        "oracle.external.annots.LineAnnot$ArrowType",
                        "oracle.external.annots.NoteAnnot",
                        "oracle.external.annots.RedactAnnot",
                        "oracle.external.annots.RotationAnnot",
                        "oracle.external.annots.RotationAnnot$PageRotationStops",
                        "oracle.external.annots.StampAnnot",
                        "oracle.external.annots.StampAnnot$StampType",
                        "oracle.external.annots.StampAnnot$StampRotationStops",
                        "oracle.external.annots.StampAnnot$StampScaleMultiplier",
                        "oracle.external.annots.TextAnnot",
                        "oracle.external.annots.TextAnnot$TextRotationStops"
                )));
        /**
         * Library types that annotation fields may hold. Enum and Number are listed because
         * ObjectInputStream also resolves the superclass descriptors of enum constants and Integer
         * values.
         */
        private static final Set<String> ALLOWED_ANNOTATION_VALUE_CLASSES =
                Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                        "java.lang.Enum",
                        "java.lang.Integer",
                        "java.lang.Number",
                        "java.lang.String",
                        "java.util.ArrayList"
                )));

        /**
         * A new stream is built for each call, so the root rule applies once per payload.
         */
        private boolean rootClassSeen;

        private SafeAnnotationObjectInputStream(InputStream inputStream) throws IOException {
            super(inputStream);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
            // Resolving first and checking afterwards means every descriptor, superclasses
            // included, passes the allowlist before any object of that class is built.
            Class<?> serialClass = super.resolveClass(desc);
            validateSerialClass(serialClass);
            return serialClass;
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException {
            // Any proxy descriptor rejects the whole payload.
            throw new InvalidClassException(
                    "java.lang.reflect.Proxy",
                    "Proxy classes are not allowed in annotation payloads"
            );
        }

        private void validateSerialClass(Class<?> serialClass) throws InvalidClassException {
            Class<?> resolved = serialClass;
            // Arrays are judged by their element type, so String[][] is checked as String.
            while (resolved.isArray()) {
                resolved = resolved.getComponentType();
            }

            // Primitive types and primitive arrays such as int[] are always allowed.
            if (resolved.isPrimitive()) {
                return;
            }

            String className = resolved.getName();
            // The first non-primitive class seen must be AnnotationSet. Example: a stream whose
            // root is an ArrayList fails here, even though ArrayList is allowed later.
            if (!rootClassSeen) {
                rootClassSeen = true;
                if (!ANNOTATION_SET_CLASS.equals(className)) {
                    throw new InvalidClassException(className, "Invalid annotation payload type");
                }
                return;
            }

            // Example: java.util.HashMap is in neither set, so it is rejected.
            if (!ALLOWED_ANNOTATION_CLASSES.contains(className)
                    && !ALLOWED_ANNOTATION_VALUE_CLASSES.contains(className)) {
                throw new InvalidClassException(className, "Class is not allowed in annotation payloads");
            }
        }
    }

    /**
     * Writes the set in Java serialization form to the stream passed as inputStream. That stream
     * is flushed but not closed, so the caller keeps ownership of it.
     */
    public void serializeBinaryAnnotations (AnnotationSet annotationSet, OutputStream inputStream) throws RenderingException {
        final String methodName = "serializeAnnotations";
        localLogger.entering(getClass().getName(), "serialzeAnnotations");

        InputStream dataStream = null;

        try {

            saveBinaryToStream(inputStream, annotationSet);

        } finally {
            localLogger.exiting(getClass().getName(), "serializeAnnotations");
        }
    }

    private void saveBinaryToStream(OutputStream output, AnnotationSet mgr) throws RenderingException {

        final String methodName = "saveToStream";

        localLogger.entering(getClass().getName(), methodName);

        try {

            // ObjectOutputStream writes its header as soon as it is constructed.
            ObjectOutputStream oos = new ObjectOutputStream(output);
            oos.writeObject(mgr);

            oos.flush();

        } catch (RuntimeException e) {
            // Runtime exceptions pass through unwrapped. Checked ones, such as
            // NotSerializableException from an annotation field, become TCM-92507.
            throw e;

        } catch (Exception ex) {
           throw new RenderingException(Locale.getDefault(), ex, "TCM-92507", new Object[0]);

        } finally {
            localLogger.exiting(getClass().getName(), methodName);
        }
    }

    public AnnotationSet deserializeBinaryAnnotationStream (InputStream annotStream) throws RenderingException {

        final String methodName = "loadSerializedAnnotationStream";
        Logger localLogger = Logger.getLogger("oracle.imaging.service");

        localLogger.log(Level.FINE,"Entering loadSerializedAnnotationStream");

        // A null stream is rejected up front with TCM-92516.
        if (null == annotStream) {
            throw new RenderingException(Locale.getDefault(), "TCM-92516", new Object[0]);
        }

        AnnotationSet mgr = null;

        try {

            // Constructing the stream reads the serialization header, so input that is not
            // serialized data fails here with StreamCorruptedException and maps to TCM-92523.
            ObjectInputStream ois = new SafeAnnotationObjectInputStream(annotStream);
            Object annotationPayload = ois.readObject();
            // Also catches a null payload, which never reaches resolveClass. It is reported as an
            // InvalidClassException with class name "null".
            if (!(annotationPayload instanceof AnnotationSet)) {
                String className = null == annotationPayload ? "null" : annotationPayload.getClass().getName();
                throw new InvalidClassException(className, "Invalid annotation payload type");
            }
            mgr = (AnnotationSet)annotationPayload;

                // The stream is closed only after a successful read. On failure it is left for the
                // caller to close.
                annotStream.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (final InvalidClassException e) {
            localLogger.log(Level.WARNING, "Rejected annotation payload: " + e.getMessage(), e);
            throw new RenderingException(Locale.getDefault(), e, "TCM-92506", new Object[0]);
        } catch (final StreamCorruptedException e1) {
            localLogger.log(Level.FINE, e1.getMessage());
            throw new RenderingException(Locale.getDefault(), e1, "TCM-92523", new Object[0]);
        } catch (final Exception e) {
            localLogger.log(Level.FINE, e.getMessage());
            throw new RenderingException(Locale.getDefault(), e, "TCM-92506", new Object[0]);

        } finally {
            localLogger.log(Level.FINE,"Leaving loadSerializedAnnotationStream");
        }
        return mgr;
    }


    /**
     * Marshals the set to XML in memory and returns the result as a stream of UTF-8 bytes. The
     * whole document is held as a String and again as a byte array.
     */
    public InputStream serializeAnnotations(AnnotationSet annotationSet)
            throws RenderingException {

        final String methodName = "serializeAnnotations";
        localLogger.entering(getClass().getName(), "serialzeAnnotations");

        InputStream returnStream = null;
        InputStream dataStream = null;

        try {
            Writer writer = new StringWriter();

            saveToStream(writer, annotationSet);

            try {

                // Every JVM must support UTF-8, so the catch below is not expected to run.
                dataStream = new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));

                returnStream = dataStream;

            } catch (UnsupportedEncodingException e) {
                throw new RenderingException(Locale.getDefault(), e);
            }

        } finally {
            localLogger.exiting(getClass().getName(), "serializeAnnotations");
        }
        return returnStream;
    }

    private void saveToStream(Writer output, AnnotationSet mgr) throws RenderingException {

        final String methodName = "saveToStream";

        localLogger.entering(getClass().getName(), methodName);

        JAXBContext jaxbContext = getJaxbContext();

        try {

            Marshaller marshaller = jaxbContext.createMarshaller();

            // Formatted output produces indented XML. The encoding property sets the value
            // declared in the XML header, while the bytes themselves come from getBytes in
            // serializeAnnotations.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty("jaxb.encoding", "UTF-8");

            marshaller.marshal(mgr, output);

            output.flush();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
           throw new RenderingException(Locale.getDefault(), ex, "TCM-92507", new Object[0]);
        } finally {
            localLogger.exiting(getClass().getName(), methodName);
        }
    }

    /**
     * Unmarshals one AnnotationSet from XML through a hardened SAX reader. The stream is closed
     * only on success, and any checked failure becomes TCM-92506.
     */
    public AnnotationSet deserializeAnnotationStream (InputStream annotStream) throws RenderingException {

        final String methodName = "loadSerializedAnnotationStream";
        Logger localLogger = Logger.getLogger("oracle.imaging.service");

        localLogger.log(Level.FINE,"Entering loadSerializedAnnotationStream");

        if (null == annotStream) {
           throw new RenderingException(Locale.getDefault(), "TCM-92516", new Object[0]);
        }

        JAXBContext jaxbContext = getJaxbContext();


        AnnotationSet mgr = null;

        try {

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // Reject DOCTYPE declarations so the payload cannot pull in external entities
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // setFeature throws if the parser does not recognise this feature. That exception is
            // caught below and reported as TCM-92506, so unmarshalling never runs without the
            // setting.
            parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();

            // Passing a SAXSource makes the unmarshaller read through this configured reader
            // instead of its own. A root element that maps to another type fails the cast and is
            // rethrown unwrapped as a RuntimeException.
            mgr = (AnnotationSet) unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(annotStream)));

            annotStream.close();

        } catch (RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            localLogger.log(Level.FINE, e.getMessage());
            throw new RenderingException(Locale.getDefault(), e, "TCM-92506", new Object[0]);

        } finally {
            localLogger.log(Level.FINE,"Leaving loadSerializedAnnotationStream");
        }
        return mgr;
    }


    /**
     * Created on first use and then cached. If creation fails, the exception is logged and rethrown
     * unchecked with its cause, the field stays null, and creation is tried again on the next call.
     */
    private static JAXBContext getJaxbContext() {
        if (annotContext == null) {
            final String methodName = "getJaxbContext";
            Logger localLogger = Logger.getLogger("oracle.imaging.service");

            localLogger.log(Level.FINE, "Entering getJaxbContext");

            try {
                annotContext = JAXBContext.newInstance(AnnotationSet.class);
            } catch (Exception e) {
                 localLogger.log(Level.FINE, e.getMessage());
                 throw new IllegalStateException(e);
            } finally {
                localLogger.log(Level.FINE, "Leaving getJaxbContext");
            }
        }
        return annotContext;
    }
}
