/*
 * Stand-in of the upgrade framework: the base of an upgrade plug-in. The framework makes the
 * plug-in with its plan step and calls its phases (Executive); the plug-in reads the plan through
 * these members: the component, its schemas and their connections, the domain, its message bundle,
 * and runs SQL scripts on a schema. A script's arguments follow its path, separated by spaces, and
 * stand in its text as &1, &2 ... (&&1 too; a period after the number ends it); its statements end with ";" and lines starting with
 * "--" are comments.
 */
package oracle.ias.update.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import oracle.core.ojdl.logging.MessageIdResourceBundle;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.core.ojdl.logging.ODLLogger;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.version.SchemaVersion;

public abstract class UpgradePlugin
{
  public enum PluginStatus
  {
    SUCCESS, FAILURE, ALREADY_UPGRADED
  }

  public enum TestResult
  {
    PASS, FAIL
  }

  protected final PlanStep m_step;
  protected final ResourceBundle m_bundle;
  protected ODLLogger m_logger;
  protected ReadinessMessageWriter m_messageWriter = new ReadinessMessageWriter(System.out);
  protected final Map<String, Connection> m_dbaConnections = new HashMap<>();
  protected int m_progressPercent;
  protected String m_progressText;

  protected UpgradePlugin(PlanStep step)
  {
    m_step = step;
    ResourceBundle bundle = null;
    try
    {
      bundle = (step.get("bundle") == null) ? null : ResourceBundle.getBundle(step.get("bundle"));
    }
    catch (MissingResourceException e)
    {
      System.err.println("No message bundle " + step.get("bundle"));
    }
    m_bundle = bundle;
    m_logger = ODLLogger.getODLLogger(getClass().getName(), bundle);
  }

  public abstract PluginStatus examine();

  public abstract PluginStatus readiness();

  public abstract PluginStatus upgrade();

  public void validate(String tag) throws UpgradeException
  {
  }

  public boolean isOptionalInputRequired(String tag)
  {
    return false;
  }

  public boolean isUpgradeRequired() throws UpgradeException
  {
    return false;
  }

  public int getPluginInstantiationCount()
  {
    return 1;
  }

  public DataSource getDataSourceInfo(String name, int instanceId)
  {
    return null;
  }

  public void reportProgress(int type, String msg, float amtDone, float max)
  {
  }

  public ODLLogger getLogger()
  {
    return m_logger;
  }

  public ReadinessMessageWriter getMessageWriter()
  {
    return m_messageWriter;
  }

  public SchemaReadinessQueries getSchemaQueries()
  {
    return new SchemaReadinessQueries(this);
  }

  public String getComponentName()
  {
    return m_step.get("component");
  }

  public String getComponentOracleHome()
  {
    return m_step.get("oracleHome");
  }

  public DomainConfig getDomainConfig()
  {
    List<DataSource> list = new ArrayList<>();
    String datasources = m_step.get("datasources");
    for (String ds : (datasources == null) ? new String[0] : datasources.split(","))
    {
      String[] nameUser = ds.trim().split(":", 2);
      list.add(new DataSource(nameUser[0], (nameUser.length > 1) ? nameUser[1] : ""));
    }
    return new DomainConfig(m_step.get("domainRoot"), list);
  }

  /** The value given for an input of the plan (input.TAG), a file or directory. */
  public String getFile(String tag)
  {
    return m_step.get("input." + tag);
  }

  /** The version the schema is upgraded to. */
  public String getNewVersion(String tag) throws UpgradeException
  {
    String version = m_step.getSchemaValue(tag, "version");
    if (version == null)
    {
      throw new UpgradeException("NO_NEW_VERSION", new Object[] {tag});
    }
    return version;
  }

  public String getSchemaName(String tag)
  {
    return m_step.getSchemaValue(tag, "name");
  }

  public String getSchemaPassword(String tag)
  {
    return m_step.getSchemaValue(tag, "password");
  }

  public String getDBAName(String tag)
  {
    return m_step.getSchemaValue(tag, "dbaName");
  }

  public String getDBAPassword(String tag)
  {
    String password = m_step.getSchemaValue(tag, "dbaPassword");
    return (password == null) ? "" : password;
  }

  public String getEdition(String tag)
  {
    return m_step.getSchemaValue(tag, "edition");
  }

  public String getConnectionString(String tag)
  {
    return m_step.getSchemaValue(tag, "connect");
  }

  public String getDatabaseType(String tag)
  {
    return m_step.getSchemaValue(tag, "type");
  }

  public PlanSchema.DbType getDatabaseTypeEnum(String tag)
  {
    return PlanSchema.DbType.forName(getDatabaseType(tag));
  }

  /** The schema's connection as its DBA, opened once. */
  public Connection getDBAConnection(String tag) throws SQLException
  {
    Connection connection = m_dbaConnections.get(tag);
    if (connection == null)
    {
      connection = connect(tag, getDBAName(tag), getDBAPassword(tag));
      m_dbaConnections.put(tag, connection);
    }
    return connection;
  }

  /** A connection to the schema's database: its kind's driver and address, the connect string after it. */
  protected Connection connect(String tag, String user, String password) throws SQLException
  {
    String type = getDatabaseType(tag);
    String driver = SchemaVersion.ORACLE_DRIVER_CLASS;
    String url = SchemaVersion.ORACLE_DRIVER_URL + "@";
    if (SchemaVersion.MICROSOFT_DATABASE_TYPE.equals(type))
    {
      driver = SchemaVersion.MICROSOFT_DRIVER_CLASS;
      url = SchemaVersion.MICROSOFT_DRIVER_URL;
    }
    else if (SchemaVersion.IBM_DATABASE_TYPE.equals(type))
    {
      driver = SchemaVersion.IBM_DRIVER_CLASS;
      url = SchemaVersion.IBM_DRIVER_URL;
    }
    try
    {
      Class.forName(driver);
    }
    catch (ClassNotFoundException e)
    {
      throw new SQLException("No JDBC driver " + driver, e);
    }
    return DriverManager.getConnection(url + getConnectionString(tag), user, password);
  }

  /** Runs the script (its path, then its arguments) as the schema's user. */
  public boolean executeJDBCEngineScript(String tag, String scriptAndParams) throws UpgradeException
  {
    try (Connection connection = connect(tag, getSchemaName(tag), getSchemaPassword(tag)))
    {
      return runScript(connection, scriptAndParams);
    }
    catch (SQLException e)
    {
      m_logger.log(ODLLevel.ERROR, "SCRIPT_FAILED", scriptAndParams, e);
      return false;
    }
  }

  /** Runs the script (its path, then its arguments) as the schema's DBA. */
  public boolean executeJDBCEngineScriptAsDBA(String tag, String scriptAndParams) throws UpgradeException
  {
    try
    {
      return runScript(getDBAConnection(tag), scriptAndParams);
    }
    catch (SQLException e)
    {
      m_logger.log(ODLLevel.ERROR, "SCRIPT_FAILED", scriptAndParams, e);
      return false;
    }
  }

  protected boolean runScript(Connection connection, String scriptAndParams) throws SQLException, UpgradeException
  {
    String[] args = scriptAndParams.trim().split(" +");
    String text;
    try
    {
      text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new UpgradeException("SCRIPT_NOT_FOUND", new Object[] {args[0]});
    }
    StringBuilder sql = new StringBuilder();
    for (String line : text.split("\r?\n"))
    {
      if (!line.trim().startsWith("--"))
      {
        sql.append(line).append('\n');
      }
    }
    text = sql.toString();
    for (int i = args.length - 1; i >= 1; i--)
    {
      // a period right after the argument's number ends it and is dropped
      text = text.replaceAll("&&?" + i + "(?![0-9])\\.?", java.util.regex.Matcher.quoteReplacement(args[i]));
    }
    try (Statement stmt = connection.createStatement())
    {
      for (String statement : text.split(";"))
      {
        if (!statement.trim().isEmpty())
        {
          m_logger.log(ODLLevel.TRACE, statement.trim());
          stmt.execute(statement.trim());
        }
      }
    }
    m_logger.log(ODLLevel.NOTIFICATION, "Ran " + args[0]);
    return true;
  }

  public void setProgressPercent(int percent)
  {
    m_progressPercent = percent;
  }

  public int getProgressPercent()
  {
    return m_progressPercent;
  }

  public void setProgressText(String text)
  {
    m_progressText = text;
  }

  public String getProgressText()
  {
    return m_progressText;
  }

  /** The plug-in's message of the key with its arguments, after its id when it has one. */
  public String getPluginsString(String key, Object[] args)
  {
    if (m_bundle == null)
    {
      return key;
    }
    try
    {
      String msg = MessageFormat.format(m_bundle.getString(key), (args == null) ? new Object[0] : args);
      String id = (m_bundle instanceof MessageIdResourceBundle) ? ((MessageIdResourceBundle) m_bundle).getMessageId(key) : null;
      return (id == null) ? msg : id + ": " + msg;
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  /** Closes the connections the plug-in was given. */
  public void close()
  {
    for (Connection connection : m_dbaConnections.values())
    {
      try
      {
        connection.close();
      }
      catch (SQLException e)
      {
        m_logger.log(ODLLevel.TRACE, e.toString());
      }
    }
    m_dbaConnections.clear();
  }
}
