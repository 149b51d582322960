/* Stand-in of the host server core: sorting of vectors. */
package zendatra.common;

import java.util.Vector;

public class Sort
{
  public static void sortVector(Vector list, IdcComparator cmp)
  {
    list.sort(cmp::compare);
  }

  /** Sorts the elements from first to last (inclusive). */
  public static void sort(Object[] list, int first, int last, IdcComparator cmp)
  {
    java.util.Arrays.sort(list, first, last + 1, cmp::compare);
  }
}
