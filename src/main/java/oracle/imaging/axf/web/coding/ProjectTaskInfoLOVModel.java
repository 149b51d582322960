/*
 * Supplies an ADF list-of-values model for picking a project task. The constructor fetches one
 * project's tasks through the source bean's invoice lookup service and keeps them in _values,
 * while _filteredList holds the subset currently shown. performQuery and autoCompleteValue both
 * narrow _filteredList by task-number prefix through filterList. The inner ListLovCollection
 * exposes _filteredList to the table, keyed by task number. getValueFromSelection resolves the
 * chosen row key through that collection, hands the task id to the source bean and returns the
 * task number, while the query, descriptor and criterion classes are minimal stubs carrying one
 * text criterion.
 */
package oracle.imaging.axf.web.coding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.model.AttributeCriterion;
import oracle.adf.view.rich.model.AttributeDescriptor;
import oracle.adf.view.rich.model.ColumnDescriptor;
import oracle.adf.view.rich.model.ConjunctionCriterion;
import oracle.adf.view.rich.model.Criterion;
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.model.QueryDescriptor;
import oracle.adf.view.rich.model.QueryModel;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjTaskInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.web.Coding;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

public class ProjectTaskInfoLOVModel extends ListOfValuesModel {
  private static final transient Logger _logger =
    Logger.getLogger("oracle.imaging.axf");

  /**
   * Supplies the org id and lookup service at construction, and receives the chosen task id in
   * getValueFromSelection.
   */
  private Coding _sourceBean;
  /**
   * One collection shared by every TableModelImpl returned from getTableModel and by getRowData,
   * so its current row is shared state; it reads _filteredList live, so its rows change whenever
   * filterList runs.
   */
  private CollectionModel _listModel =
      new ListLovCollection();
  private QueryDescriptor _queryDescriptor;

  /**
   * Full task list, loaded once by the constructor and never changed afterwards; it stays empty
   * when the lookup throws or returns null.
   */
  private List<ProjTaskInfo> _values = new ArrayList<ProjTaskInfo>();
  /**
   * Rows currently shown; filterList never leaves it empty while _values has entries, because it
   * falls back to the whole of _values.
   */
  private List<ProjTaskInfo> _filteredList = new ArrayList<ProjTaskInfo>();

  /**
   * Static column configuration shared by all instances; _attributes is only read to size the
   * descriptor list.
   */
  private static List<String> _attributes =
    new ArrayList<String>();
  /**
   * Insertion order of this map fixes the column order: task number first, then name.
   */
  private static LinkedHashMap<String, String> _attributeToColumnNameMap =
    new LinkedHashMap<String, String>();
  
  private static LinkedHashMap<String, Integer> _attributeToColumnWidthMap =
    new LinkedHashMap<String, Integer>();

  static {
    // Runs once when the class is loaded, so the column labels are resolved then rather than per
    // instance.
    _attributes.add("p_task_number");
    _attributes.add("p_task_name");

    _attributeToColumnNameMap.put("p_task_number",
                                  new ResourceStrings().getWebString("TASK_NUMBER"));
    _attributeToColumnNameMap.put("p_task_name",
                                  new ResourceStrings().getWebString("NAME"));
    
    // Both widths are positive, so getColumnDescriptors gives each column an explicit width.
    _attributeToColumnWidthMap.put("p_task_number", new Integer(55));
    _attributeToColumnWidthMap.put("p_task_name", new Integer(100));
  }

  /**
   * Loads the project's tasks eagerly; any exception from the lookup is logged and swallowed,
   * leaving _values empty so the model is still built but shows no rows.
   */
  public ProjectTaskInfoLOVModel(Coding sourceBean, BigDecimal projectId) {

    _sourceBean = sourceBean;

    List<ProjTaskInfo> projectInfoList = null;

    try {
      // The session context carries only the org id taken from the invoice header; its other three
      // arguments are null.
      UserSessionCtxInfo userSessionCtxInfo =
          new UserSessionCtxInfo(null, null, null,
                                 _sourceBean.getOrgIdFromInvoiceHeaderMap());


      // Get Project Task Info List
      projectInfoList =
          _sourceBean.getInvoiceLookupService().lookupGLAccountProjectTask(userSessionCtxInfo,
                                                                          projectId);


    } catch (Exception e) {
      // After this, projectInfoList is still null, so the warning below is also logged and _values
      // stays empty.
      _logger.log(Level.SEVERE, "Unable to lookup Project Task Info.", e);
    }

    if (projectInfoList != null) {
      _values.clear();
      _values.addAll(projectInfoList);
    } else {
      _logger.log(Level.WARNING, "Project Task Info List was null. " +
                "No Project Task Info Lookups will be available.");
    }

    // Starting with every task in the filtered list means the popup table shows all tasks before
    // any query runs.
    _filteredList.clear();
    _filteredList.addAll(_values);

  }


  public QueryDescriptor getQueryDescriptor() {

    // Created lazily and then reused, so the same criterion object, and the value the user typed
    // into it, serves every later performQuery on this model.
    if (_queryDescriptor == null) {
      _queryDescriptor =
          new QueryDescriptorImpl(new ResourceStrings().getWebString("TASK_NUMBER"));
    }
    return _queryDescriptor;
  }


  public QueryModel getQueryModel() {
    // A new stub on every call; it keeps no state, so sharing one would make no difference.
    return new QueryModelImpl();
  }


  public TableModel getTableModel() {
    // Each call wraps the same _listModel, so all returned table models share one current-row
    // cursor.
    return new TableModelImpl(_listModel);
  }


  public List<? extends Object> getItems() {
    // With no items, no recent items and auto-complete disabled, the LOV offers no drop-down
    // choices; rows come only from the table model.
    return Collections.emptyList();
  }


  public List<? extends Object> getRecentItems() {
    return Collections.emptyList();
  }


  public boolean isAutoCompleteEnabled() {
    return false;
  }

  /**
   * Expects the descriptor built by QueryDescriptorImpl, whose conjunction holds one
   * AttributeCriterion with a String value at index 0, which becomes the prefix passed to
   * filterList.
   */
  public void performQuery(QueryDescriptor queryDescriptor) {
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(this.getClass().getName(), "performQuery",
                         queryDescriptor);
    }

    // Get the AttributeCriterion from the QueryDescriptor.
    // It is the first criterion in the list returned
    // from the ConjunctionCriterion.
    AttributeCriterion criterion =
      (AttributeCriterion) queryDescriptor.getConjunctionCriterion().getCriterionList().get(0);

    // Get the value of the criterion
    // This is the value that the user has entered into the query panel.
    String ename = (String) criterion.getValues().get(0);

    // Filter the list of Project Task Info
    filterList(ename);

    if (_logger.isLoggable(Level.FINER)) {
      _logger.exiting(this.getClass().getName(), "performQuery");
    }

  }

  /**
   * Narrows _filteredList by prefix just as performQuery does, and returns a list holding one
   * RowKeySet only when exactly one task remains, otherwise an empty list. Example: tasks 1001,
   * 1002 and 2001 with input "20" leave one row, giving a set holding "2001"; input "10" leaves
   * two and returns an empty list.
   */
  public List<Object> autoCompleteValue(Object value) {
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(this.getClass().getName(), "autoCompleteValue", value);
    }

    List<Object> returnList = new ArrayList<Object>();

    // Filter the list of Project Task Info
    filterList((String) value);
    
    if (_filteredList.size() == 1 && (value == null ||
        _filteredList.get(0).getP_task_number().startsWith((String) value))) {
      // Construct a rowkeyset in case there is only one row available
      ProjTaskInfo rowData = _filteredList.get(0);
      // The key is the task number, which ListLovCollection.setRowKey matches against
      // getP_task_number for any key that is not a BigDecimal.
      Object rowKey = rowData.getP_task_number();
      RowKeySet rowKeySet = new RowKeySetImpl();
      rowKeySet.add(rowKey);
      returnList.add(rowKeySet);
    }
    if (_logger.isLoggable(Level.FINER)) {
      _logger.exiting(this.getClass().getName(), "autoCompleteValue",
                         returnList);
    }

    return returnList;
  }

  /**
   * The selection is only logged here; the bean is updated in getValueFromSelection.
   */
  public void valueSelected(Object object) {
  
    if (_logger.isLoggable(Level.FINEST)) {
      _logger.log(Level.FINEST, "Value selected was [" + object + "]");
    }

  }

  /**
   * Returns the task number to store in the bound field and, as a side effect, passes the task id
   * to setProjectTaskId. When no row matches it returns null without touching the bean, and only
   * that path reaches the exiting log.
   */
  public Object getValueFromSelection(Object object) {
  
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(this.getClass().getName(), "getValueFromSelection",
                         object);
    }
  
    // Convert from the selection to the value stored in the bean.
    ProjTaskInfo rowData = getRowData(object);

    if (rowData != null) {
      _sourceBean.setProjectTaskId(rowData.getP_task_id());            
      return rowData.getP_task_number();
    }
  
    if (_logger.isLoggable(Level.FINER)) {
      _logger.exiting(this.getClass().getName(), "getValueFromSelection",
                         object);
    }
    return null;
  }


  /**
   * Helper method that extracts the row data for a selected row key
   * @param selectedRowKey The selected row key
   * @return the row data that corresponds to the selected row key
   */
  private ProjTaskInfo getRowData(Object selectedRowKey) {
  
    if (_logger.isLoggable(Level.FINER)) {
      _logger.entering(this.getClass().getName(), "getRowData",
                         selectedRowKey);
    }
  
    // The selected row key is expected to be a RowKeySet.
    // If it holds several selections, the row data of the last one
    // is returned.
    //
    // The selection only gives the row key and not the row data,
    // so the row data is looked up in the collection model.

    ProjTaskInfo data = null;

    if (selectedRowKey != null && selectedRowKey instanceof RowKeySet) {
      Iterator selection = ((RowKeySet) selectedRowKey).iterator();
      while (selection.hasNext()) {
        Object rowKey = selection.next();
        // Each key moves the shared collection's cursor, so after the loop _listModel stays on the
        // last key's row. A last key that matches nothing clears the row, so data can end up null
        // even if earlier keys matched.
        _listModel.setRowKey(rowKey);
        data = (ProjTaskInfo) _listModel.getRowData();
      }
    }
    if (_logger.isLoggable(Level.FINER)) {
      _logger.exiting(this.getClass().getName(), "getRowData", data);
    }
    return data;
  }

  /*
   *  Implementation of the QueryModel. This a bare minimum
   *  dummy implementation, that is used as part of the open ADF
   *  LOV popup components framework
   */
  public static class QueryModelImpl extends QueryModel {
    /**
     * No descriptor is ever created here; the LOV takes its single descriptor from
     * getQueryDescriptor instead.
     */
    public QueryDescriptor create(String name, QueryDescriptor qdBase) {
      return null;
    }


    public void delete(QueryDescriptor qd) {
    }


    /**
     * The query model offers no attribute list and no saved system or user queries.
     */
    public List<AttributeDescriptor> getAttributes() {
      return null;
    }


    public List<QueryDescriptor> getSystemQueries() {
      return null;
    }


    public List<QueryDescriptor> getUserQueries() {
      return null;
    }


    public void reset(QueryDescriptor qd) {
    }


    public void setCurrentDescriptor(QueryDescriptor qd) {
    }


    public void update(QueryDescriptor qd, Map<String, Object> uiHints) {
    }

  }

  /**
   * Dummy implementation of the QueryDescriptor. This is a required part of
   * the ADF LOV popup component framework
   */
  public static class QueryDescriptorImpl extends QueryDescriptor {

    /**
     * The hints are fixed at construction to basic mode with immutable set to true, and getUIHints
     * hands out this same map.
     */
    Map<String, Object> uiHintsMap = new HashMap<String, Object>();
    ConjunctionCriterion _conjCriterion;


    public QueryDescriptorImpl(String attributeDescriptorLabel) {
      _conjCriterion =
          new ConjunctionCriterionImpl(attributeDescriptorLabel);
      uiHintsMap.put("mode", QueryDescriptor.QueryMode.BASIC);
      uiHintsMap.put("immutable", Boolean.TRUE);
    }


    /**
     * addCriterion, changeMode and removeCriterion ignore their input, so the criterion set at
     * construction stays unless setConjunctionCriterion replaces it.
     */
    public void addCriterion(String name) {
    }

    public void changeMode(oracle.adf.view.rich.
                           model.QueryDescriptor.QueryMode mode) {
    }


    public ConjunctionCriterion getConjunctionCriterion() {
      return _conjCriterion;
    }


    /**
     * A replacement here changes what performQuery reads at index 0 of the criterion list.
     */
    public void setConjunctionCriterion(ConjunctionCriterion criterion) {
      _conjCriterion = criterion;
    }

    public String getName() {
      // Every instance reports the same fixed name.
      return "query descriptor name";
    }

    public Map<String, Object> getUIHints() {
      return uiHintsMap;
    }

    public void removeCriterion(Criterion object) {
    }

    /**
     * No current criterion is tracked, and setCurrentCriterion ignores its argument.
     */
    public AttributeCriterion getCurrentCriterion() {
      return null;
    }

    public void setCurrentCriterion(AttributeCriterion attrCriterion) {
    }
  }

  /**
   * Dummy implementation of the AttributeDescriptor.  This is
   * a required part of the ADF LOV component popup framework
   */
  public static class AttributeDescriptorImpl extends AttributeDescriptor {

    private String _label;

    /**
     * Only the label carries data; AttributeCriterionImpl.getAttribute builds a new instance on
     * each call.
     */
    public AttributeDescriptorImpl(String label) {
      _label = label;
    }

    public ComponentType getComponentType() {
      return ComponentType.inputText;
    }

    public String getDescription() {
      return null;
    }

    public String getFormat() {
      return null;
    }

    public String getLabel() {
      return _label;
    }

    /**
     * Zero length and maximum length, with null type and operators, leave all sizing and
     * validation to the component.
     */
    public int getLength() {
      return 0;
    }

    public int getMaximumLength() {
      return 0;
    }

    public Object getModel() {
      return null;
    }


    public String getName() {
      return null;
    }

    public Set<Operator> getSupportedOperators() {
      return null;
    }

    public Class getType() {
      return null;
    }


    public boolean isReadOnly() {
      return false;
    }


    public boolean isRequired() {
      return false;
    }

  }

  /**
   * Dummy implementation of the ConjunctionCriterion. This is
   * a required part of the ADF LOV popup component framework
   */
  public static class ConjunctionCriterionImpl extends ConjunctionCriterion {
    List<Criterion> _criterionList = new ArrayList<Criterion>();


    /**
     * Holds exactly one AttributeCriterionImpl, which performQuery reads at index 0.
     */
    public ConjunctionCriterionImpl(String attributeDescriptorLabel) {
      _criterionList.add(new AttributeCriterionImpl(attributeDescriptorLabel));
    }

    public Conjunction getConjunction() {
      return Conjunction.NONE;
    }

    public List<Criterion> getCriterionList() {
      return _criterionList;
    }

    /**
     * Every criterion maps to the key "0", and getCriterion ignores the key, so the two agree on a
     * single entry.
     */
    public Object getKey(Criterion criterion) {
      return Integer.toString(0);
    }

    public Criterion getCriterion(Object key) {
      assert _criterionList != null;

      // Only a single criterion is ever added, so the key is ignored
      // and the first criterion is returned.
      return _criterionList.get(0);
    }
  
    /**
     * The conjunction is always NONE; this setter ignores its argument.
     */
    public void setConjunction(Conjunction conjunction) {
    
    }
  }

  /**
   * A dummy implementation of the AttributeCriterion. This is a required part
   * of the ADF LOV popup component framework.
   */
  public static class AttributeCriterionImpl extends AttributeCriterion {
    private List<Object> _values;
    private String _descriptorLabel;


    /**
     * _values is always null at this point, so the check always passes and the list starts with
     * one empty string, the slot performQuery reads at index 0.
     */
    public AttributeCriterionImpl(String descriptorLabel) {
      _descriptorLabel = descriptorLabel;
      if (_values == null) {
        _values = new ArrayList<Object>();
        _values.add("");
      }
    }


    /**
     * Builds a new descriptor on every call, labelled with the text passed in, which is the
     * task-number label.
     */
    public AttributeDescriptor getAttribute() {
      return new AttributeDescriptorImpl(_descriptorLabel);
    }


    public Operator getOperator() {
      return null;
    }

    public Map<String, Operator> getOperators() {
      return null;
    }


    /**
     * Returns the live list rather than a copy, so whatever the query panel places in it is what
     * performQuery reads back.
     */
    public List<? extends Object> getValues() {
      return _values;
    }


    public boolean isRemovable() {
      return false;
    }


    public void setOperator(Operator operator) {
    }

  }

  /**
   * The table model that is used to allow us to connect our data source
   * to the UI component.
   */
  public static class TableModelImpl extends TableModel {
    private CollectionModel _collectionModel;
    /**
     * Static, so it is built once and shared by every TableModelImpl of every model instance; this
     * works only because the columns come from the static maps and never from instance data.
     */
    private static List<ColumnDescriptor> _descriptors;


    public TableModelImpl(CollectionModel collectionModel) {
      assert collectionModel != null;
      _collectionModel = collectionModel;
    }

    public CollectionModel getCollectionModel() {
      return _collectionModel;
    }

    public List<ColumnDescriptor> getColumnDescriptors() {
      // Example: p_task_number has width 55, so it gets ColumnDescriptorImpl("p_task_number",
      // label, 55); a missing or non-positive width would use the two-argument constructor, and
      // getWidth would report 0.
      if (_descriptors == null) {
        _descriptors =
            new ArrayList<ColumnDescriptor>(_attributes.size());

        for (String s : _attributeToColumnNameMap.keySet()) {
          Integer width = _attributeToColumnWidthMap.get(s);

          if ((width != null) && (width.intValue() > 0)) {
            _descriptors.add(new ColumnDescriptorImpl(s,
                                                      _attributeToColumnNameMap.get(s),
                                                      width));
            
          } else {
            _descriptors.add(new ColumnDescriptorImpl(s,
                                                        _attributeToColumnNameMap.get(s)));
          }
        }

      }
      return _descriptors;
    }

    /**
     * Fixed name, label and width, with a String type and read-only inputText cells; format,
     * alignment and description are all null.
     */
    public static class ColumnDescriptorImpl extends ColumnDescriptor {
      private String _name;
      private String _label;
      private Integer _width;

      public ColumnDescriptorImpl(String name, String label) {
        _name = name;
        _label = label;
      }

      public ColumnDescriptorImpl(String name, String label, Integer width) {
        _name = name;
        _label = label;
        _width = width;
      }

      public String getFormat() {
        return null;
      }


      public String getLabel() {
        return _label;
      }


      public String getName() {
        return _name;
      }


      public Class getType() {
        return String.class;
      }


      public String getAlign() {
        return null;
      }

      public ComponentType getComponentType() {
        return ComponentType.inputText;
      }

      public String getDescription() {
        return null;
      }

      public String getModel() {
        return null;
      }

      public Set<Operator> getSupportedOperators() {
        return Collections.emptySet();
      }

      public int getLength() {
        return 0;
      }

      public int getMaximumLength() {
        return 0;
      }

      public boolean isRequired() {
        return false;
      }

      /**
       * Example: a width of 100 returns 100, while a null width, from the two-argument
       * constructor, returns 0.
       */
      public int getWidth() {
        // Returns the column width if specified
        if ((_width != null) && (_width.intValue() > 0)) {
          return _width.intValue();
        }
        return 0;
      }

      public boolean isReadOnly() {
        return true;
      }

    }

  }

  /**
   *  A <code>CollectionModel</code> over the filtered list of
   *  Project Task Info
   */
  class ListLovCollection extends CollectionModel {

    /**
     * Cursor over _filteredList. setRowIndex sets _row and _rowIndex together, and setRowKey(null)
     * clears both.
     */
    ProjTaskInfo _row = null;
    int _rowIndex = -1;

    public Object getRowKey() {
      if (_logger.isLoggable(Level.FINEST)) {
        _logger.log(Level.FINEST, "ListLovCollection.getRowKey()");
      }
      if (_row != null) {
        // The row key is the value used to 
        // uniquely identify a row.  This model
        // uses the task number.
        return _row.getP_task_number();
      }
      return null;
    }

    /**
     * BigDecimal keys are matched against task ids and any other key, via toString, against task
     * numbers; the first match wins, and no match clears the cursor through setRowIndex(-1).
     * Example: the key "2001" over filtered rows 1001 and 2001 selects index 1.
     */
    public void setRowKey(Object rowKey) {
      if (_logger.isLoggable(Level.FINER)) {
        _logger.entering(this.getClass().getName(), "setRowKey", rowKey);
      }
      if (rowKey == null) {
        _row = null;
        _rowIndex = -1;
        return;
      }
      // Set the selected row to be the row index
      // with the corresponding task id (for a BigDecimal key)
      // or task number, if no row is found the row data
      // will be set to "null"
      int index = -1;

      if (BigDecimal.class.isInstance(rowKey)) {

        for (int i = 0; i < _filteredList.size(); i++) {

          BigDecimal rowId = _filteredList.get(i).getP_task_id();
          if (rowId.equals(rowKey)) {
            index = i;
            break;
          }
        }
      } else {

        for (int i = 0; i < _filteredList.size(); i++) {

          String rowId = _filteredList.get(i).getP_task_number();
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

    public void setRowIndex(int rowIndex) {
      if (_logger.isLoggable(Level.FINER)) {
        _logger.entering(this.getClass().getName(), "setRowIndex", rowIndex);
      }

      int size = _filteredList.size();

      // Any index outside 0 to size-1, including the -1 used for no match, clears both the row and
      // the index.
      if (rowIndex < 0 || rowIndex >= size || size == 0) {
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

    public int getRowIndex() {
      return _rowIndex;
    }

    public Object getRowData() {
      return _row;
    }

    public int getRowCount() {
      return _filteredList.size();
    }

    public boolean isRowAvailable() {
      return _row != null;
    }

    /**
     * Moves the cursor only for the lookup and restores the old index in finally, so callers keep
     * their current row even if the lookup throws; an out-of-range index returns null.
     */
    public Object getRowData(int rowIndex) {

      if (_logger.isLoggable(Level.FINEST)) {
        _logger.log(Level.FINEST, "getRowData(" + rowIndex + ")");
      }

      // Get the rowIndex, set the rowindex, get the row data
      // and then set the row index back to the original

      int oldIndex = getRowIndex();
      Object rowData = null;

      try {
        setRowIndex(rowIndex);
        rowData = getRowData();
      } finally {
        setRowIndex(oldIndex);
      }
      if (_logger.isLoggable(Level.FINER)) {
        _logger.exiting(this.getClass().getName(), "getRowData", rowData);
      }
      return rowData;
    }

    /**
     * No column can be sorted, and the sort criteria list is always empty.
     */
    public boolean isSortable(String property) {
      return false;
    }
    
    public List getSortCriteria() {
      return Collections.EMPTY_LIST;
    }

    /**
     * Returns the collection itself, and replacing the data is refused, because the rows always
     * come from the outer _filteredList.
     */
    public Object getWrappedData() {
      return this;
    }
  
    public void setWrappedData(Object data) {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Case-sensitive prefix match on task number over _values, skipping null entries. Example: tasks
   * 1001, 1002 and 2001 with "10" keep 1001 and 1002, while "9" or a null prefix keep all three.
   */
  private void filterList(String taskNumber) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(this.getClass().getName(), "filterList", taskNumber);

    _filteredList.clear();
    if (taskNumber != null) {

      for (ProjTaskInfo data : _values) {
        if ((data != null) &&
            (data.getP_task_number().startsWith(taskNumber)))
          _filteredList.add(data);
      }
    }
    // An empty result is replaced by the full list, so a prefix that matches nothing shows every
    // task instead of an empty table.
    if (_filteredList.size() == 0)
      _filteredList.addAll(_values);

    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(this.getClass().getName(), "filterList");
  }

}
