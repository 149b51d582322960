/*
 * Picks the storage partition for a file under the "partitionSelection" algorithm and copies that
 * partition's evaluated properties into LocalProperties. It uses the partition named in the file
 * parameters unless none is set or a new file must get a fresh one. In those cases the shared
 * FileSystemPartitioner chooses the next partition, and the choice is written back to the metadata
 * through the parent context. Each partition property value is path-evaluated in a temporary
 * context whose page merger is cleared afterwards. Returns 1 when it handled the algorithm and 0
 * otherwise.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.filesystem.FileSystemPartitioner;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class PartitionSelectionFilter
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
    Map args = (Map)context.getCachedObject("FileArguments");
    ExecutionContext parentContext = (ExecutionContext)context.getCachedObject("ParentContext");

    // ArgumentFields names the metadata field that holds the partition name; it is also the key
    // under which the chosen name is stored.
    String pField = fieldProperties.getProperty("ArgumentFields");
    if (algorithm.equals("partitionSelection"))
    {
      // Without file parameters, the partition field name is stored under FieldName instead of a
      // value.
      if (data == null)
      {
        String field = fieldProperties.getProperty("FieldName");

        localData.put(field, pField);
        return 1;
      }

      FileSystemPartitioner partitioner = (FileSystemPartitioner)SharedObjects.getObject("FileStoreSystemInfo", "Partitioner");

      String partitionName = data.get(pField);
      boolean isGetNew = false;
      // When FileArguments is null, any non-empty existing partition name is kept.
      if (args != null)
      {
        boolean isNew = StringUtils.convertToBool((String)args.get("isNew"), false);
        if (isNew)
        {
          // For a new file, isRetainMetadata keeps the current partition only if it is named,
          // known to the partitioner and passes validation; failing any of these checks clears the
          // flag.
          boolean isRetainPartition = StringUtils.convertToBool((String)args.get("isRetainMetadata"), false);

          if ((isRetainPartition) && (partitionName != null) && (partitionName.length() > 0))
          {
            Properties pData = partitioner.getPartitionData(partitionName, fileStore);

            if (pData != null)
              isRetainPartition = partitioner.validatePartition(pData, fileStore);
            else {
              isRetainPartition = false;
            }
          }
          // When the partition is not retained, a new one is requested only if the parent context
          // has not already set the partition field in metadata. For example, isNew=true,
          // isRetainMetadata=false and the field unset give isGetNew=true.
          if (!isRetainPartition)
          {
            isGetNew = !FileStoreUtils.isSetMetaData(pField, parentContext);
          }
        }
      }

      Properties partitionData = null;
      // An empty name also forces selection, and isGetNew is set so the chosen name is saved even
      // when the file was not new.
      if ((partitionName == null) || (partitionName.length() == 0) || (isGetNew))
      {
        partitionData = partitioner.getNextPartition(data, fileStore, context);
        partitionName = (partitionData != null) ? partitionData.getProperty("PartitionName") : null;
        isGetNew = true;
      }
      else
      {
        partitionData = partitioner.getPartitionData(partitionName, fileStore);
      }

      // Either branch can yield null properties; this is reported as a selection error that names
      // the partition.
      if (partitionData == null)
      {
        String errMsg = LocaleUtils.encodeMessage("csFsPartitionSelectionError", null, partitionName);

        throw new ServiceException(errMsg);
      }

      localData.put(pField, partitionName);

      // Only a freshly chosen partition is written back, which keeps the stored metadata in step
      // with the computed path.
      if (isGetNew)
      {
        FileStoreUtils.updateMetaData(pField, partitionName, parentContext);
      }

      // The temporary context has no parent and the binder is empty, so values are evaluated
      // without the file's own parameters.
      ExecutionContext cxt = FileSystemUtils.createTemporaryContext(null, fileStore, 0);

      DataBinder binder = new DataBinder();
      try
      {
        // Every partition property is copied under its own key after evaluation, so later steps
        // can read the values from localData.
        for (Enumeration en = partitionData.keys(); en.hasMoreElements(); )
        {
          String key = (String)en.nextElement();
          String value = partitionData.getProperty(key);
          String newValue = FileSystemUtils.evaluatePath(value, binder, cxt, fileStore);
          localData.put(key, newValue);
        }
      }
      finally
      {
        FileStoreUtils.clearPageMerger(cxt);
      }

      return 1;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 81938 $";
  }
}
