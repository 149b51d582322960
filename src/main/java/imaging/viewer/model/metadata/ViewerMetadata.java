/*
 * Root object of the viewer metadata document, the viewerMetadata element, holding every
 * annotation type followed by every image repository in the order propOrder fixes.
 * ViewerMetadataProvider unmarshals one instance and indexes both lists. The getters return live
 * lists, created empty when the document had no such elements.
 */
package imaging.viewer.model.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "annotationType",
    "imageRepository"
})
@XmlRootElement(name = "viewerMetadata")
public class ViewerMetadata {

    protected List<AnnotationType> annotationType;
    protected List<ImageRepository> imageRepository;

    public List<AnnotationType> getAnnotationType() {
        if (annotationType == null) {
            annotationType = new ArrayList<AnnotationType>();
        }
        return this.annotationType;
    }

    public List<ImageRepository> getImageRepository() {
        if (imageRepository == null) {
            imageRepository = new ArrayList<ImageRepository>();
        }
        return this.imageRepository;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }

}
