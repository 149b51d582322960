/*
 * Tracks, per source, the items that failed export and whether the source is flagged corrupt,
 * keeping both in an HDA file named after the source in the feed folder. Every operation loads
 * that file into a fresh DataBinder, changes the erroredItems result set or the sourceCorrupt
 * local value, and writes the whole binder back. Two static maps act as caches: one holds each
 * source's last known errored-items result set for isErrored, the other the corrupt message per
 * source. The error cap comes from init, which add and isCorrupt call lazily while the cap is
 * still zero.
 */
package ixvito;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IxviToErrorFeed
{

  /**
   * Name of the result set holding item and error rows inside each source's error file.
   */
  public static final String m_erroredItemsName = "erroredItems";

  /**
   * Source name to the last errored-items ResultSet seen, filled by load, add and remove and
   * emptied by clear.
   */
  static Map m_errorFeeds = new HashMap();
  /**
   * Source name to its corrupt message, filled by isCorrupt and emptied by clearCorruptFlag.
   */
  static Map m_corruptSources = new HashMap();

  /**
   * Column layout for new erroredItems sets: item name first and error text second, which is why
   * lookups search column 0.
   */
  public static final String [] FIELD_INFO = new String[]{"item", "error"};

  // Maximum number of name/error pairs that can be added to the erroredItems ResultSet before it is
  // considered corrupt
  static int m_maxErrors = 0;
  
  /**
   * Takes the cap from sceMaxErrors when the configuration or environment has it, otherwise ten
   * times sceMaxItemsPerFeed, e.g. 10 × 1000 = 10000 with the default. Either value must parse as
   * an integer, so the configuration must be initialized, since before that getParam returns
   * "uninitialized".
   */
  public static void init()
  {
    // Maximum number of error's allowed before we declare a source as corrupt
    // Default is 10 times the max number of items per feed
    String strErrors = IxviToUtils.m_config.getParam("sceMaxErrors");
    if(strErrors != null)
    {
      m_maxErrors = Integer.parseInt(strErrors);
    }
    else
    {
      m_maxErrors = 10
          * Integer.parseInt(IxviToUtils.m_config.getParam("sceMaxItemsPerFeed"));
    }
  }
  
  /**
   * Load the error feed file of a source into the binder
   * @param source
   * @param binder
   */
  public static void load(String source, DataBinder binder)
  {
    // An invalid source name is ignored and the binder is left untouched.
    if(IxviToUtils.isValidSourceName(source))
    {
      String errorFeed = IxviToUtils.m_feedLoc + source + "ErrorFeed.hda";
      BufferedReader input = null;
      try
      {
        // A missing file means the source has no errors yet; other read failures are traced with a
        // stack trace, and neither is rethrown.
        input = new BufferedReader(new FileReader(errorFeed));
        binder.receive(input);
      }
      catch(FileNotFoundException e)
      {
        // No error feed exists for this source
      }
      catch(IOException e)
      {
        IxviToUtils.trace("IOException reading " + errorFeed);
        e.printStackTrace();
      }
      finally
      {
        FileUtils.closeObject(input);
      }
  
      // Whenever the binder ends up holding erroredItems the cache is refreshed, so every load
      // also primes isErrored.
      ResultSet items = binder.getResultSet(m_erroredItemsName);
      if(items != null)
      {
        updateCache(source, items);
      }
    }
  }

  /**
   * Write the binder to the error feed file of a source
   * 
   * @throws ServiceException 
   * @throws DataException 
   */
  public static void write(String source, DataBinder binder) throws ServiceException, DataException
  {
    // Check if source is valid
    if(IxviToUtils.isValidSourceName(source))
    {
      // Stores the source name in the file; if the file already marks the source corrupt, its
      // message is copied back in so the rewrite keeps the flag.
      binder.putLocal("sourceName", source);
      // Check if this source is already marked as corrupt
      if(isCorrupt(source))
      {
        // If the source is already corrupted then add the reason to the binder
        binder.putLocal("sourceCorrupt", getCorruptMsg(source));
      }
  
      String errorFeed = IxviToUtils.m_feedLoc + source + "ErrorFeed.hda";
  
      // Write out the feed to the file system.
      BufferedWriter output = null;
      try
      {
        // FileWriter replaces the whole file, so the binder must already hold every row and local
        // value to keep, which is why callers load before writing.
        output = new BufferedWriter(new FileWriter(errorFeed));
        binder.send(output);
      }
      catch(IOException e1)
      {
        SystemUtils.trace(null, "IxviToErrorFeed - error creating errorFeed"
                  + errorFeed);
        SystemUtils.trace(null, e1.getMessage());
        throw new ServiceException(
                  "IxviToErrorFeed::write - failed to create BufferedWriter:" + e1.getMessage());
      }
      finally
      {
        FileUtils.closeObject(output);
      }
    }
  }
  
  /**
   * Add failed items to the error feed for a particular source
   * 
   * @param source
   *          Source name for the specific type of document
   * @param items
   *          Map of failing item names to error strings
   * @throws ServiceException
   * @throws DataException
   */

  public static void add(String source, HashMap items) throws ServiceException, DataException
  {

    // Check if source is valid
    if(IxviToUtils.isValidSourceName(source))
    {
      DataBinder binder = new DataBinder();
      // Starts from the file's current contents so new rows are appended to those already
      // recorded.
      load(source, binder);
  
      DataResultSet erroredItems = (DataResultSet)binder.getResultSet(m_erroredItemsName);
      if(erroredItems == null)
      {
        erroredItems = new DataResultSet(FIELD_INFO);
      }
  
      // See if we have reached the max number of errors allowed. If so
      // ignore the new errors
      if(m_maxErrors == 0)
      {
        // A zero cap means init has not run, so it is read now; a configured cap of zero makes
        // this re-run on every call.
        init();
      }
  
      // The cap is checked once against rows already stored: with a cap of 10000 and 9990 rows a
      // batch of 50 is added whole, reaching 10040, while any batch arriving at 10001 rows is
      // dropped with only a trace.
      if(erroredItems.getNumRows() > m_maxErrors)
      {
        IxviToUtils.trace("Max number of errors reached, ignoring " + items.size() + " additional errors");
      }
      else
      {
        Set keys = items.keySet();
        Iterator keysIter = keys.iterator();
        // Counts by the map's size while drawing keys from its iterator; names already recorded
        // for the source are skipped, so repeats across calls add no rows.
        for(int i = 0; i < items.size(); i++)
        {
          String itemName = (String)keysIter.next();
          if(!isErrored(source, itemName))
          {
            String itemDesc = (String)items.get(itemName);
            Vector v = new Vector();
            v.add(itemName);
            v.add(itemDesc);
            erroredItems.addRow(v);
            // Points the cache at the growing result set so isErrored sees rows not yet written.
            updateCache(source, erroredItems);
          }          
        }
        binder.addResultSet(m_erroredItemsName, erroredItems);
        // The file is rewritten even when every item was skipped.
        write(source, binder);
      }
    }
  }

  /**
   * Clear the error feed file of a source
   * 
   * @param source
   * @throws ServiceException
   * @throws DataException
   */
  public static void clear(String source) throws ServiceException, DataException
  {
    if(IxviToUtils.isValidSourceName(source))
    {
      String errorFeed = IxviToUtils.m_feedLoc + source + "ErrorFeed.hda";
      File errorFeedFile = new File(errorFeed);
      // Deleting the file and cache entry first means clearCorruptFlag loads nothing and writes a
      // file holding only sourceName, so after clear the file exists again but lists no errors.
      errorFeedFile.delete();
      
      m_errorFeeds.remove(source);
      clearCorruptFlag(source);
      
      // Only the top level of the source's folder under the feed location is scanned; files with
      // other endings are kept.
      File sourceDir = new File(IxviToUtils.m_feedLoc + source);
      if(sourceDir.isDirectory())
      {
        String[] files = sourceDir.list();
        for(int i = 0; i < files.length; i++)
        {
          /* Also remove .err and .prcsdErr files in the source directory */
          if(files[i].endsWith(".err") || files[i].endsWith(".prcsdErr"))
          {
            File removeMe = new File(IxviToUtils.m_feedLoc + source + "/" + files[i]);
            removeMe.delete();
          }
        }
      }
    }
  }

  /**
   * Remove an item from the error feed.
   * 
   * @param source
   *          Source name for the specific type of document
   * @param item
   *          Name of the errored item
   * @throws ServiceException
   * @throws DataException
   */
  public static void remove(String source, String item) throws ServiceException, DataException
  {

    // Check if source is valid
    if(IxviToUtils.isValidSourceName(source))
    {
      DataBinder binder = new DataBinder();
      load(source, binder);
  
      DataResultSet erroredItems = (DataResultSet)binder.getResultSet(m_erroredItemsName);
      if(erroredItems == null)
      {
        // No error feed for this source, nothing to remove
        return;
      }
      // Use findRow method to set point back to line for
      // deletion....Remove row does not call detectCurrentRow
      Vector v = erroredItems.findRow(0, item);
      // findRow leaves the row pointer on the first matching row, which deleteCurrentRow then
      // removes; the file is rewritten only when a row matched.
      if(v != null)
      {
        erroredItems.deleteCurrentRow();
        binder.addResultSet(m_erroredItemsName, erroredItems);
        write(source, binder);
      }
  
      // Update the cached errored items for this source
      updateCache(source, erroredItems);
    }
  }

  /**
   * Update the cache of Source errored item feeds
   * 
   * @param source
   * @param erroredItems
   */
  public static void updateCache(String source, ResultSet erroredItems)
  {
    // isValidSourceName isn't required in this function, but just in case the 
    // other functions change uses.
    if(IxviToUtils.isValidSourceName(source))
    {
      // Stores the result set by reference, so later changes to it are seen through the cache.
      m_errorFeeds.remove(source);
      m_errorFeeds.put(source, erroredItems);
    }
  }

  /**
   * is an item in the error feed for this source
   * 
   * @param source
   *          Source name for the specific type of document
   * @param item
   *          Name of the item to search for
   * @return true if the item is in the error feed
   */
  public static boolean isErrored(String source, String item)
  {
    boolean isErrored = false;

    // Uses the cache when present and reads the file only on a miss; load fills the cache itself,
    // so later calls skip the file.
    ResultSet erroredItems = (ResultSet)m_errorFeeds.get(source);
    if(erroredItems == null)
    {
      DataBinder binder = new DataBinder();
      load(source, binder);
      erroredItems = binder.getResultSet(m_erroredItemsName);
    }

    if(erroredItems != null)
    {
      // Use find row and not moveToCurrentRow since we don't know current row
      // pointer
      Vector v = ((DataResultSet)erroredItems).findRow(0, item);
      if(v != null)
      {
        isErrored = true;
      }
    }

    return isErrored;
  }

  public static boolean isCorrupt(String source)
  {
    boolean isCorrupt = false;
    if(IxviToUtils.isValidSourceName(source))
    {
      DataBinder binder = new DataBinder();
      load(source, binder);
      DataResultSet erroredItems = (DataResultSet)binder.getResultSet(m_erroredItemsName);
      String corrupt = binder.getLocal("sourceCorrupt");
      if(corrupt != null && corrupt.length() > 0)
      {
        isCorrupt = true;
        m_corruptSources.put(source, corrupt);
      }
      else
      {
        isCorrupt = false;
        if(m_maxErrors == 0)
        {
          init();
        }
        // A source at or over the cap, e.g. 10000 rows with the default cap, gets the localized
        // csSceTooManyErrors message in m_corruptSources and in this local binder, which is not
        // written.
        if(erroredItems != null && erroredItems.getNumRows() >= m_maxErrors)
        {
          String msg = LocaleResources.localizeMessage(LocaleUtils.encodeMessage("csSceTooManyErrors", null), null);
          m_corruptSources.put(source, msg);
          binder.putLocal("sourceCorrupt", msg);
        }
      }
    }
    // Invalid sources are not corrupt.
    return isCorrupt;
  }

  /**
   * Utility function for just setting corrupt flag
   * 
   * @param source
   * @param error
   * @throws ServiceException
   * @throws DataException
   */
  static void setCorruptFlag(String source, String error) throws ServiceException, DataException
  {
    // Check if source is valid and exit out if it isn't
    if(IxviToUtils.isValidSourceName(source))
    {
      DataBinder binder = new DataBinder();
      load(source, binder);
      binder.putLocal("sourceCorrupt", error);
      // Loading first lets the rewrite keep the existing errored items alongside the new message.
      write(source, binder);
    }
  }

  static String getCorruptMsg(String source)
  {
    // Empty when isCorrupt returns false; otherwise the file is read again after isCorrupt's own
    // load.
    String msg = "";
    if(isCorrupt(source))
    {
      DataBinder binder = new DataBinder();
      load(source, binder);
      msg = binder.getLocal("sourceCorrupt");
    }
    return msg;
  }

  /**
   * Utility function for just clearing corrupt flag
   * 
   * @param source
   * @throws ServiceException
   * @throws DataException
   */
  static void clearCorruptFlag(String source) throws ServiceException, DataException
  {
    // If not valid, it isn't corrupt so just exit.
    if(IxviToUtils.isValidSourceName(source))
    {
      DataBinder binder = new DataBinder();
      load(source, binder);
      // Drops the cached message and the stored flag, then rewrites the file with its remaining
      // items.
      m_corruptSources.remove(source);
      binder.removeLocal("sourceCorrupt");
      write(source, binder);
    }
  }
  
  /**
   * Return a ResultSet of sources which have errors or are corrupt.
   * @return A ResultSet containing the names of all configured sources with errors or are marked as corrupt
   */
  public static ResultSet getErroredSources()
  {
    DataResultSet erroredSources = new DataResultSet(new String [] {"name"});
    // One binder is reused for every source, and clearResultSets before each load keeps a previous
    // source's rows out of the next check.
    DataBinder binder = new DataBinder();
    
    // The set of all configured sources.
    Iterator sourcename = IxviToUtils.m_sourceSet.iterator(); 
    while(sourcename.hasNext())
    {
      String source = (String) sourcename.next();
      // Each source is added at most once, either because isCorrupt returns true or because its
      // file holds at least one errored row.
      if(isCorrupt(source))
      {
        Vector v = new Vector();
        v.add(source);
        erroredSources.addRow(v);
      }
      else
      {
        binder.clearResultSets();
        load(source, binder);
        ResultSet items = binder.getResultSet(m_erroredItemsName);
        
        if(items != null && !items.isEmpty())
        {
          Vector v = new Vector();
          v.add(source);
          erroredSources.addRow(v);
        }
      }
    }   
    
    return erroredSources;
  }
  
  /**
   * Get information about this class's version
   * 
   * @param arg
   * @return String describing this class's svn version number
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release string and ignores the argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 85619 $";
  }
}
