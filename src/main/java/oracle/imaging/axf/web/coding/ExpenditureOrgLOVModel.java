/*
 * Backs an ADF list-of-values field for expenditure organizations. The constructor loads the org
 * list once through the coding bean's invoice lookup service, using the invoice header's org ID
 * and the expenditure date. It keeps that list as a master copy and also copies it into a filtered
 * working list. performQuery and autoCompleteValue narrow the working list by name prefix through
 * filterList. The inner ListLovCollection serves the working list as table rows and tracks one
 * current row. On selection, getRowData moves the collection to the chosen key, and
 * getValueFromSelection sends the org ID to the bean and returns the org name for the input field.
 * Because the filtered list and current row are shared, mutable state, a key lookup only finds
 * rows that survived the latest filter.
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
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.model.QueryDescriptor;
import oracle.adf.view.rich.model.QueryModel;
import oracle.adf.view.rich.model.TableModel;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureOrg;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.web.Coding;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryDescriptorImpl;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel.QueryModelImpl;
import oracle.imaging.axf.web.coding.lovmodelsupport.TableModelImpl;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetImpl;

/**
 * Each instance owns its own org list, filtered list and current row. The attribute, header and
 * width maps are static, so every instance shares one column layout.
 */
public class ExpenditureOrgLOVModel extends ListOfValuesModel 
{
  @SuppressWarnings("compatibility:-6626671694125679947")
  private static final transient Logger _logger =
    Logger.getLogger("oracle.imaging.axf");

  // Coding bean the selection is pushed to
  private Coding _sourceBean;

  // The collection model that wraps the expenditure org data.
  private CollectionModel _listModel = new ListLovCollection();

  /**
   * Built lazily by getQueryDescriptor and then reused for the life of this model.
   */
  private QueryDescriptor _queryDescriptor;

  // The master data list.
  private List<ExpenditureOrg> _values = new ArrayList<ExpenditureOrg>();

  // Filtered data list used mainly for auto completion.
  private List<ExpenditureOrg> _filteredList = new ArrayList<ExpenditureOrg>();

  // The list of display attributes displayed in the dropdown dialog.
  private static List<String> _attributes = new ArrayList<String>();

  // The attribute to column name map used for attribute column headings.
  private static HashMap<String, String> _attributeToColumnNameMap =
    new HashMap<String, String>();

  // The attribute to column width map used to set the column widths.
  private static HashMap<String, Integer> _attributeToColumnWidthMap =
    new HashMap<String, Integer>();

  /**
   * Runs once at class load, giving a single column keyed by p_expenditureorg_name. Its header
   * comes from the EXP_ORG web resource string and its width is 175. These static collections are
   * filled here and are only read after that.
   */
  static
  {
    // Set the attributes to display in the dropdown popup.
    _attributes.add("p_expenditureorg_name");

    // Column headers
    _attributeToColumnNameMap.put("p_expenditureorg_name",
                                  new ResourceStrings().getWebString("EXP_ORG"));

    // Column widths, these would be not be needed if not displayed.
    _attributeToColumnWidthMap.put("p_expenditureorg_name", 
                                    new Integer(175));

  }

  /**
   * Constructs the ExpenditureOrgLOVModel.
   * @param sourceBean The coding bean used for the lookup and the selection.
   * @param expenditureDate The date used to qualify the list contents.
   */
  public ExpenditureOrgLOVModel(Coding sourceBean, Timestamp expenditureDate) 
  {
    // obtain bean
    _sourceBean = sourceBean;
    
    // Stays null if the lookup throws, which routes to the warning branch below and leaves _values
    // empty.
    List<ExpenditureOrg> expenditureOrgList = null;
    // The session context carries only the org ID read from the invoice header map, and its other
    // three arguments are null. The expenditure date goes to the lookup separately to qualify
    // which orgs come back.
    try 
    {
      // get user session ctx info
      UserSessionCtxInfo userSessionCtxInfo = 
        new UserSessionCtxInfo(
            null, 
            null, 
            null,
            _sourceBean.getOrgIdFromInvoiceHeaderMap());
      
      
      // lookup expenditure org list
      expenditureOrgList = 
        _sourceBean.getInvoiceLookupService().
          lookupGLAccountExpenditureOrg(
              userSessionCtxInfo, expenditureDate);
      
    } 
    catch (Exception e) 
    {
      // The exception is swallowed so the model can still be constructed; the dropdown then has no
      // rows and every search shows an empty table.
      _logger.log(Level.SEVERE, "Unable to Expenditure Org Info.", e);
    }
    
    // On success the master list is replaced with the returned rows; otherwise _values keeps its
    // initial empty state. In both cases _filteredList is then reset to mirror _values.
    if (expenditureOrgList != null) 
    {
      // clear the _values list
      _values.clear();
      // add in returned list
      _values.addAll(expenditureOrgList);
    } 
    else 
    {
      _logger.log(Level.WARNING, "Expenditure Org List was null. No Expenditure Org Lookups will be available.");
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
    // Created on the first call and cached, so the quick-query panel gets the same descriptor,
    // labelled with the EXP_ORG string, every time.
    if (_queryDescriptor == null)
    {
      _queryDescriptor =
        new QueryDescriptorImpl(new ResourceStrings().getWebString("EXP_ORG"));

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
    // A new QueryModelImpl is returned on every call; this class keeps no reference to it.
    return new QueryModelImpl();
  }

  /**
   * Model used to display the master table in the dropdown dialog.  The tables
   * list of attributes are specified by the _attributes list.
   * @return
   */
  public TableModel getTableModel()
  {
    // A new TableModelImpl is built on every call, but each one wraps the same _listModel. The
    // table therefore always shows whatever _filteredList holds at that moment.
    return new TableModelImpl(_listModel, _attributes,
                              _attributeToColumnNameMap, _attributeToColumnWidthMap);
  }

  /**
   * Not used.
   * @return
   */
  public List<? extends Object> getItems()
  {
    // Returning empty lists means no preset or recent items are offered in the dropdown.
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
    // Always false, so the multi-entry auto push described above stays off.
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

    // Only the first criterion and its first value are read. An empty criterion or value list
    // makes get(0) throw IndexOutOfBoundsException, and a value that is not a String fails the
    // cast.
    AttributeCriterion criterion =
      (AttributeCriterion)queryDescriptor.getConjunctionCriterion().getCriterionList().get(0);

    String ename = (String)criterion.getValues().get(0);
    // filterList rewrites _filteredList in place, and the table reads that list through
    // _listModel. A null search value, or one that matches nothing, restores the full list.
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

    // Stays empty unless exactly one row survives filtering, so several matches push nothing to
    // the input component.
    List<Object> returnList = new ArrayList();

    // Filter the master list to match on the user entered value.
    // This is to be used for normal auto push and a single record after
    // the filtering takes place.
    filterList((String)val);

    // For example, with orgs Sales, Support and Admin, input "Sa" leaves only Sales, so its ID is
    // returned. Input "S" leaves two rows, and the result is an empty list.
    if (_filteredList.size() == 1 && (val == null ||
        _filteredList.get(0).getP_expenditureorg_name().startsWith((String)val)))
    {
      ExpenditureOrg rowData = _filteredList.get(0);

      // Get the object key for this object.
      Object rowKey = rowData.getP_expenditureorg_id();

      // The key put in the set is the org's BigDecimal ID, which ListLovCollection.setRowKey
      // matches by ID rather than by name.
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
   * method that gets called after a value has been selected. This does not get
   * called when a user uses the auto complete feature. The object
   * passed in is the value that the input component contains.  It might not have
   * a value in it.
   * @param object The object selected from the table.
   */
  public void valueSelected(Object object)
  {
    // Only logs the value; the bean is updated in getValueFromSelection instead.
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

    // As a side effect this leaves _listModel positioned on the selected row.
    ExpenditureOrg rowData = getRowData(object);
    // Sends the numeric org ID to the bean but returns the display name. The input field therefore
    // shows the name while the bean holds the ID.
    if (rowData != null) 
    {
      // set expenditure org ID
      _sourceBean.setExpenditureOrg(rowData.getP_expenditureorg_id());
      return rowData.getP_expenditureorg_name();
    } 

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "getValueFromSelection", object);
    }

    // Reached when the selection is null, is not a RowKeySet, or holds a key that matches no row
    // of the current filtered list.
    return null;
  }

  /**
   * Method to extract the selected object from the key/selection object.
   * @param selectedRowKey The key object or selection set.
   * @return The selected object from the key.
   */
  private ExpenditureOrg getRowData(Object selectedRowKey)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "getRowData", selectedRowKey);
    }

    ExpenditureOrg data = null;

    // Anything other than a RowKeySet, including null, yields null.
    if (selectedRowKey != null && selectedRowKey instanceof RowKeySet)
    {
      Iterator selection = ((RowKeySet)selectedRowKey).iterator();

      // Every key in the set is applied in turn, so with several keys the last one decides the
      // result. The collection is left on that row and is not restored afterwards.
      while (selection.hasNext())
      {
        // Set the row key from the selection set.
        Object rowKey = selection.next();
        // setRowKey searches _filteredList, not _values, so a key for a row dropped by the last
        // filter resolves to null.
        _listModel.setRowKey(rowKey);

        // Get the selected object.
        data = (ExpenditureOrg)_listModel.getRowData();
      }
    }

    if (_logger.isLoggable(Level.FINER))
    {
      _logger.exiting(getClass().getName(), "getRowData", data);
    }

    return data;
  }

  /**
   * The modelImpl for the ExpenditureOrg.  This collection model holds the
   * list of ExpenditureOrg objects.
   * <p>There is only a single value associated with a collection model.  It
   * used to track the current row in the collection of normal row based methods,
   * like getRowKey().
   */
  class ListLovCollection extends CollectionModel
  {

    /**
     * The current row; null means no row is current, which is what isRowAvailable reports.
     */
    ExpenditureOrg _row = null;
    /**
     * Set to -1 while no row is current, and kept in step with _row by setRowIndex.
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
        // The row key is the BigDecimal org ID, the same value autoCompleteValue puts into its
        // RowKeySet.
        return _row.getP_expenditureorg_id();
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

      // A null key clears the current row and returns before any search.
      if (rowKey == null)
      {
        // set to invalid.
        _row = null;
        _rowIndex = -1;
        return;
      }
      else
      {
        // Stays -1 when nothing matches, and setRowIndex(-1) then clears the current row.
        int index = -1;
        
        // rowKey can be a BigDecimal if coming from autoCompleteValue
        // or can be a String if coming from getValueFromSelection
        // .: if rowKey is of type BigDecimal, do a compare of ids
        //    otherwise do compare of expenditure org names
        if (BigDecimal.class.isInstance(rowKey)) 
        {
          // Matching uses BigDecimal.equals, which also compares scale, so an ID of 10 does not
          // match a key of 10.0.
          for (int i = 0; i < _filteredList.size(); i++) 
          {
            BigDecimal rowId = _filteredList.get(i).getP_expenditureorg_id();

            if (rowId.equals(rowKey)) 
            {
              index = i;
              break;
            }
          }
        } 
        else 
        {
          // Any other key type is compared by its toString against the org name. The first equal
          // name wins, so duplicate names resolve to the earliest row.
          for (int i = 0; i < _filteredList.size(); i++) 
          {
            String rowId = _filteredList.get(i).getP_expenditureorg_name();

            if (rowId.equals(rowKey.toString()))
            {
              // match at i
              index = i;
              break;
            }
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

      // Any index outside 0..size-1 clears the current row. For example, with three rows, index 3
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
     * Accessor to the current row data.  This would be
     * an ExpenditureOrg for this implementation.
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
      // Counts only the filtered rows, so the table's size changes after each performQuery or
      // autoCompleteValue.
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

      // The finally block restores the previous index even if the lookup throws, so reading
      // arbitrary rows during table rendering leaves the current row as it was.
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
      // An empty sort list plus isSortable returning false means rows keep the order the lookup
      // service returned.
      return Collections.EMPTY_LIST;
    }

    /**
     * Accessor to the underlying collection.
     * @return
     */
    public Object getWrappedData()
    {
      // The collection is its own wrapped data, and setWrappedData refuses replacement, so rows
      // change only through _filteredList.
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
   * Method that is used to filter the entire expenditure org list using the
   * specified expenditure org name.
   * The filteredList will contain
   * the filtered items. If no filtering
   * occurs then the filter list contains the entire expenditure org list.
   * @param submittedValue The value used to filter entire expenditure org list.
   */
  private void filterList(String submittedValue)
  {
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(getClass().getName(), "filterList", submittedValue);
    }

    // Clearing first means every call filters from the full master list rather than narrowing the
    // previous result.
    _filteredList.clear();

    // Matching is a case-sensitive prefix test on the org name. An empty string matches every row.
    if (submittedValue != null)
    {
      for (ExpenditureOrg data : _values)
      {
        // Match on the first value of the attribute list.
        if (data.getP_expenditureorg_name().startsWith(submittedValue))
        {
          _filteredList.add(data);
        }
      }
    }
    // Falling back to the full list keeps the table from going empty while _values has rows. For
    // example, with Sales, Support and Admin, "S" keeps two rows, while "X" or null shows all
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
