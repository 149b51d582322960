/*
 * Seeds and configures an imaging system from a map of key/value settings. The map comes from a
 * properties file in the user's home, from environment variables, or from an auto-init file the
 * server points to. main and autoConfigure both load that map, turn the admin name into a
 * SecurityMember through ManageSecurity, then call init. init sends semicolon-separated connection
 * URI lists to configureConnections and other "config." keys to reflectively found IpmSystemConfig
 * setters. ManageSecurity keeps state (the new-system flag and session data) from setSecurity for
 * later calls, so setSecurity must run first. Two standalone helpers change schema or data through
 * the jdbc/IPMDS JNDI data source.
 */
package oracle.imaging.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.common.StringHelper;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

public class IpmSystemInit
{
  /**
   * Shared by every static method and by ManageSecurity.
   */
  private static Logger logger = Logger.getLogger("oracle.imaging.service");
  static final String newline = System.getProperty("line.separator");

  public IpmSystemInit()
  {
    logger = Logger.getLogger("oracle.imaging.service");
  }

  /**
   * Command-line path. It prefers ~/ipm-init.properties, otherwise builds the same map from
   * environment variables, opens a direct persistence unit, seeds admin rights manually and stores
   * connections as definitions rather than creating them through the connection service.
   */
  public static void main(String[] args) throws IOException,
      ImagingException
  {
    String userHome = System.getProperty("user.home");
    String fileSep = System.getProperty("file.separator");
    String fileName = userHome + fileSep + "ipm-init.properties";
    File propsFile = new File(fileName);

    Map<String, String> configVariables = new HashMap<String, String>();

    // When the file exists the environment is ignored entirely; loadFile upper-cases non-"config."
    // keys, so "ipm_ds" in the file is read as IPM_DS.
    if (propsFile.exists())
    {
      configVariables = loadFile(fileName);
    } else {

      String ipm_ds = System.getenv("IPM_DS");
      String ipm_schema_name = System.getenv("IPM_SCHEMA_NAME");
      String ipm_schema_pwd = System.getenv("IPM_SCHEMA_PWD");
      String ipm_admin = System.getenv("IPM_ADMIN");
      String repositories = System.getenv("IPM_REPOS");
      String bpelConnections = System.getenv("IPM_BPEL_CONFIG");
      // IPM_ADMIN and IPM_BPEL_CONFIG are optional; a null admin makes setSecurity return null,
      // and init then skips every connection key.
      if (ipm_ds == null || ipm_schema_name == null
          || ipm_schema_pwd == null || repositories == null)
        throw new RuntimeException(
            "IPM_DS, IPM_SCHEMA_NAME, IPM_SCHEMA_PWD, and IPM_REPOS environment variables required.");

      configVariables.put("IPM_DS", ipm_ds);
      configVariables.put("IPM_SCHEMA_NAME", ipm_schema_name);
      configVariables.put("IPM_SCHEMA_PWD", ipm_schema_pwd);
      configVariables.put("IPM_ADMIN", ipm_admin);
      // The lists are stored under the same keys a properties file would use, so init treats them
      // as connection lists rather than preference setters.
      configVariables.put("config.Repositories", repositories);
      configVariables.put("config.BpelConnections", bpelConnections);
    }

    InitEntityManager initEntityManager = null;

    // The finally block closes the entity manager factory even when seeding or init throws.
    try
    {
      initEntityManager = initDatabase(configVariables);
      String admin = configVariables.get("IPM_ADMIN");
      ManageSecurity manageSecurity = new ManageSecurity();
      SecurityMember securityMember = manageSecurity.setSecurity(
          admin, true);
      init(configVariables, securityMember, false, manageSecurity);
    } finally {
      if (initEntityManager != null)
        initEntityManager.closeEmf();
    }
  }
  
  /**
   * Reconciles the configured parameter-value size with the actual PARAMETER_VALUE column and
   * returns the size to use. Example: setting 500, column 1000 gives 1000 back (persisted when
   * init is true). Setting 40000, column 4000 on Oracle is capped to 32767 and the column is
   * altered to VARCHAR2(32767). Equal sizes change nothing. Errors are logged, not thrown.
   */
  public static int syncDBColumnLenghWithMBeanValue(int mBeanColumnSize, boolean init) {
    boolean isOracle=true;
    boolean isDB2=false;
    boolean isSQLServer=false;
    IpmSystemConfig config = new IpmSystemConfig();
    Connection dBconnection=null;
    // Holds the last size read from metadata; the 1000 default remains only if a failure occurs
    // before any column row is read.
    int dBColumnSize=1000;
    try
    {
      Context ctx = new InitialContext();
      DataSource dataSource=(DataSource)ctx.lookup("jdbc/IPMDS");
      dBconnection=dataSource.getConnection();
      String databaseProductName=dBconnection.getMetaData().getDatabaseProductName();
      // Product detection is by substring; if no dialect matches, a larger setting is returned
      // as-is and no DDL runs.
      isOracle=(databaseProductName.indexOf("Oracle") > -1);
      isDB2=(databaseProductName.indexOf("DB2") > -1);
      isSQLServer=(databaseProductName.indexOf("SQL Server") > -1);
      DatabaseMetaData metaData = dBconnection.getMetaData();
      // Null catalog and schema patterns mean every matching table in any schema yields a row, and
      // each row is compared against the already-adjusted size; with no rows the input size is
      // returned unchanged.
      ResultSet columns = metaData.getColumns(null, null, "AXF_SOLUTION_PARAMETERS", "PARAMETER_VALUE");
      while(columns.next()){
        dBColumnSize = columns.getInt("COLUMN_SIZE");
        logger.warning("AXF : Size of PARAMETER_VALUE column of AXF_SOLUTION_PARAMETERS table in the DB = " + dBColumnSize);
        logger.warning("AXF : Size of MBean AxfSolutionParamsValueSize = " + mBeanColumnSize);
        // Shrinking the column is refused: the setting is raised to the column size instead.
        if(mBeanColumnSize < dBColumnSize){
          mBeanColumnSize = dBColumnSize;
          logger.warning("AXF : Resetting the MBean AxfSolutionParamsValueSize since its value cannot be less than current DB column size = " + mBeanColumnSize + ". Reduction in PARAMETER_VALUE column size of AXF_SOLUTION_PARAMETERS table is not allowed.");
          if(init)
            config.setAxfSolutionParamsValueSize(mBeanColumnSize, true);
        }
        else if(mBeanColumnSize > dBColumnSize){
          logger.warning("AXF : MBean AxfSolutionParamsValueSize size is greater than DB column size");
          if(isOracle){
            // Oracle upper bound from the log text; the capped value is what the ALTER uses and
            // what is returned.
            if(mBeanColumnSize > 32767){
              mBeanColumnSize = 32767;
              logger.warning("AXF : Resetting the MBean AxfSolutionParamsValueSize since its value cannot be greater than max supported column size for Oracle = " + mBeanColumnSize);
              if(init)
                config.setAxfSolutionParamsValueSize(mBeanColumnSize, true);
            }
            logger.warning("AXF : Before the alter table DDL command to alter the COLUMN PARAMETER_VALUE in AXF_SOLUTION_PARAMETERS table");
            Statement statement= dBconnection.createStatement();
            statement.execute("ALTER TABLE AXF_SOLUTION_PARAMETERS MODIFY " +
            		"PARAMETER_VALUE VARCHAR2(" + mBeanColumnSize + ")");
            logger.warning("AXF : After the alter table command");
          }
          else if(isDB2){
            // DB2 upper bound, applied the same way before its ALTER ... SET DATA TYPE form.
            if(mBeanColumnSize > 32704){
              mBeanColumnSize = 32704;
              logger.warning("AXF : Resetting the MBean AxfSolutionParamsValueSize since its value cannot be greater than maximum supported column size for DB2 = " + mBeanColumnSize);
              if(init)
                config.setAxfSolutionParamsValueSize(mBeanColumnSize, true);
            }
            logger.warning("AXF : Before the alter table DDL command to alter the COLUMN PARAMETER_VALUE in AXF_SOLUTION_PARAMETERS table");
            Statement statement= dBconnection.createStatement();
            statement.execute("ALTER TABLE AXF_SOLUTION_PARAMETERS ALTER " +
                    "COLUMN PARAMETER_VALUE SET DATA TYPE VARCHAR(" + mBeanColumnSize + ")");
            logger.warning("AXF : After the alter table DDL command");
          }
          else if(isSQLServer){
            // SQL Server bound for NVARCHAR, applied the same way.
            if(mBeanColumnSize > 4000){
              mBeanColumnSize = 4000;
              logger.warning("AXF : Resetting the MBean AxfSolutionParamsValueSize since its value cannot be greater than maximum supported NVARCHAR size for SQL Server = " + mBeanColumnSize);
              if(init)
                config.setAxfSolutionParamsValueSize(mBeanColumnSize, true);
            }
            Statement statement= dBconnection.createStatement();
            logger.warning("AXF : Before the alter table DDL command to alter the COLUMN PARAMETER_VALUE in AXF_SOLUTION_PARAMETERS table");
            statement.execute("ALTER TABLE AXF_SOLUTION_PARAMETERS " +
            		"ALTER COLUMN PARAMETER_VALUE NVARCHAR(" + mBeanColumnSize + ")");
            logger.warning("AXF : After the alter table DDL command");
          }
        }
      }
    } catch (ImagingException ie)
    {
      logger.severe(ie.getMessage());
    } catch (SQLException sqle)
    {
      logger.severe(sqle.getMessage());
      try {
          // The message treats ORA-00910 as the ALTER exceeding what the database accepts; only
          // then is the column size returned, and only when init is true also stored.
          if(sqle.getMessage().contains("ORA-00910")){
              mBeanColumnSize = dBColumnSize;
              if(init){
                  logger.warning("AXF : Resetting the MBean AxfSolutionParamsValueSize value to " + dBColumnSize + " as extended datatype support is not enabled in the Oracle Database.");
                  config.setAxfSolutionParamsValueSize(dBColumnSize, true);
              }
          }
      } catch (ImagingException ie) {
          logger.severe(ie.getMessage());
      }
    } catch (NamingException ne) {
      logger.severe(ne.getMessage());
    } finally {
      if(dBconnection!=null){
        try
        {
          dBconnection.close();
        } catch (SQLException sqle)
        {
          logger.severe(sqle.getMessage());
        }
      }
    }
    return mBeanColumnSize;
  }
  
  /**
   * One-time data migration run only on Oracle and only while the UpdatedDocCreationDateToDATETIME
   * preference is false. Both updates run before the flag is set, so if either throws, the flag
   * stays false and a later call repeats both statements.
   */
  public static void updateDocCreationDateToDATETIME() {
      boolean isOracle=true;
      boolean isDB2=false;
      boolean isSQLServer=false;
      IpmSystemConfig config = new IpmSystemConfig();
      Connection dBconnection=null;
      try
      {
        Context ctx = new InitialContext();
        DataSource dataSource=(DataSource)ctx.lookup("jdbc/IPMDS");
        dBconnection=dataSource.getConnection();
        String databaseProductName=dBconnection.getMetaData().getDatabaseProductName();
        isOracle=(databaseProductName.indexOf("Oracle") > -1);
        isDB2=(databaseProductName.indexOf("DB2") > -1);
        isSQLServer=(databaseProductName.indexOf("SQL Server") > -1);
        if(isOracle && !config.getUpdatedDocCreationDateToDATETIME()){
            logger.warning("IPM Init : Before making all the 'Document Creation Date' search fields as DATETIME");
            Statement statement= dBconnection.createStatement();
            // Only search nodes without a field_id and parameters still typed DATE are changed, so
            // a repeat run touches no parameter already converted.
            statement.executeUpdate("update search_node set searchvaluetype = 7 , field_type = 'DATETIME' where parametername like 'Document Creation Date%' AND field_id is NULL");
            statement.executeUpdate("update search_parameter set searchvaluetype = 7 , field_type = 'DATETIME' where name like 'Document Creation Date%' AND field_type = 'DATE'");
            logger.warning("IPM Init : After making all the 'Document Creation Date' search fields as DATETIME");
            config.setUpdatedDocCreationDateToDATETIME(true);
            logger.warning("IPM Init: Setting the value of 'UpdatedDocCreationDateToDATETIME' to 'true' in preferences table");
        }
      } catch (ImagingException ie)
      {
        logger.severe(ie.getMessage());
      } catch (SQLException sqle)
      {
        logger.severe(sqle.getMessage());
      } catch (NamingException ne) {
        logger.severe(ne.getMessage());
      } finally {
        if(dBconnection!=null){
          try
          {
            dBconnection.close();
          } catch (SQLException sqle)
          {
            logger.severe(sqle.getMessage());
          }
        }
      }
    }

  /**
   * Server-side path. It does nothing unless the auto-init file exists, runs init only when
   * seeding reports a new system, and asks init to create connections through the connection
   * service. Every exception is caught and logged, so a failure never reaches the caller.
   */
  public static void autoConfigure()
  {
    try
    {
      ServerInfo serverInfo = ServerInfo.getServerInfo();
      File autoConfigFile = serverInfo.getAutoInitFile();
      if (autoConfigFile.exists())
      {
        logger.info("Start automatic configuration");
        Map<String, String> configVariables = loadFile(autoConfigFile.getAbsolutePath());
        String admin = configVariables.get("IPM_ADMIN");
        ManageSecurity manageSecurity = new ManageSecurity();
        SecurityMember securityMember = manageSecurity.setSecurity(admin, false);
        // setSecurity clears this flag when the system was already seeded, so rerunning with the
        // same file changes nothing.
        if (manageSecurity.isNewSystem())
        {
          init(configVariables, securityMember, true, manageSecurity);
        }
        logger.info("End automatic configuration");
      }
    } catch (Exception e)
    {
      logger.log(Level.SEVERE, "Error auto configuring Oracle WebCenter Content: Imaging", e);
    }
  }

  /**
   * IPM_DDL is optional and only takes effect for the two generation modes accepted in
   * getEmfProperties.
   */
  public static InitEntityManager initDatabase(Map<String, String> configVariables) throws ImagingException
  {
    String ipm_ds = configVariables.get("IPM_DS");

    String ipm_schema_name = configVariables.get("IPM_SCHEMA_NAME");

    String ipm_schema_pwd = configVariables.get("IPM_SCHEMA_PWD");

    String ipm_ddl = configVariables.get("IPM_DDL");

    return new InitEntityManager(ipm_ds, ipm_schema_name,
        ipm_schema_pwd, ipm_ddl);
  }

  /**
   * Keys are processed in HashMap order, so no order between preferences and connections holds.
   * Connection keys match case-insensitively and are skipped when securityMember is null; keys
   * without the "config." prefix, such as IPM_DS, are ignored here.
   */
  public static void init(Map<String, String> configVariables, SecurityMember securityMember,
      boolean initializeRepository, ManageSecurity manageSecurity) throws ImagingException
  {
    IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
    for (String key : configVariables.keySet())
    {
      String value = configVariables.get(key);

      // "Connections" has no "config." prefix, so it must be tested here or it would fall through
      // and be ignored.
      if (key.equalsIgnoreCase("config.Repositories")
          || key.equalsIgnoreCase("config.BpelConnections")
          || key.equalsIgnoreCase("Connections"))
      {
        if (securityMember != null && value != null && !value.isEmpty())
        {
          configureConnections(value, securityMember, initializeRepository, manageSecurity);
        }
      } else if (key.startsWith("config."))
      {
        if (value != null && !value.isEmpty())
        {
          setPreference(ipmSystemConfig, key, configVariables.get(key));
        }
      } 
    } 
  }

  /**
   * Turns "config.X" into a call of setX on IpmSystemConfig. Example: "config.Repositories"-style
   * key "config.MaxSize" becomes "setMaxSize", matched case-insensitively; the first match in
   * getMethods order wins and text after a second dot is dropped. An unknown name only logs a
   * warning.
   */
  private static void setPreference(IpmSystemConfig ipmSystemConfig, String prop, String value)
  {
    String methodName = "set" + prop.split("\\.")[1];

    Method setMethod = null;
    Object param = null;
    Method[] methods = IpmSystemConfig.class.getMethods();
    for (Method method : methods)
    {
      if (methodName.equalsIgnoreCase(method.getName()))
      {
        setMethod = method;
        break;
      }
    }
    if (setMethod == null)
    {
      StringBuffer msgBuilder = new StringBuffer();
      msgBuilder.append("Invalid IpmSystemConfig property:"
          + prop);
      logger.warning(msgBuilder.toString());
      return;
    }

    Class<?>[] paramTypes = setMethod.getParameterTypes();
    // Only the first parameter type drives conversion: String passes through, String[] splits on
    // ';', anything else needs a static valueOf(String), so "25" for an Integer setter becomes
    // Integer.valueOf("25").
    if (paramTypes[0] == String.class)
    {
      param = value;
    } else if (paramTypes[0] == String[].class)
    {
      param = value.split(";");
    } else
    {
      try
      {
        Method valueOfMethod = paramTypes[0].getMethod("valueOf", new Class<?>[]{String.class});
        param = valueOfMethod.invoke(null, value);
      } catch (Exception e)
      {
        StringBuffer msgBuilder = new StringBuffer();
        msgBuilder.append("Failed to set property " + prop
            + " with value " + value);
        logger.severe(msgBuilder.toString());
        ExceptionHandler.logAndIgnoreException(e);
        return;
      }
    }

    // Invocation failures are logged and ignored, so one bad preference never stops the remaining
    // keys.
    try
    {
      setMethod.invoke(ipmSystemConfig, new Object[] {param});
    }
    catch (Exception e)
    {
      ExceptionHandler.logAndIgnoreException(e);
    }
  }

  /**
   * Each ';'-separated entry becomes one connection. A malformed URI is logged and skipped, but an
   * ImagingException from storing or creating stops the remaining entries. With
   * initializeRepository the connection is created through ConnectionServiceImpl as
   * ManageSecurity's session user; otherwise it is stored directly as a definition owned by
   * adminUser.
   */
  private static void configureConnections(String value, SecurityMember adminUser,
      boolean initializeRepository, ManageSecurity manageSecurity) throws ImagingException
  {
    DefinitionManager<oracle.imaging.Connection> definitionManager = new DefinitionManager<oracle.imaging.Connection>(oracle.imaging.Connection.class);
    String[] uriStrings = value.split(";");
    oracle.imaging.Connection connection = null;
    for (String uriString : uriStrings)
    {
      try
      {
        URI uri = new URI(uriString);
        if (uri == null || uri.getScheme() == null)
        {
          logger.info("Invalid URI: " + uriString);
        } else
        {
          // A "bpel" scheme, in any case, yields a workflow connection; every other scheme is
          // treated as a repository type.
          if (uri.getScheme().equalsIgnoreCase("bpel"))
          {
            connection = parseBpelURI(uri);
          } else
          {
            connection = parseRepoURI(uri);
          }

          if (initializeRepository)
          {
            connection.getDetails().putAll(parseConnectionParams(uri));
            // getNewSessionData is set only by the non-manual setSecurity path, which
            // autoConfigure uses before reaching this branch.
            ConnectionServiceImpl service = new ConnectionServiceImpl(manageSecurity.getNewSessionData());
            service.isRepositoryConfigured(connection);
            Definition.Security security = new Definition.Security(
                manageSecurity.securityMember, true);
            List<Definition.Security> securityList = new ArrayList<Definition.Security>();
            securityList.add(security);
            connection.setSecurity(securityList);
            service.createConnection(connection);
          } else
          {
            List<Definition.Security> security = new ArrayList<Definition.Security>();
            security.add(new Definition.Security(adminUser, true));
            connection.setSecurity(security);
            definitionManager.storeDefinition(connection, null);
          }
        }
      } catch (URISyntaxException e)
      {
        StringBuffer msgBuilder = new StringBuffer();
        msgBuilder.append("Invalid Connection uri:" + uriString);
        logger.severe(msgBuilder.toString());
        ExceptionHandler.logAndIgnoreException(e);
      }
    }
  }

  private static oracle.imaging.Connection parseRepoURI(URI uri)
      throws URISyntaxException
  {
    String NAME_PARAM = "name";
    String SECONDARY_PARAM = "addr";

    oracle.imaging.Connection.Details details = new oracle.imaging.Connection.Details();
    String type = uri.getScheme().toUpperCase();
    // getPort returns -1 when the URI has no port; the port is then left empty and
    // repository.port is not stored.
    String port = uri.getPort() == -1 ? "" : String.valueOf(uri.getPort());
    details.put("repository.type", type);

    if (!StringHelper.isNullOrEmpty(uri.getHost()))
    {
      details.put("repository.machine", uri.getHost());
    }
    if (!StringHelper.isNullOrEmpty(port))
    {
      details.put("repository.port", port);
    }
    if (!StringHelper.isNullOrEmpty(uri.getPath()))
    {
      details.put("fsr.path", uri.getPath());
    }
    String nameStr = null;
    // Secondary entries keep their full "addr=..." text and are joined with ';'.
    String secondaryAddressList = "";
    if (!StringHelper.isNullOrEmpty(uri.getQuery()))
    {
      String[] params = uri.getQuery().split("&");
      for (String param : params)
      {
        String[] nvp = param.split("=");
        if (NAME_PARAM.equals(nvp[0]))
        {
          nameStr = nvp[1];
        } else if (SECONDARY_PARAM.equals(nvp[0]))
        {
          if (!secondaryAddressList.isEmpty())
          {
            secondaryAddressList += ";";
          }
          secondaryAddressList += param;
        }
      }
    }

    if (!secondaryAddressList.isEmpty())
    {
      details.put("repository.secondaries",
          secondaryAddressList);
    }

    if (nameStr == null || nameStr.isEmpty())
    {
      if (type.equals("UCM"))
      {
        nameStr = type + " " + uri.getHost() + (port.isEmpty() ? "" : ":" + port);
      } else
      {
        nameStr = uri.toString();
      }

    }

    oracle.imaging.Connection connection = new oracle.imaging.Connection(nameStr);
    connection.setProperties(new oracle.imaging.Connection.Properties(oracle.imaging.Connection.ConnectionType.REPOSITORY));
    connection.setDetails(details);
    return connection;
  }

  /**
   * Maps four known query names onto repository detail keys, skipping empty values and ignoring
   * unknown names; it builds and returns a new map and changes nothing else.
   */
  private static Map<String, String> parseConnectionParams(URI uri)
      throws URISyntaxException
  {
    String ADMIN_USER_PARAM = "adminUser";
    String ADMIN_PW_PARAM = "adminPassword";
    String NODE_PARAM = "node";
    String WEB_ADDRESS_PARAM = "webAddress";
    Map<String, String> connectionParams = new HashMap<String, String>();

    String[] params = uri.getQuery() == null ? new String[0] : uri.getQuery().split("&");

    for (String param : params)
    {
      String[] nvp = param.split("=");
      if (ADMIN_USER_PARAM.equals(nvp[0]))
      {
        if (!StringHelper.isNullOrEmpty(nvp[1]))
        {
          connectionParams.put("repository.serverAdmin", nvp[1]);
        }
      } else if (ADMIN_PW_PARAM.equals(nvp[0]))
      {
        if (!StringHelper.isNullOrEmpty(nvp[1]))
        {
          connectionParams.put("repository.serverAdminPw", nvp[1]);
        }
      } else if (NODE_PARAM.equals(nvp[0]))
      {
        if (!StringHelper.isNullOrEmpty(nvp[1]))
        {
          connectionParams.put("repository.node", nvp[1]);
        }
      } else if (WEB_ADDRESS_PARAM.equals(nvp[0]))
      {
        if (!StringHelper.isNullOrEmpty(nvp[1]))
        {
          connectionParams.put("repository.adminServerHttpAddress", nvp[1]);
        }
      }
    }
    return connectionParams;
  }

  private static oracle.imaging.Connection parseBpelURI(URI uri)
  {
    String NAME_PARAM = "name";

    oracle.imaging.Connection.Details details = new oracle.imaging.Connection.Details();

    String type = uri.getScheme().toUpperCase();
    String host = uri.getHost();
    String port = uri.getPort() == -1 ? "" : String.valueOf(uri.getPort());
    if ((StringHelper.isNullOrEmpty(host))
        || (StringHelper.isNullOrEmpty(port)))
    {
      if (!StringHelper.isNullOrEmpty(host))
        details.put("bpel.front.address", "http://" + host
            + "/");
    } else
    {
      details.put("bpel.front.address", "http://" + host + ":"
          + port + "/");
    }
    if (!StringHelper.isNullOrEmpty(uri.getUserInfo()))
    {
      details.put("bpel.csf.key", uri.getUserInfo());
    }
    if (!StringHelper.isNullOrEmpty(uri.getPath()))
    {
      details.put("bpel.wsdl.path", uri.getPath());
    }

    String nameStr = null;
    String[] params = uri.getQuery() == null ? new String[0] : uri.getQuery().split("&");
    for (String param : params)
    {
      String[] nvp = param.split("=");
      if (NAME_PARAM.equals(nvp[0]))
      {
        nameStr = nvp[1];
      }
    }
    if ((nameStr == null) || (nameStr.isEmpty()))
    {
      nameStr = type + " " + host + (port.isEmpty() ? "" : ":" + port);
    }

    oracle.imaging.Connection connection = new oracle.imaging.Connection(nameStr);
    connection.setProperties(new oracle.imaging.Connection.Properties(oracle.imaging.Connection.ConnectionType.WORKFLOW));
    connection.setDetails(details);
    return connection;
  }

  /**
   * A missing file yields an empty map. Non-"config." keys are upper-cased so lookups like
   * IPM_ADMIN match regardless of file case, while "config." keys keep their case for setter
   * matching. The stream is closed in finally even when loading fails.
   */
  private static Map<String, String> loadFile(String fileName)
      throws IOException
  {
    Map<String, String> configVariables = new HashMap<String, String>();
    FileInputStream fis = null;
    File propsFile = new File(fileName);
    if (propsFile.exists())
    {
      Properties properties = new Properties();
      try
      {
        fis = new FileInputStream(propsFile);
        properties.load(fis);
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements())
        {
          String key = (String) names.nextElement();
          String value = properties.getProperty(key);
          if (!key.startsWith("config.")) {
            key = key.toUpperCase();
          }
          configVariables.put(key, value);
        }
      } finally
      {
        if (fis != null)
        {
          fis.close();
        }
      }
    }
    return configVariables;
  }

  /**
   * Opens the IPMDB persistence unit with explicit JDBC settings built from the init values, so
   * main can reach the schema without the server's data source.
   */
  private static class InitEntityManager extends
      IpmEntityManager
  {
    public InitEntityManager(String ipm_ds, String ipm_schema_name,
        String ipm_schema_pwd, String ipm_ddl)
    {
      super(IpmEntityManager.PersistenceUnit.IPMDB,
          getEmfProperties(ipm_ds, ipm_schema_name,
          ipm_schema_pwd, ipm_ddl));
    }

    private static Map<String, String> getEmfProperties(
        String ipm_ds, String ipm_schema_name, String ipm_schema_pwd,
        String ipm_ddl)
    {
      // IPM_DS must have at least three colon-separated parts; "db:1521:orcl" becomes URL
      // "jdbc:oracle:thin:@db:1521/orcl", and further parts are ignored.
      String[] connectionPieces = ipm_ds.split("\\:");

      String urlConnection = MessageFormat.format(
          "{0}:{1}/{2}", new Object[]{connectionPieces[0],
          connectionPieces[1], connectionPieces[2]});

      Map<String, String> properties = new LinkedHashMap<String, String>();

      properties.put("javax.persistence.jdbc.driver", "oracle.jdbc.OracleDriver");

      properties.put("javax.persistence.jdbc.url", "jdbc:oracle:thin:@" + urlConnection);

      properties.put("javax.persistence.jdbc.user", ipm_schema_name);
      properties.put("javax.persistence.jdbc.password", ipm_schema_pwd);

      // Keeps at least one read and one write connection open in the pool.
      properties.put("eclipselink.jdbc.write-connections.min", "1");
      properties.put("eclipselink.jdbc.read-connections.min", "1");

      properties.put("eclipselink.target-database", "Oracle");
      properties.put("eclipselink.logging.level",
          getLoggerLevel(IpmEntityManager.PersistenceUnit.IPMDB));

      // Schema generation is enabled only for these two modes; any other value, or none, leaves
      // existing tables as they are.
      if ((ipm_ddl != null)
          && (ipm_ddl.equalsIgnoreCase("drop-and-create-tables") || ipm_ddl.equalsIgnoreCase("create-tables")))
      {
        properties.put("eclipselink.ddl-generation", ipm_ddl);
      }
      return properties;
    }

    public void closeEmf()
    {
      super.closeEntityManagerFactory();
    }
  }

  /**
   * Carries the outcome of setSecurity to later calls: whether the system is new, the admin member
   * and, on the non-manual path only, a session for that admin. Call setSecurity before
   * isNewSystem or getNewSessionData.
   */
  public static class ManageSecurity
  {
    boolean newSystem = true;
    SecurityMember securityMember = null;
    SessionData newSessionData = null;

    public SecurityMember setSecurity(String admin, boolean seedManually) throws ImagingException
    {
      // The member is reset on each call, while newSystem only ever moves from true to false.
      securityMember = null;
      if (admin == null)
      {
        return null;
      }
      // Manual mode grants the admin rights over five system areas without checking earlier
      // seeding, so newSystem stays true.
      if (seedManually)
      {
        securityMember = new SecurityMember(admin, SecurityMember.Type.USER);
        SystemManager systemManager = new SystemManager();
        List<SystemSecurity> systemSecurity = new ArrayList<SystemSecurity>();
        systemSecurity.add(new SystemSecurity(securityMember, true));
        systemManager.setSecurity(SystemSecurity.SystemArea.CONNECTIONS, systemSecurity, false);
        systemManager.setSecurity(SystemSecurity.SystemArea.APPLICATIONS, systemSecurity, false);
        systemManager.setSecurity(SystemSecurity.SystemArea.INPUTS, systemSecurity, false);
        systemManager.setSecurity(SystemSecurity.SystemArea.SEARCHES, systemSecurity, false);
        systemManager.setSecurity(SystemSecurity.SystemArea.SOLUTIONS, systemSecurity, false);
      } else
      {
        newSessionData = new SessionData(Locale.getDefault());
        IdentityManager identityManager = IdentityManager.getInstance();
        newSessionData.setUser(identityManager.getUserMemberByName(admin));
        // A false result means the system was already seeded; returning null then makes init skip
        // all connection keys.
        boolean isNewSystem = SystemManager.seedSystemSecurity(newSessionData);
        if (!isNewSystem)
        {
          IpmSystemInit.logger.info("Oracle WebCenter Content: Imaging installation already configured, adminstrative user already exists.");
          newSystem = false;
          return null;
        }
        IpmSystemInit.logger.info("New Oracle WebCenter Content: Imaging installation detected.");

        PolicyManager policyManager = PolicyManager.getInstance();
        // Groups and roles are filled so later connection-service calls act with the admin's full
        // rights.
        newSessionData.setGroups(policyManager.getUserSecurityGroupMembers(admin));
        newSessionData.setRoles(policyManager.getUserSecurityRoleMembers(newSessionData));
        securityMember = newSessionData.getUser();
      }
      return securityMember;
    }

    public boolean isNewSystem()
    {
      return newSystem;
    }

    public SessionData getNewSessionData()
    {
      return newSessionData;
    }
  }
}
