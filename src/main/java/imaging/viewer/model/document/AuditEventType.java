/*
 * What an audit event records of an annotation: its creation or a modification.
 */
package imaging.viewer.model.document;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AuditEventType")
@XmlEnum
public enum AuditEventType {
	CREATED, MODIFIED;

	public String value() {
		return name();
	}

	public static AuditEventType fromValue(final String v) {
		return valueOf(v);
	}
}
