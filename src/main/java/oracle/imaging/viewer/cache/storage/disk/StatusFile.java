/*
 * The status file of a cached document version (object.state in its directory): its status and
 * page count, as "STATUS PAGECOUNT". Opened to change it, it is locked for as long as it is open, so
 * one rendering at a time claims the object; its time of change tells the cleanup when the object
 * was last used.
 */
package oracle.imaging.viewer.cache.storage.disk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Locale;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.disk.utils.ObjectDiskUtils;

public class StatusFile
{
  private final File file;
  private RandomAccessFile access;
  private FileLock lock;
  private CacheObjectStatus currentStatus = CacheObjectStatus.NOT_CACHED;
  private int pageCount = -1;

  /** Reads the object's status; with lock, creates its directory and takes the file's lock if it is free. */
  public StatusFile(CacheObjectID objectID, boolean lock) throws RenderingException
  {
    file = getFile(objectID);
    boolean done = false;
    try
    {
      if (lock)
      {
        file.getParentFile().mkdirs();
        access = new RandomAccessFile(file, "rw");
        try
        {
          this.lock = access.getChannel().tryLock();
        }
        catch (OverlappingFileLockException e)
        {
          this.lock = null;
        }
        read(access);
      }
      else if (file.exists())
      {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try
        {
          read(in);
        }
        finally
        {
          in.close();
        }
      }
      done = true;
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92717", new Object[] {file.getPath()});
    }
    finally
    {
      if (!done)
      {
        close();
      }
    }
  }

  /** Marks the object used now, so the cleanup keeps it. */
  public static void setLastUpdateTime(CacheObjectID objectID) throws RenderingException
  {
    File file = getFile(objectID);
    if (file.exists())
    {
      file.setLastModified(System.currentTimeMillis());
    }
  }

  private static File getFile(CacheObjectID objectID) throws RenderingException
  {
    return new File(ObjectDiskUtils.getFileForObjectDir(objectID, RepositoryFactory.loadRepository().getCachePath()),
      ObjectDiskUtils.STATUS_FILE);
  }

  private void read(RandomAccessFile in) throws IOException
  {
    String line = in.length() == 0 ? null : in.readLine();
    if (line != null && line.trim().length() > 0)
    {
      String[] parts = line.trim().split(" ");
      currentStatus = CacheObjectStatus.valueOf(parts[0]);
      pageCount = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
    }
  }

  public boolean isLockAttained()
  {
    return lock != null;
  }

  public CacheObjectStatus getCurrentStatus()
  {
    return currentStatus;
  }

  public void setCurrentStatus(CacheObjectStatus status) throws RenderingException
  {
    setPageCount(pageCount, status);
  }

  public void setPageCount(int pageCount, CacheObjectStatus status) throws RenderingException
  {
    this.pageCount = pageCount;
    this.currentStatus = status;
    try
    {
      if (access == null)
      {
        throw new IOException("not opened to change");
      }
      access.setLength(0);
      access.writeBytes(status.name() + " " + pageCount + "\n");
    }
    catch (IOException e)
    {
      throw new RenderingException(Locale.getDefault(), e, "TCM-92717", new Object[] {file.getPath()});
    }
  }

  /** Releases the lock and closes the file. */
  public void close()
  {
    try
    {
      if (lock != null)
      {
        lock.release();
      }
      if (access != null)
      {
        access.close();
      }
    }
    catch (IOException e)
    {
      // the file is closed with its channel
    }
    lock = null;
    access = null;
  }
}
