/*
 * Tracks transfer status for external physical items and packages pending items into a folio that
 * is checked in as a content revision. validateIrmtData checks request fields and sets
 * xdIrmtStatus from status changes, while moveExternalItemToIrmt and approveIrmtRequestItems write
 * status values through workspace queries. checkinIrmtWorkflowFile gathers item rows, has
 * createIrmtDataFolio build the folio, writes it to a temporary XML file, runs a checkin
 * subservice, then marks the items "W"; with the workflow disabled it only marks them "A".
 * getIrmtWorkflowReviewData reads a folio back and exposes its slot rows with the prefixes
 * stripped. All methods share the service's binder and workspace.
 */
package evvotia;

import folios.FolioDataHelper;
import folios.FolioHandler;
import folios.FolioManager;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.RevisionSpec;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import norrano.RecordsProcessingUtils;
import norrano.RmaEncryption;

public class PcmIrmtHandler extends ServiceHandler
{
  /**
   * Its loadOrCreateNewFolio is called before PcmCommonHandler.getFolioObject fetches the folio
   * binder, so it must be set before createIrmtDataFolio runs.
   */
  protected FolioHandler m_folioHandler = null;

  public void validateIrmtData()
    throws DataException, ServiceException
  {
    // The IsCreate condition decides whether the previous transfer status is looked up below.
    boolean isCreate = m_service.isConditionVarTrue("IsCreate");

    String objectType = m_binder.getLocal("dExtObjectType");
    String districtID = m_binder.getLocal("xdIrmtDistrictID");

    String irmtBox = SharedObjects.getEnvironmentValue("IRMT_ObjectType_Box");
    String irmtFile = SharedObjects.getEnvironmentValue("IRMT_ObjectType_File");

    String skpNumber = m_binder.getLocal("xdIrmtSkpNumber");

    // The unique ID is read from whatever binder field getIrmtEnviromentValue maps the key
    // dCustBoxNumber to, so it can live under a configured field name.
    String urmFieldName = getIrmtEnviromentValue("dCustBoxNumber");
    String irmtUniqueID = m_binder.getLocal(urmFieldName);

    if ((districtID == null) || (districtID.length() == 0))
    {
      m_service.createServiceException(new IdcMessage("csIrmtExternalItemDistirctIDMissing", new Object[0]));
    }

    if ((objectType == null) || (objectType.length() == 0))
    {
      m_service.createServiceException(new IdcMessage("csIrmtExternalItemObjectTypeMissing", new Object[0]));
    }

    // When no ID was supplied, one is generated into that same field and then read again, so the
    // length check below applies to the generated value too.
    if ((irmtUniqueID == null) || (irmtUniqueID.length() == 0))
    {
      PcmCommonHandler.generateObjectNumber(objectType, urmFieldName, m_binder, m_service);
      irmtUniqueID = m_binder.getLocal(urmFieldName);
    }

    // Box IDs are capped at 11 characters; for example, a 12-character ID on a box object is
    // rejected, while file objects have no ID length limit here.
    if ((irmtUniqueID.length() > 11) && (objectType.equals(irmtBox))) 
    {
      m_service.createServiceException(new IdcMessage("csIrmtExternalItemNameInvalid", new Object[0]));
    }

    // SKP number limits depend on the type: 11 characters for boxes and 16 for files, and files
    // also need xdIrmtFileType; other object types skip these checks.
    if (objectType.equals(irmtBox)) {
      if (skpNumber.length() > 11) {
        m_service.createServiceException(new IdcMessage("csIrmtExternalItemSkpNumberInvalid", new Object[0]));
      }
    }
    else if (objectType.equals(irmtFile)) {
      String fileType = m_binder.getLocal("xdIrmtFileType");

      if ((fileType == null) || (fileType.length() == 0))
      {
        m_service.createServiceException(new IdcMessage("csIrmtExternalItemFileTypeMissing", new Object[0]));
      }

      if (skpNumber.length() > 16)
      {
        m_service.createServiceException(new IdcMessage("csIrmtExternalItemSkpNumberInvalid", new Object[0]));
      }

    }

    String irmtTransferStatus = m_binder.getLocal("xdIrmtTransferStatus");
    String irmtTransferStatusOld = "";

    // On an edit, the previous status comes from EXTERNAL_ITEM_INFO_OLD, or from
    // EXTERNAL_DOC_INFO_OLD when the first is absent; on a create it stays empty, so any pending
    // status counts as a change.
    if (!isCreate)
    {
      ResultSet rset = m_binder.getResultSet("EXTERNAL_ITEM_INFO_OLD");

      if (rset == null)
      {
        rset = m_binder.getResultSet("EXTERNAL_DOC_INFO_OLD");
      }

      irmtTransferStatusOld = ResultSetUtils.getValue(rset, "xdIrmtTransferStatus");
    }

    // Status N is set only on a change into PendingTransfer or PendingReturn, and PendingMnt sets
    // A whether or not it changed; for example, an unchanged PendingTransfer status matches
    // neither branch and leaves xdIrmtStatus as it was.
    if ((!irmtTransferStatus.equals(irmtTransferStatusOld)) && ((irmtTransferStatus.equals("PendingTransfer")) || (irmtTransferStatus.equals("PendingReturn"))))
    {
      m_binder.putLocal("xdIrmtStatus", "N");
    }
    else if (irmtTransferStatus.equals("PendingMnt"))
    {
      m_binder.putLocal("xdIrmtStatus", "A");
    }
  }

  /**
   * Acts only when the item has no transfer status yet: with no SKP number it becomes
   * PendingTransfer, and with one it becomes PendingReturn, both with status N.
   */
  public void moveExternalItemToIrmt()
    throws DataException
  {
    Workspace ws = m_service.getWorkspace();

    String dID = m_binder.get("dID");
    String irmtID = m_binder.getAllowMissing("xdIrmtSkpNumber");
    String irmtStatus = m_binder.getAllowMissing("xdIrmtTransferStatus");

    if ((irmtStatus == null) || (irmtStatus.length() == 0))
    {
      if ((irmtID == null) || (irmtID.length() == 0))
      {
        updateExtItemIrmtStatus(dID, "PendingTransfer", "N", ws);
      }
      else
      {
        updateExtItemIrmtStatus(dID, "PendingReturn", "N", ws);
      }
    }
  }

  public void irmtLoadAdminMetaDefinitions()
    throws DataException, ServiceException
  {
    String tablename = "IrmtAdminConfigMetaDefinition";
    // When the shared table is not loaded, nothing is added and no error is raised.
    ResultSet rset = SharedObjects.getTable(tablename);
    if (rset != null)
    {
      m_binder.addResultSet(tablename, rset);
    }
  }

  public void IrmtValidateEnvironment()
    throws DataException, ServiceException
  {
    // The first action parameter names the metadata result set used for validation at the end.
    String strMetaResultSet = m_currentAction.getParamAt(0);

    String fieldName = "dIrmtFtpPd";
    RmaEncryption rcrypt = new RmaEncryption();

    String fieldValue = m_binder.getLocal(fieldName);
    // A non-empty dIrmtFtpPd is replaced in the binder by its RmaEncryption output, so validation
    // and anything saved later see only the encrypted form.
    if ((fieldValue != null) && (fieldValue.length() > 0))
    {
      rcrypt.init(fieldValue);
      fieldValue = rcrypt.encrypt();
      m_binder.putLocal(fieldName, fieldValue);
    }

    boolean useGeneralRequestor = StringUtils.convertToBool(m_binder.getAllowMissing("dUseGeneralIrmtRequestor"), false);
    String generalRequestor = m_binder.getAllowMissing("dIrmtGeneralRequestor");

    // Requestor rules: with the flag off the field is cleared, with it on a given value must be at
    // most 5 characters, and an empty value defaults to "admin".
    if (!useGeneralRequestor)
    {
      m_binder.putLocal("dIrmtGeneralRequestor", "");
    }
    else if ((generalRequestor != null) && (generalRequestor.length() > 0))
    {
      if (generalRequestor.length() > 5)
      {
        String errorMsg = LocaleResources.getString("csIrmtGeneralRequestorLength", m_service);
        throw new ServiceException(errorMsg);
      }
    }
    else
    {
      m_binder.putLocal("dIrmtGeneralRequestor", "admin");
    }

    // Metadata validation runs after the rewrites above, so it checks the encrypted and defaulted
    // values.
    PcmCommonHandler.loadMetaFieldDataTable(strMetaResultSet);
    PcmCommonHandler.validateMetaDataEx(strMetaResultSet, false, m_binder, m_service);
  }

  public void approveIrmtRequestItems()
    throws DataException
  {
    Workspace ws = m_service.getWorkspace();

    String requestID = m_binder.get("dRequestID");

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    queryProps.put("dRequestID", requestID);

    ResultSet rset = ws.createResultSet("QreservationItems", args);

    // The reservation rows are copied into a DataResultSet before the loop, so the updates run
    // while a detached copy is walked rather than the live query result.
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    drset.first();
    while (drset.isRowPresent())
    {
      String dID = ResultSetUtils.getValue(drset, "dID");

      String irmtStatus = ResultSetUtils.getValue(drset, "dIrmtStatus");
      boolean isIrmt = StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dIsIrmt"), false);

      // Only rows flagged dIsIrmt with status N move to A; queryProps backs args, so refilling it
      // each pass gives every update the current row's request, ID, status and date.
      if ((isIrmt) && (irmtStatus.equals("N")))
      {
        String currentDate = LocaleUtils.formatODBC(new Date());

        queryProps.put("dRequestID", requestID);
        queryProps.put("dID", dID);
        queryProps.put("dIrmtStatus", "A");
        queryProps.put("dLastModifiedDate", currentDate);

        ws.execute("UrequestItemIrmtStatus", args);
      }

      drset.next();
    }
  }

  public void checkinIrmtWorkflowFile()
    throws DataException, ServiceException, IOException
  {
    Workspace ws = m_service.getWorkspace();
    ResultSet rset = null;

    String flag = m_currentAction.getParamAt(0);
    // The "update" parameter takes items already in the binder under
    // WORKFLOW_REVIEW_ITEMS_UPDATED, and any other value queries the new workflow items; the copy
    // lets later loops rewind the rows with first().
    boolean isUpdate = flag.equalsIgnoreCase("update");
    if (isUpdate)
    {
      rset = m_binder.getResultSet("WORKFLOW_REVIEW_ITEMS_UPDATED");
    }
    else
    {
      rset = ws.createResultSet("QirmtNewWorkflowItems", m_binder);
    }
    DataResultSet drsetIrmtItem = new DataResultSet();
    drsetIrmtItem.copy(rset);

    checkinIrmtWorkflowFile(isUpdate, m_binder, m_service, drsetIrmtItem);
  }

  public void checkinIrmtWorkflowFile(boolean isUpdate, DataBinder binder, Service service, DataResultSet drsetIrmtItem)
    throws ServiceException, DataException, IOException
  {
    Workspace ws = m_service.getWorkspace();
    boolean isIrmtWorkflow = SharedObjects.getEnvValueAsBoolean("EnableIrmtWorkflow", true);


    // A snapshot of the local data is restored at the end, so the checkin's local values such as
    // dDocName, dID and dRevLabel do not stay in the caller's binder.
    Properties oldLocalData = (Properties)m_binder.getLocalData().clone();

    if (isIrmtWorkflow)
    {
      // With no item rows, nothing is checked in and no statuses change.
      if (drsetIrmtItem.isEmpty())
      {
        return;
      }
      String tmpFileName = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".xml";
      try
      {
        // The generated "OffSite" name is used for a new folio, or for an update whose binder has
        // no dDocName.
        String docNameNew = "OffSite" + PcmCommonHandler.getNewRandomIDEx(true);
        ResultSet docInfo = null;
        boolean isNew = true;
        // In update mode folioID names an existing revision; when QdocIDMeta finds it, its
        // metadata is mapped into the binder and the checkin revises that content instead of
        // creating new content.
        if (isUpdate)
        {
          String folioID = binder.getLocal("folioID");

          Properties queryProps = new Properties();
          PropParameters args = new PropParameters(queryProps);

          queryProps.put("dID", folioID);

          docInfo = ws.createResultSet("QdocIDMeta", args);

          if ((docInfo != null) && (!docInfo.isEmpty()))
          {
            isNew = false;
          }

          if (!isNew)
          {
            String[] Fields = null;
            PcmCommonHandler.mapResultSetValuesEx(docInfo, Fields, binder);
          }

          String dDocName = m_binder.getAllowMissing("dDocName");
          if ((dDocName == null) || (dDocName.length() == 0))
          {
            binder.putLocal("dDocName", docNameNew);
          }
        }
        // A new folio gets the checkin defaults loaded under the "Irmt" prefix before its
        // generated name is set.
        if (isNew)
        {
          EvvoTiaHandler.pcmLoadCheckinDefaultsEx("Irmt", true, m_binder);
          binder.putLocal("dDocName", docNameNew);
        }

        String docTitle = binder.getLocal("dDocTitle");
        // The title and account are filled in when missing: a missing title becomes "OffSite
        // Transfer Request" and a missing account becomes empty.
        if (docTitle == null)
        {
          docTitle = "OffSite Transfer Request";
        }
        binder.putLocal("dDocTitle", docTitle);
        String docAccount = binder.getLocal("dDocAccount");
        if (docAccount == null)
        {
          binder.putLocal("dDocAccount", "");
        }

        String dID = null;
        String workflowState = null;
        DataResultSet drset = new DataResultSet();
        // For existing content the full document info is reloaded and becomes the binder's only
        // result set, DOC_INFO; if the query finds nothing, the flow falls back to a new checkin.
        if (!isNew)
        {
          dID = ResultSetUtils.getValue(docInfo, "dID");
          if ((dID != null) && (dID.length() > 0))
          {
            binder.putLocal("dID", dID);
            docInfo = ws.createResultSet("QdocInfo", binder);
            if ((docInfo != null) && (!docInfo.isEmpty()))
            {
              drset.copy(docInfo);
              binder.clearResultSets();
              binder.addResultSet("DOC_INFO", drset);
              workflowState = ResultSetUtils.getValue(drset, "dWorkflowState");
            }
            else
            {
              isNew = true;
            }
          }
        }

        // The folio is built first and then written to tmpFileName, which the checkin below picks
        // up.
        createIrmtDataFolio(drsetIrmtItem, isUpdate, ws, binder);
        PcmCommonHandler.writeFolioItem(tmpFileName, ws, binder, service);
        try
        {
          // A new folio uses CHECKIN_NEW_SUB, and existing content uses CHECKIN_SEL_SUB, or
          // WORKFLOW_CHECKIN_SUB when the document has a workflow state.
          String command = "CHECKIN_NEW_SUB";
          if (!isNew)
          {
            command = "CHECKIN_SEL_SUB";
            if (workflowState.length() > 0)
            {
              command = "WORKFLOW_CHECKIN_SUB";
            }
          }

          // Existing content is checked out first, pointing CurRevID and latestID at the current
          // revision and labelling the new one with the next label from RevisionSpec, or the
          // invalid label when there is none.
          if (!isNew)
          {
            binder.putLocal("CurRevID", dID);
            binder.putLocal("latestID", dID);

            String revLabel = ResultSetUtils.getValue(drset, "dRevLabel");
            String nextRev = RevisionSpec.getNext(revLabel);
            if (nextRev == null)
            {
              nextRev = RevisionSpec.getInvalidLabel();
            }
            binder.putLocal("dRevLabel", nextRev);

            service.executeService("CHECKOUT_SUB");
          }
          binder.removeLocal("isFinished");
          service.executeService(command);
          // The dID produced by the checkin is recorded under folioID.
          if (isUpdate)
          {
            String dIDNew = binder.get("dID");
            binder.putLocal("folioID", dIDNew);
          }
        }
        catch (Exception e)
        {
          // Any checkin failure is reported under csRmaCheckInValueRequired, also placed in
          // StatusMessage, with the original exception attached.
          String errMsg = LocaleUtils.encodeMessage("csRmaCheckInValueRequired", null);
          binder.putLocal("StatusMessage", errMsg);
          service.createServiceException(e, errMsg);
        }

        // Only new items are marked W; each row extends both the global and the task lock before
        // its update is queued, and the batch runs once after the loop.
        if (!isUpdate)
        {
          drsetIrmtItem.first();
          while (drsetIrmtItem.isRowPresent())
          {
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
            RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

            Properties queryProps = new Properties();
            PropParameters args = new PropParameters(queryProps);

            queryProps.put("dID", ResultSetUtils.getValue(drsetIrmtItem, "dID"));
            queryProps.put("xdIrmtStatus", "W");
            String currentDate = LocaleUtils.formatODBC(new Date());
            queryProps.put("dLastModifiedDate", currentDate);

            ws.addBatch("UextItemsIrmtStatus", args);

            drsetIrmtItem.next();
          }
          ws.executeBatch();
        }
      }
      catch (Exception e)
      {
        // On any failure, the temporary folio XML is copied into the PCM log directory, and the
        // logged message names that copy's path.
        File fromFile = new File(tmpFileName);
        String logDir = PcmCommonHandler.getPcmLogDir();

        File toFile = new File(logDir, FileUtils.getName(tmpFileName));
        FileUtils.copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
        String msg = LocaleUtils.encodeMessage("csPCMUnableCheckinIrmtContentFile", null, FileUtils.fileSlashes(toFile.getAbsolutePath()));
        SystemUtils.err(e, msg);
        m_service.createServiceException(e, msg);
      }
    }
    else
    {
      // With the workflow disabled, no folio is built and new items go straight to status A in one
      // batch.
      if (drsetIrmtItem.isEmpty())
      {
        return;
      }

      if (!isUpdate)
      {
        drsetIrmtItem.first();
        while (drsetIrmtItem.isRowPresent())
        {
          RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
          RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

          Properties queryProps = new Properties();
          PropParameters args = new PropParameters(queryProps);

          queryProps.put("dID", ResultSetUtils.getValue(drsetIrmtItem, "dID"));
          queryProps.put("xdIrmtStatus", "A");
          String currentDate = LocaleUtils.formatODBC(new Date());
          queryProps.put("dLastModifiedDate", currentDate);

          ws.addBatch("UextItemsIrmtStatus", args);

          drsetIrmtItem.next();
        }
        ws.executeBatch();
      }
    }

    m_binder.setLocalData(oldLocalData);
  }

  /**
   * Converts date fields to text, then builds a tree under the folio root: a single node that
   * allows no further nodes, and beneath it one slot per item row. Any exception is logged and not
   * rethrown, so callers continue even when the folio is incomplete.
   */
  public void createIrmtDataFolio(DataResultSet drsetIrmtItem, boolean isUpdate, Workspace ws, DataBinder binder)
    throws IOException, ServiceException, DataException
  {
    try
    {
      int numFields = drsetIrmtItem.getNumFields();
      for (int i = 0; i < numFields; ++i)
      {
        FieldInfo fi = new FieldInfo();
        drsetIrmtItem.getIndexFieldInfo(i, fi);
        // Fields with type code 5 are read with getDateValue and, when a date is present,
        // rewritten as text in the system date format.
        if ((fi.m_type != 5) || (drsetIrmtItem.isEmpty()))
          continue;
        Date dte = drsetIrmtItem.getDateValue(i);
        if (dte != null)
        {
          String dateStr = LocaleResources.m_systemDateFormat.format(dte, null);
          drsetIrmtItem.setCurrentValue(i, dateStr);
        }

      }

      m_folioHandler.loadOrCreateNewFolio();

      DataBinder folioBinder = PcmCommonHandler.getFolioObject(m_service);
      if (folioBinder == null)
      {
        throw new ServiceException("csCpdFolioMissing");
      }

      if (drsetIrmtItem == null)
      {
        throw new ServiceException("KLM:csCpdIrmtDataNotLoaded");
      }

      String rootNode = folioBinder.get("RootNode");
      String parentNode = rootNode;
      // The root is marked as an archive, cannot be removed and allows no node creation, and it
      // takes its localized name.
      FolioDataHelper.setRootProperty(folioBinder, "xcst:isArchive", "1");
      FolioDataHelper.setNodeDateProperty(folioBinder, rootNode, "xcst:lastmodifieddate", new Date());
      FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:isRemoveable", "no");
      FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:name", LocaleResources.getString("wwIrmtFolioRootName", m_service));
      FolioDataHelper.setNodeProperty(folioBinder, rootNode, "xcst:allowNodeCreation", "false");

      // Every slot is added under this single node, whose maxNodes is 0 and whose node creation is
      // disabled.
      String newID = FolioDataHelper.createGUID(20);
      FolioDataHelper.addNode(folioBinder, parentNode, "node", newID);
      FolioDataHelper.setNodeDateProperty(folioBinder, newID, "xcst:lastmodifieddate", new Date());
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isRemoveable", "no");
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", LocaleResources.getString("wwIrmtFolioNodeName", m_service));
      FolioDataHelper.setNodeDateProperty(folioBinder, newID, "xcst:createdate", new Date());
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:maxNodes", "0");
      FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:allowNodeCreation", "false");
      parentNode = newID;

      drsetIrmtItem.first();
      while (drsetIrmtItem.isRowPresent())
      {
        // Both locks are extended for each row, so a large item set does not let the locks lapse
        // while the folio is built.
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder, "globalIrmtLockKey", "globalIrmtLockTask", "globalIrmtLockSegment");
        RecordsProcessingUtils.extendTaskLock(m_workspace, m_binder);

        newID = FolioDataHelper.createGUID(20);
        FolioDataHelper.addNode(folioBinder, parentNode, "slot", newID);

        // All row values are copied as properties with the xcsd: prefix, with dSource forced to
        // Physical; the slot name comes from dDocTitle and the slot is flagged as external and
        // physical content.
        Properties props = drsetIrmtItem.getCurrentRowProps();
        props.setProperty("dSource", "Physical");
        FolioDataHelper.setNodeProperties(folioBinder, newID, props, "xcsd:");
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:name", (String)props.get("dDocTitle"));
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isExternalContent", "1");
        FolioDataHelper.setNodeProperty(folioBinder, newID, "xcst:isPhysicalContent", "1");

        drsetIrmtItem.next();
      }
    }
    catch (Exception e)
    {
      SystemUtils.err(null, e.getMessage());
    }
  }

  public void getIrmtWorkflowReviewData()
    throws DataException, ServiceException
  {
    String dID = m_binder.get("dID");
    getIrmtWorkflowReviewData(dID);
  }

  public void getIrmtWorkflowReviewData(String idStr)
    throws DataException, ServiceException
  {
    // Reads the folio identified by idStr with the "Specific" method and takes its slot rows from
    // __DATA_slot.
    FolioManager manager = PcmCommonHandler.getFolioManager(m_workspace, m_service);
    DataBinder folioBinder = null;

    String method = "Specific";

    folioBinder = manager.readFolio(idStr, method);
    ResultSet rset = folioBinder.getResultSet("__DATA_slot");

    FieldInfo[] fi = ResultSetUtils.createInfoList(rset, null, true);

    for (int i = 0; i < fi.length; ++i)
    {
      String fieldName = fi[i].m_name;
      // Any field containing xcsd: or xcst: loses its first five characters; for example,
      // "xcsd:dDocTitle" becomes "dDocTitle", matching the plain names that createIrmtDataFolio
      // prefixed.
      if ((fieldName.indexOf("xcsd:") <= -1) && (fieldName.indexOf("xcst:") <= -1))
        continue;
      String newFieldName = fieldName.substring(5);
      rset.renameField(fieldName, newFieldName);
    }

    // The slot rows are published as WORKFLOW_REVIEW_ITEMS, and the update path of
    // checkinIrmtWorkflowFile reads rows from WORKFLOW_REVIEW_ITEMS_UPDATED.
    m_binder.addResultSet("WORKFLOW_REVIEW_ITEMS", rset);
  }
}
