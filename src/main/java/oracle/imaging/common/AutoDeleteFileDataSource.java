/*
 * A temporary file handed out as a data source: the file is deleted once the stream read from it
 * is closed.
 */
package oracle.imaging.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileDataSource;

public class AutoDeleteFileDataSource extends FileDataSource
{
  public AutoDeleteFileDataSource(String path)
  {
    super(path);
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    final File file = getFile();
    return new FilterInputStream(new FileInputStream(file))
    {
      @Override
      public void close() throws IOException
      {
        super.close();
        file.delete();
      }
    };
  }
}
