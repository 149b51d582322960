/*
 * Stand-in of the host server core: the bulk actions REST implementation (component BulkActions).
 * A bulk action is a JSON object whose "items" are framework folders identifiers (e.g.
 * "fFileGUID:ID", "fFolderGUID:ID", "path:/P"); it is a job that acts on each item in turn, as the
 * request's user, in the background: 202 with the job's address. A delete runs the folders'
 * FLD_DELETE on each item. The others act on the document of each file item (FLD_INFO's dDocName):
 * a download puts its file into the job's zip package (GET .bulk/JOB/.download/package once the job
 * ended), a category add or remove gives the document, or takes from it, each category of
 * "categories" (dCategoryGUID of the taxonomies: DOC_CATEGORY_ADD, DOC_CATEGORY_REMOVE), a category
 * copy gives it the categories of the document of "sourceItem". The job's status (dJobId, status
 * PROCESSING, COMPLETED or CANCELLED, counts of items, done and failed, and each failure) is read
 * until it ends; a cancelled job acts on no further item. Jobs live as long as the web tier. A
 * check-in of an object (an upload the component reads from its object store) is not offered here.
 */
package zendatra.rest.v1_1;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.core.Response;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.rest.JsonUtils;

public class WCCBulkRestImplementation extends RestImplementationBase
{
  static final Map<String, Map<String, Object>> s_jobs = new ConcurrentHashMap<>();
  /** The zip package of each download job. */
  static final Map<String, File> s_packages = new ConcurrentHashMap<>();

  /** What a job does with one item; its failure is counted. */
  interface ItemAction
  {
    void run(String item) throws Exception;
  }

  static String newID()
  {
    return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  /** The request's JSON object, when it has "items". */
  static org.json.JSONObject body(String jsonString)
  {
    try
    {
      org.json.JSONObject body = new org.json.JSONObject(jsonString);
      body.getJSONArray("items");
      return body;
    }
    catch (org.json.JSONException e)
    {
      return null;
    }
  }

  /** A new job (id) of the action on each of the items, after which the end runs: 202 with its address. */
  Response job(String id, org.json.JSONArray items, ItemAction action, Runnable end)
  {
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
        try
        {
          action.run(items.getString(i));
        }
        catch (Exception e)
        {
          errors.add(items.getString(i) + ": " + e.getMessage());
          job.put("failedItems", errors.size());
        }
        job.put("processedItems", i + 1);
      }
      if (end != null)
      {
        end.run();
      }
      job.replace("status", "PROCESSING", "COMPLETED");
    }, "bulk job " + id);
    worker.start();
    String location = (m_url == null) ? null : m_url.substring(0, m_url.indexOf("/.bulk/") + "/.bulk/".length()) + id;
    Response.ResponseBuilder answer = Response.accepted(JsonUtils.convertBeanToJSON(job));
    return (location == null) ? answer.build() : answer.location(java.net.URI.create(location)).build();
  }

  /** The service run as the request's user with the values given (name, value, ...). */
  void run(String service, String... values) throws ServiceException
  {
    initServiceBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      m_binder.putLocal(values[i], values[i + 1]);
    }
    executeService(service);
  }

  /** The document of the file item (FLD_INFO), which the user may read. */
  String docName(String item) throws ServiceException
  {
    run("FLD_INFO", "item", item);
    if (m_binder.getLocal("dDocName") == null || m_binder.getLocal("dDocName").isEmpty())
    {
      throw new ServiceException(zendatra.common.LocaleResources.getString("csBulkItemIsNotAFile", null, item));
    }
    return m_binder.getLocal("dDocName");
  }

  public Response initBulkDelete(String jsonString)
  {
    org.json.JSONObject body = body(jsonString);
    return (body == null) ? zendatra.rest.RestResponseUtils.construct400ErrorResponseForMissingField(false, "items")
      : job(newID(), body.getJSONArray("items"), item -> run("FLD_DELETE", "item1", item), null);
  }

  /** Each of the categories given to (DOC_CATEGORY_ADD) or taken from each item's document. */
  Response categories(org.json.JSONObject body, List<Object> categories, String service)
  {
    return job(newID(), body.getJSONArray("items"), item -> {
      String name = docName(item);
      for (Object category : categories)
      {
        run(service, "dDocName", name, "dCategoryGUID", String.valueOf(category));
      }
    }, null);
  }

  /** The request's "categories" given to or taken from each item's document by the service. */
  Response categories(String jsonString, String service)
  {
    org.json.JSONObject body = body(jsonString);
    return (body == null || body.optJSONArray("categories") == null) ? zendatra.rest.RestResponseUtils
      .construct400ErrorResponseForMissingField(false, "items, categories") : categories(body, body.getJSONArray("categories").toList(), service);
  }

  public Response initBulkCategoryAdd(String jsonString)
  {
    return categories(jsonString, "DOC_CATEGORY_ADD");
  }

  public Response initBulkCategoryRemove(String jsonString)
  {
    return categories(jsonString, "DOC_CATEGORY_REMOVE");
  }

  /** The categories of the document of sourceItem given to each item's document. */
  public Response initBulkCopyCategory(String jsonString)
  {
    org.json.JSONObject body = body(jsonString);
    if (body == null || body.optString("sourceItem", null) == null)
    {
      return zendatra.rest.RestResponseUtils.construct400ErrorResponseForMissingField(false, "items, sourceItem");
    }
    List<Object> categories = new ArrayList<>();
    try
    {
      run("DOC_CATEGORIES", "dDocName", docName(body.getString("sourceItem")));
    }
    catch (ServiceException e)
    {
      return zendatra.rest.RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, "Copy Categories Failed");
    }
    DataResultSet rows = (DataResultSet) m_binder.getResultSet("DocumentCategories");
    for (boolean more = rows.first(); more; more = rows.next())
    {
      categories.add(rows.getStringValueByName("dCategoryGUID"));
    }
    return categories(body, categories, "DOC_CATEGORY_ADD");
  }

  /** Each item's file (GET_FILE of its document) into the job's zip package, under the item's file name. */
  public Response initBulkDownload(String jsonString)
  {
    org.json.JSONObject body = body(jsonString);
    if (body == null)
    {
      return zendatra.rest.RestResponseUtils.construct400ErrorResponseForMissingField(false, "items");
    }
    try
    {
      File zip = File.createTempFile("bulk", ".zip");
      ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip));
      java.util.Set<String> names = new java.util.HashSet<>();
      String id = newID();
      s_packages.put(id, zip);
      return job(id, body.getJSONArray("items"), item -> {
        String docName = docName(item);
        String fileName = m_binder.getLocal("fFileName");
        run("GET_FILE", "dDocName", docName);
        out.putNextEntry(new ZipEntry(names.add(fileName) ? fileName : docName + "/" + fileName));
        java.nio.file.Files.copy(new File(m_binder.getLocal("DownloadFilePath")).toPath(), out);
        out.closeEntry();
      }, () -> {
        try
        {
          out.close();
        }
        catch (java.io.IOException e)
        {
          zip.delete();
        }
      });
    }
    catch (java.io.IOException e)
    {
      return zendatra.rest.RestResponseUtils.construct500ErrorResponse(false, e, "Bulk Download Failed");
    }
  }

  /** The zip package of the download job jobID, once it ended. */
  public Response getBulkDownloadPackage(Map<String, String> params)
  {
    String jobID = params.get("jobID");
    Map<String, Object> job = s_jobs.get(jobID);
    File zip = s_packages.get(jobID);
    if (job == null || zip == null || !zip.exists())
    {
      return zendatra.rest.RestResponseUtils.construct404ErrorResponse(false, "Package Not Found", "No bulk download package " + jobID + ".");
    }
    if ("PROCESSING".equals(job.get("status")))
    {
      return zendatra.rest.RestResponseUtils.construct409ConflictResponse(false, "Job Not Done", "The bulk job " + jobID + " is processing.");
    }
    return Response.ok(zip, "application/zip").header("Content-Disposition", "attachment; filename=\"" + jobID + ".zip\"").build();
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
