/*
 * Freezes federated search results and lists federated search and freeze status. The scheduled
 * freeze reads a task row from the freeze data file. For each source it walks the search-result
 * zips, parses their metadata.xml, and freezes each item in the binder's local data through
 * sub-services. It then records completed or errors status back to that file, with failed items
 * zipped as metadata.xml under the task ID. A later run for the same task reads that zip instead
 * of the original search zips. Every method shares the service's m_binder local data and clones it
 * so per-item values are not carried into the next item.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DirectoryLocator;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import oracle.urm.simpledatabase.SimpleDatabaseException;
import norrano.RmaXmlUtils;
import norrano.RmaZipFunctions;
import norrano.SimpleDBResultSet;

/**
 * Service handler whose methods run inside the owning service, using the inherited m_binder,
 * m_service and m_workspace, and calling sub-services that read their parameters from m_binder's
 * local data.
 */
public class ErmHandler extends ServiceHandler
{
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

}
