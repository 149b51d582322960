/*
 * Backs a page that lets a user pick one value from a configured enumerated list and write it onto
 * the current workflow task. Settings such as the task attribute name, the list reference, the
 * defaults and the commands for OK and Cancel are read lazily from solution parameters. Each
 * lookup is keyed by the active command namespace, this class's name and the conversation's
 * solution namespace, and the result is cached in a field until reset. Construction runs
 * initilizeLocally, which resolves the session, loads the task context and fetches the task
 * details for that one attribute. OK can save a required comment first, then updates the task
 * through the BPEL facade and runs a follow-up request whose response may switch the page's task
 * flow and refresh its iterators.
 */
package oracle.imaging.axf.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.beans.AxfEnumItems;
import oracle.imaging.axf.data.beans.AxfEnumTypes;
import oracle.imaging.axf.data.beans.AxfSolutionParameters;
import oracle.imaging.axf.data.beans.AxfSolutionParametersPK;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BPELFacade;
import oracle.imaging.axf.model.bpel.BpelFacadeBean;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.service.AxfSolutionMediator;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;

/**
 * Page-scoped backing bean whose cached fields are all cleared by reset, so one instance holds the
 * settings for one conversation at a time.
 */
public class EnumerationPicker 
{
    /** The logger for the class */  
	private static final transient Logger _logger = Logger.getLogger("oracle.imaging.axf");
    /**the label to popoulate the backing bean with (cache this value throught the life of the refgion*/
    private String _attributeLabel = null;
    /**the value of the attribute to populate the backing bean with (cache this value throught the life of the refgion*/
    private String _attributeValue = null;
    /**
     * Name of the task attribute being edited; after initilizeLocally it holds the name with any
     * "XPATH:" marker removed, and that stripped name is what OK writes to.
     */
    private String _attributeKey = null;
    /**the list of values to return to the web page to build the tabel with (cache this value throught the life of the refgion*/
    private List<SelectItem> _attributeValuesList = null;
    /**The lookup key to get the enum items*/
    private String _enumItemsKey = null;
    /**The command namespace to run for the OK command*/
    private String _cmdOnOk = null;
    /**The command namespace to run for the Cancel command*/
    private String _cmdOnCancel = null;
    /**The attribute query list to get the task info*/
    private List<String> _attributeQueryList = new ArrayList<String>();
    /**The payload attribute query list to get the task info*/
    private List<TaskPayloadAttribute> _payloadAttributeQueryList = new ArrayList<TaskPayloadAttribute>();
    /**The session manager for this conversation*/
    private AxfSessionManager _sessionManager = null;
    /**BPEL Facade for saving selection to BPEL*/
    private BpelFacadeBean _bpelFacade = null;
    /**The interface layer for the AXF session*/
    private AxfSessionUtil _sessionUtil = null;
    /**The conversation*/
    private AxfConversation _conversation = null; 
    /**The task info to manipulate from this page*/
    private TaskInfo _taskInfo = null;
    /**The task context to load*/
    private TaskContext _taskContext = null;
    /**The taskId for reference on the task*/
    private String _currentTaskId = null;
    /**The command namespace for this page*/
    private String _commandNamespace = null;
    //used if the comment is required
    private boolean commentRequired = false;
    
    /**Default ctor*/
    public EnumerationPicker() throws AxfException
    {
        super();
        // The facade must exist before initilizeLocally runs, because that method asks it for the
        // task context and the task details.
        _bpelFacade = new BpelFacadeBean();
        // Loads everything the page needs at construction time, so a failure in session or BPEL
        // lookup surfaces as an AxfException from the constructor.
        initilizeLocally();
    }
    
    //============Getters and Setters==============//
    
    /**
     * Returns the attributeLabel field.
     * @return the value of the attributeLabel.
     */
    public String getAttributeLabel() throws AxfException
    {
        // The label is looked up once; if no ATTRIBUTE_LABEL parameter exists the field stays null
        // and every later call repeats the lookup.
        if( _attributeLabel == null ) 
        {
            AxfSolutionParametersPK key = new AxfSolutionParametersPK(getCommandNamespace(),
                getConfigurationNamespace(), "ATTRIBUTE_LABEL", _conversation.getSolutionNamespace());
            AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
            if( param != null ) _attributeLabel = param.getParameterValue();
        }
        return _attributeLabel;
    }
    
    /**
     * Sets a new value for the attributeLabel field.
     * @param attributeLabel The value to set on the attributeLabel.
     */
    public void setAttributeLabel(String attributeLabel)
    {
        // Setting null makes the next get reload the label from the ATTRIBUTE_LABEL parameter.
        this._attributeLabel = attributeLabel;
    }
    
    /**Validate data and run specified command*/
    public void executeOkAction() throws AxfException
    {
        // The comment check runs before anything is written, so when a required comment is missing
        // the task is left unchanged and only a message is shown.
        if(checkForCommentRequired())
        {
        	return;
        }
       
       // Puts the picked value onto the cached task info under the attribute key (already stripped
       // of any "XPATH:" marker), then pushes the whole task info to BPEL for the active
       // conversation.
       _taskInfo.setTaskAttributeValue(getAttributeKey(), _attributeValue);
        //execute the update
        _bpelFacade.updateTaskInfo(_sessionUtil.getActiveCid(), _taskInfo);
        // Only after the task update succeeds is the CMD_ON_OK command sent, addressed to the
        // active conversation and user.
        AxfRequest request = new AxfRequest();
        request.setCommandNamespace(getCmdOnOk());
        request.setSolutionNamespace(_conversation.getSolutionNamespace());
        request.setConversationId(_sessionUtil.getActiveCid());
        request.setUsername(_sessionUtil.getActiveUsername());
        executeAxfRequestAndRedirect(request);
    }
    /**
     * This method should check is a comment is required. If so; ensure we have one before proceeding
     * @return
     * @throws AxfException 
     * true if a comment is still required to continue
     */
    private boolean checkForCommentRequired() throws AxfException
    {
    	// When no comment is required this returns false at once and the page flow scope is not
    	// touched.
    	if(commentRequired) 
    	{
    		// The pending comment is removed rather than read, so each OK attempt consumes it; an
    		// empty or missing value leaves nothing behind and the user must enter it again.
    		String pendingComment = 
    			(String)AdfFacesContext.getCurrentInstance().getPageFlowScope().remove("pendingComment");
    		if(pendingComment == null || pendingComment.length()==0)
    			{
    	    			addUserMessage(new ResourceStrings().getWebString("COMMENT_REQUIRED"));
    	    			return true;
    			}
    		else
    		{
    			// A non-empty comment is saved before the caller updates the task, so a comment
    			// can be stored even if the later update fails.
    			saveComment(pendingComment);
    		}
    	}
    	return false;
    }

    /**
     * Takes String and saves to Task comment table
     * @param pendingComment
     */
    public void saveComment(String pendingComment) throws AxfException
    {
    	//log start time
    	AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true); 
        // A null comment does nothing at all; an empty string is not filtered here and is passed
        // through to the facade.
        if(pendingComment != null)
        {
            try
            {
                String cid = _sessionUtil.getActiveCid();
                String taskId = _sessionUtil.getActiveTaskId();
                // Falls back to the conversation item TASK_ID when the session has no active task
                // id; if both are missing it returns without saving, though the finally block
                // still closes the timing log point.
                if(taskId==null)
                {
                    taskId = (String)_sessionUtil.getActiveWebConversation()
                        .getAxfConversation().getConversationItem("TASK_ID");
                    
                    if( taskId == null )
                        return;
                }
                // A new BPELFacade is built per call for the active conversation and user,
                // separate from the cached _bpelFacade field.
                BPELFacade facade = new BPELFacade(_sessionUtil.getActiveCid(),
                                                    _sessionUtil.getActiveUsername());
                facade.addComment(cid, taskId, pendingComment);
                
                //update facade items
                AxfWebConversation webConversion = _sessionUtil.getActiveWebConversation();
                if(webConversion != null)
                {
                    // Clearing the cached current task makes the next initilizeLocally fetch fresh
                    // task details from BPEL instead of reusing the web conversation's stale copy.
                    webConversion.setCurrentTask(null);
                }
                
                AdfFacesContext.getCurrentInstance();

                DCBindingContainer bindingContainer =
                    (DCBindingContainer)BindingContext.getCurrent().getCurrentBindingsEntry();
                // Re-running the current task iterator lets bound components show the task with
                // its new comment; a page without that iterator is simply skipped.
                DCIteratorBinding binding =
                    bindingContainer.findIteratorBinding("currentTaskIterator");
                if (binding != null) 
                {
                    binding.executeQuery();
                }
            }
            finally
            {
            	logPoint.exit();
            }
        }
    }
    
    /**
     * Obtains an Axf convesation parameter from the database according to the passed in key for the Conversation PK.
     * @param key The composite primary key of the Axf convesation.
     * @return The value of the parameter or null if one was not found.
     */
    protected String getAxfConversationParamter(String key, String configurationNamespace) 
    	throws AxfException
    {
        // Unlike the getters below, this key uses the session's active command namespace directly
        // rather than getCommandNamespace, and the caller supplies the configuration namespace.
        AxfSolutionParametersPK keyInternal = new AxfSolutionParametersPK(
            _sessionUtil.getActiveCommandNamespace(), configurationNamespace, key,
            _sessionUtil.getActiveWebConversation().getAxfConversation().getSolutionNamespace());
        AxfSolutionParameters param = 
            AxfServiceLocator.getConfigurationService().getSolutionParameter(keyInternal);
        // Returns null when no parameter row exists, which callers treat as not configured.
        return param != null ? param.getParameterValue() : null;
    }
    
    public void addUserMessage(String infoErrorMessage)
    {    
        // A null client id makes this a page-level message rather than one attached to a
        // component.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(infoErrorMessage));
    }
    
    /**Do the cancel command*/
    public void executeCancelAction() throws AxfException
    {
        // Cancel does not touch the task; it only runs CMD_ON_CANCEL for the active conversation
        // and lets the response decide any navigation.
        AxfRequest request = new AxfRequest();
        request.setCommandNamespace(getCmdOnCancel());
        request.setSolutionNamespace(_conversation.getSolutionNamespace());
        request.setConversationId(_sessionUtil.getActiveCid());
        request.setUsername(_sessionUtil.getActiveUsername());
        executeAxfRequestAndRedirect(request);
    }
    
    /**
     * Returns the attributeValue field.
     * @return the value of the attributeValue.
     */
    public String getAttributeValue() throws AxfException
    {
        if( _attributeValue == null ) 
        {
            // The current task value is read through the same key that OK writes to, so a saved
            // choice is shown again on the next visit.
            String val = (String)_taskInfo.getTaskAttributeValue(getAttributeKey());
            //if its "[none]" its not set
            if( val != null && val.equalsIgnoreCase("[none]") ) val = null;
            //if default_always is true then we will always use that, otherwise use the 
            //default_value if its not set
            AxfSolutionParametersPK key = new AxfSolutionParametersPK(getCommandNamespace(),
                getConfigurationNamespace(), "DEFAULT_ALWAYS", _conversation.getSolutionNamespace());
            AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
            boolean defaultAlways = false;
            if( param != null ) defaultAlways = Boolean.parseBoolean(param.getParameterValue());
            // Example: the task holds "[none]" (treated as null) and DEFAULT_ALWAYS is absent, so
            // defaultAlways is false and val is null, and DEFAULT_VALUE is used; if DEFAULT_ALWAYS
            // is "true", DEFAULT_VALUE replaces even a real task value.
            if( defaultAlways || val == null ) 
            {
                key = new AxfSolutionParametersPK(getCommandNamespace(),
                    getConfigurationNamespace(), "DEFAULT_VALUE", _conversation.getSolutionNamespace());
                param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
                // With no DEFAULT_VALUE row, val keeps the task value, or stays null.
                if( param != null ) val = param.getParameterValue();
            }
            //cache it unless its null
            if( val != null ) _attributeValue = val;
        }
        return _attributeValue;
    }
    
    /**
     * Sets a new value for the attributeValue field.
     * @param attributeValue The value to set on the attributeValue.
     */
    public void setAttributeValue(String attributeValue)
    {
        // Bound from the page's selection; the value held here when OK runs is what gets written
        // to the task.
        this._attributeValue = attributeValue;
    }
    
    /**
     * Returns the attributeKey field.
     * @return the value of the attributeKey.
     */
    public String getAttributeKey() throws AxfException
    {
        // Lazily reads ATTRIBUTE_NAME; initilizeLocally calls this before anything else and then
        // overwrites the field when the name carries an "XPATH:" marker.
        if( _attributeKey == null ) 
        {
            AxfSolutionParametersPK key = new AxfSolutionParametersPK(getCommandNamespace(),
                getConfigurationNamespace(), "ATTRIBUTE_NAME", _conversation.getSolutionNamespace());
            AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
            if( param != null ) _attributeKey = param.getParameterValue();
        }
        return _attributeKey;
    }
    
    /**
     * Sets a new value for the attributeKey field.
     * @param attributeKey The value to set on the attributeKey.
     */
    public void setAttributeKey(String attributeKey)
    {
        // Setting null makes the next get reload the raw ATTRIBUTE_NAME value, including any
        // "XPATH:" marker.
        this._attributeKey = attributeKey;
    }
    
    /**
     * Returns the enumItemsKey field.
     * @return the value of the enumItemsKey.
     */
    public String getEnumItemsKey() throws AxfException
    {
        // LOV_REFERENCE names the enumerated list type whose items fill the picker.
        if( _enumItemsKey == null ) 
        {
            AxfSolutionParametersPK key = new AxfSolutionParametersPK(getCommandNamespace(),
                getConfigurationNamespace(), "LOV_REFERENCE", _conversation.getSolutionNamespace());
            AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
            if( param != null ) _enumItemsKey = param.getParameterValue();
        }
        return _enumItemsKey;
    }
    
    /**
     * Sets a new value for the enumItemsKey field.
     * @param enumItemsKey The value to set on the enumItemsKey.
     */
    public void setEnumItemsKey(String enumItemsKey)
    {
        this._enumItemsKey = enumItemsKey;
    }
    
    /**
     * Returns the attributeValuesList field.
     * @return the value of the attributeValuesList.
     */
    public List<SelectItem> getAttributeValuesList() throws AxfException
    {
        if( _attributeValuesList == null ) 
        {
            _attributeValuesList = new ArrayList<SelectItem>();
            // The list is built only once per reset; it is assigned before the lookup, so even a
            // failed lookup caches an empty list and the error message is added only on that first
            // call.
            AxfEnumTypes aet = 
                AxfServiceLocator.getConfigurationService().getEnumeratedListOfValues(getEnumItemsKey());
            if( aet == null ) 
            {
                FacesContext.getCurrentInstance().addMessage(null, 
                    new FacesMessage(new ResourceStrings().getWebString("ENUMERATION_PICKER_ERROR")));
            } else {
                List<AxfEnumItems> aei = aet.getAxfEnumItemsList();
                for( AxfEnumItems item : aei )
                {
                    String label = item.getDisplayLabel();
                    String value = item.getAttributeKey();
                    // Each option submits the item's attribute key as its value and shows its
                    // display label, so the task stores the key rather than the label.
                    _attributeValuesList.add(new SelectItem(value, label));
                }
            }
        }
        return _attributeValuesList;
    }
    
    /**
     * Sets a new value for the attributeValuesList field.
     * @param attributeValuesList The value to set on the attributeValuesList.
     */
    public void setAttributeValuesList(List<SelectItem> attributeValuesList)
    {
        // Setting null forces the next get to rebuild the list from LOV_REFERENCE.
        this._attributeValuesList = attributeValuesList;
    }
    
    /**
     * Returns the configurationNamespace field.
     * @return the value of the configurationNamespace.
     */
    public String getConfigurationNamespace()
    {
        // Uses the runtime class name, so a subclass reads its parameters under its own namespace;
        // for this class it is the fully qualified name of EnumerationPicker.
        return this.getClass().getName();
    }

    
    /**
     * Returns the cmdOnOk field.
     * @return the value of the cmdOnOk.
     */
    public String getCmdOnOk() throws AxfException
    {
        // CMD_ON_OK is looked up lazily and cached; when no row exists the request is built with a
        // null command namespace.
        if( _cmdOnOk == null ) 
        {
            AxfSolutionParametersPK key = new AxfSolutionParametersPK(getCommandNamespace(),
                getConfigurationNamespace(), "CMD_ON_OK", _conversation.getSolutionNamespace());
            AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
            if( param != null ) _cmdOnOk = param.getParameterValue();
        }
        return _cmdOnOk;
    }
    
    /**
     * Sets a new value for the cmdOnOk field.
     * @param cmdOnOk The value to set on the cmdOnOk.
     */
    public void setCmdOnOk(String cmdOnOk)
    {
        this._cmdOnOk = cmdOnOk;
    }
    
    /**
     * Returns the cmdOnCancel field.
     * @return the value of the cmdOnCancel.
     */
    public String getCmdOnCancel() throws AxfException
    {
        // Same lazy lookup as for OK, but under CMD_ON_CANCEL.
        if( _cmdOnCancel == null ) 
        {
            AxfSolutionParametersPK key = new AxfSolutionParametersPK(getCommandNamespace(),
                getConfigurationNamespace(), "CMD_ON_CANCEL", _conversation.getSolutionNamespace());
            AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
            if( param != null ) _cmdOnCancel = param.getParameterValue();
        }
        return _cmdOnCancel;
    }
    
    /**
     * Sets a new value for the cmdOnCancel field.
     * @param cmdOnCancel The value to set on the cmdOnCancel.
     */
    public void setCmdOnCancel(String cmdOnCancel)
    {
        this._cmdOnCancel = cmdOnCancel;
    }

    /**
     * A convenience method for executing axf requests. Also handles the redirect if required
     * @param request
     */
    public void executeAxfRequestAndRedirect(AxfRequest request) throws AxfException
    {
        // The request runs synchronously through the solution mediator, and its response may then
        // switch the page to another task flow.
        AxfResponse response = executeRequest(request);
        handleResponse(response); 
    }

    
    /**
     * Returns the currentTaskId field.
     * @return the value of the currentTaskId.
     */
    private String getCurrentTaskId() throws AxfException
    {
        // A TASK_ID conversation item, when present, replaces any value set earlier on every call.
        if( this._conversation != null )
        {
            this._currentTaskId = (String)this._conversation.getConversationItem("TASK_ID");
        }
        // The parameter set of the active pid is consulted only when the conversation gave no id
        // and a session manager has been resolved.
        if( this._currentTaskId == null && this._sessionManager != null )
        {
            HashMap<String, String> parameterSet = _sessionUtil.getActiveWebConversation()
                .getAxfConversation().getParameterSet(_sessionUtil.getActivePid()).getParameters();
            if( parameterSet != null ) this._currentTaskId = parameterSet.get("TASK_ID");    
        }
        return this._currentTaskId;
    }
    
    /**
     * Sets a new value for the currentTaskId field.
     * @param currentTaskId The value to set on the currentTaskId.
     */
    public void setCurrentTaskId(String currentTaskId)
    {
        this._currentTaskId = currentTaskId;
    }


    /**
     * Returns the commandNamespace field.
     * @return the value of the commandNamespace.
     */
    public String getCommandNamespace() throws AxfException
    {
        // Not cached: every call re-reads COMMAND_NAMESPACE from the active pid's parameters, and
        // if that parameter set is null the previously stored value is returned.
        HashMap<String, String> parameterSet = _sessionUtil.getActiveWebConversation()
            .getAxfConversation().getParameterSet(_sessionUtil.getActivePid()).getParameters();
        if( parameterSet != null ) this._commandNamespace = parameterSet.get("COMMAND_NAMESPACE");    
        return this._commandNamespace;
    }
    
    /**
     * Sets a new value for the commandNamespace field.
     * @param commandNamespace The value to set on the commandNamespace.
     */
    public void setCommandNamespace(String commandNamespace)
    {
        // Any value set here is overwritten by the next get whenever the active parameter set is
        // present.
        this._commandNamespace = commandNamespace;
    }

    //================Helper Methods==================//
    /**Method to setup this page and retrieve the task data and set it locally*/
    public void initilizeLocally() throws AxfException
    {
        // Reset runs first so the session objects used by every lookup below belong to the current
        // conversation.
        reset();
        _taskContext = _bpelFacade.getTaskContext(_sessionUtil.getActiveCid(), _sessionUtil.getActiveUsername());
        
        //first only one task attribute to load see if it is xpath or a normal task attribute
        if(getAttributeKey().indexOf("XPATH:") >= 0)
        {
            //if its xpath use task payload attribute
            _attributeKey = getAttributeKey().replace("XPATH:", "");
            AxfXPathAttributes attr = AxfServiceLocator.getConfigurationService().getXPathAttribute(_attributeKey);
            // With no XPath configuration for the stripped name, neither query list gets an entry,
            // so the fetched task details will not include this attribute.
            if(attr != null)
            {
                TaskPayloadAttribute payloadAttribute = new TaskPayloadAttribute(_attributeKey, String.class, attr.getXpath());
                _payloadAttributeQueryList.add(payloadAttribute);
            }
        }
        else
        {
            // A plain attribute name is queried as an ordinary task attribute.
            _attributeQueryList.add(_attributeKey);
        }
        //save the attribute keys for this region to task context and retrieve so we can used the task info to feed data back
        if( _taskInfo == null )
        {
            //check if we have a cached value
            AxfWebConversation webConversation = _sessionUtil.getActiveWebConversation();
            // A task already cached on the web conversation is reused, which skips the BPEL round
            // trip and the query lists built above.
            if( webConversation != null )_taskInfo = webConversation.getCurrentTask();
            if( _taskInfo == null ) //double check it wasn't just null
            {
                // Both query lists must be stored on the context and pushed to BPEL before
                // getTaskDetail, so the returned task info carries the attribute this page reads
                // and writes.
                _taskContext.getTaskDetailsAttribute().setAttributes(_attributeQueryList);
                //set the payload attribute query list
                _taskContext.getTaskDetailsAttribute().setPayloadAttributes(_payloadAttributeQueryList);
                
                //update the BPEL facade
                _bpelFacade.UpdateTaskContext(_sessionUtil.getActiveCid(), _taskContext);
                //get the task info from BPEL
                _taskInfo = _bpelFacade.getTaskDetail(_sessionUtil.getActiveCid(), getCurrentTaskId());
            }
        }
    }
    
    /**Reset the backing bean*/
    private void reset() throws AxfException
    {
         // The session manager and session util are set before the conversation lookup, which
         // needs the active conversation id.
         _sessionManager = AxfFacesUtil.getSessionManagerFromDC();
        _sessionUtil = new AxfSessionUtil();
        _conversation = _sessionManager.getConversation(_sessionUtil.getActiveCid());
                
         _attributeLabel = null;
         _attributeValue = null;
        _attributeKey = null;
         _attributeValuesList = null;
         _enumItemsKey = null;
         _cmdOnOk = null;
         _cmdOnCancel = null;
         // The query lists are replaced, not cleared, so entries from an earlier initialisation
         // never build up across resets.
         _attributeQueryList = new ArrayList<String>();
        _payloadAttributeQueryList = new ArrayList<TaskPayloadAttribute>();
         _taskInfo = null;
         _taskContext = null;
         _currentTaskId = null;
         _commandNamespace = null;
         //locally used if comment required
         // A failed lookup is passed on to the caller, so the page never runs with an unknown
         // COMMENT_REQUIRED setting.
         commentRequired = checkCommentRequired();
    }

    /**
     * Method to execute the AXF request
     * @param request
     * @return
     */
    private AxfResponse executeRequest(AxfRequest request)
    {
        //local variables
        AxfResponse response;
        
        //call out to solution mediator
        AxfSolutionMediator sm = AxfFacesUtil.getSolutionMediatorFromDC();
        // The mediator is fetched from the data control on every call rather than kept on the
        // bean.
        response = sm.execute(request);
        
        return response;
    }
    
    /**
     * Looks up the response's conversation and reads the parameters of the response's pid to
     * decide whether the page must move to a new task flow.
     */
    private void handleResponse(AxfResponse response) throws AxfException
    {
        //local variables
        String tfid;
        AdfFacesContext adfContext;
        AxfSessionManager sm;

        //moved to local variables to not be stored on baking bean
        sm = AxfFacesUtil.getSessionManagerFromDC();
        
        //get current convo
        AxfConversation curConvo = sm.getConversation(response.getConversationId());
        
        //Get the updated parameters
        HashMap<String, String> pid = 
            curConvo.getParameterSet(response.getPid()).getParameters();
        
        // With no TASK_FLOW_ID in the response, or no active web conversation, nothing on the page
        // is changed.
        tfid = pid.get("TASK_FLOW_ID");
        
        AxfWebConversation webConvo =
            (AxfWebConversation)AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation}");
        
            if( tfid != null && webConvo != null ) {
                // The task flow id and pid are both moved to the response's values so the region
                // and later parameter lookups follow the new step.
                webConvo.setTaskFlowId(tfid);
                webConvo.setPid(response.getPid());
                
                                    RichRegion region = webConvo.getRegionBinding();
                if( region != null ) 
                {
                    adfContext = AdfFacesContext.getCurrentInstance();
                    // Registering the region as a partial target lets it re-render in the same
                    // request instead of reloading the whole page.
                    if( adfContext != null ) adfContext.addPartialTarget(region);
                }
                
                BindingContext bindCtx = BindingContext.getCurrent();
                DCBindingContainer bc = 
                    (DCBindingContainer)bindCtx.getCurrentBindingsEntry();

                //Refresh the task iterator
                if( bc != null ) {
                    // Each of the three iterators is re-run only if the current binding container
                    // defines it, so pages without one of them are unaffected.
                    DCIteratorBinding dc = 
                        bc.findIteratorBinding("currentTaskIterator");
                    if( dc != null ) 
                        dc.executeQuery();
                    
                    dc = null;
                    dc = bc.findIteratorBinding("bottomPanelMetadataBlocksIterator");
                    if( dc != null ) 
                        dc.executeQuery();
                    
                    dc = null;
                    dc = bc.findIteratorBinding("bottomMetadataTableTabsIterator");
                    if( dc != null ) 
                        dc.executeQuery();
                }
            }
    }
    
    /**
     * return true if the comment_required parameter was found and parseable to true
     * @return
     * @throws AxfException
     */
    private boolean checkCommentRequired() throws AxfException
    {
       	// Reads COMMENT_REQUIRED under this class's configuration namespace; parseBoolean yields
       	// true only for "true" in any case, so any other text or a missing row means false.
       	String param  = getAxfConversationParamter("COMMENT_REQUIRED", getConfigurationNamespace());
    	if(param != null)
    	{
    		try
    		{
    			return Boolean.parseBoolean(param);
    		}
    		catch(Exception e) {return false;}
    	}
    	return false;
    }
    
    /**Dispose of the bpel facade memory*/
    public void dispose() 
    {
        // Nulling the field after disposal makes a second call, for example from finalize, do
        // nothing.
        if(_bpelFacade != null )_bpelFacade.dispose();
        _bpelFacade = null;
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        // Releases the facade if dispose was not called earlier.
        dispose();
        super.finalize();
    }


	/**
	 * Reflects the COMMENT_REQUIRED setting read during the last reset, unless replaced through
	 * the setter.
	 */
	public boolean isCommentRequired() {
		return commentRequired;
	}


	/**
	 * A value set here holds only until the next reset, which reads COMMENT_REQUIRED again.
	 */
	public void setCommentRequired(boolean commentRequired) {
		this.commentRequired = commentRequired;
	}
    
}
