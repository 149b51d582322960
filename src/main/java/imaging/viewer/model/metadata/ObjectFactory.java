/*
 * Registry JAXB uses to create this package's bound classes when a context is built from the
 * package name. Each method returns a new empty instance, and there is no method for
 * CustomFieldType because it is abstract.
 */
package imaging.viewer.model.metadata;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ViewerMetadata createViewerMetadata() {
        return new ViewerMetadata();
    }

    public AnnotationType createAnnotationType() {
        return new AnnotationType();
    }

    public ImageRepository createImageRepository() {
        return new ImageRepository();
    }

    public SpinBoxFieldType createSpinBoxFieldType() {
        return new SpinBoxFieldType();
    }

    public ChoiceType createChoiceType() {
        return new ChoiceType();
    }

    public SelectOneFieldType createSelectOneFieldType() {
        return new SelectOneFieldType();
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
