/*
 * Backs an ADF rich table that shows the search currently selected in a results cache, and turns
 * context-menu actions on the selected rows into popup dialogs or page navigation. Assigning a
 * cache or execution parameters calls updateResults, which empties the shared row and column lists
 * and rebuilds them from the result set. The data, column and parameter getters first call
 * checkForUpdatedResults, so a selection changed in the cache is picked up on the next read. The
 * table and popup components are either injected or looked up in pageFlowScope.
 * imgMenuActionListener checks the selection and any dialog initializer before launchPopupDialog
 * fills in the popup URL, size and title that the page reads back through getters, and the dialog
 * listeners rerun or refresh the search and repaint the table.
 */
package oracle.imaging.ui.search;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.nav.RichCommandMenuItem;
import oracle.adf.view.rich.component.rich.nav.RichCommandToolbarButton;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.Search;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.menu.AccessibilityTestObject;
import oracle.imaging.ui.model.menu.DialogInitializer;
import oracle.imaging.ui.model.menu.ImgMenuDialogOptions;
import oracle.imaging.ui.model.menu.ImgMenuItem;
import oracle.imaging.ui.model.menu.ImgMenuMap;
import oracle.imaging.ui.model.menu.MultiSelectHandler;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeyPropertyModel;

/**
 * Holds both the display settings set by the page (paging, numbering, icons, sizes) and the row
 * and column state derived from the search. The data list and dataModel share one list instance,
 * so every change to data must happen in place.
 */
public class SearchResultsTable extends ImagingADFBean {

    /** The cache used to store search results. */
    private SearchResultsCache searchResultsCache;

    /** The parameters used to execute the search. */
    private SearchExecutionParameters searchExecutionParameters;

    /** The table in the UI that can display the results. */
    private RichTable uiTable;

    /** The popup used during UI operations. */
    private RichPopup popDlg;

    /** The data in the table. */
    private List<SearchResultsTableDataRow> data = new ArrayList<SearchResultsTableDataRow>();

    /** The data table model. */
    private RowKeyPropertyModel dataModel = new RowKeyPropertyModel(data, "rowKey");

    /** The column information. */
    private List<SearchResultsColumn> columnInfo = new ArrayList<SearchResultsColumn>();

    /** The text to display when the table is empty. */
    private String emptyText = "";

    /** true if the item numbers in the table should be shown, false if not */
    private boolean itemNumbersVisible = true;

    /** If item numbers are shown, the first item number. */
    private int firstItemNumber = 0;

    /** The number of items per page */
    private int numItemsPerPage = 25;

    /** true if the item icons should be shown, false if not */
    private boolean itemIconsVisible = false;

    /** If item icons are shown, allows the icons to be customized based on some property of data. */
    private Map<String, String> itemIconUrls;

    /** The key field used to determine what icon to show. */
    private String itemIconKeyField = "";

    /** The object that will generate the context menu. */
    private ImgMenuMap contextMenuGenerator;

    /** The property of data that contains the mime type. */
    private String mimeTypeField;

    /** The current menu item */
    private ImgMenuItem currentMenuItem;

    /** The width */
    private String width = "";

    /** Inline Style */
    private String inlineStyle = "";

    /** The height of the popup */
    private int popupHeight = 0;

    /** The width of the popup */
    private int popupWidth = 0;

    /** The source for the popup to render */
    private String popupSource = "";

    /** The title to display for the popup dialog box */
    private String popupTitle = "";

    /** Helper object for determining the view of a cell */
    private SearchResultsTableDataRowViewHandlerMap searchResultsTableDataRowViewHandler;

    /**
     * Generates a new SearchResultsTable container
     */
    public SearchResultsTable() {
        // Created up front because setMenuName and getMenuName delegate straight to this object
        // and keep no menu name of their own.
        this.contextMenuGenerator = new ImgMenuMap();
    }
    
    /**
     * Gets the helper object for determining the view of a cell, creating it on first use.
     */
    public SearchResultsTableDataRowViewHandlerMap getViewHandler() {
        // Built on first request and handed this table, then reused on every later call, so all
        // rows look up their handlers in one shared map.
        if (this.searchResultsTableDataRowViewHandler == null) {
            this.searchResultsTableDataRowViewHandler = new SearchResultsTableDataRowViewHandlerMap(this);
        }
        return this.searchResultsTableDataRowViewHandler;
    }

    /**
     * Generates a partial page update in the content frame for the uiTable field
     */
    public void generateTableUpdate() {
        // Uses getUiTable(), so either an injected table or one found through pageFlowScope is
        // targeted here.
        callPartialTarget(getUiTable());
    }

    /**
     * Sets the cache the table is associated with.
     * 
     * @param searchResultsCache the cache the table is associated with.
     */
    public void setSearchResultsCache(SearchResultsCache searchResultsCache) {
        // The cache is stored before the null check, so passing null detaches the table from any
        // cache, and checkForUpdatedResults stops syncing; the rows already shown are left as they
        // are.
        this.searchResultsCache = searchResultsCache;
        if (searchResultsCache == null) {
            return;
        }
        // Takes the cache's selected item at once, so the rows are rebuilt now rather than on the
        // first getter call.
        setSearchExecutionParameters(searchResultsCache.getSelectedItem());
    }

    /**
     * Sets the search execution parameters to use to show results.
     * 
     * @param sep the results to show.
     */
    public void setSearchExecutionParameters(SearchExecutionParameters sep) {
        // Reference comparison: setting the same object again keeps the rows and the table
        // selection, but a different object with equal contents still causes a full rebuild.
        if (sep == this.searchExecutionParameters) {
            // Nothing to do
            return;
        }

        this.searchExecutionParameters = sep;
        // Runs after the field is assigned because updateResults reads searchExecutionParameters
        // to find the result set.
        updateResults();
    }

    /**
     * Returns the data object
     */
    public SearchExecutionParameters getSearchExecutionParameters() {
        // Syncs with the cache first, so the value returned is the cache's current selection
        // whenever a cache is attached.
        checkForUpdatedResults();
        return this.searchExecutionParameters;
    }

    /**
     * Checks to see if the local data object should be updated since a new one has been set in the cache.
     */
    private void checkForUpdatedResults() {
        // Identity check against the cache's selection; when it differs, the setter rebuilds rows
        // and columns, so any getter that calls this can rebuild the table during a request. For
        // example, after the cache switches to another search, the next getData returns freshly
        // built rows.
        if ((this.searchResultsCache != null) && (this.searchResultsCache.getSelectedItem() != this.searchExecutionParameters)) {
            setSearchExecutionParameters(this.searchResultsCache.getSelectedItem());
        }
    }
    /** Shared by all data rows of the table. */
    private SearchResultsTableDataRow.ScalesMap scales = new SearchResultsTableDataRow.ScalesMap();

    /**
     * Updates the stored results from the backing results set.
     */
    public void updateResults() {
        // Clear the existing data.
        this.columnInfo.clear();
        // Cleared in place instead of replaced, because dataModel wraps this same list instance; a
        // new list would leave the model pointing at the old rows.
        this.data.clear();
        // Re-wrapping the emptied list makes the model take the cleared contents, and the rows
        // added later in this method go into the same list.
        this.dataModel.setWrappedData(this.data);
        // The table user interface may have some lingering state, especially the selection
        // so clear it up as well
        RichTable currentUiTable = getUiTable();
        // The selected keys belong to the rows just removed, and new rows could reuse the same
        // keys, so the selection is emptied to keep it from landing on unrelated results.
        if (currentUiTable != null) {
            if (currentUiTable.getSelectedRowKeys() != null) {
                currentUiTable.getSelectedRowKeys().removeAll();
            }
        }

        // Check if there is anything to do.
        if (this.searchExecutionParameters == null) {
            // With no parameters, the table stays with no columns and no rows, and the empty text
            // is what gets shown.
            return;
        }

        Search.ResultSet resultsSet = this.searchExecutionParameters.getResultsSet();
        // A search without a result set is treated the same as no search: the cleared table is
        // left empty.
        if (resultsSet == null) {
            return;
        }

        // Generate the columns.
        List<String> columnNames = resultsSet.getColumns();
        // A null column list yields no columns, but the rows below are still built.
        if (columnNames != null) {
            for (String column : columnNames) {
                // One column per result-set column name, in the order the result set reports them.
                this.columnInfo.add(new SearchResultsColumn(column));
            }
        }
        // Create the data
        List<Search.Result> newResults = resultsSet.getResults();
        if (newResults != null) {
            for (Search.Result nextResult : newResults) {
                // Every row gets the same scales map instance, so whatever it holds is shared by
                // all rows of this table rather than kept per row.
                this.data.add(new SearchResultsTableDataRow(nextResult, scales));
            }
        }
    }

    
    /**
     * Returns the data if needed
     */
    public List<SearchResultsTableDataRow> getData() {
        // Syncs first so a page reading the rows always sees the cache's current search.
        checkForUpdatedResults();
        return this.data;
    }
    
    /**
     * Returns the data model built from the data
     */
    public RowKeyPropertyModel getDataModel() {
        // No sync is done here; the model shows whatever updateResults last put into the shared
        // list, so a cache change shows up only after getData, getColumnInfo or
        // getSearchExecutionParameters has run.
        return this.dataModel;
    }


    /**
     * Returns the column information if needed
     */
    public List<SearchResultsColumn> getColumnInfo() {
        // Like getData, may rebuild both lists before returning.
        checkForUpdatedResults();
        return this.columnInfo;
    }

    /**
     * Sets whether the item indicies should be shown (true) or not (false).
     * 
     * @param newitemIndexesVisible the state of displaying item indicies
     */
    public void setItemNumbersVisible(boolean newitemIndexesVisible) {
        // Used by the page to decide whether the item number column is shown.
        this.itemNumbersVisible = newitemIndexesVisible;
    }

    /**
     * Sets whether the item indicies should be shown (true) or not (false). Accepts the text string "true" or "false" and
     * converts that value to a boolean
     * 
     * @param newitemIndexesVisible the state of displaying item indicies
     */
    public void setItemNumbersVisibleText(String newitemIndexesVisible) {
        if (null == newitemIndexesVisible) {
            // Null counts as "true"; any other text is parsed with Boolean.parseBoolean, so "TRUE"
            // gives true but "yes" or "1" gives false.
            newitemIndexesVisible = "true";
        }
        this.itemNumbersVisible = Boolean.parseBoolean(newitemIndexesVisible);
    }

    /**
     * Gets whether the item indicies should be shown (true) or not (false)
     * 
     * @return the state of displaying item indicies
     */
    public boolean isItemNumbersVisible() {
        return this.itemNumbersVisible;
    }

    /**
     * Sets the number of items per page
     * 
     * @param newnumItemsPerPage the number of items
     * 
     */
    public void setNumItemsPerPage(int newnumItemsPerPage) {
        this.numItemsPerPage = newnumItemsPerPage;
    }

    /**
     * Sets the number of items per page. Accepts the text string to convert it to an integer
     * 
     * @param newnumItemsPerPage the number of items
     * 
     */
    public void setNumItemsPerPageText(String newnumItemsPerPage) {
        if (null == newnumItemsPerPage) {
            // Null falls back to 25, matching the field's default; non-numeric text makes
            // Integer.valueOf throw NumberFormatException, and the previous value stays.
            newnumItemsPerPage = "25";
        }
        // The number is stored as given; zero or negative values are not rejected here.
        this.numItemsPerPage = Integer.valueOf(newnumItemsPerPage).intValue();
    }

    /**
     * Gets the number of items per page
     * 
     * @return the number of items
     */
    public int getNumItemsPerPage() {
        return this.numItemsPerPage;
    }

    /**
     * Sets the first item number to show if shown
     * 
     * @param newfirstItemIndex the first item number
     * 
     */
    public void setFirstItemNumber(int newfirstItemIndex) {
        this.firstItemNumber = newfirstItemIndex;
    }

    /**
     * Sets first item number to show if shown. Accepts the text string to convert it to an integer
     * 
     * @param newfirstItemIndex the first item number
     * 
     */
    public void setFirstItemNumberText(String newfirstItemIndex) {
        if (null == newfirstItemIndex) {
            // Null falls back to 0, the field's default; non-numeric text throws and leaves the
            // old value in place.
            newfirstItemIndex = "0";
        }
        this.firstItemNumber = Integer.valueOf(newfirstItemIndex).intValue();
    }

    /**
     * Gets the first item number
     * 
     * @return the first item number
     */
    public int getFirstItemNumber() {
        // The number the page shows for the first row when item numbers are visible.
        return this.firstItemNumber;
    }

    /**
     * Sets the text to display when the table is empty.
     * 
     * @param newemptyText the text to show.
     */
    public void setEmptyText(String newemptyText) {
        this.emptyText = newemptyText;
    }

    /**
     * Gets the text to display when the table is empty.
     * 
     * @return the text to show.
     */
    public String getEmptyText() {
        return this.emptyText;
    }

    /**
     * Sets the table width
     * 
     * @param newwidth
     *            the width
     * 
     */
    public void setWidth(String newwidth) {
        this.width = newwidth;
    }

    /**
     * Gets the table width
     * 
     * @return the table width
     */
    public String getWidth() {
        return width;
    }

    /**
     * Sets inline style applied to the <table> element on the rendered page
     * 
     * @param newinlineStyle
     *            the inlineStyle
     * 
     */
    public void setInlineStyle(String newinlineStyle) {
        this.inlineStyle = newinlineStyle;
    }

    /**
     * Gets inline style applied to the <table> element on the rendered page
     * 
     * @return the inlineStyle
     */
    public String getInlineStyle() {
        return inlineStyle;
    }

    /**
     * Sets the item icon urls
     * 
     * @param newitemIconUrls a map of icon urls keyed by the value of itemIconKeyField
     * 
     */
    public void setItemIconUrls(Map<String, String> newitemIconUrls) {
        this.itemIconUrls = newitemIconUrls;
    }

    /**
     * Gets a map of icon urls keyed by the value of itemIconKeyField
     * 
     * @return the item icon urls
     */
    public Map<String, String> getItemIconUrls() {
        return itemIconUrls;
    }

    /**
     * Sets the field that contains the key to all item icons.
     * 
     * @param newitemIconKeyField the field that can isolate all the item's icon
     * 
     */
    public void setItemIconKeyField(String newitemIconKeyField) {
        this.itemIconKeyField = newitemIconKeyField;
    }

    /**
     * Gets the item icon key
     * 
     * @return the field that can isolate all the item's icon
     */
    public String getItemIconKeyField() {
        return itemIconKeyField;
    }

    /**
     * Sets whether the item icons should be shown (true) or not (false).
     * 
     * @param newitemIconsVisible the state of displaying item indicies
     */
    public void setItemIconsVisible(boolean newitemIconsVisible) {
        this.itemIconsVisible = newitemIconsVisible;
    }

    /**
     * Sets whether the item icons should be shown (true) or not (false). Accepts the text string "true" or "false" and
     * converts that value to a boolean
     * 
     * @param newitemIconsVisible the state of displaying item indicies
     */
    public void setItemIconsVisibleText(String newitemIconsVisible) {
        if (null == newitemIconsVisible) {
            // Null means "true" here even though the field itself starts as false, so passing null
            // text turns the icons on.
            newitemIconsVisible = "true";
        }
        // Same parsing as for item numbers: only a case-insensitive "true" gives true.
        this.itemIconsVisible = Boolean.parseBoolean(newitemIconsVisible);
    }

    /**
     * Gets whether the item icons should be shown (true) or not (false)
     * 
     * @return the state of displaying item icons
     */
    public boolean isItemIconsVisible() {
        return this.itemIconsVisible;
    }

    /**
     * Sets the field containing the mime type. If this is set, the context menu will check for operations supported on
     * different mime types
     * 
     * @param newmimeTypeField containing the mime type.
     */
    public void setMimeTypeField(String newmimeTypeField) {
        // An empty string is turned into null, so getSelectedMimeTypes falls back to using row
        // class names instead of evaluating an expression with an empty property.
        if ((null != newmimeTypeField) && 0 == newmimeTypeField.length()) {
            newmimeTypeField = null;
        }
        this.mimeTypeField = newmimeTypeField;
    }

    /**
     * Gets the field containing the mime type. If this is set, the context menu will check for operations supported on
     * different mime types
     * 
     * @return containing the mime type.
     */
    public String getMimeTypeField() {
        return this.mimeTypeField;
    }

    /**
     * Sets the menuName field
     * 
     * @param newMenuName
     *            the menuName
     * 
     */
    public void setMenuName(String newMenuName) {
        // The name goes only to the menu generator; getContextMenus returns that same generator to
        // the page.
        this.contextMenuGenerator.setMenuName(newMenuName);
    }

    /**
     * Gets the menuName field
     * 
     * @return the menuName
     */
    public String getMenuName() {
        return this.contextMenuGenerator.getMenuName();
    }

    /**
     * Sets the current menu item
     *
     * @param newcurrentMenuItem the current menu item
     *
     */
    public void setCurrentMenuItem(ImgMenuItem newcurrentMenuItem) {
        // Set from the page when a menu item is chosen; imgMenuActionListener and onDialogCancel
        // read it back.
        this.currentMenuItem = newcurrentMenuItem;
    }

    /**
     * Gets the current menu item
     *
     * @return the current menu item
     *
     */
    public ImgMenuItem getCurrentMenuItem() {
        return this.currentMenuItem;
    }
    
    /** 
     * Sets the UI table in the user interface that the results are shown in.
     *
     * @param newUiTable
     */
    public void setUiTable(RichTable newUiTable) {
        // An injected table takes priority over the pageFlowScope lookup in getUiTable.
        this.uiTable = newUiTable;
    }
    
    /** 
     * @return the uiTable
     */
    public RichTable getUiTable() {
        // Check if the passed-in member field is valid
        if (this.uiTable != null) {
            // When a table is bound, it is always used; otherwise the pageFlowScope expression is
            // evaluated again on every call, and the result may be null if neither source exists.
            return this.uiTable;
        }

        // If not, check for the binding in pageFlowScope
        return getAdfManagedBean("pageFlowScope.currentUiTable.uiTable", RichTable.class);
    }

    /**
     * Views the first selected row through the view handler of that row.
     *
     * @param actionEvent the event that requested the view
     *
     * @return the outcome of the view handler, or an empty string if nothing is selected
     */
    public String viewDocument(ActionEvent actionEvent) {
        // Goes through getUiTable, so a table found in pageFlowScope also works here.
        RichTable uiTable = getUiTable();
        RowKeySet selectedRows = uiTable.getSelectedRowKeys();
        // An empty selection ends the action with an empty outcome string and views nothing.
        if (selectedRows.size() < 1) {
            return "";
        }
        // Only the first key the selection iterator returns is used; with two rows selected, just
        // that one is viewed. This also moves the model's current row as a side effect.
        this.dataModel.setRowKey(selectedRows.iterator().next());
        SearchResultsTableDataRow currentRow = (SearchResultsTableDataRow)this.dataModel.getRowData();
        // The row's view handler data is the key into the shared view handler map, and the value
        // found is used as the callback that does the viewing and supplies the outcome.
        SearchResultsTableDataRowViewCallback callback = getViewHandler().get(currentRow.getViewHandlerData());
        return callback.viewDocument(actionEvent);
    }
    
    /**
     * Sets the popup dialog in the user interface that the results are shown in.
     *
     * @param newPopDlg
     */
    public void setPopDlg(RichPopup newPopDlg) {
        // An injected popup takes priority over the pageFlowScope lookup in getPopDlg.
        this.popDlg = newPopDlg;
    }
    
    /** 
     * @return the popDlg
     */
    public RichPopup getPopDlg() {
        // Check if the passed-in member field is valid
        if (this.popDlg != null) {
            // Same lookup order as getUiTable: the bound popup first, then the pageFlowScope
            // binding, evaluated again on each call.
            return this.popDlg;
        }

        // If not, check for the binding in pageFlowScope
        return getAdfManagedBean("pageFlowScope.currentUiTable.uiTablePopup", RichPopup.class);
    }
    /**
     * Automatically generates a list of columns by calling get methods. ie, person.getFirstName() would generate a column First Name field
     *
     * @param items The objects to use to autogenerate the objects
     *
     * @return the new list of column objects
     */
    private List<SearchResultsColumn> autoGenerateSearchResultsColumns(List items) {
        // Paired with logger.exiting in the finally block, so the exit is logged on every path,
        // including failures.
        LogPoint lp = logger.logEnteringMethod("autoGenerateSearchResultsColumns");
        List<SearchResultsColumn> cols = null;
        try {
            // A null or empty list skips all inspection and gives an empty column list.
            if ((null != items) && (0 < items.size())) {
                cols = new ArrayList<SearchResultsColumn>();

                try {
                    // Only the first element is inspected; its shape decides the columns used for
                    // every row.
                    Object firstObj = items.get(0);
                    if (null == firstObj) {
                        // This exception is caught by the generic handler below and only logged,
                        // so the method returns the empty list created just above.
                        throw new Exception("Null object passed in list / array to SearchResultsTable");
                    }
                    Class resultClass = firstObj.getClass();

                    boolean isMap = resultClass.isAssignableFrom(Map.class);

                    // If this is an array, and object array, list or map, then show the elements not the data
                    if (
                            (resultClass.isArray())
                            || (List.class.isAssignableFrom(resultClass))
                            || isMap
                       ) {

                        List firstObjMultiple = null;
                        Iterator firstObjMultipleIter = null;
                        Object firstObjSub = null;
                        Method getNameMethod = null;
                        Method getValueMethod = null;

                        if (isMap) {
                            // Get the keys from the map
                            firstObjMultiple = (List)((Map)firstObj).keySet();
                        } else if (resultClass.isArray()) {
                            // Get the list of objects in the array
                            firstObjMultiple = Arrays.asList((Object[])firstObj);
                        } else {
                            // It's a list
                            firstObjMultiple = (List)firstObj;
                        }

                        // Create the columns to display the results.

                        if (0 < firstObjMultiple.size()) {
                            // If there were items, then create the columns
                            // Itterate through to generate the names.

                            firstObjMultipleIter = firstObjMultiple.iterator();

                            // Counts element positions so array and list columns are named "0",
                            // "1", and so on.
                            int itemIndex = 0;


                            if (!isMap) {
                                // The first element of a list or array is probed for getName and
                                // getValue; the iterator is then recreated so the loop below still
                                // visits that element.
                                firstObjSub = firstObjMultipleIter.next();

                                // Reset the iterator
                                firstObjMultipleIter = firstObjMultiple.iterator();
                                try {
                                    // Get the class for the first object
                                    Class subClass = firstObjSub.getClass();
                                    // See if the object has a getName and a getValue method
                                    getNameMethod = subClass.getMethod("getName");
                                    // Both methods must be public and take no arguments; if either
                                    // lookup fails, both are set to null and the elements are
                                    // treated as plain values.
                                    getValueMethod = subClass.getMethod("getValue");
                                } catch (NoSuchMethodException ex) {
                                    // This is not a Pair object
                                    getNameMethod = null;
                                    getValueMethod = null;
                                }
                            }

                            while (firstObjMultipleIter.hasNext()) {
                                SearchResultsColumn col;

                                firstObjSub = firstObjMultipleIter.next();
                                if (isMap) {
                                    // Each map key becomes a column named by its toString.
                                    col = new SearchResultsColumn(firstObjSub.toString());
                                } else {
                                    // For pair-like elements of the first object, the column keeps
                                    // the index as its field but uses getName's text as its label.
                                    // For example, a first row holding pairs named Author and
                                    // Title gives columns "0"/Author and "1"/Title, each with
                                    // compound field "value".
                                    if ((null != getNameMethod) && (null != getValueMethod)) {
                                        // The object is a key/value pair, so display the name instead
                                        // of the index

                                        // Create the column that will invoke getName on the top level
                                        // object, then extract the value from value
                                        col = new SearchResultsColumn(Integer.toString(itemIndex), getNameMethod.invoke(firstObjSub).toString());

                                        // Set the compound field to value, to indicate that we need to
                                        // call getValue on top of the object referenced
                                        col.setCompoundFieldName("value");
                                    } else {
                                        // The object is a regular array of values, so show the array
                                        // index
                                        col = new SearchResultsColumn(Integer.toString(itemIndex));
                                    }

                                    // Only array and list columns advance the index; map columns
                                    // are named by key.
                                    itemIndex++;
                                }
                                cols.add(col);
                            }
                        }
                    } else {
                        // getMethods returns only public methods, inherited ones included, and
                        // reflection gives no guaranteed order, so the column order is not fixed.
                        Method[] methods = resultClass.getMethods();
                        for (int i = 0; i < methods.length; i++) {
                            Method method = methods[i];
                            // Only no-argument methods whose return type passes isValidColumnType
                            // can become columns.
                            if ((0 == method.getParameterTypes().length) && (isValidColumnType(method.getReturnType()))) {
                                String name = method.getName();

                                // The name of the column
                                int pos;

                                // If the method begins with "get" strip off the get
                                if (name.startsWith("get") && 0 != "getClass".compareTo(name)) {
                                    // The name comes after "get"
                                    pos = 3;

                                    // If the method begins with "is" strip off the is
                                } else if (name.startsWith("is") && (!List.class.isAssignableFrom(resultClass) || (!"isEmpty".equals(name)))) {
                                    // The name comes after "is"
                                    pos = 2;
                                } else {
                                    // Methods not named getX or isX produce no column.
                                    pos = -1;
                                }

                                // The length check drops methods named just "get" or "is". For
                                // example, getFirstName gives pos 3 and the column "firstName",
                                // while isActive gives pos 2 and "active".
                                if ((-1 < pos) && (pos < name.length())) {
                                    // Get the field name, but make the first letter lowercase
                                    name = name.substring(pos, pos + 1).toLowerCase() + name.substring(pos + 1);
                                    SearchResultsColumn col = new SearchResultsColumn(name);
                                    cols.add(col);
                                }
                            }
                        }

                        // Next add public fields
                        Field[] fields = resultClass.getFields();
                        // Public fields are added after the getters without removing duplicates,
                        // so a public field name next to getName gives two "name" columns.
                        for (int i = 0; i < fields.length; i++) {
                            Field field = fields[i];
                            // Fields use the same type rule as getter return types.
                            if (isValidColumnType(field.getType())) {
                                SearchResultsColumn col = new SearchResultsColumn(field.getName());
                                cols.add(col);
                            }
                        }
                    }
                } catch (IllegalAccessException ex) {
                    // Each reflective failure is only logged, and the columns gathered before it
                    // are still returned.
                    logger.logException(lp, ex);
                } catch (InvocationTargetException ex) {
                    logger.logException(lp, ex);
                } catch (NullPointerException ex) {
                    logger.logException(lp, ex);
                } catch (SecurityException ex) {
                    logger.logException(lp, ex);
                } catch (RuntimeException ex) {
                    // RuntimeException is caught after its subclasses above, so the earlier
                    // specific handlers take priority.
                    logger.logException(lp, ex);
                } catch (Exception ex) {
                    // Catch generic exceptions
                    logger.logException(lp, ex);
                } catch (Error ex) {
                    // Catch serious errors and try to convert them into an exception so they can be logged
                    logger.logException(lp, new Exception(ex.getMessage(), ex));
                }
            } else {
                // Empty list
                cols = new ArrayList<SearchResultsColumn>(0);
            }
        } catch (Exception e) {
            // Only failures outside the inner try reach here, and these are reported to the user
            // rather than just logged.
            reportErrorInUI(e);
        } finally {
            logger.exiting(lp);
        }
        
        // Ensures callers never receive null, even when the outer handler ran before any list was
        // assigned.
        if (cols == null) {
            logger.finest(lp, "The resulting columns was null.");
            return new ArrayList<SearchResultsColumn>();
        }

        return cols;
    }

    /**
     * Takes a column type, and determines whether it's a valid column (registered complex datatypes, lists, primitives etc) or not
     * if it's an object that just has a toString field, it's also not valid
     *
     * @param checkType the class type to check
     *
     * @return true if the class can be used as a column, false otherwise
     */
    private static boolean isValidColumnType(Class checkType) {
        // Arrays and void are never displayable, and these checks run before the primitive check.
        if (((checkType.isArray())) || (void.class.equals(checkType))) {
            // We can't handle arrays, or void
            return false;
        }

        // if there is a toString method in subclasses of object, this is a complex type
        // and can be displayed
        if (!checkType.isPrimitive() && (!checkType.isEnum())) {
            // Primitives and enums skip this block and are accepted. Other types need a public
            // toString declared below Object, so String passes while a class that only inherits
            // Object's toString is rejected.
            try {
                Method mth = checkType.getMethod("toString");
                // Object's own toString prints only the class name and hash, which is useless as
                // cell text.
                if (mth.getDeclaringClass() == Object.class) {
                    // Just uses the default "toString" method in Object. This is
                    // useless to display
                    return false;
                }
            } catch (NoSuchMethodException ex) {
                // Any failure to look up toString is logged and treated as a type that cannot be
                // shown.
                ExceptionHandler.logAndIgnoreException(ex);
                return false;
            } catch (NullPointerException ex) {
                ExceptionHandler.logAndIgnoreException(ex);
                return false;
            } catch (SecurityException ex) {
                ExceptionHandler.logAndIgnoreException(ex);
                return false;
            }

            // If setting a collection or map into a complex type, just ignore them
            if (checkType.isAssignableFrom(Collection.class) || (checkType.isAssignableFrom(Map.class))) {
                return false;
            }
        }

        // UI can use it

        return true;
    }

    /**
     * Gets a list of all mime types the table to allow the menu to provide menu enablement and updates based on the
     * selected item. If <code>mimeTypeField</code> has been set, that field will be searched for in the selected
     * objects. Otherwise the class name of each available selected row is used as the mime type.
     *
     * @return a list of the selected mime types.
     */
    public List<String> getSelectedMimeTypes() {
        // Stays null when there is no table or no selection key set; otherwise a list is returned,
        // possibly empty.
        List<String> selectedMimeTypes = null;


        // Get the selected table rows
        RichTable theTable = getUiTable();
        if (null != theTable) {
            RowKeySet keys = theTable.getSelectedRowKeys();
            if (null != keys) {
                // Sized to the selection, though rows that are unavailable or have empty values
                // add nothing.
                selectedMimeTypes = new ArrayList<String>(keys.size());

                // Generate a row set iteraor for looping
                Iterator iterKeys = keys.iterator();


                // With no mime field configured, the Java class name of each selected row object
                // stands in for the mime type.
                if (null == this.mimeTypeField) {
                    while (iterKeys.hasNext()) {
                        // Moving the model's row key changes its current row; later readers of the
                        // model see the last selected row.
                        dataModel.setRowKey(iterKeys.next());
                        // ensure the row is available
                        if(dataModel.isRowAvailable()){
                             // Get the selected row data
                             Object rowObj = dataModel.getRowData();
                             // Use the class name of the row as the mime type
                             String mimeVal = rowObj.getClass().getName();
                             // Rows are all built the same way, so for example three selected rows
                             // usually give three identical class names; duplicates are kept.
                             selectedMimeTypes.add(mimeVal);
                         }
                    }
                } else {
                    // See if the mime type is a property anywhere in the selection
                    while (iterKeys.hasNext()) {
                        // Set the current property
                        theTable.setRowKey(iterKeys.next());
                        // Ask it for the mime value
                        String mimeVal = evaluateExpressionToString("#{row." + this.mimeTypeField + "}");
                        if ((null != mimeVal) && (0 < mimeVal.length())) {
                          // Add the new value to the list
                          selectedMimeTypes.add(mimeVal);
                        }
                    }
                }
            }
        }


        return selectedMimeTypes;
    }

    /**
     * Gets the object that can generate the menu associated with this object.
     *
     * @return the context menu
     */
    public ImgMenuMap getContextMenus() {
        return this.contextMenuGenerator;
    }

    /**
     * returns true if only a single object is selected
     *
     * @return true if the current selection contains at most one object.
     */
    public boolean isHasSingleSelect() {
        // By default, single select should be allowed
        boolean hasSingleSelect = true;

        // Missing table or selection counts as single select, so operations stay allowed by
        // default.
        RichTable uiTable = getUiTable();
        if (null != uiTable) {
            RowKeySet keys = uiTable.getSelectedRowKeys();
            if (null != keys) {
                // Zero or one selected key gives true; two or more gives false.
                hasSingleSelect = (1 >= keys.size());
            }
        }

        return hasSingleSelect;
    }

    /**
     * Action Listener for processing actions invoked by a menu.
     *
     * @param event the event for the invocation of the menu
     *
     * @throws IOException
     * @throws Exception
     */
    public void imgMenuActionListener(ActionEvent event) throws IOException, Exception {
        ImgMenuItem selMenu = getCurrentMenuItem();
        // Only items with no target frame are handled here; items that name a frame are ignored by
        // this listener.
        if ((null != selMenu) && ((null == selMenu.getTargetFrame() || (0 == selMenu.getTargetFrame().length())))) {
            // Get the dialog options of the menu item
            ImgMenuDialogOptions dialogOptions = selMenu.getDialogOptions();

            // Items that allow a popup go through the dialog path; all others navigate directly to
            // the item.
            if (dialogOptions != null && dialogOptions.isPopupAllowed()) {
                // Get the component that launched this dialog

                UIComponent src = event.getComponent();
                                
                DialogInitializer di = dialogOptions.getDialogInitializerObject();
                // Multiple selected rows are refused unless the initializer implements
                // MultiSelectHandler; with no initializer at all, multi-select is let through.
                if (!isHasSingleSelect() && (di != null && !MultiSelectHandler.class.isAssignableFrom(di.getClass()))) {
                    reportMessageInUI(this.getResourceStrings().getUserCommonString("NO_MULTI_SELECT_FOR_OPERATION"));
                    return;
                }

                // The same map instance is given to the initializer and later to launchPopupDialog
                // to build the URL.
                Map<String, String> parameter = dialogOptions.getTranslatedParameters();

                // A dialog will be shown. Check if it needs initializing
                if (null != di) {
                    // Initialization and parameter handoff both run before the rejection check, so
                    // the check sees the initializer after both calls.
                    di.initializeDialogContent();
                    di.provideDialogParameter(parameter);

                    // Check if the dialog should be rejected for some reason
                    if (AccessibilityTestObject.class.isAssignableFrom(di.getClass())) {
                        AccessibilityTestObject ato = (AccessibilityTestObject)di;
                        // A rejection shows the initializer's message, or a generic one if it
                        // gives none, and no popup opens.
                        if (ato.getRejectAccess()) {
                            // Operation not allowed.
                            // Display the message, if present
                            String msg = ato.getContextualRejectionMessage();
                            if (msg != null) {
                                reportMessageInUI(msg);
                            } else {
                                reportMessageInUI("Use of this operation was rejected.  The dialog initializer did not provide a reason.");
                            }

                            // Return without popping up the dialog
                            return;
                        }
                    }

                }

                // Show the popup
                launchPopupDialog(src, dialogOptions.getDialogContentsUrl(), parameter, dialogOptions.getProperties());
            } else {
                // Since no dialog was requested, just navigate to the page.
                navigateToMenuItem(selMenu);
            }

        }
    }

    /**
     * Action Listener for processing actions invoked by a menu dialog.
     *
     * @param event the event for the invocation of the menu
     *
     * @throws IOException
     */
    public void imgMenuDialogListener(DialogEvent event) throws IOException {
       // After the dialog completes, the search is rerun through the pageFlowScope bean so the
       // table reflects any changes the dialog made.
       SearchExecutionBean seb = getAdfManagedBean("pageFlowScope.searchExecutionBean", SearchExecutionBean.class);
        seb.executeSearch();
        // Force a table update to all displayed results change
        generateTableUpdate();
    }

    /**
     * Action Listener for processing actions invoked by a menu dialog. This is called when the window is cancelled
     *
     * @param event the event for the invocation of the menu
     */
    public void imgMenuPopupCancelListener(PopupCanceledEvent event) {
         // A cancelled popup does not rerun the search; it only refreshes the selected items
         // before repainting.
         SearchExecutionBean seb = getAdfManagedBean("pageFlowScope.searchExecutionBean", SearchExecutionBean.class);
         // Call refresh selected on the SearchExecutionBean
         seb.actionListenerRefreshSelected();
         // Force a table update so all updates are visible
         generateTableUpdate();
    }

    /**
     * Generates the dialog for displaying the popup dialog with the specified contents
     *
     * @param target the component that launched the dialog
     * @param dialogContentsUrl the url of the dialog contents
     * @param parameters map of the key paramter value pairs to send to the called window
     * @param properties the additional properties for the window rendering
     */

    public void launchPopupDialog(UIComponent target, String dialogContentsUrl, Map parameters, Map properties) {
        // Set the string for opening the popup dialog
        // Set the target URL
        popupSource = ".." + dialogContentsUrl;
        // Parameters are appended as key=value pairs in map iteration order, separated by "&" with
        // no added encoding; for example "/edit.jspx" with docId=5 gives "../edit.jspx?docId=5".
        if (null != parameters && !parameters.isEmpty()) {
            // Add any parameters
            popupSource += "?";
            // Set only after the first pair, so there is no leading "&" after "?".
            boolean needsAmp = false;
            Iterator<String> iterKeys = parameters.keySet().iterator();
            while (iterKeys.hasNext()) {
                String key = iterKeys.next();
                if (needsAmp) {
                    popupSource += "&";
                }
                popupSource += key + "=" + parameters.get(key);
                needsAmp = true;
            }
        }

        // Set the default style options
        popupHeight = 400;
        // Defaults are reset on every launch, so a size from an earlier dialog never carries over.
        popupWidth = 600;
        if (null != properties && !properties.isEmpty()) {
            // Generate the style options
            Iterator<String> iterKeys = properties.keySet().iterator();
            while (iterKeys.hasNext()) {
                String key = iterKeys.next();
                if ("width".equalsIgnoreCase(key)) {
                    // Keys are matched ignoring case and values must be numeric strings; other
                    // keys are ignored. For example {"Width":"800"} gives 800 by 400.
                    popupWidth = Integer.parseInt((String)properties.get(key));
                } else if ("height".equalsIgnoreCase(key)) {
                    popupHeight = Integer.parseInt((String)properties.get(key));
                }
            }
        }

        // Set the title
        popupTitle = "";
        // Only menu items and toolbar buttons supply a title; any other launching component leaves
        // the title empty.
        if (RichCommandMenuItem.class.isAssignableFrom(target.getClass())) {
            RichCommandMenuItem menuItem = (RichCommandMenuItem)target;
            popupTitle = menuItem.getText();
        } else if (RichCommandToolbarButton.class.isAssignableFrom(target.getClass())) {
            RichCommandToolbarButton menuItem = (RichCommandToolbarButton)target;
            popupTitle = menuItem.getText();
        }



        FacesContext ctxt = FacesContext.getCurrentInstance();
        // Everything the popup needs (source, size, title) is already stored before it is shown by
        // its client id.
        String popupId = this.getPopDlg().getClientId(ctxt);
        showClientSidePopup(popupId);
    }
    
    /**
     * Gets the title to display on the popup dialog
     */
    public String getPopupTitle() {
        return popupTitle;
    }

    /**
     * Gets the title for the popup click source width
     *
     * @return the hidden string to use as the link
     */
    public int getPopupWidth() {
        return popupWidth;
    }

    /**
     * Gets the title for the popup click source height
     *
     * @return the hidden string to use as the link
     */
    public int getPopupHeight() {
        return popupHeight;
    }

    /**
     * Gets the title for the popup click source url
     *
     * @return the hidden string to use as the link
     */
    public String getPopupSource() {
        // The page reads this together with the title, width and height getters to render the
        // dialog that launchPopupDialog prepared.
        return popupSource;
    }
    

    /**
     * Called from the ADF Table. All selection changes are automatically tracked in the underlying table, so nothing
     * is done here.
     *
     * @param selectionEvent the selection details, but not used in this object.
     */
    public void onTableSelectionChange(SelectionEvent selectionEvent) {
    }


    /**
     * Closes the popup returned by getPopDlg; it reads the current menu item's action first, and a
     * DownloadDocument action only adds a console line.
     */
    public void onDialogCancel(ClientEvent clientEvent) {
        
        if((this.getCurrentMenuItem().getAction().contains("DownloadDocument"))){
            System.out.println("Only for Download");
        }
        this.getPopDlg().hide();
    }


}
