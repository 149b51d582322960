/*
 * Keeps a process-wide, bounded map from lower-cased query keys to hint lists, and also links
 * every entry into a doubly linked list ordered by how often it is looked up. Each entry is a
 * five-slot Vector addressed by PREV, HINT, NEXT, KEY and HITCOUNTER. New entries go in just
 * before the middle node, and repeated hits move an entry one step toward m_first. When the map
 * outgrows m_maxSize, the entry at m_last is dropped. All pointers and the map change only under
 * m_syncObj, and writeObject and readObject keep the list order, so a reload keeps the ranking.
 */
package cydemex.shared;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

public class QueryHintCache implements Serializable
{
  protected static Hashtable m_hintCache = new Hashtable();

  /** first element in hint cache */
  protected static Vector m_first = null;
  /** last element in hint cache */
  protected static Vector m_last = null;
  /** used for optimization in order not to recalculate m_mid all the time */
  protected static Vector m_middle = null;

  /** maximum size of the cache */
  protected static int m_maxSize = 1000;
  /** number of cache hits */
  protected static long m_cacheHitCounter = 0;
  /** minimum hit counter distance before an entry is moved up in the list */
  protected static long m_cacheUpdateMinCounterDiffs = 5;

  /** used if upate requires also middle update */
  protected static boolean m_updateMiddleForDelete = false;

  /**
   * Lock guarding m_hintCache, m_first, m_middle, m_last, every node's PREV and NEXT slots and
   * m_cacheHitCounter.
   */
  protected static Object m_syncObj = new Object();

  /**
   * Slot indexes of a node Vector; updateCache and readObject both build nodes with exactly these
   * five elements in this order.
   */
  protected static final int PREV = 0;
  protected static final int HINT = 1;
  protected static final int NEXT = 2;
  protected static final int KEY = 3;
  protected static final int HITCOUNTER = 4;

  /**
   * Paths relative to the data directory: the scheduled persistence event writes the .tmp file and
   * renames it to the .hda file, which the init filter reads at startup.
   */
  public static final String CACHE_DATA_LOCATION = "/querytransformer/datacache.hda";
  public static final String CACHE_TMP_LOCATION = "/querytransformer/datacache.tmp";

  /**
   * Both limits come from environment values, with 1000 and 5 passed to the parsers as defaults.
   */
  static
  {
    String maxSize = SharedObjects.getEnvironmentValue("QueryHintCacheMaxSize");
    m_maxSize = NumberUtils.parseInteger(maxSize, 1000);
    String minDiff = SharedObjects.getEnvironmentValue("QueryHintCacheMinCounterDiff");
    m_cacheUpdateMinCounterDiffs = NumberUtils.parseLong(minDiff, 5);
  }

  /**
   * Adds or updates cache with query and hint. If method is called with only
   * key and hint is null, then we are dealing with <code>checkCache</code>
   * rather than updating cache with some value. <p>
   *
   * @param key key in hint cache
   * @param hint hint associated with <code>key</code>
   */
  public static Vector updateCache(String key, Vector hint)
  {
    // in no key return null
    if (key == null)
    {
      return null;
    }

    // we are using lowercase for suffix lookups
    key = key.toLowerCase();


    // The map and the list are keyed by the lower-cased text, so keys that differ only in case
    // share one node.
    Vector hintNode = null;

    synchronized (m_syncObj)
    {
      hintNode = (Vector)m_hintCache.get(key);

      // nothing to do if hint node does not exist and we are also not
      // supposed to get a new value
      if (hintNode == null && hint == null)
      {
        // A plain lookup of an absent key neither counts a hit nor creates a node.
        return null;
      }

      Vector prevHint = null;
      Vector nextHint = null;
      boolean isNewEntry = false;

      // first check if update or new insert
      if (hintNode != null)
      {
        // update hit counter
        ++m_cacheHitCounter;
        // The global counter is stamped into the node, so HITCOUNTER records when the node was
        // last hit, not how often.
        hintNode.setElementAt(new Long(m_cacheHitCounter), HITCOUNTER);

        // get prev and next values
        prevHint = (Vector)hintNode.elementAt(PREV);
        nextHint = (Vector)hintNode.elementAt(NEXT);

        // check if we should update hint - otherwise it is checkcache
        if (hint != null)
        {
          hintNode.setElementAt(hint, HINT);
        }

        // if the hit count has not yet moved far enough past the previous
        // node's hit counter, leave the order as it is in order not to
        // thrash the cache
        if (prevHint != null)
        {
          // Reorder throttle: with the default 5 and the previous node stamped at 100, hits while
          // the global counter is 101 to 104 return here unchanged, and the hit at 105 lets the
          // node swap ahead. New nodes carry 0, so a node behind one moves once the global counter
          // reaches 5.
          if (m_cacheHitCounter <
              ((Long)prevHint.elementAt(HITCOUNTER)).longValue() +
                m_cacheUpdateMinCounterDiffs)
          {
            return hintNode;
          }

          // remove current element from list
          // previous element's next value should be current's element next value
          prevHint.setElementAt(nextHint, NEXT);
          // also current element's next value's previous value should be
          // current element's previous value, if exists
          if (nextHint != null)
          {
            nextHint.setElementAt(prevHint, PREV);
          }
          else
          {
            // Unlinking the tail makes its predecessor the tail, and it stays the tail because the
            // node is relinked in front of it below.
            m_last = prevHint;
          }
        }

      }
      else
      {
        // insert new element
        hintNode = new Vector();
        hintNode.addElement(null);
        hintNode.addElement(hint);
        hintNode.addElement(null);
        hintNode.addElement(key);
        hintNode.addElement(new Long(0));
        m_hintCache.put(key, hintNode);

        // new element is added always to middle
        prevHint = m_middle;
        // new node
        isNewEntry = true;
      }

      // add element always to middle
      if (prevHint != null)
      {
        // previous element's next value should be pointer to current element
        Vector newPrevHint = (Vector)prevHint.elementAt(PREV);
        // Inserts the node directly in front of prevHint. For a hit, that is its former
        // predecessor, which moves the node one step toward m_first. For a new entry, it is the
        // middle node. Despite its name, prevHint becomes the node's NEXT.
        prevHint.setElementAt(hintNode, PREV);
        hintNode.setElementAt(newPrevHint, PREV);
        hintNode.setElementAt(prevHint, NEXT);
        if (newPrevHint != null)
        {
          // new parent's previous value's next value should also
          // point to current node
          newPrevHint.setElementAt(hintNode, NEXT);
        }
      }
      else
      {
        // in this case we are either adding new element or if it
        // is an update, for which prev is null but are replacing the
        // the first element.
        if (isNewEntry || nextHint == null)
        {
          // in all cases we are changing the end of the cache as well
          // as middle - except if it is an update and the update is for
          // the first element in cache
          m_last = hintNode;
        }
      }

      // during all cases, we are either updating something in or out
      // of middle and/or updating last also. So check for number of
      // entries in cache in order to see if we also have to update
      // middle
      int size = m_hintCache.size();
      // Parity uses the size after any new node was added, e.g. the third insertion sees size 3
      // and isOdd true.
      boolean isOdd = (size / 2) * 2 != size;
      // A node inserted or swapped right at the middle takes the middle slot, except a new node
      // when the size is even, where the middle stays. The first node of an empty cache becomes
      // the middle. If the middle itself moved one step ahead, its former predecessor now sits in
      // that position and becomes the middle.
      if ((prevHint == m_middle && (!isNewEntry || isOdd)) || m_middle == null)
      {
        // first time or middle update for add
        m_middle = hintNode;
      }
      else if (m_middle == hintNode && prevHint != null)
      {
        // the case when we are deleting the current middle node!
        // or updating middle
        m_middle = prevHint;
      }

      // A node with no predecessor after relinking is the new head, whether it is the first entry
      // or a hit that moved past the old head.
      if (hintNode.elementAt(PREV) == null)
      {
        // providing for new first node
        m_first = hintNode;
      }

      // if size > maxSize, remove oldest element
      if (size > m_maxSize)
      {
        // Each call adds at most one node, so evicting the single tail entry brings the count back
        // to m_maxSize; with the default, the 1001st distinct key evicts the entry at m_last.
        String tmpKey = (String)m_last.elementAt(KEY);
        m_last = (Vector)m_last.elementAt(PREV);
        m_last.setElementAt(null, NEXT);

        // if number of elements is odd, then middle does not
        // get updated
        if (!isOdd)
        {
          // With an even size the middle moves one node toward m_first; with an odd size it stays.
          m_middle = (Vector)m_middle.elementAt(PREV);
        }

        // remove last from hint cache
        m_hintCache.remove(tmpKey);
      }

      return hintNode;
    }
  }

  /**
   * Remove cache entry.
   *
   * @param key Cache entry's key.
   * @return Removed entry.
   */
  public static Vector removeCache(String key)
  {
    // in no key return null
    if (key == null)
    {
      return null;
    }

    // we are using lowercase for lookups
    key = key.toLowerCase();
    Vector hintNode = null;

    synchronized (m_syncObj)
    {
      hintNode = (Vector)m_hintCache.get(key);
  
      // nothing to do if hint node does not exist
      if (hintNode == null)
      {
        return null;
      }
  
      // The removed node keeps its own PREV and NEXT; only its neighbours are relinked, and the
      // half test below walks those kept links.
      Vector prev = (Vector)hintNode.elementAt(PREV);
      Vector next = (Vector)hintNode.elementAt(NEXT);
  
      // set next field for previous element
      if (prev != null)
      {
        prev.setElementAt(next, NEXT);
      }
  
      // set prev field for next element
      if (next != null)
      {
        next.setElementAt(prev, PREV);
      }
  
      if (m_first == hintNode)
      {
        // set first for first node deletes
        m_first = next;
      }
      if (m_last == hintNode)
      {
        // set last for last node deletes
        m_last = prev;
      }
  
      // check if node is in upper part od middle
      boolean upperHalf = true;
      // Walks from the removed node toward m_first. Meeting m_middle on the way, or the node being
      // the middle itself, clears upperHalf, so upperHalf stays true only for nodes in front of
      // the middle.
      Vector tmpHintNode = hintNode;
      while (tmpHintNode != null)
      {
        if (tmpHintNode == m_middle)
        {
          upperHalf = false;
        }
        tmpHintNode = (Vector)tmpHintNode.elementAt(PREV);
      }
  
      // in case of update when we already removed the current middle node,
      // find new middle
      boolean isOdd = (m_hintCache.size() / 2) * 2 != m_hintCache.size();
      // isOdd counts the removed node, because the map entry is removed only at the end; by parity
      // and half, m_middle moves one step away from or toward m_first.
      if (isOdd && (upperHalf || m_middle == hintNode))
      {
        m_middle = (Vector)m_middle.elementAt(NEXT);
      }
      else if (!isOdd && !upperHalf)
      {
        m_middle = (Vector)m_middle.elementAt(PREV);
      }
  
      m_hintCache.remove(key);
    }

    return hintNode;
  }

  /**
   * Checks to see if query is in hint cache.
   *
   * @param key query to check in cache
   * @return hint if query is in the cache
   */
  public static Vector checkCache(String key)
  {
    // in no key return null
    if (key == null || key.length() == 0)
    {
      return null;
    }

    // we are using lowercase for lookups
    key = key.toLowerCase();

    Vector hint = null;

    // A null hint makes updateCache a lookup: it counts a hit and may move the node forward, but
    // it never creates one.
    Vector hintNode = updateCache(key, null);

    if (hintNode != null)
    {
      // hint is at index 1
      hint = (Vector)hintNode.elementAt(HINT);
    }

    return hint;
  }

  public static void writeObject(Writer out)
    throws IOException
  {
    DataBinder binder = new DataBinder();

    // result set with key and hint columns
    String[] fields = {"key", "hint"};
    DataResultSet drset = new DataResultSet(fields);
    binder.addResultSet("QueryHints", drset);

    // totalItemsInCache is the map size, while totalItemsPersisted is the number of rows actually
    // produced by the list walk.
    int totalHints = m_hintCache.size();
    binder.putLocal("totalItemsInCache", "" + totalHints);

    synchronized (m_syncObj)
    {
      // now traverse cache linked list
      Vector hintNode = m_first;
      // Walking from m_first writes rows in list order, which readObject turns back into the same
      // ranking.
      while (hintNode != null)
      {
        String key  = (String)hintNode.elementAt(KEY);
        Vector hints = (Vector)hintNode.elementAt(HINT);

        // add new hint to result set
        Vector row = new Vector();
        row.addElement(key);
        row.addElement(getHintString(hints));
        drset.addRow(row);

        // move through the list
        hintNode = (Vector)hintNode.elementAt(NEXT);
      }
    }
      // total number of keys/hints is noted in data binder
    binder.putLocal("totalItemsPersisted", "" + drset.getNumRows());

    binder.send(out);
  }

  public static String getHintString(Vector hints)
  {
    // Each element is a String[]. Fields are joined with ':' and records with '|'; null records
    // are skipped and null fields stay empty, e.g. {"a","b"}, null, {"c",null} gives "a:b|c:".
    StringBuffer buf = new StringBuffer();
    int size = hints.size();
    for (int i = 0; i < size; ++i)
    {
      // hint vector contains string arrays
      String[] hint = (String[])hints.elementAt(i);
      if (hint != null)
      {
        if (buf.length() > 0)
        {
          buf.append('|');
        }
        for (int j = 0; j < hint.length; ++j)
        {
          // new sub fields with :
          if (j != 0)
          {
            buf.append(':');
          }
          // null sub elements stay empty so the array size is kept
          if (hint[j] != null)
          {
            buf.append(hint[j]);
          }
        }

        // handle error condition
        if (hint.length > 7)
        {
          Report.trace("queryoptimizer", "Error hint format: " + buf, null);
        }
      }
    }
    return buf.toString();
  }

  public static Vector parseHints(String hint)
  {
    // each hint can be separated by |
    Vector hints = StringUtils.parseArray(hint, '|', '|');
    // use hint record, a String array instead of a string for each hint
    int size = hints.size();
    for (int i = 0; i < size; ++i)
    {
      hint = (String)hints.elementAt(i);
      // Each '|' piece is split on ':' and replaced in place by a String[], the shape
      // getHintString reads.
      Vector hintVec = StringUtils.parseArray(hint, ':', ':');
      String hintArr[] = StringUtils.convertToArray(hintVec);
      hints.setElementAt(hintArr, i);
    }
    return hints;
  }

  public static void readObject(BufferedReader in)
    throws IOException
  {
    DataBinder binder = new DataBinder();
    binder.receive(in);

    // The new list is built in locals and swapped in under the lock at the end, so lookups see the
    // old cache or the complete new one.
    Hashtable hintCache = new Hashtable();
    Vector prevHint = null;
    Vector currentHint = null;
    Vector first = null;
    Vector last = null;
    Vector middle = null;

    DataResultSet drset = (DataResultSet)binder.getResultSet("QueryHints");
    if (drset != null)
    {
      // check middle in order not to recalculate
      int size = drset.getNumRows();
      // integer division so we can get middle that corresponds to
      // recalculating middle at runtime
      int midIndex = size / 2;

      drset.first();
      while (drset.isRowPresent())
      {
        String key = drset.getStringValue(0);
        String hint = drset.getStringValue(1);

        currentHint = new Vector();
        currentHint.addElement(prevHint);

        // use hint record, a String array instead of a string
        currentHint.addElement(parseHints(hint));
        currentHint.addElement(null);
        currentHint.addElement(key);
        // Loaded nodes restart at HITCOUNTER 0, so their order holds until the global counter
        // reaches m_cacheUpdateMinCounterDiffs.
        currentHint.addElement(new Long(0));
        hintCache.put(key, currentHint);

        // set next field for previous element
        if (prevHint == null)
        {
          // first node
          first = currentHint;
        }
        else
        {
          prevHint.setElementAt(currentHint, NEXT);
        }

        // The middle is the row whose current-row index equals size / 2, fixed from the row count
        // rather than tracked during insertion.
        if (midIndex == drset.getCurrentRow())
        {
          middle = currentHint;
        }
        prevHint = currentHint;
        drset.next();
      }

      // With no rows or no result set, first, last and middle stay null and an empty map replaces
      // the cache.
      last = currentHint;
    }

    synchronized (m_syncObj)
    {
      m_first = first;
      m_last = last;
      m_middle = middle;
      m_hintCache = hintCache;
    }
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 74920 $";
  }
}
