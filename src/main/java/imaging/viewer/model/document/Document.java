/*
 * Root XML element of a viewer document, holding its pages and document-level notes as child
 * lists, and id, version, orientation and zoomFactor as attributes. The lists are created lazily
 * by their getters. The optional numeric attributes are boxed so an absent attribute stays null,
 * and the int and float getters then substitute 0, 0 and 1.0. The copy constructor deep copies
 * pages and notes through their own copy constructors. equals and hashCode cover pages, notes, id
 * and version only, so two documents that differ just in orientation or zoom compare equal.
 */
package imaging.viewer.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes the type anonymous in the schema, and propOrder writes all page
 * elements before any note elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "page", "note" })
@XmlRootElement(name = "document")
public class Document implements Serializable {
	// Null until getPage is first called. Null and empty both marshal to no page elements.
	protected List<Page> page;
	protected List<Note> note;
	@XmlAttribute(required = true)
	protected String id;
	// Boxed so that isSetVersion can tell an absent attribute from an explicit value.
	@XmlAttribute
	protected Integer version;
	@XmlAttribute
	protected Integer orientation;
	@XmlAttribute
	protected Float zoomFactor;

	public Document() {
	}

	// Starting values for a new document are version 1, orientation 0 and zoom 1.0, so all three
	// are set rather than left absent.
	public Document(final String id) {
		this.id = id;
		version = 1;
		orientation = 0;
		zoomFactor = 1.0f;
	}

	// The source must not be null. Calling getPage and getNote on it creates its lists as a side
	// effect.
	public Document(final Document fromDoc) {
		id = fromDoc.id;
		version = fromDoc.version;
		orientation = fromDoc.orientation;
		zoomFactor = fromDoc.zoomFactor;

		/* Deep copy page and note objects */
		Iterator<Page> iter = fromDoc.getPage().iterator();
		while (iter.hasNext()) {
			getPage().add(new Page(iter.next()));
		}
		final Iterator<Note> iter2 = fromDoc.getNote().iterator();
		while (iter2.hasNext()) {
			getNote().add(new Note(iter2.next()));
		}
	}

	/**
	 * Gets the value of the page property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
	 * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the page property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getPage().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Page }
	 * 
	 * 
	 */
	public List<Page> getPage() {
		if (page == null) {
			page = new ArrayList<Page>();
		}
		return this.page;
	}

	/**
	 * 
	 * @return true if the document contains at least one page
	 */
	public boolean isSetPage() {
		return ((this.page != null) && (!this.page.isEmpty()));
	}

	/**
	 * Clears the currently set value of the "page" collection.
	 */
	public void unsetPage() {
		this.page = null;
	}

	/**
	 * Gets the value of the note property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
	 * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the note property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getNote().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Note }
	 * 
	 */
	public List<Note> getNote() {
		if (note == null) {
			note = new ArrayList<Note>();
		}
		return this.note;
	}

	/**
	 * 
	 * @return true if the document contains at least one note
	 */
	public boolean isSetNote() {
		return ((this.note != null) && (!this.note.isEmpty()));
	}

	/**
	 * Clears the currently set value of the "note" collection.
	 */
	public void unsetNote() {
		this.note = null;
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
	 * 
	 * @return true if the id is set
	 */
	public boolean isSetId() {
		return id != null;
	}

	/**
	 * Gets the value of the version property.
	 * 
	 */
	public int getVersion() {
		// A missing version reads as 0, which a document built with the id constructor never has,
		// because it starts at 1.
		return (version == null) ? 0 : version;
	}

	/**
	 * Sets the value of the version property.
	 * 
	 */
	public void setVersion(final int value) {
		version = value;
	}

	/**
	 * Returns true if the version property is set.
	 */
	public boolean isSetVersion() {
		return (version != null);
	}

	/**
	 * Unsets the "version" property value.
	 */
	public void unsetVersion() {
		version = null;
	}

	/**
	 * Gets the value of the orientation property.
	 * 
	 */
	public int getOrientation() {
		return (orientation == null) ? 0 : orientation;
	}

	/**
	 * Sets the value of the orientation property.
	 * 
	 */
	public void setOrientation(final int value) {
		orientation = value;
	}

	/**
	 * Returns true if the orientation property is set.
	 */
	public boolean isSetOrientation() {
		return (orientation != null);
	}

	/**
	 * Unsets the "orientation" property value.
	 */
	public void unsetOrientation() {
		orientation = null;
	}

	/**
	 * Gets the value of the zoomFactor property.
	 * 
	 */
	public float getZoomFactor() {
		// An unset zoom reads as 1.0, the same as the id constructor's default, so only
		// isSetZoomFactor tells the two apart.
		return (zoomFactor == null) ? 1.0f : zoomFactor;
	}

	/**
	 * Sets the value of the zoomFactor property.
	 * 
	 */
	public void setZoomFactor(final float value) {
		zoomFactor = value;
	}

	/**
	 * Returns true if the zoomFactor property is set.
	 */
	public boolean isSetZoomFactor() {
		return (zoomFactor != null);
	}

	/**
	 * Unsets the "zoomFactor" property value.
	 */
	public void unsetZoomFactor() {
		zoomFactor = null;
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Document)) {
			return false;
		}
		final Document other = (Document) object;
		// A null page list and an empty one are not equal here, so a document whose getPage was
		// called can compare differently from one whose list was never created.
		if (page == null ? other.page != null : !page.equals(other.page)) {
			return false;
		}
		if (note == null ? other.note != null : !note.equals(other.note)) {
			return false;
		}
		if (id == null ? other.id != null : !id.equals(other.id)) {
			return false;
		}
		// The last field compared is version. hashCode uses the same four fields, so equal
		// documents always hash alike.
		if (version == null ? other.version != null : !version.equals(other.version)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int PRIME = 37;
		int result = 1;
		result = PRIME * result + ((page == null) ? 0 : page.hashCode());
		result = PRIME * result + ((note == null) ? 0 : note.hashCode());
		result = PRIME * result + ((id == null) ? 0 : id.hashCode());
		result = PRIME * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
	
}
