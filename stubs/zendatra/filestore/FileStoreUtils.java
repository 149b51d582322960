/* Stand-in of the host server core: file helpers over the file store. */
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

public class FileStoreUtils extends JaldeTroHelper
{
  public FileStoreUtils(JaldeTro fileStore)
  {
    m_fileStore = fileStore;
  }

  public boolean fileExists(IdcFileDescriptor descriptor, ExecutionContext cxt) throws DataException, ServiceException
  {
    return new java.io.File(m_fileStore.getFilesystemPath(descriptor, cxt)).exists();
  }

  /** The document's values that a web path of the server names (see DocumentPathUtils); whether it names one. */
  public boolean parseDocInfoFromInternalPath(String path, java.util.Properties props, ExecutionContext cxt)
  {
    return zendatra.server.DocumentPathUtils.parseDocInfoFromInternalPath(path, props);
  }

  /** The script merger of the context, made over its binder (or an empty one) when it has none. */
  public static zendatra.server.PageMerger getPageMerger(ExecutionContext cxt)
  {
    zendatra.server.PageMerger merger = (zendatra.server.PageMerger) cxt.getCachedObject("PageMerger");
    if (merger == null)
    {
      Object binder = cxt.getCachedObject("DataBinder");
      merger = new zendatra.server.PageMerger(binder instanceof zendatra.data.DataBinder
        ? (zendatra.data.DataBinder) binder : new zendatra.data.DataBinder(), cxt);
      cxt.setCachedObject("PageMerger", merger);
    }
    return merger;
  }

  public static void clearPageMerger(ExecutionContext cxt)
  {
    zendatra.server.PageMerger merger = (zendatra.server.PageMerger) cxt.getCachedObject("PageMerger");
    if (merger != null)
    {
      merger.releaseAllTemporary();
      cxt.setCachedObject("PageMerger", null);
    }
  }

  /**
   * Whether the descriptor's file lies on the file system: as the isStoredOnFileSystem filters
   * answer (their parameters the descriptor and the file store), else whether its storage rule is
   * of type FileStorage.
   */
  public static boolean isStoredOnFileSystem(IdcFileDescriptor desc, BaseFileStore fileStore)
    throws DataException, ServiceException
  {
    ExecutionContext cxt = new zendatra.common.ExecutionContextAdaptor();
    cxt.setCachedObject("isStoredOnFileSystem:parameters", new Object[] {desc, fileStore});
    zendatra.shared.PluginFilters.filter("isStoredOnFileSystem", zendatra.server.IdcExtendedLoader.m_systemWorkspace,
      new zendatra.data.DataBinder(), cxt);
    if (cxt.getReturnValue() != null)
    {
      return zendatra.common.StringUtils.convertToBool(cxt.getReturnValue().toString(), true);
    }
    java.util.Map rules = (java.util.Map) fileStore.m_provider.getProviderObject("StorageRules");
    StorageRule rule = (rules == null) ? null : (StorageRule) rules.get(desc.getProperty("StorageRule"));
    return rule == null || rule.m_type.equals("FileStorage");
  }

  /** Whether the request's binder (cached as DataBinder) holds a value for the field. */
  public static boolean isSetMetaData(String field, ExecutionContext cxt)
  {
    Object binder = (cxt == null) ? null : cxt.getCachedObject("DataBinder");
    String value = (binder instanceof zendatra.data.DataBinder) ? ((zendatra.data.DataBinder) binder).getLocal(field) : null;
    return value != null && value.length() > 0;
  }

  /** Sets the field in the request's binder (cached as DataBinder), so the revision keeps it. */
  public static void updateMetaData(String field, String value, ExecutionContext cxt)
  {
    Object binder = (cxt == null) ? null : cxt.getCachedObject("DataBinder");
    if (binder instanceof zendatra.data.DataBinder)
    {
      ((zendatra.data.DataBinder) binder).putLocal(field, value);
    }
  }

  /** Makes the stream's file a path on the file system: the path of its file store descriptor, when it has one. */
  public static void forceDownloadStreamToFilePath(zendatra.common.DataStreamWrapper wrapper, JaldeTro fileStore,
    ExecutionContext cxt) throws DataException, ServiceException
  {
    if (wrapper.m_descriptor instanceof IdcFileDescriptor)
    {
      wrapper.m_filePath = fileStore.getFilesystemPath((IdcFileDescriptor) wrapper.m_descriptor, cxt);
    }
  }
}
