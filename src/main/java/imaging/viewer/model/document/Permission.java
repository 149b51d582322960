/*
 * Who may see an annotation: everyone (STANDARD), users with the restricted right (RESTRICTED), or
 * users with the hidden right (HIDDEN).
 */
package imaging.viewer.model.document;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Permission")
@XmlEnum
public enum Permission {
	STANDARD, RESTRICTED, HIDDEN;

	public String value() {
		return name();
	}

	public static Permission fromValue(final String v) {
		return valueOf(v);
	}
}
