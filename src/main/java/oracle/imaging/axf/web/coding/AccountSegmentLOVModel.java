/*
 * Supplies a list-of-values model for one account segment of an invoice coding bean. On
 * construction, and whenever the segment value changes, it fetches that segment's valid values
 * from the bean's invoice lookup service, constrained by the non-empty values of the other
 * segments. The fetched values sit in _values, and prefix filters copy matching entries into
 * _filteredList, which the inner ListLovCollection exposes as table rows keyed by value id or
 * value text. Search, autocomplete and suggestion calls all run filterList first, and a selection
 * resolves a RowKeySet through that collection to write the chosen value into the segment. Column
 * widths live in a static map shared by every instance, column labels in a map of each instance.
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

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import oracle.adf.view.rich.model.AttributeCriterion;
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.model.QueryDescriptor;
import oracle.adf.view.rich.model.QueryModel;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentValueInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.web.Coding;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryDescriptorImpl;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryModelImpl;
import oracle.imaging.axf.web.coding.lovmodelsupport.TableModelImpl;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

/**
 * Holds the segment being listed, the bean that supplies org id, GL date, sibling segments and the
 * lookup service, and the invoice date passed to the value lookup.
 */
public class AccountSegmentLOVModel extends ListOfValuesModel {

    private static final transient Logger _logger =
        Logger.getLogger("oracle.imaging.axf");
    private Coding _codingBean;
    private AccountSegment _accountSegment;
    private Timestamp _invoiceDate;
    
    /**
     * The row view wrapped by every table model; its rows always come from _filteredList, so it
     * shows the latest filter, not the full fetched list.
     */
    private CollectionModel _listModel = new ListLovCollection();
    /**
     * Full result of the last lookup; setValues replaces it only when the lookup returns a
     * non-null list.
     */
    private List<FlexSegmentValueInfo> _values =
        new ArrayList<FlexSegmentValueInfo>();

    /**
     * Subset of _values shown as rows; setValues resets it to all of _values and filterList
     * narrows it by prefix.
     */
    private List<FlexSegmentValueInfo> _filteredList =
        new ArrayList<FlexSegmentValueInfo>();

    /**
     * Prefix of the last filterList, which a dependent segment's refetch applies again; setValues
     * resets it to "", which keeps every value.
     */
    private String _searchPrefix = "";

    /**
     * The attribute list and width map are static, so they are shared by every instance; the
     * column name map and its flex-value label belong to each instance.
     */
    private static List<String> _attributes =
        new ArrayList<String>();
    private HashMap<String, String> _attributeToColumnNameMap =
        new HashMap<String, String>();
    private static HashMap<String, Integer> _attributeToColumnWidthMap =
        new HashMap<String, Integer>();
    /**
     * Label for the flex-value column, taken from the segment name of this instance's segment;
     * null until the first setValues.
     */
    private String _lookupColumnName;
    /**
     * Turned on whenever setValues stores a new segment name as the column label.
     */
    private static boolean _updateColumnDescriptors = false;

    static {
        _attributes.add("p_flex_value");
        _attributes.add("p_description");

        _attributeToColumnWidthMap.put("p_flex_value", new Integer(0));
        _attributeToColumnWidthMap.put("p_description", new Integer(160));
    }

    {
        // At construction _lookupColumnName is still null, so this entry stays null until setValues
        // stores a segment name.
        _attributeToColumnNameMap.put("p_flex_value", _lookupColumnName);
        _attributeToColumnNameMap.put("p_description", new ResourceStrings().getWebString("DESCRIPTION"));
    }

    /**
     * Values are loaded at once, so the bean must already provide the org id, account segments and
     * lookup service when this runs.
     */
    public AccountSegmentLOVModel(Coding sourceBean, AccountSegment accountSegment,
                                  Timestamp invoicedate) {
        super();
        _codingBean = sourceBean;
        _accountSegment = accountSegment;
        _invoiceDate = invoicedate;
        setValues();
    }


    private void setValues() {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "setValues");
        }

        List<FlexSegmentValueInfo> segmentValues = null;

        try {
            // Only the org id is filled; the first three constructor arguments are null.
            UserSessionCtxInfo userSessionCtxInfo =
                new UserSessionCtxInfo(null, null, null,
                                       _codingBean.getOrgIdFromInvoiceHeaderMap());

            // Parallel lists: entry i of colvalues is the current value of the segment whose
            // application column name is entry i of columns, and both go to the lookup as
            // constraints.
            List<String> columns = new ArrayList<String>();
            List<String> colvalues = new ArrayList<String>();

            String temp = "";
            String search = "";

            // For example, listing SEGMENT3 with SEGMENT1=01, SEGMENT2 empty and SEGMENT3=100
            // gives columns [SEGMENT1] and colvalues [01]: empty values and the listed segment are
            // skipped.
            for (AccountSegment seg : _codingBean.getAccountSegments()) {

                temp = seg.getValue();

                if ((_accountSegment.getFlexSegmentInfo() != null) &&
                    (_accountSegment.getFlexSegmentInfo().getP_application_column_name().equals(seg.getFlexSegmentInfo().getP_application_column_name())) &&
                    (temp != null)) {
                }

                // the lookup always uses a wildcard search
                search = "%";


                // The listed segment's own value is left out, so its current value does not narrow
                // its own candidates; when it has no flex segment info, every non-empty segment is
                // included.
                if ((temp != null) && (temp.length() != 0) &&
                    ((_accountSegment.getFlexSegmentInfo() == null) ||
                     (!_accountSegment.getFlexSegmentInfo().getP_application_column_name().equals(seg.getFlexSegmentInfo().getP_application_column_name())))) {

                    columns.add(seg.getFlexSegmentInfo().getP_application_column_name());
                    colvalues.add(temp);
                 }
            }
            // The segment name becomes this instance's column label, and its map is rewritten
            // only when the name differs from the one stored.
            String columnName =
                _accountSegment.getFlexSegmentInfo().getP_segment_name();

            if (_lookupColumnName == null ||
                !_lookupColumnName.equals(columnName)) {

                _lookupColumnName = columnName;

                _attributeToColumnNameMap.put("p_flex_value" /* attribute */,
                                              _lookupColumnName /* column name */);

                _updateColumnDescriptors = true;
            }

            // Asks for candidates of this segment's column and value set at the invoice date,
            // matching the wildcard search and constrained by the other segments' values.
            segmentValues =
                    _codingBean.getInvoiceLookupService().lookupGLAccountSegmentValueList(userSessionCtxInfo, _invoiceDate,
                                                                                          _accountSegment.getFlexSegmentInfo().getP_application_column_name(),
                                                                                          null,
                                                                                          search,
                                                                                          _accountSegment.getFlexSegmentInfo().getP_flex_value_set_id(),
                                                                                          columns, colvalues);
            
         
         
        } catch (Exception e) {
            // Any failure here is only logged; segmentValues stays null and the warning branch
            // below runs.
            _logger.log(Level.SEVERE,
                        "Unable to lookup Project Info.", e);
        }

        // On a null result the previous _values stay, so the list keeps the earlier candidates
        // instead of going empty.
        if (segmentValues != null) {
            _values.clear();
            _values.addAll(segmentValues);
        } else {
            _logger.log(Level.WARNING,
                        "Project Info List was null. No Project Lookups will be available.");
        }

        // Every refresh discards the current filter, so the rows again show all values.
        _filteredList.clear();
        _filteredList.addAll(_values);
        _searchPrefix = "";
        
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "setValues");
        }
    }

    /**
     * Asks the lookup service whether val is valid for this segment at the GL date from the
     * invoice header, with the same org id as the value lookup; any exception yields false.
     */
    public boolean isValueValid(FlexSegmentValueInfo val) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "isValidValue", val);
        }

        boolean result = false;

        try {
            UserSessionCtxInfo userSessionCtxInfo =
                new UserSessionCtxInfo(null,null,null, _codingBean.getOrgIdFromInvoiceHeaderMap());            
            Timestamp glDate = _codingBean.getGLDateFromInvoiceHeaderMap();
            String segmentName = _accountSegment.getFlexSegmentInfo().getP_application_column_name();

            result =
                    _codingBean.getInvoiceLookupService().validateAccountSegment(userSessionCtxInfo, 
                                                                                                val, 
                                                                                                segmentName, 
                                                                                                glDate).isValid();
            if ( _logger.isLoggable(Level.FINE) ) {
                _logger.log(Level.FINE, "AccountSegmentLOVModel[isValueValid] : gl date =  " + glDate);
                _logger.log(Level.FINE, "AccountSegmentLOVModel[isValueValid] : segment name =  " + segmentName);
            }

                    
        } catch (Exception ex) {
            _logger.log(Level.SEVERE,
                        "Unable to validate flex segment.", ex);
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "isValidValue", Boolean.valueOf(result));
        }

        return result;
    }

    /**
     * Faces validator hook that never rejects input: it stores a changed, non-empty typed value in
     * the segment and reloads the candidates. A value equal to the stored one ignoring case
     * returns early with no reload, e.g. typing 01a when 01A is stored.
     */
    public void validate(FacesContext facesContext, UIComponent uIComponent,
                         Object object) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "validate", new Object[] {facesContext, uIComponent, object});
        }

        if (object != null && object.toString().length() > 0) {
            String codeName = object.toString();

            if (((_accountSegment.getValue() != null) &&
                 (_accountSegment.getValue().equalsIgnoreCase(codeName)))) {
                return;
            }

            if ((((_accountSegment.getValue() == null) ||
                  (_accountSegment.getValue().length() == 0)) &&
                 ((codeName == null) || (codeName.length() == 0)))) {
                return;
            }

            // The value is stored first, then setValues reruns the full lookup, which also clears
            // any prefix filter.
            _accountSegment.setValue(codeName);
            setValues();
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "validate");
        }
    }

    private QueryDescriptor _queryDescriptor;

    /**
     * Created lazily and cached per instance, so it receives the column label held when it is
     * first requested.
     */
    public QueryDescriptor getQueryDescriptor() {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "getQueryDescriptor");
        }

        if (_queryDescriptor == null) {
            _queryDescriptor =
                    new QueryDescriptorImpl( _lookupColumnName );
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "getQueryDescriptor", _queryDescriptor);
        }

        return _queryDescriptor;
    }

    public QueryModel getQueryModel() {

        // A new QueryModelImpl on each call; nothing is kept here.
        return new QueryModelImpl();
    }

    public TableModel getTableModel() {

        // Each call wraps the same _listModel and this instance's column maps, so every returned
        // table model sees the same rows.
        return new TableModelImpl( _listModel,
                                   _attributes,
                                   _attributeToColumnNameMap,
                                   _attributeToColumnWidthMap
                                  );
    }
    
  /**
   * No inline or recent items are offered; with autocomplete reported off, rows come only through
   * the table model and filtering.
   */
  public List<? extends Object> getItems() {
    return Collections.emptyList();
  }

  public List<? extends Object> getRecentItems() {
    return Collections.emptyList();
  }
  
  public boolean isAutoCompleteEnabled() {
    return false;
  }
  

    /**
     * The first value of the first criterion is used as a prefix, e.g. "1" keeps 100 and 110 but
     * not 210. The casts expect an AttributeCriterion holding a String value.
     */
    public void performQuery(QueryDescriptor queryDescriptor) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "performQuery", queryDescriptor);
        }

        AttributeCriterion criterion =
            (AttributeCriterion)queryDescriptor.getConjunctionCriterion().getCriterionList().get(0);

        String ename = (String)criterion.getValues().get(0);

        filterList(ename);

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "performQuery");
        }

    }

    /**
     * Returns a single RowKeySet only when exactly one value matches the prefix; zero or several
     * matches give an empty list. The key is the value text, which ListLovCollection.setRowKey
     * accepts because non-BigDecimal keys are matched against p_flex_value.
     */
    public List<Object> autoCompleteValue(Object value) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "autoCompleteValue", value);
        }

        List<Object> returnList = new ArrayList<Object>();

        filterList((String)value);

        if (_filteredList.size() == 1) {
            FlexSegmentValueInfo rowData = _filteredList.get(0);
            Object rowKey = rowData.getP_flex_value();
            RowKeySet rowKeySet = new RowKeySetImpl();
            rowKeySet.add(rowKey);
            returnList.add(rowKeySet);
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "autoCompleteValue", returnList);
        }

        return returnList;
    }

    public void valueSelected(Object object) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "valueSelected", object);
        }

        // No need to do anything here

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "valueSelected");
        }
    }

    /**
     * Resolves the selected row, writes its value into the segment through updateValue, clears the
     * bean's account alias code name and returns the value text; with no resolved row it returns
     * null and changes nothing.
     */
    public Object getValueFromSelection(Object object) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "getValueFromSelection", object);
        }

        Object value = null;

        FlexSegmentValueInfo rowData = getRowData(object);
        if (rowData != null) {
            _accountSegment.updateValue(rowData.getP_flex_value());
            _codingBean.setAccountAliasCodeName(null);
            value = rowData.getP_flex_value();
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "getValueFromSelection", value);
        }

        return value;
    }

    /**
     * Only a RowKeySet is handled. With several keys the last one iterated wins, and a key not
     * found in _filteredList yields null because setRowKey then leaves no current row.
     */
    private FlexSegmentValueInfo getRowData(Object selectedRowKey) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "getRowData", selectedRowKey);
        }

        FlexSegmentValueInfo data = null;
        if (selectedRowKey != null &&
            selectedRowKey instanceof RowKeySet) {
            RowKeySet selection = (RowKeySet)selectedRowKey;
            for (Iterator it = selection.iterator();
                 it.hasNext(); ) {
                Object rowKey = it.next();
                _listModel.setRowKey(rowKey);
                data = (FlexSegmentValueInfo)_listModel.getRowData();
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "getRowData", data);
        }

        return data;
    }

    /**
     * Keeps a current-row cursor over _filteredList; row keys are value ids, and setRowKey also
     * accepts value text.
     */
    class ListLovCollection extends CollectionModel {
        FlexSegmentValueInfo _row = null;
        int _rowIndex = -1;

        public Object getRowKey() {

            if (_logger.isLoggable(Level.FINER)) {
                _logger.entering(getClass().getName(), "getRowKey");
            }
                
            Object key = null;
            
            // With no current row the key is null.
            if (_row != null) {
                key = _row.getP_flex_value_id();
            }

            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(getClass().getName(), "getRowKey", key);
            }
                
            return key;            
        }

        public void setRowKey(Object rowKey){

            if (_logger.isLoggable(Level.FINER)) {
                _logger.entering(getClass().getName(), "setRowKey", rowKey);
            }
                
            if ( rowKey == null ) {
              _row = null;
              _rowIndex = -1;
              return;
            }
            
            int index = -1;

            // BigDecimal keys are compared with value ids through equals, which also compares
            // scale, so 10 and 10.0 do not match.
            if (BigDecimal.class.isInstance(rowKey)) {
                for (int i = 0; i < _filteredList.size(); i++) {
                    BigDecimal rowId = _filteredList.get(i).getP_flex_value_id();
                    if (rowId.equals(rowKey)) {
                        index = i;
                        break;
                    }
                }
            } else {
                // Any other key is matched by its toString against the value text.
                for (int i = 0; i < _filteredList.size(); i++) {
                    String rowId =
                        _filteredList.get(i).getP_flex_value();
                    if (rowId.equals(rowKey.toString())) {
                        index = i;
                        break;
                    }
                }
            }

            // An index of -1, meaning no match, clears the current row through setRowIndex.
            setRowIndex(index);

            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(getClass().getName(), "setRowKey");
            }
        }

        public void setRowIndex(int rowIndex) {
            
            if (_logger.isLoggable(Level.FINER)) {
                _logger.entering(getClass().getName(), "setRowIndex", Integer.valueOf(rowIndex));
            }
  
            int size = _filteredList.size();
      
            // Any out-of-range index, including -1, leaves no current row.
            if (rowIndex < 0 ||
                 rowIndex >= size ||
                 size == 0) {
              _row = null;
              _rowIndex = -1;
            } else {
              _row = _filteredList.get(rowIndex);
              _rowIndex = rowIndex;
            }
            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(getClass().getName(), "setRowIndex");
            }
          }

        public int getRowIndex() {
            return _rowIndex;
        }

        public Object getRowData() {
            return _row;
        }

        public int getRowCount() {
            
            // For a dependent segment every row count refetches with the other segments' current
            // values, then applies the last search's prefix again to the refetched values.
            if ( _accountSegment.isDependent() ) {
                String searchPrefix = _searchPrefix;
                _values.clear();
                setValues();
                filterList(searchPrefix);
            }
            
            return _filteredList.size();
        }

        public boolean isRowAvailable() {
            return _row != null;
        }

        public Object getRowData(int rowIndex) {

            if (_logger.isLoggable(Level.FINER)) {
                _logger.entering(getClass().getName(), "getRowData", Integer.valueOf(rowIndex));
            }

            // The previous index is restored in finally, so reading a row by index never moves the
            // cursor that other callers rely on.
            int oldIndex = getRowIndex();

            Object rowData = null;

            try {
                setRowIndex(rowIndex);
                rowData = getRowData();
            } finally {
                setRowIndex(oldIndex);
            }

            if (_logger.isLoggable(Level.FINER)) {
                _logger.exiting(getClass().getName(), "getRowData", rowData);
            }

            return rowData;
        }


        public boolean isSortable(String property) {
            return false;
        }

        public List getSortCriteria() {
            return Collections.EMPTY_LIST;
        }

        public Object getWrappedData() {
            // The collection wraps itself; replacing its data is unsupported.
            return this;
        }

        public void setWrappedData(Object data) {
            throw new UnsupportedOperationException();
        }

    }



    
    /**
     * Builds items from all fetched values, ignoring any filter. The label left-pads nothing but
     * right-pads the value to 15 characters before the description, e.g. "01" and "Cash" give
     * "01", 13 spaces, then "Cash"; longer values get no padding.
     */
    public List<SelectItem> smartList() {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "smartList");
        }

        List<SelectItem> items = new ArrayList<SelectItem>();

        for (int i = 0; i < _values.size(); i++) {
            SelectItem selectItem = new SelectItem();
            FlexSegmentValueInfo data = _values.get(i);
            String eName = data.getP_flex_value();
            selectItem.setLabel(String.format("%-15s%s", eName,
                                              data.getP_description()));
            selectItem.setValue(eName);
            items.add(selectItem);
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "smartList", items);
        }

        return items;
    }

    /**
     * Returns null, not an empty list, for a null or empty search; otherwise it filters by prefix
     * and returns at most the first 10 matches, e.g. 25 matches give 10 items. The filter stays in
     * _filteredList afterwards.
     */
    public List<SelectItem> suggestedItems(String searchString) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "suggestedItems", searchString);
        }

        if (searchString == null || searchString.length() == 0) {
            return null;
        }

        filterList(searchString);
        List<FlexSegmentValueInfo> values = _filteredList;
        int size = values.size();
        int maxItems = Math.min(10, size);

        List<SelectItem> items = new ArrayList<SelectItem>();

        for (int i = 0; i < maxItems; i++) {
            SelectItem selectItem = new SelectItem();
            FlexSegmentValueInfo data = values.get(i);
            String eName = data.getP_flex_value();
            selectItem.setLabel(String.format("%-15s%s", eName,
                                              data.getP_description()));
            selectItem.setValue(eName);
            items.add(selectItem);
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "suggestedItems", items);
        }

        return items;
    }

    /**
     * Case-sensitive prefix match over the full _values; null empties the list, while an empty
     * string keeps every value.
     */
    private void filterList(String eName) {

        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(getClass().getName(), "filterList", eName);
        }

        _searchPrefix = eName;
        _filteredList.clear();
        if (eName != null) {
            for (FlexSegmentValueInfo data : _values) {
                if (data.getP_flex_value().startsWith(eName)) {
                    _filteredList.add(data);
                }
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(getClass().getName(), "filterList");
        }
    }

}
