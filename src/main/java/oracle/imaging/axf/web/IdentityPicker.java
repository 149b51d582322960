/*
 * Backs a JSF/ADF page that lets a user search BPEL users or groups and write the chosen
 * identities into one attribute of the current workflow task. Settings such as the filter type,
 * the target attribute, wildcard placement and the follow-up commands are solution parameters.
 * Each is keyed by the active command namespace, this class's runtime name, the key and the
 * solution namespace. resetSearch clears the cached state and preloads the current selections from
 * the task, and searchIdentities fills the choice list. executeOkAction joins the selections into
 * a comma list, stores it on the task, runs the configured AXF command and refreshes page
 * iterators from the response.
 */
package oracle.imaging.axf.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.axf.AxfConstants;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.beans.AxfSolutionParameters;
import oracle.imaging.axf.data.beans.AxfSolutionParametersPK;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.model.bpel.BpelFacadeBean;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.service.AxfSolutionMediator;
import oracle.imaging.axf.servicemodules.bpel.workflow.BpelUser;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;

public class IdentityPicker {
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
  /**
   * Read once from IDENTITY_FILTER and cached; stays null until getIdentityFilter runs and is
   * reset by resetSearch.
   */
  private AxfConstants.IdentityFilterType identityFilter;
  /**
   * Cached by getTaskContext after the first lookup; getCurrentTask changes its details attributes
   * in place.
   */
  private TaskContext taskContext;
  /**
   * Built once and never rebuilt; holds at most one entry, matching the configured filter type.
   */
  private List<SelectItem> filterSelectionList;
  private String searchAttribute = "";
  private String searchString = "";
  /**
   * Choices shown on the page: search hits plus the items for identities already stored on the
   * task.
   */
  private List<SelectItem> selectItems;
  private String singleSelectionValue;
  /**
   * Name of the task attribute that receives the selections, optionally prefixed "XPATH:"; set to
   * the empty string when not configured.
   */
  private String identityAttribute;
  /**
   * Chosen identifiers; an empty list makes getMultiSelectionValues reload them from the task.
   */
  private List<String> multiSelectionValues = new ArrayList<String>();
  /**
   * Cached task; getCurrentTask discards it when the task id changes or it lacks the identity
   * attribute.
   */
  private TaskInfo currentTask = null;
  private String username = null;
  private String statusMessage;
  private ResourceStrings resourceString = null;
  private BpelFacadeBean bpelFacade;
  private AxfSessionUtil sessionUtil;
  /**
   * Set by resetSearch from COMMENT_REQUIRED; when true, OK needs a non-empty pendingComment in
   * page flow scope.
   */
  private boolean commentRequired = false;

  public IdentityPicker() {
    bpelFacade = new BpelFacadeBean();
    resourceString = new ResourceStrings();
    sessionUtil = new AxfSessionUtil();
  }

  /**
   * A missing parameter gives USER; a present value must match an enum constant name exactly, or
   * valueOf throws IllegalArgumentException.
   */
  public AxfConstants.IdentityFilterType getIdentityFilter() throws AxfException {
    if (identityFilter == null) {
      String param =
        getAxfConversationParamter("IDENTITY_FILTER", getConfigurationNamespace());
      if (param != null) {
        identityFilter = AxfConstants.IdentityFilterType.valueOf(param);
      } else {
        identityFilter = AxfConstants.IdentityFilterType.USER;
      }
    }
    return identityFilter;
  }

  /**
   * The list is assigned before the filter is read, so if reading the filter fails the list stays
   * empty and non-null, and later calls return it unchanged.
   */
  public List<SelectItem> getFilterSelectionList() {
    try {
      if (filterSelectionList == null) {
        filterSelectionList = new ArrayList<SelectItem>();
        if (getIdentityFilter().equals(AxfConstants.IdentityFilterType.GROUP)) {
          filterSelectionList.add(new SelectItem(AxfConstants.IdentityFilterType.GROUP, "Group"));
        } else if (getIdentityFilter().equals(AxfConstants.IdentityFilterType.USER)) {
          filterSelectionList.add(new SelectItem(AxfConstants.IdentityFilterType.USER, "User"));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return filterSelectionList;
  }

  public void setSearchAttribute(String searchAttribute) {
    this.searchAttribute = searchAttribute;
  }

  /**
   * Without an explicit attribute, group filtering searches "GROUP" and everything else "NAME".
   * This reads the identityFilter field directly, so getIdentityFilter must already have filled
   * it.
   */
  public String getSearchAttribute() {
    if (searchAttribute == null || searchAttribute.length() == 0) {
      if (identityFilter.name().equals("GROUP")) {
        return "GROUP";
      } else {
        return "NAME";
      }
    } else {
      return searchAttribute;
    }
  }

  /**
   * Turns a null search string into the empty string, so callers always get a non-null value.
   */
  public String getSearchString() {
    if (searchString == null) {
      if (searchString != null && searchString.length() > 0) {
        searchIdentities(null);
      }
      searchString = "";
    }
    return searchString;
  }

  /**
   * Turns the trimmed text into a wildcard pattern and calls either the group or the user search.
   * It then rebuilds selectItems: new hits first, then the items for current selections, with no
   * value listed twice. Failures and empty results are reported through statusMessage and are
   * never thrown.
   */
  public void searchIdentities(javax.faces.event.ActionEvent event) {
    try {
      statusMessage = "";
      List<BpelUser> userList = null;
      // Get original values in a secondary list
      List<SelectItem> oldSelectList = new ArrayList<SelectItem>();
      // Values of the kept items, used below to skip search hits that are already listed.
      List<String> oldListNames = new ArrayList<String>();

      String search = getSearchString();
      if (search == null || search.length() == 0) {
        statusMessage = resourceString.getWebString("NO_SEARCH_ENTERED");
        return;
      } else
        search = search.trim();
      String filterAttribute = getIdentityFilterAttribute();

      // Example with text "smi": LEADING gives "*smi", TRAILING "smi*", BOTH, empty or unknown
      // settings "*smi*", and NONE leaves "smi". A lone "*" is always sent unchanged.
      if (!search.equals("*")) {
        if (filterAttribute == null || filterAttribute.length() == 0) {
          // default filter both
          search = "*" + search + "*";
        } else if (filterAttribute.equals("LEADING")) {
          // filter starts with search
          search = "*" + search;
        } else if (filterAttribute.equals("TRAILING")) {
          // filter ends with search
          search = search + "*";
        } else if (filterAttribute.equals("BOTH")) {
          // filter begins or ends with search
          search = "*" + search + "*";
        } else if (filterAttribute.equals("NONE")) {
          // filter with only search string
        } else {
          // Any unrecognised IDENTITY_FILTER_ATTRIBUTE value falls back to wildcards on both
          // sides.
          search = "*" + search + "*";
        }
      }

      // Group searches take only the pattern; user searches also pass the search attribute, which
      // is "NAME" by default.
      if (getIdentityFilter() == AxfConstants.IdentityFilterType.GROUP) {
        userList = this.bpelFacade.searchGroups(this.sessionUtil.getActiveCid(), search);
      } else {
        if (logger.isLoggable(Level.FINER)) {
          logger.log(Level.FINE,
                     "Submitting search for users, searchAttribute=" + getSearchAttribute() + ", search=" + search);
        }

        userList =
            this.bpelFacade.searchUsers(this.sessionUtil.getActiveCid(), getSearchAttribute(), search);
      }

      // Returning here leaves the previous selectItems untouched.
      if (userList == null || userList.size() < 1) {
        statusMessage = resourceString.getWebString("NO_SEARCH_RESULTS");
        return;
      }
      //Keep original selections on top.
      for (String existingUser : getMultiSelectionValues()) {
        SelectItem item = getSingleSelectItem(existingUser);
        if (item != null) {
          oldSelectList.add(item);
          oldListNames.add((String)item.getValue());
        }
      }

      // Cleared only after the kept items were captured above; clearing earlier would drop them.
      getSelectItems().clear();
      for (BpelUser user : userList) {
        String displayName = user.getDisplayName();
        String username = user.getUserName();
        String userInfo = null;

        // The item description is the title and the email joined by a space, or whichever one is
        // present.
        if (user.getTitle() != null && user.getTitle().length() > 0) {
          userInfo = user.getTitle();
        }

        if (user.getEmail() != null && user.getEmail().length() > 0) {
          if (userInfo != null) {
            userInfo += " " + user.getEmail();
          } else {
            userInfo = user.getEmail();
          }
        }

        // The label is "displayName (username)", or just the username when there is no display
        // name.
        if (displayName == null || displayName.length() < 1) {
          displayName = username;
        } else {
          displayName = displayName + " (" + username + ")";
        }

        // With no title or email, the description falls back to the username.
        if (userInfo == null || userInfo.trim().length() == 0) {
          userInfo = username;
        }
        // Skips a hit whose username is already among the kept selections, so each value appears
        // once.
        if (!oldListNames.contains(username))
          getSelectItems().add(new SelectItem(username, displayName, userInfo));
      }
      // Kept selection items are appended after the new hits.
      getSelectItems().addAll(oldSelectList);
    } catch (Exception e) {
      e.printStackTrace();
      // Any exception, including a back-end failure, is shown to the user with this one message.
      statusMessage = resourceString.getWebString("FAILED_COMMUN_IDENTITY");
    }
  }

  /**
   * Read once from IDENTITY_ATTRIBUTE; a missing value becomes "" so callers can use startsWith
   * without a null check. Cached until resetSearch.
   */
  public String getIdentityAttribute() throws AxfException {
    if (identityAttribute == null) {
      String param =
        getAxfConversationParamter("IDENTITY_ATTRIBUTE", getConfigurationNamespace());
      if (param != null) {
        identityAttribute = param;
      } else {
        identityAttribute = "";
      }
    }
    return identityAttribute;
  }

  /**
   * Returns true only when the parameter reads "true" in any letter case; a missing parameter or
   * any other text gives false.
   */
  private boolean checkCommentRequired() throws AxfException {
    String param =
      getAxfConversationParamter("COMMENT_REQUIRED", getConfigurationNamespace());
    if (param != null) {
      try {
        return Boolean.parseBoolean(param);
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Checks the selections, handles the required comment, writes the joined identities to the task
   * and saves it through the facade, then runs the CMD_ON_OK command. Exceptions during the update
   * are printed and reported through statusMessage, and the OK command then does not run, as with
   * the two early returns.
   */
  public void executeOkAction(ActionEvent event) throws AxfException {
    String pendingComment = null;
    if (logger.isLoggable(Level.FINER)) {
      logger.log(Level.FINER, "OK button was pressed");
    }
    try {
      String idAttr = getIdentityAttribute();
      if (logger.isLoggable(Level.FINER))
        logger.log(Level.FINER, "IdentityAttribute: " + idAttr);
      // Drops the six-character "XPATH:" prefix so the bare name is the attribute key, e.g.
      // "XPATH:Approvers" becomes "Approvers".
      if (idAttr.startsWith("XPATH:")) {
        idAttr = idAttr.substring(6);
      }
      StringBuffer sb = new StringBuffer();
      List<String> values = getMultiSelectionValues();
      // Stops before any update and before the OK command, leaving the dialog open with a message
      // that depends on the filter type.
      if (values == null || values.size() == 0) {
        if (getIdentityFilter() == AxfConstants.IdentityFilterType.USER) {
          statusMessage = resourceString.getWebString("NO_USER_SELECTED");
        } else {
          statusMessage = resourceString.getWebString("NO_GROUP_SELECTED");
        }
        return;
      }

      if (commentRequired) {
        // remove consumes the comment, so it is used at most once; an absent or empty comment
        // stops OK with a faces message.
        pendingComment =
            (String)AdfFacesContext.getCurrentInstance().getPageFlowScope().remove("pendingComment");
        if (pendingComment == null || pendingComment.length() == 0) {
          statusMessage = "";
          addUserMessage(resourceString.getWebString("COMMENT_REQUIRED"));
          return;
        } else {
          // The comment is added to the task before the identities are written.
          saveComment(pendingComment);
        }
      }

      for (String s : values) {
        sb.append(s).append(",");
      }
      // Cuts the trailing comma: ["a","b"] builds "a,b," and becomes "a,b". The list is non-empty
      // here, so the buffer always ends with a comma.
      String selections = sb.toString().substring(0, sb.length() - 1);
      if (logger.isLoggable(Level.FINER))
        logger.log(Level.FINER, "Identity set updating to: " + selections);
      // A failure to load the task, or a null task, ends in an exception that is caught below.
      TaskInfo tempTask = getCurrentTask();
      tempTask.setTaskAttributeValue(idAttr, selections);
      this.bpelFacade.updateTaskInfo(this.sessionUtil.getActiveCid(), tempTask);
    } catch (Exception e) {
      e.printStackTrace();
      statusMessage = resourceString.getWebString("UNKNOWN_SYSTEM_ERROR_MESSAGE");
      return;
    }
    // Reached only after a successful update.
    executeAxfRequestAndRedirect(getCmdOnOk());
  }

  /**
   * Takes the task id from the session, falling back to the conversation item TASK_ID, and returns
   * without adding anything if neither exists. After adding the comment it clears the web
   * conversation's cached task and re-queries currentTaskIterator so the page shows fresh task
   * data. A null comment does nothing, and the timing point is closed in every other case.
   */
  public void saveComment(String pendingComment) throws AxfException {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    if (pendingComment != null) {
      try {
        String cid = this.sessionUtil.getActiveCid();
        String taskId = this.sessionUtil.getActiveTaskId();
        if (taskId == null) {
          taskId =
              (String)this.sessionUtil.getActiveWebConversation().getAxfConversation().getConversationItem("TASK_ID");
          if (taskId == null) {
            // Returning inside the try still runs the finally block, so the timing point is
            // closed.
            return;
          }
        }
        BPELFacade facade = new BPELFacade(this.sessionUtil.getActiveCid(), this.sessionUtil.getActiveUsername());
        facade.addComment(cid, taskId, pendingComment);
        AxfWebConversation webConversion = this.sessionUtil.getActiveWebConversation();
        if (webConversion != null) {
          webConversion.setCurrentTask(null);
        }
        AdfFacesContext.getCurrentInstance();
        DCBindingContainer bindingContainer =
          (DCBindingContainer)BindingContext.getCurrent().getCurrentBindingsEntry();
        DCIteratorBinding binding = bindingContainer.findIteratorBinding("currentTaskIterator");
        if (binding != null) {
          binding.executeQuery();
        }
      } finally {
        logPoint.exit();
      }
    }
  }

  /**
   * Runs CMD_ON_CANCEL, or "" when it is not configured; nothing is written to the task.
   */
  public void executeCancelAction(ActionEvent event) throws AxfException {
    executeAxfRequestAndRedirect(getCmdOnCancel());
  }

  // Perform request
  public void executeAxfRequestAndRedirect(String command) {
    // Build, execute and apply run in this order with no check between them; handleResponse does
    // its own error handling.
    AxfRequest request = buildAxfRequest(command);
    AxfResponse response = executeRequest(request);
    handleResponse(response);
  }

  /**
     * API for getting the command to execute on Cancel.
     * @return the configured value or an empty string
     * @throws AxfException
     */
  protected String getCmdOnCancel() throws AxfException {
    return getAxfConversationParamter("CMD_ON_CANCEL", getConfigurationNamespace(), "");
  }

  /**
     * API for getting the command to execute on OK.
     * @return the configured value or an empty string
     * @throws AxfException
     */
  protected String getCmdOnOk() throws AxfException {
    return getAxfConversationParamter("CMD_ON_OK", getConfigurationNamespace(), "");
  }

  /**
     * API for getting the wildcard placement used for identity searches.
     * @return the configured value or an empty string
     * @throws AxfException
     */
  protected String getIdentityFilterAttribute() throws AxfException {
    // The value is read by searchIdentities as LEADING, TRAILING, BOTH or NONE, and any other
    // value means both.
    return getAxfConversationParamter("IDENTITY_FILTER_ATTRIBUTE",
                                      getConfigurationNamespace(), "");
  }


  /**
     * API for getting whether the cached task is refreshed before loading.
     * @return the configured value or an empty string
     * @throws AxfException
     */
  protected String getIdentityFilterClearCacheAttribute() throws AxfException {
    // Read by clearTaskObjectFromMemory and parsed as a boolean there.
    return getAxfConversationParamter("REFRESH_TASK_BEFORE_LOAD",
                                      getConfigurationNamespace(), "");
  }

  /**
     * Method to get a configuration parameter.  If the property is not found it
     * gets the one provided.
     * @param key - key of the parameter to look up
     * @param configurationNamespace - namespace of the parameter
     * @return the value defined in the solution configuration or the default value
     * @throws AxfException
     */
  protected String getAxfConversationParamter(String key, String configurationNamespace,
                                              String defaultValue) throws AxfException {
    // Only a missing parameter falls back to the default; a stored empty value is returned as is.
    String retVal = defaultValue;
    String param = getAxfConversationParamter(key, configurationNamespace);
    if (param != null) {
      retVal = param;
    }
    return retVal;
  }

  /**
   * Build an AXF request for transmitting to the back end from the active
   * conversation, the current user and the given command namespace.
   * @param commandNamespace
   * @return the request
   */
  protected AxfRequest buildAxfRequest(String commandNamespace) {
    // Set up request
    AxfRequest request = new AxfRequest();
    // Set solution namespace
    request.setSolutionNamespace((String)AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation.axfConversation.solutionNamespace}"));

    // Set conversation id
    request.setConversationId((String)AxfFacesUtil.getELValue("#{AxfConversationContainer.activeCid}"));

    // Set username
    request.setUsername(getUsername());

    // Set command namespace
    request.setCommandNamespace(commandNamespace);
    return request;
  }


  // Handle response

  private void handleResponse(AxfResponse response) {
    // An error message is always shown, but processing goes on only if an OPEN_BROWSER command is
    // present; with several, the last one's value is kept.
    AxfSessionManager sm = AxfFacesUtil.getSessionManagerFromDC();
    String errorMessage = response.getErrorMessage();
    if (errorMessage != null && errorMessage.length() > 0) {
      addMessage(FacesMessage.SEVERITY_ERROR, errorMessage);
      String url = null;
      List<ResponseCommand> responseCommands = response.getResponseCommands();
      for (ResponseCommand cmd : responseCommands) {
        if (cmd.getCommand().equals("OPEN_BROWSER"))
          url = cmd.getValue();
      }
      // Error with no "open browser"
      if (url == null) {
        return;
      }
    }

    HashMap<String, String> pSet = null;
    // The response's parameter set supplies TASK_FLOW_ID. Without it the region and iterators are
    // left as they were.
    AxfConversation convo = sm.getConversation(response.getConversationId());
    ParameterSet parameter = convo.getParameterSet(response.getPid());
    if (parameter != null) {
      pSet = parameter.getParameters();
    }
    String tfid = pSet != null ? pSet.get("TASK_FLOW_ID") : null;

    // Convert TaskFlowId to region Command
    AxfWebConversation webConvo =
      (AxfWebConversation)AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation}");
    // Setting the new task flow id and pid and adding the region as a partial target makes ADF
    // rerender the region with that flow.
    if (tfid != null && webConvo != null) {
      webConvo.setTaskFlowId(tfid);
      webConvo.setPid(response.getPid());
      RichRegion region = webConvo.getRegionBinding();
      if (region != null) {
        AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
        if (adfContext != null) {
          adfContext.addPartialTarget(region);
        }
      }

      // Refresh the task and bottom panel iterators
      DCBindingContainer bc =
        (DCBindingContainer)BindingContext.getCurrent().getCurrentBindingsEntry();
      if (bc != null) {
        DCIteratorBinding dc = bc.findIteratorBinding("currentTaskIterator");
        if (dc != null) {
          dc.executeQuery();
        }
        dc = null;
        dc = bc.findIteratorBinding("bottomPanelMetadataBlocksIterator");
        if (dc != null) {
          dc.executeQuery();
        }
        dc = null;
        dc = bc.findIteratorBinding("bottomMetadataTableTabsIterator");
        if (dc != null) {
          dc.executeQuery();
        }
      }
    }
  }


  // execute request
  private AxfResponse executeRequest(AxfRequest request) {
    // The solution mediator comes from the data control, and its response is returned unchanged.
    AxfSolutionMediator sm = AxfFacesUtil.getSolutionMediatorFromDC();
    return sm.execute(request);
  }


  /**
     * Helper method that checks the active conversation for a copy, if that fails, then it
     * gets it from the back-end.
     * @return the copy from cache or the back-end of the task context
     * @throws Exception - if one cannot be retrieved
     */
  protected TaskContext getTaskContext() throws Exception {
    // Lookup order is the cached field, then the conversation item TASK_CONTEXT, then the back
    // end; if all three are null it throws an AxfException with code TCM-90002.
    if (this.taskContext == null) {
      this.taskContext =
          (TaskContext)this.sessionUtil.getActiveWebConversation().getAxfConversation().getConversationItem("TASK_CONTEXT");
      if (this.taskContext == null)
        this.taskContext = this.bpelFacade.getTaskContext(this.sessionUtil.getActiveCid(), getUsername());
      if (this.taskContext == null)
        throw new AxfException("TCM-90002");
    }
    return this.taskContext;
  }

  /**
     * Helper method to get the username from the session
     * @return the username
     */
  protected String getUsername() {
    // Cached for the life of this object; resetSearch does not clear it. It uses a fresh
    // AxfSessionUtil instead of the sessionUtil field.
    if (username == null) {
      username = new AxfSessionUtil().getActiveUsername();
    }
    return username;
  }

  public List<SelectItem> getSelectItems() {
    if (selectItems == null) {
      selectItems = new ArrayList<SelectItem>();
    }
    return selectItems;
  }

  public void setSelectItems(List<SelectItem> selectItems) {
    this.selectItems = selectItems;
  }

  public void setSearchString(String searchString) {
    this.searchString = searchString;
  }

  public void setMultiSelectionValues(List<String> values) {
    this.multiSelectionValues = values;
  }

  /*
   * Returns the list of current selections.  When empty, it is loaded from the
   * identity attribute of the current task and the select items are filled as well.
   */
  public List<String> getMultiSelectionValues() {

    // A null stored through the setter is replaced by an empty list.
    if (multiSelectionValues == null) {
      multiSelectionValues = new ArrayList<String>();
    }

    // Reloads only when empty, so clearing every selection makes the next read restore the task's
    // stored identities.
    if (multiSelectionValues.size() < 1) {
      try {
        SelectItem item = null;
        String attr = getIdentityAttribute();
        if (attr != null && attr.startsWith("XPATH:")) {
          attr = attr.substring(6);
        }
        // The attribute holds comma-separated identifiers; a value starting with "[" is ignored,
        // and entries containing "[none]" are skipped. For example, "a,b" yields selections a and
        // b, each labelled with its raw id.
        TaskInfo task = getCurrentTask();
        String userList = task != null ? (String)task.getTaskAttributeValue(attr) : null;
        if (userList != null && userList.length() > 0 && !userList.startsWith("[")) {
          String userlist[] = userList.split(",");
          for (String u : userlist) {
            if (u != null && u.contains("[none]")) {
              continue;
            } else {
              item = new SelectItem(u, u);
              // Adds an item only if no existing item has the same value, so earlier search hits
              // keep their richer labels.
              if (!selectItemsContains(u)) {
                getSelectItems().add(item);
              }
              multiSelectionValues.add(u);
            }
          }
        }
      } catch (AxfException e) {
        this.statusMessage = e.getMessage();
      }
    }
    return multiSelectionValues;
  }
  
  
  /**
   * Compares each item's value with the key using equals.
   */
  private boolean selectItemsContains(String key){
    for (SelectItem item : getSelectItems()) {
      if (item.getValue().equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first item whose value equals the key, or null when none does.
   */
  private SelectItem getSingleSelectItem(String key) {
    SelectItem itemRet = null;
    for (SelectItem item : getSelectItems()) {
      if (item.getValue().equals(key)) {
        itemRet = item;
        break;
      }
    }
    return itemRet;
  }

  public void setSingleSelectionValue(String singleSelectionValue) {
    this.singleSelectionValue = singleSelectionValue;
  }

  public String getSingleSelectionValue() {
    return singleSelectionValue;
  }

  /**
   * Uses the runtime class name, so a subclass reads its parameters under its own name.
   */
  protected String getConfigurationNamespace() {
    return this.getClass().getName();
  }

  /**
   * A cached task is dropped if its id differs from the current task id, or if its attribute names
   * lack the identity attribute with any "XPATH:" prefix removed.
   * Next it tries the web conversation's cached task. Only then does it load from the back end.
   * Exceptions are printed, the cached task is cleared and the failure is thrown as an
   * AxfException.
   */
  public TaskInfo getCurrentTask() throws AxfException {
    try {
      if (this.currentTask != null &&
          (!this.currentTask.getTaskID().equals(this.getCurrentTaskId()) ||
           !this.currentTask.getTaskAttributeNames().contains(this.getIdentityAttribute().startsWith("XPATH:") ? this.getIdentityAttribute().substring(6) : this.getIdentityAttribute()))) {
        this.currentTask = null;
      }
      if (this.currentTask == null) {
        AxfWebConversation webConversation = this.sessionUtil.getActiveWebConversation();
        if (webConversation != null) {
          this.currentTask = webConversation.getCurrentTask();
        }
      }
      if (this.currentTask == null) {
        String idAttr = getIdentityAttribute();
        // OUTCOME is requested along with the identity attribute; the shared task context is
        // changed in place.
        this.getTaskContext().getTaskDetailsAttribute().getAttributes().add("OUTCOME");
        List<TaskPayloadAttribute> payloadAttributes = new ArrayList<TaskPayloadAttribute>();
        // An XPath attribute is looked up in the configuration service and requested as a payload
        // attribute with its XPath expression; a plain name is added to the details attributes. A
        // missing XPath setting throws, is caught below, and is rethrown as an AxfException.
        if (getIdentityAttribute().startsWith("XPATH:")) {
          idAttr = getIdentityAttribute().substring(6);
          AxfXPathAttributes xpathAttr =
            AxfServiceLocator.getConfigurationService().getXPathAttribute(idAttr);
          if (xpathAttr == null) {
            throw new Exception("An XPath configuration error exists");
          }
          payloadAttributes.add(new TaskPayloadAttribute(idAttr, String.class, xpathAttr.getXpath()));
        } else {
          this.getTaskContext().getTaskDetailsAttribute().getAttributes().add(idAttr);
        }
        // Replaces the whole payload list, so only the identity attribute's XPath is requested.
        this.getTaskContext().getTaskDetailsAttribute().setPayloadAttributes(payloadAttributes);
        // The context is pushed to the back end before the detail is fetched, so the detail
        // carries the requested attributes.
        this.bpelFacade.UpdateTaskContext(this.sessionUtil.getActiveCid(), this.getTaskContext());
        this.currentTask = this.bpelFacade.getTaskDetail(this.sessionUtil.getActiveCid(), getCurrentTaskId());
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.currentTask = null;
      if (e instanceof AxfException) {
        throw (AxfException)e;
      }
      throw new AxfException(e.getMessage());
    }
    return currentTask;
  }

  /**
   * Only a value that parses as true clears the web conversation's cached task, so the next
   * getCurrentTask reloads it from the back end.
   */
  private void clearTaskObjectFromMemory() throws AxfException {
    String clearCache = getIdentityFilterClearCacheAttribute();
    if (clearCache != null) {
      //If Clear Cache is specified as true, then remove the cached task from the web conversation
      if (Boolean.parseBoolean(clearCache)) {
        logger.log(Level.FINER, "Clear Cache is true");
        AxfWebConversation webConversation = this.sessionUtil.getActiveWebConversation();
        if (webConversation != null) {
          webConversation.setCurrentTask(null);
          logger.log(Level.FINER, "Object removed from cache");
        }
      }
    }
  }

  /**
   * Returns null when no parameter exists for the four-part key. It needs an active web
   * conversation to read the solution namespace.
   */
  protected String getAxfConversationParamter(String key,
                                              String configurationNamespace) throws AxfException {
    AxfSolutionParametersPK keyInternal =
      new AxfSolutionParametersPK(this.sessionUtil.getActiveCommandNamespace(), configurationNamespace,
                                  key,
                                  this.sessionUtil.getActiveWebConversation().getAxfConversation().getSolutionNamespace());
    AxfSolutionParameters param =
      AxfServiceLocator.getConfigurationService().getSolutionParameter(keyInternal);
    if (param != null) {
      return param.getParameterValue();
    } else {
      return null;
    }
  }

  /**
   * The session's active task id wins, and the conversation item TASK_ID is the fallback.
   */
  private String getCurrentTaskId() throws AxfException {
    String taskId = null;
    taskId = this.sessionUtil.getActiveTaskId();
    if (taskId == null) {
      taskId =
          (String)this.sessionUtil.getActiveWebConversation().getAxfConversation().getConversationItem("TASK_ID");
    }
    return taskId;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * currentTask and the conversation cache are cleared, and identityAttribute is nulled, before
   * the selections are reloaded, so the reload fetches a fresh task using the newly read
   * attribute. taskContext and identityFilter are cleared only afterwards, so the reload still
   * uses the previously cached task context. A failure clearing the cache is ignored; a failure
   * reading COMMENT_REQUIRED is passed on, so the page never runs with an unknown setting.
   */
  public void resetSearch() throws AxfException {
    searchString = "";
    selectItems = new ArrayList<SelectItem>();
    currentTask = null;
    try {
      clearTaskObjectFromMemory();
    } catch (AxfException e) {
    }
    multiSelectionValues = null;
    identityAttribute = null;
    multiSelectionValues = getMultiSelectionValues();
    identityFilter = null;
    taskContext = null;
    commentRequired = checkCommentRequired();
  }

  /**
   * Adds a global message, with a null client id, using the default severity of FacesMessage.
   */
  public void addUserMessage(String infoErrorMessage) {
    FacesMessage facesMsg = new FacesMessage(infoErrorMessage);
    FacesContext fc = FacesContext.getCurrentInstance();
    fc.addMessage(null, facesMsg);
  }

  /**
   * Nulls the facade after disposing it, so a second call does nothing.
   */
  public void dispose() {
    if (bpelFacade != null) {
      bpelFacade.dispose();
    }
    bpelFacade = null;
  }

  /**
   * Gives a garbage-collected instance a last chance to dispose of its facade.
   */
  @Override
  protected void finalize() throws Throwable {
	  
	  if (logger.isLoggable(Level.FINE))
		  logger.log(Level.FINE,"Cleaning up instance of IdentityPicker: "+this);

    dispose();
    super.finalize();
  }

  public void setCommentRequired(boolean commentRequired) {
    this.commentRequired = commentRequired;
  }

  public boolean isCommentRequired() {
    return commentRequired;
  }

    /**
     * Adds a global message with the given severity and the text as the summary, with no detail.
     */
    private void addMessage(FacesMessage.Severity severity, String message) {
      FacesContext context = FacesContext.getCurrentInstance();
      FacesMessage facesMessage = new FacesMessage(severity, message, null);
      context.addMessage(null, facesMessage);
  }
}
