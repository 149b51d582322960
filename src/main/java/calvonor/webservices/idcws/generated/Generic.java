/*
 * Wraps a single Service element together with an optional webKey attribute as a JAXB-bound bean
 * for generic XML data. JAXB fills and reads the two fields directly, and the accessors simply
 * read and assign them.
 */
package calvonor.webservices.idcws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 A descriptor for a generic XML data value.
 *             
 * 
 * <p>Java class for Generic complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Generic">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Service" type="{http://www.w3.org/2001/XMLSchema}anyType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="webKey" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Generic", propOrder = {
    "service"
})
public class Generic {

    // The schema declares Service as anyType, but here it is bound to the Service class, so its
    // content is unmarshalled into that type; the element is required, so a service should be set
    // before marshalling.
    @XmlElement(name = "Service", required = true)
    protected Service service;
    // The webKey attribute is optional; a null value leaves it off the element.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String webKey;

    /**
     * Gets the value of the service property.
     * 
     * @return
     *     possible object is
     *     {@link Service }
     *     
     */
    public Service getService() {
        return service;
    }

    /**
     * Sets the value of the service property.
     * 
     * @param value
     *     allowed object is
     *     {@link Service }
     *     
     */
    public void setService(Service value) {
        // Stores the reference as given, so later changes to that Service object show up when this
        // one is marshalled.
        this.service = value;
    }

    /**
     * Gets the value of the webKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWebKey() {
        return webKey;
    }

    /**
     * Sets the value of the webKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWebKey(String value) {
        this.webKey = value;
    }

    /**
     * Returns version information.
     **/
    static public Object idcVersionInfo(Object ignore) {
        // Returns a fixed release-information string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 77267 $";
    }

}
