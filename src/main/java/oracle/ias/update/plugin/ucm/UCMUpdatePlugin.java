/*
 * Runs one schema upgrade step for a content server install, for the UCM, UCMSEARCH or URM
 * component chosen from the plan step's component name. examine() finds the domain and zendatra
 * directories, rejects enabled deprecated components and checks the schema version in the
 * registry. Unless schema consolidation or registry-only mode is on, it also builds a Migrator and
 * stores it in SharedObjects. readiness() runs schema tests and reports them through the message
 * writer. upgrade() updates the registry, runs SQL scripts, and calls doMigrate(), which takes
 * that stored Migrator, so examine() must run first in the same process. The static
 * SCHEMA_NAME_TAG and the lazily set directory fields are shared by all phases.
 */
package oracle.ias.update.plugin.ucm;

import zendatra.apputilities.installer.MigrateItem;
import zendatra.apputilities.installer.MigrateUtils;
import zendatra.apputilities.installer.MigrationEnvironment;
import zendatra.apputilities.installer.Migrator;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.DataSource;
import oracle.ias.update.plugin.ReadinessMessageWriter;
import oracle.ias.update.plugin.SchemaReadinessQueries;
import oracle.ias.update.plugin.SchemaReadinessQueries.SchemaTests;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

/**
 * UCM specific implementation of the individual update plugin. Plugins at this
 * level take control of specific modules in the ECM suite and provide the code
 * for interacting with them.
 */
public class UCMUpdatePlugin extends UpgradePlugin implements ReportProgress {

  /** Constants for upgrade database mapping. */
  public static Map<String, String> DRIVER_CLASS_NAME_MAPPING = null;
  /**
   * Uses the same database-type keys as DRIVER_CLASS_NAME_MAPPING and holds the JDBC URL prefix
   * for each type; setupJDBCEnvironment joins it with the schema connection string.
   */
  public static Map<String, String> DRIVER_URL_PREFIX_MAPPING = null;

  /** Components that are deprecated and have to be disabled before the upgrade. */
  public static String CS_DEFAULT_DEPRECATED_COMPONENTS =
      "AppAdapterUniversal,CIS_Helper,BraviNex,JalviVexExternalApplications,"
          + "FCKEditor,SharepointConnector,SharePointConnectorWorkflow,Folders_g,"
          + "FolderStructureArchive,JalviVexPublisher,Lucene";

  /**
   * Domain root directory. It stays null until examine() or readiness() sets it, and those methods
   * only resolve it while it is null, so it is read once per instance. createUCMFiles and
   * setupMigrationEnvironment build their paths from it.
   */
  public String m_domainDir;
  /**
   * Either "cs", "ocssearch" or "urm", set by the constructor. It names the directory under
   * <domain>/ucm and chooses which components hda file is checked. It stays null when the
   * component name starts with neither "UCM" nor "URM".
   */
  public String m_productName;
  /**
   * Component name from the plan step. It is also tried as the registry component id when the
   * schema tag has no registry entry.
   */
  public String m_compName;
  /**
   * Display name written into the new registry entry when upgrade() moves an entry from m_compName
   * to the schema tag.
   */
  public String m_compFullName;

  /** Defines constant value for MS SQL SERVER database type */
  public final String MS_SQL_SERVER = "Microsoft SQL Server";

  /** Defines constant value for Oracle database type */
  public final String ORACLE = "Oracle";

  /** Defines constant value for IBM DB2 database type */
  public final String IBM_DB2 = "DB2";

  /**
   * True only for UCMSEARCH. It stops setupMigrator() in examine and doMigrate() in upgrade, so
   * only the registry and scripts are touched.
   */
  public boolean m_isUpdateRegistoryOnly = false;

  /**
   * Defaults to <domain>/ucm/<product>, then is replaced by the ZendatraDir value in that
   * directory's bin/zendatra.cfg when that value is present and non-empty. The components hda
   * paths are built from the result.
   */
  public String m_zendatraDir;

  /** Schema tag and registry component ID; changed by the constructor for search-only and URM. */
  static String SCHEMA_NAME_TAG = "OCS";

  static {

    // Each prefix names three public static fields on SchemaVersion, for example
    // ORACLE_DATABASE_TYPE, ORACLE_DRIVER_CLASS and ORACLE_DRIVER_URL. They are read by reflection
    // so that both maps use the same type strings that SchemaVersion defines.
    final String[] databases = { "ORACLE", "MICROSOFT", "IBM" };
    Class cl = SchemaVersion.class;

    DRIVER_CLASS_NAME_MAPPING = new HashMap<String, String>();
    DRIVER_URL_PREFIX_MAPPING = new HashMap<String, String>();
    Field f;
    // Each database is handled on its own, so a failure for one prefix does not stop the other
    // two.
    for (int d = databases.length - 1; d >= 0; d--) {
      String prefix = databases[d];
      String typeName = prefix + "_DATABASE_TYPE";
      String driverName = prefix + "_DRIVER_CLASS";
      String urlPrefix = prefix + "_DRIVER_URL";

      try {
        // getField finds only public fields, and because they are static, get(null) reads them
        // without an instance.
        f = cl.getField(typeName);
        String type = (String) f.get(null);

        f = cl.getField(driverName);
        String driver = (String) f.get(null);

        f = cl.getField(urlPrefix);
        String url = (String) f.get(null);

        // The type string read from SchemaVersion becomes the key. setupJDBCEnvironment looks it
        // up with the configured database type, first changing "EBR" to "Oracle", so the keys must
        // match those strings exactly.
        DRIVER_CLASS_NAME_MAPPING.put(type, driver);
        DRIVER_URL_PREFIX_MAPPING.put(type, url);
      } catch (Exception e) {
        // A missing field or a non-String value leaves out only this database's entries.
        // setupJDBCEnvironment then throws "Unknown DB driver" for that type.
        e.printStackTrace(System.err);
      }

    }

  } // static

  /**
   * The constructor for the UpgradePlugin.
   *
   * @param s the configuration data passed from the Plan to the Plugin.
   */
  public UCMUpdatePlugin(PlanStep s) {

    super(s);

    // The component name picks product, display name and schema tag. A name starting with "UCM"
    // gives cs and OCS, exactly "UCMSEARCH" gives ocssearch and OCSSEARCH, and a name starting
    // with "URM" gives urm and URMSERVER.
    m_compName = getComponentName();

    // The startsWith test runs first, so UCMSEARCH first gets the cs values and then has them
    // overwritten in the nested branch.
    if (m_compName.startsWith("UCM")) {
      m_productName = "cs";
      m_compFullName = "Oracle WebCenter Content Server";

      if (m_compName.equals("UCMSEARCH")) {
        m_isUpdateRegistoryOnly = true;
        // SCHEMA_NAME_TAG is static, so this assignment changes the tag for every instance of the
        // class in the same class loader. The most recently constructed instance decides the tag
        // that all of them use.
        SCHEMA_NAME_TAG = "OCSSEARCH";
        m_productName = "ocssearch";
        m_compFullName = "Oracle WebCenter Content Server Search Only";
      }
    } else if (m_compName.startsWith("URM")) {
      m_productName = "urm";
      m_compFullName = "Oracle Universal Records Management Server";
      // URM instances also set the shared static tag; for names starting with neither prefix, the
      // tag keeps whatever value it already held.
      SCHEMA_NAME_TAG = "URMSERVER";
    }
  }

  /**
   * Helper method to set zendatraDir value from config file
   * This will read zendatra.cfg file from component/bin folder and populate the zendatraDir value.
   *
   * @param zendatraDirPath <code>String</code> representing the absolute path of the zendatra directory.
   *
   */
  private void readZendatraDirFromConfigFile(String zendatraDirPath) {
    // Reads <zendatraDirPath>/bin/zendatra.cfg, the same file createUCMFiles writes with its
    // single ZendatraDir line.
    String zendatraCfgPath =
        zendatraDirPath + File.separator + "bin" + File.separator + "zendatra.cfg";
    SystemPropertiesEditor propLoader = new SystemPropertiesEditor(zendatraCfgPath);

    if (null != propLoader) {
      try {
        propLoader.loadProperties();
        // When the key is missing or empty, m_zendatraDir keeps the default path that the caller
        // built.
        String zendatraDirValue = propLoader.searchForValue("ZendatraDir");

        if (null != zendatraDirValue && !zendatraDirValue.isEmpty()) {
          m_zendatraDir = zendatraDirValue;
        }
      } catch (ServiceException ex) {
        // A load failure is only logged. The caller goes on using the default zendatra path.
        getLogger().log(ODLLevel.ERROR,
            "Failed to read ZendatraDir configuration from " + zendatraDirPath);
      }
    }
  }
  /**
   * Sequentially examine the UCM schemas. On the first failure returns with that status.
   * 
   * @see UpgradePlugin#examine()
   */
  public PluginStatus examine() {

    // Only the deprecation check writes to the message writer here; registry and version problems
    // are logged and returned as FAILURE.
    ReadinessMessageWriter messageWriter = getMessageWriter();
    try {
      // [[[[[[[[[[[[[ Get the component ID ]]]]]]]]]]]]]]]]]]
      if (m_domainDir == null) {
        // Get domain directory information from the instance configuration.
        boolean domainDirValid = false;
        // The domain root must be known and <domain>/ucm/<product> must exist on disk, otherwise
        // the method stops with FAILURE.
        boolean zendatraDirValid = false;

        if (getDomainConfig().getDomainRoot() != null) {
          domainDirValid = true;
          m_domainDir = getDomainConfig().getDomainRoot();
          m_zendatraDir = m_domainDir + File.separator + "ucm" + File.separator + m_productName;
          File zendatraDir = new File(m_zendatraDir);
          if (zendatraDir.exists()) {
            zendatraDirValid = true;
            // zendatra.cfg is read only after the default directory is confirmed, so its
            // ZendatraDir value may point somewhere else, and the later hda checks use that value.
            readZendatraDirFromConfigFile(m_zendatraDir);
          }
        }
        // The UpgradeException thrown here is caught by this method's own handler and becomes
        // FAILURE.
        if (!domainDirValid || !zendatraDirValid) {
          getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_INVALID_DOMAINDIR", m_domainDir);
          throw new UpgradeException(getPluginsString("WCC_INVALID_DOMAINDIR", new Object[] { m_domainDir }));
        }
      }

      // [[[[[[[[[[[[[ Get Schema Version ]]]]]]]]]]]]]]]
      String schemaName = getSchemaName(SCHEMA_NAME_TAG);
      // The registry is queried through the DBA connection configured for the schema tag.
      SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
      // The registry component id starts as the schema tag and changes to m_compName only when the
      // entry is found under that name instead.
      String compID = SCHEMA_NAME_TAG;
      String newVersion = this.getNewVersion(SCHEMA_NAME_TAG);

      // Check and set the appropriate MRC Namespace.
      String mrcName = "";

      // False when the namespace lookup throws SQLException, meaning the schema has no namespace
      // row. The fallback below then runs.
      boolean hasRegistryEntry = true;
      try {
        mrcName = sver.getMRCNamespaceForSchema(schemaName);
        sver.setMRCNamespace(mrcName);
      } catch (SQLException e) {
        hasRegistryEntry = false;
      }

      // Both namespace arguments are the schema tag; the tag acts as the component namespace for
      // the registry calls that follow.
      sver.setMRNamespace(SCHEMA_NAME_TAG, SCHEMA_NAME_TAG);

      // Fallback for registries that keep the entry under the component name. If the second lookup
      // throws, the result is FAILURE. If neither name has an entry, compID stays the tag and the
      // checks continue.
      if (!hasRegistryEntry || !sver.hasRegistryEntry(compID)) {
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", compID);
        // Maybe this is a schema where the compid === $Schema
        try {
          mrcName = sver.getMRCNamespaceForSchema(schemaName);
          sver.setMRCNamespace(mrcName);
          if (sver.hasRegistryEntry(m_compName)) {
            compID = m_compName;
          }
        } catch (SQLException e) {
          getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", m_compName);
          return PluginStatus.FAILURE;
        }
      }

      // Only the cs and urm products have a components hda file checked; ocssearch skips this
      // test. checkFile must return 0 for the check to run, so a missing file does not cause
      // failure.
      if ("cs".equals(this.m_productName)) {
        String componentFileCS = this.m_zendatraDir + File.separator + "data" + File.separator
            + "components" + File.separator + "idccs_components.hda";
        if (FileUtils.checkFile(componentFileCS, true, true) == 0) {
          // Returns null when no deprecated component is enabled, and otherwise the error text for
          // every enabled one.
          StringBuilder stringErrorCS = checkForComponentDeprecation(componentFileCS);
          if (stringErrorCS != null) {
            messageWriter.writeExceptionMessage(stringErrorCS.toString());
            return PluginStatus.FAILURE;
          } else {
            messageWriter.writeInfoMessage(
                "Test for deprecated components is completed and it has passed successfully");
          }
        }
      }

      // Same check against idcurm_components.hda; the deprecated list is shared with cs.
      if ("urm".equals(this.m_productName)) {
        String componentFileUrm = this.m_zendatraDir + File.separator + "data" + File.separator
            + "components" + File.separator + "idcurm_components.hda";
        if (FileUtils.checkFile(componentFileUrm, true, true) == 0) {
          StringBuilder stringErrorUrm = checkForComponentDeprecation(componentFileUrm);
          if (stringErrorUrm != null) {
            messageWriter.writeExceptionMessage(stringErrorUrm.toString());
            return PluginStatus.FAILURE;
          } else {
            messageWriter.writeInfoMessage(
                "Test for deprecated components is completed and it has passed successfully");
          }
        }
      }

      // [[[[[[[[[[[[[ Verify/Update Component Statuses ]]]]]]]]]]]]]]]]]]
      sver.schemaHasBeenUpgraded(compID, schemaName);

      // The version is compared as a string throughout: equal to newVersion means possibly done,
      // and anything outside the supported window is rejected.
      String versionString = sver.getSchemaVersionFromRegistry(schemaName);
      if (versionString.equals(newVersion)) {
        boolean alreadyUpgraded = true;

        // In consolidation mode an equal version is not enough. The USERS table must also be gone,
        // as the consolidation script renames it. Example: version equals newVersion but USERS
        // still passes the required-tables test, so alreadyUpgraded becomes false and examine
        // continues.
        if (isSchemaConsolidationEnabled()) {

          SchemaReadinessQueries queries = this.getSchemaQueries();
          try {

            TestResult result = queries.runTest(SchemaTests.TEST_REQUIRED_TABLES, SCHEMA_NAME_TAG,
                new String[] { "USERS" });

            // if USERS table is not found, then it must be already upgraded.
            if (result == TestResult.PASS) {
              alreadyUpgraded = false; // USERS still exists, the upgrade has to run.
            }
          } catch (UpgradeException ue) {
            // If the table test throws, the error is logged and alreadyUpgraded stays true, so the
            // schema is reported as already upgraded.
            getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", ue);
          }
        }

        if (alreadyUpgraded) {
          getLogger().log(ODLLevel.NOTIFICATION, "WCC_ALREADY_UPGRADED",
              new Object[] { compID, newVersion });
          return PluginStatus.ALREADY_UPGRADED;
        }
      }

      // String.compareTo is lexicographic, not numeric. Example: "12.2.1.0.0" is above
      // "11.1.1.7.0" because '2' beats '1' at the second character, so it passes the lower bound.
      // It is then rejected only if it sorts above newVersion.
      if (versionString.compareTo("11.1.1.7.0") < 0 || versionString.compareTo(newVersion) > 0) {
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_INVALID_SCHEMA_VERSION", versionString);
        return PluginStatus.FAILURE;
      }

      // The Migrator is built here, not in upgrade(). It is parked in SharedObjects, where
      // doMigrate() later looks for it under the ("Migrator", "Upgrade") key.
      if (!isSchemaConsolidationEnabled() && !m_isUpdateRegistoryOnly) {
        setupMigrator();
      }

    } catch (SQLException se) {
      // Every failure, including the RuntimeException from setupJDBCEnvironment for an unknown
      // driver, is logged and turned into FAILURE; no exception leaves the method.
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", se);

      return PluginStatus.FAILURE;
    } catch (UpgradeException ue) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", ue);
      return PluginStatus.FAILURE;
    } catch (Exception e) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", e);
      return PluginStatus.FAILURE;
    }

    return PluginStatus.SUCCESS;
  }

  /**
   * Performs the readiness phase
   * 
   * @see UpgradePlugin#readiness()
   */
  public PluginStatus readiness() {

    // Test outcomes are written to the message writer, while fatal errors are logged and end the
    // method with FAILURE.
    ReadinessMessageWriter messageWriter = getMessageWriter();
    try {
      // [[[[[[[[[[[[[ Get the component ID ]]]]]]]]]]]]]]]]]]
      if (m_domainDir == null) {
        // Get domain directory information from the instance configuration.
        boolean domainDirValid = false;
        boolean zendatraDirValid = false;

        if (getDomainConfig().getDomainRoot() != null) {
          domainDirValid = true;
          m_domainDir = getDomainConfig().getDomainRoot();
          m_zendatraDir = m_domainDir + File.separator + "ucm" + File.separator + m_productName;
          File zendatraDir = new File(m_zendatraDir);
          if (zendatraDir.exists()) {
            zendatraDirValid = true;
            readZendatraDirFromConfigFile(m_zendatraDir);
          }
        }
        if (!domainDirValid || !zendatraDirValid) {
          getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_INVALID_DOMAINDIR", m_domainDir);
          throw new UpgradeException(getPluginsString("WCC_INVALID_DOMAINDIR", new Object[] { m_domainDir }));
        }
      }

      // Unlike examine(), the deprecation check runs here before any database access, so an
      // enabled deprecated component fails readiness without a connection being opened.
      if ("cs".equals(this.m_productName)) {
        String componentFileCS = this.m_zendatraDir + File.separator + "data" + File.separator
            + "components" + File.separator + "idccs_components.hda";
        if (FileUtils.checkFile(componentFileCS, true, true) == 0) {
          StringBuilder stringErrorCS = checkForComponentDeprecation(componentFileCS);

          if (stringErrorCS != null) {
            messageWriter.writeExceptionMessage(stringErrorCS.toString());
            return PluginStatus.FAILURE;
          } else {
            messageWriter.writeInfoMessage(
                "Test for deprecated components is completed and it has passed successfully");
          }
        }
      }
      if ("urm".equals(this.m_productName)) {
        String componentFileUrm = this.m_zendatraDir + File.separator + "data" + File.separator
            + "components" + File.separator + "idcurm_components.hda";
        if (FileUtils.checkFile(componentFileUrm, true, true) == 0) {
          StringBuilder stringErrorUrm = checkForComponentDeprecation(componentFileUrm);

          if (stringErrorUrm != null) {
            messageWriter.writeExceptionMessage(stringErrorUrm.toString());
            return PluginStatus.FAILURE;
          } else {
            messageWriter.writeInfoMessage(
                "Test for deprecated components is completed and it has passed successfully");
          }
        }
      }

      // [[[[[[[[[[[[[ Get Schema Version ]]]]]]]]]]]]]]]
      String schemaName = getSchemaName(SCHEMA_NAME_TAG);

      SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
      String compID = SCHEMA_NAME_TAG;
      String newVersion = this.getNewVersion(SCHEMA_NAME_TAG);

      // Check and set the appropriate MRC Namespace.
      String mrcName = "";
      boolean isEBRMode = false;
      // The type comes from the plan configuration. "EBR" makes the table, index and type checks
      // below give way to a view check.
      String dbType = getDatabaseType(SCHEMA_NAME_TAG);
      if (dbType != null && dbType.equals("EBR")) {
        isEBRMode = true;
      }
      // No need to check any thing for OCSSEARCH schema in readiness phase.
      if ("OCSSEARCH".equals(SCHEMA_NAME_TAG)) {
        messageWriter.writeInfoMessage("Readiness Check is not neceessary for OCSSEARCH schema");
        // Set to 100 so the progress display completes even though the tests were skipped.
        setProgressPercent(100);
        return PluginStatus.SUCCESS;
      }
      boolean hasRegistryEntry = true;
      try {
        mrcName = sver.getMRCNamespaceForSchema(schemaName);
        sver.setMRCNamespace(mrcName);
      } catch (SQLException e) {
        hasRegistryEntry = false;
      }

      sver.setMRNamespace(SCHEMA_NAME_TAG, SCHEMA_NAME_TAG);

      if (!hasRegistryEntry || !sver.hasRegistryEntry(compID)) {
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", compID);
        // Maybe this is a schema where the compid === $Schema
        try {
          mrcName = sver.getMRCNamespaceForSchema(schemaName);
          sver.setMRCNamespace(mrcName);
          if (sver.hasRegistryEntry(m_compName)) {
            compID = m_compName;
          }
        } catch (SQLException e) {
          getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", m_compName);
          return PluginStatus.FAILURE;
        }
      }

      String versionString = sver.getSchemaVersionFromRegistry(schemaName);

      if (versionString.compareTo("11.1.1.7.0") < 0 || versionString.compareTo(newVersion) > 0) {
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_INVALID_SCHEMA_VERSION", versionString);

        // mrcName is still "" when both namespace lookups failed without throwing the second time,
        // which gives a label such as "_OCS".
        messageWriter.writeUnsupportedVersionMessage((mrcName + "_" + SCHEMA_NAME_TAG),
            versionString);
        return PluginStatus.FAILURE;
      }
      // [[[[[[[[[[[[[ Run the readiness tests ]]]]]]]]]]]]]]]]]]

      messageWriter.writeSupportedVersionMessage((mrcName + "_" + SCHEMA_NAME_TAG), versionString);
      // Progress moves in fixed steps between tests: 10 database version, 20 tables or views, 30
      // indexes, 40 unexpected indexes, 50 columns, 60 and 80 tablespaces, 100 at the end.
      SchemaReadinessQueries queries = this.getSchemaQueries();
      SchemaTests testLabel = null;

      setProgressPercent(10);
      testLabel = SchemaTests.TEST_DATABASE_VERSION;
      // The TestResult returned by runTest is not inspected here, so this and the later runTest
      // calls do not change the status this method returns.
      queries.runTest(testLabel, SCHEMA_NAME_TAG, WCCUpdatePluginHelper.dbversions);

      setProgressPercent(20);
      if (!isEBRMode) {
        testLabel = SchemaTests.TEST_REQUIRED_TABLES;
        // MS SQL Server uses its own required-table list; the type is compared case-sensitively
        // with the constant.
        if (MS_SQL_SERVER.equals(dbType)) {
          queries.runTest(testLabel, SCHEMA_NAME_TAG, WCCUpdatePluginHelper.tables_MSSQL);
        } else {
          queries.runTest(testLabel, SCHEMA_NAME_TAG, WCCUpdatePluginHelper.tables);
        }
      } else {
        // In EBR mode the required objects are checked as views, and both index tests are skipped.
        testLabel = SchemaTests.TEST_REQUIRED_VIEWS;
        queries.runTest(testLabel, SCHEMA_NAME_TAG, WCCUpdatePluginHelper.ebr_views);
      }

      setProgressPercent(30);
      if (!isEBRMode) {
        testLabel = SchemaTests.TEST_REQUIRED_INDEXES;

        boolean isTestFailed = false;
        // Each hand-written test runs only when its label requires an object name; otherwise it is
        // skipped and writes no completion message.
        if (testLabel.requiresObjectName()) {
          // Each tablesIndexMap row holds the table name at index 0 and expected index-name
          // prefixes after it. Example: a row {"T", "T_A", "T_B"} expects count to reach 2.
          for (int i = 0; i < WCCUpdatePluginHelper.tablesIndexMap.length; i++) {
            messageWriter.writeStartMessage(testLabel, WCCUpdatePluginHelper.tablesIndexMap[i][0]);
            ResultSet rSet = queries.runStandardQuery(testLabel, SCHEMA_NAME_TAG,
                WCCUpdatePluginHelper.tablesIndexMap[i][0]);
            int count = 0;
            StringBuilder indexNameStr = new StringBuilder();
            Set<String> columnPresent = new HashSet<String>();
            // Each returned index name is uppercased and matched against the prefixes in order.
            // The first matching prefix counts once for that row and is recorded as present.
            while (rSet.next()) {
              String indexName = rSet.getString("INDEX_NAME");
              indexNameStr.append(",").append(indexName);
              if (indexName != null) {
                for (int j = 1; j < WCCUpdatePluginHelper.tablesIndexMap[i].length; j++) {
                  if (indexName.toUpperCase()
                      .startsWith(WCCUpdatePluginHelper.tablesIndexMap[i][j])) {
                    count++;
                    columnPresent.add(WCCUpdatePluginHelper.tablesIndexMap[i][j]);
                    break;
                  }
                }
              }
            }
           
            // Additional indexes are allowed for this test
            if (count != WCCUpdatePluginHelper.tablesIndexMap[i].length - 1
                && (!MS_SQL_SERVER.equalsIgnoreCase(dbType)
                    || (indexNameStr.length() != 0))) {
              // Example for the row {"T", "T_A", "T_B"}: only an index starting with T_A is
              // returned, so count is 1 rather than 2 and T_B is listed as missing. On MS SQL
              // Server, a table for which the query returned no rows at all is not reported,
              // because indexNameStr stays empty.
              StringBuilder errorStr = new StringBuilder();
              errorStr.append("\n Please check the indexes. The indexes for the table ")
                  .append(WCCUpdatePluginHelper.tablesIndexMap[i][0])
                  .append(" are missing \n ");
              StringBuilder columnNotPresent = new StringBuilder();
              for (int j = 1; j < WCCUpdatePluginHelper.tablesIndexMap[i].length; j++) {
                if (!columnPresent.contains(WCCUpdatePluginHelper.tablesIndexMap[i][j])) {
                  columnNotPresent.append(WCCUpdatePluginHelper.tablesIndexMap[i][j]).append(",");
                }
              }

              // The substring drops the trailing comma left by the loop above.
              errorStr.append("The Indexes not found are \n").append(columnNotPresent.substring(0,
                  columnNotPresent.length() - 1));
              messageWriter.writeExceptionMessage(errorStr.toString());
              isTestFailed = true;
            }
          }
          // One completion message covers all tables. A single table with missing indexes fails
          // the whole test.
          if (isTestFailed) {
            messageWriter.writeCompletionMessage(testLabel, "", TestResult.FAIL);
          } else {
            messageWriter.writeCompletionMessage(testLabel, "", TestResult.PASS);
          }
        }

        // TEST_UNEXPECTED_INDEXES
        setProgressPercent(40);
        testLabel = SchemaTests.TEST_UNEXPECTED_INDEXES;

        // isTestPassed judges one index; one unexpected index in any table fails the whole test.
        Boolean isTestPassed = null;
        boolean isUnexpectedFound = false;
        if (testLabel.requiresObjectName()) {
          for (int i = 0; i < WCCUpdatePluginHelper.tablesIndexMap.length; i++) {
            messageWriter.writeStartMessage(testLabel, WCCUpdatePluginHelper.tablesIndexMap[i][0]);

            // The tables DOCUMENTHISTORY and REVISIONS are not checked.
            if ("DOCUMENTHISTORY".equals(WCCUpdatePluginHelper.tablesIndexMap[i][0])
                || "REVISIONS".equals(WCCUpdatePluginHelper.tablesIndexMap[i][0])) {
              // Skipped tables still get a start message but no query.
              continue;
            }

            ResultSet rSet = queries.runStandardQuery(testLabel, SCHEMA_NAME_TAG,
                WCCUpdatePluginHelper.tablesIndexMap[i][0]);

            while (rSet.next()) {
              String indexName = rSet.getString("INDEX_NAME");
              if (indexName != null) {
                // Each named index starts as unexpected and is accepted when it starts with one of
                // the table's expected prefixes or with "PK".
                isTestPassed = false;
                for (int j = 1; j < WCCUpdatePluginHelper.tablesIndexMap[i].length; j++) {
                  if (indexName.toUpperCase()
                      .startsWith(WCCUpdatePluginHelper.tablesIndexMap[i][j])) {
                    isTestPassed = true;
                  }
                }

                // Primary key indexes are allowed
                if (!isTestPassed && indexName.toUpperCase().startsWith("PK")) {
                  isTestPassed = true;
                }

                if (!isTestPassed) {
                  StringBuilder errorStr = new StringBuilder();
                  errorStr
                      .append(
                          "\n Please check the indexes. An Unexpected index for the table ")
                      .append(WCCUpdatePluginHelper.tablesIndexMap[i][0])
                      .append(" is found \n ");

                  errorStr.append("The Indexes which is found is \n").append(indexName);
                  isUnexpectedFound = true;
                  messageWriter.writeExceptionMessage(errorStr.toString());
                }
              }
            }
          }

          if (isUnexpectedFound) {
            messageWriter.writeCompletionMessage(testLabel, "", TestResult.FAIL);
          } else {
            messageWriter.writeCompletionMessage(testLabel, "", TestResult.PASS);
          }

        }

      }
      setProgressPercent(50);
      // Each tablesColumnMap row holds the table name at index 0 and its expected column names
      // after it. Column names are compared case-insensitively and exactly.
      testLabel = SchemaTests.TEST_MISSING_TABLE_COLUMNS;

      if (testLabel.requiresObjectName()) {
        boolean isTestFailed = false;
        for (int i = 0; i < WCCUpdatePluginHelper.tablesColumnMap.length; i++) {
          messageWriter.writeStartMessage(testLabel, WCCUpdatePluginHelper.tablesColumnMap[i][0]);
          ResultSet rSet = queries.runStandardQuery(testLabel, SCHEMA_NAME_TAG,
              WCCUpdatePluginHelper.tablesColumnMap[i][0]);
          StringBuilder columnNameStr = new StringBuilder();
          int count = 0;
          // count rises by one for each returned column that equals an expected name.
          while (rSet.next()) {
            String columnName = rSet.getString("COLUMN_NAME");
            if (columnName != null) {
              columnNameStr.append(",").append(columnName);
              for (int j = 1; j < WCCUpdatePluginHelper.tablesColumnMap[i].length; j++) {
                if (columnName.equalsIgnoreCase(WCCUpdatePluginHelper.tablesColumnMap[i][j])) {
                  count++;
                }
              }
            }
          }

          // An 11.1.1.7.0 schema may miss one of the DOCMETADEFINITION columns.
          if (versionString.contains("11.1.1.7.0")
              && "DOCMETADEFINITION".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])) {
            // Example: if DOCMETADEFINITION lists 5 expected columns and only 4 are returned for a
            // schema whose version contains 11.1.1.7.0, count is raised to 5 and matches the
            // expected total.
            count++;
          }

          // Additional columns are allowed for this test
          if (count != WCCUpdatePluginHelper.tablesColumnMap[i].length - 1
                  && (!MS_SQL_SERVER.equalsIgnoreCase(dbType) || columnNameStr.length() != 0)) {
            StringBuilder errorStr = new StringBuilder();
            errorStr.append("").append("\n Please check the Column Name. A require column was not found in table : ")
                .append(WCCUpdatePluginHelper.tablesColumnMap[i][0]).append(" \n The Column detected are:  \n")
                .append(columnNameStr.toString());
            messageWriter.writeExceptionMessage(errorStr.toString());
            isTestFailed = true;
          }

        }
        // As with the index test, one completion message summarizes every table.
        if (isTestFailed) {
          messageWriter.writeCompletionMessage(testLabel, "", TestResult.FAIL);
        } else {
          messageWriter.writeCompletionMessage(testLabel, "", TestResult.PASS);
        }

      }

      // Every column returned for a checked table must appear in that table's expected list; any
      // other column fails the test.
      testLabel = SchemaTests.TEST_UNEXPECTED_TABLE_COLUMNS;
      if (testLabel.requiresObjectName()) {
        // isTestPassed determines whether the overall test Passed or not.
        // isAllColumnTested tells whether the current column is one of the
        // expected columns of the table.
        boolean isAllColumnTested = false;
        boolean isTestPassed = true;
        for (int i = 0; i < WCCUpdatePluginHelper.tablesColumnMap.length; i++) {
          messageWriter.writeStartMessage(testLabel, WCCUpdatePluginHelper.tablesColumnMap[i][0]);

          // These tables are not checked for unexpected columns.
          if ("DOCMETA".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])
              || "HTMLCONVERSIONS".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])
              || "PROBLEMREPORTS".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])
              || "SUBSCRIPTION".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])
              || "REVISIONS".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])
              || "USERS".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0])
              || (isEBRMode
              && "REVISIONS".equals(WCCUpdatePluginHelper.tablesColumnMap[i][0]))) {
            // The listed tables are never checked for extra columns; they get a start message
            // only.
            continue;
          }

          ResultSet rSet = queries.runStandardQuery(testLabel, SCHEMA_NAME_TAG,
              WCCUpdatePluginHelper.tablesColumnMap[i][0]);

          while (rSet.next()) {
            // Reset for each returned column, so a column is judged only against the expected
            // names of the current table.
            isAllColumnTested = false;
            String columnName = rSet.getString("COLUMN_NAME");
            if (columnName != null) {
              for (int j = 1; j < WCCUpdatePluginHelper.tablesColumnMap[i].length; j++) {
                if (columnName.equalsIgnoreCase(WCCUpdatePluginHelper.tablesColumnMap[i][j])) {
                  isAllColumnTested = true;
                }
              }
              if (!isAllColumnTested) {
                StringBuilder errorStr = new StringBuilder();
                errorStr
                    .append(
                        "\n Please check the columns. An Unexpected column for the table ")
                    .append(WCCUpdatePluginHelper.tablesColumnMap[i][0]).append(" is found \n ")
                    .append("The column which is found is : \n").append(columnName);
                messageWriter.writeExceptionMessage(errorStr.toString());
                // One unexpected column fails the whole test, but the loop goes on so that every
                // extra column is reported.
                isTestPassed = false;
              }

            }
          }
        }
        if (!isTestPassed) {
          messageWriter.writeCompletionMessage(testLabel, "", TestResult.FAIL);
        } else {
          messageWriter.writeCompletionMessage(testLabel, "", TestResult.PASS);
        }

      }

      // The data-type test is skipped entirely for MS SQL Server.
      if (!MS_SQL_SERVER.equals(dbType)) {
        testLabel = SchemaTests.TEST_COLUMN_DATATYPES_V2;

        if (testLabel.requiresObjectName()) {
          messageWriter.writeStartMessage(testLabel, "");
          // Example: a columnTypeMap row {"T", "C:VARCHAR"} gives the key "T:C" with expected type
          // "VARCHAR". Entries without a colon are ignored.
          HashMap<String, String> typeColumnMap = new HashMap<String, String>();

          // Map "TABLE:COLUMN" to the expected type.
          for (int i = 0; i < WCCUpdatePluginHelper.columnTypeMap.length; i++) {
            int j = 1;
            for (; j < WCCUpdatePluginHelper.columnTypeMap[i].length; j++) {
              String columnType = WCCUpdatePluginHelper.columnTypeMap[i][j];
              if (columnType.contains(":")) {
                // The split is at the first colon, so the expected type keeps any later colons.
                typeColumnMap.put((WCCUpdatePluginHelper.columnTypeMap[i][0] + ":" + columnType.substring(0, columnType.indexOf(":"))),
                    columnType.substring(columnType.indexOf(":") + 1));
              }
            }
          }
          boolean isTestPassed = true;
          for (int i = 0; i < WCCUpdatePluginHelper.columnTypeMap.length; i++) {
            // These tables are skipped before their start message, unlike in the column tests.
            if ("DOCMETA".equals(WCCUpdatePluginHelper.columnTypeMap[i][0])
                || "HTMLCONVERSIONS".equals(WCCUpdatePluginHelper.columnTypeMap[i][0])
                || "PROBLEMREPORTS".equals(WCCUpdatePluginHelper.columnTypeMap[i][0])
                || "SUBSCRIPTION".equals(WCCUpdatePluginHelper.columnTypeMap[i][0]))
            {
              continue;
            }

            messageWriter.writeStartMessage(testLabel,
                WCCUpdatePluginHelper.columnTypeMap[i][0]);
            ResultSet rSet = queries.runStandardQuery(testLabel, SCHEMA_NAME_TAG,
                WCCUpdatePluginHelper.columnTypeMap[i][0]);
            while (rSet.next()) {
              // TYPE_NAME and COLUMN_NAME are the column labels the type query returns.
              String typeName = rSet.getString("TYPE_NAME");
              String columnName = rSet.getString("COLUMN_NAME");

              // DB2 reports numbers as integer types; compare them as NUMBER.
              if (IBM_DB2.equalsIgnoreCase(dbType) && typeName.contains("INT")) {
                typeName = "NUMBER";
              }
              // Only the column name is uppercased; the table part of the key is used exactly as
              // written in the row. A column with no expected type is not checked.
              String expectedType = typeColumnMap
                  .get(WCCUpdatePluginHelper.columnTypeMap[i][0] + ":" + columnName.toUpperCase());
              if (expectedType != null) {
                // The check is a substring test. Example: an actual "VARCHAR2" passes an expected
                // "VARCHAR", while an actual "CHAR" fails it.
                if (!typeName.contains(expectedType)) {
                  StringBuilder errorStr = new StringBuilder();
                  errorStr.append("\n Please check the Data Type of columns. ")
                      .append("The type - " + typeName + " is different for column - " + columnName
                          + " of the table  - ")
                      .append(WCCUpdatePluginHelper.columnTypeMap[i][0])
                      .append("\n The type of column should be : \n").append(expectedType)
                      .append("\n But actually it is : \n")
                      .append(typeName);
                  messageWriter.writeExceptionMessage(errorStr.toString());
                  isTestPassed = false;
                }
              }
            }
          }
          if (!isTestPassed) {
            messageWriter.writeCompletionMessage(testLabel, "", TestResult.FAIL);
          } else {
            messageWriter.writeCompletionMessage(testLabel, "", TestResult.PASS);
          }
        }
      }

      // The three tablespace tests run only when the label is marked Oracle-only and the type
      // equals ORACLE ignoring case. An "EBR" type does not match, so EBR schemas skip them.
      testLabel = SchemaTests.TEST_ENOUGH_TABLESPACE;
      if (testLabel.isOracleOnly() && ORACLE.equalsIgnoreCase(dbType)) {
        queries.runTest(testLabel, SCHEMA_NAME_TAG,
            WCCUpdatePluginHelper.tablespaces);
      }
      setProgressPercent(60);
      testLabel = SchemaTests.TEST_ONLINE_TABLESPACE;
      if (testLabel.isOracleOnly() && ORACLE.equalsIgnoreCase(dbType)) {
        queries.runTest(testLabel, SCHEMA_NAME_TAG,
            WCCUpdatePluginHelper.tablespaces);
      }
      setProgressPercent(80);
      testLabel = SchemaTests.TEST_USER_TABLESPACE_QUOTA;
      if (testLabel.isOracleOnly() && ORACLE.equalsIgnoreCase(dbType)) {
        queries.runTest(testLabel, SCHEMA_NAME_TAG,
            WCCUpdatePluginHelper.tablespaces);
      }

    } catch (SQLException se) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", se);

      return PluginStatus.FAILURE;
    } catch (UpgradeException ue) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", ue);
      return PluginStatus.FAILURE;
    } catch (Exception e) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", e);
      return PluginStatus.FAILURE;
    }

    // Reached only when no exception was thrown. Failed tests are reported through the message
    // writer, but the status is still SUCCESS.
    setProgressPercent(100);
    return PluginStatus.SUCCESS;
  }

  /**
   * Checks the data sources of the domain to see if the plugin needs to be run.
   *
   * @return <code>true</code> if the plugin needs to be run, <code>false</code> otherwise.
   * @see oracle.ias.update.plugin.UpgradePlugin#isUpgradeRequired()
   */
  public boolean isUpgradeRequired() throws UpgradeException {
    // The result can be true only when the static tag is OCSSEARCH and some data source user name
    // contains "OCSSEARCH"; for every other tag it is false.
    List<DataSource> dataSourceList = this.getDomainConfig().getDatasourceList();
    boolean isUpgrade = false;
    for (DataSource dataSource : dataSourceList) {
      // Only the OCSSEARCH data source is considered here.
      if (SCHEMA_NAME_TAG.equals("OCSSEARCH") && dataSource.getUsername().contains("OCSSEARCH")) {
        isUpgrade = true;
      }
    }
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_UPGRADE_DATASOURCE_REQUIRED",
        new Object[] { isUpgrade });
    return isUpgrade;
  }

  /** {@inheritDoc} */
  public int getPluginInstantiationCount() {
    // The plan creates this plugin once, not once per data source.
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_UPGRADE_PLUGIN_INSTANT");
    return 1;
  }

  /**
   * Gets the data source information.
   * 
   * @see oracle.ias.update.plugin.UpgradePlugin#getDataSourceInfo(java.lang.String, int)
   */
  public DataSource getDataSourceInfo(String name, int instanceId) {
    // The name and instanceId are only logged. Matching is on the data source name, unlike
    // isUpgradeRequired, which matches on the user name.
    DataSource datasource = null;
    getLogger().log(ODLLevel.NOTIFICATION,
        "getDataSourceInfo(" + name + "," + instanceId + ")");
    try {
      Iterator iterator = this.getDomainConfig().getDatasourceList().iterator();
      while (iterator.hasNext()) {
        DataSource ds = (DataSource) iterator.next();
        // Only the OCSSEARCH data source is returned.
        if (SCHEMA_NAME_TAG.equals("OCSSEARCH")
            && ds.getDatasourceName().contains("OCSSEARCH")) {
          // The first matching data source is returned. The result is null for tags other than
          // OCSSEARCH, when nothing matches, or when reading the list throws.
          datasource = ds;
          break;
        }
      }
    } catch (Exception e) {
      getLogger().log(ODLLevel.ERROR, "WCC_UPGRADE_ERROR", e);
    }
    return datasource;
  }

  /**
   * Creates the bin and config directories, the config files and an zendatra.cfg
   * pointing to the given zendatra directory.
   *
   * @param zendatraDir the zendatra directory
   * @return <code>true</code> if zendatra.cfg was written, <code>false</code> otherwise.
   */
  public boolean createUCMFiles(String zendatraDir) {
    boolean success = false;
    String sep = File.separator;
    BufferedWriter out = null;
    try {
      // The bin directory is created under <domain>/ucm/<product>, while the config files and
      // zendatra.cfg are placed under the zendatraDir argument.
      File binDir = new File(m_domainDir + sep + "ucm" + sep + m_productName + sep + "bin" + sep);
      if (!binDir.exists()) {
        binDir.mkdirs();
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_BIN_DIR_CREATED", binDir);
      }
      File configDir = new File(zendatraDir + sep + "config" + sep);
      if (!configDir.exists()) {
        configDir.mkdirs();
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_CONFIG_DIR_CREATED", configDir);
      }
      // config.cfg and components.hda are created empty only when absent; existing files are left
      // as they are.
      File fstreamConfig = new File(zendatraDir + sep + "config" + sep + "config.cfg");
      if (!fstreamConfig.exists()) {
        fstreamConfig.createNewFile();
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_CONFIG_FILE_CREATED");
      }
      File fstreamComponentsHda = new File(zendatraDir + sep + "config" + sep + "components.hda");
      if (!fstreamComponentsHda.exists()) {
        fstreamComponentsHda.createNewFile();
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_COMPONENT_HDA_CREATED");
      }

      // Write to a temporary file first and rename it to zendatra.cfg.
      String tempCfgPath = zendatraDir + sep + "bin" + sep + "tempUCM.cfg";
      // The content is written to tempUCM.cfg first and then renamed, so zendatra.cfg appears only
      // once it is complete.
      String zendatraCfgPath = zendatraDir + sep + "bin" + sep + "zendatra.cfg";
      File tempCfgFile = new File(tempCfgPath);
      // If a leftover temp file cannot be deleted, nothing is written and the method returns
      // false.
      boolean noTempFile = true;
      if (tempCfgFile.exists()) {
        noTempFile = tempCfgFile.delete();
      }
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_IS_TEMP_FILE_DELETED", Boolean.valueOf(noTempFile));
      if (noTempFile) {
        out = new BufferedWriter(new FileWriter(tempCfgFile));
        // The file holds the single ZendatraDir line that readZendatraDirFromConfigFile reads
        // back.
        out.write("ZendatraDir=" + FileUtils.fileSlashes(zendatraDir));
        out.flush();
        out.close();
        // File.renameTo reports failure by returning false rather than throwing. Whether it
        // replaces an existing zendatra.cfg depends on the platform, and that outcome becomes the
        // return value.
        success = tempCfgFile.renameTo(new File(zendatraCfgPath));
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_IS_ZENDATRA_RENAME_DONE", Boolean.valueOf(success));
      }
    } catch (IOException e) {
      // An IOException is logged and the method returns false; directories and files created
      // before it stay in place.
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", e);
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", e);
      }
    }
    return success;
  }

  /**
   * The method which performs the upgrade process.
   * 
   * @see oracle.ias.update.plugin.UpgradePlugin#upgrade()
   */
  public PluginStatus upgrade() {

    // compID stays the schema tag here. An entry found under m_compName is moved to the tag rather
    // than used as it is.
    String compID = SCHEMA_NAME_TAG;

    try {
      // A missing type is treated as ORACLE, so the role script below still runs.
      String dbType = getDatabaseType(SCHEMA_NAME_TAG);
      if (null == dbType) {
        dbType = ORACLE;
      }

      SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
      String schemaName = getSchemaName(SCHEMA_NAME_TAG);
      String newVersion = this.getNewVersion(SCHEMA_NAME_TAG);
      String mrcName = "";

      // The same namespace lookup as in examine(); false sends control into the registry repair
      // below.
      boolean hasRegistryEntry = true;
      try {
        mrcName = sver.getMRCNamespaceForSchema(schemaName);
        sver.setMRCNamespace(mrcName);
      } catch (SQLException e) {
        hasRegistryEntry = false;
      }

      sver.setMRNamespace(SCHEMA_NAME_TAG, SCHEMA_NAME_TAG);
      setProgressPercent(10);
      if (!hasRegistryEntry || !sver.hasRegistryEntry(compID)) {
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", compID);
        // Maybe this is a schema where the compid === $Schema
        try {
          mrcName = sver.getMRCNamespaceForSchema(schemaName);
          sver.setMRCNamespace(mrcName);
          // Moving the entry means creating one under the tag with m_compFullName and the old
          // version. It is marked upgraded and valid if the old one was, and the m_compName entry
          // is dropped, so later lookups by the tag succeed.
          if (sver.hasRegistryEntry(m_compName)) {
            // Move the registry entry of the component name to the schema tag.
            String version = sver.getVersionFromRegistry(m_compName);
            sver.createRegistryEntry(compID, m_compFullName, mrcName, compID, compID, schemaName,
                version, "VALID");
            // set to upgraded
            if (sver.schemaHasBeenUpgraded(m_compName, schemaName)) {
              sver.setComponentUpgraded(compID, version);
              sver.setComponentValid(compID, version);
            }
            sver.dropRegistryEntry(m_compName, mrcName, null);
            // An OCSERVER entry is also removed when present. A failure in that cleanup is only
            // logged and the upgrade continues.
            String cleanupCompId = "OCSERVER";
            try {
              mrcName = sver.getMRCNamespaceForSchema(schemaName);
              sver.setMRCNamespace(mrcName);
              if (sver.hasRegistryEntry(cleanupCompId)) {
                sver.dropRegistryEntry(cleanupCompId, mrcName, cleanupCompId);
              }
            } catch (SQLException e) {
              getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", cleanupCompId);
            }
          }
        } catch (SQLException e) {
          // If the namespace cannot be read at all, progress is finished and FAILURE is returned
          // before anything is changed.
          setProgressPercent(100);
          setProgressText(m_compName + " upgrade failed.");
          getLogger().log(ODLLevel.NOTIFICATION, "WCC_REGISTRY_NOT_FOUND", m_compName);
          return PluginStatus.FAILURE;
        }
      }
      sver.grantRegistryAccess(schemaName);

      // The namespace is read again without its own catch, so a SQLException here goes to the
      // outer handler and ends in FAILURE.
      mrcName = sver.getMRCNamespaceForSchema(schemaName);
      sver.setMRCNamespace(mrcName);

      String versionString = sver.getSchemaVersionFromRegistry(schemaName);
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_SCHEMA_VERSION",
          new Object[] { versionString, SCHEMA_NAME_TAG });

      String statusString = sver.getStatusFromRegistry(compID);
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_SCHEMA_STATUS",
          new Object[] { statusString, SCHEMA_NAME_TAG });

      String ownerString = sver.getOwnerFromRegistry(compID);
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_SCHEMA_OWNER",
          new Object[] { ownerString, SCHEMA_NAME_TAG });

      // The upgraded flag, looked up by owner, is only logged and does not steer the method.
      boolean isUpgraded = sver.schemaHasBeenUpgraded(compID, ownerString);
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_SCHEMA_STATE",
          new Object[] { (isUpgraded ? "Y" : "N"), SCHEMA_NAME_TAG });

      setProgressPercent(40);
      // Same lexicographic window as examine(). Example: "11.1.1.6.0" sorts below "11.1.1.7.0", so
      // the component is marked INVALID in the registry and FAILURE is returned.
      if (versionString.compareTo("11.1.1.7.0") < 0 || versionString.compareTo(newVersion) > 0) {
        setProgressPercent(100);
        setProgressText(m_compName + " upgrade failed.");
        getLogger().log(ODLLevel.NOTIFICATION, "WCC_INVALID_SCHEMA_VERSION", versionString);
        // -- set component status to INVALID
        sver.setComponentInvalid(compID);
        return PluginStatus.FAILURE;
      }

      // Skip the upgrade when the schema is already at the new version.
      if (versionString.equals(newVersion)) {
        // In consolidation mode an equal version counts as done only when the USERS table is gone,
        // the same test examine() applies.
        boolean alreadyUpgraded = true;

        if (isSchemaConsolidationEnabled()) {

          SchemaReadinessQueries queries = this.getSchemaQueries();
          try {

            TestResult result = queries.runTest(SchemaTests.TEST_REQUIRED_TABLES, SCHEMA_NAME_TAG,
                new String[] { "USERS" });

            // if USERS table is not found, then it must be already upgraded.
            if (result == TestResult.PASS) {
              alreadyUpgraded = false; // USERS still exists, the upgrade has to run.
            }
          } catch (UpgradeException ue) {
            getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", ue);
          }
        }

        if (alreadyUpgraded) {
          setProgressPercent(100);
          setProgressText(m_compName + " is already upgraded.");
          getLogger().log(ODLLevel.NOTIFICATION, "WCC_ALREADY_UPGRADED",
              new Object[] { newVersion, SCHEMA_NAME_TAG });
          return PluginStatus.ALREADY_UPGRADED;
        }
      }
      // The registry shows the component as upgrading before any script or migration runs.
      sver.setComponentUpgrading(compID, schemaName);

      // If it is oracle then run contentserverrole.sql
      if (ORACLE.equals(dbType)) {

        setProgressPercent(50);
        // The role script path is <component Oracle
        // home>/ucm/idc/database/oracle/admin/contentserverrole.sql.
        String ecmHomeDir = this.getComponentOracleHome();
        String sep = File.separator;
        String contentserverroleScript =
            ecmHomeDir + sep + "ucm" + sep + "idc" + sep + "database" + sep + "oracle" + sep
                + "admin" + sep + "contentserverrole.sql";

        // The contentserverrole.sql file should be run by the DBA user.
        boolean success = executeJDBCEngineScriptAsDBA(SCHEMA_NAME_TAG, contentserverroleScript);
        // If the role script fails, the upgrade stops before consolidation and migration.
        if (!success) {
          m_logger.log(ODLLevel.INCIDENT_ERROR, "UCM_SQL_ERROR",
              "Error running contentserverrole.sql script");
          setProgressPercent(100);
          setProgressText(m_compName + " upgrade failed.");
          return PluginStatus.FAILURE;
        }

        if(isSchemaConsolidationEnabled()){
          // The consolidation script runs after the role script and only for the ORACLE type. It
          // uses executeJDBCEngineScript rather than the DBA variant.
          success = performUpgradeForSchemaConsolidation();
          if (!success) {
            m_logger.log(ODLLevel.INCIDENT_ERROR, "UCM_SQL_ERROR",
                "Error running upgrade_schemacons.sql script");
            setProgressPercent(100);
            setProgressText(m_compName
                + " upgrade failed to rename Users table to OCS_Users for schema consolidation.");
            return PluginStatus.FAILURE;
          }
        }
      }

      // [[[[[[[[[[[[[ Run the migration ]]]]]]]]]]]]]]]]]]

      if (!isSchemaConsolidationEnabled() && !m_isUpdateRegistoryOnly) {
        setProgressPercent(60);
        // doMigrate() needs the Migrator that examine() stored in SharedObjects and throws
        // UpgradeException when it is absent.
        doMigrate();
      }

      // doMigrate() moves progress between 20 and 80, so 80 here follows migration directly.
      setProgressPercent(80);
      // before the end of upgrading set the component upgraded.
      sver.setComponentUpgraded(compID, newVersion);
      // The component is recorded as upgraded and then as valid, both at newVersion, after every
      // script and migration step has succeeded.
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_UPGRADED", SCHEMA_NAME_TAG);

      sver.setComponentValid(compID, newVersion);
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_UPGRADE_VALID", SCHEMA_NAME_TAG);

    } catch (SQLException se) {
      // Each handler finishes progress at 100, sets a failure text and returns FAILURE; the
      // registry status set earlier is not changed back here.
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_SQL_ERROR", se);
      setProgressPercent(100);
      setProgressText(m_compName + " upgrade failed.");
      return PluginStatus.FAILURE;
    } catch (IdcException ie) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_IDC_ERROR", ie);
      setProgressPercent(100);
      setProgressText(m_compName + " upgrade failed.");
      return PluginStatus.FAILURE;
    } catch (UpgradeException ue) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UPGRADE_ERROR", ue);
      setProgressPercent(100);
      setProgressText(m_compName + " upgrade failed.");
      return PluginStatus.FAILURE;
    } catch (Exception e) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_UNKNOWN_ERROR", e);
      setProgressPercent(100);
      setProgressText(m_compName + " upgrade failed.");
      return PluginStatus.FAILURE;
    }

    // if we reach this point we were successful.
    setProgressPercent(100);
    // Success text is set only on this path; the failure and already-upgraded paths set their own
    // text.
    setProgressText(m_compName + " upgrade finished successfully.");

    return PluginStatus.SUCCESS;
  }

  /**
   * Initialize migrator and environment configuration.
   */
  protected void setupMigrator() throws SQLException, UpgradeException, IdcException {
    // Turning on verbose mode makes reportProgress log every migrator progress line.
    SystemUtils.m_verbose = true;

    Migrator upgrader = MigrateUtils.createMigrator();
    // The environment belongs to the new Migrator; both setup methods fill it in before init() is
    // called.
    MigrationEnvironment menv = upgrader.m_environment;

    // Initialize UCM-specific settings of Migration Environment
    setupMigrationEnvironment(menv);

    // Initialize JDBC connection parameters
    setupJDBCEnvironment(menv);

    // Set the MRC namespace of the target schema.
    SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
    // The namespace lookup throws SQLException when the schema has no namespace row, which ends
    // examine() with FAILURE.
    String targetMrcNamespace = sver.getMRCNamespaceForSchema(getSchemaName(SCHEMA_NAME_TAG));

    sver.setMRCNamespace(targetMrcNamespace);

    int flags = 1423;

    upgrader.init(flags, new Object[] {});
    // doMigrate() reads the Migrator back from this same ("Migrator", "Upgrade") slot, which links
    // the examine and upgrade phases.
    SharedObjects.putObject("Migrator", "Upgrade", upgrader);

    // pass flag to enable printing in status log contents of SecureData rows
    // from DocMeta table
    SharedObjects.putEnvironmentValue("SecureDataAllowedIntoStatusMessage",
        "true");
    // set flag to disable migrator generating new values in some of
    // DocMetaDefinitionTable columns during upgrade from older versions
    SharedObjects.putEnvironmentValue("DocMetaDefinition:ignoreGenerate",
        "true");

    // Allow views to be dropped for EBR databases.
    String dbType = getDatabaseType(SCHEMA_NAME_TAG);
    if (dbType != null && dbType.equals("EBR")) {
      // Only EBR databases get this flag; other types leave it unset.
      SharedObjects.putEnvironmentValue("EBRdropViewAllowed", "true");
    }
  }

  // [[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[
  //
  // MigrateUtils Related methods and objects from here
  //
  // [[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[

  /**
   * Sets up Migration Environment based on low-level migration objects and Update-specific parameters.
   *
   * @param menv
   * @throws IdcException
   */
  protected void setupMigrationEnvironment(MigrationEnvironment menv) throws SQLException,
      UpgradeException, IdcException {
    // This plugin receives the migrator's progress through reportProgress.
    menv.m_reportProgress = this;
    menv.m_migrateType = "Upgrade";

    // URM uses csrm as product name.
    menv.m_productName = m_productName.equals("urm") ? "csrm" : m_productName;

    // Get ECM Home directory information from the component configuration.
    String ecmHomeDir = this.getComponentOracleHome();

    // Example: domain root D with product urm gives the source bin directory D/ucm/urm/bin/.
    String compBinDir = FileUtils.getDirectory(m_domainDir + "/ucm/" + m_productName + "/bin/");
    menv.m_sourceBinDir = FileUtils.directorySlashes(compBinDir);

    getLogger().log(ODLLevel.NOTIFICATION, "WCC_ORACLE_HOME_DIR", ecmHomeDir);
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_SOURCE_BIN_DIR", menv.m_sourceBinDir);
    
    // The target home is the component Oracle home followed by ucm/idc/, the same tree that holds
    // the role script used in upgrade().
    menv.m_targetHomeDir = FileUtils.directorySlashes(ecmHomeDir) + "ucm/idc/";
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_TARGET_HOME_DIR", menv.m_targetHomeDir);
  }

  /**
   * Sets the JDBC connection parameters of the Migration Environment.
   */
  protected void setupJDBCEnvironment(MigrationEnvironment menv) throws SQLException,
      UpgradeException, IdcException {
    // JDBC connection parameters
    String dbType = getDatabaseType(SCHEMA_NAME_TAG);
    // If dbType is EBR, overwrite with Oracle. Reason -since the below Map do
    // not have EBR as key.
    if (dbType.equals("EBR")) {
      // The maps hold no EBR key, so EBR is looked up as "Oracle" and then gets the ORACLE
      // connect-string form below.
      dbType = "Oracle";
    }
    // The keys come from the static block's reflection over SchemaVersion; a type it did not load
    // leads to the else branch.
    String jdbcDriver = DRIVER_CLASS_NAME_MAPPING.get(dbType);

    String connectPrefix = DRIVER_URL_PREFIX_MAPPING.get(dbType);

    if (jdbcDriver != null && connectPrefix != null) {
      String jdbcConnectionString;
      // Only the ORACLE type puts "@" between prefix and connect string. Example: prefix P with
      // connect string H gives "P@H" for ORACLE and "PH" for other types.
      if (ORACLE.equals(dbType)) { // Done for oracle
        jdbcConnectionString = connectPrefix + "@" + getConnectionString(SCHEMA_NAME_TAG);
      } else {
        jdbcConnectionString = connectPrefix + getConnectionString(SCHEMA_NAME_TAG);
      }

      // The migrator connects as the schema owner, not as the DBA user that the registry queries
      // use.
      String jdbcUser = getSchemaName(SCHEMA_NAME_TAG);
      String jdbcPassword = getSchemaPassword(SCHEMA_NAME_TAG);

      getLogger().log(ODLLevel.NOTIFICATION, "WCC_DB_TYPE", new Object[] { dbType, SCHEMA_NAME_TAG });
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_DB_DRIVER",
          new Object[] { jdbcDriver, SCHEMA_NAME_TAG });
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_DB_CONNECT_STRING",
          new Object[] { jdbcConnectionString, SCHEMA_NAME_TAG });
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_SCHEMA_USER",
          new Object[] { jdbcUser, SCHEMA_NAME_TAG });
      // The password itself is never logged, only "(null)" or "(hidden)".
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_SCHEMA_PASSWORD", new Object[] {
          (jdbcPassword == null ? "(null)" : "(hidden)"), SCHEMA_NAME_TAG });

      // Populate "hot" properties of Migration Environment
      menv.m_dbType = dbType;
      menv.m_jdbcConnectionString = jdbcConnectionString;
      menv.m_jdbcDriver = jdbcDriver;
      menv.m_jdbcUser = jdbcUser;
      menv.m_jdbcPassword = jdbcPassword;
      // The password is given to the migrator as ClearText.
      menv.m_jdbcPasswordEncoding = "ClearText";

    } else {
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_DB_UNKNOWN_DRIVER", dbType);
      // The RuntimeException is not declared. In examine() it is caught by the generic Exception
      // handler and becomes FAILURE.
      throw new RuntimeException("Unknown DB driver " + dbType);
    }
  }

  /**
   * Runs all migrate items of the migrator set up in the examine phase.
   * 
   * @throws IdcException
   * @throws DataException
   * @throws SQLException
   * @throws UpgradeException
   */
  public void doMigrate() throws IdcException, DataException, SQLException, UpgradeException {

    // Get Migrator Object
    Migrator upgrader = (Migrator) SharedObjects.getObject("Migrator", "Upgrade");
    ReadinessMessageWriter messageWriter = getMessageWriter();
    // The Migrator is missing when examine() did not build it in this process, for example after
    // it failed or was skipped.
    if (null == upgrader) {
      messageWriter
          .writeExceptionMessage("Upgrader Object is null. Check if all errors are fixed in Examine phase and then proceed.");
      String msg = LocaleUtils.encodeMessage("csUpgradeFailed", null);
      throw new UpgradeException(msg);
    }
    MigrationEnvironment menv = upgrader.m_environment;

    // Get DB Version
    SchemaVersion sver = new SchemaVersion(getDBAConnection(SCHEMA_NAME_TAG));
    sver.setMRNamespace(SCHEMA_NAME_TAG, SCHEMA_NAME_TAG);
    String schemaName = getSchemaName(SCHEMA_NAME_TAG);
    // The pre-upgrade registry version is put in the migrator's binder before any migrate item
    // runs.
    String versionString = sver.getSchemaVersionFromRegistry(schemaName);
    menv.m_binder.putLocal("preUpgradeDBVersion", versionString);

    // setup progress callback
    menv.m_reportProgress = this;

    // With zero items the loop below never runs, so the progress division is never reached.
    int numItems = menv.m_items.size();
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_MIGRATE_ITEMS_NUM", numItems);

    // Make the backward compatible query definitions available in the
    // Workspace of the upgrader.
    Workspace ws = menv.m_workspace;
    // The backward-compatible query definitions are added only when both the workspace and the
    // shared table exist.
    if (ws != null) {
      DataResultSet queryTableBackwardCompatibility =
          SharedObjects.getTable("QueryTableBackwardCompatibility");
      if (queryTableBackwardCompatibility != null) {
        ws.addQueryDefs(queryTableBackwardCompatibility);
      }
    }
    // The loop ends only because doNextMigrateItem() advances m_currentItemIndex; each pass runs
    // one item.
    while (!(menv.m_currentItemIndex >= numItems)) {
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_MIGRATE_ITEM_CURRENT_INDEX",
          ((MigrateItem) menv.m_items.get(menv.m_currentItemIndex)).toString());

      upgrader.doNextMigrateItem();

      // Progress is 20 + index*60/numItems with integer division. Example: after 3 of 6 items it
      // is 20 + 180/6 = 50, and after the last item it reaches 80.
      getLogger().log(ODLLevel.NOTIFICATION, "WCC_MIGRATE_ITEMS_NUM", menv.m_currentItemIndex);

      // update the progress
      setProgressPercent(20 + ((menv.m_currentItemIndex * 60) / numItems));
    }

    // finishMigrate() runs once, after every item has completed.
    upgrader.finishMigrate();

  }

  /**
   * Progress callback of the migrator; logs the progress in verbose mode.
   */
  public void reportProgress(int type, String msg, BigDecimal amtDone, BigDecimal max) {

    // The type argument is ignored. Lines are logged only while SystemUtils.m_verbose is true,
    // which setupMigrator() sets.
    if (SystemUtils.m_verbose) {
      String line = MigrateUtils.createProgressString(msg, amtDone, max);
      getLogger().log(ODLLevel.CONFIG, line);
    }
  }

  /**
   * Reads the cs component hda file and verifies the components which are deprecated and enabled. The deprecated
   * components are same for urm and cs. So no need for product specific lists.
   * 
   * @param componentFile the component hda file
   * @return the errors for enabled deprecated components, or <code>null</code> if there are none
   */
  public StringBuilder checkForComponentDeprecation(String componentFile) {
    BufferedReader bufferedReader = null;
    StringBuilder stringError = null;
    // Component names are matched against whole lines, exactly and case-sensitively.
    List<String> deprecatedList =
        Arrays.asList(UCMUpdatePlugin.CS_DEFAULT_DEPRECATED_COMPONENTS.split(","));

    try {
      File componentFileObject = new File(componentFile);
      bufferedReader = new BufferedReader(new FileReader(componentFileObject));
      // A line equal to a deprecated name starts a record, and the second line after it holds the
      // status. Example: the lines "Folders_g", any line, then "Enabled" add an error for
      // Folders_g.
      String data = bufferedReader.readLine();

      // Logic to read each entry of hda file and to check the component
      // attributes
      while (data != null) {
        if (deprecatedList != null && deprecatedList.contains(data)) {
          String componentName = data;
          data = bufferedReader.readLine();
          data = bufferedReader.readLine();
          if (data.equals("Enabled")) {
            if (stringError == null) {
              stringError = new StringBuilder();
            }
            stringError.append("\n The component ").append(componentName)
                .append(" is deprecated. Please disable the component in ").append(componentFile)
                .append(" to continue");
          }
        }

        // Reading goes on after the status line, so every enabled deprecated component is
        // reported, not only the first.
        data = bufferedReader.readLine();
      }
    } catch (IOException e1) {
      // An IOException is printed and the method returns whatever was collected, possibly null,
      // which callers treat as a pass.
      e1.printStackTrace();
    } finally {
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Null means no enabled deprecated component was found; callers rely on that to decide pass or
    // failure.
    return stringError;
  }

  /**
   * Tells whether schema consolidation mode is enabled. In that mode the users table is renamed
   * to ocs_users before the migrate phase.
   */
  public boolean isSchemaConsolidationEnabled() {
    // Boolean.getBoolean is true only when the system property oracle.schema.consMode equals
    // "true" ignoring case. An absent property gives false.
    return Boolean.getBoolean("oracle.schema.consMode");
  }
  
  /**
   * Run upgrade scripts for schema consolidation.
   *
   * @throws UpgradeException
   */
  protected boolean performUpgradeForSchemaConsolidation() throws UpgradeException {
    String ecmHomeDir = this.getComponentOracleHome();
    String sep = File.separator;
    // The script path is <component Oracle
    // home>/plugins/upgrade/sql/oracle/upgrade_schemacons.sql.
    String upgradeScript = ecmHomeDir + sep + "plugins" + sep + "upgrade" + sep + "sql" + sep
        + "oracle" + sep + "upgrade_schemacons.sql";

    // The script runs under the schema tag's own credentials, and its boolean result is passed
    // straight back to upgrade().
    return executeJDBCEngineScript(SCHEMA_NAME_TAG, upgradeScript);
  }

  public static Object idcVersionInfo(Object arg) {
    // Returns the same release-info string for any argument.
    return "releaseInfo=dev,releaseRevision=$Rev: 172516 $";
  }
}
