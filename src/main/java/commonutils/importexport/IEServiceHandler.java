/*
 * Implements the import/export archive services: export streams each manifest-selected item into
 * an .hda archive, import replays an archive item by item and collects leftover errors, and two
 * helpers build option-dialog metadata and report import progress. Both archive paths are driven
 * by the shared "ImportExportManifest" table, visited in ascending Order, with
 * IECommonUtils.canProcessManifestItem choosing which rows to handle. Data reaches the anonymous
 * serializers through m_binder and through objects cached on m_service, so those must be set
 * before the serializer runs. Import progress goes to a properties status file that
 * cuImportArchive updates and cuCheckImportStatus reads and deletes once IsImporting is "0".
 */
package commonutils.importexport;

import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSet;
import commonutils.streambinder.StreamResultSetSerializer;
import commonutils.util.CUCommonUtils;

import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class IEServiceHandler extends ServiceHandler
{
    public final static int MAX_ROWS_CACHE = 200;
    
    /**
     * Exports an archive.
     * 
     * @throws IOException
     * @throws DataException
     */
    public void cuExportArchive() throws IOException, DataException, ServiceException
    {
        //Set up the export binder
        StreamDataBinder exportBinder = new StreamDataBinder();
        // Both calls prepare exportBinder's local data before the serializer runs; the serializer
        // later reads dLastModifiedDate from it and passes that value to every exported item.
        IEExportUtils.initializeExportBinderLocalData(m_binder, exportBinder);
        IEExportUtils.getExportDate(m_binder, exportBinder);
        
        //Serialize the exported data
        StreamResultSetSerializer serializer =
        new StreamResultSetSerializer()
        {
            // Writes the manifest first and then, for each manifest row accepted with the import
            // flag false, that item's data, so an archive always starts with its own manifest.
            @Override
            public void sendResultSets(StreamDataBinder binder, Writer writer, String javaEncoding)
                throws Exception
            {
                //Write the manifest set
                DataResultSet manifestSet = SharedObjects.getTable("ImportExportManifest");
                // A missing manifest table aborts the export with a localized message naming the
                // table rather than writing an archive without a manifest.
                if(manifestSet == null)
                {
                    String errorMsg = LocaleUtils.encodeMessage("csTableDoesNotExist", null, "ImportExportManifest");
                    throw new ServiceException(errorMsg);
                }
                manifestSet.setDateFormat(LocaleResources.m_odbcFormat);
                // Sorting by Order fixes the sequence in which items are written; the import
                // serializer sorts by the same column again before replaying them.
                ResultSetUtils.sortResultSet(manifestSet, new String[] {"Order"});
                binder.writeResultSet("ImportExportManifest", manifestSet, writer);
                
                String exportDateJDBC = binder.getLocal("dLastModifiedDate");
                // Read from the request binder, not the export binder; a missing or unparseable
                // value means deleted items are left out.
                String includeDeletedStr = m_binder.getLocal("aIncludeDeletes");
                boolean isIncludeDeleted = StringUtils.convertToBool(includeDeletedStr, false);
                
                //Write each set in the manifest
                manifestSet.first();
                // Rejected rows are skipped, but the cursor still advances at the end of every
                // pass, so the loop ends after the last row.
                while(manifestSet.isRowPresent())
                {
                    //Process the manifest item and serialize the result set
                    //to the binder
                    if(IECommonUtils.canProcessManifestItem(binder, manifestSet, false, m_binder, m_service) == true)
                    {
                        String manifestName = ResultSetUtils.getValue(manifestSet, "Name");
                        IEExportUtils.exportManifestItem(binder, manifestSet, exportDateJDBC,
                            isIncludeDeleted, manifestName, m_workspace, m_service, m_binder, writer);
                    }
                    
                    // Next manifest item please
                    manifestSet.next();
                }
            }
        };
        // The serializer is attached before writeToFile so that writing the binder produces the
        // manifest and item sets.
        exportBinder.setResultSetSerializer(serializer);

        //Figure out where to save the binder to
        String archiveFilePath = m_binder.getLocal("saveExportFilePath");
        boolean setDownloadInfo = false;
        // With no caller path, a counter-based name in the temporary directory is used, for
        // example the temp directory plus "42.hda"; it is registered as a temp file and marked for
        // download.
        if (archiveFilePath == null || archiveFilePath.length() == 0)
        {
            archiveFilePath = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".hda";
            m_binder.addTempFile(archiveFilePath);
            setDownloadInfo = true;
        }
        else if (!IEImportUtils.isInsideDirectory(DataBinder.getTemporaryDirectory(), archiveFilePath))
        {
            //The archive is saved only in the temporary directory
            String errorMsg = LocaleUtils.encodeMessage("csUieCannotSaveArchive", null, archiveFilePath);
            throw new ServiceException(errorMsg);
        }

        //Write the binder to a file
        exportBinder.writeToFile(archiveFilePath, false);
        exportBinder.closeFile();
        
        //Store the binder in the cache
        m_service.setCachedObject("ExportBinder", exportBinder);
        // Cached so that plugins handling the uieExportArchive filter can reach the written binder
        // and its path.
        m_service.setCachedObject("ExportBinderFile", archiveFilePath);
        
        // Raise a PluginFilter
        if (PluginFilters.filter("uieExportArchive", m_workspace, m_binder, m_service) == -1)
        {
            m_service.setCachedObject("ExportBinder", null);
            m_service.setCachedObject("ExportBinderFile", null);
            FileUtils.deleteFile(archiveFilePath);
            //The filter caused the export to be canceled
            return;
        }

        // Unless the CacheExportBinder condition is true, the cached binder and path are dropped
        // once the filter has run.
        if (m_service.isConditionVarTrue("CacheExportBinder") == false)
        {
            // Don't keep the binder in the cache
            m_service.setCachedObject("ExportBinder", null);
            m_service.setCachedObject("ExportBinderFile", null);
        }

        //Set download info if needed.
        if (setDownloadInfo == true)
        {
            // Only generated temp-file archives get download values; a caller-supplied path is
            // left where it was written.
            IEExportUtils.setFileServiceValues(archiveFilePath, m_service);
        }
    }

    /**
     * Imports an archive
     * 
     * @throws ServiceException
     */
    public void cuImportArchive() throws ServiceException
    {
        //path to the import status file
        String statusFileName = m_binder.getLocal("StatusFileName");
        // Collects the overall import status; it is written when the import starts, when it fails
        // and when it ends.
        Properties statusProps = new Properties();
        StreamDataBinder importBinder = null;
        try
        {
            importBinder = new StreamDataBinder();
            String archiveFilePath = IEImportUtils.getImportBinder(importBinder, m_binder);
            
            // Loads the default meta values
            IEImportUtils.determineIfMetaDefaults(m_binder, m_service);
            
            DataResultSet manifestSet = IEImportUtils.getManifestSet(importBinder);
            // Counts every manifest row, including ones later skipped, and is reported as
            // TotalRows.
            int numItems = manifestSet.getNumRows();
            
            //Cache some useful info
            m_service.setCachedObject("manifestSet", manifestSet);
            m_service.setCachedObject("ImportBinder", importBinder);
            m_service.setCachedObject("ImportBinderFile", archiveFilePath);
            // These cached values are the serializer's only route to the manifest, archive binder,
            // archive path and status file.
            m_service.setCachedObject("StatusFileName", statusFileName);
            
            //Broadcast an action to plugins
            if(PluginFilters.filter("uieImportArchive", m_workspace, m_binder, m_service)
                != 0)
            {
                //Cancel the import
                importBinder.closeFile();
                return;
            }
            
            //Import logic
            //1)Iterate each item in the manifest -> For each item get the associated RS
            //2)Import the result set
            //3)Write Import Errors to an internal file as errors occur
            
            //Serialize the processed results
            StreamDataBinder errorBinder = new StreamDataBinder();
            // Sharing the archive's local data means the serializer's own binder answers
            // aIncludeDeletes with the archive's value.
            errorBinder.setLocalData(importBinder.getLocalData());
            StreamResultSetSerializer serializer =
            new StreamResultSetSerializer()
            {
                // Two passes per item: the item is imported, and if ImportErrorsExist is set, its
                // error file is imported again with the fix-up flag. Result sets still left in the
                // second error file are written to the output and gathered into IMPORT_ERRORS.
                @Override
                public void sendResultSets(StreamDataBinder binder, Writer writer, String javaEncoding)
                    throws Exception
                {
                    //Get the manifest set
                    DataResultSet manifest = (DataResultSet)m_service.getCachedObject("manifestSet");
                    ResultSetUtils.sortResultSet(manifest, new String[] {"Order"});
                    StreamDataBinder importSdb =
                        (StreamDataBinder)m_service.getCachedObject("ImportBinder");
                    String importPath = (String)m_service.getCachedObject("ImportBinderFile");
                    int numErrors = 0;
                    
                    String includeDeletedStr = binder.getLocal("aIncludeDeletes");
                    boolean isIncludeDeleted = StringUtils.convertToBool(includeDeletedStr, false);
                    //Write the manifest to the response
                    binder.writeResultSet("ImportExportManifest", manifest, writer);
                    
                    //Copy binder settings
                    IdcDateFormat dateFormat = importSdb.m_blDateFormat;
                    Properties props = importSdb.getLocalData();
                    
                    //Process the manifest
                    DataResultSet importErrors = new DataResultSet(new String [] {"error"});
                    
                    // Path to import status file
                    String fileName = (String)m_service.getCachedObject("StatusFileName");
                    Properties stepStatusProps = new Properties();
                    
                    manifest.first();
                    while(manifest.isRowPresent())
                    {
                        //If we are suppose to import the item
                        if(IECommonUtils.canProcessManifestItem(
                            importSdb, manifest, true, m_binder, m_service) == true)
                        {
                            // Set the current step
                            int currRow = manifest.getCurrentRow() + 1;
                            // The row number is 1-based: the first manifest row has getCurrentRow
                            // 0 and is reported as "1", to compare with TotalRows.
                            stepStatusProps.put("CurrentRow", currRow + "");
                            String caption = manifest.getStringValueByName("Caption");
                            caption = LocaleResources.getString(caption, m_service);
                            stepStatusProps.put("CurrentStep", LocaleResources.getString("wwCuImportProcessingStep", m_service, caption));
                            // Written before each item is imported, so a poller sees which step is
                            // running even if that step is slow.
                            IEImportUtils.setStatusData(fileName, stepStatusProps);
                            
                            // Then process errors
                            String errorPath = IEImportUtils.importManifestItem(
                                importSdb, importPath, manifest, isIncludeDeleted, false, m_binder, m_service, m_workspace);
                            
                            // The flag is set in m_binder by importManifestItem and removed right
                            // away, so the next item or the second pass starts with it cleared.
                            boolean isCreateError = StringUtils.convertToBool(m_binder.getAllowMissing("ImportErrorsExist"), false);
                            if(isCreateError == true)
                            {
                                m_binder.removeLocal("ImportErrorsExist");
                                
                                //Create the error manifest binder
                                StreamDataBinder createErrorManifestBinder = new StreamDataBinder();
                                createErrorManifestBinder.openFileToRead(errorPath, true);
                                // The error file gets the archive's date format and local data so
                                // its values are read the same way as the original archive.
                                createErrorManifestBinder.m_blDateFormat = dateFormat;
                                createErrorManifestBinder.setLocalData(props);
                                
                                //Try to fixup the create errors and see if it works
                                errorPath = IEImportUtils.importManifestItem(
                                    createErrorManifestBinder, errorPath, manifest, false, true, m_binder, m_service, m_workspace);
                                
                                //Did we fix the error
                                boolean isUpdateError = StringUtils.convertToBool(m_binder.getAllowMissing("ImportErrorsExist"), false);
                                if(isUpdateError == true)
                                {
                                    m_binder.removeLocal("ImportErrorsExist");
                                    
                                    //Parse the error data
                                    StreamDataBinder updateErrorManifestBinder = new StreamDataBinder();
                                    updateErrorManifestBinder.openFileToRead(errorPath, true);
                                    Map mapList = updateErrorManifestBinder.getResultSets();
                                    Iterator it = mapList.keySet().iterator();
                                    // numErrors counts error result sets, not rows: two items each
                                    // left with one error set give 2.
                                    while(it.hasNext() == true)
                                    {
                                        //Write to the response the result set containing errors
                                        String rsetName = (String)it.next();
                                        StreamResultSet errorSet =
                                            updateErrorManifestBinder.getResultSet(rsetName);
                                        binder.writeResultSet(rsetName, errorSet, writer);
                                        importErrors = IEImportUtils.addErrorsToResultSet(importErrors, errorSet);
                                        numErrors++;
                                    }
                                    updateErrorManifestBinder.closeFile();
                                }
                                // The second-pass binder is closed inside its branch, before this
                                // one.
                                createErrorManifestBinder.closeFile();
                            }
                        }
                        // Next item please
                        manifest.next();
                    }
                    
                    // Written even when no errors occurred, in which case it holds only the
                    // "error" column with no rows.
                    binder.writeResultSet("IMPORT_ERRORS", importErrors , writer);
                                            
                    //Update the number of errors
                    m_service.setCachedObject("NumErrors", "" + numErrors);
                }
            };
            errorBinder.setResultSetSerializer(serializer);
            
            //Save the errors to this file
            String errorFilePath = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".hda";
            // Registered as a temp file, so the error binder is treated the same way as a
            // generated export archive.
            m_binder.addTempFile(errorFilePath);
            
            //Generate and put the error manifest doc title as a local variable
            String archiveFileName = "errorManifest_" + System.currentTimeMillis() + ".hda";
            m_binder.putLocal("errorManifestFileName", archiveFileName);
            
            // Get archive name without extension
            String dDocName = archiveFileName.substring(0, archiveFileName.length() - 4);
            m_binder.putLocal("errorFileDDocName", dDocName);
            
            //Prepare info for reporting status
            statusProps.put("IsImporting", "1");
            statusProps.put("ErrorFileDocName", dDocName);
            statusProps.put("TotalRows", numItems + "");
            // Publishes IsImporting "1" and TotalRows before the items are processed, so polling
            // sees the import as running.
            IEImportUtils.setStatusData(statusFileName, statusProps);          
            
            //Write the binder to a file
            errorBinder.writeToFile(errorFilePath, false);
            errorBinder.closeFile();
            importBinder.closeFile();
            
            String numErrorStr = (String)m_service.getCachedObject("NumErrors");
            statusProps.put("NumErrors", numErrorStr);
            boolean didError = false;
            // A null or empty NumErrors counts as no errors.
            if(numErrorStr != null && numErrorStr.length() != 0)
            {
               int numErrors = Integer.parseInt(numErrorStr);
               didError = (numErrors > 0);
            }
            
            if(didError == true)
            {
                //Save the errors as a ContentServer item
                IEImportUtils.writeErrorArchive(errorFilePath, Integer.parseInt(numErrorStr), m_binder, m_service, m_workspace);
                String errorFileDID = m_binder.getLocal("errorFileDID");
                if(errorFileDID != null)
                {
                    //Add error revision ID to the status
                    statusProps.put("ErrorFileID", m_binder.getLocal("errorFileDID"));
                }
            }
        }
        catch(Exception e)
        {
            // Any failure closes the archive, marks the status as ended with ExceptionFound "1"
            // and rethrows wrapped in a ServiceException.
            if(importBinder != null)
            {
                importBinder.closeFile();
            }
            statusProps.put("ExceptionFound", "1");
            statusProps.put("IsImporting", "0");
            IEImportUtils.setStatusData(statusFileName, statusProps);
            throw new ServiceException(e);
        }
        
        // Write status back to file
        statusProps.put("IsImporting", "0");
        IEImportUtils.setStatusData(statusFileName, statusProps);
    }
    
    public void buildChoiceListMetaDefinition()
        throws IOException, DataException
    {
        boolean isExport = false;
        // The first action parameter chooses the mode: "export" in any letter case gives export
        // metadata, and any other value gives import metadata.
        String action = m_currentAction.getParamAt(0);
        if(action.equalsIgnoreCase("export") == true)
        {
            isExport = true;
        }
        
        String metaName = null;
        String scriptField = null;
        if(isExport == true)
        {
            scriptField = "ExportScript";
            metaName = "ExportMetaDefinition";
        }
        else
        {
            scriptField = "ImportScript";
            metaName = "ImportMetaDefinition";
            
            // Import mode also exposes the import options table when it exists.
            DataResultSet optionsSet = SharedObjects.getTable("ImportOptionsMetaDefinitions");
            if(optionsSet != null)
            {
                m_binder.addResultSet("OptionsMetaDefinition", optionsSet);
            }
        }
        
        //Setup the columns for the return result set
        String[] metaFields = new String[] {
            "dName",
            "dCaption",
            "dType",
            "dIsRequired",
            "dIsEnabled",
            "dIsSearchable",
            "dIsOptionList",
            "dOptionListKey",
            "dOptionListType",
            "dDefaultValue",
            "dHides",
            "dRequires",
            "dOrder",
            "dGroup",
            "dSource"};
        
        DataResultSet metaSet = new DataResultSet(metaFields);
        
        //Get the needed sets from cache
        DataResultSet manifestSet = SharedObjects.getTable("ImportExportManifest");
        // Without a manifest the method returns before adding the meta result set, so no metaName
        // set is added to the binder.
        if(manifestSet == null)
        {
            return;
        }
        
        //add export date meta fields if need
        if(isExport == true)
        {  
            // Export mode puts the two required Date fields ahead of the per-item checkboxes.
            IECommonUtils.addMetaFieldRow(metaSet, "aExportDate",
                "csaExportStartDate", "Date", true);
            IECommonUtils.addMetaFieldRow(metaSet, "aExportEndDate",
                "csaExportEndDate", "Date", true);
        }
        
        //Bootstrap data for writing the data to the return set
        PageMerger pageMerger = m_service.getPageMerger();
        
        int nameIndex = ResultSetUtils.getIndexMustExist(manifestSet, "Name");
        int captionIndex = ResultSetUtils.getIndexMustExist(manifestSet, "Caption");
        // The script column depends on the mode, ExportScript or ImportScript; a missing column
        // makes this lookup fail.
        int scriptIndex = ResultSetUtils.getIndexMustExist(manifestSet, scriptField);
        int groupIndex = ResultSetUtils.getIndexMustExist(manifestSet, "Group");
        int dSourceIndex = ResultSetUtils.getIndexMustExist(manifestSet, "dSource");
        int dSourcedIndexInMetaSet = ResultSetUtils.getIndexMustExist(metaSet, "dSource");
        
        // Write each manifest item as a meta field
        manifestSet.first();
        while(manifestSet.isRowPresent() == true)
        {
            //Get the manifest name
            String name = manifestSet.getStringValue(nameIndex);
            
            //Get the caption
            String caption = manifestSet.getStringValue(captionIndex);
                        
            //Get the script
            String script = manifestSet.getStringValue(scriptIndex);
            
            //Evaluate the script
            boolean isDisplay = true;
            // An empty script always shows the item; otherwise the script is evaluated by the page
            // merger and the item is shown only when the result converts to true.
            if(!script.equals(""))
            {
                String tempStr = pageMerger.evaluateScript(script);
                isDisplay = StringUtils.convertToBool(tempStr, false);
            }
            
            //If the item should be displayed in the options dialog then add
            if(isDisplay == true)
            {
                IECommonUtils.addMetaFieldRow(metaSet, name, caption, "CheckBox", isExport);

                //Get the grouping
                String group = manifestSet.getStringValue(groupIndex);
                // The row just added is always the last one, so group and source are set on index
                // getNumRows()-1.
                metaSet.getRowValues(metaSet.getNumRows()-1).set(ResultSetUtils.getIndexMustExist(metaSet, "dGroup"), group);

                //Get the source
                String dSource = manifestSet.getStringValue(dSourceIndex);
                // A null or empty source is stored as an empty string.
                if((dSource != null) && (dSource.length() > 0))
                {
                    metaSet.getRowValues(metaSet.getNumRows()-1).set(dSourcedIndexInMetaSet, dSource);
                }
                else
                {
                    metaSet.getRowValues(metaSet.getNumRows()-1).set(dSourcedIndexInMetaSet, "");
                }
            }
            // Next manifest item please
            manifestSet.next();
        }
        // The set is published under ExportMetaDefinition or ImportMetaDefinition according to the
        // mode.
        m_binder.addResultSet(metaName, metaSet);
    }
    
    /**
     * Handles the checking of import status
     */
    public void cuCheckImportStatus() throws ServiceException
    {
        String fileName = m_binder.getLocal("StatusFileName");
        boolean isImportDone = false;
        Properties props = IEImportUtils.getStatusData(fileName);
       
        // When checkToken is true and the token or login check fails, the status is rewritten as
        // ended with an exception and a localized message before being copied out.
        boolean isAppControl = StringUtils.convertToBool(m_binder.getLocal("checkToken"), false);
        if(isAppControl == true)
        {
            //Check that the token is valid and the user is still logged in
            if(!CUCommonUtils.hasValidTokenAndLogin(m_binder, m_service))
            {
                //Token not valid, treat as user being logged out and stop the import
                props.put("ExceptionFound", "1");
                props.put("IsImporting", "0");
                props.put("CustomExceptionMessage", LocaleResources.getString("csInvalidAuthorizationTokenNotLoggedIn", m_service));
                IEImportUtils.setStatusData(fileName, props);
            }
        }
        
        // Every non-empty status key becomes a local value in the response binder, with null
        // values sent as empty strings.
        Enumeration en = props.keys();
        while(en.hasMoreElements())
        {
            String key = (String)en.nextElement();
            if(key != null && key.length() != 0)
            {
                String value = props.getProperty(key);
                if(value == null)
                {
                    value = "";
                }
                
                // Only IsImporting equal to "0" counts as finished; "1" or an absent key leaves
                // the status file in place.
                if(key.equals("IsImporting"))
                {
                    if(value.equals("0"))
                    {
                        isImportDone = true;
                    }
                }
                m_binder.putLocal(key, value);
            }
        }
        
        // If done importing then delete the file
        if(isImportDone == true)
        {
            // The status file is deleted once the finished state has been copied into the
            // response.
            IEImportUtils.deleteStatusData(fileName);
        }
    }
    
    /**
     * Returns version string information
     * @param obj
     * @return
     */
    public static Object idcVersionInfo(Object obj)
    {
        // Returns the same fixed release string whatever argument is passed.
        return "releaseInfo=dev,releaseRevision=$Rev: 170338 $";
    }
}
