/*
 * Wraps one Service element together with an optional webKey attribute. JAXB fills the fields
 * directly because access is by field, and propOrder makes Service the only child element. The
 * accessors neither copy nor validate, so a Service set here is the same object the caller holds,
 * and a missing webKey stays null.
 */
package oracle.ucm.idcws.generic.obj;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Generic complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Generic">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Service"/>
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

    // Nothing in this class enforces the required flag: setService accepts null, and getService
    // returns whatever was last stored.
    @XmlElement(name = "Service", required = true)
    protected Service service;
    // Kept as raw text; its format is not interpreted anywhere in this class.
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

    // Returns a constant string and ignores its argument.
    public static Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";
    }
}
