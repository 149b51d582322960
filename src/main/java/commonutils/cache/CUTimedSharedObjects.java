/*
 * Keeps named tables in the server's shared table store and remembers the modification time of the
 * file each table came from, so getTable can reload a table whose file has changed on disk.
 * putTable records the time and path in two static maps keyed by table name, and getTable compares
 * them with the file before answering. A table never stored through putTable is read from the
 * shared store as is. A separate pair of methods stores the time as an environment value named
 * after the table and later compares the file against it. Neither pair reads the other's record.
 */
package commonutils.cache;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This class (CUTimedSharedObjects) is a wrapper for the
 * SharedObject class.  This will provide functionality that extends the 
 * SharedObject class. The added capability is adding a specific 
 * environment value on top of the existing SharedObject behavior.
 * 
 * All methods modelled against SharedObjects class
 */
public class CUTimedSharedObjects
{
	/**
	 *    Map of timestamps for SharedObjects.
	 */
	protected static Map m_sharedObjectTimeStamps = new ConcurrentHashMap();
	
	/**
	 *    Map of paths for SharedObjects.
	 */
	protected static Map m_sharedObjectTablePaths = new ConcurrentHashMap();
	
	/**
	 * Stores the table and records its source. Only a typeOfSource of "file" naming an existing
	 * file yields a real timestamp; anything else records -1, which getTable treats as never
	 * reloadable. sourcePath must not be null, because ConcurrentHashMap rejects null values.
	 */
	public static void putTable(String name, DataResultSet table, 
			String typeOfSource, String sourcePath)
	{
		long lastmodified = -1;
		SharedObjects.putTable(name, table);
		if (typeOfSource.equals("file")) {			
			File entryfile = new File(sourcePath);
			if (entryfile.exists()) {
				lastmodified = entryfile.lastModified();
			}
		}
		m_sharedObjectTimeStamps.put(name, new Long(lastmodified));
		m_sharedObjectTablePaths.put(name, sourcePath);
	}
	
	public static void setLastUpdatedTime(String name, 
			String typeOfSource, String sourcePath)
	{
		long lastmodified = -1;
		if (typeOfSource.equals("file")) {			
			File entryfile = new File(sourcePath);
			if (entryfile.exists()) {
				lastmodified = entryfile.lastModified();
			}
		}
		// The time is kept as a string environment value under the table name itself. Non-file or
		// missing sources store "-1", which checkChangedAfterLastUpdate reports as changed.
		SharedObjects.putEnvironmentValue(name,lastmodified+"");
		
		Report.trace("commonutilities",
				"CUTimedSharedObject - setLastUpdatedTime for " + name + " to " + lastmodified, null);
	}
	
	/**
	 * Check if the SharedObject was changed since 
	 * last notation.  Initial use here will be to check 
	 * against file system. So source type will be file and source
	 * path will be full path to the file.
	 * @param name		Name of table to create SharedObject from
	 * @param typeOfSource	Type of source, at start only file will be supported
	 * @param sourcePath	Full path, in case of file
	 * @return true will indicate that the file has changed since last notation
	 */
	public static boolean checkChangedAfterLastUpdate(String name, String typeOfSource, 
			String sourcePath)
	{
		String lastModified = SharedObjects.getEnvironmentValue(name);
		Report.trace("commonutilities",
			"CUTimedSharedObject - checkChangedAfterLastUpdate for " + name + " to " + lastModified, null);
		if (lastModified != null) {
		    if (!lastModified.equals("-1")) {
		        if (typeOfSource.equals("file")) {
			        if (sourcePath != null) {
				        File source = new File(sourcePath.toString());
				        if (source.exists()) {
					        long newLastModified = source.lastModified();
	        				String newLastModifiedStr = newLastModified + "";
						    // Only an exact string match returns false. A stored "5000" with a
						    // file time of 5000 gives false, and a file time of 6000 gives true. A
						    // missing file, a null path or a non-file type falls through to true.
						    if (!newLastModifiedStr.equals(lastModified)) {
							    return true;
						    } else {
							    return false;
						    }
				        }
			        }
		        }
		    } else { // no last modified in memory so assumed cleared
		    	return true;
		    }
		} else { // null because not updated
	    	return true;
	    }
		return true;
	}

	/**
	 * Get the table where the last modified time is checked against
	 * the file system. If modified times match, then get table directly from 
	 * memory.  If not, the table is reloaded from its source file.
	 *
	 * @param name		Name of table
	 * @return the table, reloaded from its source file when that file has changed
	 */
	public static DataResultSet getTable(String name)
	{
		long lastModified = -1;
		Object lastModifiedObj = m_sharedObjectTimeStamps.get(name);
		if (lastModifiedObj != null) {
			lastModified = (Long) lastModifiedObj;
			Object sourcePath = m_sharedObjectTablePaths.get(name);
			if (sourcePath != null) {
				File source = new File(sourcePath.toString());
				if (source.exists()) {
					long newLastModified = source.lastModified();
					// A recorded -1 blocks reloading. Otherwise any difference, older or newer,
					// counts as a change: if 5000 was recorded and the file now shows 6000, the
					// file is reread.
					if ((lastModified >= 0) && (newLastModified != lastModified)) {
						DataBinder db = new DataBinder();
						try {
							db = ResourceUtils.readDataBinderFromPath(sourcePath.toString());
							ResultSet rset = db.getResultSet(name);
							if (rset != null) {
								// The reloaded table replaces the shared copy and its new time is
								// recorded, so later calls use memory until the file changes
								// again. If the file lacks a result set of this name, or reading
								// fails, the shared table is returned below.
								m_sharedObjectTimeStamps.put(name, new Long(newLastModified));
								SharedObjects.putTable(name, (DataResultSet)rset);
								return (DataResultSet)rset;
							}
						} catch (Exception e) {
							// just ignore error, and let standard getTable method
							// handle it later.
						}
					}
				}								
			}
		}	
		// use whatever getTable in memory might have because
		// modified times have not changed.
		return SharedObjects.getTable(name);
	}	

	public static Object idcVersionInfo(Object arg)
	  {
	    return "releaseInfo=dev,releaseRevision=$Rev: 91766 $";
	  }
}
