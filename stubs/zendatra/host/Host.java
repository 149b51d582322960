/*
 * Stand-in of the host server core: the server start. It loads every component registration on
 * the class path (components/<package>/<ComponentName>.hda: Filters, Services, ServiceActions,
 * ScriptExtensions, Queries, Tables; components/<package>/*.cfg: settings), opens the workspace on
 * an embedded H2 database under the server directory (-Dhost.dir, default ./host-data), fires the
 * start-up filters, then runs one request given on the command line:
 *   IdcService=NAME key=value ...   runs a service and prints the response binder
 *   filter=EVENT key=value ...      fires the filters of an event and prints the binder
 *   script=FUNCTION arg ... key=value ...   evaluates a script function (key=value are the
 *                                   request's values) and prints its value
 */
package zendatra.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import zendatra.common.LocaleResources;
import zendatra.common.ScriptExtensions;
import zendatra.common.ScriptInfo;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.Action;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectManager;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

public class Host
{
  /** The events fired at start, in order, in the loader's context. */
  public static final String[] START_EVENTS = {
    "extraAfterConfigInit", "extraBeforeCacheLoadInit", "extraAfterServicesLoadInit", "initSubjects",
    "loadMetaOptionsLists"
  };

  /** The server's own tables. */
  public static final String[] CORE_TABLES = {
    "CREATE TABLE IF NOT EXISTS Config (dSection VARCHAR(100), dName VARCHAR(100), dVersion VARCHAR(100), dValue VARCHAR(255))",
    // the server's two columns; a counter's increment is kept beside it (1 when none is)
    "CREATE TABLE IF NOT EXISTS Counters (dCounterName VARCHAR(100) PRIMARY KEY, dNextIndex BIGINT)",
    "CREATE TABLE IF NOT EXISTS CounterIncrements (dCounterName VARCHAR(100) PRIMARY KEY, dIncrement INT)",
    "CREATE TABLE IF NOT EXISTS Revisions (dID INT PRIMARY KEY, dDocName VARCHAR(100), dDocTitle VARCHAR(255),"
      + " dDocType VARCHAR(50), dSecurityGroup VARCHAR(50), dDocAccount VARCHAR(100), dDocAuthor VARCHAR(50),"
      + " dRevLabel VARCHAR(10), dRevisionID INT, dReleaseState CHAR(1), dStatus VARCHAR(20), dInDate TIMESTAMP)",
    "CREATE TABLE IF NOT EXISTS DocMeta (dID INT PRIMARY KEY)",
    "CREATE TABLE IF NOT EXISTS DocMetaDefinition (dName VARCHAR(50), dCaption VARCHAR(100), dType VARCHAR(20),"
      + " dIsRequired VARCHAR(1), dIsEnabled VARCHAR(1), dIsSearchable VARCHAR(1), dIsOptionList VARCHAR(1),"
      + " dDefaultValue VARCHAR(255), dOptionListKey VARCHAR(100), dOptionListType VARCHAR(20),"
      + " dCategory VARCHAR(50), dOrder INT)",
    "CREATE TABLE IF NOT EXISTS SecurityGroups (dGroupName VARCHAR(50), dDescription VARCHAR(255))",
    // a new server holds the core's standard security groups
    "INSERT INTO SecurityGroups (dGroupName, dDescription) SELECT * FROM (VALUES ('Public', 'Public'), ('Secure', 'Secure'))"
      + " WHERE NOT EXISTS (SELECT 1 FROM SecurityGroups)",
    "CREATE TABLE IF NOT EXISTS RoleDefinition (dRoleName VARCHAR(50), dGroupName VARCHAR(50), dPrivilege INT)",
    "CREATE TABLE IF NOT EXISTS UserSecurityAttributes (dUserName VARCHAR(50), dAttributeName VARCHAR(50),"
      + " dAttributeType VARCHAR(30), dAttributePrivilege INT)",
    "CREATE TABLE IF NOT EXISTS DocTypes (dDocType VARCHAR(50), dDescription VARCHAR(255), dGif VARCHAR(50))",
    // a new server holds the core's default document type
    "INSERT INTO DocTypes (dDocType, dDescription, dGif) SELECT 'Document', 'Document', 'document.gif'"
      + " WHERE NOT EXISTS (SELECT 1 FROM DocTypes)",
    // the users and the accounts documents are filed under
    "CREATE TABLE IF NOT EXISTS Users (dName VARCHAR(50) PRIMARY KEY, dFullName VARCHAR(100), dEmail VARCHAR(80),"
      + " dUserType VARCHAR(30), dUserAuthType VARCHAR(30))",
    // a user's locale and time zone, the values it set over its source's (the fields' bits), when it came and last changed
    "ALTER TABLE Users ADD COLUMN IF NOT EXISTS dUserLocale VARCHAR(30); ALTER TABLE Users ADD COLUMN IF NOT EXISTS"
      + " dUserTimeZone VARCHAR(50); ALTER TABLE Users ADD COLUMN IF NOT EXISTS dUserSourceFlags INT DEFAULT 0;"
      + " ALTER TABLE Users ADD COLUMN IF NOT EXISTS dUserArriveDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP;"
      + " ALTER TABLE Users ADD COLUMN IF NOT EXISTS dUserChangeDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP",
    "CREATE TABLE IF NOT EXISTS DocumentAccounts (dDocAccount VARCHAR(30) PRIMARY KEY)",
    "CREATE TABLE IF NOT EXISTS DocumentHistory (dActionMillis INT, dActionDate TIMESTAMP, dID INT, dRevClassID INT,"
      + " dDocName VARCHAR(100), dSecurityGroup VARCHAR(50), dAction VARCHAR(100), dUser VARCHAR(50))",
    // a revision's conversion: its additional renditions, the message and state of its processing
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dRendition1 VARCHAR(2)",
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dRendition2 VARCHAR(2)",
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dMessage VARCHAR(255)",
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dProcessingState CHAR(1)",
    // whether the indexer has taken up the revision's latest change (' ': not yet)
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dIndexerState CHAR(1)",
    // a revision checked out (CHECKOUT, UNDO_CHECKOUT) and by whom
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dIsCheckedOut CHAR(1) DEFAULT '0'",
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dCheckoutUser VARCHAR(50)",
    // when the revision was created, and its publishing state
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dCreateDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP",
    "ALTER TABLE Revisions ADD COLUMN IF NOT EXISTS dPublishState CHAR(1)"
  };

  /** The result sets of a registration that the host reads itself. */
  static final List<String> REGISTRATION_SETS = Arrays.asList("Filters", "Services", "ServiceActions",
    "ScriptExtensions", "Queries", "Tables", "Providers", "MergeRules", "ServiceHandlers");
  /** The handlers the registrations add to services (service, handler class), applied once all are loaded. */
  static List<String[]> m_addedHandlers = new ArrayList<>();

  protected static H2Workspace m_workspace;
  protected static List<ScriptExtensions> m_scriptExtensions = new ArrayList<>();
  /** The loader's context the start-up filters ran in; later start-up stages run in it too. */
  public static IdcExtendedLoader m_startContext;

  public static H2Workspace getWorkspace()
  {
    return m_workspace;
  }

  /** Starts the server in the directory; a later start replaces the earlier one. */
  public static synchronized void start(File dir) throws ServiceException, DataException
  {
    SystemUtils.stopServer();
    if (m_workspace != null)
    {
      m_workspace.close();
    }
    PluginFilters.clear();
    SubjectManager.clearCallbacks();
    ServiceManager.clearServices();
    SharedObjects.clear();
    ComponentLocationUtils.m_locations.clear();
    // the providers of the earlier start stop (their listening sockets close)
    for (Object p : Providers.m_allProviderList)
    {
      if (((Provider) p).getProvider() instanceof zendatra.provider.ProviderInterface)
      {
        ((zendatra.provider.ProviderInterface) ((Provider) p).getProvider()).stopProvider();
      }
    }
    Providers.m_allProviderList.clear();
    m_scriptExtensions.clear();
    // temporary file names don't repeat those of an earlier start (or of another server's process)
    DataBinder.setFileCounterStart();

    String root = dir.getAbsolutePath().replace('\\', '/') + "/";
    for (String[] d : new String[][] {{"IntradocDir", ""}, {"DataDir", "data/"}, {"AppDataDir", "data/"},
      {"VaultDir", "vault/"}, {"WeblayoutDir", "weblayout/"}, {"QueueDir", "queue/"}, {"ConfigDir", "config/"}, {"BinDir", "bin/"},
      {"IdcHomeDir", ""}, {"ZendatraDir", ""}})
    {
      new File(root + d[1]).mkdirs();
      SharedObjects.putEnvironmentValue(d[0], root + d[1]);
    }

    // the settings' key events the server records as it loads them (loadSettings; it ignores and removes no key)
    for (String name : new String[] {"envKeyEvents", "envIgnoredKeys", "envReplacedKeys", "envRemovedKeys"})
    {
      zendatra.common.AppObjectRepository.putObject(name, new java.util.concurrent.ConcurrentHashMap<>());
    }
    List<DataBinder> defs = loadComponents();
    loadSettings(new File(root + "config/config.cfg"));
    setWebRoots(SharedObjects.getEnvironment());
    // the server's search configuration, which a search clones for its engine
    SharedObjects.putObject("globalObjects", "CommonSearchConfig", new zendatra.shared.CommonSearchConfig());
    zendatra.shared.SecurityUtils.m_useEntitySecurity = SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false);

    boolean isNew = !new File(root + "database/idc.mv.db").exists();
    m_workspace = new H2Workspace("jdbc:h2:file:" + root + "database/idc;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    IdcExtendedLoader.m_systemWorkspace = m_workspace;
    for (String sql : CORE_TABLES)
    {
      m_workspace.executeSQL(sql);
    }
    try
    {
      register(CoreServices.registration());
      register(ContentServices.registration());
      register(WorkflowServices.registration());
      register(zendatra.resource.ResourceUtils.parse(zendatra.autosuggest.AutoSuggestServiceHandler.REGISTRATION));
      register(zendatra.resource.ResourceUtils.parse(zendatra.sharedlinks.SharedLinksHandler.REGISTRATION));
      register(zendatra.resource.ResourceUtils.parse(zendatra.taxonomies.TaxonomiesHandler.REGISTRATION));
      // the file store's field: the storage rule of each revision
      m_workspace.executeSQL("ALTER TABLE DocMeta ADD COLUMN IF NOT EXISTS xStorageRule VARCHAR(100)");
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csComponentLoadError");
    }
    CoreServices.load();
    zendatra.server.ComponentLoader.m_mergeRules.clear();
    m_addedHandlers.clear();
    for (DataBinder def : defs)
    {
      register(def);
    }
    // handlers a component adds to services of the server or of other components: ServiceHandlers
    for (String[] h : m_addedHandlers)
    {
      ServiceData data = ServiceManager.getService(h[0]);
      if (data != null && !data.m_handlers.contains(h[1]))
      {
        data.m_handlers.add(h[1]);
      }
    }
    // a component's rows merged into another's table: MergeRules (fromTable, toTable, column)
    for (Object rule : zendatra.server.ComponentLoader.m_mergeRules)
    {
      String[] r = (String[]) rule;
      zendatra.server.DataLoader.mergeTables(r[0], r[1], r[2]);
    }
    // the loaded components and the paths of their definitions
    DataResultSet components = new DataResultSet(new String[] {"name", "location"});
    for (java.util.Map.Entry<String, String> e : new java.util.TreeMap<>(ComponentLocationUtils.m_locations).entrySet())
    {
      components.addRow(new Vector<>(Arrays.asList(e.getKey(), e.getValue())));
    }
    SharedObjects.putTable("Components", components);
    // the log's handlers the components add (ReportHandlers: class)
    java.util.List<zendatra.common.ReportHandler> handlers = new ArrayList<>();
    DataResultSet reportHandlers = SharedObjects.getTable("ReportHandlers");
    for (boolean more = reportHandlers != null && reportHandlers.first(); more; more = reportHandlers.next())
    {
      String cls = value(reportHandlers, "class");
      handlers.add((zendatra.common.ReportHandler) ComponentClassFactory.createClassInstance(cls, cls,
        "!csReportHandlerLoadError," + cls));
      handlers.get(handlers.size() - 1).init(SharedObjects.getEnvironment());
    }
    zendatra.common.Report.setHandlers(handlers);
    // the filter of the services' log lines, with the rules of the settings (SERVICE:substring, ...)
    zendatra.server.ServiceLogFilter.init(SharedObjects.getEnvironmentValue("ServerLogFilter"));
    File providers = new File(root + "data/providers.hda");
    if (providers.isFile())
    {
      addProviders(ResourceUtils.readDataBinderFromPath(providers.getPath()));
    }
    MetaFieldUtils.reload(m_workspace);
    loadSecurity();
    // the writer of the custom SOAP definitions' WSDLs
    zendatra.common.AppObjectRepository.putObject("SoapCustomSerializer", new zendatra.soap.custom.SoapCustomSerializer());
    loadDocFormats();

    IdcExtendedLoader loader = new IdcExtendedLoader();
    m_startContext = loader;
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    loader.setCachedObject("DataBinder", binder);
    if (SharedObjects.getTable("EarlyHeaderValidation") != null)
    {
      zendatra.server.HTTPHeaderValidator.init();
    }
    if (isNew)
    {
      // a new server's database: the components make their schema objects
      PluginFilters.filter("createSchemaObjects", m_workspace, binder, loader);
    }
    // the master keys, through the key loader the setting KeyLoaderClass names
    zendatra.conversion.SecurityObjects.m_serverObjects = new zendatra.conversion.SecurityObjects();
    String keyLoader = SharedObjects.getEnvironmentValue("KeyLoaderClass");
    if (keyLoader != null)
    {
      zendatra.conversion.KeyLoaderInterface keys = (zendatra.conversion.KeyLoaderInterface)
        ComponentClassFactory.createClassInstance(keyLoader, keyLoader, "!csKeyLoaderLoadError," + keyLoader);
      keys.init(new java.util.HashMap<>(SharedObjects.getEnvironment()));
      keys.load(zendatra.conversion.SecurityObjects.m_serverObjects);
      zendatra.conversion.SecurityObjects.m_serverObjects.m_keyLoader = keys;
    }
    for (String event : START_EVENTS)
    {
      PluginFilters.filter(event, m_workspace, binder, loader);
    }
    // the server's daily empty-folder clean-up job, added or deleted as EnableEmptyFolderCleanupScheduledJob says,
    // on a server that keeps scheduled jobs (not the refinery)
    if (m_workspace.m_queries.containsKey("DscheduledJob"))
    {
      zendatra.server.EmptyFolderCleanupTask.scheduleOrDeleteEmptyFolderCleanupJob(binder, loader);
    }
    loadProviderFiles();
    // a new server runs the installer's sections its components name (InstallSections: name, class),
    // the settings their install values
    DataResultSet sections = SharedObjects.getTable("InstallSections");
    for (boolean more = isNew && sections != null && sections.first(); more; more = sections.next())
    {
      String cls = value(sections, "class");
      ((zendatra.apputilities.installer.SectionInstaller) ComponentClassFactory.createClassInstance(cls, cls,
        "!csInstallerLoadError," + cls)).installSection(value(sections, "name"), "new", null,
        new zendatra.apputilities.installer.SysInstaller(SharedObjects.getEnvironment(), root), SharedObjects.getEnvironment());
    }
    // the file formats were loaded at start: their subject's callbacks load what depends on them
    SubjectManager.forceRefresh("docformats");
    // so were the users
    SubjectManager.forceRefresh("users");
  }

  /** The file formats of the server's extension map, as a check-in names them, passed through unconverted. */
  static void loadDocFormats()
  {
    DataResultSet formats = new DataResultSet(new String[] {"dFormat", "dConversion", "dDescription", "dExtension"});
    for (String ext : new String[] {"txt", "htm", "html", "xml", "pdf", "doc", "rtf", "tif", "jpg", "png", "gif"})
    {
      String format = java.net.URLConnection.guessContentTypeFromName("f." + ext);
      formats.addRow(new Vector<>(Arrays.asList(format != null ? format : "application/" + ext, "PassThru",
        ext.toUpperCase(), ext)));
    }
    zendatra.server.DocFormats table = new zendatra.server.DocFormats();
    table.copy(formats);
    SharedObjects.putTable("DocFormats", table);
  }

  static void loadSettings(File file) throws ServiceException
  {
    if (!file.isFile())
    {
      return;
    }
    try (InputStream in = new FileInputStream(file))
    {
      Properties props = new Properties();
      props.load(in);
      // each key's event (the file that set it) and the keys whose value it overwrote, as the server records them
      java.util.Map<String, List<String>> events = (java.util.Map<String, List<String>>) zendatra.common.AppObjectRepository.getObject("envKeyEvents");
      java.util.Map<String, String> replaced = (java.util.Map<String, String>) zendatra.common.AppObjectRepository.getObject("envReplacedKeys");
      for (String key : (events == null) ? java.util.Set.<String>of() : props.stringPropertyNames())
      {
        events.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(file.getPath());
        if (SharedObjects.getEnvironment().containsKey(key) && !props.get(key).equals(SharedObjects.getEnvironment().get(key)))
        {
          replaced.put(key, file.getPath());
        }
      }
      SharedObjects.getEnvironment().putAll(props);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToLoadConfig," + file);
    }
  }

  /**
   * The server's web roots, unless set: HttpWebRoot and HttpCommonRoot under HttpRelativeWebRoot
   * (/cs/ when unset), their absolute forms at HttpServerAddress (localhost when unset), https with UseSSL.
   */
  static void setWebRoots(Properties env)
  {
    String root = env.getProperty("HttpRelativeWebRoot", "/cs/");
    String absolute = (zendatra.common.StringUtils.convertToBool(env.getProperty("UseSSL"), false) ? "https://" : "http://")
      + env.getProperty("HttpServerAddress", "localhost") + root;
    env.putIfAbsent("HttpServerAddress", "localhost");
    env.putIfAbsent("HttpRelativeWebRoot", root);
    env.putIfAbsent("HttpWebRoot", root);
    env.putIfAbsent("HttpCommonRoot", root + "common/");
    env.putIfAbsent("HttpAbsoluteWebRoot", absolute);
    env.putIfAbsent("HttpAbsoluteCommonRoot", absolute + "common/");
  }

  /** Reads each components/<package>/ folder on the class path: settings, then definitions. */
  static List<DataBinder> loadComponents() throws ServiceException
  {
    List<DataBinder> defs = new ArrayList<>();
    try
    {
      // the folders of the registrations: components, or those -Dhost.components names, comma
      // separated (a separate server such as the refinery loads its own)
      for (String folder : System.getProperty("host.components", "components").split(","))
      {
      Enumeration<URL> roots = Host.class.getClassLoader().getResources(folder.trim());
      while (roots.hasMoreElements())
      {
        URL url = roots.nextElement();
        if (!url.getProtocol().equals("file"))
        {
          continue;
        }
        File[] packages = new File(new URI(url.toString())).listFiles(File::isDirectory);
        Arrays.sort(packages);
        for (File pkg : packages)
        {
          File[] files = pkg.listFiles(File::isFile);
          // definitions first: a component's settings are the server's copy once it wrote them
          Arrays.sort(files, java.util.Comparator.comparing((File f) -> f.getName().endsWith(".cfg")).thenComparing(File::getName));
          for (File f : files)
          {
            if (f.getName().endsWith(".cfg"))
            {
              loadSettings(zendatra.common.FileUtilsCfgBuilder.getCfgFile(f.getPath(), null));
            }
            else if (f.getName().endsWith(".hda"))
            {
              String name = f.getName().substring(0, f.getName().length() - 4);
              ComponentLocationUtils.m_locations.put(name, f.getAbsolutePath().replace('\\', '/'));
              DataBinder def = ResourceUtils.readDataBinderFromPath(f.getPath());
              def.putLocal("ComponentDir", pkg.getAbsolutePath().replace('\\', '/'));
              zendatra.server.ComponentLoader.m_components.put(name, def);
              defs.add(def);
            }
          }
          // the component's resource tables (resources/*.hda) are shared tables too
          File[] resources = new File(pkg, "resources").listFiles(f -> f.getName().endsWith(".hda"));
          for (File f : (resources == null) ? new File[0] : resources)
          {
            defs.add(ResourceUtils.readDataBinderFromPath(f.getPath()));
          }
          // the data files a component ships (data/...) are the server's from its first start
          java.nio.file.Path shipped = new File(pkg, "data").toPath();
          if (java.nio.file.Files.isDirectory(shipped))
          {
            try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(shipped))
            {
              for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.filter(java.nio.file.Files::isRegularFile)::iterator)
              {
                File target = new File(SharedObjects.getEnvironmentValue("DataDir"), shipped.relativize(p).toString());
                if (!target.exists())
                {
                  target.getParentFile().mkdirs();
                  java.nio.file.Files.copy(p, target.toPath());
                }
              }
            }
          }
        }
      }
      }
    }
    catch (Exception e)
    {
      throw new ServiceException(e, "!csComponentLoadError");
    }
    return defs;
  }

  static String value(ResultSet rset, String name)
  {
    String value = rset.getStringValueByName(name);
    return (value == null) ? "" : value.trim();
  }

  /**
   * Registers one component definition: tables, queries, filters, services, script extensions; its
   * other result sets become shared tables.
   */
  static void register(DataBinder def) throws ServiceException, DataException
  {
    ResultSet rset = def.getResultSet("Tables");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      if (!m_workspace.hasTable(value(rset, "name")))
      {
        m_workspace.executeSQL(value(rset, "createSql"));
      }
    }
    rset = def.getResultSet("Queries");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      m_workspace.addQuery(value(rset, "name"), value(rset, "queryStr"), value(rset, "parameters"));
    }
    rset = def.getResultSet("Filters");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      String param = value(rset, "parameter");
      PluginFilters.register(value(rset, "type"), value(rset, "location"),
        (param.isEmpty() || param.equals("null")) ? null : param, Integer.parseInt(value(rset, "loadOrder")));
    }
    rset = def.getResultSet("Services");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      ServiceData data = new ServiceData();
      data.m_name = value(rset, "name");
      if (!value(rset, "class").isEmpty())
      {
        data.m_classID = value(rset, "class");
      }
      for (String h : value(rset, "handlers").split(","))
      {
        if (!h.trim().isEmpty())
        {
          data.m_handlers.add(h.trim());
        }
      }
      ServiceManager.putService(data);
    }
    rset = def.getResultSet("ServiceActions");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      ServiceData data = ServiceManager.getService(value(rset, "service"));
      Action action = new Action();
      String type = value(rset, "type");
      action.m_type = type.equals("select") ? Action.SELECT_TYPE : type.equals("execute")
        ? Action.EXECUTE_TYPE : type.equals("subservice") ? Action.SUBSERVICE_TYPE : Action.CODE_TYPE;
      action.m_function = value(rset, "function");
      action.m_rsName = value(rset, "rsName");
      for (String p : value(rset, "params").split(","))
      {
        if (!p.isEmpty())
        {
          action.m_params.add(p);
        }
      }
      data.m_actionList.add(action);
    }
    rset = def.getResultSet("ScriptExtensions");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      String cls = value(rset, "class");
      m_scriptExtensions.add((ScriptExtensions) ComponentClassFactory.createClassInstance(cls, cls,
        "!csScriptExtensionLoadError," + cls));
    }
    addProviders(def);
    rset = def.getResultSet("ServiceHandlers");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      m_addedHandlers.add(new String[] {value(rset, "serviceName"), value(rset, "handler")});
    }
    rset = def.getResultSet("MergeRules");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      zendatra.server.ComponentLoader.m_mergeRules.add(
        new String[] {value(rset, "fromTable"), value(rset, "toTable"), value(rset, "column")});
    }
    // any other result set of a registration is a resource table, shared under its name
    for (Object name : def.getResultSets().keySet())
    {
      if (!REGISTRATION_SETS.contains(name))
      {
        // the renditions table is the server's own class
        DataResultSet table = name.equals("AdditionalRenditions") ? new zendatra.shared.AdditionalRenditions()
          : new DataResultSet();
        table.copy(def.getResultSet((String) name));
        // a table that an earlier component shipped with the same columns (ResourceIncludes, ...) gains these rows
        DataResultSet earlier = SharedObjects.getTable((String) name);
        if (earlier != null && java.util.Arrays.equals(zendatra.data.ResultSetUtils.getFieldListAsStringArray(earlier),
          zendatra.data.ResultSetUtils.getFieldListAsStringArray(table)))
        {
          for (boolean more = table.first(); more; more = table.next())
          {
            earlier.addRow(table.getCurrentRowValues());
          }
          continue;
        }
        SharedObjects.putTable((String) name, table);
      }
    }
  }

  static void addProviders(DataBinder def)
  {
    ResultSet rset = def.getResultSet("Providers");
    for (boolean more = rset != null && rset.first(); more; more = rset.next())
    {
      Properties data = new Properties();
      for (int i = 0; i < rset.getNumFields(); i++)
      {
        data.put(rset.getFieldName(i), rset.getStringValue(i));
      }
      Providers.addProvider(new Provider(value(rset, "pName"), data));
    }
  }

  /**
   * The providers of the providers' directory that no registration gave (providers.hda lists them,
   * NAME/provider.hda holds each one's settings), each with an object of its ProviderClass,
   * initialized and started.
   */
  static void loadProviderFiles() throws DataException, ServiceException
  {
    zendatra.server.proxy.ProviderFileUtils.init(zendatra.server.DirectoryLocator.getProviderDirectory());
    ResultSet list = zendatra.server.proxy.ProviderFileUtils.checkAndLoadProviders().getResultSet("Providers");
    for (boolean more = list.first(); more; more = list.next())
    {
      String name = list.getStringValue(0);
      if (Providers.getProvider(name) != null)
      {
        continue;
      }
      DataBinder data = zendatra.server.proxy.ProviderFileUtils.readProviderFile(name, true);
      if (data.getLocal("ProviderName") == null)
      {
        data.putLocal("ProviderName", name);
      }
      Provider provider = new Provider(name, data.getLocalData());
      // the provider is known by its name while its object starts (its connections look it up)
      Providers.addProvider(provider);
      Object obj = (data.getLocal("ProviderClass") == null) ? null : provider.createClass("ProviderClass", null);
      if (obj instanceof zendatra.provider.ProviderInterface)
      {
        ((zendatra.provider.ProviderInterface) obj).init(provider);
        ((zendatra.provider.ProviderInterface) obj).startProvider();
      }
      provider.setProvider(obj);
    }
  }

  /** Puts the role definitions and the security groups into the shared RoleDefinition and SecurityGroups tables. */
  static void loadSecurity() throws DataException
  {
    DataResultSet roles = new zendatra.shared.RoleDefinitions();
    roles.copy(m_workspace.createResultSetSQL("SELECT dRoleName, dGroupName, dPrivilege FROM RoleDefinition"));
    SharedObjects.putTable("RoleDefinition", roles);
    // the option list of the roles' names
    Vector<String> roleNames = new Vector<>();
    for (boolean more = roles.first(); more; more = roles.next())
    {
      if (!roleNames.contains(roles.getStringValue(0)))
      {
        roleNames.add(roles.getStringValue(0));
      }
    }
    SharedObjects.putOptList("roles", roleNames);
    DataResultSet groups = new DataResultSet();
    groups.copy(m_workspace.createResultSetSQL("SELECT dGroupName, dDescription FROM SecurityGroups"));
    SharedObjects.putTable("SecurityGroups", groups);
  }

  /** The user named by dUser (sysadmin when absent: the server's administrator, named or not) with its roles and accounts. */
  public static UserData getUser(DataBinder binder) throws DataException
  {
    String name = binder.getLocal("dUser");
    UserData user = new UserData(name == null ? "sysadmin" : name);
    if (user.m_name.equals("sysadmin"))
    {
      user.addAttribute("role", "admin", 15);
    }
    ResultSet rset = m_workspace.createResultSet("QcoreUserAttributes",
      new zendatra.data.MapParameters(java.util.Map.of("dUserName", user.m_name)));
    for (boolean more = rset.first(); more; more = rset.next())
    {
      user.addAttribute(rset.getStringValue(1), rset.getStringValue(0), Integer.parseInt(rset.getStringValue(2)));
    }
    // a user of the Users table has its row's values (dUserAuthType: LOCAL, EXTERNAL) as properties
    rset = m_workspace.createResultSet("QcoreUser", new zendatra.data.MapParameters(java.util.Map.of("dUserName", user.m_name)));
    for (int i = 0; rset.first() && i < rset.getNumFields(); i++)
    {
      user.setProperty(rset.getFieldName(i), rset.getStringValue(i));
    }
    // a server without the users in its database (the refinery) has its filters load the user's data
    zendatra.common.ExecutionContextAdaptor cxt = new zendatra.common.ExecutionContextAdaptor();
    DataBinder userBinder = new DataBinder();
    userBinder.putLocal("dName", user.m_name);
    try
    {
      PluginFilters.filter("loadUserData", m_workspace, userBinder, cxt);
      if (cxt.getReturnValue() instanceof Properties)
      {
        ((Properties) cxt.getReturnValue()).forEach((k, v) -> user.setProperty((String) k, (String) v));
      }
      cxt.setCachedObject("TargetUserData", user);
      PluginFilters.filter("afterLoadNoWorkspaceUserAttributes", m_workspace, userBinder, cxt);
      // the user goes into the users' cache: its filters add what the components keep of it
      PluginFilters.filter("updatingUserCache", m_workspace, userBinder, cxt);
    }
    catch (ServiceException e)
    {
      throw new DataException(e, "!csUserDataNotFound," + user.m_name);
    }
    return user;
  }

  /** The named user with its roles and accounts. */
  public static UserData getUser(String name) throws DataException
  {
    DataBinder binder = new DataBinder();
    if (name != null)
    {
      binder.putLocal("dUser", name);
    }
    return getUser(binder);
  }

  /** Runs a service; a failure, of any kind, leaves StatusCode -1 and the StatusMessage in the binder. */
  public static DataBinder runService(String name, DataBinder binder)
  {
    return runService(name, binder, null);
  }

  /** When the last request audit report was made, and the requests since. */
  static long m_lastAuditReport = System.currentTimeMillis();
  static int m_auditedRequests;

  /**
   * Counts a request; each RequestAuditIntervalSeconds (default 120) the server's request audit
   * report, with what the requestAuditStatisticsReport filters add (parameters: the report, two
   * unused, the milliseconds it covers), goes to the trace section requestaudit.
   */
  static synchronized void auditRequest() throws DataException, ServiceException
  {
    m_auditedRequests++;
    long now = System.currentTimeMillis();
    int duration = (int) (now - m_lastAuditReport);
    if (duration < SharedObjects.getEnvironmentInt("RequestAuditIntervalSeconds", 120) * 1000L)
    {
      return;
    }
    zendatra.common.IdcStringBuilder report = new zendatra.common.IdcStringBuilder();
    report.append("Requests in the last " + (duration + 500) / 1000 + " seconds: " + m_auditedRequests + "\n");
    zendatra.common.ExecutionContextAdaptor cxt = new zendatra.common.ExecutionContextAdaptor();
    cxt.setCachedObject("requestAuditStatisticsReport:parameters", new Object[] {report, null, null, duration});
    PluginFilters.filter("requestAuditStatisticsReport", m_workspace, new DataBinder(), cxt);
    zendatra.common.Report.trace("requestaudit", report.toString(), null);
    m_lastAuditReport = now;
    m_auditedRequests = 0;
  }

  /** The page the last service of this thread answered with itself (WebDAV's XML), or null. */
  public static final ThreadLocal<byte[]> m_responsePage = new ThreadLocal<>();
  /** The error the last service of this thread failed with, or null: its response's filters answer it. */
  public static final ThreadLocal<ServiceException> m_responseError = new ThreadLocal<>();

  /** Runs the service of an HTTP request in its request context. */
  public static DataBinder runService(String name, DataBinder binder, zendatra.idcwls.CalvoNorRequestContext request)
  {
    m_responsePage.remove();
    m_responseError.remove();
    try
    {
      m_responsePage.set(ServiceManager.executeService(m_workspace, name, binder, getUser(binder), request).getHtmlPageAsBytes());
      auditRequest();
    }
    catch (ServiceException | DataException | RuntimeException f)
    {
      Exception e = (f instanceof RuntimeException) ? new ServiceException(f, "!csServiceError," + name) : f;
      m_responseError.set((e instanceof ServiceException) ? (ServiceException) e : new ServiceException(e));
      // a request of the listener reports the service's own error code (-16 not found, -20 no rights)
      binder.putLocal("StatusCode", (request != null && e instanceof ServiceException) ? "" + Math.min(((ServiceException) e).m_errorCode, -1) : "-1");
      binder.putLocal("StatusMessageKey", ServiceException.getFullErrorMessage(e));
      binder.putLocal("StatusMessage", LocaleResources.localizeMessage(ServiceException.getFullErrorMessage(e), null));
      // the server's log takes the request's error, unless its filter (ServerLogFilter rules) holds a repeat back
      if (zendatra.server.ServiceLogFilter.shouldLog(name, binder.getLocal("StatusMessageKey")))
      {
        zendatra.common.Report.error("services", name + ": " + binder.getLocal("StatusMessage"), null);
      }
    }
    return binder;
  }

  /** A service context for the binder, as filters and scripts outside a service request see. */
  public static Service createContext(DataBinder binder) throws DataException
  {
    Service service = new Service();
    service.init(m_workspace, null, binder, null);
    service.setUserData(getUser(binder));
    // the servlet request the request filters see: the path REQUEST_URI names, else the web root
    String uri = binder.getAllowMissing("REQUEST_URI");
    zendatra.idcwls.CalvoNorRequestContext request = new zendatra.idcwls.CalvoNorRequestContext();
    request.getActiveData().m_uri = (uri != null) ? uri : SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
    service.setCachedObject("CalvoNorRequestContext", request);
    return service;
  }

  /** Fires the event's filters; the code they return is put into the binder as FilterReturn. */
  public static DataBinder fireFilter(String event, DataBinder binder, Service context)
    throws ServiceException, DataException
  {
    Service cxt = (context == null) ? createContext(binder) : context;
    if (event.equals(ConversionPackage.EVENT) && cxt.getCachedObject(event + ":parameters") == null)
    {
      // the event of a conversion package comes as the host prepares one
      ConversionPackage.prepare(m_workspace, binder, cxt);
      return binder;
    }
    int ret = PluginFilters.filter(event, m_workspace, binder, cxt);
    binder.putLocal("FilterReturn", String.valueOf(ret));
    // the path the request goes on with, when a filter rewrote it
    Object request = cxt.getCachedObject("CalvoNorRequestContext");
    if (request instanceof zendatra.idcwls.CalvoNorRequestContext)
    {
      binder.putLocal("REQUEST_URI", ((zendatra.idcwls.CalvoNorRequestContext) request).getActiveData().m_uri);
    }
    return binder;
  }

  /** The server's scheduler running one of its system events: the scheduledSystemEvent filters get its name as action. */
  public static DataBinder fireScheduledEvent(String action) throws ServiceException, DataException
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    binder.putLocal("action", action);
    return fireFilter("scheduledSystemEvent", binder, null);
  }

  /** The value of a script variable of the registered extensions (pages read it too); null when none has it. */
  public static String evalScriptVariable(String name, zendatra.common.ExecutionContext context) throws ServiceException
  {
    for (ScriptExtensions ext : m_scriptExtensions)
    {
      String[] table = (ext instanceof zendatra.common.ScriptExtensionsAdaptor)
        ? ((zendatra.common.ScriptExtensionsAdaptor) ext).getVariableTable() : null;
      for (int i = 0; table != null && i < table.length; i++)
      {
        if (table[i].equals(name))
        {
          ScriptInfo info = new ScriptInfo();
          info.m_key = name;
          info.m_entry = ((zendatra.common.ScriptExtensionsAdaptor) ext).getVariableDefinitionTable()[i];
          String[] value = new String[1];
          if (((zendatra.common.ScriptExtensionsAdaptor) ext).evaluateValue(info, new boolean[1], value, context, false))
          {
            return value[0];
          }
        }
      }
    }
    return null;
  }

  /** Evaluates a function of the registered extensions in the context (argv: its arguments, then its value); false when none has it. */
  public static boolean evalFunction(String function, Object[] argv, zendatra.common.ExecutionContext context)
    throws ServiceException
  {
    for (ScriptExtensions ext : m_scriptExtensions)
    {
      String[] table = ext.getFunctionTable();
      for (int i = 0; i < table.length; i++)
      {
        if (table[i].equals(function))
        {
          ScriptInfo info = new ScriptInfo();
          info.m_key = function;
          info.m_entry = ext.getFunctionDefinitionTable()[i];
          info.m_extension = ext;
          if (!ext.evaluateFunction(info, argv, context))
          {
            throw new ServiceException("!csScriptEvalError," + function);
          }
          return true;
        }
      }
    }
    if (function.equals("executeService") && argv.length == 2)
    {
      // the server's own function: the service runs on the page's binder as the page's user, the
      // onEndScriptSubServiceActions filters see the end of its actions; its error is the page's status
      DataBinder binder = (DataBinder) context.getCachedObject("DataBinder");
      binder.putLocal("IdcService", String.valueOf(argv[0]));
      try
      {
        Service sub = ServiceManager.getInitializedService(String.valueOf(argv[0]), binder, m_workspace);
        sub.setUserData((UserData) context.getCachedObject("UserData"));
        sub.initDelegatedObjects();
        sub.preActions();
        sub.doActions();
        sub.executeFilter("onEndScriptSubServiceActions");
        sub.postActions();
      }
      catch (ServiceException | DataException e)
      {
        binder.putLocal("StatusCode", "-1");
        binder.putLocal("StatusMessage", LocaleResources.localizeMessage(ServiceException.getFullErrorMessage(e), null));
      }
      argv[1] = "";
      return true;
    }
    return false;
  }

  /**
   * Evaluates a script function of the registered extensions; a function none of them has goes to
   * the computeFunction filters, with "function" and "args" cached. The value is the last argument.
   */
  public static Object evalScript(String function, List<String> args, DataBinder binder)
    throws ServiceException, DataException
  {
    Service context = createContext(binder);
    Object[] argv = new Object[args.size() + 1];
    for (int i = 0; i < args.size(); i++)
    {
      argv[i] = args.get(i);
    }
    if (evalFunction(function, argv, context))
    {
      return argv[args.size()];
    }
    // a script variable of the extensions evaluates to its value
    String variable = evalScriptVariable(function, context);
    if (variable != null)
    {
      return variable;
    }
    context.setCachedObject("function", function);
    context.setCachedObject("args", argv);
    if (PluginFilters.filter("computeFunction", m_workspace, binder, context) == PluginFilters.CONTINUE)
    {
      throw new ServiceException("!csScriptUnknownFunction," + function);
    }
    return argv[args.size()];
  }

  static void print(DataBinder binder) throws IOException
  {
    ResourceUtils.writeDataBinderToStream(System.out, binder, 0);
  }

  /**
   * The start of a server hosted in the application server (IsHostedInAppServer in its config.cfg):
   * as the application server does, it loads the server through the server's class loader
   * (IdcClassLoader, over the server's own classes) and runs the start's main there. False when the
   * server is not hosted, or already runs there.
   */
  public static boolean startHosted(Class<?> main, String[] args) throws Exception
  {
    loadSettings(new File(System.getProperty("host.dir", "host-data"), "config/config.cfg"));
    if (!zendatra.common.EnvUtils.isHostedInAppServer() || Host.class.getClassLoader() instanceof zendatra.loader.IdcClassLoader)
    {
      return false;
    }
    zendatra.loader.IdcClassLoader loader = new zendatra.loader.IdcClassLoader(ClassLoader.getSystemClassLoader());
    loader.init(new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    ClassLoader caller = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try
    {
      loader.loadClass(main.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(caller);
    }
    return true;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length == 0 || !args[0].contains("="))
    {
      System.err.println("usage: IdcService=NAME key=value ... | filter=EVENT key=value ... | script=FUNCTION arg ...");
      System.exit(2);
    }
    if (startHosted(Host.class, args))
    {
      return;
    }
    start(new File(System.getProperty("host.dir", "host-data")));
    String command = args[0].substring(0, args[0].indexOf('='));
    String name = args[0].substring(args[0].indexOf('=') + 1);
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    if (command.equals("script"))
    {
      List<String> argv = new Vector<>();
      for (String arg : Arrays.asList(args).subList(1, args.length))
      {
        int eq = arg.indexOf('=');
        if (eq > 0)
        {
          binder.putLocal(arg.substring(0, eq), arg.substring(eq + 1));
        }
        else
        {
          argv.add(arg);
        }
      }
      Object value = evalScript(name, argv, binder);
      System.out.println(value instanceof ResultSet ? "" : String.valueOf(value));
      if (value instanceof ResultSet)
      {
        binder.addResultSet(name, (ResultSet) value);
      }
      // what the function put into the binder, after its value
      print(binder);
      return;
    }
    java.util.Set<Thread> started = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
    for (int i = 1; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      binder.putLocal(args[i].substring(0, eq), args[i].substring(eq + 1));
      if (args[i].substring(0, eq).endsWith(":path"))
      {
        // a file field of the request: the file the request uploaded
        binder.addTempFile(args[i].substring(eq + 1));
      }
    }
    if (command.equals("IdcService"))
    {
      runService(name, binder);
    }
    else if (command.equals("filter"))
    {
      fireFilter(name, binder, null);
    }
    else
    {
      System.err.println("unknown command " + command);
      System.exit(2);
    }
    print(binder);
    // then the page the service answered with itself
    if (m_responsePage.get() != null)
    {
      System.out.write(m_responsePage.get());
      System.out.println();
    }
    // the work the request handed to threads of its own (a folder event sent) ends before the server stops
    long deadline = System.currentTimeMillis() + 10000;
    for (Thread t : Thread.getAllStackTraces().keySet())
    {
      if (!started.contains(t) && !t.isDaemon())
      {
        t.join(Math.max(1, deadline - System.currentTimeMillis()));
      }
    }
    m_workspace.close();
    System.exit("-1".equals(binder.getLocal("StatusCode")) ? 1 : 0);
  }
}
