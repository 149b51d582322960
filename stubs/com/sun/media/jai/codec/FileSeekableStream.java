/* Stand-in of the imaging library's codec: a seekable stream over a file. */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSeekableStream extends SeekableStream
{
  protected RandomAccessFile m_file;

  public FileSeekableStream(File file) throws IOException
  {
    m_file = new RandomAccessFile(file, "r");
  }

  public FileSeekableStream(String name) throws IOException
  {
    this(new File(name));
  }

  @Override
  public int read() throws IOException
  {
    return m_file.read();
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    return m_file.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException
  {
    long pos = m_file.getFilePointer();
    m_file.seek(Math.min(m_file.length(), pos + n));
    return m_file.getFilePointer() - pos;
  }

  @Override
  public void seek(long pos) throws IOException
  {
    m_file.seek(pos);
  }

  @Override
  public long getFilePointer() throws IOException
  {
    return m_file.getFilePointer();
  }

  @Override
  public void close() throws IOException
  {
    m_file.close();
  }
}
