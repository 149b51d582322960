/*
 * Names the kinds of image repository. Each constant maps to its own name in XML, and fromValue
 * rejects any other string with IllegalArgumentException.
 */
package imaging.viewer.model.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RepositoryType")
@XmlEnum
public enum RepositoryType {

    STAMPS,
    MISC;

    public String value() {
        return name();
    }

    public static RepositoryType fromValue(String v) {
        return valueOf(v);
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
