/*
 * Decides whether a "." separator goes before the file extension for the "extensionSeparator"
 * algorithm, and stores "." or "" in LocalProperties under FieldName. It reads the field
 * configuration, the file parameters and the target map from objects cached on the execution
 * context. It returns 1 only when it handled its own algorithm.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.util.Map;
import java.util.Properties;

public class ExtensionSeparatorFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder filterBinder, ExecutionContext context)
    throws DataException, ServiceException
  {
    Properties fieldProperties = (Properties)context.getCachedObject("FieldProperties");
    Parameters data = (Parameters)context.getCachedObject("FileParameters");
    Map localData = (Map)context.getCachedObject("LocalProperties");
    String algorithm = (String)context.getCachedObject("AlgorithmName");

    String field = fieldProperties.getProperty("FieldName");
    if (algorithm.equals("extensionSeparator"))
    {
      // Without file parameters nothing is stored; the filter only claims the algorithm.
      if (data == null)
      {
        return 1;
      }
      String rendition = data.get("RenditionId.path");
      String key = "dWebExtension";
      // Primary and alternate files take their extension from dExtension; every other rendition,
      // for example "webViewableFile", checks dWebExtension.
      if ((rendition.equals("primaryFile")) || (rendition.equals("alternateFile")))
      {
        key = "dExtension";
      }
      // The separator is dropped only when the chosen extension is empty and the rendition id does
      // not start with "rendition:"; such renditions always get ".".
      if ((data.get(key).length() <= 0) && 
        (!rendition.startsWith("rendition:")))
      {
        localData.put(field, "");
      }
      else
      {
        localData.put(field, ".");
      }
      return 1;
    }
    return 0;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94950 $";
  }
}
