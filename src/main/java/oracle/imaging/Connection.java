/*
 * A stored connection to a content repository or a workflow server: its type in the properties
 * and its settings as name/value details.
 */
package oracle.imaging;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds this class's fields directly, not its accessors.
 */
@XmlRootElement(name = "connection")
@XmlType(name = "Connection")
@XmlAccessorType(XmlAccessType.FIELD)
public class Connection extends Definition
{
  private static final long serialVersionUID = 1L;

  public static enum ConnectionType
  {
    REPOSITORY, WORKFLOW, CUSTOM
  }

  /**
   * The value listConnections takes to choose which connections to list.
   */
  public static enum Ability
  {
    VIEW, MODIFY, DELETE, GRANTACCESS, REPOSITORY, WORKFLOW
  }

  public static enum SectionFlag
  {
    NAME, DESCRIPTION, PROPERTIES, DETAILS, SECURITY, PERMISSIONS, HISTORY
  }

  /** Which sections of a connection a call reads. */
  public static class SectionSet extends BaseSectionSet<SectionFlag>
  {
    private static final long serialVersionUID = 1L;

    /**
     * Private, so a section set comes only from of, allExcept or all.
     */
    private SectionSet(java.util.EnumSet<SectionFlag> set)
    {
      super(set);
    }

    public static SectionSet of(SectionFlag... flags)
    {
      // The two-argument call resolves to BaseSectionSet.of, not back to this varargs method.
      return new SectionSet(of(SectionFlag.class, flags));
    }

    public static SectionSet allExcept(SectionFlag... flags)
    {
      return new SectionSet(allExcept(SectionFlag.class, flags));
    }

    public static SectionSet all()
    {
      // No flags excluded, so all seven sections.
      return allExcept();
    }
  }

  /** The connection's settings. */
  public static class Details extends HashMap<String, String>
  {
    private static final long serialVersionUID = 1L;

    /** The id of the connection the details belong to (0 for one not stored yet). */
    private long connectionId;

    public long getConnectionId()
    {
      return connectionId;
    }

    public void setConnectionId(long connectionId)
    {
      this.connectionId = connectionId;
    }

    /** A copy to change without changing these details. */
    public Details getDetailsCopy()
    {
      // The entries are copied into a new map, which shares the same string keys and values.
      Details copy = new Details();
      copy.putAll(this);
      // putAll copies only map entries, so the id is carried over separately.
      copy.connectionId = connectionId;
      return copy;
    }
  }

  @XmlType(name = "ConnectionProperties")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Properties implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
    private ConnectionType type;

    public Properties()
    {
    }

    public Properties(ConnectionType type)
    {
      this.type = type;
    }

    public ConnectionType getType()
    {
      return type;
    }

    public void setType(ConnectionType type)
    {
      this.type = type;
    }
  }

  /**
   * Null until set; no constructor sets it.
   */
  private Properties properties;
  /**
   * Starts empty with connectionId 0, so it carries no connection's id until set.
   */
  private Details details = new Details();

  public Connection()
  {
  }

  public Connection(String name)
  {
    super(name);
  }

  public Connection(long id, String name)
  {
    super(name);
    // The id is set after the name, since Definition has no constructor that takes both.
    setId(id);
  }


  @Override
  public SystemSecurity.SystemArea getDefinitionSecurityArea()
  {
    // Creating connections is governed by the rights on the CONNECTIONS area.
    return SystemSecurity.SystemArea.CONNECTIONS;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }

  public Details getDetails()
  {
    return details;
  }

  public void setDetails(Details details)
  {
    this.details = details;
  }
}
