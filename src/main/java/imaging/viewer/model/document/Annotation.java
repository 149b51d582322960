/*
 * Base model for a page annotation bound to XML through JAXB field access: scalar properties
 * become attributes, while custom fields and audit events become child elements in that order. The
 * protected constructor records a first CREATED audit event for the current viewer user, and the
 * created and modified accessors read the first and last entries of that audit list. Custom fields
 * are added only when their name matches a field type of the annotation's AnnotationType, which is
 * kept in memory and never written to XML. The copy constructor and getAuditDetail let a caller
 * snapshot an annotation and then describe what changed between the two.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.metadata.AnnotationType;
import imaging.viewer.model.metadata.CustomFieldType;
import imaging.viewer.provider.ViewerMetadataProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One or more annotation attributes can be stored per page. Annotation information consists of the type of annotation
 * (freehand, highlight, note, box, etc.), the position and style information, along with any text, to be placed within
 * a bounding box. An annotation object may contain a hierarchy of zero or more layers of annotation items. Each set of
 * annotation items appears at the correct level relative to other annotation items, objects, and regions. This tag
 * should follow after the Regions tag.
 * 
 * 
 * <p>
 * Java class for Annotation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Annotation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}customField" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{}auditEvent" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="permissions" use="required" type="{}Permission" />
 *       &lt;attribute name="text" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="note" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="bgImage" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 

 * @see BoxAnnotation
 * @see HighlightAnnotation
 * @see LineAnnotation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Annotation", propOrder = { "customField", "auditEvent" })
@XmlSeeAlso({ PageAnnotation.class })
public abstract class Annotation {
	// Created lazily by getCustomField. Null and empty both mean no custom fields, and
	// unsetCustomField sets it back to null.
	protected List<CustomField> customField;
	// Ordered history: index 0 is read as the creation record and the last index as the latest
	// modification.
	@XmlElement(required = true)
	protected List<AuditEvent> auditEvent;
	@XmlAttribute(required = true)
	protected String id;
	@XmlAttribute
	protected String description;
	@XmlAttribute(required = true)
	protected Permission permissions;
	@XmlAttribute
	protected String text;
	@XmlAttribute
	protected String note;
	@XmlAttribute
	protected String bgImage;
	// Excluded from XML, so an unmarshalled annotation has a null type until setType is called,
	// and until then addCustomField returns false.
	@XmlTransient
	protected AnnotationType type;

	// No-arg constructor for JAXB. It records no audit event and leaves type null.
	public Annotation() {
	};

	/**
	 * Annotation's constructor
	 * 
	 * @param id
	 * 
	 * @param type
	 * 
	 */
	protected Annotation(final String id, final AnnotationType type) {
		this.id = id;
		this.type = type;
		// The creator name is read from the shared ViewerMetadataProvider instance at construction
		// time.
		final String creator = ViewerMetadataProvider.getInstance().getUserName();
		// The first event gets id 1 and no detail, and AuditEvent stamps it with the current time.
		final AuditEvent auditEvent = new AuditEvent(1, creator, AuditEventType.CREATED, null);
		this.getAuditEvent().add(auditEvent);
	}

	/**
	 * Copy constructor for the annotation. It will copy all information of source annotation except AuditEvent.
	 * 
	 * @param fromAnnot
	 *            - source annotation (must not be null)
	 */
	public Annotation(final Annotation fromAnnot) {
		// Fields are copied by reference, so the permissions and type objects are shared with the
		// source. The audit list is not copied, so the copy starts with no history.
		id = fromAnnot.id;
		type = fromAnnot.type;
		description = fromAnnot.description;
		permissions = fromAnnot.permissions;
		text = fromAnnot.text;
		note = fromAnnot.note;
		bgImage = fromAnnot.bgImage;

		/* Deep copy customField objects */
		getCustomField();
		for (final CustomField field : fromAnnot.getCustomField()) {
			getCustomField().add(new CustomField(field));
		}
	}

	/**
	 * Gets the value of the customField property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
	 * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the customField property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCustomField().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link CustomField }
	 * 
	 * 
	 */
	public List<CustomField> getCustomField() {
		// Lazy creation means this getter never returns null, so callers may add to it directly.
		if (customField == null) {
			customField = new ArrayList<CustomField>();
		}
		return this.customField;
	}

	/**
	 * Returns true if the customField property contains some elements. i.e. getCustomField() will return a non-empty
	 * collection.
	 */
	public boolean isSetCustomField() {
		// Reads the field without creating the list, so it is false both for a null list and for
		// an empty one.
		return ((this.customField != null) && (!this.customField.isEmpty()));
	}

	/**
	 * Clears the currently set value of the "customField" collection.
	 */
	public void unsetCustomField() {
		// After this, getCustomField creates a fresh empty list. Note that equals treats a null
		// list and an empty list as different.
		this.customField = null;
	}

	/**
	 * Gets the value of the auditEvent property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
	 * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the auditEvent property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAuditEvent().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link AuditEvent }
	 * 
	 */
	public List<AuditEvent> getAuditEvent() {
		// Same lazy pattern as getCustomField. The protected constructor relies on it to add the
		// CREATED event to a list that starts null.
		if (auditEvent == null) {
			auditEvent = new ArrayList<AuditEvent>();
		}
		return this.auditEvent;
	}

	/**
	 * Returns true if the auditEvent property contains some elements. i.e. getAuditEvent() will return a non-empty
	 * collection.
	 */
	public boolean isSetAuditEvent() {
		return ((this.auditEvent != null) && (!this.auditEvent.isEmpty()));
	}

	/**
	 * Clears the currently set value of the "auditEvent" collection.
	 */
	public void unsetAuditEvent() {
		this.auditEvent = null;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setId(final String value) {
		id = value;
	}

	/**
	 * Always returns true since the id attribute is required.
	 */
	public boolean isSetId() {
		return true;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		// Unlike the other string getters, a missing description comes back as an empty string.
		// Use isSetDescription to tell an absent description from an empty one.
		if (description == null) {
			return "";
		} else {
			return description;
		}
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(final String value) {
		description = value;
	}

	/**
	 * Returns true if the description property is set.
	 */
	public boolean isSetDescription() {
		return (description != null);
	}

	/**
	 * Gets the value of the permissions property.
	 * 
	 * @return possible object is {@link Permission }
	 * 
	 */
	public Permission getPermissions() {
		return permissions;
	}

	/**
	 * Sets the value of the permissions property.
	 * 
	 * @param value
	 *            allowed object is {@link Permission }
	 * 
	 */
	public void setPermissions(final Permission value) {
		permissions = value;
	}

	/**
	 * Returns true if the permissions property is set.
	 */
	public boolean isSetPermissions() {
		return (permissions != null);
	}

	/**
	 * Gets the value of the text property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the value of the text property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setText(final String value) {
		text = value;
	}

	/**
	 * Returns true if the text property is set.
	 */
	public boolean isSetText() {
		return (text != null);
	}

	/**
	 * Gets the value of the note property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Sets the value of the note property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNote(final String value) {
		note = value;
	}

	/**
	 * Returns true if the note property is set.
	 */
	public boolean isSetNote() {
		return (note != null);
	}

	/**
	 * Gets the value of the bgImage property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBgImage() {
		return bgImage;
	}

	/**
	 * Sets the value of the bgImage property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBgImage(final String value) {
		bgImage = value;
	}

	/**
	 * Returns true if the bgImage property is set.
	 */
	public boolean isSetBgImage() {
		return (bgImage != null);
	}

	// Setting the type makes addCustomField accept the names that type declares, and the type also
	// takes part in equals.
	public void setType(final AnnotationType type) {
		this.type = type;
	}

	/**
	 * 
	 * @return type
	 */
	public AnnotationType getType() {
		return type;
	}

	/**
	 * @return the creator recorded in the first audit event, or null if there is none
	 */
	public String getCreatedBy() {
		// For an annotation built with the protected constructor, the first event is the CREATED
		// one. An annotation unmarshalled without auditEvent elements yields null, and the call to
		// getAuditEvent creates the empty list as a side effect.
		String createdBy = null;
		final List<AuditEvent> auditEvents = getAuditEvent();
		if (auditEvents.size() > 0) {
			createdBy = auditEvents.get(0).getCreatedBy();
		}
		return createdBy;
	}

	/**
	 * @return the date of the first audit event, or null if there is none
	 */
	public Date getCreatedOn() {
		Date createdOn = null;
		final List<AuditEvent> auditEvents = getAuditEvent();
		if (auditEvents.size() > 0) {
			createdOn = auditEvents.get(0).getCreatedOn();
		}
		return createdOn;
	}

	/**
	 * @return the creator recorded in the last audit event, or null if there is none
	 */
	public String getModifiedBy() {
		String modifiedBy = null;
		final List<AuditEvent> auditEvents = getAuditEvent();
		// With one event, lastIndex is 0, so the created and modified values come from the same
		// event. With none, lastIndex is -1 and null is returned.
		final int lastIndex = auditEvents.size() - 1;
		if (lastIndex >= 0) {
			modifiedBy = auditEvents.get(lastIndex).getCreatedBy();
		}
		return modifiedBy;
	}

	/**
	 * @return the date of the last audit event, or null if there is none
	 */
	public Date getModifiedOn() {
		Date modifiedOn = null;
		final List<AuditEvent> auditEvents = getAuditEvent();
		final int lastIndex = auditEvents.size() - 1;
		if (lastIndex >= 0) {
			modifiedOn = auditEvents.get(lastIndex).getCreatedOn();
		}
		return modifiedOn;
	}

	/**
	 * @return the custom fields as comma separated name=value pairs
	 */
	public String getCustomFieldsMapString() {
		// Example: fields a=1 and b=2 give "a=1,b=2", and no fields give an empty string. Commas
		// or equals signs inside names or values are not escaped.
		String mapString = "";
		final StringBuilder strBuilder = new StringBuilder();
		final Iterator<CustomField> iter = getCustomField().iterator();
		while (iter.hasNext()) {
			final CustomField field = iter.next();
			if (strBuilder.length() > 0) {
				strBuilder.append(",");
			}
			strBuilder.append(field.getName() + "=" + field.getValue());
		}
		mapString = strBuilder.toString();
		return mapString;
	}

	/**
	 * Builds the audit detail of the changes between the given annotation and this one.
	 * 
	 * @param annot
	 *            - previous state of the annotation
	 */
	public String getAuditDetail(final Annotation annot) {
		// Each differing property appends one bracketed record from generateAuditString, taking
		// the old value from annot and the new one from this. For example, a note change from "x"
		// to "y" appends "[note(x-->y)]".
		String auditDetail = "";
		final StringBuilder strBuilder = new StringBuilder();

		if (description == null ? annot.description != null : !description.equals(annot.description)) {
			strBuilder.append(AuditEvent.generateAuditString("description", annot.description, description));
		}
		if (permissions != annot.permissions) {
			strBuilder.append(AuditEvent.generateAuditString("permissions", annot.permissions, permissions));
		}
		if (text == null ? annot.text != null : !text.equals(annot.text)) {
			strBuilder.append(AuditEvent.generateAuditString("text", annot.text, text));
		}
		if (note == null ? annot.note != null : !note.equals(annot.note)) {
			strBuilder.append(AuditEvent.generateAuditString("note", annot.note, note));
		}
		if (bgImage == null ? annot.bgImage != null : !bgImage.equals(annot.bgImage)) {
			strBuilder.append(AuditEvent.generateAuditString("bgImage", annot.bgImage, bgImage));
		}
		// List.equals compares element by element in order, so the same fields in a different
		// order count as a change. Element equality depends on CustomField.equals, and the record
		// written carries no values, only "[customField(-->)]".
		if ((getCustomField() != null) && (!getCustomField().equals(annot.getCustomField()))) {
			/* compare custom field list */
			strBuilder.append(AuditEvent.generateAuditString("customField", "", ""));
		}

		// An empty result means no compared property differed.
		auditDetail = strBuilder.toString();
		return auditDetail;
	}

	/*---------------------------------------------------------
	 * Below are helper methods to get/add custom field
	 * --------------------------------------------------------
	 */
	public String getCustomField(final String name) {
		// The name lookup ignores case and returns the value of the first match. A null or empty
		// name, or no match, gives null.
		String value = null;

		if ((name != null) && (!name.isEmpty())) {
			final List<CustomField> fields = getCustomField();
			if (fields != null) {
				final Iterator<CustomField> iter = fields.iterator();
				while (iter.hasNext()) {
					final CustomField field = iter.next();
					if (name.compareToIgnoreCase(field.getName()) == 0) {
						/* Match */
						value = field.getValue();
						break;
					}
				}
			}
		}
		return value;
	}

	// A field is accepted only when the name equals, case-sensitively, the name of a field type
	// from the annotation's type. It is appended even if a field with that name already exists, so
	// repeated calls create duplicates, and getCustomField(name) then returns the first one.
	// Returns false when name or type is null or no field type matches.
	protected boolean addCustomField(final String name, final String value) {
		boolean bStatus = false;

		if ((name != null) && (type != null)) {
			final List<CustomFieldType> fieldTypes = type.getNumericFieldTypeOrSelectOneFieldType();
			for (final CustomFieldType fieldType : fieldTypes) {
				if (name.equals(fieldType.getName())) {
					/* Match found, add the field */
					getCustomField().add(new CustomField(fieldType, name, value));
					bStatus = true;
					break;
				}
			}
		}
		return bStatus;
	}

	@Override
	public boolean equals(final Object object) {
		// Compares custom fields, id, the other attributes and the in-memory type. The audit
		// history is left out.
		if (this == object) {
			return true;
		}
		if (!(object instanceof Annotation)) {
			return false;
		}
		final Annotation other = (Annotation) object;
		// A null list and an empty list are not equal here, so whether getCustomField was ever
		// called can change the result.
		if (customField == null ? other.customField != null : !customField.equals(other.customField)) {
			return false;
		}
		if (!id.equals(other.id)) {
			return false;
		}
		if (description == null ? other.description != null : !description.equals(other.description)) {
			return false;
		}
		if (permissions == null ? other.permissions != null : !permissions.equals(other.permissions)) {
			return false;
		}
		if (text == null ? other.text != null : !text.equals(other.text)) {
			return false;
		}
		if (note == null ? other.note != null : !note.equals(other.note)) {
			return false;
		}
		if (bgImage == null ? other.bgImage != null : !bgImage.equals(other.bgImage)) {
			return false;
		}
		if (type == null ? other.type != null : !type.equals(other.type)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds each field in a fixed order with multiplier 37, starting from 1, so a field's
		// position affects the result. Null fields contribute 0.
		final int PRIME = 37;
		int result = 1;
		result = PRIME * result + ((customField == null) ? 0 : customField.hashCode());
		result = PRIME * result + ((id == null) ? 0 : id.hashCode());
		result = PRIME * result + ((description == null) ? 0 : description.hashCode());
		result = PRIME * result + ((permissions == null) ? 0 : permissions.hashCode());
		result = PRIME * result + ((text == null) ? 0 : text.hashCode());
		result = PRIME * result + ((note == null) ? 0 : note.hashCode());
		result = PRIME * result + ((bgImage == null) ? 0 : bgImage.hashCode());
		result = PRIME * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 144994 $";
	}
}
