/*
 * A highlight annotation. Its constructor runs the superclass constructors first, then sets the
 * type to HIGHLIGHT and replaces whatever colour they chose with yellow.
 */
package imaging.viewer.model.legacy;

import java.awt.Color;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "highlightAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class HighlightAnnot extends RectangleBaseAnnot implements Serializable  {
	private static final long serialVersionUID = 1L;

	public HighlightAnnot() {
		super();
		this.annType = AnnotationType.HIGHLIGHT;
		this.color = new AnnotColor(Color.YELLOW);
	}

	/**
	 * Public here, so callers can set a highlight's opacity directly; the value is stored as
	 * given.
	 */
	@Override
	public void setOpacity(int newOpacity) {
		super.opacity = newOpacity;
	}

	/**
	 * Only another HighlightAnnot can match, and every field comparison is left to the superclass
	 * equals.
	 */
	@Override
	public boolean equals(Object other) {

		if (other instanceof HighlightAnnot) {
			HighlightAnnot annot = (HighlightAnnot)other;
			if (super.equals(annot)) {
				return true;
			}
		}

		return false;
	}


	@Override
	public void validate()  throws AnnotValidateException {
		super.validate();
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 122875 $";
	}

}
