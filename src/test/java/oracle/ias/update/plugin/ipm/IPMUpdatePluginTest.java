/*
 * Builds an H2 database holding a small imaging schema and a schema version registry row. It also
 * writes a plan file naming the plug-in, the schema's connection and the target version. The
 * upgrade framework is driven through Executive.run for the readiness, upgrade and examine phases.
 * The static run helper swaps in a class loader holding a folder and captures standard output, so
 * tests check both the status and the printed report; the content server test reuses it.
 */
package oracle.ias.update.plugin.ipm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import oracle.ias.update.Executive;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import oracle.ias.update.plugin.ipm.internal.XMLSchemaGenerator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The imaging schema's plug-in, run by the upgrade framework's start on a schema made for it. */
public class IPMUpdatePluginTest
{
  /**
   * Each test gets its own database file and plan.
   */
  @TempDir
  File dir;

  /**
   * The JDBC URL of the database file, set before each test and used by sql and query.
   */
  String url;
  /**
   * The plan file each phase is run with.
   */
  File plan;

  @BeforeEach
  void schema() throws Exception
  {
    // An H2 file database, so the schema persists between the test's connections and the plug-in's
    // own.
    url = "jdbc:h2:file:" + dir + "/ipmdb";
    // Creates DEV_IPM with a table, an index on APP_ID and a view. It registers the schema at
    // 11.1.1.2.1 with status VALID.
    sql("CREATE USER DEV_IPM PASSWORD 'ipm'", "CREATE SCHEMA DEV_IPM AUTHORIZATION DEV_IPM",
      "CREATE TABLE DEV_IPM.IPM_DOCUMENT (ID INT, APP_ID INT, TITLE VARCHAR(200))",
      "CREATE INDEX DEV_IPM.IPM_DOCUMENT_APP ON DEV_IPM.IPM_DOCUMENT(APP_ID)",
      "CREATE VIEW DEV_IPM.IPM_DOCUMENT_VIEW AS SELECT ID, TITLE FROM DEV_IPM.IPM_DOCUMENT",
      "CREATE TABLE SCHEMA_VERSION_REGISTRY (COMP_ID VARCHAR(100), COMP_NAME VARCHAR(255), MRC_NAME VARCHAR(100),"
        + " MR_NAME VARCHAR(100), MR_TYPE VARCHAR(100), OWNER VARCHAR(100), VERSION VARCHAR(30), STATUS VARCHAR(20),"
        + " UPGRADED VARCHAR(1))",
      "INSERT INTO SCHEMA_VERSION_REGISTRY VALUES ('IPM', 'Imaging', 'DEV', 'IPM', 'IPM', 'DEV_IPM', '11.1.1.2.1', 'VALID', 'N')");
    // The ipm folder under the domain's ucm directory marks the domain as holding an imaging
    // server; the last test removes it.
    new File(dir, "domain/ucm/ipm").mkdirs();
    plan = new File(dir, "ipm.properties");
    // The plan names the component, plug-in class, message bundle, home and domain paths, and the
    // schema's name, password, URL, type and admin user. It also gives the version to reach,
    // 12.2.1.3.0.
    Files.write(plan.toPath(), String.join("\n", "component=IPM", "plugin=" + IPMUpdatePlugin.class.getName(),
      "bundle=oracle.ias.update.plugin.ipm.Resources", "oracleHome=" + dir + "/oh", "input.DOMAIN_DIR=" + dir + "/domain",
      "schema.IPM.name=DEV_IPM", "schema.IPM.password=ipm", "schema.IPM.connect=" + url, "schema.IPM.type=Oracle",
      "schema.IPM.dbaName=sa", "schema.IPM.version=12.2.1.3.0").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Runs each statement in turn on one connection as sa, closing it afterwards.
   */
  void sql(String... statements) throws Exception
  {
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement stmt = c.createStatement())
    {
      for (String s : statements)
      {
        stmt.execute(s);
      }
    }
  }

  /**
   * Returns each row's first column, plus the second after a space when there is one, each
   * followed by a semicolon: a row of 12.2.1.3.0 and VALID gives "12.2.1.3.0 VALID;".
   */
  String query(String sql) throws Exception
  {
    try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql))
    {
      StringBuilder rows = new StringBuilder();
      while (rs.next())
      {
        rows.append(rs.getString(1)).append(rs.getMetaData().getColumnCount() > 1 ? " " + rs.getString(2) : "").append(";");
      }
      return rows.toString();
    }
  }

  /** Runs the phase of the plan, with the folder on the class path; returns its status, then what it printed. */
  public static Object[] run(File plan, File classPath, String phase) throws Exception
  {
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The URLClassLoader asks the current loader first and then the folder, so files found only in
    // the folder become loadable resources during the phase.
    thread.setContextClassLoader(new URLClassLoader(new URL[] {classPath.toURI().toURL()}, loader));
    // Standard output goes to a UTF-8 buffer so that what the phase prints is returned as text.
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try
    {
      return new Object[] {Executive.run(plan.getPath(), phase), bytes.toString("UTF-8")};
    }
    finally
    {
      // Output and the loader are restored even if the phase throws, so later tests run with the
      // originals.
      System.setOut(out);
      thread.setContextClassLoader(loader);
    }
  }

  @Test
  void readinessComparesTheSchemaWithTheGeneratedReference() throws Exception
  {
    // Writes a reference description of the schema as it stands under ref/, at a path for its
    // version and type.
    XMLSchemaGenerator.main(new String[] {"DEV_IPM", "ipm", url, dir + "/ref/", "11.1.1.2.1", "Oracle"});
    String xml = new String(Files.readAllBytes(new File(dir,
      "ref/oracle/ias/update/plugin/ipm/internal/schema/11.1.1.2.1/Oracle.xml").toPath()), StandardCharsets.UTF_8);
    assertTrue(xml.contains("<table name=\"IPM_DOCUMENT\">") && xml.contains("<index name=\"IPM_DOCUMENT_APP\"/>")
      && xml.contains("<view name=\"IPM_DOCUMENT_VIEW\">") && xml.contains("<column name=\"TITLE\" type="), xml);

    // The schema changes after the reference was taken: the index is dropped and a NOTE column is
    // added.
    sql("DROP INDEX DEV_IPM.IPM_DOCUMENT_APP", "ALTER TABLE DEV_IPM.IPM_DOCUMENT ADD COLUMN NOTE VARCHAR(50)");
    // With ref on the class path, readiness fails and lists each difference, while the
    // required-tables check still passes.
    Object[] run = run(plan, new File(dir, "ref"), "readiness");
    assertEquals(PluginStatus.FAILURE, run[0], (String) run[1]);
    String out = (String) run[1];
    assertTrue(out.contains("Schema DEV_IPM is at version 11.1.1.2.1, which can be upgraded"), out);
    assertTrue(out.contains("    Missing index: IPM_DOCUMENT_APP"), out);
    assertTrue(out.contains("    Unexpected column: Table : IPM_DOCUMENT , Column : NOTE"), out);
    assertTrue(out.contains("Finished check TEST_REQUIRED_TABLES: PASS"), out);
  }

  @Test
  void upgradeRunsThePatchsetScriptAndRecordsTheNewVersion() throws Exception
  {
    // The script's name carries the from and to versions without dots: 111121 and 122130.
    File script = new File(dir, "oh/common/sql/ipm/upgrade/upgrade_ipm_111121_122130_oracle.sql");
    script.getParentFile().mkdirs();
    // &1 takes the schema name, which is why STATUS shows up below in DEV_IPM's IPM_DOCUMENT.
    Files.write(script.toPath(), "-- the document status\nALTER TABLE &1..IPM_DOCUMENT ADD COLUMN STATUS VARCHAR(20);\n".getBytes());
    // Success adds STATUS and moves the registry to 12.2.1.3.0 VALID; a second upgrade reports
    // ALREADY_UPGRADED.
    assertEquals(PluginStatus.SUCCESS, run(plan, dir, "upgrade")[0]);
    assertEquals("ID;APP_ID;TITLE;STATUS;", query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'IPM_DOCUMENT'"));
    assertEquals("12.2.1.3.0 VALID;", query("SELECT VERSION, STATUS FROM SCHEMA_VERSION_REGISTRY"));
    assertEquals(PluginStatus.ALREADY_UPGRADED, run(plan, dir, "upgrade")[0]);
  }

  @Test
  void aFailedScriptLeavesTheSchemaInvalidAndAnInvalidSchemaIsNotUpgraded() throws Exception
  {
    File script = new File(dir, "oh/common/sql/ipm/upgrade/upgrade_ipm_111121_122130_oracle.sql");
    script.getParentFile().mkdirs();
    // A script against a nonexistent table fails. The version is left as it was and the status
    // becomes INVALID, and examine then refuses the schema.
    Files.write(script.toPath(), "ALTER TABLE &1..NO_SUCH_TABLE ADD COLUMN STATUS VARCHAR(20);\n".getBytes());
    assertEquals(PluginStatus.FAILURE, run(plan, dir, "upgrade")[0]);
    assertEquals("11.1.1.2.1 INVALID;", query("SELECT VERSION, STATUS FROM SCHEMA_VERSION_REGISTRY"));
    assertEquals(PluginStatus.FAILURE, run(plan, dir, "examine")[0]);
  }

  @Test
  void aDomainWithoutTheImagingServerIsRefused() throws Exception
  {
    // Without the ipm folder, examine fails with a message naming the domain directory.
    new File(dir, "domain/ucm/ipm").delete();
    Object[] run = run(plan, dir, "examine");
    assertEquals(PluginStatus.FAILURE, run[0]);
    assertTrue(((String) run[1]).contains("The domain directory " + dir + "/domain holds no imaging server"), (String) run[1]);
  }
}
