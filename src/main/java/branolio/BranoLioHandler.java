/*
 * Handles rendition requests for a content item. It turns posted form fields into a renditions
 * result set, merges and stores edits and deletes through a BranoLioHelper and its storage model,
 * resolves single-rendition downloads, and builds zip bundles from the downloads of several
 * sub-services. Most entry points build a fresh helper with ZipRenditionUtils.createZipHelper and
 * call findZipRendition first. The aux-rendition walk and createFileName instead store the current
 * helper, row and list in m_zipHelper and then run code methods by name through doCode; those
 * methods read that shared state back, so they depend on this call order. Values also pass between
 * steps as local binder entries such as renditionName, renditionPath and extRenditionPath, so each
 * putLocal has to happen before the doCode call or resource include that reads it.
 */
package branolio;

import zendatra.common.DataStreamWrapper;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ReportProgress;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.FileStoreUtils;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.io.IdcByteHandlerException;
import zendatra.io.IdcRandomAccessByteFile;
import zendatra.io.zip.IdcZipEntry;
import zendatra.io.zip.IdcZipException;
import zendatra.io.zip.IdcZipFile;
import zendatra.resource.ResourceCacheState;
import zendatra.server.DocFormats;
import zendatra.server.FileService;
import zendatra.server.PageMerger;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectManager;
import zendatra.server.archive.ArchiveImportStateInformation;
import zendatra.server.converter.ConverterUtils;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.zip.IdcZipFunctions;
import zendatra.zip.ZipFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import branolio.storageimplementors.LegacyZipStorage;
import branolio.storageimplementors.StorageModel;

/**
 * Handler whose public methods are run by name as service actions or code methods. m_binder,
 * m_service, m_workspace and m_currentAction are not declared here and hold the current request's
 * data, service, database workspace and action.
 */
public class BranoLioHandler extends ServiceHandler
{
  /**
   * Suffixes that are recognised after a rendition prefix in posted keys. A suffix's position in
   * this array is the column it fills in the row built by convertPostDataToResultSet: name goes to
   * 0, description to 1, params to 4 and file:path to 5, and those are the positions that method
   * reads back. Any other suffix becomes a property packed into the params column.
   */
  public String[] m_postKeys =
    new String[] {"name", "description", "file",
                  "originalname", "params", "file:path", "action", "type"};

  // Helper field indices matching the post keys above, in the same order.
  public int[] m_postKeysIndices =
    new int[] {0, 7, 1, 2, 8, 9, 10, 3};

  /**
   * Helper shared between a driver method and the code methods it runs through doCode. It is set
   * by createFileName, doCodeMethodOnAllRenditionsSpecificAuxType and unpackageAuxRenditions, and
   * read by prepareForRenditionRequest, updateManifestFile and the per-rendition aux methods.
   * doCodeMethodOnAllAuxRenditions sets it to null when no manifest can be loaded.
   */
  public BranoLioHelper m_zipHelper = null;
  /**
   * File service that createFileName stores for prepareForRenditionRequest, which sets the
   * download name and the file path on it.
   */
  public FileService m_fileService = null;
  /**
   * When true, editRenditions drops an edit row that has no zip entry path instead of raising an
   * invalid-path error for it.
   */
  public boolean m_allowParameterSlop = false;

  /**
   *  Convert post data to resultset.
   */
  public void convertPostDataToResultSet() throws DataException, ServiceException, IOException
  {
    // Action parameter 0 names the result set that this method adds to the binder at the end.
    String renditionsResultSetKey = m_currentAction.getParamAt(0);
    // renditionKeys is a comma-separated list of prefixes, and each prefix yields one row. For
    // example, ren1,ren2 gives two rows, filled from keys such as ren1.name, ren1.file:path and
    // ren2.description.
    String renditionPostKeys = m_binder.get("renditionKeys");

    Vector listPostKeys = StringUtils.parseArray(renditionPostKeys, ',', ',');
    String[] keyPrefixes = new String[listPostKeys.size()];
    listPostKeys.copyInto(keyPrefixes);

    // These arrays run parallel to keyPrefixes: one holds each row's fixed-column vector, the
    // other a Properties bag that collects every other suffix for that prefix.
    Vector [] rowValues = new Vector[keyPrefixes.length];
    Properties [] rowProps = new Properties[keyPrefixes.length];

    // The columns come from createFieldList for aux index 0 and m_postKeysIndices, so the row
    // layout follows m_postKeys order.
    BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
    String[] postDataFieldList = zipHelper.createFieldList(0, m_postKeysIndices);
    DataResultSet newRenditions = new DataResultSet(postDataFieldList);
    // The dot is appended so that the prefix ren1 matches ren1.name but not ren10.name. All rows
    // are added to the result set before any local key is read.
    for (int i = 0; i < keyPrefixes.length; i++)
    {
        keyPrefixes[i] = keyPrefixes[i] + '.';
        rowValues[i] = newRenditions.createEmptyRow();
        newRenditions.addRow(rowValues[i]);
        rowProps[i] = new Properties();
    }

    // Loop over the local data.
    Properties localData = m_binder.getLocalData();
    // Every local key is tested against every prefix, so the cost grows with the number of local
    // keys times the number of prefixes times the number of post keys.
    Enumeration keyEnum = localData.keys();
    while (keyEnum.hasMoreElements())
    {
        String key = (String)keyEnum.nextElement();

        for (int i = 0; i < keyPrefixes.length; i++)
        {
            if (key.startsWith(keyPrefixes[i]))
            {
                // propKey is the text after the prefix and its dot. For example, ren1.file:path
                // gives file:path, which matches column 5.
                String propKey = key.substring(keyPrefixes[i].length());

                boolean foundIt = false;
                // A known suffix fills its column only when its trimmed value is non-empty, so a
                // blank form field leaves the row's empty default in place.
                for (int j = 0; j < m_postKeys.length; j++)
                {
                    if (propKey.equals(m_postKeys[j]))
                    {
                        foundIt = true;
                        String val = localData.getProperty(key);
                        if (val != null)
                        {
                            val = val.trim();
                        }
                        if ((val != null) && (val.length() > 0))
                        {
                            rowValues[i].setElementAt(val, j);
                        }
                    }
                }
                // Unknown suffixes are kept untrimmed and may be empty. They go into the row's
                // property bag and are later encoded into the params column.
                if (!foundIt)
                {
                    String val = localData.getProperty(key);
                    if ((val != null))
                    {
                        rowProps[i].put(propKey, val);
                    }
                }
            }
        }
    }

    // The format table is needed to derive each row's type from its file extension. If the table
    // is absent, the request fails before any row is validated.
    DocFormats docFormats = (DocFormats)SharedObjects.getTable("DocFormats");
    if (docFormats == null)
    {
        throw new DataException("!csCheckinFormatsMissing");
    }
    String[] dummyConvType = new String[] {""};

    // These are the paths of files received with this request. A posted file:path is accepted only
    // if it equals one of them, ignoring case.
    Vector tempFiles = m_binder.getTempFiles();

    // This environment switch lets a file path that matches no uploaded temp file pass with a
    // stack-trace log entry instead of failing the request with an invalid-attachment-path error.
    boolean debugAllowUnsafeUploads = SharedObjects.getEnvValueAsBoolean("DebugAllowUnsafeRenditionUpload", false);
    for (int i = 0; i < keyPrefixes.length; i++)
    {
        String renName = (String)rowValues[i].elementAt(0);
        String rendDesc = (String)rowValues[i].elementAt(1);

        // Validate name and name length & description length & pattern etc.
        validateNameAndDescription(renName, rendDesc);

        String curEncodedParams = (String)rowValues[i].elementAt(4);
        String filePath = (String)rowValues[i].elementAt(5);
        // An empty file:path means the row carries no upload, so the temp-file check, the content
        // filters, the filesize default and the serverAdded flag are all skipped for it.
        if (filePath.length() > 0)
        {
            boolean uploaded = false;
            int numTempFiles = tempFiles.size();

            IdcStringBuilder msg = new IdcStringBuilder("Number of temp files to be compared: "+numTempFiles+"\n");

            // The trace message lists every comparison, which makes a rejected path easy to
            // diagnose in the renditions trace.
            for (int t = 0; t < numTempFiles; t++)
            {
                String path = (String)tempFiles.elementAt(t);
                msg.append("Comparing: "+path+" to "+filePath+"\n");
                if (path.equalsIgnoreCase(filePath))
                {
                    uploaded = true;
                    break;
                }
            }

            msg.append("File was uploaded: "+uploaded);
            Report.trace("renditions", msg.toString(), null);
            if (uploaded == false)
            {
                if (debugAllowUnsafeUploads == false)
                {
                    throw new ServiceException("!csZipRenditionInvalidAttachmentPath");
                }
                else
                {
                    Report.trace(null, "ZRM is allowing UNSAFE attachement for debug purposes", new StackTrace());
                }
            }
            // Activate content filters.
            File uploadFile = new File(filePath);
            
            // Filters run only when the file exists on disk. The open stream and the rendition
            // name are cached as inputStream and fileName for the validateInputStream filter, and
            // the stream is closed even if a filter throws.
            if (uploadFile.exists())
            {
                FileInputStream uploadedStream = new FileInputStream(uploadFile);
                m_service.setCachedObject("inputStream", uploadedStream);
                m_service.setCachedObject("fileName", renName);
                try
                {
                    PluginFilters.filter("validateInputStream", m_workspace, m_binder, m_service);
                }
                finally
                {
                    FileUtils.close(uploadedStream);
                }

                // A filesize property posted with the rendition takes precedence over the measured
                // length of the uploaded file.
                if (rowProps[i].get("filesize") == null)
                {
                    rowProps[i].put("filesize", "" + uploadFile.length());
                }
            }
            // Set the server added flag.
            rowProps[i].put("serverAdded", "1");
        }
        // Initialize the type, if we need to.
        String extension = FileUtils.getExtension(filePath);
        // The type defaults to the raw extension and is replaced by the trimmed format from the
        // format table when that is non-blank. For example, for a path ending in report.pdf the
        // type is pdf unless a format is found. The extension also stays in the binder as
        // dExtension after the loop, and a row without an extension gets no type property.
        if (extension.length() > 0)
        {
            m_binder.putLocal("dExtension", extension);
            String format = docFormats.determineFormat(m_binder, dummyConvType, null, false, renName);
            String type = extension;
            if (format != null && format.trim().length() > 0)
            {
                type = format.trim();
            }
            rowProps[i].put("type", type);
        }

        // The posted params string is decoded into the same bag, and the bag is re-encoded into
        // column 4. The column therefore ends up carrying the original encoded params together
        // with the loose suffix properties, type, filesize and serverAdded.
        zipHelper.decodeProperties(curEncodedParams, rowProps[i], false);
        StringBuffer buf = new StringBuffer(256);
        zipHelper.encodeProperties(rowProps[i], buf);

        rowValues[i].setElementAt(buf.toString(), 4);
    }
    // The finished set is published under the key from action parameter 0, so a later action in
    // the same service can read it by that name.
    m_binder.addResultSet(renditionsResultSetKey, newRenditions);
  }

  /**
   * To edit the renditions.
   */
  public void editRenditions() throws DataException, ServiceException
  {
    // Action parameter 0 names the document info set, which feeds BranoLioData. Parameter 1 names
    // the posted renditions set, which this method edits in place before merging it.
    String docInfoKey = m_currentAction.getParamAt(0);
    String renditionsResultSetKey = m_currentAction.getParamAt(1);

    ResultSet infoSet = m_binder.getResultSet(docInfoKey);
    DataResultSet renditionsResultSet = (DataResultSet)m_binder.getResultSet(renditionsResultSetKey);

    BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
    BranoLioData zipParams = new BranoLioData(m_binder, infoSet);

    // The flag is put into the binder before findZipRendition runs. A false result from
    // findZipRendition ends the edit with a no-room message.
    m_binder.putLocal("isAddOrEditRenditions", "1");
    if (!zipHelper.findZipRendition(zipParams, true))
    {
      throw new DataException("!csZipRenditionNoRoomForZipRendition");
    }

    // When the helper's storage model is a LegacyZipStorage, convertStorageToDirectoryRendition is
    // run on the info set before any rows are stored.
    if (zipHelper.m_storageModel instanceof LegacyZipStorage)
    {
        BranoLioHelper.convertStorageToDirectoryRendition(null, (DataResultSet)infoSet, m_workspace, m_service);
    }


    DataResultSet renditionsResultSetToSave = null;
    Properties fileSystemPathEntries = new Properties();

    // AuxRenditionType is optional; without it the aux index stays 0.
    String auxTypeStr = m_binder.getLocal("AuxRenditionType");
    int auxType = 0;
    if (auxTypeStr != null)
    {
        auxType = zipHelper.determineAuxTypeIndex(auxTypeStr);
    }

    // Only aux indexes 0 and 2 accept attachments here. Any other index is traced and ends the
    // request with a not-implemented error.
    if ((auxType != 0) &&
        (auxType != 2))
    {
        Report.trace("renditions", "adding attachments not supported for aux type: " + auxTypeStr, null);
        throw new ServiceException("!csZipRenditionSystemRenditionNotImplemented");
    }
    String resultSetName = zipHelper.getResultSetName(auxType);
    Report.trace("renditions", "Updating set: " + resultSetName, null);

    // name, zip entry path, original name, file system path, action
    int[] editRenditionsFieldList =
        new int[] {0, 1,
                   2, 9,
                   10};

    // The field names come back in the listed order, so fieldInfos[0] to fieldInfos[4] are name,
    // zip entry path, original name, file system path and action, and the loop below indexes them
    // directly.
    String[] editRenditionsFields = zipHelper.createFieldList(auxType, editRenditionsFieldList);

    FieldInfo[] fieldInfos = ResultSetUtils.createInfoList(renditionsResultSet,
                                                           editRenditionsFields, true);

    // The posted set and its field map are cached so that the zipRenditionResultsetEdits filter
    // can inspect or change rows before validation. A DataException from the filter is rethrown as
    // a ServiceException.
    m_service.setCachedObject("RenditionsResultSet", renditionsResultSet);
    m_service.setCachedObject("RenditionsResultSetFieldInfo", fieldInfos);

    try
    {
      PluginFilters.filter("zipRenditionResultsetEdits", m_workspace, m_binder, m_service);
    }
    catch (DataException exp)
    {
      throw new ServiceException(exp);
    }

    // Rows can be deleted during this loop, so i is decremented after each delete to revisit the
    // row that moved into the same position.
    for (int i = 0; i < renditionsResultSet.getNumRows(); i++)
    {
      renditionsResultSet.setCurrentRow(i);
      String name = renditionsResultSet.getStringValue(fieldInfos[0].m_index);
      // A row whose name is blank after trimming is dropped.
      if (name.trim().length() == 0)
      {
        renditionsResultSet.deleteCurrentRow();
        i--;
        continue;
      }
      String curPath = renditionsResultSet.getStringValue(fieldInfos[1].m_index);
      // An empty zip entry path with action edit is an error: createServiceException is called and
      // the loop moves on, or, with m_allowParameterSlop, the row is dropped. Any other action
      // counts as an add and clears the static URL cache entry for that name.
      if (curPath.length() == 0)
      {
        // An edit must supply a zip entry path.
        String action = renditionsResultSet.getStringValue(fieldInfos[4].m_index);
        if (action.equals("edit"))
        {
          if (m_allowParameterSlop)
          {
            renditionsResultSet.deleteCurrentRow();
            i--;
            continue;
          }

          String msg = LocaleUtils.encodeMessage("csBranoLioInvalidPathSupplied", null, name);
          m_service.createServiceException(null, msg);
          continue;
        }
        String cacheStaticPathId = "rendstaticUrl://" + m_binder.getLocal("dID") + name;
        ResourceCacheState.removeTemporaryCache(cacheStaticPathId);
        // We assume this is an add.
      }
      // For rows that have a path, the stored entry path becomes the name plus the extension of
      // the supplied path. For example, name summary with path dir/report.PDF becomes summary.PDF.
      // An empty original name defaults to report.PDF, and the file system path is recorded under
      // the name for storeRenditions.
      if (curPath.length() > 0)
      {
        curPath = FileUtils.fileSlashes(curPath);
        String originalName = renditionsResultSet.getStringValue(fieldInfos[2].m_index);
        String fileName = FileUtils.getName(curPath);
        String extension = FileUtils.getExtension(fileName);
        if (originalName.length() == 0)
        {
          originalName = fileName;
          renditionsResultSet.setCurrentValue(fieldInfos[2].m_index, originalName);
        }
        String zipEntryPath = name;
        if (extension.length() > 0)
        {
            zipEntryPath = zipEntryPath + "." + extension;
        }
        renditionsResultSet.setCurrentValue(fieldInfos[1].m_index, zipEntryPath);
        String path = renditionsResultSet.getStringValue(fieldInfos[3].m_index);
        fileSystemPathEntries.put(name, path);
      }
    }

    // If every row was dropped, createServiceException is called with the no-valid-parameters
    // message.
    if (renditionsResultSet.getNumRows() == 0)
    {
      m_service.createServiceException(null, "!csBranoLioNoValidParametersSupplied");
    }

    DataResultSet curRenditionsResultSet = null;

    // The helper's alreadyExists flag is overridden to false when the descriptor's cached
    // fileExists property is not true. Only an existing file is read for its current listing.
    boolean alreadyExists = zipHelper.m_alreadyExists;

    boolean hasListingSet = false;
    BasicIdcFileDescriptor desc = (BasicIdcFileDescriptor)zipHelper.m_descObj;
    boolean fileExists = StringUtils.convertToBool(desc.getCacheProperty("fileExists"), false);
    if (fileExists == false)
    {
        alreadyExists = false;
    }
    else
    {
        hasListingSet = zipHelper.extractResultSetByType(zipHelper.m_renPath, auxType, false, zipParams);
    }
    // When a listing exists, the posted rows are merged into it. Otherwise an empty set with the
    // storage key columns becomes the listing and is also stored on the helper as its extracted
    // list.
    if (hasListingSet)
    {
        // Lock: if exists and isLocked then throw error.
        if (zipHelper.isRenditionLocked() == true)
        {
            throw new ServiceException("!csZipRenditionIsLocked,"+m_binder.get("dDocName"));
        }
        
      curRenditionsResultSet = zipHelper.m_defaultExtractedRenditionsList;

      // For requests with the isRESTApiRequest condition, the name read is from the posted set's
      // current row, which is whatever row the loop above left current. A name already present in
      // the listing is rejected.
      if (m_service.isConditionVarTrue("isRESTApiRequest"))
      {
          // Verify that the rendition name does not already exist in the current list.
          String rendNameAdded = renditionsResultSet.getStringValue(fieldInfos[0].m_index);
          if (null != curRenditionsResultSet.findRow(fieldInfos[0].m_index, rendNameAdded ))
          {
              String msg = LocaleUtils.encodeMessage("csZipRenditionExists", null, rendNameAdded);
              throw m_service.buildServiceException(null, msg, -96);
          }
      }
    }
    else
    {
        String[] fieldList = zipHelper.createFieldList(auxType, zipHelper.m_defaultResultSetStorageKeys);
        DataResultSet templateResultSet = new DataResultSet(fieldList);
        curRenditionsResultSet = templateResultSet;
        zipHelper.m_defaultExtractedRenditionsList = curRenditionsResultSet;
    }

    // Posted rows are merged into the listing, keyed on the first field name of the aux type's
    // field list.
    String primaryKey = zipHelper.getFieldName(auxType, 0);
    curRenditionsResultSet.merge(primaryKey, renditionsResultSet, false);
    renditionsResultSetToSave = curRenditionsResultSet;

    File renPathFile = new File(zipHelper.m_renPath);

    // storeRenditions receives this handler, the merged listing, the map from rendition name to
    // file system path and the adjusted alreadyExists flag. It writes the files and the listing
    // for the helper's storage model.
    zipHelper.m_storageModel.storeRenditions(this, m_binder, renPathFile, renditionsResultSetToSave,
            fileSystemPathEntries, alreadyExists);
    // zipParams must now supply dReleaseState. The state is reset only when its first character is
    // Y, U or I; for example, a state starting with R leaves updateReleaseState false.
    boolean updateReleaseState = false;
    zipParams.m_mustExist = true;
    String curReleaseState = zipParams.get("dReleaseState");
    if (curReleaseState != null && curReleaseState.length() > 0)
    {
        if ("YUI".indexOf(curReleaseState.charAt(0)) >= 0)
        {
            updateReleaseState = true;
        }
    }

    notifyIndexerOnRenditionChange(zipHelper, alreadyExists, updateReleaseState);
  }

    /**
     * Writes the storage model's rendition flag into the helper's selected rendition column of the
     * Revisions row for dID and, when requested, sets dReleaseState to U, then notifies subjects.
     * The legacy branch, enabled by useLegacyLogicToNotifyIndexer, writes only when the rendition
     * did not already exist and notifies indexerwork whenever updateReleaseState is true. The
     * default branch always writes, and withholds both the U state and indexerwork when DOC_INFO
     * shows release state E or a non-blank workflow state.
     */
    protected void notifyIndexerOnRenditionChange(BranoLioHelper zipHelper, boolean alreadyExists, boolean updateReleaseState)
        throws DataException
    {
        boolean useLegacyLogicToNotifyIndexer = SharedObjects.getEnvValueAsBoolean("useLegacyLogicToNotifyIndexer", false);
        if (useLegacyLogicToNotifyIndexer)
        {
            if (alreadyExists == false)
            {
                String query = "update Revisions set " + zipHelper.m_selectedRenditionKey + "= '" +
                    zipHelper.m_storageModel.getRenditionFlag() + "'";
                if (updateReleaseState)
                {
                    query = query + ", dReleaseState = 'U'";
                }
                // getNumericDocID re-renders dID through Long parsing, so the statement text holds
                // the number in canonical form.
                query = query + " where dID = " + getNumericDocID();
                m_workspace.executeSQL(query);
            }
            if (updateReleaseState)
            {
                SubjectManager.notifyChanged("indexerwork");
            }
        }
        else
        {
            // Notify the indexer of the content change if the content is released,
            // but only when the content is not engaged in workflow.
            boolean isInWorkflow = false;
            // A missing or empty DOC_INFO set counts as not in workflow.
            ResultSet docInfoRS = m_binder.getResultSet("DOC_INFO");
            if ( docInfoRS != null && !docInfoRS.isEmpty() )
            {
                String dReleaseState = docInfoRS.getStringValueByName("dReleaseState");
                String dWorkflowState = docInfoRS.getStringValueByName("dWorkflowState");
                if ("E".equals(dReleaseState) || ( dWorkflowState!= null && dWorkflowState.trim().length() > 0 ))
                {
                    isInWorkflow = true;
                }
            }
            // For example, updateReleaseState true with a blank workflow state and release state Y
            // notifies the indexer, while the same request with release state E does not.
            boolean notifyIndexer = updateReleaseState && !isInWorkflow;

            String query = "update Revisions set " + zipHelper.m_selectedRenditionKey + "= '" +
                zipHelper.m_storageModel.getRenditionFlag() + "'";
            if (notifyIndexer)
            {
                query = query + ", dReleaseState = 'U'";
            }
            query = query + " where dID = " + getNumericDocID();
            m_workspace.executeSQL(query);

            if (notifyIndexer)
            {
                SubjectManager.notifyChanged("indexerwork");
            }
        }
        // Always notify that the documents have changed.
        SubjectManager.notifyChanged("documents");
    }

    /**
     * Returns dID trimmed and normalised through Long; for example, " 0042 " becomes 42. A missing
     * or non-numeric value makes Long.parseLong throw NumberFormatException, which is rethrown as
     * a DataException carrying its message.
     */
    private String getNumericDocID() throws DataException
    {
        String dID = m_binder.getLocal("dID");
        try
        {
            return Long.toString(Long.parseLong((dID == null) ? null : dID.trim()));
        }
        catch (NumberFormatException e)
        {
            throw new DataException(e.getMessage());
        }
    }

  /**
   * Rewrites the stored listing from m_zipHelper's current extracted list, with no file system
   * path entries and alreadyExists true. It does nothing when no earlier step set a helper.
   * deleteAuxRenditions and moveAuxRenditions call it through doCode after the per-rendition pass
   * has changed list rows or files.
   */
  public void updateManifestFile() throws DataException, ServiceException
  {
      if (m_zipHelper != null)
      {
          File renPathFile = new File(m_zipHelper.m_renPath);
          DataResultSet curInternalRenditionList = m_zipHelper.m_defaultExtractedRenditionsList;

          m_zipHelper.m_storageModel.storeRenditions(this, m_binder, renPathFile, curInternalRenditionList,
                  null, true);
      }
  }

    /**
     * Pushes the local file named by fileStore:path into the file store under the helper's
     * descriptor, stored in place. The filter runs even when there is no descriptor, and in that
     * case the method returns without storing anything. An IOException is traced and rethrown as a
     * ServiceException.
     */
    public void updateFileStoreRenditionFromLocal(BranoLioHelper zipHelper, boolean alreadyExists) throws DataException, ServiceException
    {
        // Run the filter before the file store is updated.
        m_service.executeFilter("updateFileStoreRenditionFromLocal");
        
        if (zipHelper.m_descObj == null)
        {
            return;
        }
        try
        {
            String path = m_binder.getLocal("fileStore:path");
            File file = new File(path);

            HashMap args = new HashMap();
            // isNew is the string form of the negated flag, so a new rendition passes true and an
            // existing one passes false.
            args.put("isNew", "" + !alreadyExists);
            // Store the local file in place.
            args.put("localInPlace", "1");
            args.put("TempPath", path);

            zipHelper.m_fsObj.storeFromLocalFile(zipHelper.m_descObj, file, args, m_service);
        }
        catch (IOException e)
        {
            Report.trace(null, "Error encountered saving file to file store.", e);
            throw new ServiceException(e);
        }
    }


  /**
   * To delete the renditions.
   */
  public void deleteRenditions() throws ServiceException, DataException
  {
      // AuxRenditionType selects the listing, and DeleteRenditions names the renditions to remove.
      // The helper parses the names.
      String auxTypeStr = m_binder.getLocal("AuxRenditionType");
      String renditionsToDelete = m_binder.getLocal("DeleteRenditions");

      // Don't support blind delete.  We must know which renditions are being
      // deleted so that we don't wipe out one that we don't know about.
      if ((renditionsToDelete == null) || (renditionsToDelete.length() == 0))
      {
          throw new DataException("!csZipRenditionNoRenditionsGivenToDelete");
      }

      // BranoLioData is built from the binder alone, with no document info set.
      BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
      BranoLioData zipParams = new BranoLioData(m_binder, null);
      m_binder.putLocal("isAddOrEditRenditions", "1");
      if (!zipHelper.findZipRendition(zipParams, false))
      {
          throw new DataException("!csZipRenditionNoZipRenditionDefined");
      }

      int auxType = 0;
      if (auxTypeStr != null)
      {
          auxType = zipHelper.determineAuxTypeIndex(auxTypeStr);
      }

      String resultSetName = zipHelper.getResultSetName(auxType);
      Report.trace("renditions", "deleting renditions: " + renditionsToDelete +
                   "; from set: " + resultSetName, null);

      // The helper returns the names it actually deleted. Only those names have their static URL
      // cache entries cleared and are reported back.
      List<String> deletedRends = zipHelper.deleteRenditions(renditionsToDelete, auxType);

      // Send a property back, make note of successfully deleted renditions.
      String deletedRendsStr = new String();
      String cachedID = m_binder.get("dID");
      for (int i = 0; i < deletedRends.size(); ++i)
      {
          String name = deletedRends.get(i);
          String cacheStaticPathId = "rendstaticUrl://" + cachedID + name;
          ResourceCacheState.removeTemporaryCache(cacheStaticPathId);

          // Names are joined with commas; for example, deleted a and b give a,b in
          // RenditionsSuccessfullyDeleted, and an empty list gives an empty string.
          if (deletedRendsStr.length() > 0)
          {
              deletedRendsStr += ",";
          }
          deletedRendsStr += name;
      }

      // A trailing comma can only remain here if the last deleted name itself ends in a comma.
      if (deletedRendsStr.endsWith(","))
      {
          deletedRendsStr = deletedRendsStr.substring(0, deletedRendsStr.length() - 1);
      }

      m_binder.putLocal("RenditionsSuccessfullyDeleted", deletedRendsStr);

      // alreadyExists is true and there is no release-state update. In legacy mode no SQL runs;
      // otherwise the flag column is rewritten. The documents subject is notified either way.
      notifyIndexerOnRenditionChange(zipHelper, /*alreadyExists*/true, /*updateReleaseState*/false);
   }

   /**
    * Removes rows with an empty zip path from the set to be saved; fis[1] is the path column and
    * fis[2] the type column. Nothing is removed when the type column is missing (index below 0).
    * For aux index 0, a row is kept when its type maps to a normal rendition name; for any other
    * index, every empty-path row is removed.
    */
   public void scrubDeletedRows(int auxType, BranoLioHelper zipHelper,
                                DataResultSet renditionsResultSetToSave, FieldInfo[] fis)
   {
      for (int i = 0; i < renditionsResultSetToSave.getNumRows(); ++i)
      {
         renditionsResultSetToSave.setCurrentRow(i);

         String pathInZip = renditionsResultSetToSave.getStringValue(fis[1].m_index);
         if (pathInZip.length() != 0)
         {
            continue;
         }

         if (fis[2].m_index < 0)
         {
             continue;
         }

         String type = renditionsResultSetToSave.getStringValue(fis[2].m_index);
         if (auxType != 0 ||
            zipHelper.mapToNormalRenditionName(type) == null)
         {
             renditionsResultSetToSave.deleteCurrentRow();
             i--;
         }
      }
   }

  /**
   * Classifies the requested rendition and then hands off to the service's computeDocID, so that
   * non-native renditions mark a FileService as web viewable when
   * ZipRenditionUtils.m_treatRenditionsAsWebviewables is on.
   */
  public void computeDocID() throws DataException, ServiceException
  {
    String rendition = m_binder.getLocal("Rendition");
    String auxTypeStr = m_binder.getLocal("AuxRenditionType");
    boolean forceAttachmentRendition = DataBinderUtils.getBoolean(m_binder, "IsAttachment", false);

    int auxType = 0;
    BranoLioHelper zipHelper = null;

    // Shared rendition settings, such as m_treatRenditionsAsWebviewables read below, are
    // initialised before use.
    ZipRenditionUtils.checkInit();
    if (auxTypeStr != null)
    {
        zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);

        auxType = zipHelper.determineAuxTypeIndex(auxTypeStr);
    }

    boolean isCoreRendition = false;
    boolean isNativeRendition = false;
    // Native means no rendition given, primary, alternate, or a primaryFile or alternateFile
    // prefix; core adds web and the webViewableFile prefix. Exact names compare case-insensitively
    // but prefixes are case-sensitive, so PRIMARY is native while PrimaryFile1 is not.
    // IsAttachment forces both flags false, and the null check comes first so a missing name never
    // reaches equalsIgnoreCase.
    if (auxType == 0)
    {
        isNativeRendition = !forceAttachmentRendition &&
            (rendition == null ||
             rendition.equalsIgnoreCase("primary") ||
             rendition.equalsIgnoreCase("alternate") ||
             rendition.startsWith("primaryFile") ||
             rendition.startsWith("alternateFile"));
        isCoreRendition = !forceAttachmentRendition &&
            (isNativeRendition ||
             rendition.equalsIgnoreCase("web") ||
             rendition.startsWith("webViewableFile"));

        // Other names go through mapToNormalRenditionName. A mapped result of primary or alternate
        // still counts as native unless IsAttachment is set.
        if ((isCoreRendition == false) && (isNativeRendition == false))
        {
            if (zipHelper == null)
            {
                zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
            }

            rendition = zipHelper.mapToNormalRenditionName(rendition);

            if (!forceAttachmentRendition &&
                rendition != null &&
                (rendition.equalsIgnoreCase("primary") || rendition.equalsIgnoreCase("alternate")))
            {
                isNativeRendition = true;
            }
        }
    }
    // Only non-native requests can set m_isWebViewable, and only when the service is a
    // FileService.
    if (isNativeRendition == false)
    {
        if (((Object)m_service instanceof FileService) &&
            (ZipRenditionUtils.m_treatRenditionsAsWebviewables == true))
        {
            FileService fileService = (FileService)(Object)m_service;
            fileService.m_isWebViewable = true;
        }
    }

    // Standard id computation continues through the service after the classification above.
    callMethodRecursively("computeDocID");
  }

  /**
   * Decides whether a requested rendition is served the standard way or from the item's rendition
   * listing. Core renditions, items without a zip rendition, names starting with rendition: and
   * listing rows without their own file all end in callMethodRecursively("createFileName").
   * Otherwise the matching row is copied into binder locals and helper fields and
   * prepareForRenditionRequest is run through doCode; a request with the isRESTApiRequest
   * condition then also gets its download stream cached.
   */
  public void createFileName() throws DataException, ServiceException
  {
    String rendition = m_binder.getLocal("Rendition");
    String auxTypeStr = m_binder.getLocal("AuxRenditionType");
    int auxType = 0;

    // allowBlindAttempt lets page and thumbnail requests at aux index 2 be served from files in
    // the rendition directory without a manifest row.
    boolean allowBlindAttempt = false;
    BranoLioHelper zipHelper = null;
    boolean forceAttachmentRendition = DataBinderUtils.getBoolean(m_binder, "IsAttachment", false);

    if (auxTypeStr != null)
    {
        zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
        auxType = zipHelper.determineAuxTypeIndex(auxTypeStr);
    }

    boolean isCoreRendition = false;
    if (auxType == 0)
    {
        isCoreRendition = isCoreRendition(rendition, forceAttachmentRendition);
    }
    else if (auxType == 2)
    {
        allowBlindAttempt = (rendition.startsWith("page") ||
                             rendition.startsWith("thumbnail"));
    }
    // The default is applied after the core check, so at aux index 0 a missing Rendition has
    // already been classified as core and only becomes primary for the standard call.
    if (rendition == null)
    {
        rendition = "primary";
    }
    boolean isStandard = true;
    BranoLioData zipParams = null;
    FileService fileService = null;

    // Action parameter 0, when present, names the doc info set. Only when findZipRendition
    // succeeds is sending the file switched on and the request treated as non-standard.
    if (isCoreRendition == false)
    {
        fileService = (FileService)(Object)m_service;
        if (m_currentAction.getNumParams() > 0)
        {
            String rsetName = m_currentAction.getParamAt(0);
            ResultSet drset = m_binder.getResultSet(rsetName);
            zipParams = new BranoLioData(m_binder, drset);
            if (zipHelper == null)
            {
                zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
            }
            if (zipHelper.findZipRendition(zipParams, false))
            {
                fileService.setSendFile(true);
                isStandard = false;
            }
        }
    }
    if (isStandard == false)
    {
      // A name starting with rendition: always ends on the standard path, even after a matching
      // listing row has been handled.
      boolean allowLegacyRrendition = rendition.startsWith("rendition:");
      boolean isPreviewInProgress = false;
      String exportDir = null;
    
      // For blind attempts the rendition directory is checked for inprocess.dat, and while that
      // file exists the listing is not extracted.
      if (allowBlindAttempt == true)
      {
        exportDir = zipHelper.m_renPath + "/";
        isPreviewInProgress = FileUtils.checkPathExists(exportDir + "inprocess.dat");
      }
      Report.trace("renditions", "Creating file path information for rendition: " + rendition + "; " +
                   "aux type: " + auxType + "; allow get without manifest: " + allowBlindAttempt +
                   "; is preview is progress: " + isPreviewInProgress, null);

      if (isPreviewInProgress == false)
      {
          zipHelper.extractResultSetByType(zipHelper.m_renPath, auxType, false, zipParams);
      }
      // m_extractedManifest stays null when no manifest has been extracted, which routes the
      // request to the blind or error branch below.
      if (zipHelper.m_extractedManifest != null)
      {
          DataResultSet[] renListParam = new DataResultSet[1];
          // infoFi maps name, path, original name and type to columns as infoFi[0] to infoFi[3];
          // the packaging methods also read infoFi[5] for location. An index below 0 marks a
          // column the set lacks.
          FieldInfo[] infoFi = zipHelper.getResultSetWithInfoMap(auxType, renListParam, true);
          DataResultSet renList = renListParam[0];

          boolean foundIt = false;
          int nameIndex = infoFi[0].m_index;
          int pathIndex = infoFi[1].m_index;
          renList.first();
          // Names match case-insensitively, and the first matching row wins.
          while (renList.isRowPresent())
          {
              String renName = renList.getStringValue(nameIndex);
              if (renName.equalsIgnoreCase(rendition))
              {
                  m_binder.putLocal("renditionName", renName);
                  String path = renList.getStringValue(pathIndex);
                  m_binder.putLocal("extRenditionPath", path);
                  m_binder.putLocal("extRenditionName", renName);
                  // A row with a blank path has no file of its own. At aux index 0, its type maps
                  // to a built-in rendition that is then served the standard way; otherwise, or if
                  // the type does not map, the request fails with an entry-has-no-file error.
                  if (path.trim().length() == 0)
                  {
                      isStandard = true;
                      String internalName = null;
                      if (auxType == 0)
                      {
                          int typeIndex = infoFi[3].m_index;
                          if (typeIndex >= 0)
                          {
                              String type = renList.getStringValue(typeIndex);
                              internalName = zipHelper.mapToNormalRenditionName(type);
                          }
                      }
                      if (internalName == null)
                      {
                          String msg = LocaleUtils.encodeMessage("csZipRenditionEntryDoesNotHaveFile",
                                                                 null, renName);
                          throw new DataException(msg);
                      }
                      rendition = internalName;
                  }
                  else
                  {
                      // These fields are the handoff to prepareForRenditionRequest, which doCode
                      // runs next and which reads the current row through m_renList and m_infoFi.
                      m_zipHelper = zipHelper;
                      m_fileService = fileService;
                      zipHelper.m_auxType = auxType;
                      zipHelper.m_renName = renName;
                      zipHelper.m_path = path;
                      zipHelper.m_infoFi = infoFi;
                      zipHelper.m_renList = renList;
                      m_service.doCode("prepareForRenditionRequest");
                  }
                  foundIt = true;
                  break;
              }
              renList.next();
          }
          if (allowLegacyRrendition)
          {
              isStandard = true;
          }
          else if (foundIt == false)
          {
              // When no row matches, the request fails with a message naming the rendition and
              // dID.
              String msg = LocaleUtils.encodeMessage("csZipRenditionEntryNotInManifest", null, rendition, m_binder.getLocal("dID"));
              m_service.createServiceExceptionEx(null, msg, -64);
          }
      }
      else
      {
          // Blind path: the page number is whatever follows the page or thumbnail prefix and must
          // parse as an int. Page 1 maps to base name pages, and page N above 1 maps to pages
          // followed by N-1 in four-digit lowercase hex; for example, page12 gives pages000b.
          if (allowBlindAttempt && (allowLegacyRrendition == false))
          {
              m_binder.putLocal("renditionName", rendition);
              String pagePrefix = "page";
    
              boolean appendThumbnailNaming = false;
              if (rendition.startsWith("thumbnail"))
              {
                  pagePrefix = "thumbnail";
                  appendThumbnailNaming = true;
              }
    
              String pageNumStr = rendition.substring(pagePrefix.length());
              m_binder.putLocal("pageNumber", pageNumStr);
    
              int pageNum = Integer.parseInt(pageNumStr);
    
              String extRenditionPath = "pages";
              if (pageNum > 1)
              {
                  extRenditionPath = extRenditionPath + String.format("%04x", pageNum - 1);
              }
              // The extension comes from the first file in the rendition directory that matches
              // the base name plus a three-character extension; for example, pages000b.jpg gives
              // .jpg. If no file matches, .png is assumed.
              String[] files = FileUtils.getMatchingFileNames(exportDir, extRenditionPath + ".???");
              String fileExtension = ".png";
              if ((files != null) && (files.length >= 1))
              {
                  fileExtension = FileUtils.getExtension(files[0], true);
              }
              extRenditionPath = extRenditionPath + fileExtension;
              // append this to the thumbnail rendition file name.
              if (appendThumbnailNaming)
              {
                  // Thumbnails add a further suffix; for example, thumbnail3 gives
                  // pages0002.png.thumbnail.png when pages0002.png is the matching file.
                  extRenditionPath = extRenditionPath + ".thumbnail.png";
              }
    
              m_binder.putLocal("fileNameBase", extRenditionPath);
              m_binder.putLocal("extRenditionPath", extRenditionPath);
              m_binder.putLocal("extRenditionName", rendition);
              // The same handoff as for a listing row, but with no row: m_infoFi and m_renList are
              // null, so prepareForRenditionRequest takes the original name from
              // computedOriginalName.
              m_zipHelper = zipHelper;
              m_fileService = fileService;
              zipHelper.m_auxType = auxType;
              zipHelper.m_renName = rendition;
              zipHelper.m_path = extRenditionPath;
              zipHelper.m_infoFi = null;
              zipHelper.m_renList = null;
              m_service.doCode("prepareForRenditionRequest");
          }
          else
          {
              if (allowLegacyRrendition)
              {
                  isStandard = true;
              }
              else
              {
                  // A request that is neither blind nor rendition: reports the missing manifest
                  // through reportManifestAccessError with the rendition path.
                  zipHelper.reportManifestAccessError("csZipRenditionManifestNotPresentInCurrentZip",
                                                      zipHelper.m_renPath, true);
              }
          }
      }
    }

    // Standard path: the possibly mapped rendition name is written back to Rendition before the
    // service builds the file name.
    if (isStandard)
    {
      if (rendition != null)
      {
        m_binder.putLocal("Rendition", rendition);
      }
      callMethodRecursively("createFileName");
    }
    else
    {
        // Generate the legacy DataStreamWrapper to pass legacy info back to REST layer.
        if (m_service.isConditionVarTrue("isRESTApiRequest"))
        {
            // The download stream carries this binder and is offered to the checkDownloadOverride
            // filter. Only a zero filter result with both an entry name and a stream set caches
            // FileStream and sets FileName for the REST caller.
            DataStreamWrapper streamWrapper = fileService.getDownloadStream(true);
            m_service.setCachedObject("DataStreamWrapper", streamWrapper);
            streamWrapper.m_streamData = m_binder;
            int ret = PluginFilters.filter("checkDownloadOverride", m_service.getWorkspace(), m_binder, m_service);
            if (ret == 0)
            {
                if (streamWrapper.m_entryName != null && streamWrapper.m_inStream != null)
                {
                    m_service.setCachedObject("FileStream", streamWrapper.m_inStream);
                    m_binder.putLocal("FileName", streamWrapper.m_entryName);
                }
            }
        }
    }
  }

  /**
   * Applies the same rule that computeDocID applies inline. The result is true for no name, for
   * primary, alternate or web in any case, and for names starting with primaryFile, alternateFile
   * or webViewableFile in exact case. It is false whenever forceAttachmentRendition is set.
   */
  protected boolean isCoreRendition(String rendition, boolean forceAttachmentRendition)
  {
      boolean isNativeRendition = !forceAttachmentRendition &&
          (rendition == null ||
           rendition.equalsIgnoreCase("primary") ||
           rendition.equalsIgnoreCase("alternate") ||
           rendition.startsWith("primaryFile") ||
           rendition.startsWith("alternateFile"));
      boolean isCoreRendition = !forceAttachmentRendition &&
          (isNativeRendition ||
           rendition.equalsIgnoreCase("web") ||
           rendition.startsWith("webViewableFile"));

      return isCoreRendition;
  }

  /**
   * Completes a listing-backed or blind download prepared by createFileName: it derives the
   * original and download names, the format and the file path, and hands them to m_fileService. It
   * returns at once when no helper was stored, so calling it outside that flow has no effect.
   */
  public void prepareForRenditionRequest() throws DataException, ServiceException
  {
      if (m_zipHelper == null)
      {
          return;
      }

      m_binder.putLocal("renditionPath", m_zipHelper.m_path);
      String originalName = "";
      // With a listing row, the row's original name takes precedence. If it is blank, the file
      // name of the stored path is used and renditionHadSpecifiedOriginalName is set to empty; for
      // example, sub/clip.mp4 gives clip.mp4. Blind requests have no row and read
      // computedOriginalName instead.
      if (m_zipHelper.m_infoFi != null)
      {
          int originalNameIndex = m_zipHelper.m_infoFi[2].m_index;
          if (originalNameIndex >= 0)
          {
              originalName = m_zipHelper.m_renList.getStringValue(originalNameIndex);
          }

          String renditionhadSpecifiedOriginalName = "1";
          if (originalName.trim().length() == 0)
          {
              renditionhadSpecifiedOriginalName = "";
              originalName = FileUtils.getName(m_zipHelper.m_path);
          }
          m_binder.putLocal("renditionHadSpecifiedOriginalName", renditionhadSpecifiedOriginalName);
      }
      else
      {
          originalName = m_binder.getLocal("computedOriginalName");
          if (originalName != null)
          {
              m_binder.putLocal("renditionHadSpecifiedOriginalName", "1");
          }
          else
          {
              originalName = "";
          }
      }

      m_binder.putLocal("renditionOriginalName", originalName);
      String extension = FileUtils.getExtension(m_zipHelper.m_path);
      m_binder.putLocal("dExtension", extension);

      PageMerger merger = m_service.getPageMerger();
      try
      {
          // The ziprendition_calculate_download_filename include may set renditionDownloadName. An
          // IOException while evaluating it becomes a ServiceException.
          merger.evaluateResourceInclude("ziprendition_calculate_download_filename");
      }
      catch (IOException e)
      {
          throw new ServiceException(e);
      }

      String downloadName = m_binder.getLocal("renditionDownloadName");

      // Fall back to the original name when no download name was calculated.
      if ((downloadName == null) || (downloadName.length() == 0))
      {
          downloadName = originalName;
      }
      m_fileService.setDownloadName(downloadName);
      // The format is determined after dExtension has been set from the rendition path, and it is
      // stored as dFormat.
      DocFormats docFormats = (DocFormats)SharedObjects.getTable("DocFormats");
      if (docFormats == null)
      {
          throw new DataException("!csCheckinFormatsMissing");
      }
      String[] dummyConvType = new String[] {""};
      String format = docFormats.determineFormat(m_binder, dummyConvType, null, false, m_zipHelper.m_renName);
      m_binder.putLocal("dFormat", format);

      // path is relative or full, depending on what rendition type is.
      String downloadPath = null;
      // Aux index 1 files are served from their own computed path. All other renditions are served
      // from inside the container at m_renPath, with the download stream forced to a file path.
      if (m_zipHelper.m_auxType == 1)
      {
          m_zipHelper.determineAuxillaryRenditionFilePath(m_zipHelper.m_branoLioData, false);
          downloadPath = m_zipHelper.m_renditionPath;
          m_service.setConditionVar("IsAuxillaryRenditionDownload", true);
      }
      else
      {
          downloadPath = m_zipHelper.m_renPath;
          m_service.setConditionVar("IsRenditionDownload", true);
          // Force the download stream to a file path.
          m_service.setConditionVar("ForceDownloadStreamToFilepath", true);
      }
      // A null path leaves the file service's file unset.
      if (downloadPath != null)
      {
          Report.trace("renditions", "Accessing rendition at or inside "+downloadPath, null);
          m_fileService.setFile(downloadPath);
      }
  }

  /**
   * Guards a rendition request. The item must carry D or Z in one of dRendition1 to dRenditionN,
   * where N is NumAdditionalRenditions, and the requested name must not be core. When noSaveAs is
   * empty, content disposition is suppressed.
   */
  public void validateRendition() throws DataException, ServiceException
  {
      // Check that there is at least one additional rendition.  Without one
      // why would you be looking?
      boolean hasRendition = false;
      // With NumAdditionalRenditions at 0 or unset, the loop never runs and every request fails
      // with the no-additional-rendition error.
      int numRenditions = SharedObjects.getEnvironmentInt("NumAdditionalRenditions", 0);
      for (int i = 0; i < numRenditions; ++i)
      {
          int renditionNumber = i + 1;
          String key = "dRendition" + renditionNumber;
          String value = m_binder.get(key);
          // Flags compare case-insensitively, so dRendition2=z counts; the first matching flag
          // ends the search.
          if ((value != null) && (value.trim().length() > 0) &&
              ((value.equalsIgnoreCase("D") || value.equalsIgnoreCase("Z"))))
          {
              hasRendition = true;
              break;
          }
      }

      if (hasRendition == false)
      {
          String dID = m_binder.get("dID");
          String dDocName = m_binder.get("dDocName");
          throw new ServiceException(LocaleUtils.encodeMessage("csZipRenditionItemNoAdditionalRendition",
                                                               null, dID, dDocName));
      }

      String rendition = m_binder.getAllowMissing("Rendition");
      // Core renditions, including a missing name, are refused with an insufficient-privilege
      // error. The false argument means IsAttachment is not considered.
      boolean isCoreRendition = isCoreRendition(rendition, false);
      if (isCoreRendition)
      {
          throw new ServiceException(LocaleUtils.encodeMessage("csInsufficientPrivilege", null));
      }
      String noSaveAs = m_binder.getLocal("noSaveAs");
      if ((noSaveAs == null) || (noSaveAs.length() == 0))
      {
          m_binder.putLocal("SuppressContentDisposition", "1");
      }
  }

  /**
   * Builds a result set from numbered binder keys. Action parameter 0 names the local key that
   * holds comma-separated column names, and parameter 1 names the result set to add. Row n takes
   * column c from local key c followed by n, starting at 0, and the rows stop at the first n whose
   * first column is missing or empty. For example, columns a,b with a0=x, b0=y and a1=z give rows
   * (x,y) and (z, empty).
   */
  public void createResultSetFromParamList() throws DataException, ServiceException
  {
      String columnNamesKey = m_currentAction.getParamAt(0);
      String resultSetName = m_currentAction.getParamAt(1);

      String columnNames = m_binder.getLocal(columnNamesKey);
      if ((columnNames == null) || (columnNames.length() == 0))
      {
          String msg = LocaleUtils.encodeMessage("csZipRenditionColumnNamesKeyMissing", null, columnNamesKey);
          m_service.createServiceException(null, msg);
      }

      String[] names = StringUtils.makeStringArrayFromSequenceEx(columnNames, ',', ',', 0);

      DataResultSet drset = new DataResultSet(names);
      int formIndex = 0;
      // There is no upper bound; the loop ends only through the foundFirst check.
      for( ; ; ++formIndex)
      {
          boolean foundFirst = false;
          Vector values = new Vector();
          values.setSize(names.length);
          for (int i = 0; i < names.length; ++i)
          {
              String lookupKey = names[i] + formIndex;
              String value = m_binder.getLocal(lookupKey);
              if ((value == null) || (value.length() == 0))
              {
                  // This break leaves only the inner loop. foundFirst is still false, so the outer
                  // loop ends too.
                  if (i == 0)
                  {
                      break;
                  }
                  value = "";
              }
              foundFirst = true;
              values.setElementAt(value, i);
          }
          if (!foundFirst)
          {
              break;
          }
          drset.addRow(values);
      }

      m_binder.addResultSet(resultSetName, drset);
  }

    /**
     * Runs deleteAuxRendition for each aux index 1 row with a non-empty path, then rewrites the
     * manifest only for a targeted delete (isTargetedMediaRenditionsDelete).
     */
    public void deleteAuxRenditions() throws DataException, ServiceException, IOException
  {
    doCodeMethodOnAllAuxRenditions(true, "deleteAuxRendition");
    boolean isPartialDelete = DataBinderUtils.getBoolean(m_binder, "isTargetedMediaRenditionsDelete", false);
    if (isPartialDelete)
    {
        m_service.doCode("updateManifestFile");
    }
  }

  /**
   * Runs moveAuxRendition over the same rows. The manifest is rewritten only when a helper remains
   * and some move changed a row.
   */
  public void moveAuxRenditions() throws DataException, ServiceException
  {
      doCodeMethodOnAllAuxRenditions(true, "moveAuxRendition");
      if ((m_zipHelper != null) && (m_zipHelper.m_manifestFileChanged == true))
      {
          m_service.doCode("updateManifestFile");
      }
  }

  /**
   * Loads the item's helper and manifest, then visits each listing index. Rows at index 1 are
   * handed one by one to the named code method, while every other index may have all of its stored
   * renditions deleted.
   */
  public void doCodeMethodOnAllAuxRenditions(boolean onlyNonEmptyPath, String methodName) throws DataException, ServiceException
  {
    Report.trace("renditions", "Executing " + methodName + " on all auxiliary renditions", null);

    BranoLioHelper zipHelper = initHelper();
    if (zipHelper == null)
    {
        Report.trace("renditions", "Executing " + methodName + " -- the manifest could " +
                     "not be extracted; clearing helper cache", null);
        m_zipHelper = null;
        return;
    }

    // DeleteAllRenditions alone deletes per index only when the storage model's flag is D, and
    // then the manifest is deleted as well. keepServerAddedRenditions forces per-index deletion
    // but turns DeleteAllRenditions off, so the manifest is kept. For example, keep=1 and
    // deleteAll=1 gives per-index deletion with the manifest kept.
    boolean keepServerAddedRenditions =
        DataBinderUtils.getBoolean(m_binder, "keepServerAddedRenditions", false);
    // DeleteAllRenditions is read only from local data, while keepServerAddedRenditions is read
    // through getBoolean.
    boolean deleteAllRenditions = DataBinderUtils.getLocalBoolean(m_binder, "DeleteAllRenditions", false);
    boolean deleteIndividualRenditions = false;

    StorageModel storageModel = zipHelper.m_storageModel;

    if (deleteAllRenditions)
    {
        deleteIndividualRenditions = storageModel.getRenditionFlag().equalsIgnoreCase("D");
    }
    if (keepServerAddedRenditions)
    {
        deleteIndividualRenditions = true;
        deleteAllRenditions = false;
    }

    // args passes the final flag values to deleteAllStoredRenditions as the strings 1 and 0.
    Map args = new HashMap();
    args.put("keepServerAddedRenditions", (keepServerAddedRenditions)?"1":"0");
    args.put("DeleteAllRenditions", (deleteAllRenditions)?"1":"0");

    // m_resultSetKeys gives the number of listing indexes. Index 1 is the only one passed to the
    // code method.
    for (int i = 0; i < zipHelper.m_resultSetKeys.length; ++i)
    {
      if (i == 1)
      {
        doCodeMethodOnAllRenditionsSpecificAuxType(zipHelper, i, onlyNonEmptyPath, methodName);
      }
      else
      {
          if (deleteIndividualRenditions)
          {
              try
              {
                  zipHelper.deleteAllStoredRenditions(i, args);
              }
              catch(IOException e)
              {
                  Report.trace(null, null, e);
                  throw new ServiceException(e);
              }
          }
      }
    }

    // The manifest is deleted only after every index has been processed, and only in the
    // delete-all case described above.
    boolean deleteManifest  = deleteIndividualRenditions && deleteAllRenditions;
    if (deleteManifest)
    {
        storageModel.deleteManifest();
    }
  }

  /**
   * Returns a helper positioned on the item described by extractParamsResultSet, with its manifest
   * extracted and m_branoLioData set. It returns null when the item has no zip rendition or the
   * manifest cannot be extracted.
   */
  protected BranoLioHelper initHelper() throws DataException, ServiceException
  {
      BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);
      DataResultSet drset = extractParamsResultSet();

      BranoLioData zipParams = new BranoLioData(m_binder, drset);
      if (zipHelper.findZipRendition(zipParams, false) == false)
      {
          return null;
      }


      // The manifest is extracted only when the helper does not already hold one.
      if ((zipHelper.m_extractedManifest == null) &&
          (zipHelper.extractManifestFile(zipHelper.m_renPath, false, zipParams) == false))
      {
          return null;
      }

      zipHelper.m_branoLioData = zipParams;
      return zipHelper;
  }

  /**
   * For each row of the listing at the given aux index, puts renditionName in the binder. When the
   * path is non-blank, or onlyNonEmptyPaths is false, it stores the helper, index, row values,
   * field map and list, then calls the code method by name. The list stays on that row during the
   * call, so the called method can write to it with setCurrentValue, as moveAuxRendition does.
   */
  public void doCodeMethodOnAllRenditionsSpecificAuxType(BranoLioHelper zipHelper, int auxType,
                                                         boolean onlyNonEmptyPaths, String methodName) throws DataException, ServiceException
  {
    DataResultSet [] renListParam = new DataResultSet[1];

    FieldInfo[] infoFi = zipHelper.getResultSetWithInfoMap(auxType, renListParam, false);
    if (infoFi == null)
    {
      return;
    }
    DataResultSet renList = renListParam[0];

    int nameIndex = infoFi[0].m_index;
    int pathIndex = infoFi[1].m_index;
    renList.first();
    while (renList.isRowPresent())
    {
      String renName = renList.getStringValue(nameIndex);
      // renditionName is also set for skipped rows, so after the loop it holds the last row's
      // name.
      m_binder.putLocal("renditionName", renName);
      String path = renList.getStringValue(pathIndex);
      // A path of spaces counts as empty.
      if ((path.trim().length() > 0) ||
          (onlyNonEmptyPaths == false))
      {
        m_zipHelper = zipHelper;
        zipHelper.m_auxType = auxType;
        zipHelper.m_renName = renName;
        zipHelper.m_path = path;
        zipHelper.m_infoFi = infoFi;
        zipHelper.m_renList = renList;
        Report.trace("renditions", "Executing " + methodName + " on auxType=" +
                     auxType + " and renName=" + renName, null);
        m_service.doCode(methodName);
      }
      renList.next();
    }
  }

  /**
   * Resolves the file path for the current aux row and deletes that file. A null or empty path
   * leaves everything unchanged; otherwise m_manifestFileChanged is set. The row itself stays in
   * the list.
   */
  public void deleteAuxRendition() throws DataException, ServiceException
  {
    m_zipHelper.determineAuxillaryRenditionFilePath(m_zipHelper.m_branoLioData, false);
    if ((m_zipHelper.m_renditionPath != null) &&
        (m_zipHelper.m_renditionPath.length() > 0))
    {
        FileUtils.deleteFile(m_zipHelper.m_renditionPath);
        m_zipHelper.m_manifestFileChanged = true;
    }
  }

  /**
   * Moves the current aux row's file when determineAuxillaryRenditionFilePath, called with true,
   * reports the path is changing, then writes the new relative path into the row and marks the
   * manifest changed. A move across a storage rule is refused unless
   * AllowMoveAuxRenditionsAcrossStorageRule is set; the cross-rule signal is a Boolean true cached
   * as auxRenditionUpdateAcrossStorageRule.
   */
  public void moveAuxRendition() throws DataException, ServiceException
  {
      // Only allow the move if we are not updating something across rules.
      boolean allowMoveAuxRenditionAcrossStorageRule =
          SharedObjects.getEnvValueAsBoolean("AllowMoveAuxRenditionsAcrossStorageRule", false);
      if (allowMoveAuxRenditionAcrossStorageRule == false)
      {
          Object updateAcrossRuleObj = m_service.getCachedObject("auxRenditionUpdateAcrossStorageRule");
          if ((updateAcrossRuleObj != null) &&
              (updateAcrossRuleObj instanceof Boolean) &&
              ((Boolean) updateAcrossRuleObj) == true)
          {
              if (SystemUtils.m_verbose)
              {
                  Report.trace(null, "By default auxiliary renditions cannot be moved across storage " +
                               "rule. If the content server is not using FSP Partitions, " +
                               "set AllowMoveAuxRenditionsAcrossStorageRule=true in the content " +
                               "server environment", null);
              }
              throw new ServiceException("!csZipRenditionErrorCannotUpdateMediaRenditionStorageRule");
          }
      }
      else if (SystemUtils.m_verbose)
      {
          Report.trace(null, "Moving auxiliary renditions across storage rule. " +
                       "If the content server is using FSP Partitions, the move may not be correct",
                       null);
      }

    // Passing true asks for the new location as well, which fills m_newRenditionPath and
    // m_newRelativePath when m_renditionPathChanging is set.
    m_zipHelper.determineAuxillaryRenditionFilePath(m_zipHelper.m_branoLioData, true);
    if (m_zipHelper.m_renditionPathChanging)
    {
      String oldPath = m_zipHelper.m_renditionPath;
      String newPath = m_zipHelper.m_newRenditionPath;
      String newRelativePath = m_zipHelper.m_newRelativePath;
      // All three paths must be non-empty; otherwise nothing is moved, the row is left as it is,
      // and no trace is written.
      if (oldPath != null && oldPath.length() > 0 &&
          newPath != null && newPath.length() > 0 &&
          newRelativePath != null && newRelativePath.length() > 0)
      {
          boolean copyMediaFilesToMove =
              DataBinderUtils.getBoolean(m_binder, "RenditionCopyMediaFilesToMove", false);
          int flag = 0;
          if (copyMediaFilesToMove)
          {
              flag = 8;
          }
          Report.trace("renditions", "Rename with flag: " + flag + "; from: " + oldPath +
                       ";  to: " + newPath, null);
          FileUtils.renameFileEx(oldPath, newPath, flag);
          int pathIndex = m_zipHelper.m_infoFi[1].m_index;
          m_zipHelper.m_renList.setCurrentValue(pathIndex, newRelativePath);
          m_zipHelper.m_manifestFileChanged = true;
      }
    }
    else
    {
        Report.trace("renditions", "moveAuxRendition was called, move not needed", null);
    }
  }

  // Override this to support different ways of getting the params.
  public DataResultSet extractParamsResultSet() throws DataException
  {
      // initHelper builds its BranoLioData from this set. A subclass that overrides this method
      // changes where every aux-rendition walk takes its item from.
      return (DataResultSet)m_binder.getResultSet("EXECUTE_SERVICE_DOC_INFO");
  }

  /**
   * Builds one zip download from many items. Each row of the result set named by action parameter
   * 0 supplies pkg: parameters to a sub-service named by parameter 1, whose file addEntry records.
   * The bundle is written only when the totals stay within the entry and size limits and
   * packageListOnly is not set.
   */
  public void createRenditionBundle() throws DataException, ServiceException
  {
    String resultSetKey = m_currentAction.getParamAt(0);
    String requestCommand = m_currentAction.getParamAt(1);

    DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultSetKey);

    // Only columns named pkg:<key> are copied, as local <key>, into each row's fresh local data.
    // pkg:dDocName must exist as a column.
    String pkgPrefix = "pkg:";
    String primaryKey = pkgPrefix + "dDocName";
    FieldInfo nameFi = new FieldInfo();
    drset.getFieldInfo(primaryKey, nameFi);
    int nameIndex = nameFi.m_index;

    if (nameIndex < 0)
    {
        String msg = LocaleUtils.encodeMessage("csZipRenditionBundleMissingPrimaryKeyIndex", null, primaryKey);
        throw new DataException(msg);
    }

    // Save the local data, and point to fresh local data.  This allows us to tell
    // when we are dealing with leftover or valid state.
    Properties curProps = m_binder.getLocalData();
    // The temporary directory and the counter-based file name are reserved before the loop, even
    // if the zip is never written.
    String dir = DataBinder.getTemporaryDirectory();
    String filename = DataBinder.getNextFileCounter() + ".zip";
    String curName = null;
    String curID = null;
    // This one-element array lets addEntry add each entry's size to a running total.
    long[] fileSizeTotal = new long[] {0};
    Vector renditionList = new Vector();
    try
    {
      // Identify all of the renditions that we want to retrieve.
      drset.first();
      while (drset.isRowPresent())
      {
        curName = null;
        curID = null;
        // Each row gets a Properties whose defaults are the original local data, so reads fall
        // through to request values while writes stay per row. The finally block restores the
        // original object.
        Properties props = new Properties(curProps);
        m_binder.setLocalData(props);

        int numFields  = drset.getNumFields();
        FieldInfo fi = new FieldInfo();

        String id = "";
        int revisionSelectionIndex = -1;
        for (int i = 0; i < numFields; ++i)
        {
          drset.getIndexFieldInfo(i, fi);
          String fullKey = fi.m_name;

          if (fullKey.indexOf(pkgPrefix) == 0)
          {
            String key = fullKey.substring(pkgPrefix.length());
            String def = "";
            String val = "";
            boolean setValue = true;
            // An empty pkg:dDocName aborts the whole bundle, and the message includes the row
            // number.
            if (fi.m_index == nameIndex)
            {
              val = drset.getStringValue(fi.m_index);
              if (val.length() == 0)
              {
                String msg = LocaleUtils.encodeMessage("csZipRenditionBundleMissingPrimayKeyParameter",
                        null, primaryKey, ""+drset.getCurrentRow());
                throw new DataException(msg);
              }
              curName = val;
            }
            else
            {
              // Empty values fall back to defaults, with Rendition defaulting to Primary.
              // RevisionSelectionMethod is held back and resolved after the field loop.
              if (key.equals("Rendition"))
              {
                def = "Primary";
              }
              if (key.equals("RevisionSelectionMethod"))
              {
                  revisionSelectionIndex = fi.m_index;
                  setValue = false;
              }
              else
              {
                  val = getResultSetValueWithDefault(drset, fi.m_index, def);

                  if (key.equals("dID"))
                  {
                      id = val;
                      curID = id;
                  }
              }
            }
            if (setValue)
            {
              val = val.trim();
              m_binder.putLocal(key, val);
            }
          }
        }

        // Selection defaults to Specific when the row gave a non-empty dID and to LatestReleased
        // otherwise. A non-empty pkg:RevisionSelectionMethod overrides both, and an index of -1
        // returns the default.
        String defSelectionMethod = (id.length() > 0)?"Specific":"LatestReleased";
        String selectionMethod =
            getResultSetValueWithDefault(drset, revisionSelectionIndex, defSelectionMethod);
        selectionMethod = selectionMethod.trim();
        m_binder.putLocal("RevisionSelectionMethod", selectionMethod);

        // The set is removed before each row, so addEntry creates a fresh PACKAGE_LIST on this
        // binder for every row.
        m_binder.removeResultSet("PACKAGE_LIST");
        FileService service = createAndExecuteService(requestCommand);
        addEntry(service, renditionList, fileSizeTotal);

        // The SimpleDocAccess filter runs on the sub-service after its entry has been recorded.
        service.executeFilter("SimpleDocAccess");
        drset.next();
      }
    }
    catch (Exception e)
    {
      // Any failure in the row loop becomes one ServiceException whose message depends on how far
      // the row got: no name, a name only, or a name and dID.
      String errKey = "csZipRenditionCreatingPackageListing";
      if ((curName != null) && (curName.length() > 0))
      {
        errKey = ((curID != null) && (curID.length() != 0))?"csZipRenditionCreatingPackingListingItem2":
            "csZipRenditionCreatingPackingListingItem1";
      }

      String errMsg = LocaleUtils.encodeMessage(errKey, null, curName, curID);
      throw new ServiceException(errMsg, e);
    }
    finally
    {
      m_binder.setLocalData(curProps);
    }

    // packageListOnly turns sending off from the start; the limit checks below can only turn it
    // off further.
    boolean isSendFile = !DataBinderUtils.getLocalBoolean(m_binder, "packageListOnly", false);

    int maxEntries = ZipRenditionUtils.m_maxFileEntriesForInteractiveDownload;
    int maxSizeMegabytes = ZipRenditionUtils.m_maxSizeMegabytesForInteractiveDownload;

    m_binder.putLocal("MaxAllowedEntries", "" + maxEntries);
    m_binder.putLocal("MaxAllowedSizeInMegabytes", "" + maxSizeMegabytes);

    int numEntries =  drset.getNumRows();
    // Megabytes are truncated: for example, 5,767,168 bytes counts as 5, so with a limit of 5 any
    // total below 6 MB still passes.
    long numMegabytes = fileSizeTotal[0]/(1024*1024);

    m_binder.putLocal("numEntries", "" + numEntries);
    m_binder.putLocal("sizeInMegabytes", "" + numMegabytes);


    // The entry limit is compared with the input row count.
    if (drset.getNumRows() > maxEntries)
    {
      m_binder.putLocal("TooManyRows", "1");
      isSendFile = false;
    }
    if (fileSizeTotal[0]/(1024*1024) > maxSizeMegabytes)
    {
      m_binder.putLocal("TooLargeFileSizes", "1");
      isSendFile = false;
    }

    String zipPath = null;
    if (isSendFile)
    {
      zipPath = dir + filename;
      // For requests without the isRESTApiRequest condition, the zip is registered as a temp file
      // of the binder; REST requests do not register it.
      if (m_service.isConditionVarTrue("isRESTApiRequest") == false)
      {
          m_binder.addTempFile(zipPath);
      }

      // entry stays null until the first list element is read, so an IOException before that is
      // reported as a failure to open the output file.
      String[] entry = null;
      ZipOutputStream zos = null;
      try
      {
        // Create an interactive zip file based on the identified streams.
        zos = new ZipOutputStream(new FileOutputStream(zipPath));
        for (int i = 0; i < renditionList.size(); ++i)
        {
          entry = (String [])renditionList.elementAt(i);
          writeEntry(entry, zos);
        }
      }
      catch (IOException e)
      {
        String errMsg = null;
        if (entry != null)
        {
          errMsg = LocaleUtils.encodeMessage("csZipRenditionFailedToWriteEntry",
                                             null, entry[0], entry[2]);
        }
        else
        {
          errMsg = LocaleUtils.encodeMessage("csZipRenditionFailedToOpenZipOutFile", null, zipPath);
        }
        throw new ServiceException(errMsg, e);
      }
      finally
      {
        FileUtils.closeObject(zos);
      }
    }

    FileService fileService = (FileService)(Object)m_service;
    fileService.setSendFile(isSendFile);
    m_binder.putLocal("TotalSize", ""+fileSizeTotal[0]);
    String downloadName = "bundle";
	// Localizable download names.
    downloadName = LocaleResources.getString("csZipRenditionBundleName", m_service);
    // An empty or null result, or one equal to the key itself, falls back to bundle, giving a
    // download named bundle.zip.
    if ((downloadName == null) || (downloadName.length() == 0) ||
        downloadName.equals("csZipRenditionBundleName"))
    {
        downloadName = "bundle";
    }
    fileService.setFile(zipPath);
    fileService.setDownloadName(downloadName + ".zip");
    fileService.setDownloadFormat("application/zip");
    m_binder.putLocal("dExtension","zip");
  }

  
    /**
     * Follows the same flow as createRenditionBundle with two differences: addFixedEntry names
     * each entry from the item's dOriginalName, and writeEntryAllowDuplicates renames clashing
     * entry names instead of writing them as they are.
     */
    public void buildRenditionBundle() throws DataException, ServiceException
    {
        String resultSetKey = m_currentAction.getParamAt(0);
        String requestCommand = m_currentAction.getParamAt(1);
    
        DataResultSet drset = (DataResultSet)m_binder.getResultSet(resultSetKey);
    
        String pkgPrefix = "pkg:";
        String primaryKey = pkgPrefix + "dDocName";
        FieldInfo nameFi = new FieldInfo();
        drset.getFieldInfo(primaryKey, nameFi);
        int nameIndex = nameFi.m_index;
    
        if ( nameIndex < 0 )
        {
            String msg = LocaleUtils.encodeMessage("csZipRenditionBundleMissingPrimaryKeyIndex", null, primaryKey);
            throw new DataException(msg);
        }
    
        // Save the local data, and point to fresh local data.    This allows us to tell
        // when we are dealing with leftover or valid state.
        Properties curProps = m_binder.getLocalData();
        String dir = DataBinder.getTemporaryDirectory();
        String filename = DataBinder.getNextFileCounter() + ".zip";
        String curName = null;
        String curID = null;
        long[] fileSizeTotal = new long[] {0};
        Vector renditionList = new Vector();
        try
        {
            // Identify all of the renditions that we want to retrieve.
            drset.first();
            while (drset.isRowPresent())
            {
                curName = null;
                curID = null;
                Properties props = new Properties(curProps);
                m_binder.setLocalData(props);
    
                int numFields    = drset.getNumFields();
                FieldInfo fi = new FieldInfo();
    
                String id = "";
                int revisionSelectionIndex = -1;
                for (int i = 0; i < numFields; ++i)
                {
                    drset.getIndexFieldInfo(i, fi);
                    String fullKey = fi.m_name;
    
                    if (fullKey.indexOf(pkgPrefix) == 0)
                    {
                        String key = fullKey.substring(pkgPrefix.length());
                        String def = "";
                        String val = "";
                        boolean setValue = true;
                        if (fi.m_index == nameIndex)
                        {
                            val = drset.getStringValue(fi.m_index);
                            if ( val.length() == 0 )
                            {
                                String msg = LocaleUtils.encodeMessage("csZipRenditionBundleMissingPrimayKeyParameter", null, primaryKey, ""+drset.getCurrentRow());
                                throw new DataException(msg);
                            }
                            curName = val;
                        }
                        else
                        {
                            if ( key.equals("Rendition") )
                            {
                                def = "Primary";
                            }
                            if ( key.equals("RevisionSelectionMethod") )
                            {
                                revisionSelectionIndex = fi.m_index;
                                setValue = false;
                            }
                            else
                            {
                                val = getResultSetValueWithDefault(drset, fi.m_index, def);
    
                                if ( key.equals("dID") )
                                {
                                    id = val;
                                    curID = id;
                                }
                            }
                        }
                        if (setValue)
                        {
                            val = val.trim();
                          m_binder.putLocal(key, val);
                        }
                    }
                }
    
                String defSelectionMethod = (id.length() > 0)?"Specific":"LatestReleased";
                String selectionMethod =
                    getResultSetValueWithDefault(drset, revisionSelectionIndex, defSelectionMethod);
                selectionMethod = selectionMethod.trim();
                m_binder.putLocal("RevisionSelectionMethod", selectionMethod);
    
                m_binder.removeResultSet("PACKAGE_LIST");
                FileService service = createAndExecuteService(requestCommand);
                // The entry name comes from dOriginalName, so two items with the same original
                // name clash and are renamed when written.
                addFixedEntry(service, renditionList, fileSizeTotal);
    
                service.executeFilter("SimpleDocAccess");
                drset.next();
            }
        }
        catch (Exception e)
        {
          String errKey = "csZipRenditionCreatingPackageListing";
          if ( ( curName != null ) && ( curName.length() > 0 ) )
          {
              errKey = ( ( curID != null ) && (curID.length() != 0) ) ?
                  "csZipRenditionCreatingPackingListingItem2" :
                  "csZipRenditionCreatingPackingListingItem1";
          }
    
            String errMsg = LocaleUtils.encodeMessage(errKey, null, curName, curID);
            throw new ServiceException(errMsg, e);
        }
        finally
        {
            m_binder.setLocalData(curProps);
        }
    
        boolean isSendFile = !DataBinderUtils.getLocalBoolean(m_binder, "packageListOnly", false);
    
        int maxEntries = ZipRenditionUtils.m_maxFileEntriesForInteractiveDownload;
        int maxSizeMegabytes = ZipRenditionUtils.m_maxSizeMegabytesForInteractiveDownload;
    
        m_binder.putLocal("MaxAllowedEntries", "" + maxEntries);
        m_binder.putLocal("MaxAllowedSizeInMegabytes", "" + maxSizeMegabytes);
    
        int numEntries    = drset.getNumRows();
        long numMegabytes = fileSizeTotal[0] / (1024 * 1024);
    
        m_binder.putLocal("numEntries", "" + numEntries);
        m_binder.putLocal("sizeInMegabytes", "" + numMegabytes);
    
    
        if ( drset.getNumRows() > maxEntries )
        {
            m_binder.putLocal("TooManyRows", "1");
            isSendFile = false;
        }
        if ( ( fileSizeTotal[0] / (1024 * 1024) ) > maxSizeMegabytes )
        {
            m_binder.putLocal("TooLargeFileSizes", "1");
            isSendFile = false;
        }
    
        String zipPath = null;
        if ( isSendFile )
        {
            zipPath = dir + filename;
            if ( m_service.isConditionVarTrue("isRESTApiRequest") == false )
            {
                m_binder.addTempFile(zipPath);
            }
    
            String[] entry = null;
            ZipOutputStream zos = null;
            try
            {
                // This holds the names already written, lowercased with Locale.US, so clashes are
                // found case-insensitively across the whole bundle.
                List<String> zipEntries = new ArrayList<String>();
                // Create an interactive zip file based on the identified streams.
                zos = new ZipOutputStream(new FileOutputStream(zipPath));
                for (int i = 0; i < renditionList.size(); ++i)
                {
                    entry = (String [])renditionList.elementAt(i);
                    writeEntryAllowDuplicates(entry, zos, zipEntries);
                }
            }
            catch (IOException e)
            {
                String errMsg = null;
                if ( entry != null )
                {
                    errMsg = LocaleUtils.encodeMessage("csZipRenditionFailedToWriteEntry", null, entry[0], entry[2]);
                }
                else
                {
                    errMsg = LocaleUtils.encodeMessage("csZipRenditionFailedToOpenZipOutFile",
                                                       null, zipPath);
                }
                throw new ServiceException(errMsg, e);
            }
            finally
            {
                FileUtils.closeObject(zos);
            }
        }
    
        FileService fileService = (FileService)(Object)m_service;
        fileService.setSendFile(isSendFile);
        m_binder.putLocal("TotalSize", "" + fileSizeTotal[0]);
        String downloadName = "bundle";
        // Ensure that everything is localizable, even those pesky download
        // names.
        downloadName = LocaleResources.getString("csZipRenditionBundleName", m_service);
        if ( ( downloadName == null ) || ( downloadName.length() == 0 ) ||
            downloadName.equals("csZipRenditionBundleName") )
        {
            downloadName = "bundle";
        }
    
        fileService.setFile(zipPath);
        fileService.setDownloadName(downloadName + ".zip");
        fileService.setDownloadFormat("application/zip");
        m_binder.putLocal("dExtension", "zip");
    }
  /**
   * Returns the value at index, or def when index is negative or the value is empty; for example,
   * index -1 with default LatestReleased gives LatestReleased. The value is not trimmed.
   */
  public String getResultSetValueWithDefault(ResultSet rset, int index, String def)
  {
    String val = def;
    if (index >= 0)
    {
      String newVal = rset.getStringValue(index);
      if (newVal.length() > 0)
      {
        val = newVal;
      }
    }
    return val;
  }

  /**
   * Runs a full sub-service for the named command on a shallow copy of the current binder and
   * returns it after its actions, so that addEntry or addFixedEntry can read its binder and
   * download stream. The global security check runs before any action, and the
   * onEndScriptSubServiceActions filter runs between doActions and postActions.
   */
  public FileService createAndExecuteService(String command)
    throws DataException, ServiceException
  {
      ServiceData serviceData = ServiceManager.getService(command);
      // An unknown command raises a DataException with csNoServiceDefined.
      if (serviceData == null)
      {
          String msg = LocaleUtils.encodeMessage("csNoServiceDefined", null, command);
          throw new DataException(msg);
      }

      DataBinder paramsBinder = m_binder.createShallowCopyCloneResultSets();

      FileService service = (FileService)(Object)ServiceManager.createService(serviceData.m_classID, m_workspace,
                                                                              m_service.getOutput(), paramsBinder, serviceData);

      // ForceDownloadStreamToFilepath is set before the condition variables are layered, so the
      // new Properties sees it through its defaults, while anything the sub-service sets later
      // stays in its own layer.
      service.setConditionVar("ForceDownloadStreamToFilepath", true);
      Properties curVars = (Properties)service.getCachedObject("ConditionVariables");
      Properties newVars = new Properties(curVars);
      service.setCachedObject("ConditionVariables", newVars);
      service.setSendFlags(true, true);
      service.initDelegatedObjects();
      service.globalSecurityCheck();
      service.preActions();
      service.doActions();
      service.executeFilter("onEndScriptSubServiceActions");
      service.postActions();

      return service;
  }

  /**
   * Returns the file path of the service's download stream, or null when there is no stream.
   */
  String getFile(FileService service)
  {
    DataStreamWrapper streamWrapper = service.getDownloadStream(false);
    if (streamWrapper == null)
    {
        return null;
    }

    // When the forcing condition is set, the stream is resolved to a file path first. A failure
    // there is traced and ignored, and m_filePath is returned as it stands.
    if (service.isConditionVarTrue("ForceDownloadStreamToFilepath"))
    {
        try
        {
            FileStoreUtils.forceDownloadStreamToFilePath(streamWrapper, service.m_fileStore, service);
        }
        catch (Exception exp)
        {
            // Ignore the error if we cannot find the path.
            Report.trace("system", null, exp);
        }
    }

    return streamWrapper.m_filePath;
  }

  /**
   * Records one bundle entry from a finished sub-service. It sets naming inputs in the sub-service
   * binder, evaluates the entry-name include, finds the file, or the zip member for non-directory
   * renditions, and its size, then appends {filePath, entryName, pkgEntryName} to entries. The
   * size is added to fileSizeTotal[0], and the package list include is evaluated last.
   */
  public void addEntry(FileService service, Vector entries, long[] fileSizeTotal)
       throws IOException, DataException, ServiceException
  {
    DataBinder binder = service.getBinder();
    String releaseState = binder.get("dReleaseState");
    boolean isReleased = "IUY".indexOf(releaseState) >= 0;
    String downloadNameRoot = service.getDownloadName();
    // downloadNameRoot drops the last extension; for example, report.final.pdf gives report.final.
    // A name whose only dot is its first character, such as .profile, is left whole.
    int index = downloadNameRoot.lastIndexOf('.');
    if (index > 0)
    {
      downloadNameRoot = downloadNameRoot.substring(0, index);
    }

    binder.putLocal("downloadNameRoot", downloadNameRoot);
    String isReleasedStr = (isReleased)?"1":"";
    binder.putLocal("isLatestReleased", isReleasedStr);

    PageMerger merger = service.getPageMerger();
    ZipRenditionUtils.evaluateResourceInclude(merger, "ziprendition_package_entry_name", "!csZipRenditionCreateEntryNameInclude");
    // pkgEntryName is read from the sub-service binder after the entry-name include has been
    // evaluated.
    String pkgEntryName = binder.get("pkgEntryName");

    String filePath = getFile(service);

    Report.trace("renditions", "putting " + filePath + " into download bundle.", null);

    long curSize = 0;
    String entryName = null;
    boolean isDirRenditionFile = true;
    ZipFile zipFile = null;
    try
    {
      // For rendition downloads the file path is the container. A directory rendition (dRendition1
      // is D, or else dRendition2 is D, in any case) appends the encoded renditionPath and is
      // treated as a plain file; for example, /x/r and a.pdf give /x/r/a.pdf. Otherwise the path
      // must be a zip that contains the entry, and the entry's size is used.
      if (service.isConditionVarTrue("IsRenditionDownload"))
      {
        entryName = binder.getLocal("renditionPath");
        entryName = StringUtils.encodeHttpHeaderStyle(entryName, false);
        // a directory rendition has its flag D in dRendition1 or dRendition2
        String renditionType = "D".equalsIgnoreCase(binder.getLocal("dRendition1")) ? "D" : binder.getLocal("dRendition2");
        if ("D".equalsIgnoreCase(renditionType))
        {
            filePath = filePath + "/" + entryName;
            entryName = null;
            isDirRenditionFile = true;
        }
        else
        {
            zipFile = new ZipFile(filePath);
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry == null)
            {
                String msg = LocaleUtils.encodeMessage("csZipRenditionEntryNotFound", null,
                                                       filePath, entryName);
                throw new DataException(msg);
            }
            curSize = zipEntry.getSize();
            isDirRenditionFile = false;
        }
      }
      if (isDirRenditionFile == true)
      {
        File f = new File(filePath);
        // A plain file must pass validatePath, and its length is the entry size.
        FileUtils.validatePath(filePath, IdcMessageFactory.lc("csZipRenditionFileNotFoundForPackageEntry"),
                               1);
        curSize = f.length();
      }

    }
    finally
    {
        FileUtils.closeObject(zipFile);
    }

    binder.putLocal("fileSize", "" + curSize);
    binder.putLocal("filePath", filePath);
    if (entryName != null)
    {
      binder.putLocal("entryName", entryName);
    }
    String[] entry = new String[] {filePath, entryName, pkgEntryName};
    entries.addElement(entry);
    // PACKAGE_LIST is taken from this handler's binder, created with a single dID column if
    // absent, and added to the sub-service binder before the list-entry include runs.
    DataResultSet packageList = (DataResultSet)m_binder.getResultSet("PACKAGE_LIST");
    if (packageList == null)
    {
      packageList = new DataResultSet(new String[] {"dID"});
      m_binder.addResultSet("PACKAGE_LIST", packageList);
    }

    binder.addResultSet("PACKAGE_LIST", packageList);
    if ((fileSizeTotal != null) && (fileSizeTotal.length > 0))
    {
        fileSizeTotal[0] += curSize;
    }

    ZipRenditionUtils.evaluateResourceInclude(merger, "ziprendition_package_list_entry", "!csZipRenditionCreateListEntryInclude");
  }

  /**
   * Copies one recorded entry into the bundle under pkgEntryName, reading from the named member of
   * the zip at filePath when entryName is set, or from the plain file otherwise. The copy uses a
   * 10,000-byte buffer and stops when read returns 0 or less, and both the stream and the zip file
   * are closed afterwards.
   */
  public void writeEntry(String [] entry, ZipOutputStream zos)
    throws IOException, DataException, ServiceException
  {
    String filePath = entry[0];
    String entryName = entry[1];
    String pkgEntryName = entry[2];

    InputStream entryStream = null;
    ZipFile zipFile = null;
    try
    {
        if ((entryName != null) && (entryName.length() > 0))
        {
            zipFile = new ZipFile(filePath);
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry == null)
            {
                String msg = LocaleUtils.encodeMessage("csZipRenditionEntryNotFound", null, filePath, entryName);
                throw new DataException(msg);
            }
            entryStream = zipFile.getInputStream(zipEntry);
        }
        else
        {
            entryStream = new FileInputStream(filePath);
        }

        byte [] buf = new byte[10000];
        int nread = -1;

        // A repeated pkgEntryName makes putNextEntry throw a ZipException. Being an IOException,
        // it is reported by the bundle builder as a failed entry.
        ZipEntry newEntry = new ZipEntry(pkgEntryName);
        zos.putNextEntry(newEntry);
        while ((nread = entryStream.read(buf)) > 0)
        {
            zos.write(buf, 0, nread);
        }
    }
    finally
    {
        FileUtils.closeObjects(entryStream, zipFile);
    }
  }


    public void addFixedEntry(FileService service, Vector entries, long[] fileSizeTotal)
        throws IOException, DataException, ServiceException
    {
        DataBinder binder = service.getBinder();
        String releaseState = binder.get("dReleaseState");
        boolean isReleased = "IUY".indexOf(releaseState) >= 0;
        String downloadNameRoot = service.getDownloadName();
        int index = downloadNameRoot.lastIndexOf('.');
        if (index > 0)
        {
            downloadNameRoot = downloadNameRoot.substring(0, index);
        }

        binder.putLocal("downloadNameRoot", downloadNameRoot);
        String isReleasedStr = (isReleased)?"1":"";
        binder.putLocal("isLatestReleased", isReleasedStr);

        PageMerger merger = service.getPageMerger();
        // Unlike addEntry, no entry-name include runs; the package entry name is the item's
        // dOriginalName.
        String pkgEntryName = binder.get("dOriginalName");
        String filePath = getFile(service);
        Report.trace("renditions", "putting " + filePath + " into download bundle.", null);

        long curSize = 0;
        String entryName = null;
        boolean isDirRenditionFile = true;
        ZipFile zipFile = null;
        try
        {
            if (service.isConditionVarTrue("IsRenditionDownload"))
            {
                entryName = binder.getLocal("renditionPath");
                entryName = StringUtils.encodeHttpHeaderStyle(entryName, false);
                // a directory rendition has its flag D in dRendition1 or dRendition2
                String renditionType = "D".equalsIgnoreCase(binder.getLocal("dRendition1")) ? "D" : binder.getLocal("dRendition2");
                if ("D".equalsIgnoreCase(renditionType))
                {
                    filePath = filePath + "/" + entryName;
                    entryName = null;
                    isDirRenditionFile = true;
                }
                else
                {
                    zipFile = new ZipFile(filePath);
                    ZipEntry zipEntry = zipFile.getEntry(entryName);
                    if (zipEntry == null)
                    {
                        String msg = LocaleUtils.encodeMessage("csZipRenditionEntryNotFound",
                                                               null, filePath, entryName);
                        throw new DataException(msg);
                    }
                    curSize = zipEntry.getSize();
                    isDirRenditionFile = false;
                }
            }
            if (isDirRenditionFile == true)
            {
                File f = new File(filePath);
                FileUtils.validatePath(filePath, IdcMessageFactory.lc("csZipRenditionFileNotFoundForPackageEntry"),
                                       1);
                curSize = f.length();
            }
        }
        finally
        {
            FileUtils.closeObject(zipFile);
        }

        binder.putLocal("fileSize", "" + curSize);
        binder.putLocal("filePath", filePath);
        if (entryName != null)
        {
            binder.putLocal("entryName", entryName);
        }

	    if (Report.m_verbose) {
            Report.trace("renditions", "building entry: " + filePath +
                         " entry: " + entryName + " pkgEntryName: " + pkgEntryName, null);
        }

        String[] entry = new String[] {filePath, entryName, pkgEntryName};
        entries.addElement(entry);
        DataResultSet packageList = (DataResultSet)m_binder.getResultSet("PACKAGE_LIST");
        if (packageList == null)
        {
            packageList = new DataResultSet(new String[] {"dID"});
            m_binder.addResultSet("PACKAGE_LIST", packageList);
        }

        binder.addResultSet("PACKAGE_LIST", packageList);
        if ((fileSizeTotal != null) && (fileSizeTotal.length > 0))
        {
            fileSizeTotal[0] += curSize;
        }

        ZipRenditionUtils.evaluateResourceInclude(merger, "ziprendition_package_list_entry",
                               "!csZipRenditionCreateListEntryInclude");
    }

    /**
     * Works like writeEntry, but first makes the zip entry name unique against zipEntries and
     * records the chosen name in lowercase.
     */
    public void writeEntryAllowDuplicates(String [] entry, ZipOutputStream zos, List<String> zipEntries)
        throws IOException, DataException, ServiceException
    {
        String filePath = entry[0];
        String entryName = entry[1];
        String pkgEntryName = entry[2];

        InputStream entryStream = null;
        ZipFile zipFile = null;
        try
        {
            if ( (entryName != null) && (entryName.length() > 0) )
            {
                zipFile = new ZipFile(filePath);
                ZipEntry zipEntry = zipFile.getEntry(entryName);
                if ( zipEntry == null )
                {
                    String msg =
                        LocaleUtils.encodeMessage("csZipRenditionEntryNotFound", null, filePath, entryName);
                    throw new DataException(msg);
                }
                entryStream = zipFile.getInputStream(zipEntry);
            }
            else
            {
                entryStream = new FileInputStream(filePath);
            }

            byte [] buf = new byte[10000];
            int nread = -1;

            String uniqueName = pkgEntryName;
            String fileNamePrefix = FileUtils.getRootName(uniqueName);
            String extension = FileUtils.getExtension(uniqueName, true);
            int duplicateFileNameCount = 0;
            String duplicateCountStr = "";
    
            // On each clash a new name is built from the wwFldCopyofNumber and wwFldCopyofSuffix
            // messages using the counter, root name and extension, and the check repeats until the
            // lowercased name is unused. The exact text depends on those localized messages.
            while (zipEntries.contains(uniqueName.toLowerCase(Locale.US))) {
              if ((++duplicateFileNameCount) > 0) {
                duplicateCountStr =
                  LocaleResources.localizeMessage(LocaleUtils.encodeMessage(
                                                  "wwFldCopyofNumber", null,
                                                  Integer.toString(duplicateFileNameCount)), null);
              }
              uniqueName =
                LocaleResources.localizeMessage(
                LocaleUtils.encodeMessage("wwFldCopyofSuffix", null, duplicateCountStr,
                                          fileNamePrefix, extension), null);
            }
                
            ZipEntry newEntry = new ZipEntry(uniqueName);
            zos.putNextEntry(newEntry);
            // The name is recorded before the data is copied, so it stays reserved even if copying
            // this entry fails afterwards.
            zipEntries.add(uniqueName.toLowerCase(Locale.US));
            while ( (nread = entryStream.read(buf)) > 0 )
            {
                zos.write(buf, 0, nread);
            }
        }
        finally
        {
            FileUtils.closeObjects(entryStream, zipFile);
        }
    }

    /**
     * Sets up binder values for extracting a rendition container into a static export directory:
     * the physical export root, its URL, and the file name of the manifest row whose
     * extRenditionType matches RenditionCacheName, which defaults to web. It also records the
     * directory's current size as oldOutputDirSize.
     */
    public void prepareToExtractRenditionToCache() throws ServiceException, DataException
    {
        BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(m_binder, m_workspace, m_service);

        String templateName = zipHelper.m_staticDirLabel;
        zipHelper.computeStaticExportPhysicalRoot(false, templateName);
        String exportPath = zipHelper.m_staticRenPathRoot;
        String dirUrl = zipHelper.getStaticExportUrl(m_binder);
        String relPath = exportPath;
        String webLayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
        // relPath drops the WeblayoutDir prefix when it is found; for example, /w/layout/groups/x/
        // with WeblayoutDir /w/layout/ gives groups/x/.
        int index = relPath.indexOf(webLayoutDir);
        if (index >= 0)
        {
            relPath = relPath.substring(webLayoutDir.length());
        }

        m_binder.putLocal("templateName", templateName);
        m_binder.putLocal("templateFilePath", "<none>");
        m_binder.putLocal("inputFilePath", zipHelper.m_renPath);

        ResultSet manifest = m_binder.getResultSet("manifest");

        // A missing or empty RenditionCacheName selects the row whose type is web.
        String parentRenditionName = m_binder.getAllowMissing("RenditionCacheName");
        if ((parentRenditionName == null) ||
            (parentRenditionName.length() == 0))
        {
            parentRenditionName = "web";
        }

        String cacheFileName = ResultSetUtils.findValue(manifest, "extRenditionType",
                                                        parentRenditionName, "extRenditionName");

        // The literal string null is rejected as well as an empty or missing name.
        if ((cacheFileName == null) || (cacheFileName.length() == 0) || cacheFileName.equals("null"))
        {
            throw new ServiceException("csZipRenditionMissingRenditionCacheNameParameter");
        }

        m_binder.putLocal("outputRelativeWebDir", dirUrl);
        m_binder.putLocal("outputUrlPath", dirUrl + cacheFileName);
        m_binder.putLocal("outputRelativePath", relPath + cacheFileName);
        m_binder.putLocal("outputDirectory", exportPath);
        m_binder.putLocal("outputFilePath", exportPath + cacheFileName);
        m_binder.putLocal("outputFileName", cacheFileName);

        // The earlier size lets a later step compare the directory size before and after
        // extraction.
        long oldOutputDirSize = ConverterUtils.getOutputDirSize(exportPath);
        m_binder.putLocal("oldOutputDirSize", String.valueOf(oldOutputDirSize));
    }

    /**
     * Unless doConversion is false (it defaults to true), ensures outputDirectory exists and
     * extracts the zip at inputFilePath into it. Both keys are set by
     * prepareToExtractRenditionToCache.
     */
    public void updateCacheIfOutdated() throws ServiceException, DataException
    {
        boolean doConversion = StringUtils.convertToBool(m_binder.getLocal("doConversion"), true);
        if (doConversion == true)
        {
            String inputFilePath = m_binder.getLocal("inputFilePath");
            String outputDirectory = m_binder.getLocal("outputDirectory");
            FileUtils.checkOrCreateDirectory(outputDirectory, 2);
            ZipFunctions.extractZipFiles(inputFilePath, outputDirectory);
        }
    }

    /**
     * When extraction job support is on, runs each queued job: CREATE_STATIC_RENDITION is called
     * with the job's dID, name and rendition, and the job row is then deleted. The delete runs
     * only after the service returns, so an exception leaves that job and the later ones in the
     * queue.
     */
    public void checkExtractionJobsQueue() throws ServiceException, DataException
    {
        if (ZipRenditionUtils.m_supportExtractionJobs == true)
        {
            ResultSet jobs = m_workspace.createResultSet("QzrmExtractProcessJob", null);
            DataResultSet extractJobs = new DataResultSet();
            // The query result is copied into a DataResultSet and iterated from that copy while
            // services and statements run on the same workspace.
            extractJobs.copy(jobs);

            if (SystemUtils.m_verbose)
            {
                Report.trace("renditions", "Number of extraction jobs to execute: " + extractJobs.getNumRows(), null);
            }

            extractJobs.first();
            while (extractJobs.isRowPresent() == true)
            {
                String dExtractJobID = ResultSetUtils.getValue(extractJobs, "dExtractJobID");
                String dID = ResultSetUtils.getValue(extractJobs, "dID");
                // The job ID is split at its first hyphen; for example, DOC1-web gives dDocName
                // DOC1 and Rendition web, and any further hyphens stay in the rendition part.
                int separatorIndex = dExtractJobID.indexOf('-');
                String dDocName = dExtractJobID.substring(0, separatorIndex);
                String rendName = dExtractJobID.substring(separatorIndex+1);
                m_binder.putLocal("dID", dID);
                m_binder.putLocal("dExtractJobID", dExtractJobID);
                m_binder.putLocal("dDocName", dDocName);
                m_binder.putLocal("Rendition", rendName);
                m_service.executeServiceSimple("CREATE_STATIC_RENDITION");

                m_workspace.execute("DzrmExtractDeleteJob", m_binder);

                extractJobs.next();
            }
        }
        else
        {
            Report.trace("renditions", "ZipRenditionStaticAccess job is firing, but no jobs are configured to be created", null);
        }
    }

    /**
     * Ensures DOC_INFO exists, loading it with DOC_INFO_BY_NAME_SIMPLE in a new context if absent,
     * then converts the item's storage to a directory rendition. Nothing happens if DOC_INFO is
     * still missing afterwards.
     */
    public void convertAndListStaticRendition() throws ServiceException, DataException
    {
        DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
        if (docInfo == null)
        {
            m_service.executeSafeServiceInNewContext("DOC_INFO_BY_NAME_SIMPLE", false);
            docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
        }
        if (docInfo != null)
        {
            BranoLioHelper.convertStorageToDirectoryRendition(m_binder, docInfo, m_workspace, m_service);
        }
    }

    /**
     * Runs packageAuxRendition for each aux index 1 row with a non-empty path.
     */
    public void packageAuxRenditions() throws DataException, ServiceException
    {
        doCodeMethodOnAllAuxRenditions(true, "packageAuxRendition");
    }

    public void packageAuxRendition() throws DataException, ServiceException, IOException
    {
        Object [] packagingParams = (Object []) m_service.getCachedObject("auxPackagingParameters");
        // Without cached packaging parameters, each row is skipped with only a trace.
        if (packagingParams == null)
        {
            Report.trace(null, "cannot pack aux renditions; no parameters passed in", null);
            return;
        }

        int nameIndex = m_zipHelper.m_infoFi[0].m_index;
        int pathIndex = m_zipHelper.m_infoFi[1].m_index;
        int locationIndex = m_zipHelper.m_infoFi[5].m_index;

        // parameters: [2] export directory, [3] export relative path, [5] progress reporter
        String exportDir = FileUtils.directorySlashes((String)packagingParams[2]);
        String exportRelPath = (String) packagingParams[3];
        Object objReportProg = packagingParams[5];

        // report progress, if obj is available
        if ((objReportProg != null) &&
            (objReportProg instanceof ReportProgress) )
        {
            // Progress is reported once per row, before packing, with -1 for both amount values.
            String dDocName = m_zipHelper.m_branoLioData.get("dDocName");
            String dRevLabel = m_zipHelper.m_branoLioData.get("dRevLabel");
            IdcMessage msg = IdcMessageFactory.lc("csZipPackArchiveVideoRenditions", dDocName, dRevLabel);
            String rpt = LocaleUtils.encodeMessage(msg);
            ((ReportProgress)objReportProg).reportProgress( 1, rpt, BigDecimal.valueOf( -1l ), BigDecimal.valueOf( -1l ) );
        }

        // The packed check uses the row's stored path, so a row that already points into the
        // archive is not packed twice.
        if (m_zipHelper.isAuxRenditionPacked(m_zipHelper.m_path))
        {
            String auxName = m_binder.getLocal("renditionName");
            Report.trace("renditions", "rendition already packed: " + auxName, null);
            return;
        }

        // The export directory and the relative path are joined as they are into the zip path.
        String exportZipPath = exportDir + exportRelPath;
        Report.trace("renditions", "pack renditions into: " + exportZipPath, null);

        m_zipHelper.determineAuxillaryRenditionFilePath(m_zipHelper.m_branoLioData, false);
        String auxPath = m_zipHelper.m_renditionPath;
        String locationID = m_zipHelper.m_renList.getStringValue(locationIndex);
        boolean isArchiveDelete = DataBinderUtils.getBoolean(m_binder, "aDoDelete", false);

        // ArchiveDelete needs to package the targeted aux rendition.
        // Otherwise, check if we should only package the DefaultLocation renditions.
        if (isArchiveDelete == false)
        {
            // DefaultLocation is matched case-insensitively. External locations are packed by
            // default, because PackageArchiveExternalRenditions defaults to true.
            boolean isUcmLocation = locationID.equalsIgnoreCase("DefaultLocation");
            boolean doPackageExternalRenditions =
                SharedObjects.getEnvValueAsBoolean("PackageArchiveExternalRenditions", true);
            if (!isUcmLocation && !doPackageExternalRenditions)
            {
                Report.trace("renditions", "rendition on: " + locationID +
                             "; left on external path: " +
                             auxPath, null);
                return;
            }
        }

        Report.trace("renditions", "rendition on: " + locationID +
                     "; path to be packed: " +
                     auxPath, null);

        IdcZipFunctions.initZipEnvironment();

        IdcRandomAccessByteFile randAccess = null;
        IdcZipFile exportedZip = null;

        try
        {
            // open zip file
            exportedZip = new IdcZipFile(exportZipPath);
            exportedZip.init(IdcZipFunctions.m_defaultZipEnvironment);

            String auxFileName = FileUtils.getName(auxPath);
            // All packed files share one folder named by file name only, so two rows whose files
            // share a name map to the same entry.
            String zipEntryName = "[archivedvidrenditions]/" + auxFileName;

            IdcZipFunctions.addEntryFromFile(exportedZip, zipEntryName, auxPath, null);

            // read manifest form zip file and update resultset entry
            DataBinder exportManifest = IdcZipFunctions.extractFileAsDataBinder(exportedZip, "manifest.hda");
            String auxSetName = m_zipHelper.getResultSetName(m_zipHelper.m_auxType);
            DataResultSet auxRs = (DataResultSet)exportManifest.getResultSet(auxSetName);

            String auxRendName = m_binder.getLocal("renditionName");
            // findRow is used to make the row with the current renditionName current before
            // setCurrentValue writes the new path. The column indexes come from the helper's
            // listing.
            auxRs.findRow(nameIndex, auxRendName);
            auxRs.setCurrentValue(pathIndex, zipEntryName);

            // rewrite entry to zip file and finish
            IdcZipFunctions.addEntryFromDataBinder(exportedZip, "manifest.hda", exportManifest, null);
            exportedZip.finish(-1);
        }
        catch (IdcByteHandlerException byteHandlerExp)
        {
            Report.trace("renditions", null, byteHandlerExp );
            throw new IOException(byteHandlerExp);
        }
        catch (IdcZipException idcZipExp)
        {
            Report.trace("renditions", null, idcZipExp);
            throw new IOException(idcZipExp);
        }
        finally
        {
            if ( exportedZip != null )
            {
                exportedZip.close();
            }
            if ( randAccess != null )
            {
                randAccess.close();
            }
        }
    }


    /**
     * Reverses packaging on import. It rewrites the item's web-viewable file from the
     * vidman_primary_webviewable_page include, extracts each aux index 1 row's packed file from
     * the rendition zip to its location, updates the row paths in manifest.hda and stores the
     * rebuilt zip in the file store. Any failure inside the try block deletes the imported
     * revision.
     */
    public void unpackageAuxRenditions() throws DataException, ServiceException, IOException
    {
        m_zipHelper = initHelper();
        if (m_zipHelper == null)
        {
            Report.trace("renditions", "Cannot unpack aux renditions; clearing helper cache", null);
            m_zipHelper = null;
            return;
        }

        String dDocName = m_zipHelper.m_branoLioData.get("dDocName");
        String dRevLabel = m_zipHelper.m_branoLioData.get("dRevLabel");

        // report progress:
        Object [] packagingParams = (Object [])m_service.getCachedObject("auxPackagingParameters");
        if ( packagingParams != null )
        {
            // Here the progress reporter is element [2] of auxPackagingParameters, whereas
            // packageAuxRendition reads element [5].
            Object objReportProg = packagingParams[2];
            if ( (objReportProg != null) &&
                 (objReportProg instanceof ReportProgress) )
            {
                IdcMessage msg = IdcMessageFactory.lc("csZipUnpackArchiveVideoRenditions", dDocName, dRevLabel);
                String rpt = LocaleUtils.encodeMessage(msg);
                ((ReportProgress)objReportProg).reportProgress( 1, rpt, BigDecimal.valueOf( -1l ), BigDecimal.valueOf( -1l ) );
            }
        }

        DataResultSet [] renListParam = new DataResultSet[1];
        // The method works on aux index 1 only. A missing listing returns before the try block, so
        // no cleanup or revision delete runs in that case.
        m_zipHelper.m_auxType = 1;
        FieldInfo[] infoFi = m_zipHelper.getResultSetWithInfoMap(m_zipHelper.m_auxType, renListParam, false);
        if (infoFi == null)
        {
            return;
        }
        m_zipHelper.m_renList = renListParam[0];

        int nameIndex = infoFi[0].m_index;
        int pathIndex = infoFi[1].m_index;
        int locationIndex = infoFi[5].m_index;

        String exportZipPath = m_zipHelper.m_renPath;
        // exportRelDestDir is the zip's directory relative to the partition root, with no leading
        // slash; for example, root /p and directory /p/a/b/ give a/b/.
        String exportDestDir = FileUtils.directorySlashes(FileUtils.getDirectory(exportZipPath));

        String exportRoot = m_zipHelper.getPartitionRootPath(m_zipHelper.m_branoLioData);
        int rootLength = exportRoot.length();
        String exportRelDestDir = exportDestDir.substring(rootLength);
        if (exportRelDestDir.startsWith("/"))
        {
            exportRelDestDir = exportRelDestDir.substring(1);
        }

        BufferedWriter writer = null;
        IdcZipFunctions.initZipEnvironment();
        IdcRandomAccessByteFile randAccess = null;

        IdcZipFile zipRend = null;
        PageMerger merger = null;

        // hadExtractErr is used to indicate if anything goes wrong with unpacking the renditions.
        // If it is set to true, DELETE_BYREV removes the current revision from the server to avoid broken data.
        boolean hadExtractErr = true;

        try
        {
            // The binder from createFSPBinder drives two descriptors: first RenditionId
            // webViewableFile, then rendition:Z for the rebuilt zip.
            DataBinder binder = m_zipHelper.createFSPBinder(m_zipHelper.m_branoLioData);
            // first rewrite the web viewable
            binder.putLocal("RenditionId", "webViewableFile");
            IdcFileDescriptor webDesc = m_zipHelper.m_fsObj.createDescriptor(binder, null, m_service);
            String webPath = webDesc.getProperty("path");
            File web = new File(webPath);
            // An existing web-viewable file is deleted and rewritten from the include output, then
            // stored in place as not new, with metadata retained, no backup and forced.
            if (web.exists() == true)
            {
                web.delete();
            }

            merger = ScriptExtensionUtils.getPageMerger(m_service);
            String html = ZipRenditionUtils.evaluateResourceInclude(merger,
                                       "vidman_primary_webviewable_page",
                                       "!csZipRenditionImportWriteNewWebviewable");
            writer = FileUtils.openDataWriter(webPath);
            writer.write(html, 0, html.length());

            HashMap args = new HashMap();
            args.put("isNew", "0");
            args.put("isRetainMetadata", "1");
            args.put("isDoBackup", "0");
            args.put("isForce", "1");
            args.put("localInPlace", "1");

            m_zipHelper.m_fsObj.storeFromLocalFile(webDesc, web, args, m_service);

            // update rendition zip

            zipRend = new IdcZipFile(exportZipPath);
            zipRend.init(IdcZipFunctions.m_defaultZipEnvironment);

            DataBinder manifest = m_zipHelper.m_extractedManifest;
            String auxSetName = m_zipHelper.getResultSetName(m_zipHelper.m_auxType);
            DataResultSet auxRs = (DataResultSet)manifest.getResultSet(auxSetName);
            auxRs.first();

            while (auxRs.isRowPresent())
            {
                List row = auxRs.getCurrentRowAsList();
                String auxNamedLocation = (String)row.get(locationIndex);
                String auxName = (String)row.get(nameIndex);

                String packedPath = (String)row.get(pathIndex);
                String packedFileName = FileUtils.getName(packedPath);
                String packedFileExt = FileUtils.getExtension(packedFileName);
                String zipEntryName = "[archivedvidrenditions]/" + packedFileName;

                // Entries are looked up under [archivedvidrenditions]/ first and under
                // vidrenditions/ as a fallback. A row with neither entry is traced and skipped,
                // and keeps its packed path.
                IdcZipEntry entry = zipRend.getEntry(zipEntryName, -1);
                if (entry == null)
                {
                    // try legacy naming scheme.
                    zipEntryName = "vidrenditions" + "/" + packedFileName;
                    entry = zipRend.getEntry(zipEntryName, -1);
                }
                if (entry == null)
                {
                    Report.trace("renditions", "Unable to unpack aux rendition: " + auxName + "; missing zip entry", null);
                    auxRs.next();
                    continue;
                }

                // The destination file name is dDocName~dRevLabel~auxName.ext in lowercase; for
                // example, DOC1, 2, Clip and mp4 give doc1~2~clip.mp4.
                String destAuxName = (dDocName + "~" + dRevLabel + "~" + auxName + "." + packedFileExt).toLowerCase();
                // The root path comes from the row's location. DefaultLocation falls back to the
                // partition root, and any other location without a root aborts the whole unpack.
                m_zipHelper.calculateAuxRootDirAtLocation(auxNamedLocation);
                // Fall back to the partition root for the default location.
                if (m_zipHelper.m_rootRenditionPath == null)
                {
                    boolean isUcmLocation = auxNamedLocation.equalsIgnoreCase("DefaultLocation");
                    if (isUcmLocation)
                    {
                        m_zipHelper.m_rootRenditionPath = m_zipHelper.getPartitionRootPath(m_zipHelper.m_branoLioData);
                    }
                }
                if (m_zipHelper.m_rootRenditionPath == null)
                {
                    Report.trace("renditions", "cannot unpack rendition: " + auxName + "; to location: " +
                                 auxNamedLocation + "; no path calculated.", null);

                    IdcMessage log = IdcMessageFactory.lc("csZipUnableToUnpackLocationNotDefined", auxName,
                                                          dDocName, dRevLabel, auxNamedLocation);
                    throw new ServiceException(null, log);
                }

                // calculate the destination path and extract
                String destAuxPath = m_zipHelper.m_rootRenditionPath + exportRelDestDir + destAuxName;
                Report.trace("renditions", "unpacking zip entry: " + zipEntryName + "; aux rendition: " + auxName + "; path: " +
                             destAuxPath, null);
                IdcZipFunctions.extractEntry(entry, destAuxPath, null);

                // update manifest
                String auxDestRelDir = exportRelDestDir + destAuxName;
                auxRs.setCurrentValue(pathIndex, auxDestRelDir);

                // important: clear entries as they can get large.
                zipRend.m_entries.remove(zipEntryName);

                auxRs.next();
            }

            Report.trace("renditions", "Rebuilding zip file: " + exportZipPath, null);
            // The updated manifest is written into the zip, which is finished and then stored
            // under rendition:Z with the same args as the web file.
            IdcZipFunctions.addEntryFromDataBinder(zipRend, "manifest.hda", manifest, null);

            zipRend.finish(-1);
            binder.putLocal("RenditionId", "rendition:Z" );

            IdcFileDescriptor zipDesc = m_zipHelper.m_fsObj.createDescriptor(binder, null, m_service);
            m_zipHelper.m_fsObj.storeFromLocalFile(zipDesc, new File(exportZipPath), args, m_service);

            // This line is reached only when every step succeeded. Any exception is traced,
            // wrapped in a ServiceException and leaves hadExtractErr true for the finally block.
            hadExtractErr = false;
        }
        catch (Exception exp)
        {
            Report.trace("renditions", null, exp);
            throw new ServiceException(exp);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }

            if (zipRend != null)
            {
                zipRend.close();
            }
            if (randAccess != null)
            {
                randAccess.close();
            }
            if (merger != null)
            {
                merger.releaseAllTemporary();
            }

            // Cleanup lowers m_importCount in the cached importStateInfo, clears dIndexerState,
            // builds DOC_INFO from local data and runs DELETE_BYREV with isForceDelete set.
            if (hadExtractErr)
            {
                // If there is any issue doing the extraction, we need to cleanup the revision.
                ArchiveImportStateInformation importState = (ArchiveImportStateInformation) m_service.getCachedObject("importStateInfo");
                --importState.m_importCount;
                m_binder.putLocal("dIndexerState", "");

                ResultSet docInfoSet = ResultSetUtils.createResultSetFromProperties(m_binder.getLocalData());
                m_binder.addResultSet("DOC_INFO", docInfoSet);
                m_binder.putLocal("isForceDelete", "1");
                m_service.executeServiceSimple("DELETE_BYREV");
            }
        }
    }

  // Runs the method on the service with this handler as the current one.
  public void callMethodRecursively(String method) throws DataException, ServiceException
  {
      // Passing this handler is what lets computeDocID and createFileName hand the same method
      // name on to the service's standard processing.
      m_service.doCodeEx(method, this);
  }

    /**
     * Checks a posted attachment name and description. Empty names pass, and
     * ZipRenditionSkipIllegalAttachmentNameValidation turns every check off. Otherwise the name
     * must not exceed ZipRenditionAttachmentNameMaxLength (default 30) or fully match the
     * ZipRenditionIllegalAttachmentNamePattern regex, and the description must not exceed
     * ZipRenditionAttachmentDescriptionMaxLength (default 255). Each failure is traced and thrown
     * through buildServiceException.
     */
    public void validateNameAndDescription(String name, String description) throws ServiceException
    {
        if (StringUtils.isNullOrEmpty(name))
        {
            return;
        }

        String envValAllowIllegalNames = "ZipRenditionSkipIllegalAttachmentNameValidation";
        if (SharedObjects.getEnvValueAsBoolean(envValAllowIllegalNames, false))
        {
            return;
        }

        int nameMaxLength = 30;
        int descriptionMaxLength = 255;
        String illegalAttachmentNamePattern =
            SharedObjects.getEnvironmentValue("ZipRenditionIllegalAttachmentNamePattern");

        nameMaxLength =
                SharedObjects.getEnvironmentInt("ZipRenditionAttachmentNameMaxLength", nameMaxLength);

        descriptionMaxLength =
                SharedObjects.getEnvironmentInt("ZipRenditionAttachmentDescriptionMaxLength", descriptionMaxLength);

        boolean isMatch = name.matches(illegalAttachmentNamePattern);
        if (Report.m_verbose)
        {
            Report.trace("renditions", "validate attachment name with: " +
                             "illegalAttachmentNamePattern: " + illegalAttachmentNamePattern +
                             "; name: " + name + "; " +
                             "max length: " + nameMaxLength + "; matches: " + isMatch, null);
        }

        // Checks run in the order name length, pattern, description length, so a name that is too
        // long is reported even if it also matches the pattern.
        if (name.length() > nameMaxLength)
        {
            String msg = LocaleUtils.encodeMessage("csZipRenditionTooLongAttachmentName", null, name);
            ServiceException ex = new ServiceException(msg);
            Report.trace(null, LocaleResources.localizeMessage(msg, null), ex);
            throw m_service.buildServiceException(ex, null, -96);
        }

        if (isMatch)
        {
            String msg = LocaleUtils.encodeMessage("csZipRenditionInvalidAttachmentName", null, name);
            ServiceException ex = new ServiceException(msg);
            Report.trace(null, LocaleResources.localizeMessage(msg, null), ex);
            throw m_service.buildServiceException(ex, null, -96);
        }

        // Length is counted in chars; with the default limit of 255, a 256-char description fails,
        // and the message names the rendition rather than quoting the description.
        if (description.length() > descriptionMaxLength)
        {
            String msg = LocaleUtils.encodeMessage("csZipRenditionTooLongDescription", null, name);
            ServiceException ex = new ServiceException(msg);
            Report.trace(null, LocaleResources.localizeMessage(msg, null), ex);
            throw m_service.buildServiceException(ex, null, -96);
        }
    }

    /**
     * Sets the service's required access level for a rendition delete, unless
     * doSkipComputeDeleteSecurity is set in local data.
     */
    public void computeRenditionDeletePrivilege() throws ServiceException, DataException
    {
        boolean doSkipComputeDeleteSecurity = DataBinderUtils.getLocalBoolean(m_binder, "doSkipComputeDeleteSecurity", false);
        if (doSkipComputeDeleteSecurity)
        {
            return;
        }

        ServiceData serviceData = m_service.getServiceData();
        boolean isDeleteDoc = m_service.isConditionVarTrue("IsDeleteDoc");

        // Access level 4 by default; with AuthorDelete, level 3 suffices when
        // the user authored every listed revision.
        int priv = 4;
        boolean isAuthorDelete = SharedObjects.getEnvValueAsBoolean("AuthorDelete", false);
        if (isAuthorDelete)
        {
            ResultSet rset = null;
            String dUser = m_binder.get("dUser");
            // IsDeleteDoc selects REVISIONS, and otherwise DOC_INFO is checked. A missing or empty
            // set keeps level 4.
            if (isDeleteDoc)
            {
                rset  = m_binder.getResultSet("REVISIONS");
            }
            else
            {
                rset = m_binder.getResultSet("DOC_INFO");
            }
            if ((rset != null) && !rset.isEmpty())
            {
                boolean isReset = true;
                int authorIndex = ResultSetUtils.getIndexMustExist(rset, "dDocAuthor");
                rset.first();
                while (rset.isRowPresent())
                {
                    String dDocAuthor = rset.getStringValue(authorIndex);
                    // Any row authored by another user keeps level 4. The comparison is exact and
                    // case-sensitive against dUser.
                    if (dUser.equals(dDocAuthor) == false)
                    {
                        isReset = false;
                        break;
                    }
                    rset.next();
                }
                if (isReset)
                {
                    priv = 3;
                }
                // The set is rewound to its first row after the scan.
                rset.first();
            }
        }
        serviceData.m_accessLevel = priv;
    }

    /**
     * Applies the delete privilege rule only when some posted rendition prefix has a name but no
     * file key. For example, renditionKeys r1,r2 with r1.name and r1.file set and r2.name=b
     * without r2.file triggers it through r2. The first such prefix decides, and the method
     * returns.
     */
    public void computeRenditionDeleteSecurity() throws ServiceException, DataException
    {
        String renditionPostKeys = m_binder.getLocal("renditionKeys");

        Vector listPostKeys = StringUtils.parseArray(renditionPostKeys, ',', ',');
        String[] keyPrefixes = new String[listPostKeys.size()];
        listPostKeys.copyInto(keyPrefixes);

        for (int i = 0; i < keyPrefixes.length; i++)
        {
            // The dot is added here, so the prefixes are the same bare names that
            // convertPostDataToResultSet receives.
            String tempName = m_binder.getLocal(keyPrefixes[i] + ".name");
            if ((tempName != null) && (tempName.length() > 0))
            {
                String tempFile = m_binder.getLocal(keyPrefixes[i] + ".file");
                if (tempFile == null)
                {
                    computeRenditionDeletePrivilege();
                    return;
                }
            }
        }
    }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175391 $";
  }
}
