/*
 * Holds the document content returned for a retrieve call as one DataHandler, bound through the
 * field. Its shape matches RetrieveVersionResponse, but the two map to different schema type
 * names.
 */
package oracle.imaging.proxy.types;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveResponse", propOrder = {
    "documentData"
})
public class RetrieveResponse {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // Declared mandatory in the schema mapping, although nothing here rejects a null value.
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
