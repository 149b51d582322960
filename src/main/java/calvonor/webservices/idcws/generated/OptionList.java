/*
 * Binds an OptionList element, a named list of option strings, for JAXB. Each string in the list
 * becomes one Option element in list order, and the name attribute labels the list. The list is
 * created on first use and exposed only through its live getter, so callers fill it by adding to
 * what getOption returns.
 */
package calvonor.webservices.idcws.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *             A list of option strings.
 *         
 * 
 * <p>Java class for OptionList complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OptionList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Option" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OptionList", propOrder = {
    "option"
})
public class OptionList {

    // The schema requires at least one Option, so a list left empty marshals into an element that
    // does not match it.
    @XmlElement(name = "Option", required = true)
    protected List<String> option;
    // The name attribute is optional and held as a plain string.
    @XmlAttribute
    @XmlSchemaType(name = "anySimpleType")
    protected String name;

    /**
     * Gets the value of the option property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the option property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getOption().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getOption() {
        // Creating the list lazily means this getter never returns null; unmarshalling fills the
        // same field, so options read from XML appear here in document order.
        if (option == null) {
            option = new ArrayList<String>();
        }
        return this.option;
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
     * Returns version information.
     **/
    static public Object idcVersionInfo(Object ignore) {
        // Returns a fixed release-information string; its argument is not read.
        return "releaseInfo=dev,releaseRevision=$Rev: 77267 $";
    }

}
