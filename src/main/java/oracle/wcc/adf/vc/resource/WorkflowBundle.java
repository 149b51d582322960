/*
 * Supplies the fixed English texts of workflow approval, rejection and removal outcomes as a
 * ListResourceBundle, looked up by key.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of workflow approval. */
public class WorkflowBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    // The six WORKFLOW_ texts each take one argument in {0}; the four password, secure-request and
    // signing texts take none.
    return new Object[][] {
      { "INVALID_PASSWORD", "Invalid password" },
      { "NOT_SECURE_REQUEST", "Not secure request" },
      { "NOT_SECURE_REQUEST_CS", "Not secure request cs" },
      { "WF_SIGN_FAILURE", "Wf sign failure" },
      { "WORKFLOW_APPROVE_ERROR", "Workflow approve error: {0}" },
      { "WORKFLOW_APPROVE_SUCCESS", "Workflow approve success: {0}" },
      { "WORKFLOW_REJECT_ERROR", "Workflow reject error: {0}" },
      { "WORKFLOW_REJECT_SUCCESS", "Workflow reject success: {0}" },
      { "WORKFLOW_REMOVE_ERROR", "Workflow remove error: {0}" },
      { "WORKFLOW_REMOVE_SUCCESS", "Workflow remove success: {0}" },
    };
  }
}
