/*
 * Stand-in of the application server's monitoring library (DMS): a noun is a named node of the
 * metric tree; nouns are kept by path so a second create of the same path returns the same node.
 * Its sensors are the events created under it.
 */
package oracle.dms.instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dms.spy.TreeNode;

public class Noun implements TreeNode
{
  private static final Map<String, Noun> nouns = new ConcurrentHashMap<String, Noun>();

  private final String path;
  private final List<Sensor> sensors = new CopyOnWriteArrayList<Sensor>();

  private Noun(String path)
  {
    this.path = path;
  }

  public static Noun create(String path)
  {
    return nouns.computeIfAbsent(path, p -> new Noun(p));
  }

  public static Noun create(Noun parent, String name, String type)
  {
    String path = parent.path.endsWith("/") ? parent.path + name : parent.path + "/" + name;
    return nouns.computeIfAbsent(path, p -> new Noun(p));
  }

  public String getName()
  {
    return path;
  }

  /** The noun of the path, null when none was created. */
  public static Noun get(String path)
  {
    return nouns.get(path);
  }

  /** The nouns under this one (all levels). */
  public TreeNode[] getDescendants(boolean includeSensors)
  {
    List<TreeNode> descendants = new ArrayList<TreeNode>();
    for (Noun noun : nouns.values())
    {
      if (noun.path.startsWith(path.endsWith("/") ? path : path + "/") && noun != this)
      {
        descendants.add(noun);
      }
    }
    return descendants.toArray(new TreeNode[0]);
  }

  /** The noun of that name directly under this one, null when none was created. */
  public Noun getChild(String name)
  {
    return nouns.get(path.endsWith("/") ? path + name : path + "/" + name);
  }

  /** Removes this noun and the nouns under it, with their sensors. */
  public void destroy()
  {
    nouns.keySet().removeIf(p -> p.equals(path) || p.startsWith(path.endsWith("/") ? path : path + "/"));
    sensors.clear();
  }

  public Sensor[] getSensors()
  {
    return sensors.toArray(new Sensor[0]);
  }

  void addSensor(Sensor sensor)
  {
    sensors.add(sensor);
  }
}
