/* Stand-in of the host server core: copies a data stream's bytes. */
package zendatra.common;

import java.io.IOException;
import java.io.OutputStream;

public class DataStreamWrapperUtils
{
  /** Copies the wrapper's input stream to the output, then closes the input. */
  public static void copyInStreamToOutputStream(DataStreamWrapper wrapper, OutputStream out) throws IOException
  {
    try (java.io.InputStream in = wrapper.m_inStream)
    {
      in.transferTo(out);
    }
  }
}
