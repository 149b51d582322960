/*
 * Stand-in of the upgrade framework: the readiness checks of a component's schema, run on the
 * database's metadata through the DBA connection. A standard query answers the metadata rows of
 * the schema (TABLE_NAME, COLUMN_NAME, TYPE_NAME, INDEX_NAME columns); a test compares them with a
 * check list and reports its start and result to the readiness report. The embedded database
 * keeps no tablespaces, so the tablespace tests find none short.
 */
package oracle.ias.update.plugin;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import oracle.ias.update.exception.UpgradeException;

public class SchemaReadinessQueries
{
  /** The checks: whether one runs on a named table, and whether it applies to Oracle databases only. */
  public enum SchemaTests
  {
    TEST_DATABASE_VERSION(false, false),
    TEST_REQUIRED_TABLES(false, false),
    TEST_REQUIRED_VIEWS(false, false),
    TEST_UNEXPECTED_VIEWS(false, false),
    TEST_MISSING_COLUMNS(false, false),
    TEST_UNEXPECTED_COLUMNS(false, false),
    TEST_REQUIRED_INDEXES(true, false),
    TEST_UNEXPECTED_INDEXES(true, false),
    TEST_MISSING_TABLE_COLUMNS(true, false),
    TEST_UNEXPECTED_TABLE_COLUMNS(true, false),
    TEST_COLUMN_DATATYPES_V2(true, false),
    TEST_TABLE_GRANTS(true, false),
    TEST_DBA_TABLE_GRANTS(true, false),
    TEST_ENOUGH_TABLESPACE(false, true),
    TEST_USER_TABLESPACE_QUOTA(false, true),
    TEST_ONLINE_TABLESPACE(false, true);

    private final boolean m_requiresObjectName;
    private final boolean m_oracleOnly;

    SchemaTests(boolean requiresObjectName, boolean oracleOnly)
    {
      m_requiresObjectName = requiresObjectName;
      m_oracleOnly = oracleOnly;
    }

    public boolean requiresObjectName()
    {
      return m_requiresObjectName;
    }

    public boolean isOracleOnly()
    {
      return m_oracleOnly;
    }
  }

  protected final UpgradePlugin m_plugin;

  public SchemaReadinessQueries(UpgradePlugin plugin)
  {
    m_plugin = plugin;
  }

  public ResultSet runStandardQuery(SchemaTests test, String compId) throws UpgradeException
  {
    return runStandardQuery(test, compId, null);
  }

  /** The metadata rows of the component's schema that the test reads, of the named table where it takes one. */
  public ResultSet runStandardQuery(SchemaTests test, String compId, String objectName) throws UpgradeException
  {
    String schema = m_plugin.getSchemaName(compId).toUpperCase();
    try
    {
      DatabaseMetaData md = m_plugin.getDBAConnection(compId).getMetaData();
      switch (test)
      {
        case TEST_REQUIRED_TABLES:
          return md.getTables(null, schema, "%", new String[] {"TABLE", "BASE TABLE"});
        case TEST_REQUIRED_VIEWS:
        case TEST_UNEXPECTED_VIEWS:
          return md.getTables(null, schema, "%", new String[] {"VIEW"});
        case TEST_MISSING_COLUMNS:
        case TEST_UNEXPECTED_COLUMNS:
          return md.getColumns(null, schema, "%", "%");
        case TEST_REQUIRED_INDEXES:
        case TEST_UNEXPECTED_INDEXES:
          return md.getIndexInfo(null, schema, objectName, false, false);
        case TEST_MISSING_TABLE_COLUMNS:
        case TEST_UNEXPECTED_TABLE_COLUMNS:
        case TEST_COLUMN_DATATYPES_V2:
          return md.getColumns(null, schema, objectName, "%");
        case TEST_TABLE_GRANTS:
        case TEST_DBA_TABLE_GRANTS:
          return md.getTablePrivileges(null, schema, objectName);
        default:
          return null;
      }
    }
    catch (SQLException e)
    {
      throw new UpgradeException("READINESS_QUERY_FAILED", new Object[] {test.name(), e.getMessage()});
    }
  }

  /**
   * Runs the test against the check list: the required objects must all be there (the database's
   * version must be one the list names: SUPPORTED when the database answers it), a test of named
   * tables must find rows for each.
   */
  public UpgradePlugin.TestResult runTest(SchemaTests test, String compId, String[] checkList) throws UpgradeException
  {
    ReadinessMessageWriter writer = m_plugin.getMessageWriter();
    writer.writeStartMessage(test, null);
    List<String> missing = new ArrayList<>();
    try
    {
      if (test == SchemaTests.TEST_DATABASE_VERSION)
      {
        String version = m_plugin.getDBAConnection(compId).getMetaData().getDatabaseProductVersion();
        if (version == null || !contains(checkList, "SUPPORTED"))
        {
          missing.add("database version " + version);
        }
      }
      else if (test.requiresObjectName())
      {
        for (String name : checkList)
        {
          try (ResultSet rs = runStandardQuery(test, compId, name))
          {
            if (!name.isEmpty() && (rs == null || !rs.next()))
            {
              missing.add(name);
            }
          }
        }
      }
      else if (!test.isOracleOnly())
      {
        List<String> found = new ArrayList<>();
        try (ResultSet rs = runStandardQuery(test, compId))
        {
          while (rs != null && rs.next())
          {
            found.add(rs.getString("TABLE_NAME").toUpperCase());
          }
        }
        for (String name : checkList)
        {
          if (!name.isEmpty() && !found.contains(name.toUpperCase()))
          {
            missing.add(name);
          }
        }
      }
    }
    catch (SQLException e)
    {
      throw new UpgradeException("READINESS_QUERY_FAILED", new Object[] {test.name(), e.getMessage()});
    }
    for (String name : missing)
    {
      writer.writeExceptionMessage("    missing: " + name);
    }
    UpgradePlugin.TestResult result = missing.isEmpty() ? UpgradePlugin.TestResult.PASS : UpgradePlugin.TestResult.FAIL;
    writer.writeCompletionMessage(test, null, result);
    return result;
  }

  static boolean contains(String[] list, String value)
  {
    for (String item : list)
    {
      if (item.equals(value))
      {
        return true;
      }
    }
    return false;
  }
}
