/*
 * Stand-in of the host server core: helpers of the file store on the file system. A path
 * expression is a string of $field$ tokens and text; a path metadata row (FieldName,
 * AlgorithmName, ArgumentFields) computes a field through the filters of event
 * JaldeTro.evaluateMetadataExpression<AlgorithmName>, which see the cached objects FieldProperties
 * (the row), FileParameters (the values; null while the configuration asks what a field depends
 * on), LocalProperties (where they put the result) and AlgorithmName.
 */
package zendatra.filestore.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.JaldeTro;
import zendatra.provider.Provider;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PageMerger;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class FileSystemUtils
{
  public static String getStorageRuleColumn(BaseFileStore fs)
  {
    String field = (fs == null) ? null : fs.getConfigValue("StorageRuleField", null, true);
    return (field == null) ? "xStorageRule" : field;
  }

  public static String getPartitionField(BaseFileStore fs)
  {
    String field = (fs == null) ? null : fs.getConfigValue("PartitionField", null, true);
    return (field == null) ? "xPartitionId" : field;
  }

  public static String getWebFlagColumn(BaseFileStore fs)
  {
    String field = (fs == null) ? null : fs.getConfigValue("WebFlagField", null, true);
    return (field == null) ? "xWebFlag" : field;
  }

  static String value(Parameters params, String name)
  {
    try
    {
      return (params == null) ? null : params.get(name);
    }
    catch (DataException e)
    {
      return null;
    }
  }

  /** The revision's storage rule field, else the file store's DefaultStorageRule, else "default". */
  public static String computeStorageRule(Parameters params, ExecutionContext cxt, BaseFileStore fs)
  {
    String rule = value(params, getStorageRuleColumn(fs));
    if (rule == null || rule.isEmpty())
    {
      rule = fs.getConfigValue("DefaultStorageRule", null, true);
    }
    return (rule == null || rule.isEmpty()) ? "default" : rule;
  }

  public static void updateStorageRuleMetaData(BasicIdcFileDescriptor desc, String rule, ExecutionContext cxt,
    BaseFileStore fs)
  {
    desc.put("StorageRule", rule);
    desc.put(getStorageRuleColumn(fs), rule);
  }

  /**
   * A context for the file store's work, under the given one (ParentContext); it holds the store
   * as FileSystemFileStore, and as DataBinder the values being computed (FileParameters) when the
   * parent has them, else the parent's binder.
   */
  public static ExecutionContext createTemporaryContext(ExecutionContext parent, JaldeTro fs, int flags)
  {
    ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
    if (parent != null)
    {
      Object params = parent.getCachedObject("FileParameters");
      cxt.setCachedObject("DataBinder", (params instanceof Parameters)
        ? zendatra.data.DataBinderUtils.createBinderFromParameters((Parameters) params, parent)
        : parent.getCachedObject("DataBinder"));
      cxt.setCachedObject("ParentContext", parent);
    }
    cxt.setCachedObject("FileSystemFileStore", fs);
    return cxt;
  }

  /**
   * Replaces each $name$ of the expression with its value (the parameters, then the provider's
   * and the server's settings). Without parameters it gives the names the expression uses,
   * separated by '/'. Script (<$...$>) goes to the merger first.
   */
  public static String evaluateComponent(String component, Parameters params, PageMerger merger, Provider provider,
    ExecutionContext cxt) throws ServiceException
  {
    String text = component;
    if (merger != null && text.contains("<$"))
    {
      try
      {
        text = merger.evaluateScript(text);
      }
      catch (java.io.IOException e)
      {
        throw new ServiceException(e, "!csFsUnableToEvaluate," + component);
      }
    }
    StringBuilder out = new StringBuilder();
    int pos = 0;
    for (int s = text.indexOf('$'); s >= 0; s = text.indexOf('$', pos))
    {
      int e = text.indexOf('$', s + 1);
      if (e < 0)
      {
        break;
      }
      String name = text.substring(s + 1, e);
      if (params == null)
      {
        out.append(out.length() > 0 ? "/" : "").append(name);
        pos = e + 1;
        continue;
      }
      out.append(text, pos, s);
      String v = value(params, name);
      if (v == null && provider != null)
      {
        v = provider.getProviderData().getLocal(name);
      }
      if (v == null)
      {
        v = SharedObjects.getEnvironmentValue(name);
      }
      out.append(v == null ? "" : v);
      pos = e + 1;
    }
    return (params == null) ? out.toString() : out.append(text.substring(pos)).toString();
  }

  public static String evaluateComponentEx(String component, Parameters params, Provider provider, ExecutionContext cxt)
    throws ServiceException
  {
    return evaluateComponent(component, params, null, provider, cxt);
  }

  public static String evaluatePath(String path, Parameters params, ExecutionContext cxt, BaseFileStore fs)
    throws DataException, ServiceException
  {
    return evaluateComponent(path, params, null, fs == null ? null : fs.m_provider, cxt);
  }

  public static String evaluatePathEx(String path, Parameters params, ExecutionContext cxt, BaseFileStore fs, Map args)
    throws DataException, ServiceException
  {
    return evaluatePath(path, params, cxt, fs);
  }

  public static String preprocessPathExpression(String expression, Map pathConfig)
  {
    return expression.trim();
  }

  public static String preprocessPathExpression(String expression, DataResultSet pathSet, String storageRule)
  {
    return expression.trim();
  }

  /**
   * Computes the fields of the path metadata rows into localData, in order, through their
   * algorithm's filters; a field no filter computes keeps its given value. Without values
   * (metaData null) each field is mapped to the fields it depends on (itself when no filter says).
   */
  public static void evaluateMetaDataExpressions(DataResultSet rows, Map localData, Parameters metaData, Map args,
    ExecutionContext cxt, BaseFileStore fs) throws DataException, ServiceException
  {
    if (rows == null)
    {
      return;
    }
    ExecutionContext context = (cxt == null) ? createTemporaryContext(null, fs, 0) : cxt;
    for (boolean more = rows.first(); more; more = rows.next())
    {
      Properties props = rows.getCurrentRowProps();
      String field = props.getProperty("FieldName");
      String algorithm = props.getProperty("AlgorithmName", "");
      context.setCachedObject("FieldProperties", props);
      context.setCachedObject("FileParameters", metaData);
      context.setCachedObject("LocalProperties", localData);
      context.setCachedObject("AlgorithmName", algorithm);
      if (fs != null)
      {
        context.setCachedObject("FileSystemFileStore", fs);
      }
      int ret = algorithm.isEmpty() ? 0
        : PluginFilters.filter("JaldeTro.evaluateMetadataExpression" + algorithm, null, null, context);
      if (ret == 0 && localData.get(field) == null)
      {
        String v = (metaData == null) ? field : value(metaData, field);
        if (v != null)
        {
          localData.put(field, v);
        }
      }
    }
  }

  /** How a file is given a second name on another partition: the partition's DuplicationMethods, else a copy. */
  public static List getDuplicationMethods(String partition, BaseFileStore fs)
  {
    String methods = fs.getConfigValue("DuplicationMethods", null, true);
    return new ArrayList(Arrays.asList((methods == null ? "copy" : methods).split(",")));
  }

  /** The directories from just under the root down to the path. */
  public static List getRelativeChildDirectoryPaths(String root, String path)
  {
    List list = new ArrayList();
    for (File f = new File(path); f != null && f.getPath().length() > new File(root).getPath().length(); f = f.getParentFile())
    {
      list.add(0, f.getPath());
    }
    return list;
  }

  /** Sets the file's permission bits (owner, group, others) to those of the mode. */
  public static void chmod(String path, int mode)
  {
    java.util.Set<java.nio.file.attribute.PosixFilePermission> perms = new java.util.HashSet<>();
    java.nio.file.attribute.PosixFilePermission[] all = java.nio.file.attribute.PosixFilePermission.values();
    for (int i = 0; i < 9; i++)
    {
      if ((mode & (0400 >> i)) != 0)
      {
        perms.add(all[i]);
      }
    }
    try
    {
      java.nio.file.Files.setPosixFilePermissions(new File(path).toPath(), perms);
    }
    catch (Exception e)
    {
      Report.trace("filestore", "unable to set the mode of " + path, e);
    }
  }

  public static void updateAccessTime(String path, long time)
  {
    new File(path).setLastModified(time);
  }

  static long count(String sql)
  {
    try
    {
      ResultSet rset = IdcExtendedLoader.m_systemWorkspace.createResultSetSQL(sql);
      return rset.first() ? Long.parseLong(rset.getStringValue(0)) : 0;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  public static boolean hasDocumentRevisionsInSystem()
  {
    return count("SELECT COUNT(*) FROM Revisions") > 0;
  }

  public static boolean hasDocumentsWithStorageRule(String rule)
  {
    try
    {
      ResultSet rset = IdcExtendedLoader.m_systemWorkspace.createResultSet("QcoreStorageRuleCount",
        new MapParameters(Map.of(getStorageRuleColumn(null), rule)));
      return rset.first() && Long.parseLong(rset.getStringValue(0)) > 0;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public static boolean isUpdateFileStoreFromDefaults()
  {
    return SharedObjects.getEnvValueAsBoolean("FsUpdateFromDefaults", false);
  }

  /** The provider's data file, <providers dir>/<name>/provider.hda. */
  public static DataBinder readProviderFile(String name, boolean mustExist) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    zendatra.resource.ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "providers/"
      + name.toLowerCase(), "provider.hda", binder, false, mustExist);
    return binder;
  }

  /** Whether the file system keeps a file time past 2038 (tried on the given file). */
  public static boolean isFileSystemTimeBeyond2038(String path)
  {
    File f = new File(path);
    long t = 2200000000000L;
    return f.exists() && f.setLastModified(t) && Math.abs(f.lastModified() - t) < 2000;
  }

  /**
   * Whether the directory lies on write-once storage: under one of the settings' WormFileSystemPaths
   * (comma list, the root / included), both compared by their names' parts as the file system names
   * them (//tmp/a/ is /tmp/a).
   */
  public static boolean isFileSystemPathWorm(String dir)
  {
    for (Object path : StringUtils.parseArray(SharedObjects.getEnvironmentValue("WormFileSystemPaths"), ',', '^'))
    {
      if (!path.toString().isEmpty()
        && new File(dir).toPath().startsWith(new File(path.toString()).toPath()))
      {
        return true;
      }
    }
    return false;
  }
}
