/*
 * Stand-in of the host server core: the file store. Configured as a provider (the DefaultFileStore,
 * see JaldeTroLoader) it hands its work to its implementors: the descriptor implementor computes
 * where a file lies, the access implementor reads and writes it, the event and metadata
 * implementors follow its changes; their classes come from the provider's data
 * (DescriptorImplementor, AccessImplementor, EventImplementor, MetadataImplementor). Without
 * implementors, a web-viewable rendition (RenditionId webViewableFile or rendition:X) lies in the
 * weblayout, groups/GROUP/documents/TYPE/NAME.EXT, any other in the vault, TYPE/NAME.EXT; all
 * lowercased but the extension. isContainer asks for the directory alone. Values come from the
 * binder (local data, then the DOC_INFO row).
 */
package zendatra.filestore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import zendatra.common.DataStreamWrapper;
import zendatra.filestore.filesystem.BaseAccessImplementor;
import zendatra.filestore.filesystem.BaseDescriptorImplementor;
import zendatra.filestore.filesystem.BaseEventImplementor;
import zendatra.filestore.filesystem.BaseMetadataImplementor;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.provider.Provider;
import zendatra.server.DirectoryLocator;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;

public class BaseFileStore implements JaldeTro
{
  public Provider m_provider;
  public BaseFileHelper m_fileHelper = new BaseFileHelper();
  /** Bit 1: use the default external storage, bit 2: the default common storage implementor. */
  public int m_featureFlags = 3;
  public BaseAccessImplementor m_accessImp;
  public BaseDescriptorImplementor m_descriptorImp;
  public BaseEventImplementor m_eventImp;
  public BaseMetadataImplementor m_metadataImp;
  protected Map<String, Object> m_implementors = new HashMap<>();

  public void init(Provider provider)
  {
    m_provider = provider;
    m_fileHelper.init(this, provider);
    m_implementors.put("FileHelper", m_fileHelper);
  }

  public DataBinder getProviderData()
  {
    return m_provider.getProviderData();
  }

  static Object create(String className) throws DataException
  {
    try
    {
      return ComponentClassFactory.createClassInstance(className, className, "!csFsImplementorError," + className);
    }
    catch (ServiceException e)
    {
      throw new DataException(e, "!csFsImplementorError," + className);
    }
  }

  String implementorClass(String key, String dflt)
  {
    String name = (m_provider == null) ? null : getProviderData().getLocal(key);
    return (name == null || name.isEmpty()) ? dflt : name;
  }

  /** Creates the implementors the provider's data names. */
  public void createExtraImplementors() throws DataException
  {
    String pkg = "zendatra.filestore.filesystem.FileSystem";
    m_accessImp = (BaseAccessImplementor) create(implementorClass("AccessImplementor", pkg + "AccessImplementor"));
    m_descriptorImp = (BaseDescriptorImplementor) create(implementorClass("DescriptorImplementor", pkg + "DescriptorImplementor"));
    m_eventImp = (BaseEventImplementor) create(implementorClass("EventImplementor", pkg + "EventImplementor"));
    m_metadataImp = (BaseMetadataImplementor) create(implementorClass("MetadataImplementor", pkg + "MetadataImplementor"));
  }

  public void initImplementors() throws DataException
  {
    m_accessImp.init(this, m_provider);
    m_descriptorImp.init(this, m_provider);
    m_eventImp.init(this, m_provider);
    m_metadataImp.init(this, m_provider);
  }

  /** The implementor of that name: the file helper, or one made from its class name (a common store is initialized). */
  public Object getImplementor(String name)
  {
    Object imp = m_implementors.get(name);
    if (imp == null && name != null && name.contains("."))
    {
      try
      {
        imp = create(name);
      }
      catch (DataException e)
      {
        zendatra.common.Report.error("filestore", "unable to create the implementor " + name, e);
        return null;
      }
      if (imp instanceof CommonStoreImplementor)
      {
        ((CommonStoreImplementor) imp).preInit(this, m_provider);
        ((CommonStoreImplementor) imp).init(this, m_provider);
      }
      m_implementors.put(name, imp);
    }
    return imp;
  }

  /** A setting of the request's arguments, else of the provider, else of the server. */
  public String getConfigValue(String name, Map args, boolean isProvider)
  {
    Object value = (args == null) ? null : args.get(name);
    if (value == null && m_provider != null)
    {
      value = getProviderData().getLocal(name);
    }
    if (value == null)
    {
      value = SharedObjects.getEnvironmentValue(name);
    }
    return (value == null) ? null : value.toString();
  }

  public boolean getConfigBoolean(String name, Map args, boolean dflt, boolean isProvider)
  {
    return StringUtils.convertToBool(getConfigValue(name, args, isProvider), dflt);
  }

  public DataResultSet getConfigResultSet(String name)
  {
    return (DataResultSet) getProviderData().getResultSet(name);
  }

  /** "web" for a web-viewable rendition (webViewableFile, rendition:X), else "vault". */
  public String computeStorageClass(String rendition)
  {
    return (rendition != null && (rendition.equals("webViewableFile") || rendition.startsWith("rendition:")))
      ? "web" : "vault";
  }

  /** The storage class of the rendition the values name (RenditionId.path, else RenditionId). */
  public String computeStorageClass(Parameters params) throws DataException
  {
    String rendition;
    try
    {
      rendition = params.get("RenditionId.path");
    }
    catch (DataException e)
    {
      rendition = params.get("RenditionId");
    }
    return computeStorageClass(rendition);
  }

  public String computeStorageKey(String storageClass, String storageRule)
  {
    return storageRule + "_" + storageClass;
  }

  /** The path configuration (a PathConstruction row) of the rule for the storage class. */
  public Map determinePathConfig(String storageRule, String storageClass)
  {
    Map rules = (Map) m_provider.getProviderObject("StorageRules");
    StorageRule rule = (rules == null) ? null : (StorageRule) rules.get(storageRule);
    return (rule == null) ? null : (Map) rule.m_pathConfig.get(storageClass);
  }

  /** The values the descriptor was computed from. */
  public Map getKeyMetaData(IdcFileDescriptor desc)
  {
    Map data = new HashMap();
    if (desc instanceof BasicIdcFileDescriptor)
    {
      data.putAll(((BasicIdcFileDescriptor) desc).getData());
    }
    return data;
  }

  public IdcFileDescriptor createDescriptor(Parameters params, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if (m_descriptorImp != null)
    {
      return m_descriptorImp.createDescriptor(params, args, cxt);
    }
    if (params instanceof zendatra.data.PropParameters)
    {
      // a revision's values as properties
      DataBinder binder = new DataBinder();
      binder.getLocalData().putAll(((zendatra.data.PropParameters) params).m_properties);
      return createDefaultDescriptor(binder);
    }
    return createDefaultDescriptor((DataBinder) params);
  }

  protected IdcFileDescriptor createDefaultDescriptor(DataBinder binder)
  {
    Properties props = new Properties();
    DataResultSet docInfo = (DataResultSet) binder.getResultSet("DOC_INFO");
    if (docInfo != null && docInfo.first())
    {
      props.putAll(docInfo.getCurrentRowProps());
    }
    props.putAll(binder.getLocalData());
    String rendition = props.getProperty("RenditionId", "primaryFile");
    boolean web = rendition.equals("webViewableFile") || rendition.startsWith("rendition:");
    String type = props.getProperty("dDocType", "document").toLowerCase();
    String dir = web ? DirectoryLocator.getWeblayoutDirectory() + "groups/"
      + props.getProperty("dSecurityGroup", "public").toLowerCase() + "/documents/" + type + "/"
      : DirectoryLocator.getVaultDirectory() + type + "/";
    String ext = props.getProperty(web ? "dWebExtension" : "dExtension", "");
    String name = props.getProperty("dDocName", props.getProperty("dID", "")).toLowerCase();
    BasicIdcFileDescriptor desc = new BasicIdcFileDescriptor();
    desc.getData().putAll(props);
    desc.put("container", dir);
    desc.put("path", dir + name + (ext.isEmpty() ? "" : "." + ext));
    String entry = props.getProperty("extRenditionPath");
    if (rendition.startsWith("rendition:") && entry != null && !entry.isEmpty())
    {
      // a file of a rendition kept as a directory: <content ID>@<rendition>~<revision>.<its extension>/<entry>
      String flag = rendition.substring(10);
      zendatra.shared.AdditionalRenditions renditions =
        (zendatra.shared.AdditionalRenditions) zendatra.shared.SharedObjects.getTable("AdditionalRenditions");
      String renExt = null;
      try
      {
        renExt = (renditions == null) ? null : renditions.getExtension(flag.toUpperCase());
      }
      catch (DataException ignore)
      {
        // no extension: the directory is named without one
      }
      desc.put("container", dir + name + "@" + flag.toLowerCase() + "~" + props.getProperty("dRevLabel", "1")
        + (renExt == null || renExt.isEmpty() ? "" : "." + renExt.toLowerCase()) + "/");
      desc.put("path", desc.getProperty("container") + entry);
    }
    if (!web && props.getProperty("dOriginalName") != null && props.getProperty("dID") != null)
    {
      // the vault file a check-in stored: vault/<dID>/<original name>
      desc.put("container", DirectoryLocator.getVaultDirectory() + props.getProperty("dID") + "/");
      desc.put("path", desc.getProperty("container") + props.getProperty("dOriginalName"));
      // an auxiliary rendition kept beside it (AuxRenditionType System, Rendition: annotationRendition, ...)
      java.io.File aux = new java.io.File(desc.getProperty("container") + props.getProperty("Rendition", ""));
      if ("System".equals(props.getProperty("AuxRenditionType")) && aux.isFile())
      {
        desc.put("path", aux.getPath());
      }
    }
    // the stored file's facts (fileExists, fileSize) in its cache, as the descriptor's callers read them
    updateCacheData(desc, null, null);
    return desc;
  }

  public boolean compareDescriptors(IdcFileDescriptor d1, IdcFileDescriptor d2, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if (m_descriptorImp != null)
    {
      return m_descriptorImp.compareDescriptors(d1, d2, args, cxt);
    }
    return d1.getProperty("path") != null && d1.getProperty("path").equals(d2.getProperty("path"));
  }

  public String getFilesystemPath(IdcFileDescriptor descriptor, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    return getFilesystemPathWithArgs(descriptor, null, cxt);
  }

  public String getFilesystemPathWithArgs(IdcFileDescriptor descriptor, Map args, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if (m_descriptorImp != null)
    {
      return m_descriptorImp.getFilesystemPathWithArgs(descriptor, args, cxt);
    }
    return m_fileHelper.getFilesystemPathWithArgs(descriptor, args, cxt);
  }

  BaseAccessImplementor access()
  {
    if (m_accessImp == null)
    {
      m_accessImp = new BaseAccessImplementor();
      m_accessImp.init(this, m_provider);
    }
    return m_accessImp;
  }

  public void storeFromInputStream(IdcFileDescriptor desc, InputStream in, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    access().storeFromInputStream(desc, in, args, cxt);
  }

  public void storeFromLocalFile(IdcFileDescriptor desc, File file, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    access().storeFromLocalFile(desc, file, args, cxt);
  }

  /** Stores what the wrapper holds: its input stream, else its file. */
  public void storeFromStreamWrapper(IdcFileDescriptor desc, DataStreamWrapper wrapper, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    if (wrapper.m_inStream != null)
    {
      try (InputStream in = wrapper.m_inStream)
      {
        storeFromInputStream(desc, in, args, cxt);
      }
    }
    else
    {
      storeFromLocalFile(desc, new File(wrapper.m_filePath), args, cxt);
    }
  }

  /** Ends the file operations of the request's transaction on the volume: they were done at once here. */
  public void closeTransactionListener(int volume, ExecutionContext cxt)
  {
  }

  public void duplicateFile(IdcFileDescriptor source, IdcFileDescriptor target, Map args, ExecutionContext cxt)
    throws ServiceException, DataException, IOException
  {
    access().duplicateFile(source, target, args, cxt);
  }

  public void updateCacheData(IdcFileDescriptor desc, Map cacheData, ExecutionContext cxt)
  {
    if (m_metadataImp == null)
    {
      m_metadataImp = new BaseMetadataImplementor();
      m_metadataImp.init(this, m_provider);
    }
    m_metadataImp.updateCacheData(desc, cacheData, cxt);
  }

  /** The facts of the stored file: fileExists, fileSize, lastModified. */
  public Map getStorageData(IdcFileDescriptor desc, Map args, ExecutionContext cxt)
  {
    Map data = new HashMap();
    updateCacheData(desc, data, cxt);
    // an external storage (the database) keeps them in the descriptor's cache
    for (String key : new String[] {"fileExists", "fileSize", "lastModified"})
    {
      if (!data.containsKey(key) && desc instanceof BasicIdcFileDescriptor
        && ((BasicIdcFileDescriptor) desc).getCacheProperty(key) != null)
      {
        data.put(key, ((BasicIdcFileDescriptor) desc).getCacheProperty(key));
      }
    }
    return data;
  }
}
