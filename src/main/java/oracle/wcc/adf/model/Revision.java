/*
 * Models one revision of a content item as a typed view over the property map inherited from
 * AbstractItem. Each getter reads a value by its key constant and casts it, and each setter writes
 * under the same key, so the map is the only state and any value stored under a key must have the
 * type its getter casts to. Derived helpers build on these raw values: the display name and type
 * label fall back through several keys, and the trash and folder checks combine flags. The
 * annotation and inhibit-propagation methods test or edit single bits of Long values. isStale
 * compares two revisions with the same dID by their dates, and getPrimaryKeyValue exposes dID as
 * the key.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;

import oracle.wcc.adf.model.resource.DStatusResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * An object representing an instance of an <code>Item</code>.
 *
 */
public class Revision extends AbstractItem
{
  // global class variable for WccLogger	
  private static final WccLogger s_Logger = WccLogger.getLogger();

  // Revision Usage
  public static final String PROPERTY_DID       = "dID";
  /**
   * Each constant is the exact map key used by a matching getter and setter pair. The pair only
   * stays in step because both sides use the same constant, so changing a string here changes
   * which stored entry every accessor and helper reads.
   */
  public static final String PROPERTY_DDOCNAME  = "dDocName";
  public static final String PROPERTY_DDOCTYPE  = "dDocType";
  public static final String PROPERTY_DDOCTITLE = "dDocTitle";
  public static final String PROPERTY_DDOCAUTHOR = "dDocAuthor";
  public static final String PROPERTY_DREVCLASSID = "dRevClassID";
  public static final String PROPERTY_DREVISIONID = "dRevisionID";
  public static final String PROPERTY_DREVLABEL = "dRevLabel";
  public static final String PROPERTY_DISCHECKEDOUT = "dIsCheckedOut";
  public static final String PROPERTY_DCHECKOUTUSER = "dCheckoutUser";
  public static final String PROPERTY_DSECURITYGROUP = "dSecurityGroup";
  public static final String PROPERTY_DCREATEDATE = "dCreateDate";
  public static final String PROPERTY_DINDATE = "dInDate";
  public static final String PROPERTY_DOUTDATE = "dOutDate";
  public static final String PROPERTY_DSTATUS = "dStatus";
  public static final String PROPERTY_DRELEASESTATE = "dReleaseState";
  public static final String PROPERTY_DFLAG1 = "dFlag1";
  public static final String PROPERTY_DWEBEXTENSION = "dWebExtension";
  public static final String PROPERTY_DPROCESSINGSTATE = "dProcessingState";
  public static final String PROPERTY_DMESSAGE = "dMessage";
  public static final String PROPERTY_DDOCACCOUNT = "dDocAccount";
  public static final String PROPERTY_DRELEASEDATE = "dReleaseDate";
  public static final String PROPERTY_DRENDITION1 = "dRendition1";
  public static final String PROPERTY_DRENDITION2 = "dRendition2";
  public static final String PROPERTY_DINDEXERSTATE = "dIndexerState";
  public static final String PROPERTY_DPUBLISHTYPE = "dPublishType";
  public static final String PROPERTY_DPUBLISHSTATE = "dPublishState";
  public static final String PROPERTY_DREVRANK = "dRevRank";
  public static final String PROPERTY_DISPRIMARY = "dIsPrimary";
  public static final String PROPERTY_DISWEBFORMAT = "dIsWebFormat";
  public static final String PROPERTY_DLOCATION = "dLocation";
  public static final String PROPERTY_DORIGINALNAME = "dOriginalName";
  public static final String PROPERTY_DFORMAT = "dFormat";
  public static final String PROPERTY_DEXTENSION = "dExtension";
  public static final String PROPERTY_DFILESIZE = "dFileSize";
  public static final String PROPERTY_DLANGUAGE = "dLanguage";
  public static final String PROPERTY_DCHARACTERSET = "dCharacterSet";

  /**
   * Keys for x-prefixed metadata fields. xDamConversionType, xPackagedConversions,
   * xVideoRenditions and xAnnotationDetails have getters but no setter in this class, unlike the
   * other keys in this group.
   */
  public static final String PROPERTY_XCOMMENTS = "xComments";
  public static final String PROPERTY_XEXTERNALDATASET = "xExternalDataSet";
  public static final String PROPERTY_XIDCPROFILE = "xIdcProfile";
  public static final String PROPERTY_XPARTITIONID = "xPartitionId";
  public static final String PROPERTY_XWEBFLAG = "xWebFlag";
  public static final String PROPERTY_XSTORAGERULE = "xStorageRule";
  public static final String PROPERTY_XDAMCONVERSIONTYPE = "xDamConversionType";
  public static final String PROPERTY_XPACKAGEDCONVERSIONS = "xPackagedConversions";
  public static final String PROPERTY_XVIDEORENDITIONS = "xVideoRenditions";
  public static final String PROPERTY_XANNOTATIONDETAILS = "xAnnotationDetails";

  /**
   * These list fields are stored and returned as single plain strings; nothing in this class
   * splits or parses them.
   */
  public static final String PROPERTY_XCLBRAALIASLIST = "xClbraAliasList";
  public static final String PROPERTY_XCLBRAROLELIST = "xClbraRoleList";
  public static final String PROPERTY_XCLBRAUSERLIST = "xClbraUserList";

  /**
   * Keys read as BigInteger, Timestamp or String by the getters below. The cast in each getter
   * fixes the type that must be stored under the key.
   */
  public static final String PROPERTY_DINDEXEDID = "dIndexedID";
  public static final String PROPERTY_DDOCCREATEDDATE = "dDocCreatedDate";
  public static final String PROPERTY_DDOCCREATOR = "dDocCreator";
  public static final String PROPERTY_DDOCLASTMODIFIEDDATE = "dDocLastModifiedDate";
  public static final String PROPERTY_DDOCLASTMODIFIER = "dDocLastModifier";
  public static final String PROPERTY_DDOCOWNER = "dDocOwner";
  public static final String PROPERTY_DDOCFUNCTION = "dDocFunction";
  public static final String PROPERTY_DDOCCLASS = "dDocClass";
  public static final String PROPERTY_DGIF = "dGif";

  /**
   * f-prefixed keys: fIsInTrash and fApplication together decide isTrashed, fRealItemGUID supplies
   * getActiveFileGUID, and fParentGUID drives getIsFoldered.
   */
  public static final String PROPERTY_FPARENTGUID = "fParentGUID";
  public static final String PROPERTY_FISFAVORITE = "fIsFavorite";
  public static final String PROPERTY_FISINTRASH = "fIsInTrash";
  public static final String PROPERTY_FAPPLICATION = "fApplication";
  public static final String PROPERTY_FREALITEMGUID = "fRealItemGUID";
  public static final String PROPERTY_TRASHEDITEMGUID = "fTrashedItemGUID";

  /**
   * Keys for composite or derived values such as lists, a link, a workflow and a capability map.
   * Most have only getters here.
   */
  public static final String PROPERTY_REVISIONHISTORY = "RevisionHistory";
  public static final String PROPERTY_ATTACHMENTS = "Attachments";
  public static final String PROPERTY_OWNERLINK = "OwnerLink";
  public static final String PROPERTY_OWNERFILEPATH = "ownerFilePath";
  public static final String PROPERTY_NATIVEFILEAVAILABLE = "nativeFileAvailable";
  public static final String PROPERTY_WEBVIEWABLEAVAILABLE = "webViewableAvailable";
  public static final String PROPERTY_THUMBNAILIMAGEAVAILABLE = "thumbnailImageAvailable";
  public static final String PROPERTY_IPMVIEWERURL = "IpmViewerURL";
  public static final String PROPERTY_DPRIVILEGE = "dPrivilege";
  public static final String PROPERTY_DWORKFLOWSTATE = "dWorkflowState";
  /**
   * Package-private, unlike the other keys, so only code in this package can name the workflow key
   * directly. getWorkflow and isInWorkflow read it.
   */
  static final String PROPERTY_WORKFLOW = "Workflow";
  public static final String PROPERTY_CAPABILITIES = "Capabilities";

  public static final String PROPERTY_RENDITIONS = "Renditions";

  // Bit flag values for PROPERTY_XANNOTATIONDETAILS
  public static final int HAS_ANNOTATIONS           = 1;
  /**
   * The flags are distinct powers of two, so they can be ORed into one xAnnotationDetails value
   * and tested independently. For example, a stored 10 (8 + 2) means sticky notes and standard
   * redactions are present, but neither general annotations nor restricted redactions.
   */
  public static final int HAS_STANDARD_REDACTIONS   = 2;
  public static final int HAS_RESTRICTED_REDACTIONS = 4;
  public static final int HAS_STICKY_NOTES          = 8;

  /**
   * Key for the optional display label of the content type, read by getDDocTypeLabel and
   * isDocTypeLabelDistinct and written only through setDDocTypeLabel.
   */
  public static final String PROPERTY_DDOCTYPE_LABEL = "dDocTypeLabel";

  /**
   * Get unique internal Id of an item revision instance
   */
  public BigInteger getDID()
  {
    // The stored value is cast as is, so anything other than a BigInteger under dID, such as a
    // Long, raises ClassCastException. An absent key returns null.
    return (BigInteger)getProperties().get(PROPERTY_DID);
  }

  public void setDID(BigInteger value)
  {
    // dID is also the primary key value and the identity check in isStale, so replacing it changes
    // both.
    getProperties().put(PROPERTY_DID, value);
  }

    /**
     * Get logical unique identifier that represents the item in the content server.
     *
     * @return logical unique identifier for the item.
     */
  public String getDDocName()
  {
    return (String)getProperties().get(PROPERTY_DDOCNAME);
  }

  public void setDDocName(String value)
  {
    getProperties().put(PROPERTY_DDOCNAME, value);
  }

  /**
   * Get the content type associated with the item instance.
   * 
   * @return the content item type.
   * 
   * @see #getDDocTypeLabel
   */
  public String getDDocType() {
    return (String)getProperties().get(PROPERTY_DDOCTYPE);
  }

  public void setDDocType(String value) {
    getProperties().put(PROPERTY_DDOCTYPE, value);
  }

  /**
   * Get the label (display name) for the content type associated with the item instance. The default value is equal to the value returned by {@link #getDDocType}. If there is no value associated with the content type, the default value is an empty string (not null).
   * 
   * @return The label for the item's content type.
   */
  public String getDDocTypeLabel() {
    // A label that is null or empty falls back to the raw dDocType. For example, a label of ""
    // with type "Document" returns "Document", and with neither key set the method returns ""
    // rather than null.
    String docTypeLabel = (String)getProperties().get(PROPERTY_DDOCTYPE_LABEL);
    if(docTypeLabel == null || docTypeLabel.isEmpty())
    {
      docTypeLabel = (String)getProperties().get(PROPERTY_DDOCTYPE);
    }
    return docTypeLabel == null ? "" : docTypeLabel;
  }

  /**
   * Set the label (display name) for the content type associated with the content item instance. Null or empty labels are ignored.
   * 
   * @param label The new label (display name).
   */
  public void setDDocTypeLabel(String label) {
    // Null and empty labels are dropped silently, so once a label is stored it can't be cleared or
    // blanked through this setter. The fallback to dDocType in the getter only applies while no
    // non-empty label has been stored.
    if (null != label && !label.isEmpty()) {
      getProperties().put(PROPERTY_DDOCTYPE_LABEL, label);
    }
  }

    /**
     * Get the descriptive name or title of the item.
     *
     * @return the title of the item.
     */
  public String getDDocTitle()
  {
    return (String)getProperties().get(PROPERTY_DDOCTITLE);
  }

  public void setDDocTitle(String value)
  {
    getProperties().put(PROPERTY_DDOCTITLE, value);
  }

  /**
   * Get the dDocAuthor value 
   */
  public String getDDocAuthor()
  {
    return (String)getProperties().get(PROPERTY_DDOCAUTHOR);
  }

  public void setDDocAuthor(String value)
  {
    getProperties().put(PROPERTY_DDOCAUTHOR, value);
  }

  /**
   * Get the ID of the group to which a revision belongs.
   * 
   * @return
   */
  public BigInteger getDRevClassID()
  {
    return (BigInteger)getProperties().get(PROPERTY_DREVCLASSID);
  }

  public void setDRevClassID(BigInteger value)
  {
    getProperties().put(PROPERTY_DREVCLASSID, value);
  }

  /**
   * Get the unique identifier for the revision.
   * 
   * @return
   */
  public Long getDRevisionID()
  {
    // dRevisionID and dRevRank are stored as Long, while dID, dRevClassID and dIndexedID are
    // BigInteger. Callers must store the type each getter casts to.
    return (Long)getProperties().get(PROPERTY_DREVISIONID);
  }

  public void setDRevisionID(Long value)
  {
    getProperties().put(PROPERTY_DREVISIONID, value);
  }

  /**
   * Get the label used to identify this unique revision.
   * 
   * @return
   */
  public String getDRevLabel()
  {
    return (String)getProperties().get(PROPERTY_DREVLABEL);
  }

  public void setDRevLabel(String value)
  {
    getProperties().put(PROPERTY_DREVLABEL, value);
  }

  /**
   * Check if revision is in the check out state.
   * 
   * @return
   */
  public Boolean getDIsCheckedOut()
  {
    // Returns the Boolean wrapper, so null means the flag was never stored rather than false.
    // Callers that unbox it must handle null.
    return (Boolean)getProperties().get(PROPERTY_DISCHECKEDOUT);
  }
  
  public void setDIsCheckedOut(Boolean newCheckedOutValue)
  {
    getProperties().put(PROPERTY_DISCHECKEDOUT, newCheckedOutValue);
  }

  /**
   * Get the user that has the item checked out.
   * 
   * @return
   */
  public String getDCheckoutUser()
  {
    return (String)getProperties().get(PROPERTY_DCHECKOUTUSER);
  }

  public void setDCheckoutUser(String value)
  {
    getProperties().put(PROPERTY_DCHECKOUTUSER, value);
  }

  public String getDSecurityGroup()
  {
    return (String)getProperties().get(PROPERTY_DSECURITYGROUP);
  }

  public void setDSecurityGroup(String value)
  {
    getProperties().put(PROPERTY_DSECURITYGROUP, value);
  }

  /**
   * Get the date and time when the revision was created in the system.
   * 
   * @return
   */
  public Timestamp getDCreateDate()
  {
    // dCreateDate is one of the two timestamps isStale compares between revisions.
    return (Timestamp)getProperties().get(PROPERTY_DCREATEDATE);
  }

  public void setDCreateDate(Timestamp value)
  {
    getProperties().put(PROPERTY_DCREATEDATE, value);
  }

  public Timestamp getDInDate()
  {
    return (Timestamp)getProperties().get(PROPERTY_DINDATE);
  }

  public void setDInDate(Timestamp value)
  {
    getProperties().put(PROPERTY_DINDATE, value);
  }

  public Timestamp getDOutDate()
  {
    return (Timestamp)getProperties().get(PROPERTY_DOUTDATE);
  }

  public void setDOutDate(Timestamp value)
  {
    getProperties().put(PROPERTY_DOUTDATE, value);
  }

  /**
   * Get the current status of this revision.
   * 
   * @return
   */
  public String getDStatus()
  {
    // The raw status string stored here is also the localization key used by getLocalizedDStatus.
    return (String)getProperties().get(PROPERTY_DSTATUS);
  }

  public void setDStatus(String value)
  {
    getProperties().put(PROPERTY_DSTATUS, value);
  }

  public String getDReleaseState()
  {
    return (String)getProperties().get(PROPERTY_DRELEASESTATE);
  }

  public void setDReleaseState(String value)
  {
    getProperties().put(PROPERTY_DRELEASESTATE, value);
  }

  public String getDFlag1()
  {
    return (String)getProperties().get(PROPERTY_DFLAG1);
  }

  public void setDFlag1(String value)
  {
    getProperties().put(PROPERTY_DFLAG1, value);
  }

  public String getDWebExtension()
  {
    return (String)getProperties().get(PROPERTY_DWEBEXTENSION);
  }

  public void setDWebExtension(String value)
  {
    getProperties().put(PROPERTY_DWEBEXTENSION, value);
  }

  public String getDProcessingState()
  {
    return (String)getProperties().get(PROPERTY_DPROCESSINGSTATE);
  }

  public void setDProcessingState(String value)
  {
    getProperties().put(PROPERTY_DPROCESSINGSTATE, value);
  }

  public String getDMessage()
  {
    return (String)getProperties().get(PROPERTY_DMESSAGE);
  }

  public void setDMessage(String value)
  {
    getProperties().put(PROPERTY_DMESSAGE, value);
  }

  public String getDDocAccount()
  {
    return (String)getProperties().get(PROPERTY_DDOCACCOUNT);
  }

  public void setDDocAccount(String value)
  {
    getProperties().put(PROPERTY_DDOCACCOUNT, value);
  }

  public Timestamp getDReleaseDate()
  {
    return (Timestamp)getProperties().get(PROPERTY_DRELEASEDATE);
  }

  public void setDReleaseDate(Timestamp value)
  {
    getProperties().put(PROPERTY_DRELEASEDATE, value);
  }

  public String getDRendition1()
  {
    return (String)getProperties().get(PROPERTY_DRENDITION1);
  }

  public void setDRendition1(String value)
  {
    getProperties().put(PROPERTY_DRENDITION1, value);
  }

  public String getDRendition2()
  {
    return (String)getProperties().get(PROPERTY_DRENDITION2);
  }

  public void setDRendition2(String value)
  {
    getProperties().put(PROPERTY_DRENDITION2, value);
  }

  public String getDIndexerState()
  {
    return (String)getProperties().get(PROPERTY_DINDEXERSTATE);
  }

  public void setDIndexerState(String value)
  {
    getProperties().put(PROPERTY_DINDEXERSTATE, value);
  }

  public String getDPublishType()
  {
    return (String)getProperties().get(PROPERTY_DPUBLISHTYPE);
  }

  public void setDPublishType(String value)
  {
    getProperties().put(PROPERTY_DPUBLISHTYPE, value);
  }

  public String getDPublishState()
  {
    return (String)getProperties().get(PROPERTY_DPUBLISHSTATE);
  }

  public void setDPublishState(String value)
  {
    getProperties().put(PROPERTY_DPUBLISHSTATE, value);
  }

  /**
   * Get the ranking of a revision as it is related to all other revisions of this document.
   * 
   * @return
   */
  public Long getDRevRank()
  {
    return (Long)getProperties().get(PROPERTY_DREVRANK);
  }

  public void setDRevRank(Long value)
  {
    getProperties().put(PROPERTY_DREVRANK, value);
  }

  /**
   * Check if rendition is primary.
   * 
   * @return
   */
  public Boolean getDIsPrimary()
  {
    // Boolean wrapper. As with the other flags, an absent key yields null.
    return (Boolean)getProperties().get(PROPERTY_DISPRIMARY);
  }

  public void setDIsPrimary(Boolean value)
  {
    getProperties().put(PROPERTY_DISPRIMARY, value);
  }

  public Boolean getDIsWebFormat()
  {
    return (Boolean)getProperties().get(PROPERTY_DISWEBFORMAT);
  }

  public void setDIsWebFormat(Boolean value)
  {
    getProperties().put(PROPERTY_DISWEBFORMAT, value);
  }

  public String getDLocation()
  {
    return (String)getProperties().get(PROPERTY_DLOCATION);
  }

  public void setDLocation(String value)
  {
    getProperties().put(PROPERTY_DLOCATION, value);
  }

  public String getDOriginalName()
  {
    // Preferred source of getDisplayName, ahead of dDocName.
    return (String)getProperties().get(PROPERTY_DORIGINALNAME);
  }

  public void setDOriginalName(String value)
  {
    getProperties().put(PROPERTY_DORIGINALNAME, value);
  }

  /**
   * Get the media type of the document's file.
   * 
   * @return
   */
  public String getDFormat()
  {
    // isMetadataOnly compares this value to the literal "idcmeta/html".
    return (String)getProperties().get(PROPERTY_DFORMAT);
  }

  public void setDFormat(String value)
  {
    getProperties().put(PROPERTY_DFORMAT, value);
  }

  public String getDExtension()
  {
    return (String)getProperties().get(PROPERTY_DEXTENSION);
  }

  public void setDExtension(String value)
  {
    getProperties().put(PROPERTY_DEXTENSION, value);
  }

  public Long getDFileSize()
  {
    // Stored as Long. An Integer placed under this key fails the cast.
    return (Long)getProperties().get(PROPERTY_DFILESIZE);
  }

  public void setDFileSize(Long value)
  {
    getProperties().put(PROPERTY_DFILESIZE, value);
  }

  public String getDLanguage()
  {
    return (String)getProperties().get(PROPERTY_DLANGUAGE);
  }

  public void setDLanguage(String value)
  {
    getProperties().put(PROPERTY_DLANGUAGE, value);
  }

  public String getDCharacterSet()
  {
    return (String)getProperties().get(PROPERTY_DCHARACTERSET);
  }

  public void setDCharacterSet(String value)
  {
    getProperties().put(PROPERTY_DCHARACTERSET, value);
  }

  /**
   * Get a text field for entering comments.
   * 
   * @return
   */
  public String getXComments()
  {
    return (String)getProperties().get(PROPERTY_XCOMMENTS);
  }

  public void setXComments(String value)
  {
    getProperties().put(PROPERTY_XCOMMENTS, value);
  }

  public String getXExternalDataSet()
  {
    return (String)getProperties().get(PROPERTY_XEXTERNALDATASET);
  }

  public void setXExternalDataSet(String value)
  {
    getProperties().put(PROPERTY_XEXTERNALDATASET, value);
  }

  public String getXIdcProfile()
  {
    return (String)getProperties().get(PROPERTY_XIDCPROFILE);
  }

  public void setXIdcProfile(String value)
  {
    getProperties().put(PROPERTY_XIDCPROFILE, value);
  }

  public String getXPartitionId()
  {
    return (String)getProperties().get(PROPERTY_XPARTITIONID);
  }

  public void setXPartitionId(String value)
  {
    getProperties().put(PROPERTY_XPARTITIONID, value);
  }

  /**
   * Get meta field attribute for indicating whether a content item is viewable or not.
   * @return
   */
  public String getXWebFlag()
  {
    // Kept as a String, so any flag semantics are left to callers.
    return (String)getProperties().get(PROPERTY_XWEBFLAG);
  }

  public void setXWebFlag(String value)
  {
    getProperties().put(PROPERTY_XWEBFLAG, value);
  }

  /**
   * Get the defined security permissions for the alias.
   * 
   * @return
   */
  public String getXClbraAliasList()
  {
    return (String)getProperties().get(PROPERTY_XCLBRAALIASLIST);
  }

  public void setXClbraAliasList(String value)
  {
    getProperties().put(PROPERTY_XCLBRAALIASLIST, value);
  }

  public String getXClbraRoleList()
  {
    return (String)getProperties().get(PROPERTY_XCLBRAROLELIST);
  }

  public void setXClbraRoleList(String value)
  {
    getProperties().put(PROPERTY_XCLBRAROLELIST, value);
  }

  /**
   * Get the list of users (separated by commas) that are members of the group.
   * 
   * @return
   */
  public String getXClbraUserList()
  {
    return (String)getProperties().get(PROPERTY_XCLBRAUSERLIST);
  }

  public void setXClbraUserList(String value)
  {
    getProperties().put(PROPERTY_XCLBRAUSERLIST, value);
  }
  /**
   * Get the storage rule for this item.
   * 
   * @return
   */
  public String getXStorageRule()
  {
    return (String)getProperties().get(PROPERTY_XSTORAGERULE);
  }

  public void setXStorageRule(String value)
  {
    getProperties().put(PROPERTY_XSTORAGERULE, value);
  }

  /**
   * Get the unique internal ID.
   * 
   * @return
   */
  public BigInteger getDIndexedID()
  {
    return (BigInteger)getProperties().get(PROPERTY_DINDEXEDID);
  }

  public void setDIndexedID(BigInteger value)
  {
    getProperties().put(PROPERTY_DINDEXEDID, value);
  }

  /**
   * Get the date and time when the item was created in the repository.
   * 
   * @return
   */
  public Timestamp getDDocCreatedDate()
  {
    return (Timestamp)getProperties().get(PROPERTY_DDOCCREATEDDATE);
  }

  public void setDDocCreatedDate(Timestamp value)
  {
    getProperties().put(PROPERTY_DDOCCREATEDDATE, value);
  }

  /**
   * Get the person who created the item.
   * 
   * @return
   */
  public String getDDocCreator()
  {
    return (String)getProperties().get(PROPERTY_DDOCCREATOR);
  }

  public void setDDocCreator(String value)
  {
    getProperties().put(PROPERTY_DDOCCREATOR, value);
  }

  /**
   * Get the date and time when the item was last modified in the repository.
   * 
   * @return
   */
  public Timestamp getDDocLastModifiedDate()
  {
    // dDocLastModifiedDate is the other timestamp compared by isStale. A change in either of the
    // two dates marks a revision stale.
    return (Timestamp)getProperties().get(PROPERTY_DDOCLASTMODIFIEDDATE);
  }

  public void setDDocLastModifiedDate(Timestamp value)
  {
    getProperties().put(PROPERTY_DDOCLASTMODIFIEDDATE, value);
  }

  /**
   * Get the username of the modifier, which is the last person who modified the item in the repository.
   * 
   * @return
   */
  public String getDDocLastModifier()
  {
    return (String)getProperties().get(PROPERTY_DDOCLASTMODIFIER);
  }

  public void setDDocLastModifier(String value)
  {
    getProperties().put(PROPERTY_DDOCLASTMODIFIER, value);
  }

  /**
   * Get the owners for this item.
   * @return
   */
  public String getDDocOwner()
  {
    return (String)getProperties().get(PROPERTY_DDOCOWNER);
  }

  public void setDDocOwner(String value)
  {
    getProperties().put(PROPERTY_DDOCOWNER, value);
  }

  /**
   * Get the value for the type of document function that this item is related to.
   * 
   * @return
   */
  public String getDDocFunction()
  {
    return (String)getProperties().get(PROPERTY_DDOCFUNCTION);
  }

  public void setDDocFunction(String value)
  {
    getProperties().put(PROPERTY_DDOCFUNCTION, value);
  }

  public String getDDocClass()
  {
    return (String)getProperties().get(PROPERTY_DDOCCLASS);
  }

  public void setDDocClass(String value)
  {
    getProperties().put(PROPERTY_DDOCCLASS, value);
  }

  public String getDGif()
  {
    return (String)getProperties().get(PROPERTY_DGIF);
  }

  public void setDGif(String value)
  {
    getProperties().put(PROPERTY_DGIF, value);
  }

  /**
   * Get the file path of the link in the form of a string, if this revision has an <code>OwnerLink</code> object.  Otherwise, <code>null</code>.
   * @return
   */
  public String getOwnerFilePath()
  {
    // Read-only here; no setter exists for ownerFilePath in this class.
    return (String)getProperties().get(PROPERTY_OWNERFILEPATH);
  }


    /**
     * Get the link object this revision has if it is a link, otherwise, <code>null</code>
     *
     * @return the link object.
     */
  public Link getOwnerLink()
  {
    //unchecked property, read-only attribute.
    return (Link)getProperties().get(PROPERTY_OWNERLINK);
  }

  /**
   * The availability flags have getters only and return null when the key is absent, so a missing
   * key can't be told apart from a stored null.
   */
  public Boolean getNativeFileAvailable()
  {
    return (Boolean)getProperties().get(PROPERTY_NATIVEFILEAVAILABLE);
  }

  public Boolean getWebViewableAvailable()
  {
    return (Boolean)getProperties().get(PROPERTY_WEBVIEWABLEAVAILABLE);
  }

  public Boolean getThumbnailImageAvailable()
  {
    return (Boolean)getProperties().get(PROPERTY_THUMBNAILIMAGEAVAILABLE);
  }

  public String getIpmViewerURL()
  {
    return (String)getProperties().get(PROPERTY_IPMVIEWERURL);
  }

  public Long getDPrivilege()
  {
    // dPrivilege is treated as a bit mask by isAccessRestrictedByRedaction, which tests bits 0x40
    // and 0x80 of it.
    return (Long)getProperties().get(PROPERTY_DPRIVILEGE);
  }


  /*
   * Return the revision history of this item, or null if it is not available.
   */
  public ArrayList<Revision> getRevisionHistory()
  {
     //unchecked property, read-only attribute.
     ArrayList<Revision> revHistory = (ArrayList)getProperties().get(PROPERTY_REVISIONHISTORY);

      // Wraps an unmodifiable collection in a fresh unmodifiable wrapper.
      if (revHistory != null && revHistory instanceof UnmodifiableArrayList)
      {
          // Only a stored UnmodifiableArrayList is passed through wrap. A plain ArrayList stored
          // under the key is returned directly, and an absent key returns null.
          return UnmodifiableArrayList.wrap(revHistory);
      }

     return revHistory;
  }

  /**
   * The stored value is cast to UnmodifiableArrayList, so it must be that type or null. The
   * element type is not checked at runtime, because generics are erased.
   */
  public ArrayList<Attachment> getAttachments()
  {
     //unchecked property, read-only attribute.
     return (UnmodifiableArrayList)getProperties().get(PROPERTY_ATTACHMENTS);
  }

  /**
   * Same rule as getAttachments: the stored renditions list must be an UnmodifiableArrayList or
   * null.
   */
  public ArrayList<Rendition> getRenditions()
  {
     //unchecked property, read-only attribute.
     return (UnmodifiableArrayList)getProperties().get(PROPERTY_RENDITIONS);
  }

  public Workflow getWorkflow()
  {
     // Together with dWorkflowState, this decides isInWorkflow.
     return (Workflow)getProperties().get(PROPERTY_WORKFLOW);
  }

  /**
   * Get a unique identifier for a parent folder, if the revision is related to a folder.
   * 
   * @return
   */
  public String getFParentGUID()
  {
    // The presence of this key, not only its value, matters to getIsFoldered, so storing null here
    // differs from never storing it.
    return (String)getProperties().get(PROPERTY_FPARENTGUID);
  }
  public void setFParentGUID(String value)
  {
    getProperties().put(PROPERTY_FPARENTGUID, value);
  }

  public Boolean getFIsFavorite()
  {
    // May return null, which isFavorite maps to false.
    return (Boolean)getProperties().get(PROPERTY_FISFAVORITE);
  }

  public Boolean getFIsInTrash()
  {
    // containsKey separates an absent flag, which is reported as FALSE, from a stored entry, which
    // is returned exactly as stored.
    if (getProperties().containsKey(PROPERTY_FISINTRASH))
    {
      return (Boolean)getProperties().get(PROPERTY_FISINTRASH);
    }
    else
    {
      return Boolean.FALSE;
    }
  }

  public String getFApplication()
  {
    // isTrashed compares this value, ignoring case, with "framework.trash".
    return (String)getProperties().get(PROPERTY_FAPPLICATION);
  }

  public String getFRealItemGUID()
  {
    return (String)getProperties().get(PROPERTY_FREALITEMGUID);
  }
  public String getDWorkflowState()
  {
    return (String)getProperties().get(PROPERTY_DWORKFLOWSTATE);
  }

  /**
   * Get the map of the capabilities this user can perform on this revision.
   * 
   * @return
   */
  public HashMap<String, Boolean> getCapabilities()
  {
    // Raw HashMap cast: the key and value types inside the map are not checked, and an absent key
    // returns null.
    return (HashMap)getProperties().get(PROPERTY_CAPABILITIES);
  }
  
  public String getXDamConversionType()
  {
    return (String)getProperties().get(PROPERTY_XDAMCONVERSIONTYPE);
  }
 
  public String getXPackagedConversions()
  {
      return (String)getProperties().get(PROPERTY_XPACKAGEDCONVERSIONS);
  }

  public String getXVideoRenditions()
  {
      return (String)getProperties().get(PROPERTY_XVIDEORENDITIONS);
  }
  
  public Long getXAnnotationDetails()
  {
      // The bit set tested by the getHas methods against the HAS_ flag constants above.
      return (Long)getProperties().get(PROPERTY_XANNOTATIONDETAILS);
  }
  
  
  public Long getFInhibitPropagation()
  {
      // This key has no constant, so this getter and the package-private setter below must keep
      // using the same literal.
      return (Long)getProperties().get("fInhibitPropagation");
  }
  
  /**
   * Package-private; outside the package the value changes only through the two
   * inhibit-propagation setters, which edit single bits.
   */
  void setFInhibitPropagation(Long inhibitPropagation)
  {
      getProperties().put("fInhibitPropagation", inhibitPropagation);
  }  
  
  
  public String getFFileGUID()
  {
    // fFileGUID is also a literal key without a constant.
    return (String)getProperties().get("fFileGUID");
  }
  public void setFFileGUID(String fFileGUID)
  {
    getProperties().put("fFileGUID", fFileGUID);
  }
  
  
  /**
   * Check if a revision is in any of a user's folders.
   *
   * @return <code>true</code>, if this item is in a user's folder; otherwise, return <code>false</code>.
   */
  public boolean isFavorite()
  {
    // Maps an absent or null flag to false so callers get a primitive result.
    Boolean fIsFavorite = getFIsFavorite();
    return fIsFavorite == null ? false : fIsFavorite.booleanValue();
  }

  /**
   * Get the guid of the active file which is the source for this item.  If the item is not a trashed item, this value will be the
   * same as the fFileGUID, so in that case null is returned.
   *
   * @return  guid of active file.
   */
  public String getActiveFileGUID()
  {
    // For a trashed item, the guid of the source item is the value of fRealItemGUID.
    if (this.isTrashed())
    {
      // For example, when fIsInTrash is true and fApplication is "framework.trash", the result is
      // whatever fRealItemGUID holds, possibly null if that key is absent.
      return this.getFRealItemGUID();
    }
    else
    {
      // Non-trashed revisions always return null here, even when fRealItemGUID is stored.
      return null;
    }
  }
  
  /**
   * Check if the revision has been moved to the trash.
   *
   * @return <code>true</code>, if the item is trashed; otherwise, return <code>false</code>.
   */
  public boolean isTrashed()
  {
    // Both conditions must hold: a true trash flag alone, with any other application, gives false.
    // Calling equalsIgnoreCase on the literal means a null fApplication simply yields false.
    return this.getFIsInTrash() && "framework.trash".equalsIgnoreCase(this.getFApplication());
  }

  /**
   * Check if the revision is in a folder.
   *
   * @return <code>null</code> if the parent folder property is not present; otherwise whether a parent folder is set.
   */
  public Boolean getIsFoldered()
  {
    // Three-way result: null when fParentGUID was never stored, false when it is stored as null,
    // and true for any stored non-null value.
    Boolean foldered = null;
    if (this.getProperties().containsKey(PROPERTY_FPARENTGUID))
    {
      foldered = getFParentGUID() != null; 
    }
    return foldered;
  }

  /**
   * Checks if a file is in a workflow or has been in workflow.
   * 
   * @return Returns true if a file is in a workflow, otherwise returns false.
   */
  public boolean isInWorkflow()
  {
    // Either a non-null workflow state string or a stored Workflow object is enough; the state's
    // content is not examined.
    return (getDWorkflowState() != null || getWorkflow() != null);
  }

    /**
     * Gets the localized status of this revision if its value is known, otherwise the string itself is returned
     *
     * @return
     */
  public String getLocalizedDStatus()
  {
    //Use the status as the base, but attempt to localize it.
    String value = getDStatus();

    // A null status skips localization and is returned as null.
    if (value != null)
    {
      try
      {
        // The status string itself is the bundle key, formatted with an empty argument array. For
        // example, a stored status with a bundle entry returns that entry's text.
        value = LocalizationUtils.formatMessage(DStatusResourceBundle.class, value, new Object[0]);
      }
      catch (MissingResourceException mre)
      {
        // With assertions enabled, the AssertionError leaves the method before the log call.
        // Otherwise the miss is logged and the raw status is returned unchanged.
        assert false : "Localization key " + value + " not found in " + DStatusResourceBundle.class.getName();
        // Logs the missing key and bundle class name under message id "10200".
        s_Logger.log("10200", new Object[]{value, DStatusResourceBundle.class.getName()});
      }
    }

    return value;

  }

  /**
   * Get the display name for this revision which is the <code>OriginalName</code>
   * attribute, if that is null, use <code>dDocName</code> if that is null
   * use an empty string.
   *
   * @return The name to display in the UI for this revision.
   */
  public String getDisplayName()
  {
    // Fallback order is dOriginalName, then dDocName, then "". For example, a null original name
    // with dDocName "ABC" returns "ABC", so the method never returns null.
    String name = this.getDOriginalName();
    if (name == null)
    {
      name = this.getDDocName();
      if (name == null)
      {
        // Set the name to an empty string if there is no display name of OriginalName or dDocName
        name = "";
      }
    }
    
    return name;    
  }

  /**
   * Compare two item revisions that are fully attributed. This method operates in contrast to
   * <code>equals(Object)</code> by comparing the revision properties of each revision. Normally using
   * <code>equals(Object)</code> is preferred when comparing the identity of two revisions, that is, whether the
   * revisions logically represent the same item. Use <code>isStale()</code> when attempting to determine whether
   * data has changed between two revision instances.
   *
   * @param newRevision The item revision instance to compare.
   * @return <code>true</code> if the last modified date or create date differ; otherwise, return <code>false</code>
   * @throws NullPointerException if the <code>newRevision</code> parameter is <code>null</code>.
   * @throws IllegalArgumentException if the <code>newRevision</code> parameter pertains to a different item (dID).
   */
  public boolean isStale(Revision newRevision)
  {
    // Explicit check so the documented NullPointerException carries the parameter name instead of
    // coming from a later call.
    if (newRevision == null)
    {
      throw new NullPointerException("newRevision");
    }

    // Uses the null-tolerant comparison, so two revisions whose dIDs are both null pass this
    // check.
    if (!equalValues(this.getDID(), newRevision.getDID()))
    {
      throw new IllegalArgumentException("The dID properties of the two revisions must match");
    }

    // Only the last-modified and create dates are compared, so changes to any other property do
    // not make a revision stale. For example, equal dates with different titles give false.
    boolean same = equalValues(this.getDDocLastModifiedDate(), newRevision.getDDocLastModifiedDate()) &&
                   equalValues(this.getDCreateDate(), newRevision.getDCreateDate());

    return !same;
  }

  private static boolean equalValues(Object val1, Object val2)
  {
    // Treats two nulls as equal and a single null as unequal. && binds tighter than ||, so the
    // expression reads as (both null) or (val1 non-null and equal).
    return val1 == null && val2 == null || val1 != null && val1.equals(val2);
  }

  /**
   * Checks if the current rendition is an image asset. Works only on the primary rendition.
   * @return true/false depending on whether it is an image rendition or not.
   */
  public boolean isImageAsset()
  {
    // The comparison is case-sensitive, and a null conversion type gives false because the literal
    // is the receiver.
    return "graphic".equals(getXDamConversionType());
  }

  /**
   * Checks if the current rendition is a video asset. Works only on the primary rendition.
   * @return true/false depending on whether it is video rendition or not.
   */
  public boolean isVideoAsset()
  {
    // Same rule as isImageAsset, with "video" as the expected value.
    return "video".equals(getXDamConversionType());
  }
  
  /**
   * Checks if this rendition has annotations which are marked <code>Visible</code>
   * and which have not been marked for deletion.
   * 
   * @return return <code>true</code> if this rendition has visible, non-deleted annotations
   */
  public boolean getHasAnnotations()
  {
    // Defaults to false so that an absent xAnnotationDetails reports no annotations.
    boolean hasAnnotations = false;
    
    Long annotationDetails = this.getXAnnotationDetails();
    if (annotationDetails != null)
    {
      // Tests bit 1 only. For example, a stored 3 sets this and the standard-redaction flag, while
      // 2 alone gives false here.
      hasAnnotations = (annotationDetails & HAS_ANNOTATIONS) != 0;
    }
    
    return hasAnnotations;
  }

  /**
   * Checks if this rendition has <i>standard</i> redactions which are marked <code>Visible</code>
   * and which have not been marked for deletion.
   * <p>
   * Note that standard redactions are redactions which are not marked with the
   * <code>Sensitive</code> flag.
   * 
   * @return return <code>true</code> if this rendition has visible, non-deleted
   * standard redactions
   */
  public boolean getHasStandardRedactions()
  {
    boolean hasStandardRedactions = false;
    
    Long annotationDetails = this.getXAnnotationDetails();
    if (annotationDetails != null)
    {
      // Tests bit 2. For example, a stored 6 gives true here and in getHasRestrictedRedactions.
      hasStandardRedactions = (annotationDetails & HAS_STANDARD_REDACTIONS) != 0;
    }
    
    return hasStandardRedactions;
  }
  
  /**
   * Checks if this rendition has sensitive redactions which are marked <code>Visible</code>
   * and which have not been marked for deletion.
   * <p>
   * Note that sensitive redactions are redactions which are explicitly marked with the
   * <code>Sensitive</code> flag.
   * 
   * @return return <code>true</code> if this rendition has visible, non-deleted
   * sensitive redactions
   */
  public boolean getHasRestrictedRedactions()
  {
    boolean hasRestrictedRedactions = false;
    
    Long annotationDetails = this.getXAnnotationDetails();
    if (annotationDetails != null)
    {
      // Tests bit 4, independent of the other flags.
      hasRestrictedRedactions = (annotationDetails & HAS_RESTRICTED_REDACTIONS) != 0;
    }
    
    return hasRestrictedRedactions;
  }
  
  /**
   * Checks if this rendition has sticky notes.
   * 
   * @return return <code>true</code> if the sticky notes flag is set for this rendition.
   */
  public boolean getHasStickyNotes()
  {
    boolean hasStickyNotes = false;
    
    Long annotationDetails = this.getXAnnotationDetails();
    if (annotationDetails != null)
    {
      // Tests bit 8. For example, a stored 8 gives true here and false in the three other flag
      // getters.
      hasStickyNotes = (annotationDetails & HAS_STICKY_NOTES) != 0;
    }
    
    return hasStickyNotes;
  }

  /**
   * Checks if this revision has restricted annotations which the user has not been given permission to view.
   * 
   * @return return <code>true</code> if this rendition has restricted annotations and the current user
   * can't view them
   */
  public boolean isAccessRestrictedByRedaction()
  {
    // A null dPrivilege never restricts access, whatever redaction flags are set, because both
    // checks require it to be non-null.
    boolean result = false;
    
    Long dPrivilege = this.getDPrivilege();
    // Standard redactions restrict access when bit 0x40 of dPrivilege is clear. For example, with
    // xAnnotationDetails 2 and dPrivilege 0x3F, 0x3F & 0x40 is 0, so the result is true.
    if (getHasStandardRedactions() && (dPrivilege != null) && ((dPrivilege & 0x40) == 0))
    {
      result = true;
    }
   
    // Checked separately, so either kind of redaction can set the result. For example,
    // xAnnotationDetails 4 with dPrivilege 0x40 is restricted because bit 0x80 is clear.
    if (getHasRestrictedRedactions() && (dPrivilege != null) && ((dPrivilege & 0x80) == 0))
    {
      result = true;
    }
    
    return result;
  }
  
  public boolean isMetadataOnly()
  {
    // Case-sensitive match on the stored dFormat. A null format gives false.
    return "idcmeta/html".equals(this.getDFormat());
  }  
  
  
  public boolean isMetadataInhibitPropagation()
  {
      boolean result = false;
      // An absent value counts as all bits clear.
      Long fInhibitPropagation = this.getFInhibitPropagation();
      if (fInhibitPropagation != null)
      {
          // Tests bit 1 only, so other bits stored in the same value do not affect this result.
          result = (fInhibitPropagation & 1) != 0;
      }
      return result;
  }
  
  public void setMetadataInhibitPropagation(boolean value)
  {
      // Read-modify-write that starts from 0 when nothing is stored and changes only bit 1. For
      // example, a stored 17 with value false becomes 17 & ~1 = 16, so the security bit survives.
      long inhibitPropagation = 0;
      
      Long fInhibitPropagation = getFInhibitPropagation();
      if (fInhibitPropagation != null)
      {
          inhibitPropagation = fInhibitPropagation;
      }
      if (value)
      {        
          // The long result is boxed to Long by the setter call and always stored, even when it is
          // unchanged.
          setFInhibitPropagation(inhibitPropagation | 1);
      }
      else
      {
          setFInhibitPropagation(inhibitPropagation & ~1);
      }
  }
  

  /**
   * Shares the fInhibitPropagation value with the metadata flag but tests bit 16 instead of bit 1.
   */
  public boolean isSecurityInhibitPropagation()
  {
      boolean result = false;
      Long fInhibitPropagation = this.getFInhibitPropagation();
      if (fInhibitPropagation != null)
      {
          // For example, a stored 17 gives true here and true for the metadata flag.
          result = (fInhibitPropagation & 16) != 0;
      }
      return result;
  }
  
  
  public void setSecurityInhibitPropagation(boolean value)
  {
      // Same read-modify-write pattern as the metadata setter, editing only bit 16. For example, a
      // stored 1 with value true becomes 17.
      long inhibitPropagation = 0;
      
      Long fInhibitPropagation = getFInhibitPropagation();
      if (fInhibitPropagation != null)
      {
          inhibitPropagation = fInhibitPropagation;
      }
      if (value)
      {        
          setFInhibitPropagation(inhibitPropagation | 16);
      }
      else
      {
          // Clearing leaves the other bits intact, so a stored 16 becomes 0 and a stored 17
          // becomes 1.
          setFInhibitPropagation(inhibitPropagation & ~16);
      }
  }
  
  
  
  
  /**
   * Reads the raw map rather than getDDocTypeLabel, so the getter's fallback to dDocType is not
   * mistaken for a distinct label.
   */
  public boolean isDocTypeLabelDistinct() {
    String docType = (String)getProperties().get(PROPERTY_DDOCTYPE);
    String docTypeLabel = (String)getProperties().get(PROPERTY_DDOCTYPE_LABEL);
    
    boolean isDistinct = false;
    
    //Now check if we differ
    if (docTypeLabel != null && docType != null && !docTypeLabel.isEmpty() && !docType.isEmpty()) {
      // True only when both strings are non-empty and differ. For example, type "Doc" with label
      // "Document" gives true, while an unset label gives false.
      isDistinct = !docType.equals(docTypeLabel);
    }
    
    return isDistinct;
  }

  protected Serializable getPrimaryKeyValue()
  {
    // The primary key is dID, so any two revisions with equal dID values, including two nulls,
    // yield equal key values.
    return getDID();
  }
}
