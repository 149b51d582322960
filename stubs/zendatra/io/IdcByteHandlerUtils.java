/* Stand-in of the host server core: copies byte streams. */
package zendatra.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IdcByteHandlerUtils
{
  /**
   * Copies length bytes (all of the stream when length is negative) through the buffer; the
   * listener and its state, when given, are not called by this stand-in.
   */
  public static long copyStreamWithListenerAndBuffer(InputStream in, OutputStream out, long length,
    Object listener, Object state, byte[] buffer) throws IOException
  {
    long total = 0;
    while (length < 0 || total < length)
    {
      int max = (length < 0) ? buffer.length : (int) Math.min(buffer.length, length - total);
      int read = in.read(buffer, 0, max);
      if (read < 0)
      {
        break;
      }
      out.write(buffer, 0, read);
      total += read;
    }
    out.flush();
    return total;
  }
}
