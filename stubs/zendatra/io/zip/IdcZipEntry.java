/* Stand-in of the host server core: an entry of a zip file opened for update, its bytes in memory. */
package zendatra.io.zip;

public class IdcZipEntry
{
  public String m_name;
  public byte[] m_data;

  /** The bytes to write, read from their handler when the entry is put; 8 deflated, 0 stored; the name's encoding. */
  public zendatra.io.InputStreamIdcByteHandler m_bytesUncompressed;
  public int m_compressionMethod = 8;
  public String m_encoding;

  public IdcZipEntry(String name)
  {
    m_name = name;
  }

  public IdcZipEntry(String name, byte[] data)
  {
    m_name = name;
    m_data = data;
  }
}
