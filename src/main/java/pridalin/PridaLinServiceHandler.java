/*
 * Gathers diagnostic information about the integration's setup into the service's m_binder for
 * display, as locals and named result sets. getConfigInfo is the entry point: it stores
 * environment values and a description of the config file, then adds rows from the Config table
 * and from config.cfg. Depending on component state and request flags, it then calls
 * collectFusionAppsAttachmentsInfo, collectFusionAppsVirusScanInfo and collectSecurityInfo. The
 * two component collectors reach their configuration classes only by reflection, by class name,
 * and turn each configuration into HTML fragments. A failure in one section is logged as a
 * warning, and for the components also kept in an error local, so the remaining sections still
 * run.
 */
package pridalin;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.IdcMethodHolder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Every method here works on the inherited m_binder (request and response data) and m_workspace
 * (database), and writes its output into m_binder rather than returning it.
 */
public class PridaLinServiceHandler extends ServiceHandler {
    /**
     * Class names resolved by reflection at run time, so this code has no compile-time dependency
     * on the attachments or virus-scan classes.
     */
    private final static String ATTACHMENTS_MANAGER_CLASS =
        "oracle.apps.fnd.applcore.attachments.ucm.config.AttachmentsManager";
    private final static String ATTACHMENTS_CONFIG_CLASS =
        "oracle.apps.fnd.applcore.attachments.ucm.config.AttachmentsConfig";
    private final static String VIRUSSCAN_MANAGER_CLASS =
        "oracle.apps.fnd.applcore.virusscan.config.VirusScanManager";
    private final static String VIRUSSCAN_CONFIG_CLASS =
        "oracle.apps.fnd.applcore.virusscan.config.VirusScanConfig";
    /**
     * Column names read from each virus-scan configuration's "Scanner" result set.
     */
    private final static String VIRUS_SCANNER_KEY = "Key";
    private final static String VIRUS_SCANNER_VALUE = "Value";

    public PridaLinServiceHandler() {
    }
    
    // Display configuration/configuration-related info for PridaLin
    public void getConfigInfo() throws DataException {
        m_binder.putLocal("IDC_Id", SharedObjects.getEnvironmentValue("IDC_Id"));
        m_binder.putLocal("FAConfigMilestone", SharedObjects.getEnvironmentValue("FAConfigMilestone"));
        // getFAConfigFile returns readable text rather than a bare path, for example "NOT FOUND
        // (path = ...)" when the file is absent.
        m_binder.putLocal("FAConfigFile", PridaLinUtils.getFAConfigFile());
        m_binder.putLocal("isDBConfigApplicable", SharedObjects.getEnvironmentValue("isDBConfigApplicable"));

        // Obtain the PridaLin version number entries from Config table
        try {
            // Ordered by version and then by section, so each version's sections appear together
            // in the display.
            String query = "SELECT dSection, dVersion, dValue FROM Config WHERE dName='PridaLin'" +
                "ORDER BY dVersion, dSection";
            ResultSet rSet = m_workspace.createResultSetSQL(query);
            // FAArtifactInfo is added only when the query returns at least one row, so the display
            // must cope with its absence.
            if (rSet.isRowPresent()) {
                DataResultSet drSet = new DataResultSet();
                drSet.copy(rSet);
                m_binder.addResultSet("FAArtifactInfo", drSet);
            }
        } catch (DataException e) {
            // A database error is only logged; the config.cfg section below still runs.
            Report.warning("pridalin", "Error obtaining PridaLin artifact configuration", e);
        }

        // Obtain the PridaLin config.cfg configuration parameter list
        try {
            // setFilepaths must come before initConfig, which loads the configuration from the
            // server's cfg file and config.cfg in the config directory.
            SystemPropertiesEditor sysEditor = new SystemPropertiesEditor();
            String idcFile = SystemUtils.getCfgFilePath();
            String cfgFile = LegacyDirectoryLocator.getConfigDirectory() + "config.cfg";
            sysEditor.setFilepaths(idcFile, cfgFile);
            sysEditor.initConfig();

            // Keys are copied into a list and sorted because Properties has no order; rows then
            // appear alphabetically.
            Properties configProperties = sysEditor.getConfig();
            List<String> sortedKeys = new ArrayList<String>();
            for (String key : configProperties.stringPropertyNames()) {
                sortedKeys.add(key);
            }
            Collections.sort(sortedKeys);

            DataResultSet drset = new DataResultSet(new String[] {"Name", "Value", "EnvironmentValue" });

            for (int i = 0; i < sortedKeys.size(); i++) {
                String key = sortedKeys.get(i);
                // Value is what the file holds and EnvironmentValue is what the running server
                // holds, so the two can be compared; a missing environment value is shown as the
                // text "null".
                String val = (String)configProperties.get(key);
                String envVal = SharedObjects.getEnvironmentValue(key);
                if (envVal == null)
                    envVal = "null";
                // cfgExtraVariables is read with the other keys but never added as a row.
                if (!key.equals("cfgExtraVariables")) // cfgExtraVariables is not shown
                    drset.addRowWithList(Arrays.asList(new String[] {key, val, envVal }));
            }
            m_binder.addResultSet("ConfigParameters", drset);
        } catch (ServiceException e) {
            Report.warning("pridalin", "Error obtaining PridaLin configuration entries",
                           e);
        }
        
        // Display FusionAppsAttachments/FusionAppsVirusScan-related information, if the components are enabled
        if (PridaLinUtils.isComponentEnabled("FusionAppsAttachments")) {
            m_binder.putLocal("FusionAppsAttachmentsEnabled", "true");
            collectFusionAppsAttachmentsInfo();
        } else {
            m_binder.putLocal("FusionAppsAttachmentsEnabled", "false");
        }

        // fusionappsvirusscan info
        if (PridaLinUtils.isComponentEnabled("FusionAppsVirusScan")) {
            m_binder.putLocal("FusionAppsVirusScanEnabled", "true");
            collectFusionAppsVirusScanInfo();
        } else {
            m_binder.putLocal("FusionAppsVirusScanEnabled", "false");
        }

        // Session security objects info
        // SecurityGroups and RoleDefinition, each non-cached (query) and cached
        boolean dumpSecurity = StringUtils.convertToBool(m_binder.getLocal("DumpSecurityObjects"), false);
        if (dumpSecurity) {
            // Each security source is dumped twice: fresh from the database (a named query) and
            // from the SharedObjects cache (a table name), so the two can be compared.
            collectSecurityInfo("SecurityGroups", "QsecurityGroups", false);
            collectSecurityInfo("SecurityGroups_cached", "SecurityGroups", true);
            collectSecurityInfo("RoleDefinition", "RoleDefinition", false);
            collectSecurityInfo("RoleDefinition_cached", "RoleDefinition", true);
        }
    }

    // Display FusionAppsAttachments-related information
    public void collectFusionAppsAttachmentsInfo() throws DataException {
        Map<String, X509Certificate> publicCertificateMap = null; 
        DataResultSet drset =
            new DataResultSet(new String[] { "AttachmentsConfig", "PublicCertificatesMap" });
        try {
            // Using AttachmentsManager, obtain AttachmentsConfig instance
            ClassHelper attachmentsManager = ClassHelperUtils.createClassHelperRef(ATTACHMENTS_MANAGER_CLASS);
            // getInstance is a static no-argument method; its result becomes the helper's object,
            // so the invoke call below runs on that instance.
            attachmentsManager.setObject(ClassHelperUtils.executeStaticMethod(attachmentsManager.m_class, 
                "getInstance", new Object[] {  }, new Class[] {  }));
            
            // Obtain all AttachmentsConfigs (in an array)
            ClassHelper attachmentsConfig = ClassHelperUtils.createClassHelperRef(ATTACHMENTS_CONFIG_CLASS);
            // The returned array is held in a helper for the config class, so m_class supplies the
            // class for the method lookups below while m_obj holds the array itself.
            attachmentsConfig.setObject(attachmentsManager.invoke("getAttachmentsConfigurations"));
            
            // Validate that at least one AttachmentsConfig exists
            Object[] attachmentsConfigsArray = (Object [])attachmentsConfig.m_obj;
            // With a null or empty array, only the count "0" and an error local are written, and
            // FAAttachmentsInfo is not added.
            if (attachmentsConfigsArray == null || attachmentsConfigsArray.length == 0) {
                m_binder.putLocal("FusionAppsAttachmentsConfigurations", "0");
                m_binder.putLocal("FusionAppsAttachmentsError", "No FusionAppsAttachments configurations found");
            } else {
                m_binder.putLocal("FusionAppsAttachmentsConfigurations", Integer.toString(attachmentsConfigsArray.length));
                // Set to "false" here and changed to "true" when a certificate fails the validity test.
                m_binder.putLocal("FusionAppsAttachmentsInvalidCertificatesFound", "false");

                // For each AttachmentsConfig, retrieve its DataBinder (via getDataBinder()) and
                // print its local data, then retrieve and check its public certificates map
                // (via the private getPublicCertificatesMap()).
                IdcMethodHolder getDataBinderMethod = ClassHelperUtils.getMethodHolder(attachmentsConfig.m_class, "getDataBinder", null, 1);
                // getDeclaredMethod finds only methods declared on the config class itself, and
                // setAccessible permits calling the private method; both lookups happen once,
                // before the loop.
                Method getPublicCertificatesMapMethod = attachmentsConfig.m_class.getDeclaredMethod("getPublicCertificatesMap");
                getPublicCertificatesMapMethod.setAccessible(true);

                // Display the information
                DataBinder attachmentsConfigBinder;
                for (int i = 0; i < attachmentsConfigsArray.length; i++) {
                    // Each configuration's binder locals are sorted and rendered as "<b>key</b>:
                    // value<br>", giving a stable order.
                    attachmentsConfigBinder = (DataBinder) ClassHelperUtils.executeIdcMethodConvertToStandardExceptions(attachmentsConfigsArray[i], getDataBinderMethod, new Object[] { });
                    Properties localProps = attachmentsConfigBinder.getLocalData();
                    StringBuilder sb = new StringBuilder();
                    List<String> sortedKeys = new ArrayList<String>();
                    for (String key : localProps.stringPropertyNames()) {
                        sortedKeys.add(key);
                    }
                    Collections.sort(sortedKeys);
                    for (int j = 0; j < sortedKeys.size(); j++) {
                        String key = sortedKeys.get(j);
                        sb.append("<b>" + key + "</b>: " + (String)localProps.get(key) + "<br>");
                    }

                    // Perform a validity check on each certificate of the PublicCertificatesMap
                    // First, retrieve it (this involves making a getPublicCertificatesMap() private call);
                    publicCertificateMap = (Map<String, X509Certificate>)getPublicCertificatesMapMethod.invoke(attachmentsConfigsArray[i]);
                    // certMsg is built with "\n" separators, which become <br> when the row is
                    // added.
                    String certMsg = "";
                    if (publicCertificateMap != null) {
                        String[] certificateFingerPrints =
                            publicCertificateMap.keySet().toArray(new String[publicCertificateMap.keySet().size()]);
                        for (int j = 0; j < certificateFingerPrints.length; j++) {
	                         // Each certificate gets a fingerprint line, a validity line and its
	                         // full toString text, in that order.
	                         X509Certificate curCertificate = publicCertificateMap.get(certificateFingerPrints[j]);
                            certMsg += "\n<b>Fingerprint (SHA1):</b>" + certificateFingerPrints[j];
                            // checkValidity tests against the current time; a failure only records
                            // a message and the error local, and the loop goes on to the next
                            // certificate.
                            try {
                                curCertificate.checkValidity();
                                certMsg += "\n<b>Certificate passed validity test.</b>";
                            } catch (CertificateExpiredException e) {
                                certMsg += "\n<b><font color=red>Certificate FAILED validity test: expired</b>";
                                m_binder.putLocal("FusionAppsAttachmentsInvalidCertificatesFound", "true");
                                // Every failing certificate writes the same text, so the local
                                // says only that at least one failed.
                                m_binder.putLocal("FusionAppsAttachmentsError",
                                                  "One or more certificates failed validity test");
                            } catch (CertificateNotYetValidException e) {
                                certMsg += "\n<b><font color=red>Certificate FAILED validity test: not yet valid</b>";
                                m_binder.putLocal("FusionAppsAttachmentsInvalidCertificatesFound", "true");
                                m_binder.putLocal("FusionAppsAttachmentsError",
                                                  "One or more certificates failed validity test");
                            }
                            certMsg += "\n<b>Certificates:</b>\n" + publicCertificateMap.get(certificateFingerPrints[j]).toString();
                        }
                    } else {
                        // A null map produces a message in the row instead of an exception.
                        certMsg += "\n<b><font color=red>Public Certificates Map is empty (FusionAppsAttachments component returned null object)</b>";
                    }

                    // Add the information to the result set (replace newlines with html breaks first)
                    drset.addRowWithList(Arrays.asList(new Serializable[] { sb, certMsg.replaceAll("\n", "<br>") }));
                } // for (int i = 0; i < attachmentsConfigsArray.length; i++) {
                // Added only after every configuration is processed; an exception thrown part way
                // through skips this, so rows already built are not shown.
                m_binder.addResultSet("FAAttachmentsInfo", drset);
            } 
        } catch (ServiceException e) {
            // Each reflective failure is stored as the exception type plus its message and logged,
            // and is not rethrown, so getConfigInfo continues; a DataException still propagates.
            m_binder.putLocal("FusionAppsAttachmentsError", "ServiceException " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsAttachments configuration", e);
        } catch (NoSuchMethodException e) {
            m_binder.putLocal("FusionAppsAttachmentsError", "NoSuchMethodException " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsAttachments configuration", e);
        } catch (IllegalAccessException e) {
            m_binder.putLocal("FusionAppsAttachmentsError", "IllegalAccessException " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsAttachments configuration", e);
        } catch (InvocationTargetException e) {
            m_binder.putLocal("FusionAppsAttachmentsError", "InvocationTargetException: " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsAttachments configuration", e);
        }
    }

    // Display FusionAppsVirusScan-related information
    public void collectFusionAppsVirusScanInfo() throws DataException {
        // A single binder is created once and passed to updateDataBinder for every configuration;
        // the binder returned is passed in again for the next one, so each row reflects how
        // updateDataBinder treats content already present.
        DataBinder virusscanConfigBinder = new DataBinder();
        DataResultSet drset =
            new DataResultSet(new String[] { "VirusScanConfig", "ScannerDetails" });
        
        try {
            // Using VirusScanManager, obtain VirusScanConfig instance
            ClassHelper virusscanManager = ClassHelperUtils.createClassHelperRef(VIRUSSCAN_MANAGER_CLASS);
            // As with attachments, the static getInstance result becomes the object on which
            // getVirusScanConfigurations is invoked.
            virusscanManager.setObject(ClassHelperUtils.executeStaticMethod(virusscanManager.m_class,
                "getInstance", new Object[] {  }, new Class[] {  }));

            // Obtain all VirusScanConfigs (as an array)
            ClassHelper virusscanConfig = ClassHelperUtils.createClassHelperRef(VIRUSSCAN_CONFIG_CLASS);
            virusscanConfig.setObject(virusscanManager.invoke("getVirusScanConfigurations"));

            // Validate that at least one VirusScanConfig exists
            Object[] virusscanConfigsArray = (Object [])virusscanConfig.m_obj;
            // With a null or empty array, only the count "0" and an error local are written, and
            // FAVirusScanInfo is not added.
            if (virusscanConfigsArray == null || virusscanConfigsArray.length == 0) {
                m_binder.putLocal("FusionAppsVirusScanConfigurations", "0");
                m_binder.putLocal("FusionAppsVirusScanError", "No FusionAppsVirusScan configurations found");
            } else {
                m_binder.putLocal("FusionAppsVirusScanConfigurations", Integer.toString(virusscanConfigsArray.length));

                // Display VirusScanConfig info using updateDataBinder()
                IdcMethodHolder getDataBinderMethod = ClassHelperUtils.getMethodHolder(virusscanConfig.m_class,
                    "updateDataBinder", new Class[] { DataBinder.class }, 1);

                // Display the information
                for (int i = 0; i < virusscanConfigsArray.length; i++) {
                    // Looked up with a DataBinder parameter type, so updateDataBinder(DataBinder)
                    // is called, and its return value is cast to DataBinder.
                    virusscanConfigBinder = (DataBinder) ClassHelperUtils.executeIdcMethodConvertToStandardExceptions(virusscanConfigsArray[i], getDataBinderMethod, new Object[] { virusscanConfigBinder});
                    Properties localProps = virusscanConfigBinder.getLocalData();
                    StringBuilder virusScanConfigStr = new StringBuilder();
                    StringBuilder ScannerDetailsStr = new StringBuilder();
                    // ValidateScanner from the request, default false, turns on the directory
                    // checks below; it is re-read on each pass but has the same value each time.
                    boolean validateScanner = StringUtils.convertToBool(m_binder.getLocal("ValidateScanner"), false);

                    List<String> sortedKeys = new ArrayList<String>();
                    for (String key : localProps.stringPropertyNames()) {
                        sortedKeys.add(key);
                    }

                    Collections.sort(sortedKeys);
                    // Display VirusScanConfig properties
                    for (int j = 0; j < sortedKeys.size(); j++) {
                        String key = sortedKeys.get(j);
                        virusScanConfigStr.append("<b>" + key + ":</b> " + (String)localProps.get(key) + "<br>");
                    }

                    // Display Scanner properties
                    DataResultSet scannerSet = new DataResultSet();
                    // The Scanner rows are walked through this copy, so calling next moves only
                    // scannerSet.
                    scannerSet.copy(virusscanConfigBinder.getResultSet("Scanner"));
                    if (scannerSet != null) {
                        // Each Scanner row has Key and Value columns and is rendered as
                        // "<b>key:</b> value<br>".
                        while (scannerSet.isRowPresent()) {
                            String key = scannerSet.getStringValueByName(VIRUS_SCANNER_KEY);
                            String value = scannerSet.getStringValueByName(VIRUS_SCANNER_VALUE);
                            ScannerDetailsStr.append("<b>" + scannerSet.getStringValueByName(VIRUS_SCANNER_KEY) + ":</b> ");
                            ScannerDetailsStr.append(scannerSet.getStringValueByName(VIRUS_SCANNER_VALUE) + "<br>");
                            // Only the two directory-valued keys are checked, and only when
                            // ValidateScanner is set; for an existing writable directory this
                            // appends "[exists = true][writable = true][freeSpace = N bytes]".
                            if (validateScanner &&
                                (key.equals("oracle.apps.fnd.applcore.mcafee.ScannerDir") ||
                                 key.equals("oracle.apps.fnd.applcore.virusscan.ScannerTempDir"))) {
                                File fileOrPathToValidate = new File(value);
                                // isDirectory is false for a plain file or a missing path, so
                                // "exists" here means an existing directory; getFreeSpace returns
                                // 0 when the path names no partition.
                                Boolean pathExists = fileOrPathToValidate.isDirectory();
                                Boolean pathIsWriteable = fileOrPathToValidate.canWrite();
                                long freeSpace = fileOrPathToValidate.getFreeSpace();
                                ScannerDetailsStr.append("Path validation: [exists = " + pathExists +
                                    "][writable = " + pathIsWriteable +
                                    "][freeSpace = " + freeSpace + " bytes]<br>");
                                // Display files in the directory
                                if (pathExists) {
                                    ScannerDetailsStr.append("Files:<br>");
                                    // listFiles returns null on an I/O error, so nothing is listed
                                    // then; only regular files are shown with their sizes, and
                                    // subdirectories are skipped.
                                    File[] listOfFiles = fileOrPathToValidate.listFiles();
                                    if (listOfFiles != null) {
                                        for (File file : listOfFiles) {
                                            if (file.isFile()) {
                                                ScannerDetailsStr.append(file.getName() + " (" + file.length() + " bytes)<br>");
                                            }
                                        }
                                    }
                                }
                            }
                            // Advancing the cursor ends the loop once no row is present.
                            scannerSet.next();                            
                        } // while
                    }

                    // Add the information to the result set
                    drset.addRowWithList(Arrays.asList(new StringBuilder[] { virusScanConfigStr, ScannerDetailsStr }));
                }  // for (int i = 0; i < virusscanConfigsArray.length; i++) {
                // As with attachments, added only when every configuration was processed without a
                // reflective exception.
                m_binder.addResultSet("FAVirusScanInfo", drset);
            }
        } catch (ServiceException e) {
            // Failures are stored as the exception type plus its message and logged, and are not
            // rethrown, so getConfigInfo carries on.
            m_binder.putLocal("FusionAppsVirusScanError", "ServiceException " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsVirusScan configuration", e);
        } catch (NoSuchMethodException e) {
            m_binder.putLocal("FusionAppsVirusScanError", "NoSuchMethodException " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsVirusScan configuration", e);
        } catch (IllegalAccessException e) {
            m_binder.putLocal("FusionAppsVirusScanError", "IllegalAccessException " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsVirusScan configuration", e);
        } catch (InvocationTargetException e) {
            m_binder.putLocal("FusionAppsVirusScanError", "InvocationTargetException: " + e.getMessage());
            Report.warning("pridalin", "Error obtaining FusionAppsVirusScan configuration", e);
        }
    }

    // Display contents of SharedObjects cache table (cached=true) or non-cached query
    public void collectSecurityInfo(String targetRS, String tableOrQuery, boolean isCachedObject) throws DataException {
        DataResultSet drSet = new DataResultSet();
        
        if (isCachedObject) {
            // A cache table that is not loaded yields null, and then nothing is added under
            // targetRS.
            drSet = SharedObjects.getTable(tableOrQuery);
        } else {
            // Runs the named query with no parameters; when it returns no rows, the empty
            // DataResultSet created above is still added under targetRS.
            ResultSet rSet = m_workspace.createResultSet(tableOrQuery, null);
            if (rSet != null) {
                if (rSet.isRowPresent()) {
                    drSet.copy(rSet);
                }
            }
        }
        
        if (drSet != null) {
            m_binder.addResultSet(targetRS, drSet);
        }
    }
    /**
     * Returns a fixed version string for this class; context is ignored.
     */
    public static Object idcVersionInfo(Object context) {
        return "releaseInfo=dev,releaseRevision=$Rev: 150905 $";
    }
}
