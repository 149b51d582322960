/* Stand-in of the host server core: bytes read from a stream, of a known length (-1: to its end). */
package zendatra.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamIdcByteHandler
{
  public InputStream m_in;
  public long m_length;

  public InputStreamIdcByteHandler(InputStream in, long length)
  {
    m_in = in;
    m_length = length;
  }

  /** Copies the bytes to the stream. */
  public void writeTo(java.io.OutputStream out) throws IOException
  {
    if (m_length < 0)
    {
      m_in.transferTo(out);
    }
    else
    {
      out.write(m_in.readNBytes((int) m_length));
    }
  }
}
