/*
 * Lets an external repository drive records-disposition work: it uploads a disposition archive for
 * a scheduled batch to process, marks items as completed or failed for a disposition, looks up an
 * item's lifecycle, and polls for pending work or a scheduled task's outcome. Each public service
 * method reads its inputs from the shared request binder m_binder, checks them, and then runs
 * queries through m_workspace or sub-services through m_service. Each one finishes by writing
 * ermStatusCode: "0" on success, or "101"/"102" with an ermStatusMessage before rethrowing.
 * updateDispositionState is the shared step that writes per-item retention step state, swapping
 * the binder's local data in for each row.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.util.IdcMessage;
import zendatra.zip.ZipFunctions;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import norrano.RecordsProcessingUtils;
import norrano.RmaCommonHandler;
import norrano.RmaDispositionsHandler;

public class AdapterOrigHandler extends ServiceHandler
{
  /**
   * Schedules the external batch task and manages batch status rows; it is null until assigned,
   * and the upload and mark methods dereference it without a check.
   */
  protected ErmHandler m_ermHandler = null;
  /**
   * Supplies the external source name that every service method reads first; none of them checks
   * it for null.
   */
  protected AdapterCommonHandler m_adapterCommonHandler = null;
  /**
   * Resolves the source-specific ContentRetentionSteps table name that updateDispositionState
   * writes to.
   */
  protected RmaCommonHandler m_rmaCommonHandler = null;
  /**
   * Used here only to confirm that a disposition's action is an archive action before an upload is
   * accepted.
   */
  protected RmaDispositionsHandler m_dispositionsHandler = null;

  /**
   * uploadExternalArchive
   * Uploads the compressed archive file and creates a scheduled task for
   * wwExternalBatch to process the request.
   */

  public void uploadExternalArchive()
    throws DataException, ServiceException
  {
    // The disposition, result-set and archive checks all run before the uploaded archive is
    // renamed, so those failures leave the upload where it arrived.
    try
    {
      // The same batch type is stored in the batch data and passed when scheduling, so the
      // wwExternalBatch task and its saved binder name the same kind of work.
      String batchType = "uploadArchive";
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();
      String dispID = m_binder.getLocal("dDispositionID");
      DataResultSet dispositionCompletedList = (DataResultSet) m_binder.getResultSet("dispositionCompletedList");
      DataResultSet dispositionErrors = (DataResultSet) m_binder.getResultSet("dispositionErrors");

      // A missing dDispositionID and an empty one are rejected alike.
      if ( (dispID == null) || (dispID.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dDispositionID"));
      }
      // At least one list must be sent. When only errors come in, an empty completed list with a
      // single idKey column is substituted, so later steps such as updateDispositionState simply
      // loop zero times over it.
      if ( (dispositionCompletedList == null && dispositionErrors == null))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dispositionCompletedList"));
      }

      if ( (dispositionCompletedList == null))
      {
        dispositionCompletedList = new DataResultSet(new String[]
          {"idKey"});
      }
      FieldInfo finfo = new FieldInfo();
      String fieldName = "idKey";
      // getFieldInfo returns false when the column is absent. The substituted list always has
      // idKey, so this rejects only a caller-supplied list that lacks it.
      if (!dispositionCompletedList.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "dispositionCompletedList", fieldName));
      }

      ResultSet rset;
      // QdispInfo takes its parameters from m_binder. No row means the requested disposition is
      // unknown.
      rset = m_workspace.createResultSet("QdispInfo", m_binder);
      if ( (rset == null) || rset.isEmpty())
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csRmaNotExistDispositionInfo", null, dispID));
      }

      // A null action skips the archive check and is recorded in the batch data as an empty
      // string. A non-null action that is not an archive action is refused.
      String dispAction = ResultSetUtils.getValue(rset, "dDispAction");
      if (dispAction != null)
      {
        if (!m_dispositionsHandler.isArchiveAction(dispAction))
        {
          throw new ServiceException(LocaleUtils.encodeMessage(
            "csErmInvalidDispositionForService", null, dispAction));
        }
      }
      else
      {
        dispAction = "";
      }

      String archiveFile;
      // The request carries the file name in archiveFile and the server-side location of the
      // uploaded content in archiveFile:path; both must be non-empty.
      archiveFile = m_binder.getLocal("archiveFile");
      String archiveFilePath;
      archiveFilePath = m_binder.getLocal("archiveFile:path");
      if ( (archiveFile == null) || (archiveFile.length() == 0) ||
          (archiveFilePath == null) || (archiveFilePath.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "archiveFile"));
      }

      DataBinder indexBinder;
      // Only index.hda is read from the archive at this point. Its FileMap result set must exist,
      // hold at least one row, and carry the filename and idKey columns; otherwise the upload is
      // refused before the file is moved.
      indexBinder = ZipFunctions.extractFileAsDataBinder(archiveFilePath,
        "index.hda");
      if (indexBinder == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csErmFailToLoadFileMapResultSet", null));
      }

      DataResultSet docRS = (DataResultSet) indexBinder.getResultSet("FileMap");
      if (docRS == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csErmArchiveMissingFileMapResultSet", null));
      }
      if (docRS.isEmpty())
      {
        throw new ServiceException(LocaleUtils.
                                   encodeMessage("csErmArchiveHasEmptyFileMapResultSet",
          null));
      }

      fieldName  = "filename";
      if (!docRS.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "FileMap", fieldName));
      }
      fieldName  = "idKey";
      if (!docRS.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "FileMap", fieldName));
      }

      // Move the uploaded archive to a new unique name in the temp directory
      String newArchiveFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
      // The batch binder records the renamed path rather than the original one, so the scheduled
      // task reads the file from its new location.
      FileUtils.renameFile(archiveFilePath, newArchiveFilePath);

      Report.trace("urm", "Uploading external", null);
      // dBinder is the batch's own data, saved under the task ID for the wwExternalBatch task. It
      // carries the source, disposition, action, archive location and the completed list.
      DataBinder dBinder = new DataBinder();
      dBinder.putLocal("dSource", extSourceName);
      dBinder.putLocal("batchType", batchType);
      dBinder.putLocal("archiveFile", archiveFile);
      dBinder.putLocal("archiveFile:path", newArchiveFilePath);
      dBinder.putLocal("dispID", dispID);
      dBinder.putLocal("dispAction", dispAction);
      dBinder.addResultSet("dispositionCompletedList", dispositionCompletedList);

      // Errors are attached only when the list is non-empty. Its column checks run after it is
      // added to dBinder, but before the task is scheduled or the data saved, so a failure here
      // schedules nothing.
      if (dispositionErrors != null &&
        (!dispositionErrors.isEmpty()))
      {
        dBinder.addResultSet("dispositionErrors", dispositionErrors);
        Report.trace("urm", "Uploading external - Adding disposition errors",
                     null);

        fieldName = "idKey";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }
        fieldName  = "errorMessage";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }
      }

      Report.trace("urm", "Uploading external - scheduling the task", null);
      // The task is scheduled first because its returned ID is the name under which the batch data
      // is saved on the next step.
      String taskID = this.m_ermHandler.addScheduledExternalTask(extSourceName,
        "external", "wwExternalBatch",
        batchType, null);

      Report.trace("urm", "Uploading external - Saving batch data", null);
      ErmHandler.saveExternalBatchDataBinder(taskID, dBinder);

      // Every completed item is put in state P for this disposition. Rows without a dID get one
      // resolved from idKey inside updateDispositionState.
      updateDispositionState(m_workspace,
                             extSourceName, dispID, dispositionCompletedList,
                             "P", "idKey", null);

      // dTaskID is returned only when non-empty; a caller can then pass it to checkTaskStatus to
      // poll the batch.
      if ( (taskID != null) && (taskID.length() > 0))
      {
        Report.trace("urm", "Uploading external - putting task id to local binder", null);
        m_binder.putLocal("dTaskID", taskID);
      }

      //update disp state
      HashMap errorMessageList = new HashMap();
      // The idKey-to-message map lets updateDispositionState attach each row's message; a
      // duplicate idKey keeps the last message read. An empty errors list loops zero times and
      // updates nothing.
      if (dispositionErrors != null)
      {
        for (dispositionErrors.first(); dispositionErrors.isRowPresent();
          dispositionErrors.next())
        {
          String errorMessage = ResultSetUtils.getValue(dispositionErrors,
            "errorMessage");
          String idKey = ResultSetUtils.getValue(dispositionErrors, "idKey");
          errorMessageList.put(idKey, errorMessage);
        }

        updateDispositionState(m_workspace,
                               extSourceName, dispID, dispositionErrors, "E",
                               "idKey", errorMessageList);
        Report.trace("urm",
                     "Uploading external - updated dispositon state",
                     null);
      }
    }
    catch (DataException e)
    {
      // Each failure path records status 101 and a message before rethrowing. Data and service
      // messages are localized against m_service, while a runtime message is passed on unchanged.
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }

    // This is reached only when no exception escaped; 0 signals success to the caller.
    m_binder.putLocal("ermStatusCode", "0");
  }

  /**
   * updateDispositionState
   * Updates the retention step state of the content item of each row
   * for the given disposition.
   *
   * @param ws
   * @param extSourceName
   * @param dispID
   * @param dataRS
   * @param actionState
   * @param docKeyName
   * @param errorMessageList
   * @throws DataException
   * @throws ServiceException
   */
  public void updateDispositionState(Workspace ws, String extSourceName,
                                     String dispID, DataResultSet dataRS,
                                     String actionState,
                                     String docKeyName,
                                     HashMap errorMessageList)
    throws DataException, ServiceException
  {
    // props is built once and reused for every row. dDispositionID and dActionState are set here,
    // and per-row keys such as dID, tableName and dErrorMessage are added inside the loop; they
    // stay set for later rows unless overwritten.
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dDispositionID", dispID);
    props.put("dActionState", actionState);

    // The key-name choice is made once per call and passed to the key conversion for rows that
    // lack a dID.
    boolean useDLongName = isUseLongKeyName(extSourceName);

    for (dataRS.first(); dataRS.isRowPresent(); dataRS.next())
    {
      // For each row, its columns temporarily become the binder's whole local data, so queries and
      // the conversion that read m_binder see that row. The finally block puts the saved reference
      // back whether the row succeeds or throws.
      Properties oldLocalData = m_binder.getLocalData();
      try
      {
        m_binder.m_localData.clear();
        Properties currentRow = dataRS.getCurrentRowProps();
        m_binder.m_localData.putAll(currentRow);

        // The dID is taken from the row when present; otherwise idKey is converted. A failed
        // conversion is only logged, and the row still proceeds with whatever m_binder.get returns
        // for dID.
        String dID = m_binder.getLocal("dID");
        // The key is read from the column named by docKeyName, for example dLongName when called
        // from markSelectedItemsDispAction. It is stored under idKey because the conversion call
        // is told to read that key.
        String idKey = ResultSetUtils.getValue(dataRS, docKeyName);
        m_binder.putLocal("idKey", idKey);

        if ( (dID == null) || (dID.length() == 0))
        {
          try
          {
            convertExternalMappedKeyToNameAnddID(extSourceName,
              useDLongName,
              "idKey", true);
          }
          catch (ServiceException se)
          {
            Report.error("rma", se,
                         new IdcMessage("csRmaUnbleToCovertToMappedKey",
                                        idKey));
          }
          dID = m_binder.get("dID");
        }
        String errorMessage = "";
        // Any state other than C uses this query. For example, upload calls with "P", so this
        // query runs with dActionState P.
        String query = "UcontentDispositionActionFailed";

        // The table name is resolved for the source and stored in props, so the queries below
        // address that source's retention step table.
        String tableName = m_rmaCommonHandler.setTableNameEx(
          "ContentRetentionSteps",
          extSourceName, "RS");

        props.put("tableName", tableName);

        if (errorMessageList != null)
        {
          errorMessage = (String) errorMessageList.get(idKey);
        }

        // State C switches to UmarkCompleteRetentionStep and supplies the current time as an
        // ODBC-formatted date.
        if (actionState.equals("C"))
        {
          Date currentDate = new Date();
          query = "UmarkCompleteRetentionStep";
          props.put("currentDate", LocaleUtils.formatODBC(currentDate));
        }

        // A non-empty message for this row's key forces state E and stores the message.
        // actionState is a method-local variable, so once it becomes E it stays E for the rows
        // that follow in this call.
        if (errorMessage != null && errorMessage.length() > 0)
        {
          actionState = "E";
          props.put("dActionState", actionState);
          props.put("dErrorMessage", errorMessage);
        }
        props.put("dID", dID);
        ws.execute(query, args);

        // Only rows still in state C get a second update, UpreviousActionPendingContent, run with
        // the same parameters.
        if (actionState.equals("C"))
        {
          ws.execute("UpreviousActionPendingContent", args);
        }
      }
      finally
      {
        m_binder.setLocalData(oldLocalData);
      }
    }

  }

  /**
   * markSelectedItemsDispAction
   * @throws ServiceException
   * @throws DataException
   */
  public void markSelectedItemsDispAction()
    throws DataException, ServiceException
  {
    // errorMessage and both task IDs are declared outside the try so the finally block can close
    // the batch status rows with them.
    String errorMessage = "";
    String taskIDCompleted = "";
    String taskIDErrors = "";

    int numberOfItemsCompleted = 0;
    int numberOfItemsErrors = 0;

    DataResultSet dispositionCompletedList = null;
    DataResultSet dispositionErrors = null;

    try
    {
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();

      String dispID = m_binder.getLocal("dDispositionID");
      dispositionCompletedList = (DataResultSet) m_binder.getResultSet("dispositionCompletedList");
      dispositionErrors = (DataResultSet) m_binder.getResultSet("dispositionErrors");
      numberOfItemsCompleted = m_ermHandler.getNumberofItemsInBatch("dispositionCompletedList", m_binder);
      numberOfItemsErrors = m_ermHandler.getNumberofItemsInBatch("dispositionErrors", m_binder);

      // Status rows are created before any validation, so the finally block closes them even when
      // a check below throws. They exist only for non-empty lists, and the finally block tests the
      // same counts before updating.
      if (numberOfItemsCompleted > 0)
      {
        taskIDCompleted = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "dispositionComplete", 0);
      }

      if (numberOfItemsErrors > 0)
      {
        taskIDErrors = m_ermHandler.addExternalBatchStatusRow(null, extSourceName, "dispositionErrors", 0);
      }

      if ( (dispID == null) || (dispID.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dDispositionID"));
      }
      if ( (dispositionCompletedList == null && dispositionErrors == null))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dispositionCompletedList"));
      }

      if ( (dispositionCompletedList == null))
      {
        dispositionCompletedList = new DataResultSet(new String[]
          {"idKey"});
      }
      FieldInfo finfo = new FieldInfo();
      String fieldName = "idKey";
      if (!dispositionCompletedList.getFieldInfo(fieldName, finfo))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmResultSetMissingRequiredField", null,
                                             "dispositionCompletedList", fieldName));
      }

      // The source determines the lookup. Long names use the column dLongName and the query source
      // name plus QexternalItemByLongName; otherwise the column is dDocName and the query is
      // source name plus QexternalItemByName. For a source named Foo, that gives
      // FooQexternalItemByName.
      boolean useLongKeyName = isUseLongKeyName(extSourceName);

      String queryName = extSourceName + "QexternalItemByName";
      String docKeyName = "dDocName";
      if (useLongKeyName)
      {
        queryName = extSourceName + "QexternalItemByLongName";
        docKeyName = "dLongName";
      }

      String[] resultSetParams = new String[]
        {docKeyName};
      // This renames the column in the caller's own result set, so from here on its key column is
      // named docKeyName. createResultSetFromResultSet reads that column through resultSetParams.
      dispositionCompletedList.renameField("idKey", docKeyName);

      DataResultSet externalRecordList = AdapterUtils.
        createResultSetFromResultSet(
        m_workspace, dispositionCompletedList, resultSetParams, queryName);

      FieldInfo fi = new FieldInfo();
      String requestDate = null;
      // Only the first row's dMarkCompleteDate is consulted. When it is non-empty, it goes into
      // the binder and the UseMarkCompleteDate condition is set for the sub-service.
      dispositionCompletedList.first();
      if(dispositionCompletedList.getFieldInfo("dMarkCompleteDate", fi) && dispositionCompletedList.isRowPresent())
      {
        requestDate = ResultSetUtils.getValue(dispositionCompletedList, "dMarkCompleteDate");
        if (requestDate != null && requestDate.length() > 0)
        {
          m_binder.putLocal("dMarkCompleteDate", requestDate);
          m_service.setConditionVar("UseMarkCompleteDate", true);
        }
      }

      // The sub-service runs against the same binder and receives the looked-up items as
      // ExternalRecordList.
      m_binder.addResultSet("ExternalRecordList", externalRecordList);
      m_service.executeService("MARK_SELECTED_ITEMS_DISP_ACTION_SUB");

      // Errors follow the same path as completed items: column checks, rename, and lookup through
      // queryName. The message map is keyed by the renamed column, and updateDispositionState
      // reads docKeyName from externalErrorList rows to find each message.
      if (dispositionErrors != null &&
        (!dispositionErrors.isEmpty()))
      {
        fieldName = "idKey";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }
        fieldName  = "errorMessage";
        if (!dispositionErrors.getFieldInfo(fieldName, finfo))
        {
          throw new ServiceException(LocaleResources.
                                     getString("csErmResultSetMissingRequiredField", null,
                                               "dispositionErrors", fieldName));
        }

        dispositionErrors.renameField("idKey", docKeyName);

        DataResultSet externalErrorList = AdapterUtils.
          createResultSetFromResultSet(
          m_workspace, dispositionErrors, resultSetParams, queryName);

        //update disp state
        HashMap errorMessageList = new HashMap();
        for (dispositionErrors.first(); dispositionErrors.isRowPresent();
             dispositionErrors.next())
        {
          errorMessage = ResultSetUtils.getValue(dispositionErrors,
            "errorMessage");
          String idKey = ResultSetUtils.getValue(dispositionErrors, docKeyName);
          errorMessageList.put(idKey, errorMessage);
        }

        updateDispositionState(m_workspace,
                               extSourceName, dispID, externalErrorList, "E",
                               docKeyName, errorMessageList);

      }
    }
    catch (DataException e)
    {
      // errorMessage is passed by the finally block to the batch status rows. It is set here on
      // failure and is also assigned inside the error loop above.
      errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", errorMessage);
      throw e;
    }
    catch (ServiceException e)
    {
      errorMessage = LocaleResources.localizeMessage(e.getMessage(), m_service);
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", errorMessage);
      throw e;
    }
    catch (RuntimeException e)
    {
      errorMessage = e.getMessage();
      m_binder.putLocal("ermStatusCode", "101");
      m_binder.putLocal("ermStatusMessage", errorMessage);
      throw e;
    }
    finally
    {
      // Both status rows are marked complete with the current time and their item counts, whether
      // the call succeeded or threw.
      if (numberOfItemsCompleted > 0)
      {
        ErmHandler.updateExternalBatchStatusRow(taskIDCompleted, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsCompleted);
      }

      if (numberOfItemsErrors > 0)
      {
        ErmHandler.updateExternalBatchStatusRow(taskIDErrors, "complete", System.currentTimeMillis(), errorMessage, numberOfItemsErrors);
      }
    }

    // Reached only without an exception; 0 reports success.
    m_binder.putLocal("ermStatusCode", "0");
  }

  /**
   * getLifecycleForExternalItem
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void getLifecycleForExternalItem()
    throws DataException, ServiceException
  {
    try
    {
      // The requested idKey is first mapped to the source's external key and then converted to
      // name and dID in the binder, before the sub-service runs against that same binder. Failures
      // here report status 102.
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();
      setKeyValueToExternalMappedKey(extSourceName, m_binder.getLocal("idKey"));
      convertExternalMappedKeyToNameAnddID(extSourceName);

      m_service.executeService("GET_LIFECYCLE_FOR_EXTERNAL_ITEM_SUB");
    }
    catch (DataException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }
    m_binder.putLocal("ermStatusCode", "0");

  }

  /**
   * checkPendingExternalTask
   * Sets hasTask to tell whether the external source has a pending task
   * for the requested action.
   */
  public void checkPendingExternalTask()
    throws DataException, ServiceException
  {

    try
    {
      String extSourceName = m_adapterCommonHandler.getExternalSourceName();
      String action = m_binder.getLocal("dAction");
      String lastDate = m_binder.getLocal("beginDate");


      if ( (action == null) || (action.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dAction"));
      }

      // beginDate defaults to "0" and must parse as a long. It is only validated, never passed to
      // the checks below; a value such as "abc" is rejected.
      if ( (lastDate == null) || (lastDate.length() == 0))
      {
        lastDate = "0";
      }

      try
      {
        Long.parseLong(lastDate);
      }
      catch (NumberFormatException e)
      {
        throw new ServiceException(LocaleResources.getString(
          "csErmExternalParameterInvalidNumber",
          null, "beginDate", lastDate));
      }

      // The action name is matched case-insensitively. Freeze and UnFreeze share one check, with
      // "1" and "0" respectively. hasTask is always "true" or "false", and any other action is
      // rejected.
      if (action.equalsIgnoreCase("Disposition"))
      {
        String hasTask = hasApprovedDispositions(extSourceName) ? "true" :
                         "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else if (action.equalsIgnoreCase("Freeze"))
      {
        String hasTask = hasExternalFreezeActions(extSourceName, "1") ? "true" :
                         "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else if (action.equalsIgnoreCase("UnFreeze"))
      {
        String hasTask = hasExternalFreezeActions(extSourceName, "0") ? "true" :
                         "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else if (action.equalsIgnoreCase("Search"))
      {
        String hasTask = hasExternalSearchTask(extSourceName) ? "true" : "false";
        m_binder.putLocal("hasTask", hasTask);
      }
      else
      {
        throw new ServiceException(LocaleResources.getString(
          "csErmExternalParameterContainsInvalidValue",
          null, "dAction", action));
      }
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }

    m_binder.putLocal("ermStatusCode", "0");
  }

  /**
   * checkTaskStatus
   */
  public void checkTaskStatus()
    throws DataException, ServiceException
  {
    try
    {
      // Called only for its effect; the returned name is discarded.
      m_adapterCommonHandler.getExternalSourceName();
      String taskID = m_binder.getLocal("dTaskID");
      if ( (taskID == null) || (taskID.length() == 0))
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmExternalParameterMissing", null,
                                             "dTaskID"));
      }
      // markTaskOld defaults to false when absent or empty.
      String markTaskOldStr = m_binder.getLocal("markTaskOld");
      boolean markTaskOld = false;
      if (markTaskOldStr != null && markTaskOldStr.length() > 0)
      {
        markTaskOld = StringUtils.convertToBool(markTaskOldStr, false);
      }

      boolean isComplete = false;
      boolean batchFailure = false;
      String scheduleQuery = "QscheduledTask";
      ResultSet rset;
      // QscheduledTask reads dTaskID from m_binder. No row means the task ID is unknown.
      rset = m_workspace.createResultSet(scheduleQuery, m_binder);
      if (!rset.isRowPresent())
      {
        throw new ServiceException(LocaleResources.
                                   getString("csErmTaskIdNotExist", null, taskID));
      }

      rset.first();
      // Status C means complete and F means complete with a batch failure. Any other status leaves
      // isTaskCompleted "false" and skips the error lookup.
      String dStatus = ResultSetUtils.getValue(rset, "dStatus");
      if (dStatus.equalsIgnoreCase("C"))
      {
        isComplete = true;
      }
      else if (dStatus.equalsIgnoreCase("F"))
      {
        isComplete = true;
        batchFailure = true;
      }

      String isTaskCompletedString = isComplete ? "true" : "false";
      m_binder.putLocal("isTaskCompleted", isTaskCompletedString);

      //if task is complete, check whether there is any error
      //if yes, return the errorList result set
      if (isComplete)
      {
        boolean hasError = false;

        // Only the first history row is read; its dOutData is parsed as comma-separated
        // properties.
        String scheduleHistoryQuery = "QallScheduledTaskHistory";

        rset = m_workspace.createResultSet(scheduleHistoryQuery, m_binder);

        if (rset.isRowPresent())
        {
          rset.first();
          String dOutData = ResultSetUtils.getValue(rset, "dOutData");
          //parse the task output into properties

          Properties prop = RecordsProcessingUtils.parseStringToProperties(
            dOutData,
            ",", true);
          String hasErrorValue = prop.getProperty("hasError");
          String batchErrorMessage = prop.getProperty("batchErrorMessage");

          if (hasErrorValue != null)
          {
            // Only the first character counts. For example, "true" gives "t" and marks an error,
            // "1" marks an error, and "false" does not.
            hasErrorValue = hasErrorValue.substring(0, 1);
            if (hasErrorValue.equals("1") ||
              hasErrorValue.equalsIgnoreCase("T"))
            {
              hasError = true;
            }
          }

          // batchErrorMessage is returned only for a task whose status was F.
          if(batchFailure && batchErrorMessage != null)
          {
              m_binder.putLocal("batchErrorMessage", batchErrorMessage);
          }
        }

        String hasErrorString = hasError ? "true" : "false";
        m_binder.putLocal("hasError", hasErrorString);

        if (hasError)
        {
          // Error details sit in a separate saved binder named after the task, so task 42 reads
          // "42.errors". Its batchErrorList is returned as errorList only when present.
          DataBinder dBinder = ErmHandler.loadExternalBatchDataBinder(taskID +
            ".errors");
          DataResultSet batchErrorList = (DataResultSet) dBinder.getResultSet(
            "batchErrorList");
          if(batchErrorList!=null)
          {
              m_binder.addResultSet("errorList", batchErrorList);
          }
        }
      }

      if(markTaskOld)
      {
        // The mark runs last, only when requested, after the status and errors have been read into
        // the binder.
        markTaskOld();
      }
    }
    catch (ServiceException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.
        getMessage(), m_service));
      throw e;
    }
    catch (RuntimeException e)
    {
      m_binder.putLocal("ermStatusCode", "102");
      m_binder.putLocal("ermStatusMessage", e.getMessage());
      throw e;
    }
    m_binder.putLocal("ermStatusCode", "0");
  }

}
