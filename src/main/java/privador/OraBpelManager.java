/*
 * Keeps the BPEL connection and process definitions, each stored as one .hda file under the
 * application data directory, and mirrors them in two in-memory maps keyed by lower-cased file
 * name without extension. init must run first because every path is built from m_oraBpelDir. Then
 * loadConfigurations fills both maps from disk and defaults fields missing from older files. After
 * loading, writes and deletes change the map and the file together, and queries answer only from
 * the maps. Each public method chooses the connection or process map and directory from a type
 * string, "connection" or "process".
 */
package privador;

import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class OraBpelManager 
{
  /**
   * Lookup name to OraBpelConfig for connections; null until loadConfigurations runs, and replaced
   * whole on each reload.
   */
  protected Map m_connectionMap = null;
  /**
   * Lookup name to OraBpelConfig for processes; same lifetime as the connection map.
   */
  protected Map m_processMap = null;
  /**
   * Root of both config directories, set by init; getConfigDirectory yields "null<type>/" if init
   * has not run.
   */
  protected String m_oraBpelDir = null;

  /**
   * getStandardColumns reads the first entry of each row as a result-set column name for
   * connection listings.
   */
  public static final String[][] CONNECTION_TABLE_FIELDS = {
    { "obConfigID",                  "1", "0", "1", "0" },
    { "obConfigDescription",         "0", "0", "0", "0" },
    { "obType",                      "0", "0", "0", "0" },
    { "obDomain",                    "0", "0", "1", "0" },
    { "obInitialContextFactory",     "0", "0", "1", "1" },
    { "obProviderUrl",               "0", "0", "1", "1" },
    { "obSecurityPrincipal",         "0", "0", "0", "1" },
    { "obSecurityCredentials",       "0", "0", "0", "1" },
    { "obSecurityCsfKey",            "0", "0", "0", "1" } 
  };

  /**
   * Process rows have the same layout; obConnectionID is what isConnectionInUse matches against
   * connection lookup names.
   */
  public static final String[][] PROCESS_TABLE_FIELDS = {
    { "obConfigID",                  "1", "0", "1", "0" },
    { "obConfigDescription",         "0", "0", "0", "0" },
    { "obConnectionID",              "1", "0", "1", "0" },
    { "obType",                      "0", "0", "0", "0" },
    { "obProcess",                   "0", "0", "0", "0" },
    { "obService",                   "0", "0", "0", "0" },
    { "obOperation",                 "0", "0", "0", "0" },
    { "obProfileID",                 "0", "0", "0", "0" },
    { "obProfileAutoInvoke",         "0", "0", "0", "0" },
    { "obIsWeb",                     "0", "0", "0", "0" },
    { "obDomainId",                  "0", "0", "1", "0" },
    { "obRevision",                  "0", "0", "1", "0" } 
  };

  /**
   * Initializes the OraBpel data.  Establishes the config directories for BPEL
   * config:  <app data>/orabpel
   * Process: <app data>/orabpel/process
   * Connection: <app data>/orabpel/connection
   */
  public void init() throws ServiceException
  {
    Report.trace("privador", "OraBpelImplementor.init:initializing", null);
    m_oraBpelDir = DirectoryLocator.getAppDataDirectory() + "orabpel/";

    // Both type directories are created here so later reads, writes and directory locks find them
    // present.
    FileUtils.checkOrCreateDirectoryPrepareForLocks(getConfigDirectory("process"), 1, true);
    FileUtils.checkOrCreateDirectoryPrepareForLocks(getConfigDirectory("connection"), 1, true);
  }

  /**
   * Parse configuration files (hda) into DataBinders and store them.
   * Store as a map:
   *   map key : name of hda file without extension
   *   map data : internal data binder extracted
   * 
   * @throws ServiceException
   */
  public void loadConfigurations()
    throws ServiceException
  {
    Report.trace("privador", "OraBpelManager.loadConfigurations", null);

    m_connectionMap = loadConfigurationFiles(getConfigDirectory("connection"));
    m_processMap = loadConfigurationFiles(getConfigDirectory("process"));
    
    // Needs both maps loaded, since it walks the connection map as well as the process map.
    fixUpgrade(m_processMap);
 }
  
  /**
   * Defaults fields that are missing from loaded process and connection
   * configurations.
   * @throws ServiceException
   */
  public void fixUpgrade(Map processMap) throws ServiceException {
    Set s = m_processMap.keySet();
    Iterator iter = s.iterator();
    while (iter.hasNext()) {
      String name = (String) iter.next();
      OraBpelConfig config = (OraBpelConfig)m_processMap.get(name);
      
      // A missing value is filled with a default in the in-memory config only; nothing is written
      // back to disk here.
      if (config.getDataValue("obProfileID") == null)
        config.setDataValue("obProfileID","");
      if (config.getDataValue("obProfileAutoInvoke") == null)
        config.setDataValue("obProfileAutoInvoke","false");
      if (config.getDataValue("obIsWeb")  == null)
        config.setDataValue("obIsWeb","false");
    }
    
    s = m_connectionMap.keySet();
    Iterator iter1 = s.iterator();
    while (iter1.hasNext()) {
      String name = (String) iter1.next();
      OraBpelConfig config = (OraBpelConfig)m_connectionMap.get(name);
      if (config.getDataValue("obSecurityCsfKey") == null)
        config.setDataValue("obSecurityCsfKey","");
    }
  }

  /**
   * load all hda configuration files for a given directory into a map
   */
  public Map loadConfigurationFiles(String dir) throws ServiceException 
  {
    // A fresh map each time, so configurations whose files were removed drop out on reload.
    Map configMap = new Hashtable();

    // Only files matching *.hda are read; each one is keyed by getLookupName, so "Proc1.HDA" is
    // stored under "proc1".
    String[] config = FileUtils.getMatchingFileNames(dir, "*.hda");
    for (int i = 0; i < config.length; ++i)
    {
      String name = config[i];
      OraBpelConfig configData = loadConfigurationData(dir, name, configMap);
      String lookupName = getLookupName(name);
      configMap.put(lookupName, configData);
    }

    return configMap;
  }

  /**
   * load a specific hda configuration file
   */
  protected OraBpelConfig loadConfigurationData(String dir, String name, Map map)
    throws ServiceException  
  {
    // Verbose tracing only, to avoid a trace line per file in normal runs.
    if (Report.m_verbose) {
      Report.trace("privador", "loading " + name, null);
    }
    String lookupName = getLookupName(name);
    // When called from loadConfigurationFiles the map is new, so this finds an entry only when two
    // file names lower-case to the same key.
    OraBpelConfig obj = (OraBpelConfig)map.get(lookupName);
    
    File file = FileUtilsCfgBuilder.getCfgFile(dir + lookupName + ".hda", "Bpel", false);
    boolean doesFileExist = file.exists();
    // A new config object is made when the file is gone or no cached object exists; a vanished
    // file therefore yields an empty config rather than stale data.
    if (!doesFileExist || (obj == null))
    {
      obj = new OraBpelConfig(lookupName);
    }

    if (doesFileExist)
    {
      long ts = file.lastModified();
      // The binder is re-read only when the file's modification time differs from the time of the
      // last load or write, so an unchanged file keeps its cached data.
      if (ts != obj.m_lastLoadedTs)
      {
        DataBinder data = loadDataFile(dir, name);
        obj.setData(data);
        obj.m_lastLoadedTs = ts;
      }

    }
    return obj;
  }

  /**
   * Utility function to serialize a DataBinder, ensuring the .hda file 
   * extension exists
   * 
   * @param name
   * @return DataBinder
   * @throws ServiceException
   */
  protected DataBinder loadDataFile(String dir, String name) throws ServiceException
  {
    DataBinder data = new DataBinder();
    // Lower-casing and adding ".hda" when absent lets callers pass either a lookup name or a raw
    // file name, for example "Conn1" reads "conn1.hda".
    String filename = name.toLowerCase();
    if (!filename.endsWith(".hda"))
      filename = filename + ".hda";
    ResourceUtils.serializeDataBinder(dir, filename, data, false, false);

    return data;
  }
  
  /**
   * Reads a definition straight from disk, bypassing the maps and timestamp check; the returned
   * config keeps the name as passed, not the lower-cased lookup name.
   */
  public OraBpelConfig readConfigData(String name, String type) 
    throws ServiceException 
  {
    String lookupName = getLookupName(name);
    String dir = getConfigDirectory(type);
    DataBinder binder = loadDataFile(dir,lookupName); 
    
    OraBpelConfig config = new OraBpelConfig(name);
    config.m_data = binder;
    return config;
  }

  /**
   * Registers an empty config under the lookup name; nothing is written to disk until
   * writeAndUpdateConfigData.
   */
  protected OraBpelConfig createConfigDefinition(String name, Map map)
  {
    String lookupName = getLookupName(name);
    OraBpelConfig engine = new OraBpelConfig(name);
    map.put(lookupName, engine);
    
    return engine;
  }

  /**
   * Writes the passed in Configuration to the config name/map and updates the 
   * underlying DataBinder for later processing 
   */
  public void writeAndUpdateConfigData(OraBpelConfig data, 
                                       String type, 
                                       boolean isNew, 
                                       boolean isLock) 
    throws ServiceException
  {
    // A type other than "connection" or "process" writes nothing.
    String dir = getConfigDirectory(type);
    if (type.equals("connection")) {
      writeAndUpdateConfigData(dir, data, m_connectionMap, isNew, isLock);
    } else if (type.equals("process")) {
      writeAndUpdateConfigData(dir, data, m_processMap, isNew, isLock);  
    }
  }
  
  /**
   * Store the data in hda files on the file system to remain in sync with
   * in memory data.
   * 
   * @param dir 
   * @param data configuration data to be stored
   * @param map map of configurations to be updated
   * @param isNew 
   * @param isLock
   * @throws ServiceException
   */
  protected void writeAndUpdateConfigData(String dir, 
                                          OraBpelConfig data, 
                                          Map map, 
                                          boolean isNew, 
                                          boolean isLock) 
    throws ServiceException
  {
    // The directory reservation is taken only when isLock is set, and the finally block releases
    // it even if serialization throws.
    if (isLock) {
      FileUtils.reserveDirectory(dir);
    }
    try  {
      
      // The file name comes from obConfigID in the config's own data, so that field must be set
      // before writing.
      String name = data.getDataValue("obConfigID");
      Report.trace("privador", "writeConfigDataFile(" + name + ")", 
                   null);
      String lookupName = getLookupName(name);
      DataBinder binder = data.getData();
      
      String isStripPasswords = binder.getAllowMissing("IsStripPasswords");
      // IsStripPasswords is put in the binder as "1" only when absent or empty; a value already
      // present is kept.
      if ((isStripPasswords == null) || (isStripPasswords.length() == 0)) {
        binder.putLocal("IsStripPasswords", "1");
      }
      
      boolean result = ResourceUtils.serializeDataBinder(dir, 
                                                         lookupName + ".hda", 
                                                         data.getData(), 
                                                         true, isNew);
      // The map and cached timestamp are updated only on a successful write. Recording the new
      // file time stops the next loadConfigurationData from re-reading what was just written.
      if (result) {
        String filepath = dir + lookupName + ".hda";
        File file = FileUtilsCfgBuilder.getCfgFile(filepath, "Bpel", false);
        data.m_lastLoadedTs = file.lastModified();
        map.put(lookupName, data);  //update in memory config map
      }
    } finally  {
      if (isLock) {
        FileUtils.releaseDirectory(dir);
      }
    }
  }

  /**
   * Delete a connection or process definition
   */
  public void deleteConfigDefinition(String name, 
                                     DataBinder binder, 
                                     boolean isInTransaction,
                                     String type)
  {
    Report.trace("privador", "deleteConnectionDefinition(" + name + "," + type + ")", 
                 null);
    if (type.equals("connection")) {
      deleteDefinitionData(name, binder, m_connectionMap, isInTransaction, type);
    } else if (type.equals("process")) {
      deleteDefinitionData(name, binder, m_processMap, isInTransaction, type); 
    }      
  }

  //delete a generic bpel connection/process
  protected void deleteDefinitionData(String name, 
                                      DataBinder binder, 
                                      Map map, 
                                      boolean isInTransaction,
                                      String type)
  {
    String lookupName = getLookupName(name);
    // The entry leaves the in-memory map at once, whether or not the file is deleted now.
    map.remove(lookupName);

    String dir = getConfigDirectory(type);
    String filepath = dir + lookupName + ".hda";
    // In a transaction the file path is handed to the binder with addTempFile instead of being
    // deleted here; otherwise the file is deleted immediately.
    if (isInTransaction) {
      binder.addTempFile(filepath);
    } else {
      FileUtils.deleteFile(filepath);
    } 
  }
  
  /**
   * retrieve a list of configurations
   * @param type - configuration type, either connection or process
   */
  public DataResultSet getConfigurations(String type) 
    throws DataException
  {
    // Columns come from the first entry of each row of the matching field table.
    String[] clmns = getStandardColumns(type);

    if (type.equals("connection")) {
      return buildConfigurationTable(clmns, m_connectionMap);
    } else if (type.equals("process")) {
      return buildConfigurationTable(clmns, m_processMap);  
    }    
    return null;
  }

  /**
   * build a DataResultSet of configurations of the type passed in
   * @param columns, DataResultSet columns supported
   * @param map, a map of Configuration objects 
   * @throws DataException
   */
  public DataResultSet buildConfigurationTable(String[] columns, Map map) 
     throws DataException 
  {
    // One row per cached config, built by createRow from the config's binder using the table's
    // column names. Row order follows the map's key iteration, which a Hashtable does not fix.
    DataResultSet configs = new DataResultSet(columns);
    Set set = map.keySet();
    Iterator iter = set.iterator();
    while (iter.hasNext()) {
      String key = (String)iter.next();
      OraBpelConfig objConfig = (OraBpelConfig)map.get(key);
      Vector row = configs.createRow(objConfig.m_data);
      configs.addRow(row);
    }
    return configs;      
  }

  
  /**
   * retrieve a configuration of the type passed in
   * 
   */
  public OraBpelConfig retrieveConfiguration(String name,
                                 String type,
                                 boolean mustExist)
    throws ServiceException, DataException
  {
    if (type.equals("connection")) {
      return retrieveConfiguration(name, m_connectionMap, mustExist);
    } else if (type.equals("process")) {
      return retrieveConfiguration(name, m_processMap, mustExist);
    }     
    return null;
  }
  
  /**
   * retrieve a generic configuration, Connection or Process
   * 
   * @return a OraBpelConfig object
   * @throws ServiceException
   */
  protected OraBpelConfig retrieveConfiguration(String name, 
                                      Map map,
                                      boolean mustExist)
        throws ServiceException, DataException
  {
    // mustExist selects which case is an error: true requires the name to be present, false
    // requires it to be absent. For example, an existing "Conn1" with mustExist false throws
    // csOBConfigurationDefinitionNotUnique, which lets create paths reject duplicates. A missing
    // name with mustExist false returns null.
    String errMsg = null;
    String lookupName = getLookupName(name);
    OraBpelConfig config = (OraBpelConfig) map.get(lookupName);
    if (config == null) {
      if (mustExist) {
        errMsg = "csOBConfigurationDefinitionDoesNotExist";
      }
    } else {
      if (!mustExist) {
        errMsg = "csOBConfigurationDefinitionNotUnique";
      }
    }
    if (errMsg != null) {
      throw new ServiceException(null, errMsg, new Object[] { name });
    }
    return config;
  }   

  
  /**
   * Convert a hda filename to a lower case key, without the .hda extension,
   * that can be used in a java Map structure.
   * 
   * @param name
   * @return lookup key 
   */
  public String getLookupName(String name)
  {
    // Lower-casing first lets ".HDA" match as well, so "Proc1.HDA" becomes "proc1"; names without
    // the extension are only lower-cased.
    String lookupName = name.toLowerCase();
    if (lookupName.endsWith(".hda"))
    {
      lookupName = lookupName.substring(0, lookupName.length() - 4);
    }
    return lookupName;
  }

  /**
   * <app data>/orabpel/process
   * <app data>/orabpel/connection
   */
  public String getConfigDirectory(String type)
  {
    // For type "process" this is m_oraBpelDir + "process/"; the trailing slash lets callers append
    // a file name directly.
    String dir = m_oraBpelDir + type + "/";
    return dir;
  }

  public String[][] getStandardFields(String type)
  {
    String[][] clmns = (String[][])null;
    if (type.equals("connection")) {
      clmns = CONNECTION_TABLE_FIELDS;
    } else if (type.equals("process")) {
      clmns = PROCESS_TABLE_FIELDS;
    }
    return clmns;
  }
  
  public String[] getStandardColumns(String type)
  {
    // Only "connection" and "process" have field tables.
    String[][] fields = getStandardFields(type);
    int numFields = fields.length;
    String[] clmns = new String[fields.length];

    for (int i = 0; i < numFields; ++i)
    {
      clmns[i] = fields[i][0];
    }
    return clmns;
  }
  
  /**
   * Returns a list of process's using the given connection
   */
  public List isConnectionInUse(String conId) {
    List processList = new ArrayList();
    // Both sides go through getLookupName, so the match ignores case and a trailing ".hda".
    conId = getLookupName(conId);
    //scan through process list to find any process with the given connectionid
    Set s = m_processMap.keySet();
    Iterator iter = s.iterator();
    while (iter.hasNext()) {
      String name = (String) iter.next();
      OraBpelConfig config = (OraBpelConfig)m_processMap.get(name);
      String connection = config.getDataValue("obConnectionID");
      String lookupKey = getLookupName(connection);
      if (conId.equals(lookupKey)) {
        // The list holds process lookup names; an empty list means no process references the
        // connection.
        processList.add(name);
      }
      
    }
    return processList;
  }
  
  public static Object idcVersionInfo(Object arg)  
  {  
    return "releaseInfo=dev,releaseRevision=$Rev: 120973 $";  
  }  
}
