/*
 * An input: where documents to file come from, how their data maps to the fields of the target
 * application, and whether the input agent takes them now.
 */
package oracle.imaging;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means XML binds the fields below, not the getters. The definition adds three parts
 * to what Definition holds, and each part starts null: properties, source properties and mappings.
 */
@XmlRootElement(name = "input")
@XmlType(name = "Input")
@XmlAccessorType(XmlAccessType.FIELD)
public class Input extends Definition
{
  private static final long serialVersionUID = 1L;

  /**
   * The abilities are for permissions on one input; Search declares a list of the same names.
   */
  public static enum Ability
  {
    VIEW, MODIFY, DELETE, GRANTACCESS
  }

  /**
   * The parts of an input that a SectionSet names.
   */
  public static enum SectionFlag
  {
    NAME, DESCRIPTION, PROPERTIES, SOURCE_PROPERTIES, MAPPINGS, SECURITY, PERMISSIONS, HISTORY
  }

  public static enum StateFlag
  {
    ONLINE, PRIORITY
  }

  /**
   * An EnumSet of SectionFlag kept by BaseSectionSet; callers build one through the static
   * factories, and XML fills one through the private constructor and sections accessor below.
   */
  public static class SectionSet extends BaseSectionSet<SectionFlag>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Starts with no flags, so a set read from XML holds exactly the flags that setSections adds.
     */
    private SectionSet()
    {
      super(java.util.EnumSet.noneOf(SectionFlag.class));
    }

    /** The sections as a web service call names them. */
    @XmlElement(name = "sections")
    private SectionFlag[] getSections()
    {
      // The array follows the EnumSet's iteration order, which is the order the flags are declared
      // in, so NAME always comes before MAPPINGS.
      return getEnumSet().toArray(new SectionFlag[0]);
    }

    private void setSections(SectionFlag[] flags)
    {
      // Adds to the flags already held instead of replacing them, and a flag listed twice is kept
      // once; a null array throws NullPointerException in Arrays.asList.
      getEnumSet().addAll(java.util.Arrays.asList(flags));
    }

    private SectionSet(java.util.EnumSet<SectionFlag> set)
    {
      super(set);
    }

    public static SectionSet of(SectionFlag... flags)
    {
      // For example, of(NAME, MAPPINGS) builds a set that holds those two flags.
      return new SectionSet(of(SectionFlag.class, flags));
    }

    public static SectionSet allExcept(SectionFlag... flags)
    {
      // Passes the excluded flags on to the inherited allExcept, which makes the set.
      return new SectionSet(allExcept(SectionFlag.class, flags));
    }

    public static SectionSet all()
    {
      // Calls allExcept with an empty list of exclusions.
      return allExcept();
    }
  }

  /** Whether the input agent takes the input's data, and at what priority. */
  @javax.xml.bind.annotation.XmlType(name = "InputProperties")
  public static class Properties implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * A new Properties starts offline (false) with priority 0 until the setters run.
     */
    private boolean online;
    private int priority;

    public boolean isOnline()
    {
      return online;
    }

    public void setOnline(boolean online)
    {
      this.online = online;
    }

    public int getPriority()
    {
      return priority;
    }

    public void setPriority(int priority)
    {
      this.priority = priority;
    }
  }

  /** The input source plug-in that finds the input's data. */
  public static class SourceProperties implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * The source's name and its settings together pick out the data; each field starts null except
     * the settings map.
     */
    private String inputSource;
    private String dataSource;
    /**
     * Starts as an empty HashMap. setProperties puts the caller's map in its place, so the
     * property methods then read and change that map.
     */
    private java.util.Map<String, String> properties = new java.util.HashMap<String, String>();
    private String dataSample;

    public String getInputSource()
    {
      return inputSource;
    }

    public void setInputSource(String inputSource)
    {
      this.inputSource = inputSource;
    }

    /** Which of the source's data the input files, such as the CSV source's file name pattern (*.txt). */
    public String getDataSource()
    {
      return dataSource;
    }

    public void setDataSource(String dataSource)
    {
      this.dataSource = dataSource;
    }

    public java.util.Map<String, String> getProperties()
    {
      return properties;
    }

    public void setProperties(java.util.Map<String, String> properties)
    {
      this.properties = properties;
    }

    /** A setting of the input source, such as its Delimiter. */
    public String getProperty(String name)
    {
      // Null when the name was never set, or when it was set to null; HashMap does not tell these
      // two cases apart.
      return properties.get(name);
    }

    public void setProperty(String name, String value)
    {
      // Replaces any earlier value stored under the same name.
      properties.put(name, value);
    }

    public void removeProperty(String name)
    {
      properties.remove(name);
    }

    /** A sample of the data source's text that the input's definition was made from. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getDataSample()
    {
      return dataSample;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setDataSample(String dataSample)
    {
      this.dataSample = dataSample;
    }
  }

  /** The target application and how the input's sections fill its fields. */
  public static class Mappings implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private NameId application;
    private String fileInputSection;
    /**
     * Starts empty, so a new Mappings fills no fields.
     */
    private List<FieldMap> primaryMappings = new ArrayList<FieldMap>();

    public NameId getApplication()
    {
      return application;
    }

    public void setApplication(NameId application)
    {
      this.application = application;
    }

    public String getFileInputSection()
    {
      return fileInputSection;
    }

    public void setFileInputSection(String fileInputSection)
    {
      this.fileInputSection = fileInputSection;
    }

    public List<FieldMap> getPrimaryMappings()
    {
      return primaryMappings;
    }

    public void setPrimaryMappings(List<FieldMap> primaryMappings)
    {
      this.primaryMappings = primaryMappings;
    }

    /** The mapping that fills the field (by its id, else its name); null for none. */
    public FieldMap getMappingIfExists(Application.FieldDefinition field)
    {
      // Checks the mappings in list order and returns the first match, so only the earliest of two
      // maps for one field is ever found.
      for (FieldMap map : primaryMappings)
      {
        NameId mapped = map.getApplicationField();
        // The && binds before the ||, so a map matches on equal non-zero ids, or else on equal
        // names. With field id 7 and name "Amount", a map naming id 7 matches; a map naming id 0
        // and "Amount" matches by name. An id of 0 never matches by id, and a field with a null
        // name matches only by id.
        if (mapped != null && (mapped.getId() == field.getId() && field.getId() != 0
          || field.getName() != null && field.getName().equals(mapped.getName())))
        {
          return map;
        }
      }
      return null;
    }
  }

  /** The input section that fills one application field. */
  public static class FieldMap implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private String inputSection;
    private NameId applicationField;
    private String dateFormat;
    /**
     * A boxed Boolean that starts false; setUseDefault can store null, and getUseDefault then
     * returns null.
     */
    private Boolean useDefault = false;

    public String getInputSection()
    {
      return inputSection;
    }

    public void setInputSection(String inputSection)
    {
      this.inputSection = inputSection;
    }

    public NameId getApplicationField()
    {
      return applicationField;
    }

    public void setApplicationField(NameId applicationField)
    {
      this.applicationField = applicationField;
    }

    public String getDateFormat()
    {
      return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
      this.dateFormat = dateFormat;
    }

    public Boolean getUseDefault()
    {
      return useDefault;
    }

    public void setUseDefault(Boolean useDefault)
    {
      this.useDefault = useDefault;
    }

    /** Whether the field takes its default when the section is empty (useDefault). */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setDefaultValue(boolean useDefault)
    {
      // Writes the same field as setUseDefault but takes a primitive, so it never stores null;
      // JsonIgnore keeps it out of JSON binding.
      this.useDefault = useDefault;
    }

    public FieldMap()
    {
    }

    /**
     * Leaves dateFormat null and useDefault false.
     */
    public FieldMap(String inputSection, NameId applicationField)
    {
      this.inputSection = inputSection;
      this.applicationField = applicationField;
    }
  }

  /** A change of the input's online state or priority. */
  public static class StateUpdate implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private StateFlag field;
    /**
     * The value is kept untyped, and nothing here checks it against the flag in field.
     */
    private Object value;

    public StateFlag getField()
    {
      return field;
    }

    public void setField(StateFlag field)
    {
      this.field = field;
    }

    public Object getValue()
    {
      return value;
    }

    public void setValue(Object value)
    {
      this.value = value;
    }

    public StateUpdate()
    {
    }

    public StateUpdate(StateFlag field, Object value)
    {
      this.field = field;
      this.value = value;
    }
  }

  /**
   * The three parts start null, so a new Input carries none of them until its setters run.
   */
  private Properties properties;
  private SourceProperties sourceProperties;
  private Mappings mappings;

  public Properties getProperties()
  {
    return properties;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }

  public SourceProperties getSourceProperties()
  {
    return sourceProperties;
  }

  public void setSourceProperties(SourceProperties sourceProperties)
  {
    this.sourceProperties = sourceProperties;
  }

  public Mappings getMappings()
  {
    return mappings;
  }

  public void setMappings(Mappings mappings)
  {
    this.mappings = mappings;
  }

  public Input()
  {
  }

  public Input(String name)
  {
    super(name);
  }

  @Override
  public String getDefinitionTypeName()
  {
    // The type name is the fixed word "Input", not taken from the class.
    return "Input";
  }

  @Override
  public SystemSecurity.SystemArea getDefinitionSecurityArea()
  {
    // Inputs answer to the INPUTS area of system security; Search answers to SEARCHES.
    return SystemSecurity.SystemArea.INPUTS;
  }
}
