/*
 * Stand-in of the application server's monitoring library (DMS): a noun is a named node of the
 * metric tree; nouns are kept by path so a second create of the same path returns the same node.
 */
package oracle.dms.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Noun
{
  private static final Map<String, Noun> nouns = new ConcurrentHashMap<String, Noun>();

  private final String path;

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
}
