/*
 * Creates a page annotation that sets bgImage to a fixed string and starts with white foreground
 * text. It makes no setOpacity call, so the foreground keeps the alpha of 255 from Color.WHITE,
 * and getOpacity reports 1.0.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StampAnnotation")
public class StampAnnotation extends PageAnnotation
{
	public StampAnnotation()
	{
	}

	public StampAnnotation(StampAnnotation fromAnnot)
	{
		super(fromAnnot);
	}

	public StampAnnotation(AnnotationType annotType,
			Page parentPage,
			Float left,
			Float top,
			Float width,
			Float height)
	{
		super(annotType, parentPage, left, top, width, height);
		//include image in annot
		this.bgImage = "STAMPS.APPROVED";
		//white text
		this.fgColor = Color.WHITE;
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
}
