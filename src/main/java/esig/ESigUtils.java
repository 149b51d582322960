/*
 * Builds the query strings that redirect to the sign-content and sign-workflow forms, using values
 * from the request binder's local data. Both methods read with binder.getLocal, so a missing value
 * becomes the text null in the result, through StringBuilder.append or MessageFormat.
 */
package esig;

import zendatra.data.DataBinder;

import java.text.MessageFormat;

public class ESigUtils
{
  /**
   * MessageFormat pattern whose slots {0} to {4} take dID, request ID, workflow name, step name
   * and inQueueRedirect, in that order; the field is public and non-final, so reassigning it
   * changes every later call.
   */
  public static String ESIG_SIGN_WORKFLOW_REDIRECT_PARAMS = 
    "IdcService=ESIG_GET_SIGN_WORKFLOW_FORM&isESigUIAction=1&ESigCallOrigin=WORKFLOW&coreContentOnly=1&dID={0}&ESigSignRequestID={1}&ESigWorkflowName={2}&ESigWorkflowStepName={3}&inQueueRedirect={4}";
  
  /**
   * Appends the call origin and dID to a fixed prefix, so origin WORKFLOW with dID 42 gives
   * IdcService=ESIG_GET_SIGN_CONTENT_FORM&isESigUIAction=1&ESigCallOrigin=WORKFLOW&coreContentOnly=1&dID=42.
   */
  public static String getSignContentRedirectParams (DataBinder binder)
  {
    StringBuilder esigSignContentRedirectParams;

    esigSignContentRedirectParams = new StringBuilder ();

    esigSignContentRedirectParams.append( "IdcService=ESIG_GET_SIGN_CONTENT_FORM");
    esigSignContentRedirectParams.append( "&isESigUIAction=1&ESigCallOrigin=" );
    esigSignContentRedirectParams.append( binder.getLocal (ESigDefs.ESIG_CALL_ORIGIN_KEY) );
    esigSignContentRedirectParams.append( "&coreContentOnly=1" );
    esigSignContentRedirectParams.append( "&dID=" );
    esigSignContentRedirectParams.append( binder.getLocal ("dID") );
    
    return esigSignContentRedirectParams.toString ();
  }

  /**
   * Reads the workflow name and step from ESigWorkflowName and ESigWorkflowStepName, not from the
   * ESigSignWorkflow keys.
   */
  public static String getSignWorkflowRedirectParams (DataBinder binder)
  {
    return MessageFormat.format( ESIG_SIGN_WORKFLOW_REDIRECT_PARAMS, 
                                binder.getLocal ("dID"), 
                                binder.getLocal (ESigDefs.ESIG_REQUESTID_KEY), 
                                binder.getLocal (ESigDefs.ESIG_WORKFLOW_NAME_KEY),
                                binder.getLocal (ESigDefs.ESIG_WORKFLOW_STEP_NAME_KEY),
                                binder.getLocal ("inQueueRedirect")
                               );
  }
  
  public static Object idcVersionInfo( Object elemOrNull ) { return "releaseInfo=dev,releaseRevision=$Rev: 124465 $"; }

}
