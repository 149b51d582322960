/*
 * Implements the records-management service steps for an external content source: listing items to
 * unfreeze, marking them unfrozen, listing approved disposition actions and the items due for one
 * disposition, packaging external records into a zip archive, and unpacking serialized completion
 * lists. Most service methods share one pattern: count the items of a named result set in
 * m_binder, open an external batch status row when there are any, do the work, and close the row
 * in a finally block with the error text. On failure they put ermStatusCode and a localized
 * ermStatusMessage into m_binder and rethrow. ermStatusCode becomes "0" only after the try block
 * completes.
 */
package lorladex;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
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
import zendatra.resource.ResourceUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import norrano.NorraNoHandler;
import norrano.RecordsProcessingUtils;
import norrano.RmaCommonHandler;
import norrano.RmaDispositionsHandler;
import norrano.RmaZipFunctions;

public class AdapterOrigHandler extends ServiceHandler
{
  /**
   * Collaborating handlers start as null and are dereferenced without a check, so each must be set
   * before a service method that uses it runs.
   */
  protected ErmHandler m_ermHandler = null;
  protected AdapterCommonHandler m_adapterCommonHandler = null;
  protected RmaCommonHandler  m_rmaCommonHandler = null;
  protected NorraNoHandler m_rmaHandler = null;
  protected RmaDispositionsHandler m_dispositionsHandler = null;

  /* *************************************************************************************** 
   *  getExternalUnFreezeList 
   *      Retrieves the list of external items to be unfrozen into the
   *      externalUnFreezeList result set and records the batch status.
   * *************************************************************************************** */
  public void getExternalUnFreezeList() throws DataException, ServiceException
  {
    // Stays empty on success, so the batch row closed in finally carries an empty message unless a
    // catch block filled it.
    String errorMessage = "";
    String taskID = "";

    try
    {
      String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
      // The batch row is opened before the list is built, so its item count starts at 0 and is
      // written only when the row is closed.
      taskID = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "unfreezeRetrieve", 0);
      // Fills externalUnFreezeList; the "0" argument selects the unfreeze variant of the shared
      // freeze-list helper.
      getExternalFreezeListSub("externalUnFreezeList", "0");
    }
    catch (DataException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102");
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102");
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      // A RuntimeException message is not localized, unlike the checked exceptions above.
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "102");
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      // The count is taken in finally so that a partly built list is still recorded when the
      // retrieval fails.
      int numberOfItems = m_ermHandler.getNumberofItemsInBatch("externalUnFreezeList", m_binder);
      // The row is always marked "complete"; a failure shows only as a non-empty errorMessage.
      ErmHandler.updateExternalBatchStatusRow(taskID, "complete", System.currentTimeMillis(), errorMessage, numberOfItems);
    }
    // Reached only when no exception escaped, so "0" never overwrites an error status.
    m_binder.putLocal ("ermStatusCode", "0");
  }

  /* *************************************************************************************** 
   *  markSelectedItemsUnFrozen 
   *      Marks the items in unfreezeCompletedList as unfrozen and records the
   *      batch status of the completed and error lists.
   * *************************************************************************************** */
  public void markSelectedItemsUnFrozen() throws DataException, ServiceException
  {
    String errorMessage = "";
    String taskIDCompleted = "";
    String taskIDErrors = "";
    int numberOfItemsCompleted = 0;
    int numberOfItemsErrors = 0;

    try
    {
      String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
      // Both lists are counted before any work, and a status row is opened only for a list that
      // has items; the finally block repeats the same checks so it closes only rows that were
      // opened.
      numberOfItemsCompleted = m_ermHandler.getNumberofItemsInBatch("unfreezeCompletedList",m_binder );
      numberOfItemsErrors = m_ermHandler.getNumberofItemsInBatch("unfreezeErrors",m_binder );
      if(numberOfItemsCompleted > 0)
      {
        taskIDCompleted = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "unfreezeComplete",0  );
      }
      if(numberOfItemsErrors > 0)
      {
        taskIDErrors = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "unfreezeErrors",0 );
      }
      // Passing false selects the unfreeze direction of the shared mark helper.
      markExternalFreezeListSub("unfreezeCompletedList", "unfreezeErrors",false);
    } 
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      // This method uses "101" for failures, while the list methods use "102".
      m_binder.putLocal ("ermStatusCode", "101");  // un-freeze
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "101");  // un-freeze
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      if(numberOfItemsCompleted > 0)
      {
      	m_ermHandler.updateExternalBatchStatusRow(taskIDCompleted ,"complete",System.currentTimeMillis(),  errorMessage , numberOfItemsCompleted);
      }
      if(numberOfItemsErrors > 0)
      {
        m_ermHandler.updateExternalBatchStatusRow(taskIDErrors, "complete",System.currentTimeMillis(), errorMessage , numberOfItemsErrors);
      }
    }
    m_binder.putLocal ("ermStatusCode", "0");
  }

  /* *************************************************************************************** 
   *  listExternalApprovedDispActions 
   *      Calls the LIST_EXTERNAL_APPROVED_DISP_ACTIONS_SUB service and adds the list of 
   *      approved disposition actions to the approvedDispActionsList result set.
   * *************************************************************************************** */
  public void listExternalApprovedDispActions () throws DataException, ServiceException
  {
    String errorMessage = "";
    int numberOfItems = 0;
    String taskID = "";
    try
    {

      // The count is read before the sub-service fills the list, so it covers only rows already in
      // the binder; with zero, no status row is opened or closed.
      numberOfItems = m_ermHandler.getNumberofItemsInBatch("approvedDispActionsList", m_binder);
      if(numberOfItems > 0)
      {
        String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
        taskID = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "dispositionActionsRetrieve",0  );
      }
      // Captured before the sub-service runs and returned as endDate, so the caller gets the
      // moment the listing began.
      long currentTime = (new java.util.Date()).getTime();
      String currentTimeString = String.valueOf(currentTime);
      String sourceName = m_binder.getLocal("dSource"); 
      String agentType = "";
      if (sourceName != null)
      {
        // A null source or a null agent type leaves agentType as "", which makes isCSAdatper
        // false.
        agentType = AdapterUtils.getAgentType(sourceName);
        if (agentType == null)
        {
          agentType = "";
        }
      }

      // Only an agent type of "1" (case ignored) counts as this kind of adapter, and then no row
      // is ever filtered out.
      boolean isCSAdatper = (agentType.equalsIgnoreCase("1"))? true:false;

      m_service.executeService("LIST_EXTERNAL_APPROVED_DISP_ACTIONS_SUB");

      // Perform additional filtering of dispositions.
      DataResultSet dispActionsListRS = (DataResultSet)m_binder.getResultSet("approvedDispActionsList");
      dispActionsListRS.first();
      // The loop is bounded by the row count taken before any deletion, and isRowPresent stops it
      // early once the cursor runs past the end.
      int count = dispActionsListRS.getNumRows();

      for (int i = 0; i < count && dispActionsListRS.isRowPresent(); ++i)
      {
        boolean isDelete = false;
        String dispAction = ResultSetUtils.getValue(dispActionsListRS,"dDispAction");
        String parameters = ResultSetUtils.getValue(dispActionsListRS, "dParameters");
        if (dispAction != null)
        {
          // Read again for each row, and defaults to false when the binder lacks the key.
          boolean listAllActions = StringUtils.convertToBool(m_binder.getAllowMissing("ListAllExternalApprovedDispActions"), false);
          // A row is removed only when neither bypass applies and the action is found in neither
          // the processed nor the conditional list of the external adapter, each checked against
          // the row's parameters.
          if (!(isCSAdatper == true || listAllActions == true) &&
              !m_dispositionsHandler.checkExternalAdapterAction(dispAction, "ExternalAdapterProcessedDispActionsList", parameters) &&
              !m_dispositionsHandler.checkExternalAdapterAction(dispAction, "ExternalAdapterConditionalDispActionsList", parameters))
          {
            // Remove row of actions not supported by external adapter.
            dispActionsListRS.deleteCurrentRow();
            isDelete = true;
          }else
          {
            // Kept rows have their action rewritten to a generic name: archive actions become
            // wwRmaArchive, and delete-all actions become wwRmaDeleteAllRevisions; other actions
            // keep their value.
            if (m_dispositionsHandler.isArchiveAction(dispAction))
            {
              AdapterUtils.setCurrentValueForDataResultSet(dispActionsListRS,"dDispAction", "wwRmaArchive");
            }else if (m_dispositionsHandler.isMakeDeleteAllAction(dispAction, parameters, listAllActions))
            {
              AdapterUtils.setCurrentValueForDataResultSet(dispActionsListRS,"dDispAction", "wwRmaDeleteAllRevisions");
            }
          }
					// After a deletion the cursor is not moved, because the code treats the
					// removal as already bringing the following row under the cursor; advancing as
					// well would skip that row.
					if(!isDelete)
						{
                          dispActionsListRS.next();
                        }
        }
      }

      // Puts the filtered set back under the same name, so callers see the pruned and renamed
      // actions.
      m_binder.addResultSet("approvedDispActionsList", dispActionsListRS);
      m_binder.putLocal("endDate", currentTimeString);
    } 
    catch (DataException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102");  //dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102"); 
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "102");  
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      if(numberOfItems > 0)
      {
        m_ermHandler.updateExternalBatchStatusRow(taskID ,"complete",System.currentTimeMillis(),  errorMessage , numberOfItems);
      }
    }
    m_binder.putLocal ("ermStatusCode", "0");
  }

  /**
   * Lists external content items that are candidates for a specific 
   * disposition.
   *
   * The key field is changed to idKey field. idKey is the dDocName
   * unless the source uses long key names, in which case it is the
   * dLongName value instead.
   * 
   * The dLocalParameters value for the disposition action is added to 
   * each row.
   *
   * @binder dDispositionID   Disposition to find items for.
   * @result approvedDispItems 
   */
  public void listExternalItemsForDispAction () throws DataException, ServiceException
  {
    String externalSourceName = m_adapterCommonHandler.getExternalSourceName(); 
    String errorMessage = "";
    int numberOfItems = 0;
    String taskID = "";

    try
    {
      // The count comes from approvedDispItems as it is before the sub-service below runs; with
      // zero, no status row is written.
      numberOfItems = m_ermHandler.getNumberofItemsInBatch("approvedDispItems", m_binder);
      if(numberOfItems > 0)
      {
        taskID = m_ermHandler.addExternalBatchStatusRow(null, externalSourceName, "dispositionItemsRetrieve",0  );
      }
      String dispID = m_binder.getLocal("dDispositionID");
      String dispActionForCat = m_binder.getLocal("dDispAction");
      if (dispID == null || dispID.length() == 0)
      {
        // A missing or empty dDispositionID stops the method before any query runs, and the
        // failure is reported with status "102".
        throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "dDispositionID"));
      }

      DataResultSet dispActionsServiceList = SharedObjects.getTable("DispositionActionServicesList");
      if (dispActionsServiceList == null)
      {
        IdcMessage msg = new IdcMessage("csRmaNotDefinedDispositionActionServicesList", new Object[0]);
        // A missing DispositionActionServicesList is only logged, and the null table is still
        // passed on for multi-folder items below.
        Report.error("rma.disposition", null, msg);
      }
      DataResultSet customActions = SharedObjects.getTable("CustomDispositionActionsList");

      // The copy is taken before MaxQueryRows is set and before the sub-service runs, so the
      // per-item binders below start from the request's own local data without those later values.
      Properties originalProperties = (Properties)m_binder.getLocalData().clone();
      // Limits how many rows the sub-service returns in one call; hasMore later tells the caller
      // whether more remain.
      m_binder.putLocal("MaxQueryRows", getBlockSize(externalSourceName));
      m_service.executeService("LIST_PENDING_COMPLETE_DISPOSITION_EXTERNAL_CONTENT_SUB");
      DataResultSet approvedDispItems = (DataResultSet)m_binder.getResultSet("approvedDispItems");
      int flags = 1 | 2;
      Vector fieldVector = new Vector(); // of type FieldInfo
      // Adds two empty string columns that the longest-held check below may fill; rows that are
      // not checked keep them empty.
      String[] fields = {"doNotPerformThisDispAction", "deleteRecordFolderLinks" };
      for (int i = 0; i < fields.length; i++) 
      {
        FieldInfo finfo = new FieldInfo();
        finfo.m_name = fields[i];
        finfo.m_type = 6;
        fieldVector.add(finfo);
      }
      approvedDispItems.mergeFieldsWithFlags(fieldVector, flags);

      // Parameter stripping and the multi-folder check run only when the caller sets
      // isDecodeParameters.
      boolean isDecodeParams = DataBinderUtils.getBoolean(m_binder, "isDecodeParameters", false);
      if (isDecodeParams)
      {
        // strip credentials from dParameters and, for items filed in more
        // than one folder, check the longest held disposition info
        int paramsIndex = ResultSetUtils.getIndexMustExist(approvedDispItems, "dParameters");
        int numFoldersIndex = approvedDispItems.getFieldInfoIndex("dNumFolders");
        int dispActionIndex = approvedDispItems.getFieldInfoIndex("dDispAction");
        int categoryIndex = approvedDispItems.getFieldInfoIndex("dCategoryID");
        int deleteRecordFolderLinksIndex = approvedDispItems.getFieldInfoIndex("deleteRecordFolderLinks");
        int doNotPerformThisDispActionIndex = approvedDispItems.getFieldInfoIndex("doNotPerformThisDispAction");
        approvedDispItems.first();
        while(approvedDispItems.isRowPresent() == true)
        {
          String parameters = approvedDispItems.getStringValue(paramsIndex);
          // Splits dParameters on ',' with '^' as the escape character; each element must contain
          // '=', since the key is taken up to the first '='.
          Vector paramList = StringUtils.parseArrayEx(parameters, ',', '^', true);
          parameters = "";
          int numParams = paramList.size();
          for (int i = 0; i < numParams; i++)
          {
            String paramPair = (String) paramList.elementAt(i);
            int index = paramPair.indexOf("=");
            String key = paramPair.substring(0, index);
            // remove userid and password from parameters
            if (key.indexOf("password") >= 0 || key.indexOf("userid") >= 0)
            {
              continue;
            }
            if (parameters.length() > 0)
            {
              parameters += ",";
            }
            parameters += paramPair;
          }
          approvedDispItems.setCurrentValue(paramsIndex, parameters);

          // Items whose dNumFolders is missing, blank, unparsable (read as 0) or 1 skip the check,
          // so their two added columns stay empty.
          if (numFoldersIndex >= 0)
          {
            String dNumFolders = approvedDispItems.getStringValue(numFoldersIndex);
            if (dNumFolders != null && dNumFolders.trim().length() > 0)
            {
              int numFolders = NumberUtils.parseInteger(dNumFolders, 0);
              if (numFolders > 1)
              {
                String dispAction = approvedDispItems.getStringValue(dispActionIndex);
                // A dDispAction given in the request overrides the row's own action for this
                // check.
                if (dispActionForCat != null && dispActionForCat.length() > 0)
                {
                  dispAction = dispActionForCat;
                }
                String categoryID = approvedDispItems.getStringValue(categoryIndex);
                // Per-item binder: the request's original local data, then the row's values on
                // top, then the chosen category and action, so the row and request values win over
                // the original copy.
                DataBinder binder = new DataBinder();
                binder.setLocalData(originalProperties);
                binder.m_localData.putAll(approvedDispItems.getCurrentRowProps());
                binder.putLocal("dCategoryID", categoryID);
                binder.putLocal("dDispAction", dispAction);
                RmaDispositionsHandler.checkForLongestHeldDispositionInfo(binder, externalSourceName, dispActionsServiceList, customActions, m_service, m_workspace, m_rmaHandler);
                String doNotPerformThisDispAction = binder.getLocal("doNotPerformThisDispAction");
                // Only values that the check actually set are copied back into the row's added
                // columns.
                if (doNotPerformThisDispAction != null)
                {
                  approvedDispItems.setCurrentValue(doNotPerformThisDispActionIndex, doNotPerformThisDispAction);
                }
                String deleteRecordFolderLinks = binder.getLocal("deleteRecordFolderLinks");
                if (deleteRecordFolderLinks != null)
                {
                  approvedDispItems.setCurrentValue(deleteRecordFolderLinksIndex, deleteRecordFolderLinks);
                }
              }
            }
          }
          approvedDispItems.next();
        }
      }


      // Rename dDocName column to idKey
      boolean useLongKeyName = isUseLongKeyName(externalSourceName);
      String docKeyName = "dDocName";
      if(useLongKeyName)
      {
        docKeyName = "dLongName";
      }
      // After the rename the item key column is idKey whichever source column was used, so callers
      // need not know the key mode.
      approvedDispItems.renameField(docKeyName, "idKey");


      // Append the dLocalParameters column
      DataResultSet actionsList = SharedObjects.getTable("DispositionActionsList");
      // QdispInfo is run with m_binder, which must still hold dDispositionID; a missing result or
      // a missing dDispAction stops the method.
      ResultSet rset = m_workspace.createResultSet("QdispInfo", m_binder);
      if (rset == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaNotExistDispositionInfo", null, dispID));
      }
      String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
      if (dispAction == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaDispositionActionNotDefined", null, dispID));
      }
      String localParameters = "";
      // findRow matches on column 0; when the action is absent, every row gets an empty
      // dLocalParameters.
      if (actionsList.findRow(0, dispAction) != null)
      {
        localParameters = ResultSetUtils.getValue(actionsList, "dLocalParameters");
      }
      Vector extraFieldList = new Vector();
      FieldInfo fi = new FieldInfo();
      fi.m_name = "dLocalParameters";
      fi.m_type = 6;
      extraFieldList.setSize(1);
      extraFieldList.setElementAt(fi, 0);
      // appendFields assigns fi.m_index, which the loop uses as the column index.
      approvedDispItems.appendFields(extraFieldList);
      // Every row gets the same value, since it depends only on the disposition, not on the item.
      for (approvedDispItems.first(); approvedDispItems.isRowPresent(); approvedDispItems.next())
      {
        approvedDispItems.setCurrentValue(fi.m_index, localParameters);
      }
      approvedDispItems.first();

      // hasMore mirrors isCopyAborted on the result set, letting a caller fetch further blocks
      // limited by MaxQueryRows.
      m_binder.putLocal("hasMore", (approvedDispItems.isCopyAborted()) ? "true" : "false");
    }
    catch (DataException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102") ;// dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage); 
      throw ex;
    }
    catch (ServiceException ex)
    {
      errorMessage = LocaleResources.localizeMessage(ex.getMessage(), m_service);
      m_binder.putLocal ("ermStatusCode", "102") ; // dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      errorMessage = ex.getMessage();
      m_binder.putLocal ("ermStatusCode", "102") ;// dispose
      m_binder.putLocal ("ermStatusMessage",errorMessage);
      throw ex;
    }
    finally
    {
      if(numberOfItems > 0)
      {
        m_ermHandler.updateExternalBatchStatusRow(taskID, "complete",System.currentTimeMillis(), errorMessage, numberOfItems);
      }
    }
    m_binder.putLocal ("ermStatusCode", "0");
  }
    
  /**
   * Writes a manifest and, for each external record, one metadata file and one data file per
   * parent path into zos, and returns the dID and key of each archived record. Records whose data
   * file cannot be found or written are added to returnedErrorRS as key, "101" and message, and
   * the loop moves on to the next record. It returns an empty list when there is nothing to
   * export.
   */
  public DataResultSet exportExternalRecordsToZipFileWithDataAndBatchErrors (ZipOutputStream zos, 
      String tempFilePath, 
      DataResultSet docInfoRS, 
      DataResultSet extRecordList, 
      String archiveFormat, 
      String dataZipFilePath, 
      HashMap fileNameList,
      boolean useLongKeyName,
      DataResultSet returnedErrorRS)
  {
    String docKeyName = "dDocName";
    if(useLongKeyName)
    {
      docKeyName = "dLongName";
    }
    // The second column follows the key mode, so the returned list uses the same key name as
    // extRecordList.
    DataResultSet externalArchiveList = new DataResultSet(new String[] { "dID", docKeyName});
    if (extRecordList == null || extRecordList.isEmpty())
    {
      return externalArchiveList;
    }

    try
    {
      Vector extraFieldList = new Vector();
      FieldInfo fi = new FieldInfo();
      fi.m_name = "xRecordPath";
      fi.m_type = 6;
      extraFieldList.setSize(1);
      extraFieldList.setElementAt(fi, 0);
      // Adds xRecordPath to the caller's result set in place; each parent path is written into it
      // before that path's metadata file is produced.
      extRecordList.appendFields(extraFieldList);

      int idIndex = ResultSetUtils.getIndexMustExist(extRecordList, "dID");
      int keyIndex = ResultSetUtils.getIndexMustExist(extRecordList, docKeyName);
      int pathIndex = ResultSetUtils.getIndexMustExist(extRecordList, "xRecordPath");
      DataBinder docData = new DataBinder();
      File tempFile = new File(tempFilePath);

      docData.addResultSet("manifest",docInfoRS);
      // The single temp file is reused for the manifest, every metadata file and every data file,
      // so each must be added to the archive before the next one is written over it.
      ResourceUtils.serializeDataBinder("", tempFilePath, docData, true, false);
      RecordsProcessingUtils.rmaAddFileToArchive("", "manifest.hda", tempFile, zos);
      // The data zip is read once into a table of entries, looked up below by the file name
      // recorded for each item.
      Hashtable zipFileContents = RmaZipFunctions.readZipFile(dataZipFilePath);

      String idKey = "";
      for (extRecordList.first(); extRecordList.isRowPresent(); extRecordList.next())
      {
        String errorMessage = null;
        try
        {
          // Reset for each record so an earlier record's error is not reported again.
          errorMessage = null;
          idKey = extRecordList.getStringValue(keyIndex);
          String itemKey = idKey;
          // fileNameList maps item key to the file name inside the data zip; a missing or empty
          // name, or a name not found in the zip, becomes an error row instead of an archive
          // entry.
          String oldFileName = (String)fileNameList.get(itemKey);
          if (oldFileName == null || oldFileName.length() == 0)
          {
            errorMessage = LocaleResources.getString("csErmArchiveMissingFileForItem", null, idKey);
          }else
          {
            ZipEntry entry = (ZipEntry)zipFileContents.get(oldFileName);
            if (entry == null)
            {
              errorMessage = LocaleResources.getString("csErmArchiveMissingNamedFile", null, oldFileName, idKey);
            }else
            {
              oldFileName = entry.getName();
            }
          }

          if (errorMessage == null)
          {
            String fileKey = extRecordList.getStringValue(idIndex);
            String extension = "";
            int index = oldFileName.lastIndexOf('.');
            int slashIndex = oldFileName.lastIndexOf('/');
            int backSlashIndex = oldFileName.lastIndexOf('\\');
            // The extension is taken only from a dot after the last '/' or '\'; "docs/report.PDF"
            // gives ".PDF", while "dir.v2/file" gives "".
            if (index >= 0 && index > slashIndex && index > backSlashIndex)
            {
              extension = oldFileName.substring(index);
            }

            Vector pathList = m_rmaHandler.rmaGetParentPathList(extRecordList);
            int numPaths = pathList.size();
            int recordCounter = 1;
            for (int i = 0; i < numPaths; ++i)
            {
              String curPath = (String)pathList.elementAt(i);
              extRecordList.setCurrentValue(pathIndex, curPath);

              // One pair of files per parent path: with dID 42, extension ".PDF" and two paths,
              // the names are "42_1.PDF" and "42_2.PDF", and each metadata name adds ".extmeta."
              // plus archiveFormat and is lowercased, such as "42_1.pdf.extmeta.xml" for
              // archiveFormat "xml".
              String fileName = fileKey + "_" + recordCounter + extension;
              String metaFileName = fileName + ".extmeta." + archiveFormat;
              metaFileName = metaFileName.toLowerCase();
              // The metadata reflects the current row, including the path set just above, so it
              // must be written before the next path replaces the value.
              m_rmaCommonHandler.rmaWriteMetadataForZipArchive(extRecordList, tempFile, true, archiveFormat);
              RecordsProcessingUtils.rmaAddFileToArchive("", metaFileName, tempFile, zos);

              // The data file is extracted again for each path, because the temp file was just
              // overwritten by the metadata.
              ZipFunctions.extractFileFromZip(dataZipFilePath, oldFileName, tempFilePath);
              RecordsProcessingUtils.rmaAddFileToArchive("", fileName, tempFile, zos);
              ++recordCounter;
            }
            // A record is listed as archived only once all its paths were written, and then only
            // once.
            Vector row = new Vector();
            row.add(fileKey);
            row.add(idKey);
            externalArchiveList.addRow(row);
          }
        }catch(Exception e)
        {
          // Any failure while archiving a record becomes that record's error row, using the last
          // key read.
          errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
        }
        if (errorMessage != null)
        {
          Vector row = new Vector();
          row.add(idKey);
          row.add("101");
          row.add(errorMessage);
          returnedErrorRS.addRow(row);
        }
      }
    }
    catch (Exception e)
    {
    }
    
    return externalArchiveList;
  }
  
  
  public void  extractCompletedListFromExternalArchive() 
  {
    try
    {
      // Each string holds a serialized data binder; when present it is parsed and its result set
      // of the same name is copied into m_binder.
      String completedListStr = m_binder.getLocal("dispositionCompletedListStr");
      if (completedListStr != null)
      {
        DataBinder tempBinder = new DataBinder();
        tempBinder.receive(new BufferedReader(new java.io.StringReader(completedListStr)));
        DataResultSet dispositionCompletedList = (DataResultSet)tempBinder.getResultSet("dispositionCompletedList");
        // A string whose binder lacks the expected result set adds nothing, and any result set
        // already in m_binder under that name is kept.
        if(dispositionCompletedList != null)
        {
          m_binder.addResultSet( "dispositionCompletedList", dispositionCompletedList);
        }
      }
      String errorsListStr = m_binder.getLocal("dispositionErrorsStr");
      if (errorsListStr != null)
      {
        DataBinder tempBinder = new DataBinder();
        tempBinder.receive(new BufferedReader(new java.io.StringReader(errorsListStr)));
        DataResultSet dispositionErrors = (DataResultSet)tempBinder.getResultSet("dispositionErrors");
        if(dispositionErrors != null)
        {
          m_binder.addResultSet( "dispositionErrors", dispositionErrors);
        }
      }
    }
    catch(IOException ex )
    {
      
    }
  }
}
