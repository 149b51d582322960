/*
 * Creates a page annotation that starts with a black background at full opacity. The no-argument
 * constructor leaves every styling field unset for JAXB.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RedactAnnotation")
public class RedactAnnotation extends PageAnnotation
{
	public RedactAnnotation()
	{
	}

	public RedactAnnotation(RedactAnnotation fromAnnot)
	{
		super(fromAnnot);
	}

	public RedactAnnotation(AnnotationType annotType,
			Page parentPage,
			Float left,
			Float top,
			Float width,
			Float height)
	{
		super(annotType, parentPage, left, top, width, height);
		this.bgColor = Color.BLACK;
		// Only bgColor is set at this point, so its alpha becomes 255 and getOpacity reports 1.0.
		setOpacity(1);
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
}
