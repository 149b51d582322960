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
}
