/*
 * Keeps copies of "clipman" files in a cache directory under the vault's temp area, and records
 * each copy in the SccCacheIndex database table keyed by session ID. setupCache must run first: it
 * sets m_cacheDir, creates the directory and, through initDB, obtains the shared SystemDatabase
 * Workspace that every query uses. createCacheIndexTable builds the table from column types
 * borrowed from Revisions. stashInCache copies the files under counter-based names, inserts a row
 * via writeCacheIndexEntry and then calls cleanUp, which purges rows and files older than seven
 * days. getFromCache rebuilds full paths from a stored row.
 */
package renreno;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.LegacyDirectoryLocator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/* SccCache

   Manages a temporary cache of "clipman" files.

   The SccCacheIndex table forms a cross-reference between the SessionID and the
   "clipman" file paths.  The entry is time-stamped so that we can expire them.

 */
public class SccCache
{
        /* Database access */
        protected static Provider          m_pCS           = null;
        /**
         * Both fields stay null until initDB runs; every query method dereferences
         * m_dbCSWorkspace, so setupCache must be called before any cache access.
         */
        protected static Workspace         m_dbCSWorkspace = null;
        
        /* Old "index" file name  */
        protected static final String  SCC_OLD_CACHE_FILE = "sccCache.dat";
	
	/* SimpleDateFormat String for "date stamp" */
	protected static final String  SDF_DATESTAMP  = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/* The time span beyond which we will purge cache directory entries/files   */
	private static final int CACHE_EXPIRIRATION_LIMIT = -7;     /* always decrease */
	/**
	 * cleanUp adds the negative limit to the current time in this unit to get the purge cutoff;
	 * with a positive limit the cutoff would lie in the future and every entry would be purged.
	 */
	private static final int CACHE_EXPIRATION_UNIT    = Calendar.DAY_OF_MONTH;
	
	/* Standard column cached from "Revisions" ResultSet to extract FieldInfo types */
	private static FieldInfo[]     m_fiTypes = null;    /* "clone" from Revisions table */
	/**
	 * Slots of m_fiTypes filled by getStdColumnDescriptors; mapStdFieldInfo reads only the VARCHAR
	 * slot, since every index column is created as VARCHAR.
	 */
	private static final int  SCC_FIDX_INT         = 0;
	private static final int  SCC_FIDX_DATETIME    = 1;
	private static final int  SCC_FIDX_VARCHAR     = 2;
	
	/* Maximum length for the SCC standard columns - order does not matter here */
	private static final int  SCC_COLLEN_SID              = 75;
	/**
	 * SDF_DATESTAMP yields 23 characters, so 30 leaves margin; the stamp is stored as text, and
	 * its zero-padded, year-first pattern makes string order match time order, which cleanUp's '<'
	 * comparison relies on.
	 */
	private static final int  SCC_COLLEN_DATESTAMP        = 30;
	/**
	 * Cache file columns hold only the generated name (counter, dot, extension) and not the
	 * directory, because m_cacheDir is prepended on read and on delete.
	 */
	private static final int  SCC_COLLEN_CACHEFILEPATH    = 35;
	private static final int  SCC_COLLEN_CLIENTFILEPATH   = 255;
	
	/* The "index" table name  */
        protected static final String  CACHE_INDEX_TABLENAME               = "SccCacheIndex";
	
	/* For column name retrieval and processing                                                         */
	/* NOTE:  Do *NOT* re-order the table columns unless you edit the table access commands in SccCache */
	protected static final String  SCC_SESSIONID_KEY                   = "SccSessionID";
	protected static final String  SCC_DATESTAMP_KEY                   = "SccDateStamp";
	protected static final String  SCC_PRIMARYFILECLIENTNAME_KEY       = "SccPrimaryFileClientName";
	protected static final String  SCC_PRIMARYFILE_KEY                 = "SccPrimaryFile";
	protected static final String  SCC_ALTERNATEFILECLIENTNAME         = "SccAlternateFileClientName";
	protected static final String  SCC_ALTERNATEFILE_KEY               = "SccAlternateFile";
	/**
	 * This order is the table's column order, because createCacheIndexTable builds the columns in
	 * this sequence; the positional INSERT in writeCacheIndexEntry and the IDXTBL_DRS_CI_* indexes
	 * used with SELECT * both depend on it.
	 */
	protected static final String[]  CACHE_INDEX_STD_COLUMNS             = {SCC_SESSIONID_KEY, SCC_DATESTAMP_KEY,
									SCC_PRIMARYFILE_KEY, SCC_ALTERNATEFILE_KEY,
									SCC_PRIMARYFILECLIENTNAME_KEY, SCC_ALTERNATEFILECLIENTNAME};
	
	/**
	 * Positions of the columns in CACHE_INDEX_STD_COLUMNS, used to read rows of SELECT * results;
	 * for example IDXTBL_DRS_CI_PRIMARYFILE is 2 because SccPrimaryFile is third in that array.
	 */
	protected static final int     IDXTBL_DRS_CI_SESSIONID             =0;
	protected static final int     IDXTBL_DRS_CI_DATESTAMP             =1;
	protected static final int     IDXTBL_DRS_CI_PRIMARYFILE           =2;
	protected static final int     IDXTBL_DRS_CI_ALTERNATEFILE         =3;
	protected static final int     IDXTBL_DRS_CI_PRIMARYFILECLIENTNAME =4;
	protected static final int     IDXTBL_DRS_CI_ALTERNATEFILECLIENTNAME =5;
	
	/* SCC cache directory (including vault path) */
	protected static String m_cacheDir		= "";
	
	/* ***************************************************************** */
	/*                         PUBLIC FUNCTIONS                          */
	/* ***************************************************************** */
	/*
	 *   Stash the "clipman" files for safe keeping.
	 */
	protected static SccCacheEntry stashInCache (DataBinder binder,
	                        				   String sessionID,
						       String primaryFile, String altFile,
						       String primaryFileClientName, String altFileClientName)
							   throws DataException, ServiceException
	{      
		// Precondition: setupCache has run, so m_cacheDir ends in a slash and the Workspace is
		// open.
		SccCache.trace (false, "stashInCache", "Function entry for sessionID = " + sessionID);
		
		SccCacheEntry entry = new SccCacheEntry();
		
		/* Save the "client" files paths for return */
		entry.primaryFileClientName = primaryFileClientName;
		entry.altFileClientName     = altFileClientName;
		
		// The stamp is taken before any copying; cleanUp later compares this value against the
		// seven-day cutoff.
		Date        entryDate    = new Date();
		
		/* Copy "clipman" files to our cache directory.                                            */
		/* Names will be of the form <uniquefiletoken>.<fileextension>, where <uniquefiletoken> is */
		/* the next file counter from DataBinder.  The cached file keeps the extension.            */
		/* The original names are preserved in the SccCacheIndex table.                            */
		String      cachePrimary = "";
		// cacheAlt stays empty when no alternate file is given, and that empty string is what gets
		// stored; entry.altFile then keeps its default null.
		String      cacheAlt     = "";
		
		// Each cached name is the next DataBinder file counter plus the original extension, e.g. a
		// counter of 57 and a primaryFile report.doc give 57.doc. Only this short name goes to the
		// table, while the returned entry holds the full m_cacheDir path.
		cachePrimary = DataBinder.getNextFileCounter() + "." + FileUtils.getExtension(primaryFile);
		SccCache.trace (false, "stashInCache", "Copying primary file " + primaryFile + " to cache as " + m_cacheDir + cachePrimary);
		FileUtils.copyFile( primaryFile, m_cacheDir + cachePrimary );
		entry.primaryFile = m_cacheDir + cachePrimary;
		
		if ( altFile != null && altFile.length()>0 )
		{
			cacheAlt = DataBinder.getNextFileCounter() + "." + FileUtils.getExtension(altFile);
			SccCache.trace (false, "stashInCache", "Copying alternate file " + altFile + " to cache as " + m_cacheDir + cacheAlt);
			FileUtils.copyFile( altFile, m_cacheDir + cacheAlt );
			entry.altFile = m_cacheDir + cacheAlt;
		}
		
		/* Make the index entry and write to SccCacheIndex table */
		writeCacheIndexEntry( sessionID, entryDate, cachePrimary, cacheAlt, primaryFileClientName, altFileClientName );

		/* Perform cache housekeeping */
		SccCache.trace (false, "stashInCache", "Call cleanUp( ) ...");
		// Housekeeping runs on every stash, after the new row is inserted; the new row survives
		// because its stamp is newer than the cutoff.
		cleanUp();
		
		SccCache.trace (false, "stashInCache", "Normal exit.");
		
		return entry;
	}
	
	
	/*
	 *   Build and write a new cache directory index entry.
	 */
	protected static void writeCacheIndexEntry (String sessionID,
                                                        Date entryDate,
                                                        String cachePrimary, String cacheAlt,
                                                        String primaryFileClientName, String altFileClientName)
                                         throws DataException, ServiceException
	{
		SccCache.trace (false, "writeCacheIndexEntry", "Function entry with sessionID = " + sessionID);
		
		StringBuffer sqlInsert = new StringBuffer();
		
		/* Build the INSERT */
		sqlInsert.append("INSERT INTO " + CACHE_INDEX_TABLENAME + " VALUES (");
		// Values are listed positionally with no column names, so their order must match
		// CACHE_INDEX_STD_COLUMNS: session ID, date stamp, primary, alternate, then the two client
		// names.
		sqlInsert.append(formatSqlString(sessionID) + ",");
		// The date stamp is written as a quoted text value in SDF_DATESTAMP form, matching its
		// VARCHAR column.
		sqlInsert.append(formatDateTime(entryDate)  + ",");
		sqlInsert.append(formatSqlString(cachePrimary) + ",");
		sqlInsert.append(formatSqlString(cacheAlt)     + ",");
		sqlInsert.append(formatSqlString(primaryFileClientName) + ",");
		sqlInsert.append(formatSqlString(altFileClientName)     + ")");
		
		SccCache.trace (false, "insertSignatureRow", "INSERT for " + CACHE_INDEX_TABLENAME + " = " + sqlInsert);
		
		try
		{
			// SccSessionID is the primary key, so inserting a second row for a session ID already
			// present fails in the database; any DataException is rethrown as ServiceException.
			m_dbCSWorkspace.executeSQL(sqlInsert.toString());
		} catch (DataException de) { SccCache.trace (false, "writeCacheIndexEntry", "Unexpected DataException " + de); throw new ServiceException("Unexpected DataException " + de); }
	
	        SccCache.trace (false, "writeCacheIndexEntry", "Normal exit.");
				
		return;
	}
	
	
	/*
	 * Retrieve a cached entry, based on SessionID values.
	 */
	public static SccCacheEntry getFromCache (DataBinder binder, String sessionID) throws SccException, ServiceException
	{
		SccCache.trace (false, "getFromCache", "Function entry for sessionID = " + sessionID);
		
		/* Form the query sql statement */
		String sqlGetEntry = "SELECT * FROM " + CACHE_INDEX_TABLENAME + " WHERE " + 
		                     SCC_SESSIONID_KEY + "=" + formatSqlString(sessionID);
		
		/* Get the index entry row */
		DataResultSet drs = null;
		
		try
		{
			ResultSet rs_temp = null;
			SccCache.trace (false, "getFromCache", "Calling Workspace.createResultSetSQL( ) with " + sqlGetEntry);
			// The session ID was quoted through formatSqlString before being placed in the WHERE
			// clause.
			rs_temp = m_dbCSWorkspace.createResultSetSQL (sqlGetEntry);
			
			if (rs_temp == null)
			{
				SccCache.trace (false, "getFromCache", "Workspace.createResultSetSQL( ) returned NULL");
				throw new ServiceException (LocaleResources.localizeMessage("!csESigErrUnableSignaturesTable", null));
			}
			
			drs = new DataResultSet();
			
			// Rows are copied into a DataResultSet so they can be walked with first and
			// isRowPresent after the query call returns.
			drs.copy(rs_temp);
		} catch (DataException de) { SccCache.trace (false, "getFromCache", "Unexpected DataException " + de); throw new ServiceException("Unexpected DataException " + de); }
		
		SccCacheEntry entry = new SccCacheEntry();
		
		/* Only the first matching row is used. */
		drs.first();
		
		// Because the session ID is the primary key, at most one row matches; with no row the
		// method returns null rather than throwing, so callers must check for it.
		if ( drs.isRowPresent() )
		{
			/* Reconstitute cache path */
			
			entry.primaryFile =  m_cacheDir + drs.getStringValue(IDXTBL_DRS_CI_PRIMARYFILE);
			
			/* It is OK (and even expected) that altFile paths might not exist */
			String  altFile = drs.getStringValue(IDXTBL_DRS_CI_ALTERNATEFILE);
			
			// An empty or null stored name is passed through as is, so altFile is then empty or
			// null instead of being the bare cache directory path.
			if ( altFile == null || altFile.length()==0 )
			{
				entry.altFile = altFile;
			}
			else
			{
			        entry.altFile = m_cacheDir + altFile;
			}
			
			/* "client" paths are already complete */
			entry.primaryFileClientName = drs.getStringValue(IDXTBL_DRS_CI_PRIMARYFILECLIENTNAME);
			entry.altFileClientName     = drs.getStringValue(IDXTBL_DRS_CI_ALTERNATEFILECLIENTNAME);
		
	                SccCache.trace (false, "getFromCache", "Normal exit.");
			
			return entry;
		}
		else
		{
			SccCache.trace (false, "getFromCache", "No Cache Entry matching sessionID " + sessionID);
			return null;
		}
	}
	
	
	/* *************************************************************************** */
	/*                          NON-PUBLIC FUNCTIONS                               */
	/* *************************************************************************** */
	
	
	/*
	 *   Cleaner for the SCC cache.  This does the following:
	 *      - Checks cached files based on their age.
	 *      - Removes expired cache entries and the cached files.
	 */
	 private static void cleanUp ( ) throws DataException, ServiceException
	 {
	 	SccCache.trace (false, "cleanUp", "Function Entry ...");
		
		/* Establish expiration date, reformat as table "DATETIME" value */
		
		Calendar cutoffCal = Calendar.getInstance();
		// Example: with a limit of -7 and unit DAY_OF_MONTH, a call at noon gives a cutoff of noon
		// seven days earlier; Calendar rolls months and years back as needed.
		cutoffCal.add(CACHE_EXPIRATION_UNIT, CACHE_EXPIRIRATION_LIMIT);
		
		Date     cutoff = cutoffCal.getTime();
		
		/* Build the SQL statements:
		 *
		 *    1.  Get list of entries to be deleted, for the cached file deletions.
		 *    2.  Delete the entries.
		 */
		String sqlGetExpired = "SELECT * FROM " + CACHE_INDEX_TABLENAME + " WHERE " + 
		                       SCC_DATESTAMP_KEY + " < " + formatDateTime( cutoff );
		
		// The select and the delete use the same cutoff value, so the rows listed for file removal
		// are the rows deleted.
		String sqlDeleteExpired = "DELETE FROM " + CACHE_INDEX_TABLENAME + " WHERE " + 
		                          SCC_DATESTAMP_KEY + " < " + formatDateTime( cutoff );
		
		DataResultSet drs = new DataResultSet();
		
		try
		{
			ResultSet rs_temp1 = null;
			
			/* Get list, record count determines how many times through the "while" loop */
			SccCache.trace (false, "cleanUp", "Calling Workspace.createResultSetSQL( ) with " + sqlGetExpired);
			rs_temp1 = m_dbCSWorkspace.createResultSetSQL (sqlGetExpired);
			
			if (rs_temp1 == null)
			{
				SccCache.trace (false, "cleanUp", "Workspace.createResultSetSQL( ) returned NULL");
				throw new ServiceException (LocaleResources.localizeMessage("!csESigErrUnableSignaturesTable", null));
			}
			
			/* Hold the results for cached file deletion */
			drs = new DataResultSet();
			// The expired rows must be captured before the DELETE, because afterwards their cached
			// file names are gone from the table.
			drs.copy(rs_temp1);
			
			/* Delete the table entries */
			SccCache.trace (false, "cleanUp", "Calling Workspace.executeSQL( ) with " + sqlDeleteExpired);
			// If the delete fails, the DataException becomes ServiceException and no files are
			// removed, so rows and files stay in step.
			m_dbCSWorkspace.executeSQL (sqlDeleteExpired);
			
	                SccCache.trace (false, "cleanUp", "DELETE succeeded - Negative Connection Release");
		} catch (DataException de) { SccCache.trace (false, "cleanUp", "Unexpected DataException " + de); throw new ServiceException("Unexpected DataException " + de); }
		
		/*
		 *  Walk the expired entries in drs, and remove the cached files.
		 */
		SccCache.trace (false, "cleanUp", "Begin cached file purge");
		
		drs.first();
		
		while ( drs.isRowPresent() )
		{
			String cachePrimary = drs.getStringValue(IDXTBL_DRS_CI_PRIMARYFILE);
			String cacheAlt     = drs.getStringValue(IDXTBL_DRS_CI_ALTERNATEFILE);
			
			// A null or empty name skips the delete, so a missing alternate never turns into a
			// deletion of m_cacheDir itself.
			if (cachePrimary != null && cachePrimary.length()>0)
			{
				SccCache.trace (false, "cleanUp", "Removing " + cachePrimary + " from cache directory");
				FileUtils.deleteFile ( m_cacheDir + cachePrimary );
			}
			
			if (cacheAlt != null && cacheAlt.length()>0)
			{
				SccCache.trace (false, "cleanUp", "Removing " + cacheAlt + " from cache directory");
				FileUtils.deleteFile ( m_cacheDir + cacheAlt );
			}
						
			// Advancing is what ends the loop, since isRowPresent turns false only after the last
			// row.
			drs.next();
		}
		
		SccCache.trace (false, "cleanUp", "Normal exit.");
		
		return;
	}
	
	
	/*
	 * Init the Workspace object for the SystemDatabase provider.
	 */
	protected static void initDB ( ) throws DataException, ServiceException
	{
		SccCache.trace (false, "initDB", "Function entry" );
		
		// A null provider, or a null Workspace from it, throws ServiceException, so callers never
		// continue with a null workspace.
		m_pCS = Providers.getProvider("SystemDatabase");
		
		if( m_pCS != null )
		{
			m_dbCSWorkspace = (Workspace)m_pCS.getProvider();
		
			if( m_dbCSWorkspace != null )
			{
				SccCache.trace (false, "initDB", "CS Workspace OK");
			}
			else
			{
				throw new ServiceException("Fatal Internal Error:  Unable to connect to Content Server Database");
			}
		}
		else
		{
			SccCache.trace (false, "initDB", "Unable to instantiate SystemDatabase provider");
			throw new ServiceException("Fatal Internal Error:  Unable to instantiate SystemDatabase provider");
		}
		
		SccCache.trace (false, "initDB", "Normal exit");
		
		return;
	}
	
	
	/*
	 * Setup the "cache" directory and the database connection.
	 * SCC only.
	 */
	protected static void  setupCache ( ) throws ServiceException, DataException
	{
		SccCache.trace (false, "setupCache", "Function entry ... ");
		
		/* Create the SCC cache structure. */
		String dir = LegacyDirectoryLocator.getVaultDirectory() + "~temp/renreno/";
		// The cache directory is the vault directory plus ~temp/renreno/cache/, ending
		// in a slash so generated file names can be appended directly.
		m_cacheDir = dir + "cache/";
		SccCache.trace (false, "setupCache", "Set m_cacheDir = " + m_cacheDir);
		
		/* If the old SCC cache exists, then it is assumed that the cache directory needs  */
		/* clearing before we start accepting new entries.                                 */
		SccCache.trace (false, "setupCache", "Test for old index file ...");
		File oldIdx = new File( m_cacheDir + SccCache.SCC_OLD_CACHE_FILE );
		
		// An old-style sccCache.dat file marks the directory as holding files from the earlier
		// scheme, so it is cleared through FileUtils.deleteDirectory before new entries arrive.
		if ( oldIdx.exists() )
		{
			SccCache.trace (false, "setupCache", "Found old index file - clear the cache directory");
			
			File cacheDir = new File( m_cacheDir );
			FileUtils.deleteDirectory( cacheDir, false );
		}
		
		/* Set SCC cache directory. */
		SccCache.trace (false, "setupCache", "Create cache directory " + SccCache.m_cacheDir );
		
		// Creation runs whether or not the directory was just cleared, and before initDB;
		// stashInCache copies into it.
		FileUtils.checkOrCreateDirectory( SccCache.m_cacheDir, 2 );
		
		SccCache.trace (false, "setupCache", "Initialize Workspace connection ... ");
		// initDB comes last, so a database failure leaves m_cacheDir set and the directory already
		// created.
		SccCache.initDB();
		
		String[] tables = null;
		
		SccCache.trace (false, "setupCache", "Normal exit");
		
		return;
	}
	
	
	/*  Support  */
	protected static boolean isMissing ( String[] list, String item )
	{
		// Returns false as soon as any entry equals item ignoring case, and true otherwise,
		// including for an empty list.
		for ( int i=0; i<list.length; i++ )
		{
			if ( list[i].equalsIgnoreCase(item) )
			{
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 *   Creates the CacheIndex table.
	 */
	protected static void createCacheIndexTable ( ) throws ServiceException, DataException
	{
		// Requires initDB to have run, as both the template query and the table creation use
		// m_dbCSWorkspace.
		SccCache.trace (false, "createCacheIndexTable", "Creating " + SccCache.CACHE_INDEX_TABLENAME + " Table");
		
		/* Get and clone FieldInfo type templates for the database columns */
		getStdColumnDescriptors();
		
		/* Get the list of standard column names */
		int stdColCount = CACHE_INDEX_STD_COLUMNS.length;
		
		/* Construct the column definition list */
		
		FieldInfo[] fiSccCols = new FieldInfo[stdColCount];
		
		SccCache.trace (false, "createCacheIndexTable", "Constructing FieldInfo array for " + stdColCount + " standard fields");
		
		/* Construct FieldInfo for standard columns */
		for (int stdIdx = 0; stdIdx<stdColCount; stdIdx++)
		{
		        String name = CACHE_INDEX_STD_COLUMNS[stdIdx];
			SccCache.trace (false, "createCacheIndexTable", "Standard Field Column " + stdIdx + " named " + name);
			fiSccCols[stdIdx] = new FieldInfo();
			// Each column starts as a copy of the VARCHAR template and gets its own length; an
			// unknown name makes mapStdFieldInfo throw, aborting before any table is made.
			mapStdFieldInfo ( m_fiTypes, name, fiSccCols[stdIdx] );
			SccCache.trace (false, "createCacheIndexTable", "Column " + stdIdx + " named " + name + "; type = " +
														  fiSccCols[stdIdx].m_type + 
														  "; length = " + fiSccCols[stdIdx].m_maxLen);
		}
		
		/* Set primary key */
		SccCache.trace (false, "createCacheIndexTable", "Creating ElectronicSignatures table primary key");
		
		// The session ID is the sole primary key, which is why getFromCache sees at most one row
		// per session.
		String[] p_keys = new String[1];
		p_keys[0] = SCC_SESSIONID_KEY;
		
		/* Set other indexes */
		SccCache.trace (false, "createCacheIndexTable", "Creating ElectronicSignatures table column indexes");
		
		// The date stamp gets a secondary index, matching cleanUp's range comparison on that
		// column.
		String[] idx_cols = new String[1];
		idx_cols[0] = SCC_DATESTAMP_KEY;
		
		/* Create the table */
		
		try
		{
			SccCache.trace (false, "createCacheIndexTable", "Creating ElectronicSignatures table");
			// The table is created before its index is added; exceptions other than DataException
			// are rethrown as DataException.
			m_dbCSWorkspace.createTable(CACHE_INDEX_TABLENAME, fiSccCols, p_keys);
			m_dbCSWorkspace.addIndex(CACHE_INDEX_TABLENAME, idx_cols);
		} catch (DataException de) { SccCache.trace (false, "createCacheIndexTable", "Unexpected DataException " + de); throw de;
		} catch (Exception ex) { SccCache.trace (false, "createCacheIndexTable", "Unexpected Exception " + ex); throw new DataException(ex.toString()); }
		
		SccCache.trace (false, "createCacheIndexTable", "Done Creating " + SccCache.CACHE_INDEX_TABLENAME + " Table");
		
		return;
	}
	
	
	/*
	  *   Get the Standard, non-keyword column names and fetch the FieldInfo
	  *   columns from our internal Revisions ResultSet.
	  */
	protected static void getStdColumnDescriptors ( ) throws DataException, ServiceException
	{
		SccCache.trace (false, "getStdColumnDescriptors", "Function Entry ...");
		
		// Only the column metadata of this result is read; dID, dDocAuthor and dInDate supply the
		// integer, VARCHAR and date-time templates.
		String sqlGetCols = "SELECT dID,dDocAuthor,dInDate FROM Revisions WHERE dID = 0";
		
		ResultSet rs_temp = null;
		
		DataResultSet drs = new DataResultSet();
		
		try
		{
			rs_temp = m_dbCSWorkspace.createResultSetSQL (sqlGetCols);
			SccCache.trace (false, "getStdColumnDescriptors", "Got Revisions ResultSet");
		} catch (DataException dex) { SccCache.trace (false, "getStdColumnDescriptors", "Unexpected DataException " + dex + " getting Revisions ResultSet");
			                      throw dex; }
					  
		if (rs_temp == null)
		{
			SccCache.trace (false, "getStdColumnDescriptors", "Workspace.createResultSetSQL( ) returned NULL");
			throw new DataException ("Workspace.createResultSetSQL( ) returned NULL");
		}
		
		/*  Copy rs_temp to a DataResultSet to read the column FieldInfos. */
		SccCache.trace (false, "getStdColumnDescriptors", "Copy rs_temp");
		drs.copy(rs_temp);
		
		// A fresh array replaces any earlier one; slots follow the SCC_FIDX_* constants, so dID
		// goes to 0, dInDate to 1 and dDocAuthor to 2.
		m_fiTypes = new FieldInfo[3];
		
		SccCache.trace (false, "getStdColumnDescriptors", "Clone the FieldInfo's");
		
		cloneFieldInfo (drs, SCC_FIDX_INT, "dID",     m_fiTypes);
		cloneFieldInfo (drs, SCC_FIDX_DATETIME, "dInDate", m_fiTypes);
		cloneFieldInfo (drs, SCC_FIDX_VARCHAR, "dDocAuthor", m_fiTypes);
		
		SccCache.trace (false, "getStdColumnDescriptors",
		                              "ElectronicSignatures Standard column descriptor count = " + m_fiTypes.length);
		
		return;
	}
	
	
	/*
	 *    Clone a field from the input DataResultSet/column name to the
	 *    column FieldInfo[].  This sets the FieldInfo column meta data.
	 */
	private static void cloneFieldInfo (DataResultSet drs, int idx, String name, FieldInfo[] fiTypes)
	{
		fiTypes[idx] = new FieldInfo();
		
		// getFieldInfo fills the new FieldInfo with the named column's metadata, including its
		// database column name.
		drs.getFieldInfo (name, fiTypes[idx]);
		
		return;
	}
	
	
	/*
	 *    Maps standard field column names to respective FieldInfo
	 *    values, cloning from fiType entries (from getStdColumnDescriptors).
	 */
	private static void mapStdFieldInfo (FieldInfo[] fiTypes, String name, FieldInfo fi) throws ServiceException
	{
		/* The FieldInfo returned when copying from a database column is
		   given the DB specific name.
		*/
		
		if ( name.equals (SCC_SESSIONID_KEY) )
		{
			// Every column is VARCHAR and only the maximum length differs, from 255 for client
			// names down to 30 for the date stamp.
			fi.copy(fiTypes[SCC_FIDX_VARCHAR]);
			fi.m_maxLen = SCC_COLLEN_SID;
		}
		
		else if ( name.equals (SCC_DATESTAMP_KEY) )
		{
			fi.copy(fiTypes[SCC_FIDX_VARCHAR]);
			fi.m_maxLen = SCC_COLLEN_DATESTAMP;
		}
		
		else if ( name.equals (SCC_PRIMARYFILE_KEY) )
		{
			fi.copy(fiTypes[SCC_FIDX_VARCHAR]);
			fi.m_maxLen = SCC_COLLEN_CACHEFILEPATH;
		}
		
		else if ( name.equals (SCC_ALTERNATEFILE_KEY) )
		{
			fi.copy(fiTypes[SCC_FIDX_VARCHAR]);
			fi.m_maxLen = SCC_COLLEN_CACHEFILEPATH;
		}
		
		else if ( name.equals (SCC_PRIMARYFILECLIENTNAME_KEY) )
		{
			fi.copy(fiTypes[SCC_FIDX_VARCHAR]);
			fi.m_maxLen = SCC_COLLEN_CLIENTFILEPATH;
		}
		
		else if ( name.equals (SCC_ALTERNATEFILECLIENTNAME) )
		{
			fi.copy(fiTypes[SCC_FIDX_VARCHAR]);
			fi.m_maxLen = SCC_COLLEN_CLIENTFILEPATH;
		}
		
		else
		{
			SccCache.trace (false, "mapStdFieldInfo", "Unexpected Field " + name);
			throw new ServiceException ("Unexpected Field " + name);
		}
			
		// The name is set last, because copy() brought over the template's name from dDocAuthor.
		fi.m_name = name;
		
		SccCache.trace (false, "mapStdFieldInfo", "Defined FieldInfo entry for " + name + "; length = " + fi.m_maxLen);
	
		return;
	}
	
	
	/*  Convert a Java Date to appropriate ODBC format to support JDBC.  */
	protected static String formatOdbcDateTime (Date d)
	{
		// Produces a JDBC timestamp escape of the form {ts '<stamp>'}, with the stamp in
		// SDF_DATESTAMP form.
		SimpleDateFormat sdf = new SimpleDateFormat (SDF_DATESTAMP);
		String           odbcDate = sdf.format(d);
		
		return "{ts '" + odbcDate + "'}";
	}
	
	
	/*  Convert a Java Date to DBMS string format */
	protected static String formatDateTime (Date d)
	{
		// A new SimpleDateFormat is made per call, since that class holds mutable state and is not
		// meant to be shared between threads; the text equals formatOdbcDateTime's without the
		// escape wrapper.
		SimpleDateFormat sdf = new SimpleDateFormat (SDF_DATESTAMP);
		String           fmtDate = sdf.format(d);
		
		return "'" + fmtDate + "'";
	}
	
	
	/*
	 *    Convert a String to escaped string format
	 */
	protected static String formatSqlString (String s)
	{
		// Null and empty both become an empty quoted literal, so a missing value is stored as
		// empty text rather than SQL NULL.
		if (s == null || s.length()==0)
		{
			return ("''");
		}
		else
		{
			return ("'" + StringUtils.createQuotableString(s) + "'");
		}
	}
	
	protected static void trace (boolean doTrace, String locator, String s)
	{
	        String traceMsg = "SccCache." + locator + "( ) - " + s;

                // A null message writes nothing to Report.trace and, with doTrace, prints a blank
                // line; every call in this class passes false, so output goes only to Report.trace
                // under renreno.
                if ( s != null )
		{
		        Report.trace ( "renreno", traceMsg, null );
			
			if ( doTrace ) { System.out.println ( traceMsg ); }
		}
		else if ( doTrace )
		{
			System.out.println ( "" );
	        }
	}


	/**
	 * Returns a constant release descriptor string; the argument is ignored.
	 */
	public static Object idcVersionInfo( Object obj )
        {
                return "releaseInfo=dev,releaseRevision=$Rev: 106424 $";
        }
}
