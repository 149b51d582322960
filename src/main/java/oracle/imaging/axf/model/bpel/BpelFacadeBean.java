/*
 * Backs JSF pages with workflow task data. It reads the active conversation id, process id, user
 * and task from an AxfSessionUtil created once in the constructor, and passes them to the
 * inherited task methods. Task and view lists are cached in fields and fetched lazily on first
 * read. refreshTasks and viewChanged clear those caches so the next getter call queries again. The
 * attachment and comment handlers act on the active task, and dispose releases the inherited
 * workflowService.
 */
package oracle.imaging.axf.model.bpel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskAttachmentAttribute;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.common.ExceptionHandler;

/**
 * JSF backing bean for the BPELFacade business service.
 *
 */
public class BpelFacadeBean extends BPELFacade {
    private final Logger  _logger = Logger.getLogger("oracle.imaging.axf");
    private static final String DOCUMENT_ID_URL_KEY = "DocumentId";
    /**
     * Cached task list for the selected view; null means not yet fetched, and getTasks reloads it
     * on the next access.
     */
    private List<TaskInfo> tasks;
    /**
     * Cached view choices for a selection component; null makes getViewList query again.
     */
    private List<SelectItem> views;
    private AxfSessionUtil sessUtil;
    
    public BpelFacadeBean() {
        super();
    	AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        sessUtil = new AxfSessionUtil();
        // Binds the inherited service state to the conversation id and user name that are active
        // when the bean is constructed.
        initCid(sessUtil.getActiveCid(), sessUtil.getActiveUsername());
        logPoint.exit();
    }

    public List<TaskInfo> getTasks() throws AxfException {
    	AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		// Loads only when the cache is empty. The view id "inbox" in any case goes through
		// getTaskList with the process id, and any other id goes through getTaskListFromView. With
		// no selected view the cache stays null and null is returned, so the next call tries
		// again.
		if (tasks == null) {
			String viewId = (String)AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation.currentlySelectedViewId}");
     			if (viewId != null) {
     				if (viewId.equalsIgnoreCase("inbox")) {
     					tasks = getTaskList(sessUtil.getActiveCid(), sessUtil.getActivePid(), null);
     				}
    			else {
    				tasks = getTaskListFromView(sessUtil.getActiveCid(), viewId, null);
    			}
    		}
		}
		logPoint.exit();
    	return(tasks);
    }

	/**
	 * Drops both caches, and the finally block closes the timing log point. The lists are
	 * refetched lazily by getTasks and getViewList on the next render.
	 */
	public void refreshTasks(ActionEvent event) {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		try {
			tasks = null;	
			views = null;
		}
		finally {
			logPoint.exit();
		}
	}

    /**
     * Returns the URI of the first attachment of the active task. It returns null when there is no
     * active task, when the task has no attachments, or when the lookup throws. Errors are logged
     * at FINER only and are not propagated.
     */
    public String getAttachmentUrl() {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
		String result = null;
		String cid = sessUtil.getActiveCid();
		String taskId = sessUtil.getActiveTaskId();
		if (taskId != null) {
	    	try {
        		ArrayList<TaskAttachmentAttribute> attachments = null;
        		if (taskId != null) {
        			attachments = getAttachments(cid, taskId);
	        		if (attachments.size() > 0) {
	        			result = attachments.get(0).getAttachmentURI();
	        		}
        		}
	    	}
	    	catch (Exception ex) {
	            if (_logger.isLoggable(Level.FINER)) {
	                _logger.log(
	                    Level.FINER,
	                    "An error occurred while trying to get the parameter set.",
	                    new Object[] { cid, sessUtil.getActivePid(), ex});
	            }
	    	}
	    	finally {
	    		logPoint.exit();
	    	}
		}
    	return(result);
    }

    /**
     * Extracts the DocumentId query value from the attachment URL by plain string search rather
     * than URL parsing. Example: "view?DocumentId=12&mode=r" gives temp "DocumentId=12&mode=r",
     * the equals sign at 10 and the ampersand at 13, so the result is "12". Returns null when the
     * URL is empty or lacks the key.
     */
    public String getDocumentIdFromAttachment() {
		AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    	String result = null;
    	String attachmentUrl = getAttachmentUrl();
    	if(attachmentUrl != null && attachmentUrl.length() > 0) {
        	//parse the document id out of the attachment url
    		int docIdStartIndex = attachmentUrl.indexOf(DOCUMENT_ID_URL_KEY);
    		if (docIdStartIndex != -1) {
    			// temp starts at the key, so the following indexOf calls find the = and & that
    			// belong to this parameter and not to earlier ones.
    			String temp = attachmentUrl.substring(docIdStartIndex, attachmentUrl.length());
    			int equalsIndex = temp.indexOf("=");

    			//if the DocumentId= param came last, the next & will not exist
    			int ampersandIndex = temp.indexOf("&");
    			if (ampersandIndex == -1) {
    				ampersandIndex = temp.length();
    			}
    			result = temp.substring(equalsIndex+1, ampersandIndex);
    		}
    	}
    	logPoint.exit();
    	return(result);
    }
    
    /**
     * Builds SelectItems with the map key as the value and the mapped string as the label. HashMap
     * key order is unspecified, so the list order may differ between loads.
     */
    public List<SelectItem> getViewList() {
    	AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    	if (views == null) {
	    	try {
	            long start = System.currentTimeMillis();
	    		views = new ArrayList<SelectItem>();
	    		String cid = sessUtil.getActiveCid();
	    		String pid = sessUtil.getActivePid();
	    		HashMap<String, String> viewMap = getViews(cid, pid);
	    		Set<String> keys = viewMap.keySet();
	    		for (String key : keys) {
	    			views.add(new SelectItem(key, viewMap.get(key)));
	    		}
	            if (_logger.isLoggable(Level.FINER)) {
	                _logger.log(Level.FINER, "getViewList(): " + (System.currentTimeMillis() - start));
	            }
	    	}
	        catch (AxfException axfex) {
	        	// On failure the cache becomes an empty list rather than null, so the failed query
	        	// is not repeated until refreshTasks clears it. The error is shown as a faces
	        	// message.
	        	views = new ArrayList<SelectItem>();
	            AxfFacesUtil.addFacesErrorMessage(axfex);
	        }
	    	finally {
	    		logPoint.exit();
	    	}
    	}
    	return(views);
    }
        
    /**
     * Only the task cache is cleared and the views are kept; getTasks reads the new selection from
     * the conversation on its next call.
     */
    public void viewChanged(ValueChangeEvent vce) {
    	tasks = null;
    }
    
    /**
     * Handler for the events fired from the Comment Dialog.  Retrieves the pending comment from page flow scope and 
     * invokes the super to add the comment against the current task
     * @param dialogEvent
     */
    public void handleDialog(DialogEvent dialogEvent) {
    	AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    	// Only the ok outcome acts. Removing pendingComment from page flow scope consumes it, so
    	// the same comment is not added twice.
    	if (dialogEvent.getOutcome().equals(DialogEvent.Outcome.ok)) {
    		String pendingComment = (String)AdfFacesContext.getCurrentInstance().getPageFlowScope().remove("pendingComment");
    		if (pendingComment != null) {
        		try {
        			String cid = sessUtil.getActiveCid();
        			String taskId = sessUtil.getActiveTaskId();
        			// Falls back to the TASK_ID item of the conversation when the session has no
        			// active task; with neither available, the comment is dropped.
        			if (taskId == null) {
        				taskId = (String)sessUtil.getActiveWebConversation().getAxfConversation().getConversationItem("TASK_ID");
        				if (taskId == null) {
        					return;
        				}
        			}

	        		addComment(cid, taskId, pendingComment);
	        		// After commenting, the current task is cleared. The currentTaskIterator is
	        		// re-executed when the page binds one, so the display picks up the change.
	        		AxfWebConversation webConversion = sessUtil.getActiveWebConversation();
	        		if  (webConversion != null) {
	        			webConversion.setCurrentTask(null);
	        		}
	        		AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
	        		DCBindingContainer bindingContainer = (DCBindingContainer)BindingContext.getCurrent().getCurrentBindingsEntry();
	        		DCIteratorBinding binding = bindingContainer.findIteratorBinding("currentTaskIterator");
	        		if (binding != null) {
	        			binding.executeQuery();
	        		}
	        		
        		} catch (AxfException e) {
					// Workflow errors are logged and swallowed, and the dialog is left to close
					// normally.
					ExceptionHandler.logAndIgnoreException(e);
				} finally {
					logPoint.exit();
				}
    		} else {
    			logPoint.exit();
    		}
    	} else {
    		logPoint.exit();
    	}
    }
    
    
    public TaskContext getCurrentTaskContext() throws AxfException {
    	return(getTaskContext(sessUtil.getActiveCid(), sessUtil.getActiveUsername()));
    }

	/**
	 * Releases the inherited workflowService and nulls it. A repeated call sees null and skips the
	 * second dispose.
	 */
	public void dispose() {
		if (workflowService != null) {
			workflowService.dispose();
		}
		workflowService = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Runs dispose when the bean is garbage-collected without an explicit call, then continues
		// with the superclass finalization.
		dispose();
		super.finalize();
	}
    	
}
