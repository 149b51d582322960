/* An array list that refuses changes once wrapped. */
package oracle.wcc.adf.model.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.Comparator;

/**
 * Extending ArrayList lets the list go wherever an ArrayList is typed, while each mutator below
 * calls refuse before reaching the parent.
 */
public final class UnmodifiableArrayList<E> extends ArrayList<E>
{
  /**
   * The flag is false only while super(items) copies the items, so that copy is not refused; once
   * the constructor returns, the flag is true for good.
   */
  private final boolean m_Locked;

  private UnmodifiableArrayList(Collection<? extends E> items)
  {
    super(items);
    m_Locked = true;
  }

  /** The list as an unmodifiable list (the list itself when it is one). */
  /** The list wrapped; no list is an empty one, as the queries' results that were not asked for are. */
  public static <E> UnmodifiableArrayList<E> wrap(List<E> list)
  {
    // A null list gives a new empty locked list on each call, not a shared one.
    if (list == null)
    {
      return emptyList();
    }
    // An already locked list is returned itself, while any other list is copied, so later changes
    // to the source do not show here.
    return list instanceof UnmodifiableArrayList ? (UnmodifiableArrayList<E>)list : new UnmodifiableArrayList<E>(list);
  }

  public static <E> UnmodifiableArrayList<E> emptyList()
  {
    return new UnmodifiableArrayList<E>(new ArrayList<E>());
  }

  private void refuse()
  {
    if (m_Locked)
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Every mutator checks the flag first, so the parent's method is never reached on a constructed
   * list.
   */
  @Override public boolean add(E e) { refuse(); return super.add(e); }
  @Override public void add(int i, E e) { refuse(); super.add(i, e); }
  @Override public boolean addAll(Collection<? extends E> c) { refuse(); return super.addAll(c); }
  @Override public boolean addAll(int i, Collection<? extends E> c) { refuse(); return super.addAll(i, c); }
  @Override public E set(int i, E e) { refuse(); return super.set(i, e); }
  @Override public E remove(int i) { refuse(); return super.remove(i); }
  @Override public boolean remove(Object o) { refuse(); return super.remove(o); }
  @Override public boolean removeAll(Collection<?> c) { refuse(); return super.removeAll(c); }
  @Override public boolean retainAll(Collection<?> c) { refuse(); return super.retainAll(c); }
  @Override public boolean removeIf(Predicate<? super E> p) { refuse(); return super.removeIf(p); }
  @Override public void replaceAll(UnaryOperator<E> op) { refuse(); super.replaceAll(op); }
  @Override public void sort(Comparator<? super E> c) { refuse(); super.sort(c); }
  @Override public void clear() { refuse(); super.clear(); }

  @Override
  public UnmodifiableArrayList<E> subList(int fromIndex, int toIndex)
  {
    // The range is copied into a new locked list rather than a view; for example, subList(1, 3) of
    // [a, b, c, d] gives a locked [b, c].
    return new UnmodifiableArrayList<E>(super.subList(fromIndex, toIndex));
  }

  @Override
  public Iterator<E> iterator()
  {
    final Iterator<E> it = super.iterator();
    // The iterator leaves out remove, so the interface's default remove throws
    // UnsupportedOperationException.
    return new Iterator<E>()
    {
      public boolean hasNext() { return it.hasNext(); }
      public E next() { return it.next(); }
    };
  }
}
