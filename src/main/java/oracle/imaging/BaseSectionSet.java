/*
 * The sections of a definition or document that a call reads or returns.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.EnumSet;

public abstract class BaseSectionSet<F extends Enum<F>> implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The set is kept and returned as is, so changes made through getEnumSet change this section
   * set.
   */
  private EnumSet<F> enumSet;

  protected BaseSectionSet(EnumSet<F> enumSet)
  {
    this.enumSet = enumSet;
  }

  public EnumSet<F> getEnumSet()
  {
    return enumSet;
  }

  public boolean contains(F flag)
  {
    return enumSet.contains(flag);
  }

  public int size()
  {
    return enumSet.size();
  }

  protected static <F extends Enum<F>> EnumSet<F> of(Class<F> type, F[] flags)
  {
    // Duplicate flags collapse; an empty array yields an empty set.
    EnumSet<F> set = EnumSet.noneOf(type);
    for (F f : flags)
    {
      set.add(f);
    }
    return set;
  }

  protected static <F extends Enum<F>> EnumSet<F> allExcept(Class<F> type, F[] flags)
  {
    // The complement of the named flags: with none named, every flag of the enum, which is how the
    // subclasses' all() is built.
    return EnumSet.complementOf(of(type, flags));
  }

  @Override
  public String toString()
  {
    return enumSet.toString();
  }
}
