/*
 * Stand-in of the host server core: reads and writes forms data files (FDF, PDF object syntax).
 * The file reads as its top-level objects in order: a dictionary is a Properties (keys are names,
 * "/F"), an array a Vector, a string its source text with the parentheses ("(a\)b)"), and names,
 * numbers, references and keywords (obj, endobj, trailer) their text. Comments and the header are
 * kept as their text too, so a file writes back as it read.
 */
package zendatra.fdf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Fdf
{
  protected String m_text;
  protected int m_pos;

  public static Vector read(Reader r) throws IOException, FdfParseException
  {
    StringBuilder text = new StringBuilder();
    char[] buf = new char[8192];
    for (int n; (n = r.read(buf)) > 0; )
    {
      text.append(buf, 0, n);
    }
    Fdf fdf = new Fdf();
    fdf.m_text = text.toString();
    Vector objects = new Vector();
    for (Object obj; (obj = fdf.next()) != null; )
    {
      objects.add(obj);
    }
    return objects;
  }

  Object next() throws FdfParseException
  {
    while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos)))
    {
      m_pos++;
    }
    if (m_pos >= m_text.length())
    {
      return null;
    }
    char c = m_text.charAt(m_pos);
    int start = m_pos;
    if (c == '%')
    {
      while (m_pos < m_text.length() && m_text.charAt(m_pos) != '\n' && m_text.charAt(m_pos) != '\r')
      {
        m_pos++;
      }
      return m_text.substring(start, m_pos) + "\n";
    }
    if (m_text.startsWith("<<", m_pos))
    {
      m_pos += 2;
      Properties dict = new Properties();
      for (Object key; !(key = expect()).equals(">>"); )
      {
        dict.put(key, expect());
      }
      return dict;
    }
    if (c == '[')
    {
      m_pos++;
      Vector array = new Vector();
      for (Object item; !(item = expect()).equals("]"); )
      {
        array.add(item);
      }
      return array;
    }
    if (c == '(')
    {
      int depth = 0;
      do
      {
        char d = m_text.charAt(m_pos++);
        if (d == '\\')
        {
          m_pos++;
        }
        else if (d == '(')
        {
          depth++;
        }
        else if (d == ')')
        {
          depth--;
        }
        if (m_pos >= m_text.length() && depth > 0)
        {
          throw new FdfParseException("unterminated string at " + start);
        }
      }
      while (depth > 0);
      return m_text.substring(start, m_pos);
    }
    if (m_text.startsWith(">>", m_pos) || c == ']')
    {
      m_pos += (c == ']') ? 1 : 2;
      return m_text.substring(start, m_pos);
    }
    m_pos++;
    while (m_pos < m_text.length() && !Character.isWhitespace(m_text.charAt(m_pos))
      && "/<>[]()%".indexOf(m_text.charAt(m_pos)) < 0)
    {
      m_pos++;
    }
    return m_text.substring(start, m_pos);
  }

  Object expect() throws FdfParseException
  {
    Object obj = next();
    if (obj == null)
    {
      throw new FdfParseException("unexpected end at " + m_pos);
    }
    return obj;
  }

  /** A PostScript string of the text: parentheses and backslashes escaped, in parentheses. */
  public static String postscriptString(String text)
  {
    return "(" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")";
  }

  public static void write(Writer w, Vector objects) throws IOException
  {
    for (Object obj : objects)
    {
      writeObject(w, obj);
      if (!(obj instanceof String && ((String) obj).endsWith("\n")))
      {
        w.write('\n');
      }
    }
  }

  static void writeObject(Writer w, Object obj) throws IOException
  {
    if (obj instanceof Properties)
    {
      w.write("<<");
      for (Map.Entry e : ((Properties) obj).entrySet())
      {
        w.write(' ');
        writeObject(w, e.getKey());
        w.write(' ');
        writeObject(w, e.getValue());
      }
      w.write(" >>");
    }
    else if (obj instanceof Vector)
    {
      w.write('[');
      for (Object item : (Vector) obj)
      {
        w.write(' ');
        writeObject(w, item);
      }
      w.write(" ]");
    }
    else
    {
      w.write(String.valueOf(obj));
    }
  }
}
