/*
 * Resolves the root directory of a file's storage partition for the "partitionRoot" algorithm. The
 * partition name is read first from LocalProperties and then from the file parameters. Its root is
 * looked up in the shared PartitionList table and evaluated against the file parameters and the
 * store's provider. The result goes into LocalProperties under FieldName; without file parameters,
 * the partition field name is stored instead.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Map;
import java.util.Properties;

public class PartitionRootFilter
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
    if (algorithm.equals("partitionRoot"))
    {
      String partitionField = FileSystemUtils.getPartitionField(fileStore);
      if (data == null)
      {
        localData.put(field, partitionField);
        return 1;
      }

      // A partition name already placed in localData takes precedence over the one in the file
      // parameters.
      String partition = (String)localData.get(partitionField);
      if ((partition == null) || (partition.length() == 0))
      {
        partition = data.get(partitionField);
      }
      // If neither source gives a name, the field is left unset, but the filter still reports the
      // algorithm as handled.
      if ((partition == null) || (partition.length() == 0))
      {
        return 1;
      }
      DataResultSet partitionList = SharedObjects.getTable("PartitionList");

      String root = ResultSetUtils.findValue(partitionList, "PartitionName", partition, "PartitionRoot");
      // An unknown partition is traced and mapped to "/nonexistent", so the path still builds but
      // does not fail at this point.
      if (root == null)
      {
        Report.trace("filestore", "unknown partition '" + partition + "'", null);
        root = "/nonexistent";
      }
      // The raw root goes through evaluateComponentEx with the file parameters and provider, so
      // the stored value is the evaluated form.
      root = FileSystemUtils.evaluateComponentEx(root, data, fileStore.m_provider, context);
      localData.put(field, root);
      return 1;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 73701 $";
  }
}
