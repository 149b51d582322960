/*
 * A data source over a stream, for the data handlers of documents and annotations: the stream is
 * read when the source is made, and each reader gets its own stream of those bytes.
 */
package oracle.imaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class InputStreamDataSource implements DataSource
{
  private final byte[] data;

  public InputStreamDataSource(InputStream inputStream) throws IOException
  {
    try
    {
      data = inputStream.readAllBytes();
    }
    finally
    {
      inputStream.close();
    }
  }

  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(data);
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("read only");
  }

  public String getContentType()
  {
    return "application/octet-stream";
  }

  public String getName()
  {
    return "InputStreamDataSource";
  }
}
