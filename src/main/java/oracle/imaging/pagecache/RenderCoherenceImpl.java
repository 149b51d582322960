/*
 * The page cache's three caches, kept in this process: each a concurrent map whose entries expire
 * once unused for their idle time. A cache's listener, once initialized, deletes the cached file
 * of each entry that leaves the cache (removed, replaced, expired or destroyed with the cache).
 */
package oracle.imaging.pagecache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class RenderCoherenceImpl implements RenderCoherence
{
  /**
   * Each cache is given a way to find an entry's cached file path, so that the file can be deleted
   * when the entry leaves the cache.
   */
  private final Region<DocumentCacheEntry> docsCache = new Region<DocumentCacheEntry>(DocumentCacheEntry::getContentCacheFilename);
  private final Region<AnnotCacheEntry> annotsCache = new Region<AnnotCacheEntry>(AnnotCacheEntry::getContentCacheFilename);
  private final Region<XformedDocCacheEntry> xformedDocsCache = new Region<XformedDocCacheEntry>(XformedDocCacheEntry::getContentCacheFilename);

  public void initializeDocListener()
  {
    // File deletion applies only to entries that leave after this flag is set; files of entries
    // that left earlier stay on disk.
    docsCache.deleteFilesOnExit = true;
  }

  public void initializeAnnotationListener()
  {
    annotsCache.deleteFilesOnExit = true;
  }

  public void initializeXFormedDocEventListener()
  {
    xformedDocsCache.deleteFilesOnExit = true;
  }

  public void destroyDocsCache()
  {
    docsCache.destroy();
  }

  public void destroyAnnotsCache()
  {
    annotsCache.destroy();
  }

  public void destroyXFormedDocsCache()
  {
    xformedDocsCache.destroy();
  }

  public boolean isDocsCacheEntryPresent(String id)
  {
    // The check goes through get, so it also drops an expired entry and restarts the idle time of
    // a live one.
    return docsCache.get(id) != null;
  }

  public DocumentCacheEntry getDocsCacheEntry(String id)
  {
    return docsCache.get(id);
  }

  public void setDocsCacheEntry(String id, DocumentCacheEntry entry, long idleMillis)
  {
    docsCache.put(id, entry, idleMillis);
  }

  public void removeDocsCacheEntry(String id)
  {
    docsCache.remove(id);
  }

  public boolean isAnnotationCacheEntryPresent(String id)
  {
    return annotsCache.get(id) != null;
  }

  public AnnotCacheEntry getAnnotationCacheEntry(String id)
  {
    return annotsCache.get(id);
  }

  public void setAnnotationCacheEntry(String id, AnnotCacheEntry entry, long idleMillis)
  {
    annotsCache.put(id, entry, idleMillis);
  }

  public void removeAnnotationCacheEntry(String id)
  {
    annotsCache.remove(id);
  }

  public boolean isXFormedDocsCacheEntryPresent(String id)
  {
    return xformedDocsCache.get(id) != null;
  }

  public XformedDocCacheEntry getXFormedDocCacheEntry(String id)
  {
    return xformedDocsCache.get(id);
  }

  public void setXFormedDocCacheEntry(String id, XformedDocCacheEntry entry, long idleMillis)
  {
    xformedDocsCache.put(id, entry, idleMillis);
  }

  public void removeXFormedDocsCacheEntry(String id)
  {
    xformedDocsCache.remove(id);
  }

  /** One cache: entries by id, each with its idle time and the time it was last used. */
  private static class Region<E>
  {
    private final Map<String, Slot<E>> entries = new ConcurrentHashMap<String, Slot<E>>();
    private final Function<E, String> fileOf;
    /**
     * Volatile, so a listener turned on in one thread is seen by threads that remove or replace
     * entries.
     */
    private volatile boolean deleteFilesOnExit;

    Region(Function<E, String> fileOf)
    {
      this.fileOf = fileOf;
    }

    E get(String id)
    {
      Slot<E> slot = entries.get(id);
      if (slot == null)
      {
        return null;
      }
      long now = System.currentTimeMillis();
      // An idle time of zero or less means the entry never expires. With an idle time of 60000 and
      // a last use at 0, a get at 60000 still returns the entry, but a get at 60001 drops it.
      if (slot.idleMillis > 0 && now - slot.lastUsed > slot.idleMillis)
      {
        // The entry is removed only if this same slot is still mapped. A slot that another thread
        // put in its place is kept, and the file is deleted only by the thread whose removal
        // succeeds.
        if (entries.remove(id, slot))
        {
          left(slot);
        }
        return null;
      }
      // Each successful get restarts the idle time.
      slot.lastUsed = now;
      return slot.entry;
    }

    void put(String id, E entry, long idleMillis)
    {
      Slot<E> old = entries.put(id, new Slot<E>(entry, idleMillis));
      // The old file is kept when the new entry names the same path, because the new entry now
      // points at it.
      if (old != null && !sameFile(old.entry, entry))
      {
        left(old);
      }
    }

    void remove(String id)
    {
      Slot<E> old = entries.remove(id);
      if (old != null)
      {
        left(old);
      }
    }

    void destroy()
    {
      // Iterating the keys of a ConcurrentHashMap while removing from it throws no
      // ConcurrentModificationException. Each removal goes through left(), so files are deleted
      // when the listener is on.
      for (String id : entries.keySet())
      {
        remove(id);
      }
    }

    private boolean sameFile(E a, E b)
    {
      String fa = fileOf.apply(a);
      // A null path in the old entry never counts as the same file.
      return fa != null && fa.equals(fileOf.apply(b));
    }

    private void left(Slot<E> slot)
    {
      String file = fileOf.apply(slot.entry);
      if (deleteFilesOnExit && file != null)
      {
        // The result of delete is ignored, so a file that cannot be deleted stays on disk and
        // raises no error.
        new File(file).delete();
      }
    }
  }

  private static class Slot<E>
  {
    final E entry;
    final long idleMillis;
    /**
     * The idle time is counted from when the entry was put.
     */
    volatile long lastUsed = System.currentTimeMillis();

    Slot(E entry, long idleMillis)
    {
      this.entry = entry;
      this.idleMillis = idleMillis;
    }
  }
}
