/*
 * A document of an application: its field values, its properties and the rights the current user
 * holds on it.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds this class's fields directly, not its accessors.
 */
@XmlRootElement(name = "document")
@XmlType(name = "Document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static enum Ability
  {
    VIEWDOCUMENT, CREATEDOCUMENT
  }

  public static enum SectionFlag
  {
    /**
     * The sections a call can read of a document: four flags.
     */
    PROPERTIES, FIELDVALUES, PERMISSIONS, HISTORY
  }

  /**
   * Which sections of a document a call reads or returns; made through of, allExcept or all, or by
   * a binder through setSections.
   */
  public static class SectionSet extends BaseSectionSet<SectionFlag>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Starts with no sections, for a binder to build the object and then fill it through
     * setSections.
     */
    private SectionSet()
    {
      super(java.util.EnumSet.noneOf(SectionFlag.class));
    }

    /** The sections as a web service call names them. */
    @XmlElement(name = "sections")
    private SectionFlag[] getSections()
    {
      // The flags come out in the enum's declaration order, whatever order they were given in.
      return getEnumSet().toArray(new SectionFlag[0]);
    }

    private void setSections(SectionFlag[] flags)
    {
      // Adds to the flags already held rather than replacing them, so setting [PROPERTIES] and
      // then [HISTORY] leaves both.
      getEnumSet().addAll(java.util.Arrays.asList(flags));
    }

    private SectionSet(java.util.EnumSet<SectionFlag> set)
    {
      super(set);
    }

    /**
     * Resolves to BaseSectionSet.of; for example of(HISTORY, HISTORY) gives a set of one.
     */
    public static SectionSet of(SectionFlag... flags)
    {
      return new SectionSet(of(SectionFlag.class, flags));
    }

    public static SectionSet allExcept(SectionFlag... flags)
    {
      // allExcept(HISTORY) gives PROPERTIES, FIELDVALUES and PERMISSIONS.
      return new SectionSet(allExcept(SectionFlag.class, flags));
    }

    public static SectionSet all()
    {
      // No flags excluded, so all four sections.
      return allExcept();
    }
  }

  /** The value of one field of a document, by the field's id or name. */
  public static class FieldValue implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when the value is made by name only.
     */
    private long id;
    private String name;
    /**
     * Null unless given, in which case getTypedValue works the type out from the value.
     */
    private FieldType type;
    /**
     * Held as a plain Object; its class is whatever the caller put in.
     */
    private Object value;

    public FieldValue()
    {
    }

    /**
     * Names the field by name only: id stays 0 and type null.
     */
    public FieldValue(String name, Object value)
    {
      this.name = name;
      this.value = value;
    }

    /**
     * Names the field by id and type: name stays null.
     */
    public FieldValue(long id, FieldType type, Object value)
    {
      this.id = id;
      this.type = type;
      this.value = value;
    }

    /**
     * Copies id, name and type from the field's definition.
     */
    public FieldValue(Application.FieldDefinition field, Object value)
    {
      this.id = field.getId();
      this.name = field.getName();
      this.type = field.getType();
      this.value = value;
    }

    public long getId()
    {
      return id;
    }

    public void setId(long id)
    {
      this.id = id;
    }

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
    }

    public FieldType getType()
    {
      return type;
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public Object getValue()
    {
      return value;
    }

    public void setValue(Object value)
    {
      this.value = value;
    }

    /** The value as text; null for none. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getStringValue()
    {
      // Uses the value's own toString, so an Integer 42 becomes "42".
      return (value == null) ? null : value.toString();
    }

    /** The value with its field type. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public TypedValue getTypedValue()
    {
      // A type given with the value wins; without one, the type is derived from the value by
      // TypedValue.typeOfValue, so for a value made by name only the type is always derived.
      return new TypedValue((type == null) ? TypedValue.typeOfValue(value) : type, value);
    }
  }

  /** The rights the current user holds on a document. */
  public static class Permissions extends BasePermissions
  {
    private static final long serialVersionUID = 1L;
    /**
     * These eight are the keys setAll and getIpmManagedDocSecurity go through, in this order; each
     * has a public getX and setX below, which getPermission and setPermission find by name.
     */
    static final java.util.List<Permission> AVAILABLE = java.util.Arrays.asList(Permission.VIEW, Permission.WRITE,
      Permission.DELETE, Permission.GRANTACCESS, Permission.LOCKADMINISTRATOR, Permission.ANNOTATESTANDARD,
      Permission.ANNOTATERESTRICTED, Permission.ANNOTATEHIDDEN);

    /**
     * Each right is kept as 1 or 0.
     */
    short view;
    short write;
    short delete;
    short grantAccess;
    short lockAdministrator;
    short annotateStandard;
    short annotateRestricted;
    short annotateHidden;

    /**
     * All eight rights start at 0.
     */
    public Permissions()
    {
      this(false);
    }

    /**
     * Registers the eight rights before setting them, since setAll touches only registered ones;
     * true grants all eight.
     */
    public Permissions(boolean all)
    {
      addPermissions(AVAILABLE);
      setAll(all);
    }

    public boolean getView()
    {
      return convertShortToBool(view);
    }

    public void setView(boolean b)
    {
      view = convertBoolToShort(b);
    }

    public boolean getWrite()
    {
      return convertShortToBool(write);
    }

    public void setWrite(boolean b)
    {
      write = convertBoolToShort(b);
    }

    public boolean getDelete()
    {
      return convertShortToBool(delete);
    }

    public void setDelete(boolean b)
    {
      delete = convertBoolToShort(b);
    }

    public boolean getGrantAccess()
    {
      return convertShortToBool(grantAccess);
    }

    public void setGrantAccess(boolean b)
    {
      grantAccess = convertBoolToShort(b);
    }

    public boolean getLockAdministrator()
    {
      return convertShortToBool(lockAdministrator);
    }

    public void setLockAdministrator(boolean b)
    {
      lockAdministrator = convertBoolToShort(b);
    }

    public boolean getAnnotateStandard()
    {
      return convertShortToBool(annotateStandard);
    }

    public void setAnnotateStandard(boolean b)
    {
      annotateStandard = convertBoolToShort(b);
    }

    public boolean getAnnotateRestricted()
    {
      return convertShortToBool(annotateRestricted);
    }

    public void setAnnotateRestricted(boolean b)
    {
      annotateRestricted = convertBoolToShort(b);
    }

    public boolean getAnnotateHidden()
    {
      return convertShortToBool(annotateHidden);
    }

    public void setAnnotateHidden(boolean b)
    {
      annotateHidden = convertBoolToShort(b);
    }
  }

  /** What the repository keeps of a document besides its field values. */
  @XmlType(name = "DocumentProperties")
  public static class Properties implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private long applicationId;
    private String applicationName;
    private String docUrl;
    private long batchId;
    private long version;
    private boolean isLatestVersion;
    private java.util.Date createDate;
    private String creator;
    private String lastModifiedBy;
    private java.util.Date lastModifiedDate;
    private String status;
    private String lockedBy;
    private boolean isRedacted;
    /**
     * Has no getIs accessor; its JSON name is set by the annotation on isFastCheckIn.
     */
    private boolean fastCheckIn;
    private String mimeType;
    private long size;
    private String volumeName;
    private java.util.Date volumeDate;

    /**
     * Plain accessors; none of them checks or converts its value.
     */
    public long getApplicationId() { return applicationId; }
    public void setApplicationId(long applicationId) { this.applicationId = applicationId; }
    public String getApplicationName() { return applicationName; }
    public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
    public String getDocUrl() { return docUrl; }
    public void setDocUrl(String docUrl) { this.docUrl = docUrl; }
    public long getBatchId() { return batchId; }
    public void setBatchId(long batchId) { this.batchId = batchId; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public boolean getIsLatestVersion() { return isLatestVersion; }
    public void setIsLatestVersion(boolean isLatestVersion) { this.isLatestVersion = isLatestVersion; }
    public java.util.Date getCreateDate() { return createDate; }
    public void setCreateDate(java.util.Date createDate) { this.createDate = createDate; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getLastModifiedBy() { return lastModifiedBy; }
    public void setLastModifiedBy(String lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }
    public java.util.Date getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(java.util.Date lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getLockedBy() { return lockedBy; }
    public void setLockedBy(String lockedBy) { this.lockedBy = lockedBy; }
    public boolean getIsRedacted() { return isRedacted; }
    public void setIsRedacted(boolean isRedacted) { this.isRedacted = isRedacted; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getVolumeName() { return volumeName; }
    public void setVolumeName(String volumeName) { this.volumeName = volumeName; }
    public java.util.Date getVolumeDate() { return volumeDate; }
    public void setVolumeDate(java.util.Date volumeDate) { this.volumeDate = volumeDate; }
    /**
     * Hidden from Jackson so the flag is written once, as isLatestVersion through
     * getIsLatestVersion, and not a second time as latestVersion.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean isLatestVersion() { return isLatestVersion; }
    /**
     * Likewise, isRedacted reaches Jackson only through getIsRedacted.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean isRedacted() { return isRedacted; }
    /** Whether a new document is checked in without waiting for the repository to index it. */
    @com.fasterxml.jackson.annotation.JsonProperty("fastCheckIn")
    public boolean isFastCheckIn() { return fastCheckIn; }
    public void setFastCheckIn(boolean fastCheckIn) { this.fastCheckIn = fastCheckIn; }
  }

  /**
   * Unlike the definitions' numeric ids, a document's id is text.
   */
  private String id;
  private String name;
  private Properties properties;
  /**
   * No initializer, so field values, like permissions and history, are null until set.
   */
  private List<FieldValue> fieldValues;
  private Permissions permissions;
  private List<AuditEvent> history;

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }

  /**
   * Returns the held list itself; null until setFieldValues is called.
   */
  public List<FieldValue> getFieldValues()
  {
    return fieldValues;
  }

  public void setFieldValues(List<FieldValue> fieldValues)
  {
    this.fieldValues = fieldValues;
  }

  public Permissions getPermissions()
  {
    return permissions;
  }

  public void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }

  /**
   * Returns the list itself, so callers changing it change the document's history; null until set.
   */
  public List<AuditEvent> getHistory()
  {
    return history;
  }

  public void setHistory(List<AuditEvent> history)
  {
    this.history = history;
  }

  /** The entry as imaging keeps it: the member and a copy of its rights on the documents. */
  public static Application.DocumentSecurity getIpmManagedDocSecurity(Application.DocumentSecurity security)
  {
    // Starts with all eight rights at 0, then reads each from the given entry.
    Permissions copy = new Permissions(false);
    // Loops over the copy's keys, so only the eight document rights are copied; an entry whose
    // permissions lack a public getter for one of them makes getPermission throw
    // IllegalArgumentException.
    for (BasePermissions.Permission p : copy.getKeys())
    {
      // Each value is read by reflection through the given permissions' getter and written through
      // this copy's setter.
      copy.setPermission(p, security.getPermissions().getPermission(p));
    }
    // The new entry holds the copy, so later changes to the given entry's rights don't reach it.
    return new Application.DocumentSecurity(security.getSecurityMember(), copy);
  }
}
