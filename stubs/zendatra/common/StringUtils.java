/* Stand-in of the host server core: string helpers of the server. */
package zendatra.common;

import java.util.Vector;

public class StringUtils
{
  /** true for values starting with 1, t, T, y or Y; false for 0, f, F, n or N; else the default. */
  public static boolean convertToBool(String value, boolean dflt)
  {
    if (value == null || value.length() == 0)
    {
      return dflt;
    }
    char c = Character.toLowerCase(value.charAt(0));
    if (c == '1' || c == 't' || c == 'y')
    {
      return true;
    }
    if (c == '0' || c == 'f' || c == 'n')
    {
      return false;
    }
    return dflt;
  }

  /** Splits on the separator; the escape character makes the next character literal. */
  public static Vector parseArray(String str, char sep, char esc)
  {
    Vector result = new Vector();
    if (str == null)
    {
      return result;
    }
    StringBuilder cur = new StringBuilder();
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      if (c == esc && sep != esc && i + 1 < str.length())
      {
        cur.append(str.charAt(++i));
      }
      else if (c == sep)
      {
        result.add(cur.toString().trim());
        cur.setLength(0);
      }
      else
      {
        cur.append(c);
      }
    }
    if (cur.length() > 0 || str.length() > 0)
    {
      result.add(cur.toString().trim());
    }
    return result;
  }

  public static int findStringIndexEx(String[] list, String value, boolean ignoreCase)
  {
    for (int i = 0; list != null && i < list.length; i++)
    {
      if (ignoreCase ? list[i].equalsIgnoreCase(value) : list[i].equals(value))
      {
        return i;
      }
    }
    return -1;
  }

  /** Joins the values with the separator, escaping a separator inside a value. */
  public static String createString(java.util.List list, char sep, char esc)
  {
    StringBuilder str = new StringBuilder();
    for (int i = 0; list != null && i < list.size(); i++)
    {
      String value = String.valueOf(list.get(i));
      if (sep != esc)
      {
        value = value.replace(String.valueOf(sep), "" + esc + sep);
      }
      str.append(i > 0 ? String.valueOf(sep) : "").append(value);
    }
    return str.toString();
  }

  /** The comma-separated values of the string, ^ escaping a comma. */
  public static java.util.List<String> makeListFromSequenceSimple(String str)
  {
    return parseArray(str, ',', '^');
  }

  public static boolean containsIgnoreCase(java.util.List list, String value)
  {
    for (Object o : list)
    {
      if (o != null && o.toString().equalsIgnoreCase(value))
      {
        return true;
      }
    }
    return false;
  }

  public static java.util.Vector makeListFromSequence(String str, char sep, char esc, int flags)
  {
    return parseArray(str, sep, esc);
  }

  /** Properties as one line: key=value entries joined by commas, "\\" escaping a comma or "=". */
  public static String convertToString(java.util.Properties props)
  {
    java.util.List<String> entries = new java.util.ArrayList<>();
    for (Object k : new java.util.TreeSet<>(props.keySet()))
    {
      String key = String.valueOf(k);
      String value = String.valueOf(props.get(k));
      entries.add(key.replace("\\", "\\\\").replace("=", "\\=") + "=" + value.replace("\\", "\\\\").replace("=", "\\=")
        .replace("\n", "\\n"));
    }
    return createString(entries, ',', '\\');
  }

  /** Reads what convertToString wrote into the properties. */
  public static void parseProperties(java.util.Properties props, String str)
  {
    parsePropertiesEx(props, str, ',', '\\', '=');
  }

  /** Reads entries KEY EQ VALUE, separated by sep; esc makes the next character literal. */
  public static void parsePropertiesEx(java.util.Properties props, String str, char sep, char esc, char eq)
  {
    if (str == null)
    {
      return;
    }
    StringBuilder key = new StringBuilder();
    StringBuilder value = null;
    for (int i = 0; i <= str.length(); i++)
    {
      char c = (i < str.length()) ? str.charAt(i) : sep;
      if (c == esc && i + 1 < str.length())
      {
        char n = str.charAt(++i);
        (value == null ? key : value).append(n == 'n' && esc == '\\' ? '\n' : n);
      }
      else if (c == sep)
      {
        if (key.toString().trim().length() > 0)
        {
          props.put(key.toString().trim(), value == null ? "" : value.toString());
        }
        key.setLength(0);
        value = null;
      }
      else if (c == eq && value == null)
      {
        value = new StringBuilder();
      }
      else
      {
        (value == null ? key : value).append(c);
      }
    }
  }
}
