/*
 * A named value of an annotation, of a field type the viewer's metadata defines (a number or a
 * choice). The type is not written to XML; the name and value are attributes.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.CustomFieldType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one name/value pair of an annotation together with its field type. The three-argument and
 * copy constructors set all three parts, while equals and hashCode look only at name and value, so
 * two fields that differ only in type count as equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomField")
public class CustomField implements Serializable {
	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String value;
	@XmlTransient
	protected CustomFieldType type;

	/**
	 * ObjectFactory creates fields through this constructor; name, value and type all start null,
	 * so getType returns null until setType is called.
	 */
	public CustomField() {
	}

	public CustomField(final CustomFieldType type, final String name, final String value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	/**
	 * The copy shares fromField's type object rather than making a new one, and fromField must not
	 * be null.
	 */
	public CustomField(final CustomField fromField) {
		this(fromField.type, fromField.name, fromField.value);
	}

	public String getName() {
		return name;
	}

	public void setName(final String value) {
		name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public CustomFieldType getType() {
		return type;
	}

	public void setType(final CustomFieldType value) {
		type = value;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof CustomField)) {
			return false;
		}
		final CustomField field = (CustomField) obj;
		// Objects.equals lets two nulls match: two fields named x with no value are equal.
		return java.util.Objects.equals(name, field.name) && java.util.Objects.equals(value, field.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, value);
	}
}
