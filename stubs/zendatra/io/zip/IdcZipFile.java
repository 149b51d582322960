/*
 * Stand-in of the host server core: a zip file being read or written. A new file's entries are
 * written as they are added; a file opened for update (init) holds its entries in m_entries, which
 * callers change, and finish writes them all back.
 */
package zendatra.io.zip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import zendatra.io.IdcByteHandlerException;
import zendatra.io.IdcRandomAccessByteFile;

public class IdcZipFile
{
  public String m_path;
  protected ZipOutputStream m_out;
  /** The entries by name once the file is opened for update. */
  public Map<String, IdcZipEntry> m_entries;

  public IdcZipFile(String path)
  {
    m_path = path;
  }

  public IdcZipFile(IdcRandomAccessByteFile file)
  {
    m_path = file.m_path;
  }

  /** Opens the file for update: reads its entries, if the file exists; the environment is not used. */
  public void init(Object zipEnvironment) throws IdcByteHandlerException, IdcZipException
  {
    m_entries = new LinkedHashMap<>();
    if (!new File(m_path).exists())
    {
      return;
    }
    try (ZipFile zip = new ZipFile(m_path))
    {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        ZipEntry entry = e.nextElement();
        if (!entry.isDirectory())
        {
          try (InputStream in = zip.getInputStream(entry))
          {
            m_entries.put(entry.getName(), new IdcZipEntry(entry.getName(), in.readAllBytes()));
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new IdcByteHandlerException(e);
    }
  }

  public IdcZipEntry getEntry(String name, int flags)
  {
    return (m_entries == null) ? null : m_entries.get(name);
  }

  public void putEntry(IdcZipEntry entry, int flags)
  {
    m_entries.put(entry.m_name, entry);
  }

  /** Adds an entry: kept in the entries of a file opened for update, else written at once. */
  public void addEntry(String name, byte[] data) throws IOException
  {
    if (m_entries != null)
    {
      m_entries.put(name, new IdcZipEntry(name, data));
      return;
    }
    getOutput().putNextEntry(new ZipEntry(name));
    getOutput().write(data);
    getOutput().closeEntry();
  }

  /** The stream entries are written to, opened at the first entry. */
  public ZipOutputStream getOutput() throws IOException
  {
    if (m_out == null)
    {
      m_out = new ZipOutputStream(new FileOutputStream(m_path));
    }
    return m_out;
  }

  /** Writes out what was added, or the whole file opened for update; the flags are not used here. */
  public void finish(int flags) throws IdcZipException
  {
    try
    {
      if (m_entries != null)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes))
        {
          for (IdcZipEntry entry : m_entries.values())
          {
            out.putNextEntry(new ZipEntry(entry.m_name));
            out.write(entry.m_data);
            out.closeEntry();
          }
        }
        try (FileOutputStream out = new FileOutputStream(m_path))
        {
          bytes.writeTo(out);
        }
      }
      if (m_out != null)
      {
        m_out.close();
        m_out = null;
      }
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }

  public void close() throws IOException
  {
    if (m_out != null)
    {
      m_out.close();
      m_out = null;
    }
  }
}
