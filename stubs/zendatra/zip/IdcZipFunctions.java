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
import zendatra.io.zip.IdcZipException;
import zendatra.io.zip.IdcZipFile;
import zendatra.resource.ResourceUtils;

public class IdcZipFunctions
{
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
      zip.getOutput().putNextEntry(new ZipEntry(name));
      in.transferTo(zip.getOutput());
      zip.getOutput().closeEntry();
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
      zip.getOutput().putNextEntry(new ZipEntry(name));
      zip.getOutput().write(out.toByteArray());
      zip.getOutput().closeEntry();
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
}
