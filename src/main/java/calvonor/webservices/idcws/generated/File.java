/*
 * Describes one file attachment for the web service: its binary contents as a DataHandler plus
 * optional name and href attributes. JAXB accesses the fields directly, so the getters and setters
 * are plain pass-throughs for Java callers and nothing is checked on the way in.
 */
package calvonor.webservices.idcws.generated;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 A descriptor for a file attachment.
 *             
 * 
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

    // The schema requires a Contents element, so callers should set contents before marshalling;
    // the octet-stream MIME type makes JAXB move the bytes through the DataHandler, encoded as
    // base64Binary or sent as an attachment when the runtime uses MTOM.
    @XmlElement(name = "Contents", required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler contents;
    // Name and href are attributes of the File element, typed anySimpleType in the schema but held
    // as plain strings; a null value leaves the attribute out.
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
     *     {@link DataHandler
     * }
     *     
     */
    public DataHandler getContents() {
        return contents;
    }

    /**
     * Sets the value of the contents property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler
     * }
     *     
     */
    public void setContents(DataHandler value) {
        // The handler is stored by reference, so its data is read only when the object is
        // marshalled.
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

    /**
     * Returns version information.
     **/
    static public Object idcVersionInfo(Object ignore) {
        // Returns a fixed release-information string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 77267 $";
    }

}
