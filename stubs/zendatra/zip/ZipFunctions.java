/* Stand-in of the host server core: zip files made from and extracted to files, through java.util.zip. */
package zendatra.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;

public class ZipFunctions
{
  /** The columns of a file set: the entry's name in the zip and the file's path. */
  public static final String[] ZIP_FILE_COLUMNS = {"entryName", "filePath"};

  /** Writes a zip of the file set's files. */
  public static void createZipFile(String zipPath, DataResultSet fileSet) throws ServiceException
  {
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath)))
    {
      for (boolean more = fileSet.first(); more; more = fileSet.next())
      {
        zos.putNextEntry(new ZipEntry(fileSet.getStringValueByName(ZIP_FILE_COLUMNS[0])));
        try (InputStream in = new FileInputStream(fileSet.getStringValueByName(ZIP_FILE_COLUMNS[1])))
        {
          in.transferTo(zos);
        }
        zos.closeEntry();
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csZipCreateError", null, zipPath));
    }
  }

  /** Extracts every entry into the directory; an entry that would land outside it is an error. */
  public static void extractZipFiles(String zipPath, String dir) throws ServiceException
  {
    extractZipFilesEx(zipPath, dir, null, false);
  }

  /** Extracts the entries of the list (all of them for null) into the directory, their paths kept. */
  public static void extractZipFilesEx(String zipPath, String dir, java.util.Vector names, boolean isFlat)
    throws ServiceException
  {
    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath)))
    {
      File root = new File(dir).getCanonicalFile();
      for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
      {
        if (names != null && !names.contains(e.getName()))
        {
          continue;
        }
        File target = new File(root, e.getName()).getCanonicalFile();
        if (!target.toPath().startsWith(root.toPath()))
        {
          throw new IOException("entry outside the directory: " + e.getName());
        }
        if (e.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        Files.copy(zis, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csZipExtractError", null, zipPath));
    }
  }

  /** Opens the zip and puts each entry into contents by its name. */
  public static java.util.zip.ZipFile readZipFile(String zipPath, java.util.Hashtable contents) throws IOException
  {
    java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath);
    for (java.util.Enumeration en = zip.entries(); en.hasMoreElements();)
    {
      ZipEntry e = (ZipEntry) en.nextElement();
      contents.put(e.getName(), e);
    }
    return zip;
  }

  /** Reads the entry as binder text (.hda). */
  public static zendatra.data.DataBinder extractFileAsDataBinder(java.util.zip.ZipFile zip, ZipEntry entry,
    String encoding) throws ServiceException
  {
    try (InputStream in = zip.getInputStream(entry))
    {
      zendatra.data.DataBinder binder = new zendatra.data.DataBinder();
      zendatra.resource.ResourceUtils.receive(binder, new java.io.BufferedReader(
        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)));
      return binder;
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csZipReadError", null, entry.getName()));
    }
  }

  /** Reads the named entry of the zip as binder text; null when the zip lacks it. */
  public static zendatra.data.DataBinder extractFileAsDataBinder(String zipPath, String entryName)
    throws ServiceException
  {
    java.util.Hashtable contents = new java.util.Hashtable();
    java.util.zip.ZipFile zip;
    try
    {
      zip = readZipFile(zipPath, contents);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csZipReadError", null, zipPath));
    }
    try
    {
      ZipEntry entry = (ZipEntry) contents.get(entryName);
      return (entry == null) ? null : extractFileAsDataBinder(zip, entry, null);
    }
    finally
    {
      zendatra.common.FileUtils.close(zip);
    }
  }

  /** Adds the file under the entry name. */
  public static void addFile(String entryName, String path, ZipOutputStream zos) throws ServiceException
  {
    try (InputStream in = new FileInputStream(path))
    {
      zos.putNextEntry(new ZipEntry(entryName));
      in.transferTo(zos);
      zos.closeEntry();
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csZipCreateError", null, path));
    }
  }

  /** Adds the directory's files under the entry prefix, its subdirectories too when recursive. */
  public static void addDirectory(String prefix, String dir, boolean isRecursive, ZipOutputStream zos)
    throws ServiceException
  {
    File[] files = new File(dir).listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      String name = (prefix.isEmpty() || prefix.endsWith("/") ? prefix : prefix + "/") + files[i].getName();
      if (files[i].isDirectory())
      {
        if (isRecursive)
        {
          addDirectory(name, files[i].getPath(), true, zos);
        }
      }
      else
      {
        addFile(name, files[i].getPath(), zos);
      }
    }
  }

  /** Writes the zip's entry to the file. */
  public static void extractFileFromZip(String zipPath, String entryName, String filePath) throws ServiceException
  {
    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath))
    {
      ZipEntry entry = zip.getEntry(entryName);
      if (entry == null)
      {
        throw new ServiceException("!csZipEntryNotFound," + entryName + "," + zipPath);
      }
      java.io.File out = new java.io.File(filePath);
      if (out.getParentFile() != null)
      {
        out.getParentFile().mkdirs();
      }
      try (java.io.InputStream in = zip.getInputStream(entry))
      {
        java.nio.file.Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
  }

  public static void addStream(String entryName, java.io.InputStream in, ZipOutputStream zos) throws ServiceException
  {
    try
    {
      zos.putNextEntry(new ZipEntry(entryName));
      in.transferTo(zos);
      zos.closeEntry();
    }
    catch (IOException e)
    {
      throw new ServiceException(e);
    }
  }

  /** The zip's entries by their names. */
  public static java.util.Hashtable readZipFile(String zipPath) throws ServiceException, IOException
  {
    java.util.Hashtable contents = new java.util.Hashtable();
    readZipFile(zipPath, contents).close();
    return contents;
  }
}
