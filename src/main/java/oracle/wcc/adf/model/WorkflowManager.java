/*
 * Performs workflow operations on a WCC instance by turning each request into a remote service
 * call. Each call builds a request binder with a service name, sets parameters, sends it through
 * getResponseBinder, and maps the returned result sets into Workflow, Workflow.Step, Action,
 * StepDetail and WorkflowDetail objects built from property maps. The approve, signAndApprove,
 * reject and removeFromWorkflowQueue calls all end by clearing the per-instance session cache
 * entries for the queue count and the active-workflow list. Workflow definitions looked up by name
 * are kept in the shared cache, including a marker for names the server does not know.
 * getWorkflowDetail and getWorkflowHistory both rely on constructStepDetailList, which groups
 * consecutive action rows by step name and workflow name.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;

/**
 * This class allows for performing workflow operations on a WCC instance.
 * 
 */
public class WorkflowManager extends AbstractManager
{
  /**
   * The DataBinder parameter name for an electronic signature password.
   */
  public static final String ESIG_SIGN_CONTENT_PASSWD_KEY = "ESigSignContentPassword";

  private static final WccLogger s_Logger = WccLogger.getLogger();
  
  /**
   * The constructor is private, so this is the only instance. The class has no instance fields,
   * and all of its state lives in the session and shared caches.
   */
  private static final WorkflowManager s_Instance = new WorkflowManager();
  
  /**
   * Splits a user list on runs of commas, so "alice,,bob" yields [alice, bob]. Trailing empties
   * are dropped, but a leading comma still yields an empty first element: ",alice" gives ["",
   * alice].
   */
  private static final Pattern COMMA_SPLITTER = Pattern.compile(",+");
  
  /**
   * A distinct Workflow object that is cached under a name the server reported as unknown, so
   * repeated lookups of that name skip the service call. It is told apart from real workflows by
   * reference comparison in findWorkflowByDWfName and is never returned to callers.
   */
  private static final Workflow WORKFLOW_NOT_FOUND_MARKER = new Workflow();
  
  private WorkflowManager()
  {
  }

  public static final WorkflowManager getInstance()
  {
    return s_Instance;
  }

  /**
   * The <code>approve</code> method approves the active workflow step of the specified revision.
   * <p>
   * This method will invalidate the workflow session cache for the instance that the specified <code>revision</code> argument is associated with.
   * </p>
   * 
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the <code>revision</code> argument is <code>null</code>.</li>
   * <li>{@link IllegalArgumentException} if the <code>Revision</code> object is missing the dID property.</li>
   * </ul>
   * @param revision The particular revision for which to approve the active workflow.
   * 
   */
  public void approve(Revision revision)
  {
    // The null check comes before any instance lookup, so no request is built for a null revision.
    if (revision == null)
    {
      throw new NullPointerException("revision");
    }

    // dID is the only value sent to the server. Without it, the call fails locally before any
    // service request is made.
    BigInteger dID = revision.getDID();
    if (dID == null)
    {
      throw new IllegalArgumentException("Revision must have dID property");
    }

    // Resolves the instance from the revision's instance name. The returned instance's own name is
    // then used for logging and for the cache keys cleared at the end.
    WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#approve: ", new Object[]{wccInstanceName, " ", dID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "WORKFLOW_APPROVE");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    // The response is not read, because the request is sent only for its effect on the server. A
    // server failure surfaces as a WccException, and in that case the cache invalidation below
    // does not run.
    getResponseBinder(requestBinder);
    
    // The queue count and active-workflow list may have changed, so the next call to
    // getAssignedToMeCount or getActiveWorkflows goes back to the server.
    invalidateWorkflowSessionCache(wccInstance);
  }

  /**
   * The <code>signAndApprove</code> method signs, per electronic signature rules, and approves the active workflow step
   * of the specified revision. The signature password is only sent over a secure HTTP connection, or over an insecure one
   * when the eSignature SSL check is disabled.
   * <p>
   * This method will invalidate the workflow session cache for the instance that the specified <code>revision</code> argument is associated with.
   * </p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the <code>revision</code> argument is <code>null</code>.</li>
   * <li>{@link IllegalArgumentException} if the Revision object is missing the dID, dRevisionID, or dDocName properties.</li>
   * </ul>
   * @param revision The particular revision for which to sign and approve the active workflow.
   * @param eSignatureProperties The eSignature properties.
   */
  public void signAndApprove(Revision revision, Map<String, Serializable> eSignatureProperties)
  {
    if (revision == null)
    {
      throw new NullPointerException("revision");
    }

    // An empty dDocName becomes null here, so "" is rejected the same way as a missing name. The
    // three required properties are checked in the order dDocName, dID, dRevisionID, and only the
    // first missing one is reported.
    String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
    if (dDocName == null)
    {
      throw new IllegalArgumentException("Revision must have dDocName property");
    }

    BigInteger dID = revision.getDID();
    if (dID == null)
    {
      throw new IllegalArgumentException("Revision must have dID property");
    }

    Long dRevisionID = revision.getDRevisionID();
    if (dRevisionID == null)
    {
      throw new IllegalArgumentException("Revision must have dRevisionID property");
    }

    WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#signAndApprove: ", new Object[]{wccInstanceName, " ", dDocName, " ", dID, " ", dRevisionID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "ESIG_WORKFLOW_SIGN_AND_APPROVE");
    // The signature service receives the revision's identity under the ESig-prefixed names. The
    // same dID and dDocName are sent again below under their plain names, together with the
    // isESigContentUIAction flag set to "1".
    setRequiredRequestParameter(requestBinder, "ESigSignContentDocID", dID);
    setRequiredRequestParameter(requestBinder, "ESigSignContentDocRevisionID", dRevisionID);
    setRequiredRequestParameter(requestBinder, "ESigSignContentDocName", dDocName);

    setRequiredRequestParameter(requestBinder, "dID", dID);
    setRequiredRequestParameter(requestBinder, "dDocName", dDocName);
    setRequiredRequestParameter(requestBinder, "isESigContentUIAction", "1");
    // A null property map is accepted, and the request then carries only the fixed parameters
    // above. Every other entry is copied into the request under its own key.
    if (eSignatureProperties != null)
    {
      for (Map.Entry<String, Serializable> entry : eSignatureProperties.entrySet())
      {
        String key = entry.getKey();
        // Only the password entry is gated on the connection type. When the gate fails, the
        // password is left out without any exception and the request is still sent.
        if (ESIG_SIGN_CONTENT_PASSWD_KEY.equals(key))
        {
          // The instance is looked up again through WccContext by the revision's instance name and
          // cast to WccInstanceImpl to reach the connection checks. An instance of another
          // implementation class would make this cast throw ClassCastException.
          WccInstanceImpl wccInstanceImpl = (WccInstanceImpl) WccContext.getWccInstance(revision.getWccInstanceName());
          // On a connection that is not over HTTP, the password is never added to the request.
          if (wccInstanceImpl.isConnectionOverHttp()) 
          {
            if (wccInstanceImpl.isConnectionSecure())
            {
              setRequiredRequestParameter(requestBinder, key, entry.getValue());
            }
            else if (ConfigurationManager.getInstance().isESigSSLCheckDisabled(wccInstanceImpl))
            {
              // Reached only for an HTTP connection that is not secure. The password is added only
              // when the configuration disables the eSignature SSL check for this instance.
              setRequiredRequestParameter(requestBinder, key, entry.getValue());
            }
          }
        }
        else
        {
          setRequiredRequestParameter(requestBinder, key, entry.getValue());
        }
      }
    }
    getResponseBinder(requestBinder);
    
    // Runs only after the service call returned without throwing, as in approve.
    invalidateWorkflowSessionCache(wccInstance);
  }

  /**
   * The <code>reject</code> method rejects the active workflow step of the specified revision.
   * <p>
   * This method will invalidate the workflow session cache for the instance that the specified <code>revision</code> argument is associated with.
   * </p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the <code>revision</code> argument is <code>null</code>.</li>
   * <li>{@link IllegalArgumentException} if the Revision object is missing the dID property.</li>
   * </ul>
   * @param revision The particular revision for which to reject the active workflow.
   * @param wfRejectMessage An optional reject message.
   */
  public void reject(Revision revision, String wfRejectMessage)
  {
    if (revision == null)
    {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null)
    {
      throw new IllegalArgumentException("Revision must have dID property");
    }

    WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#reject: ", new Object[]{wccInstanceName, " ", dID});

    DataBinder requestBinder = createRequestBinder(wccInstance, "WORKFLOW_REJECT");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    // The reject message is optional and is passed through exactly as given, including null.
    setRequiredRequestParameter(requestBinder, "wfRejectMessage", wfRejectMessage);
    getResponseBinder(requestBinder);
    
    invalidateWorkflowSessionCache(wccInstance);
  }

  /**
   * The <code>getActiveWorkflows</code> method retrieves all active workflows.
   * <p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the specified <code>wccInstance</code> argument is <code>null</code>.</li>
   * </ul>
   * </p>
   * @param wccInstance A representation of the target WCC instance.
   * @return The set of active workflows sorted by dWfName.
   */
  public ArrayList<Workflow> getActiveWorkflows(WccInstance wccInstance)
  {
    if (wccInstance == null)
    {
      throw new NullPointerException("wccInstance");
    }
    
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#getActiveWorkflows: ", new Object[]{wccInstanceName});
    
    // For an instance named "prod", the key is "ActiveWorkflows.prod", which is the same key
    // invalidateWorkflowSessionCache clears.
    String cacheKey = getActiveWorkflowsCacheKey(wccInstanceName);
    // Anything other than an UnmodifiableArrayList stored under this key would cause a
    // ClassCastException here. A null result is treated as a cache miss.
    UnmodifiableArrayList<Workflow> wkfls = 
      (UnmodifiableArrayList<Workflow>) getFromSessionCache(cacheKey);
    if (wkfls == null)
    {
      DataBinder requestBinder = createRequestBinder(wccInstance, "GET_ACTIVE_WORKFLOWS");
      DataBinder responseBinder = getResponseBinder(requestBinder);
      DataResultSet stdWorkflows = responseBinder.getResultSet("StdWorkflows");
      
      ArrayList<Workflow> wal = new ArrayList<Workflow>();
      // When the StdWorkflows result set is missing, an empty list is wrapped and cached, so that
      // case is not re-queried until the entry is cleared or expires.
      if (stdWorkflows != null)
      {
        for (DataObject row : stdWorkflows.getRows())
        {
          // No current-step data is passed, so these Workflow objects carry no CurrentStep
          // property.
          Workflow w = constructWorkflow(wccInstanceName,row, null);
          wal.add(w);
        }
        // The sort follows the session's localization string comparator. Because the sorted list
        // is cached, later calls in the session get the order computed on the first fetch.
        final Comparator<String> strCmp = 
                WccContext.getWccSession().getLocalizationPreferences().getStringComparator();
        Collections.sort(wal, new Comparator<Workflow>()
        {
          public int compare(Workflow w1, Workflow w2)
          {
            return strCmp.compare(w1.getDWfName(), w2.getDWfName());
          }
        });
      }
      wkfls = UnmodifiableArrayList.wrap(wal);
      // Cached under the per-instance key with a lifetime value of 300. Every caller in the
      // session receives this same wrapped list.
      putInSessionCache(cacheKey, wkfls, 300);
    }
    return wkfls;
  }

  /**
   * The <code>getAssignedToMeCount</code> method retrieves the count of items in the current user's workflow queue.
   * <p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the specified <code>wccInstance</code> argument is <code>null</code>.</li>
   * </ul>
   * </p>
   * @param wccInstance A representation of the target WCC instance.
   * @return The number of items assigned to the current user.
   */
  public int getAssignedToMeCount(WccInstance wccInstance)
  {
    if (wccInstance == null)
    {
      throw new NullPointerException("wccInstance");
    }
    
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#getAssignedToMeCount: ", new Object[]{wccInstanceName});
    
    // For instance "prod", the key is "AssignedToMeCount.prod".
    String cacheKey = getAssignedToMeCountCacheKey(wccInstanceName);
    Integer count = (Integer) getFromSessionCache(cacheKey);
    if (count == null)
    {
      DataBinder requestBinder = createRequestBinder(wccInstance, "LOAD_WORKFLOW_QUEUE");
      DataBinder responseBinder = getResponseBinder(requestBinder);
      
      DataResultSet wiq = responseBinder.getResultSet("WorkflowInQueue");
      // The count is the number of WorkflowInQueue rows: three rows give 3, and a missing result
      // set gives 0. A zero is cached like any other value, so it is not refetched until
      // invalidation.
      count = (wiq == null) ? 0 : wiq.getRows().size();
      putInSessionCache(cacheKey, count, 300);
    }
      
    return count;
  }

  /**
   * Invalidates the workflow session cache (the cache used for the {@link #getAssignedToMeCount} and {@link #getActiveWorkflows}
   * methods) for the specified WCC instance.
   * 
   * @param wccInstance A representation of the target WCC instance.
   */
  public void invalidateWorkflowSessionCache(WccInstance wccInstance)
  {
    if (wccInstance == null)
    {
      throw new NullPointerException("wccInstance");
    }
    
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#invalidateWorkflowSessionCache: ", new Object[]{wccInstanceName});
      
    // Writes null under both keys with a lifetime of 0. Both getters treat a null lookup as a miss
    // and go back to the server.
    putInSessionCache(getAssignedToMeCountCacheKey(wccInstanceName), null, 0);
    putInSessionCache(getActiveWorkflowsCacheKey(wccInstanceName), null, 0);
  }
  
  private String getAssignedToMeCountCacheKey(String wccInstanceName)
  {
    assert wccInstanceName != null;
    // The key matches the one read in getAssignedToMeCount. The assert is checked only when
    // assertions are enabled.
    return "AssignedToMeCount" + "." + wccInstanceName;
  }
  
  private String getActiveWorkflowsCacheKey(String wccInstanceName)
  {
    assert wccInstanceName != null;
    return "ActiveWorkflows" + "." + wccInstanceName;
  }

  /**
   * The <code>getWorkflowDetail</code> method returns the workflow detail for the specified revision.
   * Only the current workflow is taken into account.
   * To see the complete workflow history for a certain revision see {@link #getWorkflowHistory}.
   * <p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the specified <code>revision</code> argument is <code>null</code>.</li>
   * <li>{@link IllegalArgumentException} if the specified <code>revision</code> is missing the dDocName property.</li>
   * </ul>
   * </p>
   * @param revision The particular revision for which the detail will be returned.
   * @return The details of all steps belonging to the current <code>Workflow</code>.
   */
  public WorkflowDetail getWorkflowDetail(Revision revision)
  {
    if (revision == null)
    {
      throw new NullPointerException("revision");
    }
    
    String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
    if (dDocName == null)
    {
      throw new IllegalArgumentException("Revision must have dDocName property");
    }

    WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#getWorkflowDetail: ", new Object[]{wccInstanceName, " ", dDocName});
    
    // The current workflow state is looked up by content name (dDocName), not by revision ID.
    DataBinder requestBinder = createRequestBinder(wccInstance, "GET_WORKFLOW_INFO_BYNAME");
    setRequiredRequestParameter(requestBinder, "dDocName", dDocName);
    DataBinder responseBinder = getResponseBinder(requestBinder);

    // The WorkflowStep result set is expected to hold exactly one row, the current step. The
    // asserts are checked only when assertions are enabled. Without them, a missing set fails with
    // a NullPointerException and an empty one with IndexOutOfBoundsException.
    DataResultSet workflowStepRS = responseBinder.getResultSet("WorkflowStep");
    assert workflowStepRS != null;
    List<DataObject> rows = workflowStepRS.getRows();
    assert rows != null;
    assert rows.size() == 1;
    Workflow.Step currentStep = constructStep(wccInstanceName, rows.get(0));
    BigInteger currentStepID = currentStep.getDWfStepID();
    Boolean assignedToMe = Boolean.FALSE;
    String dUsers = parseRidcString(
                            rows.get(0).get("dUsers"), String.class);
    assert dUsers != null;
    if (dUsers != null)
    {
      // get the current user and compare the dUsers with this user
      String me = WccContext.getWccSession().getUsernameForWccInstance(wccInstance);
      // Assignment is an exact, case-sensitive match against the whitespace-separated names. For
      // example, dUsers "alice  bob" with the session user "bob" sets assignedToMe to TRUE.
      String[] users = dUsers.split("\\s+"); // assume whitespace delimited usernames

      for (String u : users)
      {
        if (me.equals(u))
        {
          assignedToMe = Boolean.TRUE;
          break; // break once a match is found
        }
      }
    }

    DataResultSet workflowStepsRS = responseBinder.getResultSet("WorkflowSteps");
    assert workflowStepsRS != null;
    rows = workflowStepsRS.getRows();
    assert rows != null;
    assert rows.size() > 0;
    ArrayList<Workflow.Step> currentWorkflowSteps = new ArrayList<Workflow.Step>(rows.size());
    for (DataObject row : rows)
    {
      Workflow.Step step = constructStep(wccInstanceName, row);
      // The freshly built step with the current step's ID is replaced by currentStep itself. That
      // way AllSteps, the by-name map and CurrentStep all hold the same object, which
      // constructStepDetailList later fetches by name.
      if (step.getDWfStepID().compareTo(currentStepID) == 0)
      {
        step = currentStep;
      }
      currentWorkflowSteps.add(step);
    }
    currentWorkflowSteps = UnmodifiableArrayList.wrap(currentWorkflowSteps);

    DataResultSet workflowInfoRS = responseBinder.getResultSet("WorkflowInfo");
    assert workflowInfoRS != null;
    rows = workflowInfoRS.getRows();
    assert rows != null;
    assert rows.size() == 1;
    HashMap<String, Serializable> workflowProps = constructWorkflowProperties(wccInstanceName, rows.get(0));
    ((HashMap) workflowProps).put("CurrentStep", currentStep);
    workflowProps.put("AllSteps", currentWorkflowSteps);
    // The by-name map is built from the same list, so name lookups return the very objects in
    // AllSteps. If two steps share a name, the later one in the list wins.
    workflowProps.put("_InternalAllStepsByName", toStepByNameMap(currentWorkflowSteps));


    Workflow currentWorkflow = new Workflow();
    currentWorkflow.setProperties(wccInstanceName, workflowProps, true);
    workflowProps = null;

    DataResultSet workflowStateRS = responseBinder.getResultSet("WorkflowState");
    assert workflowStateRS != null;
    // The number of WorkflowState rows is used as the count of approvals received for the current
    // step. For example, two rows give 2.
    Integer receivedApprovalsCount = workflowStateRS.getRows().size();

    DataResultSet workflowActionHistoryRS = responseBinder.getResultSet("WorkflowActionHistory");
    assert workflowActionHistoryRS != null;
    rows = workflowActionHistoryRS.getRows();
    assert rows != null;
    assert rows.size() > 0;
    // isHistory is false, so rows belonging to the workflow with currentWorkflow's name reuse
    // currentWorkflow instead of a shared-cache lookup. The last step group is marked IN_PROGRESS
    // and carries assignedToMe and the approval count.
    UnmodifiableArrayList<WorkflowDetail.StepDetail> details = 
      constructStepDetailList(wccInstance,
                              rows,
                              false,
                              currentWorkflow,
                              assignedToMe,
                              receivedApprovalsCount);
    
    return constructWorkflowDetail(wccInstanceName, dDocName, details);
  }

  /**
   * The <code>getWorkflowHistory</code> method returns the complete workflow history for the specified revision, including completed workflows.
   * To only return the current workflow, see {@link #getWorkflowDetail}.
   * <p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the specified <code>revision</code> argument is <code>null</code>.</li>
   * <li>{@link IllegalArgumentException} if the specified <code>revision</code> is missing the dDocName property.</li>
   * </ul>
   * </p>
   * @param revision The particular revision for which the history will be returned.
   * @return All workflows for the specified revision that have been initiated. Returns an empty list if the item has never been in a workflow.
   */
  public ArrayList<WorkflowDetail> getWorkflowHistory(Revision revision)
  {
    if (revision == null)
    {
      throw new NullPointerException("revision");
    }
    
    String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
    if (dDocName == null)
    {
      throw new IllegalArgumentException("Revision must have dDocName property");
    }

    WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#getWorkflowHistory: ", new Object[]{wccInstanceName, " ", dDocName});
    
    DataBinder requestBinder = createRequestBinder(wccInstance, "GET_WORKFLOW_HISTORY");
    setRequiredRequestParameter(requestBinder, "dDocName", dDocName);
    DataBinder responseBinder = getResponseBinder(requestBinder);
    
    DataResultSet workflowHistoryRS = responseBinder.getResultSet("WorkflowHistory");
    assert workflowHistoryRS != null;
    List<DataObject> rows = workflowHistoryRS.getRows();
    assert rows != null;
    
    ArrayList<WorkflowDetail> workflowHistory = new ArrayList<WorkflowDetail>();    
    if (rows.size() > 0)
    {
      // revision.getWorkflow() serves only to recognise a still-running last step. The assignment
      // flag and approval count are passed as null because the history branch never reads them.
      UnmodifiableArrayList<WorkflowDetail.StepDetail> allStepDetails = constructStepDetailList(wccInstance, rows, true, revision.getWorkflow(), null, null);
      // The range from subListStart (inclusive) to subListEnd (exclusive) covers the step details
      // gathered since the last EXIT. For example, details [A, B(EXIT), C] yield the slice [A, B]
      // as one workflow, then leave subListStart at 2 and subListEnd at 3.
      int subListStart = 0;
      int subListEnd = 0;
      for (WorkflowDetail.StepDetail stepDetail : allStepDetails)
      {
        ++subListEnd;

        String lastAction = stepDetail.getLastWfAction();
        assert lastAction != null;
      
        // an EXIT action closes one workflow
        if ("EXIT".equals(lastAction))
        {
          workflowHistory.add(constructWorkflowDetail(wccInstanceName, dDocName, allStepDetails.subList(subListStart, subListEnd)));
          subListStart = subListEnd;
        }
      }
      
      // Details after the final EXIT belong to a workflow still in progress. That workflow is
      // fetched again through getWorkflowDetail, which makes a second service call, instead of
      // using the leftover slice. In the example above, C causes that extra call.
      if (subListEnd > subListStart)
      {
        // any data remaining has to be from the current workflow
        workflowHistory.add(getWorkflowDetail(revision));
      }
    }
      
    // When the content was never in a workflow, the result is an empty wrapped list.
    return UnmodifiableArrayList.wrap(workflowHistory);
  }

  /**
   * The <code>removeFromWorkflowQueue</code> method removes the specified item from the workflow queue.
   * <p>
   * This method will invalidate the workflow session cache for the instance that the specified <code>revision</code> argument is associated with.
   * </p>
   * Throws:
   * <ul>
   * <li>{@link WccException} if a web service call failed on the WCC server.</li>
   * <li>{@link NullPointerException} if the specified <code>revision</code> argument is <code>null</code>.</li>
   * <li>{@link IllegalArgumentException} if the specified <code>revision</code> is missing the dDocName property.</li>
   * </ul>
   * @param revision The particular revision to remove from the queue.
   */
  public void removeFromWorkflowQueue(Revision revision)
  {
    if (revision == null)
    {
      throw new NullPointerException("revision");
    }
    
    String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
    if (dDocName == null)
    {
      throw new IllegalArgumentException("Revision must have dDocName property");
    }

    WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#removeFromWorkflowQueue: ", new Object[]{wccInstanceName, " ", dDocName});
    

    // The item is removed by content name. The cache is then cleared so that the queue count is
    // recomputed on its next request.
    DataBinder requestBinder = createRequestBinder(wccInstance, "REMOVE_FROM_WORKFLOW_INQUEUE");
    setRequiredRequestParameter(requestBinder, "dDocName", dDocName);
    getResponseBinder(requestBinder);
    
    invalidateWorkflowSessionCache(wccInstance);
  }

  /**
   * getActiveWorkflows passes null current-step data, so no CurrentStep property is added. When
   * step data is given, it is turned into a Step with constructStep.
   */
  Workflow constructWorkflow(String wccInstanceName, DataObject workflowData, DataObject currentStepData)
  {
    assert wccInstanceName != null;
    assert workflowData != null;

    Map<String, Serializable> properties =
      constructWorkflowProperties(wccInstanceName, workflowData);
    // When present, the current step is added through a raw-type cast, in the same way as in
    // getWorkflowDetail.
    if (currentStepData != null)
    {
      ((Map) properties).put("CurrentStep", constructStep(wccInstanceName, currentStepData));
    }

    Workflow wkfl = new Workflow();
    wkfl.setProperties(wccInstanceName, properties, true);
    return wkfl;
  }

  private HashMap<String, Serializable> constructWorkflowProperties(String wccInstanceName, DataObject workflowData)
  {
    assert wccInstanceName != null;
    assert workflowData != null;

    HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
    // Each property is read from the column of the same name and converted to the given class by
    // putProperty. dWfID and dWfCurrentStepID are kept as BigInteger, and dCompletionDate as
    // Timestamp.
    putProperty(properties, "dWfID", workflowData, BigInteger.class);
    putProperty(properties, "dWfType", workflowData, String.class);
    putProperty(properties, "dWfName", workflowData, String.class);
    putProperty(properties, "dWfDescription", workflowData, String.class);
    putProperty(properties, "dWfCurrentStepID", workflowData, BigInteger.class);
    putProperty(properties, "dWfStatus", workflowData, String.class);
    putProperty(properties, "dSecurityGroup", workflowData, String.class);
    putProperty(properties, "dCompletionDate", workflowData, Timestamp.class);
    
    return properties;
  }

  /**
   * Turns one step row into a Step built from the property map below.
   */
  private Workflow.Step constructStep(String wccInstanceName, DataObject stepData)
  {
    HashMap<String, Serializable> properties = constructStepProperties(wccInstanceName, stepData);
    Workflow.Step step = new Workflow.Step();
    step.setProperties(wccInstanceName, properties, true);
    return step;
  }

  private HashMap<String, Serializable> constructStepProperties(String wccInstanceName, DataObject stepData)
  {
    assert wccInstanceName != null;
    assert stepData != null;
    
    HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
    putProperty(properties, "dWfStepDescription", stepData, String.class);
    // dWfStepID is a BigInteger. getWorkflowDetail compares these values to find the current step
    // in the full step list.
    putProperty(properties, "dWfStepID", stepData, BigInteger.class);
    putProperty(properties, "dWfStepIsAll", stepData, Boolean.class);
    putProperty(properties, "dWfStepIsSignature", stepData, Boolean.class);
    putProperty(properties, "dWfStepName", stepData, String.class);
    putProperty(properties, "dWfStepType", stepData, String.class);
    putProperty(properties, "dWfStepWeight", stepData, Integer.class);
    
    return properties;
  }

  private WorkflowDetail.StepDetail.Action constructAction(String wccInstanceName,
                                                           DataObject actionData,
                                                           boolean isHistory)
  {
    assert wccInstanceName != null;
    assert actionData != null;
    
    String wfActionTsColumnName;
    String wfActionColumnName;
    String wfUsersColumnName;
    
    // History rows and live action-history rows name their columns differently. The property names
    // are always the same, so either kind of row yields the same Action properties.
    if (isHistory)
    {
      // workflow history rows use different column names for the action
      // timestamp, the action and the users
      wfActionTsColumnName = "dActionDate";
      wfActionColumnName = "dAction";
      wfUsersColumnName = "dUser";
    }
    else
    {
      wfActionTsColumnName = "wfActionTs";
      wfActionColumnName = "wfAction";
      wfUsersColumnName = "wfUsers";
    }
    
    Map<String, Serializable> properties = new HashMap<String, Serializable>();
    // This five-argument putProperty takes the property name from its second argument and the
    // column from its third, which maps dActionDate or wfActionTs onto the single wfActionTs
    // property.
    putProperty(properties, "wfActionTs", wfActionTsColumnName, actionData, Timestamp.class);
    putProperty(properties, "wfAction", wfActionColumnName, actionData, String.class);
    
    // Only live rows carry a wfMessage column, so history actions have no message property.
    if (!isHistory)
    {
      putProperty(properties, "wfMessage", actionData, String.class);
    }
    
    String wfUsers = parseRidcString(actionData.get(wfUsersColumnName), String.class);
    assert wfUsers != null;
    
    // A users value of "alice,bob" becomes [alice, bob] in the Usernames list.
    String[] users = COMMA_SPLITTER.split(wfUsers);
    // Arrays.asList gives a fixed-size list backed by the split array, which is then wrapped as an
    // unmodifiable list.
    UnmodifiableArrayList<String> usernames = UnmodifiableArrayList.wrap(Arrays.asList(users));
    properties.put("Usernames", usernames);
              
    WorkflowDetail.StepDetail.Action action = new WorkflowDetail.StepDetail.Action();
    action.setProperties(wccInstanceName, properties, true);
    return action;
  }

  private Workflow findWorkflowByDWfName(WccInstance wccInstance, String dWfName)
  {
    assert wccInstance != null;
    assert dWfName != null;

    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "WorkflowManager#findWorkflowByDWfName: ", new Object[]{wccInstanceName, " ", dWfName});
    
    // For instance "prod" and workflow "Review", the key is "prod.WorkflowByDWfName.Review". It
    // lives in the shared cache rather than the session cache, and nothing in this class
    // invalidates it.
    String cacheKey = wccInstanceName + ".WorkflowByDWfName." + dWfName;
    Workflow w = (Workflow) getFromSharedCache(cacheKey);
    if (w == null)
    {
      DataBinder requestBinder = createRequestBinder(wccInstance, "GET_WORKFLOW");
      setRequiredRequestParameter(requestBinder, "dWfName", dWfName);

      try
      {
        // Only the service call and the parsing are inside the try, so only WccExceptions from
        // here are inspected below.
        DataBinder responseBinder = getResponseBinder(requestBinder);
      
        DataResultSet workflowStepsRS = responseBinder.getResultSet("WorkflowSteps");
        assert workflowStepsRS != null;
        List<DataObject> rows = workflowStepsRS.getRows();
        assert rows != null;
        ArrayList<Workflow.Step> allSteps = new ArrayList<Workflow.Step>(rows.size());
      for (DataObject row : rows)
      {
        allSteps.add(constructStep(wccInstanceName, row));
      }
      // The step list is wrapped before it is stored, and toStepByNameMap indexes the same step
      // objects.
      allSteps = UnmodifiableArrayList.wrap(allSteps);

        DataResultSet workflowRS = responseBinder.getResultSet("Workflow");
        assert workflowRS != null;
        rows = workflowRS.getRows();
        // The Workflow result set must hold exactly one row. That row supplies the workflow's own
        // fields, and the steps come from WorkflowSteps above.
        assert rows.size() == 1;
      HashMap<String, Serializable> workflowProps = constructWorkflowProperties(wccInstanceName, rows.get(0));
      workflowProps.put("AllSteps", allSteps);
      workflowProps.put("_InternalAllStepsByName", toStepByNameMap(allSteps));

      w = new Workflow();
      w.setProperties(wccInstanceName, workflowProps, true);
      }
      catch (WccException wcce)
      {
        // error 12416: the workflow was not found
        if (wcce.getErrorNumber() == 12416)
        {
          // Error 12416 is cached as the marker, so an unknown name is not sent to the server
          // again while the entry lives.
          w = WORKFLOW_NOT_FOUND_MARKER;
        }
        else
        {
          // Any other server error propagates, and nothing is cached for this name.
          throw wcce; // can't handle this exception here
        }
      }
      
      // Stores either a real workflow or the marker, with a lifetime value of 1800.
      putInSharedCache(cacheKey, w, 1800);
    }
    // The marker is converted back to null, so callers see null for an unknown workflow and must
    // build a placeholder themselves.
    return w == WORKFLOW_NOT_FOUND_MARKER ? null : w;
  }

  private WorkflowDetail constructWorkflowDetail(String wccInstanceName,
                                                 String dDocName,
                                                 UnmodifiableArrayList<WorkflowDetail.StepDetail> stepDetails)
  {
    assert wccInstanceName != null;
    assert dDocName != null;
    assert stepDetails != null;
    
    HashMap<String, Serializable> props = new HashMap<String, Serializable>();
    // Only the content name and the step details are stored on the detail object.
    props.put("Document.dDocName", dDocName);
    props.put("StepDetails", stepDetails);
    WorkflowDetail wd = new WorkflowDetail();
    wd.setProperties(wccInstanceName, props, true);
    return wd;
  }

  private void addToStepDetailList(ArrayList<WorkflowDetail.StepDetail> details,
                                   HashMap<String, Serializable> stepDetailProps,
                                   ArrayList<WorkflowDetail.StepDetail.Action> actions)
  {
    // A null property map means no group has been started yet, which happens on the first row of
    // constructStepDetailList. In that case nothing is added.
    if (stepDetailProps != null)
    {
      assert details != null;
      assert actions != null;
      assert actions.size() > 0;
      
      stepDetailProps.put("Actions", UnmodifiableArrayList.wrap(actions));
      WorkflowDetail.StepDetail sd = new WorkflowDetail.StepDetail();
      // The instance name is taken from the first action, which is why at least one action is
      // required.
      sd.setProperties(actions.get(0).getWccInstanceName(), stepDetailProps, true);
      details.add(sd);
    }
  }

  private UnmodifiableArrayList<WorkflowDetail.StepDetail> constructStepDetailList(
    WccInstance wccInstance,
    List<DataObject> rows,
    boolean isHistory,
    Workflow currentWorkflow,
    Boolean assignedToMe,
    Integer receivedApprovalsCount)
  {
    assert wccInstance != null;
    assert rows != null;
    assert rows.size() > 0;

    String wccInstanceName = wccInstance.getName();
    ArrayList<WorkflowDetail.StepDetail> details = new ArrayList<WorkflowDetail.StepDetail>();

    // These four variables hold the group being gathered: the current step and workflow names, its
    // actions, and its pending step-detail properties.
    String lastStepName = null;
    String lastWorkflowName = null;
    ArrayList<WorkflowDetail.StepDetail.Action> actions = null;
    HashMap<String, Serializable> stepDetailProps = null;

    for (DataObject row : rows)
    {
      String dWfStepName = parseRidcString(
                             row.get("dWfStepName"), String.class);
      assert dWfStepName != null;
      
      String dWfName = parseRidcString(
                         row.get("dWfName"), String.class);
      assert dWfName != null;

      // A new group starts whenever the step name or the workflow name changes from the previous
      // row, so only consecutive rows are merged. Rows (W1,S1),(W1,S1),(W1,S2),(W1,S1) give three
      // details, with S1 appearing twice.
      if (!dWfStepName.equals(lastStepName) || !dWfName.equals(lastWorkflowName))
      {
        // Flushes the previous group before its variables are replaced.
        addToStepDetailList(details, stepDetailProps, actions);
        
        lastStepName = dWfStepName;
        lastWorkflowName = dWfName;
        actions = new ArrayList<WorkflowDetail.StepDetail.Action>();
      
        Workflow lastWorkflow;
        // The !isHistory test comes first, so currentWorkflow is never read in history mode, where
        // it may be null.
        if (!isHistory && lastWorkflowName.equals(currentWorkflow.getDWfName()))
        {
          lastWorkflow = currentWorkflow;
        }
        else
        {
          // For workflows other than the current one, the definition comes from the shared cache
          // or the server. An unknown name yields a placeholder that carries only the instance
          // name and the workflow name.
          lastWorkflow = findWorkflowByDWfName(wccInstance, lastWorkflowName);
          if (lastWorkflow == null)
          {
            lastWorkflow = new Workflow();
            lastWorkflow.setWccInstanceName(wccInstanceName);
            lastWorkflow.setDWfName(lastWorkflowName);
            lastWorkflow.makeReadOnly();
          }
        }
        
        // The step is found by name in the workflow's by-name map. A step that is missing there
        // also gets a placeholder holding only its name.
        Workflow.Step lastStep = lastWorkflow.getStepByDWfStepName(lastStepName);
        if (lastStep == null)
        {
          lastStep = new Workflow.Step();
          lastStep.setWccInstanceName(wccInstanceName);
          lastStep.setDWfStepName(lastStepName);
          lastStep.makeReadOnly();
        }
  
        stepDetailProps = new HashMap<String, Serializable>();
        ((HashMap) stepDetailProps).put("Workflow", lastWorkflow);
        ((HashMap) stepDetailProps).put("Step", lastStep);
        // Every group starts as COMPLETED and is changed below by a REJECT or by its position as
        // the last group.
        stepDetailProps.put("Status", WorkflowDetail.StepDetail.Status.COMPLETED);
      }

      WorkflowDetail.StepDetail.Action action = constructAction(wccInstanceName, row, isHistory);
      actions.add(action);      
      if ("REJECT".equals(action.getWfAction()))
      {
        // A single REJECT anywhere in the group marks the whole step REJECTED. Later actions in
        // the same group do not reset it.
        stepDetailProps.put("Status", WorkflowDetail.StepDetail.Status.REJECTED);
      }
    }
    
    // After the loop, stepDetailProps and actions describe the last group. They are non-null only
    // because rows is non-empty.
    if (isHistory)
    {
      // In history, only a last group that is still COMPLETED, has no EXIT as its final action,
      // and comes with a known current workflow can be in progress.
      if (stepDetailProps.get("Status") == WorkflowDetail.StepDetail.Status.COMPLETED
          && !"EXIT".equals(actions.get(actions.size() - 1).getWfAction())
          && currentWorkflow != null)
      {
        // a last step that has not exited and is the current step of the
        // current workflow is still in progress
        Workflow w = (Workflow) stepDetailProps.get("Workflow");
        assert w != null;
        Workflow.Step s = (Workflow.Step) stepDetailProps.get("Step");
        assert s != null;
        // The group becomes IN_PROGRESS only when its workflow and step equal the current workflow
        // and its current step. Otherwise it stays COMPLETED.
        if (w.equals(currentWorkflow) && s.equals(currentWorkflow.getCurrentStep()))
        {
          stepDetailProps.put("Status", WorkflowDetail.StepDetail.Status.IN_PROGRESS);
        }
      }
    }
    else
    {
      // In live mode, the last group is always IN_PROGRESS, even if it contains a REJECT, because
      // it is the current step.
      stepDetailProps.put("Status", WorkflowDetail.StepDetail.Status.IN_PROGRESS);
      assert receivedApprovalsCount != null;
      stepDetailProps.put("ReceivedApprovalsCount", receivedApprovalsCount);

      // assignedToMe is derived from 'dUsers' of the GET_WORKFLOW_INFO_BYNAME
      // 'WorkflowStep' result set.
      assert assignedToMe != null;
      stepDetailProps.put("IsAssignedToMe", assignedToMe);
    }
    // Adds the last group, which the loop never flushes on its own.
    addToStepDetailList(details, stepDetailProps, actions);

    return UnmodifiableArrayList.wrap(details);
  }
  
  private UnmodifiableHashMap<String, Workflow.Step> toStepByNameMap(
                                             ArrayList<Workflow.Step> steps)
  {
    assert steps != null;
    
    HashMap<String, Workflow.Step> map = new HashMap<String, Workflow.Step>();
    for (Workflow.Step s : steps)
    {
      // Steps are keyed by dWfStepName. A duplicate name replaces the earlier entry, and a null
      // name is stored under the null key.
      map.put(s.getDWfStepName(), s);
    }
    
    return UnmodifiableHashMap.wrap(map);
  }    
}
