/*
 * Migrates custom components between servers. retrieveSectionItems lists installed components
 * through ComponentListEditor, loaded by reflection, and drops those that cannot move on their
 * own. doExport finds or builds the component zip and records it with install and config property
 * binders. doImport installs such a zip through ComponentInstaller, and doPostAction can enable
 * the imported items together. init decides once per instance between the legacy editor and
 * installer signatures and the newer ones; every entry point calls it first. Results are shared
 * between export and import under the keys section_item, section_inst_item and
 * section_config_item.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ClassHelper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.utils.ComponentInstaller;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ComponentsSection implements CmuSectionInterface
{
  /**
   * Makes init run its version check once per instance.
   */
  boolean m_isInitialized = false;
  boolean m_useLegacyComopnentUtils = false;

  public void init()
  {
    if (m_isInitialized == true)
    {
      return;
    }

    // Example: a parsed version of 7.1 gives vInfo[0]=7 and vInfo[1]=1, which is below 3, so the
    // legacy calls are used. A version of 7.3 or 8.0 uses the newer calls.
    String version = CmuManager.getProductVersionInfo();
    int[] vInfo = SystemUtils.parseVersion(version);
    if (vInfo[0] == 7 && vInfo[1] < 3)
    {
      m_useLegacyComopnentUtils = true;
    }

    m_isInitialized = true;
  }

  @Override
  public void calculateDependencies(String section, String item, Workspace dbc,
      CmuTaskActionData taskData, ExecutionContext context) throws ServiceException
  {
    // not implemented
  }

  @Override
  public DataResultSet retrieveSectionItems(String section, Workspace dbc, ExecutionContext context)
      throws ServiceException
  {
    init();
    
    // The editor is reached through ClassHelper because method names and arity differ by version:
    // legacy uses init() with getComponentList, newer uses init(false) with getComponentSet.
    ClassHelper cleHelper = new ClassHelper();
    cleHelper.init("zendatra.server.utils.ComponentListEditor");

    DataResultSet components = null;
    if (m_useLegacyComopnentUtils)
    {
      cleHelper.invoke("init");
      components = (DataResultSet) cleHelper.invoke("getComponentList");
    } else
    {
      cleHelper.invoke("init", new Boolean(false));
      components = (DataResultSet) cleHelper.invoke("getComponentSet");
    }

    // remove from set
    DataResultSet drset = new DataResultSet();
    drset.copy(components);

    String idcDir = SharedObjects.getEnvironmentValue("ZendatraDir");
    drset.first();
    while (drset.isRowPresent())
    {
      boolean deleteRow = false;
      String location = ResultSetUtils.getValue(drset, "location");
      String item = ResultSetUtils.getValue(drset, "name");
      // The component named ConfigMigrationUtility is always left out of the list.
      if( item.equalsIgnoreCase( "ConfigMigrationUtility") )
      {
        deleteRow = true;
      }

      // read the component file and check for additional/nested components
      DataBinder compDef = null;
      // Legacy mode reads the definition file from disk, relative to ZendatraDir. Newer mode asks
      // the editor for the component data.
      if (m_useLegacyComopnentUtils)
      {
        String compFile = FileUtils.getAbsolutePath(idcDir, location);
        compDef = new DataBinder();
        ResourceUtils.serializeDataBinder(FileUtils.getDirectory(compFile), FileUtils.getName(compFile), compDef,
            false, false);
      } else
      {
        compDef = (DataBinder) cleHelper.invoke("getComponentData", item);
      }

      // A component with no definition, or a definition lacking ComponentName, cannot be packaged
      // and is dropped.
      if (compDef == null || compDef.getAllowMissing("ComponentName") == null)
      {
        CmuManager.trace("cmu", "Deleting " + item
            + " because it is missing a component definition file");
        deleteRow = true;
      } else
      {
        // check if it has additional components
        String deps = compDef.getAllowMissing("additionalComponents");
        // Components that declare additional components or preference data are dropped, since they
        // cannot migrate as a single item.
        if (deps != null && deps.length() > 0)
        {
          CmuManager.trace("cmu", "Deleting " + item + " because it has nested components");
          deleteRow = true;
        }
        if (StringUtils.convertToBool(compDef.getAllowMissing("hasPreferenceData"), false) == true)
        {
          CmuManager.trace("cmu", "Deleting " + item + " because it has preference data");
          deleteRow = true;
        }
      }

      // remove system components
      String tags = ResultSetUtils.getValue(drset, "componentTags");
      if (tags != null)
      {
        Vector v = StringUtils.parseArray(tags, ',', '^');
        if (v.contains("idc"))
        {
          CmuManager.trace("cmu", "Deleting " + item + " because it is a system component");
          deleteRow = true;
        }
      }

      if (deleteRow == true)
      {
        // After a deletion the current index steps back by one, so next() returns to the same
        // index, which now holds the following row. At row 0 it goes to -1 and then back to 0.
        drset.deleteCurrentRow();
        drset.setCurrentRow(drset.getCurrentRow()-1);
      }
      drset.next();
    }
    return drset;
  }

  @Override
  public boolean doPreAction(String type, String section, DataResultSet items, Workspace dbc,
      CmuTaskActionData taskData, ExecutionContext context)
  {
    return true;
  }

  @Override
  public boolean doPostAction(String type, String section, DataResultSet successSet,
      Workspace dbc, CmuTaskActionData taskData, ExecutionContext context)
  {

    init();

    boolean doEnable = false;
    try
    {
      // If the option is missing, an error is logged but doEnable stays false, so the method still
      // returns true.
      doEnable = taskData.checkActionOption("enableComponents");
    } catch (DataException d)
    {
      taskData.error(d, "csCmuErrorExecutingAction");
    }

    if (doEnable == false)
    {
      return true;
    }

    boolean isSuccess = true;
    try
    {
      // The editor is created fresh here so it reflects the components that the imports just
      // installed.
      ClassHelper cleHelper = new ClassHelper();
      cleHelper.init("zendatra.server.utils.ComponentListEditor");

      if (m_useLegacyComopnentUtils)
      {
        cleHelper.invoke("init");
        String[] keys = { "item" };
        // Item values from successSet are joined with ',' (escaped with '^') and passed in one
        // call, with true meaning enable.
        String[][] items = ResultSetUtils.createStringTable(successSet, keys);
        // enable these components
        Vector v = StringUtils.convertToVector(items[0]);
        String compList = StringUtils.createString(v, ',', '^');
        cleHelper.invoke("enableOrDisableComponentEx", new Object[]
        { compList, new Boolean(true) });
        // flush state
        cleHelper.invoke("updateStateConfig");

      } else
      {
        cleHelper.invoke("init", new Object[]
        { new Boolean(false) });
        String[] keys = { "item" };
        String[][] items = ResultSetUtils.createStringTable(successSet, keys);
        // enable these components
        Vector v = StringUtils.convertToVector(items[0]);
        String compList = StringUtils.createString(v, ',', '^');
        cleHelper.invoke("enableOrDisableComponentEx", new Object[]
        { compList, new Boolean(true), new Boolean(true) });
      }
    } catch (Exception s)
    {
      taskData.error(s, "csCmuErrorDuringPostAction");
      isSuccess = false;
    }
    return isSuccess;
  }

  @Override
  public boolean doImport(String section, String item, Workspace dbc, CmuTaskActionData taskData,
      ExecutionContext context)
  {

    init();
    
    boolean isSuccess = true;
    boolean isOverwrite = false;
    try
    {
      isOverwrite = taskData.checkActionOption("isOverwrite");
    } catch (DataException d)
    {
      taskData.error(d, "csCmuActionOptionNotFound");
      return false;
    }

    // The zip that doExport registered under section_item, and the install properties stored under
    // section_inst_item.
    String filePath = taskData.getResultFilePathBundleSource(section + "_" + item);
    DataBinder instBinder = taskData.getResultBinder(section + "_inst_" + item);

    try
    {
      ClassHelper cleHelper = new ClassHelper();
      cleHelper.init("zendatra.server.utils.ComponentListEditor");
      ResultSet components = null;
      if (m_useLegacyComopnentUtils)
      {
        cleHelper.invoke("init");
        components = (DataResultSet) cleHelper.invoke("getComponentList");
      } else
      {
        cleHelper.invoke("init", new Boolean(false));
        components = (DataResultSet) cleHelper.invoke("getComponentSet");
      }

      // The component counts as installed when a location is found for its name. With isOverwrite
      // it is installed again over the existing one.
      if (ResultSetUtils.findValue(components, "name", item, "location") != null && !isOverwrite)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists", null, item));
        isSuccess = false;
      } else
      {
        // The component name is passed as installComponent's location argument.
        installComponent(item, filePath, instBinder);
      }
    } catch (Exception e)
    {
      taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
      isSuccess = false;
    }
    return isSuccess;
  }

  // package the component and get the install, config props
  @Override
  public boolean doExport(String section, String item, Workspace dbc, CmuTaskActionData taskData,
      ExecutionContext context)
  {
    init();

    String installID = null;
    String location = null;
    String fileName;
    try
    {
      // find the location also
      ClassHelper cleHelper = new ClassHelper();
      cleHelper.init("zendatra.server.utils.ComponentListEditor");

      ResultSet components = null;
      if (m_useLegacyComopnentUtils)
      {
        cleHelper.invoke("init");
        components = (DataResultSet) cleHelper.invoke("getComponentList");
      } else
      {
        cleHelper.invoke("init", new Boolean(false));
        components = (DataResultSet) cleHelper.invoke("getComponentSet");
      }

      // The location comes from the editor's component list. Without one, the export fails with
      // the missing-item message.
      location = ResultSetUtils.findValue(components, "name", item, "location");
      if (location == null)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorExportingItemMissing", null,
            item));
        return false;
      }

      // get component data
      String idcDir = SharedObjects.getEnvironmentValue("ZendatraDir");
      String compFile = FileUtils.getAbsolutePath(idcDir, location);

      DataBinder binder = new DataBinder();
      // The component definition file is read only to get installID, which locates the install.cfg
      // and config.cfg files later.
      ResourceUtils.serializeDataBinder(FileUtils.getDirectory(compFile),
          FileUtils.getName(compFile), binder, false, true);
      installID = binder.getLocal("installID");

      fileName = null;
    } catch (Exception d)
    {
      taskData.error(d, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      return false;
    }

    // package the component into zip file
    try
    {
      // Returns the path of an existing zip, or of one built now.
      fileName = packageComponent(item, location, taskData);
    } catch (Exception e)
    {
      taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      return false;
    }

    // get the install, config props
    DataBinder instBinder = new DataBinder();
    DataBinder cfgBinder = new DataBinder();

    try
    {
      Properties props = null;
      // The install binder receives install.cfg values with config.cfg values copied over them.
      // The config binder receives config.cfg values only.
      props = cmuLoadComponentInstallConfigData(item, installID, true);
      instBinder.setLocalData(props);

      props = cmuLoadComponentInstallConfigData(item, installID, false);
      cfgBinder.setLocalData(props);

    } catch (ServiceException s)
    {
      taskData.error(s, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      return false;
    }

    taskData.addResultBinder(section + "_inst_" + item, instBinder);
    taskData.addResultBinder(section + "_config_" + item, cfgBinder);
    taskData.addResultFile(section + "_" + item, fileName);
    return true;
  }

  /**
   * Resolves the zip to migrate for item. It first tries <component dir>/<item>.zip under
   * ZendatraDir, then manifest.zip in that directory, and builds a new zip when asked to or when
   * neither exists. Example: location "custom/Foo/Foo.hda" with item "Foo" tries
   * custom/Foo/Foo.zip, then custom/Foo/manifest.zip. A null location is fatal and throws
   * DataException.
   */
  public String packageComponent(String item, String location, CmuTaskActionData taskData)
      throws DataException, ServiceException
  {
    init();

    String fileName = "";
    if (location == null)
    {
      // fatal exception - halt
      String msg = LocaleUtils.encodeMessage("csAdminComponentDoesNotExist", null, item);
      throw new DataException(msg);
    }
    String zendatraDir = SharedObjects.getEnvironmentValue("ZendatraDir");

    // get the zip file -- real or backup
    location = FileUtils.getDirectory(location) + "/" + item + ".zip";
    location = FileUtils.getAbsolutePath(zendatraDir, location);

    if (FileUtils.checkFile(location, true, false) >= 0)
    {
      fileName = location;
    } else
    {
      // check location of backup
      location = FileUtils.getDirectory(location) + "/manifest.zip";
      if (FileUtils.checkFile(location, true, false) >= 0)
      {
        fileName = location;
      }
    }

    // setup and manifest and install
    boolean buildBeforeDownload = false;
    // The environment setting BuildComponentBeforeDownload takes precedence; only when it is unset
    // is the cmuBuildComponents action option consulted.
    String buildCompStr = SharedObjects.getEnvironmentValue("BuildComponentBeforeDownload");
    if (buildCompStr != null)
    {
      buildBeforeDownload = StringUtils.convertToBool(buildCompStr, false);
    } else
    {
      try
      {
        buildBeforeDownload = taskData.checkActionOption("cmuBuildComponents");
      } catch (DataException d)
      {
        taskData.error(d, "csCmuErrorExecutingAction");
      }
    }

    // Building is forced when no zip was found, because there is nothing else to export.
    if (fileName == null || fileName.length() == 0)
    {
      buildBeforeDownload = true;
    }

    if (buildBeforeDownload)
    {
      // The installer object is wrapped in ClassHelper so its version-specific init methods can be
      // called reflectively, while later calls go to it directly.
      ComponentInstaller installer = new ComponentInstaller();
      ClassHelper instHelper = new ClassHelper();
      instHelper.initWithoutInstatiate("zendatra.server.utils.ComponentInstaller");
      instHelper.setObject(installer);
      boolean isUpdate = false;
      String compDir = FileUtils.getDirectory(location);
      // Throws DataException if manifest.hda is missing from the component directory or cannot be
      // read.
      DataBinder manifestData = readComponentFile(compDir, "manifest.hda");
      String backupName = compDir + "/" + item + "_backup_" + Long.toString((new Date().getTime()))
          + ".zip";
      // An existing zip is renamed to a timestamped backup, for example Foo_backup_<millis>.zip,
      // so the build can write a fresh file at location.
      if (FileUtils.checkFile(location, true, false) >= 0)
      {
        FileUtils.renameFile(location, backupName);
        isUpdate = true;
      }
      
      // Legacy mode passes the build instructions as local values on the manifest binder. Newer
      // mode passes them in an args map together with the component definition, whose file name is
      // the first entry from retrieveComponentNameAndLocation.
      if( m_useLegacyComopnentUtils )
      {
        manifestData.putLocal("Build", "true");
        manifestData.putLocal("NewZipName", location);
        manifestData.putLocal("BackupZipName", backupName);
        manifestData.putLocal("ComponentName", item);
        instHelper.invoke("init", new Object[]
                                              { manifestData });
      } else
      {
        // get component data
        String[] retStr = installer.retrieveComponentNameAndLocation(manifestData);
        DataBinder cmpData = readComponentFile(compDir, FileUtils.getName(retStr[0]));
        Map args = new HashMap();
        args.put("Build", "true");
        args.put("NewZipName", location);
        args.put("BackupZipName", backupName);
        instHelper.invoke("initEx", new Object[]
        { item, cmpData, manifestData, args });
      }
        
      installer.executeManifest();
      // Every exception the build reports is attached as a cause of a single ServiceException.
      Map exceptions = installer.getExceptions();
      if (exceptions != null && exceptions.isEmpty() == false)
      {
        ServiceException se = new ServiceException("!csAdminUnableToBuildComponent");
        Iterator iter = exceptions.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry entry = (Map.Entry) iter.next();
          Exception ex = (Exception) entry.getValue();
          se.addCause(ex);
        }
        if (isUpdate == true)
        {
          // restore backup
          FileUtils.renameFile(backupName, location);
        }
        throw se;
      }
      fileName = location;
    }
    return fileName;
  }

  /**
   * Resolves compDir/fileName against ZendatraDir. It throws DataException naming compDir when the
   * file is absent or cannot be read.
   */
  public DataBinder readComponentFile(String compDir, String fileName) throws DataException,
      ServiceException
  {
    String buildSettings = compDir + "/" + fileName;
    String zendatraDir = SharedObjects.getEnvironmentValue("ZendatraDir");
    buildSettings = FileUtils.getAbsolutePath(zendatraDir, buildSettings);


    if (FileUtils.checkFile(buildSettings, true, false) < 0)
    {
      throw new DataException(LocaleUtils.encodeMessage("csAdminManifestFileMissing", null,
          compDir));
    }

    DataBinder manifestData = ResourceUtils.readDataBinderFromPath(buildSettings);
    if (manifestData == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csAdminUnableToReadManifestFile", null,
          compDir));
    }

    return manifestData;
  }

  /**
   * Installs the component from zip fileName, where location carries the component name.
   * manifest.hda and component/<definition name> are read straight from the zip, and the backup
   * path comes from the installer.
   */
  public boolean installComponent(String location, String fileName, DataBinder instBinder)
      throws DataException, ServiceException
  {

    init();

    ComponentInstaller installer = new ComponentInstaller();
    ClassHelper instHelper = new ClassHelper();
    instHelper.initWithoutInstatiate("zendatra.server.utils.ComponentInstaller");
    instHelper.setObject(installer);
    
    DataBinder manifestData = ZipFunctions.extractFileAsDataBinder(fileName, "manifest.hda");
    
    String[] retStr = installer.retrieveComponentNameAndLocation(manifestData);
    DataBinder compInfo = ZipFunctions.extractFileAsDataBinder(fileName, "component/" + retStr[0]);
    String backupName = installer.getComponentBackupPath(null, location);

    // Legacy mode passes the install flags inside the manifest binder. Newer mode passes them in
    // an args map along with the component definition.
    if (m_useLegacyComopnentUtils)
    {
      manifestData.putLocal("Install", "true");
      manifestData.putLocal("ZipName", fileName);
      manifestData.putLocal("BackupZipName", backupName);
      instHelper.invoke("executeInstaller", new Object[]
      { manifestData, location, location });
    } else
    {

      Map args = new HashMap();
      args.put("Install", "true");
      args.put("ZipName", fileName);
      args.put("BackupZipName", backupName);
      instHelper.invoke("executeInstaller", new Object[]
      { compInfo, manifestData, location, location, args });
    }
    
    // setup the data for install
    DataBinder.mergeHashTables(compInfo.getLocalData(), instBinder.getLocalData());

    installer.doInstallExtra(compInfo, location, location, fileName, location);

    // If ComponentDir is unset or empty, it falls back to ZendatraDir plus "custom/". The zip is
    // then copied to <compDir>/<name>/manifest.zip, which is the fallback file packageComponent
    // looks for on a later export.
    String compDir = SharedObjects.getEnvironmentValue("ComponentDir");
    if( compDir == null || compDir.length() == 0 )
    {
      compDir = DirectoryLocator.getZendatraDir() + "custom/";
    }
    String manifestZipName = FileUtils.directorySlashes(compDir) + location + "/manifest.zip";
    File file1 = new File(fileName);
    File file2 = new File(manifestZipName);
    FileUtils.copyFileEx(file1.getAbsolutePath(), file2.getAbsolutePath(), 0);
    
    return true;
  }
  
  /**
   * Reads <app data>/components/<installID>/config.cfg and, when isInstallData is true,
   * install.cfg as well; each file is read only when checkFile returns 0. When install data is
   * requested, config values are copied over install values, so config wins on shared keys. A null
   * or empty installID returns an empty Properties object.
   */
  public static Properties cmuLoadComponentInstallConfigData(String compName, String installID,
      boolean isInstallData) throws ServiceException
  {

    Properties installData = new Properties();
    Properties configData = new Properties();

    if (installID != null && installID.length() > 0)
    {
      if (installID == null || installID.length() == 0)
      {
        installID = compName;
      }
      String filePath = null;
      // read the install.cfg and config.cfg files
      String installDataDir = FileUtils.directorySlashes(DirectoryLocator.getAppDataDirectory())
          + "components/" + installID + "/";
      if (isInstallData)
      {
        filePath = installDataDir + "install.cfg";
        if (FileUtils.checkFile(filePath, true, false) == 0)
        {
          SystemPropertiesEditor.readFile(installData, new Vector(), new Vector(), filePath, null);
        }
      }
      filePath = installDataDir + "config.cfg";
      if (FileUtils.checkFile(filePath, true, false) == 0)
      {
        SystemPropertiesEditor.readFile(configData, new Vector(), new Vector(), filePath, null);
      }
      // merge the properties
      if (isInstallData && configData != null)
      {
        String key;
        Enumeration p = configData.propertyNames();
        while (p.hasMoreElements())
        {
          key = (String) p.nextElement();
          installData.put(key, configData.getProperty(key));
        }
      }
    }
    if (isInstallData)
    {
      return installData;
    } else
    {
      return configData;
    }
  }
  
  /**
   * Returns a fixed release descriptor; the argument is ignored.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 90867 $";
  }
}
