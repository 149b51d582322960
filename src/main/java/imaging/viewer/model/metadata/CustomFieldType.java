/*
 * Abstract base for the custom fields an annotation type declares, carrying the name and display
 * component every field needs. @XmlSeeAlso names both subclasses, so a JAXB context built for this
 * package can bind SpinBoxFieldType and SelectOneFieldType wherever a CustomFieldType is expected.
 */
package imaging.viewer.model.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomFieldType")
@XmlSeeAlso({
    SpinBoxFieldType.class,
    SelectOneFieldType.class
})
public abstract class CustomFieldType implements Serializable {

    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute(required = true)
    protected DisplayComponentType displayComponent;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public DisplayComponentType getDisplayComponent() {
        return displayComponent;
    }

    public void setDisplayComponent(DisplayComponentType value) {
        this.displayComponent = value;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
