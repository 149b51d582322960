/*
 * Walks one primary or secondary Berkeley DB database through a cursor handed out by the
 * environment. It keeps the raw key, secondary key and data entries of the current row, and
 * converts the data to a Map only when asked. A flag set by the constructor decides whether every
 * move goes to the Cursor or the SecondaryCursor. Each move (first, last, next, previous, jumpTo,
 * jumpNearTo) clears m_IsRowPresent, fills the shared entries on success, marks the cursor
 * initialized and drops the cached Map. The key and data getters call first themselves when no
 * move has happened yet, and reset swaps in an unpositioned duplicate so browsing can start over.
 */
package oracle.urm.simpledatabase;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryCursor;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/** Small class that reads an embedded database and allows the user
* to browse it.
* Reading a database in a cursor needs a database opened before the
* cursor is called. You create a SimpleDatabase object, and <strong>then</strong>
* request a cursor from the SimpleDatabase object. It then 
* traverse the database and return the result set of the browsing
* in two functions:
* - getCurrentKey: this is the key the cursor is ordered by (primary or secondary)
* - getCurrentData: this is a map that contains the column names on the keys 
*                   and the value of the different columns on the values. 
* the SimpleDatabaseCursor also have, on top of navigation, the possibility to 
* count the number of results associated to a key (getNumRowsForKey).
*/
public class SimpleDatabaseCursor
{
   /**
    * Only one of m_Cursor and m_SecondaryCursor is ever set. m_IsPrimaryCursor, true only through
    * the primary constructor, tells every method which one to use.
    */
   private Cursor m_Cursor = null;
   private boolean m_IsPrimaryCursor = false;
   /**
    * m_IsDataInitialized turns true after any successful move and false again only in reset. The
    * getters use it to decide whether to call first. m_IsRowPresent holds only the outcome of the
    * latest move.
    */
   private boolean m_IsDataInitialized = false;
   private boolean m_IsRowPresent = false;
   private SecondaryCursor m_SecondaryCursor = null;
   private BerkeleyEnvironment m_dbEnv;
   /**
    * Cache of the decoded current row. It stays null until getCurrentData converts m_currentData
    * and is cleared by every successful move.
    */
   private Map m_currentConvertedData;
   private String m_secondaryCursorKey;
   /**
    * These entries are reused across moves: each cursor call writes the current primary key,
    * secondary key and data into them in place.
    */
   private DatabaseEntry m_currentKey = new DatabaseEntry();
   private DatabaseEntry m_currentSecondaryKey = new DatabaseEntry();
   private DatabaseEntry m_currentData = new DatabaseEntry();
   private EntryBinding m_DataBinding;
   DatabaseEntry foundKey = new DatabaseEntry();
   DatabaseEntry foundData = new DatabaseEntry();


   /** Opens a cursor on the primary database of a SimpleDatabase.
   * @param dataBinding is the data binding that contains the java object representation of
   *                      the data stored. This is given by SimpleDatabase, and is specific
   *                      to a database.
   * @param cursor the cursor associated to the database we are looking at.
   * @param dbEnv database environments (berkeley database).
   */
   protected SimpleDatabaseCursor(EntryBinding dataBinding, Cursor cursor, 
                                  BerkeleyEnvironment dbEnv)
   {
      m_DataBinding = dataBinding;
      m_Cursor = cursor;
      m_dbEnv = dbEnv;
      // Marks this as a primary cursor. The secondary constructor leaves the flag false, and
      // m_secondaryCursorKey stays null here.
      m_IsPrimaryCursor = true;
   }

   /** Opens a cursor on one of the secondary databases of a SimpleDatabase.
   * @param dataBinding the data binding of the database.
   * @param secondaryCursor the secondary cursor we browse with.
   * @param dbEnv database environments (berkeley database).
   * @param secondaryCursorKey the secondary key name of that cursor.
   */
   protected SimpleDatabaseCursor(EntryBinding dataBinding, SecondaryCursor secondaryCursor,
                                  BerkeleyEnvironment dbEnv, String secondaryCursorKey)
   {
      // Keeps the secondary key name so getSecondaryCursorKey can report which index this cursor
      // walks.
      m_secondaryCursorKey = secondaryCursorKey;
      m_DataBinding = dataBinding;
      m_SecondaryCursor = secondaryCursor;
      m_dbEnv = dbEnv;
   }

   /** The SimpleDatabaseCursor can point to a <em>secondary<em> cursor, so it knows
   * its associated "type".
   * To retrieve the value of the secondary cursor, you use 
   * <em>String secondaryCursorKey =getSecondaryCursorKey()</em>.
   * @return The secondary key of that cursor, null for a primary cursor.
   */
   public String getSecondaryCursorKey()
   {
      return m_secondaryCursorKey;
   }

   /** Retrieves the number of rows associated to a key.
   * For instance, if you have 12 BMW's in your database,
   * do-while on getNumRowsForKey() would return 12.
   */
   public int getNumRowsForKey()
      throws SimpleDatabaseException
   {
      try 
      {
         // count() gives the number of records sharing the cursor's current key. With a secondary
         // cursor on brand positioned on a brand with 12 rows, it returns 12.
         if (m_IsPrimaryCursor)
            return m_Cursor.count();
         else       
            return m_SecondaryCursor.count();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Get the current primary key of the cursor.
   * If the cursor is new, it automatically call first().
   * @return The primary key of the current cursor position.
   */
   public String getCurrentPrimaryKey() 
      throws SimpleDatabaseException
   {
      String currentPrimaryKey = "";
      try
      {
         // Lazy start: a cursor that has never moved is placed on the first row before its key is
         // read.
         if (! m_IsDataInitialized && ! first()){
            return currentPrimaryKey;
         }

         // Keys are handled as UTF-8 bytes, the same encoding jumpTo uses to build them. For a
         // secondary cursor this is still the row's primary key, which the secondary get calls
         // also fill in.
         currentPrimaryKey = new String(m_currentKey.getData(), "UTF-8");         
      }
      catch (UnsupportedEncodingException uee)
      {
         throw new SimpleDatabaseException(uee.getMessage(), uee);
      }
      return currentPrimaryKey;
   }

   /** Get the current key of the cursor.
   * If the cursor is new, it automatically call first().
   * If the database is empty, it return an empty string "".
   * @return The primary key for a primary cursor, the secondary key otherwise.
   */
   public String getCurrentKey()
      throws SimpleDatabaseException
   {
      // isFirst stays true when the cursor was already positioned. Only a fresh cursor on an empty
      // database leaves currentKey as the empty string.
      boolean isFirst = true;
      String currentKey = "";
      try
      {
         if (! m_IsDataInitialized){
            isFirst = first();
         }

         if (isFirst)
         {
            // Primary cursors report the primary key; secondary cursors report the secondary key
            // they are ordered by.
            if (m_IsPrimaryCursor){
               currentKey = new String(m_currentKey.getData(), "UTF-8");         
            }
            else{
               currentKey = new String(m_currentSecondaryKey.getData(), "UTF-8");
            }
         }
      }
      catch (UnsupportedEncodingException uee)
      {
         throw new SimpleDatabaseException(uee.getMessage(), uee);
      }
      return currentKey;
   }
   

   /** Get the current data of the cursor.
   * If the cursor is new, it automatically call first().
   * @return The Map that represents the current entry pointed to
   *         by the cursor.
   * @exception SimpleDatabaseException if the database has no rows.
   */
   public Map getCurrentData()
      throws SimpleDatabaseException
   {
      // Converts at most once per row: the Map is reused until a move clears the cache.
      if(m_currentConvertedData == null)
      {
         // Short-circuit: first() runs only if no move has happened yet. When it finds no row, the
         // database is empty and an exception is thrown instead of returning a Map.
         if (m_IsDataInitialized || first())
         {
            // The binding supplied for this database turns the stored bytes back into the row Map
            // of column names to values.
            m_currentConvertedData = (Map)m_DataBinding.entryToObject(m_currentData);
         }
         else
         {
            throw new SimpleDatabaseException ("Current database has no rows."); 
         }
      }
      return m_currentConvertedData;
   }

   /** Get the current column value.
   * @return The value of the current column, null if it does not exist.
   */
   public Object getValue(String columnName)
      throws SimpleDatabaseException
   {
      // A missing column and a column stored with a null value both come back as null.
      Map data = getCurrentData();
      return data.get(columnName);
   }

   /** Get the current column value.
   * @return The value of the current column for the column given as parameter.
   *         IF NO colummName EXISTS, RETURN AN EMPTY STRING! NOT NULL!
   */
   public Object getNonNullValue(String columnName)
      throws SimpleDatabaseException
   {
      // Swaps null for the empty string so callers can use the result without a null check. A
      // column stored as null also yields the empty string.
      Object data = getCurrentData().get(columnName);
      if (data == null)
      {
         return "";
      }
      return data;
   }

   /** Get the first row in the Database
   */
   public boolean first() throws SimpleDatabaseException
   {

      // Cleared before the move, so a failed one, such as first() on an empty database, returns
      // false and leaves the other flags as they were.
      m_IsRowPresent = false;
      try
      {
         if (m_IsPrimaryCursor)
         {
            if(m_Cursor.getFirst(m_currentKey, m_currentData, LockMode.DEFAULT)
                        == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;
               
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }

         }
         else
         {
            // The secondary getFirst fills three entries, secondary key, primary key and data,
            // which is why getCurrentPrimaryKey works for both cursor kinds.
            if(m_SecondaryCursor.getFirst(m_currentSecondaryKey, m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;

               // reset the value you have received to null!
               m_currentConvertedData = null;
            }
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      return m_IsRowPresent;
   }

   /**
    * Reports the result of the most recent move, not whether the database holds rows.
    */
   public boolean isRowPresent()
   {
      return m_IsRowPresent;
   }

   /** Get the last row in the Database
   */
   public boolean last() throws SimpleDatabaseException
   {

      // Same pattern as first, but moves to the end of the key order.
      m_IsRowPresent = false;
      try
      {
         if (m_IsPrimaryCursor)
         {
            if(m_Cursor.getLast(m_currentKey, m_currentData, LockMode.DEFAULT)
                        == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;
               
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }

         }
         else
         {
            if(m_SecondaryCursor.getLast(m_currentSecondaryKey, m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;
               
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      return m_IsRowPresent;
   }

   /** Get the previous row in the Database
   */
   public boolean previous() throws SimpleDatabaseException
   {
      // On a cursor that has not moved yet, Berkeley DB getPrev starts from the last record, so
      // previous() on a fresh cursor acts like last().
      m_IsRowPresent = false;
      try
      {
         if (m_IsPrimaryCursor)
         {
            if(m_Cursor.getPrev(m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               
               m_IsDataInitialized = true;
               m_IsRowPresent = true;
               
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }            
         }
         else
         {
            if(m_SecondaryCursor.getPrev(m_currentSecondaryKey, m_currentKey, m_currentData, LockMode.DEFAULT)
            == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;

               // reset the value you have received to null!
               m_currentConvertedData = null;
            }            
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      return m_IsRowPresent;
   }

   /** Jump to the row that matches key exactly.
   * The cursor is then ready for browsing the database.
   * @param key the key to search in the database.
   * @return TRUE if it finds the value, FALSE otherwise 
   * @exception SimpleDatabaseException in case of an exception.
   */
   public boolean jumpTo(String key)
              throws SimpleDatabaseException
   {
      m_IsRowPresent = false;
      try
      {
         // The search bytes use the same UTF-8 encoding that getCurrentKey decodes. getSearchKey
         // needs an exact match and reports NOTFOUND otherwise, which leaves this method returning
         // false.
         DatabaseEntry currentKey = new DatabaseEntry(key.getBytes("UTF-8"));
         if (m_IsPrimaryCursor)
         {
            if(m_Cursor.getSearchKey(currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               // The entry built for the search becomes the current key only after a match.
               m_currentKey = currentKey;
               m_IsDataInitialized = true;
               m_IsRowPresent = true;
               
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }            
         }
         else
         {
            // For a secondary cursor the search runs on the secondary key. The matched row's
            // primary key and data are written into m_currentKey and m_currentData.
            if(m_SecondaryCursor.getSearchKey(currentKey, m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_currentSecondaryKey = currentKey;
               m_IsDataInitialized = true;
               m_IsRowPresent = true;
            
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      catch (UnsupportedEncodingException uee)
      {
         throw new SimpleDatabaseException(uee.getMessage(), uee);
      }
      return m_IsRowPresent;
   }

   /** Get <strong>near</strong> this row in the Database.
   * The cursor is then ready for browsing the database. 
   * If you have a "apple" key and do jump("app"), it should return "apple"
   * as expected. If you have a "apple" and "avocado" entries in the database and do
   * jump("ap"), you should fall on the "apple" entry.
   * @param key the key to search in the database.
   * @return TRUE if it finds the value, FALSE otherwise
   * @exception SimpleDatabaseException 
   */
   public boolean jumpNearTo(String key)
            throws SimpleDatabaseException
   {
      m_IsRowPresent = false;
      try
      {
         // Encoded the same way as in jumpTo so byte-wise key order lines up with the stored keys.
         DatabaseEntry currentKey = new DatabaseEntry(key.getBytes("UTF-8"));
         if (m_IsPrimaryCursor)
         {
            // getSearchKeyRange moves to the smallest key at or after the search bytes and writes
            // that key back into currentKey. With keys apple and avocado, jumpNearTo("ap") lands
            // on apple and the current key then reads apple.
            if(m_Cursor.getSearchKeyRange(currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_currentKey = currentKey;

               m_IsDataInitialized = true;
               m_IsRowPresent = true;
               
               // reset the value you have received to null!
               m_currentConvertedData = null;
            }            
         }
         else
         {
            // Same range search on the secondary key. The key actually found replaces the search
            // text in currentKey, and the primary key and data go into the shared entries.
            if(m_SecondaryCursor.getSearchKeyRange(currentKey, m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_currentSecondaryKey = currentKey;

               m_IsDataInitialized = true;
               m_IsRowPresent = true;

               // reset the value you have received to null!
               m_currentConvertedData = null;
            }
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      catch (UnsupportedEncodingException uee)
      {
         throw new SimpleDatabaseException(uee.getMessage(), uee);
      }
      return m_IsRowPresent;
   }

   /** Get the next row in the Database.
   * @return TRUE if the cursor moved to a row, FALSE at the end of the database.
   * <pre>
   * <code>
   * SimpleDatabaseCursor cursor = database.getPrimaryCursor();
   * while (cursor.next())
   * {
   *   String key = cursor.getCurrentKey();
   *   Map values = cursor.getCurrentData();
   *   // do something here
   * }
   * </code>
   * </pre>
   */
   public boolean next() throws SimpleDatabaseException
   {
      // On a fresh cursor getNext starts at the first record, so the while (cursor.next()) loop
      // shown above visits every row including the first. It returns false after the last row.
      m_IsRowPresent = false;
      try
      {
         if (m_IsPrimaryCursor)
         {
            if(m_Cursor.getNext(m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;

               // reset the value you have received to null!
               m_currentConvertedData = null;
            }            
         }
         else
         {
            if(m_SecondaryCursor.getNext(m_currentSecondaryKey, m_currentKey, m_currentData, LockMode.DEFAULT)
                  == OperationStatus.SUCCESS)
            {
               m_IsDataInitialized = true;
               m_IsRowPresent = true;

               // reset the value you have received to null!
               m_currentConvertedData = null;
            }
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      return m_IsRowPresent;
   }

   /** Close the current cursor.
   */
   public void close()
    throws SimpleDatabaseException
   {
      try 
      {
         // Closes whichever underlying cursor the flag selects. The environment reference is left
         // alone, since the environment belongs to the SimpleDatabase.
         if(m_IsPrimaryCursor == true)
         {
            m_Cursor.close();
         }
         else
         {
            m_SecondaryCursor.close();
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** reinitialize the cursor so it can be browsed again from the start.
   * The cursor is replaced by an unpositioned duplicate.
   */
   public void reset()
   throws SimpleDatabaseException
   {
      try 
      {
         // A cursor that never moved is already unpositioned, so nothing needs replacing.
         if (m_IsDataInitialized)
         {
            if (m_IsPrimaryCursor)
            {
               // dup(false) copies the cursor without its position. The copy is taken before the
               // old cursor is closed, so after the swap next() starts again at the first row.
               Cursor newCursor = m_Cursor.dup(false);
               m_Cursor.close();
               m_Cursor = newCursor;
               m_IsDataInitialized = false;
            }
            else
            {
               SecondaryCursor newSecondaryCursor = 
                  m_SecondaryCursor.dupSecondary(false);
               m_SecondaryCursor.close();
               m_SecondaryCursor = newSecondaryCursor;
               m_IsDataInitialized = false;
            }
            // The cached Map is dropped too. The raw entries keep the old bytes until the next
            // successful move overwrites them.
            m_currentConvertedData = null;
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }
   
   /** Controlled finalization of SimpleDatabaseCursor.
   */
   public void finalize() throws SimpleDatabaseException
   {
      // Delegates to close so the underlying Berkeley DB cursor is released when the object is
      // finalized.
      this.close();
   }

   /**
    * Returns a fixed release-info string and ignores its argument.
    */
   public static Object idcVersionInfo(Object arg)
   {
      return "releaseInfo=dev,releaseRevision=$Rev$";
   }
}
