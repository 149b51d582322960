/*
 * Stand-in of the host server core: the office files REST implementation, a part of the WOPI file
 * protocol over the server's services, run as the request's user: CheckFileInfo (getDocInfo: the
 * latest revision of dDocName, DOC_INFO_BY_NAME, as BaseFileName, Size, Version, OwnerId, UserId
 * and UserCanWrite), GetFile (getDocument: its file, GET_FILE), PutFile (putFile: the content checked
 * in as its next revision, CHECKIN_UNIVERSAL) and the lock operations of X-WOPI-Override
 * (updateDocumentOperations: LOCK checks the document out, UNLOCK undoes the check-out).
 */
package zendatra.office.server.rest;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.rest.RestResponseUtils;
import zendatra.rest.utils.FilesRestUtils;
import zendatra.rest.v1_1.RestImplementationBase;

public class OfficeFilesRestImplementation extends RestImplementationBase
{
  /** Runs the service on the document of the request; a failure is answered as its error. */
  Response run(Map<String, String> params, String service)
  {
    initServiceBinder();
    m_binder.putLocal("dDocName", params.get("dDocName"));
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

  public Response getDocInfo(Map<String, String> params)
  {
    Response error = run(params, "DOC_INFO_BY_NAME");
    if (error != null)
    {
      return error;
    }
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("BaseFileName", m_binder.getLocal("dOriginalName"));
    info.put("Size", Long.valueOf(m_binder.getLocal("dFileSize")));
    info.put("Version", m_binder.getLocal("dID"));
    info.put("OwnerId", m_binder.getLocal("dDocAuthor"));
    info.put("UserId", m_user);
    String checkoutUser = m_binder.getLocal("dCheckoutUser");
    info.put("UserCanWrite", checkoutUser == null || checkoutUser.isEmpty() || checkoutUser.equals(m_user));
    return Response.ok(info, MediaType.APPLICATION_JSON).build();
  }

  public Response getDocument(Map<String, String> params)
  {
    Response error = run(params, "GET_FILE");
    return (error != null) ? error
      : Response.ok(new File(m_binder.getLocal("DownloadFilePath")), MediaType.APPLICATION_OCTET_STREAM).build();
  }

  public Response putFile(Map<String, String> params, Map<String, Object> fileStreamData)
  {
    Response error = run(params, "DOC_INFO_BY_NAME");
    if (error != null)
    {
      return error;
    }
    DataBinder revision = m_binder;
    initServiceBinder();
    for (String field : new String[] {"dDocName", "dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount", "dOriginalName"})
    {
      m_binder.putLocal(field, revision.getLocal(field));
    }
    try
    {
      String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "_" + revision.getLocal("dOriginalName");
      FilesRestUtils.writeInputStreamToFile((InputStream) fileStreamData.get("UploadedFile_stream"), path);
      m_binder.addTempFile(path);
      m_binder.putLocal("primaryFile", revision.getLocal("dOriginalName"));
      m_binder.putLocal("primaryFile:path", path);
      executeService("CHECKIN_UNIVERSAL");
    }
    catch (ServiceException e)
    {
      return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "PutFile Failed");
    }
    return Response.ok(Map.of("Version", m_binder.getLocal("dID")), MediaType.APPLICATION_JSON).build();
  }

  public Response updateDocumentOperations(Map<String, String> params)
  {
    String operation = null;
    for (Map.Entry<String, String> e : params.entrySet())
    {
      operation = e.getKey().equalsIgnoreCase("X-WOPI-Override") ? e.getValue() : operation;
    }
    String service = "LOCK".equalsIgnoreCase(operation) ? "CHECKOUT" : "UNLOCK".equalsIgnoreCase(operation) ? "UNDO_CHECKOUT" : null;
    if (service == null)
    {
      return RestResponseUtils.construct400ErrorResponse(isAnonymous(), "Operation Failed", "Unsupported operation " + operation);
    }
    Response error = run(params, "DOC_INFO_BY_NAME");
    if (error == null)
    {
      String dID = m_binder.getLocal("dID");
      initServiceBinder();
      m_binder.putLocal("dID", dID);
      try
      {
        executeService(service);
      }
      catch (ServiceException e)
      {
        return RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, operation + " Failed");
      }
    }
    return (error != null) ? error : Response.ok().build();
  }
}
