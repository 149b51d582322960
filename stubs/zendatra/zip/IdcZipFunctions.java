/* Stand-in of the host server core: entries of a zip file, through java.util.zip. */
package zendatra.zip;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.io.zip.IdcZipEntry;
import zendatra.io.zip.IdcZipException;
import zendatra.io.zip.IdcZipFile;
import zendatra.resource.ResourceUtils;

public class IdcZipFunctions
{
  /** The environment zip files are opened with; it holds nothing this stand-in needs. */
  public static Map m_defaultZipEnvironment;

  public static void initZipEnvironment()
  {
    if (m_defaultZipEnvironment == null)
    {
      m_defaultZipEnvironment = new java.util.HashMap();
    }
  }

  public static IdcZipFile newIdcZipFile(String path)
  {
    return new IdcZipFile(path);
  }

  public static void extractEntries(IdcZipFile zip, String dir, Map options) throws IdcZipException
  {
    try
    {
      ZipFunctions.extractZipFiles(zip.m_path, dir);
    }
    catch (ServiceException e)
    {
      throw new IdcZipException(e);
    }
  }

  public static void addEntryFromFile(IdcZipFile zip, String name, String path, Map options) throws IdcZipException
  {
    try (InputStream in = new FileInputStream(path))
    {
      zip.addEntry(name, in.readAllBytes());
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }

  /** Adds the binder as .hda text. */
  public static void addEntryFromDataBinder(IdcZipFile zip, String name, DataBinder binder, Map options)
    throws IdcZipException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ResourceUtils.writeDataBinderToStream(out, binder, 0);
      zip.addEntry(name, out.toByteArray());
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }

  /** Adds the files of the result set; options name its columns: entryNameField, filePathField. */
  public static void addEntriesFromResultSet(IdcZipFile zip, DataResultSet fileSet, Map options) throws IdcZipException
  {
    for (boolean more = fileSet.first(); more; more = fileSet.next())
    {
      addEntryFromFile(zip, fileSet.getStringValueByName((String) options.get("entryNameField")),
        fileSet.getStringValueByName((String) options.get("filePathField")), null);
    }
  }

  /** The entry of a zip opened for update, read as .hda text. */
  public static DataBinder extractFileAsDataBinder(IdcZipFile zip, String name) throws IdcZipException
  {
    IdcZipEntry entry = zip.getEntry(name, -1);
    if (entry == null)
    {
      throw new IdcZipException(new IOException("no entry " + name + " in " + zip.m_path));
    }
    try
    {
      return extractEntryAsDataBinder(entry);
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }

  public static DataBinder extractEntryAsDataBinder(IdcZipEntry entry) throws IOException
  {
    return ResourceUtils.parse(new String(entry.m_data, java.nio.charset.StandardCharsets.UTF_8));
  }

  /** Writes the entry's bytes to the path, making its directory. */
  public static void extractEntry(IdcZipEntry entry, String path, Map options) throws IdcZipException
  {
    try
    {
      java.nio.file.Path target = java.nio.file.Paths.get(path);
      if (target.getParent() != null)
      {
        java.nio.file.Files.createDirectories(target.getParent());
      }
      java.nio.file.Files.write(target, entry.m_data);
    }
    catch (IOException e)
    {
      throw new IdcZipException(e);
    }
  }

  public static zendatra.io.zip.IdcZipOutputStream newIdcZipOutputStream(java.io.OutputStream out)
  {
    return new zendatra.io.zip.IdcZipOutputStream(out);
  }
}
