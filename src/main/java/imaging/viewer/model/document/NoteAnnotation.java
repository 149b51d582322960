/*
 * A note placed on a page: yellow, with black text.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The placement constructor hands type, page, position and size to PageAnnotation and then colors
 * the note; the no-argument and copy constructors set no colors themselves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoteAnnotation")
public class NoteAnnotation extends PageAnnotation {
	public NoteAnnotation() {
	}

	public NoteAnnotation(final NoteAnnotation fromAnnot) {
		super(fromAnnot);
	}

	public NoteAnnotation(final AnnotationType annotType, final Page parentPage, final Float left, final Float top,
			final Float width, final Float height) {
		super(annotType, parentPage, left, top, width, height);
		// These run after super, so they replace any colors PageAnnotation's constructor set.
		this.bgColor = Color.YELLOW;
		this.fgColor = Color.BLACK;
	}
}
