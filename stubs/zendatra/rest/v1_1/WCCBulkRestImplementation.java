/*
 * Stand-in of the host server core: the bulk actions REST implementation (component BulkActions)
 * for deletes. A bulk delete (a JSON object whose "items" are framework folders identifiers, e.g.
 * "fFileGUID:ID", "fFolderGUID:ID", "path:/P") is a job that runs the folders' FLD_DELETE on each
 * item in turn, as the request's user, in the background: 202 with the job's address. The job's
 * status (dJobId, status PROCESSING, COMPLETED or CANCELLED, counts of items, done and failed, and
 * each failure) is read until it ends; a cancelled job deletes no further item. Jobs live as long as
 * the web tier.
 */
package zendatra.rest.v1_1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.rest.JsonUtils;

public class WCCBulkRestImplementation extends RestImplementationBase
{
  static final Map<String, Map<String, Object>> s_jobs = new ConcurrentHashMap<>();

  public Response initBulkDelete(String jsonString)
  {
    org.json.JSONArray items;
    try
    {
      items = new org.json.JSONObject(jsonString).getJSONArray("items");
    }
    catch (org.json.JSONException e)
    {
      return zendatra.rest.RestResponseUtils.construct400ErrorResponseForMissingField(false, "items");
    }
    String id = java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
    Map<String, Object> job = new LinkedHashMap<>();
    job.put("dJobId", id);
    job.put("status", "PROCESSING");
    job.put("totalItems", items.length());
    job.put("processedItems", 0);
    job.put("failedItems", 0);
    List<String> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
    job.put("errors", errors);
    s_jobs.put(id, job);
    Thread worker = new Thread(() -> {
      for (int i = 0; i < items.length() && !"CANCELLED".equals(job.get("status")); i++)
      {
        initServiceBinder();
        m_binder.putLocal("item1", items.getString(i));
        try
        {
          executeService("FLD_DELETE");
        }
        catch (ServiceException e)
        {
          errors.add(items.getString(i) + ": " + e.getMessage());
          job.put("failedItems", errors.size());
        }
        job.put("processedItems", i + 1);
      }
      job.replace("status", "PROCESSING", "COMPLETED");
    }, "bulk delete " + id);
    worker.start();
    String location = (m_url == null) ? null : m_url.replaceAll("/\\.delete$", "/" + id);
    Response.ResponseBuilder answer = Response.accepted(JsonUtils.convertBeanToJSON(job));
    return (location == null) ? answer.build() : answer.location(java.net.URI.create(location)).build();
  }

  public Response getJobStatus(String jobID)
  {
    Map<String, Object> job = s_jobs.get(jobID);
    if (job == null)
    {
      return zendatra.rest.RestResponseUtils.construct404ErrorResponse(false, "Job Not Found", "No bulk job " + jobID + ".");
    }
    return Response.ok(JsonUtils.convertBeanToJSON(job), javax.ws.rs.core.MediaType.APPLICATION_JSON).build();
  }

  /** A job still processing is cancelled; one that ended is as it was. */
  public Response cancelJob(String jobID)
  {
    Map<String, Object> job = s_jobs.get(jobID);
    if (job != null)
    {
      job.replace("status", "PROCESSING", "CANCELLED");
    }
    return getJobStatus(jobID);
  }
}
