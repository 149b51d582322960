/*
 * Stand-in of the host server core: the files REST implementation's document operations over the
 * server's services, as the request's user: a revision's information (DOC_INFO_BY_NAME, of the
 * version given, or DOC_INFO by dID: the revision's fields), a new item with its metadata
 * (metadataValues, a JSON object of fields) and primary file (CHECKIN_UNIVERSAL), its file
 * (GET_FILE), its revisions (REVISION_HISTORY), check-out and its undoing (CHECKOUT, UNDO_CHECKOUT),
 * new metadata (UPDATE_DOCINFO, of the latest revision or of dID), a new item copied from a revision
 * with the values of a JSON object (COPY_REVISION: newDocName, its metadata fields), next revision
 * (CHECKIN_UNIVERSAL), deletion (DELETE_BYNAME, of a revision DELETE_REV) and a
 * search (GET_SEARCH_RESULTS: q, else QueryText), its workflow (GET_WORKFLOW_INFO_BYNAME) and its
 * approval or rejection in its step (WORKFLOW_APPROVE, WORKFLOW_REJECT). Answers are JSON: the
 * revision's fields, or as the generic implementation answers (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.utils.FilesRestUtils;

public class WCCFilesRestImplementation extends RestImplementationBase
{
  /** Runs the service on the binder; null, or the failure's answer. */
  Response run(String service)
  {
    try
    {
      executeService(service);
      return null;
    }
    catch (ServiceException e)
    {
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, service + " Failed");
    }
  }

  /** The answer of the service: the binder as JSON. */
  Response answer(String service)
  {
    Response error = run(service);
    return (error != null) ? error : Response.ok(WCCGenericRestImplementation.toJson(m_binder), MediaType.APPLICATION_JSON).build();
  }

  /** The revision's fields (DOC_INFO) as JSON. */
  Response revision(String service)
  {
    Response error = run(service);
    if (error != null)
    {
      return error;
    }
    Map<String, Object> json = WCCGenericRestImplementation.toJson(m_binder);
    java.util.List<?> rows = (java.util.List<?>) ((Map<?, ?>) json.get("ResultSets")).get("DOC_INFO");
    return Response.ok(rows.get(0), MediaType.APPLICATION_JSON).build();
  }

  public Response getDocInfo(String dDocName, String version, String fields, Map<String, String> params)
  {
    initServiceBinder(params);
    m_binder.putLocal("dDocName", dDocName);
    if (version != null)
    {
      m_binder.putLocal("RevisionSelectionMethod", "Specific");
      m_binder.putLocal("dRevLabel", version);
    }
    return revision("DOC_INFO_BY_NAME");
  }

  public Response getDocInfoBydID(String dID, String fields, Map<String, String> params)
  {
    initServiceBinder(params);
    m_binder.putLocal("dID", dID);
    return revision("DOC_INFO");
  }

  public Response uploadDocument(Map<String, Object> fileStreamData, String metadataValues, Map<String, String> params)
  {
    initServiceBinder(params);
    putMetadata(metadataValues);
    InputStream file = (InputStream) fileStreamData.get("primaryFile_stream");
    if (file == null)
    {
      return RestResponseUtils.construct400ErrorResponseForMissingField(isAnonymous(), "primaryFile");
    }
    try
    {
      String name = new File((String) fileStreamData.get("primaryFile_fileName")).getName();
      String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "_" + name;
      FilesRestUtils.writeInputStreamToFile(file, path);
      m_binder.addTempFile(path);
      m_binder.putLocal("primaryFile", name);
      m_binder.putLocal("primaryFile:path", path);
    }
    catch (ServiceException e)
    {
      return RestResponseUtils.construct500ErrorResponse(isAnonymous(), e, "Error Storing Files");
    }
    return answer("CHECKIN_UNIVERSAL");
  }

  /** The next revision of dDocName, checked in with its metadata and file. */
  public Response uploadDocumentRevision(String dDocName, Map<String, Object> fileStreamData, String metadataValues,
    Map<String, String> params)
  {
    params.put("dDocName", dDocName);
    return uploadDocument(fileStreamData, metadataValues, params);
  }

  public Response downloadDocument(Map<String, String> params)
  {
    initServiceBinder(params);
    Response error = run("GET_FILE");
    return (error != null) ? error
      : Response.ok(new File(m_binder.getLocal("DownloadFilePath")), MediaType.APPLICATION_OCTET_STREAM).build();
  }

  public Response downloadDocumentById(Map<String, String> params)
  {
    return downloadDocument(params);
  }

  /** The fields of metadataValues, a JSON object, when given, into the binder. */
  void putMetadata(String metadataValues)
  {
    if (metadataValues != null)
    {
      org.json.JSONObject metadata = new org.json.JSONObject(metadataValues);
      for (String field : metadata.keySet())
      {
        m_binder.putLocal(field, String.valueOf(metadata.get(field)));
      }
    }
  }

  /** The service on the latest revision of dDocName (its check-out or undoing, its new metadata). */
  Response checkout(Map<String, String> params, String metadataValues, String service)
  {
    initServiceBinder(params);
    Response error = run("DOC_INFO_BY_NAME");
    if (error != null)
    {
      return error;
    }
    String dID = m_binder.getLocal("dID");
    initServiceBinder(params);
    putMetadata(metadataValues);
    m_binder.putLocal("dID", dID);
    return answer(service);
  }

  public Response updateDocInfo(Map<String, String> params, String metadataValues, Map<String, Object> fileStreamData)
  {
    return checkout(params, metadataValues, "UPDATE_DOCINFO");
  }

  public Response updateDocInfoBydID(Map<String, String> params, String metadataValues, Map<String, Object> fileStreamData)
  {
    initServiceBinder(params);
    putMetadata(metadataValues);
    return answer("UPDATE_DOCINFO");
  }

  public Response copyDocumentRevision(String dDocName, String dID, String changeBeanJson, Map<String, String> params)
  {
    initServiceBinder(params);
    putMetadata(changeBeanJson);
    m_binder.putLocal("dID", dID);
    return answer("COPY_REVISION");
  }

  /** The document's information with its revisions (REVISION_HISTORY). */
  public Response getDocVersionsInfo(String dDocName, String fields, Map<String, String> params)
  {
    initServiceBinder(params);
    m_binder.putLocal("dDocName", dDocName);
    return answer("DOC_INFO_BY_NAME");
  }

  public Response checkoutDocument(Map<String, String> params)
  {
    return checkout(params, null, "CHECKOUT");
  }

  public Response undoCheckoutDocument(Map<String, String> params)
  {
    return checkout(params, null, "UNDO_CHECKOUT");
  }

  public Response deleteDocument(Map<String, String> params)
  {
    initServiceBinder(params);
    return answer("DELETE_BYNAME");
  }

  /** The revision dID's deletion (DELETE_REV). */
  public Response deleteDocumentById(Map<String, String> params)
  {
    initServiceBinder(params);
    return answer("DELETE_REV");
  }

  public Response getSearchItems(Map<String, String> params)
  {
    initServiceBinder(params);
    if (params.get("q") != null)
    {
      m_binder.putLocal("QueryText", params.get("q"));
    }
    return answer("GET_SEARCH_RESULTS");
  }

  public Response getDocumentWorkflowInfo(Map<String, String> params)
  {
    return answerService(params, "GET_WORKFLOW_INFO_BYNAME");
  }

  public Response approveWorkflow(Map<String, String> params)
  {
    return answerService(params, "WORKFLOW_APPROVE");
  }

  public Response approveWorkflowBydID(Map<String, String> params)
  {
    return answerService(params, "WORKFLOW_APPROVE");
  }

  public Response rejectWorkflow(Map<String, String> params)
  {
    return answerService(params, "WORKFLOW_REJECT");
  }

  public Response rejectWorkflowBydID(Map<String, String> params)
  {
    return answerService(params, "WORKFLOW_REJECT");
  }
}
