/*
 * Holds the state of one search execution for the user interface: the search definition and its
 * name, the editable parameter beans, the cached result set with its paging settings, and the
 * widths used to lay out the parameter form. Parameter beans are built from search parameter
 * definitions, and generateSearchArguments turns them back into search arguments. Changing the
 * page, the result limit, single-result navigation or the name id drops the cached result set, so
 * a fresh one must be supplied through setResultsSet. Reading a non-null result set stamps the
 * access time, and storing or clearing one resets it.
 */
package oracle.imaging.ui.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameter;
import oracle.imaging.SearchParameters;
import oracle.imaging.ui.model.common.AdfIsolator;
import oracle.imaging.ui.resources.ResourceStrings;

import org.apache.myfaces.trinidad.model.RowKeyPropertyModel;

/**
 * 
 * Beans representing a search execution parameters.
 *
 */
public class SearchExecutionParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Created eagerly so the constructor can hand this object to it and read its mime-type images
	 * for the results table.
	 */
	private SearchExecutionBean searchExecutionBean = new SearchExecutionBean();
	
	private SearchResultsTable searchResultsTable = new SearchResultsTable();
	
	/**
	 * Stays null until setColumnState is called; getColumnState returns whatever map was last
	 * stored.
	 */
	private HashMap<String, SearchResultsTableColumnState> searchResultsTableColumnStates;
	
	private Boolean lockFormClosed; // explicitly remembered state of the search lock form, kept per
	                               // execution parameter object so it can deal with multiple search tabs.
	
	private NameId nameId;
	private Search search;
	private int startPageNum = 1;
	/**
	 * The default of 50 matches the items per page set on the results table; changing it or the
	 * start page through a setter discards the cached result set.
	 */
	private int maxResults = 50;
	
	/** Navigate to viewer if there is only a single item returned from the search.
	 */
	private boolean navigateToViewerOnSingleResult;
	
	/** Results set of the search execution.  Reset to null whenever the paging or navigation settings change.
	 */
	private Search.ResultSet resultsSet;
	
	/** Flag for search execution, indicating whether or not the search has been executed.
	 */
	private boolean executed;
	
	private List<ParameterBean> parameters = new ArrayList<ParameterBean>();
	/**
	 * Wraps the same list instance as parameters, so in-place changes such as the clear in
	 * parseParameterDefinitions show through the model; replacing the list needs setWrappedData,
	 * as setParameterBeans does.
	 */
	private RowKeyPropertyModel parametersModel = new RowKeyPropertyModel(parameters, "rowKey");
	
	private List<SearchArgument> outputArgs = new ArrayList<SearchArgument>();
	
	/** The time this search was last accessed.
	 */
	private Date dateAccessed;

	/** Unique ID assigned to this specific search executions parameters instance.
	 */
	private long uid;

	/** Description of the search to display to users.
	 */
	private String searchDescription = "";
	
	private String searchInstructions = "";
	
	/** The longest characters length of the Prompt field in a search parameter.   Used to make every displayed
	 * search parameter prompt the same length so they line up next to each other like a form.
	 */
	private int promptColumnsSize = 10;
	
	/**  The longest text length of any search operator string in a search parameters operator pop up.   Used to size this field.
	 */
	private Integer maxOperatorChars = 5;

	/**
	 * Wires both helper beans back to this object before configuring the results table, since the
	 * icon URLs come from searchExecutionBean; the id-0 name id gives getName and setName an
	 * object to work on.
	 */
	public SearchExecutionParameters() {
		// inject my search execution parameters in the other beans
		searchExecutionBean.setSearchExecutionParameters(this);
		searchResultsTable.setSearchExecutionParameters(this);
		
        // get the search results cache
        AdfIsolator adfIsolator = new AdfIsolator();
        SearchResultsCache searchResultsCache = adfIsolator.getAdfManagedBean("searchResultsCache", SearchResultsCache.class);
		this.searchResultsTable.setSearchResultsCache(searchResultsCache);
		
		this.searchResultsTable.setItemNumbersVisible(true);
		this.searchResultsTable.setNumItemsPerPage(50);
		this.searchResultsTable.setEmptyText(this.searchResultsTable.getResourceStrings().getUserSearchString("RESULTS_EMPTY_MESSAGE"));
		this.searchResultsTable.setInlineStyle("width:95%;");
		this.searchResultsTable.setMenuName("SearchResultsFragment");
		this.searchResultsTable.setMimeTypeField("document.mimeType");
		this.searchResultsTable.setItemIconsVisible(true);
		// icons are keyed by mime type
		this.searchResultsTable.setItemIconUrls(this.searchExecutionBean.getMimeImages());
		this.searchResultsTable.setItemIconKeyField("document.mimeType");	
		
		nameId = new NameId(0L);
	}

    /**
     * Needs non-null search and searchParameters; runs the default setup first, then replaces the
     * placeholder name id with one built from the search id and the parameters name, and builds
     * the parameter beans.
     */
    SearchExecutionParameters(Search search, SearchParameters searchParameters) {
        this();
        this.search = search;
        nameId = new NameId(search.getId(), searchParameters.getName());
        this.searchInstructions = search.getSearchInstructions();
        parseParameterDefinitions(searchParameters.getSearchParameters());
    }

	public SearchExecutionBean getSearchExecutionBean() {
		return searchExecutionBean;
	}
	
	public SearchResultsTable getSearchResultsTable() {
		return searchResultsTable;
	}
	
	public HashMap<String, SearchResultsTableColumnState> getColumnState() {
		return this.searchResultsTableColumnStates;
	}
	
	public void setColumnState(HashMap<String, SearchResultsTableColumnState> columnStates) {
		this.searchResultsTableColumnStates = columnStates;
	}

	/**
	 * A null argument becomes an id-0 placeholder, keeping nameId non-null for setName; any new
	 * name id discards the cached result set.
	 */
	public void setNameId(NameId newNameId) {
		nameId = newNameId;
		if (nameId == null) {
			nameId  = new NameId(0L);
		}
		setResultsSet(null);
	}
	
	public NameId getNameId() {
		return nameId;
	}
	
	public void setName(String name) {
		this.nameId.setName(name);
	}

	public String getName() {
		if (this.nameId == null) {
			return "";
		} else {
			return this.nameId.getName();
		}
	}

	public List<ParameterBean> getParameterBeans() {  return parameters;  }
	
	/**
	 * Null becomes an empty list, so getParameterBeans still returns a list and
	 * generateSearchArguments falls back to outputArgs.
	 */
	public void setParameterBeans(List<ParameterBean> newParameterBeans) { 
	    if (null == newParameterBeans)
	        newParameterBeans = new ArrayList<ParameterBean>();
	    parameters = newParameterBeans;
	    parametersModel.setWrappedData(parameters);
	}

	/**  Store a list of searchArguments, returned by generateSearchArguments when there are no parameter beans.
	 */	
	public void parseSearchArguments(List<SearchArgument> searchArguments) {
	    // Keeps the given list itself; generateSearchArguments returns it unchanged while there
	    // are no parameter beans, but clears and refills it in place once beans exist.
	    outputArgs = searchArguments;
	}

	/**  Generate a list of parameter beans from a list of SearchParameter's which were extracted from a real search.
	 */
	public void parseParameterDefinitions(List<SearchParameter> searchParameters) {
			
	    // delete the old set
	    parameters.clear();
		// Widths restart at their minimums of 5 and 10 characters so they reflect only the new
		// definitions; with a null list they stay there and the parameter list stays empty.
		maxOperatorChars = 5;
		promptColumnsSize = 10;
	    
	    
	    // if there are no parameters, just leave
	    if(searchParameters == null)
	    	return;
	    
	    ResourceStrings resourceStrings = new ResourceStrings();
	    for (SearchParameter searchParam : searchParameters) {
	        parameters.add(new ParameterBean(searchParam));
	        
	    	// keep track of the longest length of the prompt strings
	    	String currentPrompt = searchParam.getPrompt();
	    	if (currentPrompt != null) {
	    		// Prompt width grows to the longest prompt but is capped at 30: prompts of 12 and
	    		// then 42 characters give 12, then 30.
	    		if (currentPrompt.length() > promptColumnsSize) {
	    			promptColumnsSize = currentPrompt.length();
	    			// max width of 30 characters in presentation layer
	    			if (promptColumnsSize > 30) {
	    				promptColumnsSize = 30;
	    			}
	    		}
	    	}
	    	
	    	// keep track of the largest length operator string
	    	String operatorText = searchParam.getOperatorText();
	    	// The operator width has no cap; it covers the raw operator text, the localized
	    	// default operator and every localized possible operator, so the popup fits its
	    	// longest entry.
	    	if ((operatorText != null) && (operatorText.length() > maxOperatorChars)) {
	    		maxOperatorChars = searchParam.getOperatorText().length();
	    	}
	    	
	    	// include the default operator
	    	if (searchParam.getDefaultOperator() != null) {
		    	// Operators without a case map to an empty string, which never raises the width.
		    	operatorText = SearchOperatorStrings.getUserOperatorTextValue(searchParam.getDefaultOperator(), resourceStrings);
		    	if (operatorText != null && operatorText.length() > maxOperatorChars) {
		    		maxOperatorChars = operatorText.length();
		    	}
	    	}
	    	
	    	if (searchParam.getPossibleOperators() != null) {
		    	for(Search.Operator operator : searchParam.getPossibleOperators()) {
			    	operatorText = SearchOperatorStrings.getUserOperatorTextValue(operator, resourceStrings);
			    	if (operatorText != null && operatorText.length() > maxOperatorChars) {
			    		maxOperatorChars = operatorText.length();
			    	}
		    	}
	    	}
	    }
	}

	/**
	 * Returns the same outputArgs list instance on every call, so a caller holding an earlier
	 * result sees it cleared and refilled.
	 */
	public List<SearchArgument> generateSearchArguments() {
	    // without parameter beans there is nothing to rebuild the search arguments list from
	    if(parameters == null || parameters.size() == 0)
	        return outputArgs;

	    outputArgs.clear();
	    for (ParameterBean param : parameters) {
	        SearchArgument nextSearchParam = param.getSearchArgument();
	        // Beans without a search argument contribute nothing.
	        if (nextSearchParam == null)
	            continue;
	        // Only provide search parameters not of the read-only type, unless they use the
	        // "picklist individual term" operator.
	        if (param.isReadOnly() && !param.isOperatorPicklist())
	            continue;
	        outputArgs.add(nextSearchParam);
	    }
		return outputArgs;
	}
	
	public void setStartPageNum(int newStartPageNum) {
		this.startPageNum = newStartPageNum;
		// Paging changes invalidate the cached result set, which also clears the access time.
		setResultsSet(null);
	}

	public int getStartPageNum() {
		return startPageNum;
	}

	public void setMaxResults(int newMaxResults) {
		this.maxResults = newMaxResults;
		setResultsSet(null);
	}
	
	public int getMaxResults() {
		return maxResults;
	}
	
	public void setNavigateToViewerOnSingleResult(boolean newNavigateToViewerOnSingleResult) {
		this.navigateToViewerOnSingleResult = newNavigateToViewerOnSingleResult;
		setResultsSet(null);
	}
	
	public boolean isNavigateToViewerOnSingleResult() {
		return navigateToViewerOnSingleResult;
	}
	
	/**
	 * Clearing the access time here means a stored set only gets a time once it is read through
	 * getResultsSet.
	 */
	public void setResultsSet(Search.ResultSet newResultsSet) {
		dateAccessed = null;
		this.resultsSet = newResultsSet;
	}
	
	public Search.ResultSet getResultsSet() {
		// Each read of a non-null set stamps the current time; reading a null set leaves the time
		// unchanged.
		if(null != this.resultsSet)
			dateAccessed = new Date();
		return resultsSet;
	}
	
	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public boolean isExecuted() {
		// True once the flag is set or a result set is held, so clearing the flag alone still
		// reports true while results are cached.
		return this.executed || (this.resultsSet != null);
	}

	public void setDateAccessed(Date newDateAccessed) {
		this.dateAccessed = newDateAccessed;
	}
	
	/** Returns time this search was last accessed.
	 *  @return The time the results set was last read, or the date last set explicitly.
	 */
	public Date getDateAccessed() {
		return dateAccessed;
	}
	
	/** Setter for the searchExecutionParameters unique ID (not associated with its
	 * NameID).
	 * @param uid	Unique id.
	 */
	public void setUid(long uid){
		this.uid = uid;
	}
	
	/** Getter for the searchExecutionParameters unique ID (not associated with its
	 * NameID).
	 */
	public long getUid(){
		return this.uid;
	}
	
	/** Getter for the search for these search parameters.
	 * @return	The search definition or null if none was given
	 */
	public Search getSearch() {
		return search;
	}

	public void setSearch(Search search) {
		this.search = search;
	}

	/** Getter for description of the search parameters to display in the user interface.
	 */
	public String getSearchDescription() {
		return searchDescription;
	}

	public void setSearchDescription(String searchDescription) {
		this.searchDescription = searchDescription;
	}
	
	/** Getter for the search instructions. 
	 */
	public String getSearchInstructions() {
		return this.searchInstructions;
	}
	
	public void setSearchInstructions(String instructions) {
		this.searchInstructions = instructions;
	}
	
	/**
	 * getPromptColumnsSizePx converts this character count at 8 pixels per character, so the
	 * 30-character cap gives 240 pixels.
	 */
	public int getPromptColumnsSize() {
		return promptColumnsSize;
	}

	/**   Get the width of the prompt columns in pixels.
	 */
	public int getPromptColumnsSizePx() {
		// we assume we need 8 pixels per character
		return promptColumnsSize * 8;
	}
	
	/**
	 * Returns a character count of at least 5 computed by parseParameterDefinitions; unlike the
	 * prompt size it is not converted to pixels.
	 */
	public Integer getMaxOperatorWidth() {
		return this.maxOperatorChars;
	}
	
	/** Set the state of the lock search form to open/closed.
	 */
	public void setLockFormClosed(Boolean closed) {
		// Null is allowed and means the state was never set for this execution.
		this.lockFormClosed = closed;
	}

	
	/** Accessor for the explicitly loaded lock form closed state.  Can return null if the state was never explicitly
	 * set.
	 */
	public Boolean getLockFormClosed() {
		return this.lockFormClosed;
	}
	
	/** Row key used when this object is a row of a data model keyed on the "rowKey" property.
	 */
	public Integer getRowKey(){
		// The class does not override hashCode, so this is the identity hash of this instance:
		// stable while it lives, but not guaranteed unique among instances.
		return hashCode();
	}

	public RowKeyPropertyModel getParametersModel() {
		return parametersModel;
	}
}
