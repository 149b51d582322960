/*
 * Highlight annotation whose full constructor defaults to translucent yellow: background and
 * foreground colours are both yellow and opacity is 0.4. Placement and the colour and opacity
 * properties belong to PageAnnotation, and this class only sets their starting values. The no-arg
 * constructor is for JAXB and sets nothing beyond what PageAnnotation's no-arg constructor does.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for HighlightAnnotation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="HighlightAnnotation">
 *   &lt;complexContent>
 *     &lt;extension base="{}Annotation">
 *       &lt;attribute name="bgColor" type="{}Color" />
 *       &lt;attribute name="fgColor" type="{}Color" />
 *       &lt;attribute name="opacity" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="locX" use="required" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="locY" use="required" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="width" use="required" type="{http://www.w3.org/2001/XMLSchema}float" />
 *       &lt;attribute name="height" use="required" type="{http://www.w3.org/2001/XMLSchema}float" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HighlightAnnotation")
public class HighlightAnnotation extends PageAnnotation {

	public HighlightAnnotation() {
		super();
	}

	public HighlightAnnotation(final HighlightAnnotation fromAnnot) {
		super(fromAnnot);
	}

	/**
	 * HighlightAnnotation's constructor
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
	public HighlightAnnotation(final AnnotationType type, final Page parentPage, final Float locX, final Float locY,
			final Float width, final Float height) {
		super(type, parentPage, locX, locY, width, height);

		// These run after the super call, so they replace any colours PageAnnotation's constructor
		// set.
		bgColor = Color.YELLOW;
		// Opacity is set through setOpacity rather than the field, so whatever handling that
		// setter applies is used. At 0.4 the page shows through the highlight.
		setOpacity(0.4f);
		fgColor = Color.YELLOW;
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 138980 $";
	}
}
