package oracle.wcc.adf.vc.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The collections the serializable beans keep: the given one when it is of the concrete kind already, else a copy. */
public final class CollectionUtils
{
  private CollectionUtils()
  {
  }

  public static <T> ArrayList<T> asArrayList(List<T> list)
  {
    if (list == null || list instanceof ArrayList)
    {
      return (ArrayList<T>) list;
    }
    return new ArrayList<T>(list);
  }

  public static <K, V> HashMap<K, V> asHashMap(Map<K, V> map)
  {
    if (map == null || map instanceof HashMap)
    {
      return (HashMap<K, V>) map;
    }
    return new HashMap<K, V>(map);
  }
}
