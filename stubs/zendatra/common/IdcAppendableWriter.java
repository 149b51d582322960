/* Stand-in of the host server core: text appended to a writer; a failed write is kept until checkForException. */
package zendatra.common;

import java.io.IOException;
import java.io.Writer;

public class IdcAppendableWriter implements IdcAppendable
{
  protected Writer m_writer;
  protected IOException m_exception;

  public IdcAppendableWriter(Writer writer)
  {
    m_writer = writer;
  }

  public IdcAppendable append(String str)
  {
    return append(str.toCharArray(), 0, str.length());
  }

  public IdcAppendable append(char c)
  {
    return append(new char[] {c}, 0, 1);
  }

  public IdcAppendable append(char[] chars, int start, int len)
  {
    try
    {
      if (m_exception == null)
      {
        m_writer.write(chars, start, len);
      }
    }
    catch (IOException e)
    {
      m_exception = e;
    }
    return this;
  }

  /** Throws the first write's failure, if there was one. */
  public void checkForException() throws IOException
  {
    if (m_exception != null)
    {
      throw m_exception;
    }
  }
}
