/*
 * Evaluates an Idoc Script expression, taken from the field's Arguments property, and stores the
 * result in LocalProperties under FieldName for the "idocscript" algorithm. Evaluation runs in a
 * temporary context built from the calling context and the file system file store, using a page
 * merger obtained from that context. The merger is always cleared in a finally block, so a call
 * never leaves a merger attached to the temporary context. Returns 1 when it handled the algorithm
 * and 0 otherwise.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.server.PageMerger;
import zendatra.shared.FilterImplementor;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class IdocScriptFilter
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder filterBinder, ExecutionContext context)
    throws DataException, ServiceException
  {
    BaseFileStore fileStore = (BaseFileStore)context.getCachedObject("FileSystemFileStore");
    Properties fieldProperties = (Properties)context.getCachedObject("FieldProperties");
    Parameters data = (Parameters)context.getCachedObject("FileParameters");
    Map localData = (Map)context.getCachedObject("LocalProperties");
    String algorithm = (String)context.getCachedObject("AlgorithmName");

    String field = fieldProperties.getProperty("FieldName");
    if (algorithm.equals("idocscript"))
    {
      // Without file parameters, the raw ArgumentFields string is stored in place of a value.
      if (data == null)
      {
        String depFields = fieldProperties.getProperty("ArgumentFields");
        localData.put(field, depFields);
        return 1;
      }

      String script = fieldProperties.getProperty("Arguments");
      // The temporary context must exist before getPageMerger is called, and clearPageMerger must
      // later run on that same context.
      ExecutionContext myContext = FileSystemUtils.createTemporaryContext(context, fileStore, 0);
      PageMerger merger = FileStoreUtils.getPageMerger(myContext);
      try
      {
        String value = merger.evaluateScript(script);
        localData.put(field, value);
      }
      catch (IOException e)
      {
        throw new ServiceException(e);
      }
      finally
      {
        FileStoreUtils.clearPageMerger(myContext);
      }
      return 1;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 63454 $";
  }
}
