/*
 * Manages saved searches: creating, modifying, deleting, listing, reading and running them, in two
 * parallel forms. The plain methods report failures as ImagingException, while the Rest methods
 * turn not-found, denied and validation failures into JAX-RS exceptions. Writes follow one path:
 * validateSearchParameter, a permission check, Validation, createPersistedSearch, validateSearch,
 * prepareSearchForSave, then a DefinitionManager store or modify. Reads go through
 * getSinglePersistedSearch, which drops unrequested sections, and then getNamesForIds, which fills
 * in application and field names. Each public operation opens a timing log point and closes it in
 * a finally block, and runs are handed to SearchExecuteManager.
 */
package oracle.imaging.search;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServerErrorException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameters;
import oracle.imaging.SearchService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.Persistence;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Implementation of the SearchService.
 */
public class SearchServiceImpl extends BaseServiceImpl implements SearchService {

  private static final Application.SectionSet appSectionSet = Application.SectionSet.of(
      Application.SectionFlag.FIELDDEFINITIONS, Application.SectionFlag.NAME);

  /**
   * Stores, finds, lists and deletes the PersistedSearch definitions; every constructor builds a
   * fresh one for this instance.
   */
  private DefinitionManager<PersistedSearch> definitionManager;
  /**
   * This same instance is passed to executeManager, so any temporary change to its view ability in
   * getNamesForIds must be undone before the method returns.
   */
  private DefinitionManager<Application> appsDefinitionManager;
  private SearchServiceUtils utils;
  private SearchExecuteManager executeManager;

  /**
   * Resolved when the field is initialized, before any constructor body runs, so it is available
   * to getSinglePersistedSearch in every construction path.
   */
  private PolicyManager policyManager = PolicyManager.getInstance();

  /**
   * Builds the same collaborators as the other constructors and leaves any context setup to
   * BaseServiceImpl's no-argument constructor.
   */
  @SuppressWarnings("unused")
  public SearchServiceImpl() {
    definitionManager = new DefinitionManager<PersistedSearch>(PersistedSearch.class);
    appsDefinitionManager = new DefinitionManager<Application>(Application.class);
    // Must come after appsDefinitionManager is assigned, because executeManager keeps the
    // reference it receives here and would hold null otherwise.
    executeManager = new SearchExecuteManager(appsDefinitionManager);
    utils = new SearchServiceUtils();
  }

  /**
   * Passes the web service context to BaseServiceImpl, then builds the same four collaborators as
   * the other constructors.
   */
  public SearchServiceImpl(WebServiceContext wsContext) {
    super(wsContext);
    definitionManager = new DefinitionManager<PersistedSearch>(PersistedSearch.class);
    appsDefinitionManager = new DefinitionManager<Application>(Application.class);
    executeManager = new SearchExecuteManager(appsDefinitionManager);
    utils = new SearchServiceUtils();
  }

  /**
   * Passes existing session data to BaseServiceImpl, then builds the same collaborators in the
   * same order.
   */
  public SearchServiceImpl(SessionData sessionData) {
    super(sessionData);
    definitionManager = new DefinitionManager<PersistedSearch>(PersistedSearch.class);
    appsDefinitionManager = new DefinitionManager<Application>(Application.class);
    executeManager = new SearchExecuteManager(appsDefinitionManager);
    utils = new SearchServiceUtils();
  }

  /**
   * Create a new Search based on the Search definition supplied by the user. The name supplied in
   * the search definition must be unique.
   * 
   * @param search The user provided definition of the saved Search.
   * @param ignoreSearchSecurity Indicates to ignore the security list
   * @return The name and id of the stored saved search
   * @throws ImagingException if saved search fails the storage operation or need to be changed
   */
  public NameId createSearch(Search search, boolean ignoreSearchSecurity) throws ImagingException {

    // The log point is closed in the finally block, so timing is recorded even when validation or
    // storage throws.
    TimingLogPoint logPoint = enterServiceOperation("createSearch");

    try {
      // check and validate the search parameter
      Validation.validateSearchParameter(search);

      // The create right is checked at system level for the SEARCHES area, not per search. It runs
      // after validateSearchParameter, so a malformed search is rejected before permissions are
      // consulted.
      SystemManager systemManager = new SystemManager();
      if (!systemManager.getPermissions(SystemSecurity.SystemArea.SEARCHES).getCreate()) {
        // TCM-06002 is the same code deleteSearch raises when the per-search delete permission is
        // missing.
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }

      // get search applications
      boolean missingApplications = getSearchApplications(search);

      // Validate remaining create search fields
      Validation.validateCreateSearch(definitionManager, search, missingApplications, ignoreSearchSecurity);

      // Create the persisted search to store
      PersistedSearch persistedSearch = utils.createPersistedSearch(search);

      // validate the search with the applications
      Validation.validateSearch(persistedSearch);

      // prepareSearchForSave is applied only after validateSearch has passed, so the stored form
      // is always one that validated. The ignoreSearchSecurity flag is passed through unchanged.
      NameId searchNameId = definitionManager.storeDefinitionIgnoreSecurity(utils.prepareSearchForSave(persistedSearch),
          null, ignoreSearchSecurity);

      // Writes the id assigned by the store back into the caller's Search, so the caller's object
      // carries the stored id after the call returns.
      search.setId(searchNameId.getId());

      return searchNameId;

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Create a new Search based on the Search definition supplied by the user. The name supplied in
   * the search definition must be unique.
   * 
   * @param search The user provided definition of the saved Search.
   * @return The name and id of the stored saved search
   * @throws ImagingException if saved search fails the storage operation or need to be changed
   */
  public NameId createSearch(Search search) throws ImagingException {
    // Uses ignoreSearchSecurity = false, so this entry point always enforces the security list
    // during validation and storage.
    return createSearch(search, false);
  }

  /**
   * Delete the saved Search identified by the supplied NameId
   * 
   * @param nameId The NameId that identifies the saved to delete from the save search repository
   * 
   * @throws ImagingException If delete fails to complete or the current user is not authorized to
   *           delete the search
   */
  public void deleteSearch(NameId nameId) throws ImagingException {

    // em starts as null so the finally block can hand it to closeEntityManager whether or not
    // validation failed before it was opened.
    TimingLogPoint logPoint = enterServiceOperation("deleteSearch");
    EntityManager em = null;
    try {
      DefinitionManager.validateNameId(nameId);

      // The same EntityManager is used for both the lookup and the delete, so the entity being
      // removed is the one that was found and checked.
      em = definitionManager.openEntityManager();
      // Retrieve the PersistedSearch object from the session of the supplied name
      PersistedSearch search = definitionManager.findDefinition(em, nameId, false);

      // A missing search raises TCM-00026, the code this class uses whenever a definition cannot
      // be found.
      if (search == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
      }

      // Check delete is allowed
      if (!search.getPermissions().getDelete()) {
        // Deletion is checked against the permissions held on the search itself, unlike creation,
        // which uses the system-level SEARCHES right.
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
      }

      // If we get here the Definition is deletable
      definitionManager.deleteDefinition(em, search);

    } catch (DatabaseException excp) {

      // Database failures and JPA persistence failures are both rewrapped as TCM-00777 and keep
      // the original exception as the cause. ImagingExceptions thrown above are neither type, so
      // they pass through as they are.
      throw new ImagingException(SessionContext.getUserLocale(), excp, "TCM-00777", new String[0]);

    } catch (PersistenceException excp) {

      throw new ImagingException(SessionContext.getUserLocale(), excp, "TCM-00777", new String[0]);

    } finally {

      definitionManager.closeEntityManager(em);

      exitServiceOperation(logPoint);
    }

  }

  /**
   * REST counterpart of executeSavedSearch. It differs only in raising NotFoundException with the
   * localized DEFINITION_NOT_FOUND message when the search is absent, and in using REST timing
   * calls.
   */
  public Search.ResultSet executeRestSavedSearch(NameId nameId, List<SearchArgument> searchArguments) throws ImagingException, NotFoundException {
    TimingLogPoint logPoint = enterRestServiceOperation("executeRestSavedSearch");

    try {
      Validation.validateSearchNameId(nameId);

      // Loads only the sections needed to run the search. History and security are left out, so
      // getSinglePersistedSearch does not load them.
      Search.SectionSet sectionSet = Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS, Search.SectionFlag.PROPERTIES,
          Search.SectionFlag.PARAMETERS, Search.SectionFlag.EXPRESSIONS);

      PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, sectionSet);

      if (persistedSearch == null) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] { "Search" });
        throw new NotFoundException(exMessage);
      }

      // The arguments are passed through unchanged; matching them to the search's parameters
      // happens inside executeManager.
      return executeManager.executeSearch(persistedSearch, searchArguments);
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * Execute a Saved Search by NameId or Search Argument.
   * 
   * <p>
   * The user must be authorized to execute the search (see <i>Search Execute Security</i> above).
   * Additionally, any custom agents and callbacks specified in the search must be registered agents
   * and callbacks.
   * <p>
   * Result Set: In order to execute the saved search by name, one of the Result Set sections must
   * reference the Saved Search by Name and its Status must be Saved. In either case, the user must
   * have <b>Read</b> access to any referenced executable routines.
   * 
   * <p>
   * Arguments : The value Arguments must contain values either for all parameters for a Save Saved
   * Search or all run time parameters for an unsaved Saved Search, in which case the Run Time
   * parameters must be the same as the Saved Search being executed.
   * 
   * @param nameId saved search nameId
   * @param searchArguments A list of Search Arguments that match search parameters that may affect
   *          query execution.
   * 
   * @return The ResultSet for the search execution.
   * @throws ImagingException When saved search is invalid or not found.
   */
  public Search.ResultSet executeSavedSearch(NameId nameId, List<SearchArgument> searchArguments) throws ImagingException {

    // Runs a stored search exactly as saved. No merging with caller input happens here, only
    // argument binding in executeManager.
    TimingLogPoint logPoint = enterServiceOperation("executeSavedSearch");

    try {

      Validation.validateSearchNameId(nameId);

      Search.SectionSet sectionSet = Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS, Search.SectionFlag.PROPERTIES,
          Search.SectionFlag.PARAMETERS, Search.SectionFlag.EXPRESSIONS);

      PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, sectionSet);

      if (persistedSearch == null) {
        // Unlike deleteSearch, the message receives the requested name as its argument.
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] { nameId.getName() });
      }

      return executeManager.executeSearch(persistedSearch, searchArguments);

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Execute a Saved Search by Search Argument.
   * 
   * <p>
   * The user must be authorized to execute the search (see <i>Search Execute Security</i> above).
   * Additionally, any custom agents and callbacks specified in the search must be registered agents
   * and callbacks. Usage of non registered agents or callbacks in the requested Result Set will
   * cause an ImagingException return indicating a validation problem.
   * <p>
   * Result Set: The Result Set specified must be either complete or reference via Saved Search By
   * Name a saved search with a status of Saved. In either case, the user must have read access to
   * any referenced executable routines.
   * 
   * <p>
   * Arguments : The value arguments must contain values either for all parameters for a Save Saved
   * Search or all run time parameters for an unsaved Saved Search, in which case the Run Time
   * parameters must be the same as the Saved Search being executed.
   * 
   * @param search The Search object that define the query attributes and the Type of Result Set
   *          requested.
   * @param searchArguments A list of search arguments that match search parameters that may affect
   *          query execution.
   * @return The ResultSet for the search execution.
   * @throws ImagingException When search is invalid.
   */
  public Search.ResultSet executeSearch(Search search, List<SearchArgument> searchArguments) throws ImagingException {
    // Runs an ad hoc search without storing it, using the same validation and preparation steps
    // that creation uses.
    TimingLogPoint logPoint = enterServiceOperation("executeSearch");

    try {

      Validation.validateSearchParameter(search);

      // Validate search parameter
      Validation.validateSearch(search, getSearchApplications(search));

      // find the existing saved search with the same name just for result column
      // section set. Others will be anyway fine
      PersistedSearch persistedSearch = null;
      // Only when the caller omits result columns does this look up a stored search by the
      // caller's id and name. If one is found, the stored definition is run in place of the
      // caller's. Example: a search named X with id 5 and no result columns, matching a saved X,
      // runs the saved X's columns, properties, parameters and expressions, not the caller's.
      if (search.getResultColumns() == null) {
        persistedSearch = getSinglePersistedSearch(new NameId(search.getId(), search.getName()), Search.SectionSet.of(Search.SectionFlag.RESULT_COLUMNS, Search.SectionFlag.PROPERTIES, Search.SectionFlag.PARAMETERS, Search.SectionFlag.EXPRESSIONS));
      }

      // persistedSearch will be null if result columns were supplied or no saved search with the same name was found
      if (persistedSearch == null) {
        // The caller's own definition is validated and then converted from a copy, so
        // createPersistedSearch never changes the object the caller passed in.
        Validation.validateExecuteSearch(search);
        persistedSearch = utils.createPersistedSearch(CopySearch(search));
      } else {
        // The stored definition is the one that will run, so it is the one checked for
        // executability.
        Validation.validateExecuteSearch(persistedSearch);
      }

      // Prepare the persisted search for execution
      persistedSearch = utils.prepareSearchForSave(persistedSearch);

      // validate the search
      Validation.validateSearch(persistedSearch);

      return executeManager.executeSearch(persistedSearch, searchArguments);

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Retrieve the detailed saved search definition for the specified saved search.
   * 
   * @param nameId The NameId of the saved search for which the saved search definition information
   *          is required.
   * @param sectionSet One or more saved search definition sections. A section set of ALL retrieves
   *          all of the definition sections. A section set of NAME_ONLY does not require any
   *          definition sections to be retrieved as all the required values are provided via the
   *          in-parameter NAME and output-parameter ID.
   * 
   * @return Detailed saved search definition for the requested saved search and definition
   *         sections.
   * @throws ImagingException If unable to retrieve any of the requested definition sections or the
   *           saved search does not exist.
   */
  public Search getSearch(NameId nameId, Search.SectionSet sectionSet) throws ImagingException {
    // Unlike getSearches, a missing search here is an error rather than being skipped.
    TimingLogPoint logPoint = enterServiceOperation("getSearch");
    try {

      DefinitionManager.validateNameId(nameId);
      // Called with false here and in the other read methods, and with true in modifySearch and
      // modifyRestSearch.
      Validation.validateSectionSet(sectionSet, false);

      // Returns null when absent; the result already has names filled in and is trimmed to
      // sectionSet.
      Search search = getSingleSearch(nameId, sectionSet);

      if (search == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] { nameId.getName() });
      }

      return search;

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Retrieve the detailed search definition for each of the specified searches.
   * 
   * @param nameIds A list of NameIds whose detailed search definition information is required.
   * @param sectionSet One or more search definition sections. A section set of ALL retrieves all of
   *          the definition sections. A section set of NAME_ONLY does not require any definition
   *          sections to be retrieved as all the required values are provided via the in-parameter
   *          NAME and output-parameter ID.
   * 
   * @return The detailed definitions for the requested searches and definition sections.
   * 
   * @throws ImagingException If unable to retrieve any of the requested search definitions and the
   *           sections requested and the search definition exists. If no sections are returned for
   *           a search that is considered valid but not found. If any of the nameIds are missing or
   *           invalid.
   */
  public List<Search> getSearches(List<NameId> nameIds, Search.SectionSet sectionSet) throws ImagingException {

    // Fetches each requested search one at a time, each with its own EntityManager inside
    // getSinglePersistedSearch.
    TimingLogPoint logPoint = enterServiceOperation("getSearches");

    try {
      DefinitionManager.validateNameIds(nameIds);

      Validation.validateSectionSet(sectionSet, false);

      List<Search> searchList = new ArrayList<Search>();

      // get all the searches
      for (NameId nameId : nameIds) {
        // Names that are not found are silently skipped, so the result can be shorter than the
        // input but keeps the input order. Example: three NameIds with the middle one missing
        // return two searches, first and third.
        Search search = getSingleSearch(nameId, sectionSet);
        if (search != null) {
          searchList.add(search);
        }
      }
      return searchList;
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Return the set of model parameters and Run Time parameters required for the specific saved
   * search.
   * 
   * <p>
   * <b>Authorization Requirements</b>
   * 
   * <p>
   * None. Note that to retrieve the actual definition for any Executable Routine referenced by the
   * Parameter Definitions, the user must have Read access to that routine.
   * 
   * @param nameId The NameId of the requested saved search from which the model parameters and Run
   *          Time Parameters are extracted.
   * 
   * @return A list of Probable and Possible model parameters and a list of Temporary Run Time
   *         Parameters from the saved search requested.
   * @throws ImagingException if internal service error Invalid Request
   */
  public SearchParameters getSearchParameters(NameId nameId) throws ImagingException {

    // Returns only the parameter information of a stored search, built from a trimmed
    // PersistedSearch.
    TimingLogPoint logPoint = enterServiceOperation("getSearchParameters");

    try {
      // Validate the supplied NameId
      ServerUtils.isValidRequestNameId(nameId);

      // Retrieve the persisted search and Properties, Parameters and name sections
      PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, Search.SectionSet.of(Search.SectionFlag.PROPERTIES,
          Search.SectionFlag.NAME, Search.SectionFlag.PARAMETERS));

      // Check the search exists
      if (persistedSearch == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] { nameId.getName() });
      }

      // Parameter names must be filled in before the SearchParameters constructor reads them from
      // the persisted search.
      utils.updateSearchParameterNames(persistedSearch);

      // Construct SearchParameters object from the parameters information
      // found in the PersistedSearch.getProperties
      SearchParameters searchParameters = new SearchParameters(persistedSearch);

      return searchParameters;

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Return the set of model parameters and Run Time parameters required for the specific saved
   * search.
   * 
   * <p>
   * <b>Authorization Requirements</b>
   * 
   * <p>
   * None. Note that to retrieve the actual definition for any Executable Routine referenced by the
   * Parameter Definitions, the user must have Read access to that routine.
   * 
   * @param nameId The NameId of the requested saved search from which the model parameters and Run
   *          Time Parameters are extracted.
   * 
   * @return A list of Probable and Possible model parameters and a list of Temporary Run Time
   *         Parameters from the saved search requested.
   * @throws ImagingException if internal service error Invalid Request
   * @throws NotFoundException if requested nameId is not found
   */
  public SearchParameters getRestSearchParameters(NameId nameId) throws ImagingException, NotFoundException {

    // REST counterpart of getSearchParameters; only the not-found handling and the timing calls
    // differ.
    TimingLogPoint logPoint = enterRestServiceOperation("getRestSearchParameters");

    try {
      // Validate the supplied NameId
      ServerUtils.isValidRequestNameId(nameId);

      // Retrieve the persisted search and Properties, Parameters and name sections
      PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, Search.SectionSet.of(Search.SectionFlag.PROPERTIES,
          Search.SectionFlag.NAME, Search.SectionFlag.PARAMETERS));

      // Check the search exists
      if (persistedSearch == null) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] { "Search" });
        // NotFoundException is a JAX-RS runtime exception, so it propagates through the finally
        // block without being declared or wrapped.
        throw new NotFoundException(exMessage);
      }

      utils.updateSearchParameterNames(persistedSearch);

      // Construct SearchParameters object from the parameters information
      // found in the PersistedSearch.getProperties
      SearchParameters searchParameters = new SearchParameters(persistedSearch);

      return searchParameters;

    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * List the saved searches available from the Saved Repository.
   * 
   * @return Returns a list of searches.
   * @throws ImagingException If list operation fails.
   */
  @Override
  public List<NameId> listSearches(Search.Ability ability) throws ImagingException {

    // Returns whatever definitionManager lists under the requested ability, with no further
    // filtering.
    TimingLogPoint logPoint = enterServiceOperation("listSearches");

    try {
      List<NameId> list = null;

      // Converts between the two Ability enums by constant name, so every Search.Ability constant
      // needs a DefinitionManager.Ability constant with the same name. A missing counterpart makes
      // valueOf throw IllegalArgumentException, and a null ability throws NullPointerException.
      list = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));

      return list;
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * List the saved searches available from the Saved Repository.
   * 
   * @return Returns a list of searches.
   * @throws ImagingException If list operation fails.
   */
  public List<NameId> listRestSearches(Search.Ability ability) throws ImagingException {

    // Same listing as listSearches, under REST timing; getRestSearches calls it inside its own
    // REST operation, so the two timing scopes nest.
    TimingLogPoint logPoint = enterRestServiceOperation("listRestSearches");

    try {
      List<NameId> list = null;

      list = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));

      return list;
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * Modify one or more of the sections of a saved search definition. The nameId property of
   * search identifies the saved search to be modified. The updated sections of search are
   * used to replace existing sections of the persisted search. All other sections remain unchanged
   * unless alterations are required from updates to other sections. A search definition can not be
   * marked read-only.
   * 
   * @param search Provider the definition of the updated sections of the Search.
   * @param sectionSet The sections of the saved Search persisted to the repository that are to be
   *          updated from the corresponding sections of the Search definition provided.
   * @throws ImagingException If unable to update and store any one or more sections of the saved
   *           search definition.
   */
  public void modifySearch(Search search, Search.SectionSet sectionSet) throws ImagingException {

    // Replaces only the sections named in sectionSet; the others are taken from the stored
    // definition before the whole result is validated again and saved.
    TimingLogPoint logPoint = enterServiceOperation("modifySearch");

    try {
      Validation.validateSearchParameter(search);
      Validation.validateSectionSet(sectionSet, true);

      // The stored version is found by the caller's own name and id, which is why an unknown
      // search is rejected before any merge.
      PersistedSearch existingSearch = definitionManager.retrieveDefinition(search.toNameId(), true);

      // Check the saved search exists
      if (existingSearch == null) {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] { search.getName() });
      }

      // The merge produces a complete Search: sections listed in sectionSet come from the caller
      // and the rest from existingSearch.
      Search updatedSearch = SearchServiceUtils.mergeSections(search, existingSearch, sectionSet);

      // get search applications
      boolean missingApplications = getSearchApplications(updatedSearch);

      // Receives both versions so the checks can compare the stored definition with the merged
      // one.
      Validation.validateModifySearch(definitionManager, sectionSet, existingSearch, updatedSearch,
          missingApplications);

      PersistedSearch updatedPersistedSearch = utils.createPersistedSearch(updatedSearch);

      // validated modified search
      Validation.validateSearch(updatedPersistedSearch);

      // Mirrors the create path: validate the persisted form first, then prepare it and hand it to
      // modifyDefinition.
      definitionManager.modifyDefinition(utils.prepareSearchForSave(updatedPersistedSearch), null);

    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Exposes the import-modify validation with this instance's definitionManager and records it as
   * a timed service operation; it neither reads nor stores a search itself.
   */
  public void validateImportSearchModify(Search search, boolean missingApplication,
      Search.SectionSet sectionSet) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("validateImportSearchModify");

    try {
      Validation.validateImportSearchModify(definitionManager, search, missingApplication, sectionSet);
    } finally {
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Shared by getSearch, getSearches, getRestSearches and getRestSearch; returns null when the
   * search does not exist so each caller can choose its own error.
   */
  private Search getSingleSearch(NameId nameId, Search.SectionSet sectionSet) throws ImagingException {
    Search search = null;

    PersistedSearch persistedSearch = getSinglePersistedSearch(nameId, sectionSet);
    if (persistedSearch != null) {
      // getNamesForIds changes and returns the same object, and getSearch(sectionSet) then builds
      // the public view limited to the requested sections.
      search = getNamesForIds(persistedSearch).getSearch(sectionSet);
    }
    return search;
  }

  /**
   * Returns the same SearchServiceUtils instance this service uses internally.
   */
  public SearchServiceUtils getSearchServiceUtils() {
    return utils;
  }

  /**
   * Loads one stored search, keeps only the requested sections, and returns null when it does not
   * exist. Persistence failures become TCM-00777.
   */
  private PersistedSearch getSinglePersistedSearch(NameId nameId, Search.SectionSet sectionSet) throws ImagingException {

    TimingLogPoint lp = logger.entering(this.getClass(), "getSinglePersistedSearch");

    try {
      PersistedSearch returnSearch = null;
      // History and security are loaded only when requested, so reads that do not ask for them
      // skip that work.
      boolean loadHistory = sectionSet.contains(Search.SectionFlag.HISTORY);
      boolean loadSecurity = sectionSet.contains(Search.SectionFlag.SECURITY);

      // The EntityManager is local and closed in the inner finally, before the result is returned
      // or the outer catches rewrap any failure.
      EntityManager em = null;
      try {
        em = definitionManager.openEntityManager();

        // Retrieve the persisted search from the repository
        PersistedSearch persistedSearch = definitionManager.retrieveDefinition(em, nameId, loadSecurity, loadHistory);

        if (persistedSearch != null) {
          // Remove the sections that were not requested
          returnSearch = SearchServiceUtils.removeSections(persistedSearch, sectionSet);

          if (sectionSet.contains(Search.SectionFlag.SECURITY)) {
            List<Definition.Security> securityList = returnSearch.getSecurity();
            // Security entries go through the policy manager and are set back on the search before
            // it leaves this method.
            policyManager.ensureSecurityItems(securityList);
            returnSearch.setSecurity(securityList);
          }
        } else {
          // Absence is only logged at FINER; turning it into an ImagingException or
          // NotFoundException is left to the caller.
          logger.log(Level.FINER, "NameId {0}, not found.", nameId.toString());
        }

      } finally {
        definitionManager.closeEntityManager(em);
      }

      return returnSearch;
    } catch (DatabaseException excp) {

      throw new ImagingException(SessionContext.getUserLocale(), excp, "TCM-00777", new String[0]);

    } catch (PersistenceException excp) {

      throw new ImagingException(SessionContext.getUserLocale(), excp, "TCM-00777", new String[0]);

    } finally {
      logger.exiting(lp);
    }
  }

  /**
   * Fills in names for the ids in result columns, search expressions and parameters, changing the
   * given search in place and returning it.
   */
  private PersistedSearch getNamesForIds(PersistedSearch search) throws ImagingException {

    if (search.getResultColumns() != null) {

      // Temporarily override the ability so we see ALL existing applications
      DefinitionManager.Ability originalAbility = appsDefinitionManager.getViewAbility();
      // Switches to SYSTEM_VIEW so names resolve even for applications the current user cannot
      // view. The finally block restores the original ability whether the loop finishes or throws.
      appsDefinitionManager.setViewAbility(DefinitionManager.Ability.SYSTEM_VIEW);
      try {
        for (Search.ResultColumn resultColumn : search.getResultColumns()) {
          for (Search.SelectedField selectedField : resultColumn.getSelectedFields()) {
            Application app = appsDefinitionManager.findDefinition(selectedField.getApplicationId());
            // One unresolvable application stops the whole read with TCM-00026. An unknown field,
            // by contrast, just leaves its name unset.
            if (app == null) {
              throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
            }
            selectedField.getApplicationId().setName(app.getName());

            Application.FieldDefinition field = SearchBuilder.findFieldDefinition(app, selectedField.getFieldId());
            if (field != null) {
              selectedField.getFieldId().setName(field.getName());
            }
          }
        }
      } finally {
        // restore the original application view ability
        appsDefinitionManager.setViewAbility(originalAbility);
      }
    }

    // Each application expression is resolved on its own, and each call raises and restores the
    // view ability separately.
    if (search.getSearchExpressions() != null) {
      // get the search expression logic
      for (Search.ApplicationExpression appTree : search.getSearchExpressions()) {
        // get the field and application names then return
        getConditionsNamesAndIds(appTree);
      }
    }

    // fill in names
    utils.updateSearchParameterNames(search);

    return search;
  }

  /**
   * This method assigns the names specified to the node that is passed in
   * 
   * @param appTree application expression to get the names of
   */
  private void getConditionsNamesAndIds(Search.ApplicationExpression appTree) throws ImagingException {
    // A null expression is ignored; otherwise the application is resolved under SYSTEM_VIEW and
    // the ability is restored in finally.
    if (appTree != null) {
      // Temporarily override the ability so we see ALL existing applications
      DefinitionManager.Ability originalAbility = appsDefinitionManager.getViewAbility();
      appsDefinitionManager.setViewAbility(DefinitionManager.Ability.SYSTEM_VIEW);
      try {
        // Find the application and set the names in the condition
        Application app = appsDefinitionManager.findDefinition(appTree.getApplicationId());
        if (app == null) {
          // Same TCM-00026 failure as for result columns: a missing application aborts the whole
          // name lookup.
          throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[0]);
        }

        appTree.getApplicationId().setName(app.getName());

        // The resolved Application is passed down so every condition in this tree looks up fields
        // in that one application.
        getConditionsNamesAndIds(app, appTree.getSearchTree());

      } finally {
        // restore view ability
        appsDefinitionManager.setViewAbility(originalAbility);
      }
    }
  }

  /**
   * Walks the expression tree depth first, left operand before right; leaves are treated as
   * Conditions and null subtrees are ignored.
   */
  private void getConditionsNamesAndIds(Application app, Search.Node tree) {
    if (tree != null) {
      if (tree.isLeaf()) {
        // Relies on every leaf node being a Search.Condition; any other leaf type would throw
        // ClassCastException here.
        Search.Condition condition = (Search.Condition) tree;

        // get the name of the field
        Application.FieldDefinition field = SearchBuilder.findFieldDefinition(app, condition.getFieldDefinition());
        if (field != null) {
          NameId conditionNameId = condition.getFieldDefinition();

          // fill in a missing name or id from the field definition
          if (conditionNameId.getName() == null) {
            conditionNameId.setName(field.getName());
          }

          // An id of 0 is treated as unset and replaced with the id of the matched field
          // definition.
          if (conditionNameId.getId() == 0) {
            conditionNameId.setId(field.getId());
          }

          condition.setFieldDefinition(conditionNameId);
        }
      } else {
        getConditionsNamesAndIds(app, tree.getLeftOperand());
        getConditionsNamesAndIds(app, tree.getRightOperand());
      }
    }
  }

  /**
   * Converts the search to XML and parses the result back into a Search, so the steps after it
   * work on the parsed object rather than on the caller's instance.
   */
  private Search CopySearch(Search search) throws ImagingException {
    // make a copy of the search object so the Ids won't change
    return (Search) Persistence.xmlToObj(Persistence.objToXml(search), Search.class);
  }

  /**
   * Runs create validation with this instance's definitionManager, without opening a timed service
   * operation.
   */
  public void validateCreateSearch(Search search, boolean missingApplications, boolean ignoreSecurity) throws ImagingException {
    Validation.validateCreateSearch(definitionManager, search, missingApplications, ignoreSecurity);
  }

  /**
   * Only inspects the search expressions: it returns true when they are null or empty and false
   * otherwise. Example: a null list gives true, and a list with one expression gives false.
   */
  private boolean getSearchApplications(Search search) {
    // get search applications
    boolean missingApplication = true;
    List<Search.ApplicationExpression> appExpressions = search.getSearchExpressions();
    if (appExpressions != null && appExpressions.size() > 0) {
      missingApplication = false;
    }
    return missingApplication;
  }

  /**
   * List the saved searches available from the Saved Repository that matches the nameds and
   * abilities
   * 
   * @return List<Search> Returns a list of searches
   * @throws ImagingException If list operation fails
   * @throws BadRequestException If search nameIds is null or empty
   */
  public List<Search> getRestSearches(List<NameId> searchNameIds, Search.SectionSet sectionSet, Search.Ability ability) throws ImagingException, BadRequestException {
    // Lists every search visible under the given ability first, then loads full definitions only
    // for those the request selects.
    TimingLogPoint logPoint = enterRestServiceOperation("getRestSearches");
    try {
      List<NameId> repoNameIds = listRestSearches(ability);
      try {
        // Any ImagingException from name validation becomes a BadRequestException built from
        // INVALID_QUERY_ATTRIBUTE, with the supplied list and "name" as message arguments.
        DefinitionManager.validateNameIds(searchNameIds);
      } catch (ImagingException ex) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", new Object[] { searchNameIds, "name" });
        throw new BadRequestException(exMessage);
      }
      Validation.validateSectionSet(sectionSet, false);

      List<Search> searchList = new ArrayList<Search>();

      // Only names are compared with the repository listing; the ids in the request play no part
      // in the match.
      List<String> searchNameIdsNames = new ArrayList<>();
      for (NameId nameId : searchNameIds) {
        searchNameIdsNames.add(nameId.getName());
      }

      // get searches
      for (NameId nameId : repoNameIds) {
        // When no names were requested, every search in the listing is loaded, and any that cannot
        // be loaded are skipped.
        if (searchNameIdsNames.isEmpty()) {
          Search search = getSingleSearch(nameId, sectionSet);
          if (search != null) {
            searchList.add(search);
          }
        } else {
          // Requested names missing from the listing are dropped silently, and results follow the
          // listing's order, not the request's. Example: a request for [B, Z] against a listing of
          // [A, B, C] returns only B.
          if (!searchNameIdsNames.isEmpty() && searchNameIdsNames.contains(nameId.getName())) {
            Search search = getSingleSearch(nameId, sectionSet);
            if (search != null) {
              searchList.add(search);
            }
          }
        }
      }
      return searchList;
    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * Retrieve the detailed saved search definition for the specified saved search.
   * 
   * @param searchNameId  The NameId of the saved search for which the saved search definition information is required.
   * @param sectionSet  One or more saved search definition sections.  A section set of ALL retrieves all of the definition
   *  sections. A section set of NAME_ONLY does not require any definition sections to be retrieved as all the required values
   *  are provided via the in-parameter NAME and output-parameter ID.
   *  
   * @return Detailed saved search definition for the requested saved search and definition sections.
   * @throws ImagingException If unable to retrieve any of the requested definition sections or the saved search does not
   *  exist.
   */
  public Search getRestSearch(NameId searchNameId, Search.SectionSet sectionSet) throws ImagingException, NotFoundException {

    // REST counterpart of getSearch; an absent search becomes NotFoundException with the localized
    // DEFINITION_NOT_FOUND message.
    TimingLogPoint logPoint = enterRestServiceOperation("getRestSearch");

    try {

      DefinitionManager.validateNameId(searchNameId);
      Validation.validateSectionSet(sectionSet, false);
      Search search = getSingleSearch(searchNameId, sectionSet);

      if (search == null) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] { "Search" });
        throw new NotFoundException(exMessage);
      }
      return search;

    } finally {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * Delete the saved Search identified by the supplied NameId
   * 
   * @param nameId The NameId that identifies the saved to delete from the save search repository
   * @param userName The current auth username
   * @throws ImagingException If delete fails to complete or the current user is not authorized to
   *           delete the search
   * @throws NotFoundException If the saved Search identified by the NameId doesn't exist
   * @throws ForbiddenException If the user identified by the userName is not authorized to delete the saved search
   */
  public void deleteRestSearch(NameId nameId, String userName) throws ImagingException, NotFoundException, ForbiddenException {

    // REST counterpart of deleteSearch with the same EntityManager handling. NotFoundException and
    // ForbiddenException pass through the DatabaseException and PersistenceException catches
    // unchanged.
    TimingLogPoint logPoint = enterRestServiceOperation("deleteRestSearch");
    EntityManager em = null;
    try {
      DefinitionManager.validateNameId(nameId);

      em = definitionManager.openEntityManager();
      // Retrieve the PersistedSearch object from the session of the supplied name
      PersistedSearch search = definitionManager.findDefinition(em, nameId, false);

      if (search == null) {
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] { "Search" });
        throw new NotFoundException(exMessage);
      }

      // Check delete is allowed
      if (!search.getPermissions().getDelete()) {
        // userName appears only in the message; the decision itself comes from the search's own
        // permissions.
        String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[] { userName });
        throw new ForbiddenException(exMessage);
      }

      // If we get here the Definition is deletable
      definitionManager.deleteDefinition(em, search);

    } catch (DatabaseException excp) {

      throw new ImagingException(SessionContext.getUserLocale(), excp, "TCM-00777", new String[0]);

    } catch (PersistenceException excp) {

      throw new ImagingException(SessionContext.getUserLocale(), excp, "TCM-00777", new String[0]);

    } finally {
      definitionManager.closeEntityManager(em);

      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * REST counterpart of createSearch. Security is always enforced, a missing create right becomes
   * ForbiddenException, and a ValidationException from any step becomes
   * InternalServerErrorException.
   */
  public NameId createRestSearch(Search search, boolean preserveDefId, String userName) throws ImagingException, ForbiddenException,
        ServerErrorException {

      TimingLogPoint logPoint = enterRestServiceOperation("createRestSearch");
      // Always false, so REST creation never bypasses the search security list.
      boolean ignoreSearchSecurity = false;
      try {
          // check and validate the search parameter
          Validation.validateSearchParameter(search);

          SystemManager systemManager = new SystemManager();
          // The same system-level SEARCHES create check as createSearch, reported as a
          // ForbiddenException naming userName.
          if (!systemManager.getPermissions(SystemSecurity.SystemArea.SEARCHES).getCreate()) {
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[] { userName });
            throw new ForbiddenException(exMessage);
          }

          // get search applications
          boolean missingApplications = getSearchApplications(search);

          // Validate remaining create search fields
          Validation.validateCreateSearch(definitionManager, search, missingApplications, ignoreSearchSecurity);

          // Create the persisted search to store
          PersistedSearch persistedSearch = utils.createPersistedSearch(search);

          // validated create search
          Validation.validateSearch(persistedSearch);

          NameId searchNameId = definitionManager.storeDefinitionIgnoreSecurity(utils.prepareSearchForSave(persistedSearch),
                  null, ignoreSearchSecurity);

          // As in createSearch, the assigned id is written back into the caller's Search object.
          search.setId(searchNameId.getId());

          return searchNameId;

        } catch (ValidationException e) {
          // The response text is the localized DEFINITION_CREATE_FAILURE_MESSAGE directly followed
          // by the validation's own localized message; exceptions of other types propagate
          // unchanged.
          String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] { "Search" });
          String valExMessage = e.getLocalizedMessage();
          throw new InternalServerErrorException(exMessage + valExMessage);
      } finally {
          exitRestServiceOperation(logPoint);
      }
  }

  /**
   * REST counterpart of modifySearch: the same merge, validation and save path, with absence
   * raised as NotFoundException.
   */
  public void modifyRestSearch(Search search, Search.SectionSet sectionSet) throws ImagingException, NotFoundException,
        ServerErrorException {
    TimingLogPoint logPoint = enterRestServiceOperation("modifyRestSearch");

    try {
        Validation.validateSearchParameter(search);
        Validation.validateSectionSet(sectionSet, true);

        PersistedSearch existingSearch = definitionManager.retrieveDefinition(search.toNameId(), true);
        // Check the saved search exists
        if (existingSearch == null) {
          String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] { "Search" });
          throw new NotFoundException(exMessage);
        }

        Search updatedSearch = SearchServiceUtils.mergeSections(search, existingSearch, sectionSet);

        // get search applications
        boolean missingApplications = getSearchApplications(updatedSearch);

        Validation.validateModifySearch(definitionManager, sectionSet, existingSearch, updatedSearch,
                missingApplications);

        PersistedSearch updatedPersistedSearch = utils.createPersistedSearch(updatedSearch);

        // validated modify search
        Validation.validateSearch(updatedPersistedSearch);
        definitionManager.modifyDefinition(utils.prepareSearchForSave(updatedPersistedSearch), null);
    } catch (ValidationException e) {
      // Uses the same DEFINITION_CREATE_FAILURE_MESSAGE key and concatenation as createRestSearch
      // for validation failures.
      String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] { "Search" });
      String valExMessage = e.getLocalizedMessage();
      throw new InternalServerErrorException(exMessage + valExMessage);
    } finally {
          exitRestServiceOperation(logPoint);
      }
  }

}
