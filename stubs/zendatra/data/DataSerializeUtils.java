/* Stand-in of the host server core: the serializer of binders. */
package zendatra.data;

public class DataSerializeUtils
{

  /** The value of the named cookie in a Cookie header ("a=1; b=2"); null when absent. */
  /** Puts the name=value pairs of the URL-encoded text, split at the separator, into the binder's local data. */
  public static void parseLocalParameters(DataBinder binder, String text, String separator, String encoding)
  {
    for (String pair : text.split(java.util.regex.Pattern.quote(separator)))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
      {
        java.nio.charset.Charset charset = java.nio.charset.Charset.forName(encoding == null ? "UTF-8" : encoding);
        binder.putLocal(java.net.URLDecoder.decode(pair.substring(0, eq), charset),
          java.net.URLDecoder.decode(pair.substring(eq + 1), charset));
      }
    }
  }

  public static String parseCookie(String cookie, String name)
  {
    for (String part : cookie.split(";"))
    {
      int eq = part.indexOf('=');
      if (eq > 0 && part.substring(0, eq).trim().equals(name))
      {
        return part.substring(eq + 1).trim();
      }
    }
    return null;
  }

  protected static Object m_serializer;

  /** Sets the serializer binders are read and written with. */
  public static void setDataSerialize(zendatra.serialize.DataBinderSerializer serializer)
  {
    m_serializer = serializer;
  }

  /** The header line that names the encoding of .hda text. */
  public static String createEncodingHeaderString(String encoding)
  {
    return "<?hda version=\"5.1.1 (build011203)\" jcharset=\"" + encoding + "\" encoding=\"utf-8\"?>\n";
  }

  /** The Java encoding named by the binder's ClientEncoding, else UTF8. */
  public static String determineEncoding(DataBinder binder, Object cxt)
  {
    String encoding = (binder == null) ? null : binder.getLocal("ClientEncoding");
    return (encoding == null || encoding.isEmpty()) ? "UTF8" : encoding;
  }

  /** The encoding named by the stream's header line (jcharset), else UTF8; the stream is reset. */
  public static String detectEncoding(DataBinder binder, java.io.BufferedInputStream in, Object cxt)
    throws java.io.IOException
  {
    in.mark(1024);
    byte[] buf = new byte[1024];
    int n = Math.max(in.read(buf), 0);
    in.reset();
    String head = new String(buf, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
    int start = head.indexOf("jcharset=\"");
    if (head.startsWith("<?hda") && start > 0)
    {
      return head.substring(start + 10, head.indexOf('"', start + 10));
    }
    return "UTF8";
  }

  /** One line of the stream (without its end), in the binder's encoding; null at the end. */
  public static String readLineEx(DataBinder binder, java.io.BufferedInputStream in, boolean isStrict,
    boolean isEncoded, Object cxt) throws java.io.IOException
  {
    java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
    int ch = in.read();
    if (ch < 0)
    {
      return null;
    }
    for (; ch >= 0 && ch != '\n'; ch = in.read())
    {
      if (ch != '\r')
      {
        line.write(ch);
      }
    }
    String encoding = determineEncoding(binder, cxt);
    return line.toString(java.nio.charset.Charset.forName(encoding.equalsIgnoreCase("UTF8") ? "UTF-8" : encoding));
  }

  /** The line with its escapes decoded, as the binder decodes values. */
  public static String decode(DataBinder binder, String line, Object cxt)
  {
    return binder.decode(line);
  }

  public static String getSystemEncoding()
  {
    return "UTF-8";
  }

  /** Puts the localized text of the binder's StatusMessageKey into StatusMessage, when that is missing. */
  public static void determineParameterizedLocalization(DataBinder binder, Object cxt)
  {
    String key = binder.getLocal("StatusMessageKey");
    if (key != null && binder.getLocal("StatusMessage") == null)
    {
      binder.putLocal("StatusMessage", zendatra.common.LocaleResources.localizeMessage(key, null));
    }
  }

  /** The IANA name of a Java encoding name. */
  public static String getIsoEncoding(String javaEncoding)
  {
    try
    {
      return java.nio.charset.Charset.forName(javaEncoding).name();
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /** The Java name of an encoding given by its ISO name; the name itself when Java does not know it. */
  public static String getJavaEncoding(String isoEncoding)
  {
    try
    {
      return java.nio.charset.Charset.forName(isoEncoding).name();
    }
    catch (Exception e)
    {
      return isoEncoding;
    }
  }

  /** The encoding that the .hda text names in its header (<?hda jcharset=NAME ...?>) becomes the binder's. */
  public static void parseHdaEncodingEx(DataBinder binder, String text)
  {
    int start = (text == null) ? -1 : text.indexOf("jcharset=");
    if (start >= 0 && text.lastIndexOf('\n', start) < 0)
    {
      String rest = text.substring(start + "jcharset=".length());
      binder.m_javaEncoding = rest.split("[\\s?>]")[0];
    }
  }

  /** Sets the value (bytes read as characters) decoded from the encoding, a repeated key collated. */
  public static void translateAndSetRawValueEx(java.util.Properties props, String key, String rawValue, String encoding,
    java.util.Map previous) throws java.io.IOException
  {
    String value = (encoding == null) ? rawValue
      : new String(rawValue.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), getJavaEncoding(encoding));
    addCollatedProps(props, key, value, previous);
  }

  /** Sets the value; a key the parse already set gets the values joined by commas. */
  public static void addCollatedProps(java.util.Properties props, String key, String value, java.util.Map previous)
  {
    if (previous.containsKey(key))
    {
      value = props.getProperty(key, "") + "," + value;
    }
    previous.put(key, value);
    props.put(key, value);
  }
}
