/*
 * A note of a whole document: an annotation that belongs to no page.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Note")
public class Note extends Annotation {
	public Note() {
	}

	public Note(final String id, final AnnotationType type) {
		super(id, type);
	}

	public Note(final Note fromNote) {
		super(fromNote);
	}
}
