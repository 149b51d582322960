/*
 * Turns document requests into content server service calls made through RIDC data binders, and
 * turns the response rows back into Revision, Link, Attachment and Rendition models. A
 * DocumentQuery first passes through validateQuery, which normalizes it in place and rejects bad
 * combinations. It then goes either to performBrowseChildrenQuery, which hands off to
 * FolderManager.Query, or to performSearchDescendantsQuery, which builds a universal query for
 * GET_SEARCH_RESULTS or asks for a workflow queue listing. Every result row is converted by
 * constructRevision and wrapped by constructLink or getWrapperLink. Sort field lists are kept in a
 * shared cache and doc type labels in the session cache, while the singleton itself holds no
 * mutable state.
 */
package oracle.wcc.adf.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.model.util.UnmodifiableHashMap;
import oracle.wcc.adf.model.util.UqlExpressionBuilder;

/**
 * Internal class for managing documents.
 */
public class DocumentManager extends AbstractManager
{
  /** The set of Service fields that should be sorted in descending direction by default. */
  private static final Set<String> DESCENDING_DIRECTION_SORT_FIELDS;

  static {
    // Date fields whose default direction is descending, so the newest items come first when the
    // search sort list is built from server options; every other sortable field defaults to
    // ascending. Membership is an exact, case-sensitive match on the service field name, so
    // "dInDate" matches but "Revisions.dInDate" does not.
    HashSet<String> set = new HashSet<String>(Arrays.asList("dCreateDate", "dInDate",
        "dReleaseDate", "dDocCreatedDate", "dDocLastModifiedDate"));
    // Published unmodifiable because every caller of getAvailableSortFields reads this static set,
    // and it must not change after class initialization.
    DESCENDING_DIRECTION_SORT_FIELDS = Collections.unmodifiableSet(set);
  }

  /** The list of preferred field names to be sorted, in order of preference. */
  private static final List<String> PREFERRED_SORT_FIELDS;

  static {
    // Order is significant: getAvailableSortField walks these names front to back and takes the
    // first one that is also available. With only dDocTitle and dInDate available, dDocTitle wins
    // because it appears earlier in this array.
    String[] fieldNames = {
      "dOriginalName", "fItemName", "dDocTitle",
      "dInDate", "dReleaseDate", "dCreateDate",
      "dDocLastModifiedDate", "dDocCreatedDate"
    };
    List<String> list = Arrays.asList(fieldNames);
    // getAvailableSortField tests a list against this constant by identity to tell that the
    // fallback pass has already run, so the constant has to be used as is and never copied.
    PREFERRED_SORT_FIELDS = Collections.unmodifiableList(list);
  }

  /** The logger. */
  private static final WccLogger s_Logger = WccLogger.getLogger();

  /** The singleton instance. */
  private static final DocumentManager s_Instance = new DocumentManager();

  /**
   * Gets the singleton instance.
   *
   * @return  The singleton instance.
   */
  public static final DocumentManager getInstance()
  {
    return s_Instance;
  }

  // Private constructor.
  private DocumentManager()
  {
  }

  /**
   * Performs the query described by the specified document query.
   *
   * @param documentQuery  The document query.
   *
   * @throws NullPointerException  If documentQuery is null.
   */
  public void query(DocumentQuery documentQuery)
  {
    // Checked before any instance lookup, so a null query fails at once and the message names the
    // argument.
    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }
    // The query may carry several candidate instance names, and getWccInstance resolves them to
    // one instance; here its name is used only for logging.
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#query ", wccInstanceName);
    // Validation has to come before execution. It trims the search text, rejects illegal mode,
    // folder and filter combinations, clears facets where they are not allowed and settles the
    // sort field and direction, all in place on the query. The perform methods rely on those
    // results through assertions and do not check them again.
    validateQuery(documentQuery);
    // validateQuery already throws for any mode other than these two, so the default branch only
    // guards against a mode that somehow got past it.
    switch (documentQuery.getMode()) {
      case BROWSE_CHILDREN:
        performBrowseChildrenQuery(documentQuery);
        break;

      case SEARCH_DESCENDANTS:
        performSearchDescendantsQuery(documentQuery);
        break;

      default:
        throw new IllegalStateException("Unexpected mode: " + documentQuery.getMode());
    }
  }

  /**
   * Gets the list of available sort fields for the specified document query.
   *
   * @param documentQuery  The document query.
   *
   * @return  The (non-null) list of available sort fields.
   *
   * @throws NullPointerException  If documentQuery is null.
   */
  public ArrayList<DocumentQuery.SortField> getAvailableSortFields(DocumentQuery documentQuery)
  {
    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }
    // The resolved instance name becomes part of the cache key, so sort lists from different
    // servers never mix.
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    DocumentQuery.Mode mode = documentQuery.getMode();
    assert mode != null;
    Folder folder = documentQuery.getFolder();
    String fFolderGUID = folder == null ? null : folder.getFFolderGUID();
    // Only a library inside the system library counts here. Such folders have fixed sort lists
    // that are not read from the server, and each one is cached under its own key.
    boolean isSystemLibrary =
      fFolderGUID != null && folder.isLibrary() && folder.isInSystemLibrary();
    s_Logger.log(Level.FINE, "DocumentManager#getAvailableSortFields ",
      wccInstanceName, " ", mode, " ", fFolderGUID);

    LocalizationPreferences localizationPreferences =
      WccContext.getWccSession().getLocalizationPreferences();
    // Display names are localized and the list is sorted by them, so each preferred language needs
    // its own cache entry.
    String preferredLanguage = localizationPreferences.getPreferredLanguage().toString();

    // For an instance "main", language "en" and mode SEARCH_DESCENDANTS the key is
    // "SortFields.main.en.SEARCH_DESCENDANTS"; a system library appends "." plus its folder GUID.
    // The user name is not part of the key, so one entry serves every user of that instance and
    // language.
    String cacheKey = "SortFields." + wccInstanceName + "." + preferredLanguage + "." + mode;
    if (isSystemLibrary) {
      cacheKey += "." + fFolderGUID;
      // Thrown before the cache lookup, so a browse request on a system library is rejected even
      // when a matching list is already cached. This matches validateQuery, which also refuses
      // BROWSE_CHILDREN for system libraries.
      if (mode != DocumentQuery.Mode.SEARCH_DESCENDANTS) {
        throw new IllegalArgumentException("mode must be SEARCH_DESCENDANTS for " + fFolderGUID);
      }
    }

    // A null from the shared cache means there is no usable entry for this key within the query's
    // maximum cache age, and the list is rebuilt below. The raw cast is needed because the cache
    // stores untyped values.
    @SuppressWarnings("unchecked")
    UnmodifiableArrayList<DocumentQuery.SortField> unmodSortFields = (UnmodifiableArrayList)
      getFromSharedCache(cacheKey, documentQuery.getCacheMaxAge());
    if (unmodSortFields == null) {
      ConfigurationManager configMgr = ConfigurationManager.getInstance();
      ArrayList<DocumentQuery.SortField> sortFields = new ArrayList<DocumentQuery.SortField>();
      // The fixed lists never change, so they are cached with the largest possible lifetime; only
      // the server-derived search list below sets a shorter one.
      int cacheTime = Integer.MAX_VALUE;
      // equals is called on the constant GUID, so a null fFolderGUID (no folder at all) fails
      // every system library test and falls through to the mode branches.
      if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(fFolderGUID)) {
        sortFields.add(new DocumentQuery.SortField("dOriginalName",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
          SortDirection.ASCENDING));
      } else if (FolderManager.getExpiredContentSystemLibraryGuid().equals(fFolderGUID)) {
        sortFields.add(new DocumentQuery.SortField("dOriginalName",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
          SortDirection.ASCENDING));
        // The sort name is table-qualified because it is sent to the service as is, while the
        // label is looked up with the bare field name that the configuration knows.
        sortFields.add(new DocumentQuery.SortField("Revisions.dOutDate",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dOutDate"),
          SortDirection.ASCENDING));
      } else if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(fFolderGUID)) {
        sortFields.add(new DocumentQuery.SortField("dOriginalName",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
          SortDirection.ASCENDING));
        sortFields.add(new DocumentQuery.SortField("dInDate",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dInDate"),
          SortDirection.DESCENDING));
      } else if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(fFolderGUID)) {
        sortFields.add(new DocumentQuery.SortField("dOriginalName",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
          SortDirection.ASCENDING));
        sortFields.add(new DocumentQuery.SortField("Revisions.dDocName",
          configMgr.getStandardFieldDisplayLabel(wccInstance, "dDocName"),
          SortDirection.ASCENDING));
        // The workflow name has no standard field label, so its label comes from the model
        // resource bundle in the user's localization preferences.
        sortFields.add(new DocumentQuery.SortField("WORKFLOWINQUEUE.dWfName",
          LocalizationUtils.formatMessage(localizationPreferences, ModelResourceBundle.class,
            "SORT_BY_DWFNAME"),
          SortDirection.ASCENDING));
      } else if (mode == DocumentQuery.Mode.SEARCH_DESCENDANTS) {
        // The server-derived list can change when fields are reconfigured, so it expires after
        // 1800 seconds instead of being kept indefinitely.
        cacheTime = 30 * 60; // 30 minutes (in seconds)
        // GET_ADVANCED_SEARCH_OPTIONS answers with the SearchFieldOptions result set, one row per
        // search field, each carrying an IsSortable flag.
        DataBinder requestBinder = createRequestBinder(wccInstance, "GET_ADVANCED_SEARCH_OPTIONS");
        setRequiredRequestParameter(requestBinder, "blFieldTypes", "dCaption key");
        IdcContext adminContext = null;
        try {
          // An admin context is used, so the field list does not depend on the current user; that
          // is what allows the result to be stored under a key that has no user name in it.
          adminContext = wccInstance.getAdminUserIdcContext();
          DataBinder responseBinder = getResponseBinder(requestBinder, adminContext);
          DataResultSet searchFieldOptions = responseBinder.getResultSet("SearchFieldOptions");
          assert searchFieldOptions != null;
          for (DataObject row : searchFieldOptions.getRows()) {
            // A missing IsSortable parses to null and is treated the same as false, so such fields
            // never become sort options.
            Boolean isSortable = parseRidcString(row.get("IsSortable"), Boolean.class); 
            if (isSortable != null && isSortable) {
              String fieldName = parseRidcString(row.get("fieldName"), String.class);
              // A configured standard label takes precedence; the server's dCaption is used only
              // when the configuration has no label for this field.
              String dCaption = configMgr.getStandardFieldDisplayLabel(wccInstance, fieldName);
              if (dCaption == null) {
                dCaption = parseRidcString(row.get("dCaption"), String.class);
              }
              // Example: dReleaseDate gets DESCENDING because it is in the set, while dDocTitle
              // gets ASCENDING.
              SortDirection defaultSortDirection = DESCENDING_DIRECTION_SORT_FIELDS.contains(fieldName) ?
                SortDirection.DESCENDING : SortDirection.ASCENDING;
              DocumentQuery.SortField sf = new DocumentQuery.SortField(fieldName, dCaption, defaultSortDirection);
              sortFields.add(sf);
            }
          }
        }
        finally {
          // Runs in finally so the admin session is logged out even if the service call or the row
          // parsing throws; the null check covers a failure inside getAdminUserIdcContext before
          // any context existed.
          if (adminContext != null) {
            ((WccInstanceImpl)wccInstance).logout(adminContext);
          }
        }
      } else {
        // Browse mode offers two fixed choices whatever the folder: name ascending and last
        // modified date descending.
        assert mode == DocumentQuery.Mode.BROWSE_CHILDREN;
        sortFields.add(new DocumentQuery.SortField("fItemName",
          LocalizationUtils.formatMessage(localizationPreferences, ModelResourceBundle.class,
          "SORT_BY_NAME"), SortDirection.ASCENDING));
        sortFields.add(new DocumentQuery.SortField("fLastModifiedDate",
          LocalizationUtils.formatMessage(localizationPreferences, ModelResourceBundle.class,
            "SORT_BY_DATE"), SortDirection.DESCENDING));
      }
      // Sorting uses the locale-aware comparator from the user's preferences, so the menu order
      // follows the user's language rather than raw string order.
      final Comparator<String> strCmp = localizationPreferences.getStringComparator();
      Collections.sort(sortFields, new Comparator<DocumentQuery.SortField>()
      {
        @Override
        public int compare(DocumentQuery.SortField sf1, DocumentQuery.SortField sf2) {
          return strCmp.compare(sf1.getDisplayName(), sf2.getDisplayName());
        }
      });

      // Wrapped unmodifiable before caching because this same list object is returned to every
      // caller that later hits the entry.
      unmodSortFields = UnmodifiableArrayList.wrap(sortFields);
      putInSharedCache(cacheKey, unmodSortFields, cacheTime);
    }
    return unmodSortFields;
  }

  /**
   * Gets the preferred sort field, from the list of available sort fields for the specified
   * document query, matching the field name from the specified ordered list (from most preferred
   * to least preferred).  If null the most preferred sort fields for the document query mode.
   * If no matching sort field can be found, null is returned.
   *
   * @param documentQuery    The document query.
   * @param preferredFields  The ordered list of preferred field names, most preferred to least
   *                         preferred, or null to use the most preferred sort fields for the
   *                         document query mode.
   *
   * @return  The preferred sort field or null.
   *
   * @throws NullPointerException  If documentQuery is null.
   */
  public DocumentQuery.SortField getAvailableSortField(DocumentQuery documentQuery,
      List<String> preferredFields)
  {
    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }
    // The available list is already sorted by display name and may come straight from the shared
    // cache.
    List<DocumentQuery.SortField> availableSortFields = getAvailableSortFields(documentQuery);
    // Get the list of preferred fields.
    if (preferredFields == null || preferredFields.size() == 0) {
      // No preferred field names.
      FolderManager.getInstance();
      // Without caller preferences, two cases get a specific default: a search with no folder
      // prefers dInDate, and the expired content library prefers Revisions.dOutDate. In every
      // other case preferredFields stays null or empty and the loop below falls back to
      // PREFERRED_SORT_FIELDS.
      Folder folder = documentQuery.getFolder();
      DocumentQuery.Mode mode = documentQuery.getMode();
      if (folder == null && mode == DocumentQuery.Mode.SEARCH_DESCENDANTS) {
        preferredFields = Collections.singletonList("dInDate");
      } else if (folder != null &&
                 folder.getFFolderGUID().equals(FolderManager.getExpiredContentSystemLibraryGuid())) {
        preferredFields = Collections.singletonList("Revisions.dOutDate");
      }
    }

    DocumentQuery.SortField sortField = null;
    // Runs at most twice: first over the caller's names, then, if nothing matched, over
    // PREFERRED_SORT_FIELDS.
    while (sortField == null) {
      // If the preferred fields list is null, fall back to the most preferred sort fields list.
      if (preferredFields == null) {
        preferredFields = PREFERRED_SORT_FIELDS;
      }
      // Find the most preferred field in the available sort fields.
      for (String fieldName : preferredFields) {
        // Null names are skipped, so a preference list built from a missing value, such as
        // singletonList(null), simply falls through to the defaults.
        if (fieldName == null) {
          continue;
        }
        for (DocumentQuery.SortField availableSortField : availableSortFields) {
          // Matching is by exact field name, and the outer loop sets precedence, so the earliest
          // preferred name that is available wins regardless of where it sits in the available
          // list.
          if (availableSortField.getName().equals(fieldName)) {
            sortField = availableSortField;
            break;
          }
        }
        if (sortField != null) {
          break;
        }
      }
      // Try again with the most preferred fields if necessary.
      if (sortField == null && preferredFields != PREFERRED_SORT_FIELDS) {
        preferredFields = null;
      }
      else {
        break;
      }
    }

    // The last resort is the first available field in display-name order; the result is null only
    // when no sort fields are available at all.
    if (sortField == null && availableSortFields.size() > 0) {
      sortField = availableSortFields.get(0);
    }
    return sortField;
  }

  /**
   * Selects the specified sort field from the list of available sort fields for the specified
   * document query.
   * <p>
   * It will first be attempted to select the specified sort field. If the specified sort field
   * is null or is not in the list of available sort fields, the most preferred sort field in
   * the list of available sort fields will be selected instead. If no sort field has been
   * selected (or could be selected), the sort direction will be set to null also.
   *
   * @param documentQuery  The document query.
   * @param sortField      The sort field to attempt to select, or null to use the selected field
   *                       in the specified document query (if any).
   *
   * @return  The (possibly null) actual sort field selected.
   *
   * @throws NullPointerException  If documentQuery is null.
   */
  public DocumentQuery.SortField selectAvailableSortField(DocumentQuery documentQuery,
      DocumentQuery.SortField sortField)
  {
    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }
    // The query's stored direction is used only when the caller passes no field; an explicitly
    // passed field always ends up with its own default direction.
    SortDirection sortDirection = null;
    if (sortField == null) {
      // Attempt to apply the selected sort field and direction from the document query.
      sortField = documentQuery.getSortField();
      sortDirection = documentQuery.getSortDirection();
    }
    // The requested field's name is passed as a one-element preference list, so an unavailable
    // field is replaced by whatever getAvailableSortField falls back to.
    DocumentQuery.SortField availableSortField =
      getAvailableSortField(documentQuery, sortField == null ? null :
        Collections.singletonList(sortField.getName()));
    // No sort field could be chosen at all, so field and direction are both cleared and stay
    // consistent with each other.
    if (availableSortField == null) {
      // There are no available sort fields.
      documentQuery.setSortField(null);
      documentQuery.setSortDirection(null);
    }
    else if (!availableSortField.equals(sortField)) {
      // One of the preferred sort fields was found. Use it if the requested sort field was not
      // found. The sort direction should be the default sort direction for the sort field.
      documentQuery.setSortField(availableSortField);
      // The substituted field gets its own default direction, because the earlier direction
      // belonged to a different field.
      documentQuery.setSortDirection(availableSortField.getDefaultSortDirection());
    }
    else {
      // The specified sort field was selected. Use the specified or default sort direction.
      documentQuery.setSortField(availableSortField);
      // A direction already in the query is kept; only a missing one is filled with the field's
      // default.
      if (sortDirection == null) {
        documentQuery.setSortDirection(availableSortField.getDefaultSortDirection());
      }
    }
    // Returns what is now stored in the query, which may differ from the field that was passed in.
    return documentQuery.getSortField();
  }

  /**
   * Validates the specified document query.
   * <p>
   * Any invalid parameters will cause IllegalArgumentException to be thrown. If the query is
   * modified (such as by discarding invalid parameters) the modifications will be made in place
   * to the specified document query.
   *
   * @param documentQuery  The document query.
   *
   * @throws NullPointerException           If documentQuery is null.
   * @throws IllegalArgumentException       If one or more parameters is invalid.
   */
  public void validateQuery(DocumentQuery documentQuery)
  {
    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }
    // All inputs are read up front; only the search text, the facet list and, at the end, the sort
    // settings are changed by this method.
    DocumentQuery.Mode mode = documentQuery.getMode();
    Folder folder = documentQuery.getFolder();
    String searchText = documentQuery.getSearchText();
    boolean assignedToMeFilter = documentQuery.isAssignedToMeFilter();
    String workflowNameFilter = documentQuery.getWorkflowNameFilter();
    boolean authoredByMeFilter = documentQuery.isAuthoredByMeFilter();
    boolean checkedOutByMeFilter = documentQuery.isCheckedOutByMeFilter();
    boolean favoritedByMeFilter = documentQuery.isFavoritedByMeFilter();
    boolean followedByMeFilter = documentQuery.isFollowedByMeFilter();
    Long expirationDate = documentQuery.getExpirationDate();
    Form advancedSearchForm = documentQuery.getAdvancedSearchForm();
    List<DocumentQuery.AdditionalSearchExpression> additionalSearchExpressions =
      documentQuery.getAdditionalSearchExpressions();
    List<DocumentQuery.Facet> facets = documentQuery.getFacets();
    String folderGUID = folder == null ? null : folder.getFFolderGUID();
    // Each system library flag below also requires systemLibrary, so a folder that only shares a
    // GUID but is not a library inside the system library is not treated as one.
    boolean library = folder != null && folder.isLibrary();
    boolean systemLibrary = library && folder.isInSystemLibrary();
    boolean checkedOutContentLibrary =
      systemLibrary && FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID);
    boolean expiredContentLibrary =
      systemLibrary && FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID);
    boolean workInProgressLibrary =
      systemLibrary && FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID);
    boolean contentInWorkflowLibrary =
      systemLibrary && FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID);

    // Perform basic fix ups.
    searchText = StringUtils.trimAndNormalizeEmptyToNull(searchText);
    // Blank search text becomes null and is written back, so every later test of searchText !=
    // null, here and in the perform methods, means real text.
    documentQuery.setSearchText(searchText);

    // Check that the mode is valid.
    if (mode != DocumentQuery.Mode.BROWSE_CHILDREN && mode != DocumentQuery.Mode.SEARCH_DESCENDANTS) {
      // A null mode also ends up here, because it matches neither constant.
      throw new IllegalArgumentException("Unexpected mode: " + mode);
    }

    // Check various combinations of parameters.
    if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && folder == null) {
      // Browsing lists the children of one folder, so a folder is mandatory; a search may omit it
      // to cover everything.
      throw new IllegalArgumentException("BROWSE_CHILDREN requires folder");
    }

    if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && systemLibrary) {
      throw new IllegalArgumentException("BROWSE_CHILDREN prohibits system library");
    }

    // Searching below an ordinary folder depends on a server setting read through
    // ConfigurationManager; libraries are always allowed.
    if (mode == DocumentQuery.Mode.SEARCH_DESCENDANTS && folder != null && !library) {
      WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
      if (!ConfigurationManager.getInstance().isFolderDescendantsQueryEnabled(wccInstance)) {
        throw new IllegalArgumentException("Content Server configuration prohibits " +
          "SEARCH_DESCENDANTS on non-library folders");
      }
    }

    // Outside the system libraries the checked-out filter works only in browse mode, where it
    // becomes a dCheckoutUser condition; getQueryText asserts that it is off for searches.
    if (mode == DocumentQuery.Mode.SEARCH_DESCENDANTS && !systemLibrary && checkedOutByMeFilter) {
      throw new IllegalArgumentException("SEARCH_DESCENDANTS prohibits checkedOutByMeFilter");
    }

    if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && advancedSearchForm != null) {
      throw new IllegalArgumentException("BROWSE_CHILDREN prohibits advancedSearchForm");
    }

    // Additional search expressions come from merged query folders and only apply to searches.
    if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && additionalSearchExpressions.size() > 0) {
      throw new IllegalArgumentException("BROWSE_CHILDREN prohibits additionalSearchExpressions");
    }

    // In browse mode any facet value marked as a constraint is an error; otherwise facets left
    // over from an earlier search are dropped so the query stays consistent.
    if (mode == DocumentQuery.Mode.BROWSE_CHILDREN) {
      // Constrained facet values are not allowed; the remaining facets are cleared.
      for (DocumentQuery.Facet facet : facets) {
        for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
          if (facetValue.isConstraint()) {
            throw new IllegalArgumentException("BROWSE_CHILDREN prohibits faceted navigation: " +
              facet.getName() + " " + facetValue.getValue());
          }
        }
      }
      facets.clear();
    }

    // Shortcuts point at other folders and are never queried directly.
    if (folder != null && folder.isShortcut()) {
      throw new IllegalArgumentException("Folder must not be a shortcut");
    }

    // Query folders outside the system library go through mergeQueryFolderIntoDocumentQuery
    // instead, which turns their stored search into an ordinary search.
    if (folder != null && !folder.isInSystemLibrary() && folder.isQueryFolder()) {
      throw new IllegalArgumentException("Folder must not be a query folder");
    }

    // Of the system libraries, only the content-in-workflow library accepts search text, which is
    // later matched against dDocName and dOriginalName.
    if (systemLibrary && searchText != null && !contentInWorkflowLibrary) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits searchText");
    }

    // Authored-by-me is allowed in ordinary folders and, among the system libraries, only in the
    // work-in-progress library.
    if (systemLibrary && !workInProgressLibrary && authoredByMeFilter) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits authoredByMeFilter");
    }

    // Checked-out-by-me is allowed among the system libraries only in the checked-out content
    // library, where it filters on dCheckoutUser.
    if (systemLibrary && !checkedOutContentLibrary && checkedOutByMeFilter) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits checkedOutByMeFilter");
    }

    // Favorite and follow filters are refused in every system library.
    if (systemLibrary && favoritedByMeFilter) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits favoritedByMeFilter");
    }

    if (systemLibrary && followedByMeFilter) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits followedByMeFilter");
    }

    // System library listings use their own repository queries, so advanced forms and additional
    // expressions cannot be applied to them.
    if (systemLibrary && advancedSearchForm != null) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits advancedSearchForm");
    }

    if (systemLibrary && additionalSearchExpressions.size() > 0) {
      throw new IllegalArgumentException("System library " + folderGUID +
        " prohibits additionalSearchExpressions");
    }

    // The same facet rule as in browse mode: constraints are an error and the remaining facets are
    // cleared.
    if (systemLibrary) {
      // Constrained facet values are not allowed; the remaining facets are cleared.
      for (DocumentQuery.Facet facet : facets) {
        for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
          if (facetValue.isConstraint()) {
            throw new IllegalArgumentException("System library " + folderGUID +
              " prohibits faceted navigation: " + facet.getName() + " " + facetValue.getValue());
          }
        }
      }
      facets.clear();
    }

    // An expiration date only has meaning for the expired content library, which turns it into a
    // dOutDate condition.
    if (expirationDate != null && !expiredContentLibrary) {
      throw new IllegalArgumentException("Expiration date allowed only for system library " +
        FolderManager.getExpiredContentSystemLibraryGuid());
    }

    // contentInWorkflowLibrary implies a non-null folder, so the folder's instance name can be
    // read below without a further check.
    if (assignedToMeFilter) {
      if (!contentInWorkflowLibrary) {
        throw new IllegalArgumentException("Assigned to me filter allowed only for system " +
          "library " + FolderManager.getContentInWorkflowSystemLibraryGuid());
      }
      WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
      // The assigned-to-me filter also needs the workflow in-queue feature enabled on that server
      // instance.
      if (!ConfigurationManager.getInstance().isWorkflowInQueueEnabled(wccInstance)) {
        throw new IllegalArgumentException("WebCenter Content Server instance '" +
          wccInstance.getName() + "' not configured with 'UseDatabaseWfInQueue=1'");
      }
    }

    // A workflow name filter only applies to the content-in-workflow library, where it becomes a
    // dWfName condition.
    if (workflowNameFilter != null && !contentInWorkflowLibrary) {
      throw new IllegalArgumentException(
        "Workflow name filter allowed only for system library " +
          FolderManager.getContentInWorkflowSystemLibraryGuid());
    }

    // Fix up the sort field and direction if necessary.
    selectAvailableSortField(documentQuery, null);
  }

  /**
   * Merges the specified query folder into the specified document query.
   * <p>
   * The document query should not be executed or validated after this merge has been applied.
   *
   * @param queryFolder   The query folder to merge.
   * @param documentQuery The document query into which to merge.
   *
   * @throws NullPointerException     If queryFolder or documentQuery is null.
   * @throws IllegalArgumentException If queryFolder is a shortcut or not marked as a query folder.
   */
  public void mergeQueryFolderIntoDocumentQuery(final Folder queryFolder,
      DocumentQuery documentQuery)
  {
    if (queryFolder == null) {
      throw new NullPointerException("queryFolder");
    }

    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }

    if (queryFolder.isShortcut()) {
      throw new IllegalArgumentException("queryFolder must not be a shortcut");
    }

    if (!queryFolder.isQueryFolder()) {
      throw new IllegalArgumentException("queryFolder must be a query folder");
    }

    // The folder's stored search, filter and sort settings are read once and copied into the query
    // below.
    String fFolderName = queryFolder.getFFolderName();
    String fQueryText = queryFolder.getFQueryText();
    String fQueryFilter = queryFolder.getFQueryFilter();
    String fSortField = queryFolder.getFSortField();
    String fSortOrder = queryFolder.getFSortOrder();
    // Build the additional search expression for this query folder.
    UqlExpressionBuilder uqlExpression = new UqlExpressionBuilder();
    // Query text and filter are joined into one conjunction, so the merged search must satisfy
    // both.
    uqlExpression.and(fQueryText);
    uqlExpression.and(fQueryFilter);
    String uqlExpressionString = uqlExpression.toString();
    // The label shown to the user comes from the SAVED_SEARCH_X message filled with the folder
    // name and the combined expression; the folder name also names the expression.
    DocumentQuery.AdditionalSearchExpression additionalSearchExpression =
      new DocumentQuery.AdditionalSearchExpression(fFolderName,
        LocalizationUtils.formatMessage(ModelResourceBundle.class, "SAVED_SEARCH_X",
          fFolderName, uqlExpressionString),
        uqlExpressionString);
    // The stored sort field name is checked against the query's currently available fields; if it
    // is not available, getAvailableSortField's fallback may return a different field or null.
    DocumentQuery.SortField sortField = getAvailableSortField(documentQuery,
      Collections.singletonList(fSortField));
    // "Asc" and "Desc" are matched ignoring case, so "desc" yields DESCENDING; any other value, or
    // a null field, gives a null direction.
    SortDirection sortDirection = sortField == null ? null :
      "Asc".equalsIgnoreCase(fSortOrder) ? SortDirection.ASCENDING :
      "Desc".equalsIgnoreCase(fSortOrder) ? SortDirection.DESCENDING : null;

    // Apply the query folder to the document query.
    documentQuery.setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
    // Appended rather than replacing, so merging a second query folder adds a second expression
    // and both must match.
    documentQuery.getAdditionalSearchExpressions().add(additionalSearchExpression);
    documentQuery.setSortField(sortField);
    documentQuery.setSortDirection(sortDirection);
    // Only the favorites and follows flags are copied; any other filters already on the query are
    // left untouched.
    documentQuery.setFavoritedByMeFilter(queryFolder.isFilterFavorites());
    documentQuery.setFollowedByMeFilter(queryFolder.isFilterFollows());
  }

  /**
   * Merges the specified document query into the specified query folder.
   * <p>
   * The document query should not be executed or validated before this merge has been applied.
   *
   * @param documentQuery The document query whose parameters are to be merged.
   * @param queryFolder   The query folder into which to merge.
   *
   * @throws NullPointerException     If documentQuery or queryFolder is null.
   * @throws IllegalArgumentException If queryFolder is a shortcut.
   */
  public void mergeDocumentQueryIntoQueryFolder(DocumentQuery documentQuery, Folder queryFolder)
  {
    if (documentQuery == null) {
      throw new NullPointerException("documentQuery");
    }

    if (queryFolder == null) {
      throw new NullPointerException("queryFolder");
    }

    if (queryFolder.isShortcut()) {
      throw new IllegalArgumentException("queryFolder must not be a shortcut");
    }

    // Built with the same helpers the search itself uses, so reopening the query folder reproduces
    // the same universal query and facet filter.
    String queryText = getQueryText(documentQuery);
    String queryFilter = getQueryFilter(documentQuery);
    // Adjusts the query's sort field and direction in place first, so the direction read next
    // belongs to the chosen field.
    DocumentQuery.SortField sortField = selectAvailableSortField(documentQuery, null);
    SortDirection sortDirection = documentQuery.getSortDirection();
    // The folder is marked as a query folder before its stored search is replaced.
    queryFolder.setQueryFolder(true);
    queryFolder.setFQueryText(queryText);
    queryFolder.setFQueryFilter(queryFilter);
    // Sort settings are written only as a pair; if either part is missing the folder keeps
    // whatever sort it had before.
    if (sortField != null && sortDirection != null) {
      queryFolder.setFSortField(sortField.getName());
      queryFolder.setFSortOrder(sortDirection.toServiceString());
    }
    queryFolder.setFilterFavorites(documentQuery.isFavoritedByMeFilter());
    queryFolder.setFilterFollows(documentQuery.isFollowedByMeFilter());
  }

  /**
   * Creates a link to an existing revision.
   *
   * @param link  The link.
   *
   * @return  The new link with its revision.
   *
   * @throws NullPointerException     If link is null.
   * @throws IllegalArgumentException If link does not have FParentGUID, Revision or DDocName property.
   */
  public Link create(Link link)
  {
    if (link == null) {
      throw new NullPointerException("link");
    }

    String fParentGUID = link.getFParentGUID();
    // An empty GUID counts as missing, just like null; the same normalization is applied to every
    // required identifier in this class.
    fParentGUID = StringUtils.normalizeEmptyStringToNull(fParentGUID);
    if (fParentGUID == null) {
      throw new IllegalArgumentException("Revision must have FParentGUID property");
    }

    Revision revision = link.getRevision();
    if (revision == null) {
      throw new IllegalArgumentException("Link must have Revision property");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have DDocName property");
    }

    // The instance is resolved from the link's own instance name hint, not from the revision.
    WccInstance wccInstance = getWccInstance(link.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#create link: ", wccInstanceName, " ",
      fParentGUID, " ", dDocName, " ", link.getFFileType());

    // FLD_CREATE_FILE creates a folder entry for an existing document named by dDocName under the
    // given parent folder.
    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_CREATE_FILE");
    requestBinder.putLocal("dDocName", toRidcString(dDocName));
    requestBinder.putLocal("fParentGUID", toRidcString(fParentGUID));
    // Check for setting the ConflictResolutionMethod parameter
    boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
    // When the configuration does not handle duplicate names, FailDuplicates makes the request
    // fail on a name clash; otherwise the parameter is left out and the service's own handling
    // applies.
    if (!resolveDupName) {
      requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
    }
    requestBinder.putLocal("doMarkFavorites", "1");
    String fFileType = link.getFFileType();
    // The type is normalized: "OWNER" or "owner" becomes "owner", and anything else, null
    // included, becomes "soft".
    if ("owner".equalsIgnoreCase(fFileType)) {
      fFileType = "owner";
    }
    else {
      fFileType = "soft";
    }
    requestBinder.putLocal("fFileType", toRidcString(fFileType));
    // The revision's dID is sent only when known; dDocName is always sent.
    BigInteger dID = revision.getDID();
    if (dID != null) {
      requestBinder.putLocal("dID", toRidcString(dID));
    }
    String fFileName = link.getFFileName();
    if (fFileName != null) {
      requestBinder.putLocal("fFileName", toRidcString(fFileName));
    }

    DataBinder responseBinder = getResponseBinder(requestBinder);
    DataObject localData = responseBinder.getLocalData();
    String path = null;
    // The path is assembled from the response's parent display path and file name. Example:
    // "/Projects" and "plan.docx" give "/Projects/plan.docx", while "/" and "plan.docx" give
    // "/plan.docx". If either part is missing the path stays null.
    String parentFolderPath =
      parseRidcString(localData.get("fParentGUID_display"), String.class);
    String shortcutName =
      parseRidcString(localData.get("fFileName"), String.class);
    if (parentFolderPath != null && shortcutName != null) {
      if (parentFolderPath.endsWith("/")) {
        path = parentFolderPath + shortcutName;
      }
      else {
        path = parentFolderPath + "/" + shortcutName;
      }
    }
    DataResultSet docInfoResultSet = responseBinder.getResultSet("DOC_INFO");
    List<DataResultSet.Field> customFields = getCustomFieldList(docInfoResultSet);
    // Only the first DOC_INFO row is used.
    DataObject docInfo = docInfoResultSet.getRows().get(0);
    Map <String,String> allDocTypesDisplayMapping = getAllDocTypesMapping(wccInstanceName);
    // The revision is rebuilt from the response rather than reusing the caller's object, and the
    // link is then built around it from local data and the computed path.
    revision = constructRevision(docInfo, customFields, responseBinder, wccInstanceName,
      RevisionSource.FLD_CREATE_FILE_doc_info, allDocTypesDisplayMapping);
    link = constructLink(localData, path, revision, wccInstanceName);
    return link;
  }

  /**
   * Updates the specified link.
   *
   * @param link  The link.
   *
   * @return  The updated link.  It does not have all properties.
   *
   * @throws NullPointerException     If link is null.
   * @throws IllegalArgumentException If link does not have FFileGUID or Revision property.
   */
  public Link update(Link link)
  {
    if (link == null) {
      throw new NullPointerException("link");
    }

    String fFileGUID = link.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    if (fFileGUID == null) {
      throw new IllegalArgumentException("Link must have FFileGUID property");
    }

    Revision revision = link.getRevision();
    if (revision == null) {
      throw new IllegalArgumentException("Link must have Revision property");
    }

    WccInstance wccInstance = getWccInstance(link.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#update link: ", wccInstanceName, " ",
      link.getFFileName(), " ", fFileGUID);

    // fFileGUID identifies the entry, and fFileName and fOwner are the only link properties this
    // update hands over as changeable.
    String[] requiredProperties = { "fFileGUID" };
    String[] dirtyProperties = { "fFileName", "fOwner" };
    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_FILE");
    setRequestParametersForUpdate(requestBinder, link, requiredProperties, dirtyProperties);
    DataBinder responseBinder = getResponseBinder(requestBinder);
    // If this is an owner link and the name of the owner link was changed, the OriginalName
    // property of the revision on the client must also be updated.
    String fFileType = parseRidcString(responseBinder.getLocal("fFileType"), String.class);
    assert fFileType != null;
    if ("owner".equalsIgnoreCase(fFileType)) {
      String fFileName = parseRidcString(responseBinder.getLocal("fFileName"), String.class);
      assert fFileName != null;
      // Renaming an owner link renames the document's original name on the server, so the caller's
      // revision is patched to match instead of being fetched again.
      if (!fFileName.equals(revision.getDOriginalName())) {
        revision.patchProperty("dOriginalName", fFileName);
      }
    }

    // Built from the response's local data with no path, which is why the returned link lacks some
    // properties.
    link = constructLink(responseBinder.getLocalData(), null, revision, wccInstanceName);
    return link;
  }

  /**
   * Deletes the specified link.
   *
   * @param moveToTrash  Whether to move the revision of a link without FFileGUID to the trash.
   * @param link         The link.
   *
   * @throws NullPointerException           If link is null.
   * @throws IllegalArgumentException       If link is not a shortcut and does not have a revision
   *                                        property.
   */
  public void delete(boolean moveToTrash, Link link)
  {
    if (link == null) {
      throw new NullPointerException("link");
    }

    String fFileGUID = link.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    Revision revision = null;
    // Without a file GUID only a non-shortcut link that carries a revision can be deleted, and
    // that goes through the revision path.
    if (fFileGUID == null) {
      if (link.isShortcut()) {
        throw new IllegalArgumentException("Shortcuts must have FFileGUID property");
      }

      revision = link.getRevision();
      if (revision == null) {
        throw new IllegalArgumentException("Owner links must have FFileGUID or Revision property");
      }
    }

    WccInstance wccInstance = getWccInstance(link.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#delete link: ", wccInstanceName, " ",
      link.getFFileName(), " ", fFileGUID, " ", link.getFFileType());

    DataBinder requestBinder;
    if (fFileGUID == null) {
      assert !link.isShortcut() && revision != null;
      // Delegates with deleteAllRevisions set to true, so the whole document is trashed or
      // deleted, not just this revision.
      delete(moveToTrash, true, revision);
    }
    else {
      requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
      // Items are selected by the prefix "fFileGUID:" followed by the GUID, the same selector form
      // used by copy, move and unfile.
      requestBinder.putLocal("item1", toRidcString("fFileGUID:" + fFileGUID));
      getResponseBinder(requestBinder);
    }
  }

  /**
   * Enumeration of the conflict resolution methods used when copying to a name that already exists.
   */
  public static enum CopyNameConflictResolution
  { 
    /** 
     * Do not allow duplicate file or folder names.
     */    
    FailDuplicates,
    
    /**
     * Automatically resolve duplicate names.
     */
    ResolveDuplicates,
    
    /**
     * Override the existing file or folder with the new item.
     */
    OverrideDuplicates,

    /**
     * Add the file as a new revision of the existing file with the same name.
     */
    ReviseDuplicates
  }
  
  /**
   * Convenience method for copying a link to a destination folder where there is no parent child folder needed within the destination folder.
   * 
   * @param link The link to copy.
   * @param destinationFolder The destination folder in which to copy the link.
   * @param conflictResolution The conflict resolution method to use.
   * 
   * @throws NullPointerException If link or destinationFolder is null.
   * @throws NullPointerException If conflictResolution is null.
   * @throws IllegalArgumentException If link's FFileGUID is invalid or destinationFolder's FFolderGUID is invalid.
   * @throws IllegalArgumentException If destinationFolder's FApplication is not valid.
   * @throws IllegalArgumentException If conflictResolution is not the ResolveDuplicates value for a cloud folder.
   * @throws UnsupportedOperationException If link and destinationFolder are not in the same WccInstance.
   */
  public void copy(Link link, Folder destinationFolder, DocumentManager.CopyNameConflictResolution conflictResolution)
  {
    // A null child folder GUID means the link is copied straight into destinationFolder.
    copy(link, destinationFolder, null, conflictResolution);

  }
  
  /**
   * Copies a link to a destination folder, possibly into a child folder denoted by <code>dcsChildFolderGUID</code>.
   * 
   * @param link The link to copy.
   * @param destinationFolder The destination folder in which to copy the link.
   * @param dcsChildFolderGUID The String GUID of the child folder in which to copy the link when <code>destinationFolder</code> is a cloud folder.
   * @param conflictResolution The conflict resolution method to use.
   * 
   * @throws NullPointerException If link or destinationFolder is null.
   * @throws NullPointerException If conflictResolution is null.
   * @throws IllegalArgumentException If link's FFileGUID is invalid or destinationFolder's FFolderGUID is invalid.
   * @throws IllegalArgumentException If destinationFolder's FApplication is not valid.
   * @throws IllegalArgumentException If conflictResolution is not the ResolveDuplicates value for a cloud folder.
   * @throws IllegalArgumentException If destinationFolder is a not a cloudFolder but dcsChildFolderGUID is not null.
   * @throws UnsupportedOperationException If link and destinationFolder are not in the same WccInstance.
   */
  public void copy(Link link, Folder destinationFolder, String dcsChildFolderGUID, DocumentManager.CopyNameConflictResolution conflictResolution)
  {
    if (link == null) {
      throw new NullPointerException("link");
    }
    
    String fFileGUID = link.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    if (fFileGUID == null) {
      throw new IllegalArgumentException("link must have FFileGUID property");
    }
    
    if (destinationFolder == null) {
      throw new NullPointerException("destinationFolder");
    }
    
    String destFolderGuid = destinationFolder.getFFolderGUID();
    destFolderGuid = StringUtils.normalizeEmptyStringToNull(destFolderGuid);
    if (destFolderGuid == null) {
      throw new IllegalArgumentException("destinationFolder must have FFolderGUID property");
    }
    
    String destFolderFApp = destinationFolder.getFApplication();
    destFolderFApp = StringUtils.normalizeEmptyStringToNull(destFolderFApp);
    if (destFolderFApp == null) {
      throw new IllegalArgumentException("destinationFolder must have FApplication property");
    }
    
    if (conflictResolution == null) {
      throw new NullPointerException("conflictResolution");
    }
    
    // A blank child folder GUID is treated as absent.
    dcsChildFolderGUID = StringUtils.normalizeEmptyStringToNull(dcsChildFolderGUID);
    // A child folder target only exists inside a cloud folder.
    if (dcsChildFolderGUID != null && !destinationFolder.isCloudFolder()) {
      throw new IllegalArgumentException("destinationFolder must be a cloud folder");
    }
    
    // Cloud folders, with or without a child folder, accept only ResolveDuplicates.
    if (destinationFolder.isCloudFolder() && conflictResolution != DocumentManager.CopyNameConflictResolution.ResolveDuplicates) {
      throw new IllegalArgumentException("conflictResolution must be ResolveDuplicates for copying to cloud folder or child DCS folder");
    }
    
    WccInstance linkWccInstance = getWccInstance(link.getWccInstanceName());
    String linkWccInstanceName = linkWccInstance.getName();
    
    WccInstance destFolderWccInstance = getWccInstance(destinationFolder.getWccInstanceName());
    String destFolderWccInstanceName = destFolderWccInstance.getName();
    
    // Names are compared after resolution, so two different hints that resolve to the same
    // instance still pass.
    if (!linkWccInstanceName.equals(destFolderWccInstanceName)) {
      throw new UnsupportedOperationException("Copy across repositories not supported");
    }
    s_Logger.log(Level.FINE, "DocumentManager#copy: ", linkWccInstanceName, " ", link.getFFileName(),
      " ", fFileGUID, " ", destFolderWccInstanceName, " ", destinationFolder.getFFolderName(),
      " ", destFolderGuid, " ", dcsChildFolderGUID);
    
    DataBinder requestBinder = createRequestBinder(linkWccInstance, "FLD_COPY");
    setRequiredRequestParameter(requestBinder, "destination", "fFolderGUID:" + destFolderGuid);
    // fDCSChildDestination is added only when a child folder was given.
    setRequestParameterIfNotNull(requestBinder, "fDCSChildDestination", dcsChildFolderGUID);
    setRequiredRequestParameter(requestBinder, "item1", "fFileGUID:" + fFileGUID);
    // The enum constant's name is sent as the service value, so the constants must be spelled
    // exactly as the service expects them.
    setRequiredRequestParameter(requestBinder, "ConflictResolutionMethod", conflictResolution.toString());
    // With ResolveDuplicates, FldCopyOfStringKey names the resource string used as the suffix of
    // the renamed copy.
    if (conflictResolution == DocumentManager.CopyNameConflictResolution.ResolveDuplicates) {
      // Resource key of the suffix used for the copy's name.
      setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
    }
    getResponseBinder(requestBinder);
  }
  
  /**
   * Moves the specified link to the specified destination folder.
   *
   * @param link              The link to move.
   * @param destinationFolder The destination folder.
   *
   * @throws NullPointerException              If link or destinationFolder is null.
   * @throws IllegalArgumentException          If link does not have FFileGUID property.
   * @throws IllegalArgumentException          If destinationFolder does not have FFolderGUID property.
   * @throws UnsupportedOperationException     If link and destinationFolder are not in the same WccInstance.
   */
  public void move(Link link, Folder destinationFolder)
  {
    if (link == null) {
      throw new NullPointerException("link");
    }

    String fFileGUID = link.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    if (fFileGUID == null) {
      throw new IllegalArgumentException("link must have FFileGUID property");
    }

    if (destinationFolder == null) {
      throw new NullPointerException("destinationFolder");
    }

    String destFolderGuid = destinationFolder.getFFolderGUID();
    destFolderGuid = StringUtils.normalizeEmptyStringToNull(destFolderGuid);
    if (destFolderGuid == null) {
      throw new IllegalArgumentException("destinationFolder must have FFolderGUID property");
    }

    WccInstance linkWccInstance = getWccInstance(link.getWccInstanceName());
    String linkWccInstanceName = linkWccInstance.getName();
    WccInstance destFolderWccInstance = getWccInstance(destinationFolder.getWccInstanceName());
    String destFolderWccInstanceName = destFolderWccInstance.getName();
    // Same single-instance rule as copy: only the resolved names are compared.
    if (!linkWccInstanceName.equals(destFolderWccInstanceName)) {
      throw new UnsupportedOperationException("Move across repositories not supported");
    }
    s_Logger.log(Level.FINE, "DocumentManager#move: ", linkWccInstanceName, " ", link.getFFileName(),
      " ", fFileGUID, " ", destFolderWccInstanceName, " ", destinationFolder.getFFolderName(),
      " ", destFolderGuid);

    DataBinder requestBinder = createRequestBinder(linkWccInstance, "FLD_MOVE");
    // Check for setting the ConflictResolutionMethod parameter
    boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
    // Same duplicate-name handling as link creation: FailDuplicates is sent only when the
    // configuration does not handle duplicates.
    if (!resolveDupName) {
      requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
    }
    requestBinder.putLocal("destination", toRidcString("fFolderGUID:" + destFolderGuid));
    requestBinder.putLocal("item1", toRidcString("fFileGUID:" + fFileGUID));
    getResponseBinder(requestBinder);
  }

  /**
   * Files the specified revision in the specified folder by creating an owner link.
   *
   * @param revision     The revision.
   * @param fParentGUID  The GUID of the folder.
   *
   * @return  The new link.
   *
   * @throws NullPointerException     If revision is null.
   * @throws IllegalArgumentException If revision does not have DDocName property, or if
   *                                  fParentGUID is null.
   */
  public Link file(Revision revision, String fParentGUID)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have DDocName property");
    }
    fParentGUID = StringUtils.normalizeEmptyStringToNull(fParentGUID);
    if (fParentGUID == null) {
      throw new IllegalArgumentException("fParentGUID is required");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#file: ", wccInstanceName, " ", dDocName, " ",
      revision.getDOriginalName());

    // Builds an in-memory owner link named after the revision's display name under the given
    // parent; create then sends it as an owner FLD_CREATE_FILE request.
    Link link = getWrapperLink(revision, fParentGUID);
    return create(link);
  }

  /**
   * Removes the specified link.
   * <p>
   * This method is the exact opposite of {@link #file}.
   *
   * @param link  The link to unfile.
   *
   * @throws NullPointerException           If link is null.
   * @throws IllegalArgumentException       If link is a shortcut, or if link is an owner link
   *                                        and does not have FFileGUID or Revision property.
   */
  public void unfile(Link link)
  {
    if (link == null) {
      throw new NullPointerException("link");
    }

    // Only owner links can be unfiled.
    if (link.isShortcut()) {
      throw new IllegalArgumentException("Shortcuts cannot be unfiled");
    }

    Revision revision = null;
    String fFileGUID = link.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    // Without a file GUID the owner link is looked up through the revision instead.
    if (fFileGUID == null) {
      revision = link.getRevision();
      if (revision == null) {
        throw new IllegalArgumentException("Owner links must have FFileGUID or Revision property");
      }
    }

    WccInstance wccInstance = getWccInstance(link.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#unfile: ", wccInstanceName, " ", link.getFFileName(),
      " ", fFileGUID, " ", link.getFFileType());

    DataBinder requestBinder;
    if (fFileGUID == null) {
      assert revision != null;
      // unfile(Revision) locates the owner link, which carries a file GUID, and calls back into
      // this method, so the recursion ends after one round.
      unfile(revision);
    }
    else {
      requestBinder = createRequestBinder(wccInstance, "FLD_UNFILE");
      requestBinder.putLocal("item1", toRidcString("fFileGUID:" + link.getFFileGUID()));
      getResponseBinder(requestBinder);
    }
  }

  /**
   * Removes the reference of the specified revision to the owner link.
   * <p>
   * This method is the exact opposite of {@link #file}.
   *
   * @param revision  The revision with which to unfile.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DDocName property.
   */
  public void unfile(Revision revision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have DDocName property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#unfile: ", wccInstanceName, " ",
      revision.getDOriginalName(), " ", dDocName);

    // The passed revision may not carry its owner link; it is then fetched again as the latest
    // revision by dDocName, which includes the owner link when one exists.
    Link ownerLink = revision.getOwnerLink();
    if (ownerLink == null) {
      revision = findByDDocName(wccInstanceName, dDocName, false);
      ownerLink = revision.getOwnerLink();
    }

    // A document with no owner link is left as it is and the call does nothing.
    if (ownerLink != null) {
      assert !ownerLink.isShortcut() && ownerLink.getFFileGUID() != null;
      unfile(ownerLink);
    }
  }

  /**
   * Finds a link based on its file GUID.
   *
   * @param wccInstanceName  The WCC instance name hint.
   * @param fFileGUID        The file GUID.
   *
   * @return  The matching link.
   *
   * @throws NullPointerException  If fFileGUID is null.
   */
  public Link findByFFileGUID(String wccInstanceName, String fFileGUID)
  {
    if (fFileGUID == null) {
      throw new NullPointerException("fFileGUID");
    }

    // Both finders share FLD_INFO; only the parameter name differs.
    return findByGuidOrPath(wccInstanceName, fFileGUID, true);
  }

  /**
   * Finds a link based on its full path (fully qualified file name).
   *
   * @param wccInstanceName  The WCC instance name hint.
   * @param path             The path (fully qualified file name).
   *
   * @return  The matching link.
   *
   * @throws NullPointerException  If path is null.
   */
  public Link findByPath(String wccInstanceName, String path)
  {
    if (path == null) {
      throw new NullPointerException("path");
    }

    return findByGuidOrPath(wccInstanceName, path, false);
  }

  /**
   * Finds a revision based on its DID.
   *
   * @param wccInstanceName  The WCC instance name hint.
   * @param dID              The dID.
   *
   * @return  The matching revision.
   *
   * @throws NullPointerException  If dID is null.
   */
  public Revision findByDID(String wccInstanceName, BigInteger dID)
  {
    if (dID == null) {
      throw new NullPointerException("dID");
    }
    // With a dID the DOC_INFO service is used, so the selection method "Specific" never reaches
    // the request.
    return findByDIDorDDocName(wccInstanceName, dID, null, "Specific", null, null);
  }

  /**
   * Finds the specified revision again, optionally testing capabilities.
   *
   * @param revision  The revision.
   * @param capabilitiesToTest The capabilities to test in the returned Revision.
   *
   * @return  The revision.
   *
   * @throws NullPointerException     If revision is null.
   * @throws IllegalArgumentException If revision does not have DDocName property.
   * @throws IllegalArgumentException If revision does not have DID property.
   */
  public Revision rediscover(Revision revision, Set<CapabilitiesManager.Capability> capabilitiesToTest)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have dDocName property");
    }
    
    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have dID property");
    }
    
    // The original revision is passed on so capability testing can use it instead of building a
    // stub.
    return findByDIDorDDocName(revision.getWccInstanceName(), dID, dDocName, "Specific",
      revision, capabilitiesToTest);
  }

  /**
   * Finds a revision based on its dDocName.
   *
   * @param wccInstanceName   The wccInstanceName.
   * @param dDocName          The dDocName.
   * @param latestReleased    The RevisionSelectionMethod.
   *
   * @return  The matching revision.
   *
   * @throws IllegalArgumentException  If dDocName is null or empty.
   */
  public Revision findByDDocName(String wccInstanceName, String dDocName, boolean latestReleased)
  {
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("dDocName");
    }

    // true sends LatestReleased and false sends Latest as the RevisionSelectionMethod.
    String selection = latestReleased ?  "LatestReleased" : "Latest";
    return findByDIDorDDocName(wccInstanceName, null, dDocName, selection, null, null);
  }

  /**
   * Invokes the VALIDATE_DOCINFO service using the specified revision and returns the
   * validation response information.
   * <p>
   * This method will invoke the VALIDATE_DOCINFO service using the specified revision and returns
   * the validation response information, including any validation error message.
   *
   * @param revision  The revision to validate.
   * @param newDocument  Indicates if a new document (new to system) needs to be validated as opposed to exiting one.
   * @param iOSPlatform  Indicates if iOS upload/validation takes place or not
   * @param additionalParameters Additional protected CHECKIN_UNIVERSAL parameters to apply to validate invocation.
   *
   * @return  The validation response information.
   *
   * @throws NullPointerException  If revision is null.
   */
  public Validation validate(Revision revision, boolean newDocument, boolean iOSPlatform, Map<String,String> additionalParameters)
  {
    if (revision == null) {
      throw new NullPointerException();
    }
    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    s_Logger.log(Level.FINE, "DocumentManager#validate: ", wccInstanceName, " ", revision.getDID());
    WccSession wccSession = WccContext.getWccSession();
    // The session's user name for this instance becomes the author when the revision has none.
    String username = wccSession.getUsernameForWccInstance(wccInstance);

    DataBinder requestBinder = createRequestBinder(wccInstance, "VALIDATE_DOCINFO");
    // Prepare check in request parameters
    addPropertiesToCheckInRequestBinder(revision, requestBinder, iOSPlatform);

    // Add the parameters that make the request compatible with the check in request.
    String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
    String dDocAuthor = StringUtils.normalizeEmptyStringToNull(revision.getDDocAuthor());
    requestBinder.putLocal("dDocName", toRidcString(dDocName));
    requestBinder.putLocal("dDocAuthor", dDocAuthor == null ? username : toRidcString(dDocAuthor));
    // Tell the validation not to complain yet about missing required values.
    requestBinder.putLocal("forcePopulateMissingDocumentValues", "1");
    requestBinder.putLocal("isForceCheckinValidation", "1");
    // The unique name check is skipped for existing documents, and also for iOS uploads.
    if (!newDocument || iOSPlatform) {
      requestBinder.putLocal("skipUniqueDocNameValidation", "1");
    }
    // Append additional protected CHECKIN_UNIVERSAL service parameters.
    if (additionalParameters != null) {
      for (Map.Entry<String,String> parameter : additionalParameters.entrySet()) {
        String parameterName = parameter.getKey();
        // Each extra parameter is screened by isAllowedValidateAdditionalParameter; refused names
        // are logged at WARNING and dropped, and accepted values pass through toRidcString.
        if (isAllowedValidateAdditionalParameter(parameterName)) {
          requestBinder.putLocal(parameterName, toRidcString(parameter.getValue()));
        }
        else {
          s_Logger.log(Level.WARNING, "Ignoring protected VALIDATE_DOCINFO parameter: ", parameterName);
        }
      }
    }
    // Prepare a dummy primary file with information from the revision.
    // This does not provide content, but creates a TransferFile object associated with an empty storage.
    ByteArrayInputStream stream = new ByteArrayInputStream(new byte[0]);
    String dOriginalName = revision.getDOriginalName();
    long dFileSize = 0L;
    String contentType = null;
    // The dummy file has zero length and no content type; it only carries the original file name.
    TransferFile transferFile = new TransferFile(stream, dOriginalName, dFileSize, contentType);
    requestBinder.addFile("primaryFile", transferFile);

    String message = null;
    DataBinder responseBinder = null;
    try {
      // A WccException from the service becomes an invalid result holding its message and a null
      // binder; any other exception propagates.
      responseBinder = getResponseBinder(requestBinder);
      // The internal "#WccInstance" entry is removed from local data before the binder is handed
      // to the caller.
      responseBinder.getLocalData().remove("#WccInstance");
    }
    catch (WccException e) {
      message = e.getErrorMessage();
    }
    return new Validation(message, responseBinder);
  }

  /**
   * Tests whether VALIDATE_DOCINFO may be invoked with the specified additional parameter.
   *
   * @param parameterName       checked parameter name
   *
   * @return  validation result
   */
  private static boolean isAllowedValidateAdditionalParameter(String parameterName) {
    if (parameterName == null) {
      return false;
    }
    // Trimmed and lowercased with the English locale, so the checks ignore case and do not vary
    // with the default locale. Example: " IdcService " becomes "idcservice" and is refused, while
    // "xComments" passes.
    parameterName = parameterName.trim().toLowerCase(Locale.ENGLISH);
    if (parameterName.length() == 0) {
      return false;
    }
    // Names starting with "#" or "@" are refused outright.
    if (parameterName.startsWith("#") || parameterName.startsWith("@")) {
      return false;
    }
    // Finally the service name, the instance marker and the user identity and credential
    // parameters are refused; every other name is accepted.
    return ! ("idcservice".equals(parameterName) ||
      "wccinstance".equals(parameterName) ||
      "duser".equals(parameterName) ||
      "remoteuser".equals(parameterName) ||
      "username".equals(parameterName) ||
      "userpassword".equals(parameterName) ||
      "password".equals(parameterName) ||
      "auth".equals(parameterName) ||
      "authorization".equals(parameterName) ||
      "idcauth".equals(parameterName));
  }

  /**
   * Checks in the specified revision along with the specified stream (file).
   *
   * @param revision    The revision.
   * @param newDocument  Indicates if a new document (new to system) needs to be checked in as opposed to a new revision of existing one.
   * @param iOSPlatform  Indicates if iOS upload/validation takes place or not
   * @param isFinished     Indicates the status of the content file - if complete or in-progress.
   * @param stream      The stream.
   * @param contentType The content type.
   *
   * @return  The dID of the new revision.
   *
   * @throws NullPointerException      If revision or stream is null.
   */
  public BigInteger checkIn(Revision revision, boolean newDocument, boolean iOSPlatform, boolean isFinished,
      InputStream stream, String contentType)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    if (stream == null) {
      throw new NullPointerException("stream");
    }

    String wccInstanceName = revision.getWccInstanceName();
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    // The guard avoids evaluating a long list of getters when FINE logging is off.
    if (s_Logger.isLoggable(Level.FINE)) {
      s_Logger.log(Level.FINE, "DocumentManager#checkIn: ", wccInstanceName, " ",
        revision.getDDocName(), " ", revision.getDDocTitle(), " ", revision.getDDocType(), " ",
        revision.getDDocAuthor(), " ", revision.getDSecurityGroup(), " ",
        revision.getFParentGUID(), " ", newDocument, " ",isFinished);
    }

    // A new document uses CHECKIN_NEW; a new revision of an existing document uses
    // CHECKIN_UNIVERSAL.
    String serviceName = newDocument ? "CHECKIN_NEW" : "CHECKIN_UNIVERSAL";
    DataBinder requestBinder = createRequestBinder(wccInstance, serviceName);
    addPropertiesToCheckInRequestBinder(revision, requestBinder, iOSPlatform);
    setRequiredRequestParameter(requestBinder, "isFinished",isFinished);
    String dOriginalName = StringUtils.normalizeEmptyStringToNull(revision.getDOriginalName());
    Long dFileSize = revision.getDFileSize();
    // An unknown file size is sent as 0.
    TransferFile transferFile = new TransferFile(stream, dOriginalName,
      dFileSize == null ? 0 : dFileSize, contentType);
    requestBinder.addFile("primaryFile", transferFile);

    DataBinder responseBinder = getResponseBinder(requestBinder);
    // The new dID comes from the response's local data and is null if absent.
    BigInteger newDID = parseRidcString(responseBinder.getLocal("dID"), BigInteger.class);
    
    // Checking in a revision that is in a workflow changes its workflow state, so the session's
    // workflow cache for this instance is invalidated.
    if(revision.isInWorkflow()) {
      WorkflowManager workflowManager = WorkflowManager.getInstance();
      workflowManager.invalidateWorkflowSessionCache(wccInstance);
    }
    return newDID;
  }

  /**
   * Checks out the existing revision.
   *
   * @param revision            The revision.
   * @param enforceLatestRevision    If true, check out the latest revision.
   *                            If false, allows name resolution to select the revision.
   *
   * @return dRevisionID  The new revision value.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If enforceLatestRevision is true and the dID is missing.
   * @throws IllegalArgumentException  If enforceLatestRevision is false and the dDocName is missing.
   */

  public Long checkOut(Revision revision, boolean enforceLatestRevision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    // Only the identifier the chosen service needs is required: dID for CHECKOUT, dDocName for
    // CHECKOUT_BY_NAME.
    if (enforceLatestRevision) {
      if (dID == null) {
        throw new IllegalArgumentException("Revision must have dID property");
      }
    }
    else {
      if (dDocName == null) {
        throw new IllegalArgumentException("Revision must have dDocName property");
      }
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#checkOut: ", wccInstanceName, " ", dDocName,
    " ", dID, " ", enforceLatestRevision);

    DataBinder requestBinder;
    if (enforceLatestRevision) {
      assert dID != null;
      requestBinder = createRequestBinder(wccInstance, "CHECKOUT");
      requestBinder.putLocal("dID", toRidcString(dID));
    }
    else {
      assert dDocName != null;
      requestBinder = createRequestBinder(wccInstance, "CHECKOUT_BY_NAME");
      requestBinder.putLocal("dDocName", toRidcString(dDocName));
    }
    DataBinder responseBinder = getResponseBinder(requestBinder);
    // CurRevID is returned as read from local data, or null if the service leaves it out.
    Long curRevID = parseRidcString(responseBinder.getLocal("CurRevID"), Long.class);
    return curRevID;
  }

  /**
   * Undoes the checkout of the existing revision.
   *
   * @param revision            The revision.
   * @param enforceLatestRevision    If true, undo the checkout of the latest revision.
   *                            If false, allows name resolution to select the revision.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If enforceLatestRevision is true and the dID is missing.
   * @throws IllegalArgumentException  If enforceLatestRevision is false and the dDocName is missing.
   */
  public void undoCheckout(Revision revision, boolean enforceLatestRevision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    // Same identifier rules as checkOut: dID for UNDO_CHECKOUT, dDocName for
    // UNDO_CHECKOUT_BY_NAME.
    if (enforceLatestRevision) {
      if (dID == null) {
        throw new IllegalArgumentException("Revision must have dID property");
      }
    }
    else {
      if (dDocName == null) {
        throw new IllegalArgumentException("Revision must have dDocName property");
      }
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#undoCheckout: ", wccInstanceName, " ",
      dDocName, " ", dID, " ", enforceLatestRevision);

    DataBinder requestBinder;
    if (enforceLatestRevision) {
      assert dID != null;
      requestBinder = createRequestBinder(wccInstance, "UNDO_CHECKOUT");
      requestBinder.putLocal("dID", toRidcString(dID));
    }
    else {
      assert dDocName != null;
      requestBinder = createRequestBinder(wccInstance, "UNDO_CHECKOUT_BY_NAME");
      requestBinder.putLocal("dDocName", toRidcString(dDocName));
    }
    getResponseBinder(requestBinder);
  }

  /**
   * Restores the specified revision copy as the latest revision.
   *
   * @param revision   The revision.
   *
   * @return The latest dID value.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have a DID property.
   */
  public BigInteger restoreRevision(Revision revision)
  {
     if (revision == null) {
       throw new NullPointerException("revision");
     }

     BigInteger dID = revision.getDID();
     if (dID == null) {
       throw new IllegalArgumentException("Revision must have DID property");
     }

     WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
     String wccInstanceName = wccInstance.getName();
     s_Logger.log(Level.FINE, "DocumentManager#restoreRevision: ", wccInstanceName, " ", dID);

     DataBinder requestBinder = createRequestBinder(wccInstance, "RESTORE_REVISION");
     requestBinder.putLocal("dID", toRidcString(dID));
     DataBinder responseBinder = getResponseBinder(requestBinder);
     // The returned dID is read from the RESTORE_REVISION response and is null if absent.
     BigInteger newDID = parseRidcString(responseBinder.getLocal("dID"), BigInteger.class);
     return newDID;
   }
  /**
   * Updates the specified revision.
   *
   * @param revision  The revision.
   *
   * @return  The updated revision.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DID or DDocName property.
   */
  public Revision update(Revision revision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have DDocName property");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#update revision: ", wccInstanceName, " ",
      revision.getDOriginalName(), " ", dDocName, " ", dID);

    // dDocName and dID identify the revision; the eight listed standard fields are the ones this
    // update hands over as changeable.
    String[] requiredProperties = { "dDocName", "dID" };
    String[] dirtyProperties = { "dOriginalName", "dDocType", "dDocTitle", "dDocAuthor",
      "dSecurityGroup", "dDocAccount", "dRevLabel", "dOutDate" };
    DataBinder requestBinder = createRequestBinder(wccInstance, "UPDATE_AND_GET_NEW_DOCINFO");
    setRequestParametersForUpdate(requestBinder, revision, requiredProperties, dirtyProperties);

    // Copy dirty custom fields.
    for (Map.Entry<String,Serializable> entry : revision.getProperties().entrySet()) {
      // Custom fields are those whose name starts with 'x'; only changed ones are sent, so
      // unchanged metadata is not written back.
      String name = entry.getKey();
      if (isCustomField(name) && revision.isDirty(name)) {
        requestBinder.putLocal(name, toRidcString(entry.getValue()));
      }
    }
    // Set the fInhibitPropagation values
    s_Logger.log(Level.FINEST, "revision.getFInhibitPropagation() = "+ revision.getFInhibitPropagation());
    // The propagation setting is sent on every update, even when the revision holds no value for
    // it.
    requestBinder.putLocal("fInhibitPropagation", toRidcString(revision.getFInhibitPropagation()));

    // We want to allow the dOriginalName to be updated.
    if (requestBinder.getLocalData().containsKey("dOriginalName")) {
       // Set only when dOriginalName ended up in the request, so the original name changes only
       // when it was part of this update.
       requestBinder.putLocal("allowUpdateOriginalName", "1");
    }

    DataBinder responseBinder = getResponseBinder(requestBinder);
    // The response holds the updated revision as a single DOC_INFO row.
    DataResultSet docInfoResultSet = responseBinder.getResultSet("DOC_INFO");
    assert docInfoResultSet != null;
    assert docInfoResultSet.getRows().size() == 1;
    List<DataResultSet.Field> customFields = getCustomFieldList(docInfoResultSet);
    DataObject docInfoDataObject = docInfoResultSet.getRows().get(0);
    Revision newRevision = constructRevision(docInfoDataObject, customFields, responseBinder,
      wccInstanceName, RevisionSource.UPDATE_AND_GET_NEW_DOCINFO_doc_info,
      getAllDocTypesMapping(wccInstanceName));
    String fFileGUID = revision.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    Long fInhibitPropagation = revision.getFInhibitPropagation();

    s_Logger.log(Level.FINEST, "fFileGUID = " +  fFileGUID);
    s_Logger.log(Level.FINEST,"fInhibitPropagation = "+ fInhibitPropagation);

    // fFileGUID and fInhibitPropagation are carried over from the input revision onto the new one,
    // so it keeps its link identity and propagation setting.
    newRevision.patchProperty("fFileGUID", fFileGUID);
    newRevision.patchProperty("fInhibitPropagation", fInhibitPropagation);
    return newRevision;
  }

  /**
   * Updates the InhibitPropagation of the specified revision.
   *
   * @param revision  The revision.
   *
   * @return  The updated revision.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DID, DDocName or FFileGUID property.
   */
  public Revision updateInhibitPropagation(Revision revision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have DDocName property");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    String fFileGUID = revision.getFFileGUID();
    fFileGUID = StringUtils.normalizeEmptyStringToNull(fFileGUID);
    if (fFileGUID == null) {
      throw new IllegalArgumentException("Revision must have FFileGUID property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#updateInhibitPropagation revision: ", wccInstanceName, " ",
      revision.getDOriginalName(), " ", dDocName, " ", dID, " ", fFileGUID, " ",
      revision.getFInhibitPropagation());

    // Both properties are required and nothing else is sent; the input revision is returned
    // unchanged, without fetching it again.
    String[] requiredProperties = { "fFileGUID", "fInhibitPropagation" };
    String[] dirtyProperties = new String[0];
    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_FILE");
    setRequestParametersForUpdate(requestBinder, revision, requiredProperties, dirtyProperties);
    getResponseBinder(requestBinder);
    return revision;
  }

  /**
   * Deletes the specified revision permanently from WebCenter Content Server.
   *
   * @param revision  The revision.
   * @param deleteAllRevisions If true, delete all revisions of the specified revision. If false, delete just the specified revision.
   *
   * @return  The latest revision (possibly null).
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DID
   */
  public Revision deletePermanent(Revision revision, boolean deleteAllRevisions)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#delete revision: ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID, " ", deleteAllRevisions);

    // DELETE_DOC removes every revision of the document, DELETE_REV only this one.
    String serviceName = deleteAllRevisions ? "DELETE_DOC" : "DELETE_REV";
    DataBinder requestBinder = createRequestBinder(wccInstance, serviceName);
    requestBinder.putLocal("dID", toRidcString(dID));
    DataBinder responseBinder = getResponseBinder(requestBinder);

    Revision latestRevision = null;
    // After a single revision is deleted the response may describe the remaining latest revision;
    // when it does not, or the whole document was deleted, null is returned.
    if (!deleteAllRevisions) {
      DataResultSet docInfoResultSet = responseBinder.getResultSet("DOC_INFO");
      if (docInfoResultSet != null) {
        assert docInfoResultSet.getRows().size() == 1;
        List<DataResultSet.Field> customFields = getCustomFieldList(docInfoResultSet);
        DataObject docInfo = docInfoResultSet.getRows().get(0);
        latestRevision = constructRevision(docInfo, customFields, responseBinder,
          wccInstanceName, RevisionSource.DELETE_REV_doc_info,
          getAllDocTypesMapping(wccInstanceName));
      }
    }

    return latestRevision;
  }  
  
  /**
   * Every spawned revision needs to be able to access the whole revision 
   * history list to display any trash status information that they may hold.
   * This logic is executed only when one or more of the revisions in the
   * revision history is trashed. The trash information is obtained via a
   * FLD_RESTORE_REVISION_POPUP service call, in whose response every trashed
   * revision is identified by its dID.
   */

  public Revision updateRevisionsWithTrashedInfo (boolean isSparseRevn, Revision revision) {
    // Makes sure the revision carries its history; then, when any revision is trashed and the
    // history has more than one entry, it asks FLD_RESTORE_REVISION_POPUP for the revisions of the
    // latest trashed item and patches each matching history entry with trash details. The full
    // revision is returned, fetched again when needed.
    assert revision != null;

    Revision updatedRevision = null;
    List<Revision> revsInHistory = null;

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();

    // check if revision is sparse.., if so make it full
    if (isSparseRevn) {
      // A sparse revision is fetched again by dID, because the DOC_INFO response includes the
      // revision history.
      updatedRevision = findByDID(wccInstanceName, revision.getDID());
    }
    else {
      revsInHistory = revision.getRevisionHistory();

      // A revision with a missing or empty history is also fetched again.
      if (revsInHistory == null || revsInHistory.isEmpty()) {
        // we need to make this revision full by fetching its revision history list
        updatedRevision = findByDID(wccInstanceName, revision.getDID());
      }
      else {
        updatedRevision = revision;
      }
    }

    revsInHistory = updatedRevision.getRevisionHistory();
    assert revsInHistory != null;

    // Find out if we need to check for trash info
    if (isAnyRevisionsTrashed(updatedRevision) && revsInHistory.size() > 1) {

      // The full revision decides whether trash details are needed, and the patches go to the
      // history of updatedRevision.
      Revision latestTrashedRevision = null;
      String realItemGUID = null;
      String trashedRevOrigName = null;

      // check for trashed revisions
      latestTrashedRevision = getLatestAvailableTrashedRevision(updatedRevision);

      if (latestTrashedRevision != null) {
        // pick up this trashed revision's real item GUID
        realItemGUID = latestTrashedRevision.getFRealItemGUID();
        // The real item GUID selects which trash listing is requested.
        assert !StringUtils.isNullOrEmpty(realItemGUID);

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE_REVISION_POPUP");
        
        requestBinder.putLocal("fFileGUID", realItemGUID);
        DataBinder responseBinder = getResponseBinder(requestBinder);
        DataResultSet revisionsResultset = responseBinder.getResultSet("REVISIONS");

        String dIDstr = null;
        String trashedItemGUID = null;
        // Kept so it can be handed to every other history entry below.
        if (latestTrashedRevision.getProperties().containsKey("fTrashedItemGUID")) {
          trashedItemGUID = (String)latestTrashedRevision.getProperties().get("fTrashedItemGUID");
        }
        
        List<DataObject> trashedRevInfo = null;
        
        BigInteger dIDnum = BigInteger.valueOf(0);
        BigInteger latestTrashedDID = latestTrashedRevision.getDID();
        Revision currRev = null;
        Map<String, Serializable> trashedProperties = null;

        trashedRevInfo = revisionsResultset.getRows();

        // Each returned row is matched to history entries by dID, and every match takes the row's
        // original name.
        for (DataObject row : trashedRevInfo) {

          dIDstr = row.get("dID");
          trashedRevOrigName = row.get("dOriginalName");

          assert !StringUtils.isNullOrEmpty(dIDstr);
          dIDnum = parseRidcString(dIDstr, BigInteger.class);
      
          for (Iterator iterator = revsInHistory.iterator(); iterator.hasNext();) {
            currRev = (Revision)iterator.next();
      
            if (dIDnum.equals(currRev.getDID())) {
              trashedProperties = new HashMap<String, Serializable>(currRev.getProperties());

              trashedProperties.put("dOriginalName", trashedRevOrigName);
              
              // Revisions other than the latest trashed one take over its trash information.
              if (!dIDnum.equals(latestTrashedDID)) {
                // The copied values are the parent folder, trash flag, application, active file
                // GUID and trashed item GUID of the latest trashed revision.
                trashedProperties.put("fParentGUID", latestTrashedRevision.getFParentGUID());
                trashedProperties.put("fIsInTrash", latestTrashedRevision.isTrashed());
                trashedProperties.put("fApplication", latestTrashedRevision.getFApplication());
                trashedProperties.put("fRealItemGUID", latestTrashedRevision.getActiveFileGUID());
                trashedProperties.put("fTrashedItemGUID", latestTrashedRevision.getProperties().get("fTrashedItemGUID"));

                if (!StringUtils.isNullOrEmpty(trashedItemGUID)) {
                  trashedProperties.put("fTrashedItemGUID", trashedItemGUID);
                }
              }

              // patchProperties changes the history entries in place, so anyone holding
              // updatedRevision sees the changes.
              currRev.patchProperties(trashedProperties);
            }
          }
        }
      }
    }
    return updatedRevision;
  }


  /**
   * Gets the trashed revisions of the item with the specified owner link,
   * as obtained through a FLD_RESTORE_REVISION_POPUP service call.
   * Returns null if the owner link has no FFileGUID.
   */
  public List<Revision> getTrashedRevisionsList(Link trashedRevsOwnerLink) {
    assert (trashedRevsOwnerLink != null);
    
    List<Revision> trashedRevsList = null;
    List<DataObject> trashedRevsRsltSets = null;
    
    Revision newRev = null;
    Link clonedLink = null;
    DataResultSet revisionsResultset = null;
    
    // Without a file GUID the method returns null rather than an empty list.
    String seedFileGUID = trashedRevsOwnerLink.getFFileGUID();
    
    if (seedFileGUID != null) {
      
      String wccInstanceName = trashedRevsOwnerLink.getWccInstanceName();
      WccInstance wccInstance = getWccInstance(wccInstanceName);
      
      DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE_REVISION_POPUP");
      
      requestBinder.putLocal("fFileGUID", seedFileGUID);
      DataBinder responseBinder = getResponseBinder(requestBinder);
      revisionsResultset = responseBinder.getResultSet("REVISIONS");

      // From here on the result is non-null, though possibly empty.
      trashedRevsList = new ArrayList<Revision>();

      if (revisionsResultset != null) {
          
        // trashed revisions are unique revisions associated with an ownerItem's trashed item info
        trashedRevsRsltSets = revisionsResultset.getRows();
        // The user's trash folder GUID is looked up once and becomes the parent of every trashed
        // revision.
        String trashFolderGUID = FolderManager.getInstance().getUserTrashFolderGuid(wccInstance);
        
        for (DataObject trashedItemRow : trashedRevsRsltSets) {
          // Rows are converted with no custom fields and no doc type map; this source also makes
          // constructRevision skip custom properties.
          newRev = constructRevision(trashedItemRow, new ArrayList<DataResultSet.Field>(), responseBinder, wccInstanceName,
                                     RevisionSource.FLD_RESTORE_REVISION_POPUP_revisions, null);
          
          // Read-only copy of the owner link for the trashed revision.
          clonedLink = (Link) trashedRevsOwnerLink.createWritableCopy();
          // Each trashed revision gets its own read-only copy of the owner link.
          clonedLink.makeReadOnly();
                      
          // Fix the map content to include 4 attributes being spoofed for trashed revision purposes only
          // (1) fIsInTrash (=> true)
          // (2) fApplication (=> "framework.trash")
          // (3) fParentGUID
          // (4) fTrashedItemGUID
          Map<String, Serializable> newRevPropsMap = new HashMap<String, Serializable>(newRev.getProperties());

          newRevPropsMap.put("fIsInTrash", Boolean.TRUE);
          newRevPropsMap.put("fApplication", "framework.trash");
          newRevPropsMap.put("fParentGUID", trashFolderGUID);
          
          // The trashed item GUID is the owner link's file GUID that was used for the request.
          newRevPropsMap.put("fTrashedItemGUID", seedFileGUID);
          
          // Inject this attribute only for a Trashed Revision
          newRevPropsMap.put("OwnerLink", clonedLink);
          
          // Patch the revision's property map and make the new Revision read only
          newRev.patchProperties(newRevPropsMap);
          // Made read-only only after its properties have been patched.
          newRev.makeReadOnly();
          
          trashedRevsList.add(newRev);
        }
      }
    }
    
    return trashedRevsList;
  }



  /**
   * Deletes the specified revision.
   *
   * @param moveToTrash         Move to trash is enabled or disabled ?
   * @param deleteAllRevisions  Whether to delete the entire parent item along with all its revisions OR delete only the specified revision.
   * @param revision            The revision.
   *
   * @return  The latest revision (possibly null).
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If a revision to trash is unfiled or could not be trashed.
   */
  public Revision delete(boolean moveToTrash, boolean deleteAllRevisions, Revision revision)
  {
    // In trash mode this resolves the owner link, sends FLD_DELETE with trash flags, treats an
    // empty TaskList as failure and works out which revision is now the latest; without trash it
    // hands off to deletePermanent.
    boolean isUnfiled = false;
    boolean latestRevisionTrashed = false;
    boolean trashAttemptFailed = true;
    
    // -1 means the latest dID has not been worked out yet.
    BigInteger latestRevDID = BigInteger.valueOf(-1);
    BigInteger dID = null;
    
    String fFileGUID = null;
    Revision latestRevision = null;
    Revision fullRevision = null;
    Link ownerLink = null;

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();

    DataBinder requestBinder = null;
    
    assert revision != null;

    dID = revision.getDID();
    assert dID != null;

    s_Logger.log(Level.FINE, "DocumentManager#delete revision : ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID, " ", moveToTrash, " ",
      deleteAllRevisions, " ");
      
    if (moveToTrash) {
      
      ownerLink = revision.getOwnerLink();
      if (ownerLink == null) {
        // With a dID this fetches DOC_INFO for that revision, which carries the owner link and the
        // history.
        fullRevision = DocumentManager.getInstance().findByDIDorDDocName(wccInstanceName,
          revision.getDID(), revision.getDDocName(), "Latest", null, null);
        
        ownerLink = fullRevision.getOwnerLink();
        
        if (ownerLink == null) {
          // can't trash an unfiled document
          throw new IllegalArgumentException("Cannot trash an unfiled document");
        }
      }
      else {
        fullRevision = revision;
      }

      // The highest dID among the revision and its history, from fetchLatestRevisionDID.
      latestRevDID = fetchLatestRevisionDID(fullRevision);
      fFileGUID = ownerLink.getFFileGUID();
      assert fFileGUID != null;
      
      // Trashing goes through FLD_DELETE with permanentDelete 0 and isMoveToTrash 1, addressed by
      // the owner link's file GUID.
      requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
      requestBinder.putLocal("permanentDelete", "0");
      requestBinder.putLocal("isMoveToTrash", "1");
      requestBinder.putLocal("item1", toRidcString("fFileGUID:" + fFileGUID));

      // For a single revision, the revision label selects which revision of the item goes to the
      // trash.
      if (!deleteAllRevisions) {
        requestBinder.putLocal("dRevLabel", revision.getDRevLabel());
        if (latestRevDID.signum() == -1) {
          latestRevDID = fetchLatestRevisionDID(fullRevision);
        }

        // Trashing the highest dID means the latest revision itself went to the trash. Example:
        // with history dIDs 10, 12 and 15, trashing 15 sets the flag and trashing 12 does not.
        if (latestRevDID.equals(revision.getDID())) {
          latestRevisionTrashed = true;
        }
      }
      DataBinder responseBinder = getResponseBinder(requestBinder);
      // If no results are reported back, the trash attempt failed.
      trashAttemptFailed = true;
      // The service reports trashed items in TaskList, and only a non-empty list counts as
      // success.
      DataResultSet taskList = responseBinder.getResultSet("TaskList");
      if (taskList != null) {
        // The TaskList result set may be present but empty, so check for a non-empty list of tasks.
        List<DataObject> results = taskList.getRows();
        if (results != null && !results.isEmpty()) {
          trashAttemptFailed = false;
        }
      }

      if (trashAttemptFailed) {
        throw new IllegalArgumentException("Cannot trash item associated with " +
          "FileGUID:" + fFileGUID); 
      }
      if (!deleteAllRevisions && !latestRevisionTrashed) {
        // A revision other than the latest was trashed, so return the latest revision.
        if(latestRevDID.compareTo(BigInteger.valueOf(0)) == -1 || latestRevDID.equals(fullRevision.getDID())) {
          // In the example above, trashing 12 returns the revision with dID 15: the full revision
          // is reused when its own dID is 15, otherwise dID 15 is fetched.
          latestRevision = fullRevision;
        }
        else {
          // Get the top most revision.
          latestRevision = DocumentManager.getInstance().findByDIDorDDocName(wccInstanceName, latestRevDID,
            revision.getDDocName(), "Latest", null, null);
        }
        
      }
      else {
        // After trashing the whole item, or its latest revision, there is no revision left to
        // return.
        latestRevision = null;
      }
    }
    else {
      // Without trash the revision or document is deleted permanently through deletePermanent.
      latestRevision = deletePermanent(revision, deleteAllRevisions);
    }
    return latestRevision;
  }

  /**
   * Deletes (permanently) trashed revisions from WebCenter Content Server's trash folder.
   *
   * @param trashRevDelList The trashed revision list.
   *
   * @return  the number of revisions deleted.
   */
  public int deleteRevisionsFromTrash(final List<Revision> trashRevDelList) {
    // Sends one permanent FLD_DELETE per trashed revision, addressed by owner link file GUID and
    // revision label, and counts the calls that return.
    assert trashRevDelList != null && !trashRevDelList.isEmpty();

    DataBinder requestBinder = null;
    Link ownerLink = null;
    Revision currRev = null;
    
    String fileGUID = null;
    String dRevLabel = null;
    String wccInstanceName = null;

    int delCount = 0;
    final StringBuilder strbldr = new StringBuilder();

    // Process the list in reverse order.
    int totCnt = trashRevDelList.size();
    
    WccInstance wccInstance = null;
    // The list is processed from its last element to its first.
    for (int i = totCnt - 1; i >= 0; i--) {
      currRev = trashRevDelList.get(i);
      assert currRev.isTrashed();
      
      ownerLink = currRev.getOwnerLink();
      assert ownerLink != null;
      
      fileGUID = ownerLink.getFFileGUID();
      assert !StringUtils.isNullOrEmpty(fileGUID);
      
      dRevLabel = currRev.getDRevLabel();
      assert !StringUtils.isNullOrEmpty(dRevLabel);
      
      // The instance is resolved once, from the first revision processed, and reused for all of
      // them, so the list is expected to hold revisions of a single instance.
      if (wccInstance == null) {
        wccInstance = getWccInstance(currRev.getWccInstanceName());
        wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "DocumentManager#delete revision from Trash: ", 
          wccInstanceName, " ", trashRevDelList.size());
      }
      
      requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
      
      requestBinder.putLocal("permanentDelete", "1");
      requestBinder.putLocal("isMoveToTrash", "0");
      
      // The builder is reset for each revision before the selector is rebuilt.
      strbldr.setLength(0);
      strbldr.append("fFileGUID:").append(fileGUID);
      
      requestBinder.putLocal("item", toRidcString(strbldr.toString()));
      requestBinder.putLocal("dRevLabel", toRidcString(dRevLabel));
      
      getResponseBinder(requestBinder);
      // The count grows only after a call returns; a failure throws, stops the loop and leaves the
      // earlier deletions in place.
      delCount++;
    }
    return delCount;
  }
  
  
  /**
   * Restores trashed revisions from WebCenter Content Server's trash folder and returns the number of revisions restored.
   *
   * @param trashRevRstList The trashed revision list.
   *
   * @return  the number of revisions restored.
   */
  public int restoreRevisionsFromTrash(final List<Revision> trashRevRstList) {
    // Mirrors deleteRevisionsFromTrash with FLD_RESTORE, but walks the list in its own order.
    assert trashRevRstList != null && !trashRevRstList.isEmpty();

    WccInstance wccInstance = null;
    DataBinder requestBinder = null;
    Link ownerLink = null;
    
    String wccInstanceName = null;
    String fileGUID = null;
    String dRevLabel = null;
    
    int rstCount = 0;
    final StringBuilder strbldr = new StringBuilder();
    
    for (Iterator<Revision> iterator = trashRevRstList.iterator(); iterator.hasNext();) {
      Revision currRev = iterator.next();
      
      assert currRev.isTrashed();
      
      ownerLink = currRev.getOwnerLink();
      assert ownerLink != null;
      
      fileGUID = ownerLink.getFFileGUID();
      assert !StringUtils.isNullOrEmpty(fileGUID);
      
      dRevLabel = currRev.getDRevLabel();
      assert !StringUtils.isNullOrEmpty(dRevLabel);
      
      // Same single-instance rule as deletion: the first revision decides the instance for all.
      if (wccInstance == null) {
        wccInstance = getWccInstance(currRev.getWccInstanceName());
        wccInstanceName = wccInstance.getName();
        
        s_Logger.log(Level.FINE, "DocumentManager#restore revision from Trash: ", 
          wccInstanceName, " ", trashRevRstList.size());
      }
      
      requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE");
      
      strbldr.setLength(0);
      strbldr.append("fFileGUID:").append(fileGUID);
      
      requestBinder.putLocal("item", toRidcString(strbldr.toString()));
      requestBinder.putLocal("dRevLabel", toRidcString(dRevLabel));
      
      getResponseBinder(requestBinder);
      // Same counting rule: a failing call throws and ends the loop, leaving earlier restores in
      // place.
      rstCount++;
    }
    return rstCount;
  }  
  
  /**
   * Follows the specified revision.
   *
   * @param revision  The revision.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DID property.
   */
  public void follow(Revision revision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#follow: ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID);

    DataBinder requestBinder = createRequestBinder(wccInstance, "SUBSCRIBE");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    // A Basic subscription is created for the revision's dID.
    setRequiredRequestParameter(requestBinder, "dSubscriptionType", "Basic");
    getResponseBinder(requestBinder);
  }

  /**
   * Unfollows the specified existing revision.
   *
   * @param revision  The revision.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DID or DDocName property.
   */
  public void unfollow(Revision revision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
    if (dDocName == null) {
      throw new IllegalArgumentException("Revision must have DDocName property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#unfollow: ", wccInstanceName, " ", dDocName, " ", dID);

    DataBinder requestBinder = createRequestBinder(wccInstance, "UNSUBSCRIBE");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    setRequiredRequestParameter(requestBinder, "dSubscriptionType", "Basic");
    // Removing the Basic subscription also names it by dDocName.
    setRequiredRequestParameter(requestBinder, "dSubscriptionID", dDocName);
    getResponseBinder(requestBinder);
  }

  /**
   * Resubmits the specified existing revision for conversion.
   *
   * @param revision  The revision.
   *
   * @throws NullPointerException      If revision is null.
   * @throws IllegalArgumentException  If revision does not have DID property.
   */
  public void resubmitForConversion(Revision revision)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#resubmitForConversion: ", wccInstanceName, " ", dID);

    // The service needs only the dID.
    DataBinder requestBinder = createRequestBinder(wccInstance, "RESUBMIT_FOR_CONVERSION");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    getResponseBinder(requestBinder);
  }

  /**
   * Adds an attachment to the specified existing revision.
   *
   * @param revision    The revision to which to add the attachment.
   * @param attachment  The attachment metadata.
   * @param stream      The stream with the attachment content.
   * @param contentType The content type.
   *
   * @throws NullPointerException      If revision or stream is null.
   * @throws IllegalArgumentException  If revision does not have DID property.
   * @throws IllegalArgumentException  If attachment does not have extRenditionName or
   *                                   extRenditionOriginalName property.
   */
  public void addAttachment(Revision revision, Attachment attachment, InputStream stream,
      String contentType)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    if (stream == null) {
      throw new NullPointerException("stream");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    String extRenditionName = attachment.getExtRenditionName();
    extRenditionName = StringUtils.normalizeEmptyStringToNull(extRenditionName);
    if (extRenditionName == null) {
      throw new IllegalArgumentException("Attachment must have extRenditionName property");
    }

    String extRenditionOriginalName = attachment.getExtRenditionOriginalName();
    extRenditionOriginalName = StringUtils.normalizeEmptyStringToNull(extRenditionOriginalName);
    if (extRenditionOriginalName == null) {
      throw new IllegalArgumentException("Attachment must have extRenditionOriginalName property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#addAttachment: ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID, " ", extRenditionName);

    // EDIT_RENDITIONS takes a list of keys; here a single key, addRendition0, prefixes every
    // parameter of the one rendition being added.
    DataBinder requestBinder = createRequestBinder(wccInstance, "EDIT_RENDITIONS");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    setRequiredRequestParameter(requestBinder, "renditionKeys", "addRendition0");
    setRequiredRequestParameter(requestBinder, "addRendition0.action", "edit");
    setRequiredRequestParameter(requestBinder, "addRendition0.name", extRenditionName);
    setRequestParameterIfNotNull(requestBinder, "addRendition0.description",
      attachment.getExtRenditionDescription());

    Long size;
    try {
      // Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
      // either case leaves size null and 0 is sent.
      size = Long.parseLong(attachment.getExtRenditionFileSize());
    }
    catch (NumberFormatException nfe) {
      size = null;
    }

    TransferFile transferFile = new TransferFile(stream, extRenditionOriginalName, size == null ? 0 : size,
      contentType);
    // The file part is attached under the same addRendition0 key.
    requestBinder.addFile("addRendition0.file", transferFile);
    getResponseBinder(requestBinder);
  }

  /**
   * Deletes an attachment from the specified existing revision.
   *
   * @param revision    The existing revision.
   * @param attachment  The attachment to delete.
   *
   * @return  Whether the attachment was successfully deleted.
   *
   * @throws NullPointerException      If revision or attachment is null.
   * @throws IllegalArgumentException  If revision does not have DID property.
   * @throws IllegalArgumentException  If attachment does not have extRenditionName property.
   */
  public boolean deleteAttachment(Revision revision, Attachment attachment)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    if (attachment == null) {
      throw new NullPointerException("attachment");
    }

    String extRenditionName = attachment.getExtRenditionName();
    extRenditionName = StringUtils.normalizeEmptyStringToNull(extRenditionName);
    if (extRenditionName == null) {
      throw new IllegalArgumentException("Attachment must have extRenditionName property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#deleteAttachment: ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID, " ", extRenditionName);

    DataBinder requestBinder = createRequestBinder(wccInstance, "DELETE_RENDITIONS");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    setRequiredRequestParameter(requestBinder, "DeleteRenditions", extRenditionName);
    DataBinder responseBinder = getResponseBinder(requestBinder);
    String deletedRenditions =
      parseRidcString(responseBinder.getLocal("RenditionsSuccessfullyDeleted"), String.class);
    // Success means the response's list of deleted renditions is exactly this one name; a missing
    // value gives false.
    return extRenditionName.equals(deletedRenditions);
  }

  /**
   * Adds a rendition to the specified existing revision.
   *
   * @param revision   The revision to which to add the rendition.
   * @param rendition  The rendition metadata.
   * @param stream     The stream with the rendition content.
   * @param contentType The content type.
   *
   * @throws NullPointerException      If revision or stream is null.
   * @throws IllegalArgumentException  If revision does not have DID property.
   * @throws IllegalArgumentException  If rendition does not have extRenditionName property.
   */
  public void addRendition(Revision revision, Attachment rendition, InputStream stream, String contentType)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    if (stream == null) {
      throw new NullPointerException("stream");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    String extRenditionName = rendition.getExtRenditionName();
    // The rendition file name may stay null; only the rendition name is required.
    String extRenditionFileName = rendition.getExtRenditionOriginalName();
    extRenditionName = StringUtils.normalizeEmptyStringToNull(extRenditionName);
    extRenditionFileName = StringUtils.normalizeEmptyStringToNull(extRenditionFileName);
    if (extRenditionName == null) {
      throw new IllegalArgumentException("Rendition must have extRenditionName property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#addRendition: ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID, " ", extRenditionName);

    // Same single-key layout as addAttachment, but sent to DAM_EDIT_RENDITIONS.
    DataBinder requestBinder = createRequestBinder(wccInstance, "DAM_EDIT_RENDITIONS");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    setRequiredRequestParameter(requestBinder, "renditionKeys", "addRendition0");
    setRequiredRequestParameter(requestBinder, "addRendition0.action", "edit");
    setRequiredRequestParameter(requestBinder, "addRendition0.name", extRenditionName);
    setRequestParameterIfNotNull(requestBinder, "addRendition0.description",
      rendition.getExtRenditionDescription());
    // Dimension and resolution values are packed into one comma-separated params string; the
    // string is never null, so the parameter is always sent.
    setRequestParameterIfNotNull(requestBinder, "addRendition0.params",
      "width=" + rendition.getExtRenditionWidth() + ",height=" + rendition.getExtRenditionHeight() +
      ",dpix=" + rendition.getExtRenditionPixelsPerInchHorizontal() +
      ",dpiy=" + rendition.getExtRenditionPixelsPerInchVertical());

    Long size;
    try {
      // Same size handling as addAttachment: an unreadable size becomes 0.
      size = Long.parseLong(rendition.getExtRenditionFileSize());
    }
    catch (NumberFormatException nfe) {
      size = null;
    }

    TransferFile transferFile = new TransferFile(stream, extRenditionFileName,
      size == null ? 0 : size, contentType);
    requestBinder.addFile("addRendition0.file", transferFile);
    getResponseBinder(requestBinder);
  }
  
  /**
   * Deletes a rendition from the specified existing revision.
   *
   * @param revision   The existing revision.
   * @param rendition  The rendition to delete.
   *
   * @return Whether the rendition was successfully deleted.
   *
   * @throws NullPointerException      If revision or rendition is null.
   * @throws IllegalArgumentException  If revision does not have DID property.
   * @throws IllegalArgumentException  If rendition does not have rendName property.
   */
  public boolean deleteRendition(Revision revision, Rendition rendition)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    BigInteger dID = revision.getDID();
    if (dID == null) {
      throw new IllegalArgumentException("Revision must have DID property");
    }

    if (rendition == null) {
      throw new NullPointerException("rendition");
    }

    // The rendition is named by its rendName.
    String extRenditionName = rendition.getRendName();
    extRenditionName = StringUtils.normalizeEmptyStringToNull(extRenditionName);
    if (extRenditionName == null) {
      throw new IllegalArgumentException("Rendition must have rendName property");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#deleteRendition: ", wccInstanceName, " ",
      revision.getDDocName(), " ", dID, " ", extRenditionName);

    DataBinder requestBinder = createRequestBinder(wccInstance, "DELETE_RENDITIONS");
    setRequiredRequestParameter(requestBinder, "dID", dID);
    setRequiredRequestParameter(requestBinder, "DeleteRenditions", extRenditionName);
    DataBinder responseBinder = getResponseBinder(requestBinder);
    String deletedRenditions =
      parseRidcString(responseBinder.getLocal("RenditionsSuccessfullyDeleted"), String.class);
    // Same success rule as deleteAttachment.
    return extRenditionName.equals(deletedRenditions);
  }  

  /**
   * Fetches one revision with DOC_INFO by dID when a dID is given, otherwise with DOC_INFO_BY_NAME
   * by dDocName and the selection method, optionally asking the server to test capabilities on it.
   * A revision built with capability testing stays writable until its Capabilities map is stored,
   * then becomes read-only.
   */
  private Revision findByDIDorDDocName(String wccInstanceName, BigInteger dID, String dDocName,
    String revisionSelectionMethod, Revision revision, Set<CapabilitiesManager.Capability> capabilitiesToTest)
  {
    assert dID != null || dDocName != null || revision != null;
    assert StringUtils.normalizeEmptyStringToNull(revisionSelectionMethod) != null;
    DataBinder requestBinder;
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    // The hint is replaced by the resolved name, so every constructed object carries the real
    // instance name.
    wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#findByDIDorDDocName: ", wccInstanceName, " ", dID, " ",
      dDocName, " ", revisionSelectionMethod, " ", capabilitiesToTest);
    
    if (dID != null) {
      requestBinder = createRequestBinder(wccInstance, "DOC_INFO");
      requestBinder.putLocal("dID", toRidcString(dID));
    }
    else {
      assert dDocName != null;
      requestBinder = createRequestBinder(wccInstance, "DOC_INFO_BY_NAME");
      requestBinder.putLocal("dDocName", toRidcString(dDocName));
      requestBinder.putLocal("RevisionSelectionMethod", toRidcString(revisionSelectionMethod));
    }
    
    // The response's RENDITIONS_INFO set is later read by constructRevision for availability
    // flags.
    requestBinder.putLocal("doMarkFavorites", "1");
    requestBinder.putLocal("includeFileRenditionsInfo", "1");
    CapabilitiesManager.CapabilitiesProcessor capabilitiesProcessor = null;
    if( capabilitiesToTest != null && !capabilitiesToTest.isEmpty()) {
      // build revision to test if missing
      if( revision == null) {
        // A stub revision needs both dID and dDocName; rediscover, which passes capabilities here,
        // always supplies the revision itself.
        assert dID != null;
        assert dDocName != null;
        revision = new Revision();
        revision.setDID(dID);
        revision.setDDocName(dDocName);
      }
      ArrayList<AbstractItem>serverItems = new ArrayList<>(1);
      serverItems.add(revision);
      capabilitiesProcessor =
              new CapabilitiesManager.CapabilitiesProcessor(serverItems, capabilitiesToTest);
      String testedCapabilities = capabilitiesProcessor.getTestedCapabilities();
      s_Logger.log(Level.FINE, "DocumentManager#findByDIDorDDocName: testedCapabilities=", testedCapabilities);
      // When the processor yields a capability list, it travels as the testedCapabilities
      // parameter.
      if( testedCapabilities != null) {
        // hoist idc parameter onto request
        requestBinder.putLocal("testedCapabilities", toRidcString(testedCapabilities));
      }
    }
    DataBinder responseBinder = getResponseBinder(requestBinder);
    DataResultSet resultSet = responseBinder.getResultSet("DOC_INFO");
    List<DataResultSet.Field> customFields = getCustomFieldList(resultSet);
    // Only the first DOC_INFO row is used.
    DataObject row = resultSet.getRows().get(0);
    // The revision stays writable until the capabilities have been added.
    Revision newRev = constructRevision(row, customFields, responseBinder, wccInstanceName,
      RevisionSource.DOC_INFO_doc_info, getAllDocTypesMapping(wccInstanceName), capabilitiesProcessor == null);
    
    // TestResults is turned into a name-to-boolean map, stored unmodifiable under Capabilities,
    // and only then is the revision made read-only.
    if( capabilitiesProcessor != null) {
      DataResultSet testResults = responseBinder.getResultSet("TestResults");
      assert testResults != null;
      HashMap<String,Boolean> results = capabilitiesProcessor.getCapabilities(testResults);
      assert results != null;
      newRev.getProperties().put("Capabilities", UnmodifiableHashMap.wrap(results));
      newRev.makeReadOnly();
    }
    return newRev;
  }

  /**
   * Copies the ext rendition columns as strings and marks the attachment available when its name
   * appears in the set built from RENDITIONS_INFO.
   */
  private static Attachment getAttachment(String wccInstanceName, DataObject row,
      Set<String> availableAttachments)
  {
    assert wccInstanceName != null;
    assert row != null;
    assert availableAttachments != null;
    Map<String,Serializable> properties = new HashMap<String,Serializable>();
    String extRenditionName =
      putProperty(properties, "extRenditionName", row, String.class);
    putProperty(properties, "extRenditionDescription", row, String.class);
    putProperty(properties, "extRenditionPath", row, String.class);
    putProperty(properties, "extRenditionOriginalName", row, String.class);
    putProperty(properties, "extRenditionParams", row, String.class);
    putProperty(properties, "extRenditionType", row, String.class);
    putProperty(properties, "extRenditionFileSize", row, String.class);
    putProperty(properties, "extRenditionWidth", row, String.class);
    putProperty(properties, "extRenditionHeight", row, String.class);
    putProperty(properties, "extRenditionFileType", row, String.class);
    putProperty(properties, "extRenditionPixelsPerInchVertical", row, String.class);
    putProperty(properties, "extRenditionPixelsPerInchHorizontal", row, String.class);
    putProperty(properties, "extRenditionColours", row, String.class);
    properties.put("available", availableAttachments.contains(extRenditionName));
    Attachment attachment = new Attachment();
    attachment.setProperties(wccInstanceName, properties, true);
    return attachment;
  }

  /**
   * Fills a check-in style request from the revision; shared by validate and checkIn so both send
   * the same fields.
   */
  private void addPropertiesToCheckInRequestBinder(Revision revision, DataBinder requestBinder, boolean iOSPlatform)
  {
    assert revision != null;
    assert requestBinder != null;
    // isForceCheckout is always set to 1.
    setRequiredRequestParameter(requestBinder, "isForceCheckout", "1");
    String dDocName = revision.getDDocName();
    dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);

    // Without a dDocName, IsAutoNumber asks the server to assign one.
    if (dDocName != null) {
      setRequiredRequestParameter(requestBinder, "dDocName", dDocName);
    }
    else {
      setRequiredRequestParameter(requestBinder, "IsAutoNumber", "1");
    }

    String dSecurityGroup = revision.getDSecurityGroup();
    dSecurityGroup = StringUtils.normalizeEmptyStringToNull(dSecurityGroup);
    setRequestParameterIfNotNull(requestBinder, "dSecurityGroup", dSecurityGroup);
    setRequiredRequestParameter(requestBinder, "dDocAccount", revision.getDDocAccount());
    // Standard fields are copied only when the revision has them.
    copyToRequestIfExists(requestBinder, "dDocTitle", revision);
    copyToRequestIfExists(requestBinder, "dDocType", revision);
    copyToRequestIfExists(requestBinder, "dDocAuthor", revision);
    copyToRequestIfExists(requestBinder, "dInDate", revision);
    copyToRequestIfExists(requestBinder, "dOutDate", revision);
    copyToRequestIfExists(requestBinder, "dDocClass", revision);
    copyToRequestIfExists(requestBinder, "dRevLabel", revision);
    String fParentGUID = revision.getFParentGUID();
    fParentGUID = StringUtils.normalizeEmptyStringToNull(fParentGUID);

    // With a parent folder the new revision is filed there as an owner link.
    if (fParentGUID != null) {
      setRequiredRequestParameter(requestBinder, "fParentGUID", fParentGUID);
      setRequiredRequestParameter(requestBinder, "fFileType", "owner");

      // Check for setting the ConflictResolutionMethod parameter
      boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
      // When the configuration does not handle duplicate names, iOS uploads resolve them with the
      // copy suffix and other uploads fail on a clash; otherwise nothing is sent.
      if (!resolveDupName) {
        setRequiredRequestParameter(requestBinder, "ConflictResolutionMethod",
          iOSPlatform ? "ResolveDuplicates" : "FailDuplicates");
        if (iOSPlatform)
        {
          setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
        }
      }
    }
    
    // Copy over other custom fields
    for (Map.Entry<String,Serializable> entry : revision.getProperties().entrySet()) {
      // Every custom field is copied, changed or not, unlike update(Revision), which sends only
      // changed ones.
      String name = entry.getKey();
      if (isCustomField(name)) {
        Object value = entry.getValue();
        requestBinder.putLocal(name, toRidcString(value));
      }
    }
  }

  /**
   * Keeps the result set's fields whose names start with 'x', in their original order;
   * constructRevision copies exactly these as custom properties.
   */
  static final List<DataResultSet.Field> getCustomFieldList(DataResultSet drs)
  {
    List<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();
    for (DataResultSet.Field field : drs.getFields()) {
      String name = field.getName();
      if (isCustomField(name)) {
        fields.add(field);
      }
    }
    return fields;
  }

  private static final boolean isCustomField(String name)
  {
    assert name != null && !name.isEmpty();
    // A leading lowercase 'x' marks custom metadata: "xComments" counts, while "dDocTitle" and
    // "XFoo" do not.
    return name.charAt(0) == 'x';
  }

  /**
   * Builds an owner link in memory, with no server call, named after the revision's display name;
   * a blank parent GUID is left out.
   */
  Link getWrapperLink(Revision revision, String fParentGUID)
  {
    if (revision == null) {
      throw new NullPointerException("revision");
    }

    WccInstance wccInstance = getWccInstance(revision.getWccInstanceName());
    String wccInstanceName = wccInstance.getName();
    String displayName = revision.getDisplayName();
    s_Logger.log(Level.FINEST, "DocumentManager#getWrapperLink: ", wccInstanceName, " ",
      displayName, " ", fParentGUID);

    Map<String,Serializable> properties = new HashMap<String,Serializable>();
    properties.put("fFileName", displayName);
    properties.put("fFileType", "owner");
    properties.put("Revision", revision);
    fParentGUID = StringUtils.normalizeEmptyStringToNull(fParentGUID);
    if (fParentGUID != null) {
      properties.put("fParentGUID", fParentGUID);
    }
    Link link = new Link();
    link.setProperties(wccInstanceName, properties, true);
    return link;
  }

  public Link getLinkByDID(String wccInstanceName, BigInteger dID)
  {
    // Fetches the revision, then wraps it with its own parent folder GUID.
    Revision revision = DocumentManager.this.findByDID(wccInstanceName, dID);
    String fParentGUID = revision.getFParentGUID();
    return getWrapperLink(revision, fParentGUID);
  }

  /**
   * Given a wcc instance name, method returns a map containing all docTypes
   * mapped to their display labels.
   *
   * @param wccInstanceName The given WCC instance name
   * @return A map containing all docTypes mapped to their display labels
   * 
   */
  public Map<String, String> getAllDocTypesMapping(String wccInstanceName)
  {
    // Doc type labels are kept for 1800 seconds.
    final int cachedDurationSecs = 30 * 60; // 30 minutes (in seconds)
    String cacheKey = getAllDocTypesDisplayMapCacheKey(wccInstanceName);
    // Kept in the session cache rather than the shared one, because the fetch runs with the
    // session user's context.
    Map<String, String> allDocTypesDisplayMap = (Map)
      getFromSessionCache(cacheKey, cachedDurationSecs);

    // An empty cached map is treated as missing, so it is fetched again next time.
    if (allDocTypesDisplayMap == null || allDocTypesDisplayMap.isEmpty()) {
      allDocTypesDisplayMap = this.fetchAllDocTypesMap(wccInstanceName);
      putInSessionCache(cacheKey, Collections.unmodifiableMap(allDocTypesDisplayMap),
        cachedDurationSecs);

      // Read back from the cache, so the caller gets the stored unmodifiable map instead of the
      // writable one that was fetched.
      allDocTypesDisplayMap = (Map) getFromSessionCache(cacheKey);
    }
    assert (allDocTypesDisplayMap != null && !allDocTypesDisplayMap.isEmpty());

    // An empty map is only logged; constructRevision then adds no doc type labels.
    if (allDocTypesDisplayMap == null || allDocTypesDisplayMap.isEmpty()) {
      s_Logger.log (Level.FINE,
        "Empty mapping of docTypes to display value: will switch to using " +
          "the docType's default value");
    }
    return allDocTypesDisplayMap;
  }

  /**
   * Constructs a new link from the specified data object, custom field list,
   * file path and WCC instance name.
   *
   * @param row         The data object.
   * @param customFields  The list of custom fields.
   * @param path        The path or null.
   * @param responseBinder  The response binder.
   * @param revisionSource  The revision source (for type checking logic).
   * @param docTypeLabelsMap  A mapping of docTypes in the current WCC instance
   * and their user friendly display labels
   * @param wccInstanceName  The WCC instance name.
   *
   * @return  A new link.
   *
   * @throws AssertionError  If an unexpected error is encountered.
   */
  static Link constructLink(DataObject row, List<DataResultSet.Field> customFields, String path,
      DataBinder responseBinder, RevisionSource revisionSource, Map<String, String> docTypeLabelsMap,
      String wccInstanceName)
  {
    assert row != null;
    assert responseBinder != null;
    assert wccInstanceName != null;

    // The revision and the link are both built from the same row.
    Revision revision = constructRevision(row, customFields, responseBinder, wccInstanceName,
      revisionSource, docTypeLabelsMap);
    return constructLink(row, path, revision, wccInstanceName);
  }

  /**
   * Constructs a new link from the specified data object, file path, revision and WCC instance name.
   *
   * @param row         The data object.
   * @param path        The path or null.
   * @param revision    The revision.
   *
   * @return  A new link.
   *
   * @throws AssertionError  If an unexpected error is encountered.
   */
  static Link constructLink(DataObject row, String path, Revision revision, String wccInstanceName)
  {
    // Copies the folder entry columns; the row's own path column is used only when no path is
    // passed.
    assert row != null;
    assert revision != null;
    assert wccInstanceName != null;

    Map<String,Serializable> properties = new HashMap<String,Serializable>();
    putProperty(properties, "fFileGUID", row, String.class);
    putProperty(properties, "fParentGUID", row, String.class);
    putProperty(properties, "fFileName", row, String.class);
    putProperty(properties, "fFileType", row, String.class);
    putProperty(properties, "fOwner", row, String.class);
    putProperty(properties, "fCreator", row, String.class);
    putProperty(properties, "fLastModifier", row, String.class);
    putProperty(properties, "fCreateDate", row, Timestamp.class);
    putProperty(properties, "fLastModifiedDate", row, Timestamp.class);
    putProperty(properties, "fSecurityGroup", row, String.class);
    putProperty(properties, "fDocAccount", row, String.class);
    putProperty(properties, "fDocClass", row, String.class);
    putProperty(properties, "fIsBrokenShortcut", row, Boolean.class);
    if (path == null) {
      putProperty(properties, "path", row, String.class);
    }
    else {
      properties.put("path", path);
    }
    properties.put("Revision", revision);
    Link link = new Link();
    link.setProperties(wccInstanceName, properties, true);
    return link;
  }

  private Link findByGuidOrPath(String wccInstanceName, String guidOrPath, boolean byGuid)
  {
    assert guidOrPath != null;
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    wccInstanceName = wccInstance.getName();
    s_Logger.log(Level.FINE, "DocumentManager#findByGuidOrPath link: ", wccInstanceName, " ",
      guidOrPath);

    DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_INFO");
    // One FLD_INFO service serves both lookups; only the parameter name differs.
    String guidOrPathParameter = byGuid ? "fFileGUID" : "path";
    requestBinder.putLocal(guidOrPathParameter, toRidcString(guidOrPath));
    requestBinder.putLocal("doMarkFavorites", "1");
    DataBinder responseBinder = getResponseBinder(requestBinder);
    // The path comes from local data and the item from the first FileInfo row.
    String path = parseRidcString(responseBinder.getLocal("filePath"), String.class);
    DataResultSet fileInfoResultSet = responseBinder.getResultSet("FileInfo");
    List<DataResultSet.Field> customFields = getCustomFieldList(fileInfoResultSet);
    DataObject fileInfo = fileInfoResultSet.getRows().get(0);
    return constructLink(fileInfo, customFields, path, responseBinder,
      RevisionSource.FLD_INFO_fileinfo, getAllDocTypesMapping(wccInstanceName), wccInstanceName);
  }

  /**
   * Executes a BROWSE_CHILDREN query.
   *
   * @param documentQuery  The document query.
   */
  private void performBrowseChildrenQuery(DocumentQuery documentQuery)
  {
    // Turns a validated browse query into a FolderManager.Query, runs it and copies items, counts
    // and child folders back into the document query.
    assert documentQuery != null;
    assert documentQuery.getMode() == DocumentQuery.Mode.BROWSE_CHILDREN;
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    // The quoted user name is looked up only when a filter needs it.
    String usernameLiteral = !documentQuery.isAuthoredByMeFilter() && !documentQuery.isCheckedOutByMeFilter() ?
      null : UqlExpressionBuilder.quoteLiteral(
      WccContext.getWccSession().getUsernameForWccInstance(wccInstance));

    FolderManager.Query.Service service = FolderManager.Query.Service.FLD_BROWSE;
    int maxChildFolderCount = documentQuery.getMaxChildFolderCount();
    // A child folder limit of 0 selects combined browsing, where folders and files come back as
    // one paged items list; a positive limit pages the files separately and returns the first
    // folders.
    boolean combinedBrowse = maxChildFolderCount == 0;
    int combinedOffset = documentQuery.getItemOffset();
    int combinedMaxCount = documentQuery.getMaxItemCount();
    int filesOffset = documentQuery.getItemOffset();
    int filesMaxCount = documentQuery.getMaxItemCount();
    UqlExpressionBuilder filesFilter = new UqlExpressionBuilder();
    UqlExpressionBuilder foldersFilter = new UqlExpressionBuilder();
    Folder folder = documentQuery.getFolder();
    assert folder != null;
    String folderGUID = folder.getFFolderGUID();

    String searchText = documentQuery.getSearchText();
    if (searchText != null) {
      String searchTextLiteral = UqlExpressionBuilder.quoteLiteral(searchText);
      // Search text becomes a substring match on file names and folder names.
      filesFilter.and("fFileName <substring> " + searchTextLiteral);
      foldersFilter.and("fFolderName <substring> " + searchTextLiteral);
    }

    DocumentQuery.ListFilter browseListFilter = documentQuery.getBrowseListFilter();
    // Authored-by-me matches file authors and folder owners, and excludes soft folders.
    if (documentQuery.isAuthoredByMeFilter()) {
      filesFilter.and("dDocAuthor <matches> " + usernameLiteral);
      foldersFilter.and("fOwner <matches> " + usernameLiteral);
      foldersFilter.and("<not> fFolderType <matches> " + UqlExpressionBuilder.quoteLiteral("soft"));
    }
    boolean checkedoutFilter = documentQuery.isCheckedOutByMeFilter();
    if (checkedoutFilter) {
      filesFilter.and("dCheckoutUser <matches> " + usernameLiteral);
    }

    boolean favoritedFilter = documentQuery.isFavoritedByMeFilter();
    boolean followedFilter = documentQuery.isFollowedByMeFilter();

    // validateQuery guarantees these three conditions for browse mode.
    assert documentQuery.getAdvancedSearchForm() == null;
    assert documentQuery.getAdditionalSearchExpressions().size() == 0;
    assert documentQuery.getFacets().size() == 0;

    DocumentQuery.SortField combinedSortField = documentQuery.getSortField();
    SortDirection combinedSortDirection = documentQuery.getSortDirection();
    DocumentQuery.SortField filesSortField = documentQuery.getSortField();
    SortDirection filesSortDirection = documentQuery.getSortDirection();

    String filesFilterQuery = filesFilter.toString();
    s_Logger.log(Level.FINER, "filesFilterQuery: ", filesFilterQuery);

    String foldersFilterQuery = foldersFilter.toString();
    s_Logger.log(Level.FINER, "foldersFilterQuery: ", foldersFilterQuery);

    FolderManager.Query query = new FolderManager.Query();
    query.wccInstance = wccInstance;
    query.service = service;
    query.guid = folderGUID;
    // Child folders always start at offset 0; item paging applies only to files or to combined
    // items.
    query.foldersOffset = 0;
    query.foldersMaxCount = maxChildFolderCount;
    query.filesOffset = filesOffset;
    query.filesMaxCount = filesMaxCount;
    query.filesFilterQuery = filesFilterQuery;
    query.filesIsFavoritedFilter = favoritedFilter;
    query.filesIsFollowedFilter = followedFilter;
    // The sort is passed only when both field and direction are set.
    if (filesSortField != null && filesSortDirection != null) {
      query.filesSortField = filesSortField.getName();
      query.filesSortDirection = filesSortDirection;
    }
    query.combinedBrowse = combinedBrowse;
    query.combinedOffset = combinedOffset;
    query.combinedMaxCount = combinedMaxCount;
    if (combinedSortField != null && combinedSortDirection != null) {
      query.combinedSortField = combinedSortField.getName();
      query.combinedSortDirection = combinedSortDirection;
    }
    query.combinedBrowseListFilter = browseListFilter;
    query.combinedIsFavoritedFilter = favoritedFilter;
    query.combinedIsFollowedFilter = followedFilter;
    query.combinedCheckedOutByMeFilter = checkedoutFilter;
    query.combinedFilesFilterQuery = filesFilterQuery;
    query.combinedFoldersFilterQuery = foldersFilterQuery;

    // Execute the folder manager query.
    query.executeQuery();
    assert combinedBrowse && query.items != null || !combinedBrowse && query.files != null;

    // Transfer the results from the query to the document query, deriving the hit count as
    // appropriate.
    if (combinedBrowse) {
      UnmodifiableArrayList<AbstractItem> items = query.items;
      Long hitCount = query.itemsHitCount;
      // When the service gives no total and fewer items than requested came back, this was the
      // last page, so the total is offset plus count. Example: offset 50, limit 25 and 7 items
      // give 57; a full page of 25 leaves the total unknown (null).
      if (hitCount == null && items.size() < combinedMaxCount) {
        hitCount = (long) combinedOffset + items.size();
      }
      documentQuery.setItems(items);
      documentQuery.setItemCount(items.size());
      documentQuery.setHitCount(hitCount);
    }
    else {
      UnmodifiableArrayList<Link> links = query.files;
      Long hitCount = query.filesHitCount;
      if (hitCount == null && links.size() < filesMaxCount) {
        hitCount = (long) filesOffset + links.size();
      }
      documentQuery.setLinks(links);
      documentQuery.setItemCount(links.size());
      documentQuery.setHitCount(hitCount);

      UnmodifiableArrayList<Folder> childFolders;
      Long childFolderHitCount;
      // A zero or negative limit yields an empty child folder list and no folder count.
      if (maxChildFolderCount > 0) {
        childFolders = query.folders;
        childFolderHitCount = query.foldersHitCount;
      }
      else {
        childFolders = UnmodifiableArrayList.emptyList();
        childFolderHitCount = null;
      }
      documentQuery.setChildFolders(childFolders);
      documentQuery.setChildFolderHitCount(childFolderHitCount);
    }
    // The over-max-accounts flag is only ever set here, never cleared.
    if (query.isUserOverMaxAccounts) {
      documentQuery.setUserOverMaxAccountsForQuery(true);
    }
  }

  /**
   * Executes a SEARCH_DESCENDANTS query.
   *
   * @param documentQuery  The document query.
   */
  private void performSearchDescendantsQuery(DocumentQuery documentQuery)
  {
    // Builds a GET_SEARCH_RESULTS request, or a workflow queue request, turns rows into wrapper
    // links, derives the hit count, rebuilds facets, fetches child folders and checks user alerts.
    assert documentQuery != null;
    assert documentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS;
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    String wccInstanceName = wccInstance.getName();
    // Execute the query.
    Folder folder = documentQuery.getFolder();
    String folderGUID = folder == null ? null : folder.getFFolderGUID();
    DataBinder requestBinder = createRequestBinder(wccInstance, "GET_SEARCH_RESULTS");
    // StartRow is 1-based while item offsets are 0-based: offset 0 sends 1, offset 50 sends 51.
    requestBinder.putLocal("StartRow", toRidcString(documentQuery.getItemOffset() + 1));
    requestBinder.putLocal("ResultCount", toRidcString(documentQuery.getMaxItemCount()));
    requestBinder.putLocal("SearchQueryFormat", "Universal");
    requestBinder.putLocal("blFieldTypes", "drillDownDisplayValue key");
    requestBinder.putLocal("doMarkFavorites", "1");
    String queryText = documentQuery.getSearchText();
    boolean noChildFolders = false;
    boolean workflowListing = false;
    // Each system library sets its own repository and query text and never returns child folders.
    if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID)) {
      buildCheckedOutContentSystemLibraryRequestBinder(documentQuery, requestBinder);
      noChildFolders = true;
    }
    else if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID)) {
      buildExpiredContentSystemLibraryRequestBinder(documentQuery, requestBinder);
      noChildFolders = true;
    }
    else if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID)) {
      buildWorkInProgressSystemLibraryRequestBinder(documentQuery, requestBinder);
      noChildFolders = true;
    }
    else if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID)) {
      // With search text the workflow library is searched through GET_SEARCH_RESULTS; without it
      // the in-queue list service is used below.
      if (queryText != null) {
        buildContentInWorkflowSystemLibraryRequestBinder(documentQuery, requestBinder);
      }
      workflowListing = true;
      noChildFolders = true;
    }
    else {
      buildSearchDescendantsRequestBinder(documentQuery, requestBinder);
    }
    DocumentQuery.SortField sortField = documentQuery.getSortField();
    SortDirection sortDirection = documentQuery.getSortDirection();
    // Sort parameters are added only when both field and direction are set.
    if (sortField != null && sortDirection != null) {
      requestBinder.putLocal("SortField", toRidcString(sortField.getName()));
      requestBinder.putLocal("SortOrder", toRidcString(sortDirection.toServiceString()));
    }
    DataBinder responseBinder = null;
    DataResultSet resultSet = null;
    if (workflowListing && queryText == null) {
      // The in-queue listing uses its own paging and sort parameter names.
      DataBinder wfInQueueRequestBinder = createRequestBinder(wccInstance, "GET_WORKFLOW_INQUEUE_LIST_EX");
      wfInQueueRequestBinder.putLocal("doMarkFavorites", "1");
      wfInQueueRequestBinder.putLocal("StartRow", toRidcString(documentQuery.getItemOffset() + 1));
      wfInQueueRequestBinder.putLocal("ResultCount", toRidcString(documentQuery.getMaxItemCount()));
      if (sortField != null && sortDirection != null) {
        wfInQueueRequestBinder.putLocal("wfSortField", toRidcString(sortField.getName()));
        wfInQueueRequestBinder.putLocal("wfSortOrder", toRidcString(sortDirection.toServiceString()));
      }
      responseBinder = getResponseBinder(wfInQueueRequestBinder);
      resultSet = responseBinder.getResultSet("WorkflowInQueue");
    }
    else {
      responseBinder = getResponseBinder(requestBinder);
      resultSet = responseBinder.getResultSet("SearchResults");
    }

    // Convert the results to links.
    List<DataResultSet.Field> customFields = getCustomFieldList(resultSet);
    // Every row becomes a revision wrapped in an owner link with folderGUID as parent, which is
    // null for a search without a folder.
    List<DataObject> rows = resultSet.getRows();
    ArrayList<Link> links = new ArrayList<Link>(rows.size());
    Map <String,String> allDocTypesDisplayMapping = getAllDocTypesMapping(wccInstanceName);
    for (DataObject row : rows) {
      Revision revision = constructRevision(row, customFields, responseBinder, wccInstanceName,
        RevisionSource.GET_SEARCH_RESULTS_searchresults, allDocTypesDisplayMapping);
      Link link = getWrapperLink(revision, folderGUID);
      links.add(link);
    }

    // Get the hit count.
    DataResultSet enterpriseSearchResults = responseBinder.getResultSet("EnterpriseSearchResults");
    List<DataObject> enterpriseSearchRows =
      enterpriseSearchResults == null ? null : enterpriseSearchResults.getRows();
    // The total comes first from a single EnterpriseSearchResults row, then from local TotalRows,
    // and finally from the same last-page rule used for browsing.
    Long hitCount = enterpriseSearchRows != null && enterpriseSearchRows.size() == 1 ?
      parseRidcString(enterpriseSearchRows.get(0).get("TotalRows"), Long.class) : null;
    if (hitCount == null) {
      s_Logger.log(Level.FINE,
        "DocumentManager#performSearchDescendantsQuery: unable to get TotalRows from " +
        "EnterpriseSearchResults");
      hitCount = parseRidcString(responseBinder.getLocal("TotalRows"), Long.class);
    }
    if (hitCount == null && links.size() < documentQuery.getMaxItemCount()) {
      hitCount = (long) documentQuery.getItemOffset() + links.size();
    }

    // Transfer the results from the query to the document query, deriving the hit count as
    // appropriate.
    links = UnmodifiableArrayList.wrap(links);
    documentQuery.setLinks(links);
    documentQuery.setItemCount(links.size());
    documentQuery.setHitCount(hitCount);

    // Get the new list of facets.
    Map<String,DocumentQuery.Facet> newFacets = new LinkedHashMap<String,DocumentQuery.Facet>();
    // A LinkedHashMap keeps facets in server order, with carried-over constraints appended after
    // them.
    DataResultSet rsFacets = responseBinder.getResultSet("SearchResultNavigation");
    if (rsFacets != null) {
      ConfigurationManager configMgr = ConfigurationManager.getInstance();
      for (DataObject doFacet : rsFacets.getRows()) {
        String facetName = doFacet.get("drillDownFieldName");
        // A configured standard label takes precedence over the server's display value.
        String facetDisplayName = configMgr.getStandardFieldDisplayLabel(wccInstance, facetName);
        if (facetDisplayName == null) {
          facetDisplayName = doFacet.get("drillDownDisplayValue");
        }
        DocumentQuery.Facet placeHolderFacet = new DocumentQuery.Facet(facetName, facetDisplayName);
        newFacets.put(placeHolderFacet.getName(), placeHolderFacet);
      }
    }
    // Add in constrained facets that may have been added.
    for (DocumentQuery.Facet facet : documentQuery.getFacets()) {
      // Constraints from the previous query are carried over with count 0, so an active filter
      // stays visible even when the server no longer lists its facet.
      DocumentQuery.Facet newFacet = newFacets.get(facet.getName());
      for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
        if (facetValue.isConstraint()) {
          if (newFacet == null) {
            newFacet = new DocumentQuery.Facet(facet.getName(), facet.getDisplayName());
            newFacets.put(newFacet.getName(), newFacet);
          }
          DocumentQuery.FacetValue newFacetValue = new DocumentQuery.FacetValue(newFacet,
            facetValue.getValue(), facetValue.getDisplayName(), 0, true);
          newFacet.getFacetValues().add(newFacetValue);
        }
      }
    }
    // Merge in the new facet values.
    if (rsFacets != null) {
      for (DataObject doFacet : rsFacets.getRows()) {
        String facetName = doFacet.get("drillDownFieldName");
        // The values of each facet come from a result set named "SearchResultNavigation" followed
        // by the facet name.
        DataResultSet rsFacetValue = responseBinder.getResultSet("SearchResultNavigation" + facetName);
        if (rsFacetValue != null) {
          DocumentQuery.Facet facet = newFacets.get(facetName);
          assert facet != null;
          List<DocumentQuery.FacetValue> facetValues = facet.getFacetValues();
          for (DataObject doFacetValue : rsFacetValue.getRows()) {
            String facetValueValue = doFacetValue.get("drillDownOptionValue");
            String facetValueDisplayName = doFacetValue.get("drillDownModifier");
            // A value with no display modifier is shown by its raw value.
            if (facetValueDisplayName == null || facetValueDisplayName.length() == 0) {
              facetValueDisplayName = facetValueValue;
            }
            Integer facetValueCount =
              parseRidcString(doFacetValue.get("count"), Integer.class);
            DocumentQuery.FacetValue facetValue = new DocumentQuery.FacetValue(facet, facetValueValue,
              facetValueDisplayName, facetValueCount, false);
            // List.remove reports whether an equal value was present, so a carried-over constraint
            // is replaced by the fresh value, which keeps the constraint flag and takes the
            // server's count.
            facetValue.setConstraint(facetValues.remove(facetValue));
            facetValues.add(facetValue);
          }
        }
      }
    }
    // Set the new facets into the document query.
    documentQuery.getFacets().clear();
    for (DocumentQuery.Facet facet : newFacets.values()) {
      List<DocumentQuery.FacetValue> facetValues = facet.getFacetValues();
      int facetValueCount = facetValues.size();
      boolean discard = false;
      // Facets with no values are dropped, as are facets whose only value is blank and not a
      // constraint.
      if (facetValueCount == 0) {
        discard = true;
      }
      else if (facetValueCount == 1) {
        DocumentQuery.FacetValue facetValue = facetValues.get(0);
        String facetValueValue = facetValue.getValue();
        boolean constraint = facetValue.isConstraint();
        discard = !constraint && (facetValueValue == null || facetValueValue.length() == 0);
      }
      if (!discard) {
        documentQuery.getFacets().add(facet);
      }
    }

    // Get the child folders, unless this is a system library, no child folders were requested
    // or there is no folder.
    ArrayList<Folder> childFolders;
    Long childFolderHitCount;
    int maxChildFolderCount = documentQuery.getMaxChildFolderCount();
    // Child folders are fetched only for ordinary folders with a positive limit, through a
    // separate ChildFolderQuery on the same instance and cache age.
    if (!noChildFolders && maxChildFolderCount > 0 && folderGUID != null) {
      ChildFolderQuery childFolderQuery = new ChildFolderQuery();
      childFolderQuery.setWccInstanceNames(new String[] { wccInstanceName });
      childFolderQuery.setItemOffset(0);
      childFolderQuery.setMaxItemCount(maxChildFolderCount);
      childFolderQuery.setCacheMaxAge(documentQuery.getCacheMaxAge());
      childFolderQuery.setFFolderGUID(folderGUID);
      childFolders = childFolderQuery.getFolders();
      childFolderHitCount = childFolderQuery.getHitCount();
    }
    else {
      childFolders = null;
      childFolderHitCount = null;
    }
    childFolders = UnmodifiableArrayList.wrap(childFolders);
    documentQuery.setChildFolders(childFolders);
    documentQuery.setChildFolderHitCount(childFolderHitCount);

    // Check for WebCenter Content Server alerts.
    DataResultSet csUserAlerts = responseBinder.getResultSet("USER_ALERTS");
    // A USER_ALERTS message that mentions both the too-many-security-attributes alert and Accounts
    // marks the query as limited by the user's account count.
    if (csUserAlerts != null) {
      List<DataObject> alerts = csUserAlerts.getRows();
      for (DataObject alert : alerts) {
        // Flag a query that was limited because the user has too many accounts.
        if (alert.get("alertMsg").indexOf("csAlertTooManySecurityAttributes") != -1 &&
            alert.get("alertMsg").indexOf("Accounts") != -1) {
          documentQuery.setUserOverMaxAccountsForQuery(true);
          break;
        }
      }
    }
  }

  private void buildCheckedOutContentSystemLibraryRequestBinder(DocumentQuery documentQuery,
    DataBinder requestBinder)
  {
    assert documentQuery != null;
    assert requestBinder != null;
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    String usernameLiteral = UqlExpressionBuilder.quoteLiteral(
      WccContext.getWccSession().getUsernameForWccInstance(wccInstance));
    // With the filter on, only items checked out by the current user are asked for; otherwise no
    // condition is sent.
    String queryText = documentQuery.isCheckedOutByMeFilter() ?
      "dCheckoutUser <matches> " + usernameLiteral : "";
    requestBinder.putLocal("Repository", "CheckInList");
    requestBinder.putLocal("QueryText", queryText);
  }

  private void buildExpiredContentSystemLibraryRequestBinder(DocumentQuery documentQuery,
    DataBinder requestBinder)
  {
    assert documentQuery != null;
    assert requestBinder != null;
    requestBinder.putLocal("Repository", "ExpiredContent");
    Long queryDate = documentQuery.getExpirationDate();
    // null or Long.MIN_VALUE sends isExpiredQuery 1 with no condition; Long.MAX_VALUE sends 0 with
    // no condition; a time at or before now sends 1 with dOutDate on or after it; a later time
    // sends 0 with dOutDate on or before it.
    if (queryDate != null && queryDate != Long.MIN_VALUE) {
      if (queryDate == Long.MAX_VALUE) {
        requestBinder.putLocal("isExpiredQuery", "0");
        requestBinder.putLocal("QueryText", "");
      }
      else if (queryDate <= System.currentTimeMillis()) {
        // The timestamp goes through toRidcString and is quoted as a literal.
        requestBinder.putLocal("isExpiredQuery", "1");
        requestBinder.putLocal("QueryText", "dOutDate >= " +
          UqlExpressionBuilder.quoteLiteral(toRidcString(new Timestamp(queryDate))));
      }
      else {
        requestBinder.putLocal("isExpiredQuery", "0");
        requestBinder.putLocal("QueryText", "dOutDate <= " +
          UqlExpressionBuilder.quoteLiteral(toRidcString(new Timestamp(queryDate))));
      }
    }
    else {
      requestBinder.putLocal("isExpiredQuery", "1");
      requestBinder.putLocal("QueryText", "");
    }
  }

  private void buildWorkInProgressSystemLibraryRequestBinder(DocumentQuery documentQuery,
    DataBinder requestBinder)
  {
    assert documentQuery != null;
    assert requestBinder != null;
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    String usernameLiteral = UqlExpressionBuilder.quoteLiteral(
      WccContext.getWccSession().getUsernameForWccInstance(wccInstance));
    // With authored-by-me only the user's own items are asked for; otherwise no condition is sent.
    String queryText = documentQuery.isAuthoredByMeFilter() ?
      "dDocAuthor <matches> " + usernameLiteral : "";
    requestBinder.putLocal("Repository", "WorkInProgress");
    requestBinder.putLocal("QueryText", queryText);
  }

  private void buildContentInWorkflowSystemLibraryRequestBinder(DocumentQuery documentQuery,
    DataBinder requestBinder)
  {
    assert documentQuery != null;
    assert requestBinder != null;
    requestBinder.putLocal("Repository", "WorkflowContent");
    // The search cache is switched off for this repository.
    requestBinder.putLocal("UseSearchCache", "0");
    // The assigned-to-me filter is sent as isUserQueue.
    if (documentQuery.isAssignedToMeFilter()) {
      requestBinder.putLocal("isUserQueue", "1");
    }
    UqlExpressionBuilder queryText = new UqlExpressionBuilder();
    String workflowName = documentQuery.getWorkflowNameFilter();
    if (workflowName != null) {
      queryText.and("dWfName <matches> " + UqlExpressionBuilder.quoteLiteral(workflowName));
    }
    String searchText = documentQuery.getSearchText();
    // Search text is matched against either dDocName or dOriginalName as a substring.
    if (searchText != null) {
      String quotedSearchText = UqlExpressionBuilder.quoteLiteral(searchText);
      queryText.and("dDocName <substring> " + quotedSearchText +
        " <or> dOriginalName <substring> " + quotedSearchText);
    }
    requestBinder.putLocal("QueryText", queryText.toString());
  }

  private void buildSearchDescendantsRequestBinder(DocumentQuery documentQuery,
    DataBinder requestBinder)
  {
    assert documentQuery != null;
    assert requestBinder != null;
    String queryText = getQueryText(documentQuery);
    String queryFilter = getQueryFilter(documentQuery);
    // Favorite and follow filters are request flags rather than query clauses.
    if (documentQuery.isFavoritedByMeFilter()) {
      requestBinder.putLocal("filterFavorites", "1");
    }
    if (documentQuery.isFollowedByMeFilter()) {
      requestBinder.putLocal("filterFollows", "1");
    }
    s_Logger.log(Level.FINER, "QueryText: ", queryText);
    s_Logger.log(Level.FINER, "QueryFilter: ", queryFilter);
    requestBinder.putLocal("QueryText", queryText);
    requestBinder.putLocal("QueryFilter", queryFilter);
  }

  /**
   * Combines folder scope, search text, author filter, advanced form and additional expressions
   * into one AND-ed universal query.
   */
  private String getQueryText(DocumentQuery documentQuery)
  {
    assert documentQuery != null;
    WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
    UqlExpressionBuilder queryText = new UqlExpressionBuilder();
    Folder folder = documentQuery.getFolder();
    String folderGUID = folder == null ? null : folder.getFFolderGUID();
    if (folderGUID != null) {
      String folderGUIDLiteral = UqlExpressionBuilder.quoteLiteral(folderGUID);
      // A library is matched by xLibraryGUID and an ordinary folder by xParentFolders, which
      // reaches every descendant, not just the direct children.
      if (folder.isLibrary()) {
        queryText.and("xLibraryGUID <matches> " + folderGUIDLiteral);
      }
      else {
        queryText.and("xParentFolders <contains> " + folderGUIDLiteral);
      }
    }
    String searchText = documentQuery.getSearchText();
    if (searchText != null) {
      // The search text is passed as native search text, not as a quoted literal.
      String searchTextValue = toRidcString(searchText);
      // Inside the qsch tags the text is passed on as native search syntax, so the user's own
      // operators reach the search engine.
      queryText.and("<qsch>" + searchTextValue + "</qsch>");
    }
    if (documentQuery.isAuthoredByMeFilter()) {
      String usernameLiteral = UqlExpressionBuilder.quoteLiteral(
        WccContext.getWccSession().getUsernameForWccInstance(wccInstance));
      queryText.and("dDocAuthor <matches> " + usernameLiteral);
    }
    assert !documentQuery.isCheckedOutByMeFilter();
    // The advanced form builds its own expression.
    Form advancedSearchForm = documentQuery.getAdvancedSearchForm();
    if (advancedSearchForm != null) {
      queryText.and(advancedSearchForm.getUqlExpression(null));
    }
    for (DocumentQuery.AdditionalSearchExpression additionalSearchExpression :
        documentQuery.getAdditionalSearchExpressions())
    {
      queryText.and(additionalSearchExpression.getUqlExpression());
    }
    return queryText.toString();
  }

  /**
   * Each constrained facet value becomes one matches clause and all are AND-ed, so two constraints
   * on the same facet must both hold.
   */
  private String getQueryFilter(DocumentQuery documentQuery)
  {
    assert documentQuery != null;
    UqlExpressionBuilder queryFilter = new UqlExpressionBuilder();
    for (DocumentQuery.Facet facet : documentQuery.getFacets()) {
      for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
        if (facetValue.isConstraint()) {
          String facetValueLiteral = UqlExpressionBuilder.quoteLiteral(facetValue.getValue());
          queryFilter.and(facet.getName() + " <matches> " + facetValueLiteral);
        }
      }
    }
    return queryFilter.toString();
  }
  
  
  /**
   * Checks whether the revision itself, or any revision in its revision history
   * (when there is more than one), is trashed.
   */
  private boolean isAnyRevisionsTrashed(Revision fullRevision) {
    // True when the revision itself is trashed, or when its history has more than one entry and
    // any of them is trashed; the history is scanned from its end.
    assert fullRevision != null;
    
    boolean isTrashed = fullRevision.isTrashed();
    Revision currRev = null;
    
    if (!isTrashed) {
      List<Revision> revisions = fullRevision.getRevisionHistory();      
      
      if (revisions != null && !revisions.isEmpty()) {
        int size = revisions.size();
        
        if (size > 1) {
          for (int i = size - 1; i >= 0; i--) {
            currRev = revisions.get(i);

            if (currRev.isTrashed()) {
              isTrashed = true;
              break;
            }
          }
        }
      }

    }
    return isTrashed;
  }


  /**
   * Returns the trashed history entry with the highest dRevisionID, or null when none is trashed.
   * Example: trashed entries with revision IDs 2, 5 and 3 give 5.
   */
  private Revision getLatestAvailableTrashedRevision(Revision fullRevision) {
    assert fullRevision != null;

    Revision currRev = null;
    Revision latestRev = null;

    List<Revision> allRevisions = fullRevision.getRevisionHistory();
    if (allRevisions != null && !allRevisions.isEmpty()) {
      for (Iterator<Revision> iterator = allRevisions.iterator(); iterator.hasNext();) {
        currRev = iterator.next();

        if (currRev.isTrashed()) {
          if (latestRev == null) {
            latestRev = currRev;
          }
          else if (latestRev.getDRevisionID() > 0) {
            if (currRev.getDRevisionID() > latestRev.getDRevisionID()) {
              latestRev = currRev;
            }
          }
          else {
            // Once the current pick has a non-positive revision ID, scanning stops and that pick
            // is returned.
            break;
          }
        }
      }
    }
    return latestRev;
  }

  private String getAllDocTypesDisplayMapCacheKey(String wccInstanceName)
  {
    assert wccInstanceName != null;
    // One key per instance, for example "AllDocTypesDisplayMapping.main".
    return "AllDocTypesDisplayMapping." + wccInstanceName;
  }

  private Map<String,String> fetchAllDocTypesMap(String wccInstanceName)
  {
    // Local variables
    String docType          = null;
    String docTypeDispVal   = null;

    // A LinkedHashMap keeps the server's option order.
    Map<String,String> allDocTypesDisplayMap  = new LinkedHashMap<String,String>();

    WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
    WccServiceInvoker serviceInvoker = WccServiceInvoker.getGlobalInstance();
    WccSession wccSession = WccContext.getWccSession();
    // Runs as the session user through the global service invoker rather than this manager's own
    // helpers.
    IdcContext idcContext = wccSession.getIdcContext(wccInstance);
    DataBinder requestBinder = serviceInvoker.createRequestBinder(wccInstance, "GET_DISPLAY_FIELDS");

    // Run the GET_DISPLAY_FIELDS service to get the document type options.
    requestBinder.putLocal("dpAction", "Search");
    // GET_DISPLAY_FIELDS with dpAction Search returns the dDocType.options result set.
    DataBinder responseBinder = serviceInvoker.getResponseBinder(requestBinder, idcContext);
    DataResultSet docTypesRs = responseBinder.getResultSet("dDocType.options");
    if (docTypesRs != null) {
      for (DataObject row : docTypesRs.getRows()) {
        docType = WccServiceInvoker.parseRidcString(row.get("dOption"), String.class);
        docTypeDispVal =  WccServiceInvoker.parseRidcString(row.get("dDescription"), String.class);
        // Maps each option value (dOption) to its description (dDescription); a missing result set
        // gives an empty map.
        allDocTypesDisplayMap.put(docType, docTypeDispVal);
      }
    }
    return allDocTypesDisplayMap;
  }

  /**
   * Names the service and result set a row came from; constructRevision uses it to pick the file
   * size column, to add the extra DOC_INFO data only for DOC_INFO_doc_info, and to skip custom
   * fields for restore popup rows.
   */
  static enum RevisionSource {
      DELETE_REV_doc_info,
      DOC_INFO_doc_info,
      DOC_INFO_revision_history,
      FLD_BROWSE_childfiles,
      FLD_CREATE_FILE_doc_info,
      FLD_EDIT_FILE_localdata,
      FLD_FOLDER_SEARCH_search_results,
      FLD_INFO_fileinfo,
      GET_SEARCH_RESULTS_searchresults,
      UPDATE_AND_GET_NEW_DOCINFO_doc_info,
      FLD_RESTORE_REVISION_POPUP_revisions};

  /**
   * Constructs a new revision from the specified data object, custom field list and map of docTypes and their labels.
   *
   * @param row             The data object.
   * @param customFields    The list of custom fields.
   * @param responseBinder  The response binder.
   * @param wccInstanceName The WCC instance name.
   * @param revisionSource  The revision source (for type checking logic).
   * @param docTypeLabelsMap Mapping of docTypes and their display labels.
   *
   * @return  A new revision.
   *
   * @throws AssertionError  If an unexpected error is encountered.
   */
  static Revision constructRevision(DataObject row, List<DataResultSet.Field> customFields,
    DataBinder responseBinder, String wccInstanceName, RevisionSource revisionSource, 
    Map <String,String> docTypeLabelsMap)
  {
    assert row != null;
    assert customFields != null;
    assert responseBinder != null;
    assert wccInstanceName != null;
    assert revisionSource != null;
    // This package-level entry point always builds a read-only revision.
    return constructRevision(row, customFields, responseBinder, wccInstanceName, revisionSource, 
      docTypeLabelsMap, true);
  }

  /**
   * Copies the standard columns into a property map, adds custom fields and, for DOC_INFO rows,
   * renditions, history, attachments, workflow and folder and trash state, then sets the
   * properties with the requested read-only flag.
   */
  private static Revision constructRevision(DataObject row, List<DataResultSet.Field> customFields,
    DataBinder responseBinder, String wccInstanceName, RevisionSource revisionSource,
    Map <String,String> docTypeLabelsMap,
    boolean readOnly)
  {
    assert row != null;
    assert customFields != null;
    assert responseBinder != null;
    assert wccInstanceName != null;
    assert revisionSource != null;
    Revision revision = new Revision();
    Map<String,Serializable> properties = new HashMap<String,Serializable>();
    // putProperty reads each column as the given type and stores it under the same name.
    putProperty(properties, "dID", row, BigInteger.class);
    putProperty(properties, "dDocName", row, String.class);
    putProperty(properties, "dDocType", row, String.class);
    putProperty(properties, "dDocTitle", row, String.class);
    putProperty(properties, "dDocAuthor", row, String.class);
    putProperty(properties, "dRevClassID", row, BigInteger.class);
    putProperty(properties, "dRevisionID", row, Long.class);
    putProperty(properties, "dRevLabel", row, String.class);
    putProperty(properties, "dIsCheckedOut", row, Boolean.class);
    putProperty(properties, "dCheckoutUser", row, String.class);
    putProperty(properties, "dSecurityGroup", row, String.class);
    putProperty(properties, "dCreateDate", row, Timestamp.class);
    putProperty(properties, "dInDate", row, Timestamp.class);
    putProperty(properties, "dOutDate", row, Timestamp.class);
    putProperty(properties, "dStatus", row, String.class);
    putProperty(properties, "dReleaseState", row, String.class);
    putProperty(properties, "dFlag1", row, String.class);
    putProperty(properties, "dWebExtension", row, String.class);
    putProperty(properties, "dProcessingState", row, String.class);
    putProperty(properties, "dMessage", row, String.class);
    putProperty(properties, "dDocAccount", row, String.class);
    putProperty(properties, "dReleaseDate", row, Timestamp.class);
    putProperty(properties, "dRendition1", row, String.class);
    putProperty(properties, "dRendition2", row, String.class);
    putProperty(properties, "dIndexerState", row, String.class);
    putProperty(properties, "dPublishType", row, String.class);
    putProperty(properties, "dPublishState", row, String.class);
    putProperty(properties, "dWorkflowState", row, String.class);
    putProperty(properties, "dRevRank", row, Long.class);
    putProperty(properties, "dIsPrimary", row, Boolean.class);
    putProperty(properties, "dIsWebFormat", row, Boolean.class);
    putProperty(properties, "dLocation", row, String.class);
    putProperty(properties, "dOriginalName", row, String.class);
    putProperty(properties, "dFormat", row, String.class);
    putProperty(properties, "dExtension", row, String.class);
    // Search rows carry the file size in VaultFileSize, and include workflow data when a dWfID
    // column is present.
    if (revisionSource == RevisionSource.GET_SEARCH_RESULTS_searchresults) {
      // dFileSize is a string for search results.
      properties.put("dFileSize", parseRidcString(row.get("VaultFileSize"), Long.class));
      // Include workflow information if present.
      if(row.containsKey("dWfID")) {
        Workflow workflow = WorkflowManager.getInstance().constructWorkflow(wccInstanceName, row, row);
        properties.put("Workflow", workflow);
      }
    }
    else {
      putProperty(properties, "dFileSize", row, Long.class);
    }
    putProperty(properties, "dLanguage", row, String.class);
    putProperty(properties, "dCharacterSet", row, String.class);
    putProperty(properties, "dIndexedID", row, BigInteger.class);
    putProperty(properties, "dDocCreatedDate", row, Timestamp.class);
    putProperty(properties, "dDocCreator", row, String.class);
    putProperty(properties, "dDocLastModifiedDate", row, Timestamp.class);
    putProperty(properties, "dDocLastModifier", row, String.class);
    putProperty(properties, "dDocOwner", row, String.class);
    putProperty(properties, "dDocFunction", row, String.class);
    putProperty(properties, "dDocClass", row, String.class);
    putProperty(properties, "dGif", row, String.class);
    putProperty(properties, "fIsFavorite", row, Boolean.class);
    putProperty(properties, "fParentGUID", row, String.class);
    putProperty(properties, "fIsInTrash", row, Boolean.class);
    putProperty(properties, "fApplication", row, String.class);
    putProperty(properties, "fRealItemGUID", row, String.class);

      // Add custom properties if applicable.
      if (revisionSource != RevisionSource.FLD_RESTORE_REVISION_POPUP_revisions) {
        // Custom field types come from the result set's field definitions.
        for (DataResultSet.Field field : customFields) {
          String name = field.getName();
          DataResultSet.Field.Type type = field.getType();
          putCustomProperty(properties, name, row, type);
        }
      }

      // Add remaining properties depending on the revision source.
      if (revisionSource == RevisionSource.DOC_INFO_doc_info) {
        // Only full DOC_INFO rows get renditions, history, attachments, workflow and folder
        // details; history rows use another source and skip this block.
        DataObject localData = responseBinder.getLocalData();
        String ownerFilePath =
          putProperty(properties, "ownerFilePath", localData, String.class);
        // A DAM video is recognized by xDamConversionType "video", and its web rendition then does
        // not count as web viewable.
        Boolean isDamVideo = false;
          if(row.containsKey("xDamConversionType")) {
            if("video".equals(parseRidcString(row.get("xDamConversionType"), String.class)))
              isDamVideo = true;
          }
        Set<String> availableAttachments = new HashSet<String>();
        // RENDITIONS_INFO drives the availability flags and fills the set used to mark attachments
        // and renditions available.
        DataResultSet riResultSet = responseBinder.getResultSet("RENDITIONS_INFO");
        if(riResultSet != null) {
          boolean nativeFileAvailable = false;
          boolean webViewableAvailable = false;
          boolean thumbnailImageAvailable = false;

          for (DataObject riRow : riResultSet.getRows()) {
            String rendition = parseRidcString(riRow.get("rendition"), String.class);
            boolean isExtRendition = parseRidcString(riRow.get("isExtRendition"), Boolean.class);
            boolean available = parseRidcString(riRow.get("isAvailable"), Boolean.class);
            if (available) {
              availableAttachments.add(rendition);
            }
            if ("primary".equals(rendition)) {
              nativeFileAvailable = available;
            }
            else if ("web".equals(rendition)) {
              // For DAM videos, the web rendition does not count as web viewable.
              if(!isDamVideo)
                webViewableAvailable = available;
            }
            else if ("rendition:T".equals(rendition) ||
                "rendition:G".equals(rendition) ||
                "rendition:P".equals(rendition)) {
              // When several rows are thumbnail renditions, the last one read decides
              // thumbnailImageAvailable.
              thumbnailImageAvailable = available;
            }
          }
          // The three flags are set only when RENDITIONS_INFO is present.
          properties.put("nativeFileAvailable", nativeFileAvailable);
          properties.put("webViewableAvailable", webViewableAvailable);
          properties.put("thumbnailImageAvailable", thumbnailImageAvailable);
        }
        putProperty(properties, "IpmViewerURL", localData, String.class);
        putProperty(properties, "dPrivilege", localData, Long.class);

        // History rows are built with the DOC_INFO_revision_history source, which skips this
        // block, so the recursion goes one level deep; the history uses its own custom field list.
        DataResultSet rhResultSet = responseBinder.getResultSet("REVISION_HISTORY");
        List<DataResultSet.Field> rhCustomFields = getCustomFieldList(rhResultSet);
        List<DataObject> rhRows = rhResultSet.getRows();
        ArrayList<Revision> rhRevisions = new ArrayList<Revision>(rhRows.size());
        for (DataObject rhRow : rhRows) {
          Revision rhRevision =
            constructRevision(rhRow, rhCustomFields, responseBinder, wccInstanceName,
              RevisionSource.DOC_INFO_revision_history, docTypeLabelsMap);
          rhRevisions.add(rhRevision);
        }
        rhRevisions = UnmodifiableArrayList.wrap(rhRevisions);
        properties.put("RevisionHistory", rhRevisions);

        // The manifest result set lists the attachments.
        DataResultSet attachmentsResultSet = responseBinder.getResultSet("manifest");
        if (attachmentsResultSet != null) {
          List<DataObject> aRows = attachmentsResultSet.getRows();
          ArrayList<Attachment> attachments = new ArrayList<Attachment>();
          for (DataObject aRow : aRows) {
            Attachment attachment = getAttachment(wccInstanceName, aRow, availableAttachments);
            attachments.add(attachment);
          }
          attachments = UnmodifiableArrayList.wrap(attachments);
          properties.put("Attachments", attachments);
        }

        DataResultSet renditionsRS = responseBinder.getResultSet("Renditions");
        if (renditionsRS != null) {
          List<DataObject> aRows = renditionsRS.getRows();
          ArrayList<Rendition> renditions = new ArrayList<Rendition>();
          for (DataObject aRow : aRows) {
            Rendition rendition = constructRendition(wccInstanceName, aRow, revision, availableAttachments);
            // The web rendition of a DAM video is left out of the list.
            if( isDamVideo) {
              // skip the web rendition of a DAM video
              if("web".equals(rendition.getRendType()))
                continue;
            }
            renditions.add(rendition);
          }
          renditions = UnmodifiableArrayList.wrap(renditions);
          properties.put("Renditions", renditions);
        }

        // WF_INFO holds one row, combined with local data into a Workflow.
        DataResultSet wfi = responseBinder.getResultSet("WF_INFO");
        if (wfi != null) {
          List<DataObject> rows = wfi.getRows();
          assert rows.size() == 1;
          Workflow workflow = WorkflowManager.getInstance().constructWorkflow(wccInstanceName,
            rows.get(0), localData);
          properties.put("Workflow", workflow);
        }

        boolean isTrashedRevDetected = false;
        boolean nonTrashedRevDetected = false;
        DataObject latestRevFileInfo = null;
        DataObject latestTrashedRevFileInfo = null;

        DataResultSet fileInfoResultSet = responseBinder.getResultSet("FileInfo");

        // Without FileInfo the folder properties are set to null explicitly, overriding the values
        // copied from the row earlier.
        if (fileInfoResultSet == null) {
          properties.put("fParentGUID", null);
          properties.put("fInhibitPropagation", null);
          properties.put("fFileGUID", null);
        }
        else {
          boolean isPresentRevisionTrashed = false;
          List<DataObject> rows = fileInfoResultSet.getRows();
          
          // FileInfo has one row per folder entry, each with a dRevisionID and a trash flag; the
          // loop picks the latest trashed row in the user's trash folder and the latest
          // non-trashed row.
          if (rows.size() > 0) {
            Long currRevID = 0l;
            Long currRevIdNum = 0l;
            Long latestRevIdNum = 0l;
            Long latestActiveRevIdNum = 0l;
            Long presentRevID = (Long)properties.get("dRevisionID");

            String currRevIdStr = null;
            String activeFileGUID = null;
            String trashedFileGUID = null;
            
            WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);

            DataObject fileInfoRow = null;
            String binderTrashFolderGUID = null;
            String computedTrashFolderGUID = FolderManager.getInstance()
                .getUserTrashFolderGuid(wccInstance);
            
            for (Iterator<DataObject> iterator = rows.iterator(); iterator.hasNext();) {
              fileInfoRow = iterator.next();
              
              // Every row overwrites these two properties, so the last row's values remain.
              putProperty(properties, "fInhibitPropagation", fileInfoRow, Long.class);
              putProperty(properties, "fFileGUID", fileInfoRow, String.class);
              
              // determine which revisions are in the trash
              currRevIdStr = fileInfoRow.get("dRevisionID");
              assert !StringUtils.isNullOrEmpty(currRevIdStr);
              currRevIdNum = parseRidcString(currRevIdStr, Long.class);
              
              boolean isPerRowRevisionInTrash = parseRidcString(fileInfoRow.get("fIsInTrash"), Boolean.class);
              binderTrashFolderGUID = parseRidcString(fileInfoRow.get("fParentGUID"), String.class);
              binderTrashFolderGUID = StringUtils.trimAndNormalizeEmptyToNull(binderTrashFolderGUID);
              
              // A trashed row only counts when its parent is the user's trash folder, compared
              // ignoring case.
              if (isPerRowRevisionInTrash) {
                  if( computedTrashFolderGUID.equalsIgnoreCase(binderTrashFolderGUID)) {
                    if (latestTrashedRevFileInfo == null) {
                      // Get the latest trashed version details
                      latestTrashedRevFileInfo = fileInfoRow;
                      latestRevIdNum = parseRidcString(latestTrashedRevFileInfo.get("dRevisionID"), 
                        Long.class);
                      isTrashedRevDetected = true;
                    }
                    else if (currRevIdNum > latestRevIdNum) {
                      latestTrashedRevFileInfo = fileInfoRow;
                      latestRevIdNum = parseRidcString(latestTrashedRevFileInfo.get("dRevisionID"), 
                        Long.class);
                      isTrashedRevDetected = true;                    
                    }
                    if (!isPresentRevisionTrashed) {
                      currRevID = parseRidcString(latestTrashedRevFileInfo.get("dRevisionID"), 
                        Long.class);
                      // The revision being built is trashed when its dRevisionID equals the latest
                      // trashed row's and is positive.
                      if (presentRevID.equals(currRevID) && (currRevID > 0)) {
                        isPresentRevisionTrashed = true;
                      }
                    }
                    // Capture the file GUID of the first trashed revision found for later use.
                    if (StringUtils.isNullOrEmpty(trashedFileGUID)) {
                      trashedFileGUID = parseRidcString(latestTrashedRevFileInfo.get("fFileGUID"), 
                        String.class);
                    }
                  }
              }
              else {
                if (latestRevFileInfo == null) {
                  latestRevFileInfo = fileInfoRow;
                  latestActiveRevIdNum = parseRidcString(latestRevFileInfo.get("dRevisionID"), 
                    Long.class);
                  nonTrashedRevDetected = true;
                }
                else if (currRevIdNum > latestActiveRevIdNum) {
                  latestRevFileInfo = fileInfoRow;
                  latestActiveRevIdNum = parseRidcString(latestRevFileInfo.get("dRevisionID"), 
                    Long.class);                
                  nonTrashedRevDetected = true;
                }                
                // The active file GUID is the file GUID of the latest non-trashed row.
                activeFileGUID = parseRidcString(latestRevFileInfo.get("fFileGUID"), String.class);
              }
            }
            if (isTrashedRevDetected && !nonTrashedRevDetected) {
              // Only trashed revisions were found, so use the latest trashed revision's file info.
              latestRevFileInfo = latestTrashedRevFileInfo;              
            }
            assert latestRevFileInfo != null;
            
            // Folder, favorite and trash properties come from the chosen latest row, overriding
            // the values copied from the main row.
            putProperty(properties, "fIsFavorite", latestRevFileInfo, Boolean.class);            
            putProperty(properties, "fParentGUID", latestRevFileInfo, String.class);
            putProperty(properties, "fIsInTrash", latestRevFileInfo, Boolean.class);
            putProperty(properties, "fApplication", latestRevFileInfo, String.class);
            putProperty(properties, "fRealItemGUID", latestRevFileInfo, String.class);
            
            // fTrashedItemGUID is set only when a trashed row with a file GUID was found.
            if (isTrashedRevDetected && !StringUtils.isNullOrEmpty(trashedFileGUID)) {
              properties.put("fTrashedItemGUID", trashedFileGUID);
            }
            Link ownerLink = null;
            // The spawned items for trashed revisions need to get the correct ownerLink - not the actual revision one...
            if (!isPresentRevisionTrashed) {
              // Restore popup rows that have trashed entries take the trashed row as owner link;
              // all others take the latest row.
              if (revisionSource != RevisionSource.FLD_RESTORE_REVISION_POPUP_revisions || !isTrashedRevDetected) {
                ownerLink = constructLink(latestRevFileInfo, ownerFilePath, revision, wccInstanceName);
              }
              else {
                ownerLink = constructLink(latestTrashedRevFileInfo, ownerFilePath, revision, wccInstanceName);
              }
            }
            else {
              // A trashed present revision takes its owner link from the latest trashed row.
              ownerLink = constructLink(latestTrashedRevFileInfo, ownerFilePath, revision, wccInstanceName);
            }
            properties.put("OwnerLink", ownerLink);
            // A trashed present revision is forced into the trash state, and the active file GUID
            // fills fRealItemGUID only when none was set.
            if (isPresentRevisionTrashed) {
              properties.put("fIsInTrash", Boolean.TRUE);
              properties.put("fApplication", "framework.trash");
              if (!properties.containsKey("fRealItemGUID") &&
                  !StringUtils.isNullOrEmpty(activeFileGUID)) {

                properties.put("fRealItemGUID", activeFileGUID);
              }
            }

            // Update the matching revision in the revision history list with the trash information
            if (latestTrashedRevFileInfo != null) {

              // The history entry with the latest trashed row's revision ID is patched in place
              // with that row's folder and trash properties.
              String trashedRevIDstr = latestTrashedRevFileInfo.get("dRevisionID");

              assert !StringUtils.isNullOrEmpty(trashedRevIDstr);            
              Long trashedRevIDnum = parseRidcString(trashedRevIDstr, Long.class);

              List<Revision> revHistoryList = (List<Revision>)properties.get("RevisionHistory");
              Map<String, Serializable> trashedRevPropsMap = null;

              Revision currRev = null;
              for (Iterator<Revision> iterator = revHistoryList.iterator(); iterator.hasNext();) {
                currRev = iterator.next();
                
                if (currRev.getDRevisionID().equals(trashedRevIDnum)) {
                  trashedRevPropsMap = new HashMap<String, Serializable>(currRev.getProperties());

                  putProperty(trashedRevPropsMap, "fIsFavorite", latestTrashedRevFileInfo, Boolean.class);
                  putProperty(trashedRevPropsMap, "fParentGUID", latestTrashedRevFileInfo, String.class);
                  putProperty(trashedRevPropsMap, "fIsInTrash", latestTrashedRevFileInfo, Boolean.class);
                  putProperty(trashedRevPropsMap, "fApplication", latestTrashedRevFileInfo, String.class);
                  putProperty(trashedRevPropsMap, "fRealItemGUID", latestTrashedRevFileInfo, String.class);
                  if (isTrashedRevDetected && !StringUtils.isNullOrEmpty(trashedFileGUID)) {
                    trashedRevPropsMap.put("fTrashedItemGUID", trashedFileGUID);
                  }
                  currRev.patchProperties(trashedRevPropsMap);
                  
                  break;
                }
              }
            }
          }
        }
      }
      
      // If a non-null mapping of docTypes to display values has been obtained
      // add this docType's display value to the 'properties' map
      if (docTypeLabelsMap != null && !docTypeLabelsMap.isEmpty()) {
        // The label is added only when the type is known and the map holds a non-empty label for
        // it; otherwise the revision carries no dDocTypeLabel.
        String docType = (String)properties.get("dDocType");

        if (docType != null && !docType.isEmpty()) {
          String docTypeLabel = docTypeLabelsMap.get(docType);

          if (docTypeLabel != null && !docTypeLabel.isEmpty()) {
            properties.put("dDocTypeLabel", docTypeLabel);
          }
        }
      }
    // A false readOnly is used only by findByDIDorDDocName, which adds Capabilities before making
    // the revision read-only.
    revision.setProperties(wccInstanceName, properties, readOnly);
    return revision;
  }

  private static Rendition constructRendition(String wccInstanceName, DataObject row, Revision revision,
      Set<String> availableAttachments)
  {
    assert wccInstanceName != null;
    assert row != null;
    assert availableAttachments != null;
    Map<String,Serializable> properties = new HashMap<String,Serializable>();
    String rendName = putProperty(properties, "rendName", row, String.class);
    putProperty(properties, "rendDescription", row, String.class);
    String rendType = putProperty(properties, "rendType", row, String.class);
    putProperty(properties, "rendUrl", row, String.class);
    putProperty(properties, "rendFormat", row, String.class);
    putProperty(properties, "rendFileSize", row, String.class);
    putProperty(properties, "rendImgDimensions", row, String.class);
    putProperty(properties, "rendImgResolution", row, String.class);
    putProperty(properties, "rendVidFrameRate", row, String.class);
    putProperty(properties, "rendVidDuration", row, String.class);
    putProperty(properties, "rendVidBitrate", row, String.class);
    putProperty(properties, "rendParams", row, String.class);
    properties.put("revision", revision);

    Boolean isAvailable = false;
    // Availability is looked up by type for primary and web renditions, by "indexData" for the
    // metadata rendition, and by rendition name for everything else.
    if( "primary".equals(rendType) || "web".equals(rendType)) {
      // primary and web renditions are looked up by their type
      isAvailable = availableAttachments.contains(rendType);
    }
    else if( "metadata".equals(rendType)) {
      // metadata rendition type must be handled specially
      isAvailable = availableAttachments.contains("indexData");
    }
    else
      isAvailable = availableAttachments.contains(rendName);
    properties.put("available", isAvailable);

    Rendition rendition = new Rendition();
    rendition.setProperties(wccInstanceName, properties, true);
    return rendition;
  }

  /**
   * Gets the highest dID of the revision and its revision history.
   */
  public static BigInteger fetchLatestRevisionDID(Revision revision)
  {
    // Example: a revision with dID 20 and history dIDs 18, 20 and 23 gives 23; without a history
    // the revision's own dID is returned.
    ArrayList<Revision> revisions = revision.getRevisionHistory();
    BigInteger maxDID = revision.getDID();

    if (revisions != null) {
      for (Revision rev : revisions) {
        maxDID = maxDID.max(rev.getDID());
      }
    }
    return maxDID;
  }

  /**
   * Result of validate: a null message means the service accepted the data, and the response
   * binder is null whenever a message is present.
   */
  public static class Validation
  {
    private final String m_Message;
    private final DataBinder m_ResponseBinder;

    private Validation(String message, DataBinder responseBinder)
    {
      m_Message = message;
      m_ResponseBinder = responseBinder;
    }

    public boolean isValid()
    {
      // Valid exactly when no error message was captured.
      return m_Message == null;
    }

    public String getMessage()
    {
      return m_Message;
    }

    public DataBinder getResponseBinder()
    {
      return m_ResponseBinder;
    }
  }
}
