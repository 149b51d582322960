/*
 * Supplies an ADF list-of-values popup with project rows for invoice coding. The constructor loads
 * every project once through the coding bean's lookup service, for the invoice's org and date.
 * performQuery and autoCompleteValue narrow a shared filtered list by project-number prefix. The
 * inner collection model exposes that filtered list to the table and turns selected row keys back
 * into ProjectInfo objects. getValueFromSelection then stores the chosen project id on the coding
 * bean, resets its task state and returns the project number.
 */
package oracle.imaging.axf.web.coding;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.model.AttributeCriterion;
import oracle.adf.view.rich.model.ConjunctionCriterion;
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.model.QueryDescriptor;
import oracle.adf.view.rich.model.QueryModel;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjectInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.web.Coding;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryDescriptorImpl;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryModelImpl;
import oracle.imaging.axf.web.coding.lovmodelsupport.TableModelImpl;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

public class ProjectInfoLOVModel extends ListOfValuesModel {
    /**
     * Shared by all instances; callers check the level before entering/exiting calls so trace
     * arguments are only built when FINER or FINEST is on.
     */
    private static final transient Logger _logger = Logger.getLogger("oracle.imaging.axf");
    private Coding _codingBean;
    /**
     * Being a non-static inner class, this collection reads the enclosing _filteredList directly,
     * so every filter call changes what the table and row lookups see.
     */
    private CollectionModel _listModel = new ListLovCollection();
    private QueryDescriptor _queryDescriptor;
    /**
     * Full lookup result, written only by the constructor; _filteredList below is rebuilt from it
     * by filterList and is empty only when this list is empty.
     */
    private List<ProjectInfo> _values = new ArrayList<ProjectInfo>();
    private List<ProjectInfo> _filteredList = new ArrayList<ProjectInfo>();
    /**
     * Column order for the table, filled once at class load and shared by every instance.
     */
    private static List<String> _attributes = new ArrayList<String>();

    static {
        _attributes.add("p_project_number");
        _attributes.add("p_project_name");
        _attributes.add("p_project_description");
        _attributes.add("p_project_start");
        _attributes.add("p_project_completion");
    }

    private static HashMap<String, String> _attributeToColumnNameMap = new HashMap<String, String>();
    private static HashMap<String, Integer> _attributeToColumnWidthMap = new HashMap<String, Integer>();

    static {
        // Headings are looked up once when the class loads, keyed by the same attribute names as
        // the column list.
        _attributeToColumnNameMap.put("p_project_number",
                                      new ResourceStrings().getWebString("PROJECT_NUMBER"));
        _attributeToColumnNameMap.put("p_project_name",
                                      new ResourceStrings().getWebString("PROJECT_NAME"));
        _attributeToColumnNameMap.put("p_project_description",
                                      new ResourceStrings().getWebString("DESCRIPTION"));
        _attributeToColumnNameMap.put("p_project_start",
                                      new ResourceStrings().getWebString("START_DATE"));
        _attributeToColumnNameMap.put("p_project_completion",
                                      new ResourceStrings().getWebString("END_DATE"));


        // Widths keyed by the same attribute names; every attribute in the column list has an
        // entry here.
        _attributeToColumnWidthMap.put("p_project_number", new Integer(55));
        _attributeToColumnWidthMap.put("p_project_name", new Integer(120));
        _attributeToColumnWidthMap.put("p_project_description", new Integer(200));
        _attributeToColumnWidthMap.put("p_project_start", new Integer(85));
        _attributeToColumnWidthMap.put("p_project_completion", new Integer(60));
    }

    /**
     * Any exception from the lookup is logged and handled like a null result, so construction
     * never fails and the model simply offers no rows.
     */
    public ProjectInfoLOVModel(Coding sourceBean, Timestamp invoicedate) {
        _codingBean = sourceBean;
        List<ProjectInfo> projectInfoList = null;
        try {
            // Only the org id, taken from the invoice header map, is supplied; the other three
            // context values are null.
            UserSessionCtxInfo userSessionCtxInfo =
                new UserSessionCtxInfo(null, null, null, _codingBean.getOrgIdFromInvoiceHeaderMap());
            projectInfoList =
                    this._codingBean.getInvoiceLookupService().lookupGLAccountProjects(userSessionCtxInfo,
                                                                                       invoicedate);
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "Unable to lookup Project Info.", e);
        }
        if (projectInfoList != null) {
            _values.clear();
            _values.addAll(projectInfoList);
        } else {
            _logger.log(Level.WARNING, "Project Info List was null. No Project Lookups will be available.");
        }
        // The filter starts as a copy of all projects, so the table shows the full list before any
        // query runs.
        _filteredList.clear();
        _filteredList.addAll(_values);
    }

    @Override
    public QueryDescriptor getQueryDescriptor() {
        // Created lazily and then reused, so the same descriptor is handed back on every call.
        if (_queryDescriptor == null) {
            _queryDescriptor =
                    new QueryDescriptorImpl(new ResourceStrings().getWebString("PROJECT_NAME"));
        }
        return _queryDescriptor;
    }

    @Override
    public QueryModel getQueryModel() {
        // A new query model is built on each call.
        return new QueryModelImpl();
    }

    @Override
    public TableModel getTableModel() {
        // A new table model is built on each call, but every one wraps the same _listModel and the
        // shared static column maps.
        return new TableModelImpl(_listModel, _attributes, _attributeToColumnNameMap,
                                  _attributeToColumnWidthMap);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List< ? extends Object> getItems() {
        return Collections.EMPTY_LIST; //no items List
    }

    @Override
    @SuppressWarnings("unchecked")
    public List< ? extends Object> getRecentItems() {
        return Collections.EMPTY_LIST; //no recent items to display
    }

    @Override
    public boolean isAutoCompleteEnabled() {
        //autocompletion is disabled
        return false;
    }

    @Override
    public void performQuery(QueryDescriptor queryDescriptor) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(this.getClass().getName(), "performQuery", queryDescriptor);
        }
        // Only the first criterion and its first value are read; a descriptor with no criterion or
        // no value makes get(0) throw. A value of "10" keeps projects whose number starts with
        // "10".
        ConjunctionCriterion conjunctionCriterion = queryDescriptor.getConjunctionCriterion();
        AttributeCriterion criterion =
            (AttributeCriterion)conjunctionCriterion.getCriterionList().get(0);
        String ename = (String)criterion.getValues().get(0);
        filterList(ename);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(this.getClass().getName(), "performQuery");
        }
    }

    @Override
    public List<Object> autoCompleteValue(Object value) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(this.getClass().getName(), "autoCompleteValue", value);
        }
        List<Object> returnList = new ArrayList<Object>();
        // The value is cast to String, so a non-String argument throws ClassCastException.
        filterList((String)value);

        // A result is returned only for exactly one match; none or several give an empty list.
        // filterList falls back to all projects when nothing matches, so the one row left must
        // itself match the text.
        if (_filteredList.size() == 1 && (value == null ||
            _filteredList.get(0).getP_project_number().startsWith((String)value))) {
            ProjectInfo rowData = _filteredList.get(0);
            Object rowKey = rowData.getP_project_id();
            RowKeySet rowKeySet = new RowKeySetImpl();
            rowKeySet.add(rowKey);
            returnList.add(rowKeySet);
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(this.getClass().getName(), "autoCompleteValue", returnList);
        }
        return returnList;
    }

    @Override
    public void valueSelected(Object object) {
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Value selected was [" + object + "]");
        }
    }

    @Override
    public Object getValueFromSelection(Object object) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(this.getClass().getName(), "getValueFromSelection", object);
        }
        // Resolves the selection through _listModel, which leaves that model positioned on the
        // selected row.
        ProjectInfo rowData = getRowData(object);

        if (rowData != null) {
            // Task state is cleared before the new project id is stored, so no task chosen under
            // an earlier project is kept.
            this._codingBean.setProjectTaskInfoPopupReturnValue("");
            this._codingBean.resetTaskInfoItemsModel();
            this._codingBean.setProjectId(rowData.getP_project_id());
            return rowData.getP_project_number();
        }
        // The exiting trace is reached only when no row was resolved.
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(this.getClass().getName(), "getValueFromSelection", object);
        }
        return null;
    }

    /**
     * Every key in the set repositions _listModel in turn and overwrites data, so with several
     * keys the last one wins; a null or non-RowKeySet argument returns null.
     */
    private ProjectInfo getRowData(Object selectedRowKey) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(this.getClass().getName(), "getRowData", selectedRowKey);
        }
        ProjectInfo data = null;
        if ((selectedRowKey != null) && (selectedRowKey instanceof RowKeySet)) {
            RowKeySet selection = (RowKeySet)selectedRowKey;
            for (Iterator it = selection.iterator(); it.hasNext(); ) {
                Object rowKey = it.next();
                _listModel.setRowKey(rowKey);
                data = (ProjectInfo)_listModel.getRowData();
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(this.getClass().getName(), "getRowData", data);
        }
        return data;
    }

    /**
     * Cursor over _filteredList: _row and _rowIndex hold the current position, -1 and null meaning
     * no row. getRowKey reports the project id of the current row.
     */
    class ListLovCollection extends CollectionModel {
        ProjectInfo _row = null;
        int _rowIndex = -1;

        ListLovCollection() {
            super();
        }

        @Override
        public Object getRowKey() {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "ListLovCollection.getRowKey()");
            }
            if (_row != null)
                return _row.getP_project_id();
            else
                return null;
        }

        /**
         * BigDecimal keys are compared with the project id; any other key is compared by toString
         * with the project number. With no match the index stays -1, which clears the current row.
         * A key "P100" matching the project at position 2 selects index 2.
         */
        @Override
        public void setRowKey(Object rowKey) {
            if (_logger.isLoggable(Level.FINER)) {
                _logger.entering(this.getClass().getName(), "setRowKey", rowKey);
            }
            if (rowKey == null) {
                _row = null;
                _rowIndex = -1;
                return;
            }
            String rowId;
            BigDecimal rowDeptId;
            int index = -1;
            if (BigDecimal.class.isInstance(rowKey)) {
                for (int i = 0; i < _filteredList.size(); i++) {
                    rowDeptId = _filteredList.get(i).getP_project_id();
                    // BigDecimal.equals also compares scale, so a key of 5.0 does not match an id
                    // of 5.
                    if (rowDeptId.equals(rowKey)) {
                        index = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < _filteredList.size(); i++) {
                    rowId = _filteredList.get(i).getP_project_number();
                    if (rowId.equals(rowKey.toString())) {
                        index = i;
                        break;
                    }
                }
            }
            setRowIndex(index);
            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(this.getClass().getName(), "setRowKey");
            }
        }

        @Override
        public void setRowIndex(int rowIndex) {
            if (_logger.isLoggable(Level.FINER)) {
                _logger.entering(this.getClass().getName(), "setRowIndex", rowIndex);
            }
            int size = _filteredList.size();
            // Any out-of-range index, or an empty list, resets to no row instead of throwing.
            if ((rowIndex < 0) || (rowIndex >= size) || (size == 0)) {
                _row = null;
                _rowIndex = -1;
            } else {
                _row = _filteredList.get(rowIndex);
                _rowIndex = rowIndex;
            }
            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(this.getClass().getName(), "setRowIndex");
            }
        }

        @Override
        public int getRowIndex() {
            return _rowIndex;
        }

        @Override
        public Object getRowData() {
            return _row;
        }

        @Override
        public int getRowCount() {
            return _filteredList.size();
        }

        @Override
        public boolean isRowAvailable() {
            return (_row != null);
        }

        @Override
        public Object getRowData(int rowIndex) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.log(Level.FINEST, "getRowData(" + rowIndex + ")");
            }
            // The cursor is moved temporarily and restored in finally, so callers keep their
            // position even if reading fails; an old index of -1 restores to no row.
            int oldIndex = getRowIndex();
            Object rowData = null;
            try {
                setRowIndex(rowIndex);
                rowData = getRowData();
            } finally {
                setRowIndex(oldIndex);
            } // try/finally
            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(this.getClass().getName(), "getRowData", rowData);
            }
            return rowData;
        }

        /**
         * Sorting is not offered: no property is sortable and no criteria exist.
         */
        @Override
        public boolean isSortable(String property) {
            return false;
        }

        @Override
        public List getSortCriteria() {
            return Collections.EMPTY_LIST;
        }

        @Override
        public Object getWrappedData() {
            // The collection is its own data; setWrappedData refuses replacement because rows
            // always come from the enclosing model's lists.
            return this;
        }

        @Override
        public void setWrappedData(Object data) {
            throw new UnsupportedOperationException();
        } // setWrappedData

    } // ListLovCollection

    /**
     * Keeps projects whose number starts with eName, case-sensitively; an empty prefix keeps all,
     * and null keeps none before the fallback. If nothing matches, the full list is restored, so
     * an unmatched search shows every project rather than an empty table. With numbers "A1", "A2",
     * "B1": "A" leaves two rows, "C" leaves all three.
     */
    private void filterList(String eName) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(this.getClass().getName(), "filterList", eName);
        }
        _filteredList.clear();
        if (eName != null) {
            for (ProjectInfo data : _values) {
                if (data.getP_project_number().startsWith(eName)) {
                    _filteredList.add(data);
                }
            }
        }
        if (_filteredList.size() == 0) {
            _filteredList.addAll(_values);
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(this.getClass().getName(), "filterList");
        }
    }
}
