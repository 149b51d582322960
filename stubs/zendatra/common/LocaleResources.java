/*
 * Stand-in of the host server core: the server's string table. The stand-in holds no strings:
 * a key reads as itself, and a message reads as its segments, key and arguments, in order.
 */
package zendatra.common;

public class LocaleResources
{
  public static String getString(String key, ExecutionContext cxt)
  {
    return key;
  }

  public static String localizeMessage(String msg, ExecutionContext cxt)
  {
    if (msg == null)
    {
      return null;
    }
    StringBuilder out = new StringBuilder();
    for (String segment : msg.split("(?<!\\\\)!"))
    {
      if (segment.isEmpty())
      {
        continue;
      }
      if (out.length() > 0)
      {
        out.append(' ');
      }
      out.append(segment.startsWith("$") ? segment.substring(1)
        : segment.replaceAll("(?<!\\\\),", " ").replace("\\", ""));
    }
    return out.toString();
  }
}
