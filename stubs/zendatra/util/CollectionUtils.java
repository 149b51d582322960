/* Stand-in of the host server core: helpers over collections. */
package zendatra.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionUtils
{
  /** Adds the values to the list (a new one when null) and returns it. */
  public static List<String> appendToList(List<String> list, String... values)
  {
    List<String> l = (list == null) ? new ArrayList<>() : list;
    Collections.addAll(l, values);
    return l;
  }
}
