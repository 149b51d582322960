/*
 * Stand-in of the business suite's payables service module (an outside system) that the
 * application server deploys for the framework's coding page: the invoice lookup and validation
 * beans, bound under their remote names, answering from the tables of an embedded database
 * (-Debs.database, default ./axf-data/ebs, its tables made at deployment): the accounting flexfield's segments (EBS_ACCOUNT_SEGMENTS)
 * and their value sets' values (EBS_SEGMENT_VALUES), accounts with their aliases (EBS_ACCOUNTS),
 * projects, their tasks, expenditure types and organizations. The segment delimiter is
 * -Debs.delimiter (default "."); segments are always validated.
 */
package weblogic;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureOrg;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureType;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentValueInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjTaskInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjectInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceLookupService;
import oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceValidationService;

public class EbsServices implements InvoiceLookupService, InvoiceValidationService
{
  static final String[] SCHEMA = {
    "CREATE TABLE IF NOT EXISTS EBS_ACCOUNT_SEGMENTS (SEGMENT_NUM INT PRIMARY KEY, SEGMENT_NAME VARCHAR(60), APPLICATION_COLUMN_NAME VARCHAR(30), FLEX_VALUE_SET_ID BIGINT, VALIDATION_TYPE VARCHAR(1))",
    "CREATE TABLE IF NOT EXISTS EBS_SEGMENT_VALUES (FLEX_VALUE_SET_ID BIGINT, FLEX_VALUE VARCHAR(150), DESCRIPTION VARCHAR(240), PRIMARY KEY (FLEX_VALUE_SET_ID, FLEX_VALUE))",
    "CREATE TABLE IF NOT EXISTS EBS_ACCOUNTS (CODE_COMBINATION_ID BIGINT PRIMARY KEY, CONCATENATED_SEGMENTS VARCHAR(240), SHORT_ALIAS VARCHAR(50), ALIAS_DESCRIPTION VARCHAR(240))",
    "CREATE TABLE IF NOT EXISTS EBS_PROJECTS (PROJECT_ID BIGINT PRIMARY KEY, PROJECT_NUMBER VARCHAR(25), PROJECT_NAME VARCHAR(30))",
    "CREATE TABLE IF NOT EXISTS EBS_TASKS (TASK_ID BIGINT PRIMARY KEY, PROJECT_ID BIGINT, TASK_NUMBER VARCHAR(25))",
    "CREATE TABLE IF NOT EXISTS EBS_EXPENDITURE_TYPES (EXPENDITURE_TYPE VARCHAR(30) PRIMARY KEY, DESCRIPTION VARCHAR(240))",
    "CREATE TABLE IF NOT EXISTS EBS_EXPENDITURE_ORGS (ORGANIZATION_ID BIGINT PRIMARY KEY, NAME VARCHAR(240))"
  };

  public static Connection getConnection() throws SQLException
  {
    Connection connection = DriverManager.getConnection(
      System.getProperty("ebs.database", "jdbc:h2:file:./axf-data/ebs;AUTO_SERVER=TRUE"), "sa", "");
    try (Statement statement = connection.createStatement())
    {
      for (String sql : SCHEMA)
      {
        statement.execute(sql);
      }
    }
    return connection;
  }

  /** The rows of a query with its parameters. */
  private static List<Object[]> rows(String sql, Object... args) throws SQLException
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
    {
      for (int i = 0; i < args.length; i++)
      {
        statement.setObject(i + 1, args[i]);
      }
      try (ResultSet rs = statement.executeQuery())
      {
        while (rs.next())
        {
          Object[] row = new Object[rs.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++)
          {
            row[i] = rs.getObject(i + 1);
          }
          rows.add(row);
        }
      }
    }
    return rows;
  }

  private static BigDecimal decimal(Object value)
  {
    return value == null ? null : new BigDecimal(value.toString());
  }

  public List<FlexSegmentInfo> lookupGLAccountSegmentList(UserSessionCtxInfo session, Timestamp date) throws SQLException
  {
    List<FlexSegmentInfo> segments = new ArrayList<FlexSegmentInfo>();
    for (Object[] row : rows("SELECT SEGMENT_NAME, APPLICATION_COLUMN_NAME, FLEX_VALUE_SET_ID, VALIDATION_TYPE FROM EBS_ACCOUNT_SEGMENTS ORDER BY SEGMENT_NUM"))
    {
      FlexSegmentInfo segment = new FlexSegmentInfo();
      segment.setP_segment_name((String) row[0]);
      segment.setP_application_column_name((String) row[1]);
      segment.setP_flex_value_set_id(decimal(row[2]));
      segment.setP_validation_type((String) row[3]);
      segments.add(segment);
    }
    return segments;
  }

  public String lookupGLAccountDelimiter(UserSessionCtxInfo session)
  {
    return System.getProperty("ebs.delimiter", ".");
  }

  public boolean isSegmentValidationRequired(UserSessionCtxInfo session)
  {
    return true;
  }

  public List<FlexSegmentValueInfo> lookupGLAccountSegmentValueList(UserSessionCtxInfo session, Timestamp date, String segmentName,
                                                                    String parentValue, String search, BigDecimal flexValueSetId,
                                                                    List<String> columns, List<String> values) throws SQLException
  {
    List<FlexSegmentValueInfo> found = new ArrayList<FlexSegmentValueInfo>();
    for (Object[] row : rows("SELECT FLEX_VALUE, DESCRIPTION FROM EBS_SEGMENT_VALUES WHERE FLEX_VALUE_SET_ID = ? AND FLEX_VALUE LIKE ? ORDER BY FLEX_VALUE",
                             flexValueSetId, search == null ? "%" : search))
    {
      FlexSegmentValueInfo value = new FlexSegmentValueInfo();
      value.setP_flex_value((String) row[0]);
      value.setP_description((String) row[1]);
      value.setP_flex_value_id(flexValueSetId);
      found.add(value);
    }
    return found;
  }

  public GLAccountInfo validateAccountSegment(UserSessionCtxInfo session, FlexSegmentValueInfo value, String segmentName,
                                              Timestamp date) throws SQLException
  {
    GLAccountInfo result = new GLAccountInfo();
    if (rows("SELECT 1 FROM EBS_SEGMENT_VALUES V JOIN EBS_ACCOUNT_SEGMENTS S ON S.FLEX_VALUE_SET_ID = V.FLEX_VALUE_SET_ID WHERE S.APPLICATION_COLUMN_NAME = ? AND V.FLEX_VALUE = ?",
             segmentName, value.getP_flex_value()).isEmpty())
    {
      result.setValidationErrorMessage("Value " + value.getP_flex_value() + " is not valid for " + segmentName);
    }
    return result;
  }

  public GLAccountInfo validateAccountCode(UserSessionCtxInfo session, String accountCode, Timestamp date) throws SQLException
  {
    GLAccountInfo account = new GLAccountInfo();
    List<Object[]> found = rows("SELECT CODE_COMBINATION_ID, SHORT_ALIAS, ALIAS_DESCRIPTION FROM EBS_ACCOUNTS WHERE CONCATENATED_SEGMENTS = ?", accountCode);
    account.setP_dist_code_concatenated(accountCode);
    if (found.isEmpty())
    {
      account.setValidationErrorMessage("Account " + accountCode + " does not exist");
    }
    else
    {
      account.setP_dist_code_combination_id(decimal(found.get(0)[0]));
      account.setP_short_alias((String) found.get(0)[1]);
      account.setP_short_alias_description((String) found.get(0)[2]);
    }
    return account;
  }

  public List<GLAccountInfo> lookupGLAccountShortAliasList(UserSessionCtxInfo session, Timestamp date) throws SQLException
  {
    List<GLAccountInfo> accounts = new ArrayList<GLAccountInfo>();
    for (Object[] row : rows("SELECT CODE_COMBINATION_ID, CONCATENATED_SEGMENTS, SHORT_ALIAS, ALIAS_DESCRIPTION FROM EBS_ACCOUNTS WHERE SHORT_ALIAS IS NOT NULL ORDER BY SHORT_ALIAS"))
    {
      GLAccountInfo account = new GLAccountInfo();
      account.setP_dist_code_combination_id(decimal(row[0]));
      account.setP_dist_code_concatenated((String) row[1]);
      account.setP_short_alias((String) row[2]);
      account.setP_short_alias_description((String) row[3]);
      accounts.add(account);
    }
    return accounts;
  }

  public List<ProjectInfo> lookupGLAccountProjects(UserSessionCtxInfo session, Timestamp date) throws SQLException
  {
    List<ProjectInfo> projects = new ArrayList<ProjectInfo>();
    for (Object[] row : rows("SELECT PROJECT_ID, PROJECT_NUMBER, PROJECT_NAME FROM EBS_PROJECTS ORDER BY PROJECT_NUMBER"))
    {
      ProjectInfo project = new ProjectInfo();
      project.setP_project_id(decimal(row[0]));
      project.setP_project_number((String) row[1]);
      project.setP_project_name((String) row[2]);
      projects.add(project);
    }
    return projects;
  }

  public List<ProjTaskInfo> lookupGLAccountProjectTask(UserSessionCtxInfo session, BigDecimal projectId) throws SQLException
  {
    List<ProjTaskInfo> tasks = new ArrayList<ProjTaskInfo>();
    for (Object[] row : rows("SELECT TASK_ID, TASK_NUMBER FROM EBS_TASKS WHERE PROJECT_ID = ? ORDER BY TASK_NUMBER", projectId))
    {
      ProjTaskInfo task = new ProjTaskInfo();
      task.setP_task_id(decimal(row[0]));
      task.setP_task_number((String) row[1]);
      tasks.add(task);
    }
    return tasks;
  }

  public List<ExpenditureType> lookupGLAccountExpenditureType(UserSessionCtxInfo session) throws SQLException
  {
    List<ExpenditureType> types = new ArrayList<ExpenditureType>();
    for (Object[] row : rows("SELECT EXPENDITURE_TYPE, DESCRIPTION FROM EBS_EXPENDITURE_TYPES ORDER BY EXPENDITURE_TYPE"))
    {
      ExpenditureType type = new ExpenditureType();
      type.setP_expenditure_type((String) row[0]);
      type.setP_description((String) row[1]);
      types.add(type);
    }
    return types;
  }

  public List<ExpenditureOrg> lookupGLAccountExpenditureOrg(UserSessionCtxInfo session, Timestamp date) throws SQLException
  {
    List<ExpenditureOrg> orgs = new ArrayList<ExpenditureOrg>();
    for (Object[] row : rows("SELECT ORGANIZATION_ID, NAME FROM EBS_EXPENDITURE_ORGS ORDER BY NAME"))
    {
      ExpenditureOrg org = new ExpenditureOrg();
      org.setP_expenditureorg_id(decimal(row[0]));
      org.setP_expenditureorg_name((String) row[1]);
      orgs.add(org);
    }
    return orgs;
  }
}
