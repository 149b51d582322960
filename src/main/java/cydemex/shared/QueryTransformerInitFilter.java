/*
 * Runs at startup: it loads table-index data through HintStore, then restores the query hint cache
 * from the .hda file that the scheduled persistence event writes under the application data
 * directory. HintStore is loaded first, before the cache file is read.
 */
package cydemex.shared;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.FilterImplementor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * QueryTransfomerInitFilter loads additional required data for query
 * transformation to work properly. If data is stored on disk, this is also
 * responsible for loading it back to memory.
 */
public class QueryTransformerInitFilter implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder,
    ExecutionContext ctxt) throws DataException, ServiceException
  {
    HintStore.loadTableIndexes(ctxt);

    // load persisted hint data
    String dataDir = DirectoryLocator.getAppDataDirectory();
    dataDir = dataDir + QueryHintCache.CACHE_DATA_LOCATION;
    File cacheFile = FileUtilsCfgBuilder.getCfgFile(dataDir, null, false);
    // A missing file is not an error; the cache is left as it is.
    if (cacheFile.exists() == true)
    {
      // File exists -> read from it
      try
      {
        Reader r = FileUtilsCfgBuilder.getCfgReader(cacheFile);

        try
        {
          QueryHintCache.readObject(new BufferedReader(r));
        }
        finally
        {
          r.close();
        }
      }
      catch (IOException e)
      {
        // A read failure is logged and the filter still returns 0. readObject swaps in the new
        // cache only after reading everything, so a failure while receiving keeps the existing
        // cache.
        Report.error("queryoptimizer", "!csQueryTransformerCacheFileInvalid", e);
      }
    }
    return 0;
  }

  /**
   * just to produce info about the version
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97061 $";
  }
}
