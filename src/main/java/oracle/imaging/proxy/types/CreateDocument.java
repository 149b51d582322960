/*
 * Carries the parameters for creating a document as a JAXB-bound bean: an upload token, the target
 * application, field values, a file name, a character set and a language. JAXB reads and writes
 * the fields directly, in the order propOrder gives. The getters and setters therefore serve only
 * Java callers. Field values have no setter; callers fill the list that getFieldValues returns,
 * which is created on first use.
 */
package oracle.imaging.proxy.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Document;
import oracle.imaging.NameId;

/**
 * Each propOrder entry must match a field name exactly and fixes the element order in the XML. If
 * a field is renamed without updating this list, JAXB rejects the class when it builds its
 * context. Unlike most of these types, the schema type is placed in an explicit namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createDocument",
         namespace = "http://imaging.oracle/",
         propOrder = {
		              "uploadToken",
		              "applicationId",
                      "fieldValues",
                      "fileName",
                      "characterSet",
                      "docLanguage"
         }
)
public class CreateDocument {
	// Ignores its argument and returns the same fixed release description string on every call.
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

	// An element marked required is declared mandatory in the mapped schema, but the setters never
	// check for null, so nothing in this class stops a request going out without it.
	@XmlElement(required = true)
    protected String uploadToken;
    @XmlElement(required = true)
    protected NameId applicationId;
    // Not marked required, so the schema allows an empty list or none at all; with field access,
    // JAXB fills this field directly when unmarshalling.
    protected List<Document.FieldValue> fieldValues;
    @XmlElement(required = true)
    protected String fileName;
    @XmlElement(required = true)
    protected String characterSet;
    @XmlElement(required = true)
    protected String docLanguage;

    /**
     * Gets the value of the uploadToken property.
     * 
     */
    public String getUploadToken() {
        return uploadToken;
    }

    /**
     * Sets the value of the uploadToken property.
     * 
     */
    public void setUploadToken(String value) {
        this.uploadToken = value;
    }

    /**
     * Gets the value of the applicationId property.
     * 
     */
    public NameId getApplicationId() {
        return applicationId;
    }

    /**
     * Sets the value of the applicationId property.
     * 
     */
    public void setApplicationId(NameId value) {
        this.applicationId = value;
    }

    /**
     * Gets the value of the fieldValues property.
     * 
     */
    public List<Document.FieldValue> getFieldValues() {
        // Lazy creation means this getter never returns null and always hands back the live list.
        // Because there is no setter, adding to that list is the only way for Java code to supply
        // field values.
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
