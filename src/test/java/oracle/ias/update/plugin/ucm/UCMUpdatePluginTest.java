/*
 * Builds an H2 database with a DEV_OCS schema that holds a minimal REVISIONS table and a registry
 * row at 11.1.1.9.0. It adds a domain with the server's config file and a role script under the
 * home directory. The content server plug-in's phases then run through IPMUpdatePluginTest.run
 * with the plan written here. The tests check that upgrade adds the server's tables and columns
 * and marks the registry upgraded, and that readiness reports missing tables, columns and indexes
 * yet still succeeds. They also check that an enabled deprecated component, or a domain root that
 * does not exist, makes a phase fail.
 */
package oracle.ias.update.plugin.ucm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import oracle.ias.update.plugin.ipm.IPMUpdatePluginTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The content server's plug-in, run by the upgrade framework's start on a domain and schema made for it. */
public class UCMUpdatePluginTest
{
  @TempDir
  File dir;

  /**
   * The JDBC URL of the database file, set before each test.
   */
  String url;
  /**
   * The plan file the phases are run with.
   */
  File plan;

  @BeforeEach
  void domain() throws Exception
  {
    // An H2 file database, shared with the plug-in through the plan's connect URL.
    url = "jdbc:h2:file:" + dir + "/ocsdb";
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement stmt = c.createStatement())
    {
      for (String sql : new String[] {"CREATE USER DEV_OCS PASSWORD 'ocs'", "CREATE SCHEMA DEV_OCS AUTHORIZATION DEV_OCS",
        "CREATE TABLE DEV_OCS.REVISIONS (DID INT, DDOCNAME VARCHAR(100))",
        "CREATE TABLE SCHEMA_VERSION_REGISTRY (COMP_ID VARCHAR(100), COMP_NAME VARCHAR(255), MRC_NAME VARCHAR(100),"
          + " MR_NAME VARCHAR(100), MR_TYPE VARCHAR(100), OWNER VARCHAR(100), VERSION VARCHAR(30), STATUS VARCHAR(20),"
          + " UPGRADED VARCHAR(1))",
        "INSERT INTO SCHEMA_VERSION_REGISTRY VALUES ('OCS', 'Content Server', 'DEV', 'OCS', 'OCS', 'DEV_OCS', '11.1.1.9.0', 'VALID', 'N')"})
      {
        stmt.execute(sql);
      }
    }
    // The server's config file points ZendatraDir at the cs folder inside the domain.
    write("domain/ucm/cs/bin/zendatra.cfg", "ZendatraDir=" + dir + "/domain/ucm/cs\n");
    // The role script creates CONTENTSERVER_ROLE and grants it to DEV_OCS; IF NOT EXISTS lets it
    // run where the role already exists.
    write("oh/ucm/idc/database/oracle/admin/contentserverrole.sql", "CREATE ROLE IF NOT EXISTS CONTENTSERVER_ROLE;\n"
      + "GRANT CONTENTSERVER_ROLE TO DEV_OCS;\n");
    // This plan gives the domain as domainRoot and the target version as 12.2.1.4.0.
    plan = write("ucm.properties", String.join("\n", "component=UCM", "plugin=" + UCMUpdatePlugin.class.getName(),
      "bundle=oracle.ias.update.plugin.ucm.WCCResourceBundle", "oracleHome=" + dir + "/oh", "domainRoot=" + dir + "/domain",
      "schema.OCS.name=DEV_OCS", "schema.OCS.password=ocs", "schema.OCS.connect=" + url, "schema.OCS.type=Oracle",
      "schema.OCS.dbaName=sa", "schema.OCS.version=12.2.1.4.0"));
  }

  /**
   * Writes UTF-8 text under the temporary directory, creating parent folders first, and returns
   * the file so that a plan can be passed on.
   */
  File write(String path, String text) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  void upgradeMigratesTheServerTablesIntoTheSchemaAndRecordsTheNewVersion() throws Exception
  {
    // Upgrading from 11.1.1.9.0 must add DCHECKOUTUSER to REVISIONS and create DOCMETA in the
    // schema.
    assertEquals(PluginStatus.SUCCESS, IPMUpdatePluginTest.run(plan, dir, "upgrade")[0]);
    // One query reads both counts and the registry row. Counts of 1 and 1 mean the column and the
    // table exist, and the row shows the new version, VALID, and UPGRADED set to Y.
    try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet rs = c.createStatement().executeQuery(
      "SELECT (SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'DEV_OCS' AND TABLE_NAME = 'REVISIONS'"
        + " AND COLUMN_NAME = 'DCHECKOUTUSER'), (SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'DEV_OCS'"
        + " AND TABLE_NAME = 'DOCMETA'), VERSION || ' ' || STATUS || ' ' || UPGRADED FROM SCHEMA_VERSION_REGISTRY"))
    {
      rs.next();
      assertEquals("1 1 12.2.1.4.0 VALID Y", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getString(3));
    }
    // Once upgraded, examine reports ALREADY_UPGRADED.
    assertEquals(PluginStatus.ALREADY_UPGRADED, IPMUpdatePluginTest.run(plan, dir, "examine")[0]);
  }

  @Test
  void readinessReportsTheMissingTablesAndColumns() throws Exception
  {
    try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement stmt = c.createStatement())
    {
      // Adds two more tables, each with one index, before readiness runs.
      for (String sql : new String[] {"CREATE TABLE DEV_OCS.DOCUMENTS (DID INT)", "CREATE INDEX OTHER_DID ON DEV_OCS.DOCUMENTS (DID)",
        "CREATE TABLE DEV_OCS.REVCLASSES (DDOCNAME VARCHAR(100))", "CREATE INDEX DDOCNAME_1 ON DEV_OCS.REVCLASSES (DDOCNAME)"})
      {
        stmt.execute(sql);
      }
    }
    Object[] run = IPMUpdatePluginTest.run(plan, dir, "readiness");
    String out = (String) run[1];
    // the checks report; the phase itself succeeds
    assertEquals(PluginStatus.SUCCESS, run[0], out);
    // DOCMETA is listed as missing while REVISIONS, which exists, is not; each such line is
    // indented by four spaces.
    assertTrue(out.contains("    missing: DOCMETA\n") && !out.contains("    missing: REVISIONS\n"), out);
    // a table is reported when any required column is missing, and one unexpected index fails its check
    assertTrue(out.contains("A require column was not found in table : DOCMETA")
      && out.contains("A require column was not found in table : REVISIONS"), out);
    assertTrue(out.contains("Finished check TEST_UNEXPECTED_INDEXES: FAIL"), out);
  }

  @Test
  void anEnabledDeprecatedComponentStopsReadinessAndAnUnknownDomainStopsExamine() throws Exception
  {
    // A components file that lists Folders_g as Enabled makes readiness fail with the deprecation
    // message.
    write("domain/ucm/cs/data/components/idccs_components.hda", "@ResultSet Components\n2\nname\nstatus\n"
      + "Folders_g\ncomponents/Folders_g\nEnabled\n@end\n");
    Object[] run = IPMUpdatePluginTest.run(plan, dir, "readiness");
    assertEquals(PluginStatus.FAILURE, run[0]);
    assertTrue(((String) run[1]).contains("The component Folders_g is deprecated. Please disable the component in "), (String) run[1]);

    // A copy of the plan with domainRoot pointing at a folder that was never created makes examine
    // fail.
    File other = write("other.properties", new String(Files.readAllBytes(plan.toPath()), StandardCharsets.UTF_8)
      .replace("domainRoot=" + dir + "/domain", "domainRoot=" + dir + "/none"));
    assertEquals(PluginStatus.FAILURE, IPMUpdatePluginTest.run(other, dir, "examine")[0]);
  }
}
