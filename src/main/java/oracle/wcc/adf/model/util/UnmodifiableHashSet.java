/* A hash set that refuses changes once wrapped. */
package oracle.wcc.adf.model.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Extending HashSet lets the set go wherever a HashSet is typed, and each mutator calls refuse
 * first.
 */
public final class UnmodifiableHashSet<E> extends HashSet<E>
{
  private final boolean m_Locked;

  private UnmodifiableHashSet(Collection<? extends E> items)
  {
    // During this super call the flag is still false, so the copy of the items is not refused.
    super(items);
    m_Locked = true;
  }

  public static <E> UnmodifiableHashSet<E> wrap(Set<E> set)
  {
    if (set == null)
    {
      // A null set gives null here, whereas emptySet gives a fresh empty locked set.
      return null;
    }
    // A set that is already locked comes back as itself, and any other set is copied.
    return set instanceof UnmodifiableHashSet ? (UnmodifiableHashSet<E>)set : new UnmodifiableHashSet<E>(set);
  }

  public static <E> UnmodifiableHashSet<E> emptySet()
  {
    return new UnmodifiableHashSet<E>(new HashSet<E>());
  }

  private void refuse()
  {
    if (m_Locked)
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Each of these mutators throws UnsupportedOperationException before the parent is reached.
   */
  @Override public boolean add(E e) { refuse(); return super.add(e); }
  @Override public boolean remove(Object o) { refuse(); return super.remove(o); }
  @Override public boolean addAll(Collection<? extends E> c) { refuse(); return super.addAll(c); }
  @Override public boolean removeAll(Collection<?> c) { refuse(); return super.removeAll(c); }
  @Override public boolean retainAll(Collection<?> c) { refuse(); return super.retainAll(c); }
  @Override public void clear() { refuse(); super.clear(); }
  @Override public boolean removeIf(Predicate<? super E> filter) { refuse(); return super.removeIf(filter); }

  @Override public Iterator<E> iterator()
  {
    final Iterator<E> it = super.iterator();
    return new Iterator<E>()
    {
      @Override public boolean hasNext() { return it.hasNext(); }
      @Override public E next() { return it.next(); }
      // Removal through the iterator is refused as well, so the iterator cannot change the set
      // either.
      @Override public void remove() { refuse(); it.remove(); }
    };
  }
}
