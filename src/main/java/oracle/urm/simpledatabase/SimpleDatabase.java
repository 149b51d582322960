/*
 * Wraps a BerkeleyEnvironment behind static factories and instance methods, and rethrows each
 * Berkeley DB DatabaseException as a SimpleDatabaseException. The create and connect factories
 * pick one of two private constructors. Each constructor builds the environment and then creates
 * or connects to the named database, so every instance holds one live environment in m_dbEnv. Row,
 * cursor, metadata, property and transaction methods all delegate to that shared environment. The
 * static helpers doesExist, listAllInternalDatabases, listPrimaryDatabases and pack open a
 * short-lived environment of their own instead. After close, deleteDatabase or truncateDatabase
 * the field is null, so further work needs a fresh instance from connect.
 */
package oracle.urm.simpledatabase;

import com.sleepycat.je.DatabaseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/** Small class that encapsulates the embedded database.
* Basically, to create a database you must choose:
*          - A complex java class that stores the data
*          - A <em>String</em> that represents your primary key column.
*          For instance, if you have a Product database 
*          the primary key could be your product intancekey, name, or ean
*          - A list of secondary keys <em>(optional)</em>. 
*          For instance, you might want to find your product by it's
*          <em>brand<em>.
**
*A sample is provided below:
* <pre>
* <em>primaryKey:</em>"brand" // brand, name, ean,...
* <em>secondaryKeys:</em>("name", "ean", ....) 
*</pre>
* The environment and the database get created at this time.
*/
public class SimpleDatabase
{
   /**
    * The single environment this instance works through. It is set once by a constructor and
    * cleared to null only in close. Every delegating method dereferences it directly, so they all
    * assume close has not run yet.
    */
   private BerkeleyEnvironment m_dbEnv = null;


   /** Open a Simple database, the database must exist prior to opening it.
   * If the database you ask to open does not exist,
   * a SimpleDatabaseException exception is thrown
   * If the SimpleDatabase get closed without calling "close" the garbage
   * collector will call finalize to close the database properly.
   * @param databasePath The path where the embedded database is located
   * @param databaseName The name of the database you want to open.
   */   
   private SimpleDatabase(String databasePath, String databaseName,
                 boolean readOnly, boolean isTransactional) 
       throws SimpleDatabaseException, DatabaseException
   {
      // The environment must exist before connect can open the database inside it. The same
      // readOnly and isTransactional flags go to both calls.
      m_dbEnv = new BerkeleyEnvironment(databasePath, readOnly, isTransactional);
      boolean opened = false;
      try
      {
         m_dbEnv.connect(databaseName, readOnly, isTransactional);      
         opened = true;
      }
      finally
      {
         if (!opened)
         {
            closeQuietly();
         }
      }
   }

   /** Closes the environment of a half-built instance, keeping the original exception.
   */
   private void closeQuietly()
   {
      try
      {
         close();
      }
      catch (SimpleDatabaseException sde)
      {
      }
   }

   /** Create a new database in the environment located at databasePath.
   * @param databasePath The path where the embedded database is located.
   * @param databaseName The name of the database you want to create.
   * @param primaryKey The primary key column name.
   * @param secondaryKeys The secondary key column names, may be null.
   * @param dataClass The complex class that stores data in the database
   */
   private SimpleDatabase(String databasePath, String databaseName,
                 String primaryKey, ArrayList secondaryKeys, Class dataClass,
                 boolean readOnly, boolean isTransactional)
       throws SimpleDatabaseException, DatabaseException
   {
      // Same two-step order as the opening constructor, but create receives the key layout and
      // dataClass that define the new database. secondaryKeys may be null, which is exactly what
      // the one-key create factory passes.
      m_dbEnv = new BerkeleyEnvironment(databasePath, readOnly, isTransactional);
      boolean created = false;
      try
      {
         m_dbEnv.create(databaseName, primaryKey, secondaryKeys, dataClass, readOnly, isTransactional);
         created = true;
      }
      finally
      {
         if (!created)
         {
            closeQuietly();
         }
      }
   }

   /** Creates a new SimpleDatabase. The database must not exist prior to creating it.
   * If the database you ask to create already exists,
   * a SimpleDatabaseException exception is thrown.
   * <strong>This function creates an environment that is transactional.</strong>
   * @param databasePath The path where the embedded database is located.
   * @param databaseName The name of the database you want to create.
   * @param primaryKey This is your primary key. Choose the name of the 
   *        columns of the main table. Primary key columns are columns that 
   *        are unique. Basically if you have more than one row with the 
   *        same value for a specific value, it cannot be a primary key.
   * @param dataClass The complex class that stores data in the database
   */
   public static SimpleDatabase create(String databasePath, String databaseName, 
                    String primaryKey, Class dataClass)
      throws SimpleDatabaseException
   {
      // Always read/write and transactional (false, true) with no secondary keys. A
      // DatabaseException is rewrapped with its message and kept as the cause. A
      // SimpleDatabaseException raised by the environment, such as for an already existing
      // database, passes through unchanged.
      try 
      {
         return new SimpleDatabase(
                  databasePath, databaseName, primaryKey, 
                  null, dataClass, false, true);
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Creates a new SimpleDatabase. The database must not exist prior to creating it.
   * If the database you ask to create already exists,
   * a SimpleDatabaseException exception is thrown.
   * <strong>This function creates an environment that is transactional.</strong>
   * @param databasePath The path where the embedded database is located.
   * @param databaseName The name of the database you want to create.
   * @param primaryKey This is your primary key. Choose the name of the 
   *        columns of the main table. Primary key columns are columns that 
   *        are unique. Basically if you have more than one row with the 
   *        same value for a specific value, it cannot be a primary key.
   * @param secondaryKeys this is an <em>array</em> of secondary keys. 
   *        It basically points to the secondary keys columns. 
   *        a <em>secondary key</em> allows the user to browse by using a column
   *        other thant the primary key.
   * @param dataClass The complex class that stores data in the database
   */
   public static SimpleDatabase create(String databasePath, String databaseName, 
                    String primaryKey, ArrayList secondaryKeys,
                    Class dataClass)
      throws SimpleDatabaseException
   {
      // Identical to the other create except that the caller's secondary key list is forwarded as
      // is, so each named column gets its own secondary database to browse by.
      try 
      {
         return new SimpleDatabase(
                  databasePath, databaseName, primaryKey, 
                  secondaryKeys, dataClass, false, true);
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }


   /** Open a Simple database, the database must exist prior to opening it.
   * If the database you ask to open does not exist,
   * a SimpleDatabaseException exception is thrown
   * <strong>By default, open for read/write transactional operations.</strong>
   * If the SimpleDatabase get closed without calling "close" the garbage
   * collector will call finalize to close the database properly.
   * @param databasePath The path where the embedded database is located
   * @param databaseName The name of the database you want to open.
   */   
   public static SimpleDatabase connect(String databasePath, String databaseName)
      throws SimpleDatabaseException
   {
      try
      {
         // The fixed flags false, true give the read/write transactional default named for this
         // overload, the same mode create uses.
         return new SimpleDatabase(databasePath, databaseName, false, true);
      }
      catch(DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }


   /** Open a Simple database, the database must exist prior to opening it.
   * If the database you ask to open does not exist,
   * a SimpleDatabaseException exception is thrown
   * If the SimpleDatabase get closed without calling "close" the garbage
   * collector will call finalize to close the database properly.
   * @param databasePath The path where the embedded database is located
   * @param databaseName The name of the database you want to open.
   * @param readOnly If you set TRUE here, the database is opened in  
   *                 <strong>read only</strong>.
   * @param isTransactional  If you turn this to FALSE, the environment assumes NO
   *                         transactional support.
   */   
   public static SimpleDatabase connect(String databasePath, String databaseName,
              boolean readOnly, boolean isTransactional)
   throws SimpleDatabaseException
   {
      try 
      {
         // The caller's flags pass through unchanged. For example, connect(path, name, true,
         // false) opens the database read-only on a non-transactional environment.
         return new SimpleDatabase(databasePath, databaseName, readOnly, isTransactional);
      }
      catch(DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Checks whether an internal database exists or not.
   * @param databasePath The path where the embedded database is located
   * @param databaseName The database we look for.
   * @return TRUE if the database exists, FALSE otherwise.
   */
   public static boolean doesExist(String databasePath, String databaseName)
         throws SimpleDatabaseException
   {
      try {
         // Opens a throwaway environment, read-only and transactional, only to ask about the name,
         // then closes it so no handle outlives the query.
         BerkeleyEnvironment dbEnv = new BerkeleyEnvironment(databasePath, true, true);      
         try
         {
            return dbEnv.doesExist(databaseName);
         }
         finally
         {
            dbEnv.close();
         }
      }
      catch (SimpleDatabaseException sde)
      {
         // Any failure to open or query, of either exception type, is reported as false rather
         // than thrown. An unreadable environment path and a missing database therefore look the
         // same to the caller.
         return false;
      }
      catch (DatabaseException de)
      {
         return false;
      }
   }

   /** Is that database read only?
   * @return TRUE if the database is opened in read only mode, FALSE otherwise.
   */
   public boolean isReadOnly()
   {
      // This and the next two queries report state kept by the environment rather than by this
      // wrapper, so they reflect the flags given to create or connect.
      return m_dbEnv.isReadOnly();
   }

   /** Is that database transactional?
   * @return TRUE if that database is transactional, FALSE otherwise.
   */
   public boolean isTransactional()
   {
      return m_dbEnv.isTransactional();
   }

   /** Is there a transaction currently active?
   * @return TRUE if a transaction is active, FALSE otherwise.
   */
   public boolean isTransactionActive()
   {
      return m_dbEnv.isTransactionActive();
   }

   /** Begins an explicit transaction.
   * <strong>NOTE: you MUST add a commit for each transaction you start.
   * Don't forget to deal with exceptions!</strong>
   */
   public void beginTransaction() throws SimpleDatabaseException
   {
      try 
      {
         // The environment holds the active transaction that isTransactionActive reports. The
         // rethrown exception is built from a prefixed message only.
         m_dbEnv.beginTransaction();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException (
            "Cannot get the transaction: " + de.getMessage());
      }
   }

   /** Commit an explicit transaction.
   * A transaction must exist prior to calling commitTransaction.
   */
   public void commitTransaction() throws SimpleDatabaseException
   {
      
      try 
      {
         // Commit is done by the environment's endTransaction. Each beginTransaction is paired
         // with exactly one commitTransaction, as the note on beginTransaction asks.
         m_dbEnv.endTransaction();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException (
            "there was an error commiting the transaction: " 
            + de.getMessage());
      }
   }

 
   /** Returns a list of all secondary, primary and hidden internal databases.
   * Privileged use only. 
   */
   public static ArrayList listAllInternalDatabases(String databasePath)
                  throws SimpleDatabaseException
   {
      // The empty list is replaced by the environment's result whenever no exception occurs. A
      // DatabaseException is thrown rather than returning this empty list.
      ArrayList databaseList = new ArrayList();
      try
      {
         // A read-only transactional environment opened just for the listing and closed right
         // after. The path is passed a second time because the listing call takes it as its own
         // argument.
         BerkeleyEnvironment dbEnv = new BerkeleyEnvironment(databasePath, true, true);
         try
         {
            databaseList = dbEnv.listAllInternalDatabases(databasePath);
         }
         finally
         {
            dbEnv.close();
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException (
            "Cannot properly connect to the environment: " + de.getMessage());
      }
      return databaseList;
   }

   /** Returns a list of primary databases.
   * Privileged use only. If you have a lot of databases, 
   * this function might return a lot of them.
   */
   public static ArrayList listPrimaryDatabases(String databasePath)
                  throws SimpleDatabaseException
   {
      ArrayList databaseList = new ArrayList();
      try
      {
         BerkeleyEnvironment dbEnv = new BerkeleyEnvironment(databasePath, true, true);
         // Same kind of temporary read-only transactional environment as listAllInternalDatabases,
         // queried for primary databases only.
         try
         {
            databaseList = dbEnv.listPrimaryDatabases(databasePath);
         }
         finally
         {
            dbEnv.close();
         }
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException (
            "Cannot properly connect to the environment: " + de.getMessage());
      }
      catch (SimpleDatabaseException sde)
      {
         // A SimpleDatabaseException from the environment is rewrapped with the same prefix as a
         // DatabaseException, so both failure kinds read alike to the caller.
         throw new SimpleDatabaseException (
            "Cannot properly connect to the environment: " + sde.getMessage());
      }
      return databaseList;
   }

   /** Reorganize the pages of the embedded Database.
   * @param databasePath The path where the <em>environment</em> is located.
   */
   public static void pack(String databasePath)
            throws DatabaseException
   {
      // Opened read-only and non-transactional for the reorganisation, then closed. Unlike the
      // other static helpers, a DatabaseException is not wrapped and reaches the caller directly,
      // as the throws clause declares.
      BerkeleyEnvironment dbEnv = new BerkeleyEnvironment(databasePath, true, false);
      try
      {
         dbEnv.pack();      
      }
      finally
      {
         dbEnv.close();
      }
   }

   /** Insert a new row to the database.
   * This function is called only once to add a row for that primary key.
   * If you want to change the content of a row, just use putRow
   */
   public void insertRow(String primaryKey, Map data)
       throws SimpleDatabaseException
      {
         try 
         {
            // Delegates to the environment's insert, meant for the first row under a primary key.
            // Later changes to that row go through putRow and the environment's put.
            m_dbEnv.insert(primaryKey, data);
         }
         catch (DatabaseException de)
         {
            throw new SimpleDatabaseException(de.getMessage(), de);
         }
      }


   /** Put a row for that primary key into the database.
   */
   public void putRow(String primaryKey, Map data)
       throws SimpleDatabaseException
      {
         try 
         {
            // The environment's put stores data under primaryKey, which is the path the insertRow
            // note gives for changing an existing row.
            m_dbEnv.put(primaryKey, data);
         }
         catch (DatabaseException de)
         {
            throw new SimpleDatabaseException(de.getMessage(), de);
         }
      }

   /** Returns the number of rows in the current database.
   */
   public long getNumRows() throws SimpleDatabaseException
   {
      try 
      {
         // The count is for the database this instance created or connected to, not for the whole
         // environment.
         return m_dbEnv.getNumRows();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Returns a data cursor with named results. This is a cursor
   * for the PRIMARY Database
   */
   public SimpleDatabaseCursor getPrimaryCursor()
       throws SimpleDatabaseException
   {
      try {
         // The environment builds the cursor over the primary database. The caller owns it, and
         // ends it through the cursor's own close method.
         return m_dbEnv.getPrimaryCursor();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Returns a data cursor with named results. This is a cursor
   * for one of the SECONDARY Databases
   */
   public SimpleDatabaseCursor getSecondaryCursor(String secondaryKeyName)
       throws SimpleDatabaseException
   {
      try {
         // secondaryKeyName chooses which secondary database the cursor walks. It is one of the
         // column names reported by getSecondaryKeys.
         return m_dbEnv.getSecondaryCursor(secondaryKeyName);
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Delete a row in the current database that matches primaryKey.
   */
   public void deleteRow(String primaryKey)
         throws SimpleDatabaseException
   {
      try
      {
         // Removes the row whose primary key equals primaryKey. The rethrown exception keeps only
         // a prefixed message.
         m_dbEnv.deleteRow(primaryKey);
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException (
            "Could not delete row: " + de.getMessage());
      }
   }

   /** Delete a row in the current database that matches a specific secondary key.
   */
   public void deleteRowBySecondaryKey(String secondaryKey, String value)
         throws SimpleDatabaseException
   {
      try
      {
         // The environment does the matching: rows whose secondaryKey column holds value are the
         // ones deleted.
         m_dbEnv.deleteRowBySecondaryKey(secondaryKey, value);
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException (
            "Could not delete row: " + de.getMessage());
      }
   }

   /** Delete a database in the current environment. There is NO comeback possible.
   * this will <strong>automatically close the environment</strong>.
   * In order to use the environment again, just connect to the database!
   * Privileged use only.
   */
   public void deleteDatabase()
       throws SimpleDatabaseException
   {
      try
      {
         // Deletion happens first and this.close() second, which releases the environment and
         // nulls m_dbEnv. If the deletion throws, close is skipped and the instance stays
         // connected.
         m_dbEnv.deleteDatabase();
         this.close();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** Truncate a database in the current environment. There is NO comeback possible.
   * You remove all the data, but do not remove the database.
   * this will <strong>automatically close the environment</strong>.
   * In order to use the environment again, just connect to the database!
   * Privileged use only.
   */
   public void truncateDatabase()
       throws SimpleDatabaseException
   {
      try
      {
         // Same order as deleteDatabase: the data is removed while the database itself stays, then
         // the environment is closed and the instance can no longer be used.
         m_dbEnv.truncateDatabase();
         this.close();
      }
      catch (DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
   }

   /** return the primary key name for that database.
   * The primary key name is a String and <strong>points to the table column 
   * name </strong>of the key.
   */
   public String getPrimaryKey()
         throws SimpleDatabaseException
   {
      // The key metadata below, covering primary key, data class, secondary keys and creation
      // date, is read from the environment for the open database.
      return  m_dbEnv.getPrimaryKey();
   }

   /** Return the data class of the database
   */
   public Class getDataClass()
         throws SimpleDatabaseException
   {
      return  m_dbEnv.getDataClass();
   }

   /** Returns the secondary key names of the database.
   * @return a Set of table column names
   */
   public Set getSecondaryKeys()
   {
      return  m_dbEnv.getSecondaryKeys();
   }

   /** Get the date of the database
   * @return A Date object which is the date of the database
   */
   public Date getCreateDate()
          throws SimpleDatabaseException
   {
      return  m_dbEnv.getCreateDate();
   }

   /** Store your personal properties in each database. 
   * This is a <em>name</em>(String)- <em>value</em>(Object) pair
   */
   public void putProperty(String key, Object property)
       throws SimpleDatabaseException, DatabaseException
   {
      // Properties live in the environment's property store, separate from the rows. Unlike the
      // row methods, a DatabaseException is not wrapped here.
      m_dbEnv.putProperty(key, property);
   }

   /** Get a property you stored.
   */
   public Object getProperty(String key)
   {
      // Looks the key up in the same store putProperty writes to.
      return  m_dbEnv.getProperty(key);
   }

   /** List all your personal <em>String</em> properties.
   * It returns a Set of all the properties you stored in the properties
   * database. You can use <em>getProperty(key)</em> to get the matching value.
   */
   public Set listProperties()
       throws DatabaseException, SimpleDatabaseException
   {
      // Returns the stored property keys, each of which can be passed to getProperty to read its
      // value.
      return m_dbEnv.listProperties();
   }

   /** Close the current environment.
   * <strong>You have to call this in your catch clause.<strong>
   */
   public void close() throws SimpleDatabaseException
   {
      try 
      {
         // The null check makes a second close, or a close after deleteDatabase or
         // truncateDatabase, do nothing.
         if(m_dbEnv != null)
         {
            m_dbEnv.close();
         }
      }  
      catch(DatabaseException de)
      {
         throw new SimpleDatabaseException(de.getMessage(), de);
      }
      finally
      {
         // Cleared in finally so the reference is dropped even when the environment's close
         // throws, and no later call closes it again.
         m_dbEnv = null;
      }
   }
  
   /** Controlled finalization of SimpleDatabase
   */
   public void finalize() throws SimpleDatabaseException
   {
      // Delegates to close, whose null check keeps an already closed instance from being closed
      // twice.
      close();
   }

   /**
    * Returns a fixed release-info string and ignores its argument.
    */
   public static Object idcVersionInfo(Object arg)
   {
      return "releaseInfo=dev,releaseRevision=$Rev$";
   }
}
