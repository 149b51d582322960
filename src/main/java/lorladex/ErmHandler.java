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
import commonutils.cache.CUTimedSharedObjects;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ComponentLoader;
import zendatra.server.DataLoader;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import norrano.RecordsProcessingUtils;
import zendatra.common.IntervalData;
import zendatra.common.LocaleUtils;
import zendatra.common.LogDirInfo;
import zendatra.common.NumberUtils;
import zendatra.common.StringUtils;
import zendatra.server.DocProfileManager;
import zendatra.shared.CustomSecurityRightsData;
import zendatra.shared.UserData;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import zendatra.data.PropParameters;
import zendatra.server.PageMerger;
import zendatra.shared.ComponentClassFactory;
import java.util.List;
import java.util.Locale;
import commonutils.cache.CacheHandler;
import zendatra.server.DataUtils;
import zendatra.util.IdcMessage;
import java.util.ArrayList;
import oracle.urm.simpledatabase.SimpleDatabaseException;
import norrano.RmaWorkManager;
import norrano.SimpleDBResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.MapParameters;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.zip.ZipFunctions;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;
import norrano.RmaXmlUtils;
import norrano.RmaZipFunctions;
import zendatra.data.MutableResultSet;
import zendatra.data.fileresultset.FileResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import commonutils.util.CUCommonUtils;
import zendatra.server.SecurityImplementor;
import zendatra.server.ServiceData;
import java.util.Hashtable;
import norrano.NorraNoTables;
import norrano.RmaExternalHandler;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetWriter;
import zendatra.server.FileService;
import zendatra.common.ExecutionContext;
import zendatra.data.Parameters;
import zendatra.data.ResultSetFilter;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.shared.ProfileUtils;
import java.net.URLEncoder;
import java.util.Collections;
import zendatra.common.CommonLocalizationHandler;
import zendatra.common.CommonLocalizationHandlerFactory;
import zendatra.common.ClassHelper;
import zendatra.server.alert.AlertUtils;
import norrano.RmaEncryption;
import norrano.simplestorage.SimpleStorage;
import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSetSerializer;
import zendatra.server.SearchIndexerUtils;
import zendatra.shared.CommonSearchConfig;
import norrano.RmaRBScreeningHandler;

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
	 * Helper used to convert criteria dates and to wrap a page of rows with multi-page navigation
	 * values. It starts as null and is dereferenced directly, so it must be set before those
	 * methods run.
	 */
	protected RmaCommonHandler m_rmaCommonHandler = null;
    /**
     * Used only by checkPhysicalSecurityAndFilterEx; it starts null, so it has to be assigned
     * before that step runs on a non-empty result set.
     */
    protected RmaAccessSecurityHandler m_rmaSecurityHandler = null;

    /**
     * Reference to the processing Handler.
     */
    protected RmaProcessingHandler m_rmaProcessingHandler = null;
	/**
	 * Read by deleteExternalItem for the frozen-state check; this class never assigns it, so it
	 * must be set before that method runs.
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
     * Used by the namespace path of the scheduled freeze to compute an item's hashed key and to
     * find which source a namespace key currently belongs to.
     */
    protected AdapterCommonHandler m_adapterCommonHandler = null;
    /**
     * Used to check in or move external items that do not yet exist under the source being frozen,
     * before FREEZE_EXTERNAL_ITEM_SUB runs on them.
     */
    protected AdapterOrigHandler m_adapterOrigHandler = null;
	/**
	 * Created on first use by generateAutoNumberKey and reused by later calls on this handler.
	 */
	protected DocServiceHandler			m_docHandler			= null;
    /**
     * Rows accepted so far by the trigger-date filter, compared against transferItemBlockSize to
     * decide when a page is full.
     */
    protected int numTransferItemsProcessed = 0;
    /**
     * Rows accepted by the freeze or unfreeze filter; both get methods reset it to 0 before
     * copying.
     */
    protected int numFreezeItemsProcessed = 0;
    /**
     * Page size for trigger dates, replaced on every call by the ExternalItemTransferItemBlockSize
     * environment value (1000 when unset).
     */
    protected int transferItemBlockSize = 1000;
    /**
     * Page size shared by the freeze and unfreeze feeds, read from
     * ExternalItemTransferFreezeBlockSize on every call.
     */
    protected int transferFreezeBlockSize = 1000;
    /**
     * Date of the last trigger-date row accepted; rows sharing this date are still accepted after
     * the page is full.
     */
    protected String lastTransferItemLastModified = null;
    /**
     * Delete date of the last unfreeze row accepted, returned as dLastDeleteDate so the next page
     * can start from it.
     */
    protected String lastDeleteDate = null;
    /**
     * Last-modified date of the last freeze row accepted, returned as dLastModifiedDate.
     */
    protected String lastContentLastModified = null;
    /**
     * Set by a filter when it stops copying, telling the caller that another page remains.
     */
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



	
	/**
  	 * Creates the dynamic query and datasource files for the specified source, or for all sources if null
	 * @param ws 
	 * @param customSourceName 
	 * @param checkVersion 
	 * @throws ServiceException 
	 * @throws DataException 
 	 */
 	public static void createDynamicExternalQueriesAndDataSources(Workspace ws, String customSourceName, boolean checkVersion) throws ServiceException, DataException
	{
		// Tag strings
		String l_sourceNameTag = "<#SourceName#>";
		String l_tableNameTag = "<#TableName#>";
		String l_customInsertColumnsTag = "<#CustomInsertColumns#>";
		String l_customUpdateColumnsTag = "<#CustomUpdateColumns#>";
		String l_customQuestionMarksTag = "<#CustomQuestionMarks#>";
		String l_customParametersTag = "<#CustomParameters#>";
		String l_mapInsertColumnsTag = "<#MapInsertColumns#>";
		String l_mapUpdateColumnsTag = "<#MapUpdateColumns#>";
		String l_mapQuestionMarksTag = "<#MapQuestionMarks#>";
		String l_mapParametersTag = "<#MapParameters#>";

		// Reload external sources if the file changed since the last update
		if(CUTimedSharedObjects.checkChangedAfterLastUpdate("ExternalSourcesFileLastUpdatedToShared", "file", getExternalSourceFileFullPath()))
		{
			ErmFilters.loadExternalResultSets();
		}

		// Read in datasource and query text
		String compFile = ComponentLoader.getComponentDir("LorlaDex");
		String relativeDynamicQueryFilePath = "resources/erm_dynamic_query.htm";
		String relativeDynamicDataSourceFilePath = "resources/erm_dynamic_datasource.htm";
		String dynamicQueryFilePath = FileUtils.directorySlashes(compFile) + relativeDynamicQueryFilePath;
		String dynamicDataSourceFilePath = FileUtils.directorySlashes(compFile) + relativeDynamicDataSourceFilePath;
		String dynamicExternalQueries = readFile(dynamicQueryFilePath);
		String dynamicExternalDataSources = readFile(dynamicDataSourceFilePath);

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String ermDataDir = dataDir + "externalretentionmanager/config";

		// Skip regeneration of files if the existing default files have the same version
		boolean createQueryFiles = true;
		boolean createDataSourceFiles = true;
		if(checkVersion)
		{
			// Read in existing default datasource and query text
			
			// Try query first
			try
			{
				String defaultSourceFileName = "/dynamic_Physical_query.htm";
				String defaultQueryFilePath = FileUtils.directorySlashes(ermDataDir + defaultSourceFileName);

				String defaultExternalQueries = readFile(defaultQueryFilePath);
				if(defaultExternalQueries != null && defaultExternalQueries.length() > 0 )
				{

					// Find version string indexes
					int beginOldVersionIndex = defaultExternalQueries.indexOf("(Version");
					if(beginOldVersionIndex >= 0)
					{
						int endOldVersionIndex = defaultExternalQueries.indexOf(")", beginOldVersionIndex);
						String oldVersion = defaultExternalQueries.substring(beginOldVersionIndex, endOldVersionIndex);
						
						int beginNewVersionIndex = dynamicExternalQueries.indexOf("(Version");
						if(beginNewVersionIndex >= 0)
						{
							int endNewVersionIndex = dynamicExternalQueries.indexOf(")", beginNewVersionIndex);
							String newVersion = dynamicExternalQueries.substring(beginNewVersionIndex, endNewVersionIndex);


							if(newVersion.equals(oldVersion))
							{
								// Versions match, skip file generation
								createQueryFiles = false;
							}
						}
					}

				}
			}
			catch(Exception e)
			{
				// Ignore
				// Assume that file needs creating
			}

			try
			{			
				// Now datasource
				String defaultSourceFileName = "/dynamic_Physical_datasource.htm";
				String defaultDataSourceFilePath = FileUtils.directorySlashes(ermDataDir + defaultSourceFileName);

				String defaultExternalDataSources = readFile(defaultDataSourceFilePath);
				if(defaultExternalDataSources != null && defaultExternalDataSources.length() > 0 )
				{

					// Find version string indexes
					int beginOldVersionIndex = defaultExternalDataSources.indexOf("(Version");
					if(beginOldVersionIndex >= 0)
					{
						int endOldVersionIndex = defaultExternalDataSources.indexOf(")", beginOldVersionIndex);
						String oldVersion = defaultExternalDataSources.substring(beginOldVersionIndex, endOldVersionIndex);
						
						int beginNewVersionIndex = dynamicExternalDataSources.indexOf("(Version");
						if(beginNewVersionIndex >= 0)
						{
							int endNewVersionIndex = dynamicExternalDataSources.indexOf(")", beginNewVersionIndex);
							String newVersion = dynamicExternalDataSources.substring(beginNewVersionIndex, endNewVersionIndex);


							if(newVersion.equals(oldVersion))
							{
								// Versions match, skip file generation
								createDataSourceFiles = false;
							}
						}
					}

				}
			}
			catch(Exception e)
			{
				// Ignore
				// Assume that file needs creating
			}
		}
		
		
		// Create vector of external source information
		Vector sourceList = new Vector();
		Vector sourceItems = new Vector();
		
		// Load Data Binder from external source file
		// Extract information
		DataBinder db;
		if(customSourceName == null)
		{			
			db = loadExternalDataBinder();
			DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
			externalSourceRS.first();
			while (externalSourceRS.isRowPresent())
			{
				String isActive = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[5]);
				String sourceName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0]);
	
				
				// Check if the source is active, or if it is physical content manager
				if (isActive.equals("1") || sourceName.equals("Physical"))
				{
					
					// Get source attributes
					String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
					String hasMapping = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2]);
					String hasCustomFields = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3]);
					
					// Create entry for source in vector
					sourceItems = new Vector();
					sourceItems.add(sourceName);
					sourceItems.add(tableName);
					sourceItems.add(hasMapping);
					sourceItems.add(hasCustomFields);
					sourceList.add(sourceItems);
				}
					
				externalSourceRS.next();
			}
						
		}
		else
		{
			// Load Data Binder from external source file
			db = loadExternalDataBinder();
			DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
	
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], customSourceName);
	
			if(sourceRow==null)
			{
				// Source is not among the external sources
				throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist",null,customSourceName));
			}
	
			// Get source attributes
			String tableName = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[1]);
			String hasMapping = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[2]);
			String hasCustomFields = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[3]);

			// Create entry for source in vector
			sourceItems = new Vector();
			sourceItems.add(customSourceName);
			sourceItems.add(tableName);
			sourceItems.add(hasMapping);
			sourceItems.add(hasCustomFields);
			sourceList.add(sourceItems);
		}
		
		
		// Generate columns
		int sourceListSize = sourceList.size();
		String commaSep = ", ";

		// Need to update translation map with custom columns from all sources, so create HashSet
		HashSet customColumnNames = new HashSet();

		// Init flag for physical content manager being installed
		boolean isPcmInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", true);
		
		// Create combined metadata dataresultset to look up the RM fields of the map
		DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
		DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
		DataResultSet combinedMapMetaDefinitionRS = new DataResultSet();
		combinedMapMetaDefinitionRS.copy(existingMetaDefinitionRS);
		combinedMapMetaDefinitionRS.merge("dName", existingMetaDefinitionRMRS, false);
		
		// Loop through each source, deal with custom and map fields
		for (int sourceIndex = 0; sourceIndex < sourceListSize; sourceIndex++)
		{
			// Get details from vector of external source details
			String sourceName = (String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(0);
			String tableName = (String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(1);

			// Get flags for determination if the source has fields mapping or custom fields
			boolean hasFieldMapping = ((String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(2)).equals("1");
			boolean hasCustomFields = ((String)((Vector)sourceList.elementAt(sourceIndex)).elementAt(3)).equals("1");

			// Get external table name
			String customExternalTableName = "" + tableName;

			// Setup file path for query and datasource files
			String sourceQueryFileName = "/dynamic_" + sourceName + "_query.htm";
			String sourceQueryFilePath = FileUtils.directorySlashes(ermDataDir +  sourceQueryFileName );
			String sourceDataSourceFileName = "/dynamic_" + sourceName + "_datasource.htm";
			String sourceDataSourceFilePath = FileUtils.directorySlashes(ermDataDir +  sourceDataSourceFileName);

			// Process custom metadata fields
			StringBuffer customInsertColumns = new StringBuffer();
			StringBuffer customQuestionMarks = new StringBuffer();
			StringBuffer customUpdateColumns = new StringBuffer();
			StringBuffer customParameters = new StringBuffer();

			if(hasCustomFields)
			{
				// Get Custom definition result set
				String customMetaTableName = sourceName + "CustomMetaDefinition";

				// Physical uses the shared table, other sources the external data binder
				DataResultSet externalCustomMetaDefinitionRS;
				if(sourceName.equals("Physical"))
				{
					externalCustomMetaDefinitionRS = SharedObjects.getTable(customMetaTableName);
				}
				else
				{
					externalCustomMetaDefinitionRS = (DataResultSet) db.getResultSet(customMetaTableName);
				}
				
				// Step through each of the fields, determine the field name
				if(externalCustomMetaDefinitionRS != null)
				{
					externalCustomMetaDefinitionRS.first();
					while (externalCustomMetaDefinitionRS.isRowPresent())
					{
						// Get values
						String name = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dName");
						String type = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dType");
						String isDisplayOnly = ResultSetUtils.getValue(externalCustomMetaDefinitionRS, "dIsDisplayOnly");
						
						if(isDisplayOnly == null  || !(isDisplayOnly.equals("1")  || isDisplayOnly.equalsIgnoreCase("true")))
						{
							// Add to custom column set for translation entries
							customColumnNames.add(name);
							
							// Only need to construct strings if regenerating query and datasource files
							if(createQueryFiles || createDataSourceFiles)
							{
								// Add columns to string buffers for insert, update, question mark and parameters
								customInsertColumns.append(commaSep);
								customQuestionMarks.append(commaSep);	
								customUpdateColumns.append(commaSep);
								customParameters.append("\n\t\t");
								
								customInsertColumns.append(name);
								customQuestionMarks.append('?');
								customUpdateColumns.append(name);
								customUpdateColumns.append(" = ?");
								customParameters.append(name);
								customParameters.append(" ");
								customParameters.append(type);
							}
						}
						
						externalCustomMetaDefinitionRS.next();			
					}					
				}	
			}
			
			// Process RM->external field mapping
			StringBuffer mapInsertColumns = new StringBuffer();
			StringBuffer mapQuestionMarks = new StringBuffer();
			StringBuffer mapUpdateColumns = new StringBuffer();
			StringBuffer mapParameters = new StringBuffer();

			if(hasFieldMapping)
			{
				// Get Mapped result set
				String mapTableName = sourceName + "Map";

				// Physical uses the shared table, other sources the external data binder
				DataResultSet externalMapRS;
				if(sourceName.equals("Physical"))
				{
					externalMapRS = SharedObjects.getTable(mapTableName);
				}
				else
				{
					externalMapRS = (DataResultSet) db.getResultSet(mapTableName);
				}
				
				// Step through each of the fields, determine the field name
				if(externalMapRS != null)
				{
					externalMapRS.first();
					while (externalMapRS.isRowPresent())
					{
						// Get RM mapped field
						String mappedRmField = ResultSetUtils.getValue(externalMapRS, "rmField");
						// remoteMappedField is name of external column
						String remoteMappedField = ResultSetUtils.getValue(externalMapRS, "externalField");
						
						// Find the equivalent row in the combined metadata resultset
						Vector metaDataRow = AdapterUtils.findRowFromDataResultSet(combinedMapMetaDefinitionRS, "dName", mappedRmField);
						
						if (metaDataRow != null)
						{
							// Get values
							String name = "x" + remoteMappedField;
							String type = ResultSetUtils.getValue(combinedMapMetaDefinitionRS, "dType");
							String isDisplayOnly = ResultSetUtils.getValue(combinedMapMetaDefinitionRS, "dIsDisplayOnly");

							if(isDisplayOnly == null  || !(isDisplayOnly.equals("1")  || isDisplayOnly.equalsIgnoreCase("true")))
							{

								// Add to mapped column set for translation entries
								customColumnNames.add(name);
	
								// Only need to construct strings if regenerating query and datasource files
								if(createQueryFiles || createDataSourceFiles)
								{
									// Add columns to string buffers for insert, update, question mark and parameters
									mapInsertColumns.append(commaSep);
									mapQuestionMarks.append(commaSep);	
									mapUpdateColumns.append(commaSep);
									mapParameters.append("\n\t\t");
									
									mapInsertColumns.append(name);
									mapQuestionMarks.append('?');
									mapUpdateColumns.append(name);
									mapUpdateColumns.append(" = ?");
									mapParameters.append(name);
									mapParameters.append(" ");
									mapParameters.append(type);
								}
							}
						}
						
						externalMapRS.next();
					}					
				}
			}

			
			// Now replace tags in strings and create files
			if(createQueryFiles)
			{
				// Replace tags in string and write file
 				String modifiedQuery = dynamicExternalQueries.replaceAll(l_sourceNameTag, sourceName);
				modifiedQuery = modifiedQuery.replaceAll(l_tableNameTag, customExternalTableName);
				modifiedQuery = modifiedQuery.replaceAll(l_customInsertColumnsTag, customInsertColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_customUpdateColumnsTag, customUpdateColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_customQuestionMarksTag, customQuestionMarks.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_customParametersTag, customParameters.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapInsertColumnsTag, mapInsertColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapUpdateColumnsTag, mapUpdateColumns.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapQuestionMarksTag, mapQuestionMarks.toString());
				modifiedQuery = modifiedQuery.replaceAll(l_mapParametersTag, mapParameters.toString());
				writeFile(sourceQueryFilePath, modifiedQuery);
			}
				
			if(createDataSourceFiles)
			{
				// Replace tags in string and write file
				String modifiedDataSource = dynamicExternalDataSources.replaceAll(l_sourceNameTag, sourceName);
				modifiedDataSource = modifiedDataSource.replaceAll(l_tableNameTag, customExternalTableName);
				
				// Custom fields
				modifiedDataSource = modifiedDataSource.replaceAll(l_customInsertColumnsTag, customInsertColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_customUpdateColumnsTag, customUpdateColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_customQuestionMarksTag, customQuestionMarks.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_customParametersTag, customParameters.toString());

				// Insert map columns, questions, parameters and updates
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapInsertColumnsTag, mapInsertColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapUpdateColumnsTag, mapUpdateColumns.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapQuestionMarksTag, mapQuestionMarks.toString());
				modifiedDataSource = modifiedDataSource.replaceAll(l_mapParametersTag, mapParameters.toString());
				
				writeFile(sourceDataSourceFilePath, modifiedDataSource);
			}

			// Now parse in new dynamic external datasource file
			ResourceContainer resourceContainer = new ResourceContainer();
			ResourceLoader.loadResourceFile(resourceContainer, sourceDataSourceFilePath);
			RecordsProcessingUtils.shareResourceContainerTables( resourceContainer );

			// Datasources
			DataLoader.mergeTables( sourceName + "_DataSources", "DataSources", "name" );

			// Column indexes
			String columnIndexTable = sourceName + "_ColumnsIndexed";
			DataLoader.mergeTables(columnIndexTable, "DataStoreDesignColumnsIndexed", null);
			DataResultSet colIndexRset = SharedObjects.getTable(columnIndexTable);
			DataResultSet irset = new DataResultSet();
			irset.copy( colIndexRset );
			irset.first();
			while ( irset.isRowPresent() )
			{
				String indexTableName = ResultSetUtils.getValue(	irset, "dTableName" );
				RecordsProcessingUtils.setCurrentValueForDataResultSet(irset, "dTableName", indexTableName );
				irset.next();
			}
			try
			{	
				RecordsProcessingUtils.indexColForTable(ws, null, irset );
			}
			catch ( DataException e )
			{
				// Indexing failures are only logged as warnings
				SystemUtils.warn(null, e.getMessage() );
			}
			

			// Physical is only set up here when the physical content manager is installed
			if(!sourceName.equals("Physical") || isPcmInstalled)
			{
				// Metadata column table
				AdapterUtils.validateExternalSourceName(sourceName);
				DataResultSet drset = SharedObjects.getTable("ExtItemsMetaDefinition");
				SharedObjects.putTable(sourceName + "ProfileMetaDefinition", drset);

				// Metadata sets
				if (sourceName.equals("Physical"))
				{
					DataLoader.mergeTables( sourceName + "_SNTCustomMetadataSets", "SNTMetadataSets", "name" );
					DataLoader.mergeTables( sourceName + "_ReportCustomMetadataSets", "BelteNia_ReportMetadataSets", "name" );
				}
				else
				{
					DataLoader.mergeTables( sourceName + "_SNTMetadataSets", "SNTMetadataSets", "name" );
					DataLoader.mergeTables( sourceName + "_ReportMetadataSets", "BelteNia_ReportMetadataSets", "name" );
				}

				//Report types
				DataLoader.mergeTables( sourceName + "_RPReportTypes", "RPReportTypes", "name" );
			}
		}

		// Call external column translation maps handler
		columnTranslationMap(ws, customColumnNames);
		
		// Call function to add in parent or child profiles
		loadDynamicExternalQueries(ws, sourceList);
		
		// Also call plugin filter for internal external profile manipulation
		PluginFilters.filter("profilesInitialize", ws, new DataBinder(), new ExecutionContextAdaptor());
		
	}

	/**
	 * Find the primary key for a provided metadata from the mapping file 
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	public void computePrimaryKeyForExternal() throws DataException, ServiceException
	{
		// Get dID
		String dID = m_binder.getAllowMissing("dID");
		
		// Get sourcename
		String sourceName = m_binder.getAllowMissing("sourceName");
		
		// Primary key column from the source's map table, defaulting to dID
		String primaryKeyName = getPrimaryKeyMapping(sourceName);
		
		// Create name value pairs
		String name = m_currentAction.getParamAt(0);
		String value = m_currentAction.getParamAt(1);
		
		m_binder.putLocal(name, primaryKeyName);
		m_binder.putLocal(value, dID);
	}
	
	public void getExteranlInfo() throws DataException, ServiceException
	{	
		String primaryKeyName = m_currentAction.getParamAt(0);
		String primaryKeyValue = m_currentAction.getParamAt(1);
		String resultSetName = m_currentAction.getParamAt(2);
		String primaryKey = m_binder.get(primaryKeyName);
		String primaryValue = m_binder.get(primaryKeyValue);
		String sourceName = m_binder.getAllowMissing("sourceName");
		String tableName =  m_adapterCommonHandler.getTableName(sourceName);
		
		// Key column must be one of the table's own columns
		if (!isTableColumn(tableName, primaryKey))
		{
			throw new DataException("Column " + primaryKey + " does not exist in table " + tableName);
		}
		
		// Value is quoted and escaped as a string literal
		String quotedValue = (primaryValue == null) ? null : "'" + primaryValue.replace("'", "''") + "'";
		String query =  "Select * From " + tableName + " WHERE " + primaryKey + " = " + quotedValue;
		ResultSet rs = m_workspace.createResultSetSQL(query);
		DataResultSet drset = new DataResultSet();
		drset.copy(rs);
		m_binder.addResultSet(resultSetName, drset);
	}
	
	private boolean isTableColumn(String tableName, String columnName) throws DataException
	{
		if (columnName == null)
		{
			return false;
		}
		FieldInfo[] columns = m_workspace.getColumnList(tableName);
		if (columns != null)
		{
			for (int i = 0; i < columns.length; i++)
			{
				if (columns[i] != null && columnName.equalsIgnoreCase(columns[i].m_name))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	protected String getPrimaryKeyMapping(String sourceName) throws DataException
	{
		String primaryKeyName = "dID";

		DataResultSet drset = SharedObjects.getTable(sourceName + "Map");
		if ( drset != null && drset.getNumRows() > 0)
		{
			String[] keys = { "rmField", "externalField" };
			FieldInfo[] fi = ResultSetUtils.createInfoList( drset, keys, true );
			Vector v = drset.findRow( fi[0].m_index, "dID" );
			if(v!=null)
			{
				primaryKeyName = (String)v.get(fi[1].m_index);
			}
		}
		return primaryKeyName;
	}
	
	public static void addLogFileForLogID(String logID, String logDirName) throws DataException, ServiceException
	{
		// log dir
		String dir = SharedObjects.getEnvironmentValue("WeblayoutDir")+"groups/secure/logs/";
		FileUtils.checkOrCreateSubDirectory(dir, "externalsource/"+logDirName+"/" );
		dir += "externalsource/"+logDirName+"/";
		File file = new File(dir+"index.htm");
		
		if(!file.exists())
		{
			try
			{
				Writer dataOut = FileUtils.openDataWriter(dir, "index.htm", FileUtils.m_javaSystemEncoding);
				String linkHeader = generateLogFileForNoLogs(logID);	
				dataOut.write(linkHeader);
				dataOut.close();
			}catch(IOException e)
			{
				SystemUtils.info( LocaleResources.getString("csErmCannotCreateLogFile",null,logID) );
			}
		}
	}
	
	public static String generateLogFileForNoLogs(String logID)
	{
		String logFileHeaderAndBody =  "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n" +
						"<html><head><title>"+LocaleResources.getString("csLogHeaderDesc", null, logID)+"</title>\n" +
						"</head><body>\n" +
						"<table width = 100%><tr><td><h3 align=center><strong>\n"+
						LocaleResources.getString("csLogHeaderDesc", null, logID)+
		                "</strong></h3>\n" +
		                "<tr><td>" +
		                LocaleResources.getString("wwURMNoLogFileForSource", null, logID)+
		                "</table></body></html>";
		return logFileHeaderAndBody;
	}
	
	public DataResultSet getCurLogFilesInfo(String dir) throws DataException, ServiceException
	{	
		String[] columns = {"fileName", "date"};
		DataResultSet drset = new DataResultSet(columns);
		String fileName = "index.hda";
		File file = new File(dir+fileName);
		if(file.exists())
		{
			DataBinder db = ResourceUtils.readDataBinder(dir, fileName);
			ResultSet rs = db.getResultSet("LogFiles");
			drset.copy(rs);
		}
		return drset;
	}

    /*
     * Service handler methods for external sources and their items. They copy a named source's row,
     * custom metadata definitions and option lists from shared tables into the request binder, copy
     * mapped external field values into local fields with optional length trimming, check custom
     * rights, build external item IDs and record step timings. The source comes from the local value
     * dSource, which getExternalSourceInfo defaults to Physical and checks for existence and activity;
     * its row values become externalSource: locals that later steps such as generateExternalItemID
     * read. A separate log helper keeps a shared table from log IDs to directory names and rewrites a
     * directory's HTML index page.
     */
	/**
	 * Returns the directory name for a log ID from the shared ExternalLogDirectoryMap table. On a
	 * miss it adds a row whose name is the ID encoded by StringUtils.encodeUrlStyle with '$' as
	 * the escape character, and flags the directory as new.
	 */
	public String getDirectoryNameForLogs(String logID, DataBinder binder) throws DataException, ServiceException
	{
		// Get resultset
		DataResultSet drset = SharedObjects.getTable("ExternalLogDirectoryMap");
		// Get field descriptors
		String[] keys = {"logID", "logDirName"};
		// fi[0] and fi[1] follow the order of keys, so fi[0] is the logID column and fi[1] the
		// logDirName column.
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);

		// Attempt to find log ID in table
		String dir = "";
		// An exact match on logID returns the stored name, so an ID already in the table always
		// maps to the same directory.
		Vector row = drset.findRow(fi[0].m_index, logID);
		if (row != null)
		{
			return (String)row.elementAt(fi[1].m_index);
		}

		// Need to create a new directory
		dir = StringUtils.encodeUrlStyle(logID, '$', true);	
		
		// Fill
		Vector newRow = new Vector();
		// Values are added in the same order as the keys array, logID first and then logDirName,
		// to line up with the table's columns.
		newRow.add(logID);
		newRow.add(dir);
		drset.addRow(newRow);
		
		// Add it to list of log dir names
		addLogFileForLogID(logID, dir);
		// The flag goes into the handler's own binder m_binder, while the updated table goes into
		// the binder passed in; these may be different objects.
		m_binder.putLocal("isNewLogDir", "1");

		// Add table to binder
		binder.addResultSet("ExternalLogDirectoryMap", drset);

		return dir;
	}

	/**
	 * Writes the whole page to temp.htm in the log directory, copies it over the index page and
	 * then deletes the temp file, so the index page is replaced only once the new content is
	 * complete.
	 */
	public void updateLogsIndexFile(LogDirInfo logDirInfo, DataResultSet newLogFileRS) throws ServiceException
	{
		// Begin page creation
		try
		{
			String tempfile = "temp.htm";

			Writer dataOut = FileUtils.openDataWriter(logDirInfo.m_dir, tempfile, FileUtils.m_javaSystemEncoding);

			String linkHeader = generateLinkPageHeader(logDirInfo);
			dataOut.write(linkHeader);

			// Add links page entries for each log file
			int numOfFiles = newLogFileRS.getNumRows();
			// The loop reads the current row before calling next, so newLogFileRS must already be
			// positioned on its first row when passed in.
			for (int i = 0; i < numOfFiles; ++i)
			{
				String name = ResultSetUtils.getValue(newLogFileRS, "filename");
				// The date column holds ODBC-format text; parseODBC turns it into a Date so it can
				// be localized for display.
				Date date = LocaleUtils.parseODBC(ResultSetUtils.getValue(newLogFileRS, "date"));
				String linkItem = generateLinkPageEntry(name, date);
				dataOut.write(linkItem);
				newLogFileRS.next();
			}

			// Closes the table, body and html elements that the header left open.
			dataOut.write("</table></body></html>");
			dataOut.close();

			// Overwrite the existing file
			String to = logDirInfo.m_dir + logDirInfo.m_indexPage;
			String from = logDirInfo.m_dir + tempfile;
			FileUtils.copyFile(from, to);

			// Delete temp file
			File temp = new File(from);
			if (temp.exists())
			{
				temp.delete();
			}
		}
		catch (IOException e)
		{
			// Any IOException from opening, writing, closing or copying is reported as a
			// ServiceException that names the source header.
			String errmsg = LocaleResources.getString("wwCannotCreateLogFileForSource", null, logDirInfo.m_header);
			throw new ServiceException(errmsg);
		}
	}

	protected String generateLinkPageHeader(LogDirInfo logDirInfo)
	{
		// The title and the centered h3 both use csLogHeaderDesc with the source header as its
		// argument. The table and its first row are left open so that entries can follow.
		String logLinkHeader = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n<html><head>\n" + getMetaTag() + "\n<title>" +
			LocaleResources.getString("csLogHeaderDesc", null, logDirInfo.m_header) + "</title>\n<script>var isUserPage = false;</script></head><body>\n<table width = 100%><tr><td><h3 align=center><strong>\n" +
			LocaleResources.getString("csLogHeaderDesc", null, logDirInfo.m_header) + "</strong></h3>\n";

		return logLinkHeader;
	}

	protected String generateLinkPageEntry(String name, Date date)
	{
		String dateStr = LocaleResources.localizeDate(date, null);
		// The link target is the bare file name, so it resolves relative to the index page's own
		// directory. The link text is csLogDate with the localized date.
		String linkItem = "<tr><td><a href=\"" + name + "\">" + LocaleResources.getString("csLogDate", null, dateStr) + "</a>\n";
		
		return linkItem;
	}

	protected String getMetaTag()
	{
		// Without an ISO encoding name, no meta tag is emitted and the page header holds an empty
		// string in its place.
		if (FileUtils.m_isoSystemEncoding == null)
		{
			return "";
		}

		return LocaleResources.getString("csHtmlMetaTag", null, FileUtils.m_isoSystemEncoding);
	}

	/**
	 * The field is static, so it is shared by every handler instance; once cleared,
	 * cacheExternalSources does no further loading while the class stays loaded.
	 */
	public static boolean m_isCacheFirstTime = true;

	public void cacheExternalSources() throws DataException, ServiceException
	{
		Report.trace("erm", "Caching external sources mappings, queries and datasources", null);
		Report.trace("erm.performance", "Cache External Sources - Start", null);

		// Only the first call loads anything. The two start traces above still print on every
		// call, and later calls skip the end trace.
		if(!m_isCacheFirstTime)
		{
			return;
		}
		// The flag is cleared before any loading, so every later call returns here whether or not
		// this load completed.
		m_isCacheFirstTime = false;
		createDynamicExternalQueriesAndDataSources(m_workspace, true);

		DataBinder binder = loadExternalDataBinder();

		// Each result set in the loaded binder is published as a shared table under the same name
		// it has in the binder.
		Map mapList = binder.getResultSets();
		Iterator it = mapList.keySet().iterator();
		while(it.hasNext())
		{
			String rsetName = (String)it.next();
			DataResultSet drset = (DataResultSet) binder.getResultSet(rsetName);
			SharedObjects.putTable(rsetName, drset);
		}

		Report.trace("erm.performance", "Cache External Sources - End", null);
	}

	/**
	 * Fills the request binder for one source: defaults and validates dSource, copies the source
	 * row into externalSource: locals, checks that the source is active, then loads its custom
	 * metadata and, for sources other than Physical, its field map.
	 */
	public void getExternalSourceInfo() throws DataException, ServiceException
	{
		Report.trace("erm", "Retrieve external source information", null);
                Report.trace("erm.performance", "Retrieve external source information - Start", null);

	    String sourceName = m_binder.getLocal("dSource");
		if (sourceName == null)
		{
			// If no source has been specified, it is defaulted to the value 'Physical'.
			sourceName = "Physical";
			m_binder.putLocal("dSource", sourceName);
		}
		boolean isExternalDefault = false;
		// Physical requests set the IsExternalDefault condition and fail unless
		// IsEvvoTiaInstalled is true.
		if (sourceName.equals("Physical"))
	        {
			// We have a request from the physical record manager.
	           isExternalDefault = true;
	           m_service.setConditionVar("IsExternalDefault", true);

			// Make sure the physical content manager is installed.
			boolean isPcmInstalled = SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", true);
			if (!isPcmInstalled)
			{
				throw new ServiceException(LocaleResources.getString("csErmPCMNotInstalled", m_service));
			}
        	}

		// Retrieve the source information from the shared object.
		DataResultSet sourceSet = SharedObjects.getTable("ExternalSource");
		if(sourceSet == null)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceTableNotExist", null, "ExternalSource"));
		}

		// getIndexMustExist requires a sourceName column in the ExternalSource table.
		int sourceIndex = ResultSetUtils.getIndexMustExist(sourceSet, "sourceName");

		// Check to make sure the source actually exists.
		if(sourceSet.findRow(sourceIndex, sourceName) == null)
		{
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, sourceName));
        }

		// Insert the properties from external sources as local data.
		Properties sourceProps = sourceSet.getCurrentRowProps();
		Enumeration en = sourceProps.keys();
		while(en.hasMoreElements())
		{
			String fieldName = (String)en.nextElement();
			String fieldValue = sourceProps.getProperty(fieldName);
			// Each column becomes a local value named externalSource:<column>; for example, column
			// sourceID becomes externalSource:sourceID, which generateExternalItemID parses.
			String fieldKey = "externalSource:" + fieldName;
			m_binder.putLocal(fieldKey, fieldValue);
		}

		// Now verify that this external source is active.
		boolean isActive = StringUtils.convertToBool(sourceProps.getProperty("isActive"), false);
		if(!isActive && !isExternalDefault)
        {
			throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotActive", null, sourceName));
		}

		// Passing null selects the default binder name CustomMetaDefinition.
		cacheExternalSourceCustomMetaValues(sourceName, null);

		// Physical skips the map, so its fields keep their own values, hidden flags and captions.
		if(!isExternalDefault)
        {
			cacheExternalSourceMapValues(sourceName);
        }
                
                Report.trace("erm.performance", "Retrieve external source information - End", null);
	}

	/**
	 * Cache values for external source custom meta fields from shared objects into
	 * databinder
	 * @param sourceName
	 * @param customCacheName
	 * @throws DataException
	 */
	public void cacheExternalSourceCustomMetaValues(String sourceName,
			String customCacheName) throws DataException {
		Report.trace("erm", "Loading external source custom meta values", null);
		Report.trace("erm.performance", "Loading external source custom meta values - Start", null);

		String metaSetName = null;

		// The table name is the source name plus CustomMetaDefinition; for example, source Archive
		// reads ArchiveCustomMetaDefinition. A missing table returns without adding anything to
		// the binder.
		metaSetName = sourceName;
		metaSetName += "CustomMetaDefinition";
		DataResultSet metaSet = SharedObjects
				.getTable(metaSetName);
		if (metaSet == null) {
			return;
		}
		if (customCacheName == null) {
			customCacheName = "CustomMetaDefinition";
		}
		// The definition table is added under customCacheName, so a caller can keep different
		// sources' definitions under separate names.
		m_binder.addResultSet(customCacheName, metaSet);
		FieldInfo[] fi = ResultSetUtils.createInfoList(metaSet, new String[] {
				"dIsOptionList", "dOptionListKey" }, true);

		// cache the external source option list resultSets
		for (metaSet.first(); metaSet.isRowPresent(); metaSet.next()) {
			boolean isOptionList = StringUtils.convertToBool(metaSet
					.getStringValue(fi[0].m_index), false);
			if (isOptionList) {
				String optionListKey = metaSet.getStringValue(fi[1].m_index);
				DataResultSet optionListSet = SharedObjects
						.getTable(optionListKey);
				if (optionListSet != null) {
					m_binder.addResultSet(optionListKey, optionListSet);
				}
			}
		}
                Report.trace("erm.performance", "Loading external source custom meta values - End", null);
	}

	/**
	 * Batch counterpart of getExternalSourceInfo. It has no Physical default, every source must be
	 * active, failures are DataException, and mapped fields are only copied and are not unhidden
	 * or captioned. Its own elapsed time is then recorded.
	 */
	public void getExternalSourceBatchInfo() throws DataException
	{
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		
	    String sourceName = m_binder.getLocal("dSource");
		// Retrieve the source information from the shared object.
		DataResultSet sourceSet = SharedObjects.getTable("ExternalSource");
		if(sourceSet == null)
		{
			throw new DataException(LocaleResources.getString("csErmExternalSourceTableNotExist", null, "ExternalSource"));
		}

		int sourceIndex = ResultSetUtils.getIndexMustExist(sourceSet, "sourceName");

		// Check to make sure the source actually exists.
		if(sourceSet.findRow(sourceIndex, sourceName) == null)
        {
			throw new DataException(LocaleResources.getString("csErmExternalSourceNotExist", null, sourceName));
        }

		// Insert the properties from external sources as local data.
		Properties sourceProps = sourceSet.getCurrentRowProps();
		Enumeration en = sourceProps.keys();
		while(en.hasMoreElements())
		{
			String fieldName = (String)en.nextElement();
			String fieldValue = sourceProps.getProperty(fieldName);
			String fieldKey = "externalSource:" + fieldName;
			m_binder.putLocal(fieldKey, fieldValue);
		}

		// Now verify that this external source is active.
		boolean isActive = StringUtils.convertToBool(sourceProps.getProperty("isActive"), false);
		if(!isActive)
        {
			throw new DataException(LocaleResources.getString("csErmExternalSourceNotActive", null, sourceName));
		}

		convertMappedFields(sourceName);
		cacheExternalSourceCustomMetaValues(sourceName, null);

		timerInterval.stop();
		// The timing is stored only when the service cache holds an itemBatchTaskTimer map, and it
		// replaces any earlier value under the method name.
		HashMap timerHash = (HashMap)m_service.getCachedObject("itemBatchTaskTimer");
		if(timerHash != null)
		{
			timerHash.put("getExternalSourceBatchInfo", new Long(timerInterval.getInterval()));
		}
	}

/**
 * Convert the values between externally mapped field and the local fields based upon the "Map" table of the external source.
 * @param sourceName
 * @throws DataException
 */
public void convertMappedFields(String sourceName) throws DataException
{
	// Copies mapped values only; hidden flags and captions of local fields are left untouched.
	convertMappedFieldsEx(sourceName, true);
}

	/**
	 * Update external source map fields into local variables, and cache them
	 * @param sourceName
	 * @throws DataException
	 */
	public void cacheExternalSourceMapValues(String sourceName) throws DataException
	{
		// Besides copying mapped values, also shows the mapped local fields and applies the
		// external captions.
		convertMappedFieldsEx(sourceName, false);
	}

	/**
	 * Converts the map fields.  If convertOnly is true, just converts the mapped fields.
	 * If convertOnly is false, also clears the hidden flag and sets the caption of the mapped fields.
	 * @param sourceName
	 * @param convertOnly
	 * @throws DataException
	 */
	public void convertMappedFieldsEx(String sourceName, boolean convertOnly) throws DataException
{
	// Build the map table name based on the source name.
	String mapSetName = sourceName + "Map";
	DataResultSet mapSet = SharedObjects.getTable(mapSetName);
	if(mapSet != null)
    {
		// The first four keys give, in order, the local field name, the external field name, the
		// caption and the truncate flag.
		FieldInfo[] fi = ResultSetUtils.createInfoList(mapSet, AdapterConstants.m_mapColumnKeys, true);
		
		// Iterate through the map rows and convert the external values to local values.
		for(mapSet.first(); mapSet.isRowPresent(); mapSet.next())
		{
			String fieldName = mapSet.getStringValue(fi[0].m_index);
			String extFieldName = mapSet.getStringValue(fi[1].m_index);
			String extFieldCaption = mapSet.getStringValue(fi[2].m_index);
			String isTruncate = mapSet.getStringValue(fi[3].m_index);
			
			// Rows lacking either name are skipped entirely, including the hidden-flag and caption
			// handling below.
			if (fieldName.equals("") || extFieldName.equals("") )
			{
				continue;
			}
			
			// Set the external value into the local field.
			String fieldValue = m_binder.getLocal(extFieldName);
			if(fieldValue != null)
			{
				// Truncation applies only when the flag is exactly "1".
				if (isTruncate.equals("1"))
				{
					String lengthStr = null;
					
					// first check the items table to get the length
					DataResultSet createTableDetailsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
					Vector fieldRow = AdapterUtils.findRowFromDataResultSet(createTableDetailsRS, "dColumnName", fieldName);
					if (fieldRow == null)
					{
						// try the items RM table
						createTableDetailsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");
						fieldRow = AdapterUtils.findRowFromDataResultSet(createTableDetailsRS, "dColumnName", fieldName);
						if (fieldRow != null)
						{
							lengthStr = ResultSetUtils.getValue(createTableDetailsRS, "dFieldLength");
						}
					}
					else
					{
						lengthStr = ResultSetUtils.getValue(createTableDetailsRS, "dFieldLength");
					}
					
					if (lengthStr != null)
					{
						try
						{
							// A limit above 5 is cut to 95 percent, rounded down by the int cast:
							// 40 gives 38, and 21 gives 19 from 19.95. A limit of 5 or less is
							// used as is. A non-numeric length leaves the value unchanged.
							int stripLength = Integer.parseInt(lengthStr);
							if (stripLength > 5)
							{
								// Give ourselves some fudge-room
								stripLength = (int)(((double)stripLength)*0.95);
							}
							// A value longer than the limit keeps only its first stripLength
							// characters; shorter values are copied unchanged.
							if (fieldValue.length() > stripLength)
							{
								// Only if we have too long, let's shorten it!
								fieldValue = fieldValue.substring(0, stripLength);
							}
						}
						catch (NumberFormatException e)
						{
							// we won't have a problem since we will just not strip out
						}
					}
				}
				m_binder.putLocal(fieldName, fieldValue);
			}

			// In cache mode the field is shown again by removing <field>:isHidden, and a non-empty
			// caption is stored in <field>:fieldCaption.
			if (!convertOnly)
			{
				// Clear the hidden flag of the local field.
				String hiddenKey = fieldName + ":isHidden";
	
				m_binder.removeLocal(hiddenKey);
	
				// Set the caption of the local field to the corresponding value from the map row.
				if(!extFieldCaption.equals(""))
				{
				String captionKey = fieldName + ":fieldCaption";
				m_binder.putLocal(captionKey, extFieldCaption);
				}
			}
		}
	}
}

	public void hasExternalItemRights() throws DataException, ServiceException
	{
		// The action comes from the first parameter of the current service action; with no
		// parameters, no rights check is made.
		if (m_currentAction.getNumParams() == 0)
		{
			return;
		}

		String action = m_currentAction.getParamAt(0);
		hasExternalItemRightsEx(action);
	}

	public void hasExternalItemRightsEx(String action) throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		// Only a dSource of exactly Physical selects the physical right family; any other source
		// name uses the external family.
		boolean isPhysical = (sourceName.equals("Physical"));

		hasExternalItemRightsEx(action, isPhysical);
	}

	/**
	 * This function verifies that the user has the custom right for the
	 * specified action.  If the user does have the right, then the
	 * execution continues, otherwise an exception is thrown.
	 * @param action
	 * @param isPhysical
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void hasExternalItemRightsEx(String action, boolean isPhysical) throws DataException, ServiceException
	{
		// With isForceLogin true, checkForceLogin runs before any rights lookup.
		boolean isForceLogin = StringUtils.convertToBool(m_binder.getLocal("isForceLogin"), false);
		if (isForceLogin)
			m_service.checkForceLogin();
	
		String right = null;
		if (isPhysical)
		{
			right = "ecm.pcm.physical.";
		}
		else
		{
			right = "ecm.erm.external.";
		}
		// The right is the prefix plus the lowercased action; for example, action Delete on a
		// non-Physical source needs ecm.erm.external.delete.
		right += action.toLowerCase();
		
		// Get current user info.
		UserData userData = m_service.getUserData();
		
		// Determine if user has the appropriate right.
		if(!CustomSecurityRightsData.hasCustomRights(userData, right))
		{
			// The thrown message is encoded with the name of the missing right.
			String errorMsg = LocaleUtils.encodeMessage("csCustomMustHaveRight", null, right);
			throw new ServiceException(errorMsg);
		}
	}

	/**
	 * Sets dID to an external item ID that ends in the three-digit source ID. It either keeps an
	 * imported ID or builds one from a random number, and records the time taken.
	 */
	public void generateExternalItemID() throws DataException, ServiceException
	{
		Report.trace("erm", "Generating external item ID", null);
		Report.trace("erm.performance", "Generating external item ID - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();

		String sourceName = m_binder.getLocal("dSource");
		String query = sourceName + "QexternalItem";
		String dID = m_binder.getLocal("dID");
		String sourceID = m_binder.getLocal("externalSource:sourceID");

		// The source ID comes from externalSource:sourceID, which is set by getExternalSourceInfo
		// or getExternalSourceBatchInfo, and must parse as an int. It is padded to three digits: 7
		// gives 007, 42 gives 042, and 123 stays 123. Values of 1000 or more keep all their
		// digits.
		int sourceIDInt = Integer.parseInt(sourceID);
		if (sourceIDInt < 10)
		{
			sourceID = "00" + sourceIDInt;
		}
		else if (sourceIDInt < 100)
		{
			sourceID = "0" + sourceIDInt;
		}
		else
		{
			sourceID = "" + sourceIDInt;
		}

		// During an import with a non-empty dID, the supplied ID is kept and only gets the source
		// suffix if it lacks one.
		if (m_service.isConditionVarTrue("isRmaImporting") && dID.length() > 0)
		{
			int length = dID.length();
			// The last three characters are compared with the padded source ID, so dID needs at
			// least three characters here.
			String extsourceID = dID.substring(length-3); // last 3
			if (!extsourceID.equals(sourceID))
			{
				// concat the sourceID
				String externalID = "";
				// got to make sure it will fit in the dID field
				if (dID.length() > 16)
				{
					String errorMsg = LocaleResources.getString("csErmExternalItemImportFailedSourceSuffix",
						null, dID, extsourceID + ":" + sourceID);
					throw new ServiceException(errorMsg);
				}
				else
				{
					// For example, dID 12345 with source 007 becomes 12345007. IDs longer than 16
					// characters are rejected above, so the result is at most 19 characters.
					externalID = dID + sourceID;
					m_binder.putLocal("dID", externalID);
				}
			}

			// external item is being imported.  Verify that it is not already in system
			ResultSet rset = m_workspace.createResultSet(query, m_binder);
			if (!rset.isEmpty())
			{
				// This external item ID already exists.  The external import has failed.
				String docName = m_binder.getLocal("dDocName");
				String docID = m_binder.getLocal("dID");
				String errorMsg = LocaleResources.getString("csErmExternalItemImportFailed", null, docID, docName);
				throw new ServiceException(errorMsg);
			}
		}
		else
		{
			// Get a random long and drop its last 3 digits
			long random = NumberUtils.getRandomLong(true);
			// The ID is the random number's decimal string minus its last three characters plus
			// the source ID. For example, 9876543210 with source 007 gives 9876543007, the same
			// length as the random string.
			String randomStr = "" + random;
			int length = randomStr.length();

			// The sourceID must be concatenated to this string
			String externalID = randomStr.substring(0, length-3) + sourceID;

			// Set this value into the binder.  This becomes the external item ID for the request.
			m_binder.putLocal("dID", externalID);
		}

		timerInterval.stop();
		// The elapsed time is stored only when the service cache holds an itemBatchTaskTimer map.
		HashMap timerHash = (HashMap)m_service.getCachedObject("itemBatchTaskTimer");
		if(timerHash != null)
		{
			timerHash.put("generateExternalItemID", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Generating external item ID - End", null);
	}

	public void validateExternalItem() throws DataException, ServiceException
	{
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		
		// Validation receives the first action parameter, or NoAction when the action has none.
		String action = "NoAction";
		if (m_currentAction.getNumParams() > 0)
		{
			action = m_currentAction.getParamAt(0);
		}

		// May need to update the metadata from the docProfile
		boolean useProfile = SharedObjects.getEnvValueAsBoolean("UseProfileForCheckin", true);
		if (useProfile)
		{
			// We have a profile checkin, and we need to load the profile
			String sourceName = m_binder.getLocal("dSource");
			if(sourceName != null)
			{
				// Verify that doc profile actually exists for this source
				DataResultSet drset = SharedObjects.getTable("SPMetadataSets");
				
				int nameIndex = ResultSetUtils.getIndexMustExist(drset, "spmName");
				if (drset.findRow(nameIndex, sourceName) != null)
				{
					// Doc profile exists for this source.  Go ahead and load the metadata from the profile definition
					DocProfileManager.loadDocumentProfile(sourceName, m_binder, m_service, true);
				}
			}
		}

		validateExternalItemEx(action);
		
		timerInterval.stop();
		HashMap timerHash = (HashMap)m_service.getCachedObject("itemBatchTaskTimer");
		if(timerHash != null)
		{
			// itemBatchTaskTimer keeps only this call's time, under the key validate-ExternalItem.
			timerHash.put("validate-" + "ExternalItem", new Long(timerInterval.getInterval()));
		}
		timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
		if(timerHash != null)
		{
			long previousTime = 0;
			if (timerHash.containsKey("validate-ExternalItem"))
			{
				previousTime = ((Long)timerHash.get("validate-ExternalItem")).longValue();
			}
			// rmaPerformanceMonitor accumulates across calls; for example, a stored 120 plus this
			// call's 30 becomes 150.
			timerHash.put("validate-ExternalItem", new Long(previousTime + timerInterval.getInterval()));
		}
	}

    /*
     * Validates, fills in, inserts and counts external items as a set of service actions that all read
     * and write the shared request binder and workspace of the running service. A typical check in
     * runs validateExternalItemEx first, then setExternalItemValues and createExternalItem, and then
     * updateExtItemChildCounts, with values such as dDocName, dAction and custom field values handed
     * from one action to the next through the binder. Plugin filters are called at fixed points, and a
     * filter returning -1 ends several actions early. When the service has cached an
     * itemBatchTaskTimer map, actions record their elapsed time and query durations in it, keyed by
     * action name or by "query-" plus the query name.
     */
	/**
	 * Validates the check in data of a new or edited external item.
	 */
	public void validateExternalItemEx(String action) throws DataException, ServiceException
	{
		Report.trace("erm", "Validating external item check in data", null);
		Report.trace("erm.performance", "Validating external item check in data - Start", null);
		boolean isCreate = m_service.isConditionVarTrue("IsCreate");
		// dSource selects the per-source query and table names used throughout, e.g. Physical
		// gives PhysicalQexternalItemByName.
		String sourceName = m_binder.getLocal("dSource");
		boolean isDefault = m_service.isConditionVarTrue("IsExternalDefault");
		boolean isErmCheckinPage = StringUtils.convertToBool(m_binder.getLocal("ermCheckinPage"), false);
        boolean isExternalSearch = StringUtils.convertToBool(m_binder.getLocal("ermSearchPage"), false);

		boolean isIrmtEnabled = StringUtils.convertToBool(m_binder.getActiveAllowMissing("PcmEnableIRMT"), false);
		// Decides whether the item is keyed by a hash of dLongName rather than by dDocName
		// directly; this choice drives both the naming step and the duplicate query below.
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(sourceName);

		// The start message is logged before the DisableExternalContentValidation switch, so it
		// appears even when validation is skipped, while the end message does not.
		Report.message(null, "urmexternaldata", 6000, "Start validate external item: ", null, -1, -1, null, new Date(System.currentTimeMillis()));

		// Check the Env variable - in many cases we might not need the rest of the validation.
		if (SharedObjects.getEnvValueAsBoolean("DisableExternalContentValidation", false))
			return;

		// For physical items, validate the IRM data.
		if (isIrmtEnabled && sourceName.equals("Physical"))
			validateIrmtData();

        // Naming is settled before the duplicate check so that the query below sees the final
        // dDocName.
        if (isCreate) {
            // Check if the external item was hashed - if so, set the DocName
            if (useLongKeyName) {
                String longName = m_binder.getLocal("dLongName");
                // dDocName is overwritten here even when the caller supplied one.
                String hashedDocName = m_adapterCommonHandler.getHashedKeyValue(longName);
                m_binder.putLocal("dDocName", hashedDocName);
            } else {
                String docName = m_binder.getLocal("dDocName");
                // An empty or missing name is an error unless IsAutoNumber is on, in which case a
                // counter-based key is generated and stored.
                if (docName == null || docName.equals("")) {
                    boolean isAutoNumber = SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false);
                    if (!isAutoNumber) {
                        String errorMsg = LocaleResources.getString("csErmExternalItemNameMissing", m_service);
                        throw new ServiceException(errorMsg);
                    } else {
                        docName = generateAutoNumberKey();
                        m_binder.putLocal("dDocName", docName);
                    }
                }
            }

            // Add the needed counters in case this is a new item.
            m_binder.putLocal("dActualChildCount", "0");
            m_binder.putLocal("dPermChildCount", "0");
        }

		// Clean up passed data, and verify formats.
        m_adapterOrigHandler.cleanAndVerifyData(sourceName, useLongKeyName);

        // The query is run with the whole binder as parameters, so it sees the dDocName or
        // dLongName set above; any returned row means the key is taken, and the check in fails
        // naming that item.
        if (isCreate) {
    		String query = null;
            String itemName = null;
            // We do not want to allow a duplicate external item id.
            if (useLongKeyName) {
                query = sourceName + "QexternalItemByLongName";
                itemName = m_binder.getLocal("dLongName");
            } else {
                query = sourceName + "QexternalItemByName";
                itemName = m_binder.getLocal("dDocName");
            }
            IntervalData timerQueryInterval = new IntervalData();
            timerQueryInterval.reset();
            timerQueryInterval.start();
            // The timer map is optional; without it the duration is measured but discarded.
            HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
            ResultSet rset = m_workspace.createResultSet(query, m_binder);
            timerQueryInterval.stop();
            if (timerHash != null) {
                timerHash.put("query-" + query, new Long(timerQueryInterval.getInterval()));
            }
            if (!rset.isEmpty())
            {
                String errorMsg = LocaleResources.getString("csErmExternalItemAlreadyExists", null, itemName);
                throw new DataException(errorMsg);
            }
        }

		// These fields are required for default items, or when they are mapped (not hidden).
		String requiredFields[] = { "dDocTitle", "dDocAuthor", "dSecurityGroup" };
		int numFields = requiredFields.length;
		for (int i=0; i<numFields; i++) {
			String curField = requiredFields[i];
			// A field counts as mapped unless the binder has <field>:isHidden set true, so for a
			// non-default item with dDocAuthor:isHidden=1 an empty author passes.
			boolean isMapped = isExternalFieldMapped(curField);
			if (isDefault || isMapped) {
				String value = m_binder.getLocal(curField);
				if (value == null || value.equals(""))
			   	{
					String errorMsg = LocaleResources.getString("csErmExternalItemRequiredField", null, curField);
					throw new DataException(errorMsg);
				}
			}
		}

		// same with the additional required fields from the external item metadata definition table.
		DataResultSet metaSet = (DataResultSet) m_binder.getResultSet("CustomMetaDefinition");
		if (metaSet != null) {
			// Column indexes are resolved once; fi[0], fi[1] and fi[2] follow the order dName,
			// dIsRequired, dDefaultValue of the name array.
			FieldInfo [] fi = ResultSetUtils.createInfoList(
				metaSet, new String [] { "dName", "dIsRequired", "dDefaultValue" }, true);
			// For each custom field without a value, the value is taken from the external name,
			// then the edit fallback, then the row's default, in that order.
			for(metaSet.first(); metaSet.isRowPresent(); metaSet.next())
			{
				String fieldName = metaSet.getStringValue(fi[0].m_index);
				String externalFieldName = fieldName;

				// Only fields that have no value yet are filled in.
				String originalFieldValue = m_binder.getLocal(fieldName);
				if (originalFieldValue != null && originalFieldValue.length() > 0)
					continue;

				// Outside the check-in and external search pages, a field such as xVendor is read
				// from the binder as Vendor; a name that is just x is kept as is.
				if (fieldName.startsWith("x") && fieldName.length() > 1 && !isErmCheckinPage && !isExternalSearch) {
					externalFieldName = fieldName.substring(1);
				}

				boolean isRequired = StringUtils.convertToBool(metaSet.getStringValue(fi[1].m_index), false);
				String defaultValue = metaSet.getStringValue(fi[2].m_index);
				String value = m_binder.getLocal(externalFieldName);
                if (value == null || value.length() == 0)
                {
                   String isEdit = m_binder.getLocal("isEdit");
                   if ((isEdit != null) && (isEdit.equals("1")))
                   {
                      value = m_binder.getLocal(fieldName);
                   }
                }

				if (value != null && value.length() != 0) {
					// A value was passed, so just continue.
				} else {
					// Only a required field with no default fails; a required row with default 0
					// and no passed value is stored as 0.
					if (defaultValue.equals("") && isRequired) {
						String errorMsg = LocaleResources.getString("csErmExternalItemCustomRequiredField", null, fieldName);
						throw new DataException(errorMsg);
					} else {
						value = defaultValue;
					}
				}

				// We need to put the value either way.
				// If the value came from the field without the x, it needs to be put with the x,
				// In case it was blank and default value was added, that still needs to go in.
				m_binder.putLocal(fieldName, value);
			}
		}

		// set the incoming action
		m_binder.putLocal("dAction", action);

		Report.trace("erm.filters", "Filter Hook: validateCheckinData", null);
		// This return value is overwritten below, so only the value from postValidateCheckinData
		// decides the early return.
		int ret = PluginFilters.filter("validateCheckinData", m_workspace, m_binder, m_service);

        // Numeric formatting runs after custom defaults are filled in, so defaults are normalized
        // too, and before the post filter, which sees the formatted values.
        validateAndFormatNumericFieldsExternal();

		Report.trace("erm.filters", "Filter Hook: postValidateCheckinData", null);
		ret = PluginFilters.filter("postValidateCheckinData", m_workspace, m_binder, m_service);

		Report.message(null, "urmexternaldata", 6000, "End validate external item: ", null, -1, -1, null, new Date(System.currentTimeMillis()));

		// A -1 from the post filter skips removing the RMA trigger dates and the end trace.
		if (ret == -1)
			return;

		// Remove the RMA trigger dates of deleted rows.
		m_rmaCommonHandler.removeRMATriggerDatesFromDeletedRowsTable(m_binder, m_workspace, sourceName);

		Report.trace("erm.performance", "Validating external item check in data - End", null);
	}

    /**
     * Additional validation method to ensure numbers are formatted correctly.
     */
    public void validateAndFormatNumericFieldsExternal() throws ServiceException, DataException {

        boolean disableFormatting = SharedObjects.getEnvValueAsBoolean("DisableNumericFieldFormat", false);
        if (disableFormatting)
            return;

        Report.trace("erm.filters", "Validating and Formating Numeric External Fields", null);

        Map numericFields = new HashMap();
        DataResultSet metaSet = (DataResultSet) m_binder.getResultSet("CustomMetaDefinition");
        if (metaSet != null) {
            // Only int and decimal custom fields are formatted; without CustomMetaDefinition the
            // map stays empty and nothing changes.
            numericFields = getFieldsOfTypeFromResultSet(metaSet, "int,decimal");
        }
        for (Iterator numFieldsIterator = numericFields.keySet().iterator(); numFieldsIterator.hasNext();) {
            String numFieldName = (String) numFieldsIterator.next();
            String numFieldValue = m_binder.getLocal(numFieldName);
            if (numFieldValue != null && numFieldValue.length() > 0) {
                try {
                    // Each non-empty value is parsed in the user's locale and rewritten in US
                    // number format before being put back under the same name.
                    Locale userLocale = LocaleUtils.constructJavaLocaleFromContext(m_service);
                    String formattedNumValue = NumberUtils.formatNumber(numFieldValue, userLocale, Locale.US);
                    m_binder.putLocal(numFieldName, formattedNumValue);
                } catch (Exception e) {
                    // Any parse failure aborts the check in with a message naming the offending
                    // value.
                    String errorMsg = LocaleUtils.encodeMessage("csNumberInvalidCharacters", null, numFieldValue);
                    throw new ServiceException(e, errorMsg, new Object[0]);
                }
            }
        }
    }

    /**
     * Returns field name mapped to lower-cased type for each row whose dType is among inputTypes,
     * compared in lower case; with int,decimal a row of type Int is returned as int. The result
     * set's cursor ends past its last row.
     */
    public static Map getFieldsOfTypeFromResultSet(DataResultSet metaSet, String inputTypes) throws DataException {
        Map requestedFields = new HashMap();
        List inputTypesList = StringUtils.makeListFromSequenceSimple(inputTypes.toLowerCase());
        FieldInfo[] fi = ResultSetUtils.createInfoList(metaSet, new String[] { "dName", "dType" }, true);
        for (metaSet.first(); metaSet.isRowPresent(); metaSet.next()) {
            String fieldName = metaSet.getStringValue(fi[0].m_index);
            String fieldType = metaSet.getStringValue(fi[1].m_index).toLowerCase();
            if (inputTypesList.contains(fieldType)) {
                requestedFields.put(fieldName, fieldType);
            }
        }
        return requestedFields;
    }

    /**
     * Builds a name from the evaluated AutoNumberPrefix followed by the zero-padded docNameCounter
     * value.
     */
    public String generateAutoNumberKey() throws DataException, ServiceException {

        if (m_docHandler == null) {
            m_docHandler = (DocServiceHandler) ComponentClassFactory.createClassInstance(
                    "DocServiceHandler", "zendatra.server.DocServiceHandler", "!csWfCreateHandlerFailed");
            m_docHandler.init(m_service);
        }

        // After the increment call the new counter value is read back from the binder's local
        // docNameCounter.
        m_docHandler.addIncrementID(null, 0, "docNameCounter");
        String docNameCounter = m_binder.getLocal("docNameCounter");

        m_binder.removeLocal("isNew");

        String autoPrefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
        if (autoPrefix == null) {
            autoPrefix = "";
        }
        
        // Left-pad the counter with zeros up to the configured width.
        String num = docNameCounter;
        // Counter 42 with the default width 6 gives 000042; a counter as long as or longer than
        // the width is used unchanged, never truncated.
        int l = docNameCounter.length();
        int width = SharedObjects.getEnvironmentInt("AutoNumberWidth", 6);
        if (l < width) {

            int diff = width - l;
            char filler[] = new char[width];
            for (int i = 0; i < width; i++) {
                char ch;
                if (i < diff) {
                    ch = '0';
                } else {
                    ch = docNameCounter.charAt(i - diff);
                }
                filler[i] = ch;
            }

            num = new String(filler);

        }

        String prefix = null;
        try {
            // The prefix is evaluated as script against the current binder.
            PageMerger pageMerger = m_service.getPageMerger();
            // The prefix is evaluated as script, so it can depend on the current binder values.
            prefix = pageMerger.evaluateScript(autoPrefix);
        } catch (Throwable e) {
            m_service.createServiceException(e, "!csUnableToEvalAutoNumber");
        }
        // Remove whitespace from the evaluated prefix.
        return StringUtils.removeWhitespace(prefix) + num;

    }

	/**
	 * Method to set the dRootParentID and dDepth fields on a new external item.
	 */
	public void setRootParentAndDepth() throws DataException, ServiceException
	{
		Report.trace("erm", "Setting root parent and depth values", null);
		Report.trace("erm.performance", "Setting root parent and depth values - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		// The optional first action parameter is handed to the filter as
		// EXTERNAL_ITEM_INFO_OLD_RS_NAME; when absent nothing is stored.
		String resultSetName = m_currentAction.getParamAt(0);

		// New items start at the top level.
		m_binder.putLocal("dDepth", "1");
		// Filters called next may replace both defaults.
		m_binder.putLocal("dRootParentID", "-1");

		if (resultSetName != null && resultSetName.length() > 0)
			m_binder.putLocal("EXTERNAL_ITEM_INFO_OLD_RS_NAME", resultSetName);

		int ret = PluginFilters.filter("setRootParentAndDepth", m_workspace, m_binder, m_service);
		// A -1 from the filter returns before the timing is recorded.
		if (ret == -1)
			return;

		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("setRootParentAndDepth", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Setting root parent and depth values - End", null);
	}

	/**
	 * Method to increment/decrement child item counts for the actual and permanent containers.
	 */
	public void updateExtItemChildCounts() throws DataException
	{
		Report.trace("erm", "Updating external item child item counts", null);
		Report.trace("erm.performance", "Updating external item child item counts - Start", null);

        String actualContainer = m_binder.get("dActualContainer");
		String permContainer = m_binder.get("dPermContainer");
		String actualOldContainer = "";
        String permOldContainer = "";

		// Previous containers of the item, if its old info was loaded.
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");
        // Without old info loaded, both old containers stay empty and only increments run; on a
        // move from container 5 to 7, 7 is incremented and 5 decremented.
        if (drset != null && drset.isRowPresent()) {
            actualOldContainer = ResultSetUtils.getValue(drset, "dActualContainer");
            permOldContainer = ResultSetUtils.getValue(drset, "dPermContainer");
        }

        updateExtItemChildCounts("actual", actualContainer, actualOldContainer, m_service);
        updateExtItemChildCounts("permanent", permContainer, permOldContainer, m_service);
        
		Report.trace("erm.performance", "Updating external item child item counts - End", null);
	}

    /**
     * Runs the Add query for the new location and the Minus query for the old one, skipping any
     * location that is null, empty or -1; when both are the same location, both queries run
     * against it.
     */
    public static void updateExtItemChildCounts(String transferType, String newContainer, String oldContainer, Service s) throws DataException {
        Report.trace("erm", "Updating external item child item counts for " + transferType + " location.", null);

        Workspace ws = s.getWorkspace();

        // We need to get the appropriate update queries for the binder type.
        String queryType = "Actual";
        // Any transferType other than permanent uses the Actual queries.
        if (transferType.equals("permanent"))
            queryType = "Perm";
        String queryAdd = "PhysicalUextItems" + queryType + "LocationChildCountAdd";
        String queryMinus = "PhysicalUextItems" + queryType + "LocationChildCountMinus";

        // Create an argument, and pass down the needed locations.
        Properties queryProps = new Properties();
        // args wraps queryProps, so replacing dLocation before the second execute changes the
        // parameter that query sees.
        PropParameters args = new PropParameters(queryProps);

        if (newContainer != null && !newContainer.equals("-1") && newContainer.length() > 0) {
            queryProps.put("dLocation", newContainer);
            ws.execute(queryAdd, args);
        }
        if (oldContainer != null && !oldContainer.equals("-1") && oldContainer.length() > 0) {
            queryProps.put("dLocation", oldContainer);
            ws.execute(queryMinus, args);
        }
    }

	/**
	 * Method to do the external item doc history update info.
	 */
	public void extDocHistoryInfo() throws DataException, ServiceException
	{
		Report.trace("erm", "Updating external item document history information.", null);
		Report.trace("erm.performance", "Updating external item document history information. - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();

		String dAction = m_binder.getLocal("dAction");
        // Default the action to the first action parameter, if any.
        if (dAction == null) {
            dAction = "NoAction";
            if (m_currentAction.getNumParams() > 0) {
                dAction = m_currentAction.getParamAt(0);
            }
            m_binder.putLocal("dAction", dAction);
        }

		Report.trace("erm.filters", "Filter Hook: postDocHistoryInfo", null);
		int ret = PluginFilters.filter("postDocHistoryInfo", m_workspace, m_binder, m_service);
		// A -1 from the filter returns before the timing is recorded.
		if (ret == -1)
			return;
		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("extDocHistoryInfo", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Updating external item document history information. - End", null);
	}

	/**
	 * This method updates derived metadata stored on external items.
	 */
	public void updateDerivedMetadata() throws DataException, ServiceException
	{
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
		// Run the service that updates the children of the containers.
		m_service.executeService("EDIT_EXTERNAL_RECORD_UPDATE_CONTAINER_CHILDREN");
		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("updateDerivedMetadata", new Long(timerInterval.getInterval()));
		}
	}

	/**
	 * Utility method to verify whether a field is mapped, that is not flagged as hidden.
	 */
	public boolean isExternalFieldMapped(String fieldName) {
		// For dDocTitle the flag is read from dDocTitle:isHidden; a missing flag counts as not
		// hidden, so the field is mapped.
		String hiddenKey = fieldName + ":isHidden";
		boolean isHidden = StringUtils.convertToBool(m_binder.getLocal(hiddenKey), false);
		return !isHidden;
	}
    
    /**
     * Method to add an indicator to external records links added to internal items.
     */
    public void setInternalExternalLinkValues() {
        String dID = m_binder.getLocal("addLinkID");
        // An addLinkID of 123 becomes CS:123; a missing one becomes CS:null, and a second call
        // would add the prefix again.
        m_binder.putLocal("addLinkID", "CS:" + dID);

    }

	public void setExternalItemValues() {
		Report.trace("erm", "Setting defaults for missing field values and setting processing fields flag dirty", null);
		Report.trace("erm.performance", "Setting defaults for missing field values - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();
        boolean isCreate = m_service.isConditionVarTrue("IsCreate");
		// The same date string serves as dCreateDate and dLastModifiedDate, so a new item without
		// a supplied create date gets identical values.
		String currentDateStr = LocaleUtils.formatODBC(new Date());
        String createDate = m_binder.getLocal("dCreateDate");

        // A supplied create date is kept, and on edits dCreateDate is never set here.
        if (isCreate && (createDate == null || createDate.length() == 0)) {
            m_binder.putLocal("dCreateDate", currentDateStr);
        }

		// Set the modification date and flag the processing fields dirty.
		m_binder.putLocal("dLastModifiedDate", currentDateStr);
		m_binder.putLocal("dRmaProcessState", "O");
		m_binder.putLocal("dVitalState", "O");

        // Put the missing values of the RM fields and the item metadata fields in the local data.
        setExternalItemMissingValues(true);
        setExternalItemMissingValues(false);
		timerInterval.stop();
		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");
		if (timerHash != null) {
			timerHash.put("setExternalItemValues", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Setting defaults for missing field values - End", null);
	}

	public void setExternalItemMissingValues(boolean isRMFields) {
    	String rsetName = null;
        String colDef = "dName";
        // The RM table lists its fields in dColumnName, the metadata table in dName.
        if (isRMFields) {
            rsetName = "ExternalRetentionManager.ExtItemsRM";
            colDef = "dColumnName";
        } else {
            rsetName = "ExtItemsMetaDefinition";
        }

    	// We need access to the definitions and field names to make this work properly.
        DataResultSet drset = SharedObjects.getTable(rsetName);

        // Without the shared table no field is changed.
        if (drset == null)
            return;

        for (drset.first(); drset.isRowPresent(); drset.next()) {

        	// get the field name.
        	String fieldName = ResultSetUtils.getValue(drset, colDef);

        	// get the value it has.
        	String fieldValue = m_binder.getLocal(fieldName);

        	// Blank out missing values and unevaluated current date placeholders.
        	if (fieldValue == null || fieldValue.equalsIgnoreCase("<$currentDate$>"))
        		m_binder.putLocal(fieldName, "");
        }
    }

	/**
	 * Method to load the various date fields
	 */
	public void loadExternalDateFieldsNoParams() throws DataException, ServiceException
	{
		Report.trace("erm", "Loading external date fields", null);

		String sourceName = m_binder.getLocal("dSource");

        // The table name is dSource plus CustomMetaDefinition, e.g. PhysicalCustomMetaDefinition;
        // a source without such a table loads nothing.
        DataResultSet customSet = SharedObjects.getTable(sourceName+"CustomMetaDefinition");
        if(customSet != null)
    		RmaCommonHandler.loadDataFieldsEx(customSet, m_binder);
	}

	public void createExternalItem() throws DataException, ServiceException
	{
		Report.trace("erm", "Creating external item", null);
		Report.trace("erm.performance", "Creating external item - Start", null);
		IntervalData timerInterval = new IntervalData();
		timerInterval.reset();
		timerInterval.start();

		HashMap timerHash = (HashMap) m_service.getCachedObject("itemBatchTaskTimer");

		String sourceName = m_binder.getLocal("dSource");
		// For Physical the main insert is PhysicalIexternalItem and the RM insert
		// PhysicalIexternalItemRM.
		String query = sourceName + "IexternalItem";

		IntervalData timerQueryInterval = new IntervalData();
		timerQueryInterval.reset();
		timerQueryInterval.start();

		try {
			Report.trace("erm.filters", "Filter Hook: preCreateExternalItem", null);
			// The return value of this filter is ignored.
			PluginFilters.filter("preCreateExternalItem", m_workspace, m_binder, m_service);

			Report.trace("erm", "Creating external item - running query", null);
			m_workspace.execute(query, m_binder);
			timerQueryInterval.stop();
			if (timerHash != null) {
				timerHash.put("query-" + query, new Long(timerQueryInterval.getInterval()));
			}

			// xLifeCycleID is defaulted to empty only after the main insert and before the RM
			// insert.
			String lifeCycleID = m_binder.getLocal("xLifeCycleID");
			if (lifeCycleID == null)
				m_binder.putLocal("xLifeCycleID", "");

			// The RM data of the item is inserted by a query of its own.
			query += "RM";

			timerQueryInterval.reset();
			timerQueryInterval.start();
			Report.trace("erm", "Creating external item - running RM query", null);
			m_workspace.execute(query, m_binder);
			timerQueryInterval.stop();
			if (timerHash != null) {
				timerHash.put("query-" + query, new Long(timerQueryInterval.getInterval()));
			}

			Report.trace("erm", "Creating external item - finished running RM query", null);

		} catch (Exception e) {
			// Any failure in the filter or either insert is traced and replaced with a generic
			// localized ServiceException that does not carry the original exception.
			Report.trace("erm", "Creating external item - Error - " + e.getMessage(), null);
			throw new ServiceException(LocaleResources.getString("csErmErrorCreatingExternalItem", m_service));
		}

		boolean isExternalBatch = m_service.isConditionVarTrue("IsExternalBatch");
		// In batch runs the createExternalItem filter is skipped.
		if (!isExternalBatch) {
			Report.trace("erm.filters", "Filter Hook: createExternalItem", null);
			PluginFilters.filter("createExternalItem", m_workspace, m_binder, m_service);
		}
		timerInterval.stop();
		if (timerHash != null) {
			timerHash.put("createExternalItem", new Long(timerInterval.getInterval()));
		}
		Report.trace("erm.performance", "Creating external item - End", null);

	}

	/**
	 * Method to populate additional external information through the loadAdditionalExternalInfo filter.
	 */
	public void loadAdditionalExternalItemInfo() throws DataException, ServiceException {

		// The filter's return value is ignored.
		PluginFilters.filter("loadAdditionalExternalInfo", m_workspace, m_binder, m_service);
	}

	/**
	 * Method to populate information about the given external item into the result set
	 * named by the first action parameter.
	 */
	public void getExternalItemInfo() throws DataException, ServiceException {
		String rsetName = m_currentAction.getParamAt(0);
		// The first action parameter is passed on unchanged as the result set name.
		getExternalItemInfoEx(rsetName);
	}

    /*
     * Loads, edits and deletes records from external sources and prepares external and federated
     * searches, as service actions on the shared request binder. Per-source query names are built by
     * prefixing the binder's dSource onto a fixed suffix, so dSource must be set before those methods
     * run. getExternalItemInfoEx stores the item row under a caller-given name and also as DOC_INFO;
     * the edit and delete steps later read it back as EXTERNAL_ITEM_INFO_OLD or EXTERNAL_ITEM_INFO.
     * Condition variables set here, such as ForceEdit, shape the later steps of the same request.
     * Plugin filters run around each change so other components can add to it or stop it.
     */
	/**
	 * Gets external item info.
	 * 
	 */
	public void getExternalItemInfoEx(String rsetName) throws DataException, 
		ServiceException
	{
		// Loads the item with a source-specific query and stores a copy under rsetName and
		// DOC_INFO; throws when nothing is found.
		String sourceName = m_binder.getLocal("dSource");
		ResultSet rset = null;

		// Chooses the lookup key: by name, the QexternalDocInfoByName query and dDocName in the
		// error; otherwise QexternalDocInfo and dID.
		boolean isByName = DataUtils.getBoolean(m_binder, "isByName", false);

		if(isByName)
		{
			String query = sourceName+"QexternalDocInfoByName";
			rset = m_workspace.createResultSet(query, m_binder);

			if(rset.isEmpty())
			{
				String externalID = m_binder.getLocal("dDocName");
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalItemDoesNotExist", null, externalID));
			}
		}
		else		
		{
			String query = sourceName+"QexternalDocInfo";
			rset = m_workspace.createResultSet(query, m_binder);
	
			if(rset.isEmpty())
			{
				// During an RMA update or import, an empty result is reported with the caller's
				// errorCreate text when given, otherwise with a generic creation error.
				boolean isImport = m_service.isConditionVarTrue("isRmaUpdating");
				
				if(isImport)
				{
					String errorUpdate = m_binder.getLocal("errorCreate");
					
					if(errorUpdate == null)
					{
					errorUpdate = LocaleResources.getString("csErmErrorCreatingExternalItem", m_service);
					}

					throw new ServiceException(errorUpdate);
				}
				else
				{
					String externalID = m_binder.getLocal("dID");
					throw new ServiceException(LocaleResources.getString(
						"csErmExternalItemDoesNotExist", null, externalID));
				}
			}		
		}

		// Copies the row's values into the binder's local data before the row is detached into a
		// DataResultSet.
		m_binder.attemptRawSynchronizeLocale(rset);

		// The copy means both names point at one detached DataResultSet, so later changes to one
		// show in the other.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		m_binder.addResultSet(rsetName, drset);	
		
		//put into "DOC_INFO" as well
		m_binder.addResultSet("DOC_INFO", drset);	

		//if this isn't physical, then look at the access level to see if frozen items may be edited
		if(!sourceName.equals("Physical"))
		{
			// For non-physical items, when the bit with value 2 is set in the user's access level,
			// ForceEdit is turned on, and editExternalItem then skips its frozen check.
			int privilege = m_service.getServiceData().m_accessLevel;

			if((privilege & 2) > 0)
			{
				m_service.setConditionVar("RmaAllowEditFrozenItem", true);
				m_service.setConditionVar("ForceEdit", true);
			}
		}

		// Runs last, so filters see the loaded result sets and the condition variables set above.
		PluginFilters.filter("getExternalItemInfo", m_workspace, m_binder, m_service);

	}

	/**
	 * Maps the external item values to the binder.
	 * 
	 * @throws DataException
	 */
	public void mapExternalItemValuesToLocal() throws DataException
	{
		// The first action parameter names the result set to read; when it is absent the binder is
		// left unchanged.
		String rsetName = m_currentAction.getParamAt(0);

		DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);

		if(drset == null)
			return;

		int numFields = drset.getNumFields();
		
		for(int i=0; i<numFields; i++)
		{
			String fieldName = drset.getFieldName(i);
			String fieldValue = drset.getStringValue(i);

			// Fills only keys not already set, so request values win over stored ones; values come
			// from the result set's current row.
			if(m_binder.getLocal(fieldName) == null)
			{
				m_binder.putLocal(fieldName,fieldValue);
			}
		}
	}

	/**
	 * Edits an external item.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void editExternalItem() throws DataException, ServiceException
	{
		// Refuses to edit a frozen non-physical item unless ForceEdit is set, then runs the
		// source's update queries.
		String sourceName = m_binder.getLocal("dSource");

		//check for freeze state if we aren't forcing the edit anyway
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");
		
		// The frozen check runs only when the earlier load stored EXTERNAL_ITEM_INFO_OLD; without
		// it the edit goes ahead unchecked.
		if(drset != null)
		{
			boolean forceEdit = m_service.isConditionVarTrue("ForceEdit");

			if(!forceEdit)
			{
				String isFrozen = ResultSetUtils.getValue(drset, "xDerivedIsFrozen");
			
				// Only the exact value "1" counts as frozen; null, empty or "0" all allow the
				// edit.
				if(isFrozen != null && isFrozen.equals("1"))
				{
					if(!sourceName.equals("Physical"))
						throw new ServiceException(LocaleResources.getString("csErmCannotEditFrozenItem", m_service));
				}
			}
		}

		// Filters run before any update, so one that throws stops the edit with no rows changed.
		PluginFilters.filter("ermEditExternalItem", m_workspace, m_binder, m_service);

		

		// For dSource "Physical" this runs PhysicalUexternalItem, then PhysicalUexternalItemRM.
		String query = sourceName+"UexternalItem";

		m_workspace.execute(query, m_binder);

		//fill out obligatory null	
		String lifeCycleID = m_binder.getLocal("xLifeCycleID");

		// xLifeCycleID is set to empty when absent, so the second update query always finds a
		// value for it.
		if(lifeCycleID == null)
			m_binder.putLocal("xLifeCycleID", "");

		query = query+"RM";
		
		m_workspace.execute(query, m_binder);

		m_service.isConditionVarTrue("IsExternalBatch");
	}

	/**
	 * Blocks deleting an item in a no-delete category unless the user holds the record.delete
	 * right, and always blocks deleting an item in a permanent category. Expects
	 * EXTERNAL_ITEM_INFO to have been loaded already.
	 */
	public void computeExternalDeleteSecurity() throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("EXTERNAL_ITEM_INFO");

		// The name put into dDocName for the error comes from dLongName or dDocName, depending on
		// what AdapterUtils reports for the source.
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(m_binder.getLocal("dSource"));
		String dDocName = "";
	
		if(useLongKeyName)
			dDocName = ResultSetUtils.getValue(drset, "dLongName");
		else
			dDocName = ResultSetUtils.getValue(drset, "dDocName");

		boolean isInNoDeleteCategory = false;

		String categoryID = ResultSetUtils.getValue(drset, "xCategoryID");

		// An item with no category skips the cached category lookup and counts as deletable here.
		if(categoryID != null && categoryID.length() > 0)
		{
			DataResultSet catMetaRset = CacheHandler.getCachedQuery(categoryID, NorraNoHandler.m_catMetaQuery, m_workspace, m_binder);
			if (catMetaRset != null && !catMetaRset.isEmpty())
			{
				isInNoDeleteCategory = StringUtils.convertToBool(ResultSetUtils.getValue(catMetaRset, "dIsNoDeleteCategory"), false);
			}
		}

		// The item's name is written to dDocName before the error is raised.
		if(isInNoDeleteCategory && !RmaAccessSecurityHandler.hasRmaRightsEx(
				m_service.getUserData(), "record.delete"))
		{
			m_binder.putLocal("dDocName", dDocName);
			throw new ServiceException(LocaleResources.getString("csRmaCannotDeleteItemInNoDeleteCategory", m_service));
		}

		// This check uses the folder and category ids and has no rights override, unlike the
		// no-delete check above.
		if (NorraNoHandler.isItemInPermanentCategory(
				ResultSetUtils.getValue(drset, "xFolderID"),
				ResultSetUtils.getValue(drset, "xCategoryID"),
				m_service.getWorkspace(), m_binder) == true)
		{
			m_binder.putLocal("dDocName", dDocName);
			throw new ServiceException(LocaleResources.getString("csRmaCannotDeleteItemInPermanentCategory", m_service));
		}

		// A ServiceException from the filter is rethrown as a DataException that keeps only its
		// message.
		try
		{
			PluginFilters.filter("postComputeExternalDeleteSecurity", m_workspace, m_binder, m_service);
		}
		catch (ServiceException e)
		{
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Deletes an external item
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void deleteExternalItem() throws DataException, ServiceException
	{
		// Deletes the item and its related rows through source-specific queries, with checks first
		// for physical items.
		String sourceName = m_binder.getLocal("dSource");

		//take the item name from the item info if present
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("EXTERNAL_ITEM_INFO");
		// When the loaded item info is present, its dDocName replaces the request's so the deletes
		// target the stored item.
		if (drset != null)
		{
			String docName = ResultSetUtils.getValue(drset, "dDocName");
			// The frozen check asks the records handler, so it relies on m_rmaHandler being set.
			if (m_rmaHandler.isContentItemFrozen())
			{
				IdcMessage idcMsg = new IdcMessage("csErmCannotDeleteFrozenItemOrItemIsInFrozenFolders", new Object[0]);
				m_service.createServiceException(idcMsg);
			}
			if (docName != null)
			{
				m_binder.putLocal("dDocName", docName);
			}
		}

		//If this is a physical type, make sure that it isn't associated with anything any more
		if(sourceName.equals("Physical"))
		{
			// A physical item is refused when QextItemContained returns a row, and then when
			// QrequestItemCheckedOut2 does; both checks run before anything is deleted.
			ResultSet rset = m_workspace.createResultSet("QextItemContained", m_binder);

			if(rset.isRowPresent())
			{
				String msg = LocaleUtils.encodeMessage("csErmUnableToDeleteExternalItem", null);
				throw new ServiceException(msg);
			}

			rset = m_workspace.createResultSet("QrequestItemCheckedOut2", m_binder);

			if(rset.isRowPresent())
			{
				String msg = LocaleUtils.encodeMessage("csErmUnableToDeleteExternalItemCheckedOut", null, LocaleResources.getString("wwCheckedOut", m_service));
				throw new ServiceException(msg);
			}
		}

		// Runs before the deletes, so a filter that throws leaves every row in place.
		PluginFilters.filter("deleteExternalItem", m_workspace, m_binder, m_service);

		// Removes the main row first, then five related row sets keyed on the same binder values;
		// for "Physical" the first query is PhysicalDexternalItem.
		String query = sourceName+"DexternalItem";

		m_workspace.execute(query, m_binder);
		m_workspace.execute(query+"RM", m_binder);
		m_workspace.execute(query+"PH", m_binder);
		m_workspace.execute(query+"PV", m_binder);
		m_workspace.execute(query+"RH", m_binder);
		m_workspace.execute(query+"RS", m_binder);

		// Only when ClearRetenStepsDocTitleOnDelete is on is a fixed title written through the
		// source's UretentionStepsTitle query.
		boolean clearTitle = SharedObjects.getEnvValueAsBoolean("ClearRetenStepsDocTitleOnDelete", false);
		if (clearTitle)
		{
			m_binder.putLocal("retentionStepsTitle", "-----------.");
			m_workspace.execute(sourceName+"UretentionStepsTitle",m_binder);
		}

		//remove the folder mappings and the freeze state of the item
		m_workspace.execute("DfoldersRecordsMapByDocId", m_binder);
		// Folder mappings use one shared query; the freeze state uses a source-specific one.
		m_workspace.execute(sourceName+"DexternalFreezeState", m_binder);

		m_binder.putLocal("StatusMessage", LocaleResources.getString(
			"csErmItemSuccessfullyDeleted", null));

		// Content-basket cleanup and the post-delete filter run after the status message is set,
		// so an error in either stops the service after the rows are gone.
		deleteExternalQuavaZaItems(sourceName);

		PluginFilters.filter("postDeleteExternalItem", m_workspace, m_binder, m_service);
	
		m_service.isConditionVarTrue("IsExternalBatch");
	}
	
	/**
	 * Prepares search fields
	 *
	 */
	public void prepareExternalSearchFields() throws DataException, ServiceException
	{
		// Only the parameter DefaultFreezeExternalItemSearchFields sets a value, and it sets a
		// fixed field list in the shared environment; other names do nothing.
		String objectName = m_currentAction.getParamAt(0);
		if (objectName.equals("DefaultFreezeExternalItemSearchFields"))
		{
			SharedObjects.putEnvironmentValue(objectName, "dDocName,dDocTitle,dCreateDate,dDocAuthor");			
		}
		
	}


	/**
	 * Sets up query flags
	 * @throws DataException 
	 */
	public void setExternalItemSearchQueryFlags() throws DataException
	{
		// Sets a flag only when every search field is a column of one external table (ExtItems or
		// ExtItemsRM) and the query text names none of that case's excluded columns.
		String resultsetName = m_binder.getActiveAllowMissing("ExtItemSrchQueryFlagsResultSet");

		if (resultsetName == null || resultsetName.length() <= 0)
			return;

		DataResultSet externalSearchTextRS = (DataResultSet)m_binder.getResultSet(resultsetName);
		DataResultSet externalItemsRS = SharedObjects.getTable("ExternalRetentionManager.ExtItems");
		DataResultSet externalItemsRMRS = SharedObjects.getTable("ExternalRetentionManager.ExtItemsRM");

		
		// If the field result set or either table is missing, no flag is set and the query keeps
		// its joins.
		if (externalSearchTextRS == null || externalItemsRS == null || externalItemsRMRS == null)
			return;

		
		//find the fields in externalSearchtTextRS and ExternalItems and ExternalItemsRM tables and set the flag accordingly
		//if cannot find in both, then set flag to not avoid joins!
		String currentRSSourceName = "";
		// The first search row picks the candidate table, ExtItems before ExtItemsRM. If it fits
		// neither, or its field is empty, no flag is set.
		DataResultSet currentRS = new DataResultSet();
			
		//any value in external search text to start off with
		if (!externalSearchTextRS.isEmpty())
		{
			externalSearchTextRS.first();
			String field = ResultSetUtils.getValue(externalSearchTextRS, "field");
			//try to find in externalItemsRS
			if (field != null && field.length() > 0)
			{
				// Example: first field in ExtItems, second one not, gives ExtItems as candidate;
				// the loop below then clears it at the second row and no flag is set.
				if (RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRS, "dColumnName", field) != null)
				{
					//value found
					currentRS.copy(externalItemsRS);
					currentRSSourceName = "ExternalRetentionManager.ExtItems";
				}
				else if (RecordsProcessingUtils.findRowFromDataResultSet(externalItemsRMRS, "dColumnName", field) != null)
				{
					//value found
					currentRS.copy(externalItemsRMRS);
					currentRSSourceName = "ExternalRetentionManager.ExtItemsRM";
				}
			}

		}

		//loop through
		if (currentRSSourceName != null && currentRSSourceName.length() > 0)
		{
			// Every row with a non-empty field must be found in the candidate table; one miss
			// clears it for good.
			if (externalSearchTextRS != null)
			{
				externalSearchTextRS.first();
				while (externalSearchTextRS.isRowPresent())
				{
					//get the value, search in current RS, if successful, then continue
					String field = ResultSetUtils.getValue(externalSearchTextRS, "field");
					//try to find in externalItemsRS
					if (field != null && field.length() > 0)
					{
						// A miss clears the name; later rows cannot restore it because the copy in
						// currentRS is never compared against again for a cleared name.
						if (RecordsProcessingUtils.findRowFromDataResultSet(currentRS, "dColumnName", field)  == null)
						{
							//not success, do not avoid joins
							currentRSSourceName = "";
						}
					}
					externalSearchTextRS.next();
				}
			}

			if (currentRSSourceName != null && currentRSSourceName.length() > 0)
			{
				//everything above is fine, 
				//now ExtTables We have to cross check if any of these two tables was referenced in the query text, if so then 
				//we still have to use joins

				String queryText = m_binder.getAllowMissing("QueryText");
				// The scan lowercases the text, so "DSECURITYGROUP" in any case also blocks the
				// ExtItemsRM flag.
				if (queryText != null && queryText.length() > 0)
				{
					if (currentRSSourceName.equals("ExternalRetentionManager.ExtItemsRM"))
					{
						//search for dSecurityGroup and dDocAccount
						if (queryText.toLowerCase().indexOf("dsecuritygroup") >= 0 ||
							queryText.toLowerCase().indexOf("ddocaccount") >= 0)
						{
							//cannot avoid joins
							currentRSSourceName= "";
						}
					}
					else if (currentRSSourceName.equals("ExternalRetentionManager.ExtItems"))
					{	
						//search for xCLBRA fields
						if (queryText.toLowerCase().indexOf("xclbrauserlist") >= 0 ||
							queryText.toLowerCase().indexOf("xclbraaliaslist") >= 0 ||
							queryText.toLowerCase().indexOf("xclbrarolelist") >= 0)
						{
							//cannot avoid joins
							currentRSSourceName= "";
						}
					}
				}
			}

			//everything is fine, set the flag as needed

			if (currentRSSourceName != null &&
				currentRSSourceName.equals("ExternalRetentionManager.ExtItems"))
			{
				// At most one of the two flags is set, and only to "true"; neither is ever cleared
				// here.
				m_binder.putLocal("isQueryTextOnlyExtItemsTableFields", "true");
			}
			else if (currentRSSourceName != null &&
				currentRSSourceName.equals("ExternalRetentionManager.ExtItemsRM"))
			{
				m_binder.putLocal("isQueryTextOnlyExtItemsRMTableFields", "true");
			}

		}
	}
	
	/**
	 * Gets the sources for external search page and makes the result set.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void loadExternalItemSearchInfo() throws DataException, ServiceException
	{

		// Builds SourceSearchList: an optional CS row for internal search, then each active
		// external source that passes the physical, filter and source-list checks.
		boolean isQuery = m_service.isConditionVarTrue("IsQuery");
		boolean isScreening = m_service.isConditionVarTrue("IsScreening");
		boolean isSingleSource = m_service.isConditionVarTrue("IsSingleSource");
		boolean includeInternalSearch = m_service.isConditionVarTrue("IncludeInternalSearch");
		boolean excludePhysicalSearch = m_service.isConditionVarTrue("ExcludePhysicalSearch");
		boolean isInternalSourceInList = false;
		Properties sourceMap = new Properties();

		// When dSource is absent, dSourceList is used and also written back into dSource.
		String sourceListStr = m_binder.getLocal("dSource");
		if (sourceListStr == null)
		{
			sourceListStr = m_binder.getLocal("dSourceList");
			if (sourceListStr != null)
			{
				m_binder.putLocal("dSource", sourceListStr);
			}
		}

		// The comma list becomes a lookup map; an empty list (numSources 0) means every source is
		// accepted.
		Vector sourceList = StringUtils.parseArrayEx(sourceListStr, ',', '^', true);
		int numSources = sourceList.size();

		for( int i = 0; i < numSources; ++i )
		{
			String sourceName = (String)sourceList.elementAt(i);
			sourceMap.put(sourceName, "1");

			// Record whether 'CS' is in the provided list of sources.
			if( sourceName.equals("CS") )
			{
				isInternalSourceInList = true;
			}
		}

		int numIncludedSources = 0;

		//determine whether or not we should search for internal results
		//we would go ahead and include the internal source only if we are either doing a screening or if it is specified in the includeInternalSearch parameter
		//if it is a query then need to be extra careful
		//so we are doing another check -- if the sourceList is empty (meaning an overall search) or if the sourceList specifically asks for this
		//then we will search it
		boolean isInternalSource = false;
		
		// Internal search needs screening or IncludeInternalSearch, and then a query, an empty
		// list or CS in the list. Example: IsScreening with dSource "CS,Physical" turns it on.
		if((isScreening || includeInternalSearch) && (isQuery || numSources == 0 || isInternalSourceInList))
		{
			isInternalSource = true;

		}
		
		// Added to the binder before rows are filled, so the rows added below are part of the set
		// the binder holds.
		DataResultSet sourceSearchSet = new DataResultSet(new String [] {"sourceName","tableName","sourceDisplayName"});
		m_binder.addResultSet("SourceSearchList", sourceSearchSet);

		//create list of sources
		DataResultSet drset = SharedObjects.getTable("ExternalSource");

		//now combine the two ResultSets
		DataResultSet internalExternaldrset = SharedObjects.getTable("InternalSource");

		ArrayList filteredList = null;
		// With an action parameter P, the comma list in P:sourcesList limits which non-physical
		// sources are kept; physical passes this filter.
		if (m_currentAction.getNumParams() > 0)
		{
			String filterBy = m_currentAction.getParamAt(0);
			String filteredSources = m_binder.getLocal(filterBy + ":sourcesList");

			filteredList = (ArrayList)StringUtils.makeListFromSequenceSimple(filteredSources);
		}

		// The internal case adds a CS row with empty table and display name first, then merges the
		// external table into InternalSource by sourceName.
		if (isInternalSource)
		{
			Vector row = new Vector();
			row.addElement("CS");
			row.addElement("");
			row.addElement("");

			sourceSearchSet.addRow(row);
			sourceListStr = "CS";
			int index = ResultSetUtils.getIndexMustExist(internalExternaldrset, "sourceDisplayName");
			internalExternaldrset.setCurrentValue(index, SharedObjects.getEnvironmentValue("InstanceMenuLabel") );
			internalExternaldrset.merge("sourceName", drset, false);
		}
		else if (!isInternalSource)
		{
			//we are not including any internal results so search internally in the external source table
			internalExternaldrset.copy(drset);
			
			// Without internal search, InternalSource is overwritten with the external table's
			// contents.
			drset.first();
		}
			
		drset.first();

		//do the for loop here			
		while(drset.isRowPresent()) 
		{
			// Rows whose isActive is missing or false are skipped.
			boolean isActive = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "isActive"), false);
			if (!isActive)
			{
				//skip it as it is not active
				drset.next();
				continue;
			}

			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			String tableName = ResultSetUtils.getValue(drset, "tableName");
			String sourceDisplayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
			
			//skip physical search fields if exclusively excluded
			if( sourceName.equalsIgnoreCase("physical") && 
				excludePhysicalSearch )
			{
				drset.next();
				continue;
			}

			// Physical is exempt from the action filter but not from ExcludePhysicalSearch, which
			// is checked just above.
			if (filteredList != null && !filteredList.contains(sourceName))
			{
				//do not skip physical search.skip if the filter has been passed
				if( !sourceName.equalsIgnoreCase("physical") )
				{
					drset.next();
					continue;
				}
			}

			// Each accepted source is written to dSource, so after the loop dSource holds the last
			// one added.
			if(numSources == 0 || sourceMap.getProperty(sourceName) != null)
			{
				Vector row = new Vector();
				row.addElement(sourceName);
				row.addElement(tableName);
				row.addElement(sourceDisplayName);

				sourceSearchSet.addRow(row);
				m_binder.putLocal("dSource", sourceName);
				++numIncludedSources;

				// With IsSingleSource only the first accepted source is added.
				if(isSingleSource)
				{
					break;
				}
			}

			drset.next();
		}

		// Only without internal search: no accepted sources is an error, one caches that source's
		// values and sets IsSingleSource, more than one clears dSource.
		if (!isInternalSource)
		{
			if(numIncludedSources == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmNoSourcesSpecified", m_service));
			}
			else if(numIncludedSources == 1)
			{
				// Here dSource holds the single accepted source; Physical skips the map-value
				// caching.
				String sourceName = m_binder.getLocal("dSource");
				cacheExternalSourceCustomMetaValues(sourceName, "CustomMetaDefinition");

				if(!sourceName.equals("Physical"))
				{
					cacheExternalSourceMapValues(sourceName);
				}
				
				m_binder.putLocal("IsSingleSource", "1");
			}
			else if(numIncludedSources > 1)
			{
				m_binder.putLocal("dSource", "");
			}
		}
	}
	
	/**
	 * Processing federated search task id.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getFederatedSearchInfo() throws DataException, ServiceException
	{
		// Loads a federated search task by dSearchTaskID: its isIncludeContent flag, its source
		// list and its criteria.
		String searchTaskID = m_binder.getLocal("dSearchTaskID");

		//now get the search type information
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
	
		// The task, its sources and its criteria must all return rows; any empty result raises
		// csCouldNotFindTask.
		ResultSet rset = m_workspace.createResultSet("QfederatedSearch", db);
		
		if(rset != null && !rset.isEmpty())
		{
			DataResultSet search = new DataResultSet();
			search.copy(rset);

			String isIncludeContent = search.getStringValueByName("isIncludeContent");
			
			m_binder.putLocal("isIncludeContent", isIncludeContent);

			// Sources are joined with ", ", so rows A and B become "A, B" in sourceList.
			StringBuffer sourceList = new StringBuffer();

			boolean first = true;
			
			rset = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);
	
			if(rset != null && !rset.isEmpty())
			{
				DataResultSet sources = new DataResultSet();
				sources.copy(rset);

				sources.first();
				while(sources.isRowPresent())
				{
					if(!first)
						sourceList.append(", ");
	
					String dSource = sources.getStringValueByName("dSource");
					sourceList.append(dSource);
	
					first = false;
	
					sources.next();
				}
	
				m_binder.putLocal("sourceList", sourceList.toString());
	
				//get search text fields
				rset = m_workspace.createResultSet("QfederatedSearchCriteria", db);
	
				if(rset != null && !rset.isEmpty())
				{
					DataResultSet criteria = new DataResultSet();
					criteria.copy(rset);
	
					// The criteria rows go through renameFederatedSearchCriteriaFields before they
					// are added as searchTextRS.
					renameFederatedSearchCriteriaFields(criteria);
	
					m_binder.addResultSet("searchTextRS", criteria);
				}
				else
				{
					String errMsg = LocaleUtils.encodeMessage("csCouldNotFindTask", null);
					throw new ServiceException(errMsg);
				}		
			}
			else
			{
				String errMsg = LocaleUtils.encodeMessage("csCouldNotFindTask", null);
				throw new ServiceException(errMsg);
			}	
		}
		else
		{
			String errMsg = LocaleUtils.encodeMessage("csCouldNotFindTask", null);
			throw new ServiceException(errMsg);
		}
	}

    /*
     * Service handler actions that manage saved federated searches, their scheduled freezes and the
     * background tasks behind them. Saving a search writes a header row, one row per source and
     * ordered criteria rows through workspace queries, then creates a per-search simple database table
     * that holds result metadata. Deleting a search removes its freezes, tracking and zip content
     * items, its SQL rows and that table, in that order. Freezes live as rows in a shared
     * "searchFreezes" result set under the freeze directory, which is reserved before each load and
     * save and released in a finally block. Freezes are carried out by scheduled tasks that wake the
     * work threads.
     */  	
	/**
	 * Reads the search definition from the request binder and the criteria from the result set
	 * named by the action's first parameter, stores everything under a new ID, and hands the ID
	 * back in m_binder as dSearchTaskID.
	 */
	public void saveFederatedSearchInfo() throws DataException, ServiceException, SimpleDatabaseException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		DataResultSet criteriaRS = (DataResultSet)m_binder.getResultSet(resultSetName);
		String sourceList = m_binder.getLocal("dSource");
		String searchTaskName = m_binder.getLocal("searchTaskName");
		String dDocAuthor = m_service.getUserData().m_name;
		String isIncludeContent = m_binder.getLocal("isIncludeContent");
		String searchEngine = m_binder.getLocal("searchEngine");
		String resultCount = m_binder.getLocal("ResultCount");
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");
		
		String[] sources = null;
		// Sources are comma-separated; "A, B" becomes rows for "A" and "B" after trimming. An
		// empty or missing list stores no source rows.
		if(sourceList != null && sourceList.length() > 0)
		sources = sourceList.split(",");
		
		if(searchTaskName == null || searchTaskName.length() <= 0)
		{
			String errMsg = LocaleUtils.encodeMessage("csMissingSearchName", null);
			throw new ServiceException(errMsg);
		}
		
		// Any value other than "1", such as "true", is stored as "0".
		if(isIncludeContent == null || !isIncludeContent.equals("1"))
			isIncludeContent = "0";
		
		if(resultCount == null || resultCount.length() == 0)
			resultCount = "20";
		
		// With no sort field, the order is forced to "Asc" even if one was sent. With a field but
		// no order, it becomes "Desc". For example, SortField=dDocTitle with SortOrder absent is
		// stored as dDocTitle/Desc.
		if(sortField == null || sortField.length() == 0)
		{
			sortField = "dSource";
			sortOrder = "Asc";
		}
		
		if(sortOrder == null || sortOrder.length() == 0)
			sortOrder = "Desc";
		
		// pick a random search task ID that is not in use yet
		boolean isDuplicate = true;
		String searchTaskID = null;
		// Repeats only while QfederatedSearch returns a row for the candidate ID. A null or empty
		// result ends the loop.
		do
		{
			long random = NumberUtils.getRandomLong(true);
			searchTaskID = "" + random;
			DataBinder db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			ResultSet searches = m_workspace.createResultSet("QfederatedSearch", db);
			if(searches == null || searches.isEmpty())
				isDuplicate = false;
		}while(isDuplicate);
		
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("searchTaskName", searchTaskName);
		db.putLocal("dDocAuthor", dDocAuthor);
		db.putLocal("isIncludeContent", isIncludeContent);
		db.putLocal("searchEngine", searchEngine);
		db.putLocal("resultCount", resultCount);
		db.putLocal("sortField", sortField);
		db.putLocal("sortOrder", sortOrder);
		m_workspace.execute("IfederatedSearch", db);
		
		
		if(sources != null)
		{
			for(String dSource : sources)
			{
				dSource = dSource.trim();
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("dSource", dSource);
				db.putLocal("isSearchComplete", "0");
				m_workspace.execute("IfederatedSearchSource", db);
			}
		}
		
		// One counter numbers conjunction rows and field rows alike, so criteria [title=x, AND,
		// author=y] get critOrder 1, 2, 3. This keeps their original sequence.
		int order = 1;
		for(criteriaRS.first();criteriaRS.isRowPresent();criteriaRS.next())
		{
			String conjunction = criteriaRS.getStringValueByName("conjunction");
			// A row with a non-empty conjunction is stored only as a conjunction, and its field,
			// operator and value are ignored.
			if(conjunction != null && conjunction.length() > 0)
			{
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("critOrder", String.valueOf(order));
				db.putLocal("critConjunction", conjunction);
				m_workspace.execute("IfederatedSearchCriteriaConjunction", db);
				order++;
			}
			else
			{
				String field = criteriaRS.getStringValueByName("field");
				String operator = criteriaRS.getStringValueByName("operator");
				String value = criteriaRS.getStringValueByName("value");
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("critOrder", String.valueOf(order));
				db.putLocal("critField", field);
				db.putLocal("critOperator", operator);
				db.putLocal("critValue", value);
				m_workspace.execute("IfederatedSearchCriteriaFieldOpValue", db);
				order++;
			}
		}
		
		
		//create simple db
		//create directory if does not exist
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		// This directory rule is repeated in deleteFederatedSearchMetadata, and the two must stay
		// in step or deletes will miss the table created here.
		if(extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		// The path is normalized with directory slashes so that "simple_db/" can be appended
		// directly.
		extSearchDir = FileUtils.directorySlashes(extSearchDir);
		
		FileUtils.checkOrCreateSubDirectory(extSearchDir, "simple_db/");
		String simpleDBDir = extSearchDir + "simple_db/";
		// The table is named by the search task ID, which ties it to the SQL rows written above.
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		
		//create table
		String primaryKey = "pKey";
		ArrayList<String> secondaryKeys = new ArrayList<String>();
		secondaryKeys.add("dSource");
		secondaryKeys.add("dDocName");
		secondaryKeys.add("dDocTitle");
		secondaryKeys.add("dCreateDate");
		secondaryKeys.add("dDocAuthor");
		sdbrs.create(primaryKey, secondaryKeys, HashMap.class);
		sdbrs.close();
		m_binder.putLocal("dSearchTaskID", searchTaskID);
	}
	
	/**
	 * Deletes the search named by dSearchTaskID in m_binder. It overwrites dDocName in m_binder
	 * along the way.
	 */
	public void deleteFederatedSearch() throws DataException, ServiceException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		Workspace ws = m_service.getWorkspace();
		
		// Check if the fedSearch is frozen or not
		// If frozen, then delete the corresponding freeze
		
		DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
		// The freeze list is read here without reserving the directory.
		// deleteFederatedSearchFreezeEx reserves it for each delete it makes.
		DataResultSet searchFreezeList = (DataResultSet)freezeBinder.getResultSet("searchFreezes");
		
		if( searchFreezeList != null )
		{
			searchFreezeList.first();
			for(; searchFreezeList.isRowPresent(); searchFreezeList.next())
			{
				String dSearchTaskID = ResultSetUtils.getValue(searchFreezeList, "dSearchTaskID");
				if(dSearchTaskID.equals(searchTaskID))
				{
					// Found freeze for the fedSearch, delete the freeze
					String dTaskID = ResultSetUtils.getValue(searchFreezeList, "dTaskID");
					deleteFederatedSearchFreezeEx(dTaskID);
				}
			}
		}
		
		// A failure to delete the tracking content item is only logged, so cleanup of zips, rows
		// and metadata still goes ahead.
		String dDocName = "FedSrch_"+searchTaskID;
		m_binder.putLocal("dDocName", dDocName);
		try
		{
			m_service.executeService("DELETE_BYNAME");
		}catch( Exception e) {
			Report.warning("erm", null, "csErmUnableToDeleteTrackingFile", new Object[]{dDocName});
		}
		deleteFederatedSearchZips(searchTaskID, null);
		
		// the ID goes into the SQL text, so it must be numeric
		if(searchTaskID != null && !searchTaskID.matches("-?\\d+"))
		{
			throw new DataException("Invalid search task ID: " + searchTaskID);
		}
		
		// Criteria and source rows are removed before the FederatedSearches row they belong to.
		String query = "DELETE FROM FederatedSearchCriteria WHERE dSearchTaskID = " + searchTaskID;
		ws.executeSQL(query);
		
		query = "DELETE FROM FederatedSearchSources WHERE dSearchTaskID = " + searchTaskID;
		ws.executeSQL(query);
		
		query = "DELETE FROM FederatedSearches WHERE dSearchTaskID = " + searchTaskID;
		ws.executeSQL(query);
		
		deleteFederatedSearchMetadata(searchTaskID, null);
	}
	
	
	/**
	 * Deletes the zip content items of a search. A null sourceName covers every source, and
	 * otherwise only that source is covered.
	 */
	protected void deleteFederatedSearchZips(String searchTaskID, String sourceName) throws DataException
	{
		Workspace ws = m_service.getWorkspace();
		ResultSet rset; DataResultSet drset; DataBinder db;
		if(sourceName == null)
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			rset = ws.createResultSet("QfederatedSearchZips", db);
		}
		else
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", sourceName);
			rset = ws.createResultSet("QfederatedSearchZipsBySource", db);
		}
		// The rows are copied into a DataResultSet so the loop can run services and deletes while
		// it walks them.
		drset = new DataResultSet();
		drset.copy(rset);
		drset.first();
		while(drset.isRowPresent())
		{
			String dDocName = drset.getStringValueByName("dDocName");
			m_binder.putLocal("dDocName", dDocName);
			try
			{
				// A failed content delete is only logged. The tracking row below is removed either
				// way, so a failure leaves the content item with no tracking row.
				m_service.executeService("DELETE_BYNAME");
			}catch( Exception e) {
				Report.warning("erm", null, "csErmUnableToDeleteFedSrchZipFile", new Object[]{dDocName});
			}
			db = new DataBinder();
			db.putLocal("dDocName", dDocName);
			ws.execute("DfederatedSearchZipByDocName", db);
			drset.next();
		}
	}
	
	
	/**
	 * A null or empty sourceName deletes the whole table of the search. Otherwise only the rows
	 * whose dSource matches are removed, and the table is then closed.
	 */
	protected void deleteFederatedSearchMetadata(String searchTaskID, String sourceName) throws SimpleDatabaseException
	{
		//delete from simple db
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		if(extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		extSearchDir = FileUtils.directorySlashes(extSearchDir);
		String simpleDBDir = extSearchDir + "simple_db/";
		
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		if(sourceName == null || sourceName.length() <= 0)
		{
			sdbrs.delete();
		}
		else
		{
			sdbrs.deleteRowsByValue("dSource", sourceName);
			sdbrs.close();
		}
	}
	
	/**
	 * selectedList holds IDs separated by "##". "101##202" deletes two searches, and a trailing
	 * "##" adds no empty ID. Each ID is placed in m_binder before the call. An exception stops the
	 * remaining deletions.
	 */
	public void deleteFederatedSearchMultiple() throws DataException, ServiceException, SimpleDatabaseException
	{
		String selectedList = m_binder.getLocal("selectedList");
		if(selectedList != null && selectedList.length() > 0)
		{
			String[] searchTaskIDs = selectedList.split("##");
			for(String id : searchTaskIDs)
			{
				m_binder.putLocal("dSearchTaskID", id);
				deleteFederatedSearch();
			}
		}
	}

	public void handleScheduledExternalBatchTasks() throws DataException, ServiceException
	{
		String resultSetName = m_currentAction.getParamAt(0);
		DataResultSet externalBatchRS = (DataResultSet)m_binder.getResultSet(resultSetName);
		
		// The work is handed to RmaWorkManager as an ErmApiBatchWorkThread instance.
		ErmApiBatchWorkThread workThread = new ErmApiBatchWorkThread();
		
		RmaWorkManager.handleWork(workThread);
	}
	
	/**
	 * Inserts a one-off, non-recurring task with status "N" and returns its generated ID. All task
	 * fields are written into m_binder itself, which is passed to IscheduledTask, so they remain
	 * in the request binder afterwards, including dTaskID.
	 */
	public String addScheduledExternalTask(String source, String type, String taskName, String extraParam, String dInData) throws DataException
	{
		String taskID = StringUtils.createGUIDEx(30, 0, null);
		String dateString = LocaleUtils.formatODBC(new Date());
		UserData userData = m_service.getUserData();
		String user = userData.m_name;
		
		// When no input data is given, it defaults to the source. Source "S1" gives "dSource=S1".
		if(dInData == null)
		dInData = "dSource=" + source;
		
		m_binder.putLocal("dTaskID", taskID);
		m_binder.putLocal("dTaskType", type);
		m_binder.putLocal("dTaskName", taskName);
		m_binder.putLocal("dExtraParameter", extraParam);
		m_binder.putLocal("dInData", dInData);
		m_binder.putLocal("dStatus", "N");
		m_binder.putLocal("dRequestedDate", dateString);
		m_binder.putLocal("dRequestedUser", user);
		m_binder.putLocal("dIsRecurring", "0");
		m_binder.putLocal("dPeriod", "");
		m_binder.putLocal("dPeriodUnits", "");
		
		String insertQuery = "IscheduledTask";
		m_workspace.execute(insertQuery, m_binder);
		
		//set doWork flag true
		ErmApiBatchWorkThread.setWorkToDo(true);
		
		// update last batch time
		ErmApiBatchWorkThread.updateLastScheduledBatchTime();
		
		return taskID;
	}
	
	/**
	 * freezeID and freezeReason come from auditComments and auditComments2. The sources of the
	 * search are gathered into a "##"-terminated list such as "A##B##", which is stored in the
	 * freeze row and in the task input.
	 */
	public void scheduleFreezeFederatedSearchResults() throws DataException, ServiceException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String searchTaskName = m_binder.getLocal("searchTaskName");
		String freezeID = m_binder.getLocal("auditComments");
		String freezeReason = m_binder.getLocal("auditComments2");
		ResultSet rs; DataBinder db; StringBuffer sourceList = new StringBuffer();
		
		//get the current search task's target sources.
		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		rs = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		drs.first();
		
		while(drs.isRowPresent())
		{
			//every source must have completed its search before it can be frozen
			String isSearchComplete = drs.getStringValueByName("isSearchComplete");
			// The check throws on the first incomplete source, before any task or freeze row is
			// written, so a refused freeze leaves nothing behind.
			if(!StringUtils.convertToBool(isSearchComplete, false))
			{
				String msg = LocaleUtils.encodeMessage("csErmUnableToFreezeSearchNotComplete", null);
				throw new ServiceException(msg);
			}
			sourceList.append(drs.getStringValueByName("dSource")+"##");
			drs.next();
		}
		
		//get search name if not present in binder
		if(searchTaskName == null || searchTaskName.length() == 0)
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			rs = m_workspace.createResultSet("QfederatedSearchName", db);
			searchTaskName = rs.getStringValueByName("searchTaskName");
		}
		
		try
		{
			// The reservation covers loading, changing and saving the freeze list, so concurrent
			// requests do not overwrite each other's rows.
			this.reserveDirectory("externalretentionmanager/search/freeze", false);

			// load search freeze resultset. if it does not exists, then create one in memory
			DataBinder itemBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
			DataResultSet searchFreezeList = (DataResultSet) itemBinder.getResultSet("searchFreezes");
			if (searchFreezeList == null)
			{
				searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
			}

			// create scheduled task in api_scheduled_task
			String batchType = "federatedFreeze";
			String dInData = "sourceList="+sourceList.toString();
			// The task is created with type "extGeneral", name "wwExternalBatch" and extra
			// parameter "federatedFreeze".
			String taskID = addScheduledExternalTask(null, "extGeneral", "wwExternalBatch", batchType, dInData);

			// Add Row in search freeze dataresultset
			Vector row = new Vector();
			row.add(taskID);
			row.add(searchTaskID);
			row.add(searchTaskName);
			row.add(sourceList.toString());
			row.add(freezeID);
			row.add(freezeReason);
			row.add("0"); //errorCount
			row.add("scheduled"); 
			row.add("0");
			searchFreezeList.addRow(row);
			itemBinder.addResultSet("searchFreezes", searchFreezeList);
			saveExternalData(itemBinder, "externalretentionmanager/search/freeze", "freeze", false);
		}
		finally 
		{
			this.releaseDirectory("externalretentionmanager/search/freeze", false);
		}
	}
	
	
	/**
	 * Sets the freeze status back to "scheduled" and resets its scheduled task to status "N" with
	 * a fresh dLastProcessed, so the task is picked up again.
	 */
	public void reScheduleFreezeFederatedSearchResults() throws DataException, ServiceException
	{
		String dTaskID = m_binder.getLocal("dTaskID");
		try
		{
			this.reserveDirectory("externalretentionmanager/search/freeze", false);

			// load search freeze resultset. if it does not exists, then create one in memory
			DataBinder itemBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
			DataResultSet searchFreezeList = (DataResultSet) itemBinder.getResultSet("searchFreezes");
			if (searchFreezeList == null)
			{
				searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
			}

			// get freeze row
			Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList, "dTaskID", dTaskID);
			// Returning from inside the try still releases the directory in the finally block, and
			// the scheduled task is left untouched.
			if( taskRow == null ) {
				// no freeze found for the specified dTaskID
				return;
			}
			// mark the freeze as scheduled again
			String freezeStatus = "scheduled";
			AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList, "status", freezeStatus);
			
			saveExternalData(itemBinder, "externalretentionmanager/search/freeze", "freeze", false);
		}
		finally 
		{
			this.releaseDirectory("externalretentionmanager/search/freeze", false);
		}
		//change the api_scheduled_task status to 'New' and reset the 'last processed' timestamp so that generic work thread will pick up this task again
		Workspace ws = m_service.getWorkspace();
		Properties props = new Properties();
		PropParameters args = new PropParameters(props);
		props.put("dTaskID", dTaskID);
		props.put("dStatus", "N");
		props.put("dLastProcessed", LocaleUtils.formatODBC(new Date()));
		ws.execute("UscheduledTask", args);
		// ErmGeneralWorkThread is woken here, while new freezes wake ErmApiBatchWorkThread through
		// addScheduledExternalTask.
		ErmGeneralWorkThread.setWorkToDo(true);
		ErmGeneralWorkThread.updateLastScheduledBatchTime();
	}
	
	public void deleteFederatedSearchFreeze() throws DataException, ServiceException
	{
		String dTaskID = m_binder.getLocal("dTaskID");
		deleteFederatedSearchFreezeEx(dTaskID);
	}
	
	/**
	 * Removes the freeze row for dTaskID and its zip file. The path is the app data directory plus
	 * "externalretentionmanager/search/freeze/", the task ID and ".zip".
	 */
	public void deleteFederatedSearchFreezeEx(String dTaskID) throws DataException, ServiceException
	{
		try
		{
			this.reserveDirectory("externalretentionmanager/search/freeze", false);

			// load search freeze resultset. if it does not exists, nothing to remove.
			DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze", "freeze");
			DataResultSet searchFreezeList = (DataResultSet) freezeBinder.getResultSet("searchFreezes");
			if (searchFreezeList != null)
			{
				// delete the zip file of the freeze
				Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList, "dTaskID", dTaskID);
				if( taskRow != null ) {
					if(dTaskID != null)
					{
						String dataDir = DirectoryLocator.getAppDataDirectory();
						String freezeErrorsFilePath = dataDir + "externalretentionmanager/search/freeze" + "/" + dTaskID + ".zip";
						FileUtils.deleteFile(freezeErrorsFilePath);
					}

					// remove the row from search freeze data result set
					searchFreezeList.deleteCurrentRow();
				}
				// The list is saved even when no matching row was found.
				saveExternalData(freezeBinder, "externalretentionmanager/search/freeze", "freeze", false);
			}
		}
		finally 
		{
			this.releaseDirectory("externalretentionmanager/search/freeze", false);
		}
	}

	
	/**
	 * Takes the source list and task ID from m_binder and passes both to
	 * handleScheduledFreezeFederatedSearchResultsEx.
	 */
	public void handleScheduledFreezeFederatedSearchResults() throws DataException, ServiceException
	{
		String sourceList = m_binder.getLocal("sourceList");
		String dTaskID = m_binder.getLocal("dTaskID");
		handleScheduledFreezeFederatedSearchResultsEx(sourceList, dTaskID);
	}

    /*
     * Freezes federated search results and lists federated search and freeze status. The scheduled
     * freeze reads a task row from the freeze data file. For each source it walks the search-result
     * zips, parses their metadata.xml, and freezes each item in the binder's local data through
     * sub-services. It then records completed or errors status back to that file, with failed items
     * zipped as metadata.xml under the task ID. A later run for the same task reads that zip instead
     * of the original search zips. Every method shares the service's m_binder local data and clones it
     * so per-item values are not carried into the next item.
     */
    /**
     * Freezes every item found by a federated search for the listed sources, for the freeze task
     * dTaskID, and returns whether any item failed. If dTaskID has no row in the searchFreezes
     * data, nothing is processed and false is returned. sourceList is split on "##", so "CS##SrcA"
     * processes CS and then SrcA, and empty entries are skipped. Item failures are counted and
     * collected rather than thrown. Any other failure records the status so far and is rethrown,
     * so later sources are not processed.
     */
    public boolean handleScheduledFreezeFederatedSearchResultsEx(String sourceList, String dTaskID) throws DataException, ServiceException
    {
        try
        {
            reserveDirectory("externalretentionmanager/search/freeze", false);
        }
        finally
        {
            releaseDirectory("externalretentionmanager/search/freeze", false);
        }

        int errorItemCount = 0;
        boolean hasError = false;
        DataResultSet errorRS = new DataResultSet();

        // The freeze task row supplies the search task ID, freeze ID and reason, and whether an
        // earlier run ended with item errors.
        DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze" ,"freeze");
        DataResultSet searchFreezeList = (DataResultSet)freezeBinder.getResultSet("searchFreezes");
        if (searchFreezeList == null)
        {
            // Without a stored searchFreezes table an empty one with the standard freeze columns
            // is used, so the lookup below finds no row and the method does nothing.
            searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
        }
        Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList,
            "dTaskID", dTaskID);
        if (taskRow != null)
        {
            String searchTaskID = ResultSetUtils.getValue(searchFreezeList , "dSearchTaskID");
            String freezeID = ResultSetUtils.getValue(searchFreezeList , "dFreezeID");
            String freezeReason = ResultSetUtils.getValue(searchFreezeList , "dFreezeReason");
            // A missing or unparseable hasError value counts as false, so the search result zips
            // are fetched from Content Server.
            boolean previouslyHadError = StringUtils.convertToBool(ResultSetUtils.getValue(searchFreezeList , "hasError"), false);

            String[] sources = sourceList.split("##");
            for (String sourceName : sources)
            {
                if (sourceName.length() == 0) continue;
                try
                {
                    boolean useLongKeyName =  AdapterUtils.isUseLongKeyName(sourceName);
                    // These locals are set before oldLocalData is cloned below, so every per-item
                    // reset keeps the source name and the freeze ID and reason as audit comments.
                    m_binder.putLocal("dSource", sourceName); // set dSource to be passed to other services
                    m_binder.putLocal("auditComments", freezeID);
                    m_binder.putLocal("auditComments2", freezeReason);

                    // If re-launching freeze of an existing search with errors, the
                    // error metadata zip file in the freeze directory is used instead
                    // of re-grabbing the search result zips
                    String searchResultsDirectory = null;
                    DataResultSet searchResultsList;
                    // On a retry the only input is the error zip written by the status update at
                    // the end of each source, named after the task ID. It is listed as a one-row
                    // table with a "filename" column so the zip loop below treats it like any
                    // other search result.
                    if (previouslyHadError)
                    {
                        searchResultsList = new DataResultSet(new String[] { "filename" });
                        Vector row = new Vector();
                        row.add(dTaskID);
                        searchResultsList.addRow(row);
                        String dataDir = DirectoryLocator.getAppDataDirectory();
                        searchResultsDirectory = dataDir + "externalretentionmanager/search/freeze" + "/";
                        searchResultsDirectory = FileUtils.fileSlashes(searchResultsDirectory);
                    }
                    else
                    {
                        DataBinder db = new DataBinder();
                        db.putLocal("dSearchTaskID", searchTaskID);
                        db.putLocal("dSource", sourceName);
                        // Otherwise the query returns one row per result zip that the search
                        // produced for this source, and each row's dDocName locates a checked-in
                        // zip.
                        ResultSet zips = m_workspace.createResultSet("QfederatedSearchZipsBySource", db);
                        searchResultsList = new DataResultSet();
                        searchResultsList.copy(zips);
                    }

                    if (searchResultsList != null)
                    {
                        // load metadata for the binder to get default security group
                        DataBinder dbinder = loadExternalSourceDataBinder(sourceName);
                        // Read once per source and reapplied to each item, because every item
                        // starts from the cloned local data.
                        String defaultSecurityGroupName = dbinder.getLocal("defaultSecurityGroupName");

                        // save clone of local data before loop of metadata items
                        Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

                        // A non-null namespace switches external items to the hashed key and
                        // namespace lookup path below.
                        String namespace = AdapterUtils.getNamespace(sourceName);

                        // loop over multiple zip files
                        searchResultsList.first();
                        while (searchResultsList.isRowPresent())
                        {
                            // either get file from directory that has been previously created, or re-grab zip file from content server
                            String searchZipFilePath;
                            // On a retry the path is the freeze directory plus the task ID and
                            // ".zip", matching where the error zip was saved.
                            if (previouslyHadError)
                            {
                                String zipFilenameBase = ResultSetUtils.getValue(searchResultsList, "filename");
                                searchZipFilePath = searchResultsDirectory + "/" + zipFilenameBase + ".zip";
                            }
                            else
                            {   // Get the content file from Content Server
                                String dDocName = ResultSetUtils.getValue(searchResultsList, "dDocName");
                                m_binder.putLocal("dDocName", dDocName);

                                // Loads DOC_INFO for the zip's dDocName into m_binder. Its current
                                // row then supplies the properties used to build a descriptor for
                                // the primaryFile rendition, whose "path" property is the zip on
                                // disk.
                                m_service.executeServiceEx("DOC_INFO_BY_NAME", true);

                                DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
                                JaldeTro fs = m_service.m_fileStore;

                                Map map = new HashMap();
                                MapParameters params = new MapParameters(map);
                                map.put("RenditionId", "primaryFile");
                                Properties props = docInfo.getCurrentRowProps();
                                PropParameters pp = new PropParameters(props, params);
                                IdcFileDescriptor file = fs.createDescriptor(pp,null,m_service);

                                searchZipFilePath = file.getProperty("path");
                            }
                            searchZipFilePath = FileUtils.fileSlashes(searchZipFilePath);

                            // Each zip carries its item list as metadata.xml. It is parsed into a
                            // result set named per source, e.g. "SearchResults_CS", with one row
                            // per item.
                            String xmlMetadata = RmaZipFunctions.extractFileAsString(searchZipFilePath, "metadata.xml");
                            HashMap resultSetMap = new HashMap();
                            String resultSetName = "SearchResults_"+sourceName;
                            resultSetMap.put("metadata", resultSetName);
                            int maxResultSetItems = -1;
                            RmaXmlUtils.parseIntoBinder(m_binder, xmlMetadata, resultSetMap, 1, maxResultSetItems, false);
                            DataResultSet metaRS = (DataResultSet)m_binder.getResultSet(resultSetName);

                            // rename back from Mapped metadata columns back to desired columns
                            AdapterUtils.renameFromExternalMappedColumns(sourceName, metaRS);

                            // keep track of errors for this subset of sources file results
                            DataResultSet tempErrorRS = new DataResultSet();
                            // Holds only the failed rows of this zip, with the same columns as
                            // metaRS so they can be merged into errorRS afterwards.
                            tempErrorRS.copyFieldInfo(metaRS);

                            // loop over metaData items
                            metaRS.first();
                            while (metaRS.isRowPresent())
                            {
                                try
                                {
                                    // Each item starts from a fresh clone of the snapshot, and its
                                    // row fields are then layered on top as local data for the
                                    // sub-services.
                                    m_binder.setLocalData((Properties)oldLocalData.clone());

                                    // add properties from row to local data
                                    m_binder.mergeResultSetRowIntoLocalData(metaRS);

                                    if (defaultSecurityGroupName != null)
                                    {
                                        m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
                                    }

                                    // Content Server items, source "CS", are frozen directly as
                                    // records. Every other source goes through the external item
                                    // path, which first makes sure the item exists under this
                                    // source.
                                    if (sourceName.equalsIgnoreCase("CS"))
                                    {
                                        m_service.executeService("FREEZE_RECORD_SUB");
                                    }
                                    else // External Item
                                    {
                                        if (namespace != null)  // using namespace logic
                                        {
                                            // The hashed key identifies the item across sources in
                                            // the namespace. With long key names it also becomes
                                            // the dDocName used by the later services.
                                            String keyValue = m_adapterCommonHandler.getHashedKeyValue(sourceName, useLongKeyName, false);

                                            if (useLongKeyName)
                                            {
                                                m_binder.putLocal("dDocName", keyValue);
                                            }
                                            String externalNamespaceSourceName = m_adapterCommonHandler.lookupExternalNamespaceSourceName(namespace, keyValue, true);
                                            if (externalNamespaceSourceName != null)
                                            {
                                                // The key already belongs to another source in the
                                                // namespace, so the item is moved to this source
                                                // instead of being checked in a second time.
                                                if (!externalNamespaceSourceName.equals(sourceName))
                                                {
                                                    m_adapterOrigHandler.moveExternalItemSub(sourceName, namespace, externalNamespaceSourceName);
                                                    m_service.setConditionVar("IsCreate", false);
                                                }
                                            }
                                            else
                                            {
                                                // No source holds the key yet, so the item is
                                                // checked in under this source. IsCreate is then
                                                // cleared before the freeze service runs.
                                                m_adapterOrigHandler.checkinExternalItemSub(sourceName, namespace);
                                                m_service.setConditionVar("IsCreate", false);
                                            }
                                        }
                                        else
                                        {
                                            // Without a namespace, the item is looked up by its
                                            // key in this source and checked in only when it is
                                            // not found.
                                            if (!checkForExternalItemAndSetDIDEx(sourceName, useLongKeyName))
                                            {
                                                m_adapterOrigHandler.checkinExternalItemSub(sourceName, null);
                                                m_service.setConditionVar("IsCreate", false);
                                            }
                                        }

                                        m_service.executeService("FREEZE_EXTERNAL_ITEM_SUB");

                                        // For these sources the item's file is also kept. It is
                                        // extracted from the zip when the row names a file,
                                        // otherwise it is downloaded using the row's docID and
                                        // url.
                                        if (AdapterUtils.isSesOnly(sourceName))
                                        {
                                            String filename = ResultSetUtils.getValue(metaRS, "filename");
                                            if ((filename != null) && (filename.length() > 0))
                                            {
                                                // The extraction target is checked to stay inside
                                                // the search results directory before anything is
                                                // written.
                                                ZipFunctions.extractFileFromZip(searchZipFilePath, filename, resolveExtractPath(searchResultsDirectory, filename));
                                            }
                                            else
                                            {
                                                String docID = ResultSetUtils.getValue(metaRS, "docID");
                                                String url = ResultSetUtils.getValue(metaRS, "url");
                                                ErmSESHandler.downloadFileForFreezing(sourceName, searchTaskID,  docID, url, m_service);
                                            }
                                        }
                                    }
                                } // end of try
                                catch (Exception ex)
                                {
                                    // A failing item does not stop the loop. Its row is kept for
                                    // the error zip and counted, and the catch leaves local data
                                    // unchanged because the next item resets it anyway.
                                    hasError = true;
                                    tempErrorRS.addRow(metaRS.getCurrentRowValues());
                                    errorItemCount++;
                                }
                                metaRS.next();
                            }// <== end of metaData row loop

                            // merge errors into an overall error resultset
                            errorRS.mergeFields(metaRS);
                            errorRS.merge(null, tempErrorRS, false);

                            // remove metaRS resultSet
                            m_binder.removeResultSet(resultSetName);

                            searchResultsList.next();
                        } // <== end of loop over searchResultsList
                        // need to restore local data to copied set before updating all items in the source
                        m_binder.setLocalData(oldLocalData);

                        // update the processing files and vital accounting records for all items in this source
                        m_service.executeService("UPDATE_PROCESSING_AND_VITAL_SUB");
                    }
                }
                catch (Throwable ex)
                {
                    // record the freeze status before rethrowing
                    try
                    {
                        reserveDirectory("externalretentionmanager/search/freeze", false);
                        // The freeze data is reread while the directory is reserved. The saved
                        // file therefore starts from what is on disk now rather than the copy
                        // loaded when the method began.
                        freezeBinder = loadExternalData("externalretentionmanager/search/freeze" ,"freeze");
                        searchFreezeList = (DataResultSet)freezeBinder.getResultSet("searchFreezes");
                        if (searchFreezeList == null)
                        {
                            searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
                        }
                        taskRow =  AdapterUtils.findRowFromDataResultSet(searchFreezeList,
                            "dTaskID", dTaskID);
                        if (taskRow != null)
                        {
                            String freezeStatus = "completed";
                            String hasErrorString = "0";
                            // hasError and errorItemCount accumulate across all sources processed
                            // so far in this call, not only the current one.
                            if (hasError)
                            {
                                freezeStatus = "errors";
                                hasErrorString = "1";
                                // Builds one item element per failed row, with one child element
                                // per field and each value XML-escaped. For fields dDocName and
                                // title and one row (A1, Report) the result is
                                // <metadata><item><dDocName>A1</dDocName><title>Report</title></item></metadata>.
                                String xmlMetadata = "<metadata>";
                                int numFields = errorRS.getNumFields();
                                errorRS.first();
                                while (errorRS.isRowPresent())
                                {
                                    xmlMetadata += "<item>";
                                    for (int fieldIndex = 0; fieldIndex < numFields; ++fieldIndex)
                                    {
                                        String field = errorRS.getFieldName(fieldIndex);
                                        String value = errorRS.getStringValue(fieldIndex);
                                        value = StringUtils.encodeXmlEscapeSequence(value);
                                        xmlMetadata += "<" + field + ">" + value + "</" + field + ">";
                                    }
                                    xmlMetadata += "</item>";
                                    errorRS.next();
                                }
                                xmlMetadata += "</metadata>";

                                String dataDir = DirectoryLocator.getAppDataDirectory();
                                // The zip is saved as the task ID plus ".zip" in the freeze
                                // directory, which is the exact path a later run reads when
                                // hasError is set.
                                String zipFilePath =dataDir + "externalretentionmanager/search/freeze" + "/" + dTaskID + ".zip";
                                zipFilePath = FileUtils.fileSlashes(zipFilePath);
                                File zipFile = new File(zipFilePath);
                                FileOutputStream fos = new FileOutputStream(zipFile);
                                ZipOutputStream zos = new ZipOutputStream(fos);
                                String tempFilename = "metadata.xml";
                                InputStream inStream = new ByteArrayInputStream(xmlMetadata.getBytes(DataSerializeUtils.getSystemEncoding()));
                                ZipFunctions.addStream(tempFilename, inStream, zos);
                                zos.close();
                                fos.close();
                            }
                            // The three values are written to the current row of the reloaded
                            // table, then the whole freeze data file is saved.
                            AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList,"status",freezeStatus);
                            AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList,"hasError",hasErrorString);
                            AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList,"errorItemCount", String.valueOf(errorItemCount));

                            // save updated freezeBinder data to freeze folder
                            saveExternalData(freezeBinder, "externalretentionmanager/search/freeze","freeze", false);
                        }
                    }
                    catch (Exception ex2)
                    {
                    }
                    finally
                    {
                        releaseDirectory("externalretentionmanager/search/freeze", false);
                    }

                    // Rethrown after the directory is released, so the caller still sees the
                    // original failure.
                    throw ex;
                }

                // The status is saved after every source, so while later sources are still running
                // the stored status already reads completed or errors for the sources done so far.
                try
                {
                    reserveDirectory("externalretentionmanager/search/freeze", false);
                    freezeBinder = loadExternalData("externalretentionmanager/search/freeze" ,"freeze");
                    searchFreezeList = (DataResultSet)freezeBinder.getResultSet("searchFreezes");
                    if (searchFreezeList == null)
                    {
                        searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
                    }
                    taskRow =  AdapterUtils.findRowFromDataResultSet(searchFreezeList,
                        "dTaskID", dTaskID);
                    if (taskRow != null)
                    {
                        String freezeStatus = "completed";
                        String hasErrorString = "0";
                        if (hasError)
                        {
                            freezeStatus = "errors";
                            hasErrorString = "1";
                            String xmlMetadata = "<metadata>";
                            int numFields = errorRS.getNumFields();
                            errorRS.first();
                            while (errorRS.isRowPresent())
                            {
                                xmlMetadata += "<item>";
                                for (int fieldIndex = 0; fieldIndex < numFields; ++fieldIndex)
                                {
                                    String field = errorRS.getFieldName(fieldIndex);
                                    String value = errorRS.getStringValue(fieldIndex);
                                    value = StringUtils.encodeXmlEscapeSequence(value);
                                    xmlMetadata += "<" + field + ">" + value + "</" + field + ">";
                                }
                                xmlMetadata += "</item>";
                                errorRS.next();
                            }
                            xmlMetadata += "</metadata>";

                            String dataDir = DirectoryLocator.getAppDataDirectory();
                            String zipFilePath =dataDir + "externalretentionmanager/search/freeze" + "/" + dTaskID + ".zip";
                            zipFilePath = FileUtils.fileSlashes(zipFilePath);
                            File zipFile = new File(zipFilePath);
                            FileOutputStream fos = new FileOutputStream(zipFile);
                            ZipOutputStream zos = new ZipOutputStream(fos);
                            String tempFilename = "metadata.xml";
                            InputStream inStream = new ByteArrayInputStream(xmlMetadata.getBytes(DataSerializeUtils.getSystemEncoding()));
                            ZipFunctions.addStream(tempFilename, inStream, zos);
                            zos.close();
                            fos.close();
                        }
                        AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList,"status",freezeStatus);
                        AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList,"hasError",hasErrorString);
                        AdapterUtils.setCurrentValueForDataResultSet(searchFreezeList,"errorItemCount", String.valueOf(errorItemCount));

                        // save updated freezeBinder data to freeze folder
                        saveExternalData(freezeBinder, "externalretentionmanager/search/freeze","freeze", false);
                    }
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    releaseDirectory("externalretentionmanager/search/freeze", false);
                }
            }

        }
        // True when at least one item in any processed source failed.
        return hasError;
    }

    public void freezeFederatedItem()
    {
    }

    /**
     * Returns dir concatenated with name after checking that the canonical form of that path lies
     * strictly inside the canonical dir. A null or empty dir is checked against the current
     * directory. For dir "/d/freeze/" and name "a/x.pdf" the target "/d/freeze/a/x.pdf" is
     * accepted. Name "../x.pdf" resolves to "/d/x.pdf", which lacks the "/d/freeze/" prefix, so an
     * IOException is thrown. The returned path is the plain concatenation, not the canonical one.
     */
    private static String resolveExtractPath(String dir, String name) throws IOException
    {
        String target = dir + name;
        File root = new File((dir == null || dir.length() == 0) ? "." : dir).getCanonicalFile();
        File file = new File(target).getCanonicalFile();
        // The separator is appended so a sibling such as "/d/freezeOther" does not pass as inside
        // "/d/freeze".
        if (!file.getPath().startsWith(root.getPath() + File.separator))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Freezes the items listed in selectedDocList, a comma-separated list of primary keys into the
     * search task's simple database. Empty entries are skipped. Each item's row supplies its
     * source and key.
     */
    public void freezeSelectedFederatedItems() throws DataException, ServiceException, SimpleDatabaseException
    {
        String dSearchTaskID = m_binder.getLocal("dSearchTaskID");
        String selectedItems = m_binder.getLocal("selectedDocList");

        // A configured working directory takes precedence, and the app data search directory is
        // the fallback.
        String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
        if (extSearchDir == null || extSearchDir.length() == 0)
        {
            String dataDir = DirectoryLocator.getAppDataDirectory();
            extSearchDir = dataDir + "externalretentionmanager/search";
        }
        extSearchDir = FileUtils.directorySlashes(extSearchDir);
        // "simple_db/" is appended with no separator of its own, so this relies on
        // directorySlashes ending the path with one.
        String simpleDBDir = extSearchDir + "simple_db/";
        SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, dSearchTaskID);
        sdbrs.connect();
        Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

        String[] items = selectedItems.split(",");
        for (String item : items)
        {
            if (item.length() > 0)
            {
                // Local data is reset from the snapshot before each item, so one item's properties
                // do not carry over to the next.
                m_binder.setLocalData((Properties)oldLocalData.clone());
                sdbrs.jumpToByPrimaryKey(item);
                Properties props = sdbrs.getCurrentRowProps();

                String sourceName = props.getProperty("dSource");
                // Content Server rows already carry their dID and are frozen as records. Other
                // sources are frozen as external items.
                if (sourceName.equals("CS"))
                {
                    m_binder.putLocal("dID", props.getProperty("dID"));
                    m_service.executeService("FREEZE_RECORD_SUB");
                }
                else
                {
                    m_binder.putLocal("dSource", sourceName);
                    boolean useLongKeyName = AdapterUtils.isUseLongKeyName(sourceName);
                    // With long key names the stored dDocName value is placed under dLongName.
                    // Otherwise it is used as dDocName directly.
                    if (useLongKeyName)
                    {
                        m_binder.putLocal("dLongName", props.getProperty("dDocName"));
                    }
                    else
                    {
                        m_binder.putLocal("dDocName", props.getProperty("dDocName"));
                    }

                    // Only when the item does not yet exist in its source is every stored property
                    // copied into local data and the item checked in, so the check-in gets the
                    // full metadata.
                    if (!checkForExternalItemAndSetDIDEx(sourceName, useLongKeyName))
                    {
                        Enumeration e = props.keys();
                        while (e.hasMoreElements())
                        {
                            String key = (String)e.nextElement();
                            String value = (String)props.get(key);
                            m_binder.putLocal(key, value);
                        }
                        m_adapterOrigHandler.checkinExternalItemSub(sourceName, null);
                        m_service.setConditionVar("IsCreate", false);
                    }

                    m_service.executeService("FREEZE_EXTERNAL_ITEM_SUB");

                    if (AdapterUtils.isSesOnly(sourceName))
                    {
                        String url = props.getProperty("url");
                        // The selected item's key is passed as the document ID for the download.
                        ErmSESHandler.downloadFileForFreezing(sourceName, dSearchTaskID, item, url, m_service);
                    }
                }
            }
        }
        // The snapshot is restored after all items so the calling service sees its original local
        // data.
        m_binder.setLocalData(oldLocalData);
        sdbrs.close();
    }


    /**
     * Publishes FEDERATED_SEARCH_INFO with one row per federated search task. Each row holds the
     * task ID and name, how many sources it has and how many of them are complete, and the dID and
     * dDocName of its tracking document.
     */
    public void getFederatedSearchList() throws DataException, ServiceException 
    {
        String[] columns = {"dSearchTaskID", "searchTaskName", "numSources", "numCompleted", "trackingdID", "trackingdDocName" };
        DataResultSet federatedSearchInfo = new DataResultSet(columns);

        ResultSet rset = m_workspace.createResultSet("QfederatedSearchAll", null);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        if (drset != null)
        {
            drset.first();
            while (drset.isRowPresent())
            {
                String dSearchTaskID = drset.getStringValueByName("dSearchTaskID");
                String searchTaskName = drset.getStringValueByName("searchTaskName");

                DataBinder db = new DataBinder();
                db.putLocal("dSearchTaskID", dSearchTaskID);
                rset = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);
                DataResultSet sources = new DataResultSet();
                sources.copy(rset);
                int sourceCount = 0;
                int completeCount = 0;
                sources.first();
                // Every source row counts toward numSources, but only rows whose isSearchComplete
                // converts to true count toward numCompleted. For example, three sources with
                // flags 1, 0 and 1 give 3 and 2.
                while (sources.isRowPresent())
                {
                    ++sourceCount;
                    String isSearchComplete = sources.getStringValueByName("isSearchComplete");
                    if (StringUtils.convertToBool(isSearchComplete, false))
                    {
                        ++completeCount;
                    }
                    sources.next();
                }

                String trackingdID = "";
                // The tracking document is expected under "FedSrch_" plus the task ID. If the
                // lookup fails, dID stays empty and this default name is reported.
                String trackingdDocName = "FedSrch_" + dSearchTaskID;
                try
                {
                    m_binder.putLocal("dDocName", "FedSrch_" + dSearchTaskID);
                    // This call overwrites dDocName in local data and the DOC_INFO result set in
                    // m_binder on every task.
                    m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
                    ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
                    trackingdID = docInfo.getStringValueByName("dID");
                    trackingdDocName = docInfo.getStringValueByName("dDocName");
                }
                catch (Exception ex)
                {
                }

                // Values are added in the same order as the columns array declared above, which
                // addRow relies on.
                Vector<String> row = new Vector<String>();
                row.add(dSearchTaskID);
                row.add(searchTaskName);
                row.add(Integer.toString(sourceCount));
                row.add(Integer.toString(completeCount));
                row.add(trackingdID);
                row.add(trackingdDocName);
                federatedSearchInfo.addRow(row);
                drset.next();
            }
        }
        m_binder.addResultSet("FEDERATED_SEARCH_INFO", federatedSearchInfo);
    }


    /**
     * Publishes the stored federated search freeze table as FEDERATED_SEARCH_FREEZE_INFO. When
     * none is stored it publishes an empty table with the standard freeze columns, so callers
     * always find the result set.
     */
    public void getFederatedSearchFreezeList() throws DataException, ServiceException
    {
        DataBinder itemBinder = loadExternalData("externalretentionmanager/search/freeze" ,"freeze");
        DataResultSet searchFreezeList = (DataResultSet)itemBinder.getResultSet("searchFreezes");
        if (searchFreezeList == null)
        {
            searchFreezeList = new DataResultSet(AdapterConstants.m_ermFederatedSearchFreezeColummsList);
        }        
        m_binder.addResultSet("FEDERATED_SEARCH_FREEZE_INFO", searchFreezeList);
    }

    /**
     * Freezes each row of the externalFreezeList result set as an external item, and returns
     * without doing anything when that result set is absent.
     */
    public void freezeExternalItemList() throws DataException, ServiceException
    {
        DataResultSet drset = (DataResultSet)m_binder.getResultSet("externalFreezeList");
        if (drset == null)
        {
            return;
        }

        drset.first();
        while (drset.isRowPresent())
        {
            Properties props = drset.getCurrentRowProps();
            String docID = props.getProperty("dID");

            // look up dID by dDocName in the source's records query
            if (docID == null)
            {
                String docName = props.getProperty("dDocName");
                String sourceName = props.getProperty("dSource");
                // The dID query name is built from the source name, e.g. source "SrcA" uses
                // "SrcAQrecordsdIDByDName", and it reads the dDocName placed in local data just
                // before.
                String queryName = sourceName + "QrecordsdIDByDName";

                m_binder.putLocal("dDocName", docName);
                ResultSet rset = m_workspace.createResultSet(queryName, m_binder);
                docID = ResultSetUtils.getValue(rset, "dID");
                props.put("dID", docID);
            }

            // The row's properties, including any dID found above, are merged into local data for
            // the freeze service. Local data is not reset between rows, unlike the other loops in
            // this class, so each row is layered over whatever earlier rows left.
            DataBinder.mergeHashTables(m_binder.m_localData, props);
            try
            {
                // A failing row is printed and skipped, and the remaining rows are still frozen.
                m_service.executeService("FREEZE_EXTERNAL_ITEM_SUB");
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }

            drset.next();
        }
        
    }

    /*
     * Builds data for federated-search pages: status and criteria summaries for a search task, paged
     * result lists, and single-item details. Per-source status comes from database queries keyed by
     * dSearchTaskID. Result rows come either from a per-task SimpleDBResultSet under the external
     * search working directory, or from zipped metadata.xml files that populateFederatedResultSet
     * parses with a SAX handler. Every public method reads its inputs from m_binder locals and writes
     * result sets and locals back into m_binder. File names built from request or list values go
     * through checkPathInDirectory before anything is opened.
     */
	/*
	 * Get the search details, e.g., name of the search
	 */
	public void getFederatedSearchDetails()
			throws DataException, ServiceException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");

		// Output column order; each row Vector built in the loop adds its values in exactly this
		// order, so the two lists must change together.
		String[] columns = { "dSource", "sourceName", "status", "numItems",
				"numFiles", "isSearchCompleted" };
		DataResultSet federatedSearchDetailsInfo = new DataResultSet(columns);

		// get the federated search name
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet rset = m_workspace.createResultSet("QfederatedSearchName", db);
		String searchTaskName = rset.getStringValueByName("searchTaskName");

		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		rset = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);

		DataResultSet drset = new DataResultSet();
		// Copied into a DataResultSet so it can be walked with first and next while rset is reused
		// for the per-source count queries inside the loop.
		drset.copy(rset);

		// get the external source resultset from cache.
		DataResultSet externalSourcesRS = SharedObjects.getTable("ExternalSource");

		drset.first();

		// go through every source for status
		while (drset.isRowPresent())
		{
			String dSource = drset.getStringValueByName("dSource");
			String isSearchComplete = drset.getStringValueByName("isSearchComplete");

			// Lookup sourceName from External Source table.
			String sourceName = dSource;
			// "CS" marks the local server, which is shown under the IDC_Name environment value
			// instead of an external source display name.
			if (dSource.equals("CS"))
			{
				// This is the source for the internal Content Server.
				sourceName = SharedObjects.getEnvironmentValue("IDC_Name");
			}
			else
			{
				// Search externalSourcesRS for the matching source name.
				Vector sourceRow = AdapterUtils.findRowFromDataResultSet(
						externalSourcesRS, "sourceName", dSource);

				// sourceDisplayName is read from the table's current row, not from sourceRow, so
				// this relies on findRowFromDataResultSet leaving externalSourcesRS on the
				// matching row. When no row matches, the raw dSource is shown.
				if (sourceRow != null)
				{
					sourceName = ResultSetUtils.getValue(externalSourcesRS,
							"sourceDisplayName");
				}
			}

			// get the total records and multiple zip files for this search
			// source
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", dSource);
			rset = m_workspace.createResultSet("QfederatedSearchZipsCounts", db);

			String items = "";
			String files = "";
			if (rset != null)
			{
				FieldInfo[] fi = ResultSetUtils.createInfoList(rset,
						new String[] { "items", "files" }, true);
				items = rset.getStringValue(fi[0].m_index);
				files = rset.getStringValue(fi[1].m_index);
			}

			String status = null;
			// Status rule: no count row, or an empty items value, means the source has not
			// started, and both counts become "0". Otherwise the isSearchComplete flag chooses
			// between complete and in progress.
			if (rset == null || rset.isEmpty() || items.length() == 0)
			{
				status = LocaleResources.getString("wwErmNotStarted", m_service);
				items = "0";
				files = "0";
			}
			else
			{
				if (StringUtils.convertToBool(isSearchComplete, false))
				{
					status = LocaleResources.getString("wwErmComplete", m_service);
				}
				else
				{
					status = LocaleResources.getString("wwErmInProgress", m_service);
				}
			}

			// get the values for this row
			Vector row = new Vector();

			row.add(dSource);
			row.add(sourceName);
			row.add(status);
			row.add(items);
			row.add(files);
			row.add(isSearchComplete);

			// add the row
			federatedSearchDetailsInfo.addRow(row);

			drset.next();
		}

		// Criteria rows are flattened into one readable string, and conjunction rows end a line.
		// For rows (Title, contains, x), (conjunction and), (Author, =, y) the result is "Title
		// contains 'x' and\nAuthor = 'y'".
		String queryDetails = "";
		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet criteriaRS = m_workspace.createResultSet("QfederatedSearchCriteria", db);
		if (criteriaRS != null)
		{
			// Renaming and conversion work on this copy, so the query result itself is left as
			// returned.
			DataResultSet searchQuery = new DataResultSet();
			searchQuery.copy(criteriaRS);
			renameFederatedSearchCriteriaFields(searchQuery);

			searchQuery = m_rmaCommonHandler.parseUTCFormatToLocalDateFormatEx(searchQuery, true);
			// create the query string from the resultset.
			searchQuery.first();
			while (searchQuery.isRowPresent())
			{
				String conj = ResultSetUtils.getValue(searchQuery, "conjunction");
				if (conj != null && conj.length() > 0)
				{
					queryDetails += " " + conj + "\n";
				}
				else
				{
					String field = ResultSetUtils.getValue(searchQuery, "field");
					String op = ResultSetUtils.getValue(searchQuery, "operator");
					String value = ResultSetUtils.getValue(searchQuery, "value");
					// FullTextValue has no conjunction of its own
					if (field.equalsIgnoreCase("FullTextValue") && queryDetails != null &&
							queryDetails.length() > 0)
					{
						queryDetails += " and ";
					}
					queryDetails += field + " " + op + " '" + value + "'";
				}
				searchQuery.next();
			}
		}

		m_binder.putLocal("searchTaskName", searchTaskName);
		m_binder.putLocal("queryDetails", queryDetails);
		m_binder.addResultSet("FEDERATED_SEARCH_DETAILS_INFO", federatedSearchDetailsInfo);
	}

	/**
	 * Returns one page of a search task's results from the task's simple database file, plus
	 * per-source status and an overall isSearchCompleted flag. Page, row count and sort values
	 * come from the request, with fallbacks to the values stored with the task. Fallbacks are
	 * written back to the binder so the page shows the values used.
	 */
	public void getFederatedItemSearchResults()
			throws DataException, ServiceException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String pageNumber = m_binder.getLocal("PageNumber");
		String resultCount = m_binder.getLocal("ResultCount");
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");

		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet rset = m_workspace.createResultSet("QfederatedSearch", db);

		// Only the binder is defaulted here. pageNum below still parses the original value and
		// becomes 1 when it is empty or not a number.
		if (pageNumber == null || pageNumber.length() == 0)
		{
			m_binder.putLocal("PageNumber", "1");
		}
		int pageNum = NumberUtils.parseInteger(pageNumber, 1);

		if (resultCount == null || resultCount.length() == 0)
		{
			// fall back to the values stored with the search task
			resultCount = rset.getStringValueByName("resultCount");
			m_binder.putLocal("ResultCount", resultCount);
		}
		// ResultCount must be a whole number; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		int rowsPerPage = Integer.parseInt(resultCount);

		if (sortField == null || sortField.length() == 0)
		{
			sortField = rset.getStringValueByName("sortField");
			m_binder.putLocal("SortField", sortField);
		}

		if (sortOrder == null || sortOrder.length() == 0)
		{
			sortOrder = rset.getStringValueByName("sortOrder");
			m_binder.putLocal("SortOrder", sortOrder);
		}

		String searchTaskName = rset.getStringValueByName("searchTaskName");
		m_binder.putLocal("searchTaskName", searchTaskName);

		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		rset = m_workspace.createResultSet("QfederatedSearchSourceByTaskID", db);

		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// Starts as "1" and is set to "0" by any source whose isSearchComplete flag is false, so
		// it stays "1" only when every source has finished.
		String isSearchCompleted = "1";
		// Get search status of all repository for this search task.
		String[] fieldNames = { "source", "status" };
		DataResultSet searchStatus = new DataResultSet(fieldNames);

		// go through every source
		drset.first();
		while (drset.isRowPresent())
		{
			String dSource = drset.getStringValueByName("dSource");
			String isSearchComplete = drset.getStringValueByName("isSearchComplete");
			String status;

			if (StringUtils.convertToBool(isSearchComplete, false))
			{
				status = LocaleResources.getString("wwErmComplete", m_service);
			}
			else
			{
				isSearchCompleted = "0";
				db = new DataBinder();
				db.putLocal("dSearchTaskID", searchTaskID);
				db.putLocal("dSource", dSource);
				// For an unfinished source, the presence of any zip row decides between in
				// progress and not started.
				rset = m_workspace.createResultSet("QfederatedSearchZips", db);
				if (rset.isRowPresent())
				{
					status = LocaleResources.getString("wwErmInProgress", m_service);
				}
				else
				{
					status = LocaleResources.getString("wwErmNotStarted", m_service);
				}
			}

			// get the values for this row
			Vector row = new Vector();

			row.add(dSource);
			row.add(status);

			// add the row
			searchStatus.addRow(row);

			drset.next();
		}

		m_binder.putLocal("isSearchCompleted", isSearchCompleted);
		m_binder.addResultSet("searchStatus", searchStatus);

		// get the working directory for the external search xml results
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		// Same directory fallback as getFederatedItemInfo; both must agree because they open the
		// same per-task database.
		if (extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		extSearchDir = FileUtils.directorySlashes(extSearchDir);

		String simpleDBDir = extSearchDir + "simple_db/";
		// The task ID becomes a file name inside simple_db, so it is checked to resolve inside
		// that directory before the database is opened.
		checkPathInDirectory(simpleDBDir, searchTaskID);
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		sdbrs.connect();

		int totalItemCount = sdbrs.getNumRows();

		if (sortField != null && sortField.length() > 0)
		{
			sdbrs.sortByField(sortField);
		}

		DataResultSet onePageOfResults = new DataResultSet();
		onePageOfResults.copyFieldInfo(sdbrs);

		// Descending order walks backward from the end instead of re-sorting. With 50 items and 20
		// per page, page 2 starts at row 20 ascending; descending it starts at row 29 (49 - 20)
		// and steps back to row 10.
		int startingRow;
		if (sortOrder.equalsIgnoreCase("Asc"))
		{
			startingRow = (pageNum - 1) * rowsPerPage;
		}
		else
		{
			startingRow = (totalItemCount - 1) - (rowsPerPage * (pageNum - 1));
		}

		sdbrs.setCurrentRow(startingRow);
		// The loop stops early when next or previous reports no further row, so the last page may
		// hold fewer than rowsPerPage rows. A null current row is skipped rather than added.
		for (int i = 0; i < rowsPerPage; ++i)
		{
			Vector row = sdbrs.getCurrentRowValues();
			if (row != null)
			{
				onePageOfResults.addRow(row);
			}
			boolean ret;
			if (sortOrder.equalsIgnoreCase("Asc"))
			{
				ret = sdbrs.next();
			}
			else
			{
				ret = sdbrs.previous();
			}
			if (ret == false)
			{
				break;
			}
		}

		m_binder.putLocal("IsMultiPage", "1");
		m_binder.putLocal("hasSkippedRows", "1");

		MutableResultSet dSet = new DataResultSet();

		// The page is wrapped with the full totalItemCount, so navigation reflects every row in
		// the database, not just this page.
		m_rmaCommonHandler.setMultiPageValues(dSet, onePageOfResults, totalItemCount, false, null);

		m_binder.addResultSet("SearchResults", dSet);
		sdbrs.close();
	}

	/**
	 * Shows one page of items that failed a freeze task. They are read from the zip named after
	 * dTaskID in the freeze directory, and the error count recorded for that task serves as the
	 * total.
	 */
	public void getFederatedSearchFreezeErrorResults() throws DataException, ServiceException
	{
		// get the local parameters
		String dTaskID = m_binder.getLocal("dTaskID");
		String dSource = m_binder.getLocal("dSource");
		String pageNumber = m_binder.getLocal("PageNumber");
		int pageNum = NumberUtils.parseInteger(pageNumber, 1);

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String searchResultsDirectory = dataDir + "externalretentionmanager/search/freeze" + "/";
		searchResultsDirectory = FileUtils.fileSlashes(searchResultsDirectory);

		// need only the error item count which was set during the freeze operation
		String errorItemCount = "0";

		// errorItemCount comes from the freeze binder's searchFreezes table. When the table or
		// task row is missing the count stays "0", which also turns off page navigation in
		// populateFederatedResultSet.
		DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze",
				"freeze");
		DataResultSet searchFreezeList = (DataResultSet) freezeBinder.getResultSet("searchFreezes");
		if (searchFreezeList != null)
		{
			Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList,
					"dTaskID", dTaskID);
			// errorItemCount is read from the table's current row, which findRowFromDataResultSet
			// must have moved to the match.
			if (taskRow != null)
			{
				errorItemCount = ResultSetUtils.getValue(searchFreezeList, "errorItemCount");
			}
		}

		// populate the "searchResultsList" parameter that is needed by
		// populateFederatedResultSet

		DataResultSet searchResultsList = new DataResultSet(new String[] { "filename", "itemCount" });

		// A single block: the task ID is the zip file base name, and the error count is its item
		// count.
		Vector row = new Vector();
		row.add(dTaskID);
		row.add(errorItemCount);

		searchResultsList.addRow(row);

		// build the SourceSearchList table for this source
		DataResultSet externalSourcesRS = SharedObjects.getTable("ExternalSource");

		DataResultSet sourceSearchSet = new DataResultSet(new String[] { "sourceName", "tableName",
				"sourceDisplayName", "isSearchCompleted" });
		m_binder.addResultSet("SourceSearchList", sourceSearchSet);

		// For "CS" the fixed DocMeta table and the IDC_Name display name are used. An external
		// source that is not in ExternalSource leaves SourceSearchList empty.
		if (dSource.equals("CS"))
		{
			// This is the source for the internal Content Server.
			row = new Vector();
			row.addElement(dSource);
			row.addElement("DocMeta");
			row.addElement(SharedObjects.getEnvironmentValue("IDC_Name"));
			row.addElement("1");
			sourceSearchSet.addRow(row);
		}
		else
		{
			// Find this source in the External Source table.
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourcesRS,
					"sourceName", dSource);

			if (sourceRow != null)
			{
				// Get specific values from the row.
				String sourceName = ResultSetUtils.getValue(externalSourcesRS, "sourceName");
				String tableName = ResultSetUtils.getValue(externalSourcesRS, "tableName");
				String sourceDisplayName = ResultSetUtils.getValue(externalSourcesRS, "sourceDisplayName");

				row = new Vector();
				row.addElement(sourceName);
				row.addElement(tableName);
				row.addElement(sourceDisplayName);
				row.addElement("1");
				sourceSearchSet.addRow(row);
			}
		}

		// The result set name carries the source, so results for different sources can sit side by
		// side in one binder.
		String resultSetName = "SearchResults_" + dSource;

		// Page size is fixed at 20 items here and in getFederatedSearchFreezeErrorItemInfo.
		int maxResultSetItems = 20;

		populateFederatedResultSet(dSource, resultSetName, searchResultsList,
				searchResultsDirectory, errorItemCount, maxResultSetItems, pageNum, true);
	}

	// reads one page of items from the zipped metadata.xml files listed in searchResultsList
	// into the result set named resultSetName in the binder.
	public void populateFederatedResultSet(String dSource, String resultSetName,
			DataResultSet searchResultsList, String searchResultsDirectory,
			String totalSearchResultsCount, int itemsPerPage, int pageNum, boolean pageNav)
			throws DataException, ServiceException
	{
		int totalItemCount = NumberUtils.parseInteger(totalSearchResultsCount, 0);

		// firstGlobalItem and lastGlobalItem are the page's 1-based bounds over all blocks taken
		// in list order. Page 2 with 20 items per page covers items 21 to 40.
		int firstGlobalItem = 1;
		if (pageNum > 1)
		{
			firstGlobalItem = ((pageNum - 1) * itemsPerPage) + 1;
		}

		int lastGlobalItem = firstGlobalItem + itemsPerPage - 1;
		int currentGlobalBlockEndItem = 0;
		int previousGlobalBlockEndItem = 0;

		int numItemsToParse = itemsPerPage;
		int itemsPerPageRemaining = itemsPerPage;

		// map of XML tag to result set name
		HashMap resultSetMap = new HashMap();
		resultSetMap.put("metadata", resultSetName);

		searchResultsList.first();
		while (searchResultsList.isRowPresent())
		{
			String itemCountStr = ResultSetUtils.getValue(searchResultsList, "itemCount");
			int currentBlockItemCount = NumberUtils.parseInteger(itemCountStr, 0);

			// Running totals give each block the global range previousGlobalBlockEndItem+1 through
			// currentGlobalBlockEndItem. Blocks that end before the page start are skipped without
			// opening their zip.
			previousGlobalBlockEndItem = currentGlobalBlockEndItem;
			currentGlobalBlockEndItem += currentBlockItemCount;

			if (firstGlobalItem <= currentGlobalBlockEndItem)
			{
				// blocks after the one holding the page start are read from their first item;
				// the starting block is read from the page start's offset within it.
				int firstSubItem = 1;
				// Example: three blocks of 15 items and a page of items 21 to 40. Block two covers
				// items 16 to 30, so reading starts at its item 6 and is cut to 10 items by the
				// block size. Block three then starts at item 1 and reads the remaining 10.
				if (firstGlobalItem > previousGlobalBlockEndItem)
				{
					firstSubItem = firstGlobalItem - previousGlobalBlockEndItem;
				}

				int lastSubItem = firstSubItem + itemsPerPageRemaining - 1;
				if (lastSubItem > currentBlockItemCount)
				{
					lastSubItem = currentBlockItemCount;
				}
				numItemsToParse = lastSubItem - firstSubItem + 1;

				// read the input XML file with external search results
				String zipFilenameBase = ResultSetUtils.getValue(searchResultsList, "filename");
				// The base name comes from the list data, so it is checked to resolve inside
				// searchResultsDirectory before the zip is opened.
				checkPathInDirectory(searchResultsDirectory, zipFilenameBase + ".zip");
				String searchZipFilePath = searchResultsDirectory + "/" + zipFilenameBase + ".zip";
				searchZipFilePath = FileUtils.fileSlashes(searchZipFilePath);

				try
				{
					ZipFile zipFile = new ZipFile(searchZipFilePath);
					try
					{
						ZipEntry zipEntry = zipFile.getEntry("metadata.xml");
						InputStream inputStream = zipFile.getInputStream(zipEntry);
						InputSource inputSource = new InputSource(inputStream);

						// The handler receives whatever result set is already stored under
						// resultSetName. Its own result set then replaces that entry, so each
						// block is handled alongside what earlier blocks left there.
						FileResultSet oldRS = (FileResultSet) m_binder.getResultSet(resultSetName);
						XMLReader xr = XMLReaderFactory.createXMLReader();
						// External general and parameter entities are switched off before parsing,
						// so the XML cannot pull in outside content.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						ErmExternalMetadataSAXHandler handler = new ErmExternalMetadataSAXHandler(
								firstSubItem, numItemsToParse, oldRS);
						xr.setContentHandler(handler);
						xr.setErrorHandler(handler);

						xr.parse(inputSource);
						m_binder.addResultSet(resultSetName, handler.getResultSet());
					}
					finally
					{
						zipFile.close();
					}
				}
				catch (Exception e)
				{
					throw new DataException(LocaleResources.getString("csErmErrorParsingXmlFile",m_service),e);
				}

				itemsPerPageRemaining -= numItemsToParse;

				if (itemsPerPageRemaining < 0)
				{
					itemsPerPageRemaining = 0;
				}

				// Reading stops once the block holding the page's last item has been processed;
				// otherwise later blocks continue filling the page.
				if (lastGlobalItem <= currentGlobalBlockEndItem)
				{
					break;
				}
			}

			searchResultsList.next();
		}

		// Navigation is added only when a positive total was supplied and the named result set
		// exists. The column rename below runs either way, converting external column names for
		// dSource.
		if (pageNav && totalItemCount > 0)
		{
			DataResultSet rset = (DataResultSet) m_binder.getResultSet(resultSetName);
			// put in page navigation, but only if we did not just get an "error" zip
			// file for a search service that did not return any results
			if (rset != null)
			{
				m_binder.putLocal("IsMultiPage", "1");
				MutableResultSet dSet = new DataResultSet();

				m_rmaCommonHandler.setMultiPageValues(dSet, rset, totalItemCount, false, null);
				m_binder.addResultSet(resultSetName, dSet);
			}
		}
		// rename from external columns
		DataResultSet metaRS = (DataResultSet) m_binder.getResultSet(resultSetName);
		if (metaRS != null)
		{
			AdapterUtils.renameFromExternalMappedColumns(dSource, metaRS);
		}
	}

	/**
	 * Returns one failed-freeze item. The freeze zip is loaded for the requested page without
	 * navigation, and only rows whose dLongName or dDocName matches the request are kept.
	 */
	public void getFederatedSearchFreezeErrorItemInfo() throws DataException, ServiceException
	{
		// local data
		String itemInfoRSName = m_currentAction.getParamAt(0);
		String sourceName = m_binder.getLocal("dSource");
		String dTaskID = m_binder.getLocal("dTaskID");
		String docName = m_binder.getLocal("dDocName");
		String longName = m_binder.getLocal("dLongName");
		String pageNumber = m_binder.getLocal("PageNumber");
		int pageNum = NumberUtils.parseInteger(pageNumber, 1);

		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(sourceName);

		// need only the error item count which was set during the freeze operation
		String errorItemCount = "0";

		DataBinder freezeBinder = loadExternalData("externalretentionmanager/search/freeze",
				"freeze");
		DataResultSet searchFreezeList = (DataResultSet) freezeBinder.getResultSet("searchFreezes");
		if (searchFreezeList != null)
		{
			Vector taskRow = AdapterUtils.findRowFromDataResultSet(searchFreezeList,
					"dTaskID", dTaskID);
			if (taskRow != null)
			{
				errorItemCount = ResultSetUtils.getValue(searchFreezeList, "errorItemCount");
			}
		}

		// populate the "searchResultsList" parameter that is needed by
		// populateFederatedResultSet

		DataResultSet searchResultsList = new DataResultSet(new String[] { "filename", "itemCount" });

		Vector row = new Vector();
		row.add(dTaskID);
		row.add(errorItemCount);

		searchResultsList.addRow(row);

		String dataDir = DirectoryLocator.getAppDataDirectory();
		String searchResultsDirectory =  dataDir
										+ "externalretentionmanager/search/freeze" + "/";
		searchResultsDirectory = FileUtils.fileSlashes(searchResultsDirectory);
		String resultSetName = "SearchResults_" + sourceName;
		int maxResultSetItems = 20;

		// With pageNav false the count argument has no effect. Only the page given by PageNumber
		// is read, so the item must lie on that page to be found.
		populateFederatedResultSet(sourceName, resultSetName, searchResultsList,
				searchResultsDirectory, Integer.toString(maxResultSetItems), maxResultSetItems,
				pageNum, false);

		DataResultSet metaRS = (DataResultSet) m_binder.getResultSet(resultSetName);
		DataResultSet itemInfoRS = new DataResultSet();

		// get single row out of DataResultSet results for the item we are interested in
		if (useLongKeyName)
		{
			// based on longName
			itemInfoRS.copySimpleFiltered(metaRS, "dLongName", longName);
		}
		else
		{
			itemInfoRS.copySimpleFiltered(metaRS, "dDocName", docName);
		}

		// add some fields needed for later processing
		DataResultSet extraNeededFieldsRS = new DataResultSet(new String[] { "dID",
				"dSecurityGroup" });
		// dID and dSecurityGroup columns are added so later steps can read them. first() positions
		// the row that receives dID "0".
		itemInfoRS.mergeFields(extraNeededFieldsRS);

		// set the only row to 0th position
		itemInfoRS.first();

		// external items have no dID, so it is set to 0
		AdapterUtils.setCurrentValueForDataResultSet(itemInfoRS, "dID", "0");

		// The same result set is stored under the action's first parameter name and under
		// DOC_INFO.
		m_binder.addResultSet(itemInfoRSName, itemInfoRS);
		m_binder.addResultSet("DOC_INFO", itemInfoRS);
	}

	// using the simpledb index, the server does not need to load all the
	// metadata per item, just use the docname to look up the item metadata inside "simpledb".
	public void getFederatedItemInfo() throws DataException, ServiceException,
			SimpleDatabaseException
	{
		// local data
		String itemInfoRSName = m_currentAction.getParamAt(0);
		String sourceName = m_binder.getLocal("dSource");
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String docName = m_binder.getLocal("dDocName");

		// get the working directory for the external search xml results
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		if (extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir + "externalretentionmanager/search";
		}
		extSearchDir = FileUtils.directorySlashes(extSearchDir);

		String simpleDBDir = extSearchDir + "simple_db/";
		// The task ID is used as a file name, so it is checked against simple_db first, as in
		// getFederatedItemSearchResults.
		checkPathInDirectory(simpleDBDir, searchTaskID);
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		sdbrs.connect();

		// The primary key is the source name joined directly to the doc name, so source "SRC" and
		// item "DOC1" are looked up as "SRCDOC1".
		List values = sdbrs.getRowAsListByPrimaryKey(sourceName + docName);

		DataResultSet itemInfoRS = new DataResultSet();
		itemInfoRS.copyFieldInfo(sdbrs);
		itemInfoRS.addRowWithList(values);

		// For long-key sources the key column is renamed, so callers find it as dLongName,
		// matching getFederatedSearchFreezeErrorItemInfo.
		if (AdapterUtils.isUseLongKeyName(sourceName))
		{
			itemInfoRS.renameField("dDocName", "dLongName");
		}
		// add some fields needed for later processing
		DataResultSet extraNeededFieldsRS = new DataResultSet(new String[] { "dID",
				"dSecurityGroup" });
		itemInfoRS.mergeFields(extraNeededFieldsRS);

		// set the only row to 0th position
		itemInfoRS.first();

		// external items have no dID, so it is set to 0
		AdapterUtils.setCurrentValueForDataResultSet(itemInfoRS, "dID", "0");

		m_binder.addResultSet(itemInfoRSName, itemInfoRS);
		m_binder.addResultSet("DOC_INFO", itemInfoRS);
	}

	/**
	 * Sets the local named by the action's first parameter to "1" or "0" according to whether the
	 * external item exists. On a match, dID is also set by checkForExternalItemAndSetDIDEx.
	 */
	public void checkForExternalItemAndSetDID() throws DataException, ServiceException
	{
		String conditionalFlagString = m_currentAction.getParamAt(0);
		String extSourceName = m_binder.getLocal("dSource");
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(extSourceName);

		boolean exists = checkForExternalItemAndSetDIDEx(extSourceName, useLongKeyName);
		if (exists)
		{
			m_binder.putLocal(conditionalFlagString, "1");
		}
		else
		{
			m_binder.putLocal(conditionalFlagString, "0");
		}
	}

	public boolean checkForExternalItemAndSetDIDEx(String extSourceName, boolean useLongKeyName)
			throws DataException, ServiceException
	{
		String query;
		if (useLongKeyName)
		{
			// The query name is the source name followed by a fixed suffix, so each external
			// source needs its own query of that name. The whole request binder supplies its
			// parameters.
			query = extSourceName + "QexternalDocInfoByLongName";
		}
		else
		{
			query = extSourceName + "QexternalDocInfoByName";
		}

		ResultSet rset = m_workspace.createResultSet(query, m_binder);
		// An empty result means the item was not found and leaves any existing dID local
		// untouched.
		if (rset.isEmpty())
		{
			return false;
		}
		// set a local variable to the dID of the found item
		rset.first();
		// Only the first row's dID is used when the query returns several.
		String dID = ResultSetUtils.getValue(rset, "dID");
		m_binder.putLocal("dID", dID);
		return true;
	}

	// makes sure that the named entry resolves to a location inside baseDir
	private void checkPathInDirectory(String baseDir, String name) throws DataException
	{
		// A null name skips the check entirely.
		if (name == null)
		{
			return;
		}
		try
		{
			// Both paths are made canonical, resolving "." and ".." segments, before they are
			// compared, so a name such as "../x" that leaves baseDir is rejected. A separator is
			// appended to the prefix so a sibling directory with the same leading characters does
			// not pass.
			String base = new File(baseDir).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(base, name).getCanonicalPath();
			if (!target.startsWith(prefix))
			{
				throw new DataException("Invalid name: " + name);
			}
		}
		catch (IOException e)
		{
			throw new DataException("Invalid name: " + name, e);
		}
	}

    /*
     * Searches records held in external sources as well as the internal CS source, then freezes the
     * matching items. The SourceSearchList result set drives the work.
     * getExternalFreezeFailedErrorLists builds it by querying each ExternalSource row. The search and
     * freeze methods walk it, and getCombinedSearchResults merges the SearchResults_<sourceName> set
     * of each listed source. The methods share state only through m_binder locals (QueryText,
     * dataSource, resultName, sourceName, tableName) and the service's doCode calls, so each source's
     * locals must be set before the doCode call that reads them. prepareGetSearchResults must run
     * before any query, because it adds the security clause to QueryText and saves the plain text in
     * originalQueryText for callers to restore.
     */
	/**
	 * getExternalItemSearchResults - processing code for getExternalItemSearchResults.
	 *
	 * @throws DataException
	 */
	public void getExternalItemSearchResults()
			throws DataException, ServiceException
	{
		// With no source list there is nothing to search, so the method returns before touching
		// any binder value or template.
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if (drset == null || drset.isEmpty())
		{
			return;
		}

		// IsExternalSearch is forced to "1" only while prepareGetSearchResults runs, then cleared
		// to "", so only that preparation step sees a record-screening request as external.
		boolean isRecordScreening = StringUtils.convertToBool(m_binder.getAllowMissing("isRecordScreening"), false);
		boolean isExternalSearch = StringUtils.convertToBool(m_binder.getAllowMissing("IsExternalSearch"), false);
		if (isRecordScreening && !isExternalSearch)
		{
			m_binder.putLocal("IsExternalSearch", "1");
		}
		prepareGetSearchResults();
		if (isRecordScreening && !isExternalSearch)
		{
			m_binder.putLocal("IsExternalSearch", "");
		}

		setExternalItemSearchQueryFlags();
		boolean isPostFilterResults = m_service.isConditionVarTrue("IsPostFilterResults");
		// Action parameters 0 and 1 are script templates, evaluated once per source, that yield
		// that source's data source name and result set name.
		String originalDataSource = m_currentAction.getParamAt(0);
		String originalRsetName = m_currentAction.getParamAt(1);
		// QueryText without the security clause, saved by prepareGetSearchResults; it is written
		// back to QueryText after all sources are searched.
		String originalQueryText = m_binder.getLocal("originalQueryText");
		boolean isInternalSearch = false;

		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			String tableName = ResultSetUtils.getValue(drset, "tableName");
			if (sourceName.equals("CS"))
			{
				// The CS source is searched internally after the external sources.
				isInternalSearch = true;
			}
			else
			{
				// IsQueryDefaultSource is never cleared inside this loop, so once Physical is seen
				// it stays "1" for every later source.
				if (sourceName.equals("Physical"))
				{
					// If the source name is Physical, set the IsQueryDefaultSource flag.
					m_binder.putLocal("IsQueryDefaultSource", "1");
				}

				// evaluate dataSource, resultName
				DataBinder binder = new DataBinder();
				binder.putLocal("sourceName", sourceName);
				binder.putLocal("tableName", tableName);
				String curDataSource = null;
				String curRsetName = null;
				// The merger sees only the scratch binder, so the templates can use just
				// sourceName and tableName; releaseAllTemporary runs in finally even when an
				// IOException is rethrown as a DataException.
				PageMerger merger = new PageMerger(binder, null);
				try
				{
					curDataSource = merger.evaluateScript(originalDataSource);
					curRsetName = merger.evaluateScript(originalRsetName);
				}
				catch (IOException e)
				{
					throw new DataException(e.getMessage());
				}
				finally
				{
					merger.releaseAllTemporary();
				}
				// These locals are overwritten on each pass and are read by the doCode call below,
				// so after the loop they describe the last external source.
				m_binder.putLocal("dataSource", curDataSource);
				m_binder.putLocal("resultName", curRsetName);
				m_binder.putLocal("sourceName", sourceName);
				m_binder.putLocal("tableName", tableName);

				boolean isScheduledScreeningReport = StringUtils.convertToBool(m_binder.getAllowMissing("isScheduledScreeningReport"), false);
				if (isScheduledScreeningReport)
				{
					// For a scheduled screening report, search result dates use the ISO8601 format.
					m_service.setCachedObject("searchResultsDateFormat", LocaleResources.m_iso8601Format);
				}

				// Either branch leaves the source's rows in the result set named by curRsetName.
				if (isPostFilterResults)
				{
					m_service.doCode("getPostFilteredRmaSearchResults");
				}
				else
				{
					m_service.doCode("createResultSetFromDataSource");
				}
			}
		}
		// The physical security check runs once, after every external source has been queried.
		if (!isPostFilterResults)
		{
			// Only if PostFiltering not enabled, call the Physical Search Security check code.
			checkPhysicalSecurityAndFilterEx("SearchResults_Physical");
		}

		// Now, allow plugins a chance to do post filtering of the returned results.
		PluginFilters.filter("postGetExternalItemSearchResult", m_workspace, m_binder, m_service);

		// restore the original query text to the binder
		m_binder.putLocal("QueryText", originalQueryText);

		// isScreening is read after the plugin filter, so a plugin can still affect the screening
		// alias fix-up.
		boolean isScreening = m_service.isConditionVarTrue("IsScreening");
		if (isInternalSearch)
		{
			CUCommonUtils.setValidatedSortFieldForInternalSearch(m_binder);

			// QueryText is captured before the alias fix-up so the external form can be put back
			// once the internal search has used the rewritten text.
			String externalQueryText = m_binder.getLocal("QueryText");
			// If screening, fix up the aliased columns in the QueryText
			if (isScreening)
			{
				RmaCommonHandler.fixUpAliasedColumns("QueryText", m_binder);
			}
			//Fire off an internal search to the CS source.
			m_binder.putLocal("dataSource", "RecordList");
			m_binder.putLocal("sourceName", "CS");
			m_binder.putLocal("tableName", "");
			m_service.doCode("getSearchResults");
			DataResultSet internalSet = (DataResultSet) m_binder.removeResultSet("SearchResults");
			m_binder.addResultSet("SearchResults_CS", internalSet);
			m_binder.putLocal("isDoInternalSearchWithExternal", "1");
			m_binder.putLocal("QueryText", externalQueryText);
		}
		// Read again here because the flag read in the loop is scoped to the loop body and is
		// never read when only CS is listed.
		boolean isScheduledScreeningReport = DataUtils.getBoolean(m_binder, "isScheduledScreeningReport", false);
		// RMA screen results template
		if ((isScreening || isInternalSearch) && !isScheduledScreeningReport)
		{
			ServiceData serviceData = m_service.getServiceData();
			serviceData.m_htmlPage = "EXTERNAL_ITEM_SEARCH_RESULTS_TEMPLATE";
		}

		// Use the HTML template given by ExtSearchResultTemplate, if any
		String overriddenTemplate = m_binder.getLocal("ExtSearchResultTemplate");
		// This override is applied after the screening template, so it wins whenever it is
		// non-blank; a whitespace-only value is ignored.
		if (overriddenTemplate != null && (overriddenTemplate.trim().length() > 0))
		{
			ServiceData serviceData = m_service.getServiceData();
			serviceData.m_htmlPage = overriddenTemplate;
		}
	}

	/**
	 * prepareGetSearchResults - processing code for prepareGetSearchResults.
	 * Prepare for external search: Parse and check sortField, authenticate security.
	 *
	 * @throws DataException
	 */
	public void prepareGetSearchResults()
			throws DataException, ServiceException
	{
		// validate and parse sortField, replace dInDate to dCreateDate
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");
		// Both lists are comma-separated with '^' as the escape and are paired by position, so
		// SortOrder needs an entry for each SortField entry.
		Vector sortFields = StringUtils.parseArray(sortField, ',', '^');
		Vector sortOrders = StringUtils.parseArray(sortOrder, ',', '^');
		String sortSpec = "ORDER BY ";
		String sourceName = m_binder.getLocal("dSource");
		boolean isDocNameInSortList = false;
		for (int i = 0; i < sortFields.size(); i++)
		{
			String sortFieldtemp = (String) sortFields.elementAt(i);
			if (sortFieldtemp == null || sortFieldtemp.equals(""))
			{
				continue;
			}
			String externalSortField = sortFieldtemp;
			String externalSortOrder = (String) sortOrders.elementAt(i);
			// Strip the prefix: xxxx.dDocName ==> dDocName
			int index = externalSortField.indexOf(".");
			if (index > 0)
			{
				externalSortField = externalSortField.substring(index + 1);
			}
			if (externalSortField.equals("dInDate"))	// this is CS create date
			{
				externalSortField = "dCreateDate";
			}
			// validate all other sortable external fields
			boolean isValidSortField = false;
			// A field is sortable if its dName appears in any of the three shared tables; the
			// third table name comes from dSource, e.g. "PhysicalCustomMetaDefinition" when
			// dSource is Physical.
			String[] externalTables = new String[]{"ExtItemsMetaDefinition", "ExtItemsRMMetaDefinition", sourceName + "CustomMetaDefinition"};
			int numTables = externalTables.length;
			for (int j = 0; j < numTables; j++)
			{
				DataResultSet metaSet = SharedObjects.getTable(externalTables[j]);
				int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
				Vector row = metaSet.findRow(nameIndex, externalSortField);
				if (row != null)
				{
					isValidSortField = true;
					break;
				}
			}
			// remember that dDocName is in the sort list
			if (externalSortField.equals("dDocName"))
			{
				isDocNameInSortList = true;
			}
			// The first unknown field becomes dDocName DESC; once dDocName is in the list, later
			// unknown fields stay invalid and are left out of the spec. Example: "a.dInDate,foo"
			// with "ASC,DESC" gives "ORDER BY dCreateDate ASC, dDocName DESC", assuming
			// dCreateDate is listed.
			if (!isValidSortField && !isDocNameInSortList)
			{
				externalSortField = "dDocName";
				m_binder.putLocal("ExternalSortOrder", "DESC");
				externalSortOrder = "DESC";
				isDocNameInSortList = true;
				isValidSortField = true;
			}
			// for more than one possible ordering, specify sort spec
			if (isValidSortField && sortFields.size() > 1)
			{
				if (i > 0)
				{
					sortSpec += ", ";
				}
				sortSpec += externalSortField + " " + externalSortOrder;
			}

			// for only one ordering, specify ExternalSortField & ExternalSortOrder
			if (sortFields.size() == 1)
			{
				if (externalSortField != null)
				{
					m_binder.putLocal("ExternalSortField", externalSortField);
				}
				if (externalSortOrder != null)
				{
					m_binder.putLocal("ExternalSortOrder", externalSortOrder);
				}
			}
		}

		// Only use the sort spec if it validates.
		if (sortFields != null && sortFields.size() > 1 && QueryUtils.validateQuerySortClause(sortSpec))
		{
			// When the clause fails validation, ExternalSortSpec is not set at all.
			m_binder.putLocal("ExternalSortSpec", sortSpec);
		}

		// clean up query text
		DataResultSet customSet = (DataResultSet) m_binder.getResultSet("CustomMetaDefinition");
		// Date values in QueryText are only reformatted when the request carries a
		// CustomMetaDefinition result set.
		if (customSet != null)
		{
			RmaCommonHandler.loadDataFieldsEx(customSet, m_binder);
			RmaCommonHandler.fixUpDatabaseQueryDateFormats(m_binder, "QueryText");
		}

		// add the document security clause to the query text
		String originalQueryText = m_binder.getLocal("QueryText");
		if (originalQueryText == null)
		{
			originalQueryText = "";
		}
		SecurityImplementor securityImpl = m_service.getSecurityImplementor();
		UserData userData = m_service.getUserData();
		// The security clause is the user's document where clause; each part is wrapped in
		// parentheses so an OR inside either cannot escape the AND, e.g. "a OR b" and "s" become
		// "(a OR b) AND (s)".
		String securityClause = securityImpl.determineDocumentWhereClause(userData, m_service, m_binder, 1, false);
		String fullQueryText = null;

		if (securityClause != null && !securityClause.equals(""))
		{
			if (originalQueryText.equals(""))
			{
				fullQueryText = securityClause;
			}
			else
			{
				fullQueryText = "(" + originalQueryText + ") AND (" + securityClause + ")";
			}
		}
		else
		{
			fullQueryText = originalQueryText;
		}

		m_binder.putLocal("QueryText", fullQueryText);
		// A null QueryText is saved as "", so restoring originalQueryText later never puts back
		// null.
		m_binder.putLocal("originalQueryText", originalQueryText);
	}

	/**
	 * freezeAllSearchResultsForExternalSources - processing code for freezeAllSearchResultsForExternalSources.
	 *
	 * @throws DataException, ServiceException
	 */
	public void freezeAllSearchResultsForExternalSources()
			throws DataException, ServiceException
	{
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if (drset == null || drset.isEmpty())
		{
			return;
		}

		// Prepare to get search results: authenticate security, fix up query text, set default values
		prepareGetSearchResults();
		// save the original data source info
		String originalDataSource = m_currentAction.getParamAt(0);
		String originalRsetName = m_currentAction.getParamAt(1);
		String subService = null;
		// The optional third action parameter names the sub-service run once for each item that is
		// frozen.
		if (m_currentAction.getNumParams() > 2)
		{
			subService = m_currentAction.getParamAt(2);
		}

		String originalQueryText = m_binder.getLocal("originalQueryText");
		boolean isPostFilterResults = m_service.isConditionVarTrue("IsPostFilterResults");
		// Column indexes of sourceName and tableName, used to find the dSource row and read its
		// table name.
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, new String[]{"sourceName", "tableName"}, true);

		// Look up the table name of the requested source.
		String sourceName = m_binder.getLocal("dSource");
		Vector<String> v = drset.findRow(fi[0].m_index, sourceName);
		String tableName = v.elementAt(fi[1].m_index);

		if (sourceName.equals("CS"))
		{
			// Internal items are not frozen by this service.
			m_service.createServiceException(new IdcMessage("", new Object[0]));
		}
		else if (sourceName.equals("Physical"))
		{
			// If the source name is Physical, set the IsQueryDefaultSource flag.
			m_binder.putLocal("IsQueryDefaultSource", "1");
		}

		// evaluate dataSource, resultName
		DataBinder binder = new DataBinder();
		binder.putLocal("sourceName", sourceName);
		binder.putLocal("tableName", tableName);
		String curDataSource = null;
		String curRsetName = null;
		PageMerger merger = new PageMerger(binder, null);
		try
		{
			curDataSource = merger.evaluateScript(originalDataSource);
			curRsetName = merger.evaluateScript(originalRsetName);
		}
		catch (IOException e)
		{
			throw new DataException(e.getMessage());
		}
		finally
		{
			merger.releaseAllTemporary();
		}
		m_binder.putLocal("dataSource", curDataSource);
		m_binder.putLocal("resultName", curRsetName);
		m_binder.putLocal("sourceName", sourceName);
		m_binder.putLocal("tableName", tableName);

		// do the batch query
		boolean continueSearch = true;
		// A totalCount of -1 means the total is not yet known, so only the first query asks for
		// the total row count.
		int totalCount = -1;
		int startCount = 0;
		int count = 0;
		int numItemsProc = 0;
		int numItemsErr = 0;

		// MaxResults defaults to 1000; after the first round the window is doubled, e.g. 1000
		// rows, then 2000 rows per query.
		int orgResultCount = NumberUtils.parseInteger(m_binder.getEnvironmentValue("MaxResults"), 1000);
		int resultCount = orgResultCount;

		// During freeze search, no need to skip rows.
		m_binder.putLocal("hasSkippedRows", "0");
		// During freeze search, instruct ExternalSource search system to allow skip but copy resultset rows.
		m_binder.putLocal("skipAndCopyRows", "1");
		m_binder.putLocal("usePageNavigation", "0");
		// Find only match items, do not find all items, at this stage.
		m_binder.putLocal("ReturnAllSearchResults", "0");

		// prevMap holds the dIDs handled in the previous round and currMap those of this round;
		// only the previous round is checked, which skips items repeated where consecutive windows
		// overlap.
		Map prevMap = new HashMap();
		Map currMap = new HashMap();
		while (continueSearch)
		{
			count++;
			if (totalCount < 0)
			{
				// Only the first query needs to calculate the total count.
				m_service.setConditionVar("getTotalCount", true);
			}
			else
			{
				//These are all subsequent search requests, we don't care about the TotalRows value (we already have this).
				m_service.setConditionVar("getTotalCount", false);
			}
			m_binder.putLocal("startRows", "" + startCount);
			Report.trace("rma.freeze", "startRows = " + startCount + " (iteration - " + count + ")", null);
			// MaxQueryRows and ResultCount override MaxResults.
			if (count > 1)
			{
				// After the first round, query twice as many rows
				resultCount = orgResultCount * 2;
			}
			// Both limits are set to resultCount because they override MaxResults for the query.
			m_binder.putLocal("MaxQueryRows", "" + resultCount);
			m_binder.putLocal("ResultCount", "" + resultCount);

			m_service.doCode("createResultSetFromDataSource");
			DataResultSet sRset = (DataResultSet) m_binder.getResultSet(curRsetName);
			int orgRawEndCount = sRset.getNumRows();

			Report.trace("rma.freeze", "retrieved search results search count = " + orgRawEndCount + " (iteration - " + count + ")", null);
			if (sRset == null || sRset.isEmpty())
			{
				// exit if no results from external system for any or further iterations
				continueSearch = false;
			}
			else
			{
				int countAfterFilter = 0;
				// Before freezing, we need to figure out what can be frozen
				if (isPostFilterResults)
				{
					m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, true, false);
					countAfterFilter = drset.getNumRows();
					Report.trace("rmscheduledfreeze", "post filtered count = " + (orgRawEndCount - countAfterFilter) + " (iteration - " + count + ")", null);
				}

				if (!isPostFilterResults)
				{
					// Only if PostFiltering not enabled, call the Physical Search Security check code.
					checkPhysicalSecurityAndFilterEx("SearchResults_Physical");
					countAfterFilter = sRset.getNumRows();
					Report.trace("rma.freeze", "post filtered physical count = " + (orgRawEndCount - countAfterFilter) + " (iteration - " + count + ")", null);
				}

				if (totalCount < 0)
				{
					// TotalRows is taken once from the first query; Integer.parseInt throws if it
					// is missing or not numeric.
					totalCount = Integer.parseInt(m_binder.getLocal("TotalRows"));
				}
				Report.trace("rma.freeze", "total count = " + totalCount + " (iteration - " + count + ")", null);

				// Run the freeze sub service on each item not processed in the previous round
				int lastRowOfProcessedItem = -1;
				FieldInfo[] freezeFI = ResultSetUtils.createInfoList(sRset, new String[]{"dID", "dDocName"}, false);
				if (subService != null && subService.length() > 0)
				{
					// Each item's row values are copied into local data, so a clone is kept and
					// restored once all rows are processed.
					Properties orgLocalData = (Properties) m_binder.getLocalData().clone();
					DataResultSet extInfoOld = new DataResultSet(new String[]{"dID", "dDocName", "xIsFrozen"});
					sRset.first();
					while (sRset.isRowPresent())
					{
						String dID = sRset.getStringValue(freezeFI[0].m_index);
						String docName = sRset.getStringValue(freezeFI[1].m_index);
						Object tempID = prevMap.get(dID);
						if (tempID == null)
						{
							try
							{
								// remember the row offset from which the next search starts
								if (lastRowOfProcessedItem < 0)
								{
									int currentRow = sRset.getCurrentRow();
									if (currentRow > 0)
									{
										lastRowOfProcessedItem = currentRow + 1;
									}
									else
									{
										lastRowOfProcessedItem = 0;
									}
								}
								// replace local data so the freeze service can see it
								String xIsFrozen = ResultSetUtils.getValue(sRset, "xIsFrozen");
								if (xIsFrozen == null)
								{
									xIsFrozen = "0";
								}
								Vector row = new Vector();
								row.add(dID);
								row.add(docName);
								row.add(xIsFrozen);
								extInfoOld.addRow(row);
								// EXTERNAL_DOC_INFO_OLD holds only the current item's row; it is
								// emptied after the sub-service runs, so each call sees one row.
								m_binder.addResultSet("EXTERNAL_DOC_INFO_OLD", extInfoOld);
								// Overlaying the row's columns on local data lets the sub-service
								// read dID, dDocName and the other fields of the item directly.
								m_binder.m_localData.putAll(sRset.getCurrentRowMap());
								// keep track of docs already freeze processed,
								// docs with multiple entries will be frozen only once.
								currMap.put(dID, dID);
								m_service.executeService(subService);
								extInfoOld.removeAll();
								numItemsProc ++;
								Report.trace("rma.freeze", "numItemsProc=" + numItemsProc + "procIDList size=" + currMap.size(), null);
							}
							catch (Exception e)
							{
								// A failure is logged with the document name and counted in
								// numItemsErr, and processing moves on to the next row.
								Report.error("rma.freeze", e, new IdcMessage("csRMAUnableToFreezeContent", new Object[]{docName}));
								++numItemsErr;
							}
						}
						sRset.next();
					}
					// Now, restore the local data
					m_binder.setLocalData(orgLocalData);
				}

				// Stops once processed plus failed items reach the total, or when a round found no
				// new item. Example: with a total of 2500 and 1000 new items, the search
				// continues.
				int tempTotalCount = numItemsProc + numItemsErr;
				if (tempTotalCount >= totalCount || lastRowOfProcessedItem < 0)
				{
					continueSearch = false;
				}
				Report.trace("rma.freeze", "continueSearch=" + continueSearch + "  numItemsProc=" + numItemsProc + " numItemsErr=" + numItemsErr, null);

				// reset the next starting point of search result
				if (lastRowOfProcessedItem >= 0)
				{
					// The next startRows is advanced by the offset of the first new item in this
					// window.
					startCount += lastRowOfProcessedItem;
				}
				// Keep track of all docs from this query
				// to prevent them from being processed again in the next one.
				prevMap = currMap;
				currMap = new HashMap();
			}
		}
		Report.trace("rma.freeze", "number of items frozen =" + numItemsProc + " (iteration - " + count + ")", null);

		// restore the original query text to the binder
		m_binder.putLocal("QueryText", originalQueryText);

		return;
	}

	/**
	 * getCombinedSearchResults appends all external search results into one rset.
	 */
	public void getCombinedSearchResults()
			throws DataException
	{
		DataResultSet drset = (DataResultSet) m_binder.getResultSet("SourceSearchList");
		if (drset == null || drset.isEmpty())
		{
			return;
		}
		// The combined set writes dates in ISO8601 format whatever the source formats were.
		FileResultSet combinedrset = new FileResultSet();
		combinedrset.setDateFormat(LocaleResources.m_iso8601Format);

		drset.first();
		while (drset.isRowPresent())
		{
			String sourceName = ResultSetUtils.getValue(drset, "sourceName");
			ResultSetUtils.getValue(drset, "tableName");
			// Each listed source must have a result set named SearchResults_<sourceName>, e.g.
			// SearchResults_Physical or SearchResults_CS.
			DataResultSet sourcerset = (DataResultSet) m_binder.getResultSet("SearchResults_" + sourceName);
			long combinedRowCount = combinedrset.getNumRows();
			long sourcersetRowCount = sourcerset.getNumRows();
			// We will not merge anything if either item will result in more than 10000 items in the merged resultset.
			// Unless this is the first in the list of sources; we need to have at least one valid resultset
			// in the SearchResults_Combined rset.
			if (((combinedRowCount + sourcersetRowCount < 10000L) || (combinedRowCount == 0L)))
			{
				// mergeFields runs first so that columns of this source missing from the combined
				// set exist before the rows are appended. Example: 9000 rows plus 1500 is skipped,
				// but a first source of 12000 is still merged.
				combinedrset.mergeFields(sourcerset);
				combinedrset.merge(null, sourcerset, false);
			}
			drset.next();
		}
		m_binder.addResultSet("SearchResults_Combined", combinedrset);
		
	}

	/**
	 * setExternalScreeningReportSettings 
	 */
	public void setExternalScreeningReportSettings()
			throws DataException
	{
		// The value is expected as "template,type". For example, "Rpt,InternalContent" sets
		// rpReportTemplate=Rpt, rpReportType=InternalContent and dSource=CS.
		String report = m_binder.get("rpReportTemplate");						
		// With any other number of comma-separated parts, all report settings and dSource are left
		// as they are.
		String[] reportSettings = report.split(",");
		
		// check the report has the suffix (rpReportTemplate=Name.....InternalContent or Physical)
		if (reportSettings.length == 2)
		{
			// set the reports template and report source as external
			m_binder.putLocal("rpReportType", reportSettings[1]);
			m_binder.putLocal("rpReportTemplate", reportSettings[0]);
			String source = reportSettings[1];
			if (reportSettings[1].equals("InternalContent"))
			{
				source = "CS";	
			}
			m_binder.putLocal("dSource", source);
		}

	}

	/**
	 * Runs the query against each external source, or only against the one given by dSource
	 * when useSingleSource is set, and builds SourceSearchList from the sources that returned rows.
	 * If no source returned rows, the first non-Physical source is used as the default.
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getExternalFreezeFailedErrorLists()
		throws DataException, ServiceException
	{
		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		// Every row added here has isSearchCompleted set to "1".
		DataResultSet sourceSearchSet = new DataResultSet(new String[]{"sourceName",
																	   "tableName",
																	   "sourceDisplayName",
																	   "isSearchCompleted"});

		// save the original data source info
		String originalDataSource = m_currentAction.getParamAt(0);
		String originalRsetName = m_currentAction.getParamAt(1);

		String defaultSource = "";
		int numSources = 0;
		String totalRows = "";
		Vector defaultRow = null;

		// useSingleSource defaults to false
		boolean useSingleSource = StringUtils.convertToBool(m_binder.getLocal("useSingleSource"), false);

		// if singleSource flag is passed, set the singleSource to the dSource
		String singleSource = "";
		if (useSingleSource)
		{
			// With useSingleSource set, only the ExternalSource row whose sourceName equals
			// dSource is queried.
			singleSource = m_binder.get("dSource");
		}
		// If dRequestedUser is not passed in, set the dRequestedUser to the dUser
		String dRequestedUser = m_binder.getLocal("dRequestedUser");
		// An empty or missing dRequestedUser falls back to dUser, and the result is stored so the
		// source queries can use it.
		if(dRequestedUser == null || dRequestedUser.length() == 0)
		{
			dRequestedUser = m_binder.getLocal("dUser");
			m_binder.putLocal("dRequestedUser",dRequestedUser);
		}

		boolean defaultSourceSet = false;
		// The shared ExternalSource table gives the sourceName, tableName and display name of each
		// source.
		for (externalSourceRS.first(); externalSourceRS.isRowPresent(); externalSourceRS.next())
		{
			defaultRow = new Vector();
			String sourceName = ResultSetUtils.getValue(externalSourceRS, "sourceName");
			String tableName = ResultSetUtils.getValue(externalSourceRS, "tableName");
			String sourceDisplayName = ResultSetUtils.getValue(externalSourceRS, "sourceDisplayName");
			// Query every source, or only the single source when useSingleSource is set.
			if (!useSingleSource || (useSingleSource && sourceName.equals(singleSource)))
			{
				// evaluate dataSource, resultName
				DataBinder binder = new DataBinder();
				binder.putLocal("sourceName", sourceName);
				binder.putLocal("tableName", tableName);
				String curDataSource = null;
				String curRsetName = null;
				PageMerger merger = new PageMerger(binder, null);
				try
				{
					curDataSource = merger.evaluateScript(originalDataSource);
					curRsetName = merger.evaluateScript(originalRsetName);
				}
				catch (IOException e)
				{
					throw new DataException(e.getMessage());
				}
				finally
				{
					merger.releaseAllTemporary();
				}
				m_binder.putLocal("dataSource", curDataSource);
				m_binder.putLocal("resultName", curRsetName);
				m_binder.putLocal("sourceName", sourceName);
				m_binder.putLocal("tableName", tableName);
				// Run the query for this source
				m_service.doCode("createResultSetFromDataSource");
				ResultSet rsetTemp = m_binder.getResultSet(curRsetName);
				if (rsetTemp == null || !rsetTemp.isRowPresent())
				{
					// Of the sources with no rows, only the first that is not Physical is
					// remembered as the default source.
					if (!defaultSourceSet && !sourceName.equals("Physical"))
					{
						defaultRow.addElement(sourceName);
						defaultRow.addElement(tableName);
						defaultRow.addElement(sourceDisplayName);
						defaultRow.addElement("1");
						defaultSource = sourceName;
						defaultSourceSet = true;
					}
					continue;
				}
				Vector row = new Vector();
				row.addElement(sourceName);
				row.addElement(tableName);
				row.addElement(sourceDisplayName);
				row.addElement("1");
				sourceSearchSet.addRow(row);
				numSources++;
				// TotalRows is kept from the most recent source that returned rows.
				totalRows = m_binder.getLocal("TotalRows");
			}
		}

		// With exactly one source returning rows, that source's TotalRows is put back; with
		// several, TotalRows is whatever the last query left.
		if (numSources == 1)
		{
			// with a single source, use its total row count
			m_binder.putLocal("TotalRows", "" + totalRows);
		}

		if (numSources == 0)
		{
			// no source returned results, so fall back to the default source
			if (!defaultRow.isEmpty())
			{
				sourceSearchSet.addRow(defaultRow);
			}
			// With no source returning rows, dSource becomes the remembered default source, or ""
			// if none was remembered.
			m_binder.putLocal("dSource", defaultSource);
		}
		// SourceSearchList is added even when empty, and the search and freeze methods read it
		// next.
		m_binder.addResultSet("SourceSearchList", sourceSearchSet);
	}

	public void saveExternalItemSearchResults() throws DataException
	{
		String sourceName = m_binder.getLocal("dSource");

		// move the source specific result set to the name given by the action
		String oldRsetName = m_currentAction.getParamAt(0);
		oldRsetName = oldRsetName + "_" + sourceName;
		String rsetName = m_currentAction.getParamAt(1);
		DataResultSet drset = (DataResultSet)m_binder.removeResultSet(oldRsetName);
		m_binder.addResultSet(rsetName, drset);

		String searchFields = null;
		if (sourceName.equals("Physical")) {
			searchFields = "dDocName,dDocTitle,dBarcode";
		} else {
			searchFields = "dDocName,dDocTitle";
		}
		SharedObjects.putEnvironmentValue("DefaultExternalItemsSearchFields", searchFields);

		String queryText = m_binder.getLocal("QueryText");
		queryText = StringUtils.encodeHttpHeaderStyle(queryText, true);
		m_binder.putLocal("QueryText", queryText);
	}

	public void getExternalItemSearchResultsFromDataSource() throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		DataResultSet sourceSet = new DataResultSet(new String[] {"sourceName", "tableName", "isInternal", "isChecked" });
		m_binder.addResultSet("SourceSearchList", sourceSet);
		Vector row = new Vector();
		row.addElement(sourceName);
		row.addElement("");
		row.addElement("");
		row.addElement("");
		sourceSet.addRow(row);

		m_service.doCode("createResultSetFromDataSource");

	}

	public void prepareRetentionChildrenQuery() throws DataException, ServiceException 
	{
		String searchFieldName = m_binder.getLocal("searchFieldName");
		String listingPathID = m_binder.getLocal("listingPathID");
		if ((searchFieldName == null) || (searchFieldName.equals("")) || (
			(listingPathID == null) || (listingPathID.equals("")))) {
			return;
		}
		String categoryID = null;
		String folderID = null;
		if (searchFieldName.equals("xCategoryID")) {
			categoryID = listingPathID;
		} else if (searchFieldName.equals("xFolderID")) { 
			folderID = listingPathID;
		} else { 
			return;
		}
		
		String queryText = null;
		if (categoryID != null) {
			queryText = "(xCategoryID LIKE '" + quoteLiteralText(categoryID) + "')";
		} else if (folderID != null) {
			queryText = "(xFolderID LIKE '%, " + quoteLiteralText(folderID) + ",%')";
		}
		boolean isIncludeChildFolders = StringUtils.convertToBool(m_binder.getLocal("includeChildFolders"), false);
		if (isIncludeChildFolders) {
			String parentID = null;
			String parentType = null;
			if (categoryID != null) {
				parentID = categoryID;
				parentType = "category";
			} else {
				parentID = folderID;
				parentType = "folder";
			}
			NorraNoHandler rmHandler = (NorraNoHandler)(Object)m_service.getHandler("norrano.NorraNoHandler");

			DataResultSet folderIDSet = (DataResultSet)rmHandler.rmaGetRecursiveFolderChildren(parentID, parentType, null);
			if (folderIDSet != null) {
				for (folderIDSet.first(); folderIDSet.isRowPresent(); folderIDSet.next()) {
					String curFolderID = ResultSetUtils.getValue(folderIDSet, "dFolderID");
					if (! curFolderID.equals(folderID)) {
						queryText += " OR (xFolderID LIKE '%, " + quoteLiteralText(curFolderID) + ",%')";
					}
				}
			}
		}
		queryText = "(" + queryText + ")";
		m_binder.putLocal("QueryText", queryText);
	}

	// quotes are doubled so the value stays a single literal in the query
	private static String quoteLiteralText(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

	public void setSourceDisplayName ()  throws DataException, ServiceException
	{
		//1. Get Source Display Name
		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String dSource = m_binder.getLocal("dSource");

		String[] keys = {AdapterConstants.m_externalSourceColumnInfo[0], "sourceDisplayName"};
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);
		Vector row = drset.findRow(fi[0].m_index, dSource);
		String displayName = "";
		if (row != null) {
			displayName = (String) row.elementAt(fi[1].m_index);
		}
		m_binder.putLocal("sourceDisplayName", displayName);
	}

	public void setExternalItemPhysicalDisplay() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault")) {
			return;
		}
		m_service.doCodeEx("setExternalItemPhysicalDisplay", this);
	}

	public void checkContainerDepth() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault")) {
			return;
		}
		m_service.doCodeEx("checkContainerDepth", this);
	}

	public void validateExternalItemPhysicalValues() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault")) {
			return;
		}
		m_service.doCodeEx("validateExternalItemPhysicalValues", this);
	}

	public void transferExtItems() throws DataException, ServiceException
	{
		if (! m_service.isConditionVarTrue("IsExternalDefault") ) {
			return;
		}
		m_service.doCodeEx("transferExtItems", this);
	}

	public void prepareStorageChildrenQuery() throws DataException, ServiceException {
		if (! SharedObjects.getEnvValueAsBoolean("IsEvvoTiaInstalled", false)) {
			return;
		}

		m_service.doCodeEx("prepareStorageChildrenQuery", this);

	}

	public void setLocationDisplayResultSetValues() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsExternalDefault") ) {
			return;
		}
		m_service.doCodeEx("setLocationDisplayResultSetValues", this);
	}

	public void fixUpQueryPhysicalLocationValues() throws DataException, ServiceException {
		if (! m_service.isConditionVarTrue("IsEvvoTiaInstalled") ) {
			return;
		}
		m_service.doCodeEx("fixUpQueryPhysicalLocationValues", this);
	}

	public void getDispositionActionsList ()
	{
		boolean isExcludeCustom = DataUtils.getBoolean(m_binder, "isExcludeCustom", false);
		DataResultSet rset = ErmFilters.getDispositionActionsList(isExcludeCustom);
		m_binder.addResultSet("DispositionActionsListForExternal", rset);
	}

	public void getMarkCompleteActionsInDispositionActionsList()throws DataException {

		String externalAppName = m_binder.get("dSource");

		String dispositionActionsListResultSetName = externalAppName + "MarkCompleteDispositionActionsList";
		DataResultSet drset = SharedObjects.getTable(dispositionActionsListResultSetName);
		if (drset == null) {
			drset = new DataResultSet(new String[] {"dispositionActions", "dIsInfoOnly"});
		}

		m_binder.addResultSet(dispositionActionsListResultSetName, drset);

	}

	public void updateMarkCompleteActionsInDipositionActionsList() throws DataException, ServiceException
	{
		String externalAppName = m_binder.get("dSource");

		String dispositionActionsListResultSetName = externalAppName + "MarkCompleteDispositionActionsList";

		DataResultSet markCompletedispositionActionsForSource = (DataResultSet)m_binder.getResultSet(dispositionActionsListResultSetName);


		RmaExternalHandler.updateDispositionActionsList(markCompletedispositionActionsForSource, externalAppName);
		
		if (markCompletedispositionActionsForSource != null) {
			markCompletedispositionActionsForSource.first();
			//write the new disposition actions to the external data binder
			DataBinder exteranlBinder = loadExternalDataBinder();
			exteranlBinder.addResultSet(dispositionActionsListResultSetName, markCompletedispositionActionsForSource);
			saveExternalDataBinder(exteranlBinder);
		}			
	}

	public void checkAndUpdateMarkCompleteActionsList() throws DataException, ServiceException 
	{
		boolean isMarkCompleteAction = StringUtils.convertToBool(m_binder.get("dUserMarkComplete"), false);
		boolean isInfoOnly = StringUtils.convertToBool(m_binder.getAllowMissing("dIsInfoOnly"), false);
		if (isMarkCompleteAction) {
			String sourceName = m_binder.get("dSource");
			String dispAction = m_binder.get("dActionName");
			DataResultSet markCompleteDispositionActionsList = SharedObjects.getTable(sourceName + "MarkCompleteDispositionActionsList");
			if (markCompleteDispositionActionsList == null) {
				markCompleteDispositionActionsList = new DataResultSet(new String[] {"dispositionActions", "dIsInfoOnly"});
			}
			Vector newRow = new Vector();
			newRow.add(dispAction);
			if (isInfoOnly) {
				newRow.add("1");
			} else {
				newRow.add("0");
			}
			markCompleteDispositionActionsList.addRow(newRow);
			m_binder.addResultSet(sourceName + "MarkCompleteDispositionActionsList", markCompleteDispositionActionsList);

			updateMarkCompleteActionsInDipositionActionsList();

			NorraNoTables.loadDispositionActionsList(m_workspace);
		}
	}

	public void getDispositionActionsMetaDefinitionResultSet() throws DataException, ServiceException {

		DataResultSet  DispositionActionsMetaDefinition = 
									SharedObjects.getTable("DispositionActionsMetaDefinition");

		m_binder.addResultSet("ResultSetNeededToCreateCustomDispositionAction", DispositionActionsMetaDefinition);
	}

	public void exportExternalItems() throws DataException, ServiceException {

		Date lastModifiedDate;
		String lastModifiedDateStr = m_binder.getLocal("dLastModifiedDate");
		if (lastModifiedDateStr == null) {
			lastModifiedDateStr = LocaleUtils.formatODBC(new Date());
		} else {
			try {
				lastModifiedDate = m_binder.m_blDateFormat.parseDate(lastModifiedDateStr, null, null);
				lastModifiedDateStr = LocaleUtils.formatODBC(lastModifiedDate);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		Date exportEndDate;
		String exportEndDateStr = m_binder.getLocal("dLastModifiedEndDate");
		if (exportEndDateStr == null) {
			exportEndDateStr = LocaleUtils.formatODBC(new Date());
		} else {
			try {
				exportEndDate = m_binder.m_blDateFormat.parseDate(exportEndDateStr, null, null);
				exportEndDateStr = LocaleUtils.formatODBC(exportEndDate);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		String sourceName = m_binder.getLocal("dSource");
		m_binder.putLocal("dSource", sourceName);
		getExternalSourceInfo();
		String tableName = m_binder.getLocal("externalSource:tableName");
		String rmTableName = tableName + "RM";
		// quotes in the source name are doubled so it stays a single SQL literal
		String sqlSourceName = (sourceName == null) ? null : sourceName.replace("'", "''");
		String sql = "SELECT " + tableName + ".*," + rmTableName + ".*,  '" + sqlSourceName + "' AS dSource"
			+ " FROM " + tableName + "," + rmTableName
			+ " WHERE " + tableName + ".dID=" + rmTableName + ".dID "
			+ "AND dLastModifiedDate > " + lastModifiedDateStr
			+ "AND dLastModifiedDate < " + exportEndDateStr;

		ResultSet rset = m_workspace.createResultSetSQL(sql);
		if (rset.isEmpty()) {
			return;
		}

		rset.setDateFormat(LocaleResources.m_odbcFormat);

		ResultSet mrset = null;
		if (SharedObjects.getEnvValueAsBoolean("DisableFileResultSet", false) ) {
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			if (sourceName.equals("Physical")) {
				mrset = exportPhysicalItems(drset);
			} else {
				mrset = drset;
			}
		} else {
			FileResultSet frset = new FileResultSet();
			frset.copy(rset);
			if (sourceName.equals("Physical")) {
				mrset = exportPhysicalItems(frset);
			} else {
				mrset = frset;
			}
		}

		String sourceRsetName = "ExternalItems" + tableName;
		m_service.setCachedObject("exportQueryResults", mrset);
		PluginFilters.filter("postExternalItemsExport", m_workspace, m_binder, m_service);
		m_binder.addResultSet(sourceRsetName, mrset);
	}

	public ResultSet exportPhysicalItems(MutableResultSet mrset) throws DataException
	{
		Hashtable docInfoRowProps = new Hashtable();
		Hashtable docInfoRowValues = new Hashtable();
		Properties addedProps = new Properties();
		FileResultSet orderedSet = new FileResultSet();
		orderedSet.copyFieldInfo(mrset);
		for (mrset.first(); mrset.isRowPresent(); mrset.next()) {
			String docID = ResultSetUtils.getValue(mrset, "dID");
			Properties rowProps = mrset.getCurrentRowProps();
			Vector rowValues = mrset.getCurrentRowValues();
			docInfoRowProps.put(docID, rowProps);
			docInfoRowValues.put(docID, rowValues);
		}
		for (mrset.first(); mrset.isRowPresent(); mrset.next()) {
			String docID = ResultSetUtils.getValue(mrset, "dID");
			int counter = 0;
			exportPhysicalItem(docID, orderedSet, docInfoRowProps, docInfoRowValues, addedProps, counter);
		}
		return orderedSet;
	}

	public void exportPhysicalItem(String docID, MutableResultSet mrset, Hashtable docInfoRowProps, Hashtable docInfoRowValues, Properties addedProps, int counter)
		throws DataException
	{
		if ((docID.equals("")) || (docID.equals("-1")) || (addedProps.getProperty(docID) != null)) {
			return;
		}
		counter++;
		if (counter > 25) {
			throw new DataException("Unable to export physical items.  Recursive has occurred in the container paths.");
		}
		Properties docInfoProps = (Properties)docInfoRowProps.get(docID);
		Vector docInfoValues = null;
		if (docInfoProps == null) {
			String sql = "SELECT ExtItems.*, ExtItemsRM.*, 'Physical' AS dSource FROM ExtItems, ExtItemsRM WHERE ExtItems.dID = ExtItemsRM.dID AND ExtItems.dID = " + docID;
			ResultSet rset = m_workspace.createResultSetSQL(sql);
			if (rset.isEmpty()) {
				throw new DataException("The physical external item '" + docID + "' does not exist.");
			}

			rset.setDateFormat(LocaleResources.m_odbcFormat);

			DataResultSet infoSet = new DataResultSet();
			infoSet.copy(rset);
			docInfoProps = infoSet.getCurrentRowProps();
			docInfoValues = infoSet.getCurrentRowValues();
		} else {
			docInfoValues = (Vector)docInfoRowValues.get(docID);
		}
		String actualContainer = docInfoProps.getProperty("dActualContainer");
		exportPhysicalItem(actualContainer, mrset, docInfoRowProps, docInfoRowValues, addedProps, counter);
		String permContainer = docInfoProps.getProperty("dPermContainer");
		exportPhysicalItem(permContainer, mrset, docInfoRowProps, docInfoRowValues, addedProps, counter);
		mrset.addRow(docInfoValues);
		addedProps.put(docID, "1");
	}

	public void loadExternalSourceNameToOptionList() throws DataException, ServiceException
	{
		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String[] columns = {"dValue", "dKey", "dOption"};
		DataResultSet externalSourceOptionList = new DataResultSet(columns);
		for (drset.first(); drset.isRowPresent(); drset.next()) {
			boolean isActive = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "isActive"), false);
			if (isActive) {
				String sourceName = ResultSetUtils.getValue(drset, "sourceName");
				String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
				Vector v = new Vector(3);
				v.add(sourceName);
				v.add("ExternalSourceList");
				v.add(displayName);
				externalSourceOptionList.addRow(v);
			}
		}
		m_binder.addResultSet("ExternalSourceList", externalSourceOptionList);
	}
	
	private void handleDeleteApprovalForExternalItem(String dSource, String dID) throws DataException, ServiceException {

		if (dSource.equals("Physical")) {

			m_binder.putLocal("tempDID", dID);
			if (PluginFilters.filter("handleDeleteApprovalForPhyiscalItem", m_service.getWorkspace(), m_binder, m_service) != 0) 
				return;
		}
	}

	public void rmaHandleApprovedDeletedExternalItems() throws DataException, ServiceException {
		int nRev = NumberUtils.parseInteger(m_binder.getLocal("NumberOfRevisions"),0);
		if (nRev == 0) {
			int numParams = m_currentAction.getNumParams();
			for (int paramIndex = 0; paramIndex < 2; paramIndex++) {
				MutableResultSet recordSet = 
					RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, paramIndex, numParams);
				if (recordSet == null || recordSet.isEmpty()) {
					continue;
				}
				int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
				int sourceIndex = ResultSetUtils.getIndexMustExist(recordSet, "dSource");
				for (recordSet.first(); recordSet.isRowPresent(); recordSet.next()) {
					String dID = recordSet.getStringValue(idIndex);
					String dSource = recordSet.getStringValue(sourceIndex);
					handleDeleteApprovalForExternalItem(dSource, dID);
				}
			}
		}
	}

	public void rmaHandleDeletedExternalItems() throws DataException, ServiceException {
		int numParams = m_currentAction.getNumParams();
		for (int paramIndex = 0; paramIndex < 2; paramIndex++) {
			MutableResultSet recordSet = 
				RecordsProcessingUtils.rmaGetResultSetFromParam(m_binder, m_currentAction, paramIndex, numParams);
			if (recordSet == null || recordSet.isEmpty()) {
				continue;
			}
			int idIndex = ResultSetUtils.getIndexMustExist(recordSet, "dID");
			int sourceIndex = ResultSetUtils.getIndexMustExist(recordSet, "dSource");
			for (recordSet.first(); recordSet.isRowPresent(); recordSet.next()) {
				String dID = recordSet.getStringValue(idIndex);
				String dSource = recordSet.getStringValue(sourceIndex);
				handleDeleteApprovalForExternalItem(dSource, dID);
			}
		}
	}

	public void rmaHandleDeletedExternalItem() throws DataException, ServiceException {
		String dID = m_binder.getLocal("dID");
		String dSource = m_binder.getLocal("dSource");
		handleDeleteApprovalForExternalItem(dSource, dID);
	}

	public void loadExteranlDefaultValues() throws ServiceException, DataException {
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		DataBinder db = loadExternalSourceDataBinder(extSourceName);
		String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");
		if (defaultSecurityGroupName != null) {
			m_binder.putLocal("dSecurityGroup", defaultSecurityGroupName);
		}

		PluginFilters.filter("loadExteranlDefaultValues", m_workspace, m_binder, m_service);
	}

	public void markExternalFreezeUpdatedManually() throws DataException {
		boolean isFreeze = StringUtils.convertToBool(m_binder.get("IsFreeze"), true);
		String queryName = "UexternalFreezeStateManual";
		if (!isFreeze) {
			queryName = "UexternalUnFreezeStateManual";
		}
		m_workspace.execute(queryName, m_binder);
	}

	public void saveExternalFreezeFailedListResults()throws DataException {
	
		String sourceName = m_binder.getLocal("dSource");

		String oldRsetName = m_currentAction.getParamAt(0);
		oldRsetName = oldRsetName + "_" + sourceName;
		String rsetName = m_currentAction.getParamAt(1);
		DataResultSet drset = (DataResultSet)m_binder.removeResultSet(oldRsetName);
		m_binder.addResultSet(rsetName, drset);
		 
		String defaultFields = "dDocName,dLastRetrievedDate,dSourceFreezeError";
		SharedObjects.putEnvironmentValue("DefaultErmFreezeFailedSearchFields", defaultFields);
	}

	public void setAgentCapabilitiesSearch() throws DataException
	{
		ResultSet SourceSearchList = m_binder.getResultSet("SourceSearchList");
		if (SourceSearchList == null || SourceSearchList.isEmpty()) {
			return;
		}
		DataResultSet extSourceDef = SharedObjects.getTable("ExternalSource");
		if (extSourceDef == null || extSourceDef.isEmpty()) {
			return;
		}
		FieldInfo [] fi = ResultSetUtils.createInfoList(extSourceDef, new String[] {"sourceName", "agentCapabilities"}, true);
		while (SourceSearchList.isRowPresent()) {
			String sourceName = SourceSearchList.getStringValueByName("sourceName");
			Vector row = extSourceDef.findRow(fi[0].m_index, sourceName);
			if (row == null) {
				SourceSearchList.next();
				continue;
			}
			String agentCapabilities = (String)row.get(fi[1].m_index);
			if (agentCapabilities != null && agentCapabilities.length() > 0) {
				// capability bit flags of the agent
				int value = Integer.parseInt(agentCapabilities);
				if ((value & 1) != 0) {
					m_binder.putLocal((sourceName + ":agentPreserveRecords"), "1");
				}
				if ((value & 2) != 0) {
					m_binder.putLocal((sourceName + ":agentPreserveHolds"), "1");
				}
				if ((value & 4) != 0) {
					m_binder.putLocal((sourceName + ":agentDoRMActions"), "1");
				}
				if ((value & 8) != 0)  {
					m_binder.putLocal((sourceName + ":agentDoFederatedSearches"), "1");
				}
				if ((value & 0x10) != 0)  {
					m_binder.putLocal((sourceName + ":agentDoFulltextSearches"), "1");
				}
			}
			SourceSearchList.next();
		}
	}

	// setAgentCapabilitiesInfo
	public void setAgentCapabilitiesInfo()
		throws DataException
	{
		DataResultSet extSourceDef = SharedObjects.getTable("ExternalSource");
		if (extSourceDef == null || extSourceDef.isEmpty() == true)
		{
			return;
		}

		FieldInfo [] fi = ResultSetUtils.createInfoList(extSourceDef, 
			new String [] {"sourceName", "agentCapabilities"}, true);

		String sourceName = m_binder.getLocal("externalSource:sourceName");
		if (sourceName == null || sourceName.length() == 0)
		{
			sourceName = m_binder.getLocal("dSource");
		}
		if (sourceName == null || sourceName.length() == 0)
		{
			return;
		}
		
		m_binder.putLocal("sourceName", sourceName);
		
		Vector row = extSourceDef.findRow(fi[0].m_index, sourceName);
		if (row == null)
		{
			return;
		}

		String agentCapabilities = (String)row.get(fi[1].m_index);
		if (agentCapabilities != null && agentCapabilities.length() > 0)
		{
			int value = Integer.parseInt(agentCapabilities);
		
			if ((value & 1) != 0)
			{
				m_binder.putLocal(sourceName+":agentPreserveRecords", "1");
			}
			if ((value & 2) != 0)
			{
				m_binder.putLocal(sourceName+":agentPreserveHolds", "1");
			}
			if ((value & 4) != 0)
			{
				m_binder.putLocal(sourceName+":agentDoRMActions", "1");
			}
			if ((value & 8) != 0)
			{
				m_binder.putLocal(sourceName+":agentDoFederatedSearches", "1");
			}
			if ((value & 16) != 0)
			{
				m_binder.putLocal(sourceName+":agentDoFulltextSearches", "1");
			}
		}
	}

	// getFederatedSearchZipsListResultSet
	public void getFederatedSearchZipsListResultSet()
		throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		
		String [] fields = new String [] {"filename", "itemCount", "fileCount"};
		
		DataResultSet searchResultsList = new DataResultSet(fields);
		
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", sourceName);
		
		ResultSet rset = m_workspace.createResultSet("QfederatedSearchZipsBySource", db);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		
		drset.first();
		while (drset.isRowPresent())
		{
			Vector<String> row = new Vector<String>();
			row.add(drset.getStringValueByName("dDocName"));
			row.add(drset.getStringValueByName("itemCount"));
			row.add(drset.getStringValueByName("fileCount"));
			
			searchResultsList.addRow(row);
			drset.next();
		}
		
		m_binder.putLocal("numOfZips", searchResultsList.getNumRows()+"");
		m_binder.addResultSet("ZIPS_LIST", searchResultsList);
		
	}

	// downloadFederatedSearchZip
	public void downloadFederatedSearchZip()
		throws DataException, ServiceException
	{
		String filename = m_binder.getLocal("filename");
		m_binder.putLocal("dDocName", filename);
		
		m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
		
		DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
		
		// get descriptor
	    JaldeTro fs = m_service.m_fileStore;
	    Map map = new HashMap();
	    MapParameters params = new MapParameters(map);
	    map.put("RenditionId", "primaryFile");
	    Properties props = docInfo.getCurrentRowProps();
	    PropParameters pp = new PropParameters(props, params);
	    IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);

		String downloadFile = file.getProperty("path");
		downloadFile = FileUtils.fileSlashes(downloadFile);
		
		if (m_service instanceof FileService)
		{
			FileService fileService = (FileService)m_service;
			fileService.setFile(downloadFile);
			fileService.setDownloadName(filename+".zip");
			fileService.setDownloadFormat("application/zip");
			fileService.setSendFile(true);
		}
	}

	// saveArchiveTrackingData
	public void saveArchiveTrackingData(DataResultSet docInfoRS, String extSourceName, String dispID, 
		String dispAction, String archiveFileBase)
		throws DataException, ServiceException
	{
		// make sure there is a tracking file for this source and disposition ID
		DataBinder itemBinder = loadExternalData("externalretentionmanager/archive", "index");
			
		DataResultSet archiveDispList = (DataResultSet) itemBinder.getResultSet("archiveDispositions");
		
		if (archiveDispList == null)
		{
			archiveDispList = new DataResultSet(new String [] {"dSource", "dDispositionID",
				"dDispAction", "filename" });
		}

		int sourceIndex = ResultSetUtils.getIndexMustExist(archiveDispList, "dSource");
		int dispIdIndex = ResultSetUtils.getIndexMustExist(archiveDispList, "dDispositionID");
		int filenameIndex = ResultSetUtils.getIndexMustExist(archiveDispList, "filename");

		String dispositionTrackingFilename = null;
		
		String tempSource, tempDispID;
		for (archiveDispList.first(); archiveDispList.isRowPresent(); archiveDispList.next())
		{
			tempSource = archiveDispList.getStringValue(sourceIndex);
			tempDispID = archiveDispList.getStringValue(dispIdIndex);
			if (tempSource.equals(extSourceName) && tempDispID.equals(dispID))
			{
				dispositionTrackingFilename = archiveDispList.getStringValue(filenameIndex);
				break;
			}
		}
		
		if (dispositionTrackingFilename == null)
		{
			dispositionTrackingFilename = DataBinder.getNextFileCounter()+"";
			Vector row = new Vector();
			row.add(extSourceName);
			row.add(dispID);
			row.add(dispAction);
			row.add(dispositionTrackingFilename);
			archiveDispList.addRow(row);
			
			itemBinder.addResultSet("archiveDispositions", archiveDispList);
			
			saveExternalData(itemBinder, "externalretentionmanager/archive", "index");
		}
		
		// now add the archive file to the archive list

		itemBinder = loadExternalData("externalretentionmanager/archive", dispositionTrackingFilename);
		
		DataResultSet archiveList = (DataResultSet) itemBinder.getResultSet("archiveList");
		
		if (archiveList == null)
		{
			archiveList = new DataResultSet(new String [] {"filename" });
		}

		Vector row = new Vector();
		row.add(archiveFileBase);
		archiveList.addRow(row);
		
		itemBinder.addResultSet("archiveList", archiveList);
		
		saveExternalData(itemBinder, "externalretentionmanager/archive", dispositionTrackingFilename); 
		
		// now add the individual manifest to a file on this server
		
		itemBinder = new DataBinder();
		itemBinder.addResultSet("manifest", docInfoRS);
		
		saveExternalData(itemBinder, "externalretentionmanager/archive", archiveFileBase); 
	}

	// saveSearchTrackingData
	public void saveSearchTrackingData(String extSourceName, String searchTaskID, String searchItemCount, 
			String fileItemCount, boolean firstBlock, boolean hasMoreItems, String searchResultsFilePath)
		throws DataException, ServiceException, SimpleDatabaseException
	{
		if (searchResultsFilePath != null && searchResultsFilePath.length() > 0)
		{
			m_binder.addTempFile(searchResultsFilePath);
			searchResultsFilePath = FileUtils.fileSlashes(searchResultsFilePath);
		}
		
		// make sure the search exists for this source
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", extSourceName);
		ResultSet searches = m_workspace.createResultSet("QfederatedSearchSource", db);
		
		if (searches == null || searches.isEmpty() == true)
		{
			throw new ServiceException(
					LocaleResources.getString("csErmSearchDoesNotExist", null, searchTaskID));
		}
		
		String isSearchComplete = searches.getStringValueByName("isSearchComplete");
		if (StringUtils.convertToBool(isSearchComplete, false))
		{
			throw new ServiceException(
					LocaleResources.getString("csErmSearchWasCompleted", null, searchTaskID));
		}		
		
		if (firstBlock)
		{
			// this is a new search so delete any existing results/metadata
			// in simple DB
			deleteFederatedSearchZips(searchTaskID, extSourceName);
			
			deleteFederatedSearchMetadata(searchTaskID, extSourceName);
		}			
			
		// add this block of federated search results to the simple DB
		String extSearchDir = SharedObjects.getEnvironmentValue("ExternalSearchWorkingDirectory");
		
		if (extSearchDir == null || extSearchDir.length() == 0)
		{
			String dataDir = DirectoryLocator.getAppDataDirectory();
			extSearchDir = dataDir+"externalretentionmanager/search";
		}
		
		extSearchDir = FileUtils.directorySlashes(extSearchDir);
		
		String simpleDBDir = extSearchDir+"simple_db/";
		
		SimpleDBResultSet sdbrs = new SimpleDBResultSet(simpleDBDir, searchTaskID);
		
		sdbrs.connect();


		try
		{
			ZipFile zipFile = new ZipFile(searchResultsFilePath);
			ZipEntry zipEntry = zipFile.getEntry("metadata.xml");
			InputStream inputStream = zipFile.getInputStream(zipEntry);
			InputSource inputSource = new InputSource(inputStream);
			
			XMLReader xr = XMLReaderFactory.createXMLReader();
			// do not resolve external entities in the uploaded metadata
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	
			ErmExtMetaToSimpleDBSAXHandler handler = new ErmExtMetaToSimpleDBSAXHandler(sdbrs, extSourceName);
	
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
	
			xr.parse(inputSource);
		}
		catch (Exception e)
		{
			throw new DataException(
				LocaleResources.getString("csErmErrorParsingXmlFile", m_service), e); 
		}

		sdbrs.close();


		// build the name of the zip to check in on the server
		String dDocName = "FedSrchRes_"+searchTaskID+"_"+extSourceName+"_";
		if (firstBlock)
		{
			dDocName = dDocName+"1";
		}
		else
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", extSourceName);
			ResultSet rset = m_workspace.createResultSet("QfederatedSearchZipsBySource", db);
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			int count = drset.getNumRows();
			dDocName = dDocName+(count+1);
		}
		
		// make sure there is a zip tracking entry for this source and zip
		db = new DataBinder();
		db.putLocal("dDocName", dDocName);
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", extSourceName);
		db.putLocal("itemCount", searchItemCount);
		db.putLocal("fileCount", fileItemCount);
		m_workspace.execute("IfederatedSearchZip", db);
		
		m_binder.putLocal("dSource", extSourceName);
		Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
		checkinFederatedSearchResults(m_workspace, m_binder, "federatedsearch", dDocName, searchResultsFilePath);
		m_binder.setLocalData(oldLocalData); 
		
		if (hasMoreItems == false)
		{
			db = new DataBinder();
			db.putLocal("dSearchTaskID", searchTaskID);
			db.putLocal("dSource", extSourceName);
			m_workspace.execute("UmarkFederatedSearchComplete", db);
		}
		
		// check if the rev must be issued
		db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		db.putLocal("dSource", extSourceName);
		searches = m_workspace.createResultSet("QfederatedSearchSource", db);
		if (searches != null && searches.isEmpty() == false)
		{
			String notifySrcCompleteStr =
				SharedObjects.getEnvironmentValue("FederatedSearchNotifyOnSourceComplete");

			boolean notifySrcComplete =
				StringUtils.convertToBool(notifySrcCompleteStr, false);

			if (notifySrcComplete == false ||
					(notifySrcComplete == true &&
					hasMoreItems == false) )
			{
				revFederatedSearchTrackingFile(searchTaskID);
			}
		}
		else
		{
			// remove the entries from federated search zips table
			String query = "SELECT dDocName FROM FederatedSearchZips WHERE dSearchTaskID = '"
				+searchTaskID.replace("'", "''")+"'";
			ResultSet rset = m_workspace.createResultSetSQL(query);
			
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			
			drset.first();
			while (drset.isRowPresent())
			{
				dDocName = drset.getStringValueByName("dDocName");
				m_binder.putLocal("dDocName", dDocName);
				m_service.executeService("DELETE_BYNAME");
				
				query = "DELETE FROM FederatedSearchZips WHERE dDocName = '"+dDocName.replace("'", "''")+"'";
				m_workspace.executeSQL(query);
				
				drset.next();
			}
			
			throw new ServiceException(
					LocaleResources.getString("csErmSearchDoesNotExist", null, searchTaskID));
		}
		
	}

	// getDispActionServicesAndFieldsList
	public void getDispActionServicesAndFieldsList()
	{
		ResultSet rset = (ResultSet)
			SharedObjects.getTable("DispActionServicesAndFieldsList");

		m_binder.addResultSet("DispActionServicesAndFieldsList", rset);
	}

	// getSearchQueryResultSet
	public void getSearchQueryResultSet()
		throws DataException, ServiceException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
	
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
	
		ResultSet rset = m_workspace.createResultSet("QfederatedSearchCriteria", db);
		DataResultSet searchQuery = new DataResultSet();
		searchQuery.copy(rset);
	
		renameFederatedSearchCriteriaFields(searchQuery);
	
		if (searchQuery != null)
		{
			m_binder.addResultSet("SearchQuery", searchQuery);
		}
	}

	//	getInternalFedSearchResults
	public void getInternalFedSearchResults()
		throws DataException, ServiceException, IOException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String queryText = new zendatra.server.WhereQuerySanitizer().sanitizeQueryText(m_binder.getLocal("QueryText"));
		
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		
		ResultSet result = m_workspace.createResultSet("QfederatedSearch", db);
		
		String searchTaskName = result.getStringValueByName("searchTaskName");
		m_binder.putLocal("searchTaskName", searchTaskName);
		
		String isIncludeContentStr =
				result.getStringValueByName("isIncludeContent");
		
		boolean isIncludeContent =
			StringUtils.convertToBool(isIncludeContentStr, false);
		
		String sql = "SELECT DocMeta.*, Revisions.*, Documents.* FROM DocMeta INNER JOIN Revisions ON DocMeta.dID = Revisions.dID INNER JOIN Documents ON DocMeta.dID = Documents.dID WHERE (Revisions.dStatus <> 'DELETED') AND (Documents.dIsPrimary <> 0)";
		if (queryText != null && queryText.length() > 0)
		{
			sql += " AND "+queryText;
		}

		ResultSet rset = m_workspace.createResultSetSQL(sql);
		//Flag the result set with a UTC format
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);    
	    
        StreamResultSetWriter srsWriter = new StreamResultSetWriter();
        
        srsWriter.writeHDAHeader();
        
        DataBinder propsDB = new DataBinder();

        // Set date format in properties
        propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
        srsWriter.writeHDAProperties(propsDB);
        
        srsWriter.writeRSHeader("SearchResults", rset);
        srsWriter.writeRSRows(rset);
        srsWriter.writeRSEnd();
        
        String srsFilepath = srsWriter.getFilepath();
		int srsNumItems = srsWriter.getNumRows();

		srsWriter.close();
		
		StreamResultSet streamRS = new StreamResultSet();
		streamRS.initStandAlone(srsFilepath, "SearchResults", propsDB);

		int i = 0;
		int chunkSize = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 1000);
		int searchItemCountInt = 0;
		boolean createZip = false;
		boolean firstBlock = true;
		boolean hasMoreItems = true;
		
		DataResultSet drset = new DataResultSet();
		drset.copyFieldInfo(streamRS);
		
		streamRS.first();
		while (streamRS.isRowPresent())
		{
			Vector row = streamRS.getCurrentRowValues();
			drset.addRow(row);
			
			i++;
			int remainder = i % chunkSize;

			if (i == srsNumItems)
			{
				searchItemCountInt = remainder;
				createZip = true;
				hasMoreItems = false;
			}
			
			if (remainder == 0)
			{
				searchItemCountInt = chunkSize;
				createZip = true;
			}
			
			if (createZip)
			{
				RecordsProcessingUtils.removeDuplicateFieldsFromDataResultSet(drset);
				
				String resultsInfo [] =
					generateInternalFedSearchResultsFile(drset, isIncludeContent, null);
				String zipFilePath = resultsInfo[0];
				String fileItemCount = resultsInfo[1];
			
				String searchItemCount = Integer.toString(searchItemCountInt);
				saveSearchTrackingData("CS", searchTaskID, searchItemCount, fileItemCount, firstBlock, hasMoreItems, zipFilePath);
				
				firstBlock = false;
				createZip = false;
				searchItemCountInt = 0;
				
				drset = new DataResultSet();
				drset.copyFieldInfo(streamRS);
			}
			
			streamRS.next();
		}
	}
	
	// generateInternalFedSearchResultsFile
	protected String [] generateInternalFedSearchResultsFile(DataResultSet searchResults,
		boolean isIncludeContent, String zipFilePath)
		throws ServiceException, IOException
	{
		DataResultSet excludeList = new DataResultSet();
		excludeList.copy((ResultSet)SharedObjects.getTable("ExternalExcludeMetaDataFields"));

        FieldInfo info = new FieldInfo();
        excludeList.getFieldInfo("dName", info);
        excludeList.findRow(info.m_index, "dID");
        excludeList.deleteCurrentRow();

        String [] list = new String [excludeList.getNumRows()];
        int i = 0;

        for (excludeList.first(); excludeList.isRowPresent(); excludeList.next())
        {
        	list[i++] = excludeList.getStringValueByName("dName");
        }

		searchResults.removeFields(list);
        
		int numFields = searchResults.getNumFields();
		String[] fieldNames = new String[numFields];
		for (int j=0; j<numFields; j++)
		{
			fieldNames[j] = searchResults.getFieldName(j);
		}
		
		StringBuffer xmlMetadata = new StringBuffer();
		xmlMetadata.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n");
		
		for (searchResults.first(); searchResults.isRowPresent(); searchResults.next())
		{
			xmlMetadata.append("\t<item>\n");
			
			for (int k=0; k<numFields; k++)
			{
				// escape XML markup characters in the field value
				String value = searchResults.getStringValueByName(fieldNames[k]);
				if (value != null)
				{
					value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				}
				xmlMetadata.append("\t\t<"+fieldNames[k]+">"+
					value+
					"</"+fieldNames[k]+">\n");
			}
			xmlMetadata.append("\t\t<objectIcon>tree_icon_item.gif</objectIcon>\n");
			if (isIncludeContent)
			{
				String dID = searchResults.getStringValueByName("dID");
				String dExtension = searchResults.getStringValueByName("dExtension");
				
				xmlMetadata.append("\t\t<filename>"+dID+"."+dExtension+"</filename>");
			}
			xmlMetadata.append("\t</item>\n");
		}
		
		xmlMetadata.append("</metadata>");
		
		// create temp file with XML metadata
		String tempFilePath = DataBinder.m_tempDir+DataBinder.getNextFileCounter();
		m_binder.addTempFile(tempFilePath);
		
		File tempFile = new File(tempFilePath);
		
		Writer writer = FileUtils.openDataWriter(tempFile);
		writer.write(xmlMetadata.toString());
		writer.close();
		
		// create the search results zip file
		if (zipFilePath == null || zipFilePath.length() == 0)
		{
			zipFilePath = DataBinder.m_tempDir+DataBinder.getNextFileCounter();
		}
		
		File zipFile = new File(zipFilePath);
		
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		
		// add metaDataFile to zip
		RecordsProcessingUtils.rmaAddFileToArchive("", "metadata.xml", tempFile, zos);
		
		//
		// add primary files to zip
		//
		int fileItemCount = 0;
		if (isIncludeContent)
		{
			for (searchResults.first(); searchResults.isRowPresent(); searchResults.next())
			{
				String dID = searchResults.getStringValueByName("dID");
				String dExtension = searchResults.getStringValueByName("dExtension");
				
				String filename = dID+"."+dExtension;
				
				try
				{
					// get descriptor
					JaldeTro fs = m_service.m_fileStore;
					Map map = new HashMap();
					MapParameters params = new MapParameters(map);
					map.put("RenditionId", "primaryFile");
					Properties props = searchResults.getCurrentRowProps();
					PropParameters pp = new PropParameters(props, params);
					IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
					
					InputStream in = fs.getInputStream(file, null);
			    	ZipFunctions.addStream(filename, in, zos);
			    	
			    	fileItemCount++;
				}
				catch (Exception e)
				{
					IdcMessage msg = new IdcMessage(
						"csErmUnableToAddContentToFedSrchZipFile", new Object[] { filename });
					Report.error("erm", e, msg);
				}
			}
		}
		
		// cleanup
		zos.close();
		fos.close();
		
		return new String [] { zipFilePath, Integer.toString(fileItemCount) };
	}

	/**
	 * Used to get the Physical federated search results from the ExtItems and ExtItemsRM tables and
	 * saves them in zipped blocks together with the search tracking data.
	 */
	public void getPhysicalFedSearchResults() throws DataException, ServiceException, IOException, SimpleDatabaseException
	{
		String searchTaskID = m_binder.getLocal("dSearchTaskID");
		String queryText = new zendatra.server.WhereQuerySanitizer().sanitizeQueryText(m_binder.getLocal("QueryText"));

		// create binder
		DataBinder db = new DataBinder();
		db.putLocal("dSearchTaskID", searchTaskID);
		ResultSet result = m_workspace.createResultSet("QfederatedSearch", db);
		String searchTaskName = result.getStringValueByName("searchTaskName");
		m_binder.putLocal("searchTaskName", searchTaskName);

		// get the search results
		String sql = "SELECT ExtItems.*, ExtItemsRM.* FROM ExtItems INNER JOIN ExtItemsRM on ExtItems.dID=ExtItemsRM.dID";
		if (queryText != null && queryText.length() > 0)
		{
			sql = sql + " WHERE " + queryText;
		}
		ResultSet rset = m_workspace.createResultSetSQL(sql);
		rset.setDateFormat(LocaleResources.m_utcOdbcFormat);

		// copy the resultset to StreamResultSet object
		StreamResultSetWriter srsWriter = new StreamResultSetWriter();
		srsWriter.writeHDAHeader();

		// make and set binder properties in writer
		DataBinder propsDB = new DataBinder();
		propsDB.m_blDateFormat = LocaleResources.m_utcOdbcFormat;
		srsWriter.writeHDAProperties(propsDB);

		// write the resultset
		srsWriter.writeRSHeader("SearchResults", rset);
		srsWriter.writeRSRows(rset);
		srsWriter.writeRSEnd();
		String srsFilepath = srsWriter.getFilepath();
		int srsNumItems = srsWriter.getNumRows();
		srsWriter.close();

		// read stream to it's own resultset object
		StreamResultSet streamRS = new StreamResultSet();
		streamRS.initStandAlone(srsFilepath, "SearchResults", propsDB);

		int i = 0;
		int chunkSize = SharedObjects.getEnvironmentInt("RmaMaxNumRsetCopy", 1000);
		int searchItemCountInt = 0;
		boolean createZip = false;
		boolean firstBlock = true;
		boolean hasMoreItems = true;

		DataResultSet drset = new DataResultSet();
		drset.copyFieldInfo(streamRS);

		// copy smaller resultsets to memory
		streamRS.first();
		while (streamRS.isRowPresent())
		{
			Vector row = streamRS.getCurrentRowValues();
			drset.addRow(row);
			i++;

			// determine if the chunkSize had been met
			int remainder = i % chunkSize;

			// check if this is the end of resultset
			// if it is, determine how many items are left in resultset
			if (i == srsNumItems)
			{
				searchItemCountInt = remainder;
				createZip = true;
				hasMoreItems = false;
			}

			// check if chunkSize had been met
			if (remainder == 0)
			{
				searchItemCountInt = chunkSize;
				createZip = true;
			}

			// write out the data file
			if (createZip)
			{
				// inform system to remove duplicate fields from result set
				RecordsProcessingUtils.removeDuplicateFieldsFromDataResultSet(drset);

				// make and write the xml metadata
				String zipFilePath = generatePhysicalFedSearchResultsFile(drset, null);
				String searchItemCount = Integer.toString(searchItemCountInt);

				saveSearchTrackingData("Physical", searchTaskID, searchItemCount, "0", firstBlock, hasMoreItems, zipFilePath);
				firstBlock = false;
				
				createZip = false;
				searchItemCountInt = 0;

				// reset resultset object
				drset = new DataResultSet();
				drset.copyFieldInfo(streamRS);
			}
			streamRS.next();
		}
	}

	protected String generatePhysicalFedSearchResultsFile(DataResultSet searchResults, String zipFilePath) throws ServiceException, IOException
	{
		// remove nonessential fields
		DataResultSet excludeList = SharedObjects.getTable("ExternalExcludeMetaDataFields");
		String[] list = new String[excludeList.getNumRows()];
		int i = 0;
		excludeList.first();
		while (excludeList.isRowPresent())
		{
			list[i++] = excludeList.getStringValueByName("dName");
			excludeList.next();
		}
		searchResults.removeFields(list);

		// construct array of field names remaining in the result set
		int numFields = searchResults.getNumFields();
		String[] fieldNames = new String[numFields];
		for (int j = 0; j < numFields; j++)
		{
			fieldNames[j] = searchResults.getFieldName(j);
		}

		// construct xml metadata
		StringBuffer xmlMetadata = new StringBuffer();
		xmlMetadata.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<metadata>\n");
		searchResults.first();
		while (searchResults.isRowPresent())
		{
			// crawl through the rows
			xmlMetadata.append("\t<item>\n");
			for (int k = 0; k < numFields; k++)
			{
				String value = searchResults.getStringValueByName(fieldNames[k]);

				xmlMetadata.append("\t\t<" + fieldNames[k] + ">" + value + "</" + fieldNames[k] + ">\n");

				// add objectIcon property to xml
				if (fieldNames[k].equals("dExtObjectType"))
				{
					xmlMetadata.append("\t\t<objectIcon>storage_" + value.toLowerCase() + "_sm_closed.gif</objectIcon>\n");
				}
			}
			xmlMetadata.append("\t</item>\n");
			searchResults.next();
		}
		xmlMetadata.append("</metadata>");
		String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
		m_binder.addTempFile(tempFilePath);
		File tempFile = new File(tempFilePath);
		Writer writer = FileUtils.openDataWriter(tempFile);
		writer.write(xmlMetadata.toString());
		writer.close();

		// create the archive
		zipFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
		File zipFile = new File(zipFilePath);
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		RecordsProcessingUtils.rmaAddFileToArchive("", "metadata.xml", tempFile, zos);
		zos.close();
		fos.close();
		return zipFilePath;
	}

	/**
	 * Runs the incomplete federated search tasks for the internal and Physical sources. <br>
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void runScheduledSearches() throws ServiceException, DataException
	{
		if (m_isSearchRunning)
		{
			m_isRerunSearch = true;
			return;
		}

		try
		{
			m_isSearchRunning = true;

			do
			{
				m_isRerunSearch = false;

				// retrieve all the items which match the internal criteria
				DataBinder db = new DataBinder();
				db.putLocal("dSource", "CS");
				db.putLocal("isSearchComplete", "0");

				ResultSet rset = m_workspace.createResultSet("QfederatedSearchSourceBySourceAndComplete", db);
				DataResultSet drset = new DataResultSet();
				drset.copy(rset);
				drset.first();

				while (drset.isRowPresent())
				{
					String dSearchTaskID = drset.getStringValueByName("dSearchTaskID");
					String dDocAuthor = drset.getStringValueByName("dDocAuthor");
					try
					{
						// retrieve all the items for this search task
						m_binder.putLocal("dSearchTaskID", dSearchTaskID);
						RecordsProcessingUtils.executeService(m_workspace, "GET_INTERNAL_SEARCH_RESULTS", m_binder, dDocAuthor);
					}
					catch (Exception e)
					{
						String msg = "Federated search " + dSearchTaskID + " failed on internal source: ";
						SystemUtils.err(e, msg);
					}
					drset.next();
				}

				// retrieve all the items which match the physical criteria
				db = new DataBinder();
				db.putLocal("dSource", "Physical");
				db.putLocal("isSearchComplete", "0");

				rset = m_workspace.createResultSet("QfederatedSearchSourceBySourceAndComplete", db);
				drset = new DataResultSet();
				drset.copy(rset);
				drset.first();

				while (drset.isRowPresent())
				{
					String dSearchTaskID = drset.getStringValueByName("dSearchTaskID");
					String dDocAuthor = drset.getStringValueByName("dDocAuthor");
					try
					{
						// retrieve all the items for this search task
						m_binder.putLocal("dSearchTaskID", dSearchTaskID);
						RecordsProcessingUtils.executeService(m_workspace, "GET_PHYSICAL_SEARCH_RESULTS", m_binder, dDocAuthor);
					}
					catch (Exception e)
					{
						String msg = "Federated search " + dSearchTaskID + " failed on Physical source: ";
						SystemUtils.err(e, msg);
					}
					drset.next();
				}
			} while (m_isRerunSearch);
		}
		finally
		{
			m_isSearchRunning = false;
		}
	}

    public void validateFederatedSearchNotEmpty() throws ServiceException, DataException
	{
		String criteriaName = m_currentAction.getParamAt(0);
		String fullTextName = m_currentAction.getParamAt(1);
		String criteria = m_binder.getLocal(criteriaName);
		String fullText = m_binder.getLocal(fullTextName);
		
		if (criteria != null && fullText != null)
		{
			if (criteria.length() == 0 && fullText.length() == 0)
				throw(new ServiceException(LocaleResources.getString("csErmSearchTextIsEmpty", m_service)));
		}
		else
			throw(new ServiceException(LocaleResources.getString("csErmSearchTextNotFound", m_service)));
	}
    
    /**
     * Do the validation of the Rma Fields for the selected range of sources
     * 1. First collect the mapped Rma Fields of each external source from its "Map" table
     * 2. If any one of the searched fields is not mapped for one of the sources, a ServiceException is thrown
     * @throws ServiceException 
     * @throws DataException 
     */
    public void validateMapFieldsForSources() throws ServiceException, DataException
    {
        String sourceListName = m_currentAction.getParamAt(0); // This is the field name, whose value will give list of sources...something like sourceList=CS,Physical
        String resultSetName = m_currentAction.getParamAt(1); // This is the field name ,whose value will give list of RMA fields
        
        DataResultSet searchRS = (DataResultSet)m_binder.getResultSet(resultSetName);
        String errMsg = "";
        
        if (searchRS == null || searchRS.isEmpty())
        	return;

        String sourceList = m_binder.getLocal(sourceListName);
        if (sourceList == null || sourceList.length() <= 0)
        	return;
        
        Vector dSourceVec = StringUtils.parseArrayEx(sourceList, ',', '^', true);
        DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);
		HashMap mappedFieldsMap = new HashMap();
		
		for (int i = 0; i < dSourceVec.size(); i++)
		{
			String sourceName = (String)dSourceVec.elementAt(i);
			if (sourceName.equalsIgnoreCase("CS") || sourceName.equalsIgnoreCase("Physical"))
				continue;
			
			externalSourceRS.findRow(fi.m_index, sourceName);
			String searchEngines = externalSourceRS.getStringValueByName("federatedSearchEngines");
			String sesMapping = externalSourceRS.getStringValueByName("sesMapping");
			String[][] map = ErmSESHandler.convertMappingStringToArray(sesMapping);
			String sesOnly = externalSourceRS.getStringValueByName("sesOnly");

			DataResultSet drset = SharedObjects.getTable(sourceName + "Map");
			if (drset == null || drset.isEmpty())
				continue;
			
			String mappedFields = "";
			drset.first();
			while (drset.isRowPresent())
			{
				String fieldName = ResultSetUtils.getValue(drset, "rmField");
				boolean isMapped = true;
				if (searchEngines != null && searchEngines.length() > 0)
				{
					int engineValue = Integer.parseInt(searchEngines);
					if ((engineValue & 2) != 0)
					{
						String mappedName = ResultSetUtils.getValue(drset, "externalField");
						int colIndex = StringUtils.convertToBool(sesOnly, false) ? 0 : 2;
						isMapped = false;
						for (int j = 0; j < map.length; j++)
						{
							if (map[j][colIndex].equals(mappedName))
							{
								isMapped = true;
								break;
							}
						}
					}
				}
				if (isMapped)
					mappedFields += "," + fieldName + ",";
				drset.next();
			}
			mappedFieldsMap.put(sourceName, mappedFields);
		}		
        
        searchRS.first();
        
        while (searchRS.isRowPresent())
        {
        	String fieldName = ResultSetUtils.getValue(searchRS, "field");
        	
        	if (fieldName.equals("FullTextValue"))	// Handling This Case In GET_CLIENT_SEARCH_RESULTS Service
        	{
        		searchRS.next();
        		continue;
        	}
        	if (fieldName.equals("dDocName") ||	  // Don't need to verify below fields
       			fieldName.equals("dLongName"))
        	{
        		searchRS.next();
        		continue;
        	}
        	if (!isFieldMappped(fieldName, dSourceVec, mappedFieldsMap))
        	{
        		DataResultSet drset = SharedObjects.getTable("ExtItemsMetaDefinition");
        		int index = ResultSetUtils.getIndexMustExist(drset, "dName");
        		Vector row = drset.findRow(index, fieldName);
        		if (row == null)
        		{
        			drset = SharedObjects.getTable("ExtItemsRMMetaDefinition");
        			index = ResultSetUtils.getIndexMustExist(drset, "dName");
        			row = drset.findRow(index, fieldName);
        		}
        		String caption = "";
        		if (row != null)
        	        caption = ResultSetUtils.getValue(drset, "dCaption");
        		errMsg = LocaleUtils.encodeMessage("csFieldIsNotMappedForSource", null, LocaleResources.getString(caption, m_service), (String)mappedFieldsMap.get("unMappedForSource"));
        		throw(new ServiceException(errMsg));
        	}
        	searchRS.next();
        }
	}

    protected boolean isFieldMappped(String fieldName, Vector sourceList, HashMap mappedFields)
	{
		for (int i = 0; i < sourceList.size(); i++)
		{
			String sourceName = (String)sourceList.elementAt(i);
			if (sourceName.equalsIgnoreCase("CS") || sourceName.equalsIgnoreCase("Physical"))
				continue;
			String mappedFieldsStr = (String)mappedFields.get(sourceName);
			// a source without a map table has no mapped fields
			if (mappedFieldsStr == null || mappedFieldsStr.indexOf("," + fieldName + ",") < 0)
			{
				mappedFields.put("unMappedForSource", sourceName);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the agentCapabilities bit value for the given capability name, or 0 if it is unknown.
	 * 
	 * @param capability the capability name.
	 * @return the capability bit value.
	 */
	protected int getCapabilityValue(String capability)
	{
		if (capability.equalsIgnoreCase("m_agentPreserveRecords"))
			return 1;
		if (capability.equalsIgnoreCase("m_agentPreserveHolds"))
			return 2;
		if (capability.equalsIgnoreCase("m_agentPreserveHolds"))
			return 2;
		if (capability.equalsIgnoreCase("m_agentDoFederatedSearches"))
			return 8;
		if (capability.equalsIgnoreCase("m_agentDoFulltextSearches"))
			return 16;

		return 0;
	}

    public void getSourcesNameWithCapabilities() throws DataException, ServiceException 
	{
		Vector capVec = m_currentAction.getParams();
		
		int[] capabilities = new int[capVec.size()];
		
		for (int i = 0; i < capVec.size(); i++)
		{
			String capability = (String)capVec.elementAt(i);
			capabilities[i] = getCapabilityValue(capability);
		}
		
		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String [] sourceNameList = new String[capVec.size()];
		String [] sourceDisplayNameList = new String[capVec.size()];
		
		for (int i = 0; i < capVec.size(); i++)
		{
			sourceNameList[i] = "";
			sourceDisplayNameList[i] = "";
		}

		drset.first();
		while(drset.isRowPresent())
		{
			String dSource = ResultSetUtils.getValue(drset, "sourceName");
			String capabilityStr = ResultSetUtils.getValue(drset, "agentCapabilities");
			String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
			int capability = NumberUtils.parseInteger(capabilityStr, 0);
			
			for (int i = 0; i < capVec.size(); i++)
			{
				if ((capabilities[i] & capability) > 0)
				{
					if (sourceNameList[i].length() > 0)
					{
						sourceNameList[i] = sourceNameList[i] + "," + dSource;
						sourceDisplayNameList[i] = sourceDisplayNameList[i] + "," + displayName;
					}
					else
					{
						sourceNameList[i] = dSource;
						sourceDisplayNameList[i] = displayName;
					}
				}
			}
			
			drset.next();
		}

		for (int i = 0; i < capVec.size(); i++)
		{
			String capability = (String)capVec.elementAt(i);
			String sourceList = sourceNameList[i];
			String sourcesDisplayNameList = sourceDisplayNameList[i];
			if (sourceList != null &&	sourceList.length() > 0)
			{
				m_binder.putLocal(capability + ":sourcesList", sourceList);
				m_binder.putLocal(capability + ":sourcesDisplayNameList", sourcesDisplayNameList);
			}
			else
			{
				m_binder.putLocal(capability + ":sourcesList", "");
				m_binder.putLocal(capability + ":sourcesDisplayNameList", "");
			}
		}
	}

    public void getSourcesNameWithFederatedSearchEngine() throws DataException, ServiceException 
	{
		Vector engines = m_currentAction.getParams();

		DataResultSet drset = SharedObjects.getTable("ExternalSource");
		String [] sourceNameList = new String[engines.size()];
		String [] sourceDisplayNameList = new String[engines.size()];
		
		for (int i = 0; i < engines.size(); i++)
		{
			sourceNameList[i] = "";
			sourceDisplayNameList[i] = "";
		}

		drset.first();
		while(drset.isRowPresent())
		{
			String dSource = ResultSetUtils.getValue(drset, "sourceName");
			String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
			String searchEngines = ResultSetUtils.getValue(drset, "federatedSearchEngines");
			
			if (searchEngines != null && searchEngines.length() > 0)
			{
				int engineValue = Integer.parseInt(searchEngines);
				for (int i = 0; i < engines.size(); i++)
				{
					if ((engines.elementAt(i).equals("native") && (engineValue & 1) != 0) ||
							(engines.elementAt(i).equals("ses") && (engineValue & 2) != 0))
					{
						if (sourceNameList[i].length() > 0)
						{
							sourceNameList[i] = sourceNameList[i] + "," + dSource;
							sourceDisplayNameList[i] = sourceDisplayNameList[i] + "," + displayName;
						}
						else
						{
							sourceNameList[i] = dSource;
							sourceDisplayNameList[i] = displayName;
						}
					}
				}
			}			
			drset.next();
		}

		for (int i = 0; i < engines.size(); i++)
		{
			String engine = (String)engines.elementAt(i);
			String sourceList = sourceNameList[i];
			String sourcesDisplayNameList = sourceDisplayNameList[i];
			if (sourceList != null &&	sourceList.length() > 0)
			{
				m_binder.putLocal(engine + ":sourcesList", sourceList);
				m_binder.putLocal(engine + ":sourcesDisplayNameList", sourcesDisplayNameList);
			}
			else
			{
				m_binder.putLocal(engine + ":sourcesList", "");
				m_binder.putLocal(engine + ":sourcesDisplayNameList", "");
			}
		}
	}

    /**
     * Generate a random string used for the wizard page filename.
     */
	public void generateWizardPageFilename()
	{
		long random = NumberUtils.getRandomLong(true);
		String filename = String.valueOf(random);
		m_binder.putLocal("wizardFile", filename);
	}

	/**
	 * Add the internal source to the list of external sources.
	 *
	 * @param externalSources Resultset containing all the external sources.
	 * @throws DataException
	 * @throws ServiceException
	 */
	static public void loadInternalExternalSourcesRS(DataResultSet externalSources) throws DataException, ServiceException
	{
		// create the resultset to hold both internal and external source
		DataResultSet internalExternaldrset = SharedObjects.getTable("InternalSource");

		int index = ResultSetUtils.getIndexMustExist(internalExternaldrset,"sourceDisplayName");
		internalExternaldrset.setCurrentValue(index, SharedObjects.getEnvironmentValue("InstanceMenuLabel"));
		internalExternaldrset.merge("sourceName", externalSources, false);

		SharedObjects.putTable("InternalExternalSources", internalExternaldrset);
	}

	/**
	 * Check in a file to the content server which contains the federated search results in a zip
	 * file.
	 *
	 * @param db The binder used for the check in.
	 * @param triggerValue The value set as the profile trigger.
	 * @param dDocName The document name of the checked in file.
	 * @param searchResultsFilePath The path to the zip file which contains the search results.
	 * @throws ServiceException
	 * @throws DataException 
	 */
	public static void checkinFederatedSearchResults(Workspace ws, DataBinder db, String triggerValue, String dDocName, String searchResultsFilePath) throws ServiceException, DataException
	{
		// set values to zip file binder
		db.putLocal("xRMProfileTrigger", triggerValue);
		db.putLocal("dDocName", dDocName);
		db.putLocal("dDocAuthor", db.getLocal("dUser"));
		db.putLocal("dDocTitle", "Federated Search Results - " + db.getLocal("searchTaskName"));
		db.putLocal("dDocType", "SYSTEM");
		db.putLocal("dSecurityGroup", "RecordsGroup");
		String defCat = SharedObjects.getEnvironmentValue("FederatedSearchDefaultCategory");
		String defFol = SharedObjects.getEnvironmentValue("FederatedSearchDefaultFolder");
		if (defCat != null && defCat.length() > 0)
		{
			db.putLocal("xCategoryID", defCat);
		}
		else if (defFol != null && defFol.length() > 0)
		{
			db.putLocal("xFolderID", defFol);
		}
		db.putLocal("primaryFile", dDocName + ".zip");
		db.putLocal("primaryFile:path", searchResultsFilePath);
		db.addTempFile(searchResultsFilePath);

		// checkin the FederatedSearchResults
		CUCommonUtils.executeService(ws, "CHECKIN_NEW", db);
	}

	/**
	 *  Method checks if there exists any items in the basket and removes these items from the basket.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void removeItemsFromTheBasket() throws DataException, ServiceException
	{
		String numTopicStrings = m_binder.getLocal("numTopics");
		String topicString = m_binder.getLocal("topicString1");

		if (numTopicStrings == null || numTopicStrings.length() == 0 || topicString == null || topicString.length() == 0)
			return;

		// strip a trailing comma from the topic string
		if (topicString.substring(topicString.length() - 1).equals(","))
			topicString = topicString.substring(0, topicString.length() - 1);

		if (topicString.indexOf("Empty") == -1)
		{
			// there is some items in the basket
			// remove the items from the basket by setting the topicstring with the delete option
			String targetBasketID = m_binder.get("cpdBasketID");
			String newNumTopics = "1";
			String newTopicString = "deleteRows:content_basket:" + targetBasketID + ":" + topicString + ":";
			m_binder.putLocal("numTopics", newNumTopics);
			m_binder.putLocal("topicString1", newTopicString);
		}
		else
		{
			m_binder.putLocal("numTopics", "0");
			m_binder.putLocal("topicString1", "");
		}
	}

    /*
     * Removes a deleted external item from users' content baskets, copies check-in-similar fields into
     * local data, and checks in or revises a tracking document for a federated search task. Basket
     * cleanup groups the item's basket links by user and basket, sends one batch of profile topic
     * edits per user, and then deletes the link rows. The static methods keep two shared tables up to
     * date when ErmEnableExternalBatchMonitoring is on: ExternalBatchesInfo, with one row per batch,
     * and ErmBatchStatusCounts, with totals per source and batch type. Batches are added as pending,
     * marked started and then complete or failed, which moves their counts out of pending, and the
     * batch rows are finally written to the database and cleared.
     */
    
    /**
     * Removes every basket link to the external item named by the binder's dID and the given
     * source, first from each affected user's profile basket topic and then from the link table,
     * and does nothing unless the Components table lists ContentFolios as enabled.
     */
    @SuppressWarnings("unchecked")
	protected void deleteExternalQuavaZaItems(String source) throws ServiceException, DataException
    {
    	// findValue returns the status column of the row whose name is ContentFolios, or null when
    	// there is no such row, and the null check below covers that.
    	DataResultSet enabledComponents = SharedObjects.getTable("Components");
        String status = ResultSetUtils.findValue(enabledComponents,"name",
         "ContentFolios","status");
        // this is checked just in case the Folios component has not been
        // installed.
        if( status != null && status.equalsIgnoreCase("enabled") )
        {
            // The item being deleted may be a member of a user's basket.
            // 1. find all cpd's for user's that have this item included
            //  2. delete them from the basket
            // 3. update the cpd for that user

            Report.trace("folios","Item being deleted check for cpd membership.",null);
            // retrieve all basket ids for this item
            Properties props = new Properties();
            props.put("dCpdBasketLinkType","external");
            // The item id has the form cb_<dID>_1_<source>, so dID 42 with source XYZ gives
            // cb_42_1_XYZ; these same props select the links here and are reused for the delete at
            // the end.
            props.put("dCpdBasketItemID","cb_"+m_binder.get("dID")+
             "_1_"+source);
            Parameters p = new PropParameters(props);
            ResultSet rset = m_workspace.createResultSet("QcpdBasketLinkByID",p);
            DataResultSet drset = new DataResultSet();
            // Copying into a DataResultSet gives a local copy that can be sorted and walked,
            // ordered by user and then by basket.
            drset.copy(rset);
            ResultSetUtils.sortResultSet(drset, new String[]{"dCpdBasketUser","dCpdBasketID"});
            
            String[] fields = { "dCpdBasketUser","dCpdBasketItemID",
             "dCpdBasketID" };
            // The fi entries follow the fields array: index 0 is the user, 1 the item id, and 2
            // the basket id.
            FieldInfo[] fi = ResultSetUtils.createInfoList(drset,fields,true);
            
            // now create a data binder per basket of each user, holding the
            // comma separated list of item ids under the basket id key.

            Map userBasketMap = new HashMap();  // map by user
            drset.first();
            while( drset.isRowPresent() )
            {
                String user = drset.getStringValue(fi[0].m_index);
                Map topicEditDataMap = (Map)userBasketMap.get(user);
                if( topicEditDataMap == null )
                {
                    topicEditDataMap = new HashMap();
                    userBasketMap.put(user,topicEditDataMap);
                }

                String basketID = drset.getStringValue(fi[2].m_index);
                DataBinder editBinder = (DataBinder)topicEditDataMap.get(basketID);
                if( editBinder == null )
                {
                    // create one for this topic
                    editBinder = new DataBinder();
                    topicEditDataMap.put(basketID,editBinder);
                }

                // add user data for the topic_edit
                String keyList = editBinder.getLocal(basketID);
                String val = drset.getStringValue(fi[1].m_index);
                // Example: two rows for user u1 in basket B1 with items X and Y leave B1 set to
                // "X,Y" in that basket's binder.
                if( keyList != null && keyList.length() > 0 )
                {
                      keyList = keyList+","+val;
                } else
                {
                      keyList = val;
                }
                editBinder.putLocal(basketID,keyList);
                  
                drset.next();
            }

              // we now have all info, to make the changes create a user
              // profile editor, and call each one's doEdits
              UserData userData;
              UserProfileManager manager;
              UserProfileEditor upEditor;

            // Each user's profile is loaded once, and a single edit binder gathers all of that
            // user's basket deletions so doEdits runs once per user.
            Enumeration e = Collections.enumeration(userBasketMap.keySet());
            while( e.hasMoreElements() )
            {
                String user = (String)e.nextElement();
                userData = UserStorage.retrieveUserDatabaseProfileData(
                 user,m_workspace,m_service);
                manager = new UserProfileManager(userData,m_workspace,m_service);
                // The manager is initialised before its profile editor is requested, and the calls
                // here keep that order.
                manager.init();

                // object to do the update
                upEditor = manager.getProfileEditor();
                // create one edit binder containing all of the edits for this
                // profile.
                DataBinder editBinder = new DataBinder();
                // get the map for this user
                Map basketMap = (Map)userBasketMap.get(user);
                Enumeration en = Collections.enumeration(basketMap.keySet());
                while( en.hasMoreElements() )
                {
                    String basketID = (String)en.nextElement();
                    // get the name value pairs for this topic_edit
                    DataBinder valueBinder = (DataBinder)basketMap.get(basketID);

                    // all of the elements in the key list are deleted
                    ProfileUtils.addTopicEdit("content_basket","deleteRows",
                       basketID,valueBinder,editBinder);
                  } // end while on topic's

                 // make the changes to this users profile
                try
                {
                    upEditor.doEdits((DataResultSet)editBinder.getResultSet("UserTopicEdits"));
                } catch( IOException ioe )
                {
                     // An IOException from doEdits is rethrown as a ServiceException, which stops
                     // the loop, so the remaining users and the link delete below are not
                     // processed.
                     throw new ServiceException("PAW:csCpdCouldNotRemoveBasketLink",ioe);
                }
             }
            // now delete the basket entries
            m_workspace.execute("DcpdBasketLinkByID",new PropParameters(props));
        }
    }
    
    /**
     * Set request variables for external checked in documents.
     */
    public void setExternalCheckinSimilarFields() throws DataException
    {
        String rsetName;
        // The result set name is the first parameter of the current service action.
        rsetName = m_currentAction.getParamAt(0);
        setExternalCheckinSimilarFieldsEx(rsetName);
    }
    
    /**
     * Helper method that copies the fields of the named result set into the local data.
     * @param rsetName
     */
    public void setExternalCheckinSimilarFieldsEx(String rsetName)
    {
        // Grab the environment field exclusion list
        String checkinSimilarFieldsToRemove = SharedObjects.getEnvironmentValue("ErmCheckInSimilarFormFieldsToRemove");

            // Get the result set to copy the fields from
        ResultSet rs = m_binder.getResultSet( rsetName );

        // Values are read from whichever row the result set is currently on, and an absent or
        // empty result set leaves local data unchanged.
        if( rs!=null && !rs.isEmpty() )
        {

            int nFields = rs.getNumFields();
            FieldInfo fi = new FieldInfo();
            for( int i=0; i<nFields; i++ )
            {
                rs.getIndexFieldInfo(i,fi);
                String strName = fi.m_name;

                // A field counts as excluded when its name occurs anywhere in the exclusion
                // setting; with dDocName,dDocTitle set, a dDocTitle field is stored as an empty
                // string instead of its value.
                if ( checkinSimilarFieldsToRemove.indexOf(strName) == -1 )
                {
                    // The field is not in the exclusion list, copy it into the binder...
                    String strValue = rs.getStringValue(i);
                    m_binder.putLocal( strName, strValue );
                }
                else
                {
                    // ...the field is in the exclusion list - clear it out.
                    m_binder.putLocal( strName, "" );
                }
            }

            // Removing the result set leaves only the copied local values in the binder.
            m_binder.removeResultSet( rsetName );
        }
    }
    
    /**
     * This service is responsible for creating a content item to record
     * that the federated item search task was performed with all requisite info
     * required to display a simple search results page.
     */
    public void checkinFederatedSearchTrackingFile() throws DataException, IOException, ServiceException
    {
        // The task id feeds the document name, the temp file name and the redirect URL.
        String searchTaskID = m_binder.getLocal("dSearchTaskID");

        // Save the local data so it can be restored after the checin.
        Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
        m_binder.putLocal("xRMProfileTrigger","federatedsearch");
        // The name FedSrch_<taskID> is the same one revFederatedSearchTrackingFile looks up, which
        // lets later revisions find this item.
        m_binder.putLocal("dDocName", "FedSrch_"+searchTaskID);
        m_binder.putLocal("dDocTitle", "Federated Search - "+m_binder.getLocal("searchTaskName"));
        m_binder.putLocal("dDocAuthor", m_binder.getLocal("dUser"));
        m_binder.putLocal("dDocType","SYSTEM");
        m_binder.putLocal("dSecurityGroup","RecordsGroup");
        m_binder.putLocal("dodSkipCatFolderRequirement","1");
        m_binder.putLocal("skipClassifiedValidation","1");
        // A default category takes precedence over a default folder, and when neither is set,
        // neither field is added.
        String defCat = SharedObjects.getEnvironmentValue("FederatedSearchDefaultCategory");
        String defFol = SharedObjects.getEnvironmentValue("FederatedSearchDefaultFolder");
        if (defCat != null && defCat.length() > 0) {
            m_binder.putLocal("xCategoryID", defCat);
        } else if (defFol != null && defFol.length() > 0) {
            m_binder.putLocal("xFolderID", defFol);
        }
        // The clone taken above still holds dSource, so it comes back when local data is restored.
        m_binder.removeLocal("dSource");

        // Create a redirect page to reroute clients to the search results page
        String redirectUrl = "<!--$HttpCgiPath-->?IdcService=GET_FEDERATED_ITEM_SEARCH_RESULTS&dSearchTaskID=";
        // The id is URL-encoded as UTF-8; String.valueOf turns a null id into the text "null".
        String encodedTaskID = URLEncoder.encode(String.valueOf(searchTaskID), "UTF-8");
        // The file name is the binder's temp directory plus the next file counter, which gives
        // each call its own file.
        String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
        File tempFile = new File(tempFilePath);
        Writer writer = FileUtils.openDataWriter(tempFile);
            writer.write("<HTML>\n");
            writer.write("<HEAD>\n");
            // The zero-delay meta refresh sends the browser to the results service for this task;
            // the <!--$HttpCgiPath--> tag is written literally into the page.
            writer.write("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL="+redirectUrl+encodedTaskID+"\">\n");
            writer.write("</HEAD>\n");
            writer.write("<BODY>\n");
            writer.write("You are being redireced to the search results page.<BR>\n");
            writer.write("If your browser doesn't automatically redirect, click " );
            writer.write("<a href="+redirectUrl+encodedTaskID+">here</a>.\n");
            writer.write("</BODY>\n");
            writer.write("</HTML>");
        writer.close();
        // primaryFile supplies the name with its .hcsp extension, while primaryFile:path points to
        // the temp file that was just written.
        m_binder.putLocal("primaryFile", searchTaskID+".hcsp");
        m_binder.putLocal("primaryFile:path", tempFilePath);
        // Registering the path as a temp file leaves its cleanup to the binder.
        m_binder.addTempFile(tempFilePath);
        // The sub-service runs on the prepared local values in the same binder.
        m_service.executeService("CHECKIN_NEW_SUB");

        // Restore the original local data
        m_binder.setLocalData(oldLocalData);
    }

    
    /**
     * This service is responsible for creating a new revision to a content item
     * to record that the federated item search task was performed with
     * all requisite info required to display a non-simple search results page.
     */
    public void revFederatedSearchTrackingFile(String searchTaskID) throws DataException, ServiceException
    {
        // dDocName goes into local data before the clone is taken, so it stays there after the
        // restore.
        m_binder.putLocal("dDocName","FedSrch_"+searchTaskID);
        // The binder itself supplies the query parameters, so the dDocName just set picks the
        // tracking item.
        ResultSet rset = m_workspace.createResultSet("QlatestIDByName",m_binder);
        if (rset != null && rset.isRowPresent()) {
            // Save the local data so it can be restored after the checkin.
            Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
            // The latest revision's dID tells the revision sub-service which revision to follow.
            m_binder.putLocal("dID", rset.getStringValueByName("dID"));
            m_binder.removeLocal("searchTaskName");
            m_binder.putLocal("setNewdInDate", "true");
            m_service.executeService("CHECKIN_NEW_REVISION_SUB");
            m_binder.setLocalData(oldLocalData);
        } else {
            // No row means no tracking item exists under that name; the error message is localised
            // with the task id as its argument.
            String msg = LocaleResources.getString("csErmUnableToRevTrackingFile", null, searchTaskID);
            throw new ServiceException(msg);
        }
    }
    
    /**
     * Remove dSearchTaskID and critOrder and rename the criteria fields.
     */
    protected void renameFederatedSearchCriteriaFields(DataResultSet drset)
    {
        // Only the column set and the names change, so the values and row order stay as they were.
        drset.removeFields(new String[]{"dSearchTaskID","critOrder"});
        drset.renameField("critConjunction","conjunction");
        drset.renameField("critField","field");
        drset.renameField("critOperator","operator");
        drset.renameField("critValue","value");
    }
    
    /**
     * Helper method to add all external batch status rows to the UI Table.
     * 
     * @param externalBatchRS - A result set that contains batches that are pending execution.
     */
    
    public static void addExternalBatchStatusRows(DataResultSet externalBatchRS) throws ServiceException, DataException
    {
    	DataResultSet drset = SharedObjects.getTable("ExternalBatchesInfo");
        
        String batchType = null;
        String dSource = null;
        
        String dTaskID = null;
        DataBinder dBinder = null;
        DataResultSet batchListRS = null;
        int numberOfItems = 0;
        
        
        // process each batch row and add it to the UI table.
        
        externalBatchRS.first();
        
        while (externalBatchRS.isRowPresent())
        {
            dTaskID = ResultSetUtils.getValue(externalBatchRS, "dTaskID");
            // Each batch's stored binder supplies its batchType and dSource, and rows whose
            // batchType is null are skipped entirely.
            dBinder = loadExternalBatchDataBinder(dTaskID);
            
            batchType = dBinder.getLocal("batchType");
            dSource = dBinder.getLocal("dSource");

            batchListRS = null;

            if (batchType != null)
            {
                // checkin, delete, checkinORupdate and update batches count the rows of batchList,
                // uploadArchive counts dispositionCompletedList, and any other type gets a row
                // with zero items.
                if (batchType.equals("checkin") || batchType.equals("delete") || batchType.equals("checkinORupdate") || batchType.equals("update"))
                	batchListRS = (DataResultSet)dBinder.getResultSet("batchList");
                else if (batchType.equals("uploadArchive"))
                    batchListRS = (DataResultSet)dBinder.getResultSet("dispositionCompletedList");
                
                numberOfItems = 0;
            
                if (batchListRS != null)
                    numberOfItems = batchListRS.getNumRows();

                Vector newRow = drset.createEmptyRow();
                
                // Positions 0 to 2 hold the id, source and type and position 6 holds the item
                // count; the rest start at zero and the string "0".
                newRow.setElementAt(dTaskID, 0);
                newRow.setElementAt(dSource, 1);
                newRow.setElementAt(batchType, 2);
                newRow.setElementAt(0, 3);
                newRow.setElementAt(0, 4);
                newRow.setElementAt(0, 5);
                newRow.setElementAt(numberOfItems, 6);
                newRow.setElementAt("0", 7);
            
                drset.addRow(newRow);
                
                // Each added row adds one batch and numberOfItems items to the pending totals for
                // its source and type.
                updateExternalBatchCounts(dSource, batchType, "pending", numberOfItems);
            }

            externalBatchRS.next();
        }
        
        // The table is stored back once, after all rows have been added.
        SharedObjects.putTable("ExternalBatchesInfo", drset);
    }

    /**
     * Helper method to add a new row to the External Batch Status Table.
     * 
     * @param dTaskID The unique batch id.
     * @param dSource The dSource value.
     * @param batchType The batch type.
     * @param numberOfItems The number of items in the batch.
     */
    
    public String addExternalBatchStatusRow(String dTaskID, String dSource, String batchType, int numberOfItems) throws ServiceException, DataException
    {
        // Obtain the boolean value for enabling external batch monitoring in the UI.
        
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        // With monitoring off nothing is recorded, and the given id is returned as it came in,
        // even if null or empty.
        if (enableBatchMonitoring)
        {    
            DataResultSet drset = SharedObjects.getTable("ExternalBatchesInfo");
            
            // if a task id was not provided, generate one.
            
            if (dTaskID == null || dTaskID.length() == 0)
                dTaskID = StringUtils.createGUIDEx(30, 0, null);
    
            Vector newRow = drset.createEmptyRow();
            
            newRow.setElementAt(dTaskID, 0);
            newRow.setElementAt(dSource, 1);
            newRow.setElementAt(batchType, 2);
            // The start time is set to now here, while rows added by addExternalBatchStatusRows
            // keep 0 until a start update.
            newRow.setElementAt(System.currentTimeMillis(), 3);
            newRow.setElementAt(0, 4);
            newRow.setElementAt(0, 5);
            newRow.setElementAt(numberOfItems, 6);
            newRow.setElementAt("0", 7);
            
            drset.addRow(newRow);
            
            SharedObjects.putTable("ExternalBatchesInfo", drset);

            updateExternalBatchCounts(dSource, batchType, "pending", numberOfItems);
        }
        
        return dTaskID;
    }

    public static void startScheduledExternalBatchTask (ExecutionContext context, String taskID) throws DataException
    {
        // Both cached objects live in the given context, and finishScheduledExternalBatchTask
        // reads them back under the same keys.
        HashMap timerHash = new HashMap();
          
        context.setCachedObject("fullBatchTaskTimer", timerHash);
      
        IntervalData timerInterval = new IntervalData();
        timerInterval.reset();
        timerInterval.start();
      
        context.setCachedObject("fullBatchTaskTimerInterval", timerInterval);
        
        // A count of 0 leaves the stored item count untouched.
        updateExternalBatchStatusRow(taskID, "start", System.currentTimeMillis(), null, 0);
    }
  
    @SuppressWarnings("unchecked")
    public static void finishScheduledExternalBatchTask (ExecutionContext context, Workspace ws, DataBinder binder, String taskID, String batchErrorMessage) throws ServiceException, DataException
    {
        // Timing is reported only when the start method stored an interval in this same context;
        // the completion update below runs either way.
        IntervalData timerInterval = (IntervalData)context.getCachedObject("fullBatchTaskTimerInterval");
        if (timerInterval != null)
        {
            timerInterval.stop();
          
            HashMap timerHash = (HashMap)context.getCachedObject("fullBatchTaskTimer");
          
            if (timerHash != null)
                timerHash.put("totalTime", new Long(timerInterval.getInterval()));
          
            // Plugins registered for fullBatchTaskTimer can read the timer map from the context.
            PluginFilters.filter("fullBatchTaskTimer", ws, binder, context);
        }
        
        updateExternalBatchStatusRow(taskID, "complete", System.currentTimeMillis(), batchErrorMessage, 0);
    }
    
    /**
     * Helper method to update the status of a Task ID.
     * 
     * @param taskID A task ID that was previously entered into the Table.
     * @param updateType Can be start, complete, or failed.
     * @param updateTime The time stamp for the operation.
     * @param batchErrorMessage The error message of the batch, if any.
     * @param numberOfItems The number of items in the batch, or 0 to keep the stored count.
     */
    
    public static void updateExternalBatchStatusRow(String taskID, String updateType, long updateTime, String batchErrorMessage, int numberOfItems) throws DataException
    {
        // Obtain the boolean value for enabling external batch monitoring in the UI.
        
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        if (enableBatchMonitoring)
        {
            DataResultSet drset = SharedObjects.getTable("ExternalBatchesInfo");
        
            String[] keys = { "dTaskID", "dStartTime", "dCompletedTime", "dElapsedTime", "dHasErrors", "dBatchErrorMessage", "dSource", "dBatchType", "dNumberOfItems" };
            // Each fi entry follows the keys array order, so fi[1] is the start time, fi[6] the
            // source and fi[8] the item count.
            FieldInfo[] fi = ResultSetUtils.createInfoList(drset,keys,true);
        
            // findRow moves the current row to the match, so row holds that row's values and is
            // written back at the current row index below.
            Vector v = drset.findRow(fi[0].m_index,taskID);
            Vector row = drset.getCurrentRowValues();
        
            if (v != null)
            {    
                // Any updateType other than start, complete or failed changes nothing but still
                // writes the row back.
                if (updateType.equalsIgnoreCase("start"))
                    row.setElementAt(updateTime, fi[1].m_index);
                
                else if (updateType.equalsIgnoreCase("complete"))
                {
                    String dSource = (String)row.get(fi[6].m_index);
                    String batchType = (String)row.get(fi[7].m_index);
                    // The error flag is read before any flag is set in this call, so a failed
                    // update made earlier is what decides the count status below.
                    String strHasErrors = (String)row.get(fi[4].m_index);
                    
                    boolean hasErrors = StringUtils.convertToBool(strHasErrors, false);
                    
                    long startTime = (Long)row.get(fi[1].m_index);
                    // Example: a start time of 1000 and a completion at 4500 give an elapsed time
                    // of 3500.
                    long elapsedTime = updateTime - startTime;
                    
                    row.setElementAt(updateTime, fi[2].m_index);
                    row.setElementAt(elapsedTime, fi[3].m_index);
                    
                    if (batchErrorMessage != null && batchErrorMessage.length() > 0)
                    {
                        row.setElementAt("1", fi[4].m_index);
                        row.setElementAt(batchErrorMessage, fi[5].m_index);
                    }
                    
                    // A positive count replaces the stored one; 0 keeps the stored count and uses
                    // it for the totals.
                    if (numberOfItems > 0)
                        row.setElementAt(numberOfItems, fi[8].m_index);
                    else
                        numberOfItems = (Integer)row.get(fi[8].m_index);
                    
                    String batchStatus = hasErrors ? "failed" : "succeeded";
                    // Completion moves this batch from pending to succeeded or failed in the
                    // per-source totals.
                    updateExternalBatchCounts(dSource, batchType, batchStatus, numberOfItems);
                }
                
                else if (updateType.equalsIgnoreCase("failed"))
                {
                    // A failed update only sets the flag and the message, and the counts move when
                    // the complete update arrives.
                    row.setElementAt("1", fi[4].m_index);
                    
                    if (batchErrorMessage != null && batchErrorMessage.length() > 0)
                        row.setElementAt(batchErrorMessage, fi[5].m_index);
                }
                
                drset.setRowValues(row, drset.getCurrentRow());
            }
        
            // The table is stored back even when no row matched the task id.
            SharedObjects.putTable("ExternalBatchesInfo", drset);
        }
    }

    /**
     * Adjusts the ErmBatchStatusCounts row for a source and batch type: column 0 is a key, 1 and 2
     * the source and type, 3 to 5 the pending, succeeded and failed batches, and 6 to 8 the same
     * for items.
     */
    public static void updateExternalBatchCounts(String source, String batchType, String batchStatus, int numberOfItems) throws DataException
    {
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        if (enableBatchMonitoring)
        {
            DataResultSet drset = SharedObjects.getTable("ErmBatchStatusCounts");
            
            long batchesPending = 0;
            long batchesSucceeded = 0;
            long batchesFailed = 0;
            
            long itemsPending = 0;
            long itemsSucceeded = 0;
            long itemsFailed = 0;
            
            final String dSource = source;
            final String dBatchType = batchType;
            
            // matches the rows of this source and batch type
            ResultSetFilter filter = new ResultSetFilter()
            {
                public int checkRow(String val, int curNumRows, Vector row)
                {
                    int result = 0;

                    // val is the row's dSource value, and the row is kept, by returning 1, only
                    // when the batch type in column 2 also matches.
                    if (dSource.equals(val) && dBatchType.equals(row.elementAt(2)))
                        result = 1;

                    return result;
                }
            };
            
            boolean isNew = false;
            
            String key = "";
            Vector newRow = null;
            
            DataResultSet filteredRS = new DataResultSet();
            filteredRS.copyFiltered(drset, "dSource", filter);
         
            if (filteredRS.isRowPresent())
            {
                filteredRS.first();
                newRow = filteredRS.getCurrentRowValues();
                
                key = (String)newRow.elementAt(0);
                
                // the counts may be stored as strings or as numbers
                batchesPending = NumberUtils.parseLong(String.valueOf(newRow.elementAt(3)), 0);
                batchesSucceeded = NumberUtils.parseLong(String.valueOf(newRow.elementAt(4)), 0);
                batchesFailed = NumberUtils.parseLong(String.valueOf(newRow.elementAt(5)), 0);
                
                itemsPending = NumberUtils.parseLong(String.valueOf(newRow.elementAt(6)), 0);
                itemsSucceeded = NumberUtils.parseLong(String.valueOf(newRow.elementAt(7)), 0);
                itemsFailed = NumberUtils.parseLong(String.valueOf(newRow.elementAt(8)), 0);
            }
            else
            {
                newRow = drset.createEmptyRow();
                // A source and type pair with no row yet gets a fresh row keyed by a new GUID.
                key = StringUtils.createGUIDEx(30, 0, null);
                isNew = true;
            }
            
            if (batchStatus.equals("pending"))
            {
                batchesPending += 1;
                itemsPending += numberOfItems;
            }
            else if (batchStatus.equals("failed") || batchStatus.equals("succeeded"))
            {
                if (batchStatus.equals("failed"))
                {
                    batchesFailed += 1;
                    itemsFailed += numberOfItems;
                }
                else
                {
                    batchesSucceeded += 1;
                    itemsSucceeded += numberOfItems;
                }

                // Completion takes one batch and its items out of pending, never going below zero;
                // pending 2 batches and 50 items, completing with 30, leaves 1 and 20, and
                // completing with 60 leaves items at 0.
                if (batchesPending >= 1)
                    batchesPending -= 1;
                else
                    batchesPending = 0;

                if (itemsPending >= numberOfItems)
                    itemsPending -= numberOfItems;
                else
                    itemsPending = 0;
            }
            
            // Any other status leaves the counts as they are, but the row is still written.
            newRow.setElementAt(key, 0);
            newRow.setElementAt(source, 1);
            newRow.setElementAt(batchType, 2);
            newRow.setElementAt(batchesPending, 3);
            newRow.setElementAt(batchesSucceeded, 4);
            newRow.setElementAt(batchesFailed, 5);
            newRow.setElementAt(itemsPending, 6);
            newRow.setElementAt(itemsSucceeded, 7);
            newRow.setElementAt(itemsFailed, 8);
         
            if (isNew)
                drset.addRow(newRow);
             else if (drset.findRow(0,key) != null)
                drset.setRowValues(newRow, drset.getCurrentRow());
             else
                drset.addRow(newRow);
            
            SharedObjects.putTable("ErmBatchStatusCounts", drset);
        }
    }

    public static void saveExternalBatchStatusDataToDB(Workspace ws) throws DataException
    {
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        if (enableBatchMonitoring)
        {
            // Batch rows are saved before the counts.
            saveExternalBatchStatus(ws);
            saveExternalBatchCounts(ws);
        }
    }
    
    private static void saveExternalBatchStatus(Workspace ws) throws DataException
    {
        DataResultSet drset = SharedObjects.getTable("ExternalBatchesInfo");
        
        drset.first();
        
        while (drset.isRowPresent())
        {
            // Each row queues one IermBatchStatusDetails statement, and all of them run together
            // in a single transaction below.
            String query = "IermBatchStatusDetails";
            Properties queryProps = new Properties();
            PropParameters args = new PropParameters(queryProps);
            
            queryProps.put("dTaskID", ResultSetUtils.getValue(drset, "dTaskID"));
            queryProps.put("dSource", ResultSetUtils.getValue(drset, "dSource"));
            queryProps.put("dBatchType", ResultSetUtils.getValue(drset, "dBatchType"));
            queryProps.put("dStartTime", ResultSetUtils.getValue(drset, "dStartTime"));
            queryProps.put("dCompletedTime", ResultSetUtils.getValue(drset, "dCompletedTime"));
            queryProps.put("dElapsedTime", ResultSetUtils.getValue(drset, "dElapsedTime"));
            queryProps.put("dNumberOfItems", ResultSetUtils.getValue(drset, "dNumberOfItems"));
            // The error flag is stored as 1 or 0 whatever form it has in the table.
            queryProps.put("dHasErrors", (StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dHasErrors"),false)) ? "1" : "0");
            queryProps.put("dBatchErrorMessage", ResultSetUtils.getValue(drset, "dBatchErrorMessage"));
            
            ws.addBatch(query, args);
            
            drset.next();
        }

        // inTran stays true only when commit was not reached, so rollback runs just for a failed
        // transaction, and clearBatch always runs so queued statements are not left on the
        // workspace.
        boolean inTran = false;
        try
        {
            ws.beginTran();
            inTran = true;
            ws.executeBatch();
            ws.commitTran();
            inTran = false;
        }
        finally
        {
            if (inTran)
                ws.rollbackTran();
            ws.clearBatch();
        }

        // Rows are cleared only after a successful commit, because an exception leaves this method
        // before this point and the rows stay for the next save.
        drset.removeAll();
        
        SharedObjects.putTable("ExternalBatchesInfo", drset);
    }

	/** Save updated totals to the external batch summary table */
	private static void saveExternalBatchCounts(Workspace ws)
			throws DataException
	{
		DataResultSet drset = SharedObjects
				.getTable("ErmBatchStatusCounts");
		drset.first();
		while (drset.isRowPresent())
		{
			// Initialize variables
			long batchesPending = 0, batchesSucceeded = 0, batchesFailed = 0;
			long itemsPending = 0, itemSucceeded = 0, itemsFailed = 0;
			String query = "";
			String source = ResultSetUtils.getValue(drset, "dSource");
			String batchType = ResultSetUtils.getValue(drset, "dBatchType");
			Properties queryProps = new Properties();
			PropParameters args = new PropParameters(queryProps);

			// Populate properties and create a result set to query the db for
			// the actual count values
			queryProps.put("dSource", source);
			queryProps.put("dBatchType", batchType);
			ResultSet rset = ws.createResultSet(
					"QermBatchStatusCountsBySourceBatch", args);

			// Found a record in the database, increment those fetched values in
			// memory with new values
			if (rset.isRowPresent()) // update on existing record
			{
				query = "UermBatchStatusCounts";

				batchesPending = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dBatchesPending"), 0);
				itemsPending = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dItemsPending"), 0);

				batchesSucceeded = NumberUtils.parseLong(ResultSetUtils
						.getValue(rset, "dBatchesSucceeded"), 0);
				itemSucceeded = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dItemsSucceeded"), 0);

				batchesFailed = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dBatchesFailed"), 0);
				itemsFailed = NumberUtils.parseLong(ResultSetUtils.getValue(
						rset, "dItemsFailed"), 0);
			} else
			// insert as new record in the database
			{
				query = "IermBatchStatusCounts";
			}

			// Add the value that are in memory to the fetched count values from
			// database
			batchesPending += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dBatchesPending"), 0);
			itemsPending += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dItemsPending"), 0);

			batchesSucceeded += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dBatchesSucceeded"), 0);
			itemSucceeded += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dItemsSucceeded"), 0);

			batchesFailed += NumberUtils.parseLong(ResultSetUtils.getValue(
					drset, "dBatchesFailed"), 0);
			itemsFailed += NumberUtils.parseLong(ResultSetUtils.getValue(drset,
					"dItemsFailed"), 0);

			// Save the total aggregated count in a result set
			queryProps.put("dBatchesPending", batchesPending + "");
			queryProps.put("dBatchesSucceeded", batchesSucceeded + "");
			queryProps.put("dBatchesFailed", batchesFailed + "");
			queryProps.put("dItemsPending", itemsPending + "");
			queryProps.put("dItemsSucceeded", itemSucceeded + "");
			queryProps.put("dItemsFailed", itemsFailed + "");
			ws.addBatch(query, args);
			drset.next();
		}

		// Write result set to database
		boolean inTran = false;
		try
		{
			ws.beginTran();
			inTran = true;
			// Update counts
			ws.executeBatch();
			ws.commitTran();
			inTran = false;
		} finally
		{
			if (inTran)
			{
				ws.rollbackTran();
			}
			ws.clearBatch();
		}

		// Clear the in-memory counts table in the shared cache
		drset.removeAll();
		SharedObjects.putTable("ErmBatchStatusCounts", drset);
	}

	
	/**
	 * Get error details for an external batch
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getExternalBatchErrorsInfo() throws DataException,
			ServiceException
	{
		// Get details of the task to retrieve the correct batch data file
		Properties p = m_binder.m_localData;
		String taskID = (String) p.get("batchID");
		DataBinder tempBinder = loadExternalBatchDataBinder(taskID + ".errors");
		DataResultSet drset = (DataResultSet) tempBinder
				.getResultSet("batchErrorList");
		DataResultSet externalTaskRS = new DataResultSet(
				AdapterConstants.m_externalBatchErrorsColumnInfo);
		Vector newRow = null;
		String batchType = tempBinder.getAllowMissing("batchType");
		if (batchType == null)
		{
			batchType = "";
		}
		String[] keys =
		{ "idKey", "errorCode", "errorMessage" };
		FieldInfo[] fi = ResultSetUtils.createInfoList(drset, keys, true);
		// Iterate over the batch error records
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			newRow = new Vector();
			newRow.add(ResultSetUtils.getValue(drset, fi[0].m_name));
			newRow.add(ResultSetUtils.getValue(drset, fi[1].m_name));
			newRow.add(ResultSetUtils.getValue(drset, fi[2].m_name));
			newRow.add(batchType);

			externalTaskRS.addRow(newRow);
		}

		// Set the total rows available
		m_binder.putLocal("TotalRows", externalTaskRS.getNumRows() + "");

		// Pagination code
		String start_Row = m_binder.getAllowMissing("startRow");
		if (start_Row == null
				&& externalTaskRS.getNumRows() > 20)
		{
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(externalTaskRS);
			for (int i = 0; i < 20; i++)
			{
				Vector rowValues = externalTaskRS.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			externalTaskRS = tempSet;
		}
		if (start_Row != null)
		{
			Integer row = new Integer(start_Row);
			int upTo;
			if ((row.intValue() + 20) < externalTaskRS
					.getNumRows())
				upTo = row.intValue() + 20;
			else
				upTo = externalTaskRS.getNumRows();
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(externalTaskRS);
			for (int i = row.intValue(); i < upTo; i++)
			{
				Vector rowValues = externalTaskRS.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			externalTaskRS = tempSet;
		}

		// Add new result set to binder
		m_binder.addResultSet(
				"EXTERNAL_BATCH_STATUS_ERRORS_INFO",
				externalTaskRS);
	}
	
	/**
	 * Get status errors details for an external batch with batch meta data
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void getExternalBatchErrorsDetailsInfo() throws DataException,
			ServiceException
	{
		// Get details of the task to retrieve the correct batch data file
		Properties p = m_binder.m_localData;
		String taskID = (String) p.get("batchID");
		String batchView = m_binder.getAllowMissing("batchView");
		if (batchView == null)
		{
			batchView = "";
		}

		// Get the batch information which will include batch metadata
		DataBinder tempBinder = loadExternalBatchDataBinder(taskID);
		DataResultSet drset = null;
		
		// Get the list of batches in error. If we're only displaying all
		// batches, then errors aren't required as all batches are included in
		// the result set
		if (!batchView.equalsIgnoreCase("all"))
		{
			// Get our errors bulk status information
			DataBinder mergeBinder = loadExternalBatchDataBinder(taskID
					+ ".errors");
			drset = (DataResultSet) mergeBinder.getResultSet("batchErrorList");
		}
		DataResultSet batchDataSet = (DataResultSet) tempBinder
				.getResultSet("batchList");
		DataResultSet columns = new DataResultSet(new String[]
		{ "dName", "dCaption" });
		String extSourceName = m_adapterCommonHandler.getExternalSourceName();
		boolean useLongKeyName = AdapterUtils.isUseLongKeyName(extSourceName);
		String docKeyName = "dDocName";
		
		// Identify if we're using dDocName or dLongName as our key
		if (useLongKeyName)
		{
			docKeyName = "dLongName";
		}

		// Create our source custom field result set
		String customName = extSourceName
				+ "CustomMetaDefinition";
		DataResultSet externalCustomMetaDefinitionRS = SharedObjects
				.getTable(customName);

		// Create our source map field result set
		String mapSetName = extSourceName + "Map";
		DataResultSet mapSet = SharedObjects.getTable(mapSetName);

		// Work out the unique key and title field for the external source table
		String externalKey = AdapterUtils.getMappedExternalFieldName(extSourceName,
				docKeyName);
		String externalTitle = AdapterUtils.getMappedExternalFieldName(
				extSourceName, "dDocTitle");
		if (externalTitle == null)
		{
			externalTitle = "dDocTitle";
		}

		// Merge our metadata with our errors
		if (drset != null)
		{
			drset.renameField("idKey", externalKey);

			drset.mergeFields(batchDataSet);

			drset.merge(externalKey, batchDataSet, true);
		} else
		{	
			drset = batchDataSet;
		}

		// Create our Metadata result sets
		DataResultSet existingMetaDefinitionRS = SharedObjects
				.getTable("ExtItemsMetaDefinition");
		DataResultSet existingMetaDefinitionRMRS = SharedObjects
				.getTable("ExtItemsRMMetaDefinition");
		DataResultSet combinedMetaDefinitionRS = new DataResultSet();
		combinedMetaDefinitionRS.copy(existingMetaDefinitionRS);
		// Merge our result sets together without creating null rows, so we can
		// lookup values
		combinedMetaDefinitionRS.merge("dName",
				existingMetaDefinitionRMRS, false);

		// Keep a track of the value we use as the description
		String descriptionFieldSetup = "";

		if (!drset.isEmpty())
		{
			// Iterate over the fields in the metadata result set
			drset.first();
			String descriptionField = "";
			int numFields = drset.getNumFields();
			for (int i = 0; i < numFields; i++)
			{
				Vector newRow = new Vector();
				// Save the field name in our result set
				String extFieldName = drset.getFieldName(i);
				newRow.add(extFieldName);
				String rmFieldName = AdapterUtils.getMappedFieldName(
						extSourceName, extFieldName);
				// Firstly lets try and find this field name in the map table
				Vector keyRow = AdapterUtils.findRowFromDataResultSet(mapSet,
						"rmField", rmFieldName);
				String caption = "";
				if (keyRow != null) // Item was found in the map table
				{
					caption = (String) keyRow.get(2);
					if (caption == null || caption.length() == 0)
					{
						// No caption was found, lets get the shared object
						caption = "ww" + rmFieldName;
					}
				} else
				{
					// Could not find the field in the map table, lets try and
					// find it in the custom metadata fields table
					keyRow = AdapterUtils.findRowFromDataResultSet(
							externalCustomMetaDefinitionRS,
							"dName", "x"
									+ extFieldName);
					if (keyRow != null) // Item was found in the custom fields
					// table
					{
						caption = (String) keyRow.get(1);
					} else
					// Not found in custom field table either, so finally lets
					// search the existing OOTB RM fields
					{
						keyRow = AdapterUtils.findRowFromDataResultSet(
								combinedMetaDefinitionRS, "dName",
								extFieldName);
						if (keyRow != null)
						{
							// Fetch the dCaption value from the result set if
							// it exists, or put it in the shared object format
							int index = combinedMetaDefinitionRS
									.getFieldInfoIndex("dCaption");
							if (index > -1)
							{
								caption = combinedMetaDefinitionRS
										.getStringValue(index);
							} else
							{
								caption = "ww"
										+ extFieldName;
							}
						}
					}
					if (caption == null || caption.length() == 0)
					{
						// Still not found, lets just use the external field
						// name
						caption = extFieldName;
					}
				}
				// We've at found a caption, lets add it to our result set
				newRow.add(caption);

				// Save the caption to be used in the description
				descriptionField = caption;

				// Only the key and title fields get their own columns; all
				// other fields go into the description
				if (extFieldName.equals(externalKey)
						|| extFieldName.equals(externalTitle))
				{
					columns.addRow(newRow);
				} else
				{
					descriptionFieldSetup += "<b><$lcCaption(\""
							+ descriptionField + "\")$></b> <$" + extFieldName
							+ "$> <br />";
				}
			}
		}

		// Create a dummy row for myViewDescription
		Vector myViewDescriptionRow = new Vector();
		myViewDescriptionRow.add("myViewDescription");
		myViewDescriptionRow.add("Description");
		columns.addRow(myViewDescriptionRow);

		// Set the total rows available
		m_binder.putLocal("TotalRows", drset.getNumRows() + "");

		// Pagination code
		String start_Row = m_binder.getAllowMissing("startRow");
		if (start_Row == null
				&& drset.getNumRows() > 20)
		{
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(drset);
			for (int i = 0; i < 20; i++)
			{
				Vector rowValues = drset.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			drset = tempSet;
		}
		if (start_Row != null)
		{
			Integer row = new Integer(start_Row);
			int upTo;
			if ((row.intValue() + 20) < drset
					.getNumRows())
				upTo = row.intValue() + 20;
			else
				upTo = drset.getNumRows();
			DataResultSet tempSet = new DataResultSet();
			tempSet.copyFieldInfo(drset);
			for (int i = row.intValue(); i < upTo; i++)
			{
				Vector rowValues = drset.getRowValues(i);
				tempSet.addRow(rowValues);
			}
			drset = tempSet;
		}

		// Add new result set to binder
		m_binder.addResultSet(
				"EXTERNAL_BATCH_STATUS_ERRORS_DETAILS_INFO", drset);
		m_binder.addResultSet("columnTitles", columns);
		m_binder.putLocal("descriptionFieldSetup", descriptionFieldSetup);
	}

	/**
	 * Run a batch again. The new batch id is put in the binder as BatchID
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void reRunBatch() throws DataException, ServiceException
	{
		// Get details of the task to retrieve the correct batch data file
		Properties p = m_binder.m_localData;
		String taskID = (String) p.get("batchID");
		// Get the task details which will include batch information
		DataBinder db = loadExternalBatchDataBinder(taskID);
		String source = db.getActiveAllowMissing("dSource");
		String batchType = db.get("batchType");
		DataResultSet batchResultSet = (DataResultSet) db
				.getResultSet("batchList");

		// Prepare the binder for our new task and data
		DataBinder dBinder = new DataBinder();
		dBinder.putLocal("dSource", source);
		dBinder.putLocal("batchType", batchType);
		dBinder.addResultSet("batchList", batchResultSet);

		// Schedule a new external task for the batch
		String newTaskID = addScheduledExternalTask(source,
				"external", "wwExternalBatch", batchType, null);

		// Report the new task id
		Report.message(null, "urmbatchcheckin", 6000,
				"Added batch rerun to scheduled task '" + newTaskID + "' : ",
				null, -1, -1, null, new Date(System.currentTimeMillis()));

		// Save our batch data file under the new task id
		saveExternalBatchDataBinder(newTaskID, dBinder);

		// Add binder data required by our notification method
		m_binder.putLocal("BatchID", newTaskID);
		m_binder.putLocal("batchType", batchType);
		m_binder.putLocal("oldTaskID", taskID);
	}

	/**
	 * Get status details for an external batch
	 * 
	 * @throws DataException
	 */
	public void getExternalBatchDetailsInfo() throws DataException
	{
		Workspace ws = m_service.getWorkspace();
		DataResultSet sourceTasksRS = new DataResultSet();
		String[] externalTaskRSColummsList = new String[]
		{ "dSourceDisplayName", "dBatchType",
				"dStartTime",
				"dCompletedTime",
				"dElapsedTime",
				"dNumberOfItems",
				"dHasErrors",
				"dBatchErrorMessage", "dTaskID" };
		DataResultSet externalTaskRS = new DataResultSet(
				externalTaskRSColummsList);
		Vector newRow = null;

		// Save our param
		String source = m_binder.get("dSource");
		String statusType = m_binder.get("status");
		String batchType = m_binder.getAllowMissing("dBatchType");
		if (batchType == null)
		{
			batchType = "";
		}

		if (source.equalsIgnoreCase("total"))
		{
			// First of all fetch our total counts
			DataResultSet drset = SharedObjects
					.getTable("ExternalBatchesInfo");

			// Query for the start and end times
			ResultSet rset = ws.createResultSet("QermBatchStatusDetails",
					m_binder);

			if (rset != null)
			{
				drset.merge("dTaskID", rset, false);
			}

			sourceTasksRS.copy(drset);
		} else
		{
			if (statusType.equalsIgnoreCase("succeeded"))
			{
				// Set our binder parameter
				m_binder.putLocal("dHasErrors", "0");
				ResultSet rset = ws.createResultSet(
						"QermBatchStatusDetailsBySourceAndErrorStatus",
						m_binder);
				// Copy our result set instead of tracking the current row
				sourceTasksRS.copy(rset);
			} else
			{
				// Query for the start and end times
				ResultSet rset = ws.createResultSet(
						"QermBatchStatusDetailsBySource", m_binder);
				// Copy our result set instead of tracking the current row
				sourceTasksRS.copy(rset);
			}
		}

		String[] keys =
		{ "dSource", "dBatchType",
				"dStartTime",
				"dCompletedTime",
				"dElapsedTime",
				"dNumberOfItems",
				"dHasErrors",
				"dBatchErrorMessage", "dTaskID" };
		FieldInfo[] fi = ResultSetUtils.createInfoList(sourceTasksRS, keys, true);
		for (sourceTasksRS.first(); sourceTasksRS.isRowPresent(); sourceTasksRS
				.next())
		{
			boolean addRow = true;
			// Check for the status of the batch
			boolean hasErrors = StringUtils.convertToBool(ResultSetUtils
					.getValue(sourceTasksRS, fi[6].m_name), false);
			long completedTime = NumberUtils.parseLong(ResultSetUtils.getValue(
					sourceTasksRS, fi[3].m_name), 0);
			if (((statusType.equals("processed")) || (statusType
					.equals("succeeded")))
					&& (hasErrors || (completedTime <= 0)))
			{
				addRow = false;
			} else if (statusType.equals("failed") && !hasErrors)
			{
				addRow = false;
			} else if (statusType.equals("pending") && completedTime > 0)
			{
				addRow = false;
			}

			// Batch type check
			if (addRow && batchType.length() > 0)
			{
				String rowBatchType = ResultSetUtils.getValue(sourceTasksRS,
						fi[1].m_name);
				if (!batchType.equals(rowBatchType))
				{
					addRow = false;
				}
			}

			if (addRow)
			{
				// Format the time element
				long elapsedTime = NumberUtils.parseLong(ResultSetUtils
						.getValue(sourceTasksRS, fi[4].m_name), 0);
				double val = (double) elapsedTime / 1000;
				CommonLocalizationHandler clh = CommonLocalizationHandlerFactory
						.createInstance();
				String formattedTime = clh.formatDecimal(val, 3, m_service);
				String strElapsedTime = formattedTime;

				newRow = new Vector();
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[0].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[1].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[2].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[3].m_name));
				newRow.add(strElapsedTime);
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[5].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[6].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[7].m_name));
				newRow
						.add(ResultSetUtils.getValue(sourceTasksRS,
								fi[8].m_name));

				externalTaskRS.addRow(newRow);
			}
		}

		// Add new result set to binder
		m_binder.addResultSet(
				"EXTERNAL_BATCH_DETAILS_INFO", externalTaskRS);

		// Set the total rows available
		m_binder.putLocal("TotalRows", externalTaskRS.getNumRows() + "");
	}
    public void getExternalBatchStatusInfo() throws DataException {
        Workspace ws = m_service.getWorkspace();

        DataResultSet currentCountsRS = SharedObjects.getTable("ErmBatchStatusCounts");
        ResultSet rset = ws.createResultSet("QermBatchStatusCounts", m_binder);
        DataResultSet processedCountsRS = new DataResultSet();
        processedCountsRS.copy(rset);
        DataResultSet externalTasksRS=new DataResultSet(AdapterConstants.m_externalBatchStatusColumnInfo);
        DataResultSet externalTasksChildrenRS=new DataResultSet(AdapterConstants.m_externalBatchStatusChildrenColumnInfo);
        Vector newRow = null;
        String pendingField = "dBatchesPending";
        String succeededField = "dBatchesSucceeded";
        String failedField = "dBatchesFailed";
        String viewSubType =  m_binder.getAllowMissing("viewSubType");
        
        if (viewSubType == null){
            viewSubType = "batch";
            m_binder.putLocal("viewSubType","batch");
        }else if (viewSubType.equals("item")) {
            pendingField = "dItemsPending";
            succeededField = "dItemsSucceeded";
            failedField = "dItemsFailed";
        }
  
        long totalSucceeded = 0;
        long totalPending = 0;
        long totalFailed = 0;
        //loop through external source table - show only active sources
        DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
        DataResultSet sourceTasksRS=new DataResultSet();
        DataResultSet sourceTasksCurrentRS=new DataResultSet();
        
        externalSourceRS.first();
        while (externalSourceRS.isRowPresent()) {
            String sourceName = ResultSetUtils.getValue(externalSourceRS,AdapterConstants.m_externalSourceColumnInfo[0]);
            String sourceDisplayName = ResultSetUtils.getValue(externalSourceRS,AdapterConstants.m_externalSourceColumnInfo[9]);
            String isActive = ResultSetUtils.getValue(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[5]);
            if (sourceName.equals("Physical")){
                // dont show info for physical
            } else{
                if (isActive.equals("1")) {
                    long succeeded = 0;
                    long pending = 0;
                    long failed = 0;
                    //copy processed and current external batches for the current external source

                    sourceTasksRS.copySimpleFiltered(processedCountsRS,"dSource",sourceName);
                    sourceTasksCurrentRS.copySimpleFiltered(currentCountsRS,"dSource",sourceName);
                    sourceTasksRS.first();
                    while(sourceTasksRS.isRowPresent()){
                        long childPending = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksRS, pendingField), 0);
                        long childSucceeded = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksRS, succeededField), 0);
                        long childFailed = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksRS, failedField), 0);
                        String batchType=ResultSetUtils.getValue(sourceTasksRS, "dBatchType");
                        Vector  row=sourceTasksCurrentRS.findRow(1,ResultSetUtils.getValue(sourceTasksRS, batchType));
                        if(row!= null){//we have both processed and current batches for the same source and type
                            childPending += NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, pendingField), 0);
                            childSucceeded += NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, succeededField), 0);
                            childFailed  += NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, failedField), 0);
                        }
                        newRow = new Vector();
                        newRow.add(sourceName);
                        newRow.add(batchType);
                        newRow.add(Long.valueOf(childPending));
                        newRow.add(Long.valueOf(childSucceeded));
                        newRow.add(Long.valueOf(childFailed));
                        newRow.add(Long.valueOf(childPending+childSucceeded+childFailed));
                        externalTasksChildrenRS.addRow(newRow);
                        pending += childPending;
                        succeeded += childSucceeded;
                        failed += childFailed;
                        sourceTasksRS.next();
                    }
                    //find out if external task occurence exists only in current
                    sourceTasksCurrentRS.first();
                    while (sourceTasksCurrentRS.isRowPresent()){
                        String batchType=ResultSetUtils.getValue(sourceTasksCurrentRS, "dBatchType");
                        Vector  row=sourceTasksRS.findRow(1,ResultSetUtils.getValue(sourceTasksCurrentRS, batchType));
                        if(row== null){//external task only in current
                            long childPending = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, pendingField), 0);
                            long childSucceeded = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, succeededField), 0);
                            long childFailed  = NumberUtils.parseLong(ResultSetUtils.getValue(sourceTasksCurrentRS, failedField), 0);
                            newRow = new Vector();
                            newRow.add(sourceName);
                            newRow.add(batchType);
                            newRow.add(Long.valueOf(childPending));
                            newRow.add(Long.valueOf(childSucceeded));
                            newRow.add(Long.valueOf(childFailed));
                            newRow.add(Long.valueOf(childPending+childSucceeded+childFailed));
                            externalTasksChildrenRS.addRow(newRow);
                            pending += childPending;
                            succeeded += childSucceeded;
                            failed += childFailed;
                        }
                        sourceTasksCurrentRS.next();
                    }
                    newRow = new Vector();
                    newRow.add(sourceName);
                    newRow.add(sourceDisplayName);
                    newRow.add(Long.valueOf(pending));
                    newRow.add(Long.valueOf(succeeded));
                    newRow.add(Long.valueOf(failed));
                    newRow.add(Long.valueOf(pending + succeeded + failed));
                    externalTasksRS.addRow(newRow);

                    totalPending += pending;
                    totalSucceeded += succeeded;
                    totalFailed += failed;
                }
            }
            externalSourceRS.next();
        }

        newRow = new Vector();
        newRow.add("total");
        newRow.add("wwErmTotal");
        newRow.add(Long.valueOf(totalPending));
        newRow.add(Long.valueOf(totalSucceeded));
        newRow.add(Long.valueOf(totalFailed));
        newRow.add(Long.valueOf(totalSucceeded + totalPending + totalFailed));
        externalTasksRS.addRow(newRow);

        m_binder.addResultSet("EXTERNAL_BATCHES_PARENTS", externalTasksRS);
        m_binder.addResultSet("EXTERNAL_BATCHES_CHILDREN", externalTasksChildrenRS);
        m_binder.putLocal("TotalRows", "" + externalTasksRS.getNumRows());
    }

    public int getNumberofItemsInBatch(String rsetName, DataBinder binder) {
        int numberOfItems = 0;
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(rsetName);

        if (drset != null && !drset.isEmpty()) {
            numberOfItems = drset.getNumRows();
        }

        return numberOfItems;
    }

    public void verifyFederatedFreezePermissions() throws DataException, ServiceException {
        UserData userData;
        userData = m_service.getUserData();
        //check permissions
        if(!RmaAccessSecurityHandler.hasRmaRightsEx(userData,"record.read")   ||
                    !RmaAccessSecurityHandler.hasRmaRightsEx(userData,"record.freeze"))
            throw new ServiceException(LocaleResources.getString("csErmFederatedFreezePermissionDenied", m_service));
    }

    public void downloadSearchResultsToWorkspace() throws ServiceException, DataException{
        
        //Get the user information
        DataBinder db = new DataBinder(); 
        UserData currentUser = m_service.getUserData();
        db.putLocal("dName", currentUser.m_name);
        ResultSet userInfo = m_workspace.createResultSet("Quser", db);
        
        if (userInfo.first()){
            String uWorkspaceType = userInfo.getStringValueByName("uWorkspaceType");
            String uWorkspaceLocation = userInfo.getStringValueByName("uWorkspaceLocation");
            
            //Get the federated search info and search task folder name
            ResultSet rs = m_workspace.createResultSet("QfederatedSearch", m_binder);
            rs.first();
            String folderLabel = rs.getStringValueByName("searchTaskName");
            rs = null;
    
            //Get federated search zip files
            rs = m_workspace.createResultSet("QfederatedSearchZips", m_binder);
            MutableResultSet searchZips = new DataResultSet();
            searchZips.copy(rs);
            int ct = 1;
            String parentFolderName = folderLabel + "_" + m_binder.getLocal("dSearchTaskID");

            if (uWorkspaceType.equalsIgnoreCase("Other") || uWorkspaceType.equals("")){
                try{
                    //Create the parent directory
                    String tempDir = DataBinder.getTemporaryDirectory();
                    String parentFolderPath = FileUtils.directorySlashes(tempDir + parentFolderName);
                    FileUtils.checkOrCreateDirectory(parentFolderPath, 1);
    
                    searchZips.first();
                    while (searchZips.isRowPresent()){
                        String dDocName = searchZips.getStringValueByName("dDocName");
                        String prefix = "FedSrchRes_" + m_binder.getLocal("dSearchTaskID") + "_";
                        String folderName = dDocName.substring(prefix.length());
    
                        //Create folder for each search record
                        FileUtils.checkOrCreateDirectory(parentFolderPath + folderName, 1);
    
                        //Find the primary file of the search zip
                        int currentRow = searchZips.getCurrentRow();
                        m_binder.addResultSet("SearchZips", searchZips);
                        m_binder.putLocal("dDocName", dDocName);
                        m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
    
                        DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
                        JaldeTro fs = m_service.m_fileStore;
                        Map map = new HashMap();
                        MapParameters paramMap = new MapParameters(map);
                        map.put("RenditionId", "primaryFile");
    
                        Properties p = docInfo.getCurrentRowProps();
                        PropParameters pp = new PropParameters(p, paramMap);
                        IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
                        String downloadFile = file.getProperty("path");
                        downloadFile = FileUtils.fileSlashes(downloadFile);
    
                        //extract the contents of the zip file in the appropriate job id-zip id folder
                        ZipFunctions.extractZipFiles(downloadFile, parentFolderPath + folderName);
    
                        searchZips = (DataResultSet) m_binder.getResultSet("SearchZips");
                        searchZips.setCurrentRow(currentRow + 1);
                        ct++;
                    }
    
                    //zip up the contents of the parent directory
                	String fileName = DataBinder.getNextFileCounter() + ".zip";
                	String zipPath = tempDir + fileName;
                	m_binder.addTempFile(zipPath);
                	File zFile = new File(zipPath);
                	ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zFile));
                	ZipFunctions.addDirectory(parentFolderName, parentFolderPath, true, zos);
                	zos.close();
                	FileUtils.deleteDirectory(new File(parentFolderPath), true);
    
                	//Set up for download
                	FileService fileService = (FileService)m_service;
                	fileService.setSendFile(true);
                	fileService.setFile(zipPath);
                	fileService.setDownloadName(parentFolderName + ".zip");
                	fileService.setDownloadFormat("application/zip");
                	m_binder.putLocal("dExtension", "zip");
                }catch(IOException e){
                    String msg = LocaleUtils.encodeMessage("errorMsg", e.toString());
                    throw new ServiceException(msg);
                }
            }else{
                if(uWorkspaceLocation != null && !uWorkspaceLocation.equals("")){
                    m_binder.putLocal("uWorkspaceLocation", uWorkspaceLocation);
    
                    //Get the type of simple storage service to use
                    String storageImplementor = null;
                    DataResultSet drs = SharedObjects.getTable("SimpleStorageImplementors");
                    drs.first();
                    while(drs.isRowPresent()){
                        if (uWorkspaceType.equalsIgnoreCase(drs.getStringValueByName("storageType"))){
                            storageImplementor = drs.getStringValueByName("storageImplementor");
                            break;
                        }
                        drs.next();
                    }
    
                    if (storageImplementor != null){
                        //Create the instance
                        Object[] params = new Object[3];
                        params[0] = m_workspace;
                        params[1] = m_binder;
                        params[2] = m_service;
    
                        ClassHelper helper = new ClassHelper();
                        helper.init(storageImplementor, params);
                        SimpleStorage storage = (SimpleStorage)helper.getClassInstance();
    
                        Properties prop = new Properties();
                        prop.setProperty("parentFolderName", parentFolderName);
                        
                        RmaEncryption rcrypt = new RmaEncryption();
                                                 
                        /*create storage specific properties 
                           dParameters contains a list of properties that are specified by the implementing package*/
                        String paramList = m_binder.getLocal("dParameters");
                        if (paramList.length()>1){
                            String[] dispParams = paramList.split(",");
                            for (int i = 0; i < dispParams.length; i++){
                                String[] paramPairs = dispParams[i].split("=");
                                rcrypt.init(paramPairs[1]);
                                String encryptedValue = rcrypt.encrypt();
                                prop.setProperty(paramPairs[0], encryptedValue);
                            }
                        }
    
                        searchZips.first();
                        while (searchZips.isRowPresent()){
                            String dDocName = searchZips.getStringValueByName("dDocName");
                            String prefix = "FedSrchRes_" + m_binder.getLocal("dSearchTaskID") + "_";
                            String folderName = dDocName.substring(prefix.length());
    
                            //Find the primary file of the search zip
                            int currentRow = searchZips.getCurrentRow();
                            m_binder.addResultSet("SearchZips", searchZips);
    
                            //set folder to be created
                            prop.setProperty("folderName", folderName);
    
                            m_binder.putLocal("dDocName", dDocName);
                            m_service.executeServiceEx("DOC_INFO_BY_NAME", true);
    
                            DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
                            JaldeTro fs = m_service.m_fileStore;
                            Map map = new HashMap();
                            MapParameters paramMap = new MapParameters(map);
                            map.put("RenditionId", "primaryFile");
    
                            Properties p = docInfo.getCurrentRowProps();
                            PropParameters pp = new PropParameters(p, paramMap);
                            IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
                            String downloadFile = file.getProperty("path");
                            downloadFile = FileUtils.fileSlashes(downloadFile);
    
                            try{
                                storage.insertFileUnpacked(downloadFile, prop);
                            }catch(Exception e){
                                String msg = LocaleUtils.encodeMessage("errorMsg", e.getMessage(), storageImplementor);
                                throw new ServiceException(msg);
                            }
    
                            searchZips = (DataResultSet)m_binder.getResultSet("SearchZips");
                            searchZips.setCurrentRow(currentRow + 1);
                            ct++;
                        }
                    }
                }
                //Prepare to redirect back to the Get Federated Search List service
                Vector<String> params = new Vector<String>();
                String msg = LocaleResources.getString("wwErmDownloadedToWorkspace", m_service);
                params.add("IdcServiceForOk=GET_FEDERATED_SEARCH_LIST&IdcService=INFO_RESPONSE_FORM&PageTitle=" + msg);
                m_service.doCodeWithActionParameters("prepareRedirect",params);
            }
        }
    }
        
    public void notifyExternalBatchStatusAlerts() throws DataException, ServiceException {
        Workspace ws = m_service.getWorkspace();
        boolean sendAlert = false;
        String alertRecipient = SharedObjects.getEnvironmentValue("RmaPerformanceAlertReviewer");

        if (alertRecipient == null || alertRecipient.length() == 0) {
            alertRecipient = "sysadmin";
        }

        long failedBatchAlert = NumberUtils.parseLong(SharedObjects.getEnvironmentValue("ErmFailedBatchesAlert"), 0);
        long failedItemAlert = NumberUtils.parseLong(SharedObjects.getEnvironmentValue("ErmFailedItemsAlert"), 0);

        DataResultSet MonitoringDataRS = SharedObjects.getTable("ErmBatchStatusCounts");
        ResultSet rset = ws.createResultSet("QermBatchStatusCounts", m_binder);
        MonitoringDataRS.copy(rset);

        MonitoringDataRS.first();
        while (MonitoringDataRS.isRowPresent()) {
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
            long failedBatches = NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dBatchesFailed"),0);
            long failedItems = NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dItemsFailed"),0);

            if (failedBatchAlert > 0 && (failedBatches > failedBatchAlert)) {
                sendAlert = true;
                break;
            } else if (failedItemAlert > 0 && failedItems > failedItemAlert) {
                sendAlert = true;
                break;
            }

            MonitoringDataRS.next();
        }

        if (sendAlert) {
            DataBinder db = new DataBinder();
            db.putLocal("alertId", "RmaExternalBatchStatusFailed");
            db.putLocal("alertMsg", "wwErmExternalBatchStatusFailedAlert");
            db.putLocal("alertUrl", "?IdcService=GET_EXTERNAL_BATCH_STATUS_DETAILS_FORM&dSource=total&status=failed");
            DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
            String[] trigger1 = {"rmaRights", "admin.rm"};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            trigger1 = new String[]{"rmaUser", alertRecipient};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            db.addResultSet("AlertTriggers", drset);

            if (AlertUtils.existsAlert("RmaExternalBatchStatusFailed", 1)) {
                DataBinder alertBinder = new DataBinder();
                alertBinder.putLocal("alertId", "RmaExternalBatchStatusFailed");
                AlertUtils.deleteAlert(alertBinder);
            }

            AlertUtils.setAlert(db);
        }

        sendAlert = false;
        MonitoringDataRS  = SharedObjects.getTable("ExternalBatchesInfo");
        rset = ws.createResultSet("QermBatchStatusDetails", m_binder);

        if (rset !=null) {
            MonitoringDataRS.merge("dTaskID", rset, false);
        }

        long elapsedTimeAlert = NumberUtils.parseLong(SharedObjects.getEnvironmentValue("ErmElapsedTimeAlert"), 0);

        MonitoringDataRS.first();
        while (MonitoringDataRS.isRowPresent()) {
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);
            long dElapsedTime = NumberUtils.parseLong(ResultSetUtils.getValue(MonitoringDataRS, "dElapsedTime"),0);
            long elapsedTime = NumberUtils.parseLong(NorraNoHandler.parseMonitoringTimeValueEx(dElapsedTime, "inSeconds", m_binder, m_service), 0);

            if (elapsedTimeAlert > 0 && (elapsedTime > elapsedTimeAlert)) {
                sendAlert = true;
                break;
            }

            MonitoringDataRS.next();
        }

        if (sendAlert) {
            DataBinder db = new DataBinder();
            db.putLocal("alertId", "RmaExternalBatchStatusElapsed");
            db.putLocal("alertMsg", "wwErmExternalBatchStatusElapsedAlert");
            db.putLocal("alertUrl", "?IdcService=GET_EXTERNAL_BATCH_STATUS_DETAILS_FORM&dSource=total&status=total");
            DataResultSet drset = new DataResultSet(AlertUtils.TRIGGER_RSET_COLS);
            String[] trigger1 = {"rmaRights", "admin.rm"};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            trigger1 = new String[]{"rmaUser", alertRecipient};
            drset.addRowWithList(StringUtils.convertToList(trigger1));
            db.addResultSet("AlertTriggers", drset);

            if (AlertUtils.existsAlert("RmaExternalBatchStatusElapsed", 1)) {
                DataBinder alertBinder = new DataBinder();
                alertBinder.putLocal("alertId", "RmaExternalBatchStatusElapsed");
                AlertUtils.deleteAlert(alertBinder);
            }

            AlertUtils.setAlert(db);
        }
    }

    public void resetExternalBatchStatusAlerts() throws DataException, ServiceException {
        DataBinder dBinder = new DataBinder();
        dBinder.putLocal("alertId", "RmaExternalBatchStatusElapsed");
        AlertUtils.deleteAlert(dBinder);

        dBinder.putLocal("alertId", "RmaExternalBatchStatusFailed");
        AlertUtils.deleteAlert(dBinder);
    }

    /*
     * Gives an external content source paged change feeds plus freeze and unfreeze processing,
     * alongside smaller service steps that rewrite saved queries, filter result sets by physical
     * security and run scripts only for external defaults. Every method is a service step that reads
     * its inputs from m_binder and puts result sets and locals back into it. The three "get" methods
     * copy changed rows through an anonymous filter that caps each page at a block size. They return
     * hasMoreTransferItems and the last date copied so the caller can ask for the next page. The
     * freeze and unfreeze methods consume the FreezeItems and UnfreezeItems result sets and run a
     * sub-service per row, collecting failures into an error result set. The counters and last-date
     * fields are state shared between each method and its filter, which updates them while rows are
     * copied.
     */
    /**
     * For external saved searches, replaces the query text column with the external search text,
     * rebuilding it as universal query text when the search was made with the row builder.
     */
    public void fixSavedQueriesForDisplay() throws ServiceException, DataException {
        // The bound result set is copied into a DataResultSet so setCurrentValue can rewrite rows,
        // then re-added under the same name at the end.
        MutableResultSet savedQueries = new DataResultSet();
        savedQueries.copy(m_binder.getResultSet("SavedQueries"));
        m_binder.removeResultSet("SavedQueries");
        savedQueries.first();
        while (savedQueries.isRowPresent()) {
            String isExternal = savedQueries.getStringValueByName("isExternalSearch");
            if (isExternal != null && isExternal.equals("1")) {
                // Only rows flagged "1" are rewritten; every other row keeps its stored query
                // text.
                String searchText = savedQueries.getStringValueByName("ExternalSearchText").trim();
                int queryTextCol = 0;
                // The queryText column is located by a case-insensitive name match, repeated for
                // each external row.
                for (int i = 0; i < savedQueries.getNumFields(); i++) {
                    if (savedQueries.getFieldName(i).equalsIgnoreCase("queryText")) {
                        queryTextCol = i;
                        break;
                    }
                }

                String isRowBuilderSearch = savedQueries.getStringValueByName("isRowBuilderSearch");
                // Row-builder searches are parsed using the row's ftx flag, which counts as false
                // when missing or unparsable. They are then rebuilt as UNIVERSAL query text for
                // DATABASE.METADATA; any other external search keeps its trimmed text unchanged.
                if (isRowBuilderSearch.equals("1")) {
                    String ftxStr = savedQueries.getStringValueByName("ftx");
                    boolean isFtx = StringUtils.convertToBool(ftxStr, false);
                    DataResultSet drs = CUCommonUtils.parseSearchText(searchText, isFtx, "");
                    searchText = CUCommonUtils.createQueryTextEx(drs, "UNIVERSAL", "DATABASE.METADATA",
                                                                 false, null);
                }
                savedQueries.setCurrentValue(queryTextCol, searchText);
            }
            savedQueries.next();
        }
        m_binder.addResultSet("SavedQueries", savedQueries);
    }

    public void checkPhysicalSecurityAndFilter()
        throws ServiceException, DataException {
        // Each action parameter names one result set, and each is filtered in turn.
        int numParams = m_currentAction.getNumParams();
        for (int ct = 0; ct < numParams; ct++) {
            String rsName = m_currentAction.getParamAt(ct);
            checkPhysicalSecurityAndFilterEx(rsName);
        }
    }

    private void checkPhysicalSecurityAndFilterEx(String rsName) throws ServiceException,
                                                                                DataException {
        ResultSet rs = m_binder.getResultSet(rsName);
        // A missing or empty set is left untouched, so the security handler is never called for
        // it.
        if (rs == null || rs.isEmpty()) {
            return;
        }
        DataResultSet drset = new DataResultSet();
        drset.copy(rs);
        // The security handler works on the copy, and the copy then replaces the original under
        // the same name.
        m_rmaSecurityHandler.rmaGetAccessPrivilegesOnChildEntriesEx(drset, false, false, false);
        m_binder.removeResultSet(rsName);
        m_binder.addResultSet(rsName, drset);
    }

    public void validateIrmtData() throws DataException, ServiceException {
        // Outside the IsExternalDefault condition this step does nothing; otherwise it runs the
        // validateIrmtData script with this handler as the context.
        if (!m_service.isConditionVarTrue("IsExternalDefault")) {
            return;
        }
        m_service.doCodeEx("validateIrmtData", this);
    }

    public void getSearchLocationFromBarcode() throws DataException, ServiceException {
        // Gated by the same IsExternalDefault condition before the getSearchLocationFromBarcode
        // script is run.
        if (!m_service.isConditionVarTrue("IsExternalDefault")) {
            return;
        }
        m_service.doCodeEx("getSearchLocationFromBarcode", this);
    }

    public void deleteExternalPendingVital() throws DataException {
        // The first action parameter names a local whose value is the source prefix for the query
        // name, for example "X" gives "XDrecordPendingVital".
        String sourceName = m_currentAction.getParamAt(0);
        String source = m_binder.getLocal(sourceName);
        // With no source value in the locals, nothing is executed.
        if (source == null || source.length() == 0) {
            return;
        }
        // Unlike dReviewedAs, dID is read with get rather than getAllowMissing.
        String dID = m_binder.get("dID");
        //We want to prioritize the dReviewedAs over dUser if
        //possible. dUser is only used when dReviewedAs is not set.
        String user = m_binder.getAllowMissing("dReviewedAs");
        if (user == null || user.length() == 0) {
            user = m_binder.get("dUser");
        }
        Workspace ws = m_service.getWorkspace();
        Properties props = new Properties();
        PropParameters args = new PropParameters(props);
        props.put("dUser", user);
        props.put("dID", dID);
        // The query gets only dUser and dID, through a Properties-backed parameter object.
        ws.execute(source + "DrecordPendingVital", args);
    }

    public void loadExternalSourcesToBinder() throws DataException, ServiceException {
        DataResultSet drset = SharedObjects.getTable("ExternalSource");
        //Expose the external sources as the SourceSearchList resultset.
        this.m_binder.addResultSet("SourceSearchList", drset);
    }

    public void getFreezeCSAdapterExternalItems() throws DataException, ServiceException {
        // All shared paging state is reset here so values from an earlier call in the same handler
        // cannot leak into this page.
        this.hasMoreTransferItems = false;
        this.numFreezeItemsProcessed = 0;
        this.transferFreezeBlockSize = SharedObjects.getEnvironmentInt("ExternalItemTransferFreezeBlockSize", 1000);

        String lastModifiedUtcDate1Str = m_binder.getLocal("dLastModifiedDate1");
        String lastModifiedUtcDate2Str = m_binder.getLocal("dLastModifiedDate2");
        // Both window bounds arrive as UTC strings and are converted to ODBC form before being put
        // on the query binder.
        String lastModifiedOdbcDate1Str = this.convertUtcOdbcDate(lastModifiedUtcDate1Str);
        String lastModifiedOdbcDate2Str = this.convertUtcOdbcDate(lastModifiedUtcDate2Str);
        String sourceName = m_binder.getLocal("dSource");
        // The source name is validated before it is used in any query.
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        queryBinder.putLocal("dSource", sourceName);
        queryBinder.putLocal("dLastModifiedDate1", lastModifiedOdbcDate1Str);
        queryBinder.putLocal("dLastModifiedDate2", lastModifiedOdbcDate2Str);
        Report.trace("erm", "Getting External Item Freezes with date - " + lastModifiedOdbcDate1Str + " to " + lastModifiedOdbcDate2Str, null);
        ResultSet rset = m_workspace.createResultSet("QfreezeReasonsMapRecordsAllWithDateBySource2", queryBinder);
        // Setting the UTC ODBC format makes the dLastModifiedDate values reach the filter as
        // strings in that format, which is what it compares and returns.
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);

        final int dLastModifiedDateIndex = ResultSetUtils.getIndexMustExist(rset, "dLastModifiedDate");
        // Rows are accepted until the count reaches the block size. After that, rows whose date
        // equals the last accepted date are still taken, and the first row with a different date
        // ends the copy with hasMoreTransferItems set. For example, with a size of 1000, if rows
        // 1000 to 1003 share a date then all four are copied and row 1004 stops the page. This
        // keeps all rows with one timestamp in the same page.
        ResultSetFilter rsetFilter = new ResultSetFilter() {
            public int checkRow(String key, int numCopiedRows, Vector row) {
                if (numFreezeItemsProcessed >= transferFreezeBlockSize) {
                    String currentDeleteDate = (String)row.elementAt(dLastModifiedDateIndex);
                    if (!currentDeleteDate.equals(lastContentLastModified)) {
                        hasMoreTransferItems = true;
                        return -1;
                    }
                }
                lastContentLastModified = (String)row.elementAt(dLastModifiedDateIndex);
                numFreezeItemsProcessed++;
                return 1;
            }
        };
        // Starting from the empty string means that with a block size of 0 the first row's date
        // differs at once, so nothing is copied and hasMoreTransferItems becomes true.
        lastContentLastModified = "";
        DataResultSet freezeSet = new DataResultSet();

        // Rows are keyed on dID while being copied through the filter.
        freezeSet.copyFiltered(rset, "dID", rsetFilter);
        Report.trace("erm", "Processing " + this.numFreezeItemsProcessed + " External Item Freezes", null);
        m_binder.addResultSet("FreezeItems", freezeSet);
        m_binder.putLocal("hasMoreTransferItems", String.valueOf(this.hasMoreTransferItems));
        // This is the date the caller sends back as the lower bound of the next page; it stays
        // empty when no row was copied.
        m_binder.putLocal("dLastModifiedDate", this.lastContentLastModified);
        m_binder.m_blFieldTypes.clear();
    }

    public void getUnfreezeCSAdapterExternalItems() throws DataException, ServiceException {
        // Same paging scheme as the freeze feed, except that it reads the deleted-rows log for the
        // freezereasonsmap table instead of the live map.
        this.hasMoreTransferItems = false;
        this.numFreezeItemsProcessed = 0;
        this.transferFreezeBlockSize = SharedObjects.getEnvironmentInt("ExternalItemTransferFreezeBlockSize", 1000);

        String deleteUtcDate1Str = m_binder.getLocal("dDeleteDate1");
        String deleteUtcDate2Str = m_binder.getLocal("dDeleteDate2");
        String deleteOdbcDate1Str = this.convertUtcOdbcDate(deleteUtcDate1Str);
        String deleteOdbcDate2Str = this.convertUtcOdbcDate(deleteUtcDate2Str);
        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        // Only deletions from freezereasonsmap for this source, within the converted delete-date
        // window, are requested.
        queryBinder.putLocal("dTable", "freezereasonsmap");
        queryBinder.putLocal("dSourceID", sourceName);
        queryBinder.putLocal("dDeleteDate1", deleteOdbcDate1Str);
        queryBinder.putLocal("dDeleteDate2", deleteOdbcDate2Str);
        Report.trace("erm", "Getting External Item Unfreezes with date - " + deleteOdbcDate1Str + " to " + deleteOdbcDate2Str, null);
        ResultSet rset = m_workspace.createResultSet("QdeletedRowsByTableAndSource2", queryBinder);
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);

        final int dDeleteDateIndex = ResultSetUtils.getIndexMustExist(rset, "dDeleteDate");
        ResultSetFilter rsetFilter = new ResultSetFilter() {
            public int checkRow(String key, int numCopiedRows, Vector row) {
                // The block cap and equal-date rule work as in the freeze filter, but compare
                // dDeleteDate against lastDeleteDate.
                if (numFreezeItemsProcessed >= transferFreezeBlockSize) {
                    String currentDeleteDate = (String)row.elementAt(dDeleteDateIndex);
                    if (!currentDeleteDate.equals(lastDeleteDate)) {
                        hasMoreTransferItems = true;
                        return -1;
                    }
                }
                lastDeleteDate = (String)row.elementAt(dDeleteDateIndex);
                numFreezeItemsProcessed++;
                return 1;
            }
        };
        lastDeleteDate = "";
        DataResultSet freezeSet = new DataResultSet();

        // Deleted-row entries are keyed on dRowID rather than dID.
        freezeSet.copyFiltered(rset, "dRowID", rsetFilter);
        Report.trace("erm", "Processing " + this.numFreezeItemsProcessed + " External Item Unfreezes", null);
        m_binder.addResultSet("UnfreezeItems", freezeSet);
        m_binder.putLocal("hasMoreTransferItems", String.valueOf(this.hasMoreTransferItems));
        // Returned as dLastDeleteDate, which is the local the next call reads as its lower bound
        // dDeleteDate1 after conversion.
        m_binder.putLocal("dLastDeleteDate", this.lastDeleteDate);
        m_binder.m_blFieldTypes.clear();
    }

    public void freezeCSAdapterExternalItems() throws DataException, ServiceException {
        DataResultSet freezeSet = (DataResultSet)m_binder.getResultSet("FreezeItems");
        // With no FreezeItems set, or no current row in it, the method returns before FreezeErrors
        // is added.
        if (freezeSet == null || !freezeSet.isRowPresent()) {
            return;
        }
        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        // Each failure row records the external name, the freeze ID and the message, and these
        // rows end up in FreezeErrors.
        String[] errorFields = { "idKey", "dFreezeID", "errorMessage" };
        DataResultSet errorSet = new DataResultSet(errorFields);
        String docName = null;
        String revisionID = null;
        String freezeID = null;
        String freezeReason = null;
        String lastModifiedDateStr = null;
        String externalDocName = null;
        String queryName = null;
        String externalDocID = null;
        // Rewinds to the first row, because the emptiness check above only looked at the current
        // position.
        freezeSet.first();
        while (freezeSet.isRowPresent()) {
            docName = ResultSetUtils.getValue(freezeSet, "dObjectID");
            revisionID = ResultSetUtils.getValue(freezeSet, "dRevisionID");
            freezeID = ResultSetUtils.getValue(freezeSet, "dFreezeID");
            freezeReason = ResultSetUtils.getValue(freezeSet, "dFreezeReason");
            lastModifiedDateStr = ResultSetUtils.getValue(freezeSet, "dLastModifiedDate");
            // The external item name joins the object ID and revision, for example "DOC1" and "2"
            // give "DOC1_2", and it is looked up with the source-prefixed info query.
            externalDocName = docName + "_" + revisionID;
            queryName = sourceName + "QexternalDocInfoByName";
            queryBinder.putLocal("dDocName", externalDocName);
            ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);
            // An item the source cannot find becomes an error row with a localized message and is
            // not frozen.
            if (!rset.isRowPresent()) {
                String errorMessage = LocaleResources.getString("csERMUnableToGetExternalItemInfo", m_service);
                Vector<String> errorRow = new Vector<String>();
                errorRow.add(externalDocName);
                errorRow.add(freezeID);
                errorRow.add(errorMessage);
                errorSet.addRow(errorRow);
            } else {
                externalDocID = ResultSetUtils.getValue(rset, "dID");
                queryBinder.putLocal("dObjectType", "record");
                queryBinder.putLocal("dObjectID", externalDocName);
                queryBinder.putLocal("dID", externalDocID);
                queryBinder.putLocal("dFreezeID", freezeID);
                queryBinder.putLocal("dSource", sourceName);
                // Freezing is attempted only when no map row already ties this item to this freeze
                // for the source.
                rset = m_workspace.createResultSet("QfreezeReasonsMapWithSource", queryBinder);
                if (!rset.isRowPresent()) {
                    queryBinder.putLocal("dTable", "freezereasonsmap");
                    queryBinder.putLocal("dSourceID", sourceName);
                    String primaryKeys = externalDocName + "," + freezeID;
                    queryBinder.putLocal("dPrimaryKeys", primaryKeys);
                    // The deletion log is checked with the key "name,freezeID", for example
                    // "DOC1_2,F1", to see whether this mapping was removed.
                    rset = m_workspace.createResultSet("QdeletedRowsByPrimaryKeysWithSource", queryBinder);
                    if (rset.isRowPresent()) {
                        try {
                            // The freeze date comes from FreezeItems, which was read with the UTC
                            // ODBC format, while the delete date comes from a query with no format
                            // set and is parsed as plain ODBC.
                            Date lastModifiedDate = LocaleResources.m_utcOdbcFormat.parseDate(lastModifiedDateStr, null, null);
                            String deleteDateStr = ResultSetUtils.getValue(rset, "dDeleteDate");
                            Date deleteDate = LocaleResources.m_odbcFormat.parseDate(deleteDateStr, null, null);
                            // A deletion newer than the freeze's last change means the item was
                            // unfrozen afterwards, so this row is skipped and not frozen again.
                            if (deleteDate.after(lastModifiedDate)) {
                                freezeSet.next();
                                continue;
                            }
                        } catch (Exception e) {
                            // A date that cannot be parsed aborts the whole batch, unlike a
                            // sub-service failure, which only adds an error row.
                            throw new ServiceException(e);
                        }
                    }
                    // The sub-service reads its inputs from the shared binder, so dID and the
                    // audit comments are overwritten for each row.
                    m_binder.putLocal("dID", externalDocID);
                    m_binder.putLocal("auditComments", freezeID);
                    m_binder.putLocal("auditComments2", freezeReason);
                    try {
                        m_service.executeService("FREEZE_EXTERNAL_ITEM_SUB");
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        Vector<String> errorRow = new Vector<String>();
                        errorRow.add(externalDocName);
                        errorRow.add(freezeID);
                        errorRow.add(errorMessage);
                        errorSet.addRow(errorRow);
                    }
                }
            }
            freezeSet.next();
        }
        m_binder.addResultSet("FreezeErrors", errorSet);
    }

    public void unfreezeCSAdapterExternalItems() throws DataException, ServiceException {
        DataResultSet freezeSet = (DataResultSet)m_binder.getResultSet("UnfreezeItems");
        if (freezeSet == null || !freezeSet.isRowPresent()) {
            return;
        }
        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);

        DataBinder queryBinder = new DataBinder();
        String[] errorFields = { "idKey", "dFreezeID", "errorMessage" };
        DataResultSet errorSet = new DataResultSet(errorFields);
        String primaryKeys = null;
        String deleteDateStr = null;
        String docName = null;
        String revisionID = null;
        String freezeID = null;
        String externalDocName = null;
        String queryName = null;
        String externalDocID = null;
        freezeSet.first();
        while (freezeSet.isRowPresent()) {
            // Each deleted-row entry stores its key values in dPrimaryKeys.
            primaryKeys = ResultSetUtils.getValue(freezeSet, "dPrimaryKeys");
            deleteDateStr = ResultSetUtils.getValue(freezeSet, "dDeleteDate");
            // Keys are split on commas with '^' as the escape. For example, "DOC1,2,F1" gives the
            // name DOC1_2 and the freeze F1.
            Vector<String> keyList = StringUtils.parseArrayEx(primaryKeys, ',', '^', true);
            int numKeys = keyList.size();
            // Entries with fewer than three keys are skipped without an error row.
            if (numKeys < 3) {
                freezeSet.next();
                continue;
            }
            docName = keyList.get(0);
            revisionID = keyList.get(1);
            freezeID = keyList.get(2);
            externalDocName = docName + "_" + revisionID;
            queryName = sourceName + "QexternalDocInfoByName";
            queryBinder.putLocal("dDocName", externalDocName);
            ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);
            if (!rset.isRowPresent()) {
                String errorMessage = LocaleResources.getString("csERMUnableToGetExternalItemInfo", m_service);
                Vector<String> errorRow = new Vector<String>();
                errorRow.add(externalDocName);
                errorRow.add(freezeID);
                errorRow.add(errorMessage);
                errorSet.addRow(errorRow);
            } else {
                externalDocID = ResultSetUtils.getValue(rset, "dID");
                queryBinder.putLocal("dObjectType", "record");
                queryBinder.putLocal("dObjectID", externalDocName);
                queryBinder.putLocal("dID", externalDocID);
                queryBinder.putLocal("dFreezeID", freezeID);
                queryBinder.putLocal("dSource", sourceName);
                rset = m_workspace.createResultSet("QfreezeReasonsMapWithSource", queryBinder);
                // Unfreezing happens only while the map row still exists; if it is already gone,
                // the row is silently passed over.
                if (rset.isRowPresent()) {
                    try {
                        // The delete date from UnfreezeItems is parsed as plain ODBC, while
                        // dLastModifiedDate from the map query is parsed as UTC ODBC.
                        Date deleteDate = LocaleResources.m_odbcFormat.parseDate(deleteDateStr, null, null);
                        String lastModifiedDateStr = ResultSetUtils.getValue(rset, "dLastModifiedDate");
                        Date lastModifiedDate = LocaleResources.m_utcOdbcFormat.parseDate(lastModifiedDateStr, null, null);
                        // A freeze modified after the deletion was logged means the item was
                        // frozen again later, so it is left frozen.
                        if (lastModifiedDate.after(deleteDate)) {
                            freezeSet.next();
                            continue;
                        }
                    } catch (Exception e) {
                        throw new ServiceException(e);
                    }
                    m_binder.putLocal("dID", externalDocID);
                    m_binder.putLocal("auditComments", freezeID);
                    // The audit comment is a fixed text in place of a freeze reason, since deleted
                    // rows carry none.
                    m_binder.putLocal("auditComments2", "Unfreeze from CS Adapter.");
                    try {
                        m_service.executeService("UNFREEZE_EXTERNAL_ITEM_SUB");
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        Vector<String> errorRow = new Vector<String>();
                        errorRow.add(externalDocName);
                        errorRow.add(freezeID);
                        errorRow.add(errorMessage);
                        errorSet.addRow(errorRow);
                    }
                }
            }
            freezeSet.next();
        }
        m_binder.addResultSet("UnfreezeErrors", errorSet);
    }

    public void getExternalItemsTriggerDates() throws DataException, ServiceException {
        // Note that numTransferItemsProcessed is not reset here, unlike the counter in the freeze
        // methods.
        this.transferItemBlockSize = SharedObjects.getEnvironmentInt("ExternalItemTransferItemBlockSize", 1000);
        this.hasMoreTransferItems = false;

        String sourceName = m_binder.getLocal("dSource");
        AdapterUtils.validateExternalSourceName(sourceName);
        // The source's table name comes from the shared ExternalSource table through a findRow on
        // sourceName.
        DataResultSet sourceSet = SharedObjects.getTable("ExternalSource");
        int nameIndex = ResultSetUtils.getIndexMustExist(sourceSet, "sourceName");
        sourceSet.findRow(nameIndex, sourceName);
        String sourceTableName = ResultSetUtils.getValue(sourceSet, "tableName");

        String lastModifiedDateStr = null;
        String lastUtcModifiedDate = m_binder.getLocal("dLastModifiedDate");
        // With no dLastModifiedDate local, the epoch formatted as ODBC is used, so every row
        // counts as changed.
        if (lastUtcModifiedDate == null) {
            lastModifiedDateStr = LocaleResources.m_odbcFormat.format(new Date(0), null);
        } else {
            lastModifiedDateStr = this.convertUtcOdbcDate(lastUtcModifiedDate);
        }

        Report.trace("erm", "Getting External Items Trigger Dates with date - " + lastModifiedDateStr, null);
        // The source table is joined on dID with the table of the same name plus "RM", and rows
        // are ordered by dLastModifiedDate. This ordering is what lets the filter keep equal dates
        // together.
        String rmTableName = sourceTableName + "RM";
        String sql = "SELECT " + sourceTableName + ".*, " + rmTableName + ".* FROM " + sourceTableName + ", " + rmTableName +
                     " WHERE dLastModifiedDate > " + lastModifiedDateStr + " AND " + sourceTableName + ".dID = " + rmTableName + ".dID" +
                     " ORDER BY dLastModifiedDate";
        ResultSet rset = m_workspace.createResultSetSQL(sql);
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);
        DataResultSet docInfoSet = new DataResultSet();
        // Field info is copied first so docInfoSet keeps the query's columns even when the filter
        // accepts no rows.
        docInfoSet.copyFieldInfo(rset);

        final int dLastModifiedDateIndex = ResultSetUtils.getIndexMustExist(rset, "dLastModifiedDate");
        // Uses the same block cap and equal-date rule as the freeze filter, tracked in
        // numTransferItemsProcessed and lastTransferItemLastModified.
        ResultSetFilter rsetFilter = new ResultSetFilter() {
            public int checkRow(String key, int numCopiedRows, Vector row) {
                if (numTransferItemsProcessed >= transferItemBlockSize) {
                    String currentLastModifiedDate = (String)row.elementAt(dLastModifiedDateIndex);
                    if (!currentLastModifiedDate.equals(lastTransferItemLastModified)) {
                        hasMoreTransferItems = true;
                        return -1;
                    }
                }
                lastTransferItemLastModified = (String)row.elementAt(dLastModifiedDateIndex);
                numTransferItemsProcessed++;
                return 1;
            }
        };
        lastTransferItemLastModified = "";

        // The rows are copied through the filter keyed on dID.
        docInfoSet.copyFilteredDbFormatEx(rset, "dID", rsetFilter, false, true);
        Report.trace("erm", "Processing " + this.numTransferItemsProcessed + " External Items Trigger Dates", null);
        m_binder.addResultSet("ExternalItems", docInfoSet);
        m_binder.putLocal("hasMoreTransferItems", String.valueOf(this.hasMoreTransferItems));
        m_binder.putLocal("dLastModifiedDate", this.lastTransferItemLastModified);

        // The deleted trigger-date rows for this source since the same lower bound are returned
        // whole in DeletedExternalItemDates, without the block cap.
        DataBinder queryBinder = new DataBinder();
        queryBinder.putLocal("dSourceID", sourceName);
        queryBinder.putLocal("dTable", "rmatriggerdates");
        queryBinder.putLocal("dDeleteDate", lastModifiedDateStr);
        rset = m_workspace.createResultSet("QdeletedRowsByTableAndSource", queryBinder);
        rset.setDateFormat(LocaleResources.m_utcOdbcFormat);
        DataResultSet deletedSet = new DataResultSet();
        deletedSet.copy(rset);
        m_binder.addResultSet("DeletedExternalItemDates", deletedSet);
        m_binder.m_blFieldTypes.clear();
    }

    /*
     * Service handler methods that keep external adapter items in step with their internal records,
     * and that serve report and search requests. Internal items are matched to adapter items by
     * joining dDocName and dRevisionID with an underscore. Each adapter item is found with two queries
     * whose names begin with the dSource value: name to dID, then dID to doc info. Changed doc info is
     * pushed back through the UPDATE_EXTERNAL_DOCINFO_SUB subservice. Between items the binder's local
     * data is put back to the copy taken at the start, so values merged for one item do not reach the
     * next.
     */
  /**
   * The five trigger date fields that the first phase of updateExternalItemsTriggerDates compares,
   * in this order, between each internal row and its adapter doc info.
   */
  public static String m_rmTriggerDateFields[] =
  null;
  static
  {
    m_rmTriggerDateFields = new String[5];
    m_rmTriggerDateFields[0] = "xRecordCancelledDate";
    m_rmTriggerDateFields[1] = "xRecordExpirationDate";
    m_rmTriggerDateFields[2] = "xRecordObsoleteDate"; 
    m_rmTriggerDateFields[3] = "xRecordRescindedDate";
    m_rmTriggerDateFields[4] = "xRecordReviewDate";
  }


	/**
	 * Publishes the adapter's review history as the ExternalItems result set.
	 */
	public void getMarkVitalCSAdapterExternalItems() throws DataException, ServiceException
	{

		// With no dReviewDate in the request, the cutoff is time zero in ODBC format, so the query
		// is given the earliest possible date.
		String reviewDateStr = m_binder.getLocal("dReviewDate");
		if (reviewDateStr == null) {
			reviewDateStr = LocaleResources.m_odbcFormat.format(new Date(0L), null);
		}
	
		String sourceName = m_binder.getLocal("dSource");
		// The source name is checked before it becomes the prefix of a query name.
		AdapterUtils.validateExternalSourceName(sourceName);
		DataBinder queryBinder = new DataBinder();
		queryBinder.putLocal("dReviewDate", reviewDateStr);
		String queryName = sourceName + "QreviewHistoryByDate"; 
		ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);

		DataResultSet externalSet = new DataResultSet();
		// The rows are copied into a DataResultSet so they can be added to the binder as a
		// standalone result set.
		externalSet.copy(rset);
		m_binder.addResultSet("ExternalItems", externalSet);
	}




	/**
	 * Walks the InternalItems rows and, for each one the adapter knows, runs
	 * MARK_EXTERNAL_ITEM_REVIEW_DATE_SUB with that row's review values placed in the binder
	 * locals.
	 */
	public void markVitalCSAdapterExternalItems() throws DataException, ServiceException
	{
		String sourceName = m_binder.getLocal("dSource");
		AdapterUtils.validateExternalSourceName(sourceName);
    DataBinder queryBinder = new DataBinder();
    // The start time is taken once, so every item marked in this call gets the same dStartTime.
    String startTimeStr = LocaleResources.m_odbcFormat.format(new Date(), null);
		DataResultSet internalSet = (DataResultSet)m_binder.getResultSet("InternalItems");
		internalSet.first();
		while (internalSet.isRowPresent()) {
			String docName = ResultSetUtils.getValue(internalSet, "dDocName");
			String revisionID = ResultSetUtils.getValue(internalSet, "dRevisionID");
			// For example, docName ABC with revision 3 gives the adapter name ABC_3.
			String externalDocName = docName + "_" + revisionID;
			queryBinder.putLocal("dDocName", externalDocName);
			String query = sourceName + "QrecordsdIDByDName";
			ResultSet rset = m_workspace.createResultSet(query, queryBinder);
			// Internal rows with no matching adapter item are skipped without any error.
			if (rset.isRowPresent()) {
				String docID = ResultSetUtils.getValue(rset, "dID");
				m_binder.putLocal("dID", docID);
				m_binder.putLocal("dDocName", externalDocName);
				// dID, dDocName, reviewDate, dStartTime and dReviewedAs are overwritten for each
				// row, so the subservice only sees the current item's values.
				String reviewDateStr = ResultSetUtils.getValue(internalSet, "xRecordReviewDate");

				m_binder.putLocal("reviewDate", reviewDateStr);
				m_binder.putLocal("dStartTime", startTimeStr);
				String reviewedAs = ResultSetUtils.getValue(internalSet, "dReviewedAs"); 
				m_binder.putLocal("dReviewedAs", reviewedAs); 
				try {
					// Any exception from the subservice is caught, so one failing item does not
					// stop the loop over the rest.
					m_service.executeService("MARK_EXTERNAL_ITEM_REVIEW_DATE_SUB"); 
				}catch (Exception e) {
				}
			}
			internalSet.next();
		}
	}



	/**
	 * Two phases. First, internal trigger dates are copied to the adapter where its date is
	 * missing or later. Second, fields deleted internally are cleared on the adapter. Failures are
	 * collected in ErrorItems rather than thrown.
	 */
	public void updateExternalItemsTriggerDates() throws DataException, ServiceException
	{
		// Get the source adapter name.
		String sourceName = m_binder.getLocal("dSource");
		AdapterUtils.validateExternalSourceName(sourceName);

		// Not every internal row carries every field; empty values are skipped inside the loop.
		int numDateFields = m_rmTriggerDateFields.length;
		
		// Set up query for failed deletes by primary key
		DataBinder deleteRowsBinder = new DataBinder();
		// This binder asks for deleted-row records of the rmatriggerdates table, keyed by dDocName
		// plus dateField and limited to this source. Only dPrimaryKeys changes per field.
		deleteRowsBinder.putLocal("dTable", "rmatriggerdates"); 
		deleteRowsBinder.putLocal("dPKColumns", "dDocName,dateField"); 
		deleteRowsBinder.putLocal("dSourceID", sourceName);

		// Set up a result set to store any errors.
		String[] errorFields = { "idKey", "dateField", "errorMessage" };
		DataResultSet errorSet = new DataResultSet(errorFields);
		// The caller gets one ErrorItems row per failed update: the adapter doc name, the list of
		// fields involved and the exception message.
		m_binder.addResultSet("ErrorItems", errorSet);

		// Save off the local data which we will override in the doc info result set
		Properties oldLocalProps = (Properties)m_binder.m_localData.clone();

		DataResultSet internalSet = (DataResultSet)m_binder.getResultSet("InternalItems");
		if (internalSet != null) {
			// The set is taken out of the binder before any subservice runs, but this method keeps
			// iterating its own reference.
			m_binder.removeResultSet("InternalItems");
			internalSet.first();
			while (internalSet.isRowPresent()) {
				String docName = ResultSetUtils.getValue(internalSet, "dDocName");
				String revisionID = ResultSetUtils.getValue(internalSet, "dRevisionID");
				String externalDocName = docName + "_" + revisionID;
				ArrayList<String> rmDateFieldsChanged = new ArrayList<String>();
				
				DataResultSet externalInfoSet = null;
				try {
					// Items the adapter cannot resolve are skipped silently and get no error row.
					externalInfoSet = getExternalDocInfoFromName(sourceName, externalDocName);
				} catch (ServiceException e) {
					internalSet.next();
					continue;
				}
				Properties externalInfoProps = externalInfoSet.getCurrentRowProps();

				String docID = externalInfoProps.getProperty("dID");				
				StringUtils.createGUIDEx(30, 0, null);
				new Date();
				
				 boolean isChanged = false; 
				 for (int i = 0; i < numDateFields; ++i) { 
				 String curDateField =m_rmTriggerDateFields[i];
				 String internalDateStr = ResultSetUtils.getValue(internalSet,curDateField);

				 // An empty internal date never overwrites or clears the adapter value; the
				 // clearing of dates is left to the second phase.
				 if( internalDateStr == null || (internalDateStr.length()==0)) 
					continue;

				
				 // Internal dates are read with the UTC ODBC format. The adapter date uses the
				 // same parser, through getOdbcDateFromString.
				 Date internalDate = getUtcDateFromString(internalDateStr);
				 String externalDateStr = ResultSetUtils.getValue(externalInfoSet,curDateField);
				 Date externalDate = null;
				 if (externalDateStr != null && externalDateStr.length() > 0) {
					externalDate = getOdbcDateFromString(externalDateStr);
				 }
				
				
        // Update the adapter value when it is missing or later than the internal date,
        // unless the field was deleted after the internal date.
				 if (externalDate == null || (!externalDate.before(internalDate) && !externalDate.equals(internalDate))) { 
            
            // Checks whether this field was deleted for this item. If a deletion recorded after
            // the internal date exists, the adapter value is left alone and the field is not
            // counted as changed.
            String deleteKeys = externalDocName + "," + curDateField; 
            deleteRowsBinder.putLocal("dPrimaryKeys", deleteKeys); 
            ResultSet deleteRowsSet = m_workspace.createResultSet("QdeletedRowsByPrimaryKeysWithSource", deleteRowsBinder); 
            if (deleteRowsSet.isRowPresent()) { 
                String deleteDateStr = ResultSetUtils.getValue(deleteRowsSet, "dDeleteDate"); 
                Date deleteDate = getOdbcDateFromString(deleteDateStr); 
                // For example, a deletion one day after the internal date skips the field, while a
                // deletion on or before it lets the update go ahead.
                if (deleteDate.after(internalDate)) 
				          continue;
            } 
						isChanged = true; 
						rmDateFieldsChanged.add(curDateField); 
						// The date is rewritten in the local ODBC format before it goes into the
						// adapter doc info row. So if the adapter date is one day later, it is
						// replaced; if the two are equal, nothing changes.
						internalDateStr = LocaleResources.m_odbcFormat.format(internalDate,null);
						externalInfoProps.put(curDateField, internalDateStr);
					 } 
				} // end for each time field. 

        // Items where no field needs changing cause no subservice call and no trace.
        if( isChanged == false) {
          internalSet.next();
          continue;
        }

        
        // Pass the last modified date through as an override.
				String lastModifiedDateStr = externalInfoProps.getProperty("dLastModifiedDate");
				// The adapter's own last-modified value is passed as an override with the update.
				m_binder.putLocal("dLastModifiedDate:override",  lastModifiedDateStr);

				try {
					m_binder.putLocal("auditResultSet", "DOC_INFO");
					m_binder.addResultSet("DOC_INFO", externalInfoSet);
					Report.trace("urm.sync", "Applying changes from adapter for " + rmDateFieldsChanged.toString() + " date fields to external content with dDocName: " + externalDocName, null);
					// The adapter row's properties are merged over the local data so the
					// subservice sees the full doc info; DOC_INFO is also named as the audit
					// result set.
					DataBinder.mergeHashTables(m_binder.m_localData, externalInfoProps);
					m_service.executeService("UPDATE_EXTERNAL_DOCINFO_SUB");
				} catch (Exception e) {
					// Only the message is kept, and the loop goes on to the next internal item.
					String errorMessage = e.getMessage();
					Vector<String> row = new Vector<String>();
					row.addElement(externalDocName);
					row.addElement(rmDateFieldsChanged.toString());
					row.addElement(errorMessage);
					errorSet.addRow(row);
				} finally {
					m_binder.removeResultSet("DOC_INFO");
					// Local data is set back to the copy taken before the loop, so merged
					// properties and override values do not carry over to the next item.
					m_binder.m_localData = oldLocalProps;
				}				
				internalSet.next();
			}

		}
		
		// Second phase: each DeletedInternalItemDates row marks one date field deleted for one
		// internal revision.
		DataResultSet deleteSet = (DataResultSet)m_binder.getResultSet("DeletedInternalItemDates");
		Map<String, String> deleteRowsForItems = new HashMap<String, String>();
		if (deleteSet != null) {
			deleteSet.first();
			while (deleteSet.isRowPresent()) {
				String primaryKeys = ResultSetUtils.getValue(deleteSet, "dPrimaryKeys");
				String deleteDateStr = ResultSetUtils.getValue(deleteSet, "dDeleteDate");
				// Keys are comma separated with ^ as the escape, in the order docName, revisionID,
				// dateField. A row with fewer than three keys makes elementAt throw.
				Vector keyList = StringUtils.parseArrayEx(primaryKeys, ',', '^', true);
				String docName = (String)keyList.elementAt(0);
				String revisionID = (String)keyList.elementAt(1);
				String dateField = (String)keyList.elementAt(2);
				// Rebuilt the same way as in the first phase, so both phases address the same
				// adapter item.
				String externalDocName = docName + "_" + revisionID;  

				DataResultSet externalInfoSet = null;
				try {
					externalInfoSet = getExternalDocInfoFromName(sourceName, externalDocName);
				} catch (ServiceException e) {
					deleteSet.next();
					continue;
				}
				Properties externalInfoProps = externalInfoSet.getCurrentRowProps();
				
        String docID = externalInfoProps.getProperty("dID");
				
				String externalDateStr = externalInfoProps.getProperty(dateField);
				if (externalDateStr == null || externalDateStr.length() == 0) {
					deleteSet.next();
					continue;
				}
				// The delete date is parsed as UTC and the adapter value with
				// getOdbcDateFromString; both go through the same UTC ODBC parser.
				Date deleteDate = getUtcDateFromString(deleteDateStr);
				Date externalDate = getOdbcDateFromString(externalDateStr);
				// The adapter value is cleared only when it is not later than the deletion. Fields
				// for the same item are joined into one comma list, for example
				// xRecordReviewDate,xRecordObsoleteDate, so each item is updated once.
				if (!externalDate.after(deleteDate)) {
					String clearDateFields = deleteRowsForItems.get(externalDocName);
					if (clearDateFields == null) {
						deleteRowsForItems.put(externalDocName, dateField);
					} else {
						deleteRowsForItems.put(externalDocName, clearDateFields + "," + dateField);
					}
				}

				deleteSet.next();
			}
			
			// Each item is looked up again here, so the cleared values are applied to fresh doc
			// info.
			Iterator it = deleteRowsForItems.keySet().iterator();
			while (it.hasNext()) {
				String externalDocName = (String)it.next();
				
				DataResultSet externalInfoSet = null;
				try {
					externalInfoSet = getExternalDocInfoFromName(sourceName, externalDocName);
				} catch (ServiceException e) {
					continue;
				}
				Properties externalInfoProps = externalInfoSet.getCurrentRowProps();
				String docID = externalInfoProps.getProperty("dID");
				
				String clearDateFields = deleteRowsForItems.get(externalDocName); 
				// The list is split with the same separator and escape used to build it.
				Vector<String> dateFieldsVec = StringUtils.parseArrayEx(clearDateFields, ',', '^', true);
				int size = dateFieldsVec.size();
				for (int i = 0; i < size; i++) {
					String dateField = dateFieldsVec.elementAt(i);
					// Clearing writes an empty string rather than removing the property, so the
					// merge into local data also overwrites any earlier value.
					externalInfoProps.put(dateField, "");
				}
				String lastModifiedDateStr = externalInfoProps.getProperty("dLastModifiedDate");
				m_binder.putLocal("dLastModifiedDate:override",  lastModifiedDateStr);
				try {
					m_binder.putLocal("auditResultSet", "DOC_INFO");
					m_binder.addResultSet("DOC_INFO", externalInfoSet);
					Report.trace("urm.sync", "Clearing " + clearDateFields.toString() + " date fields for external content with dDocName: " + externalDocName, null);
					DataBinder.mergeHashTables(m_binder.m_localData, externalInfoProps);
					m_service.executeService("UPDATE_EXTERNAL_DOCINFO_SUB");
				} catch (Exception e) {
					String errorMessage = e.getMessage();
					Vector<String> row = new Vector<String>();
					row.addElement(externalDocName);
					row.addElement(clearDateFields);
					row.addElement(errorMessage);
					errorSet.addRow(row);
				} finally {
					m_binder.removeResultSet("DOC_INFO");
					m_binder.m_localData = oldLocalProps;
				}								
			}
		}
		// Ensures the saved local data is back in place even when neither input result set was
		// present.
		m_binder.m_localData = oldLocalProps;
	}
  
	/**
	 * Wraps any parse failure in a ServiceException, so callers deal with a single exception type.
	 */
	protected Date getUtcDateFromString(String utcDateStr) throws ServiceException
	{
		Date utcDate = null;
		try {
			utcDate = LocaleResources.m_utcOdbcFormat.parseDate(utcDateStr, null, null);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return utcDate;
	}

	protected Date getOdbcDateFromString(String odbcDateStr) throws ServiceException
	{
		Date odbcDate = null;
		try {
			// Parsed with the UTC ODBC format.
		  odbcDate = LocaleResources.m_utcOdbcFormat.parseDate(odbcDateStr, null, null);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		return odbcDate;
	}

  
	/**
	 * Converts a UTC ODBC string to the local ODBC format. A null or empty input gives time zero,
	 * formatted, rather than an error.
	 */
	protected String convertUtcOdbcDate(String utcDateStr) throws ServiceException
	{
		String odbcDateStr = null;
		if (utcDateStr == null || utcDateStr.length() == 0) {
			odbcDateStr = LocaleResources.m_odbcFormat.format(new Date(0));
		} else {
			try {
				Date utcDate = LocaleResources.m_utcOdbcFormat.parseDate(utcDateStr, null, null);
				odbcDateStr = LocaleResources.m_odbcFormat.format(utcDate, null);
			} catch (Exception e) {
				throw new ServiceException(e);
			} 
		}
		return odbcDateStr;
	}
	
	/** Looks up the external doc info for a doc name.
	 */
	protected DataResultSet getExternalDocInfoFromName(String sourceName, String docName) throws DataException, ServiceException
	{
		// Get the docID from the docName
		String queryName = sourceName + "QexternalDocInfoByName";
		// The first query maps the name to a dID and the second loads the doc info for that dID.
		DataBinder queryBinder = new DataBinder();
		queryBinder.putLocal("dDocName", docName);
		ResultSet rset = m_workspace.createResultSet(queryName, queryBinder);
		if (!rset.isRowPresent()) {
			IdcMessage message = new IdcMessage("csERMUnableToGetExternalItemInfo", new Object[] { docName });
			m_service.createServiceException(message);
		}
		String docID = ResultSetUtils.getValue(rset, "dID");

		// Get docinfo for the dID
		queryName = sourceName + "QexternalDocInfo";
		queryBinder.putLocal("dID", docID);
		rset = m_workspace.createResultSet(queryName, queryBinder);
		if (!rset.isRowPresent()) {
			IdcMessage message = new IdcMessage("csERMUnableToGetExternalItemInfo", new Object[] { docName });
			m_service.createServiceException(message);
		}
		// The rows are copied into memory so the result stays usable after later workspace queries
		// and can be added to the binder.
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		return drset;
	}
	
  /************************************************************
   * Writes a large test import file of physical items.
   *************************************************************/
  public void generatePhysicalTestImportFile() throws IOException, ServiceException {
		// The result sets are not held in the binder. They are written by the serializer below
		// when the file is written.
		StreamDataBinder streamBinder = new StreamDataBinder(); 
		// When called, this writes the shared ImportExportManifest table first and then the
		// generated ExternalItemsExtItems rows.
		StreamResultSetSerializer serializer = new StreamResultSetSerializer() { 
			public void sendResultSets(StreamDataBinder binder, Writer writer, String javaEncoding) throws Exception {
				// Write export manifest.
				DataResultSet manifestSet = SharedObjects.getTable("ImportExportManifest");
				binder.writeResultSet("ImportExportManifest", manifestSet, writer);
				int numberOfItemsToCreate = 1000000;

				// Write extItems
				DataResultSet extItems = new DataResultSet(new String[] { "dID", "dDocName", "dDocTitle", "dDocAuthor",
						"dDocType", "dSecurityGroup", "dPermLocation_Barcode", "dActualLocation_Barcode",
						"dExtObjectType", "dMediaType", "dSource" });				
				// The loop is inclusive, so names run from TE0 up to and including TE plus
				// numberOfItemsToCreate. Every row is the same physical Box item in the Public
				// security group apart from its name.
				for (int i = 0; i <= numberOfItemsToCreate; ++i) {
					Vector v = extItems.createEmptyRow();
					v.setElementAt("", 0);
					v.setElementAt("TE" + i, 1);
					v.setElementAt("TestDoc1", 2);
					v.setElementAt("sysadmin", 3);
					v.setElementAt("", 4);
					v.setElementAt("Public", 5);
					v.setElementAt("OTHER", 6);
					v.setElementAt("OTHER", 7);
					v.setElementAt("Box", 8);
					v.setElementAt("", 9);
					v.setElementAt("Physical", 10);
					extItems.addRow(v);
				}
				binder.writeResultSet("ExternalItemsExtItems", extItems, writer);
			}			
		};
		streamBinder.setResultSetSerializer(serializer);
		// Flags the file as containing physical items.
		streamBinder.putLocal("aIncludeERM_Physical", "1");
		// The file goes under the app data directory at externalretentionmanager/TestImport.hda
		// and is closed right after writing.
		String filePath = DirectoryLocator.getAppDataDirectory() + "externalretentionmanager/TestImport.hda"; 
		streamBinder.writeToFile(filePath, false); 
		streamBinder.closeFile();
	} 
	
	/////////////////////////////////////////////////////////////////////////////////////////
	/*
		Generate query text, either from the row builder result sets given as action
		parameters or by preparing QueryText for non-database search engines.
	*/ 
	public void generateQueryText() throws DataException, ServiceException {
		// Both flags default to false when they are missing or not boolean text.
		String isRowBuilderScreeningStr = m_binder.getLocal("isRowBuilderScreening");
		boolean isRowBuilderScreening = StringUtils.convertToBool(isRowBuilderScreeningStr, false);
		String isRowBuilderSearchStr = m_binder.getLocal("isRowBuilderSearch");
		boolean isRowBuilderSearch = StringUtils.convertToBool(isRowBuilderSearchStr, false);

		if (isRowBuilderScreening || isRowBuilderSearch) {
			// The action parameters pair result set names with query text targets. With no
			// parameters, nothing is generated.
			Vector resultSetToQueryTextPair = m_currentAction.getParams();
			if (resultSetToQueryTextPair == null) {
				return;
			}
			RmaRBScreeningHandler.generateQuertTextFromResultSets(resultSetToQueryTextPair, m_binder, m_service);
      return;
    }
		
		// The active value, whether local or from result sets, is used; with no QueryText the
		// binder is left as it is.
		String queryText = m_binder.getActiveAllowMissing("QueryText");
		if (queryText == null) {
			return;
		}		
		String queryFormat = SearchIndexerUtils.getSearchQueryFormat(m_binder, m_service);
		SearchIndexerUtils.getSearchEngineName(m_service);
		// For the database query formats, the text is stored back without change.
		if (queryFormat.equalsIgnoreCase("DATABASE") || queryFormat.equalsIgnoreCase("DATABASE.METADATA") || queryFormat.equalsIgnoreCase("DATABASE.FULLTEXT") || queryFormat.equalsIgnoreCase("DATABASEFULLTEXT")) {
		} else {
			// For other search engines, the text is prepared, then fixed up and validated, then
			// wrapped in parentheses, in that order.
			CommonSearchConfig searchConfig = RmaCommonHandler.retrieveSearchConfig(m_service);
			queryText = searchConfig.prepareQueryText(queryText, m_binder, m_service);
			queryText = searchConfig.fixUpAndValidateQuery(queryText, m_binder, m_service);
			queryText = QueryUtils.enclosingQueryWithSafeParenthesis(queryText);
		}
    m_binder.putLocal("QueryText", queryText);
	}


	/***************************************************************************
   *  Reads SortField, SortOrder and dSource from the binder.
   *  Sort fields are checked against ExtItemsMetaDefinition, ExtItemsRMMetaDefinition
   *  and the source's custom meta definition table.
   *  Sets ExternalSortField, ExternalSortOrder or ExternalSortSpec.
   * ***********************************************************************
   * The actual fields available for sorting vary by source / meta tables.
   *
   */
  public void fixExternalReportSortFields() throws DataException {
		// Reads SortField and SortOrder as matching comma lists with ^ as the escape. SortOrder
		// must have at least as many entries as SortField, or elementAt throws.
		String sortField = m_binder.getLocal("SortField");
		String sortOrder = m_binder.getLocal("SortOrder");
		// For example, SortField ExtItems.dInDate gives dInDate after its prefix is removed, and
		// then dCreateDate.
		Vector sortFields = StringUtils.parseArray(sortField, ',', '^');
		Vector sortOrders = StringUtils.parseArray(sortOrder, ',', '^');
		String sortSpec = "ORDER BY ";
		String sourceName = m_binder.getLocal("dSource");
		boolean isDocNameInSortList = false;
		for (int i = 0; i < sortFields.size(); ++i) {
			String sortFieldtemp = (String)sortFields.elementAt(i);
			if ((sortFieldtemp == null) || (sortFieldtemp.equals(""))) {
				continue;
			}

      // External Sort Field is the sort field used by the external records
      // manager system; substitutions can happen below.

			String externalSortField = sortFieldtemp;
			// The order at the same position is used, so the two lists line up by index.
			String externalSortOrder = (String)sortOrders.elementAt(i);

			// Only a prefix that starts after the first character is removed; a field starting
			// with a dot is kept as it is.
			int index = externalSortField.indexOf(".");
			if (index > 0) {
				externalSortField = externalSortField.substring(index + 1);
			}
			if (externalSortField.equals("dInDate")) {
				externalSortField = "dCreateDate";
			}
			boolean isValidSortField = false;
			// A field is valid if any of these shared tables has a row with that dName. The third
			// table name depends on the source.
			String[] externalTables = { "ExtItemsMetaDefinition", "ExtItemsRMMetaDefinition", sourceName + "CustomMetaDefinition" };
			int numTables = externalTables.length;
			for (int j = 0; j < numTables; ++j) {
				DataResultSet metaSet = SharedObjects.getTable(externalTables[j]);
				int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
				if (metaSet.findRow(nameIndex, externalSortField) != null) {
					isValidSortField = true;
					break;
				}
			}
			if (externalSortField.equals("dDocName")) {
				isDocNameInSortList = true;
			}
			// The first unknown field is replaced by dDocName DESC. Any later unknown field is
			// left out of the spec, because dDocName is already listed.
			if (!isValidSortField && !isDocNameInSortList) {
				externalSortField = "dDocName";
				m_binder.putLocal("ExternalSortOrder", "DESC"); 
				externalSortOrder = "DESC"; 
				isDocNameInSortList = true;
				isValidSortField = true;
			}
			// A multi-field request builds one ORDER BY clause, for example ORDER BY dDocName
			// DESC, xTitle ASC.
			if ((isValidSortField) && (sortFields.size() > 1)) {
				if (i > 0) {
					sortSpec = sortSpec + ", ";
				}
				sortSpec = sortSpec + externalSortField + " " + externalSortOrder;
			}
			// A single-field request sets ExternalSortField and ExternalSortOrder directly instead
			// of a spec.
			if (sortFields.size() == 1) {
				if (externalSortField != null) {
					m_binder.putLocal("ExternalSortField", externalSortField);
				}
				if (externalSortOrder != null) {
					m_binder.putLocal("ExternalSortOrder", externalSortOrder);
				}
			}
		}
		// The combined clause is published only if it passes QueryUtils validation; otherwise
		// ExternalSortSpec is not set.
		if ((sortFields != null) && (sortFields.size() > 1) && (QueryUtils.validateQuerySortClause(sortSpec))) {
			m_binder.putLocal("ExternalSortSpec", sortSpec);
		}
	}
	/**
	 * Returns a fixed release information string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 169715 $";
	}
}
