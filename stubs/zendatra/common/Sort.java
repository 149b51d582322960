/* Stand-in of the host server core: sorting of vectors. */
package zendatra.common;

import java.util.Vector;

public class Sort
{
  public static void sortVector(Vector list, IdcComparator cmp)
  {
    list.sort(cmp::compare);
  }
}
