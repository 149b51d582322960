/*
 * Backs the multi-step search builder: it holds one editable Search, splits it into helper objects
 * per step (results formatting, per-application conditions, parameters, security), and checks each
 * step when the user leaves it. Construction loads the application list first and then either a
 * new search or an existing one named by the last selected UID, in which case a second copy is
 * kept as the baseline. On commit, the helpers' state is written back into the search by
 * updateSearchValues. The search is then either created, or modified with only the sections that
 * differ from the baseline. Application choices are tracked in two places: availableApplications
 * (the dropdown) and searchConditions (those in use). Each add or remove keeps the two disjoint.
 */
package oracle.imaging.ui.search;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandToolbarButton;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.AuditEvent;
import oracle.imaging.BasePermissions;
import oracle.imaging.Definition;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.Search;
import oracle.imaging.Search.Condition;
import oracle.imaging.Search.Operator;
import oracle.imaging.Search.ResultColumn;
import oracle.imaging.Search.SelectedField;
import oracle.imaging.SearchParameters;
import oracle.imaging.SearchService;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
import oracle.imaging.search.SearchBuilder;
import oracle.imaging.ui.backing.TrainStopSupport;
import oracle.imaging.ui.common.RequestUtils;
import oracle.imaging.ui.model.cache.ListApplicationsCache;
import oracle.imaging.ui.model.cache.ListManagedSearchesCache;
import oracle.imaging.ui.model.cache.ListSearchesCache;
import oracle.imaging.ui.model.exception.ImagingUIException;
import oracle.imaging.ui.model.security.ItemSecurity;
import oracle.imaging.ui.resources.ResourceStrings;

import org.apache.myfaces.trinidad.event.SelectionEvent;

// This class provides the value bindings and actions for the search builder jspx
// files to render the data and to modify the data as users interact with the GUI.
public class SearchBuilderBean extends TrainStopSupport
{
  /**
   * Declaration order is the train route: getTrainRoute emits these names in this order, and stop
   * ids are turned back into values with valueOf, so renaming a constant changes the ids the pages
   * must use.
   */
  private enum TrainStop { None, Properties, ResultsFormatting, Conditions, Parameters, Security, PreviewAndTest, Summary };

  /**
   * Consecutive ids for system fields; getUniqueFieldId treats any id at or above
   * SYSTEM_CREATE_DATE_FIELD_ID as a system field, so new system ids must stay at or above it.
   */
  public static final long SYSTEM_CREATE_DATE_FIELD_ID              = 9223372036854775757L;
  public static final long SYSTEM_DESCRIPTION_FIELD_ID              = 9223372036854775758L;
  public static final long SYSTEM_LAST_MODIFIED_DATE_FIELD_ID       = 9223372036854775759L;
  public static final long SYSTEM_MIME_TYPE_FIELD_ID                = 9223372036854775760L;
  public static final long SYSTEM_SIZE_FIELD_ID                     = 9223372036854775761L;
  public static final long SYSTEM_CREATED_BY_NAME_FIELD_ID          = 9223372036854775762L;
  public static final long SYSTEM_LAST_MODIFIED_BY_NAME_FIELD_ID    = 9223372036854775763L;
  public static final long SYSTEM_BATCHID_FIELD_ID                  = 9223372036854775764L;
  public static final long SYSTEM_DOCUMENT_CONTENT_FIELD_ID         = 9223372036854775765L;
  public static final long SYSTEM_DOCUMENT_ID                       = 9223372036854775766L;

  public void validateSelectedApplication(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
  }

  /**
   * Shared static lists handed out directly by getOperatorList; callers must treat them as
   * read-only, because a change would alter the operators offered for every field and every user.
   */
  public static final ArrayList<Operator> EMPTY_OPERATOR_LIST = new ArrayList<Operator>();
  public static final ArrayList<Operator> FULLTEXT_OPERATOR_LIST = new ArrayList<Operator>();
  public static final ArrayList<Operator> TEXT_OPERATOR_LIST;
  public static final ArrayList<Operator> NUMERIC_OPERATOR_LIST;

  /**
   * Fills the lists once when the class loads; list order is the order the operators are offered
   * in.
   */
  static
  {
    FULLTEXT_OPERATOR_LIST.add(Search.Operator.CONTAINS);

    TEXT_OPERATOR_LIST = new ArrayList<Operator>();
    TEXT_OPERATOR_LIST.add(Search.Operator.EQUAL_TEXT);
    TEXT_OPERATOR_LIST.add(Search.Operator.NOT_EQUAL_TEXT);
    TEXT_OPERATOR_LIST.add(Search.Operator.BEGINS_WITH);
    TEXT_OPERATOR_LIST.add(Search.Operator.ENDS_WITH);
    TEXT_OPERATOR_LIST.add(Search.Operator.CONTAINS);


    NUMERIC_OPERATOR_LIST = new ArrayList<Operator>();
    NUMERIC_OPERATOR_LIST.add(Search.Operator.EQUAL);
    NUMERIC_OPERATOR_LIST.add(Search.Operator.GREATER_THAN);
    NUMERIC_OPERATOR_LIST.add(Search.Operator.GREATER_THAN_OR_EQUAL);
    NUMERIC_OPERATOR_LIST.add(Search.Operator.LESS_THAN);
    NUMERIC_OPERATOR_LIST.add(Search.Operator.LESS_THAN_OR_EQUAL);
    NUMERIC_OPERATOR_LIST.add(Search.Operator.NOT_EQUAL);
  }


  /**
   * Picks operators for a built-in document property: full-text content allows only CONTAINS,
   * create date and batch id get the comparison operators, and the two name/id text properties get
   * the text operators. A null or unlisted property gets the empty list, so no operator can be
   * chosen.
   */
  public static List<Operator> getOperatorList(Condition.Property property)
  {
    if (property == null)
    {
      return EMPTY_OPERATOR_LIST;
    }
    
    switch (property)
    {
      case DOCUMENT_CONTENT:
        return FULLTEXT_OPERATOR_LIST;

      case CREATE_DATE:
        return NUMERIC_OPERATOR_LIST;

      case UCMDOCUMENTID:
      case CREATED_BY_NAME:
        return TEXT_OPERATOR_LIST;

      case BATCHID:
        return NUMERIC_OPERATOR_LIST;

      default:
        return EMPTY_OPERATOR_LIST;
    }
  }


  /**
   * Maps a field type to its operators: TEXT gets the text operators; NUMBER, DECIMAL, DATETIME
   * and DATE all share the comparison operators; null or any other type yields the empty list.
   */
  public static List<Operator> getOperatorList(FieldType fieldType)
  {
    if (fieldType == null)
    {
      return EMPTY_OPERATOR_LIST;
    }
    
    switch (fieldType)
    {
      case TEXT:
        return TEXT_OPERATOR_LIST;

      case NUMBER:
      case DECIMAL:
      case DATETIME:
      case DATE:
        return NUMERIC_OPERATOR_LIST;

      default:
        return EMPTY_OPERATOR_LIST;
    }
  }



  /**
   * Null while building a new search; commitTrain uses that to choose createSearch over
   * modifySearch, and isDefinitionChanged then always reports a change.
   */
  private transient Search originalSearch; // need this for the modified sections. Make sure
  // it is only used for determining if the top level object has changed.

  private String originalSearchXml;        // cached to determine if the definition has changed

  /**
   * The working copy that every setter and step helper edits; it is only rebuilt from the helpers
   * when updateSearchValues runs.
   */
  private transient Search search;

  /**
   * One instance reused by getSearchExecutionParameters, which refills it on every call.
   */
  private transient SearchExecutionParameters executionParameters = new SearchExecutionParameters();

  /**
   * Wraps the search's security entries for the Security step; updateSearchValues copies its
   * updated items back into the search.
   */
  private transient ItemSecurity<Definition.Security> searchSecurity;

  /**
   * Every application the user may pick; the dropdown in availableApplications is rebuilt from it.
   */
  private List<NameId> applicationNameIds = new ArrayList<NameId>();
  /**
   * Dropdown entries, with a blank entry of value 0 first and one per application not yet in the
   * search.
   */
  private ArrayList<SelectItem> availableApplications = new ArrayList<SelectItem>();

  // applications fetched on demand, keyed by id.
  private transient HashMap<Long, Application> applicationsById = new HashMap<Long, Application>();

  // field select lists cached per application.
  private transient HashMap<Application, ArrayList<SelectItem>> resultsFieldListsByApp =
    new HashMap<Application, ArrayList<SelectItem>>();
  private transient HashMap<Application, ArrayList<SelectItem>> conditionFieldListsByApp =
    new HashMap<Application, ArrayList<SelectItem>>();


  private transient ResultsFormatting resultsFormatting;

  /**
   * One entry per application expression in the search, in the search's order; rebuilt from the
   * search by updateSearchData and clearConditionsTrainStop.
   */
  private transient List<SearchBuilderConditions> searchConditions = new ArrayList<SearchBuilderConditions>();

  private transient SearchBuilderParameters searchBuilderParameters;

  /**
   * Condition currently selected in the conditions table; cleared when the conditions step is
   * rebuilt.
   */
  private transient SearchBuilderCondition selectedCondition;

  /**
   * Application whose conditions are shown; if it is null, getSelectedApplication falls back to
   * the first entry.
   */
  private transient SearchBuilderConditions selectedConditions;

  private String errorMessage = "";

  /**
   * Stop the user is on, used by validateCurrentStop to decide which checks run before leaving.
   */
  private TrainStop currentTrainStop = TrainStop.Properties;

  private transient SearchDisplayText displayText = new SearchDisplayText();

  /**
   * The application list must be loaded before the search, because updateSearchData removes the
   * search's applications from availableApplications and reads applicationNameIds.size().
   */
  public SearchBuilderBean()
  {
    super();
    initApplicationList();
    initSearch();
  }

  /**
   * Runs the checks for the stop being left; each check returns either the requested stop or its
   * own stop to keep the user there. Going to Summary re-checks formatting, conditions and
   * security in that order, and the first failure wins. For example, valid formatting with
   * unbalanced conditions returns "Conditions". An id that is not a TrainStop name makes valueOf
   * throw IllegalArgumentException.
   */
  protected String validateCurrentStop(String nextStopId)
  {
    TrainStop nextStop = TrainStop.valueOf(nextStopId);
    switch (currentTrainStop)
    {
      case ResultsFormatting:
        nextStop = validateResultsFormatting(nextStop);
        break;
      case Conditions:
        nextStop = validateConditions(nextStop);
        break;
      case Security:
        nextStop = validateSecurityStop(nextStop);
        break;
      default:
        break;
    }  
    
    // Summary shows the whole definition, so it may be entered only if every editable stop passes,
    // whatever stop is being left.
    if (nextStop == TrainStop.Summary)
    {
      // validate all stops before entering the summary
      nextStop = validateResultsFormatting(nextStop);

      if (TrainStop.Summary == nextStop)
      {
        nextStop = validateConditions(nextStop);
      }
      if (TrainStop.Summary == nextStop)
      {
        nextStop = validateSecurityStop(nextStop);
      }
    }

    // Header text is refreshed on every move because the name can change on the Properties stop.
    displayText.setDefinitionName(search.getName());
    displayText.setEditMode(editMode && applicationNameIds.size() > 0);
    displayText.setNewDefinition(createMode);

    // Stores the validated stop, not the requested one, so a failed check keeps the train on the
    // stop that failed.
    currentTrainStop = nextStop;
    return nextStop.name();
  }

  /**
   * Lists every TrainStop, None included, in declaration order.
   */
  @Override
  protected List<String> getTrainRoute()
  {
    List<String> trainRoute = new ArrayList<String>();
    for (TrainStop aTrainStop : TrainStop.values())
    {
      trainRoute.add(aTrainStop.name());
    }
    return trainRoute;
  }

  /**
   * Entering Parameters lets the parameters helper refresh itself first, since conditions edited
   * on an earlier stop may have changed which parameters exist.
   */
  protected String prepareToEnterStop(String nextStopId)
  {
    if (TrainStop.Parameters == TrainStop.valueOf(nextStopId))
    {
      searchBuilderParameters.prepareToEnterStop();
    }
    currentTrainStop = TrainStop.valueOf(nextStopId);
    return currentTrainStop.name();
  }


  /**
   * Writes the helpers back into the search, then creates it or saves only the changed sections.
   * Afterwards it clears the cached search lists, puts the saved search's parameters into the
   * session results cache as the selected item, and leaves for the search form. Returns "" in
   * every case, so JSF does no navigation of its own; leaving is done by navigateToURL.
   */
  public String commitTrain(ActionEvent event)
  {
    try
    {
      SearchService searchService = getSearchService();

      // A false result means some application's conditions have unbalanced parentheses, so nothing
      // is saved.
      if (updateSearchValues())
      {
        if (originalSearch == null)
        {
          // The server assigns the id; copying it back makes the steps below and the navigation
          // URL use the new search.
          NameId searchNameId = searchService.createSearch(search);
          search.setId(searchNameId.getId());
        }
        else
        {
          // Diff the previous and current definitions to determine which sections have changed.
          Search.SectionSet sectionSet = getModifiedSections(originalSearch, search);
          getSearchService().modifySearch(search, sectionSet);
        }

        // Both cached search lists are dropped so the new or renamed search shows up the next time
        // they are read.
        invalidateCache(ListManagedSearchesCache.class);
        invalidateCache(ListSearchesCache.class);

        SearchResultsCache searchResultsCache = getAdfManagedBean("searchResultsCache", SearchResultsCache.class);
        // Parameters are read back from the server by id and name instead of from the builder, so
        // the cached entry matches what was stored.
        SearchParameters parameters = searchService.getSearchParameters(new NameId(search.getId(), search.getName()));
        SearchExecutionParameters params = new SearchExecutionParameters(search, parameters);
        searchResultsCache.addCachedItem(params);
        searchResultsCache.setSelectedItem(params);

        // Everything went well so leave builder
        String nodeURL = "SearchForm.jspx?UID=" + search.getId();
        navigateToURL(nodeURL, event);
      }
      else
      {
        outputErrorMessage("SEARCH_UNBALANCED_PARENS");
      }
    }
    catch (ImagingException ex)
    {
      reportErrorInUI(ex);
    }

    return "";
  }

  /**
   * While creating, or when not in edit mode, cancelling just closes the page. In edit mode it
   * leaves edit mode, resets the train to None and reloads the search from the server, discarding
   * unsaved edits. It then rebuilds the application dropdown and the per-step helpers from the
   * reloaded copy.
   */
  public String cancelTrain(ActionEvent event)
  {
    // outside of edit mode there is no backtracking, just exit
    if (!editMode || createMode)
    {
      closeCurrentPage(event);
      return ""; // Leave builder
    }
    else
    {
      // in edit mode 
      editMode = false;
      currentTrainStop = TrainStop.None;
      setCurrentStopId(currentTrainStop.name());
      if (originalSearch != null)
      {
        try
        {
          // The baseline is not used directly; a fresh copy is fetched so the baseline stays
          // unchanged for a later diff.
          search = getSearchService().getSearch(new NameId(originalSearch.getId()), Search.SectionSet.all());
        }
        catch (ImagingException e)
        {
          ExceptionHandler.logAndIgnoreException(e);
          showMessagePageError(e.getMessage(), 
                               getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_SEARCH"), e);
          search = null;
          return "cancel";
        }
        // Rebuilding the full dropdown first and then calling clearConditionsTrainStop removes the
        // reloaded search's applications again, so the two lists stay disjoint.
        initApplicationList();
        clearConditionsTrainStop();
        updateSearchData();
        // dropping the panel binding resets the Search Conditions UI to the reloaded search
        conditionsPGL = null; 
      }
    }

    return "cancel";
  }


  /**
   * A missing or empty UID, or one that parses to 0, means a new search: an empty search is
   * created, the current user gets full rights on it, and the create right is checked. Any other
   * value loads that search for editing. A UID that is not a number makes Long.parseLong throw
   * NumberFormatException.
   */
  private void initSearch()
  {
    long searchId = 0;
    String searchIdString = getLastSelectedUID();

    if (searchIdString != null && !searchIdString.isEmpty())
    {
      searchId = Long.parseLong(searchIdString);
    }
    
    if (searchId == 0)
    {
      createMode = true;
      // A new search starts with the train sequential (see isSequential) until results formatting
      // first passes.
      resultsFormattingComplete = false;
      search = SearchBuilder.createSearch();
      search.setSecurity(createSearchSecurity(getCurrentUser()));
      updateSearchData();
      
      if (!getUserCanCreateSearch())
      {
        logger.finest("unauthorized attempt to create search");
        showAccessDeniedErrorPage(new ImagingException(super.getUserLocale(), "TCM-00027", new String[] {}));
      }
    }
    else
    {
      createMode = false;
      try
      {
        reloadSearch(searchId);
      }
      catch (ImagingException e)
      {
        setCommonMessage(e.getMessage(),
                         getResourceStrings().getSearchString("SEARCH_NO_PERMISSIONS_TITLE"), e);
      }
    }
  }

  /**
   * Loads the baseline and the working copy with two separate calls instead of aliasing one
   * reference, so edits made through search are not made through the diff baseline. The step
   * helpers are then rebuilt from the working copy. Id 0 means there is nothing to load and is
   * ignored.
   */
  private void reloadSearch(long searchId) throws ImagingException
  {
    if (searchId == 0)
    {
      return;
    }

    NameId searchNameId = new NameId(searchId);
    originalSearch = getSearchService().getSearch(searchNameId, Search.SectionSet.all());
    search = getSearchService().getSearch(searchNameId, Search.SectionSet.all());

    updateSearchData();
  }

  /**
   * Rebuilds every step helper from the current search. If results formatting fails to initialise,
   * it stops early, and the parameters, conditions and security helpers keep their earlier state.
   * Each application in the search gets a conditions helper and is removed from the dropdown.
   */
  private void updateSearchData()
  {
    resultsFormatting = new ResultsFormatting(this, search);
    if (!resultsFormatting.initialize())
    {
      return;
    }

    searchBuilderParameters = new SearchBuilderParameters(this, search);

    searchConditions.clear();
    for (Search.ApplicationExpression appTree : search.getSearchExpressions())
    {
      long appId = appTree.getApplicationId().getId();
      searchConditions.add(new SearchBuilderConditions(this, search, appTree, getApplication(appId)));
      // the application is already part of the search so remove it from the available list.
      removeAvailableApplication(appId);
    }

    searchSecurity = new ItemSecurity<Definition.Security>(Definition.Security.class, search.getSecurity());

    displayText.setDefinitionName(search.getName());
    displayText.setEditMode(editMode && applicationNameIds.size() > 0);
    displayText.setNewDefinition(createMode);
  }

  /**
   * Returns the application with its field definitions and properties, fetching it once and
   * caching it by id. On failure it logs, shows an error page and returns null without caching, so
   * the next call tries the server again; callers must handle null.
   */
  Application getApplication(long applicationId)
  {
    Application app = applicationsById.get(applicationId);
    if (app == null)
    {
      String msg;
      try
      {
        ApplicationService appService = getApplicationService();
        app = appService.getApplication(new NameId(applicationId), 
                                        Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS, 
                                                                  Application.SectionFlag.PROPERTIES));
        applicationsById.put(applicationId, app);
      }
      catch (ImagingException e)
      {
        ExceptionHandler.logAndIgnoreException(e);
        msg = getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_APPLICATION");
        showMessagePageError(e.getMessage(), msg);
      }
    }

    return app;
  }

  /**
   * Builds the dropdown from the cached application list with a blank entry of value 0. Sorting by
   * label keeps the blank first, since "" compares at or below any label. If the list cannot be
   * read, the error is logged and both fields keep their earlier values.
   */
  private void initApplicationList()
  {
    try
    {
      applicationNameIds = getCacheList(ListApplicationsCache.class, NameId.class);
      availableApplications = new ArrayList<SelectItem>();
      availableApplications.add(new SelectItem(Long.valueOf(0), ""));
      for (NameId nameId : applicationNameIds)
      {
        availableApplications.add(new SelectItem(nameId.getId(), nameId.getName()));
      }
      Collections.sort(availableApplications, availableApplicationsComparator);
    }
    catch (ImagingUIException e)
    {
      ExceptionHandler.logAndIgnoreException(e);
    }
  }

  /**
   * Checks the edited security entries and holds the user on Security if they are rejected.
   */
  private TrainStop validateSecurityStop(TrainStop destination)
  {
    TrainStop validatedDestination = destination;
    if (!validateSecurity(searchSecurity.getUpdatedSecurityItems()))
    {
      validatedDestination = TrainStop.Security;
    }
    return validatedDestination;
  }

  /**
   * Also records the result in resultsFormattingComplete, which ends the sequential mode reported
   * by isSequential once formatting first passes.
   */
  private TrainStop validateResultsFormatting(TrainStop destination)
  {
    TrainStop validatedDestination = destination;
    
    resultsFormattingComplete = resultsFormatting.isSearchValid();
    if (!resultsFormattingComplete)
    {
      validatedDestination = TrainStop.ResultsFormatting;
      reportErrorInUI(getResourceStrings().getSearchString("SEARCH_TRAIN_STOP_ERROR"));
    }
    
    return validatedDestination;
  }


  /**
   * Stops at the first application whose conditions are unbalanced or have an empty conjunction
   * and reports just that error. cleanUp runs only for the sets checked before a failure, or for
   * all of them when none fail.
   */
  private TrainStop validateConditions(TrainStop destination)
  {
    TrainStop validatedDestination = destination;
    
    for (SearchBuilderConditions conditions : searchConditions)
    {
      if (conditions.isUnbalanced())
      {
        validatedDestination = TrainStop.Conditions;
        outputErrorMessage("SEARCH_UNBALANCED_PARENS");
        break;
      }
      else if (conditions.isConjunctionEmpty()) 
      {
        validatedDestination = TrainStop.Conditions;
        outputErrorMessage("SEARCH_EMPTY_CONJUNCTION_ERROR");
        break;
      }
      
      conditions.cleanUp();
    }

    return validatedDestination;
  }

  /**
   * Builds the message as the error title, a space, then the search text for the key, and shows it
   * through reportErrorInUI.
   */
  private void outputErrorMessage(String searchStringKey)
  {
    StringBuffer errorMessage = new StringBuffer();
    errorMessage.append(getResourceStrings().getUserCommonString("TITLE_ERROR"));
    errorMessage.append(" ");
    errorMessage.append(getResourceStrings().getSearchString(searchStringKey));
    reportErrorInUI(errorMessage.toString());
  }


  List<NameId> getApplicationNameIds()
  {
    return applicationNameIds;
  }

  /**
   * Orders dropdown entries by label only; a null label would throw, so every entry added needs a
   * label.
   */
  private transient Comparator<SelectItem> availableApplicationsComparator =
    new Comparator<SelectItem>()
    {
      public int compare(SelectItem o1, SelectItem o2)
      {
        return o1.getLabel().compareTo(o2.getLabel());
      }
    };

  public List<SelectItem> getAvailableApplications()
  {
    return availableApplications;
  }


  /**
   * Does nothing for a search that was never saved (no search or id 0), or when the dialog answer
   * is neither yes nor ok. Otherwise it deletes the search, clears the cached search lists and
   * closes the page; a server error is shown instead.
   */
  public void deleteSelectedSearch(DialogEvent event)
  {
    if (search == null || search.getId() == 0)
    {
      return;
    }

    if (event.getOutcome() == DialogEvent.Outcome.yes || event.getOutcome() == DialogEvent.Outcome.ok)
    {
      try
      {
        SearchService searchService = getSearchService();

        searchService.deleteSearch(new NameId(search.getId()));
        invalidateCache(ListManagedSearchesCache.class);
        invalidateCache(ListSearchesCache.class);
        closeCurrentPage(event);
      }
      catch (ImagingException ex)
      {
        reportErrorInUI(ex);
      }

    }
  }

  private void clearConditionsTrainStop()
  {
    searchConditions.clear();
    for (Search.ApplicationExpression appTree : search.getSearchExpressions())
    {
      long appId = appTree.getApplicationId().getId();
      searchConditions.add(new SearchBuilderConditions(this, search, appTree, getApplication(appId)));
      removeAvailableApplication(appId); // initApplicationList has added the application so remove it now
    }

    selectedCondition = null;
    selectedConditions = null;
  }

  // UI
  private boolean editMode = false;
  private boolean createMode = false;
  private boolean resultsFormattingComplete = false;

  /**
   * True when the stored error text is non-empty.
   */
  public boolean getHasError()
  {
    return errorMessage.length() > 0;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public int getMaxTypedValueLength()
  {
    return 255; 
  }

  public String getName()
  {
    return search.getName();
  }

  public void setName(String name)
  {
    search.setName(name);
  }

  public ItemSecurity getSearchSecurity()
  {
    return searchSecurity;
  }

  public void setSearchSecurity(ItemSecurity<Definition.Security> itemSecurity)
  {
    this.searchSecurity = itemSecurity;
  }

  public String getDescription()
  {
    return search.getDescription();
  }

  public void setDescription(String description)
  {
    search.setDescription(description);
  }

  public String getInstructions()
  {
    return search.getProperties().getSearchInstructions();
  }

  public void setInstructions(String instructions)
  {
    search.getProperties().setSearchInstructions(instructions);
  }

  public int getMaxRows()
  {
    return search.getProperties().getMaxRows();
  }

  public void setMaxRows(int maxRows)
  {
    search.getProperties().setMaxRows(maxRows);
  }

  public void setEditMode(boolean editMode)
  {
    this.editMode = editMode;
  }
  
  public boolean isEditMode()
  {
    return editMode;
  }
  
  /**
   * The train is sequential only while creating and before results formatting has first passed
   * validation.
   */
  public boolean isSequential()
  {
    return createMode && !resultsFormattingComplete;
  }

  /**
   * Requires a loaded search, valid results formatting and balanced parentheses for every
   * application. Empty conjunctions are not checked here, unlike in validateConditions.
   */
  public boolean isSearchValid()
  {
    if (search == null || !resultsFormatting.isSearchValid())
    {
      return false;
    }
    
    for (SearchBuilderConditions conditions : searchConditions)
    {
      if (conditions.isUnbalanced())
      {
        return false;
      }
    }

    return true;
  }

  public boolean isEditDisabled()
  {
    return !getUserCanModifySearch();
  }


  /**
   * Builds and caches, per Application object, the condition field choices: the application's
   * fields, then create date, creator, batch id and UCM document id. Document content is added
   * only when the application allows full-text search. The cached list is returned directly, so
   * changes to it persist for that application.
   */
  List<SelectItem> getConditionFieldList(Application application)
  {
    ArrayList<SelectItem> fieldList = conditionFieldListsByApp.get(application);
    if (fieldList == null)
    {
      fieldList = getFieldSelectItems(application);

      // Add system condition fields
      fieldList.add(new SelectItem(Condition.Property.CREATE_DATE, getLabel(Condition.Property.CREATE_DATE)));
      fieldList.add(new SelectItem(Condition.Property.CREATED_BY_NAME, getLabel(Condition.Property.CREATED_BY_NAME)));
      fieldList.add(new SelectItem(Condition.Property.BATCHID, getLabel(Condition.Property.BATCHID)));
      fieldList.add(new SelectItem(Condition.Property.UCMDOCUMENTID, getLabel(Condition.Property.UCMDOCUMENTID)));
      if (application.getProperties().isFullTextSearch())
      {
        fieldList.add(new SelectItem(Condition.Property.DOCUMENT_CONTENT, getLabel(Condition.Property.DOCUMENT_CONTENT)));
      }
      conditionFieldListsByApp.put(application, fieldList);
    }
    return fieldList;
  }


  /**
   * Maps a condition property to its display label; null or an unlisted property gives "".
   */
  String getLabel(Condition.Property property)
  {
    if (property == null)
    {
      return "";
    }

    ResourceStrings resourceStrings = getResourceStrings();
    switch (property)
    {

      case DOCUMENT_CONTENT:
        return resourceStrings.getSearchString("SYSTEM_DOCUMENT_CONTENT");
      
      case CREATE_DATE:
        return resourceStrings.getSearchString("SYSTEM_CREATE_DATE");

      case UCMDOCUMENTID:
        return resourceStrings.getSearchString("SYSTEM_UCMDOCUMENTID");

      case CREATED_BY_NAME:
        return resourceStrings.getSearchString("SYSTEM_CREATED_BY_NAME");

      case BATCHID:
        return resourceStrings.getSearchString("SYSTEM_BATCHID");

      default:
        return "";
    }
  }

  /**
   * Like getConditionFieldList but for result columns: the same field list plus the document
   * properties create date, creator, UCM document id, batch id and document id, cached per
   * Application object.
   */
  List<SelectItem> getResultsFieldList(Application application)
  {
    ArrayList<SelectItem> fieldList = resultsFieldListsByApp.get(application);
    if (fieldList == null)
    {
      fieldList = getFieldSelectItems(application);

      // Add System fields
      fieldList.add(new SelectItem(SelectedField.DocumentProperty.CREATE_DATE, 
                                   getLabel(SelectedField.DocumentProperty.CREATE_DATE)));
      fieldList.add(new SelectItem(SelectedField.DocumentProperty.CREATED_BY_NAME, 
                                   getLabel(SelectedField.DocumentProperty.CREATED_BY_NAME)));
      fieldList.add(new SelectItem(SelectedField.DocumentProperty.UCMDOCUMENTID, 
                                   getLabel(SelectedField.DocumentProperty.UCMDOCUMENTID)));
      fieldList.add(new SelectItem(SelectedField.DocumentProperty.BATCHID, 
                                   getLabel(SelectedField.DocumentProperty.BATCHID)));

      fieldList.add(new SelectItem(SelectedField.DocumentProperty.DOCUMENT_ID, 
                                   getLabel(SelectedField.DocumentProperty.DOCUMENT_ID)));
      resultsFieldListsByApp.put(application, fieldList);
    }
    return fieldList;
  }


  /**
   * Starts with a blank entry of value null so nothing is chosen by default. If the application
   * allows full-text search, only indexed fields are listed; otherwise every field is. For
   * example, fields A (indexed) and B (not indexed) give [blank, A] with full-text on and [blank,
   * A, B] with it off.
   */
  private ArrayList<SelectItem> getFieldSelectItems(Application application)
  {
    ArrayList<SelectItem> fieldList = new ArrayList<SelectItem>();

    boolean isFullTextSearchable = application.getProperties().isFullTextSearch();
    fieldList = new ArrayList<SelectItem>();
    fieldList.add(new SelectItem(null, ""));
    List<Application.FieldDefinition> fieldDefs = application.getFieldDefinitions();
    for (Application.FieldDefinition nextFieldDef : fieldDefs)
    {
      if((isFullTextSearchable && nextFieldDef.isIndexed()) || 
         (!isFullTextSearchable))
      {
        fieldList.add(new SelectItem(nextFieldDef.getId(), nextFieldDef.getName()));
      }
    }

    return fieldList;
  }

  /*
  * This returns a value to be used to differentiate between two fields with possibly the same
  * field IDs
  */
  public static String getUniqueFieldId(long applicationId, long fieldId)
  {
    if (fieldId >= SearchBuilderBean.SYSTEM_CREATE_DATE_FIELD_ID)
    {
      return new Long(fieldId).toString();
    }
    else
    {
      return new Long(applicationId).toString() + ":" + new Long(fieldId).toString();
    }
  }


  /**
   * Document property labels for result columns; null or an unlisted property gives "".
   */
  String getLabel(SelectedField.DocumentProperty documentProperty)
  {
    if (documentProperty == null)
    {
      return "";
    }

    ResourceStrings resourceStrings = getResourceStrings();
    switch (documentProperty)
    {
      case CREATE_DATE:
        return resourceStrings.getSearchString("SYSTEM_CREATE_DATE");

      case SIZE:
        return resourceStrings.getSearchString("SYSTEM_SIZE");

      case CREATED_BY_NAME:
        return resourceStrings.getSearchString("SYSTEM_CREATED_BY_NAME");

      case BATCHID:
        return resourceStrings.getSearchString("SYSTEM_BATCHID");

      case DOCUMENT_ID:
        return resourceStrings.getSearchString("SYSTEM_DOCUMENT_ID");

      case UCMDOCUMENTID:
        return resourceStrings.getSearchString("SYSTEM_UCMDOCUMENTID");

      default:
        return "";
    }
  }

  /**
   * Decides whether the builder may be used: the create right for a new search, otherwise the
   * modify check for the loaded one.
   */
  public boolean getSearchBuilderFlowValid()
  {
    if (createMode)
    {
      return getUserCanCreateSearch();
    }
    else
    {
      return getUserCanModifySearch();
    }
  }

  private boolean getUserCanCreateSearch()
  {
    return super.getSystemSecurity().getCanCreateSearchDefinition();
  }

  /**
   * Requires modify or grant-access rights on the search. Every application used by a result
   * column must also be retrievable; fields whose application id is 0 are search properties and
   * are skipped. Each failure also sets the common message shown to the user, so calling this has
   * a side effect.
   */
  private boolean getUserCanModifySearch()
  {
    boolean userCanModifySearch = false;

    if (search != null)
    {
      Definition.Permissions permissions =  search.getPermissions();
      userCanModifySearch = permissions != null && (permissions.getModify() || permissions.getGrantAccess());
    }

    if (userCanModifySearch)
    {
      // check application access as well
      for (ResultColumn column : search.getResultColumns())
      {
        for (SelectedField field : column.getSelectedFields())
        {
          long appId = field.getApplicationId().getId();
          if (appId == 0)
          {
            continue; // Search Property.
          }

          Application app = getApplication(appId);
          if (app == null)
          {
            userCanModifySearch = false;
            setCommonMessage(getResourceStrings().getSearchString("SEARCH_APPLICATIONS_ACCESS_DENIED"),
                             getResourceStrings().getSearchString("SEARCH_NO_PERMISSIONS_TITLE"), true);
          }
        }
      }
    }
    else
    {
      setCommonMessage(getResourceStrings().getSearchString("SEARCH_NO_PERMISSIONS"),
                 getResourceStrings().getSearchString("SEARCH_NO_PERMISSIONS_TITLE"), true);
    }

    return userCanModifySearch;
  }

  /**
   * A search with no permissions object is treated as granting everything; the per-step edit
   * getters below rely on this.
   */
  private boolean checkPermission(BasePermissions.Permission key)
  {
    boolean hasPermission = true;
    if (search.getPermissions() != null)
    {
      hasPermission = search.getPermissions().getPermission(key);
    }
    return hasPermission;
  }

  public boolean getCanEditProperties()
  {
    return checkPermission(BasePermissions.Permission.MODIFY);
  }

  public boolean getCanEditFormatting()
  {
    return checkPermission(BasePermissions.Permission.MODIFY);
  }

  public boolean getCanEditConditions()
  {
    return checkPermission(BasePermissions.Permission.MODIFY);
  }

  public boolean getCanEditParameters()
  {
    return checkPermission(BasePermissions.Permission.MODIFY);
  }

  public boolean getCanEditSecurity()
  {
    return checkPermission(BasePermissions.Permission.GRANTACCESS);
  }

  public boolean getCanEditPreview()
  {
    return checkPermission(BasePermissions.Permission.MODIFY);
  }

  /**
   * Unlike checkPermission, a missing permissions object disables delete.
   */
  public boolean isDeleteDisabled()
  {
    boolean deleteIsDisabled = true;
    if (search.getPermissions() != null)
    {
      deleteIsDisabled = !search.getPermissions().getDelete();
    }
    return deleteIsDisabled;
  }

  public List<AuditEvent> getAuditEvents()
  {
    return search.getHistory();
  }

  /**
   * Turns the application ids chosen in results formatting into Application objects, skipping null
   * and 0 (the blank choice).
   */
  public ArrayList<Application> getSelectedApplications()
  {
    ArrayList<Application> selectedApplications = new ArrayList<Application>();
    for (Long appId : resultsFormatting.getSelectedApplications())
    {
      if (appId != null && appId != 0)
      {
        selectedApplications.add(getApplication(appId));
      }
    }

    return selectedApplications;
  }

  /**
   * One choice per application with conditions, valued by its name; setSelectedApplication matches
   * on the same name.
   */
  public List<SelectItem> getSelectedApps()
  {
    List<SelectItem> selectItems = new ArrayList<SelectItem>();

    for (SearchBuilderConditions conditions : searchConditions)
    {
      SelectItem selectItem = new SelectItem(conditions.getApplicationName());
      selectItems.add(selectItem);
    }
    return selectItems;
  }

  /**
   * Selects the conditions for the named application and refreshes the toolbar. An unknown name
   * keeps the previous selection.
   */
  public void setSelectedApplication(String applicationName)
  {
    for (SearchBuilderConditions conditions : searchConditions)
    {
      if (conditions.getApplicationName().equals(applicationName))
      {
        selectedConditions = conditions;
        break;
      }
    }
    updateConditionsPGL();
  }

  /**
   * Adds the application to the search with an empty expression tree and a new conditions helper,
   * and takes it out of the dropdown. Id 0 (the blank choice) and an application already in the
   * search are ignored.
   */
  public void addApplication(long applicationId)
  {
    if (applicationId == 0)
    {
      return;
    }

    Application targetApp = getApplication(applicationId);
    if (targetApp == null)
    {
      // getApplication has already shown the error
      return;
    }
    for (SearchBuilderConditions applicationConditions : searchConditions)
    {
      Application nextApp = applicationConditions.getApplication();
      if (nextApp.getId() == targetApp.getId())
      {
        // do nothing
        return;
      }
    }

    // add this application
    Search.ApplicationExpression newAppExpression = 
      new Search.ApplicationExpression(new NameId(targetApp.getId(), targetApp.getName()), null);
    search.addApplicationExpression(newAppExpression);
    searchConditions.add(new SearchBuilderConditions(this, search, newAppExpression, targetApp));

    removeAvailableApplication(applicationId);
  }
  
  /**
   * Removes only the first entry whose value matches; every entry's value must be a Long, as
   * initApplicationList and addAvailableApplication create them.
   */
  private void removeAvailableApplication(long applicationId)
  {
     for (Iterator<SelectItem> iterator = availableApplications.iterator(); iterator.hasNext(); )
     {
       SelectItem nextItem = iterator.next();
       long nextAppId = (Long)nextItem.getValue();
       if (nextAppId == applicationId)
       {
         iterator.remove();
         break;
       }
     }
  }

  /**
   * Puts the application back into the dropdown using its name from applicationNameIds, then
   * re-sorts. An id not in that list adds nothing.
   */
  private void addAvailableApplication(long applicationId)
  {
     for (Iterator<NameId> iterator = applicationNameIds.iterator(); iterator.hasNext(); )
     {
       NameId nextAppNameId = iterator.next();
       if (nextAppNameId.getId() == applicationId)
       {
         availableApplications.add(new SelectItem(nextAppNameId.getId(), nextAppNameId.getName()));
         break;
       }
     }
     Collections.sort(availableApplications, availableApplicationsComparator);
  }

  /**
   * Drops every parameter definition that no condition refers to, both from the search and from
   * the parameters helper's list. The helper list is removed through its own iterator so the loop
   * can continue.
   */
  public void removeUnusedParameters()
  {
    ArrayList<ParameterDefinitionBean> paramDefList = getSearchBuilderParameters().getParamDefBeans();

    for (Iterator<ParameterDefinitionBean> it = paramDefList.iterator(); it.hasNext();)
    {
      ParameterDefinitionBean paramDef = it.next();
      if (!parameterInUse(paramDef))
      {
        Search.ParameterDefinition searchParamDef = paramDef.getParameterDefinition();
        List<Search.ParameterDefinition> definitions = search.getParameterDefinitions();
        definitions.remove(searchParamDef);

        search.setParameterDefinitions(definitions);
        it.remove();
      }
    }
  }

  /**
   * Matching ignores case, so a condition using "amount" keeps a parameter named "Amount".
   */
  private boolean parameterInUse(ParameterDefinitionBean paramDef)
  {
    for (SearchBuilderConditions conditions : getSearchConditions())
    {
      for (SearchBuilderCondition condition : conditions.getConditions())
      {
        String paramName = condition.getCondition().getParameterName();
        if (paramName != null && paramName.equalsIgnoreCase(paramDef.getParameterDefinition().getName()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Replaces the contents of the current list instead of the reference. An empty list sets the
   * access-denied message.
   */
  public void setApplicationNameIds(List<NameId> appNameIds)
  {
    applicationNameIds.clear();
    applicationNameIds.addAll(appNameIds);

    if (applicationNameIds.size() == 0)
    {
      setCommonMessage(getResourceStrings().getSearchString("SEARCH_APPLICATIONS_ACCESS_DENIED"),
                       getResourceStrings().getSearchString("SEARCH_APPLICATIONS_ACCESS_DENIED_TITLE"), true);
    }
  }

  /**
   * Returns the field's pick list, or an empty PickList when the application, the field or its
   * pick list is missing, so callers never get null.
   */
  PickList getFieldPickList(long applicationId, long fieldId)
  {
    Application.FieldDefinition fieldDef = getFieldDefinition(applicationId, fieldId);
    if (fieldDef != null && fieldDef.getPickList() != null)
    {
      return fieldDef.getPickList();
    }
    return new PickList();
  }

  /**
   * Null if the application cannot be loaded or has no field with this id.
   */
  Application.FieldDefinition getFieldDefinition(long applicationId, long fieldId)
  {
    Application app = getApplication(applicationId);
    if (app == null)
    {
      return null;
    }
    return getFieldDefinition(app, fieldId);
  }

  Application.FieldDefinition getFieldDefinition(Application app, long fieldId)
  {
    List<Application.FieldDefinition> fieldDefList = app.getFieldDefinitions();
    if (fieldDefList == null)
    {
      return null;
    }

    for (Application.FieldDefinition nextFieldDef : fieldDefList)
    {
      if (nextFieldDef.getId() == fieldId)
      {
        return nextFieldDef;
      }
    }

    return null;
  }


  public void setSearchId(long searchId)
  {
  }

  /**
   * Shows the exception's message on the error page under the access-denied title.
   */
  private void showAccessDeniedErrorPage(ImagingException ie)
  {
    String errorTitle = getResourceStrings().getUserCommonString("ERROR_ACCESS_DENIED");
    super.showMessagePageError(ie.getMessage(), errorTitle);
  }

  /**
   * Logs any failure and returns null instead of throwing, so callers must handle null.
   */
  @Override
  public SecurityService getSecurityService()
  {
    try
    {
      return super.getSecurityService();
    }
    catch (Exception e)
    {
      logger.finest("error occurred getting security service");
      ExceptionHandler.logAndIgnoreException(e);
    }
    return null;
  }

  private String getStackTraceAsString(Exception e)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);

    StringBuffer sb = sw.getBuffer();
    return sb.toString();
  }


  public List<ResultColumn> getDisplayColumns()
  {
    return search.getResultColumns();
  }

  public void setDisplayColumns(List<ResultColumn> displayColumns)
  {
  }

  public ResultsFormatting getResultsFormatting()
  {
    return resultsFormatting;
  }

  public void setResultsFormatting(ResultsFormatting resultsFormatting)
  {
  }

  /**
   * Compares the XML form of the edited search with the baseline's XML, which is built once and
   * cached. A new search always counts as changed. First calls updateSearchValues, which writes
   * the helpers back into the search, so even this getter changes the search. Returns false when
   * conditions are unbalanced or conversion fails.
   */
  public boolean isDefinitionChanged()
  {
    if (originalSearch == null)
    {
      return true;
    }

    try
    {
      if (originalSearchXml == null)
      {
        originalSearchXml = Persistence.objToXml(originalSearch);
      }

      if (!updateSearchValues())
      {
        return false;
      }

      return !Persistence.objToXml(search).equals(originalSearchXml);
    }
    catch (ImagingException e)
    {
      reportErrorInUI(e);
    }
    return false;
  }

  /**
   * On ok, removes the application chosen in results formatting from the result columns (columns
   * left with no fields are dropped), from the conditions, from the search's expressions and from
   * the used-parameter set, and puts it back in the dropdown. setSelectedApplication(null) comes
   * last because the steps before it still read the selected application.
   */
  public void deleteSelectedApplication(DialogEvent event)
  {
    if (event.getOutcome() == DialogEvent.Outcome.ok)
    {
      //remove the application's fields from the result columns
      for (Iterator<ResultColumn> columnIterator = search.getResultColumns().iterator(); columnIterator.hasNext();)
      {
        ResultColumn nextColumn = columnIterator.next();
        for (Iterator<SelectedField> i = nextColumn.getSelectedFields().iterator(); i.hasNext();)
        {
          SelectedField nextField = i.next();
          NameId appId = nextField.getApplicationId();
          if (appId == null || resultsFormatting.isSelectedApplication(appId.getId()))
          {
            i.remove();
          }
        }

        if (nextColumn.getSelectedFields().isEmpty())
        {
          columnIterator.remove();
        }
      }
      
      // If the conditions shown belong to this application, the selection is cleared so
      // getSelectedApplication falls back to the first remaining application.
      String appName = resultsFormatting.getSelectedApplication().getApplicationName();
      if (appName.equals(getSelectedApplication()))
      {
        selectedConditions = null;
      }
      // Remove this app from the conditions
      for (Iterator<SearchBuilderConditions> it = searchConditions.iterator(); it.hasNext();)
      {
        SearchBuilderConditions conditions = it.next();
        if (resultsFormatting.isSelectedApplication(conditions.getApplication().getId()))
        {
          it.remove();
        }
      }

      //remove selected Application
      resultsFormatting.removeSelectedApplication();

      addAvailableApplication(resultsFormatting.getSelectedApplication().getApplicationId());

      // Remove the application expression for this application
      List<Search.ApplicationExpression> applicationExpressions = search.getSearchExpressions();
      for (Iterator<Search.ApplicationExpression> it = applicationExpressions.iterator(); it.hasNext();)
      {
        Search.ApplicationExpression applicationExpression = it.next();

        long appExpressionId = applicationExpression.getApplicationId().getId();
        long selectedAppId = resultsFormatting.getSelectedApplication().getApplicationId();
        if (appExpressionId == selectedAppId)
        {
          it.remove();
        }
      }
      resultsFormatting.setSelectedApplication(null);

      removeUnusedParameters();

      resultsFormatting.updatePanel();
    }
  }

  /**
   * Falls back to the first application's conditions when none is selected and remembers that
   * choice.
   */
  public String getSelectedApplication()
  {
    if (selectedConditions == null)
    {
      selectedConditions = searchConditions.get(0);
    }
    return selectedConditions.getApplicationName();
  }

  public void conditionSelectedListener(SelectionEvent event)
  {
    updateConditionsPGL();
  }


  private RichPanelGroupLayout conditionsPGL;

  public void setConditionsPGL(RichPanelGroupLayout conditionsPGL)
  {
    this.conditionsPGL = conditionsPGL;
  }

  public RichPanelGroupLayout getConditionsPGL()
  {
    return conditionsPGL;
  }

  public SearchBuilderCondition getSelectedCondition()
  {
    return selectedCondition;
  }

  public void setSelectedCondition(SearchBuilderCondition selectedCondition)
  {
    this.selectedCondition = selectedCondition;
  }


  /**
   * Sets the move-up, move-down and delete buttons from the selected conditions, then asks for a
   * partial refresh of the conditions panel. conditionsPGL must be bound before this runs.
   */
  void updateConditionsPGL()
  {
    // refresh the toolbar buttons for the selected application's conditions
    if (selectedConditions != null)
    {
      updateButtonStatus("upBtn", selectedConditions.isUpButtonDisabled());
      updateButtonStatus("dwnBtn", selectedConditions.isDownButtonDisabled());
      updateButtonStatus("dltBtn", selectedConditions.isDeleteButtonDisabled());
    }

    callPartialTarget(conditionsPGL);
  }


  /**
   * The id must name a toolbar button inside the conditions panel; the cast assumes that component
   * type.
   */
  private void updateButtonStatus(String id, boolean disabled)
  {
    RichCommandToolbarButton button = (RichCommandToolbarButton) conditionsPGL.findComponent(id);
    button.setDisabled(disabled);
  }


  /**
   * Copies the builder's state into the search. A last result column with no title is dropped.
   * Then the expressions are rebuilt, one per application from its conditions tree, and the
   * security entries are copied in. Returns false at the first unbalanced set; expressions built
   * before it stay in place and security is not copied.
   */
  private boolean updateSearchValues()
  {
    // Remove trailing empty columns.
    List<ResultColumn> resultColumns = search.getResultColumns();
    if (resultColumns.size() > 0)
    {
      String lastColumnTitle = resultColumns.get(resultColumns.size() - 1).getColumnTitle();
      if (lastColumnTitle == null || lastColumnTitle.isEmpty())
      {
        resultColumns.remove(resultColumns.size() - 1);
        search.setResultColumns(resultColumns);
      }
    }

    // Expressions are cleared and rebuilt so the search holds exactly the applications now in
    // searchConditions, in their order.
    search.getSearchExpressions().clear();
    for (SearchBuilderConditions conditions : searchConditions)
    {
      if (conditions.isUnbalanced())
      {
        return false;
      }
      search.getSearchExpressions().add(new Search.ApplicationExpression(new NameId(conditions.getApplication().getId(),
                                                                                   conditions.getApplication().getName()),
                                                                         conditions.buildSearchTree()));
    }

    search.setSecurity(searchSecurity.getUpdatedSecurityItems());

    return true;
  }

  /**
   * Syncs the search first, ignoring whether its conditions balance, so a preview runs against the
   * current edits. It then refills the shared parameters object from the builder's parameters and
   * the search's name, description and instructions.
   */
  public SearchExecutionParameters getSearchExecutionParameters()
  {
    updateSearchValues();
    executionParameters.parseParameterDefinitions(searchBuilderParameters.createSearchParameters());
    executionParameters.setNameId(new NameId(getName()));
    executionParameters.setSearch(search);
    executionParameters.setSearchDescription(search.getDescription());
    executionParameters.setSearchInstructions(search.getSearchInstructions());
    return executionParameters;
  }


  public List<SearchBuilderConditions> getSearchConditions()
  {
    return searchConditions;
  }

  public void setSelectedConditions(SearchBuilderConditions selectedConditions)
  {
    this.selectedConditions = selectedConditions;
  }

  public SearchBuilderConditions getSelectedConditions()
  {
    return selectedConditions;
  }
  
  public int getSearchConditionsCount()
  {
    return searchConditions.size();
  }

  public void setSearchConditions(List<SearchBuilderConditions> searchConditions)
  {
    this.searchConditions = searchConditions;
  }


  public SearchBuilderParameters getSearchBuilderParameters()
  {
    return searchBuilderParameters;
  }

  public void setSearchBuilderParameters(SearchBuilderParameters searchBuilderParameters)
  {
    this.searchBuilderParameters = searchBuilderParameters;
  }

  /**
   * The creating user gets every permission; with no current user the list stays empty.
   */
  private ArrayList<Definition.Security> createSearchSecurity(SecurityMember user)
  {
    ArrayList<Definition.Security> searchSecurity = new ArrayList<Definition.Security>();

    Definition.Security security = new Definition.Security();
    if (user != null)
    {
      security.setName(user.getName());
      security.setType(SecurityMember.Type.USER);
      security.getPermissions().setAll(true);
      searchSecurity.add(security);
    }
    return searchSecurity;
  }
  
  // Collects the sections that differ between the original and the edited search.
  private Search.SectionSet getModifiedSections(Search origDefinition, Search newDefinition)
  {
    List<Search.SectionFlag> sectionFlags = new ArrayList<Search.SectionFlag>();

    for (Search.SectionFlag sectionFlag : Search.SectionFlag.values())
    {
      boolean addSection = false;
      switch (sectionFlag)
      {
        case DESCRIPTION:
          addSection = RequestUtils.sectionChanged(origDefinition.getDescription(),
                                                   newDefinition.getDescription());
          break;
        case EXPRESSIONS:
          addSection = RequestUtils.sectionChanged(origDefinition.getSearchExpressions(),
                                                   newDefinition.getSearchExpressions());
          break;
        case RESULT_COLUMNS:
          addSection = RequestUtils.sectionChanged(origDefinition.getResultColumns(),
                                                   newDefinition.getResultColumns());
          break;
        case HISTORY:
        case PERMISSIONS:
          // These sections are never reported as modified
          break;
        case NAME:
          addSection = RequestUtils.sectionChanged(origDefinition.getName(),
                                                   newDefinition.getName());
          break;
        case PARAMETERS:
          addSection = RequestUtils.sectionChanged(origDefinition.getParameterDefinitions(),
                                                   newDefinition.getParameterDefinitions());
          break;
        case PROPERTIES:
          addSection = RequestUtils.sectionChanged(origDefinition.getProperties(),
                                                   newDefinition.getProperties());
          break;
        case SECURITY:
          addSection = RequestUtils.sectionChanged(origDefinition.getSecurity(), newDefinition.getSecurity());
          break;
        default:
          throw new RuntimeException("The definition not saved because a section was not handled: " + sectionFlag.name());
      }
      if (addSection)
        sectionFlags.add(sectionFlag);
    }

    return Search.SectionSet.of(sectionFlags.toArray(new Search.SectionFlag[sectionFlags.size()]));
  }

  public SearchDisplayText getDisplayText()
  {
    return displayText;
  }

  Search getSearch()
  {
    return search;
  }

  /**
   * Reloads the current search from the server to refresh both the baseline and the working copy,
   * then returns the "*EditSearch" outcome. On failure it shows an error page and returns "",
   * which keeps the page.
   */
  public String editSearch()
  {
    try
    {
      reloadSearch(search.getId());
      return "*EditSearch";
    }
    catch (ImagingException e)
    {
      ExceptionHandler.logAndIgnoreException(e);
      String msg = getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_SEARCH");
      showMessagePageError(msg, e);
    }
    return "";
  }

}
