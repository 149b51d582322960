/*
 * The factory of the viewer document's XML types, through which JAXB finds this package.
 */
package imaging.viewer.model.document;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Document createDocument() {
		return new Document();
	}

	public Page createPage() {
		return new Page();
	}

	public Note createNote() {
		return new Note();
	}

	public CustomField createCustomField() {
		return new CustomField();
	}

	public AuditEvent createAuditEvent() {
		return new AuditEvent();
	}
}
