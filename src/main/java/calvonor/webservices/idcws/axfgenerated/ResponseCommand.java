/*
 * Carries one command and value pair of an axfResponse as a JAXB-bound bean; JAXB fills and reads
 * the two fields directly, writing command before value as propOrder requires, and the accessors
 * only serve Java callers.
 */
package calvonor.webservices.idcws.axfgenerated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for responseCommand complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="responseCommand">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="command" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "responseCommand", propOrder = {
    "command",
    "value"
})
public class ResponseCommand {

    // Both elements are optional, so either field may be null after unmarshalling, and a null
    // field is left out when the command is marshalled.
    protected String command;
    protected String value;

    /**
     * Gets the value of the command property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCommand() {
        return command;
    }

    /**
     * Sets the value of the command property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCommand(String value) {
        this.command = value;
    }

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        // The parameter shadows the field of the same name, which is why the assignment needs the
        // this qualifier.
        this.value = value;
    }

    /**
     * Returns version information.
     **/
    static public Object idcVersionInfo(Object ignore) {
        // Returns a fixed release-information string and ignores its argument.
        return "releaseInfo=dev,releaseRevision=$Rev: 141159 $";
    }

}
