/*
 * Backs the search bar: it keeps one query object per kind of listing, records which one is
 * active, and rebuilds the filters shown under the bar from that query's state. UI handlers
 * (search text submission, folder links, filter apply and remove, saved-search dialogs) change the
 * active query and then call handleQueryChanged, which passes this bean and the bar component to
 * the Controller. executeQuery runs the active query and replaces every Filter and FilterGroup
 * with fresh ones, because each Filter fixes its applied and available flags when it is built. The
 * search text component is not held here but in SearchBarBackingBean, keyed by this instance. Text
 * pushed before that component is bound waits in m_DeferredSearchText until getRefresher applies
 * it.
 */
package oracle.wcc.adf.vc.search;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.output.RichSpacer;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.AbstractQuery;
import oracle.wcc.adf.model.AssetQuery;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.FavoriteQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.FolderQuery;
import oracle.wcc.adf.model.InstantSearchResultQuery;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.LibraryQuery;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.Workflow;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.vc.DocumentsBean;
import oracle.wcc.adf.vc.DynamicFormBean;
import oracle.wcc.adf.vc.ElFunctions;
import oracle.wcc.adf.vc.FolderPickerBean;
import oracle.wcc.adf.vc.MainBean;
import oracle.wcc.adf.vc.PathInfoBean;
import oracle.wcc.adf.vc.PersonalizationBean;
import oracle.wcc.adf.vc.TaskFlowBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.lov.FolderLovBean;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.DynamicFormBundle;
import oracle.wcc.adf.vc.resource.SearchBarBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;

import org.apache.commons.lang.StringEscapeUtils;

// Backing bean for the search bar: holds the active query, its filters and the saved search state.
public class SearchBarBean implements Serializable
{
    // Logger for this class.
    private static final WccLogger s_Logger = WccLogger.getLogger();

    // Capabilities required to update a saved search.
    private static final Set<CapabilitiesManager.Capability> s_UpdateSavedSearchCapabilitiesRequired = Collections.unmodifiableSet(Collections.singleton(CapabilitiesManager.Capability.UPDATE_METADATA));

    // Types of query the search bar can perform.
    public static enum QueryType
    {
        /**
         * PACKAGED_SEARCH_QUERY has no query object of its own. executeQuery never runs anything
         * for it, the search-text switches have no case for it, and the search button description
         * is the empty string for it.
         */
        DOCUMENT_QUERY, LIBRARY_QUERY, FOLDER_QUERY, FAVORITE_QUERY, ASSET_QUERY, PACKAGED_SEARCH_QUERY
    }

    // Valid style modes.
    public static enum Style
    {
        /**
         * Never stored: getStyle works it out again on each call from the query type, the document
         * query mode and the folder. It chooses between the plain and the "_alt" icon sets, and
         * between description keys, for most filters.
         */
        BROWSE, SEARCH
    }
    
    // Controller for the domain-specific aspects of this component.
    private final Controller m_Controller;

    // The DynamicFormBean instance used for advanced search forms.
    private final DynamicFormBean m_DynamicFormBean;

    // Whether the UI element(s) associated with this component are read-only.
    private final boolean m_ReadOnly;

    // The type of query that is active for this component.
    private QueryType m_QueryType;

    // The various query components for the types of queries that we can perform.
    private final DocumentQuery           m_DocumentQuery;
    private final LibraryQuery            m_LibraryQuery;
    private final FolderQuery             m_FolderQuery;
    private final FavoriteQuery           m_FavoriteQuery;
    private final AssetQuery              m_AssetQuery;
    /**
     * Kept apart from m_DocumentQuery so that type-ahead suggestions never overwrite the main
     * results. refreshInstantSearchResults rewrites all of its settings on every call, and
     * resetQuery never touches it.
     */
    private final InstantSearchResultQuery m_InstantSearchResultQuery;

    // The currently-applied filters across all filter groups.
    private ArrayList<Filter> m_AppliedFilters;

    // The current set of filter groups.
    private ArrayList<FilterGroup> m_FilterGroups;

    // The query folder most recently entered, if it may be updated.
    private Folder m_CurrentQueryFolder;

    // Temporary state associated with save search popup:

    // The name typed by the user for the new saved search.
    private String m_SaveSearchName;

    // The description typed by the user for the new saved search.
    private String m_SaveSearchDescription;

    // A folder picker instance representing the save search location.
    private FolderPickerBean m_SaveSearchLocation;

    // Search text whose application to the search text field is deferred until the field is bound.
    private String m_DeferredSearchText;

    // Constructs a new SearchBarBean instance.
    // searchBarBeanExpression is the expression clients can use to bind back to this instance.
    // readOnly is whether the UI elements associated with this component are read-only.
    public SearchBarBean(Controller controller, String searchBarBeanExpression, boolean readOnly)
    {
        // Sanity check public method parameters.
        if (controller == null)
            throw new NullPointerException("controller");
        // readOnly needs no check because it is a primitive. Only the controller and the
        // expression can be missing, and both are needed right away: the controller for every
        // handleQueryChanged call, the expression for the form bean binding below.
        if (searchBarBeanExpression == null)
            throw new NullPointerException("searchBarBeanExpression");

        s_Logger.log(Level.FINE, "constructor");

        // Keep track of the controller.
        m_Controller = controller;

        // Create the DynamicFormBean for use with advanced search forms.
        m_DynamicFormBean = new DynamicFormBean();
        // Points the form bean back at this instance's getDynamicFormBean property. Example: the
        // expression "sbb" becomes "sbb.dynamicFormBean".
        m_DynamicFormBean.setDynamicFormBeanExpression(searchBarBeanExpression + ".dynamicFormBean");

        // Keep track of whether the UI elements associated with this component are read-only.
        m_ReadOnly = readOnly;

        // Configure the query type.
        m_QueryType = QueryType.DOCUMENT_QUERY;

        // Instantiate each of the query components and configure any static state that does not change.
        PersonalizationBean pb = PersonalizationBean.getCurrentInstance();

        // Each query's page size is read once, here, from the user's personalization. resetQuery
        // resets offsets, counts and criteria but leaves these maximum item counts as they are.
        m_DocumentQuery = new DocumentQuery();
        m_DocumentQuery.setMaxItemCount(pb.getDocumentsContextPageSize());

        m_LibraryQuery = new LibraryQuery();
        m_LibraryQuery.setMaxItemCount(pb.getLibrariesContextPageSize());

        m_FolderQuery = new FolderQuery();
        m_FolderQuery.setMaxItemCount(pb.getFoldersContextPageSize());

        m_FavoriteQuery = new FavoriteQuery();
        m_FavoriteQuery.setMaxItemCount(pb.getFavoritesContextPageSize());

        m_AssetQuery = new AssetQuery();
        m_AssetQuery.setMaxItemCount(pb.getAssetsContextPageSize());

	    m_InstantSearchResultQuery = new InstantSearchResultQuery();
	    m_InstantSearchResultQuery.setMaxItemCount(5); //Fetch a max of 5 items

        // Initialize the filters.
        m_AppliedFilters = new ArrayList(0);
        // Both lists start empty rather than null, so getFilterGroupCount, getAppliedFilters and
        // isFilterButtonEnabled work before the first executeQuery. Until then the filter button
        // stays disabled because there are no groups.
        m_FilterGroups = new ArrayList(0);

        // Initialize the current query folder.
        m_CurrentQueryFolder = null;

        // Initialize the save search state.
        m_SaveSearchName = null;
        m_SaveSearchDescription = null;
        m_SaveSearchLocation = null;

        // Initialize the deferred search text.
        m_DeferredSearchText = null;
    }

    // Returns the currently-selected query type.
    public QueryType getQueryType()
    {
        return m_QueryType;
    }

    // Returns the active style.
    public Style getStyle()
    {
        // If we are querying for packaged saved searches, or for documents in search-descendants mode outside a
        // system library, then we display in search mode. Otherwise, we display in browse mode.
        boolean b = (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY)
            || ((m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) &&
               ((getFolder() == null) || !getFolder().isInSystemLibrary()));
        // Example: a document query in SEARCH_DESCENDANTS mode with no folder gives SEARCH. The
        // same mode with a folder inside a system library gives BROWSE. A LIBRARY_QUERY always
        // gives BROWSE, and a packaged search always gives SEARCH.
        return b ? Style.SEARCH : Style.BROWSE;
    }

    // Sets the query type.
    public void setQueryType(QueryType queryType)
    {
        // Sanity check public method parameters.
        if (queryType == null)
            throw new NullPointerException("queryType");
        // Every current QueryType constant passes this test, so in practice only null is rejected.
        // A constant added to the enum must also be listed here before it can be selected.
        if ((queryType != QueryType.DOCUMENT_QUERY) &&
            (queryType != QueryType.LIBRARY_QUERY) &&
            (queryType != QueryType.FOLDER_QUERY) &&
            (queryType != QueryType.FAVORITE_QUERY) &&
            (queryType != QueryType.ASSET_QUERY) &&
            (queryType != QueryType.PACKAGED_SEARCH_QUERY))
        {
            throw new IllegalArgumentException("Invalid query type: " + queryType);
        }

        // If the query type has changed, then we need to take action:
        // - Change the query type
        // - Reset the state of any query classes to an initial state
        if (queryType != m_QueryType)
        {
            // Setting the type it already has does nothing, so the folder, filters and search text
            // survive. Callers that need a clean document query also call resetQuery themselves,
            // as enterQueryFolder and navigateToFolder do. A real change also clears
            // m_CurrentQueryFolder and the bound search text field through resetQuery.
            m_QueryType = queryType;
            resetQuery();
        }
    }

    // Reset all of the query objects to an initial state.
    public void resetQuery()
    {
        // The public reset always clears the bound search text field too. performSearch calls the
        // private variant with false instead, so the text the user has just typed is applied to
        // the new query type rather than wiped.
        resetQuery(true);
    }

    // Returns the folder that is the basis of the query, or null if the active query is not a document query.
    public Folder getFolder()
    {
        // If the active query is a document query, then we return the folder constraint on that document query. Otherwise, we return null.
        return (m_QueryType == QueryType.DOCUMENT_QUERY) ? m_DocumentQuery.getFolder() : null;
    }

    // Sets the folder that is the basis of the query. Only allowed for document queries.
    public void setFolder(Folder folder)
    {
        // If the active query is not a document query, then we cannot set a folder.
        if (m_QueryType != QueryType.DOCUMENT_QUERY)
            throw new IllegalStateException(m_QueryType + " prohibits folder constraint");

        // Get the existing folder GUID, then apply the folder to the DocumentQuery.
        String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
        // The previous GUID has to be captured before setFolder replaces the folder. The mode and
        // the system-library filters below are applied only when the folder really changes.
        Folder existingFolder = m_DocumentQuery.getFolder();
        String existingFolderGUID = (existingFolder == null) ? null : existingFolder.getFFolderGUID();
        // The folder is stored even when it is the same as before. The change test then treats two
        // null GUIDs as equal through the reference check and otherwise compares the GUID text, so
        // setting the same folder again keeps the current mode and filters.
        m_DocumentQuery.setFolder(folder);

        // If the folder has changed, then there is some additional adjustments to be made
        if ((folderGUID != existingFolderGUID) || ((folderGUID != null) && !folderGUID.equals(existingFolderGUID)))
        {
            // If the folder is null or in a system library, then search descendants. Otherwise, browse the folder's children.
            if ((folder == null) || folder.isInSystemLibrary())
                m_DocumentQuery.setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
            else
                m_DocumentQuery.setMode(DocumentQuery.Mode.BROWSE_CHILDREN);

            // If the new folder is the Checked-Out Content folder, then apply a Checked-Out By Me filter
            if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID))
                m_DocumentQuery.setCheckedOutByMeFilter(true);

            // If the new folder is the Work in Progress folder, then apply an Authored By Me filter
            if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID))
                m_DocumentQuery.setAuthoredByMeFilter(true);

            // If the new folder is the Content in Workflow folder, then apply an Assigned to Me filter if the WccInstance supports such a filter
            if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID))
            {
                // folder is non-null here because its GUID matched the Content in Workflow
                // constant. Assigned-to-me follows the instance's workflow-in-queue setting, so
                // instances that lack that support never get the filter switched on.
                WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
                boolean assignedToMeAllowed = ConfigurationManager.getInstance().isWorkflowInQueueEnabled(wccInstance);
                m_DocumentQuery.setAssignedToMeFilter(assignedToMeAllowed);
                m_DocumentQuery.setWorkflowNameFilter(null);
                // The workflow name filter and the instance's workflow session cache are cleared
                // on entering this library, before addContentInWorkflowFilterGroups lists the
                // active workflows again. Like the checked-out and authored filters above, these
                // are only switched on here and never off: they are cleared through resetQuery,
                // which every navigation path in this class calls before setFolder.
                WorkflowManager.getInstance().invalidateWorkflowSessionCache(wccInstance);
            }
        }
    }

    // Returns true if it is legal to set the search scope to SEARCH_DESCENDANTS of the current active folder;
    // otherwise, returns false.
    public boolean isSearchDescandantsAllowed()
    {
        // Example: a plain folder inside a library is allowed only if the folder's instance
        // enables folder-descendant queries. A shortcut, query folder, retention folder or cloud
        // folder is refused whatever the configuration says. No folder, or any library, is always
        // allowed for a document query.
        boolean allowed;

        // If we are not performing a document query, then we're done; searching descendants is always disallowed. Otherwise, the answer depends on the configuration of the WCC
        // instance to which the currently-selected folder belongs.
        Folder folder = m_DocumentQuery.getFolder();
        // The folder is read from m_DocumentQuery even while another query type is active. The
        // query-type test in the same expression still makes the answer false in that case.
        allowed = (m_QueryType == QueryType.DOCUMENT_QUERY) && ((folder == null) || (!folder.isShortcut() && !folder.isQueryFolder() && !folder.isRetentionFolder() && !folder.isCloudFolder()));
        if (allowed)
        {
            // Without a folder, and for all libraries, including Enterprise Libraries, these queries are enabled.
            if ((folder == null) || folder.isLibrary())
                allowed = true;
            else
            {
                // Only ordinary folders that are not libraries reach the configuration manager,
                // and they do so through the instance named by the folder itself.
                WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
                allowed = ConfigurationManager.getInstance().isFolderDescendantsQueryEnabled(wccInstance);
            }
        }

        // We're done
        return allowed;
    }

    // Enter the context for a query folder. After this call, getQueryType() returns QueryType.DOCUMENT_QUERY.
    // queryFolder identifies the query folder to enter.
    // queryFolder must not be a shortcut and must be a query folder. Otherwise an exception is thrown.
    public void enterQueryFolder(Folder queryFolder)
    {
        // When the partialReset flag is false, it indicates that the current contents of the document query should be wiped clean.
        enterQueryFolder(queryFolder, false);
    }

    // Enter the context for a query folder. Query folder parameters are extracted from the query folder and applied to the DocumentQuery.
    // When partialReset is true, only the result state of the document query is reset; otherwise the whole query is reset.
    // queryFolder identifies the query folder to enter.
    // queryFolder must not be a shortcut and must be a query folder. Otherwise an exception is thrown.
    public void enterQueryFolder(Folder queryFolder, boolean partialReset)
    {
        // Sanity check public method parameters.
        if (queryFolder == null)
            throw new NullPointerException("queryFolder");
        // The checks run in order: null, then shortcut, then query folder. A shortcut is therefore
        // refused with the shortcut message before its query-folder status is looked at.
        if (queryFolder.isShortcut())
            throw new IllegalArgumentException("queryFolder must not be a shortcut");
        if (!queryFolder.isQueryFolder())
            throw new IllegalArgumentException("queryFolder must be a query folder");

        // Reset the state of the document query.
        if (partialReset)
        {
            // A partial reset keeps the folder, mode, search text and personal filters already in
            // m_DocumentQuery. It drops only paging, results and additional search expressions,
            // and the query folder's parameters are then merged on top of what remains.
            resetDocumentQueryForQueryFolder();
        }
        else
        {
            // setQueryType resets only when the type actually changes, so resetQuery is called as
            // well. This guarantees a clean document query, and a cleared search text field, even
            // when document queries were already active.
            setQueryType(QueryType.DOCUMENT_QUERY);
            resetQuery();
        }

        // Apply the query folder to the DocumentQuery
        DocumentManager.getInstance().mergeQueryFolderIntoDocumentQuery(queryFolder, m_DocumentQuery);

        // If the Query Folder is editable, then we remember it. Otherwise we don't remember it.
        CapabilitiesManager cm = CapabilitiesManager.getInstance();
        // Editability is judged by the UPDATE_METADATA capability alone. Only an editable folder
        // is remembered; that makes getCurrentQueryFolder non-null, and it is the folder that
        // handleUpdateSavedSearchAction writes back to.
        Map<String, Boolean> capabilities = cm.getCapabilities(Collections.singletonList(queryFolder), s_UpdateSavedSearchCapabilitiesRequired);
        // The capability map is keyed by the capability's string name. Its Boolean is unboxed
        // directly, so the capabilities manager is expected to return an entry for every
        // capability it is asked about.
        m_CurrentQueryFolder = capabilities.get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()) ? queryFolder : null;
    }

    // Returns the DocumentQuery instance, whether it is the active query object or not.
    public DocumentQuery getDocumentQuery()
    {
        // The getters hand out the live query objects. Callers that change them directly see the
        // effect on the next executeQuery, exactly as the filter handlers in this class do.
        return m_DocumentQuery;
    }

    // Returns the LibraryQuery instance, whether it is the active query object or not.
    public LibraryQuery getLibraryQuery()
    {
        return m_LibraryQuery;
    }

    // Returns the FolderQuery instance, whether it is the active query object or not.
    public FolderQuery getFolderQuery()
    {
        return m_FolderQuery;
    }

    // Returns the FavoriteQuery instance, whether it is the active query object or not.
    public FavoriteQuery getFavoriteQuery()
    {
        return m_FavoriteQuery;
    }

    // Returns the AssetQuery instance, whether it is the active query object or not.
    public AssetQuery getAssetQuery()
    {
        return m_AssetQuery;
    }

    // Executes the active query, adjusting additional state where necessary.
    public void executeQuery()
    {
        // The steps run in a fixed order. First the active query is chosen and prepared, then
        // saved-search context is cleared where needed, then the query runs with caching off.
        // After that every filter and group is rebuilt from the query state, the search text field
        // is synced, the bar is refreshed, and last the account-limit warning is issued.
        s_Logger.log(Level.FINE, "executeQuery " + m_QueryType);

        // Get the active query.
        Object o = null;
        // o stays null only for packaged searches. executeQuery is set to false both for those and
        // for document queries on folders that have no listing of their own.
        boolean executeQuery = true;
        switch (m_QueryType)
        {
            case DOCUMENT_QUERY:
                // If the active document query is for a shortcut, query folder, retention folder or cloud folder,
                // then we clear the results and don't actually execute the query.
                DocumentQuery documentQuery = getDocumentQuery();
                o = documentQuery;
                Folder folder = documentQuery.getFolder();
                // Folders in a system library are always searched with SEARCH_DESCENDANTS, even if
                // the mode was left at BROWSE_CHILDREN by some other path, such as a query folder
                // merge or a direct change to the DocumentQuery.
                if (folder != null && folder.isInSystemLibrary()) {
                    // If the active folder of the document query is in a system library, then the mode must be SEARCH_DESCENDANTS.
                    documentQuery.setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
                } else if (folder != null && (folder.isShortcut() || folder.isQueryFolder() || folder.isRetentionFolder() || folder.isCloudFolder())) {
                    // These folder kinds are not queried. Instead the mode is forced to
                    // BROWSE_CHILDREN and every result field is zeroed by hand, so results from
                    // the previously listed folder do not stay on screen. Counts become 0 here,
                    // whereas resetQuery sets them to null.
                    documentQuery.setMode(DocumentQuery.Mode.BROWSE_CHILDREN);
                    // Make sure the query is clean, since it is not performed.
                    documentQuery.setItems(UnmodifiableArrayList.emptyList());
                    documentQuery.setLinks(UnmodifiableArrayList.emptyList());
                    documentQuery.setItemCount(0);
                    documentQuery.setHitCount(0L);
                    documentQuery.setChildFolders(UnmodifiableArrayList.emptyList());
                    documentQuery.setChildFolderHitCount(0L);
  
                    executeQuery = false;
                }
                break;

            case LIBRARY_QUERY:
                o = getLibraryQuery();
                break;

            case FOLDER_QUERY:
                o = getFolderQuery();
                break;

            case FAVORITE_QUERY:
                o = getFavoriteQuery();
                break;

            case ASSET_QUERY:
                o = getAssetQuery();
                break;

            case PACKAGED_SEARCH_QUERY:
                // Packaged searches have no query object. The assert after the switch relies on
                // this being the only case that leaves o null.
                o = null;
                executeQuery = false;
                break;
        }
        assert (o != null) || (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY);

        // Under certain circumstances, we need to reset some context associated with the DocumentsBean.
        DocumentsBean docBean = DocumentsBean.getCurrentInstance();
        // Saved-search context is cleared whenever the results no longer come from a query folder:
        // in browse mode, in a descendant search that was not started from a query folder, or in
        // any non-document query. A descendant search with m_CurrentQueryFolder set keeps its
        // context, so that saved search can still be updated.
        switch (m_QueryType)
        {
            case DOCUMENT_QUERY:
                // If the document query is in browse-children mode or we're searching descendants outside the context of a queryfolder, then we need to reset the context.
                if (m_DocumentQuery.getMode() == DocumentQuery.Mode.BROWSE_CHILDREN)
                {
                    // Browsing also forgets the remembered query folder, so
                    // handleUpdateSavedSearchAction has no folder to write to until
                    // enterQueryFolder or a save sets one again.
                    resetCurrentQueryFolder();
                    docBean.resetSavedSearchSourceFolderContext();
                }
                else if ((m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) && (getCurrentQueryFolder() == null))
                {
                    docBean.resetSavedSearchSourceFolderContext();
                }
                break;

            case LIBRARY_QUERY:
            case FOLDER_QUERY:
            case FAVORITE_QUERY:
            case ASSET_QUERY:
                // PACKAGED_SEARCH_QUERY matches no case here, so both the current query folder and
                // the DocumentsBean saved-search context are left as they were.
                resetCurrentQueryFolder();
                docBean.resetSavedSearchSourceFolderContext();
                break;
        }

        // Execute the active query, ensuring that response caching is disabled.
        if (executeQuery)
        {
            ((AbstractQuery) o).setItemOffset(0);
            // The offset goes back to 0, so every explicit execution starts at the first page.
            // Cache max age is forced to 0 for this call only and restored in the finally block,
            // so a failing query still leaves the caller's cache setting in place. An exception
            // from the query propagates out of this method and skips the filter rebuild below.
            int oldCacheMaxAge = ((AbstractQuery) o).getCacheMaxAge();
            ((AbstractQuery) o).setCacheMaxAge(0);
            try
            {
                ((AbstractQuery) o).executeQuery();
            }
            finally
            {
                ((AbstractQuery) o).setCacheMaxAge(oldCacheMaxAge);
            }
        }

        // Create the containers for the rebuilt filters.
        FilterGroup appliedFilters = new FilterGroup(this, null, false);
        // The applied-filter container is a FilterGroup with no label only because every Filter
        // needs a group. It is never added to filterGroups, so the query-type, library, folder,
        // expiration and expression indicators appear only in the applied list.
        ArrayList<FilterGroup> filterGroups = new ArrayList<FilterGroup>();

        // Construct the applied filters.
        addQueryTypeFilter(appliedFilters);
        // The order of these calls is the display order of the applied list. Applied filters taken
        // from the groups are appended after them below.
        addLibraryFilter(appliedFilters);
        addFolderFilter(appliedFilters);
        addAppliedExpirationDateFilter(appliedFilters);
        addAdditionalSearchExpressionFilters(appliedFilters);

        // Create all of the filter groups.
        boolean authenticated = ADFContext.getCurrent().getSecurityContext().isAuthenticated();
        // Anonymous sessions get no system, library-type or content-in-workflow groups. The browse
        // list, expired content, facet and search form groups are built for everyone.
        addBrowseListFilterGroup(filterGroups);
        if (authenticated)
            addSystemFilterGroup(filterGroups);
        addExpiredContentFilterGroups(filterGroups);
        if (authenticated)
            addLibraryTypeFilterGroup(filterGroups);
        addFacetedNavigationFilterGroups(filterGroups);
        addSearchFormFilterGroup(filterGroups);
        if (authenticated)
            addContentInWorkflowFilterGroups(filterGroups);

        // Copy applied filters from the groups into the applied-filters list.
        for (FilterGroup filterGroup : filterGroups)
        {
            // An applied group filter ends up in two places, its group and the applied list, but
            // as the same Filter object, so both places run the same apply and remove handlers.
            for (Filter filter : filterGroup.getFilters())
            {
                if (filter.isApplied())
                    appliedFilters.getFilters().add(filter);
            }
        }

        // Expose the filters to the UI
        m_AppliedFilters = appliedFilters.getFilters();
        // Both lists are replaced outright, not merged. Any paging position kept in the old
        // groups, m_DisplayStartIndex, is lost after each execution.
        m_FilterGroups = filterGroups;

        // Get the new search text.
        String searchText = null;
        switch (m_QueryType)
        {
            case DOCUMENT_QUERY:  searchText = m_DocumentQuery.getSearchText();        break;
            case LIBRARY_QUERY:   searchText = m_LibraryQuery.getNameSubstringFilter(); break;
            case FOLDER_QUERY:    searchText = m_FolderQuery.getNameSubstringFilter();  break;
            case FAVORITE_QUERY:  searchText = m_FavoriteQuery.getNameSubstringFilter();break;
            case ASSET_QUERY:     searchText = m_AssetQuery.getSearchText();            break;
        }
        // Packaged searches, and queries whose text or name filter is null, clear the field.
        // Non-null text is left as the field already shows it.
        if (searchText == null)
        	resetItSearchTextValue();

        // PPR the search bar component.
        pprSearchBarComponent();
        // The account-limit check reads whatever state the query object holds, including a
        // document query that was not executed because its folder cannot be listed. The error is
        // shown to the user and logged under the same number.
        if ((o != null) && (((AbstractQuery) o).isUserOverMaxAccountsForQuery()))
        {
            // Too many accounts, notify the user.
            WccException exp = WccException.getException("14001");
            MessageUtils.addWccErrorMessage(exp);
            s_Logger.log("14001", exp);
        }

    }

    // Clears the current query folder, which is the query folder most recently entered.
    public void resetCurrentQueryFolder()
    {
        // executeQuery calls this when results no longer come from a saved search. From then on
        // handleUpdateSavedSearchAction has nothing to update until a query folder is entered or
        // saved again.
        m_CurrentQueryFolder = null;
    }

    // Returns the DynamicFormBean instance for advanced search forms.
    public DynamicFormBean getDynamicFormBean()
    {
        return m_DynamicFormBean;
    }

    // Returns the search text field bound for this instance, kept in SearchBarBackingBean, or null if none is bound.
    public RichInputText getItSearchText()
    {
        // Get the SearchBarBackingBean instance.
        SearchBarBackingBean sbbb = SearchBarBackingBean.getCurrentInstance();

        // Return the value stored in SearchBarBackingBean.
        RichInputText itSearchText = (RichInputText) sbbb.getItSearchTexts().get(this);
        // The component is looked up in SearchBarBackingBean's map under this bean instance, so
        // separate search bars each find their own field. null means no page has bound a field for
        // this instance yet, which updateItSearchTextValue and getRefresher both check for.
        return itSearchText;
    }

    // Stores the search text field bound for this instance in SearchBarBackingBean.
    public void setItSearchText(RichInputText itSearchText)
    {
        // Get the SearchBarBackingBean instance.
        SearchBarBackingBean sbbb = SearchBarBackingBean.getCurrentInstance();

        // Store the input value
        sbbb.getItSearchTexts().put(this, itSearchText);
    }

    // Returns the branded window title for the current folder.
    public String getWindowTitle()
    {
        // Get the current folder value
        Folder f = getFolder();
        // A missing folder gives a null name, and MainBean chooses the title for that case. This
        // covers global searches and every non-document query, since getFolder returns null for
        // those.
        String fFolderName = (f == null) ? null : f.getFFolderName();

        // Obtain the branded dynamic value
        return MainBean.getBrandedDynamicWindowTitle(fFolderName);
    }

    // Applies any deferred search text, hides the search text field and tells the client that the search bar has been rendered.
    public String getRefresher()
    {
        // Deferred application of the search text if the field was not bound before
        if (m_DeferredSearchText != null)
            updateItSearchTextValue(m_DeferredSearchText);

        // All of its work is side effects; the return value is always null. The field is collapsed
        // to width 0 and hidden here, and setSearchTextWidth is the server handler that later
        // takes a width from the client, writes it into the style and shows the field again unless
        // it is disabled.
        RichInputText itSearchText = getItSearchText();
        if (itSearchText != null)
        {
            // Reset the width of the search text field to zero and hide it.
            String s = itSearchText.getContentStyle();
            // Example: the content style "color:red; width:120px;" becomes "color:red;" and then
            // "color:red; width:0px;". Repeated calls therefore never pile up width entries,
            // although only a width entry preceded by a space and ending in "px;" is recognised.
            s = s.replaceAll(" width:[^;]*px;", "");
            s += " width:0px;";
            itSearchText.setContentStyle(s);
            itSearchText.setVisible(false);

            // JS method to invoke for the render initialization for this component.
            String windowTitle = getWindowTitle();
            // A null title becomes an empty string argument. Any other title is escaped, so quotes
            // or backslashes in a folder name cannot end the single-quoted JavaScript argument
            // early.
            if (windowTitle == null)
            {
                windowTitle = "";
            }
            else
            {
                // Escape the title for use in a JavaScript string literal.
                windowTitle = StringEscapeUtils.escapeJavaScript(windowTitle);
            }
            JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.handleRendered('" + itSearchText.getClientId() + "','" + windowTitle + "');");
        }

        return null;
    }

    // Returns the current set of applied filters.
    public List<Filter> getAppliedFilters()
    {
        return m_AppliedFilters;
    }

    // Returns the current set of filter groups.
    public List<FilterGroup> getFilterGroups()
    {
        return m_FilterGroups;
    }

    // Returns the number of groups in m_FilterGroups.
    public int getFilterGroupCount()
    {
        // Never null: the constructor and executeQuery always assign a list to m_FilterGroups.
        return m_FilterGroups.size();
    }

    // Returns true if the search text field is enabled; otherwise, returns false.
    public boolean isSearchTextEnabled()
    {
        boolean enabled = false;

        // The search text field must always be disabled when the search bar is read-only.
        if (!m_ReadOnly)
        {
            // If we are performing a document query, then we consult the folder to the query.
            if (m_QueryType == QueryType.DOCUMENT_QUERY)
            {
                Folder folder = m_DocumentQuery.getFolder();
                // Content in Workflow is the only system library that allows text search; anywhere
                // else the folder must be an ordinary folder. Because || binds more loosely than
                // &&, the GUID test alone is enough to enable the field. Example: Expired Content
                // gives false, a plain folder gives true, and no folder gives true.
                enabled = (folder == null) || (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folder.getFFolderGUID()) || !folder.isInSystemLibrary() && !folder.isShortcut() && !folder.isQueryFolder() && !folder.isRetentionFolder() && !folder.isCloudFolder());
            }
            else if (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY)
            {
                // Search text field is never enabled for packaged search queries.
                enabled = false;
            }
            // If we are performing a non-document query, then the text box is always available.
            else
                enabled = true;
        }

        // We're done.
        return enabled;
    }

    // Returns true if the filter button is enabled; otherwise, returns false.
    public boolean isFilterButtonEnabled()
    {
        // The filter button is only enabled if the search bar is not read-only and if
        // we have at least one filter group.
        return !m_ReadOnly && (m_FilterGroups.size() > 0);
    }

    // Returns the description for the search button.
    public String getSearchButtonDescription()
    {
        // Each key names a SearchBarBundle entry. For a packaged search description stays null and
        // no lookup happens, because the conditional that follows returns the empty string in that
        // case instead.
        String description = null;
        switch (m_QueryType)
        {
            case DOCUMENT_QUERY:  description = "SEARCH_FOR_DOCUMENTS";   break;
            case LIBRARY_QUERY:   description = "SEARCH_FOR_LIBRARIES";   break;
            case FOLDER_QUERY:    description = "SEARCH_FOR_FOLDERS";     break;
            case FAVORITE_QUERY:  description = "SEARCH_FOR_FAVORITES";   break;
            case ASSET_QUERY:     description = "SEARCH_FOR_ASSETS";      break;
        }

        // When the query type is packaged search query then the search button is disabled so the description can be an empty string.
        description = (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY) ? "" : LocalizationUtils.formatMessage(SearchBarBundle.class, description);
        return description;
    }

    // Returns true if the search button is enabled; otherwise, returns false.
    public boolean isSearchButtonEnabled()
    {
        // The search button is only enabled if the search text field is enabled.
        return isSearchTextEnabled();
    }

    // Returns whether we are specifically searching for expired content.
    public boolean isExpiredContent()
    {
        // Returns true if the active query is "Expired Content"; otherwise, returns false.
        Folder folder = getFolder();
        String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
        // Calling equals on the constant makes a null GUID, from no folder or from a non-document
        // query, simply give false.
        return FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID);
    }

    // Returns true if "Save Search" is enabled; otherwise, returns false.
    public boolean isSaveSearchEnabled()
    {
        // When "Save Search" is enabled, selecting "Save Search..." will result in the creation of a new query folder from the
        // current DocumentQuery.
        Folder folder = getFolder();
        // Uses the same folder exclusions as isSearchTextEnabled but also excludes every system
        // library, Content in Workflow included, and requires descendant search mode. Example: a
        // text search while browsing a plain folder cannot be saved until the query searches that
        // folder's descendants.
        return !m_ReadOnly && (m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) &&
               ((folder == null) || !folder.isInSystemLibrary() && !folder.isShortcut() && !folder.isQueryFolder() && !folder.isRetentionFolder() && !folder.isCloudFolder());
    }

    // Returns the query for instant search result
    public InstantSearchResultQuery getInstantSearchResultQuery()
    {
        // Exposed separately from the active query so the suggestion popup can bind to its
        // results. Its page size of 5 is fixed in the constructor.
        return m_InstantSearchResultQuery;
    }

    // Returns the current query folder.
    public Folder getCurrentQueryFolder()
    {
        // Non-null only after enterQueryFolder on a folder the user may update, or after a save or
        // update through the dialogs. resetQuery, executeQuery in browse or non-document modes,
        // and removing an additional search expression all clear it.
        return m_CurrentQueryFolder;
    }

    // Returns the name typed by the user for the new saved search.
    public String getSaveSearchName()
    {
        return m_SaveSearchName;
    }

    // Sets the name typed by the user for the new saved search.
    public void setSaveSearchName(String name)
    {
        m_SaveSearchName = name;
    }

    // Returns the description typed by the user for the new saved search.
    public String getSaveSearchDescription()
    {
        return m_SaveSearchDescription;
    }

    // Sets the description typed by the user for the new saved search.
    public void setSaveSearchDescription(String description)
    {
        m_SaveSearchDescription = description;
    }

    // Returns the location for the new saved search.
    public FolderPickerBean getSaveSearchLocation()
    {
        // null until handleSaveSearchPopupFetch runs and again after a cancel.
        // handleSaveSearchActionEvent dereferences it without a null check, so the fetch has to
        // come first.
        return m_SaveSearchLocation;
    }

    // Event handler for "Show Path" when hovering over a record.
    // event contains a single parameter, dID, identifying the record.
    // The path popup will show the path of that record.
    public void pathPopupMouseOver(ClientEvent event)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Construct a temporary AbstractItem instance with the specified dID value.
        BigInteger dID = new BigInteger((String) ((Map) event.getParameters()).get("dID"));
        // Only the id is set on this Revision. PathInfoBean receives this bare object to work out
        // the path it shows.
        Revision revision = new Revision();
        revision.setDID(dID);

        // Inform the PathInfo about this AbstractItem.
        PathInfoBean pathInfo = PathInfoBean.getCurrentInstance();
        pathInfo.setAbstractItem(revision);

        // PPR the path popup panel group, hidden until shown again, and show the path popup next to the source component.
        RichPanelGroupLayout pglpp = (RichPanelGroupLayout) JsfUtils.findComponentViaParent(event.getComponent(), "pglpp");
        // The panel goes out in the partial refresh already hidden. The client's showPathPopup
        // call is what reveals it next to the hovered element, so the server never renders it as
        // visible.
        pglpp.setVisible(false);
        AdfFacesContext.getCurrentInstance().addPartialTarget(pglpp);
        JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.showPathPopup('" + pglpp.getClientId() + "', '" + event.getComponent().getClientId() + "');");
    }

    // Event handler for "Show Path" when hovering over a folder.
    // event contains a single parameter, fFolderGUID, identifying the folder.
    // The path popup will show the path of that folder.
    public void pathPopupMouseOverForFolder(ClientEvent event)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Construct a temporary Folder instance with the specified fFolderGUID value.
        String fFolderGUID = (String) ((Map) event.getParameters()).get("fFolderGUID");
        // Mirrors pathPopupMouseOver but takes a folder GUID string, which needs no conversion.
        // Both handlers share the same pglpp lookup, hiding step and client call.
        Folder folder = new Folder();
        folder.setFFolderGUID(fFolderGUID);

        // Inform the PathInfo about this AbstractItem.
        PathInfoBean pathInfo = PathInfoBean.getCurrentInstance();
        pathInfo.setAbstractItem(folder);

        // PPR the path popup panel group, hidden until shown again, and show the path popup next to the source component.
        RichPanelGroupLayout pglpp = (RichPanelGroupLayout) JsfUtils.findComponentViaParent(event.getComponent(), "pglpp");
        pglpp.setVisible(false);
        AdfFacesContext.getCurrentInstance().addPartialTarget(pglpp);
        JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.showPathPopup('" + pglpp.getClientId() + "', '" + event.getComponent().getClientId() + "');");
    }

    // Applies the width sent by the client to the search text field and makes it visible unless disabled.
    public void setSearchTextWidth(ClientEvent event)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Get the latest width candidate and apply the new style.
        int width = (((Double) ((Map) event.getParameters()).get("width")).intValue());
        RichInputText itSearchText = getItSearchText();
        // Same width replacement as in getRefresher: the old width entry is removed before the new
        // one is appended, so the style keeps a single width.
        String s = itSearchText.getContentStyle();
        s = s.replaceAll(" width:[^;]*px;", "");
        s += " width:" + width + "px;";
        itSearchText.setContentStyle(s);

        // Make it visible from hiding
        itSearchText.setVisible(!itSearchText.isDisabled());

        // PPR the search text field so that the new width is applied.
        AdfFacesContext.getCurrentInstance().addPartialTarget(itSearchText);

        // Restore the global and guidance messages.
        GlobalMessageBean.getCurrentInstance().restoreMessage();
        GuidanceMessageBean.getCurrentInstance().restoreMessage();
    }

    // Executes the instant search query for the current search text and shows, hides or refreshes the instant search popup.
    public void refreshInstantSearchResults(ClientEvent event)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Flag to indicate if the document query is within the Content in Workflow library
        boolean withinContentInWorkflow = m_QueryType.equals(QueryType.DOCUMENT_QUERY) && m_DocumentQuery.getFolder() != null && m_DocumentQuery.getFolder().getFFolderGUID().equals(FolderManager.getContentInWorkflowSystemLibraryGuid());
        
        // Instant search is suppressed within the Content in Workflow library.
        if (!withinContentInWorkflow)
        {
            // Get the search text field.
            RichInputText itSearchText = getItSearchText();

            // Get the instant search popup and the spacer it is aligned to.
            RichPopup pInstantSearch = (RichPopup) itSearchText.findComponent("pInstantSearch");
            // Both components are found relative to the search text field. spEnd is the element
            // the popup is aligned after when it opens.
            RichSpacer spEnd = (RichSpacer) itSearchText.findComponent("spEnd");

            // Get the old and new visible states of the popup given via this event.
            boolean oldInstantSearchVisible = ((Boolean) ((Map) event.getParameters()).get("oldInstantSearchVisible")).booleanValue();
            // The client reports both the previous and the wanted visibility. The server only
            // narrows the wanted state to false when no suggestion kind is enabled, then
            // reconciles the two states below.
            boolean newInstantSearchVisible = ((Boolean) ((Map) event.getParameters()).get("newInstantSearchVisible")).booleanValue();

            // Get the latest search text to pass to InstantSearchResultQuery.
            String searchText = (String) itSearchText.getValue();

            // Determine which kinds of instant search are enabled:
            //   - RevisionSearch: document query in SEARCH_DESCENDANTS mode without other filters
            //   - LibrarySearch: document query without folder or other filters
            //   - FolderSearch: document query without other filters, or folder query without favorited or followed filters
            String folderConstraintGUID = null;
            // Every kind starts disabled. That is also what the library, favorite and asset cases
            // set explicitly, and what a packaged search gets by matching no case at all.
            boolean revisionSearch = false;
            boolean librarySearch = false;
            boolean folderSearch = false;

            switch (m_QueryType)
            {
                case DOCUMENT_QUERY:
                    // Determine whether a folder constraint or other filters are applied.
                    Folder folderConstraint = m_DocumentQuery.getFolder();
                    folderConstraintGUID = (folderConstraint == null) ? null : folderConstraint.getFFolderGUID();
                    boolean folderFilter = folderConstraintGUID != null;
                    // Any personal filter, an advanced form, additional expressions or the Content
                    // in Workflow folder counts as another filter. Example: a global search with
                    // Authored By Me on turns all three kinds off, so the popup does not open.
                    boolean otherFilters = (m_DocumentQuery.isAuthoredByMeFilter() || m_DocumentQuery.isCheckedOutByMeFilter() || m_DocumentQuery.isFavoritedByMeFilter() || m_DocumentQuery.isFollowedByMeFilter() || (m_DocumentQuery.getAdvancedSearchForm() != null) || (m_DocumentQuery.getAdditionalSearchExpressions().size() > 0) || FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderConstraintGUID));
                    if (!otherFilters)
                    {
                        // Also check if any Faceted Navigation filters are applied.
                        // If any of facet values are applied disable instant search.
                        FacetCheck: for (DocumentQuery.Facet facet : m_DocumentQuery.getFacets())
                        {
                            for (DocumentQuery.FacetValue facetValue : facet.getFacetValues())
                            {
                                // The labelled break stops at the first applied facet value, since
                                // one constraint is enough to turn suggestions off.
                                if (facetValue.isConstraint())
                                {
                                    otherFilters = true;
                                    break FacetCheck;
                                }
                            }
                        }
                    }
                    // Example: browsing a plain folder with no filters gives revisionSearch false
                    // because of browse mode, librarySearch false because a folder is set, and
                    // folderSearch true. A global search with no filters enables all three.
                    revisionSearch = (m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) && !otherFilters;
                    librarySearch = !folderFilter && !otherFilters;
                    folderSearch = !otherFilters;
                    break;

                case LIBRARY_QUERY:
                    // Always suppress suggestion pane
                    revisionSearch = false;
                    librarySearch = false;
                    folderSearch = false;
                    break;

                case FOLDER_QUERY:
                    // Only FolderSearch is used, unless other filters are applied
                    boolean otherFilters2 = m_FolderQuery.isFavoritedFilter() || m_FolderQuery.isFollowedFilter();
                    revisionSearch = false;
                    librarySearch = false;
                    folderSearch = !otherFilters2;
                    break;

                case FAVORITE_QUERY:
                    // Always suppress suggestion pane
                    revisionSearch = false;
                    librarySearch = false;
                    folderSearch = false;
                    break;

                case ASSET_QUERY:
                    // Always suppress suggestion pane
                    revisionSearch = false;
                    librarySearch = false;
                    folderSearch = false;
                    break;
            }
            // The folder constraint GUID stays null for every query type except document queries,
            // and folder shortcuts are always left out of suggestions.
            m_InstantSearchResultQuery.setFolderConstraintGUID(folderConstraintGUID);
            m_InstantSearchResultQuery.setRevisionSearch(revisionSearch);
            m_InstantSearchResultQuery.setFolderSearch(folderSearch);
            m_InstantSearchResultQuery.setIncludeFolderShortcuts(false);
            m_InstantSearchResultQuery.setLibrarySearch(librarySearch);
            // The suggestion query is executed whatever the flags say; only the popup's visibility
            // below depends on them.
            m_InstantSearchResultQuery.setSearchText(searchText);

            //Execute the query
            m_InstantSearchResultQuery.executeQuery(); 

            // The popup is only shown if some kind of instant search is enabled. Hide it if it becomes invisible,
            // show it if it becomes visible, and refresh its content if it stays visible.
            newInstantSearchVisible = newInstantSearchVisible && (revisionSearch || librarySearch || folderSearch) ;
            // Four cases from the old and new states. Visible to hidden hides the popup. Hidden to
            // visible opens it aligned after the end of spEnd. Visible to visible re-renders only
            // pglInstantSearch with the new results. Hidden to hidden does nothing on the server.
            if (oldInstantSearchVisible && !newInstantSearchVisible)
            {
                pInstantSearch.hide();
            }
            else if (!oldInstantSearchVisible && newInstantSearchVisible)
            {
                RichPopup.PopupHints hints= new RichPopup.PopupHints();
                hints.add(RichPopup.PopupHints.HintTypes.HINT_ALIGN_ID, spEnd.getClientId());
                hints.add(RichPopup.PopupHints.HintTypes.HINT_ALIGN, RichPopup.PopupHints.AlignTypes.ALIGN_AFTER_END);
                pInstantSearch.show(hints);
            }
            else if (oldInstantSearchVisible && newInstantSearchVisible)
            {
                // PPR the popup content to show the new results
                AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
                adfFacesContext.addPartialTarget(pInstantSearch.findComponent("pglInstantSearch"));
            }

            // Client-side cleanup after the refresh
            String itSearchTextClientId = itSearchText.getClientId();
            // The client script runs after every refresh, whichever branch above was taken, but
            // never inside the Content in Workflow library, where this whole block is skipped.
            JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.postRefreshInstantSearchResults('" + itSearchTextClientId + "')");
        }
    }

    // Invoked on search execution via UI controls.
    // Sets the search text in the active query to the search text field's value, signals the query change
    // and shows a contextual guidance message.
    public void performSearch(ClientEvent event)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Get the search text.
        RichInputText itSearchText = getItSearchText();
        String searchText = (String) itSearchText.getValue();

        // Check for a query type provided by the event.
        String s = (String) ((Map) event.getParameters()).get("queryType");
        // queryType arrives as the name of an enum constant. An unknown name makes valueOf throw
        // IllegalArgumentException, and a missing parameter keeps the current type.
        QueryType queryType = (s == null) ? m_QueryType : QueryType.valueOf(s);

        // If the query type has changed, then change it
        if (queryType != m_QueryType)
        {
            m_QueryType = queryType;
            // Unlike setQueryType, this resets with false, so the text just typed survives the
            // switch and is applied to the new query below. Example: typing "budget" and choosing
            // folders yields a FOLDER_QUERY with name filter "budget".
            resetQuery(false);
        }

        // Take the search text and apply it to the appropriate query.
        switch (m_QueryType)
        {
            // PACKAGED_SEARCH_QUERY has no place to store text, so the typed text is dropped for
            // it.
            case DOCUMENT_QUERY:  m_DocumentQuery.setSearchText(searchText);        break;
            case LIBRARY_QUERY:   m_LibraryQuery.setNameSubstringFilter(searchText); break;
            case FOLDER_QUERY:    m_FolderQuery.setNameSubstringFilter(searchText);  break;
            case FAVORITE_QUERY:  m_FavoriteQuery.setNameSubstringFilter(searchText);break;
            case ASSET_QUERY:     m_AssetQuery.setSearchText(searchText);            break;
        }
        // Execute the query and then show a contextual guidance message.
        handleQueryChanged();

        // Get the search text from the executed document query.  Then escape the search text from potential malicious code.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            // The text is read back from the query after handleQueryChanged rather than from the
            // field, so the message shows what the query now holds. Example: "  <b>x " is trimmed
            // to "<b>x" and HTML-escaped to "&lt;b&gt;x" before it goes into the message.
            searchText = m_DocumentQuery.getSearchText();
            searchText = (searchText == null) ? null : searchText.trim();
            if ((searchText != null) && (searchText.length() > 0))
            {
                searchText = StringEscapeUtils.escapeHtml(searchText);
            }

            // Skip the guidance message if there was no search text.
            if ((searchText != null) && (searchText.length() > 0))
            {
                // Flag to indicate if the document query is within the Content in Workflow library
                boolean withinContentInWorkflow = m_QueryType.equals(QueryType.DOCUMENT_QUERY) && m_DocumentQuery.getFolder() != null && m_DocumentQuery.getFolder().getFFolderGUID().equals(FolderManager.getContentInWorkflowSystemLibraryGuid());
                // There are three message kinds: one for Content in Workflow, one for search mode,
                // and one for browse mode that also names the current folder, with a
                // trash-specific key when the folder being browsed is the trash.
                if (withinContentInWorkflow)
                {
                    // Published in Guidance Message Bar: data input here is the search text
                    MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_SEARCH_TEXT_IN_CIW", searchText);
                }
                else
                {
                    switch (m_DocumentQuery.getMode())
                    {
                        case SEARCH_DESCENDANTS:
                            {
                                // Published in Guidance Message Bar: data input here is the search text
                                MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_SEARCH_TEXT_IN_SEARCH_MODE", searchText);
                                break;
                            }

                        case BROWSE_CHILDREN:
                            {
                                // Published in Guidance Message Bar: data inputs here are current folder name and search text
                                String folderName = m_DocumentQuery.getFolder().getFFolderName();
                                MessageUtils.addWccGuidanceMessage(m_DocumentQuery.getFolder().isTrashFolder() ? "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_TRASH_BROWSE_MODE" : "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_BROWSE_MODE", folderName, searchText);
                                break;
                            }
                    }
                }
            }
        }
    }

    // This causes each filter group in the search bar to reset its pagination state.
    public void resetPaginationState(ClientEvent clientEvent)
    {
        // Only the paging position of each group returns to the first filter. The groups
        // themselves are still the ones built by the last executeQuery and are not rebuilt here.
        for(FilterGroup filterGroup: getFilterGroups())
        {
            filterGroup.resetPaginationState();
        }
        // Find the filters panel near the event's component and perform a partial page refresh on it.
        UIComponent comp = JsfUtils.findComponentViaParent(clientEvent.getComponent(), "pglFilters");
        AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
    }

    // Handle the action associated with the Execute button in the advanced search popup.
    // actionEvent represents the action event to be handled.
    public void handleSearchFormActionEvent(ActionEvent actionEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // If the form validates, then we want to set the form for the search;
        // otherwise, we just show errors.
        if (m_DynamicFormBean.validateForm())
        {
            // Set the advanced search form in the DocumentQuery that is going to be used for the search.
            m_DocumentQuery.setAdvancedSearchForm(m_DynamicFormBean.getForm());

            // Signal the query change.
            handleQueryChanged();

            // Close the popup.
            closePopup(actionEvent);
        }
    }

    // Listener invoked after a popup is canceled
    // popupCanceledEvent represents the popup cancellation event to be handled.
    public void popupCancelListener(PopupCanceledEvent popupCanceledEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Reset the dynamic form bean
        m_DynamicFormBean.reset();
    }

    // Handle the action associated with a Close button in a popup dialog.
    // actionEvent represents the action event to be handled.
    public void closePopup(ActionEvent actionEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();
        // The shared close path used by the advanced search form handler after a successful
        // submit.
        JsfUtils.closePopup(actionEvent);
    }

    // This event listener is invoked when a user clicks a link for a folder navigation.
    // actionEvent represents the domain event to be handled.
    public void navigateToFolder(ActionEvent actionEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Only the instance name and GUID of the folder attribute are used, and a fresh Folder is
        // fetched from FolderManager. Any failure, including a missing attribute, goes to
        // WccExceptionHandler instead of propagating to the page.
        try
        {
            // Get the folder GUID of the folder to navigate to and ask folder manager to get a non-stale Folder instance.
            UIComponent component = actionEvent.getComponent();
            Folder folder = (Folder) component.getAttributes().get("folder");
            String wccInstanceName = folder.getWccInstanceName();
            String fFolderGUID = folder.getFFolderGUID();
            folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);

            // Move to document query mode and navigate to the folder
            setQueryType(QueryType.DOCUMENT_QUERY);
            resetQuery();
            setFolder(folder);

            // Signal the query change.
            handleQueryChanged();
        }
        catch (Exception exp)
        {
            // The query is left in whatever state the failing step reached, and handleQueryChanged
            // is not called.
            WccExceptionHandler.handleException(exp);
        }
    }

    // This method is called to process create saved search popup fetch.
    // popupFetchEvent indicates this popup is being displayed.
    public void handleSaveSearchPopupFetch(PopupFetchEvent popupFetchEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Initialize the state of the saved search.
        m_SaveSearchName = "";
        // Empty strings rather than null mark the popup as open; the cancel handler sets all three
        // fields back to null. A new FolderPickerBean is created every time the popup opens, so no
        // previous location carries over.
        m_SaveSearchDescription = "";
        FolderPickerBean folderPicker = new FolderPickerBean();
        folderPicker.initFolderPicker(popupFetchEvent);
        // The picker is stored before setDefaultLibrary runs, and that method reads the current
        // folder through SearchBean's search bar rather than through this field.
        m_SaveSearchLocation = folderPicker;

        // Initialize the location of the saved search.
        setDefaultLibrary(m_SaveSearchLocation);
    }

    // This method is called to process save search popup cancel.
    // popupCanceledEvent indicates this popup is canceled.
    public void handleSaveSearchPopupCancel(PopupCanceledEvent popupCanceledEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Reset the current save search state.
        m_SaveSearchName = null;
        // Clearing the location means a later save action without a fresh fetch would have no
        // picker to read from.
        m_SaveSearchDescription = null;
        m_SaveSearchLocation = null;
    }

    // This method is called to process the creation of a new save search.
    // actionEvent represents the change event to be handled.
    public void handleSaveSearchActionEvent(ActionEvent actionEvent)
    {
        // Capture the execution time for this event handler.
        Profiler.captureEventHandler();

        // Get the dSaveSearch and itSaveSearchError components from the action event.
        UIComponent dSaveSearch = actionEvent.getComponent();
        // itSaveSearchError is found from the dialog component and is used only as the target of
        // validation messages.
        UIComponent itSaveSearchError = JsfUtils.findComponentViaParent(dSaveSearch, "itSaveSearchError");

        // If the name is null or empty or just whitespace and the location is not a queryfolder, then we advise the
        // user that saved searches must have a name with length > 0.
        String name = (m_SaveSearchName == null) ? "" : m_SaveSearchName.trim();
        // Validation runs in order. An empty name is accepted only when the chosen location is
        // itself a query folder, because an update keeps that folder's name; after that a location
        // is required. Example: name "  " with a plain folder gives SAVE_SEARCH_NO_NAME, and name
        // "Q1" with no location gives SAVE_SEARCH_NO_LOCATION.
        Folder location = m_SaveSearchLocation.getSelectedFolder();
        if ((name.length() == 0) && ((location == null) || !location.isQueryFolder()))
        {
            // Display an error message via the component.
            JsfUtils.addFacesErrorMessageForComponent(itSaveSearchError.getClientId(), SearchBarBundle.class, "SAVE_SEARCH_NO_NAME");
            // Both validation failures return before closePopup is called, so this handler leaves
            // the popup open for the user to correct the input.
            return;
        }

        // If the location is null then we advise the user that a location is required.
        if (location == null)
        {
            // Display an error message via the component.
            JsfUtils.addFacesErrorMessageForComponent(itSaveSearchError.getClientId(), SearchBarBundle.class, "SAVE_SEARCH_NO_LOCATION");
            return;
        }

        // Attempt to create the query.
        try
        {
            DocumentManager documentManager = DocumentManager.getInstance();
            FolderManager folderManager = FolderManager.getInstance();
            // After the lookup below, a non-null queryFolder means the existing folder is updated
            // and null means a new query folder is created.
            Folder queryFolder = null;

            // If the location identifies a query folder, then we are editing an existing query; consequently,
            // we use the queryfolder's name.
            if (location.isQueryFolder())
            {
                queryFolder = location;
                // When an existing query folder is chosen as the location, any name the user typed
                // is ignored in favour of that folder's own name.
                name = queryFolder.getFFolderName();
            }
            else
            {
                // Convert the location and name into a folder path. If necessary, add a separator
                // before appending the query name. We do this by first getting the path of the
                // location; if needed, we query the server to get the path.
                String path = location.getPath();
                // The picker's folder may have no path, so it is fetched again by GUID. Example:
                // location path "/Lib/Reports" and name "Q1" give "/Lib/Reports/Q1", and a
                // location path of "/" gives "/Q1".
                if (path == null)
                {
                    Folder target = folderManager.findByGuid(location.getWccInstanceName(), location.getFFolderGUID());
                    if (target != null)
                        path = target.getPath();
                }
                if (!path.endsWith("/"))
                    path = path + "/";
                path = path + name;

                // If a query folder exists at the specified path, then we update it. Otherwise, a new
                // query folder is created below.
                try
                {
                    // A folder that exists at the path but is not a query folder leaves
                    // queryFolder null, so a new query folder is created under the location. Only
                    // WccException 12416 from the lookup is tolerated; other errors reach the
                    // outer catch.
                    Folder folder = folderManager.findByPath(location.getWccInstanceName(), path);
                    if (folder.isQueryFolder())
                    {
                        queryFolder = folder;
                    }
                }
                catch (WccException e)
                {
                    // Error 12416 is tolerated; other errors are rethrown.
                    if (e.getErrorNumber() != 12416)
                        throw e;
                }
            }

            // Create the new query folder.
            if (queryFolder == null)
            {
                // Parent GUID, name and description are set before the query criteria are merged
                // in. The folder returned by create replaces the local object and becomes the
                // current query folder, so a later update targets it.
                queryFolder = new Folder();
                queryFolder.setFParentGUID(location.getFFolderGUID());
                queryFolder.setFFolderName(name);
                queryFolder.setFFolderDescription(m_SaveSearchDescription);
                documentManager.mergeDocumentQueryIntoQueryFolder(m_DocumentQuery, queryFolder);
                queryFolder = folderManager.create(queryFolder);
                m_CurrentQueryFolder = queryFolder;

                // Inform the user that the creation succeeded.
                MessageUtils.addWccSuccessMessage(location.getFFolderName(), "#{wccMainBean.navigateToDestination}", location, SearchBarBundle.class, "SAVE_SEARCH_CREATE_SUCCESS");
                // The success message links back to the parent location rather than to the new
                // saved search.
                s_Logger.log(Level.FINE, "Created query folder ",queryFolder.getFParentGUID()," ",location.getPath()," ",name);
            }

            // Update the existing query folder.
            else
            {
                // An existing folder is never written directly: a writable copy gets the dialog's
                // description and the current criteria, and the folder returned by update becomes
                // m_CurrentQueryFolder. The description is replaced even when the user left it
                // empty.
                queryFolder = (Folder) queryFolder.createWritableCopy();
                queryFolder.setFFolderDescription(m_SaveSearchDescription);
                documentManager.mergeDocumentQueryIntoQueryFolder(m_DocumentQuery, queryFolder);
                queryFolder = folderManager.update(queryFolder);
                m_CurrentQueryFolder = queryFolder;

                // Inform the user that the update succeeded.
                MessageUtils.addWccSuccessMessage(queryFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}", queryFolder, SearchBarBundle.class, "SAVE_SEARCH_UPDATE_SUCCESS");
                // Unlike the create path, the update message links to the updated query folder
                // itself.
                s_Logger.log(Level.FINE, "Updated query folder ",queryFolder.getPath());
            }
           
        }
        catch (Exception e)
        {
            // Only exceptions that WccExceptionHandler maps to a user error produce a message
            // naming the saved search; other exceptions produce no message here. In both cases
            // execution goes on to close the popup and refresh the bar.
            WccException userError = WccExceptionHandler.getUserError(e);
            if (userError != null)
            {
                String message = LocalizationUtils.formatMessage(SearchBarBundle.class, "SAVE_SEARCH_ERROR", name);
                MessageUtils.addWccErrorMessage(message, userError);
            }
        }

        // Close the saved search popup.
        JsfUtils.closePopup(actionEvent);

        // PPR the search bar component.
        pprSearchBarComponent();
    }

    // Updates the search text field's value when it is bound and tells the client; otherwise, in a bounded task flow,
    // the value is deferred until the field is bound.
    public void updateItSearchTextValue(String newValue)
    {
        // Sanity check parameter
        assert(newValue != null);

        // Update the search text field if it is bound
        RichInputText itSearchText = getItSearchText();
        // There are three outcomes. A bound field gets the value, the client is told and any
        // deferred text is cleared. An unbound field inside a bounded task flow keeps the value
        // for getRefresher. An unbound field anywhere else drops the value.
        if (itSearchText != null)
        {
            // Update the value and tell the client, escaping the value for use in a JavaScript string literal
            itSearchText.setValue(newValue);
            // escapeJavaScript keeps quotes in the text from ending the single-quoted argument.
            // Example: it's is sent as it\'s.
            JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.updateSearchText('" + itSearchText.getClientId() + "', '" + StringEscapeUtils.escapeJavaScript(newValue) + "');");

            // It's no longer needed as value is updated successfully
            m_DeferredSearchText = null;
        }
        else if (TaskFlowBean.isBoundedTaskFlow()) {
            // Keep the search text until the field is bound.
            m_DeferredSearchText = newValue;
        }
    }

    // Handle the dialog outcome of the update saved search popup.
    // dialogEvent represents the dialog event to be handled.
    public void handleUpdateSavedSearchAction(DialogEvent dialogEvent)
    {
        // Only a yes outcome does anything; profiling and the bar refresh are skipped for every
        // other outcome. m_CurrentQueryFolder must be non-null here, which holds after
        // enterQueryFolder on an updatable folder or after a save.
        if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome()))
        {
            // Capture the execution time for this event handler.
            Profiler.captureEventHandler();

            try
            {
                DocumentManager documentManager = DocumentManager.getInstance();
                FolderManager folderManager = FolderManager.getInstance();

                // Obtain a writable instance that we can write to and update the queryfolder.
                Folder queryFolder = (Folder) m_CurrentQueryFolder.createWritableCopy();
                // The current criteria of m_DocumentQuery replace the saved ones in a writable
                // copy, and the updated folder replaces the remembered one so later updates start
                // from it.
                documentManager.mergeDocumentQueryIntoQueryFolder(m_DocumentQuery, queryFolder);
                queryFolder = folderManager.update(queryFolder);
                m_CurrentQueryFolder = queryFolder;

                // Inform the user that the update succeeded.
                MessageUtils.addWccSuccessMessage(queryFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}", queryFolder, SearchBarBundle.class, "SAVE_SEARCH_UPDATE_SUCCESS");
                s_Logger.log(Level.FINE, "Updated query folder ",queryFolder.getPath());
            }
            catch (Exception e)
            {
                WccException userError = WccExceptionHandler.getUserError(e);
                if (userError != null)
                {
                    // The error message names the folder as it was before the failed update,
                    // because m_CurrentQueryFolder is replaced only on success.
                    String queryFolderName = m_CurrentQueryFolder.getFFolderName();
                    String message = LocalizationUtils.formatMessage(SearchBarBundle.class, "SAVE_SEARCH_ERROR", queryFolderName);
                    MessageUtils.addWccErrorMessage(message, userError);
                }
            }

            // PPR the search bar component.
            pprSearchBarComponent();
        }
    }

    // Returns true if the search bar is in global search mode; otherwise, returns false.
    // A search is 'global' if we are in search descendants mode with no active folder criteria.
    public boolean isGlobalSearchMode()
    {
        // Example: a search with no folder is global. Searching descendants under a library is
        // not, and neither is any library, folder, favorite, asset or packaged query.
        return (m_QueryType == QueryType.DOCUMENT_QUERY) &&
               (m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) &&
               (getFolder() == null);
    }

    // Returns whether the UI elements associated with this component are read-only.
    private boolean isReadOnly()
    {
        // Read by Filter.isRemovable through the filter's group, which makes every filter
        // non-removable by default on a read-only bar.
        return m_ReadOnly;
    }

    // Returns the sb UIComponent.
    private UIComponent getSearchBarComponent()
    {
        UIComponent itSearchText = getItSearchText();
        // "sb" is found relative to the search text field, so without a bound field there is no
        // bar component. In that case the partial refresh is skipped and the controller receives
        // null.
        UIComponent searchBar = (itSearchText == null) ? null : itSearchText.findComponent("sb");
        return searchBar;
    }

    // Partial-page-refreshes the search bar component.
    private void pprSearchBarComponent()
    {
        UIComponent searchBar = getSearchBarComponent();
        if (searchBar != null)
        {
            AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
            adfFacesContext.addPartialTarget(searchBar);
        }
    }

    // Resets all of the query objects to an initial state.  The search text field is reset based on resetSearchText.
    private void resetQuery(boolean resetSearchText)
    {
        // Reset each of the query objects.
        m_DocumentQuery.setItemOffset(0);
        // Every criterion and result field of all five query objects is reset, but the page sizes
        // and the instant search query are left as they are. The document query returns to
        // SEARCH_DESCENDANTS with no folder, which isGlobalSearchMode reports as a global search.
        m_DocumentQuery.setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
        m_DocumentQuery.setFolder(null);
        m_DocumentQuery.setSearchText(null);
        m_DocumentQuery.setAssignedToMeFilter(false);
        m_DocumentQuery.setWorkflowNameFilter(null);
        m_DocumentQuery.setBrowseListFilter(null);
        m_DocumentQuery.setAuthoredByMeFilter(false);
        m_DocumentQuery.setCheckedOutByMeFilter(false);
        m_DocumentQuery.setFavoritedByMeFilter(false);
        m_DocumentQuery.setFollowedByMeFilter(false);
        m_DocumentQuery.setExpirationDate(null);
        m_DocumentQuery.setAdvancedSearchForm(null);
        // The lists owned by the query are cleared in place rather than replaced, so anything
        // holding a reference to them sees them empty.
        m_DocumentQuery.getAdditionalSearchExpressions().clear();
        m_DocumentQuery.setSortField(null);
        m_DocumentQuery.setSortDirection(null);
        m_DocumentQuery.setItemCount(0);
        // Hit counts become null here, meaning not yet known, whereas executeQuery sets them to 0
        // for folders it does not query.
        m_DocumentQuery.setHitCount(null);
        m_DocumentQuery.setItems(UnmodifiableArrayList.emptyList());
        m_DocumentQuery.setLinks(UnmodifiableArrayList.emptyList());
        m_DocumentQuery.getFacets().clear();
        m_DocumentQuery.setChildFolderHitCount(null);
        m_DocumentQuery.setChildFolders(UnmodifiableArrayList.emptyList());

        m_LibraryQuery.setItemOffset(0);
        m_LibraryQuery.setNameSubstringFilter(null);
        m_LibraryQuery.setLibraryTypeFilter(null);
        m_LibraryQuery.setCreatedByMeFilter(false);
        m_LibraryQuery.setFavoritedFilter(false);
        m_LibraryQuery.setFollowedFilter(false);
        m_LibraryQuery.setItemCount(0);
        m_LibraryQuery.setHitCount(null);
        m_LibraryQuery.setLibraries(UnmodifiableArrayList.emptyList());

        m_FolderQuery.setItemOffset(0);
        m_FolderQuery.setNameSubstringFilter(null);
        m_FolderQuery.setFavoritedFilter(false);
        m_FolderQuery.setFollowedFilter(false);
        m_FolderQuery.setItemCount(0);
        m_FolderQuery.setHitCount(null);
        m_FolderQuery.setFolders(UnmodifiableArrayList.emptyList());

        m_FavoriteQuery.setItemOffset(0);
        m_FavoriteQuery.setNameSubstringFilter(null);
        m_FavoriteQuery.setItemCount(0);
        m_FavoriteQuery.setHitCount(null);
        m_FavoriteQuery.setFavorites(UnmodifiableArrayList.emptyList());

        // AssetQuery keeps its text as search text rather than as a name filter, matching how
        // performSearch and executeQuery read and write it.
        m_AssetQuery.setSearchText(null);
        m_AssetQuery.setItemOffset(0);
        m_AssetQuery.setItemCount(0);
        m_AssetQuery.setHitCount(null);
        m_AssetQuery.setAssets(UnmodifiableArrayList.emptyList());

        // Reset the current query folder.
        m_CurrentQueryFolder = null;

        // Reset the search text
        if (resetSearchText)
            resetItSearchTextValue();
    }

    // Resets the result state of the document query, keeping its criteria, before a query folder is merged into it.
    private void resetDocumentQueryForQueryFolder()
    {
        // Reset the document query properties that are dependent on records that match the query.
        m_DocumentQuery.setItemOffset(0);
        // Additional search expressions are cleared even on a partial reset, unlike the search
        // text and personal filters, so expressions left by a previous query do not build up when
        // a query folder is merged in.
        m_DocumentQuery.getAdditionalSearchExpressions().clear();
        m_DocumentQuery.setItemCount(0);
        m_DocumentQuery.setHitCount(null);
        m_DocumentQuery.setItems(UnmodifiableArrayList.emptyList());
        m_DocumentQuery.setLinks(UnmodifiableArrayList.emptyList());
        m_DocumentQuery.setChildFolderHitCount(null);
        m_DocumentQuery.setChildFolders(UnmodifiableArrayList.emptyList());
    }

    // Clears the search text field's value when it is bound and tells the client to clear it.
    private void resetItSearchTextValue()
    {
        // Reset the search text field if it is bound
        RichInputText itSearchText = getItSearchText();
        // Unlike updateItSearchTextValue, this leaves m_DeferredSearchText alone, so a pending
        // deferred value is still applied on the next getRefresher and can overwrite the cleared
        // field.
        if (itSearchText != null)
        {
            // Reset the value and tell the client
            itSearchText.setValue("");
            JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.clearSearchText('" + itSearchText.getClientId() + "');");
        }
    }

    // Tells the controller that the query has changed.
    private void handleQueryChanged()
    {
        // Tell the view controller that an update to the query has been made.
        m_Controller.handleQueryChanged(this, getSearchBarComponent());
    }

    // Adds a filter that indicates if we are operating on something other than a document.
    // filterGroup identifies the group to which the filter is added.
    private void addQueryTypeFilter(FilterGroup filterGroup)
    {
        // Every non-document query starts the applied list with a fixed indicator that is applied
        // but not available. Removing it returns to an empty document query.
        assert(filterGroup != null);

        // If the active query is not a document query, then we create a filter.
        if (m_QueryType != QueryType.DOCUMENT_QUERY)
        {
            // Determine the label, description, and icon.
            String label = null;
            switch (m_QueryType)
            {
                case LIBRARY_QUERY:          label = "LIBRARIES_TAG"; break;
                case FOLDER_QUERY:           label = "FOLDERS_TAG";   break;
                case FAVORITE_QUERY:         label = "FAVORITES_TAG"; break;
                case ASSET_QUERY:            label = "ASSETS_TAG";    break;
                case PACKAGED_SEARCH_QUERY:  label = "PACKAGED_SEARCH_TAG"; break;
            }
            // Only asset and packaged searches have an icon; the library, folder and favorite
            // indicators have none.
            label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
            String description = label;
            String icon = (m_QueryType == QueryType.ASSET_QUERY) ? "/resources/wcc/images/clipboard.png" :
                          (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY) ?  "/resources/wcc/images/search_mode_icon.png" : null;

            // Create and add the new filter.
            boolean applied = true;
            boolean available = false;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        // Transition to document query and perform the query.
                        setQueryType(QueryType.DOCUMENT_QUERY);
                        // resetQuery follows setQueryType because setQueryType resets nothing if
                        // the type is already DOCUMENT_QUERY when the click arrives.
                        resetQuery();
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }
    }

    // Adds a filter that identifies the library of the active folder. The filter
    // is a link in search mode.
    // filterGroup identifies the group to which the filter is added.
    private void addLibraryFilter(FilterGroup filterGroup)
    {
        // The filter is built only for document queries with a folder whose library can be named,
        // either because the folder is itself a library or because its parsed path contains one.
        assert(filterGroup != null);

        // If the query type is for documents and the current folder is associated with a library, then display the applied filter element and related filter.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            // Get the constrained folder, if any.
	        Folder folder = m_DocumentQuery.getFolder();
	        if (folder != null)
	        {
	            // Determine the library name based on whether the folder is a library or breadcrumb path.
	            final Style style = getStyle();
	            // A ParsedPath is built only for folders that are not libraries; a library
	            // supplies its own name. Example: a folder inside a library named "Finance" yields
	            // a "Finance" filter that can lead back to that library.
	            final ParsedPath parsedPath = folder.isLibrary() ? null : new ParsedPath(folder);
	            final String libraryName = folder.isLibrary() ? folder.getFFolderName() : parsedPath.getLibraryName();
            
	            // If the folder is associated with a library, then we generate a filter. Otherwise, don't generate a filter.
	            if (libraryName != null)
	            {
	                // Determine the label, description, and icon.
	                String label = ElFunctions.truncateAt(libraryName, 20);
	                // Browse style uses the plain description keys and the standard icons. Search
	                // style uses the BROWSE_ keys and the "_alt" icons, matching isLink, which
	                // makes the filter a link only in search style.
	                String description = (style == Style.BROWSE) ?
	                    (folder.isInEnterpriseLibrary() ? "ENTERPRISE_LIBRARY_X" : (folder.isInSystemLibrary() ? "SYSTEM_LIBRARY_X" : null)):
                        (folder.isInEnterpriseLibrary() ? "BROWSE_ENTERPRISE_LIBRARY_X" : (folder.isInSystemLibrary() ? "BROWSE_SYSTEM_LIBRARY_X" : null));
	                assert(description != null);
	                description = LocalizationUtils.formatMessage(SearchBarBundle.class, description, libraryName);
	                String icon = (style == Style.BROWSE) ?
	                    (folder.isInEnterpriseLibrary() ? "/resources/wcc/images/tree_library.png" : (folder.isInSystemLibrary() ? "/resources/wcc/images/tree_sys_library.png" : null)):
                        (folder.isInEnterpriseLibrary() ? "/resources/wcc/images/tree_library_alt.png" : (folder.isInSystemLibrary() ? "/resources/wcc/images/tree_sys_library_alt.png" : null));

	                // Create and add the new filter.
	                boolean applied = true;
	                boolean available = false;
	                Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
	                {
	                    @Override
	                    public boolean isLink()
	                    {
	                        // The link is only shown in search mode; with restricted navigation only if the start folder is a library.
	                        return ((style == Style.SEARCH) && !TaskFlowBean.isRestrictNavigationOn()) || ((style == Style.SEARCH) && (TaskFlowBean.isRestrictNavigationOn()) && (TaskFlowBean.getStartFolder().isLibrary()));
	                    }
	                    
	                    @Override
	                    public boolean isRemovable()
	                    {
	                        // For a bounded taskflow with restrict navigation on we do not allow removing the filter
	                        return (!TaskFlowBean.isRestrictNavigationOn()) ? super.isRemovable() : false;
	                    }

	                    @Override
	                    public void handleLinkActivated(ActionEvent event)
	                    {
	                        // Capture the execution time for this event handler.
	                        Profiler.captureEventHandler();

	                        try
	                        {
	                            // Find the library. If the currently-selected folder is a library,
	                            // then we just use it. Otherwise, we have to look up the library by path.
	                            Library library = null;
	                            // folder, parsedPath and libraryName are the final values captured
	                            // when the filter was built, so the link goes to the library of
	                            // the folder in effect at that executeQuery.
	                            if (folder.isLibrary())
	                            {
	                                library = (Library) folder;
	                            }
	                            else
	                            {
	                                // The first breadcrumb is taken as the library. A failed
	                                // lookup is reported as CANNOT_ACCESS_LIBRARY and leaves
	                                // library null, so the query stays as it was.
	                                assert parsedPath.getBreadcrumbs().get(0).getItemType() == ParsedPath.ItemType.LIBRARY;
	                                String libraryPath = parsedPath.getBreadcrumbs().get(0).getItemPath();
	                                try
	                                {
	                                    library = (Library) FolderManager.getInstance().findByPath(folder.getWccInstanceName(), libraryPath);
	                                }
	                                catch (WccException e)
	                                {
	                                    // Report on this user error.
	                                    MessageUtils.addWccErrorMessage(DocumentsBundle.class, "CANNOT_ACCESS_LIBRARY", libraryName);
	                                }
	                            }

	                            // If we found the library, then update our context and display a guidance message.
	                            if (library != null)
	                            {
	                                // Reset the query and constrain it to the library.
	                                resetQuery();
	                                // resetQuery and then setFolder turn the library into the
	                                // browsed folder: the mode becomes BROWSE_CHILDREN unless it
	                                // is a system library, and the search text field is cleared.
	                                setFolder(library);
	                                handleQueryChanged();

	                                // Show a guidance message identifying we're browsing inside the library.
	                                // Published in Guidance Message Bar: data input here is the library name
	                                MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_ENTER_BROWSE_MODE", libraryName);
	                            }
	                        }
	                        catch (Exception exp)
	                        {
	                            WccExceptionHandler.handleException(exp);
	                        }
	                    }

	                    @Override
	                    public void handleRemove(ActionEvent event)
	                    {
	                        // Capture the execution time for this event handler.
	                        Profiler.captureEventHandler();

	                        try
	                        {
	                            // Transition to document query and perform the query.
	                            setQueryType(QueryType.DOCUMENT_QUERY);
	                            resetQuery();
	                            // Removing the library filter drops every constraint, not just the
	                            // library, which leaves a global document search.
	                            handleQueryChanged();
	                        }
	                        catch (Exception exp)
	                        {
	                            WccExceptionHandler.handleException(exp);
	                        }
	                    }
	                };
	                filterGroup.getFilters().add(filter);
	            }
	        }
        }
    }

    // Adds a filter that identifies the active folder.  In search mode the filter
    // is a link that switches the query to browse the folder.
    // filterGroup identifies the group to which the filter is added.
    private void addFolderFilter(FilterGroup filterGroup)
    {
        // Libraries themselves are handled by addLibraryFilter, so for a folder inside a library
        // both filters appear: the library first, then this folder.
        assert(filterGroup != null);

        // If the query type is for documents and the current folder is not a library, then display the applied filter element and related filter.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            // Get the constrained folder, if any, that is not a library.
            Folder folder = m_DocumentQuery.getFolder();
            if ((folder != null) && !folder.isLibrary())
            {
                final Style style = getStyle();

                // Determine the label, description, and icon.
                String folderName = folder.isTrashFolder() ? LocalizationUtils.formatMessage(SearchBarBundle.class, "TRASH") : folder.getFFolderName();
                // The trash folder is labelled with its localized name rather than its own folder
                // name, and that name is also used in the link's guidance message.
                String label = ElFunctions.truncateAt(folderName, 20);
                String description = null;
                String icon = null;
                // Icon and description are chosen in order: shortcut kinds first (broken, then
                // library targets, then the shortcut's own query, retention or cloud flags), then
                // query, retention, cloud and trash folders, and finally ordinary folders, whose
                // key depends on style. Example: a shortcut to a system library gets
                // SHORTCUT_FOLDER_X with the system library shortcut icon.
                if (folder.isShortcut())
                {
                    Folder target = folder.getTarget();
                    if(folder.isBrokenShortcut())
                    {
                        description = "BROKEN_SHORTCUT_X";
                        icon = "/resources/wcc/images/tree_blind_shortcut.png";
                    }
                    else if (target instanceof Library)
                    {
                        final Library targetLibrary = (Library) target;
                        // Enterprise Library and System Library shortcuts.
                        if (targetLibrary.isEnterpriseLibrary())
                        {
                            description = "SHORTCUT_FOLDER_X";
                            icon = "/resources/wcc/images/tree_library_shortcut.png";
                        }
                        else if (targetLibrary.isSystemLibrary())
                        {
                            description = "SHORTCUT_FOLDER_X";
                            icon = "/resources/wcc/images/tree_sys_library_shortcut.png";
                        }
                    }
                    // Shortcuts whose target is not a library, or is a library that is neither
                    // enterprise nor system, fall through to the shortcut's own flags here.
                    if (description == null)
                    {
                        // Check to see if this is a Query Folder, Retention Folder or Cloud Folder shortcut.
                        if (folder.isQueryFolder())
                        {
                            description = "SHORTCUT_FOLDER_X";
                            icon = "/resources/wcc/images/tree_queryfolder_shortcut.png";
                        }
                        else if (folder.isRetentionFolder())
                        {
                            description = "SHORTCUT_FOLDER_X";
                            icon = "/resources/wcc/images/tree_retn_folder_shortcut.png";
                        }
                        else if (folder.isCloudFolder())
                        {
                            description = "SHORTCUT_FOLDER_X";
                            icon = "/resources/wcc/images/tree_cloudfolder_shortcut.png";
                        }
                        else
                        {
                            description = "SHORTCUT_FOLDER_X";
                            icon = "/resources/wcc/images/tree_folder_shortcut.png";
                        }
                    }
                }
                else if (folder.isQueryFolder())
                {
                    description = "SAVED_SEARCH_X";
                    icon = "/resources/wcc/images/tree_queryfolder.png";
                }
                else if (folder.isRetentionFolder())
                {
                    icon = "/resources/wcc/images/tree_retn_folder.png";
                    description = "RETENTION_FOLDER_X";
                }
                else if (folder.isCloudFolder())
                {
                    icon = "/resources/wcc/images/tree_cloudfolder.png";
                    description = "CLOUD_FOLDER_X";
                }
                else if (folder.isTrashFolder())
                {
                    icon = "/resources/wcc/images/tree_trash.png";
                    description = "TRASH";
                }
                else
                {
                    if (style == Style.BROWSE)
                    {
                        description = "FOLDER_X";
                        icon = "/resources/wcc/images/tree_folder.png";
                    }
                    else
                    {
                        description = "BROWSE_FOLDER_X";
                        icon = "/resources/wcc/images/tree_folder_alt.png";
                    }
                }
                assert(description != null);
                assert(icon != null);
                // The TRASH key takes no argument; every other key is formatted with the folder
                // name.
                if (folder.isTrashFolder())
                {
                    // Get the localized string without any parameters
                    description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
                }
                else
                {
                    description = LocalizationUtils.formatMessage(SearchBarBundle.class, description, folderName);
                }

                // Create and add the new filter.
                boolean applied = true;
                boolean available = false;
                Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
                {
                    @Override
                    public boolean isLink()
                    {
                        // The link is only shown in search mode.
                        return (style == Style.SEARCH);
                    }
                    
                    @Override
                    public boolean isRemovable()
                    {
                        // In bounded taskflow with restrict navigation the filter is only removable when the start folder is a library.
                        boolean results = !TaskFlowBean.isRestrictNavigationOn() || TaskFlowBean.getStartFolder().isLibrary();
                        if (!TaskFlowBean.isRestrictNavigationOn())
                            results = super.isRemovable();
                        return results;
                    }
                    
                    @Override
                    public void handleLinkActivated(ActionEvent event)
                    {
                        // Capture the execution time for this event handler.
                        Profiler.captureEventHandler();

                        try
                        {
                            // Reset and define a new query. Set the folder constraint to the folder from which we came.
                            resetQuery();
                            // setFolder with the captured folder switches from searching to
                            // browsing it: BROWSE_CHILDREN unless it is in a system library.
                            setFolder(folder);
                            handleQueryChanged();

                            // Show a guidance message identifying we're browsing inside the folder
                            // Published in Guidance Message Bar: data input here is the folder name
                            MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_ENTER_BROWSE_MODE", folderName);
                        }
                        catch (Exception exp)
                        {
                            WccExceptionHandler.handleException(exp);
                        }
                    }

                    @Override
                    public void handleRemove(ActionEvent event)
                    {
                        // Capture the execution time for this event handler.
                        Profiler.captureEventHandler();

                        try
                        {
                            // Determine whether the folder is inside a library. If not, then
                            // we transition to the empty document query to unconstrain the existing document query.
                            ParsedPath parsedPath = new ParsedPath(folder);
                            // Removing the folder widens the query to the folder's library instead
                            // of clearing everything. The library is set directly on
                            // m_DocumentQuery, bypassing setFolder, so the mode and system-library
                            // filters stay as they were. Example: searching in /Lib/Reports and
                            // removing the folder filter searches all of /Lib.
                            String libraryName = parsedPath.getLibraryName();
                            // A folder outside any library has nothing to widen to, so the whole
                            // query is reset to a global document search.
                            if (libraryName == null)
                            {
                                // Transition to document query and perform the query.
                                setQueryType(QueryType.DOCUMENT_QUERY);
                                resetQuery();
                                handleQueryChanged();
                            }

                            // Otherwise, we were in a library and have to query to get the library
                            else
                            {
                                // Find the library and update the folder.
                                assert parsedPath.getBreadcrumbs().get(0).getItemType() == ParsedPath.ItemType.LIBRARY;
                                String libraryPath = parsedPath.getBreadcrumbs().get(0).getItemPath();
                                try
                                {
                                    // Update the document query and perform the query.
                                    Library library = (Library) FolderManager.getInstance().findByPath(folder.getWccInstanceName(), libraryPath);
                                    m_DocumentQuery.setFolder(library);
                                    handleQueryChanged();
                                }
                                catch (WccException e)
                                {
                                    // Report on this user error.
                                    MessageUtils.addWccErrorMessage(DocumentsBundle.class, "CANNOT_ACCESS_LIBRARY", libraryName );
                                }
                            }
                        }
                        catch (Exception exp)
                        {
                            WccExceptionHandler.handleException(exp);
                        }
                    }
                };
                filterGroup.getFilters().add(filter);
            }
        }
    }

    // Adds a filter that indicates if we've applied an expiration date filter.
    // This indicates whether the current search should return content that is already expired and/or has not yet expired.
    // filterGroup identifies the group to which the filter is added.
    private void addAppliedExpirationDateFilter(FilterGroup filterGroup)
    {
        // The filter is built only for the Expired Content library, where getStyle is BROWSE
        // because it is a system library.
        assert(filterGroup != null);

        // If the query type is for documents and the search is against the Expired Content library, then add the filter.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            Folder folder = m_DocumentQuery.getFolder();
            String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
            if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID))
            {
                // Determine the label, description, and icon.
                Long expirationDate = m_DocumentQuery.getExpirationDate();
                String label, description;
                // Meaning of the value: null or Long.MIN_VALUE means all expired content,
                // Long.MAX_VALUE means all expiring content, and any other value is a cutoff in
                // epoch milliseconds compared against the current time.
                final Long expirationDateFinal = expirationDate;

                // If we're looking for records that a) have expired or b) will expire before some indicated date, then describe that appropriately; otherwise,
                // describe that we're looking for expired content.
                if ((expirationDate != null) && (expirationDate.longValue() != Long.MIN_VALUE))
                {
                    // If we're looking for all expiring content, then indicate that to the user. Otherwise, show the date.
                    if (expirationDate.longValue() == Long.MAX_VALUE)
                    {
                        label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_CONTENT_ALL");
                        description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_CONTENT_ALL_DESC");
                    }
                    else if (expirationDate <= System.currentTimeMillis())
                    {
                        // A past cutoff reads as "expired since" and a future one as "expiring
                        // before". Example: the 7-day expired option stores the current time minus
                        // seven days, which is already past when rendered, so EXPIRED_SINCE_X is
                        // used.
                        Timestamp t = new Timestamp(expirationDate);
                        label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_SINCE_X", t);
                        description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_SINCE_X_DESC", t);
                    }
                    else
                    {
                        Timestamp t = new Timestamp(expirationDate);
                        label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_BEFORE_X", t);
                        description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_BEFORE_X_DESC", t);
                    }
                }
                else
                {
                    label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_CONTENT_ALL");
                    description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_CONTENT_ALL_DESC");
                }
                String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png";

                // Create and add the new filter.
                boolean applied = true;
                boolean available = false;
                Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
                {
                    @Override
                    public boolean isRemovable()
                    {
                        // The default state, null or MIN_VALUE, cannot be removed, because removal
                        // sets the value to null and that shows the same content again. Only an
                        // explicit cutoff or "all expiring" can be removed.
                        return (expirationDateFinal != null) && (expirationDateFinal.longValue() != Long.MIN_VALUE);
                    }

                    @Override
                    public void handleRemove(ActionEvent event)
                    {
                        // Capture the execution time for this event handler.
                        Profiler.captureEventHandler();

                        try
                        {
                            // Reset the expiration date and execute the query.
                            m_DocumentQuery.setExpirationDate(null);
                            handleQueryChanged();
                        }
                        catch (Exception exp)
                        {
                            WccExceptionHandler.handleException(exp);
                        }
                    }
                };
                filterGroup.getFilters().add(filter);
            }
        }
    }

    // Adds a filter that describes any AdditionalSearchExpressions that have been set.
    // filterGroup identifies the group to which the filter is added.
    private void addAdditionalSearchExpressionFilters(FilterGroup filterGroup)
    {
        assert(filterGroup != null);

        // If the query type is for documents, then add the filter.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            // One applied, unavailable filter is built per expression. The query's own list is
            // captured, so a removal edits the live list that executeQuery reads on the next run.
            final List<DocumentQuery.AdditionalSearchExpression> additionalSearchExpressions = m_DocumentQuery.getAdditionalSearchExpressions();
            for (final DocumentQuery.AdditionalSearchExpression additionalSearchExpression : additionalSearchExpressions)
            {
                String label = additionalSearchExpression.getDisplayName();
                String description = additionalSearchExpression.getDescription();
                if (description == null)
                    description = label;
                String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png";

                // Create and add the new filter.
                boolean applied = true;
                boolean available = false;
                Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
                {
                    @Override
                    public boolean isRemovable()
                    {
                        // For a bounded taskflow with restrict navigation on we do not allow removing the filter
                        return (!TaskFlowBean.isRestrictNavigationOn()) ? super.isRemovable() : false;
                    }
                    
                    @Override
                    public void handleRemove(ActionEvent event)
                    {
                        // Capture the execution time for this event handler.
                        Profiler.captureEventHandler();

                        try
                        {
                            // Remove the additional search expression and indicate a query change.  Note that a removed additional search expression
                            // does not cause the active query to be reset.
                            // Only the current queryfolder is reset, so that we don't attempt to update the query folder.
                            additionalSearchExpressions.remove(additionalSearchExpression);
                            handleQueryChanged();
                            m_CurrentQueryFolder = null;
                        }
                        catch (Exception exp)
                        {
                            WccExceptionHandler.handleException(exp);
                        }
                    }
                };
                filterGroup.getFilters().add(filter);
            }
        }
    }

    // Adds a filter group describing modifications to the query when in browse-mode.
    // filterGroups identifies the list to which the filter group is added.
    private void addBrowseListFilterGroup(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        Folder folder = m_DocumentQuery.getFolder();
        boolean systemLibrary = (folder != null && folder.isInSystemLibrary());
        boolean retentionFolder = !systemLibrary && (folder != null && folder.isRetentionFolder());
        boolean cloudFolder = !systemLibrary && (folder != null && folder.isCloudFolder());
        // If the current DocumentQuery is in browse-children mode and not in a system library or special folder, then add the filter.
        boolean enterpriseLibrariesFolder = (folder != null && folder.getFFolderGUID().equals(FolderManager.getEnterpriseLibrariesFolderGuid()));
        // Example: browsing an ordinary folder offers Documents and Folders, and with
        // checked-out-by-me on only Documents remains. System libraries, retention and cloud
        // folders, and the Enterprise Libraries folder get no group at all.
        if ((m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == DocumentQuery.Mode.BROWSE_CHILDREN) && !systemLibrary && !retentionFolder && !cloudFolder && !enterpriseLibrariesFolder)
        {
            String filterGroupLabel = LocalizationUtils.formatMessage(SearchBarBundle.class, "BROWSE_LIST");
            FilterGroup filterGroup = new FilterGroup(this, filterGroupLabel, false);
            // The group is added even when addBrowseListFilter builds nothing for an option,
            // because the Documents entry always satisfies one of its two conditions.
            addBrowseListFilter(filterGroup, "BROWSE_LIST_DOCUMENTS", "BROWSE_LIST_DOCUMENTS_DESC", DocumentQuery.ListFilter.DOCUMENTS);

            // Cannot show folders in checked-out-by-me mode.
            if (!m_DocumentQuery.isCheckedOutByMeFilter())
                addBrowseListFilter(filterGroup, "BROWSE_LIST_FOLDERS", "BROWSE_LIST_FOLDERS_DESC", DocumentQuery.ListFilter.FOLDERS);

            filterGroups.add(filterGroup);
        }
    }

    // Adds a browse filter to the indicated group.
    // filterGroup identifies the group to which the filter is added.
    // label identifies the resource key associated with the label.
    // description identifies the resource key associated with the description.
    // listFilter identifies the listFilter represented by the filter.
    private void addBrowseListFilter(FilterGroup filterGroup, String label, String description, final DocumentQuery.ListFilter listFilter)
    {
        assert(filterGroup != null);
        assert(label != null);
        assert(description != null);
        assert(listFilter != null);

        // If we can currently apply the filter, then create a new filter. otherwise, skip it.
        DocumentQuery.ListFilter currentListFilter = m_DocumentQuery.getBrowseListFilter();
        // With no list filter set, both options are built, unapplied and available. Once one is
        // set only that option is built, applied and unavailable, so the other disappears until
        // removal. Example: choosing FOLDERS hides the Documents filter.
        if ((currentListFilter == null) || (currentListFilter == listFilter))
        {
            // Indicate the user can apply the filter.
            label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
            description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
            String icon = null;

            // Create and add the new filter.
            boolean applied = listFilter == currentListFilter;
            boolean available = currentListFilter == null;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        // Set the active list filter and execute the query.
                        m_DocumentQuery.setBrowseListFilter(listFilter);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        // Reset the list filter and execute the query.
                        m_DocumentQuery.setBrowseListFilter(null);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }
    }

    // Adds a filter group describing filters applied against system folders.
    // filterGroups identifies the list to which the filter group is added.
    private void addSystemFilterGroup(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        // These filters are not offered for asset and packaged search queries
        if ((m_QueryType == QueryType.ASSET_QUERY) 
        || (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY) )
            return;
        // If we are in trash mode then these filters are not needed
        if ((m_QueryType == QueryType.DOCUMENT_QUERY) 
                && (m_DocumentQuery.getFolder() != null) 
                && (m_DocumentQuery.getFolder().isTrashFolder()))
        {
            return;
        }
        // A FAVORITE_QUERY passes the early returns, but none of the filter conditions below hold
        // for it, so its group stays empty and is not added.
        boolean documentQuery = m_QueryType == QueryType.DOCUMENT_QUERY;
        boolean libraryQuery = m_QueryType == QueryType.LIBRARY_QUERY;
        boolean folderQuery = m_QueryType == QueryType.FOLDER_QUERY;
        boolean browseChildren = documentQuery && (m_DocumentQuery.getMode() == DocumentQuery.Mode.BROWSE_CHILDREN);
        Folder folder = m_DocumentQuery.getFolder();
        String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
        DocumentQuery.ListFilter listFilter = m_DocumentQuery.getBrowseListFilter();
        boolean systemLibrary = ((folder == null) ? false : folder.isInSystemLibrary());
        boolean checkedOutContentLibrary = systemLibrary && (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID));
        boolean workInProgressLibrary = systemLibrary && (FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID));
        // Unlike the other folder flags, enterpriseLibrariesFolder is also used without the
        // documentQuery test, in the created-by-me condition.
        boolean enterpriseLibrariesFolder = (folder != null && folder.getFFolderGUID().equals(FolderManager.getEnterpriseLibrariesFolderGuid()));

        // Shortcuts, query folders, retention folders and cloud folders outside system libraries are non-regular folders.
        boolean nonRegularFolder = documentQuery && !systemLibrary && (folder != null) && (folder.isShortcut() || folder.isQueryFolder() || folder.isRetentionFolder() || folder.isCloudFolder());
        // isSystemFilter reflects the library query's type filter. It blocks Created By You and
        // Followed By You, just as addLibraryTypeFilter blocks System while either of those is on,
        // so the two kinds are never applied together through these filters.
        boolean isSystemFilter = m_LibraryQuery.getLibraryTypeFilter() == LibraryQuery.TypeFilter.SYSTEM;

        // Get the short name for the query type
        String filterGroupLabel = null;
        switch (m_QueryType)
        {
            case DOCUMENT_QUERY:    filterGroupLabel = "DOCUMENTS";     break;
            case LIBRARY_QUERY:     filterGroupLabel = "LIBRARIES";     break;
            case FOLDER_QUERY:      filterGroupLabel = "FOLDERS";       break;
            case FAVORITE_QUERY:    filterGroupLabel = "FAVORITES";     break;
        }
        // Example: browsing a plain folder labels the group ITEMS, searching labels it DOCUMENTS,
        // and the Enterprise Libraries folder labels it LIBRARIES whatever the query type.
        if (documentQuery && browseChildren && !nonRegularFolder)
            filterGroupLabel = "ITEMS";

        // For Enterprise Libraries folders, the group is labeled as libraries.
        if (enterpriseLibrariesFolder)
            filterGroupLabel = "LIBRARIES";
        filterGroupLabel = LocalizationUtils.formatMessage(SearchBarBundle.class, filterGroupLabel);
        FilterGroup filterGroup = new FilterGroup(this, filterGroupLabel, false);

        // Add the authored by me filter.
        String description = null;
        String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png";

        // Indicate that the authored-by-me filter is available only if this is a document query and we are browsing a regular folder or Work-in-Progress.
        if (documentQuery && !nonRegularFolder && !enterpriseLibrariesFolder &&
             (
                !systemLibrary || workInProgressLibrary
             )
           )
        {
            // Authored-by-me is offered for regular folders and global searches, and inside system
            // libraries only in Work in Progress. Its label reads "belonging to you" while
            // browsing and "authored by you" while searching.
            String label = browseChildren ? "BELONGING_TO_YOU" : "AUTHORED_BY_YOU";
            label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
            description = label;
            boolean applied = m_DocumentQuery.isAuthoredByMeFilter();
            boolean available = !applied;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        m_DocumentQuery.setAuthoredByMeFilter(true);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        m_DocumentQuery.setAuthoredByMeFilter(false);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }

        // add 'created by me' filter to the library query filters
        if (libraryQuery || enterpriseLibrariesFolder)
        {
            // Created-by-me always works on m_LibraryQuery, also when it appears for the
            // Enterprise Libraries folder in a document query.
            String label = LocalizationUtils.formatMessage(SearchBarBundle.class, "CREATED_BY_YOU");
            description = label;
            boolean applied = m_LibraryQuery.isCreatedByMeFilter();
            // The filter is available if not applied and is not combined with the system filter.
            boolean available = !applied && !isSystemFilter;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        m_LibraryQuery.setCreatedByMeFilter(true);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        m_LibraryQuery.setCreatedByMeFilter(false);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }

        // Indicate that the favorited-by-me filter is available for library and folder queries, and for document queries outside system libraries and non-regular folders.
        if ((documentQuery && !nonRegularFolder && !systemLibrary) || libraryQuery || folderQuery)
        {
            // Favorited and followed are offered for library and folder queries, and for document
            // queries outside system libraries and non-regular folders. Their handlers switch on
            // m_QueryType as it is when clicked, not as it was when built.
            String label = LocalizationUtils.formatMessage(SearchBarBundle.class, "FAVORITED_BY_YOU");
            description = label;
            boolean applied = false;
            switch (m_QueryType)
            {
                case DOCUMENT_QUERY:  applied = m_DocumentQuery.isFavoritedByMeFilter(); break;
                case LIBRARY_QUERY:   applied = m_LibraryQuery.isFavoritedFilter();      break;
                case FOLDER_QUERY:    applied = m_FolderQuery.isFavoritedFilter();       break;
            }
            boolean available = !applied;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        switch (m_QueryType)
                        {
                            case DOCUMENT_QUERY:  m_DocumentQuery.setFavoritedByMeFilter(true); break;
                            case LIBRARY_QUERY:   m_LibraryQuery.setFavoritedFilter(true);      break;
                            case FOLDER_QUERY:    m_FolderQuery.setFavoritedFilter(true);       break;
                        }
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        switch (m_QueryType)
                        {
                            case DOCUMENT_QUERY:  m_DocumentQuery.setFavoritedByMeFilter(false); break;
                            case LIBRARY_QUERY:   m_LibraryQuery.setFavoritedFilter(false);      break;
                            case FOLDER_QUERY:    m_FolderQuery.setFavoritedFilter(false);       break;
                        }
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }

        // Indicate that the followed-by-me filter is available for library and folder queries, and for document queries outside system libraries and non-regular folders.
        if ((documentQuery && !nonRegularFolder && !systemLibrary) || libraryQuery || folderQuery)
        {
            String label = LocalizationUtils.formatMessage(SearchBarBundle.class, "FOLLOWED_BY_YOU");
            description = label;
            boolean applied = false;
            switch (m_QueryType)
            {
                case DOCUMENT_QUERY:  applied = m_DocumentQuery.isFollowedByMeFilter(); break;
                case LIBRARY_QUERY:   applied = m_LibraryQuery.isFollowedFilter();      break;
                case FOLDER_QUERY:    applied = m_FolderQuery.isFollowedFilter();       break;
            }
            // Followed is also unavailable while the library System type filter is set, even in
            // document or folder queries, because isSystemFilter reads m_LibraryQuery whatever the
            // active type.
            boolean available = !applied && !isSystemFilter;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        switch (m_QueryType)
                        {
                            case DOCUMENT_QUERY:  m_DocumentQuery.setFollowedByMeFilter(true); break;
                            case LIBRARY_QUERY:   m_LibraryQuery.setFollowedFilter(true);      break;
                            case FOLDER_QUERY:    m_FolderQuery.setFollowedFilter(true);       break;
                        }
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        switch (m_QueryType)
                        {
                            case DOCUMENT_QUERY:  m_DocumentQuery.setFollowedByMeFilter(false); break;
                            case LIBRARY_QUERY:   m_LibraryQuery.setFollowedFilter(false);      break;
                            case FOLDER_QUERY:    m_FolderQuery.setFollowedFilter(false);       break;
                        }
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }

        // Indicate that the checked-out-by-me filter is available only if this is a document query and we are browsing a regular folder or Checked-Out Content.
        if (documentQuery && !nonRegularFolder && !enterpriseLibrariesFolder &&
            ((browseChildren && (listFilter != DocumentQuery.ListFilter.FOLDERS)) || checkedOutContentLibrary))
        {
            // Checked-out-by-me is offered when browsing a regular folder whose list is not
            // limited to folders, or inside the Checked-Out Content library. It pairs with
            // addBrowseListFilterGroup, which drops the Folders option while it is on.
            String label = LocalizationUtils.formatMessage(SearchBarBundle.class, "CHECKED_OUT_BY_YOU");
            description = label;
            boolean applied = m_DocumentQuery.isCheckedOutByMeFilter();
            boolean available = !applied;
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        m_DocumentQuery.setCheckedOutByMeFilter(true);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        m_DocumentQuery.setCheckedOutByMeFilter(false);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }

        // if there is any items, add the filter group to group list
        if (filterGroup.getFilters().size() > 0)
        {
            // A group with no filters is dropped, so the filter button can be disabled if no other
            // group exists.
            filterGroups.add(filterGroup);
        }
    }

    // Adds filters describing any filters applied against the Expired Content helper system library.
    // filterGroups identifies the list to which the filter group is added.
    private void addExpiredContentFilterGroups(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        // If the query type is for documents and the search is against the Expired Content library, then add the filters.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            Folder folder = m_DocumentQuery.getFolder();
            String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
            if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID))
            {
                // List the expired filter group options.
                FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_CONTENT"), false);
                // Offsets are in days: negative values look into the past and positive ones into
                // the future. Integer.MIN_VALUE and Integer.MAX_VALUE mean "all" and become
                // Long.MIN_VALUE and Long.MAX_VALUE when applied.
                addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_ALL", "EXPIRED_CONTENT_ALL_DESC", Integer.MIN_VALUE);
                addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_1", "EXPIRED_CONTENT_1_DESC", -1);
                addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_7", "EXPIRED_CONTENT_7_DESC", -7);
                addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_30", "EXPIRED_CONTENT_30_DESC", -30);
                // Both groups are always added together, and the expired group comes before the
                // expiring one.
                filterGroups.add(filterGroup);

                // List the expiring filter group options.
                filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_CONTENT"), false);
                addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_ALL", "EXPIRING_CONTENT_ALL_DESC", Integer.MAX_VALUE);
                addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_1", "EXPIRING_CONTENT_1_DESC", 1);
                addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_7", "EXPIRING_CONTENT_7_DESC", 7);
                addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_30", "EXPIRING_CONTENT_30_DESC", 30);
                filterGroups.add(filterGroup);
            }
        }
    }

    // Adds a filter to the Expired Content filter group.
    // filterGroup identifies the group to which the filter is added.
    // label identifies the resource key associated with the label.
    // description identifies the resource key associated with the description.
    // expirationDateOffset identifies the offset in days for an expiration date (may be a negative or positive value).  Integer.MIN_VALUE or Integer.MAX_VALUE
    //    indicates that we want to return all, which is all expired or all expiring.
    private void addExpiredContentFilter(FilterGroup filterGroup, String label, String description, final int expirationDateOffset)
    {
        // These options are always built unapplied and available. The current choice shows only
        // through the separate applied filter from addAppliedExpirationDateFilter, so choosing an
        // option twice simply recomputes the cutoff.
        assert(filterGroup != null);
        assert(label != null);
        assert(description != null);

        // Localize the label and description.
        label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
        description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
        String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png";

        // Create and add the new filter.
        boolean applied = false;
        boolean available = true;
        Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
        {
            @Override
            public void handleApply(ActionEvent event)
            {
                // Capture the execution time for this event handler.
                Profiler.captureEventHandler();

                try
                {
                    // Set the new expiration date. If we want all, indicate that. Otherwise, compute the date.
                    long expirationDate;
                    if (expirationDateOffset == Integer.MIN_VALUE)
                    {
                        expirationDate = Long.MIN_VALUE;
                    }
                    else if (expirationDateOffset == Integer.MAX_VALUE)
                    {
                         expirationDate = Long.MAX_VALUE;
                    }
                    else
                    {
                        // Obtain a Gregorian calendar of the current system time.
                        LocalizationPreferences localizationPreferences = WccContext.getWccSession().getLocalizationPreferences();
                        TimeZone timeZone = localizationPreferences.getTimeZone();
                        Locale locale = localizationPreferences.getFormattingLocale();
                        // The calendar uses the session's time zone and formatting locale, so a
                        // day offset follows the user's calendar. Example: an offset of -7 gives
                        // the same wall-clock time seven calendar days earlier in that zone, with
                        // daylight-saving shifts handled by GregorianCalendar.
                        GregorianCalendar calendar = new GregorianCalendar(timeZone, locale);
                        calendar.setTimeInMillis(System.currentTimeMillis());

                        // Apply the offset and obtain the expiration date based on the calendar value.
                        calendar.add(Calendar.DATE, expirationDateOffset);
                        expirationDate =  calendar.getTimeInMillis();
                    }

                    // Save the new expiration date and execute the query.
                    m_DocumentQuery.setExpirationDate(Long.valueOf(expirationDate));
                    // The cutoff is computed when clicked, not when the filter is built, so it is
                    // measured from the moment of the click.
                    handleQueryChanged();
                }
                catch (Exception exp)
                {
                    WccExceptionHandler.handleException(exp);
                }
            }

            @Override
            public void handleRemove(ActionEvent event)
            {
                // Capture the execution time for this event handler.
                Profiler.captureEventHandler();

                try
                {
                    // Reset the expiration date and execute the query.
                    m_DocumentQuery.setExpirationDate(null);
                    handleQueryChanged();
                }
                catch (Exception exp)
                {
                    WccExceptionHandler.handleException(exp);
                }
            }
        };
        filterGroup.getFilters().add(filter);
    }

    // Adds a filter group describing filters applied against the Content In Workflow helper system library.
    // filterGroups identifies the list to which the filter group is added.
    private void addContentInWorkflowFilterGroups(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        // If the query type is for documents and the search is against the CIW library, then add the filters.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            Folder folder = m_DocumentQuery.getFolder();
            String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
            if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID))
            {
                String icon = "/resources/wcc/images/filter_indicator.png";
                // folder is non-null here because its GUID matched the Content in Workflow
                // constant.
                WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());

                // Add the Assigned to Me filter
                if (ConfigurationManager.getInstance().isWorkflowInQueueEnabled(wccInstance))
                {
                    FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "DOCUMENTS"), false);
                    String label = LocalizationUtils.formatMessage(SearchBarBundle.class, "ASSIGNED_TO_YOU");
                    // Assigned-to-me gets its own DOCUMENTS group only when the instance enables
                    // workflow-in-queue, the same condition setFolder uses to switch it on when
                    // entering this library.
                    boolean applied = m_DocumentQuery.isAssignedToMeFilter();
                    Filter filter = new Filter(filterGroup, label, label, icon, applied, !applied)
                    {
                        @Override
                        public void handleApply(ActionEvent event)
                        {
                            // Capture the execution time for this event handler.
                            Profiler.captureEventHandler();

                            try
                            {
                                // Apply the assigned-to-me filter and execute the query.
                                m_DocumentQuery.setAssignedToMeFilter(true);
                                handleQueryChanged();
                            }
                            catch (Exception exp)
                            {
                                WccExceptionHandler.handleException(exp);
                            }
                        }

                        @Override
                        public void handleRemove(ActionEvent event)
                        {
                            // Capture the execution time for this event handler.
                            Profiler.captureEventHandler();

                            try
                            {
                                // Reset the assigned-to-me filter and execute the query.
                                m_DocumentQuery.setAssignedToMeFilter(false);
                                handleQueryChanged();
                            }
                            catch (Exception exp)
                            {
                                WccExceptionHandler.handleException(exp);
                            }
                        }
                    };
                    filterGroup.getFilters().add(filter);
                    filterGroups.add(filterGroup);
                }

                // List the active workflow names as filters.
                ArrayList<Workflow> activeWorkflows = WorkflowManager.getInstance().getActiveWorkflows(wccInstance);
                // One filter is built per active workflow. The applied one is matched by exact
                // name against the query's workflow name filter, and a blank description falls
                // back to the workflow name. With no active workflows the group is omitted.
                if (activeWorkflows.size() > 0)
                {
                    String currentWorkflowNameFilter = m_DocumentQuery.getWorkflowNameFilter();
                    FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "WORKFLOW_NAME"), false);
                    for (Workflow w : activeWorkflows)
                    {
                        final String wfName = w.getDWfName();
                        boolean applied = wfName.equals(currentWorkflowNameFilter);
                        String wfDesc = w.getDWfDescription();
                        if (StringUtils.trimAndNormalizeEmptyToNull(wfDesc) == null)
                            wfDesc = wfName;
                        Filter filter = new Filter(filterGroup, wfName, wfDesc, icon, applied, !applied)
                        {
                            @Override
                            public void handleApply(ActionEvent event)
                            {
                                // Capture the execution time for this event handler.
                                Profiler.captureEventHandler();

                                try
                                {
                                    // Save the new workflow name filter and execute the query.
                                    m_DocumentQuery.setWorkflowNameFilter(wfName);
                                    handleQueryChanged();
                                }
                                catch (Exception exp)
                                {
                                    WccExceptionHandler.handleException(exp);
                                }
                            }

                            @Override
                            public void handleRemove(ActionEvent event)
                            {
                                // Capture the execution time for this event handler.
                                Profiler.captureEventHandler();

                                try
                                {
                                    // Reset the workflow name filter and execute the query.
                                    m_DocumentQuery.setWorkflowNameFilter(null);
                                    handleQueryChanged();
                                }
                                catch (Exception exp)
                                {
                                    WccExceptionHandler.handleException(exp);
                                }
                            }
                        };
                        filterGroup.getFilters().add(filter);
                    }
                    filterGroups.add(filterGroup);
                }
            }
        }
    }

    // Adds a filter group describing filters applied against the Library type
    // filterGroups identifies the list to which the filter group is added.
    private void addLibraryTypeFilterGroup(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        // If the query type is for libraries, then add the filters.
        if (m_QueryType == QueryType.LIBRARY_QUERY)
        {
            // List the library type filter group options.
            FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "LIBRARY_TYPE"), false);
            // Both options use indentation 0. The group is always added, even when
            // addLibraryTypeFilter builds only the option that is currently applied.
            addLibraryTypeFilter(filterGroup, "LIBRARY_TYPE_ENTERPRISE", 0, "LIBRARY_TYPE_ENTERPRISE_DESC", LibraryQuery.TypeFilter.ENTERPRISE);
            addLibraryTypeFilter(filterGroup, "LIBRARY_TYPE_SYSTEM", 0, "LIBRARY_TYPE_SYSTEM_DESC", LibraryQuery.TypeFilter.SYSTEM);
            filterGroups.add(filterGroup);
       }
    }

    // Adds a filter to the Library Type filter group.
    // filterGroup identifies the group to which the filter is added.
    // label identifies the resource key associated with the label.
    // labelIndentation identifies the indentation level to apply to the label.
    // description identifies the resource key associated with the description.
    // typeFilter identifies the type filter represented by the filter.
    private void addLibraryTypeFilter(FilterGroup filterGroup, String label, final int labelIndentation, String description, final LibraryQuery.TypeFilter typeFilter)
    {
        assert(filterGroup != null);
        assert(label != null);
        assert(description != null);
        assert(typeFilter != null);

        // If we can currently apply the filter, then create a new filter. otherwise, skip it.
        LibraryQuery.TypeFilter currentTypeFilter = m_LibraryQuery.getLibraryTypeFilter();
        // Same pattern as the browse list filters: with no type set both types are built, and once
        // one is set only that one remains, applied. Example: with Created By You on and no type
        // set, System is shown but unavailable while Enterprise is available.
        if ((currentTypeFilter == null) || (currentTypeFilter == typeFilter))
        {
            // Indicate the user can apply the filter.
            label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
            description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
            String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png";

            // Create and add the new filter.
            boolean applied = typeFilter == currentTypeFilter;
            // The filter is available only if no type filter is applied; the system library filter also requires no created-by-me or followed filter.
            boolean available = (currentTypeFilter == null)
                    && ((typeFilter != LibraryQuery.TypeFilter.SYSTEM) || (!m_LibraryQuery.isCreatedByMeFilter() && !m_LibraryQuery.isFollowedFilter()));
            Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
            {
                @Override
                public int getLabelIndentation()
                {
                    return labelIndentation;
                }

                @Override
                public void handleApply(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        // Set the active type filter and execute the query.
                        m_LibraryQuery.setLibraryTypeFilter(typeFilter);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }

                @Override
                public void handleRemove(ActionEvent event)
                {
                    // Capture the execution time for this event handler.
                    Profiler.captureEventHandler();

                    try
                    {
                        // Reset the type filter and execute the query.
                        m_LibraryQuery.setLibraryTypeFilter(null);
                        handleQueryChanged();
                    }
                    catch (Exception exp)
                    {
                        WccExceptionHandler.handleException(exp);
                    }
                }
            };
            filterGroup.getFilters().add(filter);
        }
    }

    // Adds filter groups describing filters applied by faceted navigation, one group per facet.
    // filterGroups identifies the list to which the filter groups are added.
    private void addFacetedNavigationFilterGroups(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        // If the query type is for documents, then add facets.
        if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
            // Each facet becomes a group named by its display name, and a facet with no values
            // produces no group.
            for(final DocumentQuery.Facet facet : m_DocumentQuery.getFacets())
            {
                FilterGroup filterGroup = new FilterGroup(this, facet.getDisplayName(), false);
                for(DocumentQuery.FacetValue facetValue : facet.getFacetValues())
                {
                    // Keep the facet name, value and count for the filter
                    final String facetName = facet.getName();
                    final String facetValueValue = facetValue.getValue();
                    final Integer facetValueCount = facetValue.getCount();
                    String label = facetValue.getDisplayName();
                    // An empty display label is replaced by the dynamic form's no-selection label,
                    // while the raw value used for matching stays as it was.
                    if ((label == null) || (label.length() == 0))
                        label = LocalizationUtils.formatMessage(DynamicFormBundle.class, "NO_SELECTION_LABEL");
                    String description = LocalizationUtils.formatMessage(SearchBarBundle.class, "FACETED_NAVIGATION", facet.getDisplayName(), label);
                    String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png";

                    // Create the filter for the facet value.
                    boolean applied = facetValue.isConstraint();
                    boolean available = !applied;
                    Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
                        @Override
                        public Integer getCount()
                        {
                            // Only facet filters supply a count; the base class returns null.
                            return facetValueCount;
                        }
                        
                        @Override
                        public void handleApply(ActionEvent event)
                        {
                            // Capture the execution time for this event handler.
                            Profiler.captureEventHandler();

                            try
                            {
                                // Get the facet value and then set its constraint to true to make it applied.
                                DocumentQuery.FacetValue facetValue = getFacetValue();
                                // If the facet list has changed and the value can no longer be
                                // found, the click still calls handleQueryChanged without changing
                                // any constraint.
                                if(facetValue != null)
                                {
                                    facetValue.setConstraint(true);
                                }
                                handleQueryChanged();
                            }
                            catch (Exception exp)
                            {
                                WccExceptionHandler.handleException(exp);
                            }
                        }

                        @Override
                        public void handleRemove(ActionEvent event)
                        {
                            // Capture the execution time for this event handler.
                            Profiler.captureEventHandler();

                            try
                            {
                                // Get the facet value and then set its constraint to false to make it unapplied.
                                DocumentQuery.FacetValue facetValue = getFacetValue();
                                if(facetValue != null)
                                {
                                    facetValue.setConstraint(false);
                                }
                                handleQueryChanged();
                            }
                            catch (Exception exp)
                            {
                                WccExceptionHandler.handleException(exp);
                            }
                        }
                        
                        // Returns the facet value associated with this filter.  This method returns null if the facet value could
                        // not be found.
                        private DocumentQuery.FacetValue getFacetValue()
                        {
                            DocumentQuery.FacetValue facetValue = null;
                            // The search stops at the first facet whose name matches and that
                            // contains a value equal to the captured one; a facet with the right
                            // name but no such value is passed over.
                            FacetCheck: for (DocumentQuery.Facet testFacet : m_DocumentQuery.getFacets())
                            {
                                if (testFacet.getName().equals(facetName))
                                {
                                    // Now find the facet value with the specified value.
                                    for(DocumentQuery.FacetValue testFacetValue : testFacet.getFacetValues())
                                    {
                                        if(testFacetValue.getValue().equals(facetValueValue))
                                        {
                                            facetValue = testFacetValue;
                                            break FacetCheck;
                                        }
                                    }
                                }
                            }
                            return facetValue;
                        }
                    };
                    filterGroup.getFilters().add(filter);
                }
                if (filterGroup.getFilters().size() > 0)
                {
                    filterGroups.add(filterGroup);
                }
            }
        }
    }

    // Adds filter group describing any advanced search forms.
    // filterGroups identifies the list to which the filter group is added.
    private void addSearchFormFilterGroup(List<FilterGroup> filterGroups)
    {
        assert(filterGroups != null);

        // If the query type is for documents, we are in search mode, and the current folder is not in a system library, then add the
        // filter group.
        Folder folder = m_DocumentQuery.getFolder();
        boolean systemLibrary = ((folder == null) ? false : folder.isInSystemLibrary());
        // Offered only for descendant searches outside system libraries. The true flag marks this
        // as the search-form group for getSearchFormFilterGroup.
        if ((m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) && !systemLibrary)
        {
            // Create the filter group.
            FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "SEARCH_FORMS"), true);

            // If an advanced search form is in use, then we just display its displayName as a link.
            final Form form = m_DocumentQuery.getAdvancedSearchForm();
            // With no form in use, every advanced search profile becomes an available link that
            // opens its form. With a form in use, a single applied link reopens a copy of it, and
            // removing it clears the form from the query.
            if (form == null)
            {
                // Add a filter for each advanced search profile from the FormManager.
                for (final Profile profile : FormManager.getInstance().getAdvancedSearchProfiles(null))
                {
                    String label = profile.getDpDisplayLabel();
                    String description = LocalizationUtils.formatMessage(SearchBarBundle.class, "SEARCH_FORM_X", label);
                    String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/search_indicator.png" : "/resources/wcc/images/toolbar_search.png";
                    boolean applied = false;
                    boolean available = true;
                    Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
                    {
                        @Override
                        public boolean isLink()
                        {
                            return true;
                        }

                        @Override
                        public void handleApply(ActionEvent event)
                        {
                            // Capture the execution time for this event handler.
                            Profiler.captureEventHandler();

                            try
                            {
                                // Obtain the form for the profile and load it into the DynamicFormBean. Then, display the popup dialog.
                                FormManager formManager = FormManager.getInstance();
                                // The form is loaded into m_DynamicFormBean and the popup is
                                // shown. The query changes only later, when
                                // handleSearchFormActionEvent validates the form and sets it on
                                // m_DocumentQuery.
                                Form form = formManager.getAdvancedSearchForm(profile);
                                m_DynamicFormBean.setForm(form);
                                // pSearchForm is found relative to the search text field, so these
                                // links need a bound field.
                                RichPopup pSearchForm = (RichPopup) getItSearchText().findComponent("pSearchForm");
                                pSearchForm.show(new RichPopup.PopupHints());
                            }
                            catch (Exception exp)
                            {
                                WccExceptionHandler.handleException(exp);
                            }
                        }
                    };
                    filterGroup.getFilters().add(filter);
                }
            }
            else
            {
                // A single link is defined and, when activated, displays the form in a popup.
                String label = form.getDisplayName();
                String description = LocalizationUtils.formatMessage(SearchBarBundle.class, "SEARCH_FORM_X", label);
                String icon = (getStyle() == Style.BROWSE) ? "/resources/wcc/images/search_indicator.png" : "/resources/wcc/images/toolbar_search.png";
                boolean applied = true;
                boolean available = false;
                Filter filter = new Filter(filterGroup, label, description, icon, applied, available)
                {
                    @Override
                    public boolean isLink()
                    {
                        return true;
                    }

                    @Override
                    public void handleLinkActivated(ActionEvent event)
                    {
                        // Capture the execution time for this event handler.
                        Profiler.captureEventHandler();

                        try
                        {
                            // Get a copy of the form. Then, display the popup dialog.
                            FormManager formManager = FormManager.getInstance();
                            // The popup edits a copy, so m_DocumentQuery keeps its current form
                            // until a validated form replaces it.
                            Form copyForm = formManager.getForm(form);
                            m_DynamicFormBean.setForm(copyForm);
                            RichPopup pSearchForm = (RichPopup) getItSearchText().findComponent("pSearchForm");
                            pSearchForm.show(new RichPopup.PopupHints());
                        }
                        catch (Exception exp)
                        {
                            WccExceptionHandler.handleException(exp);
                        }
                    }

                    @Override
                    public void handleRemove(ActionEvent event)
                    {
                        // Capture the execution time for this event handler.
                        Profiler.captureEventHandler();

                        try
                        {
                            // Reset the advanced search form and execute the query.
                            m_DocumentQuery.setAdvancedSearchForm(null);
                            handleQueryChanged();
                        }
                        catch (Exception exp)
                        {
                            WccExceptionHandler.handleException(exp);
                        }
                    }
                };
                filterGroup.getFilters().add(filter);
            }

            // If there is at least one filter in the group, then add the group for display.
            if (filterGroup.getFilters().size() > 0)
                filterGroups.add(filterGroup);
        }
    }

    // Sets the default library of the folder LOV to the library of the current folder, if a child folder may be
    // created in it; with restricted navigation, roots the tree at the start folder instead.
    private void setDefaultLibrary(FolderLovBean folderLovBean)
    {
        // With restricted navigation this only roots the tree at the start folder. Otherwise the
        // current folder is read through SearchBean's search bar, which may be a different
        // instance from this one.
        s_Logger.log(Level.FINEST, "TaskFlowBean.isRestrictNavigationOn() = " + TaskFlowBean.isRestrictNavigationOn());
        if (TaskFlowBean.isRestrictNavigationOn())
        {
            setTreeRootAtStartFolder(folderLovBean);
            return;
        }
        Folder folder;
        SearchBean searchBean = SearchBean.getCurrentInstance();
        SearchBarBean sbb = searchBean.getSearchBarBean();
        DocumentsBean.getCurrentInstance();

        folder = sbb.getFolder();
        if(folder != null)
        {
            Library parent = null;

            if(folder.isLibrary() == false)
            {
                ParsedPath path = new ParsedPath(folder);

                // Only folders inside an enterprise library yield a default, and the library is
                // taken from the first breadcrumb. Any failed lookup leaves library null, because
                // only error 12418 is handled and library is null before the call anyway.
                if(path.getPathType() == ParsedPath.PathType.ENTERPRISE_LIBRARY)
                {
                    String libPath = path.getBreadcrumbs().get(0).getItemPath();
                    Folder library = null;

                    try
                    {
                        library = FolderManager.getInstance().findByPath(null, libPath);
                    }
                    catch(WccException wcc)
                    {
                        if(wcc.getErrorNumber() == 12418)
                        {
                            library = null;
                        }
                    }

                    if(library != null)
                    {
                      parent = (Library) library;
                    }
                }
            }
            else
            {
                // A library folder is used directly, as a writable copy.
                parent = (Library) folder.createWritableCopy();
            }

            if(parent != null)
            {
                //check what capabilites this library has before setting it as folderLovBean default so we can create a new folder in it after
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                Set<CapabilitiesManager.Capability> capsToInquire = new HashSet<CapabilitiesManager.Capability>();
                List<Folder> posList = Collections.singletonList((Folder) parent);

                capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER);
                Map<String, Boolean> capsReturned = cm.getCapabilities(posList, capsToInquire);
                // The default is applied only when the user may create a child folder in that
                // library.
                if ((capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString())).booleanValue())
                {
                    folderLovBean.setDefaultLibrary(parent);
                }
            }
        }
    }

    /**
     * Roots the LOV tree at the task flow's start folder, but only with restricted navigation on,
     * a start folder present and permission to create a child folder in it; otherwise the LOV is
     * left unchanged.
     */
    private void setTreeRootAtStartFolder(FolderLovBean folderLovBean)
    {
        s_Logger.log(Level.FINEST, "ENTER ==>");
        boolean restrictNavigation =  TaskFlowBean.isRestrictNavigationOn();

        if(restrictNavigation == true)
        {
            Folder startFolder = TaskFlowBean.getStartFolder();

            if(startFolder != null)
            {
                //check what capabilites this folder has before setting it as folderLovBean tree root so we can create a new folder in it after
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                Set<CapabilitiesManager.Capability> capsToInquire = new HashSet<CapabilitiesManager.Capability>();
                capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER);
                Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(startFolder), capsToInquire);

                if ((capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString())).booleanValue())
                {
                    s_Logger.log(Level.FINE, "going to call folderLovBean.setTreeRootAsStartFolder()");
                    folderLovBean.setTreeRootAtStartFolder(startFolder);
                }
            }
        }
    }

    /**
     * Save-search version of setDefaultLibrary: the default is the enterprise library containing
     * the current folder, with no capability check, unlike the LOV version. Restricted navigation
     * hands over to setFolderPickerAtStartFolder.
     */
    private void setDefaultLibrary(FolderPickerBean folderPickerBean)
    {
        if(TaskFlowBean.isRestrictNavigationOn())
        {
            setFolderPickerAtStartFolder(folderPickerBean);
            return;
        }

        Folder folder;
        SearchBean searchBean = SearchBean.getCurrentInstance();
        SearchBarBean sbb = searchBean.getSearchBarBean();

        folder = sbb.getFolder();
        if(folder != null)
        {
            ParsedPath path = new ParsedPath(folder);

            // Calling equals on the constant lets a null path type simply skip the default.
            if(ParsedPath.PathType.ENTERPRISE_LIBRARY.equals(path.getPathType()))
            {
                List<ParsedPath.Breadcrumb> pathElements = path.getBreadcrumbs();
                ParsedPath.Breadcrumb libraryCrumb = pathElements.get(0);
                String librayPath = libraryCrumb.getItemPath();
                Library library = null;
                try
                {
                    library = (Library)(FolderManager.getInstance().findByPath(null, librayPath));
                }
                catch(WccException wcc)
                {
                    // Only error 12418 is named, but any failed lookup leaves library null, and
                    // the picker then keeps its own default.
                    if(wcc.getErrorNumber() == 12418)
                    {
                        library = null;
                    }
                }

                if(library != null)
                {
                    folderPickerBean.setDefaultLibrary(library);
                }
            }
        }
    }

    /**
     * Applies the same capability check as setTreeRootAtStartFolder, here to the save-search
     * folder picker: the picker starts at the start folder only when a child folder may be created
     * there.
     */
    private void setFolderPickerAtStartFolder(FolderPickerBean folderPickerBean)
    {
        s_Logger.log(Level.FINEST, "ENTER ==>");
        boolean restrictNavigation =  TaskFlowBean.isRestrictNavigationOn();

        if(restrictNavigation == true)
        {
            Folder startFolder = TaskFlowBean.getStartFolder();

            if(startFolder != null)
            {
                //check what capabilites this folder has before setting it as folderPickerBean default so we can create a new folder in it after
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                Set<CapabilitiesManager.Capability> capsToInquire = new HashSet<CapabilitiesManager.Capability>();
                capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER);
                Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(startFolder), capsToInquire);

                if ((capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString())).booleanValue())
                {
                    s_Logger.log(Level.FINE, "going to call folderPickerBean.setFolderPickerAtStartFolder()");
                    folderPickerBean.setFolderPickerAtStartFolder(startFolder);
                }
            }
        }
    }

    //***************************************************************************
    //                               Helper Classes
    //***************************************************************************

    // This interface identifies public methods required by clients of SearchBarBean to enable processing of the query.
    public interface Controller extends Serializable
    {
        // This event is signalled when the query changes. This is a good time to process the query and display the new results.
        // searchBarBean identifies the SearchBarBean instance most recently modified as a result of an action event.
        // searchBarComponent identifies the search bar component, or null if none is bound.
        void handleQueryChanged(SearchBarBean searchBarBean, UIComponent searchBarComponent);
    }

    // FilterGroup represents a search bar filter group.
    public static class FilterGroup implements Serializable
    {
        // The SearchBarBean with which the FilterGroup is associated.
        private final SearchBarBean m_SearchBarBean;

        // The label describing the FilterGroup.
        private final String m_Label;

        // The collection of Filters for the FilterGroup.
        private final ArrayList<Filter> m_Filters;

        // Denotes whether this is an advancedSearch Filter Group.
        private final boolean m_SearchFormFilterGroup;

        // This field is used for driving paging: it encodes the first item currently shown
        private int m_DisplayStartIndex;

        // Constructs the FilterGroup object.
        // searchBarBean identifies the SearchBarBean associated with the FilterGroup.
        // label identifies the label associated with the FilterGroup.
        // searchFormFilterGroup identifies if the filter is used to denote searchForms.
        private FilterGroup(SearchBarBean searchBarBean, String label, boolean searchFormFilterGroup)
        {
            // The constructor is private, so groups are made only by SearchBarBean's builder
            // methods. Each starts with an empty filter list and paging at the first item.
            assert(searchBarBean != null);

            m_SearchBarBean = searchBarBean;
            m_Label = label;
            m_Filters = new ArrayList<Filter>();
            m_SearchFormFilterGroup = searchFormFilterGroup;
            m_DisplayStartIndex = 0;
        }

        // Returns the SearchBarBean associated with the FilterGroup.
        private SearchBarBean getSearchBarBean()
        {
            // Used by Filter.isRemovable to reach the owning bar's read-only flag.
            return m_SearchBarBean;
        }

        // Returns the label for the FilterGroup.
        public String getLabel()
        {
            return m_Label;
        }

        // Returns the filters of the FilterGroup.
        public ArrayList<Filter> getFilters()
        {
            // Returns the live list; the add methods append to it directly, and executeQuery
            // copies applied entries out of it.
            return m_Filters;
        }

        // Returns whether this filter group represents the advancedSearch filter group.
        public boolean getSearchFormFilterGroup()
        {
            return m_SearchFormFilterGroup;
        }

        // Returns the index of the first filter currently shown.
        public int getDisplayStartIndex()
        {
            // Starts at 0 and changes only through handleMore, handlePrevious and
            // resetPaginationState; a new group built by executeQuery starts at 0 again.
            return m_DisplayStartIndex;
        }

        // Shows the next filters: the 'more' button corresponds to it
        public void handleMore(ActionEvent actionEvent)
        {
            // Each click moves the start index by one position, and only the pgl3 region found
            // from the event source is refreshed.
            m_DisplayStartIndex++;

            // PPR the filter group.
            UIComponent comp = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl3");
            AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
        }

        // Shows the previous filters: the 'previous' button corresponds to it
        public void handlePrevious(ActionEvent actionEvent)
        {
            // Moves the start back by one, the mirror of handleMore, with the same partial refresh
            // of pgl3.
            m_DisplayStartIndex--;

            // PPR the filter group.
            UIComponent comp = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl3");
            AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
        }

        // Resets paging so that the first filters are shown.
        public void resetPaginationState()
        {
            // Called for every group by SearchBarBean.resetPaginationState before the filters
            // panel is refreshed.
            m_DisplayStartIndex = 0;
         }
    }

    // Filter represents a search bar filter.
    // Filters can represent either links or command buttons based on the isLink method.
    // Non-links can also be applied and removed based on overriding the base implementations of handleApply or handleRemove.
    public static abstract class Filter implements Serializable
    {
        // The FilterGroup with which the Filter is associated.
        private final FilterGroup m_FilterGroup;

        // The label describing the Filter.
        private final String m_Label;

        // The description for the Filter.
        private final String m_Description;

        // The icon for the filter.
        private final String m_Icon;

        // Whether the filter is applied.
        private final boolean m_Applied;

        // Whether the filter is available to be applied.
        private final boolean m_Available;

        // Constructs the Filter object.
        // filterGroup identifies the FilterGroup associated with the Filter.
        // label identifies the label associated with the Filter.
        // description identifies the description (usually in alt text) for the filter.
        // icon identifies the relative path to the icon for this filter.
        // applied identifies whether this filter represents an applied filter.
        // available identifies whether this filter is available.
        private Filter(FilterGroup filterGroup, String label, String description, String icon, boolean applied, boolean available)
        {
            // Sanity check private constructor parameters.
            assert(filterGroup != null);
            // The constructor is private as well, so filters exist only as anonymous subclasses
            // inside SearchBarBean. The label must be non-null, while the description and icon may
            // be null, as the query-type filter's icon is.
            assert(label != null);

            m_FilterGroup = filterGroup;
            m_Label = label;
            m_Description = description;
            m_Icon = icon;
            // applied and available are fixed at construction. A filter's state changes only when
            // executeQuery builds its replacement.
            m_Applied = applied;
            m_Available = available;
        }

        // Returns the FilterGroup associated with this Filter.
        public FilterGroup getFilterGroup()
        {
            return m_FilterGroup;
        }

        // Returns the label for this Filter.
        public String getLabel()
        {
            return m_Label;
        }

        // Returns the label indentation level for the Filter.
        public int getLabelIndentation()
        {
            // Only library type filters override this, and they return the indentation passed to
            // addLibraryTypeFilter.
            return 0;
        }
        
        // Returns the description (usually alt text) for the filter.
        public String getDescription()
        {
            return m_Description;
        }

        // Returns the relative path to the icon for this filter.
        public String getIcon()
        {
            return m_Icon;
        }

        // Returns whether this Filter represents an applied filter.
        public boolean isApplied()
        {
            return m_Applied;
        }

        // Returns whether the filter represents a link; otherwise, returns false.
        public boolean isLink()
        {
            return false;
        }

        // Returns whether the filter can be removed; otherwise, returns false.
        public boolean isRemovable()
        {
            // By default removability follows the bar's read-only flag. Subclasses that must
            // respect restricted navigation or fixed states override it.
            return !getFilterGroup().getSearchBarBean().isReadOnly();
        }

        // Returns whether the filter is available to be applied.
        public boolean isAvailable()
        {
            return m_Available;
        }

        // Returns the count for the filter, or null if the filter has no count.
        public Integer getCount()
        {
            // Only faceted navigation filters return a count, the count of their facet value.
            return null;
        }

        // Invoked when the Filter is applied.
        public void handleApply(ActionEvent event)
        {
        }

        // Invoked when link filter is activated.
        public void handleLinkActivated(ActionEvent event)
        {
        }

        // Invoked when the Filter is removed.
        public void handleRemove(ActionEvent event)
        {
        }
    }
}
