/*
 * Static helpers that find, configure, start, stop and route requests to content server instances
 * hosted inside a servlet container. A filter or servlet first calls initEnvironment. It then
 * calls getConfigurationWrapper to get or create one CalvoNorData per bin directory and server
 * type. startAndConfigureServer layers zendatra.cfg, config.cfg, state.cfg and resource defaults
 * (optionally read from the RunTimeConfigData table), loads an IdcIntegrateWrapper through a new
 * IdcClassLoader and calls its initializeServer. Static maps shared by all callers track
 * registered servers, running servers keyed by web root, MBean-derived base defaults and queued
 * startup errors. Request-time helpers dispatch integrate methods to the owning server, build
 * authorization data from the current Subject, fix up servlet paths, and reject script requests
 * flagged as JSON and redirect URLs outside the request host or whitelisted domains.
 */
package calvonor;

import com.oracle.jrf.mt.tenant.runtime.TenantContext;
import com.oracle.jrf.mt.tenant.runtime.TenantContextFactory;

import calvonor.common.ClassHelperUtils;
import calvonor.common.FileUtils;
import calvonor.common.ScriptUtils;
import calvonor.common.ServiceException;
import calvonor.common.StringUtils;

import zendatra.loader.IdcClassLoader;
import zendatra.loader.IdcClassLoaderConfigurations;
import zendatra.util.IdcMessage;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.management.PartitionDir;
import weblogic.management.RuntimeDir;

/**
 * All members are static, so the maps, flags and connection below are shared by every filter and
 * servlet in the web application that uses this class.
 */
public class ServletUtils
{
  /**
   * Resolved against UCM_ORACLE_HOME, or ORACLE_HOME, to give IdcHomeDir when IDC_HOME is not set.
   */
  public static final String RELATIVE_PATH_TO_IDC_HOME = "ucm/idc/";
  /**
   * Appended to the domain, tenant or partition directory to form the parent of the instance
   * directories that getServerList scans.
   */
  public static final String RELATIVE_PATH_TO_STARTER_INSTANCE_HOME = "ucm/";
	/**
	 * Resolved against the idc runtime home by getFAMilestone.
	 */
	public static final String FACONFIG_FILE_RELATIVE_TO_IDC_HOME = "../Distribution/FAProv/FAConfig.cfg";
	public static final String FA_MILESTONE_PROPERTY = "FAConfigMilestone";
	/**
	 * Returned by getFAMilestone when the configuration file or its FAConfigMilestone entry is
	 * missing.
	 */
	public static final String FA_DEFAULT_MILESTONE = "12.13"; 
  /**
   * JNDI name used for the raw configuration connection, and used as SystemDatabase:DataSource
   * when the servlet data sets no IdcDataSource.
   */
  public static final String DEFAULT_DATA_SOURCE_NAME = "CSDS";
  /**
   * Bit flag for executeContentServerIntegrateMethod: lets the call fan out to every registered
   * server when the request has no owner yet.
   */
  public static final int F_ALLOW_EXECUTE_ALL_CONFIGS = 1;
  /**
   * Combined with the flag above, stops the fan-out at the first server that handles the request
   * and records that server as the owner.
   */
  public static final int F_EXECUTE_ONLY_IF_NO_OWNER = 2;
  public static final String PROCESS_FILTER_EVENT = "processFilterEvent";
  public static final String PROCESS_AUTH_EVENT = "processAuthEvent";

  /**
   * Keyed by binDir + "__" + serverType. getConfigurationWrapper fills it, and
   * executeServletAction looks servers up here by AdministratedServerKey.
   */
  public static Map<String, CalvoNorData> m_registeredServers = new Hashtable<String, CalvoNorData>();
  /**
   * Maps a web key (see createWebKey) to a started server. It stays null until
   * initializeAllServers runs, and that null is what keeps initializeAllServers from running
   * twice.
   */
  public static Map<String, CalvoNorData> m_servletConfigMap;
  /**
   * Holds the same entries as m_registeredServers, in registration order. The stop and fan-out
   * loops walk this list.
   */
  public static List<CalvoNorData> m_listOfServers 
    = new Vector<CalvoNorData>();
  public static CalvoNorIntegrate m_servletIntegrate 
    = new CalvoNorIntegrate();

  /**
   * Set from the IDC_SHARED_SERVERS attribute. When true, shutdown leaves servers running and the
   * class loader is built without the servlet loader as parent.
   */
  public static boolean m_isSharedServers = false;
  public static boolean m_isFusionAppsMode = false; 
  public static String m_serverName = null;
  /**
   * Opened only around a db-based configuration read in createAndLoadIntegrateWrapper and closed
   * in its finally block; readToStreamStmt relies on it being open.
   */
  public static Connection m_connection = null;

  /**
   * Filled once from platform and MBean data by prepareBaseDefaultInitParameters and shared by all
   * servers; holds keys such as ServerRuntimeName, FmwDomainConfigDir and ServerPort.
   */
  public static HashMap<String,String> m_extractedMBeanProperties = null;
  /**
   * Base install defaults shared by all servers; prepareDefaultInitParameters clones this map per
   * server before adding product-specific entries.
   */
  public static HashMap<String,String> m_baseServerInstallDefaults = null;
  /**
   * Request parameters copied into the authorization map when a request has just been
   * authenticated; the names are matched exactly as written.
   */
  public static String[] m_authPropKeys = {
    "roles", "acconts", "extendedInfo", "authServerID"
  };
  /**
   * Latches after the first reportInitErrors call, so queued startup errors are logged at most
   * once.
   */
  public static boolean m_reportedStartupErrors = false;
  public static List<IdcMessage> m_initErrors = new ArrayList<IdcMessage>();
  public static boolean m_isDebug = Boolean.getBoolean("idc.install.debug");
  /**
   * On unless the system property is exactly "false" in any case. When m_isFusionAppsMode is set
   * and the property is unset, it is forced on.
   */
  public static boolean m_isVerticalClusterSupportEnabled 
    = !"false".equalsIgnoreCase(System.getProperty("idc.vertical.cluster"));
  public static AppServerHelper m_helper = null;

  /**
   * Must run before getConfigurationWrapper and createAndLoadIntegrateWrapper, which read the
   * ORACLE_HOME, UCM_ORACLE_HOME and IDC_HOME values under the attribute names set here.
   */
  public static void initEnvironment(ServletContext servletContext)
  {
    copyJavaEnvironmentConfig("oracle.home", "ORACLE_HOME", servletContext);
    copyJavaEnvironmentConfig("ucm.oracle.home", "UCM_ORACLE_HOME", servletContext);
    copyJavaEnvironmentConfig("idc.home", "IDC_HOME", servletContext);
    copyJavaEnvironmentConfig("idc.shared.servers", "IDC_SHARED_SERVERS", servletContext);
    // Read back from the context after the copy above. A value placed there by other means still
    // counts when neither the property nor the environment supplies one; a missing value means
    // false.
    Object sharedServersValue = servletContext.getAttribute("IDC_SHARED_SERVERS");
    m_isSharedServers = ScriptUtils.convertObjectToBool(sharedServersValue, false);
    m_isFusionAppsMode = isFusionAppsMode();
    // Null when the JVM was started without weblogic.Name; createAndLoadIntegrateWrapper then
    // prefers the MBean-derived ServerRuntimeName anyway.
    m_serverName = System.getProperty("weblogic.Name");
  }

  /**
   * A non-empty system property wins over the environment variable, and an empty value counts as
   * missing. Example: -Didc.home=/x sets IDC_HOME to /x even when the variable is also set. When
   * neither source is set, the attribute is left untouched.
   */
  public static void copyJavaEnvironmentConfig(String javaPropKey, 
                                               String envPropKey,
                                               ServletContext servletContext)
  {
    String val = System.getProperty(javaPropKey);
    if ((val == null) || (val.length() == 0))
    {
      val = System.getenv(envPropKey);
    }
    if ((val != null) && (val.length() > 0))
    {
      servletContext.setAttribute(envPropKey, val);
    }
  }

  /**
   * Returns the single CalvoNorData for a bin directory and server type, creating and
   * registering it on first use; later calls with the same pair get the same object. A null binDir
   * comes from the IdcBinDir init parameter or, failing that, from the ucm directory plus the
   * default web root for IdcProductName. Example: no product name gives <ucmDir>cs/bin.
   */
  public static CalvoNorData getConfigurationWrapper(
    ServletConfig calvoNorConfig, FilterConfig idcFilterConfig,
    ServletContext servletContext, String serverType, String binDir)
    throws ServletException
  {
    String defProdName = null;
	  if (binDir == null)
    {
      if (calvoNorConfig != null)
      {
        binDir = calvoNorConfig.getInitParameter("IdcBinDir");
        defProdName = calvoNorConfig.getInitParameter("IdcProductName");
      }
      else if (idcFilterConfig != null)
      {
        binDir = idcFilterConfig.getInitParameter("IdcBinDir");
        defProdName = idcFilterConfig
          .getInitParameter("IdcProductName");
      }
      if (binDir == null)
      {
		    // getUcmDir can throw when the directory cannot be created, which aborts the lookup
		    // before anything is registered.
		    String tmpRoot = calculateDefaultRelativeWebRoot(defProdName);
        binDir = getUcmDir() + tmpRoot + "/bin";
      }
    }
    // One integrate helper per servlet context, created only if none is stored yet.
    if (servletContext.getAttribute("CalvoNorIntegrate") == null)
    {
      servletContext.setAttribute("CalvoNorIntegrate", 
                                  new CalvoNorIntegrate());
    }
    
    // Example key: "/d/ucm/cs/bin/__server". The same directory with type admin makes a separate
    // entry.
    String servletDataConfigKey = binDir + "__" + serverType;
    CalvoNorData serverData 
      = m_registeredServers.get(servletDataConfigKey);
    if (serverData == null)
    {
      serverData = new CalvoNorData(servletContext, serverType,
                                      servletDataConfigKey, binDir, defProdName);
      // The list and the map are updated together, so the stop and fan-out loops and the key
      // lookups see the same servers.
      m_listOfServers.add(serverData);
      m_registeredServers.put(servletDataConfigKey, serverData);
    }
    // The first servlet config seen is kept, and later callers don't replace it.
    if ((calvoNorConfig != null) && (serverData.m_servletConfig == null))
    {
      serverData.m_servletConfig = calvoNorConfig;
    }
    // A null filter config stored here is replaced by a later call that brings one.
    if (serverData.m_filterConfig == null)
    {
      serverData.m_filterConfig = idcFilterConfig;
    }
    // Refreshed on every call, so the attribute holds the directory resolved by the latest caller.
    serverData.setAttribute("IdcBinDir", binDir);
	
    return serverData;
  }

  /**
   * Resolves the parent directory of instance homes and creates it if needed. Outside multitenant
   * mode the result is <domain.home>/ucm/; on WebLogic, weblogic.RootDirectory and then user.dir
   * stand in for a missing domain.home. Returns null when no domain directory is known, e.g. on
   * another platform without domain.home.
   */
  public static String getUcmDir() throws ServletException
  {
    String domainDir = System.getProperty("domain.home");
    String ucmDir = null;

    if (checkAppServerPlatform("WebLogic"))
    {
      if (domainDir == null)
      {
        domainDir = System.getProperty("weblogic.RootDirectory");
      }
      if (domainDir == null)
      {
        domainDir = System.getProperty("user.dir");
      }
    }
    if (domainDir != null)
    {
      domainDir = FileUtils.directorySlashes(domainDir);
      boolean foundUCMDIr = false;
      // The multitenant lookup applies only inside a partition. The tenant top-level directory
      // wins, then the partition root. The global runtime falls through to the domain path.
      if (Boolean.getBoolean("wcc.mt.enabled"))
      {
            String tenantTLDir = null;
            String partitionName = null;


        try
        {
          ComponentInvocationContext cic = ComponentInvocationContextManager.getInstance().getCurrentComponentInvocationContext();
          if (cic != null && !cic.isGlobalRuntime())
          {
            // Retrieving the partition name from the ComponentInvocationContext
            partitionName = cic.getPartitionName();
   
            if(partitionName != null && !partitionName.trim().isEmpty())
            {
                    TenantContext tenantCtxt = TenantContextFactory.getInstance().getTenantContext();
                    if(tenantCtxt != null)
                    {
                          // use the tenant top level dir if it is set
                          tenantTLDir = tenantCtxt.getTopLevelDir();
                          if(tenantTLDir != null && !tenantTLDir.trim().isEmpty())
                          {
                                // Strips one trailing slash so the join below does not double it;
                                // e.g. /t/top/ becomes /t/top/ucm/.
                                if (tenantTLDir.endsWith("/")) 
                                {
                                  tenantTLDir = tenantTLDir.substring(0, tenantTLDir.length() - 1);
                                }
                                ucmDir = tenantTLDir + "/" + RELATIVE_PATH_TO_STARTER_INSTANCE_HOME;
                                foundUCMDIr = true;
                          }
                    }
                    if(!foundUCMDIr)
                    {
                          PartitionDir partitionDir = (PartitionDir)RuntimeDir.Current.get(); 
                          String partitionRoot = partitionDir.getRootDir();
                          ucmDir = partitionRoot + "/" + RELATIVE_PATH_TO_STARTER_INSTANCE_HOME;
                   
                          foundUCMDIr = true;
                    }
            }
          }
        }
        catch (Exception e)
        {
          // Any failure in the tenant lookup stops startup instead of falling back to the domain
          // path.
          ServletException servletException = new ServletException("Unable to get partition name or tenant top level dir.");
          servletException.initCause(e);
          throw servletException;
        }
      }
      if (!foundUCMDIr)
      {
        ucmDir = domainDir + RELATIVE_PATH_TO_STARTER_INSTANCE_HOME;
      }
      try
      {
        ucmDir = FileUtils.directorySlashes(ucmDir);
        // Normalizing before creation means the returned path has the same slash form that
        // getServerList and getConfigurationWrapper append names to; a creation failure is wrapped
        // so callers only see ServletException.
        FileUtils.checkOrCreateDirectory(ucmDir, 1);
      }
      catch (ServiceException e)
      {
        ServletException sE = new ServletException("Unable to create initial "
          + "instance directory parent");
        sE.initCause(e);
        throw sE;
      }
    }
    return ucmDir;
  }

  /**
   * Null until createAndLoadIntegrateWrapper has filled the MBean properties, or when the platform
   * reported no domain config directory.
   */
  public static String getFmwDomainConfigDir()
  {
    if (null != m_extractedMBeanProperties)
    {
      return m_extractedMBeanProperties.get("FmwDomainConfigDir");
    }
    return null;
  }

  /**
   * Joins the last three directory names of binDir with underscores, so instances in different
   * trees get distinct bootstrap file names. The final character is treated as a trailing
   * separator and dropped. Example: /d/ucm/cs/bin/ scans back from index 12 to slashes at 9, 6 and
   * 2, giving ucm/cs/bin and then ucm_cs_bin. C:/x/bin/ has only two slashes, so the scan starts
   * at 0 and yields C__x_bin.
   */
  public static String calculateUniqueRunningAppIdentifier(String binDir)
  {
    String tmpDir = FileUtils.directorySlashes(binDir);
    // the identifier is built from the last three directory names
    // of the bin path
    if (tmpDir.length() <= 2)
    {
      return "invalid_app_identifier";
    }
    int endIndex = tmpDir.length() - 2;
    int startIndex = -1;
    for (int i = 0; i < 3; ++i)
    {
      int index = tmpDir.lastIndexOf('/', endIndex);
      if (index < 0)
      {
        startIndex = 0;
        break;
      }
      startIndex = index + 1;
      endIndex = index - 1;
    }
    // Happens when the scan stops at index 0 on a leading slash; e.g. /bin/ yields bin instead of
    // /bin.
    if (tmpDir.charAt(startIndex) == '/')
    {
      ++startIndex;
    }
    String suffix = tmpDir.substring(startIndex, tmpDir.length() - 1);
    suffix = suffix.replace('/', '_');
    suffix = suffix.replace(':', '_');
    return suffix;
  }

  /**
   * Example: fmwDir /dc/, server s1 and id ucm_cs_bin give
   * /dc/s1_ucm_cs_bin_zendatra.bootstrap.cfg.
   */
  public static String createServerSpecificBootstrapZendatraCfgPath(
    String fmwDir, String serverName, String uniqueId)
  {
    fmwDir = FileUtils.directorySlashes(fmwDir);
    String path = fmwDir + serverName + "_" + uniqueId 
      + "_zendatra.bootstrap.cfg";
    return path;
  }

  /**
   * Shared fallback after the server-specific file; the name carries no server part.
   */
  public static String createBootstrapZendatraCfgPath(String fmwDir, 
                                                      String uniqueId)
  {
    fmwDir = FileUtils.directorySlashes(fmwDir);
    return fmwDir + uniqueId + "_zendatra.bootstrap.cfg";
  }

  /**
   * Lists every entry under the ucm directory for which checkFile returns 0, each normalized by
   * directorySlashes; initializeAllServers appends bin/ to each. Any failure surfaces as one
   * ServletException with its cause.
   */
  public static List getServerList() throws ServletException
  {
    List serverList = new ArrayList();
    try
    {
      String ucmDir = getUcmDir();
      String list[] = FileUtils.getMatchingFileNames(ucmDir, "*");
      for (int i = 0; i < list.length; i++)
      {
        if (FileUtils.checkFile(ucmDir + list[i], 0) == 0)
        {
          String idcDir = ucmDir + list[i];
          serverList.add(FileUtils.directorySlashes(idcDir));
        }
      }
      return serverList;
    }
    catch (Exception e)
    {
      ServletException sE = new ServletException(
        "Unable to list server instances.");
      sE.initCause(e);
      throw sE;
    }
  }

  /**
   * Strips a trailing -server and maps the bare type server to idccs. Examples: server gives
   * idccs, foo-server gives foo, admin stays admin.
   */
  public static String calculateProductName(String serverType)
  {
    String productName = "idccs";
    String suffix = "-server";
    if (serverType.endsWith(suffix))
    {
      serverType = serverType.substring(0, serverType.length() - suffix.length());
    }
    if (!serverType.equals("server"))
    {
      productName = serverType;
    }
    return productName;
  }

  /**
   * Maps a product name to the default web root directory name. Null, idccs and idcserver all give
   * cs, idcfoo gives foo, and a name without the idc prefix is kept as is. The result has no
   * slashes; prepareDefaultInitParameters adds them.
   */
  public static String calculateDefaultRelativeWebRoot(String prodName)
  {
    String relRoot = "cs";
    String prefix = "idc";

    if (null == prodName)
    {
      return relRoot;
    }
    if (prodName.startsWith(prefix))
    {
      prodName = prodName.substring(prefix.length());
    }
    if (!prodName.equals("server"))
    {
      relRoot = prodName;
    }
    return relRoot;
  }

  /**
   * Starts servers once per class lifetime, guarded by m_servletConfigMap being null;
   * shutdownServletIntegration resets it. With IdcScanForServers set to 1, each directory from
   * getServerList becomes <dir>bin/. Otherwise one pass runs with a null binDir, so
   * getConfigurationWrapper resolves it from init parameters.
   */
  public static void initializeAllServers(FilterConfig filterConfig, Map initData) 
    throws ServletException
  {
    if (m_servletConfigMap == null)
    {
      m_servletConfigMap = new HashMap();

      String serverType = filterConfig.getInitParameter("IdcServerType");
      if (serverType == null)
      {
        serverType = "server";
      }
      ServletContext servletContext = filterConfig.getServletContext();
      
      String doScan = filterConfig.getInitParameter("IdcScanForServers");
      boolean doSinglePass = false;
      List serverDirs = null;
      // Any value other than the exact string 1 means a single pass.
      if (doScan != null && doScan.equals("1"))
      {
        serverDirs = getServerList();
      }
      else
      {
        doSinglePass = true;
      }

      boolean doDebugStuff = false;
      // The single-pass flag is cleared at the start of its iteration, so the loop runs exactly
      // once in that mode and once per directory when scanning.
      for (int i = 0; (doSinglePass != false) || (serverDirs != null && (i < serverDirs.size())); i++)
      {
        CalvoNorData servletConfig = null;
        try
        {
          String binDir = null;
          doSinglePass = false;
          if (serverDirs != null)
          {
            binDir = ((String)serverDirs.get(i)) + "bin/";
          }
          servletConfig = getConfigurationWrapper(null /* calvoNorConfig */,
                                                  filterConfig, servletContext, 
                                                  serverType, binDir);
          if (doDebugStuff)
          {
            getMbeanData(servletConfig);
            doDebugStuff = false;
          }
          startAndConfigureServer(servletConfig, initData);
          try
          {
            // Held false, so extractMBeanProperties is not called on this path.
            boolean testMBeans = false;
            if (testMBeans)
            {
              extractMBeanProperties(servletConfig);
            }
          }
          catch (Exception t)
          {
            // ignore
          }
        }
        catch (ServletException sE)
        {
          // Only a failure to obtain the servlet data aborts the loop. Non-admin start failures
          // are recorded by startAndConfigureServer, and the remaining servers still start.
          if (servletConfig == null)
          {
            throw sE;
          }
        }
      }
    }
  }

  /**
   * Returns true only when this call started the server; an already starting or running server is
   * left alone and false is returned. A stopped server's old integrate object is unregistered and
   * dropped first. The lock covers only state changes. initializeServer runs outside it, and
   * m_isStarting blocks a second start meanwhile.
   */
  public static boolean startAndConfigureServer(CalvoNorData servletConfig,
                                                Map initData)
    throws ServletException
  {
    synchronized  (servletConfig)
    {
      if (servletConfig.m_integrateObject != null)
      {
        if (servletConfig.m_isStarting || servletConfig.m_isRunning)
        {
          servletConfig.log("Command received to start server that is already "
            + "started on server of type '" + servletConfig.m_serverType 
            + "'.", null);
          return false;
        }
        unregisterIntegrateObjectForExternalUse(servletConfig);
        servletConfig.m_integrateObject = null;
      }
      // Cleared before the start, so a restart request recorded earlier does not outlive the new
      // start.
      servletConfig.m_needsRestart = false;
    }
    boolean startedServer = false;
    String serverType = servletConfig.m_serverType;
    try
    {
      // The wrapper must be built before the defaults: prepareDefaultInitParameters reads
      // m_cfgProperties and m_baseServerInstallDefaults, which createAndLoadIntegrateWrapper
      // fills.
      synchronized (servletConfig)
      {
        createAndLoadIntegrateWrapper(servletConfig);
        prepareDefaultInitParameters(servletConfig, initData);
        servletConfig.m_isStarting = true;
      }
      initializeContentServer(servletConfig, serverType);
      if (servletConfig.m_canReceiveRequests)
      {
        // The admin server maps web paths only when it has no web root yet; other types always
        // remap from the environment their server reports.
        if ((!serverType.equals("admin")) 
              || (servletConfig.m_relativeWebRoot == null))
        {
          configureWebPathMapping(servletConfig);
        }
        // configureWebPathMapping is the only step here that sets the web root; if the server's
        // environment lacked it, the start is treated as failed.
        if (servletConfig.m_relativeWebRoot == null)
        {
          throw new ServletException("The server of type '" + serverType 
            + "' started but did not provide a context root "
            + "(relative web root)");
        }
        // Registered under the web key so getEnvironmentValue can find the server, e.g. /cs/ for a
        // content server.
        String webKey = createWebKey(servletConfig.m_relativeWebRoot, serverType);
        m_servletConfigMap.put(webKey, servletConfig);
      }
      synchronized (servletConfig)
      {
        // Success clears any error left by an earlier failed start.
        servletConfig.m_hasStartUpError = false;
        servletConfig.m_lastError = null;
        servletConfig.m_isRunning = true;
        servletConfig.m_isStarting = false;
        if (servletConfig.m_canReceiveRequests)
        {
          // Only servers that can take requests are published for outside lookup.
          registerIntegrateObjectForExternalUse(servletConfig, serverType);
        }
        startedServer = true;
      }
    }
    catch (ServletException sE)
    {
      // Admin failures are recorded and rethrown, aborting the caller. Other types only record the
      // error and return false.
      if (serverType.equals("admin"))
      {
        String defWebRoot = calculateDefaultRelativeWebRoot(servletConfig.m_productName);
        registerInitErrorMessage("Could not start admin server at default "
          + "relative web root URL '" + defWebRoot + "'.", sE);
        throw sE;
      }
      synchronized (servletConfig)
      {
        // Only a start that reached initialization is marked failed. A failure before m_isStarting
        // was set leaves the status fields unchanged.
        if (servletConfig.m_isStarting)
        {
          servletConfig.m_isStarting = false;
          servletConfig.m_hasStartUpError = true;
          servletConfig.m_lastError = sE;
          servletConfig.m_isRunning = false;
        }
      }
      // The message names the web root the server tried to use: its own when it reported one, else
      // the default derived from the product name.
      String relWebRoot = servletConfig.m_relativeWebRoot;
      if (relWebRoot == null)
      {
        String defWebRoot = calculateDefaultRelativeWebRoot(servletConfig.m_productName);
        registerInitErrorMessage("Could not start server of type '" 
          + serverType + "' at default relative web root URL '" + defWebRoot 
          + "'.", sE);
      }
      else
      {
        registerInitErrorMessage("Could not start server of type '" 
          + serverType + "' at self-assigned relative web root URL '" 
          + relWebRoot + "'.", sE);
      }
    }
    return startedServer;
  }

  /**
   * Errors queue up until reportInitErrors logs them to the servlet context.
   */
  public static void registerInitErrorMessage(String msg, Throwable t)
  {
    IdcMessage idcMsg = new IdcMessage();
    idcMsg.m_throwable = t;
    idcMsg.m_msgSimple = msg;
    m_initErrors.add(idcMsg);
  }

  /**
   * Logs and clears queued startup errors on the first call only; later calls do nothing. Example:
   * two failed servers give one header line followed by two entries, each with its cause.
   */
  public static void reportInitErrors(ServletContext servletCxt)
  {
    if (!m_reportedStartupErrors)
    {
      if (m_initErrors.size() > 0)
      {
        servletCxt.log("There is an initialization failure during"
          + " start up of UCM.", null);
        for (IdcMessage msg : m_initErrors)
        {
          servletCxt.log(msg.m_msgSimple, msg.m_throwable);
        }
        m_initErrors.clear();
      }
      m_reportedStartupErrors = true;
    }
  }

  /**
   * Admin servers share their content server's web root, so a fixed suffix keeps their keys apart:
   * /cs/ becomes /cs/cs-admin/pxs for type admin and stays /cs/ otherwise.
   */
  public static String createWebKey(String relativeWebRoot, String serverType)
  {
    String webKey = relativeWebRoot;
    webKey = (serverType.equals("admin")) ? webKey + "cs-admin/pxs" : webKey;
    return webKey;
  }

  /**
   * Builds a server's combined configuration and loads its IdcIntegrateWrapper through a new
   * IdcClassLoader, storing both in servletData. Each value comes from the first source that sets
   * it: zendatra.cfg (database, server-specific, plain, then bootstrap files), then config.cfg and
   * state.cfg, defaultconfig.cfg, launcher.cfg keys starting with JAVA_CLASSPATH, and last
   * defaultconfig-<product>.cfg. The classpath comes from a servlet attribute, the merged
   * IdcServerServletClassPath, or jlib/idcserver.jar with an optional resources/classes directory
   * in front.
   */
  public static void createAndLoadIntegrateWrapper(
    CalvoNorData servletData) throws ServletException
  {
    String binDir = servletData.m_defaultBinDir;
    // UCM_ORACLE_HOME wins over ORACLE_HOME. IDC_HOME, when set, overrides the home resolved from
    // them against ucm/idc/.
    String ucmHomeTopLevel = (String)servletData.getAttribute("UCM_ORACLE_HOME");
    if (ucmHomeTopLevel == null)
    {
      ucmHomeTopLevel = (String)servletData.getAttribute("ORACLE_HOME");
    }
    String idcRuntimeHome = (String)servletData.getAttribute("IDC_HOME");
    if ((idcRuntimeHome == null) && (ucmHomeTopLevel != null))
    {
      idcRuntimeHome = FileUtils.getAbsolutePath(ucmHomeTopLevel, RELATIVE_PATH_TO_IDC_HOME);
    }
    String sessionKey = (String)servletData.getAttribute("IdcSessionKey");
    // Defaults the session cookie name to the servlet container's standard JSESSIONID when nothing
    // configured it.
    if (sessionKey == null)
    {
      servletData.setAttribute("IdcSessionKey", "JSESSIONID");
    }
      
    String cookiePath = (String)servletData.getAttribute("IdcCookiePath");
    if (cookiePath == null)
    {
      // The context root without its trailing slash; e.g. /cs/ becomes /cs.
      cookiePath = servletData.m_contextRoot;
      if (cookiePath.endsWith("/"))
      {
        cookiePath = cookiePath.substring(0, cookiePath.length() - 1);
      }
      servletData.setAttribute("IdcCookiePath", cookiePath);
    }

    // An empty map is stored now and filled later with IdcResourcesDir, so whoever reads the
    // attribute after startup sees the final contents.
    Map<String,String> extraSystemProperties = new HashMap<String,String>();
    servletData.setAttribute("IdcExtraSystemProperties", extraSystemProperties);

    if (idcRuntimeHome != null)
    {
      servletData.setAttribute("IdcHomeDir", idcRuntimeHome);
    }

    // default parameters
    if ((m_baseServerInstallDefaults == null) 
        || (m_extractedMBeanProperties == null))
    {
      // Filled once and then shared by every server. A null in either map makes both be rebuilt
      // together, so they stay consistent.
      m_extractedMBeanProperties = new HashMap<String,String>();
      m_baseServerInstallDefaults = new HashMap<String,String>();
      prepareBaseDefaultInitParameters(servletData, 
                                       m_extractedMBeanProperties,
                                       m_baseServerInstallDefaults);
    }

    // The MBean-reported runtime name wins over weblogic.Name. It names the server-specific
    // zendatra.cfg and bootstrap file and the database path of zendatra.cfg.
    String serverName = 
      ((null != m_extractedMBeanProperties) 
        && (m_extractedMBeanProperties.get("ServerRuntimeName") != null)) ?
          m_extractedMBeanProperties.get("ServerRuntimeName") :
          m_serverName;

    boolean isDBConfigApplicable = false;

    try
    {
      if (m_isFusionAppsMode)
      {
        // db-based configuration is only read for the idccs application
        if ("idccs".equals(servletData.m_productName))
        {
          isDBConfigApplicable = true;
        }
        // turn on vertical cluster support in fusion apps mode unless
        // it was set explicitly
        if (null == System.getProperty("idc.vertical.cluster"))
        {
          m_isVerticalClusterSupportEnabled = true;
          // Setting the property as well keeps the flag and the system property in agreement for
          // any later reader.
          System.setProperty("idc.vertical.cluster", "true");
        }
      }

      //Initialize connection to read directly from database
      if (isDBConfigApplicable)
      {
        servletData.log("Server is configured to start with db-based configuration.");
        // The connection is opened once for every database read below and released in the finally
        // block, even if loading fails.
        initRawDBConnectionFromDataSource();
      }

      Object integrateWrapper = servletData.m_integrateObject;

      // Skipped when a wrapper already exists. startAndConfigureServer always clears it first, so
      // a start always rebuilds the configuration.
      if (integrateWrapper == null)
      {
        boolean hasExplicitResourcesDir = false;
        Map unionedProps = new Properties();
        // A classpath stored under <binDir>_classpath skips the whole configuration lookup, and
        // unionedProps then stays empty.
        String classPathKey = binDir + "_classpath";
        String classPath = (String)servletData.getAttribute(classPathKey);
        if ((classPath == null) || (classPath.length() == 0))
        {
          // our new configuration lookup
          String domainDir = getFmwDomainConfigDir();
          String uniqueIdentifier = calculateUniqueRunningAppIdentifier(binDir);
          servletData.setAttribute("UniqueServerIdentifier", uniqueIdentifier);
          String serverSpecificBootstrapZendatraCfg = null;
          String bootstrapZendatraCfg = null;
          // Without a domain config directory both bootstrap paths stay null, and
          // checkFileAndReadProperties returns null for them.
          if ((domainDir != null) && (domainDir.length() > 0))
          {
            serverSpecificBootstrapZendatraCfg 
              = createServerSpecificBootstrapZendatraCfgPath(domainDir, 
                                                             serverName,
                                                             uniqueIdentifier);
            servletData.setAttribute("ServerSpecificBootstrapZendatraCfgPath", 
                                     serverSpecificBootstrapZendatraCfg);
            bootstrapZendatraCfg 
              = createBootstrapZendatraCfgPath(domainDir, uniqueIdentifier);
            servletData.setAttribute("BootstrapZendatraCfgPath", 
                                     bootstrapZendatraCfg);
          }

          // The default instance root is the parent of the bin directory, unless zendatra.cfg sets
          // ZendatraDir.
          String rootPath = FileUtils.getParent(binDir) + "/";

          // zendatra.cfg
          Properties zendatraProperties = null;
          String dbBinDir = null;
          // An autoinstall.cfg in bin marks an instance that is not installed yet; its presence
          // only silences the database read warnings.
          boolean autoInstallLocated = 
            (FileUtils.checkFile(binDir + "/autoinstall.cfg", true, false) == 0);
          // If we are doing db config try reading it.
          boolean printExceptions = true;
          if (isDBConfigApplicable)
          {
            dbBinDir = servletData.m_productName + "://" + serverName + "/bin/";

            // With an autoinstall.cfg in the bin dir the system is not
            // installed yet, so read failures are not reported.
            printExceptions = !autoInstallLocated;

            zendatraProperties = checkDBAndReadProperties(servletData, dbBinDir + "zendatra.cfg", printExceptions);
            
            if ((zendatraProperties == null) && printExceptions)
            {
              servletData.log("Reverting to filesystem for read of zendatra.cfg.", null);
            }
          }

          // zendatra.cfg sources in order: database, <server>_zendatra.cfg in bin when vertical
          // clustering is on, bin/zendatra.cfg, the server-specific bootstrap file (again only
          // with vertical clustering), then the shared bootstrap file. The first one that reads
          // wins.
          if (m_isVerticalClusterSupportEnabled && (zendatraProperties == null))
          {
            String serverSpecificZendatra = serverName + "_zendatra.cfg";
            if (m_isDebug)
            {
              servletData
                .log(String.format("Attempting load of %s from directory %s", 
                                    serverSpecificZendatra, binDir));
            }
            zendatraProperties = checkFileAndReadProperties(servletData, binDir, serverSpecificZendatra);
          }

          if (zendatraProperties == null)
          {
            if (m_isDebug)
            {
              servletData
                .log(String.format("Attempting load of zendatra.cfg from directory %s", binDir));
              }
            zendatraProperties = checkFileAndReadProperties(servletData, binDir, "zendatra.cfg");
          }

          if (m_isVerticalClusterSupportEnabled && zendatraProperties == null)
          {
            if (m_isDebug)
            {
              servletData
                .log(String.format("Attempting load of bootstrap zendatra from location %s", 
                          serverSpecificBootstrapZendatraCfg));
            }
            zendatraProperties 
              = checkFileAndReadProperties(servletData, 
                                           serverSpecificBootstrapZendatraCfg);
          }

          if (zendatraProperties == null)
          {
            if (m_isDebug)
            {
              servletData
                .log(String.format("Attempting load of bootstrap zendatra from location %s", 
                          bootstrapZendatraCfg));
            }
            zendatraProperties 
              = checkFileAndReadProperties(servletData, 
                                           bootstrapZendatraCfg);            
          }

          String configDir = null;
          // Everything from zendatra.cfg goes in first, so it takes precedence over every later
          // file.
          if (zendatraProperties != null)
          {
            unionedProps.putAll(zendatraProperties);
            String zendatraDir 
              = zendatraProperties.getProperty("ZendatraDir");
            if ((zendatraDir != null) && (zendatraDir.length() > 0))
            {
              rootPath = FileUtils.directorySlashes(zendatraDir);
            }
            configDir = zendatraProperties.getProperty("ConfigDir");
          }
          // Example: no ConfigDir and an ZendatraDir of /inst give a config directory under /inst
          // named config.
          if (configDir == null)
          {
            configDir = rootPath + "config/";
          }

          String resourcesDir = null;

          String dbConfigDir = null;
          // Initialize dbConfigDir only if we are going to do db config.
          if (isDBConfigApplicable)
          {
            dbConfigDir = servletData.m_productName + "://-shared-/config/";  // <dRTDomain>://<dRTSystem>/config/
          }

          // Each row is directory, file, optional key-prefix filter and optional database
          // directory. $IdcResourcesDir is replaced by the resolved resources directory. The
          // launcher row contributes only keys starting with JAVA_CLASSPATH.
          String[][] configList 
            = {{configDir, "config.cfg",        null, dbConfigDir}, 
               {configDir, "state.cfg",         null, dbConfigDir},
               {"$IdcResourcesDir", "core/config/defaultconfig.cfg", null, null},
               {"$IdcResourcesDir", "core/config/launcher.cfg", 
               "JAVA_CLASSPATH", null}};

          // add path sep to idcRuntimeHome if it is not already there
          idcRuntimeHome = FileUtils.directorySlashes(idcRuntimeHome);

          for (int i = 0; i < configList.length; ++i)
          {
            String dir = configList[i][0];
            String path = configList[i][1];
            // db directory to try before the file path directory, if any
            String dbDir = configList[i][3];

            // The resources directory is resolved once: IdcResourcesDir from the files merged so
            // far, else <idcRuntimeHome>resources/. An explicit setting is remembered because it
            // changes how the classpath is built below.
            if (dir.equals("$IdcResourcesDir"))
            {
              if (resourcesDir == null)
              {
                resourcesDir = (String)unionedProps.get("IdcResourcesDir");
                if (resourcesDir == null)
                {
                  if (idcRuntimeHome != null)
                  {
                    resourcesDir = idcRuntimeHome + "resources/";
                  }
                }
                else
                {
                  hasExplicitResourcesDir = true;
                }
              }
              dir = resourcesDir;
            }

            Properties props = checkDBOrFileAndReadProperties(servletData, dir, path, dbDir, printExceptions);
            String prefix = configList[i][2];

            // A missing state.cfg falls back to config/state-<product>.cfg under the idc home,
            // e.g. config/state-idccs.cfg; product idcurm uses the idccs file. The product name
            // found or defaulted here is also recorded in unionedProps.
            if ((props == null) && path.equals("state.cfg"))
            {
              String prodName = (String) unionedProps.get("IdcProductName");
              if (prodName == null)
              {
                prodName = servletData.m_productName;
                unionedProps.put("IdcProductName", prodName);
              }
              if (prodName.equals("idcurm"))
              {
                prodName = "idccs";
                servletData.log("URM is being upgraded to UCM - relying on IdcHomeDir/config/state-idccs.cfg");
              }

              // fall back to the product state file in the filesystem
              props = checkFileAndReadProperties(servletData, idcRuntimeHome,
                          "config/state-" + prodName + ".cfg");
            }
            // Prefix filter example: with JAVA_CLASSPATH, a key JAVA_CLASSPATH_extra is taken
            // while JAVA_OPTIONS is ignored.
            if (props != null)
            {
              for (Object key : props.keySet())
              {
                // values that are already set are kept
                if (((prefix == null) 
                     || ((String)key).startsWith(prefix))
                    && (unionedProps.get(key) == null))
                {
                  unionedProps.put(key, props.get(key));
                }
              }
            }
          }
          String prodName = (String)unionedProps.get("IdcProductName");
          // we need product name to read defaultconfig-%s.cfg
          if (prodName == null)
          {
            prodName = servletData.m_productName;
            unionedProps.put("IdcProductName", prodName);
          }
          // The configured product name replaces the one servletData started with, so later steps
          // and prepareDefaultInitParameters use it.
          servletData.m_productName = prodName;
          // Product-specific defaults come last and only fill gaps.
          Properties props = checkFileAndReadProperties(servletData, idcRuntimeHome,
                              "resources/core/config/defaultconfig-" + prodName + ".cfg");
          if (props != null)
          {
            for (Object key : props.keySet())
            {
              if (unionedProps.get(key) == null)
              {
                unionedProps.put(key, props.get(key));
              }
            }
          }

          // build the classpath
          if (resourcesDir != null)
          {
            // Stored in the map placed under IdcExtraSystemProperties earlier, in normalized slash
            // form.
            resourcesDir = FileUtils.directorySlashes(resourcesDir);
            extraSystemProperties.put("IdcResourcesDir", resourcesDir);
          }
          // Classpath precedence: a servlet attribute, then the merged IdcServerServletClassPath,
          // then jlib/idcserver.jar if present, with resources/classes/ placed in front when that
          // directory exists. Example on Unix: /r/classes/:/h/jlib/idcserver.jar.
          classPath = getConfigString(servletData, 
                                      "IdcServerServletClassPath");
          if (classPath == null)
          {
            classPath = (String)unionedProps.get("IdcServerServletClassPath");
            if ((classPath == null) && (resourcesDir != null))
            {
              String serverZipPath 
                = FileUtils.getAbsolutePath(idcRuntimeHome, "jlib/idcserver.jar");
              if (FileUtils.checkFile(serverZipPath, true, false) == 0)
              {
                classPath = serverZipPath;
              }
              String devClassesPath
                = FileUtils.getAbsolutePath(resourcesDir, "classes/");
              if (FileUtils.checkFile(devClassesPath, false, false) == 0)
              {
                classPath = appendClasspath(devClassesPath, classPath);
                servletData.log("Prepending " + devClassesPath + 
                  " to startup classpath");
              }
            }
          }
          // With an explicit resources directory and still no classpath, the jar under the idc
          // home is required, and its absence is reported by path.
          if ((classPath == null) && hasExplicitResourcesDir && 
              (idcRuntimeHome != null))
          {
            classPath 
              = FileUtils.getAbsolutePath(idcRuntimeHome + "jlib/idcserver.jar");
            if (FileUtils.checkFile(classPath, true, false) != 0)
            {
              throw new ServletException("Path " + classPath +
                " is not a valid file path, idc runtime classpath cannot be computed.");
            }
          }

          // Reaching here without a classpath means no configured home led to a server jar.
          if (classPath == null)
          {
            String errorMessage = "Environment value UCM_ORACLE_HOME"
              + " is undefined, cannot determine initial classpath.";
            throw new ServletException(errorMessage);
          }
        }
        IdcClassLoader loader;
        // In shared-servers mode the loader gets no explicit parent; otherwise the loader of this
        // servlet's classes is its parent.
        if (m_isSharedServers)
        {
          ClassLoader systemClassLoader = System.class.getClassLoader();
          Class idcClassLoaderClass = null;
          idcClassLoaderClass 
            = systemClassLoader.loadClass("zendatra.loader.IdcClassLoader");
          ClassLoader serverClassLoader 
            = (ClassLoader)idcClassLoaderClass.newInstance();
          loader = new IdcClassLoader();
        }
        else
        {
          // use the servlet classloader as parent
          ClassLoader currentClassLoader = servletData.getClass().getClassLoader();
          loader = new IdcClassLoader(currentClassLoader);
        }
        servletData.trace("IDC Servlet initial class path is " + classPath, null);
        // init is called reflectively with the classpath string before any class is loaded from
        // the loader.
        ClassHelperUtils.executeMethodWithArgs(loader, "init", classPath);
        Class integrateWrapperClass;
        integrateWrapperClass = loader.loadClass("zendatra.idcwls.IdcIntegrateWrapper");
        integrateWrapper = integrateWrapperClass.newInstance();
        // IdcHomeDir is set to the runtime home after all files are merged, overriding any
        // configured value; with a classpath override it is the only entry.
        unionedProps.put("IdcHomeDir", idcRuntimeHome);
        servletData.setAttribute("ServerProps", unionedProps);
        servletData.m_cfgProperties = unionedProps;
        servletData.m_integrateObject = integrateWrapper;
      }
    }
    catch (Exception e)
    {
      // Every failure, including class loading and reflection errors, is logged and rethrown as
      // one ServletException with the cause attached.
      servletData.log("Could not create integrate object", e);
      ServletException servletException 
            = new ServletException("Failure to create integrate object");
      servletException.initCause(e);
      throw servletException;
    }
    finally
    {
      if (isDBConfigApplicable)
      {
        //Release DB Connection
        releaseRawDBConnection();
      }
    }
  }

  /**
   * Reads FAConfigMilestone from the configuration file under the idc home. A missing file or
   * entry is logged and replaced by the default.
   */
  private static String getFAMilestone(CalvoNorData servletData, String idcRuntimeHome)
      throws IOException {
		String faMilestone = null;
		Properties faconfigProps = checkFileAndReadProperties(servletData, idcRuntimeHome,
				FACONFIG_FILE_RELATIVE_TO_IDC_HOME);
		if (null != faconfigProps) {
			faMilestone = (String) faconfigProps.get(FA_MILESTONE_PROPERTY);
		}
		else {
			servletData.log("Warning: FA configuration file could not be read: "
					+ FileUtils.getAbsolutePath(idcRuntimeHome, FACONFIG_FILE_RELATIVE_TO_IDC_HOME));
		}
		if (null == faMilestone) {
			servletData.log("FA Milestone could not be obtained.  Defaulting to: " + 
			     FA_DEFAULT_MILESTONE );
			faMilestone = FA_DEFAULT_MILESTONE;
			
		}
		return faMilestone;
	}

  /**
   * Joins two classpath pieces with the platform path separator, or ':' if none is defined. An
   * empty side returns the other unchanged. Example: /a and /b give /a:/b on Unix.
   */
  public static String appendClasspath(String curPath, String newPath)
  {
    if ((curPath == null) || (curPath.length() == 0))
    {
      return newPath;
    }
    if ((newPath == null) || (newPath.length() == 0))
    {
      return curPath;
    }
    String sep = System.getProperty("path.separator");
    if ((sep == null) || (sep.length() == 0))
    {
      sep = ":";
    }
    return curPath + sep + newPath;
  }

  /**
   * Creates the servlet logger only when no ServletLoggerWrapper is stored yet. An init failure is
   * logged and leaves the attribute as it was, so a later call tries again.
   */
  public static void initLogger(CalvoNorData servletData)
  {
    Object existingLogger = servletData.getAttribute("CalvoNorLogger");
    if ((existingLogger == null) || 
          !(existingLogger instanceof ServletLoggerWrapper))
    {
      ServletLoggerWrapper logger = new ServletLoggerWrapper(servletData);
      try
      {
        logger.init();
        servletData.setAttribute("CalvoNorLogger", logger);
      }
      catch (Throwable t)
      {
        servletData.log("Unable to initialize logger", t);
      }
    }
  }

  public static Properties checkDBOrFileAndReadProperties(
                                                CalvoNorData servletData,
                                                String dir, 
                                                String relativeFilePath,
                                                String dbFileDir,
                                                Boolean printExceptions)
    throws IOException
  {
    Properties props = null;

    if ((dbFileDir != null) && (dbFileDir.length() > 0))
    {
      // must be same format as the 'dRTFileID' column in RunTimeConfigData table
      // <dRTDomain>://<dRTSystem>/config/config.cfg
      String fileId = dbFileDir + relativeFilePath;

      props = checkDBAndReadProperties(servletData, fileId, printExceptions);

      if(props != null)
      {
        return props;
      }

      if ((props == null) && printExceptions)
      {
        servletData.log(String.format("Reverting to filesystem for file %s from directory %s.",
                                      relativeFilePath, dir), null);
      }
    }

    props = checkFileAndReadProperties(servletData, dir, relativeFilePath);
    return props;
  }

  /**
   * Returns null for a null or empty directory instead of resolving a path against it.
   */
  public static Properties checkFileAndReadProperties(
                                                CalvoNorData servletData,
                                                String dir, 
                                                String relativeFilePath)
    throws IOException
  {
    Properties props = null;
    if ((dir != null) && (dir.length() > 0))
    {
      String propsFile 
        = FileUtils.getAbsolutePath(dir, relativeFilePath);
      props = checkFileAndReadProperties(servletData, propsFile);
    }
    return props;
  }

  /**
   * Returns null when the path is null or checkFile reports no readable file. A read error from
   * loadProperties propagates as IOException.
   */
  public static Properties checkFileAndReadProperties(
                                                CalvoNorData servletData,
                                                String propsFile)
    throws IOException
  {

    Properties props = null;
    if ((propsFile != null) 
        && (FileUtils.checkFile(propsFile, true, false) == 0))
    {
      props = new Properties();
      FileUtils.loadProperties(props, propsFile);
    }

    return props;
  }

  /**
   * Returns null when the row cannot be fetched. A successful read is logged every time, failures
   * only when printExceptions is true. The stream is closed here whatever happens.
   */
  public static Properties checkDBAndReadProperties(CalvoNorData servletData,
                                          String fileId, Boolean printExceptions)
    throws IOException
  {

    Properties props = null;
    InputStream is = null;
    try
    {
      if (m_isDebug)
      {
        servletData.log(String.format("Attempting to stream file with dRTFileID %s",fileId));
      }
      is = readToStreamStmt(fileId);
      props = new Properties();
      FileUtils.loadProperties(props, is);
      servletData.log(String.format("File %s read from database.",fileId));
    }
    catch (IOException e)
    {
      props = null;
      if (printExceptions)
      {
        servletData.log(String.format("WARNING: File %s could not be read from database.",fileId), e);
      }
    }
    finally
    {
      FileUtils.closeObject(is);
    }
    return props;
  }

  /**
   * Opens the connection kept in m_connection; callers must pair this with releaseRawDBConnection.
   * Lookup or connection failures propagate.
   */
  public static void initRawDBConnectionFromDataSource()
      throws Exception
  {
      Context initContext = new InitialContext();
      DataSource ds = (DataSource)initContext.lookup(DEFAULT_DATA_SOURCE_NAME);
      m_connection = ds.getConnection();
  }

  /**
   * Does nothing when no connection is open; any error from close is swallowed.
   */
  public static void releaseRawDBConnection()
  {
    if (m_connection != null)
    {
      try
      {
        m_connection.close();
        m_connection = null;
      }
      catch (Throwable e)
      {
        //nothing intresting to do here
      }
    }
  }

  /**
   * Fetches the dRTTextObject column for one dRTFileID from RunTimeConfigData over the shared
   * connection. A missing row becomes FileNotFoundException and SQL errors become IOException with
   * the cause, so checkDBAndReadProperties treats both as a failed read.
   */
  protected static InputStream readToStreamStmt(String fileId)
  	  throws IOException
  {
    PreparedStatement pstmt = null;
    InputStream stream = null;
    try
    {
      String querySQL = "SELECT dRTTextObject FROM RunTimeConfigData " +
                  "WHERE dRTFileID = ?";

      pstmt = m_connection.prepareStatement(querySQL);
      pstmt.setString(1, fileId);

      ResultSet sqlset = pstmt.executeQuery();

      if (!sqlset.next())
      {
        throw new FileNotFoundException(fileId);
      }

      stream = new ByteArrayInputStream(sqlset.getBinaryStream(1).readAllBytes());

    }
    catch (SQLException e)
    {
      String msg = "Failed to read " + fileId + " from RunTimeConfigData\n" +
                    e.getMessage();

      throw new IOException(msg, e);
    }
    finally
    {
      try
      {
        if (null != pstmt)
        {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (SQLException ignore)
      {
        // do nothing if statement can't be closed
      }
    }
    return stream;
  }

  /**
   * Prepares the default install parameters for the web application and
   * stores them in servletData.
   */
  public static void prepareDefaultInitParameters(CalvoNorData servletData,
                                                  Map initData)
  {
    // Requires createAndLoadIntegrateWrapper to have run: it fills m_cfgProperties and the shared
    // base defaults, which are cloned below so per-server additions don't leak into other servers.
    servletData.setAttribute("DefaultMBeanProps", m_extractedMBeanProperties);
    // Key parameters indicate what kind of server this is.
    Map<String,String> serverInitProps
      = (Map<String,String>)m_baseServerInstallDefaults.clone();

    // The product name from the merged configuration wins over the one servletData carries.
    String prodName = 
      servletData.m_cfgProperties.get("IdcProductName");
    if (prodName == null)
    {
      prodName = servletData.m_productName;
    }
    if (prodName != null)
    {
      serverInitProps.put("IdcProductName", prodName);
      servletData.m_productName = prodName;

      // A product-specific classpath such as IdcServerServletClassPath_idccs is passed on in the
      // install defaults when configured.
      String bootClasspath = servletData.m_cfgProperties.get("IdcServerServletClassPath_" + prodName);
      if(bootClasspath != null)
      {
        serverInitProps.put("IdcServerServletClassPath_" + prodName, bootClasspath);
      }
      servletData.setAttribute("IdcProductName", prodName);
    }
    // Example: idccs maps to cs, which becomes /cs/. In multitenant mode a context path /t1 makes
    // it /t1/cs/.
    String defaultRelativeWebRoot 
      = calculateDefaultRelativeWebRoot(prodName);
    if (!defaultRelativeWebRoot.startsWith("/"))
    {
      defaultRelativeWebRoot = "/" + defaultRelativeWebRoot;
    }
    if (!defaultRelativeWebRoot.endsWith("/"))
    {
      defaultRelativeWebRoot = defaultRelativeWebRoot + "/";
    }

    // Prepend context root for MT case only
    if (Boolean.getBoolean("wcc.mt.enabled"))
    {
        defaultRelativeWebRoot = servletData.m_servletContext.getContextPath() + defaultRelativeWebRoot;
    }

    // if the config has set this, we should honor it
    String curRelativeWebRoot =
                servletData.m_cfgProperties.get("HttpRelativeWebRoot");
    String serverRelativeWebRoot 
               = (curRelativeWebRoot != null) ? curRelativeWebRoot 
                                              : defaultRelativeWebRoot;

    // DefaultContextRoot is set when the caller has none yet, or when the configured root equals
    // the default; otherwise a value already in initData is kept. Example: with initData empty and
    // HttpRelativeWebRoot /x/, it becomes /x/.
    if ((initData.get("DefaultContextRoot") == null) ||
        ((curRelativeWebRoot != null) && 
         curRelativeWebRoot.equals(defaultRelativeWebRoot)))
    {
      initData.put("DefaultContextRoot", serverRelativeWebRoot);
    }

    // The favicon, local logout and logout map settings are copied into initData only when
    // configured; otherwise whatever initData held stays.
    String doNotServeFaviconForRoot = 
      servletData.m_cfgProperties.get("DoNotServeFaviconForTopWebRoot");
    if(doNotServeFaviconForRoot != null)
    {
      initData.put("DoNotServeFaviconForTopWebRoot", doNotServeFaviconForRoot);
    }

    String useLocalLogout = servletData.m_cfgProperties.get("UseLocalLogout");
    if(useLocalLogout != null)
    {
      initData.put("UseLocalLogout", useLocalLogout);
    }

    // The LogoutUrlMap string is parsed into Properties with '|' separating entries, and the
    // parsed object is what initData receives.
    String logoutUrlMap = servletData.m_cfgProperties.get("LogoutUrlMap");
    if(logoutUrlMap != null)
    {
      Properties p = new Properties();
      StringUtils.parsePropertiesEx(p, logoutUrlMap, '|', '|', ' ');
      initData.put("LogoutUrlMap", p);    
    }

    // The install defaults always carry the computed default root, even when configuration names a
    // different one.
    serverInitProps.put("HttpRelativeWebRoot", defaultRelativeWebRoot);
    // In multitenant mode the tenant-prefixed default overrides any DefaultContextRoot chosen
    // above.
    if (Boolean.getBoolean("wcc.mt.enabled"))
    {
        initData.put("DefaultContextRoot", defaultRelativeWebRoot);
    }
    servletData.setAttribute("DefaultInstallParameters", serverInitProps);

    Map<String,String> serverExtraConfigProps
      = new HashMap<String,String>();

    // Simple servers and the admin server get no data source settings; others use IdcDataSource or
    // the default CSDS.
    String isSimpleServerStr 
      = servletData.m_cfgProperties.get("UseSimpleSystemProperties");
    boolean isSimpleServer 
      = StringUtils.convertToBool(isSimpleServerStr, false);
    if (!isSimpleServer)
    {
      boolean isAdminServer 
        = servletData.m_serverType.equals("admin");
      if (!isAdminServer)
      {
        // the data source is not set here for the admin server
        String dataSourceName
          = (String)servletData.getAttribute("IdcDataSource");
        if (dataSourceName == null)
        {
          dataSourceName = DEFAULT_DATA_SOURCE_NAME;
        }
        serverExtraConfigProps.put("SystemDatabase:DataSource", 
          dataSourceName);
        serverExtraConfigProps.put("SystemDatabase:UseDataSource", "true");
      }
    }
    servletData.setAttribute("ExtraInstallConfigValues", 
                             serverExtraConfigProps);
  }

  /**
   * Seeds IdcHomeDir, then the platform and MBean values. Any failure is logged and leaves the
   * maps partly filled instead of stopping startup.
   */
  public static void prepareBaseDefaultInitParameters(CalvoNorData servletData,
                                                      Map<String,String>
                                                        defaultMBeanProps,
                                                      Map<String,String>
                                                        serverInitProps)
  {
    String idcHome = (String)servletData.getAttribute("IdcHomeDir");
    if (idcHome != null)
    {
      serverInitProps.put("IdcHomeDir", idcHome);
    }
    try
    {
      MBeanServer server = getMBeanServer(servletData);
      if (server != null)
      {
        loadMbeanProperties(server, defaultMBeanProps, serverInitProps);
      }
    }
    catch (Exception e)
    {
      servletData.log("Unable to retrieve server configuration", e);
    }
  }

  /**
   * Collects JVM and platform facts into defaultMBeanProps: Java home, 32/64-bit mode, runtime
   * server name, domain config directory, application name, port, host, IP address and, on
   * WebLogic, production mode. The platform support objects are reached through reflection by
   * method name.
   */
  public static void loadMbeanProperties(MBeanServer server,
                                      Map<String,String> defaultMBeanProps,
                                      Map<String,String> serverInitProps)
    throws JMException, ClassNotFoundException, InvocationTargetException,
           IllegalAccessException, NoSuchMethodException, IOException,
           ServletException
  {
    String[][] propsToMBeanProps = {
      {"java.home", "AppServerJavaHome"}
    };
    for (String[] propMap : propsToMBeanProps)
    {
      String val = System.getProperty(propMap[0]);
      if (val != null & (val.length() > 0))
      {
        defaultMBeanProps.put(propMap[1], val);
      }
    }
    // sun.arch.data.model values 32 or 64 decide. Any other or missing value falls back to the
    // JAVA_USE_64BIT environment variable, and nothing is stored if that is unset too.
    String use64BitStr = null;
    String dataModel = System.getProperty("sun.arch.data.model");
    if (dataModel != null)
    {
      if (dataModel.equals("32"))
      {
        use64BitStr = "false";
      }
      else if (dataModel.equals("64"))
      {
        use64BitStr = "true";
      }
    }
    if (use64BitStr == null)
    {
      use64BitStr = System.getenv("JAVA_USE_64BIT");
    }
    if (use64BitStr != null)
    {
      defaultMBeanProps.put("AppServerJavaUse64Bit", use64BitStr);
    }
    Class cl = Class.forName("oracle.jrf.ServerPlatformSupportFactory");
    Object serverPlatformSupport = ClassHelperUtils.executeStaticMethod(cl, "getInstance", null, null);
    String serverName = (String)ClassHelperUtils.executeMethod(serverPlatformSupport, "getServerName", null, null);
    defaultMBeanProps.put("ServerRuntimeName", serverName);
    
    // the domain config directory is used rather than the server config directory
    boolean getServerConfigDir = false;
    String configMethodName = getServerConfigDir ? 
                                 "getServerConfigDirectory" : 
                                 "getDomainConfigDirectory";
    Object[] args = getServerConfigDir ? new Object[]{null, serverName} : new Object[]{};
    Class[] argTypes = getServerConfigDir ? new Class[]{String.class, String.class} : new Class[]{};
    String fmwDomainConfigDir 
      = (String)ClassHelperUtils.executeMethod(serverPlatformSupport, 
                                                configMethodName,
                                                args, 
                                                argTypes);
    // Not taken while getServerConfigDir is false; the domain config directory is stored
    // unchanged.
    if (getServerConfigDir)
    {
      fmwDomainConfigDir = FileUtils.getParent(fmwDomainConfigDir);
      fmwDomainConfigDir = FileUtils.getParent(fmwDomainConfigDir);
    }
    if (fmwDomainConfigDir != null)
    {
      defaultMBeanProps.put("FmwDomainConfigDir", fmwDomainConfigDir);
    }

    Object appIdentifier = ClassHelperUtils.executeMethod(serverPlatformSupport, "getApplicationIdentifier", null, null);
    
    String name  = (String)ClassHelperUtils.executeMethod(appIdentifier, "getDeploymentName", null, null);
    defaultMBeanProps.put("ApplicationName",name);
    
    // The values above are stored even without an MBean server; the port, host, IP and production
    // mode entries are skipped.
    if (server == null)
    {
      return;
    }
    Object configPort = ClassHelperUtils.executeMethod(serverPlatformSupport, "getPortConfig", null, null);
    Object sslHttpPort = ClassHelperUtils.executeMethod(configPort, "getHttpSslPort", null, null);
    Object httpPort = ClassHelperUtils.executeMethod(configPort, "getHttpPort", null, null);
    boolean usingSSL = false;
    int port = 0;
    String serverHostName = "";

    // A plain HTTP port wins, and UseSSL is true only when the server has just an SSL port.
    // Example: 7001 plain and 7002 SSL give ServerPort 7001 and UseSSL false. With neither port,
    // the port is 0 and the host empty.
    if (httpPort != null)
    {
    	port = (Integer)ClassHelperUtils.executeMethod(httpPort, "getPort", null, null);
      serverHostName =(String)ClassHelperUtils.executeMethod(httpPort, "getDnsResolvedHost", null, null);
    }
    else if (sslHttpPort != null)
    {
      usingSSL = true;
      port = (Integer)ClassHelperUtils.executeMethod(sslHttpPort, "getPort", null, null);
      serverHostName =(String)ClassHelperUtils.executeMethod(sslHttpPort, "getDnsResolvedHost", null, null);
    }
    serverInitProps.put("UseSSL", usingSSL + "");
    defaultMBeanProps.put("UseSSL", usingSSL + "");
    defaultMBeanProps.put("ServerPort", port + "");
    defaultMBeanProps.put("ServerHostName", serverHostName);
    try
    {
      // An empty host name resolves to the loopback address; an unresolvable name stops startup.
      InetAddress iAddr = InetAddress.getByName(serverHostName);
      String ipAddress = iAddr.getHostAddress();
      defaultMBeanProps.put("ServerIpAddress", ipAddress);
    }
    catch (UnknownHostException e)
    {
      throw new ServletException("Failed to get server IP address", e);
    }
    
    if(checkAppServerPlatform("WebLogic"))
    {
      // Production mode comes from the domain configuration reached through the runtime service
      // MBean.
      ObjectName rs = new ObjectName(
        "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers." +
        "runtime.RuntimeServiceMBean");
      ObjectName domainConfig = (ObjectName)server.getAttribute(rs, "DomainConfiguration");
      boolean prodMode = getMBeanBooleanAttribute(server, domainConfig, 
                                                   "ProductionModeEnabled", false);
      defaultMBeanProps.put("ProductionModeEnabled", "" + prodMode);
    }
  }

  /**
   * Passes the raw attribute and defVal to ScriptUtils.convertObjectToBool; lookup failures
   * propagate as JMX exceptions.
   */
  public static boolean getMBeanBooleanAttribute(MBeanServer server, 
                                ObjectName mBean,
                                String attribute, boolean defVal)
    throws AttributeNotFoundException, MBeanException, ReflectionException, 
    InstanceNotFoundException
  {
    Object result = server.getAttribute(mBean, attribute);
    return ScriptUtils.convertObjectToBool(result, defVal);
  }

  /**
   * Returns defVal only for a null attribute; any other value is converted by
   * ScriptUtils.getLongVal.
   */
  public static long getMBeanIntAttribute(MBeanServer server, 
                                ObjectName mBean,
                                String attribute, long defVal)
    throws AttributeNotFoundException, MBeanException, ReflectionException, 
    InstanceNotFoundException
  {
    Object result = server.getAttribute(mBean, attribute);
    return (result != null) ? ScriptUtils.getLongVal(result, null) : defVal;
  }

  /**
   * Returns the attribute's toString, or null when the attribute is null.
   */
  public static String getMBeanAttribute(MBeanServer server, 
                                ObjectName mBean,
                                String attribute)
    throws AttributeNotFoundException, MBeanException, ReflectionException,
    InstanceNotFoundException
  {
    Object result = server.getAttribute(mBean, attribute);
    if (result != null)
    {
      return result.toString();
    }
    return null;
  }

  /**
   * Calls initializeServer on the integrate object with servletData and marks the server able to
   * take requests only if that call returns. Reflection wrappers are unwrapped so the
   * ServletException's cause is the server's own exception.
   */
  public static void initializeContentServer(CalvoNorData servletData,
                                             String serverType)
    throws ServletException
  {
    try
    {
      servletData.trace("**Begin IDC " + serverType + " deployment", null);
      ClassHelperUtils.executeMethodWithArgs(servletData.m_integrateObject, 
                                             "initializeServer", 
                                             servletData);
      servletData.m_canReceiveRequests = true;
    }
    catch (Throwable e)
    {
      Throwable t = e;
      if (t instanceof InvocationTargetException)
      {
        t = ((InvocationTargetException)t).getTargetException();
      }
      ServletException servletException = new ServletException("Could not start up IDC " + serverType 
        + " deployment.");
      servletException.initCause(t);
      throw servletException;
    }
  }

  /**
   * Diagnostic: loads one class through the given loader and drops the references. It then
   * optionally runs 20 rounds of a 100 ms sleep plus garbage collection, with finalization on
   * rounds 0 and 10, and prints total and free memory.
   */
  public static void doMemoryTest(IdcClassLoader test, boolean doCleanup)
  {
    try
    {
      test.setUseParentForClass("zendatra.common.NativeOsUtilsBase", true);
      test.setUseParentForClass("zendatra.common.PosixStructStat", true);
      test.setUseParentForClass("zendatra.common.StructStatFS", true);
      test.init("C:/bea/MiredexTrunkSource/classes;C:/bea/TestClassLoader/classes");
      Class cl1 = test.loadClass("TestClass1");
      cl1.newInstance();
      test = null;
      cl1 = null;
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
      e.printStackTrace(System.out);
    }
    if (doCleanup)
    {
      for (int i = 0; i < 20; ++i)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e){}
        System.gc();
        if ((i % 10) == 0)
        {
          System.runFinalization();
        }
      }
      Runtime r = Runtime.getRuntime();
      long total = r.totalMemory();
      long free = r.freeMemory();
      System.out.println("ServletUtils memory total=" + total + ", free=" + free);
    }
  }

  /**
   * Invokes setIntegrateAttribute on the integrate object by reflection with servletData, the key
   * and the value as the arguments; failures are unwrapped and rethrown as ServletException.
   */
  public static void setIntegrateAttribute(CalvoNorData servletData, String key, Object val)
    throws ServletException
  {
    try
    {
      ClassHelperUtils.executeMethodWithArgs(servletData.m_integrateObject,
                                             "setIntegrateAttribute",
                                             servletData, key, val);
    }
    catch (Throwable e)
    {
      Throwable t = e;
      if (t instanceof InvocationTargetException)
      {
        t = ((InvocationTargetException)t).getTargetException();
      }
      ServletException servletException 
        = new ServletException("Error setting integrate attribute.");
      servletException.initCause(t);
      throw servletException;
    }
  }

  /**
   * Invokes getIntegrateAttribute on the integrate object by reflection with servletData and the
   * key as the arguments and returns its result; failures are unwrapped and rethrown.
   */
  public static Object getIntegrateAttribute(CalvoNorData servletData, 
                                             String key)
    throws ServletException
  {
    Object val = null;
    try
    {
      val = ClassHelperUtils.executeMethodWithArgs(servletData.m_integrateObject,
                                                   "getIntegrateAttribute",
                                                   servletData, key);
      return val;
    }
    catch (Throwable e)
    {
      Throwable t = e;
      if (t instanceof InvocationTargetException)
      {
        t = ((InvocationTargetException)t).getTargetException();
      }
      ServletException servletException 
        = new ServletException("Error getting integrate attribute.");
      servletException.initCause(t);
      throw servletException;
    }
  }

  /**
   * Stops servers unless in shared mode, then forgets all of them. Setting m_servletConfigMap to
   * null lets initializeAllServers run again.
   */
  public static void shutdownServletIntegration()
  {
    // shared servers are not stopped here
    if (!m_isSharedServers)
    {
      stopContentServers();
    }
    m_listOfServers.clear();
    m_registeredServers.clear();
    if (m_servletConfigMap != null)
    {
      m_servletConfigMap.clear();
      m_servletConfigMap = null;
    }
  }

  /**
   * Stops every registered server in list order; stopServer catches its own errors, so one failure
   * does not end the loop.
   */
  public static void stopContentServers()
  {
    List<CalvoNorData> servletContextList = m_listOfServers;
    for (CalvoNorData servletData : servletContextList)
    {
      stopServer(servletData);
    }
  }

  /**
   * Turns off request handling before asking the integrate object to stop. It then clears cached
   * reflection methods and the server's class loader, unregisters the server and marks it stopped.
   * Errors are traced, not thrown.
   */
  public static void stopServer(CalvoNorData servletData)
  {
    try
    {
      Object integrateObject = servletData.m_integrateObject;
      if (integrateObject != null)
      {
        // do not let servlet receive requests while it is being shutdown.
        servletData.m_canReceiveRequests = false;
        servletData.trace("**Stop IDC " + servletData.m_serverType 
          + " deployment on relative web root " 
          + servletData.m_relativeWebRoot, null);
        ClassHelperUtils.executeMethodWithArgs(integrateObject, 
                                               "stopServer", 
                                               servletData);
      }
      else
      {
        servletData.trace("**Command to stop server that not running."
          + " Server is IDC " + servletData.m_serverType
          + " deployment on relative web root "
          + servletData.m_relativeWebRoot, null);
      }
      ClassHelperUtils.clearMethodCache();
      ClassLoader classLoader 
        = integrateObject.getClass().getClassLoader();
      if (classLoader instanceof IdcClassLoader)
      {
        ((IdcClassLoader)classLoader).clear();
      }
      // Uses the same lock as startAndConfigureServer, so these status changes don't interleave
      // with a start.
      synchronized (servletData)
      {
        unregisterIntegrateObjectForExternalUse(servletData);
        servletData.m_isRunning = false;
        servletData.m_integrateObject = null;
      }
    }
    catch (Throwable e)
    {
      Throwable t = e;
      if (t instanceof InvocationTargetException)
      {
        t = ((InvocationTargetException)t).getTargetException();
      }
      servletData.trace("Could not stop IDC " + servletData.m_serverType 
        + ". " + t.getMessage(), t);
    }
  }

  public static void configureWebPathMapping(CalvoNorData servletData)
    throws ServletException
  {
    Map<String,String> envProps 
      = (Map<String,String>)servletData.getAttribute("SharedObjectsEnv");
    if (envProps == null)
    {
      return;
    }
    String relativeWebRoot = envProps.get("HttpRelativeWebRoot");
    String webLayoutDir = envProps.get("WeblayoutDir");
    // bootstrap error, that we just won't handle
    if ((relativeWebRoot == null) || (webLayoutDir == null)
          || (webLayoutDir.length() < 3))
    {
      return;
    }
    String wildCardTest = "/*";

    // match both relative web root and servlet context path
    // on string that has trailing "/"
    String relativeWebRootFixedUp = fixUpRelativePathForTesting(relativeWebRoot);
    // Example: context root /idc and web root /idc/cs/ become /idc/ and /idc/cs/; the web root is
    // deeper, so request URIs need fix-up. Equal roots such as /cs/ and /cs/ need none.
    String contextRootFixedUp = fixUpRelativePathForTesting(servletData.m_contextRoot);
    // relative web root is a subdirectory of context root
    if (relativeWebRootFixedUp.startsWith(contextRootFixedUp) &&
        (relativeWebRootFixedUp.length() > contextRootFixedUp.length()))
    {
      servletData.m_uriFixUpRequired = true;
    }

    // only the lowercase version is stashed in servlet data
    servletData.m_relativeWebRoot = relativeWebRoot.toLowerCase();
    ServletContext servletContext = servletData.m_servletContext;
    if (checkAppServerPlatform("WebLogic"))
    {
      try
      {
        // A missing method throws NoSuchMethodException, which the catch below turns into a
        // ServletException.
        Method getWarInstanceMethod = servletContext.getClass().getDeclaredMethod("getWarInstance");
        Object warObj = null;
        if(getWarInstanceMethod != null)
        {
          getWarInstanceMethod.setAccessible(true);
          warObj = getWarInstanceMethod.invoke(servletContext);
        }
        if(warObj != null)
        {
          // only the default mapping is supported, not wildcard mapping with a prefix
          Object[] args = new Object[]{webLayoutDir, wildCardTest};
          Class[] paramTypes = new Class[]{String.class, String.class};
          
          Class warObjClass = warObj.getClass();
          // addVirtualDirectory(String, String) is looked up on the runtime class; if it is not
          // found, nothing is mapped and no error is raised.
          Method addVirtualDirectoryMethod = ClassHelperUtils.findMatchingMethod(warObjClass, 
                                                                                         "addVirtualDirectory", 
                                                                                         paramTypes, 
                                                                                         args, 
                                                                                         false);
          if (addVirtualDirectoryMethod != null)
          {
              // Maps every path under the context to the weblayout directory; the message goes to
              // standard output.
              addVirtualDirectoryMethod.invoke(warObj, args);
              String msg = "Added virtual directory for matching pattern '" 
                + wildCardTest + "' for context root " + servletData.m_contextRoot 
                + " mapping to path " + webLayoutDir;
              System.out.println(msg);
          }
        }
      }
      catch (Exception e)
      {
        ServletException servletExcep =
            new ServletException("Error retrieving method getWarInstance on ServletContext");
        servletExcep.initCause(e);
        throw servletExcep;
      }
    }
  }

  /**
   * Publishes the integrate object and web key in IdcClassLoaderConfigurations.m_configurations
   * under the server's lookup key, so code outside the servlet can reach a running server. Does
   * nothing for a server without an integrate object.
   */
  public static void registerIntegrateObjectForExternalUse(CalvoNorData servletData, 
                                                           String serverType)
  {
    if (servletData.m_integrateObject == null)
    {
      return;
    }

    // Register the integrate object (IdcIntegrateWrapper) with the
    // IdcClassLoaderConfigurations.m_configurations map.
    String configKey = servletData.m_lookupKey;
    // once created, we'll reuse same info object
    Map contentServerConfig = IdcClassLoaderConfigurations.m_configurations
                                  .get(configKey);
    if (contentServerConfig == null)
    {
      contentServerConfig = new Hashtable();
      IdcClassLoaderConfigurations.m_configurations.put(configKey,
                                                        contentServerConfig);
    }
    contentServerConfig.put("IntegrateWrapper", 
                            servletData.m_integrateObject);
    String webKey = createWebKey(servletData.m_relativeWebRoot, serverType);
    contentServerConfig.put("WebKey", webKey);
  }

  /**
   * Removes the whole entry for the lookup key, web key included.
   */
  public static void unregisterIntegrateObjectForExternalUse(CalvoNorData servletData)
  {
    IdcClassLoaderConfigurations.m_configurations.remove(
      servletData.m_lookupKey);
  }

  /**
   * Example: cs becomes /cs/ and /cs/ is unchanged, so a prefix test compares whole segments and
   * /cs/ cannot match /csx/.
   */
  public static String fixUpRelativePathForTesting(String path)
  {
    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }
    if (!path.endsWith("/"))
    {
      path = path + "/";
    }
    return path;
  }

  /**
   * Runs an integrate method on the request's owning server when one is known. Otherwise, with
   * F_ALLOW_EXECUTE_ALL_CONFIGS, it tries each non-admin server that can take requests, pointing
   * the request at each in turn. Without that flag nothing runs.
   */
  public static void executeContentServerIntegrateMethod(
    CalvoNorRequest idcRequest, String method, int flags) 
    throws IOException
  {
    CalvoNorData ownerServletData = idcRequest.getCurrentConfigOwner();
    if (ownerServletData != null)
    {
      executeContentServerIntegrateMethodOnConfig(method, idcRequest,
                                                  ownerServletData);
      return;
    }
    // Example: flags 3 fans out and stops at the first server that handles the request; flags 1
    // tries every server.
    if ((flags & F_ALLOW_EXECUTE_ALL_CONFIGS) != 0)
    {
      List<CalvoNorData> servletContextList = m_listOfServers;
      if (servletContextList == null)
      {
        return;
      }
      CalvoNorData originalServletData = idcRequest.m_servletConfig;
      boolean gotOwner = false;
      for (CalvoNorData servletData : servletContextList)
      {
        idcRequest.m_servletConfig = servletData;
        if (!servletData.m_serverType.equals("admin"))
        {
          if (servletData.m_canReceiveRequests)
          {
            executeContentServerIntegrateMethodOnConfig(method, 
                                                        idcRequest,
                                                        servletData);
          }
        }
        // if HTTP response has been sent or OwningRelativeWebRoot has been
        // written as a request attribute, then we determine that this
        // servlet data is the owner
        if (((flags & F_EXECUTE_ONLY_IF_NO_OWNER) != 0) &&
            isHandledRequest(idcRequest))
        {
          idcRequest.setCurrentConfigAsOwner();
          gotOwner = true;
          break;
        }
      }
      // if request has not been handled, then we preserve the
      // original servlet data
      if (!gotOwner)
      {
        idcRequest.m_servletConfig = originalServletData;
      }
    }
  }

  public static boolean isHandledRequest(CalvoNorRequest idcRequest)
  {
    return (idcRequest.getResponseSent()) 
      || (idcRequest.getRequestAttribute("OwningRelativeWebRoot")!= null);
  }

  /**
   * Points the request at this server first, then invokes the method only if the server has an
   * integrate object and is running; otherwise the call does nothing. Reflection errors become
   * IOException naming the method.
   */
  public static void executeContentServerIntegrateMethodOnConfig(
    String methodName, CalvoNorRequest idcRequest, 
    CalvoNorData servletData) throws IOException
  {
    idcRequest.m_servletConfig = servletData;
    try
    {
      Object integrateObject = servletData.m_integrateObject;
      
      if ((integrateObject != null) & servletData.m_isRunning)
      {
        ClassHelperUtils.executeMethodWithArgs(integrateObject, methodName, idcRequest);
      }
    }
    catch (Exception e)
    {
      throw ClassHelperUtils.convertToIOException(e, methodName);
    }
  }

  /**
   * Builds the IdcAuthorization map for an authenticated request. It holds the parameters named in
   * m_authPropKeys when isauthenticated is 1, plus unmappedgroups. Requests without a session or
   * user principal are left unchanged.
   */
  public static void checkAndExtractAuthentication(CalvoNorRequest idcRequest)
    throws ServletException
  {
    // Held false, so the session copy is neither read nor written and the map is rebuilt on every
    // request.
    boolean useSessionObject = false;
    // if there is no session, it is too costly to create one
    HttpSession session = idcRequest.getSession();
    if (session == null)
    {
      return;
    }
    // if there is no remote user, then authorization processing is not needed
    Principal userPrincipal 
      = ((HttpServletRequest)idcRequest.m_request).getUserPrincipal();
    if (userPrincipal == null)
    {
      return;
    }

    Object isAuthenticatedObj = idcRequest.m_params.get("isauthenticated");
    boolean hasAuthObject = false;
    boolean thisRequestWasJustAuthenticated 
      = ((isAuthenticatedObj != null) && isAuthenticatedObj.equals("1"));
    // are we reusing the same authorization object across requests?
    if (!thisRequestWasJustAuthenticated && useSessionObject)
    {
      Object authorizationPropsObj = session.getAttribute("IdcAuthorization");
      if (authorizationPropsObj != null)
      {
        hasAuthObject = true;
        idcRequest.m_params.put("IdcAuthorization", authorizationPropsObj);
      }
    }
    if (!hasAuthObject)
    {
      Map authorizationProps = new HashMap();
      if (thisRequestWasJustAuthenticated)
      {
        for (int i = 0; i < m_authPropKeys.length; ++i)
        {
          String key = m_authPropKeys[i];
          Object val = idcRequest.m_params.get(key);
          if (val != null)
          {
            authorizationProps.put(key, val);
          }
        }
      }
      Subject subject;
      try
      {

        // The Subject comes from SubjectUtil of the security library, called by reflection; any
        // failure stops the request with a ServletException.
        Class cl = Class.forName("oracle.security.jps.util.SubjectUtil");
        subject = (Subject)ClassHelperUtils.executeStaticMethod(cl, "getCurrentSubject", null, null);

      }
      catch (Exception se)
      {
        ServletException sExcep =
            new ServletException("Error getting Subject");
        sExcep.initCause(se);
        throw sExcep;
      }
      Set<Principal> principals = subject.getPrincipals();
      List<String> unmappedGroups = new ArrayList<String>();
      for (Principal p : principals)
      {
        String className = p.getClass().getName();
        // Group detection goes by class name only, in any case; e.g. a principal class named
        // SomeGroupImpl counts while SomeUserImpl does not.
        if (className.toLowerCase().indexOf("group") >= 0)
        {
          String group = p.getName();
          unmappedGroups.add(group);
        }
      }
      authorizationProps.put("unmappedgroups", unmappedGroups);
      if (useSessionObject)
      {
        session.setAttribute("IdcAuthorization", authorizationProps);
      }
      idcRequest.m_params.put("IdcAuthorization", authorizationProps);
    }
  }

  public static boolean isSuperUser(CalvoNorRequest request) 
  {
    // the weblogic user is treated as super user
    String curLoginUser = (String)request.getRequestAttribute("auth-user");
    // Compares the auth-user attribute exactly, so a differently cased name is not a super user.
    return ((curLoginUser != null) && curLoginUser.equals("weblogic"));
  }

  /**
   * Sets the include servlet path attribute when the request names its own servletpath, when the
   * server needs URI fix-up, or when there is no server data. A default path under /groups/ is
   * used only for the super user. A missing path, or one containing /web-inf/ in any case, becomes
   * /invalidpath.htm. Example: default /groups/a/x.htm for an ordinary user gives
   * /invalidpath.htm.
   */
  public static void fixupUriPath(CalvoNorRequest request, 
                                  String defaultServletPath)
    throws ServletException
  {
    CalvoNorData servletData = request.m_servletConfig;
    String servletPath = (String)request.getLocalParameter("servletpath");
    boolean needFixup = (servletData == null) 
                          || servletData.m_uriFixUpRequired;
    if (servletPath != null)
    {
      needFixup = true;
    }
    if (needFixup)
    {
      if ((servletPath == null) && (defaultServletPath != null))
      {
        String testSecurityPath = FileUtils.directorySlashes(defaultServletPath);
        if (isSuperUser(request) || (testSecurityPath.indexOf("/groups/") < 0))
        {
          servletPath = defaultServletPath;
        }
      }
      // fall back to an unrecognized but safe path
      if ((servletPath == null) || 
            FileUtils.directorySlashes(servletPath.toLowerCase())
             .contains("/web-inf/"))
      {
        servletPath = "/invalidpath.htm";
      }
      request.setRequestAttribute("javax.servlet.include.servlet_path", 
                                  servletPath);
    }
  }


  /**
   * Copies the domain name into IdcDomainName, then walks from the domain's security configuration
   * to its default realm. Any failure becomes a ServletException.
   */
  public static void extractMBeanProperties(CalvoNorData calvoNorConfig) 
    throws ServletException
  {
    try
    {
      ObjectName domainObjectName = new ObjectName(
        "com.bea:Name=workshop,Type=Domain");

      MBeanServer server = getMBeanServer(calvoNorConfig);
      copyStringAttribute(server, domainObjectName, "Name", "IdcDomainName", 
                          null, calvoNorConfig);

      Object securityConfigNameObj
        = server.getAttribute(domainObjectName, "SecurityConfiguration");
      ObjectName securityConfigName = null;
      if (securityConfigNameObj instanceof ObjectName)
      {
        securityConfigName = (ObjectName)securityConfigNameObj;
      }
      if (securityConfigName != null)
      {
        Object o = server.getAttribute(securityConfigName, "DefaultRealm");
        if (o instanceof ObjectName)
        {
          ObjectName defaultRealmObjectName = (ObjectName)o;
          Object oVal = server.getAttribute(defaultRealmObjectName, "Name");
          if (oVal instanceof String)
          {
            // the realm name is not stored
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new ServletException("Failed to extract MBean Properties", e);
    }
  }

  /**
   * Stores the attribute only when it is a String. Any other type falls back to defVal, and
   * nothing is stored when that is null.
   */
  static void copyStringAttribute(MBeanServer server, ObjectName objName,
          String lookupKey, String storageKey, String defVal,
          CalvoNorData calvoNorConfig)
    throws  ReflectionException, MBeanException, InstanceNotFoundException,
             AttributeNotFoundException
  {
    Object o = server.getAttribute(objName, lookupKey);
    String val = defVal;
    if (o instanceof String)
    {
     val = (String)o;
    }
    if (val != null)
    {
      calvoNorConfig.setAttribute(storageKey, val);
    }
  }

  /**
   * Copies all init parameters into props, overwriting existing keys.
   */
  public static void loadProperties(Map props, ServletConfig config)
  {
    Enumeration names = config.getInitParameterNames();
    while (names.hasMoreElements())
    {
      String key = (String)names.nextElement();
      String val = config.getInitParameter(key);
      props.put(key, val);
    }
  }
  
  /**
   * Null when unset, otherwise the attribute's toString.
   */
  public static String getConfigString(CalvoNorData servletData, String key)
  {
    Object result = servletData.getAttribute(key);
    return (result != null) ? result.toString() : null;
  }

  /**
   * A missing value gives defVal; other values follow StringUtils.convertToBool.
   */
  public static boolean getConfigBoolean(CalvoNorData servletData, 
                                          String key, boolean defVal)
  {
    String strResult = getConfigString(servletData, key);
    return StringUtils.convertToBool(strResult, defVal);
  }
  
  /**
   * Looks for the key in order: local request parameters, request attributes, request headers,
   * then the server's attributes, or the context init parameters when the request has no server
   * data. The first non-null value wins and is returned as a string.
   */
  public static String searchForValue(CalvoNorRequest request, String key)  
  {
    Object retObject = request.getLocalParameter(key);
    if (retObject == null)
    {
      retObject = request.getRequestAttribute(key);
    }
    if (retObject == null)
    {
      retObject = request.getRequestHeader(key);
    }
    if (retObject == null)
    {
      CalvoNorData servletData = request.getServletConfig();
      if (servletData != null)
      {
        retObject = servletData.getAttribute(key);
      }
      else if (request.m_servletContext != null)
      {
        retObject = request.m_servletContext.getInitParameter(key);
      }
    }
    return (retObject != null) ? retObject.toString() : null;
  }

  public static boolean searchForBoolean(CalvoNorRequest request, 
                                         String key, boolean defVal)
  {
    String strVal = searchForValue(request, key);
    return StringUtils.convertToBool(strVal, defVal);
  }

  /**
   * Handles startServer, stopServer, getServerStatus and setNeedsRestart for the server named by
   * AdministratedServerKey. Status is read under the server's lock, re-read after a start or stop,
   * and written to out with the last exception if any. An unknown action leaves didAction false.
   */
  public static void executeServletAction(CalvoNorData servletData, 
                                          String action, Map in, Map out)
    throws IOException, ServletException
  {
    Map<String,String> administratedServerProperties 
      = (Map<String,String>)servletData.getAttribute("AdministratedServerProperties");
    // The key is taken from AdministratedServerProperties, then the server's local attributes,
    // then its attributes; see getServletInputKey.
    String serverKey = getServletInputKey("AdministratedServerKey", 
                                          administratedServerProperties, 
                                          servletData);
    CalvoNorData serverToActOn = null;
    boolean isSuccess = false;
    boolean reloadCurrentStatus = false;
    boolean isRunning = false;
    boolean needsRestart = false;
    boolean isStarting = false;
    boolean isError = false;
    boolean isFound = false;
    boolean didAction = false;
    Exception excep = null;

    if (serverKey != null)
    {
      serverToActOn = m_registeredServers.get(serverKey);
    }
    if (serverToActOn != null)
    {
      isFound = true;
      synchronized (serverToActOn)
      {
        isRunning = serverToActOn.m_isRunning;
        needsRestart = serverToActOn.m_needsRestart;
        isStarting = serverToActOn.m_isStarting;
        isError = serverToActOn.m_hasStartUpError;
        excep = serverToActOn.m_lastError;
      }
    }

    if (action.equals("startServer"))
    {
      // A start is attempted only for a found server that is neither running nor starting;
      // otherwise isSuccess stays false while didAction is still true.
      if (isFound && !isRunning && !isStarting)
      {
        reloadCurrentStatus = true;
        // out doubles as initData, so DefaultContextRoot and the other values chosen during the
        // start are returned to the caller.
        if (startAndConfigureServer(serverToActOn, out))
        {
          isSuccess = true;
        }
        // Logs startup errors queued by this attempt, unless reporting already happened earlier.
        reportInitErrors(servletData.m_servletContext);
      }
      didAction = true;
    }
    else if (action.equals("stopServer"))
    {
      // Stop needs a running server; the collection rounds below give the cleared class loader a
      // chance to be collected before status is reported.
      if (isFound && isRunning)
      {
        stopServer(serverToActOn);
        // try to force the jvm to remove all garbage
        for (int i = 0; i < 20; ++i)
        {
          try
          {
            Thread.sleep(100);
          }
          catch (Exception e){}
          System.gc();
        
          if ((i % 10) == 0)
          {
            System.runFinalization();
          }
        }
        System.runFinalization();

        isSuccess = true;
        reloadCurrentStatus = true;
      }
      didAction = true;
    }
    else if (action.equals("getServerStatus"))
    {
      // Status only; the values read above are returned unchanged.
      didAction = true;
      isSuccess = true;
    }
    else if (action.equals("setNeedsRestart"))
    {
      didAction = true;
      if (isFound)
      {
        isSuccess = true;
        serverToActOn.m_needsRestart = true;
        // reload is not needed, of course
        needsRestart = true;
      }
    }
    // True only after a start or stop attempt on a found server.
    if  (reloadCurrentStatus)
    {
      synchronized (serverToActOn)
      {
        isRunning = serverToActOn.m_isRunning;
        needsRestart = serverToActOn.m_needsRestart;
        isStarting = serverToActOn.m_isStarting;
        isError = serverToActOn.m_hasStartUpError;
        excep = serverToActOn.m_lastError;
      }
    }

    // Booleans are written as the strings true or false.
    out.put("didAction", "" + didAction);
    out.put("isSuccess", "" + isSuccess);
    out.put("isFound", "" + isFound);
    out.put("isRunning", "" + isRunning);
    out.put("needsRestart", "" + needsRestart);
    out.put("isStarting", "" + isStarting);
    out.put("isError", "" + isError);
    if (excep != null)
    {
      out.put("exception", excep);
    }
  }

  /**
   * Precedence: the in map, then the server's local attributes, then its attributes. Returns the
   * value's toString, or null.
   */
  public static String getServletInputKey(String key, Map in, 
                                          CalvoNorData servletData)
  {
    Object val = null;
    if (in != null)
    {
      val = in.get(key);
    }
    if (val == null)
    {
      val = servletData.m_localAttributes.get(key);
    }
    if (val == null)
    {
      val = servletData.getAttribute(key);
    }

    String strVal = null;
    if (val != null)
    {
      strVal = val.toString();
    }
    return strVal;
  }

  /**
   * Maps a fixed set of key names to HTTP request facts; e.g. uri gives the request URI and
   * ishttps gives 1 or 0. Unknown keys and non-HTTP requests give null, and numeric values come
   * back as strings.
   */
  public static String getSpecialRequestValue(CalvoNorRequest request, 
                                              String key)
  {
    String val = null;

    HttpServletRequest httpRequest = null;
    if (request.m_request instanceof HttpServletRequest)
    {
      httpRequest = (HttpServletRequest)request.m_request;
    }
    if (httpRequest != null)
    {
      if (key.equals("context-path"))
      {
        val = httpRequest.getContextPath();
      }
      else if (key.equals("method"))
      {
        val = httpRequest.getMethod();
      }
      else if (key.equals("uri"))
      {
        val = httpRequest.getRequestURI();
      }
      else if (key.equals("query"))
      {
        val = httpRequest.getQueryString();
      }
      else if (key.equals("auth-user"))
      {
        val = httpRequest.getRemoteUser();
      }
      else if (key.equals("auth-type"))
      {
        val = httpRequest.getAuthType();
      }
      else if (key.equals("serverport"))
      {
        val = "" + httpRequest.getServerPort();
      }
      else if (key.equals("remote-port"))
      {
        val = "" + httpRequest.getRemotePort();
      }
      else if (key.equals("remoteip"))
      {
        // Concatenating with an empty string turns a null address or name into the text null.
        val = "" + httpRequest.getRemoteAddr();
      }
      else if (key.equals("servername"))
      {
        val = "" + httpRequest.getServerName();
      }
      else if (key.equals("responseencoding"))
      {
        val = request.m_response.getCharacterEncoding();
      }
      else if (key.equals("ishttps"))
      {
        val = httpRequest.isSecure() ? "1" : "0";
      }
      else if (key.equals("sessionid"))
      {
        val = httpRequest.getRequestedSessionId();
      }
    }
    return val;
  }

  /**
   * Only responseencoding is settable: it sets the response character encoding and returns true.
   * Every other key returns false.
   */
  public static boolean checkSetSpecialValue(CalvoNorRequest request, 
                                             String key, Object val)
  {
    boolean retVal = false;
    if (key.equals("responseencoding"))
    {
      request.m_response.setCharacterEncoding((String)val);
      retVal = true;
    }
    return retVal;
  }

  /**
   * Supports server-software, from the container's server info, and servlet-logs-to-console; other
   * keys give null.
   */
  public static String getSpecialConfigValue(CalvoNorData servletData, 
                                             String key)
  {
    String val = null;
    if (key.equals("server-software"))
    {
      val = servletData.m_servletContext.getServerInfo();
    }
    else if (key.equals("servlet-logs-to-console"))
    {
      // this is specific to WebLogic
      val = System.getProperty("wlw.logErrorsToConsole");
    }
    return val;
  }

  /**
   * Null for non-HTTP requests or a missing header.
   */
  public static String getHeaderValue(CalvoNorRequest request, String key)
  {
    String retVal = null;
    if (request.m_request instanceof HttpServletRequest)
    {
      HttpServletRequest httpRequest 
        = (HttpServletRequest)request.m_request;
      retVal = httpRequest.getHeader(key);
    }
    return retVal;
  }
  
  /**
   * Debug dump: prints the web server's UseHeaderEncoding attribute and all of its attributes to
   * standard output, while the extra dumps stay off through constant flags. Exceptions are
   * printed, not thrown.
   */
  public static void getMbeanData(CalvoNorData servletConfig) 
  {
    boolean doOldStuff = false;
    MBeanServer server = null;
    
    try
    {
      server = ServletUtils.getMBeanServer(servletConfig);
      if (server != null)
      {
        ObjectName rs = new ObjectName(
          "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

        ObjectName serverConfig = (ObjectName)server.getAttribute(rs, "ServerConfiguration");

        ObjectName webServer = (ObjectName)server.getAttribute(serverConfig, "WebServer");


        Object val = server.getAttribute(webServer, "UseHeaderEncoding");
        System.out.println("UserHeaderEncoding=" + val);

        dumpMBeanInfo(server, webServer);
        if (doOldStuff)
        {
          ObjectName domainObjectName = new ObjectName(
            "com.bea:Name=workshop,Type=Domain");
          boolean doMoreDebug = false;
          if (doMoreDebug)
          {
            dumpMBeanInfo(server, domainObjectName);
            dumpMBeanAttribute(server, domainObjectName, "Servers");
          }

          ObjectName securityObjectName = new ObjectName(
            "com.bea:Name=workshop,Type=SecurityConfiguration");

          if (doMoreDebug)
          {
            dumpMBeanAttribute(server, securityObjectName, "DefaultRealm");
          }

          // these for configuration of servlet mapping
          ObjectName webAppObjectName = new ObjectName(
            "com.bea:ServerRuntime=cgServer,Name=IdcHttpServlet,ApplicationRuntime=IntroTutorial_EAR,Type=ServletRuntime,WebAppComponentRuntime=cgServer_/trunk");

          ObjectName appObjectName = new ObjectName(
            "com.bea:ApplicationRuntime=IntroTutorial_EAR,Name=cgServer_/trunk,ServerRuntime=cgServer,Type=WebAppComponentRuntime");

          ObjectName appRuntimeObjectName = new ObjectName(
            "com.bea:Name=IntroTutorial_EAR,ServerRuntime=cgServer,Type=ApplicationRuntime");
          ObjectName serverRuntimeObjectName = new ObjectName(
            "com.bea:Name=cgServer,Type=ServerRuntime");
          ObjectName runtimeServerBean = new ObjectName(
            "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");

          // very verbose debug, but we want the info
          boolean doVerboseDebug = false;
          if (doVerboseDebug)
          {
            dumpMBeanInfo(server, webAppObjectName);
            dumpMBeanInfo(server, appObjectName);
            dumpMBeanInfo(server, appRuntimeObjectName);
            dumpMBeanInfo(server, serverRuntimeObjectName);
            dumpMBeanInfo(server, runtimeServerBean);
            dumpMBeanAttribute(server, runtimeServerBean, "ServerRuntime");
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Obtains the privileged MBean server through a PortableMBeanFactory created by reflection; any
   * failure propagates to the caller.
   */
  public static MBeanServer getMBeanServer(CalvoNorData servletConfig)
      throws Exception 
  {
      Class cl = ClassHelperUtils.createClass("oracle.as.jmx.framework.PortableMBeanFactory");
      Object portableMBeanFactory = ClassHelperUtils.createInstance(cl);
      MBeanServer runtimeMBeanServer = (MBeanServer)ClassHelperUtils.executeMethod(portableMBeanFactory, 
                                                                                   "getPrivilegedMBeanServer", null, null);

      return runtimeMBeanServer;
  }

  /**
   * Object names are expanded with dumpMBeanInfo, and arrays of them are expanded one by one.
   * Other values print as text, and null prints nothing.
   */
  public static void dumpMBeanAttribute(MBeanServer server, ObjectName name, 
                                        String attribute)
    throws ReflectionException, InstanceNotFoundException, 
           IntrospectionException, MBeanException, AttributeNotFoundException,
           IOException
  {
    System.out.println("==Dumping attribute " + attribute + " for ObjectName " 
      + name.getCanonicalName());
    Object o = server.getAttribute(name, attribute);
    if (o instanceof ObjectName)
    {
      dumpMBeanInfo(server, (ObjectName)o);
    }
    else if (o instanceof ObjectName[])
    {
      ObjectName[] oArray = (ObjectName[])o;
      for (int i = 0; i < oArray.length; ++i)
      {
        dumpMBeanInfo(server, oArray[i]);
      }
    }
    else if (o != null)
    {
      System.out.println(o.toString());
    }
  }


  /**
   * Prints one line per attribute as name~type=value. A failed read prints the exception, then the
   * line with an empty value. The builder is cleared after each line so values don't accumulate.
   */
  public static void dumpMBeanInfo(MBeanServer server, ObjectName name)
      throws ReflectionException, InstanceNotFoundException,
             IntrospectionException, AttributeNotFoundException,
             MBeanException, IOException
  {
      MBeanInfo info = server.getMBeanInfo(name);
      MBeanAttributeInfo[] attribInfo = info.getAttributes();
      System.out.println("**ObjectName=" + name.getCanonicalName());
      if (attribInfo != null)
      {
        StringBuilder strBuilder = new StringBuilder();
        for (int j = 0; j < attribInfo.length; ++j)
        {
          MBeanAttributeInfo ai = attribInfo[j];
          String type = ai.getType();
          {
            try
            {
              Object o = server.getAttribute(name, ai.getName());
              appendAttributeReport(strBuilder, o);
            }
            catch (Exception e)
            {
              System.out.println("Get Attribute exception " + e.toString());
            }
            System.out.println(ai.getName() + "~" + type + "=" 
              + strBuilder.toString());
            strBuilder.setLength(0);
          }
        }
      }
  }


  /**
   * Diagnostic: checks that the default data source yields a connection, printing autocommit only
   * when it is on, and logs any failure to the servlet context.
   */
  public static void testDataSource(ServletContext context)
  {
    try
    {
      InitialContext ctx = new InitialContext();
      DataSource ds = (DataSource)ctx.lookup(DEFAULT_DATA_SOURCE_NAME);
      Connection c = ds.getConnection();
      boolean isAutoCommit = c.getAutoCommit();
      if (isAutoCommit)
      {
        System.out.println("data source -- isAutoCommit=" + isAutoCommit);
      }
      c.close();
    }
    catch (Exception e)
    {
      context.log("Error getting data source", e);
    }

  }

  /**
   * Renders nested arrays recursively with commas, object names with an ObjectName: prefix, and
   * anything else with toString. Example: an array holding a and null renders as [a,null].
   */
  public static void appendAttributeReport(Appendable appendable,
                                            Object o)
    throws IOException
  {
    if (o == null)
    {
      appendable.append("null");
      return;
    }
    if (o instanceof Object[])
    {
      Object[] oArray = (Object[])o;
      appendable.append("[");
      for (int i = 0; i < oArray.length; ++i)
      {
        appendAttributeReport(appendable, oArray[i]);
        if (i < oArray.length - 1)
        {
          appendAttributeReport(appendable, ",");
        }
      }
      appendable.append("]");
    }
    else if (o instanceof ObjectName)
    {
      ObjectName oName = (ObjectName)o;
      appendable.append("ObjectName:");
      appendable.append(oName.getCanonicalName());
    }
    else
    {
      appendable.append(o.toString());
    }
  }

  /**
   * Asks the platform support object whether it runs on WebLogic; any other name, compared without
   * case, selects the other supported platform query. Reflection failures, including a missing
   * platform class, become ServletException.
   */
  public static boolean checkAppServerPlatform(String appServer)
    throws ServletException
  {
    String appServerMethod = null;

    if (appServer.equalsIgnoreCase("WebLogic"))
    {
      appServerMethod = "isWebLogic";
    }
    else
    {
      appServerMethod = "isJBoss";
    }

    try
    {
      Class cl = Class.forName("oracle.jrf.ServerPlatformSupportFactory");
      Object serverPlatformSupport = ClassHelperUtils.executeStaticMethod(cl, "getInstance", null, null);
      return (Boolean)ClassHelperUtils.executeMethod(serverPlatformSupport, appServerMethod, null, null);
    }
    catch (Exception se)
    {
      ServletException sExcep =
          new ServletException("Error getting Server Plaform");
      sExcep.initCause(se);
      throw sExcep;
    }
  }
    
  /**
   * When the query string sets IsJson to a true value, rejects URIs containing a script or
   * executable extension with a 400 response and then throws. The indexOf tests match anywhere
   * past the first character; e.g. /app/run.sh matches.
   */
  public static void validateJsonRequest(String uri, CalvoNorRequest request)
    throws ServletException, IOException
  {
    HttpServletRequest httpRequest = (HttpServletRequest)request.m_request;
    String queryString = httpRequest.getQueryString();    
    String isJsonFlagVal = getParamValue(queryString, "IsJson");  
    boolean isJsonReq = StringUtils.convertToBool(isJsonFlagVal, false);
    if ((isJsonReq) && ((uri.indexOf(".bat") > 0) || (uri.indexOf(".cmd") > 0) ||
                        (uri.indexOf(".exe") > 0) || (uri.indexOf(".sh") > 0) ||
                        (uri.indexOf(".vbs") > 0) || (uri.indexOf(".vbe") > 0) ||
                        (uri.indexOf(".wsh") > 0) || (uri.indexOf(".wsf") > 0) ||
                        (uri.indexOf(".hta") > 0)))
    {
      ServletException se = new ServletException("Client issued a malformed or illegal request.");
      HttpServletResponse response = (HttpServletResponse)request.m_response;
      response.sendError(HttpServletResponse.SC_BAD_REQUEST,se.getMessage());
      throw se;
    }
  }
  
  /**
   * Splits the raw query on & and = without URL decoding, then returns the value of the last pair
   * whose trimmed name matches exactly. Pairs without exactly one = are skipped, so a=b=c and a
   * bare IsJson give nothing. The contains test is only a quick reject. Example: IsJson=0&IsJson=1
   * gives 1.
   */
  public static String getParamValue (String queryString, String parameter)
  {
     //validate search parameters
    if (queryString == null || queryString.trim().isEmpty() ||
        !queryString.contains(parameter))
    {
      return null;
    }
    String[] keyValuePairs = queryString.split("&");
    Map<String, String> map = new HashMap<String,String>();

    for(String pair : keyValuePairs)
    {
      String[] entry = pair.split("=");
      if (entry.length == 2)
      {
        map.put(entry[0].trim(), entry[1].trim());
      }          
    }
    return map.get(parameter);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175591 $";
  }

  /**
   * True only when the system property oracle.fusion.appsMode is the string true in any case.
   */
  private static boolean isFusionAppsMode()
  {
    return Boolean.getBoolean("oracle.fusion.appsMode");
  }

  /**
   * Same rule, for the system property oracle.schema.consMode.
   */
  private static boolean isSchemaConsolidationEnabled()
  {
    return Boolean.getBoolean("oracle.schema.consMode");
  }


  /**
   * Retrieves the value of the specified environment property of the service in the specified web root.
   * 
   * @param webRoot the web key the service is registered under in m_servletConfigMap
   * @param name the property name to select the value of
   * @return the value of the property name in the webRoot service environment, or null if no such name exists
   */
  public static String getEnvironmentValue(String webRoot, String name)
  {
		String value = null;
		if (null != m_servletConfigMap) {
			{
				// The key must be the exact web key; e.g. /cs/ for a content server, while an
				// admin server is under /cs/cs-admin/pxs.
				CalvoNorData servletConfig = m_servletConfigMap.get(webRoot);
				if (null != servletConfig) {
					@SuppressWarnings("unchecked")
					Map<String, String> envProps = (Map<String, String>) servletConfig
							.getAttribute("SharedObjectsEnv");
					value = envProps.get(name);
				}
			}
		}
		return value;
 }

  /**
   * Validates all commonly used redirect URL parameters in the request.
   * <p>
   * The following parameters are checked:
   * <ul>
   *   <li>{@code success_url}</li>
   *   <li>{@code end_url}</li>
   * </ul>
   * URLs containing backslashes or control characters are rejected.
   * A redirect URL is considered valid when it is one of the following:
   * <ul>
   *   <li>a relative path</li>
   *   <li>an {@code http} or {@code https} URL, or one without a scheme, whose host, scheme and
   *   port match the current request</li>
   *   <li>an {@code http} or {@code https} URL, or one without a scheme, whose host is allowed
   *   by the whitelisted domains</li>
   * </ul>
   * Any other scheme is rejected.
   *
   * @param request the incoming HTTP request
   * @param whitelistDomains configured whitelist domains
   * @throws ServletException if a malformed or illegal redirect URL is detected
   * @throws IOException if the response error cannot be sent
   */
  public static void validateRedirectUrls(CalvoNorRequest request, String whitelistDomains)
    throws ServletException, IOException
  {
    boolean isValid = true;
    HttpServletRequest httpRequest = (HttpServletRequest)request.m_request;
    String[] redirectParams = {"success_url", "end_url"};
    for (String redirectParam : redirectParams)
    {
      // Only the first value of each parameter is checked, and blank values are skipped.
      String redirectUrl = getRequestParameterIgnoreCase(httpRequest, redirectParam);
      if (redirectUrl != null && !redirectUrl.trim().isEmpty())
      {
        if (!isRedirectUrlWhitelisted(redirectUrl, whitelistDomains, httpRequest))
        {
          isValid = false;
          break;
        }
      }
    }

    // sendError has already committed an error response when the exception reaches the caller.
    if (!isValid)
    {
      ServletException se = new ServletException("Malformed or Illegal Redirect Request.");
      HttpServletResponse response = (HttpServletResponse)request.m_response;
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, se.getMessage());
      throw se;
    }
  }

  /**
   * Same as {@link #validateRedirectUrls(CalvoNorRequest, String)}.
   *
   * @param request the incoming HTTP request
   * @param whitelistDomains configured whitelist domains
   * @throws ServletException if a malformed or illegal redirect URL is detected
   * @throws IOException if the response error cannot be sent
   */
  public static void validateEndUrl(CalvoNorRequest request, String whitelistDomains)
    throws ServletException, IOException
  {
    validateRedirectUrls(request, whitelistDomains);
  }

  /**
   * Validates a redirect URL for allowed HTTP/HTTPS targets.
   * Relative paths are allowed. HTTP/HTTPS are allowed only for:
   * <ul>
   *   <li>the current request host, scheme and port (scheme and port are checked when provided by redirect URL)</li>
   *   <li>whitelisted hosts from the provided configuration</li>
   * </ul>
   *
   * @param redirectUrl redirect URL from request parameters
   * @param whitelistDomains pipe-separated whitelist pattern string (supports * prefix wildcard)
   * @param request optional request used to compare redirect host/port with current request host/port
   * @return true when redirect URL is allowed; false otherwise
   */
  public static boolean isRedirectUrlWhitelisted(String redirectUrl, String whitelistDomains,
                                                 HttpServletRequest request)
  {
    boolean isWhitelisted = true;
    try
    {
      String trimmedRedirectUrl = redirectUrl.trim();
      // Backslashes and control characters are refused before parsing; e.g. a URL with an embedded
      // tab or newline fails here.
      if (trimmedRedirectUrl.indexOf('\\') >= 0 || containsControlCharacters(trimmedRedirectUrl))
      {
        return false;
      }

      // A parse error reaches the catch below and rejects the URL.
      URI uri = new URI(trimmedRedirectUrl);

      // Examples: /home?x=1 has no scheme, authority or host and passes as relative. //a.test/p
      // has a host but no scheme and is checked like http. mailto:x has a non-HTTP scheme and
      // fails.
      String scheme = uri.getScheme();
      String host = uri.getHost();
      String authority = uri.getRawAuthority();

      // Relative path style URLs are allowed.
      if (scheme == null && authority == null && host == null)
      {
        return true;
      }

      if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
      {
        return false;
      }

      // Also covers opaque HTTP URLs such as http:foo, whose host is null.
      if (host == null || host.trim().isEmpty())
      {
        return false;
      }

      if (request != null)
      {
        String requestHost = request.getServerName();
        String requestScheme = request.getScheme();
        int requestPort = request.getServerPort();
        int redirectPort = uri.getPort();

        boolean sameScheme = (scheme == null || requestScheme == null ||
                             requestScheme.equalsIgnoreCase(scheme));
        boolean samePort = (redirectPort == -1 || requestPort <= 0 ||
                           redirectPort == requestPort);

        if (requestHost != null && requestHost.equalsIgnoreCase(host) && sameScheme && samePort)
        {
          return true;
        }
      }

      // Hosts other than the request host must match a built-in pattern or the configured list.
      isWhitelisted = isHostWhitelisted(host, whitelistDomains);
    }
    catch (Exception e)
    {
      isWhitelisted = false;
    }

    return isWhitelisted;
  }

  /**
   * Validates end URL against whitelist domains.
   * This overload does not compare with request host/port and acts as whitelist-only validation.
   *
   * @param endUrl the URL from request parameter
   * @param whitelistDomains pipe-separated whitelist pattern string (supports * prefix wildcard)
   * @return true when endUrl is valid according to validation rules
   */
  public static boolean isEndUrlWhitelisted(String endUrl, String whitelistDomains)
  {
    return isRedirectUrlWhitelisted(endUrl, whitelistDomains, null);
  }

  private static String getRequestParameterIgnoreCase(HttpServletRequest request, String parameterName)
  {
    // Parameter names are treated case-insensitively for security validation.
    Map<String,String[]> parameterMap = request.getParameterMap();
    for (Map.Entry<String,String[]> entry : parameterMap.entrySet())
    {
      if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(parameterName))
      {
        String[] values = entry.getValue();
        if (values != null && values.length > 0)
        {
          // Only the first of repeated values is returned. A matching parameter with no values
          // gives null and ends the search.
          return values[0];
        }
        return null;
      }
    }

    return null;
  }

  /**
   * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, including tab, CR and LF.
   */
  private static boolean containsControlCharacters(String value)
  {
    for (int i = 0; i < value.length(); i++)
    {
      if (Character.isISOControl(value.charAt(i)))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The host is lowercased with the root locale, so matching does not depend on the default
   * locale. Two built-in patterns are always included, and configured patterns are split on '|',
   * trimmed, with empty ones dropped. Example: " *.a.test | b.test " yields *.a.test and b.test.
   */
  private static boolean isHostWhitelisted(String host, String whitelistDomains)
  {
    String normalizedHost = host.trim().toLowerCase(Locale.ROOT);

    Set<String> whitelist = Stream.concat(
        Stream.of("*cloud.example", "*vendor.example"),
        Optional.ofNullable(whitelistDomains)
      .map(d -> Arrays.stream(d.split("\\|")))
      .orElseGet(Stream::empty)
          .map(String::trim)
          .filter(s -> !s.isEmpty()))
          .collect(Collectors.toSet());

    return whitelist.stream().anyMatch(pattern -> matchesWhitelistedHost(normalizedHost, pattern));
  }

  /**
   * A leading * matches the bare domain and any subdomain: *.corp.test and *corp.test both reduce
   * to corp.test, matching corp.test and x.corp.test but not evilcorp.test. A lone * matches every
   * host. Any other pattern must equal the host, ignoring case.
   */
  private static boolean matchesWhitelistedHost(String host, String pattern)
  {
    if (pattern == null)
    {
      return false;
    }

    String normalizedPattern = pattern.trim().toLowerCase(Locale.ROOT);
    if (normalizedPattern.isEmpty())
    {
      return false;
    }

    if ("*".equals(normalizedPattern))
    {
      return true;
    }

    if (normalizedPattern.startsWith("*"))
    {
      String suffix = normalizedPattern.substring(1);
      // Dots after the star are dropped so both pattern styles compare against the same suffix.
      while (suffix.startsWith("."))
      {
        suffix = suffix.substring(1);
      }
      return !suffix.isEmpty() && (host.equals(suffix) || host.endsWith("." + suffix));
    }

    return host.equals(normalizedPattern);
  }

}
