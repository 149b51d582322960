/*
 * Holds one entry of an annotation's audit history as five XML attributes, with the date written
 * through DateTimeAdapter as an XML Schema dateTime. The four-argument constructor stamps the
 * current time. generateAuditString builds the bracketed change records from which an annotation's
 * audit detail is assembled. equals and hashCode use all five fields, so two events match only
 * when id, creator, timestamp, type and detail all agree.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.adapter.DateTimeAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for AuditEvent complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AuditEvent">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="createdBy" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="createdOn" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="type" use="required" type="{}AuditEventType" />
 *       &lt;attribute name="detail" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 

 * @see Annotation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuditEvent")
public class AuditEvent {
	/**
	 * Numeric id. Annotation's constructor gives its first event id 1, and because the field is
	 * primitive, an event whose id was never set reads as 0.
	 */
	@XmlAttribute(required = true)
	protected int id;
	@XmlAttribute(required = true)
	protected String createdBy;
	/**
	 * Converted through DateTimeAdapter, so the attribute text is an XML Schema dateTime and
	 * unmarshalling restores a Date.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(DateTimeAdapter.class)
	protected Date createdOn;
	@XmlAttribute(required = true)
	protected AuditEventType type;
	@XmlAttribute
	protected String detail;

	/**
	 * No-arg constructor for JAXB. It leaves createdOn and the other object fields null.
	 */
	public AuditEvent() {
	}

	/**
	 * Creates an audit event dated now.
	 * 
	 * @param id
	 * @param createdBy
	 * @param type
	 * @param detail
	 */
	public AuditEvent(final int id, final String createdBy, final AuditEventType type, final String detail) {
		this.id = id;
		this.createdBy = createdBy;
		// The time is taken here at millisecond resolution, so events built within the same
		// millisecond share a timestamp.
		this.createdOn = new Date();
		this.type = type;
		this.detail = detail;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 */
	public void setId(final int value) {
		id = value;
	}

	/**
	 * Always returns true since the id is a primitive value.
	 */
	public boolean isSetId() {
		return true;
	}

	/**
	 * Gets the value of the createdBy property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the value of the createdBy property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCreatedBy(final String value) {
		createdBy = value;
	}

	/**
	 * Returns true if the createdBy property is set.
	 */
	public boolean isSetCreatedBy() {
		return (createdBy != null);
	}

	/**
	 * Gets the value of the createdOn property.
	 * 
	 * @return possible object is {@link Date }
	 * 
	 */
	public Date getCreatedOn() {
		return createdOn;
	}

	/**
	 * Sets the value of the createdOn property.
	 * 
	 * @param value
	 *            allowed object is {@link Date }
	 * 
	 */
	public void setCreatedOn(final Date value) {
		createdOn = value;
	}

	/**
	 * @return true if the field is set
	 */
	public boolean isSetCreatedOn() {
		return createdOn != null;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link AuditEventType }
	 * 
	 */
	public AuditEventType getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link AuditEventType }
	 * 
	 */
	public void setType(final AuditEventType value) {
		type = value;
	}

	/**
	 * Returns true if the type property is set.
	 */
	public boolean isSetDescription() {
		return type != null;
	}
	
	/**
	 * Gets the value of the detail property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * Sets the value of the detail property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDetail(final String value) {
		detail = value;
	}

	/**
	 * Returns true if the detail property is set.
	 */
	public boolean isSetDetail() {
		return (detail != null);
	}

	/**
	 * Static method to generate one record of audit event detail string.
	 * 
	 * @param field
	 * @param oldValue
	 * @param newValue
	 */
	public static String generateAuditString(final String field, final Object oldValue, final Object newValue) {
		// String.valueOf turns null into "null", so generateAuditString("note", null, "x") gives
		// "[note(null-->x)]". The field name and values are inserted without escaping.
		return String.format("[%s(%s-->%s)]", field, String.valueOf(oldValue), String.valueOf(newValue));
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof AuditEvent)) {
			return false;
		}
		final AuditEvent other = (AuditEvent) object;
		if (id != other.id) {
			return false;
		}
		if (createdBy == null ? other.createdBy != null : !createdBy.equals(other.createdBy)) {
			return false;
		}

		// Date.equals compares the millisecond instant, not the formatted text.
		if (createdOn == null ? other.createdOn != null : !createdOn.equals(other.createdOn)) {
			return false;
		}

		if (type == null ? other.type != null : !type.equals(other.type)) {
			return false;
		}

		if (detail == null ? other.detail != null : !detail.equals(other.detail)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int PRIME = 37;
		int result = 1;
		// The int id is added directly and null object fields add 0, which keeps the hash in step
		// with the fields equals compares.
		result = PRIME * result + id;
		result = PRIME * result + ((createdBy == null) ? 0 : createdBy.hashCode());
		result = PRIME * result + ((createdOn == null) ? 0 : createdOn.hashCode());
		result = PRIME * result + ((type == null) ? 0 : type.hashCode());
		result = PRIME * result + ((detail == null) ? 0 : detail.hashCode());
		return result;
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
		
}
