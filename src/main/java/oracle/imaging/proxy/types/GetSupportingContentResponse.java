/*
 * Holds the supporting content returned by the service as one DataHandler, bound through the
 * field. The DataHandler keeps the content binary and carries its MIME type instead of encoding it
 * as text.
 */
package oracle.imaging.proxy.types;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSupportingContentResponse", propOrder = {
    "supportingContentData"
})
public class GetSupportingContentResponse {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Declared mandatory in the schema mapping, though the setter accepts null. The builder of the
    // response has to supply the content.
    @XmlElement(required = true)
    protected DataHandler supportingContentData;

    /**
     * Gets the value of the supportingContentData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getSupportingContentData() {
        return supportingContentData;
    }

    /**
     * Sets the value of the supportingContentData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setSupportingContentData(DataHandler value) {
        this.supportingContentData = value;
    }

}
