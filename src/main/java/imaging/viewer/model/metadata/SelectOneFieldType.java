/*
 * A custom field offering a fixed list of choices, one of which is named as the default.
 */
package imaging.viewer.model.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectOneFieldType", propOrder = {
    "choice"
})
public class SelectOneFieldType extends CustomFieldType implements Serializable {

    // Choice child elements are appended in document order; getChoice returns this live list,
    // created empty when none were read.
    @XmlElement(required = true)
    protected List<ChoiceType> choice;
    // The XML attribute is named default, which is a Java keyword, so the field name carries an
    // underscore.
    @XmlAttribute(name = "default", required = true)
    protected String _default;

    public List<ChoiceType> getChoice() {
        if (choice == null) {
            choice = new ArrayList<ChoiceType>();
        }
        return this.choice;
    }

    public String getDefault() {
        return _default;
    }

    public void setDefault(String value) {
        this._default = value;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
