/*
 * Builds the parameter sets used by the file store's database queries, mapping a file descriptor's
 * dID and rendition path onto dID and dRenditionId. The two-argument form can let a plugin filter
 * rewrite rendition ids, can redirect external-storage checks to a manifest row and can ask for a
 * forward-only cursor.
 */
package zendatra.filestore.jdbc;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.Report;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.shared.PluginFilters;

import java.util.HashMap;
import java.util.Map;

public class JdbcStoreUtils
{
	/**
	 * This method builds the Parameters object used by the generated database
	 * queries to manage repository files.
	 */
	public static Parameters buildQueryParams(IdcFileDescriptor descriptor)
	{
		Map map = new HashMap();
	    map.put("dID", descriptor.getProperty("dID"));
		// The rendition comes from RenditionId.path and is stored as it is, even when it is null.
		map.put("dRenditionId", descriptor.getProperty("RenditionId.path"));
        return new MapParameters(map);
	}

  /**
   * This method builds the Parameters object used by the generated database
   * queries to manage repository files.
   */
  public static Parameters buildQueryParams(IdcFileDescriptor descriptor, boolean useForwardOnlyCursor)
  {
    Map map = new HashMap();
    String dID = descriptor.getProperty("dID");
    map.put("dID", dID);
    String renditionId = descriptor.getProperty("RenditionId.path");
    // Only rendition ids that begin with "rendition" are offered to a plugin filter.
    if (renditionId != null && renditionId.startsWith("rendition"))
    {
      try
      {
        // One character after "rendition" is skipped as a separator; for example, "rendition:web"
        // gives "web" and the filter name "jdbcStoreBuildQueryParams-WEB".
        String renditionFlag = renditionId.substring("rendition".length() + 1);
        ExecutionContext filterContext = new ExecutionContextAdaptor();
        filterContext.setCachedObject("FileDescriptor", descriptor);
        filterContext.setCachedObject("QueryParams", map);
        String filterName = "jdbcStoreBuildQueryParams-" + renditionFlag.toUpperCase();
        Workspace ws = (Workspace)descriptor.get("Workspace");
        // The id is replaced only when the filter returns 1 and its return value is a String.
        if (PluginFilters.filter(filterName, ws, null, filterContext) == 1)
        {
          Object ret = filterContext.getReturnValue();
          if (ret instanceof String)
          {
            renditionId = (String)filterContext.getReturnValue();
          }
        }
      }
      catch (Exception filterExp)
      {
        // A filter failure is only traced, and the original rendition id is kept.
        Report.trace(null, null, filterExp);
      }
    }
    if (renditionId != null)
    {
      if ("rendition:D".equals(renditionId) && (descriptor instanceof BasicIdcFileDescriptor))
      {
        // The flag counts only when the cached object is a Boolean; any other value, or none,
        // means false.
        boolean isCheckingFileOnExternalStorage = ((BasicIdcFileDescriptor)descriptor).getCacheObject("CheckFileOnExternalStorage") instanceof Boolean? ((Boolean)((BasicIdcFileDescriptor)descriptor).getCacheObject("CheckFileOnExternalStorage")).booleanValue() : false;
        if(isCheckingFileOnExternalStorage)
        {
          // external storage checks look up the manifest row instead
          renditionId = "D:manifest";
          Report.trace("filestore", "renditionId changed from 'rendition:D' to 'D:manifest'", null);
        }
      }

      // A null rendition id leaves dRenditionId out of the map altogether.
      map.put("dRenditionId", renditionId);
    }

    if (useForwardOnlyCursor)
    {
      map.put("UseForwardOnlyCursor", "1");
    }

    return new MapParameters(map);
  }

    public static Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 174684 $";
    }
}
