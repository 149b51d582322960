/* Stand-in of the host server core: sorting of lists. */
package zendatra.common;

import java.util.Arrays;

public class SortUtils
{
  /** Sorts the list without regard to case; the extra columns, when given, are not used here. */
  public static String[] sortCaseInsensitiveStringList(String[] list, String[][] extra, boolean ascending)
  {
    String[] sorted = list.clone();
    Arrays.sort(sorted, ascending ? String.CASE_INSENSITIVE_ORDER : String.CASE_INSENSITIVE_ORDER.reversed());
    return sorted;
  }
}
