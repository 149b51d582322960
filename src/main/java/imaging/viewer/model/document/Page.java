/*
 * A page of a viewer document: its annotations (an element each, named after its kind), its id,
 * place in the view order and orientation. The parent document is not written to XML.
 */
package imaging.viewer.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "redactOrHighlightOrLine" })
public class Page implements Serializable {
	@XmlElements({ @XmlElement(name = "redact", type = RedactAnnotation.class),
			@XmlElement(name = "highlight", type = HighlightAnnotation.class),
			@XmlElement(name = "line", type = LineAnnotation.class),
			@XmlElement(name = "box", type = BoxAnnotation.class),
			@XmlElement(name = "stamp", type = StampAnnotation.class),
			@XmlElement(name = "text", type = TextAnnotation.class),
			@XmlElement(name = "note", type = NoteAnnotation.class) })
	protected List<PageAnnotation> redactOrHighlightOrLine;
	@XmlAttribute(required = true)
	protected int id;
	@XmlAttribute
	protected Integer viewOrder;
	@XmlAttribute
	protected Integer orientation;
	@XmlTransient
	protected Document parentDocument;
	// Whether annotations the user may not see were left out of the page when it was read.
	@XmlTransient
	protected boolean hadHiddenPermissions;

	public Page() {
	}

	// A new page is shown in the place of its id, upright.
	public Page(final Document parentDocument, final int id) {
		this.parentDocument = parentDocument;
		this.id = id;
		viewOrder = id;
		orientation = 0;
	}

	// Copies the annotations, each as its own kind, as children of the copy.
	public Page(final Page fromPage) {
		id = fromPage.id;
		viewOrder = fromPage.viewOrder;
		orientation = fromPage.orientation;
		parentDocument = fromPage.parentDocument;
		for (final PageAnnotation annot : fromPage.getRedactOrHighlightOrLine()) {
			final PageAnnotation copy = annot instanceof RedactAnnotation ? new RedactAnnotation((RedactAnnotation) annot)
					: annot instanceof HighlightAnnotation ? new HighlightAnnotation((HighlightAnnotation) annot)
					: annot instanceof LineAnnotation ? new LineAnnotation((LineAnnotation) annot)
					: annot instanceof BoxAnnotation ? new BoxAnnotation((BoxAnnotation) annot)
					: annot instanceof StampAnnotation ? new StampAnnotation((StampAnnotation) annot)
					: annot instanceof TextAnnotation ? new TextAnnotation((TextAnnotation) annot)
					: annot instanceof NoteAnnotation ? new NoteAnnotation((NoteAnnotation) annot)
					: new PageAnnotation(annot);
			copy.setParentPage(this);
			getRedactOrHighlightOrLine().add(copy);
		}
	}

	public List<PageAnnotation> getRedactOrHighlightOrLine() {
		if (redactOrHighlightOrLine == null) {
			redactOrHighlightOrLine = new ArrayList<PageAnnotation>();
		}
		return redactOrHighlightOrLine;
	}

	public int getId() {
		return id;
	}

	public void setId(final int value) {
		id = value;
	}

	public int getViewOrder() {
		return (viewOrder == null) ? id : viewOrder;
	}

	public void setViewOrder(final Integer value) {
		viewOrder = value;
	}

	public int getOrientation() {
		return (orientation == null) ? 0 : orientation;
	}

	public void setOrientation(final Integer value) {
		orientation = value;
	}

	public Document getParentDocument() {
		return parentDocument;
	}

	public void setParentDocument(final Document value) {
		parentDocument = value;
	}

	public boolean getHadHiddenPermissions() {
		return hadHiddenPermissions;
	}

	public void setHadHiddenPermissions(final boolean value) {
		hadHiddenPermissions = value;
	}
}
