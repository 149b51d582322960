/*
 * Removes files from the storage file cache and records each removal in a log. A nightly-style
 * call with no context runs two age-based passes, and a postCleanupStep call during indexing
 * clears the whole cache when the matching setting is enabled. Each pass copies rows from a cache
 * query and hands them to deleteCacheFiles along with a JdbcCacheHelper that holds the pass
 * settings. deleteCacheFiles calls deleteFile for each row. deleteFile finds the matching document
 * row, builds a file descriptor, deletes the file through the file store's FileHelper, removes the
 * cache row and updates the running byte total. It then writes one .hda report per batch to the
 * filestore log directory.
 */
package zendatra.filestore.jdbc;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileHelper;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

public class JdbcFileCacheManager implements FilterImplementor
{
	public JdbcFileCacheManager()
	{
	}

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		// A null context marks the scheduled cleanup; any other call must carry a String
		// filterParameter, or nothing is done.
		if(cxt == null)
		{
			cleanUpFileCache(ws);
		}
		else
		{
			Object paramObj = cxt.getCachedObject("filterParameter");
			if(paramObj == null || !(paramObj instanceof String))
				return 0;
			String param = (String)paramObj;
			if(param.equals("postCleanupStep"))
			{
				cleanUpCacheDuringIndexing(ws, cxt);
			}
		}
		return 0;
	}
	
	public void cleanUpFileCache(Workspace ws) throws DataException, ServiceException
	{
		// get the current date
		Date curDate = new Date();
		long days, threshold;
		// The first pass removes everything older than the maximum age, with no size limit.
		days = SharedObjects.getTypedEnvironmentInt("FsMaximumFileCacheAge",
				365, 21, 21);
		deleteFiles(curDate, days, ws, false, 0, true);
		// The second pass, using the minimum age, deletes only while the total size of cached
		// files stays above the threshold.
		days = SharedObjects.getTypedEnvironmentInt("FsMinimumFileCacheAge",
				1, 21, 21);
		threshold = SharedObjects.getTypedEnvironmentInt("FsCacheThreshold",
				100, 1, 1);
		// The threshold setting is in megabytes; for example, the default 100 becomes 104857600
		// bytes.
		threshold *= 1024 * 1024;
		deleteFiles(curDate, days, ws, true, threshold, true);		
	}

	public void deleteFiles(Date curDate, long days, Workspace ws, boolean useThreshold, long threshold, boolean isUseAccessDate) 
		throws DataException, ServiceException
	{
		long curDateMS = curDate.getTime();
		// The subtraction is done in long arithmetic because days is a long; for example, 365 days
		// subtracts 31536000000 ms from now.
		curDateMS -= days * (3600*24) * 1000;
		Date accDate = new Date(curDateMS);
		String accessDateStr = LocaleUtils.formatODBC(accDate);
		Map mp = new HashMap();
		mp.put("dLastAccessed", accessDateStr);
		MapParameters params = new MapParameters(mp);

		long sum = 0;
		if (useThreshold)
		{
			ResultSet sumSet = ws.createResultSet("QsumFileCache", params);
			if (!sumSet.isRowPresent())
			{
				return;
			}

			int index = ResultSetUtils.getIndexMustExist(sumSet, "FS_SIZESUM");
			sum = NumberUtils.parseLong(sumSet.getStringValue(index), 0);
			// When the eligible cached bytes are already at or below the threshold, nothing is
			// deleted.
			if (sum <= threshold)
			{
				return;
			}
		}

		// At most this many rows are handled per query round, so that a very large cache is
		// processed in batches.
		int maxRows = SharedObjects.getEnvironmentInt("FileCacheCleanupMaxRows", 10000);
		Set attemptedRows = new HashSet();
		while (true)
		{
			// The same query runs again after every batch; the loop ends when it returns no rows,
			// no row that an earlier batch did not already try, or the total is down to the threshold.
			ResultSet rset = ws.createResultSet("QagedFileCache", params);
			if (rset.isEmpty())
			{
				break;
			}
			DataResultSet drset = new DataResultSet();
			drset.copy(rset, maxRows);
			if (!hasNewRow(drset, attemptedRows))
			{
				break;
			}
			JdbcCacheHelper cacheHelper = new JdbcCacheHelper(ws);
			cacheHelper.m_threshold = threshold;
			cacheHelper.m_useThreshold = useThreshold;
			cacheHelper.m_totalByteCount = sum;
			cacheHelper.m_useAccessDate = true;
			cacheHelper.m_currentDate = curDate;
			cacheHelper.m_days = days;

			deleteCacheFiles(drset, cacheHelper);
			sum = cacheHelper.m_totalByteCount;
			if (useThreshold && sum <= threshold)
			{
				break;
			}
		}
	}

	private boolean hasNewRow(DataResultSet drset, Set attemptedRows) throws DataException, ServiceException
	{
		boolean hasNew = false;
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			if (attemptedRows.add(new HashMap(drset.getCurrentRowMap())))
			{
				hasNew = true;
			}
		}
		return hasNew;
	}

	public void cleanUpCacheDuringIndexing(Workspace ws, ExecutionContext parentCxt)
	{	
		// Cleanup during indexing is off unless the environment setting enables it.
		boolean isCleanup = SharedObjects.getEnvValueAsBoolean("FsCleanUpCacheDuringIndexing", false);
		if(!isCleanup)
			return;
		try
		{
			JdbcCacheHelper cacheHelper = new JdbcCacheHelper(ws);
			cacheHelper.m_parentContext = parentCxt;
			cacheHelper.m_threshold = 0;
			cacheHelper.m_useThreshold = false;
			cacheHelper.m_useAccessDate = false;
			cacheHelper.m_currentDate = new Date();
			cacheHelper.m_days = 0;
			// Logging is turned off here, so no report file is written for indexing-time cleanup.
			cacheHelper.m_isLog = false;
	
			//sometimes you want to limit the scope of this function 
			//in case too many files need to be cleaned up (normally this is not necessary)
			String maxStr = SharedObjects.getEnvironmentValue("FsCleanUpCacheIndexingMax");
			boolean hasMax = false;
			int max = 0;
			if(maxStr != null)
			{
				// A value that is not a number gives 0, which still counts as a limit.
				max = NumberUtils.parseInteger(maxStr, max);
				hasMax = true;
			}
			ResultSet rset = ws.createResultSet("QfileCacheAll", null);
			DataResultSet drset = new DataResultSet();
			if(hasMax)
			{
				drset.copy(rset, max);				
			}
			else
			{
				drset.copy(rset);
			}
			// Access dates are not checked here, so every copied cache row is deleted, whatever
			// its age.
			deleteCacheFiles(drset, cacheHelper);
		}
		catch(Throwable t)
		{
			// Any failure is only logged, so indexing is never interrupted by cache cleanup.
			Report.warning("filestore", t, "csFsCleanUpCacheIndexingFailed", new Object[0]);
		}
	}
	
	public void deleteCacheFiles(DataResultSet drset, JdbcCacheHelper cacheHelper) throws DataException, ServiceException
	{
		List cacheList = new ArrayList();
		int count = 0;
		try
		{				
			drset.first();
			while(drset.isRowPresent())
			{
				Map map = drset.getCurrentRowMap();
				Date dte;
				if(cacheHelper.m_useAccessDate)
				{
					dte  = drset.getDateValueByName("dLastAccessed");
					// Rows whose access time is later than the pass's current date are skipped and
					// not counted.
					if(dte.after(cacheHelper.m_currentDate))
					{
						drset.next();
						continue;
					}
				}
				cacheList.add(map);
				count++;
				// A false result means the size threshold has been reached, and the rest of the
				// batch is left alone.
				boolean isContinue = deleteFile(map, cacheHelper);
				if(!isContinue)
					break;

				drset.next();
			}
		}
		finally
		{
			// The report is built in finally so that rows handled before an exception are still
			// logged.
			Properties configData = new Properties();
			if(cacheHelper.m_useThreshold)
			{
				configData.put("useThreshold", "1");
				configData.put("threshold", "" + cacheHelper.m_threshold); 
			}
			configData.put("olderThanDays", "" + cacheHelper.m_days);
			configData.put("numberOfFilesDeleted", "" + count);
			// The suffix tells the size-limited report ("2") apart from the age-only report ("1").
			String suffix = cacheHelper.m_useThreshold? "2" : "1";
			if(cacheHelper.m_isLog)
				reportDeletes(cacheList, new Date(), configData, suffix);
		}
	}
	
	public boolean deleteFile(Map map, JdbcCacheHelper cacheHelper)
	{
		boolean isContinue = true;
		String rend = (String)map.get("dRenditionId");
		// The trimmed id is stored under RenditionId, which the file store reads from the merged
		// row data.
		map.put("RenditionId", rend.trim());
		try
		{
			// Each file gets a fresh context holding the parent context and workspace, so that the
			// file store can be set up for this delete.
			ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
			cxt.setCachedObject("ParentContext", cacheHelper.m_parentContext);
			cxt.setCachedObject("Workspace", cacheHelper.m_workspace);
			DataBinder binder = new DataBinder();
			cxt.setCachedObject("DataBinder", binder);
			JaldeTro fileStore = JaldeTroLoader.initFileStore(cxt);
			MapParameters params = new MapParameters(map);
			ResultSet rset = cacheHelper.m_workspace.createResultSet("QdocInfos", params);
			Properties props = null;
			if(rset.isRowPresent())
			{
				DataResultSet docSet = new DataResultSet();
				docSet.copy(rset);
				docSet.first();
				while(docSet.isRowPresent())
				{
					props = docSet.getCurrentRowProps();
					boolean isPrimary = StringUtils.convertToBool(props.getProperty("dIsPrimary"), false);
					boolean isWebFormat = StringUtils.convertToBool(props.getProperty("dIsWebFormat"), false);
					boolean isFound;
					// The rendition chooses the document row: primaryFile needs dIsPrimary,
					// alternateFile needs neither primary nor web format, and any other rendition
					// needs the web-format row.
					if (rend.equals("primaryFile"))
					{
						isFound = isPrimary ? true : false;
					}
					else if (rend.equals("alternateFile"))
					{
						isFound = !isWebFormat && !isPrimary ? true : false;
					}
					else
					{		
						isFound = isWebFormat;
					}
					if (isFound)
					{
						break;
					}
					props = null;
					docSet.next();
				}
			}
			// With no matching document row, the file cannot be located, so only the cache row is
			// removed.
			if (props == null)
			{
				map.put("status", "csFsInfoRowMissing");

				// no matching document row; still remove the cache entry
				cacheHelper.m_workspace.execute("DfileCache", params);

				// mark the cache object as not cached
				if(cxt != null)
				{
					JdbcCacheOptimizer opt = (JdbcCacheOptimizer)cxt.getCachedObject("JdbcCacheOptimizer");
					if(opt != null)
					{
						opt.clearCacheObject(params);
					}
				}
				return isContinue;
			}
			else
			{
				map.put("status", "csFsInfoAttempt");
			}
			DataBinder workBinder = new DataBinder();
			workBinder.setLocalData(props);
			// The cache row values are merged into the document row properties, so the descriptor
			// sees both.
			DataBinder.mergeHashTables(props, map);
			if (rend.startsWith("D"))
			{
				// a rendition starting with 'D' is treated as an extended rendition;
				// the name after the two-character prefix is the rendition name
				workBinder.putLocal("RenditionId", "rendition:D");
				workBinder.putLocal("extRenditionName", rend.substring(2));
			}
			IdcFileDescriptor desc = fileStore.createDescriptor(workBinder, null, cxt);
			map.put("descriptor", desc);
			map.put("localData", props);
			BaseFileHelper bfh = (BaseFileHelper) fileStore.getImplementor("FileHelper");
			if(bfh != null)
			{
				Map args = new HashMap();
				// isAllowFailure is set so that a file that is already missing does not stop the
				// removal of its cache row.
				args.put("isAllowFailure", "1");			
				bfh.deleteFile(desc, args, null);
				cacheHelper.m_workspace.execute("DfileCache", params);
				
				// mark the cache object as not cached
				if(cxt != null)
				{
					JdbcCacheOptimizer opt = (JdbcCacheOptimizer)cxt.getCachedObject("JdbcCacheOptimizer");
					if(opt != null)
					{
						opt.clearCacheObject(params);
					}
				}
				
				map.put("status", "csFsCacheDeleteSuccess");
				// For example, with a total of 150 MB and a threshold of 100 MB, deleting a 60 MB
				// file leaves 90 MB, which stops further deletes.
				if(cacheHelper.m_useThreshold)
				{
					long fileSize =  NumberUtils.parseLong((String)map.get("dFileSize"), 0);
					cacheHelper.m_totalByteCount -= fileSize;
					if(cacheHelper.m_totalByteCount <= cacheHelper.m_threshold)
					{
						isContinue = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure is recorded in the row's status for the report, and the loop goes on with
			// the next file.
			String msg = LocaleUtils.encodeMessage("csFsCacheDeleteFailed", null, e);
			map.put("status", msg);
		}		
		return isContinue;
	}
	
	public void reportDeletes(List delList, Date dte, Properties configData, String suffix) 
		throws ServiceException, DataException
	{
		// An empty list writes no report file.
		if(delList.size() == 0)
			return;
		// The report goes under the system log directory, in filestore/log/.
		String dir = DirectoryLocator.getSystemBaseDirectory("log") + "filestore/log/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 2, true);
		//build the report 
		String[] columns = {"dID", "dRenditionId", "dFileSize", "dLastAccessed", "dDocName", "status", "uniqueId"};
		DataResultSet drset = new DataResultSet(columns);
		Map mp = new HashMap();
		MapParameters params = new MapParameters(mp);
		int size = delList.size();
		for(int i = 0; i < size; i++)
		{
			IdcFileDescriptor desc = null;
			// Each row map is reused as the parameter source, so the report columns are filled by
			// name from it; any key not in the column list is dropped.
			mp = (Map)delList.get(i);

			desc = (IdcFileDescriptor)mp.get("descriptor");
			String uniqueId = null;
			if(desc != null)
			{
				uniqueId = desc.getProperty("uniqueId");
			}
			if(uniqueId == null)
			{
				// Rows without a descriptor, such as those whose document row was missing, show
				// N/A as their unique id.
				uniqueId = "N/A";
			}
			mp.put("uniqueId", uniqueId);
			params.m_map = mp;
			List l = drset.createRowAsList(params);
			drset.addRowWithList(l);
		}
		DataBinder binder = new DataBinder();
		binder.setLocalData(configData);
		binder.addResultSet("DeletedCacheFiles", drset);
		// The directory is reserved while the file is written and always released in finally.
		FileUtils.reserveDirectory(dir);
		try
		{
			String dteFile = createDateFileName(dte);
			// The file name is the formatted report date, then "~", the suffix and ".hda".
			ResourceUtils.serializeDataBinder(dir, dteFile + "~" + suffix + ".hda", binder, true, false);
		}
		finally
		{
			FileUtils.releaseDirectory(dir);
		}
	}

	public String createDateFileName(Date dte)
	{
		String dirDateFormat = "yy-MMM-dd_HH.mm.ss_SSS";
		String localeDateFormat = SharedObjects.getEnvironmentValue("FsLogLocaleDateFormat");
		if(localeDateFormat != null && localeDateFormat.length() > 0)
			dirDateFormat = localeDateFormat;
		SimpleDateFormat dirFrmt = new SimpleDateFormat(dirDateFormat);
		dirFrmt.setTimeZone(TimeZone.getDefault());
		// The result is lower-cased, so a month abbreviation such as "Mar" appears as "mar".
		return dirFrmt.format(dte).toLowerCase();
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 142155 $";
	}
}
