/*
 * One choice of a select-one custom field: its value, and the label shown for it.
 */
package imaging.viewer.model.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Both fields bind to XML attributes; value is marked required, and label is optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceType")
public class ChoiceType implements Serializable {
    @XmlAttribute(required = true)
    protected String value;
    @XmlAttribute
    protected String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        // Only a null label falls back. For example, a choice with value "A" and no label shows
        // "A", while an empty label "" is returned as it is.
        return (label == null) ? value : label;
    }

    public void setLabel(String value) {
        this.label = value;
    }
}
