/*
 * Stand-in of the host server core: the workflows REST implementation over the server's basic
 * workflows, with the request's values, as the request's user: a new workflow (ADD_WORKFLOW: dWfName,
 * dWfDescription, dSecurityGroup), one by name (GET_WORKFLOW), a step (ADD_WORKFLOWSTEP: dWfStepName,
 * dUsers), a document (ADD_WORKFLOWDOCUMENTS), its start (WORKFLOW_START), the active workflows
 * (GET_ACTIVE_WORKFLOWS), the caller's queue (LOAD_WORKFLOW_QUEUE), its edit (EDIT_WORKFLOW), delete
 * (DELETE_WORKFLOW) and cancel (WORKFLOW_CANCEL), a step's edit and delete (EDIT_WORKFLOWSTEP,
 * DELETE_WORKFLOWSTEP) and aliases (ADD_WORKFLOWSTEP_ALIASES, DELETE_WORKFLOWSTEP_ALIASES: aliases,
 * dAliasType), a document's removal (REMOVE_WORKFLOWDOCUMENT) and the latest revisions of the
 * workflow's documents (GET_WORKFLOWDOCREVISIONS), answered as the generic implementation answers
 * (LocalData, ResultSets).
 */
package zendatra.rest.v1_1;

import java.util.Map;
import javax.ws.rs.core.Response;

public class WCCWorkflowsRestImplementation extends RestImplementationBase
{
  public Response createWorkflow(Map<String, String> params)
  {
    return answerService(params, "ADD_WORKFLOW");
  }

  public Response getWorkflowByName(Map<String, String> params)
  {
    return answerService(params, "GET_WORKFLOW");
  }

  public Response createWorkflowStep(Map<String, String> params)
  {
    return answerService(params, "ADD_WORKFLOWSTEP");
  }

  public Response addWorkflowDocument(Map<String, String> params)
  {
    return answerService(params, "ADD_WORKFLOWDOCUMENTS");
  }

  public Response startWorkflow(Map<String, String> params)
  {
    return answerService(params, "WORKFLOW_START");
  }

  public Response getActiveWorkflows(Map<String, String> params)
  {
    return answerService(params, "GET_ACTIVE_WORKFLOWS");
  }

  public Response getWorkflowAssigments(Map<String, String> params)
  {
    return answerService(params, "LOAD_WORKFLOW_QUEUE");
  }

  public Response editWorkflow(Map<String, String> params)
  {
    return answerService(params, "EDIT_WORKFLOW");
  }

  public Response deleteWorkflow(Map<String, String> params)
  {
    return answerService(params, "DELETE_WORKFLOW");
  }

  public Response cancelWorkflow(Map<String, String> params)
  {
    return answerService(params, "WORKFLOW_CANCEL");
  }

  public Response editWorkflowStep(Map<String, String> params)
  {
    return answerService(params, "EDIT_WORKFLOWSTEP");
  }

  public Response deleteWorkflowStep(Map<String, String> params)
  {
    return answerService(params, "DELETE_WORKFLOWSTEP");
  }

  public Response addWorkflowStepAlias(Map<String, String> params)
  {
    return answerService(params, "ADD_WORKFLOWSTEP_ALIASES");
  }

  public Response deleteWorkflowStepAlias(Map<String, String> params)
  {
    return answerService(params, "DELETE_WORKFLOWSTEP_ALIASES");
  }

  public Response deleteWorkflowDocument(Map<String, String> params)
  {
    params.put("dDocName", params.get("docNames"));
    return answerService(params, "REMOVE_WORKFLOWDOCUMENT");
  }

  public Response getWorkflowDocRevisions(Map<String, String> params)
  {
    return answerService(params, "GET_WORKFLOWDOCREVISIONS");
  }
}
