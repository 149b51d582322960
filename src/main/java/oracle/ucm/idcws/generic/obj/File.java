/*
 * Holds one file as it travels in this XML binding: the binary Contents element, bound to a
 * DataHandler, plus optional name and href attributes. Access is by field, so JAXB reads and
 * writes the three fields directly when marshalling and unmarshalling. The getters and setters are
 * plain pass-throughs that callers use to build or inspect the object. No field is checked or
 * defaulted, so an attribute missing from the XML stays null.
 */
package oracle.ucm.idcws.generic.obj;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for File complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="File">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Contents" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="href" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "File", propOrder = {
    "contents"
})
public class File {

    // The MIME type makes JAXB expose the base64Binary content as a stream through the DataHandler
    // rather than as a decoded byte array held in this object.
    @XmlMimeType("application/octet-stream")
    @XmlElement(name = "Contents", required = true)
    protected DataHandler contents;
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String name;
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String href;

    /**
     * Gets the value of the contents property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     */
    public DataHandler getContents() {
        return contents;
    }

    /**
     * Sets the value of the contents property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     */
    public void setContents(DataHandler value) {
        // Only replaces the reference; nothing here reads or closes the previous handler, so the
        // data source behind it stays with the caller.
        this.contents = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the href property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHref(String value) {
        this.href = value;
    }

    // Returns a constant string, ignores its argument and touches no instance state.
    public static Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";
    }
}
