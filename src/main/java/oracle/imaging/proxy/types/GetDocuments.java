/*
 * Request bean for fetching several documents by String id, with one Document.SectionSet. JAXB
 * binds the fields directly, in propOrder order.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Document;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDocuments",
         propOrder = {
		"documentIds",
		"sectionSet"
})
public class GetDocuments {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // A plain array, shared with callers by reference in both directions, so changing an element
    // after setting it changes this request. It stays null until it is set.
    protected String[] documentIds;
    protected Document.SectionSet sectionSet;

    /**
     * Gets the value of the documentIds property.
     * 
     */
    public String[] getDocumentIds() {
        return documentIds;
    }

    /**
     * Sets the value of the documentIds property.
     * 
     */
    public void setDocumentId(String[] value) {
        // Named setDocumentId although it stores the whole array in documentIds. With field
        // access, JAXB ignores accessor names, so the XML element is still documentIds.
        this.documentIds = value;
    }

    /**
     * Gets the value of the sectionSet property.
     * 
     */
    public Document.SectionSet getSectionSet() {
        return sectionSet;
    }

    /**
     * Sets the value of the sectionSet property.
     * 
     */
    public void setSectionSet(Document.SectionSet value) {
        this.sectionSet = value;
    }

}
