/*
 * Stand-in of the host server core: reads and writes the files of descriptors on the file system,
 * at the descriptor's "path" (its directory is "container").
 */
package zendatra.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.provider.Provider;

public class BaseFileHelper
{
  protected BaseFileStore m_fileStore;
  protected Provider m_provider;

  public void init(BaseFileStore fileStore, Provider provider)
  {
    m_fileStore = fileStore;
    m_provider = provider;
  }

  static File file(IdcFileDescriptor desc)
  {
    return new File(desc.getProperty("path"));
  }

  public String getFilesystemPathWithArgs(IdcFileDescriptor desc, Map args, ExecutionContext cxt)
  {
    boolean container = args != null && zendatra.common.StringUtils.convertToBool(String.valueOf(args.get("isContainer")), false);
    String container0 = desc.getProperty("container");
    if (container && container0 == null)
    {
      container0 = file(desc).getParent() + "/";
    }
    return container ? container0 : desc.getProperty("path");
  }

  public OutputStream getOutputStream(IdcFileDescriptor desc, Map args) throws IOException
  {
    File f = file(desc);
    f.getAbsoluteFile().getParentFile().mkdirs();
    return new FileOutputStream(f);
  }

  public InputStream getInputStream(IdcFileDescriptor desc, Map args) throws IOException
  {
    return new FileInputStream(file(desc));
  }

  public void storeFromInputStream(IdcFileDescriptor desc, InputStream in, Map args, ExecutionContext cxt)
    throws ServiceException
  {
    try (OutputStream out = getOutputStream(desc, args))
    {
      in.transferTo(out);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csFsUnableToStoreFile," + desc.getProperty("path"));
    }
  }

  public void storeFromCacheCopy(IdcFileDescriptor desc, InputStream in, Map args, ExecutionContext cxt)
    throws ServiceException
  {
    storeFromInputStream(desc, in, args, cxt);
  }

  public void storeFromLocalFile(IdcFileDescriptor desc, File source, Map args, ExecutionContext cxt)
    throws ServiceException
  {
    try
    {
      File f = file(desc);
      f.getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(source.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csFsUnableToStoreFile," + desc.getProperty("path"));
    }
  }

  public void storeFromExternalObject(IdcFileDescriptor desc, String objName, String path, String passbackInfo,
    Map args, ExecutionContext cxt) throws ServiceException
  {
    storeFromLocalFile(desc, new File(path), args, cxt);
  }

  public void duplicateFileSimple(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws ServiceException
  {
    storeFromLocalFile(target, file(source), args, cxt);
  }

  public void moveFile(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws ServiceException
  {
    try
    {
      File f = file(target);
      f.getAbsoluteFile().getParentFile().mkdirs();
      Files.move(file(source).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csFsUnableToMoveFile," + source.getProperty("path"));
    }
  }

  /** Moves a file lying at the descriptor's path aside, to PATH.N, N the first free number. */
  public void moveFileToAlternatePath(IdcFileDescriptor desc, Map args, ExecutionContext cxt, boolean mustMove)
    throws ServiceException
  {
    File f = file(desc);
    int n = 1;
    while (new File(f.getPath() + "." + n).exists())
    {
      n++;
    }
    if (f.exists() && !f.renameTo(new File(f.getPath() + "." + n)) && mustMove)
    {
      throw new ServiceException("!csFsUnableToMoveFile," + f.getPath());
    }
  }

  public void deleteFile(IdcFileDescriptor desc, Map args, ExecutionContext cxt)
  {
    file(desc).delete();
  }

  /** Readies the file for deletion; result[0] gets its path. */
  public void prepareForDelete(IdcFileDescriptor desc, Map args, ExecutionContext cxt, boolean isForce, String[] result)
  {
    if (result != null && result.length > 0)
    {
      result[0] = desc.getProperty("path");
    }
  }
}
