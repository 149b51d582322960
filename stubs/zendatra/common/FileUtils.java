/* Stand-in of the host server core: file and directory helpers. */
package zendatra.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
  /** The path up to its last separator, without it. */
  public static String getDirectory(String path)
  {
    if (path == null)
    {
      return null;
    }
    String p = path.replace('\\', '/');
    int index = p.lastIndexOf('/');
    return (index < 0) ? "" : p.substring(0, index);
  }

  public static String directorySlashes(String dir)
  {
    if (dir == null)
    {
      return null;
    }
    String d = dir.replace('\\', '/');
    return (d.isEmpty() || d.endsWith("/")) ? d : d + "/";
  }

  public static void copyFile(String from, String to) throws ServiceException
  {
    try
    {
      File target = new File(to);
      if (target.getParentFile() != null)
      {
        target.getParentFile().mkdirs();
      }
      Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("syFileCopyError", null, from, to));
    }
  }

  /** Checks that the directory exists and that a file can be written and removed in it. */
  public static void testFileSystem(String dir) throws ServiceException
  {
    if (dir == null || !new File(dir).isDirectory())
    {
      throw new ServiceException(LocaleUtils.encodeMessage("syDirectoryMissing", null, dir));
    }
    try
    {
      File probe = File.createTempFile("fstest", ".tmp", new File(dir));
      if (!probe.delete())
      {
        throw new IOException("cannot delete " + probe);
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("syFileSystemNotWritable", null, dir));
    }
  }

  public static void checkOrCreateDirectory(String dir, int depth) throws ServiceException
  {
    File f = new File(dir);
    if (!f.isDirectory() && !f.mkdirs())
    {
      throw new ServiceException(LocaleUtils.encodeMessage("syUnableToCreateDirectory", null, dir));
    }
  }

  public static void checkOrCreateDirectoryPrepareForLocks(String dir, int depth, boolean lock)
    throws ServiceException
  {
    checkOrCreateDirectory(dir, depth);
  }

  public static void reserveDirectory(String dir)
  {
  }

  public static void releaseDirectory(String dir)
  {
  }

  public static final byte[] UNICODE_BIG_SIGNATURE = {(byte) 0xFE, (byte) 0xFF};
  public static String m_javaSystemEncoding = System.getProperty("file.encoding");
  public static int m_touchMonitorInterval = 12000;

  /** 0 when the path exists as a file (or directory) and, if asked, can be written; else a negative code. */
  public static int checkFile(String path, boolean isFile, boolean isWritable)
  {
    File f = new File(path);
    if (!f.exists())
    {
      return -16;
    }
    if (isFile != f.isFile())
    {
      return -17;
    }
    return (isWritable && !f.canWrite()) ? -18 : 0;
  }

  /** 0 when the path exists (a path ending in a slash: as a directory), else -16. */
  public static int checkFile(String path, int flags)
  {
    return (path.endsWith("/") ? new File(path).isDirectory() : new File(path).exists()) ? 0 : -16;
  }

  public static boolean checkPathExists(String path)
  {
    return path != null && new File(path).exists();
  }

  public static String getErrorMsg(String path, boolean isFile, int code)
  {
    String key = (code == -16) ? "syFileDoesNotExist" : (code == -17) ? (isFile ? "syFileIsDirectory"
      : "syDirectoryIsFile") : "syFileNotWritable";
    return LocaleUtils.encodeMessage(key, null, path);
  }

  public static void validatePath(String path, zendatra.util.IdcMessage errMsg, int flags) throws ServiceException
  {
    if (path == null || !new File(path).exists())
    {
      throw new ServiceException(LocaleUtils.encodeMessage("syFileDoesNotExist", String.valueOf(errMsg), path));
    }
  }

  public static void validateDirectory(String dir, String errMsg) throws ServiceException
  {
    File f = (dir == null) ? null : new File(dir);
    if (f == null || !f.isDirectory() || !f.canWrite())
    {
      throw new ServiceException(LocaleUtils.encodeMessage("syDirectoryMissing", errMsg, dir));
    }
  }

  /** The name after the last slash. */
  public static String getName(String path)
  {
    String p = path.replace('\\', '/');
    return p.substring(p.lastIndexOf('/') + 1);
  }

  /** The parent directory of the path, without a trailing slash. */
  public static String getParent(String path)
  {
    String p = path.replace('\\', '/');
    if (p.endsWith("/"))
    {
      p = p.substring(0, p.length() - 1);
    }
    return getDirectory(p);
  }

  public static String getExtension(String path)
  {
    return getExtension(path, false);
  }

  /** The extension of the file name, with its dot if asked; "" when it has none. */
  public static String getExtension(String path, boolean withDot)
  {
    String name = getName(path);
    int index = name.lastIndexOf('.');
    return (index < 0) ? "" : name.substring(withDot ? index : index + 1);
  }

  public static String fileSlashes(String path)
  {
    return (path == null) ? null : path.replace('\\', '/');
  }

  public static String windowsSlashes(String path)
  {
    return (path == null) ? null : path.replace('/', '\\');
  }

  public static void deleteFile(String path)
  {
    if (path != null)
    {
      new File(path).delete();
    }
  }

  /** Deletes what the directory holds and, if asked, the directory itself. */
  public static void deleteDirectory(File dir, boolean deleteDir) throws ServiceException
  {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].isDirectory())
      {
        deleteDirectory(files[i], true);
      }
      else
      {
        files[i].delete();
      }
    }
    if (deleteDir)
    {
      dir.delete();
    }
  }

  /** The names of the files in the directory that match one of the patterns (a|b, with * and ?). */
  public static String[] getMatchingFileNames(String dir, String filter)
  {
    String[] names = new File(dir).list();
    if (names != null)
    {
      java.util.Arrays.sort(names);
    }
    java.util.List<String> list = new java.util.ArrayList<>();
    for (int i = 0; names != null && i < names.length; i++)
    {
      for (String pattern : filter.split("\\|"))
      {
        if (StringUtils.match(names[i], pattern, false))
        {
          list.add(names[i]);
          break;
        }
      }
    }
    return list.toArray(new String[0]);
  }

  public static java.io.BufferedReader openDataReader(String path) throws IOException
  {
    return new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(path),
      java.nio.charset.StandardCharsets.UTF_8));
  }

  public static java.io.BufferedWriter openDataWriter(String path) throws IOException
  {
    return openDataWriter(getDirectory(path), getName(path), "UTF-8");
  }

  public static java.io.BufferedWriter openDataWriter(String dir, String name, String encoding) throws IOException
  {
    return new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(new File(dir, name)),
      encoding == null ? "UTF-8" : encoding));
  }

  public static java.io.Writer openDataWriterEx(java.io.OutputStream out, String encoding, int flags) throws IOException
  {
    return new java.io.BufferedWriter(new java.io.OutputStreamWriter(out, encoding == null ? "UTF-8" : encoding));
  }

  public static String loadFile(String path, String encoding, String[] options) throws IOException
  {
    return new String(Files.readAllBytes(new File(path).toPath()), encoding == null ? "UTF-8" : encoding);
  }

  public static void writeFileRaw(String data, File file, String encoding, int flags) throws IOException
  {
    Files.write(file.toPath(), data.getBytes(encoding == null ? "UTF-8" : encoding));
  }

  public static void loadProperties(java.util.Properties props, String path) throws IOException
  {
    try (java.io.InputStream in = new java.io.FileInputStream(path))
    {
      props.load(in);
    }
  }

  public static void closeObject(Object obj)
  {
    closeObjects(obj);
  }

  /** Closes each object that can be closed, ignoring errors. */
  public static void closeObjects(Object... objs)
  {
    for (Object obj : objs)
    {
      try
      {
        if (obj instanceof AutoCloseable)
        {
          ((AutoCloseable) obj).close();
        }
      }
      catch (Exception ignore)
      {
      }
    }
  }

  /**
   * Takes the lock file NAME.flck in the directory for the owner; false when another owner holds it
   * and has touched it within the timeout.
   */
  public static boolean reserveLongTermLock(String dir, String name, String owner, long timeout, boolean force)
    throws ServiceException
  {
    File lock = new File(dir, name + ".flck");
    try
    {
      if (lock.exists() && !force && System.currentTimeMillis() - lock.lastModified() < timeout)
      {
        String holder = new String(Files.readAllBytes(lock.toPath()), "UTF-8");
        if (!holder.equals(owner))
        {
          return false;
        }
      }
      new File(dir).mkdirs();
      Files.write(lock.toPath(), owner.getBytes("UTF-8"));
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public static void releaseLongTermLock(String dir, String name, String owner)
  {
    new File(dir, name + ".flck").delete();
  }

  /** Directories are not locked between processes here; one server runs in a directory. */
  public static void reserveDirectory(String dir, boolean isLongTerm)
  {
  }

  public static void releaseDirectory(String dir, boolean isLongTerm)
  {
  }

  /** The path itself when absolute, else the path under the directory. */
  public static String getAbsolutePath(String dir, String path)
  {
    if (new java.io.File(path).isAbsolute() || path.startsWith("/"))
    {
      return fileSlashes(path);
    }
    return directorySlashes(dir) + fileSlashes(path);
  }

  public static void renameFile(String from, String to) throws ServiceException
  {
    if (!new java.io.File(from).renameTo(new java.io.File(to)))
    {
      throw new ServiceException("!csUnableToRenameFile," + from + "," + to);
    }
  }

  public static void copyFileEx(String from, String to, int flags) throws ServiceException
  {
    try
    {
      java.nio.file.Files.copy(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csUnableToCopyFile," + from + "," + to);
    }
  }

  /** Copies the directory's files and subdirectories into the target directory. */
  public static void copyDirectory(java.io.File from, java.io.File to, int depth, boolean overwrite)
    throws ServiceException
  {
    copyDirectoryWithFlags(from, to, depth, null, 0);
  }

  /** Copies the directory's files and subdirectories into the target directory. */
  public static void copyDirectoryWithFlags(java.io.File from, java.io.File to, int depth, Object filter, int flags)
    throws ServiceException
  {
    to.mkdirs();
    java.io.File[] files = from.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      java.io.File target = new java.io.File(to, files[i].getName());
      if (files[i].isDirectory())
      {
        copyDirectoryWithFlags(files[i], target, depth, filter, flags);
      }
      else
      {
        copyFileEx(files[i].getPath(), target.getPath(), 0);
      }
    }
  }

  public static void close(java.util.zip.ZipFile zip)
  {
    try
    {
      if (zip != null)
      {
        zip.close();
      }
    }
    catch (java.io.IOException ignore)
    {
    }
  }

  public static java.io.BufferedWriter openDataWriter(java.io.File file) throws IOException
  {
    return openDataWriter(file.getPath());
  }

  /** The file name without its directory and extension. */
  public static String getRootName(String path)
  {
    String name = getName(path);
    int dot = name.lastIndexOf('.');
    return (dot < 0) ? name : name.substring(0, dot);
  }

  public static void copyReaderToWriter(java.io.Reader reader, java.io.Writer writer) throws IOException
  {
    char[] buf = new char[8192];
    for (int n = reader.read(buf); n >= 0; n = reader.read(buf))
    {
      writer.write(buf, 0, n);
    }
  }

  /** The directory the program runs in, with a trailing slash. */
  public static String getWorkingDir()
  {
    return directorySlashes(new java.io.File("").getAbsolutePath());
  }

  public static String getAbsolutePath(String path)
  {
    return fileSlashes(new java.io.File(path).getAbsolutePath());
  }

  /** Renames the file; a file at the target is replaced. */
  public static void renameFileEx(String from, String to, int flags) throws ServiceException
  {
    try
    {
      java.nio.file.Files.move(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csUnableToRenameFile," + from + "," + to);
    }
  }

  /** Closes the streams given, ignoring a null one and any error. */
  public static void closeFiles(java.io.OutputStream out, java.io.InputStream in)
  {
    closeObjects(out, in);
  }

  public static void checkOrCreateDirectory(String dir, int depth, int flags) throws ServiceException
  {
    checkOrCreateDirectory(dir, depth);
  }

  /** Creates the folders of the sub-path under dir; a last segment with an extension is a file's name and left out. */
  public static void checkOrCreateSubDirectory(String dir, String sub) throws ServiceException
  {
    int slash = sub.lastIndexOf('/');
    if (sub.indexOf('.', slash + 1) >= 0)
    {
      sub = sub.substring(0, slash + 1);
    }
    checkOrCreateDirectory(directorySlashes(dir) + sub, 1);
  }

  public static void reserveDirectoryEx(String dir, boolean isLongTerm, boolean wait, int timeout, Object owner,
    Object cxt) throws ServiceException
  {
    reserveDirectory(dir, isLongTerm);
  }

  public static String m_isoSystemEncoding = "UTF-8";

  public static void closeReader(java.io.Reader reader)
  {
    try
    {
      if (reader != null)
      {
        reader.close();
      }
    }
    catch (IOException ignore)
    {
    }
  }

  public static java.io.BufferedWriter openDataWriter(java.io.File file, String encoding) throws IOException
  {
    return openDataWriter(file.getParent(), file.getName(), encoding);
  }

  public static java.io.BufferedReader openDataReader(java.io.InputStream in, String encoding) throws IOException
  {
    return new java.io.BufferedReader(new java.io.InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
  }

  /** Copies the file, replacing the target. */
  /** Copies the file, making the target's directory where it is missing. */
  public static void copyFile(java.io.File from, java.io.File to, boolean isOverwrite) throws ServiceException
  {
    if (to.getParentFile() != null)
    {
      to.getParentFile().mkdirs();
    }
    copyFileEx(from.getPath(), to.getPath(), 0);
  }

  public static void checkOrCreateDirectoryWithLock(String dir, int depth, boolean lock) throws ServiceException
  {
    checkOrCreateDirectory(dir, depth);
  }

  /** Creates the file when it is missing, else sets its modification time to now. */
  public static void touchFile(String path) throws ServiceException
  {
    File f = new File(path);
    try
    {
      if (!f.createNewFile() && !f.setLastModified(System.currentTimeMillis()))
      {
        throw new IOException(path);
      }
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("syFileSystemNotWritable", null, path));
    }
  }

  /** Writes the byte order mark of the encoding (UTF8: EF BB BF) at the start of a file. */
  public static void writeFileEncodingSignatureHeader(String encoding, java.io.OutputStream out) throws IOException
  {
    if (encoding != null && encoding.replace("-", "").equalsIgnoreCase("UTF8"))
    {
      out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
    }
  }

  public static boolean isAbsolutePath(String path)
  {
    return path.startsWith("/") || new java.io.File(path).isAbsolute();
  }

  public static void renameFileEx(File from, File to, boolean isOverwrite) throws ServiceException
  {
    renameFileEx(from.getPath(), to.getPath(), 0);
  }

  /** Opens the file NAME of the directory as UTF-8 text. */
  public static java.io.BufferedReader openDataReader(String dir, String name) throws IOException
  {
    return openDataReader(new File(dir, name).getPath());
  }

  public static void checkOrCreateDirectoryEx(String dir, int depth, boolean lock) throws ServiceException
  {
    checkOrCreateDirectory(dir, depth);
  }

  public static void close(java.io.Closeable closeable)
  {
    closeObjects(closeable);
  }

  public static int checkFile(File file, boolean isFile, boolean isWritable)
  {
    return checkFile(file.getPath(), isFile, isWritable);
  }

  public static java.io.BufferedReader openDataReader(File file, String encoding) throws IOException
  {
    return openDataReader(new java.io.FileInputStream(file), encoding);
  }

  public static java.io.BufferedReader openDataReader(File file) throws IOException
  {
    return openDataReader(file.getPath());
  }
}
