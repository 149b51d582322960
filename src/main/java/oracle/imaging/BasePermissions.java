/*
 * A set of yes/no permissions. Each kind of permissions names the ones it holds; they are read and
 * written through the subclass's getX/setX accessors of the permission's property name.
 */
package oracle.imaging;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BasePermissions implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Each constant carries the property name its accessors are built from; the constant's own name
   * only labels errors.
   */
  public static enum Permission
  {
    VIEW("view"), WRITE("write"), MODIFY("modify"), DELETE("delete"), GRANTACCESS("grantAccess"),
    LOCKADMINISTRATOR("lockAdministrator"), ANNOTATESTANDARD("annotateStandard"), ANNOTATERESTRICTED("annotateRestricted"),
    ANNOTATEHIDDEN("annotateHidden"), ADMINISTRATOR("administrator"), CREATE("create");

    private final String propName;

    Permission(String propName)
    {
      this.propName = propName;
    }

    public String getPropName()
    {
      return propName;
    }
  }

  /**
   * Transient, so after Java deserialization the list is null rather than empty, which is why
   * setAll checks for null.
   */
  private transient List<Permission> permissions = new ArrayList<Permission>();

  protected void addPermissions(List<Permission> list)
  {
    permissions.addAll(list);
  }

  public List<Permission> getKeys()
  {
    return permissions;
  }

  /**
   * Permissions are held as shorts, 1 for granted and 0 for not; any nonzero short reads back as
   * granted.
   */
  protected static short convertBoolToShort(boolean b)
  {
    return (short) (b ? 1 : 0);
  }

  protected static boolean convertShortToBool(short s)
  {
    return s != 0;
  }

  private static String accessor(String prefix, Permission p)
  {
    // Capitalizes only the first letter, so prefix "set" and lockAdministrator give
    // setLockAdministrator.
    return prefix + Character.toUpperCase(p.getPropName().charAt(0)) + p.getPropName().substring(1);
  }

  public boolean getPermission(Permission permission)
  {
    try
    {
      // getMethod finds only public accessors; a permission the subclass has no getter for ends in
      // IllegalArgumentException carrying the constant's name.
      Method m = getClass().getMethod(accessor("get", permission));
      return (Boolean) m.invoke(this);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(permission.name(), e);
    }
  }

  public void setPermission(Permission permission, boolean value)
  {
    try
    {
      // The setter must take a primitive boolean; one taking Boolean is not found.
      Method m = getClass().getMethod(accessor("set", permission), boolean.class);
      m.invoke(this, value);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(permission.name(), e);
    }
  }

  public void setAll(boolean value)
  {
    if (permissions == null)
    {
      return;
    }
    // Touches only the permissions the subclass registered through addPermissions.
    for (Permission p : permissions)
    {
      setPermission(p, value);
    }
  }
}
