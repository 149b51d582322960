/*
 * Builds the list of values for account aliases that are valid for one GL date, and passes the
 * chosen alias back to the Coding bean. The constructor fetches the aliases once into _values, and
 * filterList narrows them into _filteredList. The inner ListLovCollection exposes _filteredList as
 * table rows keyed by code name, so every query or auto-complete call changes what the table
 * shows. When a row is selected, getValueFromSelection resolves its key through that collection,
 * stores the alias on the bean and has the bean update its segment values.
 */
package oracle.imaging.axf.web.coding;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.model.AttributeCriterion;
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.model.QueryDescriptor;
import oracle.adf.view.rich.model.QueryModel;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.web.Coding;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryDescriptorImpl;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryModelImpl;
import oracle.imaging.axf.web.coding.lovmodelsupport.TableModelImpl;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

/**
 * This class creates list of values of Account Aliases that are associated with the selected
 * Invoice GL Date
 */
public class AccountAliasLOVModel extends ListOfValuesModel {
  @SuppressWarnings("compatibility:7917410994079336173")
  private static final transient Logger _logger = Logger.getLogger("oracle.imaging.axf");

  private Coding _codingBean;
  private CollectionModel _listModel = new ListLovCollection();
  private QueryDescriptor _queryDescriptor ;
  /**
   * Full, unfiltered result of the lookup; it is filled only by the constructor.
   */
  private List<AccountAlias> _values = new ArrayList<AccountAlias>();
  /**
   * Rows currently visible through _listModel; filterList rebuilds it in place, so the collection
   * and every TableModelImpl built on it see each new filter.
   */
  private List<AccountAlias> _filteredList = new ArrayList<AccountAlias>();
  private static List<String> _attributes = new ArrayList<String>();
  private static HashMap<String, String> _attributeToColumnNameMap = new HashMap<String, String>();
  private static HashMap<String, Integer> _attributeToColumnWidthMap = new HashMap<String, Integer>();

  /**
   * Column setup is static, so all instances share one set of attribute names, headers and widths.
   */
  static
    {
        _attributes.add("codeName");
        _attributes.add("description");

        _attributeToColumnNameMap.put("codeName", new ResourceStrings().getWebString("CODE_NAME"));
        _attributeToColumnNameMap.put("description", new ResourceStrings().getWebString("DESCRIPTION"));

        _attributeToColumnWidthMap.put("codeName", new Integer(0));
        _attributeToColumnWidthMap.put("description", new Integer(160));
    }

    /**
     * If the lookup throws, the error is logged and the model is built with no aliases instead of
     * failing.
     */
    public AccountAliasLOVModel(Coding sourceBean,Timestamp glDate) {
        _codingBean = sourceBean;
        List<GLAccountInfo> glvalues = null;
        try 
          {
            // Only the org id taken from the invoice header is set on the session context; the
            // other three arguments are null.
            UserSessionCtxInfo userSessionCtxInfo = new UserSessionCtxInfo(null, null, null,_codingBean.getOrgIdFromInvoiceHeaderMap());
            
            // pass in the GL date along with the userSessionCtxInfo to retrieve the account aliases associated with the GL Date
            glvalues = _codingBean.getInvoiceLookupService().lookupGLAccountShortAliasList(userSessionCtxInfo, glDate);
          } 
        catch (Exception e) 
          {
            _logger.log(Level.SEVERE, "Error getting fields", e);
          }
        if (glvalues != null)
          {
            for (int i=0; i < glvalues.size(); i++) 
              {
                AccountAlias info = new AccountAlias();
                info.setCodeName(glvalues.get(i).getP_short_alias());
                info.setDescription(glvalues.get(i).getP_short_alias_description());
                info.setGLAccountInfo(glvalues.get(i));
                _values.add(info);
              }
          }
        // Starts with no filter, so the table first shows every alias.
        _filteredList.addAll(_values);
    }

    /**
     * Built on first call and cached, so later calls return the same descriptor instance.
     */
    public QueryDescriptor getQueryDescriptor() {
        if(_queryDescriptor == null) 
         {
          _queryDescriptor = new QueryDescriptorImpl(new ResourceStrings().getWebString("ALIAS"));
         }
        return _queryDescriptor;
    }

    public QueryModel getQueryModel() {
    return new QueryModelImpl();
    }

    /**
     * A new wrapper is built on each call, but it always wraps the same _listModel, so it shows
     * the current filter.
     */
    public TableModel getTableModel() {
        return new TableModelImpl(_listModel, _attributes, _attributeToColumnNameMap, _attributeToColumnWidthMap);
    }

    public List<? extends Object> getItems() {
        return Collections.emptyList();
    }

    public List<? extends Object> getRecentItems() {
        // no recent items, don't implement
        return Collections.emptyList();
    }

    public boolean isAutoCompleteEnabled() {
        return false;
    }

    public void performQuery(QueryDescriptor queryDescriptor) 
    {
      if (_logger.isLoggable(Level.FINER))
        {
      _logger.entering(this.getClass().getName(), "performQuery", queryDescriptor);
        }
        // Uses only the first criterion and its first value as the code-name prefix; a query with
        // no criteria or values, or a non-String value, throws here.
        AttributeCriterion criterion =
            (AttributeCriterion)queryDescriptor.getConjunctionCriterion().getCriterionList().get(0);
        String ename = (String)criterion.getValues().get(0);
        filterList(ename);
      if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(this.getClass().getName(), "performQuery");
        }
    }

    /**
     * Filtering also changes what the table shows, since _filteredList stays narrowed after this
     * call.
     */
    public List<Object> autoCompleteValue(Object value) {
      if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(this.getClass().getName(), "autoCompleteValue", value);
        }

        //determine the list of candidates that satisfy the value
            List<Object> returnList = new ArrayList<Object>();

            // the list holds one item if only one
            // code name matches, otherwise it is empty
            filterList((String)value);
            // filterList falls back to the full list when nothing matches, so the one row left
            // must itself match the input.
            if(_filteredList.size() == 1 && (value == null ||
                _filteredList.get(0).getCodeName().startsWith((String)value))) {
            AccountAlias rowData = _filteredList.get(0);
            // The row key is the code name, matching what ListLovCollection.setRowKey searches
            // for.
            Object rowKey = rowData.getCodeName();
            RowKeySet rowKeySet = new RowKeySetImpl();
            rowKeySet.add(rowKey);
            returnList.add(rowKeySet);
        }

      if (_logger.isLoggable(Level.FINER))
        {
          _logger.exiting(this.getClass().getName(), "autoCompleteValue", returnList);
        }

        return returnList;
    }

    public void valueSelected(Object object) {
      if (_logger.isLoggable(Level.FINEST))
        {
        _logger.log(Level.FINEST, "Value selected was [" + object + "]");
        }
    }

    public Object getValueFromSelection(Object object) {
    if (_logger.isLoggable(Level.FINEST))
      {
        _logger.log(Level.FINEST, "Value From Selection was [" + object + "]");
      }

        // Returns null when the selection is not a RowKeySet, or when its key is not in the
        // current filtered list.
        AccountAlias rowData = getRowData(object);
        if (rowData != null) 
          {
             // The alias is stored before updateSegmentValues runs, so that call happens after the
             // bean already holds the new selection.
             _codingBean.setAccountAlias(rowData);
            
            // update the segment values of bean when user selects an account alias
            _codingBean.updateSegmentValues();
            return rowData.getCodeName();
          } 
        else 
          {
            return null;
          }
    }

    /**
     * Bind to the ListLOVCollection to retrieve the row data object
     * from the table
     */
    private AccountAlias getRowData(Object selectedRowKey){
       if (selectedRowKey != null && selectedRowKey instanceof RowKeySet) {
          RowKeySet selection = (RowKeySet)selectedRowKey;
          Iterator selectionIt = selection.iterator();
          if (selectionIt.hasNext()) {
             //we assume that the first selected item is the only selected item
             Object rowKey = selectionIt.next();
             // The collection's current row is saved and restored, so this lookup leaves the
             // table's cursor where it was.
             Object oldRowKey = _listModel.getRowKey();
             _listModel.setRowKey(rowKey);
             AccountAlias rowData = (AccountAlias)_listModel.getRowData();
             _listModel.setRowKey(oldRowKey);
             return rowData;
          }
       }
       return null;
    }

    /**
     * This class directs the <af:table> components to
     * bind to List model data objects
     */
    class ListLovCollection extends CollectionModel {
        /**
         * Current-row cursor; _row is null whenever _rowIndex is -1.
         */
        AccountAlias _row = null;
        int _rowIndex = -1;

        public ListLovCollection() {
            super();
        }

        @Override
        public Object getRowKey() {
          if (_logger.isLoggable(Level.FINEST))
            {
          _logger.log(Level.FINEST, "ListLovCollection.getRowKey()");
            }
            if (_row != null) {
                return _row.getCodeName();
            }
            return null;
        }

        @Override
        public void setRowKey(Object rowKey) {
          if (_logger.isLoggable(Level.FINEST))
            {
          _logger.log(Level.FINEST, "setRowKey(" + rowKey + ")");
            }
            // the rowKey is the code name
            if (rowKey == null) {
                _row = null;
                _rowIndex = -1;
                return ;
            }

            int index = -1;
            // Linear search by exact code name. If code names repeat, the first one wins; a key
            // with no match gives index -1, which clears the row.
            for (int i = 0; i < _filteredList.size(); i++) {
                String rowId = _filteredList.get(i).getCodeName();
                if (rowId.equals(rowKey.toString())) {
                    index = i;
                    break;
                }
            }
            setRowIndex(index);
        }

        @Override
        public void setRowIndex(int rowIndex) {
          if (_logger.isLoggable(Level.FINEST))
            {
          _logger.log(Level.FINEST, "setRowIndex(" + rowIndex + ")");
            }
            int size = _filteredList.size();
            // Any index outside 0..size-1 clears the cursor. For example, with 3 filtered rows,
            // index 3 or -1 leaves _row null.
            if (rowIndex < 0 || rowIndex >= size || size == 0) 
              {
                // invalid index, set the current row to null
                _row = null;
                _rowIndex = -1;
            } 
           else 
             {
                _row = _filteredList.get(rowIndex);
                _rowIndex = rowIndex;
             }
        }

        public int getRowIndex() {
            return _rowIndex;
        }

        @Override
        public Object getRowData() {
            return _row;
        }

        /**
         * Counts only filtered rows, so it changes after each query or auto-complete call.
         */
        public int getRowCount() {
            return _filteredList.size();
        }

        @Override
        public boolean isRowAvailable() {
            return _row != null;
        }

        public Object getRowData(int rowIndex) {
          if (_logger.isLoggable(Level.FINEST))
            {
          _logger.log(Level.FINEST, "getRowData(" + rowIndex + ")");
            }
            // The index is saved and restored in finally, so reading a row by index never moves
            // the cursor, even if the read throws. If the list has shrunk since, the restore may
            // clear the cursor.
            int oldIndex = getRowIndex();
            try 
              {
                setRowIndex(rowIndex);
                return getRowData();
            } 
           finally 
             {
                setRowIndex(oldIndex);
            }
        }

        public boolean isSortable(String property) {
            return false;
        }

        public List getSortCriteria() {
            return Collections.EMPTY_LIST;
        }

        /**
         * The collection is its own data, backed by the outer model's lists; replacing that data
         * is not supported.
         */
        public Object getWrappedData() {
            return this;
        }

        public void setWrappedData(Object data) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Case-sensitive prefix match on code name. With aliases "AP01", "AP02" and "GL1", the prefix
     * "AP" keeps 2 rows, "X" matches none and so shows all 3, and null or "" shows all 3.
     */
    private void filterList(String codename) {
      if (_logger.isLoggable(Level.FINER))
        {
    _logger.entering(this.getClass().getName(), "filterList", codename);
        }
        _filteredList.clear();
        if (codename != null) {
            for (AccountAlias data : _values) 
              {
                if (data.getCodeName().startsWith(codename)) {
                    _filteredList.add(data);
                }
            }
        }
        // nothing matched, show the full list
        if (_filteredList.size() == 0) {
            _filteredList.addAll(_values);
        }
      if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(this.getClass().getName(), "filterList");
        }
    }
}
