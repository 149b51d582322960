/*
 * Carries the parameters for updating a document: its id, new binary content, field values, file
 * name, a reserved flag, character set and language. JAXB binds the fields directly, in propOrder
 * order. As in CreateDocument, field values are supplied only through the lazily created list from
 * getFieldValues.
 */
package oracle.imaging.proxy.types;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Document;

/**
 * The propOrder names must match the field names, including reserved, which is a primitive. A
 * mismatch makes JAXB refuse the class when it builds its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateDocument",
         propOrder = {
		"documentId",
		"data",
		"fieldValues",
		"fileName",
		"reserved",
		"characterSet",
		"docLanguage"
         }
)
public class UpdateDocument {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // Not marked required, so the schema allows the document id to be absent.
    protected String documentId;
    // data, fileName, characterSet and docLanguage are declared mandatory in the schema mapping;
    // the setters still accept null.
    @XmlElement(required = true)
    protected DataHandler data;
    protected List<Document.FieldValue> fieldValues;
    @XmlElement(required = true)
    protected String fileName;
    // A primitive boolean, so it defaults to false and can never be null. JAXB always writes this
    // element, even when no caller set it.
    protected boolean reserved;
    @XmlElement(required = true)
    protected String characterSet;
    @XmlElement(required = true)
    protected String docLanguage;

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
        this.data = value;
    }

    /**
     * Gets the value of the fieldValues property.
     * 
     */
    public List<Document.FieldValue> getFieldValues() {
        // The list is created on first access, so this getter never returns null. Because there is
        // no setter, callers add entries to the returned live list.
        if (fieldValues == null) {
            fieldValues = new ArrayList<Document.FieldValue>();
        }
        return this.fieldValues;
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
     * Gets the value of the reserved property.
     * 
     */
    public boolean isReserved() {
        return reserved;
    }

    /**
     * Sets the value of the reserved property.
     * 
     */
    public void setReserved(boolean value) {
        // Sets the primitive flag. Leaving it unset has the same effect as passing false.
        this.reserved = value;
    }

    /**
     * Gets the value of the characterSet property.
     * 
     */
    public String getCharacterSet() {
        return characterSet;
    }

    /**
     * Sets the value of the characterSet property.
     * 
     */
    public void setCharacterSet(String value) {
        this.characterSet = value;
    }

    /**
     * Gets the value of the docLanguage property.
     * 
     */
    public String getDocLanguage() {
        return docLanguage;
    }

    /**
     * Sets the value of the docLanguage property.
     * 
     */
    public void setDocLanguage(String value) {
        this.docLanguage = value;
    }

}
