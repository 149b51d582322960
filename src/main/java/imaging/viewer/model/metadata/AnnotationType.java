/*
 * Holds one annotation kind read from the viewer's XML metadata: its identifying attributes (id,
 * class name, style, component, icon and edit controls) and an ordered list of custom fields. JAXB
 * fills the fields directly because access is by field. The list getters create their lists on
 * first use, so callers never receive null and add entries through the returned list rather than
 * through a setter.
 */
package imaging.viewer.model.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnnotationType", propOrder = {
    "numericFieldTypeOrSelectOneFieldType"
})
public class AnnotationType implements Serializable {

    private final static long serialVersionUID = 1L;

    // Each child element becomes a CustomFieldType subclass chosen by its element name:
    // selectOneFieldType yields SelectOneFieldType and numericFieldType yields SpinBoxFieldType.
    // Both kinds are kept in document order in this one list.
    @XmlElements({
        @XmlElement(name = "selectOneFieldType", type = SelectOneFieldType.class),
        @XmlElement(name = "numericFieldType", type = SpinBoxFieldType.class)
    })
    protected List<CustomFieldType> numericFieldTypeOrSelectOneFieldType;

    @XmlAttribute(required = true)
    protected String id;

    @XmlAttribute(required = true)
    protected String className;

    @XmlAttribute
    protected String description;

    @XmlAttribute(required = true)
    protected String style;

    @XmlAttribute(required = true)
    protected String component;

    @XmlAttribute(required = true)
    protected String icon;

    // A list-typed attribute, so JAXB reads its value as a whitespace-separated list of strings.
    @XmlAttribute(required = true)
    protected List<String> editControls;

    // Returns the live list, not a copy; with no setter, additions go through this reference.
    public List<CustomFieldType> getNumericFieldTypeOrSelectOneFieldType() {
        if (numericFieldTypeOrSelectOneFieldType == null) {
            numericFieldTypeOrSelectOneFieldType = new ArrayList<CustomFieldType>();
        }
        return this.numericFieldTypeOrSelectOneFieldType;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }

    // The description is the only optional attribute, and when it is absent this returns an empty
    // string instead of null.
    public String getDescription() {
        if (description == null) {
            return "";
        }
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String value) {
        this.style = value;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String value) {
        this.component = value;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String value) {
        this.icon = value;
    }

    public List<String> getEditControls() {
        if (editControls == null) {
            editControls = new ArrayList<String>();
        }
        return this.editControls;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }

}
