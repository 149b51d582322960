package branolio.storageimplementors;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BaseFileStore;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.io.zip.IdcZipFile;
import zendatra.refinery.PostConversionActions;
import zendatra.resource.ResourceCacheState;
import zendatra.resource.ResourceUtils;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;
import zendatra.zip.IdcZipFunctions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import branolio.BranoLioData;
import branolio.BranoLioHandler;
import branolio.BranoLioHelper;

/**
 * This implementation handles how to store extracted renditions in directory structure.
 * This Storage model has all the renditions extracted on the renditions path.
 */
public class DirectoryStorage implements StorageModel {

    /**
     * Extracted renditions flag
     */
    public static final String F_DIR_RENDITION_FLAG = "D";

    /**
     * Extracted renditions extension
     */
    public static final String F_DIR_RENDITION_EXTENSION = "dir";

    /**
     * Zip renditions helper instance BranoLioHelper.
     */
    protected BranoLioHelper m_zipHelper = null;

    /**
     * Temp rendition base directory.
     */
    protected String m_tempBaseDir;

    /**
     * Args key where File store provider binder is stored
     */
    public static final String F_FSP_DATA = "FileStoreBinder";

    /**
     * If it needs to store the manifest with this call.
     */
    public static final String F_DO_STORE_MANIFEST = "DoStoreManifest";

    /**
     * The rendition is already in store.
     */
    public static final String F_FSP_FILE_IN_PLACE = "localInPlace";

    /**
     * Buffer size used when unzipping.
     */
    protected final int F_UNZIP_WRITE_BUFFER = 2048;

    /**
     * @param zipHelper
     * @see StorageModel#init(BranoLioHelper)
     */
    @Override
    public void init(BranoLioHelper zipHelper) {
        m_zipHelper = zipHelper;
        m_tempBaseDir = DataBinder.getTemporaryDirectory() + "zrm/";
    }

    /**
     * This flag associated with this storage model.
     *
     * @return Flag associated with the storage model
     */
    @Override
    public String getRenditionFlag() {
        return F_DIR_RENDITION_FLAG;
    }

    /**
     * Returns This storage model file rendition extension.
     *
     * @return Extension associated with this storage model
     */
    @Override
    public String getRenditionExtension() {
        return F_DIR_RENDITION_EXTENSION;
    }

    /**
     * Store the renditions in the result set to the file store and update the manifest.
     * @param zipHandler
     * @param svcBinder   Service binder.
     * @param renPathFile     Renditions path location for the existing rendition.
     * @param alreadyExists    If this rendition already exist.
     *
     *  @throws DataException in case of data retrieval error.
     *  @throws ServiceException in case of service error.
     */
    @Override
    public void storeRenditions(BranoLioHandler zipHandler, DataBinder svcBinder, File renPathFile, DataResultSet renditionsResultSetToSave, Properties fileSystemPathEntries, boolean alreadyExists)
            throws DataException, ServiceException {
        String auxTypeStr = svcBinder.getLocal("AuxRenditionType");
        int auxType = 0;
        if (auxTypeStr != null) {
            auxType = m_zipHelper.determineAuxTypeIndex(auxTypeStr);
        }

        try {
            int[] saveRenditionsFieldList = {
                    0, 1, 3
            };

            String[] saveRenditionsFields = m_zipHelper.createFieldList(auxType, saveRenditionsFieldList);
            FieldInfo[] fis = ResultSetUtils.createInfoList(renditionsResultSetToSave, saveRenditionsFields, true);
            zipHandler.scrubDeletedRows(auxType, m_zipHelper, renditionsResultSetToSave, fis);

            DataBinder fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
            Object destHelperObj = m_zipHelper.m_cxt.getCachedObject("auxRenditionsDestHelper");
            if (destHelperObj != null && destHelperObj instanceof BranoLioHelper) {
                BranoLioHelper destZipHelper = (BranoLioHelper) destHelperObj;
                fspBindr = destZipHelper.createFSPBinder(destZipHelper.m_branoLioData);
            }

            // Store the prepared data in file store
            for (int i = 0; i < renditionsResultSetToSave.getNumRows(); i++) {
                renditionsResultSetToSave.setCurrentRow(i);
                String name = renditionsResultSetToSave.getStringValue(fis[0].m_index);
                String pathToStore = renditionsResultSetToSave.getStringValue(fis[1].m_index);
                if (pathToStore.length() == 0) {
                    continue;
                }

                fspBindr.putLocal("extRenditionPath", pathToStore);
                fspBindr.putLocal("extRenditionName", name);

                String realPath = null;
                if (fileSystemPathEntries != null) {
                    realPath = fileSystemPathEntries.getProperty(name);
                }
                if (realPath != null) {
                    String extRenditionType = fspBindr.getLocal("extRenditionType");
                    if (extRenditionType == null)
                        fspBindr.putLocal("extRenditionType", "");
                    doStore(fspBindr, realPath, null);
                }
            }

            storeManifest(fspBindr, auxType, renditionsResultSetToSave);
            m_zipHelper.m_manifestFileChanged = false;

        } catch (IOException e) {
            throw new ServiceException("!csDirRenditionAssemblingOrWriting", e);
        }
    }

    /**
     * Provide a default way to extract the manifest or process if needed.
     * Here if a manifest is on the path where we like it mostly we just open it.
     *
     * @param throwException
     * @throws DataException in case of data retrieval error.
     * @throws ServiceException in case of service error.
     * @throws IOException in case of IO error when extraction the file object.
     */
    @Override
    public void extractManifest(boolean throwException, BranoLioData zipParams) throws DataException, ServiceException, IOException {
        Object useMemoryBinderOnMove = m_zipHelper.m_cxt.getCachedObject("BinderOnMove");
        if (useMemoryBinderOnMove != null && useMemoryBinderOnMove instanceof DataBinder) {
            m_zipHelper.m_extractedManifest = (DataBinder) useMemoryBinderOnMove;
            Report.trace("renditions", "not reloading manifest; BinderOnMove was set", null);
            return;
        }

        if (m_zipHelper.m_extractedManifest == null) {
            m_zipHelper.m_extractedManifest = new DataBinder();
        }

        File tmpManifestFile = new File(getTempManifestPath());
        boolean readSuccess = false;
        try {
            DataBinder fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
            fspBindr.putLocal("extRenditionPath", "manifest.hda");
            fspBindr.putLocal("extRenditionName", "manifest");

            IdcFileDescriptor desc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);
            m_zipHelper.m_fsObj.copyToLocalFile(desc, tmpManifestFile, null);
            ResourceUtils.serializeDataBinder(tmpManifestFile, m_zipHelper.m_extractedManifest, false, true);
            readSuccess = true;
            m_zipHelper.ensureValidManifest();
        } finally {
            tmpManifestFile.delete();
            if (!readSuccess)
                m_zipHelper.m_extractedManifest = null;
        }

    }


    /**
     * Get the URL for static access to a rendition.
     *
     * @param renditionName
     * @return URL to be used.
     * @throws DataException in case of data retrieval error.
     * @throws ServiceException in case of service error.
     * @deprecated Extracted static renditions are no longer supported.
     */
    @Override
    @Deprecated
    public String getFullStaticPath(DataBinder binder, String renditionName) throws ServiceException, DataException {
        Report.deprecatedUsage("ZRM No longer supports extracted static rendition.");
        String phyName = m_zipHelper.getRenditionFilename(renditionName);
        String url = m_zipHelper.getStaticExportUrl(binder) + phyName;
        return url.toLowerCase();
    }

    /**
     * Returns the sub directory of the root directory used for this document's static renditions,
     * so that all of them can be removed at once by deleting that directory.
     *
     * @param rootDir
     * @return Returns the path for the export location where renditions should be stored.
     * @throws DataException in case of data retrieval error.
     */
    @Override
    public String getStaticExportDir(String rootDir) throws DataException {
        rootDir = FileUtils.directorySlashes(rootDir);
        String dDocName = m_zipHelper.m_branoLioData.get("dDocName");
        String dRevLabel = m_zipHelper.m_branoLioData.get("dRevLabel");
        String staticExportPath = dDocName + "@" + F_DIR_RENDITION_FLAG + "~" + dRevLabel + "." + F_DIR_RENDITION_EXTENSION + "/";
        return rootDir + staticExportPath.toLowerCase();
    }

    /**
     * @param rendName
     * @return If the rendition is copied and available in the static area.
     * @throws DataException in case of data retrieval error.
     * @throws ServiceException in case of service error.
     * The rendition might already be copied and be available at the static serving location.
     * @deprecated Extracted static renditions are no longer supported.
     */
    @Override
    @Deprecated
    public boolean extractRenditionByName(String rendName) throws ServiceException, DataException {
        FieldInfo fieldMaps[] = m_zipHelper.getFieldInfoMap(0);
        int extRenditionNameIndx = fieldMaps[0].m_index;
        int extRenditionPathIndx = fieldMaps[1].m_index;
        Vector row = m_zipHelper.m_defaultExtractedRenditionsList.findRow(extRenditionNameIndx, rendName);
        if (row == null) {
            Report.trace("renditions", "Cannot copy rendition '" + rendName + "' not present", null);
            return false;
        }

        String extRenditionPath = (String) row.elementAt(extRenditionPathIndx);
        if (extRenditionPath == null || extRenditionPath.length() == 0) {
            Report.trace("renditions", "Cannot copy rendition '" + rendName + "' not present", null);
            return false;
        }

        try {
            String exportDir = m_zipHelper.m_staticRenPathRoot;
            FileUtils.checkOrCreateDirectory(exportDir, 99);
            String exportPath = exportDir + extRenditionPath;
            if (FileUtils.checkFile(exportPath, true, false) != 0) {
                Report.trace("renditions", "copying rendition '" + rendName + "' to static path " + exportPath, null);
                FileUtils.copyFile(m_zipHelper.m_renPath + "/" + extRenditionPath, exportPath);
            } else {
                Report.trace("renditions", "Rendition '" + rendName + "' already available at static path " + exportPath, null);
            }
            return true;
        } catch (ServiceException exp) {
            Report.trace("renditions", "Error copying rendition: " + rendName, exp);
            return false;
        }
    }

    /**
     * Renditions extraction done in case of indexing/update.
     *
     * @throws DataException in case of data retrieval error.
     * @throws ServiceException in case of service error.
     * @deprecated Extracted static renditions are no longer supported.
     */
    @Override
    @Deprecated
    public void extractRenditionsDuringIndexingForStaticAccess() throws ServiceException, DataException {

        // delete old renditions...
        deleteRenditionsForStaticAccess();

        FieldInfo fieldMaps[] = m_zipHelper.getFieldInfoMap(0);
        if (fieldMaps == null) {
            fieldMaps = m_zipHelper.getResultSetWithInfoMap(0, null, true);
        }

        int extRenditionNameIndx = fieldMaps[0].m_index;
        int extRenditionPathIndx = fieldMaps[1].m_index;
        // Iterate all renditions and copy them.
        for (m_zipHelper.m_defaultExtractedRenditionsList.first(); m_zipHelper.m_defaultExtractedRenditionsList.isRowPresent(); m_zipHelper.m_defaultExtractedRenditionsList.next()) {
            Vector row = m_zipHelper.m_defaultExtractedRenditionsList.getCurrentRowValues();
            String extRenditionName = (String) row.elementAt(extRenditionNameIndx);
            String extRenditionPath = (String) row.elementAt(extRenditionPathIndx);
            boolean export = StringUtils.match(extRenditionName.toLowerCase(), m_zipHelper.m_renditionNamesForExport, true);
            if (export == true) {
                if (extRenditionPath.length() == 0 || extRenditionPath.indexOf("<not converted>") >= 0) {
                    Report.trace("renditions", "Cannot copy rendition '" + extRenditionName + "' not present", null);
                    continue;
                }

                FileUtils.checkOrCreateDirectory(m_zipHelper.m_staticRenPathRoot, 99);
                String exportPath = m_zipHelper.m_staticRenPathRoot + extRenditionPath;
                Report.trace("renditions", "Copying rendition '" + extRenditionName + "' to static path " + exportPath, null);
                FileUtils.copyFile(m_zipHelper.m_renPath + "/" + extRenditionPath, exportPath);
            }
        }
    }

    /**
     * Delete all the static renditions.
     *
     * @throws ServiceException in case of service error.
     * @throws DataException    in case of data retrieval exception.
     */
    @Override
    public void deleteRenditionsForStaticAccess() throws ServiceException, DataException {
        FieldInfo fieldMaps[] = m_zipHelper.getFieldInfoMap(0);
        if (fieldMaps != null) {
            String dId = m_zipHelper.m_branoLioData.get("dID");
            Report.trace("renditions", "Removing static renditions from " + m_zipHelper.m_staticRenPathRoot, null);
            FileUtils.deleteDirectory(new File(m_zipHelper.m_staticRenPathRoot), true);

            // Also remove all temporary URL cache data.
            int extRenditionNameIndx = fieldMaps[0].m_index;
            for (m_zipHelper.m_defaultExtractedRenditionsList.first(); m_zipHelper.m_defaultExtractedRenditionsList.isRowPresent(); m_zipHelper.m_defaultExtractedRenditionsList.next()) {
                String rendName = m_zipHelper.m_defaultExtractedRenditionsList.getStringValue(extRenditionNameIndx);
                String cacheStaticPathId = "rendstaticUrl://" + dId + rendName;
                ResourceCacheState.removeTemporaryCache(cacheStaticPathId);
            }
        }
    }

    /**
     * Delete a rendition for a document. We can delete complete system renditions too.
     *
     * @param renditionsToDelete, this is a comma separated list of renditions that must be deleted.
     * @param auxType     aux type for the rendition.
     * @throws DataException    in case of data retrieval error.
     * @throws ServiceException in case of service error.
     */
    @Override
    public List deleteRendition(String renditionsToDelete, int auxType, Map args) throws ServiceException, DataException {
        Vector<String> rendsToDelete = StringUtils.parseArray(renditionsToDelete, ',', '&');
        int deleteCount = rendsToDelete.size();
        if (deleteCount == 0)
            return new ArrayList();

        boolean extractManifest = true;
        if (args != null) {
            String loadManifest = (String) args.get("ExtractManifest");
            extractManifest = StringUtils.convertToBool(loadManifest, true);
        }

        // only extract manifest if we have to
        if (extractManifest) {
            m_zipHelper.extractResultSetByType(m_zipHelper.m_renPath, auxType, true, m_zipHelper.m_branoLioData);
        }
        DataResultSet[] renListParam = new DataResultSet[1];
        FieldInfo infoFi[] = m_zipHelper.getResultSetWithInfoMap(auxType, renListParam, true);
        DataResultSet renList = renListParam[0];

        int nameIndex = infoFi[0].m_index;
        int pathIndex = infoFi[1].m_index;

        List<String> deletedRenditions = new ArrayList();
        DataBinder fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
        BaseFileStore fileStore = (BaseFileStore) m_zipHelper.m_fsObj;

        for (int i = 0; i < deleteCount; ++i) {
            String renToDelete = rendsToDelete.elementAt(i);
            boolean found = false;
            for (renList.first(); renList.isRowPresent(); renList.next()) {
                String renName = renList.getStringValue(nameIndex);
                if (!renToDelete.equalsIgnoreCase(renName))
                    continue;

                found = true;
                deletedRenditions.add(renName);
                break;
            }

            if (found == false) {
                continue;
            }

            // delete the file
            String extRenditionPath = renList.getStringValue(pathIndex);
            String extRenditionName = renList.getStringValue(nameIndex);
            fspBindr.putLocal("extRenditionPath", extRenditionPath);
            fspBindr.putLocal("extRenditionName", extRenditionName);

            if (extRenditionPath.length() > 0) {
                IdcFileDescriptor desc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);
                // delete the file!
                try {
                    fileStore.deleteFile(desc, null, m_zipHelper.m_cxt);
                } catch (IOException ioerr) {
                    throw new ServiceException(ioerr);
                }
                Report.trace("renditions", "deleting rendition: " + extRenditionName, null);
            }

            // remove row
            renList.deleteCurrentRow();
        }

        // must flush
        try {
            storeManifest(fspBindr, auxType, renList);

        } catch (IOException ioerr) {
            throw new ServiceException(ioerr);
        }
        return deletedRenditions;

    }

    /**
     * Merge conversion result in rendition result set
     */
    @Override
    public void mergeConversionResultWithCurrentRendition(ExecutionContext cxt) throws ServiceException, DataException, IOException {

        Object[] parameter = (Object[]) cxt.getCachedObject("processRefineryConversionResults:parameters");
        PostConversionActions ibrPca = (PostConversionActions) parameter[0];
        String ibrJobTmpDir = FileUtils.directorySlashes(ibrPca.m_tempDir);
        DataBinder jobBinder = (DataBinder) parameter[1];
        String rendSteps = jobBinder.getLocal("AdditionalRenditions");
        Vector<String> rendList = StringUtils.parseArray(rendSteps, ',', ',');
        int numJobRenditions = rendList.size();
        String dConvJobID = jobBinder.getLocal("dConvJobID");

        DataBinder ibrRetdBinder = null;
        DataResultSet ibrRetdManifest = null;
        if (numJobRenditions == 1) {
            String rendStep = rendList.elementAt(0);
            String rendFileName = jobBinder.getLocal(rendStep + ":filename");
            if (rendStep.equals("BRANOLIO")) {
                // Dir model
                ibrRetdBinder = extractIBRZipBinder(ibrJobTmpDir, rendFileName);
                ibrRetdManifest = extractIBRBranoLio(ibrRetdBinder);

                // The zip returned was locked as a zip rendition, so we just ignore this
                if (ibrRetdManifest == null) {
                    handleIBRReturnedLockedZip(dConvJobID, cxt);
                    return;
                }
                // In this case the result is just this one rendition, so datastore must be set correctly
                jobBinder.putLocal("AdditionalRenditions", "DIRRENDITIONS");
                jobBinder.putLocal("dRendition1", F_DIR_RENDITION_FLAG);
                jobBinder.putLocal("dRendition2", "");

            } else if (rendStep.equals("XML")) {
                // Insert the returned rendition into the dir rendition
                // In this case the result is just this one rendition, so datastore must be set correctly
                ibrRetdManifest = insertRenditionintoDir(rendFileName, ibrRetdManifest, ibrJobTmpDir);
                if (m_zipHelper.m_extractedManifest == null) {
                    m_zipHelper.m_extractedManifest = new DataBinder();
                    m_zipHelper.m_extractedManifest.addResultSet("manifest", ibrRetdManifest);
                }
                moveToRendition(ibrRetdManifest, m_zipHelper.m_extractedManifest, ibrJobTmpDir);
                jobBinder.putLocal("AdditionalRenditions", "DIRRENDITIONS");
                jobBinder.putLocal("dRendition1", F_DIR_RENDITION_FLAG);

            } else if (rendStep.equals("THUMBNAIL")) {
                // Was a thumbnail
                jobBinder.putLocal("AdditionalRenditions", "THUMBNAIL,DIRRENDITIONS");
                jobBinder.putLocal("dRendition2", F_DIR_RENDITION_FLAG);

            }
        }
        // If we wanted a second rendition then we get here
        if (numJobRenditions == 2) {
            String rendStep = rendList.elementAt(1);
            String rendFileName = jobBinder.getLocal(rendStep + ":filename");
            if (rendStep.equals("BRANOLIO")) {
                ibrRetdBinder = extractIBRZipBinder(ibrJobTmpDir, rendFileName);
                ibrRetdManifest = extractIBRBranoLio(ibrRetdBinder);
                if (ibrRetdManifest == null) { // The zip returned was locked as a zip rendition, so we do nothing with the ibr extraction
                    handleIBRReturnedLockedZip(dConvJobID, cxt);
                    return;
                }
            } else {
                ibrRetdManifest = insertRenditionintoDir(rendFileName, ibrRetdManifest, ibrJobTmpDir);
            }
            // the second rendition step becomes DIRRENDITIONS
            jobBinder.putLocal("AdditionalRenditions", rendList.get(0) + ",DIRRENDITIONS");
            jobBinder.putLocal("dRendition2", F_DIR_RENDITION_FLAG);
        }

        // move renditions to the rendition path
        moveToRendition(ibrRetdManifest, ibrRetdBinder, ibrJobTmpDir);
    }

    /**
     * Add the renditions to the dir rendition storage
     */
    private DataResultSet insertRenditionintoDir(String rendFileName, DataResultSet ibrRetdManifest, String ibrJobTmpDir) throws DataException, ServiceException {
        AdditionalRenditions additionRend = (AdditionalRenditions) SharedObjects.getTable("AdditionalRenditions");

        String renExtension = FileUtils.getExtension(rendFileName);
        String renFlag = additionRend.getFlag(renExtension);
        String extRenditionName = "rendition:" + renFlag;
        String extRenditionPath = m_zipHelper.m_branoLioData.get("dDocName") + "@" + renFlag.toLowerCase() + "~" + m_zipHelper.m_branoLioData.get("dRevLabel") + "." + renExtension.toLowerCase();


        // add to the result
        // Ensure current file name matches that of what it should be based on where it goes on the file system.   Needed for the move...
        if (!rendFileName.equals(extRenditionPath)) {
            FileUtils.renameFile(ibrJobTmpDir + rendFileName, ibrJobTmpDir + extRenditionPath);
        }

        String[] F_MANIFEST_COLUMNS = {
                "extRenditionName", "extRenditionDescription", "extRenditionPath", "extRenditionOriginalName",
                "extRenditionParams", "extRenditionType"
        };
        ibrRetdManifest = new DataResultSet(F_MANIFEST_COLUMNS);


        Vector manifestRow = new IdcVector();
        manifestRow.addElement(extRenditionName);
        manifestRow.addElement(extRenditionName);
        manifestRow.addElement(extRenditionPath);
        manifestRow.addElement("");
        manifestRow.addElement("");
        manifestRow.addElement("");
        ibrRetdManifest.addRow(manifestRow);

        return ibrRetdManifest;

    }

    /**
     * Move the files to the rendition path, adding data for other result sets from the ibrRetdBinder
     */
    private void moveToRendition(DataResultSet ibrRetdManifest, DataBinder ibrRetdBinder, String ibrJobTmpDir) throws ServiceException, DataException, IOException {
        if (ibrRetdManifest != null) {


            // add all binder data into our manifest
            if (ibrRetdBinder != null) {
                for (Iterator it = ibrRetdBinder.m_resultSets.keySet().iterator(); it.hasNext(); ) {
                    String name = (String) it.next();
                    if (name.equals("manifest")) {
                        continue;
                    }
                    ResultSet rset = ibrRetdBinder.getResultSet(name);
                    if (m_zipHelper.m_extractedManifest == null)
                        m_zipHelper.m_extractedManifest = new DataBinder();
                    m_zipHelper.m_extractedManifest.addResultSetDirect(name, rset);
                }
            }
            storeRenditionsFromSet(0, ibrRetdManifest, ibrJobTmpDir, null);

        }

    }

    /**
     * remove any existing zip/dir rendition
     */
    private void handleIBRReturnedLockedZip(String dConvJobID, ExecutionContext cxt) throws DataException, ServiceException {
        IdcStringBuilder msg = new IdcStringBuilder("Zip rendition returned from IBR job: " + dConvJobID + "; is locked as a zip rendition.");
        // get current rendition from cache
        Object o = cxt.getCachedObject("BranoLioHelper");
        if (o != null && o instanceof BranoLioHelper) {
            BranoLioHelper zipHelper = (BranoLioHelper) o;
            if (zipHelper.m_alreadyExists) {
                msg.append(" Current rendition: " + zipHelper.m_storageModel.getRenditionFlag() + "; will be removed.");
                zipHelper.deleteRenditionEntirly();
            } else {
                msg.append(" no action taken");
            }
        }

        Report.trace("renditions", msg.toString(), null);
    }

    /**
     * Unzip the rendition and load the manifest.hda into a binder which is then returned
     *
     * @param ibrJobTmpDir
     * @param rendFileName
     * @return
     * @throws ServiceException
     */
    protected DataBinder extractIBRZipBinder(String ibrJobTmpDir, String rendFileName) throws ServiceException {

        String zipRend = ibrJobTmpDir + rendFileName;
        try {
            IdcZipFile zip = IdcZipFunctions.newIdcZipFile(zipRend);
            try {
                IdcZipFunctions.extractEntries(zip, ibrJobTmpDir, null);
            } finally {
                zip.finish(-1);
            }
        } catch (Exception e) {
            Report.trace(null, null, e);
            throw new ServiceException(e);
        }
        DataBinder manifestBndr = new DataBinder();
        ResourceUtils.serializeDataBinder(ibrJobTmpDir, "manifest.hda", manifestBndr, false, true);
        return manifestBndr;
    }

    protected DataResultSet extractIBRBranoLio(DataBinder manifestBndr) throws ServiceException {
        boolean isLockedAsZipRendition = DataBinderUtils.getBoolean(manifestBndr, "LockedAsZipRendition", false);
        if (isLockedAsZipRendition)
            return null;

        return (DataResultSet) manifestBndr.getResultSet("manifest");
    }

    /**
     * Unzip the rendition and load the manifest.hda
     */
    protected DataResultSet extractIBRBranoLio(String ibrJobTmpDir, String rendFileName) throws ServiceException {
        DataBinder manifestBndr = extractIBRZipBinder(ibrJobTmpDir, rendFileName);
        return extractIBRBranoLio(manifestBndr);
    }


    /**
     * Send the rendition file through the stream wrapper. Preview renditions present on the rendition path
     * are sent directly from that path.
     *
     * @param  binder Service binder data.
     * @param streamWrapper output streamWrapper.
     * @throws ServiceException in case of service error.
     * @throws IOException in case of IO error when extraction the file object.
     * @throws DataException in case of data retrieval error.
     */
    @Override
    public void sendRenditionFileResponse(DataBinder binder, DataStreamWrapper streamWrapper) throws ServiceException, DataException, IOException {

        boolean isPreviewRendition = BranoLioHelper.isPreviewRendition(binder, m_zipHelper);
        if (isPreviewRendition) {
            String dir = FileUtils.directorySlashes(m_zipHelper.m_renPath);
            if (dir != null) {
                String extRenditionPath = binder.getLocal("extRenditionPath");
                String path = dir + extRenditionPath;
                // check again.
                if (isWithinDirectory(dir, path) && FileUtils.checkPathExists(path)) {
                    streamWrapper.setSimpleFilePath(path);
                    if (Report.m_verbose) {
                        Report.trace("renditions", "Sending rendition " + extRenditionPath + ": from path: " + path, null);
                    }
                    return;
                }
            }
        }


        IdcFileDescriptor fileDesc = m_zipHelper.m_fsObj.createDescriptor(binder, null, m_zipHelper.m_cxt);
        BasicIdcFileDescriptor desc = (BasicIdcFileDescriptor) fileDesc;
        long len = NumberUtils.parseLong(desc.getCacheProperty("fileSize"), -1);

        BaseFileStore fileStore = (BaseFileStore) m_zipHelper.m_fsObj;
        if (streamWrapper.m_isRangeStream) {
            desc.putCacheValue("isRangeRequest", "true");
            desc.putCacheValue("rangeStart", Long.toString(streamWrapper.m_rangeStart));
            desc.putCacheValue("rangeLength", Long.toString(streamWrapper.m_rangeLength));
            len = streamWrapper.m_rangeLength;
        }

        InputStream iStream = fileStore.getInputStream(desc, null);
        streamWrapper.initWithInputStream(iStream, len);

    }

    /**
     * Checks that the path resolves to a location inside the directory.
     */
    private static boolean isWithinDirectory(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Convert a rendition stored as a zip rendition into this directory storage model.
     *
     * @param orgModelFlag
     * @param orgDescriptor
     * @param convertargs
     * @throws ServiceException in case of service error.
     */
    @Override
    public void convertToStorageModel(String orgModelFlag, IdcFileDescriptor orgDescriptor, Map convertargs) throws ServiceException {
        if (!orgModelFlag.equals("Z")) {
            return;
        }

        boolean isConverted = false;
        String orgPath = orgDescriptor.getProperty("path");
        String newDRendPath = FileUtils.directorySlashes(m_zipHelper.m_renPath);
        FileUtils.checkOrCreateDirectory(newDRendPath, 999);

        try {
            // Unzip renditions then store them.
            DataBinder orgBinder = (DataBinder) convertargs.get("originalManifest");
            DataResultSet orgManifest = (DataResultSet) orgBinder.getResultSet("manifest");

            unzipRenditions(orgPath, orgBinder, newDRendPath);

            DataBinder manifestBndr = new DataBinder();
            File manifestPath = new File(newDRendPath + "manifest.hda");
            ResourceUtils.serializeDataBinder(manifestPath, manifestBndr, false, true);
            if (m_zipHelper.m_extractedManifest == null)
                m_zipHelper.m_extractedManifest = new DataBinder();

            for (Enumeration en = manifestBndr.getResultSetList(); en.hasMoreElements(); ) {
                String curSetName = (String) en.nextElement();
                ResultSet curSet = manifestBndr.getResultSet(curSetName);
                if (curSetName.equals("manifest") || curSetName.equals("SystemRenditions") || curSet == null || curSet.isEmpty())
                    continue;
                m_zipHelper.m_extractedManifest.addResultSet(curSetName, curSet);
            }

            m_zipHelper.m_defaultExtractedRenditionsList = orgManifest;

            DataBinder fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
            Map args = new HashMap();
            args.put(F_FSP_DATA, fspBindr);
            args.put(F_DO_STORE_MANIFEST, "1");// we do have the manifest should store everything at once

            // we are moving the file in the store so ask the store to not move but made available.
            args.put(F_FSP_FILE_IN_PLACE, "1");
            storeRenditionsFromSet(0, (DataResultSet) manifestBndr.getResultSet("manifest"), newDRendPath, args);
            storeRenditionsFromSet(2, (DataResultSet) manifestBndr.getResultSet("SystemRenditions"),
                    newDRendPath, args);

            // delete the zip file
            m_zipHelper.m_fsObj.deleteFile(orgDescriptor, null, m_zipHelper.m_cxt);
            FileUtils.deleteFile(orgPath);
            isConverted = true;
        } catch (Exception zipExp) {
            if (!isConverted) {
                // Remove the created directory
                FileUtils.deleteDirectory(new File(newDRendPath), true);
            }
            Report.trace("renditions", null, zipExp);
            throw new ServiceException(zipExp);

        }

    }

    /**
     * Unzip the renditions according to the manifest file in the specified location.
     *
     * @param zipPath
     * @param binder
     * @param destDir
     */
    protected void unzipRenditions(String zipPath, DataBinder binder, String destDir) throws ServiceException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            destDir = FileUtils.directorySlashes(destDir);

            String extRenditionPath = "manifest.hda";
            ZipEntry entry = zipFile.getEntry(extRenditionPath);
            String path = destDir + extRenditionPath;

            serializeZipEntry(zipFile, entry, path);

            DataResultSet manifest = (DataResultSet) binder.getResultSet("manifest");
            unzipSet(zipFile, manifest, destDir);

            DataResultSet sysRenditions = (DataResultSet) binder.getResultSet("SystemRenditions");
            unzipSet(zipFile, sysRenditions, destDir);
        } catch (Exception e) {
            Report.trace("renditions", null, e);
            throw new ServiceException(e);
        } finally {
            FileUtils.closeObject(zipFile);
        }
    }

    /**
     * Extract data from the set.
     */
    private void unzipSet(ZipFile zipFile, DataResultSet set, String destDir) throws ServiceException, IOException {
        if (set == null) {
            Report.trace("renditions", "Nothing to unzip from set", null);
            return;
        } else if (set.isEmpty()) {
            Report.trace("renditions", "Nothing to unzip from set", null);
            return;
        }

        for (set.first(); set.isRowPresent(); set.next()) {
            Map<String, String> row = set.getCurrentRowMap();
            String extRenditionPath = row.get("extRenditionPath");
            if (extRenditionPath == null || extRenditionPath.length() <= 0)
                continue;

            ZipEntry entry = zipFile.getEntry(extRenditionPath);
            if (entry == null) {
                // try the entry name in its encoded form
                String encodedEntry = StringUtils.encodeHttpHeaderStyle(extRenditionPath, false);
                entry = zipFile.getEntry(encodedEntry);
            }

            String path = destDir + extRenditionPath;
            serializeZipEntry(zipFile, entry, path);
        }
    }

    /**
     * Unzip a particular path entry
     */
    private void serializeZipEntry(ZipFile zipFile, ZipEntry entry, String path) throws IOException {
        InputStream entryStream = null;
        BufferedOutputStream dest = null;
        try {
            byte data[] = new byte[F_UNZIP_WRITE_BUFFER];
            entryStream = zipFile.getInputStream(entry);

            // write the files to the disk
            FileOutputStream fos = new FileOutputStream(path);
            dest = new BufferedOutputStream(fos, F_UNZIP_WRITE_BUFFER);
            int count;
            while ((count = entryStream.read(data, 0, F_UNZIP_WRITE_BUFFER)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
        } finally {
            FileUtils.closeObjects(entryStream, dest);
        }
    }


    /**
     * Move the renditions and the manifest of this document to the storage of the destination helper.
     */
    public void moveRenditions(BranoLioHelper destZipHelper) throws ServiceException {
        try {

            DataBinder fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
            DataBinder destFspBindr = destZipHelper.createFSPBinder(destZipHelper.m_branoLioData);

            // Both descriptors are created and moved through this helper's file store
            Map args = new HashMap();
            args.put("SrcFileBinder", fspBindr);
            args.put("DestFileBinder", destFspBindr);

            // Move the renditions and the manifest
            boolean moveManifest = false;
            for (int i = 0; i < m_zipHelper.m_resultSetKeys.length; ++i) {
                if (i == 1)
                    continue;

                boolean movedSomething = moveSet(i, args);
                if (movedSomething) {
                    m_zipHelper.m_cxt.setCachedObject("BinderOnMove", m_zipHelper.m_extractedManifest);
                    moveManifest = true;
                }
            }

            if (moveManifest) {
                fspBindr.putLocal("extRenditionPath", "manifest.hda");
                fspBindr.putLocal("extRenditionName", "manifest");

                destFspBindr.putLocal("extRenditionPath", "manifest.hda");
                destFspBindr.putLocal("extRenditionName", "manifest");

                IdcFileDescriptor srcManifestDesc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);
                IdcFileDescriptor destManifestDesc = m_zipHelper.m_fsObj.createDescriptor(destFspBindr, null, m_zipHelper.m_cxt);

                m_zipHelper.m_fsObj.moveFile(srcManifestDesc, destManifestDesc, null, m_zipHelper.m_cxt);

                Report.trace("renditions",
                        "Moved rendition: " + fspBindr.get("extRenditionPath") + "; from rule: " + fspBindr.get("xStorageRule") + "; to rule: " + destFspBindr.get("xStorageRule"),
                        null);
            }

        } catch (Exception moveErr) {
            m_zipHelper.m_cxt.setCachedObject("BinderOnMove", null);
            Report.trace("renditions", null, moveErr);
            throw new ServiceException(moveErr);
        }
    }

    /**
     * Move the set defined by the aux type
     *
     * @param auxType The BranoLioHelper auxtype for the set to move
     * @param args    - must contain binder values for SrcFileBinder and DestFileBinder
     * @return true if something was moved, false otherwise
     */
    private boolean moveSet(int auxType, Map args) throws DataException, ServiceException, IOException {
        boolean movedSomething = false;
        String setName = m_zipHelper.getResultSetName(auxType);
        DataResultSet set = (DataResultSet) m_zipHelper.m_extractedManifest.getResultSet(setName);
        DataBinder fspBindr = (DataBinder) args.get("SrcFileBinder");
        DataBinder destFspBindr = (DataBinder) args.get("DestFileBinder");

        if (set == null)
            return movedSomething;
        if (set.isEmpty())
            return movedSomething;
        for (set.first(); set.isRowPresent(); set.next()) {
            Map<String, String> row = set.getCurrentRowMap();
            for (Map.Entry<String, String> entry : row.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                fspBindr.putLocal(key, val);
                destFspBindr.putLocal(key, val);
            }

            String srcextRenditionPath = fspBindr.get("extRenditionPath");
            if (!srcextRenditionPath.isEmpty()) {
                IdcFileDescriptor srcDesc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);
                IdcFileDescriptor destDesc = m_zipHelper.m_fsObj.createDescriptor(destFspBindr, null, m_zipHelper.m_cxt);

                // move the rendition
                m_zipHelper.m_fsObj.moveFile(srcDesc, destDesc, null, m_zipHelper.m_cxt);

                Report.trace("renditions",
                        "Moved rendition: " + srcextRenditionPath + "; from rule: " + fspBindr.get("xStorageRule") + "; to rule: " + destFspBindr.get("xStorageRule"), null);
                movedSomething = true;
            }

        }
        return movedSomething;
    }


    /**
     * Store the list of extracted renditions passed in result set to a store.
     * If storing manifest need to be done then it will store the manifest data as well.
     */
    public void storeRenditionsFromSet(int auxType, DataResultSet set, String extractDir, Map args) throws ServiceException, DataException, IOException {
        DataBinder fspBindr = null;
        boolean doStoreManifest = true;
        if (args != null) {
            fspBindr = (DataBinder) args.get(F_FSP_DATA);
            String storeManifest = (String) args.get(F_DO_STORE_MANIFEST);
            doStoreManifest = StringUtils.convertToBool(storeManifest, true);
        }

        if (fspBindr == null) {
            fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
        }

        if (set != null && !set.isEmpty()) {
            for (set.first(); set.isRowPresent(); set.next()) {
                Map<String, String> row = set.getCurrentRowMap();
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    fspBindr.putLocal(entry.getKey(), entry.getValue());
                }
                doStore(fspBindr, extractDir + fspBindr.getLocal("extRenditionPath"), args);
            }
        }
        if (doStoreManifest) {
            storeManifest(fspBindr, auxType, set);
        }
    }

    /**
     * Merge the set into the manifest, store the manifest and
     * replace the extracted manifest with the updated one.
     */
    public void storeManifest(DataBinder fspBindr, int auxType, DataResultSet set) throws ServiceException, DataException, IOException {
        File tmpManifestFile = new File(getTempManifestPath());
        try {
            DataBinder manifestBinder = m_zipHelper.m_extractedManifest;
            if (manifestBinder == null)
                manifestBinder = new DataBinder();

            String resultSetName = m_zipHelper.getResultSetName(auxType);
            String primaryKey = m_zipHelper.getFieldName(auxType, 0);
            DataResultSet curSet = (DataResultSet) manifestBinder.getResultSet(resultSetName);
            if (curSet == null || curSet.isEmpty()) {
                String[] fieldList = m_zipHelper.createFieldList(auxType, m_zipHelper.m_defaultResultSetStorageKeys);
                DataResultSet templateResultSet = new DataResultSet(fieldList);
                if (set != null)
                    templateResultSet.merge(primaryKey, set, false);
                curSet = templateResultSet;
            } else {
                if (set != null)
                    curSet.merge(primaryKey, set, false);
            }
            manifestBinder.addResultSet(resultSetName, curSet);
            ResourceUtils.serializeDataBinder(tmpManifestFile, manifestBinder, true, false);
            m_zipHelper.m_extractedManifest = manifestBinder;

            fspBindr.putLocal("extRenditionPath", "manifest.hda");
            fspBindr.putLocal("extRenditionName", "manifest");

            IdcFileDescriptor manifestDesc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);
            BasicIdcFileDescriptor baseDecs = (BasicIdcFileDescriptor) manifestDesc;
            String fileExists = baseDecs.getCacheProperty("fileExists");
            boolean isFileStored = StringUtils.convertToBool(fileExists, false);
            Map args = new HashMap();
            args.put("isNew", "" + !isFileStored);
            m_zipHelper.m_fsObj.storeFromLocalFile(manifestDesc, tmpManifestFile, args, m_zipHelper.m_cxt);
        } finally {
            tmpManifestFile.delete();
        }
    }


    /**
     * Store and push everything that needs to be stored
     *
     * @param fspBindr  FSP provider data that will be used.
     * @param phyRendPath The physical path of the rendition which will have the latest data.
     * @throws DataException in case of data retrieval error.
     * @throws ServiceException in case of service error.
     */
    protected void doStore(DataBinder fspBindr, String phyRendPath, Map storeArgs) throws DataException, ServiceException, IOException {
        boolean fileAleadyInStore = false;
        if (storeArgs != null) {
            fileAleadyInStore = StringUtils.convertToBool((String) storeArgs.get(F_FSP_FILE_IN_PLACE), false);
        }

        String extRenditionName = fspBindr.get("extRenditionName");
        String extRenditionPath = fspBindr.getLocal("extRenditionPath");
        IdcStringBuilder rpt = new IdcStringBuilder("Storing extRenditionName: " + extRenditionName + "; extRenditionPath: " + extRenditionPath + "; from path: " + phyRendPath);
        if (extRenditionPath.length() > 0) {
            IdcFileDescriptor rendDesc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);

            // check if already exists and sets the correct value of is New
            BasicIdcFileDescriptor baseDecs = (BasicIdcFileDescriptor) rendDesc;
            String fileExists = baseDecs.getCacheProperty("fileExists");
            boolean isFileStored = StringUtils.convertToBool(fileExists, false);
            String storePath = baseDecs.getProperty("path");
            m_zipHelper.m_cxt.setCachedObject("FileStoreObj", m_zipHelper.m_fsObj);
            m_zipHelper.m_cxt.setCachedObject("BaseDescriptor", baseDecs);
            m_zipHelper.m_cxt.setCachedObject("PhysicalPathRendtion", phyRendPath);
            PluginFilters.filter("zipRendPreCheckinInputStream", m_zipHelper.m_workspace, m_zipHelper.m_branoLioData.m_binder, m_zipHelper.m_cxt);

            boolean isLocalInPlace = false;
            if (storePath != null && storePath.length() > 0) {
                isLocalInPlace = FileUtils.checkPathExists(storePath);
            }

            rpt.append("\nstorePath: " + storePath + "\nrendition exists: " + isFileStored);
            Map args = new HashMap();
            args.put("isNew", "" + !isFileStored);
            if (fileAleadyInStore) {
                args.put("localInPlace", isLocalInPlace + "");
                rpt.append("; isLocalInPlace: " + isLocalInPlace);
            }
            m_zipHelper.m_fsObj.storeFromLocalFile(rendDesc, new File(phyRendPath), args, m_zipHelper.m_cxt);
        }

        Report.trace("renditions", rpt.toString(), null);
    }

    /**
     * Get rid of the rendition cache
     */
    public List deleteCachedContent() throws DataException, ServiceException, IOException {

        int auxType = 2;
        m_zipHelper.extractResultSetByType(m_zipHelper.m_renPath, 2, false, m_zipHelper.m_branoLioData);

        if (m_zipHelper.m_extractedManifest != null) {
            String setName = m_zipHelper.getResultSetName(2);
            DataResultSet cachedSysRend = (DataResultSet) m_zipHelper.m_extractedManifest.getResultSet(setName);
            if (cachedSysRend != null && !cachedSysRend.isEmpty()) {
                DataResultSet updatesSysRend = new DataResultSet();
                updatesSysRend.copyFieldInfo(cachedSysRend);

                int extRenditionNameIndx = ResultSetUtils.getIndexMustExist(cachedSysRend, "extRenditionName");
                int extRenditionTypeIndx = ResultSetUtils.getIndexMustExist(cachedSysRend, "extRenditionType");
                String renditionsToDelete = "";
                for (cachedSysRend.first(); cachedSysRend.isRowPresent(); cachedSysRend.next()) {
                    List<String> row = cachedSysRend.getCurrentRowAsList();
                    String extRenditionType = row.get(extRenditionTypeIndx);
                    if (extRenditionType.equalsIgnoreCase("cacheData")) {
                        String extRenditionName = row.get(extRenditionNameIndx);
                        renditionsToDelete += extRenditionName + ",";
                    } else {
                        updatesSysRend.addRowWithList(row);
                    }
                }
                // delete the systemRenditions here
                if (renditionsToDelete.length() > 0) {
                    renditionsToDelete = renditionsToDelete.substring(0, (renditionsToDelete.length() - 1));
                    Map args = new HashMap();
                    args.put("ExtractManifest", "0");
                    return deleteRendition(renditionsToDelete, 2, args);
                }

            }
        }
        return new ArrayList();
    }

    /**
     * delete the manifest.hda
     */
    @Override
    public void deleteManifest() throws DataException, ServiceException {

        DataBinder fspBindr = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
        BaseFileStore fileStore = (BaseFileStore) m_zipHelper.m_fsObj;

        fspBindr.putLocal("extRenditionPath", "manifest.hda");
        fspBindr.putLocal("extRenditionName", "manifest");
        IdcFileDescriptor desc = m_zipHelper.m_fsObj.createDescriptor(fspBindr, null, m_zipHelper.m_cxt);
        // delete the file!
        try {
            fileStore.deleteFile(desc, null, m_zipHelper.m_cxt);
        } catch (IOException ioerr) {
            throw new ServiceException(ioerr);
        } finally {
            // delete the renditions
            File dir = new File(m_zipHelper.m_renPath);

            if (dir.exists()) {
                FileUtils.deleteDirectory(dir, true);
            }
        }
        Report.trace("renditions", "deleting rendition: manifest", null);

    }

    /**
     * Get the temp path for the manifest.hda
     */
    protected String getTempManifestPath() throws ServiceException, DataException {
        FileUtils.checkOrCreateDirectory(m_tempBaseDir, 999);
        String dID = m_zipHelper.m_branoLioData.get("dID");
        return m_tempBaseDir + dID + "-" + DataBinder.getNextFileCounter() + ".hda";
    }

    /**
     * Returns the version information.
     *
     * @return Version information.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 174573 $";
    }

}
