/*
 * Line or arrow annotation that keeps its arrow type and line weight as custom fields instead of
 * dedicated attributes. The full constructor sets a black foreground and tries to add the defaults
 * arrowType "BOTH" and lineWeight "1".
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This annotation object (also used for drawing arrows) is just a point to point line with optional arrowheads drawn
 * towards one or both ends of the points.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LineAnnotation")
public class LineAnnotation extends PageAnnotation {
	/* Static fields */
	public static String FIELDNAME_ARROW_TYPE = "arrowType";
	public static String FIELDNAME_LINE_WEIGHT = "lineWeight";
	/* Default options */
	public static String DEFAULT_ARROW_TYPE = "BOTH";
	public static String DEFAULT_LINE_WEIGHT = "1";

	public LineAnnotation() {
		super();
	}

	public LineAnnotation(final LineAnnotation fromAnnot) {
		super(fromAnnot);
	}

	/**
	 * LineAnnotation's constructor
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
	public LineAnnotation(final AnnotationType type, final Page parentPage, final Float locX, final Float locY,
			final Float width, final Float height) {
		super(type, parentPage, locX, locY, width, height);

		// The defaults that follow go through addCustomField, which accepts them only when the
		// AnnotationType declares fields named exactly arrowType and lineWeight. Its false result
		// is ignored, so with a type lacking those fields the line gets no such custom fields.
		fgColor = Color.BLACK;
		/* Assign default options */
		addCustomField(FIELDNAME_ARROW_TYPE, DEFAULT_ARROW_TYPE);
		// The weight is stored as the string "1", so getCustomField returns text and any number
		// must be parsed from it.
		addCustomField(FIELDNAME_LINE_WEIGHT, DEFAULT_LINE_WEIGHT);
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
}
