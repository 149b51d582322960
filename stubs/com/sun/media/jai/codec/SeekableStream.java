/* Stand-in of the imaging library's codec: an input stream that can seek, with big- and little-endian reads. */
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike JAI's, this class does not implement DataInput and has only these reads.
 */
public abstract class SeekableStream extends InputStream
{
  public abstract void seek(long pos) throws IOException;

  public abstract long getFilePointer() throws IOException;

  public void readFully(byte[] b, int off, int len) throws IOException
  {
    while (len > 0)
    {
      int n = read(b, off, len);
      if (n < 0)
      {
        throw new EOFException();
      }
      off += n;
      len -= n;
    }
  }

  protected int readByte() throws IOException
  {
    int c = read();
    if (c < 0)
    {
      throw new EOFException();
    }
    return c;
  }

  public final int readUnsignedShort() throws IOException
  {
    return (readByte() << 8) | readByte();
  }

  public final int readUnsignedShortLE() throws IOException
  {
    return readByte() | (readByte() << 8);
  }

  public final long readUnsignedInt() throws IOException
  {
    return ((long) readUnsignedShort() << 16) | readUnsignedShort();
  }

  public final long readUnsignedIntLE() throws IOException
  {
    return readUnsignedShortLE() | ((long) readUnsignedShortLE() << 16);
  }
}
