/*
 * Service handler that, when initialised, looks up the records-management and adapter handlers
 * registered on the same service and picks the transaction type. It also offers static helpers
 * that other handlers share: reading and writing whole text files, building paths under the
 * application data directory, short-term and long-term directory locks, loading and saving .hda
 * binders under externalretentionmanager/config and externalretentionmanager/batch, and
 * registering query tables for each source in a workspace. Relative subdirectory names are
 * appended to the data directory string with no separator inserted. Every lock helper must be
 * released with the same subDir and absolutePath pair so that the normalised path matches.
 */
package lorladex;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ResourceContainer;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.QueryUtils;
import zendatra.data.Workspace;
import zendatra.jdbc.JdbcWorkspace;
import zendatra.resource.ResourceLoader;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocServiceHandler;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaCommonHandler;
import norrano.RmaProcessingHandler;

/**
 * One instance is created per service, and init fills its handler references. The static fields
 * and helpers are shared by every instance and thread in the server.
 */
public class ErmHandler extends ServiceHandler {

    /**
     * Transaction type for service calls that use the content DB.
     * Set to 2 when DisableSoftTran is enabled.
     */
    protected static int m_tranType = 4;

    /**
     * Reference to the Common Handler.
     */
    protected RmaCommonHandler m_rmaCommonHandler = null;

    /**
     * Reference to the RMA Access Security Handler.
     */
    protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;

    /**
     * Reference to the processing Handler.
     */
    protected RmaProcessingHandler m_rmaProcessingHandler = null;

    /**
     * Reference to the NorraNoHandler.
     */
    protected NorraNoHandler m_rmaHandler = null;

    /**
     * Called when a service is created, used by handlers to
     * obtain references to other handlers.
     */
    @Override
    public void init(Service service) throws ServiceException, DataException {
        // This call must come first because it sets m_service, which the lookups below rely on.
        super.init(service);
        // Each lookup is cast to a concrete handler class, so a handler registered under this name
        // with a different type throws ClassCastException here.
        m_rmaCommonHandler = (RmaCommonHandler)m_service.getHandler("norrano.RmaCommonHandler");
        m_rmaSecurityHandler = (RmaAccessSecurityHandler)m_service.getHandler("norrano.RmaAccessSecurityHandler");
        m_rmaProcessingHandler = (RmaProcessingHandler)m_service.getHandler("norrano.RmaProcessingHandler");
        m_rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
        // These fields are declared further down, but their null initialisers run during
        // construction, before init is called, so these assignments are not overwritten.
        m_adapterCommonHandler = (AdapterCommonHandler)m_service.getHandler("lorladex.AdapterCommonHandler");
        m_adapterOrigHandler = (AdapterOrigHandler)m_service.getHandler("lorladex.AdapterOrigHandler");
        // The flag defaults to false, so m_tranType keeps its initial 4 unless the environment
        // enables DisableSoftTran.
        if (SharedObjects.getEnvValueAsBoolean("DisableSoftTran", false)) {
            // m_tranType is static, so this changes the value for every handler instance, and no
            // line here sets it back to 4.
            m_tranType = 2;
        }
    }

    /**
     * Adapter Handler.
     */
    protected AdapterCommonHandler m_adapterCommonHandler = null;

    /**
     * Adapter Orig Handler.
     */
    protected AdapterOrigHandler m_adapterOrigHandler = null;

    protected DocServiceHandler m_docHandler = null;

    protected int numTransferItemsProcessed = 0;
    protected int numFreezeItemsProcessed = 0;

    /**
     * Number of items handled per block.
     */
    protected int transferItemBlockSize = 1000;
    protected int transferFreezeBlockSize = 1000;

    protected String lastTransferItemLastModified = null;
    protected String lastDeleteDate = null;
    protected String lastContentLastModified = null;
    protected boolean hasMoreTransferItems = false;

    /**
     * Both flags are static, so every handler instance and request thread reads and writes the
     * same values.
     */
    protected static boolean m_isSearchRunning = false;
    protected static boolean m_isRerunSearch = false;

    /**
     * Read a text file into a string.
     * @param filePath
     * @return the file contents as a string
     * @throws ServiceException if error
     */
    public static String readFile(String filePath) throws ServiceException {
        // Any failure, including a missing or unreadable file, is rethrown as a ServiceException
        // whose csErmReadFileError message carries the path and the cause.
        try {
            File file = new File(filePath);
            // FileReader decodes using the platform default charset.
            FileReader fileReader = new FileReader(file);
            StringBuffer stringBuffer = new StringBuffer();

            // The file is read in 256-character chunks, so a 600-character file arrives as 256,
            // 256 and 88 characters before read returns -1 and ends the loop.
            char[] charBuffer = new char[256];
            int amount = 0;
            while ( (amount = fileReader.read(charBuffer)) > 0) {
                stringBuffer.append(charBuffer, 0, amount);
            }
            fileReader.close();
            return stringBuffer.toString();
        }
        catch(Exception e) {
            throw new ServiceException(LocaleResources.getString(
                    "csErmReadFileError", null,
                    filePath + ". " + e.getMessage()));
        }
    }

    /**
     * Write a string to a file.
     * @param filePath
     * @param fileData as string
     * @throws ServiceException
     */
    public static void writeFile(String filePath, String fileData) throws ServiceException {
        try {
            File file = new File(filePath);
            // FileWriter truncates an existing file and replaces its contents, and it encodes with
            // the platform default charset.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(fileData);
            fileWriter.close();
        }
        catch(Exception e) {

            // Failures are wrapped the same way as in readFile, using the csErmWriteFileError key,
            // the path and the cause message.
            throw new ServiceException(LocaleResources.getString(
                    "csErmWriteFileError", null,
                    filePath + ". " + e.getMessage()));
        }

    }

    /**
     * Returns the ERM data directory as a full path relative to the app data directory.
     * @param subDir
     * @return full path of the directory.
     */
    public static String createFullPathForDataSubDirectory(String subDir)
    {
        // For example, subDir "externalretentionmanager/batch" is appended directly to the data
        // directory string and then normalised by fileSlashes.
        String dataDir = DirectoryLocator.getAppDataDirectory();
        String ermDataDir = dataDir + subDir;
        ermDataDir = FileUtils.fileSlashes(ermDataDir);
        return ermDataDir;
    }

    /**
     * Reserve a directory. Errors are traced, not thrown.
     *
     * @param subDir The sub directory name
     * @param absolutePath true = subDir is absolute path, false = path relative to data folder
     */
    public static void reserveDirectory(String subDir, boolean absolutePath)
    {
        String ermDataDir = subDir;
        if(!absolutePath)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            ermDataDir = dataDir + subDir;
        }
        ermDataDir = FileUtils.fileSlashes(ermDataDir);
        try {
            // A failure to reserve is traced and dumped to the system trace section and then
            // swallowed. The caller gets no signal and carries on.
            FileUtils.reserveDirectoryEx(ermDataDir, false, true, 10000, null, null);
        } catch (ServiceException e) {
            Report.trace("system", "Error while attempting lock on directory " + ermDataDir, null);
            SystemUtils.dumpException("system", e);

        }
    }

    /**
     * Release a directory acquired via reserveDirectory
     * @param subDir
     * @param absolutePath true = subDir is absolute path, false = path relative to data folder
     */
    public static void releaseDirectory(String subDir, boolean absolutePath)
    {
        String ermDataDir = subDir;
        if(!absolutePath)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            ermDataDir = dataDir + subDir;
        }
        ermDataDir = FileUtils.fileSlashes(ermDataDir);
        // This releases the path built exactly as in reserveDirectory, so the caller must pass the
        // same subDir and absolutePath that it used to reserve.
        FileUtils.releaseDirectory(ermDataDir);

    }

    /**
     * Get the batch processing wait time.
     * @return wait time in seconds
     */
    public static int GetBatchWaitTimeInSeconds() {
        String batchWaitString = SharedObjects.getEnvironmentValue("BatchLockInSeconds");
        // The default is 1800 seconds, which applies when the variable is unset, empty or not an
        // integer. For example, "600" gives 600 and "abc" gives 1800.
        int batchWait = 1800;
        if (null != batchWaitString && batchWaitString.length() > 0){
            // Catching Throwable covers the NumberFormatException from a non-numeric value, which
            // leaves the default in place.
            try {
                batchWait = Integer.parseInt(batchWaitString);
            } catch (Throwable e) {

            }
        }
        return batchWait;
    }

    /**
     * Reserve a long term directory lock and wait for the lock to clear if it's busy.
     * @param subDir Directory to lock
     * @param absolutePath true = subDir is absolute path, false = path relative to data folder
     * @param waitTimeInSeconds Wait time in seconds
     * @param verifyPath true = create the directory if it doesn't exist
     */
    public static void reserveLongTermDirectoryLock(String subDir, boolean absolutePath, int waitTimeInSeconds, boolean verifyPath)
    {
        String ermDataDir = subDir;
        if(!absolutePath)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            ermDataDir = dataDir + subDir;
        }
        ermDataDir = FileUtils.fileSlashes(ermDataDir);

        if(verifyPath)
        {
            File fileDir = new File(ermDataDir);
            if (!fileDir.exists()) {
                // mkdirs also creates any missing parent directories, so the lock can be taken on
                // a directory tree that is not yet there.
                fileDir.mkdirs();
            }
        }

        // This converts seconds to milliseconds, so the default 1800 seconds from
        // GetBatchWaitTimeInSeconds becomes 1800000.
        long milliTime = waitTimeInSeconds * 1000;

        try {
            // The "reserve" and "wait" names must match the ones passed to releaseLongTermLock in
            // releaseLongTermDirectoryLock. As with reserveDirectory, a failure is only traced.
            FileUtils.reserveLongTermLock(ermDataDir, "reserve", "wait", milliTime, false);
        } catch (ServiceException e) {
            SystemUtils.trace("system", "Error while attempting lock on directory " + ermDataDir);
            SystemUtils.dumpException("system", e);
        }
    }

    /**
     * Release a long term directory lock
     * @param subDir
     * @param absolutePath true = subDir is absolute path, false = path relative to data folder
     */
    public static void releaseLongTermDirectoryLock(String subDir, boolean absolutePath)
    {
        String ermDataDir = subDir;
        if(!absolutePath)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            ermDataDir = dataDir + subDir;
        }
        ermDataDir = FileUtils.fileSlashes(ermDataDir);
        // This uses the same path construction and marker names as reserveLongTermDirectoryLock,
        // so the lock is released only if both calls receive identical arguments.
        FileUtils.releaseLongTermLock(ermDataDir, "reserve", "wait");
    }

    /**
     * Loads the main external.hda file.
     * @return DataBinder representing external.hda
     * @throws ServiceException
     */
    public static DataBinder loadExternalDataBinder() throws ServiceException
    {
        // This resolves to external.hda in the config subdirectory, the same file that
        // getExternalSourceFileFullPath names.
        return loadExternalData("externalretentionmanager/config", "external", false);
    }

    /**
     * Saves the main external.hda file.
     * @param db
     */
    public static void saveExternalDataBinder(DataBinder db) throws ServiceException
    {
        saveExternalData(db, "externalretentionmanager/config", "external", false);
    }

    /**
     * Loads the source's .hda file.
     * @param source
     * @return DataBinder representing source.hda
     * @throws ServiceException
     */
    public static DataBinder loadExternalSourceDataBinder(String source) throws ServiceException
    {
        // For example, source "datasource63" loads datasource63.hda from the config subdirectory,
        // or an empty binder if that file is absent.
        return loadExternalData("externalretentionmanager/config", source, false);
    }

    /**
     * Saves the source's .hda file.
     * @param source
     * @param db
     */
    public static void saveExternalSourceDataBinder(String source, DataBinder db) throws ServiceException
    {
        saveExternalData(db, "externalretentionmanager/config", source, false);
    }

    /**
     * Loads the temporary databinder file generated for batch processing.
     * @param batchID
     * @return DataBinder batch binder
     * @throws ServiceException
     */
    public static DataBinder loadExternalBatchDataBinder(String batchID) throws ServiceException
    {
        // Batch binders are stored apart from configuration, as <batchID>.hda under
        // externalretentionmanager/batch.
        return loadExternalData("externalretentionmanager/batch", batchID, false);
    }

    /**
     * Saves the temporary databinder file generated for batch processing.
     * @param batchID
     * @param db
     * @throws ServiceException
     */
    public static void saveExternalBatchDataBinder(String batchID, DataBinder db) throws ServiceException
    {
        saveExternalData(db, "externalretentionmanager/batch", batchID, false);

    }

    /**
     * Loads an existing external binder (external.hda or datasource.hda).
     *
     * @param subDir directory relative to data folder
     * @param fileNameBase base name of file (example, "external" loads "external.hda")
     * @return DataBinder Binder object loaded from file
     * @throws ServiceException
     */
    public static DataBinder loadExternalData(String subDir, String fileNameBase) throws ServiceException
    {
        // This overload always treats subDir as relative to the data directory.
        return loadExternalData(subDir, fileNameBase, false);
    }

    /**
     * Loads an existing external binder (external.hda or datasource.hda).
     * Returns an empty binder if the file cannot be read.
     *
     * @param subDir directory path relative to data folder
     * @param fileNameBase base name of file (example, "external" loads "external.hda")
     * @param absolutePath true = subDir is absolute path
     * @return DataBinder Binder object loaded from file
     * @throws ServiceException
     */
    public static DataBinder loadExternalData(String subDir, String fileNameBase, boolean absolutePath) throws ServiceException
    {
        // The .hda extension is always appended, so callers pass the base name only.
        String fileName = fileNameBase + ".hda";
        String ermDataDir = subDir;
        if(!absolutePath)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            ermDataDir = dataDir + subDir;
        }
        String extFilePath = ermDataDir + "/" + fileName;
        extFilePath = FileUtils.fileSlashes(extFilePath);
        // Any non-zero result from checkFile yields a fresh empty binder instead of an exception.
        // A missing file therefore looks the same to callers as a file with no data.
        if(0 != FileUtils.checkFile(extFilePath, true, false))
        {
            return new DataBinder();
        }
        return ResourceUtils.readDataBinder(ermDataDir, fileName);
    }

    /**
     * Saves external data binder, creating file if it does not exist.
     * @param db
     * @param subDir
     * @param fileNameBase
     * @throws ServiceException
     */
    public static void saveExternalData(DataBinder db, String subDir, String fileNameBase) throws ServiceException
    {
        // This overload always treats subDir as relative to the data directory.
        saveExternalData(db, subDir, fileNameBase, false);
    }

    public static String getErmDataDir()
    {
        // This builds the same config directory that loadExternalDataBinder and the source loaders
        // use, normalised with fileSlashes.
        String dataDir = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/config";
        dataDir = FileUtils.fileSlashes(dataDir);
        return dataDir;
    }
    public static String getExternalFileName()
    {
        return "external.hda";
    }
    public static String getExternalSourceFileFullPath()
    {
        // The result is the full path of external.hda, which is the file that
        // loadExternalDataBinder reads and saveExternalDataBinder writes.
        return getErmDataDir() + "/" + getExternalFileName();
    }

    /**
     * Saves external data binder, creating file if it does not exist.
     * @param db
     * @param subDir path relative to data folder
     * @param fileNameBase base name of file without path or extension, ex "datasource63"
     * @param absolutePath true = subDir is absolute path
     * @throws ServiceException
     */
    public static void saveExternalData(DataBinder db, String subDir, String fileNameBase, boolean absolutePath) throws ServiceException
    {
        String fileName = fileNameBase + ".hda";
        String ermDataDir = subDir;
        if(!absolutePath)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            ermDataDir = dataDir + subDir;
        }
        ermDataDir = FileUtils.fileSlashes(ermDataDir);
        // This serialises the whole binder as <fileNameBase>.hda in the normalised directory, so
        // its contents replace any earlier copy of that file.
        ResourceUtils.serializeDataBinder(ermDataDir, fileName, db, true, false);
    }

    /**
     * Loads the external table queries.  The query resource tables get loaded into the
     * workspace.
     *
     * @param ws
     * @param sourceList
     * @throws DataException
     * @throws ServiceException
     */
    public static void loadDynamicExternalQueries(Workspace ws, Vector sourceList) throws DataException, ServiceException
    {
        // Query files are always read from the config subdirectory, whatever the workspace.
        String dataDir = DirectoryLocator.getAppDataDirectory();
        String ermDataDir = dataDir + "externalretentionmanager/config";

        //load queries for each datasource in the list
        int sourceListSize = sourceList.size();
        for(int sourceIndex=0; sourceIndex<sourceListSize; sourceIndex++)
        {
            // Each element of sourceList must itself be a Vector whose first entry is the source
            // name as a String. Any other shape throws ClassCastException.
            String sourceName = (String) ((Vector)sourceList.elementAt(sourceIndex)).elementAt(0);
            String sourceFileName = "/dynamic_" + sourceName + "_query.htm";
            String sourceFilePath = FileUtils.directorySlashes(ermDataDir + sourceFileName);
            // For source "ds1", this loads dynamic_ds1_query.htm from the config directory and
            // adds it to the workspace as table ExternalRetentionManager_Dynamic_ds1_Queries.
            String resourceTableName = "ExternalRetentionManager_Dynamic_" + sourceName + "_Queries";
            ResourceContainer resourceContainer = new ResourceContainer();
            ResourceLoader.loadResourceFile(resourceContainer, sourceFilePath);
            // Each source's table is registered under its own name, so two sources never share a
            // query table.
            QueryUtils.addQueryTable(ws, resourceContainer, resourceTableName, true, "ExternalRetentionManager");

            //allow other components to include their own query tables
            DataBinder binder = new DataBinder();
            binder.putLocal("dSource", sourceName);
            // The filter runs once per source, after that source's table has been added. Each run
            // gets a fresh binder that holds only dSource, so filter code can register extra
            // queries for that source.
            PluginFilters.filter("PreExternalMetaQueryUpdateFilter", ws, binder, new ExecutionContextAdaptor());

        }

    }

    /**
     * Maps column names from uppercase to actual case for JdbcWorkspace.
     * @param ws must be a JdbcWorkspace
     * @param columnNames Collection of String columns
     * @throws ServiceException
     * @throws DataException
     */
    protected static void columnTranslationMap(Workspace ws, Collection columnNames) throws ServiceException, DataException
    {
        // Each column becomes a row mapping its uppercase form to its original spelling. For
        // example, "dDocName" produces ("DDOCNAME", "dDocName").
        DataResultSet translationRS = new DataResultSet(new String[]{"column", "alias"});
        Iterator columnIter = columnNames.iterator();
        while(columnIter.hasNext())
        {
            String columnName = (String) columnIter.next();
            Vector row = new Vector();
            row.add(columnName.toUpperCase());
            row.add(columnName);
            translationRS.addRow(row);
        }
        // The cast throws ClassCastException if the workspace is not JDBC-based, before any map is
        // loaded.
        JdbcWorkspace jdbcws = (JdbcWorkspace) ws;
        jdbcws.loadColumnMap(translationRS);
    }

    /**
     * Creates the dynamic external queries and data sources.
     *
     * @param ws
     * @throws ServiceException
     * @throws DataException
     */
    public static void createDynamicExternalQueriesAndDataSources(Workspace ws) throws ServiceException, DataException
    {
        // This delegates with no custom source name and with checkVersion set to false.
        createDynamicExternalQueriesAndDataSources(ws, null, false);
    }

    public static void createDynamicExternalQueriesAndDataSources(Workspace ws, boolean checkVersion) throws ServiceException, DataException
    {
        // This delegates with no custom source name and passes checkVersion through.
        createDynamicExternalQueriesAndDataSources(ws, null, checkVersion);
    }

    public static void createDynamicExternalQueriesAndDataSources(Workspace ws, String customSourceName) throws ServiceException, DataException
    {
        // This delegates with the given source name and with checkVersion set to false.
        createDynamicExternalQueriesAndDataSources(ws, customSourceName, false);
    }


}
