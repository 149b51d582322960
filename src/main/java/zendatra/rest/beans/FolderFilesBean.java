/*
 * Carries one folder file row as a mutable bean whose named properties and open-ended extras are
 * both exposed to Jackson. String input is converted through RestImplementationUtils on the way
 * in: plain text through formatEmptyStringToNull, dates through formatISO8601DateIgnoreError and
 * numeric flags and ids through formatToInt, so getters return the converted form. Any property
 * without its own field goes into the ordered values map. It gets there either from Jackson's
 * any-setter during deserialization or from set(key, origVal, fi) when a caller converts a raw
 * value with its FieldInfo. On serialization those map entries appear alongside the named
 * properties.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import zendatra.data.FieldInfo;
import zendatra.rest.RestImplementationUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FolderFilesBean {

	private String fFileGUID;
	private String fParentGUID;
	private String fTargetGUID;
	private String fFileName;
	private String fPublishedFileName;
	private String fFileType;
	/**
	 * Integer fields are boxed, so a missing value stays null instead of defaulting to zero.
	 */
	private Integer fIsInTrash;
	private String fRealItemGUID;
	private String fDocClass;
	private Integer fInhibitPropagation;
	private String dDocName;
	private Integer dRevisionID;
	private Integer dPublishedRevisionID;
	private String fApplication;
	private String fOwner;
	private String fCreator;
	private String fLastModifier;
	private String fCreateDate;
	private String fLastModifiedDate;
	private String fSecurityGroup;
	private String fDocAccount;
	private String fClbraUserList;
	private String fClbraAliasList;
	private String fClbraRoleList;
	private String fIsACLReadOnlyOnUI;

	/**
	 * LinkedHashMap keeps keys in first-insertion order; setting an existing key again replaces
	 * its value but leaves its position unchanged, e.g. set a, set b, then set a again still
	 * iterates a, b.
	 */
	private Map<String, Object> values = new LinkedHashMap<String,Object>();

	public FolderFilesBean() {
	}

	public String getfFileGUID() {
		return this.fFileGUID;
	}

	public void setfFileGUID(String fFileGUID) {
		this.fFileGUID = RestImplementationUtils.formatEmptyStringToNull(fFileGUID);
	}

	public String getfParentGUID() {
		return this.fParentGUID;
	}

	public void setfParentGUID(String fParentGUID) {
		this.fParentGUID = RestImplementationUtils.formatEmptyStringToNull(fParentGUID);
	}

	public String getfTargetGUID() {
		return this.fTargetGUID;
	}

	public void setfTargetGUID(String fTargetGUID) {
		this.fTargetGUID = RestImplementationUtils.formatEmptyStringToNull(fTargetGUID);
	}

	public String getfFileName() {
		return this.fFileName;
	}

	public void setfFileName(String fFileName) {
		this.fFileName = RestImplementationUtils.formatEmptyStringToNull(fFileName);
	}

	public String getfPublishedFileName() {
		return this.fPublishedFileName;
	}

	public void setfPublishedFileName(String fPublishedFileName) {
		this.fPublishedFileName = RestImplementationUtils.formatEmptyStringToNull(fPublishedFileName);
	}

	public String getfFileType() {
		return this.fFileType;
	}

	public void setfFileType(String fFileType) {
		this.fFileType = RestImplementationUtils.formatEmptyStringToNull(fFileType);
	}

	public Integer getfIsInTrash() {
		return this.fIsInTrash;
	}

	/**
	 * The String overload converts with formatToInt and then delegates to the Integer overload, so
	 * both paths end in the same field.
	 */
	public void setfIsInTrash(String fIsInTrash) {
		setfIsInTrash(RestImplementationUtils.formatToInt(fIsInTrash));
	}

	/**
	 * Stores the value as given with no conversion; passing null clears the flag.
	 */
	public void setfIsInTrash(Integer fIsInTrash) {
		this.fIsInTrash = fIsInTrash;
	}

	public String getfRealItemGUID() {
		return this.fRealItemGUID;
	}

	public void setfRealItemGUID(String fRealItemGUID) {
		this.fRealItemGUID = RestImplementationUtils.formatEmptyStringToNull(fRealItemGUID);
	}

	public String getfDocClass() {
		return this.fDocClass;
	}

	public void setfDocClass(String fDocClass) {
		this.fDocClass = RestImplementationUtils.formatEmptyStringToNull(fDocClass);
	}

	public Integer getfInhibitPropagation() {
		return this.fInhibitPropagation;
	}

	/**
	 * Unlike setfIsInTrash(String), this assigns the converted value directly instead of
	 * delegating, yet the outcome is the same field write.
	 */
	public void setfInhibitPropagation(String fInhibitPropagation) {
		this.fInhibitPropagation = RestImplementationUtils.formatToInt(fInhibitPropagation);
	}
	
	public void setfInhibitPropagation(Integer fInhibitPropagation) {
		this.fInhibitPropagation = fInhibitPropagation;
	}
	
	public String getdDocName() {
		return this.dDocName;
	}

	public void setdDocName(String dDocName) {
		this.dDocName = RestImplementationUtils.formatEmptyStringToNull(dDocName);
	}

	public Integer getdRevisionID() {
		return this.dRevisionID;
	}

	/**
	 * Revision ids given as text are converted with formatToInt; the Integer overload below skips
	 * that conversion and stores the value unchanged.
	 */
	public void setdRevisionID(String dRevisionID) {
		this.dRevisionID = RestImplementationUtils.formatToInt(dRevisionID);
	}
	
	public void setdRevisionID(Integer dRevisionID) {
		this.dRevisionID = dRevisionID;
	}

	public Integer getdPublishedRevisionID() {
		return this.dPublishedRevisionID;
	}

	public void setdPublishedRevisionID(String dPublishedRevisionID) {
		this.dPublishedRevisionID = RestImplementationUtils.formatToInt(dPublishedRevisionID);
	}
	
	public void setdPublishedRevisionID(Integer dPublishedRevisionID) {
		this.dPublishedRevisionID = dPublishedRevisionID;
	}

	public String getfApplication() {
		return this.fApplication;
	}

	public void setfApplication(String fApplication) {
		this.fApplication = RestImplementationUtils.formatEmptyStringToNull(fApplication);
	}

	public String getfOwner() {
		return this.fOwner;
	}

	public void setfOwner(String fOwner) {
		this.fOwner = RestImplementationUtils.formatEmptyStringToNull(fOwner);
	}

	public String getfCreator() {
		return this.fCreator;
	}

	public void setfCreator(String fCreator) {
		this.fCreator = RestImplementationUtils.formatEmptyStringToNull(fCreator);
	}

	public String getfLastModifier() {
		return this.fLastModifier;
	}

	public void setfLastModifier(String fLastModifier) {
		this.fLastModifier = RestImplementationUtils.formatEmptyStringToNull(fLastModifier);
	}

	public String getfCreateDate() {
		return this.fCreateDate;
	}

	/**
	 * The stored date is whatever formatISO8601DateIgnoreError returns for the input, so the
	 * getter may return a string different from the one passed in.
	 */
	public void setfCreateDate(String fCreateDate) {
		this.fCreateDate = RestImplementationUtils.formatISO8601DateIgnoreError(fCreateDate);
	}

	public String getfLastModifiedDate() {
		return this.fLastModifiedDate;
	}

	public void setfLastModifiedDate(String fLastModifiedDate) {
		this.fLastModifiedDate = RestImplementationUtils.formatISO8601DateIgnoreError(fLastModifiedDate);
	}

	public String getfSecurityGroup() {
		return this.fSecurityGroup;
	}

	public void setfSecurityGroup(String fSecurityGroup) {
		this.fSecurityGroup = RestImplementationUtils.formatEmptyStringToNull(fSecurityGroup);
	}

	public String getfDocAccount() {
		return this.fDocAccount;
	}

	public void setfDocAccount(String fDocAccount) {
		this.fDocAccount = RestImplementationUtils.formatEmptyStringToNull(fDocAccount);
	}

	public String getfClbraUserList() {
		return this.fClbraUserList;
	}

	public void setfClbraUserList(String fClbraUserList) {
		this.fClbraUserList = RestImplementationUtils.formatEmptyStringToNull(fClbraUserList);
	}

	public String getfClbraAliasList() {
		return this.fClbraAliasList;
	}

	public void setfClbraAliasList(String fClbraAliasList) {
		this.fClbraAliasList = RestImplementationUtils.formatEmptyStringToNull(fClbraAliasList);
	}

	public String getfClbraRoleList() {
		return this.fClbraRoleList;
	}

	public void setfClbraRoleList(String fClbraRoleList) {
		this.fClbraRoleList = RestImplementationUtils.formatEmptyStringToNull(fClbraRoleList);
	}

	public String getfIsACLReadOnlyOnUI() {
		return fIsACLReadOnlyOnUI;
	}

	/**
	 * Kept as a String in this bean, whereas the folder bean holds the same-named flag as an
	 * Integer converted with formatToInt.
	 */
	public void setfIsACLReadOnlyOnUI(String fIsACLReadOnlyOnUI) {
		this.fIsACLReadOnlyOnUI = RestImplementationUtils.formatEmptyStringToNull(fIsACLReadOnlyOnUI);
	}

	@JsonAnyGetter
	public Map<String, Object> getValues() {
		return this.values;
	}

	@JsonAnySetter
	public void set(String key, Object value) {
		this.values.put(key, value);
	}

	/**
	 * Converts the raw string with formatValue using the field's FieldInfo, then stores the result
	 * through the any-setter so both entry paths share one map.
	 */
	public void set(String key, String origVal, FieldInfo fi) {
		set(key, RestImplementationUtils.formatValue(fi, origVal));
	}

	/**
	 * Gets current version and revision number.
	 * 
	 * @return version and revision number
	 */
	public static Object idcVersionInfo(Object o) {
		// Same fixed text on every call, independent of the argument's value.
		return "releaseInfo=dev"
		        + ","
		        + "releaseRevision=$Rev: 172484 $";
	}
}
