/*
 * Drives the examine, readiness and upgrade steps of the IAU framework for the IPM database
 * schema, upgrading it by running one SQL script per patchset. A static initializer builds
 * database-type maps from SchemaVersion by reflection, loads the message bundle and builds an
 * ordered list of readiness tasks. readiness() checks the registry version, then runs every task,
 * once per expected table where the test needs an object name. examine() and upgrade() both build
 * a SchemaVersion through createSchemaVersionObject, which stores the MRC namespace later written
 * to a new registry entry, and then call checkStatus. upgrade() then marks the component
 * upgrading, steps through IPM_SCHEMA_VERSIONS one script at a time, and records VALID or INVALID
 * in the registry whatever the outcome.
 */
package oracle.ias.update.plugin.ipm;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.core.ojdl.logging.MessageIdResourceBundle;
import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanSchema;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.DataSource;
import oracle.ias.update.plugin.ReadinessMessageWriter;
import oracle.ias.update.plugin.SchemaReadinessQueries;
import oracle.ias.update.plugin.SchemaReadinessQueries.SchemaTests;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.update.plugin.ipm.internal.IPMDBSchemaValidator;
import oracle.ias.update.plugin.ipm.internal.SchemaValidationResult;
import oracle.ias.version.SchemaVersion;

/**
 * The IPMUpdatePlugin provides the implementation for the IAU framework to use
 * for upgrading a WebCenter Content: Imaging 12c repository.
 */
public class IPMUpdatePlugin extends UpgradePlugin
{
  // map of known database types and the corresponding information we need.
  public static Map<String, String> DRIVER_CLASS_NAME_MAPPING;
  /**
   * Keyed by the same database-type strings as DRIVER_CLASS_NAME_MAPPING; both maps are filled
   * together in the static initializer, so a type is in both or in neither.
   */
  public static Map<String, String> DRIVER_URL_PREFIX_MAPPING;
  /**
   * Known schema versions, oldest first, with the upgrade target last. getVersionIndex,
   * getVersions and the patchset loop in upgradeIpm all index this array, and each adjacent pair
   * names one upgrade script, e.g. 11.1.1.2.1 to 12.2.1.3.0 gives
   * upgrade_ipm_111121_122130_<db>.sql.
   */
  protected static final String[] IPM_SCHEMA_VERSIONS = 
  {
    "11.1.1.2.1",
    "12.2.1.3.0" 
  };
  /**
   * Index of the target version, 1 with the two entries above; only versions at lower indexes can
   * be upgraded.
   */
  protected static final int UPGRADE_TO_VERSION_INDEX = (IPM_SCHEMA_VERSIONS.length - 1);


  /**
   * Base name passed to ResourceBundle.getBundle in the static initializer.
   */
  static String RESOURCEBUNDLE = "oracle.ias.update.plugin.ipm.Resources";

  /**
   * Stays null if the bundle fails to load; getMessage then returns the raw key instead of text.
   */
  static ResourceBundle s_ipmResourceBundle = null;
  /**
   * Shared by all instances; doReadinessCheck runs these tasks in list order and splits the
   * progress range evenly between them.
   */
  private static List<ReadinessTestTask> sReadinessTestTasks;

  // set this during examine() and use it during upgrade().
  private String mrcNamespaceForSchema = null;
  /**
   * Registry status a component must have; any other status fails checkStatus, while readiness
   * only logs it.
   */
  private static final String VALID_STATUS = "VALID";

  // Var for reporting progress percent
  private int progress;


  // variable to hold db type
  private String dbTypeInSqlFileName = null;

  // ipm schema-specific vars
  private String ipmUpgradeScriptDir = null;
  /**
   * Used only for the last separator of the script path; ipmUpgradeScriptDir itself is built with
   * a forward slash.
   */
  private static final String FS = File.separator;

  /**
   * Set by validate or isOptionalInputRequired for the DOMAIN_DIR input; m_zendatraDir is derived
   * from it as <domain>/ucm/<m_productName>.
   */
  public String m_domainDir          ;   //DOMAIN_DIR
  /**
   * Assigned only in the constructor, and only when the component name starts with IPM; it forms
   * the last part of m_zendatraDir.
   */
  public String m_productName        ;
  public String m_compName           ;
  public String m_compFullName       ;

  /**
   * Compared with PlanSchema.DbType.svrName to pick the script file suffix, the script parameters
   * and the execution method; EBR is compared as a literal.
   */
  public final String MS_SQL_SERVER = "Microsoft SQL Server";
  public final String ORACLE = "Oracle";
  public final String IBM_DB2 = "DB2";

  // indicate we should update registry only
  public boolean m_isUpdateRegistoryOnly = false;
  // zendatra home directory
  public String m_zendatraDir        ;
 
  // The upgrade version to update the schema to.
  private String upgradeVersion;
  /**
   * Static, so the value the constructor sets is shared by every instance. It is the component ID
   * for readiness and for the connection and script lookups in upgradeIpm, while examine, upgrade
   * and performUpgrade use the literal IPM.
   */
  static String SCHEMA_NAME_TAG = "IPM";

  
  /**
   * Create any mappings that will need to be used during initialization of the IPMUpdatePlugin.
   */
  static
  {
    // Each prefix names three public static String fields on SchemaVersion, e.g. ORACLE gives
    // ORACLE_DATABASE_TYPE, ORACLE_DRIVER_CLASS and ORACLE_DRIVER_URL.
    String [] databases = {"ORACLE", "MICROSOFT", "IBM"};
    Class<?> versionClass = oracle.ias.version.SchemaVersion.class;

    // Create the supported driver/db type maps and urls
    DRIVER_CLASS_NAME_MAPPING = new HashMap<String, String>();
    DRIVER_URL_PREFIX_MAPPING = new HashMap<String, String>();

    // Walks the prefixes last to first; if two prefixes yield the same type string, the one
    // earlier in the array is put last and its values win.
    for (int d = databases.length-1;d >= 0;--d)
    {
      String prefix = databases[d];

      String typeName = prefix + "_DATABASE_TYPE";
      String driverName = prefix + "_DRIVER_CLASS";
      String urlPrefix = prefix + "_DRIVER_URL";

      // A missing field or a non-String value throws here; the stack trace is printed and only
      // that database is left out of both maps.
      try
      {
        Field field = versionClass.getField(typeName);
        // get(null) reads a static field, so no SchemaVersion instance is needed.
        String type = (String) field.get(null);

        field = versionClass.getField(driverName);
        String driver = (String) field.get(null);

        field = versionClass.getField(urlPrefix);
        String url = (String) field.get(null);

        DRIVER_CLASS_NAME_MAPPING.put(type, driver);
        DRIVER_URL_PREFIX_MAPPING.put(type, url);
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }


    // Load the resourcebundle used to provide messaging.
    try
    {
      // A failure is printed and leaves the bundle null rather than stopping class loading.
      s_ipmResourceBundle  = ResourceBundle.getBundle(RESOURCEBUNDLE);
    }
    catch(Exception ex) 
    {
      System.err.println("Failed to find " + RESOURCEBUNDLE + "resource bundle.");
      ex.printStackTrace();
    }
    // The array of checks to execute to determine readiness.
   
    sReadinessTestTasks = new ArrayList <ReadinessTestTask> (20);
    // Expert tasks run a standard query and hand its ResultSet to the validator; a failed
    // validation reports each mismatched object after the text of the given message key. Tests
    // whose label requires an object name run once per expected table, so they get a table name,
    // and the others get null.
    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                       SchemaTests.TEST_REQUIRED_TABLES, 
                       "IPM_READINESS_CHECK_MISSING_TABLE", 
                       new ReadinessResultValidator () {
                              SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator,
                                        String tableName, ResultSet rSet)
                                                throws Exception
                               {
                                  return schemaValidator.containsAllTables(rSet);
                               }
                      }
                        ));
    
    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_REQUIRED_VIEWS, 
                        "IPM_READINESS_CHECK_MISSING_VIEW", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator,
                                        String tabName, ResultSet rSet)
                                                throws Exception
                               {
                                  return schemaValidator.containsAllViews(rSet);
                               }
                               }
                        ));
    
     
    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_REQUIRED_INDEXES, 
                        "IPM_READINESS_CHECK_MISSING_INDEX", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator, 
                                        String tableName, ResultSet rSet)
                                                throws Exception
                               {
                                  // Index checks take the table name because doReadinessCheck
                                  // calls them once per table.
                                  return schemaValidator.containsAllIndexes(
                                                             tableName, rSet);
                               }
                               }
                        ));

    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_MISSING_COLUMNS, 
                        "IPM_READINESS_CHECK_MISSING_COLUMN", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator, 
                                        String tableName, ResultSet rSet)
                                                throws Exception
                               {
                                  return schemaValidator.containsRequiredColumns(
                                                             rSet);
                               }
                               }
                        ));

    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_UNEXPECTED_INDEXES, 
                        "IPM_READINESS_CHECK_EXTRA_INDEX", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator, 
                                        String tableName, ResultSet rSet)
                                                throws Exception
                               {
                                  return schemaValidator.containsUnexpectedIndexes(
                                            tableName, rSet);
                               }
                               }
                        ));
   
    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_UNEXPECTED_VIEWS, 
                        "MDS_READINESS_CHECK_EXTRA_VIEW", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator, 
                                        String tabName, ResultSet rSet)
                                       throws Exception
                               {
                                    return
                                          schemaValidator.containsUnexpectedViews(
                                                          rSet);
                               }
                               }
                            ));

    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_UNEXPECTED_COLUMNS, 
                        "IPM_READINESS_CHECK_EXTRA_COLUMN", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator, 
                                        String tableName, ResultSet rSet)
                                                throws Exception
                               {
                                  return schemaValidator.containsUnexpectedColumns(
                                                          rSet);
                               }
                               }
                            ));

    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_COLUMN_DATATYPES_V2, 
                        "IPM_READINESS_CHECK_WRONG_DATATYPE", 
                        new ReadinessResultValidator () {
                               SchemaValidationResult validate (
                                            IPMDBSchemaValidator schemaValidator,
                                            String tableName, ResultSet rSet)
                                                 throws Exception
                               {
                                  return schemaValidator.containsTableColumnsWithProperDatatypes(
                                      tableName, rSet);
                               }
                               }
                            ));

    // Suppress printing of this task
    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_TABLE_GRANTS, 
                        "IPM_READINESS_CHECK_MISSING_TABLE_GRANT", 
                        new ReadinessResultValidator () {
                               // Returning null means nothing is reported, so this test fails only
                               // if its query returns null or throws.
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator,
                                        String tableName, ResultSet rSet)
                                                throws Exception
                               {
                                  return null;
                               }
                            }
                            ));

    // Actual tableName is not important here
    sReadinessTestTasks.add(new ReadinessTestExpertTask(
                        SchemaTests.TEST_DBA_TABLE_GRANTS, 
                        "IPM_READINESS_CHECK_MISSING_DBA_GRANT", 
                        new ReadinessResultValidator () {
                               // Same as the table-grant task: only the outcome of the query
                               // decides the result, and the table name passed in is not used.
                               SchemaValidationResult validate (
                                        IPMDBSchemaValidator schemaValidator,
                                        String tabName, ResultSet rSet)
                                                throws Exception
                               {
                                  return null;
                               }
                            }
                            ));
 
   
    // Basic tasks go through SchemaReadinessQueries.runTest with the list from getCheckList, which
    // by default holds one empty string.
    sReadinessTestTasks.add(new ReadinessTestTask(SchemaTests.TEST_ENOUGH_TABLESPACE));
    sReadinessTestTasks.add(new ReadinessTestTask(SchemaTests.TEST_USER_TABLESPACE_QUOTA));

    sReadinessTestTasks.add(new ReadinessTestTask(SchemaTests.TEST_ONLINE_TABLESPACE));

    // The database version check passes only on the "SUPPORTED" result.
    sReadinessTestTasks.add(new ReadinessTestTask(SchemaTests.TEST_DATABASE_VERSION) {
      // An anonymous subclass is used so only this task changes its check list; every other basic
      // task keeps the default.
      String[] getCheckList() {
        return new String[]{"SUPPORTED"};
      }
    });

  }


  public IPMUpdatePlugin(PlanStep s)
  {
    super(s);
    m_compName          = getComponentName ();     
    // Component names not starting with IPM leave m_productName and m_compFullName null, so
    // m_zendatraDir would then end in ucm/null.
    if (m_compName.startsWith("IPM")) {
        m_productName       = "ipm"  ;
        m_compFullName      = "Oracle WebCenter Content: Imaging" ;
        SCHEMA_NAME_TAG     = "IPM";
    }

    
    try {
      // SCHEMA_NAME_TAG is the lookup key, so it must be set above before this call; if the lookup
      // throws, the last IPM_SCHEMA_VERSIONS entry becomes the target.
      upgradeVersion = getNewVersion(SCHEMA_NAME_TAG);
      getLogger().log(ODLLevel.NOTIFICATION, "USING_UPRADE_VERSION", new Object [] {upgradeVersion});
    } catch (UpgradeException e) {
      upgradeVersion = IPM_SCHEMA_VERSIONS[UPGRADE_TO_VERSION_INDEX];
      getLogger().log(ODLLevel.ERROR, "VERSION_LOOKUP_ERROR", new Object [] {upgradeVersion}, e);
    }
   
  }

  /**
   * Examine the current schema version
   */
  public PluginStatus examine()
  {
    // Starts at FAILURE so that an exception while connecting or reading the schema leaves it
    // there.
    PluginStatus pluginStatus = PluginStatus.FAILURE;
    String compID = "IPM";

    try {
      SchemaVersion sver = createSchemaVersionObject(compID);
   
      pluginStatus = checkStatus(compID, sver);
    } catch(Exception e) {
      getLogger().log(ODLLevel.ERROR, "EXAMINE_ERROR", e);
    }
    return pluginStatus;
  }

  
  /**
   * Common checks that should be performed during <code>examine</code>
   * and <code>upgrade</code> before doing schema-specific processing.
   * 
   * @param compID as specified by the framework
   * @return SchemaVersion object <code>sver</code>
   * @throws Exception
   */
  protected SchemaVersion createSchemaVersionObject(String compID) throws Exception
  {
    // The registry calls made through sver later all use this DBA connection.
    SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
    String schemaName = getSchemaName(compID);
    getLogger().log(ODLLevel.NOTIFICATION, "EXAMINING_SCHEMA_NAME", new Object[] {schemaName});
    
    // get the mrc name space
    try 
    {
      // Stored in the field because performUpgrade passes it to createRegistryEntry; a
      // SQLException is only traced and leaves whatever value the field already held, null on
      // first use.
      mrcNamespaceForSchema = sver.getMRCNamespaceForSchema(schemaName);
    } 
    catch (SQLException e) 
    {
      getLogger().log(ODLLevel.TRACE, "GET_MRCNAME_EXCEPTION_MSG", e);
    }
    getLogger().log(ODLLevel.NOTIFICATION, "USING_MRC_NAMESPACE", new Object[] {mrcNamespaceForSchema});
    // Set on sver even when null, so later registry calls use the same namespace that was logged.
    sver.setMRCNamespace(mrcNamespaceForSchema);
    
    return sver;
  }
  
  /**
   * Check the status of the schema and registry to determine
   * if things can proceed or not.
   * 
   *@param compID
   *@param sver
   *@return PluginStatus indicating the status of the proposed upgrade.
   */
  private PluginStatus checkStatus(String compID, SchemaVersion sver) {
    try
    {
      // With no registry table or no entry for compID there is nothing to check, and the method
      // falls through to SUCCESS; performUpgrade creates what is missing.
      if (!sver.registryTableExists()) {
        getLogger().log(ODLLevel.NOTIFICATION, "NO_REGISTRY_TABLE");
      }
      else if(sver.hasRegistryEntry(compID))
      {
        String versionString = sver.getVersionFromRegistry(compID);
        String statusString = sver.getStatusFromRegistry(compID);

        // A null status skips both the validity check and the already-upgraded check and goes
        // straight to the version range test.
        if (statusString != null) {
          if (!statusString.equals(VALID_STATUS)) {
            getLogger().log(ODLLevel.NOTIFICATION, "IPM_NOT_VALID");
            // set component (schema) status to invalid so that readiness check could pass after reexamine and upgrade
            sver.setComponentInvalid(compID);
            setProgressPercent(100);
            return PluginStatus.FAILURE;
          }
          else {
            // Only a VALID entry whose version equals upgradeVersion counts as already upgraded;
            // an invalid entry fails above even if its version is current.
            if (checkIfAlreadyUpgraded(versionString)) {
              return PluginStatus.ALREADY_UPGRADED;
            }
          }
        }

        // fail when the registered version is not one that can be upgraded
        if (getVersionIndex(versionString) >= UPGRADE_TO_VERSION_INDEX) {
          // getVersionIndex returns UPGRADE_TO_VERSION_INDEX + 1 for the target and for unknown
          // versions, so with the current array only 11.1.1.2.1 gets past this test; a null
          // version throws and ends in the catch below as FAILURE.
          getLogger().log(ODLLevel.ERROR, "IPM_INVALID_SCHEMA_VERSION", new Object[] {versionString});
          getLogger().log(ODLLevel.ERROR, "IPM_VALID_SCHEMA_VERSIONS", new Object[] {getVersions()});
          // set component (schema) status to invalid so that readiness check could pass after reexamine and upgrade
          sver.setComponentInvalid(compID);
          setProgressPercent(100);
          return PluginStatus.FAILURE;
        }
      }
    }
    catch(Exception e) {
      // Any failure, including one from setComponentInvalid, is logged and reported as FAILURE
      // without touching progress.
      getLogger().log(ODLLevel.ERROR, "IPM_UPGRADE_ERROR", e);
      return PluginStatus.FAILURE;
    }
    return PluginStatus.SUCCESS;
  }

  /**
   * Check to see if the current version exactly equals the upgraded version.
   * 
   * @param currentVersion as a string
   * @return true if current version equals version we are trying to
   * upgrade this schema
   */
  private boolean checkIfAlreadyUpgraded(String currentVersion) {
    boolean alreadyUpgraded = false;
    if (currentVersion.equals(upgradeVersion)) {
      getLogger().log(ODLLevel.NOTIFICATION, "IPM_ALREADY_UPGRADED", upgradeVersion);
      alreadyUpgraded = true;
    }
    return alreadyUpgraded;
  }

  /**
   * Searches only the upgradable entries, indexes 0 to UPGRADE_TO_VERSION_INDEX - 1, and returns
   * UPGRADE_TO_VERSION_INDEX + 1 otherwise: 11.1.1.2.1 gives 0, while 12.2.1.3.0 and any unlisted
   * version give 2. Callers treat any result at or above UPGRADE_TO_VERSION_INDEX as not
   * upgradable; a null version throws.
   */
  protected static int getVersionIndex(String version)
  {
    int versionIndex = UPGRADE_TO_VERSION_INDEX + 1;
    
    for (int i = 0; i < UPGRADE_TO_VERSION_INDEX; i++)
    {
      if (version.equals(IPM_SCHEMA_VERSIONS[i])) {
        versionIndex = i;
        break;
      }
    }

    return versionIndex;
  }
  
  /**
   * Joins the upgradable versions with a comma and space for the error log, leaving out the
   * target; with the current array the result is just 11.1.1.2.1.
   */
  private static String getVersions()
  {
    String versions = IPM_SCHEMA_VERSIONS[0];
    for (int i = 1; i < UPGRADE_TO_VERSION_INDEX; i++) {
      versions += ", " + IPM_SCHEMA_VERSIONS[i];
    }
    
    return versions;
  }


  /**
   * @see oracle.ias.update.plugin.UpgradePlugin#readiness()
   */
  @Override
  public PluginStatus readiness() 
  {
    getLogger().log(ODLLevel.NOTIFICATION, "IPM_READINESS_CHECK_START");
    
    // Uses SCHEMA_NAME_TAG as the component ID, where examine and upgrade use the literal IPM.
    String compID     = SCHEMA_NAME_TAG;
    setProgressPercent(0);

    try 
    {
      getLogger().log(ODLLevel.TRACE, "compID = " + compID);

      String schemaName = getSchemaName(compID);
      getLogger().log(ODLLevel.TRACE, "schemaname = " + schemaName);

      // This type string is later matched exactly against EBR here and against Oracle and EBR in
      // shouldSkip.
      String dbType = getDatabaseType(compID);
      getLogger().log(ODLLevel.TRACE, "type = " + dbType);

      SchemaVersion sver = new SchemaVersion(getDBAConnection(compID));
      // Unlike in createSchemaVersionObject, an exception from the namespace lookup is not caught
      // locally, so it ends the whole check as FAILURE.
      sver.setMRCNamespace(sver.getMRCNamespaceForSchema(getSchemaName(compID)));

      String versionString = sver.getVersionFromRegistry(compID);
      getLogger().log(ODLLevel.TRACE, "version = " + versionString);

      if (dbType.equals("EBR"))
        getLogger().log(ODLLevel.TRACE, "editionname = " + getEdition(compID));
      String statusString = sver.getStatusFromRegistry(compID);
      // Only logged: an invalid status does not stop the readiness check. A null status throws
      // here and the check ends in the catch as FAILURE.
      if (!statusString.equals(VALID_STATUS))
        getLogger().log(ODLLevel.NOTIFICATION, "IPM_INVALID_STATUS");
      ReadinessMessageWriter messageWriter = getMessageWriter();

      // Already-upgraded is tested before compatibility because checkRepositoryCompatibility
      // rejects a version equal to the target.
      if (checkIfAlreadyUpgraded(versionString)) 
      {
        messageWriter.writeCurrentVersionMessage(schemaName, versionString);
        return PluginStatus.ALREADY_UPGRADED;
      }

      // Compatible means at least the first listed version and strictly below the new version.
      if (!checkRepositoryCompatibility(versionString)) 
      {
        messageWriter.writeUnsupportedVersionMessage(schemaName, versionString);
        return PluginStatus.FAILURE;
      }

      messageWriter.writeSupportedVersionMessage(schemaName, versionString);
      // Reached only for a supported version; the combined per-test results decide between SUCCESS
      // and FAILURE.
      return doReadinessCheck(compID, schemaName, versionString, dbType)
               ?PluginStatus.SUCCESS : PluginStatus.FAILURE; // Continue with readiness test
    } catch (Exception e) {
      
      getLogger().log(ODLLevel.INCIDENT_ERROR, "IPM_READINESS_CHECK_ERROR", e);
      return PluginStatus.FAILURE;
    }
  }

  /**
   * Looks the new version up again instead of using upgradeVersion, so a lookup error throws to
   * readiness rather than falling back. With new version 12.2.1.3.0: 11.1.1.2.1 passes both
   * comparisons, 10.1 fails the first (10 < 11), and 12.2.1.3.0 fails the second because equal is
   * not lower.
   */
  private boolean checkRepositoryCompatibility(String currentVersion)
                                               throws UpgradeException
  {
    boolean isCompatible = false;   
    String newVersion = getNewVersion(SCHEMA_NAME_TAG);  
    
    if (currentVersion != null &&
        newVersion != null &&
        compareVersions(currentVersion, IPM_SCHEMA_VERSIONS[0], false) &&        
        compareVersions(currentVersion, newVersion, true))
    {
      isCompatible = true;
    }

    if (!isCompatible)
    {
      getLogger().log(
        ODLLevel.ERROR,
        "IPM_INCOMPATIBLE_REPOSITORY",
        new Object[] {currentVersion});
    }

    return isCompatible;
  }
  
    
  /**
   * Compare two versions: with <code>getCompatible</code> set, returns true
   * if ver1 is lower than ver2; otherwise returns true if ver1 is greater
   * than or equal to ver2.
   * @param ver1 Version
   * @param ver2 Version
   * @return boolean result of the comparison
   */
  private boolean compareVersions(String ver1, String ver2, 
                                  boolean getCompatible)
  {
    // Split the version strings on the "." character; it is escaped
    // because split takes a regular expression.
    String vn1[] = ver1.split("\\.");
    String vn2[] = ver2.split("\\.");
    // Walks the longer of the two part lists, padding the shorter with empty strings that
    // compareNumbers reads as 0, so 12.2 and 12.2.0 compare equal. The first unequal part decides,
    // e.g. 11.1.1.2.1 against 12.2.1.3.0 stops at 11 < 12.
    for (int i = 0; (i < vn1.length || i < vn2.length); i++)
    {
      String n1 = ((i < vn1.length)?vn1[i]:"");
      String n2 = ((i < vn2.length)?vn2[i]:"");
      
      int cmp = compareNumbers(n1, n2);
      if (cmp < 0)
        return getCompatible;
      if (cmp > 0)
        return !getCompatible;
    }
        
    // All parts equal, so ver1 is not lower and the result is true only when getCompatible is
    // false.
    return !getCompatible;
  }

  
  /**
   * Compare two stringiffied numbers and return the result of 
   * <code>Integer.compareTo(Integer)</code>. 
   * Treat a blank number as Zero.
   * @param n1 
   * @param n2
   */
  private int compareNumbers(String n1, String n2)
  {
    // A non-numeric part such as 2a makes the Integer constructor throw NumberFormatException,
    // which propagates up to readiness and is reported there as FAILURE.
    Integer value1 = (n1.equals("")? new Integer(0) : new Integer(n1));
    Integer value2 = (n2.equals("")? new Integer(0) : new Integer(n2));

    return value1.compareTo(value2);
  }

  /**
   * Collects the expected tables present in the schema, then runs every task in order: tests that
   * need an object name once per such table, the others once with a null table. Results are
   * combined with &=, so every test still runs and reports after a failure. An exception outside a
   * single test, such as from listing the tables, is logged and returns false.
   */
  private boolean doReadinessCheck(String compID, String schemaName, String ver, String dbType)
  {
    getMessageWriter();
    SchemaReadinessQueries queries = getSchemaQueries();
    List<String> ipmTablesInSchema = null;
    boolean bSuccess = true;

    try
    {
      // One validator, chosen by schema version and database type, is shared by all tasks.
      IPMDBSchemaValidator schemaValidator = 
            IPMDBSchemaValidator.getOrCreateInstance(ver, dbType);
      ipmTablesInSchema = getIpmTablesInSchema(compID, queries, schemaValidator);
      int nPct = 0;
      // Each task gets an equal integer share: 14 tasks give 100 / 14 = 7, so the loop reaches 98
      // and the final call sets 100.
      int nInc = 100 /(sReadinessTestTasks.size());
      // Per-table step within a task's share; the +1 keeps the last table below the full share.
      // Example: 9 tables give 7 / 10 = 0.7 per table.
      float nTabIncStep = ((float) nInc)/(ipmTablesInSchema.size()+1);

      for (ReadinessTestTask testTask : sReadinessTestTasks)
      {
        SchemaTests testLabel = testTask.getTestStep();
        if (testLabel.requiresObjectName())
        {
          float nTabInc = nTabIncStep;
          float nPrevUpdatedTabInc = 0;
          for (String table : ipmTablesInSchema)
          {
             bSuccess &= runReadinessTest(compID, 
                            dbType, queries, schemaValidator, testTask, table);
             // Progress is updated only while still below the task's share and once it has grown
             // by more than one point since the last update. With step 0.7, updates happen at 1.4
             // (shown as nPct + 1) and 2.8 (nPct + 2), while 0.7 and 2.1 are skipped.
             if ((int)(nTabInc) < nInc && nPrevUpdatedTabInc+1 < nTabInc)
             {
                setProgressPercent(nPct+(int)(nTabInc));
                nPrevUpdatedTabInc = nTabInc;
             }
             nTabInc += nTabIncStep;
          }
        }
        else
        {
          bSuccess &= runReadinessTest(compID, dbType, 
                              queries, schemaValidator, testTask, null);
        }
        nPct += nInc;
        setProgressPercent(nPct);
      }
      setProgressPercent(100);
    }
    catch (Exception e)
    {
      getLogger().log(ODLLevel.ERROR, e.getLocalizedMessage());
      bSuccess = false;
    }
    finally 
    {
      if (ipmTablesInSchema != null) ipmTablesInSchema.clear();
    }
    getLogger().log(ODLLevel.NOTIFICATION, "IPM_READINESS_CHECK_END");
    return bSuccess;
  }

  /**
   * Close helper for finally blocks that accepts null; a SQLException while closing is logged and
   * not rethrown, so it never replaces a test result.
   */
  private void closeResultSet(ResultSet rSet)
  {
    if (rSet == null) return;
    try
    {
       if (!rSet.isClosed()) rSet.close();
    }
    catch (SQLException ex)
    {
      getLogger().log(ODLLevel.INCIDENT_ERROR, getMessage( 
                              "IPM_UNEXPECTED_ERROR"), ex);
    }
  }

  /**
   * Reads TABLE_NAME from the required-tables query, then keeps only names in the validator's
   * expected list, so per-table tests run only on expected tables. retainAll matches with equals,
   * so the match is case-sensitive, and the result set is closed even if reading fails.
   */
  private List<String> getIpmTablesInSchema(String compId, SchemaReadinessQueries queries, 
                      IPMDBSchemaValidator schemaValidator) throws Exception
  {
    List ipmTables = new ArrayList<String> (30);
    ResultSet rSet = null;
    try 
    {
        // Get the list of tables present in the schema
        SchemaTests testLabel = SchemaTests.TEST_REQUIRED_TABLES;
        rSet = queries.runStandardQuery(testLabel, compId);

        while (rSet.next())
        {
         String table = rSet.getString("TABLE_NAME");
         ipmTables.add(table);
        }

      // Restrict the retrieved table names to ones matching the expected table names
      List expTables = schemaValidator.getExpectedTables();
      ipmTables.retainAll(expTables);
    }
    finally
    {
      closeResultSet(rSet);
    }
    return ipmTables;
  }
 

  private boolean runReadinessTest(String compId, String dbType,
                    SchemaReadinessQueries queries,
                    IPMDBSchemaValidator schemaValidator,
                    ReadinessTestTask testTask, String tableName)
  {
    // Run a single readiness test, skipping tests that don't apply to this
    // database type. If tableName is null, then this test will not be
    // associated with any table name.
        
    if (testTask.shouldSkip(dbType)) 
    {
      // A skipped test counts as passed and writes no messages.
      return true;
    }
    // Dispatch by runtime class: expert tasks carry a validator and message key, plain ones go to
    // the framework's pass-or-fail test.
    if (testTask instanceof ReadinessTestExpertTask)
    {
      return runReadinessTestExpertMode(compId, dbType, queries, schemaValidator,
                                        (ReadinessTestExpertTask) testTask, 
                                        tableName);
    }
    else
    {
      return runReadinessTestBasicMode(compId, queries, testTask);
    }
  }

  private boolean runReadinessTestExpertMode(String compId, String dbType,
                         SchemaReadinessQueries queries,
                         IPMDBSchemaValidator schemaValidator,
                         ReadinessTestExpertTask testTask, String tableName)
  {
    // Run the standard query for the test and hand its result to the task's
    // validator. The validation result, if any, contains a list of missing
    // tables, missing indexes etc. If null is returned (ex: for GRANTS) then
    // there is nothing to report.

    boolean bSuccess = true;
    SchemaTests testLabel        = testTask.getTestStep();
    ReadinessMessageWriter messageWriter  = getMessageWriter();
    messageWriter.writeStartMessage(testLabel, tableName);
    ResultSet rSet = null;
    try 
    {
      rSet = queries.runStandardQuery(testLabel, compId, tableName);
      // A null result set is turned into an exception so it is reported through the same catch as
      // other query failures.
      if (rSet == null)
      {
          throw new UpgradeException("IPM_READINESS_STANDARD_QUERY_FAILED",
                               new Object[] {testLabel.name()});
      }
      SchemaValidationResult valRlt =
              testTask.getValidator().validate(schemaValidator, tableName, rSet);
      // A null result means there is nothing to report, so the test passes as long as the query
      // ran.
      if (valRlt != null && !valRlt.isTestPassed())
      {
        String msgID = testTask.getMsgID();
        String msg = getMessage(msgID);
        bSuccess = false;
        for (String obj : valRlt.getMismatchedObjects())
        {
          // The message text is joined to the object name with no separator, and each line is
          // indented by four spaces.
          messageWriter.writeExceptionMessage("    " + msg + obj);
        }
      }
    }
    catch (Throwable ex)
    {
      // Catching Throwable keeps one failing test, even an Error, from stopping the others; the
      // message goes both to the readiness report and to the log.
      bSuccess = false;
      messageWriter.writeExceptionMessage(ex.getLocalizedMessage());
      getLogger().log(ODLLevel.INCIDENT_ERROR, 
                    "IPM_UNEXPECTED_ERROR", ex);
    }
    finally
    {
      closeResultSet(rSet);
    }
    // Written on every path, so each start message above is paired with a completion line.
    messageWriter.writeCompletionMessage(testLabel, tableName, 
                         (bSuccess?TestResult.PASS:TestResult.FAIL));
    return bSuccess;
  }

  private boolean runReadinessTestBasicMode(String compId, 
                     SchemaReadinessQueries queries, ReadinessTestTask testTask)
  {
    boolean bSuccess = true;
    // Run a single readiness test through the framework, using the task's
    // check list to decide which results pass.

    try
    {
      SchemaTests testLabel = testTask.getTestStep();
      TestResult result = queries.runTest(testLabel, compId, 
                                          testTask.getCheckList());
      // Only PASS counts; any other TestResult fails the test. Unlike expert mode, no start or
      // completion message is written here.
      bSuccess = (result == TestResult.PASS);
    }
    catch (Throwable ex)
    {
      bSuccess = false;
      getMessageWriter().writeExceptionMessage(ex.getLocalizedMessage());
      getLogger().log(ODLLevel.INCIDENT_ERROR, 
                        "IPM_UNEXPECTED_ERROR", ex);
    }
    return bSuccess;
  }

  /**
   * Verify the validity of the input argument. If a tag-value combination is 
   * not acceptable, throws UpgradeException.
   *
   * @see oracle.ias.update.plugin.UpgradePlugin#validate(String)
   */
  public void validate(String tag) throws UpgradeException
  {   
    // Only DOMAIN_DIR is checked and other tags are accepted without checks. It passes only if
    // <domain>/ucm/<m_productName> exists, e.g. a domain D with product ipm needs D/ucm/ipm; a
    // null domain directory or a missing path throws UpgradeException.
    if (tag.equalsIgnoreCase("DOMAIN_DIR")) 
    {
      m_domainDir = getFile("DOMAIN_DIR");
      String sep = File.separator;
  
      boolean success = false;
  
      if (m_domainDir != null) {
        m_zendatraDir    = m_domainDir + sep + "ucm" + sep + m_productName  ;
        File zendatraDir = new File (m_zendatraDir);
        if (zendatraDir.exists ())
          success = true;
        }

      if (!success) {
        getLogger().log(ODLLevel.INCIDENT_ERROR, "WCC_INVALID_DOMAINDIR", m_domainDir);
        throw new UpgradeException(getPluginsString( "WCC_INVALID_DOMAINDIR", new Object [] {m_domainDir}));
      }
    }


  }

  /**
   * Determines whether the optional input is required or not.
   *
   * @param tagname the name of a relevant option.
   * @return true if a user input is required; false otherwise
   * @see oracle.ias.update.plugin.UpgradePlugin#isOptionalInputRequired(String)
   */
  public boolean isOptionalInputRequired(String tagname)
  {
    // When the domain configuration has a root, both directory fields are set from it and no input
    // is asked for; any other tag, or a null root, requires input.
    if ("DOMAIN_DIR".equals(tagname))
    {
      // determine the DOMAIN_DIR from the environment
      if (getDomainConfig().getDomainRoot() != null)
      {
        m_domainDir    = getDomainConfig().getDomainRoot();
        m_zendatraDir  = m_domainDir + File.separator + "ucm" + File.separator + m_productName;
        return false;
      }
    }

    return true;
  }


  /**
   * Determines whether the datasource upgrade is required or not for this
   * particular component. If yes, then the datasource upgrade will be
   * performed by the Executive later.
   *
   * @return true if an upgrade is required; false otherwise
   * @see oracle.ias.update.plugin.UpgradePlugin#isUpgradeRequired()
   */
  public boolean isUpgradeRequired() throws UpgradeException 
  {
    // Returns true only when SCHEMA_NAME_TAG is OCSSEARCH and some datasource user name contains
    // OCSSEARCH; with the IPM tag the loop changes nothing and the result is false.
    List<DataSource> dataSourceList = getDomainConfig().getDatasourceList();
    
    boolean isUpgrade = false;
  
    for (DataSource dataSource : dataSourceList) {
      if(SCHEMA_NAME_TAG.equals("OCSSEARCH")){
        if (dataSource.getUsername().contains("OCSSEARCH")){
          isUpgrade = true;
        }
      }
    }
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_UPGRADE_DATASOURCE_REQUIRED", new Object[] {Boolean.valueOf(isUpgrade)});
    return isUpgrade;
  }


  /**
   * Returns the number of component instances of this type of plugin.
   *
   * @return the number of the corresponding plugin instance
   * @see oracle.ias.update.plugin.UpgradePlugin#getPluginInstantiationCount()
   */
  public int getPluginInstantiationCount() {
    // The count is 1, so the only valid instanceId for getDataSourceInfo is 0.
    getLogger().log(ODLLevel.NOTIFICATION, "WCC_UPGRADE_PLUGIN_INSTANT");
    
    // count == 1; one plugin instance for the component
    return 1;
  }

  /**
   * Get DataSource information from config.xml.
   *
   * @param name the name of this datasource to be returned. <code> null </code>
   * implies any name is acceptable.
   * @param instanceId the identifier to distinguish this datasource, if there
   * are more than one datasource to be processsed. The valid values should be
   * in the range from 0..n-1, where n is the count returned from the method 
   * <code> getPluginInstantiationCount </code>. In the most simple case, if 
   * there is only one datasource for a DPE plugin, this value should be 0.
   * @return the matching DataSource; or null
   * @see oracle.ias.update.plugin.UpgradePlugin#getDataSourceInfo(String, int)
   */
  public DataSource getDataSourceInfo(String name, int instanceId)
  {
      DataSource datasource = null;
      // name and instanceId are only logged. The first datasource whose name contains OCSSEARCH is
      // returned, only when SCHEMA_NAME_TAG is OCSSEARCH; otherwise, or when reading the
      // configuration fails, the result is null.
      getLogger().log(ODLLevel.NOTIFICATION, "getDataSourceInfo("+name+","+instanceId+")");
      try 
      {
        List<DataSource> dataSourceList = getDomainConfig().getDatasourceList();
        for (DataSource ds : dataSourceList)
        {

        if(SCHEMA_NAME_TAG.equals("OCSSEARCH")){
         if (ds.getDatasourceName().contains("OCSSEARCH")){
            datasource = ds;
            break;
          }
        }
        }
      }
      catch (Exception e)
      {
        getLogger().log(ODLLevel.ERROR, "WCC_UPGRADE_ERROR", e);
      }
      return datasource;
  }
  

  /**
   * Upgrades the schema.
   *
   * @see oracle.ias.update.plugin.UpgradePlugin#upgrade()
   */
  public PluginStatus upgrade()
  {
    // Builds a fresh SchemaVersion and repeats checkStatus, so an already-upgraded or invalid
    // schema is not touched; progress is set to 10 before the scripts run and always to 100 in
    // finally.
    String compID     = "IPM";
    
    PluginStatus status = PluginStatus.SUCCESS; 
    SchemaVersion sver = null;

    try
    {
      if (status == PluginStatus.SUCCESS) {
        // reset the progress 
        progress = 0;
        sver = createSchemaVersionObject(compID);
        status = checkStatus(compID, sver);
        
        if (status == PluginStatus.SUCCESS) {
          progress = 10;
          setProgressPercent(progress);
          status = performUpgrade(compID, sver);
        }
      }
    }
    catch(Exception e) {
      // An exception from performUpgrade arrives here only after its finally block has already
      // recorded the component status.
      getLogger().log(ODLLevel.INCIDENT_ERROR, "IPM_UPGRADE_ERROR", e);
      status = PluginStatus.FAILURE;
    }
    finally
    {
      setProgressPercent(100);
    }
    return status;
  }

  /**
   * Do the actual upgrade work.
   * @param compID
   * @param sver
   * @return PluginStatus of the upgrade
   */
  private PluginStatus performUpgrade(String compID, SchemaVersion sver) 
                                      throws UpgradeException, SQLException
  {
    // Starts as FAILURE so that an exception from upgradeIpm leaves FAILURE for
    // recordComponentStatus in the finally block below.
    PluginStatus status = PluginStatus.FAILURE;
  
    // Creates the registry table and an entry when checkStatus let a schema through without them;
    // the entry records upgradeVersion and the MRC namespace stored by createSchemaVersionObject,
    // so that method must have run first.
    if (!sver.registryTableExists())
      sver.createRegistryTable();
    if (!sver.hasRegistryEntry("IPM"))
      sver.createRegistryEntry(getComponentName(),    // instance id
                               getComponentName(),    // ias component name
                               mrcNamespaceForSchema,          // mrcName
                               "IPM",                  // productId
                               "IPM",                  // productName
                               getSchemaName("IPM"),  // schema name
                               upgradeVersion,         // final upgrade version
                               "LOADED",               // status
                               true);                  // overwrite
    
    // for tracking the component we are currently upgrading
    String yourSchema = getSchemaName(compID);   
    // Read after the entry may have been created, so it reflects the registry as it is now;
    // upgradeIpm starts from this version.
    String versionString = sver.getVersionFromRegistry(compID);

    getLogger().log(ODLLevel.NOTIFICATION, "UPGRADING_IPM_SCHEMA");

    // initially set the registry status to upgrading in case of crash or interruption
    sver.setComponentUpgrading(compID, yourSchema);
      
    try {
      // do the upgrade here
      boolean isUpgradeSuccessful = upgradeIpm(versionString, yourSchema);
      
      // 75 marks the scripts as done; the registry updates follow.
      setProgressPercent (75);
      
      // if successfully upgraded set the registry version
      if (isUpgradeSuccessful) {
        // The registry version moves to the target only after every patchset script has succeeded.
        sver.setComponentUpgraded(compID, upgradeVersion);
        
        getLogger().log(ODLLevel.NOTIFICATION, "IPM_UPGRADED");
        status = PluginStatus.SUCCESS;
      }
      else {
        getLogger().log(ODLLevel.INCIDENT_ERROR, "IPM_UPGRADE_ERROR");
        status = PluginStatus.FAILURE;
      }
    } finally {
      // Runs even if upgradeIpm throws, marking the component VALID on SUCCESS and INVALID
      // otherwise; the exception then still propagates to upgrade.
      recordComponentStatus(sver, compID, status);
    }

    // override to indicate done.
    setProgressPercent (100);
    return status;
  }
  
  /**
   * A SQLException while writing the status is logged with its SQL state and swallowed, so it does
   * not change the PluginStatus the caller returns.
   */
  private void recordComponentStatus(SchemaVersion sver, String compID, PluginStatus status) {
    if (sver == null) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "NULL_SCHEMA_VERSION");
      return;
    }
    
    try {
      // record whether the component is valid after the upgrade
      if (status.equals(PluginStatus.SUCCESS)) {
        sver.setComponentValid(compID);
      }
      else {
        sver.setComponentInvalid(compID);
      }
    } catch (SQLException e) {
      getLogger().log(ODLLevel.INCIDENT_ERROR, "COMPONENT_STATUS_ERROR", e.getSQLState(), e);
    }
  }


  /**
   *   upgrade IPM tables
   */
  private boolean upgradeIpm(String fromSchemaVersion, String schemaUser)
                               throws UpgradeException, SQLException
  {
    boolean success = false;
    // Connection and credentials are read once and passed to every patchset step.
    String connectString = getConnectionString(SCHEMA_NAME_TAG);
    String sysUsername  = getDBAName("IPM");
    String sysPassword = getDBAPassword("IPM");
    String schemaPassword = getSchemaPassword("IPM");
    String oracleHome = getComponentOracleHome();
    PlanSchema.DbType dbType = getDatabaseTypeEnum(SCHEMA_NAME_TAG);
    // Script directory under the component Oracle home; upgrade_one_patchset adds the file name.
    ipmUpgradeScriptDir = oracleHome + "/common/sql/ipm/upgrade";

    // Maps the server name to the suffix used in script file names; an unmatched name leaves the
    // field's previous value, null on first use.
    if (dbType.svrName.equals(ORACLE)) {
      dbTypeInSqlFileName = "oracle";
    } else if(dbType.svrName.equals(MS_SQL_SERVER)) {
      dbTypeInSqlFileName = "sqlserver";
    } else if(dbType.svrName.equals(IBM_DB2)) {
      dbTypeInSqlFileName = "db2";
    } else if(dbType.svrName.equals("EBR")) {
      dbTypeInSqlFileName = "oracleEbr";
    }

    // An unlisted or already-current version gives an index at or above UPGRADE_TO_VERSION_INDEX,
    // so the loop does not run and false is returned.
    int fromVersionIndex = getVersionIndex(fromSchemaVersion);

    // step from the schema version one patchset at a time
    for (; fromVersionIndex < UPGRADE_TO_VERSION_INDEX; ++fromVersionIndex) {

      // Each step runs one script, from IPM_SCHEMA_VERSIONS[i] to [i + 1]; the first failing step
      // stops the chain. From index 0 with the two current versions, exactly one script runs.
      success = upgrade_one_patchset(fromVersionIndex, dbType, connectString,
                                     sysUsername, sysPassword,
                                     schemaUser, schemaPassword);
      if (!success)
        break;
    }

    return success;
    
  }
  
  private boolean upgrade_one_patchset(int fromVersionIndex, PlanSchema.DbType  dbType,
                                       String connectString, String sysUsername,
                                       String sysPassword, String schemaUser,
                                       String schemaPassword)
                                       								throws UpgradeException,
                                                      SQLException {

    String fromVersion = IPM_SCHEMA_VERSIONS[fromVersionIndex];
    String toVersion = IPM_SCHEMA_VERSIONS[fromVersionIndex + 1];
    // Dots are removed and the two versions joined with an underscore, so 11.1.1.2.1 to 12.2.1.3.0
    // gives 111121_122130 and, on Oracle, the file upgrade_ipm_111121_122130_oracle.sql.
    String fromVersion_toVersion = fromVersion.replaceAll("\\.", "") + "_" + toVersion.replaceAll("\\.", "");
    getLogger().log(ODLLevel.NOTIFICATION, "GET_SCRIPT_PATH", new Object [] {fromVersion_toVersion, dbTypeInSqlFileName});

    String upgradeDbUser      = schemaUser;
    String upgradeDbPassword  = schemaPassword;
    // use SYS credential for ORACLE and EBR, use schema credential for DB2 and MSSQL
    String upgradeScript =  ipmUpgradeScriptDir + FS +
                            "upgrade_ipm_" + fromVersion_toVersion + "_" + dbTypeInSqlFileName + ".sql";
    getLogger().log(ODLLevel.NOTIFICATION, "START_SCRIPT_EXEC", upgradeScript);

    // Parameters follow the script path separated by single spaces, and the whole string goes to
    // the script engine as one argument.
    StringBuffer scriptAndParams = new StringBuffer(upgradeScript);

    if (dbType.svrName.equals(ORACLE) || dbType.svrName.equals("EBR")) {
      upgradeDbUser = sysUsername;
      upgradeDbPassword = sysPassword;
    } 

    // SQL Server scripts get the database name taken from the connect string and the schema name;
    // the others get the schema user, and EBR also the selected edition, giving <script>
    // <schemaUser> <edition>.
    if (dbType.svrName.equals(MS_SQL_SERVER)) {
      String databaseName = getDatabaseName(connectString); 
      String schemaName   = getSchemaName("IPM");
      scriptAndParams.append(" ").append(databaseName);
      scriptAndParams.append(" ").append(schemaName);
    } else {
      scriptAndParams.append(" ").append(schemaUser);
      if (dbType.svrName.equals("EBR")) {
         String selectedEditionName = getEdition(SCHEMA_NAME_TAG); 
         scriptAndParams.append(" ").append(selectedEditionName);
        	 getLogger().log(ODLLevel.TRACE
                      , "Using edition name " + selectedEditionName +  ", full script and params string: " + scriptAndParams.toString());
      }
    }

    getLogger().log(ODLLevel.NOTIFICATION, "IPM_UPGRADE_FROM_TO", 
                                new Object[] {fromVersion, toVersion, connectString, schemaUser});
    boolean result = false;
    // SQL Server scripts run through the DBA variant of the script engine; all other types use
    // executeJDBCEngineScript.
    if (dbType.svrName.equals(MS_SQL_SERVER)) {
       result = executeJDBCEngineScriptAsDBA(SCHEMA_NAME_TAG, 
                                             scriptAndParams.toString());
    } else {
       result = executeJDBCEngineScript(SCHEMA_NAME_TAG, 
                                        scriptAndParams.toString()); 
    }
    getLogger().log(ODLLevel.NOTIFICATION, "FINISH_SCRIPT_EXEC", upgradeScript);
    return result;
  } 


  /**
   * For SQL server, the connect string is a list of ";"-separated
   * properties, one of them of the form "DatabaseName=name".
   * This routine will extract the DatabaseName value from connectString and return it. 
   *
   * @param connectString
   * @return databaseName
   */
  private static String getDatabaseName(String connectString)
  {
    // Example: a;DatabaseName=ipmdb;b splits into three properties and returns ipmdb. Only a
    // property starting with DatabaseName or databaseName and splitting into exactly two parts on
    // = is used, so a value containing = is passed over; with no match the result is null.
    String databaseName = null;
    String []  dbProps = connectString.split(";");

    // Locate the DatabaseName property
    for (int i = 0; i < dbProps.length; i++)
    { 
      if (dbProps[i].startsWith("DatabaseName") || dbProps[i].startsWith("databaseName"))
      {
        String [] dbNameProp = dbProps[i].split("=");
        if (dbNameProp.length == 2)
        {
          if (databaseName != null)
          {
            return databaseName;
          }
          databaseName = dbNameProp[1];
          return databaseName;
        }
      }
    }

    return databaseName;
  } 
 
  /**
   * Progress reports are ignored by this plugin.
   * @see oracle.ias.update.plugin.UpgradePlugin#
   * reportProgress(int, String, float, float)
   */
  public void reportProgress(int type, String msg, float amtDone, float max) 
  {
  }
  
  /**
   * Get the externalized message from the string key.
   * @param msgKey
   * @return String message that is externalized.
   */
  private String getMessage(String msgKey)
  {
    return getMessage(msgKey, null);
  }


  /**  
   * Load the message string from the resources file.
   * This will append the message number to the beginning
   * of the actual string value.
   * @param msgKey The string key used to lookup the value
   * @param args If not null it's the set of arguments to append to the message.
   */
  private String getMessage(String msgKey, Object[] args)
  {
    String msg = null;
    String msgId = null;

    // Ensure that the resource bundle can be found, otherwise just echo the key.
    if (null == s_ipmResourceBundle) 
    {
       return msgKey;
    }
    
    try  
    {
      msg = s_ipmResourceBundle.getString(msgKey);
     
     
      // Arguments are applied with MessageFormat, so quotes and braces in the bundle text follow
      // MessageFormat pattern rules only when args is not null.
      if (args != null) 
      {
        MessageFormat formatter = new MessageFormat("");
        formatter.applyPattern(msg);
        msg = formatter.format(args);
      }
      
      try {
        // The message ID is prefixed only when the bundle is a MessageIdResourceBundle; any other
        // bundle type makes the cast throw, which is ignored and leaves the plain text.
        msgId = ((MessageIdResourceBundle) s_ipmResourceBundle).getMessageId(msgKey);
        if (msgId != null) 
        {
          msg = msgId + ": " + msg;
        }
      } catch (Exception e) {
      }
    }
    catch(Exception e) 
    {
      // A missing key lands here; the key itself is returned so callers always get a string.
      getLogger().log(ODLLevel.ERROR, e.getLocalizedMessage());
      msg = msgKey;
    }
    return msg;
  }
  

  /**
   * Method to perform sequence table upgrade
   * @return boolean true is successful
   */
  protected boolean performUpgradeForSequenceTable() throws UpgradeException 
  {
    // Runs one fixed script, <home>/plugins/upgrade/sql/oracle/upgrade_schemacons.sql, with no
    // parameters, and returns the engine's result.
    String ecmHomeDir = getComponentOracleHome();
    String sep = File.separator;
      String upgradeScript =  ecmHomeDir + sep + "plugins" + sep + "upgrade" + 
                            sep + "sql" + sep + "oracle" + sep + "upgrade_schemacons.sql";
    return executeJDBCEngineScript(SCHEMA_NAME_TAG,  upgradeScript);
  }


  /**
   * Adds a message key and a validator to a test; the key's text is printed before each mismatched
   * object reported for that test.
   */
  private static class ReadinessTestExpertTask extends ReadinessTestTask 
  {
    private ReadinessResultValidator mValidator;
    private String               mMsgID;

    ReadinessTestExpertTask (SchemaTests testTask, 
                             String msgID, 
                             ReadinessResultValidator validator)
    {
      super (testTask);
      this.mMsgID = msgID;
      this.mValidator = validator;
    }

    ReadinessResultValidator getValidator ()
    {
      return this.mValidator;
    }

    String getMsgID ()
    {
      return this.mMsgID;
    }

   }
 
  /**
   * Each expert task in the static initializer supplies its own anonymous subclass of this
   * validator.
   */
  private abstract static class ReadinessResultValidator
  {
    // Runs a specific check on the result of the query and returns a
    // Schema Validation result, or null if there is nothing to report.
    abstract SchemaValidationResult 
                 validate(IPMDBSchemaValidator schemaValidator,
                          String table, ResultSet rSet)
                         throws Exception;
  }

 
  private static class ReadinessTestTask
  {
    // Container object describing a single readiness test and
    // associated parameters.

    private SchemaTests mTestStep;

    
    ReadinessTestTask (SchemaTests	testTask)
    {
        this.mTestStep  		   = testTask;
    }

    SchemaTests getTestStep ()
    {
       return this.mTestStep; 
    }

    /**
     * Default check list passed to runTest for basic tasks: a single empty string. The
     * database-version task overrides it.
     */
    String []   getCheckList ()
    {
       return new String [] {""};
    }

    boolean shouldSkip (String dbType)
    {
       // Oracle-only tests run for the database types Oracle and EBR and are skipped, counting as
       // passed, for all others; the comparison is exact and case-sensitive.
       if (getTestStep().isOracleOnly() && !dbType.equals("EBR") && !dbType.equals("Oracle")) {
          return true;
       }
       else {
          return false;
       }
    }
   }

}
