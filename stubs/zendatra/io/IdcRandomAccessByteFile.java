/* Stand-in of the host server core: a file read and written in place; here it names the file a zip opens. */
package zendatra.io;

import java.io.IOException;

public class IdcRandomAccessByteFile
{
  public String m_path;

  public IdcRandomAccessByteFile(String path, int bufferSize)
  {
    m_path = path;
  }

  public void close() throws IOException
  {
  }
}
