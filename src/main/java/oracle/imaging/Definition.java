/*
 * The common part of the stored definitions (connections, applications, searches, inputs): an id
 * and name, a description, the security entries that grant members rights on it, and the rights
 * the current user holds on it.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Definition")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Definition implements Serializable
{
  private static final long serialVersionUID = 1L;

  private long id;
  private String name;
  private String description;
  private List<Security> security = new ArrayList<Security>();
  private Permissions permissions;
  private transient List<AuditEvent> history = new ArrayList<AuditEvent>();

  protected Definition()
  {
  }

  protected Definition(String name)
  {
    this.name = name;
  }

  /** The name of the kind of definition, as listings and the security store name it: its class's simple name. */
  public String getDefinitionTypeName()
  {
    return getClass().getSimpleName();
  }

  /** The system area whose rights govern creating this kind of definition. */
  public abstract SystemSecurity.SystemArea getDefinitionSecurityArea();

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

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public NameId toNameId()
  {
    return new NameId(id, name);
  }

  public List<Security> getSecurity()
  {
    return security;
  }

  public void setSecurity(List<Security> security)
  {
    this.security = security;
  }

  /** The changes made to the definition that were recorded; the definitions keep none here. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public List<AuditEvent> getHistory()
  {
    return history;
  }

  public Permissions getPermissions()
  {
    return permissions;
  }

  public void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }

  @Override
  public String toString()
  {
    return getDefinitionTypeName() + " " + toNameId();
  }

  /** The rights a member holds on a definition. */
  @XmlType(name = "DefinitionPermissions")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Permissions extends BasePermissions
  {
    private static final long serialVersionUID = 1L;
    static final List<Permission> AVAILABLE =
      Arrays.asList(Permission.VIEW, Permission.MODIFY, Permission.DELETE, Permission.GRANTACCESS);

    short view;
    short modify;
    short delete;
    short grantAccess;

    public Permissions()
    {
      this(false);
    }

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

    public boolean getModify()
    {
      return convertShortToBool(modify);
    }

    public void setModify(boolean b)
    {
      modify = convertBoolToShort(b);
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

    @Override
    public String toString()
    {
      return "[view=" + getView() + ",modify=" + getModify() + ",delete=" + getDelete() + ",grantAccess=" + getGrantAccess() + "]";
    }
  }

  /** One member's rights on a definition. */
  @XmlType(name = "DefinitionSecurity")
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Security extends BaseSecurity
  {
    private static final long serialVersionUID = 1L;
    private Permissions permissions;

    public Security()
    {
      permissions = new Permissions();
    }

    public Security(SecurityMember member, boolean allowAll)
    {
      super(member);
      permissions = new Permissions(allowAll);
    }

    public Security(SecurityMember member, Permissions permissions)
    {
      super(member);
      this.permissions = permissions;
    }

    @Override
    public Permissions getPermissions()
    {
      return permissions;
    }

    public void setPermissions(Permissions permissions)
    {
      this.permissions = permissions;
    }
  }
}
