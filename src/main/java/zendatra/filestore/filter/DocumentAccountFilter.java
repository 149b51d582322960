/*
 * Computes the account part of a file path for the "documentAccount" algorithm and writes it into
 * the LocalProperties map under the configured FieldName. Its inputs are the field configuration,
 * the file parameters and the target map, all taken from objects cached on the execution context.
 * When FileParameters is absent it stores the name of the argument field instead of a value. A
 * return of 1 means this filter handled the algorithm; 0 leaves it to another filter.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.LegacyDocumentPathBuilder;

import java.util.Map;
import java.util.Properties;

public class DocumentAccountFilter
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
    if (algorithm.equals("documentAccount"))
    {
      String key = fieldProperties.getProperty("ArgumentFields");
      if ((key == null) || (key.length() == 0))
      {
        key = "dDocAccount";
      }
      // With no file parameters, the key itself is recorded; for example, an empty ArgumentFields
      // gives "dDocAccount".
      if (data == null)
      {
        localData.put(field, key);
        return 1;
      }

      String value = data.get(key);
      if ((value != null) && (value.length() != 0))
      {
        // A non-empty account becomes "@" plus the converted directory string. An empty or missing
        // account yields "", so no account segment appears.
        value = "@" + LegacyDocumentPathBuilder.convertToAccountDirStr(value);
      }
      else
      {
        value = "";
      }
      localData.put(field, value);
      return 1;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 83933 $";
  }
}
