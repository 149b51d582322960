/*
 * Keeps two in-memory maps of folders: folder GUID to its parent GUID and lower-cased name, and
 * parent GUID to its children keyed by name. These maps turn paths into lists of GUIDs, and GUIDs
 * into chains of parents, without a database query at every step. When a lookup misses, the code
 * queries the system workspace and passes the rows through cacheFolders, so the cache fills as
 * paths are resolved. invalidateCachedFolder removes one folder from both maps and, when a
 * notification region exists, publishes its GUID, and insertEvent receives such entries.
 * initFolderCache must run first, because the maps stay unchanged until it turns caching on.
 */
package zendatra.folders;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.lang.SoftHashMap;
import zendatra.server.cache.IdcCacheEvent;
import zendatra.server.cache.IdcCacheFactory;
import zendatra.server.cache.IdcCacheListener;
import zendatra.server.cache.IdcCacheRegion;
import zendatra.shared.SharedObjects;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This utility class is used for caching folders.
 * 
 * Caching is controlled by IsFolderCachingEnabled (on by default).
 * Cache invalidation is shared with other nodes through the
 * FolderCacheNotificationRegion only when the cache type is Coherence.
 * 
 * Set FldCacheAllFoldersOnStartup=TRUE to populate all the folders
 * into the cache at startup.
 */
public class FolderCacheUtils implements IdcCacheListener, Serializable
{
	private static final long serialVersionUID = 3008739650097344889L;

	/**
	 * One cached folder row; the same instance sits in both maps, so removing a folder must clear
	 * it from both.
	 */
	private static class FolderCacheInfo
	{
		/**
		 * GUID of the folder, used as its key in m_folderInfoMap.
		 */
		public String folderID;
		/**
		 * GUID of the containing folder, the key of the children map this entry lives in; the
		 * value "idcnull" ends the parent chain in getParents.
		 */
		public String parentID;
		// The folder name from fFolderName, kept in lower case.
		public String name;
		public FolderCacheInfo()
		{
		}
	}

	/**
	 * Maps a folder GUID to its cached row; every reader treats a missing entry as a miss and
	 * falls back to the database.
	 */
	private static Map<String, FolderCacheInfo> m_folderInfoMap = new SoftHashMap();
	/**
	 * Maps a parent GUID to a map of its child folders keyed by lower-cased name; the inner maps
	 * are always ConcurrentHashMap instances, which cacheFolders relies on when it casts them.
	 */
	private static Map<String, Map<String, FolderCacheInfo>> m_folderChildrenMultimap = new SoftHashMap();
	private static final String FOLDER_CACHE_REGION_NAME = "FolderCacheNotificationRegion";
	/**
	 * Expiry string handed to getAutoExpiryCacheRegion for the published invalidation entries.
	 */
	private static final String FOLDER_CACHE_NOTIFICATION_EXPIRATION = "1H";
	/**
	 * Stays null unless initFolderCache found a Coherence cache, and while null
	 * invalidateCachedFolder only clears the local maps.
	 */
	private static IdcCacheRegion m_notificationCache;
	/**
	 * The single listener registered on the region; it is also the value published with each
	 * invalidation, which lets insertEvent tell this node's own entries from others.
	 */
	private static FolderCacheUtils m_cacheListener;
	/**
	 * Read by cacheFolders and invalidateCachedFolder; while false, neither of them changes the
	 * maps.
	 */
	private static boolean isCachingEnabled = false;

	/**
	 * Reads the settings and creates the notification region and its listener only once; later
	 * calls skip that step because m_notificationCache is already set.
	 */
	public static void initFolderCache() throws ServiceException, DataException
	{
		isCachingEnabled = SharedObjects.getEnvValueAsBoolean("IsFolderCachingEnabled", true);
		Report.trace("frameworkfolders", "Folder caching is " + (isCachingEnabled ? "enabled." : "disabled."), null);
		if (isCachingEnabled)
		{
			String cacheType = IdcCacheFactory.getCacheType();
			// A null cache type is treated like any non-Coherence type.
			if ((cacheType == null) || (!cacheType.equalsIgnoreCase("Coherence")))
			{
				Report.trace("frameworkfolders", "Folder cache notification is disabled because CoherenceCache component is not enabled. This is only allowed when running on a single node.", null);
			} else if (m_notificationCache == null)
			{
				m_notificationCache = 
					IdcCacheFactory.getAutoExpiryCacheRegion(FOLDER_CACHE_REGION_NAME, 
															 FOLDER_CACHE_NOTIFICATION_EXPIRATION);

				// The listener is stored before it is registered, so invalidateCachedFolder
				// publishes this same object.
				FolderCacheUtils fcu = new FolderCacheUtils();
				m_cacheListener = fcu;
				m_notificationCache.addListener(fcu);
			}

			boolean cacheAll = SharedObjects.getEnvValueAsBoolean("FldCacheAllFoldersOnStartup", false);
			if (cacheAll)
			{
				cacheAllFolders();
			}
		}
	}

	/**
	 * Empties both maps first so the reload starts from nothing, then loads every folder row with
	 * one query.
	 */
	public static void cacheAllFolders() throws DataException, ServiceException
	{
		m_folderInfoMap.clear();
		m_folderChildrenMultimap.clear();

		Workspace ws = WorkspaceUtils.getWorkspace("system");
		ResultSet rs = ws.createResultSet("QfldAllFoldersAndParents", (DataBinder)null);
		// cacheFolders reads the current row before it advances, so an empty set must not reach
		// it.
		if ((rs != null) && (!rs.isEmpty()))
			cacheFolders(rs);
	}

	/**
	 * Caches the folders of the given result set, starting at its current row.
	 */
	private static void cacheFolders(ResultSet rs) throws DataException
	{
		if (!isCachingEnabled)
			return;
		// Column indexes are looked up once, outside the row loop.
		int folderIDindex = rs.getFieldInfoIndex("fFolderGUID");
		int parentIDindex = rs.getFieldInfoIndex("fParentGUID");
		int nameindex = rs.getFieldInfoIndex("fFolderName");

		do
		{
			FolderCacheInfo fci = new FolderCacheInfo();
			fci.folderID = rs.getStringValue(folderIDindex);
			fci.parentID = rs.getStringValue(parentIDindex);
			// The name is lower-cased to match processSubPath, which lower-cases the whole path
			// before it looks names up.
			fci.name = rs.getStringValue(nameindex).toLowerCase();

			m_folderInfoMap.put(fci.folderID, fci);

			// When two children under one parent have the same lower-cased name, they share a key
			// and the later row replaces the earlier one.
			ConcurrentHashMap<String, FolderCacheInfo> childrenMap = 
				(ConcurrentHashMap)m_folderChildrenMultimap.get(fci.parentID);
			if (childrenMap != null)
			{
				childrenMap.put(fci.name, fci);
			} else
			{
				childrenMap = new ConcurrentHashMap<String, FolderCacheInfo>();
				childrenMap.put(fci.name, fci);
				m_folderChildrenMultimap.put(fci.parentID, childrenMap);
			}
			
		} while(rs.next());
	}

	/**
	 * Returns the IDs of the folder holding the given file and of all its parents.
	 */
	public static Vector getFoldersOnPathUsingFileID(String fileID) throws DataException
	{
		// Only the file's parent comes from the database; the chain above it is resolved through
		// getParents and the cache, and an unknown file throws csFldDoesNotExist.
		DataBinder binder = new DataBinder();
		binder.putLocal("fFileGUID", fileID);
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		ResultSet rs = ws.createResultSet("QfldFileById", binder);
		if ((rs != null) && (!rs.isEmpty()))
		{
			String parentID = rs.getStringValueByName("fParentGUID");
			return getFoldersOnPathUsingFolderID(parentID);
		}
		String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, fileID);
		throw new DataException(msg);
	}

	/**
	 * Returns the ID of the given folder followed by the IDs of all its parents.
	 */
	public static Vector getFoldersOnPathUsingFolderID(String folderID) throws DataException
	{
		// The list starts with the folder itself, and getParents then adds ancestors nearest
		// first: for C in B in A, where A's parent is "idcnull", the result is C, B, A.
		Vector allFolders = new Vector();
		allFolders.add(folderID);
		getParents(folderID, allFolders);
		return allFolders;
	}

	/**
	 * Climbs one level per call, taking the parent from the cache or, on a miss, querying and
	 * caching the folder row, then recurses until the parent is "idcnull"; an unknown folder
	 * anywhere on the chain throws csFldDoesNotExist.
	 */
	private static void getParents(String folderID, Vector parents) throws DataException
	{
		String parentID = getParentID(folderID);
		if (parentID == null)
		{
			DataBinder binder = new DataBinder();
			binder.putLocal("fFolderGUID", folderID);
			Workspace ws = WorkspaceUtils.getWorkspace("system");
			ResultSet rs = ws.createResultSet("QfldFolderById", binder);
			if ((rs != null) && (!rs.isEmpty()))
			{
				// The parent is read before cacheFolders runs, because cacheFolders advances the
				// result set and does nothing when caching is off.
				parentID = rs.getStringValueByName("fParentGUID");
				cacheFolders(rs);
			} else
			{
				String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, folderID);
				throw new DataException(msg);
			}

		}

		// The top marker itself is never added to the list.
		if (parentID.equals("idcnull"))
			return;

		parents.add(parentID);
		getParents(parentID, parents);
	}

	/**
	 * Returns the IDs of the folders along the given path, starting at FLD_ROOT.
	 */
	public static Vector getFoldersOnPathUsingPath(String path) throws DataException
	{
		// FLD_ROOT is always the first entry, and processSubPath adds each resolved folder's GUID
		// in path order; a file named by the last item is resolved but not added.
		Vector allFolders = new Vector();
		List lst = PathUtils.makeListFromPath(path.toLowerCase());
		allFolders.add("FLD_ROOT");
		processSubPath("FLD_ROOT", lst, 0, allFolders, null);
		return allFolders;
	}

	/**
	 * Resolves relPath beneath folderID rather than FLD_ROOT and writes the result into the
	 * binder, without collecting a GUID list.
	 */
	public static void getObjectIDUsingRelativePath(String folderID, String relPath, DataBinder binder) throws DataException
	{
		List lst = PathUtils.makeListFromPath(relPath.toLowerCase());
		processSubPath(folderID, lst, 0, null, binder);
	}

	/**
	 * Resolves pathItems[depth] as a child of folderID and recurses until every item is used; for
	 * items a and b, depth 0 finds a under folderID, depth 1 finds b under a, and depth 2 stores
	 * b's GUID as fFolderGUID.
	 */
	private static void processSubPath(String folderID, List pathItems, int depth, Vector children, DataBinder binder)
		throws DataException
	{
		// An empty path ends here at once, so the starting folder becomes the result.
		if (depth >= pathItems.size())
		{
			if (binder != null)
				binder.putLocal("fFolderGUID", folderID);
			return;
		}

		Map<String, FolderCacheInfo> childrenMap =
			(Map)m_folderChildrenMultimap.get(folderID);

		String childID;
		String childName = (String)pathItems.get(depth);

		FolderCacheInfo fci;
		// The cache is tried first; a miss on either the parent's map or the name falls through to
		// the database, which also caches the folder it finds.
		if ((childrenMap != null) && ((fci = childrenMap.get(childName)) != null))
		{
			childID = fci.folderID;
		} else
		{
			childID = getCacheChildFolderFromDatabase(folderID, childName);
			if (childID == null)
			{
				// Only the last item may name a file; a missing name at any earlier depth is
				// reported as a folder that does not exist.
				if (depth == pathItems.size() - 1)
				{
					String fileID = getChildFileIdFromDatabase(folderID, childName);
					if (fileID == null)
					{
						// The message path joins items 0 through depth, so it ends at the first
						// name that could not be found.
						String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, getFolderPath(
							pathItems, depth));
						throw new DataException(msg);
					}

					if (binder != null)
						binder.putLocal("fFileGUID", fileID);
					return;
				}

				String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, getFolderPath(
					pathItems, depth));
				throw new DataException(msg);
			}
		}

		// Only folder GUIDs are collected, since the file branch returns before reaching here.
		if (children != null)
			children.add(childID);
		processSubPath(childID, pathItems, depth + 1, children, binder);
	}

	/**
	 * this is called when we do not have any child in cache hence we need to get it from
	 * the database
	 */
	private static String getCacheChildFolderFromDatabase(String folderID, String childName)
		throws DataException
	{
		// The GUID is read before cacheFolders advances the result set, and caching the row lets
		// the next lookup of the same name hit the cache.
		DataBinder binder = new DataBinder();
		binder.putLocal("fParentGUID", folderID);
		binder.putLocal("fFolderName", childName);
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		ResultSet rs = ws.createResultSet("QfldChildFolderByNameIgnoreCase", binder);
		if ((rs != null) && (!rs.isEmpty()))
		{
			String childID = rs.getStringValueByName("fFolderGUID");
			cacheFolders(rs);
			return childID;
		}
		return null;
	}

	/**
	 * this is called when we do not get the child from cache hence we
	 * have to query the database
	 */
	private static String getChildFileIdFromDatabase(String folderID,
												   String childName) throws DataException
	{
		// File rows are never cached, so every file lookup queries the database.
		DataBinder binder = new DataBinder();
		binder.putLocal("fParentGUID", folderID);
		binder.putLocal("fFileName", childName);
		Workspace ws = WorkspaceUtils.getWorkspace("system");
		ResultSet rs = ws.createResultSet("QfldChildFileByNameIgnoreCase", binder);
		if ((rs != null) && (!rs.isEmpty()))
		{
			return rs.getStringValueByName("fFileGUID");
		}
		return null;
	}

	/**
	 * Resolves a path from FLD_ROOT and puts fFolderGUID or fFileGUID of the
	 * item it names into the binder.
	 */
	public static void getItemIDfromPath(String path, DataBinder binder) throws DataException
	{
		// The path is lower-cased so its items match the lower-cased cache keys.
		List lst = PathUtils.makeListFromPath(path.toLowerCase());
		processSubPath("FLD_ROOT", lst, 0, null, binder);
	}

	/**
	 * Returns null on a miss, which getParents takes as the signal to query the database.
	 */
	private static String getParentID(String folderID)
	{
		FolderCacheInfo fci = m_folderInfoMap.get(folderID);
		if (fci == null)
			return null;
		return fci.parentID;
	}

	/**
	 * The GUID is published before the local lookup, so other listeners are told even when this
	 * node never cached the folder.
	 */
	public static void invalidateCachedFolder(String folderID)
	{
		if (!isCachingEnabled)
			return;
		if (m_notificationCache != null)
		{
			m_notificationCache.put(folderID, m_cacheListener);
		}

		FolderCacheInfo fci = m_folderInfoMap.get(folderID);
		if (fci == null)
			return;

		Map childrenMap = (Map)m_folderChildrenMultimap.get(fci.parentID);
		if (childrenMap != null)
		{
			childrenMap.remove(fci.name);
			// An emptied children map is removed so that the parent key does not linger with no
			// children.
			if (childrenMap.isEmpty())
			{
				m_folderChildrenMultimap.remove(fci.parentID);
			}
			
		}
		m_folderInfoMap.remove(fci.folderID);
	}

	/**
	 * Joins items 0 through depth, each preceded by a slash; with items a, b, c and depth 1, the
	 * result is /a/b.
	 */
	private static String getFolderPath(List fldList, int depth)
	{
		IdcStringBuilder str = new IdcStringBuilder();

		for (int i = 0; i <= depth; i++)
		{
			str.append('/');
			str.append((String)fldList.get(i));
		}
		return str.toString();
	}

	/**
	 * Entries whose value is this node's own listener were already cleared locally by
	 * invalidateCachedFolder, so only entries from other publishers cause a local invalidation.
	 */
	public void insertEvent(IdcCacheEvent event)
	{
		if (event.getValue() != this.m_cacheListener)
			invalidateCachedFolder(event.getKey());
	}

	/**
	 * Updates and deletes of notification entries need no action, since only inserts carry
	 * invalidations.
	 */
	public void updateEvent(IdcCacheEvent event)
	{
	}

	public void deleteEvent(IdcCacheEvent event)
	{
	}

	public static Object idcVersionInfo(Object curObj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 100805 $";
	}
}
