/*
 * Holds result sets in an insertion-ordered map and writes each one to its own .hda file in a
 * mirror directory. Entries rewritten by another process sharing the directory are detected by
 * comparing file times. put serialises the value and records the file time, get checks the file
 * against that time, and remove and clear delete files as well as memory entries. Directory
 * preparation through FileUtils is always paired with releaseDirectory. When in-memory caching is
 * off, the map holds nothing and every get reads the file.
 */
package commonutils.cache;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskMirroredHashTable extends LinkedHashMap
{

    /**
     * Depth argument passed to every directory preparation call.
     */
    static final int DEPTH = 10;

    private int m_maxEntries = 100;

    private String m_mirrorDirectory;

	/**
	 * File modification time per key, taken right after each write; -1 when the write failed.
	 */
	private Hashtable m_hashTimeStamps;

	private boolean m_cacheQueryResultSet;

	public DiskMirroredHashTable(String mirrorDirectory, int initialCapacity, boolean cacheQueryResultSet)
		throws ServiceException
    {

	// This constructor takes the in-memory limit from initialCapacity; the one with a load factor
	// leaves it at 100.
	m_maxEntries = initialCapacity;

      	m_hashTimeStamps = new Hashtable();

		m_cacheQueryResultSet = cacheQueryResultSet;
		init(mirrorDirectory);
    }

    public DiskMirroredHashTable(String mirrorDirectory, int initialCapacity,
		boolean cacheQueryResultSet, int maxEntries)
		throws ServiceException

	{
	super(initialCapacity);
	m_maxEntries = maxEntries;
      	m_hashTimeStamps = new Hashtable(initialCapacity);

		m_cacheQueryResultSet = cacheQueryResultSet;
		init(mirrorDirectory);
    }

    public DiskMirroredHashTable(String mirrorDirectory, int initialCapacity, float loadFactor,
		boolean cacheQueryResultSet)
		throws ServiceException
    {
	super(initialCapacity, loadFactor);

      	m_hashTimeStamps = new Hashtable(initialCapacity, loadFactor);

		m_cacheQueryResultSet = cacheQueryResultSet;
		init(mirrorDirectory);
    }

    private void init(String mirrorDirectory)
    	throws ServiceException
    {
    	m_mirrorDirectory = mirrorDirectory;
		// Creates the mirror directory if needed, then releases it, because every other method
		// prepares and releases the directory around its own work.
		FileUtils.checkOrCreateDirectoryPrepareForLocks(m_mirrorDirectory,
			DiskMirroredHashTable.DEPTH, false);

		FileUtils.releaseDirectory(m_mirrorDirectory);
    }

    /**
     * Deletes every file listed in the mirror directory and logs any preparation failure instead
     * of throwing, then empties the memory map.
     */
    public void clear()
    {
      try
      {
        FileUtils.checkOrCreateDirectoryPrepareForLocks(m_mirrorDirectory,
            DiskMirroredHashTable.DEPTH, true);

        File fileMirrorDirectory = new File(m_mirrorDirectory);
        if (fileMirrorDirectory.exists() && fileMirrorDirectory.isDirectory())
        {
          String[] files = fileMirrorDirectory.list();

          if (files != null)
          {
            for (int j = 0; j < files.length; j++)
            {
              new File(fileMirrorDirectory, files[j]).delete();
            }
          }
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.err(e, "DiskMirroredHashTable.clear() failure:" + m_mirrorDirectory);
      }
      finally
      {
        FileUtils.releaseDirectory(m_mirrorDirectory);
      }

      super.clear();
    }

    public Object put(Object key, Object value)
    {
      long lastmodified = -1;

      // Only result sets are mirrored; other values go straight into the map. A non-DataResultSet
      // is first copied so it can be serialised and returned.
      if (value != null && (value instanceof ResultSet))
      {
        DataBinder binder = new DataBinder();
        DataResultSet drset = null;
        if (value instanceof DataResultSet)
        {
        	drset = (DataResultSet) value;
        }
        else
        {
			drset = new DataResultSet();
			drset.copy((ResultSet) value);
        }
        binder.addResultSet(key.toString(), drset);

        String filename = getFilename(key.toString());

        try
        {
          FileUtils.checkOrCreateDirectoryPrepareForLocks(
              m_mirrorDirectory, DiskMirroredHashTable.DEPTH, true);

          // Written as a binder holding one result set named by the key, which get reads back
          // under that name.
          ResourceUtils.serializeDataBinder(m_mirrorDirectory, filename,
              binder, true, false);

          File entryfile = new File(m_mirrorDirectory, filename);
          if (entryfile.exists())
          {
            lastmodified = entryfile.lastModified();
          }
        }
        catch (ServiceException e)
        // a failed write leaves the entry without a file timestamp
        {
        }
        finally
        {
          FileUtils.releaseDirectory(m_mirrorDirectory);
        }

        // get compares against this recorded time, so a later write by another process makes the
        // file newer. The stored result set is returned rather than the previous value.
        m_hashTimeStamps.put(key, new Long(lastmodified));
        if (m_cacheQueryResultSet)
        {
			super.put(key, drset);
        }

        return drset;
      }

      return super.put(key, value);
    }

    public Object remove(Object key)
    {
      // The file is deleted whatever the caching flag is. With caching off there is no memory
      // entry, so null is returned.
      String filename = getFilename(key.toString());

      File entryfile = new File(m_mirrorDirectory, filename);

      Object retObj = null;

      if (entryfile.exists())
      {
        entryfile.delete();
      }

      if (m_cacheQueryResultSet)
      {
		retObj = super.remove(key);
      }

      return retObj;

    }

    public Object get(Object key)
    {
      Object result = null;
      String filename = getFilename(key.toString());
      long filelastmodified = -1;
      long memorylastmodified = -1;

      Object lastmodified = m_hashTimeStamps.get(key);
      if (lastmodified != null && (lastmodified instanceof Long))
      {
        memorylastmodified = ( (Long) lastmodified).longValue();
      }

      try
      {

        File entryfile = new File(m_mirrorDirectory, filename);

        /* This should check to see this directory exists because it may be removed
				 * or renamed by another cluster node.*/
        if (!new File(m_mirrorDirectory).exists())
        {
          createSynchronizedDirectory(m_mirrorDirectory);
        }

        // A missing file drops the memory entry and resets the memory time, so with caching on the
        // lookup returns null.
        if (entryfile.exists())
        {
          filelastmodified = entryfile.lastModified();
        }
        else
        {
          remove(key);
          memorylastmodified = -1;
        }

        // With caching off, every lookup reads the file and, through put, rewrites it and
        // refreshes its time. With caching on, the file is read only when it is newer, for example
        // 6000 against a recorded 5000.
        if (!m_cacheQueryResultSet || filelastmodified > memorylastmodified)
        {

          DataBinder db = ResourceUtils.readDataBinder(m_mirrorDirectory, filename);
          result = db.getResultSet(key.toString());
          if (result != null && !m_cacheQueryResultSet)
          {
          	put(key, result);
          }
          else if (result != null)
          {
          	super.put(key, result);
          	m_hashTimeStamps.put(key, new Long(filelastmodified));
          }
        }
      }
      catch (ServiceException e)
      {
        SystemUtils.err(e,
            "DiskMirroredHashTable.get() failure:" + m_mirrorDirectory + filename);
      }
      finally
      {
        FileUtils.releaseDirectory(m_mirrorDirectory);
      }

      /* When caching in memory, the in-memory entry is returned, copied into
       * a DataResultSet if it is some other kind of result set.*/
      if (m_cacheQueryResultSet)
      {
		Object tempResult = super.get(key);
		if (tempResult != null && !(tempResult instanceof DataResultSet))
		{
			result = new DataResultSet();
			synchronized (tempResult)
			{
				((DataResultSet) result).copy((ResultSet) tempResult);
			}
		}
		else
		{
			result = tempResult;
		}
      }

      return (result);
    }

    private String getFilename(String key)
    {
      String encodedString = null;
      if (key == null)
      {
        return (key);
      }

      // Full URL encoding in UTF-8 turns any key into a single file name ending in ".hda"; a null
      // key gives null.
      encodedString = StringUtils.urlEncodeEx(key, true, "Full", "UTF8");

      return encodedString + ".hda";

    }

    /**
     * Static and synchronized so threads in this process do not race to create the same directory;
     * the existence check repeats inside the lock.
     */
    static public synchronized void createSynchronizedDirectory(String dir)
      throws ServiceException
    {
      if (!new File(dir).exists())
      {
        FileUtils.checkOrCreateDirectoryPrepareForLocks(dir,
            DiskMirroredHashTable.DEPTH, true);
      }
    }
    
    /**
     * LinkedHashMap calls this after each insertion. Once the map exceeds m_maxEntries, the oldest
     * inserted entry leaves memory, while its file and recorded time remain.
     */
    protected boolean removeEldestEntry(Map.Entry eldest) 
    {
        return size() > m_maxEntries;
    }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}
