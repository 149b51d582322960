/*
 * Stand-in of the host server core: loads the file store, the object of the DefaultFileStore
 * provider. With the setting FileStoreUseProvider a server without that provider gets one made
 * from the defaults: the shared tables <Table>Defaults (StorageRules, PathConstruction,
 * PathMetaData, ...) that the file store component ships. Otherwise the file store is the plain
 * one on the file system (see BaseFileStore).
 */
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConfig;
import zendatra.provider.Providers;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.SharedObjects;

public class JaldeTroLoader
{
  /** The provider's tables that have defaults. */
  public static final String[] DEFAULT_TABLES = {"StorageRules", "PathConstruction", "PathMetaData",
    "StorageRulesWormOption"};

  public static JaldeTro initFileStore(ExecutionContext cxt)
  {
    Provider p = Providers.getFromAllProviders("DefaultFileStore");
    if (p == null && SharedObjects.getTable("StorageRulesDefaults") != null
      && SharedObjects.getEnvValueAsBoolean("FileStoreUseProvider", false))
    {
      Providers.addProviderData("DefaultFileStore", createFileStoreDefaults(cxt));
      p = Providers.getFromAllProviders("DefaultFileStore");
    }
    if (p != null && p.getProvider() instanceof JaldeTro && p.getProviderConfig() != null)
    {
      return (JaldeTro) p.getProvider();
    }
    if (p != null)
    {
      try
      {
        String cls = p.getProviderData().getLocal("ProviderConfig");
        ProviderConfig config = (ProviderConfig) ComponentClassFactory.createClassInstance(cls, cls,
          "!csProviderConfigError," + cls);
        config.init(p);
        config.loadResources();
        return (JaldeTro) p.getProvider();
      }
      catch (Exception e)
      {
        Report.error("filestoreinit", "unable to start the file store provider DefaultFileStore", e);
      }
    }
    return new BaseFileStore();
  }

  /** The data of a new file store provider: its settings and the default tables. */
  public static DataBinder createFileStoreDefaults(ExecutionContext cxt)
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("pName", "DefaultFileStore");
    binder.putLocal("ProviderType", "FileStore");
    binder.putLocal("ProviderClass", BaseFileStore.class.getName());
    binder.putLocal("ProviderConfig", "zendatra.filestore.filesystem.FileSystemProviderConfig");
    binder.putLocal("IsEnabled", "1");
    for (String table : DEFAULT_TABLES)
    {
      DataResultSet rset = createSetFromDefault(table, true, null, cxt);
      if (rset != null)
      {
        binder.addResultSet(table, rset);
      }
    }
    return binder;
  }

  /** A copy of the shared default table <name>Defaults, without its idcComponentName column; null when there is none. */
  public static DataResultSet createSetFromDefault(String name, boolean isClone, DataBinder binder, ExecutionContext cxt)
  {
    DataResultSet dflt = SharedObjects.getTable(name + "Defaults");
    if (dflt == null)
    {
      return null;
    }
    DataResultSet rset = new DataResultSet();
    rset.copy(dflt);
    rset.removeFields(new String[] {"idcComponentName"});
    return rset;
  }
}
