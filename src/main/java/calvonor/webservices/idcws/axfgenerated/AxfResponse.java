/*
 * Holds the body of an axfResponse message as a JAXB-bound bean: four optional string fields and a
 * list of ResponseCommand entries, each of which is a command and value pair. With field access,
 * JAXB reads and writes the fields directly rather than through the getters, in the element order
 * fixed by propOrder, so the getters and setters serve only Java callers. Fields left null are
 * omitted when marshalled, since every element is optional. The command list is created lazily and
 * can be reached only through its live getter.
 */
package calvonor.webservices.idcws.axfgenerated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for axfResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="axfResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="conversationId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="errorCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="errorMessage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="pid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="responseCommands" type="responseCommand" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "axfResponse", propOrder = {
    "conversationId",
    "errorCode",
    "errorMessage",
    "pid",
    "responseCommands"
})
public class AxfResponse {

    // Each string field maps to the element of the same name; a null value writes no element, and
    // an absent element leaves the field null after unmarshalling.
    protected String conversationId;
    protected String errorCode;
    protected String errorMessage;
    protected String pid;
    // Because the list is nillable, a null entry in it is written as an empty element marked
    // xsi:nil rather than skipped, and such an element reads back as a null entry.
    @XmlElement(nillable = true)
    protected List<ResponseCommand> responseCommands;

    /**
     * Gets the value of the conversationId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * Sets the value of the conversationId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConversationId(String value) {
        // No check is made on the value; passing null removes the element from the marshalled
        // output.
        this.conversationId = value;
    }

    /**
     * Gets the value of the errorCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the value of the errorCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorCode(String value) {
        this.errorCode = value;
    }

    /**
     * Gets the value of the errorMessage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the value of the errorMessage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    /**
     * Gets the value of the pid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPid() {
        return pid;
    }

    /**
     * Sets the value of the pid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPid(String value) {
        this.pid = value;
    }

    /**
     * Gets the value of the responseCommands property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the responseCommands property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getResponseCommands().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ResponseCommand }
     * 
     * 
     */
    public List<ResponseCommand> getResponseCommands() {
        // Creating the list on first access means callers never get null and can add commands
        // directly; JAXB fills this same field when unmarshalling.
        if (responseCommands == null) {
            responseCommands = new ArrayList<ResponseCommand>();
        }
        return this.responseCommands;
    }

    /**
     * Returns version information.
     **/
    static public Object idcVersionInfo(Object ignore) {
        // Returns a fixed release-information string; the argument is not read.
        return "releaseInfo=dev,releaseRevision=$Rev: 141159 $";
    }

}
