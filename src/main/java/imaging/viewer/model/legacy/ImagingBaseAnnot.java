/*
 * Abstract base for every annotation: it holds the identity fields (type, unique id, page number)
 * and free-form audit and custom strings. Subclass constructors set the type, as HighlightAnnot
 * does. AnnotationSet calls validate before adding an annotation, so subclasses extend it with
 * their own checks. AnnotationSet also requires each id to be non-empty and unique, ignoring case,
 * within a set.
 */
package imaging.viewer.model.legacy;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base settings for all annotations
 *
 */
@XmlType(name="ImagingBaseAnnotation")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ImagingBaseAnnot implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum AnnotationType {
		ROTATION,
		LINE,
		STAMP,
		NOTE,
		TEXT,
		REDACT,
		HIGHLIGHT
	}

	/**
	 * The base constructor leaves this null; each subclass constructor is expected to assign it.
	 */
	protected AnnotationType annType;

	/**
	 * AnnotationSet rejects a null or empty id, and any id equal to one already in the set when
	 * case is ignored; equals here compares ids case-sensitively.
	 */
	protected String uniqueId;

	/**
	 * AnnotationSet uses this to pick, move, shift and delete annotations by page.
	 */
	protected int pageNumber;

	protected String createDate;

	protected String modifiedDate;

	protected String createdBy;

	protected String modifiedBy;
	
	// Free-form custom data
	protected String customData;

	protected ImagingBaseAnnot()
	{
	}

	public AnnotationType getAnnnotType() {
		return this.annType;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String id) {
		this.uniqueId = id;
	}

	public void setPageNumber(int newPageNumber) {
		this.pageNumber = newPageNumber;
	}

	public int getPageNumber() {
		return this.pageNumber;
	}

	public void setCreateDate(String newcreateDate) {
		this.createDate = newcreateDate;
	}

	public String getCreateDate() {
		return this.createDate;
	}

	public void setModifiedDate (String newmodifiedDate) {
		this.modifiedDate = newmodifiedDate;
	}

	public String getModifiedDate() {
		return this.modifiedDate;
	}

	public void setCreatedBy(String newcreateId) {
		this.createdBy = newcreateId;
	}

	public String getCreatedBy() {
		return this.createdBy;
	}

	public void setModifiedBy(String newmodifiedId) {
		this.modifiedBy = newmodifiedId;
	}

	public String getModifiedBy() {
		return this.modifiedBy;
	}

	public void setCustomData(String newCustomData) {
		this.customData = newCustomData;
	}

	public String getCustomData() {
		return customData;
	}

	/**
	 * Type, id and page must match exactly. Each of the five optional strings counts only when
	 * both sides have it set. For example, createdBy "a" against null still compares equal, while
	 * "a" against "b" does not.
	 */
	@Override
	public boolean equals(Object other) {
		boolean same = false;

		if(false == other instanceof ImagingBaseAnnot)
			return false;

		ImagingBaseAnnot annot = (ImagingBaseAnnot) other;

		same = (this.annType == annot.annType
			&& (this.uniqueId == null ? annot.uniqueId == null : this.uniqueId.equals(annot.uniqueId))
			&& this.pageNumber == annot.pageNumber);

		if(false == same) return false;

		if(null != this.createDate && null != annot.createDate)
			same = this.createDate.equals(annot.createDate);

		if(false == same) return false;

		if(null != this.modifiedDate && null != annot.modifiedDate)
			same = this.modifiedDate.equals(annot.modifiedDate);

		if(false == same) return false;

		if(null != this.createdBy && null != annot.createdBy)
			same = this.createdBy.equals(annot.createdBy);

		if(false == same) return false;

		if(null != this.modifiedBy && null != annot.modifiedBy)
			same = this.modifiedBy.equals(annot.modifiedBy);

		if(false == same) return false;

		if(null != this.customData && null != annot.customData)
			same = this.customData.equals(annot.customData);

		return same;
	}

	//called to verify that the annotation has all the required elements
	public void validate() throws AnnotValidateException
	{
	}

	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 122875 $";
	}

}
