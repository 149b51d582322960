/* Stand-in of the host server core: a writer into a growing array of characters. */
package zendatra.common;

import java.io.Writer;

public class IdcCharArrayWriter extends Writer
{
  public char[] m_charArray = new char[256];
  public int m_length;

  public IdcCharArrayWriter()
  {
  }

  /** A writer whose array starts with room for the given number of characters. */
  public IdcCharArrayWriter(int size)
  {
    m_charArray = new char[Math.max(size, 16)];
  }

  public int size()
  {
    return m_length;
  }

  public void write(char[] buf, int off, int len)
  {
    if (m_length + len > m_charArray.length)
    {
      m_charArray = java.util.Arrays.copyOf(m_charArray, Math.max(m_charArray.length * 2, m_length + len));
    }
    System.arraycopy(buf, off, m_charArray, m_length, len);
    m_length += len;
  }

  public void flush()
  {
  }

  public void close()
  {
  }

  /** Gives the buffer up; the writer returned (none) is what the caller keeps. */
  public IdcCharArrayWriter release()
  {
    return null;
  }

  public String toString()
  {
    return new String(m_charArray, 0, m_length);
  }

  /** Writes the text written so far to the writer. */
  public void writeTo(java.io.Writer writer) throws java.io.IOException
  {
    writer.write(m_charArray, 0, m_length);
  }
}
