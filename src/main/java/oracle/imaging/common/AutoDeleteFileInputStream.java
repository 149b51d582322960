/*
 * Reads a temporary file and deletes it when the stream is closed.
 */
package oracle.imaging.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AutoDeleteFileInputStream extends FileInputStream
{
  private final File file;

  public AutoDeleteFileInputStream(String fileName) throws FileNotFoundException
  {
    super(fileName);
    file = new File(fileName);
  }

  @Override
  public void close() throws IOException
  {
    super.close();
    file.delete();
  }
}
