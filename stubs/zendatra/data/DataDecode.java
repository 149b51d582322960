/* Stand-in of the host server core: decodes the escaped values of .hda text (\n, \r, \\, \t). */
package zendatra.data;

public class DataDecode
{
  public String decode(String value)
  {
    if (value.indexOf('\\') < 0)
    {
      return value;
    }
    StringBuilder buf = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      if (ch == '\\' && i + 1 < value.length())
      {
        char next = value.charAt(++i);
        buf.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : next);
      }
      else
      {
        buf.append(ch);
      }
    }
    return buf.toString();
  }
}
