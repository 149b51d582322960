/*
 * An identifier of a definition by number and name.
 */
package oracle.imaging;

public abstract class BaseId
{
  /** Orders ids by their number. */
  public static final java.util.Comparator<BaseId> ID_COMPARATOR = new java.util.Comparator<BaseId>() {
    public int compare(BaseId a, BaseId b)
    {
      return Long.compare(a.getId(), b.getId());
    }
  };

  /** Orders ids by their name, ignoring case. */
  public static final java.util.Comparator<BaseId> NAME_COMPARATOR = new java.util.Comparator<BaseId>() {
    public int compare(BaseId a, BaseId b)
    {
      return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
    }
  };

  public abstract NameId toNameId();

  public abstract void setId(long id);

  public abstract long getId();

  public abstract void setName(String name);

  public abstract String getName();

  /** The name without surrounding blanks, or null when nothing is left. */
  protected String nameTrimOrNull(String name)
  {
    if (name == null)
    {
      return null;
    }
    String trimmed = name.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof BaseId))
    {
      return false;
    }
    BaseId other = (BaseId) o;
    return getId() == other.getId() && (getName() == null ? other.getName() == null : getName().equals(other.getName()));
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(getId());
  }

  @Override
  public String toString()
  {
    return getId() + ":" + getName();
  }
}
