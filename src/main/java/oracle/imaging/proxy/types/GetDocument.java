/*
 * Request bean for fetching one document, which is identified by a plain String id rather than by
 * a NameId, with a Document.SectionSet. JAXB binds the two fields directly, in propOrder order.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Document;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDocument", propOrder = {
    "documentId",
    "sectionSet"
})
public class GetDocument {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}
	
    // Not marked required, so a null id passes through this class unchecked, and JAXB omits the
    // element.
    protected String documentId;
    // Optional as well; null means the element is left out.
    protected Document.SectionSet sectionSet;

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
