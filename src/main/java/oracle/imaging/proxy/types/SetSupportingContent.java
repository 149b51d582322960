/*
 * Request bean that attaches supporting content to a document. It carries the document id, a key,
 * a file name and the binary data, and JAXB binds the four fields directly in propOrder order.
 * Only the document id is optional in the schema mapping; the other three are declared mandatory.
 */
package oracle.imaging.proxy.types;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setSupportingContent", propOrder = {
    "documentId",
    "key",
    "fileName",
    "data"
})
public class SetSupportingContent {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // Unlike the three fields below, this one is not marked required, so the schema allows a
    // request without a document id.
    protected String documentId;
    // Key, file name and data are declared mandatory in the schema, but the setters never reject
    // null, so callers must set all three.
    @XmlElement(required = true)
    protected String key;
    @XmlElement(required = true)
    protected String fileName;
    @XmlElement(required = true)
    protected DataHandler data;

    /**
     * Gets the value of the documentId property.
     * 
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * Sets the value of the documentId property.
     * 
     */
    public void setDocumentId(String value) {
        this.documentId = value;
    }

    /**
     * Gets the value of the key property.
     * 
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     */
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Gets the value of the fileName property.
     * 
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * 
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the data property.
     * 
     */
    public DataHandler getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     */
    public void setData(DataHandler value) {
        // Keeps the DataHandler reference; its content is read only when the request is
        // marshalled.
        this.data = value;
    }

}
