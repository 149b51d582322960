/*
 * Stores file content as rows in a database table and keeps a second table recording which rows
 * also have a local filesystem copy. Content goes in through storeFromInputStream and saveStream,
 * and comes out as a stream from getInputStream or as a local file from addFilesystemPathInfo. The
 * class acts as both the external-storage and the common-store implementor for a BaseFileStore.
 * Database access goes through the descriptor's Workspace using the named queries set in init.
 * Lookup results are kept per request in a JdbcCacheOptimizer held in the ExecutionContext, and
 * executeStoreQuery clears the matching entry before each write.
 */
package zendatra.filestore.jdbc;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataStreamValue;
import zendatra.data.DatabaseTypes;
import zendatra.data.MapParameters;
import zendatra.data.ParameterObjects;
import zendatra.data.ParameterPacket;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.BaseFileHelper;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.CommonStoreImplementor;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.IdcSystemLoader;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * preInit must run before init, and init before any other method, because the query name fields
 * and m_useSurrogateFiles are only assigned there.
 */
public class JdbcStorage implements ExternalStorageImplementor, CommonStoreImplementor {

    /**
     * The store this implementor was attached to in preInit; it supplies getStorageData,
     * configuration flags, the event implementor and a second path for storing streams.
     */
    public BaseFileStore m_fileStore;
    /**
     * Shared with m_fileStore. It handles the local filesystem copies (move, delete and
     * storeFromCacheCopy) that this class creates or removes.
     */
    public BaseFileHelper m_fileHelper;

    /**
     * Names of data-source queries passed to Workspace. Those ending in Query work on the storage
     * rows that hold the bytes. The Cache ones work on the rows that record a local filesystem
     * copy.
     */
    public String m_insertQuery;
    /**
     * Used only on the Oracle path for files of 2GB or more in saveStream. It inserts the row with
     * an empty LOB so that m_lockBlobForUpdate can select it and stream into it.
     */
    public String m_insertEmptyBLob;
    public String m_lockBlobForUpdate;
    public String m_updateQuery;
    public String m_copyQuery;
    public String m_lookupQuery;
    public String m_deleteQuery;
    public String m_lookupCache;
    public String m_insertCache;
    public String m_updateCache;
    public String m_deleteCache;
    /**
     * Checked by unboxing in getInputStream, addFilesystemPathInfo and updateCacheData. When true,
     * a missing storage row is served from the SurrogateFiles table instead of raising an error.
     */
    public Boolean m_useSurrogateFiles;

    /** Base query timeout, scaled by file size. **/
    public int m_queryTimeout = 60;

    /**
     * Clears the two lowest bits of the store's feature flags, so the store does not also use its
     * own default implementors for the roles this class fills.
     */
    public void preInit(JaldeTro fs, Provider provider) {
        m_fileStore = (BaseFileStore) fs;
        m_fileHelper = m_fileStore.m_fileHelper;

        // disable the default external storage and common storage implementor
        // since we are implementing both here.
        m_fileStore.m_featureFlags &= ~3;
    }

    /**
     * Reads FsUseSurrogateFiles, default false, and the thread query timeout, default 60. The
     * timeout becomes the base unit that adjustQueryTimeout multiplies by file size.
     */
    public void init(JaldeTro fs, Provider provider) {
        m_insertQuery = "IfileStorage";
        m_insertEmptyBLob = "IfileStorageEmptyBlob";
        m_lockBlobForUpdate = "QfileStorageForUpdate";
        m_updateQuery = "UfileStorage";
        m_lookupQuery = "QfileStorage";
        m_copyQuery = "IcopyFileStorage";
        m_deleteQuery = "DfileStorage";
        m_lookupCache = "QfileCache";
        m_insertCache = "IfileCache";
        m_updateCache = "UfileCache";
        m_deleteCache = "DfileCache";

            m_useSurrogateFiles = SharedObjects.getEnvValueAsBoolean("FsUseSurrogateFiles", false);
        m_queryTimeout = SharedObjects.getTypedEnvironmentInt("IdcServerThreadQueryTimeout", 60, 
          24, 24);
    }

    /**
     * Each call returns a new in-memory buffer owned by the caller. Nothing in this class reads
     * from it.
     */
    @Override
    public OutputStream getOutputStream(IdcFileDescriptor descriptor,
                                        Map args)
        throws DataException, ServiceException, IOException {
        return new ByteArrayOutputStream();
    }

    /**
     * Puts the file length into the descriptor's cache as fileSize before delegating.
     * storeFromInputStream reads that value as dFileSize, which sets the query timeout and chooses
     * between the one-step and the large-LOB write. The opened stream is closed by saveStream's
     * finally block.
     */
    @Override
    public void storeFromLocalFile(IdcFileDescriptor descriptor,
                                   File localFile,
                                   Map args,
                                   ExecutionContext cxt)
        throws ServiceException, DataException, IOException {
        FileInputStream fis = new FileInputStream(localFile);
        long len = localFile.length();
        ((BasicIdcFileDescriptor) descriptor).putCacheValue("fileSize", len + "");
        storeFromInputStream(descriptor, fis, args, cxt);
    }

    @Override
    public void storeFromInputStream(IdcFileDescriptor descriptor,
                                     InputStream in,
                                     Map args,
                                     ExecutionContext cxt)
        throws ServiceException, DataException, IOException {
        // A true isNew arg selects the insert query; otherwise the existing row is updated. With
        // null args, the update query is always used.
        BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) descriptor;

        boolean isNew = false;
        if (args != null) {
            isNew = StringUtils.convertToBool((String) args.get("isNew"),
                                              false);
        }
        String query;
        if (isNew) {
            query = m_insertQuery;
        } else {
            query = m_updateQuery;
        }

        // buildQueryParams is cast to MapParameters so the extra values below can be put straight
        // into its backing map.
        MapParameters params = (MapParameters) JdbcStoreUtils.buildQueryParams(d, false);

        // When no TempPath is given, use the descriptor's path instead.
        String path = null;
        if (args != null) {
            path = (String) args.get("TempPath");
        }
        if (path == null) {
            path = descriptor.getProperty("path");
        }
        // bFileData holds a path string here. In saveStream it names the ParameterPacket that
        // carries the actual stream, and it serves as the fallback path in error messages.
        params.m_map.put("bFileData", path);
        // This is null unless a caller such as storeFromLocalFile put fileSize in the cache first.
        // In that case saveStream parses it as 0 and uses the base timeout and the one-step write.
        String lenStr = d.getCacheProperty("fileSize");
        params.m_map.put("dFileSize", lenStr);
        Date dte = new Date();
        String dteStr = LocaleUtils.formatODBC(dte);
        params.m_map.put("dLastModified", dteStr);
        // A workspace attached to the descriptor takes priority; the context's cached Workspace is
        // only the fallback.
        Workspace ws = (Workspace) d.get("Workspace");
        if (ws == null) {
            ws = (Workspace) cxt.getCachedObject("Workspace");
        }

        saveStream(in, params, query, ws, cxt);

        // With null args, localInPlace defaults to off. When it is on, the caller already has the
        // file at its local path, so the FileCache row is inserted or updated now, inside its own
        // transaction, with the same modification time as the storage row.
        String str = (args != null) ? (String) args.get("localInPlace") : "0";
        boolean isLocalInPlace = StringUtils.convertToBool(str, false);
        if (isLocalInPlace) {
            params.m_map.put("dLastAccessed", dteStr);
            params.m_map.put("dFilesystemKey", "");
            Map cacheArgs = new HashMap();
            cacheArgs.put("isPrepareUpdate", "1");
            cacheArgs.put("performUpdate", "1");
            checkAndUpdateCache(params, cacheArgs, ws, cxt);
        }
    }

    /**
     * Always throws, so callers cannot copy between external object buckets through this store.
     */
    @Override
    public void storeFromExternalObject(IdcFileDescriptor descriptor,
                                        String bucketId,
                                        String currentObjectId,
                                        String newObjectId,
                                        Map args,
                                        ExecutionContext cxt)
        throws ServiceException, DataException {
        String msg = LocaleUtils.encodeMessage("syNotSupported", null,
                                               "storeFromExternalObject",
                                               "JdbcStorage");
        throw new ServiceException(msg);
    }

    /**
     * Writes the stream into the storage row using the given insert or update query, and always
     * closes the stream. Any failure is wrapped in a ServiceException that names the path: the
     * path param if present, otherwise the bFileData system value.
     */
    protected void saveStream(InputStream inStream, Parameters params, String query,
                              Workspace ws, ExecutionContext cxt)
      throws DataException, ServiceException
    {
        boolean isInTrans = false;
        String reportErrPath = params.get("path");
        if (reportErrPath == null || reportErrPath.length() == 0) {
            reportErrPath = params.getSystem("bFileData");
        }
        try {
            String lenStr = params.get("dFileSize");
            long fSize = NumberUtils.parseLong(lenStr, 0);
            // The timeout is set before either branch, so the large-LOB transaction and the
            // one-step execute both get the size-scaled limit.
            adjustQueryTimeout(fSize, ws);
            // Oracle LOBs of 2GB or more are written through a preloaded LOB locator.
            if ( fSize >= Integer.MAX_VALUE &&
                 WorkspaceUtils.isDatabaseType(ws, DatabaseTypes.ORACLE))
            {
                //begin transaction
                ws.beginTranEx(1);
                // Tells the catch block that a rollback is needed. This flag is only set on the
                // large-LOB branch.
                isInTrans = true;
                //insert an empty blob
                if(SystemUtils.m_verbose) {
                    Report.trace("filestore", "jdbcStorage: file exceeds 2GB - preloading LOB locator" +
                      " [dID=" + params.get("dID") +
                      "] [RenditionId=" + params.get("dRenditionId") +
                      "] [dLastModified=" + params.get("dLastModified") +
                      "] [dFileSize=" + params.get("dFileSize") +
                      "] [empty_blob()]",
                      null);
                }
                query = m_insertEmptyBLob;
                executeStoreQuery(query, params, ws, cxt);
                if (SystemUtils.m_verbose) {
                    Report.trace("filestore", "jdbcStorage: acquiring write lock on LOB", null);
                }
                ResultSet rset = ws.createResultSet(m_lockBlobForUpdate, params);
                // If the row just inserted cannot be selected for update, an IOException is
                // raised. The catch block rolls back the transaction and wraps the error in
                // csFsSaveFileError.
                if (!rset.isRowPresent()) {
                    String errMsg = LocaleUtils.encodeMessage("csFsMissingInStorage", null,
                      params.get("dDocID"), params.get("dRenditionId"));
                    throw new IOException(errMsg);
                }
                DataStreamValue rValue = null;
                if (rset instanceof DataStreamValue) {
                    rValue = (DataStreamValue) rset;
                    if (SystemUtils.m_verbose) {
                        Report.trace("filestore", "jdbcStorage: streaming LOB data (" + fSize + " bytes)", null);
                    }
                    rValue.updateBlob("bFileData", inStream);
                }
                ws.commitTran();
            } else {
                if (SystemUtils.m_verbose) {
                    Report.trace("filestore", "jdbcStorage: inserting LOB in one step" +
                      " [dID=" + params.get("dID") +
                      "] [RenditionId=" + params.get("dRenditionId") +
                      "] [dLastModified=" + params.get("dLastModified") +
                      "] [dFileSize=" + params.get("dFileSize") +
                      "] [binaryStream]",
                      null);
                }
                // Only ParameterObjects can carry the stream. The packet pairs it with the
                // declared length so the store query can bind it as binary data. With other
                // Parameters, the query runs with bFileData still holding the path string.
                if (params instanceof ParameterObjects) {
                    ParameterObjects paramObjs = (ParameterObjects)params;
                    ParameterPacket packet = new ParameterPacket();
                    packet.m_name = params.get("bFileData");
                    packet.m_primaryObject = inStream;
                    packet.m_infoMap.put("fileLength", lenStr);
                    paramObjs.setObject("bFileData", packet);
                }
                executeStoreQuery(query, params, ws, cxt);
            }
        } catch (Exception e) {
            if (isInTrans) {
                ws.rollbackTran();
            }
            throw new ServiceException(e, "csFsSaveFileError", new Object[]{reportErrPath});
        } finally {
            // Runs on success and on failure, so callers such as storeFromLocalFile never close
            // the stream themselves.
            FileUtils.closeFiles(null, inStream);
        }
    }

    /**
     * Adds one base timeout for each started block of 10,000,000 bytes. With the default base of
     * 60, a 25,000,000-byte file gives (2 + 1) * 60 = 180, and an empty or unknown size gives 60.
     */
    protected void adjustQueryTimeout(long fSize, Workspace ws) throws DataException
    {
        long timeout = ((fSize / 10000000) + 1) * m_queryTimeout;
        ws.setThreadTimeout((int)timeout);
    }


    /**
     * The descriptor must already hold a Workspace, as set by addDescriptorInfo, because no
     * context fallback is used here.
     */
    @Override
    public InputStream getInputStream(IdcFileDescriptor descriptor,
                                      Map args)
        throws DataException, ServiceException, IOException {
        Workspace ws = (Workspace) descriptor.get("Workspace");
        Parameters params = JdbcStoreUtils.buildQueryParams(descriptor, true);
        ResultSet rset = ws.createResultSet(m_lookupQuery, params);
        if (!rset.isRowPresent()) {
            // A missing row is an error unless surrogates are enabled globally or the descriptor's
            // useSurrogateFileIfUnavailable property parses as true.
            if (!m_useSurrogateFiles &&
                  !Boolean.valueOf(descriptor.getProperty("useSurrogateFileIfUnavailable"))) {
                String errMsg = LocaleUtils.encodeMessage("csFsMissingInStorage", null,
                                                          params.get("dDocID"), params.get("dRenditionId"));
                throw new IOException(errMsg);
            } else {
                return getSurrogateInputStream(descriptor);
            }
        }
        DataStreamValue rValue = null;
        if (rset instanceof DataStreamValue) {
            rValue = (DataStreamValue) rset;
        }
        BasicIdcFileDescriptor bd = (BasicIdcFileDescriptor) descriptor;
        // Updates the cached size from the row, so callers see the stored dFileSize even when the
        // descriptor was built without it.
        bd.putCacheValue("fileSize", rset.getStringValueByName("dFileSize"));
        InputStream is = rValue.getDataStream("bFileData");
        BasicIdcFileDescriptor desc = (BasicIdcFileDescriptor) descriptor;
        // For a range request, the first rangeStart bytes are skipped before the stream is
        // returned. The caller reads from the start offset and is still responsible for stopping
        // at any end offset.
        if (StringUtils.convertToBool((String) desc.getCacheObject("isRangeRequest"), false)) {
            long start = Long.parseLong((String) desc.getCacheObject("rangeStart"));
            while (start > 0) {
                long skipped = is.skip(start);
                if (skipped <= 0) {
                    if (is.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                start -= skipped;
            }
        }

        return is;
    }

    /**
     * Only the filesystem copy is moved, and only when the FileCache table lists one. The storage
     * row itself is left unchanged.
     */
    @Override
    public void moveFileInStore(IdcFileDescriptor source, IdcFileDescriptor target,
                                Map args, ExecutionContext cxt)
        throws ServiceException, DataException, IOException {
        Workspace ws = (Workspace) source.get("Workspace");
        Parameters params = JdbcStoreUtils.buildQueryParams(source, false);
        boolean srcCached = checkCache(params, ws, cxt);
        if (srcCached) {
            m_fileHelper.moveFile(source, target, args, cxt);
        }
    }

    /**
     * Streams the stored content into the target through the store's own storeFromInputStream,
     * then copies the source's cached fileSize onto the target. getInputStream has just set that
     * value from the storage row.
     */
    @Override
    public void duplicateToFileSystem(IdcFileDescriptor source, IdcFileDescriptor target,
                                      Map args, ExecutionContext cxt, boolean isForce)
        throws ServiceException, DataException, IOException {
        String sourceId = source.getProperty("dID");
        String sourceRen = source.getProperty("RenditionId.path");

        Map mp = new HashMap();
        MapParameters params = new MapParameters(mp);
        Workspace ws = (Workspace) source.get("Workspace");

        mp.put("dID", sourceId);
        mp.put("dRenditionId", sourceRen);
        mp.put("UseForwardOnlyCursor", "1");

        InputStream inputStream = getInputStream(source, args);

        m_fileStore.storeFromInputStream(target, inputStream, args, cxt);

        String fileSize = ((BasicIdcFileDescriptor) source).getCacheProperty("fileSize");
        ((BasicIdcFileDescriptor) target).putCacheValue("fileSize", fileSize + "");
    }

    @Override
    public void duplicateFileToStore(IdcFileDescriptor source, IdcFileDescriptor target,
                                     Map args, ExecutionContext cxt, boolean isForce)
        throws ServiceException, DataException, IOException {

    }

    /**
     * Copies the source row to the target inside the database with m_copyQuery. The target key
     * goes in dID and dRenditionId, and the source key in sourceId and sourceRen.
     */
    @Override
    public void duplicateFileInStore(IdcFileDescriptor source, IdcFileDescriptor target,
                                     Map args, ExecutionContext cxt, boolean isForce)
        throws ServiceException, DataException, IOException {
        String sourceId = source.getProperty("dID");
        String targetId = target.getProperty("dID");
        String sourceRen = source.getProperty("RenditionId.path");
        String targetRen = target.getProperty("RenditionId.path");

        Map mp = new HashMap();
        MapParameters params = new MapParameters(mp);
        Workspace ws = (Workspace) source.get("Workspace");

        mp.put("dID", targetId);
        mp.put("dRenditionId", targetRen);
        mp.put("sourceId", sourceId);
        mp.put("sourceRen", sourceRen);

        Date dte = new Date();
        mp.put("dLastModified", LocaleUtils.formatODBC(dte));

        // If a target row already exists, it is deleted first, so the copy query always inserts
        // into a free key.
        Map storageData = m_fileStore.getStorageData(target, args, cxt);
        if (StringUtils.convertToBool((String) storageData.get("fileExists"), false)) {
            executeStoreQuery(m_deleteQuery, params, ws, cxt);
        }
        executeStoreQuery(m_copyQuery, params, ws, cxt);
    }

    /**
     * Removes the filesystem copy and the FileCache row when a copy is believed to exist, then
     * removes the storage row if one was found. The caller's args map is changed to allow failure
     * of the file delete.
     */
    @Override
    public void deleteFile(IdcFileDescriptor descriptor,
                           Map args, ExecutionContext cxt)
        throws DataException, ServiceException, IOException {
        if (SystemUtils.m_verbose) {
            Report.trace("filestore", "JdbcAccessImplementor.deleteFile: descriptor = "
                         + descriptor.getProperty("dID") + " rendition=" +
                         descriptor.getProperty("dRenditionId") + " and uniqueID=" +
                         descriptor.get("uniqueId"), null);
        }
        Parameters params = JdbcStoreUtils.buildQueryParams(descriptor, false);
        Workspace ws = (Workspace) descriptor.get("Workspace");

        Map storageData = m_fileStore.getStorageData(descriptor, args, cxt);
        boolean isInStorage = StringUtils.convertToBool((String) storageData.get("fileExists"), false);

        // Don't expect the file to be in the filesystem cache if it doesn't 
        // exist in storage. However, check it anyway as an extra precaution.
        // Since checkCache is expensive, it's best to skip it if we can.
        boolean isDeleteFile = !isInStorage;
        if (isInStorage) {
            isDeleteFile = checkCache(params, ws, cxt);
        }

        if(isDeleteFile) {
            // The isDeleteFile setting, default true, can keep the local file in place. The
            // FileCache row is still removed either way.
            boolean isDelete = m_fileStore.getConfigBoolean("isDeleteFile", args, true, false);
            if (isDelete) {
                //just in case the file does not exist, don't throw an exception
                if (args == null) {
                    args = new HashMap();
                }
                // The local file may already be gone, so the helper is told not to fail when it is
                // missing.
                args.put("isAllowFailure", "1");
                m_fileHelper.deleteFile(descriptor, args, cxt);
            }
            executeStoreQuery(m_deleteCache, params, ws, cxt);
        }
        // Finally, delete the row from the filestorage table. Only execute 
        // the query if we actually found a row.  Otherwise, escape it.
        if (isInStorage) {
            executeStoreQuery(m_deleteQuery, params, ws, cxt);
        }

        if (SystemUtils.m_verbose) {
            Report.trace("filestore",
                         "JdbcAccessImplementor.deleteFile: isInStorage=" + isInStorage + " isDeleteFile=" + isDeleteFile, null);
        }
    }

    /**
     * Attaches a Workspace to the descriptor, taken from the context or else from the
     * SystemDatabase provider, and ensures the context holds a JdbcCacheOptimizer. checkStorage,
     * checkAndUpdateCache and executeStoreQuery read that optimizer without creating one, so this
     * method must have run for the context first.
     */
    @Override
    public void addDescriptorInfo(IdcFileDescriptor descriptor,
                                  Parameters metaData, Map args,
                                  ExecutionContext context)
        throws ServiceException, DataException {

        Workspace ws = (Workspace) context.getCachedObject("Workspace");
        if (ws == null) {
            Provider provider = Providers.getProvider("SystemDatabase");
            ws = (Workspace) provider.getProvider();
        }

        JdbcCacheOptimizer opt = (JdbcCacheOptimizer)
                                 context.getCachedObject("JdbcCacheOptimizer");
        if (opt == null) {
            opt = new JdbcCacheOptimizer();
            context.setCachedObject("JdbcCacheOptimizer", opt);
        }

        BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) descriptor;
        if (ws != null) {
            d.put("Workspace", ws);
        }
        if (SystemUtils.m_verbose) {
            Report.trace("filestore", "createDescriptor: dID="
                         + metaData.get("dID") + "  RenditionId="
                         + metaData.get("RenditionId"), null);
        }
        // Plugin filters registered on postAddDescriptorInfo receive the descriptor, metadata and
        // args through this cached array.
        Object[] params = new Object[]{ descriptor, metaData, args};
        context.setCachedObject("postAddDescriptorInfo", params);

        PluginFilters.filter("postAddDescriptorInfo", null, null, context);
    }

    /**
     * Falls back to the SurrogateFiles table when a storage row is missing. The first row's values
     * are the default. The scan replaces them with the first row whose dExtension matches the
     * descriptor path's extension, ignoring case. The chosen dFileContent is Base64-decoded into
     * memory, and the chosen dFileSize is written to the descriptor cache.
     */
    private InputStream getSurrogateInputStream(IdcFileDescriptor descriptor) throws DataException, ServiceException, IOException 
    {
        InputStream					is				= null;
        boolean							surrogateFound = false;

        Parameters	params 		= JdbcStoreUtils.buildQueryParams(descriptor, true);
        BasicIdcFileDescriptor bd	= (BasicIdcFileDescriptor) descriptor;

        String targetExtension = FileUtils.getExtension(bd.getProperty("path")); 
        String dRenditionId = bd.getProperty("dRenditionId");

        Report.trace("filestore", "Retrieving surrogate file for extension:"+targetExtension+" rendition:"+dRenditionId, null);

        DataResultSet 				drset			= SharedObjects.getTable("SurrogateFiles");
        // The cursor is set to the first row here, so the scan below also starts from the first
        // row and can select it as the match.
        drset.first();
        Properties					props			= drset.getCurrentRowProps();
        String dExtension = props.getProperty("dExtension");
        String dFileSize = props.getProperty("dFileSize");
        String dFileContent = props.getProperty("dFileContent");

        bd.putCacheValue("fileSize", dFileSize);

        while (!surrogateFound && drset.isRowPresent()) {
            props = drset.getCurrentRowProps();
            if (props.getProperty("dExtension").equalsIgnoreCase(targetExtension)) {
                surrogateFound = true;
                dExtension = props.getProperty("dExtension");
                dFileSize = props.getProperty("dFileSize");
                dFileContent = props.getProperty("dFileContent");

                bd.putCacheValue("fileSize", dFileSize);
                Report.trace("filestore", "Surrogate file found ("+ dFileSize + " bytes)", null);
            }
            drset.next();
        }

        if (!surrogateFound) Report.trace("filestore", "Surrogate file not available for extension (" + targetExtension + "). Returning default: " + dExtension +"("+dFileSize+" bytes)", null);
        
        // If the chosen row has no content, the file is reported as missing in storage, the same
        // as when no surrogate option applies.
        if (dFileContent != null) {
            Base64.Decoder decoder = Base64.getDecoder();
            is = new ByteArrayInputStream(decoder.decode(dFileContent));
        } else {
            String errMsg = LocaleUtils.encodeMessage("csFsMissingInStorage", null, params.get("dDocID"), params.get("dRenditionId"));
            throw new IOException(errMsg);		
        }

        return is;
    }	
    
    /**
     * Makes sure the file at path is a complete local copy of the storage row. It then inserts or
     * updates the FileCache row with the access time and the actual file size. Container paths and
     * locate-only requests need no local file, so they return before any database work.
     */
    @Override
    public void addFilesystemPathInfo(String path,
                                      IdcFileDescriptor descriptor,
                                      Map args,
                                      ExecutionContext context)
        throws DataException, ServiceException {
        boolean   isContainerPath = m_fileStore.getConfigBoolean("doContainerPath", args, false, false) ||
                                  m_fileStore.getConfigBoolean("isContainer", args, false, false) ? true : false;
        if (isContainerPath) {
            return;
        }
        boolean isPathOnly = m_fileStore.getConfigBoolean("isLocateOnly", args, false, false);
        if (isPathOnly) {
            return;
        }

        MapParameters params = (MapParameters) JdbcStoreUtils.buildQueryParams(
            descriptor, true);
        if (SystemUtils.m_verbose) {
            Report.trace("filestore", "JdbcDescriptorImplementor.addFilesystemPathInfo: params ="
                         + params.m_map, null);
        }

        Workspace ws = (Workspace) descriptor.get("Workspace");
        boolean isFinishTran = true;
        boolean isSuccess = false;
        try {
            Map<String, String> cacheArgs = new HashMap<String, String>();
            cacheArgs.put("isPrepareUpdate", "1");
            // Prepares but does not run the cache write. If no transaction was open, one is
            // started and isFinishTran comes back as 1, so the finally block below commits or
            // rolls it back. Inside a caller's transaction, the flag comes back unset and the
            // caller finishes it.
            boolean isCached = checkAndUpdateCache(params, cacheArgs, ws, context);
            isFinishTran = StringUtils.convertToBool(cacheArgs.get("isFinishTran"), false);
            String query = cacheArgs.get("cacheQuery");

            long fileSize = 0l;
            File f = new File(path);
            boolean fExists = f.exists();

            // On block volume vaults the file is always copied again from
            // storage, even when it exists and is cached.
            boolean isBlockStorage = SharedObjects.getEnvValueAsBoolean("BlockVolumeVaultDir", false);
            // A copy is considered when the file is missing, when FileCache does not list it, or
            // when the BlockVolumeVaultDir setting is on. An existing, cached file on a non-block
            // vault is used as is.
            if(!fExists || !isCached || isBlockStorage) {
                boolean copyFile = true;
                // An existing file without a cache row may still be in the middle of being written
                // by another copy. It is only accepted once its length equals the stored fileSize.
                // If getStorageData has no size, -1 is used, which never matches.
                if (fExists && !isCached) {
                    copyFile = false;
                    /*Check if the file has been completely copied*/
                    Map storageData = m_fileStore.getStorageData(descriptor, null, context);
                    long dFileSize = NumberUtils.parseLong((String) storageData.get(
                        "fileSize"), -1);
                    fileSize = f.length();
                    if (fileSize == dFileSize) {
                        copyFile = true;
                    }
                    if (!copyFile) {
                        int maxTotalTimeToWait = SharedObjects.getEnvironmentInt(
                            "TotalTimeToWaitForFileCopyFromDB", 10000);
                        int minStepTimeToWait = SharedObjects.getEnvironmentInt(
                            "MinWaitStepTimeForFileCopyFromDB", 1);
                        int maxRetries = SharedObjects.getEnvironmentInt(
                            "MaxRetriesToExitBeforeFileCopyFromDB", 3);
                        long timeWaited = 0;
                        int retryCount = 0;

                        // Each wait is one unit of MinWaitStepTimeForFileCopyFromDB per MiB of the
                        // stored size, clamped between that unit and the total limit. With the
                        // default 1 and a 5,242,880-byte file, each wait is 5; a 100,000-byte file
                        // rounds to 0 and is raised to 1.
                        long sleepTime = ((dFileSize * minStepTimeToWait) / (1024 * 1024));
                        if (sleepTime < minStepTimeToWait) sleepTime = minStepTimeToWait;
                        else if (sleepTime > maxTotalTimeToWait)
                            sleepTime = maxTotalTimeToWait;
                        Report.trace("filestore", "Sleep Time for each step:" +
                                     sleepTime + "millis", null);

                        long oldFileSize = fileSize;
                        long initialFileSize = fileSize;
                        // Waiting stops when the length matches, when the total wait passes the
                        // limit, or when the retry count passes maxRetries. The count rises only
                        // on waits where the length did not change and resets as soon as it grows.
                        // With the default 3, four stalled waits in a row end the loop.
                        while ((fileSize != dFileSize) &&
                            (timeWaited <= maxTotalTimeToWait) &&
                            (retryCount <= maxRetries)) {
                            SystemUtils.sleep(sleepTime);
                            timeWaited += sleepTime;
                            fileSize = f.length();

                            if ((fileSize == oldFileSize) &&
                                (fileSize != dFileSize)) {
                                ++retryCount;
                            } else if (retryCount != 0) {
                                retryCount = 0;
                            }
                            oldFileSize = fileSize;
                        }
                        long finalFileSize = fileSize;
                        Report.trace("filestore", "Total Time waited:" +
                                     timeWaited + "millis", null);

                        // A file that grew during the wait but never finished is treated as a copy
                        // still in progress, so the request fails with a busy message. A file
                        // whose length never changed is treated as stale and is copied again.
                        if (fileSize != dFileSize) {
                            if (finalFileSize != initialFileSize) {
                                Report.error("filestore", null,
                                             "csFsTransferTimeoutError",
                                             new Object[]{params.get("dID")});
                                String msg = LocaleUtils.encodeMessage("csServerTooBusyTryLater",
                                    null);
                                throw new ServiceException(msg);
                            } else {
                                Report.trace("filestore",
                                             "Size is not changed. Probably incorrect file. Copy again",
                                             null);
                                copyFile = true;
                            }
                        }
                    }
                }
                if (copyFile) {
                    ResultSet rset = ws.createResultSet(m_lookupQuery, params);
                    // The copy runs when the storage row exists or when surrogates are allowed.
                    // Otherwise nothing is written, and the cache row below still records the
                    // current length of whatever is at path.
                    if ((rset.isRowPresent()) || m_useSurrogateFiles
                        || Boolean.valueOf(descriptor.getProperty("useSurrogateFileIfUnavailable")) )  
                    {
                        InputStream is;
                        if (rset.isRowPresent()) {
                            DataStreamValue jSet = (DataStreamValue)rset;
                            is = jSet.getDataStream("bFileData");
                        } else {
                            is = getSurrogateInputStream(descriptor);
                        }

                        BasicIdcFileDescriptor bDescriptor = (BasicIdcFileDescriptor)
                            descriptor;
                        bDescriptor.putCacheValue("fileExists", fExists + "");
                        if (args == null) {
                            args = new HashMap();
                        }
                        // The helper receives the original existence flag in the descriptor cache
                        // and isNew=1. The caller's args map, if one was given, is changed here.
                        args.put("isNew", "1");

                        m_fileStore.m_fileHelper.storeFromCacheCopy(descriptor,
                            is, args, context);
                    }
                }
            }

            // The size is measured again after any copy, so the FileCache row and the timeout
            // reflect the file actually on disk.
            fileSize = f.length();

            Date dte = new Date();
            String dteStr = LocaleUtils.formatODBC(dte);
            params.m_map.put("dLastAccessed", dteStr);
            params.m_map.put("dFilesystemKey", "");
            params.m_map.put("dFileSize", fileSize + "");
            adjustQueryTimeout(fileSize, ws);

            try {
                // A failed cache write is only warned about: the local file is already in place,
                // and isSuccess still allows the transaction to commit.
                executeStoreQuery(query, params, ws, context);
            } catch (Throwable t) {
                String dID = params.get("dID");
                Report.warning("filestore", t, "csFsUpdateCacheError", new Object[]{dID});
            }
            isSuccess = true;
        } catch (Exception e) {
            String errMsg = LocaleUtils.encodeMessage("csFsUnableToRetrievePath",
                                                      null, params.get("dID"),
                                                      params.get("dRenditionId"));
            // Any failure during locating or copying, including the busy ServiceException, reaches
            // the caller as a DataException naming the dID and rendition. The transaction is then
            // rolled back.
            throw new DataException(errMsg, e);
        } finally {
            if (isFinishTran) {
                finishTran(isSuccess, ws);
            }
        }
    }

    /**
     * Only a path with a FileCache row and an existing old file is handed to the store's event
     * implementor for renaming. A missing EventType is passed on as the text "(null)".
     */
    @Override
    public void notifyOfEvent(IdcFileDescriptor descriptor,
                              Map data,
                              ExecutionContext cxt)
        throws DataException, ServiceException, IOException {
        // path changed - rename the file
        String type = (String) data.get("EventType");
        if (type == null) {
            type = "(null)";
        }
        MapParameters params = (MapParameters) JdbcStoreUtils.
                               buildQueryParams(descriptor, false);
        Workspace ws = (Workspace) descriptor.get("Workspace");
        boolean isCached = checkCache(params, ws, cxt);
        if (isCached) {
            String oldPath = descriptor.getProperty("path");
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                m_fileStore.m_eventImp.renameOnEvent(type, descriptor, data, cxt);
            }
        }
    }

    @Override
    public void updateCacheData(IdcFileDescriptor descriptor,
                                Map args, ExecutionContext cxt) {
        // New items, calls with isUpdateCache off and location-only requests leave the descriptor
        // cache untouched.
        boolean isNew = m_fileStore.getConfigBoolean("isNew", args, false, false);
        boolean isUpdate = m_fileStore.getConfigBoolean("isUpdateCache",
            args, true, false);
        boolean isLocationOnly = m_fileStore.getConfigBoolean("isLocationOnly",
            args, false, false);
        if (isNew || !isUpdate || isLocationOnly) {
            return;
        }

        // Calculate some of the descriptor data
        BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) descriptor;
        boolean isCheckingFileOnExternalStorage = true;
        // The flag is true only when the context holds a Boolean true; anything else, including
        // null, gives false. Only the true value is copied into the descriptor cache.
        if (cxt.getCachedObject("CheckFileOnExternalStorage") instanceof Boolean) {
            isCheckingFileOnExternalStorage = ((Boolean)cxt.getCachedObject(
                "CheckFileOnExternalStorage")).booleanValue();
        } else {
            isCheckingFileOnExternalStorage = false;
        }
        if (isCheckingFileOnExternalStorage) {
            d.putCacheValue("CheckFileOnExternalStorage",
                               isCheckingFileOnExternalStorage);
        }
        try {
            Workspace ws = (Workspace) d.get("Workspace");
            Parameters params = JdbcStoreUtils.buildQueryParams(descriptor, true);

            // Reuses the lookup result from the context's optimizer when present, so repeated
            // requests for the same item in one save run the lookup query only once.
            JdbcCacheObject cacheObj = checkStorage(params, ws, cxt);
            if (cacheObj.m_isInStorage) {
                ResultSet rset = cacheObj.m_storageSet;
                d.putCacheValue("fileExists", "1");
                d.putCacheValue("fileSize", ResultSetUtils.getValue(rset, "dFileSize") + "");
                d.putCacheValue("lastModified",
                                ResultSetUtils.getValue(rset, "dLastModified") + "");
            }
            // do it again if using surrogate files - so our fileExists cache stays set
            if ( m_useSurrogateFiles || 
                Boolean.valueOf(descriptor.getProperty("useSurrogateFileIfUnavailable"))) {
                d.putCacheValue("fileExists", "1");
            }
            // During initialization, clear the optimizer entry for these parameters.
            if (cxt == IdcSystemLoader.getInitializationContext()) {
                JdbcCacheOptimizer opt = (JdbcCacheOptimizer) cxt.
                                         getCachedObject("JdbcCacheOptimizer");
                if (opt != null) {
                    opt.clearCacheObject(params);
                }
            }
        } catch (Exception e) {
            Report.trace("filestore",
                "Unable to updateCacheData for " + descriptor.get("uniqueId"), e);
        }
    }

    /**
     * Each entry in the returned list is a two-element array: a message and either null or a
     * DataException. The first entry always records the args. Further entries report mismatches
     * between the storage row, the FileCache row and the fileExists, isDelete and isFileDelete
     * args.
     */
    @Override
    public List validationCheck(IdcFileDescriptor descriptor,
                                Map args)
        throws DataException {
        List msgList = new ArrayList();
        addMessageToList("JdbcStorage.validationCheck: args=" + args,
                         null, msgList);

        boolean isDelete = false;
        boolean isFileDelete = false;
        boolean fileExists = false;

        if (args != null) {
            isDelete = StringUtils.convertToBool((String) args.get("isDelete"), false);
            isFileDelete = StringUtils.convertToBool((String) args.get("isFileDelete"), false);
            fileExists = StringUtils.convertToBool((String) args.get("fileExists"), false);
        }

        Workspace ws = (Workspace) descriptor.get("Workspace");

        String dID = descriptor.getProperty("dID");
        String dRend = descriptor.getProperty("RenditionId.path");
        Map mp = new HashMap();
        mp.put("dID", dID);
        mp.put("dRenditionId", dRend);
        mp.put("UseForwardOnlyCursor", "1"); // only need first row

        MapParameters params = new MapParameters(mp);
        ResultSet rset = ws.createResultSet(m_lookupQuery, params);
        // A missing storage row is an error only when the item is not being deleted.
        if (rset.isEmpty() && !isDelete) {
            addMessageToList("File is missing in FileStorage table.",
                             "Result set is empty", msgList);
        }

        rset = ws.createResultSet(m_lookupCache, params);
        boolean isInCache = !rset.isEmpty();
        // A cache row that survives a delete, or one whose file is gone, means FileCache claims a
        // local copy that should not exist. The opposite case, a file with no cache row after
        // isFileDelete, is checked below.
        if (isInCache) {
            if (isDelete) {
                addMessageToList("The deleted file still has a reference in the FileCache table.",
                                 "Cached item not deleted.", msgList);
            } else if (!fileExists) {
                addMessageToList("The file exists on the FileCache table, but has been deleted from the filesystem",
                                 "File cache exists error.", msgList);
            }
        } else {
            if (fileExists && isFileDelete) {
                addMessageToList("The file exists on the filesystem, but has been deleted from the FileCache table.",
                                 "File exists error.", msgList);
            }
        }
        return msgList;
    }

    /**
     * The error slot stays null when errMsg is null, marking the entry as informational.
     */
    protected void addMessageToList(String msg,
                                    String errMsg,
                                    List msgList) {
        Object[] obj = new Object[2];
        obj[0] = msg;
        if (errMsg != null) {
            obj[1] = new zendatra.data.DataException(errMsg);
        }
        msgList.add(obj);
    }

    /**
     * find the requested fileStorage record, storing the result set and status
     * in a local cache for reuse in case there are multiple requests in one object
     * save.
     */
    protected JdbcCacheObject checkStorage(Parameters params, Workspace ws,
                                           ExecutionContext cxt)
        throws DataException {
        JdbcCacheOptimizer opt = (JdbcCacheOptimizer) cxt.
                                 getCachedObject("JdbcCacheOptimizer");
        // The optimizer must already be in the context, as set by addDescriptorInfo. When it has
        // no entry for these params, the lookup runs and the result set is handed to
        // createCacheObject, whose object is returned.
        JdbcCacheObject obj = opt.getCacheObject(params);
        if (obj == null) {
            ResultSet rset = ws.createResultSet(m_lookupQuery, params);
            obj = opt.createCacheObject(params, rset);
        }
        return obj;
    }

    /**
     * Only reads the cache state. With no isPrepareUpdate arg, no connection state is examined and
     * no transaction is begun.
     */
    protected boolean checkCache(Parameters params, Workspace ws,
                                 ExecutionContext cxt)
        throws DataException {
        return checkAndUpdateCache(params, new HashMap(), ws, cxt);
    }

    /**
     * Returns whether FileCache lists these params, using the optimizer's answer when one was
     * recorded. It writes cacheQuery into args: the update query if cached, otherwise the insert
     * query. Errors are reported as warnings, and the result stays false unless already set.
     */
    protected boolean checkAndUpdateCache(Parameters params, Map<String, String> args,
                                       Workspace ws,
                                       ExecutionContext cxt)
        throws DataException {
        boolean isCached = false;
        boolean isUpdate = StringUtils.convertToBool(args.get("isPrepareUpdate"), false);
        boolean isDoUpdate = StringUtils.convertToBool(args.get("performUpdate"), false);
        // Starts as true so that plain reads never open a transaction. Only an isPrepareUpdate
        // call asks the connection whether one is already open.
        boolean isInTrans = true;
        if (isUpdate) {
            Map<String, String> state = new HashMap<String, String>();
            ws.getConnectionState(state);
            isInTrans = ScriptUtils.convertObjectToBool(state.get("isInTransaction"), false);
        }
        // When preparing an update outside a transaction, the table is always queried again even
        // if the optimizer already has an answer. The two answers are then compared, which catches
        // a stale local cache.
        boolean isValidate = !isInTrans && isUpdate;
        boolean isSuccessUpdate = false;
        if (!isInTrans) {
            ws.beginTranEx(4);
        }
        try {
            JdbcCacheOptimizer opt = null;
            JdbcCacheObject obj = null;
            if (cxt != null) {
                opt = (JdbcCacheOptimizer) cxt.
                      getCachedObject("JdbcCacheOptimizer");
                obj = opt.getCacheObject(params);
            }
            if (obj == null) {
                obj = new JdbcCacheObject();
            }
            // The optimizer's answer is used only when this is not a validating call. The
            // FileCache table is queried on validating calls and when no check has been recorded
            // yet.
            if ((isValidate) || !obj.m_cacheChecked) {
                // query the FileCache table
                ResultSet rset = ws.createResultSet(m_lookupCache, params);
                boolean exists = rset.isRowPresent();

                // if validating, then compare the results with the local cache.
                // if they differ, then we are inaccurately caching results in the local
                // cache. Report an error so that we are aware that this is happening.
                if (isValidate && obj.m_cacheChecked) {
                    if (obj.m_isInCache != exists) {
                        String docName = params.get("dDocName");
                        Report.error("filestore", null, "csFsInconsistentCacheState", new Object[] {docName});
                    }
                }

                // set the local cache
                obj.m_isInCache = exists;
                obj.m_cacheChecked = true;
                if (opt != null) {
                    opt.addCacheObject(params, obj);
                }
            }

            isCached = obj.m_isInCache;
            String query = m_insertCache;
            if (isCached) {
                query = m_updateCache;
            }
            args.put("cacheQuery", query);
            if (!isInTrans) {
                // The transaction started here is finished by the caller unless
                // the cache update is performed and completed here.
                args.put("isFinishTran", "1");
                // With performUpdate, the insert or update runs here, and the finally block
                // commits it. Without it, the open transaction is left to the caller, signalled by
                // isFinishTran=1.
                if (isDoUpdate) {
                    executeStoreQuery(query, params, ws, cxt);
                    args.put("isFinishTran", "0");
                    isSuccessUpdate = true;
                }
            }
        } catch (Throwable t) {
            // catch to keep from failing changes that have our rare error but that would work anyway
            if (!isInTrans && !isDoUpdate) {
                args.put("isFinishTran", "1");
            }
            String docName = params.get("dDocName");
            Report.warning("filestore", t, "csFsUpdateCacheError",
                           new Object[] {docName});
        } finally {
            // A transaction opened here without performUpdate is not ended here. If an error
            // occurs before the write completes, isSuccessUpdate stays false and the finally block
            // rolls back.
            if (!isInTrans && isDoUpdate) {
                finishTran(isSuccessUpdate, ws);
            }
        }
        return isCached;
    }

    /**
     * Commits on success and rolls back otherwise. Callers only use it for a transaction they
     * opened themselves, through beginTranEx in saveStream or checkAndUpdateCache.
     */
    protected void finishTran(boolean isSuccess, Workspace ws)
        throws DataException {
        if (isSuccess) {
            ws.commitTran();
        } else {
            ws.rollbackTran();
        }
    }

    /**
     * wrapper to actually execute a database query on the store tables.
     * It first clears the local cache entry for the given parameters.
     */
    protected long executeStoreQuery(String query, Parameters params,
                        Workspace ws, ExecutionContext cxt) throws DataException
    {
        // Clearing the entry before every write means the next checkStorage or checkAndUpdateCache
        // for these params queries the database again instead of returning the state from before
        // the write. A null context skips this step.
        if (cxt != null) {
            JdbcCacheOptimizer opt = (JdbcCacheOptimizer) cxt.
                                     getCachedObject("JdbcCacheOptimizer");
            opt.clearCacheObject(params);
        }
        return ws.execute(query, params);
    }


    /**
     * Ignores its argument and returns a constant string.
     */
    public static Object idcVersionInfo(Object arg) {return "releaseInfo=dev,releaseRevision=$Rev: 175442 $"; }
}
