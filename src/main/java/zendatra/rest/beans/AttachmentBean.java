/*
 * Holds descriptive fields for one attachment rendition as a mutable bean with a no-argument
 * constructor and get/set pairs. The description, original name and file type setters pass their
 * input through RestImplementationUtils.formatEmptyStringToNull before storing it. The name and
 * the Long size are stored exactly as given, so what the getters return is normalized for some
 * fields and raw for others.
 */
package zendatra.rest.beans;

import zendatra.rest.RestImplementationUtils;

public class AttachmentBean {

	private String extRenditionName;
	private String extRenditionDescription;
	private String extRenditionOriginalName;
	private String extRenditionFileType;
	/**
	 * Boxed Long, so a size that was never set reads back as null rather than zero.
	 */
	private Long extRenditionFileSize;

	public AttachmentBean() {
	}

	public String getExtRenditionName() {
		return extRenditionName;
	}

	public void setExtRenditionName(String extRenditionName) {
		this.extRenditionName = extRenditionName;
	}

	public String getExtRenditionDescription() {
		return extRenditionDescription;
	}

	public void setExtRenditionDescription(String extRenditionDescription) {
		this.extRenditionDescription = RestImplementationUtils.formatEmptyStringToNull(extRenditionDescription);
	}

	public String getExtRenditionOriginalName() {
		return extRenditionOriginalName;
	}

	public void setExtRenditionOriginalName(String extRenditionOriginalName) {
		this.extRenditionOriginalName = RestImplementationUtils.formatEmptyStringToNull(extRenditionOriginalName);
	}

	public String getExtRenditionFileType() {
		return extRenditionFileType;
	}

	public void setExtRenditionFileType(String extRenditionFileType) {
		this.extRenditionFileType = RestImplementationUtils.formatEmptyStringToNull(extRenditionFileType);
	}

	public Long getExtRenditionFileSize() {
		return extRenditionFileSize;
	}

	public void setExtRenditionFileSize(Long extRenditionFileSize) {
		this.extRenditionFileSize = extRenditionFileSize;
	}

	/**
	 * Gets current version and revision number.
	 * 
	 * @return version and revision number
	 */
	public static Object idcVersionInfo(Object o) {
		// Every call yields this same constant text, two key=value pairs joined by a comma.
		return "releaseInfo=dev"
		        + ","
		        + "releaseRevision=$Rev: 173611 $";
	}
}
