/*
 * Rectangular page annotation that takes its placement from PageAnnotation and only adds default
 * styling. When built through the full constructor it gets a solid black border. The no-arg
 * constructor sets no style of its own beyond what PageAnnotation's no-arg constructor does.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * This annotation object is just a rectangle or square.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BoxAnnotation")
public class BoxAnnotation extends PageAnnotation {
	/* Default border Color of image box */
	private static final Color DEFAULT_BOX_BORDER_COLOR = Color.BLACK;

	public BoxAnnotation() {
		super();
	}

	public BoxAnnotation(final BoxAnnotation fromAnnot) {
		super(fromAnnot);
	}

	/**
	 * BoxAnnotation's constructor
	 * 
	 * @param type
	 *            - AnnotationType
	 * @param parentPage
	 * @param locX
	 *            - relative to page instead of image
	 * @param locY
	 *            - relative to page instead of image
	 * @param width
	 *            - relative to image instead of page
	 * @param height
	 *            - relative to image instead of page
	 */
	public BoxAnnotation(final AnnotationType type, final Page parentPage, final Float locX, final Float locY,
			final Float width, final Float height) {
		// The super call must come first, so the border values below overwrite anything
		// PageAnnotation's constructor assigned to borderStyle and borderColor.
		super(type, parentPage, locX, locY, width, height);
		/* Set border style and color for box annotation */
		borderStyle = "solid";
		borderColor = DEFAULT_BOX_BORDER_COLOR;
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
	


}
