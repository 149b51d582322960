/* Stand-in of the imaging library's codec: a seekable stream over an input stream, cached in a temporary file. */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCacheSeekableStream extends FileSeekableStream
{
  public FileCacheSeekableStream(InputStream stream) throws IOException
  {
    super(cache(stream));
  }

  protected static File cache(InputStream stream) throws IOException
  {
    File file = File.createTempFile("jaicache", ".tmp");
    file.deleteOnExit();
    Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return file;
  }
}
