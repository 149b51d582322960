/*
 * An application: the kind of documents one repository holds, with their field definitions, the
 * rights on its documents, its lifecycle policy and the workflow its documents go to.
 */
package oracle.imaging;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Models one application definition for XML and JSON exchange: its repository properties, its
 * field definitions, each member's rights on its documents, the document permissions, its
 * lifecycle policy and its workflow configuration. Nested classes hold each section, and
 * SectionSet, built from SectionFlag values, names a group of sections. The field definition and
 * document security lists start empty, while properties, permissions, lifecycle policy and
 * workflow configuration stay null until set. Getters hand out the stored objects themselves, so a
 * caller that changes one changes the application.
 */
@XmlRootElement(name = "application")
@XmlType(name = "Application")
@XmlAccessorType(XmlAccessType.FIELD)
public class Application extends Definition
{
  private static final long serialVersionUID = 1L;

  public static enum Ability
  {
    VIEW, MODIFY, DELETE, GRANTACCESS, VIEWDOCUMENT, CREATEDOCUMENT
  }

  /**
   * PROPERTIES, FIELDDEFINITIONS, DOCUMENTSECURITY, DOCUMENTPERMISSIONS, LIFECYCLEPOLICY and
   * WORKFLOWCONFIG share their names with fields of this class, while NAME, DESCRIPTION, SECURITY,
   * PERMISSIONS and HISTORY have no field here.
   */
  public static enum SectionFlag
  {
    NAME, DESCRIPTION, PROPERTIES, FIELDDEFINITIONS, SECURITY, DOCUMENTSECURITY, DOCUMENTPERMISSIONS, PERMISSIONS, LIFECYCLEPOLICY, WORKFLOWCONFIG, HISTORY
  }

  /**
   * Wraps an EnumSet of SectionFlag; the constructor is private, so the three factories below are
   * the only way to build one.
   */
  public static class SectionSet extends BaseSectionSet<SectionFlag>
  {
    private static final long serialVersionUID = 1L;

    private SectionSet(java.util.EnumSet<SectionFlag> set)
    {
      super(set);
    }

    public static SectionSet of(SectionFlag... flags)
    {
      // Passes SectionFlag.class to the inherited static of, which builds the EnumSet this set
      // wraps; an EnumSet needs its element class, which an empty flags array cannot supply.
      return new SectionSet(of(SectionFlag.class, flags));
    }

    public static SectionSet allExcept(SectionFlag... flags)
    {
      return new SectionSet(allExcept(SectionFlag.class, flags));
    }

    public static SectionSet all()
    {
      // Calls allExcept with an empty exclusion list instead of naming each flag, so a flag added
      // to SectionFlag needs no change here.
      return allExcept();
    }
  }

  /** Where the application keeps its documents. */
  @javax.xml.bind.annotation.XmlType(name = "ApplicationProperties")
  public static class Properties implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * The repository the application's documents go to, by id and name.
     */
    private NameId repository;
    private boolean fullTextSearch;
    private boolean fastCheckIn;

    /** Whether documents are checked in without waiting for the repository to index them. */
    @com.fasterxml.jackson.annotation.JsonProperty("fastCheckIn")
    public boolean isFastCheckIn()
    {
      return fastCheckIn;
    }

    public void setFastCheckIn(boolean fastCheckIn)
    {
      this.fastCheckIn = fastCheckIn;
    }

    public NameId getRepository()
    {
      return repository;
    }

    public void setRepository(NameId repository)
    {
      this.repository = repository;
    }

    /** Whether searches of the application's documents may look into their text. */
    public boolean isFullTextSearch()
    {
      return fullTextSearch;
    }

    public void setFullTextSearch(boolean fullTextSearch)
    {
      this.fullTextSearch = fullTextSearch;
    }
  }

  /** A field of the application's documents. */
  public static class FieldDefinition extends BaseId implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private FieldType type;
    private int length;
    private int scale;
    private boolean required;
    /**
     * Null when the field has no default; either setDefaultValue overload sets it.
     */
    private TypedValue defaultValue;
    private PickList pickList;

    public FieldDefinition()
    {
    }

    public FieldDefinition(String name, FieldType type)
    {
      this.name = name;
      this.type = type;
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

    public void setType(FieldType type)
    {
      this.type = type;
    }

    public int getLength()
    {
      return length;
    }

    public void setLength(int length)
    {
      this.length = length;
    }

    public int getScale()
    {
      return scale;
    }

    public void setScale(int scale)
    {
      this.scale = scale;
    }

    public boolean isRequired()
    {
      return required;
    }

    public void setRequired(boolean required)
    {
      this.required = required;
    }

    private boolean indexed;

    /** Whether the repository indexes the field for searches. */
    public boolean isIndexed()
    {
      return indexed;
    }

    public void setIndexed(boolean indexed)
    {
      this.indexed = indexed;
    }

    public TypedValue getDefaultValue()
    {
      return defaultValue;
    }

    /**
     * With two setters named setDefaultValue, this annotation and the JsonIgnore on the Object
     * overload make Jackson bind JSON through the TypedValue one.
     */
    @com.fasterxml.jackson.annotation.JsonSetter("defaultValue")
    public void setDefaultValue(TypedValue defaultValue)
    {
      this.defaultValue = defaultValue;
    }

    /** A plain value as the default, of the field type its class gives (a typed value as it is). */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setDefaultValue(Object defaultValue)
    {
      // A bare null argument resolves to the TypedValue overload, so the null branch here runs
      // only for a null held in an Object variable; a String such as A1 is wrapped, while a
      // TypedValue is stored as it is.
      this.defaultValue = (defaultValue == null || defaultValue instanceof TypedValue) ? (TypedValue) defaultValue
        : new TypedValue(defaultValue);
    }

    public PickList getPickList()
    {
      return pickList;
    }

    public void setPickList(PickList pickList)
    {
      this.pickList = pickList;
    }

    public NameId toNameId()
    {
      // Pairs the id, which stays 0 until setId is called, with the name.
      return new NameId(id, name);
    }
  }

  /** One member's rights on the documents of an application (in XML its member and rights). */
  @javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
  public static class DocumentSecurity extends BaseSecurity
  {
    private static final long serialVersionUID = 1L;
    /**
     * Never null after the first two constructors; the third stores the object it is given, null
     * included.
     */
    private Document.Permissions permissions;

    public DocumentSecurity()
    {
      // Built with false, the same as the two-argument constructor with allowAll false.
      permissions = new Document.Permissions(false);
    }

    public DocumentSecurity(SecurityMember member, boolean allowAll)
    {
      super(member);
      permissions = new Document.Permissions(allowAll);
    }

    public DocumentSecurity(SecurityMember member, Document.Permissions permissions)
    {
      super(member);
      this.permissions = permissions;
    }

    @Override
    public Document.Permissions getPermissions()
    {
      return permissions;
    }
  }

  /** Where the application's documents are kept. */
  public static class LifecyclePolicy implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private NameId volume;
    private List<StorageStage> storagePolicy;
    private String retentionPolicy;
    private String supportingContentVolume;

    public NameId getVolume()
    {
      return volume;
    }

    public void setVolume(NameId volume)
    {
      this.volume = volume;
    }

    /** The volumes the documents are stored on, stage by stage. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public List<StorageStage> getStoragePolicy()
    {
      return storagePolicy;
    }

    public void setStoragePolicy(List<StorageStage> storagePolicy)
    {
      this.storagePolicy = storagePolicy;
    }

    /**
     * JsonIgnore on a getter makes Jackson drop the whole property, setter included, unless
     * another accessor is explicitly included. So retentionPolicy, like storagePolicy and
     * supportingContentVolume, is neither written to nor read from JSON, while Java serialization
     * still carries the field.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getRetentionPolicy()
    {
      return retentionPolicy;
    }

    public void setRetentionPolicy(String retentionPolicy)
    {
      this.retentionPolicy = retentionPolicy;
    }

    /** The volume of the documents' supporting content. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getSupportingContentVolume()
    {
      return supportingContentVolume;
    }

    public void setSupportingContentVolume(String supportingContentVolume)
    {
      this.supportingContentVolume = supportingContentVolume;
    }
  }

  /** A stage of a storage policy: the volume its documents are kept on. */
  public static class StorageStage implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructor, as there is no setter; the no-argument constructor leaves it
     * null.
     */
    private String volumeName;

    public StorageStage()
    {
    }

    public StorageStage(String volumeName)
    {
      this.volumeName = volumeName;
    }

    public String getVolumeName()
    {
      return volumeName;
    }
  }

  /** The workflow a new document of the application goes to. */
  public static class WorkflowConfig implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * False until set, as boolean fields start false.
     */
    private boolean enabled;
    private NameId connection;
    private String compositeDn;
    private String service;
    private String operation;
    /**
     * Null until set, unlike the application's own lists, which start empty.
     */
    private List<PayloadItem> payloadMapping;

    public boolean isEnabled()
    {
      return enabled;
    }

    public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }

    public NameId getConnection()
    {
      return connection;
    }

    public void setConnection(NameId connection)
    {
      this.connection = connection;
    }

    public String getCompositeDn()
    {
      return compositeDn;
    }

    public void setCompositeDn(String compositeDn)
    {
      this.compositeDn = compositeDn;
    }

    public String getService()
    {
      return service;
    }

    public void setService(String service)
    {
      this.service = service;
    }

    public String getOperation()
    {
      return operation;
    }

    public void setOperation(String operation)
    {
      this.operation = operation;
    }

    public List<PayloadItem> getPayloadMapping()
    {
      return payloadMapping;
    }

    public void setPayloadMapping(List<PayloadItem> payloadMapping)
    {
      this.payloadMapping = payloadMapping;
    }

    /**
     * One element of the workflow payload (its key, the element's path, and its XML type) and the
     * function that fills it, with that function's value (for DOCUMENT_FIELDVALUE, the field's name).
     */
    public static class PayloadItem implements java.io.Serializable
    {
      private static final long serialVersionUID = 1L;
      private String key;
      private String xmlType;
      private WorkflowFunction mappingFunction;
      private String value;

      public String getKey()
      {
        return key;
      }

      public void setKey(String key)
      {
        this.key = key;
      }

      public String getXmlType()
      {
        return xmlType;
      }

      public void setXmlType(String xmlType)
      {
        this.xmlType = xmlType;
      }

      public WorkflowFunction getMappingFunction()
      {
        return mappingFunction;
      }

      public void setMappingFunction(WorkflowFunction mappingFunction)
      {
        this.mappingFunction = mappingFunction;
      }

      public String getValue()
      {
        return value;
      }

      public void setValue(String value)
      {
        this.value = value;
      }

      @com.fasterxml.jackson.annotation.JsonIgnore
      public String getElement()
      {
        // The key is the element's path itself; JsonIgnore keeps this alias out of JSON, so the
        // key is written once.
        return key;
      }

      /** The application field that fills the element, if a field does. */
      @com.fasterxml.jackson.annotation.JsonIgnore
      public String getFieldName()
      {
        // Gives the value only for DOCUMENT_FIELDVALUE: with that function and the value Amount it
        // returns Amount, while any other function gives null even when a value is set.
        return (mappingFunction == WorkflowFunction.DOCUMENT_FIELDVALUE) ? value : null;
      }
    }
  }

  private Properties properties;
  /**
   * Starts empty so callers can add to the list at once.
   */
  private List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();
  private List<DocumentSecurity> documentSecurity = new ArrayList<DocumentSecurity>();
  private Document.Permissions documentPermissions;
  private LifecyclePolicy lifecyclePolicy;
  private WorkflowConfig workflowConfig;
  /**
   * Starts as a new context object, so getContextData is not null unless a caller sets null.
   */
  private oracle.imaging.repository.ApplicationContext contextData = new oracle.imaging.repository.ApplicationContext();

  public Properties getProperties()
  {
    return properties;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }

  public List<FieldDefinition> getFieldDefinitions()
  {
    // Returns the stored list, so adding to it changes the application's field definitions.
    return fieldDefinitions;
  }

  public void setFieldDefinitions(List<FieldDefinition> fieldDefinitions)
  {
    // Stores the list as given; passing null makes getFieldDefinitions return null.
    this.fieldDefinitions = fieldDefinitions;
  }

  public List<DocumentSecurity> getDocumentSecurity()
  {
    return documentSecurity;
  }

  public void setDocumentSecurity(List<DocumentSecurity> documentSecurity)
  {
    this.documentSecurity = documentSecurity;
  }

  public Document.Permissions getDocumentPermissions()
  {
    return documentPermissions;
  }

  public void setDocumentPermissions(Document.Permissions documentPermissions)
  {
    this.documentPermissions = documentPermissions;
  }

  public LifecyclePolicy getLifecyclePolicy()
  {
    return lifecyclePolicy;
  }

  public void setLifecyclePolicy(LifecyclePolicy lifecyclePolicy)
  {
    this.lifecyclePolicy = lifecyclePolicy;
  }

  public WorkflowConfig getWorkflowConfig()
  {
    return workflowConfig;
  }

  public void setWorkflowConfig(WorkflowConfig workflowConfig)
  {
    this.workflowConfig = workflowConfig;
  }

  public oracle.imaging.repository.ApplicationContext getContextData()
  {
    return contextData;
  }

  public void setContextData(oracle.imaging.repository.ApplicationContext contextData)
  {
    this.contextData = contextData;
  }

  /** Drops what of the application points back at it before a copy; its sections keep no such references here. */
  public void removeParentReferences()
  {
  }

  /**
   * JAXB needs a no-argument constructor to build the object while reading XML.
   */
  public Application()
  {
  }

  public Application(String name)
  {
    // Hands the name to Definition's constructor; the field initializers still set the sections as
    // in the no-argument case.
    super(name);
  }

  @Override
  public String getDefinitionTypeName()
  {
    // A fixed name for this type of definition, the same for every application.
    return "Application";
  }

  @Override
  public SystemSecurity.SystemArea getDefinitionSecurityArea()
  {
    // Ties every application definition to the APPLICATIONS area of the system security.
    return SystemSecurity.SystemArea.APPLICATIONS;
  }
}
