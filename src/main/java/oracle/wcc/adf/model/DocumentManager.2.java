/*
 * Turns document operations (browse and search queries, folder links, revision metadata, check-in
 * and check-out, trash handling, attachments and renditions) into Content Server service calls
 * made through RIDC DataBinders, and maps the responses back into Revision, Link, Attachment and
 * Rendition objects. Nearly every public method follows the same path: check the arguments,
 * resolve the WccInstance with getWccInstance, build a binder with createRequestBinder, fill its
 * local data, send it with getResponseBinder, then read result sets through constructRevision and
 * constructLink. A query must pass validateQuery first, which normalizes the DocumentQuery and
 * settles its sort field before performBrowseChildrenQuery or performSearchDescendantsQuery runs.
 * The only shared state is in caches: the sortable-field lists in the shared cache, keyed per
 * instance, language, mode and system library, and the document-type label map in the session
 * cache, keyed per instance.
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
import oracle.stellent.ridc.model.DataResultSet.Field;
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
 * The class keeps no instance fields, so the one shared instance only carries behaviour. All state
 * lives in the two static tables below and in the caches reached through the inherited helpers.
 */
public class DocumentManager extends AbstractManager {

    /**
     * Date fields whose default sort direction is DESCENDING when getAvailableSortFields builds
     * the list from the server's advanced search options. Every other sortable field defaults to
     * ASCENDING.
     */
    private static final Set<String> DESCENDING_DIRECTION_SORT_FIELDS;
    /**
     * Fallback order used by getAvailableSortField when none of the requested names is available.
     * The list is scanned front to back, so the first entry that the current mode offers wins; for
     * example, a browse query matches fItemName before any date field.
     */
    private static final List<String> PREFERRED_SORT_FIELDS;

    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * Created eagerly when the class loads. Together with the private constructor, this makes
     * getInstance the only way to reach the manager.
     */
    private static final DocumentManager s_Instance = new DocumentManager();

    private DocumentManager() {
    }

    public final static DocumentManager getInstance() {
        return s_Instance;
    }

    static {
        // Both tables are built once in the static initializer and wrapped as unmodifiable, so
        // they can be handed around without any caller changing them.
        DESCENDING_DIRECTION_SORT_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "dCreateDate",
                "dInDate",
                "dReleaseDate",
                "dDocCreatedDate",
                "dDocLastModifiedDate")));

        // The order of this list is significant because getAvailableSortField takes the first
        // match. Moving an entry changes the default sort of every query that asks for no sort
        // field or for one that is not available.
        PREFERRED_SORT_FIELDS = Collections.unmodifiableList(Arrays.asList(
                "dOriginalName",
                "fItemName",
                "dDocTitle",
                "dInDate",
                "dReleaseDate",
                "dCreateDate",
                "dDocLastModifiedDate",
                "dDocCreatedDate"));
    }

    // ---------- Queries ----------

    public void query(DocumentQuery documentQuery) {
        // Runs a query in place: the results, hit counts, child folders and facets are written
        // back into the DocumentQuery, and nothing is returned.
        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

        // Resolves the instance from the query's candidate names. Here it is used only to get the
        // name for logging; the perform methods resolve it again themselves.
        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#query ", new Object[]{wccInstanceName});

        // Validation must come before dispatch. It trims the search text, clears facets for browse
        // queries and system libraries, and settles the sort field, and the perform methods rely
        // on all of this through their assertions.
        validateQuery(documentQuery);

        // validateQuery already throws for any mode other than these two, so with the present
        // checks the default branch is not reached.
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
     * Returns the fields a query may sort by, sorted by display name in the user's collation. The
     * list is built once per cache key and then served from the shared cache as an unmodifiable
     * list, so callers must not try to change it.
     */
    public ArrayList<DocumentQuery.SortField> getAvailableSortFields(DocumentQuery documentQuery) {
        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        DocumentQuery.Mode mode = documentQuery.getMode();
        assert mode != null;

        Folder folder = documentQuery.getFolder();
        // A query without a folder has a null GUID, and the GUID comparisons against the system
        // library GUIDs below then all fail. Such a query falls through to the plain mode
        // branches.
        String fFolderGUID = (folder == null ? null : folder.getFFolderGUID());
        // A folder counts as a system library only when it has a GUID, is a library, and sits in
        // the system library. Only then does the folder GUID become part of the cache key.
        boolean isSystemLibrary = fFolderGUID != null && folder.isLibrary() && folder.isInSystemLibrary();

        s_Logger.log(Level.FINE, "DocumentManager#getAvailableSortFields ", new Object[]{wccInstanceName, " ", mode, " ", fFolderGUID});

        // The language is part of the cache key because the display labels, and therefore the sort
        // order of the list, depend on the user's localization preferences.
        LocalizationPreferences lp = WccContext.getWccSession().getLocalizationPreferences();
        String preferredLanguage = lp.getPreferredLanguage().toString();

        // Example of a key: "SortFields.main.en.SEARCH_DESCENDANTS". For a system library, the
        // folder GUID is appended, so each system library keeps its own list.
        String cacheKey = "SortFields." + wccInstanceName + "." + preferredLanguage + "." + mode;
        if (isSystemLibrary) {
            cacheKey = cacheKey + "." + fFolderGUID;
            // System libraries can only be searched; validateQuery rejects BROWSE_CHILDREN on them
            // for the same reason. Reaching this point with browse mode is a caller error,
            // reported as IllegalArgumentException.
            if (mode != DocumentQuery.Mode.SEARCH_DESCENDANTS) {
                throw new IllegalArgumentException("mode must be SEARCH_DESCENDANTS for " + fFolderGUID);
            }
        }

        // The unchecked cast holds because only putInSharedCache below stores values under keys
        // starting with "SortFields.", and it always stores an UnmodifiableArrayList of SortField.
        @SuppressWarnings("unchecked")
        UnmodifiableArrayList<DocumentQuery.SortField> unmodSortFields = 
            (UnmodifiableArrayList<DocumentQuery.SortField>) getFromSharedCache(
                    cacheKey, documentQuery.getCacheMaxAge());

        // Cache miss: build the list. A value older than the query's cache max age also comes back
        // as null from getFromSharedCache, which forces a rebuild here.
        if (unmodSortFields == null) {
            ConfigurationManager configMgr = ConfigurationManager.getInstance();

            ArrayList<DocumentQuery.SortField> sortFields = new ArrayList<DocumentQuery.SortField>();
            // Fixed lists never change, so they are cached with no expiry. Only the list read from
            // the server's search options gets a finite lifetime, set further down.
            int cacheTime = Integer.MAX_VALUE; // By default, cache them indefinitely

            // The checked-out content library offers a single sort field. Its label comes from the
            // configured standard-field label for dOriginalName.
            if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(fFolderGUID)) {
                sortFields.add(new DocumentQuery.SortField("dOriginalName", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
                        SortDirection.ASCENDING));
            } else
            if (FolderManager.getExpiredContentSystemLibraryGuid().equals(fFolderGUID)) {
                sortFields.add(new DocumentQuery.SortField("dOriginalName", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
                        SortDirection.ASCENDING));
                // The field name carries the "Revisions." table prefix, but the label is looked up
                // under the bare name dOutDate, because labels are keyed by standard field names.
                sortFields.add(new DocumentQuery.SortField("Revisions.dOutDate", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dOutDate"),
                        SortDirection.ASCENDING));
            } else
            if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(fFolderGUID)) {
                sortFields.add(new DocumentQuery.SortField("dOriginalName", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
                        SortDirection.ASCENDING));
                // Work in progress sorts by check-in date, newest first by default.
                sortFields.add(new DocumentQuery.SortField("dInDate", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dInDate"),
                        SortDirection.DESCENDING));
            } else
            if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(fFolderGUID)) {
                sortFields.add(new DocumentQuery.SortField("dOriginalName", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dOriginalName"),
                        SortDirection.ASCENDING));
                sortFields.add(new DocumentQuery.SortField("Revisions.dDocName", 
                        configMgr.getStandardFieldDisplayLabel(wccInstance, "dDocName"),
                        SortDirection.ASCENDING));
                // The workflow name column has no standard-field label, so its label comes from
                // the model resource bundle in the user's language.
                sortFields.add(new DocumentQuery.SortField("WORKFLOWINQUEUE.dWfName", 
                        LocalizationUtils.formatMessage(lp, ModelResourceBundle.class, "SORT_BY_DWFNAME", new Object[0]),
                        SortDirection.ASCENDING));
            } else
            if (mode == DocumentQuery.Mode.SEARCH_DESCENDANTS) {
                // 1800 seconds is 30 minutes; after that, the next call re-queries
                // GET_ADVANCED_SEARCH_OPTIONS.
                cacheTime = 1800; // 30 minutes

                DataBinder requestBinder = createRequestBinder(wccInstance, "GET_ADVANCED_SEARCH_OPTIONS");
                setRequiredRequestParameter(requestBinder, "blFieldTypes", "dCaption key");

                // The options are fetched with the admin user's context, so the list does not
                // depend on who happens to call first. This matters because the cache key contains
                // no user name and every user is served the same cached list.
                IdcContext adminContext = null;
                try {
                    adminContext = wccInstance.getAdminUserIdcContext();
                    DataBinder responseBinder = getResponseBinder(requestBinder, adminContext);

                    DataResultSet searchFieldOptions = responseBinder.getResultSet("SearchFieldOptions");
                    assert searchFieldOptions != null;

                    // Each row describes one search field; only rows whose IsSortable parses to
                    // true are kept. A missing or unparseable flag comes back as null and is
                    // treated as not sortable.
                    for (DataObject row : searchFieldOptions.getRows()) {
                        Boolean isSortable = parseRidcString((String) row.get("IsSortable"), Boolean.class);
                        if (isSortable != null && isSortable) {
                            String fieldName = parseRidcString((String) row.get("fieldName"), String.class);
                            // The configured standard label wins, and the server-supplied dCaption
                            // is only a fallback. The label list therefore stays consistent with
                            // the labels used for the fixed system library lists.
                            String dCaption = configMgr.getStandardFieldDisplayLabel(wccInstance, fieldName);
                            if (dCaption == null)
                                dCaption = parseRidcString((String) row.get("dCaption"), String.class);
                            // Example: dInDate is in DESCENDING_DIRECTION_SORT_FIELDS and defaults
                            // to newest first, while dDocTitle defaults to ASCENDING.
                            SortDirection defaultSortDirection = 
                                (DESCENDING_DIRECTION_SORT_FIELDS.contains(fieldName) ? 
                                        SortDirection.DESCENDING : 
                                        SortDirection.ASCENDING
                                );
                            DocumentQuery.SortField sf = new DocumentQuery.SortField(fieldName, dCaption, defaultSortDirection);
                            sortFields.add(sf);
                        }
                    }
                } finally {
                    // The admin context is logged out in the finally block even when the service
                    // call throws, so a failed lookup leaves no admin session behind. The cast
                    // requires the instance to be a WccInstanceImpl.
                    if (adminContext != null)
                        ((WccInstanceImpl) wccInstance).logout(adminContext);
                }
            } else {
                // Browsing a folder always offers exactly these two fields, name and last-modified
                // date, both with localized labels.
                assert mode == DocumentQuery.Mode.BROWSE_CHILDREN;

                sortFields.add(new DocumentQuery.SortField(
                        "fItemName", 
                        LocalizationUtils.formatMessage(
                                lp, ModelResourceBundle.class, "SORT_BY_NAME", new Object[0]),
                        SortDirection.ASCENDING));
                sortFields.add(new DocumentQuery.SortField(
                        "fLastModifiedDate", 
                        LocalizationUtils.formatMessage(
                                lp, ModelResourceBundle.class, "SORT_BY_DATE", new Object[0]),
                        SortDirection.DESCENDING));
            }

            // The list is sorted by display name, not by insertion order, using the user's
            // locale-aware comparator. For example, the dropdown may list a "Date" label before a
            // "Name" label in English.
            final Comparator<String> strCmp = lp.getStringComparator();
            Collections.sort(sortFields, new Comparator<DocumentQuery.SortField>() {
                public int compare(DocumentQuery.SortField sf1, DocumentQuery.SortField sf2) {
                    return strCmp.compare(sf1.getDisplayName(), sf2.getDisplayName());
                }
            });
            // The list is wrapped before caching so that no caller can change the copy that every
            // other caller will receive.
            unmodSortFields = UnmodifiableArrayList.wrap(sortFields);
            putInSharedCache(cacheKey, unmodSortFields, cacheTime);
        }

        return unmodSortFields;
    }

    /**
     * Chooses the sort field for a query. It takes the first requested name that the query's mode
     * offers, then the first match in PREFERRED_SORT_FIELDS, then the first available field. It
     * returns null only when the available list is empty.
     */
    public DocumentQuery.SortField getAvailableSortField(
            DocumentQuery documentQuery, 
            List<String> fieldNames) {

        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

        List<DocumentQuery.SortField> availableSortFields = getAvailableSortFields(documentQuery);

        // When no names are requested, two contexts get a specific default. A search with no
        // folder defaults to newest check-in date, and the expired-content library defaults to
        // expiration date. In all other cases the empty request falls through to the preferred
        // list.
        if (fieldNames == null || fieldNames.size() == 0) {
            FolderManager.getInstance();
            Folder folder = documentQuery.getFolder();
            DocumentQuery.Mode mode = documentQuery.getMode();
            if (folder == null && mode == DocumentQuery.Mode.SEARCH_DESCENDANTS) {
                fieldNames = Collections.singletonList("dInDate");
            } else if (folder != null && folder.getFFolderGUID().equals(FolderManager.getExpiredContentSystemLibraryGuid())) {
                fieldNames = Collections.singletonList("Revisions.dOutDate");
            }
        }

        DocumentQuery.SortField sortField = null;
        // The loop runs at most twice: once over the requested names and, if nothing matched, once
        // over PREFERRED_SORT_FIELDS.
        do {
            if (fieldNames == null) 
                fieldNames = PREFERRED_SORT_FIELDS;

            for (String fieldName : fieldNames) {
                // Null entries are skipped, so a list such as [null] acts like an empty request
                // and ends in the fallback.
                if (fieldName == null)
                    continue;

                // Names are compared exactly and case-sensitively, so "dindate" does not match
                // "dInDate".
                for (DocumentQuery.SortField availableSortField : availableSortFields) {
                    if (availableSortField.getName().equals(fieldName)) {
                        sortField = availableSortField;
                        break;
                    }
                }
                if (sortField != null)
                    break;
            }

            // Fall back to the preferred sort fields when none of the requested fields is available
            if (sortField == null && fieldNames != PREFERRED_SORT_FIELDS) {
                // Setting the list to null makes the next pass use PREFERRED_SORT_FIELDS. The
                // reference comparison with that list stops a third pass. Example: a browse query
                // asking for "xProject" matches nothing, and the second pass settles on fItemName.
                fieldNames = null;
            } else {
                break;
            }
        } while (true);

        // Last resort, used when not even a preferred field is offered. The first entry in
        // display-name order is chosen.
        if (sortField == null && availableSortFields.size() > 0) {
            sortField = availableSortFields.get(0);
        }

        return sortField;
    }

    /**
     * Resolves a sort field and stores it in the query along with a direction. With a null
     * argument, the query's own field and direction are checked. With an explicit field, the
     * direction is recomputed from that field's default, even if it is still the same field. The
     * stored field is returned.
     */
    public DocumentQuery.SortField selectAvailableSortField(
            DocumentQuery documentQuery,
            DocumentQuery.SortField sortField) {

        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

        SortDirection sortDirection = null;
        // The current direction is remembered only in this case. When the caller passes a field,
        // sortDirection stays null, so the default direction is applied below.
        if (sortField == null) {
            sortField = documentQuery.getSortField();
            sortDirection = documentQuery.getSortDirection();
        }

        DocumentQuery.SortField availableSortField = getAvailableSortField(documentQuery, 
                (sortField == null ? null : Collections.singletonList(sortField.getName())));

        // No sortable field exists, so field and direction are both cleared. The perform methods
        // then send no sort parameters.
        if (availableSortField == null) {
            documentQuery.setSortField(null);
            documentQuery.setSortDirection(null);
        } else if (!availableSortField.equals(sortField)) {
            documentQuery.setSortField(availableSortField);
            documentQuery.setSortDirection(availableSortField.getDefaultSortDirection());
        } else {
            documentQuery.setSortField(availableSortField);
            // The field survived. An existing direction is kept, and only a missing one gets the
            // field's default.
            if (sortDirection == null) {
                documentQuery.setSortDirection(availableSortField.getDefaultSortDirection());
            }
        }

        return documentQuery.getSortField();
    }

    /**
     * Checks that the combination of mode, folder and filters is supported, throwing
     * IllegalArgumentException on the first violation. It also normalizes the query in place:
     * search text is trimmed, facets are cleared where they cannot apply, and the sort field is
     * resolved.
     */
    public void validateQuery(DocumentQuery documentQuery) {
        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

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
        List<DocumentQuery.AdditionalSearchExpression> additionalSearchExpressions = documentQuery.getAdditionalSearchExpressions();
        List<DocumentQuery.Facet> facets = documentQuery.getFacets();

        // Each library flag requires systemLibrary first, so a folder that merely shares a GUID
        // but is not flagged as a system library matches none of them.
        String folderGUID = (folder == null ? null : folder.getFFolderGUID());
        boolean library = folder != null && folder.isLibrary();
        boolean systemLibrary = library && folder.isInSystemLibrary();
        boolean checkedOutContentLibrary = systemLibrary && FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID);
        boolean expiredContentLibrary = systemLibrary && FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID);
        boolean workInProgressLibrary = systemLibrary && FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID);
        boolean contentInWorkflowLibrary = systemLibrary && FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID);

        // A blank or whitespace-only search text becomes null and is written back. All later
        // checks and the query builders then treat "   " as no search at all.
        searchText = StringUtils.trimAndNormalizeEmptyToNull(searchText);
        documentQuery.setSearchText(searchText);

        if (mode != DocumentQuery.Mode.BROWSE_CHILDREN && mode != DocumentQuery.Mode.SEARCH_DESCENDANTS)
            throw new IllegalArgumentException("Unexpected mode: " + mode);

        if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && (folder == null))
            throw new IllegalArgumentException("BROWSE_CHILDREN requires folder");

        if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && systemLibrary)
            throw new IllegalArgumentException("BROWSE_CHILDREN prohibits system library");

        // A search under an ordinary folder depends on a server setting. Searching a library, or
        // searching with no folder, is not subject to it.
        if (mode == DocumentQuery.Mode.SEARCH_DESCENDANTS && folder != null && !library) {
            WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
            if (!ConfigurationManager.getInstance().isFolderDescendantsQueryEnabled(wccInstance)) {
                throw new IllegalArgumentException("Content Server configuration prohibits SEARCH_DESCENDANTS on non-library folders");
            }
        }

        // checked-out-by-me may only be used in a search when the target is a system library. The
        // later system-library check narrows this further to the checked-out content library.
        if (mode == DocumentQuery.Mode.SEARCH_DESCENDANTS && !systemLibrary && checkedOutByMeFilter)
            throw new IllegalArgumentException("SEARCH_DESCENDANTS prohibits checkedOutByMeFilter");

        if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && advancedSearchForm != null)
            throw new IllegalArgumentException("BROWSE_CHILDREN prohibits advancedSearchForm");

        if (mode == DocumentQuery.Mode.BROWSE_CHILDREN && additionalSearchExpressions.size() > 0)
            throw new IllegalArgumentException("BROWSE_CHILDREN prohibits additionalSearchExpressions");

        // A browse query can carry facets only as leftovers from an earlier search. An active
        // constraint is an error, and unconstrained facets are dropped, which keeps the browse
        // path's assertion that no facets remain true.
        if (mode == DocumentQuery.Mode.BROWSE_CHILDREN) {
            for (DocumentQuery.Facet facet : facets) {
                for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
                    if (facetValue.isConstraint())
                        throw new IllegalArgumentException("BROWSE_CHILDREN prohibits faceted navigation: " + 
                                facet.getName() + " " + facetValue.getValue());
                }
            }
            facets.clear();
        }

        if (folder != null && folder.isShortcut())
            throw new IllegalArgumentException("Folder must not be a shortcut");

        // Query folders outside the system library are not queried directly;
        // mergeQueryFolderIntoDocumentQuery turns their saved expression into query fields
        // instead.
        if (folder != null && !folder.isInSystemLibrary() && folder.isQueryFolder())
            throw new IllegalArgumentException("Folder must not be a query folder");

        // Among system libraries, only content-in-workflow accepts search text. Its request
        // builder turns the text into substring matches on name and original name.
        if (systemLibrary && searchText != null && !contentInWorkflowLibrary)
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits searchText");

        // Filter matrix for system libraries: authored-by-me only in work in progress,
        // checked-out-by-me only in checked-out content. Favorites, follows, advanced forms and
        // additional expressions are refused in all of them.
        if (systemLibrary && !workInProgressLibrary && authoredByMeFilter) 
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits authoredByMeFilter");

        if (systemLibrary && !checkedOutContentLibrary && checkedOutByMeFilter)
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits checkedOutByMeFilter");

        if (systemLibrary && favoritedByMeFilter)
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits favoritedByMeFilter");

        if (systemLibrary && followedByMeFilter)
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits followedByMeFilter");

        if (systemLibrary && advancedSearchForm != null)
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits advancedSearchForm");

        if (systemLibrary && additionalSearchExpressions.size() > 0)
            throw new IllegalArgumentException("System library " + folderGUID + " prohibits additionalSearchExpressions");

        // As for browse queries, an active facet constraint is an error, and the remaining facets
        // are cleared because system library searches send no facet filter.
        if (systemLibrary) {
            for (DocumentQuery.Facet facet : facets) {
                for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
                    if (facetValue.isConstraint())
                        throw new IllegalArgumentException("System library " + folderGUID + " prohibits faceted navigation: " + 
                                facet.getName() + " " + facetValue.getValue());
                }
            }
            facets.clear();
        }

        // The expiration date is only understood by the expired-content request builder, which
        // maps null, MIN_VALUE, MAX_VALUE and real dates to different queries.
        if (expirationDate != null && !expiredContentLibrary)
            throw new IllegalArgumentException("Expiration date allowed only for system library " + FolderManager.getExpiredContentSystemLibraryGuid());

        if (assignedToMeFilter) {
            if (!contentInWorkflowLibrary)
                throw new IllegalArgumentException("Assigned to me filter allowed only for system library " + FolderManager.getContentInWorkflowSystemLibraryGuid());

            // folder cannot be null here. contentInWorkflowLibrary implies systemLibrary, which
            // implies a non-null folder.
            WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
            // The assigned-to-me filter relies on the server keeping its workflow queue in the
            // database. The error names the server setting to enable.
            if (!ConfigurationManager.getInstance().isWorkflowInQueueEnabled(wccInstance)) {
                throw new IllegalArgumentException("WebCenter Content Server instance '" + wccInstance.getName() + 
                        "' not configured with 'UseDatabaseWfInQueue=1'");
            }
        }

        if (workflowNameFilter != null && !contentInWorkflowLibrary)
            throw new IllegalArgumentException("Workflow name filter allowed only for system library " + FolderManager.getContentInWorkflowSystemLibraryGuid());

        // The sort field is resolved last, because getAvailableSortFields throws for a system
        // library in browse mode. The checks above have already excluded that case.
        selectAvailableSortField(documentQuery, null);
    }

    public void mergeQueryFolderIntoDocumentQuery(Folder queryFolder, DocumentQuery documentQuery) {
        // Turns a saved-search folder into search criteria on the given query. The saved text and
        // filter become one additional search expression, and the saved sort and the favorite and
        // follow flags are copied over.
        if (queryFolder == null) 
            throw new NullPointerException("queryFolder");

        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

        if (queryFolder.isShortcut())
            throw new IllegalArgumentException("queryFolder must not be a shortcut");
        if (!queryFolder.isQueryFolder())
            throw new IllegalArgumentException("queryFolder must be a query folder");

        String fFolderName = queryFolder.getFFolderName();
        String fQueryText = queryFolder.getFQueryText();
        String fQueryFilter = queryFolder.getFQueryFilter();
        String fSortField = queryFolder.getFSortField();
        String fSortOrder = queryFolder.getFSortOrder();

        UqlExpressionBuilder uqlExpression = new UqlExpressionBuilder();
        // The saved text and the saved filter are combined with AND into a single UQL expression,
        // so results must satisfy both.
        uqlExpression.and(fQueryText);
        uqlExpression.and(fQueryFilter);
        String uqlExpressionString = uqlExpression.toString();

        // The expression is labeled with the folder name, and its description is a localized
        // message built from the folder name and the combined UQL.
        DocumentQuery.AdditionalSearchExpression additionalSearchExpression = new DocumentQuery.AdditionalSearchExpression(
                    fFolderName,
                    LocalizationUtils.formatMessage(
                            ModelResourceBundle.class, "SAVED_SEARCH_X", new Object[]{fFolderName, uqlExpressionString}),
                    uqlExpressionString);

        // The saved sort field name goes through the normal fallback, so a field that is no longer
        // sortable is replaced by a preferred or first available field instead of being sent
        // as-is.
        DocumentQuery.SortField sortField = getAvailableSortField(documentQuery, Collections.singletonList(fSortField));

        // "Asc" and "Desc" are matched case-insensitively. Any other value gives a null direction,
        // which the next validateQuery fills with the field's default through
        // selectAvailableSortField.
        SortDirection sortDirection = (sortField == null ? null :
            fSortOrder.equalsIgnoreCase("Asc") ? SortDirection.ASCENDING : 
            fSortOrder.equalsIgnoreCase("Desc") ? SortDirection.DESCENDING : null
        );

        documentQuery.setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
        // The saved expression is appended, so expressions already on the query stay, and the
        // results must match all of them.
        documentQuery.getAdditionalSearchExpressions().add(additionalSearchExpression);
        documentQuery.setSortField(sortField);
        documentQuery.setSortDirection(sortDirection);
        documentQuery.setFavoritedByMeFilter(queryFolder.isFilterFavorites());
        documentQuery.setFollowedByMeFilter(queryFolder.isFilterFollows());
    }

    public void mergeDocumentQueryIntoQueryFolder(DocumentQuery documentQuery, Folder queryFolder) {
        // The reverse of the merge above: stores the query's criteria into a query folder so the
        // search can be saved. The folder's text and filter are built exactly as a real search
        // would send them.
        if (documentQuery == null) 
            throw new NullPointerException("documentQuery");

        if (queryFolder == null) 
            throw new NullPointerException("queryFolder");

        if (queryFolder.isShortcut())
            throw new IllegalArgumentException("queryFolder must not be a shortcut");

        // getQueryText covers folder scope, search text, authored-by-me, the advanced form and
        // additional expressions. getQueryFilter holds only the active facet constraints.
        String queryText = getQueryText(documentQuery);
        String queryFilter = getQueryFilter(documentQuery);
        // This call also rewrites the query's sort field and direction as a side effect, so the
        // saved sort is always one the query can use.
        DocumentQuery.SortField sortField = selectAvailableSortField(documentQuery, null);
        SortDirection sortDirection = documentQuery.getSortDirection();

        queryFolder.setQueryFolder(true);
        queryFolder.setFQueryText(queryText);
        queryFolder.setFQueryFilter(queryFilter);

        // Without both a field and a direction, the folder's previous sort settings are left as
        // they were rather than cleared.
        if (sortField != null && sortDirection != null) {
            queryFolder.setFSortField(sortField.getName());
            queryFolder.setFSortOrder(sortDirection.toServiceString());
        }

        queryFolder.setFilterFavorites(documentQuery.isFavoritedByMeFilter());
        queryFolder.setFilterFollows(documentQuery.isFollowedByMeFilter());
    }

    // ---------- Links ----------

    public Link create(Link link) {
        // Files a document into a folder with FLD_CREATE_FILE and returns a Link built from the
        // response. The argument needs a parent GUID and a revision with a dDocName, and the
        // returned link carries the server's view of that revision.
        if (link == null)
            throw new NullPointerException("link");

        String fParentGUID = StringUtils.normalizeEmptyStringToNull(link.getFParentGUID());
        if (fParentGUID == null)
            throw new IllegalArgumentException("Revision must have FParentGUID property");

        Revision revision = link.getRevision();
        if (revision == null)
            throw new IllegalArgumentException("Link must have Revision property");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have DDocName property");

        WccInstance wccInstance = getWccInstance(new String[]{link.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#create link: ", new Object[]{wccInstanceName, " ", fParentGUID, " ", dDocName, " ", link.getFFileType()});

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_CREATE_FILE");

        requestBinder.putLocal("dDocName", toRidcString(dDocName));
        requestBinder.putLocal("fParentGUID", toRidcString(fParentGUID));

        // When the configuration does not ask for duplicate names to be handled, FailDuplicates
        // makes the server reject a name clash. Otherwise no method is sent and the server's
        // default applies.
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if(!resolveDupName) {
          requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
        }
        requestBinder.putLocal("doMarkFavorites", "1");  // always doMarkFavorites

        String fFileType = link.getFFileType();
        // Anything other than "owner", compared case-insensitively, is sent as "soft", including
        // null. Example: "Owner" becomes "owner", and "shortcut" becomes "soft".
        fFileType = "owner".equalsIgnoreCase(fFileType) ? "owner" : "soft";
        requestBinder.putLocal("fFileType", toRidcString(fFileType));
        BigInteger dID = revision.getDID();
        // dID is optional; it is sent only when the revision carries one.
        if (dID != null) {
            requestBinder.putLocal("dID", toRidcString(dID));
        }

        String fFileName = link.getFFileName();
        if (fFileName != null ) {
            requestBinder.putLocal("fFileName", toRidcString(fFileName));
        }

        DataBinder responseBinder = getResponseBinder(requestBinder);

        DataObject localData = responseBinder.getLocalData();
        String path = null;
        // The path is assembled from the parent's display path and the stored file name without
        // doubling the slash. "/Docs/" with "a.txt" and "/Docs" with "a.txt" both give
        // "/Docs/a.txt". If either part is missing, path stays null and constructLink reads "path"
        // from the local data instead.
        String parentFolderPath = parseRidcString((String) localData.get("fParentGUID_display"), String.class);
        String shortcutName = parseRidcString((String) localData.get("fFileName"), String.class);
        if (parentFolderPath != null && shortcutName != null) {
          if (parentFolderPath.endsWith("/")) {
            path = parentFolderPath + shortcutName;
          } 
          else {
            path = parentFolderPath  + "/" + shortcutName;
          }
        }

        final DataResultSet docInfoResultSet = responseBinder.getResultSet("DOC_INFO");
        List<Field> customFields = getCustomFieldList(docInfoResultSet);
        // Only the first DOC_INFO row is used; the response is expected to describe one revision.
        final DataObject docInfo = docInfoResultSet.getRows().get(0);
        Map<String, String> allDocTypesDisplayMapping = getAllDocTypesMapping(wccInstanceName);
        Revision returnedRevision = constructRevision(docInfo, customFields, responseBinder, wccInstanceName, RevisionSource.FLD_CREATE_FILE_doc_info, allDocTypesDisplayMapping);
        // The link's own f* properties come from the response's local data, not from a result set,
        // while its revision comes from DOC_INFO.
        Link newLink = constructLink(localData, path, returnedRevision, wccInstanceName);
        return newLink;
    }

    /**
     * Renames or re-owns a link with FLD_EDIT_FILE. fFileGUID is the required property, and
     * fFileName and fOwner are the dirty-property names passed to setRequestParametersForUpdate.
     */
    public Link update(Link link) {
        if (link == null)
            throw new NullPointerException("link");

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
        if (fFileGUID == null)
            throw new IllegalArgumentException("Link must have FFileGUID property");

        Revision revision = link.getRevision();
        if (revision == null)
            throw new IllegalArgumentException("Link must have Revision property");

        WccInstance wccInstance = getWccInstance(new String[]{link.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#update link: ", new Object[]{wccInstanceName, " ", link.getFFileName(), " ", fFileGUID});

        String[] requiredProperties = new String[]{"fFileGUID"};
        String[] dirtyProperties = new String[]{"fFileName", "fOwner"};

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_FILE");
        setRequestParametersForUpdate(requestBinder, link, requiredProperties, dirtyProperties);

        DataBinder responseBinder = getResponseBinder(requestBinder);
    
        String fFileType = parseRidcString(responseBinder.getLocal("fFileType"), String.class);
        assert fFileType != null;
        // For an owner link, the file name mirrors the document's original name. After a rename,
        // the caller's own Revision object is patched so that dOriginalName matches. Shortcut
        // renames leave the revision untouched.
        if ("owner".equalsIgnoreCase(fFileType)) { 
            String fFileName = parseRidcString(responseBinder.getLocal("fFileName"), String.class);
            assert fFileName != null;
            if (!fFileName.equals(revision.getDOriginalName())) {
                revision.patchProperty("dOriginalName", fFileName);
            }
        }

        // A null path makes constructLink take "path" from the response's local data.
        Link newLink = constructLink(responseBinder.getLocalData(), null, revision, wccInstanceName);

        return newLink;
    }

    /**
     * Deletes a link. With an fFileGUID, the file item is deleted through FLD_DELETE. Without one,
     * only an owner link with a revision is accepted, and all revisions of that document go
     * through the revision delete, where moveToTrash takes effect.
     */
    public void delete(boolean moveToTrash, Link link) {
        if (link == null)
            throw new NullPointerException("link");

        Revision revision = null;

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
        if (fFileGUID == null) {
            // A shortcut can only be identified by its GUID, since its revision identifies the
            // document rather than the shortcut itself.
            if (link.isShortcut()) 
                throw new IllegalArgumentException("Shortcuts must have FFileGUID property");

            revision = link.getRevision();
            if (revision == null)
                throw new IllegalArgumentException("Owner links must have FFileGUID or Revision property");
        }

        WccInstance wccInstance = getWccInstance(new String[]{link.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#delete link: ", new Object[]{wccInstanceName, " ", link.getFFileName(), " ", fFileGUID, " ", link.getFFileType()});

        if (fFileGUID == null) {
            assert !link.isShortcut() && revision != null;
            delete(moveToTrash, true, revision);
        } else {
            DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");

            // Items are addressed as "fFileGUID:<guid>", the same form used by copy, move and
            // unfile.
            requestBinder.putLocal("item1", toRidcString("fFileGUID:" + fFileGUID));

            getResponseBinder(requestBinder);
        }
    }

    /**
     * The constant names are sent unchanged as the ConflictResolutionMethod value through
     * toString, so renaming a constant changes what the server receives.
     */
    public enum CopyNameConflictResolution { FailDuplicates, ResolveDuplicates, OverrideDuplicates, ReviseDuplicates }

    /**
     * Copy without a child DCS destination; all checks are in the overload below.
     */
    public void copy(
            Link link,
            Folder destinationFolder,
            CopyNameConflictResolution conflictResolution) {
        copy(link, destinationFolder, null, conflictResolution);
    }

    /**
     * Copies a file link into another folder on the same instance. A cloud destination requires
     * ResolveDuplicates, and a DCS child folder GUID is only accepted when the destination is a
     * cloud folder.
     */
    public void copy(
            Link link,
            Folder destinationFolder,
            String dcsChildFolderGUID,
            CopyNameConflictResolution conflictResolution
            ) {
        if (link == null)
            throw new NullPointerException("link");

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
        if (fFileGUID == null)
            throw new IllegalArgumentException("link must have FFileGUID property");

        if (destinationFolder == null)
            throw new NullPointerException("destinationFolder");

        String destFolderGuid = StringUtils.normalizeEmptyStringToNull(destinationFolder.getFFolderGUID());
        if (destFolderGuid == null)
            throw new IllegalArgumentException("destinationFolder must have FFolderGUID property");
        
        String destFolderFApp = StringUtils.normalizeEmptyStringToNull(destinationFolder.getFApplication());
        if (destFolderFApp == null)
            throw new IllegalArgumentException("destinationFolder must have FApplication property");

        if (conflictResolution == null)
            throw new NullPointerException("conflictResolution");

        // An empty child GUID becomes null, and setRequestParameterIfNotNull then leaves
        // fDCSChildDestination out of the request.
        dcsChildFolderGUID = StringUtils.normalizeEmptyStringToNull(dcsChildFolderGUID);
        if (dcsChildFolderGUID != null && !destinationFolder.isCloudFolder())
            throw new IllegalArgumentException("destinationFolder must be a cloud folder");

        // Example: copying into a cloud folder with FailDuplicates is refused before any request
        // is sent.
        if (destinationFolder.isCloudFolder() && conflictResolution != CopyNameConflictResolution.ResolveDuplicates) {
            throw new IllegalArgumentException("conflictResolution must be ResolveDuplicates "
                    + "for copying to cloud folder or child DCS folder");
        }

        WccInstance linkWccInstance = getWccInstance(new String[]{link.getWccInstanceName()});
        String linkWccInstanceName = linkWccInstance.getName();

        WccInstance destFolderWccInstance = getWccInstance(new String[]{destinationFolder.getWccInstanceName()});
        String destFolderWccInstanceName = destFolderWccInstance.getName();

        // Compares the resolved instance names, so two different aliases that resolve to the same
        // instance still count as the same repository.
        if (!linkWccInstanceName.equals(destFolderWccInstanceName))
            throw new UnsupportedOperationException("Copy across repositories not supported");

        s_Logger.log(Level.FINE, "DocumentManager#copy: ", new Object[]{linkWccInstanceName, " ", link.getFFileName(), " ", fFileGUID, " ",
                destFolderWccInstanceName, " ", destinationFolder.getFFolderName(), " ", destFolderGuid, " ", dcsChildFolderGUID});

        DataBinder requestBinder = createRequestBinder(linkWccInstance, "FLD_COPY");

        setRequiredRequestParameter(requestBinder, "destination", "fFolderGUID:" + destFolderGuid);
        setRequestParameterIfNotNull(requestBinder, "fDCSChildDestination", dcsChildFolderGUID);
        setRequiredRequestParameter(requestBinder, "item1", "fFileGUID:" + fFileGUID);
        setRequiredRequestParameter(requestBinder, "ConflictResolutionMethod", conflictResolution.toString());
        // The copy-suffix string key is sent only when duplicates are to be resolved.
        if (conflictResolution == CopyNameConflictResolution.ResolveDuplicates) {
            setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
        }

        getResponseBinder(requestBinder);
    }

    /**
     * Moves a file link to another folder on the same instance with FLD_MOVE. Name clashes fail
     * only when the configuration does not handle duplicate names.
     */
    public void move(
            Link link,
            Folder destinationFolder
    ) {
        if (link == null)
            throw new NullPointerException("link");

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
        if (fFileGUID == null)
            throw new IllegalArgumentException("link must have FFileGUID property");

        if (destinationFolder == null)
            throw new NullPointerException("destinationFolder");

        String destFolderGuid = StringUtils.normalizeEmptyStringToNull(destinationFolder.getFFolderGUID());
        if (destFolderGuid == null)
            throw new IllegalArgumentException("destinationFolder must have FFolderGUID property");

        WccInstance linkWccInstance = getWccInstance(new String[]{link.getWccInstanceName()});
        String linkWccInstanceName = linkWccInstance.getName();

        WccInstance destFolderWccInstance = getWccInstance(new String[]{destinationFolder.getWccInstanceName()});
        String destFolderWccInstanceName = destFolderWccInstance.getName();

        if (!linkWccInstanceName.equals(destFolderWccInstanceName))
            throw new UnsupportedOperationException("Move across repositories not supported");

        s_Logger.log(Level.FINE, "DocumentManager#move: ", new Object[]{linkWccInstanceName, " ", link.getFFileName(), " ", fFileGUID, " ",
                destFolderWccInstanceName, " ", destinationFolder.getFFolderName(), " ", destFolderGuid});

        DataBinder requestBinder = createRequestBinder(linkWccInstance, "FLD_MOVE");
        boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
        if(!resolveDupName) {
          requestBinder.putLocal("ConflictResolutionMethod", "FailDuplicates");
        }

	requestBinder.putLocal("destination", toRidcString("fFolderGUID:" + destFolderGuid));
	requestBinder.putLocal("item1", toRidcString("fFileGUID:" + fFileGUID));    

        getResponseBinder(requestBinder);
    }

    /**
     * Files a revision into the folder with the given GUID by building an owner wrapper link and
     * passing it to create. The returned link is the server's result, not the wrapper.
     */
    public Link file(Revision revision, String fParentGUID) {
        if (revision == null)
            throw new NullPointerException("revision");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have DDocName property");

        fParentGUID = StringUtils.normalizeEmptyStringToNull(fParentGUID);
        if (fParentGUID == null)
            throw new IllegalArgumentException("fParentGUID is required");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#file: ", new Object[]{wccInstanceName, " ", dDocName, " ", revision.getDOriginalName()});

        // The wrapper uses the revision's display name as the file name and "owner" as its type.
        // create then sends this as FLD_CREATE_FILE with the revision's dDocName.
        Link link = getWrapperLink(revision, fParentGUID);
        link = create(link);

        return link;
    }

    /**
     * Removes a document's owner link from its folder without deleting the document. A link
     * without a GUID is resolved through its revision.
     */
    public void unfile(Link link) {
        if (link == null)
            throw new NullPointerException("link");

        if (link.isShortcut())
            throw new IllegalArgumentException("Shortcuts cannot be unfiled");

        Revision revision = null;

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(link.getFFileGUID());
        if (fFileGUID == null) {
            revision = link.getRevision();
            if (revision == null)
                throw new IllegalArgumentException("Owner links must have FFileGUID or Revision property");
        }

        WccInstance wccInstance = getWccInstance(new String[]{link.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#unfile: ", new Object[]{wccInstanceName, " ", link.getFFileName(), " ", fFileGUID, " ", link.getFFileType()});

        if (fFileGUID == null) {
            assert revision != null;
            // unfile(Revision) finds the owner link and calls back into this method with a link
            // that has a GUID, so the recursion ends in the FLD_UNFILE branch.
            unfile(revision);
        } else {
            DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_UNFILE");

            requestBinder.putLocal("item1", toRidcString("fFileGUID:" + link.getFFileGUID()));

            getResponseBinder(requestBinder);
        }
    }

    /**
     * Unfiles the document behind a revision. When the revision does not carry its owner link, the
     * latest revision is fetched by dDocName to find it. If there is still none, the document is
     * already unfiled and nothing is sent.
     */
    public void unfile(Revision revision) {
        if (revision == null)
            throw new NullPointerException("revision");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have DDocName property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#unfile: ", new Object[]{wccInstanceName, " ", revision.getDOriginalName(), " ", dDocName});

        Link ownerLink = revision.getOwnerLink();
        if (ownerLink == null) {
            // "Latest" rather than "LatestReleased" is used so that a document that is not yet
            // released can still be found and unfiled.
            revision = findByDDocName(wccInstanceName, dDocName, false);
            ownerLink = revision.getOwnerLink();
        }

        if (ownerLink != null) {
            assert !ownerLink.isShortcut() && ownerLink.getFFileGUID() != null;
            unfile(ownerLink);
        }
    }

    // ---------- Find ----------

    public Link findByFFileGUID(String wccInstanceName, String fFileGUID) {
        // Fetches a link by file GUID through FLD_INFO. A null instance name is resolved by
        // getWccInstance like everywhere else.
        if (fFileGUID == null)
            throw new NullPointerException("fFileGUID");

        Link link = findByGuidOrPath(wccInstanceName, fFileGUID, true);

        return link;
    }

    public Link findByPath(String wccInstanceName, String path) {
        // Fetches a link by folder path through the same FLD_INFO call, sending path instead of
        // fFileGUID.
        if (path == null)
            throw new NullPointerException("path");

        Link link = findByGuidOrPath(wccInstanceName, path, false);

        return link;
    }

    public Revision findByDID(String wccInstanceName, BigInteger dID) {
        // Fetches one revision by dID. The "Specific" selection is never sent, because a dID
        // request goes to DOC_INFO, which takes no selection method.
        if (dID == null)
            throw new NullPointerException("dID");

        Revision revision = findByDIDorDDocName(wccInstanceName, dID, null, "Specific", null, null);

        return revision;
    }

    /**
     * Re-reads the exact revision with DOC_INFO and, when capabilities are given, asks the server
     * to test them. The given revision is handed to the capability processor, so it must carry
     * both dID and dDocName.
     */
    public Revision rediscover(Revision revision, Set<CapabilitiesManager.Capability> capabilitiesToTest) {
        if (revision == null)
            throw new NullPointerException("revision");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have dDocName property");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have dID property");

        revision = findByDIDorDDocName(revision.getWccInstanceName(), dID, dDocName, "Specific", revision, capabilitiesToTest);

        return revision;
    }

    public Revision findByDDocName(String wccInstanceName, String dDocName, boolean latestReleased) {
        // Blank names are rejected. The latestReleased flag picks "LatestReleased" over "Latest",
        // so an unreleased newer revision is skipped only when the flag is true.
        dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
        if (dDocName == null)
            throw new IllegalArgumentException("dDocName");

        String selection = (latestReleased ? "LatestReleased" : "Latest");
        Revision revision = findByDIDorDDocName(wccInstanceName, null, dDocName, selection, null, null);

        return revision;
    }

    /**
     * Dry-runs a check-in with VALIDATE_DOCINFO using the same metadata that checkIn would send
     * and an empty primary file. Failures are returned rather than thrown: the Validation carries
     * the server's error message.
     */
    public Validation validate(
            Revision revision,
            boolean newDocument,
            boolean iOSPlatform,
            Map<String, String> additionalParameters) {
        if (revision == null)
            throw new NullPointerException();

        final String wccInstanceName = revision.getWccInstanceName();
        WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});
        s_Logger.log(Level.FINE, "DocumentManager#validate: ", new Object[]{wccInstanceName, " ", revision.getDID()});

        WccSession wccSession = WccContext.getWccSession();
        // The session's user name for this instance becomes the author whenever the revision has
        // none.
        String username = wccSession.getUsernameForWccInstance(wccInstance);

        DataBinder requestBinder = createRequestBinder(wccInstance, "VALIDATE_DOCINFO");

        addPropertiesToCheckInRequestBinder(revision, requestBinder, iOSPlatform);

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        String dDocAuthor = StringUtils.normalizeEmptyStringToNull(revision.getDDocAuthor());
        requestBinder.putLocal("dDocName", toRidcString(dDocName));
        requestBinder.putLocal("dDocAuthor", (dDocAuthor == null ? username : toRidcString(dDocAuthor)));

        // Both flags are always sent, so the server fills in values the revision omits and applies
        // the full check-in validation.
        requestBinder.putLocal("forcePopulateMissingDocumentValues", "1");
        requestBinder.putLocal("isForceCheckinValidation", "1");
        // The unique-name check is skipped when the document already exists or the client is iOS.
        // Only a new document from other clients is checked for a clashing dDocName.
        if(!newDocument || iOSPlatform) {
            requestBinder.putLocal("skipUniqueDocNameValidation", "1");
        }
        
        // Extra parameters pass through isAllowedValidateAdditionalParameter. Rejected names are
        // logged at WARNING and dropped, while accepted values are converted with toRidcString.
        if (additionalParameters != null) {
            for (java.util.Map.Entry<String, String> parameter : additionalParameters.entrySet()) {
                String parameterName = parameter.getKey();
                if (isAllowedValidateAdditionalParameter(parameterName)) {
                    requestBinder.putLocal(parameterName, toRidcString(parameter.getValue()));
                } else {
                    s_Logger.log(
                        Level.WARNING,
                        "Ignoring protected VALIDATE_DOCINFO parameter: ",
                        new Object[]{parameterName});
                }
            }
        }
        
        // An empty primary file is attached to the validation request.

        InputStream stream = new ByteArrayInputStream(new byte[0]);

        String dOriginalName = revision.getDOriginalName();
        long dFileSize = 0;
        String contentType = null;
        // The file is zero bytes with no content type, named after the revision's original name so
        // the server can validate name and format.
        TransferFile transferFile = new TransferFile(stream, dOriginalName, dFileSize, contentType);

        requestBinder.addFile("primaryFile", transferFile);
        String message = null;
        DataBinder responseBinder = null;
        // Only WccException is turned into an invalid result. Any other runtime failure propagates
        // to the caller. On failure, responseBinder stays null.
        try {
            responseBinder = getResponseBinder(requestBinder);
            // The "#WccInstance" entry is removed from the response's local data before the binder
            // is exposed through Validation.
            responseBinder.getLocalData().remove("#WccInstance");
        } catch (WccException e) {
            message = e.getErrorMessage();
        }
        return new Validation(message, responseBinder);
    }

    /**
     * Decides whether a caller-supplied VALIDATE_DOCINFO parameter may be added to the request.
     * The name is trimmed and lower-cased under Locale.ENGLISH, so " IdcService " and "IDCSERVICE"
     * both match "idcservice", and the conversion does not vary with the default locale.
     */
    private static boolean isAllowedValidateAdditionalParameter(String parameterName) {
        if (parameterName == null) {
            return false;
        }

        String normalizedParameterName = parameterName.trim().toLowerCase(Locale.ENGLISH);
        // A name made only of spaces trims to empty and is refused, as is a null name.
        if (normalizedParameterName.isEmpty()) {
            return false;
        }

        // Disallow parameters prefixed with '#' or '@'.
        if (normalizedParameterName.startsWith("#") ||
            normalizedParameterName.startsWith("@")) {
            return false;
        }

        // Disallow keys that shadow internal control/binder behavior.
        return !("idcservice".equals(normalizedParameterName) ||
            "wccinstance".equals(normalizedParameterName) ||
            "duser".equals(normalizedParameterName) ||
            "remoteuser".equals(normalizedParameterName) ||
            "username".equals(normalizedParameterName) ||
            "userpassword".equals(normalizedParameterName) ||
            "password".equals(normalizedParameterName) ||
            "auth".equals(normalizedParameterName) ||
            "authorization".equals(normalizedParameterName) ||
            "idcauth".equals(normalizedParameterName));
    }

    /**
     * Result of validate. It is valid exactly when no error message was captured, and in that case
     * the binder holds the server's response. When invalid, the binder is null.
     */
    public static class Validation {

        private final String m_Message;

        private final DataBinder m_ResponseBinder;

        private Validation(String message, DataBinder responseBinder) {
            m_Message = message;
            m_ResponseBinder = responseBinder;
        }

        public boolean isValid() {
            return m_Message == null;
        }

        public String getMessage() {
            return m_Message;
        }

        public DataBinder getResponseBinder() {
            return m_ResponseBinder;
        }
    }

    /**
     * Checks in content and returns the new dID. CHECKIN_NEW is used for a new document and
     * CHECKIN_UNIVERSAL otherwise, and the metadata comes from
     * addPropertiesToCheckInRequestBinder. The stream is read by the transfer, and the caller
     * keeps ownership of closing it.
     */
    public BigInteger checkIn(
            Revision revision,
            boolean newDocument,
            boolean iOSPlatform,
            boolean isFinished,
            InputStream stream,
            String contentType) {
        if (revision == null)
            throw new NullPointerException("revision");
        if (stream == null)
            throw new NullPointerException("stream");

        final String wccInstanceName = revision.getWccInstanceName();
        WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});
        
        // The guard avoids building the argument array when FINE logging is off.
        if (s_Logger.isLoggable(Level.FINE)) {
          s_Logger.log(Level.FINE, "DocumentManager#checkIn: ", new Object[]{wccInstanceName, " ", revision.getDDocName(), " ",
                                                                             revision.getDDocTitle(), " ", revision.getDDocType(), " ",
                                                                             revision.getDDocAuthor(), " ", revision.getDSecurityGroup(), " ",
                                                                             revision.getFParentGUID(), " ",
                                                                             newDocument, " ", isFinished});
        }

        String serviceName = (newDocument) ? "CHECKIN_NEW" : "CHECKIN_UNIVERSAL";
        DataBinder requestBinder = createRequestBinder(wccInstance, serviceName);

        addPropertiesToCheckInRequestBinder(revision, requestBinder, iOSPlatform);

        // isFinished is always sent, as true or false.
        setRequiredRequestParameter(requestBinder, "isFinished", isFinished);

        String dOriginalName = StringUtils.normalizeEmptyStringToNull(revision.getDOriginalName());
        Long dFileSize = revision.getDFileSize();
        // An unknown file size is sent as 0; the blank original name has already been normalized
        // to null.
        TransferFile transferFile = new TransferFile(
                stream, dOriginalName, (dFileSize == null ? 0 : dFileSize), contentType);

        requestBinder.addFile("primaryFile", transferFile);

        DataBinder responseBinder = getResponseBinder(requestBinder);
        // The new dID comes from the response's local data and is null if the server does not
        // return one.
        BigInteger newDID = parseRidcString(responseBinder.getLocal("dID"), BigInteger.class);
        
        // The workflow cache is dropped based on the revision as it was before the check-in,
        // because a check-in of content in workflow can change what that cache holds.
        if (revision.isInWorkflow()) {
            // invalidate workflow session cache
            WorkflowManager.getInstance().invalidateWorkflowSessionCache(wccInstance);
        }
        return newDID;
    }

    /**
     * Checks out a revision and returns the server's CurRevID as a Long, or null if absent. With
     * enforceLatestRevision, CHECKOUT is addressed by dID and requires it; otherwise
     * CHECKOUT_BY_NAME is addressed by dDocName and requires that instead.
     */
    public Long checkOut(Revision revision, boolean enforceLatestRevision) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());

        if (enforceLatestRevision) {
            if (dID == null)
                throw new IllegalArgumentException("Revision must have dID property");
        } else {
            if (dDocName == null)
                throw new IllegalArgumentException("Revision must have dDocName property");            
        }

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#checkOut: ", new Object[]{wccInstanceName, " ", dDocName, " ", dID, " ", enforceLatestRevision});

        DataBinder requestBinder;

        if (enforceLatestRevision) {
            assert dID != null;

            requestBinder = createRequestBinder(wccInstance, "CHECKOUT");
            requestBinder.putLocal("dID", toRidcString(dID));
        } else {
            assert dDocName != null;

            requestBinder = createRequestBinder(wccInstance, "CHECKOUT_BY_NAME");
            requestBinder.putLocal("dDocName", toRidcString(dDocName));
        }

        DataBinder responseBinder = getResponseBinder(requestBinder);

        Long curRevID = parseRidcString(responseBinder.getLocal("CurRevID"), Long.class);

        return curRevID;
    }

    /**
     * Undoes a checkout, addressed exactly as in checkOut: UNDO_CHECKOUT by dID when
     * enforceLatestRevision is set, otherwise UNDO_CHECKOUT_BY_NAME by dDocName.
     */
    public void undoCheckout(Revision revision, boolean enforceLatestRevision) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());

        if (enforceLatestRevision) {
            if (dID == null)
                throw new IllegalArgumentException("Revision must have dID property");
        } else {
            if (dDocName == null)
                throw new IllegalArgumentException("Revision must have dDocName property");            
        }

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#undoCheckout: ", new Object[]{wccInstanceName, " ", dDocName, " ", dID, " ", enforceLatestRevision});

        DataBinder requestBinder;

        if (enforceLatestRevision) {
            assert dID != null;

            requestBinder = createRequestBinder(wccInstance, "UNDO_CHECKOUT");
            requestBinder.putLocal("dID", toRidcString(dID));
        } else {
            assert dDocName != null;

            requestBinder = createRequestBinder(wccInstance, "UNDO_CHECKOUT_BY_NAME");
            requestBinder.putLocal("dDocName", toRidcString(dDocName));
        }

        getResponseBinder(requestBinder);
    }

    /**
     * Restores the revision with the given dID as a new revision through RESTORE_REVISION and
     * returns the dID the server reports, or null if none is returned.
     */
    public BigInteger restoreRevision(Revision revision
    ) {
        if (revision == null) {
            throw new NullPointerException("revision");
        }

        BigInteger dID = revision.getDID();

        if (dID == null) {
            throw new IllegalArgumentException("Revision must have DID property");
        }

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#restoreRevision: ", new Object[]{wccInstanceName, " ", dID});

        DataBinder requestBinder = createRequestBinder(wccInstance, "RESTORE_REVISION");
        requestBinder.putLocal("dID", toRidcString(dID));
        DataBinder responseBinder = getResponseBinder(requestBinder);

        BigInteger newDID = parseRidcString(responseBinder.getLocal("dID"), BigInteger.class);
        return newDID;
    }

    /**
     * Saves metadata changes with UPDATE_AND_GET_NEW_DOCINFO and returns a new read-only Revision
     * built from the response. Only dirty standard fields from the list below and dirty custom
     * fields are sent, along with the required dDocName and dID.
     */
    public Revision update(Revision revision) {
        if (revision == null)
            throw new NullPointerException("revision");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have DDocName property");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#update revision: ", new Object[]{wccInstanceName, " ", revision.getDOriginalName(), " ", dDocName, " ", dID});

        String[] requiredProperties = new String[]{"dDocName", "dID"};
        String[] dirtyProperties = new String[]{
                "dOriginalName", "dDocType", "dDocTitle", "dDocAuthor", "dSecurityGroup", "dDocAccount", "dRevLabel", "dOutDate"
        };

        DataBinder requestBinder = createRequestBinder(wccInstance, "UPDATE_AND_GET_NEW_DOCINFO");
        setRequestParametersForUpdate(requestBinder, revision, requiredProperties, dirtyProperties);

        // Custom fields are those whose names start with 'x'. Unchanged custom fields are left
        // out, so an update never overwrites values that were not edited.
        for (Map.Entry<String, Serializable> entry : (Set<Map.Entry<String, Serializable>>) revision.getProperties().entrySet()) {
            String name = entry.getKey();
            if (isCustomField(name) && revision.isDirty(name)) {
                requestBinder.putLocal(name, toRidcString(entry.getValue()));
            }
        }

        s_Logger.log(Level.FINEST, "revision.getFInhibitPropagation() = " + revision.getFInhibitPropagation(), new Object[0]);
        // fInhibitPropagation is always sent, even when unchanged; a null value goes through
        // toRidcString as-is.
        requestBinder.putLocal("fInhibitPropagation", toRidcString(revision.getFInhibitPropagation()));

        // Renaming the original file is allowed only when dOriginalName actually made it into the
        // request, that is, when setRequestParametersForUpdate treated it as changed.
        if (requestBinder.getLocalData().containsKey("dOriginalName")) {
            requestBinder.putLocal("allowUpdateOriginalName", "1");
        }

        DataBinder responseBinder = getResponseBinder(requestBinder);

        DataResultSet docInfoResultSet = responseBinder.getResultSet("DOC_INFO");
        assert docInfoResultSet != null;
        // Exactly one DOC_INFO row describes the updated revision.
        assert docInfoResultSet.getRows().size() == 1;

        List<Field> customFields = getCustomFieldList(docInfoResultSet);
        DataObject docInfoDataObject = docInfoResultSet.getRows().get(0);
        // This source does not read FileInfo, so the folder fields of the new revision are not
        // derived from the response. That is why fFileGUID and fInhibitPropagation are copied from
        // the input revision just below.
        Revision newRevision = constructRevision(
                docInfoDataObject, customFields, responseBinder, wccInstanceName, RevisionSource.UPDATE_AND_GET_NEW_DOCINFO_doc_info, getAllDocTypesMapping(wccInstanceName));

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(revision.getFFileGUID());
        Long fInhibitPropagation = revision.getFInhibitPropagation();

        s_Logger.log(Level.FINEST, "fFileGUID = " + fFileGUID, new Object[0]);
        s_Logger.log(Level.FINEST, "fInhibitPropagation = " + fInhibitPropagation, new Object[0]);

        newRevision.patchProperty("fFileGUID", fFileGUID);
        newRevision.patchProperty("fInhibitPropagation", fInhibitPropagation);

        return newRevision;
    }

    /**
     * Changes only the folder-level fInhibitPropagation flag through FLD_EDIT_FILE, addressed by
     * fFileGUID. The response is not read: the input revision is returned as it was.
     */
    public Revision updateInhibitPropagation(Revision revision) {
        if (revision == null)
            throw new NullPointerException("revision");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have DDocName property");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        String fFileGUID = StringUtils.normalizeEmptyStringToNull(revision.getFFileGUID());
        if (fFileGUID == null)
            throw new IllegalArgumentException("Revision must have FFileGUID property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#updateInhibitPropagation revision: ", new Object[]{wccInstanceName, " ", revision.getDOriginalName(), " ", dDocName, " ", dID, " ", fFileGUID, " ", revision.getFInhibitPropagation()});

        String[] requiredProperties = new String[]{"fFileGUID", "fInhibitPropagation"};
        String[] dirtyProperties = new String[0];

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_EDIT_FILE");
        setRequestParametersForUpdate(requestBinder, revision, requiredProperties, dirtyProperties);

        getResponseBinder(requestBinder);

        return revision;
    }

    /**
     * Deletes one revision (DELETE_REV) or the whole document (DELETE_DOC) without using the
     * trash. For a single revision, it returns the remaining latest revision when the response
     * includes DOC_INFO. Otherwise, and always for a whole-document delete, it returns null.
     */
    public Revision deletePermanent(Revision revision, boolean deleteAllRevisions) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#delete revision: ", new Object[]{wccInstanceName, " ", revision.getDDocName(), " ", dID, " ", deleteAllRevisions});

        String serviceName = (deleteAllRevisions ? "DELETE_DOC" : "DELETE_REV");
        DataBinder requestBinder = createRequestBinder(wccInstance, serviceName);
        requestBinder.putLocal("dID", toRidcString(dID));
        DataBinder responseBinder = getResponseBinder(requestBinder);

        Revision latestRevision = null;
        if (!deleteAllRevisions) {
            DataResultSet docInfoResultSet = responseBinder.getResultSet("DOC_INFO");

            if (docInfoResultSet != null) {
                assert docInfoResultSet.getRows().size() == 1;

                List<Field> customFields = getCustomFieldList(docInfoResultSet);
                DataObject docInfo = docInfoResultSet.getRows().get(0);
                latestRevision = constructRevision(docInfo, customFields, responseBinder, wccInstanceName, RevisionSource.DELETE_REV_doc_info, getAllDocTypesMapping(wccInstanceName));
            }
        }

        return latestRevision;
    }

    /**
     * Copies trash details from FLD_RESTORE_REVISION_POPUP onto the revision-history entries of a
     * document whose revisions were partly trashed, and returns the revision whose history was
     * patched. Revisions with no trashed revision, or with at most one history entry, come back
     * without any service call.
     */
    public Revision updateRevisionsWithTrashedInfo(boolean isSparseRevn, Revision revision) {
        String realItemGUID = null;

        String trashedRevOrigName = null;
        Revision updatedRevision = null;
        Map<String, Serializable> trashedProperties = null;

        List<Revision> revsInHistory = null;

        assert revision != null;
        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        // A sparse revision is assumed to lack its history, so it is re-read by dID to get one.
        if (isSparseRevn) {
            updatedRevision = findByDID(wccInstanceName, revision.getDID());
        } else {
            revsInHistory = revision.getRevisionHistory();
            if (revsInHistory == null || revsInHistory.isEmpty()) {
                updatedRevision = findByDID(wccInstanceName, revision.getDID());
            }
            updatedRevision = revision;
        }

        revsInHistory = updatedRevision.getRevisionHistory();
        assert revsInHistory != null;

        if (!isAnyRevisionsTrashed(revision) || revsInHistory.size() <= 1) {
            return updatedRevision;
        }

        // The newest trashed history entry is used because its fRealItemGUID identifies the folder
        // item that the trash popup is queried for.
        Revision latestTrashedRevision = getLatestAvailableTrashedRevision(revision);
        if (latestTrashedRevision == null) {
            return updatedRevision;
        }

        realItemGUID = latestTrashedRevision.getFRealItemGUID();
        assert !StringUtils.isNullOrEmpty(realItemGUID);
        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE_REVISION_POPUP");
        requestBinder.putLocal("fFileGUID", realItemGUID);
        DataBinder responseBinder = getResponseBinder(requestBinder);

        DataResultSet revisionsResultset = responseBinder.getResultSet("REVISIONS");

        String dIDstr = null;
        String trashedItemGUID = null;
        // The trashed item GUID is taken from the newest trashed revision's properties when
        // present, and is copied onto every other revision patched below.
        if(latestTrashedRevision.getProperties().containsKey("fTrashedItemGUID")) {
            trashedItemGUID  = (String)latestTrashedRevision.getProperties().get("fTrashedItemGUID");
        }
        BigInteger dIDnum = BigInteger.valueOf(0);
        BigInteger latestTrashedDID = latestTrashedRevision.getDID();
        List<DataObject> trashedRevInfo = revisionsResultset.getRows();
        for (DataObject row : trashedRevInfo) {

            dIDstr = (String) row.get("dID");
            trashedRevOrigName = (String) row.get("dOriginalName");

            assert !StringUtils.isNullOrEmpty(dIDstr);

            dIDnum = parseRidcString(dIDstr, BigInteger.class);

            // Every REVISIONS row is matched by dID against every history entry, so the cost grows
            // with rows times history length. Rows with no matching entry are ignored.
            for (Revision currRev : revsInHistory) {
              if (dIDnum.equals(currRev.getDID())) {
                trashedProperties = new HashMap<String, Serializable>(currRev.getProperties());
                // The row's original name always replaces the entry's, because the trashed copy
                // may carry a different file name.
                trashedProperties.put("dOriginalName", trashedRevOrigName);
                // Entries other than the newest trashed revision inherit its folder placement,
                // trash flag, application and GUIDs, so all trashed revisions of one document
                // point at the same trash item.
                if(!dIDnum.equals(latestTrashedDID)) {
                  trashedProperties.put("fParentGUID", latestTrashedRevision.getFParentGUID());
                  trashedProperties.put("fIsInTrash", latestTrashedRevision.isTrashed());
                  trashedProperties.put("fApplication", latestTrashedRevision.getFApplication());
                  trashedProperties.put("fRealItemGUID", latestTrashedRevision.getActiveFileGUID());
                  trashedProperties.put("fTrashedItemGUID", latestTrashedRevision.getProperties().get("fTrashedItemGUID"));
                  if(!StringUtils.isNullOrEmpty(trashedItemGUID)) {
                    trashedProperties.put("fTrashedItemGUID", trashedItemGUID);
                  }
                }
                // The history entries are patched in place. The returned revision's history list
                // holds these same objects, so callers see the changes through it.
                currRev.patchProperties(trashedProperties);
              }
            }
        }
        return updatedRevision;
    }

    /**
     * Lists the trashed revisions of the file named by the link's fFileGUID, one read-only
     * Revision per REVISIONS row. It returns null when the link has no GUID, and an empty list
     * when the response has no REVISIONS set.
     */
    public List<Revision> getTrashedRevisionsList(
            Link trashedRevsOwnerLink) {
        assert trashedRevsOwnerLink != null;

        Revision newRev = null;
        List<Revision> trashedRevsList = null;

        String seedFileGUID = trashedRevsOwnerLink.getFFileGUID();

        if (seedFileGUID != null) {
            String wccInstanceName = trashedRevsOwnerLink.getWccInstanceName();
            WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});

            DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE_REVISION_POPUP");
            requestBinder.putLocal("fFileGUID", seedFileGUID);
            DataBinder responseBinder = getResponseBinder(requestBinder);

            DataResultSet revisionsResultset = responseBinder.getResultSet("REVISIONS");

            trashedRevsList = new ArrayList<Revision>();
            if (revisionsResultset != null) {
                List<DataObject> trashedRevsRsltSets = revisionsResultset.getRows();
                // The user's trash folder GUID is looked up once for the whole list and used as
                // every revision's parent.
                String trashFolderGUID = FolderManager.getInstance().getUserTrashFolderGuid(wccInstance);
                for (DataObject trashedItemRow : trashedRevsRsltSets) {
                    // An empty custom-field list and a null label map mean these revisions carry
                    // no custom fields and no dDocTypeLabel.
                    newRev = constructRevision(trashedItemRow, new ArrayList<Field>(),
                            responseBinder, wccInstanceName, RevisionSource.FLD_RESTORE_REVISION_POPUP_revisions, null);
                    Link clonedLink = (Link) trashedRevsOwnerLink.createWritableCopy();
                    // Each revision gets the object returned by createWritableCopy, made read-only
                    // before it is attached as the owner link.
                    clonedLink.makeReadOnly();
                    Map<String, Serializable> newRevPropsMap = new HashMap<String, Serializable>(newRev.getProperties());
                    newRevPropsMap.put("fIsInTrash", Boolean.TRUE);
                    newRevPropsMap.put("fApplication", "framework.trash");
                    newRevPropsMap.put("fParentGUID", trashFolderGUID);
                    newRevPropsMap.put("fTrashedItemGUID", seedFileGUID);
                    ((Map) newRevPropsMap).put("OwnerLink", clonedLink);
                    // The trash markers and the owner link are patched in before makeReadOnly on
                    // the next line; once that call is made, no further changes are expected.
                    newRev.patchProperties(newRevPropsMap);
                    newRev.makeReadOnly();
                    trashedRevsList.add(newRev);
                }
            }
        }
        return trashedRevsList;
    }

    /**
     * Deletes one or all revisions, either into the trash or permanently. The trash path needs the
     * document's owner link, sends FLD_DELETE, and returns the newest remaining revision, or null
     * when everything or the newest revision was trashed. The permanent path is deletePermanent.
     */
    public Revision delete(boolean moveToTrash, boolean deleteAllRevisions, Revision revision) {
        boolean isUnfiled = false;
        boolean latestRevisionTrashed = false;
        boolean trashAttemptFailed = true;
        // -1 marks the latest dID as not yet computed. In the trash path it is always replaced by
        // fetchLatestRevisionDID.
        BigInteger latestRevDID = BigInteger.valueOf(-1);
        BigInteger dID = null;
        String fFileGUID = null;

        Revision latestRevision = null;
        Revision fullRevision = null;

        Link ownerLink = null;

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();
        DataBinder requestBinder = null;

        assert revision != null;
        dID = revision.getDID();
        assert dID != null;

        s_Logger.log(Level.FINE, "DocumentManager#delete revision : ", new Object[]{wccInstanceName, " ", revision.getDDocName(), " ",
                dID, " ", moveToTrash, " ", deleteAllRevisions, " "
        });

        if (moveToTrash) {
             ownerLink = revision.getOwnerLink();

            // A revision read without folder details is re-fetched by dID to find its owner link.
            // An unfiled document cannot go to the trash and is refused.
            if (ownerLink == null) {
              fullRevision = DocumentManager.getInstance().findByDIDorDDocName(wccInstanceName, 
                  revision.getDID(), revision.getDDocName(), "Latest", null, null);

              ownerLink = fullRevision.getOwnerLink();
              if (ownerLink == null) {
                throw new IllegalArgumentException("Cannot trash an unfiled document");
              } 
            }
            else {
              fullRevision = revision;
            }
            // The latest dID is the largest dID among the revision and its history. Example: a
            // history of 101, 103 and 102 gives 103.
            latestRevDID = fetchLatestRevisionDID(fullRevision);

            fFileGUID = ownerLink.getFFileGUID();
            assert fFileGUID != null;

            requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");
            // permanentDelete=0 together with isMoveToTrash=1 sends the item to the trash rather
            // than destroying it.
            requestBinder.putLocal("permanentDelete", "0");
            requestBinder.putLocal("isMoveToTrash", "1");

            requestBinder.putLocal("item1", toRidcString("fFileGUID:" + fFileGUID));


            if (!deleteAllRevisions) {
                // A revision label limits the trash operation to that single revision of the owner
                // file.
                requestBinder.putLocal("dRevLabel", revision.getDRevLabel());

                if(latestRevDID.signum() == -1) {
                  latestRevDID = fetchLatestRevisionDID(fullRevision);
                }

                // Trashing the revision whose dID is the largest means the newest revision is
                // gone, so no latest revision is returned later.
                if (latestRevDID.equals(revision.getDID())) {
                    latestRevisionTrashed = true;
                } 
            }

            DataBinder responseBinder = getResponseBinder(requestBinder);

            // Success is judged by a non-empty TaskList. A missing or empty list raises
            // IllegalArgumentException, even though the request has already been processed by the
            // server.
            trashAttemptFailed = true;
            DataResultSet taskList = responseBinder.getResultSet("TaskList");
            if(taskList != null) {
              List<DataObject> results = taskList.getRows();
              if(results != null && !(results.isEmpty())) {
                trashAttemptFailed = false;
              }
            }

            if (trashAttemptFailed) {
                throw new IllegalArgumentException("Cannot trash item associated with FileGUID:" + fFileGUID);
            }

            if (!deleteAllRevisions && !latestRevisionTrashed) {

                // Example: with dIDs 101, 102 and 103, trashing only 102 leaves 103 as latest. If
                // fullRevision is 103 it is returned directly; otherwise 103 is fetched by dID.
                if ((latestRevDID.compareTo(BigInteger.valueOf(0)) == -1) || latestRevDID.equals(fullRevision.getDID())) {
                    latestRevision = fullRevision;
                } else {
                    latestRevision = DocumentManager.getInstance().findByDIDorDDocName(wccInstanceName, 
                            latestRevDID, revision.getDDocName(), "Latest", null, null);                  
                }
            } else {
                // All revisions trashed, or the newest one trashed: there is no revision to
                // report.
                latestRevision = null;
            }
        } else {
            latestRevision = deletePermanent(revision, deleteAllRevisions);
        }
        return latestRevision;
    }

    /**
     * Permanently deletes trashed revisions one FLD_DELETE request at a time and returns how many
     * requests succeeded. A failure throws partway through, leaving earlier revisions deleted and
     * the count unreported.
     */
    public int deleteRevisionsFromTrash(List<Revision> trashRevDelList) {
        assert trashRevDelList != null && !trashRevDelList.isEmpty();
        int delCount = 0;
        String fileGUID = null;
        String dRevLabel = null;
        String wccInstanceName = null;
        Link ownerLink = null;
        WccInstance wccInstance = null;
        DataBinder requestBinder = null;
        StringBuilder strbldr = new StringBuilder();

        Revision currRev = null;
        int totCnt = trashRevDelList.size();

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

            // The instance is resolved once, from the first revision processed, and reused for
            // every request. All revisions in the list must therefore belong to the same instance.
            if (wccInstance == null) {
                wccInstance = getWccInstance(new String[]{currRev.getWccInstanceName()});
                wccInstanceName = wccInstance.getName();
                s_Logger.log(Level.FINE, "DocumentManager#delete revision from Trash: ", new Object[]{wccInstanceName, " ", trashRevDelList.size()});
            }
            requestBinder = createRequestBinder(wccInstance, "FLD_DELETE");

            requestBinder.putLocal("permanentDelete", "1");
            requestBinder.putLocal("isMoveToTrash", "0");
            // The builder is reset and reused for each item to form "fFileGUID:<guid>" from the
            // revision's owner link.
            strbldr.setLength(0);
            strbldr.append("fFileGUID:").append(fileGUID);
            requestBinder.putLocal("item", toRidcString(strbldr.toString()));
            // The revision label picks which revision of the trashed file is removed.
            requestBinder.putLocal("dRevLabel", toRidcString(dRevLabel));

            getResponseBinder(requestBinder);
            delCount++;
        }
        return delCount;
    }

    /**
     * Restores trashed revisions with one FLD_RESTORE request each, in list order, addressed by
     * owner-link GUID and revision label. It returns the number restored, and a failure throws
     * after the earlier restores have taken effect.
     */
    public int restoreRevisionsFromTrash(List<Revision> trashRevRstList) {
        assert trashRevRstList != null && !trashRevRstList.isEmpty();
        int rstCount = 0;
        String fileGUID = null;
        String dRevLabel = null;

        String wccInstanceName = null;
        Link ownerLink = null;
        WccInstance wccInstance = null;
        DataBinder requestBinder = null;

        StringBuilder strbldr = new StringBuilder();
        for (Revision currRev : trashRevRstList) {
            assert currRev.isTrashed();
            ownerLink = currRev.getOwnerLink();
            assert ownerLink != null;
            fileGUID = ownerLink.getFFileGUID();
            assert !StringUtils.isNullOrEmpty(fileGUID);
            dRevLabel = currRev.getDRevLabel();
            assert !StringUtils.isNullOrEmpty(dRevLabel);

            // As in the delete loop, the instance is resolved from the first revision and reused
            // for all.
            if (wccInstance == null) {
                wccInstance = getWccInstance(new String[]{currRev.getWccInstanceName()});
                wccInstanceName = wccInstance.getName();
                s_Logger.log(Level.FINE, "DocumentManager#restore revision from Trash: ", new Object[]{wccInstanceName, " ", trashRevRstList.size()});
            }
            requestBinder = createRequestBinder(wccInstance, "FLD_RESTORE");

            strbldr.setLength(0);
            strbldr.append("fFileGUID:").append(fileGUID);
            requestBinder.putLocal("item", toRidcString(strbldr.toString()));
            requestBinder.putLocal("dRevLabel", toRidcString(dRevLabel));

            getResponseBinder(requestBinder);
            rstCount++;
        }
        return rstCount;
    }

    /**
     * Subscribes the current user to the document with a "Basic" subscription through SUBSCRIBE,
     * addressed by dID.
     */
    public void follow(Revision revision) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#follow: ", new Object[]{wccInstanceName, " ", revision.getDDocName(), " ", dID});

        DataBinder requestBinder = createRequestBinder(wccInstance, "SUBSCRIBE");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        setRequiredRequestParameter(requestBinder, "dSubscriptionType", "Basic");
        getResponseBinder(requestBinder);
    }

    /**
     * Removes the "Basic" subscription through UNSUBSCRIBE. Besides the dID, the server needs
     * dDocName as the subscription ID, so both are required.
     */
    public void unfollow(Revision revision) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
            throw new IllegalArgumentException("Revision must have DDocName property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#unfollow: ", new Object[]{wccInstanceName, " ", dDocName, " ", dID});

        DataBinder requestBinder = createRequestBinder(wccInstance, "UNSUBSCRIBE");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        setRequiredRequestParameter(requestBinder, "dSubscriptionType", "Basic");
        setRequiredRequestParameter(requestBinder, "dSubscriptionID", dDocName);
        getResponseBinder(requestBinder);
    }

    /**
     * Asks the server to run conversion again for the revision with this dID.
     */
    public void resubmitForConversion(Revision revision) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#resubmitForConversion: ", new Object[]{wccInstanceName, " ", dID});

        DataBinder requestBinder = createRequestBinder(wccInstance, "RESUBMIT_FOR_CONVERSION");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        getResponseBinder(requestBinder);
    }

    // ---------- Attachments ----------

    public void addAttachment(
            Revision revision,
            Attachment attachment,
            InputStream stream,
            String contentType) {
        // Uploads an extra rendition file with EDIT_RENDITIONS. It requires a dID, a rendition
        // name and an original file name. One rendition is sent per request under the key prefix
        // "addRendition0".
        if (revision == null)
            throw new NullPointerException("revision");
        if (stream == null)
            throw new NullPointerException("stream");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        String extRenditionName = StringUtils.normalizeEmptyStringToNull(attachment.getExtRenditionName());
        if (extRenditionName == null)
            throw new IllegalArgumentException("Attachment must have extRenditionName property");

        String extRenditionOriginalName = StringUtils.normalizeEmptyStringToNull(attachment.getExtRenditionOriginalName());
        if (extRenditionOriginalName == null)
            throw new IllegalArgumentException("Attachment must have extRenditionOriginalName property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#addAttachment: ", new Object[]{wccInstanceName, " ", revision.getDDocName(),
                " ", dID, " ", extRenditionName
        });

        DataBinder requestBinder = createRequestBinder(wccInstance, "EDIT_RENDITIONS");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        // renditionKeys lists the key prefixes in the request; each parameter for that rendition
        // is named with the prefix, such as "addRendition0.name".
        setRequiredRequestParameter(requestBinder, "renditionKeys", "addRendition0");
        setRequiredRequestParameter(requestBinder, "addRendition0.action", "edit");
        setRequiredRequestParameter(requestBinder, "addRendition0.name", extRenditionName);
        setRequestParameterIfNotNull(requestBinder, "addRendition0.description", attachment.getExtRenditionDescription());

        Long size;
        try {
            // A null or non-numeric size string makes Long.parseLong throw NumberFormatException,
            // and the size is then sent as 0. Example: "2048" is sent as 2048, and "2 KB" is sent
            // as 0.
            size = Long.parseLong(attachment.getExtRenditionFileSize());
        } catch (NumberFormatException nfe) {
            size = null;
        }

        TransferFile transferFile = new TransferFile(
                stream, extRenditionOriginalName, (size == null ? 0 : size), contentType);

        requestBinder.addFile("addRendition0.file", transferFile);

        getResponseBinder(requestBinder);
    }

    /**
     * Deletes a named rendition with DELETE_RENDITIONS. It returns true only when the server's
     * RenditionsSuccessfullyDeleted value equals the name exactly; a missing value gives false.
     */
    public boolean deleteAttachment(Revision revision, Attachment attachment) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        if (attachment == null)
            throw new NullPointerException("attachment");

        String extRenditionName = StringUtils.normalizeEmptyStringToNull(attachment.getExtRenditionName());
        if (extRenditionName == null)
            throw new IllegalArgumentException("Attachment must have extRenditionName property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#deleteAttachment: ", new Object[]{wccInstanceName, " ", revision.getDDocName(),
                " ", dID, " ", extRenditionName
        });

        DataBinder requestBinder = createRequestBinder(wccInstance, "DELETE_RENDITIONS");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        setRequiredRequestParameter(requestBinder, "DeleteRenditions", extRenditionName);

        DataBinder responseBinder = getResponseBinder(requestBinder);
        String deletedRenditions = parseRidcString(responseBinder.getLocal("RenditionsSuccessfullyDeleted"), String.class);
        return extRenditionName.equals(deletedRenditions);
    }

    // ---------- Renditions ----------

    public void addRendition(
            Revision revision,
            Attachment rendition,
            InputStream stream,
            String contentType) {
        // Adds a rendition with DAM_EDIT_RENDITIONS. It is built like addAttachment, but also
        // sends image size and resolution parameters, and a missing file name is allowed and sent
        // as null.
        if (revision == null)
            throw new NullPointerException("revision");
        if (stream == null)
            throw new NullPointerException("stream");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        String extRenditionName = StringUtils.normalizeEmptyStringToNull(rendition.getExtRenditionName());
        String extRenditionFileName = StringUtils.normalizeEmptyStringToNull(rendition.getExtRenditionOriginalName());
        if (extRenditionName == null)
            throw new IllegalArgumentException("Rendition must have extRenditionName property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#addRendition: ", new Object[]{wccInstanceName, " ", revision.getDDocName(),
                " ", dID, " ", extRenditionName
        });

        DataBinder requestBinder = createRequestBinder(wccInstance, "DAM_EDIT_RENDITIONS");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        setRequiredRequestParameter(requestBinder, "renditionKeys", "addRendition0");
        setRequiredRequestParameter(requestBinder, "addRendition0.action", "edit");
        setRequiredRequestParameter(requestBinder, "addRendition0.name", extRenditionName);
        setRequestParameterIfNotNull(requestBinder, "addRendition0.description", rendition.getExtRenditionDescription());
        // The concatenated string is never null, so it is always sent. A missing dimension appears
        // as the text "null", as in "width=640,height=null,dpix=72,dpiy=72".
        setRequestParameterIfNotNull(requestBinder, "addRendition0.params",
                "width=" + rendition.getExtRenditionWidth() + ","
                + "height=" + rendition.getExtRenditionHeight() + ","
                + "dpix=" + rendition.getExtRenditionPixelsPerInchHorizontal() + ","
                + "dpiy=" + rendition.getExtRenditionPixelsPerInchVertical());

        Long size;
        try {
            size = Long.parseLong(rendition.getExtRenditionFileSize());
        } catch (NumberFormatException nfe) {
            size = null;
        }

        TransferFile transferFile = new TransferFile(
                stream, extRenditionFileName, (size == null ? 0 : size), contentType);

        requestBinder.addFile("addRendition0.file", transferFile);

        getResponseBinder(requestBinder);
    }

    /**
     * Deletes a rendition named by its rendName. The result is judged as in deleteAttachment: an
     * exact name match in RenditionsSuccessfullyDeleted.
     */
    public boolean deleteRendition(Revision revision, Rendition rendition) {
        if (revision == null)
            throw new NullPointerException("revision");

        BigInteger dID = revision.getDID();
        if (dID == null)
            throw new IllegalArgumentException("Revision must have DID property");

        if (rendition == null)
            throw new NullPointerException("rendition");

        String extRenditionName = StringUtils.normalizeEmptyStringToNull(rendition.getRendName());
        if (extRenditionName == null)
            throw new IllegalArgumentException("Rendition must have rendName property");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#deleteRendition: ", new Object[]{wccInstanceName, " ", revision.getDDocName(),
                " ", dID, " ", extRenditionName
        });

        DataBinder requestBinder = createRequestBinder(wccInstance, "DELETE_RENDITIONS");
        setRequiredRequestParameter(requestBinder, "dID", dID);
        setRequiredRequestParameter(requestBinder, "DeleteRenditions", extRenditionName);

        DataBinder responseBinder = getResponseBinder(requestBinder);
        String deletedRenditions = parseRidcString(responseBinder.getLocal("RenditionsSuccessfullyDeleted"), String.class);
        return extRenditionName.equals(deletedRenditions);
    }

    /**
     * Reads one revision with full detail: folder links, renditions, revision history and, when
     * asked, capability test results. The revision is addressed by dID when one is given,
     * otherwise by dDocName with the given selection method.
     */
    private Revision findByDIDorDDocName(
            String wccInstanceName,
            BigInteger dID,
            String dDocName,
            String revisionSelectionMethod,
            Revision revision,
            Set<CapabilitiesManager.Capability> capabilitiesToTest) {
        assert dID != null || dDocName != null || revision != null;
        assert StringUtils.normalizeEmptyStringToNull(revisionSelectionMethod) != null;

        WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});
        wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#findByDIDorDDocName: ", new Object[]{wccInstanceName, " ", dID, " ", dDocName,
                " ", revisionSelectionMethod, " ", capabilitiesToTest
        });

        DataBinder requestBinder;

        // A dID takes precedence. The selection method is only sent with DOC_INFO_BY_NAME, so
        // "Latest" has no effect on a dID lookup.
        if (dID != null) {
            requestBinder = createRequestBinder(wccInstance, "DOC_INFO");
            requestBinder.putLocal("dID", toRidcString(dID));
        } else {
            assert dDocName != null;
            requestBinder = createRequestBinder(wccInstance, "DOC_INFO_BY_NAME");
            requestBinder.putLocal("dDocName", toRidcString(dDocName));
            requestBinder.putLocal("RevisionSelectionMethod", toRidcString(revisionSelectionMethod));
        }

        requestBinder.putLocal("doMarkFavorites", "1");
        // Rendition information is requested so that constructRevision can fill in availability
        // flags, attachments and renditions.
        requestBinder.putLocal("includeFileRenditionsInfo", "1");

        CapabilitiesManager.CapabilitiesProcessor capabilitiesProcessor = null;

        if (capabilitiesToTest != null && !capabilitiesToTest.isEmpty()) {
            // Without a revision, a minimal one holding dID and dDocName is built for the
            // capabilities processor. That is why both values must be present here.
            if (revision == null) {
                assert dID != null;
                assert dDocName != null;
                revision = new Revision();
                revision.setDID(dID);
                revision.setDDocName(dDocName);
            }

            ArrayList<AbstractItem> serverItems = new ArrayList<AbstractItem>(1);
            serverItems.add(revision);
            capabilitiesProcessor = new CapabilitiesManager.CapabilitiesProcessor(serverItems, capabilitiesToTest);
            String testedCapabilities = capabilitiesProcessor.getTestedCapabilities();

            s_Logger.log(Level.FINE, "DocumentManager#findByDIDorDDocName: testedCapabilities=", new Object[]{testedCapabilities});
            // The parameter is sent only when the processor produced a non-null list of
            // capabilities to test.
            if (testedCapabilities != null)
                requestBinder.putLocal("testedCapabilities", toRidcString(testedCapabilities));
        }

        DataBinder responseBinder = getResponseBinder(requestBinder);
        final DataResultSet resultSet = responseBinder.getResultSet("DOC_INFO");

        List<Field> customFields = getCustomFieldList(resultSet);
        DataObject row = resultSet.getRows().get(0);
        // The revision is left writable only when capabilities were tested, so that the results
        // can still be added below.
        Revision newRev = constructRevision(row, customFields, responseBinder, wccInstanceName, RevisionSource.DOC_INFO_doc_info, getAllDocTypesMapping(wccInstanceName), (capabilitiesProcessor == null));

        if (capabilitiesProcessor != null) {
            DataResultSet testResults = responseBinder.getResultSet("TestResults");
            assert testResults != null;

            HashMap<String, Boolean> results = capabilitiesProcessor.getCapabilities(testResults);
            assert results != null;

            // The results are stored as an unmodifiable map before makeReadOnly, because the
            // revision's properties are changed directly here.
            newRev.getProperties().put("Capabilities", UnmodifiableHashMap.wrap(results));
            newRev.makeReadOnly();
        }

        return newRev;
    }

    /**
     * Builds a read-only Attachment from one manifest row, keeping every column as a string. It is
     * marked available when its name appears in the set built from RENDITIONS_INFO; a null name is
     * never available.
     */
    private static Attachment getAttachment(String wccInstanceName, DataObject row, Set<String> availableAttachments) {
        assert wccInstanceName != null;
        assert row != null;
        assert availableAttachments != null;

        Map<String, Serializable> properties = new HashMap<String, Serializable>();
        String extRenditionName = putProperty(properties, "extRenditionName", row, String.class);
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
     * Fills the metadata shared by check-in and validation: name or auto-numbering, security,
     * standard fields, folder placement, and every custom field the revision holds.
     */
    private void addPropertiesToCheckInRequestBinder(Revision revision, DataBinder requestBinder, boolean iOSPlatform) {
        assert revision != null;
        assert requestBinder != null;

        // isForceCheckout is always sent, for both new and existing documents.
        setRequiredRequestParameter(requestBinder, "isForceCheckout", "1");

        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName != null) {
            setRequiredRequestParameter(requestBinder, "dDocName", dDocName);
        } else {
            // Without a dDocName, IsAutoNumber=1 is sent instead, and the document receives the
            // number the server generates.
            setRequiredRequestParameter(requestBinder, "IsAutoNumber", "1");
        }
        String dSecurityGroup = StringUtils.normalizeEmptyStringToNull(revision.getDSecurityGroup());
        setRequestParameterIfNotNull(requestBinder, "dSecurityGroup", dSecurityGroup);
        // dDocAccount goes through the required-parameter helper whatever its value; the security
        // group, by contrast, is left out when blank.
        setRequiredRequestParameter(requestBinder, "dDocAccount", revision.getDDocAccount());
        // Each of these is copied only when the revision holds that property, so absent fields do
        // not reach the request.
        copyToRequestIfExists(requestBinder, "dDocTitle", revision);
        copyToRequestIfExists(requestBinder, "dDocType", revision);
        copyToRequestIfExists(requestBinder, "dDocAuthor", revision); // TODO: Only set if != current username?
        copyToRequestIfExists(requestBinder, "dInDate", revision);
        copyToRequestIfExists(requestBinder, "dOutDate", revision);
        copyToRequestIfExists(requestBinder, "dDocClass", revision);
        copyToRequestIfExists(requestBinder, "dRevLabel", revision);
        
        String fParentGUID = StringUtils.normalizeEmptyStringToNull(revision.getFParentGUID());
        // A parent GUID files the new content into that folder as its owner link. Without one, the
        // content is checked in unfiled.
        if (fParentGUID != null) {
            setRequiredRequestParameter(requestBinder, "fParentGUID", fParentGUID);
            setRequiredRequestParameter(requestBinder, "fFileType", "owner");
            boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
            if(!resolveDupName) {
              // Only when the configuration leaves duplicates unhandled: iOS clients get automatic
              // renaming with the copy suffix key, and all other clients get a failure on a name
              // clash.
              setRequiredRequestParameter(requestBinder, "ConflictResolutionMethod", iOSPlatform ? "ResolveDuplicates": "FailDuplicates");
              if(iOSPlatform) {
                setRequiredRequestParameter(requestBinder, "FldCopyOfStringKey", "wwFldCopyofSuffix");
              }
            }
        }

        // Unlike update(Revision), every custom field is sent whether changed or not, because a
        // check-in carries the full metadata set.
        for (Map.Entry<String, Serializable> entry : revision.getProperties().entrySet()) {
            String name = entry.getKey();
            if (isCustomField(name)) {
                Object value = entry.getValue();
                requestBinder.putLocal(name, toRidcString(value));
            }
        }
    }

    
    
    /**
     * Returns the result set's custom fields, those whose names start with 'x', keeping the result
     * set's column order. A null result set throws NullPointerException.
     */
    static final List<Field> getCustomFieldList(DataResultSet drs) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : drs.getFields()) {
            String name = field.getName();
            if (isCustomField(name)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Custom fields are recognized only by a lowercase 'x' as the first letter. "xComments"
     * qualifies, while "XFoo" and "dDocName" do not. An empty name fails on charAt when assertions
     * are off.
     */
    private final static boolean isCustomField(String name) {
        assert name != null && !name.isEmpty();
        return name.charAt(0) == 'x';
    }

    /**
     * Builds a read-only Link for a revision that is not taken from a folder response, so it has
     * no fFileGUID. Its name is the revision's display name, its type is owner, and its parent is
     * set only when a non-blank GUID is given.
     */
    Link getWrapperLink(Revision revision, String fParentGUID) {
        if (revision == null)
            throw new NullPointerException("revision");

        WccInstance wccInstance = getWccInstance(new String[]{revision.getWccInstanceName()});
        String wccInstanceName = wccInstance.getName();
        String displayName = revision.getDisplayName();
        s_Logger.log(Level.FINEST, "DocumentManager#getWrapperLink: ", new Object[]{wccInstanceName, " ", displayName, " ", fParentGUID});

        Map<String, Serializable> properties = new HashMap<String, Serializable>();
        properties.put("fFileName", displayName);
        properties.put("fFileType", "owner");
        ((Map) properties).put("Revision", revision);

        fParentGUID = StringUtils.normalizeEmptyStringToNull(fParentGUID);
        if (fParentGUID != null)
            properties.put("fParentGUID", fParentGUID);

        Link link = new Link();
        link.setProperties(wccInstanceName, properties, true);

        return link;
    }

    /**
     * Returns a wrapper link for the revision with the given dID.
     */
    public Link getLinkByDID(String wccInstanceName, BigInteger dID) {
        // The parent comes from the fetched revision and is null when the document is not filed in
        // a folder.
        final Revision revision = findByDID(wccInstanceName, dID);
        final String fParentGUID = revision.getFParentGUID();
        return getWrapperLink(revision, fParentGUID);
    }

    /**
     * Returns the map from document type to display label for an instance, cached per session for
     * 30 minutes. An empty map counts as a miss, so an instance with no types is fetched again on
     * every call.
     */
    public Map<String, String> getAllDocTypesMapping(String wccInstanceName) {
        final int cachedDurationSecs = 1800;// 30 minutes;
        final String cacheKey = getAllDocTypesDisplayMapCacheKey(wccInstanceName);
        Map<String, String> allDocTypesDisplayMap = (Map<String, String>) getFromSessionCache(cacheKey, cachedDurationSecs);

        if (allDocTypesDisplayMap == null || allDocTypesDisplayMap.isEmpty()) {
            allDocTypesDisplayMap = fetchAllDocTypesMap(wccInstanceName);
            // The map is cached as unmodifiable and then read back from the cache, so callers get
            // the stored unmodifiable map and not the mutable one that was built.
            putInSessionCache(cacheKey, Collections.unmodifiableMap(allDocTypesDisplayMap), cachedDurationSecs);
            allDocTypesDisplayMap = (Map<String, String>) getFromSessionCache(cacheKey);
        }

        assert allDocTypesDisplayMap != null && !allDocTypesDisplayMap.isEmpty();

        if (allDocTypesDisplayMap == null || allDocTypesDisplayMap.isEmpty()) {
            s_Logger.log(Level.FINE, "Empty mapping of docTypes to display value: will switch to using the docType's default value", new Object[0]);
        }

        return allDocTypesDisplayMap;
    }

    // PACKAGE-LEVEL:

    static Link constructLink(
            DataObject row,
            List<Field> customFields,
            String path,
            DataBinder responseBinder,
            RevisionSource revisionSource,
            Map<String, String> docTypeLabelsMap,
            String wccInstanceName) {
        // Builds the revision from the row first, then the link from the same row, so both share
        // one response row.
        assert row != null;
        assert responseBinder != null;
        assert wccInstanceName != null;

        Revision revision = constructRevision(row, customFields, responseBinder, wccInstanceName, revisionSource, docTypeLabelsMap);

        return constructLink(row, path, revision, wccInstanceName);
    }

    /**
     * Builds a read-only Link from the folder columns of a row and attaches the given revision. An
     * explicit path wins over the row's own "path" column.
     */
    static Link constructLink(DataObject row, String path, Revision revision, String wccInstanceName) {
        assert row != null;
        assert revision != null;
        assert wccInstanceName != null;

        Map<String, Serializable> properties = new HashMap<String, Serializable>();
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
        } else {
            properties.put("path", path);
        }
        ((Map) properties).put("Revision", revision);

        Link link = new Link();
        link.setProperties(wccInstanceName, properties, true);

        return link;
    }

    /**
     * Looks up one file through FLD_INFO by GUID or by path and builds its Link. The link's path
     * comes from the filePath local value, and the first FileInfo row supplies both link and
     * revision.
     */
    private Link findByGuidOrPath(String wccInstanceName, String guidOrPath, boolean byGuid) {
        assert guidOrPath != null;

        WccInstance wccInstance = getWccInstance(new String[]{wccInstanceName});
        wccInstanceName = wccInstance.getName();

        s_Logger.log(Level.FINE, "DocumentManager#findByGuidOrPath link: ", new Object[]{wccInstanceName, " ", guidOrPath});

        DataBinder requestBinder = createRequestBinder(wccInstance, "FLD_INFO");
        String guidOrPathParameter = (byGuid ? "fFileGUID" : "path");
        requestBinder.putLocal(guidOrPathParameter, toRidcString(guidOrPath));
        requestBinder.putLocal("doMarkFavorites", "1");

        DataBinder responseBinder = getResponseBinder(requestBinder);

        String path = parseRidcString(responseBinder.getLocal("filePath"), String.class);

        DataResultSet fileInfoResultSet = responseBinder.getResultSet("FileInfo");
        List<Field> customFields = getCustomFieldList(fileInfoResultSet);
        DataObject fileInfo = fileInfoResultSet.getRows().get(0);

        Link link = constructLink(
                fileInfo, customFields, path, responseBinder, RevisionSource.FLD_INFO_fileinfo, getAllDocTypesMapping(wccInstanceName), wccInstanceName);

        return link;
    }

    /**
     * Runs a folder browse through FolderManager.Query with FLD_BROWSE. Depending on
     * maxChildFolderCount, it returns either a single mixed page of files and folders, or a page
     * of files plus a separate list of child folders.
     */
    private void performBrowseChildrenQuery(DocumentQuery documentQuery) {
        assert documentQuery != null;
        assert documentQuery.getMode() == DocumentQuery.Mode.BROWSE_CHILDREN;

        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
        // The quoted user name is computed only when a filter needs it; otherwise it stays null
        // and is never used.
        String usernameLiteral = (
                (documentQuery.isAuthoredByMeFilter() || documentQuery.isCheckedOutByMeFilter()) ? 
                    UqlExpressionBuilder.quoteLiteral(WccContext.getWccSession().getUsernameForWccInstance(wccInstance)) : null
        );

        FolderManager.Query.Service service = FolderManager.Query.Service.FLD_BROWSE;
        int maxChildFolderCount = documentQuery.getMaxChildFolderCount();
        
        // A maxChildFolderCount of 0 selects a combined browse of files and folders:
        boolean combinedBrowse = (maxChildFolderCount == 0);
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
            // Search text becomes a substring match on file names and on folder names. The text is
            // quoted as a UQL literal, so its characters are matched literally.
            filesFilter.and("fFileName <substring> " + searchTextLiteral);
            foldersFilter.and("fFolderName <substring> " + searchTextLiteral);
        }

        DocumentQuery.ListFilter browseListFilter = documentQuery.getBrowseListFilter();

        if (documentQuery.isAuthoredByMeFilter()) {
            // Authored-by-me matches files by author and folders by owner. Folders of type "soft"
            // are excluded from the folder side.
            filesFilter.and("dDocAuthor <matches> " + usernameLiteral);
            foldersFilter.and("fOwner <matches> " + usernameLiteral);
            foldersFilter.and("<not> fFolderType <matches> " + UqlExpressionBuilder.quoteLiteral("soft"));
        }

        boolean checkedoutFilter = documentQuery.isCheckedOutByMeFilter();
        if (checkedoutFilter) {
            // Checked-out-by-me only narrows files; folders are not filtered by it.
            filesFilter.and("dCheckoutUser <matches> " + usernameLiteral);
        }

        boolean favoritedFilter = documentQuery.isFavoritedByMeFilter();
        boolean followedFilter = documentQuery.isFollowedByMeFilter();

        // These hold because validateQuery rejects forms and additional expressions in browse mode
        // and clears its facets.
        assert documentQuery.getAdvancedSearchForm() == null;
        assert documentQuery.getAdditionalSearchExpressions().size() == 0;
        assert documentQuery.getFacets().size() == 0;

        DocumentQuery.SortField combinedSortField = documentQuery.getSortField();
        SortDirection combinedSortDirection = documentQuery.getSortDirection();

        DocumentQuery.SortField filesSortField = documentQuery.getSortField();
        SortDirection filesSortDirection = documentQuery.getSortDirection();

        String filesFilterQuery = filesFilter.toString();
        s_Logger.log(Level.FINER, "filesFilterQuery: ", new Object[]{filesFilterQuery});
        String foldersFilterQuery = foldersFilter.toString();
        s_Logger.log(Level.FINER, "foldersFilterQuery: ", new Object[]{foldersFilterQuery});

        FolderManager.Query query = new FolderManager.Query();
        query.wccInstance = wccInstance;
        query.service = service;

        query.guid = folderGUID;

        // Child folders always start at the first one; the item offset pages only files, or the
        // combined list.
        query.foldersOffset = 0;
        query.foldersMaxCount = maxChildFolderCount;

        query.filesOffset = filesOffset;
        query.filesMaxCount = filesMaxCount;
        query.filesFilterQuery = filesFilterQuery;
        query.filesIsFavoritedFilter = favoritedFilter;
        query.filesIsFollowedFilter = followedFilter;

        // Sort settings are sent only as a pair; with either part missing, the browse uses the
        // server's default order.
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

        query.executeQuery();

        assert (combinedBrowse && query.items != null) || (!combinedBrowse && query.files != null);

        if (combinedBrowse) {
            UnmodifiableArrayList<AbstractItem> items = query.items;
            Long hitCount = query.itemsHitCount;
            // With no server count and a short page, the total is known. Example: offset 40, page
            // size 20 and 7 items returned give a hit count of 47. A full page leaves the count
            // null, meaning unknown.
            if (hitCount == null && items.size() < combinedMaxCount) {
                hitCount = (long) combinedOffset + (long) items.size();
            }

            documentQuery.setItems(items);
            documentQuery.setItemCount(items.size());
            documentQuery.setHitCount(hitCount);
        } else {
            UnmodifiableArrayList<Link> links = query.files;
            Long hitCount = query.filesHitCount;
            if (hitCount == null && links.size() < filesMaxCount) {
                hitCount = (long) filesOffset + (long) links.size();
            }

            documentQuery.setLinks(links);
            documentQuery.setItemCount(links.size());
            documentQuery.setHitCount(hitCount);

            UnmodifiableArrayList<Folder> childFolders;
            Long childFolderHitCount;

            // Zero, which means a combined browse, or a negative count yields an empty folder list
            // and no folder count.
            if (maxChildFolderCount > 0) {
                childFolders = query.folders;
                childFolderHitCount = query.foldersHitCount;
            } else {
                // Child folders not requested:
                childFolders = UnmodifiableArrayList.emptyList();
                childFolderHitCount = null;
            }

            documentQuery.setChildFolders(childFolders);
            documentQuery.setChildFolderHitCount(childFolderHitCount);
        }

        // Propagate the over-max-accounts condition to the query
        if (query.isUserOverMaxAccounts) {
            // Only ever set to true here, so a flag that is already set on the query is never
            // cleared.
            documentQuery.setUserOverMaxAccountsForQuery(true);
        }
    }

    /**
     * Runs a search through GET_SEARCH_RESULTS, or through the workflow in-queue list for the
     * content-in-workflow library without search text. It wraps each hit as a link, derives the
     * hit count, rebuilds facets while keeping active constraints, and adds child folders for
     * ordinary folder searches.
     */
    private void performSearchDescendantsQuery(DocumentQuery documentQuery) {
        assert documentQuery != null;
        assert documentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS;

        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
        String wccInstanceName = wccInstance.getName();

        Folder folder = documentQuery.getFolder();
        String folderGUID = (folder == null ? null : folder.getFFolderGUID());

        DataBinder requestBinder = createRequestBinder(wccInstance, "GET_SEARCH_RESULTS");
        // The query's offset is zero-based. Example: offset 0 is sent as StartRow 1, and offset 20
        // as StartRow 21.
        requestBinder.putLocal("StartRow", toRidcString(documentQuery.getItemOffset() + 1));  // Note: 1-based
        requestBinder.putLocal("ResultCount", toRidcString(documentQuery.getMaxItemCount()));
        requestBinder.putLocal("SearchQueryFormat", "Universal");
        requestBinder.putLocal("blFieldTypes", "drillDownDisplayValue key");
        requestBinder.putLocal("doMarkFavorites", "1");

        String queryText = documentQuery.getSearchText();
        // Need to determine library that is being queried in order to make a decision
        // whether the folder descendant search needs to be performed for any children
        // of the library or not.
        boolean noChildFolders = false;
        // Set only for the content-in-workflow library. When its search text is absent, the
        // in-queue service replaces the search service below.
        boolean workflowListing = false;

        // Each known system library fills Repository and QueryText itself and never shows child
        // folders; every other target gets the generic folder and facet query.
        if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID)) {
            buildCheckedOutContentSystemLibraryRequestBinder(documentQuery, requestBinder);
            noChildFolders = true;
        } else if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID)) {
            buildExpiredContentSystemLibraryRequestBinder(documentQuery, requestBinder);
            noChildFolders = true;
        } else if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID)) {
            buildWorkInProgressSystemLibraryRequestBinder(documentQuery, requestBinder);
            noChildFolders = true;
        } else if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID)) {
            // With no search text, nothing is built here, because GET_SEARCH_RESULTS will not be
            // sent for this library.
            if (queryText != null) {
                buildContentInWorkflowSystemLibraryRequestBinder(documentQuery, requestBinder);
            }
            workflowListing = true;
            noChildFolders = true;
        } else {
            buildSearchDescendantsRequestBinder(documentQuery, requestBinder);
        }

        DocumentQuery.SortField sortField = documentQuery.getSortField();
        SortDirection sortDirection = documentQuery.getSortDirection();

        if (sortField != null && sortDirection != null) {
            requestBinder.putLocal("SortField", toRidcString(sortField.getName()));
            requestBinder.putLocal("SortOrder", toRidcString(sortDirection.toServiceString()));
        }

        DataBinder responseBinder = null;
        DataResultSet resultSet = null;
        // The in-queue service takes its own paging and sort parameter names. The search binder
        // prepared above is left unsent in this case.
        if (workflowListing && queryText == null) {
            DataBinder wfInQueueRequestBinder = createRequestBinder(wccInstance, "GET_WORKFLOW_INQUEUE_LIST_EX");
            wfInQueueRequestBinder.putLocal("doMarkFavorites", "1");
            wfInQueueRequestBinder.putLocal("StartRow", toRidcString(documentQuery.getItemOffset() + 1));  // Note: 1-based
            wfInQueueRequestBinder.putLocal("ResultCount", toRidcString(documentQuery.getMaxItemCount()));
            if (sortField != null && sortDirection != null) {
                wfInQueueRequestBinder.putLocal("wfSortField", toRidcString(sortField.getName()));
                wfInQueueRequestBinder.putLocal("wfSortOrder", toRidcString(sortDirection.toServiceString()));
            }
            responseBinder = getResponseBinder(wfInQueueRequestBinder);
            resultSet = responseBinder.getResultSet("WorkflowInQueue");
        } else {
            responseBinder = getResponseBinder(requestBinder);
            resultSet = responseBinder.getResultSet("SearchResults");
        }

        // The result set must be present; a missing one ends in a NullPointerException inside
        // getCustomFieldList.
        List<Field> customFields = getCustomFieldList(resultSet);
        List<DataObject> rows = resultSet.getRows();
        ArrayList<Link> links = new ArrayList<Link>(rows.size());

        // Labels are fetched once for the whole page rather than for every row.
        Map<String, String> allDocTypesDisplayMapping = getAllDocTypesMapping(wccInstanceName);

        for (DataObject row : rows) {
            // This source takes the file size from VaultFileSize and builds a Workflow when the
            // row carries dWfID.
            Revision revision = constructRevision(row, customFields, responseBinder, wccInstanceName, RevisionSource.GET_SEARCH_RESULTS_searchresults, allDocTypesDisplayMapping);
            Link link = getWrapperLink(revision, folderGUID); // TODO: Instead, extract actual item properties rather than those of latest revision
            links.add(link);
        }

        DataResultSet esr = responseBinder.getResultSet("EnterpriseSearchResults");
        List<DataObject> esrRows = (esr == null ? null : esr.getRows());

        // The count is taken first from a single-row EnterpriseSearchResults, then from the local
        // TotalRows. If neither is there, it is inferred from a short page as in the browse path.
        Long hitCount = 
            esrRows != null && esrRows.size() == 1 ? parseRidcString((String) esrRows.get(0).get("TotalRows"), Long.class) : null;
        if (hitCount == null) {
            s_Logger.log(Level.FINE, "DocumentManager#performSearchDescendantsQuery: unable to get TotalRows from EnterpriseSearchResults", new Object[]{});
            hitCount = parseRidcString(responseBinder.getLocal("TotalRows"), Long.class);
        }

        if (hitCount == null && links.size() < documentQuery.getMaxItemCount()) {
            hitCount = (long) documentQuery.getItemOffset() + (long) links.size();
        }

        // The list is wrapped so the links handed to the query cannot be changed.
        links = UnmodifiableArrayList.wrap(links);

        documentQuery.setLinks(links);
        documentQuery.setItemCount(links.size());
        documentQuery.setHitCount(hitCount);

        // A LinkedHashMap keeps the server's facet order. Facets that exist only because of an
        // active constraint are added after the server's facets.
        Map<String, DocumentQuery.Facet> newFacets = new LinkedHashMap<String, DocumentQuery.Facet>();

        DataResultSet rsFacets = responseBinder.getResultSet("SearchResultNavigation");
        if (rsFacets != null) {
            ConfigurationManager configMgr = ConfigurationManager.getInstance();

            for (DataObject doFacet : rsFacets.getRows()) {
                String facetName = (String) doFacet.get("drillDownFieldName");
                // As with sort fields, the configured standard label wins over the server's
                // drill-down display value.
                String facetDisplayName = configMgr.getStandardFieldDisplayLabel(wccInstance, facetName);
                if (facetDisplayName == null)
                    facetDisplayName = (String) doFacet.get("drillDownDisplayValue");
                DocumentQuery.Facet placeHolderFacet = new DocumentQuery.Facet(
                        facetName,
                        facetDisplayName);

                newFacets.put(placeHolderFacet.getName(), placeHolderFacet);
            }
        }

        // Active constraints from the previous query are carried over with a count of 0, creating
        // the facet if the server no longer returned it, so the user still sees what is being
        // filtered.
        for (DocumentQuery.Facet facet : documentQuery.getFacets()) {
            DocumentQuery.Facet newFacet = newFacets.get(facet.getName());

            for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
                if (facetValue.isConstraint()) {
                    if (newFacet == null) {
                        newFacet = new DocumentQuery.Facet(facet.getName(), facet.getDisplayName());
                        newFacets.put(newFacet.getName(), newFacet);
                    }

                    DocumentQuery.FacetValue newFacetValue = new DocumentQuery.FacetValue(
                            newFacet,
                            facetValue.getValue(),
                            facetValue.getDisplayName(),
                            0,
                            true);

                    newFacet.getFacetValues().add(newFacetValue);
                }
            }
        }

        if (rsFacets != null) {
            for (DataObject doFacet : rsFacets.getRows()) {
                String facetName = (String) doFacet.get("drillDownFieldName");

                // Values for each facet come from a result set named after it. Example: the facet
                // dDocType reads "SearchResultNavigationdDocType".
                DataResultSet rsFacetValue = responseBinder.getResultSet("SearchResultNavigation" + facetName);
                if (rsFacetValue != null) {
                    DocumentQuery.Facet facet = newFacets.get(facetName);
                    assert facet != null;

                    List<DocumentQuery.FacetValue> facetValues = facet.getFacetValues();

                    for (DataObject doFacetValue : rsFacetValue.getRows()) {
                        String facetValueValue = (String) doFacetValue.get("drillDownOptionValue");
                        String facetValueDisplayName = (String) doFacetValue.get("drillDownModifier");
                        // A value without a modifier is shown by its raw value.
                        if (facetValueDisplayName == null || facetValueDisplayName.length() == 0)
                            facetValueDisplayName = facetValueValue;
                        Integer facetValueCount = parseRidcString((String) doFacetValue.get("count"), Integer.class);

                        DocumentQuery.FacetValue facetValue = new DocumentQuery.FacetValue(
                                facet,
                                facetValueValue,
                                facetValueDisplayName,
                                facetValueCount,
                                false);

                        // remove returns true when an equal value was carried over. The server's
                        // value then replaces it, keeping the constraint flag but taking the real
                        // count.
                        facetValue.setConstraint(facetValues.remove(facetValue));

                        facetValues.add(facetValue);
                    }
                }
            }
        }

        // The query's own list is cleared and refilled, so any reference a caller holds to it sees
        // the new facets.
        documentQuery.getFacets().clear();

        for (DocumentQuery.Facet facet : newFacets.values()) {
            List<DocumentQuery.FacetValue> facetValues = facet.getFacetValues();
            int facetValueCount = facetValues.size();

            // A facet is dropped when it has no values, or when its only value is empty and not a
            // constraint. Example: a single "" value with count 12 is dropped, while a single
            // constrained value is kept.
            boolean discard = false;
            if (facetValueCount == 0) {
                discard = true;
            } else if (facetValueCount == 1) {
                DocumentQuery.FacetValue facetValue = facetValues.get(0);
                String facetValueValue = facetValue.getValue();
                boolean constraint = facetValue.isConstraint();

                discard = !constraint && (facetValueValue == null || facetValueValue.length() == 0);
            }

            if (!discard) {
                documentQuery.getFacets().add(facet);
            }
        }

        int maxChildFolderCount = documentQuery.getMaxChildFolderCount();
        ArrayList<Folder> childFolders;
        Long childFolderHitCount;

        // Child folders are only listed for an ordinary search under a folder, and only when some
        // are requested. They come from a ChildFolderQuery with the same cache age.
        if (!noChildFolders && maxChildFolderCount > 0 && folderGUID != null) {
            ChildFolderQuery childFolderQuery = new ChildFolderQuery();
            childFolderQuery.setWccInstanceNames(new String[]{wccInstanceName});
            childFolderQuery.setItemOffset(0);
            childFolderQuery.setMaxItemCount(maxChildFolderCount);
            childFolderQuery.setCacheMaxAge(documentQuery.getCacheMaxAge());
            childFolderQuery.setFFolderGUID(folderGUID);

            childFolders = childFolderQuery.getFolders();
            childFolderHitCount = childFolderQuery.getHitCount();
        } else {
            // Child folders not requested, no folder, or system library:
            childFolders = null;
            childFolderHitCount = null;
        }

        childFolders = UnmodifiableArrayList.wrap(childFolders);
        documentQuery.setChildFolders(childFolders);
        documentQuery.setChildFolderHitCount(childFolderHitCount);

        // over max accounts warning
        DataResultSet csUserAlerts = responseBinder.getResultSet("USER_ALERTS");
        if (csUserAlerts != null) {
            List<DataObject> alerts = csUserAlerts.getRows();
            for (DataObject alert : alerts) {
                // The over-max-accounts warning is recognized by an alert message that contains
                // both text fragments.
                if (((String) alert.get("alertMsg")).indexOf("csAlertTooManySecurityAttributes") != -1 && ((String) alert.get("alertMsg")).indexOf("Accounts") != -1) {
                    documentQuery.setUserOverMaxAccountsForQuery(true);
                    break;
                }
            }
        }
    }

    /**
     * The checked-out library searches the CheckInList repository. The query text stays empty
     * unless only the user's own checkouts are wanted.
     */
    private void buildCheckedOutContentSystemLibraryRequestBinder(DocumentQuery documentQuery, DataBinder requestBinder) {
        assert documentQuery != null;
        assert requestBinder != null;

        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());

        String usernameLiteral = UqlExpressionBuilder.quoteLiteral(WccContext.getWccSession().getUsernameForWccInstance(wccInstance));

        String queryText =
                documentQuery.isCheckedOutByMeFilter() ?
                "dCheckoutUser <matches> " + usernameLiteral : "";

        requestBinder.putLocal("Repository", "CheckInList");
        requestBinder.putLocal("QueryText", queryText);
    }

    /**
     * Maps the expiration date to the ExpiredContent repository. Null or MIN_VALUE means all
     * already expired, and MAX_VALUE means all upcoming. A real date compares against the current
     * time: a past date selects items that expired since then, and a future date selects items
     * expiring up to then.
     */
    private void buildExpiredContentSystemLibraryRequestBinder(DocumentQuery documentQuery, DataBinder requestBinder) {
        assert documentQuery != null;
        assert requestBinder != null;

        requestBinder.putLocal("Repository", "ExpiredContent");

        Long expirationDate = documentQuery.getExpirationDate();
        if (expirationDate == null || expirationDate == Long.MIN_VALUE) {
            requestBinder.putLocal("isExpiredQuery", "1"); // already expired
            requestBinder.putLocal("QueryText", "");
        } else if (expirationDate == Long.MAX_VALUE) {
            requestBinder.putLocal("isExpiredQuery", "0"); // upcoming expiration
            requestBinder.putLocal("QueryText", "");
        } else {
            // Example: a date one week ago gives isExpiredQuery=1 with dOutDate on or after that
            // day, meaning items that expired during the last week.
            if (expirationDate <= System.currentTimeMillis()) {
                requestBinder.putLocal("isExpiredQuery", "1"); // past the specified expiration date
                requestBinder.putLocal("QueryText",
                        "dOutDate >= " + UqlExpressionBuilder.quoteLiteral(toRidcString(new Timestamp(expirationDate))));
            } else {
                requestBinder.putLocal("isExpiredQuery", "0"); // before the specified expiration date
                requestBinder.putLocal("QueryText",
                        "dOutDate <= " + UqlExpressionBuilder.quoteLiteral(toRidcString(new Timestamp(expirationDate))));
            }
        }
    }

    /**
     * The work-in-progress library searches the WorkInProgress repository, optionally limited to
     * documents the user authored.
     */
    private void buildWorkInProgressSystemLibraryRequestBinder(DocumentQuery documentQuery, DataBinder requestBinder) {
        assert documentQuery != null;
        assert requestBinder != null;

        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());

        String usernameLiteral = UqlExpressionBuilder.quoteLiteral(WccContext.getWccSession().getUsernameForWccInstance(wccInstance));

        String queryText =
                documentQuery.isAuthoredByMeFilter() ?
                "dDocAuthor <matches> " + usernameLiteral : "";

        requestBinder.putLocal("Repository", "WorkInProgress");
        requestBinder.putLocal("QueryText", queryText);
    }

    /**
     * Searches the WorkflowContent repository with the search cache off. The query can narrow by
     * workflow name and by the search text, which is matched as a substring of either dDocName or
     * dOriginalName.
     */
    private void buildContentInWorkflowSystemLibraryRequestBinder(DocumentQuery documentQuery, DataBinder requestBinder) {
        assert documentQuery != null;
        assert requestBinder != null;

        requestBinder.putLocal("Repository", "WorkflowContent");
        requestBinder.putLocal("UseSearchCache", "0");

        if (documentQuery.isAssignedToMeFilter()) {
            requestBinder.putLocal("isUserQueue", "1");
        }

        final UqlExpressionBuilder queryText = new UqlExpressionBuilder();

        final String workflowName = documentQuery.getWorkflowNameFilter();
        if (workflowName != null) {
            queryText.and("dWfName <matches> " + UqlExpressionBuilder.quoteLiteral(workflowName));
        }

        final String searchText = documentQuery.getSearchText();
        if (searchText != null) {
            final String quotedSearchText = UqlExpressionBuilder.quoteLiteral(searchText);
            // Example: workflow "Review" and text "plan" give dWfName matching 'Review', combined
            // with a substring match of 'plan' on either the content ID or the file name.
            queryText.and("dDocName <substring> " + quotedSearchText + " <or> dOriginalName <substring> " + quotedSearchText);
        }

        requestBinder.putLocal("QueryText", queryText.toString());
    }

    /**
     * A generic search sends the combined query text, the facet filter and the optional favorites
     * and follows flags.
     */
    private void buildSearchDescendantsRequestBinder(DocumentQuery documentQuery, DataBinder requestBinder) {
        assert documentQuery != null;
        assert requestBinder != null;

        String queryText = getQueryText(documentQuery);
        String queryFilter = getQueryFilter(documentQuery);
        if (documentQuery.isFavoritedByMeFilter())
            requestBinder.putLocal("filterFavorites", "1");
        if (documentQuery.isFollowedByMeFilter())
            requestBinder.putLocal("filterFollows", "1");

        s_Logger.log(Level.FINER, "QueryText: ", new Object[]{queryText});
        s_Logger.log(Level.FINER, "QueryFilter: ", new Object[]{queryFilter});

        requestBinder.putLocal("QueryText", queryText);
        requestBinder.putLocal("QueryFilter", queryFilter);
    }

    /**
     * Builds the UQL query text for generic searches and saved query folders by ANDing the folder
     * scope, the search text, authored-by-me, the advanced form and each additional expression.
     */
    private String getQueryText(DocumentQuery documentQuery) {
        assert documentQuery != null;

        WccInstance wccInstance = getWccInstance(documentQuery.getWccInstanceNames());
        UqlExpressionBuilder queryText = new UqlExpressionBuilder();

        Folder folder = documentQuery.getFolder();
        String folderGUID = (folder == null ? null : folder.getFFolderGUID());
        if (folderGUID != null) {
            String s = UqlExpressionBuilder.quoteLiteral(folderGUID);
            // A library is matched by xLibraryGUID, while an ordinary folder matches any item that
            // has the folder among its xParentFolders, so the search covers the whole subtree.
            if (folder.isLibrary()) {
                queryText.and("xLibraryGUID <matches> " + s);
            } else {
                queryText.and("xParentFolders <contains> " + s);
            }
        }

        String searchText = documentQuery.getSearchText();
        if (searchText != null) {
            String s = toRidcString(searchText);
            // Search text is wrapped as a quick-search clause and is not quoted as a literal, so
            // the server interprets its words.
            queryText.and("<qsch>" + s + "</qsch>");
        }

        if (documentQuery.isAuthoredByMeFilter()) {
            String usernameLiteral = UqlExpressionBuilder.quoteLiteral(WccContext.getWccSession().getUsernameForWccInstance(wccInstance));
            queryText.and("dDocAuthor <matches> " + usernameLiteral);
        }

        // validateQuery only allows this filter in the checked-out library, whose builder does not
        // call this method.
        assert !documentQuery.isCheckedOutByMeFilter(); // Only applies to the checked-out content library (CheckInList)

        Form advancedSearchForm = documentQuery.getAdvancedSearchForm();
        if (advancedSearchForm != null) {
            queryText.and(advancedSearchForm.getUqlExpression(null));
        }

        for (DocumentQuery.AdditionalSearchExpression additionalSearchExpression : documentQuery.getAdditionalSearchExpressions()) {
            queryText.and(additionalSearchExpression.getUqlExpression());
        }

        return queryText.toString();
    }

    /**
     * ANDs one exact-match clause per active facet value. Example: constraints on dDocType
     * 'Document' and dSecurityGroup 'Public' give both clauses joined by AND.
     */
    private String getQueryFilter(DocumentQuery documentQuery) {
        assert documentQuery != null;

        UqlExpressionBuilder queryFilter = new UqlExpressionBuilder();

        for (DocumentQuery.Facet facet : documentQuery.getFacets()) {
            for (DocumentQuery.FacetValue facetValue : facet.getFacetValues()) {
                if (facetValue.isConstraint()) {
                    String s = UqlExpressionBuilder.quoteLiteral(facetValue.getValue());
                    queryFilter.and(facet.getName() + " <matches> " + s);
                }
            }
        }

        return queryFilter.toString();
    }

    /**
     * True when the revision itself is trashed, or when any entry in a history of at least two
     * revisions is trashed.
     */
    private boolean isAnyRevisionsTrashed(Revision fullRevision) {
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
     * Returns the trashed history entry with the largest dRevisionID, or null if none is trashed.
     * The scan stops early when the current best has a dRevisionID of 0 or less.
     */
    private Revision getLatestAvailableTrashedRevision(Revision fullRevision) {
        assert fullRevision != null;
        Revision latestRev = null;
        List<Revision> allRevisions = fullRevision.getRevisionHistory();
        if (allRevisions != null && !allRevisions.isEmpty()) {
            for (Revision currRev : allRevisions) {
                if (currRev.isTrashed()) {
                    if (latestRev == null) {
                        latestRev = currRev;
                    } else {
                        if (latestRev.getDRevisionID() > 0) {
                            if (currRev.getDRevisionID() > latestRev.getDRevisionID()) {
                                latestRev = currRev;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    continue;
                }
            }
        }
        return latestRev;
    }

    private String getAllDocTypesDisplayMapCacheKey(String wccInstanceName) {
        assert wccInstanceName != null;
        // Example: the instance "main" gives the key "AllDocTypesDisplayMapping.main".
        return "AllDocTypesDisplayMapping." + wccInstanceName;
    }

    /**
     * Reads the document-type options of the search display fields with the session user's context
     * and maps each dOption to its dDescription, in server order. The map is empty when the
     * options result set is absent.
     */
    private Map<String, String> fetchAllDocTypesMap(String wccInstanceName) {

        String docType = null;
        String docTypeDispVal = null;
        final Map<String, String> allDocTypesDisplayMap = new LinkedHashMap<String, String>();

        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
        WccServiceInvoker serviceInvoker = WccServiceInvoker.getGlobalInstance();
        WccSession wccSession = WccContext.getWccSession();
        IdcContext idcContext = wccSession.getIdcContext(wccInstance);

        DataBinder requestBinder = serviceInvoker.createRequestBinder(wccInstance, "GET_DISPLAY_FIELDS");
        requestBinder.putLocal("dpAction", "Search");
        DataBinder responseBinder = serviceInvoker.getResponseBinder(requestBinder, idcContext);

        DataResultSet docTypesRs = responseBinder.getResultSet("dDocType.options");
        if (docTypesRs != null) {
            for (DataObject row : docTypesRs.getRows()) {
                docType = WccServiceInvoker.parseRidcString((String) row.get("dOption"), String.class);
                docTypeDispVal = WccServiceInvoker.parseRidcString((String) row.get("dDescription"), String.class);
                allDocTypesDisplayMap.put(docType, docTypeDispVal);
            }
        } 

        return allDocTypesDisplayMap;
    }

    /**
     * Names which service and result set a row came from. constructRevision uses it to decide what
     * to read: DOC_INFO_doc_info adds renditions, history and folder details, search results read
     * VaultFileSize, and restore-popup rows skip custom fields.
     */
    enum RevisionSource {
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
        FLD_RESTORE_REVISION_POPUP_revisions
    }

    static Revision constructRevision(
            DataObject row,
            List<Field> customFields,
            DataBinder responseBinder,
            String wccInstanceName,
            RevisionSource revisionSource,
            Map<String, String> docTypeLabelsMap) {
        assert row != null;
        assert customFields != null;
        assert responseBinder != null;
        assert wccInstanceName != null;
        assert revisionSource != null;

        // Public entry point; revisions built through it are always read-only.
        return constructRevision(row, customFields, responseBinder, wccInstanceName, revisionSource, docTypeLabelsMap, true);
    }

    /**
     * Builds a Revision from one row. It always copies the standard d* and f* columns and the
     * custom fields, and for a full DOC_INFO response also adds availability, history,
     * attachments, renditions, workflow and trash-aware folder details. With readOnly false, the
     * caller can still add properties.
     */
    private static Revision constructRevision(
            DataObject row,
            List<Field> customFields,
            DataBinder responseBinder,
            String wccInstanceName,
            RevisionSource revisionSource,
            Map<String, String> docTypeLabelsMap,
            boolean readOnly) {
        assert row != null;
        assert customFields != null;
        assert responseBinder != null;
        assert wccInstanceName != null;
        assert revisionSource != null;

        Revision revision = new Revision();

        HashMap<String, Serializable> properties = new HashMap<String, Serializable>();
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
        // Search results hold the file size in VaultFileSize, and may hold workflow columns, which
        // are read from the row itself.
        if (revisionSource == RevisionSource.GET_SEARCH_RESULTS_searchresults) {
            properties.put("dFileSize", parseRidcString((String) row.get("VaultFileSize"), Long.class));

            // construct a workflow from the search results data
            if (row.containsKey("dWfID")) {
                Workflow wkfl = WorkflowManager.getInstance().constructWorkflow(wccInstanceName, row, row);
                ((HashMap) properties).put("Workflow", wkfl); 
            }
        } else {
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
        // Rows from the restore popup never receive custom fields, even when the list passed in
        // holds some.
        if (revisionSource != RevisionSource.FLD_RESTORE_REVISION_POPUP_revisions) {
            for (Field field : customFields) {
                String name = field.getName();
                Field.Type type = field.getType();
                putCustomProperty(properties, name, row, type);
            }
        }

        // Only a full DOC_INFO response carries the extra result sets read below. History rows use
        // their own source, so this branch does not recurse.
        if (revisionSource == RevisionSource.DOC_INFO_doc_info) {
            DataObject localData = responseBinder.getLocalData();

            // The owner file path from local data becomes the path of the owner link built further
            // down.
            String ownerFilePath = putProperty(properties, "ownerFilePath", localData, String.class);

            Boolean isDamVideo = false;
            // DAM video is detected by xDamConversionType equal to "video"; for such content the
            // web rendition is ignored everywhere below.
            if (row.containsKey("xDamConversionType")) {
                if ("video".equals(parseRidcString((String) row.get("xDamConversionType"), String.class))) {
                    isDamVideo = true;
                }
            }

            Set<String> availableAttachments = new HashSet<String>();
            DataResultSet riResultSet = responseBinder.getResultSet("RENDITIONS_INFO");
            if (riResultSet != null) {
                boolean nativeFileAvailable = false;
                boolean webViewableAvailable = false;
                boolean thumbnailImageAvailable = false;

                // For each flag, the last matching row decides its value. Example: an available
                // "rendition:T" followed by an unavailable "rendition:P" leaves the thumbnail flag
                // false.
                for (DataObject riRow : riResultSet.getRows()) {
                    String rendition = parseRidcString((String) riRow.get("rendition"), String.class);
                    boolean isExtRendition = parseRidcString((String) riRow.get("isExtRendition"), Boolean.class);
                    boolean available = parseRidcString((String) riRow.get("isAvailable"), Boolean.class);

                    if (available) {
                        availableAttachments.add(rendition);
                    }

                    if ("primary".equals(rendition)) {
                        nativeFileAvailable = available;
                    } else if ("web".equals(rendition) && !isDamVideo) { // The web rendition is ignored for DAM video.
                        webViewableAvailable = available;
                    } else if ("rendition:T".equals(rendition)
                            || "rendition:G".equals(rendition) || "rendition:P".equals(rendition)) {
                        thumbnailImageAvailable = available;
                    }
                }

                // The three flags are set only when RENDITIONS_INFO exists; otherwise they are
                // absent rather than false.
                properties.put("nativeFileAvailable", nativeFileAvailable);
                properties.put("webViewableAvailable", webViewableAvailable);
                properties.put("thumbnailImageAvailable", thumbnailImageAvailable);
            }
            putProperty(properties, "IpmViewerURL", localData, String.class);
            putProperty(properties, "dPrivilege", localData, Long.class);

            // REVISION_HISTORY must be present in a DOC_INFO response. Each row becomes a
            // read-only Revision, and the list is wrapped as unmodifiable.
            DataResultSet rhResultSet = responseBinder.getResultSet("REVISION_HISTORY");
            List<Field> rhCustomFields = getCustomFieldList(rhResultSet);
            List<DataObject> rhRows = rhResultSet.getRows();
            ArrayList<Revision> rhRevisions = new ArrayList<Revision>(rhRows.size());

            for (DataObject rhRow : rhRows) {
                Revision rhRevision = constructRevision(
                        rhRow, rhCustomFields, responseBinder, wccInstanceName, RevisionSource.DOC_INFO_revision_history, docTypeLabelsMap);
                rhRevisions.add(rhRevision);
            }

            rhRevisions = UnmodifiableArrayList.wrap(rhRevisions);
            properties.put("RevisionHistory", rhRevisions);

            // The manifest lists extra renditions. Their availability comes from the set built
            // from RENDITIONS_INFO above, which is why that set is filled first.
            DataResultSet ars = responseBinder.getResultSet("manifest");
            if (ars != null) {
                List<DataObject> aRows = ars.getRows();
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
                    // The web rendition is left out of the list for DAM video, matching the web
                    // flag that was skipped earlier.
                    if (isDamVideo && "web".equals(rendition.getRendType())) { 
                        // The web rendition is not returned for DAM video.
                        continue;
                    }
                    renditions.add(rendition);
                }

                renditions = UnmodifiableArrayList.wrap(renditions);
                properties.put("Renditions", renditions);
            }

            DataResultSet wfi = responseBinder.getResultSet("WF_INFO");
            if (wfi != null) {
                List<DataObject> rows = wfi.getRows();
                // WF_INFO holds one row when the document is in a workflow. The local data
                // supplies the rest of the workflow's values.
                assert rows.size() == 1;

                Workflow wkfl = WorkflowManager.getInstance().constructWorkflow(wccInstanceName, rows.get(0), localData);
                ((HashMap) properties).put("Workflow", wkfl);
            }

            boolean isTrashedRevDetected = false;
            boolean nonTrashedRevDetected = false;
            DataObject latestRevFileInfo = null;
            DataObject latestTrashedRevFileInfo = null;

            DataResultSet fileInfoResultSet = responseBinder.getResultSet("FileInfo");
            // With no FileInfo, the document is not filed, and the folder fields are stored
            // explicitly as null, overriding anything read from the main row.
            if (fileInfoResultSet == null) {
                //  if no FileInfo, there is no file located in a folder
                properties.put("fParentGUID", null);
                properties.put("fInhibitPropagation", null);
                properties.put("fFileGUID", null);
            } else {
                boolean isPresentRevisionTrashed = false;
                List<DataObject> rows = fileInfoResultSet.getRows();
                if (rows.size() > 0) {

                    Long currRevID = 0L;
                    Long currRevIdNum = 0L;
                    Long latestRevIdNum = 0L;
                    Long presentRevID = (Long) properties.get("dRevisionID");
                    String currRevIdStr = null;
                    String activeFileGUID = null;
                    String trashedFileGUID = null;
                    boolean isPerRowRevisionInTrash = false;
                    // A FileInfo row counts as trashed only when fIsInTrash is set and its parent
                    // equals the user's own trash folder, compared ignoring case.
                    WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
                    String binderTrashFolderGUID = null;
                    String computedTrashFolderGUID = FolderManager.getInstance().getUserTrashFolderGuid(wccInstance);
                    for (DataObject fileInfoRow : rows) {

                        // These two are overwritten by every row, so their final values come from
                        // the last FileInfo row.
                        putProperty(properties, "fInhibitPropagation", fileInfoRow, Long.class);
                        putProperty(properties, "fFileGUID", fileInfoRow, String.class);
                        currRevIdStr = (String) fileInfoRow.get("dRevisionID");
                        assert !StringUtils.isNullOrEmpty(currRevIdStr);
                        currRevIdNum = parseRidcString(currRevIdStr, Long.class);
                        isPerRowRevisionInTrash = parseRidcString((String) fileInfoRow.get("fIsInTrash"), Boolean.class);
                        binderTrashFolderGUID = parseRidcString((String) fileInfoRow.get("fParentGUID"), String.class);
                        binderTrashFolderGUID = StringUtils.trimAndNormalizeEmptyToNull(binderTrashFolderGUID);
                        // The trashed row kept is replaced when a later row's dRevisionID is
                        // larger than latestRevIdNum. Its file GUID becomes the trashed item GUID
                        // the first time one is found.
                        if (isPerRowRevisionInTrash) {
                            if (computedTrashFolderGUID.equalsIgnoreCase(binderTrashFolderGUID)) {
                                if (latestTrashedRevFileInfo == null) {
                                    latestTrashedRevFileInfo = fileInfoRow;
                                    latestRevIdNum = parseRidcString((String) latestTrashedRevFileInfo.get("dRevisionID"), Long.class);
                                    isTrashedRevDetected = true;
                                } else if (currRevIdNum > latestRevIdNum) {
                                    latestTrashedRevFileInfo = fileInfoRow;
                                    latestRevIdNum = parseRidcString((String) latestTrashedRevFileInfo.get("dRevisionID"), Long.class);
                                    isTrashedRevDetected = true;
                                }
                                // The revision being built counts as trashed when the kept trashed
                                // row carries its own dRevisionID, and that ID is positive.
                                if (!isPresentRevisionTrashed) {
                                    currRevID = parseRidcString((String) latestTrashedRevFileInfo.get("dRevisionID"), Long.class);
                                    if (presentRevID.equals(currRevID) && currRevID > 0) {
                                        isPresentRevisionTrashed = true;
                                    }
                                }
                                if (StringUtils.isNullOrEmpty(trashedFileGUID)) {
                                    trashedFileGUID = parseRidcString((String) latestTrashedRevFileInfo.get("fFileGUID"), String.class);
                                }
                            }

                        } else {
                            if (latestRevFileInfo == null) {
                                latestRevFileInfo = fileInfoRow;
                                latestRevIdNum = parseRidcString((String) latestRevFileInfo.get("dRevisionID"), Long.class);
                                nonTrashedRevDetected = true;
                            } else if (currRevIdNum > latestRevIdNum) {
                                latestRevFileInfo = fileInfoRow;
                                latestRevIdNum = parseRidcString((String) latestRevFileInfo.get("dRevisionID"), Long.class);
                                nonTrashedRevDetected = true;
                            }
                            // The active file GUID is taken from the non-trashed row currently
                            // kept; it is used when the present revision turns out to be trashed.
                            activeFileGUID = parseRidcString((String) latestRevFileInfo.get("fFileGUID"), String.class); 
                        }
                    }


                    // When every row is trashed, the trashed row takes the place of the latest
                    // row, so the folder fields below always have a source.
                    if (isTrashedRevDetected && !nonTrashedRevDetected) {
                        latestRevFileInfo = latestTrashedRevFileInfo;
                    }
                    assert latestRevFileInfo != null;

                    // Folder fields from the chosen FileInfo row override the values read earlier
                    // from the main row.
                    putProperty(properties, "fIsFavorite", latestRevFileInfo, Boolean.class);
                    putProperty(properties, "fParentGUID", latestRevFileInfo, String.class);
                    putProperty(properties, "fIsInTrash", latestRevFileInfo, Boolean.class);

                    putProperty(properties, "fApplication", latestRevFileInfo, String.class);
                    putProperty(properties, "fRealItemGUID", latestRevFileInfo, String.class);

                    if (isTrashedRevDetected) {
                        if (!StringUtils.isNullOrEmpty(trashedFileGUID)) {
                            properties.put("fTrashedItemGUID", trashedFileGUID);
                        }
                    }

                    Link ownerLink = null;
                    // The owner link points at the trashed item when this revision is the trashed
                    // one, or when building restore-popup rows that have trash entries; otherwise
                    // it points at the live item.
                    if (isPresentRevisionTrashed ||
                            (revisionSource == RevisionSource.FLD_RESTORE_REVISION_POPUP_revisions && isTrashedRevDetected)) {
                        ownerLink = DocumentManager.constructLink(latestTrashedRevFileInfo, ownerFilePath, revision, wccInstanceName);
                    } else {
                        ownerLink = DocumentManager.constructLink(latestRevFileInfo, ownerFilePath, revision, wccInstanceName);
                    }
                    ((HashMap) properties).put("OwnerLink", ownerLink);

                    // A trashed present revision is marked as such, and is given the active item's
                    // GUID as its real item when the row provided none.
                    if (isPresentRevisionTrashed) {
                        properties.put("fIsInTrash", Boolean.TRUE);
                        properties.put("fApplication", "framework.trash");
                        if (!properties.containsKey("fRealItemGUID")) {
                            if (!StringUtils.isNullOrEmpty(activeFileGUID)) {
                                properties.put("fRealItemGUID", activeFileGUID);
                            }
                        }
                    }

                    // The history entry with the trashed row's revision ID receives that row's
                    // folder and trash fields, so the history shows which revision sits in the
                    // trash.
                    if (latestTrashedRevFileInfo != null) {
                        String trashedRevIDstr = (String) latestTrashedRevFileInfo.get("dRevisionID");
                        assert !StringUtils.isNullOrEmpty(trashedRevIDstr);
                        Long trashedRevIDnum = parseRidcString(trashedRevIDstr, Long.class);
                        List<Revision> revHistoryList = (List<Revision>) properties.get("RevisionHistory");
                        Revision currRev = null;
                        HashMap<String, Serializable> trashedRevPropsMap = null;
                        for (Iterator<Revision> itrRevisions = revHistoryList.iterator(); itrRevisions.hasNext();) {
                            currRev = itrRevisions.next();
                            if (currRev.getDRevisionID().equals(trashedRevIDnum)) {
                                trashedRevPropsMap = new HashMap<String, Serializable>(currRev.getProperties());
                                putProperty(trashedRevPropsMap, "fIsFavorite", latestTrashedRevFileInfo, Boolean.class);
                                putProperty(trashedRevPropsMap, "fParentGUID", latestTrashedRevFileInfo, String.class);
                                putProperty(trashedRevPropsMap, "fIsInTrash", latestTrashedRevFileInfo, Boolean.class);
                                putProperty(trashedRevPropsMap, "fApplication", latestTrashedRevFileInfo, String.class);
                                putProperty(trashedRevPropsMap, "fRealItemGUID", latestTrashedRevFileInfo, String.class);
                                if (isTrashedRevDetected) {
                                    if (!StringUtils.isNullOrEmpty(trashedFileGUID)) {
                                        trashedRevPropsMap.put("fTrashedItemGUID", trashedFileGUID);
                                    }
                                }
                                currRev.patchProperties(trashedRevPropsMap);
                                break;
                            }
                        }
                    }
                }

            }
        }

        // The localized type label is added only when both the map and the document type are
        // present and the label is not empty; otherwise dDocTypeLabel is absent.
        if (docTypeLabelsMap != null && !docTypeLabelsMap.isEmpty()) {
            String docType = (String) properties.get("dDocType");
            if (docType != null && !docType.isEmpty()) {
                String docTypeLabel = (String) docTypeLabelsMap.get(docType);
                if (docTypeLabel != null && !docTypeLabel.isEmpty()) {
                    properties.put("dDocTypeLabel", docTypeLabel);
                }
            }
        }
        // Properties are set last. The owner link and the renditions already refer to this same
        // Revision object, so they see the full properties once this line has run.
        revision.setProperties(wccInstanceName, properties, readOnly);

        return revision;
    }

    
    /*
     * Builds a Rendition from a row of the Renditions result set.
     */
    private static Rendition constructRendition(String wccInstanceName,
                              DataObject row,
                              Revision revision,
                              Set<String> availableAttachments) {
        // Builds a read-only Rendition from one row and links it back to its revision.
        assert wccInstanceName != null;
        assert row != null;
        assert availableAttachments != null;

        Map<String, Serializable> properties = new HashMap<String, Serializable>();
        final String rendName = putProperty(properties, "rendName", row, String.class);
        putProperty(properties, "rendDescription", row, String.class);

        final String rendType = putProperty(properties, "rendType", row, String.class);
        
        putProperty(properties, "rendUrl", row, String.class);
        putProperty(properties, "rendFormat", row, String.class);
        putProperty(properties, "rendFileSize", row, String.class);
        putProperty(properties, "rendImgDimensions", row, String.class);
        putProperty(properties, "rendImgResolution", row, String.class);
        putProperty(properties, "rendVidFrameRate", row, String.class);
        putProperty(properties, "rendVidDuration", row, String.class);
        putProperty(properties, "rendVidBitrate", row, String.class);
        putProperty(properties, "rendParams", row, String.class);
       
        ((Map) properties).put("revision", revision);

        // Availability is keyed differently by type: "primary" and "web" are looked up by type,
        // "metadata" by "indexData", and anything else by rendition name. Example: a thumbnail
        // named "rendition:T" is available when that name is in the set.
        Boolean isAvailable = false;
        if("primary".equals(rendType) || "web".equals(rendType)) {
            isAvailable = availableAttachments.contains(rendType);
        } else if ("metadata".equals(rendType)) {
            isAvailable = availableAttachments.contains("indexData");     
        } else {
            isAvailable = availableAttachments.contains(rendName);
        }
        properties.put("available", isAvailable);

        Rendition rendition = new Rendition();
        rendition.setProperties(wccInstanceName, properties, true);

        return rendition;
    }

    /**
     * Returns the largest dID among the revision and its history, or the revision's own dID when
     * there is no history. Example: own dID 102 with history 101 and 103 gives 103.
     */
    public static BigInteger fetchLatestRevisionDID(Revision revision) {
        ArrayList<Revision> revisions = revision.getRevisionHistory();
        BigInteger maxDID = revision.getDID();

        if (revisions != null) {
            for (Revision r : revisions) {
                maxDID = maxDID.max(r.getDID());
            }
        }
        return maxDID;
    } 
}
