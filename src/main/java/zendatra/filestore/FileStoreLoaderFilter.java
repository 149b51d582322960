/*
 * Acts as the filter hook for file-store setup: doFilter reads a "filterParameter" string cached
 * in the execution context and dispatches on it. Parameters that are not tied to one provider run
 * first: configuration load, the vault time probe, web server partition mapping, subject callback
 * registration and default storage rule lookup. The remaining parameters run only when the
 * binder's pType is "FileStore". loadConfigurationInfo publishes the PartitionList table and a
 * partitioner into SharedObjects, and populateApacheConfigBinder later reads that table back.
 * Provider creation runs createProviderData, validateAndUpdateProviderData and
 * validateJaldeTro in that order, each editing or checking the same provider binder.
 */
package zendatra.filestore;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.filesystem.FileSystemPartitioner;
import zendatra.filestore.filesystem.FileSystemProviderConfig;
import zendatra.filestore.filesystem.FileSystemUtils;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConfig;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.server.SubjectManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class FileStoreLoaderFilter implements FilterImplementor
{
  /**
   * Columns of the PartitionList table created when fsconfig.hda holds none; the partition mapping
   * code reads the PartitionRoot and PartitionName columns from it.
   */
  public static String[] PARTITION_CLMNS = {"PartitionName", "PartitionRoot",
                                            "IsActive", "CapacityCheckInterval",
                                            "SlackBytes",
                                            "DuplicationMethods" };
  /**
   * Field names appended to a provider's standard field list by getFileStoreFields.
   */
  public static String[] PROVIDER_FIELDS = {"AccessImplementor",
                                            "EventImplementor",
                                            "DescriptorImplementor",
                                            "MetadataImplementor",
                                            "IsPrimaryFileStore"};

  public static String[] STORAGERULES_COLUMNS = {"StorageRule", "StorageType",
                                                  "IsWeblessStore", "RenditionsOnFileSystem" };

  public static String[] STORAGERULEWORM_COLUMNS = {"StorageRule",
      "StorageArchiverWormEnabled", "StorageRetention", "StorageRetentionPeriodYear", "StorageRetentionPeriodMonth"};

  public FileStoreLoaderFilter()
  {
  }

  /** Dispatches FileStore filter events according to the "filterParameter"
    * cached in the execution context.
    */
  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String parameter = null;
    // A null context leaves parameter null, which is treated as loadConfigurationInfo, so every
    // later branch that uses cxt runs only with a non-null context.
    if (cxt != null)
    {
      parameter = (String)cxt.getCachedObject("filterParameter");
    }

    // These filter params are not provider specific, handle/dispatch them immediately
    if ((parameter == null) || parameter.equals("loadConfigurationInfo"))
    {
      loadConfigurationInfo();
      return 0;
    }
    else if (parameter.equals("validateStandardDirectories"))
    {
      isVaultFileSystemTimeSupportBeyond2038();
      return 0;
    }
    else if (parameter.equals("populateApacheConfigBinder"))
    {
       // The partition mapping is built only for DefaultFileStore; when no such provider exists,
       // nothing is added and 0 is returned like every other branch.
       Provider p = Providers.getProvider("DefaultFileStore");
       if (p != null)
       {
          Object prov = p.getProvider();
          if (prov instanceof BaseFileStore)
          {
             // approach: find out the Web root by comparing the PathConstruction
             // rules of web and weburl.file.

             BaseFileStore fileStore = (BaseFileStore)prov;
             DataBinder providerData = p.getProviderData();
             DataResultSet pathCons = (DataResultSet)providerData.getResultSet("PathConstruction");
             String webRule = ResultSetUtils.findValue(pathCons, "FileStore", "web", "PathExpression");
             String urlRule = ResultSetUtils.findValue(pathCons, "FileStore", "weburl.file", "PathExpression");

             if ((webRule != null) && (urlRule != null))
             {
                // compare the two rules from the end and
                // figure where the common suffix begins...
                int i = webRule.length()-1;
                int j = urlRule.length()-1;

                // Example: webRule "$PartitionRoot$/web/a/b" and urlRule "/u/$xPartitionId$/a/b"
                // agree on "/a/b"; the first mismatch is 'b' against '$' at i=18, j=16.
                while ((i >= 0) && (j >= 0))
                {
                   if (webRule.charAt(i) != urlRule.charAt(j))
                   {
                      // Undo the last decrement so i and j point at the first character of the
                      // shared suffix rather than at the mismatching one; in the example i becomes
                      // 19 and j becomes 17.
                      i++;
                      j++;
                      break;
                   }
                   i--;
                   j--;
                }

                // ... so that we can then grab the suffix of PartitionRoot (if there
                // is one) from the webRule and the URL path.
                String PARTROOT = "$PartitionRoot$/";
                int l = PARTROOT.length();
                String webPrefix = null;
                int k = webRule.indexOf(PARTROOT);
                if (k >= 0)
                {
                   // A prefix is taken only when text lies between the partition root token and
                   // the shared suffix; in the example k=0 and l=16, so substring(16,19) gives
                   // "web". Otherwise webPrefix stays null and partition roots are used unchanged.
                   if (k+l <= i)
                   {
                      webPrefix = webRule.substring(k+l, i);
                   }
                }
                k = urlRule.indexOf(PARTROOT);
                // The URL rule may name the partition either by its root token or by its id token;
                // l is switched to the length of whichever token was found so the cut below lands
                // just after it.
                if (k == -1)
                {
                   String PARTID = "$xPartitionId$/";
                   k = urlRule.indexOf(PARTID);
                   if (k == -1)
                   {
                      Report.trace("filestore", "not including partition information in" +
                                   " apache config; couldn't compute partition location" +
                                   " in weburl.file PathConstruction", null);
                      return 0;
                   }
                   l = PARTID.length();
                }

                // Keeps everything up to and including the token but drops its trailing slash; in
                // the example k=3 and l=15, giving "/u/$xPartitionId$".
                String urlPrefix = urlRule.substring(0, k+l-1);

                // create a PartitionMap
                // that lists the WebRoot and FilesystemRoot for each partition

                // first get the list of partitions
                DataResultSet partitions = SharedObjects.getTable("PartitionList");
                FieldInfo rootInfo = new FieldInfo();
                partitions.getFieldInfo("PartitionRoot", rootInfo);
                FieldInfo partInfo = new FieldInfo();
                partitions.getFieldInfo("PartitionName", partInfo);

                // set up a data result set with WebRoot, FilesystemRoot cols
                String[] mapCols = new String[2];
                mapCols[0] = "WebRoot";
                mapCols[1] = "FilesystemRoot";
                // Each row pairs the evaluated URL prefix of one partition with the absolute
                // filesystem directory that serves it.
                DataResultSet partitionMap = new DataResultSet(mapCols);
                binder.addResultSet("PartitionList", partitions);

                // iterate over the rows of the PartitionList
                for (partitions.first(); partitions.isRowPresent(); partitions.next())
                {
                   // grab the root (on the filesystem) from the PartitionList row
                   String root = partitions.getStringValue(rootInfo.m_index);
                   // and the ID
                   String partId = partitions.getStringValue(partInfo.m_index);
                   // evaluate the root according to pathconstruction semantics
                   root = FileSystemUtils.evaluatePath(root,
                                                       new MapParameters(new HashMap(), binder),
                                                       null, fileStore);
                   // construct the complete filesystem root
                   if (webPrefix == null)
                   {
                      root = FileUtils.getAbsolutePath(root);
                   }
                   else
                   {
                      // With a web prefix the directory is the evaluated root joined with it, such
                      // as the root plus "web" in the example.
                      root = FileUtils.getAbsolutePath(root, webPrefix);
                   }
                   // add to row
                   Vector v = new IdcVector();
                   // The partition id goes into the binder before urlPrefix is evaluated, because
                   // the evaluation parameters read from the binder and the prefix may hold
                   // $xPartitionId$.
                   binder.putLocal("xPartitionId", partId);
                   String urlRoot = FileSystemUtils.evaluatePath(urlPrefix,
                                                       new MapParameters(new HashMap(), binder),
                                                       null, fileStore);
                   v.addElement(urlRoot);
                   v.addElement(root);
                   partitionMap.addRow(v);
                }
                // Without this the last row's id would stay behind as a local value in the binder;
                // both cursors are then rewound so later readers start at the first row.
                binder.removeLocal("xPartitionId");
                partitionMap.first();
                partitions.first();
                binder.addResultSet("PartitionMap", partitionMap);
             }
             else
             {
                Report.trace("filestore", "not including partition information in" +
                             " apache config binder because the web or weburl.file rules" +
                             " aren't defined in  the PathConstruction ResultSet", null);
                return 0;
             }
          }
          else
          {
             Report.trace("filestore", "not including partition information in" +
                          " apache config binder because the DefaultFileStore is not" +
                          " a BaseFileStore.", null);
             return 0;
          }
       }
       return 0;
    }
    else if (parameter.equals("initSubjects"))
    {
       initSubjects();
       return 0;
    }
    else if (parameter.equals("retrieveProviderInfo"))
    {
      String name = binder.getLocal("pName");
      // pName is read without a null check, so this parameter expects the binder to carry it. Only
      // DefaultFileStore gets a defaultStorageRule value, and a null lookup leaves the binder
      // untouched.
      if (name.equalsIgnoreCase("DefaultFileStore")) 
      {
        String value = getDefaultStorageRule();
        if (value != null)
        {
          binder.putLocal("defaultStorageRule", value);
        }
      }
      return 0;
    }

    // The below filter params are provider specific, dispatch them
    // appropriately. If not for FileStore, ignore silently.

    String pType = binder.getLocal("pType");
    // if pType is null or isn't FileStore, bail (but let others chain in)
    if (pType == null) return 0;
    // Reaching here implies that parameter and cxt are both non-null, since a null context was
    // handled by the first branch.
    if (!pType.equals("FileStore")) return 0;

    if (parameter.equals("createProviderData"))
    {
       // Order matters: defaults are placed into providerData first, legacy rules are then applied
       // when needed, and only afterwards is the primary-store rule checked.
       DataBinder providerData = (DataBinder)cxt.getCachedObject("ProviderData");
       DataBinder oldProviderData = (DataBinder)cxt.getCachedObject("OldProviderData");
       createProviderData(providerData, binder, oldProviderData);
       validateAndUpdateProviderData(providerData, oldProviderData);
       validateJaldeTro(binder, cxt);
    }
    else if (parameter.equals("validateProvider"))
    {
       // nothing to do
    }
    else if (parameter.equals("providerGetStandardFields"))
    {
      getFileStoreFields(binder, cxt);
    }
    else if (parameter.equals("createAddEditProviderForm"))
    {
       // nothing to do
    }
    return 0;
  }

  /**
   * Finds the DocMetaDefinition row whose name column is xStorageRule and returns the value in its
   * default column. Returns null when the table is not loaded (an error is logged) or when no such
   * row exists.
   */
  public String getDefaultStorageRule()
  {
    MetaFieldData metaData =
      (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    String defaultValue = null;
    if(metaData == null)
    {
      Report.error("filestore", null, new ServiceException("!csCustomContentDefNotLoaded"));
    }
    else
    {
      Vector m_defaultStorageRule = new Vector();
      m_defaultStorageRule = metaData.findRow(metaData.m_nameIndex, "xStorageRule");
      if(m_defaultStorageRule != null)
      {
        defaultValue = (String)m_defaultStorageRule.get(metaData.m_defaultIndex);
      }
    }
    return defaultValue;
  }

  public void validateAndUpdateProviderData(DataBinder providerData,
                                            DataBinder oldProviderData)
          throws DataException
  {
    // Legacy rules are applied only when the previous provider data had no PathConstruction set
    // and document revisions already exist; a system with no documents keeps the new defaults.
    if (oldProviderData == null || oldProviderData.getResultSet("PathConstruction") == null)
    {
      boolean hasOldDocuments = false;
      hasOldDocuments = FileSystemUtils.hasDocumentRevisionsInSystem();
      if (!hasOldDocuments)
      {
        return;
      }

      String msg = LocaleUtils.encodeMessage("csFsDispersionNotSet", null);
      Report.info("filestoreinit", msg, null);
      // Set PathConstruction.
      DataResultSet pathConstructionSet = (DataResultSet)providerData.getResultSet("PathConstruction");
      // The current rows are merged into the legacy default set, keyed on StorageRule, and the
      // merged legacy set then replaces PathConstruction in the provider data.
      DataResultSet legacyPathConstructionSet = JaldeTroLoader.createSetFromDefault("LegacyPathConstruction", true, null, null);
      legacyPathConstructionSet.mergeWithFlags("StorageRule", pathConstructionSet,
          128, 0);

      providerData.addResultSet("PathConstruction", legacyPathConstructionSet);

      // Set StorageRules.
      DataResultSet storageRulesSet = (DataResultSet)providerData.getResultSet("StorageRules");
      DataResultSet legacyStorageRulesSet = JaldeTroLoader.createSetFromDefault("LegacyStorageRules", true, null, null);
      legacyStorageRulesSet.mergeWithFlags("StorageRule", storageRulesSet,
              128, 0);

      providerData.addResultSet("StorageRules", legacyStorageRulesSet);

      // Set StorageRulesWormOption.
      DataResultSet wormOptionsSet = (DataResultSet)providerData.getResultSet("StorageRulesWormOption");
      DataResultSet wormOptionsDefaultSet = JaldeTroLoader.createSetFromDefault("StorageRulesWormOption", true, null, null);
      // The default WORM option set always replaces the existing one; existing rows are merged
      // into it only when a set was present.
      if( wormOptionsSet != null)
        wormOptionsDefaultSet.mergeWithFlags("StorageRule", wormOptionsSet,
              128, 0);

      providerData.addResultSet("StorageRulesWormOption", wormOptionsDefaultSet);
    }
  }

  /**
   * Reads fsconfig.hda from the app data filestore/config directory while holding a reservation on
   * that directory. When the file or its PartitionList table is missing, it writes the file back
   * with an empty PartitionList. It then publishes the table and a FileSystemPartitioner built
   * from it.
   */
  public void loadConfigurationInfo()
    throws DataException, ServiceException
  {
    // Read the configuration information and put it in shared info
    String dir = DirectoryLocator.getAppDataDirectory()+"filestore/config/";
    FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 2, true);
    boolean isExists = false;
    DataResultSet partitionSet = null;
    DataBinder binder = new DataBinder();

    FileUtils.reserveDirectory(dir);
    try
    {
      // A false result is treated as a missing file, and the empty binder then receives a new
      // partition table that is written back below.
      isExists = ResourceUtils.serializeDataBinder(dir, "fsconfig.hda", binder, false, false);
      if (isExists == true)
      {
        partitionSet = (DataResultSet)binder.getResultSet("PartitionList");
      }
      else
      {
        Report.info("filestore", "!csFsConfigCreated", null);
      }

      if (partitionSet == null)
      {
        partitionSet = new DataResultSet(PARTITION_CLMNS);

        binder.addResultSet("PartitionList", partitionSet);
        ResourceUtils.serializeDataBinder(dir, "fsconfig.hda", binder, true, false);
      }
      SharedObjects.putTable("PartitionList", partitionSet);
      FileSystemPartitioner partitioner = new FileSystemPartitioner(partitionSet);
      SharedObjects.putObject("FileStoreSystemInfo", "Partitioner", partitioner);
    }
    finally
    {
      // The reservation is released even if reading, writing or publishing throws.
      FileUtils.releaseDirectory(dir);
    }
  }

  public void createProviderData(DataBinder providerData, DataBinder binder,
                                 DataBinder oldProviderData)
    throws DataException, ServiceException
  {
    boolean isInstall = FileSystemUtils.isUpdateFileStoreFromDefaults();
    boolean isUpgrade = true;
    String[] tables = new String[]{"FSImplementors", "StorageRules", "PathConstruction",
      "PathMetaData"};
    // Pass 0 checks that oldProviderData holds all four tables, and any missing table marks this
    // as not an upgrade. Pass 1 loads the default sets and runs only when it is not an upgrade or
    // when an update from defaults was requested; otherwise an existing full configuration is
    // kept.
    for (int check=0;
         (check<2) && ((check != 1) || !isUpgrade || isInstall);
         check++)
    {
      for (int i=0; i < tables.length; ++i)
      {
        String table = tables[i];
        if (check == 0)
        {
          // oldProviderData is dereferenced here for each table, so callers must pass a non-null
          // binder.
          ResultSet rset = oldProviderData.getResultSet(table);
          if (rset == null)
          {
            isUpgrade = false;
            break;
          }
        }
        else
        {
          DataResultSet rset = JaldeTroLoader.createSetFromDefault(table, true, null, null);
          // During an update from defaults, a table whose default set yields a non-null
          // StorageRule value keeps the provider's current rows merged with the defaults, keyed on
          // StorageRule. Every other table is replaced by its default set.
          if( isInstall && (rset.getStringValueByName("StorageRule") != null))
          {
            DataResultSet oldRset = (DataResultSet)providerData.getResultSet(table);
            DataResultSet newRset = new DataResultSet();
            if(oldRset != null)
            {
              oldRset.mergeWithFlags("StorageRule", rset,
                  128, 0);
              newRset = oldRset;
            }
            else
            {
              newRset = rset;
            }
            providerData.addResultSet(table, newRset);
          }
          else
            providerData.addResultSet(table, rset);
        }
      }
    }
  }

  /**
   * Collects a name for each FileStore provider whose chosen data has both IsPrimaryFileStore and
   * IsEnabled true, treating missing flags as false. More than one entry raises
   * csFsMultiplePrimary with the collected names.
   */
  public void validateJaldeTro(DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String curProvName = binder.getLocal("ProviderName");

    Vector list = Providers.getProvidersOfType("FileStore");
    List primaryList = new ArrayList();
    for (int i = 0; i < list.size(); ++i)
    {
      Provider p = (Provider)list.elementAt(i);
      DataBinder provData = p.getProviderData();
      String provName = p.getName();
      if (curProvName.equals(provName))
      {
        provData = binder;
      }
      boolean isPrimary;
      boolean isEnabled;
      isPrimary = DataBinderUtils.getBoolean(provData, "IsPrimaryFileStore", false);
      isEnabled = DataBinderUtils.getBoolean(provData, "IsEnabled", false);
      if (isPrimary && isEnabled)
      {
        primaryList.add(provName);
      }
    }
    int size = primaryList.size();
    if (size > 1)
    {
      String msg = LocaleUtils.encodeMessage("csFsMultiplePrimary", null,
        primaryList.toString());
      throw new ServiceException(msg);
    }
  }

  public void getFileStoreFields(DataBinder binder, ExecutionContext cxt)
  {
    // The cached array must hold at least five entries: index 3 is a list of keys to change and
    // index 4 is the list of extra fields.
    Object[] filterParams = (Object[])cxt.getCachedObject("providerGetStandardFields:params");
    List keysToChange = (List)filterParams[3];

    // The provider fields are appended only when no key list was supplied.
    if (keysToChange == null)
    {
      List curExtraFields = (List)filterParams[4];
      for (int i=0; i < PROVIDER_FIELDS.length; ++i)
      {
        String field = PROVIDER_FIELDS[i];
        curExtraFields.add(field);
      }
    }
  }

  /**
   * Check if the vault filesystem supports times beyond 2038.
   * If so, set an environment value to indicate that 2038 times are
   * supported by the vault filesystem.
   */
  public void isVaultFileSystemTimeSupportBeyond2038()
  {
    // Probes a file named timesize.test in the vault directory. The environment flag is set to "1"
    // only when the probe succeeds; otherwise it is left unset, not cleared.
    String vault = LegacyDirectoryLocator.getVaultDirectory();
    String testFile = FileUtils.directorySlashes(vault) + "timesize.test";
    if (FileSystemUtils.isFileSystemTimeBeyond2038(testFile))
    {
      SharedObjects.putEnvironmentValue("VaultFileSystemTimeSupportedBeyond2038", "1");
    }
  }

  private static void initSubjects()
  {
     // When StorageRulesSubject is refreshed, the DefaultFileStore configuration reloads its
     // resources and then its provider data. Providers whose config is not a
     // FileSystemProviderConfig are left alone.
     SubjectCallbackAdapter storageRulesUpdateCallback = new SubjectCallbackAdapter()
     {
        @Override
        public void refresh(String subject) throws DataException, ServiceException
        {
           try
           {
              Provider p = Providers.getProvider("DefaultFileStore");
              if (p != null)
              {
                 ProviderConfig pc = p.getProviderConfig();
                 if (pc instanceof FileSystemProviderConfig)
                 {
                    FileSystemProviderConfig fspc = (FileSystemProviderConfig)pc;
                    fspc.loadResources();
                    fspc.loadProviderData();
                 }
              }
           }
           catch (ServiceException e)
           {
              // A ServiceException during the reload is logged and not rethrown, so the failure
              // does not leave refresh.
              Report.error("subjectmanager", "failed to reload FSP StorageRules", e);
           }
        }
     };
     SubjectManager.registerCallback("StorageRulesSubject", storageRulesUpdateCallback);
   }


  /**
   * Returns a fixed release description string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    String str = "releaseInfo=" + "dev" + ","
               + "releaseRevision=$Rev: 174526 $";
    return str;
  }
}
