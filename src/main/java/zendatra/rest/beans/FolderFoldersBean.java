/*
 * Carries one folder row as a mutable bean for Jackson, with named properties for identity,
 * ownership, flags, counts and sizes, plus an ordered map for any other column. Text properties
 * pass through RestImplementationUtils.formatEmptyStringToNull and dates through
 * formatISO8601DateIgnoreError. Every numeric property has a String overload that converts with
 * formatToInt and then calls its Integer overload, which is the only place that field is written.
 * Extra properties reach the values map either from Jackson's any-setter or from set(key, origVal,
 * fi), which first converts the raw text with the column's FieldInfo. The any-getter then emits
 * those extras beside the named properties.
 */
package zendatra.rest.beans;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import zendatra.data.FieldInfo;
import zendatra.rest.RestImplementationUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FolderFoldersBean {

	private String fFolderGUID;
	private String fParentGUID;
	private String fFolderName;
	private String fFolderType;
	/**
	 * Numeric flags and counts are boxed Integers, so an absent value serializes as null rather
	 * than 0.
	 */
	private Integer fInhibitPropagation;
	private Integer fPromptForMetadata;
	private Integer fIsContribution;
	private Integer fIsInTrash;
	private String fRealItemGUID;
	private Integer fLibraryType;
	private Integer fIsLibrary;
	private String fDocClasses;
	private String fTargetGUID;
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
    private String fFolderDescription;
    private Integer fChildFoldersCount;
    private Integer fChildFilesCount;
    /**
     * Held as Integer like the counts, so sizes share the 32-bit signed range of that type.
     */
    private Integer fFolderSize;
    private Integer fAllocatedFolderSize;
    private String fAllocatorParentFolderGUID;
    private String fApplicationGUID;
    private Integer fIsReadOnly;
	private Integer fIsACLReadOnlyOnUI;

	/**
	 * Insertion-ordered; re-setting an existing key keeps its first position, e.g. putting x, then
	 * y, then x again still iterates x, y.
	 */
	private Map<String, Object> values = new LinkedHashMap<String,Object>();

	public FolderFoldersBean() {
	}

	public String getfFolderGUID() {
		return this.fFolderGUID;
	}

	public void setfFolderGUID(String fFolderGUID) {
		// Identifier text passes through formatEmptyStringToNull, so the getter returns that
		// helper's output for the input.
		this.fFolderGUID = RestImplementationUtils.formatEmptyStringToNull(fFolderGUID);
	}

	public String getfParentGUID() {
		return this.fParentGUID;
	}

	public void setfParentGUID(String fParentGUID) {
		this.fParentGUID = RestImplementationUtils.formatEmptyStringToNull(fParentGUID);
	}

	public String getfFolderName() {
		return this.fFolderName;
	}

	public void setfFolderName(String fFolderName) {
		this.fFolderName = RestImplementationUtils.formatEmptyStringToNull(fFolderName);
	}

	public String getfFolderType() {
		return this.fFolderType;
	}

	public void setfFolderType(String fFolderType) {
		this.fFolderType = RestImplementationUtils.formatEmptyStringToNull(fFolderType);
	}

	public Integer getfInhibitPropagation() {
		return this.fInhibitPropagation;
	}

	/**
	 * Converts the text and delegates to the Integer overload; every numeric String setter in this
	 * class follows this same two-step path.
	 */
	public void setfInhibitPropagation(String fInhibitPropagation) {
		setfInhibitPropagation(RestImplementationUtils.formatToInt(fInhibitPropagation));
	}
	
	/**
	 * Single write point for the field; takes the value as given, including null.
	 */
	public void setfInhibitPropagation(Integer fInhibitPropagation) {
		this.fInhibitPropagation = fInhibitPropagation;
	}
	
	public Integer getfPromptForMetadata() {
		return this.fPromptForMetadata;
	}

	public void setfPromptForMetadata(String fPromptForMetadata) {
		setfPromptForMetadata(RestImplementationUtils.formatToInt(fPromptForMetadata));
	}
	
	public void setfPromptForMetadata(Integer fPromptForMetadata) {
		this.fPromptForMetadata = fPromptForMetadata;
	}
	
	public Integer getfIsContribution() {
		return this.fIsContribution;
	}

	/**
	 * The contribution flag follows the same text-to-Integer conversion as fInhibitPropagation.
	 */
	public void setfIsContribution(String fIsContribution) {
		setfIsContribution(RestImplementationUtils.formatToInt(fIsContribution));
	}
	
	public void setfIsContribution(Integer fIsContribution) {
		this.fIsContribution = fIsContribution;
	}
	
	public Integer getfIsInTrash() {
		return this.fIsInTrash;
	}

	public void setfIsInTrash(String fIsInTrash) {
		setfIsInTrash(RestImplementationUtils.formatToInt(fIsInTrash));
	}

	public void setfIsInTrash(Integer fIsInTrash) {
		this.fIsInTrash = fIsInTrash;
	}

	public String getfRealItemGUID() {
		return this.fRealItemGUID;
	}

	public void setfRealItemGUID(String fRealItemGUID) {
		this.fRealItemGUID = RestImplementationUtils.formatEmptyStringToNull(fRealItemGUID);
	}

	public Integer getfLibraryType() {
		return this.fLibraryType;
	}

	/**
	 * Library type and the library flag are both numeric here and go through the same formatToInt
	 * conversion as the other flags.
	 */
	public void setfLibraryType(String fLibraryType) {
		setfLibraryType(RestImplementationUtils.formatToInt(fLibraryType));
	}
	
	public void setfLibraryType(Integer fLibraryType) {
		this.fLibraryType = fLibraryType;
	}

	public Integer getfIsLibrary() {
		return this.fIsLibrary;
	}

	public void setfIsLibrary(String fIsLibrary) {
		setfIsLibrary(RestImplementationUtils.formatToInt(fIsLibrary));
	}
	
	public void setfIsLibrary(Integer fIsLibrary) {
		this.fIsLibrary = fIsLibrary;
	}

	public String getfDocClasses() {
		return this.fDocClasses;
	}

	/**
	 * Stored as a single string exactly as formatEmptyStringToNull returns it; nothing here splits
	 * it into separate classes.
	 */
	public void setfDocClasses(String fDocClasses) {
		this.fDocClasses = RestImplementationUtils.formatEmptyStringToNull(fDocClasses);
	}

	public String getfTargetGUID() {
		return this.fTargetGUID;
	}

	public void setfTargetGUID(String fTargetGUID) {
		this.fTargetGUID = RestImplementationUtils.formatEmptyStringToNull(fTargetGUID);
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
	 * Date text is reformatted by formatISO8601DateIgnoreError before storage, so the getter
	 * returns that helper's result, not necessarily the input.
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

	public String getfFolderDescription() {
		return this.fFolderDescription;
	}

	/**
	 * The description is normalized like the other free text before it is stored.
	 */
	public void setfFolderDescription(String fFolderDescription) {
		this.fFolderDescription = RestImplementationUtils.formatEmptyStringToNull(fFolderDescription);
	}

	public Integer getfChildFoldersCount() {
		return this.fChildFoldersCount;
	}

	/**
	 * Child counts given as text are converted before being stored through the Integer overload.
	 */
	public void setfChildFoldersCount(String fChildFoldersCount) {
		setfChildFoldersCount(RestImplementationUtils.formatToInt(fChildFoldersCount));
	}

	public void setfChildFoldersCount(Integer fChildFoldersCount) {
		this.fChildFoldersCount = fChildFoldersCount;
	}

	public Integer getfChildFilesCount() {
		return this.fChildFilesCount;
	}

	public void setfChildFilesCount(String fChildFilesCount) {
		setfChildFilesCount(RestImplementationUtils.formatToInt(fChildFilesCount));
	}

	public void setfChildFilesCount(Integer fChildFilesCount) {
		this.fChildFilesCount = fChildFilesCount;
	}

	public Integer getfFolderSize() {
		return this.fFolderSize;
	}

	public void setfFolderSize(String fFolderSize) {
		setfFolderSize(RestImplementationUtils.formatToInt(fFolderSize));
	}

	public void setfFolderSize(Integer fFolderSize) {
		this.fFolderSize = fFolderSize;
	}

	public Integer getfAllocatedFolderSize() {
		return this.fAllocatedFolderSize;
	}

	public void setfAllocatedFolderSize(String fAllocatedFolderSize) {
		setfAllocatedFolderSize(RestImplementationUtils.formatToInt(fAllocatedFolderSize));
	}

	/**
	 * The allocated size uses the same Integer range and conversion as fFolderSize.
	 */
	public void setfAllocatedFolderSize(Integer fAllocatedFolderSize) {
		this.fAllocatedFolderSize = fAllocatedFolderSize;
	}

	public String getfAllocatorParentFolderGUID() {
		return this.fAllocatorParentFolderGUID;
	}

	/**
	 * This GUID text is normalized the same way as the other identifiers before storage.
	 */
	public void setfAllocatorParentFolderGUID(String fAllocatorParentFolderGUID) {
		this.fAllocatorParentFolderGUID = RestImplementationUtils.formatEmptyStringToNull(fAllocatorParentFolderGUID);
	}

	public String getfApplicationGUID() {
		return fApplicationGUID;
	}

	public void setfApplicationGUID(String fApplicationGUID) {
		this.fApplicationGUID = RestImplementationUtils.formatEmptyStringToNull(fApplicationGUID);
	}

	public Integer getfIsReadOnly() {
		return fIsReadOnly;
	}

	/**
	 * The read-only flag converts like the other flags; the Integer overload stores it unchanged.
	 */
	public void setfIsReadOnly(String fIsReadOnly) {
		setfIsReadOnly(RestImplementationUtils.formatToInt(fIsReadOnly));
	}

	public void setfIsReadOnly(Integer fIsReadOnly) {
		this.fIsReadOnly = fIsReadOnly;
	}

	public Integer getfIsACLReadOnlyOnUI() {
		return fIsACLReadOnlyOnUI;
	}

	/**
	 * This bean stores the flag as an Integer through formatToInt, while the file bean keeps a
	 * field of the same name as a String.
	 */
	public void setfIsACLReadOnlyOnUI(String fIsACLReadOnlyOnUI) {
		setfIsACLReadOnlyOnUI(RestImplementationUtils.formatToInt(fIsACLReadOnlyOnUI));
	}

	public void setfIsACLReadOnlyOnUI(Integer fIsACLReadOnlyOnUI) {
		this.fIsACLReadOnlyOnUI = fIsACLReadOnlyOnUI;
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
	 * Converts origVal with formatValue according to fi, then stores it via the any-setter,
	 * keeping one map for both entry paths.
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
		// Returns the same constant text on every call, two key=value pairs joined by a comma.
		return "releaseInfo=dev"
		        + ","
		        + "releaseRevision=$Rev: 172484 $";
	}
}
