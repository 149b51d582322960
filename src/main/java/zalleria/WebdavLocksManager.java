/*
 * Stores WebDAV locks in database tables through named workspace queries, keyed by a SHA-1 hex
 * hash of the upper-cased lock id rather than by the id itself. A second table links a virtual
 * lock's hash (lVirtualID) to a static lock's hash (lStaticID). These links are written when a
 * lock is re-identified or converted from virtual to static, and lookups, saving, refreshing and
 * removal follow them. Every method uses the static m_workspace, which the code here assigns only
 * in the WebdavUnlocker constructors. The WebdavUnlocker daemon thread repeatedly deletes expired
 * locks and then undoes the checkouts of the content items they held.
 */
package zalleria;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceManager;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class WebdavLocksManager
{
	/**
	 * Shared by all static methods and by the unlocker thread.
	 */
	static protected Workspace m_workspace;

	public WebdavLocksManager()
	{
	}

	static public class WebdavUnlocker extends Thread
	{
		/**
		 * Pause between cleaning passes in milliseconds; the two-argument constructor overrides
		 * it.
		 */
		private long m_waitTime = 30000;



		public WebdavUnlocker(Workspace workspace)
		{
			// Assigns the class-wide static workspace, so building another unlocker switches every
			// static method to that workspace.
			m_workspace = workspace;
			// As a daemon, this thread does not keep the JVM alive on its own.
			setDaemon(true);
		}
		public WebdavUnlocker(Workspace workspace, long waitTime)
		{
			m_workspace = workspace;
			m_waitTime = waitTime;
			setDaemon(true);
		}

		public void init()
		{
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			SystemUtils.registerSynchronizationObjectToNotifyOnStop(this);
			// Runs one cleaning pass per wait period until the server's stopped flag is set.
			while( !SystemUtils.m_isServerStopped )
			{
				synchronized( this )
				{
					try
					{
						cleanLocks(m_workspace);
					}
					catch (Exception e)
					{
						// A failed pass is only traced and the loop goes on, so one bad row does
						// not end cleanup for good.
						Report.trace("webdavlocks", null, e);
					}
					// The connection is released after every pass, whether it succeeded or failed,
					// and is not held through the sleep.
					m_workspace.releaseConnection();
				}
				SystemUtils.sleep(m_waitTime);
			}
		}
	}


	/**
	 * public static method to get an already existing lock
	 * @param lockStr the lock token
	 */
	public static WebdavLock getLock(String lockStr)
	{
		// A null token gives null without running a query.
		if (lockStr == null)
		{
			return null;
		}
		
		WebdavLock lock = null;
		try
		{
			Map m = new HashMap();
			// Rows are keyed by hash, so the raw token is hashed first; because the hash
			// upper-cases its input, "/a/b.txt" and "/A/B.TXT" find the same row.
			m.put("lID", sha1HexEncodeHash(lockStr));
			ResultSet rset = m_workspace.createResultSet("QwebdavLock",
				new MapParameters(m));
			// Only the first row is used; a database error is traced and null is returned, so a
			// caller sees the same result for a missing lock and a failed lookup.
			if (rset != null && rset.first())
			{
				lock = createWebdavLockFromResultSetRow(rset);
			}
		} catch (DataException ex)
		{
			SystemUtils.traceDumpException("webdavlocks", null, ex);
		}

		return lock;
	}
	
	/**
	 * public static method to get an already existing associated lock
	 * @param virtualLockStr the lock token
	 */
	public static WebdavLock getAssociatedLock(String virtualLockStr)
	{
		if (virtualLockStr == null)
		{
			return null;
		}
		
		WebdavLock lock = null;
		try
		{
			Map m = new HashMap();
			MapParameters params = new MapParameters(m);
			// The map backs params, so the second query sees lID as soon as it is put; lStaticID
			// is already stored hashed and goes into lID without being hashed again.
			m.put("lVirtualID", sha1HexEncodeHash(virtualLockStr));
			ResultSet rset = m_workspace.createResultSet("QwebdavLockAssociation", params);
			if (rset != null && rset.first())
			{
				String lockStr = ResultSetUtils.getValue(rset, "lStaticID");
				m.put("lID", lockStr);
				rset = m_workspace.createResultSet("QwebdavLock", params);
				if (rset != null && rset.first())
				{
					lock = createWebdavLockFromResultSetRow(rset);
				}
			}
		} catch (DataException ex)
		{
			SystemUtils.traceDumpException("webdavlocks", null, ex);
		}

		return lock;
	}

	/**
	 * public static method to get an already existing associated lock ID
	 * @param virtualLockStr the lock token
	 */
	public static String getAssociatedLockId(String virtualLockStr)
	{
		if (virtualLockStr == null)
		{
			return null;
		}
		
		String lockStr = null;
		try
		{
			lockStr = queryAssociatedLockId(virtualLockStr);
		} catch (DataException ex)
		{
			SystemUtils.traceDumpException("webdavlocks", null, ex);
		}

		return lockStr;
	}
	
	private static String queryAssociatedLockId(String virtualLockStr) throws DataException
	{
		Map m = new HashMap();
		m.put("lVirtualID", sha1HexEncodeHash(virtualLockStr));
		ResultSet rset = m_workspace.createResultSet("QwebdavLockAssociation", new MapParameters(m));
		if (rset != null && rset.first())
		{
			// Returns the stored hash of the static lock, not a token, so it can go straight
			// into lID.
			return ResultSetUtils.getValue(rset, "lStaticID");
		}
		return null;
	}

	/**
	 * constructs a WebdavLock using all of the information inside
	 * a resultset row.
	 */
	public static WebdavLock createWebdavLockFromResultSetRow(ResultSet rset)
	{
		String type = ResultSetUtils.getValue(rset, "lType");
		String scope = ResultSetUtils.getValue(rset, "lScope");
		String owner = ResultSetUtils.getValue(rset, "lOwner");
		String depth = ResultSetUtils.getValue(rset, "lDepth");
		String dUser = ResultSetUtils.getValue(rset, "dUser");
				
		String timeout = ResultSetUtils.getValue(rset, "lTimeout");
		// An empty or unparsable timeout becomes 0.
		long lTimeout = NumberUtils.parseLong(timeout, 0L);

		String isVirtual = ResultSetUtils.getValue(rset, "lIsVirtual");
		boolean bIsVirtual = StringUtils.convertToBool(isVirtual, false);

		String isSaved = ResultSetUtils.getValue(rset, "lIsSaved");
		boolean bIsSaved = StringUtils.convertToBool(isSaved, false);

		Date expirationDate = ResultSetUtils.getDateValue(rset, "lExpirationDate");
		
		// Virtual locks and converted locks carry their id in lPath; static locks written without
		// a new doc name have an empty lPath and keep the id in dDocName, so the id falls back to
		// dDocName for them.
		String id = ResultSetUtils.getValue(rset, "lPath");

		if (!bIsVirtual && (id == null || id.trim().length() == 0))
		{
			id = ResultSetUtils.getValue(rset, "dDocName");
		}

		// The owner is passed as a string, so the element form is built only when getOwner() is
		// called.
		return new WebdavLock( id, type, scope, owner, depth, bIsVirtual, dUser, lTimeout, bIsSaved, expirationDate.getTime() );
	}


	/**
	 * @param id lock token of the resource (lockID)
	 * Remove the lock entry for the provided lock token
	 */
	public static void removeLock(String id) throws ServiceException
	{
		try
		{
			Map lockMap = new HashMap();
			MapParameters dParams = new MapParameters(lockMap);

			// If the token names a virtual lock with a link, the linked static lock row and the
			// link row are deleted first; the lock row keyed by this token's own hash is deleted
			// in every case.
			String encodedID = sha1HexEncodeHash(id);

			lockMap.put("lVirtualID", encodedID);
			ResultSet rset = m_workspace.createResultSet("QwebdavLockAssociation", dParams);
			if (rset != null && rset.first())
			{
				String staticID = ResultSetUtils.getValue(rset, "lStaticID");
				lockMap.put("lID", staticID);
				m_workspace.execute("DwebdavLock", dParams);
				m_workspace.execute("DwebdavLockAssociation", dParams);
			}
			lockMap.put("lID", encodedID);
			m_workspace.execute("DwebdavLock", dParams);
		} catch (DataException ex)
		{
			SystemUtils.traceDumpException("webdavlocks", null, ex);
			// Database failures are traced and rethrown wrapped, unlike the lookups, which return
			// null.
			throw new ServiceException(ex);
		}
	}

	/**
	 * @param lock the lock to store
	 * Create an entry in the lock database table
	 */
	public static void doLock( WebdavLock lock ) throws ServiceException, DataException
	{
		Report.trace("webdavlocks", "Attempting to lock: " + lock.getId(), null);
		Map lockMap = new HashMap();
		// Errors from the insert reach the caller as thrown, without being traced here.
		prepareLockInformationForQuery( lock, lockMap );

		/* try to lock the content item */
		m_workspace.execute( "IwebdavLock", new MapParameters( lockMap ));
		Report.trace("webdavlocks", "Locked: " + lock.getId(), null);
	}

	/**
	* unlock removes the lock from the static resource or null (virtual resource).
	* @param lockStr corresponding lock token stored in database
	*/
	public static void doUnlock(String lockStr) throws ServiceException, DataException
	{
		SystemUtils.trace("webdavlocks", "Attempting to unlock: " + lockStr);

		removeLock(lockStr);

		SystemUtils.trace("webdavlocks", "Lock removed: " + lockStr);
	}

	protected static void prepareLockInformationForQuery( WebdavLock lock, Map lockMap )
	{
		// With no new doc name, a static lock's own id is written as its dDocName.
		prepareLockInformationForQuery( lock, lockMap, null );
	}


	/**
	 *  Fills the map with the values of the lock so that it can be
	 *  passed to workspace queries.
	 *  @param lock the lock to be written to the table
	 *  @param lockMap the map that receives the query parameters
	 *  @param newDocName the content item name for a static lock, or null
	 *  example usage: ws.execute("DwebdavLock", new MapParameters( lockMap ));
	 *  */
	protected static void prepareLockInformationForQuery( WebdavLock lock, Map lockMap, String newDocName )
	{
 
		// Where the raw id goes depends on the case: virtual "/f/new.txt" gives dDocName "" and
		// lPath "/f/new.txt"; static "DOC1" with no new name gives dDocName "DOC1" and lPath "";
		// static "/f/new.txt" with new name "DOC1" gives dDocName "DOC1" and lPath "/f/new.txt".
		lockMap.put("lID", sha1HexEncodeHash( lock.getId()));
		lockMap.put("lType", lock.getType());

		if (lock.isVirtual())
		{
			lockMap.put("lIsVirtual", "1");
			lockMap.put("dDocName", "");
			lockMap.put("lPath", lock.getId());
		}
		else
		{
			lockMap.put("lIsVirtual", "0");
			lockMap.put("dDocName", newDocName == null ? lock.getId() : newDocName);
			lockMap.put("lPath", newDocName == null ? "" : lock.getId());
		}
		lockMap.put("lScope", lock.getScope());
		// getOwnerStr() serializes the element form if only that one is set.
		lockMap.put("lOwner", lock.getOwnerStr());
		lockMap.put("dUser", lock.getContentServerUser());
		lockMap.put("lDepth", lock.getDepth());

		if (lock.isSaved()) {
			lockMap.put("lIsSaved", "1");
		} else {
			lockMap.put("lIsSaved", "0");
		}

		Date d = new Date(lock.getExpirationDate());
		// Stored as an ODBC date string; cleanLocks compares against the current time in the same
		// format.
		lockMap.put("lExpirationDate", LocaleUtils.formatODBC(d));

		// Written as a decimal string and read back by parseLong in
		// createWebdavLockFromResultSetRow.
		lockMap.put("lTimeout", ""+lock.getTimeout());

	}

	/**
	 * Move a lock from one id to another.  This may be necessary if the
	 * locked file was moved and the lock id is based on the path.
	 */
	public static void changeLockId(String oldLockName, String newLockName) throws ServiceException
	{
		// do nothing if they are the same
		if (oldLockName.equals(newLockName))
			return;

		SystemUtils.trace("webdavlocks", "Changing ID of lock '" + oldLockName + "' to '" + newLockName + "'.");

		Map lockMap = new HashMap();
		MapParameters params = new MapParameters(lockMap);

		// Both names are hashed; the lock key and the virtual side of any link are rewritten from
		// the old hash to the new one.
		lockMap.put("oldID", sha1HexEncodeHash(oldLockName));
		lockMap.put("newID", sha1HexEncodeHash(newLockName));
		try {
			m_workspace.execute("UwebdavLockID", params);
			m_workspace.execute("UwebdavLockAssociationVirtual", params);
		} catch (DataException ex) {
			SystemUtils.traceDumpException("webdavlocks", null, ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Move a lock from one id to another.  This may be necessary if the
	 * locked file was moved and the lock id is based on the path. This
	 * updates an already existing lock, that is not saved.
	 */
	public static void updateLockId(String oldLockName, String newLockName) throws ServiceException
	{
		// do nothing if they are the same
		if (oldLockName.equals(newLockName))
			return;
		
		SystemUtils.trace("webdavlocks", "Updating ID of lock '" + oldLockName + "' to '" + newLockName + "'.");
		// Instead of rekeying, this inserts a copy of the old lock under the new hash and links
		// the old hash to the new one; the old row is left in place. The lID set by
		// prepareLockInformationForQuery is overwritten with the new hash.
		WebdavLock lock = getLock(oldLockName);
		
		Map lockMap = new HashMap();
		MapParameters params = new MapParameters(lockMap);
		prepareLockInformationForQuery(lock, lockMap);
		lockMap.put("lID", sha1HexEncodeHash(newLockName));

		try {
			m_workspace.execute("IwebdavLock", params);
			lockMap.put("lVirtualID", sha1HexEncodeHash(oldLockName));
			lockMap.put("lStaticID", sha1HexEncodeHash(newLockName));
			m_workspace.execute("IwebdavLockAssociation", params);
		} catch (DataException ex) {
			SystemUtils.traceDumpException("webdavlocks", null, ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Convert a virtual lock to a static lock.
	 */
	public static void convertVirtualToStatic(String oldLockName, String newLockName) throws ServiceException
	{
		SystemUtils.trace("webdavlocks", "Converting virtual lock '" + oldLockName + "' to static lock '" + newLockName + "'.");
		
		WebdavLock lock = getLock(oldLockName);
		// Cleared before the map is filled, so the row gets lIsVirtual "0", dDocName set to the
		// new name, and lPath still the old path, while lID stays the hash of the old name.
		lock.setVirtual(false);
		
		Map lockMap = new HashMap();
		MapParameters params = new MapParameters(lockMap);
		prepareLockInformationForQuery(lock, lockMap, newLockName);

		try
		{
			m_workspace.execute("UwebdavLock", params);

			lockMap.put("lVirtualID", sha1HexEncodeHash(oldLockName));
			lockMap.put("lStaticID", sha1HexEncodeHash(newLockName));
			// Links the old virtual hash to the new static hash so lookups by the old token can
			// follow it.
			m_workspace.execute("IwebdavLockAssociation", params);
		} catch (DataException ex) {
			SystemUtils.traceDumpException("webdavlocks", null, ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Mark the specified lock as having been saved to the database. 
	 * 
	 * @param lockToken the lock token for the lock that has been saved
	 * @throws ServiceException
	 */
	public static void setHasSaved(String lockToken) throws ServiceException
	{
		Report.trace("webdavlocks", "Setting lock '" + lockToken + "' as being a saved document.", null);

		// Mark the lock and any associated lock as saved in the locking table (webdavlock)
		Map lockMap = new HashMap();
		MapParameters params = new MapParameters(lockMap);
		// The lock itself is marked first, then its linked static lock, whose stored id is already
		// a hash.
		lockMap.put("lID", sha1HexEncodeHash(lockToken));
		try
		{
			m_workspace.execute("UwebdavLockSaved", params);
			String associatedLock = queryAssociatedLockId(lockToken);
			if (associatedLock != null)
			{
				lockMap.put("lID", associatedLock);
				m_workspace.execute("UwebdavLockSaved", params);
			}
			Report.trace("webdavlocks", "Lock '" + lockToken + "' has been marked as saved.", null);
		} catch (DataException ex)
		{
			Report.trace("webdavlocks", "Unable to mark '" + lockToken + "' as saved.", ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * update refreshes the timeout for a lock.
	 * @param lock lock_token of the resource
	 */
	public static void updateLock(WebdavLock lock) throws ServiceException
	{
		Report.trace("webdavlocks", "Refreshing lock: " + lock.getId(), null);
		// The expiry is recalculated in memory first; only the key and the new expiry are sent,
		// and any linked lock gets the same expiry.
		lock.update();

		Map lockMap = new HashMap();
		MapParameters params = new MapParameters(lockMap);

		Date d = new Date(lock.getExpirationDate());
		lockMap.put("lID", sha1HexEncodeHash(lock.getId()));
		lockMap.put("lExpirationDate", LocaleUtils.formatODBC(d));

		try
		{
			m_workspace.execute("UwebdavLockRefresh", params);
			String leaseLock = queryAssociatedLockId(lock.getId());
			if (leaseLock != null)
			{
				lockMap.put("lID", leaseLock);
				m_workspace.execute("UwebdavLockRefresh", params);
			}
		} catch (DataException ex)
		{
			Report.trace("webdavlocks", "Could not refresh lock.", ex);
			throw new ServiceException(ex);
		}
	}

	public static void cleanLocks(Workspace ws) throws ServiceException
	{
		Collection storeDocs = new HashSet();
		try
		{
			// All deletions in a pass share one transaction; any failure rolls every one of them
			// back and is rethrown.
			m_workspace.beginTran();

			Map lockMap = new HashMap();
			MapParameters params = new MapParameters(lockMap);
			/* figure out which locks to expire */
			Date now = new Date();
			// Rows expiring before this moment count as expired.
			lockMap.put("lExpirationDate", LocaleUtils.formatODBC(now));
			ResultSet rset = m_workspace.createResultSet("QwebdavExpiredLocks", params);
			rset.first();

			while (rset.isRowPresent())
			{
				WebdavLock lock = createWebdavLockFromResultSetRow(rset);
				String id = lock.getId();
				Report.trace("webdavlocks", "Auto-expiring lock: " + id, null);
				boolean isVirtual = lock.isVirtual();
					
				// Only static locks whose id has no slash, so a content item name rather than a
				// path, get their checkout undone; the HashSet keeps each name once.
				if (!isVirtual && id.indexOf("/") == -1) {
					storeDocs.add(id);
				}

				String hashedId = sha1HexEncodeHash(id);
				lockMap.put("lID", hashedId);
				m_workspace.execute("DwebdavLock", params);
				// lID is still in the map, so this deletes link rows whose virtual side is the
				// expired lock.
				lockMap.put("lVirtualID", hashedId);
				m_workspace.execute("DwebdavLockAssociation", params);

				rset.next();
			}
			m_workspace.commitTran();
		} catch (Exception ex)
		{
			m_workspace.rollbackTran();
			SystemUtils.traceDumpException("webdavlocks", null, ex);
			throw new ServiceException(ex);
		}


		// Checkouts are undone only after the commit, outside the transaction, so a failed undo
		// cannot bring back deleted locks.
		for( Iterator it = storeDocs.iterator(); it.hasNext(); )
		{
			String docName = (String) it.next();
			try
			{
				DataBinder binder = new DataBinder();
				binder.putLocal("dDocName", docName);
				// The undo runs as the sysadmin user; each failure is logged and the loop moves on
				// to the next name.
				binder.setEnvironmentValue("HTTP_INTERNETUSER", "sysadmin");
				Service service = ServiceManager.getInitializedService("UNDO_CHECKOUT_BY_NAME", binder, ws);
				service.doRequestInternal();
			}
			catch( Exception ex )
			{
				SystemUtils.err( ex, "!csUnableToUndoCheckoutDuringCleanLocks" );
			}
		}
	}
	
	/**
	 * This method takes a string used for a lock and then generates a key out 
	 * of it.  It is a one-way hash.  We would use this method to store the lock 
	 * ids inside the database tables. 
	 */
	public static String sha1HexEncodeHash(String plainText)
	{
		// Upper-casing makes keys case-insensitive: "doc1" and "DOC1" hash the same.
		byte[] dataBuf = plainText.toUpperCase().getBytes();
		MessageDigest md = CryptoCommonUtils.getSha1Digest();
		md.update(dataBuf);
		byte[] bytes = md.digest();
		// SHA-1 yields 20 bytes, and each becomes two hex characters, giving 40 characters in all.
		IdcStringBuilder resultStr = new IdcStringBuilder( 2 * bytes.length );
		for( int i = 0; i < bytes.length; ++i )
		{
			byte b = bytes[i];
			NumberUtils.appendHexByte( resultStr, b );
		}
		
		return resultStr.toString();
	}

	public static Object idcVersionInfo( Object pThis )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 93284 $"; //$NON-NLS-1$
	}

}
