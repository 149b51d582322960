/*
 * Supplies a paged, sortable task table for an ADF page. It owns a TasklistCollectionModel,
 * registers itself as that model's range listener, and fills each requested page from the
 * BpelTaskSession found through an EL binding. The page size comes from page flow scope, then from
 * the AXF solution attribute, then from a default of 25. A chosen sort is stored as the first sort
 * attribute of the active TaskContext's query and copied back into the model before every fetch.
 * Changing the view, changing the sort or clearing the sort either reloads the model or nulls it,
 * and getTableData then rebuilds it lazily from the first row.
 */
package oracle.imaging.axf.model.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.beans.AxfSolutionAttributes;
import oracle.imaging.axf.model.bpel.BpelTaskSession;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskQuery;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskSortAttribute;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.common.ExceptionHandler;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.event.SortEvent;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

public class TasklistDataSource implements TasklistRangeChangeListener, Serializable {
    private static final String VIEW_SORT_MAP = "VIEW_SORT_MAP";
    private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
    private static final long serialVersionUID = 1L;

    /**
     * Rows per page; the default is 25, and the constructor may replace it with a configured
     * value.
     */
    private int rangeSize = 25;
    /**
     * Transient like the other UI fields, so after deserialization it is null and getTableData
     * rebuilds it.
     */
    private transient TasklistCollectionModel tableData = null;
    private transient RowKeySet selectedRowKeys;
    /**
     * Last view id applied by setViewId, used to skip a reload when the same view is set again.
     */
    private String previousViewId;

    /**
     * Table component captured from the last sort event, so removeCurrentViewSort can clear its
     * visible sort criteria.
     */
    private transient RichTable uiTable;

    private AxfSessionUtil axfSessionUtil = new AxfSessionUtil();

    public TasklistDataSource() {

    	Map<String, Object> pageflowScope = AdfFacesContext.getCurrentInstance().getPageFlowScope();
    	// The page flow scope value takes precedence over configuration. It is stored as a string,
    	// and Integer.parseInt throws NumberFormatException if it is not numeric.
    	String rangeSizeFromProcessScope = (String)pageflowScope.get("TASKLIST_RANGESIZE");
    	if (rangeSizeFromProcessScope != null && rangeSizeFromProcessScope.length() > 0) {
    		rangeSize = Integer.parseInt(rangeSizeFromProcessScope);
    	} else {
    		// Falls back to the AXF/TASKLIST_RANGESIZE solution attribute. If the service, the
    		// attribute or its value is missing, the default of 25 remains.
    		AxfConfigurationService configSvc = AxfServiceLocator.getConfigurationService();
			if (configSvc != null) {
				AxfSolutionAttributes tempRange = configSvc.queryAxfSolutionAttributesByNamespaceKeyName("AXF", "TASKLIST_RANGESIZE");
				if (tempRange != null) {
					String strValue = tempRange.getParameterValue();
					if (strValue != null && strValue.length() > 0) {
						    rangeSize = Integer.parseInt(strValue);
							if (logger.isLoggable(Level.FINE)) {
								logger.log(Level.FINE, "Tasklist range size configured to " + rangeSize);
							}
					}
				}
			}
    	}
    	// Writes the resolved size back so later instances in the same page flow skip the
    	// configuration lookup; for example, a configured 50 is stored as "50".
    	pageflowScope.put("TASKLIST_RANGESIZE", rangeSize + "");
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Creating TasklistDataSource");
        }
    }

    public TasklistCollectionModel getTableData() {

        // The first access loads rows 0 to rangeSize-1. Setting tableData to null elsewhere makes
        // this reload from the start.
        if (tableData == null) {
            refreshTableData(0, rangeSize);
        }

        return tableData;
    }

    public RowKeySet getSelectedRowKeys() {
        // The row key set is bound to whatever model exists on the first call; replacing tableData
        // later does not rebind it.
        if (selectedRowKeys == null) {
            selectedRowKeys = new RowKeySetImpl();
            selectedRowKeys.setCollectionModel(tableData);
        }

        return selectedRowKeys;
    }

    /**
     * Called by the collection model when the table pages. For example, moving to the third page
     * of 25 passes start 50 and range 25.
     */
    public void rangeChanged(int start, int range) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Range changed to [" + start + "+" + range + "]");
        }
        refreshTableData(start, range);
    }

    private void refreshTableData(int startIndex, int range) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Refreshing table data");
        }
        // The model is created once, with rangeSize and this object as its listener, so its range
        // changes come back through rangeChanged.
        if (tableData == null) {
            tableData = new TasklistCollectionModel(null, rangeSize);
            tableData.setRangeChangeListener(this);
        }

        tableData.setStartIndex(startIndex);

        // The saved sort must be copied into the model before the query, because getTaskList reads
        // the sort property and direction from the model.
        checkForSavedSort();

        String search = null;
        ExternalContext ectxt = FacesContext.getCurrentInstance().getExternalContext();
        Map<String, Object> map = ectxt.getSessionMap();
        // A search string left in the session map under "search" filters the query; when it is
        // absent, null is passed.
        if (map != null && map.containsKey("search")) {
            search = (String)map.get("search");
        }

        try {
            BpelTaskSession bpelTaskSession = getBpelTaskSession();
        	if (bpelTaskSession != null) {
	
				// Turn off autotasking for the current conversation
	            AxfWebConversation con = bpelTaskSession.getWebConversation();
	            if (con != null) {
	                con.getAxfConversation().setConversationItem("AUTOTASK", Boolean.FALSE.toString());
	            }
				
	            // The row count is set before fetching. When the count is zero no page is
	            // requested, and the model keeps its previous wrapped data.
	            tableData.setRowCount(bpelTaskSession.getTaskListSize());
	            if (tableData.getRowCount() > 0) {
	                List<TaskInfo> tasks =
	                       bpelTaskSession.getTaskList(tableData.getStartIndex(), range, tableData.getSortProperty(), search,
	                                                     tableData.isSortAscending());
	                tableData.setWrappedData(tasks);
	            }
        	}
        } catch (Throwable e) {
            // Any failure, including an Error, is logged and suppressed; the model is emptied so
            // rendering does not show a new row count with stale rows.
            ExceptionHandler.logException(e);
            tableData.setRowCount(0);
            tableData.setWrappedData(new ArrayList<TaskInfo>());
        }
    }

    public void setRangeSize(int rangeSize) {
        this.rangeSize = rangeSize;
    }

    public int getRangeSize() {
        return rangeSize;
    }

    public void rowSelected(SelectionEvent selectionEvent) {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Row selected: " + selectionEvent.getSource());
        }
        AdfFacesContext afc = AdfFacesContext.getCurrentInstance();
        Iterator selectionIterator;

        String taskId = null;
        // Only the first newly added row key is stored, cast as the task id, in page flow scope
        // under SELECTED_TASK_ID. An empty selection leaves the previous value in place.
        RowKeySetImpl selectionSet = (RowKeySetImpl)selectionEvent.getAddedSet();
        if (selectionSet != null) {
            selectionIterator = selectionSet.iterator();
            if (selectionIterator != null) {
                if (selectionIterator.hasNext()) {
                    taskId = (String)selectionIterator.next();
                    Map<String, Object> pfs = afc.getPageFlowScope();
                    pfs.put("SELECTED_TASK_ID", taskId);
                }
            }
        }
    }

    public void setSelectedRowKeys(RowKeySet selectedRowKeys) {
        this.selectedRowKeys = selectedRowKeys;
    }

    public void setTableData(TasklistCollectionModel tableData) {
        this.tableData = tableData;
    }

    public void setViewId(String viewId) {
        // Null or unchanged ids are ignored. For example, switching from "inbox" to another id
        // reloads page one, while setting the same id again does nothing.
        if (viewId != null && !viewId.equals(previousViewId)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "View changed on model: " + viewId);
            }
        	refreshTableData(0, rangeSize);
        	previousViewId = viewId;
        }
    }

    /**
     * Reads the new sort from the model, which the table has already updated, and saves it. The
     * model is discarded only when saveViewSort reports a change, so getTableData then queries
     * again from row 0.
     */
    public void processSort() {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                      "Sort tasklist column " + tableData.getSortProperty() +
                      (tableData.isSortAscending() ? " ASCENDING" : " DESCENDING"));
        }

        boolean viewModified =
            saveViewSort(getBpelTaskSession().getCurrentViewId(), tableData.getSortProperty(),
                         tableData.isSortAscending());
        if (viewModified) {
            // Null this out here to force refreshTableData (and a re-query of the worklist) from getTableData
            tableData = null;
        }
    }

    public void sortTaskTable(SortEvent sEvt) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                       "Sort event recieved from task table");
        }
        uiTable = (RichTable)sEvt.getComponent(); 

        processSort();
    }

    /**
     * Saves the sort settings to the active task context. Will determine if any actual
     * change has been made to the sort and if it has will update the task query sorts
     * @return false if the sort settings were unchanged, true otherwise
     * @param viewId The current view; nothing is saved if it is null
     * @param sortColumn The attribute to sort by
     * @param ascending true if the sort order is ascending, false for descending
     */
    private boolean saveViewSort(String viewId, String sortColumn, boolean ascending) {
        // Defaults to true, so a null view id or a missing task context also counts as a change
        // and causes a reload.
        boolean result = true;

        if (viewId != null) {
            TaskContext taskContext = axfSessionUtil.getActiveTaskContext();
            if (taskContext != null) {
                TaskQuery taskQuery = taskContext.getTaskQuery();
                List<TaskSortAttribute> sorts = taskQuery.getSorts();
                // A null sort list is replaced by a new empty one so the first sort can be added.
                if (sorts == null) {
                    sorts = new ArrayList<TaskSortAttribute>();
                }
                if (sorts.isEmpty()) {
                    // The sort list is set on the query and the context is set as active again, so
                    // later reads in checkForSavedSort and isCustomSortUsed see it.
                    sorts.add(new TaskSortAttribute(sortColumn, false, ascending,true));
                    taskContext.getTaskQuery().setSorts(sorts);
                    axfSessionUtil.setActiveTaskContext(taskContext);
                } else {
                    TaskSortAttribute tsa = sorts.get(0);

                    // Only the first saved attribute is compared, and !a != b is equivalent to a
                    // == b. A matching column and direction therefore returns false: a saved
                    // priority ascending and a requested priority ascending give !true != true,
                    // which is true, so nothing is saved.
                    if (tsa.getColumnName().equals(sortColumn) && !tsa.isAscending() != ascending) {
                        result = false;
                    } else {
                        // Otherwise the whole list is replaced by a single attribute, which drops
                        // any secondary sorts.
                        sorts = new ArrayList<TaskSortAttribute>();
                        sorts.add(new TaskSortAttribute(sortColumn,false, ascending,true));

                        taskContext.getTaskQuery().setSorts(sorts);
                        axfSessionUtil.setActiveTaskContext(taskContext);
                    }
                }
            } else {
                logger.log(Level.SEVERE, "Could not save view sort to task context.");
            }
        }

        return result;
    }

    private BpelTaskSession getBpelTaskSession() {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "Trying to get BpelTaskSession DC from container");
        }
        // Resolves the data control through the current row of BpelTaskSessionIterator in the
        // tasklist page definition; the result may be null.
        return (BpelTaskSession)AxfFacesUtil.getELValue("#{data.oracle_imaging_axf_view_tasklistPageDef.BpelTaskSessionIterator.currentRow.dataProvider}");
    }

    /**
     * The argument is ignored; any set clears the saved sort of the current context.
     */
    public void setEmptySort(Object fake) {
        removeCurrentViewSort();
    }

    /**
     * Stores an empty sort list, so isCustomSortUsed becomes false. It also clears the table's
     * sort indicator and nulls the model to force a reload.
     */
    private void removeCurrentViewSort() {
        TaskContext taskContext = axfSessionUtil.getActiveTaskContext();
        if (taskContext != null) {
            TaskQuery taskQuery = taskContext.getTaskQuery();
            taskQuery.setSorts(new ArrayList<TaskSortAttribute>());
            axfSessionUtil.setActiveTaskContext(taskContext);
        }
        if (uiTable != null) {
            uiTable.setSortCriteria(null);
        }
        tableData = null;
    }

    /**
     * True only when an active task context holds at least one saved sort attribute.
     */
    public boolean isCustomSortUsed() {
        boolean customSort = false;

        TaskContext taskContext = axfSessionUtil.getActiveTaskContext();
        if (taskContext != null) {
            TaskQuery taskQuery = taskContext.getTaskQuery();
            List<TaskSortAttribute> sorts = taskQuery.getSorts();
            if (sorts != null && !sorts.isEmpty()) {
                customSort = true;
            }
        }

        return customSort;
    }

    /**
     * Runs on every refresh, so a sort saved in the task context overrides whatever sort the model
     * held. Without a saved sort, the model's sort property is cleared and ascending is set to
     * false.
     */
    private void checkForSavedSort() {
        if (isCustomSortUsed()) {
            
            // The context is fetched again. isCustomSortUsed has already confirmed that the list
            // is non-empty, so sorts.get(0) has an element.
            TaskContext taskContext = axfSessionUtil.getActiveTaskContext();
            if (taskContext != null) {
                TaskQuery taskQuery = taskContext.getTaskQuery();
                List<TaskSortAttribute> sorts = taskQuery.getSorts();
                tableData.setSortProperty(sorts.get(0).getColumnName());
                tableData.setSortAscending(sorts.get(0).isAscending());
            }
        } else {
            tableData.setSortProperty(null);
            tableData.setSortAscending(false);
        }
    }
}
