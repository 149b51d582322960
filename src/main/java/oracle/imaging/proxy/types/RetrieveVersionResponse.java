/*
 * Holds the document content returned for a version retrieve as one DataHandler, bound through the
 * field.
 */
package oracle.imaging.proxy.types;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveVersionResponse", propOrder = {
    "documentData"
})
public class RetrieveVersionResponse {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    // Same field name as in RetrieveResponse, but the distinct schema type name
    // retrieveVersionResponse keeps the two from being interchangeable in XML. Declared mandatory,
    // though the setter accepts null.
    @XmlElement(required = true)
    protected DataHandler documentData;

    /**
     * Gets the value of the documentData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getDocumentData() {
        return documentData;
    }

    /**
     * Sets the value of the documentData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setDocumentData(DataHandler value) {
        this.documentData = value;
    }

}
