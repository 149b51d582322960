/*
 * Creates a page annotation that starts as black text on a green background at half opacity.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextAnnotation")
public class TextAnnotation extends PageAnnotation
{
    public TextAnnotation()
    {
    }

    public TextAnnotation(TextAnnotation fromAnnot)
    {
        super(fromAnnot);
    }

    public TextAnnotation(AnnotationType annotType,
            Page parentPage,
            Float left,
            Float top,
            Float width,
            Float height)
    {
        super(annotType, parentPage, left, top, width, height);
        this.bgColor = Color.GREEN;
        this.fgColor = Color.BLACK;
        // Rounds to alpha 128 on both colors; getOpacity reports the foreground alpha, so it then
        // returns 128/255, about 0.502.
        setOpacity(0.5f);
    }

    public static Object idcVersionInfo(Object object) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
