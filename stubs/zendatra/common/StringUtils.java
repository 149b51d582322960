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

  public static java.util.ArrayList convertToList(String[] array)
  {
    return new java.util.ArrayList(java.util.Arrays.asList(array));
  }

  public static String[] convertListToArray(java.util.List list)
  {
    String[] array = new String[list.size()];
    for (int i = 0; i < array.length; i++)
    {
      array[i] = (String) list.get(i);
    }
    return array;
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

  public static java.util.Vector parseArrayEx(String str, char sep, char esc, boolean trim)
  {
    return parseArray(str, sep, esc);
  }

  public static java.util.Vector makeListFromSequence(String str, char sep, char esc, int flags)
  {
    return parseArray(str, sep, esc);
  }

  /** Adds the parts of str[start, start + len) split on sep to the list, leaving out empty ones. */
  public static java.util.List appendListFromSequence(java.util.List list, String str, int start, int len, char sep,
    char esc, char trim)
  {
    if (list == null)
    {
      list = new java.util.ArrayList();
    }
    for (Object part : parseArray(str.substring(start, start + len), sep, (esc == trim) ? sep : esc))
    {
      if (((String) part).length() > 0)
      {
        list.add(part);
      }
    }
    return list;
  }

  /** Whether the string matches the pattern, where * is any run of characters and ? one character. */
  public static boolean match(String str, String pattern, boolean ignoreCase)
  {
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray())
    {
      regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
    }
    return java.util.regex.Pattern.compile(regex.toString(), ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0)
      .matcher(str).matches();
  }

  /** Percent-encodes what may not stand in an HTTP header: controls, spaces, %, and non-ASCII. */
  public static String encodeHttpHeaderStyle(String str, boolean isQuoted)
  {
    StringBuilder out = new StringBuilder();
    for (byte b : str.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    {
      int c = b & 0xFF;
      if (c <= ' ' || c >= 0x7F || c == '%' || (isQuoted && c == '"'))
      {
        out.append('%').append(String.format("%02X", c));
      }
      else
      {
        out.append((char) c);
      }
    }
    return out.toString();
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

  public static boolean isConfigValueCaseInsensitiveEquals(String a, String b)
  {
    return a != null && a.equalsIgnoreCase(b);
  }

  public static String[] makeStringArrayFromSequenceEx(String str, char sep, char esc, int flags)
  {
    return (String[]) parseArray(str, sep, esc).toArray(new String[0]);
  }

  /** Adds the parts of str[start, start + len) split on sep to the list, leaving out empty ones. */
  public static java.util.List appendListFromSequence(java.util.List list, String str, int start, int len, char sep,
    char esc, int flags)
  {
    return appendListFromSequence(list, str, start, len, sep, esc, (char) 0);
  }

  public static java.util.List<String> appendListFromSequenceSimple(java.util.List<String> list, String str)
  {
    if (list == null)
    {
      list = new java.util.ArrayList<>();
    }
    list.addAll(makeListFromSequenceSimple(str));
    return list;
  }

  public static String createStringSimple(java.util.List list)
  {
    return createString(list, ',', '^');
  }

  /** A new random GUID of the length in hexadecimal digits, after the prefix. */
  public static String createGUIDEx(int length, int flags, String prefix)
  {
    StringBuilder guid = new StringBuilder(prefix == null ? "" : prefix);
    while (guid.length() < length + (prefix == null ? 0 : prefix.length()))
    {
      guid.append(java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase());
    }
    return guid.substring(0, length + (prefix == null ? 0 : prefix.length()));
  }

  public static String encodeJavascriptString(String str)
  {
    return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  public static String replaceString(String str, String from, String to, int flags)
  {
    return str.replace(from, to);
  }

  public static int findStringIndex(String[] list, String value)
  {
    return findStringIndexEx(list, value, false);
  }

  public static String removeWhitespace(String str)
  {
    return str.replaceAll("\\s+", "");
  }

  public static boolean isNullOrEmpty(String str)
  {
    return str == null || str.isEmpty();
  }

  /** The string with each single quote doubled, as SQL quotes it. */
  public static String createQuotableString(String str)
  {
    return str.replace("'", "''");
  }

  static java.nio.charset.Charset charset(String encoding)
  {
    return java.nio.charset.Charset.forName(encoding.equalsIgnoreCase("UTF8") ? "UTF-8" : encoding);
  }

  public static String getString(byte[] bytes, String encoding)
  {
    return new String(bytes, charset(encoding));
  }

  public static String getString(byte[] bytes, int start, int len, String encoding)
  {
    return new String(bytes, start, len, charset(encoding));
  }

  public static byte[] getBytes(String str, String encoding)
  {
    return str.getBytes(charset(encoding));
  }

  /** Each byte as the character of the same code. */
  public static String toStringRaw(byte[] bytes)
  {
    return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** The bytes of the range, one character each. */
  public static String toStringRaw(byte[] bytes, int offset, int length)
  {
    return new String(bytes, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static byte[] getAsClientBytes(String str)
  {
    return str.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static String decodeHttpHeaderStyle(String str)
  {
    return java.net.URLDecoder.decode(str.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
  }

  public static String urlEncodeEx(String str, boolean isFull, String mode, String encoding)
  {
    return encodeUrlStyle(str, '%', isFull, mode, encoding);
  }

  /** URL-encodes the string; in "full" mode the slashes of a path stay. */
  public static String encodeUrlStyle(String str, char esc, boolean isFull, String mode, String encoding)
  {
    String encoded = java.net.URLEncoder.encode(str, charset(encoding == null ? "UTF-8" : encoding)).replace("+", "%20");
    return "full".equalsIgnoreCase(mode) ? encoded.replace("%2F", "/") : encoded;
  }

  /** The URL-encoded string decoded; a malformed escape is an error. */
  public static String decodeUrlEncodedString(String str, String encoding) throws java.io.CharConversionException
  {
    try
    {
      return java.net.URLDecoder.decode(str, charset(encoding == null ? "UTF-8" : encoding));
    }
    catch (IllegalArgumentException e)
    {
      throw new java.io.CharConversionException(e.getMessage());
    }
  }

  public static java.util.Vector convertToVector(String[] array)
  {
    return new java.util.Vector(java.util.Arrays.asList(array));
  }

  /** Escapes quotes and backslashes so the value can stand in a quoted literal. */
  public static String encodeLiteralStringEscapeSequence(String str)
  {
    return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
  }

  /** Removes each escape character, keeping the character after it, and drops the separators. */
  public static String removeEscapeChars(String str, char sep, char esc)
  {
    StringBuilder buf = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (ch == esc && i + 1 < str.length())
      {
        buf.append(str.charAt(++i));
      }
      else if (ch != sep)
      {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  /**
   * Keeps letters, digits and ".-_", writes a space as '+' when usePluses is set, and every other
   * UTF-8 byte as the escape character and two hex digits.
   */
  public static String encodeUrlStyle(String str, char esc, boolean usePluses)
  {
    StringBuilder buf = new StringBuilder();
    for (byte b : str.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    {
      char ch = (char) (b & 0xff);
      if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ".-_".indexOf(ch) >= 0)
      {
        buf.append(ch);
      }
      else if (ch == ' ' && usePluses)
      {
        buf.append('+');
      }
      else
      {
        buf.append(esc).append(String.format("%02X", b & 0xff));
      }
    }
    return buf.toString();
  }

  /** The index of the value in the comma-separated list, case ignored; -1 when absent. */
  public static int findStringListIndexEx(String list, String value, int flags)
  {
    return findStringIndexEx((String[]) parseArray(list, ',', ',').toArray(new String[0]), value, true);
  }

  /** The text between the first start mark and the end mark after it; null when there is none. */
  public static String getLabel(String str, String start, String end)
  {
    int s = str.indexOf(start);
    int e = (s < 0) ? -1 : str.indexOf(end, s + start.length());
    return (e < 0) ? null : str.substring(s + start.length(), e);
  }

  public static String encodeXmlEscapeSequence(String value)
  {
    if (value == null)
    {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
      .replace("'", "&apos;");
  }

  /** The string with esc put before each occurrence of ch. */
  public static String addEscapeChars(String str, char ch, char esc)
  {
    StringBuilder sb = new StringBuilder();
    for (char c : str.toCharArray())
    {
      if (c == ch)
      {
        sb.append(esc);
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** Whether the string matches the pattern, or with isList any of its comma-separated patterns. */
  public static boolean matchEx(String str, String pattern, boolean ignoreCase, boolean isList)
  {
    for (String p : isList ? pattern.split(",") : new String[] {pattern})
    {
      if (match(str, p.trim(), ignoreCase))
      {
        return true;
      }
    }
    return false;
  }

  public static String[] convertToArray(java.util.Vector v)
  {
    String[] array = new String[v.size()];
    for (int i = 0; i < array.length; i++)
    {
      array[i] = (String) v.elementAt(i);
    }
    return array;
  }

  public static String urlEncode(String str)
  {
    return java.net.URLEncoder.encode(str, java.nio.charset.StandardCharsets.UTF_8);
  }

  /** XML-escapes the value; every mode escapes the five XML characters. */
  public static String encodeXmlEscapeSequence(String value, String mode)
  {
    return encodeXmlEscapeSequence(value);
  }

  /** Replaces the XML character references and entities of the characters by their characters. */
  public static String decodeXmlEscapeSequence(char[] chars, int start, int end)
  {
    String s = new String(chars, start, end - start);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      int semi = (s.charAt(i) == '&') ? s.indexOf(';', i) : -1;
      String ent = (semi > i) ? s.substring(i + 1, semi) : "";
      String rep = ent.equals("amp") ? "&" : ent.equals("lt") ? "<" : ent.equals("gt") ? ">"
        : ent.equals("quot") ? "\"" : ent.equals("apos") ? "'" : null;
      if (rep == null && ent.matches("#[0-9]+"))
      {
        rep = String.valueOf((char) Integer.parseInt(ent.substring(1)));
      }
      else if (rep == null && ent.matches("#[xX][0-9a-fA-F]+"))
      {
        rep = String.valueOf((char) Integer.parseInt(ent.substring(2), 16));
      }
      if (rep != null)
      {
        sb.append(rep);
        i = semi;
      }
      else
      {
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }

  /** The comma-separated values ('^' escapes), as an array. */
  public static String[] makeStringArrayFromSequence(String str)
  {
    return makeStringArrayFromSequenceEx(str, ',', '^', 0);
  }

  /** The values joined with commas ('^' escapes). */
  public static String createStringFromArray(String[] array)
  {
    return createString(java.util.Arrays.asList(array), ',', '^');
  }

  /** The array with the list's values after its own. */
  public static String[] convertAndAppendListToArray(String[] array, java.util.List<String> list)
  {
    java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(array));
    all.addAll(list);
    return all.toArray(new String[0]);
  }

  /** Joins the values with the separator, escaping a separator inside a value; empty values are kept either way. */
  public static String createStringEx(java.util.List list, char sep, char esc, boolean skipEmpty)
  {
    return createString(list, sep, esc);
  }

  /** Appends the UTF-8 bytes of the string as hexadecimal digits, two a byte. */
  public static void appendAsHex(IdcAppendable out, String str)
  {
    for (byte b : str.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    {
      out.append(String.format("%02x", b & 0xff));
    }
  }

  /** Escapes the characters outside printable 7-bit ASCII, and the escape character, as ESC and two hex digits of each byte. */
  public static String urlEscape7Bit(String str, char esc, String encoding)
  {
    StringBuilder out = new StringBuilder();
    for (byte b : str.getBytes(charset(encoding == null ? "UTF-8" : encoding)))
    {
      int c = b & 0xff;
      if (c < 0x20 || c > 0x7e || c == esc)
      {
        out.append(esc).append(String.format("%02X", c));
      }
      else
      {
        out.append((char) c);
      }
    }
    return out.toString();
  }

  /** The text with each line break (CR LF, CR or LF) replaced by a space. */
  public static String replaceCRLF(String text)
  {
    return text == null ? null : text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Copies len characters of the text from start into builder[0] (made when missing), each escape
   * character dropped and the character after it kept as it is.
   */
  public static void removeEscapeCharsEx(IdcStringBuilder[] builder, CharSequence text, int start, int len, char sep,
    char esc, int flags)
  {
    if (builder[0] == null)
    {
      builder[0] = new IdcStringBuilder(len + 10);
    }
    for (int i = start; i < start + len; i++)
    {
      char c = text.charAt(i);
      if (c == esc && i + 1 < start + len)
      {
        c = text.charAt(++i);
      }
      builder[0].append(c);
    }
  }
}
