/*
 * Lists the ways a custom field can be shown. Each constant's XML value is its own name, and
 * fromValue throws IllegalArgumentException for any other string.
 */
package imaging.viewer.model.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DisplayComponentType")
@XmlEnum
public enum DisplayComponentType {

    TEXT_FIELD,
    SPIN_BOX,
    SELECT_ONE_CHOICE;

    public String value() {
        return name();
    }

    public static DisplayComponentType fromValue(String v) {
        return valueOf(v);
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
