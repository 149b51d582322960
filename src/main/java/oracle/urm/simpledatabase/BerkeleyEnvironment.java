/*
 * Wraps one Berkeley DB Java Edition environment in which one named primary database, with its
 * secondary indexes, is used at a time. The constructor opens the environment, a class catalog for
 * Java serialization, and a master database. Each master entry is keyed by the UTF-8 bytes of a
 * database name and holds a serialized HashMap: the primary key name, the data class, dates,
 * properties and secondary key names. create or connect must run before any row, property or
 * cursor call, because only setup opens the primary and secondary handles. Row writes and deletes
 * use the transaction from beginTransaction, or null when none is active.
 */
package oracle.urm.simpledatabase;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryCursor;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * <code>BerkeleyEnvironment</code> This is the basic library interface to the Berkeley Database Java Edition.
 * This class creates the database, reads the database,
 * writes the database and keeps a hold on the environment. If the environment needs to be allocated
 * by the system, this is the "handle" to that environment.
 *  
 */
public class BerkeleyEnvironment
{
	/**
	 * Name of the master database that lists every primary database created through create;
	 * setupMasterDB opens it and every master cursor reads it.
	 */
	String m_HardCodedMasterDBName = "_MasterDatabaseList_";
	private String m_databaseName;
	private String m_primaryKeyName;
	/**
	 * Maps each secondary key name to its secondary database name (databaseName-key), taken from
	 * the master entry by setup. deleteDatabase and truncateDatabase set it to null, which makes
	 * close skip the secondary handles.
	 */
	private HashMap m_secondaryKeys;
	private Class m_dataClass;
	private HashMap m_properties;
	/**
	 * Cached master entry of the open database; getPrimaryKey, listProperties, putProperty,
	 * getDataClass and getCreateDate replace it with a fresh copy read from disk, while
	 * getSecondaryKeys reads it as cached.
	 */
	private HashMap m_masterDatabaseData;
	private Date m_createDate;
	@SuppressWarnings("unused")
	private Date m_modifyDate;
	
	private boolean  m_isInitialized = false;
	/**
	 * Set only by beginTransaction and cleared by endTransaction; while null, insert, put and the
	 * delete methods pass no transaction to the database.
	 */
	private Transaction m_transaction = null;
	
	private boolean m_isReadOnly;
	private boolean m_isTransactional;
	private boolean m_isTransactionActive;
	private Database m_classCatalogDb;
	private Database m_masterDataBase;
	private Database m_primaryDatabase;
	/**
	 * Maps a secondary key name (not the database name) to its open SecondaryDatabase handle;
	 * filled by setup and read by getSecondaryCursor, deleteRowBySecondaryKey and the close paths.
	 */
	private HashMap m_hashMapOfSecondaryDatabases;
	private Environment m_environment;
	private DatabaseConfig m_databaseConfig;
	private EnvironmentConfig m_environmentConfig;
	private StoredClassCatalog m_classCatalog;
	
	/**
	 * Each instance has its own two entries; each write reassigns the key or refills the data
	 * entry just before it is used.
	 */
	private DatabaseEntry m_dataBaseKey = new DatabaseEntry();
	private DatabaseEntry m_databaseData = new DatabaseEntry();

	/**
	 * @param databasePath         -- this is the directory where the database will reside.
	 * @param readOnly			   -- If false then the database is assumed to be writable, true makes the database read-only.
	 * @param isTransactional 	   -- true makes the database transaction capable, false is basically single transactions all of the time.
	 * @throws DatabaseException   -- This will be thrown if a database error occurred :)
	 *   
	 */
	public BerkeleyEnvironment(String databasePath, boolean readOnly, boolean isTransactional) throws DatabaseException
	{
		   m_isReadOnly = readOnly;
		   m_isTransactional = isTransactional;
		   // Order matters: setupDBConfig builds m_environmentConfig, which setupEnvironment
		   // needs, and the environment must exist before the catalog and master databases can be
		   // opened in it.
		   setupDBConfig(readOnly, isTransactional);
		   setupEnvironment(databasePath);
		   setupClassCatalog();
		   setupMasterDB();
	}
	
	/**
	 * This is connect to an existing database
	 * @param databaseName	-- The database name must exist in the list of available databases
	 * @param readOnly		-- If false then the database is assumed to be writable, true makes the database read-only.
	 * @param isTransactional	-- true makes the database transaction capable, false is basically single transactions all of the time.
	 * @throws SimpleDatabaseException	-- if the databaseName cannot be opened because it doesn't exist.
	 * @throws DatabaseException		-- If there is a database error.
	 */
	public void connect(String databaseName, boolean readOnly, boolean isTransactional) throws SimpleDatabaseException, DatabaseException
	{
		 m_databaseName = databaseName;
		 
		 SimpleDatabaseCursor masterDatabaseSimpleDatabaseCursor = readMasterDB();
		 
		 // jumpTo positions the master cursor on the entry whose key is databaseName; that stored
		 // HashMap becomes the cached entry and drives setup with the caller's flags.
		 if(masterDatabaseSimpleDatabaseCursor.jumpTo(databaseName))
		 {
		 	HashMap  currentDatabaseData = (HashMap) masterDatabaseSimpleDatabaseCursor.getCurrentData();
		 	
		 	m_masterDatabaseData = currentDatabaseData;
		 	
		 	masterDatabaseSimpleDatabaseCursor.close();
		 	
			// A null transaction opens the primary and secondary databases without an explicit
			// transaction.
			setup(isTransactional, null, m_databaseName, readOnly, currentDatabaseData);
		 	m_isInitialized = true;
		 }
		 else
		 {
		 	masterDatabaseSimpleDatabaseCursor.close();
		 	throw new SimpleDatabaseException("Database: " + databaseName + " does not exist.");
		 }
		 
	}
	
	/**
	 * This creates a new database and will not allow overwriting of an existing database.
	 * If there is an error an exception will be thrown.
	 * @param databaseName	-- The name of the database to create
	 * @param primaryKey	-- This is the primary key.
	 * @param secondaryKeys	-- This is the secondary key list
	 * @param dataClass	 	-- This is the data class that the records store and read DataBase entry from
	 * @param readOnly		-- If false then the database is assumed to be writable, true makes the database read-only.
	 * @param isTransactional-- true makes the database transaction capable, false is basically single transactions all of the time.
	 * @throws SimpleDatabaseException
	 * @throws DatabaseException
	 */
	@SuppressWarnings("unchecked")
	public void create(String databaseName,	String primaryKey, ArrayList secondaryKeys,	Class dataClass, 
					   boolean readOnly, boolean isTransactional) throws SimpleDatabaseException, DatabaseException
	{
		// Fresh maps, so any secondary handles from an earlier database are no longer tracked by
		// this instance.
		m_properties = 				new HashMap();
		m_hashMapOfSecondaryDatabases = new HashMap();
		m_databaseName = 			databaseName;
		
		Date currentTime = new Date();
		HashMap properties = new HashMap();
		  
		HashMap primaryData = new HashMap();
        
        // Dates are stored as epoch milliseconds autoboxed to Long, which setup and getCreateDate
        // cast back; dataClass is stored as the Class object itself through the serial binding.
        primaryData.put("primaryKey", primaryKey);
        primaryData.put("dataClass", dataClass);
        primaryData.put("createDate", currentTime.getTime());
        primaryData.put("modifyDate", currentTime.getTime());
        primaryData.put("versionNumber", "1.0");
        primaryData.put("properties", properties);
        
        /*** Load the HashMap with the secondary keys ***/
        HashMap secondaryData = new HashMap();
        		
        // Each secondary key gets its own database name; for database "docs" and key "author" that
        // is "docs-author". A null list leaves the map empty, so no secondaries are opened.
        if(secondaryKeys != null)
        {
        	int tmp = secondaryKeys.size();
        	for(int i=0;(i<tmp);i++)
        	{
        		String secondaryKey = secondaryKeys.get(i).toString();
        		String derivedDBName = databaseName + "-" + secondaryKey;
                /*** Populate the secondary keys ***/
        		secondaryData.put(secondaryKey,derivedDBName);
        	}
        }
        /*************************************************/
        primaryData.put("secondaryKeys", secondaryData);
        
        /**** Save the master data as part of this temporary class as well ****/
        m_masterDatabaseData = primaryData;
        
        // The master entry key is the UTF-8 bytes of the name; UnsupportedEncodingException is
        // wrapped as SimpleDatabaseException.
        DatabaseEntry databaseEntryKey = null;
        try
        {
        	// This does matter! Should be UTF-8
        	databaseEntryKey = new DatabaseEntry(m_databaseName.getBytes("UTF-8"));
        }
        catch(UnsupportedEncodingException uee)
        {
        	throw new SimpleDatabaseException(uee.getMessage(),uee);
        }
        
        // One environment transaction covers writing the master entry and opening the new primary
        // and secondary databases; it is committed only after setup returns.
        Transaction masterTran  = m_environment.beginTransaction(null, null);

	    SimpleDatabaseCursor masterDatabaseSimpleDatabaseCursor = readMasterDB();
	     /** The key in the master database is the database name */
	    if(!(masterDatabaseSimpleDatabaseCursor.jumpTo(m_databaseName)))
	    {
		  	// database doesn't exist so put it
		  	m_dataBaseKey = databaseEntryKey;
		  	 
		  	// Master values are always serialized as HashMap through the shared class catalog,
		  	// matching the binding readMasterDB uses to read them back.
		  	EntryBinding dataBinding = new SerialBinding(m_classCatalog, HashMap.class);
		  	
		  	dataBinding.objectToEntry(primaryData, m_databaseData);
		  	 	
		  	// write the entry for this database
		  	m_masterDataBase.put(masterTran, m_dataBaseKey, m_databaseData);
		  	masterDatabaseSimpleDatabaseCursor.close();
			  
		  	// Passing masterTran makes the new primary and secondary databases part of the same
		  	// transaction as the master entry.
		  	setup(isTransactional, masterTran, m_databaseName, readOnly, primaryData);
	         
	         m_isInitialized = true;
	         masterTran.commit();
		  	 
	    }
	    else
	    {
		  // A duplicate name is rejected before anything is written.
		  masterDatabaseSimpleDatabaseCursor.close();
		  masterTran.abort();
		  throw new SimpleDatabaseException("database already exists");
	    }
	   
	    return;
	}

	/**
	 * This returns a true value for the existence of the database
	 * @param databaseName	-- the name of the database to check.
	 * @return boolean		-- returns true if the database exist, false otherwise.
	 * @throws DatabaseException
	 * @throws SimpleDatabaseException 
	 */
	public boolean doesExist(String databaseName) throws DatabaseException, SimpleDatabaseException
	{
		SimpleDatabaseCursor masterDatabaseSimpleDatabaseCursor = readMasterDB();
		
		// Both branches close the cursor before returning.
		if(masterDatabaseSimpleDatabaseCursor.jumpTo(databaseName))
		{
			masterDatabaseSimpleDatabaseCursor.close();
			return(true);
		}
		else
		{
			masterDatabaseSimpleDatabaseCursor.close();
			return(false);
		}
	}
	/**
	 * This lists all the primary databases in the environment.  It does no list the secondary
	 * databases. Only primary databases can be opened.
	 * @param databasePath -- not used
	 * @return a list of the primary databases
	 * @throws DatabaseException
	 * @throws SimpleDatabaseException
	 */
	public ArrayList listPrimaryDatabases(String databasePath) throws DatabaseException, SimpleDatabaseException
	{
		  // Walks the master database from first key to last. Only create writes master entries,
		  // and it writes none for secondary databases, so every key here is a primary database
		  // name.
		  ArrayList databaseList = new ArrayList();
		  SimpleDatabaseCursor masterDatabaseSimpleDatabaseCursor = readMasterDB();
		  // position to the first record in the master database; an empty one has none
		  if(!masterDatabaseSimpleDatabaseCursor.first())
		  {
			  masterDatabaseSimpleDatabaseCursor.close();
			  return(databaseList);
		  }
		  // The first key is read before the loop because next() moves past the current record
		  // before each later read.
		  String currentDatabaseName = masterDatabaseSimpleDatabaseCursor.getCurrentKey();
		  
		  databaseList.add(currentDatabaseName);
		  
		  while(masterDatabaseSimpleDatabaseCursor.next())
		  {
			  currentDatabaseName = masterDatabaseSimpleDatabaseCursor.getCurrentKey();
			  databaseList.add(currentDatabaseName);
			  
		  }
		  
		  masterDatabaseSimpleDatabaseCursor.close();
		  
		  return(databaseList);
	}
	/**
	 * This lists all the main databases in the environment.  It does list the secondary
	 * databases. Only primary databases can be opened.  It should not be used by the average consumer.
	 * @param databasePath -- not used
	 * @return a list of all the databases (primary and secondary)
	 * @throws DatabaseException
	 */
	public ArrayList listAllInternalDatabases(String databasePath) throws DatabaseException
	{
		  
		  // Reports every database in the environment, including ClassCatalogDB, the master
		  // database and each databaseName-key secondary.
		  ArrayList databaseList = (ArrayList)m_environment.getDatabaseNames();
		  return(databaseList);
	}
	/**
	 * This "packs" the environment.  That is, it closes the class catalog and master databases and
	 * does an environment sync(ronize) and compress.
	 * It will also evict the memory cache and clean the log files and do a checkpoint of the environment.
	 * This method can be invoked to do a clean up of the environment.
	 * @throws DatabaseException
	 */
	public void pack() throws DatabaseException
	{
		// These handles are not reopened here, so methods that read the master database or bind
		// records through the catalog need a new instance after pack.
		m_classCatalogDb.close();
		m_masterDataBase.close();
		// sync flushes to disk, compress and evictMemory shrink the in-memory state, cleanLog
		// reclaims log files, and the checkpoint records the result.
		m_environment.sync();
		m_environment.compress();
		m_environment.evictMemory();
		m_environment.cleanLog();
		m_environment.checkpoint(new CheckpointConfig());
		
	}
	/**
	 * This opens the primary database within the given transaction.
	 * @param masterTran -- The transaction to open the database in, may be null.
	 * @param databaseName -- the name of the database to open up.
	 * @throws DatabaseException
	 */
	private void openPrimaryDB(Transaction masterTran, String databaseName)  throws DatabaseException
	{
		// Uses the shared config from the constructor, so a missing database is created only when
		// the environment was opened writable.
		m_primaryDatabase = m_environment.openDatabase(masterTran, databaseName, m_databaseConfig);
		 
	}
	/**
	 * This sets up the class catalog. This is a true database that used by the environment.  It is required.
	 * @throws DatabaseException
	 */
	private void setupClassCatalog() throws DatabaseException
	{
		// The catalog is always writable, creatable and transactional whatever the constructor
		// flags, because serializing a class not yet seen adds its description to this database.
		DatabaseConfig classCatalogConfig = new DatabaseConfig();
		classCatalogConfig.setReadOnly(false);
		classCatalogConfig.setAllowCreate(true);
		classCatalogConfig.setTransactional(true);
		m_classCatalogDb = m_environment.openDatabase(null, "ClassCatalogDB", classCatalogConfig);
		
	    // The StoredClassCatalog keeps class descriptions so that each SerialBinding record stores
	    // only a compact class id.
	    m_classCatalog = new StoredClassCatalog(m_classCatalogDb);
	}
	/**
	 * This sets up the basic environment configure object and the basic database configure object.
	 * This is based off of the input parameters.  These will be used throughout the life of the environment.
	 * @param readOnly -- true is read-only, false is writable
	 * @param isTransactional -- true is transactional and false is not
	 */
	private void setupDBConfig(boolean readOnly, boolean isTransactional) 
	{
		m_environmentConfig = new EnvironmentConfig();
		
		m_databaseConfig = new DatabaseConfig();
		
		// The environment is always writable and transactional, because create, deleteDatabase and
		// truncateDatabase always begin environment transactions. Only the per-database config
		// follows readOnly and isTransactional.
		m_environmentConfig.setReadOnly(false);
		m_databaseConfig.setReadOnly(readOnly);
		
		// With readOnly true, neither the environment nor the primary database is created if
		// missing.
		m_environmentConfig.setAllowCreate(!readOnly);
		m_databaseConfig.setAllowCreate(!readOnly);
		
		m_environmentConfig.setTransactional(true);
		m_databaseConfig.setTransactional(isTransactional);
		
	}
	/**
	 * This sets up the environment handle m_environment which is the handle to the Berkeley DB JE.
	 * @param databasePath --  The directory for the database to reside.
	 * @throws DatabaseException
	 */
	private void setupEnvironment(String databasePath) throws DatabaseException
	{
		 // The directory holds the environment's log files.
		 File databasePathFile = new File(databasePath);
		 m_environment = new Environment(databasePathFile, m_environmentConfig);
	}
	
	/**
	 * This opens (or creates) the master database that holds the list of primary databases.
	 * @throws DatabaseException
	 */
	private void setupMasterDB() throws DatabaseException
	{
		// The master database is always writable, creatable and transactional, independent of the
		// constructor's readOnly flag, so create can always record new databases.
		DatabaseConfig masterDbConfig = new DatabaseConfig();
        masterDbConfig.setReadOnly(false);
        masterDbConfig.setAllowCreate(true);
        masterDbConfig.setTransactional(true);

		m_masterDataBase = m_environment.openDatabase(null, m_HardCodedMasterDBName, masterDbConfig);
	}
	/**
	 * This is an internal method that is used to read the information from the database and build the entries.
	 * This method is used by connect and create.
	 * @param isTransactional - true if the secondary databases are transactional
	 * @param masterTran -- the transaction to open the databases in, may be null.
	 * @param databaseName -- the database name to open.
	 * @param readOnly -- if true the database is read-only, if false then it is writable.
	 * @param databaseData - Its HashMap of the data dictionary that is in all of the databases.
	 * @throws DatabaseException
	 * @throws SimpleDatabaseException
	 */
	@SuppressWarnings("unchecked")
	private void setup(boolean isTransactional, Transaction masterTran, String databaseName, boolean readOnly, HashMap databaseData)   throws DatabaseException, SimpleDatabaseException 
	{
		      
        // A missing dataClass or primaryKey yields null, while a missing createDate throws a
        // NullPointerException while unboxing.
        m_dataClass = (Class) databaseData.get("dataClass");
        
        m_primaryKeyName = (String) databaseData.get("primaryKey");
        
        m_createDate = new Date(((Long)databaseData.get("createDate")).longValue());
        
        m_properties = (HashMap) databaseData.get("properties");
        
        // Entries written by create always contain a properties map, so null here means the master
        // entry was not written by create.
        if(m_properties == null)
        {
        	throw new SimpleDatabaseException("Properties doesn't exist, that should not happen.");
        }
        m_secondaryKeys = new HashMap();
        m_hashMapOfSecondaryDatabases = new HashMap();
        
        // One SecondaryConfig is shared by every secondary; its key creator is replaced on each
        // pass of the loop before that secondary is opened.
        SecondaryConfig secondaryConfig = new SecondaryConfig();
        secondaryConfig.setReadOnly(readOnly);
        secondaryConfig.setAllowCreate(!readOnly);
        secondaryConfig.setTransactional(isTransactional);
        
        // The primary must be open first because each secondary is associated with
        // m_primaryDatabase.
        openPrimaryDB(masterTran, databaseName);
        

        
        m_secondaryKeys = (HashMap) databaseData.get("secondaryKeys");
        
        if(m_secondaryKeys != null)
        {
	        Set secondaryDatabaseKeySet = m_secondaryKeys.keySet();
	        Iterator secondaryKeySetIterator = secondaryDatabaseKeySet.iterator();
	        while(secondaryKeySetIterator.hasNext())
	        {
	        	Object nextSecondaryKeySetItem  = secondaryKeySetIterator.next();
	        	String secondaryDatabaseName = (String)(m_secondaryKeys.get(nextSecondaryKeySetItem));
	        	String secondaryDatabaseKey = nextSecondaryKeySetItem.toString();
	        	        	
	        	// The binding deserializes primary records as m_dataClass; BerkeleySecondaryKeys
	        	// casts the result to Map, so secondaries work only when the data class is a Map.
	        	SerialBinding serialBinding = new SerialBinding(m_classCatalog, m_dataClass);
	        	BerkeleySecondaryKeys secondaryKeyInstance = new BerkeleySecondaryKeys(serialBinding, secondaryDatabaseKey);
	        	
	        	
	        	// Sorted duplicates let many records share one secondary value; allowPopulate
	        	// fills a newly created secondary from records already in the primary.
	        	secondaryConfig.setSortedDuplicates(true);
	        	secondaryConfig.setAllowPopulate(true);
	        	secondaryConfig.setKeyCreator(secondaryKeyInstance);
	            
	            SecondaryDatabase database = 
		                m_environment.openSecondaryDatabase(masterTran, secondaryDatabaseName, m_primaryDatabase, 
		                                                    secondaryConfig);
	            // Stored under the key name (e.g. "author"), which is what getSecondaryCursor and
	            // deleteRowBySecondaryKey look up.
	            m_hashMapOfSecondaryDatabases.put(secondaryDatabaseKey, database);
	        	
	        }
        }
	}
	/**
	 * This gets the primary key name from the open database.
	 * @return the primary key name
	 * @throws SimpleDatabaseException
	 */
	public String getPrimaryKey() throws SimpleDatabaseException
	{
		// Read from the master database, not from m_primaryKeyName, so it reflects the persisted
		// entry.
		m_masterDatabaseData = getCurrentDatabaseData();

		String primaryKey = (String)m_masterDatabaseData.get("primaryKey");
		
		return(primaryKey);
     }
	/**
	 * This is a listing of all the properties from within the primary dictionary
	 * @return the property names
	 * @throws SimpleDatabaseException
	 */
	public Set listProperties() throws SimpleDatabaseException
	{
		m_masterDatabaseData = getCurrentDatabaseData();

        HashMap properties = (HashMap) m_masterDatabaseData.get("properties");
        if(properties == null)
        {
        	// A missing properties map yields a one-element set holding a message string rather
        	// than an empty set.
        	TreeSet ts = new TreeSet();
        	ts.add("no properties exist");
        	return(ts);
        }
		// The set views a freshly deserialized map, so changing it does not change the stored
		// entry.
		return(properties.keySet());
	}
	/**
	 * This allows one to put a property in the primary dictionary
	 * @param key - the key to the property
	 * @param property - the property stored in the dictionary
	 * @throws SimpleDatabaseException
	 */
	@SuppressWarnings("unchecked")
	public void putProperty(String key, Object property) throws SimpleDatabaseException
	{
		// Read-modify-write of the whole master entry: reload it, add the property and write it
		// back under m_databaseName with no transaction. m_properties, which getProperty reads, is
		// updated to match.
		m_masterDatabaseData = getCurrentDatabaseData();
		HashMap currentDatabaseDataProperties = (HashMap) m_masterDatabaseData.get("properties");
	    currentDatabaseDataProperties.put(key, property);
	    m_properties = currentDatabaseDataProperties;
	    
	    m_masterDatabaseData.put("properties", currentDatabaseDataProperties);
	    
	    try
	    {
	    	putMasterDatabase(m_databaseName, m_masterDatabaseData);
	    }
	    catch(DatabaseException de)
	    {
	    	// DatabaseException is rewrapped with its text only in the message.
	    	throw new SimpleDatabaseException("coult not put property " + de); 
	    }
		
	}
	/**
	 * This is a private method that is within the scope of the database that is open.
	 * @return the master database entry of the open database
	 * @throws SimpleDatabaseException
	 */
	private HashMap getCurrentDatabaseData() throws SimpleDatabaseException
	{
		 try
		 {
		      	// Each call opens its own master cursor, so the result always reflects what is
		      	// stored on disk.
		      	SimpleDatabaseCursor masterDatabaseSimpleDatabaseCursor = readMasterDB();
		      	
		      	if(masterDatabaseSimpleDatabaseCursor.jumpTo(m_databaseName))
			    {
		      		HashMap  databaseData = (HashMap) masterDatabaseSimpleDatabaseCursor.getCurrentData();
		      		masterDatabaseSimpleDatabaseCursor.close();
		      		return(databaseData);
			    }
			    else
			    {
			     	// Raised when m_databaseName has no master entry, for example after
			     	// deleteDatabase removed it.
			     	masterDatabaseSimpleDatabaseCursor.close();
			     	throw new SimpleDatabaseException("Database does not exist.");
			    }
		 }
		 catch(DatabaseException de)
		 {
			 throw new SimpleDatabaseException("Error getting current Database Data " + de);
		 }
		
	}
	/***
	 * this is a lookup against the current open database.  This returns just the object. If you know the
	 * data class you are dealing with then you will be just fine.
	 * @param key =this is the key to search for in the properties HashMap
	 */
	public Object getProperty(String key)
	{
		// Reads m_properties loaded by setup or putProperty. A missing key, or a key stored with a null value,
		// returns a message string such as "properties does not contain: owner" instead of null.
		if(m_properties.get(key) == null)
		{
			return("properties does not contain: " + key);
		}
		else
		{
			return(m_properties.get(key));
		}
	}
	/**
	 * This retrieves the set of secondary keys
	 * @return key set
	 */
	public Set getSecondaryKeys()
	{
		// Uses the cached entry without rereading it; the returned set holds key names such as
		// "author", not database names.
		HashMap temp = (HashMap)m_masterDatabaseData.get("secondaryKeys");
		return(temp.keySet());
	}
	/**
	 * this returns the class type that the rows are based on.
	 * @return Class - the class type
	 * @throws SimpleDatabaseException
	 */
	public Class getDataClass() throws SimpleDatabaseException
	{
		// The Class object comes back through the catalog's serialization of the master entry.
		m_masterDatabaseData = getCurrentDatabaseData();
		
		return((Class)m_masterDatabaseData.get("dataClass"));
		    
	}
	/**
	 * Rebuilds the Date from the epoch milliseconds that create stored as a Long.
	 */
	public Date getCreateDate() throws SimpleDatabaseException
	{
		m_masterDatabaseData = getCurrentDatabaseData();
		
		Date createDate = new Date(((Long)m_masterDatabaseData.get("createDate")).longValue());
		return(createDate);
		    
	}
	/** 
	* this begins a new database transaction based on the content of isTransactional
	* @throws DatabaseException - will be thrown if a transaction is already active or the environment is not transactional.
	*/
	public void beginTransaction()  throws DatabaseException
	{
		// Only one transaction per instance is allowed; the guard keeps m_transaction from being
		// overwritten while still open.
		if(m_isTransactionActive)
		{
			throw new DatabaseException("There is a transaction currently active, you must close it before beginning a new Transaction") {};
		}
		
		if(!m_isTransactional)
		{
			throw new DatabaseException("The current environment does not support transactions") {};
		}
		
		// Begins an environment-level transaction; m_isTransactional reflects only the
		// per-database setting given to the constructor.
		m_transaction = m_environment.beginTransaction(null, null);
		m_isTransactionActive = true;
	 }
	/**
	 * This 'commits' the transaction or in other words commits the write scope of the 
	 * Berkeley Database JE Transaction
	 * @throws DatabaseException
	 */
	public void endTransaction() throws DatabaseException
	{
		// Does nothing when no transaction is active; otherwise commits and clears the state so
		// beginTransaction can run again.
		if(m_transaction != null)
		{
			m_transaction.commit();
			m_transaction = null;
			m_isTransactionActive = false;
		}
	 
	}
	/**
	 * returns 
	 * @return true if transactional and false if not
	 */ 
	public boolean isTransactional()
	{
		return(m_isTransactional);
	}
	/**
	 * returns - a true if an active transaction has been started.  Returns false if a transactin
	 * is not active.
	 * @return true if an active transaction is in process.
	 */
	public boolean isTransactionActive()
	{
		return(m_isTransactionActive);
	}

	/**
	 * This will check that the database in read only, if it is then it will return true
	 * false otherwise.
	 * @return true if read only, false otherwise.
	 */
	public boolean isReadOnly()
	{
		return(m_isReadOnly);
	}

	/**
	 * This will insert a row into the database and will not overwrite a row that exists 
	 * with the primary key.  The current transaction, if any, is used.
	 * @param primaryKey String primary key of the row
	 * @param data the object to store
	 * @return returns true if row was added, false otherwise.
	 * @throws DatabaseException
	 */
	public boolean insert(String primaryKey, Object data) throws DatabaseException
	{
		try
		{
		 	// The primary key is the UTF-8 bytes of the string, the same encoding deleteRow uses,
		 	// so keys written here match keys deleted there.
		 	m_dataBaseKey = new DatabaseEntry(primaryKey.getBytes("UTF-8"));
		}
		catch(IOException ioe)
		{
			
		}
		// The record is serialized through the class catalog as m_dataClass, the same binding the
		// cursors use to read it back.
		EntryBinding dataBinding = new SerialBinding(m_classCatalog, m_dataClass);
		dataBinding.objectToEntry(data, m_databaseData);
		
		// putNoOverwrite returns KEYEXIST for an existing key, giving false. JE updates the
		// associated secondaries through their key creators in the same operation.
		if(m_primaryDatabase.putNoOverwrite(m_transaction, m_dataBaseKey, m_databaseData) == OperationStatus.SUCCESS)
		{
			return(true);
		}
		else
		{
			return(false);
		}
	}
	/**
	 * This will put in a row with the primary key.  If there is a duplicate it will be over written.
	 * If a row doesn't exist then it will be inserted.  The current transaction, if any, is used.
	 * @param primaryKey String primary key of the row
	 * @param data Store this into the database
	 * @return true if writen to the primary
	 */
	public boolean put(String primaryKey, Object data) throws DatabaseException
	{
		try
		{
			m_dataBaseKey = new DatabaseEntry(primaryKey.getBytes("UTF-8"));
		}
		catch(IOException ioe)
		{
			
		}
		
		EntryBinding dataBinding = new SerialBinding(m_classCatalog, m_dataClass);
		dataBinding.objectToEntry(data, m_databaseData);
		
		// Overwrites any existing row with the same key, so the result is false only when the
		// store reports a status other than SUCCESS.
		if(m_primaryDatabase.put(m_transaction, m_dataBaseKey, m_databaseData) == OperationStatus.SUCCESS)
		{
			return(true);
		}
		else
		{
			return(false);
		}
	} 
	/**
	 * Writes a master entry under the given database name with a null transaction, independent of
	 * any transaction from beginTransaction.
	 */
	public boolean putMasterDatabase(String primaryKey, Object data) throws DatabaseException
	{
		try
		{
			m_dataBaseKey = new DatabaseEntry(primaryKey.getBytes("UTF-8"));
		}
		catch(IOException ioe)
		{
			
		}
		
		EntryBinding dataBinding = new SerialBinding(m_classCatalog, m_dataClass);
		dataBinding.objectToEntry(data, m_databaseData);
		
		if(m_masterDataBase.put(null, m_dataBaseKey, m_databaseData) == OperationStatus.SUCCESS)
		{
			return(true);
		}
		else
		{
			return(false);
		}
	} 

	/**
	 * this returns the number of rows in the primary database
	 * @return long: number of rows in primary database
	 * @throws DatabaseException 
	 */
	public long getNumRows() throws DatabaseException
	{
		// Counts records in the primary only; secondary entries are not included.
		return(m_primaryDatabase.count());
	}
	/**
	 * This method uses the current scoped table and gets a cursor to it.  If the table was not set up then
	 * an exception will be thrown.
	 * @return SimpleDatabaseCursor with the primary database open
	 * @throws DatabaseException 
	 */
	public SimpleDatabaseCursor getPrimaryCursor() throws DatabaseException 
	{
		EntryBinding dataBinding = new SerialBinding(m_classCatalog, m_dataClass);
		
        // Opened with no transaction and default settings; the caller owns the cursor and must
        // close it before the database is closed.
        Cursor primaryDatabaseCursor = m_primaryDatabase.openCursor(null, null);
			
		return(new SimpleDatabaseCursor(dataBinding, primaryDatabaseCursor, this));
	}
	
	/**
	 * This gets the secondary database cursor for the given secondary key name
	 * @param secondaryKeyName	-- the secondary key for opening a secondary database cursor.
	 * @return SimpleDatabaseCursor with the secondary database open
	 * @throws DatabaseException 
	 */
	public SimpleDatabaseCursor getSecondaryCursor(String secondaryKeyName) throws DatabaseException
	{
		EntryBinding dataBinding = new SerialBinding(m_classCatalog, m_dataClass);
		// Looked up by secondary key name, so "author" works but the database name "docs-author"
		// returns null and throws.
		SecondaryDatabase secondaryDataBase = (SecondaryDatabase)m_hashMapOfSecondaryDatabases.get(secondaryKeyName);
		
		if(secondaryDataBase == null)
		{
		    	throw new DatabaseException("Secondary Database: " + secondaryKeyName + " doesn't exist") {};
		}	
		else
		{		
			SecondaryCursor secondaryDatabaseCursor =  secondaryDataBase.openSecondaryCursor(null, null);
			// The extra key-name argument distinguishes a secondary cursor from a primary one.
			return(new SimpleDatabaseCursor(dataBinding, secondaryDatabaseCursor, this, secondaryKeyName));
		}
	}
	/**
	 * This gets the master database cursor
	 * @return SimpleDatabaseCursor with the master database open
	 * @throws DatabaseException 
	 */
	public SimpleDatabaseCursor readMasterDB() throws DatabaseException
	{
		// Master values are always HashMaps, whatever the open database's data class; every caller
		// closes the cursor it gets.
		EntryBinding dataBinding = new SerialBinding(m_classCatalog, HashMap.class);
		
        Cursor masterDatabaseCursor = m_masterDataBase.openCursor(null, null);
			
		return(new SimpleDatabaseCursor(dataBinding, masterDatabaseCursor, this));
	}
	/**
	 * This will delete the row with the given primary key, the returned NotFound status
	 * will be ignored.  The current transaction, if any, is used.
	 * @param primaryKey
	 * @throws DatabaseException
	 */
	public void deleteRow(String primaryKey) throws DatabaseException
	{
		try
		{
			DatabaseEntry de = new DatabaseEntry(primaryKey.getBytes("UTF-8"));
			// A missing key returns NOTFOUND, which is ignored; JE also removes the matching
			// entries from every associated secondary.
			m_primaryDatabase.delete(m_transaction, de);
		}
		catch(UnsupportedEncodingException e)
		{
			
		}
	}
	/**
	 * This will delete by the given secondary key.  The secondary key name selects the secondary
	 * database and the value is looked up after the encoding.  Deleting through the secondary
	 * database deletes the matching primary records as well, using the current transaction if any.
	 * @param secondaryKey	-- The name of the secondary that will be lookup up
	 * @param value			-- the value of the secondary key to lookup 
	 * @throws DatabaseException
	 */
	public void deleteRowBySecondaryKey(String secondaryKey, String value) throws DatabaseException
	{
		
		SecondaryDatabase securityDatabase =(SecondaryDatabase) m_hashMapOfSecondaryDatabases.get(secondaryKey);

		try
		{
			DatabaseEntry de = new DatabaseEntry(value.getBytes("UTF-8"));
			// Deleting through a secondary removes every primary record with that secondary value;
			// with sorted duplicates, value "smith" on key "author" deletes all records whose
			// author is smith.
			securityDatabase.delete(m_transaction, de);
		}
		catch(UnsupportedEncodingException e)
		{
			
		}
	}
	/**
	 * This will delete the database and all associated secondary databases
	 */
	public void deleteDatabase() throws DatabaseException, SimpleDatabaseException
	{
		try
		{
			// Secondaries are closed and removed first, because a secondary handle must be closed
			// before its primary and a database cannot be removed while a handle is open.
			if(m_secondaryKeys != null)
			{
			   //first delete the secondary database
			   Set secKeySet = m_secondaryKeys.keySet();
			   Iterator secKeyIterator = secKeySet.iterator();
			   while(secKeyIterator.hasNext())
			   {
				 String secKey = secKeyIterator.next().toString();
				 // The cast to Database works because SecondaryDatabase extends Database.
				 Database db = (Database)m_hashMapOfSecondaryDatabases.get(secKey);
				 db.close();
				 // Removed by its stored database name, not by the key name used to find the
				 // handle.
				 m_environment.removeDatabase(null, (String)m_secondaryKeys.get(secKey));
			   }
				//make secondaryKeys null
				m_secondaryKeys = null;
			}
			
		    DatabaseEntry databaseToDelete = new DatabaseEntry(m_databaseName.getBytes("UTF-8"));
			
			// The primary handle must be closed before removeDatabase can drop it.
			m_primaryDatabase.close();
			
			m_primaryDatabase = null;

			// Deleting the master entry and removing the primary share one transaction, so either
			// both happen or neither does.
			Transaction tempTran  = m_environment.beginTransaction(null, null);
		    m_masterDataBase.delete(tempTran, databaseToDelete);
		
		    //delete the database that holds the data
			m_environment.removeDatabase(tempTran, m_databaseName);
		    
			tempTran.commit();
		}
		 catch(UnsupportedEncodingException uee)
	    {
	        throw new SimpleDatabaseException(uee.getMessage(),uee);
	     }
		finally
		{
			// Runs even when deletion fails, so the environment is always synced, cleaned and
			// checkpointed.
			m_environment.sync();
			m_environment.compress();
			m_environment.evictMemory();
			m_environment.cleanLog();
			m_environment.checkpoint(new CheckpointConfig());
		}
	}
	/**
	 * This will truncate the database and all associated secondary databases to a condition
	 * just like they were just created.  No data will exist after this method is invoked.
	 */
	public void truncateDatabase() throws DatabaseException, SimpleDatabaseException
	{
		try
		{
			// As in deleteDatabase, secondaries are closed before their primary; truncateDatabase
			// empties a database but keeps its name. The false argument skips counting removed
			// records.
			if(m_secondaryKeys != null)
			{
			   //first truncate the secondary databases
			   Set secKeySet = m_secondaryKeys.keySet();
			   Iterator secKeyIterator = secKeySet.iterator();
			   while(secKeyIterator.hasNext())
			   {
			   	 String secKey = secKeyIterator.next().toString();
			     Database db = (Database)m_hashMapOfSecondaryDatabases.get(secKey);
			     db.close();
			     m_environment.truncateDatabase(null, (String)m_secondaryKeys.get(secKey), false);
			   }
			   //make secondaryKeys null
			   m_secondaryKeys = null;
		    }
			
		    // The primary stays closed and null afterwards, so rows can be used again only after
		    // connect reopens it.
		    m_primaryDatabase.close();
			m_primaryDatabase = null;
		    
			Transaction tempTran  = m_environment.beginTransaction(null, null);
		    // The master entry is left in place, so the empty database can still be found by
		    // connect and doesExist.
		    m_environment.truncateDatabase(tempTran, m_databaseName, false);
		    
			tempTran.commit();
		}
		finally
		{
			m_environment.sync();
			m_environment.compress();
			m_environment.evictMemory();
			m_environment.cleanLog();
			m_environment.checkpoint(new CheckpointConfig());
		}
	}

	/**
	 * This method closes the secondary, master, primary and class catalog databases and the environment.
	 * @throws DatabaseException thrown if there is an internal database error.
	 */
	public void close() throws DatabaseException
	{
		// A null environment means nothing was opened, so close does nothing.
		if(m_environment != null)
		{
		    // Secondaries must be closed before their primary, and every database before the
		    // environment, hence this order.
		    if(m_secondaryKeys != null)
		    {
		        Set secondaryKeysValues = m_secondaryKeys.keySet();
		        Iterator it = secondaryKeysValues.iterator();
		        while(it.hasNext())
		        {
		            String secKey = it.next().toString();                
		            Database db = (Database)m_hashMapOfSecondaryDatabases.get(secKey);
		            db.close();
		        }
            }
            // Each handle is checked for null, so handles that deleteDatabase or truncateDatabase
            // already closed and cleared are skipped.
            if(m_masterDataBase != null)
            {
                m_masterDataBase.close();
            }
            if(m_primaryDatabase != null)
            {
                m_primaryDatabase.close();
            }
            if(m_classCatalogDb != null)
            {
                m_classCatalogDb.close();
            }

            // Closed last because JE requires every database handle in the environment to be
            // closed first.
            m_environment.close();
	    }
	}
	/**
	 * Returns the version information of this class.
	 * @param arg does not do anything at all.
	 * @return the version information
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return("releaseInfo=dev,releaseRevision=$Rev$");
	}
}
