/* Stand-in of the host server core: an entry of a zip file opened for update, its bytes in memory. */
package zendatra.io.zip;

public class IdcZipEntry
{
  public String m_name;
  public byte[] m_data;

  public IdcZipEntry(String name, byte[] data)
  {
    m_name = name;
    m_data = data;
  }
}
