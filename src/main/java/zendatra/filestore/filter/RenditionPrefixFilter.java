/*
 * Derives a file-name prefix for the current rendition under the "renditionPrefix" algorithm. The
 * file parameters are copied into a new DataBinder, and the "createDescriptorFileName" plugin
 * filter is run on it. The binder's local value named by the rendition id plus ":prefix" then
 * becomes the field value in LocalProperties. Returns 1 when handled and 0 for other algorithms.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;

import java.util.Map;
import java.util.Properties;

public class RenditionPrefixFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext context)
    throws DataException, ServiceException
  {
    Properties fieldProperties = (Properties)context.getCachedObject("FieldProperties");
    Parameters data = (Parameters)context.getCachedObject("FileParameters");
    Map localData = (Map)context.getCachedObject("LocalProperties");
    String algorithm = (String)context.getCachedObject("AlgorithmName");

    String field = fieldProperties.getProperty("FieldName");
    if (algorithm.equals("renditionPrefix"))
    {
      String key = fieldProperties.getProperty("ArgumentFields");
      if ((key == null) || (key.length() == 0))
      {
        key = "dDocName";
      }
      // Without file parameters, the key (dDocName by default) is stored in place of a value.
      if (data == null)
      {
        localData.put(field, key);
        return 1;
      }

      DataBinder fileBinder = DataBinderUtils.createBinderFromParameters(data, context);

      // Plugins registered under this filter name may set prefixes in the binder; if none is set,
      // the lookup below finds nothing.
      PluginFilters.filter("createDescriptorFileName", null, fileBinder, context);

      String rendition = data.get("RenditionId.path");
      // For example, rendition "webViewableFile" reads the local value "webViewableFile:prefix"; a
      // missing entry yields "".
      String filePrefix = fileBinder.getLocal(rendition + ":prefix");
      if (filePrefix != null)
      {
        localData.put(field, filePrefix);
      }
      else
      {
        localData.put(field, "");
      }
      return 1;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object o) {
    return "releaseInfo=dev,releaseRevision=$Rev: 90867 $";
  }
}
