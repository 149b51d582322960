/*
 * Backs an ADF list-of-values field for expenditure types, following the same load, filter and
 * select cycle as the expenditure org model but keyed by the type code string. The constructor
 * loads all types once through the coding bean's invoice lookup service, using only the invoice
 * header's org ID; the date argument is never used. The list becomes a master copy plus a filtered
 * working copy. performQuery and autoCompleteValue narrow the working copy by type-code prefix in
 * filterList, and ListLovCollection serves it to a three-column table while tracking one current
 * row. On selection, getRowData moves the collection to the key, and getValueFromSelection both
 * hands the type code to the bean and returns it for the field.
 */
package oracle.imaging.axf.web.coding;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.model.AttributeCriterion;
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.model.QueryDescriptor;
import oracle.adf.view.rich.model.QueryModel;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureType;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.web.Coding;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryDescriptorImpl;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryModelImpl;
import oracle.imaging.axf.web.coding.lovmodelsupport.TableModelImpl;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

/**
 * Each instance owns its list, filter and current-row state. The column layout maps are static and
 * shared by all instances.
 */
public class ExpenditureTypeLOVModel extends ListOfValuesModel 
{
  @SuppressWarnings("compatibility:2825148203114090175")
  private static final transient Logger _logger =
    Logger.getLogger("oracle.imaging.axf");

  // Coding bean the selection is pushed to
  private Coding _sourceBean;

  // The collection model that wraps the expenditure type data.
  private CollectionModel _listModel = new ListLovCollection();

  /**
   * Built lazily by getQueryDescriptor and reused afterwards.
   */
  private QueryDescriptor _queryDescriptor;

  // The master data list.
  private List<ExpenditureType> _values = new ArrayList<ExpenditureType>();

  // Filtered data list used mainly for auto completion.
  private List<ExpenditureType> _filteredList = new ArrayList<ExpenditureType>();

  // The list of display attributes displayed in the dropdown dialog.
  private static List<String> _attributes = new ArrayList<String>();

  // The attribute to column name map used for attribute column headings.
  private static LinkedHashMap<String, String> _attributeToColumnNameMap =
    new LinkedHashMap<String, String>();

  // The attribute to column width map used to set the column widths.
  private static LinkedHashMap<String, Integer> _attributeToColumnWidthMap =
    new LinkedHashMap<String, Integer>();

  /**
   * Runs once at class load and defines three columns in the order added: type, description, unit
   * of measure. LinkedHashMap keeps the header and width entries in that same insertion order.
   * Widths are 80, 160 and 80.
   */
  static
  {
    // Set the attributes to display in the dropdown popup.
    _attributes.add("p_expenditure_type");
    _attributes.add("p_description");
    _attributes.add("p_unit_of_measure");

    // Column headers
    _attributeToColumnNameMap.put("p_expenditure_type",
                                  new ResourceStrings().getWebString("EXP_TYPE"));
    _attributeToColumnNameMap.put("p_description",
                                  new ResourceStrings().getWebString("DESCRIPTION"));
    // Unlike the other two headers, this one is a fixed literal rather than a resource string
    // lookup.
    _attributeToColumnNameMap.put("p_unit_of_measure",
                                  "UOM");

    // Column widths, these would be not be needed if not displayed.
    _attributeToColumnWidthMap.put("p_expenditure_type",
                                   new Integer(80));
    _attributeToColumnWidthMap.put("p_description",
                                   new Integer(160));
    _attributeToColumnWidthMap.put("p_unit_of_measure",
                                   new Integer(80));
  }

  /**
   * Constructs the ExpenditureTypeLOVModel.
   * @param sourceBean The coding bean used for the lookup and the selection.
   * @param expenditureDate Not used by the expenditure type lookup.
   */
  public ExpenditureTypeLOVModel(Coding sourceBean, Timestamp expenditureDate) 
  {
    // obtain bean
    _sourceBean = sourceBean;
    
    // Stays null if the lookup throws, which leads to the warning branch and an empty _values.
    List<ExpenditureType> expenditureTypeList = null;
    // The session context carries only the org ID from the invoice header map. The type lookup
    // takes no date, so expenditureDate has no effect on this list.
    try 
    {
      // get user session ctx info
      UserSessionCtxInfo userSessionCtxInfo = 
        new UserSessionCtxInfo(
            null, 
            null, 
            null,
            _sourceBean.getOrgIdFromInvoiceHeaderMap());
      
      // lookup expenditure type list
      expenditureTypeList = 
        _sourceBean.getInvoiceLookupService().
          lookupGLAccountExpenditureType(userSessionCtxInfo);
      
    } 
    catch (Exception e) 
    {
      // The exception is swallowed so construction still completes; the dropdown then shows no
      // rows.
      _logger.log(Level.SEVERE, "Unable to Expenditure Type Info.", e);
    }
    
    // On success the master list is replaced with the returned rows. Either way _filteredList is
    // afterwards reset to mirror _values.
    if (expenditureTypeList != null) 
    {
      // clear the _values list
      _values.clear();
      // add in returned list
      _values.addAll(expenditureTypeList);
    } 
    else 
    {
      _logger.log(Level.WARNING, "Expenditure Type List was null. No Expenditure Type Lookups will be available.");
    }
    
    // clear the _filteredList
    _filteredList.clear();
    // add in full list
    _filteredList.addAll(_values);
  }

  /**
   * Gets the definition of the QueryDescriptor.  This QueryDescriptor is used
   * as the view definition of the quick query on the panel header.
   */
  public QueryDescriptor getQueryDescriptor()
  {
    // Created once and cached, labelled with the EXP_TYPE resource string.
    if (_queryDescriptor == null)
    {
      _queryDescriptor =
        new QueryDescriptorImpl(new ResourceStrings().getWebString("EXP_TYPE"));
    }

    return _queryDescriptor;
  }

  /**
   * This method allows for setting the initial search criteria and 
   * search operator. It also allows for overriding the search
   * operator options when in advanced mode. It does not support
   * setting the search value.
   * Here is where you would add support for setting the which search
   * operation is selected and the list of options and their labels.
   */
  public QueryModel getQueryModel()
  {
    // A fresh QueryModelImpl is returned on each call and not kept here.
    return new QueryModelImpl();
  }

  /**
   * Model used to display the master table in the dropdown dialog.  The tables
   * list of attributes are specified by the _attributes list.
   * @return
   */
  public TableModel getTableModel()
  {
    // Each call builds a new TableModelImpl, but all of them share _listModel and the static
    // three-column maps. The table therefore reflects the current _filteredList.
    return new TableModelImpl(_listModel, _attributes,
                              _attributeToColumnNameMap,
                              _attributeToColumnWidthMap);
  }

  /**
   * Not used.
   * @return
   */
  public List<? extends Object> getItems()
  {
    // Empty lists mean no preset or recent items are offered.
    return Collections.emptyList();
  }

  /**
   * Not used.
   * @return
   */
  public List<? extends Object> getRecentItems()
  {
    return Collections.emptyList();
  }

  /**
   * User defined property method that can toggle the Auto Complete
   * behavior for the ListOfValues dialog. The
   * autoCompleteValue(java.lang.Object) method will push auto compeleted
   * value to the input component even if the list of values has
   * multiple entries.
   * @return
   */
  public boolean isAutoCompleteEnabled()
  {
    // Always false, so the multi-entry auto push is not enabled.
    return false;
  }

  /**
   * This is the method where you execute a query given the users
   * "simple" search criteria.
   * @param queryDescriptor Containes the simple user criteria and the list of
   *                        visible attributes.
   */
  public void performQuery(QueryDescriptor queryDescriptor)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "performQuery", queryDescriptor);
    }

    // Only the first criterion and its first value are read. An empty list makes get(0) throw, and
    // a value that is not a String fails the cast.
    AttributeCriterion criterion =
      (AttributeCriterion)queryDescriptor.getConjunctionCriterion().getCriterionList().get(0);

    String ename = (String)criterion.getValues().get(0);
    // The search text filters by expenditure type code, not by description or unit of measure,
    // even though those columns are shown.
    filterList(ename);

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "performQuery");
    }
  }


  /**
   * Method that get called for auto complete values push.  The object
   * passed in is the value that the user has entered in
   * the basic value component.  This method should return a list
   * containing the correct values for the return object.  There are several
   * options for the returned values.  The first is a RowKeySet, which simply
   * contains normal row keys.  The second is that the returned list can contain
   * a list containing the normal attributes in the same order as specified in
   * the TableModel attribute list.
   * @param val The user entered value.
   * @return A list containtng the correct values for the return object.
   */
  public List<Object> autoCompleteValue(Object val)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "autoCompleteValue", val);
    }

    // Stays empty unless exactly one row survives filtering, so an ambiguous prefix pushes
    // nothing.
    List<Object> returnList = new ArrayList();

    // Filter the master list to match on the user entered value.
    // This is to be used for normal auto push and a single record after
    // the filtering takes place.
    filterList((String)val);

    // For example, with types LABOR, LODGING and MEALS, input "LA" leaves only LABOR and returns
    // its key. Input "L" leaves two rows and returns an empty list.
    if (_filteredList.size() == 1 && (val == null ||
        _filteredList.get(0).getP_expenditure_type().startsWith((String)val)))
    {
      ExpenditureType rowData = _filteredList.get(0);

      // Get the object key for this object.
      Object rowKey = rowData.getP_expenditure_type();

      // The key is the type code String, the same value getRowKey returns, and setRowKey resolves
      // it by string comparison.
      RowKeySet rowKeySet = new RowKeySetImpl();
      rowKeySet.add(rowKey);

      // Add the row key to the list of objects returned.
      returnList.add(rowKeySet);
    }

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "autoCompleteValue", returnList);
    }
    return returnList;
  }

  /**
   * Only logs the selected value; the bean is updated in getValueFromSelection instead.
   */
  public void valueSelected(Object object)
  {
    if (_logger.isLoggable(Level.FINEST))
    {
      _logger.log(Level.FINEST, "Value selected was [" + object + "]");
    }
  }


  /**
   * This method gets called to get the value used to be push to the input
   * component value method. The passed in value is the
   * selected object from the table model.
   * @param object
   * @return The value to be push to the input component.
   */
  public Object getValueFromSelection(Object object)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "getValueFromSelection", object);
    }

    String value = null;
    // As a side effect this leaves _listModel positioned on the selected row.
    ExpenditureType rowData = getRowData(object);
    // The type code is both sent to the bean and returned as the field value, whereas the org
    // model keeps the ID and the name apart.
    if (rowData != null) 
    {
      // set expenditure type
      value = rowData.getP_expenditure_type();
      _sourceBean.setExpenditureType(value);
    } 

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "getValueFromSelection", value);
    }

    // Null when the selection is null, is not a RowKeySet, or matches no row in the current
    // filtered list.
    return value;
  }

  /**
   * Method to extract the selected object from the key/selection object.
   * @param selectedRowKey The key object or selection set.
   * @return The selected object from the key.
   */
  private ExpenditureType getRowData(Object selectedRowKey)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "getRowData", selectedRowKey);
    }

    ExpenditureType data = null;

    // Anything other than a RowKeySet, including null, yields null.
    if (selectedRowKey != null && selectedRowKey instanceof RowKeySet)
    {
      Iterator selection = ((RowKeySet)selectedRowKey).iterator();

      // Each key in the set is applied in turn, so the last key decides the result, and the
      // collection stays on that row afterwards.
      while (selection.hasNext())
      {
        // Set the row key from the selection set.
        Object rowKey = selection.next();
        // setRowKey searches only _filteredList, so a key for a row removed by the last filter
        // resolves to null.
        _listModel.setRowKey(rowKey);

        // Get the selected object.
        data = (ExpenditureType)_listModel.getRowData();
      }
    }

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "getRowData", data);
    }

    return data;
  }

  /**
   * The modelImpl for the ExpenditureType.  This collection model holds the
   * list of ExpenditureType objects.
   * <p>There is only a single value associated with a collection model.  It
   * used to track the current row in the collection of normal row based methods,
   * like getRowKey().
   */
  class ListLovCollection extends CollectionModel
  {

    /**
     * The current row; null when nothing is current, which isRowAvailable reports as false.
     */
    ExpenditureType _row = null;
    /**
     * Set to -1 whenever no row is current, and kept in step with _row by setRowIndex.
     */
    int _rowIndex = -1;

    /**
     * This method returns the current selected row key.
     * @return
     */
    public Object getRowKey()
    {
      if (_logger.isLoggable(Level.FINEST))
        _logger.log(Level.FINEST, "ListLovCollection.getRowKey()");

      if (_row != null)
      {
        // The row key is the type code String, matching what autoCompleteValue places in its
        // RowKeySet.
        return _row.getP_expenditure_type();
      }

      return null;
    }

    /**
     * Set the specified rowKey as the current row.
     * @param rowKey
     */
    public void setRowKey(Object rowKey)
    {
      if (_logger.isLoggable(Level.FINEST))
        _logger.log(Level.FINEST, "setRowKey("+rowKey+")");

      // A null key clears the current row and skips the search.
      if (rowKey == null)
      {
        // set to invalid.
        _row = null;
        _rowIndex = -1;
        return;
      }
      else
      {
        // Stays -1 if no row matches, and setRowIndex(-1) then clears the current row.
        int index = -1;

        // Keys of any type are compared by toString against the type code. The first equal code
        // wins, so duplicate codes resolve to the earliest row.
        for (int i = 0; i < _filteredList.size(); i++)
        {
          String rowIdAsType = _filteredList.get(i).getP_expenditure_type();
          String rowIdAsDesc = _filteredList.get(i).getP_expenditure_type();

          // match the row key against the expenditure type
          if (rowIdAsType.equals(rowKey.toString()) || 
              rowIdAsDesc.equals(rowKey.toString()))
          {
            // match at i
            index = i;
            break;
          }                       
        }

        // set the index
        setRowIndex(index);
      }

      if (_logger.isLoggable(Level.FINER))
        _logger.exiting(getClass().getName(), "setRowKey");
    }

    /**
     * Set the current row the the specified index.
     * @param rowIndex
     */
    public void setRowIndex(int rowIndex)
    {
      if (_logger.isLoggable(Level.FINER))
        _logger.entering(getClass().getName(), "setRowIndex",
                         rowIndex);

      int size = _filteredList.size();

      // Any index outside 0..size-1 clears the row. For example, with two filtered rows, index 2
      // or -1 gives a null row and index -1.
      if (rowIndex >= 0 && rowIndex < size && size != 0)
      {
        _row = _filteredList.get(rowIndex);
        _rowIndex = rowIndex;
      }
      else
      {
        _row = null;
        _rowIndex = -1;
      }

      if (_logger.isLoggable(Level.FINER))
        _logger.exiting(getClass().getName(), "setRowIndex");
    }

    /**
     * Accessor to get the current row index.
     * @return
     */
    public int getRowIndex()
    {
      return _rowIndex;
    }

    /**
     * Accessor to get the current row data.
     * @return
     */
    public Object getRowData()
    {
      return _row;
    }

    /**
     * Accessor to get the number of rows in the collection
     * after any filters have been applied.
     * @return
     */
    public int getRowCount()
    {
      // Counts only filtered rows, so the size changes after each search or auto-complete call.
      return _filteredList.size();
    }

    /**
     * Checks if current row refers to an available row.
     * @return
     */
    public boolean isRowAvailable()
    {
      return _row != null;
    }

    /**
     * Gets the data at a particular row index. It should NOT
     * modify the current row.
     * @param rowIndex index into the table
     * @return data for the desired row
     */
    public Object getRowData(int rowIndex)
    {
      if (_logger.isLoggable(Level.FINEST))
        _logger.log(Level.FINEST, "getRowData(" + rowIndex + ")");

      // Save off the current row index so we dont corrupt
      // the current state.
      int oldIndex = getRowIndex();
      Object rowData = null;

      // The finally block restores the previous index even on an exception, so reading arbitrary
      // rows for rendering leaves the current row untouched.
      try
      {
        // set to the desired index.
        setRowIndex(rowIndex);

        rowData = getRowData();
      }
      finally
      {
        // restore row index to what it was before we were called
        setRowIndex(oldIndex);
      }

      if (_logger.isLoggable(Level.FINER))
        _logger.exiting(getClass().getName(), "getRowData",
                        rowData);

      return rowData;
    }

    /**
     * Checks if the collection to determine if it can be sorted by the
     * property specified.
     * @param property
     * @return
     */
    public boolean isSortable(String property)
    {
      // false
      return false;
    }

    /**
     * Gives access to the current sort criteria
     * @return List<SortCriterion>
     */
    public List getSortCriteria()
    {
      // No sort criteria, and isSortable is always false, so rows keep the lookup service's order.
      return Collections.EMPTY_LIST;
    }

    /**
     * Accessor to the underlying collection.
     * @return
     */
    public Object getWrappedData()
    {
      // The collection wraps itself, and setWrappedData refuses replacement, so rows change only
      // through _filteredList.
      return this;
    }

    /**
     * Not needed for this implementation.
     * @param data
     */
    public void setWrappedData(Object data)
    {
      throw new UnsupportedOperationException();
    }
  }


  /**
   * Method that is used to filter the entire expenditure type list using the
   * specified expenditure type.
   * The filteredList will contain
   * the filtered items. If no filtering
   * occurs then the filter list contains the entire expenditure type list.
   * @param submittedValue The value used to filter entire expenditure type list.
   */
  private void filterList(String submittedValue)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "filterList", submittedValue);
    }

    // Clearing first makes every call filter from the full master list rather than from the
    // previous result.
    _filteredList.clear();

    // Matching is a case-sensitive prefix test on the type code. An empty string matches every
    // row.
    if (submittedValue != null)
    {
      for (ExpenditureType data : _values)
      {
        // Match on the first value of the attribute list.
        if (data.getP_expenditure_type().startsWith(submittedValue))
        {
          _filteredList.add(data);
        }
      }
    }
    // Falling back to the full list keeps the table from being empty while _values has rows. For
    // example, with LABOR, LODGING and MEALS, "L" keeps two rows, while "X" or null shows all
    // three.
    if (_filteredList.size() == 0)
    {
      // No match, so add the full list.
      _filteredList.addAll(_values);
    }

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "filterList");
    }

  }
}
