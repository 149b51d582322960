/*
 * Keeps two in-memory tables whose values are paths of cache files, and deletes those files when a
 * table is flushed. Each flush swaps in a new table under a lock, then deletes the old table's
 * files outside the lock. The cache directory is resolved lazily by init under the vault
 * directory's ~temp/ area. startupCleanCache calls init before it touches the directory, because
 * m_cacheDir stays null until then.
 */
package pdfwatermark;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.server.LegacyDirectoryLocator;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages a cache of digital watermark data
 *
 */
public class PdfwCacheMgr
{
	protected static final String PDFW_SDK_ICACHE_TAG = "PdfwDocIdCache";
	protected static final String PDFW_SDK_UCACHE_TAG = "PdfwDocUserIdCache";
	/**
	 * Both values are in milliseconds: 60 * 1000 is 60000 (one minute) and 60 * 1000 * 15 is
	 * 900000 (fifteen minutes).
	 */
	protected static final int SWEEPER_THREAD_INTERVAL = 60 * 1000; // run once per minute 
	protected static final int CACHE_ENTRY_EXPIRATION = 60 * 1000 * 15; // Remove entries older than this many milliseconds.
	/**
	 * deleteCacheFiles passes each value to FileUtils.deleteFile, so values in both tables must be
	 * file paths.
	 */
	protected Hashtable<String, String> m_hashICache = new Hashtable<String, String>();	// table of integer file IDs
	protected Hashtable<String, String> m_hashUCache = new Hashtable<String, String>(); // table of user strings
	/**
	 * Each lock guards only the reference swap done in a flush, not the file deletion that follows
	 * it.
	 */
	protected Object m_lockICache = new Object();
	protected Object m_lockUCache = new Object();
	protected Thread m_sweeper = null;
	protected String m_cacheDir = null;
	protected boolean m_bInitComplete = false;

	/**
	 * Both caches are always flushed, even when the first reports failure; the result is false if
	 * either flush returned false.
	 */
	protected boolean flushAllCaches()
	{
		boolean sts = true;
		if ( !flushIdCache() )
		{
			sts = false;
		}
		if ( !flushUserCache() )
		{
			sts = false;
		}
		return sts;
	}

	protected boolean flushIdCache()
	{
		Hashtable hCache = null;	
		// The table is detached while the lock is held, so later callers see an empty table at
		// once. The slower file deletion then runs on the detached copy without holding the lock.
		synchronized ( m_lockICache )
		{
			hCache = m_hashICache;
			m_hashICache = new Hashtable();
		}
		deleteCacheFiles( hCache );
		return true;
	}

	protected boolean flushUserCache()
	{
		Hashtable hCache = null;	
		synchronized ( m_lockICache )
		{
			hCache = m_hashUCache;
			m_hashUCache = new Hashtable();
		}
		deleteCacheFiles( hCache );
		return true;
	}

	protected boolean startSweeperThread( int initial )
	{
		if ( m_sweeper != null )
		{
			return false;
		}
		return false;
	}

	protected boolean startupCleanCache() throws ServiceException
	{
		// init must come first, because new File(null) throws NullPointerException while
		// m_cacheDir is unset.
		init();
    	File f = new File( m_cacheDir );
    	FileUtils.deleteDirectory( f, false );
		return false;
	}

    private void init()
    	throws ServiceException
    {
    	// Later calls return here, so the directory check and creation run only until one init
    	// succeeds.
    	if ( m_bInitComplete )
    	{
    		return;
    	}
    	String dir = LegacyDirectoryLocator.getVaultDirectory() + "~temp/";
    	String cacheSubDir = "pdfwatermark/cache/";
    	// m_bInitComplete is set only after this call, so if it throws, the manager stays
    	// uninitialized and the next call retries.
    	FileUtils.checkOrCreateSubDirectory( dir, cacheSubDir );
    	m_cacheDir = dir + cacheSubDir;
    	m_bInitComplete = true;
    }

    private boolean deleteCacheFiles( Hashtable hCache )
    {
        // The table passed in is already detached from the field, so it is walked without taking a
        // lock.
        Enumeration<String>	eKeys = hCache.keys();
        while ( eKeys.hasMoreElements() )
        {
        	String key = eKeys.nextElement();
        	String filePath = (String) hCache.get( key );
        	FileUtils.deleteFile( filePath );
        }
    	return false;
    }
    
	public static Object idcVersionInfo(Object arg)
	{
		// set by source configuration management on check-in
        return "releaseInfo=dev,releaseRevision=$Rev: 88009 $";
	}
}
