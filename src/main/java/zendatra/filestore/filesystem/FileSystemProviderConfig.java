/*
 * Configures the file-system file store provider and builds its path and metadata tables from
 * provider data. init copies the default store's provider data into shared objects, runs plugin
 * filters around the base initialization, rethrows any DataException stored by
 * initProviderImplementors, and registers core field names, an empty statistics binder and native
 * OS utilities as provider objects. loadResources runs base loading and standard configuration
 * once, then calls loadProviderData, which rereads provider.hda when its timestamp changes. The
 * loaded tables pass through checkData, which adds default weburl rows and sets flags, then
 * through initPathConstruction, which builds per-rule, per-type key metadata lists, StorageRule
 * objects and filtered PathMetaData tables. initFilters registers the evaluateMetadataExpression
 * plugin filters.
 */
package zendatra.filestore.filesystem;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.ExternalStorage;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroConfig;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.StorageRule;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.PageMerger;
import zendatra.server.proxy.ProviderFileUtils;
import zendatra.server.proxy.ProviderUtils;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilterData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class FileSystemProviderConfig extends JaldeTroConfig
{
  /**
   * Timestamp of the provider file last processed by loadProviderData; an equal, nonzero timestamp
   * on a later call skips reloading.
   */
  public long m_lastLoaded;
  /**
   * Read from FsAllowReload, default false; when true, every loadResources call runs
   * loadProviderData again.
   */
  public boolean m_allowReload;
  /**
   * Set only at the end of a loadResources call that completed, so base loading and standard
   * configuration run once; after an exception they are retried on the next call.
   */
  public boolean m_isLoaded;
  /**
   * Stored by initProviderImplementors when implementor setup fails; init throws it right after
   * super.init returns.
   */
  protected DataException m_initException;

  public FileSystemProviderConfig()
  {
    this.m_lastLoaded = 0L;
    this.m_allowReload = false;

    this.m_isLoaded = false;

    this.m_initException = null;
  }

  /**
   * Returns early when this provider is already set, so repeated calls do not register provider
   * objects twice.
   */
  public void init(Provider p)
    throws DataException, ServiceException
  {
    if (this.m_provider == p) {
      return;
    }

    DataBinder defData = Providers.getProviderData("DefaultFileStore");
    if (defData != null)
    {
      // The copy with cloned result sets is kept under FSProviderObject/OriginalProviderData
      // before base initialization runs.
      DataBinder origBinder = defData.createShallowCopyCloneResultSets();
      SharedObjects.putObject("FSProviderObject", "OriginalProviderData", origBinder);
    }

    PluginFilters.filter("FileSystemFileStore.init", null, null, new ExecutionContextAdaptor());
    super.init(p);
    // Thrown here so that a failure recorded during implementor setup stops init before any
    // provider objects are added.
    if (this.m_initException != null) {
      throw this.m_initException;
    }

    Vector coreFields = new Vector();
    coreFields.addElement("dID");
    coreFields.addElement("dDocName");
    coreFields.addElement("dSecurityGroup");
    coreFields.addElement("dDocAccount");
    coreFields.addElement("dDocType");
    coreFields.addElement("dDocTitle");
    coreFields.addElement("dDocAuthor");
    coreFields.addElement("dRevLabel");
    coreFields.addElement("dWebExtension");
    this.m_provider.addProviderObject("CoreFields", coreFields);

    DataBinder filesystemInfo = new DataBinder();
    // Both result sets only define columns and start with no rows.
    DataResultSet partitionStats = new DataResultSet(new String[] { "NodeName", "PartitionName", "Period", "CreateCount", "OpenCount", "DeleteCount", "ReadRate", "WriteRate" });

    filesystemInfo.addResultSet("PartitionStatistics", partitionStats);

    DataResultSet partitionState = new DataResultSet(new String[] { "NodeName", "PartitionName", "StorageAvailable", "FilesAvailable", "Active", "Alive" });

    filesystemInfo.addResultSet("PartitionState", partitionState);

    this.m_provider.addProviderObject("FileSystemInfo", filesystemInfo);

    PluginFilters.filter("FileSystemFileStore.postInit", null, null, null);

    // Catches Throwable so that Errors raised by the NativeOsUtils constructor are caught as well
    // as exceptions; the failure is reported and init finishes without a NativeUtils object.
    try
    {
      NativeOsUtils nativeUtils = new NativeOsUtils();
      this.m_provider.addProviderObject("NativeUtils", nativeUtils);
    }
    catch (Throwable t)
    {
      String providerName = this.m_provider.getName();
      SystemUtils.dumpException("filestoreinit", t);
      String msg = LocaleUtils.encodeMessage("csUnableToStartJaldeTro", "!syNativeOsUtilsNotLoaded", providerName, getClass().getName());

      Report.error(null, msg, t);
    }
  }

  /**
   * Adds version_info and legacy_compatible after the base stock capabilities.
   */
  public void addStockCapabilities(Map capabilities, Map metaData)
  {
    super.addStockCapabilities(capabilities, metaData);
    String[][] stockCapabilities = { { "version_info", "FileSystemFileStore:1.0.0.0" }, { "legacy_compatible", "1" } };

    addCapabilities(stockCapabilities, capabilities);
  }

  /**
   * Registers ExternalStorage before the implementors are created, then initializes it with the
   * FSExternalStores table. providerInterface must be a BaseFileStore, and a DataException is
   * stored for init to throw rather than propagated.
   */
  public void initProviderImplementors(Object providerInterface)
  {
    ExternalStorage extStorage = new ExternalStorage();
    this.m_provider.addProviderObject("ExternalStorage", extStorage);
    try
    {
      BaseFileStore jaldeTro = (BaseFileStore)providerInterface;
      jaldeTro.createExtraImplementors();
      jaldeTro.initImplementors();

      // The table is handed to the loadAdditionalExternalStores filter as a cached object; a
      // filter failure is only traced, and ExternalStorage is still initialized with the same
      // table.
      DataResultSet drset = SharedObjects.getTable("FSExternalStores");
      try
      {
        ExecutionContext cxt = new ExecutionContextAdaptor();
        cxt.setCachedObject("FSExternalStores", drset);
        PluginFilters.filter("loadAdditionalExternalStores", null, null, cxt);
      }
      catch (ServiceException e)
      {
        Report.trace("filestoreinit", "Unable to load additional external stores", null);
      }

      extStorage.init(drset, (JaldeTro)this.m_provider.getProvider());
    }
    catch (DataException e)
    {
      this.m_initException = e;
    }
  }

  /**
   * Registers algorithm filters and reads FsAllowReload. ArchiveCheckinQueryAllDocMeta defaults to
   * 1 when unset; an explicit false is kept and only traced as a warning.
   */
  public void loadStandardConfiguration()
  {
    initFilters();
    DataBinder providerData = this.m_provider.getProviderData();
    this.m_allowReload = DataBinderUtils.getBoolean(providerData, "FsAllowReload", false);

    String archiveCheckValue = SharedObjects.getEnvironmentValue("ArchiveCheckinQueryAllDocMeta");
    if (archiveCheckValue != null)
    {
      if (!(StringUtils.convertToBool(archiveCheckValue, false)))
      {
        Report.trace("filestoreinit", "ArchiveCheckinQueryAllDocMeta is set to false, archiver is unlikely to work properly.", null);
      }
    }
    else
    {
      SharedObjects.putEnvironmentValue("ArchiveCheckinQueryAllDocMeta", "1");
      if (SystemUtils.m_verbose)
        Report.trace("filestoreinit", "setting ArchiveCheckinQueryAllDocMeta to 1", null);
    }
  }

  /**
   * First call does full loading; later calls reload provider data only when m_allowReload is set.
   */
  public void loadResources()
    throws DataException, ServiceException
  {
    if (!(this.m_isLoaded))
    {
      super.loadResources();
      loadStandardConfiguration();
    }

    if ((!(this.m_isLoaded)) || (this.m_allowReload))
    {
      loadProviderData();
    }

    this.m_isLoaded = true;
  }

  /**
   * Builds a map from algorithm name to an ordered class list, using the shared
   * FileSystemFileStoreAlgorithmFilters table (after the initFilters plugin filter sees it) and
   * the provider's own AlgorithmFilters table, then registers one plugin filter per class.
   */
  public void initFilters()
  {
    DataBinder providerData = this.m_provider.getProviderData();
    Map algorithms = new HashMap();
    DataResultSet filterSet = SharedObjects.getTable("FileSystemFileStoreAlgorithmFilters");

    try
    {
      ExecutionContext cxt = new ExecutionContextAdaptor();
      cxt.setCachedObject("FileSystemFileStoreAlgorithmFilters", filterSet);
      PluginFilters.filter("FileSystemFileStore.initFilters", null, null, cxt);
    }
    catch (Exception ignore)
    {
      Report.trace("filestoreinit.initfilters", "unable to init extra filters", ignore);
    }

    DataResultSet localSet = (DataResultSet)providerData.getResultSet("AlgorithmFilters");
    if (localSet != null)
    {
      if (filterSet == null)
      {
        filterSet = new DataResultSet();
        // A local table makes filterSet non-null even when the shared table is missing.
        filterSet.copy(localSet);
      }
      else
      {
        // Shared rows come first and the local rows follow them, in a copy of the shared table.
        DataResultSet sharedSet = filterSet;
        filterSet = new DataResultSet();
        filterSet.copy(sharedSet);
        try
        {
          for (localSet.first(); localSet.isRowPresent(); localSet.next())
          {
            Vector localRow = filterSet.createRow(new PropParameters(localSet.getCurrentRowProps()));
            filterSet.addRow(localRow);
          }
        }
        catch (Exception e)
        {
          Report.trace("filestoreinit.initfilters", "unable to add local algorithm filters", e);
        }
      }
    }

    if (filterSet == null)
    {
      Report.trace("filestoreinit", "FileSystemProviderConfig.initFilters: Missing the AlgorithmFilters table.", null);

      return;
    }

    filterSet.first();
    // Example: rows (md5, A), (md5, B), (md5, A-) leave md5 mapped to [B]; a following (md5, -)
    // leaves it empty, so no filter is registered for md5.
    while (filterSet.isRowPresent())
    {
      Properties props = filterSet.getCurrentRowProps();
      String algorithm = props.getProperty("AlgorithmName");
      String className = props.getProperty("ClassName");
      List implList = (List)algorithms.get(algorithm);
      if (implList == null)
      {
        implList = new ArrayList();
        algorithms.put(algorithm, implList);
      }

      // A lone "-" clears the list; a trailing "-" removes that class.
      if (className.equals("-"))
      {
        implList.clear();
      }
      else if (className.endsWith("-"))
      {
        className = className.substring(0, className.length() - 1);
        implList.remove(className);
      }
      else
      {
        implList.add(className);
      }
      filterSet.next();
    }

    Set set = algorithms.keySet();
    // The order counter runs across all algorithms, so every registered filter gets a distinct
    // order. The HashMap key order fixes no order between algorithms; within one algorithm the
    // list order is kept.
    int order = 0;
    Vector filterList = new Vector();

    Iterator iter = set.iterator();
    while (iter.hasNext())
    {
      String algorithm = (String)iter.next();
      List implList = (List)algorithms.get(algorithm);
      for (int i = 0; i < implList.size(); ++i)
      {
        PluginFilterData data = new PluginFilterData();
        // The filter type is the prefix joined to the algorithm name, e.g. algorithm X gives
        // JaldeTro.evaluateMetadataExpressionX.
        data.m_filterType = ("JaldeTro.evaluateMetadataExpression" + algorithm);
        data.m_location = ((String)implList.get(i));
        data.m_order = (order++);
        filterList.addElement(data);
      }
    }

    PluginFilters.registerFilters(filterList);
  }

  /**
   * Synchronized so that concurrent reloads do not interleave their updates to provider data and
   * m_lastLoaded.
   */
  public synchronized void loadProviderData()
    throws ServiceException, DataException
  {
    String providerName = this.m_provider.getName();
    DataBinder providerData = this.m_provider.getProviderData();

    // A timestamp of -2 is treated as a missing provider file; the not-found error at the check
    // below depends on it.
    long modTime = ProviderFileUtils.getProviderFileTimestamp(providerName);
    boolean isUpdateProviderFromDefaults = FileSystemUtils.isUpdateFileStoreFromDefaults();
    // Auto-configures when the file is missing or FileSystemUtils asks for an update from
    // defaults, unless FsAutoConfigure is false. pType defaults to ProviderType, then FileStore,
    // and isEdit to true before the data goes to addOrEditProvider.
    if ((modTime == -2L) || (isUpdateProviderFromDefaults))
    {
      boolean isFromDefault = SharedObjects.getEnvValueAsBoolean("FsAutoConfigure", true);
      if (isFromDefault)
      {
        ExecutionContext cxt = new ExecutionContextAdaptor();
        if (providerData.getAllowMissing("pType") == null)
        {
          String pType = providerData.getAllowMissing("ProviderType");
          if (pType == null)
          {
            pType = "FileStore";
          }
          providerData.putLocal("pType", pType);
        }
        if (providerData.getAllowMissing("isEdit") == null)
        {
          providerData.putLocal("isEdit", "true");
        }
        ProviderUtils.addOrEditProvider(true, null, providerData, null, cxt);

        this.m_provider.resetState();
        this.m_provider.markState("enabled");
        this.m_provider.markState("active");
        // Reread after saving, so the checks below see the new file's timestamp.
        modTime = ProviderFileUtils.getProviderFileTimestamp(providerName);
        // Guarantees m_lastLoaded differs from the refreshed timestamp, so the early return below
        // cannot skip this reload.
        this.m_lastLoaded = -2L;
      }

    }

    // Still -2 means auto-configuration was off or did not produce the file.
    if (modTime == -2L)
    {
      throw new ServiceException(null, -16, "syFileUtilsFileNotFound", new Object[] { ProviderFileUtils.getProviderDirPath(providerName) + "/provider.hda" });
    }

    // A zero timestamp never returns early, yet it also never rereads the file below, so the
    // in-memory provider data is processed again on each call.
    if ((this.m_lastLoaded == modTime) && (modTime != 0L))
    {
      return;
    }

    if (modTime != 0L)
    {
      Report.trace("filestoreinit", "reloading '" + providerName + "' timestamps are: " + modTime + " " + this.m_lastLoaded, null);

      // Replaces the data on both the provider and the Providers registry; the local providerData
      // now refers to the freshly read binder.
      providerData = FileSystemUtils.readProviderFile(providerName, true);
      this.m_provider.setProviderData(providerData);
      Providers.setProviderData(providerName, providerData);
    }

    this.m_lastLoaded = modTime;
    DataResultSet pathConstructionSet = (DataResultSet)providerData.getResultSet("PathConstruction");
    DataResultSet pathMetaData = (DataResultSet)providerData.getResultSet("PathMetaData");
    DataResultSet storeSet = (DataResultSet)providerData.getResultSet("StorageRules");
    // All three tables are required; a missing one stops the load before any of them is published.
    if ((pathConstructionSet == null) || (pathMetaData == null) || (storeSet == null))
    {
      throw new DataException("!csFsMissingConfigTable");
    }

    // Published before checkData runs; checkData adds rows to the path table, not to this one.
    SharedObjects.putTable("StorageRules", storeSet);

    // checkData must run first so that the default weburl rows it adds get their own path
    // construction entries.
    checkData(pathConstructionSet, storeSet);
    initPathConstruction(pathConstructionSet, pathMetaData, storeSet);
  }

  /**
   * For each PathConstruction row with a nonblank expression and a known storage rule, collects
   * the fields its path components reference, expands them through generation dependencies, and
   * adds required, rule-wide and per-type fields. The field list is stored in metaData under
   * rule_type, and a PathMetaData subset is added to provider data.
   */
  public void initPathConstruction(DataResultSet pathSet, DataResultSet pathMetaData, DataResultSet storeSet)
    throws DataException, ServiceException
  {
    Map metaData = new Hashtable();
    Map storageMap = new Hashtable();
    Properties generationDependencies = new Properties();

    // Fills generationDependencies with field name mapped to a comma-separated list of the fields
    // it depends on.
    FileSystemUtils.evaluateMetaDataExpressions(pathMetaData, generationDependencies, null, null, null, null);

    // Also strips any "(rule)" prefix from the FieldName column of pathMetaData, so the later
    // filtered copies match plain field names.
    Map typeMap = determineFieldUsage(pathMetaData);

    IdcStringBuilder allKeyMetaDataBuf = new IdcStringBuilder();
    Hashtable allKeyMetaData = new Hashtable();

    Map requiredFields = (Map)typeMap.get("required");

    // Without DocMetaDefinition nothing is registered: no MetaData, no StorageRules and no
    // QVLocationCols.
    MetaFieldData fields = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    if (fields == null)
    {
      Report.trace("filestore", "unable to initialize path construction because DocMetaDefinition is missing", null);

      return;
    }

    ExecutionContextAdaptor cxt = new ExecutionContextAdaptor();
    // The merger is shared by every component evaluation and is released in the finally block,
    // even when a row throws.
    PageMerger merger = FileStoreUtils.getPageMerger(cxt);
    DataBinder providerData = this.m_provider.getProviderData();
    try
    {
      int storeIndex = ResultSetUtils.getIndexMustExist(storeSet, "StorageRule");

      pathSet.first();
      while (pathSet.isRowPresent())
      {
        Properties props = pathSet.getCurrentRowProps();
        Parameters params = new PropParameters(props);

        String type = params.get("FileStore");

        String pathString = params.get("PathExpression").trim();

        // Blank expressions are skipped without creating a storage rule entry.
        if (pathString.length() == 0) {
          pathSet.next();
          continue;
        }
        String storageRule = params.get("StorageRule");

        StorageRule sRule = (StorageRule)storageMap.get(storageRule);

        if (sRule == null)
        {
          // The rule's properties are then read from storeSet's current row, which is the row this
          // lookup found; rules absent from StorageRules drop the path row.
          Vector row = storeSet.findRow(storeIndex, storageRule);
          if (row == null)
          {
            Report.trace("filestoreinit", "The storage rule " + storageRule + " is not defined in the StorageRules table and any PathConstruction entry with this as its rule will be ignored.", null);

            pathSet.next();
            continue;
          }

          Properties ruleProps = storeSet.getCurrentRowProps();
          sRule = new StorageRule(ruleProps);

          // Cached so that every path row for the same rule shares one StorageRule, whose
          // m_pathConfig collects one entry per FileStore type.
          storageMap.put(storageRule, sRule);
        }

        sRule.m_pathConfig.put(type, props);

        Map fieldList = new HashMap();
        Map compList = new HashMap();

        pathString = FileSystemUtils.preprocessPathExpression(pathString, pathSet, storageRule);
        // Splits on '/' with '^' as the escape character; each component is evaluated against an
        // empty binder, and its result is split again to get field names.
        Vector path = StringUtils.parseArray(pathString, '/', '^');
        for (int i = 0; i < path.size(); ++i)
        {
          String component = (String)path.elementAt(i);
          Report.trace("filestoreinit", "component: " + component, null);

          DataBinder binder = new DataBinder();

          merger.setDataBinder(binder);
          String result = FileSystemUtils.evaluateComponent(component, null, merger, this.m_provider, null);

          Vector tmpFieldList = StringUtils.parseArray(result, '/', '^');
          for (int j = 0; j < tmpFieldList.size(); ++j)
          {
            String field = (String)tmpFieldList.elementAt(j);
            compList.put(field, field);
            // Example: if xPath depends on "dID,dDocName", both names join fieldList; a field with
            // no dependency entry goes only into compList.
            String finalFields = generationDependencies.getProperty(field);
            if (finalFields == null)
            {
              continue;
            }

            Report.trace("filestoreinit", "field: " + field + " depends on " + finalFields, null);

            List finalList = StringUtils.makeListFromSequence(finalFields, ',', '^', 0);

            for (int k = 0; k < finalList.size(); ++k)
            {
              String finalField = (String)finalList.get(k);
              fieldList.put(finalField, finalField);
            }
          }
        }

        // Fields from several sources merge by name, so a field listed twice appears once.
        fieldList.putAll(requiredFields);
        if (typeMap.get(storageRule + "_" + "all") != null)
        {
          fieldList.putAll((Map)typeMap.get(storageRule + "_" + "all"));
        }

        Map reqFields = (Map)typeMap.get(type);
        if (typeMap.get(storageRule + "_" + type) != null)
        {
          // Copy so rule-specific fields do not leak into the shared per-type map.
          reqFields = (reqFields == null) ? new HashMap() : new HashMap(reqFields);
          reqFields.putAll((Map)typeMap.get(storageRule + "_" + type));
        }

        if (reqFields != null)
        {
          fieldList.putAll(reqFields);
        }

        Set s = fieldList.keySet();
        IdcStringBuilder buf = new IdcStringBuilder();

        int i = 0;
        Iterator iter = s.iterator();
        while (iter.hasNext())
        {
          String field = (String)iter.next();
          if (i > 0)
          {
            buf.append(", ");
          }
          buf.append(field);
          // Fields starting with 'd' never enter QVLocationCols; other fields defined in
          // DocMetaDefinition enter it once across all rows, each followed by ", ".
          if ((field.charAt(0) != 'd') && (allKeyMetaData.get(field) == null))
          {
            Vector row = fields.findRow(fields.m_nameIndex, field);
            if (row != null)
            {
              allKeyMetaDataBuf.append(field);
              allKeyMetaDataBuf.append(", ");
              allKeyMetaData.put(field, field);
            }

          }

          ++i;
        }

        s = fieldList.keySet();
        String[] list = new String[s.size()];
        s.toArray(list);
        // Example: rule default and type web store the list under default_web.
        metaData.put(storageRule + "_" + type, list);
        Report.trace("filestoreinit", "keymetadata for " + storageRule + "_" + type + ": " + buf.toString(), null);

        // The filter keeps only PathMetaData rows whose FieldName appeared directly in a path
        // component, before dependency expansion.
        Map cmpMap = compList;
        ResultSetFilter rsFilter = new ResultSetFilter()
        {
          public int checkRow(String val, int curNumRow, Vector row)
          {
            Object obj = cmpMap.get(val);
            if (obj != null) {
              return 1;
            }
            return 0;
          }
        };
        DataResultSet drset = new DataResultSet();
        drset.copyFiltered(pathMetaData, "FieldName", rsFilter);
        providerData.addResultSet(storageRule + "_" + type + "_" + "PathMetaData", drset);

        pathSet.next();
      }

    }
    finally
    {
      FileStoreUtils.clearPageMerger(cxt);
    }

    // The optional list shares the metaData map with the rule_type keys under the key
    // optionalFields.
    Map optional = (Map)typeMap.get("optional");
    Set s = optional.keySet();
    String[] optList = new String[s.size()];
    s.toArray(optList);
    metaData.put("optionalFields", optList);

    Report.trace("filestoreinit", "QVLocationCols: " + allKeyMetaDataBuf, null);
    SharedObjects.putEnvironmentValue("QVLocationCols", allKeyMetaDataBuf.toString());

    this.m_provider.addProviderObject("MetaData", metaData);
    this.m_provider.addProviderObject("StorageRules", storageMap);

    Map capabilities = (Map)this.m_provider.getProviderObject("Capabilities");
    // The same metaData map is exposed as the storage_classes capability, so later changes to it
    // show there too.
    capabilities.put("storage_classes", metaData);
  }

  /**
   * Every storage rule without a weburl row gets one with a GET_FILE URL expression, writes
   * disabled and the configured AutoCreateLimit. It then sets provider and environment flags when
   * any rule is not FileStorage or is marked webless.
   */
  public void checkData(DataResultSet pathSet, DataResultSet storeSet)
    throws DataException
  {
    String expression = "$HttpCgiPath$?IdcService=GET_FILE&dID=$dID$&dDocName=$dDocName$&Rendition=web&allowInterrupt=1&noSaveAs=1&fileName=$dDocName$$ExtensionSeparator$$dWebExtension$";

    DataResultSet webSet = new DataResultSet();
    webSet.copySimpleFiltered(pathSet, "FileStore", "weburl");
    boolean hasNonFSStorage = false;
    boolean hasWebless = false;
    // The index comes from pathSet but is used on webSet, whose columns are copied from pathSet.
    int ruleIndex = ResultSetUtils.getIndexMustExist(pathSet, "StorageRule");
    storeSet.first();
    while (storeSet.isRowPresent())
    {
      Map mp = storeSet.getCurrentRowMap();
      String name = (String)mp.get("StorageRule");
      Vector row = webSet.findRow(ruleIndex, name);
      if (row == null)
      {
        // Add a default weburl path for storage rules that lack one.
        Map props = new HashMap();
        props.put("FileStore", "weburl");
        props.put("PathExpression", expression);
        props.put("StorageRule", name);
        // Default 128; the value goes into the row map as an Integer.
        int autoCreateLimit = SharedObjects.getEnvironmentInt("AutoCreateLimit", 128);

        props.put("AutoCreateLimit", autoCreateLimit);
        props.put("IsWritable", "false");
        MapParameters params = new MapParameters(props);
        row = pathSet.createRow(params);
        pathSet.addRow(row);
      }
      String type = (String)mp.get("StorageType");
      if ((!(type.equals("FileStorage"))) && (!(hasNonFSStorage)))
      {
        hasNonFSStorage = true;
      }
      if (!(hasWebless))
      {
        hasWebless = StringUtils.convertToBool((String)mp.get("IsWeblessStore"), false);
      }
      storeSet.next();
    }
    if (hasNonFSStorage)
    {
      DataBinder providerData = this.m_provider.getProviderData();
      providerData.putLocal("HasNonFileSystemStorage", "1");

      // Republished so CheckWebFileExists is explicitly set, keeping the default of true when
      // unset.
      boolean isCheck = SharedObjects.getEnvValueAsBoolean("CheckWebFileExists", true);

      SharedObjects.putEnvironmentValue("CheckWebFileExists", "" + isCheck);
    }
    if (hasWebless)
    {
      DataBinder providerData = this.m_provider.getProviderData();
      providerData.putLocal("SupportsWeblessStorage", "1");

      SharedObjects.putEnvironmentValue("SupportsWeblessStorage", "1");
    }
  }

  /**
   * Returns a map with "required" (fields needed by all storage, no rule), "optional" (every field
   * with a type list), each type name, rule_type and rule_all. Example: "(vault)xF" with
   * web,native puts xF under vault_web, vault_native and optional. The stripped name is written
   * back to column 0, so FieldName must be the first column.
   */
  public Map determineFieldUsage(DataResultSet pathMetaData)
    throws DataException
  {
    Map typeMap = new HashMap();
    Map required = new HashMap();
    Map optional = new HashMap();

    pathMetaData.first();
    while (pathMetaData.isRowPresent())
    {
      Properties props = pathMetaData.getCurrentRowProps();
      String field = props.getProperty("FieldName");

      // A "(rule)" prefix on the field name limits it to that storage rule.
      String label = StringUtils.getLabel(field, "(", ")");
      String sRule = "";
      if (label != null)
      {
        sRule = label + "_";

        field = field.substring(("(" + label + ")").length());
        pathMetaData.setCurrentValue(0, field);
      }

      String typeStr = props.getProperty("RequiredForStorage");

      // Any "#all" in the value makes the field rule-wide or globally required, and the other
      // listed types are ignored.
      if (typeStr.indexOf("#all") >= 0)
      {
        if (sRule.trim().length() > 0)
        {
          Map requiredForRule = (Map)typeMap.get(sRule + "all");
          if (requiredForRule == null)
          {
            requiredForRule = new HashMap();
            typeMap.put(sRule + "all", requiredForRule);
          }
          requiredForRule.put(field, field);
        }
        else
        {
          required.put(field, field);
        }
      }
      else
      {
        List types = StringUtils.makeListFromSequence(typeStr, ',', '^', 0);

        for (int j = 0; j < types.size(); ++j)
        {
          String type = (String)types.get(j);
          Map fields = (Map)typeMap.get(sRule + type);
          if (fields == null)
          {
            fields = new HashMap();
            typeMap.put(sRule + type, fields);
          }
          fields.put(field, field);
        }
        optional.put(field, field);
      }

      pathMetaData.next();
    }

    typeMap.put("required", required);
    typeMap.put("optional", optional);

    return typeMap;
  }

  /**
   * Returns a fixed release info string.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 174526 $";
  }
}
