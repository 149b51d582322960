/*
 * Exposes workflow operations over HTTP under a JAX-RS root path, mapping each verb and sub-path
 * to one named operation handled elsewhere. Every handler runs the same sequence. Most first
 * record the absolute request URL in the inherited m_incomingURL field. Each then gets a
 * String-to-String parameter map from the inherited init or prepareRequestParams and adds path
 * segments to it under fixed keys. Finally it passes the operation name, a one-element argument
 * array and its runtime class array to executeRESTImplementation and returns that call's response
 * unchanged. Each resource path also has an OPTIONS handler that reports which verbs the class
 * accepts there.
 */
package calvonor.rest.v1_1;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;


/**
 * Method-level paths are appended to this root, so "/{dWfName}/steps" is served at
 * wcc/api/v1.1/workflows/{dWfName}/steps; with no method path, createWorkflow and
 * createWorkflowOptions answer the root itself.
 */
@Path("wcc/api/v1.1/workflows")
public class WCCWorkflowsRestService extends WCCRestUtils {
  
  /**
   * Fully qualified name of the class that carries the operations, given to every init call; as a
   * plain string it is not checked at compile time, so a renamed or moved class shows up only when
   * a request runs.
   */
  private final String F_IMPLEMENTATION_CLASS = "zendatra.rest.v1_1.WCCWorkflowsRestImplementation";

  /**
   * Public no-argument constructor, which JAX-RS needs to create the resource instance.
   */
  public WCCWorkflowsRestService() {
  }

  /** 
  *
  * createWorkflow
  * POST /workflows
  */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createWorkflow(@Context UriInfo uriInfo, FormDataMultiPart fdmp) {  
    // getAbsolutePath drops the query, so a request to .../workflows?x=1 stores a URL ending in
    // /workflows.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    // The three-argument init takes the multipart body as well as the URI, and the map it returns
    // is exactly what reaches the operation.
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
    Object[] args = { params };
    // getClass gives the map's runtime class rather than Map.class, so a HashMap result yields
    // HashMap.class; this array is passed beside args and must line up with it one for one.
    Class<?>[] classes = { params.getClass() };
    return executeRESTImplementation("createWorkflow", args, classes);
  }

  
  @OPTIONS
  public Response createWorkflowOptions() {
      // Lists POST because createWorkflow is the only other handler declared on the root path.
      return processRESTOptions("POST", "OPTIONS");
  }

  
  /** 
  *
  * getWorkflowByName
  * GET /workflows/{dWfName}
  */
  @GET
  @Path("/{dWfName}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response workflowByName(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName) {
    // Unlike the write handlers, this read calls the one-argument init, builds the map from
    // prepareRequestParams, and does not assign m_incomingURL.
    init(F_IMPLEMENTATION_CLASS);
    Map<String, String> params = prepareRequestParams(uriInfo);
    // Map.put replaces any dWfName entry already in the map, so the path segment is the value the
    // operation sees.
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    Object ret = executeRESTImplementation("getWorkflowByName", args, classes);

    // The cast cannot fail here, since the same call is returned directly as a Response in other
    // handlers.
    return (Response)ret;
  }

  
  /** 
  *
  * editWorkflow
  * PUT /workflows/{dWfName}
  */
  @PUT
  @Path("/{dWfName}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response editWorkflow(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, FormDataMultiPart fdmp ){
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
    // The workflow named in the path is added after init, so the operation receives both the form
    // fields and dWfName in one map.
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("editWorkflow", args, classes);
  }


  /** 
  *
  * deleteWorkflow
  * DELETE /workflows/{dWfName}
  */
  @DELETE
  @Path("/{dWfName}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteWorkflow(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName) {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };
    return executeRESTImplementation("deleteWorkflow", args, classes);
  }
  
  
  @OPTIONS
  @Path("/{dWfName}")
  public Response workflowByNameOptions() {
      // Must stay in step with the GET, PUT and DELETE handlers declared on /{dWfName}; a verb
      // added there needs adding here too.
      return processRESTOptions("GET","PUT","DELETE","OPTIONS");
  }


  /** 
  *
  * createWorkflowStep
  * POST /workflows/{dWfName}/steps
  */
  @POST
  @Path("/{dWfName}/steps")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createWorkflowStep(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, FormDataMultiPart fdmp) {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    // Form fields of the new step come from fdmp; the owning workflow comes only from the path.
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("createWorkflowStep", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/steps")
  public Response createWorkflowStepOptions() {
      return processRESTOptions("POST", "OPTIONS");
  }


  /** 
  *
  * editWorkflowStep
  * PUT /workflows/{dWfName}/steps/{dWfStepName}
  */
  @PUT
  @Path("/{dWfName}/steps/{dWfStepName}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response editWorkflowStep(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, @PathParam("dWfStepName") String dWfStepName, FormDataMultiPart fdmp) {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
    params.put("dWfName", dWfName);  
    // Both segments are added, so for PUT .../workflows/Review/steps/Approve the map gets
    // dWfName=Review and dWfStepName=Approve.
    params.put("dWfStepName", dWfStepName);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("editWorkflowStep", args, classes);
  }

  
  /** 
  *
  * deleteWorkflowStep
  * DELETE /workflows/{dWfName}/steps/{dWfStepName}
  */
  @DELETE
  @Path("/{dWfName}/steps/{dWfStepName}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteWorkflowStep(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, @PathParam("dWfStepName") String dWfStepName) {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    // DELETE carries no body here, so the two-argument init builds the map from the URI alone.
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);
    params.put("dWfStepName", dWfStepName);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("deleteWorkflowStep", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/steps/{dWfStepName}")
  public Response workflowStepByNameOptions() {
      return processRESTOptions("PUT","DELETE","OPTIONS");
  }



  /** 
  *
  * addWorkflowStepAlias
  * POST /workflows/{dWfName}/steps/{dWfStepName}/aliases
  */
  @POST
  @Path("/{dWfName}/steps/{dWfStepName}/aliases")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response addWorkflowStepAlias(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, @PathParam("dWfStepName") String dWfStepName, FormDataMultiPart fdmp) {
    // The aliases to add come from the form fields of fdmp, beside the URI values and the two path
    // segments.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo, fdmp);
    params.put("dWfName", dWfName);  
    params.put("dWfStepName", dWfStepName);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("addWorkflowStepAlias", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/steps/{dWfStepName}/aliases")
  public Response addWorkflowStepAliasOptions() {
      return processRESTOptions("POST", "OPTIONS");
  }


  /**
  *
  * deleteWorkflowStepAlias 
  * DELETE /workflows/{dWfName}/steps/{dWfStepName}/aliases/{dAlias}
  */

  @DELETE
  @Path("/{dWfName}/steps/{dWfStepName}/aliases/{dAlias}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteWorkflowStepAlias(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, @PathParam("dWfStepName") String dWfStepName, @PathParam("dAlias") String dAlias) {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);  
    params.put("dWfStepName", dWfStepName);  
    // The single alias from the path is stored under the key aliases, not dAlias, so that is the
    // key the operation receives it under.
    params.put("aliases", dAlias);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("deleteWorkflowStepAlias", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/steps/{dWfStepName}/aliases/{dAlias}")
  public Response workflowStepAliasByNameOptions() {
      return processRESTOptions("DELETE", "OPTIONS");
  }


  /** 
  *
  * addWorkflowDocument
  * POST /workflows/{dWfName}/files/{dDocName}
  */
  @POST
  @Path("/{dWfName}/files/{dDocName}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response addWorkflowDocument(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, @PathParam("dDocName") String dDocName) {
    // No @Consumes is declared and no body parameter is taken, so the document is named only by
    // the dDocName segment.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);  
    params.put("dDocName", dDocName);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("addWorkflowDocument", args, classes);
  }


  /** 
  *
  * deleteWorkflowDocument
  * DELETE /workflows/{dWfName}/files/{dDocName}
  */
  @DELETE
  @Path("/{dWfName}/files/{dDocName}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteWorkflowDocument(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName, @PathParam("dDocName") String dDocName) {
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);  
    // The document name goes under docNames here but under dDocName in addWorkflowDocument;
    // changing either key changes what that operation reads.
    params.put("docNames", dDocName);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("deleteWorkflowDocument", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/files/{dDocName}")
  public Response workflowDocumentByNameOptions() {
      // Covers both addWorkflowDocument and deleteWorkflowDocument, which share this path.
      return processRESTOptions("POST", "DELETE", "OPTIONS");
  }



   /** 
  *
  * startWorkflow
  * POST /workflows/{dWfName}/.start
  */
  @POST
  @Path("/{dWfName}/.start")
  @Produces(MediaType.APPLICATION_JSON)
  public Response startWorkflow(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName) {
    // The .start segment is literal, so POST /workflows/Review/.start arrives here with
    // dWfName=Review and never matches the steps paths.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("startWorkflow", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/.start")
  public Response startWorkflowOptions() {
      return processRESTOptions("POST", "OPTIONS");
  }


   /**
  *
  * cancelWorkflow
  * POST /workflows/{dWfName}/.cancel
  */
  @POST
  @Path("/{dWfName}/.cancel")
  @Produces(MediaType.APPLICATION_JSON)
  public Response cancelWorkflow(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName) {
    // Same shape as startWorkflow; only the operation name passed on differs.
    m_incomingURL = uriInfo.getAbsolutePath().toString();
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("cancelWorkflow", args, classes);
  }


  @OPTIONS
  @Path("/{dWfName}/.cancel")
  public Response cancelWorkflowOptions() {
      return processRESTOptions("POST", "OPTIONS");
  }


    /**
  *
  * getActiveWorkflows 
  * GET /workflows/active/items
  */

  @GET
  @Path("/active/items")
  @Produces(MediaType.APPLICATION_JSON)
  public Response activeWorkflows(@Context UriInfo uriInfo) {
    // No path segment is added, so the map holds only what init draws from the URI; m_incomingURL
    // is not set on this path.
    Map<String, String> params = init(F_IMPLEMENTATION_CLASS, uriInfo);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };

    return executeRESTImplementation("getActiveWorkflows", args, classes);
  }

  @OPTIONS
  @Path("/active/items")
  public Response activeWorkflowsOptions() {
      return processRESTOptions("GET", "OPTIONS");
  }


  /**
  *
  * getWorkflowDocRevisions 
  * GET /workflows/{dWfName}/docrevisions
  */

  @GET
  @Path("/{dWfName}/docrevisions")
  @Produces(MediaType.APPLICATION_JSON)
  public Response workflowDocRevisionsByName(@Context UriInfo uriInfo, @PathParam("dWfName") String dWfName) {
    // Same pattern as workflowByName: one-argument init, parameters from prepareRequestParams, and
    // only dWfName added.
    init(F_IMPLEMENTATION_CLASS);
    Map<String, String> params = prepareRequestParams(uriInfo);
    params.put("dWfName", dWfName);  
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };
    Object ret = executeRESTImplementation("getWorkflowDocRevisions", args, classes);

    return (Response)ret;
  }


  @OPTIONS
  @Path("/{dWfName}/docrevisions")
  public Response workflowDocRevisionsByNameOptions() {
      return processRESTOptions("GET", "OPTIONS");
  }


  /**
  *
  * getWorkflowAssigments 
  * GET /workflows/inqueue/items
  */

  @GET
  @Path("/inqueue/items")
  @Produces(MediaType.APPLICATION_JSON)
  public Response workflowAssignements(@Context UriInfo uriInfo) {
    // The inqueue listing takes no path segment, so the map contains only request parameters.
    init(F_IMPLEMENTATION_CLASS);
    Map<String, String> params = prepareRequestParams(uriInfo);
    Object[] args = { params };
    Class<?>[] classes = { params.getClass() };
    // The string passed here, not the Java method name workflowAssignements, names the operation,
    // and the two are spelled differently.
    Object ret = executeRESTImplementation("getWorkflowAssigments", args, classes);

    return (Response)ret;
  }


  @OPTIONS
  @Path("/inqueue/items")
  public Response workflowAssignementsOptions() {
      return processRESTOptions("GET", "OPTIONS");
  }


  /**
   * Static, ignores its argument and always returns the same fixed string.
   */
  public static Object idcVersionInfo(Object paramObject) {
    return "releaseInfo=dev,releaseRevision=$Rev: 173276 $";
  }

}
