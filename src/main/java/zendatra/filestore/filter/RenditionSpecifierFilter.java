/*
 * Builds the rendition suffix of a file name for the "renditionSpecifier" algorithm, and for
 * additional renditions also overrides the web extension. The rendition id is read from the file
 * parameters. When it names an additional rendition, the extension is looked up in the shared
 * AdditionalRenditions table. Returns 1 when handled and 0 otherwise.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Map;
import java.util.Properties;

public class RenditionSpecifierFilter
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
    if (algorithm.equals("renditionSpecifier"))
    {
      // Without file parameters nothing is stored, and the algorithm is still claimed.
      if (data == null)
      {
        return 1;
      }
      AdditionalRenditions renditions = (AdditionalRenditions)SharedObjects.getTable("AdditionalRenditions");

      String renditionId = data.get("RenditionId");
      if (renditionId.startsWith("rendition"))
      {
        // The flag is the text after "rendition" plus one separator character. For example,
        // "rendition:T" gives "T", which is stored as "@t", and the table's extension for "T" is
        // placed in dWebExtension.
        String renditionFlag = renditionId.substring("rendition".length() + 1);
        String renditionExtension = renditions.getExtension(renditionFlag);

        localData.put("dWebExtension", renditionExtension);
        localData.put(field, "@" + renditionFlag.toLowerCase());
      }
      else
      {
        // Any other id gets an empty specifier and leaves dWebExtension unchanged.
        localData.put(field, "");
      }
      return 1;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 52607 $";
  }
}
